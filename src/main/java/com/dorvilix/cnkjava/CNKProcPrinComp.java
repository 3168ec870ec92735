package com.dorvilix.cnkjava;

/** (imml) CNKProc used to calculate principal components on a dataset
 */
public class CNKProcPrinComp extends CNKProc
{
  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     // The peer comes from "cnkmisc", with the type chain ordered from most specific to CNKObj.
     createCNKObject("cnkmisc", new String[] {"CNKProcPrinComp", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcPrinComp
   */
  public CNKProcPrinComp()
  {
  }
  
  /** Create a CNKProcPrinComp with initial parameters
   */
  public CNKProcPrinComp(CNKBuf inbuf, int numRows)
  {
    this();
    this.setInbuf(inbuf);
    this.setNumRows(numRows);
  }

  /** Set the model */
  public void setModel(String modelXML)
  {
    setProp("model.imml", modelXML);
  }

  /** View the fitted model in XML format */
  public String getModel()
  {
    // The fitted model is read from "fitted.model.pmml", not from "model.imml", which is the input
    // that setModel writes to.
    String xml = getStringProp("fitted.model.pmml", null);
    return xml;
  }

  /** Write the fitted model (PMML format) to a file */
  public void writeModelToFile(String modelFilePath)
  {
    // This uses the same key as getModel. On a set, the value is taken as a destination file path
    // rather than as XML.
    setProp("fitted.model.pmml", modelFilePath);
  }

  /** Set the percentage of variance to be explained by the components.
      Values outside 1..100 are treated as 100.
  */
  public void setPercentVar(int p)
  {
    // Any value outside 1..100 becomes 100, which means no restriction. For example, 0 or 150 is
    // sent as 100, while 85 is sent unchanged.
    if( (p <= 0) || (p > 100) ) p = 100; // minimum value is 1, 100 removes restriction
    setProp("percent.var.explained", new Integer(p));
  }

  /** Set the correlations (rather than covariance) flag
   */
  public void setCorrelationsFlag(boolean b)
  {
    // The flag is sent as the integer 1 or 0, not as a Boolean.
    setProp("use.correlations", new Integer(b ? 1 : 0));
  }
}
