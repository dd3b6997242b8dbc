/*
 * Parses the result of a payment request from a byte buffer. fill reads a version, a result
 * string, an amount, a date and two floats, strictly in that order, into the fields. If any read
 * fails, the buffer's position is put back where parsing began and the failure is rethrown as a
 * ParseException. toBytes yields an empty array.
 */
package com.renteria.view.expenses_v3;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 支付请求返回的结果
 */
public class MFResponseInfo implements ISerialize {
    /**
     * Unlike the request's constant, this version is read from the incoming data.
     */
    private int VERSION;
    private String UnifiedOrderResult;
    private int Amount;
    private Date AuthorBeginTime;
    private float ExtensionAmount;
    private float RealExtensionAmount;

    public int getVERSION() {
        return VERSION;
    }

    public void setVERSION(int VERSION) {
        this.VERSION = VERSION;
    }

    public String getUnifiedOrderResult() {
        return UnifiedOrderResult;
    }

    public void setUnifiedOrderResult(String unifiedOrderResult) {
        UnifiedOrderResult = unifiedOrderResult;
    }

    public int getAmount() {
        return Amount;
    }

    public void setAmount(int amount) {
        Amount = amount;
    }

    public Date getAuthorBeginTime() {
        return AuthorBeginTime;
    }

    public void setAuthorBeginTime(Date authorBeginTime) {
        AuthorBeginTime = authorBeginTime;
    }

    public float getExtensionAmount() {
        return ExtensionAmount;
    }

    public void setExtensionAmount(float extensionAmount) {
        ExtensionAmount = extensionAmount;
    }

    public float getRealExtensionAmount() {
        return RealExtensionAmount;
    }

    public void setRealExtensionAmount(float realExtensionAmount) {
        RealExtensionAmount = realExtensionAmount;
    }

    @Override
    public String toString() {
        return "MFResponseInfo{" +
                "VERSION=" + VERSION +
                ", UnifiedOrderResult='" + UnifiedOrderResult + '\'' +
                ", Amount=" + Amount +
                ", AuthorBeginTime=" + AuthorBeginTime +
                ", ExtensionAmount=" + ExtensionAmount +
                ", RealExtensionAmount=" + RealExtensionAmount +
                '}';
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        // The start position is saved so a failed parse leaves the buffer where the caller had it.
        int fbp = (byteBuffer).position();
        try {
            VERSION = byteBuffer.getInt();
            // The string and date use SerializeHelper's encodings; the other four values are raw
            // ByteBuffer reads.
            UnifiedOrderResult = SerializeHelper.parseString(byteBuffer);
            Amount = byteBuffer.getInt();
            AuthorBeginTime = SerializeHelper.parseOADate(byteBuffer);
            ExtensionAmount = byteBuffer.getFloat();
            RealExtensionAmount = byteBuffer.getFloat();
        } catch (Exception e) {
            ((Buffer) byteBuffer).position(fbp);// 恢复移动指针
            // The error offset comes from SystemMethod.getLineNumber(e), not from the buffer
            // position.
            ParseException pe = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            // The original stack trace is copied so the log shows where parsing actually failed.
            pe.setStackTrace(e.getStackTrace());
            // The cause is set to e's own cause, not to e, so e's message and trace are carried by
            // copying them.
            pe.initCause(e.getCause());
            throw pe;
        }
    }

    @Override
    public byte[] toBytes() {
        // Serializing a response yields zero bytes.
        return new byte[0];
    }
}
