/*
 * Decodes a body made of a 4-byte int followed by a serialized list of AuthorInfo, and exposes
 * them through getValue under PRO_LATEST_INFO and PRO_RENTER_INFO_LIST. If either read fails, the
 * buffer returns to where fill began and a ParseException is raised.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AuthorInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * <h1>此消息由服务器发送给手机APP<br/>
 * 
 * 租户（房东和房客）信息</h1>
 */

public class MAMsg0x0001001C extends MessageBag
{
	/**
	 * Message identifier; its value matches the class name suffix.
	 */
	public static final int ID = 0x0001001C;
	

	/**
	 * 最后人脸同步ID
	 */
	public static final int PRO_LATEST_INFO = 0x0001;
	
	/**
	 * 新增的租客列表
	 */
	public static final int PRO_RENTER_INFO_LIST = 0x0002;
	
	
	/**
	 * 最后人脸同步ID
	 */
	private int mLatestInfo;
	
	/**
	 * 新增的租客列表
	 */
	private List<AuthorInfo> mRenterInfos;


	/**
	 * constructor method.
	 */
	public MAMsg0x0001001C(MessageHead msgHead)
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
    		// The int must be read before the list; a failure in the list read also undoes this
    		// int, for example returning from 30 to 20 when oldPosition was 20.
    		mLatestInfo = buf.getInt();
    		mRenterInfos = SerializeHelper.parseIMsgSerializes(buf, AuthorInfo.class);
	    }
	    catch (Exception ex)
	    {
	      // 恢复缓存数据位置
	      buf.position(oldPosition);
	      
	      // The error offset is the value SystemMethod.getLineNumber gives for the caught
	      // exception.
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
		case PRO_LATEST_INFO:
		    // Autoboxed to Integer and 0 before fill; the list stays null until a fill succeeds.
		    value = mLatestInfo;
		    break;
	      case PRO_RENTER_INFO_LIST:
	          value = mRenterInfos;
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
