/*
 * Runs a dialog where a landlord opens child access cards under a chosen guardian. show() picks
 * the guardian and asks the server for that guardian's children, drawing one editable row per
 * child that has cards. The add button puts the building into card-opening state and then opens a
 * reader that adds a scanned card as a new row. OK checks every row, then walks the card list one
 * card at a time through chained server callbacks, creating each new child and closing with
 * RESULT_OK after the last card. mInfo holds the guardian and card list that rows, checks and
 * submission all share.
 */
package com.renteria.view.card;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AuthorByLandlord;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.ChildQueryInfo;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x00000024;
import com.renteria.communication.phone.MAMsg0x00000048;
import com.renteria.communication.phone.MAMsg0x00000054;
import com.renteria.communication.phone.MAMsg0x00010054;
import com.renteria.customview.IdCardNoWatcher;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.LowPersonnel;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenCardToChild_Card extends BaseTitleDialog {

	/**
	 * Guardian choices passed to show(). The txvName click checks it for null before opening the
	 * picker.
	 */
	private ValueTextAdapter mGuardianAdapter;
	private ChildOpenCardInfo mInfo;
	private boolean mIsChangedData;

	private TextView mTxvName;
	/**
	 * Holds one inflated row per ChildCardInfo. submit() checks rows in this child order.
	 */
	private LinearLayout mLayoutCards;

	/**
	 * All three clickable views share mOnClick, which dispatches on the view id.
	 */
	public OpenCardToChild_Card(BaseActivity activity, ChildOpenCardInfo openCardInfo) {
		super(activity, R.layout.dialog_open_card_to_child_card);

		setTitle(getString(R.string.open_card_to_child_card_title));
		mInfo = openCardInfo;

		mTxvName = (TextView) findViewById(R.id.txvName);
		mLayoutCards = (LinearLayout) findViewById(R.id.layoutCards);
		View btnAddCard = findViewById(R.id.btnAddCard);
		View btnOk = findViewById(R.id.btnOk);

		mTxvName.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
		btnAddCard.setOnClickListener(mOnClick);
	}

	/**
	 * Shows the dialog and clears old cards. With exactly one guardian it is picked at once and
	 * its children are loaded. Otherwise the id is reset to 0, which submit() treats as no
	 * guardian chosen, and the name stays blank until one is picked.
	 */
	public void show(ValueTextAdapter guardianAdapter) {
		show();

		mGuardianAdapter = guardianAdapter;
		mInfo.clearCard();

		if (mGuardianAdapter.getCount() == 1) {
			ValueText item = mGuardianAdapter.getItem(0);
			mInfo.GuardianLowId = item.getValue(0).intValue();
			mInfo.GuardianName = item.getFullText();

			loadChildCardInfo();
		} else {
			mInfo.GuardianLowId = 0;
			mInfo.GuardianName = null;
		}
		mTxvName.setText(mInfo.GuardianName);
	}

	/**
	 * Requests the Id, FullName and SocialSecurityNumber properties of the guardian's children.
	 * The request body is {"property":[...]}, and each property is created with an empty value.
	 */
	private void loadChildCardInfo() {
		mActivity.showProgressDialog("正在加载小孩信息...");
		AccountKey accountKey = new AccountKey(1, mInfo.GuardianLowId);

		String jsonData;
		try {
			JSONArray pJson = new JSONArray();
			// 1.Id
			pJson.put(LowPersonnel.createProperty("Id", ""));
			// 2.姓名
			pJson.put(LowPersonnel.createProperty("FullName", ""));
			// 3.身份证
			pJson.put(LowPersonnel.createProperty("SocialSecurityNumber", ""));

			JSONObject rJson = new JSONObject();
			rJson.put("property", pJson);

			jsonData = rJson.toString();
		} catch (Exception e) {
			L.e(getLogTag("loadGuardianInfo"), e);

			mActivity.closeProgressDialog();
			mActivity.showToastDialog("加载小孩信息失败，请重试！");
			return;
		}
		// View changes go through runOnUiThread because the callback may run off the UI thread.
		// The progress dialog closes on error, or after the rows are rebuilt.
		ConnectHelper.sendMessage(new MAMsg0x00000054(mInfo.ServerId, accountKey, jsonData) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				if (backBag.isError()) {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("加载小孩信息失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
				} else {
					// Value 1 of the reply is the list of guardian child entries. Only the first
					// entry's children are read.
					List<MAMsg0x00010054.GuardianChildInfo> childInfos = (List<MAMsg0x00010054.GuardianChildInfo>) backBag.getValue(1);
					if (childInfos.size() > 1) {
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("您的资料有异常，请联系客服！");
					}
					if (childInfos.size() > 0) {
						MAMsg0x00010054.GuardianChildInfo childInfo = childInfos.get(0);
						for (ChildQueryInfo queryInfo : childInfo.getChilds()) {
							// fromChildQueryInfo returns null for a child without cards, so that
							// child gets no row.
							ChildCardInfo cardInfo = fromChildQueryInfo(queryInfo);
							if (cardInfo != null) {
								mInfo.addCard(cardInfo);
							}
						}
					}
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Old rows are cleared first so that switching guardian does not stack
							// a second set of rows.
							mLayoutCards.removeAllViews();

							for (int i = 0; i < mInfo.getCardCount(); i++) {
								addCardView(mInfo.getCardInfo(i));
							}

							mActivity.closeProgressDialog();
						}
					});
				}
				return true;
			}
		});
	}

	/**
	 * Builds a card entry from a server child record, stamped with the current time. It returns
	 * null when the child has no cards. If the personnel JSON fails to parse, the error is logged
	 * and the entry is still returned without id, name or ID number set.
	 */
	private ChildCardInfo fromChildQueryInfo(ChildQueryInfo queryInfo) {
		ChildCardInfo info = null;
		List<CardInfo> records = queryInfo.getCards();
		if (records.size() > 0) {
			info = new ChildCardInfo(formatTime(new Date()), records);
			try {
				JSONObject json = new JSONObject(queryInfo.getPersonnelJson());
				// A nonzero Id marks an existing child. Its row is locked, and
				// logoffAndCreateChild skips it.
				info.setId(LowPersonnel.getPropertyValue(json, "Id", 0).intValue());
				info.setName(LowPersonnel.getPropertyValue(json, "FullName", ""));
				info.setIdCardNo(LowPersonnel.getPropertyValue(json, "SocialSecurityNumber", ""));
			} catch (Exception e) {
				L.e(getLogTag("fromChildQueryInfo"), e);
			}
		}

		return info;
	}

	/**
	 * Handles mInfo's cards in turn, starting at index. Each step continues in the previous server
	 * callback by calling itself with index + 1, and a null card ends the chain with success.
	 * Example: cards [existing id 5, new with lowPeopleId 0, new with lowPeopleId 77] skip card 0,
	 * create card 1, then deregister 77 and create card 2, then finish at index 3. Any server
	 * error shows a toast and stops the chain, and children already created stay created.
	 */
	private void logoffAndCreateChild(final int index) {

		final ChildCardInfo childInfo = mInfo.getCardInfo(index);
		if (childInfo == null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.showToastDialog("开卡成功！");
					setResultCode(Activity.RESULT_OK);
					dismiss();

					mActivity.closeProgressDialog();
				}
			});
		} else if (childInfo.isEmptyCard()) {
			// Skipped cards recurse at once, on the same thread, with no server call.
			logoffAndCreateChild(index + 1);
		} else if (childInfo.getId() != 0) {
			logoffAndCreateChild(index + 1);
		} else {
			// A nonzero person id means the card is bound to a temporary person. That person is
			// deregistered through the 0x24 message before the card is reused.
			final int cardLowPeopleId = childInfo.getLowPeopleId();
			if (cardLowPeopleId == 0) {
				createChild(childInfo, index);
			} else {
				mActivity.showProgressDialog("正在注销临时人员...");
				ConnectHelper.sendMessage(new MAMsg0x00000024(mInfo.ServerId, cardLowPeopleId, "") {

					@Override
					public boolean onCallbackByMsg(MessageBag backBag) {
						if (backBag.isError()) {
							mActivity.closeProgressDialog();
							mActivity.showToastDialog("注销临时人员失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
						} else {
							createChild(childInfo, index);
						}

						return true;
					}
				});
			}
		}
	}

	/**
	 * Card reader for this dialog. It shows the building name as a tip and accepts a card only if
	 * it is not already listed and is either temporary or unbound. An accepted card is added as a
	 * new row.
	 */
	private class ReadCardDialog extends com.renteria.view.card_v2.ReadCardDialog {

		public ReadCardDialog(BaseActivity activity) {
			super(activity);
		}

		@Override
		protected View getTipView() {
			return getDefTipView(mInfo.BuildName);
		}

		@Override
		protected boolean isValidCard(CardInfo card) {
			// The duplicate check comes first, so a card already in the list gets its own message
			// even when it is temporary.
			if (mInfo.existCardNo(card.getCardNo())) {
				mActivity.showToastDialog("您已经使用了该卡，请换张卡试试！");
			} else if (card.isTemporary() || card.getLowPeopleId() == 0) {
				return true;
			} else {
				mActivity.showToastDialog("该卡已被使用，请换张卡试试！");
			}

			return false;
		}

		@Override
		protected void onDismissed(int resultCode, IntentData resultData) {
			super.onDismissed(resultCode, resultData);
			if (resultCode == Activity.RESULT_OK) {
				CardInfo cardInfo = (CardInfo) resultData.getExtras();
				ChildCardInfo childCard = new ChildCardInfo(formatTime(new Date()), cardInfo);
				// A row is added only when mInfo accepts the card, which keeps the rows and the
				// list in step.
				if (mInfo.addCard(childCard)) {
					addCardView(childCard);
				}
			}
		}

	}

	/**
	 * Any exception while opening the reader is only logged, so the user sees nothing.
	 */
	private void showCountDown() {
		try {
			new ReadCardDialog(mActivity).show();
		} catch (Exception e) {
			L.e(getLogTag("showCountDown"), e);
		}
	}

	/**
	 * Sends a landlord authorization built from the guardian id, the child's checked name and ID
	 * number, and its cards. On success the chain moves to the next index. On failure it closes
	 * progress and stops.
	 */
	private void createChild(final ChildCardInfo childInfo, final int index) {
		mActivity.showProgressDialog("正在开卡...");

		String userName = childInfo.getName();
		String idCardNo = childInfo.getIdCardNo();
		AuthorByLandlord author = AuthorByLandlord.createFromChildOpenCard(mInfo.ServerId, mInfo.GuardianLowId, userName,
				idCardNo, childInfo.getCards());

		ConnectHelper.sendMessage(new MAMsg0x00000048(author) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {

				if (backBag.isError()) {
					mActivity.showToastDialog("开卡失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
					mActivity.closeProgressDialog();
				} else {
					logoffAndCreateChild(index + 1);
				}

				return true;
			}
		});
	}

	/**
	 * The row's tag is its ChildCardInfo and the delete button's tag is the row. The delete
	 * handler reads both back from these tags.
	 */
	private void addCardView(ChildCardInfo cardInfo) {
		View view = View.inflate(mActivity, R.layout.item_child_card_info, null);
		TextView typeView = (TextView) view.findViewById(R.id.txvCardType);
		TextView timeView = (TextView) view.findViewById(R.id.txvCardTime);
		EditText userNameView = (EditText) view.findViewById(R.id.edtName);
		EditText idCardNoView = (EditText) view.findViewById(R.id.edtIdCardNo);
		View btnDelete = view.findViewById(R.id.btnDelete);

		view.setTag(cardInfo);
		btnDelete.setTag(view);

		typeView.setText(cardInfo.getCardTypeDesc());
		// The card number, not a time, goes into txvCardTime.
		timeView.setText(String.valueOf(cardInfo.getCardNo()));
		userNameView.setText(cardInfo.getName());

		// The watcher is added before setText, so the preset number also passes through it.
		idCardNoView.addTextChangedListener(new IdCardNoWatcher(idCardNoView));
		idCardNoView.setText(cardInfo.getIdCardNo());

		// New children (id 0) can be edited and deleted. Rows for existing children are read-only,
		// right-aligned and have no delete button.
		if (cardInfo.getId() == 0) {
			btnDelete.setOnClickListener(new DismissView.OnOneClick() {

				@Override
				public void onOneClick(View v) {
					View cardView = (View) v.getTag();
					ChildCardInfo childInfo = (ChildCardInfo) cardView.getTag();
					saveUseLog("Click", childInfo.getName());

					mLayoutCards.removeView(cardView);
					// Removes the card from both the layout and mInfo so that the two stay
					// aligned.
					mInfo.removeCard(childInfo);
				}
			});
		} else {
			btnDelete.setVisibility(View.GONE);
			userNameView.setEnabled(false);
			idCardNoView.setEnabled(false);
			userNameView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			idCardNoView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		mLayoutCards.addView(view);
	}

	/**
	 * Checks the row at index, and returns true for an index out of range. The checks run in
	 * order: name present, name not seen, ID number present and valid, ID number not seen,
	 * birthday readable, under 16, card number nonzero. Only a row that passes writes its values
	 * back and records them in the shared list. Names and ID numbers share that list, so a repeat
	 * of either in any later row fails. Messages number rows from 1.
	 */
	private boolean submitCardInfo(int index, List<String> nameIdNoList) {
		boolean success = true;
		if (index >= 0 && index < mLayoutCards.getChildCount()) {
			View cardView = mLayoutCards.getChildAt(index);
			ChildCardInfo childInfo = (ChildCardInfo) cardView.getTag();

			EditText userNameView = (EditText) cardView.findViewById(R.id.edtName);
			EditText idCardNoView = (EditText) cardView.findViewById(R.id.edtIdCardNo);

			String name = userNameView.getText().toString();
			String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(idCardNoView.getText());

			if (TextUtils.isEmpty(name)) {
				success = false;
				mActivity.showToastDialog("第[%d]张小孩卡姓名为空，请输入姓名。", index + 1);
			} else if (nameIdNoList.contains(name)) {
				success = false;
				mActivity.showToastDialog("第[%d]张小孩卡姓名已重复，请重新输入。", index + 1);
			} else if (TextUtils.isEmpty(idCardNo)) {
				success = false;
				mActivity.showToastDialog("第[%d]张小孩卡身份证号为空，请输入身份证号。", index + 1);
			} else if (!IdCardNoHelper.verify(idCardNo)) {
				success = false;
				mActivity.showToastDialog("第[%d]张小孩卡身份证号格式不正确，请重新输入。", index + 1);
			} else if (nameIdNoList.contains(idCardNo)) {
				success = false;
				mActivity.showToastDialog("第[%d]张小孩卡身份证号已重复，请重新输入。", index + 1);
			} else {
				Date birthday = IdCardNoHelper.getBirthday(idCardNo);
				if (birthday == null) {
					success = false;
					mActivity.showToastDialog("第[%d]张小孩卡身份证号格式不正确，请重新输入。", index + 1);
				} else {
					// A child is rejected once the date 16 years after the birthday is already in
					// the past.
					Date birthday16 = DateUtilty.addYearsToDate(birthday, 16);
					if (birthday16.before(new Date())) {
						success = false;
						mActivity.showToastDialog("第[%d]个小孩已超过16岁，不能发小孩卡。", index + 1);
					} else if (childInfo.getCardNo() == 0) {
						success = false;
						mActivity.showToastDialog("第[%d]个小孩未添加门禁卡，请先添加门禁卡。", index + 1);
					} else {
						childInfo.setName(name);
						childInfo.setIdCardNo(idCardNo);
						if (!TextUtils.isEmpty(name)) {
							nameIdNoList.add(name);
						}
						nameIdNoList.add(idCardNo);
					}
				}
			}
		}

		return success;
	}

	/**
	 * Needs a chosen guardian and at least one row. Checking stops at the first bad row, so only
	 * one toast appears. The creation chain starts only after every row passes.
	 */
	private void submit() {
		if (mInfo.GuardianLowId == 0) {
			mActivity.showToastDialog("请选择监护人！");
		} else if (mLayoutCards.getChildCount() == 0) {
			mActivity.showToastDialog("请添加小孩卡！");
		} else {
			List<String> nameIdNoList = new ArrayList<String>();
			for (int i = 0; i < mLayoutCards.getChildCount(); i++) {
				if (!submitCardInfo(i, nameIdNoList)) {
					return;
				}
			}
			logoffAndCreateChild(0);
		}
	}

	/**
	 * Logs the click and hides the keyboard before dispatching. Any exception is logged, closes
	 * progress and is shown as a toast.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			hideSoftInput();

			try {
				switch (v.getId()) {
				case R.id.txvName:
					if (mGuardianAdapter != null) {
						new MenuFullScreenDialog(mActivity) {
							@Override
							protected void onDismissed(int resultCode, IntentData resultData) {
								super.onDismissed(resultCode, resultData);
								if (resultCode == Activity.RESULT_OK) {
									ValueText curHouse = (ValueText) resultData.getExtras();
									int lowId = curHouse.getValue(0).intValue();
									// Picking the same guardian changes nothing. A different
									// guardian clears the cards and loads that guardian's
									// children.
									if (mInfo.GuardianLowId != lowId) {
										mInfo.GuardianLowId = lowId;
										mTxvName.setText(curHouse.getFullText());

										mInfo.clearCard();
										loadChildCardInfo();
									}
								}
							}
						}.setAdapter(mGuardianAdapter).setTitle("选择监护人").show();
					}
					break;
				case R.id.btnAddCard:
					mActivity.showProgressDialog("正在设置开卡状态...");
					// The building is set into card-opening state on the server first. The reader
					// opens, on the UI thread, only after the server confirms.
					ConnectHelper.sendMessage(new MAMsg0x0000000A(mInfo.ServerId, mInfo.BuildId, true) {

						@Override
						public boolean onCallbackByMsg(MessageBag backBag) {
							mActivity.closeProgressDialog();

							if (backBag.isError()) {
								mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
							} else {
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showCountDown();
									}
								});
							}
							return true;
						}
					});
					break;
				case R.id.btnOk:
					// This inner catch closes progress and shows a plain failure message, since
					// the creation chain may already have begun.
					try {
						submit();
					} catch (Exception e) {
						L.e(getLogTag("logoffAndCreateChild"), e);
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("开卡失败，请重试！");
					}
					break;
				}
			} catch (Exception e) {
				L.e(getLogTag("click"), e);
				mActivity.closeProgressDialog();
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};
}
