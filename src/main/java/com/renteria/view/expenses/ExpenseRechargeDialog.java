/*
 * Shows a user's maintenance-fee account (balance, monthly fee total, arrears, and whether every
 * fee item is confirmed) and lets the user top up the balance through WeChat Pay. Opening the
 * dialog while logged in chains three server requests: account info, then pay items, then unpaid
 * items. Their callbacks fill one shared AccountInfo and post WHAT_SHOW_ACCOUNT_INFO, so the views
 * are updated in onHandleMessage. A recharge request returns a JSON order that is handed to
 * PaymentHelper, and the payment result comes back through the WeChat event handler as a success
 * or fail message. Each result dialog reloads the account when it closes.
 */
package com.renteria.view.expenses;

import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.ExpenseAccountInfo;
import com.renteria.communication.message.ExpenseBillDetailByRecharge;
import com.renteria.communication.message.ExpensePayItem;
import com.renteria.communication.message.ExpenseRechargeInfo;
import com.renteria.communication.phone.EXP_GetAccountInfo_RQ;
import com.renteria.communication.phone.EXP_GetBillDetail_RQ;
import com.renteria.communication.phone.EXP_GetPayItems_RQ;
import com.renteria.communication.phone.EXP_GetUnpaidItems_RQ;
import com.renteria.communication.phone.EXP_Recharge_RQ;
import com.renteria.customview.DecimalWatcher;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.wxapi.PaymentHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;

public class ExpenseRechargeDialog extends BaseTitleDialog
{
	
	/**
	 * Message codes routed through mMsgHandler to onHandleMessage; network and payment callbacks
	 * post these codes instead of changing views themselves.
	 */
	private static final int WHAT_SHOW_ACCOUNT_INFO = 1;
	private static final int WHAT_SHOW_PAY = 2;
	private static final int WHAT_RECHARGE_SUCCESS = 3;
	private static final int WHAT_RECHARGE_FAIL = 4;
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	
	private TextView mTxvBalance;
	private TextView mTxvPrice;
	private TextView mTxvArrears;
	private TextView mTxvAutoDeduction;
	
	private View mImgWeiXinPay;
	private EditText mEdtAmount;
	private Button mBtnOk;
	
	/**
	 * Single model written by the request callbacks and read when WHAT_SHOW_ACCOUNT_INFO is
	 * handled; all amounts are in cents.
	 */
	private AccountInfo mAccountInfo = new AccountInfo();
	
	private IWXAPIEventHandler mWxApiHandler = new IWXAPIEventHandler()
	{
		
		@Override
		public void onResp(BaseResp resp)
		{
			// errCode 0 posts success and 1 posts fail; any other code only closes the waiting
			// mask, so no result dialog appears and the typed amount stays in the field.
			switch (resp.errCode)
			{
				case 0: 
					mMsgHandler.sendMessage(WHAT_RECHARGE_SUCCESS);
					break;
					
				case 1: 
					mMsgHandler.sendMessage(WHAT_RECHARGE_FAIL);
					break;
					
				default:
					closeWaitingMask();
					break;
			}
		}
		
		@Override
		public void onReq(BaseReq req)
		{
		}
		
	};
	
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
	{
		
		@Override
		public void onOneClick(View v)
		{
			// Any exception thrown in a branch lands in the catch at the bottom, which closes the
			// waiting mask and logs it.
			try
			{
				saveUseLog("Click", v);
				hideSoftInput();
				switch (v.getId())
				{
					case R.id.btnFeeDetail:
						new PayItemDialog(mActivity)
						{
							
							@Override
							protected void onDismissed(int resultCode, IntentData resultData)
							{
								super.onDismissed(resultCode, resultData);
								// Copies the confirmation result from the fee-detail dialog into
								// the model after it closes, so the auto-deduction line reflects
								// confirmations made there.
								mAccountInfo.mIsAllConfirmed = isAllConfirmed();
								refreshAutoDeductionState();
							}
						}.show();
						break;
					
					case R.id.btnFeeRecord:
						new BillItemDialog(mActivity).show();
						break;
					
					case R.id.btnWeiXinPay:
						// Tapping only ever selects the option; the recharge request below always
						// sends pay type 2 regardless of this state.
						if (!mImgWeiXinPay.isSelected())
						{
							mImgWeiXinPay.setSelected(true);
						}
						break;
					
					case R.id.btnOk:
						try
						{
							PaymentHelper.checkWeixinPayment(mActivity);
						}
						catch (Exception e)
						{
							mActivity.showToastDialog(e.getMessage());
						}
						if (mEdtAmount.getText().length() == 0)
						{
							mActivity.showToastDialog("请输入要充值的金额！");
							break;
						}
						// Converts the yuan text to integer cents by moving the decimal point two
						// places: "12.5" gives 1250. intValue drops further digits, so "0.004"
						// gives 0 and is rejected below. Text that is not a number throws and is
						// caught by the outer catch.
						int amount = new BigDecimal(mEdtAmount.getText().toString()).movePointRight(2).intValue();
						if (amount  < 1)
						{
							mActivity.showToastDialog("充值金额必须大于0.01元！");
							break;
						}
						// The mask stays open on success so it covers the wait until WHAT_SHOW_PAY
						// starts the payment; the error branch closes it.
						showWaitingMask(12000, "正在充值...");
						ExpenseRechargeInfo rechargeInfo = new ExpenseRechargeInfo();
						rechargeInfo.setAmount(amount);
						rechargeInfo.setPayType(2);
						rechargeInfo.setPlateform(1);
						ConnectHelper.sendMessage(new EXP_Recharge_RQ(rechargeInfo)
						{
							
							@Override
							public boolean onCallbackByMsg(MessageBag backBag)
							{
								if(backBag.isError())
								{
									closeWaitingMask();
									mActivity.showToastDialog("充值失败，%s！", backBag.getResultDescribe());
								}
								else
								{
									// Value 1 of the reply is the order JSON as a string; it is
									// passed to the handler, and parsing happens in
									// onHandleMessage.
									String result = (String)backBag.getValue(1);
									L.d("EXP_Recharge_RS","EXP_Recharge_RS---->>>:%s", result);
									mMsgHandler.sendMessage(WHAT_SHOW_PAY,result);
								}
								return true;
							}
						});
						
						break;
					
					case R.id.txvAutoDeduction:
						// Tapping the auto-deduction line opens the fee dialog only while some
						// item is unconfirmed; once all items are confirmed the tap does nothing.
						if (!mAccountInfo.isAllConfirmed())
						{
							new PayItemDialog(mActivity)
							{
								
								@Override
								protected void onDismissed(int resultCode, IntentData resultData)
								{
									super.onDismissed(resultCode, resultData);
									mAccountInfo.mIsAllConfirmed = isAllConfirmed();
									refreshAutoDeductionState();
								}
							}.show();
						}
						break;
				}
			}
			catch (Exception e)
			{
				closeWaitingMask();
				L.e(getLogTag("click"), e);
			}
		}
		
	};
	
	public ExpenseRechargeDialog(BaseActivity activity)
	{
		super(activity, R.layout.dialog_expense_recharge);
		setTitle("维护费");
		mTxvBalance = (TextView) findViewById(R.id.txvBalance);
		mTxvPrice = (TextView) findViewById(R.id.txvPrice);
		mTxvArrears = (TextView) findViewById(R.id.txvArrears);
		mTxvAutoDeduction = (TextView) findViewById(R.id.txvAutoDeduction);

		View btnFeeDetail = findViewById(R.id.btnFeeDetail);
		View btnFeeRecord = findViewById(R.id.btnFeeRecord);
		
		mImgWeiXinPay = findViewById(R.id.imgWeiXinPay);
		mEdtAmount = (EditText) findViewById(R.id.edtAmount);
		mBtnOk = (Button) findViewById(R.id.btnOk);
		View btnWeiXinPay = findViewById(R.id.btnWeiXinPay);
		
		mTxvAutoDeduction.setOnClickListener(mOnClick);
		btnFeeDetail.setOnClickListener(mOnClick);
		btnFeeRecord.setOnClickListener(mOnClick);
		btnWeiXinPay.setOnClickListener(mOnClick);

		// Keeps the OK button in step with the amount: "12.5" shows "12.50元 确认支付", and empty text
		// disables the button. Partial input that Float.valueOf cannot parse, such as ".", throws
		// and is only logged, which leaves the previous label.
		mEdtAmount.addTextChangedListener(new DecimalWatcher(mEdtAmount)
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				super.onTextChanged(s, start, before, count);
				try
				{
					String text = mEdtAmount.getText().toString();
					if (text.length() > 0)
					{
						mBtnOk.setText(String.format("%.2f元 确认支付", Float.valueOf(text)));
						mBtnOk.setEnabled(true);
					}
					else
					{
						mBtnOk.setText("确认支付");
						mBtnOk.setEnabled(false);
					}
				}
				catch (Exception e)
				{
					L.e(getLogTag("amountChanged"), e);
				}
			}
			
		});
		mBtnOk.setOnClickListener(mOnClick);
		mBtnOk.setText("确认支付");
		// WeChat Pay starts selected.
		mImgWeiXinPay.setSelected(true);

	}
	
	@Override
	public void show()
	{
		super.show();
		// Without a login no request is made, and the fields keep their layout text.
		if (ConnectHelper.isLogin())
		{
			reloadAccountInfo();
		}
	}

	@Override
	protected void onDismissed(int resultCode, IntentData resultData)
	{
		super.onDismissed(resultCode, resultData);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Clears any open waiting mask when paused, including the one opened just before payment
		// is launched.
		closeWaitingMask();
	}
	
	@Override
	protected void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
			case WHAT_SHOW_ACCOUNT_INFO:
				// Stored cents are divided by 100.0 for display: a balance of 1250 shows "￥12.50".
				// The amount field is cleared on every refresh.
				mEdtAmount.setText(null);
				mTxvBalance.setText(String.format("￥%.2f", mAccountInfo.getBalance() / 100.0));
				mTxvPrice.setText(String.format("￥%.2f", mAccountInfo.getPrice() / 100.0));
				mTxvArrears.setText(String.format("￥%.2f", mAccountInfo.getArrears() / 100.0));
				refreshAutoDeductionState();
				break;
			case WHAT_SHOW_PAY:
				String result = (String)msg.obj;
				try
				{
					JSONObject json = new JSONObject(result);
					String err = PaymentHelper.getErrorDes(json);
					// A non-empty error description from PaymentHelper aborts before any payment
					// is started.
					if(!TextUtils.isEmpty(err))
					{
						closeWaitingMask();
						mActivity.showToastDialog("%s，请重试或联系客服！", err);
						break;
					}
					
					// Keeps the order number so the success dialog can show it later.
					mAccountInfo.setBillNo(json.optString("out_trade_no"));
					
					String appID = json.optString("appid");
					String appKey = json.optString("appkey");
					String partnerId = json.optString("mch_id");
					String nonceKey = json.optString("prepay_id");
					String time = json.optString("timeStamp");
					
					showWaitingMask(20000, "正在启动微信支付...");
					PaymentHelper.pay(mActivity, appID, appKey, partnerId, nonceKey, time, mWxApiHandler);
				}
				catch(Exception e)
				{
					L.e(getLogTag("showPay"), e);
					closeWaitingMask();
					mActivity.showToastDialog("付款失败，请重试或联系客服！");
				}
				break;
			case WHAT_RECHARGE_SUCCESS:
				// The amount shown on success is read back from the field before clearing it, so
				// it is the yuan value as typed.
				double amount = Double.valueOf(mEdtAmount.getText().toString());
				mEdtAmount.setText(null);
				new RechargeSuccessDialog(mActivity, mAccountInfo.getBillNo(), amount)
				{
					
					@Override
					protected void onDismissed(int resultCode, IntentData resultData)
					{
						super.onDismissed(resultCode, resultData);
						reloadAccountInfo();
					}
				}.show();
				break;
			case WHAT_RECHARGE_FAIL:
				// The fail dialog always gets this fixed text pointing the user to the fee record.
				String description = "详细原因请到“费用记录”中查看";
				new RechargeFailDialog(mActivity,description)
				{
					@Override
					protected void onDismissed(int resultCode, IntentData resultData)
					{
						super.onDismissed(resultCode, resultData);
						reloadAccountInfo();
					}
				}.show();
				break;
		}
	}
	
	/**
	 * Confirmed items give a selected line on a translucent background; otherwise the line is
	 * unselected, with a red background and a warning.
	 */
	private void refreshAutoDeductionState()
	{
		if (mAccountInfo.isAllConfirmed())
		{
			mTxvAutoDeduction.setSelected(true);
			mTxvAutoDeduction.setBackgroundColor(Color.parseColor("#33FFFFFF"));
			mTxvAutoDeduction.setText("已确认按照上述费用自动扣款");
		}
		else
		{
			mTxvAutoDeduction.setSelected(false);
			mTxvAutoDeduction.setBackgroundColor(Color.parseColor("#FFFF0000"));
			mTxvAutoDeduction.setText("费用未确认，无法自动扣费！");
		}
	}
	
	/**
	 * First step of the load chain. On success it continues in loadTotalPriceAndArrears, which
	 * closes the mask. On error it still posts WHAT_SHOW_ACCOUNT_INFO, so the views show whatever
	 * the model already holds.
	 */
	private void reloadAccountInfo()
	{
		showWaitingMask(32000, "正在获取帐号信息...");
		ConnectHelper.sendMessage(new EXP_GetAccountInfo_RQ()
		{
			
			@Override
			public boolean onCallbackByMsg(MessageBag backBag)
			{
				if (backBag.isError())
				{
					mMsgHandler.sendMessage(WHAT_SHOW_ACCOUNT_INFO);
					closeWaitingMask();
					// The toast is skipped for this one result code; the mask still closes and the
					// views still refresh.
					if (backBag.getResultCode() != -2147483551)
					{
						mActivity.showToastDialog("获取帐号信息失败，%s！", backBag.getResultDescribe());
					}
				}
				else
				{
					try
					{
						ExpenseAccountInfo item = (ExpenseAccountInfo) backBag.getValue(1);
						// A null item leaves the previous balance unchanged, but the chain still
						// continues.
						if(item!=null)
						{
							mAccountInfo.setBalance(item.getBalance());
						}
						loadTotalPriceAndArrears();
					}
					catch (Exception e)
					{
						L.e(getLogTag("loadAccountInfo"), e);
						mMsgHandler.sendMessage(WHAT_SHOW_ACCOUNT_INFO);
						closeWaitingMask();
						mActivity.showToastDialog("获取帐号信息失败，请联系客服！");
					}
				}
				return true;
			}

		});
	}
	
	private void loadTotalPriceAndArrears()
	{
		// Resets the sum and the confirmed flag first, so repeated loads do not accumulate: items
		// priced 3000 in state 1 and 500 in state 0 give a price of 3500, not all confirmed.
		mAccountInfo.resetPriceState();
		ConnectHelper.sendMessage(new EXP_GetPayItems_RQ(false)
		{
			
			@Override
			public boolean onCallbackByMsg(MessageBag backBag)
			{
				if (backBag.isError())
				{
					mMsgHandler.sendMessage(WHAT_SHOW_ACCOUNT_INFO);
					closeWaitingMask();
					if (backBag.getResultCode() != -2147483551)
					{
						mActivity.showToastDialog("获取帐号信息失败，%s！", backBag.getResultDescribe());
					}
				}
				else
				{
					try
					{
						List<ExpensePayItem> items = (List<ExpensePayItem>) backBag.getValue(2);
						// Value 2 of the reply holds the item list; a null list throws here and is
						// handled by the catch below.
						for (ExpensePayItem item : items)
						{
							mAccountInfo.appendPriceState(item.getPrice(), item.getState());
						}
						// Runs only after the pay items have been summed. Value 1 of its reply is
						// the arrears in cents, and its success branch is the normal end of the
						// chain: it refreshes the views and closes the mask.
						ConnectHelper.sendMessage(new EXP_GetUnpaidItems_RQ(true)
						{
							
							@Override
							public boolean onCallbackByMsg(MessageBag backBag)
							{
								if (backBag.isError())
								{
									mMsgHandler.sendMessage(WHAT_SHOW_ACCOUNT_INFO);
									closeWaitingMask();
									if (backBag.getResultCode() != -2147483551)
									{
										mActivity.showToastDialog("获取帐号信息失败，%s！", backBag.getResultDescribe());
									}
								}
								else
								{
									int value = (Integer) backBag.getValue(1);
									mAccountInfo.setArrears(value);
									mMsgHandler.sendMessage(WHAT_SHOW_ACCOUNT_INFO);
									closeWaitingMask();
								}
								return true;
							}
						});
					}
					catch (Exception e)
					{
						L.e(getLogTag("loadPrice"), e);
						mMsgHandler.sendMessage(WHAT_SHOW_ACCOUNT_INFO);
						closeWaitingMask();
						mActivity.showToastDialog("获取帐号每月费用失败，请联系客服！");
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Requests the bill detail for billNo with type 2. A state of 1 posts success; any other state
	 * posts fail with the bill's description. The mask closes first on every reply.
	 */
	private void loadRechargeBillDetail(final String billNo)
	{
		showWaitingMask(12000, "正在获取账单信息...");
		ConnectHelper.sendMessage(new EXP_GetBillDetail_RQ(2,billNo)
		{
			
			@Override
			public boolean onCallbackByMsg(MessageBag backBag)
			{
				closeWaitingMask();
				if(backBag.isError())
				{
					mActivity.showToastDialog("获取账单信息失败，请稍后在“费用记录”里查看是否充值成功！");
				}
				else
				{
					ExpenseBillDetailByRecharge item = (ExpenseBillDetailByRecharge)backBag.getValue(1);
					if(item == null)
					{
						mActivity.showToastDialog("获取账单信息失败，请稍后在“费用记录”里查看是否充值成功！");
					}
					else
					{
						if(item.getState() == 1)
						{
							mMsgHandler.sendMessage(WHAT_RECHARGE_SUCCESS,item);
						}
						else
						{
							mMsgHandler.sendMessage(WHAT_RECHARGE_FAIL,item.getDescription());
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * Holds the account state in cents. mIsAllConfirmed starts true and stays true when the
	 * pay-item list is empty.
	 */
	private class AccountInfo
	{
		private int mBalance = 0;
		private int mPrice = 0;
		private int mArrears = 0;
		private boolean mIsAllConfirmed = true;
		private String mBillNo;
		
		public void resetPriceState()
		{
			mPrice = 0;
			mIsAllConfirmed = true;
		}
		
		/**
		 * Adds each item's price to the running monthly total started by resetPriceState.
		 */
		public void appendPriceState(int price, int state)
		{
			mPrice += price;
			// any item not in state 1 means the fees are not all confirmed
			if (state != 1)
			{
				mIsAllConfirmed = false;
			}
		}
		
		public int getBalance()
		{
			return mBalance;
		}
		
		public void setBalance(int balance)
		{
			mBalance = balance;
		}
		
		public int getPrice()
		{
			return mPrice;
		}
		
		public int getArrears()
		{
			return mArrears;
		}
		
		public void setArrears(int arrears)
		{
			mArrears = arrears;
		}
		
		public boolean isAllConfirmed()
		{
			return mIsAllConfirmed;
		}

		public String getBillNo()
		{
			return mBillNo;
		}

		public void setBillNo(String billNo)
		{
			mBillNo = billNo;
		}
		
	}

}
