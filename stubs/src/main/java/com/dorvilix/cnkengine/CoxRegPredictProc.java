package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native data engine's Cox regression prediction proc (peer of
 * com.dorvilix.cnkjava.CNKProcCoxRegPredict). model.xml is the fitted model (CoxRegProc) as text
 * or as a file path; per row of input 0 it writes the defined outputs: copy (the input column
 * named), risk = exp((x - mean) b), riskSE = risk * sqrt((x - mean)' V (x - mean)) and survival =
 * exp(-H0(t) risk), H0 the baseline cumulative hazard of the row's stratum at t, the time
 * survival.time or the row's value of the column survival.time.column. A categorical level the
 * model does not know is NA, or the level the unknown level map gives for its input column ("":
 * an error).
 */
class CoxRegPredictProc extends Proc {

    private final List<Integer> m_outCols = new ArrayList<Integer>();
    private final List<String> m_outTags = new ArrayList<String>();
    private final List<String> m_outVars = new ArrayList<String>();
    private final Map<Integer, String> m_unknownLevels = new HashMap<Integer, String>();

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("clear.outputs")) {
            m_outCols.clear();
            m_outTags.clear();
            m_outVars.clear();
        }
        else if (prop.equals("define.output")) {
            m_outCols.add(Integer.valueOf(intArg(a1)));
            m_outTags.add(String.valueOf(a2));
            m_outVars.add(a3 == null ? "" : a3.toString());
        }
        else if (prop.equals("clear.unknown.level.map"))
            m_unknownLevels.clear();
        else if (prop.equals("add.unknown.level.map"))
            m_unknownLevels.put(Integer.valueOf(intArg(a1)), a2 == null ? "" : a2.toString());
        else
            return super.set(prop, a1, a2, a3);
        return null;
    }

    @Override
    void init() {
        super.init();
        m_done = false;
    }

    @Override
    void step() {
        m_done = true;
        try {
            predict();
        } catch (Exception ex) {
            addError("Cox regression prediction: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
    }

    private void predict() throws Exception {
        CoxModel model = CoxModel.read(storedString("model.xml", ""));
        model.readFit();
        Buffer in = inbuf(0);
        Buffer out = outbuf(0);
        int rows = in.m_rowCount;
        int p = model.numParams();
        int[] varCols = model.varColumns(in);
        boolean wantRisk = false, wantSurvival = false;
        for (String tag : m_outTags) {
            wantRisk |= tag.equals("risk") || tag.equals("riskSE") || tag.equals("survival");
            wantSurvival |= tag.equals("survival");
        }
        if (wantRisk)
            for (int v = 0; v < varCols.length; v++)
                if (varCols[v] < 0)
                    throw new Exception("the input has no column " + model.m_vars.get(v));
        int timeCol = -1;
        double time = storedDouble("survival.time", Double.NaN);
        String timeName = storedString("survival.time.column", "");
        if (wantSurvival) {
            if (model.m_times.isEmpty())
                throw new Exception("the model has no baseline survival (compute it when fitting)");
            if (timeName.length() > 0) {
                timeCol = CoxModel.column(in, timeName);
                if (timeCol < 0)
                    throw new Exception("the input has no survival time column " + timeName);
            }
        }
        int strataCol = model.m_strata.length() > 0 ? CoxModel.column(in, model.m_strata) : -1;
        Map<String, Integer> strataIndex = model.strataIndex();
        int[] copyCols = new int[m_outTags.size()];
        for (int o = 0; o < copyCols.length; o++) {
            copyCols[o] = -1;
            if (m_outTags.get(o).equals("copy")) {
                copyCols[o] = CoxModel.column(in, m_outVars.get(o));
                if (copyCols[o] < 0)
                    throw new Exception("the input has no column " + m_outVars.get(o) + " to copy");
            }
        }

        ColumnData[] staging = out.newStaging(rows);
        double[] vals = new double[varCols.length];
        double[] x = new double[p];
        for (int r = 0; r < rows; r++) {
            double risk = Double.NaN, riskSE = Double.NaN, surv = Double.NaN;
            if (wantRisk && values(model, in, varCols, r, vals) && model.code(vals, x)) {
                double eta = 0;
                for (int j = 0; j < p; j++) {
                    x[j] -= model.m_means[j];
                    if (!Double.isNaN(model.m_coef[j]))
                        eta += x[j] * model.m_coef[j];
                }
                double var = 0;
                for (int j = 0; j < p; j++)
                    for (int l = 0; l < p; l++)
                        var += x[j] * model.m_cov[j][l] * x[l];
                risk = Math.exp(eta);
                riskSE = risk * Math.sqrt(var);
                if (wantSurvival) {
                    double t = timeCol >= 0 ? in.getDouble(timeCol, r) : time;
                    Integer s = Integer.valueOf(0);
                    if (strataCol >= 0)
                        s = in.m_data[strataCol].isNA(r) ? null : strataIndex.get(stratumLabel(in, strataCol, r));
                    else if (model.m_times.size() != 1)
                        s = null;
                    if (s != null && !Double.isNaN(t))
                        surv = Math.exp(-model.cumulativeHazard(s.intValue(), t) * risk);
                }
            }
            for (int o = 0; o < m_outTags.size(); o++) {
                int col = m_outCols.get(o).intValue();
                if (col < 0 || col >= staging.length)
                    continue;
                String tag = m_outTags.get(o);
                if (tag.equals("copy"))
                    out.copyCell(in, copyCols[o], r, staging, col, r);
                else if (tag.equals("risk"))
                    out.putDouble(staging, col, r, risk);
                else if (tag.equals("riskSE"))
                    out.putDouble(staging, col, r, riskSE);
                else if (tag.equals("survival"))
                    out.putDouble(staging, col, r, surv);
            }
        }
        out.appendRows(staging, rows);
        m_rowsDone = rows;
    }

    private static String stratumLabel(Buffer in, int col, int row) {
        if (in.m_data[col].type == ColumnData.FACTOR)
            return in.getString(col, row).replace(' ', '_');
        return CoxModel.strataLabel(in.getDouble(col, row)).replace(' ', '_');
    }

    /** The predictor values of a row; false when one is missing or an unknown level is NA. */
    private boolean values(CoxModel model, Buffer in, int[] varCols, int r, double[] vals) throws Exception {
        for (int v = 0; v < varCols.length; v++) {
            int col = varCols[v];
            if (in.m_data[col].isNA(r))
                return false;
            if (!model.isCategorical(v)) {
                vals[v] = in.getDouble(col, r);
                continue;
            }
            String level = in.getString(col, r);
            int lev = model.levelIndex(v, level);
            if (lev < 0) {
                String mapped = m_unknownLevels.get(Integer.valueOf(col));
                if (mapped == null)
                    return false;
                if (mapped.length() == 0)
                    throw new Exception("level " + level + " of column " + model.m_vars.get(v) + " is not in the model");
                lev = model.levelIndex(v, mapped);
                if (lev < 0)
                    return false;
            }
            vals[v] = lev;
        }
        return true;
    }
}
