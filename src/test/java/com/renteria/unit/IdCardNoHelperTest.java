/*
 * Checks 18-character ID card numbers: check-digit validation, and the birthday and sex read from
 * the digits.
 */
package com.renteria.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renteria.communication.message.AccountDetailInfo;

import org.junit.Test;

import java.text.SimpleDateFormat;

public class IdCardNoHelperTest
{
    @Test
    public void verifyChecksTheIso7064CheckDigit()
    {
        // The weights 7 9 10 5 8 4 2 1 6 3 7 9 10 5 8 4 2 applied to the first 17 digits sum to
        // 167, and 167 mod 11 = 2, whose check character is X.
        assertTrue(IdCardNoHelper.verify("11010519491231002X"));
        assertTrue(IdCardNoHelper.verify("440304199003071248"));
        // Spaces are removed and the lower-case x is upper-cased before verify sees the number.
        assertTrue(IdCardNoHelper.verify(IdCardNoHelper.parseIdCardNoToUpperCase("110105 19491231 002x")));
        // The same numbers with a wrong last character, then one digit short.
        assertFalse(IdCardNoHelper.verify("110105194912310021"));
        assertFalse(IdCardNoHelper.verify("440304199003071240"));
        assertFalse(IdCardNoHelper.verify("44030419900307124"));
    }

    @Test
    public void birthdayAndSexComeFromTheNumber()
    {
        assertEquals("1990-03-07", new SimpleDateFormat("yyyy-MM-dd").format(IdCardNoHelper.getBirthday("440304199003071248")));
        // The 17th digit, 4, is even, so female; the 3 in the next number is odd, so male.
        assertEquals(AccountDetailInfo.SEX_FEMALE, IdCardNoHelper.getSex("440304199003071248"));
        assertEquals(AccountDetailInfo.SEX_MALE, IdCardNoHelper.getSex("44030419900307123X"));
    }
}
