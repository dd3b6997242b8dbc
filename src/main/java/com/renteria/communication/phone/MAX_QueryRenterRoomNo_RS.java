/*
 * Decodes the room number reply. fill parses the body as a list of LowPersonResidenceInfo through
 * SerializeHelper.parseIMsgSerializes. getValue returns that list under PRO_RESIDENCE_INFO_LIST,
 * or null before fill or for any other key. toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.LowPersonResidenceInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * 消息名称: 【0x0001005C】业主房间号查询<br>
 * 消息说明：业主房间号查询返回<br>
 */
public class MAX_QueryRenterRoomNo_RS extends MessageBag { // RS

	/**
	 * 消息ID
	 */
	public static final int ID = 0x0001005C;

	public static final int PRO_RESIDENCE_INFO_LIST = 0x01; // 居住信息列表

	/**
	 * Set only when parseIMsgSerializes returns, so an exception leaves the earlier value
	 * unchanged.
	 */
	private List<LowPersonResidenceInfo> residenceInfos;

	/**
	 * 接收消息类型
	 */
	public MAX_QueryRenterRoomNo_RS(MessageHead msgHead) {
		super(msgHead);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E getValue(int pro) {
		E e = null;
		switch (pro) {
		case PRO_RESIDENCE_INFO_LIST:
			e = (E) residenceInfos;
			break;
		default:
			break;
		}
		return e;
	}

	@Override
	public void fill(ByteBuffer bb) throws ParseException {
		int index = bb.position();
		try {
			// The list is the entire body, and no count or other field is read before it here.
			residenceInfos = SerializeHelper.parseIMsgSerializes(bb, LowPersonResidenceInfo.class);
		} catch (Exception e) {
			((Buffer) bb).position(index);
			// The buffer is already back at its starting position; the failure is rethrown as
			// ParseException, with SystemMethod.getLineNumber(e) as its offset.
			ParseException pExp = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			pExp.setStackTrace(e.getStackTrace());
			pExp.initCause(e.getCause());
			throw pExp;
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
