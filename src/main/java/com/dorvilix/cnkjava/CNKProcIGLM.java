/*
 * Sets iterative GLM options on top of CNKProcILM through keyed properties. The class chain it
 * registers includes CNKProcILM, and both constructors set the buffer and row count after this().
 * Family is the only "iglm." key with a getter.
 */
package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcIGLM</p>
 * <p>Description: This class encapsulates the CNK CNKProcIGLM class.</p>
 */
public class CNKProcIGLM
    extends CNKProcILM {

  /**
   * Lists CNKProcILM between this class and CNKProc, matching the extends clause.
   */
  public void createPeerObject() {
    this.createCNKObject("cnkmisc", new String[] {"CNKProcIGLM", "CNKProcILM", "CNKProc", "CNKObj"});
  }

  public CNKProcIGLM() {
  }

  public CNKProcIGLM(CNKBuf inbuf, int numRows) {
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

  public long getIterations() {
    return getLongProp("iterations", null);
  }

  public double getMaxStep() {
    return getDoubleProp("max.step", null);
  }

  public double getDeltaDeviance() {
    return getDoubleProp("del.deviance", null);
  }

  /**
   * Family can be read back, but link, var and mean below are write-only through this class.
   */
  public String getFamily() {
    return getStringProp("iglm.family", null);
  }

  public void setFamily(String f) {
    setProp("iglm.family", f);
  }

  /**
   * Link, var and mean are each stored as a plain string under their own "iglm." key, with no null
   * handling.
   */
  public void setLink(String l) {
    setProp("iglm.link", l);
  }

  public void setVar(String v) {
    setProp("iglm.var", v);
  }

  public void setMean(String m) {
    setProp("iglm.mean", m);
  }

}
