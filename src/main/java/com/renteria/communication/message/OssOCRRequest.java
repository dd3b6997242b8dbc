/*
 * Builds and serializes OSS requests for identity images that are tied to an account and an ID
 * card number. The static factories create one request for each image type passed in, and set the
 * action, plus either the size or the watermark color. The binary form appends this class's
 * length-prefixed block of version, account and card number after the OssImageRequest bytes. fill
 * unwraps the same layers in reverse order.
 */
package com.renteria.communication.message;

import android.graphics.Color;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class OssOCRRequest extends OssImageRequest
{
    private static int VERSION = 1;
    private String mAccount;
    private String mIdCardNo;

    /**
     * Returns null when no image types are given. Otherwise each request is a PUT sized 900 by
     * 900, sharing the same account and card number. For example, passing IMAGE_TYPE_ID_CARD and
     * IMAGE_TYPE_PORTRAIT gives two requests that differ only in image type.
     */
    public static final OssOCRRequest[] createPutRequests(String userNo, String idCard, int... imgTypes)
    {
        OssOCRRequest[] requests = null;
        if (imgTypes != null && imgTypes.length != 0)
        {
            requests = new OssOCRRequest[imgTypes.length];
            for (int i = 0; i < imgTypes.length; i++)
            {
                OssOCRRequest request = new OssOCRRequest();
                request.setAccount(userNo);
                request.setIdCardNo(idCard);
                request.setAction(OssRequest.ACTION_PUT);
                request.setWidth(900);
                request.setHeight(900);
                request.setImgType(imgTypes[i]);
                requests[i] = request;
            }
        }
        return requests;
    }

    /**
     * Unlike the overload above, this one leaves the account null and the width and height at 0.
     */
    public static final OssOCRRequest[] createPutRequests(String idCard, int... imgTypes)
    {
        OssOCRRequest[] requests = null;
        if (imgTypes != null && imgTypes.length != 0)
        {
            requests = new OssOCRRequest[imgTypes.length];
            for (int i = 0; i < imgTypes.length; i++)
            {
                OssOCRRequest request = new OssOCRRequest();
                request.setIdCardNo(idCard);
                request.setAction(OssRequest.ACTION_PUT);
                request.setImgType(imgTypes[i]);
                requests[i] = request;
            }
        }
        return requests;
    }

    /**
     * GET requests carry a watermark color that Color.parseColor turns from an ARGB hex string
     * into a packed int. Width and height are left at 0.
     */
    public static final OssOCRRequest[] createGetRequests(String userNo, String idCard, int... imgTypes)
    {
        OssOCRRequest[] requests = null;
        if (imgTypes != null && imgTypes.length != 0)
        {
            requests = new OssOCRRequest[imgTypes.length];
            for (int i = 0; i < imgTypes.length; i++)
            {
                OssOCRRequest request = new OssOCRRequest();
                request.setAccount(userNo);
                request.setIdCardNo(idCard);
                request.setAction(OssRequest.ACTION_GET);
                request.setWatermarkColor(Color.parseColor("#88FF0000"));
                request.setImgType(imgTypes[i]);
                requests[i] = request;
            }
        }
        return requests;
    }

    @Override
    public int getType()
    {
        // This replaces the TYPE_IMAGE returned by OssImageRequest.
        return TYPE_OCR;
    }

    public String getAccount()
    {
        return mAccount;
    }

    public OssOCRRequest setAccount(String account)
    {
        this.mAccount = account;
        return this;
    }

    public String getIdCardNo()
    {
        return mIdCardNo;
    }

    public OssOCRRequest setIdCardNo(String idCardNo)
    {
        this.mIdCardNo = idCardNo;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        int start = buffer.position();
        try
        {
            // The leading int sizes the bytes handed to OssImageRequest.fill, which in turn
            // unwraps the OssRequest block the same way.
            int length = buffer.getInt();
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            super.fill(SerializeHelper.createBuffer(bytes));
            // The account and card number are read only when bytes follow the parent block.
            // Otherwise they keep their current values.
            if (buffer.remaining() != 0)
            {
                // The version is read only to move past it, and it is not checked.
                int version = buffer.getInt();
                mAccount = SerializeHelper.parseString(buffer);
                mIdCardNo = SerializeHelper.parseString(buffer);
            }
        }
        catch (Exception ex)
        {
            buffer.position(start);
            ParseException parseException = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            parseException.setStackTrace(ex.getStackTrace());
            parseException.initCause(ex.getCause());
            throw parseException;
        }
    }

    @Override
    public byte[] toBytes()
    {
        ByteSerialize buffer = new ByteSerialize();
        try
        {
            buffer.put(super.toBytes());
            // As in the parent, a placeholder int at startPos is overwritten at the end with the
            // size of this class's block.
            int startPos = buffer.size();
            buffer.putInt(0);
            buffer.putInt(VERSION);
            buffer.putString(mAccount);
            buffer.putString(mIdCardNo);
            buffer.putInt(buffer.size() - startPos, startPos);
            return buffer.toArray();
        }
        catch (Exception ex)
        {
            // Any error is logged under a fixed tag, and null is returned.
            L.e("AccountKey.toBytes", ex);
        }
        return null;
    }
}
