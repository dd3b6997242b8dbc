/*
 * Models one fee line of a bill: a fixed fee whose amount is its price (type 0), or a metered fee
 * whose amount is price times the meter usage (any other type). It keeps an original snapshot of
 * start, end and price beside the working values, so isChanged can tell whether the user edited
 * them and save can accept the edits. Every setter that affects the amount calls refreshTotal,
 * which calls the onTotalChanged hook only when the total really moves. fillFromJson loads the
 * snapshot and copies it into the working values. toJsonObject writes bill data including
 * readings, while toConfigJsonObject leaves them out.
 */
package com.renteria.view.expenses_v2;

import org.json.JSONException;
import org.json.JSONObject;

// 当前费用的信息
public class CustomFeeInfo {
    private int mType;
    private String mName;
    
    /**
     * Snapshot values, where -1 means no reading; only fillFromJson and save write them.
     */
    private double mOrgStart = -1;
    private double mOrgEnd = -1;
    private double mOrgPrice = 0;
    
    private double mStart = -1;
    private double mEnd = -1;
    /**
     * Meter rollover value: refreshTotal adds it when the end reading is below the start reading.
     */
    private double mMax = 0;
    private double mPrice = 0;
    private String mUnit;
    
    /**
     * Cached amount, written only by refreshTotal.
     */
    private double mTotal = 0;

    /**
     * Start and end stay -1 here, so a metered fee totals 0 until both readings are set; a fixed
     * fee totals its price at once.
     */
    public CustomFeeInfo(int type, String name, double price) {
        mType = type;
        mName = name;
        mOrgPrice = price;
        mPrice = price;
        refreshTotal();
    }

    /**
     * A null JSON object leaves the defaults: type 0, price 0, total 0.
     */
    public CustomFeeInfo(JSONObject jsonObj) {
        fillFromJson(jsonObj);
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getType() {
        return mType;
    }

    public double getStart() {
        return mStart;
    }

    public void setStart(double mStart) {
        this.mStart = mStart;
        refreshTotal();
    }

    public double getEnd() {
        return mEnd;
    }

    public void setEnd(double mEnd) {
        this.mEnd = mEnd;
        refreshTotal();
    }

    public double getMax() {
        return mMax;
    }

    public void setMax(double mMax) {
        this.mMax = mMax;
        refreshTotal();
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double mPrice) {
        this.mPrice = mPrice;
        refreshTotal();
    }

    public double getTotal() {
        return mTotal;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        this.mUnit = unit;
    }

    public boolean isChanged() {
        // The tolerance ignores floating-point noise; name, unit and max are not compared.
        return Math.abs(mOrgStart - mStart) > 0.00001
                || Math.abs(mOrgEnd - mEnd) > 0.00001
                || Math.abs(mOrgPrice - mPrice) > 0.00001;
    }
    
    public boolean isNewPrice() {
        // True only when the snapshot price was zero and the current price is not.
        return mOrgPrice == 0 && mPrice != 0;
    }
    
    // 保存账单数据
    public JSONObject toJsonObject() throws JSONException {
        JSONObject waterFee = new JSONObject();
        waterFee.put("type", mType);
        waterFee.put("name", mName);
        // A fixed fee stores its price under "value" and a metered fee under "price"; fillFromJson
        // reads back the same keys.
        if (mType == 0) { // 固定费用
            waterFee.put("value", mPrice);
        } else { // 流动费用
            waterFee.put("start", mStart);
            waterFee.put("end", mEnd);
            waterFee.put("max", mMax);
            waterFee.put("price", mPrice);
        }
        
        waterFee.put("unit", mUnit);
        
        return waterFee;
    }
    
    // 保存配置数据
    public JSONObject toConfigJsonObject() throws JSONException {
        JSONObject waterFee = new JSONObject();
        
        waterFee.put("type", mType);
        waterFee.put("name", mName);
        if (mType == 0) { // 固定费用
            waterFee.put("value", mPrice);
        } else { // 流动费用
            // Readings belong to each bill, so the config keeps only max and price.
            waterFee.put("max", mMax);
            waterFee.put("price", mPrice);
        }
        
        waterFee.put("unit", mUnit);
        
        return waterFee;
    }

    public void fillFromJson(JSONObject waterFee) {
        if (waterFee != null) {
            // Missing readings default to -1, which refreshTotal treats as unset.
            mOrgStart = waterFee.optDouble("start", -1);
            mOrgEnd = waterFee.optDouble("end", -1);
            mType = waterFee.optInt("type", 0);
            mName = waterFee.optString("name");

            mMax = waterFee.optDouble("max", 0);
            mUnit = waterFee.optString("unit");

            if (mType == 0) { // 固定费用
                // A missing or negative price is clamped to 0.
                mOrgPrice = Math.max(0, waterFee.optDouble("value", -1));
            } else { // 流动费用
                mOrgPrice = Math.max(0, waterFee.optDouble("price", -1));
            }
            
            // Working values start equal to the snapshot, so isChanged is false right after
            // loading.
            mStart = mOrgStart;
            mEnd = mOrgEnd;
            mPrice = mOrgPrice;
            
            refreshTotal();
        }
    }
    
    public void save() {
        // Makes the current values the new baseline, so isChanged returns false until the next
        // edit.
        mOrgStart = mStart;
        mOrgEnd = mEnd;
        mOrgPrice = mPrice;
    }
    
    /**
     * Does nothing here; subclasses override it to react to a new total.
     */
    protected void onTotalChanged() {
        
    }
    
    private void refreshTotal() {
        double total = 0;

        if (mType == 0) { // 固定费用
            total = Math.max(0D, mPrice);             
        } else { // 流动费用
            double usedVal = 0;
            // Worked example: start 9950, end 50, max 10000 gives usage -9900 + 10000 = 100, and
            // at price 0.5 the total is 50. With max 0 the usage stays negative and the total is
            // clamped to 0.
            if (mEnd >= 0 && mStart >= 0) { // 检验输入值错误
                usedVal = mEnd - mStart;
                if (usedVal < 0 && mMax > 0) {
                    usedVal += mMax;
                }
            }
            total = Math.max(0D, mPrice * usedVal);
        }
        // Exact comparison, so the hook fires only on an actual change.
        if(mTotal != total) {
            mTotal = total;
            onTotalChanged();
        }
    }

}
