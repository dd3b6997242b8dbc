/*
 * Holds login extras: a monitor account key and an account string. Both fill and toBytes use the
 * order version int, AccountKey as a nested serializable, then the string.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class LoginExInfo implements ISerialize {
	private static final int VERSION = 1;
	private AccountKey mMonitorAccount;
	private String mEnAccount;

	public AccountKey getMonitorAccount() {
		return mMonitorAccount;
	}
	public void setMonitorAccount(AccountKey monitorAccount) {
		mMonitorAccount = monitorAccount;
	}

	public String getEnAccount() {
		return mEnAccount;
	}
	public void setEnAccount(String enAccount) {
		mEnAccount = enAccount;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			buffer.getInt(); // version
			// The nested AccountKey is parsed through SerializeHelper, so its byte layout is
			// defined by that class, not here.
			mMonitorAccount = SerializeHelper.parseIMsgSerialize(buffer, AccountKey.class);
			mEnAccount = SerializeHelper.parseString(buffer);
		}
		catch (Exception e) {
			// Restores the position, so a failed parse consumes nothing from the caller's buffer.
			buffer.position(index);
			ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			exception.setStackTrace(e.getStackTrace());
			exception.initCause(e.getCause());
			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize bufferSerialize = new ByteSerialize();
		try {
			bufferSerialize.putInt(VERSION);
			bufferSerialize.put(mMonitorAccount);
			bufferSerialize.putString(mEnAccount);
		} catch (Exception e) {
			// The failure is only logged, and the bytes written before it are returned.
			L.e(this.getClass().getSimpleName(), e);
		}
		return bufferSerialize.toArray();
	}
}
