/*
 * Trains the classification and regression network nodes on one fixed, generated data set. Each
 * test looks up output columns by header name. The first two tests run read, node and write
 * through ExpressionNetworkRunner.run and hold the predictions to accuracy limits. The third
 * builds a five-node worksheet by hand and runs it in batch, so that the fits and the Predict
 * node's output can be compared. It then retrains from the saved model file with zero epochs and
 * expects the same fits. props fixes the seed and data() fixes its random source, so repeated runs
 * see the same inputs.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Classification and Regression Neural Network nodes on the batch network path (read text ->
 * node -> write text), trained by the engine stand-in's CNKProcNNet and predicted by its
 * CNKProcNNetPredict.
 */
public class NeuralNetworkEngineNodeTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** Node properties as NeuralNetworkDialog saves them. */
    private static XTProps props(String dep, String method, int epochs) throws Exception {
        // x1 and g are always independent and the named column is dependent; the other column of
        // the data set has no role.
        XTProps props = new XTProps();
        props.set(new String[] {"columnRoles", "x1"}, "independent");
        props.set(new String[] {"columnRoles", "g"}, "independent");
        props.set(new String[] {"columnRoles", dep}, "dependent");
        props.set("trainingMethod", method);
        props.set("epochs", Integer.toString(epochs));
        props.set("attribute", "0.00001");
        props.set("hiddenLayers", "1");
        props.set("numNodesHiddenLayer", "3");
        props.set("learningRate", "0.001");
        props.set("momentum", "0.0");
        props.set("weightDecay", "1.0");
        props.set("validationPercent", "10");
        // A seed entered by hand, 11, keeps training repeatable between runs.
        props.set("randomSeed", "enterSeed");
        props.set("randomSeedValue", "11");
        return props;
    }

    /** x1 in [-2, 2], g in {a, b}; cls is A when x1 + 2 [g = b] > 1 (never within 0.1 of it); y = 2 x1 + 3 [g = b] + 1. */
    private static String data() {
        // The fixed seed 5 yields the same file on every call, which the third test relies on when
        // it calls data() twice and compares row counts.
        StringBuilder sb = new StringBuilder("x1,g,cls,y\n");
        Random rnd = new Random(5);
        for (int i = 0; i < 80; i++) {
            // Rounds to three decimals: a draw of 0.61234 gives -2 + 2.44936 = 0.44936, and that
            // becomes 0.449.
            double x1 = Math.round((-2 + 4 * rnd.nextDouble()) * 1000) / 1000.0;
            String g = i % 2 == 0 ? "a" : "b";
            // With x1 = 0.95 and g = a, s = -0.05, so the row is skipped; with x1 = -0.5 and g =
            // b, s = 0.5 and cls is A. Skips make the file shorter than 80 rows.
            double s = x1 + (g.equals("b") ? 2 : 0) - 1;
            if (Math.abs(s) < 0.1)
                continue;
            // y for x1 = -0.5 and g = b is 2 * -0.5 + 3 + 1 = 3.0.
            sb.append(x1).append(',').append(g).append(',').append(s > 0 ? "A" : "B").append(',')
              .append(2 * x1 + (g.equals("b") ? 3 : 0) + 1).append('\n');
        }
        return sb.toString();
    }

    private static int col(List<String[]> rows, String name) {
        // Fails with the whole header in the message when the column is absent.
        int c = Arrays.asList(rows.get(0)).indexOf(name);
        assertTrue(name + " in " + Arrays.toString(rows.get(0)), c >= 0);
        return c;
    }

    @Test
    public void classificationNetworkPredictsTheClassesOfASeparableFile() throws Exception {
        XTProps props = props("cls", "rprop", 200);
        props.set(new String[] {"newColumns", "probability"}, true);
        props.set(new String[] {"newColumns", "probabilityFor"}, "forSpecifiedCategory");
        props.set(new String[] {"newColumns", "specifiedCategory"}, "A");
        props.set(new String[] {"newColumns", "classification"}, true);
        props.set(new String[] {"newColumns", "agreement"}, true);
        props.set(new String[] {"copyInputColumns", "dependent"}, true);
        List<String[]> rows = new ExpressionNetworkRunner(m_tmp.getRoot())
            .run(data(), ClassificationNeuralNetworkEngineNode.class.getName(), props);

        // Output columns are named PREDICT.class and PREDICT.agreement, plus Pr(A) for the
        // category A chosen above.
        int cls = col(rows, "cls"), pred = col(rows, "PREDICT.class"), agree = col(rows, "PREDICT.agreement");
        int prob = col(rows, "Pr(A)");
        int agreeing = 0;
        for (String[] row : rows.subList(1, rows.size())) {
            agreeing += row[pred].equals(row[cls]) ? 1 : 0;
            // Agreement must be exactly 1.0 on a match and 0.0 otherwise.
            assertEquals(row[pred].equals(row[cls]) ? 1.0 : 0.0, Double.parseDouble(row[agree]), 0);
            // A predicted class of A must go with Pr(A) above 0.5, and B with Pr(A) at or below
            // it.
            assertEquals(row[pred].equals("A"), Double.parseDouble(row[prob]) > 0.5);
        }
        // At least 95% of the data rows must agree; the header is excluded from the count.
        assertTrue(agreeing + " of " + (rows.size() - 1), agreeing >= 0.95 * (rows.size() - 1));
    }

    @Test
    public void regressionNetworkFitsALinearTarget() throws Exception {
        XTProps props = props("y", "vmetric", 200);
        props.set(new String[] {"newColumns", "fittedValues"}, true);
        props.set(new String[] {"newColumns", "residuals"}, true);
        props.set(new String[] {"copyInputColumns", "dependent"}, true);
        List<String[]> rows = new ExpressionNetworkRunner(m_tmp.getRoot())
            .run(data(), RegressionNeuralNetworkEngineNode.class.getName(), props);

        int y = col(rows, "y"), fit = col(rows, "PREDICT.fit"), res = col(rows, "PREDICT.residuals");
        double ss = 0;
        for (String[] row : rows.subList(1, rows.size())) {
            // Residuals are checked as fit minus actual, not actual minus fit.
            double d = Double.parseDouble(row[fit]) - Double.parseDouble(row[y]);
            assertEquals(d, Double.parseDouble(row[res]), 1e-9);
            ss += d * d;
        }
        // The mean is taken over the data rows only.
        double rmse = Math.sqrt(ss / (rows.size() - 1));
        // y ranges over about [-3, 8]
        assertTrue("root mean squared error " + rmse, rmse < 0.1);
    }

    /**
     * The fitted model saved by the node predicts the same through a Predict node linked to it,
     * and as the start of a new training run (its fit file, no epochs).
     */
    @Test
    public void savedFitLoadsBackAndPredictsTheSame() throws Exception {
        File root = m_tmp.getRoot();
        File in = new File(root, "in.csv");
        Files.write(in.toPath(), data().getBytes(StandardCharsets.US_ASCII));
        XTProps nnProps = props("y", "conjugateGradient", 20);
        nnProps.set(new String[] {"newColumns", "fittedValues"}, true);
        XTProps predictProps = new XTProps();
        predictProps.set(new String[] {"newColumns", "fittedValues"}, true);
        predictProps.set(new String[] {"newColumns", "residuals"}, false);
        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.readTextProps(in), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "2", RegressionNeuralNetworkEngineNode.class.getName(), nnProps, null, 1, 1);
        ExpressionNetworkRunner.addNode(net, "3", WriteTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.writeTextProps(new File(root, "fit.csv")), null, 1, 0);
        // The Predict node gets "2" after its properties, which ties it to node 2's model, while
        // its data comes from node 1 through the link added below.
        net.addFlatNode(new XTNetwork.NodeInfo(PredictEngineNode.class.getName(), "", "node4", "node4", "", "",
                                               predictProps, "2", null, null, 1, 1, 400, 100, "4",
                                               null, null, null, null));
        ExpressionNetworkRunner.addNode(net, "5", WriteTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.writeTextProps(new File(root, "predict.csv")), null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "2");
        ExpressionNetworkRunner.addLink(net, "2", "3");
        // Predict reads the same input the network was trained on, so its output should match
        // fit.csv line for line.
        ExpressionNetworkRunner.addLink(net, "1", "4");
        ExpressionNetworkRunner.addLink(net, "4", "5");
        // Set to the highest ID used, 5.
        net.setLastUsedID("5");
        File worksheet = new File(root, "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());
        File wsd = m_tmp.newFolder("wsd");
        // wsd receives the worksheet's data files, including the saved model looked for below.
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), wsd.getAbsolutePath(), null, false, "all", "all");
        assertTrue(BatchManager.getLastBatchOutput(), !BatchManager.getLastBatchHasErrors());
        List<String> fits = Files.readAllLines(new File(root, "fit.csv").toPath(), StandardCharsets.US_ASCII);
        assertEquals(fits, Files.readAllLines(new File(root, "predict.csv").toPath(), StandardCharsets.US_ASCII));

        File saved = new File(root, "saved-fit.xml");
        try (Stream<Path> files = Files.walk(wsd.toPath())) {
            // The first file named 2-model.ncf anywhere under wsd is taken, and get() throws when
            // the run saved none.
            Files.copy(files.filter(f -> f.getFileName().toString().equals("2-model.ncf")).findFirst().get(), saved.toPath());
        }
        nnProps.set("initWithPrevWeights", true);
        nnProps.set("initWithWeightsFromFile", saved.getAbsolutePath());
        // Zero epochs start from the saved weights and train no further, so the fits should
        // repeat.
        nnProps.set("epochs", "0");
        List<String[]> again = new ExpressionNetworkRunner(m_tmp.newFolder("again"))
            .run(data(), RegressionNeuralNetworkEngineNode.class.getName(), nnProps);
        assertEquals(fits.size(), again.size());
        // fit.csv asks only for fitted values and so has a single column; each of its lines is
        // compared with the first field of the rerun's row, skipping the header.
        for (int i = 1; i < fits.size(); i++)
            assertEquals(fits.get(i), again.get(i)[0]);
    }
}
