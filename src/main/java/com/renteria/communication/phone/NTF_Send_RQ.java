/*
 * Builds the request that sends a Notify to a list of NotifyAccount receivers. The constructor
 * keeps the Notify and copies the varargs receivers into a fresh list, and toBytes encodes both.
 * fill reads nothing; this message is only encoded.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.Notify;
import com.renteria.communication.message.NotifyAccount;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NTF_Send_RQ extends MessageBag
{
	public static final int ID = 524289;
	
	/**
	 * 需要发送的通知内容
	 * 类型：IMsgSerialize
	 * 说明：需要发送的通知内容。
	 */
	public static final int PRO_NOTIFY = 1;
	
	/**
	 * 接收人集合
	 * 类型：List<NotifyAccount>
	 * 说明：接收人集合。
	 */
	public static final int PRO_RECEIVERS = 2;
	
	private Notify mNotify;
	
	private List<NotifyAccount> mRceivers;
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_NOTIFY:
			return (E) mNotify;
		case PRO_RECEIVERS:
			return (E) mRceivers;
		default:
			break;
		}
		return null;
	}

	public NTF_Send_RQ(Notify notify, NotifyAccount... rceivers)
	{
		super(new MAMessageHead(ID));
		mNotify = notify;
		mRceivers = new ArrayList<>();
		// A null or empty varargs array leaves an empty list, so mRceivers is never null after
		// construction.
		if (rceivers != null && rceivers.length > 0)
		{
			for (NotifyAccount rceiver : rceivers)
			{
				mRceivers.add(rceiver);
			}
		}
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
			// The wire order is the receiver list, then the notification's int type, then the
			// notification body. If any step throws, the error is logged and the bytes written up
			// to that point are still returned.
			buffer.put(mRceivers);
			buffer.putInt(mNotify.getType());
			buffer.put(mNotify);
		}
		catch (Exception e)
		{
			L.e(getClass().getSimpleName() ,e);
		}
		return buffer.toArray();
	}

}
