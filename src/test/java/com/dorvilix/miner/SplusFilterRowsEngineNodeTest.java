package com.dorvilix.miner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A statistics-engine Filter Rows node in a Read Text File -> Filter Rows -> Write Text File
 * network. The statistics engine is not available, so the session cannot start, no engine
 * licence is recorded and the node's run is refused with that message.
 */
public class SplusFilterRowsEngineNodeTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void runReportsThatTheEngineIsNotLicensed() throws Exception {
        XTProps props = new XTProps();
        props.set(SplusFilterRowsEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, "age > 30");
        props.set(SplusFilterRowsEngineNode.INCLUDE_ROWS_ATTRIBUTE_TAG, true);

        String report = null;
        try {
            new ExpressionNetworkRunner(m_folder.getRoot())
                .run("age\n40\n20\n", SplusFilterRowsEngineNode.class.getName(), props);
        } catch (AssertionError runHadErrors) {
            report = runHadErrors.getMessage();
        }
        assertNotNull("the run should have failed", report);
        assertTrue(report, report.contains("not installed.  Cannot execute script."));
        assertFalse(MinerApp.isSplusLicensed());
    }
}
