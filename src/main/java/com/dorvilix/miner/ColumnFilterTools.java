package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class that eases the construction of column filtering nodes within a
 * workflow.
 * 
 */
public class ColumnFilterTools
{
  private ColumnFilterTools()
  {
    // Don't allow public instantiation of this class
  }

  /**
   * Creates a fully configured instance of a {@link FilterColumnsNodeModel}
   * that is set to filter out the columns supplied.       
   * 
   * @param colNames
   *            An array holding the names of the 
   *            columns to filter out. Can be <tt>null</tt>.
   * @param metaData
   *            Information about the column's type and role.
   * 
   * @return A fully configured {@link FilterColumnsNodeModel} if the
   *         <tt>colNames</tt> passed in is not <tt>null</tt>,
   *         or <tt>null</tt> when the <tt>colNames</tt> argument is 
   *         <tt>null</tt>. 
   */
  public static FilterColumnsNodeModel createNodeModel(String[] colNames, final XTMetaData metaData)
  {
    if (colNames == null) {
      // Can't operate without a list of values
      return null;
    }

    // Create a new model of the node that we are interested in 
    FilterColumnsNodeModel model
      = new FilterColumnsNodeModel((Element)DEFAULT_XML_ELEMENT.cloneNode(true));

    // Use the global settings and the global cache for this new instance of the node.
    XTProps props = model.getXTProps();
    props.set("useGlobal", true);
    props.set("useCache", "global");
    props.set("specifiedRowsToChunk", 0);
    // The chunk size is read from the worksheet properties at call time, so a later change to
    // those properties does not alter models that already exist.
    String chunksize = String.valueOf(MinerApp.getWorksheetPropertiesManager().getMaxRowsPerBlock());
    props.set("rowsToChunk", chunksize);
    
    // Init the column information for the columns that we are interested in
    String typePath[] = { "excludeColumns", "" }; 
    // The two paths share the excludeColumns root. Slot 1 is overwritten with each column name in
    // turn, so type and role are stored under excludeColumns/<name> and
    // excludeColumns/<name>/role-tag respectively.
    String rolePath[] = { "excludeColumns", "", XTMetaData.ROLE_ATTRIBUTE_TAG }; 
    int excludeColumnsIndex = 1;
    for (int i = 0; i < colNames.length; i++) {
      typePath[excludeColumnsIndex] = colNames[i];
      rolePath[excludeColumnsIndex] = colNames[i];
      // A duplicate name in colNames sets the same paths again, so the second call simply replaces
      // the first.
      props.set(typePath, metaData.getColumnType(colNames[i]));
      props.set(rolePath, metaData.getColumnRole(colNames[i]));
    }
    
    return model;
  }
  
  /**
   * Opens a column filter specification dialog that applies to <i>all</i>
   * of the columns that will be present in the chart, owned by the main frame.
   * 
   * @param colNames
   *            The name of the columns that will be present in the chart.
   * @param statValues
   *            The values of the statistic that will be applied to filtering
   *            the columns.
   * @param statName
   *            The name to apply to the statistic that will be applied to 
   *            filter columns.
   * 
   * @return The result of the {@link ColumnFilterSpecificationDialog}.
   */
  public static String[] showDefaultFilterSpecificationDialog(String[] colNames, double[] statValues, String statName)
  {
    return ColumnFilterTools.showDefaultFilterSpecificationDialog(MinerApp.getMainFrame(), colNames, statValues, statName);
  }
  
  /**
   * Opens a column filter specification dialog that applies to <i>all</i>
   * of the columns that will be present in the chart.
   * 
   * @param parent The frame to use as the owner of the dialog.
   * @param colNames
   *            The name of the columns that will be present in the chart.
   * @param statValues
   *            The values of the statistic that will be applied to filtering
   *            the columns.
   * @param statName
   *            The name to apply to the statistic that will be applied to 
   *            filter columns.
   * 
   * @return A zero-length array if there are no columns, otherwise the
   *         result of the {@link ColumnFilterSpecificationDialog}.
   */
  public static String[] showDefaultFilterSpecificationDialog(
      Frame parent, 
      String[] colNames, 
      double[] statValues, 
      String statName)
  {
    if (colNames == null || statValues == null) {
      throw new IllegalArgumentException("Col names and stat values cannot be null.");
    }
    if (colNames.length != statValues.length) {
      throw new IllegalArgumentException("Length of col names and stat values do not match.");
    }
    if (statName == null || statName.length() == 0) {
      throw new IllegalArgumentException("Stat name cannot be null or length zero.");
    }
    
    // Argument checks run before the empty case, so mismatched lengths or a missing statName still
    // throw even when there are no columns.
    if (colNames.length == 0) {
      return new String[0];
    }
    
    XTProps props = null;
    try {
      props = new XTProps();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // If the XTProps constructor threw, the exception is only printed, props is still null, and
    // this line fails with NullPointerException.
    props.set(LABEL_PROPERTY, "Statistic: " + statName);
    
    ColumnFilterSpecificationDialog dialog = new ColumnFilterSpecificationDialog(parent);
    return dialog.show(props, colNames, statValues);
  }

  /**
   * Determines which columns to exclude according to a filter specification.
   * 
   * @param colNames The name of the columns that will be present in the chart.
   * @param statValues
   *            The values of the statistic that will be applied to filtering
   *            the columns.
   * @param bSpecifyNumber
   *            Whether the user indicated that a specific number of columns
   *            should be used. If this is <tt>true</tt>, then <tt>numToKeep</tt>
   *            should hold a positive number and <tt>minValue</tt> and <tt>maxValue</tt>
   *            may have any value. If this is <tt>false</tt> then <tt>minValue</tt>
   *            should hold a valid double value, as well as <tt>maxValue</tt>, 
   *            and <tt>numToKeep</tt> may hold any value.  
   * @param numToKeep
   *            The number of columns that should be kept after the filter. Will
   *            be ignored if <tt>bSpecifyNumber</tt> is <tt>false</tt>. Should
   *            be a positive number.            
   * @param minValue
   *            The smallest value from which to keep a column. Will be 
   *            ignored if <tt>bSpecifyNumber</tt> is <tt>true</tt>, otherwise,
   *            should be a valid double value.
   * @param maxValue
   *            The largest value from which to keep a column. Will be 
   *            ignored if <tt>bSpecifyNumber</tt> is <tt>true</tt>, otherwise,
   *            should be a valid double value.
   * @return An array holding the names of the columns to exclude (which could
   *         be a zero-length array if no column is excluded.) 
   */
  public static String[] getExcludeColumnsFromFilterSpecification(
      String[] colNames, 
      double[] statValues,
      boolean bSpecifyNumber,
      int numToKeep,
      double minValue,
      double maxValue)
  {    
    // When nothing is dropped, the method returns this zero-length array rather than null.
    String[] dropNames = new String[0];
    boolean[] dropFlag = new boolean[colNames.length];
    int dropCount = 0;
    
    if (bSpecifyNumber) {

      // Sort the values to make this easier to search
      double[] sortedArray = (double[])statValues.clone();
      Arrays.sort(sortedArray);

      // Figure out how many columns that we want to remove
      int i;
      // With bSpecifyNumber set, dropCount is colNames.length minus numToKeep; for 10 columns and
      // numToKeep 3 that gives 7 names. A numToKeep larger than the column count gives zero,
      // so no column is dropped.
      dropCount = Math.max(0, colNames.length - numToKeep);
      dropNames = new String[dropCount];

      // Put the NaNs at the front, since they were sorted to the end by
      // the sort method.
      i = 0;
      // NaN entries are taken first, in their original column order, and no more than dropCount of
      // them are taken. Arrays.sort places NaN after every other value, so the smallest non-NaN
      // values sit at the front of sortedArray.
      for (int j = 0; j < statValues.length && i < dropCount; j++) {
        if (Double.isNaN(statValues[j])) {
          dropNames[i] = colNames[j];
          dropFlag[j] = true;
          i++;
        }
      }

      /*
       * Now that we've added the NaNs (if any) we can start
       * adding the lowest values until we've met our required number of
       * excluded columns. Note that we have to match the sorted values to values
       * in the original list so that we can add the correct column name to the
       * excluded list.
       */
      int k = 0;
      while (i < dropCount) {
        for (int j = 0; j < statValues.length; j++) {
          // A sorted value is matched back to its column by equality, and the dropFlag check keeps
          // duplicate values from picking the same column twice. NaN never equals itself, so NaN
          // entries in sortedArray cannot match here; they only sit at the end.
          if (sortedArray[k] == statValues[j] && !dropFlag[j]) {
            dropNames[i] = colNames[j];
            dropFlag[j] = true;
            j = statValues.length; // force loop to exit
          }
        }
        // The slot advances even when no column matched, so that entry of dropNames stays null.
        // Each k step consumes one sorted value, smallest first.
        i++;
        k++;
      }

    } else { // Specify the range
      
      // Figure out how many columns are in the dropped category
      for (int i = 0; i < colNames.length; i++) {
        // In range mode a NaN statistic is always dropped, whatever minValue and maxValue are.
        if (Double.isNaN(statValues[i])) {
          dropFlag[i] = true;
          dropCount++;
        } else {
          // The bounds are inclusive: a value equal to minValue or maxValue is kept. For example,
          // with min 1.0 and max 5.0, 5.0 is kept and 5.1 is dropped.
          dropFlag[i] = statValues[i] < minValue || statValues[i] > maxValue; 
          if (dropFlag[i]) {
            dropCount++;
          }
        }
      }
      
      // Now build up a list of the names of those columns
      if (dropCount > 0) {
        dropNames = new String[dropCount];
        int curIndex = 0;  // the position within the list of dropped names
        for (int i = 0; i < colNames.length; i++) {
          if (dropFlag[i]) {
            dropNames[curIndex++] = colNames[i];
          }
        }
      }
    }

    return dropNames;
  }
  
  /*===============================*
   * P R I V A T E   C O N S T A N T
   *===============================*/  
  
  /**
   * Builds a default XML representation of the {@link FilterColumnsNodeModel}
   * based on the default model of the node. The caller is permitted to alter
   * this information by merely altering the attributes of the resulting
   * <tt>Element</tt>.
   * 
   * @return The default XML representation of this filter columns node, or
   *         <tt>null</tt> if it could not be built. 
   */  
  private static final Element buildDefaultElement() {
    Element activityNode = null;

    // Build the default node information about this activity node
    try {
      // On any failure the trace is printed and null is returned. In that case createNodeModel
      // later fails when it tries to clone the default element.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document doc = factory.newDocumentBuilder().newDocument();
      activityNode = doc.createElement(XTNetwork.ACTIVITY_NODE_NODE_TAG);
      activityNode.setAttribute(XTNetwork.GUI_CLASS_ATTRIBUTE_TAG, "com.dorvilix.miner.FilterColumnsNodeModel");
      activityNode.setAttribute(XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG, "com.dorvilix.miner.FilterColumnsEngineNode");
      activityNode.setAttribute(XTNetwork.NUM_INPUTS_ATTRIBUTE_TAG, "1");
      activityNode.setAttribute(XTNetwork.NUM_OUTPUTS_ATTRIBUTE_TAG, "1");
      Element displayInfo = doc.createElement(XTNetwork.DISPLAY_INFO_NODE_TAG);
      activityNode.appendChild(displayInfo);
      displayInfo.setAttribute(XTNetwork.DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG, "Filter Columns");
      displayInfo.setAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG, "Filter Columns");
      displayInfo.setAttribute(XTNetwork.SMALL_ICON_ATTRIBUTE_TAG, "filter_cols_small.gif");
      displayInfo.setAttribute(XTNetwork.LARGE_ICON_ATTRIBUTE_TAG, "filter_cols_large.gif");
    } catch(Exception e) {
      e.printStackTrace();
    }

    return activityNode;
  }
 
  /**
   * Holds the default XML representation of the {@link FilterColumnsNodeModel}
   * based on the default model of the node. The caller is permitted to alter
   * this information by merely altering the attributes of the resulting
   * <tt>Element</tt>.
   */  
  private static final Element DEFAULT_XML_ELEMENT = buildDefaultElement();
  
  /**
   * The value to return when the user wants to selct a certain number 
   * of columns according to the statistic.
   */
  public static final String SELECT_NUMBER_METHOD_CODE = "number";
  /**
   * The value to return when the user wants to select a range of values
   * according to the statistic.
   */
  public static final String SELECT_RANGE_METHOD_CODE = "range";
  
  public static final String DIALOG_EXIT_STATUS_PROPERTY = "dialogExitStatus";
  public static final String LABEL_PROPERTY = "label";
  public static final String SELECTION_METHOD_PROPERTY = "method";
  public static final String NUM_TO_KEEP_PROPERTY = "numKeep";
  public static final String MIN_VALUE_PROPERTY = "minValue";
  public static final String MAX_VALUE_PROPERTY = "maxValue";
}
