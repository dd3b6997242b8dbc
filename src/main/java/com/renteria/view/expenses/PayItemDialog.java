/*
 * Shows a dialog that lists monthly fees per building, whether each one is confirmed, a total, and
 * a tip that stays visible while any item is unconfirmed. Each call to show runs reloadPayItems,
 * which clears the shared list, total and flag, then sends a request. The network callback adds
 * items to those fields and, once the reply reports its end, posts a refresh message.
 * onHandleMessage then rebuilds every row and closes the progress dialog. Pressing the button on
 * an unconfirmed row sends a request that enables auto-deduction for that item's rule id, and
 * success reloads everything.
 */
package com.renteria.view.expenses;

import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.ExpensePayItem;
import com.renteria.communication.phone.EXP_GetPayItems_RQ;
import com.renteria.communication.phone.EXP_SetConfig_RQ;
import com.renteria.unit.HtmlHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.ArrayList;
import java.util.List;

public class PayItemDialog extends BaseTitleDialog {

    private static final int WHAT_REFRESH_ADAPTER = 1;

    /**
     * Carries the refresh request from the network callback to onHandleMessage.
     */
    private DismissView.MessageHandler mMsgHandler;
    private LinearLayout mLsvResult;
    private View mLayoutTip;
    private TextView mTxvTotalAmount;
    private List<PayItemInfo> mPayItemInfos;
    private double mTotalAmount;
    /**
     * Starts true and is cleared as soon as a loaded item's state is not 1. isAllConfirmed reports
     * it.
     */
    private boolean mAllConfirmed;


    public boolean isAllConfirmed() {
        return mAllConfirmed;
    }


    public PayItemDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_fee_detail);
        mMsgHandler = new DismissView.MessageHandler(this);
        mTotalAmount = 0;
        mAllConfirmed = true;
        setTitle("每月费用详情");

        mLayoutTip = findViewById(R.id.layoutTip);
        mLsvResult = (LinearLayout)findViewById(R.id.lsvResult);
        mTxvTotalAmount = (TextView)findViewById(R.id.txvTotalAmount);
        mPayItemInfos = new ArrayList<>();
    }

    @Override
    public void show() {
        super.show();
        // Data is fetched again from scratch every time the dialog is shown.
        reloadPayItems();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_REFRESH_ADAPTER: {

                // Rows are rebuilt from the list, so old views are removed first; otherwise a
                // second refresh would add duplicate rows.
                mLsvResult.removeAllViews();
                for (int i = 0; i < mPayItemInfos.size(); i++) {
                    mLsvResult.addView(createPayItemView(i));
                }

                mLayoutTip.setVisibility(mAllConfirmed ? View.GONE : View.VISIBLE);


                // mTotalAmount holds hundredths. Items of 1000 and 2550 give 3550, shown in red as
                // "35.50" per month.
                String totalTip = HtmlHelper.getColorText("#E62129", String.format("%.2f元/月", mTotalAmount / 100.0));
                mTxvTotalAmount.setText(Html.fromHtml(String.format("共计：%s", totalTip)));

                // On success the progress dialog closes here; the error branch in the callback
                // closes it itself.
                mActivity.closeProgressDialog();
                break;
            }

        }
    }


    private void reloadPayItems() {

        mActivity.showProgressDialog("正在获取每月费用详情...");
        // These resets must come before the request; otherwise a reload after a confirmation would
        // add the same items to the total twice.
        mPayItemInfos.clear();
        mTotalAmount = 0;
        mAllConfirmed = true;

        ConnectHelper.sendMessage(new EXP_GetPayItems_RQ(false){
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // On error, the progress dialog closes and a toast is shown, except for one
                // particular result code. If the error bag is the end, the refresh below still
                // runs and shows whatever is loaded.
                if(backBag.isError()) {
                    mActivity.closeProgressDialog();
                    if(backBag.getResultCode() != -2147483551)
                        mActivity.showToastDialog("获取每用费用详情失败，%s！", backBag.getResultDescribe());
                }
                else {
                    // Value 2 of the bag holds this reply's items. Each callback adds its items to
                    // the list, and the refresh waits for the bag marked as end.
                    List<ExpensePayItem> mPayItems = (List<ExpensePayItem>)backBag.getValue(2);
                    for(ExpensePayItem item : mPayItems) {
                        int price = item.getPrice();
                        // State 1 is the only state treated as confirmed.
                        boolean z = item.getState() == 1;
                        PayItemInfo payItemInfo = new PayItemInfo(item.getBuildName(), price, z);
                        payItemInfo.RuleId = item.getRuleId();
                        mPayItemInfos.add(payItemInfo);
                        mTotalAmount += price;
                        if(!z)
                            mAllConfirmed = false;
                    }
                }

                if(backBag.isEnd())
                    mMsgHandler.sendMessage(WHAT_REFRESH_ADAPTER);

                return true;
            }
        });
    }

    /**
     * Builds a new row view for one item without recycling. A confirmed item shows the confirmed
     * layout; an unconfirmed one shows a button.
     */
    private View createPayItemView(int position) {
        final PayItemInfo payItemInfo = mPayItemInfos.get(position);

        View view = View.inflate(mActivity, R.layout.item_fee_detail_item, null);
        TextView buildView = (TextView)view.findViewById(R.id.txvBuildName);
        TextView feeView = (TextView)view.findViewById(R.id.txvFee);
        View layoutConfirmed = view.findViewById(R.id.layoutConfirmed);
        View btnConfirmed = view.findViewById(R.id.btnConfirmed);
        View divider = view.findViewById(R.id.lineDivider);

        buildView.setText(payItemInfo.BuildName);
        feeView.setText(String.format("%.2f元/月", (double)payItemInfo.Price / 100.0));

        if(payItemInfo.IsConfirmed) {
            layoutConfirmed.setVisibility(View.VISIBLE);
            btnConfirmed.setVisibility(View.GONE);
            // Removing the listener leaves a confirmed row with nothing to click.
            btnConfirmed.setOnClickListener(null);
        }
        else {
            layoutConfirmed.setVisibility(View.GONE);
            btnConfirmed.setVisibility(View.VISIBLE);
            // The position is captured so the click confirms this row's item. It indexes
            // mPayItemInfos and holds only until the next reload replaces the list.
            btnConfirmed.setOnClickListener(new ItemOneClick(position) {
                @Override
                protected void onOneClick(View v) {
                    confirmedAutoDeduction(mPosition);
                }
            });
        }

        // Only the last row hides its divider; every other row keeps the layout's default
        // visibility.
        if(position == mPayItemInfos.size() - 1)
            divider.setVisibility(View.GONE);

        return view;
    }

    /**
     * Switches the row at this index to its confirmed look, then recomputes mAllConfirmed from
     * every item's IsConfirmed flag.
     */
    private void updatePayItemView(int position) {
        View view = mLsvResult.getChildAt(position);
        View layoutConfirmed = view.findViewById(R.id.layoutConfirmed);
        View btnConfirmed = view.findViewById(R.id.btnConfirmed);

        layoutConfirmed.setVisibility(View.VISIBLE);
        btnConfirmed.setVisibility(View.GONE);
        btnConfirmed.setOnClickListener(null);

        mAllConfirmed = true;
        for(PayItemInfo item : mPayItemInfos) {
            if(!item.IsConfirmed)
                mAllConfirmed = false;
        }
    }

    /**
     * Asks the server to enable auto-deduction for the item's rule. Progress stays visible until
     * the reply arrives.
     */
    private void confirmedAutoDeduction(int position) {
        final PayItemInfo payItemInfo = mPayItemInfos.get(position);

        mActivity.showProgressDialog("正在配置服务器...");
        EXP_SetConfig_RQ setConfig = EXP_SetConfig_RQ.enabledAutoDeduction(payItemInfo.RuleId, new MessageBag.ICallback() {
            @Override
            public void onReceive(MessageBag receive) {
                if(receive.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("配置失败，%s！", receive.getResultDescribe());
                }
                else {
                    // On success, a full reload fetches fresh states and totals; the refresh that
                    // follows closes the progress dialog.
                    reloadPayItems();
                }
            }
        });
        ConnectHelper.sendMessage(setConfig);
    }



    /**
     * Unlike the adapter's item, this one also carries the confirmation flag and a rule id. RuleId
     * is set after construction.
     */
    public static class PayItemInfo {
        public String BuildName;
        public int Price;
        public boolean IsConfirmed;
        public long RuleId;


        public PayItemInfo(String buildName, int price, boolean confirmed) {
            BuildName = buildName;
            Price = price;
            IsConfirmed = confirmed;
        }

    }

    private class ItemOneClick extends DismissView.OnOneClick {
        /**
         * The -1 default is always replaced by the constructor's position.
         */
        protected int mPosition = -1;

        public ItemOneClick(int position) {
            super();
            mPosition = position;
        }

    }
}
