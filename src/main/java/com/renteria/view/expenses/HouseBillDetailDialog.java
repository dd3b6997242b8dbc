/*
 * Shows one house's rent bill in a dialog, lets the user edit the rent and each extra fee, pick a
 * renter, and post the bill to a bill server. The constructor fills the views from the bill info
 * and builds one input row per extra fee. Text watchers write each typed amount back into that
 * shared bill info and refresh the total label. show() loads renter names through two chained
 * server messages. The OK button validates the input, asks for confirmation when any amount
 * changed, then saves on a background task and dismisses with RESULT_OK on success.
 */
package com.renteria.view.expenses;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MARefreshAuthor_RQ;
import com.renteria.customview.DecimalWatcher;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HouseBillDetailDialog extends BaseTitleDialog
{
	/**
	 * Shared bill state: fee watchers, renter selection, makeBillNo and saveBill all change it.
	 */
	protected HouseBillListDialog.HouseBillInfo mBillInfo;
	
	private TextView mTxvBillDate;
	
	private TextView mTxvUserName;
	
	private EditText mEdtRent;
	
	private LinearLayout mLayoutOtherFee;
	
	private TextView mTxvTotal;
	
	/**
	 * Filled by loadRenterName and used as the list for the renter picker menu.
	 */
	private ValueTextAdapter mRenterAdapter;
	
	public HouseBillDetailDialog(BaseActivity activity, HouseBillListDialog.HouseBillInfo billInfo)
	{
		super(activity, R.layout.dialog_house_bill_detail);
		setTitle("房租账单");
		
		TextView txvTip = (TextView)findViewById(R.id.txvTip);
		mTxvBillDate = (TextView)findViewById(R.id.txvBillDate);
		mTxvUserName = (TextView)findViewById(R.id.txvUserName);
		mEdtRent = (EditText)findViewById(R.id.edtRent);
		mLayoutOtherFee = (LinearLayout)findViewById(R.id.layoutCustomFee);
		mTxvTotal = (TextView)findViewById(R.id.txvTotal);
		View btnOk = findViewById(R.id.btnOk);
		
		mBillInfo = billInfo;
		txvTip.setText(String.format("%s  %s", mBillInfo.BuildName, mBillInfo.HouseName));
		// Rent is shown with one decimal; a rent of zero or less gets a null default, which leaves
		// the field empty.
		mEdtRent.setText(fmtAmount(mBillInfo.getRentFee().getTotal(), 1, null));
		// A zero or negative total shows "0.00", without the "元" suffix that the watchers add
		// later.
		mTxvTotal.setText(fmtAmount(mBillInfo.getTotal(), 2, "0.00"));
		// %tF prints each of StartTime and EndTime as a yyyy-MM-dd date.
		mTxvBillDate.setText(String.format("%tF至%tF", mBillInfo.StartTime, mBillInfo.EndTime));
		mTxvUserName.setText(mBillInfo.UserName);
		
		mTxvUserName.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
		
		// 控制输入的有效性(0.1)
		mEdtRent.addTextChangedListener(new DecimalWatcher(mEdtRent, 1));
		
		// Registered after the initial setText, so filling the field does not write back into the
		// bill.
		listenerTextChanged(); // 监听金额变化
		
		{ // 动态创建控件
			// Rows are built after the totals are shown; each row sets its text before its watcher
			// is attached.
			showOtherFeeInputView();
		}
		
		mRenterAdapter = new ValueTextAdapter(mActivity);
	}
	
	@Override
	public void show()
	{
		super.show();
		
		// Runs after super.show() on every show, so the renter list is refreshed each time the
		// dialog opens.
		loadRenterName();
	}
	
	@Override
	protected void onDismissed(int resultCode, IntentData resultData)
	{
		// Fee watchers are detached and rows removed before the base class finishes dismissing.
		clearOtherFeeInputToUi();
		super.onDismissed(resultCode, resultData);
	}
	
	private void onSubmit()
	{
		// Called on the UI thread before the background save; saveBill may later replace BillNo
		// with the server's billId.
		mBillInfo.makeBillNo();
		
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return saveBill();
			}
			
			@Override
			protected void onPostExecute(Boolean aBoolean)
			{
				// On false the dialog stays open; saveBill has already shown the reason.
				if (aBoolean)
				{
					setResultCode(Activity.RESULT_OK);
					dismiss();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows its own message: renter, rent
	 * text, rent value, then each extra fee row. For example, a rent of "0.0" passes the empty
	 * check but fails the greater-than-zero check.
	 */
	private boolean checkInput()
	{
		boolean valid = false;
		
		if (TextUtils.isEmpty(mBillInfo.UserName))
		{
			mActivity.showToastDialog("请选择租客");
		}
		else if (TextUtils.isEmpty(mEdtRent.getText()))
		{
			mActivity.showToastDialog("请输入房租");
		}
		else if (mBillInfo.getRentFee().getTotal() <= 0.0d)
		{
			mActivity.showToastDialog("房租必须大于零");
		}
		else
		{
			for (int i = 0; i < mLayoutOtherFee.getChildCount(); i++)
			{
				View itemView = mLayoutOtherFee.getChildAt(i);
				
				TextView txvName = (TextView)itemView.findViewById(R.id.txvName);
				EditText edtAmount = (EditText)itemView.findViewById(R.id.edtAmount);
				
				// Rows lacking either view are skipped; the first row with an empty amount names
				// its fee in the message and ends the check.
				if (txvName != null && edtAmount != null && TextUtils.isEmpty(edtAmount.getText()))
				{
					mActivity.showToastDialog("请输入%s", txvName.getText());
					return valid;
				}
			}
			
			valid = true;
		}
		
		return valid;
	}
	
	private void clearOtherFeeInputToUi()
	{
		try
		{
			for (int i = 0; i < mLayoutOtherFee.getChildCount(); i++)
			{
				View item = mLayoutOtherFee.getChildAt(i);
				EditText edtAmount = (EditText)item.findViewById(R.id.edtAmount);
				if (edtAmount != null)
				{
					// The tag holds the fee watcher set in showOtherFeeInputView, so it can be
					// removed here; the DecimalWatcher is not tagged and goes away with its row.
					TextChanged textChanged = (TextChanged)edtAmount.getTag();
					edtAmount.removeTextChangedListener(textChanged);
					edtAmount.setTag(null);
				}
			}

			mLayoutOtherFee.removeAllViews();
		}
		catch (Exception ex)
		{
			// Errors are only logged, so a failure here never stops dismissal.
			L.e(getLogTag("clearOtherFeeInputToUi"), ex);
		}
	}
	
	private void showOtherFeeInputView()
	{
		// Clearing first keeps rows from being duplicated if this runs again.
		clearOtherFeeInputToUi();
		
		for (final HouseBillListDialog.OtherFeeInfo otherFee : mBillInfo.getOtherFee())
		{
			View itemView = View.inflate(mActivity, R.layout.item_rent_fee_input_item, null);
			TextView txvName = (TextView)itemView.findViewById(R.id.txvName);
			EditText edtAmount = (EditText)itemView.findViewById(R.id.edtAmount);
			// Each watcher is bound to its own fee through mFeeInfo. Empty text sets that fee to
			// 0; typing "12.5" sets it to 12.5. The label then shows the bill's recomputed total.
			TextChanged textChanged = new TextChanged(otherFee)
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String amount = s.toString();
					
					if (TextUtils.isEmpty(amount))
					{
						mFeeInfo.setTotal(0.0d);
					}
					else
					{
						mFeeInfo.setTotal(Double.valueOf(amount));
					}
					
					mTxvTotal.setText(String.format("%.2f元", mBillInfo.getTotal()));
				}
			};

			txvName.setText(String.format("%s:", otherFee.getName()));
			// A fee of zero or less leaves the field empty, so the hint below is shown instead.
			edtAmount.setText(fmtAmount(otherFee.getTotal(), 2, null));
			edtAmount.setHint(String.format("请输入%s金额", otherFee.getName()));
			edtAmount.setTag(textChanged);
			
			edtAmount.addTextChangedListener(textChanged);
			
			// 控制输入的有效性(0.01)
			edtAmount.addTextChangedListener(new DecimalWatcher(edtAmount, 2));
			
			// Rows are inflated without a parent and added in the order of getOtherFee().
			mLayoutOtherFee.addView(itemView);
		}
	}
	
	private void listenerTextChanged()
	{
		// Keeps the rent fee in sync with the field, using 0 when it is empty, and refreshes the
		// total label.
		mEdtRent.addTextChangedListener(new TextChanged()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String rent = mEdtRent.getText().toString();
				
				if (TextUtils.isEmpty(rent))
				{
					mBillInfo.getRentFee().setTotal(0.0d);
				}
				else
				{
					mBillInfo.getRentFee().setTotal(Double.valueOf(rent));
				}
				
				mTxvTotal.setText(String.format("%.2f元", mBillInfo.getTotal()));
			}
		});
	}
	
	/**
	 * A positive precision builds a format such as "%.2f", so 12.5 with precision 2 gives "12.50".
	 * Precision 0 or less uses plain "%f". Any amount of zero or less returns defText.
	 */
	private String fmtAmount(double amount, int precision, String defText)
	{
		String format = "%f";
		if (precision > 0)
		{
			format = String.format("%%.%df", precision);
		}
		return (amount > 0.0d) ? String.format(format, amount) : defText;
	}
	
	/**
	 * Two stages: the first message, sent for ServerId and BuildId, must reach its end before the
	 * renter query is built and sent.
	 */
	private void loadRenterName()
	{
		mActivity.showProgressDialog("正在加载租客列表...");

		ConnectHelper.sendMessage(new MARefreshAuthor_RQ(mBillInfo.ServerId, mBillInfo.BuildId)
		{
			@Override
			public boolean onCallbackByMsg(MessageBag backBag)
			{
				// The callback can run several times; until the last bag arrives, the loading
				// message is kept up.
				if (backBag.isEnd())
				{
					mActivity.showProgressDialog("正在查询租客姓名...");
					
					// The query targets a per-server table whose name is "PersonnelRoomInfo@" plus
					// the name built from the server guid.
					String serverGuid = DataTable.guid2TableName(mBillInfo.ServerId);
					final String pTable = String.format("PersonnelRoomInfo@%s", serverGuid);
					// The prefix from makeExistsTableSql is followed by a BEGIN … END block that
					// selects the distinct user names for this building and room.
					String existsTableSql = MAMsg0x00000011.makeExistsTableSql(pTable);
					FormatBuilder sql = new FormatBuilder(existsTableSql);
					sql.append("BEGIN ");
					sql.append("    SELECT DISTINCT UserName FROM %s", pTable);
					sql.append("    WHERE BuildingID = %d AND RoomID = %d ", mBillInfo.BuildId, mBillInfo.HouseId);
					sql.append("END ");
					
					// Cleared before querying so repeated shows do not add names twice.
					mRenterAdapter.clear();
					
					ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString())
					{
						@Override
						public boolean onCallbackByMsg(MessageBag backBag)
						{
							if (backBag.isError())
							{
								mActivity.closeProgressDialog();
								mActivity.showToastDialog("查询租客姓名失败，%s！", backBag.getResultDescribe(mBillInfo.ServerId));
							}
							else
							{
								// Results can come in several bags; each bag's rows are appended
								// to the adapter.
								DataTable dt = (DataTable)backBag.getValue(1);

								for (int i = 0; i < dt.count(); i++)
								{
									String userName = dt.getRow(i).get("UserName");
									mRenterAdapter.add(new ValueText(userName, userName));
								}

								if (backBag.isEnd())
								{
									// Adapter reads and view updates on the last bag are posted to
									// the UI thread.
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// 只查到一个租客姓名时，将其设置为当前租客
											if (mRenterAdapter.getCount() == 1)
											{
												ValueText item = mRenterAdapter.getItem(0);
												mBillInfo.UserName = item.getValue("");
												mTxvUserName.setText(mBillInfo.UserName);
											}

											mActivity.closeProgressDialog();
										}
									});
								}
								else
								{
									// More bags are still expected, so the progress message stays
									// up.
									mActivity.showProgressDialog("正在查询租客姓名...");
								}
							}
							
							return true;
						}
					});
				}
				else
				{
					mActivity.showProgressDialog("正在加载租客列表...");
				}

				return true;
			}
		});
	}
	
	/**
	 * Posts the bill as a form field "json" with connect and read timeouts taken from
	 * MetaDataHelper. It returns true only on HTTP 200 and shows a message for every other
	 * outcome. The client is shut down in every case.
	 */
	private boolean saveBill()
	{
		boolean valid = false;
		
		mActivity.showProgressDialog("正在保存账单...");
		
		HttpClient httpclient = new DefaultHttpClient();
		
		try
		{
			
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), MetaDataHelper.getTimeout());
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), MetaDataHelper.getTimeout());
			
			HttpPost httppost = new HttpPost(MetaDataHelper.getBillServerAddress());
			JSONObject json = mBillInfo.toJsonObject();
			// The stamp is server time in milliseconds times 1000 plus a random 0–999; for
			// example, 5000 ms with 42 gives 5000042.
			json.put("stamp", LoginHelper.getServerTime().getTime() * 1000 + new Random().nextInt(1000));
			json.put("type", "0");
			List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("json", json.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			saveUseLog("HttpPost", String.format("%s:%s", MetaDataHelper.getBillServerAddress(), json.toString()));
			
			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			
			saveUseLog("HttpPost", String.format("ResponseCode:%d", statusCode));
			
			// Closed before the branches because each branch then shows its own message or
			// returns.
			mActivity.closeProgressDialog();
			
			if (statusCode == HttpStatus.SC_OK)
			{
				valid = true;
				
				try
				{
					// The billId in the reply is optional; a missing id or a parse failure is
					// logged and still counts as saved.
					String result = EntityUtils.toString(response.getEntity()).trim();
					JSONObject retJson = new JSONObject(result);
					String billId = retJson.optString("billId");
					if (!TextUtils.isEmpty(billId))
					{
						mBillInfo.BillNo = billId;
					}
				}
				catch (Exception ex)
				{
					L.e(getLogTag("getBillId"), ex);
				}
			}
			else if (statusCode == HttpStatus.SC_NOT_FOUND)
			{
				// A 404 is reported as a bill that was already confirmed.
				mActivity.showToastDialog("此账单已确认，请到已缴费界面打印");
			}
            else
            {
				mActivity.showToastDialog("保存账单失败(%s)，请重试", statusCode);
			}
		}
		catch (SocketTimeoutException te)
		{
			L.e(getLogTag("saveBill"), te);
			mActivity.closeProgressDialog();
			mActivity.showToastDialog("保存账单失败（错误码：408），请稍后再试或联系客服！");
		}
		catch (Exception ex)
		{
			L.e(getLogTag("saveBill"), ex);
			mActivity.closeProgressDialog();
			mActivity.showToastDialog("保存账单失败（错误码：601），请稍后再试或联系客服！");
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		
		return valid;
	}
	
	/**
	 * Shared click handler for the OK button and the renter name.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
	{
		@Override
		protected void onOneClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnOk:
					if (checkInput())
					{
						hideSoftInput();
						
						FormatBuilder changedTip = new FormatBuilder();
						
						// Changed items are joined with "、" and wrapped into one prompt. For
						// example, a changed rent plus a changed fee X gives "您的[房租]、[X]已修改".
						if (mBillInfo.getRentFee().isChangedTotal())
						{
							changedTip.append("[房租]");
						}
						
						if (mBillInfo.getWaterFee().isChangedStart())
						{
							if (changedTip.length() > 0)
							{
								changedTip.append("、");
							}
							changedTip.append("[上月水费]");
						}
						
						if (mBillInfo.getElectricFee().isChangedStart())
						{
							if (changedTip.length() > 0)
							{
								changedTip.append("、");
							}
							changedTip.append("[上月电费]");
						}
						
						for (HouseBillListDialog.OtherFeeInfo otherFee : mBillInfo.getOtherFee())
						{
							if (otherFee.isChangedTotal())
							{
								if (changedTip.length() > 0)
								{
									changedTip.append("、");
								}
								changedTip.append("[%s]", otherFee.getName());
							}
						}
						
						if (changedTip.length() > 0)
						{
							changedTip.insert(0, "您的");
							changedTip.append("已修改");

							// Submits only when the user confirms; otherwise the dialog stays open
							// for editing.
							new QuestionDialog(mActivity, "确认账单", changedTip.toString()
									, new QuestionDialog.ButtonStyle("确认修改", "我再看看"))
							{
								@Override
								protected void onDismissed(int resultCode, IntentData resultData)
								{
									super.onDismissed(resultCode, resultData);
									if (resultCode == Activity.RESULT_OK)
									{
										onSubmit();
									}
								}

							}.show();
						}
						else
						{
							onSubmit();
						}
					}
					break;
				case R.id.txvUserName:
					// Shows the loaded renter names; the chosen item's value becomes the bill's
					// UserName and the label.
					new MenuFullScreenDialog(mActivity)
					{
						@Override
						protected void onDismissed(int resultCode, IntentData resultData)
						{
							super.onDismissed(resultCode, resultData);
							if (resultCode == Activity.RESULT_OK)
							{
								ValueText item = (ValueText)resultData.getExtras();
								mBillInfo.UserName = item.getValue("");
								mTxvUserName.setText(mBillInfo.UserName);
							}
						}
					}.setAdapter(mRenterAdapter).setTitle("选择租客").show();
                    break;
			}
		}
	};
	
	/**
	 * TextWatcher that does nothing by default; subclasses override onTextChanged. mFeeInfo stays
	 * null for the rent watcher and is set for each fee row.
	 */
	private class TextChanged implements TextWatcher
	{
		protected HouseBillListDialog.OtherFeeInfo mFeeInfo;
		
		public TextChanged()
		{
			super();
		}
		
		public TextChanged(HouseBillListDialog.OtherFeeInfo feeInfo)
		{
			this();
			
			mFeeInfo = feeInfo;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
}
