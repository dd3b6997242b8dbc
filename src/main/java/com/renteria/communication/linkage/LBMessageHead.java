/*
 * Reads and writes the fixed 28-byte header of the linkage protocol and turns its result code into
 * a user-facing text. fill checks a fixed tag, then reads six fields into the inherited setters in
 * the same order toBytes writes them, so the two must change together. getBodyType maps the
 * header's message id to the body class that parses what follows the header. It returns null for
 * any other id.
 */
package com.renteria.communication.linkage;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * The result codes are int bit patterns. 0xffffffff is the int -1, and the 0x8000000X codes are
 * negative ints.
 */
public final class LBMessageHead extends MessageHead {

	/** 未找到可用的连接 */
	public static final int RESULT_CODE_NO_AVAILABLE_CONNECTION = 0x80000002;

	/**
	 * 超时时间
	 */
	public static final int RESULT_CODE_TIMEOUT = 0xffffffff;

	/**
	 * 成功
	 */
	public static final int RESULT_CODE_OK = 0x00000000;

	/**
	 * 请求不合法
	 */
	public static final int RESULT_CODE_UNVALID = 0x80000005;

	/** 未支持 */
	public static final int RESULT_CODE_UNSUPPORTED = 0x80000003;

	/**
	 * 无权限
	 */
	public static final int RESULT_CODE_NO_PRIVILEGE = 0x80000001;

	/**
	 * 消息头固定长度
	 */
	public static final int MSG_HEAD_LENGTH = 28;

	/** 检验码固定长度 */
	public static final int CHECK_CODE_LENGTH = 4;

	/**
	 * 固定消息头
	 */
	public static final int FIX_HEAD = 0x0EFFF111;

	public LBMessageHead() {
		super();
	}

	public LBMessageHead(int id) {
		super(id);
	}

	@Override
	public Class<?> getBodyType(int id) {
		Class<?> result = null;
		// Only the two body ids listed here resolve to a class. An unknown id leaves result null,
		// so callers must check it before using the class.
		switch (id) {
		case LBMsg0x00000001.ID:
			result = LBMsg0x00000001.class;
			break;
		case LBMsg0x00010001.ID:
			result = LBMsg0x00010001.class;
			break;
		}
		return result;
	}

	@Override
	public String getResultDescribe(String... parameters) {
		return getDescribe(getResultCode(), parameters);
	}

	@Override
	public String getDescribe(int resultCode, String... parameters) {
		String describe;
		// Each known code selects a fixed text. Any other code falls to default, where %X prints
		// the code as unsigned hex; for example, 0x80000004 is printed as 80000004.
		switch (resultCode) {
		case RESULT_CODE_OK:
			describe = "\u6210\u529f";
			break;
		case RESULT_CODE_NO_PRIVILEGE:
			describe = "\u6ca1\u6709\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d";
			break;
		case RESULT_CODE_NO_AVAILABLE_CONNECTION:
			describe = "\u7f51\u7edc\u6545\u969c(10101)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
			break;
		case RESULT_CODE_UNSUPPORTED:
			describe = "\u7f51\u7edc\u6545\u969c(10201)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
			break;
		case RESULT_CODE_UNVALID:
			describe = "\u7f51\u7edc\u6545\u969c(10202)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
			break;
		case RESULT_CODE_TIMEOUT:
			describe = "\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
			break;
		default:
			describe = String.format("\u672a\u77e5\u9519\u8bef(%X)\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d", resultCode);
			break;
		}
		return describe;
	}

	@Override
	public int size() {
		// This is always 28: a 4-byte tag, a 4-byte float version and five 4-byte ints, matching
		// the seven puts in toBytes.
		return MSG_HEAD_LENGTH;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// The start position is kept so a failed read can rewind, leaving the buffer where the
		// caller had it.
		int indexBefore = buffer.position();
		try {
			int tag = buffer.getInt();
			// A wrong tag aborts before any setter runs. The throw is caught below, the buffer is
			// rewound, and a new ParseException is thrown.
			if (tag != FIX_HEAD)
				throw new ParseException(String.format("\u6d88\u606f\u534f\u8bae\u5934\u3010%X\u3011\u4e0e\u56fa\u5b9a\u534f\u8bae\u5934\u3010%X\u3011\u4e0d\u5339\u914d\u3002", tag, FIX_HEAD), SystemMethod.getLineNumber());
			setVersion(buffer.getFloat());
			setOrder(buffer.getInt());
			setOrderId(buffer.getInt());
			setId(buffer.getInt());
			setResultCode(buffer.getInt());
			setBodySize(buffer.getInt());
		} catch (Exception e) {
			((Buffer) buffer).position(indexBefore);
			// The Buffer cast above binds to Buffer.position(int) rather than the covariant
			// ByteBuffer override. The new exception keeps e's message and stack trace but takes
			// e's own cause, with an offset from SystemMethod.getLineNumber(e).
			ParseException ex = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			ex.setStackTrace(e.getStackTrace());
			ex.initCause(e.getCause());
			throw ex;
		}
	}

	@Override
	public byte[] toBytes() {
		// The field order must mirror fill. The buffer is sized by MSG_HEAD_LENGTH, and its
		// backing array is returned as is.
		ByteBuffer buffer = SerializeHelper.createBuffer(MSG_HEAD_LENGTH);
		buffer.putInt(FIX_HEAD);
		buffer.putFloat(getVersion());
		buffer.putInt(getOrder());
		buffer.putInt(getOrderId());
		buffer.putInt(getId());
		buffer.putInt(getResultCode());
		buffer.putInt(getBodySize());
		return buffer.array();
	}
}
