/*
 * Decodes a body that is a single serialized list of OpenCardRequest and exposes it through
 * getValue under PRO_OPEN_CARD_REQUEST_LIST. The field remains null until fill succeeds; on
 * failure the buffer is rewound to its starting position and the error surfaces as ParseException.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * <h1>此消息由服务器发送给手机APP<br/>
 * 服务器向手机APP 发送从服务器收到的 房客开指定房间门 的请求</h1>
 */

public class MAMsg0x00010020 extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x00010020;

	/**
	 * 请求开启房间请求列表（List）
	 * <br/>
	 *  Android：List<OpenCardRequest>
	 */
	public static final int PRO_OPEN_CARD_REQUEST_LIST = 0x0001;
	
	
	/**
	 * 请求开启房间请求列表（List）
	 * <br/>
	 *  Android：List<OpenCardRequest>
	 */
	private List<OpenCardRequest> mOpenCardRequests;
	


	/**
	 * constructor method.
	 */
	public MAMsg0x00010020(MessageHead msgHead)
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
	        // Any exception here, including one raised part-way through the list, sends control to
	        // the catch, which restores oldPosition so the caller sees the buffer untouched.
	        mOpenCardRequests = SerializeHelper.parseIMsgSerializes(buf, OpenCardRequest.class);
	    }
	    catch (Exception ex)
	    {
	      // 恢复缓存数据位置
	      buf.position(oldPosition);
	      
	      // SystemMethod.getLineNumber supplies the error offset; the original stack trace is
	      // copied onto the new exception.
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
		case PRO_OPEN_CARD_REQUEST_LIST:
		    value = mOpenCardRequests;
		    break;

		default:
			break;
		}

		// Other keys return null; the unchecked cast relies on the caller asking for a List.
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
