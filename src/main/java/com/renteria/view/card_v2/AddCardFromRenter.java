/*
 * Runs a dialog in which a main card and an optional attach card are read and stored on a
 * CheckInApply. Tapping an add tip sends MAMsg0x0000000A for the apply's server and building. On
 * success it opens a ReadCardDialog, and the card it accepts is written into the apply. Each
 * change queues a message so onHandleMessage redraws the matching row. OK closes the dialog with
 * BUTTON_POSITIVE only once a main card is present, and reading an attach card can only start
 * after a main card exists.
 */
package com.renteria.view.card_v2;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.CheckInApply;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.unit.MaxRunnable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.Date;

public class AddCardFromRenter extends BaseTitleDialog {

	/**
	 * The caller's apply object is kept by reference, so cards set or removed here are visible to
	 * the caller after the dialog closes.
	 */
	protected CheckInApply mBindApply;

	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	/**
	 * Message codes that onHandleMessage maps to a redraw of the main-card row and the attach-card
	 * row.
	 */
	private final static int WHAT_SHOW_CARD_INFO = 2;
	private final static int WHAT_SHOW_ATTCARD_INFO = 3;
	private TextView mTxvCardType, mTxvCardTime;
	private TextView mTxvAttachCardType, mTxvAttachCardTime;
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View view) {
			saveUseLog("Click", view);
			hideSoftInput();
			try {
				switch (view.getId()) {
				case R.id.btnOk:
					// OK is refused without a main card, so the dialog stays open and no result
					// code is set.
					if (!mBindApply.hasMainCard()) {
						mActivity.showToastDialog("请添加一张身份证门禁卡！");
					} else {
						setResultCode(DialogInterface.BUTTON_POSITIVE);
						dismiss();
					}
					break;
				case R.id.btnDelete:
					// Clears only the main card; an attach card already on the apply stays there.
					mBindApply.setMainCard(null);
					mMsgHandler.sendMessage(WHAT_SHOW_CARD_INFO);
					break;
				case R.id.tipAddCard:
					mActivity.showProgressDialog("正在设置开卡状态...");
					// The progress dialog is closed in the callback whatever the outcome, and the
					// card reader opens only when the reply is not an error.
					ConnectHelper.sendMessage(new MAMsg0x0000000A(mBindApply.getServerId(), mBindApply.getBuildId(), true) {
						@Override
						public boolean onCallbackByMsg(MessageBag backBag) {
							mActivity.closeProgressDialog();
							if (backBag.isError()) {
								mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mBindApply.getServerId()));
							} else {
								// The callback is not assumed to run on the UI thread;
								// showCountDown reposts itself when it does not.
								showCountDown(false);
							}
							return true;
						}
					});
					break;
				case R.id.btnDeleteAttach:
					mBindApply.setAttachCard(null);
					mMsgHandler.sendMessage(WHAT_SHOW_ATTCARD_INFO);
					break;
				case R.id.tipAddAttachCard:
					// Same flow as tipAddCard, but it is gated on a main card and opens the reader
					// in attach mode.
					if (!mBindApply.hasMainCard()) {
						mActivity.showToastDialog("请先添加身份证门禁卡！");
					} else {
						mActivity.showProgressDialog("正在设置开卡状态...");
						ConnectHelper.sendMessage(new MAMsg0x0000000A(mBindApply.getServerId(), mBindApply.getBuildId(), true) {
							@Override
							public boolean onCallbackByMsg(MessageBag backBag) {
								mActivity.closeProgressDialog();
								if (backBag.isError()) {
									mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mBindApply.getServerId()));
								} else {
									showCountDown(true);
								}
								return true;
							}
						});
					}
					break;
				}
			} catch(Exception e) {
				L.e(TAG, e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};
	private View mTipAddCard;
	private View mTipAddAttachCard;
	/**
	 * Opens a ReadCardDialog for the main card (false) or the attach card (true). When called off
	 * the main looper, it reposts itself through MaxRunnable, whose stored argument carries the
	 * flag back. It then returns, so the reader is only ever built on the UI thread.
	 */
	private void showCountDown(final boolean isAttachCard) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mActivity.runOnUiThread(new MaxRunnable(isAttachCard) {
				@Override
				public void run() {
					showCountDown((Boolean)mArgument);
				}
			});
			return;
		}
		try {
			new ReadCardDialog(mActivity) {
				@Override
				protected View getTipView() {
					return getDefTipView(mBindApply.getBuildName());
				}

				@Override
				protected boolean isValidCard(CardInfo card) {
					// Checks run in order, and the first failure picks the toast: a non-empty
					// type-mismatch description from checkCardType, then a card number this apply
					// already holds, then a non-temporary card whose getLowPeopleId is non-zero.
					boolean isValid = false;
					String cardTypeDesc = card.checkCardType(false, isAttachCard);
					if (!TextUtils.isEmpty(cardTypeDesc)) {
						mActivity.showToastDialog("该卡类型不匹配，请刷[%s]！", cardTypeDesc);
					} else if (mBindApply.existCardNo(card.getCardNo())) {
						mActivity.showToastDialog("您已经使用了该卡，请换张卡试试！");
					} else if (!card.isTemporary() && card.getLowPeopleId() != 0) {
						mActivity.showToastDialog("该卡已被使用，请换张卡试试！");
					} else {
						isValid = true;
					}
					return isValid;
				}

				@Override
				protected void onDismissed(int resultCode, IntentData data) {
					super.onDismissed(resultCode, data);
					// Only a positive result carries a card; any other result leaves the apply
					// unchanged.
					if (resultCode == DialogInterface.BUTTON_POSITIVE) {
						CardInfo cardInfo = (CardInfo)(data.getExtras());
						// The card's getLowPeopleId is copied onto the apply for both card kinds,
						// so reading an attach card overwrites the value taken from the main card.
						mBindApply.setLowPeopleId(cardInfo.getLowPeopleId()); 
						if (isAttachCard) {
							cardInfo.setType(2);
							mBindApply.setAttachCard(cardInfo);
							mMsgHandler.sendMessage(WHAT_SHOW_ATTCARD_INFO);
						} else {
							cardInfo.setType(0);
							mBindApply.setMainCard(cardInfo);
							mMsgHandler.sendMessage(WHAT_SHOW_CARD_INFO);
						}
					}
				}
			}.show();
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}

	private static final String TAG = AddCardFromRenter.class.getSimpleName();
	public AddCardFromRenter(BaseActivity pActivity, CheckInApply applyInfo) {
		super(pActivity, R.layout.v2_dialog_add_card_from_renter);
		setTitle("刷门禁卡");
		mBindApply = applyInfo;
		TextView txvTip = (TextView)findViewById(R.id.txvTip);
		mTipAddCard = findViewById(R.id.tipAddCard);
		View btnDelete = findViewById(R.id.btnDelete);
		mTipAddAttachCard = findViewById(R.id.tipAddAttachCard);
		View btnDeleteAttach = findViewById(R.id.btnDeleteAttach);
		mTxvCardType = (TextView)findViewById(R.id.txvCardType);
		mTxvCardTime = (TextView)findViewById(R.id.txvCardTime);
		mTxvAttachCardType = (TextView)findViewById(R.id.txvAttachCardType);
		mTxvAttachCardTime = (TextView)findViewById(R.id.txvAttachCardTime);
		View btnOk = findViewById(R.id.btnOk);
		mTipAddCard.setOnClickListener(mOnClick);
		btnDelete.setOnClickListener(mOnClick);
		mTipAddAttachCard.setOnClickListener(mOnClick);
		btnDeleteAttach.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
		txvTip.setText(Html.fromHtml("● 请到" + HtmlHelper.getStressTip(mBindApply.getBuildName()) + "处刷门禁卡。"));
	}

	@Override
	public void show() {
		// Both rows are redrawn on show so they reflect whatever cards the apply already holds.
		super.show();
		mMsgHandler.sendMessage(WHAT_SHOW_CARD_INFO);
		mMsgHandler.sendMessage(WHAT_SHOW_ATTCARD_INFO);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		// An empty slot blanks its texts and shows its add tip. A filled slot shows the card type
		// and the current time and hides the tip, so a slot cannot be filled again until its card
		// is deleted.
		case WHAT_SHOW_CARD_INFO: 
			CardInfo cardInfo = mBindApply.getMainCard();
			if (cardInfo == null) {
				mTxvCardType.setText("");
				mTxvCardTime.setText("");
				mTipAddCard.setVisibility(View.VISIBLE);
			} else {
				mTxvCardType.setText(cardInfo.getCardTypeDesc());
				mTxvCardTime.setText(formatTime(new Date()));
				mTipAddCard.setVisibility(View.GONE);
			}
			break;
		case WHAT_SHOW_ATTCARD_INFO: 
			CardInfo attachCard = mBindApply.getAttachCard();
			if (attachCard == null) {
				mTxvAttachCardType.setText("");
				mTxvAttachCardTime.setText("");
				mTipAddAttachCard.setVisibility(View.VISIBLE);
			} else {
				mTxvAttachCardType.setText(attachCard.getCardTypeDesc());
				mTxvAttachCardTime.setText(formatTime(new Date()));
				mTipAddAttachCard.setVisibility(View.GONE);
			}
			break;
		}
	}
}
