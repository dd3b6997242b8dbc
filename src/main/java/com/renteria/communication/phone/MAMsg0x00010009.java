/*
 * Decodes the MAGW's results for remote door-open authorization into a map from a GUID string to
 * an int result. The body is an int count followed by that many GUID and int pairs.
 * getValue(PRO_DOOR_RESULT_MAP) returns the map, and other ids return null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * MAGW通知手机远程开门授权结果
 * 
 *
 */
public class MAMsg0x00010009 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010009;
	
	/**
	 * 属性：开门结果条目
	 */
	public static final int PRO_DOOR_RESULT_MAP = 0x0001;
	/**
	 * 属性：开门结果条目
	 */
	private Map<String, Integer> mDoorResultMap;
	
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010009(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			int count;
			// A new map is made on each fill, so results from an earlier message are dropped.
			mDoorResultMap = new HashMap<String, Integer>();
			count = pdu.getInt();
			// Java evaluates put's arguments left to right, so the GUID is read before its int,
			// which matches the wire order. A repeated GUID overwrites the earlier result, so the
			// map can hold fewer entries than count.
			for(int i = 0; i < count; i++)
				mDoorResultMap.put(SerializeHelper.parseGuid(pdu, true), pdu.getInt());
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
			case PRO_DOOR_RESULT_MAP:
				return (E)mDoorResultMap;
		}
		return null;
	}

}
