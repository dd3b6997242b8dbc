/*
 * Edits the fee items of one building and saves them back to the server. The building comes either
 * from BuildHouseHelper's reload in show(), matched against the server id and build id given to
 * the constructor, or from the user's choice in the building menu. The fee list is then fetched
 * from "bill/GetBuildingFee/" on a background task. _itemDatas is the state all parts share: the
 * load task fills it, the add and delete dialogs change it, reloadItemUi redraws the rows from it,
 * and saveConfig posts it to "bill/SetBuildingFee/". mIsChanged records unsaved edits so that
 * onDismissing can ask before the dialog closes.
 */
package com.renteria.view.expenses_v2;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildFeeConfigEditDialog extends BaseTitleDialog implements View.OnClickListener, IAmountChanged {

	/**
	 * The building being edited. It starts empty, and so invalid, which makes the first show()
	 * resolve it through the helper.
	 */
	private BuildData mData;
	/**
	 * Set by onAmountChanged, cleared on each show() and after a save that throws nothing;
	 * onDismissing reads it to decide whether to prompt.
	 */
	private boolean mIsChanged;
	
	private BuildHouseHelper mBuildHelper;
	
	private TextView _txvBuild;
	private LinearLayout _layoutItems;
	
	private String _serverId;
	private int _buildId;
	
	/**
	 * Names act as keys in this list: findFeeConfigItem looks items up by name, and
	 * addFeeConfigItem merges entries that share one.
	 */
	private List<CustomFeeInfo> _itemDatas;
	
	/**
	 * Only wires views and click listeners; no data is loaded until show().
	 */
	public BuildFeeConfigEditDialog(BaseActivity activity, String serverId, 
			int buildId) {
		super(activity, R.layout.v2_dialog_build_fee_config_edit);
		setTitle("修改费用");
		this._itemDatas = new ArrayList<CustomFeeInfo>();
		this.mData = new BuildData();
		this.mBuildHelper = new BuildHouseHelper(mActivity, false);
		this._serverId = serverId;
		this._buildId = buildId;
		View layoutBuild = findViewById(R.id.layoutBuild);
		_txvBuild = (TextView)findViewById(R.id.txvBuild);
		_layoutItems = (LinearLayout)findViewById(R.id.layoutItems);
		View btnOk = findViewById(R.id.btnOk);
		layoutBuild.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}
	
	@Override
	public void onAmountChanged() {
		mIsChanged = true;
	}

	/**
	 * mIsChanged is reset on every show. If a building is already known, only its fees are
	 * reloaded; otherwise the helper reloads buildings first, and its onLoading returns whether a
	 * candidate matches the constructor's server id and build id.
	 */
	@Override
	public void show() {
		super.show();
		mIsChanged = false;
		if (mData.isValid()) {
			loadOtherFeeItem();
		} else {
			mBuildHelper.reloadBuild(false, new BuildHouseHelper.BuildLoad() {
				@Override
				public boolean onLoading(AreaInfo build) {
					return build.isSame(_serverId, _buildId);
				}
				
				@Override
				public void onLoaded() {
					super.onLoaded();
					mData.ServerId = mBuildHelper.getServerId();
					mData.BuildId = mBuildHelper.getBuildId();
					mData.BuildName = mBuildHelper.getBuildName();
					// The label update is posted to the UI thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_txvBuild.setText(mData.BuildName);
						}
					});
					if (mData.isValid()) {
						loadOtherFeeItem();
					} else {
						// No fee load follows to close the activity's progress dialog, so it is
						// closed here.
						mActivity.closeProgressDialog();
					}
				}
			});
		}
	}

	/**
	 * Handles clicks by view id. Delete icons carry the fee name as their tag, and btnAddMore is
	 * the id reloadItemUi gives to the add row. Any exception is logged and swallowed.
	 */
	@Override
	public void onClick(View v) {
		saveUseLog("Click", v);
		try {
			switch (v.getId()) {
			case R.id.btnOk:
				saveConfig();
				break;
			case R.id.layoutBuild:
				// Choosing another building overwrites mData and reloads its fees, which clears
				// the list. mIsChanged is left as it was.
				mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
					@Override
					public boolean onChanged(AreaInfo newBuild) {
						if (newBuild != null) {
							mData.ServerId = newBuild.getServerId();
							mData.BuildId = newBuild.getId();
							mData.BuildName = newBuild.getName();
							_txvBuild.setText(mData.BuildName);
							if (mData.isValid()) {
								loadOtherFeeItem();
							}
						}
						return true;
					}
				});
				break;
			case R.id.btnAddMore: {
				String[] names = new String[_itemDatas.size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = _itemDatas.get(i).getName();
				}
				new BuildFeeConfigAddDialog(mActivity, names) {
					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);
						if (resultCode == Activity.RESULT_OK) {
							// The result's extras are cast to CustomFeeInfo and appended with add,
							// not merged by name.
							CustomFeeInfo feeInfo = (CustomFeeInfo)resultData.getExtras();
							_itemDatas.add(feeInfo);
							BuildFeeConfigEditDialog.this.onAmountChanged();
							reloadItemUi();
						}
					}
				}.show();
				break;
			}
			case R.id.imgIcon: {
				// The tag was set to the fee name in createConfigItemData. After confirmation, the
				// item is removed by looking that name up.
				final String name = String.valueOf(v.getTag());
				new QuestionDialog(mActivity, "确认账单", 
						String.format("您是否要删除%s", name), 
						new QuestionDialog.ButtonStyle("删除", "取消")) {
					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);
						if (resultCode == Activity.RESULT_OK) {
							CustomFeeInfo delItem = findFeeConfigItem(name);
							if (delItem != null) {
								_itemDatas.remove(delItem);
								BuildFeeConfigEditDialog.this.onAmountChanged();
								reloadItemUi();
							}
						}
					}
				}.show();
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			L.e("onClick", e);
		}
	}

	/**
	 * A true result is returned while changes are unsaved, and the prompt is shown instead.
	 * Confirming it clears mIsChanged and calls dismiss() again, and that second call reaches
	 * super.onDismissing.
	 */
	@Override
	protected boolean onDismissing(int resultCode, IntentData resultData) {
		boolean isCancel = false;
		if (mIsChanged) {
			// Unsaved changes: ask first instead of closing
			showDismissedTip();
			isCancel = true;
		} else {
			isCancel = super.onDismissing(resultCode, resultData);
		}
		return isCancel;
	}
	
	private void showDismissedTip() {
		new QuestionDialog(mActivity, "确定退出", 
				"您修改的数据未保存，要退出吗", 
				new QuestionDialog.ButtonStyle("退出", "取消")) {
			@Override
			protected void onDismissed(int resultCode,
					IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				if (resultCode == Activity.RESULT_OK) {
					BuildFeeConfigEditDialog.this.mIsChanged = false;
					BuildFeeConfigEditDialog.this.dismiss();
				}
			}
		}
		.show();
	}
	
	/**
	 * The list is cleared before the request, so after a failed load only the add row is shown.
	 * The request sends serviceId and buildingId, the id as a string (BuildId 12 becomes "12"). An
	 * empty response adds no items and raises no error. Any exception becomes the message returned
	 * to onPostExecute, which shows it as a toast.
	 */
	private void loadOtherFeeItem() {
		_itemDatas.clear();
		mActivity.showProgressDialog("正在加载费用配置...");
		new AsyncTask<Void, Void, String>() {
			
			// Holds the outer dialog so the background thread can call its synchronized
			// addFeeConfigItem.
			private BuildFeeConfigEditDialog _dialog = BuildFeeConfigEditDialog.this;
			
			private void addFeeConfigItem(JSONArray feeArray) {
				JSONObject feeObj; 
				for (int i = 0; i < feeArray.length(); i++) {
					// Entries that are not JSON objects give null and are skipped.
					feeObj = feeArray.optJSONObject(i);
					if (feeObj != null) {
						_dialog.addFeeConfigItem(new CustomFeeInfo(feeObj));
					}
				}
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				reloadItemUi();
				mActivity.closeProgressDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				String errorTip = null;
				try {
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("serviceId", mData.ServerId);
						jsonObj.put("buildingId", String.valueOf(mData.BuildId));
					} catch (Exception e) {
						L.e("createJson", e);
					}
					String result = PrintServerHelper.getResponseResult(
							BuildFeeConfigEditDialog.this, "bill/GetBuildingFee/", 
							jsonObj.toString());
					if (!TextUtils.isEmpty(result)) {
						addFeeConfigItem(new JSONArray(result));
					}
				} catch (Exception e) {
					L.e("GetBuildingFee", e);
					errorTip = String.format("加载费用配置失败，%s", e.getMessage());
				}
				return errorTip;
			}

			@Override
			protected void onPostExecute(String result) {
				reloadItemUi();
				mActivity.closeProgressDialog();
				if (!TextUtils.isEmpty(result)) {
					mActivity.showToastDialog(result);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Returns the first item whose name equals the given one; a null or empty name returns null at
	 * once.
	 */
	private CustomFeeInfo findFeeConfigItem(String name) {
		CustomFeeInfo feeItem = null;
		if (!TextUtils.isEmpty(name)) {
			for (CustomFeeInfo configItem : _itemDatas) {
				if (name.equals(configItem.getName())) {
					feeItem = configItem;
					break;
				}
			}
		}
		return feeItem;
	}
	
	/**
	 * Duplicates merge by name: a later entry overwrites the start, end, price, max and unit of
	 * the earlier item rather than adding a second row. Synchronized because the load task calls
	 * it from a background thread.
	 */
	public synchronized void addFeeConfigItem(CustomFeeInfo feeInfo) {
		CustomFeeInfo curItem = findFeeConfigItem(feeInfo.getName());
		if (curItem != null) {
			curItem.setStart(feeInfo.getStart());
			curItem.setEnd(feeInfo.getEnd());
			curItem.setPrice(feeInfo.getPrice());
			curItem.setMax(feeInfo.getMax());
			curItem.setUnit(feeInfo.getUnit());
		} else {
			_itemDatas.add(feeInfo);
		}
	}
	
	/**
	 * All rows are rebuilt from _itemDatas, then the add row is appended with 70dp bottom padding.
	 */
	private void reloadItemUi() {
		_layoutItems.removeAllViews();
		View convertView;
		for (CustomFeeInfo configItem : _itemDatas) {
			convertView = createConfigItemData(configItem);
			_layoutItems.addView(convertView);
		}
		convertView = View.inflate(mActivity, R.layout.v2_item_custom_fee_config_add, null);
		convertView.setId(R.id.btnAddMore);
		convertView.setOnClickListener(this);
		convertView.setPadding(0, 0, 0, 
				SystemMethod.dp2px(mActivity, 70));
		// The 10dp top margin on the add row applies only when fee rows sit above it; with an
		// empty list, none is set.
		if (_layoutItems.getChildCount() > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, SystemMethod.dp2px(mActivity, 10), 0, 0);
			convertView.setLayoutParams(params);
		}
		_layoutItems.addView(convertView);
	}
	
	/**
	 * Without a valid building, only a toast is shown. The request posts every item's config JSON
	 * under "fee". The server's response is ignored: success means no exception was thrown, and it
	 * sets RESULT_OK and dismisses.
	 */
	private void saveConfig() {
		if (!mData.isValid()) {
			mActivity.closeProgressDialog();
			mActivity.showToastDialog("请先选择楼栋");
		} else {
			mActivity.showProgressDialog("正在保存费用配置...");
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onCancelled() {
					super.onCancelled();
					mActivity.closeProgressDialog();
				}
				
				@Override
				protected String doInBackground(Void... params) {
					String errorTip = null;
					try {
						JSONObject jsonObj = new JSONObject();
						try {
							JSONArray feeArray = new JSONArray();
							for (CustomFeeInfo configItem : _itemDatas) {
								feeArray.put(configItem.toConfigJsonObject());
							}
							jsonObj.put("serviceId", mData.ServerId);
							jsonObj.put("buildingId", String.valueOf(mData.BuildId));
							jsonObj.put("fee", feeArray);
						} catch (Exception e) {
							L.e("createJson", e);
						}
						PrintServerHelper.getResponseResult(
								BuildFeeConfigEditDialog.this, "bill/SetBuildingFee/", 
								jsonObj.toString());
						// Clearing the flag before onPostExecute calls dismiss() keeps
						// onDismissing from showing the unsaved-changes prompt.
						mIsChanged = false;
					} catch (Exception e) {
						L.e("SetBuildingFee", e);
						errorTip = String.format("保存费用配置失败，%s", e.getMessage());
					}
					return errorTip;
				}

				@Override
				protected void onPostExecute(String result) {
					mActivity.closeProgressDialog();
					if (TextUtils.isEmpty(result)) {
						setResultCode(Activity.RESULT_OK);
						dismiss();
					} else {
						mActivity.showToastDialog(result);
					}
				}
				
			}.execute();
		}
	}
	
	/**
	 * Builds one editable row. Water and electricity rows hide their delete icon with INVISIBLE,
	 * so they still take up space and the rows stay aligned.
	 */
	private View createConfigItemData(final CustomFeeInfo configItem) {
		View convertView = View.inflate(mActivity, R.layout.v2_item_custom_fee_config_edit, null);
		View imgIcon = convertView.findViewById(R.id.imgIcon);
		TextView txvName = (TextView)convertView.findViewById(R.id.txvName);
		EditText edtValue = (EditText)convertView.findViewById(R.id.edtValue);
		TextView txvUnit = (TextView)convertView.findViewById(R.id.txvUnit);
		// The field's tag holds its attached watcher; any earlier one is removed so that only one
		// watcher is attached.
		if ((edtValue.getTag() != null) && 
				(edtValue.getTag() instanceof TextWatcher)) {
			edtValue.removeTextChangedListener((TextWatcher)edtValue.getTag());
		}
		String name = configItem.getName();
		// Water and electricity fees cannot be deleted
		if (("水费".equals(name)) || ("电费".equals(name))) {
			imgIcon.setVisibility(View.INVISIBLE);
		} else {
			imgIcon.setVisibility(View.VISIBLE);
		}
		txvName.setText(name);
		// The price is shown with one decimal; for example, 1.25 shows as "1.3".
		edtValue.setText(String.format("%.1f", configItem.getPrice()));
		txvUnit.setText(String.format("元/%s", configItem.getUnit()));
		imgIcon.setTag(name);
		imgIcon.setOnClickListener(this);
		// The watcher is attached after setText, so filling in the field does not count as a
		// change.
		FeeValueWatcher valueChanged = new FeeValueWatcher(edtValue, configItem, 
				this);
		edtValue.addTextChangedListener(valueChanged);
		edtValue.setTag(valueChanged);
		return convertView;
	}
	
	/**
	 * isValid needs a non-empty ServerId and a positive BuildId; for example, BuildId 0 is
	 * invalid.
	 */
	static private class BuildData {
		
		public String ServerId;
		public int BuildId;
		public String BuildName;
		
		public boolean isValid() {
			return (!TextUtils.isEmpty(ServerId)) && (BuildId > 0);
		}
		
		public void clear() {
			ServerId = null;
			BuildId = 0;
			BuildName = null;
		}
	}
}
