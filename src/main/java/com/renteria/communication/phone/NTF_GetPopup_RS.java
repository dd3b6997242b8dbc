/*
 * Decodes a reply that carries a notification id and its content. The constructor takes a
 * MessageHead passed in by the caller, and fill reads the body. Callers then read the fields back
 * through getValue, keyed by the PRO_ constants. This message is only decoded, and toBytes returns
 * null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class NTF_GetPopup_RS extends MessageBag
{
	public static final int ID = 589826;
	
	/**
	 * 通知内容ID
	 * 类型：long
	 * 说明：通知内容ID。
	 */
	public static final int PRO_NOTIFY_ID = 1;
	
	/**
	 * 通知内容
	 * 类型：String
	 * 说明：通知内容。
	 */
	public static final int PRO_NOTIFY_CONTENT = 2;
	
	private long mNotifyId;
	
	private String mNotifyContent;
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_NOTIFY_ID:
			// The primitive id is boxed so it fits the generic return type. Any unknown key falls
			// through to null.
			return (E) Long.valueOf(mNotifyId);
		case PRO_NOTIFY_CONTENT:
			return (E) mNotifyContent;
		default:
			break;
		}
		return null;
	}
	
	public NTF_GetPopup_RS(MessageHead msgHead)
	{
		super(msgHead);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		int pos = buffer.position();
		try
		{
			// The body is an 8-byte long id followed by a string, read in whatever form
			// SerializeHelper.parseString expects.
			mNotifyId = buffer.getLong();
			mNotifyContent = SerializeHelper.parseString(buffer);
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
