/*
 * Asks for area information using a list of AreaInfoRequestItem and a phone number. The
 * no-argument constructor holds one default item, the int form holds one item built from (1,
 * buildId), and the String form reuses the no-argument constructor and then sets the phone.
 * toBytes writes the list and then the phone string.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AreaInfoRequestItem;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MAMsg0x00000012 extends MessageBag {
	
	public static final int ID = 0x12;

	public static final int PRO_AREA_ITEMS = 1;
	
	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case -1:
			o = mPhoneNo;
			break;
		case PRO_AREA_ITEMS:
			o = mAreaItems;
			break;
		default:
			break;
		}
		return (E) o;
	}

	/**
	 * Starts as an empty string, so toBytes writes a string even when no phone is given; the
	 * MessageHead constructor leaves mAreaItems null.
	 */
	private String mPhoneNo = "";
	private List<AreaInfoRequestItem> mAreaItems;

	public MAMsg0x00000012() {
		super(new MAMessageHead(ID));
		mAreaItems = new ArrayList<>();
		mAreaItems.add(new AreaInfoRequestItem());
	}

	public MAMsg0x00000012(int buildId) {
		super(new MAMessageHead(ID));
		mAreaItems = new ArrayList<>();
		mAreaItems.add(new AreaInfoRequestItem(1, buildId));
	}

	public MAMsg0x00000012(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x00000012(String phoneNo) {
		// this() must run first to create the one-item list; the phone then replaces the ""
		// default.
		this();
		mPhoneNo = phoneNo;
	}
	
	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int pos = buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			buffer.put(mAreaItems);
			buffer.putString(mPhoneNo);
		} catch (Exception ex) {
			// Failure is logged and toBytes returns null.
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}

}
