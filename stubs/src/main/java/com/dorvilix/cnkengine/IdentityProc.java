package com.dorvilix.cnkengine;

/**
 * Stand-in for the native data engine's pass procs: CNKProcIdentity (copies the rows of its
 * input to its output, columns by position, factor values by level name) and CNKProcNullWriter
 * (reads its input and writes nothing).
 */
class IdentityProc extends Proc {

    private final boolean m_copy;

    IdentityProc(boolean copy) {
        m_copy = copy;
    }

    @Override
    void step() {
        Buffer in = inbuf(0);
        Buffer out = m_copy ? outbuf(0) : null;
        int rows = in == null ? 0 : in.m_rowCount;
        if (out != null) {
            out.ensureData();
            int cols = Math.min(in.m_data.length, out.m_data.length);
            ColumnData[] staging = out.newStaging(1);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < staging.length; c++)
                    staging[c].setNA(0);
                for (int c = 0; c < cols; c++)
                    out.copyCell(in, c, r, staging, c, 0);
                out.appendRows(staging, 1);
            }
        }
        m_rowsDone = rows;
        m_done = true;
    }
}
