package com.dorvilix.cnkjava;

/** The CNKProcPrintf is a CNKProc that prints the data it receives.
 */
public class CNKProcPrintf extends CNKProc
{

  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     // The peer comes from "cnkbase", with the type chain ordered from most specific to CNKObj.
     createCNKObject("cnkbase", new String[] {"CNKProcPrintf", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcPrintf.
   */
  public CNKProcPrintf()
  {
  }

  /** Create a CNKProcPrintf
   *  Constructor with init parameters
   */
  public CNKProcPrintf(CNKBuf inbuf, int numRows)
  {
    // this() runs before the input buffer and row count are set.
    this();
    this.setInbuf(inbuf);
    this.setNumRows(numRows);
  }

}
