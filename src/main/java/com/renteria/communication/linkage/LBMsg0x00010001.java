/*
 * Body for message id 0x00010001. fill parses four values from a received buffer in a fixed order:
 * an address string, an int port, a byte array and a ZipConfig object. getValue exposes these
 * values by the PRO_ constants. On any read failure, fill rewinds the buffer and throws a
 * ParseException.
 */
package com.renteria.communication.linkage;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.ZipConfig;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 服务器相关信息
 */
public class LBMsg0x00010001 extends MessageBag {

	public static final int ID = 0x00010001;

	/**
	 * 地址
	 */
	public static final int PRO_ADDRESS = 1;

	/**
	 * 端口
	 */
	public static final int PRO_PORT = 2;

	/**
	 * 鉴权码
	 */
	public static final int PRO_AUTHORIZATION_CODE = 3;

	/**
	 * 压缩配置
	 */
	public static final int PRO_ZIP_CONFIG = 4;

	//***********************定义消息属性*****************************************//

	private String mAddress;

	private int mPort;

	private byte[] mAuthorizationCode;

	private ZipConfig mZipCfg;

	//**********************消息属性取值*****************************************//
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int code) {
		Object result = null;
		switch (code) {
		case PRO_ADDRESS:
			result = mAddress;
			break;
		case PRO_PORT:
			// The int port is autoboxed to Integer, so a caller's E must accept an Integer. Any
			// code outside 1 to 4 returns null.
			result = mPort;
			break;
		case PRO_AUTHORIZATION_CODE:
			result = mAuthorizationCode;
			break;
		case PRO_ZIP_CONFIG:
			result = mZipCfg;
			break;
		}
		return (E) result;
	}

	public LBMsg0x00010001(MessageHead msgHead) {
		super(msgHead);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// Rewinding to this position on failure means a partly read body leaves the buffer
		// unconsumed. The Buffer cast binds to Buffer.position(int).
		int indexBefore = buffer.position();
		try {
			mAddress = SerializeHelper.parseString(buffer);
			mPort = buffer.getInt();
			mAuthorizationCode = SerializeHelper.parseByteArray(buffer);
			mZipCfg = SerializeHelper.parseIMsgSerialize(buffer, ZipConfig.class);
		} catch (Exception e) {
			((Buffer) buffer).position(indexBefore);
			ParseException ex = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			ex.setStackTrace(e.getStackTrace());
			ex.initCause(e.getCause());
			throw ex;
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
