package com.dorvilix.cnkengine;

import java.util.Random;

/**
 * Stand-in for the native data engine's random reader (peer of
 * com.dorvilix.cnkjava.CNKProcRandomReader): writes total.rows rows to its output, each column a
 * uniform (0,1) draw from a generator seeded with seed, row by row and column by column. A factor
 * column gets the level named by the first decimal digit of its draw ("0" to "9").
 */
class RandomReaderProc extends Proc {

    @Override
    void step() {
        Buffer out = outbuf(0);
        if (out == null) {
            addError("no output buffer");
            m_done = true;
            return;
        }
        Random random = new Random(storedLong("seed", 0));
        long total = storedLong("total.rows", 0);
        ColumnData[] staging = out.newStaging(1);
        for (long r = 0; r < total; r++) {
            for (int c = 0; c < staging.length; c++) {
                double u = random.nextDouble();
                if (staging[c].type == ColumnData.FACTOR)
                    out.putString(staging, c, 0, Integer.toString((int) (u * 10)));
                else
                    out.putDouble(staging, c, 0, u);
            }
            out.appendRows(staging, 1);
        }
        m_rowsDone = total;
        m_done = true;
    }
}
