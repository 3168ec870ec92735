package com.dorvilix.cnkengine;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's Cox regression prediction proc (peer of
 * com.dorvilix.cnkjava.CNKProcCoxRegPredict), on the prediction base PredictProc. model.xml is
 * the fitted model (CoxRegProc) as text or as a file path; per row it gives risk = exp((x - mean)
 * b), riskSE = risk * sqrt((x - mean)' V (x - mean)) and survival = exp(-H0(t) risk), H0 the
 * baseline cumulative hazard of the row's stratum at t, the time survival.time or the row's value
 * of the column survival.time.column. A row with a missing predictor (or a level the model does
 * not know and the unknown level map does not give) has NA outputs; survival is NA too for a
 * stratum the model does not have.
 */
class CoxRegPredictProc extends PredictProc {

    private CoxModel m_model;
    private boolean m_wantRisk;
    private boolean m_wantSurvival;
    private String m_timeColumn;
    private final Map<String, Integer> m_strataIndex = new HashMap<String, Integer>();
    private double[] m_vals;
    private double[] m_x;

    // the current row
    private double m_risk;
    private double m_riskSE;
    private double m_survival;

    @Override
    void readModel(Element model, XTMetaData md) throws Exception {
        m_model = new CoxModel(null, model, md);
        m_model.readFit();
        m_wantRisk = false;
        m_wantSurvival = false;
        for (Output o : m_outputs) {
            m_wantRisk |= o.tag.equals("risk") || o.tag.equals("riskSE") || o.tag.equals("survival");
            m_wantSurvival |= o.tag.equals("survival");
        }
        m_timeColumn = storedString("survival.time.column", "");
        if (m_wantSurvival && m_model.m_times.isEmpty())
            throw new IllegalArgumentException("the model has no baseline survival (compute it when fitting)");
        m_strataIndex.clear();
        for (int i = 0; i < m_model.m_strataLabels.size(); i++)
            m_strataIndex.put(m_model.m_strataLabels.get(i), Integer.valueOf(i));
        m_vals = new double[m_model.m_vars.size()];
        m_x = new double[m_model.numParams()];
    }

    @Override
    void startRow(Row row) throws Exception {
        m_risk = Double.NaN;
        m_riskSE = Double.NaN;
        m_survival = Double.NaN;
        if (!m_wantRisk)
            return;
        for (int v = 0; v < m_vals.length; v++) {
            String name = m_model.m_vars.get(v);
            if (m_model.isCategorical(v)) {
                int lev = row.levelIndex(name);
                m_vals[v] = lev < 0 ? Double.NaN : lev;
            }
            else
                m_vals[v] = row.number(name);
        }
        if (!m_model.code(m_vals, m_x))
            return;
        int p = m_x.length;
        double eta = 0;
        for (int j = 0; j < p; j++) {
            m_x[j] -= m_model.m_means[j];
            if (!Double.isNaN(m_model.m_coef[j]))
                eta += m_x[j] * m_model.m_coef[j];
        }
        double var = 0;
        for (int j = 0; j < p; j++)
            for (int l = 0; l < p; l++)
                var += m_x[j] * m_model.m_cov[j][l] * m_x[l];
        m_risk = Math.exp(eta);
        m_riskSE = m_risk * Math.sqrt(var);
        if (!m_wantSurvival)
            return;
        double t = m_timeColumn.length() > 0 ? row.number(m_timeColumn) : storedDouble("survival.time", Double.NaN);
        Integer stratum = stratum(row);
        if (stratum != null && !Double.isNaN(t))
            m_survival = Math.exp(-m_model.cumulativeHazard(stratum.intValue(), t) * m_risk);
    }

    /** The row's stratum in the baseline, or null when it has none there. */
    private Integer stratum(Row row) {
        String name = m_model.m_strata;
        if (name.length() == 0)
            return m_model.m_times.size() == 1 ? Integer.valueOf(0) : null;
        if (!row.hasColumn(name))
            return null;
        String label;
        if (m_model.m_md.nameToOrdinal(name) >= 0 && m_model.m_md.isCategoricalColumn(name))
            label = row.rawLevel(name);
        else {
            double v = row.number(name);
            label = Double.isNaN(v) ? null : CoxModel.strataLabel(v);
        }
        return label == null ? null : m_strataIndex.get(label.replace(' ', '_'));
    }

    @Override
    double value(Row row, String tag, String varName) throws Exception {
        if (tag.equals("risk"))
            return m_risk;
        if (tag.equals("riskSE"))
            return m_riskSE;
        if (tag.equals("survival"))
            return m_survival;
        return super.value(row, tag, varName);
    }
}
