/*
 * Encodes a request whose body is the single RequeryPurchaseRequest passed to the constructor.
 * toBytes serializes that object. fill reads nothing; this message is only encoded.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.Msg40089.RequeryPurchaseRequest;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class PAY_QueryMF_RQ extends MessageBag
{
	public static final int ID = 262281;

	private RequeryPurchaseRequest mPurchaseRequest;

	public PAY_QueryMF_RQ(RequeryPurchaseRequest purchaseRequest)
	{
		super(new MAMessageHead(ID));
		mPurchaseRequest = purchaseRequest;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		buffer.position();
	}

	@Override
	public byte[] toBytes()
	{
		ByteSerialize buffer = new ByteSerialize();
		try
		{
			// If serialization throws, the error is logged and whatever was already written is
			// returned.
			buffer.put(mPurchaseRequest);
		}
		catch (Exception e)
		{
			L.e(getClass().getSimpleName() ,e);
		}
		return buffer.toArray();
	}
}
