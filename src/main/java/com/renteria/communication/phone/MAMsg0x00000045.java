/*
 * Builds message 0x45, which holds a phone number, a server id and a list of CardInfo. toBytes
 * writes the three in that order, and getValue returns them, with the phone number under key -1.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.CardInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class MAMsg0x00000045 extends MessageBag {
	
	public static final int ID = 0x00000045;
	/** data type: String{""} */
	public static final int PRO_SERVER_ID = 0x00000001;
	/** data type: List<CardInfo>{null} */
	public static final int PRO_CARD_LIST = 0x00000002;
	
	private String mPhoneNo;
	private String mServerId;
	private List<CardInfo> mCardInfos;
	
	public MAMsg0x00000045(MessageHead msgHead) {
		// Sets only the head, so all three fields stay null and toBytes hands those nulls to
		// ByteSerialize.
		super(msgHead);
	}
	
	public MAMsg0x00000045(String phoneNo, String serverId, List<CardInfo> cardInfos) {
		super(new MAMessageHead(ID));
		mPhoneNo = phoneNo;
		mServerId = serverId;
		// The list is kept by reference, so items the caller adds or removes afterwards are
		// encoded too.
		mCardInfos = cardInfos;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int startPosition = buffer.position();
		startPosition = startPosition + 0;
	}
	
	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			buffer.putString(mPhoneNo);
			buffer.putServerId(mServerId, true);
			buffer.put(mCardInfos);
		} catch (Exception e) {
			// The error is logged, and whatever was written before it is returned.
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			// the phone number is read with key -1, it has no PRO_ constant
			case -1:
				return (E) (String) mPhoneNo;
			case PRO_SERVER_ID:
				return (E) (String) mServerId;
			case PRO_CARD_LIST:
				return (E) (List<CardInfo>) mCardInfos;

			default:
				break;
		}
		return null;
	}
	
}
