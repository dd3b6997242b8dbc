/*
 * Turns raw bytes into message bags and back. Head classes are first registered under the int in
 * their static FIX_HEAD field in a static map shared by all callers, so registration has to come
 * before parsing. tryParseMessage reads that int at the buffer position and looks up the head
 * length from MSG_HEAD_LENGTH. It builds the head by reflection, copies the body of the head's
 * stated size, checks a trailing 4-byte byte-sum checksum, then builds the body through its
 * MessageHead constructor. toBytes writes the same layout: head, body, checksum.
 */
package com.renteria.communication;

import android.util.SparseArray;

import com.expand.util.SystemMethod;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.zip.DataFormatException;

/**
 * <p>包文助手类</p>
 *
 */
public class MessageHelper {
	private final static String TAG = "MessageHelper";
	/**
	 * <p>包文解析期</p>
	 */
	private static final SparseArray<Class<?>> mHeadParses = new SparseArray<Class<?>>();

	/**
 	 * <p>获取包文对应属性的数值</p>
	 *
	 * @param headCls 包头包体中对应的类对象
	 * @param filedName 包头包体字段
	 * @return 返回获取到的数据
	 */
	private static int getFieldValue(Class<?> headCls, String filedName) throws NoSuchFieldException {
		// Every reflection failure surfaces as NoSuchFieldException. This includes a field that is
		// not public, not static or not an int.
		try {
			Field field = headCls.getField(filedName);
			// The null receiver only works for a static field.
			int value = field.getInt(null);
			return value;
		} catch (Exception e) {
			NoSuchFieldException ex = new NoSuchFieldException(e.getMessage());
			ex.setStackTrace(e.getStackTrace());
			// The wrapped exception takes the original's stack and its cause, not the original
			// exception itself.
			ex.initCause(e.getCause());
			throw ex;
		}
	}

	/**
	 * <p>创建包头</p>
	 *
	 * @param msgHeadData 包头数组
	 * @return 包头类，创建失败时会返回空
	 */
	public static MessageHead createMsgHead(byte[] msgHeadData) {
		MessageHead ret = null;
		ByteBuffer buffer = SerializeHelper.createBuffer(msgHeadData);
		// The absolute read leaves the position at 0, so fill sees the whole head including the id
		// bytes.
		int msgId = buffer.getInt(0);
		Class<?> headCls = mHeadParses.get(msgId);
		try {
			// Each head class needs a public no-argument constructor. A failure anywhere here is
			// logged and yields null.
			Constructor<?> defCtor = headCls.getConstructor();
			ret = (MessageHead) defCtor.newInstance();
			ret.fill(buffer);
		} catch (Exception e) {
			L.i(TAG, "解析包头失败:包头类型 %s！", headCls.getSimpleName());
			L.e(TAG, e);
			ret = null;
		}
		return ret;
	}

	/**
	 * <p>创建包体</p>
	 * @param msgBodyData 包体数组
	 * @return 创建的包体
	 */
	private static MessageBag createMsgBody(MessageHead msgHead,
			byte[] msgBodyData) throws ParseException {
		MessageBag ret;
		Class<?> bodyCls = msgHead.getBodyType(msgHead.getId());
		if (bodyCls == null) {
			throw new ParseException(
					String.format("在包头下未找到ID【%X】对应的包类型！", msgHead.getId()),
					SystemMethod.getLineNumber());
		}
		try {
			// Each body class needs a public constructor taking a MessageHead.
			Constructor<?> ctor = bodyCls.getConstructor(MessageHead.class);
			ret = (MessageBag) ctor.newInstance(msgHead);
			// An empty body skips fill. A fill failure is only logged, so the bag is still
			// returned with whatever fields were set.
			if (msgBodyData.length > 0) {
				try {
					ByteBuffer buffer = SerializeHelper
							.createBuffer(msgBodyData);
					ret.fill(buffer);
				} catch (Exception e) {
					L.e(TAG, "填充包【%s】失败，%s ", bodyCls.getSimpleName(),L.getMessage(e));
				}
			}
		} catch (Exception e) {
			L.e(TAG, e);
			throw new ParseException(String.format("创建包【%s】失败",
					bodyCls.getSimpleName()), SystemMethod.getLineNumber(e));
		}
		return ret;
	}

	/**
	 * <p>计算数据的校验和</p>
	 *
	 * @param datas 要计算校验和的数据
	 * @return 返回校验和结果值
	 */
	private static int calcCheckSum(byte[]... datas) {
		int ret = 0;
		for (byte[] data : datas) {
			// Null arrays are skipped, so a body that serialized to null adds nothing to the sum.
			if (data == null) {
				continue;
			}
			for (byte b : data) {
				// Masking makes each byte count as 0 to 255: bytes 0xFF and 0x01 sum to 256, not
				// 0. The int sum wraps identically on both sides.
				ret += b & 0x000000FF;
			}
		}
		return ret;
	}

	/**
	 * <p>注册包头解析类</p>
	 *
	 * @param heads 包头解析类
	 * @throws NoSuchFieldException 解析失败时抛出异常
	 */
	public static void regHeadParser(Class<?>... heads)
			throws NoSuchFieldException {
		String invalidHead = "";
		int headId = 0;
		for (Class<?> headCls : heads) {
			try {
				// A repeated FIX_HEAD value replaces the earlier class under that key.
				headId = getFieldValue(headCls, "FIX_HEAD");
				mHeadParses.put(headId, headCls);
			} catch (Exception e) {
				// Failing class names are joined with commas. Classes that registered before the
				// throw stay registered.
				if (!invalidHead.isEmpty()) {
					invalidHead += ",";
				}
				invalidHead += headCls.getName();
			}
		}
		if (!invalidHead.isEmpty())
			throw new NoSuchFieldException(String.format(
					"在以下类型【%s】中未找到静态字段【FIX_HEAD】。", invalidHead));
	}

	/**
	 * <p>检查数据中是否包含指定的包</p>
	 *
	 * @param msgHeadIdData 包id
	 * @return 若数据中包含，返回true，否则返回false.
	 */
	public static boolean containsHead(byte[] msgHeadIdData) {
		// Only the first 4 bytes are read, as the id to look up.
		ByteBuffer buffer = SerializeHelper.createBuffer(msgHeadIdData, 0, 4);
		int msgId = buffer.getInt();
		return mHeadParses.indexOfKey(msgId) >= 0;
	}

	/**
	 * <p>获取报文头的数据大小</p>
	 *
	 * @param headId 报文头的ID
	 * @return 返回自定义包头的大小
	 */
	private static int getHeadSize(int headId) {
		int ret = 0;
		// An unregistered id gives size 0, which tryParseMessage rejects as a format error.
		if (mHeadParses.indexOfKey(headId) >= 0) {
			Class<?> cls = mHeadParses.get(headId);
			try {
				ret = getFieldValue(cls, "MSG_HEAD_LENGTH");
			} catch (NoSuchFieldException e) {
				L.e(TAG, "在类型【%s】上未找到静态字段【MSG_HEAD_LENGTH】。",
						cls.getName());
				L.e(TAG, e);
			}
		} else {
			L.e(TAG, "未找到对应的包头类型：包头类型ID %X！", headId);
		}
		return ret;
	}

	/**
	 * <p>拷贝Buffer数据</p>
	 *
	 * @param buffer 需要拷贝的数据buffer
	 * @param size 需要拷贝的数据长度
	 * @return 返回成功获取到的数据，失败时为空
	 */
	private static byte[] copyBufferData(ByteBuffer buffer, int size) {
		byte[] ret;
		int remain = buffer.remaining();
		// Too little data returns null without moving the position.
		if (remain < size) {
			ret = null;
		} else {
			ret = new byte[size];
			if (size > 0)
				buffer.get(ret);
		}
		return ret;
	}

	/**
	 * <p>尝试从数据缓存中解析出完整的包文包</p>
	 * @param buffer 需要尝试解析包文的数据缓存
	 * @return 若成功解析出完整的包文，则返回完整的包文数据，创建包体失败时返回空。
	 * @throws ParseException 校验和检查失败时抛出
	 * @throws DataFormatException 无法获取包头大小或解析包头失败时抛出
	 * @throws IndexOutOfBoundsException 缓存中的数据不足一个完整包文时抛出
	 */
	public static MessageBag tryParseMessage(ByteBuffer buffer)
			throws ParseException, DataFormatException,
			IndexOutOfBoundsException {
		// The id is read without advancing, so the head bytes copied next start with the id
		// itself.
		int msgIdindex = buffer.position();

		int msgId = buffer.getInt(msgIdindex);
		// 找不到对应包头解析逻辑
		int headSize = getHeadSize(msgId);
		if (headSize <= 0) {
			throw new DataFormatException("无法获取包头大小");
		}
		// Copying advances the position. If a later step throws IndexOutOfBoundsException for lack
		// of data, a caller retrying with more bytes must restore the position itself.
		byte[] headData = copyBufferData(buffer, headSize);
		if (headData == null) {
			throw new IndexOutOfBoundsException();
		}
		MessageHead msgHead = createMsgHead(headData);
		if (msgHead == null) {
			throw new DataFormatException("解析包头失败");
		}
		// 获取包体数据
		int bodySize = msgHead.getBodySize();
		byte[] bodyData = copyBufferData(buffer, bodySize);
		if (bodyData == null) {
			throw new IndexOutOfBoundsException();
		}
		// 解析校验和
		if (buffer.remaining() < 4) {
			throw new IndexOutOfBoundsException();
		}
		// Checksum is the 4 bytes right after the body, read relative to the current position.
		int checkSum = buffer.getInt();
		// 计算包头与包体数据校验和
		int calcCheckSum = calcCheckSum(headData, bodyData);
		// The check covers head and body bytes only, never the checksum field itself.
		if (calcCheckSum != checkSum) {
			String msg = String.format("校验和检查失败：原始校验和 %d 不等于计算校验和 %d", checkSum,
					calcCheckSum);
			throw new ParseException(msg, SystemMethod.getLineNumber());
		}
		// 创建包体类
		MessageBag msgBody = null;
		try {
			// A body-creation failure returns null after the whole frame has been consumed.
			msgBody = createMsgBody(msgHead, bodyData);
		} catch (Exception e) {
			L.e(TAG, e);
		}
		return msgBody;
	}

	/**
	 * 将MessageBag包文转为字节数组
	 */
	public static byte[] toBytes(MessageBag msgBody) {
		// 包体数据转换
		byte[] bodyData = msgBody.toBytes();
		// A null body counts as size 0 and is left out of the frame.
		int bodySize = bodyData == null ? 0 : bodyData.length;
		// 包头数据转换
		MessageHead msgHead = msgBody.getHead();
		// Body size must be set before the head is serialized so the head bytes carry it for the
		// receiver.
		msgHead.setBodySize(bodySize);
		byte[] headData = msgHead.toBytes();
		int headSize = headData.length;
		// 计算校验和
		int checkSum = calcCheckSum(headData, bodyData);
		// 创建发送数据缓存
		ByteBuffer bagData = SerializeHelper.createBuffer(headSize + bodySize
				+ 4);
		bagData.put(headData);
		if (bodyData != null)
			bagData.put(bodyData);
		bagData.putInt(checkSum);
		// The buffer holds exactly head + body + 4 bytes, for example 20 + 100 + 4 = 124, the same
		// figure MessageBag.size() gives.
		return bagData.array();
	}
}
