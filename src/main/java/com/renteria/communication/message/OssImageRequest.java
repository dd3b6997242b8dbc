/*
 * Extends the abstract OSS request with image parameters: image kind, target size, quality and
 * watermark color. Its binary form is the parent's bytes followed by this class's own block, whose
 * size is patched into a placeholder int at the start of the block. fill reads a length and hands
 * exactly that many bytes to OssRequest.fill as a separate buffer, then reads the image fields
 * from what remains. OssOCRRequest nests one more level on top of this with the same pattern.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public abstract class OssImageRequest extends OssRequest
{
    private static int VERSION = 1;

    /**
     * These are the values meant for mImgType. Nothing in this class checks mImgType against them.
     */
    public static final int IMAGE_TYPE_ID_CARD = 1;
    public static final int IMAGE_TYPE_DEED = 2;
    public static final int IMAGE_TYPE_PORTRAIT = 3;
    public static final int IMAGE_TYPE_APPLY_ID_CARD = 4;
    public static final int IMAGE_TYPE_APPLY_PORTRAIT = 5;

    private int mImgType;
    private int mWidth;
    private int mHeight;
    private int mQuality;
    private int mWatermarkColor;

    @Override
    public int getType()
    {
        // Subclasses override this, as OssOCRRequest does with TYPE_OCR.
        return TYPE_IMAGE;
    }

    public int getImgType()
    {
        return mImgType;
    }

    public OssImageRequest setImgType(int imgType)
    {
        this.mImgType = imgType;
        return this;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public OssImageRequest setWidth(int width)
    {
        this.mWidth = width;
        return this;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public OssImageRequest setHeight(int height)
    {
        this.mHeight = height;
        return this;
    }

    public int getQuality()
    {
        return mQuality;
    }

    public OssImageRequest setQuality(int quality)
    {
        this.mQuality = quality;
        return this;
    }

    public int getWatermarkColor()
    {
        return mWatermarkColor;
    }

    public OssImageRequest setWatermarkColor(int watermarkColor)
    {
        this.mWatermarkColor = watermarkColor;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        int start = buffer.position();
        try
        {
            // The leading int gives how many bytes belong to the parent. The parent parses its own
            // copy of those bytes, so whatever it leaves unread cannot shift this buffer's
            // position.
            int length = buffer.getInt();
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            super.fill(SerializeHelper.createBuffer(bytes));
            // The image fields are read only when bytes remain. A payload that holds only the
            // parent block leaves them at their current values.
            if (buffer.remaining() != 0)
            {
                // The version is read only to move past it, and it is not checked.
                int version = buffer.getInt();
                mImgType = buffer.getInt();
                mWidth = buffer.getInt();
                mHeight = buffer.getInt();
                mQuality = buffer.getInt();
                mWatermarkColor = buffer.getInt();
            }
        }
        catch (Exception ex)
        {
            // The buffer is rewound before the ParseException is thrown, so the caller sees the
            // buffer unchanged.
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
            // startPos marks where this class's block begins. A placeholder 0 is written there,
            // and once the fields are written it is overwritten with the number of bytes from the
            // placeholder to the end, placeholder included.
            int startPos = buffer.size();
            buffer.putInt(0);
            buffer.putInt(VERSION);
            buffer.putInt(mImgType);
            buffer.putInt(mWidth);
            buffer.putInt(mHeight);
            buffer.putInt(mQuality);
            buffer.putInt(mWatermarkColor);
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
