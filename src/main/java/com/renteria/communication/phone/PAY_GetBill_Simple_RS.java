/*
 * Decodes a list of brief bill records. The constructor takes a MessageHead passed in by the
 * caller. fill hands the body to SerializeHelper.parseIMsgSerializes to build a List of
 * BillRecord, and getValue with PRO_BILL_LIST returns it. This message is only decoded, and
 * toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Msg5008B.BillRecord;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class PAY_GetBill_Simple_RS extends MessageBag
{
	public static final int ID = 327819;
	
	/**
	 * 帐单简要信息列表
	 * 类型：List<BillRecord>
	 * 说明：帐单简要信息列表。
	 */
	public static final int PRO_BILL_LIST = 1;
	
	private List<BillRecord> mBillRecords;

	public PAY_GetBill_Simple_RS(MessageHead msgHead)
	{
		super(msgHead);
	}
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_BILL_LIST:
			return (E) mBillRecords;
		default:
			break;
		}
		return null;
	}
	
	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		int pos = buffer.position();
		try
		{
			mBillRecords=SerializeHelper.parseIMsgSerializes(buffer, BillRecord.class);
		}
		catch (Exception ex)
		{
			// If the list cannot be parsed, the buffer is returned to where the body began and a
			// ParseException is thrown. mBillRecords is left as it was, because the assignment
			// happens only after parsing returns.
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
