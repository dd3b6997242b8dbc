/*
 * Collects a guardian's building and ID card number for a minor's card application, then hands the
 * result to the card step. On show, the building helper reloads its buildings and the chosen
 * building name is displayed. On Next, the input is validated and copied into one shared
 * ChildOpenCardInfo. A device check is then sent for the building; only on success is a second
 * message sent that loads people by the guardian's ID into an adapter. That adapter opens the next
 * dialog, and when the next dialog closes with RESULT_OK this dialog closes with the same result.
 */
package com.renteria.view.card;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x00000053;
import com.renteria.customview.IdCardNoWatcher;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.LowPersonnel;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 给未成年人申请卡片-选择监护人 */
public class OpenCardToChild_Guardian extends BaseTitleDialog {
    private static final String TAG = OpenCardToChild_Guardian.class.getSimpleName();

    /**
     * Created once in the constructor and filled on each valid Next click; the next dialog is
     * built with this same object, so later clicks update what it sees.
     */
    private ChildOpenCardInfo mInfo;
    private TextView mTxvBuild;
    private TextView mTxvBuildTip;
    private EditText mEdtIdCardNo;
    private BuildHouseHelper mBuildHelper;
    /**
     * Holds (Id, FullName) pairs from the last guardian lookup; cleared before each new lookup.
     */
    private ValueTextAdapter mGuardianAdapter;
    /**
     * Created on first use and then reused for every later Next.
     */
    private OpenCardToChild_Card mNextDialog;

    public OpenCardToChild_Guardian(BaseActivity activity) {
        super(activity, R.layout.dialog_open_card_to_child_guardian);
        setTitle(getString(R.string.open_card_to_child_guardian_title));
        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mTxvBuildTip = (TextView) findViewById(R.id.txvBuildTip);
        mEdtIdCardNo = (EditText) findViewById(R.id.edtIdCardNo);
        View btnNext = findViewById(R.id.btnNext);

        mTxvBuild.setOnClickListener(mOnClick);
        mEdtIdCardNo.addTextChangedListener(new IdCardNoWatcher(mEdtIdCardNo));
        btnNext.setOnClickListener(mOnClick);

        mInfo = new ChildOpenCardInfo();
        mBuildHelper = new BuildHouseHelper(mActivity, false);
        mGuardianAdapter = new ValueTextAdapter(mActivity);
    }

    @Override
    public void show() {
        super.show();
        // The reload callback is moved onto the UI thread before touching the text view, and the
        // progress dialog is closed there.
        mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshHousePathText();
                        mActivity.closeProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * 验证输入信息
     */
    private boolean checkInputInfo() {
        // Checks run in order (building, empty ID, ID format). The first one that fails shows a
        // toast and returns false; a build id of 0 counts as no building chosen.
        int buildId = mBuildHelper.getBuildId();
        if (buildId == 0) {
            mActivity.showToastDialog("请选择监护人所住楼栋！");
        }
        else {
            // The same upper-case normalisation is applied when the value is stored on Next, so
            // the stored ID is the one that passed verification.
            String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText());
            if (TextUtils.isEmpty(idCardNo)) {
                mActivity.showToastDialog("请输入监护人身份证号码！");
            }
            else if (!IdCardNoHelper.verify(idCardNo)) {
                mActivity.showToastDialog("您输入的证号码格式不正确！");
            }
            else {
                return true;
            }
        }
        return false;
    }

    /**
     * Reached only from the next dialog's dismiss with RESULT_OK, so that result is passed on to
     * whoever opened this dialog.
     */
    private void nextDialogDismiss(int resultCode) {
        // 设置结果并关闭
        setResultCode(resultCode);
        dismiss();
    }

    private void showNextDialog() {
        // The subclass reacts only to RESULT_OK; any other result leaves this dialog open so the
        // user can change the input and try again.
        if (mNextDialog == null)
            mNextDialog = new OpenCardToChild_Card(mActivity, mInfo) {
                @Override
                protected void onDismissed(int resultCode, IntentData resultData) {
                    super.onDismissed(resultCode, resultData);

                    if (resultCode == Activity.RESULT_OK) {
                        nextDialogDismiss(resultCode);
                    }
                }
            };
        // The adapter passed here holds whatever loadGuardianInfo has just parsed, and it may be
        // empty.
        mNextDialog.show(mGuardianAdapter);
    }

    // ------------------------------------------ OnClick ---------------------------------------------

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            // Any exception in the click handling is only logged, so a failed click leaves the
            // dialog as it was.
            try {
                switch (v.getId()) {
                    case R.id.txvBuild: {
                        // 选择楼栋
                        mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                            @Override
                            public boolean onChanged(AreaInfo newBuild) {
                                refreshHousePathText();
                                return true;
                            }
                        });
                    }
                    break;
                    case R.id.btnNext: {
                        // 检测输入的信息
                        if (checkInputInfo()) {
                            // Server, building and ID are read only after validation, at click
                            // time, so they match what was checked.
                            mInfo.ServerId = mBuildHelper.getServerId();
                            mInfo.BuildId = mBuildHelper.getBuildId();
                            mInfo.BuildName = mBuildHelper.getBuildName();
                            mInfo.GuardianIdCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText());
                            // The guardian lookup starts only after the device check reports no
                            // error.
                            checkDeviceIsValid(mInfo.ServerId, mInfo.BuildId, new Runnable() {
                                @Override
                                public void run() {
                                    loadGuardianInfo();
                                }
                            });
                        }
                    }
                    break;
                }
            }
            catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };

    /**
     * 检测设备是否有效
     */
    private void checkDeviceIsValid(final String serverId, final int buildId, final Runnable callback) {
        // On success with a callback this progress dialog is not closed here; the callback opens
        // its own progress dialog and closes it later.
        mActivity.showProgressDialog("正在检测门锁状态...");
        ConnectHelper.sendMessage(new MAMsg0x0000000A(serverId, buildId, false) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // An error closes the progress dialog and shows the description for this server,
                // and the callback is not run.
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog(backBag.getResultDescribe(serverId));
                }
                else if (callback != null)
                    mActivity.runOnUiThread(callback);
                else
                    mActivity.closeProgressDialog();
                return true;
            }
        });
    }

    // -------------------------------------- 网络访问相关方法 ----------------------------------------------

    private void loadGuardianInfo() {
        mActivity.showProgressDialog("正在加载监护人信息...");
        final AccountKey accountKey = new AccountKey(3, mInfo.GuardianIdCardNo);
        String jsonData;
        try {
            // Request body has the shape {"property":[Id, FullName]}, each property built with an
            // empty value.
            JSONArray pJson = new JSONArray();
            pJson.put(LowPersonnel.createProperty("Id", ""));
            pJson.put(LowPersonnel.createProperty("FullName", ""));
            jsonData = new JSONObject().put("property", pJson).toString();
        }
        catch (Exception e) {
            L.e(getLogTag("loadGuardianInfo"), e);
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("加载监护人信息失败，请重试！");
            return;
        }
        // Cleared before sending so entries from an earlier lookup cannot mix with the new reply.
        mGuardianAdapter.clear();
        ConnectHelper.sendMessage(new MAMsg0x00000053(mInfo.ServerId, accountKey, jsonData) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("加载监护人信息失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
                }
                else {
                    // Value 1 of the reply is a list of JSON strings, and each is read for Id
                    // (default 0) and FullName (default ""). An item that fails to parse is logged
                    // and skipped, and the rest are still added.
                    for (String item : backBag.<List<String>>getValue(1)) {
                        try {
                            JSONObject json = new JSONObject(item);
                            int id = LowPersonnel.getPropertyValue(json, "Id", 0);
                            String name = LowPersonnel.getPropertyValue(json, "FullName", "");
                            mGuardianAdapter.add(new ValueText(id, name));
                        }
                        catch (Exception e) {
                            L.e(getLogTag(""), e);
                        }
                    }
                    // The next dialog is opened on the UI thread even when no guardian was parsed.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNextDialog();
                            mActivity.closeProgressDialog();
                        }
                    });
                }
                return false;
            }
        });
    }

    // ------------------------------------------ 页面渲染 -----------------------------------------------

    private void refreshHousePathText() {
        mTxvBuild.setText(mBuildHelper.getBuildName());
    }
}
