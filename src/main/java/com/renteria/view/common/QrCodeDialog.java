/*
 * A mask dialog that displays a given QR bitmap in an image view and removes the image from the
 * view when the dialog is dismissed.
 */
package com.renteria.view.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;

/**
 * 二维码窗口
 */

public class QrCodeDialog extends BaseMaskDialog
{
    /**
     * This initializer runs after the super constructor returns, so the lookup sees the views set
     * up there. The null checks below cover a lookup that found nothing.
     */
    private ImageView mImvQrCode = (ImageView) findViewById(R.id.imvQrCode);

    public QrCodeDialog(BaseActivity activity, Bitmap qrImage)
    {
        super(activity, R.layout.dialog_qrcode_view);
        if(mImvQrCode != null)
        {
            mImvQrCode.setImageBitmap(qrImage);
        }
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData)
    {
        super.onDismissed(resultCode, resultData);
        // Setting the bitmap to null on dismissal drops the image view's reference to the bitmap
        // passed in.
        if(mImvQrCode != null)
            mImvQrCode.setImageBitmap(null);
    }
}
