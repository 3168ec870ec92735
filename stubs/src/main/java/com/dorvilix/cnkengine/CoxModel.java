package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's survival model, as CNKProcCoxReg reads it from
 * model.imml and CNKProcCoxRegPredict from a fitted model: IMML &gt; XTMetaData &gt; SurvivalModel
 * with SurvResponse (stop, start, event, EventCodes) and LinearModel (Term/TermVar, Weights,
 * Strata). It codes a row into the model's parameter columns: a continuous variable is its value
 * (a TermVar repeated in a term is a power), a categorical one is an indicator for each level but
 * the first of the model's level list (treatment contrasts), and a term is the product of its
 * variables. A fitted model also gives the coefficients (Coefficient), the means the risk is
 * relative to, the covariance (CovarianceMatrix) and the baseline cumulative hazard per stratum
 * (BaselineSurvival).
 */
final class CoxModel {

    /** One parameter column: for each factor a variable and either a level (>= 1) or -power. */
    static final class Param {
        final int[] vars;
        final int[] what;
        final String label;

        Param(int[] vars, int[] what, String label) {
            this.vars = vars;
            this.what = what;
            this.label = label;
        }
    }

    /** The IMML root (model.imml when fitting) and its SurvivalModel element. */
    final Element m_root;
    final Element m_model;
    final XTMetaData m_md;
    String m_stop = "";
    String m_start = "";
    String m_event = "";
    String m_failure = "1";
    String m_censor = "0";
    String m_weights = "";
    String m_strata = "";

    /** The predictor variables of the terms, in order of first use; levels null when continuous. */
    final List<String> m_vars = new ArrayList<String>();
    final List<List<String>> m_levels = new ArrayList<List<String>>();
    final List<Param> m_params = new ArrayList<Param>();

    // fitted parts (read back from a fitted model)
    double[] m_coef;
    double[] m_means;
    double[][] m_cov;
    final List<String> m_strataLabels = new ArrayList<String>();
    final List<double[]> m_times = new ArrayList<double[]>();
    final List<double[]> m_hazards = new ArrayList<double[]>();

    /** The survival model element with the model's column descriptions; root may be null. */
    CoxModel(Element root, Element model, XTMetaData md) throws Exception {
        m_root = root;
        m_model = model;
        if (model == null || !model.getNodeName().equals("SurvivalModel"))
            throw new IllegalArgumentException("the model is no SurvivalModel");
        if (md == null)
            throw new IllegalArgumentException("the model holds no column descriptions (XTMetaData)");
        m_md = md;
        Element resp = Imml.child(model, "SurvResponse");
        if (resp != null) {
            m_stop = resp.getAttribute("stop");
            m_start = resp.getAttribute("start");
            m_event = resp.getAttribute("event");
            Element codes = Imml.child(resp, "EventCodes");
            if (codes != null) {
                if (codes.hasAttribute("failure"))
                    m_failure = codes.getAttribute("failure");
                if (codes.hasAttribute("rightCensor"))
                    m_censor = codes.getAttribute("rightCensor");
            }
        }
        Element lm = Imml.child(model, "LinearModel");
        if (lm == null)
            throw new IllegalArgumentException("the model has no LinearModel");
        Element w = Imml.child(lm, "Weights");
        if (w != null)
            m_weights = w.getAttribute("value").trim();
        Element s = Imml.child(lm, "Strata");
        if (s != null)
            m_strata = s.getAttribute("value").trim();
        for (Element term : Imml.children(lm, "Term"))
            addTerm(term);
    }

    /** The model of an IMML document given as text or as a file path (model.imml). */
    static CoxModel read(String textOrPath) throws Exception {
        Element root = Imml.parse(textOrPath);
        return new CoxModel(root, Imml.modelElement(root), Imml.metaData(root));
    }

    private void addTerm(Element term) throws Exception {
        // the term's distinct variables with their counts, in order
        List<Integer> vars = new ArrayList<Integer>();
        List<Integer> counts = new ArrayList<Integer>();
        for (Element tv : Imml.children(term, "TermVar")) {
            int v = varIndex(tv.getAttribute("value"));
            int k = vars.indexOf(Integer.valueOf(v));
            if (k < 0) {
                vars.add(Integer.valueOf(v));
                counts.add(Integer.valueOf(1));
            }
            else
                counts.set(k, Integer.valueOf(counts.get(k).intValue() + 1));
        }
        if (vars.isEmpty())
            return;
        List<int[]> colVars = new ArrayList<int[]>();
        List<int[]> colWhat = new ArrayList<int[]>();
        List<String> colLabels = new ArrayList<String>();
        colVars.add(new int[0]);
        colWhat.add(new int[0]);
        colLabels.add("");
        for (int i = 0; i < vars.size(); i++) {
            int v = vars.get(i).intValue();
            int count = counts.get(i).intValue();
            String name = m_vars.get(v);
            List<String> levels = m_levels.get(v);
            List<int[]> nv = new ArrayList<int[]>();
            List<int[]> nw = new ArrayList<int[]>();
            List<String> nl = new ArrayList<String>();
            for (int c = 0; c < colVars.size(); c++) {
                String prefix = colLabels.get(c).length() == 0 ? "" : colLabels.get(c) + ":";
                if (levels == null) {
                    nv.add(append(colVars.get(c), v));
                    nw.add(append(colWhat.get(c), -count));
                    nl.add(prefix + name + (count > 1 ? "^" + count : ""));
                }
                else
                    for (int lev = 1; lev < levels.size(); lev++) {
                        nv.add(append(colVars.get(c), v));
                        nw.add(append(colWhat.get(c), lev));
                        nl.add(prefix + name + "=" + levels.get(lev));
                    }
            }
            colVars = nv;
            colWhat = nw;
            colLabels = nl;
        }
        for (int c = 0; c < colVars.size(); c++)
            m_params.add(new Param(colVars.get(c), colWhat.get(c), colLabels.get(c)));
    }

    private int varIndex(String name) throws Exception {
        int i = m_vars.indexOf(name);
        if (i >= 0)
            return i;
        if (m_md.nameToOrdinal(name) < 0)
            throw new IllegalArgumentException("term variable " + name + " is not a column of the model");
        m_vars.add(name);
        if (m_md.isCategoricalColumn(name)) {
            List<String> levels = new ArrayList<String>();
            Vector v = m_md.getCategoricalDataFieldLevels(name);
            for (int k = 0; k < v.size(); k++)
                levels.add(String.valueOf(v.get(k)));
            m_levels.add(levels);
        }
        else
            m_levels.add(null);
        return m_vars.size() - 1;
    }

    private static int[] append(int[] a, int v) {
        int[] b = java.util.Arrays.copyOf(a, a.length + 1);
        b[a.length] = v;
        return b;
    }

    boolean isCategorical(int var) {
        return m_levels.get(var) != null;
    }

    /** The index of a level of a categorical variable in the model's list, or -1. */
    int levelIndex(int var, String level) {
        return level == null ? -1 : m_levels.get(var).indexOf(level);
    }

    int numParams() {
        return m_params.size();
    }

    /**
     * Codes one row: vals holds, per variable, its value or the model's level index (NaN when
     * missing). Returns false when a value the coding needs is missing.
     */
    boolean code(double[] vals, double[] out) {
        for (int j = 0; j < m_params.size(); j++) {
            Param p = m_params.get(j);
            double x = 1;
            for (int k = 0; k < p.vars.length; k++) {
                double v = vals[p.vars[k]];
                if (Double.isNaN(v))
                    return false;
                if (p.what[k] < 0)
                    x *= p.what[k] == -1 ? v : Math.pow(v, -p.what[k]);
                else
                    x *= ((int) v) == p.what[k] ? 1 : 0;
            }
            out[j] = x;
        }
        return true;
    }

    /** The label of a stratum value: a level name, or the number (no needless ".0"). */
    static String strataLabel(double val) {
        return GlmModel.num(val);
    }

    // ------------------------------------------------------------------
    // the fitted parts
    // ------------------------------------------------------------------

    /** Reads the coefficients, means, covariance and baseline hazard of a fitted model. */
    void readFit() throws Exception {
        List<Element> coefs = Imml.children(m_model, "Coefficient");
        int p = numParams();
        if (coefs.size() != p)
            throw new IllegalArgumentException("the model has " + coefs.size() + " coefficients for " + p + " parameters");
        m_coef = new double[p];
        m_means = new double[p];
        m_cov = new double[p][p];
        for (int j = 0; j < p; j++) {
            m_coef[j] = Imml.number(coefs.get(j), "coefficient");
            m_means[j] = Imml.number(coefs.get(j), "mean");
        }
        Element cov = Imml.child(m_model, "CovarianceMatrix");
        if (cov != null) {
            List<Element> rows = Imml.children(cov, "Row");
            for (int i = 0; i < p && i < rows.size(); i++) {
                String[] vals = values(rows.get(i), " ");
                for (int j = 0; j < p && j < vals.length; j++)
                    m_cov[i][j] = Buffer.parseDouble(vals[j]);
            }
        }
        Element base = Imml.child(m_model, "BaselineSurvival");
        if (base == null)
            return;
        String delim = base.hasAttribute("delimiter") ? base.getAttribute("delimiter") : " ";
        String[] times = values(Imml.child(base, "Time"), delim);
        String[] haz = values(Imml.child(base, "Hazard"), delim);
        Element st = Imml.child(base, "Strata");
        String[] strata = st == null ? null : values(st, delim);
        if (times.length != haz.length || (strata != null && strata.length != times.length))
            throw new IllegalArgumentException("the model's baseline survival lists differ in length");
        int start = 0;
        for (int i = 1; i <= times.length; i++) {
            if (i < times.length && (strata == null || strata[i].equals(strata[start])))
                continue;
            double[] t = new double[i - start];
            double[] h = new double[i - start];
            for (int k = start; k < i; k++) {
                t[k - start] = Buffer.parseDouble(times[k]);
                h[k - start] = Buffer.parseDouble(haz[k]);
            }
            m_strataLabels.add(strata == null ? "" : strata[start]);
            m_times.add(t);
            m_hazards.add(h);
            start = i;
        }
    }

    /** The baseline cumulative hazard of a stratum at time t (0 before its first event time). */
    double cumulativeHazard(int stratum, double t) {
        double[] times = m_times.get(stratum);
        double[] haz = m_hazards.get(stratum);
        int lo = 0, hi = times.length - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= t) {
                found = mid;
                lo = mid + 1;
            }
            else
                hi = mid - 1;
        }
        return found < 0 ? 0.0 : haz[found];
    }

    private static String[] values(Element el, String delim) {
        if (el == null)
            return new String[0];
        StringTokenizer tok = new StringTokenizer(el.getAttribute("values"), delim);
        String[] out = new String[tok.countTokens()];
        for (int i = 0; i < out.length; i++)
            out[i] = tok.nextToken();
        return out;
    }

    /** The column of a buffer with the given name, or -1. */
    static int column(Buffer buf, String name) {
        if (name == null || name.length() == 0)
            return -1;
        for (int i = 0; i < buf.m_columns.size(); i++)
            if (buf.m_columns.get(i).name.equals(name))
                return i;
        return -1;
    }

    /** The columns of the model's predictor variables in a buffer (-1 when absent). */
    int[] varColumns(Buffer buf) {
        int[] cols = new int[m_vars.size()];
        for (int v = 0; v < cols.length; v++)
            cols[v] = column(buf, m_vars.get(v));
        return cols;
    }
}
