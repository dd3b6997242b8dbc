package com.renteria.view.notify;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One part of a chat message. Plain text is one text item; structured content is a JSON array of
 * items, e.g. [{"type":2,"value":"oss/path.jpg"}].
 */
public class NotifyViewItem {
	/** 本地图片：value 为本地文件路径 */
	public static final int TYPE_LOCAL_IMAGE = -1;
	/** 文字 */
	public static final int TYPE_TEXT = 0;
	/** 电话：text 为名称，value 为号码 */
	public static final int TYPE_PHONE = 1;
	/** 图片：value 为 OSS 路径 */
	public static final int TYPE_OSS_IMAGE = 2;

	static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Expose
	@SerializedName("type")
	private int _type;

	@Expose
	@SerializedName("text")
	private String _text;

	@Expose
	@SerializedName("value")
	private String _value;

	NotifyViewItem(int type, String text, String value) {
		_type = type;
		_text = text;
		_value = value;
	}

	public int getType() {
		return _type;
	}

	public String getText() {
		return _text;
	}

	public String getValue() {
		return _value;
	}

	/** 一项消息内容的JSON串，作为消息内容发送 */
	public static String toJsonString(int type, String value) {
		return GSON.toJson(new NotifyViewItem[] { new NotifyViewItem(type, null, value) });
	}
}
