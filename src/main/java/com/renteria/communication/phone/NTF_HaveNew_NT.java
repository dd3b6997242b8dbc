/*
 * Decodes a notice whose body is only the sender's account. The constructor takes a MessageHead
 * passed in by the caller, and fill parses the body into a NotifyAccount. getValue with
 * PRO_SEND_ACCOUNT hands it back and returns null for any other key. This message is only decoded,
 * and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.NotifyAccount;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class NTF_HaveNew_NT extends MessageBag
{
	public static final int ID = 585729;
	
	/**
	 * 发送端帐户信息
	 * 类型：NotifyAccount
	 * 说明：发送端帐户信息。
	 */
	public static final int PRO_SEND_ACCOUNT = 1;
	
	private NotifyAccount mSendAccount;
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_SEND_ACCOUNT:
			return (E) mSendAccount;
		default:
			break;
		}
		return null;
	}
	
	public NTF_HaveNew_NT(MessageHead msgHead)
	{
		super(msgHead);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		int pos = buffer.position();
		try
		{
			mSendAccount = SerializeHelper.parseIMsgSerialize(buffer, NotifyAccount.class);
		}
		catch (Exception ex)
		{
			// Rewinding to the saved start leaves the buffer unconsumed when parsing fails, before
			// the error is rethrown as ParseException.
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
