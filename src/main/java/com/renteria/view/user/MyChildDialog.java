/*
 * Shows the children registered under the logged-in phone number for the selected build and lets
 * the user fill in a missing child name or ID card number, then writes the changes back. On show,
 * the build helper reloads the builds and fills ServerId and ServerName in the nested MyChildInfo,
 * which then starts loadChildCardInfo. Its query callback turns each child that has cards into a
 * ChildCardInfo and adds one card view for each. Submitting checks every card view in order, then
 * updateChildInfo walks the card list by index, chaining two messages for each eligible card, and
 * dismisses with RESULT_OK once it passes the last index. mChildInfo is shared state: its ServerId
 * selects the server for every message, and its card list is what updateChildInfo walks.
 */
package com.renteria.view.user;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.ChildQueryInfo;
import com.renteria.communication.phone.MAMsg0x00000031;
import com.renteria.communication.phone.MAMsg0x0000004A;
import com.renteria.communication.phone.MAMsg0x00000054;
import com.renteria.communication.phone.MAMsg0x00010054;
import com.renteria.customview.IdCardNoWatcher;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.LowPersonnel;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.card.ChildCardInfo;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的小孩对话框
 */

public class MyChildDialog extends BaseTitleDialog {
    private BuildHouseHelper mBuildHelper;
    private TextView mTxvBuild;
    private LinearLayout mLayoutCards;
    /**
     * Hidden in init and made visible by addCardView only when a loaded card lacks a name or an ID
     * card number.
     */
    private View mBtnOk;
    /**
     * Holds the current server selection and the loaded cards; loadChildCardInfo clears its cards
     * before each query.
     */
    private MyChildInfo mChildInfo;

    /**
     * init runs before mBuildHelper and mChildInfo are created, which works because init only
     * binds views and listeners and does not touch either field.
     */
    public MyChildDialog(BaseActivity context) {
        super(context, R.layout.dialog_my_child);
        setTitle(getString(R.string.my_my_child));
        init();

        mBuildHelper = new BuildHouseHelper(mActivity, false);
        mChildInfo = new MyChildInfo();
    }

    @Override
    public void show() {
        super.show();

        // The build text update is posted with runOnUiThread, so this callback is not assumed to
        // run on the UI thread.
        mBuildHelper.reloadAllBuildByOnlyDisplay(LoginHelper.getPhoneNo(), new Runnable() {
            @Override
            public void run() {
                mChildInfo.ServerId = mBuildHelper.getServerId();
                mChildInfo.ServerName = mBuildHelper.getBuildName();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTxvBuild.setText(mChildInfo.ServerName);
                    }
                });

                // With no ServerId there is nothing to query, so the progress dialog is closed
                // instead of starting a load.
                if (mChildInfo.isValid()) {
                    loadChildCardInfo();
                }
                else {
                    mActivity.closeProgressDialog();
                }
            }
        });
    }

    protected void init() {
        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mLayoutCards = (LinearLayout) findViewById(R.id.layoutCards);
        mBtnOk = findViewById(R.id.btnOk);

        mTxvBuild.setOnClickListener(mOnClick);
        mBtnOk.setOnClickListener(mOnClick);

        mBtnOk.setVisibility(View.GONE);    // 有小孩卡资料不全时才显示

    }

    /**
     * Sends a query asking for the Id, FullName and SocialSecurityNumber properties with empty
     * values, keyed by the login phone number, and rebuilds the card list and card views from the
     * reply.
     */
    private void loadChildCardInfo() {
        mActivity.showProgressDialog("正在加载小孩信息...");

        final AccountKey loginAccount = new AccountKey(2, LoginHelper.getPhoneNo());
        String jsonData;
        try {
            JSONArray pJson = new JSONArray();
            pJson.put(LowPersonnel.createProperty("Id", ""));
            pJson.put(LowPersonnel.createProperty("FullName", ""));
            pJson.put(LowPersonnel.createProperty("SocialSecurityNumber", ""));

            jsonData = new JSONObject().put("property", pJson).toString();
        }
        catch (Exception e){
            L.e(getLogTag("loadGuardianInfo"), e);
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("加载小孩信息失败，请重试！");
            return;
        }

        // Clearing before the send means a reload after switching build does not keep cards from
        // the previous build.
        mChildInfo.clearCard();
        ConnectHelper.sendMessage(new MAMsg0x00000054(mChildInfo.ServerId, loginAccount, jsonData) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("加载小孩信息失败，%s！", backBag.getResultDescribe(mChildInfo.ServerId));
                }
                else{
                    // Reply value 1 is read as the list of guardian entries, each carrying its
                    // children.
                    List<MAMsg0x00010054.GuardianChildInfo> childInfos = (List) backBag.getValue(1);
                    // With more than one guardian entry, the warning is shown but processing still
                    // continues with the first entry only.
                    if (childInfos.size() > 1) {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("您的资料有异常，请联系客服！");
                    }
                    if (childInfos.size() > 0) {
                        MAMsg0x00010054.GuardianChildInfo childInfo = childInfos.get(0);
                        for (ChildQueryInfo queryInfo : childInfo.getChilds()) {
                            ChildCardInfo cardInfo = fromChildQueryInfo(queryInfo);
                            if (cardInfo != null) {
                                mChildInfo.addCard(cardInfo);
                            }
                        }
                    }

                    // Card views are rebuilt on the UI thread; removeAllViews comes first so that
                    // repeated loads do not stack duplicate views.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLayoutCards.removeAllViews();
                            int childCount = mChildInfo.getCardCount();
                            if (childCount > 0) {
                                for (int i=0; i<childCount; i++) {
                                    addCardView(mChildInfo.getCardInfo(i));
                                }
                            }
                            else {
                                mActivity.showToastDialog("您名下暂时没有登记小孩！");
                            }

                            mActivity.closeProgressDialog();
                        }
                    });
                }
                // The callback returns true on both the error path and the success path.
                return true;
            }
        });
    }

    /**
     * Returns null for a child with no cards, so that child gets no card view and is never
     * submitted. The card time is the current time. If parsing the personnel JSON fails, the error
     * is only logged and the card is kept with the defaults it was built with.
     */
    private ChildCardInfo fromChildQueryInfo(ChildQueryInfo queryInfo) {
        ChildCardInfo result;
        List<CardInfo> cards = queryInfo.getCards();
        if (cards.size() > 0) {
            result = new ChildCardInfo(formatTime(new Date()), cards);
            try {
                JSONObject json = new JSONObject(queryInfo.getPersonnelJson());
                // An Id that is absent falls back to 0, and updateChildInfo later skips any card
                // whose Id is 0.
                result.setId(LowPersonnel.getPropertyValue(json, "Id", 0).intValue());
                result.setName(LowPersonnel.getPropertyValue(json, "FullName", ""));
                result.setIdCardNo(LowPersonnel.getPropertyValue(json, "SocialSecurityNumber", ""));
            }
            catch (Exception e) {
                L.e(getLogTag("fromChildQueryInfo"), e);
            }
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * The ChildCardInfo is stored as the view's tag so that submitCardInfo can read it back from
     * the view at the same index.
     */
    private void addCardView(final ChildCardInfo cardInfo) {
        View layoutCard = View.inflate(mActivity, R.layout.item_child_card_info, null);
        TextView txvCardType = (TextView) layoutCard.findViewById(R.id.txvCardType);
        TextView txvCardTime = (TextView) layoutCard.findViewById(R.id.txvCardTime);
        EditText edtName = (EditText) layoutCard.findViewById(R.id.edtName);
        EditText edtIdCardNo = (EditText) layoutCard.findViewById(R.id.edtIdCardNo);
        View btnDelete = layoutCard.findViewById(R.id.btnDelete);

        String name = cardInfo.getName();
        String idCardNo = cardInfo.getIdCardNo();

        layoutCard.setTag(cardInfo);
        btnDelete.setVisibility(View.GONE);

        txvCardType.setText(cardInfo.getCardTypeDesc());
        txvCardTime.setText(String.valueOf(cardInfo.getCardNo()));

        edtName.setText(name);

        // The watcher is attached before setText so that the initial value also passes through it.
        edtIdCardNo.addTextChangedListener(new IdCardNoWatcher(edtIdCardNo));
        edtIdCardNo.setText(idCardNo);

        // If either value is missing, the OK button is shown and both fields stay editable;
        // otherwise both are locked and right-aligned as read-only text.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCardNo)) {
            mBtnOk.setVisibility(View.VISIBLE);
        }
        else {
            edtName.setEnabled(false);
            edtIdCardNo.setEnabled(false);
            edtName.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            edtIdCardNo.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

        mLayoutCards.addView(layoutCard);
    }

    /**
     * Checks card views in order and stops at the first failure, which shows its own message. Only
     * when every card passes does updateChildInfo(0) start. Card views were added in the same
     * order as mChildInfo's cards, so view index i matches card index i. Accepted names and ID
     * numbers share one list.
     */
    private void submit() {
        List<String> nameIdNoList = new ArrayList<>();
        for (int i=0; i<mLayoutCards.getChildCount(); i++) {
            if (!submitCardInfo(i, nameIdNoList)) {
                return;
            }
        }

        updateChildInfo(0);
    }

    /**
     * An index outside the view range counts as passing. Otherwise the checks run in this order:
     * empty name, repeated name, empty ID number, ID format, repeated ID number, then age.
     * Messages use index + 1, so the first card is reported as card 1.
     */
    private boolean submitCardInfo(int index, List<String> nameIdNoList) {
        boolean result;
        if (index >= 0 && index < mLayoutCards.getChildCount()) {
            View layoutCard = mLayoutCards.getChildAt(index);
            ChildCardInfo cardInfo = (ChildCardInfo)layoutCard.getTag();
            EditText edtName = (EditText) layoutCard.findViewById(R.id.edtName);
            EditText edtIdCardNo = (EditText) layoutCard.findViewById(R.id.edtIdCardNo);

            String name = edtName.getText().toString();
            // The ID number is read through parseIdCardNoToUpperCase before it is checked.
            String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(edtIdCardNo.getText());
            if (TextUtils.isEmpty(name)) {
                mActivity.showToastDialog("第[%d]张小孩卡姓名为空，请重新输入。", index + 1);
                result = false;
            }
            else if (nameIdNoList.contains(name)) {
                mActivity.showToastDialog("第[%d]张小孩卡姓名已重复，请重新输入。", index + 1);
                result = false;
            }
            else if (TextUtils.isEmpty(idCardNo)) {
                mActivity.showToastDialog("第[%d]张小孩卡身份证号为空，请重新输入。", index + 1);
                result = false;
            }
            else if (!IdCardNoHelper.verify(idCardNo)) {
                mActivity.showToastDialog("第[%d]张小孩卡身份证号格式不正确，请重新输入。", index + 1);
                result = false;
            }
            else if (nameIdNoList.contains(idCardNo)) {
                mActivity.showToastDialog("第[%d]张小孩卡身份证号已重复，请重新输入。", index + 1);
                result = false;
            }
            else {
                // A null birthday is treated as a format error, as the else branch below shows.
                Date birthday = IdCardNoHelper.getBirthday(idCardNo);
                if (birthday != null) {
                    Date birthday16 = DateUtilty.addYearsToDate(birthday, 16);
                    // Example: a child born 16 years and one day ago has birthday16 equal to
                    // yesterday, which is before now, so the card is rejected.
                    if (birthday16.before(new Date())) {
                        mActivity.showToastDialog("第[%d]个小孩已超过16岁，不能发小孩卡。", index + 1);
                        result = false;
                    }
                    else {
                        // Name and ID number are written into the card only after every check
                        // passes, so cards that fail keep their loaded values.
                        cardInfo.setName(name);
                        cardInfo.setIdCardNo(idCardNo);

                        nameIdNoList.add(name);
                        nameIdNoList.add(idCardNo);

                        result = true;
                    }
                }
                else {
                    mActivity.showToastDialog("第[%d]张小孩卡身份证号格式不正确，请重新输入。", index + 1);
                    result = false;
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Recurses through mChildInfo's cards starting from index. An index past the end makes
     * getCardInfo return null, which is the success exit. Example with three cards where the
     * second has Id 0: card 0 sends both messages, then index 1 skips straight to index 2, which
     * also sends both, and index 3 returns null and the dialog is dismissed.
     */
    private void updateChildInfo(final int index) {
        final ChildCardInfo childInfo = mChildInfo.getCardInfo(index);
        if (childInfo == null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.showToastDialog("修改成功！");
                    setResultCode(BaseActivity.RESULT_OK);
                    dismiss();
                    // The progress dialog opened for the last updated card is closed here, after
                    // dismiss.
                    mActivity.closeProgressDialog();
                }
            });
        }
        else if (!childInfo.isEmptyCard() && childInfo.getId() != 0) {
            String jsonData;
            try {
                JSONArray pJson = new JSONArray();
                pJson.put(LowPersonnel.createProperty("FullName", childInfo.getName()));
                pJson.put(LowPersonnel.createProperty("SocialSecurityNumber", childInfo.getIdCardNo()));

                jsonData = new JSONObject().put("property", pJson).toString();
            }
            catch (Exception e){
                L.e(getLogTag("updateChildInfo"), e);
                mActivity.closeProgressDialog();
                mActivity.showToastDialog("修改小孩信息失败，请重试！");
                return;
            }

            // A progress dialog is shown for each card that is updated.
            mActivity.showProgressDialog("正在修改小孩信息...");
            AccountKey accKey = new AccountKey(1, childInfo.getId());
            ConnectHelper.sendMessage(new MAMsg0x0000004A(mChildInfo.ServerId, accKey, jsonData) {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    if (backBag.isError()) {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("修改小孩信息失败，%s！", backBag.getResultDescribe(mChildInfo.ServerId));
                    }
                    else {
                        // Each card's end time is set to the value from
                        // DateUtilty.addYearsToDate(100) before the card list is sent with the
                        // second message.
                        for (CardInfo cardInfo : childInfo.getCards()) {
                            cardInfo.setEndTime(DateUtilty.addYearsToDate(100));
                        }
                        ConnectHelper.sendMessage(new MAMsg0x00000031(mChildInfo.ServerId, childInfo.getId(), childInfo.getCards()) {
                            @Override
                            public boolean onCallbackByMsg(MessageBag backBag) {
                                // Any error stops the chain with a message, and cards already sent
                                // for lower indexes are not rolled back.
                                if (backBag.isError()) {
                                    mActivity.closeProgressDialog();
                                    mActivity.showToastDialog("修改小孩信息失败，%s！", backBag.getResultDescribe(mChildInfo.ServerId));
                                }
                                else {
                                    // Only the second message's success moves the walk on to the
                                    // next card.
                                    updateChildInfo(index + 1);
                                }
                                return true;
                            }
                        });
                    }
                    return true;
                }
            });
        }
        else {
            updateChildInfo(index + 1);
        }
    }

    /**
     * Every click is logged and the soft keyboard is hidden before the click is dispatched by view
     * id.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            MyChildDialog.this.saveUseLog("Click", v);

            hideSoftInput();
            switch (v.getId()) {
                case R.id.txvBuild:
                    // Picking a build replaces ServerId and ServerName and reloads the cards for
                    // it; a null choice changes nothing.
                    mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                        @Override
                        public boolean onChanged(AreaInfo newBuild) {
                            if (newBuild != null) {
                                mChildInfo.ServerId = newBuild.getServerId();
                                mChildInfo.ServerName = newBuild.getName();
                                mTxvBuild.setText(mChildInfo.ServerName);

                                if (mChildInfo.isValid()) {
                                    loadChildCardInfo();
                                }
                            }
                            return true;
                        }
                    });
                    break;
                case R.id.btnOk:
                    // Exceptions thrown from submit are only logged.
                    try {
                        submit();
                    }
                    catch (Exception e) {
                        L.e(getLogTag("okClick"), e);
                    }
                    break;
            }
        }
    };

    /**
     * Holds the selected server and the ordered list of loaded child cards; the list order sets
     * both the view order and the update order.
     */
    private static class MyChildInfo {
        public String ServerId;
        public String ServerName;

        private List<ChildCardInfo> mCards;

        public MyChildInfo() {
            mCards = new ArrayList<>();
        }

        public int getCardCount() {
            return mCards.size();
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(ServerId);
        }

        /**
         * Uses contains, so a card equal to one already held is rejected with false;
         * loadChildCardInfo ignores the result.
         */
        public boolean addCard(ChildCardInfo cardInfo) {
            boolean result;
            if (mCards.contains(cardInfo)) {
                result = false;
            }
            else {
                mCards.add(cardInfo);
                result = true;
            }
            return result;
        }

        @SuppressWarnings("unused")
        public void removeCard(ChildCardInfo cardInfo) {
            if (mCards.contains(cardInfo)) {
                mCards.remove(cardInfo);
            }
        }

        public void clearCard() {
            mCards.clear();
        }

        /**
         * Returns null outside the list range, and updateChildInfo uses that null as its end
         * signal.
         */
        public ChildCardInfo getCardInfo(int index) {
            return (index >= 0 && index < mCards.size() ? mCards.get(index) : null);
        }
    }
}
