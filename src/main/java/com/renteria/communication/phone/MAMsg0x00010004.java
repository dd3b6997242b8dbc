/*
 * Decodes the account data returned at MAGW login: base info, detail info, an int login flag and
 * extra login info, read in that fixed order. Fields can be missing only at the tail, because once
 * the buffer is exhausted each later field is set to null or 0. getValue maps each of the four
 * PRO_ ids to its field and boxes the flag as Integer. On failure the buffer is rewound and a
 * ParseException is thrown.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AccountBaseInfo;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.LoginExInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * MAGW登录获取到信息
 * 
 *
 */
public class MAMsg0x00010004 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010004;
	
	/**
	 * 属性：加载基本信息
	 */
	public static final int PRO_BASE_INFO = 0x0001;
	/**
	 * 属性：加载详细信息
	 */
	public static final int PRO_DETAIL_INFO = 0x0002;
	/**
	 * 属性：加载登录标识符
	 */
	public static final int PRO_LOGIN_FLAG = 0x0003;
	/**
	 * 属性：其他登录信息
	 */
	public static final int PRO_LOGIN_EX_INFO = 0x0004;
	/**
	 * 属性：加载基本信息
	 */
	private AccountBaseInfo mBaseInfo;
	/**
	 * 属性：加载详细信息
	 */
	private AccountDetailInfo mDetailInfo;
	/**
	 * 属性：加载登录标识符
	 */
	private int mLoginFlag;
	/**
	 * 属性：登录额外信息
	 */
	private LoginExInfo mLoginExInfo;
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010004(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		// The saved position is the rewind point used by the catch block.
		int position = pdu.position();
		try {
			// Order matters because each parse starts where the previous one stopped, so
			// reordering these blocks would misread every later field. For example, a body holding
			// only base and detail info leaves mLoginFlag at 0 and mLoginExInfo at null.
			if(pdu.remaining() > 0)
				mBaseInfo = SerializeHelper.parseIMsgSerialize(pdu, AccountBaseInfo.class);
			else
				mBaseInfo = null;
			if(pdu.remaining() > 0)
				mDetailInfo = SerializeHelper.parseIMsgSerialize(pdu, AccountDetailInfo.class);
			else
				mDetailInfo = null;
			// If one to three bytes remain, getInt throws, and the whole fill fails instead of
			// defaulting the flag.
			if(pdu.remaining() > 0)
				mLoginFlag = pdu.getInt();
			else
				mLoginFlag = 0;
			if(pdu.remaining() > 0)
				mLoginExInfo = SerializeHelper.parseIMsgSerialize(pdu, LoginExInfo.class);
			else
				mLoginExInfo = null;
		} catch (Exception e) {
			((Buffer) pdu).position(position);
			// Fields assigned before the failure keep their new values; only the buffer position
			// is restored.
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
			case PRO_BASE_INFO:
				return (E)mBaseInfo;
			case PRO_DETAIL_INFO:
				return (E)mDetailInfo;
			case PRO_LOGIN_FLAG:
				// A flag of 0 can mean a zero that was sent or a flag that was absent, and the two
				// cannot be told apart here.
				return (E)Integer.valueOf(mLoginFlag);
			case PRO_LOGIN_EX_INFO:
				return (E)mLoginExInfo;
		}
		// Any id outside the four PRO_ constants returns null.
		return null;
	}

}
