/*
 * Lists the user's expense records and opens the detail of a tapped one. show() clears the adapter
 * and requests every bill from a start far in the past up to now. The reply callback fills the
 * adapter and posts WHAT_REFRESH_ADAPTER, and onHandleMessage handles it by notifying the list and
 * closing the progress dialog. A tap requests that bill's detail by type and number, and a
 * successful reply is posted as WHAT_SHOW_BILL_DETAIL so that onHandleMessage opens
 * BillItemDetailDialog.
 */
package com.renteria.view.expenses;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.ExpenseBill;
import com.renteria.communication.message.ExpenseBillDetail;
import com.renteria.communication.phone.EXP_GetBillDetail_RQ;
import com.renteria.communication.phone.EXP_GetBillItems_RQ;
import com.renteria.customview.TipListView;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.Date;
import java.util.List;

/**
 * 费用记录
 */
public class BillItemDialog extends BaseTitleDialog {
    private static final int WHAT_REFRESH_ADAPTER = 0x001;
    private static final int WHAT_SHOW_BILL_DETAIL = 0x002;
    private TipListView mLsvResult;
    private BillItemAdapter mAdapter;
    /**
     * The handler is built on this dialog, and the what codes sent through it are the ones
     * onHandleMessage handles.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    public BillItemDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_fee_record);
        setTitle("费用记录");

        mLsvResult = (TipListView) findViewById(R.id.lsvResult);

        mAdapter = new BillItemAdapter(mActivity);
        mLsvResult.setAdapter(mAdapter);

        mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            protected void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                BillItemAdapter.BillItemInfo recordInfo = mAdapter.getItem(position);
                if (recordInfo != null) {
                    loadBillDetail(recordInfo.BillType, recordInfo.BillNo);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Loading after super.show() means the list is fetched again every time the dialog is
        // shown, not once at construction.
        loadFeeRecordList();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_REFRESH_ADAPTER:
                mAdapter.notifyDataSetChanged();
                mActivity.closeProgressDialog();
                break;
            case WHAT_SHOW_BILL_DETAIL:
                ExpenseBillDetail billDetail = (ExpenseBillDetail) msg.obj;
                new BillItemDetailDialog(mActivity, billDetail).show();
                break;
            default:
                break;
        }
    }

    private void loadFeeRecordList() {
        mActivity.showProgressDialog("正在加载费用记录...");
        // Clearing before the request keeps a dialog that is shown again from appending a second
        // copy of the records.
        mAdapter.clear();
        // The deprecated Date(0, 0, 0) constructor counts from its base year, so the range starts
        // long in the past and ends at the moment of the call.
        ConnectHelper.sendMessage(new EXP_GetBillItems_RQ(new Date(0, 0, 0), new Date()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    // The refresh is still posted on error, so the progress dialog closes and the
                    // cleared, empty list is shown.
                    mMsgHandler.sendMessage(WHAT_REFRESH_ADAPTER);
                    mActivity.showToastDialog("获取费用记录失败，%s！", backBag.getResultDescribe());
                    return true;
                }

                List<ExpenseBill> mBillItems = (List<ExpenseBill>) backBag.getValue(1);
                // A null list is treated like no records: the adapter stays empty and the refresh
                // still runs.
                if (mBillItems != null) {
                    for (ExpenseBill item : mBillItems) {
                        mAdapter.addItem(new BillItemAdapter.BillItemInfo(item));
                    }
                }

                mMsgHandler.sendMessage(WHAT_REFRESH_ADAPTER);
                return true;
            }
        });
    }

    private void loadBillDetail(int billType, String billNo) {
        mActivity.showProgressDialog("正在获取费用明细...");
        ConnectHelper.sendMessage(new EXP_GetBillDetail_RQ(billType, billNo) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // Unlike the list load, the progress dialog is closed straight from the callback
                // on every outcome, before any error toast.
                mActivity.closeProgressDialog();

                if (backBag.isError()) {
                    mActivity.showToastDialog("获取费用明细失败，%s！", backBag.getResultDescribe());
                } else {
                    ExpenseBillDetail billDetail = (ExpenseBillDetail) backBag.getValue(1);
                    if (billDetail == null) {
                        mActivity.showToastDialog("未查询到该费用的明细，请联系客服！");
                    } else {
                        // Only the building of the detail dialog goes through the handler, via
                        // WHAT_SHOW_BILL_DETAIL.
                        mMsgHandler.sendMessage(WHAT_SHOW_BILL_DETAIL, billDetail);
                    }
                }

                return true;
            }
        });
    }
}
