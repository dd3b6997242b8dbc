/*
 * Holds one building's fee statistics: its server and building ids, name, a list of named fee
 * values, the distinct house ids seen, and a billed-house count. An instance is built either bare
 * from ids or from JSON that toJsonObject wrote, using the same keys, so the two round-trip.
 * fillFeeInfo later replaces the fees and bill count from a server reply and adds its rooms to the
 * house list. clone gives a deep copy with new lists and new fee items.
 */
package com.renteria.view.expenses_v2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildFeeStatistics implements Cloneable {

    private String _serverId;
    private int _buildId;
    private String _buildName;
    private List<FeeStatisticsItem> _feeMap; // 统计项目
    /**
     * Distinct, non-zero house ids. Entries are only ever added, so the list grows across
     * fillFeeInfo calls.
     */
    private List<Integer> _allHouseIds; //房间列表
    /**
     * In fillFeeInfo this counts every entry in roomIds; in the JSON constructor it is read from
     * "houseCount".
     */
    private int _billHouseCount;

    public String getServerId() {
        return _serverId;
    }

    public int getBuildId() {
        return _buildId;
    }

    public String getBuildName() {
        return _buildName;
    }

    /**
     * Counts the distinct non-zero houses, not the billed ones.
     */
    public int getTotalCount() {
        return _allHouseIds.size();
    }

    public int getBillHouseCount() {
        return _billHouseCount;
    }

    /**
     * Drops 0, which is also what optInt returns for a missing or non-numeric entry, and drops
     * duplicates by a linear scan.
     */
    public void addHouse(int houseId) {
        if (houseId != 0 && !_allHouseIds.contains(houseId)) {
            _allHouseIds.add(houseId);
        }
    }

    /**
     * Sums the fee values. An empty fee list gives 0, and a NaN value makes the sum NaN.
     */
    public double getTotal() {
        double total = 0;
        for (FeeStatisticsItem item : _feeMap) {
            total += item.getValue();
        }
        return total;
    }

    /**
     * Returns the live list; clone adds its copied items through it.
     */
    public List<FeeStatisticsItem> getFeeMap() {
        return _feeMap;
    }

    public BuildFeeStatistics(String serverId, int buildId, String buildName) {
        _serverId = serverId;
        _buildId = buildId;
        _buildName = buildName;
        _feeMap = new ArrayList<>();
        _allHouseIds = new ArrayList<>();
    }

    /**
     * Missing keys read as "" for strings and 0 for ints. A missing "feeMap" leaves the fee list
     * empty.
     */
    public BuildFeeStatistics(JSONObject jsonObj) {
        _feeMap = new ArrayList<>();
        _allHouseIds = new ArrayList<>();

        _serverId = jsonObj.optString("serverId");
        _buildId = jsonObj.optInt("buildId", 0);
        _buildName = jsonObj.optString("buildName");
        _billHouseCount = jsonObj.optInt("houseCount", 0);
        JSONArray jsonArray = jsonObj.optJSONArray("houseIds");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                addHouse(jsonArray.optInt(i, 0));
            }
        }
        jsonArray = jsonObj.optJSONArray("feeMap");
        fillFeeMap(jsonArray);
    }

    /**
     * The bill count includes zero and duplicate room ids that addHouse drops. Room ids [5, 5, 0]
     * give a count of 3 but add only house 5. The fee list is replaced by "statistics", or emptied
     * if that key is absent.
     */
    public void fillFeeInfo(JSONObject jsonObj) {
        _billHouseCount = 0;
        JSONArray roomIds = jsonObj.optJSONArray("roomIds");
        if (roomIds != null) {
            for (int i = 0; i < roomIds.length(); i++) {
                addHouse(roomIds.optInt(i, 0));
                _billHouseCount++;
            }
        }
        JSONArray statisticsArray = jsonObj.optJSONArray("statistics");
        fillFeeMap(statisticsArray);
    }

    /**
     * Writes the keys the JSON constructor reads, so passing the result back there rebuilds an
     * equal instance.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONArray feeMap = new JSONArray();
        for (FeeStatisticsItem item : _feeMap) {
            feeMap.put(item.toJsonObject());
        }
        JSONArray houseArray = new JSONArray();
        for (int houseId : _allHouseIds) {
            houseArray.put(houseId);
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("serverId", _serverId);
        jsonObj.put("buildId", _buildId);
        jsonObj.put("buildName", _buildName);
        jsonObj.put("houseIds", houseArray);
        jsonObj.put("houseCount", _billHouseCount);
        jsonObj.put("feeMap", feeMap);
        return jsonObj;
    }

    /**
     * Clears first, so each call replaces the fees. Array entries that are not objects are
     * skipped.
     */
    private void fillFeeMap(JSONArray jsonArray) {
        _feeMap.clear();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    String name = jsonObj.optString("name");
                    // optDouble gives NaN when "value" is missing or not a number.
                    double value = jsonObj.optDouble("value");
                    _feeMap.add(new FeeStatisticsItem(name, value));
                }
            }
        }
    }

    @Override
    public BuildFeeStatistics clone() {
        BuildFeeStatistics buildFeeStatistics = new BuildFeeStatistics(_serverId, _buildId, _buildName);
        for (int houseId : _allHouseIds) {
            buildFeeStatistics.addHouse(houseId);
        }
        buildFeeStatistics._billHouseCount = _billHouseCount;
        List<FeeStatisticsItem> feeMap = buildFeeStatistics.getFeeMap();
        for (FeeStatisticsItem item : _feeMap) {
            feeMap.add(new FeeStatisticsItem(item.getName(), item.getValue()));
        }
        return buildFeeStatistics;
    }

    /**
     * A named fee amount. Its JSON constructor reads the same "name" and "value" keys that
     * fillFeeMap and toJsonObject use.
     */
    public static class FeeStatisticsItem {
        // Fields
        private String mName;
        private double mValue;


        public String getName() {
            return mName;
        }

        public double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        // Constructors
        public FeeStatisticsItem(String name, double value) {
            mName = name;
            mValue = value;
        }

        public FeeStatisticsItem(JSONObject jsonObj) {
            mName = jsonObj.optString("name");
            mValue = jsonObj.optDouble("value");
        }

        @Override
        public String toString() {
            return "FeeStatisticsItem{" +
                    "mName='" + mName + '\'' +
                    ", mValue=" + mValue +
                    '}';
        }

        public JSONObject toJsonObject() throws JSONException {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", mName);
            jsonObj.put("value", mValue);
            return jsonObj;
        }
    }
}
