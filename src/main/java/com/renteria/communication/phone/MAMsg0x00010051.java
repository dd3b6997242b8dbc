/*
 * fill reads a byte array from a ByteBuffer and builds a DataTable from it, and getValue returns
 * that table under PRO_RESULT, or null for any other key. If anything fails, the buffer position
 * is restored and a ParseException is thrown.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.DataTable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00010051 extends MessageBag
{
	public static final int ID = 0x00010051;
	
	public static final int PRO_RESULT = 1;
	
	private DataTable mResult;
	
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
	
	public MAMsg0x00010051(MessageHead msgHead)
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
			// The raw bytes are extracted first, and decoding into a table happens in the
			// DataTable constructor.
			byte[] data = SerializeHelper.parseByteArray(buffer);
			// This line is inside the try, so an exception from the DataTable constructor also
			// restores the buffer position and becomes a ParseException.
			mResult = new DataTable(data);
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
