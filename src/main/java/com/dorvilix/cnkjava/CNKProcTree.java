package com.dorvilix.cnkjava;

/** (imml) CNKProc used to fit tree models
 */
public class CNKProcTree extends CNKProc
{
  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     createCNKObject("cnkmisc", new String[] {"CNKProcTree", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcTree
   */
  public CNKProcTree()
  {
  }
  
  /** Create a CNKProcTree with initial parameters
   */
  public CNKProcTree(CNKBuf inbuf, int numRows)
  {
    this();
    this.setInbuf(inbuf);
    this.setNumRows(numRows);
  }

  /** Set the tree fitting properties */
  public void setTreeProperties(String modelXML, int minSize, int minCut, int nMax, double minDev)
  {
    // The whole set of tree settings is sent in one call, so none of them is left over from an
    // earlier fit.
    setProp("model.imml", modelXML);
    setProp("min.size", new Integer(minSize));
    setProp("min.cut", new Integer(minCut));
    setProp("max.rows", new Integer(nMax));    
    setProp("min.dev", new Double(minDev));
  }

  /** When updating the proc, setting this will direct the model to save the xml to a file */
  public void setFile(String xmlFile)
  {
    // This uses the same "XMLFile" key as CNKProcRpart.
    setProp("XMLFile", xmlFile);
  }
  
  /** After updating the proc, this is called to close the file **/
  public void closeFile()
  {
    // This is a command with no value, and it belongs after setFile.
    setProp("closeFile", null);
  }
  
}
