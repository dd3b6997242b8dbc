/*
 * Reads the lowest-floor configuration that the MAGW pushes: a serialized string holding JSON,
 * which Gson maps onto LowBuildingConfig. getValue(PRO_LOW_BUILDING_CONFIG) returns the result,
 * and any other id returns null.
 */
package com.renteria.communication.phone;

import android.text.TextUtils;

import com.expand.util.SystemMethod;
import com.google.gson.Gson;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.LowBuildingConfig;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 通知最低楼层配置
 * 
 *
 */
public class MAMsg0x0001000A extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x0001000A;
	
	/**
	 * 属性：最低楼层配置
	 */
	public static final int PRO_LOW_BUILDING_CONFIG = 0x0001;
	/**
	 * 属性：最低楼层配置
	 */
	private LowBuildingConfig buildingConfig;
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x0001000A(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			
			// An empty body leaves buildingConfig unchanged, which is null on a new instance.
			if(pdu.remaining() > 0) {
				String result = SerializeHelper.parseString(pdu);
				// A null or empty string is never passed to Gson, and buildingConfig keeps its
				// previous value.
				if(!TextUtils.isEmpty(result)){
					// Malformed JSON makes Gson throw after the string's bytes have already been
					// consumed. The rewind in the catch block therefore puts the buffer back
					// before the string.
					buildingConfig = new Gson().fromJson(result, LowBuildingConfig.class);
				}
			}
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
		switch (uid){
			case PRO_LOW_BUILDING_CONFIG:
				return (E) buildingConfig;
		}
		return null;
	}

}
