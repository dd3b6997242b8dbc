/*
 * Reads the minimum phone client version that the MAGW announces, which is one required int.
 * getValue(PRO_MIN_VERSION) returns it boxed as Integer, and other ids return null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * MAGW通知手机最小版本号
 * 
 *
 */
public class MAMsg0x00010010 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010010;
	
	/**
	 * 属性：最小可用版本号
	 */
	public static final int PRO_MIN_VERSION = 0x0001;
	/**
	 * 属性：最小版本号
	 */
	private int mMinVersion;
	
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010010(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			// With fewer than four bytes left, getInt throws. The buffer is rewound, a
			// ParseException is raised, and mMinVersion keeps its previous value, which is 0 on a
			// new instance.
			mMinVersion = pdu.getInt();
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
			case PRO_MIN_VERSION:
				return (E)Integer.valueOf(mMinVersion);
		}
		return null;
	}

}
