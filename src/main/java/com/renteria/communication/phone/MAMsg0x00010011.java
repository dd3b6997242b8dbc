/*
 * Reads the phone's history records as a serialized byte array and wraps them in a DataTable.
 * getValue(PRO_RESULT) returns that table, and other ids return null.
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

/**
 * MAGW通知手机获取历史抄记录
 * 
 *
 */
public class MAMsg0x00010011 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010011;
	
	/**
	 * 属性：手机抄记录
	 */
	public static final int PRO_RESULT = 0x0001;
	/**
	 * 属性：手机抄记录
	 */
	private DataTable mResult;
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010011(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			// The array is consumed from the buffer before DataTable is built. If the DataTable
			// constructor throws, the rewind in the catch puts those bytes back.
			byte[] data = SerializeHelper.parseByteArray(pdu);
			mResult = new DataTable(data);
		} catch (Exception e) {
			((Buffer) pdu).position(position);
			ParseException ec = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			ec.setStackTrace(e.getStackTrace());
			ec.initCause(e.getCause());
			throw ec;
		}
	}
	@Override
	public byte[] toBytes() {
		return null;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int uid) {
		switch(uid) {
			case PRO_RESULT:
				// Returns the table from the most recent successful fill, or null if no fill has
				// succeeded.
				return (E)mResult;
		}
		return null;
	}

}
