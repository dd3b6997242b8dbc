/*
 * Decodes a body laid out as a GUID server id, a 4-byte area id and a HousesInfo, and exposes all
 * three through getValue. The server id read first is handed to the HousesInfo before that object
 * reads the rest of the buffer. Any failure rewinds the buffer and throws a ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.HousesInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * <h1>此消息由服务器发送给手机APP<br/>
 * 用于响应楼盘成功</h1>
 */

public class MAMsg0x00010014 extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x00010014;

	/**
	 * 楼盘服务ID
	 */
	public static final int PRO_SERVER_ID = 0x0001;
	
	/**
	 * 区服ID
	 */
	public static final int PRO_AREA_ID = 0x0002;
	
	/**
	 * 楼盘对象
	 */
	public static final int PRO_HOUSES_INFO = 0x0003;

	/**
	 * 楼盘服务ID
	 */
	private String mServerId;
	
	/**
	 * 区服ID
	 */
	private int mAreaId;
	
	/**
	 * 楼盘对象
	 */
	private HousesInfo mHousesInfo;


	/**
	 * constructor method.
	 */
	public MAMsg0x00010014(MessageHead msgHead)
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
			// Read order is GUID, then the area int, then HousesInfo; a throw at any step goes to
			// the catch, which rewinds the buffer to oldPosition, for example from 52 back to 8.
			mServerId = SerializeHelper.parseGuid(buf, true);
			// getInt reads 4 bytes in the buffer's current byte order.
			mAreaId = buf.getInt();
			
			mHousesInfo = new HousesInfo();
			// Set before fill so the HousesInfo carries the id parsed just above.
			mHousesInfo.setServerId(mServerId);
			mHousesInfo.fill(buf);
		}
		catch (Exception ex)
		{
			// 恢复缓存数据位置
			buf.position(oldPosition);

			// The value from SystemMethod.getLineNumber becomes the ParseException error offset,
			// and the original stack trace is kept.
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
		case PRO_SERVER_ID:
			{
				value = mServerId;
			}
			break;
		case PRO_AREA_ID:
			{
				// The int is autoboxed, so callers get an Integer, which is 0 if fill never ran.
				value = mAreaId;
			}
			break;
		case PRO_HOUSES_INFO:
			{
				value = mHousesInfo;
			}
			break;

			

		default:
			break;
		}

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
