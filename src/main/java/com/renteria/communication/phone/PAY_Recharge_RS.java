/*
 * Turns the body of an incoming 0x50088 message into a PurchaseResponse. fill decodes the body
 * through SerializeHelper and keeps the result, which getValue(PRO_RESULT) then returns, cast to
 * the type the caller expects.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Msg50088.PurchaseResponse;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class PAY_Recharge_RS extends MessageBag {

	public final static int ID = 0x50088;
	public final static int PRO_RESULT = 0x01;
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int proId) {
		 E ret = null;
		 switch(proId){
		 // Any other property id leaves ret null, so callers get null rather than an exception.
		 case PRO_RESULT:ret = (E)mResult;break;
		 }
		 return ret;
	}

	@Override
	public void fill(ByteBuffer body) throws ParseException {
		int startPos = body.position();
		// On failure the buffer is moved back to startPos so the body counts as not consumed. The
		// error is then rethrown as a ParseException that keeps the original stack trace and
		// cause. Its error offset is whatever SystemMethod.getLineNumber returns for the
		// exception.
		try{
			mResult = SerializeHelper.parseIMsgSerialize(body, PurchaseResponse.class);
		}catch(Exception e){
			((Buffer) body).position(startPos);
			ParseException pe = new ParseException(e.getMessage(),SystemMethod.getLineNumber(e));
			pe.setStackTrace(e.getStackTrace());
			pe.initCause(e.getCause());
			throw pe;
		}
	}
	
	private PurchaseResponse mResult;

	public PAY_Recharge_RS(MessageHead head) {
		super(head);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
