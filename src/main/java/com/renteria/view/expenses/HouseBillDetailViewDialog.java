/*
 * Shows one house bill as a receipt preview and prints it to a Bluetooth printer the user picks.
 * The constructor fills the labels from the HouseBillInfo and adds one row per other fee. Tapping
 * the device label opens a device search dialog whose result sets mDeviceAddress. The OK button
 * needs that address before it runs printBill on an AsyncTask. printBill sends formatted lines and
 * printer commands through the PrintDataService created in the constructor and returns null on
 * success or an error message otherwise; closing the dialog disconnects that service.
 */
package com.renteria.view.expenses;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.service.PrintDataService;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.SearchBluetoothDeviceDialog;
import com.renteria.view.common.ValueText;

import java.io.IOException;
import java.util.Date;

public class HouseBillDetailViewDialog extends BaseTitleDialog {
    private TextView mTxvDevice;
    private View mBtnOk;

    /**
     * Bluetooth address picked in the device dialog; it stays null until a device is chosen, and
     * while it is null printing cannot start. It is written on the UI thread and read by printBill
     * on the background thread.
     */
    private String mDeviceAddress;
    private HouseBillListDialog.HouseBillInfo mBillInfo;
    /**
     * One printer connection per dialog: printBill connects it and onDismissed releases it.
     */
    private PrintDataService mPrintService;

    public HouseBillDetailViewDialog(BaseActivity activity, HouseBillListDialog.HouseBillInfo billInfo) {
        super(activity, R.layout.dialog_house_bill_detail_view);
        setTitle("打印账单");

        TextView txvNo = (TextView) findViewById(R.id.txvNo);
        TextView txvBillDate = (TextView) findViewById(R.id.txvBillDate);
        TextView txvName = (TextView) findViewById(R.id.txvName);
        TextView txvBuild = (TextView) findViewById(R.id.txvBuild);
        TextView txvHouse = (TextView) findViewById(R.id.txvHouse);

        TextView txvLandlordName = (TextView) findViewById(R.id.txvLandlordName);

        TextView txvRentName = (TextView) findViewById(R.id.txvRentName);
        TextView txvRent = (TextView) findViewById(R.id.txvRent);
        LinearLayout layoutOtherFee = (LinearLayout) findViewById(R.id.layoutCustomFee);
        TextView view = (TextView) findViewById(R.id.txvTotal);
        mTxvDevice = (TextView) findViewById(R.id.txvDevice);

        mBtnOk = findViewById(R.id.btnOk);

        mBillInfo = billInfo;
        mPrintService = new PrintDataService(mActivity);

        txvNo.setText(mBillInfo.BillNo);
        // %tF prints each date as yyyy-MM-dd, so StartTime and EndTime must be values the
        // Formatter accepts for date conversions.
        txvBillDate.setText(String.format("%tF至%tF", mBillInfo.StartTime, mBillInfo.EndTime));
        txvName.setText(mBillInfo.UserName);
        txvBuild.setText(mBillInfo.BuildName);
        txvHouse.setText(mBillInfo.HouseName);

        txvLandlordName.setText(ConnectHelper.getUserName(true));

        txvRent.setText(String.format("%.2f", mBillInfo.getRentFee().getTotal()));

        // Starts at 2, the length of the rent label, so the label column is never narrower than
        // that; it grows to the length of the longest other-fee name.
        int maxLength = 2;
        for (HouseBillListDialog.OtherFeeInfo otherFee : mBillInfo.getOtherFee()) {
            maxLength = Math.max(maxLength, otherFee.getName().length());
        }
        // The width is doubled because rightFilling with isBig counts every character as two
        // columns. Example: a longest name of 3 characters gives a target of 6; the 2-character
        // rent label counts as 4, so two spaces are appended and the colons line up.
        txvRentName.setText(String.format("%s：", rightFilling("房租", maxLength * 2, true)));
        for (HouseBillListDialog.OtherFeeInfo otherFee : mBillInfo.getOtherFee()) {
            View feeView = View.inflate(mActivity, R.layout.item_rent_fee_view_item, null);
            TextView txvFeeName = (TextView) feeView.findViewById(R.id.txvFeeName);
            TextView txvFeeTotal = (TextView) feeView.findViewById(R.id.txvFeeTotal);
            txvFeeName.setText(String.format("%s：", rightFilling(otherFee.getName(), maxLength * 2, true)));
            txvFeeTotal.setText(String.format("%.2f", otherFee.getTotal()));

            layoutOtherFee.addView(feeView);
        }

        mTxvDevice.setOnClickListener(mOnClick);
        mBtnOk.setOnClickListener(mOnClick);
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        try {
            // Disconnect errors are only logged, so the base dismissal in the next step still
            // runs.
            mPrintService.disconnect();
        } catch (Exception e) {
            L.e(getLogTag("closePrintService"), e);
        }
        super.onDismissed(resultCode, resultData);
    }

    @SuppressWarnings("deprecation")
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);

            hideSoftInput();
            try {
                switch (v.getId()) {
                    case R.id.btnOk:
                        // The break leaves the switch, so no print job starts without a device.
                        if (mDeviceAddress == null) {
                            mActivity.showToastDialog("请选择打印设备！");
                            break;
                        }

                        // Disabled while the print task runs so a second tap cannot start a
                        // parallel job on the same connection; it is enabled again only on
                        // failure.
                        mBtnOk.setEnabled(false);
                        mActivity.showProgressDialog(30 * 1000, "正在打印...");
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                return printBill();
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                // printBill returns null on success, so an empty or null result
                                // means the receipt printed: the dialog sets result code -1 and
                                // closes. Otherwise the message is shown and the user may retry.
                                if (TextUtils.isEmpty(s)) {
                                    setResultCode(-1);
                                    dismiss();
                                    mActivity.closeProgressDialog();
                                } else {
                                    mActivity.closeProgressDialog();
                                    mActivity.showToastDialog(s);
                                    mBtnOk.setEnabled(true);
                                }
                            }
                        }.execute();
                        break;
                    case R.id.txvDevice:
                        SearchBluetoothDeviceDialog dialog = new SearchBluetoothDeviceDialog(mActivity) {
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);

                                // -1 is the result code for a chosen device; its extras carry a
                                // ValueText whose value is used as the address and whose full text
                                // is shown on the label.
                                if (resultCode == -1) {
                                    ValueText item = (ValueText) resultData.getExtras();
                                    mDeviceAddress = item.getValue(null);
                                    mTxvDevice.setText(item.getFullText());
                                }
                            }
                        };
                        dialog.show();
                        break;
                }
            } catch (Exception e) {
                // Exceptions thrown while handling the click are only logged; failures inside the
                // print task come back through its result string instead.
                L.e(getLogTag("onClick"), e);
            }
        }
    };

    /**
     * Runs on the AsyncTask background thread. It sends the header, charge info, meter readings,
     * fee lines, total and QR code in a fixed order, with each selectCommand call placed before
     * the text it applies to. It returns null when done and the connect-failure message when
     * connect returns false. For an IOException it returns the exception's message if there is
     * one; any other exception gives a generic failure message.
     */
    private String printBill() {
        try {
            L.d("printBill", "mDeviceAddress:" + mDeviceAddress);
            if (mPrintService.connect(mDeviceAddress)) {
                mPrintService.selectCommand(0);
                mPrintService.selectCommand(11);
                mPrintService.selectCommand(9);
                mPrintService.send("房租收据\n");

                mPrintService.selectCommand(2);
                mPrintService.send("\n%s\n", mBillInfo.BuildName);

                mPrintService.selectCommand(10);
                mPrintService.selectCommand(5);
                mPrintService.send("\n\n收费信息\n");
                mPrintService.selectCommand(2);
                mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");
                mPrintService.send("账 单 号：%s\n", mBillInfo.BillNo);
                mPrintService.send("租    客：%s\n", mBillInfo.UserName);
                mPrintService.send("房 间 号：%s\n", mBillInfo.HouseName);
                mPrintService.send("时 间 段：%tF至%tF\n", mBillInfo.StartTime, mBillInfo.EndTime);
                mPrintService.send("打印时间：%s\n", formatDateTime(new Date()));
                mPrintService.send("开 票 人：%s\n", ConnectHelper.getUserName(true));

                HouseBillListDialog.BaseFeeInfo wFee = mBillInfo.getWaterFee();
                HouseBillListDialog.BaseFeeInfo eFee = mBillInfo.getElectricFee();
                mPrintService.selectCommand(5);
                mPrintService.send("\n费用明细\n");
                mPrintService.selectCommand(2);
                mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");
                mPrintService.send("项目         上月     本月  单价\n");
                mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");
                // Meter start, end and price are right-aligned into 8, 8 and 5 columns to sit
                // under the column header; for example, a reading of 12.5 becomes four spaces
                // followed by 12.5.
                mPrintService.send("水费(吨) %s %s %s\n",
                        leftFilling(wFee.getStart(), "%.1f", 8),
                        leftFilling(wFee.getEnd(), "%.1f", 8),
                        leftFilling(wFee.getPrice(), "%.1f", 5));
                mPrintService.send("电费(度) %s %s %s\n",
                        leftFilling(eFee.getStart(), "%.1f", 8),
                        leftFilling(eFee.getEnd(), "%.1f", 8),
                        leftFilling(eFee.getPrice(), "%.1f", 5));
                mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");

                // Recomputed as in the constructor, but here the target width passed to
                // rightFilling is maxLength itself, not doubled.
                int maxLength = 2;
                for (HouseBillListDialog.OtherFeeInfo otherFee : mBillInfo.getOtherFee()) {
                    maxLength = Math.max(maxLength, otherFee.getName().length());
                }
                // A 2-character label counts as 4 against that target, so it gets padding only
                // when maxLength is above 4; for example, a 5-character other-fee name gives the
                // rent label one space. Amounts are right-aligned to 26 columns.
                mPrintService.send("%s：%s\n", rightFilling("房租", maxLength, true), leftFilling(mBillInfo.getRentFee().getTotal(), "%.2f", 26));
                mPrintService.send("%s：%s\n", rightFilling("水费", maxLength, true), leftFilling(wFee.getTotal(), "%.2f", 26));
                mPrintService.send("%s：%s\n", rightFilling("电费", maxLength, true), leftFilling(eFee.getTotal(), "%.2f", 26));

                for (HouseBillListDialog.OtherFeeInfo otherFee : mBillInfo.getOtherFee()) {
                    String feeName = otherFee.getName();
                    // The amount width shrinks by two columns per name character: a 4-character
                    // name leaves 30 - 8 = 22.
                    int length = 30 - feeName.length() * 2;
                    mPrintService.send("%s：%s\n", rightFilling(feeName, maxLength, true), leftFilling(otherFee.getTotal(), "%.2f", length));
                }
                mPrintService.send("┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈\n");

                String totalString = String.format("￥%.2f", mBillInfo.getTotal());
                String botSpc = "";
                String leftSpc = "";
                // The loop runs length + 4 times and adds two characters each pass; for ￥123.45 (7
                // characters) that is 11 passes and a 22-character rule.
                for (int i = 0; i <= totalString.length() + 3; i++) {
                    botSpc += "==";
                }
                // Centers the total by counting its characters double: 7 characters give 24 - 14 =
                // 10 spaces, and at 12 or more characters no spaces are added.
                for (int i = 0; i < 24 - totalString.length() * 2; i++) {
                    leftSpc += " ";
                }
                mPrintService.selectCommand(12);
                mPrintService.selectCommand(2);
                mPrintService.send("%s合计：", leftSpc);
                mPrintService.selectCommand(9);
                mPrintService.send("%s\n", totalString);
                mPrintService.selectCommand(2);
                mPrintService.send("%s\n\n", botSpc);

                mPrintService.selectCommand(11);
                mPrintService.sendQrcode("http://www.rental-app.example/app/scan/?from=receipt");
                mPrintService.send("\n扫码下载APP，手机开门交租\n");

                mPrintService.selectCommand(1);
                return null;
            } else {
                return "连接设备失败，请重启打印机或稍后再试！";
            }
        } catch (IOException ioe) {
            // When the IOException has a message, that message is shown to the user as is.
            String msg = ioe.getMessage();
            return TextUtils.isEmpty(msg) ? "打印收据失败，请重启打印机或稍后再试！" : msg;
        } catch (Exception e) {
            L.e(getLogTag("printBill"), e);
            return "打印收据失败，请重启打印机或稍后再试！";
        }
    }

    /**
     * Overload for plain digits, where each character counts as one column.
     */
    private String leftFilling(double money, String format, int length) {
        return leftFilling(money, format, length, false);
    }

    /**
     * Formats money with the given pattern, then inserts spaces at the front until the counted
     * width reaches length; isBig counts each character as two. Output already wider than length
     * comes back unpadded.
     */
    private String leftFilling(double money, String format, int length, boolean isBig) {
        StringBuilder fmtText = new StringBuilder();
        fmtText.append(String.format(format, money));
        int size = isBig ? fmtText.length() * 2 : fmtText.length();
        for (int i = 0; i < length - size; i++) {
            fmtText.insert(0, ' ');
        }
        return fmtText.toString();
    }

    /**
     * Counterpart of leftFilling for labels: appends spaces after the text until its counted
     * width, doubled when isBig, reaches length. Example: 水费 with isBig and length 6 counts as 4
     * and gets two spaces.
     */
    private String rightFilling(String text, int length, boolean isBig) {
        StringBuilder fmtText = new StringBuilder();
        fmtText.append(text);
        int size = isBig ? fmtText.length() * 2 : fmtText.length();
        for (int i = 0; i < length - size; i++) {
            fmtText.append(' ');
        }
        return fmtText.toString();
    }
}
