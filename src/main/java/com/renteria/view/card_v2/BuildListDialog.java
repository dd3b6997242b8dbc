/*
 * A picker dialog lists the buildings that BuildHouseHelper.getManageBuilds returns and hands back
 * the one the user taps. Each show() empties the list and opens a progress dialog. The load
 * callback closes it, fills and sorts the adapter, then posts the refresh to the UI thread. A tap
 * stores the row's AreaInfo as result data with RESULT_OK and dismisses.
 */
package com.renteria.view.card_v2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.expand.util.IntentData;
import com.renteria.communication.message.AreaInfo;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.List;

/** 列出当前管理员有权限的楼栋列表 */
public class BuildListDialog extends BaseTitleDialog {
	private ListView mListView;
	/**
	 * Each row pairs an AreaInfo with its name as display text, and the click handler reads that
	 * AreaInfo back by position.
	 */
	public ValueTextAdapter mBuildDatas;
	
	public BuildListDialog(BaseActivity activity) {
		super(activity, 0);
		mListView = new ListView(mActivity);
		mListView.setOnItemClickListener(new DismissView.OnOneItemClick() {
			@Override public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The value comes back as the AreaInfo that show() stored for this row.
				AreaInfo buildInfo = mBuildDatas.getValue(position, null);
				saveUseLog("Click", buildInfo.getName());
				setResultCode(Activity.RESULT_OK);
				setResultData(new IntentData(buildInfo));
				dismiss();
			}
		});
		
		addView(mListView);
		mBuildDatas = new ValueTextAdapter(mActivity);
		mListView.setAdapter(mBuildDatas);
	}
	
	@Override
	public void show() {
		super.show();
		// The list is emptied and redrawn before loading, so buildings from an earlier show() are
		// not visible while the new request runs.
		mBuildDatas.clear();
		mBuildDatas.notifyDataSetChanged();
		mActivity.showProgressDialog("正在加载楼栋列表...");
		BuildHouseHelper.getManageBuilds(false, new BuildHouseHelper.IGetBuildInfos() {
			@Override
			public void onCallback(List<AreaInfo> buildInfos, String errorMsg) {
				mActivity.closeProgressDialog();
				if (!TextUtils.isEmpty(errorMsg)) {
					mActivity.showToastDialog("获取楼栋列表失败，%s！", errorMsg);
				}
				// Rows are appended in the order received; the sort below fixes the displayed
				// order.
				for (AreaInfo buildInfo : buildInfos) {
					mBuildDatas.add(new ValueText(buildInfo, buildInfo.getName()));
				}
				mBuildDatas.sort(new BuildHouseHelper.BuildComparator());
				// Only the redraw is posted to the UI thread; the adapter was filled and sorted in
				// the callback.
				mActivity.runOnUiThread(new Runnable() {
					@Override public void run() {
						mBuildDatas.notifyDataSetChanged();
					}
				});
			}
		});
	}
}
