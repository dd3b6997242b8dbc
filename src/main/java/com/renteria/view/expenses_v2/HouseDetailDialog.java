/*
 * Shows and edits one house rent bill in a dialog: rent, an "other" amount, remarks, the renter
 * and a list of custom fees. Each edit is written straight into the shared HouseBillInfo by text
 * watchers, which also refresh the totals. Each time the dialog is shown, renter names are fetched
 * from the server in two chained messages, and the renter is picked automatically when exactly one
 * name comes back. Submitting validates the bill, may ask whether changed unit prices should apply
 * to the whole building, then saves the bill in a background task and closes with result -1. A
 * dirty flag makes dismissal ask for confirmation while edits are unsaved.
 */
package com.renteria.view.expenses_v2;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MARefreshAuthor_RQ;
import com.renteria.customview.DecimalWatcher;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog implements the amount and remark callbacks itself so the static watcher classes below
 * can report edits through those interfaces alone.
 */
public class HouseDetailDialog extends BaseTitleDialog
        implements View.OnClickListener, IAmountChanged, IRemarkChanged {
    private TextView mTxvBillDate;
    private TextView mTxvUserName;
    private EditText mEdtRent;
    private LinearLayout mLayoutCustomFee;
    private EditText mEdtOtherAmount;
    private TextView mTxvTotal;
    private EditText _edtRemark;

    /**
     * The bill being edited; the watchers change it in place, so it is exactly what onSave
     * serializes and checkInput validates.
     */
    protected HouseBillInfo mBillInfo;
    /**
     * Renter names for the picker, refilled by loadRenterName on every show and reused each time
     * the picker opens.
     */
    private ValueTextAdapter mRenterAdapter;
    /**
     * Dirty flag: set by any amount or remark edit, cleared in show, after a successful save and
     * when the user confirms discarding; onDismissing reads it.
     */
    private boolean mIsChanged;

    public HouseDetailDialog(BaseActivity ctx, HouseBillInfo billInfo) {
        super(ctx, R.layout.dialog_house_bill_detail);
        setTitle("房租账单");
        setTitleSubmitVisibily(View.VISIBLE);

        TextView txvTip = (TextView) findViewById(R.id.txvTip);
        mTxvBillDate = (TextView) findViewById(R.id.txvBillDate);
        mTxvUserName = (TextView) findViewById(R.id.txvUserName);
        mEdtRent = (EditText) findViewById(R.id.edtRent);
        mLayoutCustomFee = (LinearLayout) findViewById(R.id.layoutCustomFee);
        mEdtOtherAmount = (EditText) findViewById(R.id.edtOtherAmount);
        mTxvTotal = (TextView) findViewById(R.id.txvTotal);
        _edtRemark = (EditText) findViewById(R.id.edtRemark);
        View btnOk = findViewById(R.id.btnOk);

        mBillInfo = billInfo;
        txvTip.setText(String.format("%s  %s", mBillInfo.BuildName, mBillInfo.HouseName));
        // Rent is left blank when it is not positive, because fmtAmount then returns the null
        // default, while the other amount and total fall back to 0.0.
        mEdtRent.setText(fmtAmount(mBillInfo.getRentFee(), 1, null));
        mEdtOtherAmount.setText(fmtAmount(mBillInfo.getOtherFee(), 1, "0.0"));
        mTxvTotal.setText(fmtAmount(mBillInfo.getTotal(), 1, "0.0"));
        // %tF renders each time as an ISO year-month-day date, and the two are joined by the
        // Chinese "to" character.
        mTxvBillDate.setText(String.format("%tF至%tF", mBillInfo.StartTime, mBillInfo.EndTime));
        mTxvUserName.setText(mBillInfo.Renter);
        _edtRemark.setText(mBillInfo.getRemarks());

        mTxvUserName.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        // The title submit button holds the "fee settings" label view, and its click opens
        // BuildFeeConfigDialog rather than submitting the bill.
        mBtnTitleSubmit.addView(createFeeSettingView());
        mBtnTitleSubmit.setOnClickListener(this);

        // Watchers are attached after the fields are filled, so the initial setText calls do not
        // mark the bill changed. Rent and the other amount reuse ValueChanged, which stores the
        // parsed number through setPrice on the matching fee info.
        listenerTextChanged(mEdtRent, new ValueChanged(mEdtRent, mBillInfo.getRentFeeInfo(), this));
        listenerTextChanged(mEdtOtherAmount, new ValueChanged(mEdtOtherAmount, mBillInfo.getOtherFeeInfo(), this));
        listenerTextChanged(_edtRemark, new RemarkChanged(this));

        // Custom fee rows are built last; each row attaches its own watchers directly instead of
        // going through listenerTextChanged.
        showOtherFeeInputView();
        mRenterAdapter = new ValueTextAdapter(mActivity);
    }

    @Override
    public void onAmountChanged() {
        mIsChanged = true;
        // Each fee watcher has already updated mBillInfo before calling here, so getTotal reflects
        // the edit; it is shown with one decimal and the yuan suffix.
        mTxvTotal.setText(String.format("%.1f元", mBillInfo.getTotal()));
    }

    @Override
    public void onRemarkChanged() {
        mIsChanged = true;
    }

    @Override
    public void show() {
        super.show();
        // The flag is cleared after super.show() so that nothing from setup counts as an unsaved
        // change; the renter list is then reloaded on every show.
        mIsChanged = false;
        loadRenterName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // Drawer and remarks are copied into the bill before validation, so they are set
                // even when checkInput rejects the input.
                mBillInfo.setDrawer(ConnectHelper.getUserName(true));
                mBillInfo.setRemarks(_edtRemark.getText().toString());
                if (checkInput()) {
                    hideSoftInput();
                    FormatBuilder changedTip = new FormatBuilder();
                    // Builds one line per fee that isNewPrice marks, for example a name, a tab and
                    // "3.5元/" followed by the unit, separated by newlines.
                    for (CustomFeeInfo otherFee : mBillInfo.getCustomFee()) {
                        if (otherFee.isNewPrice()) {
                            if (changedTip.length() > 0) {
                                changedTip.append("\n");
                            }
                            changedTip.append("%s\t    %.1f元/%s",
                                    otherFee.getName(), otherFee.getPrice(), otherFee.getUnit());
                        }
                    }

                    // When any price is flagged, the user is asked whether to apply the new prices
                    // to the building. Either answer still submits; only result -1 also sends the
                    // building price update.
                    if (changedTip.length() > 0) {
                        changedTip.insert(0, "您修改了以下单价：\n");
                        changedTip.append("\n是否应用于该楼栋");
                        new QuestionDialog(mActivity, "应用单价", changedTip.toString(),
                                new QuestionDialog.ButtonStyle("应用", "下次再说")) {
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);
                                HouseDetailDialog.this.onSubmit(resultCode == -1);
                            }
                        }.show();
                    } else {
                        onSubmit(false);
                    }
                }
                break;

            case R.id.txvUserName:
                // 选择租客
                new MenuFullScreenDialog(mActivity) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == -1) {
                            ValueText item = (ValueText) resultData.getExtras();
                            mBillInfo.Renter = item.getValue("");
                            mTxvUserName.setText(mBillInfo.Renter);
                        }
                    }
                }.setAdapter(mRenterAdapter).setTitle("选择租客").show();
                break;

            case R.id.btnTitleSubmit:
                new BuildFeeConfigDialog(mActivity).show();
                break;
        }
    }

    @Override
    protected boolean onDismissing(int resultCode, IntentData resultData) {
        boolean flag;
        if (mIsChanged) {
            showDismissedTip();
            flag = true;
        } else {
            flag = super.onDismissing(resultCode, resultData);
        }

        return flag;
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        // Custom fee rows are removed before the base class finishes the dismissal.
        clearOtherFeeInputToUi();
        super.onDismissed(resultCode, resultData);
    }

    /**
     * Posts the bill JSON to bill/CreateBill/ through PrintServerHelper. If the reply is non-empty
     * JSON with a non-empty billId, that id is stored as BillNo; otherwise BillNo is left
     * unchanged. JSON and IO exceptions propagate to onSubmit's catch.
     */
    protected void onSave() throws JSONException, IOException {
        String result = PrintServerHelper.getResponseResult(this, "bill/CreateBill/", mBillInfo.toJsonObject().toString());
        if (!TextUtils.isEmpty(result)) {
            JSONObject jsonObj = new JSONObject(result);
            String billId = jsonObj.optString("billId");
            if (!TextUtils.isEmpty(billId)) {
                mBillInfo.BillNo = billId;
            }
        }
    }

    /**
     * Keeps at most one watcher per view registered through this method by remembering it in the
     * view tag: the previously tagged watcher is removed first, and a null watcher only removes.
     * This overwrites any other tag the view held.
     */
    private void listenerTextChanged(TextView textView, TextWatcher textWatcher) {
        Object tag = textView.getTag();
        if (tag != null && tag instanceof TextWatcher) {
            textView.removeTextChangedListener((TextWatcher) tag);
        }

        if (textWatcher != null) {
            textView.addTextChangedListener(textWatcher);
            textView.setTag(textWatcher);
        }
    }

    /**
     * Saves off the UI thread. When updatePrice is set, the flagged prices go to
     * bill/UpdateBuildingFee/ first; then the bill is created on the server, saved locally and the
     * dirty flag cleared. On success the result is set to -1 and the dialog dismissed, which
     * onDismissing lets through because the flag is already false.
     */
    private void onSubmit(final boolean updatePrice) {
        mActivity.showProgressDialog("正在保存账单...");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean flag;
                try {
                    if (updatePrice) {
                        // If building this JSON throws, the error is only logged and whatever was
                        // put so far is still sent.
                        JSONObject jsonObj = new JSONObject();
                        try {
                            JSONArray feeArray = new JSONArray();
                            for (CustomFeeInfo configItem : mBillInfo.getCustomFee()) {
                                if (configItem.isNewPrice()) {
                                    feeArray.put(configItem.toConfigJsonObject());
                                }
                            }

                            // The body holds serviceId, buildingId as a string, and fee as an
                            // array with one config object per flagged fee.
                            jsonObj.put("serviceId", mBillInfo.ServerId);
                            jsonObj.put("buildingId", String.valueOf(mBillInfo.BuildId));
                            jsonObj.put("fee", feeArray);

                        } catch (Exception e) {
                            L.e("createJson", e);
                        }

                        // The reply is not read; only an exception from this call stops the bill
                        // save.
                        PrintServerHelper.getResponseResult(HouseDetailDialog.this,
                                "bill/UpdateBuildingFee/", jsonObj.toString());
                    }
                    // The server bill is created before the local save so that a returned billId
                    // is already in BillNo when save runs.
                    HouseDetailDialog.this.onSave();
                    mBillInfo.save();
                    mIsChanged = false;
                    flag = true;
                } catch (Exception e) {
                    // A failure in the price update, the server save or the local save lands here:
                    // the progress dialog is closed, the message is shown, and onPostExecute then
                    // keeps the dialog open.
                    L.e("saveBill", e);
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("保存账单失败，%s", e.getMessage());
                    flag = false;
                }
                return flag;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mActivity.closeProgressDialog();
                if (aBoolean) {
                    setResultCode(-1);
                    dismiss();
                }
            }
        }.execute();
    }

    /**
     * On result -1 the flag is cleared before dismiss, so onDismissing passes the dismissal to the
     * base class instead of prompting again.
     */
    private void showDismissedTip() {
        new QuestionDialog(mActivity, "确定退出", "您修改的数据未保存，要退出吗", new QuestionDialog.ButtonStyle("退出", "取消")) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);
                if (resultCode == -1) {
                    HouseDetailDialog.this.mIsChanged = false;
                    HouseDetailDialog.this.dismiss();
                }
            }
        }.show();
    }

    /**
     * Label view placed inside the title submit button, with white, centered 14sp text.
     */
    private TextView createFeeSettingView() {
        TextView txvRefresh = new TextView(mActivity);
        txvRefresh.setText("费用设置");
        txvRefresh.setTextSize(14);
        txvRefresh.setTextColor(getResources().getColor(R.color.white));
        txvRefresh.setGravity(Gravity.CENTER);
        return txvRefresh;
    }

    /**
     * Checks the renter, then the rent, then each custom fee in list order, and reports only the
     * first failure. Metered fees (type not 0) need non-negative start, end and price, readings
     * that are not both zero, and readings no greater than getMax. Type-0 fees only need a
     * non-negative price. The watchers store -1 for blank or unparsable text, which is what the
     * "please enter" checks catch.
     */
    private boolean checkInput() {
        boolean flag;
        if (TextUtils.isEmpty(mBillInfo.Renter)) {
            mActivity.showToastDialog("请选择租客");
            flag = false;
        } else if (mBillInfo.getRentFee() <= 0) {
            mActivity.showToastDialog("请输入房租");
            flag = false;
        } else {
            flag = true;
            for (CustomFeeInfo customFee : mBillInfo.getCustomFee()) {
                if (customFee.getType() != 0) {
                    if (customFee.getStart() < 0) {
                        flag = false;
                        mActivity.showToastDialog("请输入%s的上月抄表数", customFee.getName());
                        break;
                    } else if (customFee.getEnd() < 0) {
                        flag = false;
                        mActivity.showToastDialog("请输入%s的本月抄表数", customFee.getName());
                        break;
                    } else if (customFee.getPrice() < 0) {
                        flag = false;
                        mActivity.showToastDialog("请输入%s的单价", customFee.getName());
                        break;
                    } else if (customFee.getStart() == 0 && customFee.getEnd() == 0) {
                        flag = false;
                        mActivity.showToastDialog("%s的上月和本月抄表数不能同时为零", customFee.getName());
                        break;
                    } else if (customFee.getStart() > customFee.getMax()) {
                        flag = false;
                        mActivity.showToastDialog("%s的上月抄表数不能大于%.1f", customFee.getName(), customFee.getMax());
                        break;
                    } else if (customFee.getEnd() > customFee.getMax()) {
                        flag = false;
                        mActivity.showToastDialog("%s的本月抄表数不能大于%.1f", customFee.getName(), customFee.getMax());
                        break;
                    }
                } else if (customFee.getPrice() < 0) {
                    flag = false;
                    mActivity.showToastDialog("请输入%s", customFee.getName());
                    break;
                }
            }
        }
        return flag;
    }

    private void clearOtherFeeInputToUi() {
        try {
            // Failures are only logged, so a dismissal is not interrupted by them.
            mLayoutCustomFee.removeAllViews();
        } catch (Exception e) {
            L.e(getLogTag("clearOtherFeeInputToUi"), e);
        }
    }

    private void showOtherFeeInputView() {
        // Clearing first keeps rows from doubling if this runs again. Metered fees (type not 0)
        // are listed first and type-0 fees after them, each group in the bill's own order.
        clearOtherFeeInputToUi();
        View otherFeeView;
        for (CustomFeeInfo otherFee : mBillInfo.getCustomFee()) {
            if (otherFee.getType() != 0) {
                otherFeeView = createCustomFee(otherFee);
                mLayoutCustomFee.addView(otherFeeView);
            }
        }

        for (CustomFeeInfo otherFee : mBillInfo.getCustomFee()) {
            if (otherFee.getType() == 0) {
                otherFeeView = createSimpleCustomFee(otherFee);
                mLayoutCustomFee.addView(otherFeeView);
            }
        }
    }

    /**
     * Inflates a metered fee row with start, end and price fields. Every field's watcher writes
     * into the same CustomFeeInfo and then refreshes the row subtotal and the dialog total. Values
     * are set before each watcher is attached, so filling the row does not mark the bill changed.
     */
    private View createCustomFee(CustomFeeInfo customFee) {
        View otherFeeView = View.inflate(mActivity, R.layout.v2_item_custom_fee, null);
        TextView txvName = (TextView) otherFeeView.findViewById(R.id.txvName);
        EditText edtStart = (EditText) otherFeeView.findViewById(R.id.edtStart);
        EditText edtEnd = (EditText) otherFeeView.findViewById(R.id.edtEnd);
        EditText edtPrice = (EditText) otherFeeView.findViewById(R.id.edtPrice);
        TextView txvSubtotal = (TextView) otherFeeView.findViewById(R.id.txvSubtotal);

        txvName.setText(customFee.getName());
        edtStart.setText(fmtAmount(customFee.getStart(), 1, null));
        edtStart.addTextChangedListener(new StartChanged(edtStart, customFee, txvSubtotal, this));
        // Start and end get a focus listener that drops a trailing decimal point when focus
        // leaves; the price field does not.
        edtStart.setOnFocusChangeListener(new EditFocusListener(edtStart));
        edtEnd.setText(fmtAmount(customFee.getEnd(), 1, null));
        edtEnd.addTextChangedListener(new EndChanged(edtEnd, customFee, txvSubtotal, this));
        edtEnd.setOnFocusChangeListener(new EditFocusListener(edtEnd));
        edtPrice.setText(fmtAmount(customFee.getPrice(), 1, "0.0"));
        edtPrice.addTextChangedListener(new PriceChanged(edtPrice, customFee, txvSubtotal, this));
        txvSubtotal.setText(fmtAmount(customFee.getTotal(), 1, "0.0"));
        return otherFeeView;
    }

    /**
     * Single-amount row for type-0 fees. The amount is stored through setPrice, the same value
     * checkInput validates for these fees.
     */
    private View createSimpleCustomFee(CustomFeeInfo customFee) {
        View otherFeeView = View.inflate(mActivity, R.layout.v2_item_custom_fee_simple, null);
        TextView txvName = (TextView) otherFeeView.findViewById(R.id.txvName);
        EditText edtAmount = (EditText) otherFeeView.findViewById(R.id.edtAmount);

        txvName.setText(customFee.getName());
        edtAmount.setText(fmtAmount(customFee.getPrice(), 1, "0.0"));
        edtAmount.setHint(String.format("请输入%s", customFee.getName()));
        edtAmount.addTextChangedListener(new ValueChanged(edtAmount, customFee, this));
        return otherFeeView;
    }

    /**
     * Builds the format pattern at runtime: precision 1 gives "%.1f", so 12.345 becomes "12.3".
     * Precision 0 or less falls back to plain "%f" with six decimals. Zero or negative amounts,
     * including the -1 the watchers store for blank input, return defText as given, which may be
     * null.
     */
    private String fmtAmount(double amount, int precision, String defText) {
        final String fmtPrecision = (precision > 0)
                ? String.format("%%.%df", precision)
                : "%f";
        return (amount > 0) ? String.format(fmtPrecision, amount) : defText;
    }

    private void loadRenterName() {
        mActivity.showProgressDialog("正在加载租客列表...");
        // First sends a refresh request for the bill's server and building, and waits for its
        // final message. Intermediate messages only reset the progress text.
        ConnectHelper.sendMessage(new MARefreshAuthor_RQ(mBillInfo.ServerId, mBillInfo.BuildId) {
            @Override
            public boolean onCallbackByMsg(final MessageBag backBag) {
                if (backBag.isEnd()) {
                    mActivity.showProgressDialog("正在查询租客姓名...");
                    // The room table name is suffixed with a name derived from the server id by
                    // guid2TableName.
                    String serverGuid = DataTable.guid2TableName(mBillInfo.ServerId);
                    String pTable = String.format("PersonnelRoomInfo@%s", serverGuid);
                    // The SELECT is appended after the SQL returned by makeExistsTableSql and
                    // wrapped in BEGIN ... END. It returns distinct user names for this building
                    // and room.
                    String extTableO = MAMsg0x00000011.makeExistsTableSql(pTable);
                    FormatBuilder sql = new FormatBuilder(extTableO);
                    sql.append("BEGIN ");
                    sql.append("    SELECT DISTINCT UserName FROM %s", pTable);
                    sql.append("    WHERE BuildingID = %d AND RoomID = %d ", mBillInfo.BuildId, mBillInfo.HouseId);
                    sql.append("END ");
                    // Cleared before the query so that a repeated show does not list names twice.
                    mRenterAdapter.clear();
                    ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {
                        @Override
                        public boolean onCallbackByMsg(MessageBag backBag) {
                            if (backBag.isError()) {
                                mActivity.closeProgressDialog();
                                mActivity.showToastDialog("查询租客姓名失败，%s！", backBag.getResultDescribe(mBillInfo.ServerId));
                            } else {
                                // Rows may arrive over several messages, and each batch is
                                // appended. Only the final one (isEnd) triggers the auto-select
                                // and closes the progress dialog, on the UI thread.
                                final DataTable dt = (DataTable) backBag.getValue(1);
                                for (int i = 0; i < dt.count(); i++) {
                                    String userName = dt.getRow(i).get("UserName");
                                    mRenterAdapter.add(new ValueText(userName, userName));
                                }

                                if (backBag.isEnd()) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // With exactly one name it becomes the renter
                                            // automatically; with none or several, the user picks
                                            // one from the menu.
                                            if (mRenterAdapter.getCount() == 1) {
                                                ValueText item = mRenterAdapter.getItem(0);
                                                mBillInfo.Renter = item.getValue("");
                                                mTxvUserName.setText(mBillInfo.Renter);
                                            }
                                            mActivity.closeProgressDialog();
                                        }
                                    });
                                } else {
                                    mActivity.showProgressDialog("正在查询租客姓名...");
                                }
                            }
                            return true;
                        }
                    });

                } else {
                    mActivity.showProgressDialog("正在加载租客列表...");
                }
                return true;
            }
        });
    }

    /**
     * Reports every remark edit so the dialog is marked changed; the text itself is read in
     * onClick when submitting.
     */
    private static class RemarkChanged implements TextWatcher {
        private IRemarkChanged _remarkChanged;

        public RemarkChanged(IRemarkChanged remarkChanged) {
            this._remarkChanged = remarkChanged;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (_remarkChanged != null) {
                _remarkChanged.onRemarkChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * On every edit, parses the field into the fee's price and then notifies the dialog. Empty or
     * unparsable text stores -1: "" or "." gives -1, while "12.5" gives 12.5. With a null fee the
     * store is skipped but the dialog is still notified.
     */
    private static class ValueChanged extends DecimalWatcher {
        protected CustomFeeInfo mFeeInfo;
        private IAmountChanged _amountChanged;

        public ValueChanged(EditText editText, CustomFeeInfo feeInfo, IAmountChanged amountChanged) {
            super(editText, 1);
            this.mFeeInfo = feeInfo;
            this._amountChanged = amountChanged;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mFeeInfo != null) {
                String amount = s.toString();
                double value = -1;
                if (!TextUtils.isEmpty(amount)) {
                    try {
                        value = Double.valueOf(amount);
                    } catch (Exception e) {
                    }
                }
                mFeeInfo.setPrice(value);
            }

            if (_amountChanged != null) {
                _amountChanged.onAmountChanged();
            }
        }
    }

    /**
     * Same parsing as ValueChanged, but for a metered row's price: it also rewrites the row
     * subtotal from getTotal before notifying.
     */
    private static class PriceChanged extends DecimalWatcher {
        protected CustomFeeInfo mFeeInfo;
        private IAmountChanged _amountChanged;
        private TextView mTxvSubtotal;

        public PriceChanged(EditText editText, CustomFeeInfo feeInfo, TextView txvSubtotal, IAmountChanged amountChanged) {
            super(editText, 1);
            this.mFeeInfo = feeInfo;
            this.mTxvSubtotal = txvSubtotal;
            this._amountChanged = amountChanged;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String amount = s.toString();
            double value = -1;
            if (!TextUtils.isEmpty(amount)) {
                try {
                    value = Double.valueOf(amount);
                } catch (Exception e) {
                }
            }
            mFeeInfo.setPrice(value);
            mTxvSubtotal.setText(String.format("%.1f元", mFeeInfo.getTotal()));
            if (_amountChanged != null) {
                _amountChanged.onAmountChanged();
            }
        }
    }

    /**
     * Stores the parsed end reading, or -1 when blank or unparsable, then refreshes the row
     * subtotal and the dialog total.
     */
    private static class EndChanged extends DecimalWatcher {
        protected CustomFeeInfo mFeeInfo;
        private IAmountChanged _amountChanged;
        private TextView mTxvSubtotal;

        public EndChanged(EditText editText, CustomFeeInfo feeInfo, TextView txvSubtotal, IAmountChanged amountChanged) {
            super(editText, 1);
            this.mFeeInfo = feeInfo;
            this.mTxvSubtotal = txvSubtotal;
            this._amountChanged = amountChanged;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String amount = s.toString();
            double value = -1;
            if (!TextUtils.isEmpty(amount)) {
                try {
                    value = Double.valueOf(amount);
                } catch (Exception e) {
                }
            }
            mFeeInfo.setEnd(value);
            mTxvSubtotal.setText(String.format("%.1f元", mFeeInfo.getTotal()));
            if (_amountChanged != null) {
                _amountChanged.onAmountChanged();
            }
        }
    }

    /**
     * Stores the parsed start reading, or -1 when blank or unparsable, then refreshes the row
     * subtotal and the dialog total.
     */
    private static class StartChanged extends DecimalWatcher {
        protected CustomFeeInfo mFeeInfo;
        private IAmountChanged _amountChanged;
        private TextView mTxvSubtotal;

        public StartChanged(EditText editText, CustomFeeInfo feeInfo, TextView txvSubtotal, IAmountChanged amountChanged) {
            super(editText, 1);
            this.mFeeInfo = feeInfo;
            this.mTxvSubtotal = txvSubtotal;
            this._amountChanged = amountChanged;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String amount = s.toString();
            double value = -1;
            if (!TextUtils.isEmpty(amount)) {
                try {
                    value = Double.valueOf(amount);
                } catch (Exception e) {
                }
            }
            mFeeInfo.setStart(value);
            mTxvSubtotal.setText(String.format("%.1f元", mFeeInfo.getTotal()));
            if (_amountChanged != null) {
                _amountChanged.onAmountChanged();
            }
        }
    }

    /**
     * When focus leaves, drops one trailing ".", so "12." becomes "12". The setText call fires the
     * field's watcher again, so the fee value is parsed anew.
     */
    private class EditFocusListener implements View.OnFocusChangeListener {
        private EditText mEditText;

        public EditFocusListener(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                int length = mEditText.length();
                String text = mEditText.getText().toString();
                // The emptiness check keeps charAt from being called with index -1 on an empty
                // field.
                if (!TextUtils.isEmpty(text) && text.charAt(length - 1) == '.') {
                    mEditText.setText(text.substring(0, length - 1));
                }
            }
        }
    }
}
