/*
 * Registers a GLM fit-prediction peer under "cnkmisc" and passes each constructor's arguments to
 * CNKProcPredict unchanged.
 */
package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcGLMFit</p>
 * <p>Description: This class encapsulates the CNK CNKProcGLMFit class.</p>
 */
public class CNKProcGLMFit
    extends CNKProcPredict {

  public void createPeerObject() {
    this.createCNKObject("cnkmisc", new String[] {"CNKProcGLMFit", "CNKProc", "CNKObj"});
  }

  public CNKProcGLMFit() {
  }

  public CNKProcGLMFit(String model) {
    super(model);
  }

  public CNKProcGLMFit(CNKBuf inbuf, CNKBuf outbuf, int numRows, String model) {
    super(inbuf, outbuf, numRows, model);
  }
}
