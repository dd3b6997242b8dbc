/*
 * Runs one card action chosen by a string resource id for a renter `ActionItem`. The actions are
 * extend validity, pause, resume, replace cards, return cards and check out, each sent as a server
 * message. `show()` first loads the renter's cards with an SQL query into a main and an attached
 * `CardActionItem`, then renders them on the UI thread; for replace, a guardian lookup runs before
 * that load. The OK button sends `submit()` to one action method. Every action callback hops to
 * the UI thread, closes the progress dialog and toasts the result; on success it also sets
 * `RESULT_OK` and dismisses. In replace mode, each card row can read a new physical card, which is
 * kept in that row's item until `replaceCard` sends both slots.
 */
package com.renteria.view.card_v2;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x0000001D;
import com.renteria.communication.phone.MAMsg0x00000022;
import com.renteria.communication.phone.MAMsg0x00000031;
import com.renteria.communication.phone.MAMsg0x0000004B;
import com.renteria.communication.phone.MAX_CheckOut_RQ;
import com.renteria.unit.DataTable;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.LowPersonnel;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common_v2.ActionItem;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenterCardActionDialog extends BaseTitleDialog {

	private static final String TAG = RenterCardActionDialog.class.getSimpleName();

	protected ActionItem mItem;
	/**
	 * Card whose `CardType` is 0; set by `loadCards`, and an empty placeholder when no such row
	 * exists.
	 */
	private CardActionItem mMainCard;
	/**
	 * Card for any row with a non-zero `CardType`; empty placeholder when no such row exists.
	 */
	private CardActionItem mAttaCard;
	/**
	 * True when the renter's `GuardianID` is greater than 0; widens the accepted card types in
	 * `isValidCard` and the hint in `fillToView`.
	 */
	private boolean mIsChild;
	/**
	 * String resource id of the current action; it is both the dialog title and the switch key in
	 * `submit()` and `show()`.
	 */
	private int mAction;

	private TextView mTxvName;
	private TextView mTxvAction;
	private TextView mTxvValidity;
	private LinearLayout mLayoutCards;
	private TextView mTxvNewValidity;
	private View mBtnValidity;
	/**
	 * Logs each click, then dispatches it. Exceptions are logged here and not passed on, for
	 * example a `ParseException` from `showSetExpireTime`.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			try {
				switch (v.getId()) {
				case R.id.btnOk:
					submit();
					break;
				case R.id.txvNewValidity:
					showSetExpireTime();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	};

	public RenterCardActionDialog(BaseActivity activity, ActionItem cardActionItem, int actionResId) {
		super(activity, R.layout.v2_dialog_renter_card_action);
		mItem = cardActionItem;
		mTxvName = (TextView) findViewById(R.id.txvName);
		mTxvAction = (TextView) findViewById(R.id.txvAction);
		mTxvValidity = (TextView) findViewById(R.id.txvValidity);
		mLayoutCards = (LinearLayout) findViewById(R.id.layoutCards);
		mTxvNewValidity = (TextView) findViewById(R.id.txvNewValidity);
		mBtnValidity = findViewById(R.id.btnValidity);

		View btnOk = findViewById(R.id.btnOk);
		mTxvNewValidity.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
		// Must come after the view lookups and the `mItem` assignment, because `setAction` writes
		// into those views and reads the user name from the item.
		setAction(actionResId);
	}

	public int getAction() {
		return mAction;
	}

	/**
	 * Only the defer action shows the validity button; every other action hides it.
	 */
	public void setAction(int actionResId) {
		mAction = actionResId;
		String actionName = getString(actionResId);
		setTitle(actionName);
		mTxvName.setText(mItem.getUserName());
		mTxvAction.setText("”" + actionName);

		switch (actionResId) {
		case R.string.card_action_defer:
			mBtnValidity.setVisibility(View.VISIBLE);
			break;
		default:
			mBtnValidity.setVisibility(View.GONE);
			break;
		}
	}

	public boolean isReplace() {
		return mAction == R.string.card_action_replace;
	}

	/**
	 * Uses the date currently shown as the picker's starting value; if that text cannot be parsed,
	 * the `ParseException` reaches the click handler.
	 */
	private void showSetExpireTime() throws ParseException {
		Date expireTime = formatDate(mTxvNewValidity.getText().toString());

		new DateTimeDialog(mActivity) {

			@Override
			public CharSequence getTitle() {
				return RenterCardActionDialog.this.getTitle();
			}

			@Override
			protected boolean onDismissing(int resultCode, IntentData resultData) {
				if (resultCode == Activity.RESULT_OK) {
					Date curDate = Calendar.getInstance().getTime();
					Date newExpireTime = getDateTime();

					// A past date toasts the earliest allowed time and returns true instead of
					// accepting the pick. Only an accepted OK writes the new text.
					if (newExpireTime.before(curDate)) {
						mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
						return true;
					}

					RenterCardActionDialog.this.mTxvNewValidity.setText(formatDate(newExpireTime));
				}

				return false;
			}
		}.show(expireTime);
	}

	/**
	 * Returns the current time when the new-validity text is hidden. It returns null after a toast
	 * when the text cannot be parsed or lies in the past, and callers abort on null.
	 */
	private Date getExpireTime() {
		Date expireTime = new Date();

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
		}

		return expireTime;
	}

	private void loadCards() {
		mActivity.showProgressDialog("正在加载卡信息...");

		// Both slots are reset before the query, so a renter with no row of one kind still has a
		// non-null item for `showCardItemToUi` and `replaceCard`.
		mMainCard = new CardActionItem(false);
		mAttaCard = new CardActionItem(true);

		final String serverGuid = DataTable.guid2TableName(mItem.getServerId());
		// Table names are suffixed with the server's table-name form of its id, so each server's
		// data is queried separately.
		final String aTable = String.format("MJAreaAuthorInfo@%s", serverGuid);
		final String cTable = String.format("MJPersonelCardInfo@%s", serverGuid);
		final String extTableO = MAMsg0x00000011.makeExistsTableSql(aTable, cTable);

		StringBuilder sqlBd = new StringBuilder(extTableO);
		sqlBd.append("BEGIN ");
		sqlBd.append("  SELECT DISTINCT CardNo,");
		sqlBd.append("         CardType,");
		sqlBd.append("         CardState,");
		sqlBd.append("         HardWareCardType,");
		// A null `ValidEndTime` is returned as the fixed literal `1899-12-30 23:59:59`, so
		// `EndTime` is never null in the result.
		sqlBd.append("         ISNULL(CONVERT(VARCHAR(19),ValidEndTime,120),'1899-12-30 23:59:59') EndTime,");
		sqlBd.append("         IsEnabled");
		sqlBd.append("  FROM %s A");
		sqlBd.append("       LEFT JOIN %s C ON C.PersonnelID = A.PersonnelID AND A.PersonnelID = %d");
		sqlBd.append("  WHERE C.PersonnelID = %d AND A.AreaID = %d ORDER BY CardType ");
		sqlBd.append("END ");

		// The renter id fills two placeholders, the join condition and the `WHERE`; the area
		// filter uses the build id.
		String sql = String.format(sqlBd.toString(),
				aTable,
				cTable, mItem.getLowPeopleId(), mItem.getLowPeopleId(),
				mItem.getBuildId());

		ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {
				mActivity.closeProgressDialog();

				if (backBag.isError()) {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mActivity.showToastDialog("查询卡信息失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
							dismiss();
						}
					});
				} else {
					DataTable dt = backBag.getValue(1);
					int count = dt.count();

					for (int i = 0; i < count; i++) {
						DataTable.DataRow row = dt.getRow(i);
						long cardNo = row.getLong("CardNo", 0L);
						// A missing `CardType` defaults to 2 and so counts as an attached card.
						// Rows come ordered by `CardType`, so when several rows share a slot, the
						// last one wins.
						int type = row.getInteger("CardType", 2);
						int cardState = row.getInteger("CardState", 0);
						int cardType = row.getInteger("HardWareCardType", 0);
						Date endTime = row.getDate("EndTime");
						boolean isEnabled = row.getBoolean("IsEnabled", false);

						CardActionItem item = new CardActionItem(type != 0);
						item.setCardNo(cardNo);
						item.setType(type);
						item.setState(cardState);
						item.setCardType(cardType);
						item.setEndTime(endTime);
						item.setEnabled(isEnabled);

						if (type == 0) {
							mMainCard = item;
						} else {
							mAttaCard = item;
						}
					}

					// Called from the message callback thread; `showCardItemToUi` moves itself
					// onto the UI thread.
					showCardItemToUi();
				}

				return true;
			}
		});
	}

	/**
	 * Rebuilds both card rows and proposes a new expiry. The base is the later of now and the
	 * current expiry, plus `default_add_months` months, or 1 month if that resource is not an
	 * integer. Example: an expiry two months ahead with a setting of 3 proposes the expiry plus 3
	 * months.
	 */
	private void showCardItemToUi() {

		if (!isMainLooper()) {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showCardItemToUi();
				}
			});

			return;
		}

		try {
			if (mLayoutCards != null) {
				boolean isReplaceCard = isReplace();

				mLayoutCards.removeAllViews();
				addCardView(mMainCard, isReplaceCard);
				addCardView(mAttaCard, isReplaceCard);

				Date curDate = new Date(System.currentTimeMillis());
				Date expireTime = mItem.getExpireTime();
				String strValue = getString(R.string.default_add_months);
				int defMonths = 1;

				try {
					defMonths = Integer.valueOf(strValue);
				} catch (Exception e) {

				}

				if (expireTime != null && expireTime.after(curDate)) {
					curDate = expireTime;
				}

				Date newExpireTime = DateUtilty.addMonthsToDate(curDate, defMonths);

				// The deprecated `Date(0,0,0)` constructor offsets the year by 1900 and rolls day
				// 0 back one day, giving the last day of 1899. An expiry that is null or not after
				// it is shown with the permanent-validity label.
				Date minDate = new Date(0, 0, 0);
				if (expireTime != null && expireTime.after(minDate)) {
					mTxvValidity.setText(formatDate(expireTime));
				} else {
					mTxvValidity.setText("永久有效");
				}

				mTxvNewValidity.setText(formatDate(newExpireTime));
			}
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}

	private void addCardView(CardActionItem item, boolean isReplaceCard) {
		View cardView = View.inflate(mActivity, R.layout.v2_item_card_info, null);
		cardView.setTag(item);

		int viewCount = mLayoutCards.getChildCount();
		item.fillToView(cardView, isReplaceCard);

		// Every card view after the first gets a 10dp top padding to separate it from the one
		// above.
		if (viewCount > 0) {
			cardView.setPadding(0, SystemMethod.dp2px(mActivity, 10), 0, 0);
		}

		mLayoutCards.addView(cardView);
	}

	/**
	 * Sends mode 0 with the chosen expiry. On success, writes that expiry back into `mItem` so the
	 * caller sees the new value after `RESULT_OK`.
	 */
	private void continueCard() {
		final Date expireTime = getExpireTime();
		if (expireTime == null) return;

		mActivity.showProgressDialog("正在延期...");

		ConnectHelper.sendMessage(new MAMsg0x0000001D(0,
				mItem.getServerId(), mItem.getAuthorId(), expireTime) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mActivity.closeProgressDialog();

						if (backBag.isError()) {
							mActivity.showToastDialog("延期失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
						} else {
							mItem.setExpireTime(expireTime);

							mActivity.showToastDialog("延期成功！");
							setResultCode(Activity.RESULT_OK);
							dismiss();
						}
					}
				});

				return true;
			}
		});
	}

	/**
	 * Same message type as extend, with first argument 2 and the current time. On success, marks
	 * the item disabled.
	 */
	private void pauseCard() {
		mActivity.showProgressDialog("正在暂停...");

		ConnectHelper.sendMessage(new MAMsg0x0000001D(
				2, mItem.getServerId(), mItem.getAuthorId(), new Date()) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mActivity.closeProgressDialog();

						if (backBag.isError()) {
							mActivity.showToastDialog("暂停失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
						} else {
							mItem.setEnabled(false);

							mActivity.showToastDialog("暂停成功！");
							setResultCode(Activity.RESULT_OK);
							dismiss();
						}
					}
				});

				return true;
			}
		});
	}

	/**
	 * Same message type with first argument 1 and the current time. On success, marks the item
	 * enabled.
	 */
	private void resumeCard() {
		mActivity.showProgressDialog("正在恢复...");

		ConnectHelper.sendMessage(new MAMsg0x0000001D(
				1, mItem.getServerId(), mItem.getAuthorId(), new Date()) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mActivity.closeProgressDialog();

						if (backBag.isError()) {
							mActivity.showToastDialog("恢复失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
						} else {
							mItem.setEnabled(true);

							mActivity.showToastDialog("恢复成功！");
							setResultCode(Activity.RESULT_OK);
							dismiss();
						}
					}
				});

				return true;
			}
		});
	}

	/**
	 * For each slot, a newly read card takes precedence; otherwise the existing card is kept only
	 * if its number is positive. At least one slot must have been replaced, the main slot must end
	 * up with a non-zero number, and the two slots may not share a number.
	 */
	private void replaceCard() {
		final Date expireTime = getExpireTime();
		if (expireTime == null) return;

		boolean existsReplace = false;
		CardInfo mainCard = null;
		CardInfo attcCard = null;

		if (mMainCard.isReplace()) {
			mainCard = mMainCard.getNewCard();
			existsReplace = true;
		} else if (mMainCard.getCardNo() > 0) {
			mainCard = mMainCard;
		}

		if (mAttaCard.isReplace()) {
			attcCard = mAttaCard.getNewCard();
			existsReplace = true;
		} else if (mAttaCard.getCardNo() > 0) {
			attcCard = mAttaCard;
		}

		if (!existsReplace) {
			mActivity.showToastDialog("请更换新的卡！");
			return;
		}

		if (mainCard == null || mainCard.getCardNo() == 0) {
			mActivity.showToastDialog("第一张卡不能为空，请先更换第一张卡！");
			return;
		}

		if (attcCard != null && mainCard.getCardNo() == attcCard.getCardNo()) {
			mActivity.showToastDialog("第二张卡与第一张卡相同，请重新换卡！");
			return;
		}

		int userType = mItem.getUserType();
		// Mask `0xa` tests bits 1 and 3. For example, user type 2 gives 2 & 0xa = 2, so both cards
		// are enabled; user type 4 gives 0, so with two cards the main card is disabled and the
		// attached card enabled.
		if ((userType & 0xa) != 0) {
			// When a slot was not replaced, `mainCard` is the loaded `CardActionItem` itself, so
			// `enabled()` and `disabled()` change that item's state directly.
			mainCard.enabled();

			if (attcCard != null) {
				attcCard.enabled();
			}

		} else if (attcCard == null) {
			mainCard.enabled();
		} else {
			mainCard.disabled();
			attcCard.enabled();
		}

		mActivity.showProgressDialog("正在换卡...");

		ConnectHelper.sendMessage(new MAMsg0x00000031(
				mItem.getServerId(), mItem.getLowPeopleId(), mainCard, attcCard) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mActivity.closeProgressDialog();

						if (backBag.isError()) {
							mActivity.showToastDialog("换卡失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
						} else {
							mActivity.showToastDialog("换卡成功！");
							setResultCode(Activity.RESULT_OK);
							dismiss();
						}
					}
				});

				return true;
			}
		});
	}

	/**
	 * Sends the renter id with the literal arguments 2 and 0L. On success, sets the item's card
	 * count to 0.
	 */
	private void backCard() {
		mActivity.showProgressDialog("正在退卡...");

		ConnectHelper.sendMessage(new MAMsg0x00000022(mItem.getServerId(),
				mItem.getLowPeopleId(), 2, 0L) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mActivity.closeProgressDialog();

						if (backBag.isError()) {
							mActivity.showToastDialog("退卡失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
						} else {
							mItem.setCardCount(0);

							mActivity.showToastDialog("退卡成功！");
							setResultCode(Activity.RESULT_OK);
							dismiss();
						}
					}
				});

				return true;
			}
		});
	}

	/**
	 * Check-out request keyed by build, house and renter. On success, clears the renter id and
	 * disables the item, so the caller sees an empty slot.
	 */
	private void logoff() {
		mActivity.showProgressDialog("正在退房...");

		ConnectHelper.sendMessage(new MAX_CheckOut_RQ(mItem.getServerId(),
				mItem.getBuildId(), mItem.getHouseId(), mItem.getLowPeopleId()) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mActivity.closeProgressDialog();

						if (backBag.isError()) {
							mActivity.showToastDialog("退房失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
						} else {
							mItem.setLowPeopleId(0);
							mItem.setEnabled(false);

							mActivity.showToastDialog("退房成功！");
							setResultCode(Activity.RESULT_OK);
							dismiss();
						}
					}
				});

				return true;
			}
		});
	}

	private void submit() {
		switch (mAction) {
		case R.string.card_action_defer:
			continueCard();
			break;
		case R.string.card_action_pause:
			int userType = mItem.getUserType();

			// Same `0xa` user-type mask as in `replaceCard`. Those users first see a confirmation
			// that pausing themselves stops them opening doors, and only its OK button runs
			// `pauseCard`.
			if ((userType & 0xa) != 0) {
				new QuestionDialog(mActivity, "确定暂停", "您正在暂停您自己，暂停后无法开门", new QuestionDialog.ButtonStyle("暂停", "取消")) {

					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);

						if (resultCode == Activity.RESULT_OK) {
							pauseCard();
						}
					}
				}.show();
			} else {
				pauseCard();
			}

			break;
		case R.string.card_action_replace:
			replaceCard();
			break;
		case R.string.card_action_resume:
			resumeCard();
			break;
		case R.string.card_action_back:
			backCard();
			break;
		case R.string.card_action_check_out:
			logoff();
			break;
		default:
			break;
		}
	}

	/**
	 * Replace mode chains the guardian lookup before the card load; other actions load cards
	 * directly. Only synchronous exceptions are handled here; server errors are handled in each
	 * callback.
	 */
	@Override
	public void show() {
		super.show();

		if (mAction == R.string.card_action_replace) {

			try {
				getLowPeopleInfo();
			} catch (Exception e) {
				L.e(TAG, e);

				mActivity.closeProgressDialog();
				mActivity.showToastDialog("获取个人信息失败，请重试！");
				dismiss();
			}

		} else {

			try {
				loadCards();
			} catch (Exception e) {
				L.e(TAG, e);

				mActivity.closeProgressDialog();
				mActivity.showToastDialog("加载卡信息失败，请重试！");
				dismiss();
			}
		}
	}

	/**
	 * Builds `{"property":[ObjectExtData → method → [GuardianID int]]}` and addresses the renter
	 * with account key type 1 and the renter id as a string. On success, it sets `mIsChild` and
	 * chains `loadCards`, which opens its own progress dialog. On failure, it closes the progress
	 * dialog and toasts, but leaves this dialog open.
	 */
	private void getLowPeopleInfo() throws JSONException {
		mActivity.showProgressDialog("正在获取个人信息...");

		JSONArray pJson = new JSONArray();// property

		JSONArray mJson = new JSONArray();
		mJson.put(LowPersonnel.createExtDataGet("GuardianID", "int", ""));
		pJson.put(LowPersonnel.createProperty("ObjectExtData", LowPersonnel.createProperty("method", mJson)));

		JSONObject json = new JSONObject();
		json.put("property", pJson);
		String jsonData = json.toString();

		AccountKey accKey = new AccountKey();
		accKey.setType(1);
		accKey.setValue(String.valueOf(mItem.getLowPeopleId()));

		ConnectHelper.sendMessage(new MAMsg0x0000004B(mItem.getServerId(), accKey, jsonData) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {

				if (backBag.isError()) {
					mActivity.closeProgressDialog();

					mActivity.showToastDialog("获取个人信息失败，%s！",
							backBag.getResultDescribe(mItem.getServerId()));
				} else {
					String jsonData = backBag.getValue(1);

					try {
						JSONObject json = new JSONObject(jsonData);

						int guardianId = LowPersonnel.getExtDataResult(json,
								"GuardianID", 0);
						mIsChild = guardianId > 0;

						loadCards();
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
	 * Wraps a loaded `CardInfo` with its row's views and an optional newly read card.
	 * `mIsAttachCard` decides which card types a read may accept and which type the new card is
	 * given.
	 */
	private class CardActionItem extends CardInfo {

		private boolean mIsAttachCard;
		private CardInfo mNewCard;

		private TextView mTxvCardType;
		private TextView mTxvCardState;
		private TextView mTxvNewCardType;
		private TextView mTxvNewCardTime;
		private boolean mIsEnabled;

		public boolean isEnabled() {
			return mIsEnabled;
		}

		public CardActionItem setEnabled(boolean b) {
			mIsEnabled = b;
			return this;
		}

		/**
		 * A negative card type gives an empty label. A disabled card reads as paused. An enabled
		 * card whose end time is not before now reads as paused when its state is 7, and as normal
		 * otherwise; any other enabled card reads as expired.
		 */
		public String getStateDesc() {
			if (getCardType() < 0) return "";

			if (isEnabled()) {
				Date endTime = getEndTime();

				if (endTime != null && !endTime.before(new Date())) {
					return getState() == 7 ? "暂停" : "正常";
				} else {
					return "已过期";
				}
			} else {
				return "暂停";
			}
		}

		public CardInfo getNewCard() {
			return mNewCard;
		}

		public boolean isReplace() {
			return mNewCard != null;
		}

		public CardActionItem(boolean isAttachCard) {
			mIsAttachCard = isAttachCard;
		}

		/**
		 * Hides the keyboard, then asks the server to set the building's card-opening state. Only
		 * on success does it open the card-reading dialog.
		 */
		private void readCardNo() {
			RenterCardActionDialog.this.hideSoftInput();

			mActivity.showProgressDialog("正在设置开卡状态...");

			ConnectHelper.sendMessage(new MAMsg0x0000000A(mItem.getServerId(), mItem.getBuildId(), true) {

				@Override
				public boolean onCallbackByMsg(final MessageBag backBag) {
					mActivity.closeProgressDialog();

					if (backBag.isError()) {
						mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
					} else {
						CardActionItem.this.showCountDown();
					}

					return true;
				}
			});
		}

		/**
		 * `isValidCard` rejects a card when `checkCardType` names a required type, shown in the
		 * toast, and also rejects a non-temporary card already bound to a renter.
		 */
		private void showCountDown() {

			if (Looper.myLooper() != Looper.getMainLooper()) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CardActionItem.this.showCountDown();
					}
				});
				return;
			}

			try {
				new ReadCardDialog(RenterCardActionDialog.this.mActivity) {

					@Override
					protected View getTipView() {
						return getDefTipView(RenterCardActionDialog.this.mItem.getBuildName());
					}

					@Override
					protected boolean isValidCard(CardInfo card) {
						String validCard = card.checkCardType(RenterCardActionDialog.this.mIsChild
								|| LoginHelper.isAssistManage(), CardActionItem.this.mIsAttachCard);

						if (!TextUtils.isEmpty(validCard)) {
							mActivity.showToastDialog("该卡类型不匹配，请刷[%s]！", validCard);
						} else if (!card.isTemporary() && card.getLowPeopleId() > 0) {
							mActivity.showToastDialog("该卡已被使用，请换张卡试试！");
						} else {
							return true;
						}

						return false;
					}

					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);

						if (resultCode == Activity.RESULT_OK) {
							// The copied type is overwritten just below: a main slot always gets
							// type 0 and an attached slot type 2, while the valid days carry over
							// from the old card.
							mNewCard = resultData.getExtras();
							mNewCard.setType(CardActionItem.this.getType());
							mNewCard.setValidDays(CardActionItem.this.getValidDays());

							if (mIsAttachCard) {
								mNewCard.setType(2);
							} else {
								mNewCard.setType(0);
							}

							CardActionItem.this.showNewCardInfo();
						}
					}
				}.show();
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}

		/**
		 * Caches the row's views on the item so that `showNewCardInfo` can update them later. The
		 * hint lists type 0 for an attached slot, types 3 and 0 for a child or assist manager, and
		 * type 3 otherwise. The replace section and its read button are wired only in replace
		 * mode.
		 */
		public void fillToView(View view, boolean isReplaceCard) {
			mTxvCardType = (TextView) view.findViewById(R.id.txvCardType);
			mTxvCardState = (TextView) view.findViewById(R.id.txvCardState);
			mTxvNewCardType = (TextView) view.findViewById(R.id.txvNewCardType);
			mTxvNewCardTime = (TextView) view.findViewById(R.id.txvNewCardTime);

			mTxvCardType.setText(getCardTypeDesc());
			mTxvCardState.setText(getStateDesc());
			if (mIsAttachCard) {
				mTxvNewCardType.setHint(CardInfo.getCardTypeDesc(0));
			} else if (mIsChild || LoginHelper.isAssistManage()) {
				mTxvNewCardType.setHint(CardInfo.getCardTypeDesc(3, 0));
			} else {
				mTxvNewCardType.setHint(CardInfo.getCardTypeDesc(3));
			}

			if (isReplaceCard) {
				View layoutReplaceCard = view.findViewById(R.id.layoutReplaceCard);
				View lineDivider = view.findViewById(R.id.lineDivider);
				
				layoutReplaceCard.setVisibility(View.VISIBLE);
				lineDivider.setVisibility(View.VISIBLE);

				View btnGetCardInfo = view.findViewById(R.id.btnGetCardInfo);

				btnGetCardInfo.setOnClickListener(new DismissView.OnOneClick() {

					@Override
					public void onOneClick(View v) {
						RenterCardActionDialog.this.saveUseLog("Click", v);
						CardActionItem.this.readCardNo();
					}
				});
			}
		}

		/**
		 * Shows the new card's type and the current time as its read time, posting itself to the
		 * UI thread when called off it. Display exceptions are ignored.
		 */
		private void showNewCardInfo() {

			if (RenterCardActionDialog.this.isMainLooper()) {

				try {
					mTxvNewCardType.setText(mNewCard.getCardTypeDesc());
					mTxvNewCardTime.setText(RenterCardActionDialog.this.formatTime(new Date()));
				} catch (Exception e) {
				}
			} else {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CardActionItem.this.showNewCardInfo();
					}
				});
			}
		}
	}
}
