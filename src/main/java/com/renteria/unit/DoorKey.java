/*
 * Identifies a door by a server id string and an integer id and caches a Base64 key built from
 * those two values. The key is rebuilt whenever either value is set through a setter or the
 * two-argument constructor. An optional property listener hears id changes and is shared with
 * subclasses.
 */
package com.renteria.unit;

import com.expand.util.DataUtilty;
import com.renteria.serialize.SerializeHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class DoorKey {
	private String 	mServerId;
	private int 	mId;
	private String	mBase64Key;
	protected OnPropertyChangedListener mListener;

	/**
	 * Writes the server id as GUID bytes, then the id as bytes, then each extra array in order,
	 * and Base64-encodes the result; if writing fails it logs and returns null.
	 */
	public static final String toBase64(String serverId, int id, byte[]... bytes) {
        byte []serverIdData = SerializeHelper.string2Guid(serverId);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			buffer.write(serverIdData);
			buffer.write(DataUtilty.intToBytes(id));
			for (byte[] b : bytes) buffer.write(b);
		} catch (Exception e) { L.e(DoorKey.class.getSimpleName(), e); return null; }

		return SerializeHelper.makerBase64(buffer.toByteArray());
	}

	public String getServerId() { return mServerId; }
	public DoorKey setServerId(String serverId) {
		mServerId = serverId;
		refreshBase64Key();
		return this;
	}
	public int getId() { return mId; }
	/**
	 * The key is rebuilt and the listener is called only when the id actually changes.
	 */
	public DoorKey setId(int id) {
		if (mId != id) {
			mId = id;
			refreshBase64Key();
			if (mListener != null) mListener.onPropertyChanged("Id", mId);
		}
		return this;
	}
	public DoorKey setOnPropertyChangedListener(OnPropertyChangedListener l) { mListener = l; return this; }

	public DoorKey() { }
	public DoorKey(String serverId, int id) {
		this();
		mServerId = serverId;
		mId = id;
		refreshBase64Key();
	}
	/**
	 * Reads only the leading GUID and id, and leaves any later bytes in the buffer unread.
	 */
	public DoorKey(String val) throws ParseException {
		this();
		ByteBuffer buffer = SerializeHelper.parseBase64(val);
		mServerId = SerializeHelper.parseGuid(buffer, true);
		mId = buffer.getInt();
	}

	/**
	 * Extra arrays are appended after the id; every call in these classes passes none, so the key
	 * holds only server id and id.
	 */
	protected void refreshBase64Key(byte[]... bytes) { mBase64Key = toBase64(mServerId, mId, bytes); }
	public String base64Key() {
		return mBase64Key;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEquals = false;

		// True when o's class is this object's class or a superclass of it, and both the server
		// ids and ids match.
		if (o.getClass().isAssignableFrom(getClass())) {
			DoorKey door = (DoorKey)o;
			if (door.getServerId().equals(mServerId) && door.getId() == mId) isEquals = true;
		}

		return isEquals;
	}

	@Override
	public int hashCode() {
		// A null server id counts as 0, so for example a null server with id 7 hashes to 7.
		return 31 * (mServerId == null ? 0 : mServerId.hashCode()) + mId;
	}

	public static interface OnPropertyChangedListener {
		public void onPropertyChanged(String propertyName, Object val);
	}
}
