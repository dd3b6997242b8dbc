/*
 * Runs one action on a renter's card (defer, pause, resume, replace, return or cancel), chosen by
 * a string resource id that also titles the dialog and decides which sub-layouts show. The OK
 * button goes through submit() to a method for that action, which sends one or two server messages
 * via ConnectHelper and, on success, updates the shared ActionItem, sets a positive result code
 * and dismisses. For replacement, readCardNo() asks the server to enter card-opening mode, then a
 * countdown runs on mMsgHandler while mConnectListener waits for a card-read message carrying the
 * new number. The listener is added in show() and removed in onDismissed(), and a pause can turn
 * into a replace by switching the action in place.
 */
package com.renteria.view.card;

import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000001D;
import com.renteria.communication.phone.MAMsg0x00000022;
import com.renteria.communication.phone.MAMsg0x00000024;
import com.renteria.communication.phone.MAMsg0x00000025;
import com.renteria.communication.phone.MAMsg0x0000F003;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ActionItem;
import com.renteria.view.common.DateTimeDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class RenterCardActionDialog extends BaseTitleDialog {
	private static final String TAG = RenterCardActionDialog.class.getSimpleName();

	/**
	 * Handler message codes: one tick of the card-read countdown, and the signal that a swiped
	 * card number is ready in mCardNo.
	 */
	private static final int WHAT_COUNT_DOWN = 1;
	private static final int WHAT_SHOW_CARD_NO = 2;
	
	private TextView mTxvTip;
	protected ActionItem mActionItem;
	private TextView mTxvNewValidity;
	private View mChkSyncReplaceCard;
	private TextView mTxvNewCardNo;
	private Button mBtnGetCardNo;
	private View mLayoutContinueCard;
	private View mLayoutSyncReplaceCard;
	private View mLayoutReplaceCard;
	/**
	 * Routes handler messages back to onHandleMessage on this dialog; used for the countdown and
	 * to move a card number from the connection listener onto the view.
	 */
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

	private int mAction;
	/**
	 * True only while a card swipe is awaited: set after the server accepts readCardNo's request,
	 * cleared by cancelListenerCardNo, and checked by both the countdown and mConnectListener.
	 */
	private boolean mListenerCardNo = false;
	/**
	 * Card number from the last accepted card-read message, written by the listener and shown when
	 * WHAT_SHOW_CARD_NO is handled.
	 */
	private long mCardNo;
	/**
	 * Ticks left in the swipe countdown, reset to 100 each time reading starts.
	 */
	private int mRemainderTime = 100;

	public RenterCardActionDialog(BaseActivity activity, ActionItem cardActionItem, int actionResId) {
		super(activity, R.layout.dialog_renter_card_action);

		mActionItem = cardActionItem;

		mTxvTip = (TextView) findViewById(R.id.txvTip);
		TextView txvCardNo = (TextView) findViewById(R.id.txvCardNo);
		TextView txvValidity = (TextView) findViewById(R.id.txvValidity);
		TextView txvCardState = (TextView) findViewById(R.id.txvCardState);
		mTxvNewValidity = (TextView) findViewById(R.id.txvNewValidity);
		View btnSetting = findViewById(R.id.btnSetting);
		mChkSyncReplaceCard = findViewById(R.id.chkSyncReplaceCard);
		mTxvNewCardNo = (TextView) findViewById(R.id.txvNewCardNo);
		mBtnGetCardNo = (Button) findViewById(R.id.btnGetCardNo);
		mLayoutContinueCard = findViewById(R.id.layoutContinueCard);
		mLayoutSyncReplaceCard = findViewById(R.id.layoutSyncReplaceCard);
		mLayoutReplaceCard = findViewById(R.id.layoutReplaceCard);
		View btnOk = findViewById(R.id.btnOk);

		btnSetting.setOnClickListener(mOnClick);
		mChkSyncReplaceCard.setOnClickListener(mOnClick);
		mBtnGetCardNo.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);

		// setAction must run after the views above are found, since it writes the tip text and
		// toggles the three layouts.
		setAction(actionResId);

		String cardState;
		
		// A disabled card is labelled paused whatever its expiry; only enabled cards are labelled
		// expired or normal.
		if (cardActionItem.isEnabled()) {
			if (cardActionItem.isOverdue()) {
				cardState = "已过期";
			} else {
				cardState = "正常";
			}
		} else {
			cardState = "暂停";
		}

		Date newExpireTime;//新的有效期
		Date curDate = new Date(System.currentTimeMillis());
		Date expireTime = cardActionItem.getExpireTime();
		// The proposed expiry is six months past the later of now and the current expiry: a card
		// that expires next month is extended from that date, while an expired or dateless card is
		// extended from today.
		if(expireTime != null && expireTime.after(curDate)){
			newExpireTime = DateUtilty.addMonthsToDate(expireTime,6);//半年
		} else {
			newExpireTime = DateUtilty.addMonthsToDate(curDate,6); //半年
		}

		txvCardNo.setText(String.valueOf(cardActionItem.getCardNo()));
		if(expireTime == null){
			txvValidity.setText(null);
		}else{
			txvValidity.setText(formatDate(expireTime));
		}
		txvCardState.setText(cardState);
		mTxvNewValidity.setText(formatDate(newExpireTime));//设置新的有效期
	}

	public int getAction() {
		return mAction;
	}

	/**
	 * Can be called again after construction: pauseCard switches to the replace action after a
	 * successful pause so the same dialog carries on.
	 */
	public void setAction(int actionResId) {
		mAction = actionResId;

		String fmtTip = getString(R.string.card_action_tip);
		String actionName = getString(actionResId);

		setTitle(actionName);
		mTxvTip.setText(String.format(fmtTip, mActionItem.getUserName(), actionName));

		//暂停卡的时候有一个同步更换卡的选项
		switch (actionResId) {
			case R.string.card_action_defer://续卡
				mLayoutContinueCard.setVisibility(View.VISIBLE);
				mLayoutSyncReplaceCard.setVisibility(View.GONE);
				mLayoutReplaceCard.setVisibility(View.GONE);
				break;
			case R.string.card_action_pause: //暂停卡
				mLayoutContinueCard.setVisibility(View.GONE);
				mLayoutSyncReplaceCard.setVisibility(View.VISIBLE);//需要展示是否马上更换新卡
				mLayoutReplaceCard.setVisibility(View.GONE);
				break;

			case R.string.card_action_replace:
				//卡号为0时同时展示有效期设置
				if(mActionItem.getCardNo() <= 0){
					mLayoutContinueCard.setVisibility(View.VISIBLE);
				} else {
					mLayoutContinueCard.setVisibility(View.GONE);
				}
				mLayoutSyncReplaceCard.setVisibility(View.GONE);
				mLayoutReplaceCard.setVisibility(View.VISIBLE);//需要换卡号
				break;

			default:
				mLayoutContinueCard.setVisibility(View.GONE);
				mLayoutSyncReplaceCard.setVisibility(View.GONE);
				mLayoutReplaceCard.setVisibility(View.GONE);
				break;
		}
	}

	public boolean isSyncReplaceCard() {
		// The checkbox is a plain view whose activated flag is flipped by hand in mOnClick.
		return mChkSyncReplaceCard.isActivated();
	}

	/**
	 * Clears any earlier number and asks the server to enter card-opening mode. The countdown
	 * starts, and the listener begins accepting card-read messages, only after the server replies
	 * without error.
	 */
	private void readCardNo() {
		hideSoftInput();

        mTxvNewCardNo.setText("");
		mActivity.showProgressDialog("正在设置开卡状态...");
		ConnectHelper.sendMessage(new MAMsg0x0000000A(mActionItem.getServerId(), mActionItem.getBuildId(), true) {
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.closeProgressDialog();
				if (backBag.isError()) {
					mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
				} else {
					// The flag must be set before the first tick is sent, or onHandleMessage would
					// cancel the countdown at once.
					mListenerCardNo = true;
					mRemainderTime = 100;
					mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
				}
				return true;
			}
		});
	}

	/**
	 * Opens the date picker at the displayed new expiry; a date that fails to parse throws
	 * ParseException, which mOnClick catches and logs.
	 */
	private void showSetExpireTime() throws ParseException {
		Date expireTime = formatDate(mTxvNewValidity.getText().toString());

		//设置新的有效期的日期
		new DateTimeDialog(mActivity) {
			public CharSequence getTitle() {
				return RenterCardActionDialog.this.getTitle();
			}

			/**
			 * 日期选择
			 */
			protected boolean onDismissing(int resultCode, IntentData resultData) {
				// Returning true keeps the picker open so a date before now can be corrected;
				// returning false lets it close, after an accepted date has been written back.
				if (resultCode == DialogInterface.BUTTON_POSITIVE) {
					try {
						Date curDate = Calendar.getInstance().getTime();
						Date newExpireTime = getDateTime();
						if (newExpireTime.before(curDate)) {
							mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
							return true;
						}

						mTxvNewValidity.setText(formatDate(newExpireTime));
						return false;
					} catch (Exception e) {
						L.e("DateTimeDialog.onDismiss", e);
					}
				}
				return false;
			}
		}.show(expireTime);
	}

	/**
	 * Every click is logged through saveUseLog before dispatch. Exceptions from any branch are
	 * logged and swallowed so the dialog stays open.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			try {
				switch (v.getId()) {
				case R.id.btnOk:
					RenterCardActionDialog.this.submit();
					break;
				case R.id.btnGetCardNo:
					readCardNo();//刷卡获取新的卡号
					break;
				case R.id.btnSetting: //点击设置有效期
					showSetExpireTime();//设置延期的时间
					break;
				case R.id.chkSyncReplaceCard: //勾选项
					mChkSyncReplaceCard.setActivated(!mChkSyncReplaceCard.isActivated());
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	};

	/**
	 * Drops pending countdown ticks and restores the button label; called on timeout, when a card
	 * number arrives, and on any tick that comes while listening is off.
	 */
	private void cancelListenerCardNo() {
		mMsgHandler.removeMessages(WHAT_COUNT_DOWN);

		mListenerCardNo = false;
		mBtnGetCardNo.setText(getString(R.string.common_get));//获取
	}

	/**
	 * Returns the expiry to send, or null after showing a message when the displayed date does not
	 * parse or lies before now; callers stop on null. When the date field is not visible, the
	 * current time is used.
	 */
	private Date getExpireTime(){
		Date expireTime;
		//如果显示了有效期，那么使用它作为到期日期
		if (mTxvNewValidity.getVisibility() == View.VISIBLE) {
			try {
				expireTime = formatDate(mTxvNewValidity.getText().toString());
				Date curDate = Calendar.getInstance().getTime();
				if (expireTime.before(curDate)) {
					mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
					return null;
				}
			} catch (ParseException e) {
				mActivity.showToastDialog("请选择有效日期！");
				return null;
			}
		} else {
			expireTime = new Date();//默认值
		}

		return expireTime;
	}

	//续卡
	private void continueCard() {
		// Deferral is two requests in sequence: MAMsg0x00000025 with the current card number and
		// new expiry, then msg1D if that reply has no error. The progress dialog stays up across
		// both and is closed by whichever reply ends the chain.
		final Date expireTime = getExpireTime();
		if (expireTime != null) {
			MessageBag msg1D = new MAMsg0x0000001D(0, mActionItem.getServerId(), mActionItem.getAuthorId(), expireTime) {
				public boolean onCallbackByMsg(MessageBag backBag) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mActivity.closeProgressDialog();
							if (backBag.isError()) {
								mActivity.showToastDialog("延期失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
							} else {
								// The stored end time comes from value 4 of the reply, not from
								// the date chosen locally.
								Date expireTime = (Date) getValue(4);
								mActionItem.setCardEndTime(expireTime);

								mActivity.showToastDialog("延期成功！");
								setResultCode(DialogInterface.BUTTON_POSITIVE);
								dismiss();
							} 
						}
					});
					return true;
				}
			};

			mActivity.showProgressDialog("正在延期...");

			ConnectHelper.sendMessage(new MAMsg0x00000025(mActionItem.getServerId(), mActionItem.getLowPeopleId(),mActionItem.getCardNo(), expireTime) {
				public boolean onCallbackByMsg(MessageBag backBag) {
					if (backBag.isError()) {
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("延期失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
					} else {
						// Sent only from here, so msg1D never goes out if the first request fails.
						ConnectHelper.sendMessage(msg1D);
					}
					return true;
				}
			});
		}
	}

	//暂停卡
	private void pauseCard() {
		// One request; on success the item is marked disabled before deciding whether to close or
		// go on to replacement.
		mActivity.showProgressDialog("正在暂停...");

		MessageBag msg1D = new MAMsg0x0000001D(2, mActionItem.getServerId(), mActionItem.getAuthorId(), new Date()) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.closeProgressDialog();
						if (backBag.isError()) {
							mActivity.showToastDialog("暂停失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
						} else {
							mActionItem.setEnabled(false);
							//同步换卡，则继续完成换卡流程
							if (isSyncReplaceCard()) {
								mActivity.showToastDialog("暂停成功，请获取新卡号！");
								setAction(R.string.card_action_replace);
							} else {
								mActivity.showToastDialog("暂停成功！");
								setResultCode(DialogInterface.BUTTON_POSITIVE);
								dismiss();
							}
						}
					}
				});
				return true;
			}
		};
		ConnectHelper.sendMessage(msg1D);
	}

	//恢复已经暂停的卡
	private void resumeCard() {
		mActivity.showProgressDialog("正在恢复...");

		MessageBag msg1D = new MAMsg0x0000001D(1, mActionItem.getServerId(), mActionItem.getAuthorId(), new Date()) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.closeProgressDialog();
						if (backBag.isError()) {
							mActivity.showToastDialog("恢复失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
						} else {
							mActionItem.setEnabled(true);
							mActivity.showToastDialog("恢复成功！");
							setResultCode(DialogInterface.BUTTON_POSITIVE);
							dismiss();
						}
					}
				});
				return true;
			}
		};
		ConnectHelper.sendMessage(msg1D);
	}

	//换卡
	private void replaceCard() {
		// The new number comes from the text view filled by the card-read flow; an empty or
		// non-numeric value stops the submit with a message before any request is sent.
		final String newCardNoStr = mTxvNewCardNo.getText().toString();
		if (TextUtils.isEmpty(newCardNoStr)) {
			mActivity.showToastDialog("请获取新卡的卡号！");
			return;
		}

		final long newCardNo;
		try {
			newCardNo = Long.valueOf(newCardNoStr);
		} catch (Exception e) {
			mActivity.showToastDialog("新的卡号无效！");
			return;
		}

		Date expireTime = getExpireTime();
		if (expireTime != null) {
			mActivity.showProgressDialog("正在换卡...");

			ConnectHelper.sendMessage(new MAMsg0x00000025(mActionItem.getServerId(), mActionItem.getLowPeopleId(), newCardNo, expireTime) {
				public boolean onCallbackByMsg(MessageBag backBag) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mActivity.closeProgressDialog();
							if (backBag.isError()) {
								mActivity.showToastDialog("换卡失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
							} else {
								// The number saved to the item is value 3 of the reply, not the
								// locally parsed newCardNo.
								long cardNo = (Long) getValue(3);

								mActionItem.setCardNo(cardNo);
								if (mActionItem.isEnabled()) {
									mActivity.showToastDialog("换卡成功！");
								} else {
									mActivity.showToastDialog("换卡成功，目前仍为【暂停】状态！");
								}
								setResultCode(DialogInterface.BUTTON_POSITIVE);
								dismiss();
							}
						}
					});
					return true;
				}
			});
		}
	}

	//退卡
	private void backCard() {
		mActivity.showProgressDialog("正在退卡...");

		// On success the item's card number becomes 0, which setAction treats as having no card.
		ConnectHelper.sendMessage(new MAMsg0x00000022(mActionItem.getServerId(), mActionItem.getLowPeopleId(), 2, mActionItem.getCardNo()) {
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.closeProgressDialog();
						if (backBag.isError()) {
							mActivity.showToastDialog("退卡失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
						} else {
							mActionItem.setCardNo(0);
							mActivity.showToastDialog("退卡成功！");
							setResultCode(DialogInterface.BUTTON_POSITIVE);
							dismiss();
						}
					}
				});
				return true;
			}
		});
	}

	//注销用户卡
	private void offCard() {
		mActivity.showProgressDialog("正在注销...");

		// On success the low-people id becomes 0; the card listener likewise treats only ids above
		// 0 as a bound card.
		ConnectHelper.sendMessage(new MAMsg0x00000024(mActionItem.getServerId(), mActionItem.getLowPeopleId(), mActionItem.getPhoneNo()) {
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.closeProgressDialog();
						if (backBag.isError()) {
							mActivity.showToastDialog("注销失败，%s！", backBag.getResultDescribe(mActionItem.getServerId()));
						} else {
							mActionItem.setLowPeopleId(0);
							mActivity.showToastDialog("注销成功！");
							setResultCode(DialogInterface.BUTTON_POSITIVE);
							dismiss();
						}
					}
				});
				return true;
			}
		});
	}

	/**
	 * Any action id not listed here makes OK do nothing.
	 */
	private void submit() {
		switch (mAction) {
			case R.string.card_action_defer:
				continueCard();
				break;
			case R.string.card_action_pause:
				pauseCard();
				break;
			case R.string.card_action_resume:
				resumeCard();
				break;
			case R.string.card_action_replace:
				replaceCard();
				break;
			case R.string.card_action_back:
				backCard();
				break;
			case R.string.card_action_off:
				offCard();
				break;
		}
	}

	/**
	 * Countdown example: starting at 100, the button shows 100, 99, down to 1, one second apart.
	 * After showing 1 the counter reaches 0 and reading is cancelled, about 100 seconds in all.
	 */
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
			case WHAT_COUNT_DOWN:
				if (mListenerCardNo) {
					mBtnGetCardNo.setText(String.valueOf(mRemainderTime));
					mRemainderTime--;
					if (mRemainderTime > 0) {
						mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000);
					} else {
						cancelListenerCardNo();
					}
				} else {
					cancelListenerCardNo();
				}
				break;

			// Posted from the listener so that the number is written to the view through the
			// handler; it also ends the countdown.
			case WHAT_SHOW_CARD_NO:
				cancelListenerCardNo();
				mTxvNewCardNo.setText(String.valueOf(mCardNo));
				break;
		}
	}

	public void show() {
		super.show();

		// Registered here and removed in onDismissed, so card-read messages are handled only while
		// the dialog is shown.
		ConnectHelper.addListener(mConnectListener);
	}

	protected void onDismissed(int resultCode, IntentData resultData) {
		ConnectHelper.removeListener(mConnectListener);
		super.onDismissed(resultCode, resultData);
	}

	private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {

		// Connection actions are ignored; only received messages matter here.
		public void onAction(int action, String failedInfo) {
		}

		public void onReceive(MessageBag sendBag, MessageBag receiveBag) {
			try {
				// Only error-free MAMsg0x0000F003 messages count, and only while listening. Value
				// 4 is the card number and value 7 a people id. A positive id means the card is
				// already bound, so the user is asked for another card and the countdown keeps
				// running.
				if (mListenerCardNo && !receiveBag.isError() && receiveBag.isAnyFrom(MAMsg0x0000F003.class)) {
					mCardNo = (Long) receiveBag.getValue(4);

					int lowPeopleId = (Integer) receiveBag.getValue(7);
					if (lowPeopleId > 0) {
						mActivity.showToastDialog("该卡已绑定，请更换一张卡！");
					} else {
						mMsgHandler.sendMessage(WHAT_SHOW_CARD_NO);
					}
				}
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	};
}
