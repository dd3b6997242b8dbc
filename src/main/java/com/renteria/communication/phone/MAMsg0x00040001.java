/*
 * Builds the order payment request. The constructor takes an order number and fixes the pay type
 * at 2 and the extra data at an empty string. toBytes writes these three fields in that order
 * through ByteSerialize. getValue returns each field by its PRO_ key, with the pay type boxed as
 * Integer.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x00040001】订单支付消息类<br>
 * 消息说明：客户端提交订单号及支付类型<br>
 */
public class MAMsg0x00040001 extends MessageBag { // REQ
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00040001;

	public static final int PRO_ORDER_NO = 0x01; // 订单号
	public static final int PRO_PAY_TYPE = 0x02; // 支付类型
	public static final int PRO_EXT_DATA = 0x03; // 扩展数据
	
	private String  mOrderNo;
	private int mPayType;
	private String  mExtData;

	/**
	 * 发送消息类型
	 */
	public MAMsg0x00040001(String orderNo) {
		super(new MAMessageHead(ID));
		this.mOrderNo = orderNo;
		// No constructor argument or setter changes this, so every request carries a pay type of
		// 2.
		this.mPayType = 2;
		this.mExtData = "";
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E getValue(int pro) {
		E e = null;
		switch (pro) {
		case PRO_ORDER_NO:
			e = (E) mOrderNo;
			break;
		case PRO_PAY_TYPE:
			e = (E) (Integer) mPayType;
			break;
		case PRO_EXT_DATA:
			e = (E) mExtData;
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
			bs.putString(mOrderNo);
			bs.putInt(mPayType);
			bs.putString(mExtData);
		} catch (Exception e) {
			// A failed put is only logged, so toArray below still returns whatever bytes were
			// written before the failure.
			L.e(getClass().getSimpleName(), e);
		}

		return bs.toArray();
	}

}
