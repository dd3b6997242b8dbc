/*
 * Builds message 0x46: an operation code and an apply id, written as two ints in that order.
 * getValue returns both boxed.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000046 extends MessageBag {
	
	public static final int ID = 0x00000046;
	/** data type: int{1} */
	public static final int PRO_OPERATION = 0x00000001;
	/** operation for accept */
	public static final int OPERATION_ACCEPT = 0x00000000;
	/** operation for refuse */
	public static final int OPERATION_REFUSE = 0x00000001;
	/** operation for delete */
	public static final int OPERATION_DELETE = 0x00000002;
	
	/** data type: int{-1} */
	public static final int PRO_APPLY_ID = 0x00000002;
	
	/**
	 * Meant to hold one of the OPERATION_ values. The constructor does not check the range, so any
	 * int is encoded as given.
	 */
	private int mOperation;
	private int mApplyId;
	
	public MAMsg0x00000046(int operation, int applyId) {
		super(new MAMessageHead(ID));
		mOperation = operation;
		mApplyId = applyId;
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
			// Example: refusing apply 7 gives putInt(1) and then putInt(7).
			buffer.putInt(mOperation);
			buffer.putInt(mApplyId);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_OPERATION:
				return (E) (Integer) mOperation;
			// PRO_APPLY_ID is 2, the same number as OPERATION_DELETE, but the two belong to
			// separate sets: PRO_ values are getValue keys, and OPERATION_ values are field
			// contents.
			case PRO_APPLY_ID:
				return (E) (Integer) mApplyId;

			default:
				break;
		}
		return null;
	}
	
}
