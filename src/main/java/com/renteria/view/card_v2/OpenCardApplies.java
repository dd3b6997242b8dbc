/*
 * Shows a dialog listing pending card-opening applications for the current phone and lets the user
 * approve or reject each one. Opening the dialog starts a background load: managed buildings are
 * fetched first and indexed in mBuildInfos by server id and build id. The applications are then
 * requested, and only those whose building is in that index are kept. Results and removals are
 * posted through mMsgHandler and applied to the adapter in onHandleMessage. Approving opens
 * OpenCardFromApply and deletes the application only after that dialog reports RESULT_OK;
 * rejecting deletes it at once.
 */
package com.renteria.view.card_v2;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.OpenCardApplyInfo;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.communication.phone.MAMsg0x0000001F;
import com.renteria.communication.phone.MAMsg0x00000020;
import com.renteria.unit.DoorKey;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.card.OpenCardAdapter;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpenCardApplies extends BaseTitleDialog {
    /**
     * Message codes posted through mMsgHandler and handled in onHandleMessage. A refresh carries
     * either a list of applications or no object; a delete carries the single item to drop.
     */
    private static final int WHAT_REFRESH_APPLIES = 2;
    private static final int WHAT_DELETE_APPLY = 1;

    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
    /**
     * Managed buildings keyed by DoorKey.toBase64(serverId, buildId). It is filled in onRefresh
     * before reloadOpenCardApply runs, and reloadOpenCardApply uses it to drop requests for
     * buildings not in it and to attach each kept request's AreaInfo.
     */
    private HashMap<String, AreaInfo> mBuildInfos = new HashMap<>();
    private View mLayoutNoData;
    private ListView mListView;
    private OpenCardAdapter mAdapter;

    public OpenCardApplies(BaseActivity activity) {
        super(activity, R.layout.dialog_query_result);
        setTitle(getString(R.string.open_card_applies_title));

        mLayoutNoData = findViewById(R.id.layoutNoData);
        mListView = (ListView) findViewById(R.id.lsvResult);
        mAdapter = new OpenCardAdapter(getContext());
        mAdapter.setOnClickListener(new OpenCardAdapter.OnClickListener() {
            @Override
            public void onClick(int position, boolean isAgree) {
                OpenCardApplyInfo openCardItem = mAdapter.getItem(position);
                if (isAgree) {
                    showOpenCardDialog(openCardItem);
                } else {
                    deleteOpenCardApply(openCardItem);
                }
            }
        });

        mListView.setAdapter(mAdapter);
    }

    // 同意添加对应的账号
    private void showOpenCardDialog(OpenCardApplyInfo applyInfo) {
        // The anonymous subclass reads the protected mApplyInfo of the new dialog, which is the
        // same applyInfo passed in, so a successful card opening removes exactly that application.
        new OpenCardFromApply(mActivity, applyInfo) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);

                // Closing the dialog without RESULT_OK leaves the application in the list.
                if (resultCode == Activity.RESULT_OK) {
                    deleteOpenCardApply(mApplyInfo);
                }
            }
        }.show();
    }

    private void deleteOpenCardApply(final OpenCardApplyInfo applyInfo) {
        // Sends the delete request for the application's id. On reply, the same object is posted
        // as WHAT_DELETE_APPLY, so the row is dropped in onHandleMessage.
        MAMsg0x0000001F close = new MAMsg0x0000001F(applyInfo.getId()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mMsgHandler.sendMessage(WHAT_DELETE_APPLY, applyInfo);
                return true;
            }
        };

        ConnectHelper.sendMessage(close);
    }

    /**
     * Replies can arrive in several pages. Each page is gathered off the UI thread. Only the page
     * marked isEnd, or an error reply, posts the refresh that shows the list and closes the
     * progress dialog.
     */
    private void reloadOpenCardApply() {
        mActivity.showProgressDialog("正在加载开卡申请...");

        try {
            // The pages of this load replace the adapter's list in one step, on the UI thread.
            MAMsg0x00000020 applies = new MAMsg0x00000020(ConnectHelper.getPhoneNo()) {
                private final List<OpenCardApplyInfo> mPages = new ArrayList<OpenCardApplyInfo>();

                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    // On an error reply the pages gathered so far are still posted, so the
                    // progress dialog closes and rows from earlier pages are shown.
                    if (backBag.isError()) {
                        mActivity.showToastDialog("获取开卡申请失败，%s！", backBag.getResultDescribe());
                        mMsgHandler.sendMessage(WHAT_REFRESH_APPLIES, mPages);
                    } else {
                        // Slot 1 of a successful reply holds this page's requests.
                        List<OpenCardRequest> openCardRequests = (List<OpenCardRequest>) backBag.getValue(1);
                        List<OpenCardApplyInfo> applies = new ArrayList<OpenCardApplyInfo>();

                        for (OpenCardRequest openCardRequest : openCardRequests) {
                            // Uses the same key form as onRefresh, so a request is kept only when
                            // both its server id and its build id match a managed building; a
                            // request from any other building is skipped and never shown.
                            String buildKey = DoorKey.toBase64(openCardRequest.getServerId(), openCardRequest.getBuildId());
                            if (mBuildInfos.containsKey(buildKey)) {
                                AreaInfo buildInfo = mBuildInfos.get(buildKey);
                                applies.add(new OpenCardApplyInfo(openCardRequest, buildInfo));
                            }
                        }

                        mPages.addAll(applies);
                        if (backBag.isEnd()) {
                            mMsgHandler.sendMessage(WHAT_REFRESH_APPLIES, mPages);
                        } else {
                            // Shows the progress dialog again between pages; only the final
                            // refresh closes it.
                            mActivity.showProgressDialog("正在加载开卡申请...");
                        }
                    }

                    return true;
                }
            };

            ConnectHelper.sendMessage(applies);
        } catch (Exception ex) {
            L.e(getClass().getSimpleName(), ex);
            // Construction or sending failed, so no refresh will be posted; the progress dialog is
            // closed here instead.
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("获取开卡申请列表失败，请重试或联系客服！");
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_DELETE_APPLY:
                // This is the object posted by deleteOpenCardApply, taken from mAdapter.getItem,
                // so remove targets the row that was clicked.
                OpenCardApplyInfo apply = (OpenCardApplyInfo) msg.obj;
                mAdapter.remove(apply);
                mAdapter.notifyDataSetChanged();
                break;
            case WHAT_REFRESH_APPLIES:
                // A refresh without an object, posted when the building load fails, keeps the
                // current rows and only updates visibility and the progress dialog.
                if (msg.obj != null) {
                    mAdapter.clear();
                    mAdapter.appendData((List<OpenCardApplyInfo>) msg.obj);
                }
                mAdapter.notifyDataSetChanged();
                // Switches between the empty-state layout and the list; for example, a final page
                // with 0 matching requests shows layoutNoData.
                if (mAdapter.getCount() > 0) {
                    mLayoutNoData.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mLayoutNoData.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                mActivity.closeProgressDialog();
                break;
        }

        // The base handler runs after the local cases, including for codes not handled here.
        super.onHandleMessage(msg);
    }

    @Override
    public void show() {
        super.show();

        // The load runs on a new thread after the dialog is shown. Every show() starts a fresh
        // load, and exceptions from it are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onRefresh();
                } catch (Exception e) {
                    L.e("OpenCardApplies.show", e);
                }
            }
        }).start();
    }

    private void onRefresh() {
        mActivity.showProgressDialog("正在加载楼栋信息...");

        try {
            BuildHouseHelper.getManageBuilds(false, new BuildHouseHelper.IGetBuildInfos() {
                @Override
                public void onCallback(List<AreaInfo> buildInfos, String error) {
                    // On error, a refresh without a list is posted to close the progress dialog.
                    // The method does not return here, so it still rebuilds mBuildInfos from
                    // buildInfos and goes on to load the applications.
                    if (!TextUtils.isEmpty(error)) {
                        mActivity.showToastDialog("获取楼栋信息失败，%s！", error);
                        mMsgHandler.sendMessage(WHAT_REFRESH_APPLIES);
                    }

                    // Cleared first so that a repeated load does not keep buildings from an
                    // earlier one.
                    mBuildInfos.clear();
                    for (AreaInfo areaInfo : buildInfos) {
                        String buildKey = DoorKey.toBase64(areaInfo.getServerId(), areaInfo.getId());
                        mBuildInfos.put(buildKey, areaInfo);
                    }

                    // Applications are requested only after the index is built, because the filter
                    // in reloadOpenCardApply depends on it.
                    reloadOpenCardApply();
                }
            });
        } catch (Exception ex) {
            L.e(getClass().getSimpleName(), ex);
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("获取楼栋信息失败，请重试或联系客服！");
        }
    }
}
