/*
 * Reads the attendance participation ID that the MAGW sends, which is one required int.
 * getValue(PRO_APPLY_ID) returns it boxed as Integer, and other ids return null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * MAGW通知参与考勤ID
 * 
 *
 */
public class MAMsg0x0001000C extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x0001000C;
	
	/**
	 * 属性：参与考勤ID
	 */
	public static final int PRO_APPLY_ID = 0x0001;
	/**
	 * 属性：参与考勤ID
	 */
	private int mApplyId;
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x0001000C(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			// With fewer than four bytes left, getInt throws BufferUnderflowException. The buffer
			// is rewound, a ParseException is raised, and mApplyId keeps its previous value.
			mApplyId = pdu.getInt();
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
			case PRO_APPLY_ID:
				return (E)Integer.valueOf(mApplyId);
		}
		return null;
	}

}
