/*
 * Fetches the update config and the switch tips from the Backend. The reported version matches
 * this build's own, with no maintenance. After downloadSwitch into the data folder under the app's
 * files dir, the switch tip is enabled and the register tip is not.
 */
package com.renteria.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renteria.stub.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest
{
    @Test
    public void configServerGivesTheVersionAndTheSwitchTips() throws Exception
    {
        Backend.ensureStarted();

        UpdateInfo info = UpdateHelper.getUpdateInfo();
        assertEquals(VersionHelper.versionToInt(), info.getVersion());
        assertFalse(info.isMaintenance());

        String localDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data").getPath();
        UpdateHelper.downloadSwitch(localDir);
        assertNotNull(UpdateHelper.getSwitchTip());
        assertTrue(UpdateHelper.getSwitchTip().isEnabled());
        assertFalse(UpdateHelper.getRegisterTip().isEnabled());
    }
}
