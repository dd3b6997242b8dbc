// Backend stand-in: the building and door requests.
package com.renteria.stub;

import java.nio.ByteBuffer;
import java.sql.Connection;

class DoorHandler
{
    private final Backend mBackend;
    private final Connection mDb;

    DoorHandler(Backend backend)
    {
        mBackend = backend;
        mDb = backend.mDb;
    }

    static boolean handles(int id)
    {
        return false;
    }

    Reply handle(Session session, int id, ByteBuffer body) throws Exception
    {
        return null;
    }
}
