package com.dorvilix.cnkjava;

/** The CNKProcNullWriter is a CNKProc that eats the data it receives.
 *  This is useful to provide an "end" to a pipeline when the user
 *  is interested in output from either side of the pipeline.
 */
public class CNKProcNullWriter extends CNKProc
{

  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     // The peer is created from the "cnkbase" library, and its type list runs from the most
     // specific type to the base type, CNKObj.
     createCNKObject("cnkbase", new String[] {"CNKProcNullWriter", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcNullWriter.
   */
  public CNKProcNullWriter()
  {
  }

  /** Create a CNKProcNullWriter.
   *  Constructor with init parameters
   */
  public CNKProcNullWriter(CNKBuf inbuf, int numRows)
  {
    // Chaining to this() first means any default setup in the no-argument constructor runs before
    // the input buffer and row count are set.
    this();
    this.setInbuf(inbuf);
    this.setNumRows(numRows);
  }

}
