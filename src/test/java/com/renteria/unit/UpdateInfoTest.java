/*
 * Parses a config XML stream into UpdateInfo. Version strings come back as the numbers
 * VersionHelper.versionToInt makes, the description text and maintenance flag as written, and the
 * start and end times as dates.
 */
package com.renteria.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

public class UpdateInfoTest
{
    @Test
    public void parsesConfigXml() throws Exception
    {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><config>"
                + "<version>3.0.2</version><minVersion>3.0.1</minVersion><updateDesc>修复开门</updateDesc>"
                + "<maintenance>true</maintenance><startTime>2026-01-01 02:00:00</startTime>"
                + "<endTime>2026-01-01 04:30:00</endTime></config>";

        UpdateInfo info = new UpdateInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(VersionHelper.versionToInt("3.0.2"), info.getVersion());
        assertEquals(VersionHelper.versionToInt("3.0.1"), info.getMinVersion());
        assertEquals("修复开门", info.getUpdateDesc());
        assertTrue(info.isMaintenance());
        // The pattern matches the XML's time text, so a correct parse formats back to exactly that
        // text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2026-01-01 02:00:00", format.format(info.getStartTime()));
        assertEquals("2026-01-01 04:30:00", format.format(info.getEndTime()));
    }
}
