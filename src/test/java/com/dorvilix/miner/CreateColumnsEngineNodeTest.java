/*
 * Checks that a Create Columns node computes new columns in the order their expressions need
 * rather than the order they were added, while the output keeps the added order after the input
 * column.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Create Columns node in a Read Text File -> Create Columns -> Write Text File network.
 */
public class CreateColumnsEngineNodeTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Writes a column's type and expression under its name in the node's new-columns properties;
     * every column added here is continuous.
     */
    private static void addColumn(XTProps props, String name, String expression) {
        String tag = CreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG;
        props.set(new String[] { tag, name, CreateColumnsEngineNode.TYPE_ATTRIBUTE_TAG },
                  XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
        props.set(new String[] { tag, name, CreateColumnsEngineNode.EXPRESSION_ATTRIBUTE_TAG },
                  expression);
    }

    @Test
    public void addsComputedColumnsInDependencyOrder() throws Exception {
        XTProps props = new XTProps();
        // "next" is listed first but reads the new value of "twice" for the same row
        addColumn(props, "next", "getNew(\"twice\") + 1");
        addColumn(props, "twice", "age * 2");
        List<String[]> rows = new ExpressionNetworkRunner(m_folder.getRoot())
            .run("age\n4\n-1.5\n", CreateColumnsEngineNode.class.getName(), props);

        assertArrayEquals(new String[] { "age", "next", "twice" }, rows.get(0));
        assertEquals(3, rows.size());
        // Row 1 has age 4, so twice = 8 and next = 8 + 1 = 9; row 2 has age -1.5, so twice = -3
        // and next = -2.
        assertEquals(9.0, Double.parseDouble(rows.get(1)[1]), 0.0);
        assertEquals(8.0, Double.parseDouble(rows.get(1)[2]), 0.0);
        assertEquals(-2.0, Double.parseDouble(rows.get(2)[1]), 0.0);
        assertEquals(-3.0, Double.parseDouble(rows.get(2)[2]), 0.0);
    }
}
