package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's principal components prediction proc (peer of
 * com.dorvilix.cnkjava.CNKProcPrinCompPredict), on the prediction base PredictProc: model.xml is
 * the path of the file PrinCompProc wrote (the node) or the model text (Predict). The score
 * outputs, in the order they are defined, are Component1..n: the sum over the variables of
 * loading * (value - center) / scale. A row with a missing value, or an unknown level that the
 * unknown-level map leaves NA, gets NA.
 */
class PrinCompPredictProc extends PredictProc {

    private ModelFeatures m_features;
    private double[] m_center;
    private double[] m_scale;
    private double[][] m_loadings;
    private final Map<String, Integer> m_component = new HashMap<String, Integer>();
    private double[] m_x;
    private double[] m_scores;

    @Override
    void readModel(Element model, XTMetaData md) throws Exception {
        Element pc = Imml.child(model, "PrinComp");
        if (pc == null)
            throw new IllegalArgumentException("CNKProcPrinCompPredict: the model has no PrinComp");
        List<Element> vars = Imml.children(pc, "Variable");
        int d = vars.size();
        m_features = new ModelFeatures();
        m_center = new double[d];
        m_scale = new double[d];
        Map<String, Integer> dimOf = new HashMap<String, Integer>();
        for (int j = 0; j < d; j++) {
            Element v = vars.get(j);
            String level = v.getAttribute("level");
            boolean categorical = v.hasAttribute("level") && level.length() > 0;
            ModelFeatures.Field f = m_features.field(v.getAttribute("field"), categorical);
            if (categorical)
                f.addLevel(level);
            m_center[j] = Imml.number(v, "center");
            m_scale[j] = Imml.number(v, "scale");
            dimOf.put(v.getAttribute("name"), Integer.valueOf(j));
        }
        m_features.layout();
        if (m_features.numDims() != d)
            throw new IllegalArgumentException("CNKProcPrinCompPredict: the indicators of a column are not together");
        List<Element> comps = Imml.children(pc, "Component");
        m_loadings = new double[comps.size()][d];
        for (int c = 0; c < comps.size(); c++)
            for (Element l : Imml.children(comps.get(c), "Loading")) {
                Integer j = dimOf.get(l.getAttribute("variable"));
                if (j == null)
                    throw new IllegalArgumentException("CNKProcPrinCompPredict: a loading of no variable: "
                                                       + l.getAttribute("variable"));
                m_loadings[c][j.intValue()] = Imml.number(l, "value");
            }
        // the score outputs, in their order, are the components
        m_component.clear();
        List<String> scores = new ArrayList<String>();
        for (Output o : m_outputs)
            if (o.tag.equals("score") && !scores.contains(o.varName))
                scores.add(o.varName);
        if (scores.size() > comps.size())
            throw new IllegalArgumentException("CNKProcPrinCompPredict: " + scores.size() + " scores asked for, the model has "
                                               + comps.size() + " components");
        for (int i = 0; i < scores.size(); i++)
            m_component.put(scores.get(i), Integer.valueOf(i));
        m_x = new double[d];
        m_scores = new double[comps.size()];
    }

    @Override
    void startRow(Row row) {
        boolean ok = m_features.values(row, m_x);
        for (int c = 0; c < m_scores.length; c++) {
            double s = 0;
            for (int j = 0; ok && j < m_x.length; j++)
                s += m_loadings[c][j] * (m_x[j] - m_center[j]) / m_scale[j];
            m_scores[c] = ok ? s : Double.NaN;
        }
    }

    @Override
    double value(Row row, String tag, String varName) throws Exception {
        if (tag.equals("score"))
            return m_scores[m_component.get(varName).intValue()];
        return super.value(row, tag, varName);
    }
}
