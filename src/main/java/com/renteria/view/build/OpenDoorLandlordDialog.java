/*
 * Shows a titled dialog listing the doors the user may open. The list cached for the logged-in
 * phone number is shown first, then a fresh list loaded by UsableDoorsHelper. Helper callbacks
 * only post messages through mMsgHandler. onHandleMessage fills the DoorAdapter, scrolls to the
 * first door of the given build id, and ignores list updates that arrive after dismissal. Door
 * clicks go to tryOpenDoor. show() starts listening and reloading, and onDismissed undoes both.
 */
package com.renteria.view.build;

import android.os.Message;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.DoorItem;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.Collection;
import java.util.List;

/**
 * 门列表
 */
public class OpenDoorLandlordDialog extends BaseTitleDialog {
    /**
     * onHandleMessage casts msg.obj according to these codes: a door collection for 2, an array of
     * base64 keys for 5, and nothing for 6.
     */
    private final static int WHAT_LOAD_DATA_END = 2;// 数据已更新

    private final static int WHAT_REFRESH_DOOR_STATE = 5;// 门状态改变

    private final static int WHAT_RELOAD_DOOR_STATE = 6;// 重新加载门状态

    private DoorAdapter mDoorsAdapter;
    private DoorLayout mDoorsView;
    private int mBuildId;
    private UsableDoorsHelper mDoorsHelper;
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    public OpenDoorLandlordDialog(BaseActivity activity, int buildId) {
        super(activity, 0);
        setTitle(getString(R.string.main_open_door));

        mDoorsView = new DoorLayout(mActivity);

        mBuildId = buildId;

        addView(mDoorsView);

        mDoorsAdapter = new DoorAdapter(mActivity);
        mDoorsAdapter.setDoorClickListener(mDoorClick);
        mDoorsView.setAdapter(mDoorsAdapter);

        mDoorsHelper = new UsableDoorsHelper(mActivity, mDoorListener);
    }

    /**
     * Changed doors are reduced to their base64 keys, and onHandleMessage passes each key to the
     * adapter's refreshState.
     */
    private UsableDoorsHelper.IDoorInfoChangedListener mDoorListener = new UsableDoorsHelper.IDoorInfoChangedListener() {
        @Override
        public void onStateChanged(DoorItem... doorItems) {
            String[] keys = new String[doorItems.length];
            for (int i = 0; i < doorItems.length; i++) {
                keys[i] = doorItems[i].base64Key();
            }
            mMsgHandler.sendMessage(WHAT_REFRESH_DOOR_STATE, keys);
        }

        @Override
        public void onReset(Collection<DoorItem> doors) {
            mMsgHandler.sendMessage(WHAT_LOAD_DATA_END, doors);
        }

        @Override
        public void onError(String error) {
            // The error toast is skipped after dismissal; the helper still closes its progress
            // dialog on the error path.
            if (!isDismiss())
                mActivity.showToastDialog("刷新门列表失败，%s！", error);
        }
    };
    private DoorAdapter.OnItemClickListener mDoorClick = new DoorAdapter.OnItemClickListener() {
        @Override
        public void onClick(DoorItem doorItem) {
            // 尝试开门，按设置弹出确认框
            mDoorsHelper.tryOpenDoor(doorItem, null);
        }
    };

    /**
     * Returns the index of the first door whose build id equals mBuildId, or -1 when none match or
     * the collection is empty. Example: build ids [3, 7, 7] with mBuildId 7 give 1.
     */
    private int findDoorPosition(Collection<DoorItem> doors) {
        int index = -1, selPos = -1;
        for (DoorItem door : doors) {
            index++;
            if (selPos < 0 && door.getBuildId() == mBuildId)
                selPos = index;
        }
        return selPos;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_LOAD_DATA_END:
                // After dismissal a reset message is dropped entirely: no adapter update, no
                // scrolling and no restart of the 5000 ms timer.
                if (!isDismiss()) {
                    // 数据已更新
                    @SuppressWarnings("unchecked")
                    Collection<DoorItem> doors = (Collection<DoorItem>) msg.obj;
                    int selPos = findDoorPosition(doors);
                    mDoorsAdapter.updateData(doors);

                    if (selPos >= 0)
                        mDoorsView.position(selPos);

                    // 发送消息重新加载门状态
                    mMsgHandler.sendMessageDelayed(WHAT_RELOAD_DOOR_STATE, 5000);
                }
                break;
            case WHAT_REFRESH_DOOR_STATE:
                // 刷新门状态
                String[] ids = (String[]) msg.obj;
                for (String key : ids)
                    mDoorsAdapter.refreshState(key);
                break;
            // This case only re-posts itself every 5000 ms while the dialog is open. The chain
            // ends once mIsDismiss is set or onDismissed removes the pending message.
            case WHAT_RELOAD_DOOR_STATE:
                // 未关闭时继续定时发送
                if (!mIsDismiss)
                    mMsgHandler.sendMessageDelayed(WHAT_RELOAD_DOOR_STATE, 5000);
                break;
        }
    }

    /**
     * 重新获取数据
     */
    public void reload() {
        // The helper refuses reloads within 10000 ms of its last load. The progress dialog is
        // shown only when nothing is listed yet, and the helper's refreshColDoorList closes it.
        if (mDoorsHelper.canReload()) {
            if (mDoorsAdapter.getCount() == 0)
                mActivity.showProgressDialog("正在加载可操作的门列表...");
            mDoorsHelper.reload();
        }
    }

    @Override
    public void show() {
        super.show();
        try {
            List<DoorItem> last = ShareDataHelper.readBufferDoorItem(mActivity, LoginHelper.getPhoneNo());
            // 这里为了体验好点，将之前的数据读取出来，然后再更新
            int selPos = findDoorPosition(last);
            // 使用最后的门列表
            mDoorsAdapter.updateData(last);

            if (selPos >= 0)
                mDoorsView.position(selPos);
        } catch (Exception e) {
            // Reached on any exception while reading or applying the cached list; listening and
            // reload below still run.
            ShareDataHelper.clearCollect(mActivity, LoginHelper.getPhoneNo());
        }

        mDoorsHelper.beginListenerState();

        reload();
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        // 停止定时消息和状态监听
        super.onDismissed(resultCode, resultData);

        // Removing the pending timer message stops the 5000 ms chain, and endListenerState
        // balances beginListenerState from show().
        mMsgHandler.removeMessages(WHAT_RELOAD_DOOR_STATE);
        mDoorsHelper.endListenerState();
    }
}
