package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compare on the batch path: two Read Text File nodes -> Compare (its dialog's defaults) ->
 * Write Text File. A row that differs only in a categorical column is flagged as well as one that
 * differs in a number.
 */
public class CompareEngineNodeTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void flagsRowsThatDifferInANumberOrALevel() throws Exception {
        File in1 = write("a.csv", "id,region,income\n1,north,30000\n2,south,35000\n3,east,39000\n4,west,41000\n");
        // b.csv has income 35500 in row 2, region west in row 3, and no row 4.
        File in2 = write("b.csv", "id,region,income\n1,north,30000\n2,south,35500\n3,west,39000\n");
        File out = new File(m_tmp.getRoot(), "out.csv");

        // "true" means the cells are equal. Row 1 matches everywhere and is left out. Row 2
        // differs only in income, row 3 only in region, and row 4 is missing from b.csv, so every
        // column is false.
        run(in1, in2, new XTProps(), out);

        // the failing rows, then the two Summary Row rows (each column has an unequal row)
        assertEquals("\"Row Number\",\"id\",\"region\",\"income\"\n"
                     + "2,\"true\",\"true\",\"false\"\n3,\"true\",\"false\",\"true\"\n4,\"false\",\"false\",\"false\"\n"
                     + ",\"false\",\"false\",\"false\"\n,\"false\",\"false\",\"false\"\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    @Test
    public void keepsAColumnThatOnlyTheSecondInputHas() throws Exception {
        File in1 = write("a.csv", "id,income\n1,30000\n2,35000\n");
        File in2 = write("b.csv", "id,income,region\n1,30000,north\n2,35000,south\n");
        File out = new File(m_tmp.getRoot(), "out.csv");
        // Rows 1 and 2 appear although id and income match, because region is unequal in both.
        run(in1, in2, new XTProps(), out);

        // the union of the columns: region is only in input 2, so every row differs there
        assertEquals("\"Row Number\",\"id\",\"income\",\"region\"\n"
                     + "1,\"true\",\"true\",\"false\"\n2,\"true\",\"true\",\"false\"\n"
                     + ",\"true\",\"true\",\"false\"\n,\"true\",\"true\",\"false\"\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    @Test
    public void summaryRowsOnlyGivesTheTwoSummaryRows() throws Exception {
        File in1 = write("a.csv", "id,income\n1,30000\n2,35000\n");
        File in2 = write("b.csv", "id,income\n1,30000\n2,35500\n");
        File out = new File(m_tmp.getRoot(), "out.csv");
        XTProps props = new XTProps();
        // Summary inputs off and summary row on leave no Row Number column and no per-row lines.
        props.set(CompareEngineNode.SUMMARY_INPUTS_ATTRIBUTE_TAG, false);
        props.set(CompareEngineNode.SUMMARY_ROW_ATTRIBUTE_TAG, true);
        run(in1, in2, props, out);

        // only the two Summary Row rows; income differs in row 2
        assertEquals("\"id\",\"income\"\n\"true\",\"false\"\n\"true\",\"false\"\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    /** Runs input1 (port 1) and input2 (port 2) through a Compare node with props into out. */
    private void run(File input1, File input2, XTProps props, File out) throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        boolean errors = ExpressionNetworkRunner.runTwoInputs(m_tmp.newFolder("wsd"),
                                                              ExpressionNetworkRunner.readTextProps(input1),
                                                              ExpressionNetworkRunner.readTextProps(input2),
                                                              CompareEngineNode.class.getName(), props, out);
        // The batch output is shown as the failure message.
        assertFalse(BatchManager.getLastBatchOutput(), errors);
    }

    private File write(String name, String text) throws Exception {
        File f = m_tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
