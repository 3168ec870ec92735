/*
 * Checks that BDLManager.parseSQL turns a SQL statement over a described table into the metadata
 * of its result. Each test puts the table description and the statement into a BDLList argument
 * list, calls parseSQL, and converts the first entry of the returned list back into XTMetaData.
 * The tests cover a SELECT with a computed column and a WHERE clause, two columns whose names
 * differ only in case, and a statement that cannot be parsed.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.dorvilix.miner.sql.BigDataCommandInterpreter;

/**
 * BDLManager.parseSQL: SQL statements over tables known by their metadata give the metadata of
 * their results.
 */
public class BDLManagerTest {

    /**
     * Default table: "age" is continuous with the dependent role, "Name" is a string of width 21,
     * and "sex" is categorical with levels F and M counted 3 and 2; the SQL in the first test
     * writes "name" and "People", so that test depends on unquoted names matching regardless of
     * case.
     */
    private static BDLList parse(String sql) throws Exception {
        XTMetaData md = new XTMetaData();
        md.appendContinousDataField("age");
        md.setDataFieldRole("age", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
        md.appendStringDataField("Name", 21);
        md.appendCategoricalDataField("sex", new String[] {"F", "M"});
        md.appendCountsCategories("sex", new String[] {"F", "M"}, new long[] {3, 2});
        return parse(sql, md);
    }

    /**
     * parseSQL reads a list named "sql" of unnamed statement texts and a list named "md" of table
     * metadata keyed by table name, here the single table "people".
     */
    private static BDLList parse(String sql, XTMetaData md) throws Exception {
        BDLList tables = new BDLList(1);
        tables.set(0, "people", BDLList.translateFromXTMetaData(md));
        BDLList statements = new BDLList(1);
        statements.set(0, null, sql);
        BDLList args = new BDLList(2);
        args.set(0, "sql", statements);
        args.set(1, "md", tables);
        return BDLManager.parseSQL(args);
    }

    @Test
    public void selectGivesTheResultColumns() throws Exception {
        String sql = "SELECT sex, name, age * 2 FROM People WHERE age > 30";
        BDLList result = parse(sql);

        // The result entry is named with the full statement text, so a caller can match each
        // result to its statement.
        assertEquals(sql, result.getName(0));
        XTMetaData md = BDLList.translateToXTMetaData(result.getValueBDLList(0));
        assertEquals(3, md.getNumColumns());
        assertEquals("sex", md.ordinalToName(0));
        assertEquals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG, md.getColumnType(0));
        assertEquals("Name", md.ordinalToName(1));
        assertEquals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG, md.getColumnType(1));
        // The string width of 21 comes through from the source column, and the output keeps the
        // stored spelling "Name" even though the statement wrote "name".
        assertEquals(21, md.getStringDataFieldWidth(1));
        assertEquals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG, md.getColumnType(2));
    }

    /** "age" would be stored upper case, as AGE, which another column already is. */
    @Test
    public void namesDifferingOnlyInCaseStayTwoColumns() throws Exception {
        XTMetaData md = new XTMetaData();
        md.appendContinousDataField("age");
        md.appendStringDataField("AGE", 11);

        BDLList result = parse("SELECT \"age\", AGE FROM people", md);

        XTMetaData out = BDLList.translateToXTMetaData(result.getValueBDLList(0));
        assertEquals(2, out.getNumColumns());
        // The quoted column comes first and stays continuous, and the unquoted AGE resolves to the
        // string column, so neither name replaces the other.
        assertEquals("age", out.ordinalToName(0));
        assertEquals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG, out.getColumnType(0));
        assertEquals("AGE", out.ordinalToName(1));
        assertEquals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG, out.getColumnType(1));
    }

    @Test
    public void malformedStatementGivesNoResult() throws Exception {
        // A WHERE with no condition makes parseSQL return the shared noResult object instead of
        // throwing, so assertSame checks for that exact instance.
        assertSame(BigDataCommandInterpreter.noResult, parse("SELECT age FROM people WHERE"));
    }
}
