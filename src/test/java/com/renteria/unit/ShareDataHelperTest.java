/*
 * Saves the last login with a password holding both a semicolon and the text %3B, then reads it
 * back. The password has to come back unchanged, and the type and address stored with it must not
 * shift.
 */
package com.renteria.unit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareDataHelperTest
{
    @Test
    public void theLastLoginKeepsAPasswordWithASemicolonAndTheFieldsAfterIt()
    {
        ShareDataHelper.saveLastLogin(RuntimeEnvironment.getApplication(),
                new ShareDataHelper.LastLoginInfo("13800000004", "12;34%3B").setType(2).setAddress("127.0.0.1:9930"));
        ShareDataHelper.LastLoginInfo saved = ShareDataHelper.getLastLogin(RuntimeEnvironment.getApplication());
        assertEquals("12;34%3B", saved.getPassword());
        assertEquals(2, saved.getType());
        assertEquals("127.0.0.1:9930", saved.getAddress());
    }
}
