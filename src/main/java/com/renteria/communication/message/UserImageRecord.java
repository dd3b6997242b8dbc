/*
 * An image record holding its type, an id string, an image path and, from version 2 on, a final
 * path. toBytes always writes version 2 with all four fields. fill accepts both the version 1 and
 * version 2 layouts by checking the version it reads.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class UserImageRecord implements ISerialize {

    /**
     * Values for mImageType; nothing here checks a value against them.
     */
    public static final int TYPE_ID_CARD = 1;
    public static final int TYPE_DEED = 2;
    public static final int TYPE_PORTRAIT = 3;
    public static final int TYPE_APPLY_ID_CARD = 4;
    public static final int TYPE_APPLY_PORTRAIT = 5;

    private static final int VERSION = 2;

    private int mImageType;
    private String mImageTypeId;
    private String mImagePath;
    private String mFinalPath;

    public int getImageType() {
        return mImageType;
    }

    public UserImageRecord setImageType(int imageType) {
        mImageType = imageType;
        return this;
    }

    public String getImageTypeId() {
        return mImageTypeId;
    }

    public UserImageRecord setImageTypeId(String imageTypeId) {
        mImageTypeId = imageTypeId;
        return this;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public UserImageRecord setImagePath(String imagePath) {
        mImagePath = imagePath;
        return this;
    }

    public String getFinalPath() {
        return mFinalPath;
    }

    public UserImageRecord setFinalPath(String finalPath) {
        this.mFinalPath = finalPath;
        return this;
    }

    public UserImageRecord() {

    }

    /**
     * Leaves mFinalPath null; set it with setFinalPath before encoding if it is needed.
     */
    public UserImageRecord(int imageType, String id, String path) {
        this();
        mImageType = imageType;
        mImageTypeId = id;
        mImagePath = path;
    }

    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        int pos = buff.position();
        try {
            int version = buff.getInt();
            mImageType = buff.getInt();
            mImageTypeId = SerializeHelper.parseString(buff);
            mImagePath = SerializeHelper.parseString(buff);
            // A version 1 record ends after the image path, so mFinalPath keeps its earlier value
            // (null on a fresh object). For example, version 1 reads int, int and two strings,
            // while version 2 reads a third string.
            if (version >= 2){
                mFinalPath = SerializeHelper.parseString(buff);
            }
        } catch (Exception e) {
            ((Buffer) buff).position(pos);
            // The position was reset above. The error is then rethrown as a ParseException with
            // e's message, stack trace and cause, and the offset comes from
            // SystemMethod.getLineNumber(e).
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        try {
            serialize.putInt(VERSION);
            serialize.putInt(mImageType);
            serialize.putString(mImageTypeId);
            serialize.putString(mImagePath);
            // Written whatever its value, to match the version 2 header above.
            serialize.putString(mFinalPath);
        } catch (Exception e) {
            // Logged only; the bytes written so far are still returned.
            L.e(getClass().getSimpleName(), e);
        }
        return serialize.toArray();
    }

}
