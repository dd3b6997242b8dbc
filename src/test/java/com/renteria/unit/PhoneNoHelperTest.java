/*
 * Checks mobile numbers: validity needs eleven digits led by 1, and parsePhoneNo drops the spaces
 * first. Formatting groups the digits 3-4-4 even for a short input, and the star form hides the
 * middle four digits.
 */
package com.renteria.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNoHelperTest
{
    @Test
    public void onlyElevenDigitMobileNumbersAreValid()
    {
        assertTrue(PhoneNoHelper.IsValidMobileNo(PhoneNoHelper.parsePhoneNo("138 0013 8000")));
        assertFalse(PhoneNoHelper.IsValidMobileNo("1380013800"));
        assertFalse(PhoneNoHelper.IsValidMobileNo("23800138000"));
    }

    @Test
    public void formatGroupsThreeFourFour()
    {
        assertEquals("138 0013 8000", PhoneNoHelper.formatPhoneNo("13800138000"));
        assertEquals("138 00", PhoneNoHelper.formatPhoneNo("13800"));
        assertEquals("138****8000", PhoneNoHelper.phoneNoAddStar("13800138000"));
    }
}
