package com.dorvilix.cnkengine;

import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's neural network prediction proc (peer of
 * com.dorvilix.cnkjava.CNKProcNNetPredict): reads the NeuralNetwork model that CNKProcNNet
 * writes ({@link NNet#read}) and gives, per row, fitted.value for regression, and for
 * classification probability (of the level varName), category (the most probable level) and,
 * through the base, residual and agreement. A row with an NA or unknown input gives NA.
 */
class NNetPredictProc extends PredictProc {

    private NNet m_net;
    private double[] m_out;

    @Override
    void readModel(Element model, XTMetaData md) throws Exception {
        if (!model.getNodeName().equals("NeuralNetwork"))
            throw new IllegalArgumentException("the model is no NeuralNetwork but " + model.getNodeName());
        m_net = NNet.read(md, model);
    }

    @Override
    void startRow(Row row) throws Exception {
        int nv = m_net.m_vars.size();
        double[] numbers = new double[nv];
        String[] levels = new String[nv];
        for (int v = 0; v < nv; v++) {
            String name = m_net.m_vars.get(v);
            if (m_net.m_varLevels.get(v) != null)
                levels[v] = row.level(name);
            else
                numbers[v] = row.number(name);
        }
        double[] x = m_net.encode(numbers, levels);
        if (x == null)
            m_out = null;
        else if (m_net.m_classification) {
            double[][] a = m_net.forward(x, m_net.m_w);
            m_out = m_net.probabilities(a[a.length - 1]);
        }
        else
            m_out = new double[] {m_net.fitted(x)};
    }

    @Override
    double value(Row row, String tag, String varName) throws Exception {
        if (tag.equals("fitted.value") && !m_net.m_classification)
            return m_out == null ? Double.NaN : m_out[0];
        if (tag.equals("probability") && m_net.m_classification) {
            for (int k = 0; k < m_net.m_classes.length; k++)
                if (m_net.m_classes[k].equals(varName))
                    return m_out == null ? Double.NaN : m_out[k];
            throw new IllegalArgumentException("the neural network has no level " + varName);
        }
        return super.value(row, tag, varName);
    }

    @Override
    String level(Row row, String tag, String varName) throws Exception {
        if (!tag.equals("category") || !m_net.m_classification)
            return super.level(row, tag, varName);
        if (m_out == null)
            return null;
        int best = 0;
        for (int k = 1; k < m_out.length; k++)
            if (m_out[k] > m_out[best])
                best = k;
        return m_net.m_classes[best];
    }
}
