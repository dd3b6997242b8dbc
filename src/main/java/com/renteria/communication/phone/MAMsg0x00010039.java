/*
 * Decodes a total count followed by a list of Notify entries from a ByteBuffer, and getValue hands
 * them out under PRO_NOTIFIES and PRO_TOTAL_COUNT. getValue returns null for any other key. Until
 * fill succeeds, the list is null and the count is 0. If fill fails, the buffer position is put
 * back where fill started and the error is rethrown as a ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Notify;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class MAMsg0x00010039 extends MessageBag
{
	public static final int ID = 0x00010039;
	
	public static final int PRO_NOTIFIES = 1;
	public static final int PRO_TOTAL_COUNT = 2;
	
	private List<Notify> mNotifies;
	private int mTotalCount;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_NOTIFIES:
				return (E)mNotifies;
				
			case PRO_TOTAL_COUNT:
				// The int is boxed to Integer, so the caller must ask for an Integer or a
				// supertype, not some other type.
				return (E)(Integer)mTotalCount;
		}
		return null;
	}
	
	public MAMsg0x00010039(MessageHead msgHead)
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
			// The order is fixed by the wire format: a 4-byte int in the buffer's byte order comes
			// first, then the serialized Notify list.
			mTotalCount = buffer.getInt();
			mNotifies = SerializeHelper.parseIMsgSerializes(buffer, Notify.class);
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
