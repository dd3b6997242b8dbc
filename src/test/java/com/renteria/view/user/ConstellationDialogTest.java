/*
 * Drives ConstellationDialog with a sign file written into the activity's files directory, one
 * JSON object a line, each with a sign's name, description, composite score and an optional
 * colour. The dialog should show the entry for the sign LoginHelper holds. Picking another sign
 * from the grid should then store it, dismiss the dialog and report RESULT_OK through onDismissed.
 */
package com.renteria.view.user;

import static com.renteria.AppDriver.activity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ConstellationDialogTest {

    @Test
    public void showsTheSignsLuckAndSwitchesToThePickedSign() throws Exception {
        BaseActivity activity = activity();
        LoginHelper.setConstellation("leo");
        File signFile = new File(activity.getFilesDir(), "sign.txt");
        FileOutputStream out = new FileOutputStream(signFile);
        // The stored sign is leo, so the second line is the one expected on screen, with its name
        // shown as the Chinese sign name rather than the key.
        out.write(("{\"name\":\"aries\",\"discribtion\":\"冲劲十足\",\"composite\":3}\n"
                + "{\"name\":\"leo\",\"discribtion\":\"贵人相助\",\"composite\":4,\"color\":\"金色\"}\n").getBytes("UTF-8"));
        out.close();

        // A one-element array lets the anonymous subclass hand the result code back to the test.
        final int[] result = {0};
        ConstellationDialog dialog = new ConstellationDialog(activity, signFile) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);
                result[0] = resultCode;
            }
        };
        dialog.show();
        // Running the main looper's queued work lets the dialog fill its views before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("狮子座", ((TextView) dialog.findViewById(R.id.txvName)).getText().toString());
        assertEquals("贵人相助", ((TextView) dialog.findViewById(R.id.txvDiscribtion)).getText().toString());
        assertEquals("金色", ((TextView) dialog.findViewById(R.id.txvColor)).getText().toString());

        GridView signs = (GridView) dialog.findViewById(R.id.gdvItems);
        signs.performItemClick(signs.getAdapter().getView(0, null, signs), 0, 0);
        assertEquals("aries", LoginHelper.getConstellation());
        assertEquals(Activity.RESULT_OK, result[0]);
        assertEquals(true, dialog.isDismiss());
    }
}
