/*
 * Each test points the nodes at a named in-memory HSQLDB through system properties and opens its
 * own JDBC connection to the same database. That connection lets the read test create the rows the
 * reader node sees, and lets the write test query the rows the writer node made. Both go through
 * ExpressionNetworkRunner.runPair, whose result is true when the batch run had errors.
 * clearSetting removes the properties after each test, so later tests in the JVM do not reach the
 * database.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The native database nodes run in batch against the build's in-memory HSQLDB, which the setting
 * cnk.db.url puts in place of the DB2 or Oracle server: Read DB2 -> Write Text File, and Read Text
 * File -> Write Oracle, first creating the table, then appending to it.
 */
public class NativeDatabaseEngineNodeTest {

    @After
    public void clearSetting() {
        System.clearProperty("cnk.db.url");
        System.clearProperty("cnk.db.user");
    }

    /**
     * Each test passes its own name, so each gets a separate database; the connection uses user SA
     * with an empty password.
     */
    private static Connection useDatabase(String name) throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        String url = "jdbc:hsqldb:mem:" + name;
        System.setProperty("cnk.db.url", url);
        System.setProperty("cnk.db.user", "SA");
        return DriverManager.getConnection(url, "SA", "");
    }

    @Test
    public void readDB2TableNamedInAnotherCase() throws Exception {
        Connection conn = useDatabase("cnkread");
        Statement st = conn.createStatement();
        // a quoted lower-case name: the node's upper-cased PEOPLE finds it only without regard to case
        st.execute("CREATE TABLE \"people\" (name VARCHAR(10), age INTEGER, height DOUBLE, seen TIMESTAMP)");
        // Nulls in name, age and seen are expected to come out as empty fields, the header comes
        // out upper-cased, and timestamps come out as month/day/year.
        st.execute("INSERT INTO \"people\" VALUES ('ann', 31, 1.62, '2001-02-03 04:05:06'), ('bob', NULL, 1.8, NULL),"
                   + " (NULL, 40, 1.75, '1999-12-31 23:59:00')");
        File dir = Files.createTempDirectory("db2read").toFile();
        File out = new File(dir, "out.csv");
        XTProps readProps = new XTProps();
        readProps.set("dbDatabase", "SAMPLE");
        readProps.set("dbTable", "people");

        String reader = ReadNativeDB2DatabaseEngineNode.class.getName();
        String writer = WriteTextFileEngineNode.class.getName();
        XTProps writeProps = ExpressionNetworkRunner.writeTextProps(out);

        boolean errors = ExpressionNetworkRunner.runPair(dir, reader, readProps, writer, writeProps);
        // The batch output is the failure message, so the node's errors show when the run fails.
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII);
        assertEquals(Arrays.asList("\"NAME\",\"AGE\",\"HEIGHT\",\"SEEN\"", "\"ann\",31,1.62,02/03/2001 04:05:06",
                                   "\"bob\",,1.8,", ",40,1.75,12/31/1999 23:59:00"), lines);

        // a missing table stops the node with its error
        readProps.set("dbTable", "nosuch");
        // Deleting the earlier output keeps it from passing for the second run's result.
        out.delete();
        errors = ExpressionNetworkRunner.runPair(dir, reader, readProps, writer, writeProps);
        assertTrue(errors);
        // The message names the table upper-cased, as NOSUCH.
        assertTrue(BatchManager.getLastBatchOutput(), BatchManager.getLastBatchOutput().contains("table NOSUCH is not in the database"));
        conn.close();
    }

    @Test
    public void writeOracleTableThenAppend() throws Exception {
        Connection conn = useDatabase("cnkwrite");
        File dir = Files.createTempDirectory("orawrite").toFile();
        File in = new File(dir, "in.csv");
        // Dates are month/day/year; the second row has an empty score and seen, and the third an
        // empty grade.
        Files.write(in.toPath(), "id,score,grade,seen\n1,2.5,a,01/02/2003 10:20:30\n2,,b,\n3,-4.25,,12/31/1999 23:59:00\n"
                    .getBytes(StandardCharsets.US_ASCII));
        XTProps writeProps = new XTProps();
        writeProps.set("dbServer", "orcl");
        writeProps.set("dbTable", "scores");
        writeProps.set("dbWriteOption", "create");
        String reader = ReadTextFileEngineNode.class.getName();
        String writer = WriteNativeOracleDatabaseEngineNode.class.getName();

        XTProps readProps = ExpressionNetworkRunner.readTextProps(in);
        boolean errors = ExpressionNetworkRunner.runPair(dir, reader, readProps, writer, writeProps);
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        // The append run reads the same file again, so every row is expected twice.
        writeProps.set("dbWriteOption", "append");
        errors = ExpressionNetworkRunner.runPair(dir, reader, readProps, writer, writeProps);
        assertFalse(BatchManager.getLastBatchOutput(), errors);

        StringBuilder rows = new StringBuilder();
        // SCORES works unquoted while "id" needs quotes, so the node made an upper-case table name
        // but kept the column names in lower case.
        ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM SCORES ORDER BY \"id\"");
        while (rs.next())
            rows.append(rs.getDouble(1)).append(' ').append(rs.getObject(2)).append(' ').append(rs.getString(3))
                .append(' ').append(rs.getObject(4, LocalDateTime.class)).append(';');
        // The id read as a double prints as 1.0, empty fields come back null, and LocalDateTime
        // drops zero seconds, as in 1999-12-31T23:59.
        assertEquals("1.0 2.5 a 2003-01-02T10:20:30;1.0 2.5 a 2003-01-02T10:20:30;2.0 null b null;2.0 null b null;"
                     + "3.0 -4.25 null 1999-12-31T23:59;3.0 -4.25 null 1999-12-31T23:59;", rows.toString());
        conn.close();
    }
}
