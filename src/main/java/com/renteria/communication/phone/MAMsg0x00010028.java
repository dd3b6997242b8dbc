/*
 * Represents a body-less server message: fill does not move the buffer, and the class has no
 * property keys. Construction just forwards the MessageHead to MessageBag.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * <h1>此消息由服务器发送给手机APP<br/>
 * 向手机APP 发送解绑定人脸信息响应</h1>
 */

public class MAMsg0x00010028 extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x00010028;

	

	/**
	 * constructor method.
	 */
	public MAMsg0x00010028(MessageHead msgHead)
	{
		super(msgHead);	
		
	}
	
	/**
	 * 根据给定的缓存对象填充。此消息没有消息体。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void fill(ByteBuffer buf) throws ParseException
	{
		// 读取当前缓存数据位置
		buf.position();
	    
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
