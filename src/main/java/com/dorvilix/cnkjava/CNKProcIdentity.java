package com.dorvilix.cnkjava;

/** This site compute kernel procedure passes the input stream to the output
    stream (CNKProcIdentity).
  */
public class CNKProcIdentity
    extends CNKProc {

  public void createPeerObject() {
    // Passes input rows to the output unchanged; the peer lives in "cnkbase".
    this.createCNKObject("cnkbase", new String[] {"CNKProcIdentity", "CNKProc", "CNKObj"});
  }

}
