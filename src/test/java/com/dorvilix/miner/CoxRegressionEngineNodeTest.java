package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cox Regression on the batch path (read text -> Cox Regression -> write text, then read text ->
 * Predict with the fitted model -> write text) through the engine stand-in, with the node's
 * properties as SurvivalDialog saves them. The expected numbers come from a separate computation
 * on the same rows: the Efron partial likelihood written out risk set by risk set and maximised
 * numerically (scipy), its baseline hazard at the covariate means, and exp(-H0(t) risk).
 */
public class CoxRegressionEngineNodeTest {

    /**
     * Twenty rows with six censored. Time 8 holds two events and one censored row, so the Efron
     * handling of ties matters.
     */
    private static final String INPUT = "time,status,x,g\n"
        + "5,1,0.5,a\n8,1,1.2,b\n8,0,-0.3,c\n12,1,0.8,a\n3,1,2.1,c\n15,0,-1.0,b\n9,1,0.0,a\n"
        + "20,0,-0.5,c\n6,1,1.5,b\n11,1,0.3,c\n14,1,-0.8,a\n2,1,1.9,b\n17,0,-1.4,a\n8,1,0.7,c\n"
        + "10,0,0.2,b\n7,1,1.1,a\n13,1,-0.2,b\n4,1,0.9,c\n16,1,-0.6,a\n19,0,-1.1,b\n";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void coxRegressionFitsAndPredictGivesRiskAndSurvival() throws Exception {
        XTProps cox = new XTProps();
        // The role specials tie time to the time role and status to the event role.
        setRole(cox, "time", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG, SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG);
        setRole(cox, "status", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG, SetSurvivalRolesPanel.EVENT_ROLE_ATTRIBUTE_TAG);
        cox.set("columnRoles", "x", XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
        cox.set("columnRoles", "g", XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
        cox.set("weightedColumn", "");
        cox.set("strataColumn", "");
        // status 1 is an event and 0 is a right censor.
        cox.set(SurvivalDialog.FAILURE_CODE_ATTRIBUTE_TAG, "1");
        cox.set(SurvivalDialog.RIGHT_CENSOR_CODE_ATTRIBUTE_TAG, "0");
        cox.set("maxIterations", "10");
        cox.set("convergenceTolerance", "0.0001");
        cox.set("computeSurvival", true);
        cox.set("newColumns", "risk", true);
        cox.set("newColumns", "survival", "time");
        cox.set(new String[] {"newColumns", "survival", "survivalTime"}, "10");
        // Only time and status are copied, ahead of the new columns, as the header check below
        // expects.
        cox.set("copyInputColumns", "independent", false);
        cox.set("copyInputColumns", "dependent", true);
        cox.set("copyInputColumns", "other", false);

        File dir = m_tmp.newFolder("fit");
        List<String[]> out = new ExpressionNetworkRunner(dir).run(INPUT, CoxRegressionEngineNode.class.getName(), cox);

        XMLTree model = XMLTree.readFromFile(new File(dir, "2-model.ncf").getPath());
        // g enters as indicators g=b and g=c, so a is the reference level.
        assertEquals(2.638781, coefficient(model, "x"), 1e-5);
        assertEquals(-0.471739, coefficient(model, "g=b"), 1e-5);
        assertEquals(-0.018475, coefficient(model, "g=c"), 1e-5);
        // computeSurvival is on, so the model carries one BaselineSurvival element.
        assertEquals(1, model.getXML().getElementsByTagName("BaselineSurvival").getLength());

        assertEquals(Arrays.asList("time", "status", "PREDICT.risk", "PREDICT.risk.se", "PREDICT.survival"),
                     Arrays.asList(out.get(0)));
        // first row: x = 0.5, g = a; survival at time 10
        assertEquals(2.205083, Double.parseDouble(out.get(1)[2]), 1e-5);
        // Survival is exp(-H0(10) * risk), so H0(10) is about 0.7478 / 2.2051 = 0.339.
        assertEquals(0.473409, Double.parseDouble(out.get(1)[4]), 1e-5);

        // the fitted model in a Predict node, survival at each row's own time
        XTProps predict = new XTProps();
        predict.set(PredictEngineNode.MODEL_OUTPUT_TYPE_PROPERTY_TAG, PredictEngineNode.SURVIVAL_MODEL_OUTPUT_TYPE);
        predict.set("newColumns", "risk", false);
        // Each row's survival time is read from the time column instead of one fixed time.
        predict.set("newColumns", "survival", "column");
        predict.set(new String[] {"newColumns", "survival", "survivalTimeColumn"}, "time");
        out = new ExpressionNetworkRunner(m_tmp.newFolder("predict"))
            .run(INPUT, PredictEngineNode.class.getName(), predict, new XTNetwork.ModelInfo(model));
        assertEquals("PREDICT.survival", out.get(0)[out.get(0).length - 1]);
        // second row: x = 1.2, g = b, time 8
        assertEquals(0.154793, Double.parseDouble(out.get(2)[out.get(2).length - 1]), 1e-5);
    }

    private static void setRole(XTProps props, String col, String role, String special) throws Exception {
        props.set("columnRoles", col, role);
        props.set(new String[] {"columnRoles", SetSurvivalRolesPanel.ROLE_SPECIALS_ATTRIBUTE_TAG, col}, special);
    }

    private static double coefficient(XMLTree model, String name) {
        NodeList list = model.getXML().getElementsByTagName("Coefficient");
        for (int i = 0; i < list.getLength(); i++) {
            Element c = (Element) list.item(i);
            if (c.getAttribute("name").equals(name))
                return Double.parseDouble(c.getAttribute("coefficient"));
        }
        // A missing name fails the test instead of giving a default.
        throw new AssertionError("no coefficient " + name);
    }
}
