/*
 * Parses an authorization or renewal bill: fill first lets PurchaseBill, and through it BaseBill,
 * consume their length-prefixed blocks, then reads one more block whose first int is this class's
 * own version.
 */
package com.renteria.communication.message.Msg5008C;

import com.expand.util.SystemMethod;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 授权/续费账单
 */
public class AuthorExtensionBill extends PurchaseBill {


	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * Separate from PurchaseBill's private version field; getVersion here returns this one, not
	 * the purchase block's.
	 */
	private int version;


	@Override
	public int getType() {
		return 2;
	}

	@Override
	public byte[] toBytes() {
		return new byte[0];
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int mark = buffer.position();
		try {
			super.fill(buffer);
			// The prefix counts its own 4 bytes, so a prefix of 12 leaves 8 body bytes, of which
			// only the leading int is read.
			int length = buffer.getInt() - 4;
			if (length < 0 || length > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid length: " + length);
			}
			byte[] bb = new byte[length];
			buffer.get(bb);
			ByteBuffer byteBuffer = SerializeHelper.createBuffer(bb);
			version = byteBuffer.getInt();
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
		return "AuthorExtensionBill{" +
				"version=" + version +
				'}';
	}
}
