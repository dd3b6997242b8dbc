/*
 * Builds the identity check request with ID 0x5F from a phone number and an access code,
 * optionally with a security key. toBytes writes the access code as a short, then the reuse int,
 * the phone string and the key int. No member changes canReused, so it is always 0, and
 * securityKey is 0 unless the three-argument constructor set it.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * @title MAMsg0x0000005F
 * @describe 认证用户的身份
 */

public class MAMsg0x0000005F extends MessageBag{
	public static final int ID = 0x0000005F;
	
	private String mPhoneNumber;

	private Short accessCode;
	
	private int canReused = 0;
	
	private int securityKey = 0;

	/**
	 * 非安全性验证调用
	 * 
	 * @param phoneNumber
	 * @param accessCode
	 *            唯一请求码（APP下不可重复）
	 */
	public MAMsg0x0000005F(String phoneNumber, short accessCode) {
		super(new MAMessageHead(ID));
		mPhoneNumber = phoneNumber;
		this.accessCode = accessCode;
	}

	/**
	 * 带安全密钥的验证调用
	 * 
	 * @param phoneNumber
	 * @param accessCode
	 *            唯一请求码（APP下不可重复）
	 * @param securityKey
	 */
	public MAMsg0x0000005F(String phoneNumber, Short accessCode, int securityKey) {
		super(new MAMessageHead(ID));
		mPhoneNumber = phoneNumber;
		this.accessCode = accessCode;
		this.securityKey = securityKey;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		// Any failure is logged and makes toBytes return null rather than a partial array.
		try {
			buffer.putShort(accessCode);
			buffer.putInt(canReused);
			buffer.putString(mPhoneNumber);
			buffer.putInt(securityKey);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
			return null;
		}
		return buffer.toArray();
	}
}
