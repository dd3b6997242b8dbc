// Backend stand-in: MA 0x11 (sql, db) and 0x51 (serverId, sql). Runs the app's T-SQL on H2 and
// answers with the .NET DataSet XML that unit/DataTable reads. The few T-SQL forms H2 lacks are
// handled here: the table-exists IF of MAMsg0x00000011.makeExistsTableSql with BEGIN/END/ELSE,
// table names such as RoomInfo@<guid> (quoted), "a & b" (BITAND), CONVERT(VARCHAR(n),date,120) and
// ISNULL(column,'') of a number or date column (as text, since H2 does not turn '' into the column's type).
// 0x51 runs in the schema of the low-layer server it names (LL_<guid with underscores>).
package com.renteria.stub;

import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SqlHandler
{
    private static final Pattern EXISTS_TABLES = Pattern.compile(
            "IF\\s+EXISTS\\s*\\(\\s*SELECT 1 FROM \\(SELECT COUNT\\(1\\) TS FROM sys\\.objects WHERE (.*?)\\) T WHERE T\\.TS = \\d+\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern OBJECT_ID = Pattern.compile("OBJECT_ID\\(N'([^']*)'\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SERVER_TABLE = Pattern.compile(
            "(?<![\\[\\w\"])([A-Za-z]\\w*@[0-9A-Fa-f]{8}_[0-9A-Fa-f]{4}_[0-9A-Fa-f_]+)");
    private static final Pattern BIT_AND = Pattern.compile("([\\w.\\[\\]]+)\\s*&\\s*([\\w.\\[\\]]+)");
    private static final Pattern ISNULL_EMPTY = Pattern.compile("ISNULL\\(([\\w.\\[\\]]+)\\s*,\\s*''\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONVERT = Pattern.compile("CONVERT\\(\\s*N?VARCHAR\\(\\d+\\)\\s*,", Pattern.CASE_INSENSITIVE);

    private final Connection mDb;

    SqlHandler(Connection db)
    {
        mDb = db;
    }

    static boolean handles(int id)
    {
        return id == 0x11 || id == 0x51;
    }

    Reply handle(int id, ByteBuffer body) throws Exception
    {
        String schema = "PUBLIC";
        if (id == 0x51)
            schema = "LL_" + SerializeHelper.parseGuid(body, true).replace('-', '_');
        String sql = SerializeHelper.parseString(body);
        DataSet result = new DataSet();
        synchronized (mDb)
        {
            mDb.setSchema(schema);
            try
            {
                int pos = 0;
                while ((pos = skipSpace(sql, pos)) < sql.length())
                    pos = run(sql, pos, result, true);
            } finally
            {
                mDb.setSchema("PUBLIC");
            }
        }
        return Reply.ok(SerializeHelper.makeByteArray(result.toBytes()));
    }

    /** Runs (or, when execute is false, only steps over) the statement at pos; returns where it ends. */
    private int run(String sql, int pos, DataSet result, boolean execute) throws SQLException
    {
        Matcher exists = EXISTS_TABLES.matcher(sql).region(pos, sql.length());
        if (exists.lookingAt())
        {
            boolean found = tablesExist(exists.group(1));
            int end = run(sql, skipSpace(sql, exists.end()), result, execute && found);
            int next = skipSpace(sql, end);
            if (isWord(sql, next, "ELSE"))
                end = run(sql, skipSpace(sql, next + 4), result, execute && !found);
            return end;
        }
        if (isWord(sql, pos, "BEGIN"))
        {
            int next = skipSpace(sql, pos + 5);
            while (!isWord(sql, next, "END"))
            {
                if (next >= sql.length())
                    throw new SQLException("BEGIN without END");
                next = skipSpace(sql, run(sql, next, result, execute));
            }
            return next + 3;
        }
        int end = statementEnd(sql, pos);
        if (end == pos)
            throw new SQLException("unsupported T-SQL at: " + sql.substring(pos));
        if (execute)
        {
            try (Statement st = mDb.createStatement())
            {
                if (st.execute(translate(sql.substring(pos, end))))
                    result.add(st.getResultSet());
            }
        }
        return end;
    }

    private boolean tablesExist(String condition) throws SQLException
    {
        // The count compared by T.TS = n is ignored here. The condition holds when H2's table
        // metadata finds each name given in OBJECT_ID(N'...'), whereas SQL Server compares the
        // COUNT of matching sys.objects rows with n.
        Matcher m = OBJECT_ID.matcher(condition);
        while (m.find())
        {
            try (ResultSet rs = mDb.getMetaData().getTables(null, null, m.group(1), null))
            {
                if (!rs.next())
                    return false;
            }
        }
        return true;
    }

    /** The end of a plain statement: ';' or a top-level IF, BEGIN, ELSE or END (not a CASE's END). */
    private static int statementEnd(String sql, int pos)
    {
        int parens = 0, cases = 0;
        int i = pos;
        while (i < sql.length())
        {
            char c = sql.charAt(i);
            if (c == '\'' || c == '[')
            {
                i = sql.indexOf(c == '[' ? ']' : '\'', i + 1) + 1;
                if (i == 0)
                    return sql.length();
                continue;
            }
            if (c == ';' && parens == 0)
                return i;
            if (c == '(')
                parens++;
            else if (c == ')')
                parens--;
            if (Character.isLetter(c) && (i == 0 || !isWordChar(sql.charAt(i - 1))))
            {
                int j = i;
                while (j < sql.length() && isWordChar(sql.charAt(j)))
                    j++;
                String word = sql.substring(i, j).toUpperCase();
                if (word.equals("CASE"))
                    cases++;
                else if (word.equals("END") && cases > 0)
                    cases--;
                else if (parens == 0 && (word.equals("IF") || word.equals("BEGIN") || word.equals("ELSE") || word.equals("END")))
                    return i;
                i = j;
                continue;
            }
            i++;
        }
        return i;
    }

    /** H2 spellings of what the app's T-SQL uses and H2 lacks. */
    static String translate(String sql)
    {
        sql = SERVER_TABLE.matcher(sql).replaceAll("[$1]");
        sql = BIT_AND.matcher(sql).replaceAll("BITAND($1, $2)");
        sql = ISNULL_EMPTY.matcher(sql).replaceAll("COALESCE(CAST($1 AS VARCHAR), '')");
        Matcher m;
        // Every CONVERT(VARCHAR(n), value, style) becomes FORMATDATETIME with the fixed pattern
        // 'yyyy-MM-dd HH:mm:ss'. Both the style argument and the length n are ignored. In SQL
        // Server, only some styles give that form, and VARCHAR(n) cuts the text, so
        // CONVERT(VARCHAR(10), date, 120) gives only the date part.
        while ((m = CONVERT.matcher(sql)).find())
        {
            // CONVERT(VARCHAR(n), value, style) -> FORMATDATETIME(value, 'yyyy-MM-dd HH:mm:ss')
            int depth = 0, comma = -1, i = m.end();
            for (; i < sql.length(); i++)
            {
                char c = sql.charAt(i);
                if (c == '(')
                    depth++;
                else if (c == ')' && depth-- == 0)
                    break;
                else if (c == ',' && depth == 0 && comma < 0)
                    comma = i;
            }
            String value = sql.substring(m.end(), comma < 0 ? i : comma);
            sql = sql.substring(0, m.start()) + "FORMATDATETIME(" + value + ", 'yyyy-MM-dd HH:mm:ss')" + sql.substring(i + 1);
        }
        return sql;
    }

    private static int skipSpace(String sql, int pos)
    {
        while (pos < sql.length() && (Character.isWhitespace(sql.charAt(pos)) || sql.charAt(pos) == ';'))
            pos++;
        return pos;
    }

    private static boolean isWord(String sql, int pos, String word)
    {
        int end = pos + word.length();
        return sql.regionMatches(true, pos, word, 0, word.length())
                && (end == sql.length() || !isWordChar(sql.charAt(end)));
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@';
    }

    /** The XML of a .NET DataSet written with its schema: one element per row, one per non-null value. */
    static final class DataSet
    {
        private final StringBuilder mSchema = new StringBuilder();
        private final StringBuilder mRows = new StringBuilder();
        private int mTables;
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        void add(ResultSet rs) throws SQLException
        {
            String table = mTables == 0 ? "Table" : "Table" + mTables;
            mTables++;
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            mSchema.append("<xs:element name=\"").append(table).append("\"><xs:complexType><xs:sequence>");
            for (int i = 0; i < names.length; i++)
            {
                String label = meta.getColumnLabel(i + 1);
                names[i] = label == null || label.isEmpty() ? "Column" + (i + 1) : label;
                mSchema.append("<xs:element name=\"").append(names[i]).append("\" type=\"xs:")
                        .append(xsType(meta.getColumnType(i + 1))).append("\" minOccurs=\"0\" />");
            }
            mSchema.append("</xs:sequence></xs:complexType></xs:element>");
            while (rs.next())
            {
                mRows.append("<").append(table).append(">");
                for (int i = 0; i < names.length; i++)
                {
                    String value = text(rs, i + 1, meta.getColumnType(i + 1));
                    if (value != null)
                        mRows.append("<").append(names[i]).append(">").append(escape(value))
                                .append("</").append(names[i]).append(">");
                }
                mRows.append("</").append(table).append(">");
            }
        }

        byte[] toBytes()
        {
            String xml = "<NewDataSet><xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                    + " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\">"
                    + "<xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\"><xs:complexType>"
                    + "<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">" + mSchema
                    + "</xs:choice></xs:complexType></xs:element></xs:schema>" + mRows + "</NewDataSet>";
            return xml.getBytes(StandardCharsets.UTF_8);
        }

        private String text(ResultSet rs, int column, int type) throws SQLException
        {
            switch (type)
            {
                // Dates are written with a space and no zone offset, unlike a .NET DataSet's own
                // XML, which writes xs:dateTime values in ISO form with a 'T' between date and
                // time.
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                case Types.DATE:
                    java.sql.Timestamp time = rs.getTimestamp(column);
                    return time == null ? null : mDateFormat.format(time);
                case Types.BOOLEAN:
                case Types.BIT:
                    boolean flag = rs.getBoolean(column);
                    return rs.wasNull() ? null : String.valueOf(flag);
                default:
                    return rs.getString(column);
            }
        }

        private static String xsType(int type)
        {
            switch (type)
            {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return "int";
                case Types.BIGINT:
                    return "long";
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return "decimal";
                case Types.BOOLEAN:
                case Types.BIT:
                    return "boolean";
                case Types.TIMESTAMP:
                case Types.DATE:
                    return "dateTime";
                default:
                    return "string";
            }
        }

        private static String escape(String value)
        {
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
