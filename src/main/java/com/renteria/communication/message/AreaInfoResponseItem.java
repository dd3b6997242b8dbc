/*
 * Parses a server's answer to an area request: a version, the server id, a reported area count, a
 * list of AreaInfo records and, from version 2 on, a text value for LowServiceHelper. Parsing also
 * has side effects. Every parsed area is given this response's server id, and non-empty text is
 * handed to LowServiceHelper.putContractors, keyed by that server id. toBytes writes the version 2
 * layout.
 */
package com.renteria.communication.message;

import android.text.TextUtils;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;
import com.renteria.unit.LowServiceHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AreaInfoResponseItem implements ISerialize {

    private static final int VERSION = 2;

    private String mServerId;
    private int mAreaCount;
    private List<AreaInfo> mAreaInfoList;
    private String lowServiceExp;

    public String getServerId() {
        return mServerId;
    }

    public String getLowServiceExp() {
        return lowServiceExp;
    }

    public AreaInfoResponseItem setServerId(String value) {
        mServerId = value;

        return this;
    }

    public int getAreaCount() {
        return mAreaCount;
    }

    public AreaInfoResponseItem setAreaCount(int value) {
        mAreaCount = value;

        return this;
    }

    public List<AreaInfo> getAreaInfoList() {
        return mAreaInfoList;
    }

    public AreaInfoResponseItem(){
        // Starts empty so getAreaInfoList can be iterated before fill runs; fill replaces it with
        // the parsed list.
        mAreaInfoList = new ArrayList<>();
    }

    @Override
    public void fill(ByteBuffer buf) throws ParseException {
        int position = buf.position();

        try {
            int version = buf.getInt();

            mServerId = SerializeHelper.parseGuid(buf, true);
            // Read separately from the list that follows; nothing here checks it against the
            // list's size.
            mAreaCount = buf.getInt();
            mAreaInfoList = SerializeHelper.parseIMsgSerializes(buf, AreaInfo.class);

            if (version >= 2) {
                lowServiceExp = SerializeHelper.parseString(buf);
            }

            // AreaInfo bytes carry no server id, so it is copied in here. isSame on these areas
            // depends on it.
            for (AreaInfo area : mAreaInfoList) {
                area.setServerId(mServerId);
            }

            // Runs only after the whole payload has been read. An exception thrown here is also
            // wrapped as a ParseException and rewinds the buffer.
            if (!TextUtils.isEmpty(lowServiceExp)) {
                LowServiceHelper.putContractors(mServerId, lowServiceExp);
            }
        } catch (Exception e) {
            ((Buffer) buf).position(position);
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buf = new ByteSerialize();

        try {
            buf.putInt(VERSION);
            buf.putServerId(mServerId, true);
            buf.putInt(mAreaCount);
            buf.put(mAreaInfoList);
            buf.putString(lowServiceExp);
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }

        return buf.toArray();
    }
}
