/*
 * Reads one bill record from a ByteBuffer: fill takes fixed-width ints plus helper-decoded strings
 * and a date, starting at the buffer's current position and in a fixed order, and the getters
 * expose what was read. If any read throws an exception, the buffer is rewound to where fill
 * started and the failure is rethrown as a ParseException, so a caller can tell a bad record from
 * a good one without losing its place.
 */
package com.renteria.communication.message.Msg5008B;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 账单记录
 */
public class BillRecord implements ISerialize {

	public int getVersion() {
		return version;
	}

	private int version;
	
	public int getBillType() {
		return BillType;
	}

	private int BillType;


	public String getOrderNO() {
		return OrderNO;
	}

	private String OrderNO;
	
	public String getBillName() {
		return BillName;
	}

	private String BillName;

	
	public String getDescription() {
		return Description;
	}

	private String Description;

	
	public int getAmount() {
		return Amount;
	}

	private int Amount;

	
	public Date getCreateTime() {
		return CreateTime;
	}

	private Date CreateTime;

	
	public int getPayFeeManCount() {
		return PayFeeManCount;
	}

	private int PayFeeManCount;

	
	public String getCustomizeData() {
		return CustomizeData;
	}

	private String CustomizeData;

	@Override
	public byte[] toBytes() {
		return new byte[0];
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// Start position is kept so that a failed read leaves the buffer where the caller handed
		// it; fields set before the failure keep their new values.
		int mark = buffer.position();
		try {
			// Field order here is the wire order; moving or dropping one read shifts every later
			// field onto the wrong bytes.
			version = buffer.getInt();
			BillType = buffer.getInt();
			OrderNO = SerializeHelper.parseString(buffer);
			BillName = SerializeHelper.parseString(buffer);
			Description = SerializeHelper.parseString(buffer);
			Amount = buffer.getInt();
			CreateTime = SerializeHelper.parseOADate(buffer);
			PayFeeManCount = buffer.getInt();
			CustomizeData = SerializeHelper.parseString(buffer);
		} catch (Exception e) {
			((Buffer) buffer).position(mark);
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}

	}

	@Override
	public String toString() {
		return "BillRecord{" +
				"version=" + version +
				", BillType=" + BillType +
				", OrderNO='" + OrderNO + '\'' +
				", BillName='" + BillName + '\'' +
				", Description='" + Description + '\'' +
				", Amount=" + Amount +
				", CreateTime=" + CreateTime +
				", PayFeeManCount=" + PayFeeManCount +
				", CustomizeData='" + CustomizeData + '\'' +
				'}';
	}
}
