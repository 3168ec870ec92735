/*
 * Configures a GLM fit procedure through keyed properties, on top of the settings inherited from
 * CNKProcRGLM. Both constructors turn on the predict phase, init levels and variable
 * specification. The iteration, step and deviance values can only be read back.
 */
package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcGLM</p>
 * <p>Description: This class encapsulates the CNK CNKProcGLM class.</p>
 */
public class CNKProcGLM
    extends CNKProcRGLM {
  public void createPeerObject() {
    this.createCNKObject("cnkmisc", new String[] {"CNKProcGLM", "CNKProc", "CNKObj"});
  }

  public CNKProcGLM() {
    setRunPredictPhase(true);
    setUseInitLevels(true);
    setUseVarSpec(true);
  }

  /**
   * Chaining to this() makes the three defaults apply before the buffer and row count are set.
   */
  public CNKProcGLM(CNKBuf inbuf, int numRows) {
    this();
    setInbuf(inbuf);
    setNumRows(numRows);
  }

  public long getMaxIterations() {
    return getLongProp("max.iterations", null);
  }

  public void setMaxIterations(long val) {
    setProp("max.iterations", new Long(val));
  }

  public double getEpsilon() {
    return getDoubleProp("epsilon", null);
  }

  public void setEpsilon(double val) {
    setProp("epsilon", new Double(val));
  }

  public double getInitialEstimate() {
    return getDoubleProp("initial.estimate", null);
  }

  public void setInitialEstimate(double val) {
    setProp("initial.estimate", new Double(val));
  }

  /**
   * Has no setter; it reports the "iterations" key, unlike max.iterations, which the caller sets.
   */
  public long getIterations() {
    return getLongProp("iterations", null);
  }

  public double getMaxStep() {
    return getDoubleProp("max.step", null);
  }

  public double getDeltaDeviance() {
    return getDoubleProp("del.deviance", null);
  }

}
