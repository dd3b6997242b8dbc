/*
 * fill reads a single string from a ByteBuffer, and getValue returns it under PRO_JSON_DATA, or
 * null for any other key. The text is stored as read and is not parsed here. A failed read leaves
 * the buffer position unchanged and surfaces as a ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0001004B extends MessageBag
{
	public static final int ID = 0x0001004B;
	
	public static final int PRO_JSON_DATA = 1;
	
	private String mJsonData;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_JSON_DATA:
				return (E)mJsonData;
		}
		return null;
	}
	
	public MAMsg0x0001004B(MessageHead msgHead)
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
			// SerializeHelper.parseString decides how many bytes make up the string. If it throws,
			// the catch block restores the position.
			mJsonData = SerializeHelper.parseString(buffer);
		}
		catch (Exception e)
		{
			((Buffer)buffer).position(position);
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}
	}
	
}
