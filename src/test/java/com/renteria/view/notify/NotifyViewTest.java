/*
 * Checks how NotifyView splits a general message's content into items. A JSON string made by
 * NotifyViewItem.toJsonString reads back as a single item with the same type and value, while
 * plain text, even when it has brackets, stays a single item of type 0.
 */
package com.renteria.view.notify;

import static org.junit.Assert.assertEquals;

import com.renteria.communication.message.NotifyAccount;
import com.renteria.communication.message.NotifyByGeneral;

import org.junit.Test;

public class NotifyViewTest
{
	private static NotifyViewItem[] items(String content)
	{
		return new NotifyView(new NotifyByGeneral(content), new NotifyAccount("13800000001", "甲"),
				new NotifyAccount("13800000002", "乙")).getItems();
	}

	@Test
	public void anImageSentAsJsonReadsBackAsOneImageItemAndTextAsOneTextItem()
	{
		NotifyViewItem[] image = items(NotifyViewItem.toJsonString(2, "chat/1.jpg"));
		assertEquals(1, image.length);
		assertEquals(2, image[0].getType());
		assertEquals("chat/1.jpg", image[0].getValue());

		NotifyViewItem[] text = items("[周末停水] 请提前储水");
		assertEquals(1, text.length);
		assertEquals(0, text[0].getType());
		assertEquals("[周末停水] 请提前储水", text[0].getText());
	}
}
