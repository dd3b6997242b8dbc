/*
 * Loads the raw agreement resource in the constructor and shows its whole text in a titled dialog.
 */
package com.renteria.view.user;

import android.widget.TextView;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class UserAgreementDialog extends BaseTitleDialog {
	private static final int BUFFER_SIZE = 1024 * 4;

	public UserAgreementDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_user_agreement);

		setTitle("示例用户协议");

		TextView txvText = (TextView) findViewById(R.id.txvText);
		InputStream inputStream = null;
		try {
			inputStream = mActivity.getResources().openRawResource(R.raw.agreement);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;

			// Copies the stream in chunks of up to 4 KB until read returns -1.
			while ((len = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				baos.write(buffer, 0, len);
			}

			// Decodes with the platform default charset; any read failure leaves the text view as
			// the layout set it.
			txvText.setText(new String(baos.toByteArray()));
		} catch (Exception e) {
		} finally {
			// The stream is null if opening the resource threw.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
