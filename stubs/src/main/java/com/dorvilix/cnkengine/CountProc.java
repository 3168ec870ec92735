package com.dorvilix.cnkengine;

/**
 * Stand-in for the native data engine's summary proc (peer of com.dorvilix.cnkjava.CNKProcCount):
 * per column of its input, the counts of values and NAs, min, max, mean and standard deviation of
 * numeric columns (NaN elsewhere), and the count of every factor level.
 */
class CountProc extends Proc {

    private long[] m_ok = new long[0];
    private long[] m_na = new long[0];
    private double[] m_min = new double[0];
    private double[] m_max = new double[0];
    private double[] m_mean = new double[0];
    private double[] m_stddev = new double[0];
    private long[][] m_levelCounts = new long[0][];

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.startsWith("col.")) {
            int col = intArg(a1);
            if (col < 0 || col >= m_ok.length)
                return prop.startsWith("col.level.name") ? null : Integer.valueOf(0);
            if (prop.equals("col.count.ok")) return Long.valueOf(m_ok[col]);
            if (prop.equals("col.count.na")) return Long.valueOf(m_na[col]);
            if (prop.equals("col.min")) return Double.valueOf(m_min[col]);
            if (prop.equals("col.max")) return Double.valueOf(m_max[col]);
            if (prop.equals("col.mean")) return Double.valueOf(m_mean[col]);
            if (prop.equals("col.stddev")) return Double.valueOf(m_stddev[col]);
            int numLevels = m_levelCounts[col] == null ? 0 : m_levelCounts[col].length;
            if (prop.equals("col.num.levels")) return Integer.valueOf(numLevels);
            int lev = intArg(a2);
            if (lev < 0 || lev >= numLevels)
                return prop.equals("col.level.name") ? null : Integer.valueOf(-1);
            if (prop.equals("col.level.count")) return Long.valueOf(m_levelCounts[col][lev]);
            if (prop.equals("col.level.int")) return Integer.valueOf(lev);
            if (prop.equals("col.level.name")) return inbuf(0).levelName(col, lev);
        }
        return super.get(prop, a1, a2, a3);
    }

    @Override
    void step() {
        Buffer in = inbuf(0);
        in.ensureData();
        int numCols = in.m_data.length;
        int rows = in.m_rowCount;
        m_ok = new long[numCols];
        m_na = new long[numCols];
        m_min = new double[numCols];
        m_max = new double[numCols];
        m_mean = new double[numCols];
        m_stddev = new double[numCols];
        m_levelCounts = new long[numCols][];
        for (int col = 0; col < numCols; col++) {
            ColumnData cd = in.m_data[col];
            double sum = 0, min = Double.NaN, max = Double.NaN;
            if (cd.type == ColumnData.FACTOR)
                m_levelCounts[col] = new long[in.m_columns.get(col).levels.size()];
            for (int r = 0; r < rows; r++) {
                if (cd.isNA(r)) {
                    m_na[col]++;
                    continue;
                }
                m_ok[col]++;
                if (cd.type == ColumnData.DOUBLE) {
                    double v = cd.d[r];
                    sum += v;
                    if (Double.isNaN(min) || v < min) min = v;
                    if (Double.isNaN(max) || v > max) max = v;
                }
                else if (cd.type == ColumnData.FACTOR && cd.f[r] < m_levelCounts[col].length)
                    m_levelCounts[col][cd.f[r]]++;
            }
            m_min[col] = min;
            m_max[col] = max;
            m_mean[col] = Double.NaN;
            m_stddev[col] = Double.NaN;
            if (cd.type == ColumnData.DOUBLE && m_ok[col] > 0) {
                double mean = sum / m_ok[col];
                double ss = 0;
                for (int r = 0; r < rows; r++)
                    if (!cd.isNA(r))
                        ss += (cd.d[r] - mean) * (cd.d[r] - mean);
                m_mean[col] = mean;
                m_stddev[col] = m_ok[col] > 1 ? Math.sqrt(ss / (m_ok[col] - 1)) : 0.0;
            }
        }
        m_rowsDone = rows;
        m_done = true;
    }
}
