/*
 * Builds the query for a renter's access rights at one door. The renter ID is wrapped in an
 * AccountKey whose first argument is fixed at 2. toBytes writes that key, then the server ID
 * through putServerId with true, then the door ID as an int.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x005A】查询租客入住权限<br>
 * 消息说明：客户端查询租户入住权限<br>
 */
public class MAX_QueryRenterPowerByDoor_RQ extends MessageBag { // REQ

	/**
	 * 消息ID
	 */
	public static final int ID = 0x005A;

	private AccountKey mRenterId; // 租户ID
	private String mServerId;
	private int mDoorId; // 门ID

	/**
	 * 发送消息类型
	 */
	public MAX_QueryRenterPowerByDoor_RQ(String renterId, String serverId, int doorId) {
		super(new MAMessageHead(ID));
		// The 2 is fixed here, so this request cannot carry a key built with any other first
		// argument.
		this.mRenterId = new AccountKey(2, renterId);
		this.mServerId = serverId;
		this.mDoorId = doorId;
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
			bs.putInt(mDoorId);
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
			// Any serialization error is logged and returns null rather than a partial body.
			return null;
		}
		return bs.toArray();
	}
}
