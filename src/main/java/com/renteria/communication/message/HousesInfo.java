/*
 * Describes one house listing and converts it to and from a versioned byte record. Bit-flag
 * constants for furnishing and orientation, and plain codes for decoration and type, fill the int
 * fields, and static methods turn those codes into display labels. toBytes writes a version int
 * and every field except mServerId in a fixed order, packing the picture list into one nested byte
 * array. fill reads the same order back and unpacks the pictures with byteArrayListFromBytes, so
 * the two methods and the two list helpers must change together.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HousesInfo implements ISerialize {
    /**
     * Furnishing flags for mConfig, each a separate bit and combined with OR; for example, bed
     * plus TV is 0x0001 | 0x0008 = 0x0009.
     */
    public static final int CONFIG_NONE = 0x0000;
    public static final int CONFIG_BED = 0x0001;
    public static final int CONFIG_WARDROBE = 0x0002;
    public static final int CONFIG_SOFA = 0x00004;
    public static final int CONFIG_TV = 0x00008;
    public static final int CONFIG_FRIDGE = 0x0010;
    public static final int CONFIG_WASHER = 0x0020;
    public static final int CONFIG_AIR_CONDITIONER = 0x0040;
    public static final int CONFIG_GEYSER = 0x0080;
    public static final int CONFIG_NETWORK = 0x00100;
    public static final int CONFIG_HEATER = 0x00200;
    /**
     * CONFIG_NONE comes first and is 0, so code that loops over this array and tests (config & c)
     * == c will match that entry for every config.
     */
    public static final int[] allConfigs = new int[]{CONFIG_NONE, CONFIG_BED, CONFIG_WARDROBE, CONFIG_SOFA, CONFIG_TV,
            CONFIG_FRIDGE, CONFIG_WASHER, CONFIG_AIR_CONDITIONER, CONFIG_GEYSER, CONFIG_NETWORK, CONFIG_HEATER};

    /**
     * Single codes for mDecoration, not bit flags; only one applies at a time.
     */
    public static final int DECORATION_NONE = 0;
    public static final int DECORATION_ROUGH = 1;
    public static final int DECORATION_NORMAL = 2;
    public static final int DECORATION_ADVANCED = 3;
    public static final int DECORATION_SUPER_ADVANCED = 4;
    public static final int DECORATION_OTHER = 5;

    /**
     * Bit flags for mOrientations; several may be set at once, as in 0x0003 for east and south.
     */
    public static final int ORIENTATIONS_NONE = 0x0000;
    public static final int ORIENTATIONS_EAST = 0x0001;
    public static final int ORIENTATIONS_SOUTH = 0x0002;
    public static final int ORIENTATIONS_WEST = 0x0004;
    public static final int ORIENTATIONS_NORTH = 0x0008;

    /**
     * Single codes for mType, which getTypeDesc maps to labels.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FLAT = 1;
    public static final int TYPE_NORMAL = 2;
    public static final int TYPE_VILLA = 3;
    public static final int TYPE_HOTEL_FLAT = 4;
    public static final int TYPE_OTHER = 5;
    private static final int VERSION = 1;
    /**
     * Neither written by toBytes nor read by fill, so after fill it still holds the value set
     * before, and a record alone does not carry it.
     */
    private String mServerId;
    private int mId;
    private String mName;
    private int mTotalFloor;
    private int mFloor;
    private float mSize; // 面积(平方米)
    private int mConfig; // 配置
    private int mDecoration; // 装修
    private int mType; // 类型
    private int mOrientations; // 朝向
    private String mRemark; // 备注
    private int mRoomCount; // 房间数
    private int mHallCount; // 厅数
    private int mWashroomCount; // 卫生间数
    /**
     * Each entry holds one picture's raw bytes. The list starts empty and fill replaces it with a
     * new list, so a reference taken from getPictureList before fill no longer sees the current
     * pictures.
     */
    private List<byte[]> mPictureList = new ArrayList<byte[]>();
    private Date mLatestModifyTime; //房产最近一次编辑时间
    private Date mCreateTime;//创建时间
    private String mDescription; //楼盘描述
    private String mAddress; //楼盘位置

    /**
     * Returns the label for a decoration code; DECORATION_NONE and any value outside 1 to 5 fall
     * to the default label.
     */
    public static final String getDecorationDesc(int decoration) {
        String desc;
        switch (decoration) {
            case DECORATION_ROUGH:
                desc = "毛坯";
                break;
            case DECORATION_NORMAL:
                desc = "普通装修";
                break;
            case DECORATION_ADVANCED:
                desc = "精装修";
                break;
            case DECORATION_SUPER_ADVANCED:
                desc = "豪华装修";
                break;
            case DECORATION_OTHER:
                desc = "其它";
                break;
            default:
                desc = "未说明";
                break;
        }
        return desc;
    }

    /**
     * Zero gives the default label. Otherwise a label is appended for each set bit in the order
     * east, west, south, north, which is not bit order, so 0x0006 (south and west) yields the west
     * label before the south one. Bits above 0x0008 are ignored, so 0x0010 alone yields an empty
     * string.
     */
    public static final String getOrientationsDesc(int orientations) {
        String desc;
        if (orientations == ORIENTATIONS_NONE) {
            desc = "未说明";
        } else {
            desc = "";
            if ((orientations & ORIENTATIONS_EAST) == ORIENTATIONS_EAST) {
                desc += "东";
            }
            if ((orientations & ORIENTATIONS_WEST) == ORIENTATIONS_WEST) {
                desc += "西";
            }
            if ((orientations & ORIENTATIONS_SOUTH) == ORIENTATIONS_SOUTH) {
                desc += "南";
            }
            if ((orientations & ORIENTATIONS_NORTH) == ORIENTATIONS_NORTH) {
                desc += "北";
            }
        }
        return desc;
    }

    /**
     * Follows the same pattern as getDecorationDesc: TYPE_NONE and any value outside 1 to 5 map to
     * the default label.
     */
    public static final String getTypeDesc(int type) {
        String desc;
        switch (type) {
            case TYPE_FLAT:
                desc = "公寓";
                break;
            case TYPE_NORMAL:
                desc = "普通住宅";
                break;
            case TYPE_VILLA:
                desc = "别墅";
                break;
            case TYPE_HOTEL_FLAT:
                desc = "酒店公寓";
                break;
            case TYPE_OTHER:
                desc = "其它";
                break;
            default:
                desc = "未说明";
                break;
        }
        return desc;
    }

    public String getServerId() {
        return mServerId;
    }

    public HousesInfo setServerId(String serverId) {
        mServerId = serverId;
        return this;
    }

    public int getId() {
        return mId;
    }

    public HousesInfo setId(int id) {
        mId = id;
        return this;
    }

    public String getName() {
        return mName;
    }

    public HousesInfo setName(String name) {
        mName = name;
        return this;
    }

    public int getTotalFloor() {
        return mTotalFloor;
    }

    public HousesInfo setTotalFloor(int totalFloor) {
        mTotalFloor = totalFloor;
        return this;
    }

    public int getFloor() {
        return mFloor;
    }

    public HousesInfo setFloor(int floor) {
        mFloor = floor;
        return this;
    }

    public float getSize() {
        return mSize;
    }

    public HousesInfo setSize(float size) {
        mSize = size;
        return this;
    }

    public int getConfig() {
        return mConfig;
    }

    public HousesInfo setConfig(int config) {
        mConfig = config;
        return this;
    }

    public int getDecoration() {
        return mDecoration;
    }

    public String getDecorationDesc() {
        return getDecorationDesc(mDecoration);
    }

    public HousesInfo setDecoration(int decoration) {
        mDecoration = decoration;
        return this;
    }

    public int getOrientations() {
        return mOrientations;
    }

    public String getOrientationsDesc() {
        return getOrientationsDesc(mOrientations);
    }

    public HousesInfo setOrientations(int orientations) {
        mOrientations = orientations;
        return this;
    }

    public int getType() {
        return mType;
    }

    public String getTypeDesc() {
        return getTypeDesc(mType);
    }

    public HousesInfo setType(int type) {
        mType = type;
        return this;
    }

    public String getRemark() {
        return mRemark;
    }

    public HousesInfo setRemark(String remark) {
        mRemark = remark;
        return this;
    }

    public int getRoomCount() {
        return mRoomCount;
    }

    public HousesInfo setRoomCount(int roomCount) {
        mRoomCount = roomCount;
        return this;
    }

    public int getHallCount() {
        return mHallCount;
    }

    public HousesInfo setHallCount(int HallCount) {
        mHallCount = HallCount;
        return this;
    }

    public int getWashroomCount() {
        return mWashroomCount;
    }

    public HousesInfo setWashroomCount(int washroomCount) {
        mWashroomCount = washroomCount;
        return this;
    }

    /**
     * Returns the live list, not a copy. With no setter, callers add pictures by changing this
     * list before calling toBytes.
     */
    public List<byte[]> getPictureList() {
        return mPictureList;
    }

    public Date getLatestModifyTime() {
        return mLatestModifyTime;
    }

    public HousesInfo setLatestModifyTime(Date latestModifyTime) {
        mLatestModifyTime = latestModifyTime;
        return this;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public HousesInfo setCreateTime(Date createTime) {
        mCreateTime = createTime;
        return this;
    }

    public String getAddress() {
        return mAddress;
    }

    public HousesInfo setAddress(String address) {
        mAddress = address;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public HousesInfo setDescription(String description) {
        mDescription = description;
        return this;
    }

    /**
     * Builds a 4-byte count followed by each picture wrapped by makeByteArray. The length starts
     * at 4 for the count and adds each wrapped size, so the buffer is sized exactly; wrapped sizes
     * of 10 and 20 give 34 bytes. A null list writes only a zero count.
     */
    private byte[] byteArrayListToBytes(List<byte[]> lst) {
        List<byte[]> arrays = new ArrayList<byte[]>();
        int length = 4;
        if (lst != null) {
            for (byte[] data : lst) {
                byte[] array = SerializeHelper.makeByteArray(data);
                length += array.length;
                arrays.add(array);
            }
        }

        ByteBuffer buffer = SerializeHelper.createBuffer(length);
        buffer.putInt(arrays.size());
        for (byte[] array : arrays) {
            buffer.put(array);
        }

        return buffer.array();
    }

    /**
     * Reverses byteArrayListToBytes by reading the count and then that many wrapped arrays. Null
     * input gives an empty list, and a count of zero or below reads nothing more. Any failure
     * becomes a ParseException; the buffer here is local, so there is no position to restore.
     */
    private List<byte[]> byteArrayListFromBytes(byte[] data) throws ParseException {
        List<byte[]> arrays = new ArrayList<byte[]>();
        if (data != null) {
            try {
                ByteBuffer buffer = SerializeHelper.createBuffer(data);
                int count = buffer.getInt();
                for (int i = 0; i < count; i++) {
                    arrays.add(SerializeHelper.parseByteArray(buffer));
                }
            } catch (Exception e) {
                ParseException ee = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
                ee.setStackTrace(e.getStackTrace());
                ee.initCause(e.getCause());
                throw ee;
            }
        }
        return arrays;
    }

    @Override
    public void fill(ByteBuffer bytes) throws ParseException {
        // Kept so a failed read can rewind the buffer. Fields already assigned keep their new
        // values, so the object may be partly updated.
        int cursor = bytes.position();
        try {
            int version = bytes.getInt();
            mId = bytes.getInt();
            mName = SerializeHelper.parseString(bytes);
            mTotalFloor = bytes.getInt();
            mFloor = bytes.getInt();
            mSize = bytes.getFloat();
            mConfig = bytes.getInt();
            mDecoration = bytes.getInt();
            mType = bytes.getInt();
            mOrientations = bytes.getInt();
            mRemark = SerializeHelper.parseString(bytes);
            mRoomCount = bytes.getInt();
            mHallCount = bytes.getInt();
            mWashroomCount = bytes.getInt();
            // The pictures arrive as one wrapped byte array holding the whole list, matching the
            // extra makeByteArray wrap in toBytes, and byteArrayListFromBytes then splits them.
            byte[] data = SerializeHelper.parseByteArray(bytes);
            mPictureList = byteArrayListFromBytes(data);
            // Both dates use parseOADate to pair with putDate in toBytes.
            mLatestModifyTime = SerializeHelper.parseOADate(bytes);
            mCreateTime = SerializeHelper.parseOADate(bytes);
            mDescription = SerializeHelper.parseString(bytes);
            mAddress = SerializeHelper.parseString(bytes);
        } catch (Exception e) {
            bytes.position(cursor);
            // Rethrown with e's message and stack trace, e's cause as its cause, and an offset
            // taken from SystemMethod.getLineNumber(e).
            ParseException ee = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            ee.setStackTrace(e.getStackTrace());
            ee.initCause(e.getCause());
            throw ee;
        }
    }

    @Override
    public byte[] toBytes() {
        // The list is encoded and then wrapped once more so that fill can take it back as a single
        // field. This runs before the try, so a failure here propagates without the log call
        // below.
        byte[] pictures = SerializeHelper.makeByteArray(byteArrayListToBytes(mPictureList));
        ByteSerialize out = new ByteSerialize();
        try {
            // fill reads fields by position, so this order must match it exactly.
            out.putInt(VERSION);
            out.putInt(mId);
            out.putString(mName);
            out.putInt(mTotalFloor);
            out.putInt(mFloor);
            out.putFloat(mSize);
            out.putInt(mConfig);
            out.putInt(mDecoration);
            out.putInt(mType);
            out.putInt(mOrientations);
            out.putString(mRemark);
            out.putInt(mRoomCount);
            out.putInt(mHallCount);
            out.putInt(mWashroomCount);
            out.put(pictures);
            out.putDate(mLatestModifyTime);
            out.putDate(mCreateTime);
            out.putString(mDescription);
            out.putString(mAddress);
        } catch (Exception e) {
            // Failures are logged and passed on, so partly written bytes are never returned.
            L.e(getClass().getSimpleName(), e);
            throw new RuntimeException(e);
        }
        return out.toArray();
    }
}
