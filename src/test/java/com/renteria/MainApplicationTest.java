/*
 * Checks that Robolectric starts MainApplication from the manifest and that the service phone from
 * MetaDataHelper equals the feedback string resource. It also checks that the build is not a debug
 * version and has the expected server address and port.
 */
package com.renteria;

import static org.junit.Assert.assertEquals;

import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.VersionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest
{
    @Test
    public void startsFromTheManifestWithItsSettingsAndResources()
    {
        // R.string.feedback_phone_no keeps the number that the committed R.java gives it.
        assertEquals(2131492979, R.string.feedback_phone_no);
        assertEquals(MainApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(2131492979), MetaDataHelper.getServicePhone());
        assertEquals(false, VersionHelper.isDebugVersion());
        assertEquals("127.0.0.1", MetaDataHelper.getAddress());
        assertEquals(9930, MetaDataHelper.getPort());
    }
}
