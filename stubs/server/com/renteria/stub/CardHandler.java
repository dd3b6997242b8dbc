// Backend stand-in: the card requests.
package com.renteria.stub;

import java.nio.ByteBuffer;
import java.sql.Connection;

class CardHandler
{
    private final Backend mBackend;
    private final Connection mDb;

    CardHandler(Backend backend)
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
