package com.dorvilix.cnkjava;

/** This will be the base class for all procs which predict from a fitted 
* model.  All such procs have a common infrastructure for defining and executing
* procs in order to determine the type of C &/or SPlus peer objects to create.
*/
public abstract class CNKProcPredict extends CNKProc
{
  /**
   * These tags are the outputType argument for defineOutput, and the peer matches them by their
   * exact text.
   */
  public  static final String COPY_TAG="copy";
  public  static final String FITTED_VALUE_TAG="fitted.value";
  public  static final String RESIDUAL_TAG="residual";
  public  static final String WEIGHT_TAG="weight";
  public  static final String ETA_TAG="eta";
  public  static final String CATEGORY_TAG="category";
  public  static final String PROBABILITY_TAG="probability";
  public  static final String AGREEMENT_TAG="agreement";
  /**
   * SCORE_TAG is a separate string that means the same thing as FITTED_VALUE_TAG for rpart.
   */
  public  static final String SCORE_TAG="score"; // alias for fitted.value for rpart
  public  static final String RISK_TAG="risk";
  public  static final String RISK_SE_TAG="riskSE";
  public  static final String SURVIVAL_TAG="survival";
  public  static final String SURVIVAL_SE_TAG="survivalSE";

  /** Create a CNKProcPredict
   */
  public CNKProcPredict()
  {
  }

  /** Create a CNKProcPredict
   */
  public CNKProcPredict(String model)
  {
    setModel(model);
  }

  /**
   * this() runs first. The model is set last, after the buffers and row count are in place.
   */
  public CNKProcPredict(CNKBuf inbuf, CNKBuf outbuf, int numRows, String model)
  {
    this();
    setInbuf(inbuf);
    setOutbuf(outbuf);
    setNumRows(numRows);
    setModel(model);
  }

  /** Set the model; a null model is passed on as an empty string */
  public void setModel(String model)
  {
    // A null is turned into "" because model.xml is always sent as a String.
    setProp("model.xml", model==null?"":model);
  }

  /** Defines the locations of the distribution directory and source directory
   * where the C code is generated.
   */
  public void setCGenerationLocations(String distDir, String srcDir)
  {
    // Both directories are sent together as a {distDir, srcDir} pair, so the peer never receives
    // one without the other.
    setProp("define.cgenerator", new Object[] {distDir, srcDir});
  }


  /** Resets the C code generator directories to their default values */
  public void resetCGenerationLocations()
  {
    setProp("clear.cgenerator", null);
  }


  /** Clear all outputs */
  public void clearOutputs()
  {
    setProp("clear.outputs", null);
  }

  /** Defines an output
   */
  public void defineOutput(int outputColNum, String outputType, String variable)
  {
    // The output is sent as {column, type tag, variable}. The type tag is normally one of the
    // *_TAG constants.
    setProp("define.output", new Object[] {new Integer(outputColNum),
					   outputType, variable});
  }

  /** Removes all "unknown level maps" which were added by addUnknownLevelMap.
   */
  public void clearUnknownLevelMap()
  {
    setProp("clear.unknown.level.map", null);
  }

  /** Add an "unknown level map" which tells the proc to map unknown levels
   *  from this column to the specified level.  For example, if the user sets
   *  the factor level "missing" to "NA" then any data with the missing value
   *  will be mapped to NA.
   */
  public void addUnknownLevelMap(int colNum, String mapLevel)
  {
    // The map is sent as a {column, level} pair. Repeated calls add more maps, and
    // clearUnknownLevelMap is the only way to remove them.
    setProp("add.unknown.level.map", new Object[] {new Integer(colNum), mapLevel});
  }
}
