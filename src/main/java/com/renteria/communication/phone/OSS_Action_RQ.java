/*
 * Builds a request carrying one or more OssRequest items. The constructor copies the varargs into
 * a list. toBytes writes a count, then each item prefixed by its int type. fill reads nothing;
 * this message is only encoded.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.OssRequest;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class OSS_Action_RQ extends MessageBag
{
	public static final int ID = 86;

	/**
	 * 云存储请求内容串列
	 * 类型：List<OssRequest>
	 * 说明：云存储请求内容串列。
	 */
	public static final int PRO_OSS_REQUEST = 1;
	
	private List<OssRequest> mOssRequests;
	
	@Override
	public <E> E getValue(int PRO_ID)
	{
		switch (PRO_ID)
		{
		case PRO_OSS_REQUEST:
			return (E) mOssRequests;
		default:
			break;
		}
		return null;
	}

	public OSS_Action_RQ(OssRequest... ossRequests)
	{
		super(new MAMessageHead(ID));
		mOssRequests = new ArrayList<>();
		// The array is iterated without a null check, so callers must pass a non-null array.
		// Calling with no arguments gives an empty list and a body holding only a count of 0.
		for (OssRequest ossRequest : ossRequests)
		{
			mOssRequests.add(ossRequest);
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
			buffer.putInt(mOssRequests.size());
			for(OssRequest ossRequest:mOssRequests)
			{
				buffer.putInt(ossRequest.getType());
				buffer.put(ossRequest);
			}
		}
		catch (Exception e)
		{
			L.e(getClass().getSimpleName() ,e);
			// In this class a failure returns null instead of a partial body, so callers of
			// toBytes must handle a null result.
			return null;
		}
		return buffer.toArray();
	}
}
