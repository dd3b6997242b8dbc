/*
 * Decodes the MAGW reply that maps area IDs to floor IDs into a list of AreaInfoResponseItem
 * records parsed by SerializeHelper.parseIMsgSerializes. getValue(PRO_AREA_ITEMS) returns the
 * list, and other ids return null. On failure the buffer is rewound and a ParseException is
 * thrown.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AreaInfoResponseItem;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * MAGW应答区域信息
 * 
 *
 */
public class MAMsg0x00010012 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010012;
	/**
	 * 属性：区域ID跟楼层ID映射的集合
	 */
	public static final int PRO_AREA_ITEMS = 0x0001;
	/**
	 * 属性：区域ID跟楼层ID映射的集合
	 */
	private List<AreaInfoResponseItem> mAreaItems;

	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010012(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			// The whole list is replaced only when parsing succeeds; if it throws, the field keeps
			// the list from the previous fill.
			mAreaItems = SerializeHelper.parseIMsgSerializes(pdu, AreaInfoResponseItem.class);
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
			case PRO_AREA_ITEMS:
				// Callers receive the same list object that the parser produced.
				return (E)mAreaItems;
		}
		return null;
	}

}
