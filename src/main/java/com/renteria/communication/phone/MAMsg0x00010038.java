/*
 * Decodes a body holding one serialized string, read by SerializeHelper.parseString, and exposes
 * it through getValue under PRO_PASSWORD. On a failed read the buffer is rewound and a
 * ParseException is thrown.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * <h1>此消息由服务器发送给手机APP<br/>
 * 对初始化超级密码进行响应</h1>
 */

public class MAMsg0x00010038 extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x00010038;

	/**
	 * 初始化的密码
	 */
	public static final int PRO_PASSWORD = 0x0001;
	/**
	 * 初始化的密码
	 */
	private String mPassword;
	


	/**
	 * constructor method.
	 */
	public MAMsg0x00010038(MessageHead msgHead)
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
	      // The string is the whole body; if parsing throws, the catch resets the position to
	      // oldPosition so no bytes count as read.
	      mPassword = SerializeHelper.parseString(buf);
	    }
	    catch(Exception ex)
	    {
	      // 恢复缓存数据位置
	      buf.position(oldPosition);
	      
	      // The error offset comes from SystemMethod.getLineNumber, and the caught stack trace is
	      // copied across.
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
		case PRO_PASSWORD:
			{
				// 初始化的密码
				value = mPassword;
			}
			break;
		default:
			break;
		}

		// Other keys return null, as does PRO_PASSWORD before a successful fill.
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
