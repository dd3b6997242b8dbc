/*
 * Builds message 0x4D from an AccountKey and a list of AreaInfoRequestItem. toBytes writes the
 * account and then the list, and returns null if either write throws.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AreaInfoRequestItem;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 跟据相应的参数请求区域信息
 */
public class MAMsg0x0000004D extends MessageBag {
	
	public static final int ID = 0x0000004D;
	/** data type: AccountKey{null} */
	public static final int PRO_ACCOUNT = 0x00000001;
	/** data type: List<AreaInfoRequestItem>{null} */
	public static final int PRO_AREA_ITEMS = 0x00000002;
	
	/**
	 * Stored as given; a null account is passed straight to ByteSerialize.put.
	 */
	private AccountKey mAccount;
	private List<AreaInfoRequestItem> mAreaItems;
	
	public MAMsg0x0000004D(AccountKey account) {
		super(new MAMessageHead(ID));
		mAccount = account;
		// The request always starts with one default AreaInfoRequestItem. getValue returns this
		// same mutable list, so callers can edit or add items before calling toBytes.
		mAreaItems = new ArrayList<AreaInfoRequestItem>();
		mAreaItems.add(new AreaInfoRequestItem());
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
			buffer.put(mAccount);
			buffer.put(mAreaItems);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
			// Here a failure gives null instead of partial bytes, so callers of toBytes must check
			// for null.
			return null;
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_ACCOUNT:
				return (E) (AccountKey) mAccount;
			case PRO_AREA_ITEMS:
				return (E) (List<AreaInfoRequestItem>) mAreaItems;

			default:
				break;
		}
		return null;
	}
	
}
