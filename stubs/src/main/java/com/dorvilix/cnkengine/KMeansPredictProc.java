package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's k-means prediction proc (peer of
 * com.dorvilix.cnkjava.CNKProcKMeansPredict), on the prediction base PredictProc: from the
 * ClusteringModel that KMeansProc writes (or the same read back from PMML), each row's
 * clusterMembership (a factor whose levels are the cluster names, in the model's order) and
 * distanceToCenter (the distance to that centre, sqrt of sum fieldWeight * difference²).
 * A row with a missing value, or an unknown level that the unknown-level map leaves NA, gets NA.
 * fitted.model.pmml gives the model back (ClusterEngineNode keeps it from the predict proc).
 */
class KMeansPredictProc extends PredictProc {

    private ModelFeatures m_features;
    private double[] m_weights;
    private final List<String> m_names = new ArrayList<String>();
    private final List<double[]> m_centers = new ArrayList<double[]>();
    private double[] m_x;
    private int m_cluster;
    private double m_distance;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("fitted.model.pmml")) return modelSource();
        return super.get(prop, a1, a2, a3);
    }

    @Override
    void readModel(Element model, XTMetaData md) throws Exception {
        if (!model.getNodeName().equals("ClusteringModel"))
            throw new IllegalArgumentException("CNKProcKMeansPredict: the model is no ClusteringModel");
        Map<String, Element> derived = new HashMap<String, Element>();
        for (Element lt : Imml.children(model, "LocalTransformations"))
            for (Element df : Imml.children(lt, "DerivedField"))
                derived.put(df.getAttribute("name"), Imml.child(df, "NormDiscrete"));
        m_features = new ModelFeatures();
        List<Element> fields = Imml.children(model, "ClusteringField");
        m_weights = new double[fields.size()];
        for (int j = 0; j < fields.size(); j++) {
            String name = fields.get(j).getAttribute("field");
            Element nd = derived.get(name);
            if (nd != null)
                m_features.field(nd.getAttribute("field"), true).addLevel(nd.getAttribute("value"));
            else
                m_features.field(name, false);
            double w = Imml.number(fields.get(j), "fieldWeight");
            m_weights[j] = Double.isNaN(w) ? 1 : w;
        }
        m_features.layout();
        if (m_features.numDims() != fields.size())
            throw new IllegalArgumentException("CNKProcKMeansPredict: the indicators of a column are not together");
        m_names.clear();
        m_centers.clear();
        for (Element cl : Imml.children(model, "Cluster")) {
            Element arr = Imml.child(cl, "Array");
            String[] vals = arr == null ? new String[0] : arr.getTextContent().trim().split("\\s+");
            if (vals.length != fields.size())
                throw new IllegalArgumentException("CNKProcKMeansPredict: a cluster centre has " + vals.length
                                                   + " values for " + fields.size() + " fields");
            double[] c = new double[vals.length];
            for (int j = 0; j < vals.length; j++)
                c[j] = Double.parseDouble(vals[j]);
            m_names.add(cl.hasAttribute("name") ? cl.getAttribute("name") : Integer.toString(m_names.size() + 1));
            m_centers.add(c);
        }
        if (m_centers.isEmpty())
            throw new IllegalArgumentException("CNKProcKMeansPredict: the model has no Cluster");
        m_x = new double[fields.size()];
    }

    @Override
    List<String> presetLevels(Output out) {
        if (out.tag.equals("clusterMembership"))
            return new ArrayList<String>(m_names);
        return super.presetLevels(out);
    }

    @Override
    void startRow(Row row) {
        m_cluster = -1;
        m_distance = Double.NaN;
        if (!m_features.values(row, m_x))
            return;
        for (int c = 0; c < m_centers.size(); c++) {
            double[] center = m_centers.get(c);
            double ss = 0;
            for (int j = 0; j < m_x.length; j++)
                ss += m_weights[j] * (m_x[j] - center[j]) * (m_x[j] - center[j]);
            if (m_cluster < 0 || ss < m_distance) {
                m_cluster = c;
                m_distance = ss;
            }
        }
        m_distance = Math.sqrt(m_distance);
    }

    @Override
    double value(Row row, String tag, String varName) throws Exception {
        if (tag.equals("distanceToCenter"))
            return m_distance;
        if (tag.equals("clusterMembership"))
            return m_cluster < 0 ? Double.NaN : m_cluster + 1;
        return super.value(row, tag, varName);
    }

    @Override
    String level(Row row, String tag, String varName) throws Exception {
        if (tag.equals("clusterMembership"))
            return m_cluster < 0 ? null : m_names.get(m_cluster);
        return super.level(row, tag, varName);
    }
}
