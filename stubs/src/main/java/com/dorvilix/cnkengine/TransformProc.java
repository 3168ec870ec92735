package com.dorvilix.cnkengine;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProcJavaTransform;

/**
 * Stand-in for the native data engine's Java-transform proc (peer of
 * com.dorvilix.cnkjava.CNKProcJavaTransform). Each step is one chunk: it calls the proxy's
 * processChunk(), which calls the node's execute(), and answers its chunk protocol: input rows
 * and positions from the input buffers, reads, writes and copies against staging rows for each
 * output (factor values matched by level name into the output's levels), and, after the chunk,
 * the released output rows are appended, the inputs released or repositioned, and rows done and
 * done taken over. Blobs go through the batch blob channel.
 */
class TransformProc extends Proc {

    private static final long UNSET = -999;
    private static final int MAX_CHUNKS_WITHOUT_PROGRESS = 10000;

    private static Method g_processChunk = null;

    private Object m_transform = null;
    private long[] m_pos = new long[0];
    private ColumnData[][] m_staging = new ColumnData[0][];
    private int[] m_stagingRows = new int[0];

    private int[] m_inRelease;
    private boolean[] m_inReleaseAll;
    private long[] m_nextPos;
    private int[] m_outRelease;
    private long m_nextRowsDone;
    private Boolean m_nextDone;
    private boolean m_resetDynamic;
    private int m_chunksWithoutProgress = 0;

    private int[] m_copyIn = null;
    private int[] m_copyOut = null;

    private byte[] m_batchRead = null;
    private int m_batchReadPos = 0;
    private int m_batchWriteOutput = -1;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("chunk.input.rows")) return Integer.valueOf(chunkInputRows(intArg(a1)));
        if (prop.equals("chunk.input.pos")) return Long.valueOf(m_pos[intArg(a1)]);
        if (prop.equals("chunk.input.last")) {
            int i = intArg(a1);
            Buffer in = inbuf(i);
            return Boolean.valueOf(in.m_eof && m_pos[i] + chunkInputRows(i) >= in.m_rowCount);
        }
        if (prop.equals("chunk.output.rows")) return Integer.valueOf(outputNumRows());
        if (prop.equals("chunk.output.pos")) return Long.valueOf(outbuf(intArg(a1)).m_rowCount);
        if (prop.equals("open.batch.read.blob")) return Boolean.valueOf(openBatchRead(intArg(a1), intArg(a2)));
        if (prop.equals("read.batch.blob.data")) return Integer.valueOf(readBatch((byte[]) a1, intArg(a2), intArg(a3)));
        if (prop.equals("close.batch.read.blob")) {
            m_batchRead = null;
            return Boolean.TRUE;
        }
        if (prop.equals("open.batch.write.blob")) {
            m_batchWriteOutput = intArg(a1);
            return Boolean.TRUE;
        }
        if (prop.equals("batch.write.blob.offset")) return Long.valueOf(outbuf(intArg(a1)).m_blobs.size());
        if (prop.equals("write.batch.blob.data")) {
            outbuf(m_batchWriteOutput).m_blobs.appendRaw((byte[]) a1, intArg(a2), intArg(a3));
            return Integer.valueOf(intArg(a3));
        }
        if (prop.equals("close.batch.write.blob")) {
            m_batchWriteOutput = -1;
            return Boolean.TRUE;
        }
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("java.transform.object")) m_transform = a1;
        else if (prop.equals("write.output.all.na")) {
            for (ColumnData cd : m_staging[intArg(a1)])
                for (int r = 0; r < outputNumRows(); r++)
                    cd.setNA(r);
        }
        else if (prop.equals("write.output.column.na")) {
            ColumnData cd = m_staging[intArg(a1)][intArg(a2)];
            for (int r = 0; r < outputNumRows(); r++)
                cd.setNA(r);
        }
        else if (prop.startsWith("read.input.")) readInput(prop.substring(11), intArg(a1), intArg(a2), a3);
        else if (prop.startsWith("write.output.")) writeOutput(prop.substring(13), intArg(a1), intArg(a2), a3);
        else if (prop.equals("copy.data.input")) m_copyIn = new int[] {intArg(a1), intArg(a2), intArg(a3)};
        else if (prop.equals("copy.data.output")) m_copyOut = new int[] {intArg(a1), intArg(a2), intArg(a3)};
        else if (prop.equals("copy.data")) copyData(intArg(a1), intArg(a2), null);
        else if (prop.equals("copy.data.input.row.array")) copyData(intArg(a1), intArg(a2), (int[]) a3);
        else if (prop.equals("chunk.input.release.all")) m_inReleaseAll[intArg(a1)] = true;
        else if (prop.equals("chunk.input.release")) m_inRelease[intArg(a1)] = intArg(a2);
        else if (prop.equals("chunk.next.input.pos")) m_nextPos[intArg(a1)] = longArg(a2);
        else if (prop.equals("chunk.next.rows.done")) m_nextRowsDone = longArg(a1);
        else if (prop.equals("chunk.next.done")) m_nextDone = Boolean.valueOf(boolArg(a1));
        else if (prop.equals("chunk.output.release")) m_outRelease[intArg(a1)] = intArg(a2);
        else if (prop.equals("reset.dynamic.outputs")) m_resetDynamic = true;
        else return super.set(prop, a1, a2, a3);
        return null;
    }

    private int chunkInputRows(int i) {
        Buffer in = inbuf(i);
        return (int) Math.max(0, Math.min((long) m_numRows, in.m_rowCount - m_pos[i]));
    }

    @Override
    void init() {
        super.init();
        m_pos = new long[m_inbufs.size()];
    }

    private void prepareChunk() {
        int numIn = m_inbufs.size();
        int numOut = m_outbufs.size();
        if (m_pos.length != numIn)
            m_pos = java.util.Arrays.copyOf(m_pos, numIn);
        if (m_staging.length != numOut) {
            m_staging = new ColumnData[numOut][];
            m_stagingRows = new int[numOut];
        }
        int rows = outputNumRows();
        for (int o = 0; o < numOut; o++) {
            Buffer out = outbuf(o);
            out.ensureData();
            ColumnData[] st = m_staging[o];
            boolean same = st != null && st.length == out.m_data.length && m_stagingRows[o] == rows;
            if (same)
                for (int c = 0; c < st.length; c++)
                    if (st[c].type != out.m_data[c].type)
                        same = false;
            if (!same) {
                m_staging[o] = out.newStaging(rows);
                m_stagingRows[o] = rows;
            }
        }
        m_inRelease = new int[numIn];
        m_inReleaseAll = new boolean[numIn];
        m_nextPos = new long[numIn];
        for (int i = 0; i < numIn; i++) {
            m_inRelease[i] = -1;
            m_nextPos[i] = UNSET;
        }
        m_outRelease = new int[numOut];
        m_nextRowsDone = UNSET;
        m_nextDone = null;
        m_resetDynamic = false;
    }

    @Override
    void step() {
        prepareChunk();
        callProcessChunk();
        if (hasError())
            return;
        if (m_resetDynamic) {
            for (int o = 0; o < m_outbufs.size(); o++)
                outbuf(o).reset();
            m_staging = new ColumnData[0][];
            m_stagingRows = new int[0];
            return;
        }
        boolean progress = false;
        for (int o = 0; o < m_outbufs.size(); o++) {
            int n = Math.min(m_outRelease[o], outputNumRows());
            if (n > 0) {
                outbuf(o).appendRows(m_staging[o], n);
                progress = true;
            }
        }
        for (int i = 0; i < m_inbufs.size(); i++) {
            long old = m_pos[i];
            Buffer in = inbuf(i);
            if (m_inReleaseAll[i])
                m_pos[i] = in.m_rowCount;
            else if (m_inRelease[i] > 0)
                m_pos[i] = Math.min(in.m_rowCount, m_pos[i] + m_inRelease[i]);
            if (m_nextPos[i] != UNSET)
                m_pos[i] = Math.max(0, Math.min(in.m_rowCount, m_nextPos[i]));
            if (m_pos[i] != old)
                progress = true;
        }
        if (m_nextRowsDone != UNSET)
            m_rowsDone = m_nextRowsDone;
        if (m_nextDone != null && m_nextDone.booleanValue()) {
            m_done = true;
            progress = true;
        }
        m_chunksWithoutProgress = progress ? 0 : m_chunksWithoutProgress + 1;
        if (m_chunksWithoutProgress > MAX_CHUNKS_WITHOUT_PROGRESS)
            addError("java transform makes no progress: no rows released in " + MAX_CHUNKS_WITHOUT_PROGRESS + " chunks");
    }

    private void callProcessChunk() {
        if (m_transform == null) {
            addError("no java.transform.object");
            return;
        }
        try {
            synchronized (TransformProc.class) {
                if (g_processChunk == null) {
                    g_processChunk = CNKProcJavaTransform.class.getDeclaredMethod("processChunk");
                    g_processChunk.setAccessible(true);
                }
            }
            g_processChunk.invoke(m_transform);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            String msg = cause.getMessage();
            addError(msg == null || msg.length() == 0 ? cause.toString() : msg);
        } catch (Exception ex) {
            addError("can't run java transform: " + ex);
        }
    }

    private void readInput(String what, int i, int col, Object array) {
        Buffer in = inbuf(i);
        int rows = chunkInputRows(i);
        int base = (int) m_pos[i];
        if (what.equals("doubles")) {
            double[] a = (double[]) array;
            for (int r = 0; r < a.length; r++)
                a[r] = r < rows ? in.getDouble(col, base + r) : CNKObj.getDoubleNA();
        }
        else if (what.equals("level.nums")) {
            int[] a = (int[]) array;
            for (int r = 0; r < a.length; r++)
                a[r] = r < rows ? in.getLevel(col, base + r) : CNKObj.getLevelNumNA();
        }
        else if (what.equals("time.dates")) {
            long[] a = (long[]) array;
            for (int r = 0; r < a.length; r++)
                a[r] = r < rows ? in.getTime(col, base + r) : CNKObj.getTimeDateNA();
        }
        else if (what.equals("strings")) {
            String[] a = (String[]) array;
            for (int r = 0; r < a.length; r++)
                a[r] = r < rows ? in.getString(col, base + r) : CNKObj.getStringNA();
        }
        else if (what.equals("blob.offsets") || what.equals("blob.lengths")) {
            long[] a = (long[]) array;
            ColumnData cd = in.m_data[col];
            boolean offsets = what.equals("blob.offsets");
            for (int r = 0; r < a.length; r++)
                a[r] = r < rows && cd.type == ColumnData.BLOB && !cd.isNA(base + r)
                    ? (offsets ? cd.bo[base + r] : cd.bl[base + r]) : -1;
        }
    }

    private void writeOutput(String what, int o, int col, Object array) {
        Buffer out = outbuf(o);
        ColumnData[] st = m_staging[o];
        if (col < 0 || col >= st.length)
            return;
        int rows = outputNumRows();
        if (what.equals("doubles")) {
            double[] a = (double[]) array;
            for (int r = 0; r < rows && r < a.length; r++)
                out.putDouble(st, col, r, a[r]);
        }
        else if (what.equals("level.nums")) {
            int[] a = (int[]) array;
            for (int r = 0; r < rows && r < a.length; r++)
                out.putLevel(st, col, r, a[r]);
        }
        else if (what.equals("time.dates")) {
            long[] a = (long[]) array;
            for (int r = 0; r < rows && r < a.length; r++)
                out.putTime(st, col, r, a[r]);
        }
        else if (what.equals("strings")) {
            String[] a = (String[]) array;
            for (int r = 0; r < rows && r < a.length; r++)
                out.putString(st, col, r, a[r]);
        }
        else if (what.equals("blob.offsets") && st[col].type == ColumnData.BLOB) {
            long[] a = (long[]) array;
            for (int r = 0; r < rows && r < a.length; r++)
                st[col].bo[r] = a[r];
        }
        else if (what.equals("blob.lengths") && st[col].type == ColumnData.BLOB) {
            long[] a = (long[]) array;
            for (int r = 0; r < rows && r < a.length; r++)
                st[col].bl[r] = a[r];
        }
    }

    private void copyData(int numRows, int numCols, int[] rowArray) {
        if (m_copyIn == null || m_copyOut == null)
            return;
        int i = m_copyIn[0];
        Buffer in = inbuf(i);
        int o = m_copyOut[0];
        Buffer out = outbuf(o);
        ColumnData[] st = m_staging[o];
        int chunkRows = chunkInputRows(i);
        for (int c = 0; c < numCols; c++) {
            int inCol = m_copyIn[1] + c;
            int outCol = m_copyOut[1] + c;
            if (inCol >= in.m_data.length || outCol >= st.length)
                continue;
            for (int r = 0; r < numRows; r++) {
                int inRow = rowArray != null ? rowArray[r] : m_copyIn[2] + r;
                int outRow = m_copyOut[2] + r;
                if (inRow < 0 || inRow >= chunkRows || outRow < 0 || outRow >= outputNumRows())
                    continue;
                out.copyCell(in, inCol, (int) m_pos[i] + inRow, st, outCol, outRow);
            }
        }
    }

    private boolean openBatchRead(int i, int col) {
        Buffer in = inbuf(i);
        ColumnData cd = in.m_data[col];
        if (cd.type != ColumnData.BLOB)
            return false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int rows = chunkInputRows(i);
        for (int r = 0; r < rows; r++) {
            int row = (int) m_pos[i] + r;
            if (!cd.isNA(row)) {
                byte[] data = in.m_blobs.read(cd.bo[row], cd.bl[row]);
                bytes.write(data, 0, data.length);
            }
        }
        m_batchRead = bytes.toByteArray();
        m_batchReadPos = 0;
        return true;
    }

    private int readBatch(byte[] b, int off, int len) {
        if (m_batchRead == null || m_batchReadPos >= m_batchRead.length)
            return -1;
        int n = Math.min(len, m_batchRead.length - m_batchReadPos);
        System.arraycopy(m_batchRead, m_batchReadPos, b, off, n);
        m_batchReadPos += n;
        return n;
    }
}
