/*
 * Carries an SQL text plus an int choosing the target database, one of the DB_ values. toBytes
 * writes the SQL string and then the int. makeExistsTableSql builds an SQL Server IF EXISTS
 * condition that holds only when every named table exists in sys.objects.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000011 extends MessageBag {
	
	public static final int ID = 0x11;
	
	public static final int DB_MAXINFO = 1;
	public static final int DB_HOUSING = DB_MAXINFO + 1;
	public static final int DB_NOTIFY = DB_HOUSING + 1;
	
	public static final int PRO_SQL = 1;
	public static final int PRO_DB_INSTANCE = PRO_SQL + 1;
	
	/**
	 * Each name adds an object_id = OBJECT_ID(N'name') test joined by OR, and the row count must
	 * equal the number of names. Example: ("A","B") gives "... WHERE object_id = OBJECT_ID(N'A')
	 * OR object_id = OBJECT_ID(N'B') ... T.TS = 2". Names are pasted in as given. The result is
	 * only the IF condition, so the caller appends the statement to run.
	 */
	public static final String makeExistsTableSql(String ... tables) {
		String whereSql = "";
		for (String table : tables) {
			if (whereSql.length() > 0)
				whereSql += " OR ";
			whereSql += String.format("object_id = OBJECT_ID(N'%s')", table);
		}
		String sql = String.format("IF EXISTS (SELECT 1 FROM (SELECT COUNT(1) TS FROM sys.objects WHERE %s) T WHERE T.TS = %d)", whereSql, tables.length);
		return sql;
	}

	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_SQL:
			o = mSql;
			break;
		case PRO_DB_INSTANCE:
			o = mDbInstance;
			break;
		default:
			break;
		}
		return (E) o;
	}
	
	private String mSql;
	private int mDbInstance;
	
	public MAMsg0x00000011(MessageHead msgHead) {
		super(msgHead);
	}
	
	/**
	 * Takes the database first and the SQL second, while toBytes writes the SQL first and the
	 * database second.
	 */
	public MAMsg0x00000011(int db, String sql) {
		super(new MAMessageHead(ID));
		mDbInstance = db;
		mSql = sql;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int pos = buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			buffer.putString(mSql);
			buffer.putInt(mDbInstance);
		} catch (Exception ex) {
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
