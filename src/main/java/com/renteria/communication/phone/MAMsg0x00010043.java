/*
 * fill decodes one OpenCardRequest from a ByteBuffer and stores it, and getValue returns it under
 * PRO_APPLY_INFO or returns null for other keys. The value stays null until fill succeeds. On
 * failure the buffer position is restored before a ParseException is thrown.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**开卡
 *
 */
public class MAMsg0x00010043 extends MessageBag
{
	public static final int ID = 0x00010043;
	
	public static final int PRO_APPLY_INFO = 1;
	
	private OpenCardRequest mApplyInfo;
	
	/**
	 * E is inferred at the call site and the cast is unchecked, so a mismatched type only fails
	 * where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_APPLY_INFO:
				return (E)mApplyInfo;
		}
		return null;
	}
	
	public MAMsg0x00010043(MessageHead msgHead)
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
		int position = buffer.position();
		try
		{
			mApplyInfo = SerializeHelper.parseIMsgSerialize(buffer, OpenCardRequest.class);
		}
		catch (Exception e)
		{
			((Buffer)buffer).position(position);
			// The ParseException takes e's message, stack trace and underlying cause, with the
			// offset computed by SystemMethod.getLineNumber(e).
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}
	}
	
}
