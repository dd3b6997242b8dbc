/*
 * Shows the open-card applications addressed to this phone in a dialog and lets the user agree to
 * or refuse each one. On show, the list is cleared and fetched again, and only requests whose
 * server and building match an area passed to the constructor are kept. Agree opens
 * OpenCardFromApply, and refusing deletes the application. Server replies arrive in callbacks and
 * are handed to mMsgHandler, so every adapter change and visibility switch happens in
 * onHandleMessage.
 */
package com.renteria.view.card;

import android.app.Activity;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpenCardApplies extends BaseTitleDialog {
    /**
     * Message codes handled in onHandleMessage: one removes a single application, the other
     * appends a fetched batch and updates the empty view.
     */
    private static final int WHAT_DELETE_APPLY = 1;
    private static final int WHAT_REFRESH_APPLIES = 2;
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    private ListView mListView;
    private View mLayoutNoData;
    private OpenCardAdapter mAdapter;
    /**
     * Maps the DoorKey of each area's server id and area id to that area; onRefresh builds the
     * same key from a request's server and building ids to find its building.
     */
    private HashMap<String, AreaInfo> mBuildInfos = new HashMap<String, AreaInfo>();

    public OpenCardApplies(BaseActivity context, List<AreaInfo> areaList) {
        super(context, R.layout.dialog_query_result);
        setTitle(getString(R.string.open_card_applies_title));

        // Areas with the same server and id share a key, so a later one replaces the earlier one.
        for (AreaInfo area : areaList) {
            String key = DoorKey.toBase64(area.getServerId(), area.getId());
            mBuildInfos.put(key, area);
        }
        mLayoutNoData = findViewById(R.id.layoutNoData);
        mListView = (ListView) findViewById(R.id.lsvResult);
        mAdapter = new OpenCardAdapter(getContext());
        mAdapter.setOnClickListener(new OpenCardAdapter.OnClickListener() {
            @Override
            public void onClick(int position, boolean isAgree) {
                OpenCardApplyInfo applyInfo = mAdapter.getItem(position);
                if (isAgree) {
                    saveUseLog("Click", "同意申请");
                    showOpenCardDialog(applyInfo);
                } else {
                    saveUseLog("Click", "拒绝申请");
                    deleteOpenCardApply(applyInfo);
                }
            }
        });
        mListView.setAdapter(mAdapter);
    }

    private void showOpenCardDialog(OpenCardApplyInfo applyInfo) {
        // The floor count handed over comes from the application itself.
        new OpenCardFromApply(mActivity, applyInfo, applyInfo.getFloorCount()) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);
                // OpenCardFromApply sets RESULT_OK only after the server confirms the card was
                // opened, so an agreed application is deleted only then; an exception thrown while
                // sending the delete is only logged.
                if (resultCode == Activity.RESULT_OK)
                    try {
                        deleteOpenCardApply(mApplyInfo);
                    } catch (Exception ex) {
                        L.e("OpenCardFromApply.onDismiss", ex);
                    }
            }
        }.show();
    }

    /**
     * The reply is passed on through the handler, so the list is changed in onHandleMessage. The
     * item is removed only when the reply reports no error.
     */
    private void deleteOpenCardApply(final OpenCardApplyInfo applyInfo) {
        ConnectHelper.sendMessage(new MAMsg0x0000001F(applyInfo.getId()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.showToastDialog("删除开卡申请失败，%s！", backBag.getResultDescribe());
                    return true;
                }
                mMsgHandler.sendMessage(WHAT_DELETE_APPLY, applyInfo);
                return true;
            }
        });
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_DELETE_APPLY:
                OpenCardApplyInfo applyInfo = (OpenCardApplyInfo) msg.obj;
                mAdapter.remove(applyInfo);
                mAdapter.notifyDataSetChanged();
                break;
            case WHAT_REFRESH_APPLIES:
                // A failed fetch sends no list, yet it still reaches the visibility switch and the
                // progress close below.
                if (msg.obj != null)
                    mAdapter.appendData((List<OpenCardApplyInfo>) msg.obj);
                mAdapter.notifyDataSetChanged();
                if (mAdapter.getCount() > 0) {
                    mLayoutNoData.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mLayoutNoData.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                // Closes the progress dialog opened in onRefresh once the reply, good or bad, has
                // been applied.
                mActivity.closeProgressDialog();
                break;
        }

        // The base handler still sees every message after this class handles its own.
        super.onHandleMessage(msg);
    }

    @Override
    public void show() {
        super.show();
        // Because the fetch runs on every show, reopening the dialog reloads the list from the
        // server.
        onRefresh();
    }

    private void onRefresh() {
        mActivity.showProgressDialog("正在加载开卡申请...");
        try {
            // Cleared before sending, so the appended reply does not duplicate rows left from an
            // earlier show.
            mAdapter.clear();
            ConnectHelper.sendMessage(new MAMsg0x00000020(ConnectHelper.getPhoneNo()) {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    if (backBag.isError()) {
                        mActivity.showToastDialog("获取开卡申请失败，%s！", backBag.getResultDescribe());
                        mMsgHandler.sendMessage(WHAT_REFRESH_APPLIES);
                    } else {
                        // Index 1 of the reply holds the request list.
                        List<OpenCardRequest> openCardRequests = (List<OpenCardRequest>) backBag.getValue(1);
                        List<OpenCardApplyInfo> applies = new ArrayList<OpenCardApplyInfo>();
                        for (OpenCardRequest openCardRequest : openCardRequests) {
                            String key = DoorKey.toBase64(openCardRequest.getServerId(), openCardRequest.getBuildId());
                            // Example: a request from server S for building 7 is kept only if an
                            // area with server S and id 7 was passed to the constructor.
                            if (mBuildInfos.containsKey(key)) {
                                AreaInfo buildInfo = mBuildInfos.get(key);
                                applies.add(new OpenCardApplyInfo(openCardRequest, buildInfo));
                            }
                        }
                        mMsgHandler.sendMessage(WHAT_REFRESH_APPLIES, applies);
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
            // If sending throws, no reply will come to close the progress dialog, so it is closed
            // here.
            L.e(getClass().getSimpleName(), ex);
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("获取开卡申请列表失败，请重试或联系客服！");
        }
    }
}
