/*
 * Lets the user pay a monthly fee of 5 per month per tenant, for one tenant or for several at
 * once. The fee is paid either directly through WeChat Pay or through a QR code that the tenant
 * scans. The month count comes from six preset buttons or from a typed number, and it is held in
 * currentMonth together with the tenant count in chosenPeople. recharge builds a PurchaseRequest
 * and sends it; the network callback posts a WHAT_ code to mMsgHandler, and onHandleMessage either
 * shows a QR dialog or launches WeChat Pay. WeChat's result comes back through mWxApiHandler as
 * another WHAT_ code, and a success triggers a delayed re-query of the order saved in mOrderNo.
 */
package com.renteria.view.expenses_v3;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.google.gson.Gson;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.MAXAccount;
import com.renteria.communication.message.Msg40088.BuyerRequestInfo;
import com.renteria.communication.message.Msg40088.MaintenanceFeeRequest;
import com.renteria.communication.message.Msg40088.PayerRequestInfo;
import com.renteria.communication.message.Msg40088.PurchaseRequest;
import com.renteria.communication.message.Msg40089.RequeryPurchaseRequest;
import com.renteria.communication.message.Msg50088.PurchaseResponse;
import com.renteria.communication.message.Msg50089.RequeryPurchaseResponse;
import com.renteria.communication.message.Msg50089.UnifiedOrderResult;
import com.renteria.communication.phone.PAY_QueryMF_RQ;
import com.renteria.communication.phone.PAY_Recharge_RQ;
import com.renteria.unit.DateHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.wxapi.PaymentHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AgentExpenseDialog extends BaseTitleDialog implements View.OnClickListener {

    /**
     * The single tenant, set only by the first constructor; recharge reads it only when
     * mIsMultiMode is false, so callers pair that constructor with isMultiMode false.
     */
    private AgentPayment mAgentPayment;
    /**
     * The tenants, set only by the list constructor; recharge reads the list only when
     * mIsMultiMode is true, so callers pair that constructor with isMultiMode true.
     */
    private List<AgentPayment> mAgentPaymentList;
    private String mServerId;
    private int mBuildId;
    private String mBuildName;
    private boolean mIsMultiMode = false;//是否是多人模式

    /**
     * Months to pay, where 0 means nothing chosen. Every price label is currentMonth * 5 *
     * chosenPeople, so 6 months for 3 tenants shows ¥90.
     */
    private int currentMonth = 0;
    /**
     * Number of tenants being paid for: 1 from the single constructor, or the list size from the
     * list constructor.
     */
    private int chosenPeople = 0;

    private View rootView;
    private TextView mTvPayMonthCost;
    private TextView mTvDiscount;
    private EditText mEdtMonth;
    private Button mBtnOk;
    private Button mBtnScanQrPay;

    private Button mCheckBox1;
    private Button mCheckBox2;
    private Button mCheckBox3;
    private Button mCheckBox4;
    private Button mCheckBox5;
    private Button mCheckBox6;

    /**
     * Codes posted through mMsgHandler and switched on in onHandleMessage. Network and WeChat
     * callbacks reach the UI only through these codes.
     */
    private static final int WHAT_SHOW_ACCOUNT_INFO = 1;
    private static final int WHAT_SHOW_PAY = 2;
    private static final int WHAT_RECHARGE_SUCCESS = 3;                //充值成功
    private static final int WHAT_RECHARGE_FAIL = 4;                //充值失败
    private static final int WHAT_RECHARGE_SUCCESS_DELAY = 5;        //充值成功后的延时进程，用于显示“正在完成微信支付”的等待年华
    private static final int WHAT_RECHARGE_USER_CANCEL = 6;         //主动取消支付


    /**
     * Built with this dialog; sendMessage and sendMessageDelayed calls on it carry the WHAT_ codes
     * above.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
    /**
     * Set from out_trade_no when direct payment starts, and read by the re-query after WeChat
     * reports success. Only the direct-pay path fills it.
     */
    private String mOrderNo;

    public AgentExpenseDialog(BaseActivity activity, boolean isMultiMode, AgentPayment agentPayment, String serverId, int buildId, String buildName) {
        super(activity, R.layout.dialog_agent_expense);
        setTitle(R.string.agent_payment_title);
        mAgentPayment = agentPayment;
        chosenPeople = 1;
        mServerId = serverId;
        mBuildId = buildId;
        mBuildName = buildName;

        TextView tvRoom = (TextView) findViewById(R.id.tvRoom);
        TextView tvName = (TextView) findViewById(R.id.tvName);
        TextView tvDate = (TextView) findViewById(R.id.tvDate);

        tvRoom.setText(agentPayment.getHouseName());
        tvName.setText(agentPayment.getUserName());

        // 设置最晚日期
        Date minDate = new Date(0, 0, 0);
        // The expiry is compared with a floor built by the deprecated Date(int,int,int)
        // constructor. A parsed time after that floor is shown as yyyy-MM-dd, and any other time
        // shows the permanent-validity label.
        Date expireTime = DateHelper.parseDatabaseTimeToDate(agentPayment.getExpireTime());
        if (expireTime.after(minDate)) {
            tvDate.setText(DateHelper.formatDate("yyyy-MM-dd", DateHelper.parseDatabaseTimeToDate(agentPayment.getExpireTime())));
        } else {
            tvDate.setText("永久有效");
        }

        initialView(isMultiMode);
    }

    /**
     * Multi-tenant form: it shows the tenant count, and tapping the chooser row opens
     * RenterChoosedDialog on the same list through onClick.
     */
    public AgentExpenseDialog(BaseActivity activity, boolean isMultiMode, List<AgentPayment> agentPaymentList, String serverId, int buildId, String buildName) {
        super(activity, R.layout.dialog_agent_expense);
        setTitle(R.string.agent_payment_title);
        mAgentPaymentList = agentPaymentList;
        chosenPeople = agentPaymentList.size();
        mServerId = serverId;
        mBuildId = buildId;
        mBuildName = buildName;

        TextView tvPeople = (TextView) findViewById(R.id.tv_people);
        tvPeople.setText(String.format(Locale.getDefault(), "%d人", chosenPeople));

        LinearLayout llChosen = (LinearLayout) findViewById(R.id.layout_choose_renter);
        llChosen.setOnClickListener(this);
        initialView(isMultiMode);
    }

    /**
     * Shared setup for both constructors; it must run after the fields above are set, because the
     * price labels read chosenPeople.
     */
    private void initialView(boolean isMultiMode) {
        mIsMultiMode = isMultiMode;

        rootView = findViewById(R.id.rootView);
        mTvPayMonthCost = (TextView) findViewById(R.id.tvPayMonthCost);

        LinearLayout singleLl = (LinearLayout) findViewById(R.id.layout_single_renter);
        LinearLayout multiLl = (LinearLayout) findViewById(R.id.layout_choose_renter);
        // Multi mode hides the single tenant's row and labels the months as per person; single
        // mode does the reverse.
        if (isMultiMode) {
            singleLl.setVisibility(View.GONE);
            multiLl.setVisibility(View.VISIBLE);
            mTvPayMonthCost.setText("每人缴费月数（5元/月）");
        } else {
            singleLl.setVisibility(View.VISIBLE);
            multiLl.setVisibility(View.GONE);
            mTvPayMonthCost.setText("缴费月数（5元/月）");
        }

        mTvDiscount = (TextView) findViewById(R.id.tvDiscount);
        mEdtMonth = (EditText) findViewById(R.id.edtMonth);
        mTvDiscount.setText("（满10个月送2个月）");
        mEdtMonth.addTextChangedListener(new MonthWatcher(mEdtMonth));
        mBtnOk = (Button) findViewById(R.id.btnOk);
        mBtnScanQrPay = (Button) findViewById(R.id.btnScanQrPay);
        // currentMonth is still 0 here, so both buttons start out showing ¥0.
        mBtnOk.setText(String.format(Locale.getDefault(), "房东代付（¥%s）", currentMonth * 5 * chosenPeople));
        mBtnScanQrPay.setText(String.format(Locale.getDefault(), "租客扫码（¥%s）", currentMonth * 5 * chosenPeople));

        mCheckBox1 = (Button) findViewById(R.id.cb_m1);
        mCheckBox2 = (Button) findViewById(R.id.cb_m2);
        mCheckBox3 = (Button) findViewById(R.id.cb_m3);
        mCheckBox4 = (Button) findViewById(R.id.cb_m4);
        mCheckBox5 = (Button) findViewById(R.id.cb_m5);
        mCheckBox6 = (Button) findViewById(R.id.cb_m6);

        mBtnOk.setOnClickListener(this);
        mBtnScanQrPay.setOnClickListener(this);
        // Focusing the month field clears every preset through chooseMonth(0), so a typed count
        // and a preset are never both active.
        mEdtMonth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    chooseMonth(0);
                }
            }
        });
        mCheckBox1.setOnClickListener(this);
        mCheckBox2.setOnClickListener(this);
        mCheckBox3.setOnClickListener(this);
        mCheckBox4.setOnClickListener(this);
        mCheckBox5.setOnClickListener(this);
        mCheckBox6.setOnClickListener(this);

        // With no preset selected yet, this disables both pay buttons until a month is chosen.
        setBtnOkEnable();
    }

    /**
     * Enables the two pay buttons only when at least one preset is selected. Typed months do not
     * select presets, so afterTextChanged sets the buttons itself instead of calling this method.
     */
    private void setBtnOkEnable() {
        if (mCheckBox1.isSelected() || mCheckBox2.isSelected() || mCheckBox3.isSelected() || mCheckBox4.isSelected() || mCheckBox5.isSelected() || mCheckBox6.isSelected()) {
            mBtnOk.setEnabled(true);
            mBtnScanQrPay.setEnabled(true);
        } else {
            mBtnOk.setEnabled(false);
            mBtnScanQrPay.setEnabled(false);
        }
    }

    /**
     * Maps a preset index to a month count and selects only that preset. Indexes 1 to 4 give 1 to
     * 4 months, 5 gives 6 months and 6 gives 10 months, while 0 clears all presets and disables
     * paying. Other values change nothing but the labels.
     */
    private void chooseMonth(int mon) {
        switch (mon) {
            case 0:
                currentMonth = 0;
                mCheckBox1.setSelected(false);
                mCheckBox2.setSelected(false);
                mCheckBox3.setSelected(false);
                mCheckBox4.setSelected(false);
                mCheckBox5.setSelected(false);
                mCheckBox6.setSelected(false);
                mBtnOk.setEnabled(false);
                mBtnScanQrPay.setEnabled(false);
                break;
            case 1:
                currentMonth = 1;
                mCheckBox1.setSelected(true);
                mCheckBox2.setSelected(false);
                mCheckBox3.setSelected(false);
                mCheckBox4.setSelected(false);
                mCheckBox5.setSelected(false);
                mCheckBox6.setSelected(false);
                // Clearing the field fires MonthWatcher. Its afterTextChanged resets the presets
                // only while isKeyboardShown is true, so the preset chosen here survives when the
                // keyboard is down.
                mEdtMonth.setText("");
                mBtnOk.setEnabled(true);
                mBtnScanQrPay.setEnabled(true);
                break;
            case 2:
                currentMonth = 2;
                mCheckBox1.setSelected(false);
                mCheckBox2.setSelected(true);
                mCheckBox3.setSelected(false);
                mCheckBox4.setSelected(false);
                mCheckBox5.setSelected(false);
                mCheckBox6.setSelected(false);
                mEdtMonth.setText("");
                mBtnOk.setEnabled(true);
                mBtnScanQrPay.setEnabled(true);
                break;
            case 3:
                currentMonth = 3;
                mCheckBox1.setSelected(false);
                mCheckBox2.setSelected(false);
                mCheckBox3.setSelected(true);
                mCheckBox4.setSelected(false);
                mCheckBox5.setSelected(false);
                mCheckBox6.setSelected(false);
                mEdtMonth.setText("");
                mBtnOk.setEnabled(true);
                mBtnScanQrPay.setEnabled(true);
                break;
            case 4:
                currentMonth = 4;
                mCheckBox1.setSelected(false);
                mCheckBox2.setSelected(false);
                mCheckBox3.setSelected(false);
                mCheckBox4.setSelected(true);
                mCheckBox5.setSelected(false);
                mCheckBox6.setSelected(false);
                mEdtMonth.setText("");
                mBtnOk.setEnabled(true);
                mBtnScanQrPay.setEnabled(true);
                break;
            case 5:
                currentMonth = 6;
                mCheckBox1.setSelected(false);
                mCheckBox2.setSelected(false);
                mCheckBox3.setSelected(false);
                mCheckBox4.setSelected(false);
                mCheckBox5.setSelected(true);
                mCheckBox6.setSelected(false);
                mEdtMonth.setText("");
                mBtnOk.setEnabled(true);
                mBtnScanQrPay.setEnabled(true);
                break;
            case 6:
                currentMonth = 10;
                mCheckBox1.setSelected(false);
                mCheckBox2.setSelected(false);
                mCheckBox3.setSelected(false);
                mCheckBox4.setSelected(false);
                mCheckBox5.setSelected(false);
                mCheckBox6.setSelected(true);
                mEdtMonth.setText("");
                mBtnOk.setEnabled(true);
                mBtnScanQrPay.setEnabled(true);
                break;
            default:
                break;
        }
        // Recomputes both labels for every index, including 0. For example, preset 6 with 2
        // tenants gives 10 * 5 * 2 = ¥100.
        mBtnOk.setText(String.format(Locale.getDefault(), "房东代付（¥%s）", currentMonth * 5 * chosenPeople));
        mBtnScanQrPay.setText(String.format(Locale.getDefault(), "租客扫码（¥%s）", currentMonth * 5 * chosenPeople));
    }

    /**
     * Keeps the month field to plain digits with no leading zeros, and turns what was typed into
     * currentMonth.
     */
    private class MonthWatcher implements TextWatcher {
        /**
         * Guards against re-entry, because the setText inside onTextChanged fires this watcher
         * again.
         */
        private boolean mIsChanged;
        private EditText mEditText;

        public MonthWatcher(EditText editText) {
            mIsChanged = false;
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mIsChanged) return;
            mIsChanged = true;
            // Keeps digits only and drops every other character. A '0' that follows an all-zero
            // prefix ends the scan, and a non-zero digit after a lone "0" replaces it. For
            // example, "05" becomes "5", "00" becomes "0" and "105" stays "105".
            StringBuilder tempText = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '0') {
                    if (tempText.length() > 0 && Integer.valueOf(tempText.toString()) == 0) {
                        break;
                    }
                    tempText.append(c);
                } else if ("123456789".contains(String.valueOf(c))) {
                    if (tempText.length() > 0 && Integer.valueOf(tempText.toString()) == 0) {
                        tempText.setLength(0);
                    }
                    tempText.append(c);
                }
            }
            // The field is rewritten only when sanitizing changed it, and the cursor goes to the
            // end so typing continues after the kept digits.
            if (!s.toString().equals(tempText.toString())) {
                mEditText.setText(tempText);
                mEditText.setSelection(tempText.length());
            }
            mIsChanged = false;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String month = editable.toString();
            // Reacts only while the soft keyboard is up, that is, when the user is typing.
            // Programmatic clears from chooseMonth are skipped.
            if (isKeyboardShown(rootView)) {
                mCheckBox1.setSelected(false);
                mCheckBox2.setSelected(false);
                mCheckBox3.setSelected(false);
                mCheckBox4.setSelected(false);
                mCheckBox5.setSelected(false);
                mCheckBox6.setSelected(false);
                try {
                    // An empty or non-numeric field lands in the catch. That case and any value
                    // above 24 both reset currentMonth to 0 and disable paying. A typed 0 leaves
                    // the buttons enabled with currentMonth 0, and recharge then rejects it with
                    // the 月份不对 toast.
                    int i = Integer.parseInt(month);
                    if (i > 24) {
                        mBtnOk.setEnabled(false);
                        mBtnScanQrPay.setEnabled(false);
                        currentMonth = 0;
                    } else {
                        currentMonth = i;
                        mBtnOk.setEnabled(true);
                        mBtnScanQrPay.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mBtnOk.setEnabled(false);
                    mBtnScanQrPay.setEnabled(false);
                    currentMonth = 0;
                }
                // For example, typing 12 with 3 tenants shows ¥180, and typing 25 shows ¥0.
                mBtnOk.setText(String.format(Locale.getDefault(), "房东代付（¥%s）", currentMonth * 5 * chosenPeople));
                mBtnScanQrPay.setText(String.format(Locale.getDefault(), "租客扫码（¥%s）", currentMonth * 5 * chosenPeople));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any choice, so a later chooseMonth clear is not treated as
        // typing.
        saveUseLog("Click", view);
        hideSoftInput();
        switch (view.getId()) {
            case R.id.layout_choose_renter:
                RenterChoosedDialog renterChoosedDialog = new RenterChoosedDialog(mActivity, mAgentPaymentList);
                renterChoosedDialog.show();
                break;
            case R.id.cb_m1:
                // Each preset toggles: tapping an unselected one chooses it, and tapping the
                // selected one clears all presets back to 0 months.
                if (!view.isSelected()) {
                    chooseMonth(1);
                } else {
                    chooseMonth(0);
                }
                break;
            case R.id.cb_m2:
                if (!view.isSelected()) {
                    chooseMonth(2);
                } else {
                    chooseMonth(0);
                }
                break;
            case R.id.cb_m3:
                if (!view.isSelected()) {
                    chooseMonth(3);
                } else {
                    chooseMonth(0);
                }
                break;
            case R.id.cb_m4:
                if (!view.isSelected()) {
                    chooseMonth(4);
                } else {
                    chooseMonth(0);
                }
                break;
            case R.id.cb_m5:
                if (!view.isSelected()) {
                    chooseMonth(5);
                } else {
                    chooseMonth(0);
                }
                break;
            case R.id.cb_m6:
                if (!view.isSelected()) {
                    chooseMonth(6);
                } else {
                    chooseMonth(0);
                }
                break;
            // btnOk pays directly as type 0, and btnScanQrPay requests a tenant QR code as type 1.
            case R.id.btnOk:
                recharge(0);
                break;
            case R.id.btnScanQrPay:
                recharge(1);
                break;
        }
    }

    /**
     * Whether the keyboard is displayed
     */
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // Measures the gap between the root view's bottom and the bottom of the visible window
        // frame; the keyboard counts as shown when that gap is over 100 dp. At density 3.0 the
        // threshold is 300 px.
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    /**
     * 充值
     *
     * @param rechargeType 0房东缴费 1租客扫码
     */
    private void recharge(final int rechargeType) {
        // Stops here when no month count is set, either because nothing was chosen or because 0 or
        // more than 24 was typed.
        if (currentMonth <= 0) {
            // 月份不对
            mActivity.showToastDialog("月份不对");
            return;
        }

        showWaitingMask(12000, "正在缴费...");
        // 充值
        PurchaseRequest request = new PurchaseRequest();
        PayerRequestInfo payerInfo = new PayerRequestInfo();
        payerInfo.setCustomizeData("");
        payerInfo.setPayExtData("");
        payerInfo.setPlatform(1);
        payerInfo.setBillType(2);
        payerInfo.setLLServiceGuid(mServerId);
        MAXAccount maxAccount = new MAXAccount();
        maxAccount.setAccountID(0);
        payerInfo.setMCAccount(maxAccount);
        // Type 0 names the logged-in user as payer with pay type 2. Type 1 names a tenant as payer
        // with pay type 4; in multi mode this is the first tenant in the list, so that list must
        // not be empty.
        switch (rechargeType) {
            case 0:
                //房东代交
                payerInfo.setPayType(2);
                payerInfo.setPayerIdentity(LoginHelper.getType());//登录人的身份
                payerInfo.setPayerName(ConnectHelper.getUserName(false));
                payerInfo.setPayerPhoneNO(LoginHelper.getPhoneNo());
                break;
            case 1:
                //租客扫码代交
                payerInfo.setPayType(4);
                payerInfo.setPayerIdentity(1);
                if (mIsMultiMode) {
                    payerInfo.setPayerName(mAgentPaymentList.get(0).getUserName());
                    payerInfo.setPayerPhoneNO(mAgentPaymentList.get(0).getPhoneNo());
                } else {
                    payerInfo.setPayerName(mAgentPayment.getUserName());
                    payerInfo.setPayerPhoneNO(mAgentPayment.getPhoneNo());
                }
                break;
        }
        request.setPayerRequest(payerInfo);
        List<BuyerRequestInfo> buyerRequestInfoList = new ArrayList<>();
        HashMap<BuyerRequestInfo, List<MaintenanceFeeRequest>> hashMap = new HashMap<>();
        // One buyer entry is built per tenant. Each buyer maps in hashMap to a single fee request
        // that carries the same currentMonth as its extension and that tenant's current expiry as
        // its start time. Every tenant is therefore extended by the same number of months.
        if (mIsMultiMode) {
            for (AgentPayment payment : mAgentPaymentList) {
                BuyerRequestInfo buyerRequestInfo = new BuyerRequestInfo();
                buyerRequestInfo.setBuyerName(payment.getUserName());
                buyerRequestInfo.setBuyerPhoneNO(payment.getPhoneNo());
                MAXAccount maxAccount1 = new MAXAccount();
                maxAccount1.setAccountID(0);
                buyerRequestInfo.setMCAccount(maxAccount1);
                AccountKey accKey = new AccountKey(1, payment.getLowUserId());
                buyerRequestInfo.setMJAccount(accKey);
                buyerRequestInfo.setPayType(2);
                buyerRequestInfoList.add(buyerRequestInfo);

                MaintenanceFeeRequest feeRequest = new MaintenanceFeeRequest();
                feeRequest.setBuildingID(mBuildId);
                feeRequest.setBuildingName(mBuildName);
                feeRequest.setRoomID(payment.getHouseId());
                feeRequest.setRoomName(payment.getHouseName());
                feeRequest.setExtensionAmount(currentMonth);
                feeRequest.setAuthorBeginTime(DateHelper.parseDatabaseTimeToDate(payment.getExpireTime()));
                List<MaintenanceFeeRequest> feeRequestList = new ArrayList<>();
                feeRequestList.add(feeRequest);
                hashMap.put(buyerRequestInfo, feeRequestList);
            }
        } else {
            BuyerRequestInfo buyerRequestInfo = new BuyerRequestInfo();
            buyerRequestInfo.setBuyerName(mAgentPayment.getUserName());
            buyerRequestInfo.setBuyerPhoneNO(mAgentPayment.getPhoneNo());
            MAXAccount maxAccount1 = new MAXAccount();
            maxAccount1.setAccountID(0);
            buyerRequestInfo.setMCAccount(maxAccount1);
            AccountKey accKey = new AccountKey(1, mAgentPayment.getLowUserId());
            buyerRequestInfo.setMJAccount(accKey);
            buyerRequestInfo.setPayType(2);
            buyerRequestInfoList.add(buyerRequestInfo);

            MaintenanceFeeRequest feeRequest = new MaintenanceFeeRequest();
            feeRequest.setBuildingID(mBuildId);
            feeRequest.setBuildingName(mBuildName);
            feeRequest.setRoomID(mAgentPayment.getHouseId());
            feeRequest.setRoomName(mAgentPayment.getHouseName());
            feeRequest.setExtensionAmount(currentMonth);
            feeRequest.setAuthorBeginTime(DateHelper.parseDatabaseTimeToDate(mAgentPayment.getExpireTime()));
            List<MaintenanceFeeRequest> feeRequestList = new ArrayList<>();
            feeRequestList.add(feeRequest);
            hashMap.put(buyerRequestInfo, feeRequestList);
        }
        request.setBuyerRequestInfos(buyerRequestInfoList);
        request.setHashMap(hashMap);
        L.d("request", "request-->" + request.toString());
        // On error the mask closes and the server's description is shown. On success the response
        // is handed to mMsgHandler, and rechargeType picks the direct-pay or QR-code branch.
        ConnectHelper.sendMessage(new PAY_Recharge_RQ(request) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    AgentExpenseDialog.this.closeWaitingMask();
                    AgentExpenseDialog.this.mActivity.showToastDialog("缴费失败，%s！", backBag.getResultDescribe());
                } else {
                    PurchaseResponse result = (PurchaseResponse) backBag.getValue(1);
                    L.d("PAY_Recharge_RS", "PAY_Recharge_RS---->>>:%s", result);
                    if (rechargeType == 0) {
                        // 房东缴费
                        mMsgHandler.sendMessage(WHAT_SHOW_PAY, result);
                    } else {
                        // 租客扫码
                        mMsgHandler.sendMessage(WHAT_SHOW_ACCOUNT_INFO, result);
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onHandleMessage(Message msg) {

        // Runs the UI side of the payment flow for each WHAT_ code posted by the network
        // callbacks, the WeChat handler or the delayed success step.
        switch (msg.what) {
            case WHAT_SHOW_ACCOUNT_INFO:
                closeWaitingMask();
                final PurchaseResponse response = (PurchaseResponse) msg.obj;
                try {
                    // The unified-order result is a JSON string. Its code_url is what the QR
                    // dialog encodes; when the field is absent, optString yields an empty string
                    // rather than throwing.
                    JSONObject result = new JSONObject(response.getUnifiedOrderResult());
                    String qrurl = result.optString("code_url");
                    PayQrCodeDialog payQrCodeDialog = new PayQrCodeDialog(mActivity, qrurl) {
                        @Override
                        protected void onDismissed(int resultCode, IntentData resultData) {
                            super.onDismissed(resultCode, resultData);
                            AgentExpenseDialog.this.setResultCode(1);
                            AgentExpenseDialog.this.dismiss();
                        }
                    };
                    payQrCodeDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(getLogTag("showQrCode"), e);
                    mActivity.showToastDialog("缴费失败，请重试或联系客服！");
                }
                break;
            case WHAT_SHOW_PAY://房东缴费
                PurchaseResponse purchaseResponse = (PurchaseResponse) msg.obj;
                try {
                    JSONObject result = new JSONObject(purchaseResponse.getUnifiedOrderResult());
                    // An error description from the server-side order means payment is never
                    // started. The break leaves the switch with the mask already closed.
                    String error_msg = PaymentHelper.getErrorDes(result);
                    if (!TextUtils.isEmpty(error_msg)) {
                        closeWaitingMask();
                        //调用支付时发生错误，这里直接显示错误原因
                        mActivity.showToastDialog("%s，请重试或联系客服！", error_msg);
                        break;
                    }

                    // The order number is kept for the re-query after success, and the remaining
                    // fields are the parameters PaymentHelper.pay hands to WeChat.
                    mOrderNo = result.optString("out_trade_no");
                    String appId = result.optString("appid");
                    String apiKey = result.optString("appkey");
                    String partnerId = result.optString("mch_id");
                    String prepayId = result.optString("prepay_id");

                    showWaitingMask(20000, "正在启动微信支付...");
                    PaymentHelper.pay(mActivity, appId, apiKey, partnerId, prepayId, result.optString("timeStamp"), mWxApiHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(getLogTag("showPay"), e);
                    closeWaitingMask();
                    // Any exception from parsing or starting payment ends up here with the message
                    // telling the user to install or upgrade WeChat.
                    mActivity.showToastDialog("缴费失败，您手机未安装微信或您手机安装的微信不支持支付功能，请先安装微信并将微信升级到最新版本！");
                }
                break;

            case WHAT_RECHARGE_SUCCESS:
                showWaitingMask(5000, "正在完成微信支付...");
                // The re-query is posted one second later while the mask stays up.
                mMsgHandler.sendMessageDelayed(WHAT_RECHARGE_SUCCESS_DELAY, 1000L);
                break;
            case WHAT_RECHARGE_SUCCESS_DELAY:
                RequeryPurchaseRequest purchaseRequest = new RequeryPurchaseRequest();
                purchaseRequest.setOrderNO(mOrderNo);
                purchaseRequest.setLLServiceGuid(mServerId);
                // Asks the server for the final state of the order saved in mOrderNo.
                ConnectHelper.sendMessage(new PAY_QueryMF_RQ(purchaseRequest) {
                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag) {
                        if (backBag.isError()) {
                            AgentExpenseDialog.this.closeWaitingMask();
                            AgentExpenseDialog.this.mActivity.showToastDialog("缴费成功，查询信息失败，%s！请稍候查询代缴记录！", backBag.getResultDescribe());
                        } else {
                            RequeryPurchaseResponse result = (RequeryPurchaseResponse) backBag.getValue(1);
                            L.d("PAY_QueryMF_RQ", "PAY_QueryMF_RQ--------->result:" + result);
                            // The result is parsed with Gson into UnifiedOrderResult, and only a
                            // trade_state of "SUCCESS" counts as paid.
                            UnifiedOrderResult orderResult = new Gson().fromJson(result.getUnifiedOrderResult(), UnifiedOrderResult.class);
                            final String state = orderResult.getTrade_state();
                            AgentExpenseDialog.this.closeWaitingMask();
                            // The toasts and dismiss are posted to the activity's UI thread
                            // through runOnUiThread. Both outcomes set RESULT_OK and close the
                            // dialog, so the caller refreshes in either case.
                            AgentExpenseDialog.this.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (state.equals("SUCCESS")) {
                                        mActivity.showToastDialog("缴费成功，请稍候查询代缴记录！");
                                        AgentExpenseDialog.this.setResultCode(Activity.RESULT_OK);
                                        AgentExpenseDialog.this.dismiss();
                                    } else {
                                        mActivity.showToastDialog("缴费失败，请重新缴费");
                                        AgentExpenseDialog.this.setResultCode(Activity.RESULT_OK);
                                        AgentExpenseDialog.this.dismiss();
                                    }
                                }
                            });
                        }
                        return true;
                    }
                });
                break;
            case WHAT_RECHARGE_FAIL:
                closeWaitingMask();
                mActivity.showToastDialog("缴费失败，请联系客服！");
                break;
            case WHAT_RECHARGE_USER_CANCEL:
                closeWaitingMask();
                mActivity.showToastDialog("您取消了支付！");
                break;
        }
    }

    /**
     * Receives WeChat's payment result and turns it into a WHAT_ code. ERR_OK leads to the
     * re-query, a user cancel shows the cancel toast, and every other code is logged and shows the
     * failure toast.
     */
    private IWXAPIEventHandler mWxApiHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq baseReq) {
        }

        @Override
        public void onResp(BaseResp baseResp) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    mMsgHandler.sendMessage(WHAT_RECHARGE_SUCCESS);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    mMsgHandler.sendMessage(WHAT_RECHARGE_USER_CANCEL);
                    break;
                default:
                    mMsgHandler.sendMessage(WHAT_RECHARGE_FAIL);
                    L.e("WHAT_RECHARGE_FAIL", "--------->WHAT_RECHARGE_FAIL--------->:" + baseResp.errCode);
                    break;
            }
        }
    };
}
