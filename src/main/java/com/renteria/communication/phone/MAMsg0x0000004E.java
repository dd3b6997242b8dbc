/*
 * Builds message 0x4E, which names a source building and house, a target building and house, and a
 * list of AccountKeys, all set in the constructor. toBytes writes the server id, the four ints and
 * then the list, and returns null if any write throws. getValue returns each part by PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MAMsg0x0000004E extends MessageBag {
	
	public static final int ID = 0x0000004E;
	/** data type: String{""} */
	public static final int PRO_SERVER_ID = 0x00000001;
	/** data type: int{-1} */
	public static final int PRO_FROM_BUILD_ID = 0x00000002;
	/** data type: int{-1} */
	public static final int PRO_FROM_HOUSE_ID = 0x00000003;
	/** data type: int{-1} */
	public static final int PRO_TO_BUILD_ID = 0x00000004;
	/** data type: int{-1} */
	public static final int PRO_TO_HOUSE_ID = 0x00000005;
	/** data type: List<AccountKey>{null} */
	public static final int PRO_ACCOUNTS = 0x00000006;
	
	private String mServerId;
	private int mFromBuildId;
	private int mFromHouseId;
	private int mToBuildId;
	private int mToHouseId;
	/**
	 * Has no access modifier, so other classes in this package can read or replace the list
	 * directly.
	 */
	List<AccountKey> mAccounts;
	
	public MAMsg0x0000004E(String serverId, int fromBuildId, int fromHouseId, int toBuildId,
			int toHouseId, AccountKey...accounts) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mFromBuildId = fromBuildId;
		mFromHouseId = fromHouseId;
		mToBuildId = toBuildId;
		mToHouseId = toHouseId;
		// Copies the varargs into a new ArrayList, so later changes to the caller's array do not
		// reach the message. Passing two accounts gives a list of size 2; passing none gives an
		// empty list. A null array argument throws NullPointerException in the loop.
		mAccounts = new ArrayList<AccountKey>();
		for(AccountKey account : accounts){
			mAccounts.add(account);
		}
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
			// The body layout is server id, from-build, from-house, to-build, to-house, then the
			// account list; each id is a plain int.
			buffer.putServerId(mServerId, true);
			buffer.putInt(mFromBuildId);
			buffer.putInt(mFromHouseId);
			buffer.putInt(mToBuildId);
			buffer.putInt(mToHouseId);
			buffer.put(mAccounts);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
			// Returns null rather than partial bytes when a write fails.
			return null;
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_SERVER_ID:
				return (E) (String) mServerId;
			case PRO_FROM_BUILD_ID:
				return (E) (Integer) mFromBuildId;
			case PRO_FROM_HOUSE_ID:
				return (E) (Integer) mFromHouseId;
			case PRO_TO_BUILD_ID:
				return (E) (Integer) mToBuildId;
			case PRO_TO_HOUSE_ID:
				return (E) (Integer) mToHouseId;
			case PRO_ACCOUNTS:
				// Returns the internal list itself, not a copy.
				return (E) (List<AccountKey>) mAccounts;

			default:
				break;
		}
		return null;
	}
	
}
