package com.dorvilix.cnkengine;

/**
 * Part of the stand-in for the native data engine's k-means and principal components procs
 * (CNKProcKMeans, CNKProcPrinComp): the shared base of a proc that fits a model to the feature
 * columns of model.imml in input buffer 0 and gives it as fitted.model.pmml. A run starts again
 * (Proc.init() keeps done), so a proc can be run twice.
 */
abstract class FitProc extends Proc {

    /** The fitted model (IMML text), or null before a run. */
    String m_model = null;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("fitted.model.pmml")) return m_model;
        return super.get(prop, a1, a2, a3);
    }

    @Override
    void init() {
        super.init();
        m_done = false;
        m_model = null;
    }

    @Override
    void step() {
        m_done = true;
        Buffer in = inbuf(0);
        in.ensureData();
        m_rowsDone = in.m_rowCount;
        m_model = fit(in, ModelFeatures.fromImml(storedString("model.imml", ""), in));
    }

    /** The fitted model of the rows of in, as IMML text. */
    abstract String fit(Buffer in, ModelFeatures mf);
}
