/*
 * Builds an outgoing request with message ID 0x51 that carries a server id and an SQL string. The
 * constructor fixes both values, getValue hands them back by PRO_ constant (null for any other
 * number), and toBytes writes them in that order. fill leaves the buffer untouched.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 安防分站刷卡记录请求数据
 * 
 */
public class MAMsg0x00000051 extends MessageBag {
	
	public static final int ID = 0x00000051;
	
	public static final int PRO_SERVER_ID = 1;

	public static final int PRO_SQL = 2;
	
	private String mServerId;
	
	private String mSql;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_SERVER_ID:
			return (E) mServerId;
		case PRO_SQL:
			return (E) mSql;
		}
		return null;
	}

	public MAMsg0x00000051(String serverId, String sql) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mSql = sql;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		// If either write throws, the error is logged and the bytes written so far are still
		// returned, so a failed SQL write yields just the server id.
		try {
			buffer.putServerId(mServerId, true);
			buffer.putString(mSql);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}

}
