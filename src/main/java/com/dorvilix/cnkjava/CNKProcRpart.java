package com.dorvilix.cnkjava;

/** (imml) CNKProc used to fit recursive partitioning (rpart) tree models
 */
public class CNKProcRpart extends CNKProc
{
  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     createCNKObject("cnkmisc", new String[] {"CNKProcRpart", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcRpart
   */
  public CNKProcRpart()
  {
  }
  
  /** Create a CNKProcRpart with initial parameters
   */
  public CNKProcRpart(CNKBuf inbuf, int numRows)
  {
    this();
    this.setInbuf(inbuf);
    this.setNumRows(numRows);
  }

  /** Set the properties common to single and ensemble rpart */
  public void setRpartProperties(String modelXML, int minSize, int minCut, boolean splitEntropy, int seed)
  {
    // These five settings are shared by single and ensemble fits. They are sent together so that
    // neither mode is left with one of them unset.
    setProp("model.imml", modelXML);
    setProp("min.size", new Integer(minSize));
    setProp("min.cut", new Integer(minCut));
    setProp("split.entropy", new Boolean(splitEntropy));
    setProp("seed", new Integer(seed));
  }

  /** Set the single rpart properties **/
  public void setRpartSingleProperties(int maxRows, double cp, int kCV, int prune)
  {
    // n.trees is sent as 0 in single mode so the peer holds a defined value rather than none.
    setProp("n.trees", new Integer(0));    // make 0 instead of undef even though not used in single
    setProp("max.rows", new Integer(maxRows));
    setProp("cp", new Double(cp));
    setProp("CV.k", new Integer(kCV));
    setProp("prune", new Integer(prune));
  }
  
  /** Set the ensemble rpart properties **/
  public void setRpartEnsembleProperties(int ntrees, int nrow, double mindev)
  {
    // max.rows here is the same key that single mode uses for maxRows, so whichever call comes
    // last determines its value.
    setProp("n.trees", new Integer(ntrees));
    setProp("max.rows", new Integer(nrow));
    setProp("min.dev", new Double(mindev));
  }
  
  /** When running rpart ensemble, this directs the model to save the xml to a file  
      on the server.  When running rpart single on big data, this directs the proc to take the
      model results from
      this file and put it in the main Splus pane so xml string can be updated in rpartModel
  */
  public void setFile(String xmlFile)
  {
    // The meaning of the path depends on the mode. In ensemble mode it is where the model is
    // written, and in single big-data mode it is where the model is read from.
    setProp("XMLFile", xmlFile);
  }
  
  /** Closes an open XML file in rpart ensemble  (sets to undefined if a single rpart, but no effect)  **/
  public void closeFile()
  {
    // This is a command with no value. In single mode it has no effect.
    setProp("closeFile", null);
  }
  
}
