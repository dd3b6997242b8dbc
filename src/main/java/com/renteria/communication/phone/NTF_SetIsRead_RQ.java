/*
 * Encodes a list of NotifyKey identifiers, each written as its type and id, into a request body.
 * The constructor copies the varargs keys into a fresh list, and toBytes writes them. fill reads
 * nothing; this message is only encoded.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.NotifyKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NTF_SetIsRead_RQ extends MessageBag
{
	public static final int ID = 585730;
	
	/**
	 * 核心通知记录标识集合
	 * 类型：List<NotifyKey>
	 * 说明：核心通知记录标识集合。
	 */
	public static final int PRO_KEYS = 1;
	
	private List<NotifyKey> mNotifyKeys;
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_KEYS:
			return (E) mNotifyKeys;
		default:
			break;
		}
		return null;
	}

	public NTF_SetIsRead_RQ(NotifyKey... notifyKeys)
	{
		super(new MAMessageHead(ID));
		mNotifyKeys = new ArrayList<>();
		// A null or empty array gives an empty list, which toBytes encodes as a lone count of 0.
		if (notifyKeys != null && notifyKeys.length > 0)
		{
			for (NotifyKey notifyKey : notifyKeys)
			{
				mNotifyKeys.add(notifyKey);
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
			buffer.putInt(mNotifyKeys.size());
			for (NotifyKey notifyKey : mNotifyKeys)
			{
				// Each entry is the key's int type followed by its long id. The count written
				// above tells the reader how many such pairs follow.
				buffer.putInt(notifyKey.getType());
				buffer.putLong(notifyKey.getId());
			}
		}
		catch (Exception e)
		{
			L.e(getClass().getSimpleName() ,e);
		}
		return buffer.toArray(); 
	}

}
