package com.dorvilix.cnkengine;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Stand-in for the native data engine's Cox regression computation (the fit inside
 * CNKProcCoxReg): Newton-Raphson with step halving on the partial likelihood, with strata, case
 * weights, (start, stop] intervals and Efron's or Breslow's handling of tied event times; the
 * information matrix, and the baseline cumulative hazard per stratum (at the covariate means the
 * columns are centred on) with its variance. The risk sets are kept as running sums: rows enter
 * as the stop time falls and leave once their start time is at or after the event time.
 */
final class CoxFit {

    final int m_n;
    final int m_p;
    final double[][] m_x;
    final double[] m_start;
    final double[] m_stop;
    final boolean[] m_event;
    final double[] m_wt;
    final boolean m_efron;

    /** Row order by stratum, stop time descending; and by stratum, start time descending. */
    private final Integer[] m_byStop;
    private final Integer[] m_byStart;
    /** [first, end) of each stratum in both orders. */
    private final int[] m_strataEnd;

    // results
    double[] m_beta;
    double[][] m_info;
    double m_loglik0;
    double m_loglik;
    double m_score;
    int m_iterations;
    boolean m_converged;

    /**
     * x is centred already; start is null without start times; stratum numbers are 0, 1, ...
     */
    CoxFit(double[][] x, double[] start, double[] stop, boolean[] event, double[] wt,
           int[] stratum, int numStrata, boolean efron) {
        m_n = stop.length;
        m_p = m_n > 0 ? x[0].length : 0;
        m_x = x;
        m_start = start;
        m_stop = stop;
        m_event = event;
        m_wt = wt;
        m_efron = efron;
        m_byStop = order(stratum, stop);
        m_byStart = start != null ? order(stratum, start) : null;
        m_strataEnd = new int[numStrata];
        int[] counts = new int[numStrata];
        for (int i = 0; i < m_n; i++)
            counts[stratum[i]]++;
        int end = 0;
        for (int s = 0; s < numStrata; s++) {
            end += counts[s];
            m_strataEnd[s] = end;
        }
    }

    /** Row numbers ordered by stratum, then by key descending. */
    private static Integer[] order(final int[] stratum, final double[] key) {
        Integer[] rows = new Integer[key.length];
        for (int i = 0; i < rows.length; i++)
            rows[i] = Integer.valueOf(i);
        Arrays.sort(rows, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                int i = a.intValue(), j = b.intValue();
                if (stratum[i] != stratum[j])
                    return stratum[i] < stratum[j] ? -1 : 1;
                return Double.compare(key[j], key[i]);
            }
        });
        return rows;
    }

    /** Running sums of the risk set: S0 = sum w e, S1 = sum w e x, S2 = sum w e x x'. */
    private final class RiskSet {
        double s0;
        final double[] s1 = new double[m_p];
        final double[][] s2 = new double[m_p][m_p];
        int count;

        void clear() {
            s0 = 0;
            Arrays.fill(s1, 0);
            for (double[] r : s2)
                Arrays.fill(r, 0);
            count = 0;
        }

        void add(int row, double we, double sign) {
            double[] x = m_x[row];
            s0 += sign * we;
            for (int j = 0; j < m_p; j++) {
                double a = sign * we * x[j];
                s1[j] += a;
                for (int k = 0; k <= j; k++)
                    s2[j][k] += a * x[k];
            }
            count += sign > 0 ? 1 : -1;
            if (count == 0)
                clear();
        }
    }

    /** One event time of a stratum, as the sweep meets it (descending time). */
    private interface EventVisitor {
        /** risk: the risk set; deaths: the sums over the rows that fail at t; d and wsum. */
        void visit(int stratum, double t, RiskSet risk, RiskSet deaths, int d, double wsum);
    }

    private double[] m_eta = null;

    /** Sweeps every stratum from the last time to the first, visiting each event time. */
    private void sweep(double[] beta, EventVisitor visitor) {
        double[] we = new double[m_n];
        m_eta = new double[m_n];
        for (int i = 0; i < m_n; i++) {
            double eta = 0;
            for (int j = 0; j < m_p; j++)
                eta += m_x[i][j] * beta[j];
            m_eta[i] = eta;
            we[i] = m_wt[i] * Math.exp(eta);
        }
        RiskSet risk = new RiskSet();
        RiskSet deaths = new RiskSet();
        int first = 0;
        for (int s = 0; s < m_strataEnd.length; s++) {
            int end = m_strataEnd[s];
            risk.clear();
            int i = first, j = first;
            while (i < end) {
                int r0 = m_byStop[i].intValue();
                double t = m_stop[r0];
                deaths.clear();
                int d = 0;
                double wsum = 0;
                int g = i;
                for (; g < end && m_stop[m_byStop[g].intValue()] == t; g++) {
                    int r = m_byStop[g].intValue();
                    risk.add(r, we[r], 1);
                    if (m_event[r]) {
                        deaths.add(r, we[r], 1);
                        d++;
                        wsum += m_wt[r];
                    }
                }
                if (m_start != null)
                    for (; j < end && m_start[m_byStart[j].intValue()] >= t; j++) {
                        int r = m_byStart[j].intValue();
                        risk.add(r, we[r], -1);
                    }
                if (d > 0)
                    visitor.visit(s, t, risk, deaths, d, wsum);
                i = g;
            }
            first = end;
        }
    }

    /**
     * The log partial likelihood at beta; when u and info are given, also its gradient and the
     * information matrix (minus the Hessian).
     */
    double logLik(double[] beta, final double[] u, final double[][] info) {
        final double[] ll = new double[1];
        final boolean derivs = u != null;
        if (derivs) {
            Arrays.fill(u, 0);
            for (double[] r : info)
                Arrays.fill(r, 0);
        }
        final double[] a = new double[m_p];
        sweep(beta, new EventVisitor() {
            public void visit(int stratum, double t, RiskSet risk, RiskSet deaths, int d, double wsum) {
                int steps = m_efron ? d : 1;
                double wmean = m_efron ? wsum / d : wsum;
                for (int k = 0; k < steps; k++) {
                    double f = m_efron ? (double) k / d : 0.0;
                    double den = risk.s0 - f * deaths.s0;
                    ll[0] -= wmean * Math.log(den);
                    if (!derivs)
                        continue;
                    for (int j = 0; j < m_p; j++) {
                        a[j] = (risk.s1[j] - f * deaths.s1[j]) / den;
                        u[j] -= wmean * a[j];
                    }
                    for (int j = 0; j < m_p; j++)
                        for (int l = 0; l <= j; l++)
                            info[j][l] += wmean * ((risk.s2[j][l] - f * deaths.s2[j][l]) / den - a[j] * a[l]);
                }
            }
        });
        for (int i = 0; i < m_n; i++)
            if (m_event[i]) {
                ll[0] += m_wt[i] * m_eta[i];
                if (derivs)
                    for (int j = 0; j < m_p; j++)
                        u[j] += m_wt[i] * m_x[i][j];
            }
        if (derivs)
            for (int j = 0; j < m_p; j++)
                for (int l = 0; l < j; l++)
                    info[l][j] = info[j][l];
        return ll[0];
    }

    /** Solves info * x = u; throws when info is not positive definite. */
    static double[] solve(double[][] info, double[] u) {
        return solver(info).solve(new ArrayRealVector(u)).toArray();
    }

    static DecompositionSolver solver(double[][] info) {
        try {
            return new CholeskyDecomposition(new Array2DRowRealMatrix(info), 1e-12, 1e-12).getSolver();
        } catch (NonPositiveDefiniteMatrixException ex) {
            throw new IllegalStateException("the information matrix is singular: the predictors are collinear or a coefficient is infinite");
        }
    }

    /** The inverse of the information matrix. */
    static double[][] inverse(double[][] info) {
        if (info.length == 0)
            return new double[0][0];
        RealMatrix inv = solver(info).getInverse();
        return inv.getData();
    }

    /**
     * Newton-Raphson from beta = 0: a step is taken whole while the log likelihood rises and is
     * halved when it falls; converged once the relative change of the log likelihood is at most
     * eps (then one more step is taken when it does not lower it). The callback runs after each
     * iteration.
     */
    void fit(int maxIterations, double eps, Runnable callback) {
        double[] beta = new double[m_p];
        double[] u = new double[m_p];
        double[][] info = new double[m_p][m_p];
        m_loglik0 = logLik(beta, u, info);
        m_score = m_p == 0 ? 0 : dot(u, solve(info, u));
        double lk = m_loglik0;
        double[] step = m_p == 0 ? new double[0] : solve(info, u);
        m_converged = m_p == 0;
        m_iterations = 0;
        while (!m_converged && m_iterations < maxIterations) {
            m_iterations++;
            double[] nb = new double[m_p];
            for (int j = 0; j < m_p; j++)
                nb[j] = beta[j] + step[j];
            double nlk = logLik(nb, u, info);
            boolean finite = !Double.isNaN(nlk) && !Double.isInfinite(nlk);
            if (finite && Math.abs(nlk - lk) <= eps * Math.abs(nlk)) {
                beta = nb;
                lk = nlk;
                m_converged = true;
                // a last whole step from the converged point, kept when it does not lower the
                // log likelihood, so the coefficients are as exact as Newton's method gives
                double[] last = solve(info, u);
                for (int j = 0; j < m_p; j++)
                    nb[j] = beta[j] + last[j];
                if (logLik(nb, null, null) >= lk)
                    beta = nb;
            }
            else if (!finite || nlk < lk) {
                for (int j = 0; j < m_p; j++)
                    step[j] /= 2;
            }
            else {
                beta = nb;
                lk = nlk;
                step = solve(info, u);
            }
            if (callback != null)
                callback.run();
        }
        m_loglik = logLik(beta, u, info);
        m_beta = beta;
        m_info = info;
    }

    static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i] * b[i];
        return s;
    }

    /**
     * The baseline cumulative hazard at beta for the centred covariates (x = 0), per stratum at
     * its event times in ascending order, and its variance: the sum of the squared hazard
     * increments' terms plus d(t)' V d(t), where d(t) is the hazard-weighted mean covariate.
     * Returns {times, hazard, variance} per stratum.
     */
    double[][][] baseline(double[] beta, final double[][] cov) {
        int ns = m_strataEnd.length;
        final java.util.List<java.util.List<double[]>> steps = new java.util.ArrayList<java.util.List<double[]>>();
        for (int s = 0; s < ns; s++)
            steps.add(new java.util.ArrayList<double[]>());
        sweep(beta, new EventVisitor() {
            public void visit(int stratum, double t, RiskSet risk, RiskSet deaths, int d, double wsum) {
                int nk = m_efron ? d : 1;
                double wmean = m_efron ? wsum / d : wsum;
                double dh = 0, dv = 0;
                double[] dq = new double[m_p];
                for (int k = 0; k < nk; k++) {
                    double f = m_efron ? (double) k / d : 0.0;
                    double den = risk.s0 - f * deaths.s0;
                    dh += wmean / den;
                    dv += wmean / (den * den);
                    for (int j = 0; j < m_p; j++)
                        dq[j] += wmean * (risk.s1[j] - f * deaths.s1[j]) / (den * den);
                }
                double[] rec = new double[3 + m_p];
                rec[0] = t;
                rec[1] = dh;
                rec[2] = dv;
                System.arraycopy(dq, 0, rec, 3, m_p);
                steps.get(stratum).add(rec);
            }
        });
        double[][][] out = new double[ns][][];
        for (int s = 0; s < ns; s++) {
            java.util.List<double[]> list = steps.get(s);
            int m = list.size();
            double[] times = new double[m], haz = new double[m], var = new double[m];
            double h = 0, v = 0;
            double[] q = new double[m_p];
            for (int i = 0; i < m; i++) {
                double[] rec = list.get(m - 1 - i);
                h += rec[1];
                v += rec[2];
                for (int j = 0; j < m_p; j++)
                    q[j] += rec[3 + j];
                double qvq = 0;
                for (int j = 0; j < m_p; j++)
                    for (int k = 0; k < m_p; k++)
                        qvq += q[j] * cov[j][k] * q[k];
                times[i] = rec[0];
                haz[i] = h;
                var[i] = v + qvq;
            }
            out[s] = new double[][] {times, haz, var};
        }
        return out;
    }
}
