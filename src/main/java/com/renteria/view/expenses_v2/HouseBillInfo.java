/*
 * Holds one room's bill for one month: identifying ids, renter, drawer and remarks, a fixed rent
 * entry, a fixed residual entry and a growing list of custom fee entries. fillFeeFromJson loads
 * the fee part from a server JSON string. setBillMonth fixes the billing period, and toJsonObject
 * rebuilds the request body from the same fields, so a parsed bill can be edited and sent back.
 * getTotal sums the entries for display, and save is passed on to each custom entry.
 */
package com.renteria.view.expenses_v2;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseBillInfo {

	public String BillNo;
	public String ServerId;
	public int BuildId;
	public int HouseId;
	public String HouseName;
	public int FloorNo;
	public String Renter;
	public String BuildName;
	public Date StartTime;
	public Date EndTime;
	/**
	 * Year and Month are set only through setBillMonth; until then both are 0 and toJsonObject
	 * writes the duration as "000000".
	 */
	private int Year;
	private int Month;

	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Both fixed entries exist from construction on, and fillFeeFromJson replaces them with new
	 * objects instead of updating their prices.
	 */
	private CustomFeeInfo mRentFee = new CustomFeeInfo(0, "房租", 0);
	private CustomFeeInfo mOtherFee = new CustomFeeInfo(0, "其他费用", 0);
	private List<CustomFeeInfo> mCustomFee = new ArrayList<CustomFeeInfo>();

	public HouseBillInfo(String serverId, int buildId, int houseId) {
		ServerId = serverId;
		BuildId = buildId;
		HouseId = houseId;
	}

	public int getYear() {
		return Year;
	}

	public int getMonth() {
		return Month;
	}

	public CustomFeeInfo getRentFeeInfo() {
		return mRentFee;
	}

	public double getRentFee() {
		return mRentFee == null ? 0 : mRentFee.getPrice();
	}

	public CustomFeeInfo getOtherFeeInfo() {
		return mOtherFee;
	}

	public double getOtherFee() {
		return mOtherFee == null ? 0 : mOtherFee.getPrice();
	}

	/**
	 * Copies the list's references into a new array, so adding to or reordering the array leaves
	 * the bill's own list unchanged.
	 */
	public CustomFeeInfo[] getCustomFee() {
		CustomFeeInfo[] otherFees = new CustomFeeInfo[mCustomFee.size()];
		mCustomFee.toArray(otherFees);
		return otherFees;
	}

	/**
	 * Rent and residual amounts are clamped at zero, but custom fees add their own totals
	 * unclamped; e.g. rent 1000, custom totals 50.5 and residual -20 give 1050.5.
	 */
	public double getTotal() {
		double newTotal = Math.max(0, mRentFee.getPrice());
		for (CustomFeeInfo otherFee : mCustomFee) {
			newTotal += otherFee.getTotal();
		}
		newTotal += Math.max(0, mOtherFee.getPrice());
		return newTotal;
	}

	/**
	 * A null object adds nothing and returns null; this is how non-object entries from the
	 * "amount" array are skipped.
	 */
	public CustomFeeInfo addCustomFee(JSONObject jsonObj) {
		CustomFeeInfo otherFee = null;
		if (jsonObj == null) {
			otherFee = null;
		} else {
			otherFee = new CustomFeeInfo(jsonObj);
			mCustomFee.add(otherFee);
		}
		return otherFee;
	}

	private String _drawer;

	public String getDrawer() {
		return _drawer;
	}

	public void setDrawer(String drawer) {
		_drawer = drawer;
	}

	private String _remarks;

	public String getRemarks() {
		return _remarks;
	}

	public void setRemarks(String remarks) {
		_remarks = remarks;
	}

	public boolean isRentFeeChanged() {
		return mRentFee.isChanged();
	}

	public boolean isOtherFeeChanged() {
		return mOtherFee.isChanged();
	}

	public HouseBillInfo(String serverId, int buildId, int houseId,
			String houseName) {
		this(serverId, buildId, houseId);
		HouseName = houseName;
	}

	/**
	 * month is 1-based while Calendar months start at 0, hence month - 1; EndTime becomes that
	 * month's last day, e.g. day 28 for month 2 in a non-leap year, and both dates keep the
	 * current time of day.
	 */
	public void setBillMonth(int year, int month) {
		Year = year;
		Month = month;
		Calendar ca = Calendar.getInstance();
		ca.set(year, month - 1, 1);
		StartTime = ca.getTime();
		ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DATE));
		EndTime = ca.getTime();
	}

	public JSONObject toJsonObject() throws JSONException {
		JSONArray feeArray = new JSONArray();
		for (CustomFeeInfo feeInfo : mCustomFee) {
			feeArray.put(feeInfo.toJsonObject());
		}

		JSONObject feeObj = new JSONObject();
		feeObj.put("rentAmount", mRentFee.getPrice());
		feeObj.put("amount", feeArray);
		feeObj.put("residualAmount", mOtherFee.getPrice());
		feeObj.put("name", Renter);
		feeObj.put("drawer", _drawer);
		feeObj.put("remark", _remarks);

		JSONObject json = new JSONObject();
		json.put("serviceId", String.valueOf(ServerId));
		json.put("buildingId", String.valueOf(BuildId));
		json.put("roomId", String.valueOf(HouseId));
		json.put("duration", String.format("%04d%02d", Year, Month));
		json.put("billId", BillNo);
		json.put("fee", feeObj);

		return json;
	}

	/**
	 * A null or empty string leaves the bill untouched; missing amounts default to 0, and custom
	 * fees are appended to the existing list, not swapped in.
	 */
	public void fillFeeFromJson(String jsonString) throws JSONException {
		if (!TextUtils.isEmpty(jsonString)) {
			JSONObject fee = new JSONObject(jsonString);
			Renter = fee.optString("name");
			_drawer = fee.optString("drawer");
			_remarks = fee.optString("remark");
			double rentFee = fee.optDouble("rentAmount", 0);
			double otherFee = fee.optDouble("residualAmount", 0);
			mRentFee = new CustomFeeInfo(0, "房租", rentFee);
			mOtherFee = new CustomFeeInfo(0, "其他费用", otherFee);
			JSONArray otherFeeArr = fee.optJSONArray("amount");
			if (otherFeeArr != null) {
				for (int i = 0; i < otherFeeArr.length(); i++) {
					addCustomFee(otherFeeArr.optJSONObject(i));
				}
			}
		}
	}

	/**
	 * Only custom entries are saved here; the rent and residual entries are not passed to any save
	 * call.
	 */
	public void save() {
		for (CustomFeeInfo feeInfo : mCustomFee) {
			feeInfo.save();
		}
	}
}
