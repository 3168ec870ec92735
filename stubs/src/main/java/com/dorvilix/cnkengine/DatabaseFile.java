package com.dorvilix.cnkengine;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.miner.EngineStringConverter;

/**
 * Stand-in for the native data engine's database file types of the file proc (file.type
 * NativeDB2, NativeOracle and NativeSybase, which the engine reaches through each database's
 * client library), here reached through JDBC: DB2 with the jcc driver, Oracle with ojdbc, Sybase
 * with jTDS. The system properties cnk.db.url, cnk.db.user and cnk.db.password give the JDBC URL,
 * user and password to use instead of those made from the node's server, database, user and
 * password, so the same nodes run against any database with a JDBC driver on the class path.
 * Reading: the table list (table.name.flag), the preview and metadata mode (column names and types
 * from the result set's metadata) and the run mode (db.table, matched without regard to case, or
 * db.sql; selected columns, row range, sampling). Writing: db.table with db.write.option create,
 * overwrite or append; column types from the input buffer's, values as parameters.
 */
final class DatabaseFile {

    static final String URL_PROPERTY = "cnk.db.url";
    static final String USER_PROPERTY = "cnk.db.user";
    static final String PASSWORD_PROPERTY = "cnk.db.password";

    /** The longest string column the preview reports (a text column of unlimited length). */
    private static final int MAX_PRINT_WIDTH = 1024;
    private static final int BATCH_ROWS = 500;
    private static final int FACTOR_WIDTH = 32;

    // how a result set column is read
    private static final int NUMBER = 0;
    private static final int BOOL = 1;
    private static final int DATE = 2;
    private static final int TEXT = 3;

    private final FileProc m_proc;
    private final List<Integer> m_selected;
    private final Calendar m_utc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    private Connection m_conn = null;
    private Statement m_stmt = null;
    private ResultSet m_rs = null;
    private String[] m_names = new String[0];
    private String[] m_types = new String[0];
    private int[] m_widths = new int[0];
    private int[] m_kinds = new int[0];
    private Object[] m_row = null;
    private final List<String> m_tableNames = new ArrayList<String>();
    private long m_numCases = -1;

    DatabaseFile(FileProc proc, List<Integer> selected) {
        m_proc = proc;
        m_selected = selected;
    }

    /** True for the file types this class reads and writes. */
    static boolean handles(String fileType) {
        return fileType.equals("NativeDB2") || fileType.equals("NativeOracle") || fileType.equals("NativeSybase");
    }

    /** The value of a property this class answers, else null. */
    Object get(String prop, Object a1) {
        if (prop.equals("input.column.count")) return Integer.valueOf(m_names.length);
        if (prop.equals("input.column.name")) return m_names[EngineObject.intArg(a1)];
        if (prop.equals("input.column.type")) return m_types[EngineObject.intArg(a1)];
        if (prop.equals("input.column.print.width")) return Integer.valueOf(m_widths[EngineObject.intArg(a1)]);
        if (prop.equals("preview.read.row")) return Boolean.valueOf(previewReadRow());
        if (prop.equals("preview.read.string")) return toText(previewCell(a1));
        if (prop.equals("preview.read.double")) return Double.valueOf(toDouble(previewCell(a1)));
        if (prop.equals("preview.read.timeDate")) return Long.valueOf(toTime(previewCell(a1)));
        if (prop.equals("table.name.count")) return Integer.valueOf(m_tableNames.size());
        if (prop.equals("table.name.string")) {
            int i = EngineObject.intArg(a1);
            return i >= 0 && i < m_tableNames.size() ? m_tableNames.get(i) : null;
        }
        if (prop.equals("num.cases")) return Long.valueOf(m_numCases);
        return null;
    }

    /** The table list, or the preview query and its metadata. */
    void init() {
        try {
            if (m_proc.storedBoolean("table.name.flag", false))
                listTables();
            else if (m_proc.storedBoolean("read", true) && m_proc.storedBoolean("preview.flag", false)) {
                openQuery();
                readMetaData();
            }
        } catch (SQLException ex) {
            m_proc.addError(message(ex));
            close();
        }
    }

    /** The run: reads the rows into the output buffer, or writes the input buffer's rows. */
    void run() {
        close();
        try {
            if (m_proc.storedBoolean("read", true))
                read();
            else
                write();
        } catch (SQLException ex) {
            m_proc.addError(message(ex));
        } finally {
            close();
        }
    }

    void close() {
        m_row = null;
        try {
            if (m_rs != null)
                m_rs.close();
            if (m_stmt != null)
                m_stmt.close();
        } catch (SQLException ex) {
        }
        m_rs = null;
        m_stmt = null;
        if (m_conn != null) {
            try {
                if (!m_conn.getAutoCommit())
                    m_conn.rollback();
                m_conn.close();
            } catch (SQLException ex) {
            }
            m_conn = null;
        }
    }

    /** The message of a driver's error (which has an SQL state), or of this class's own. */
    private static String message(SQLException ex) {
        String msg = ex.getMessage();
        if (msg == null)
            msg = ex.toString();
        return ex.getSQLState() != null ? "database error: " + msg : msg;
    }

    // ------------------------------------------------------------------
    // connection and tables
    // ------------------------------------------------------------------

    /** The JDBC URL: the setting's, else one made from the node's server and database. */
    private String url() {
        String url = System.getProperty(URL_PROPERTY, "");
        if (url.length() > 0)
            return url;
        String type = m_proc.storedString("file.type", "");
        String server = m_proc.storedString("db.server", "");
        String database = m_proc.storedString("db.database", "");
        if (server.startsWith("jdbc:"))
            return server;
        if (database.startsWith("jdbc:"))
            return database;
        if (type.equals("NativeOracle"))
            return "jdbc:oracle:thin:@" + server;
        if (type.equals("NativeSybase"))
            return "jdbc:jtds:sybase://" + server + (database.length() > 0 ? "/" + database : "");
        // a DB2 database is named alone (a local database) or as host:port/database
        return "jdbc:db2://" + (database.indexOf('/') >= 0 ? database : "localhost:50000/" + database);
    }

    private Connection connect() throws SQLException {
        if (m_conn != null)
            return m_conn;
        String url = url();
        Properties info = new Properties();
        String user = System.getProperty(USER_PROPERTY, m_proc.storedString("db.user", ""));
        String password = System.getProperty(PASSWORD_PROPERTY, m_proc.storedString("db.password", ""));
        if (user.length() > 0)
            info.setProperty("user", user);
        if (password.length() > 0)
            info.setProperty("password", password);
        if (DriverManager.getLoginTimeout() == 0)
            DriverManager.setLoginTimeout(30); // a server that does not answer gives an error, not a hang
        try {
            m_conn = DriverManager.getConnection(url, info);
        } catch (SQLException ex) {
            throw new SQLException("can't connect to " + url + ": " + ex.getMessage(), ex);
        }
        return m_conn;
    }

    private static String currentSchema(Connection conn) {
        try {
            return conn.getSchema();
        } catch (Throwable ex) { // a JDBC 4.0 driver does not have it
            return null;
        }
    }

    /** Tables and views a user reads, not the system's. */
    private static boolean isUserTable(String type) {
        return type != null && !type.startsWith("SYSTEM")
            && (type.contains("TABLE") || type.contains("VIEW") || type.equals("SYNONYM") || type.equals("ALIAS"));
    }

    /** The schema and name, as the database has them, of the table named without regard to case, or null. */
    private String[] findTable(Connection conn, String given) throws SQLException {
        String schema = null;
        String name = given;
        int dot = given.lastIndexOf('.');
        if (dot > 0) {
            schema = given.substring(0, dot);
            name = given.substring(dot + 1);
        }
        String current = currentSchema(conn);
        String[] found = null;
        ResultSet rs = conn.getMetaData().getTables(null, null, "%", null);
        try {
            while (rs.next()) {
                String s = rs.getString("TABLE_SCHEM");
                String t = rs.getString("TABLE_NAME");
                if (t == null || !t.equalsIgnoreCase(name) || !isUserTable(rs.getString("TABLE_TYPE")))
                    continue;
                boolean inSchema = s != null && s.equalsIgnoreCase(schema != null ? schema : current);
                if (schema != null && !inSchema)
                    continue;
                if (found == null || inSchema)
                    found = new String[] {s, t};
                if (inSchema)
                    break;
            }
        } finally {
            rs.close();
        }
        return found;
    }

    /** The tables of the current schema by name, or when there is none, all tables as schema.name. */
    private void listTables() throws SQLException {
        m_tableNames.clear();
        Connection conn = connect();
        String current = currentSchema(conn);
        List<String> all = new ArrayList<String>();
        ResultSet rs = conn.getMetaData().getTables(null, null, "%", null);
        try {
            while (rs.next()) {
                String s = rs.getString("TABLE_SCHEM");
                String t = rs.getString("TABLE_NAME");
                if (t == null || !isUserTable(rs.getString("TABLE_TYPE")))
                    continue;
                if (s != null && s.equalsIgnoreCase(current))
                    m_tableNames.add(t);
                all.add(s == null || s.length() == 0 ? t : s + "." + t);
            }
        } finally {
            rs.close();
        }
        if (m_tableNames.isEmpty())
            m_tableNames.addAll(all);
        if (m_tableNames.isEmpty())
            m_proc.addError("there are no tables in " + url());
    }

    private static String quote(DatabaseMetaData md, String name) throws SQLException {
        String q = md.getIdentifierQuoteString();
        if (q == null || q.trim().length() == 0)
            return name;
        return q + name.replace(q, q + q) + q;
    }

    private static String qualified(DatabaseMetaData md, String[] table) throws SQLException {
        String name = quote(md, table[1]);
        return table[0] == null || table[0].length() == 0 ? name : quote(md, table[0]) + "." + name;
    }

    // ------------------------------------------------------------------
    // reading
    // ------------------------------------------------------------------

    private void openQuery() throws SQLException {
        String sql = m_proc.storedString("db.sql", "").trim();
        String table = m_proc.storedString("db.table", "").trim();
        if (sql.length() == 0 && table.length() == 0)
            throw new SQLException("no table or SQL query is given");
        Connection conn = connect();
        if (sql.length() == 0) {
            String[] found = findTable(conn, table);
            if (found == null)
                throw new SQLException("table " + table + " is not in the database");
            sql = "SELECT * FROM " + qualified(conn.getMetaData(), found);
        }
        conn.setAutoCommit(false); // lets a driver fetch the rows in blocks
        m_stmt = conn.createStatement();
        m_stmt.setFetchSize(1000);
        m_rs = m_stmt.executeQuery(sql);
    }

    private void readMetaData() throws SQLException {
        ResultSetMetaData md = m_rs.getMetaData();
        int n = md.getColumnCount();
        m_names = new String[n];
        m_types = new String[n];
        m_widths = new int[n];
        m_kinds = new int[n];
        for (int i = 0; i < n; i++) {
            String name = md.getColumnLabel(i + 1);
            if (name == null || name.length() == 0)
                name = md.getColumnName(i + 1);
            m_names[i] = name == null || name.length() == 0 ? "V" + (i + 1) : name;
            m_kinds[i] = kind(md, i + 1);
            m_types[i] = m_kinds[i] == DATE ? "timeDate" : m_kinds[i] == TEXT ? "string" : "double";
            int width = md.getColumnDisplaySize(i + 1);
            m_widths[i] = width <= 0 || width > MAX_PRINT_WIDTH ? MAX_PRINT_WIDTH : width;
        }
    }

    private static int kind(ResultSetMetaData md, int col) throws SQLException {
        switch (md.getColumnType(col)) {
        case Types.BIT:
        case Types.BOOLEAN:
            return BOOL;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return NUMBER;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIME_WITH_TIMEZONE:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return DATE;
        default:
        }
        String cls = md.getColumnClassName(col);
        // a driver's own numeric types (e.g. binary floating point) report their Java class
        if (cls != null && (cls.startsWith("java.lang.") || cls.startsWith("java.math."))
            && !cls.equals("java.lang.String") && !cls.equals("java.lang.Object") && !cls.equals("java.lang.Boolean"))
            return NUMBER;
        return TEXT;
    }

    /** The current row's values: Double (NaN for NA) for numbers, Long for dates, String for text. */
    private Object[] readRow() throws SQLException {
        boolean trim = m_proc.storedBoolean("read.trim.string", true);
        boolean emptyIsNA = m_proc.storedBoolean("read.string.na", true);
        Object[] row = new Object[m_kinds.length];
        for (int i = 0; i < row.length; i++) {
            int col = i + 1;
            switch (m_kinds[i]) {
            case NUMBER: {
                double val = m_rs.getDouble(col);
                row[i] = Double.valueOf(m_rs.wasNull() ? CNKObj.getDoubleNA() : val);
                break;
            }
            case BOOL: {
                boolean val = m_rs.getBoolean(col);
                row[i] = Double.valueOf(m_rs.wasNull() ? CNKObj.getDoubleNA() : val ? 1 : 0);
                break;
            }
            case DATE: {
                Timestamp val = m_rs.getTimestamp(col, m_utc);
                row[i] = Long.valueOf(val == null ? CNKObj.getTimeDateNA() : val.getTime());
                break;
            }
            default: {
                String val = m_rs.getString(col);
                if (val != null && trim)
                    val = val.trim();
                row[i] = val == null || (emptyIsNA && val.length() == 0) ? null : val;
            }
            }
        }
        return row;
    }

    private boolean previewReadRow() {
        m_row = null;
        if (m_rs == null)
            return false;
        try {
            if (m_rs.next()) {
                m_row = readRow();
                return true;
            }
        } catch (SQLException ex) {
            m_proc.addError(message(ex));
        }
        close();
        return false;
    }

    private Object previewCell(Object col) {
        int i = EngineObject.intArg(col);
        return m_row != null && i >= 0 && i < m_row.length ? m_row[i] : null;
    }

    private double toDouble(Object val) {
        if (val instanceof Double)
            return ((Double) val).doubleValue();
        if (val instanceof Long)
            return CNKObj.isTimeDateNA(((Long) val).longValue()) ? CNKObj.getDoubleNA() : ((Long) val).doubleValue();
        if (val == null)
            return CNKObj.getDoubleNA();
        EngineStringConverter conv = m_proc.converter();
        return conv != null ? conv.convertStringToDouble((String) val) : Buffer.parseDouble((String) val);
    }

    private long toTime(Object val) {
        if (val instanceof Long)
            return ((Long) val).longValue();
        if (val instanceof Double)
            return Double.isNaN(((Double) val).doubleValue()) ? CNKObj.getTimeDateNA() : ((Double) val).longValue();
        EngineStringConverter conv = m_proc.converter();
        if (val == null || conv == null)
            return CNKObj.getTimeDateNA();
        try {
            return conv.convertStringToDate((String) val);
        } catch (RuntimeException ex) {
            return CNKObj.getTimeDateNA();
        }
    }

    private String toText(Object val) {
        if (val instanceof String)
            return (String) val;
        EngineStringConverter conv = m_proc.converter();
        if (val instanceof Double) {
            double d = ((Double) val).doubleValue();
            if (CNKObj.isDoubleNA(d))
                return CNKObj.getStringNA();
            return conv != null ? conv.convertDoubleToString(d) : Double.toString(d);
        }
        if (val instanceof Long) {
            long t = ((Long) val).longValue();
            if (CNKObj.isTimeDateNA(t))
                return CNKObj.getStringNA();
            return conv != null ? conv.convertDateToString(t) : Long.toString(t);
        }
        return CNKObj.getStringNA();
    }

    private void read() throws SQLException {
        Buffer out = m_proc.outbuf(0);
        if (out == null)
            throw new SQLException("no output buffer");
        out.ensureData();
        openQuery();
        readMetaData();
        int numCols = out.m_data.length;
        RowSampler sampler = new RowSampler(m_proc, new Random(m_proc.storedLong("seed", 0)));
        ColumnData[] staging = out.newStaging(1);
        long rows = 0;
        for (long k = 0; m_rs.next(); k++) {
            int pick = sampler.pick(k);
            if (pick == RowSampler.STOP)
                break;
            if (pick == RowSampler.SKIP)
                continue;
            Object[] row = readRow();
            for (int col = 0; col < numCols; col++) {
                int src = col < m_selected.size() ? m_selected.get(col).intValue() : col;
                Object val = src >= 0 && src < row.length ? row[src] : null;
                if (staging[col].type == ColumnData.DOUBLE)
                    staging[col].d[0] = toDouble(val);
                else if (staging[col].type == ColumnData.TIMEDATE)
                    staging[col].t[0] = toTime(val);
                else
                    out.putString(staging, col, 0, toText(val));
            }
            out.appendRows(staging, 1);
            rows++;
        }
        m_proc.m_rowsDone = rows;
        m_numCases = rows;
    }

    // ------------------------------------------------------------------
    // writing
    // ------------------------------------------------------------------

    private void write() throws SQLException {
        Buffer in = m_proc.inbuf(0);
        if (in == null)
            throw new SQLException("no input buffer");
        in.ensureData();
        String table = m_proc.storedString("db.table", "").trim();
        if (table.length() == 0)
            throw new SQLException("no table name is given");
        String option = m_proc.storedString("db.write.option", "create");
        List<Integer> cols = new ArrayList<Integer>(m_selected);
        if (cols.isEmpty())
            for (int col = 0; col < in.m_data.length; col++)
                cols.add(Integer.valueOf(col));
        for (int k = cols.size() - 1; k >= 0; k--)
            if (in.m_data[cols.get(k).intValue()].type == ColumnData.BLOB) {
                m_proc.addMessage("warning", "column " + in.m_columns.get(cols.get(k).intValue()).name + " holds objects and is not written");
                cols.remove(k);
            }

        Connection conn = connect();
        DatabaseMetaData md = conn.getMetaData();
        String[] found = findTable(conn, table);
        if (found != null && option.equals("create"))
            throw new SQLException("table " + table + " already exists (choose overwrite or append)");
        Statement ddl = conn.createStatement();
        int[] sqlTypes = new int[cols.size()];
        String[] targetCols = new String[cols.size()];
        try {
            if (found != null && option.equals("overwrite")) {
                ddl.executeUpdate("DROP TABLE " + qualified(md, found));
                found = null;
            }
            if (found == null) {
                found = newTableName(md, table);
                StringBuilder sql = new StringBuilder("CREATE TABLE " + qualified(md, found) + " (");
                for (int k = 0; k < cols.size(); k++) {
                    int col = cols.get(k).intValue();
                    targetCols[k] = in.m_columns.get(col).name;
                    sqlTypes[k] = sqlType(in.m_data[col].type);
                    sql.append(k > 0 ? ", " : "").append(quote(md, targetCols[k])).append(' ').append(typeName(md, in, col));
                }
                ddl.executeUpdate(sql.append(')').toString());
            }
            else
                matchColumns(md, found, in, cols, targetCols, sqlTypes);
        } finally {
            ddl.close();
        }

        StringBuilder sql = new StringBuilder("INSERT INTO " + qualified(md, found) + " (");
        for (int k = 0; k < cols.size(); k++)
            sql.append(k > 0 ? ", " : "").append(quote(md, targetCols[k]));
        sql.append(") VALUES (");
        for (int k = 0; k < cols.size(); k++)
            sql.append(k > 0 ? ", ?" : "?");
        conn.setAutoCommit(false);
        PreparedStatement ps = conn.prepareStatement(sql.append(')').toString());
        try {
            for (int row = 0; row < in.m_rowCount; row++) {
                for (int k = 0; k < cols.size(); k++)
                    setValue(ps, k + 1, in, cols.get(k).intValue(), row, sqlTypes[k]);
                ps.addBatch();
                if ((row + 1) % BATCH_ROWS == 0)
                    ps.executeBatch();
            }
            ps.executeBatch();
            conn.commit();
        } finally {
            ps.close();
        }
        m_proc.m_rowsDone = in.m_rowCount;
    }

    /** A new table's schema and name in the case the database keeps unquoted names in. */
    private static String[] newTableName(DatabaseMetaData md, String given) throws SQLException {
        String[] name = new String[2];
        int dot = given.lastIndexOf('.');
        name[0] = dot > 0 ? given.substring(0, dot) : null;
        name[1] = dot > 0 ? given.substring(dot + 1) : given;
        for (int i = 0; i < 2; i++)
            if (name[i] != null) {
                if (md.storesLowerCaseIdentifiers())
                    name[i] = name[i].toLowerCase(Locale.ROOT);
                else if (md.storesUpperCaseIdentifiers())
                    name[i] = name[i].toUpperCase(Locale.ROOT);
            }
        return name;
    }

    /** Finds the table's column of each written column by name, without regard to case. */
    private static void matchColumns(DatabaseMetaData md, String[] table, Buffer in, List<Integer> cols,
                                     String[] targetCols, int[] sqlTypes) throws SQLException {
        List<String> names = new ArrayList<String>();
        List<Integer> types = new ArrayList<Integer>();
        ResultSet rs = md.getColumns(null, table[0], table[1], "%");
        try {
            while (rs.next())
                if (table[1].equals(rs.getString("TABLE_NAME"))) {
                    names.add(rs.getString("COLUMN_NAME"));
                    types.add(Integer.valueOf(rs.getInt("DATA_TYPE")));
                }
        } finally {
            rs.close();
        }
        for (int k = 0; k < cols.size(); k++) {
            String name = in.m_columns.get(cols.get(k).intValue()).name;
            int found = -1;
            for (int i = 0; i < names.size() && found < 0; i++)
                if (names.get(i).equals(name))
                    found = i;
            for (int i = 0; i < names.size() && found < 0; i++)
                if (names.get(i).equalsIgnoreCase(name))
                    found = i;
            if (found < 0)
                throw new SQLException("table " + table[1] + " has no column " + name);
            targetCols[k] = names.get(found);
            sqlTypes[k] = types.get(found).intValue();
        }
    }

    private static int sqlType(int type) {
        switch (type) {
        case ColumnData.DOUBLE:   return Types.DOUBLE;
        case ColumnData.TIMEDATE: return Types.TIMESTAMP;
        default:                  return Types.VARCHAR;
        }
    }

    /** The SQL type of a new column for an input column. */
    private static String typeName(DatabaseMetaData md, Buffer in, int col) throws SQLException {
        ColumnData cd = in.m_data[col];
        if (cd.type == ColumnData.DOUBLE)
            return "DOUBLE PRECISION";
        if (cd.type == ColumnData.TIMEDATE) {
            String product = md.getDatabaseProductName().toLowerCase(Locale.ROOT);
            boolean dateTime = product.contains("sybase") || product.contains("adaptive server")
                || product.contains("microsoft") || product.contains("mysql") || product.contains("mariadb");
            return dateTime ? "DATETIME" : "TIMESTAMP";
        }
        // bytes, not characters: some databases count a VARCHAR's length in bytes; a factor has no
        // width of its own, so it gets room for longer levels that a later append may bring
        int width = cd.type == ColumnData.STRING ? in.m_columns.get(col).stringBytes - 1 : FACTOR_WIDTH;
        for (int row = 0; row < in.m_rowCount; row++)
            if (!cd.isNA(row))
                width = Math.max(width, in.getString(col, row).getBytes(StandardCharsets.UTF_8).length);
        return "VARCHAR(" + Math.max(1, width) + ")";
    }

    private void setValue(PreparedStatement ps, int i, Buffer in, int col, int row, int sqlType) throws SQLException {
        ColumnData cd = in.m_data[col];
        if (cd.isNA(row))
            ps.setNull(i, sqlType);
        else if (cd.type == ColumnData.DOUBLE)
            ps.setDouble(i, cd.d[row]);
        else if (cd.type == ColumnData.TIMEDATE)
            ps.setTimestamp(i, new Timestamp(cd.t[row]), m_utc);
        else
            ps.setString(i, in.getString(col, row));
    }
}
