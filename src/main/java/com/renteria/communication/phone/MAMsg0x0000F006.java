/*
 * Decodes a relayed card-punch record as one CardPunchInfo, parsed by
 * SerializeHelper.parseIMsgSerialize, and returns it through getValue for PRO_CARD_PUNCH_INFO. The
 * value is null until fill succeeds, and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.CardPunchInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 获取传达刷卡数据
 * 
 */
public class MAMsg0x0000F006 extends MessageBag {
	public static final int ID = 0x0000F006;

	public static final int PRO_CARD_PUNCH_INFO = 1;
	
	private CardPunchInfo mCardPunchInfo;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_CARD_PUNCH_INFO:
			return (E) mCardPunchInfo;
		}
		return null;
	}

	public MAMsg0x0000F006(MessageHead msgHead) {
		super(msgHead);
	}

	public MAMsg0x0000F006() {
		super(new MAMessageHead(ID));
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// CardPunchInfo's own parsing decides how many bytes are consumed. On failure the buffer
		// returns to this position and the error becomes a ParseException with the original stack
		// trace.
		int position = buffer.position();
		try {
			mCardPunchInfo = SerializeHelper.parseIMsgSerialize(buffer, CardPunchInfo.class);
		} catch (Exception ex) {
			buffer.position(position);
			ParseException exception = new ParseException(ex.getMessage(),
					SystemMethod.getLineNumber(ex));
			exception.setStackTrace(ex.getStackTrace());
			exception.initCause(ex.getCause());
			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
