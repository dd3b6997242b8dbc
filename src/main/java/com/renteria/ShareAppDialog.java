/*
 * Masked dialog that shows a download image and a scan prompt, choosing the tenant or landlord
 * variant from the isTenant flag.
 */
package com.renteria;

import android.widget.ImageView;
import android.widget.TextView;

import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;

public class ShareAppDialog extends BaseMaskDialog
{
    public ShareAppDialog(BaseActivity context, boolean isTenant)
    {
        super(context, R.layout.dialog_share_app);

        ImageView imgShareApp = (ImageView)findViewById(R.id.imgShareApp);
        TextView txvShareAppTip = (TextView)findViewById(R.id.txvShareAppTip);

        // Image and text are set together in each branch, so the prompt always matches the
        // picture.
        if(isTenant)
        {
            imgShareApp.setImageResource(R.drawable.ic_down_url_tenant);
            txvShareAppTip.setText("租客扫一扫，下载【示例租客】");
        }
        else
        {
            imgShareApp.setImageResource(R.drawable.ic_down_url);
            txvShareAppTip.setText("房东扫一扫，下载【示例开门】");
        }
    }
}
