/*
 * Sends one account server id as a guid. toBytes returns the bytes from ByteSerialize, or null
 * when putServerId throws. getValue returns the id under PRO_SERVER_ID and null for any other key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000027 extends MessageBag {
	public static final int ID = 0x00000027;
	
/*
   message[ID]
   buffer{
      guid: PRO_SERVER_ID
   }
*/
	public static final int PRO_SERVER_ID = 1;

	private String mServerId;

	public MAMsg0x00000027(MessageHead msgHead) {
		super(msgHead);
	}

	public MAMsg0x00000027(String serverId) {
		super(new MAMessageHead(ID));
		this.mServerId = serverId;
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
            buffer.putServerId(this.mServerId, true);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            // A null return is how this method tells callers that the write failed.
            return null;
        }
        return buffer.toArray();
	}


	@Override
	public <E> E getValue(int pro) {
		E ret = null;
		switch(pro)
		{
            case PRO_SERVER_ID:
                ret = (E) mServerId;
                break;
		}
		return ret;
	}
}
