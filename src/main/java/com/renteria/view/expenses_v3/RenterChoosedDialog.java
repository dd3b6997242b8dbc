/*
 * Dialog listing the chosen renters: the header shows the list's size, for example "已选租客（3人）" for
 * three entries, and the ListView shows the same list through RenterChoosedAdapter.
 */
package com.renteria.view.expenses_v3;

import android.widget.ListView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

import java.util.List;
import java.util.Locale;

/**
 * 已选租客
 */
public class RenterChoosedDialog extends BaseTitleDialog {

    public RenterChoosedDialog(BaseActivity activity, List<AgentPayment> paymentList) {
        super(activity, R.layout.dialog_renter_choosed);
        setTitle(R.string.renter_choosed_title);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        ListView lsvPeople = (ListView) findViewById(R.id.lsvPeople);
        // %d is formatted with the device's default locale.
        tvTitle.setText(String.format(Locale.getDefault(), "已选租客（%d人）", paymentList.size()));
        RenterChoosedAdapter rentersAdapter = new RenterChoosedAdapter(mActivity, paymentList);
        lsvPeople.setAdapter(rentersAdapter);
    }

}
