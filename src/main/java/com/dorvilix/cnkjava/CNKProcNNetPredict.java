package com.dorvilix.cnkjava;

public class CNKProcNNetPredict
    extends CNKProcPredict {

  /**
   * Create the CNKObj peer object. The peer object has the same name as the
   * wrapper object.
   */
  public void createPeerObject() {
    // Predicts with a neural net model through CNKProcPredict.
    this.createCNKObject("cnkmisc", new String[] {"CNKProcNNetPredict", "CNKProc", "CNKObj"});
  }

  /**
   * Creates a predict object that has to be initialized by means of setModel().
   */
  public CNKProcNNetPredict() {
  }

  /**
   * Create a predict object whose buffers still have to be set.
   * @param model model in PMML
   */
  public CNKProcNNetPredict(String model) {
    // The buffers and row count still need to be set before the proc runs.
    super(model);
  }

  /**
   * Create a predict object that has the given inputs.
   * @param inbuf CNKBuf
   * @param outbuf CNKBuf
   * @param numRows number of rows for the processor to compute with
   * @param model model in PMML
   */
  public CNKProcNNetPredict(CNKBuf inbuf, CNKBuf outbuf, int numRows,
                            String model) {
    super(inbuf, outbuf, numRows, model);
  }
}
