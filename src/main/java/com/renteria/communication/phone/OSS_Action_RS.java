/*
 * Decodes a message whose body is one OssResponse. The constructor takes a MessageHead passed in
 * by the caller, and fill parses the response object. getValue with PRO_OSS_RESPONSE returns it;
 * it returns null for other keys or before a successful fill. This message is only decoded, and
 * toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.OssResponse;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class OSS_Action_RS extends MessageBag
{
	public static final int ID = 65622;
	
	/**
	 * 云存储返回结果
	 * 类型：OssResponse
	 * 说明：云存储返回结果。
	 */
	public static final int PRO_OSS_RESPONSE = 1;
	
	private OssResponse mResponse;
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_OSS_RESPONSE:
			return (E) mResponse;
		default:
			break;
		}
		return null;
	}
	
	public OSS_Action_RS(MessageHead msgHead)
	{
		super(msgHead);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		int pos = buffer.position();
		try
		{
			mResponse = SerializeHelper.parseIMsgSerialize(buffer, OssResponse.class);
		}
		catch (Exception ex)
		{
			// On failure the buffer goes back to its start position. The error is then rethrown as
			// ParseException carrying the original stack trace.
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
