package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
        props.set(new String[] {"newColumns", "fittedValues"}, "true");

        Result r = run(DATA, LinearRegressionEngineNode.class, props, new XTProps());

        // least squares of y on 1, x, g=b, g=c over the 13 complete rows
        assertEquals(1.36218837, r.beta("(Intercept)"), 1e-8);
        assertEquals(1.97191828, r.beta("x"), 1e-8);
        assertEquals(2.89842452, r.beta("g=b"), 1e-8);
        assertEquals(-1.49849377, r.beta("g=c"), 1e-8);
        // row 13 (x=13, g=c; y missing) is still scored
        assertEquals(25.49863227, r.number(13, "PREDICT.fit"), 1e-8);
        assertEquals("", r.cell(11, "PREDICT.fit"));
    }

    private static XTProps roles(String dep, String... indep) throws Exception {
        XTProps props = new XTProps();
        props.set(new String[] {"columnRoles", dep}, "dependent");
        for (String v : indep)
            props.set(new String[] {"columnRoles", v}, "independent");
        return props;
    }

    /** The PMML model and the Predict node's output. */
    private static final class Result {
        final Map<String, Double> m_beta = new HashMap<String, Double>();
        List<String[]> m_rows = new ArrayList<String[]>();

        double beta(String label) {
            Double b = m_beta.get(label);
            if (b == null)
                throw new AssertionError("no parameter " + label + " in " + m_beta);
            return b.doubleValue();
        }

        String cell(int row, String column) {
            String[] header = m_rows.get(0);
            for (int c = 0; c < header.length; c++)
                if (header[c].equals(column))
                    return m_rows.get(row)[c];
            throw new AssertionError("no column " + column);
        }

        double number(int row, String column) {
            return Double.parseDouble(cell(row, column));
        }
    }

    /**
     * Read Text File -> model node; Write PMML File of its model; Read Text File -> Predict (the
     * model node's model) -> Write Text File.
     */
    private Result run(String csv, Class node, XTProps nodeProps, XTProps predictProps) throws Exception {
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
        addModelNode(net, "3", WritePMMLFileEngineNode.class.getName(), pmmlProps, "2", 0, 0);
        addModelNode(net, "4", PredictEngineNode.class.getName(), predictProps, "2", 1, 1);
        ExpressionNetworkRunner.addNode(net, "5", WriteTextFileEngineNode.class.getName(),
                                        ExpressionNetworkRunner.writeTextProps(out), null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "2");
        ExpressionNetworkRunner.addLink(net, "1", "4");
        ExpressionNetworkRunner.addLink(net, "4", "5");
        net.setLastUsedID("5");
        File worksheet = new File(m_tmp.getRoot(), "net.imw");
        net.saveToFile(worksheet.getAbsolutePath());
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), m_tmp.newFolder("wsd").getAbsolutePath(),
                                             null, false, "all", "all");
        if (BatchManager.getLastBatchHasErrors())
            throw new AssertionError("the run had errors:\n" + BatchManager.getLastBatchOutput());

        Result r = new Result();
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
        for (String line : Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII)) {
            String[] fields = line.split(",", -1);
            for (int i = 0; i < fields.length; i++)
                fields[i] = fields[i].trim().replace("\"", "");
            r.m_rows.add(fields);
        }
        return r;
    }

    /** A node that takes its model from modelParent and runs after it. */
    private static void addModelNode(XTNetwork net, String id, String engineClass, XTProps props,
                                     String modelParent, int numInputs, int numOutputs) {
        net.addFlatNode(new XTNetwork.NodeInfo(engineClass, "", "node" + id, "node" + id, "", "", props,
                                               modelParent, null, null, numOutputs, numInputs,
                                               100 * Integer.parseInt(id), 100, id, null, modelParent, null, null));
    }
}
