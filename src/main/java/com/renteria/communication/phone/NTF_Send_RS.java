/*
 * Decodes a reply whose useful content is one long notification id. The constructor takes a
 * MessageHead passed in by the caller, and fill reads the id. getValue with PRO_NOTIFY_ID returns
 * it boxed as a Long.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class NTF_Send_RS extends MessageBag
{
	public static final int ID = 589825;
	
	/**
	 * 通知内容ID
	 * 类型：long
	 * 说明：通知内容ID。
	 */
	public static final int PRO_NOTIFY_ID = 1;
	
	private long mNotifyId;
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_NOTIFY_ID:
			return (E) Long.valueOf(mNotifyId);
		default:
			break;
		}
		return null;
	}
	
	public NTF_Send_RS(MessageHead msgHead)
	{
		super(msgHead);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		int pos = buffer.position();
		try
		{
			// Two leading ints are read and discarded. For a body starting at position 0, the id
			// therefore comes from bytes 8 to 15.
			buffer.getInt();
			buffer.getInt();
			mNotifyId = buffer.getLong();
		}
		catch (Exception ex)
		{
			buffer.position(pos);
			ParseException err = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
			err.setStackTrace(ex.getStackTrace());
			err.initCause(ex.getCause());
			throw err;
		}
	}

	@Override
	public byte[] toBytes()
	{
		return null;
	}
}
