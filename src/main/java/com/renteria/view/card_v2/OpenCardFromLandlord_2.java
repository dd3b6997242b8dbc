/*
 * Dialog where a landlord picks a building, floor and room before opening a card, then hands the
 * collected data to OpenCardFromLandlord_1. In the plain show() the buildings are loaded through
 * BuildHouseHelper and the user picks each level by tapping the three text views; show(serverId,
 * buildId, floorNo, houseId) instead walks the building, floor and house loads to preselect that
 * room and then jumps straight to the next step. Going on first sends MAMsg0x0000005E to save a
 * server config flag, then MAMsg0x0000000A to record in the shared OpenCardInfo whether any main
 * card may be opened, and only then shows the next dialog. When that dialog is dismissed with -1,
 * this one closes with the same code.
 */
package com.renteria.view.card_v2;

import android.view.View;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.LowBuildingConfig;
import com.renteria.communication.message.LowServerConfigInfo;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000005E;
import com.renteria.db.ConfigHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.BuildHouseHelper;

/**
 * @Description: 房主发卡选择房间Dialog，后续再选择住户信息
 */
public class OpenCardFromLandlord_2 extends BaseTitleDialog {
    private final static String TAG = OpenCardFromLandlord_2.class.getSimpleName();

    private TextView mTxvBuild;
    private TextView mTxvFloor;
    private TextView mTxvHouse;

    /**
     * The same instance is handed to the next dialog, so the location fields set here before each
     * show are visible to it.
     */
    private OpenCardInfo mInfo;
    /**
     * Created on the first successful "next" and reused on later attempts.
     */
    private OpenCardFromLandlord_1 mNextDialog;

    /**
     * Holds the current building, floor and room selection; the labels, the input check and the
     * values copied into mInfo all read from it.
     */
    private BuildHouseHelper mBuildHelper;

    public OpenCardFromLandlord_2(BaseActivity activity) {
        super(activity, R.layout.v2_dialog_open_card_from_landlord_2);
        setTitle(getString(R.string.open_card_landlord_title_2));

        View btnNext = findViewById(R.id.btnNext);
        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mTxvFloor = (TextView) findViewById(R.id.txvFloor);
        mTxvHouse = (TextView) findViewById(R.id.txvHouse);

        mTxvBuild.setOnClickListener(mOnClick);
        mTxvFloor.setOnClickListener(mOnClick);
        mTxvHouse.setOnClickListener(mOnClick);
        btnNext.setOnClickListener(mOnClick);

        mInfo = new OpenCardInfo();
        mBuildHelper = new BuildHouseHelper(mActivity,false);
    }

    @Override
    public void show() {
        super.show();
        // Labels are posted to the UI thread because this callback is not assumed to run there;
        // floors for the current building are loaded afterwards and the progress dialog is closed
        // once they arrive.
        mBuildHelper.reloadBuildByOnlyDisplay(false,new Runnable() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshHousePathText();
                    }
                });

                mBuildHelper.loadBuildFloor(new BuildHouseHelper.FloorLoad() {
                    @Override
                    public void onLoaded() {
                        mActivity.closeProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Skips manual selection: the given location is loaded level by level and, if all of it
     * resolves, the next dialog opens by itself.
     */
    public void show(final String serverId, final int buildId, final int floorNo, final int houseId) {
        super.show();
        loadHouseInfo(serverId, buildId, floorNo, houseId);
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();

            // Any exception from a menu or the next step is logged here rather than propagated out
            // of the click handler.
            try {
                switch (v.getId()) {
                    case R.id.txvBuild:
                        mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                            @Override
                            public boolean onChanged(AreaInfo newBuild) {
                                // Cards chosen for the previous building are cleared on every
                                // building change, including when no building ends up selected.
                                mInfo.setAttachCard(null);
                                mInfo.setMainCard(null);

                                boolean result = false;
                                // Only a real selection returns true and starts loading that
                                // building's floors; a null building just refreshes the labels.
                                if (newBuild != null) {
                                    result = true;
                                    refreshHousePathText();

                                    mBuildHelper.loadBuildFloor(new BuildHouseHelper.FloorLoad() {
                                        @Override
                                        public void onLoaded() {
                                            mActivity.closeProgressDialog();
                                        }
                                    });
                                }else{
                                    refreshHousePathText();
                                }

                                return result;
                            }
                        });
                        break;
                    case R.id.txvFloor:
                        mBuildHelper.showSelectFloorMenu(new BuildHouseHelper.ICurFloorChanged() {
                            @Override
                            public boolean onChanged(int newFloor) {
                                // Unlike a building change, a floor change starts no load here and
                                // only refreshes the labels.
                                refreshHousePathText();
                                return false;
                            }
                        });
                        break;
                    case R.id.txvHouse:
                        mBuildHelper.showSelectHouseMenu(new BuildHouseHelper.ICurHouseChanged() {
                            @Override
                            public void onChanged(int newHouseId, String newHouseName) {
                                refreshHousePathText();
                            }
                        });
                        break;
                    case R.id.btnNext:
                        showNextDialog();
                        break;
                }
            }catch(Exception ex){
                L.e(TAG,ex);
            }
        }
    };

    /**
     * 是否满足下一步的条件
     */
    private boolean checkInputInfo() {
        boolean result = false;
        // An id of 0 counts as not selected, and only the first missing level is reported: with a
        // building but no floor, the floor toast shows and the room is not checked.
        if (mBuildHelper.getBuildId() == 0) {
            mActivity.showToastDialog("请选择楼栋！");
        } else if (mBuildHelper.getFloorId() == 0) {
            mActivity.showToastDialog("请选择楼层！");
        } else if (mBuildHelper.getHouseId() == 0) {
            mActivity.showToastDialog("请选择房号！");
        } else {
            result = true;
        }

        return result;
    }

    private void nextDialogDismiss(final int resultCode) {
        // Passes the next dialog's result code on, so whoever opened this dialog sees the outcome
        // of the whole flow.
        setResultCode(resultCode);
        dismiss();
    }

    private void refreshHousePathText() {
        mTxvBuild.setText(mBuildHelper.getBuildName());
        mTxvFloor.setText(mBuildHelper.getFloorName());
        mTxvHouse.setText(mBuildHelper.getHouseName());
    }

    private void showNextDialog() {
        if (checkInputInfo()) {
            if (mNextDialog == null) {
                // A -1 result from the next dialog closes this one too; any other code leaves this
                // dialog open so the user can pick again.
                mNextDialog = new OpenCardFromLandlord_1(mActivity, mInfo) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);

                        if (resultCode == -1) {
                            nextDialogDismiss(resultCode);
                        }
                    }
                };
            }

            // Copied on every attempt because the selection may change between attempts while
            // mNextDialog is reused.
            mInfo.ServerId = mBuildHelper.getServerId();
            mInfo.BuildId = mBuildHelper.getBuildId();
            mInfo.BuildName = mBuildHelper.getBuildName();
            mInfo.HouseId = mBuildHelper.getHouseId();

            // The server config request runs first; only after it succeeds is the building config
            // checked, and only after that succeeds is the next dialog shown.
            MAMsg0x0000005ERun(new Runnable() {
                @Override
                public void run() {
                    checkDeviceIsValid(mInfo.ServerId, mInfo.BuildId, new Runnable() {
                        @Override
                        public void run() {
                            // Closes the progress dialog that checkDeviceIsValid deliberately left
                            // open.
                            mActivity.closeProgressDialog();
                            mNextDialog.show();
                        }
                    });
                }
            }, mInfo.ServerId);
        }
    }

    /**
     * 从跳转的页面获取的楼栋信息直接加载
     *
     * @param serverId
     * @param buildId
     * @param floorNo
     * @param houseId
     */
    private void loadHouseInfo(final String serverId, final int buildId, final int floorNo, final int houseId) {
        // Each level's onLoading returns true for the one matching entry and notes that it was
        // seen; if no building or floor matched, the progress dialog is closed and the chain stops
        // there.
        mBuildHelper.reloadBuild(false,new BuildHouseHelper.BuildLoad() {
            private boolean isLoadBuild = false;

            @Override
            public boolean onLoading(AreaInfo build) {
                boolean result = false;
                if (build != null && build.isSame(serverId, buildId)) {
                    result = true;
                    isLoadBuild = true;
                }

                return result;
            }

            @Override
            public void onLoaded() {
                if (!isLoadBuild) {
                    mActivity.closeProgressDialog();
                } else {
                    mBuildHelper.loadBuildFloor(new BuildHouseHelper.FloorLoad() {
                        private boolean isLoadFloor = false;

                        @Override
                        public boolean onLoading(int cFloorNo) {
                            boolean result = false;
                            if (cFloorNo == floorNo) {
                                result = true;
                                isLoadFloor = true;
                            }

                            return result;
                        }

                        @Override
                        public void onLoaded() {
                            if (!isLoadFloor) {
                                mActivity.closeProgressDialog();
                            } else {
                                // The room callback does not track a match, so showNextDialog
                                // still runs when the room is missing and checkInputInfo then
                                // reports it.
                                mBuildHelper.loadHouseByFloor(floorNo,new BuildHouseHelper.HouseLoad() {
                                    @Override
                                    public boolean onLoading(int cHouseId) {
                                        boolean result = false;
                                        if (cHouseId == houseId) {
                                            result = true;
                                        }

                                        return result;
                                    }

                                    @Override
                                    public void onLoaded() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshHousePathText();

                                                //直接进入下一步
                                                showNextDialog();
                                            }
                                        });

                                        // Closed right after posting the UI work; showNextDialog
                                        // opens its own progress dialog for its requests.
                                        mActivity.closeProgressDialog();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 查询楼栋配置，记录是否任意主卡可开，成功后在UI线程执行callback
     *
     * @param serverId 服务器ID
     * @param buildId  楼栋ID
     * @param callback 成功后的回调，为空时关闭进度框
     */
    private void checkDeviceIsValid(final String serverId, final int buildId, final Runnable callback) {
        // On an error reply the progress dialog is closed, the error is shown and the callback
        // never runs. On success anyMainCard becomes true only when a config is returned with card
        // limit mode 1, so a null config counts as false.
        mActivity.showProgressDialog("正在检测门锁状态...");
        ConnectHelper.sendMessage(new MAMsg0x0000000A(serverId, buildId, false) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog(backBag.getResultDescribe(serverId));
                } else {
                    LowBuildingConfig config = (LowBuildingConfig) backBag.getValue(1);
                    mInfo.setAnyMainCard(config != null && config.getCardLimitMode() == 1);

                    if (callback != null) {
                        mActivity.runOnUiThread(callback);
                        //不关闭，下一步会用到
                    }else{
                        mActivity.closeProgressDialog();
                    }
                }
                return true;
            }
        });
    }

    /**
     * 获取低层设备配置对象
     *
     * @param callback 回调
     * @param serverId 服务器ID
     */
    private void MAMsg0x0000005ERun(final Runnable callback, String... serverId) {
        // The progress dialog is closed first on every reply. An error saves false and skips the
        // callback, which stops the flow. On success the saved flag depends on bit 0x0004 of the
        // ext config: 0x0006 has it and saves true, 0x0003 lacks it and saves false. Either way
        // the callback then runs on the UI thread.
        mActivity.showProgressDialog("正在请求数据...");
        ConnectHelper.sendMessage(new MAMsg0x0000005E(serverId) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {

                mActivity.closeProgressDialog();
                if (backBag.isError()) {
                    L.e("MAMsg0x0000005ETask", "backBag is error" + backBag.getResultDescribe());
                    ConfigHelper.saveLowServerConfig(false);
                } else {
                    LowServerConfigInfo lowServerConfigInfo = (LowServerConfigInfo) backBag.getValue(1);
                    if (lowServerConfigInfo != null && (lowServerConfigInfo.getExtConfig() & 0x0004) == 0x0004) {
                        L.d("LowServerConfigInfo", "LowServerConfigInfo---->:%s && CheckPhoneNOWhileRegister------>true", lowServerConfigInfo);
                        ConfigHelper.saveLowServerConfig(true);
                    } else {
                        ConfigHelper.saveLowServerConfig(false);
                    }

                    mActivity.runOnUiThread(callback);
                }

                return true;
            }
        });
    }
}
