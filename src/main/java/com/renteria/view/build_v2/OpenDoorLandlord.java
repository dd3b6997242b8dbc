/*
 * Shows a dialog listing the doors the logged-in user may operate and tries to open the one the
 * user taps. On show it first draws the door list cached for the user's phone number, then asks
 * UsableDoorsHelper to reload. The helper reports back through mDoorListener, which changes
 * mBufDoorItems and posts WHAT_LOAD_DATA_END so that onHandleMessage redraws the views. More than
 * three doors go to the ListView, one to three go to the paged DoorLayout, and none shows only the
 * scan button. A successful QR scan from that button triggers another reload, and taps in either
 * door view go to the helper's tryOpenDoor.
 */
package com.renteria.view.build_v2;

import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.DoorItem;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.build.DoorLayout;
import com.renteria.view.build.DoorListAdapter;
import com.renteria.view.build.UsableDoorsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OpenDoorLandlord extends BaseTitleDialog {

    /**
     * Posted after every change to mBufDoorItems; onHandleMessage is the only reader and rebuilds
     * the visible views from the buffer.
     */
    private final static int WHAT_LOAD_DATA_END = 2;
    //
    private ScanBuildCode       mScanHelper;
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
    private View                mBtnNoDoor;
    private DoorLayout          mDoorsView;
    private ListView            mLsvResult;
    /**
     * Shared by show(), the helper callbacks and onHandleMessage; callers change it in place, then
     * post WHAT_LOAD_DATA_END so the views are refreshed only from the message handler.
     */
    private List<DoorItem>      mBufDoorItems = new ArrayList<DoorItem>();
    private DoorsAdapter        mDoorsAdapter;
    private DoorListAdapter     mDoorListAdapter;
    private UsableDoorsHelper   mDoorsHelper;

    /**
     * 开门对话框
     *
     * @param activity 使用的界面
     */
    public OpenDoorLandlord(BaseActivity activity) {
        super(activity, R.layout.dialog_open_door_landlord);
        this.setTitle(this.getString(R.string.main_open_door));
        this.setTitleSubmitVisibily(View.VISIBLE);
        //
        this.mBtnTitleSubmit.addView(this.createView());
        // mOnClick, mDoorClick and mDoorListener are field initializers, so they are already
        // non-null when the constructor body runs, even though they are declared further down.
        this.mBtnTitleSubmit.setOnClickListener(this.mOnClick);
        this.mBtnNoDoor = this.findViewById(R.id.btnNoDoor);
        this.mDoorsView = (DoorLayout) this.findViewById(R.id.vpgOpenDoor);
        this.mLsvResult = (ListView) this.findViewById(R.id.lsvResult);
        // 判断是否拥有功能权限
        boolean bIsRecharge = false;
        // The result of LoginHelper.haveUseFunc(2) becomes the flag given to both adapters, so the
        // pager and the list show doors the same way.
        if (LoginHelper.haveUseFunc(2))
            bIsRecharge = true;
        this.mDoorsAdapter = new DoorsAdapter(this.mActivity, bIsRecharge);
        this.mDoorListAdapter = new DoorListAdapter(this.mActivity, bIsRecharge);
        //
        this.mDoorsView.setPointImageResource(R.drawable.point_landlord);
        this.mDoorsView.setAdapter(this.mDoorsAdapter);
        this.mLsvResult.setAdapter(this.mDoorListAdapter);
        // 监听器
        this.mDoorsAdapter.setDoorClickListener(this.mDoorClick);
        this.mBtnNoDoor.setOnClickListener(this.mOnClick);
        this.mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                DoorItem doorItem = OpenDoorLandlord.this.mDoorListAdapter.getItem(position);
                OpenDoorLandlord.this.saveUseLog("Click", doorItem.getName());
                // Both click paths, this list and mDoorClick, call tryOpenDoor with a null second
                // argument.
                OpenDoorLandlord.this.mDoorsHelper.tryOpenDoor(doorItem, null);
            }
        });
        //
        this.mDoorsHelper = new UsableDoorsHelper(this.mActivity, this.mDoorListener);
    }

    /**
     * 创建刷新按钮
     *
     * @return 返回创建的刷新按钮View
     */
    private TextView createView() {
        TextView result = new TextView(this.mActivity);
        result.setText("刷新");
        result.setTextSize(14);
        result.setTextColor(this.getResources().getColor(R.color.white));
        result.setGravity(Gravity.CENTER);
        return result;
    }

    /**
     * 处理消息
     *
     * @param msg 消息对象
     */
    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_LOAD_DATA_END:
                // A reload or state change can finish after the dialog is closed; such late
                // messages are dropped.
                if (this.isDismiss()) return;
                //
                if (this.mBufDoorItems.size() > 3) {
                    this.mDoorListAdapter.reset(this.mBufDoorItems);
                    this.mDoorListAdapter.notifyDataSetChanged();
                    this.mBtnNoDoor.setVisibility(View.GONE);
                    this.mDoorsView.setVisibility(View.GONE);
                    this.mLsvResult.setVisibility(View.VISIBLE);
                } else {
                    this.mDoorsAdapter.updateData(this.mBufDoorItems);
                    this.mDoorsAdapter.notifyDataSetChanged();
                    this.mLsvResult.setVisibility(View.GONE);
                    if (this.mBufDoorItems.size() <= 0) {
                        this.mBtnNoDoor.setVisibility(View.VISIBLE);
                        this.mDoorsView.setVisibility(View.GONE);
                    } else {
                        this.mBtnNoDoor.setVisibility(View.GONE);
                        this.mDoorsView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * 重新加载门列表数据
     */
    public void reload() {
        // The helper throttles reloads; a refused reload only shows a toast and keeps the current
        // list.
        if (this.mDoorsHelper.canReload()) {
            this.mActivity.showProgressDialog("正在加载可操作的门列表...");
            this.mDoorsHelper.reload();
        } else {
            this.mActivity.showToastDialog("刷新太频繁啦！请稍候再刷新吧！");
        }
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        // The dialog is shown first, so the cached list and the progress dialog appear over it.
        super.show();
        // 首先显示上一次加载的门列表
        try {
            // The cached list is keyed by the logged-in phone number and appears at once while the
            // fresh reload below runs.
            List<DoorItem> doors = ShareDataHelper.readBufferDoorItem(this.mActivity, LoginHelper.getPhoneNo());
            this.mBufDoorItems.clear();
            this.mBufDoorItems.addAll(doors);
            this.mMsgHandler.sendMessage(WHAT_LOAD_DATA_END);
        } catch (Exception e) {
            // If reading the cache fails, no cached doors are shown and clearCollect is called for
            // the same phone number; the reload below runs in both cases.
            ShareDataHelper.clearCollect(this.mActivity, LoginHelper.getPhoneNo());
        }
        //
        // 重新加载一次可操作的门列表
        this.reload();
    }

    /**
     * 按钮点击事件监听器
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            // Exceptions from scanning or reloading are logged and swallowed, so a click cannot
            // take down the dialog.
            try {
                switch (v.getId()) {
                    case R.id.btnNoDoor:
                        OpenDoorLandlord.this.saveUseLog("Click", v);
                        //
                        if (OpenDoorLandlord.this.mScanHelper == null) {
                            OpenDoorLandlord.this.mScanHelper = new ScanBuildCode(OpenDoorLandlord.this.mActivity, new ScanBuildCode.IScanQrCodeFinish() {
                                @Override
                                public void onFinish(boolean isSucc) {
                                    // Only a successful scan refreshes the door list; a failed one
                                    // leaves it unchanged.
                                    if (isSucc) OpenDoorLandlord.this.reload();
                                }

                                @Override
                                public void onUserInfoChanged() {
                                }
                            });
                        }
                        OpenDoorLandlord.this.mScanHelper.showScanQrCode();
                        break;
                    case R.id.btnTitleSubmit:
                        OpenDoorLandlord.this.reload();
                        break;
                }
            } catch (Exception e) {
                L.e("OpenDoorLandlord.onClick", e);
            }
        }
    };

    /**
     * 门信息变化的监听器
     *
     * @see UsableDoorsHelper.IDoorInfoChangedListener
     */
    private UsableDoorsHelper.IDoorInfoChangedListener mDoorListener = new UsableDoorsHelper.IDoorInfoChangedListener() {
        @Override
        public void onStateChanged(DoorItem... updateDoors) {
            L.d("onStateChanged", "Door onStateChanged!!");
            //
            for (int i = 0; i < updateDoors.length; i++) {
                DoorItem curDoor = updateDoors[i];
                String id = updateDoors[i].getFullName();
                for (int j = 0; j < OpenDoorLandlord.this.mBufDoorItems.size(); j++) {
                    if (OpenDoorLandlord.this.mBufDoorItems.get(j).getFullName().equals(id)) {
                        OpenDoorLandlord.this.mBufDoorItems.get(j).setState(curDoor.getState());
                        break;
                    }
                }
            }
            // One redraw message is posted after all updates are applied, not one per door.
            OpenDoorLandlord.this.mMsgHandler.sendMessage(WHAT_LOAD_DATA_END);
        }

        @Override
        public void onReset(Collection<DoorItem> newDoors) {
            // A reset replaces the whole buffer, so doors missing from newDoors disappear from
            // both views.
            OpenDoorLandlord.this.mBufDoorItems.clear();
            OpenDoorLandlord.this.mBufDoorItems.addAll(newDoors);
            OpenDoorLandlord.this.mMsgHandler.sendMessage(WHAT_LOAD_DATA_END);
        }

        @Override
        public void onError(String text) {
            // Errors that arrive after the dialog is closed produce no toast.
            if (OpenDoorLandlord.this.isDismiss()) return;
            OpenDoorLandlord.this.mActivity.showToastDialog("刷新门列表失败，%s！", text);
        }
    };

    /**
     * 选择某一个门禁监听器
     *
     * @see DoorsAdapter.OnItemClickListener
     */
    private DoorsAdapter.OnItemClickListener mDoorClick = new DoorsAdapter.OnItemClickListener() {
        @Override
        public void onClick(DoorItem door) {
            OpenDoorLandlord.this.mDoorsHelper.tryOpenDoor(door, null);
        }
    };
}
