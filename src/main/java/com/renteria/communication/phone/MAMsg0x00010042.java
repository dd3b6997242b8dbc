/*
 * fill hands the whole payload to SerializeHelper.parseIMsgSerializes and stores the resulting
 * SystemData list, which getValue returns under PRO_SYSTEM_DATAS. The result is cast to whatever
 * type the caller assigns it to, so asking for the wrong type fails with a ClassCastException at
 * the call site.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.SystemData;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**查询系统数据;
 *
 */
public class MAMsg0x00010042 extends MessageBag
{
	public static final int ID = 0x00010042;
	
	public static final int PRO_SYSTEM_DATAS = 1;
	
	private List<SystemData> mDatas;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_SYSTEM_DATAS:
				return (E)mDatas;
		}
		return null;
	}
	
	public MAMsg0x00010042(MessageHead msgHead)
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
		// The starting position is kept so that, if parsing fails partway, the catch block can put
		// the buffer back as fill found it.
		int position = buffer.position();
		try
		{
			mDatas = SerializeHelper.parseIMsgSerializes(buffer, SystemData.class);
		}
		catch (Exception e)
		{
			((Buffer)buffer).position(position);
			// Any exception, checked or runtime, ends up as a ParseException, so callers need to
			// handle only that one type.
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}
	}
	
}
