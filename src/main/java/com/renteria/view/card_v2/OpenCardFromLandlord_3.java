/*
 * Drives one step of opening a door card from the landlord side: it collects a main card, an
 * optional attach card, a validity date and the building's GPS position, then submits them. show()
 * fills the form and asks the server whether the building already has GPS; if not, a
 * LocationHelper listener fills mGpsPos. Tapping a card slot first sends MAMsg0x0000000A, then
 * opens a ReadCardDialog; the card read is stored in the shared OpenCardInfo and the slot is
 * redrawn through mMsgHandler. OK validates the form, may upload GPS with MAMsg0x00000052, then
 * submit uploads two images, logs off temporary personnel one by one and sends MAMsg0x00000048.
 * Work from server callbacks is moved to the UI thread before any view is touched.
 */
package com.renteria.view.card_v2;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AuthorByLandlord;
import com.renteria.communication.message.BuildGpsInfo;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.GpsLocation;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssResponse;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000024;
import com.renteria.communication.phone.MAMsg0x00000048;
import com.renteria.communication.phone.MAMsg0x00000052;
import com.renteria.oss.OssAsyncTask;
import com.renteria.oss.OssHelper;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.unit.LocationHelper;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common.OkButtonDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OpenCardFromLandlord_3 extends BaseTitleDialog
{
	private static final String TAG = OpenCardFromLandlord_3.class.getSimpleName();
	
	/**
	 * Message codes posted through mMsgHandler; onHandleMessage maps each one to the redraw of a
	 * single card slot.
	 */
	private static final int WHAT_SHOW_CARD_INFO = 2;
	private static final int WHAT_SHOW_ATTCARD_INFO = 3;
	
	/**
	 * Shared with the caller: this dialog writes cards, ExpireTime and Account into it, and submit
	 * builds its requests from it.
	 */
	private OpenCardInfo mInfo;
	/**
	 * Card-slot redraws are posted here so they run in onHandleMessage, not directly inside the
	 * dialog callbacks.
	 */
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	private TextView mTxvValidity, mTxvCardType, mTxvAttachCardType, mTxvCardTime, mTxvAttachCardTime;
	private TextView mTxvSwingCardTip, txvSwingCardTip2;
	private View mBtnValidity, mTipAddCard, mTipAddAttachCard, mTipGpsGetting;
	/**
	 * mIsGetedGps is set by the query in show() when the building already has a non-zero GPS type,
	 * and it lets OK skip the GPS upload. mIsChangedData becomes true once the user picks a date;
	 * after that showMainCardInfo stops resetting the validity text.
	 */
	private boolean mIsGetedGps, mIsChangedData;
	private LocationHelper mLocHelper;
	/**
	 * Updated in place by the location listener; the OK handler treats a GPS type of 0 as "no fix
	 * yet".
	 */
	private GpsLocation mGpsPos = new GpsLocation();
	
	public OpenCardFromLandlord_3(BaseActivity activity, OpenCardInfo openCardInfo)
	{
		super(activity, R.layout.v2_dialog_open_card_from_landlord_3);
		setTitle(getString(R.string.open_card_landlord_title_3));
		
		mInfo = openCardInfo;
		mBtnValidity = findViewById(R.id.btnValidity);
		mTxvValidity = (TextView)findViewById(R.id.txvValidity);
		mTipAddCard = findViewById(R.id.tipAddCard);
		mTxvSwingCardTip = (TextView)findViewById(R.id.txvSwingCardTip);
		txvSwingCardTip2 = (TextView)findViewById(R.id.txvSwingCardTip2);
		View btnDelete = findViewById(R.id.btnDelete);
		mTipAddAttachCard = findViewById(R.id.tipAddAttachCard);
		View btnDeleteAttach = findViewById(R.id.btnDeleteAttach);
		mTipGpsGetting = findViewById(R.id.txvGpsTip);
		mTxvCardType = (TextView)findViewById(R.id.txvCardType);
		mTxvCardTime = (TextView)findViewById(R.id.txvCardTime);
		
		mTxvAttachCardType = (TextView)findViewById(R.id.txvAttachCardType);
		mTxvAttachCardTime = (TextView)findViewById(R.id.txvAttachCardTime);
		View btnOk = findViewById(R.id.btnOk);
		
		mBtnValidity.setOnClickListener(mOnClick);
		mTipAddCard.setOnClickListener(mOnClick);
		btnDelete.setOnClickListener(mOnClick);
		mTipAddAttachCard.setOnClickListener(mOnClick);
		btnDeleteAttach.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
		
		// onOpenGps asks the user to turn on location and opens the system location settings when
		// that dialog closes; onChanged copies each coordinate into mGpsPos.
		mLocHelper = new LocationHelper(new LocationHelper.GpsLocationListener()
		{
			@Override
			public void onOpenGps()
			{
				new OkButtonDialog(mActivity, "打开GPS", "GPS定位未打开，请打开GPS定位！", "打开GPS")
				{
					@Override
					protected void onDismissed(int resultCode, IntentData resultData)
					{
						super.onDismissed(resultCode, resultData);
						
						Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						
						mActivity.startActivityForResult(intent, 0);
					}
				}.show();
			}
			
			@Override
			public void onChanged(GpsLocation gpsLocation)
			{
				mGpsPos.setGpsType(gpsLocation.getGpsType());
				mGpsPos.setGpsX(gpsLocation.getGpsX());
				mGpsPos.setGpsY(gpsLocation.getGpsY());
				mGpsPos.setGpsZ(gpsLocation.getGpsZ());
				
				// Only a non-zero type hides the "getting GPS" tip, which matches the check made
				// on OK; the hide is posted to the UI thread.
				if (mGpsPos.getGpsType() != 0)
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mTipGpsGetting.setVisibility(View.GONE);
						}
					});
			}
		});
	}
	
	/**
	 * One click handler serves all six buttons. An exception thrown synchronously in any branch is
	 * logged, the progress dialog is closed and the message is shown as a toast.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
	{
		@Override
		public void onOneClick(View v)
		{
			saveUseLog("Click", v);
			
			hideSoftInput();
			
			try
			{
				switch (v.getId())
				{
				case R.id.tipAddCard:
					// The read dialog opens only after the server accepts MAMsg0x0000000A, sent
					// with the flag true for this building; on error a toast shows the server's
					// description instead.
					mActivity.showProgressDialog("正在设置开卡状态...");
					
					ConnectHelper.sendMessage(new MAMsg0x0000000A(mInfo.ServerId, mInfo.BuildId, true)
					{
						@Override
						public boolean onCallbackByMsg(MessageBag backBag)
						{
							mActivity.closeProgressDialog();
							
							if (backBag.isError())
								mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
							else
								showCountDown(false);
							
							return true;
						}
					});
					break;
				case R.id.btnDelete:
					// Clearing the slot and posting WHAT_SHOW_CARD_INFO shows the add tip again
					// and may reset the validity text.
					mInfo.setMainCard(null);
					mMsgHandler.sendMessage(WHAT_SHOW_CARD_INFO);
					break;
				case R.id.tipAddAttachCard:
					// An attach card needs a main card first. In assist-manage or any-main-card
					// mode the main slot takes an IC card or ID card; otherwise it must be an ID
					// card, and the toast wording follows that split.
					if (!mInfo.hasMainCard())
					{
						if (LoginHelper.isAssistManage() || mInfo.isAnyMainCard())
							mActivity.showToastDialog("请先添加IC卡/身份证！");
						else
							mActivity.showToastDialog("请先添加身份证！");
					}
					else
					{
						String title = HtmlHelper.getDialogTitle("请注意");
						String describe;
						// The warning says the attach card replaces the first card for opening
						// doors, so the user must confirm before the server is contacted.
						if (LoginHelper.isAssistManage() || mInfo.isAnyMainCard())
							describe = "<br>添加第二张门禁卡后，只能用第二张门禁卡开门，第一张门禁卡将无法开门。";
						else
							describe = "<br>添加IC卡后，只能用IC卡开门，身份证将无法开门。";
						
						(new QuestionDialog(mActivity, "开附加卡", Html.fromHtml(title + describe),
								new QuestionDialog.ButtonStyle("继续", "取消"))
						{
							@Override
							protected void onDismissed(int resultCode, IntentData resultData)
							{
								super.onDismissed(resultCode, resultData);
								
								// Only result code -1 continues; any other code leaves the attach
								// slot unchanged.
								if (resultCode == -1)
								{
									mActivity.showProgressDialog("正在设置开卡状态...");
									
									ConnectHelper.sendMessage(new MAMsg0x0000000A(mInfo.ServerId, mInfo.BuildId, true)
									{
										@Override
										public boolean onCallbackByMsg(MessageBag backBag)
										{
											mActivity.closeProgressDialog();
											
											if (backBag.isError())
												mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
											else
												showCountDown(true);
											
											return true;
										}
									});
								}
							}
						}).show();
					}
					break;
				case R.id.btnDeleteAttach:
					mInfo.setAttachCard(null);
					mMsgHandler.sendMessage(WHAT_SHOW_ATTCARD_INFO);
					break;
				case R.id.btnOk:
					// In the ID-card-only mode the main card is required; in the other mode any
					// one card is enough. Each failure shows a toast and breaks out without
					// submitting.
					if (!LoginHelper.isAssistManage() && !mInfo.isAnyMainCard())
					{
						if (!mInfo.hasMainCard())
						{
							mActivity.showToastDialog("请先设置第一张身份证门禁卡！");
							
							break;
						}
					}
					else if (!mInfo.hasCard())
					{
						mActivity.showToastDialog("至少要设置一张门禁卡！");
						
						break;
					}
					
					// Without payment, the date in the validity field becomes ExpireTime and must
					// not be earlier than now. With payment the validity button is hidden in
					// show(), and ExpireTime is set to one day before today.
					if (!mInfo.NeedPayment)
					{
						mInfo.ExpireTime = formatDate(mTxvValidity.getText().toString());
						
						Date curDate = Calendar.getInstance().getTime();
						if (mInfo.ExpireTime.before(curDate))
						{
							mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
							
							break;
						}
					}
					else
					{
						mInfo.ExpireTime = DateUtilty.addDaysToDate(new Date(), -1);
						
						L.d("ExpireTime", "ExpireTime-->" + mInfo.ExpireTime);
					}
					
					// If the building already has GPS on the server, submit at once; if there is
					// no fix yet (type 0), ask the user to retry. Otherwise the current fix is
					// uploaded, and submit runs on the UI thread only after the server accepts it,
					// with the progress dialog still open.
					if (mIsGetedGps)
						submit();
					else if (mGpsPos.getGpsType() == 0)
						mActivity.showToastDialog("正在获取GPS坐标，请稍后再试！");
					else
					{
						mActivity.showProgressDialog("正在更新GPS坐标...");
						
						BuildGpsInfo gpsInfo = new BuildGpsInfo();
						gpsInfo.setServerId(mInfo.ServerId);
						gpsInfo.setBuildId(mInfo.BuildId);
						gpsInfo.setGpsType(mGpsPos.getGpsType());
						gpsInfo.setGpsX(mGpsPos.getGpsX());
						gpsInfo.setGpsY(mGpsPos.getGpsY());
						gpsInfo.setGpsZ(mGpsPos.getGpsZ());
						
						ConnectHelper.sendMessage(new MAMsg0x00000052(gpsInfo)
						{
							@Override
							public boolean onCallbackByMsg(MessageBag backBag)
							{
								if (backBag.isError())
								{
									mActivity.closeProgressDialog();
									mActivity.showToastDialog("更新GPS坐标失败，%s！",
											backBag.getResultDescribe(mInfo.ServerId));
								}
								else
								{
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											submit();
										}
									});
								}
								
								return true;
							}
						});
					}
					break;
				case R.id.btnValidity:
					// The current field text is parsed and passed in as the picker's starting
					// value.
					final Date expireTime = formatDate(mTxvValidity.getText().toString());
					(new DateTimeDialog(mActivity)
					{
						@Override
						public CharSequence getTitle()
						{
							return OpenCardFromLandlord_3.this.getTitle();
						}
						
						@Override
						protected boolean onDismissing(int resultCode, IntentData resultData)
						{
							// Returning true keeps the picker open when the chosen time is in the
							// past; false lets it close. A valid choice sets mIsChangedData so
							// later card changes keep it.
							if (resultCode == -1)
							{
								Date curDate = Calendar.getInstance().getTime();
								
								Date newExpireTime = getDateTime();
								if (newExpireTime.before(curDate))
								{
									mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
									
									return true;
								}
								
								mIsChangedData = true;
								
								mTxvValidity.setText(formatDate(newExpireTime));
							}
							
							return false;
						}
					}).show(expireTime);
					break;
				default:
					break;
				}
			}
			catch (Exception e)
			{
				L.e("OpenCardFromLandlord_3.click", e);
				
				mActivity.closeProgressDialog();
				
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};
	
	@Override
	public void show()
	{
		// The validity picker is shown only when no payment is needed.
		mBtnValidity.setVisibility(mInfo.NeedPayment ? View.GONE : View.VISIBLE);
		
		Date defDate = getDefaultDate(LoginHelper.isAssistManage());
		mTxvValidity.setText(formatDate(defDate));
		
		// Same mode split as in the click handler: either an ID card is required as the main card,
		// or an IC card or ID card is accepted; the attach slot always takes an IC card.
		if (!LoginHelper.isAssistManage() && !mInfo.isAnyMainCard())
		{
			mTxvSwingCardTip.setText("点击刷身份证（必选）");
			
			mTxvCardType.setHint("身份证");
			
			txvSwingCardTip2.setText("点击刷IC卡");
			
			mTxvAttachCardType.setHint("IC卡");
		}
		else
		{
			mTxvSwingCardTip.setText("点击刷IC卡/身份证");
			
			mTxvCardType.setHint("IC卡/身份证");
			
			txvSwingCardTip2.setText("点击刷IC卡");
			
			mTxvAttachCardType.setHint("IC卡");
		}
		
		showMainCardInfo();
		
		showAttachCardInfo();
		
		// The dialog is shown before the query so the progress dialog appears over it.
		super.show();
		
		mActivity.showProgressDialog("正在获取楼栋GPS信息...");
		
		// Asks whether BuildingExtInfo, suffixed with a table name derived from the server id, has
		// a row for this building with a non-zero GPS type.
		String tableName = String.format("BuildingExtInfo@%s", DataTable.guid2TableName(mInfo.ServerId));
		FormatBuilder sql = new FormatBuilder("SELECT BuildingID FROM %s WHERE BuildingID = %d AND GPSType <> 0",
				tableName, mInfo.BuildId);
		
		ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString())
		{
			@Override
			public boolean onCallbackByMsg(MessageBag backBag)
			{
				if (!backBag.isError())
				{
					DataTable dt = (DataTable)backBag.getValue(1);
					
					// Any returned row counts as stored GPS. On error the flag keeps its value,
					// which is false in a newly built dialog, so GPS listening starts.
					mIsGetedGps = dt.count() > 0;
				}
				
				mActivity.closeProgressDialog();
				
				// With no stored GPS, the location listener starts and the tip is shown, both on
				// the UI thread; a failure to start is only logged.
				if (!mIsGetedGps)
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								mLocHelper.startGpsListener(mActivity);
								mTipGpsGetting.setVisibility(View.VISIBLE);
							}
							catch (Exception e)
							{
								L.e(getLogTag("startGpsListener"), e);
							}
						}
					});
				
				return true;
			}
		});
	}
	
	@Override
	protected void onDismissed(int resultCode, IntentData resultData)
	{
		// Location updates stop whenever the dialog closes, whatever the result.
		mLocHelper.stopGpsListener();
		
		super.onDismissed(resultCode, resultData);
	}
	
	@Override
	protected void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case WHAT_SHOW_CARD_INFO:
			showMainCardInfo();
			break;
		case WHAT_SHOW_ATTCARD_INFO:
			showAttachCardInfo();
			break;
		}
	}
	
	private void showMainCardInfo()
	{
		// With no main card the add tip is shown; with a card, its description and the current
		// time are shown. In either case the default validity is written only while the user has
		// not picked a date.
		CardInfo card = mInfo.getMainCard();
		if (card == null)
		{
			if (!mIsChangedData)
			{
				Date defDate = getDefaultDate(true);
				mTxvValidity.setText(formatDate(defDate));
			}
			
			mTxvCardType.setText("");
			mTxvCardTime.setText("");
			
			mTipAddCard.setVisibility(View.VISIBLE);
		}
		else
		{
			// For a card of type 3 the validity text is reset to the default, unless the user
			// already picked a date.
			if (card.getCardType() == 3 && !mIsChangedData)
			{
				Date defDate = getDefaultDate(false);
				mTxvValidity.setText(formatDate(defDate));
			}
			
			mTxvCardType.setText(card.getCardTypeDesc());
			// The time shown is the moment of redraw, not a time read from the card.
			mTxvCardTime.setText(formatTime(new Date()));
			
			mTipAddCard.setVisibility(View.GONE);
		}
	}
	
	private void showAttachCardInfo()
	{
		CardInfo card = mInfo.getAttachCard();
		if (card == null)
		{
			mTxvAttachCardType.setText("");
			mTxvAttachCardTime.setText("");
			
			mTipAddAttachCard.setVisibility(View.VISIBLE);
		}
		else
		{
			mTxvAttachCardType.setText(card.getCardTypeDesc());
			mTxvAttachCardTime.setText(formatTime(new Date()));
			
			mTipAddAttachCard.setVisibility(View.GONE);
		}
	}
	
	private Date getDefaultDate(boolean isInterim)
	{
		// The number of months comes from a string resource. "6" passes 6 to
		// DateUtilty.addMonthsToDate; text that does not parse keeps the default of 1.
		String strValue = getString(R.string.default_add_months);
		int defMonths = 1;
		
		try
		{
			defMonths = Integer.valueOf(strValue); // 默认时长
		}
		catch (Exception e)
		{
		}

		return DateUtilty.addMonthsToDate(defMonths);
	}
	
	/**
	 * Completion callback for logoff: error is null on success, otherwise it holds the server's
	 * description.
	 */
	private interface IBackCardFinish
	{
		public void onCallback(String error);
	}
	
	/**
	 * Takes the first id, removes it from the list (the list is used up), sends MAMsg0x00000024
	 * and recurses from its callback, so the first error stops the chain. Example: [7, 9] sends 7,
	 * then 9, then calls back with null; an empty list calls back at once.
	 */
	private void logoff(final String serverId, final List<Integer> lowPeopleIds, final IBackCardFinish callback)
	{
		if (lowPeopleIds.size() <= 0) // 注销完成
			callback.onCallback(null);
		else
		{
			final int lowPeopleId = lowPeopleIds.get(0);
			lowPeopleIds.remove(0);
			
			mActivity.showProgressDialog("正在注销临时人员...");
			
			ConnectHelper.sendMessage(new MAMsg0x00000024(serverId, lowPeopleId, "")
			{
				@Override
				public boolean onCallbackByMsg(MessageBag backBag)
				{
					if (backBag.isError())
						callback.onCallback(backBag.getResultDescribe(serverId));
					else
						logoff(serverId, lowPeopleIds, callback);
					
					return true;
				}
			});
		}
	}
	
	private void showCountDown(final boolean isAttachCard)
	{
		// Server callbacks call this; if it is not on the main looper, it reposts itself to the UI
		// thread before building the dialog.
		if (Looper.myLooper() != Looper.getMainLooper())
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showCountDown(isAttachCard);
				}
			});
		else
			try
			{
				(new ReadCardDialog(mActivity)
				{
					// Records which slot this read is for; it is set through init before show,
					// because an anonymous class has no constructor.
					private boolean mIsAttachCard = false;
					
					public ReadCardDialog init(boolean isAttachCard)
					{
						mIsAttachCard = isAttachCard;
						
						return this;
					}
					
					@Override
					protected View getTipView()
					{
						return getDefTipView(OpenCardFromLandlord_3.this.mInfo.BuildName);
					}
					
					@Override
					protected boolean isValidCard(CardInfo card)
					{
						// The checks run in order. The card type must suit the mode and slot, and
						// a non-empty result names the expected type. The card number must not
						// already be in this application. A temporary card, or one whose
						// getLowPeopleId() is 0, passes. A card bound to a person passes only if
						// it matches the applicant's own ID number and is not of type 5. Every
						// rejection shows a toast.
						boolean ret = false;
						
						String validCard = card.checkCardType(
								LoginHelper.isAssistManage() || OpenCardFromLandlord_3.this.mInfo.isAnyMainCard(), mIsAttachCard);
						if (!TextUtils.isEmpty(validCard))
							mActivity.showToastDialog("该卡类型不匹配，请刷[%s]！", validCard);
						else if (OpenCardFromLandlord_3.this.mInfo.existCardNo(card.getCardNo()))
							mActivity.showToastDialog("您已经使用了该卡，请换张卡试试！");
						else if (card.isTemporary() || card.getLowPeopleId() == 0)
							ret = true;
						else if (OpenCardFromLandlord_3.this.mInfo.isSelfIdCardNo(card.getIdCardNo()))
						{
							if(card.getCardType()==5){
								mActivity.showToastDialog("该种卡不支持多楼栋，请联系卡供应商！");
								return false;
							}else{
								
								ret = true;
							}
						}
						else
							mActivity.showToastDialog("该卡已被使用，请换张卡试试！");
						
						return ret;
					}
					
					@Override
					protected void onDismissed(int resultCode, IntentData resultData)
					{
						super.onDismissed(resultCode, resultData);
						
						if (resultCode == -1)
						{
							// The card read arrives as the result extras. It is tagged type 2 for
							// the attach slot or 0 for the main slot, stored in mInfo, and that
							// slot is redrawn through the handler.
							final CardInfo cardInfo = (CardInfo)resultData.getExtras();
							
							if (mIsAttachCard)
							{
								cardInfo.setType(2);
								
								OpenCardFromLandlord_3.this.mInfo.setAttachCard(cardInfo);
								
								OpenCardFromLandlord_3.this.mMsgHandler.sendMessage(WHAT_SHOW_ATTCARD_INFO);
							}
							else
							{
								cardInfo.setType(0);
								
								OpenCardFromLandlord_3.this.mInfo.setMainCard(cardInfo);
								
								OpenCardFromLandlord_3.this.mMsgHandler.sendMessage(WHAT_SHOW_CARD_INFO);
							}
						}
					}
				}).init(isAttachCard).show();
			}
			catch (Exception e)
			{
				L.e(TAG, e);
			}
	}
	
	private void submit()
	{
		// The progress dialog, opened with 20000 as its first argument, covers the whole chain of
		// upload, logoff and card opening; each failure branch closes it.
		mActivity.showProgressDialog(20000, "正在上传身份证照片...");
		
		// Two put requests are made for the applicant's ID number with the values 3 and 1; the
		// response objects are used in that order for the portrait and the ID image.
		OssOCRRequest[] requests = OssOCRRequest.createPutRequests(mInfo.getIdNo(), new int[] { 3, 1 });
		
		new OssAsyncTask<Boolean>()
		{
			@Override
			protected Boolean doInBackground(OssResponse response)
			{
				List<OssObject> ossObjs = response.getObjects();
				if (ossObjs != null)
				{
					try
					{
						// The ID image is compressed with 1280 and 720 passed as limits; the
						// portrait is uploaded as it is. Any exception gives false, and so does a
						// null object list.
						String newIdCardPath = BitmapLoader.compressImageFile(mInfo.IdImage, 1280, 720);
						
						OssHelper.upload(response, ossObjs.get(0), mInfo.Portrait);
						OssHelper.upload(response, ossObjs.get(1), newIdCardPath);
						
						return true;
					}
					catch (Exception e)
					{
						L.e(getLogTag("uploadImage"), e);
					}
				}
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// Only a true result continues; null or false shows the upload failure toast.
				if (result != null && result)
				{
					try
					{
						List<Integer> perIds = new ArrayList<Integer>();
						
						// The ids of temporary cards are gathered into a new list, which logoff
						// uses up before the card is opened.
						for (CardInfo info : mInfo.getCardList())
						{
							if (info.isTemporary())
								perIds.add(info.getLowPeopleId());
						}
						
						logoff(mInfo.ServerId, perIds, new IBackCardFinish()
						{
							@Override
							public void onCallback(String error)
							{
								if (!TextUtils.isEmpty(error))
								{
									mActivity.closeProgressDialog();
									
									mActivity.showToastDialog("注销临时人员失败，%s！", error);
								}
								else
								{
									// The account assigned by the request is copied back into
									// mInfo, which the caller shares.
									final AuthorByLandlord author = AuthorByLandlord.createFromApply(mInfo);
									
									mInfo.Account = author.getPersonnel().getAccount();
									
									mActivity.showProgressDialog("正在开卡...");
									
									ConnectHelper.sendMessage(new MAMsg0x00000048(author)
									{
										@Override
										public boolean onCallbackByMsg(final MessageBag backBag)
										{
											// On the UI thread, success sets result code -1 before
											// dismiss, so onDismissed and the caller see it.
											mActivity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													mActivity.closeProgressDialog();
													
													if (backBag.isError())
														mActivity.showToastDialog("开卡失败，%s！", 
															backBag.getResultDescribe(mInfo.ServerId));
													else
													{
														mActivity.showToastDialog("开卡成功！");
														
														setResultCode(-1);
														
														dismiss();
													}
												}
											});
											
											return true;
										}
									});
								}
							}
						});
					}
					catch (Exception e)
					{
						L.e("OpenCardFromLandlord_3.logoff", e);
						
						mActivity.closeProgressDialog();
						
						mActivity.showToastDialog("开卡失败，请重试！");
					}
				}
				else
				{
					mActivity.closeProgressDialog();
					
					mActivity.showToastDialog("上传身份证照片失败，请稍后再试或联系客服！");
				}
			}
			
			@Override
			protected void onPostError(String error)
			{
				mActivity.closeProgressDialog();
				
				mActivity.showToastDialog("上传身份证照片失败，%s！", error);
			}
		}.execute(requests);
	}
}
