/*
 * Reads the phone verification code that the MAGW pushes, as one signed 16-bit value.
 * getValue(PRO_SECURITY_CODE) returns it boxed as Short, and other ids return null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 通知手机验证码
 * 
 *
 */
public class MAMsg0x00010006 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010006;
	
	/**
	 * 属性：验证码
	 */
	public static final int PRO_SECURITY_CODE = 0x0001;
	/**
	 * 属性：验证码
	 */
	private short mSecurityCode;
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010006(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			// The code is required: with fewer than two bytes left, getShort throws and the buffer
			// is rewound. Because short is signed, bytes 0x80 0x00 read in the default big-endian
			// order give -32768, not 32768.
			mSecurityCode = pdu.getShort();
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
			case PRO_SECURITY_CODE:
				// Callers must cast the result to Short; an Integer cast fails at run time.
				return (E)Short.valueOf(mSecurityCode);
		}
		return null;
	}

}
