/*
 * Configures neural-net training through keyed properties and reads back per-epoch progress,
 * weights and completion. setOptParameters writes nine training keys at once. The single-value
 * setters reuse those same keys, and save and stop options are sent as Object arrays.
 */
package com.dorvilix.cnkjava;

public class CNKProcNNet
    extends CNKProc {

  /**
   * Create the CNKObj peer object. The peer object has the same name as the
   * wrapper object.
   */
  public void createPeerObject() {
    this.createCNKObject("cnkmisc", new String[] {"CNKProcNNet", "CNKProc", "CNKObj"});
  }

  /**
   * Creates a NNet fit object that has to be initialized by means of setInbuf, setNumRows, etc.
   */
  public CNKProcNNet() {}

  public CNKProcNNet(CNKBuf inbuf, int numRows) {
    this();
    setInbuf(inbuf);
    setNumRows(numRows);
  }

  public void setModel(String modelXML) {
    setProp("model.imml", modelXML);
  }

  public String getModel() {
    String xml = getStringProp("fitted.model.pmml", null);
    return xml;
  }

  /**
   * Writes nine keys in one call. setMaxEpochs, setConvergenceTol, setTrainingMethod,
   * setLearningRate, setMomentum and setWeightDecay write six of these same keys, for example
   * "epochs" and "accuracy".
   */
  public void setOptParameters(int epocs, double accuracy, int layers, int nodes, String method,
                               double learnRate, double momentum, double weightDecay,
                               int finalModel) {
    setProp("epochs", new Integer(epocs));
    setProp("accuracy", new Double(accuracy));
    setProp("hidden.layers", new Integer(layers));
    setProp("nodes.per.layer", new Integer(nodes));
    setProp("training.method", method);
    setProp("learning.rate", new Double(learnRate));
    setProp("momentum", new Double(momentum));
    setProp("weight.decay", new Double(weightDecay));
    setProp("final.model", new Integer(finalModel));
  }

  public void setMaxEpochs(int epocs) {
    setProp("epochs", new Integer(epocs));
  }

  public void setConvergenceTol(double tol) {
    setProp("accuracy", new Double(tol));
  }

  public void setTrainingMethod(String method) {
    setProp("training.method", method);
  }


  public void setLearningRate(double learnRate) {
    setProp("learning.rate", new Double(learnRate));
  }

  public void setMomentum(double momentum) {
    setProp("momentum", new Double(momentum));
  }

  public void setWeightDecay(double weightDecay) {
    setProp("weight.decay", new Double(weightDecay));
  }

  public void setSeed(int seed) {
    setProp("seed", new Integer(seed));
  }

  /**
   * Sends {option, file} as one array under "user.stop". The getter reads the same key as an int.
   */
  public void setUserStop(int option, String file) {
    setProp("user.stop", new Object[] {new Integer(option), file});
  }

  /**
   * Any nonzero value counts as a stop: 0 gives false, while 1 or 2 give true.
   */
  public boolean getUserStop() {
    int val = getIntProp("user.stop", null);
    return (val != 0);
  }

  public void setConfigData(String file) {
    setProp("load.NNet.fit", file);
  }

  /**
   * Despite its name, this returns nothing. It writes {file, 2} under "save.NNet.fit";
   * getConfigWithBestWeights writes the same key with 1.
   */
  public void getCurrentConfig(String file) {
    setProp("save.NNet.fit", new Object[] {file, new Integer(2)});  //get Current Config
  }

  public void getConfigWithBestWeights(String file) {
    setProp("save.NNet.fit", new Object[] {file, new Integer(1)});  //get Config with best weight
  }

  public void setValidationPercent(int percent) {
    setProp("validation.percent", new Integer(percent));
  }

  public int getEpoch() {
    int val = getIntProp("epoch", null);
    return val;
  }

  public double getEpochDev() {
    double val = getDoubleProp("epoch.dev", null);
    return val;
  }

  public double getEpochValidateDev() {
    double val = getDoubleProp("epoch.validate.dev", null);
    return val;
  }

  public int getEpochNumberOfBestWeights() {
    int val = getIntProp("epoch.best.weights", null);
    return val;
  }

  public double getEpochDeltaDev() {
    double val = getDoubleProp("epoch.delta.dev", null);
    return val;
  }

  public double getEpochAccuracy() {
    double val = getDoubleProp("epoch.accuracy", null);
    return val;
  }

  /**
   * A count of 0 or less returns null rather than an empty array. Otherwise a new array of length
   * nw is passed as the value to setProp and that same array is returned. For nw = 3, the caller
   * gets the length-3 array as it stands after that call.
   */
  public double[] getCurrentWeights() {
    int nw = getIntProp("number.weights", null);
    if (nw <= 0)
      return null;

    double wts[] = new double[nw];

    setProp("get.current.weights", wts);
    return wts;
  }

  /**
   * Only exactly 1 counts as complete. A value of 2 gives false here, whereas getUserStop would
   * treat 2 as true.
   */
  public boolean isSearchComplete() {
    int b = getIntProp("search.complete", null);

    return (b == 1);
  }

  public void setJitterWeights(int percent) {
    setProp("jitter.weights", new Integer(percent));
  }
  /**
   * The iteration count is boxed as an Integer under "progress.notification".
   */
  public void setProgressNotification(int iter){
    setProp("progress.notification", new Integer(iter));
  }

}
