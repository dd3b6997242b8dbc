/*
 * Builds the outgoing message with ID 0x40088 that carries a PurchaseRequest. The constructor
 * stores the request and creates the header from that ID, and toBytes serializes only the stored
 * request.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.Msg40088.PurchaseRequest;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class PAY_Recharge_RQ extends MessageBag {
	
	public final static int ID = 0x40088;
	
	@Override
	public void fill(ByteBuffer body) throws ParseException {
		int startPos = body.position();
		
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize serialize = new ByteSerialize();
		try{
			serialize.put(mPurchaseRequest);
		}catch(Exception e){
			// If serialization throws, the error is only logged, and whatever the serializer
			// already holds is returned.
			L.e(this.getClass().getSimpleName(), e);
		}
		return serialize.toArray();
	}
	
	private PurchaseRequest mPurchaseRequest;
	
	public PAY_Recharge_RQ(PurchaseRequest pur){
		super(new MAMessageHead(ID));
		mPurchaseRequest = pur;
	}
}
