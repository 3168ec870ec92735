/*
 * Prediction wrapper created from "cnkmisc". Its constructors forward the model text, and
 * optionally the buffers and row count, to CNKProcPredict. It adds a survival time, given either
 * as a number or as a column name, each under its own property.
 */
package com.dorvilix.cnkjava;

public class CNKProcCoxRegPredict extends CNKProcPredict
{
  public void createPeerObject ()
  {
    createCNKObject ("cnkmisc", new String[] {"CNKProcCoxRegPredict", "CNKProc", "CNKObj"});
  }

  public CNKProcCoxRegPredict() {}

  public CNKProcCoxRegPredict(String modelXML) {
    super(modelXML);
  }

  public CNKProcCoxRegPredict(CNKBuf inbuf, CNKBuf outbuf, int num_rows, String modelXML) {
    super(inbuf,outbuf,num_rows,modelXML);
  }

  //@test_start
  public void setSurvivalTime(double a_double) {
    setProp("survival.time",new Double(a_double));
  }

  public void setSurvivalTimeColumn(String a_string) {
    setProp("survival.time.column",a_string);
  }

  //@test_end


}
