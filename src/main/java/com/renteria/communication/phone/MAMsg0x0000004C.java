/*
 * Builds message 0x4C from a server id, two AccountKeys (cloud and low) and an AccountDetailInfo.
 * toBytes writes these four in that order, the last three through ByteSerialize.put, and getValue
 * returns each one unchanged under its PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000004C extends MessageBag {
	
	public static final int ID = 0x0000004C;
	/** data type: String{""} */
	public static final int PRO_SERVER_ID = 0x00000001;
	/** data type: AccountKey{null} */
	public static final int PRO_CLOUD_ACCOUNT = 0x00000002;
	/** data type: AccountKey{null} */
	public static final int PRO_LOW_ACCOUNT = 0x00000003;
	/** data type: AccountDetailInfo{null} */
	public static final int PRO_ACCOUNT_INFO = 0x00000004;
	
	private String mServerId;
	/**
	 * The two AccountKey fields share a type, so passing them in the wrong order compiles but
	 * encodes them swapped.
	 */
	private AccountKey mCloudAccount;
	private AccountKey mLowAccount;
	private AccountDetailInfo mAccountInfo;
	
	public MAMsg0x0000004C(String serverId, AccountKey cloudAccount, AccountKey lowAccount, AccountDetailInfo accountInfo) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mCloudAccount = cloudAccount;
		mLowAccount = lowAccount;
		mAccountInfo = accountInfo;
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
			// The write order server id, cloud account, low account, account info must match the
			// constructor's meaning: the cloud key goes before the low key.
			buffer.putServerId(mServerId, true);
			buffer.put(mCloudAccount);
			buffer.put(mLowAccount);
			buffer.put(mAccountInfo);
		} catch (Exception e) {
			// A failure is logged, and the bytes written up to that point are returned.
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_SERVER_ID:
				return (E) (String) mServerId;
			case PRO_CLOUD_ACCOUNT:
				return (E) (AccountKey) mCloudAccount;
			case PRO_LOW_ACCOUNT:
				return (E) (AccountKey) mLowAccount;
			case PRO_ACCOUNT_INFO:
				return (E) (AccountDetailInfo) mAccountInfo;

			default:
				break;
		}
		// Keys outside 1 to 4 return null.
		return null;
	}
	
}
