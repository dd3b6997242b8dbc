/*
 * fill decodes a single AccountInfoApply object from a ByteBuffer, and getValue exposes it under
 * PRO_APPLY, returning null for any other key. If decoding fails, the buffer position is restored
 * to its value on entry and the failure is rethrown as a ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AccountInfoApply;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0001003B extends MessageBag
{
	public static final int ID = 0x0001003B;
	
	public static final int PRO_APPLY = 1;
	
	private AccountInfoApply mApply;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_APPLY:
				return (E)mApply;
		}
		return null;
	}
	
	public MAMsg0x0001003B(MessageHead msgHead)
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
			mApply = SerializeHelper.parseIMsgSerialize(buffer, AccountInfoApply.class);
		}
		catch (Exception e)
		{
			((Buffer)buffer).position(position);
			// The error offset comes from SystemMethod.getLineNumber(e). The new exception copies
			// e's message and stack trace but chains e's own cause, not e itself.
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}
	}
	
}
