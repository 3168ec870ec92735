/*
 * Builds and configures the outlier-detection processor for this node from its stored properties,
 * and declares the columns that processor will produce. procCreate reads the properties and checks
 * the input metadata for output-name clashes. It resolves which continuous columns to analyse
 * (falling back to all continuous columns) and whether a categorical factor column applies, then
 * passes these, the clamped threshold and the output options to a new CNKProcOutlier.
 * calculateOutputMetaData reads the same distance, index, state and copy-inputs properties, so the
 * declared columns line up with what the processor is told to emit.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcOutlier;

import java.util.Vector;

//--------------------------------
// Class OutlierDetectionEngineNode
//--------------------------------
public class OutlierDetectionEngineNode extends EngineNode {
  //------------------------
  // The XML attribute tags:
  //------------------------
  public static String SELECTED_COLUMNS_ATTRIBUTE_TAG =
      "selectedColumns";
  public static String FACTOR_COLUMN_ATTRIBUTE_TAG =
      "factorColumn";
  public static String OUTPUT_OUTLIER_DISTANCE_ATTRIBUTE_TAG =
      "outlierDistance";
  public static String OUTPUT_OUTLIER_INDEX_ATTRIBUTE_TAG =
      "outlierIndex";
  public static String OUTPUT_OUTLIER_STATE_ATTRIBUTE_TAG =
      "outlierState";
  public static String OUTLIER_DISTANCE_THRESHOLD_ATTRIBUTE_TAG =
      "outlierDistanceThreshold";
  /**
   * The outputRows property holds one of the three tags below; getOutputWhichRows turns it into
   * the processor's own row-choice string.
   */
  public static String OUTPUT_ROWS_ATTRIBUTE_TAG =
      "outputRows";
  public static String ALL_ROWS_ATTRIBUTE_TAG =
      "allRows";
  public static String NON_OUTLIER_ROWS_ATTRIBUTE_TAG =
      "nonOutlierRows";
  public static String OUTLIER_ROWS_ATTRIBUTE_TAG =
      "outlierRows";
  public static String OUTPUT_COPY_INPUTS_ATTRIBUTE_TAG =
      "copyInputs";
  //---------------------------
  // Methods overriding methods
  // in EngineNode:
  //---------------------------
  public boolean hasCNKProc() {
    // The node's work is supplied as a CNKProc, built by procCreate below, rather than through a
    // data-cache proc.
    return true;
  }
  public boolean hasDataCacheProc() {
    return false;
  }
  public CNKProc procCreate() throws Exception {
    String factorColumn = getFactorColumn();
    // This call falls back to every continuous input column when none are selected, so it is empty
    // only if the input has no continuous columns.
    Vector selectedColumns = getSelectedColumns();
    XTMetaData md = getInputMetaData(0);

    boolean outputDistance = getOutputDistance();
    boolean outputIndex = getOutputIndex();
    boolean output = getOutputFlag();

    // A clash with an existing input column is only reported; creation carries on and the
    // processor is still built.
    if(outputDistance) {
      if (md.nameToOrdinal("OUTLIER.DISTANCE") != -1)
        printlnError("Attempting to create an output column name (OUTLIER.DISTANCE) that already exists in the input.");
    }

    if(outputIndex) {
      if (md.nameToOrdinal("OUTLIER.INDEX") != -1)
        printlnError("Attempting to create an output column name (OUTLIER.INDEX) that already exists in the input.");
    }

    if(output) {
      if (md.nameToOrdinal("OUTLIER.STATE") != -1)
        printlnError("Attempting to create an output column name (OUTLIER.STATE) that already exists in the input.");
    }
    if(selectedColumns.size() < 1)
      throw new Exception("can't run because no continuous columns");
    // Asking again without the fallback tells whether the user chose any columns, so the message
    // fires only when the default set is in use.
    if(getSelectedColumns(false).size() < 1)
      printlnInformation(getNodeName() + ": no columns selected, so using all " +
                         selectedColumns.size() + " continuous input columns");
    if(factorColumn != null)
      printlnInformation(getNodeName() + ": using categorical column " +
                         factorColumn);
    //--------------------------
    // Create the CNKProcOutlier:
    //--------------------------
    CNKProcOutlier proc = new CNKProcOutlier();
    // The threshold reaching the processor is always inside (0, 1); see getThreshold.
    proc.setThreshold(getThreshold());
    proc.setOutputDistance(outputDistance);
    proc.setOutputIndex(outputIndex);
    proc.setOutputFlag(output);
    proc.setOutputWhichRows(getOutputWhichRows());
    proc.setCopyInputs(getCopyInputs());
    // The factor column is used only if its name exists in the input; the processor gets its
    // ordinal and level count, e.g. ordinal 3 with levels {a, b, c} gives (3, 3). Otherwise it
    // gets -1 with a level count of 1.
    if(factorColumn != null &&
       md.nameToOrdinal(factorColumn) >= 0) {
      int factorColumnNum = md.nameToOrdinal(factorColumn);
      Vector factorLevels = md.getCategoricalDataFieldLevels(factorColumn);
      proc.setFactorColumn(factorColumnNum, factorLevels.size());
    }
    else
      proc.setFactorColumn(-1, 1);
    //------------------------------------------
    // Add all the selected continuous variables.
    //------------------------------------------
    proc.clearCalcColumns();
    // Names not found in the input metadata are warned about and skipped, so the processor may
    // receive fewer columns than were selected.
    for( int i = 0; i < selectedColumns.size() ; i++) {
      String varName = (String)selectedColumns.get(i);
      int colNum = md.nameToOrdinal(varName);
      if (colNum >= 0)
        proc.defineCalcColumn(colNum);
      else
        printlnWarning(getNodeName() + ": bad column name: " + varName);
    }
    return proc;
  }
  //----------------
  // Private methods
  //----------------
  //----------------------------------
  // Get the node's selected variables.
  //----------------------------------
  private Vector getSelectedColumns() {
    return getSelectedColumns(true);
  }
  //--------------------------------------------
  // Get the node's selected variables, optional
  // backoff to all continuous variables.
  //--------------------------------------------
  private Vector getSelectedColumns(boolean getAllByDefault) {
    Vector selectedVars =
	getNodeProperties().getSubProperties(SELECTED_COLUMNS_ATTRIBUTE_TAG);

    // With getAllByDefault set and no stored selection, the list becomes every continuous input
    // column.
    if(getAllByDefault && selectedVars.size() < 1)
      selectedVars = getInputMetaData(0).
        getDataFieldsWithType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);

    return selectedVars;
  }
  //------------------------------------------------
  // Get the categorical factor column from the node
  // properties, or null if none is set.
  //------------------------------------------------
  private String getFactorColumn() {
    String factorVar = getNodeProperties().
      getValue(FACTOR_COLUMN_ATTRIBUTE_TAG, null);

    // An empty name is treated like no property at all, so callers need to test only for null.
    if(factorVar == null || factorVar.length() <= 0)
      factorVar = null;

    return factorVar;
  }
  //------------------------------------------------
  // Get the rows of values to be output, i.e. the
  // string to go to CNKProcOutlier.setOutputWhichRows().
  //------------------------------------------------
  private String getOutputWhichRows() {
    // Unknown or missing values map to "all"; for example, "outlierRows" becomes "outliers" and
    // "nonOutlierRows" becomes "non.outliers".
    String whichRows =
      getNodeProperties().getValue(OUTPUT_ROWS_ATTRIBUTE_TAG,
                                   ALL_ROWS_ATTRIBUTE_TAG);
    if(whichRows.equals(OUTLIER_ROWS_ATTRIBUTE_TAG))
      return "outliers";
    if(whichRows.equals(NON_OUTLIER_ROWS_ATTRIBUTE_TAG))
      return "non.outliers";
    return "all";
  }
  //------------------------------------------------
  // Get the node's outputDistance property.
  //------------------------------------------------
  private boolean getOutputDistance() {
    // This flag and the index, state and copy-inputs flags all default to true when the property
    // is absent.
    boolean showIt =
      getNodeProperties().getBoolean(OUTPUT_OUTLIER_DISTANCE_ATTRIBUTE_TAG,
                                     true);
    return showIt;
  }

  //------------------------------------------------
  // Get the node's outputIndex property.
  //------------------------------------------------
  private boolean getOutputIndex() {
    boolean showIt =
      getNodeProperties().getBoolean(OUTPUT_OUTLIER_INDEX_ATTRIBUTE_TAG,
                                     true);
    return showIt;
  }

  //------------------------------------------------
  // Get the node's outlierState property.
  //------------------------------------------------
  private boolean getOutputFlag() {
    boolean showIt =
      getNodeProperties().getBoolean(OUTPUT_OUTLIER_STATE_ATTRIBUTE_TAG,
                                     true);
    return showIt;
  }

  //------------------------------------------------
  // Get the node's copyInputs property.
  //------------------------------------------------
  private boolean getCopyInputs() {
    boolean showIt =
      getNodeProperties().getBoolean(OUTPUT_COPY_INPUTS_ATTRIBUTE_TAG,
                                     true);
    return showIt;
  }
  //-------------------------------------------
  // Get the threshold, adjusting as necessary:
  //-------------------------------------------
  private double getThreshold() {
    double val =
	getNodeProperties().getDouble(OUTLIER_DISTANCE_THRESHOLD_ATTRIBUTE_TAG,
				      0.95);
    // Out-of-range values are pulled inside (0, 1): 0 or -2 becomes 0.001, 1.0 or 1.5 becomes
    // 0.99, and the default is 0.95.
    if(val <= 0.0)
      val = 0.001;
    else if(val >= 1.0)
      val = 0.99;
    return val;
  }
  //-----------------------------------------------------------------------
  // Calculate the output meta data for an outlier detection node.
  // See XTMetaData.java
  //-----------------------------------------------------------------------
  public XTMetaData calculateOutputMetaData(int outputNum) {
    // If cloning or appending throws, the stack trace is printed and md is returned as it stands:
    // null if the clone failed, or partly built if an append failed.
    XTMetaData md = null;
    try {
      // With copyInputs the new columns follow a copy of all input columns; without it the output
      // holds only the new columns.
      if(getCopyInputs())
        md = (XTMetaData) getInputMetaData(0).clone();
      else
        md = new XTMetaData();

      // Columns are appended in the order distance, index, state, with the same names procCreate
      // checks for clashes.
      if(getOutputDistance())
        md.appendContinousDataField( "OUTLIER.DISTANCE" );
      if(getOutputIndex())
        md.appendContinousDataField( "OUTLIER.INDEX" );
      // The state column is categorical with exactly the two levels "no" and "yes".
      if(getOutputFlag())
        md.appendCategoricalDataField( "OUTLIER.STATE", new String[] { "no", "yes" } );
    }
    catch( Exception ex ) {
      ex.printStackTrace();
    }

    return md;
  }
}
