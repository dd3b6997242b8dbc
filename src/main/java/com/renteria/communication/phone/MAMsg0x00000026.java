/*
 * Sends a building, as an AreaInfo, together with a door access device id. toBytes writes the
 * building's server id, then the whole AreaInfo through ByteSerialize.put, then the device id.
 * getValue returns the building under key 2 and the device id under key 3.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AreaInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000026 extends MessageBag {
	public static final int ID = 0x00000026;
	
/*
   message[ID]
   buffer{
      guid: server id of PRO_BUILD_INFO
      PRO_BUILD_INFO            //楼栋信息
      PRO_DEVICE_ID             //门禁ID
   }
*/
	public static final int PRO_BUILD_INFO = 2;
	public static final int PRO_DEVICE_ID  = 3;

	private AreaInfo mBuildInfo;
	private int mDeviceId;

	public MAMsg0x00000026(MessageHead msgHead) {
		super(msgHead);
	}



    public MAMsg0x00000026( AreaInfo buildInfo, int deviceId) {
        super(new MAMessageHead(ID));
        this.mBuildInfo = buildInfo;
        this.mDeviceId = deviceId;
    }


	@Override
	public void fill(ByteBuffer buffer) throws ParseException 
	{
        buffer.position();
	}

	@Override
	public byte[] toBytes() 
	{
        ByteSerialize buffer = new ByteSerialize();
        try {
            // The server id is read from the AreaInfo and written ahead of the object itself. If
            // mBuildInfo is null, this throws a NullPointerException, which the catch below passes
            // to L.e.
            buffer.putServerId(mBuildInfo.getServerId(), true);
            buffer.put(this.mBuildInfo);

            buffer.putInt(this.mDeviceId);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return buffer.toArray();
	}


	@Override
	public <E> E getValue(int pro) {
		E ret = null;   
		switch(pro)
		{
            case PRO_BUILD_INFO:
                // Returns the same AreaInfo instance that was given to the constructor.
                ret = (E) mBuildInfo;
                break;
            case PRO_DEVICE_ID:
                // The (Object) cast boxes the device id as an Integer.
                ret = (E) (Object)mDeviceId;
                break;
		}
		return ret;
	}
}
