package com.dorvilix.cnkjava;

/** (imml) CNKProc used to predict principal components from a fitted model
 */
public class CNKProcPrinCompPredict extends CNKProcPredict
{

  /** Create a CNKProcPrinCompPredict
   */
  public CNKProcPrinCompPredict()
  {
  }

  /** Create a CNKProcPrinCompPredict
   */
  public CNKProcPrinCompPredict(String model)
  {
    // This delegates to CNKProcPredict, which sends a null model as "".
    super(model);
  }

  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     // The peer comes from "cnkmisc". The type chain lists CNKProc directly after this class and
     // does not name CNKProcPredict.
     createCNKObject("cnkmisc", new String[] {"CNKProcPrinCompPredict", "CNKProc", "CNKObj"});
  }

  public CNKProcPrinCompPredict(CNKBuf inbuf, CNKBuf outbuf, int numRows, String model)
  {
    super(inbuf, outbuf, numRows, model);
  }

}
