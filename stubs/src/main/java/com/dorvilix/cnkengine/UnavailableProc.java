package com.dorvilix.cnkengine;

/**
 * Stand-in for the native data engine's procs not rebuilt here (CNKProcGLM, RGLM, AssocRules,
 * UVSTA, Predict, SplusTransform, ConvertDataFrame and any other proc class): it takes
 * its settings and, when run, reports the error "<name> is not available in this engine".
 */
class UnavailableProc extends Proc {

    @Override
    void step() {
        addError(m_classNames[0] + " is not available in this engine");
        m_done = true;
    }
}
