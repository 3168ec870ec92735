package com.dorvilix.cnkengine;

/**
 * Stand-in for the native data engine's model and algorithm procs not rebuilt here (CNKProcLm,
 * GLM, RGLM, Tree, Rpart, NNet, NNetPredict, CoxReg, CoxRegPredict, AssocRules, Outlier, UVSTA,
 * Cov, Predict, GenerateInput, SplusTransform, ConvertDataFrame and any other proc class): it takes
 * its settings and, when run, reports the error "<name> is not available in this engine".
 */
class UnavailableProc extends Proc {

    @Override
    void step() {
        addError(m_classNames[0] + " is not available in this engine");
        m_done = true;
    }
}
