/*
 * fill decodes a list of AreaInfoResponseItem entries from a ByteBuffer through
 * SerializeHelper.parseIMsgSerializes, and getValue returns it under PRO_AREA_ITEMS. The list is
 * null before fill succeeds and also for unknown keys. A parse failure restores the buffer
 * position to where fill began and is rethrown as a ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AreaInfoResponseItem;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

// 查询地理环境
public class MAMsg0x0001004D extends MessageBag
{
	public static final int ID = 0x0001004D;
	
	public static final int PRO_AREA_ITEMS = 1;
	
	private List<AreaInfoResponseItem> mAreaItems;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_AREA_ITEMS:
				return (E)mAreaItems;
		}
		return null;
	}
	
	public MAMsg0x0001004D(MessageHead msgHead)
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
		// The entry position is saved so that a failed parse leaves the buffer as the caller gave
		// it, with no partly consumed bytes.
		int position = buffer.position();
		try
		{
			mAreaItems = SerializeHelper.parseIMsgSerializes(buffer, AreaInfoResponseItem.class);
		}
		catch (Exception e)
		{
			((Buffer)buffer).position(position);
			// The new exception copies e's message and stack trace and chains e's cause. Its
			// offset comes from SystemMethod.getLineNumber(e).
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}
	}

}
