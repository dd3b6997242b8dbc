/*
 * Outgoing phone message with ID 1 that carries a list of door info request items. getValue
 * exposes the list under PRO_DOOR_ITEMS, and toBytes hands the whole list to SerializeHelper to
 * build the body.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.DoorInfoRequestItem;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MAMsg0x00000001 extends MessageBag {
    public final static int ID = 0x00000001;

    /** List<DoorInfoRequestItem> */
    public final static int PRO_DOOR_ITEMS = 1;

    /**
     * Null when the message is built from a received head; the no-argument constructor fills it
     * with one default item.
     */
    private List<DoorInfoRequestItem> mDoorItems;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case PRO_DOOR_ITEMS:
                // The cast is unchecked, so the caller must ask for a List<DoorInfoRequestItem>;
                // any other type fails with a ClassCastException where the result is assigned.
                return (E) mDoorItems;
        }

        return null;
    }

    public MAMsg0x00000001(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000001() {
        super(new MAMessageHead(ID));

        mDoorItems = new ArrayList<DoorInfoRequestItem>();
        mDoorItems.add(new DoorInfoRequestItem());
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        // The body is exactly SerializeHelper's encoding of the list, with nothing before or after
        // it.
        return SerializeHelper.makeIMsgSerializes(mDoorItems);
    }

}
