package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's scoring procs of general regression models:
 * CNKProcGLMFit (the model from "model.xml", text or file) and CNKProcAglmFit (the model from the
 * file "XMLFile"). Each parameter is the product of its PPMatrix cells (a factor cell is 1 when
 * the row's level is the cell's value, a covariate cell is the value raised to the cell's
 * power); eta = the parameters times their ParamMatrix betas, the mean = the inverse link of eta.
 * A multinomialLogistic model gives per targetCategory exp(eta) / (1 + sum exp(eta)) (the
 * reference level gets the rest), or the inverse of its linkFunction for a single category.
 * Outputs: fitted.value (mean, or the target category's probability), eta, probability of a
 * level, category, residual (fitted minus observed; 1 or 0 for the target category), weight
 * (the working weight prior weight * (dmu/deta)^2 / variance) and agreement.
 */
class GlmFitProc extends PredictProc {

    private final boolean m_fromFile;

    private final List<String> m_params = new ArrayList<String>();
    private final Map<String, List<String[]>> m_cells = new HashMap<String, List<String[]>>();
    private final Set<String> m_factors = new HashSet<String>();
    private final List<String> m_targets = new ArrayList<String>();
    private double[][] m_beta;
    private String m_dependent;
    private List<String> m_depLevels;
    private String m_weights;
    private GlmFamily m_family;
    private boolean m_classification;

    // the current row
    private double[] m_eta;
    private double m_mu;
    private final Map<String, Double> m_prob = new HashMap<String, Double>();

    GlmFitProc(boolean fromFile) {
        m_fromFile = fromFile;
    }

    @Override
    String modelSource() {
        return m_fromFile ? storedString("XMLFile", "") : super.modelSource();
    }

    @Override
    void readModel(Element model, XTMetaData md) throws Exception {
        if (!model.getNodeName().equals("GeneralRegressionModel"))
            throw new IllegalArgumentException("the model is no GeneralRegressionModel but " + model.getNodeName());
        String type = model.getAttribute("modelType");
        m_classification = type.equals("multinomialLogistic") || type.equals("ordinalMultinomial");
        m_dependent = model.getAttribute("targetVariableName");
        if (m_dependent.length() == 0)
            m_dependent = model.getAttribute("modelName");
        m_weights = null;
        for (int c = 0; c < md.getNumColumns(); c++) {
            String role = md.getColumnRole(c);
            if (m_dependent.length() == 0 && "dependent".equals(role))
                m_dependent = md.ordinalToName(c);
            if ("weights".equals(role))
                m_weights = md.ordinalToName(c);
        }
        m_depLevels = modelLevels(m_dependent);
        m_params.clear();
        for (Element p : Imml.children(Imml.child(model, "ParameterList"), "Parameter"))
            m_params.add(p.getAttribute("name"));
        m_factors.clear();
        for (Element p : Imml.children(Imml.child(model, "FactorList"), "Predictor"))
            m_factors.add(p.getAttribute("name"));
        m_cells.clear();
        for (Element c : Imml.children(Imml.child(model, "PPMatrix"), "PPCell")) {
            String param = c.getAttribute("parameterName");
            if (!m_cells.containsKey(param))
                m_cells.put(param, new ArrayList<String[]>());
            m_cells.get(param).add(new String[] {c.getAttribute("predictorName"), c.getAttribute("value")});
        }
        m_targets.clear();
        List<Element> pcells = Imml.children(Imml.child(model, "ParamMatrix"), "PCell");
        for (Element c : pcells) {
            String t = c.getAttribute("targetCategory");
            if (!m_targets.contains(t))
                m_targets.add(t);
        }
        if (m_targets.isEmpty())
            m_targets.add("");
        if (m_classification && m_targets.size() == 1 && m_targets.get(0).length() == 0 && !m_depLevels.isEmpty())
            m_targets.set(0, m_depLevels.get(0));
        m_beta = new double[m_targets.size()][m_params.size()];
        for (Element c : pcells) {
            int t = m_targets.indexOf(c.getAttribute("targetCategory"));
            if (t < 0)
                t = 0;
            int j = m_params.indexOf(c.getAttribute("parameterName"));
            if (j < 0)
                throw new IllegalArgumentException("PCell of unknown parameter " + c.getAttribute("parameterName"));
            m_beta[t][j] = Double.parseDouble(c.getAttribute("beta").trim());
        }
        m_family = GlmFamily.fromPmml(model.getAttribute("linkFunction"), model.getAttribute("linkParameter"),
                                      model.getAttribute("distribution"), m_classification);
        m_eta = new double[m_targets.size()];
    }

    @Override
    void startRow(Row row) {
        double[] x = new double[m_params.size()];
        boolean na = false;
        for (int j = 0; j < x.length && !na; j++) {
            double v = 1;
            List<String[]> cells = m_cells.get(m_params.get(j));
            for (int k = 0; cells != null && k < cells.size() && !na; k++) {
                String pred = cells.get(k)[0];
                String val = cells.get(k)[1];
                if (m_factors.contains(pred)) {
                    String lev = row.level(pred);
                    if (lev == null)
                        na = true;
                    else
                        v *= lev.equals(val) ? 1 : 0;
                } else {
                    double num = row.number(pred);
                    double power = val.length() == 0 ? 1 : Double.parseDouble(val.trim());
                    if (Double.isNaN(num))
                        na = true;
                    else
                        v *= Math.pow(num, power);
                }
            }
            x[j] = v;
        }
        m_prob.clear();
        for (int t = 0; t < m_eta.length; t++) {
            double eta = 0;
            for (int j = 0; j < x.length; j++)
                eta += m_beta[t][j] * x[j];
            m_eta[t] = na ? Double.NaN : eta;
        }
        m_mu = m_family.linkInv(m_eta[0]);
        if (!m_classification)
            return;
        if (m_targets.size() == 1 && !m_family.m_link.equals("logit")) {
            m_prob.put(m_targets.get(0), Double.valueOf(m_mu));
            for (String lev : m_depLevels)
                if (!lev.equals(m_targets.get(0)))
                    m_prob.put(lev, Double.valueOf(1 - m_mu));
            return;
        }
        double max = 0;
        for (double e : m_eta)
            max = Math.max(max, e);
        double denom = Math.exp(-max);
        for (double e : m_eta)
            denom += Math.exp(e - max);
        for (int t = 0; t < m_targets.size(); t++)
            m_prob.put(m_targets.get(t), Double.valueOf(Math.exp(m_eta[t] - max) / denom));
        for (String lev : m_depLevels)
            if (!m_targets.contains(lev))
                m_prob.put(lev, Double.valueOf(Math.exp(-max) / denom));
    }

    private double prob(String level) {
        Double p = m_prob.get(level);
        return p == null ? Double.NaN : p.doubleValue();
    }

    @Override
    double value(Row row, String tag, String varName) throws Exception {
        if (tag.equals("fitted.value") || tag.equals("score"))
            return m_classification ? prob(m_targets.get(0)) : m_mu;
        if (tag.equals("eta"))
            return m_eta[0];
        if (tag.equals("probability"))
            return prob(varName == null || varName.length() == 0 ? m_targets.get(0) : varName);
        if (tag.equals("weight")) {
            double pw = m_weights != null && row.hasColumn(m_weights) ? row.number(m_weights) : 1;
            double d = m_family.muEta(m_eta[0]);
            return pw * d * d / m_family.variance(m_mu);
        }
        if (tag.equals("residual") && m_classification) {
            String obs = row.rawLevel(varName);
            double fit = prob(m_targets.get(0));
            return obs == null || Double.isNaN(fit) ? Double.NaN : fit - (obs.equals(m_targets.get(0)) ? 1 : 0);
        }
        return super.value(row, tag, varName);
    }

    @Override
    String level(Row row, String tag, String varName) throws Exception {
        if (!tag.equals("category"))
            return super.level(row, tag, varName);
        if (!m_classification)
            return null;
        String best = null;
        double bestP = -1;
        for (String lev : m_depLevels) {
            double p = prob(lev);
            if (Double.isNaN(p))
                return null;
            if (p > bestP) {
                bestP = p;
                best = lev;
            }
        }
        return best;
    }
}
