/*
 * Registers a "cnkmisc" peer that takes both buffers and a row count. Its only setting, the output
 * location, is sent as a one-element Object array.
 */
package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcGenerateInput</p>
 * <p>Description: This class encapsulates the CNK CNKProcGenerateInput class.</p>
 */
public class CNKProcGenerateInput
    extends CNKProc {
  public void createPeerObject() {
    this.createCNKObject("cnkmisc", new String[] {"CNKProcGenerateInput", "CNKProc", "CNKObj"});
  }

  public CNKProcGenerateInput() {
  }

  public CNKProcGenerateInput(CNKBuf inbuf, CNKBuf outbuf, int numRows) {
    this();
    setInbuf(inbuf);
    setOutbuf(outbuf);
    setNumRows(numRows);
  }

  /**
   * The location is wrapped as {outputLocation} under the key "set.output.filename".
   */
  public void setOutputLocation(String outputLocation) {
    setProp("set.output.filename", new Object[] {outputLocation});
  }

}
