/*
 * Decodes a body laid out as a 4-byte data flag, a GUID server id and a HousesInfo, and exposes
 * the three through getValue. Unlike MAMsg0x00010014, the int comes before the GUID here, so the
 * two layouts are not interchangeable. Any parse failure rewinds the buffer and is rethrown as
 * ParseException.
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
 * 指定楼盘的新数据</h1>
 */

public class MAMsg0x00010017 extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x00010017;

	/**
	 * 楼盘服务ID
	 */
	public static final int PRO_SERVER_ID = 0x0001;
	
	/**
	 * 数据标志位
	 */
	public static final int PRO_DATA_FLAG = 0x0002;
	
	/**
	 * 楼盘对象
	 */
	public static final int PRO_HOUSES_INFO = 0x0003;

	/**
	 * 楼盘服务ID
	 */
	private String mServerId;
	
	/**
	 * 数据标志位
	 */
	private int mDataFlag;
	
	/**
	 * 楼盘对象
	 */
	private HousesInfo mHousesInfo;


	/**
	 * constructor method.
	 */
	public MAMsg0x00010017(MessageHead msgHead)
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
			// The flag is read first; swapping these two reads would misparse every field that
			// follows.
			mDataFlag = buf.getInt();
			mServerId = SerializeHelper.parseGuid(buf, true);
			
			mHousesInfo = new HousesInfo();
			// The server id is given to HousesInfo before its fill, so the object carries the id
			// parsed just above.
			mHousesInfo.setServerId(mServerId);
			mHousesInfo.fill(buf);
		}
		catch (Exception ex)
		{
			// 恢复缓存数据位置
			buf.position(oldPosition);

			// The error offset comes from SystemMethod.getLineNumber and the stack trace is
			// copied, so logs show where parsing failed.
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
		case PRO_DATA_FLAG:
			{
				// Autoboxed to Integer; it is 0 if fill has not run.
				value = mDataFlag;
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
