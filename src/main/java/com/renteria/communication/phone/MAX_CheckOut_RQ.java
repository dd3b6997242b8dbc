/*
 * Builds the check-out request. The constructor stores a server ID, building ID, house ID and
 * person ID. toBytes writes them with a fixed int 1 between the house ID and the person ID. fill
 * reads nothing, and the class defines no getValue keys.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x0060】退房退租业务<br>
 * 消息说明：客户端退房退租<br>
 */
public class MAX_CheckOut_RQ extends MessageBag { // REQ

	/**
	 * 消息ID
	 */
	public static final int ID = 0x0060;

	private String mServerId; // 小区编号
    private int mBuildId;
    private int mHouseId;
    private int mLowPeopleId;

	/**
	 * 发送消息类型
	 */
	public MAX_CheckOut_RQ(String serverId, int buildId, int houseId, int lowPeopleId) {
		super(new MAMessageHead(ID));
		this.mServerId = serverId;
		this.mBuildId = buildId;
		this.mHouseId = houseId;
		this.mLowPeopleId = lowPeopleId;
	}

	@Override
	public void fill(ByteBuffer bb) throws ParseException {
		bb.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize bs = new ByteSerialize();
		try {
            bs.putServerId(mServerId, true);
            bs.putInt(mBuildId);
            bs.putInt(mHouseId);
            // This constant is part of the byte layout; removing or moving it shifts every field
            // after it by four bytes.
            bs.putInt(1);
            bs.putInt(mLowPeopleId);
		} catch (Exception e) {
			// A failed put is logged and rethrown, so no partial array is returned.
			L.e(this.getClass().getSimpleName(), e);
			throw new IllegalStateException(e);
		}
		return bs.toArray();
	}
}
