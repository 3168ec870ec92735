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
        ExpressionNetworkRunner.useEngineStandIn();
        File in1 = write("a.csv", "id,region,income\n1,north,30000\n2,south,35000\n3,east,39000\n4,west,41000\n");
        File in2 = write("b.csv", "id,region,income\n1,north,30000\n2,south,35500\n3,west,39000\n");
        File out = new File(m_tmp.getRoot(), "out.csv");

        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), ExpressionNetworkRunner.readTextProps(in1), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "2", ReadTextFileEngineNode.class.getName(), ExpressionNetworkRunner.readTextProps(in2), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "3", CompareEngineNode.class.getName(), new XTProps(), null, 2, 1);
        ExpressionNetworkRunner.addNode(net, "4", WriteTextFileEngineNode.class.getName(), ExpressionNetworkRunner.writeTextProps(out), null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "3");
        XTNetwork.LinkInfo second = new XTNetwork.LinkInfo();
        second.setFromInfo("2", 0);
        second.setToInfo("3", 1);
        net.addFlatLink(second);
        ExpressionNetworkRunner.addLink(net, "3", "4");
        net.setLastUsedID("4");
        File worksheet = new File(m_tmp.getRoot(), "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), m_tmp.newFolder("wsd").getAbsolutePath(),
                                             null, false, "all", "all");

        assertFalse(BatchManager.getLastBatchOutput(), BatchManager.getLastBatchHasErrors());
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
        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), ExpressionNetworkRunner.readTextProps(input1), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "2", ReadTextFileEngineNode.class.getName(), ExpressionNetworkRunner.readTextProps(input2), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "3", CompareEngineNode.class.getName(), props, null, 2, 1);
        ExpressionNetworkRunner.addNode(net, "4", WriteTextFileEngineNode.class.getName(), ExpressionNetworkRunner.writeTextProps(out), null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "3");
        XTNetwork.LinkInfo second = new XTNetwork.LinkInfo();
        second.setFromInfo("2", 0);
        second.setToInfo("3", 1);
        net.addFlatLink(second);
        ExpressionNetworkRunner.addLink(net, "3", "4");
        net.setLastUsedID("4");
        File worksheet = new File(m_tmp.getRoot(), "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), m_tmp.newFolder("wsd").getAbsolutePath(),
                                             null, false, "all", "all");
        assertFalse(BatchManager.getLastBatchOutput(), BatchManager.getLastBatchHasErrors());
    }

    private File write(String name, String text) throws Exception {
        File f = m_tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
