/*
 * Base of the 5008C bill types: it writes and reads a common block holding a version, a name and a
 * description. Subclasses add their own blocks after it by calling this fill on the same buffer,
 * and they report their kind through getType.
 */
package com.renteria.communication.message.Msg5008C;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public abstract class BaseBill implements ISerialize {

	/**
	 * Bill type codes; PurchaseBill's getType returns 7, the PurchaseBill value here.
	 */
	public static final int None = 0;
	public static final int BaseBill = 1;
	public static final int PayMF = 2;
	public static final int PayCardDeposit = 3;
	public static final int ChangeCard = 4;
	public static final int ReturnCard = 5;
	public static final int ReturnMF = 6;
	public static final int PurchaseBill = 7;
	public static final int RefundBill = 8;
	
	private static final int VERSION = 1;

	public String getName() {
		return mName;
	}

	private String mName;
	
	public String getDescription() {
		return mDescription;
	}

	private String mDescription;
	
	public abstract int getType();
	
	@Override
	public String toString() {
		return "BaseBill{mName='" + mName + "', mDescription='" + mDescription
				+ "'}";
	}


	@Override
	public byte[] toBytes() {
		// Writes the version constant, then the name and the description; an exception yields null
		// instead of a partial array.
		ByteSerialize buffer = new ByteSerialize();
		try {
			buffer.putInt(VERSION);
			buffer.putString(mName);
			buffer.putString(mDescription);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
			return null;
		}

		return buffer.toArray();
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int mark = buffer.position();
		try {
			// The length prefix includes itself, so 20 means 16 more bytes. Copying the body into
			// its own buffer keeps the inner reads from running past the block, and the outer
			// buffer moves exactly past it.
			int size = buffer.getInt() - 4;
			if (size < 0 || size > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid length: " + size);
			}
			byte[] bb = new byte[size];
			buffer.get(bb);
			ByteBuffer byteBuffer = SerializeHelper.createBuffer(bb);
			// The version is read and discarded; the layout below is the same whatever value it
			// holds.
			byteBuffer.getInt();
			mName = SerializeHelper.parseString(byteBuffer);
			mDescription = SerializeHelper.parseString(byteBuffer);
		} catch (Exception e) {
			((Buffer) buffer).position(mark);
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}

	}

}
