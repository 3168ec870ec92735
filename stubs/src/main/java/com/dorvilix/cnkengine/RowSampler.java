package com.dorvilix.cnkengine;

import java.util.Random;

/**
 * Stand-in for the native data engine's row choice in file readers: the rows from start.row to
 * end.row (0-based), then either a random sample.fraction of them or each sample.each.n-th row
 * from the start row.
 */
final class RowSampler {

    static final int SKIP = 0;
    static final int TAKE = 1;
    static final int STOP = 2;

    private final long m_startRow;
    private final long m_endRow;
    private final double m_fraction;
    private final long m_eachN;
    private final Random m_random;

    RowSampler(EngineObject proc, Random random) {
        m_startRow = proc.storedLong("start.row", -1);
        m_endRow = proc.storedLong("end.row", -1);
        m_fraction = proc.storedDouble("sample.fraction", -1);
        m_eachN = proc.storedLong("sample.each.n", -1);
        m_random = random;
    }

    /** Whether row k (0-based) is skipped, taken, or past the end row. */
    int pick(long k) {
        if (m_startRow >= 0 && k < m_startRow)
            return SKIP;
        if (m_endRow >= 0 && k > m_endRow)
            return STOP;
        long s = m_startRow >= 0 ? k - m_startRow : k;
        if (m_fraction >= 0)
            return m_random.nextDouble() > m_fraction ? SKIP : TAKE;
        return m_eachN > 1 && s % m_eachN != 0 ? SKIP : TAKE;
    }
}
