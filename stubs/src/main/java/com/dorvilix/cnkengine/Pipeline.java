package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native data engine's pipeline (peer of com.dorvilix.cnkjava.CNKPipeline):
 * holds buffers and procs; init initializes them; execute(n) runs up to n steps of ready procs
 * (a proc is ready once its inputs are at end of file), after which buffers whose writers are
 * all done reach end of file.
 */
class Pipeline extends EngineObject {

    private final List<Buffer> m_bufs = new ArrayList<Buffer>();
    private final List<Proc> m_procs = new ArrayList<Proc>();
    private long m_totalExecutionCount = 0;
    private long m_lastExecutionCount = 0;
    private int m_next = 0;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("get.num.procs")) return Integer.valueOf(m_procs.size());
        if (prop.equals("get.num.bufs")) return Integer.valueOf(m_bufs.size());
        if (prop.equals("get.proc.by.number")) {
            int i = intArg(a1);
            return i >= 0 && i < m_procs.size() ? m_procs.get(i).m_proxy : null;
        }
        if (prop.equals("get.buf.by.number")) {
            int i = intArg(a1);
            return i >= 0 && i < m_bufs.size() ? m_bufs.get(i).m_proxy : null;
        }
        if (prop.equals("get.proc.by.name")) {
            for (Proc p : m_procs)
                if (String.valueOf(a1).equals(p.get("name", null, null, null)))
                    return p.m_proxy;
            return null;
        }
        if (prop.equals("get.buf.by.name")) {
            for (Buffer b : m_bufs)
                if (String.valueOf(a1).equals(b.get("name", null, null, null)))
                    return b.m_proxy;
            return null;
        }
        if (prop.equals("any.proc.ready")) return Boolean.valueOf(readyProc() != null);
        if (prop.equals("total.execution.count")) return Long.valueOf(m_totalExecutionCount);
        if (prop.equals("last.execution.count")) return Long.valueOf(m_lastExecutionCount);
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        EngineObject peer = Engine.peerOf(a1);
        if (prop.equals("add.buf")) {
            if (peer instanceof Buffer && !m_bufs.contains(peer))
                m_bufs.add((Buffer) peer);
        }
        else if (prop.equals("add.proc")) {
            if (peer instanceof Proc && !m_procs.contains(peer))
                m_procs.add((Proc) peer);
        }
        else if (prop.equals("remove.buf"))
            m_bufs.remove(peer);
        else if (prop.equals("remove.proc"))
            m_procs.remove(peer);
        else if (prop.equals("execute"))
            execute(longArg(a1));
        else
            return super.set(prop, a1, a2, a3);
        return null;
    }

    @Override
    void init() {
        for (Buffer b : m_bufs)
            b.init();
        for (Proc p : m_procs)
            for (Buffer b : p.m_outbufs)
                if (b != null)
                    b.init();
        for (Proc p : m_procs)
            for (Buffer b : p.m_inbufs)
                if (b != null)
                    b.init();
        for (Proc p : m_procs)
            p.init();
        updateBuffers();
    }

    private Proc readyProc() {
        int n = m_procs.size();
        for (int k = 0; k < n; k++) {
            Proc p = m_procs.get((m_next + k) % n);
            if (p.isReady())
                return p;
        }
        return null;
    }

    private void execute(long steps) {
        m_lastExecutionCount = 0;
        if (steps <= 0)
            steps = Long.MAX_VALUE;
        while (m_lastExecutionCount < steps) {
            Proc p = readyProc();
            if (p == null)
                break;
            p.execute();
            m_next = (m_procs.indexOf(p) + 1) % m_procs.size();
            m_lastExecutionCount++;
            m_totalExecutionCount++;
            updateBuffers();
        }
    }

    private void updateBuffers() {
        for (Buffer b : m_bufs)
            b.updateEOF();
        for (Proc p : m_procs)
            for (Buffer b : p.m_outbufs)
                if (b != null)
                    b.updateEOF();
    }
}
