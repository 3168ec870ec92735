package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Linear, logistic and adaptive linear regression on the batch path through the engine stand-in:
 * Read Text File -> model node, with Write PMML File and Predict (-> Write Text File) taking the
 * model node's fitted model, as the worksheet links them. The expected numbers come from an
 * independent least-squares / IRLS computation on the same rows (the rows without a missing
 * model value).
 */
public class RegressionEngineNodeTest {

    /** x numeric, g categorical; one x, one g and one y missing. */
    private static final String DATA = "x,g,y\n1,a,3.1\n2,b,8.2\n3,c,5.9\n4,a,9.2\n5,b,13.8\n6,c,12.1\n"
        + "7,a,14.8\n8,b,20.3\n9,c,17.7\n10,a,21.4\n,b,9.9\n12,,25.0\n13,c,\n14,a,29.3\n15,b,33.9\n16,c,30.8\n";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUpEngine() throws Exception {
        // Write PMML File finds its stylesheet under the installation folder
        System.setProperty("sprime.home", new File("home").getAbsolutePath());
        ExpressionNetworkRunner.useEngineStandIn();
    }

    @Test
    public void linearRegressionCoefficientsAndPrediction() throws Exception {
        XTProps props = roles("y", "x", "g");
        // Property paths are nested: newColumns/fittedValues.
        props.set(new String[] {"newColumns", "fittedValues"}, "true");

        Result r = run(DATA, LinearRegressionEngineNode.class, props, new XTProps(), null);

        // least squares of y on 1, x, g=b, g=c over the 13 complete rows
        assertEquals(1.36218837, r.beta("(Intercept)"), 1e-8);
        assertEquals(1.97191828, r.beta("x"), 1e-8);
        assertEquals(2.89842452, r.beta("g=b"), 1e-8);
        assertEquals(-1.49849377, r.beta("g=c"), 1e-8);
        // row 13 (x=13, g=c; y missing) is still scored
        assertEquals(25.49863227, r.number(13, "PREDICT.fit"), 1e-8);
        // Row 11 has no x, so it cannot be scored and its fit is empty.
        assertEquals("", r.cell(11, "PREDICT.fit"));
    }

    @Test
    public void logisticRegressionCoefficientsAndPredictionAlsoFromPMML() throws Exception {
        // Row 19 has no x and row 20 has no y, which leaves 18 complete rows. Row 20 (x=19, g=b)
        // is still scored: -3.5946 + 0.35644*19 + 1.20867 = 4.3865, giving 0.9877.
        String csv = "x,g,y\n1,a,no\n2,b,no\n3,a,no\n4,b,yes\n5,a,no\n6,b,no\n7,a,yes\n8,b,no\n9,a,no\n"
            + "10,b,yes\n11,a,yes\n12,b,yes\n13,a,no\n14,b,yes\n15,a,yes\n16,b,yes\n17,a,yes\n18,b,yes\n"
            + ",a,yes\n19,b,\n";
        XTProps props = roles("y", "x", "g");
        // A tight tolerance and enough iterations make the fit match the reference to 1e-6.
        props.set("maxIterations", "25");
        props.set("convergenceTolerance", "1e-10");

        Result r = run(csv, LogisticRegressionEngineNode.class, props, new XTProps(), null);

        // maximum likelihood (Newton-Raphson) of P(yes) on 1, x, g=b over the 18 complete rows;
        // "yes", the last level, is the modelled event
        assertEquals(-3.59458688, r.beta("(Intercept)"), 1e-6);
        assertEquals(0.35644371, r.beta("x"), 1e-6);
        assertEquals(1.20866564, r.beta("g=b"), 1e-6);
        assertEquals(0.98770886, r.number(20, "Pr(yes)"), 1e-6);
        assertEquals("yes", r.cell(20, "PREDICT.class"));
        // Row 1 (x=1, g=a): -3.5946 + 0.35644 = -3.2381, giving 0.0378. That is below 0.5, so
        // "no", which agrees with y.
        assertEquals(0.03775529, r.number(1, "Pr(yes)"), 1e-6);
        assertEquals(1.0, r.number(1, "PREDICT.agreement"), 0);

        // the model written as PMML and read back scores the same
        List<String[]> rows = predictFromPMML(new XTProps());
        // The values are compared as text, so the two must print identically.
        assertEquals(r.cell(20, "Pr(yes)"), new Result(rows).cell(20, "Pr(yes)"));
    }

    @Test
    public void adaptiveLinearRegressionWithAnInteraction() throws Exception {
        XTProps props = roles("y", "x", "g");
        // This asks for an x-by-g interaction; its coefficients are labelled like "x:g=c".
        props.set(new String[] {"interactions", "x"}, "g");
        props.set(new String[] {"newColumns", "fittedValues"}, "true");
        File nodeOut = new File(m_tmp.getRoot(), "node.csv");

        Result r = run(DATA, AdaptiveLinearRegressionEngineNode.class, props, new XTProps(), nodeOut);

        // least squares of y on 1, x, g=b, g=c, x*(g=b), x*(g=c) over the 13 complete rows
        assertEquals(1.02412451, r.beta("(Intercept)"), 1e-8);
        assertEquals(-0.59025355, r.beta("g=c"), 1e-8);
        assertEquals(-0.11403289, r.beta("x:g=c"), 1e-8);
        assertEquals(25.19677419, r.number(13, "PREDICT.fit"), 1e-8);
        // the node's own output, scored by CNKProcAglmFit from the model file
        assertEquals(8.12096774, new Result(ExpressionNetworkRunner.readRows(nodeOut)).number(2, "PREDICT.fit"), 1e-8);
    }

    private static XTProps roles(String dep, String... indep) throws Exception {
        XTProps props = new XTProps();
        // Roles are stored under columnRoles/<column name>.
        props.set(new String[] {"columnRoles", dep}, "dependent");
        for (String v : indep)
            props.set(new String[] {"columnRoles", v}, "independent");
        return props;
    }

    /** The PMML model and the Predict node's output. */
    private static final class Result {
        /**
         * run() fills this from the PMML file after the rows are read.
         */
        final Map<String, Double> m_beta = new HashMap<String, Double>();
        final List<String[]> m_rows;

        Result(List<String[]> rows) {
            m_rows = rows;
        }

        double beta(String label) {
            Double b = m_beta.get(label);
            if (b == null)
                throw new AssertionError("no parameter " + label + " in " + m_beta);
            return b.doubleValue();
        }

        String cell(int row, String column) {
            // Row 0 is the header, so index n is data row n of the CSV.
            String[] header = m_rows.get(0);
            for (int c = 0; c < header.length; c++)
                if (header[c].equals(column))
                    return m_rows.get(row)[c];
            throw new AssertionError("no column " + column);
        }

        double number(int row, String column) {
            // An empty cell throws NumberFormatException; use cell() to check for a missing value.
            return Double.parseDouble(cell(row, column));
        }
    }

    /**
     * Read Text File -> model node [-> Write Text File to nodeOut, when given]; Write PMML File of
     * its model; Read Text File -> Predict (the model node's model) -> Write Text File.
     */
    private Result run(String csv, Class node, XTProps nodeProps, XTProps predictProps, File nodeOut) throws Exception {
        // newFile fails if in.csv already exists, so run() can only be called once per test.
        // predictFromPMML reads this same file.
        File in = m_tmp.newFile("in.csv");
        File pmml = new File(m_tmp.getRoot(), "model.pmml");
        File out = new File(m_tmp.getRoot(), "out.csv");
        Files.write(in.toPath(), csv.getBytes(StandardCharsets.US_ASCII));
        XTProps pmmlProps = new XTProps();
        pmmlProps.set("filePath", pmml.getAbsolutePath());

        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.readTextProps(in), null, 0, 1);
        ExpressionNetworkRunner.addNode(net, "2", node.getName(), nodeProps, null, 1, 1);
        // Nodes 3 and 4 take node 2's fitted model through modelParent. Write PMML has no data
        // link; Predict gets its data from node 1.
        addModelNode(net, "3", WritePMMLFileEngineNode.class.getName(), pmmlProps, "2", 0, 0);
        addModelNode(net, "4", PredictEngineNode.class.getName(), predictProps, "2", 1, 1);
        ExpressionNetworkRunner.addNode(net, "5", WriteTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.writeTextProps(out), null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "2");
        ExpressionNetworkRunner.addLink(net, "1", "4");
        ExpressionNetworkRunner.addLink(net, "4", "5");
        if (nodeOut != null) {
            ExpressionNetworkRunner.addNode(net, "6", WriteTextFileEngineNode.class.getName(),
                                            ExpressionNetworkRunner.writeTextProps(nodeOut), null, 1, 0);
            ExpressionNetworkRunner.addLink(net, "2", "6");
        }
        // The highest node ID is passed as the last used ID.
        runNetwork(net, nodeOut != null ? "6" : "5");

        Result r = new Result(ExpressionNetworkRunner.readRows(out));
        // Parameter elements map each parameter name to a label such as "x" or "g=b". PCell
        // elements give a beta per parameter name, so beta() is keyed by label.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pmml);
        Map<String, String> labels = new HashMap<String, String>();
        NodeList params = doc.getElementsByTagName("Parameter");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            labels.put(p.getAttribute("name"), p.getAttribute("label"));
        }
        NodeList cells = doc.getElementsByTagName("PCell");
        for (int i = 0; i < cells.getLength(); i++) {
            Element c = (Element) cells.item(i);
            r.m_beta.put(labels.get(c.getAttribute("parameterName")), Double.valueOf(c.getAttribute("beta")));
        }
        return r;
    }

    /** Read Text File (of the last run) -> Predict (model from Read PMML File of its model) -> Write Text File. */
    private List<String[]> predictFromPMML(XTProps predictProps) throws Exception {
        File pmml = new File(m_tmp.getRoot(), "model.pmml");
        File out = new File(m_tmp.getRoot(), "out2.csv");
        XTProps pmmlProps = new XTProps();
        pmmlProps.set("filePath", pmml.getAbsolutePath());
        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.readTextProps(new File(m_tmp.getRoot(), "in.csv")), null, 0, 1);
        addModelNode(net, "2", ReadPMMLFileEngineNode.class.getName(), pmmlProps, null, 0, 0);
        addModelNode(net, "3", PredictEngineNode.class.getName(), predictProps, "2", 1, 1);
        ExpressionNetworkRunner.addNode(net, "4", WriteTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.writeTextProps(out), null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "3");
        ExpressionNetworkRunner.addLink(net, "3", "4");
        runNetwork(net, "4");
        return ExpressionNetworkRunner.readRows(out);
    }

    private void runNetwork(XTNetwork net, String lastID) throws Exception {
        net.setLastUsedID(lastID);
        // The file name carries the last ID, so the main run (net5 or net6) and the PMML run
        // (net4) write separate worksheets.
        File worksheet = new File(m_tmp.getRoot(), "net" + lastID + ".imw");
        net.saveToFile(worksheet.getAbsolutePath());
        // Each run gets a fresh output folder.
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), m_tmp.newFolder().getAbsolutePath(),
                                             null, false, "all", "all");
        // Batch errors do not throw on their own, so they are checked here.
        if (BatchManager.getLastBatchHasErrors())
            throw new AssertionError("the run had errors:\n" + BatchManager.getLastBatchOutput());
    }

    /** A node that takes its model from modelParent and runs after it. */
    private static void addModelNode(XTNetwork net, String id, String engineClass, XTProps props,
                                     String modelParent, int numInputs, int numOutputs) {
        // NodeInfo takes outputs before inputs, the reverse of this method's parameters. Nodes are
        // placed 100 apart by ID.
        net.addFlatNode(new XTNetwork.NodeInfo(engineClass, "", "node" + id, "node" + id, "", "", props,
                                               modelParent, null, null, numOutputs, numInputs,
                                               100 * Integer.parseInt(id), 100, id, null, modelParent, null, null));
    }
}
