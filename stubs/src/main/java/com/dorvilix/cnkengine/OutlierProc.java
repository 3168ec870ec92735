package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Stand-in for the native data engine's outlier proc (peer of com.dorvilix.cnkjava.CNKProcOutlier).
 * Within each level of the factor column (set.factor.column.levels; all rows when there is none)
 * the distance of a row is its Mahalanobis distance from the level's mean of the calculation
 * columns (define.calc.column), with the level's sample covariance (its pseudo-inverse when
 * singular). The node keeps outlier.threshold within (0,1): it is a probability of the distance's
 * distribution for rows from one normal population, where n D^2 / (n-1)^2 is Beta(p/2, (n-p-1)/2)
 * for n complete rows in the level and p calculation columns (for large n, D^2 is chi-squared with
 * p degrees of freedom); a row whose distance lies above that quantile is an outlier. The bound
 * D^2 <= (n-1)^2 / n that a row's own weight puts on its distance is so taken into account. A row
 * with a missing calculation value, or in a level with fewer than two complete rows, has no
 * distance; a level with no more than p+1 complete rows has no state. Output columns:
 * the input columns (copy.inputs), then OUTLIER.DISTANCE, OUTLIER.INDEX (0-based input row) and
 * OUTLIER.STATE (no/yes), each when asked for; output.which.rows keeps all rows, the outliers or
 * the rest.
 */
class OutlierProc extends Proc {

    private final List<Integer> m_calc = new ArrayList<Integer>();
    private int m_factorCol = -1;

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("clear.calc.columns")) m_calc.clear();
        else if (prop.equals("define.calc.column")) m_calc.add(Integer.valueOf(intArg(a1)));
        else if (prop.equals("set.factor.column.levels")) m_factorCol = intArg(a1);
        else return super.set(prop, a1, a2, a3);
        return null;
    }

    @Override
    void step() {
        if (m_calc.isEmpty()) {
            addError("no calculation columns");
            m_done = true;
            return;
        }
        Buffer in = inbuf(0);
        in.ensureData();
        int rows = in.m_rowCount;
        int p = m_calc.size();
        double[][] x = new double[rows][];
        Map<Integer, List<Integer>> groups = new HashMap<Integer, List<Integer>>();
        for (int r = 0; r < rows; r++) {
            double[] v = new double[p];
            boolean ok = true;
            for (int k = 0; k < p && ok; k++) {
                v[k] = in.getDouble(m_calc.get(k).intValue(), r);
                ok = !Double.isNaN(v[k]);
            }
            if (!ok)
                continue;
            x[r] = v;
            Integer level = Integer.valueOf(m_factorCol >= 0 && m_factorCol < in.m_data.length ? in.getLevel(m_factorCol, r) : 0);
            List<Integer> group = groups.get(level);
            if (group == null)
                groups.put(level, group = new ArrayList<Integer>());
            group.add(Integer.valueOf(r));
        }
        double[] dist = new double[rows];
        double[] cut = new double[rows];
        java.util.Arrays.fill(dist, Double.NaN);
        java.util.Arrays.fill(cut, Double.NaN);
        double threshold = storedDouble("outlier.threshold", 0.95);
        for (List<Integer> group : groups.values()) {
            groupDistances(x, group, p, dist);
            int n = group.size();
            if (n > p + 1) {
                double beta = new BetaDistribution(null, p / 2.0, (n - p - 1) / 2.0).inverseCumulativeProbability(threshold);
                for (Integer r : group)
                    cut[r.intValue()] = (n - 1) * Math.sqrt(beta / n);
            }
        }
        writeRows(in, dist, cut);
        m_rowsDone = rows;
        m_done = true;
    }

    /** The Mahalanobis distances of the rows of one level from the level's mean. */
    private static void groupDistances(double[][] x, List<Integer> group, int p, double[] dist) {
        int n = group.size();
        if (n < 2)
            return;
        double[] mean = new double[p];
        for (Integer r : group)
            for (int k = 0; k < p; k++)
                mean[k] += x[r.intValue()][k] / n;
        double[][] cov = new double[p][p];
        for (Integer r : group)
            for (int i = 0; i < p; i++)
                for (int j = 0; j < p; j++)
                    cov[i][j] += (x[r.intValue()][i] - mean[i]) * (x[r.intValue()][j] - mean[j]) / (n - 1);
        RealMatrix inv = new SingularValueDecomposition(new Array2DRowRealMatrix(cov, false)).getSolver().getInverse();
        for (Integer r : group) {
            double[] d = new double[p];
            for (int k = 0; k < p; k++)
                d[k] = x[r.intValue()][k] - mean[k];
            double[] sd = inv.operate(d);
            double d2 = 0;
            for (int k = 0; k < p; k++)
                d2 += d[k] * sd[k];
            dist[r.intValue()] = Math.sqrt(Math.max(0, d2));
        }
    }

    private void writeRows(Buffer in, double[] dist, double[] cut) {
        Buffer out = outbuf(0);
        if (out == null)
            return;
        out.ensureData();
        boolean copy = storedBoolean("copy.inputs", true);
        boolean outDist = storedBoolean("output.distance", true);
        boolean outIndex = storedBoolean("output.index", true);
        boolean outFlag = storedBoolean("output.flag", true);
        String which = storedString("output.which.rows", "all");
        int first = copy ? in.m_data.length : 0;
        ColumnData[] staging = out.newStaging(1);
        for (int r = 0; r < in.m_rowCount; r++) {
            boolean outlier = dist[r] > cut[r];
            if (which.equals("outliers") && !outlier || which.equals("non.outliers") && outlier)
                continue;
            for (int c = 0; c < staging.length; c++)
                staging[c].setNA(0);
            for (int c = 0; c < first && c < staging.length; c++)
                out.copyCell(in, c, r, staging, c, 0);
            int col = first;
            if (outDist && col < staging.length)
                out.putDouble(staging, col++, 0, dist[r]);
            if (outIndex && col < staging.length)
                out.putDouble(staging, col++, 0, r);
            if (outFlag && col < staging.length && !Double.isNaN(dist[r]) && !Double.isNaN(cut[r]))
                out.putString(staging, col, 0, outlier ? "yes" : "no");
            out.appendRows(staging, 1);
        }
    }
}
