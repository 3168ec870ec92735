package com.dorvilix.miner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the headless batch path (BatchManager) on a worksheet
 * Read Text File -> one transform node -> Write Text File, and reads back the written file.
 * Uses the engine stand-in, whose native shim is looked for in cnk.library.dir (default
 * target/native, where stubs/native/build.sh puts it). Its static methods build and set up such
 * runs for other tests.
 */
public class ExpressionNetworkRunner {
    private final File m_dir;
    private String m_batchOutput = "";

    /**
     * Sets up the home and library folders here, so a runner can be used without calling
     * useEngineStandIn first.
     */
    ExpressionNetworkRunner(File dir) throws IOException {
        m_dir = dir;
        useEngineStandIn();
    }

    /** Points the batch path at a home folder and at the engine stand-in's libraries. */
    public static void useEngineStandIn() throws IOException {
        // the application is set up once per JVM, so its home must outlive one test's folder
        if (System.getProperty("sprime.home") == null)
            System.setProperty("sprime.home", Files.createTempDirectory("sprime").toFile().getAbsolutePath());
        // Set only when absent, so a -D value given to the JVM wins; the default is resolved
        // against the working directory.
        if (System.getProperty("cnk.library.dir") == null)
            System.setProperty("cnk.library.dir", new File("target/native").getAbsolutePath());
    }

    /**
     * Runs the network and returns the rows of the output file, the header row first, each
     * field unquoted.
     */
    List<String[]> run(String inputCsv, String transformEngineClass, XTProps transformProps)
        throws Exception {
        return run(inputCsv, transformEngineClass, transformProps, null);
    }

    /** The same with a fitted model for the node (as a Predict node holds one). */
    List<String[]> run(String inputCsv, String transformEngineClass, XTProps transformProps,
                       XTNetwork.ModelInfo model) throws Exception {
        File in = new File(m_dir, "in.csv");
        File out = new File(m_dir, "out.csv");
        File worksheet = new File(m_dir, "net.imw");
        // With US_ASCII, any character outside ASCII is written as '?'.
        Files.write(in.toPath(), inputCsv.getBytes(StandardCharsets.US_ASCII));
        // Otherwise an output left by an earlier run in the same folder would be read back if this
        // run wrote nothing.
        out.delete();

        XTProps readProps = readTextProps(in);
        XTProps writeProps = writeTextProps(out);

        XTNetwork net = new XTNetwork();
        // Node ids must be integers, since addNode places each node at 100 times its id.
        addNode(net, "1", ReadTextFileEngineNode.class.getName(), readProps, null, 0, 1);
        addNode(net, "2", transformEngineClass, transformProps, model, 1, 1);
        addNode(net, "3", WriteTextFileEngineNode.class.getName(), writeProps, null, 1, 0);
        addLink(net, "1", "2");
        addLink(net, "2", "3");
        net.setLastUsedID("3");
        net.saveToFile(worksheet.getAbsolutePath());

        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), m_dir.getAbsolutePath(),
                                             null, false, "all", "all");
        m_batchOutput = BatchManager.getLastBatchOutput();
        // The messages go into the failure, so a failing test shows why the run failed.
        if (BatchManager.getLastBatchHasErrors())
            throw new AssertionError("the run had errors:\n" + m_batchOutput);

        return readRows(out);
    }

    /** The rows of a comma delimited file, the header row first, each field unquoted. */
    static List<String[]> readRows(File out) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII)) {
            // The limit -1 keeps trailing empty fields, so "z," gives two fields. Quotes are not
            // parsed, so a field holding a comma comes back as two.
            String[] fields = line.split(",", -1);
            for (int i = 0; i < fields.length; i++)
                fields[i] = fields[i].trim().replace("\"", "");
            rows.add(fields);
        }
        return rows;
    }

    /** The messages of the last run. */
    String getBatchOutput() {
        return m_batchOutput;
    }

    /** The properties of a Read Text File node reading a comma delimited file. */
    public static XTProps readTextProps(File in) throws Exception {
        XTProps props = new XTProps();
        props.set(ReadOtherFileEngineNode.FILEPATH_TAG, in.getAbsolutePath());
        props.set(ReadOtherFileEngineNode.DELIMITER_TAG, ",");
        return props;
    }

    /** The properties of a Write Text File node writing a comma delimited file. */
    public static XTProps writeTextProps(File out) throws Exception {
        XTProps props = new XTProps();
        props.set("filePath", out.getAbsolutePath());
        props.set("delimiter", ",");
        return props;
    }

    /**
     * Runs the worksheet node 1 -> node 2 (the engine classes with their properties) in batch in
     * dir; returns whether the run had errors.
     */
    public static boolean runPair(File dir, String engine1, XTProps props1, String engine2, XTProps props2)
        throws Exception {
        XTNetwork net = new XTNetwork();
        // Node 1 has no input and node 2 no output, so node 2 ends the worksheet.
        addNode(net, "1", engine1, props1, null, 0, 1);
        addNode(net, "2", engine2, props2, null, 1, 0);
        addLink(net, "1", "2");
        net.setLastUsedID("2");
        File worksheet = new File(dir, "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), dir.getAbsolutePath(),
                                             null, false, "all", "all");
        return BatchManager.getLastBatchHasErrors();
    }

    /**
     * Runs the worksheet of two text readers (read1 into port 1, read2 into port 2) -> the engine
     * class with props -> a text writer into out, in batch in dir; returns whether the run had
     * errors.
     */
    public static boolean runTwoInputs(File dir, XTProps read1, XTProps read2, String engine, XTProps props,
                                       File out) throws Exception {
        XTNetwork net = new XTNetwork();
        addNode(net, "1", ReadTextFileEngineNode.class.getName(), read1, null, 0, 1);
        addNode(net, "2", ReadTextFileEngineNode.class.getName(), read2, null, 0, 1);
        // Node 3 takes two inputs.
        addNode(net, "3", engine, props, null, 2, 1);
        addNode(net, "4", WriteTextFileEngineNode.class.getName(), writeTextProps(out), null, 1, 0);
        addLink(net, "1", "3");
        // addLink always links port 0, so the second input's link is built by hand: output 0 of
        // node 2 into input 1 of node 3.
        XTNetwork.LinkInfo second = new XTNetwork.LinkInfo();
        second.setFromInfo("2", 0);
        second.setToInfo("3", 1);
        net.addFlatLink(second);
        addLink(net, "3", "4");
        net.setLastUsedID("4");
        File worksheet = new File(dir, "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), dir.getAbsolutePath(),
                                             null, false, "all", "all");
        return BatchManager.getLastBatchHasErrors();
    }

    /**
     * Names the node "node" plus its id and places it at x = 100 * id, y = 100, so the id must
     * parse as an int. NodeInfo takes the output count before the input count.
     */
    public static void addNode(XTNetwork net, String id, String engineClass, XTProps props,
                               XTNetwork.ModelInfo model, int numInputs, int numOutputs) {
        String name = "node" + id;
        net.addFlatNode(new XTNetwork.NodeInfo(engineClass, "", name, name, "", "", props, null,
                                               model, null, numOutputs, numInputs,
                                               100 * Integer.parseInt(id), 100, id, null, null,
                                               null, null));
    }

    /**
     * Links output 0 of one node to input 0 of the other.
     */
    public static void addLink(XTNetwork net, String fromID, String toID) {
        XTNetwork.LinkInfo link = new XTNetwork.LinkInfo();
        link.setFromInfo(fromID, 0);
        link.setToInfo(toID, 0);
        net.addFlatLink(link);
    }
}
