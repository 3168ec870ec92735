package com.dorvilix.cnkengine;

import java.util.Random;

/**
 * Stand-in for the native data engine's row choice in file readers: the rows from start.row to
 * end.row (0-based), then either a random sample.fraction of them or each sample.each.n-th row
 * from the start row, at most max.rows of them (0: no cap).
 */
final class RowSampler {

    static final int SKIP = 0;
    static final int TAKE = 1;
    static final int STOP = 2;

    private final long m_startRow;
    private final long m_endRow;
    private final double m_fraction;
    private final long m_eachN;
    private final long m_maxRows;
    private final Random m_random;
    private long m_taken = 0;

    RowSampler(EngineObject proc, Random random) {
        m_startRow = proc.storedLong("start.row", -1);
        m_endRow = proc.storedLong("end.row", -1);
        m_fraction = proc.storedDouble("sample.fraction", -1);
        m_eachN = proc.storedLong("sample.each.n", -1);
        m_maxRows = proc.storedLong("max.rows", 0);
        m_random = random;
    }

    /** Whether row k (0-based) is skipped, taken, or past the end row or the row cap. */
    int pick(long k) {
        if (m_startRow >= 0 && k < m_startRow)
            return SKIP;
        if ((m_endRow >= 0 && k > m_endRow) || (m_maxRows > 0 && m_taken >= m_maxRows))
            return STOP;
        long s = m_startRow >= 0 ? k - m_startRow : k;
        boolean skip = m_fraction >= 0 ? m_random.nextDouble() > m_fraction : m_eachN > 1 && s % m_eachN != 0;
        if (skip)
            return SKIP;
        m_taken++;
        return TAKE;
    }
}
