/*
 * Presents a two-button dialog: OK opens a product web page in whatever app handles the
 * ACTION_VIEW intent, and Cancel opens the about dialog.
 */
package com.renteria.view.expenses_v2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renteria.AboutDialog;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

public class BuyPrintDeviceDialog extends BaseTitleDialog implements View.OnClickListener {

    public BuyPrintDeviceDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_buy_print_device);
        setTitle(getString(R.string.buy_print_device_title));

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        saveUseLog("Click", v);
        switch (v.getId()) {
            case R.id.btnOk:
                String url="https://item.taobao.com/item.htm?spm=686.1000925.0.0.Hm1Ksh&id=533074977635&qq-pf-to=pcqq.c2c";
                // The dialog is not dismissed here, so it stays open behind the page or the about
                // dialog.
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                mActivity.startActivity(it);
                break;
            case R.id.btnCancel:
                new AboutDialog(mActivity).show();
                break;
        }
    }
}
