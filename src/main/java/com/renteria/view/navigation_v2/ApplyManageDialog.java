/*
 * A dialog that loads the current phone number's check-in applications into a list and acts on a
 * tapped item according to its state. Loading runs on a worker thread started from show, and
 * results come back in batches. Network and dialog callbacks post WHAT_ codes through mMsgHandler,
 * and onHandleMessage updates the adapter or opens the next dialog. A state-2 item runs a chain:
 * select house, edit user info, add card, an optional landlord card-swipe check, logoff of
 * temporary cards, opening renter access and sending the open-account data. On success,
 * scanQrCodeFinish closes the kept house and card dialogs.
 */
package com.renteria.view.navigation_v2;

import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AuthorByRenter;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.CheckInApply;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000000C;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000024;
import com.renteria.communication.phone.MAMsg0x00000041;
import com.renteria.communication.phone.MAMsg0x00000046;
import com.renteria.communication.phone.MAMsg0x00000049;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MaxRunnable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.card_v2.AddCardFromRenter;
import com.renteria.view.card_v2.ApplyInfoViewDialog;
import com.renteria.view.card_v2.ReadCardDialog;
import com.renteria.view.card_v2.SelectHouseFromRenterDialog;
import com.renteria.view.user.EditUserInfoDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知结果列表界面对象
 */
public class ApplyManageDialog extends BaseTitleDialog {
    /**
     * Message codes posted through mMsgHandler; each one is a case in onHandleMessage.
     */
    private static final int WHAT_DEL_APPLY            = 1;  //删除申请
    private static final int WHAT_REF_APPLIES          = 2;  //刷新通知
    private static final int WHAT_EDIT_USER_INFO       = 3;  //编辑用户信息
    private static final int WHAT_SHOW_SELECT_HOUSE    = 4;  //显示房东选房窗口
    private static final int WHAT_SHOW_BIND_CARD       = 5;  //显示绑定卡片
    private static final int WHAT_SHOW_COUNT_DOWN      = 6;  //显示开卡倒计时

    /**
     * mListView and mLayoutNoData are shown alternately by WHAT_REF_APPLIES, depending on whether
     * the adapter has items.
     */
    private ListView    mListView;
    private View        mLayoutNoData;

    private ApplyAdapter mApplyAdapter;
    /**
     * Kept while the house-selection step is live, and cleared when it closes with a result other
     * than -1; scanQrCodeFinish dismisses it if still set.
     */
    private SelectHouseFromRenterDialog mShDialog;
    /**
     * Same lifecycle as mShDialog, for the add-card step.
     */
    private AddCardFromRenter  mBcDialog;

    /**
     * Callbacks running off the UI flow post through this handler, and the codes they send are the
     * ones onHandleMessage switches on.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    /**
     * Only builds the views and binds the adapter and click listener; no data is requested until
     * show is called.
     */
    public ApplyManageDialog(BaseActivity context) {
        super(context, R.layout.dialog_query_result);

        setTitle("消息列表");
        mLayoutNoData = findViewById(R.id.layoutNoData);
        mListView     = (ListView) findViewById(R.id.lsvResult);

        mApplyAdapter = new ApplyAdapter(mActivity);
        mListView.setAdapter(mApplyAdapter);
        mListView.setOnItemClickListener(mApplyClick);
    }

    //重新获取通知列表数据
    private void reloadApplies() {
        // Clearing first means that calling show again rebuilds the list instead of appending the
        // same applications twice.
        mApplyAdapter.clear();
        mActivity.showProgressDialog("正在加载申请列表...");

        // The callback can arrive several times: each batch is added to the adapter straight away,
        // but the list is only redrawn once all is true.
        CheckInApplyHelper.readAllApply(ConnectHelper.getPhoneNo(), new CheckInApplyHelper.IReadApply() {
            @Override
            public void onCallback(List<CheckInApply> applyList, boolean all) {
                // A null batch adds nothing, but its all flag is still honoured, so an empty final
                // callback still ends loading.
                if (applyList != null) {
                    for(CheckInApply notify : applyList) {
                        mApplyAdapter.addItem(notify);
                    }
                }
                if (all) {
                    mActivity.closeProgressDialog();
                    mMsgHandler.sendMessage(WHAT_REF_APPLIES);
                } else {
                    // While batches are still arriving the progress dialog is re-shown, so it
                    // stays up until the last batch.
                    mActivity.showProgressDialog("正在加载申请列表...");
                }
            }
        });
    }

    //显示申请信息对话框
    private void showApplyInfoView(CheckInApply applyInfo) {
        // Off the main looper, the method reposts itself to the UI thread with applyInfo carried
        // as the MaxRunnable argument, then returns; the dialog is therefore only built on the UI
        // thread.
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new MaxRunnable(applyInfo) {
                @Override
                public void run() {
                    showApplyInfoView((CheckInApply)mArgument);
                }
            });
            return;
        }

        try {
            ApplyInfoViewDialog applyDialog = new ApplyInfoViewDialog(mActivity, applyInfo) {
                @Override
                protected void onDismissed(int resultCode, IntentData resultData) {
                    super.onDismissed(resultCode, resultData);
                    // A result code of -1 or 1 removes the viewed application (the dialog's
                    // mViewApply) from the list; any other code leaves the list unchanged.
                    switch (resultCode) {
                        case -1:
                        case 1:
                            mMsgHandler.sendMessage(WHAT_DEL_APPLY, mViewApply);
                            break;
                        default: break;
                    }
                }
            };
            applyDialog.show();
        } catch (Exception ex) {
            // Failures while building or showing the dialog are only logged; the list is left
            // unchanged.
            L.e("UnreadNotifyListDialog.showApplyInfoView", ex);
        }
    }

    //删除记录
    private void deleteApply(CheckInApply applyInfo) {
        mActivity.showProgressDialog("正在删除申请记录...");
        // initialise stores the application on the anonymous message and returns the same object,
        // so the callback can reach it without a final local.
        ConnectHelper.sendMessage(new MAMsg0x00000046(2, applyInfo.getId()) {
            private CheckInApply mBindApply;

            public MAMsg0x00000046 initialise(CheckInApply applyInfo) {
                mBindApply = applyInfo;
                return this;
            }
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.closeProgressDialog();
                // The progress dialog closes on both outcomes; the item is removed locally only
                // when the server reports success, and on error it stays in the list.
                if (backBag.isError()) {
                    mActivity.showToastDialog("删除申请失败，%s！", new Object[]{backBag.getResultDescribe(mBindApply.getServerId())});
                } else {
                    mMsgHandler.sendMessage(WHAT_DEL_APPLY, mBindApply);
                }
                return true;
            }
        }.initialise(applyInfo));
    }

    /**
     * 点击申请项，按申请状态进行处理
     */
    private DismissView.OnOneItemClick mApplyClick = new DismissView.OnOneItemClick() {
        @Override
        public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckInApply apply = mApplyAdapter.getItem(position);
            saveUseLog("Click", apply.getRenterName());

            // State 1 opens the details for landlords or assist managers only; state 2 starts the
            // house-selection chain; state 3 deletes the application on the server. Any other
            // state, for example 5, drops the item locally with no request and tells the user it
            // is handled or expired.
            switch (apply.getState()) {
                case 1:
                    if (LoginHelper.isLandlord() || LoginHelper.isAssistManage()) {
                        showApplyInfoView(apply);
                    } else {
                        mActivity.showToastDialog("您的权限不足，不能处理该申请，请联系客服！");
                    }
                    break;
                case 2:
                    mMsgHandler.sendMessage(WHAT_SHOW_SELECT_HOUSE, apply);
                    break;
                case 3:
                    deleteApply(apply);
                    break;
                default:
                    mMsgHandler.sendMessage(WHAT_DEL_APPLY, apply);
                    mActivity.showToastDialog("该申请信息已处理或过期！");
                    break;
            }
        }
    };

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_DEL_APPLY:    //删除申请
            {
                CheckInApply apply = (CheckInApply) msg.obj;
                // removeItem alone is not enough here: the list only redraws after
                // notifyDataSetChanged.
                mApplyAdapter.removeItem(apply);
                mApplyAdapter.notifyDataSetChanged();
                break;
            }
            case WHAT_REF_APPLIES:   //刷新通知列表
            {
                mApplyAdapter.notifyDataSetChanged();
                // For example, if every batch was null the count is 0, so the no-data layout is
                // shown and the list is hidden.
                if (mApplyAdapter.getCount() > 0) {
                    mLayoutNoData.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mLayoutNoData.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                // Closes progress again, in case a batch re-showed it after the final callback had
                // already closed it.
                mActivity.closeProgressDialog();
                break;
            }
            case WHAT_EDIT_USER_INFO: {
                CheckInApply apply = (CheckInApply) msg.obj;
                // The account dialog opens with a null second argument. On result -1 the renter
                // name is refreshed from the saved account name and the chain moves on to binding
                // a card; any other result ends the chain here.
                new EditUserInfoDialog(mActivity, null) {
                    private CheckInApply mApply;

                    public EditUserInfoDialog init(CheckInApply applyInfo) {
                        mApply = applyInfo;
                        return this;
                    }
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == -1) {
                            mApply.setRenterName(ConnectHelper.getUserName(true));
                            mMsgHandler.sendMessage(WHAT_SHOW_BIND_CARD, mApply);
                        }
                    }
                }.init(apply).setTitle("完善资料").show();
                break;
            }
            case WHAT_SHOW_SELECT_HOUSE: {
                CheckInApply apply = (CheckInApply) msg.obj;
                mActivity.closeProgressDialog();
                mShDialog = new SelectHouseFromRenterDialog(mActivity, apply) {
                    @Override
                    protected boolean onDismissing(int resultCode, IntentData resultData) {
                        boolean handle = true;
                        if (resultCode == -1) {
                            mMsgHandler.sendMessage(WHAT_EDIT_USER_INFO, mSHApply);
                        } else {
                            mShDialog = null;
                            handle = false;
                        }
                        return handle;
                    }
                };
                mShDialog.show();
                break;
            }
            case WHAT_SHOW_BIND_CARD: {
                CheckInApply apply = (CheckInApply) msg.obj;
                mActivity.closeProgressDialog();

                mBcDialog = new AddCardFromRenter(mActivity, apply) {
                    @Override
                    protected boolean onDismissing(int resultCode, IntentData resultData) {
                        boolean handle = true;
                        if (resultCode == -1) {
                            // Landlord type 8 needs a landlord phone lookup and card swipe before
                            // access is opened; every other type goes straight to
                            // openRenterAuthor.
                            if (mBindApply.getLandlordType() == 8)
                                loadBuildLandlord(mBindApply);
                            else
                                openRenterAuthor(mBindApply);
                        } else {
                            // Same pattern as the house dialog: only a -1 result keeps the
                            // reference and advances the chain.
                            mBcDialog = null;
                            handle = false;
                        }
                        return handle;
                    }
                };
                mBcDialog.show();
                break;
            }
            case WHAT_SHOW_COUNT_DOWN: {
                CheckInApply apply = (CheckInApply) msg.obj;
                mActivity.closeProgressDialog();

                new ReadCardDialog(mActivity) {
                    private CheckInApply mApply;

                    public ReadCardDialog init(CheckInApply apply) {
                        mApply = apply;
                        return this;
                    }
                    @Override
                    protected View getTipView() {
                        // The tip shows renter, building, house and expiry, with the landlord role
                        // stressed in the HTML prompt below them.
                        View tipView = View.inflate(mActivity, R.layout.v2_item_landlord_swing_card_confirm_tip, null);

                        TextView txvName  = (TextView) tipView.findViewById(R.id.txvName);
                        TextView txvBuild = (TextView) tipView.findViewById(R.id.txvBuild);
                        TextView txvHouse = (TextView) tipView.findViewById(R.id.txvHouse);
                        TextView txvValidity = (TextView) tipView.findViewById(R.id.txvValidity);
                        TextView txvTip   = (TextView) tipView.findViewById(R.id.txvTip);

                        txvName.setText(mApply.getRenterName());
                        txvBuild.setText(mApply.getBuildName());
                        txvHouse.setText(mApply.getHouseName());
                        txvValidity.setText(formatDate(mApply.getExpiredTime()));
                        txvTip.setText(Html.fromHtml(String.format("<br>请%s刷卡确认", HtmlHelper.getStressTip("房东"))));

                        return tipView;
                    }
                    @Override
                    protected boolean isValidCard(CardInfo card) {
                        // A swiped card passes only if its bound phone number equals one of the
                        // numbers that loadBuildLandlord stored on the application. For example,
                        // with {A, B} stored, a card bound to B passes, while a card with an empty
                        // bound number always fails with the toast.
                        String[] exPhoneNos = mApply.getCheckPhoneNos();
                        String   bindPhoneNo = card.getBindPhoneNo();

                        if (!TextUtils.isEmpty(bindPhoneNo)) {
                            for (String exPhoneNo : exPhoneNos) {
                                if (bindPhoneNo.equals(exPhoneNo)) return true;
                            }
                        }
                        mActivity.showToastDialog("请刷房东的门禁卡！");
                        return false;
                    }

                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        // Only a confirmed swipe (-1) continues to opening renter access;
                        // otherwise the chain stops here.
                        if (resultCode == -1) {
                            openRenterAuthor(mApply);
                        }
                    }
                }.init(apply).setTitle("等待房东刷卡").show();
                break;
            }
        }
    }

    /**
     * 获取申请数量
     */
    public int getApplyCount() {
        // Reflects the adapter right now, so while batches are still loading it can be partial or
        // zero.
        return mApplyAdapter.getCount();
    }

    /**
     * 显示对话框，并加载数据
     */
    @Override
    public void show() {
        super.show();

        // The application fetch is started on a new thread once the dialog is visible; any
        // exception thrown during it is logged and not shown to the user.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reloadApplies();
                } catch (Exception ex) {
                    L.e("UnreadNotifyListDialog.show", ex);
                }
            }
        }).start();
    }

    //加载登陆楼栋房东数据
    private void loadBuildLandlord(CheckInApply apply) {
        mActivity.showProgressDialog("正在查询房东信息...");

        String guid = apply.getServerId();
        //转义单引号，防止SQL注入
        if (guid != null) {
            guid = guid.replace("'", "''");
        }
        // Selects the phone numbers of users with bit 2 set in nType and a non-empty phone, within
        // a manage scope for this server guid. A scope matches either this building or BuildingID
        // 0; for building 12, rows with BuildingID 12 or 0 both match.
        FormatBuilder sql = new FormatBuilder("SELECT U.strPhoneNO PNo FROM LandlordManageScope L");
        sql.append("  JOIN UserInfo U ON L.LandlordID = U.[index]");
        sql.append("  WHERE (U.nType & 2) = 2 AND U.strPhoneNO IS NOT NULL AND U.strPhoneNO <> ''");
        sql.append("    AND L.LowLayerServiceGuid = '%s'", guid);
        sql.append("    AND (L.BuildingID = %d OR L.BuildingID = 0)", apply.getBuildId());

        ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {
            private CheckInApply mApply;
            public MAMsg0x00000011 init(CheckInApply apply) {
                mApply = apply;
                return this;
            }
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询房东信息失败，%s！", new Object[]{backBag.getResultDescribe(mApply.getServerId())});
                } else {
                    // The result table is read from slot 1 of the reply bag.
                    DataTable dt = (DataTable)backBag.getValue(1);
                    int      count = dt.count();
                    // No rows ends the chain with a toast, since the swipe check would have no
                    // phone numbers to compare against.
                    if (count <= 0) {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("未查询到房东信息，请稍后再试！");
                    } else {
                        // The PNo column is collected in row order and stored on the application
                        // for isValidCard. Progress stays open because readLandlordCardNo
                        // continues the chain.
                        String[] phoneNos = new String[count];
                        for (int i = 0; i < count; i++) {
                            phoneNos[i] = dt.getRow(i).get("PNo");
                        }
                        mApply.setCheckPhoneNos(phoneNos);
                        readLandlordCardNo(mApply);
                    }
                }
                return true;
            }
        }.init(apply));
    }
    //读取楼栋门禁卡门禁号
    private void readLandlordCardNo(CheckInApply apply) {
        mActivity.showProgressDialog("正在设置开卡状态...");
        // On success this does not open the swipe dialog itself; it posts WHAT_SHOW_COUNT_DOWN so
        // onHandleMessage builds it.
        ConnectHelper.sendMessage(new MAMsg0x0000000A(apply.getServerId(), apply.getBuildId(), true) {
            private CheckInApply mApply;

            public MAMsg0x0000000A init(CheckInApply apply) {
                mApply = apply;
                return this;
            }
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("开卡状态设置失败，%s！", new Object[]{backBag.getResultDescribe(mApply.getServerId())});
                } else {
                    mMsgHandler.sendMessage(WHAT_SHOW_COUNT_DOWN, mApply);
                }
                return true;
            }
        }.init(apply));
    }

    /**
     * An empty or null error means every logoff succeeded; any other value is the server's failure
     * description.
     */
    private interface IBackCardFinish {
        public void onCallback(String error);
    }

    //注销门禁卡
    private void  logoff(final String serverId, final List<Integer> lowPeopleIds, final IBackCardFinish callback) {
        // Works through the list one request at a time: the next id is sent only after the
        // previous one succeeds, and the first error stops the run and reports its description.
        // For example, [7, 9] sends 7, then 9, then calls back with null; an empty list calls back
        // with null at once.
        if (lowPeopleIds.size() <= 0) {
            callback.onCallback(null);
            return;
        }

        int lowPeopleId = lowPeopleIds.get(0);
        // The head is removed from the caller's list, so on success the list ends empty.
        lowPeopleIds.remove(0);

        mActivity.showProgressDialog("正在注销临时人员...");
        ConnectHelper.sendMessage(new MAMsg0x00000024(serverId, lowPeopleId, "") {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    callback.onCallback(backBag.getResultDescribe(serverId));
                } else {
                    logoff(serverId, lowPeopleIds, callback);
                }
                return true;
            }
        });
    }
    //开通租客门禁权限
    private void openRenterAuthor(CheckInApply apply) {
        mActivity.showProgressDialog("正在开通临时门禁权限...");
        // Only temporary cards contribute their low-people ids for logoff; an application with
        // none goes straight to the access request.
        final List<Integer> perIds = new ArrayList<>();
        for (CardInfo card : apply.getCardList()) {
            if (card.isTemporary()) {
                perIds.add(card.getLowPeopleId());
            }
        }
        logoff(apply.getServerId(), perIds, new IBackCardFinish() {
            private CheckInApply mApply;
            public IBackCardFinish init(CheckInApply apply) {
                mApply = apply;
                return this;
            }
            @Override
            public void onCallback(String error) {
                // A non-empty error aborts before the access request is built.
                if (!TextUtils.isEmpty(error)) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("开通临时门禁权限失败，%s！", new Object[]{error});
                    return;
                }

                // The access request is built from the application and the detailed account, and
                // sent only after every temporary card is logged off.
                AuthorByRenter mAuthor = AuthorByRenter.createFromApply(mApply, ConnectHelper.getDetailAccount());
                ConnectHelper.sendMessage(new MAMsg0x00000049(mAuthor) {
                    private CheckInApply mApply;

                    public MAMsg0x00000049 init(CheckInApply apply) {
                        mApply = apply;
                        return this;
                    }
                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag) {
                        mActivity.closeProgressDialog();
                        if (backBag.isError()) {
                            mActivity.showToastDialog("开通临时门禁权限失败，%s！", new Object[]{backBag.getResultDescribe(mApply.getServerId())});
                        } else {
                            mActivity.showToastDialog("已成功开通临时门禁权限！");
                            sendOpenAccountApply(mApply);
                        }
                        return true;
                    }
                }.init(mApply));
            }
        }.init(apply));
    }
    //发送开户申请
    private void sendOpenAccountApply(final CheckInApply apply) {
        try {
            // The role word in the progress and success texts is 协管员 for landlord type 8 and 房东
            // otherwise.
            String perType = "房东";
            if (apply.getLandlordType() == 8) perType = "协管员";

            mActivity.showProgressDialog("正在向%s发送资料...", new Object[]{perType});
            // An application with a positive id is sent whole with MAMsg0x00000041(apply, 1).
            // Otherwise MAMsg0x0000000C is built from its landlord, server, building, house,
            // expiry and extend data, with 0L in between. Both success branches remove the item
            // and close the chain dialogs.
            if (apply.getId() > 0) {
                ConnectHelper.sendMessage(new MAMsg0x00000041(apply, 1) {
                    private String mPerType;

                    public MAMsg0x00000041 init(String perType) {
                        mPerType = perType;
                        return this;
                    }

                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag) {
                        mActivity.closeProgressDialog();
                        if (backBag.isError()) {
                            mActivity.showToastDialog("资料发送失败，%s！", new Object[]{backBag.getResultDescribe(apply.getServerId())});
                        } else {
                            mActivity.showToastDialog("资料已发送给%s，请耐心等待%s审核！", new Object[]{mPerType, mPerType});
                            mMsgHandler.sendMessage(WHAT_DEL_APPLY, apply);
                            // scanQrCodeFinish dismisses dialogs, so it is handed to the UI thread
                            // instead of running inside the network callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scanQrCodeFinish();
                                }
                            });
                        }
                        return true;
                    }
                }.init(perType));
            } else {
                ConnectHelper.sendMessage(new MAMsg0x0000000C(apply.getLandlordId(), apply.getServerId(), apply.getBuildId(), apply.getHouseId(), apply.getExpiredTime(), 0L, apply.getExtendData()) {
                    private String mPerType;

                    public MAMsg0x0000000C init(String perType) {
                        mPerType = perType;
                        return this;
                    }

                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag) {
                        mActivity.closeProgressDialog();
                        if (backBag.isError()) {
                            mActivity.showToastDialog("资料发送失败，%s！", new Object[]{backBag.getResultDescribe(apply.getServerId())});
                        } else {
                            mActivity.showToastDialog("资料已发送给%s，请耐心等待%s审核！", new Object[]{mPerType, mPerType});
                            mMsgHandler.sendMessage(WHAT_DEL_APPLY, apply);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scanQrCodeFinish();
                                }
                            });
                        }
                        return true;
                    }
                }.init(perType));
            }
        } catch (Exception ex) {
            // Only logged; a failure here leaves the item in the list.
            L.e("UnreadNotifyListDialog.sendOpenAccountApply", ex);
        }
    }

    //扫描二维码完成
    private void scanQrCodeFinish() {
        // The result code is set to 0 before dismissing. In the onDismissing overrides above, that
        // is the branch that clears the field and returns false, instead of advancing the chain
        // again.
        if (mBcDialog != null) {
            mBcDialog.setResultCode(0);
            mBcDialog.dismiss();
        }
        if (mShDialog != null) {
            mShDialog.setResultCode(0);
            mShDialog.dismiss();
        }
    }
}
