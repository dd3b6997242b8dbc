/*
 * Carries a single phone number as a message body under id 0x00000001. It is built either from a
 * received header or from the number itself with a fresh LBMessageHead of this id, and it
 * serializes the number through SerializeHelper.makeString.
 */
package com.renteria.communication.linkage;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 上传手机号
 */
public class LBMsg0x00000001 extends MessageBag {

	public static final int ID = 0x00000001;

	//**********************消息属性取值*****************************************//
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int code) {
		Object result = null;
		switch (code) {
		// Code -1 is the only key answered here; every other code returns null.
		case -1:
			result = mPhoneNumber;
			break;
		}
		return (E) result;
	}

	private String mPhoneNumber;

	public LBMsg0x00000001(MessageHead msgHead) {
		super(msgHead);
	}

	public LBMsg0x00000001(String phoneNumber) {
		super(new LBMessageHead(ID));
		mPhoneNumber = phoneNumber;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// 本消息没有需要解析的内容
		buffer.position();
	}

	@Override
	public byte[] toBytes() {
		return SerializeHelper.makeString(mPhoneNumber);
	}
}
