/*
 * Edit dialog whose save step posts the whole bill as JSON to the modify-bill path, ignoring the
 * returned data.
 */
package com.renteria.view.expenses_v2;

import com.renteria.view.base.BaseActivity;

import java.io.IOException;

import org.json.JSONException;

public class HouseDetailChangeDialog extends HouseDetailDialog {

	public HouseDetailChangeDialog(BaseActivity activity, HouseBillInfo billInfo) {
		super(activity, billInfo);
	}

	@Override
	protected void onSave() throws JSONException, IOException {
		PrintServerHelper.getResponseResult(this, "bill/ModifyBill/",
				mBillInfo.toJsonObject().toString());
	}
}
