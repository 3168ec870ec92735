package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native data engine's proc base (peer of com.dorvilix.cnkjava.CNKProc): input
 * and output buffers, chunk rows, state and counters. A proc is ready when it is not done, has
 * no error and all its inputs that are set are at end of file (a reader has none); step() does
 * one unit of its work.
 */
abstract class Proc extends EngineObject {

    final List<Buffer> m_inbufs = new ArrayList<Buffer>();
    final List<Buffer> m_outbufs = new ArrayList<Buffer>();
    int m_numRows = 1000;
    int m_outputNumRows = -1;
    boolean m_done = false;
    long m_rowsDone = 0;
    long m_executeCount = 0;
    int m_dataPassCount = 1;
    private int m_callbackVal = 0;
    private int m_callbackInfo = 0;
    boolean m_initialized = false;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("num.rows")) return Integer.valueOf(m_numRows);
        if (prop.equals("output.num.rows")) return Integer.valueOf(outputNumRows());
        if (prop.equals("done")) return Boolean.valueOf(m_done);
        if (prop.equals("ready")) return Boolean.valueOf(isReady());
        if (prop.equals("execute.count")) return Long.valueOf(m_executeCount);
        if (prop.equals("data.pass.count")) return Integer.valueOf(m_dataPassCount);
        if (prop.equals("rows.done")) return Long.valueOf(m_rowsDone);
        if (prop.equals("num.inbufs")) return Integer.valueOf(m_inbufs.size());
        if (prop.equals("num.outbufs")) return Integer.valueOf(m_outbufs.size());
        if (prop.equals("inbuf.list")) return proxyAt(m_inbufs, intArg(a1));
        if (prop.equals("outbuf.list")) return proxyAt(m_outbufs, intArg(a1));
        if (prop.equals("callback.val")) return Integer.valueOf(m_callbackVal);
        if (prop.equals("callback.info")) return Integer.valueOf(m_callbackInfo);
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("num.rows")) m_numRows = intArg(a1);
        else if (prop.equals("output.num.rows")) m_outputNumRows = intArg(a1);
        else if (prop.equals("inbuf.list")) setBuf(m_inbufs, intArg(a1), a2, false);
        else if (prop.equals("outbuf.list")) setBuf(m_outbufs, intArg(a1), a2, true);
        else if (prop.equals("callback.val")) m_callbackVal = intArg(a1);
        else if (prop.equals("callback.info")) m_callbackInfo = intArg(a1);
        else return super.set(prop, a1, a2, a3);
        return null;
    }

    int outputNumRows() {
        return m_outputNumRows > 0 ? m_outputNumRows : Math.max(1, m_numRows);
    }

    private static Object proxyAt(List<Buffer> bufs, int i) {
        return i >= 0 && i < bufs.size() && bufs.get(i) != null ? bufs.get(i).m_proxy : null;
    }

    private void setBuf(List<Buffer> bufs, int i, Object proxy, boolean isOutput) {
        if (i < 0)
            return;
        while (bufs.size() <= i)
            bufs.add(null);
        Buffer old = bufs.get(i);
        if (old != null)
            (isOutput ? old.m_writers : old.m_readers).remove(this);
        EngineObject peer = Engine.peerOf(proxy);
        Buffer buf = peer instanceof Buffer ? (Buffer) peer : null;
        bufs.set(i, buf);
        if (buf != null)
            (isOutput ? buf.m_writers : buf.m_readers).add(this);
    }

    /** A buffer is being destroyed. */
    void forget(Buffer buf) {
        for (int i = 0; i < m_inbufs.size(); i++)
            if (m_inbufs.get(i) == buf)
                m_inbufs.set(i, null);
        for (int i = 0; i < m_outbufs.size(); i++)
            if (m_outbufs.get(i) == buf)
                m_outbufs.set(i, null);
    }

    @Override
    void destroy() {
        for (Buffer b : m_inbufs)
            if (b != null)
                b.m_readers.remove(this);
        for (Buffer b : m_outbufs)
            if (b != null)
                b.m_writers.remove(this);
    }

    @Override
    void init() {
        m_initialized = true;
        for (Buffer b : m_outbufs)
            if (b != null)
                b.ensureData();
    }

    boolean isReady() {
        if (m_done || hasError() || !m_initialized)
            return false;
        for (Buffer b : m_inbufs)
            if (b != null && !b.m_eof)
                return false;
        return true;
    }

    /** One unit of work; sets m_done when finished. An exception becomes an error of the proc. */
    abstract void step() throws Exception;

    /** Runs one step, turning an exception into an error of this proc. */
    final void execute() {
        m_executeCount++;
        try {
            step();
        } catch (Throwable ex) {
            String msg = ex.getMessage();
            addError(msg == null || msg.length() == 0 ? ex.toString() : msg);
        }
    }

    Buffer inbuf(int i) {
        return i < m_inbufs.size() ? m_inbufs.get(i) : null;
    }

    Buffer outbuf(int i) {
        return i < m_outbufs.size() ? m_outbufs.get(i) : null;
    }
}
