/*
 * Reads the maximum number of door openings allowed to the phone client from one int and keeps a
 * default of 6 when the body is empty. getValue(PRO_OPEN_COUNT) returns it boxed as Integer, and
 * any other id returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 获取手机客户端门禁最大开门次数
 * 
 *
 */
public class MAMsg0x00010002 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010002;
	
	/**
	 * 属性：手机客户端开门最大次数
	 */
	public static final int PRO_OPEN_COUNT = 0x0001;
	/**
	 * 属性：手机客户端开门次数
	 */
	private int mOpenCount = 6;
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010002(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			// An empty body is accepted and leaves the default 6 in place. With one to three bytes
			// left, getInt throws BufferUnderflowException, and the catch rewinds the buffer and
			// turns it into a ParseException.
			if(pdu.remaining() > 0)
				mOpenCount = pdu.getInt();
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
			case PRO_OPEN_COUNT:
				// The value is boxed on each call, so callers receive an Integer, not an int.
				return (E)Integer.valueOf(mOpenCount);
		}
		return null;
	}

}
