/*
 * Sends the phone's associated services as a flag int, a count int and one server id per entry.
 * Two constructors take the ids as varargs, and one of them also sets the flag, which otherwise
 * stays 1. The header-only constructor leaves serverIds unset, and fill reads nothing.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * @title MAMsg0x0000005E
 * @describe 上传手机当前关联的服务信息
 */

public class MAMsg0x0000005E extends MessageBag {
	public static final int ID = 0x0000005E;

	private int lowLayerServiceInfoFlag = 1;

	private String[] serverIds;

	public MAMsg0x0000005E(int lowLayerServiceInfoFlag, String... serverIds) {
		super(new MAMessageHead(ID));
		this.lowLayerServiceInfoFlag = lowLayerServiceInfoFlag;
		if (serverIds != null) {
			this.serverIds = serverIds;
		}
	}

	public MAMsg0x0000005E(MessageHead msgHead) {
		super(msgHead);
	}

	public MAMsg0x0000005E(String... serverIds) {
		super(new MAMessageHead(ID));
		if (serverIds != null) {
			this.serverIds = serverIds;
		}
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		// Layout example: flag 1 with ids A and B gives int 1, int 2, then A and B as server ids.
		// If serverIds is null, the length read throws, the error is logged and toBytes returns
		// null instead of partial bytes.
		try {
			buffer.putInt(lowLayerServiceInfoFlag);
			buffer.putInt(serverIds.length);
			for (String serverId : serverIds) {
				buffer.putServerId(serverId, true);
			}
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
			return null;
		}
		return buffer.toArray();
	}
}
