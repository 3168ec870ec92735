package com.dorvilix.cnkjava;

/** CNKProc which flags outliers by their distance to nearest neighbors
 *  in the calculation columns.
 */
public class CNKProcOutlier extends CNKProc
{
  
  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     // The peer comes from the "cnkmisc" library, with the type chain ordered from most specific
     // to CNKObj.
     createCNKObject("cnkmisc", new String[] {"CNKProcOutlier", "CNKProc", "CNKObj"});
  }

  /** Clear the list of "calculation" columns.  The user should clear the 
   *  list of calculation columns, then add all columns that should be involved
   *  in calculating the distances.  Columns can be factors or numbers.  Any columns
   *  that are not specified as calculation columns will be passed through to the output.
   *  
   *  <p>By default, users have to specify a "calculation" column via defineCalcColumn() 
   *  or the proc will throw an exception.
   */
  public void clearCalcColumns()
  {
    // This sends a command property with no value. It must come before any defineCalcColumn calls,
    // or it will wipe out columns that were just added.
    setProp("clear.calc.columns", null);
  }

  /** 
   * Specifies that a column should be included as a calculation column.
   * Note that there is no way to  "undo" a call to defineCalcColumn().
   */
  public void defineCalcColumn(int inputColNum)
  {
    // Each call adds one input column to the calculation set. Calling it again with the same
    // column sends a second add, and nothing here checks for duplicates.
    setProp("define.calc.column", new Integer(inputColNum));
  }

  /** 
   * Specifies a factor column / number of levels map.  The number of levels must
   * agree with the number of levels that will occur in the data.
   */
  public void setFactorColumn(int factorCol, int numLevels)
  {
    // The column and its level count travel as one {column, levels} pair so the peer can match
    // them up. For example, (4, 3) declares column 4 as a factor with 3 levels.
    setProp("set.factor.column.levels", new Object[] {new Integer(factorCol),
						    new Integer(numLevels)});
  }

  /* Distance is calculated as a multiple of the average euclidean distance
   * to the k'th nearest neighbor (where k is calculated by the algorithm.)
   *
   * Users can perform the following pre-processing steps if desired:
   *
   * 1. define the data range for each calculation column (equal to 2*(max - min)).
   * 2. convert factors to a dummy variable coding.
   * 3. normalize the data by the range.
   * 4. add code to the output step to recover the original units
   *
   * The cnkmapvar and cnkd2c procs can help to accomplish these pre-processing
   * steps.  An alternative approach that does not pull the data twice would be
   * to write a CNKProc transform which implements the above steps.
   *
   * Note the exponent and group parameters are not supported.
   */

  /** Set the outlier threshold.  Database values which are at least threshold times
      as distant as the average k nearest neighbor are flagged as outliers */
  public void setThreshold(double threshold)
  {
    // The threshold is a multiplier of the average nearest-neighbour distance. With a threshold of
    // 3.0 and an average of 2.5, rows at a distance of 7.5 or more are flagged.
    setProp("outlier.threshold", new Double(threshold));
  }

  /** View the outlier threshold. */
  public double getThreshold()
  {
    // The value is read back from the peer, not from a Java field, so it shows whatever the peer
    // currently holds.
    return getDoubleProp("outlier.threshold", null);
  }

  /** Copy the distance value to output column 2? */
  public void setOutputDistance(boolean val)
  {
    // The Boolean is boxed because properties are passed to the peer as Objects.
    setProp("output.distance", new Boolean(val));
  }

  /** Copy the global id field (0 based row counter) to output column 3 */
  public void setOutputIndex(boolean val)
  {
    setProp("output.index", new Boolean(val));
  }

  /** Query output status for the distance value */
  public boolean getOutputDistance()
  {
    return getBooleanProp("output.distance", null);
  }

  /** Query output status for the global row index value */
  public boolean getOutputIndex()
  {
    return getBooleanProp("output.index", null);
  }

  /** Should the outlier flag be output to a column?  Note it will always
   *  be output to the row.names column as an or'able value of SPLUS_ROWNAMES_VALUE.
   */
  public void setOutputFlag(boolean val)
  {
    // Turning this off only drops the separate flag column. The flag is still OR'd into row.names.
    setProp("output.flag", new Boolean(val));
  }

  /** Query output status for the outlier flag in the output column.  If this is
   *  false, the value will be output to the row.names column.
   */
  public boolean getOutputFlag()
  {
    return getBooleanProp("output.flag", null);
  }

  /** Should the input database values be copied directly to columns 6+
   *  of the output?
   */
  public void setCopyInputs(boolean val)
  {
    setProp("copy.inputs", new Boolean(val));
  }

  /** Query output status for copying all database values directly to
   *  the output of the model.
   */
  public boolean getCopyInputs()
  {
    return getBooleanProp("copy.inputs", null);
  }

  /** Possible values for setOutputWhichRows() are "all", "outliers" or "non.outliers".
   *  This feature is implemented >>only<< in compressed mode.  In uncompressed mode,
   *  another proc is required to compress the data.  
   */
  public static final String OUTPUT_ALL = "all";
  /**
   * These strings are passed to setOutputWhichRows unchanged, so their text has to match exactly
   * what the peer expects.
   */
  public static final String OUTPUT_OUTLIERS = "outliers";
  public static final String OUTPUT_NON_OUTLIERS = "non.outliers";

  /** Set whether to output (1) all data (the default) (2) outlier data (ignores
   *  calculation columns) (3) non-outlier data (ignores calculation columns).
   *  Note that setting this parameter to "all" does not enable copy.inputs.
   */
  public void setOutputWhichRows(String val)
  {
    // The value is not checked here against OUTPUT_ALL, OUTPUT_OUTLIERS or OUTPUT_NON_OUTLIERS.
    // Any other string goes to the peer as it is.
    setProp("output.which.rows", val);
  }

  /** Query whether to output all data or only outliers or non-outliers */
  public String getOutputWhichRows()
  {
    return getStringProp("output.which.rows", null);
  }

}
