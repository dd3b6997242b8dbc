/*
 * Decodes the authorised APP login info as an AccountBaseInfo followed directly by an
 * AccountDetailInfo, both parsed with parseIMsgSerialize. The only constructor takes a received
 * MessageHead. getValue returns either object by its PRO_ constant, and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AccountBaseInfo;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 授权APP登陆信息
 * 
 */
public class MAMsg0x0000F007 extends MessageBag {
	
	public static final int ID = 0x0000F007;
	
	public static final int PRO_BASE_INFO = 1;
	
	public static final int PRO_DETAIL_INFO = 2;
	
	private AccountBaseInfo mBaseInfo;
	
	private AccountDetailInfo mDetailInfo;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_BASE_INFO:
			return (E) mBaseInfo;
		case PRO_DETAIL_INFO:
			return (E) mDetailInfo;
		}
		return null;
	}

	public MAMsg0x0000F007(MessageHead msgHead) {
		super(msgHead);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int position = buffer.position();
		try {
			// The base info must be read first because the detail info starts where it ends. If
			// the detail read fails, mBaseInfo stays set while the buffer is rewound to its start.
			mBaseInfo = SerializeHelper.parseIMsgSerialize(buffer, AccountBaseInfo.class);
			mDetailInfo = SerializeHelper.parseIMsgSerialize(buffer, AccountDetailInfo.class);
		} catch(Exception ex){
			buffer.position(position);
			ParseException exception = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
			exception.setStackTrace(ex.getStackTrace());
			exception.initCause(ex.getCause());
			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
