// Backend stand-in: what the request handlers share: the backend, its H2 database, the names of a
// low-layer server's tables, a person's ObjectExtData, and SQL that takes its values as parameters.
package com.renteria.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

abstract class Handler
{
    /** ObjectExtData's class of a person (CardHolderTable). */
    static final int CLASS_CARD_HOLDER = 58;

    final Backend mBackend;
    final Connection mDb;

    Handler(Backend backend)
    {
        mBackend = backend;
        mDb = backend.mDb;
    }

    /** The cloud copy of a low-layer server's table, e.g. [MJAreaAuthorInfo@3F2504E0_...]. */
    static String cloud(String table, String serverId)
    {
        return String.format("[%s@%s]", table, serverId.toUpperCase().replace('-', '_'));
    }

    /** A table in the low-layer server's own schema LL_<guid>. */
    static String low(String table, String serverId)
    {
        return String.format("LL_%s.%s", serverId.toUpperCase().replace('-', '_'), table);
    }

    ResultSet query(String sql, Object... args) throws SQLException
    {
        PreparedStatement ps = prepare(sql, Statement.NO_GENERATED_KEYS, args);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    int update(String sql, Object... args) throws SQLException
    {
        try (PreparedStatement ps = prepare(sql, Statement.NO_GENERATED_KEYS, args))
        {
            return ps.executeUpdate();
        }
    }

    /** Whether the low-layer server holds this person (CardHolderTable). */
    boolean personExists(String serverId, int person) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT 1 FROM %s WHERE nID = ?", low("CardHolderTable", serverId)), person))
        {
            return rs.next();
        }
    }

    /** The low-layer person whose notify phone number this is; 0 without one (as for a landlord). */
    int cardHolder(String serverId, String phoneNo) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT TOP 1 nID FROM %s WHERE nClassID = %d AND strFieldName = 'NotifyPhoneNumber' AND v_String = ?",
                low("ObjectExtData", serverId), CLASS_CARD_HOLDER), phoneNo))
        {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Sets a field of the person's ObjectExtData, as NotifyPhoneNumber or GuardianID. */
    void setExtData(String serverId, int person, String field, String value) throws SQLException
    {
        String table = low("ObjectExtData", serverId);
        update(String.format("DELETE FROM %s WHERE nID = ? AND nClassID = %d AND strFieldName = ?", table, CLASS_CARD_HOLDER), person, field);
        update(String.format("INSERT INTO %s (nID, nClassID, strFieldName, v_String) VALUES (?, %d, ?, ?)", table, CLASS_CARD_HOLDER), person, field, value);
    }

    PreparedStatement prepare(String sql, int keys, Object... args) throws SQLException
    {
        PreparedStatement ps = mDb.prepareStatement(sql, keys);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
        return ps;
    }
}
