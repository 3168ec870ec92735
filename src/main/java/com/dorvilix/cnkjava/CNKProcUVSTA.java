package com.dorvilix.cnkjava;

/** (imml) CNKProc used to calculate univariate summary statistics
 */
public class CNKProcUVSTA extends CNKProc
{
  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     // The peer comes from "cnkmisc", with the type chain ordered from most specific to CNKObj.
     createCNKObject("cnkmisc", new String[] {"CNKProcUVSTA", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcUVSTA
   */
  public CNKProcUVSTA()
  {
  }
  
  /** Create a CNKProcUVSTA with initial parameters
   */
  public CNKProcUVSTA(CNKBuf inbuf, int numRows)
  {
    this();
    this.setInbuf(inbuf);
    this.setNumRows(numRows);
  }

  /** Fetch an XML string with the summary statistics **/ 
  public String getSummaryStats()
  {
    // The statistics come back from the peer as a single XML string.
    String xml = getStringProp("summary.stats", null);
    return xml;
  }

}
