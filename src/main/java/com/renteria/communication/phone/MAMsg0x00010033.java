/*
 * Decodes a body that is a single serialized list of Notify and exposes it through getValue under
 * PRO_NOTIFIES. Until fill succeeds the list is null; a parse failure rewinds the buffer and is
 * rethrown as ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Notify;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * <h1>此消息由服务器发送给手机APP<br/>
 * 向手机APP 发送通知列表</h1>
 */

public class MAMsg0x00010033 extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x00010033;


	/**
	 * 通知列表（List）
	 * <br/>
	 *  Android：List<Notify>
	 */
	public static final int PRO_NOTIFIES = 0x0001;
	/**
	 * 通知列表（List）
	 *  Android：List<Notify>
	 */
	private List<Notify> mNotifies;
	


	/**
	 * constructor method.
	 */
	public MAMsg0x00010033(MessageHead msgHead)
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
	      // A throw part-way, say after reading from 16 to 60, is undone by the catch resetting
	      // the position to 16.
	      mNotifies = SerializeHelper.parseIMsgSerializes(buf, Notify.class);
	    }
	    catch(Exception ex)
	    {
	      //恢复缓存数据位置
	      buf.position(oldPosition);
	      
	      // The error offset is whatever SystemMethod.getLineNumber returns for the caught
	      // exception, and the stack trace is kept.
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
		case PRO_NOTIFIES:
			{
				//通知列表
				value = mNotifies;
			}
			break;
		default:
			break;
		}

		// Keys other than PRO_NOTIFIES return null.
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
