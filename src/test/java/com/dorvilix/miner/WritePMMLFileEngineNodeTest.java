/*
 * Builds two worksheets in code, saves each to the temporary folder and runs it in batch. The
 * first fits a naive Bayes model of y from x and has Write PMML File export it. The second reads
 * that PMML back into a Predict node and writes the scored rows to a CSV. The PMML file links the
 * two runs: the same pmmlProps, holding one filePath, configures both the writer and the reader
 * node, and readProps feeds the same input file to both networks. The run helper turns any batch
 * error into a test failure carrying the batch output, so the later file checks only see a run
 * that completed.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Read Text File -> Naive Bayes -> Write PMML File writes the model as PMML through the shipped
 * IMML_to_PMML.xsl; Read PMML File of that file (through PMML_to_IMML.xsl) feeds a Predict node
 * that scores the rows as the fitted model does. The stylesheets are found under sprime.home, so
 * that is the repository's installation folder.
 */
public class WritePMMLFileEngineNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void naiveBayesModelRoundTripsThroughPMML() throws Exception {
        // The relative folder "home" is made absolute against the working directory, so the
        // stylesheets are found only when the test runs from the repository root.
        System.setProperty("sprime.home", new File("home").getAbsolutePath());
        ExpressionNetworkRunner.useEngineStandIn();
        File in = tmp.newFile("in.csv");
        File pmml = new File(tmp.getRoot(), "model.pmml");
        File out = new File(tmp.getRoot(), "out.csv");
        Files.write(in.toPath(), "x,y\na,yes\na,yes\na,no\nb,no\nb,no\n".getBytes(StandardCharsets.US_ASCII));

        XTProps readProps = ExpressionNetworkRunner.readTextProps(in);
        XTProps bayesProps = new XTProps();
        // The role properties sit under a two-level key: the column-roles tag, then the column
        // name.
        bayesProps.set(new String[] {NaiveBayesEngineNode.COLUMN_ROLES_ATTRIBUTE_TAG, "x"}, "independent");
        bayesProps.set(new String[] {NaiveBayesEngineNode.COLUMN_ROLES_ATTRIBUTE_TAG, "y"}, "dependent");
        XTProps pmmlProps = new XTProps();
        // Only filePath is set, and this same object later configures the Read PMML File node, so
        // the writer and the reader share the one path.
        pmmlProps.set("filePath", pmml.getAbsolutePath());

        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), readProps, null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "2", NaiveBayesEngineNode.class.getName(), bayesProps, null, 1, 0);
        // The writer takes its model from node 2 as its model parent and has no data input, so no
        // link is added to it.
        addModelNode(net, "3", WritePMMLFileEngineNode.class.getName(), pmmlProps, "2", 0);
        ExpressionNetworkRunner.addLink(net, "1", "2");
        // Each run passes its network's highest node ID as the last used ID.
        run(net, "3", "write.imw");
        String written = new String(Files.readAllBytes(pmml.toPath()), StandardCharsets.UTF_8);
        // The whole written file is the failure message, so a mismatch shows what was produced.
        assertTrue(written, written.contains("<PMML version=\"4.4\" xmlns=\"http://www.dmg.org/PMML-4_4\">")
                            && written.contains("<BayesOutput fieldName=\"y\">"));

        // as the program sets a Predict node linked to a Naive Bayes model
        XTProps predictProps = new XTProps();
        predictProps.set(PredictEngineNode.MODEL_ALGORITHM_PROPERTY_TAG, PredictEngineNode.NAIVE_BAYES_MODEL_ALGORITHM);
        // Together these three settings give one probability column per category and no agreement
        // column, which fixes the header checked below.
        predictProps.set(new String[] {"newColumns", "probability"}, "true");
        predictProps.set(new String[] {"newColumns", "probabilityFor"}, "allCategories");
        predictProps.set(new String[] {"newColumns", "agreement"}, "false");
        XTProps writeProps = ExpressionNetworkRunner.writeTextProps(out);
        net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), readProps, null, 0, 1);
        // The PMML reader has no model parent and no data input. It is the model parent of the
        // Predict node, whose one data input comes from the text reader.
        addModelNode(net, "2", ReadPMMLFileEngineNode.class.getName(), pmmlProps, null, 0);
        addModelNode(net, "3", PredictEngineNode.class.getName(), predictProps, "2", 1);
        ExpressionNetworkRunner.addNode(net, "4", WriteTextFileEngineNode.class.getName(), writeProps, null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "3");
        ExpressionNetworkRunner.addLink(net, "3", "4");
        run(net, "4", "read.imw");

        // with one added to every count: Pr(yes | a) = (3/7 * 3/3) / (3/7 + 4/7 * 2/4) = 0.6,
        // Pr(yes | b) = (3/7 * 1/3) / (3/7 * 1/3 + 4/7 * 3/4) = 0.25
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII);
        // The header holds only the two probabilities and the class; neither input column appears
        // in the output.
        assertEquals("\"Pr(no)\",\"Pr(yes)\",\"PREDICT.class\"", lines.get(0));
        // The plain comma split works because the numbers are unquoted, and a[1] is Pr(yes) by the
        // header's order.
        String[] a = lines.get(1).split(","), b = lines.get(5).split(",");
        // Pr(yes) = 0.6 beats Pr(no) = 0.4, so the class is yes; for b, 0.25 against 0.75 gives
        // no.
        assertEquals(0.6, Double.parseDouble(a[1]), 1e-9);
        assertEquals("\"yes\"", a[2]);
        assertEquals(0.25, Double.parseDouble(b[1]), 1e-9);
        assertEquals("\"no\"", b[2]);
    }

    /** A node with numInputs data inputs (one output each) that takes its model from modelParent. */
    private static void addModelNode(XTNetwork net, String id, String engineClass, XTProps props,
                                     String modelParent, int numInputs) {
        // The id must be numeric: it is parsed to give 100 times its value to NodeInfo, and it
        // also forms the node name "node" + id.
        net.addFlatNode(new XTNetwork.NodeInfo(engineClass, "", "node" + id, "node" + id, "", "", props,
                                               modelParent, null, null, numInputs, numInputs,
                                               100 * Integer.parseInt(id), 100, id, null, null, null, null));
    }

    private void run(XTNetwork net, String lastID, String name) throws Exception {
        File worksheet = new File(tmp.getRoot(), name);
        // The worksheet is saved before the run because the batch manager reads the network from
        // the file.
        net.setLastUsedID(lastID);
        net.saveToFile(worksheet.getAbsolutePath());
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), tmp.getRoot().getAbsolutePath(),
                                             null, false, "all", "all");
        // BatchManager reports the outcome through static getters of the last batch, so they must
        // be read right after this run.
        if (BatchManager.getLastBatchHasErrors())
            throw new AssertionError("the run had errors:\n" + BatchManager.getLastBatchOutput());
    }
}
