/*
 * Shows one house bill's fields and custom fees, and lets the user change the bill, see its
 * history, pick a printer and print a receipt. Every click goes through onClick. Printing runs
 * printBill on an AsyncTask while the OK button is disabled, and the result either dismisses the
 * dialog with code -1 or shows the error. The PrintDataService made in the constructor is shared
 * by every print attempt and is disconnected when the dialog is dismissed.
 */
package com.renteria.view.expenses_v2;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.service.PrintDataService;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.common.SearchBluetoothDeviceDialog;
import com.renteria.view.common.ValueText;

import java.io.IOException;
import java.util.Date;

/**
 * One house's bill for one month, as view/expenses/HouseBillDetailViewDialog shows the old bills:
 * the title button changes it (HouseDetailChangeDialog), btnHistory lists its earlier versions,
 * and btnOk prints it on the building's print device (or one picked with txvDevice).
 */
public class HouseBillDetailViewDialog extends BaseTitleDialog implements View.OnClickListener {
    private TextView mTxvDevice;
    private View mBtnOk;

    /**
     * The address handed to PrintDataService.connect. It starts as the address passed in and is
     * replaced by the device picked in SearchBluetoothDeviceDialog.
     */
    private String mDeviceAddress;
    private HouseBillInfo mBillInfo;
    private PrintDataService mPrintService;

    public HouseBillDetailViewDialog(BaseActivity activity, HouseBillInfo billInfo, String printAddress) {
        super(activity, R.layout.dialog_house_bill_detail_view);
        setTitle("房租账单");
        mBillInfo = billInfo;
        mDeviceAddress = printAddress;
        mPrintService = new PrintDataService(mActivity);

        mTxvDevice = (TextView) findViewById(R.id.txvDevice);
        mBtnOk = findViewById(R.id.btnOk);
        // The title's submit area gets a plain "修改" label, and tapping it opens
        // HouseDetailChangeDialog.
        TextView txvChange = new TextView(mActivity);
        txvChange.setText("修改");
        txvChange.setTextSize(14);
        txvChange.setTextColor(getResources().getColor(R.color.white));
        txvChange.setGravity(Gravity.CENTER);
        mBtnTitleSubmit.addView(txvChange);
        setTitleSubmitVisibily(View.VISIBLE);

        mBtnTitleSubmit.setOnClickListener(this);
        // The old bill view shares the layout and has no history.
        View btnHistory = findViewById(R.id.btnHistory);
        btnHistory.setVisibility(View.VISIBLE);
        btnHistory.setOnClickListener(this);
        mTxvDevice.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        // An empty address shows a prompt to pick a device instead; btnOk then opens
        // BuyPrintDeviceDialog rather than printing.
        mTxvDevice.setText(TextUtils.isEmpty(mDeviceAddress) ? "请选择打印设备" : mDeviceAddress);
        showBillInfo();
    }

    /**
     * Fills every field from mBillInfo. It runs at construction and again after a successful
     * change, so it must rebuild the views rather than add to them.
     */
    private void showBillInfo() {
        ((TextView) findViewById(R.id.txvNo)).setText(mBillInfo.BillNo);
        ((TextView) findViewById(R.id.txvBillDate)).setText(String.format("%tF至%tF", mBillInfo.StartTime, mBillInfo.EndTime));
        ((TextView) findViewById(R.id.txvName)).setText(mBillInfo.Renter);
        ((TextView) findViewById(R.id.txvBuild)).setText(mBillInfo.BuildName);
        ((TextView) findViewById(R.id.txvHouse)).setText(mBillInfo.HouseName);
        ((TextView) findViewById(R.id.txvLandlordName)).setText(mBillInfo.getDrawer());
        ((TextView) findViewById(R.id.txvRentName)).setText("房租：");
        ((TextView) findViewById(R.id.txvRent)).setText(String.format("%.2f", mBillInfo.getRentFee()));
        ((TextView) findViewById(R.id.txvOther)).setText(String.format("%.2f", mBillInfo.getOtherFee()));
        ((TextView) findViewById(R.id.txvTotal)).setText(String.format("%.2f", mBillInfo.getTotal()));
        ((TextView) findViewById(R.id.txvRemarks)).setText(mBillInfo.getRemarks());

        LinearLayout layoutCustomFee = (LinearLayout) findViewById(R.id.layoutCustomFee);
        // Clears rows from an earlier call, so a refresh after a change does not list each fee
        // twice.
        layoutCustomFee.removeAllViews();
        for (CustomFeeInfo customFee : mBillInfo.getCustomFee()) {
            View feeView = View.inflate(mActivity, R.layout.v2_item_custom_fee_view, null);
            ((TextView) feeView.findViewById(R.id.txvName)).setText(String.format("%s：", customFee.getName()));
            ((TextView) feeView.findViewById(R.id.txvSubtotal)).setText(String.format("%.2f", customFee.getTotal()));
            // Metered fees (type other than 0) also show their readings and unit price.
            if (customFee.getType() == 0) {
                feeView.findViewById(R.id.layoutRangeFee).setVisibility(View.GONE);
            } else {
                ((TextView) feeView.findViewById(R.id.txvStart)).setText(String.format("%.1f", customFee.getStart()));
                ((TextView) feeView.findViewById(R.id.txvEnd)).setText(String.format("%.1f", customFee.getEnd()));
                ((TextView) feeView.findViewById(R.id.txvPrice)).setText(String.format("%.2f元/%s", customFee.getPrice(), customFee.getUnit()));
            }
            layoutCustomFee.addView(feeView);
        }
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        try {
            // A failed disconnect is only logged, so super.onDismissed still runs and the dialog's
            // result still goes out.
            mPrintService.disconnect();
        } catch (Exception e) {
            L.e(getLogTag("closePrintService"), e);
        }
        super.onDismissed(resultCode, resultData);
    }

    @Override
    public void onClick(View v) {
        // Every click is recorded before it is handled.
        saveUseLog("Click", v);
        switch (v.getId()) {
            case R.id.btnTitleSubmit:
                new HouseDetailChangeDialog(mActivity, mBillInfo) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        // -1 is Activity.RESULT_OK, so only a saved change redraws the bill.
                        if (resultCode == -1)
                            showBillInfo();
                    }
                }.show();
                break;
            case R.id.btnHistory:
                new HistoryBillListDialog(mActivity, mBillInfo, mDeviceAddress).show();
                break;
            case R.id.txvDevice:
                new SearchBluetoothDeviceDialog(mActivity) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == -1) {
                            ValueText item = (ValueText) resultData.getExtras();
                            // The picked device replaces the address for the next print;
                            // cancelling the search leaves the old one.
                            mDeviceAddress = item.getValue(null);
                            mTxvDevice.setText(item.getFullText());
                        }
                    }
                }.show();
                break;
            case R.id.btnOk:
                // Without a print device the user is shown where to get one.
                if (TextUtils.isEmpty(mDeviceAddress)) {
                    new BuyPrintDeviceDialog(mActivity).show();
                    break;
                }
                // The button stays disabled until the print ends, so a second tap cannot start
                // another print on the same service. Success dismisses the dialog and failure
                // re-enables the button.
                mBtnOk.setEnabled(false);
                // The progress dialog is given 30000 ms.
                mActivity.showProgressDialog(30 * 1000, "正在打印...");
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        return printBill();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // onPostExecute runs on the UI thread, so views can be touched here; an
                        // empty result means printBill returned null.
                        mActivity.closeProgressDialog();
                        if (TextUtils.isEmpty(s)) {
                            // -1 tells whoever opened this dialog that the receipt printed.
                            setResultCode(-1);
                            dismiss();
                        } else {
                            mActivity.showToastDialog(s);
                            mBtnOk.setEnabled(true);
                        }
                    }
                }.execute();
                break;
        }
    }

    /**
     * Runs off the UI thread; null on success, else the message to show.
     */
    private String printBill() {
        try {
            // A failed connection returns a message instead of throwing, so the user is told to
            // restart the printer.
            if (!mPrintService.connect(mDeviceAddress))
                return "连接设备失败，请重启打印机或稍后再试！";
            // Each print starts with COMMAND_RESET. The title is then centred in double-size bold,
            // and COMMAND_NORMAL is selected before the building name so only the title is large.
            mPrintService.selectCommand(PrintDataService.COMMAND_RESET);
            mPrintService.selectCommand(PrintDataService.COMMAND_JUSTIFICATION_CENTER);
            mPrintService.selectCommand(PrintDataService.COMMAND_2SIZE_BOLD);
            mPrintService.send("房租收据\n");
            mPrintService.selectCommand(PrintDataService.COMMAND_NORMAL);
            mPrintService.send("\n%s\n", mBillInfo.BuildName);

            // The body is left-aligned; only the total switches to right alignment and back.
            mPrintService.selectCommand(PrintDataService.COMMAND_JUSTIFICATION_LEFT);
            mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");
            mPrintService.send("账 单 号：%s\n", mBillInfo.BillNo);
            mPrintService.send("租    客：%s\n", mBillInfo.Renter);
            mPrintService.send("房 间 号：%s\n", mBillInfo.HouseName);
            mPrintService.send("时 间 段：%tF至%tF\n", mBillInfo.StartTime, mBillInfo.EndTime);
            mPrintService.send("打印时间：%s\n", formatDateTime(new Date()));
            mPrintService.send("开 票 人：%s\n", mBillInfo.getDrawer());
            mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");
            mPrintService.send("房租：%.2f\n", mBillInfo.getRentFee());
            for (CustomFeeInfo customFee : mBillInfo.getCustomFee()) {
                // Metered fees print their readings and price, e.g. "100.0→120.0 × 1.50 = 30.00".
                // The total is the fee's own getTotal and is not computed here.
                if (customFee.getType() == 0)
                    mPrintService.send("%s：%.2f\n", customFee.getName(), customFee.getTotal());
                else
                    mPrintService.send("%s：%.1f→%.1f × %.2f = %.2f\n", customFee.getName(), customFee.getStart(),
                            customFee.getEnd(), customFee.getPrice(), customFee.getTotal());
            }
            mPrintService.send("其他费用：%.2f\n", mBillInfo.getOtherFee());
            mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");
            mPrintService.selectCommand(PrintDataService.COMMAND_JUSTIFICATION_RIGHT);
            mPrintService.send("合计：￥%.2f\n", mBillInfo.getTotal());
            mPrintService.selectCommand(PrintDataService.COMMAND_JUSTIFICATION_LEFT);
            // The remark line is left out when there are no remarks.
            if (!TextUtils.isEmpty(mBillInfo.getRemarks()))
                mPrintService.send("备注：%s\n", mBillInfo.getRemarks());

            mPrintService.selectCommand(PrintDataService.COMMAND_JUSTIFICATION_CENTER);
            mPrintService.sendQrcode("http://www.rental-app.example/app/scan/?from=receipt");
            mPrintService.send("\n扫码下载APP，手机开门交租\n");
            // The feed command is sent last, after the QR code and its caption.
            mPrintService.selectCommand(PrintDataService.COMMAND_FEED);
            return null;
        } catch (IOException ioe) {
            // An IOException's own message is shown when it has one; other exceptions are logged
            // and get the generic message.
            return TextUtils.isEmpty(ioe.getMessage()) ? "打印收据失败，请重启打印机或稍后再试！" : ioe.getMessage();
        } catch (Exception e) {
            L.e(getLogTag("printBill"), e);
            return "打印收据失败，请重启打印机或稍后再试！";
        }
    }
}
