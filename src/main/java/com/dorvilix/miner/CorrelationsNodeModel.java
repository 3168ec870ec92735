/*
 * Configures a node that reports correlation or covariance statistics, reading them from the
 * engine's cached "data" properties rather than parsing the data again. initializeNodeModel seeds
 * the two display flags: correlations on, covariance off. showView opens one table viewer for each
 * enabled flag. getFilterColumnsToExclude scores each correlation column by the absolute value of
 * its statistic against the first target, then passes those scores to a filter dialog that returns
 * the columns to drop. The inner data source copies a matrix from the cache as strings when it is
 * built, then serves it to a table viewer, formatting values on read when rounding is on.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * <p>Title: InsightfulMiner</p>
 * <p>Description: If the node supports an associated viewer, the model must be derived from
 * ActivityNodeModel or PredictableNodeModel.  Otherwise, derive from NodeModel</p>
 */

public class CorrelationsNodeModel extends ActivityNodeModel implements ColumnFilterGenerator {
  public CorrelationsNodeModel() {
    super();
  }

  /**
   * Method to override to initialize the properties of new nodes of this model
   */
  public void initializeNodeModel(){
    XTProps props = getXTProps();
    // Each flag keeps any value already stored and uses the literal default only when none is
    // present, so running initialization again does not overwrite what the user chose.
    props.set(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG,
              props.getValue(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, "true"));
    props.set(CorrelationsEngineNode.COVARIANCE_ATTRIBUTE_TAG,
              props.getValue(CorrelationsEngineNode.COVARIANCE_ATTRIBUTE_TAG, "false"));
  }

  /**
   * This method is called when the node's properties are requested by bringing up the
   * properties dialog.
   * @param modality boolean
   */
  public void showPropertiesDialog(boolean modality){
    NodeDialog dialog = CorrelationsDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);
  }

  public boolean postDialogEqualityCheck(XTProps oldProps, XTProps newProps){
    return oldProps.equals(newProps);
  }

  public String[] getFilterColumnsToExclude(){
    String[] colNames=null;
    double[] absCorValues = null;

    try{
      XTProps props = getXTProps();
      boolean covariance = props.getBoolean(CorrelationsEngineNode.COVARIANCE_ATTRIBUTE_TAG, false);

      XTProps covData = (XTProps)sendMessageToEngine("getNodeCacheXTProps", new Object[]{"data"});                    // the in-memory cached data so covin data does not have to be parsed again

      Vector correlationsColumns = props.getSubProperties(CorrelationsEngineNode.CORRELATION_COLUMNS_ATTRIBUTE_TAG);
      Vector targetColumns = props.getSubProperties(CorrelationsEngineNode.TARGET_COLUMNS_ATTRIBUTE_TAG);
      if (targetColumns.size() < 1)                                            // default to the correlation columns as the targets
        targetColumns = correlationsColumns;

      int numRows = correlationsColumns.size();
      colNames = new String[numRows];
      absCorValues = new double[numRows];

      // The cache path is {statistic kind, target, column}. Only the first target is used, so with
      // targets [y, z] every column is scored against y alone. If both the column list and the
      // target list are empty, get(0) throws, and the method ends in the catch with an empty
      // result.
      String[] path = new String[]{"",(String)targetColumns.get(0),""};
      if (covariance)
        path[0] = "covariance";
      else
        path[0]  = "correlation";

      for (int row=0; row<numRows; row++){                                  // start with the first row of the specified columns and calculate the row statistic
        colNames[row] = (String)correlationsColumns.get(row);
        path[2] = colNames[row];

        // A missing entry comes back as NaN, and NaN < 0 is false, so it passes through unchanged.
        // A value such as -0.42 is flipped to 0.42.
        absCorValues[row] = covData.getDouble(path, Double.NaN);
        if (absCorValues[row] < 0)
          absCorValues[row] *= -1;
      }

      // Names and absolute values are handed over aligned by index, and the dialog label matches
      // the statistic chosen by the covariance flag.
      String[] removeColumns = null;
      if (covariance)
        removeColumns = ColumnFilterTools.showDefaultFilterSpecificationDialog(colNames, absCorValues, "Absolute Value of Covariance");
      else
        removeColumns = ColumnFilterTools.showDefaultFilterSpecificationDialog(colNames, absCorValues, "Absolute Value of Correlation");

      return removeColumns;
    }
    catch (Exception e){
      // Any failure, such as a null cache from the engine or a cast error, is printed and reported
      // as no columns to exclude.
      e.printStackTrace();
    }

    return new String[0];
  }

  public void showView(Frame frame) {
    TableViewNodeModel.TableViewer view;

    try
    {
      XTProps covData = (XTProps)sendMessageToEngine("getNodeCacheXTProps", new Object[]{"data"});
      XTProps props = getXTProps();

      // The flags are compared as text against "true", so a missing or differently spelled value
      // hides that viewer. When both flags are true, two separate windows open, the covariance one
      // first.
      boolean showCovariances = "true".equals(props.getValue(CorrelationsEngineNode.COVARIANCE_ATTRIBUTE_TAG, "false"));
      boolean showCorrelations = "true".equals(props.getValue(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, "false"));

      if (showCovariances)
      {
        CorrelationDataSource ds = new CorrelationDataSource("covariance", covData);
        view = TableViewNodeModel.getTableViewer("Covariances Viewer", getID(), ds, false, this, false);
        view.show();
      }

      if (showCorrelations)
      {
        CorrelationDataSource ds = new CorrelationDataSource("correlation", covData);
        view = TableViewNodeModel.getTableViewer("Correlations Viewer", getID(), ds, false, this, false);
        view.show();
      }
    }
    catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Rows are the variables and columns are the targets. The matrix is filled once in the
   * constructor, and updateWindowPosition has nothing to fetch.
   */
  public class CorrelationDataSource implements Retrievable {
    private Vector m_varNames = null;
    private Vector m_targetNames = null;
    private Object[][] m_data = null;
    private int m_rowCount,   // row count cached for efficiency
        m_colCount;           // col count cached for efficiency


    private boolean m_rounding = true;                          /** true if figures should be rounded for display */
    /**
     * Until setRounding with a number of decimal places configures it, values are formatted with a
     * default DecimalFormat.
     */
    private DecimalFormat m_decimalFormat = new DecimalFormat();

    public CorrelationDataSource(String dataTag, XTProps covData)
    {// get the data
      m_targetNames = covData.getSubProperties(dataTag);
      // The row names come only from the first target's entries, and every other target is looked
      // up with those same names. With no targets, the table has zero rows and zero columns.
      String firstName = m_targetNames.size() < 1 ? null : (String)m_targetNames.get(0);
      m_varNames = firstName == null ? new Vector() : covData.getSubProperties(new String[]{dataTag, firstName});

      m_rowCount = m_varNames.size();
      m_colCount = m_targetNames.size();
      m_data = new Object[m_rowCount][m_colCount];

      String[] path = new String[]{dataTag,"",""};
      for (int col=0; col < m_colCount; col++){
        path[1] = (String)m_targetNames.get(col);
        for (int row=0; row<m_rowCount; row++){
          path[2] = (String)m_varNames.get(row);
          double val = covData.getDouble(path, Double.NaN);
          // Values are stored as text, including "NaN" for missing entries. getData parses that
          // text back when rounding is on.
          m_data[row][col] = Double.toString(val);
        }
      }
    }

    public boolean isSortable()
    {
      return true;
    }

    public Object getData(long row, int column){
      // In rounded mode a missing value becomes a blank cell. In unrounded mode the stored "NaN"
      // text is shown as it is.
      if (m_rounding){
          String ret = (String)m_data[(int)row][column];
          double full = Double.parseDouble(ret);  //catch for NaN
          if(Double.isNaN(full)) {
              return "";
          }
          ret = m_decimalFormat.format(full);
          return ret;
      }
      return m_data[(int)row][column];
    }

    public void setRounding(boolean rounding)
    {
      m_rounding = rounding;
    }

    public boolean isRounding(){
      return m_rounding;
    }

    /**
     * The decimal places reach the formatter only when rounding is enabled. Turning rounding off
     * leaves the formatter as it was.
     */
    public void setRounding(boolean rounding, int decimalPlaces){
      m_rounding = rounding;
      if (m_rounding)
        MinerApp.getWorksheetPropertiesManager().initViewerRoundingObject(m_decimalFormat, decimalPlaces);
    }

    public String getRowLabel(long rowNum) {
      return (String)m_varNames.get((int)rowNum);
    }

    public int getRowLabelWidth() // returns the width of of the header panel
    {
        int maxSize = 0;
        int tmp = 0;

   		for (int i = m_varNames.size()-1; i>= 0; i--) {
   			tmp = ((String)m_varNames.get(i)).length();
   			if (tmp > maxSize){
   				maxSize = tmp;
   		    }
   		 }
        // The width is nine pixels per character of the longest variable name, with a floor of 50
        // for names of five characters or fewer. A 12-character name gives 108, and a 4-character
        // name gives 50.
        return (maxSize > 5 ? maxSize*9 : 50);
    }

    public void updateWindowPosition(long neededRowOrigin, int neededNumRows,
                                     int neededColOrigin, int neededNumCols) {
    } //no need to update anything; table comps from local vars

    public long getTotalRows() {
      return m_rowCount;
    }

    public int getTotalColumns() {
      return m_colCount;
    }

    /**
     * The column type, the display type and the name all return the target's name.
     */
    public String getColumnType(int colNum)
    {
      return (String)m_targetNames.get(colNum);
    }


    public String getColumnDisplayType(int colNum)
    {
      return (String)m_targetNames.get(colNum);
    }

    public String getColumnName(int colNum)
    {
      return (String)m_targetNames.get(colNum);
    }

    public int getColumnWidth(int colNum)
    {
      return 100;
    }
  }
}
