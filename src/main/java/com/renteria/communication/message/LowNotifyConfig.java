/*
 * Notification settings: a message text, an SMS template number and a ytx template id. They are
 * serialized as a version int, the string and two ints. fill ignores the version it reads, so
 * every input is parsed as the same three fields, while toBytes always writes the constant.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class LowNotifyConfig implements ISerialize {
	/**
	 * Written at the head of every message. fill never compares the incoming value with it.
	 */
	private static final int VERSION = 4;
	private String message;
	private int smsTemplate;
	private int ytxTemplateId;


	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getSmsTemplate() {
		return smsTemplate;
	}

	public void setSmsTemplate(int smsTemplate) {
		this.smsTemplate = smsTemplate;
	}

	public int getYtxTemplateId() {
		return ytxTemplateId;
	}

	public void setYtxTemplateId(int ytxTemplateId) {
		this.ytxTemplateId = ytxTemplateId;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			buffer.getInt(); // version
			message = SerializeHelper.parseString(buffer);
			smsTemplate = buffer.getInt();
			ytxTemplateId = buffer.getInt();
		}
		catch (Exception e) {
			// Rewinds, so a failed read does not leave the buffer midway through this item.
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
			bufferSerialize.putString(message);
			bufferSerialize.putInt(smsTemplate);
			bufferSerialize.putInt(ytxTemplateId);
		}
		catch (Exception e) {
			// The error is only logged, and the partly filled array is still returned.
			L.e(this.getClass().getSimpleName(), e);
		}
		return bufferSerialize.toArray();
	}
}
