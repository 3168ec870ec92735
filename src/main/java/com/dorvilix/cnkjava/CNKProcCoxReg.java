/*
 * Processor created from "cnkmisc". Model text is written under "model.imml" and the fitted model
 * is read from "fitted.model.pmml". writeModelToFile sends a file name to that same fitted
 * property. Iteration limit, epsilon, survival flag and data pass count are sent as boxed values;
 * the pass count can be read back through CNKProc.getDataPassCount.
 */
package com.dorvilix.cnkjava;

public class CNKProcCoxReg extends CNKProc
{
  public void createPeerObject ()
  {
    createCNKObject ("cnkmisc", new String[] {"CNKProcCoxReg", "CNKProc", "CNKObj"});
  }

  public CNKProcCoxReg() {}


  public CNKProcCoxReg(CNKBuf inbuf, int num_rows) {
     this();
     setInbuf(inbuf);
     setNumRows(num_rows);
  }

  //@test_start
  public void setModel(String ModelXML) {
    setProp("model.imml",ModelXML);
  }
  public String getModel() {
    String xml= getStringProp("fitted.model.pmml",null);
    return xml;
  }
  public void writeModelToFile(String aFile) {
    setProp("fitted.model.pmml",aFile);
  }

  public void setDataPassCount(int an_int) {
    setProp("data.pass.count", new Integer(an_int));
  }

  //@test_end
  public void setMaxIterations(int an_int) {
    setProp("max.iterations", new Integer(an_int));
  }

  public void setComputeSurvival(boolean a_boolean) {
    setProp("compute.survival", new Boolean(a_boolean));
  }

  public void setEpsilon(double a_double) {
    setProp("epsilon", new Double(a_double));
  }

}
