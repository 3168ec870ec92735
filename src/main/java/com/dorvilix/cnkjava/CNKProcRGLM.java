package com.dorvilix.cnkjava;

import java.util.Vector;

/** (imml) CNKProc that calculates an RGLM fit and returns the fitted
  * model.
  */
public class CNKProcRGLM extends CNKProc
{
  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     createCNKObject("cnkmisc", new String[] {"CNKProcRGLM", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcRGLM with default options
   */
  public CNKProcRGLM()
  {
    // These three flags default to true on every new instance, including instances built through
    // the buffer constructor.
    setRunPredictPhase(true);
    setUseInitLevels(true);
    setUseVarSpec(true);
  }

  /** Create a CNKProcRGLM with inbuf information.
   */
  public CNKProcRGLM(CNKBuf inbuf, int numRows)
  {
    this();
    this.setInbuf(inbuf);
    this.setNumRows(numRows);
  }

  /** Specify a list of variables for RGLM - this must be the first 'set' called
      in defining a proc.
   */
  public void setVars(Vector v)
  {
    // The variable count is sent before the names, so the peer knows how many indexed names to
    // expect.
    setProp("num.vars", new Integer(v.size()));
    for(int i = 0; i < v.size(); i++)
    {
      // Each name is sent as an {index, name} pair, with indexes running from 0 to size-1. Every
      // element must be a String, or the cast throws ClassCastException.
      setProp("var.name", new Object[] {new Integer(i), (String) v.get(i)});
    }
  }

  /** Query the variable names defined for RGLM */
  public Vector getVars()
  {
    Vector v = new Vector();
    int numVars = getIntProp("num.vars", null);
    for(int i = 0; i < numVars; i++)
    {
      v.add(getStringProp("var.name", new Integer(i)));
    }
    return v;
  }

  /** View the current fitted model in XML format */
  public String getModel()
  {
    String xml = getStringProp("fitted.model.pmml", null);
    return xml;
  }

  /** Should the prediction phase be executed after fitting the model?
   *  If it is run, fitted values and residuals can be output by the
   *  predict phase.  This defaults to true.
   */
  public boolean getRunPredictPhase()
  {
    return getBooleanProp("run.predict.phase", null);
  }

  /** Reset the run predict phase flag */
  public void setRunPredictPhase(boolean val)
  {
    setProp("run.predict.phase", new Boolean(val));
  }

  /** Should the initial levels of the variables be used to make
   *  the dummy variable matrix consistent during predictions?
   */
  public boolean getUseInitLevels()
  {
    return getBooleanProp("use.init.levels", null);
  }

  /** Reset the use initial levels flag */
  public void setUseInitLevels(boolean val)
  {
    setProp("use.init.levels", new Boolean(val));
  }

  /** Should the proc use variable summaries to fit
   *  the model rather than the entire data set?
   */
  public boolean getUseVarSpec()
  {
    return getBooleanProp("use.var.spec", null);
  }

  /** Reset the use var spec flag */
  public void setUseVarSpec(boolean val)
  {
    setProp("use.var.spec", new Boolean(val));
  }
}
