/*
 * Decodes a message whose body is one RequeryPurchaseResponse. The constructor takes a MessageHead
 * passed in by the caller, and fill parses the response. getValue with PRO_RESULT returns it. This
 * message is only decoded, and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Msg50089.RequeryPurchaseResponse;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class PAY_QueryMF_RS extends MessageBag
{
	public static final int ID = 327817;
	
	/**
	 * 查询充值响应
	 * 类型：RequeryPurchaseResponse
	 * 说明：查询充值响应。
	 */
	public static final int PRO_RESULT = 1;
	
	private RequeryPurchaseResponse mResponse;

	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_RESULT:
            // This is null before a successful fill, and getValue also returns null for any key
            // other than PRO_RESULT.
            return (E) mResponse;
		default:
			break;
		}
		return null;
	}

	public PAY_QueryMF_RS(MessageHead msgHead)
	{
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		int pos = buffer.position();
		try
		{
			mResponse = SerializeHelper.parseIMsgSerialize(buffer, RequeryPurchaseResponse.class);
		}
		catch (Exception ex)
		{
			buffer.position(pos);
            // The offset in the ParseException comes from SystemMethod.getLineNumber(ex). The
            // cause set on it is the original exception's own cause rather than the original
            // exception.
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
