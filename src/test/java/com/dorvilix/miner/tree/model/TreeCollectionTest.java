/*
 * Checks a tree model in two ways. One test builds a worksheet in code, gives the model XML inline
 * to a Predict node, runs it in batch on four rows and reads the predicted classes from the output
 * CSV. The other loads the same XML from a file into TreeCollection and checks the deviance
 * reduction credited to each independent column. Both tests share the MODEL constant, and its
 * splits and node deviances fix both sets of expected values.
 */
package com.dorvilix.miner.tree.model;

import static org.junit.Assert.assertEquals;

import com.dorvilix.miner.BatchManager;
import com.dorvilix.miner.ExpressionNetworkRunner;
import com.dorvilix.miner.PredictEngineNode;
import com.dorvilix.miner.ReadTextFileEngineNode;
import com.dorvilix.miner.WriteTextFileEngineNode;
import com.dorvilix.miner.XTNetwork;
import com.dorvilix.miner.XTProps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Predict node holding a tree model scores rows: the worksheet Read Text File -> Predict ->
 * Write Text File runs headless with the engine stand-in (native shim in cnk.library.dir, default
 * target/native), so the model XML goes through TreeCollection and TreePredictor as in the
 * program.
 */
public class TreeCollectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** y (levels a, b) from x and c: x < 2.5 gives a; else c in {p, q} gives b, c = r gives a. */
    private static final String MODEL =
        "<IMML version=\"8.0\"><XTMetaData><ColumnDefinitions fieldCount=\"3\">"
        + "<ColumnInfo name=\"x\" type=\"continuous\" role=\"independent\"/>"
        + "<ColumnInfo name=\"c\" type=\"categorical\" role=\"independent\">"
        + "<Level value=\"p\"/><Level value=\"q\"/><Level value=\"r\"/></ColumnInfo>"
        + "<ColumnInfo name=\"y\" type=\"categorical\" role=\"dependent\">"
        + "<Level value=\"a\"/><Level value=\"b\"/></ColumnInfo>"
        + "</ColumnDefinitions></XTMetaData>"
        + "<TreeList modelType=\"classification\"><MiningSchema splitCriterion=\"Gini\"/><TreeModel>"
        + "<Node group=\"0\" score=\"a\" recordCount=\"20\" deviance=\"27.5\" yprob=\"0.55 0.45\">"
        + "<SimplePredicate field=\"x\" operator=\"lessThan\" value=\"2.5\"/>"
        + "<Node group=\"1\" score=\"a\" recordCount=\"10\" deviance=\"6.5\" yprob=\"0.9 0.1\"/>"
        + "<Node group=\"2\" score=\"b\" recordCount=\"10\" deviance=\"12.2\" yprob=\"0.4 0.6\">"
        + "<CompoundPredicate booleanOperator=\"or\">"
        + "<SimplePredicate field=\"c\" operator=\"equal\" value=\"p\"/>"
        + "<SimplePredicate field=\"c\" operator=\"equal\" value=\"q\"/></CompoundPredicate>"
        + "<Node group=\"1\" score=\"b\" recordCount=\"6\" deviance=\"3.0\" yprob=\"0.2 0.8\"/>"
        + "<Node group=\"2\" score=\"a\" recordCount=\"4\" deviance=\"4.5\" yprob=\"0.7 0.3\"/>"
        + "</Node></Node></TreeModel></TreeList></IMML>";

    @Test
    public void predictNodeClassifiesRowsWithTreeModel() throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        File in = tmp.newFile("in.csv");
        File out = new File(tmp.getRoot(), "out.csv");
        File worksheet = new File(tmp.getRoot(), "net.imw");
        // The rows trace as follows. q,1.0 has x below 2.5, so a. p,3.0 and q,4.0 go right and
        // match c in {p, q}, so b. r,3.0 goes right and falls to the last node, so a. The input
        // lists c before x, the reverse of the model's column order.
        Files.write(in.toPath(), "c,x\nq,1.0\np,3.0\nr,3.0\nq,4.0\n".getBytes(StandardCharsets.US_ASCII));

        XTProps readProps = ExpressionNetworkRunner.readTextProps(in);
        XTProps writeProps = ExpressionNetworkRunner.writeTextProps(out);

        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), readProps, null, 0, 1);
        // The Predict node has empty properties and takes its model from the inline ModelInfo, not
        // from a model parent node.
        ExpressionNetworkRunner.addNode(net, "2", PredictEngineNode.class.getName(), new XTProps(),
                new XTNetwork.ModelInfo(MODEL), 1, 1);
        ExpressionNetworkRunner.addNode(net, "3", WriteTextFileEngineNode.class.getName(), writeProps, null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "2");
        ExpressionNetworkRunner.addLink(net, "2", "3");
        // "3" is the network's highest node ID.
        net.setLastUsedID("3");
        net.saveToFile(worksheet.getAbsolutePath());

        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), tmp.getRoot().getAbsolutePath(),
                                             null, false, "all", "all");
        // A batch error fails the test here with the batch output, rather than later through a
        // missing or empty CSV.
        if (BatchManager.getLastBatchHasErrors())
            throw new AssertionError("the run had errors:\n" + BatchManager.getLastBatchOutput());

        List<String> classes = new ArrayList<String>();
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII);
        List<String> header = split(lines.get(0));
        // The class column is found by name, so it may sit anywhere in the output; split strips
        // the quotes the writer puts around values.
        int col = header.indexOf(PredictEngineNode.PREDICT_CLASS_COLUMN_NAME);
        for (int i = 1; i < lines.size(); i++)
            classes.add(split(lines.get(i)).get(col));
        assertEquals(java.util.Arrays.asList("a", "b", "a", "b"), classes);
    }

    /** Tree > Compare Deviance numbers the columns without the dependent one: per tree, the
     *  deviance reduction of x (27.5 - 6.5 - 12.2) and of c (12.2 - 3.0 - 4.5). */
    @Test
    public void varDevValsHoldOneValuePerIndependentColumn() throws Exception {
        File model = tmp.newFile("tree.xml");
        Files.write(model.toPath(), MODEL.getBytes(StandardCharsets.US_ASCII));
        // dev[0] is the row of the one tree. x is credited 27.5 - 6.5 - 12.2 = 8.8 for the root
        // split, and c is credited 12.2 - 3.0 - 4.5 = 4.7 for the split of node group 2, in the
        // model's column order x, c.
        double[][] dev = new TreeCollection(new java.io.FileInputStream(model)).getVarDevVals();
        org.junit.Assert.assertArrayEquals(new double[] {8.8, 4.7}, dev[0], 1e-9);
    }

    private static List<String> split(String line) {
        List<String> fields = new ArrayList<String>();
        // The limit -1 keeps trailing empty fields, so an empty last value still yields a field
        // and indexes stay aligned. Each field is trimmed and stripped of quotes.
        for (String f : line.split(",", -1))
            fields.add(f.trim().replace("\"", ""));
        return fields;
    }
}
