package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Filter Rows node in a Read Text File -> Filter Rows -> Write Text File network.
 */
public class FilterRowsEngineNodeTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    // the third row gives NA (NA & TRUE); the fifth gives FALSE (NA & FALSE)
    private static final String INPUT = "age,sex\n40,F\n20,F\n,F\n50,M\n,M\n35,F\n";

    private List<String[]> filter(ExpressionNetworkRunner runner, boolean includeRows)
        throws Exception {
        XTProps props = new XTProps();
        // NA combines in three-valued logic: NA & TRUE is NA, and NA & FALSE is FALSE.
        props.set(FilterRowsEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, "age > 30 & sex == \"F\"");
        // True keeps rows that give TRUE and false keeps rows that give FALSE; rows that give NA
        // are dropped either way.
        props.set(FilterRowsEngineNode.INCLUDE_ROWS_ATTRIBUTE_TAG, includeRows);
        return runner.run(INPUT, FilterRowsEngineNode.class.getName(), props);
    }

    @Test
    public void selectKeepsTrueRowsAndDropsNARows() throws Exception {
        ExpressionNetworkRunner runner = new ExpressionNetworkRunner(m_folder.getRoot());
        List<String[]> rows = filter(runner, true);
        // The header and the rows 40/F and 35/F.
        assertEquals(3, rows.size());
        assertEquals(40.0, Double.parseDouble(rows.get(1)[0]), 0.0);
        assertEquals("F", rows.get(1)[1]);
        assertEquals(35.0, Double.parseDouble(rows.get(2)[0]), 0.0);
        // Only the row with no age and sex F gives NA, so one row is reported as excluded.
        assertTrue(runner.getBatchOutput(), runner.getBatchOutput().contains(
            "1 input rows excluded because qualifier evaluated to NA"));
    }

    @Test
    public void excludeKeepsFalseRowsAndStillDropsNARows() throws Exception {
        List<String[]> rows = filter(new ExpressionNetworkRunner(m_folder.getRoot()), false);
        // 20/F, 50/M and the row with no age and sex M, which is FALSE rather than NA
        assertEquals(4, rows.size());
        assertEquals(20.0, Double.parseDouble(rows.get(1)[0]), 0.0);
        assertEquals(50.0, Double.parseDouble(rows.get(2)[0]), 0.0);
        assertEquals("M", rows.get(3)[1]);
    }
}
