/*
 * Builds a request carrying one order ID. toBytes writes the ID as a single string through
 * ByteSerialize, and getValue returns it under PRO_ORDER_ID. fill reads nothing from the buffer.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x00040002】订单消息类<br>
 * 消息说明：客户端提交订单ID<br>
 */
public class MAMsg0x00040002 extends MessageBag { // REQ
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00040002;

	public static final int PRO_ORDER_ID = 0x01; // 订单号
	
	private String  mOrderId;

	/**
	 * 发送消息类型
	 */
	public MAMsg0x00040002(String orderId) {
		super(new MAMessageHead(ID));
		this.mOrderId = orderId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E getValue(int pro) {
		E e = null;
		switch (pro) {
		case PRO_ORDER_ID:
			e = (E) mOrderId;
			break;
		default:
			break;
		}
		return e;
	}

	@Override
	public void fill(ByteBuffer bb) throws ParseException {
		bb.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize bs = new ByteSerialize();
		try {
			bs.putString(mOrderId);
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the method still reaches toArray and
			// returns a result.
			L.e(getClass().getSimpleName(), e);
		}

		return bs.toArray();
	}

}
