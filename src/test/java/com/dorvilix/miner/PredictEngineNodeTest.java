/*
 * Builds metadata with two categorical fields, asks PredictEngineNode for the output specs of a
 * Naive Bayes model with agreement requested, and passes if any spec has the agreement column's
 * name.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PredictEngineNodeTest {

    /** A Naive Bayes model read as properties has no output type; Agreement still gives its column. */
    @Test
    public void naiveBayesPredictionGivesTheAgreementColumnAsked() throws Exception {
        XTMetaData in = new XTMetaData();
        in.appendCategoricalDataField("outlook", new String[] {"sunny", "rain"});
        in.appendCategoricalDataField("play", new String[] {"no", "yes"});
        XTProps props = new XTProps();
        props.set(PredictEngineNode.MODEL_ALGORITHM_PROPERTY_TAG, PredictEngineNode.NAIVE_BAYES_MODEL_ALGORITHM);
        props.set(PredictEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG, PredictEngineNode.CLASSIFICATION_AGREEMENT_ATTRIBUTE_TAG, true);
        Vector indep = new Vector();
        indep.add("outlook");

        // The second argument is an empty XTProps; "play" is the dependent column and outlook the
        // only independent one.
        Vector specs = PredictEngineNode.getOutputSpecsForPredictor(in, new XTProps(), props, "play", indep);

        boolean agreement = false;
        // Scans every spec, and a single match is enough.
        for (Object s : specs)
            agreement |= PredictEngineNode.PREDICT_AGREEMENT_COLUMN_NAME.equals(((PredictEngineNode.OutputSpec) s).m_colName);
        assertTrue(agreement);
    }
}
