/*
 * Full-screen list dialog that shows a ValueTextAdapter and returns the tapped item. A tap sets
 * RESULT_OK with the item wrapped in IntentData and then dismisses, so onDismissed overrides
 * receive the item as the extras. A DataSetObserver on the adapter switches between the list and a
 * no-data layout. With the reload option, a footer button asks the adapter to reload, and the next
 * data change clears the reloading flag.
 */
package com.renteria.view.common;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

/**
 * 全屏下拉列表框
 */
public class MenuFullScreenDialog extends BaseTitleDialog {

	private ValueTextAdapter mAdapter;
	/**
	 * Blocks repeated reload taps until the adapter reports a change or reload throws.
	 */
	private boolean mIsReloading;
	private ListView mLsvResult;
	private boolean mIsShowReload;
	private View mLayoutNoData;
	/**
	 * Runs only when the adapter reports a change; setAdapter itself does not update the no-data
	 * layout.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateNoDataVisibility();
			super.onChanged();
		}
	};

	public ValueTextAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Moves the observer from the old adapter to the new one, so a replaced adapter no longer
	 * drives this dialog; passing null empties the list.
	 */
	public MenuFullScreenDialog setAdapter(ValueTextAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mLsvResult.setAdapter(mAdapter);
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		return this;
	}

	public MenuFullScreenDialog(BaseActivity activity) {
		this(activity, false);
	}

	public MenuFullScreenDialog(BaseActivity activity, boolean showReload) {
		super(activity, R.layout.dialog_menu_full_screen);
		mIsShowReload = showReload;
		mLayoutNoData = findViewById(R.id.layoutNoData);
		mLsvResult = (ListView) findViewById(R.id.lsvResult);

		mLsvResult.setVerticalScrollBarEnabled(false);
		mLsvResult.setHorizontalScrollBarEnabled(false);
		mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
			@Override
			public void onOneItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ValueTextAdapter adapter = getAdapter();
				if (adapter != null) {
					ValueText item = adapter.getItem(position);
					saveUseLog("Click", item.getFullText());
					setResultCode(Activity.RESULT_OK);
					setResultData(new IntentData(item));
				} else {
					saveUseLog("Click", view);
				}
				// Dismisses even with no adapter, in which case no result is set here.
				dismiss();
			}
		});
		if (mIsShowReload) {
			View footItem = View.inflate(mActivity,
					R.layout.item_menu_full_screen_foot, null);
			mLsvResult.addFooterView(footItem);
			View btnReload = footItem.findViewById(R.id.btnReload);
			btnReload.setOnClickListener(new DismissView.OnOneClick() {
				@Override
				public void onOneClick(View v) {
					saveUseLog("Click", v);
					if (!mIsReloading) {
						mIsReloading = true;
						try {
							if (mAdapter != null)
								mAdapter.reload();
						} catch (Exception e) {
							// Clearing the flag after a failure lets the user tap reload again.
							mIsReloading = false;
							L.e("MenuFullScreenDialog.btnReload.onClick", e);
						}
					}
				}
			});
		}
	}

	private void updateNoDataVisibility() {
		mIsReloading = false;
		try {
			if (mAdapter != null && mAdapter.getCount() > 0) {
				mLayoutNoData.setVisibility(View.GONE);
				mLsvResult.setVisibility(View.VISIBLE);
			} else {
				// With reload enabled, an empty list stays visible so its footer reload button can
				// still be reached.
				if (!mIsShowReload) {
					mLayoutNoData.setVisibility(View.VISIBLE);
					mLsvResult.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			L.e("MenuFullScreenDialog.updateNoDataVisibility", e);
		}
	}
}
