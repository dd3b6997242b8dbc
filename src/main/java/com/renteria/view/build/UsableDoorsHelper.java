/*
 * Loads the doors the user may open and keeps their state values current. reload sends
 * MAMsg0x00000001, collects DoorItems across reply bags until one reports isEnd, sorts them by
 * build id then name, and refills mDoorBuffer keyed by base64Key. refreshColDoorList then queries
 * states, caches the list under the phone number, reports it through onReset, stamps mLoadTime and
 * closes the progress dialog. State changes arrive as the MAMsg0x00000007 reply or as pushed
 * MAMsg0x0000F001 bags seen by mConnectListener, and only doors whose state differs reach
 * onStateChanged. tryOpenDoor opens a door, asking first when the user's setting requires it.
 */
package com.renteria.view.build;

import com.expand.util.IntentData;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.DoorInfo;
import com.renteria.communication.message.DoorStateInfo;
import com.renteria.communication.phone.MAMsg0x00000001;
import com.renteria.communication.phone.MAMsg0x00000002;
import com.renteria.communication.phone.MAMsg0x00000007;
import com.renteria.communication.phone.MAMsg0x0000F001;
import com.renteria.unit.DoorItem;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.QuestionDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 可用的门刷新及刷新状态
 *
 */
public class UsableDoorsHelper {
    private static final String TAG = UsableDoorsHelper.class.getSimpleName();
    /**
     * Insertion order follows the sorted load order, so values() yields doors by build id then
     * name. A duplicate key keeps its first position but takes the later item.
     */
    private Map<String, DoorItem> mDoorBuffer = new LinkedHashMap<String, DoorItem>();

    /**
     * This is the minimum gap in ms between loads checked by canReload. With mLoadTime 0 the first
     * check passes; after a stamp at t, a call at t + 9999 is refused and one at t + 10000 is
     * allowed.
     */
    private int mReloadTime = 10000;

    private long mLoadTime = 0;

    private IDoorInfoChangedListener mChangedListener;

    private BaseActivity mActivity;

    public interface IDoorInfoChangedListener {
        /**
         * 门状态发生改变时执行
         */
        void onStateChanged(DoorItem... doorItem);

        /**
         * 开始传实时门列表回调
         */
        void onReset(Collection<DoorItem> doorItems);

        void onError(String error);
    }

    public UsableDoorsHelper(BaseActivity activity, IDoorInfoChangedListener listener) {
        mActivity = activity;
        mChangedListener = listener;
    }

    /**
     * 刷新已获取的数据
     */
    private void refreshColDoorList() {

        // doors is the map's live values view, not a copy, so later clear and put calls in reload
        // change what listeners received. The state query goes out first. Save and listener
        // failures are only logged, so mLoadTime and closeProgressDialog always run.
        Collection<DoorItem> doors = mDoorBuffer.values();
        reloadDoorState(doors);

        // 缓冲数据
        try {
            ShareDataHelper.saveBufferDoorItem(mActivity, LoginHelper.getPhoneNo(), doors);
        } catch (Exception e) {
            L.e(TAG, e);
        }

        try {
            if (mChangedListener != null) {
                mChangedListener.onReset(doors);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }

        // 加载过程结束，重置状态
        mLoadTime = System.currentTimeMillis();
        mActivity.closeProgressDialog();
    }

    private void openDoor(final DoorItem doorItem, final Runnable winCallback) {
        mActivity.showProgressDialog(String.format("正在打开【%s】...", doorItem.getName()));
        ConnectHelper.sendMessage(new MAMsg0x00000002(doorItem.getServerId(), doorItem.getId()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // The progress dialog closes on every reply. A failure shows the result
                // description for the door's server; a success runs winCallback if given,
                // otherwise a success toast.
                mActivity.closeProgressDialog();

                String doorName = doorItem.getName();
                if (backBag.isError())
                    mActivity.showToastDialog("手机开门失败，%s！", backBag.getResultDescribe(doorItem.getServerId()));
                else if (winCallback != null)
                    winCallback.run();
                else
                    mActivity.showToastDialog("成功打开【%s】！", doorName);

                return true;
            }
        });
    }

    public void beginListenerState() {
        ConnectHelper.addListener(mConnectListener);
    }

    public void endListenerState() {
        ConnectHelper.removeListener(mConnectListener);
    }

    public boolean canReload() {
        return (System.currentTimeMillis() - mLoadTime >= mReloadTime);
    }

    /**
     * 重新获取数据
     */
    public void reload() {
        // The stamp is set before sending so that canReload refuses another call while this load
        // is in flight.
        mLoadTime = System.currentTimeMillis();// 避免进入多次加载过程
        try {
            ConnectHelper.sendMessage(new MAMsg0x00000001() {
                // Items accumulate across all reply bags of this one request, and only a bag with
                // isEnd replaces the buffer.
                private List<DoorItem> mDoorInfos = new ArrayList<DoorItem>();

                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    try {
                        // A failed bag reports onError and republishes the current buffer, leaving
                        // mDoorBuffer as it was before this load.
                        if (backBag.isError()) {
                            if (mChangedListener != null)
                                mChangedListener.onError(backBag.getResultDescribe());

                            // 某一台服务器失败，刷新已获取的门列表
                            refreshColDoorList();
                        } else {
                            List<DoorInfo> doorInfos = (List<DoorInfo>) backBag.getValue(1);
                            for (DoorInfo doorInfo : doorInfos)
                                mDoorInfos.add(new DoorItem(doorInfo));

                            // Example: reply items (2, B), (1, Z), (2, A), given as (build id,
                            // name), are stored as (1, Z), (2, A), (2, B).
                            if (backBag.isEnd()) {
                                mDoorBuffer.clear();

                                Collections.sort(mDoorInfos, new SortComparator());

                                for (DoorItem door : mDoorInfos)
                                    mDoorBuffer.put(door.base64Key(), door);
                                refreshColDoorList();
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        // 有异常时刷新已获取的门列表
                        L.e("loadDoorList", e);
                        refreshColDoorList();
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            // 有异常时刷新已获取的门列表
            L.e("loadDoorList", e);
            refreshColDoorList();
        }
    }

    public static class SortComparator implements Comparator<DoorItem> {
        @Override
        public int compare(DoorItem lhs, DoorItem rhs) {
            int lBuildId = lhs.getBuildId();
            int rBuildId = rhs.getBuildId();
            // Orders by build id ascending, then by name with String.compareTo. Comparing with <
            // avoids the overflow a subtraction could hit.
            return lBuildId == rBuildId ? lhs.getName().compareTo(rhs.getName()) : (lBuildId < rBuildId ? -1 : 1);
        }
    }

    public void reloadDoorState(Collection<DoorItem> doors) {
        // Door ids are grouped by server id so one request covers every door. Example: doors (s1,
        // 3), (s2, 5), (s1, 4) give {s1: [3, 4], s2: [5]}. An empty collection sends an empty map.
        HashMap<String, List<Integer>> doorMap = new HashMap<String, List<Integer>>();
        List<Integer> doorIds;
        for (DoorItem door : doors) {
            String serverId = door.getServerId();
            if (doorMap.containsKey(serverId)) {
                doorIds = doorMap.get(serverId);
            } else {
                doorIds = new ArrayList<Integer>();
                doorMap.put(serverId, doorIds);
            }
            doorIds.add(door.getId());
        }

        // 这里的门要从内存那里去重读，只能先读返回值，最后统一回调处理数据；
        ConnectHelper.sendMessage(new MAMsg0x00000007(doorMap) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // An error reply is ignored and leaves every state unchanged.
                if (!backBag.isError()) {
                    List<DoorStateInfo> doorStateMap = (List<DoorStateInfo>) backBag.getValue(1);

                    // 只收集状态改变的门，防止不必要的数据刷新
                    List<DoorItem> doorInfos = new ArrayList<DoorItem>();
                    for (DoorStateInfo doorStateInfo : doorStateMap) {
                        String key = doorStateInfo.getKey();
                        // Keys missing from mDoorBuffer and unchanged states are skipped, so
                        // onStateChanged fires at most once per reply and never with an empty
                        // array.
                        if (mDoorBuffer.containsKey(key)) {
                            DoorItem door = mDoorBuffer.get(key);
                            int newState = doorStateInfo.getState();
                            if (newState != door.getState()) {
                                // 改变了状态才更新
                                door.setState(newState);
                                doorInfos.add(door);
                            }
                        }
                    }
                    if (mChangedListener != null && doorInfos.size() > 0) {
                        DoorItem[] doorItems = new DoorItem[doorInfos.size()];
                        doorInfos.toArray(doorItems);
                        mChangedListener.onStateChanged(doorItems);
                    }
                }
                return true;
            }
        });
    }

    public void tryOpenDoor(final DoorItem doorItem, final Runnable winCallback) {
        // When confirmation is on for the current phone number, openDoor runs only if the dialog
        // closes with resultCode -1; otherwise the door opens at once.
        if (ShareDataHelper.getOpenDoorConfirm(mActivity, LoginHelper.getPhoneNo())) {
            // 弹出确认框
            QuestionDialog dialog = new QuestionDialog(mActivity, "开门确认",
                    String.format("亲，确认要打开【%s】吗？", doorItem.getName()),
                    new QuestionDialog.ButtonStyle("开门", "取消")) {
                @Override
                protected void onDismissed(int resultCode, IntentData resultData) {
                    super.onDismissed(resultCode, resultData);
                    if (resultCode == -1)
                        try {
                            openDoor(doorItem, winCallback);
                        } catch (Exception e) {
                            L.e("QuestionDialog.onDismiss", e);
                        }
                }
            };
            dialog.show();
        } else {
            openDoor(doorItem, winCallback);
        }
    }

    /**
     * Receives bags from ConnectHelper only while registered between beginListenerState and
     * endListenerState.
     */
    private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {
        @Override
        public void onReceive(MessageBag sendBag, MessageBag receiveBag) {
            try {
                // 手机开门和门状态改变时，都会引发门状态改变
                if (receiveBag != null && receiveBag.isAnyFrom(MAMsg0x0000F001.class)) {
                    if (!receiveBag.isError()) {
                        String serverId = (String) receiveBag.getValue(1);
                        int doorId = (Integer) receiveBag.getValue(2);
                        String key = DoorItem.toBase64(serverId, doorId);
                        if (mDoorBuffer.containsKey(key)) {
                            int newState = (Integer) receiveBag.getValue(3);
                            DoorItem doorItem = mDoorBuffer.get(key);
                            if (newState != doorItem.getState()) {
                                // 状态发生改变时才处理
                                doorItem.setState(newState);
                                if (mChangedListener != null)
                                    mChangedListener.onStateChanged(doorItem);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Cast failures and other exceptions are logged so one bad bag does not break the
                // listener.
                L.e(TAG, e);
            }
        }

        @Override
        public void onAction(int action, String failedInfo) {
            // 忽略
        }
    };
}
