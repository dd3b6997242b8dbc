/*
 * Builds the expenses page, where the bill-printing, recharge and pay-for-others buttons share one
 * click listener. Each show() first hides every button and shows the no-data layout. It then
 * reveals the buttons the login permits and swaps in the items layout.
 */
package com.renteria.view.navigation;

import android.view.View;

import com.renteria.R;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.expenses.ExpenseRechargeDialog;
import com.renteria.view.expenses_v2.BillOverviewDialog;
import com.renteria.view.expenses_v3.AgentPaymentDialog;

import java.util.Arrays;
import java.util.List;

//费用
public class Expenses extends NavigationPageView {

	//打开充值对话框
	private ExpenseRechargeDialog mRechargeDialog;
	
	/**
	 * The recharge dialog is created on the first tap and reused after that. Paying for others
	 * opens only when LoginHelper.isLandlord() or isAssistManage() holds; anyone else gets a
	 * toast.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		
		@Override
		protected void onOneClick(View v) {
			saveUseLog("Click", v);
			
			switch(v.getId()){
			case R.id.btnRecharge://充值
				if(mRechargeDialog == null)
					mRechargeDialog = new ExpenseRechargeDialog(mActivity);
				mRechargeDialog.show();
				break;
			case R.id.btnOtherAmount://对他人缴卡管理费
				if(LoginHelper.isLandlord() || LoginHelper.isAssistManage()){
					new AgentPaymentDialog(mActivity).show();
				}else{
					mActivity.showToastDialog("您是租客，请使用【示例应用】缴卡管理费。");
				}
				break;
			case R.id.btnRentBillPrint://打印租房费用账单
				new BillOverviewDialog(mActivity).show();
				break;
			}
		}
		
	};
	
	private View mLayoutNoData;
	private View mLayoutItems;
	private View mBtnRentBillPrint;//打印租房费用账单
	private View mBtnRecharge;//充值
	private View mBtnOtherAmount;//对他人缴卡管理费
	
	public Expenses(BaseActivity parentActivity) {
		super(parentActivity, R.layout.page_expenses, R.layout.button_navigation_expenses);

		mLayoutNoData = findViewById(R.id.layoutNoData);
		mLayoutItems = findViewById(R.id.layoutItems);
		mBtnRentBillPrint = findViewById(R.id.btnRentBillPrint);
		mBtnRecharge = findViewById(R.id.btnRecharge);
		mBtnOtherAmount = findViewById(R.id.btnOtherAmount);
		
		mBtnRentBillPrint.setOnClickListener(mOnClick);
		mBtnRecharge.setOnClickListener(mOnClick);
		mBtnOtherAmount.setOnClickListener(mOnClick);
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_cost);
	}

	@Override
	public void show() {
		super.show();
	
		mLayoutNoData.setVisibility(View.VISIBLE);
		mLayoutItems.setVisibility(View.GONE);
		mBtnRentBillPrint.setVisibility(View.GONE);
		mBtnRecharge.setVisibility(View.GONE);
		mBtnOtherAmount.setVisibility(View.GONE);
		
		// Bill printing turns on for login types 2 and 3, or with function 1, and function 2 adds
		// the pay-for-others button. Example: type 3 without function 2 shows only the print
		// button, while type 1 with neither keeps the no-data layout. The recharge button stays
		// hidden in every branch.
		List<Integer> defOpenPrintType = Arrays.asList(2, 3);
		
		if(defOpenPrintType.contains(LoginHelper.getType()) || LoginHelper.haveUseFunc(1)){
			mBtnRentBillPrint.setVisibility(View.VISIBLE);
			//默认开启打印账单功能
			mLayoutNoData.setVisibility(View.GONE);
			mLayoutItems.setVisibility(View.VISIBLE);
		}
		
		if(LoginHelper.haveUseFunc(2)){
			mBtnOtherAmount.setVisibility(View.VISIBLE);
			mLayoutNoData.setVisibility(View.GONE);
			mLayoutItems.setVisibility(View.VISIBLE);
		}
		
	}
	
}
