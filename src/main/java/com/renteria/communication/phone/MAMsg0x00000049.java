package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AuthorByRenter;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * Message 0x49, whose whole payload is one AuthorByRenter object.
 */
public class MAMsg0x00000049 extends MessageBag {
	
	public static final int ID = 0x00000049;
	/** data type: AuthorByRenter{null} */
	public static final int PRO_AUTHOR = 0x00000001;
	
	private AuthorByRenter mAuthor;
	
	public MAMsg0x00000049(AuthorByRenter author) {
		super(new MAMessageHead(ID));
		mAuthor = author;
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
			// The object is written by ByteSerialize.put. If that throws, the exception goes to
			// L.e and passed on, so no partial bytes are returned.
			buffer.put(mAuthor);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
			throw new RuntimeException(e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_AUTHOR:
				// Unknown keys return null.
				return (E) (AuthorByRenter) mAuthor;

			default:
				break;
		}
		return null;
	}
	
}
