package com.dorvilix.cnkjava;

public class CNKProcLm
    extends CNKProc {

  /**
   * Create the CNKObj peer object. The peer object has the same name as the
   * wrapper object.
   */
  public void createPeerObject() {
    this.createCNKObject("cnkbase", new String[] {"CNKProcLm", "CNKProc", "CNKObj"});
  }

  /**
   * Creates a LM fit object that has to be initialized by means of setInbuf, setNumRows, etc.
   */
  public CNKProcLm() {}

  public CNKProcLm(CNKBuf inbuf, int numRows) {
    this();
    setInbuf(inbuf);
    setNumRows(numRows);
  }

  /**
   * Returns the coefficients
   */
  public double[] getCoefficients() {
    // Makes the peer compute the results; this must come before num.results is read, or the count
    // and values may be stale.
    setProp("calculate.results", null);
    int numResults = getIntProp("num.results", null);
    double[] val = new double[numResults];
    for (int i = 0; i < numResults; i++) {
      // Each result is fetched by its index, 0 up to numResults-1.
      val[i] = getDoubleProp("result", new Integer(i));
    }
    return val;
  }

}
