/*
 * Builds the request that refreshes a community's third-level door data. The constructor stores a
 * server ID and an area ID. toBytes writes the server ID through putServerId with the flag true,
 * then the area ID as an int. getValue returns either field by its key, with the area ID boxed as
 * Integer.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【MARefreshAuthor_RQ】更新小区三级门信息<br> 消息说明：更新小区三级门信息<br>
 * 请求。<br>
 */
public class MARefreshAuthor_RQ extends MessageBag { // REQ

	/**
	 * 消息ID
	 */
	public static final int ID = 0x00000057;

	public static final int PRO_SERVER_ID = 0x01; // 小区编号
	public static final int PRO_AREA_ID = 0x02; // 三级门

	private String mServerId;
	private int mAreaId;

	/**
	 * 发送消息类型
	 */
	public MARefreshAuthor_RQ(String serverId, int areaId) {
		super(new MAMessageHead(ID));
		this.mServerId = serverId;
		this.mAreaId = areaId;
	}

	@Override
	public <E> E getValue(int pro) {
		Object e = null;
		switch (pro) {
		case PRO_SERVER_ID:
			e = mServerId;
			break;
		case PRO_AREA_ID:
			// Autoboxing turns the int into an Integer, so callers must ask for Integer, not a
			// String.
			e = mAreaId;
			break;
		default:
			break;
		}
		return (E) e;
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
			bs.putInt(mAreaId);
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
			// Unlike MAMsg0x00040001, a failed put here returns null instead of a partial array,
			// so callers must handle null.
			return null;
		}
		return bs.toArray();
	}
}
