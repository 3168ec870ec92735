package com.dorvilix.cnkengine;

/**
 * Stand-in for the native data engine's print proc (peer of com.dorvilix.cnkjava.CNKProcPrintf):
 * prints the column names and then the first num.to.print rows of its input (10 when not set) to
 * standard output, one line per row.
 */
class PrintfProc extends Proc {

    @Override
    void step() {
        Buffer in = inbuf(0);
        in.ensureData();
        long toPrint = storedLong("num.to.print", 10);
        StringBuilder line = new StringBuilder("row");
        for (Buffer.Column c : in.m_columns)
            line.append('\t').append(c.name);
        System.out.println(line);
        for (int r = 0; r < in.m_rowCount && r < toPrint; r++) {
            line.setLength(0);
            line.append(r);
            for (int c = 0; c < in.m_data.length; c++)
                line.append('\t').append(in.m_data[c].isNA(r) ? "NA" : in.getString(c, r));
            System.out.println(line);
        }
        if (in.m_rowCount > toPrint)
            System.out.println("(" + (in.m_rowCount - toPrint) + " more rows not printed)");
        m_rowsDone = in.m_rowCount;
        m_done = true;
    }
}
