/*
 * Dialog in which a logged-in renter binds their own door-access card to their account. The ID
 * card number comes from the account detail or is typed in, and the buildings linked to it are
 * loaded into mBuildDatas. The user picks a building, which sets mServerId, mBuildId and
 * mBuildName. Tapping the add-card tip puts that building into card-opening state and opens a card
 * reader that fills mCard. OK fetches the cardholder's name and address, then sends two binding
 * messages in sequence. Each step checks that the earlier fields are set, and view changes are
 * posted through mMsgHandler using the WHAT_ codes.
 */
package com.renteria.view.card_v2;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000004B;
import com.renteria.communication.phone.MAMsg0x0000004C;
import com.renteria.communication.phone.MAMsg0x0000004F;
import com.renteria.customview.IdCardNoWatcher;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.LowPersonnel;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.OkButtonDialog;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindCardFromRenter extends BaseTitleDialog {

	private final static String TAG = BindCardFromRenter.class.getSimpleName();

	/**
	 * Message codes that onHandleMessage switches on; callbacks send these instead of changing the
	 * views themselves.
	 */
	private static final int WHAT_SHOW_BUILD_SELECT = 1;

	private static final int WHAT_SHOW_BUILD_NAME = 2;

	private static final int WHAT_SHOW_COUNT_DOWN = 3;

	private static final int WHAT_SHOW_CARD_INFO = 4;

	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

	private EditText mEdtIdCardNo;

	private TextView mTxvBuild;

	private View mTipAddCard;

	private TextView mTxvCardType;

	private TextView mTxvCardTime;

	private ValueTextAdapter mBuildDatas;

	/**
	 * Upper-cased ID number, whether complete or partly typed; the buttons run
	 * IdCardNoHelper.verify on it before use.
	 */
	private String mIdCardNo;

	/**
	 * Null means no building is chosen; the add-card and OK actions refuse to go on while it is
	 * null.
	 */
	private String mServerId;

	private int mBuildId;

	private String mBuildName;

	/**
	 * Card returned by ReadCardDialog; null until a card is read or after the delete button clears
	 * it.
	 */
	private CardInfo mCard;

	public BindCardFromRenter(BaseActivity activity) {
		super(activity, R.layout.v2_dialog_bind_card_from_renter);
		setTitle(getString(R.string.my_bind_card));
		mEdtIdCardNo = (EditText) findViewById(R.id.edtIdCardNo);
		mTxvBuild = (TextView) findViewById(R.id.txvBuild);
		mTipAddCard = findViewById(R.id.tipAddCard);
		mTxvCardType = (TextView) findViewById(R.id.txvCardType);
		mTxvCardTime = (TextView) findViewById(R.id.txvCardTime);
		View btnDelete = findViewById(R.id.btnDeleteCard);
		View btnOk = findViewById(R.id.btnOk);
		mTxvBuild.setOnClickListener(mOnClick);
		mTipAddCard.setOnClickListener(mOnClick);
		btnDelete.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
		mEdtIdCardNo.removeTextChangedListener(mTextChanged);
		mBuildDatas = new ValueTextAdapter(mActivity);
		AccountDetailInfo detail = ConnectHelper.getDetailAccount();
		// With no ID number on the account, the field stays editable and the watchers parse it.
		// Otherwise the number is fixed, shown formatted and the field is locked.
		if (detail == null || TextUtils.isEmpty(detail.getIdNo())) {
			mEdtIdCardNo.addTextChangedListener(new IdCardNoWatcher(mEdtIdCardNo));
			mEdtIdCardNo.addTextChangedListener(mTextChanged);
		} else {
			mIdCardNo = detail.getIdNo().toUpperCase();
			mEdtIdCardNo.setText(IdCardNoHelper.formatIdCardNo(mIdCardNo, true));
			mEdtIdCardNo.setEnabled(false);
		}
	}

	/**
	 * When the ID number was already known in the constructor, the building list is loaded as soon
	 * as the dialog appears. A typed number triggers the load from mTextChanged instead.
	 */
	@Override
	public void show() {
		super.show();
		if (!TextUtils.isEmpty(mIdCardNo)) {
			reloadBuild(null);
		}
	}

	/**
	 * Runs each UI step posted through mMsgHandler. Building selection and card reading open child
	 * dialogs whose results come back as further messages.
	 */
	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_SHOW_BUILD_SELECT:
			// The progress dialog is closed here because reloadBuild hands its callback over
			// without closing it.
			mActivity.closeProgressDialog();
			if (mBuildDatas.getCount() <= 0) {
				mActivity.showToastDialog("未查询到楼栋信息，请联系管理员！");
			} else {
				new MenuFullScreenDialog(mActivity, false) {

					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);
						// -1 marks a confirmed choice; the picked ValueText wraps the AreaInfo
						// added in reloadBuild. The label uses getFullText here but getName when a
						// single building is auto-selected.
						if (resultCode == -1) {
							ValueText curBuild = (ValueText) resultData.getExtras();
							AreaInfo build = curBuild.getValue(null);
							BindCardFromRenter.this.mServerId = build.getServerId();
							BindCardFromRenter.this.mBuildId = build.getId();
							BindCardFromRenter.this.mBuildName = curBuild.getFullText();
							BindCardFromRenter.this.mMsgHandler.sendMessage(WHAT_SHOW_BUILD_NAME);
						}
					}

				}.setAdapter(mBuildDatas).setTitle("选择楼栋").show();
			}
			break;
		case WHAT_SHOW_BUILD_NAME:
			mTxvBuild.setText(mBuildName);
			break;
		// Opens the card reader with the chosen building name as its tip; the card it reads is
		// checked by isValidCard before it is returned.
		case WHAT_SHOW_COUNT_DOWN:
			new ReadCardDialog(mActivity) {

				@Override
				protected View getTipView() {
					return super.getDefTipView(BindCardFromRenter.this.mBuildName);
				}

				@Override
				protected boolean isValidCard(CardInfo card) {
					boolean valid = false;
					String strIdNo = card.getIdCardNo();
					// A card passes only if it has a nonzero low-people id and its ID number
					// matches the renter's, ignoring case. It must also be unbound or bound to the
					// logged-in phone number.
					if (card.getLowPeopleId() != 0 && BindCardFromRenter.this.mIdCardNo.equalsIgnoreCase(strIdNo)) {
						String cardPhoneNo = card.getBindPhoneNo();
						if (TextUtils.isEmpty(cardPhoneNo) || cardPhoneNo.equals(LoginHelper.getPhoneNo())) {
							valid = true;
						} else {
							final String describe = String.format("该卡已被绑定，请先联系客服解绑\n客服电话：%s",
									getString(R.string.feedback_phone_no));
							// A card bound to another phone closes the reader with result 0, so
							// onDismissed stores no card. This work runs through runOnUiThread.
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									new OkButtonDialog(mActivity, "卡需要解绑", describe, "我知道了").show();
									setResultCode(0);
									dismiss();
								}

							});
						}
					} else {
						mActivity.showToastDialog("请刷您自己的门禁卡！");
					}
					return valid;
				}

				@Override
				protected void onDismissed(int resultCode, IntentData resultData) {
					super.onDismissed(resultCode, resultData);
					if (resultCode == -1) {
						BindCardFromRenter.this.mCard = (CardInfo) resultData.getExtras();
						BindCardFromRenter.this.mMsgHandler.sendMessage(WHAT_SHOW_CARD_INFO);
					}
				}

			}.show();
			break;
		case WHAT_SHOW_CARD_INFO:
			if (mCard == null) {
				mTxvCardType.setText("");
				mTxvCardTime.setText("");
				mTipAddCard.setVisibility(View.VISIBLE);
			} else {
				mTxvCardType.setText(mCard.getCardTypeDesc());
				// The time shown is the moment the card was accepted, not a value read from the
				// card.
				mTxvCardTime.setText(formatTime(new Date()));
				mTipAddCard.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Queries the buildings for mIdCardNo and fills mBuildDatas sorted by name. With exactly one
	 * building it is selected straight away, and callback is skipped even if given. Otherwise the
	 * callback, when present, takes over and must close the progress dialog itself.
	 */
	private void reloadBuild(final Runnable callback) {
		mActivity.showProgressDialog("正在加载楼栋列表...");
		BuildHouseHelper.getBuildFromIdNo(mIdCardNo, new BuildHouseHelper.IGetBuildInfos() {

			@Override
			public void onCallback(List<AreaInfo> buildInfos, String userMsg) {
				if (!TextUtils.isEmpty(userMsg)) {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("获取楼栋列表失败，%s！", userMsg);
				} else {
					// An empty result leaves mBuildDatas as it was, shows a toast, then still
					// reaches the callback or close below.
					if (buildInfos.size() <= 0) {
						mActivity.showToastDialog("未查询到楼栋信息，请联系管理员！");
					} else {
						mBuildDatas.clear();
						for (AreaInfo buildInfo : buildInfos) {
							mBuildDatas.add(new ValueText(buildInfo, buildInfo.getName()));
						}
						mBuildDatas.sort();
						if (mBuildDatas.getCount() == 1) {
							AreaInfo fBuild = mBuildDatas.getValue(0, null);
							if (fBuild != null) {
								mServerId = fBuild.getServerId();
								mBuildId = fBuild.getId();
								mBuildName = fBuild.getName();
								mMsgHandler.sendMessage(WHAT_SHOW_BUILD_NAME);
								mActivity.closeProgressDialog();
								return;
							}
						}
					}
					if (callback == null) {
						mActivity.closeProgressDialog();
					} else {
						callback.run();
					}
				}
			}

		});
	}

	/**
	 * Asks the server at mServerId, keyed by the card's low-people id as account type 1, for the
	 * FullName property and AccountAddress extra data. The reply is passed to bindLowPeople. Needs
	 * mCard, which btnOk checks first. On success the progress dialog stays open for the binding
	 * step.
	 */
	private void getLowPeopleInfo() {
		mActivity.showProgressDialog("正在获取个人信息...");
		String jsonData;
		try {
			JSONArray pJson = new JSONArray();
			JSONArray mJson = new JSONArray();
			mJson.put(LowPersonnel.createExtDataGet("AccountAddress", "string", ""));
			pJson.put(LowPersonnel.createProperty("FullName", ""));
			pJson.put(LowPersonnel.createProperty("ObjectExtData", LowPersonnel.createProperty("method", mJson)));
			// The request body has the shape {"property":[FullName,
			// ObjectExtData{method:[AccountAddress]}]}, built from LowPersonnel helpers.
			jsonData = new JSONObject().put("property", pJson).toString();
		} catch (Exception e) {
			L.e("BindCardFromRenter.getLowPeopleInfo", e);
			mActivity.closeProgressDialog();
			mActivity.showToastDialog("获取个人信息失败，请重试！");
			return;
		}
		AccountKey accKey = new AccountKey();
		accKey.setType(1);
		accKey.setValue(String.valueOf(mCard.getLowPeopleId()));
		ConnectHelper.sendMessage(new MAMsg0x0000004B(mServerId, accKey, jsonData) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				if (backBag.isError()) {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("获取个人信息失败，%s！", backBag.getResultDescribe(BindCardFromRenter.this.mServerId));
				} else {
					String jsonData = (String) backBag.getValue(1);
					try {
						JSONObject json = new JSONObject(jsonData);
						String name = LowPersonnel.getPropertyValue(json, "FullName", "");
						String address = LowPersonnel.getExtDataResult(json, "AccountAddress", "");
						String ossPath = "";
						bindLowPeople(name, address, ossPath);
					} catch (Exception e) {
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("获取个人信息失败，%s！", L.getMessage(e));
					}
				}
				return true;
			}

		});
	}

	/**
	 * Fills the current account detail with the fetched name and address, plus the sex and
	 * birthday derived from the card's ID number. It sends MAMsg0x0000004C to link the phone
	 * account (type 2) with the card account (type 1). Only if that succeeds does it send
	 * MAMsg0x0000004F. The dialog closes with -1 only after both succeed.
	 */
	private void bindLowPeople(String name, String address, String ossPortraitPath) {
		mActivity.showProgressDialog("正在绑定门禁卡...");
		String idCardNo = mCard.getIdCardNo();
		String phoneNo = LoginHelper.getPhoneNo();
		Date birthday = IdCardNoHelper.getBirthday(idCardNo);
		int sex = IdCardNoHelper.getSex(idCardNo);
		// 填写个人信息
		AccountDetailInfo detail = ConnectHelper.getDetailAccount();
		detail.setUserName(name).setSex(sex).setBirthdate(birthday).setAddress(address).setIdType(1).setIdNo(idCardNo);
		AccountKey cloudAccount = new AccountKey();
		cloudAccount.setType(2);
		cloudAccount.setValue(phoneNo);
		AccountKey lowAccount = new AccountKey();
		lowAccount.setType(1);
		lowAccount.setValue(String.valueOf(mCard.getLowPeopleId()));
		ConnectHelper.sendMessage(new MAMsg0x0000004C(mServerId, cloudAccount, lowAccount, detail) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				if (backBag.isError()) {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("绑定门禁卡失败，%s！", backBag.getResultDescribe(BindCardFromRenter.this.mServerId));
				} else {
					mActivity.showProgressDialog("正在绑定门禁卡...");
					// The date passed comes from DateUtilty.addYearsToDate(100).
					ConnectHelper.sendMessage(new MAMsg0x0000004F(BindCardFromRenter.this.mServerId, lowAccount,
							DateUtilty.addYearsToDate(100)) {

						@Override
						public boolean onCallbackByMsg(MessageBag backBag) {
							if (backBag.isError()) {
								mActivity.closeProgressDialog();
								mActivity.showToastDialog("绑定门禁卡失败，%s！", backBag.getResultDescribe(BindCardFromRenter.this.mServerId));
							} else {
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.closeProgressDialog();
										mActivity.showToastDialog("绑定门禁卡成功！");
										BindCardFromRenter.this.setResultCode(-1);
										BindCardFromRenter.this.dismiss();
									}

								});
							}
							return true;
						}

					});
				}
				return true;
			}

		});
	}

	/**
	 * Every click logs itself and hides the keyboard. Any exception thrown in a handler is logged
	 * and shown as a toast, so a failed tap leaves the dialog open.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			hideSoftInput();
			try {
				switch (v.getId()) {
				case R.id.txvBuild:
					if (TextUtils.isEmpty(mIdCardNo)) {
						mActivity.showToastDialog("请输入身份证号。");
					} else if (!IdCardNoHelper.verify(mIdCardNo)) {
						mActivity.showToastDialog("请输入有效的身份证号！");
					} else if (mBuildDatas.getCount() <= 0) {
						reloadBuild(new Runnable() {

							@Override
							public void run() {
								mMsgHandler.sendMessage(WHAT_SHOW_BUILD_SELECT);
							}

						});
					} else {
						mMsgHandler.sendMessage(WHAT_SHOW_BUILD_SELECT);
					}
					break;
				case R.id.tipAddCard:
					if (TextUtils.isEmpty(mIdCardNo)) {
						mActivity.showToastDialog("请输入您的身份证号。");
					} else if (!IdCardNoHelper.verify(mIdCardNo)) {
						mActivity.showToastDialog("请输入有效的身份证号！");
					} else if (mServerId == null) {
						mActivity.showToastDialog("请选择楼栋。");
					} else {
						mActivity.showProgressDialog("正在设置开卡状态...");
						// Puts the chosen building into card-opening state; the card reader only
						// opens after the server accepts this.
						ConnectHelper.sendMessage(new MAMsg0x0000000A(mServerId, mBuildId, true) {

							@Override
							public boolean onCallbackByMsg(MessageBag backBag) {
								mActivity.closeProgressDialog();
								if (backBag.isError()) {
									mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(BindCardFromRenter.this.mServerId));
								} else {
									BindCardFromRenter.this.mMsgHandler.sendMessage(WHAT_SHOW_COUNT_DOWN);
								}
								return true;
							}

						});
					}
					break;
				case R.id.btnDeleteCard:
					// Only the local card is dropped; nothing is sent to the server.
					mCard = null;
					mMsgHandler.sendMessage(WHAT_SHOW_CARD_INFO);
					break;
				case R.id.btnOk:
					if (TextUtils.isEmpty(mIdCardNo)) {
						mActivity.showToastDialog("请输入您的身份证号。");
					} else if (!IdCardNoHelper.verify(mIdCardNo)) {
						mActivity.showToastDialog("请输入有效的身份证号！");
					} else if (mServerId == null) {
						mActivity.showToastDialog("请选择楼栋。");
					} else if (mCard == null) {
						mActivity.showToastDialog("请刷一张您自己的门禁卡！");
					} else {
						// Binding starts only after the ID number, building and card have all
						// passed the checks above.
						getLowPeopleInfo();
					}
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}

	};

	/**
	 * Keeps mIdCardNo and the building selection in step with the typed text. A full, new, valid
	 * 18-character number resets the building and reloads the list. For example, deleting one
	 * character leaves 17 characters, so the partial number is stored and the building list and
	 * label are cleared.
	 */
	private TextWatcher mTextChanged = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(s);
			if (idCardNo.length() == 18) {
				// The same 18-character number seen again skips this block. It still reaches the
				// clearing step below, so any further text change drops a chosen building.
				if (TextUtils.isEmpty(mIdCardNo) || !idCardNo.equalsIgnoreCase(mIdCardNo)) {
					mIdCardNo = idCardNo;
					if (IdCardNoHelper.verify(mIdCardNo)) {
						mServerId = null;
						mBuildId = 0;
						mBuildName = null;
						mMsgHandler.sendMessage(WHAT_SHOW_BUILD_NAME);
						hideSoftInput();
						reloadBuild(null);
						// Returns early because the building was just reset here, so the clearing
						// step below has nothing left to do.
						return;
					} else {
						// An invalid 18-character number is kept, but it falls through so any
						// earlier building choice is cleared.
						mActivity.showToastDialog("请输入有效的身份证号！");
					}
				}
			} else {
				mIdCardNo = idCardNo;
				if (mBuildDatas.getCount() > 0) {
					mBuildDatas.clear();
					mTxvBuild.setText(null);
				}
			}
			// 清除楼栋信息
			if (mServerId != null) {
				mServerId = null;
				mBuildId = 0;
				mBuildName = null;
				// With mBuildName null, this message empties the building label.
				mMsgHandler.sendMessage(WHAT_SHOW_BUILD_NAME);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

}
