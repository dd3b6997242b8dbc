/*
 * Shows a titled dialog with a failure description and an OK button. The click handler logs each
 * click, hides the soft keyboard and closes the dialog for OK. Any exception during a click is
 * logged, not thrown.
 */
package com.renteria.view.expenses;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

public class RechargeFailDialog extends BaseTitleDialog {


    /**
     * A field initialiser, so it exists before the constructor attaches it to the button.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            try {
                saveUseLog("Click", v);
                // Hides the soft keyboard before the dialog closes.
                hideSoftInput();

                switch (v.getId()) {
                    case R.id.btnOk: {
                        dismiss();
                        break;
                    }
                }
            } catch (Exception ex) {
                L.e(getLogTag("click"), ex);
            }
        }
    };





    public RechargeFailDialog(BaseActivity activity, String description) {
        super(activity, R.layout.dialog_recharge_fail);
        setTitle("交易详情");

        TextView txvDescription = (TextView)findViewById(R.id.txvDescription);
        Button btnOk = (Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(mOnClick);

        txvDescription.setText(description);
    }
}
