/*
 * Builds the request that sets a renter's access to doors. The constructor wraps the renter ID in
 * an AccountKey with first argument 2 and puts one door ID and attribute pair into a map. toBytes
 * writes the key, then the server ID through putServerId with true, then a pair count and each
 * pair as two ints.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息名称: 【0x0059】更新租客入住权限<br>
 * 消息说明：更新租客入住权限<br>
 */
public class MAX_SetRenterPowerByDoor_RQ extends MessageBag { // REQ

	/**
	 * 消息ID
	 */
	public static final int ID = 0x0059;

	private AccountKey mRenterId; // 租户ID
	private String mServerId;
	/**
	 * Keyed by door ID, so each door appears at most once; the constructor stores exactly one
	 * entry.
	 */
	private Map<Integer, Integer> mDoorPowers; // 门禁权限：门ID -> 权限

	/**
	 * 发送消息类型
	 */
	public MAX_SetRenterPowerByDoor_RQ(String renterId, String serverId, int doorId, int attribute) {
		super(new MAMessageHead(ID));
		this.mRenterId = new AccountKey(2, renterId);
		this.mServerId = serverId;
		this.mDoorPowers = new HashMap<Integer, Integer>();
		this.mDoorPowers.put(doorId, attribute);
	}

	@Override
	public void fill(ByteBuffer bb) throws ParseException {
		bb.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize bs = new ByteSerialize();
		try {
			bs.put(mRenterId);
			bs.putServerId(mServerId, true);
			// A null map is written as a count of zero followed by no pairs.
			if(mDoorPowers == null) {
				bs.putInt(0);
			} else {
				// For example, doorId 5 with attribute 1 writes count 1, then 5, then 1, each as
				// an int; with several pairs the order follows HashMap iteration.
				bs.putInt(mDoorPowers.size());
				for(Map.Entry<Integer, Integer> vs : mDoorPowers.entrySet()) {
					bs.putInt(vs.getKey());
					bs.putInt(vs.getValue());
				}
			}
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
			return null;
		}
		return bs.toArray();
	}
}
