/*
 * Checks toChineseCharI on integer strings. A run of zeros inside a number reads as a single 零, 十
 * keeps its leading 一, and trailing zeros or empty sections add nothing, as 300040000 reads 三亿零四万.
 */
package com.renteria.unit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberFormatTest
{
    @Test
    public void toChineseCharIReadsIntegersWithZerosAndSections()
    {
        assertEquals("零", NumberFormat.toChineseCharI("0"));
        assertEquals("九", NumberFormat.toChineseCharI("9"));
        assertEquals("一十二", NumberFormat.toChineseCharI("12"));
        assertEquals("一百零五", NumberFormat.toChineseCharI("105"));
        assertEquals("二千零一十", NumberFormat.toChineseCharI("2010"));
        assertEquals("一万零一十", NumberFormat.toChineseCharI("10010"));
        assertEquals("三亿零四万", NumberFormat.toChineseCharI("300040000"));
    }
}
