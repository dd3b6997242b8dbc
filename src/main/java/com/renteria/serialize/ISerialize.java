package com.renteria.serialize;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 序列化接口
 * @Description: 提供序列化和反序列方法
 */
public interface ISerialize {

    /**
     * 把数据填充到对象属性中
     * @param buffer
     * @throws ParseException
     */
    void fill(ByteBuffer buffer) throws ParseException;

    /**
     * 提供把当前对象转换成字节流形式的方法
     * @return
     */
    byte[] toBytes();
}
