/*
 * Decodes a body that is a single serialized list of HousesInfoResponseItem and hands it out
 * through getValue under PRO_HOUSES_ITEMS. fill must run first, or getValue yields null; any parse
 * failure rewinds the buffer and is rethrown as ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.HousesInfoResponseItem;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * <h1>此消息由服务器发送给手机APP<br/>
 * 请求楼盘的响应</h1>
 */

public class MAMsg0x00010013 extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x00010013;

	/**
	 * 请求对象
	 * android：List<HousesInfoResponseItem>
	 */
	public static final int PRO_HOUSES_ITEMS = 0x0001;
	
	/**
	 * 请求对象
	 */
	private List<HousesInfoResponseItem> mHousesItems;
	


	/**
	 * constructor method.
	 */
	public MAMsg0x00010013(MessageHead msgHead)
	{
		super(msgHead);	
		
	}
	
	/**
	 * 根据给定的缓存对象填充。成功填充后，缓存的位置指向下一个字节。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void fill(ByteBuffer buf) throws ParseException
	{
		// 记录当前缓存数据位置
		int oldPosition = buf.position();

		try
		{
			// If this throws part-way, the catch below moves the buffer back to oldPosition, for
			// example from 40 back to 12, so no partial read is left behind.
			mHousesItems = SerializeHelper.parseIMsgSerializes(buf, HousesInfoResponseItem.class);
		}
		catch (Exception ex)
		{
			// 恢复缓存数据位置
			buf.position(oldPosition);

			// The value from SystemMethod.getLineNumber becomes the error offset, and the original
			// stack trace is copied over.
			ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
			pe.setStackTrace(ex.getStackTrace());
			pe.initCause(ex.getCause());
			throw pe;
		}
		
	}

	/**
	 * 获取属性对象。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int property)
	{
		Object value = null;
		switch (property)
		{
		case PRO_HOUSES_ITEMS:
			{
				value = mHousesItems;
			}
			break;

			

		default:
			break;
		}

		// Keys other than PRO_HOUSES_ITEMS return null; the unchecked cast only fails at the
		// caller, if it asks for a type other than a List.
		return (E) value;
	}

	

	/**
	 * 将消息体转换为字节数组。
	 */
	@Override
	public byte[] toBytes()
	{

		return null;
	}

	
	

}
