package com.dorvilix.cnkengine;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Stand-in for the native data engine's linear model proc (peer of com.dorvilix.cnkjava.CNKProcLm):
 * the least-squares fit of input column 0 on an intercept and the other columns, over the rows
 * that have every value. It gathers the cross products of the rows it has read; calculate.results
 * solves them, and num.results and result i give the intercept and then one coefficient per
 * other column (no results before any row has come).
 */
class LmProc extends Proc {

    private double[][] m_xtx = null;
    private double[] m_xty = null;
    private double[] m_coef = new double[0];

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("num.results")) return Integer.valueOf(m_coef.length);
        if (prop.equals("result")) {
            int i = intArg(a1);
            return Double.valueOf(i >= 0 && i < m_coef.length ? m_coef[i] : Double.NaN);
        }
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("calculate.results")) {
            m_coef = m_xtx == null ? new double[0]
                : new SingularValueDecomposition(new Array2DRowRealMatrix(m_xtx, false)).getSolver()
                    .solve(new ArrayRealVector(m_xty, false)).toArray();
            return null;
        }
        return super.set(prop, a1, a2, a3);
    }

    @Override
    void step() {
        Buffer in = inbuf(0);
        in.ensureData();
        int p = in.m_data.length;
        double[] x = new double[p];
        long used = 0;
        m_xtx = new double[p][p];
        m_xty = new double[p];
        for (int r = 0; r < in.m_rowCount; r++) {
            // x: 1, then columns 1.. ; y: column 0
            double y = in.getDouble(0, r);
            boolean ok = !Double.isNaN(y);
            x[0] = 1;
            for (int c = 1; c < p && ok; c++) {
                x[c] = in.getDouble(c, r);
                ok = !Double.isNaN(x[c]);
            }
            if (!ok)
                continue;
            used++;
            for (int i = 0; i < p; i++) {
                m_xty[i] += x[i] * y;
                for (int j = 0; j < p; j++)
                    m_xtx[i][j] += x[i] * x[j];
            }
        }
        if (used == 0)
            m_xtx = null;
        m_rowsDone = in.m_rowCount;
        m_done = true;
    }
}
