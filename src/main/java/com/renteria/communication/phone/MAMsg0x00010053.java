/*
 * fill reads a 4-byte count and then that many strings from a ByteBuffer into a list, which
 * getValue returns under PRO_RESULT. Any failure, including a bad count or too little data,
 * restores the buffer position and throws a ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MAMsg0x00010053 extends MessageBag
{
	public static final int ID = 0x00010053;
	
	public static final int PRO_RESULT = 1;
	
	private List<String> mResult;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_RESULT:
				return (E)mResult;
		}
		return null;
	}
	
	public MAMsg0x00010053(MessageHead msgHead)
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
			int count = buffer.getInt();
			// The initial capacity is capped by the remaining bytes. For example, count 1000 with
			// 40 bytes left allocates room for 40 entries. A negative count makes the ArrayList
			// constructor throw IllegalArgumentException, which becomes a ParseException.
			mResult = new ArrayList<>(Math.min(count, buffer.remaining()));
			for (int i = 0; i < count; i++)
			{
				// Because i always equals the list's current size, add(i, ...) appends in wire
				// order.
				mResult.add(i, SerializeHelper.parseString(buffer));
			}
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
