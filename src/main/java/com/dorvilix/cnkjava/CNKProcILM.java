package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcILM</p>
 * <p>Description: This class is the parent class of correlation based
 * regression classes such as the CNKProcIGLM class.</p>
 */
public class CNKProcILM
    extends CNKProc {
  public void createPeerObject() {
    this.createCNKObject("cnkmisc", new String[] {"CNKProcILM", "CNKProc", "CNKObj"});
  }

  public CNKProcILM() {
  }

  public CNKProcILM(CNKBuf inbuf, int numRows) {
    this();
    setInbuf(inbuf);
    setNumRows(numRows);
  }

  public void setModel(String modelXML) {
    // The model goes in under "model.imml", but the fitted model comes back under
    // "fitted.model.pmml".
    setProp("model.imml", modelXML);
  }

  public void setThreshold(double threshold) {
    setProp("abs.corr.threshold", new Double(threshold));
  }

  public void setIncludeCorrelationsIntercept(boolean include) {
    setProp("corr.with.int", new Boolean(include));
  }

  public String getModel() {
    String xml = getStringProp("fitted.model.pmml", null);
    return xml;
  }


}
