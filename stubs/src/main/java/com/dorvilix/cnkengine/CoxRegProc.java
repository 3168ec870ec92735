package com.dorvilix.cnkengine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.miner.XMLTree;

/**
 * Stand-in for the native data engine's Cox proportional hazards regression proc (peer of
 * com.dorvilix.cnkjava.CNKProcCoxReg). It reads the model.imml the node sends, takes the rows of
 * input buffer 0 (the other sorted inputs carry the same rows and are not needed, as it sorts
 * them itself), drops rows with a missing value, a non-positive weight, an event that is neither
 * the failure nor the censor code or a start time not before the stop time, and fits by
 * Newton-Raphson (CoxFit; ties by Efron's method unless "ties" is set to "breslow"); collinear
 * parameters are left out (NA). The fitted model is model.imml's IMML with the SurvivalModel
 * completed: Coefficient rows (coefficient, exp, standard error, z, Pr, 95% limits of exp, mean),
 * the CovarianceMatrix, LogLikelihood, likelihood ratio, Wald and score Tests and, with
 * compute.survival, BaselineSurvival. Setting fitted.model.pmml to a path writes it there; getting
 * it gives its text.
 */
class CoxRegProc extends Proc {

    private static final double Z95 = 1.959963984540054;

    private XMLTree m_result = null;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("fitted.model.pmml"))
            return m_result == null ? null : m_result.writeToString();
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("data.pass.count"))
            m_dataPassCount = intArg(a1);
        else if (prop.equals("fitted.model.pmml")) {
            if (m_result != null && a1 != null) {
                try {
                    m_result.saveToFile(a1.toString());
                } catch (IOException ex) {
                    addError("can't write file " + a1 + ": " + ex.getMessage());
                }
            }
        }
        else
            return super.set(prop, a1, a2, a3);
        return null;
    }

    @Override
    void init() {
        super.init();
        m_done = false;
        m_result = null;
    }

    @Override
    void step() {
        m_done = true;
        try {
            fit();
        } catch (Exception ex) {
            addError("Cox regression: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
    }

    private void fit() throws Exception {
        CoxModel model = CoxModel.read(storedString("model.imml", ""));
        Buffer in = inbuf(0);
        int stopCol = need(in, model.m_stop, "stop time");
        int eventCol = need(in, model.m_event, "event");
        int startCol = model.m_start.length() > 0 ? need(in, model.m_start, "start time") : -1;
        int wtCol = model.m_weights.length() > 0 ? need(in, model.m_weights, "weights") : -1;
        int strataCol = model.m_strata.length() > 0 ? need(in, model.m_strata, "strata") : -1;
        int[] varCols = model.varColumns(in);
        for (int v = 0; v < varCols.length; v++)
            if (varCols[v] < 0)
                throw new Exception("the input has no column " + model.m_vars.get(v));
        boolean eventIsFactor = in.m_data[eventCol].type == ColumnData.FACTOR;
        double failure = Buffer.parseDouble(model.m_failure);
        double censor = Buffer.parseDouble(model.m_censor);
        boolean strataIsFactor = strataCol >= 0 && in.m_data[strataCol].type == ColumnData.FACTOR;

        int p = model.numParams();
        int rows = in.m_rowCount;
        m_rowsDone = rows;
        List<double[]> xs = new ArrayList<double[]>();
        List<double[]> resp = new ArrayList<double[]>();
        TreeMap<Double, String> strata = new TreeMap<Double, String>();
        double[] vals = new double[varCols.length];
        int dropped = 0;
        for (int r = 0; r < rows; r++) {
            double stop = in.getDouble(stopCol, r);
            double start = startCol >= 0 ? in.getDouble(startCol, r) : Double.NEGATIVE_INFINITY;
            double wt = wtCol >= 0 ? in.getDouble(wtCol, r) : 1.0;
            double st = 0;
            if (strataCol >= 0) {
                st = strataIsFactor ? in.getLevel(strataCol, r) : in.getDouble(strataCol, r);
                if (in.m_data[strataCol].isNA(r))
                    st = Double.NaN;
            }
            double ev;
            if (in.m_data[eventCol].isNA(r))
                ev = -1;
            else if (eventIsFactor) {
                String lev = in.getString(eventCol, r);
                ev = model.m_failure.equals(lev) ? 1 : model.m_censor.equals(lev) ? 0 : -1;
            }
            else {
                double e = in.getDouble(eventCol, r);
                ev = e == failure ? 1 : e == censor ? 0 : -1;
            }
            boolean ok = !Double.isNaN(stop) && !Double.isNaN(start) && !Double.isNaN(wt) && !Double.isNaN(st)
                && ev >= 0 && wt > 0 && start < stop;
            for (int v = 0; ok && v < varCols.length; v++)
                vals[v] = value(model, in, v, varCols[v], r);
            double[] x = new double[p];
            if (!ok || !model.code(vals, x)) {
                dropped++;
                continue;
            }
            if (strataCol >= 0 && !strata.containsKey(Double.valueOf(st)))
                strata.put(Double.valueOf(st), strataIsFactor ? in.levelName(strataCol, (int) st) : CoxModel.strataLabel(st));
            xs.add(x);
            resp.add(new double[] {start, stop, ev, wt, st});
        }
        int n = xs.size();
        if (n == 0)
            throw new Exception("no rows without missing values to fit");
        if (dropped > 0)
            addMessage("warning", dropped + " rows with missing or invalid values were left out of the Cox regression");

        // strata numbers in order of their values
        Map<Double, Integer> strataNum = new TreeMap<Double, Integer>();
        List<String> strataLabels = new ArrayList<String>();
        for (Map.Entry<Double, String> e : strata.entrySet()) {
            strataNum.put(e.getKey(), Integer.valueOf(strataLabels.size()));
            strataLabels.add(e.getValue().replace(' ', '_'));
        }
        int numStrata = Math.max(1, strataLabels.size());

        // weighted means
        double[] means = new double[p];
        double wtot = 0;
        for (int i = 0; i < n; i++) {
            double w = resp.get(i)[3];
            wtot += w;
            for (int j = 0; j < p; j++)
                means[j] += w * xs.get(i)[j];
        }
        for (int j = 0; j < p; j++)
            means[j] /= wtot;
        // centred columns; those collinear with earlier ones are left out (NA)
        double[][] xc = new double[n][p];
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++)
                xc[i][j] = xs.get(i)[j] - means[j];
            w[i] = resp.get(i)[3];
        }
        boolean[] kept = GlmModel.keptColumns(xc, w, GlmModel.all(p));
        int q = 0;
        for (int j = 0; j < p; j++)
            if (kept[j])
                q++;
        double[][] x = new double[n][q];
        double[] start = startCol >= 0 ? new double[n] : null;
        double[] stop = new double[n];
        boolean[] event = new boolean[n];
        int[] stratum = new int[n];
        int events = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0, k = 0; j < p; j++)
                if (kept[j])
                    x[i][k++] = xc[i][j];
            double[] rs = resp.get(i);
            if (start != null)
                start[i] = rs[0];
            stop[i] = rs[1];
            event[i] = rs[2] == 1;
            if (event[i])
                events++;
            stratum[i] = strataCol >= 0 ? strataNum.get(Double.valueOf(rs[4])).intValue() : 0;
        }
        if (events == 0)
            throw new Exception("there are no failures (event code " + model.m_failure + ") in the data");

        boolean efron = !"breslow".equalsIgnoreCase(storedString("ties", "efron"));
        final CoxFit fit = new CoxFit(x, start, stop, event, w, stratum, numStrata, efron);
        final int callback = intArg(super.get("callback.val", null, null, null));
        Runnable progress = new Runnable() {
            public void run() {
                m_dataPassCount++;
                if (callback > 0)
                    CNKProc.handleCallback(callback);
                if (hasError())
                    throw new IllegalStateException("interrupted");
            }
        };
        try {
            fit.fit((int) storedLong("max.iterations", 10), storedDouble("epsilon", 1e-4), progress);
        } catch (IllegalStateException ex) {
            if (hasError())
                return;
            throw ex;
        }
        if (!fit.m_converged)
            addMessage("warning", "Cox regression did not converge in " + fit.m_iterations + " iterations");
        double[][] cov = CoxFit.inverse(fit.m_info);

        Document doc = model.m_model.getOwnerDocument();
        Element sm = model.m_model;
        sm.setAttribute("ties", efron ? "efron" : "breslow");
        sm.setAttribute("numberOfObservations", Integer.toString(n));
        sm.setAttribute("numberOfEvents", Integer.toString(events));
        if (strataCol >= 0)
            sm.setAttribute("numberOfStrata", Integer.toString(strataLabels.size()));
        sm.setAttribute("iterations", Integer.toString(fit.m_iterations));
        sm.setAttribute("converged", Boolean.toString(fit.m_converged));

        double[][] fullCov = new double[p][p];
        int[] idx = new int[p];
        for (int j = 0, k = 0; j < p; j++)
            idx[j] = kept[j] ? k++ : -1;
        for (int j = 0; j < p; j++) {
            Element c = doc.createElement("Coefficient");
            c.setAttribute("name", model.m_params.get(j).label);
            double b = idx[j] >= 0 ? fit.m_beta[idx[j]] : Double.NaN;
            double se = idx[j] >= 0 ? Math.sqrt(cov[idx[j]][idx[j]]) : Double.NaN;
            double z = b / se;
            c.setAttribute("coefficient", num(b));
            c.setAttribute("expCoefficient", num(Math.exp(b)));
            c.setAttribute("standardError", num(se));
            c.setAttribute("z", num(z));
            c.setAttribute("Pr", num(GlmModel.pT(z, Double.POSITIVE_INFINITY)));
            c.setAttribute("lower95", num(Math.exp(b - Z95 * se)));
            c.setAttribute("upper95", num(Math.exp(b + Z95 * se)));
            c.setAttribute("mean", num(means[j]));
            sm.appendChild(c);
            for (int l = 0; l < p; l++)
                fullCov[j][l] = idx[j] >= 0 && idx[l] >= 0 ? cov[idx[j]][idx[l]] : 0.0;
        }
        Element covEl = doc.createElement("CovarianceMatrix");
        for (int j = 0; j < p; j++) {
            StringBuilder sb = new StringBuilder();
            for (int l = 0; l < p; l++)
                sb.append(l > 0 ? " " : "").append(num(fullCov[j][l]));
            Element row = doc.createElement("Row");
            row.setAttribute("name", model.m_params.get(j).label);
            row.setAttribute("values", sb.toString());
            covEl.appendChild(row);
        }
        sm.appendChild(covEl);

        Element ll = doc.createElement("LogLikelihood");
        ll.setAttribute("initial", num(fit.m_loglik0));
        ll.setAttribute("final", num(fit.m_loglik));
        sm.appendChild(ll);
        // Wald: beta' I beta, the information being the inverse of the covariance
        double wald = 0;
        for (int j = 0; j < q; j++)
            for (int l = 0; l < q; l++)
                wald += fit.m_beta[j] * fit.m_info[j][l] * fit.m_beta[l];
        addTest(doc, sm, "Likelihood ratio", 2 * (fit.m_loglik - fit.m_loglik0), q);
        addTest(doc, sm, "Wald", wald, q);
        addTest(doc, sm, "Score (log rank)", fit.m_score, q);

        if (storedBoolean("compute.survival", true)) {
            double[][][] base = fit.baseline(fit.m_beta, cov);
            StringBuilder times = new StringBuilder(), haz = new StringBuilder(), var = new StringBuilder(),
                lab = new StringBuilder();
            for (int s = 0; s < base.length; s++)
                for (int i = 0; i < base[s][0].length; i++) {
                    String sep = times.length() > 0 ? " " : "";
                    times.append(sep).append(num(base[s][0][i]));
                    haz.append(sep).append(num(base[s][1][i]));
                    var.append(sep).append(num(base[s][2][i]));
                    if (strataCol >= 0)
                        lab.append(sep).append(strataLabels.get(s));
                }
            Element bs = doc.createElement("BaselineSurvival");
            bs.setAttribute("delimiter", " ");
            addValues(doc, bs, "Time", times);
            addValues(doc, bs, "Hazard", haz);
            addValues(doc, bs, "VarHazard", var);
            if (strataCol >= 0)
                addValues(doc, bs, "Strata", lab);
            sm.appendChild(bs);
        }
        m_result = new XMLTree(model.m_root);
    }

    private static void addValues(Document doc, Element parent, String name, StringBuilder values) {
        Element el = doc.createElement(name);
        el.setAttribute("values", values.toString());
        parent.appendChild(el);
    }

    private static void addTest(Document doc, Element sm, String name, double stat, int df) {
        Element t = doc.createElement("Test");
        t.setAttribute("name", name);
        t.setAttribute("statistic", num(stat));
        t.setAttribute("df", Integer.toString(df));
        t.setAttribute("Pr", num(GlmModel.pChiSq(stat, df)));
        sm.appendChild(t);
    }

    /** The value of predictor variable v in a row: its number or its level index in the model. */
    static double value(CoxModel model, Buffer in, int v, int col, int row) {
        if (in.m_data[col].isNA(row))
            return Double.NaN;
        if (!model.isCategorical(v))
            return in.getDouble(col, row);
        int lev = model.levelIndex(v, in.getString(col, row));
        return lev < 0 ? Double.NaN : lev;
    }

    private static int need(Buffer in, String name, String what) throws Exception {
        int col = CoxModel.column(in, name);
        if (col < 0)
            throw new Exception("the input has no " + what + " column " + name);
        return col;
    }

    static String num(double v) {
        return GlmModel.num(v);
    }
}
