package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcKMeansPredict</p>
 * <p>Description: This class encapsulates predicting into a K means model.</p>
 */
public class CNKProcKMeansPredict
    extends CNKProcPredict {

  public void createPeerObject() {
    // Predicts with a K means model through CNKProcPredict.
    this.createCNKObject("cnkmisc", new String[] {"CNKProcKMeansPredict", "CNKProc", "CNKObj"});
  }

  public CNKProcKMeansPredict() {
  }

  public CNKProcKMeansPredict(String model) {
    super(model);
  }

  public CNKProcKMeansPredict(CNKBuf inbuf, CNKBuf outbuf, int numRows, String model) {
    super(inbuf, outbuf, numRows, model);
  }
}
