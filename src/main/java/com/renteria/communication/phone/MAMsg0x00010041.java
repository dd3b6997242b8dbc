/*
 * Message 0x00010041, built from a MessageHead, carries no payload. fill reads nothing from the
 * buffer, so the position stays where the caller left it.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00010041 extends MessageBag
{
	public static final int ID = 0x00010041;
	
	public MAMsg0x00010041(MessageHead msgHead)
	{
		super(msgHead);
	}
	
	@Override
	public byte[] toBytes()
	{
		return null;
	}
	
	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		buffer.position();
	}
	
}
