/*
 * fill decodes one LowServiceExConfig from a ByteBuffer, and getValue returns it under PRO_CONFIG,
 * or null for any other key. Before fill succeeds the value is also null. If decoding throws, the
 * buffer position goes back to its value on entry and the error becomes a ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.LowServiceExConfig;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

// 查询服务配置信息
public class MAMsg0x00010050 extends MessageBag
{
	public static final int ID = 0x00010050;
	
	public static final int PRO_CONFIG = 1;	//服务项目配置信息
	
	private LowServiceExConfig mConfig;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		switch (property)
		{
			case PRO_CONFIG:
				return (E)mConfig;
		}
		return null;
	}
	
	
	public MAMsg0x00010050(MessageHead msgHead)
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
			// The whole payload is a single serialized object, so no count or length is read here
			// first.
			mConfig = SerializeHelper.parseIMsgSerialize(buffer, LowServiceExConfig.class);
		}
		catch (Exception e)
		{
			((Buffer)buffer).position(position);
			// Both checked and runtime exceptions are converted, and the offset comes from
			// SystemMethod.getLineNumber(e).
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}
	}

}
