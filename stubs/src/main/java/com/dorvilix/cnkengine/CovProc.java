package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native data engine's covariance proc (peer of com.dorvilix.cnkjava.CNKProcCov):
 * the sample covariances and Pearson correlations of each target column (define.target.column)
 * with each correlation column (define.correlation.column), over the rows of its input that have
 * a value in every chosen column. cov.entry and cor.entry take (target index, column index) in the
 * order the columns were defined.
 */
class CovProc extends Proc {

    private final List<Integer> m_columns = new ArrayList<Integer>();
    private final List<Integer> m_targets = new ArrayList<Integer>();
    private double[][] m_cov = new double[0][0];
    private double[][] m_cor = new double[0][0];
    private long m_rows = 0;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("cov.entry")) return Double.valueOf(entry(m_cov, intArg(a1), intArg(a2)));
        if (prop.equals("cor.entry")) return Double.valueOf(entry(m_cor, intArg(a1), intArg(a2)));
        if (prop.equals("total.rows.processed")) return Long.valueOf(m_rows);
        if (prop.equals("allocated.nodes")) return Integer.valueOf(m_targets.size() * m_columns.size());
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("clear.calc.columns")) {
            m_columns.clear();
            m_targets.clear();
        }
        else if (prop.equals("define.correlation.column")) m_columns.add(Integer.valueOf(intArg(a1)));
        else if (prop.equals("define.target.column")) m_targets.add(Integer.valueOf(intArg(a1)));
        else return super.set(prop, a1, a2, a3);
        return null;
    }

    private static double entry(double[][] matrix, int target, int col) {
        if (target < 0 || target >= matrix.length || col < 0 || col >= matrix[target].length)
            return Double.NaN;
        return matrix[target][col];
    }

    @Override
    void step() {
        Buffer in = inbuf(0);
        in.ensureData();
        int nt = m_targets.size();
        int nc = m_columns.size();
        List<Integer> all = new ArrayList<Integer>(m_targets);
        all.addAll(m_columns);
        double[] sum = new double[nt + nc];
        // rows with a value in every chosen column; means first, then the centred cross products
        List<Integer> rows = new ArrayList<Integer>();
        for (int r = 0; r < in.m_rowCount; r++) {
            boolean ok = true;
            for (int k = 0; k < all.size() && ok; k++)
                ok = !Double.isNaN(in.getDouble(all.get(k).intValue(), r));
            if (ok)
                rows.add(Integer.valueOf(r));
        }
        int n = rows.size();
        double[][] val = new double[all.size()][n];
        for (int k = 0; k < all.size(); k++) {
            for (int i = 0; i < n; i++) {
                val[k][i] = in.getDouble(all.get(k).intValue(), rows.get(i).intValue());
                sum[k] += val[k][i];
            }
            for (int i = 0; i < n; i++)
                val[k][i] -= sum[k] / n;
        }
        m_cov = new double[nt][nc];
        m_cor = new double[nt][nc];
        for (int t = 0; t < nt; t++)
            for (int c = 0; c < nc; c++) {
                double sxy = 0, sxx = 0, syy = 0;
                for (int i = 0; i < n; i++) {
                    sxy += val[t][i] * val[nt + c][i];
                    sxx += val[t][i] * val[t][i];
                    syy += val[nt + c][i] * val[nt + c][i];
                }
                m_cov[t][c] = n > 1 ? sxy / (n - 1) : Double.NaN;
                m_cor[t][c] = n > 1 && sxx > 0 && syy > 0 ? sxy / Math.sqrt(sxx * syy) : Double.NaN;
            }
        m_rows = n;
        m_rowsDone = in.m_rowCount;
        m_done = true;
    }
}
