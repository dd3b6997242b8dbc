/*
 * Shows an about dialog with the app version, a user agreement link, two share dialogs, a fixed
 * call button, two QQ chat buttons and per-building contact rows. One click handler serves every
 * button, telling them apart by view id and reading the number to dial from the view's tag. Each
 * show fetches the managed buildings, sorts a copy on a worker thread, then rebuilds the contact
 * rows on the UI thread, removing only the rows it added before.
 */
package com.renteria;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.L;
import com.renteria.unit.VersionHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.BuildHouseHelper;
import com.renteria.view.user.UserAgreementDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AboutDialog extends BaseTitleDialog {

    private LinearLayout mLayoutContact;
    /**
     * Rows added by the last showBuildContace run, kept so the next run removes exactly those
     * views from mLayoutContact and leaves its other children alone.
     */
    private final List<View> mContactRows = new ArrayList<>();

    public AboutDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_about);
        setTitle(getString(R.string.my_about));

        TextView txvVersion = (TextView) findViewById(R.id.txvVersion);

        View btnAgreement = findViewById(R.id.btnAgreement);
        View btnLandlord = findViewById(R.id.btnLandlord);
        View btnTenant = findViewById(R.id.btnTenant);
        View btnCall = findViewById(R.id.btnCall);
        View btnQQ = findViewById(R.id.btnQQ);
        View btnQQ2 = findViewById(R.id.btnQQ2);
        mLayoutContact = (LinearLayout) findViewById(R.id.layoutContact);

        btnAgreement.setOnClickListener(mOnClick);
        btnLandlord.setOnClickListener(mOnClick);
        btnTenant.setOnClickListener(mOnClick);
        btnCall.setOnClickListener(mOnClick);
        btnQQ.setOnClickListener(mOnClick);
        btnQQ2.setOnClickListener(mOnClick);

        txvVersion.setText(String.format("版本号 %s", VersionHelper.getVersion()));

        // The tag carries the number to dial, so this button and each building row's call button
        // go through the same handler code.
        btnCall.setTag(mActivity.getString(R.string.feedback_phone_no));
    }

    @Override
    public void show() {
        super.show();

        // Runs on every show, and each run replaces the rows it added to mLayoutContact.
        loadBuildContact();
    }

    /**
     * Shared listener for these buttons and the building rows; each click is logged through
     * saveUseLog first, and any exception, such as startActivity finding no app for the QQ link,
     * is logged instead of escaping.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);

            try {
                switch (v.getId()) {
                    case R.id.btnAgreement:
                        new UserAgreementDialog(mActivity).show();
                        break;
                    case R.id.btnLandlord:
                        new ShareAppDialog(mActivity, false).show();
                        break;
                    case R.id.btnTenant:
                        new ShareAppDialog(mActivity, true).show();
                        break;
                    // Matches both the fixed call button and every row's call button, since the
                    // row layout uses the same id; the number comes from the tag.
                    case R.id.btnCall: {
                        Object tag = v.getTag();
                        if (null != tag && tag instanceof String)
                            mActivity.callPhone(String.valueOf(tag));
                        break;
                    }
                    case R.id.btnQQ:
                        startQQ(mActivity.getString(R.string.feedback_qq));
                        break;
                    case R.id.btnQQ2:
                        startQQ(mActivity.getString(R.string.feedback_qq2));
                        break;

                }
            } catch (Exception e) {
                L.e("AboutDialog.onClick", e);
            }
        }

    };

    /**
     * Puts the number into an mqqwpa chat URI as its uin value and opens it with ACTION_VIEW; with
     * qqNo 12345 the URI ends in uin=12345.
     */
    private void startQQ(String qqNo) {
        String url = String.format("mqqwpa://im/chat?chat_type=wpa&uin=%s", qqNo);
        Intent qqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(qqIntent);
    }

    /**
     * The callback closes the progress dialog first, and only a non-empty result goes on to
     * sorting and drawing, so an empty result leaves the previous rows in place.
     */
    private void loadBuildContact() {
        String msg = "正在加载楼栋联系人...";
        mActivity.showProgressDialog(msg);

        BuildHouseHelper.getManageBuilds(false, new BuildHouseHelper.IGetBuildInfos() {
            @Override
            public void onCallback(List<AreaInfo> buildInfos, String error) {
                mActivity.closeProgressDialog();

                if (buildInfos.size() > 0) {
                    // Sorting works on this copy, so the list handed to the callback keeps its
                    // order.
                    final List<AreaInfo> tBuildInfos = new ArrayList<>();
                    tBuildInfos.addAll(buildInfos);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 进行楼栋排序
                                Collections.sort(tBuildInfos, new AreaInfo.SortComparator());

                                // 显示楼栋联系人
                                showBuildContace(tBuildInfos);

                            } catch (Exception e) {
                                L.e("AboutDialog.getManageBuilds", e);
                            }
                        }
                    }).start();
                }
            }
        });
    }

    private void showBuildContace(List<AreaInfo> buildInfos) {

        if (false == isMainLooper()) {

            // Off the main looper, initialise stores the list in a field and returns the same
            // Runnable, so the method runs again on the UI thread with that list and takes the
            // else branch.
            mActivity.runOnUiThread(new Runnable() {
                private List<AreaInfo> mBuildInfos;

                public Runnable initialise(List<AreaInfo> buildInfos) {
                    mBuildInfos = buildInfos;
                    return this;
                }

                @Override
                public void run() {
                    AboutDialog.this.showBuildContace(mBuildInfos);
                }
            }.initialise(buildInfos));

        } else {
            try {
                // Clearing the tracked rows first keeps repeated shows from stacking duplicate
                // rows.
                for (View row : mContactRows) mLayoutContact.removeView(row);
                mContactRows.clear();
                for (AreaInfo build : buildInfos) {
                    String phoneNo = build.getInChargerPhoneNo();
                    // Buildings without an in-charge phone number get no row, so there can be
                    // fewer rows than buildings.
                    if (TextUtils.isEmpty(phoneNo)) continue;

                    View view = View.inflate(mActivity, R.layout.item_contact_by_build, null);

                    TextView txvBuildName = (TextView) view.findViewById(R.id.txvBuildName);
                    TextView txvName = (TextView) view.findViewById(R.id.txvName);
                    TextView txvPhoneNo = (TextView) view.findViewById(R.id.txvPhoneNo);
                    View btnCall = view.findViewById(R.id.btnCall);

                    txvBuildName.setText(build.getName());
                    txvName.setText(build.getInChargerName());
                    txvPhoneNo.setText(phoneNo);

                    btnCall.setTag(phoneNo);
                    btnCall.setOnClickListener(mOnClick);

                    mLayoutContact.addView(view);
                    mContactRows.add(view);
                }
            } catch (Exception e) {
                L.e("AboutDialog.showBuildContace", e);
            }
        }
    }
}
