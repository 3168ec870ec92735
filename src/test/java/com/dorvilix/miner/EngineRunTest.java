/*
 * Runs small worksheets end to end and checks the files they write or the errors they report.
 * Several tests build Read Text File, one engine node and optionally Write Text File through run,
 * save that as a worksheet, batch-run it and compare the CSV text. Others wire a second input by
 * hand or drive the engine with messages so that a node can run again on changed input. A few put
 * a CNKBuf and a single proc into a CNKPipeline directly to check row caps and error texts. The
 * engine is chosen once for the class before any test runs.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.cnkjava.CNKProcSplusTransform;

/**
 * Runs small worksheets on the batch path (BatchManager: createEngineNetworkManager,
 * saveGuiNetwork, runToHereInThisThread) through the data engine stand-in, whose native shim is
 * looked for in cnk.library.dir (default target/native, built by stubs/native/build.sh).
 */
public class EngineRunTest {

    /**
     * The input holds a quoted name with a comma in it, a negative number large enough to be
     * grouped, and a row with an empty x, so every output shows quoting, "-2,000" grouping and an
     * empty cell.
     */
    private static final String INPUT = "name,x,kind\n\"b, c\",1.5,u\na,-2000,v\nz,,u\n";

    /**
     * Each test gets a fresh folder; newFile and newFolder refuse a name that already exists, so a
     * test can call run, which makes "in.csv" and "wsd", only once.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Runs once, before any test, so every worksheet and pipeline below uses the engine picked
     * here.
     */
    @BeforeClass
    public static void setUpEngine() throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
    }

    @Test
    public void readFilterColumnsWriteGivesTheKeptColumns() throws Exception {
        XTProps filter = new XTProps();
        // Excluding "kind" leaves name and x, in their input order.
        filter.set(FilterColumnsEngineNode.EXCLUDE_COLUMNS_ATTRIBUTE_TAG, "kind", "true");
        File out = new File(m_tmp.getRoot(), "out.csv");

        boolean errors = run(FilterColumnsEngineNode.class, filter, out);

        // The batch log is the failure message, so a failed run shows why it failed.
        assertEquals(BatchManager.getLastBatchOutput(), false, errors);
        // Strings are quoted, 1.5 is written bare, -2000 is written grouped and quoted, and the
        // missing x leaves nothing after the comma; CRLF is folded to LF so the check does not
        // depend on the line separator.
        assertEquals("\"name\",\"x\"\n\"b, c\",1.5\n\"a\",\"-2,000\"\n\"z\",\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    @Test
    public void sortOrdersTheRows() throws Exception {
        XTProps sort = new XTProps();
        // Props for the sort column sit under the path COLUMN_TO_SORT tag / column name /
        // attribute: x ascending here, and NAN set to "false" on the next line.
        sort.set(new String[] {SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG, "x", SortEngineNode.ASCENDING_ATTRIBUTE_TAG}, "true");
        sort.set(new String[] {SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG, "x", SortEngineNode.NAN_ATTRIBUTE_TAG}, "false");
        File out = new File(m_tmp.getRoot(), "out.csv");

        boolean errors = run(SortEngineNode.class, sort, out);

        assertEquals(BatchManager.getLastBatchOutput(), false, errors);
        // Ascending x gives -2000 (a) and then 1.5 (b, c); the row with no x, z, is written last.
        assertEquals("\"name\",\"x\",\"kind\"\n\"a\",\"-2,000\",\"v\"\n\"b, c\",1.5,\"u\"\n\"z\",,\"u\"\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    /** A single input row has no row to compare with and is written, not dropped. */
    @Test
    public void duplicatedKeepsASingleRow() throws Exception {
        File out = new File(m_tmp.getRoot(), "out.csv");

        // A one-row input replaces INPUT, so there is no second row to be a duplicate of.
        boolean errors = run(DuplicatedEngineNode.class, new XTProps(), out, "name,x\na,1\n");

        assertEquals(BatchManager.getLastBatchOutput(), false, errors);
        // The node appends a DUPLICATED column, and the lone row gets "false".
        assertEquals("\"name\",\"x\",\"DUPLICATED\"\n\"a\",1,\"false\"\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    /** Match compares a string key of input 1 with a categorical key of input 2 by its text. */
    @Test
    public void matchFindsStringKeysAmongCategoricalKeys() throws Exception {
        File in1 = m_tmp.newFile("keys.csv");
        File in2 = m_tmp.newFile("table.csv");
        Files.write(in1.toPath(), "k\nb\na\nc\n".getBytes(StandardCharsets.UTF_8));
        Files.write(in2.toPath(), "k\na\nc\n".getBytes(StandardCharsets.UTF_8));
        XTProps read1 = ExpressionNetworkRunner.readTextProps(in1);
        // Only input 1's key is forced to string; input 2 keeps the type the reader gives it.
        read1.set(new String[] {ReadOtherFileEngineNode.COLUMNS_TAG, "k", ReadOtherFileEngineNode.DATATYPE_TAG},
                  XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        File out = new File(m_tmp.getRoot(), "out.csv");

        boolean errors = ExpressionNetworkRunner.runTwoInputs(m_tmp.newFolder("wsd"), read1,
                                                              ExpressionNetworkRunner.readTextProps(in2),
                                                              MatchEngineNode.class.getName(), new XTProps(), out);

        assertEquals(BatchManager.getLastBatchOutput(), false, errors);
        // MATCHED holds the 1-based row in input 2: b is not there and is empty, a is row 1, and c
        // is row 2.
        assertEquals("\"MATCHED\"\n\n1\n2\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    /** Every-N sampling of 4 rows from 10 (blocks of 2) writes 4 rows, not 5. */
    @Test
    public void everyNRowsSampleKeepsTheRequestedSize() throws Exception {
        XTProps sample = new XTProps();
        // Every-N-rows sampling with the size given as a row count of 4, out of 10 input rows.
        sample.set(SampleRowsEngineNode.SAMPLE_METHOD_ATTRIBUTE_TAG, SampleRowsEngineNode.EVERY_N_ROWS_ATTRIBUTE_TAG);
        sample.set(SampleRowsEngineNode.SAMPLE_SIZE_ATTRIBUTE_TAG, SampleRowsEngineNode.NUM_ROWS_ATTRIBUTE_TAG);
        sample.set(SampleRowsEngineNode.ROWS_SAMPLE_SIZE_ATTRIBUTE_TAG, "4");
        File out = new File(m_tmp.getRoot(), "out.csv");

        boolean errors = run(SampleRowsEngineNode.class, sample, out, "x\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n");

        assertEquals(BatchManager.getLastBatchOutput(), false, errors);
        // Five lines means the header plus exactly 4 sampled rows.
        assertEquals(5, Files.readAllLines(out.toPath()).size());
    }

    /** Partial Match finds numeric keys equal in both inputs. */
    @Test
    public void partialMatchFindsEqualNumericKeys() throws Exception {
        File in1 = m_tmp.newFile("keys.csv");
        File in2 = m_tmp.newFile("table.csv");
        Files.write(in1.toPath(), "k\n2\n1\n3\n".getBytes(StandardCharsets.UTF_8));
        Files.write(in2.toPath(), "k\n1\n3\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(m_tmp.getRoot(), "out.csv");

        boolean errors = ExpressionNetworkRunner.runTwoInputs(m_tmp.newFolder("wsd"), ExpressionNetworkRunner.readTextProps(in1),
                                                              ExpressionNetworkRunner.readTextProps(in2),
                                                              PartialMatchEngineNode.class.getName(), new XTProps(), out);

        assertEquals(BatchManager.getLastBatchOutput(), false, errors);
        // Key 2 is not in input 2 and is left empty; key 1 is found at row 1 and key 3 at row 2.
        assertEquals("\"MATCHED\"\n\n1\n2\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    /** A second run of the same Partial Match node checks the neighbours in its new input 2. */
    @Test
    public void partialMatchRerunChecksTheNewNeighbours() throws Exception {
        File in1 = m_tmp.newFile("keys.csv");
        File in2 = m_tmp.newFile("table.csv");
        Files.write(in1.toPath(), "k\nab\n".getBytes(StandardCharsets.UTF_8));
        Files.write(in2.toPath(), "k\nabc\nxyz\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(m_tmp.getRoot(), "out.csv");
        XTProps read1 = ExpressionNetworkRunner.readTextProps(in1);
        XTProps read2 = ExpressionNetworkRunner.readTextProps(in2);
        // The props path for column k's data type; both readers read k as a string so "ab" is
        // compared with the other keys as text.
        String[] type = {ReadOtherFileEngineNode.COLUMNS_TAG, "k", ReadOtherFileEngineNode.DATATYPE_TAG};
        read1.set(type, XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        read2.set(type, XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), read1, null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "2", ReadTextFileEngineNode.class.getName(), read2, null, 0, 1);
        // Node 3 takes two inputs; addLink feeds "1" into it, and the link into its input 1 is
        // built by hand below from output 0 of node 2.
        ExpressionNetworkRunner.addNode(net, "3", PartialMatchEngineNode.class.getName(), new XTProps(), null, 2, 1);
        ExpressionNetworkRunner.addNode(net, "4", WriteTextFileEngineNode.class.getName(), ExpressionNetworkRunner.writeTextProps(out), null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "3");
        XTNetwork.LinkInfo second = new XTNetwork.LinkInfo();
        second.setFromInfo("2", 0);
        second.setToInfo("3", 1);
        net.addFlatLink(second);
        ExpressionNetworkRunner.addLink(net, "3", "4");
        // The application is initialised before the first message, which creates the engine
        // network manager for a fresh worksheet folder and returns the id that addresses every
        // later message.
        MinerApp.init(false);
        String id = (String) GuiMessageHandler.sendMessageToEngine("", "", "createEngineNetworkManager",
                                                                   new Object[] {m_tmp.newFolder("wsd").getAbsolutePath(), "", Boolean.FALSE});
        GuiMessageHandler.sendMessageToEngine(id, "", "saveGuiNetwork", new Object[] {net});
        // Running to node 4, the writer, runs the whole chain.
        Vector last = new Vector(Collections.singleton("4"));
        GuiMessageHandler.sendMessageToEngine(id, "", "runToHereInThisThread", new Object[] {last});

        // Input 2 now holds "abc" and "abd". The reader of input 2, the match and the writer are
        // invalidated so the second run computes them again from the new file, while reader 1
        // stays valid.
        Files.write(in2.toPath(), "k\nabc\nabd\n".getBytes(StandardCharsets.UTF_8));
        for (String node : new String[] {"2", "3", "4"})
            GuiMessageHandler.sendMessageToEngine(id, "", "invalidateNode", new Object[] {node});
        GuiMessageHandler.sendMessageToEngine(id, "", "runToHereInThisThread", new Object[] {last});
        // The worksheet is closed only after both runs, before the output file is read.
        GuiMessageHandler.sendMessageToEngine("", "", "closeWorksheet", new Object[] {id});

        // "ab" starts both "abc" and "abd", so it is left unmatched.
        assertEquals("\"MATCHED\"\n\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    @Test
    public void modelNodeFailsAsNotAvailable() throws Exception {
        XTProps rules = new XTProps();
        // Makes "kind" the item column of the association rules node.
        rules.set(AssocRulesEngineNode.ITEM_COLUMNS_TAG, "kind", "");
        // A null output file means no writer is added and node 2 is the last node of the run.
        boolean errors = run(AssocRulesEngineNode.class, rules, null);

        // The run must fail, and its log must say that the rules proc is not available.
        assertTrue(errors);
        assertTrue(BatchManager.getLastBatchOutput(),
                   BatchManager.getLastBatchOutput().contains("CNKProcAssocRules is not available in this engine"));
    }

    /** A file reader capped by setMaxRows (engine example 8) stops after that many rows. */
    @Test
    public void fileReaderStopsAtMaxRows() throws Exception {
        File in = m_tmp.newFile("rows.csv");
        Files.write(in.toPath(), INPUT.getBytes(StandardCharsets.UTF_8));
        CNKBuf buf = new CNKBuf(10, 3);
        CNKProcFile rdr = CNKProcFile.createFileReader(buf, 5, in.getAbsolutePath(), "ASCII");
        // INPUT has three data rows, so a total of 2 shows the cap stopped the reader.
        rdr.setMaxRows(2);

        assertEquals(2, runPipeline(buf, rdr).getTotalNumRows());
    }

    /** An engine variable reader (engine example 5) has no input and reports that it is not available. */
    @Test
    public void variableReaderFailsAsNotAvailable() throws Exception {
        CNKBuf buf = new CNKBuf(10, 3);
        CNKProc rdr = CNKProcSplusTransform.createSplusVarReader(buf, 5, "fuel.frame");

        runPipeline(buf, rdr);

        // The failure is recorded on the proc; runPipeline itself returns normally.
        assertTrue(rdr.hasError());
        assertEquals("CNKProcSplusTransform is not available in this engine", rdr.getError());
    }

    /** A Java transform whose blob the column's handler cannot write reports it, not a lost blob. */
    @Test
    public void javaTransformReportsABlobItCannotWrite() throws Exception {
        CNKBuf buf = new CNKBuf(10, 1);
        buf.setColumnType(0, "blob");
        // Row 0 of the blob column gets a plain Object and one row is released, so writing it
        // fails and the error names output 0, column 0.
        CNKProcJavaTransform proc = new CNKProcJavaTransform(p -> {
            p.getChunkOutputColumnBlobs(0, 0)[0] = new Object();
            p.setChunkOutputReleaseRows(0, 1);
            p.setChunkDone(true);
        });
        proc.setOutbuf(buf);
        proc.setOutputNumRows(10);

        runPipeline(buf, proc);

        assertEquals("error writing blob data for output=0, column=0", proc.getError());
    }

    /** A negative index with no rows keeps every row of the data, and with them their blobs. */
    @Test
    public void emptyNegativeIndexKeepsTheBlobs() throws Exception {
        File index = m_tmp.newFile("index.csv");
        Files.write(index.toPath(), "i\n".getBytes(StandardCharsets.UTF_8));
        XTProps negative = new XTProps();
        // A negative index drops the rows it lists; the index file has a header and no rows, so
        // nothing is dropped.
        negative.set(BDLIndexRetrievalEngineNode.INDEX_TYPE_ATTRIBUTE_TAG, BDLIndexRetrievalEngineNode.NEG_ATTRIBUTE_TAG);
        XTNetwork net = new XTNetwork();
        // Node 1 is TwoBlobRows, a source with no inputs that writes two blob rows.
        ExpressionNetworkRunner.addNode(net, "1", TwoBlobRows.class.getName(), new XTProps(), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "2", ReadTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.readTextProps(index), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "3", BDLIndexRetrievalEngineNode.class.getName(), negative, null, 2, 1);
        ExpressionNetworkRunner.addLink(net, "1", "3");
        XTNetwork.LinkInfo second = new XTNetwork.LinkInfo();
        second.setFromInfo("2", 0);
        second.setToInfo("3", 1);
        net.addFlatLink(second);
        net.setLastUsedID("3");
        File worksheet = new File(m_tmp.getRoot(), "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());
        File wsd = m_tmp.newFolder("wsd");

        // The whole worksheet is batch-run into wsd, where each node's output is kept as
        // "<node>-<output>.dbf".
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), wsd.getAbsolutePath(), null, false, "all", "all");

        assertEquals(BatchManager.getLastBatchOutput(), false, BatchManager.getLastBatchHasErrors());
        // Byte-equal data files for node 1 and node 3 show every row, blobs included, passed
        // through unchanged.
        assertArrayEquals(Files.readAllBytes(new File(wsd, "1-0.dbf").toPath()),
                          Files.readAllBytes(new File(wsd, "3-0.dbf").toPath()));
    }

    /** A Java transform node that writes two rows of one blob column. */
    public static class TwoBlobRows extends EngineNode implements CNKProcJavaTransformExec {
        public CNKProc procCreate() throws Exception {
            // The transform calls back into execute of this node.
            return new CNKProcJavaTransform(this);
        }

        public XTMetaData calculateOutputMetaData(int outputNum) {
            try {
                // A single blob column "obj" whose objects are Strings; the checked exception is
                // wrapped because this method declares none.
                XTMetaData md = new XTMetaData();
                md.appendBlobDataField("obj", "java.lang.String");
                return md;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        public void execute(CNKProcJavaTransform proc) {
            // Fills rows 0 and 1 of column 0 of output 0, releases both rows and marks the chunk
            // done.
            Object[] blobs = proc.getChunkOutputColumnBlobs(0, 0);
            blobs[0] = "a";
            blobs[1] = "b";
            proc.setChunkOutputReleaseRows(0, 2);
            proc.setChunkDone(true);
        }
    }

    /** Runs a pipeline of one buffer and its writer until no proc is ready; returns the buffer. */
    private static CNKBuf runPipeline(CNKBuf buf, CNKProc proc) {
        // The buffer is added before the proc that writes to it, and init comes before run.
        CNKPipeline pip = new CNKPipeline();
        pip.add(buf);
        pip.add(proc);
        pip.init();
        pip.run(0, false, 0);
        return buf;
    }

    /**
     * Runs Read Text File -> node [-> Write Text File to out, when out is given] and returns
     * whether the run had errors.
     */
    private boolean run(Class node, XTProps nodeProps, File out) throws Exception {
        // Uses the shared INPUT as the file read by node 1.
        return run(node, nodeProps, out, INPUT);
    }

    private boolean run(Class node, XTProps nodeProps, File out, String input) throws Exception {
        // The input is always named "in.csv", so this helper works once per test.
        File in = m_tmp.newFile("in.csv");
        Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
        XTProps readProps = ExpressionNetworkRunner.readTextProps(in);

        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), readProps, null, 0, 1);
        // Node 2 is the node under test, with one input and one output.
        ExpressionNetworkRunner.addNode(net, "2", node.getName(), nodeProps, null, 1, 1);
        ExpressionNetworkRunner.addLink(net, "1", "2");
        if (out != null) {
            XTProps writeProps = ExpressionNetworkRunner.writeTextProps(out);
            ExpressionNetworkRunner.addNode(net, "3", WriteTextFileEngineNode.class.getName(), writeProps, null, 1, 0);
            ExpressionNetworkRunner.addLink(net, "2", "3");
        }
        // The last used id is the highest node id in the network.
        net.setLastUsedID(out != null ? "3" : "2");
        File worksheet = new File(m_tmp.getRoot(), "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());

        // Every node of the worksheet is run into a new "wsd" folder; the error flag of that run
        // is the result.
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), m_tmp.newFolder("wsd").getAbsolutePath(),
                                             null, false, "all", "all");
        return BatchManager.getLastBatchHasErrors();
    }
}
