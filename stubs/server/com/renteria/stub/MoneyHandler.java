// Backend stand-in: the expense, payment and bill requests.
package com.renteria.stub;

import java.nio.ByteBuffer;
import java.sql.Connection;

class MoneyHandler
{
    private final Backend mBackend;
    private final Connection mDb;

    MoneyHandler(Backend backend)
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
