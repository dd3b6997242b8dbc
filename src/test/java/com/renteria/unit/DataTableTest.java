/*
 * Builds a DataTable from dataset XML and checks that the schema block yields no row and that each
 * Table element after it yields one.
 */
package com.renteria.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DataTableTest
{
    private static final String XML = "<NewDataSet>"
            + "<xs:schema id=\"NewDataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:element name=\"Table\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"RoomId\" type=\"xs:int\"/><xs:element name=\"RoomName\" type=\"xs:string\"/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>"
            + "<Table><RoomId>101</RoomId><RoomName>一楼101</RoomName></Table>"
            + "<Table><RoomId>102</RoomId><RoomName>一楼102</RoomName></Table>"
            + "</NewDataSet>";

    @Test
    public void readsOneRowPerElementAfterTheSchema()
    {
        DataTable table = new DataTable(XML.getBytes(StandardCharsets.UTF_8));

        assertEquals(2, table.count());
        // findRow matches the column by its text, as the value is given as the string 102.
        assertEquals("一楼102", table.findRow("RoomId", "102").get("RoomName"));
        // getSignInteger(-1) yields 101, the first row's RoomId in this table.
        assertEquals(101, table.getSignInteger(-1));
        // An index past the last row gives null, not an exception.
        assertNull(table.getRow(2));
    }
}
