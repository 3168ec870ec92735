/*
 * Builds and manages a Swing charting window over one data set: it filters the requested display
 * and group-by columns using the column metadata, expands the group-by columns into every
 * combination of their levels, and reads counts, ranges, quantiles and summary statistics out of
 * an XTProps tree using string paths. Each path starts with the display column, then each group-by
 * column and level pair, then a statistics tag and further tags or bin keys. setDisplayInfo must
 * run before displayCharts, which creates the MinerChartGUI frame; many selection and menu methods
 * dereference that frame. Chart panels added through addChart are refreshed by updateCharts when
 * new statistics arrive, and the selection methods keep selectedCharts, selectedRowOrColPanels and
 * the frame's menu items in step. Categorical levels are cached per column ordinal, together with
 * a conversion table from sorted position to stored level index that the count paths use as bin
 * keys.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/*-
 * <p>
 * Class ChartBuilder generates a JFrame that utilizes instances of
 * MinerChartGUI, DataPanel, and ColumnHeaderPanel to generate the charting
 * gui.
 *
 * @see      com.dorvilix.miner.MinerChartGUI
 * @see      com.dorvilix.miner.DataPanel
 * @see      com.dorvilix.miner.ColumnHeaderPanel
 */
 
public class ChartBuilder {
  /**
   * Minimum share of all rows, in percent, that a categorical level needs to be kept by the level
   * filters; the constructor sets -1, and since a level's share is its count over the row count
   * times 100, any level with a non-negative count passes.
   */
  private double categorylowerBoundPercentage;
  /**
   * Created by displayCharts and null before that, so selectChart, deselectCharts, showStats,
   * showLegend and updateCharts need a successful displayCharts first.
   */
  public MinerChartGUI frame = null;
  private XTMetaData metaData = null; // to get categorical and continuous
  // levels
  private XTProps chartStats = null; // this is the data holder for stats
  private int defaultInt = 0;
  /**
   * Fallback passed to chartStats.getDouble for bin and missing-value count paths, so a count with
   * no entry reads as 0.0.
   */
  private double defaultDouble = 0.0;
  /**
   * Loaded lazily by getText and shared by all instances because it is static.
   */
  private static ResourceBundle chartBundles = null;
  /**
   * Display columns left after eliminateEmptyCols in setDisplayInfo; positions in this list are
   * the indexes of maxChartCounts and minChartCounts.
   */
  private Vector requestedDisplayCols = null;
  private Vector groupedByCols = null;
  /**
   * Number of bins for continuous and date columns; getCounts and the other count readers use it
   * as the number of bin keys "0" to numBins-1.
   */
  private int numBins = 0;
  /**
   * DataPanels currently selected; getSingleSelectedChart, performSelectedChartAction and the copy
   * menu treat a size of exactly one as the single-chart state.
   */
  private Vector selectedCharts = null; // currently selected DataPanels
  /**
   * Column or row header panels whose selection highlighted charts; deselectRowOrColPanels
   * restores their borders and empties this list.
   */
  private Vector selectedRowOrColPanels = null; // currently selected (RC/CH)
  // Panels
  public Vector displayedCharts = null; // the charts that were
  // requested
  private Vector emptyDisplayCols = null;
  /**
   * Group-by columns found to have no levels; any entry makes setDisplayInfo return -1, and
   * because setDisplayInfo does not empty it, a column recorded by an earlier call keeps later
   * calls failing until clearMemory empties it.
   */
  private Vector emptyGBCols = null;
  private boolean dontShowCharts = false;
  private Number[] maxChartVals = null;
  /**
   * Per display column, the largest bin count over every condition combination plus 5 percent
   * padding, filled by setMaxChartCounts.
   */
  private double[] maxChartCounts = null;
  /**
   * Per display column, the smallest bin count over every condition combination minus 5 percent of
   * itself, filled alongside maxChartCounts.
   */
  private double[] minChartCounts = null;
  /**
   * Set to true by setDisplayInfo when no group-by column survives filtering; setDisplayInfo does
   * not set it back to false, and setMaxChartCounts uses it to skip getConditions, which cannot
   * take an empty column list.
   */
  public boolean noConditionBys = false;
  /**
   * Set to true once showDrillDownCharts has shown a drill-down frame.
   */
  public boolean chartsAreDisplayed = false;
  private boolean showstats = false;
  private boolean showLegend = true;
  private boolean sortNumerically = false;
  private boolean frameIsDisplayed = false;
  private boolean showCountPercents = false;
  /**
   * When true, ranges and percentages are computed from the counts themselves; when false,
   * conditioned ranges run from zero to the total row count and percentages use the column's row
   * count.
   */
  private boolean useRelative = true;
  //
  private Vector[] sortedLevels = null;
  /**
   * For each cached column, conversion[col][i] is the stored level index of the i-th sorted level;
   * count paths use it as the bin key instead of the level name.
   */
  private int[][] conversion = null;
  //
  public XTProps nextStoreProps = null;
  public long numRowsDoneByViewer = 0;
  /**
   * Row count passed to the latest updateCharts call.
   */
  public long rowCount = 0;
  //
  private boolean killThreads = false;
  //
  public static final int HISTOGRAM_TYPE = 0;
  public static final int BOX_PLOT_TYPE = 1;
  public static final int DOT_CHART_TYPE = 2;
  public static final int BAR_CHART_TYPE = 3;
  public static final int PIE_CHART_TYPE = 4;
  public static final int COLUMN_CHART_TYPE = 5;
  //
  private int continuousChartType = HISTOGRAM_TYPE;
  private int categoricalChartType = BAR_CHART_TYPE;
  //
  private ColorBroker colorBroker = null;
  
  /**
   * Clears the level cache and sets the default chart types and a lower bound of -1, so every
   * level is kept until setCategoryLowerBoundPercentage is called; the selection and chart lists
   * start empty and non-null.
   */
  public ChartBuilder(XTMetaData metadata, XTProps props) {
    sortedLevels = null;
    conversion = null;
    continuousChartType = HISTOGRAM_TYPE;
    categoricalChartType = BAR_CHART_TYPE;
    categorylowerBoundPercentage = -1;
    metaData = metadata; // to get continuous and categorical levels
    chartStats = props; // this is the data holder for stats
    selectedCharts = new Vector();
    displayedCharts = new Vector();
    selectedRowOrColPanels = new Vector();
  }
  /**
   * Affects only columns not yet in the sortedLevels cache; getNumericallySortedLevels reads
   * levels afresh and always sees the current bound.
   */
  public void setCategoryLowerBoundPercentage(double value) {
    categorylowerBoundPercentage = value;
  } // setCategoryLowerBoundPercentage
  public boolean useRelative() {
    return useRelative;
  }
  /**
   * Swaps the statistics source without refreshing any chart or the padded maximum counts;
   * updateCharts does both.
   */
  public void setProps(XTProps props) {
    chartStats = props;
  } // setProps method
  /**
   * Ignored until displayCharts has shown the frame and after setFrameClosed.
   */
  public void updateCharts(String newTitle,
                           XTProps props,
                           long numRowsDone) {
    if (!frameIsDisplayed) {
      return;
    } // if
    // The new props must be in place before setMaxChartCounts, which reads counts from chartStats,
    // and before each panel's updatePanel calls back into this builder.
    chartStats = props;
    frame.setTitle(newTitle);
    setMaxChartCounts();
    DataPanel dp;
    for (int i = 0; i < displayedCharts.size(); i++) {
      dp = (DataPanel) displayedCharts.elementAt(i);
      dp.updatePanel(this);
    }
    // Stored after the panels are updated, so rowCount still holds the previous value while
    // updatePanel runs.
    this.rowCount = numRowsDone;
  }
  /**
   * Marks the frame as gone, so updateCharts does nothing afterwards, and raises the stop flag
   * read through getThreadStopRequest.
   */
  public void setFrameClosed() {
    frameIsDisplayed = false;
    killThreads = true;
  }
  /**
   * Read by worker code to learn that the chart frame was closed.
   */
  public boolean getThreadStopRequest() {
    return killThreads;
  }
  public long getTotalNumRows() {
    return metaData.getNumRows();
  }
  public void addChart(final DataPanel chartPanel) {
    displayedCharts.add(chartPanel);
  }
  public void showStats(final boolean show) {
    this.showStats(show, false);
  }
  /**
   * The showstats flag is global and is also read by showDrillDownCharts, even when justSelected
   * limits the change to the selected charts.
   */
  public void showStats(final boolean show, final boolean justSelected) {
    showstats = show;
    // justSelected picks the selected charts only; otherwise every displayed chart is changed.
    Vector charts = justSelected ? selectedCharts : displayedCharts;
    DataPanel dp;
    for (int i = 0; i < charts.size(); i++) {
      dp = (DataPanel) charts.elementAt(i);
      if (show) {
        dp.showStatsPanel();
      } else {
        dp.hideStatsPanel();
      }
    } // for
    // Validate before repaint so the panels are laid out again after their stats panels appear or
    // disappear.
    frame.validate();
    frame.repaint();
  } // showStats method
  public void showLegend(final boolean show) {
    this.showLegend(show, false);
  }
  /**
   * Same pattern as showStats: the flag is global, but only the chosen set of charts is updated
   * before the frame is laid out and repainted.
   */
  public void showLegend(final boolean show, final boolean justSelected) {
    showLegend = show;
    Vector charts = justSelected ? selectedCharts : displayedCharts;
    DataPanel dp;
    for (int i = 0; i < charts.size(); i++) {
      dp = (DataPanel) charts.elementAt(i);
      dp.showLegend(show);
    }
    frame.validate();
    frame.repaint();
  } // showLegend method
  /**
  * Method setDisplayInfo takes as input a Vector of columns, a Vector of
  * group by columns, the number of bins to create, and show_stats: the
  * indication of whether or not to show stats with each chart.
  */
  public int setDisplayInfo(final int contChartType,
                            final int catChartType,
                            final Vector displayCols,
                            final Vector gbCols,
                            final int numbins,
                            final boolean show_stats,
                            final boolean showpercents,
                            final boolean relative) {
    // Calls the full overload with numeric sorting off; the return value is the same, -1 when a
    // group-by column has no levels and 0 otherwise.
    return setDisplayInfo(contChartType, catChartType, displayCols, gbCols, numbins,
            show_stats, false, showpercents, relative);
  }
  /**
   * Stores the chart options, filters both column lists and returns -1 if any group-by column is
   * empty, else 0; the display columns are filtered first, so their warning dialogs appear before
   * any group-by error.
   */
  public int setDisplayInfo(final int contChartType,
                            final int catChartType,
                            final Vector displayCols,
                            final Vector gbCols,
                            final int numbins,
                            final boolean show_stats,
                            final boolean sort_numerically,
                            final boolean showCountsByPercent,
                            final boolean useRelativeValue) {
    this.categoricalChartType = catChartType;
    this.continuousChartType = contChartType;
    this.showstats = show_stats;
    this.sortNumerically = sort_numerically;
    this.showCountPercents = showCountsByPercent;
    this.useRelative = useRelativeValue;
    // Both filters may show warning or error dialogs, one per dropped column.
    requestedDisplayCols = eliminateEmptyCols(displayCols, false);
    groupedByCols = eliminateEmptyCols(gbCols, true);
    // Checked after both lists are filtered, so the display-column filtering and its dialogs have
    // already happened when -1 is returned.
    if ((emptyGBCols != null) && (emptyGBCols.size() > 0)) {
      return -1;
    }
    // For example, group-by columns that were all string columns are dropped without being
    // recorded as empty, so this path is taken instead of returning -1.
    if (groupedByCols.size() == 0) {
      noConditionBys = true;
    }
    numBins = numbins;
    // Maximum counts are computed only for bar, dot or column categorical charts or a histogram
    // continuous chart; with a box plot and a pie chart the previous maxChartCounts remain.
    if ((catChartType == BAR_CHART_TYPE) || (contChartType == HISTOGRAM_TYPE)
        || (catChartType == DOT_CHART_TYPE) ||
        (catChartType == COLUMN_CHART_TYPE)) {
      setMaxChartCounts();
    }
    return 0;
  } // setDisplayInfo method
  /**
   * Returns the columns of the given list that can be charted, keeping their order: continuous and
   * date columns are kept unchecked, string columns are dropped with a warning, and other columns
   * are kept only if they have at least one level after the lower-bound filter.
   */
  private Vector eliminateEmptyCols(final Vector vector,
                                    final boolean isGroupByVector) {
    String col = null;
    Vector levels = new Vector();
    Vector cols = new Vector();
    for (int i = 0; i < vector.size(); i++) {
      col = (String) vector.elementAt(i);
      // Continuous and date columns skip the level check, since they are binned by numBins rather
      // than by level.
      if (!isContinuous(col) && !isDate(col)) {
        // String columns are dropped but not recorded in emptyGBCols, so a string group-by column
        // never makes setDisplayInfo return -1.
        if (isTypeString(col)) {
          JOptionPane.showMessageDialog(null,
                                        MinerApp.getText(
              "ChartBuilder_msg_cannotDisplay") +
                                        " " + col + MinerApp.getText(
              "ChartBuilder_msg_columnisaString"),
                                        MinerApp.getText(
              "ChartBuilder_msg_stringColumn"),
                                        JOptionPane.WARNING_MESSAGE);
        } else {
          // getLevels fills the level cache for categorical columns and returns an empty Vector
          // for any other type, so such a column is treated as empty.
          levels = getLevels(col);
          // A column whose every level is under categorylowerBoundPercentage also has no levels
          // here, for example a bound of 5 with each level holding 1 percent of the rows.
          if (levels.size() == 0) {
            if (isGroupByVector) {
              JOptionPane.showMessageDialog(null,
                                            MinerApp.getText(
                  "ChartBuilder_msg_cannotDisplayCharts") +
                                            " " +
                                            col + ".",
                                            MinerApp.getText(
                  "ChartBuilder_msg_emptyColumn"),
                                            JOptionPane.ERROR_MESSAGE);
              if (emptyGBCols == null) {
                emptyGBCols = new Vector();
              }
              emptyGBCols.add(col);
            } else {
              JOptionPane.showMessageDialog(null,
                                            MinerApp.getText(
                  "ChartBuilder_msg_cannotDisplayEmptyColumn") + " " + col + ".",
                  MinerApp.getText(
                  "ChartBuilder_msg_emptyCol"),
                  JOptionPane.WARNING_MESSAGE);
              if (emptyDisplayCols == null) {
                emptyDisplayCols = new Vector();
              }
              emptyDisplayCols.add(col);
            } // else (empty cols)
          } else {
            cols.add(col); // non-empty column
          } // else
        } // else (column isn't a string)
      } else {
        cols.add(col); // continuous or date
      } // else (column isn't continuous or DateTime)
    } // for
    return cols;
  } // eliminateEmptyCols method
  /**
   * Empties the column and selection lists in place and drops the padded maxima; the level cache,
   * conversion table and minChartCounts are kept, and displayCharts shows its no-charts dialog
   * until setDisplayInfo runs again.
   */
  public void clearMemory() {
    if (requestedDisplayCols != null) {
      requestedDisplayCols.removeAllElements();
    }
    if (groupedByCols != null) {
      groupedByCols.removeAllElements();
    }
    if (selectedCharts != null) {
      selectedCharts.removeAllElements();
    }
    if (selectedRowOrColPanels != null) {
      selectedRowOrColPanels.removeAllElements();
    }
    if (displayedCharts != null) {
      displayedCharts.removeAllElements();
    }
    if (emptyDisplayCols != null) {
      emptyDisplayCols.removeAllElements();
    }
    if (emptyGBCols != null) {
      emptyGBCols.removeAllElements();
    }
    maxChartVals = null;
    maxChartCounts = null;
  } // clearMemory method
  public boolean statsVisible() {
    return showstats;
  }
  public boolean legendVisible() {
    return showLegend;
  }
  public Vector getRequestedDisplayCols() {
    return requestedDisplayCols;
  }
  public Vector getGroupedByCols() {
    return groupedByCols;
  }
  public boolean isDate(String colName) {
    return metaData.isDateTimeColumn(colName);
  }
  public boolean isContinuous(String colName) {
    return metaData.isContinuousColumn(colName);
  }
  public boolean isTypeString(String colName) {
    return metaData.isStringColumn(colName);
  }
  public boolean isCategorical(String colName) {
    return metaData.isCategoricalColumn(colName);
  }
  /**
  * Method getConditions is given a Vector of bycols,
  * it returns a table of Hashtables that will hold
  * the levels of a level matrix.
  */
  public Hashtable[] getConditions(Vector condCols) {
    // get the number of levels in each conditionBy column
    int[] numlevels = new int[condCols.size()];
    // numcounts[i] is how many consecutive combinations share one level of column i: the product
    // of the level counts of all columns after it.
    int[] numcounts = new int[condCols.size()];
    Vector v = null;
    //
    for (int i = 0; i < condCols.size(); i++) {
      v = getLevels((String) condCols.elementAt(i));
      numlevels[i] = v.size();
    }
    // determine the number of counts at each level
    v = null;
    // The last column changes on every combination.
    numcounts[condCols.size() - 1] = 1;
    int factor = 1;
    // With one column, factor is multiplied but the loop below does not run, so numcounts stays
    // {1} and the result has one entry per level.
    if (numcounts.length == 1) {
      factor = factor * numlevels[0];
    } // if
    // Example: columns with 2 and 3 levels give numlevels {2, 3}; at i = 1 numcounts[0] = 1 * 3 =
    // 3, so the first column holds each level for 3 combinations and the table below has 3 * 2 = 6
    // entries.
    for (int i = condCols.size() - 1; i > 0; i--) {
      numcounts[i - 1] = factor * numlevels[i];
      factor = numcounts[i - 1];
    }
    // create the matrix of levels
    Hashtable[] conditions = new Hashtable[(numcounts[0] * numlevels[0])];
    java.lang.String[] bycols = new java.lang.String[condCols.size()];
    for (int i = 0; i < condCols.size(); i++) {
      bycols[i] = (String) condCols.elementAt(i);
    }
    for (int i = 0; i < conditions.length; i++) {
      conditions[i] = new Hashtable();
      conditions[i].put("bycols", bycols);
      // Every entry shares the one bycols array but gets its own levels array.
      conditions[i].put("levels", new String[bycols.length]);
    }
    Vector levelNames = null;
    java.lang.String[] levels = null;
    // FILL IN MATRIX WITH CONDITION LEVELS
    for (int i = 0; i < condCols.size(); i++) {
      // The numeric order only changes the order of combinations; the counts are later read by
      // level name, so the conversion table is not involved here.
      if (sortNumerically) {
        levelNames = getNumericallySortedLevels((String) condCols.elementAt(i));
      } else {
        levelNames = getSortedLevels((String) condCols.elementAt(i));
      }
      int counter = 0;
      int index = 0;
      // Fills column i in runs of numcounts[i], wrapping to the first level; with the 2 by 3
      // example, column 0 reads A,A,A,B,B,B and column 1 reads x,y,z,x,y,z.
      int reset_counter = numcounts[i];
      for (int j = 0; j < conditions.length; j++) {
        // Assumes levelNames has as many entries as getLevels gave for the size above; both apply
        // the same lower-bound filter to the same sorted source.
        if (counter == reset_counter) {
          counter = 0;
          index++;
          if (index == levelNames.size()) {
            index = 0;
          } // if
        } // if (counter == reset_counter)
        levels = (String[]) conditions[j].get("levels");
        levels[i] = (String) levelNames.elementAt(index);
        conditions[j].put("levels", levels);
        counter++;
      } // for (int j=0; j<conditions.length; j++)
    } // for (int i=0; i<condCols.size(); i++)
    // cleaning up
    numlevels = null;
    numcounts = null;
    bycols = null;
    levelNames = null;
    levels = null;
    return conditions;
  } // getConditions method
  /**
   * Only categorical columns have levels; any other column yields a new empty Vector, so callers
   * can test size() without a null check.
   */
  public Vector getLevels(String catColName) {
    if (metaData.isCategoricalColumn(catColName)) {
      return getSortedLevels(catColName);
    }
    return new Vector();
  } // getLevels method
  /**
   * Returns the cached Vector itself, so a caller that changes it changes the cache; the first
   * call for a column also builds its conversion row.
   */
  public Vector getSortedLevels(String catColName) {
    int colNum = metaData.nameToOrdinal(catColName);
    // Allocated once for every column ordinal, so later calls only index into it.
    if (sortedLevels == null) {
      int numCols = metaData.getNumColumns();
      sortedLevels = new Vector[numCols];
      conversion = new int[numCols][];
    }
    // The lower bound is applied only on this first fill; a later change to
    // categorylowerBoundPercentage does not reach columns already cached.
    if (sortedLevels[colNum] == null) {
      sortedLevels[colNum] = getSortedLevels(metaData,
                                             catColName,
                                             categorylowerBoundPercentage);
      // The indices are filtered with the same bound and in the same sorted order as the names, so
      // position i in both lists refers to the same level.
      Vector indices = getSortedIndices(metaData,
                                        catColName,
                                        categorylowerBoundPercentage);
      // Example: sorted levels ["a", "c"] whose stored indices are 2 and 0 give conversion row {2,
      // 0}, so getCounts reads the "a" counts under bin key "2".
      conversion[colNum] = new int[sortedLevels[colNum].size()];
      for (int i = 0; i < conversion[colNum].length; i++) {
        conversion[colNum][i] = ((Integer) indices.get(i)).intValue();
      }
    }
    return sortedLevels[colNum];
  } // method getSortedLevels
  private Vector getUnsortedLevels(XTMetaData metaData,
                                   String column,
                                   double lowerBoundPercent) {
    Vector ret = metaData.getCategoricalDataFieldLevels(column);
    double numRows = (double) metaData.getNumRows();
    int rem = 0;
    String level;
    double num;
    double reprPercent;
    for (int i = 0; i < ret.size() + rem; i++) {
      level = (String) ret.get(i - rem);
      num = Long.parseLong(metaData.getLevelCount(column, level));
      reprPercent = (num / numRows) * 100;
      if (reprPercent < lowerBoundPercent) {
        ret.remove(i - rem);
        rem++;
      }
    }
    return ret;
  } // getUnsortedLevels method
  /**
   * Reads the metadata's sorted level list and removes, in place, each level whose share of all
   * rows is below lowerBoundPercent.
   */
  private Vector getSortedLevels(XTMetaData metaData,
                                 String column,
                                 double lowerBoundPercent) {
    Vector ret = metaData.getSortedCategoricalDataFieldLevels(column);
    double numRows = (double) metaData.getNumRows();
    int rem = 0;
    String level;
    double num;
    double reprPercent;
    // i runs over the original positions and i - rem over the shrinking Vector; with four levels
    // where the second is dropped, i = 1 removes position 1 and sets rem to 1, so i = 2 then reads
    // position 1, the original third level, and the loop bound stays at the original size.
    for (int i = 0; i < ret.size() + rem; i++) {
      level = (String) ret.get(i - rem);
      // getLevelCount returns text; a value that is not a whole number makes parseLong throw
      // NumberFormatException.
      num = Long.parseLong(metaData.getLevelCount(column, level));
      reprPercent = (num / numRows) * 100;
      // Example: 5 rows of 200 is 2.5 percent and is dropped with a bound of 3; with zero rows the
      // share is NaN or infinite, neither compares below the bound, so every level is kept.
      if (reprPercent < lowerBoundPercent) {
        ret.remove(i - rem);
        rem++;
      }
    }
    return ret;
  } // getSortedLevels method
  /**
   * Filters the sorted stored level indices by the same rule as getSortedLevels, looking up each
   * index's level name to get its count, so the two results stay aligned.
   */
  private Vector getSortedIndices(XTMetaData metaData,
                                  String column,
                                  double lowerBoundPercent) {
    Vector ret = metaData.getSortedCategoricalDataFieldLevelIndices(column);
    int columnNum = metaData.nameToOrdinal(column);
    double numRows = (double) metaData.getNumRows();
    int rem = 0;
    String level;
    double num;
    double reprPercent;
    int index;
    for (int i = 0; i < ret.size() + rem; i++) {
      // The index is looked up again through i - rem for the same reason as in getSortedLevels:
      // removals shift later elements down.
      index = ( (Integer) ret.get(i - rem)).intValue();
      level = metaData.getCategoricalDataFieldLevel(columnNum,
                                                    index);
      num = Long.parseLong(metaData.getLevelCount(column, level));
      reprPercent = (num / numRows) * 100;
      if (reprPercent < lowerBoundPercent) {
        ret.remove(i - rem);
        rem++;
      }
    }
    return ret;
  } // getSortedIndices method
  /**
   * Bubble-sorts the filtered levels by integer value; example: ["10", "2", "9"] becomes ["2",
   * "9", "10"]. The result is not cached and does not change the conversion table.
   */
  public Vector getNumericallySortedLevels(String catColName) {
    Vector v = getSortedLevels(metaData,
                               catColName,
                               categorylowerBoundPercentage);
    int current = -1;
    int next = -1;
    String levelA = "";
    String levelB = "";
    // Each outer pass moves the largest remaining value to the end, so size - 1 passes complete
    // the sort.
    for (int i = 0; i < v.size() - 1; i++) {
      for (int j = 0; j < v.size() - 1; j++) {
        levelA = (String) v.elementAt(j);
        levelB = (String) v.elementAt(j + 1);
        // Both neighbours must parse as int; a level like "1.5" or "x" ends the attempt.
        try {
          current = Integer.parseInt(levelA);
          next = Integer.parseInt(levelB);
          if (current > next) {
            v.set(j + 1, levelA);
            v.set(j, levelB);
          } // if
        } catch (NumberFormatException nfe) {
          // Any level that is not an int makes the method return a freshly filtered list in the
          // metadata's sorted order; a list with one level skips the loop and is returned as is.
          return getSortedLevels(metaData,
                                 catColName,
                                 categorylowerBoundPercentage);
        } // catch
      } // for
    } // for
    return v;
  } // getNumericallySortedLevels method
  public int[] getColumnIndices(Vector columns) {
    int[] columnNums = new int[columns.size()];
    for (int i = 0; i < columns.size(); i++) {
      columnNums[i] = metaData.nameToOrdinal( (String) columns.get(i));
    }
    return columnNums;
  } // getColumnIndices method
  /**
   * Reads one count per bin or level for a column under one condition combination, or across all
   * rows when conditions is null; the stats path is [column, by1, level1, ..., STATS, BINS, key,
   * COUNT], of length 5 plus two per group-by column.
   */
  public double[] getCounts(String desiredColName, Hashtable conditions) {
    int numCounts = 0;
    // Date columns are binned like continuous ones.
    boolean isContinuous = (isContinuous(desiredColName)
                            || isDate(desiredColName)) ? true : false;
    if (isContinuous) {
      numCounts = numBins; // = # bins
    } else {
      // getLevels also fills conversion[colNum], which the key lookup below needs.
      numCounts = getLevels(desiredColName).size();
      // An extra slot is added only when the column has missing values, and its key is "NaN".
      if (metaData.getColumnMissingCount(desiredColName) > 0) {
        numCounts++;
      }
    }
    double[] counts = new double[numCounts];
    String[] path = null;
    String[] byCols = null;
    String[] levels = null;
    // Example with one group-by column: length 7, with the pair at 1 and 2, STATS at 3, BINS at 4,
    // the key at 5 and COUNT at 6.
    if (conditions == null) {
      path = new String[5];
    } else {
      byCols = (String[]) conditions.get("bycols");
      levels = (String[]) conditions.get("levels");
      path = new String[5 + (byCols.length * 2)];
    } // else
    path[0] = desiredColName;
    int counter = 0;
    if (conditions != null) {
      for (int condIndex = 0; condIndex < byCols.length; condIndex++) {
        counter++;
        path[counter] = byCols[condIndex];
        counter++;
        path[counter] = levels[condIndex];
      } // for
    } // if (conditions != null)
    counter++;
    path[counter] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
    counter++;
    path[counter] = ChartEngineNode.BINS_ATTRIBUTE_TAG;
    // COUNT is placed two past BINS, leaving the slot between them for the bin key set inside the
    // loop.
    int countLoc = counter + 2;
    path[countLoc] = ChartEngineNode.COUNT_ATTRIBUTE_TAG;
    int colNum = metaData.nameToOrdinal(desiredColName);
    // counter now points at the bin key slot, which the loop overwrites for each count.
    counter++;
    for (int i = 0; i < numCounts; i++) {
      if (isContinuous) {
        path[counter] = Integer.toString(i);
      } else {
        // Positions past the conversion row, which here is only the extra missing-value slot, use
        // the key "NaN".
        if (i < conversion[colNum].length) {
          path[counter] = Integer.toString(conversion[colNum][i]);
        } else {
          path[counter] = "NaN";
        }
      }
      counts[i] = chartStats.getDouble(path,
                                       defaultDouble);
    } // for
    path = null;
    byCols = null;
    levels = null;
    return counts;
  } // method getCounts
  /**
   * Like getCounts but boxed as an n by 1 array for the chart classes; categorical columns always
   * get one extra last row, filled from the whole column's missing-value count in metaData rather
   * than from a path under the conditions.
   */
  public Double[][] getCountsForCharting(String desiredColName,
                                         Hashtable conditions) {
    int numCounts = 0;
    boolean isContinuous = (isContinuous(desiredColName)
                            || isDate(desiredColName)) ? true : false;
    if (isContinuous) {
      numCounts = numBins; // = # bins
    } else {
      // The +1 is added whether or not the column has missing values.
      numCounts = getLevels(desiredColName).size() + 1;
    }
    Double[][] counts = new Double[numCounts][1];
    String[] path = null;
    String[] byCols = null;
    String[] levels = null;
    if (conditions == null) {
      path = new String[5];
    } else {
      byCols = (String[]) conditions.get("bycols");
      levels = (String[]) conditions.get("levels");
      path = new String[5 + (byCols.length * 2)];
    } // else
    path[0] = desiredColName;
    int counter = 0;
    if (conditions != null) {
      for (int condIndex = 0; condIndex < byCols.length; condIndex++) {
        counter++;
        path[counter] = byCols[condIndex];
        counter++;
        path[counter] = levels[condIndex];
      } // for
    } // if (conditions != null)
    counter++;
    path[counter] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
    counter++;
    path[counter] = ChartEngineNode.BINS_ATTRIBUTE_TAG;
    int countLoc = counter + 2;
    path[countLoc] = ChartEngineNode.COUNT_ATTRIBUTE_TAG;
    int colNum = metaData.nameToOrdinal(desiredColName);
    counter++;
    for (int i = 0; i < numCounts; i++) {
      if (isContinuous) {
        path[counter] = Integer.toString(i);
      } else {
        // The last row is skipped here and filled after the loop.
        if (i == (numCounts - 1)) {
          break;
        }
        if (i < conversion[colNum].length) {
          path[counter] = Integer.toString(conversion[colNum][i]);
        } else {
          path[counter] = "NaN";
        }
      }
      counts[i][0] = new Double(chartStats.getDouble(path,
                                                     defaultDouble));
    } // for
    path = null;
    byCols = null;
    levels = null;
    // Continuous and date columns have no extra row, so every row already holds a bin count.
    if (!isContinuous) {
      counts[numCounts - 1][0] = new Double(metaData.
                                            getColumnMissingCount(
          desiredColName));
    }
    return counts;
  } // method getCountsForCharting
  /**
   * Returns the value-axis range for one chart: with absolute values and a condition, zero to the
   * total row count; otherwise the smallest and largest bin count scaled by 0.95 and 1.05, for
   * example 20 and 80 giving [19.0, 84.0].
   */
  public Double[] getRangeForCharting(String desiredColName,
                                      Hashtable conditions) {
    int numCounts = 0;
    boolean isContinuous = (isContinuous(desiredColName)
                            || isDate(desiredColName)) ? true : false;
    if (isContinuous) {
      numCounts = numBins; // = # bins
    } else {
      numCounts = getLevels(desiredColName).size() + 1;
    }
    String[] path = null;
    String[] byCols = null;
    String[] levels = null;
    Double[] range = new Double[2];
    // Without conditions the range is computed from the counts even when useRelative is false.
    if (!useRelative && (conditions != null)) {
      range[0] = new Double(0.0);
      range[1] = new Double(metaData.getNumRows());
      return range;
    }
    // Empty arrays let the same path-building code serve the unconditioned case with a path of
    // length 5.
    if (conditions == null) {
      byCols = new String[0];
      levels = new String[0];
    } else {
      byCols = (String[]) conditions.get("bycols");
      levels = (String[]) conditions.get("levels");
    } // else
    // 5 slots are column, STATS, BINS, bin key and COUNT; each group-by column adds a name and a
    // level.
    path = new String[5 + (byCols.length * 2)];
    path[0] = desiredColName;
    int counter = 0;
    for (int condIndex = 0; condIndex < byCols.length; condIndex++) {
      counter++;
      path[counter] = byCols[condIndex];
      counter++;
      path[counter] = levels[condIndex];
    } // for
    counter++;
    path[counter] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
    counter++;
    path[counter] = ChartEngineNode.BINS_ATTRIBUTE_TAG;
    int countLoc = counter + 2;
    path[countLoc] = ChartEngineNode.COUNT_ATTRIBUTE_TAG;
    int colNum = metaData.nameToOrdinal(desiredColName);
    counter++;
    double min = Double.NaN;
    double max = Double.NaN;
    // The categorical missing-value slot is excluded from the range; starting from NaN lets the
    // first count set both bounds, and with no counts both stay NaN.
    for (int i = 0; i < numCounts; i++) {
      if (isContinuous) {
        path[counter] = Integer.toString(i);
      } else {
        if (i == (numCounts - 1)) {
          break;
        }
        if (i < conversion[colNum].length) {
          path[counter] = Integer.toString(conversion[colNum][i]);
        } else {
          path[counter] = "NaN";
        }
      }
      double testVal = chartStats.getDouble(path,
                                            defaultDouble);
      if (Double.isNaN(min) || (min > testVal)) {
        min = testVal;
      }
      if (Double.isNaN(max) || (max < testVal)) {
        max = testVal;
      }
    } // for
    path = null;
    byCols = null;
    levels = null;
    // The scaling assumes non-negative counts; a zero minimum stays zero.
    range[0] = new Double(min * 0.95);
    range[1] = new Double(max * 1.05);
    return range;
  } // method getRangeForCharting
  /**
   * Converts getCountsForCharting rows, including the categorical missing-value row, to
   * percentages of a total, as an n by 1 array.
   */
  public Double[][] getCountPercentsForCharting(String desiredColName,
      Hashtable conditions) {
    Double[][] countArray = getCountsForCharting(desiredColName,
                                                 conditions);
    Double[][] returnArray = new Double[countArray.length][1];
    // Default denominator is the column's row count from the metadata, used when useRelative is
    // false.
    double totalCount = metaData.getColumnRowCount(desiredColName);
    // In relative mode the denominator is the sum of every row; example: counts [30, 10, 10] give
    // 50 and percentages [60, 20, 20]. A zero total yields NaN or infinite values.
    if (useRelative) {
      for (int i = 0; i < countArray.length; i++) {
        if (i == 0) {
          totalCount = countArray[i][0].doubleValue();
        } else {
          totalCount += countArray[i][0].doubleValue();
        }
      }
    }
    for (int i = 0; i < countArray.length; i++) {
      returnArray[i][0] = new Double((countArray[i][0].doubleValue()
                                      / totalCount) * 100.0);
    } // for
    return returnArray;
  } // method getCountPercentsForCharting
  /**
   * Returns a 1 by 1 by 5 array holding minimum, three quantiles and maximum in that order; each
   * value missing from the stats tree reads as NaN.
   */
  public Double[][][] getQuantileData(String desiredColName,
                                      Hashtable conditions) {
    // The 5 slots are filled out of order: 0 and 4 from minimum and maximum, 1 to 3 from quantiles
    // 0 to 2.
    Double[][][] data = new Double[1][1][5];
    String[] qpath = null;
    String[] path = null;
    String[] byCols = null;
    String[] levels = null;
    // path is [column, pairs..., STATS, stat] and qpath adds one more slot for the quantile
    // number.
    int pathArraySize = 3;
    int qpathArraySize = 4;
    if (conditions != null) {
      byCols = (String[]) conditions.get("bycols");
      levels = (String[]) conditions.get("levels");
      pathArraySize += (byCols.length * 2);
      qpathArraySize += (byCols.length * 2);
    } // if
    path = new String[pathArraySize];
    qpath = new String[qpathArraySize];
    path[0] = desiredColName;
    int counter = 0;
    if (conditions != null) {
      for (int condIndex = 0; condIndex < byCols.length; condIndex++) {
        counter++;
        path[counter] = byCols[condIndex];
        counter++;
        path[counter] = levels[condIndex];
      } // for
    } // if
    counter++;
    path[counter] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
    // Copied before the stat slot is set, so qpath gets its own stat and quantile entries below.
    for (int q = 0; q < path.length; q++) {
      qpath[q] = path[q];
    } // for
    // statType is the slot after STATS; quantNum exists only in qpath.
    int statType = counter + 1;
    int quantNum = counter + 2;
    //
    path[statType] = ChartEngineNode.MINIMUM_ATTRIBUTE_TAG;
    data[0][0][0] = new Double(chartStats.getDouble(path,
                                                    Double.NaN));
    path[statType] = ChartEngineNode.MAXIMUM_ATTRIBUTE_TAG;
    data[0][0][4] = new Double(chartStats.getDouble(path,
                                                    Double.NaN));
    // The quantiles are read under the QUANTILES tag with keys "0", "1" and "2".
    qpath[statType] = ChartEngineNode.QUANTILES_ATTRIBUTE_TAG;
    qpath[quantNum] = "0";
    data[0][0][1] = new Double(chartStats.getDouble(qpath,
                                                    Double.NaN));
    qpath[quantNum] = "1";
    data[0][0][2] = new Double(chartStats.getDouble(qpath,
                                                    Double.NaN));
    qpath[quantNum] = "2";
    data[0][0][3] = new Double(chartStats.getDouble(qpath,
                                                    Double.NaN));
    path = null;
    qpath = null;
    byCols = null;
    levels = null;
    return data;
  } // method getQuantileData
  /**
   * Total number of counted values for one chart, as the sum of getCounts.
   */
  public long getCountsForContinuousChart(String desiredColName,
                                          Hashtable conditions) {
    double[] counts = getCounts(desiredColName, conditions);
    long countTotal = 0;
    for (int i = 0; i < counts.length; i++) {
      // The compound assignment narrows each running sum back to long, so fractional counts are
      // dropped step by step.
      countTotal += counts[i];
    }
    counts = null;
    return countTotal;
  } // method getCountsForContinuousChart
  /**
   * Reads the missing-value count under [column, pairs..., STATS, BINS, NaN tag, COUNT], a path
   * that fills all 5 plus two per pair slots; 0.0 when the entry is absent.
   */
  public double getMissingDataForChart(String desiredColName,
                                       Hashtable conditions) {
    double missingVals = 0;
    String[] path = null;
    String[] byCols = null;
    String[] levels = null;
    if (conditions == null) {
      path = new String[5];
    } else {
      byCols = (String[]) conditions.get("bycols");
      levels = (String[]) conditions.get("levels");
      path = new String[5 + (byCols.length * 2)];
    } // else
    path[0] = desiredColName;
    int counter = 0;
    if (conditions != null) {
      for (int condIndex = 0; condIndex < byCols.length; condIndex++) {
        counter++;
        path[counter] = byCols[condIndex];
        counter++;
        path[counter] = levels[condIndex];
      } // for
    } // if (conditions != null)
    // Unlike getCounts, the NaN tag sits where a bin key would go, so this reads the NaN bin
    // rather than a numbered one.
    counter++;
    path[counter] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
    counter++;
    path[counter] = ChartEngineNode.BINS_ATTRIBUTE_TAG;
    counter++;
    path[counter] = ChartEngineNode.NAN_ATTRIBUTE_TAG;
    counter++;
    path[counter] = ChartEngineNode.COUNT_ATTRIBUTE_TAG;
    missingVals = chartStats.getDouble(path, defaultDouble);
    path = null;
    byCols = null;
    levels = null;
    return missingVals;
  } // method getMissingDataForChart
  /**
   * For each requested display column, scans its counts under every condition combination, or all
   * rows when there are none, and stores the padded largest and smallest counts by the column's
   * position.
   */
  public void setMaxChartCounts() {
    Hashtable[] conditionsTable = null;
    // getConditions is built once here and reused for every display column.
    if (!noConditionBys) {
      conditionsTable = getConditions(groupedByCols);
    }
    Vector cols = getRequestedDisplayCols();
    maxChartCounts = new double[cols.size()];
    minChartCounts = new double[cols.size()];
    double[] countArray = null;
    for (int i = 0; i < cols.size(); i++) {
      double maxVal = Double.NaN;
      double minVal = Double.NaN;
      String col = (String) cols.elementAt(i);
      // Requires setDisplayInfo to have run, since it sets groupedByCols, requestedDisplayCols and
      // noConditionBys.
      if (noConditionBys) {
        countArray = getCounts(col, null);
        maxVal = getMaxVal(maxVal, countArray);
        minVal = getMinVal(minVal, countArray);
      } else {
        for (int condIndex = 0; condIndex < conditionsTable.length; condIndex++) {
          countArray = getCounts(col, conditionsTable[condIndex]);
          maxVal = getMaxVal(maxVal, countArray);
          minVal = getMinVal(minVal, countArray);
        } // for
      } // else
      // Example: a largest count of 80 becomes 84 and a smallest of 20 becomes 19; NaN, when a
      // column had no counts, stays NaN.
      maxVal += maxVal * 0.05; // padding
      minVal -= minVal * 0.05; // padding
      maxChartCounts[i] = maxVal;
      minChartCounts[i] = minVal;
    } // for
    // CLEANING UP
    countArray = null;
    conditionsTable = null;
    cols = null;
  } // method setMaxChartCounts
  /**
   * Starting from NaN means the first element wins; passing the running value in lets one maximum
   * span all condition combinations.
   */
  private double getMaxVal(double maxVal, double[] array) {
    for (int k = 0; k < array.length; k++) {
      if (Double.isNaN(maxVal) || (maxVal < array[k])) {
        maxVal = array[k];
      } // if
    } // for
    return maxVal;
  } // method getMaxVal
  /**
   * Mirror of getMaxVal for the smallest value.
   */
  private double getMinVal(double minVal, double[] array) {
    for (int k = 0; k < array.length; k++) {
      if (Double.isNaN(minVal) || (minVal > array[k])) {
        minVal = array[k];
      } // if
    } // for
    return minVal;
  } // method getMinVal
  public Number getMaxChartVal(int col) {
    return maxChartVals[col];
  } // method getMaxChartVal
  /**
   * col is the position in requestedDisplayCols, not a column ordinal.
   */
  public double getMaxChartCount(int col) {
    return maxChartCounts[col];
  } // method getMaxChartCount
  public int getNumBins() {
    return numBins;
  } // method getNumBins
  /**
   * Divides the column maximum alone by the bin count; example: maximum 100 and 10 bins give 10,
   * whatever the minimum is.
   */
  public double getBinSize(String desiredColName) {
    return (metaData.getColumnMax(desiredColName) / numBins);
  } // method getBinSize
  public double getMaxValue(String desiredColName) {
    return metaData.getColumnMax(desiredColName);
  } // method getMaxValue
  public double getMinValue(String desiredColName) {
    return metaData.getColumnMin(desiredColName);
  } // method getMinValue
  /**
   * Without conditions the mean comes from the whole column's metadata; with conditions from the
   * stats tree, NaN when absent; either way rounded to three decimals.
   */
  public double getMeanForChart(String desiredColName, Hashtable conditions) {
    double mean = 0.0;
    if (conditions == null) {
      mean = metaData.getColumnMean(desiredColName);
    } else {
      mean = getStatsForChart(desiredColName, conditions,
					ByColumnStatisticAccumulator.MEAN_ATTRIBUTE_TAG);
    }
    return roundToThousandths(mean);
  }
  public double getMaxForChart(String desiredColName, Hashtable conditions) {
    double max = 0.0;
    if (conditions == null) {
      max = metaData.getColumnMax(desiredColName);
    } else {
      max = getStatsForChart(desiredColName, conditions,
					ByColumnStatisticAccumulator.MAXIMUM_ATTRIBUTE_TAG);
    }
    return roundToThousandths(max);
  }
  public double getMinForChart(String desiredColName, Hashtable conditions) {
    double min = 0.0;
    if (conditions == null) {
      min = metaData.getColumnMin(desiredColName);
    } else {
      min = getStatsForChart(desiredColName, conditions,
					ByColumnStatisticAccumulator.MINIMUM_ATTRIBUTE_TAG);
    }
    return roundToThousandths(min);
  }
  public double getStDevForChart(String desiredColName, Hashtable conditions) {
    double stdev = 0.0;
    if (conditions == null) {
      stdev = metaData.getColumnStandardDeviation(desiredColName);
    } else {
      stdev = getStatsForChart(desiredColName, conditions,
					ByColumnStatisticAccumulator.STANDARD_DEVIATION_ATTRIBUTE_TAG);
    }
    return roundToThousandths(stdev);
  }
  /**
   * Reads one statistic at [column, pairs..., STATS, stat], a path of 3 plus two per group-by
   * column.
   */
  private double getStatsForChart(String desiredColName, Hashtable conditions,
								String stat) {
    String[] byCols = (String[]) conditions.get("bycols");
    String[] levels = (String[]) conditions.get("levels");
    String[] path = new String[3 + (byCols.length * 2)];
    path[0] = desiredColName;
    int counter = 0;
    for (int condIndex = 0; condIndex < byCols.length; condIndex++) {
      counter++;
      path[counter] = byCols[condIndex];
      counter++;
      path[counter] = levels[condIndex];
    } // for
    counter++;
    path[counter] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
    counter++;
    path[counter] = stat;
    // NaN is the fallback so an absent statistic passes through roundToThousandths unchanged.
    double value = chartStats.getDouble(path, Double.NaN);
    path = null;
    byCols = null;
    levels = null;
    return value;
  }
  public void displayCharts() {
    displayCharts(null, true);
  }
  public void displayCharts(final String frameTitle) {
    displayCharts(frameTitle, true);
  }
  /**
   * Builds and shows the chart frame for the current display settings under a wait cursor on the
   * main frame's glass pane; the cursor and glass pane are restored on the empty-list return,
   * after an OutOfMemoryError and after success.
   */
  public void displayCharts(final String frameTitle,
                            final boolean makeWaitCursor) throws
      OutOfMemoryError {
    // No main frame means no wait cursor and nothing to restore.
    final Component comp = MinerApp.getMainFrame() == null ? null :
        MinerApp.getMainFrame().getGlassPane();
    Cursor oldCursor = comp == null ? null : comp.getCursor();
    if (makeWaitCursor && (comp != null)) {
      comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      comp.setVisible(true);
    } // if
    // setDisplayInfo must have run, or requestedDisplayCols is null.
    int numCharts = requestedDisplayCols.size();
    if (numCharts == 0) {
      if (makeWaitCursor && (comp != null)) {
        comp.setCursor(oldCursor);
        comp.setVisible(false);
      }
      JOptionPane.showMessageDialog(null,
                                    MinerApp.getText(
          "ChartBuilder_msg_noChartsSelected"),
                                    MinerApp.getText(
          "ChartBuilder_msg_dialogError"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The chart count is only used in the out-of-memory message: display columns times condition
    // combinations.
    if (groupedByCols.size() > 0) {
      numCharts = numCharts * getConditions(groupedByCols).length;
    }
    // The memory error is caught to report and clean up, then rethrown.
    try {
      frame = new MinerChartGUI(this, groupedByCols, requestedDisplayCols,
                                categoricalChartType, continuousChartType,
          showCountPercents);
      frame.setLocation(MinerApp.getNextWindowLocation());
      if (frameTitle != null) {
        frame.setTitle(frameTitle);
      }
      // The frame is shown before the first chart is selected, and frameIsDisplayed is set last,
      // so updateCharts stays inactive if anything before this point throws.
      frame.show();
      // Single selection of the first chart sets the frame's menus to the one-chart state.
      selectChart(frame.firstSelectedChart, false);
      frame.firstSelectedChart.requestFocus();
      frameIsDisplayed = true;
    } catch (OutOfMemoryError e) {
      String msg = MinerApp.getText(
          "ChartBuilder_msg_notEnoughMemory") + " " + numCharts + " " +
          MinerApp.getText("ChartBuilder_msg_charts");
      JOptionPane.showMessageDialog(null,
                                    msg,
                                    MinerApp.getText(
          "ChartBuilder_msg_memoryLimitation"),
                                    JOptionPane.
                                    ERROR_MESSAGE);
      // Cleaning up
      if (frame != null) {
        // Releases what the frame built before disposing it.
        frame.clearMemory();
        frame.dispose();
      } // if
      // Panels added during construction would otherwise stay in displayedCharts.
      displayedCharts.removeAllElements();
      if (makeWaitCursor && (comp != null)) {
        comp.setCursor(oldCursor);
        comp.setVisible(false);
      }
      // The wait cursor is restored before rethrowing so the main window is usable again.
      throw e;
    } // catch
    if (makeWaitCursor && (comp != null)) {
      comp.setCursor(oldCursor);
      comp.setVisible(false);
    }
  } // displayCharts method
  /**
   * Selects every chart whose display column matches a column header, or whose conditions match a
   * row header; without allowMultiple, previous header and chart selections are cleared first.
   */
  public void selectRowOrColumn(final ColumnHeaderPanel labelPanel,
                                final boolean allowMultiple) {
    if (!allowMultiple) {
      deselectRowOrColPanels();
    }
    selectedRowOrColPanels.add(labelPanel);
    if (!allowMultiple) {
      deselectCharts();
    }
    // selectChart is called with allowMultiple true, which toggles: with allowMultiple here a
    // chart that was already selected is deselected, while without it the charts were cleared
    // above, so every match is added.
    for (int i = 0; i < displayedCharts.size(); i++) {
      DataPanel icPanel = (DataPanel) displayedCharts.elementAt(i);
      // Column headers carry a display column name; row headers carry a conditions Hashtable that
      // matchConditions checks at the header's column index.
      if (labelPanel.isColumn()) {
        if (
            icPanel.getDisplayColName().equals( (String) labelPanel.
                                               getColOrRow())) {
          selectChart(icPanel, true);
        }
      } else {
        if (icPanel.matchConditions( (Hashtable) labelPanel.getColOrRow(),
                                    labelPanel.getColumnIndex())) {
          selectChart(icPanel, true);
        } // if
      } // else
    } // for
    // Chart properties apply to one chart, so they are switched off after a header selection, and
    // on every panel when more than one chart is shown.
    frame.disableViewChartProps();
    if (displayedCharts.size() > 1) {
      // disable chart Properties menu items
      for (int i = 0; i < displayedCharts.size(); i++) {
        ( (DataPanel) displayedCharts.elementAt(i)).disableChartProperties();
      }
    }
  } // selectRowOrColumn method
  public boolean areMultipleChartsSelected() {
    if ((selectedCharts != null) && (selectedCharts.size() > 1)) {
      return true;
    }
    return false;
  }
  /**
   * Selects a chart, toggling it off if it is already selected and allowMultiple is set, and
   * switches the frame and panel menus between the single-chart and multi-chart states.
   */
  public void selectChart(final DataPanel chartPanel,
                          final boolean allowMultiple) {
    if (!allowMultiple) {
      deselectRowOrColPanels();
    }
    DataPanel panel;
    // Already-selected case: with allowMultiple the chart is removed; otherwise it becomes the
    // only selection.
    for (int i = 0; i < selectedCharts.size(); i++) {
      panel = (DataPanel) selectedCharts.elementAt(i);
      if (panel.equals(chartPanel)) {
        if (allowMultiple) {
          chartPanel.clearSelectedBorders();
          selectedCharts.remove(i);
        } else {
          deselectCharts(); // Deselect other charts
          selectedCharts.add(chartPanel);
          chartPanel.paintSelectedBorders();
          frame.enableViewChartProps();
        } // if
        // Copy is offered only when exactly one chart remains selected.
        frame.setEnableCopyMenu(selectedCharts.size() == 1);
        return;
      } // if
    } // for
    // Checked before adding, so the drill-down item is enabled when zero or several charts were
    // selected.
    if (selectedCharts.size() != 1) {
      chartPanel.drillDownMenuItem.setEnabled(true);
    }
    DataPanel dp = null;
    // Multiple selection turns off save, print, copy and properties on every selected panel and
    // switches the menu text to the plural view-charts label.
    if (allowMultiple) {
      selectedCharts.add(chartPanel);
      chartPanel.paintSelectedBorders();
      // disable chart Properties menu items
      chartPanel.disableChartProperties();
      frame.disableViewChartProps();
      frame.disableSaveMenu();
      frame.disablePrintMenu();
      frame.viewChartsMenuItem.setText(getText("clusterFrame_viewcharts"));
      for (int a = 0; a < selectedCharts.size(); a++) {
        dp = (DataPanel) selectedCharts.elementAt(a);
        dp.printMenuItem.setEnabled(false);
        dp.saveMenuItem.setEnabled(false);
        dp.copyMenuItem.setEnabled(false);
        dp.drillDownMenuItem.setText(getText("clusterFrame_viewcharts"));
      } // for
    } else {
      // Single selection clears the others first, then turns on save, print, copy and properties
      // and uses the singular label.
      deselectCharts(); // Unselect other charts
      selectedCharts.add(chartPanel);
      chartPanel.paintSelectedBorders();
      chartPanel.enableChartProperties();
      frame.enableViewChartProps();
      frame.enableSaveMenu();
      frame.enablePrintMenu();
      frame.viewChartsMenuItem.setText(getText("clusterFrame_viewchart"));
      for (int a = 0; a < selectedCharts.size(); a++) {
        dp = (DataPanel) selectedCharts.elementAt(a);
        dp.printMenuItem.setEnabled(true);
        dp.saveMenuItem.setEnabled(true);
        dp.copyMenuItem.setEnabled(true);
        dp.drillDownMenuItem.setText(getText("clusterFrame_viewchart"));
      } // for
    } // else
    // Focus is requested only when the panel lacks it.
    frame.setEnableCopyMenu(selectedCharts.size() == 1);
    if (!chartPanel.hasFocus()) {
      chartPanel.requestFocus();
    }
  } // method selectChart
  /**
   * Puts every selected panel and the frame's menus back in the single-chart state, clears their
   * borders and empties the selection; requires the frame.
   */
  public void deselectCharts() {
    DataPanel dp = null;
    frame.enableSaveMenu();
    frame.enablePrintMenu();
    frame.viewChartsMenuItem.setText(getText("clusterFrame_viewchart"));
    for (int i = 0; i < selectedCharts.size(); i++) {
      dp = (DataPanel) selectedCharts.elementAt(i);
      dp.clearSelectedBorders();
      // enable printing and saving menu items
      dp.printMenuItem.setEnabled(true);
      dp.saveMenuItem.setEnabled(true);
      dp.copyMenuItem.setEnabled(true);
      dp.drillDownMenuItem.setText(getText("clusterFrame_viewchart"));
      dp.enableChartProperties();
    } // for
    // Emptied after the loop, since the loop reads the list.
    selectedCharts.removeAllElements();
  } // deselectCharts method
  /**
   * Clears and repaints the selection borders without changing which charts are selected.
   */
  public void removeSelectedBorders() {
    DataPanel dp = null;
    for (int i = 0; i < selectedCharts.size(); i++) {
      dp = (DataPanel) selectedCharts.elementAt(i);
      dp.clearSelectedBorders();
    } // for
  } // removeSelectedBorders method
  public void paintSelectedBorders() {
    DataPanel dp = null;
    for (int i = 0; i < selectedCharts.size(); i++) {
      dp = (DataPanel) selectedCharts.elementAt(i);
      dp.paintSelectedBorders();
    } // for
  } // paintSelectedBorders method
  /**
   * Restores each selected header's border in the configured label colour and its own width, then
   * empties the list.
   */
  public void deselectRowOrColPanels() {
    for (int a = 0; a < selectedRowOrColPanels.size(); a++) {
      ColumnHeaderPanel panel = (ColumnHeaderPanel)
          selectedRowOrColPanels.elementAt(a);
      panel.setBorder(BorderFactory.createLineBorder(ColorBroker.getColor(
          "chartLabelBorderColor"),
          panel.getBorderWidth()));
      panel.repaint();
    } // for
    selectedRowOrColPanels.removeAllElements();
  } // deselectRowOrColPanels method
  /**
   * null unless exactly one chart is selected.
   */
  public DataPanel getSingleSelectedChart() {
    if (selectedCharts.size() == 1) {
      return ( (DataPanel) selectedCharts.elementAt(0));
    }
    return null;
  } // method getSingleSelectedChart
  /**
   * Opens a frame with copies of up to 10 selected charts in a two-column grid, hiding legends
   * with more than 40 levels and hiding stats when they are off or would not fit.
   */
  public void showDrillDownCharts() {
    if (dontShowCharts) {
      return;
    }
    // The frame is 500 by 500, or 500 by 600 when more than 6 charts are shown.
    int drillDownFrameWidth = 500;
    int drillDownFrameHeight = 500;
    // Only the first 10 selected charts are copied.
    int size = selectedCharts.size();
    if (size > 10) {
      size = 10;
    }
    if (size > 6) {
      drillDownFrameHeight = 600;
    }
    java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
    JFrame drillDownFrame = new ModifiableViewerFrame();
    drillDownFrame.setTitle(getText("clusterFrame_drilldown_title"));
    drillDownFrame.setIconImage(MinerApp.getResourceManager().getImage(
        "minerapp.gif"));
    JPanel chartPanel = new JPanel();
    chartPanel.setBackground(ColorBroker.getColor("chartBackgroundColor"));
    chartPanel.setRequestFocusEnabled(true);
    chartPanel.setLayout(gridBagLayout1);
    GridBagConstraints c = new GridBagConstraints();
    DataPanel dp = null;
    DataPanel singlePanel = null;
    c.insets = new Insets(5, 10, 5, 10);
    c.fill = GridBagConstraints.BOTH;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.weighty = 1.0;
    int row = 0;
    // col starts at 1 and flips each time, so the first chart goes in column 0; example: i = 3
    // flips to column 1 and row 3 / 2 = 1.
    int col = 1;
    for (int i = 0; i < size; i++) {
      // A lone copy gets drill-down turned off, since it would only reopen itself.
      boolean enableDrillDown = size == 1 ? false : true;
      dp = (DataPanel) selectedCharts.elementAt(i);
      singlePanel = dp.copy(enableDrillDown);
      if (getLevels(singlePanel.getDisplayColName()).size() > 40) {
        singlePanel.showLegend(false);
      }
      if (!showstats) {
        singlePanel.hideStatsPanel();
      } // if
      // Height budget per row is 160 with stats and 100 without.
      int height = showstats ? 160 : 100;
      // Uses the full selection size, not the capped size; example: 8 selected charts with stats
      // give 4 * 160 = 640, more than 600, so stats are hidden, while 7 give 3 * 160 = 480 and
      // keep them.
      if (((selectedCharts.size()) / 2) * height > drillDownFrameHeight) {
        singlePanel.hideStatsPanel();
      }
      if (col == 1) {
        col = 0;
      } else {
        col = 1;
      }
      row = i / 2;
      c.gridx = col;
      c.gridy = row;
      chartPanel.add(singlePanel, c);
    } // for
    drillDownFrame.getContentPane().add(chartPanel);
    drillDownFrame.setSize(drillDownFrameWidth, drillDownFrameHeight);
    // Escape anywhere in the drill-down window disposes only that window.
    chartPanel.registerKeyboardAction(new EscapeListener(drillDownFrame),
                                      KeyStroke.getKeyStroke("ESCAPE"),
                                      JComponent.WHEN_IN_FOCUSED_WINDOW);
    drillDownFrame.setLocation(MinerApp.getNextWindowLocation());
    drillDownFrame.show();
    chartsAreDisplayed = true;
  } // showDrillDownCharts method
  /**
   * Disposes the frame given to it when its action fires; used for the Escape key in
   * showDrillDownCharts.
   */
  private class EscapeListener
      implements ActionListener {
    private JFrame m_frame;
    public EscapeListener(JFrame frame) {
      m_frame = frame;
    } // EscapeListener constructor
    public void actionPerformed(ActionEvent e) {
      m_frame.dispose();
    } // EscapeListener.actionPerformed method
  } // EscapeListener class
  /**
   * Returns the first selected chart even when several are selected; null when none.
   */
  public DataPanel getSelectedChart() {
    if ((selectedCharts != null) && (selectedCharts.size() > 0)) {
      DataPanel dp = (DataPanel) selectedCharts.elementAt(0);
      return dp;
    }
    return null;
  } // getSelectedChart method
  /**
   * Prints each selected chart in selection order.
   */
  public void printSelectedChart() {
    DataPanel dp = null;
    for (int i = 0; i < selectedCharts.size(); i++) {
      dp = (DataPanel) selectedCharts.elementAt(i);
      dp.print();
    } // for
  } // printSelectedChart method
  public void saveSelectedChart() {
    performSelectedChartAction("SAVE");
  } // saveSelectedChart method
  public void showChartProperties() {
    performSelectedChartAction("PROPERTIES");
  } // showChartProperties method
  /**
   * Does nothing unless exactly one chart is selected; the command string is handed to the panel's
   * own action handler as if its menu had sent it.
   */
  private void performSelectedChartAction(String cmd) {
    if (selectedCharts.size() == 1) {
      DataPanel dp = (DataPanel) selectedCharts.elementAt(0);
      java.awt.event.ActionEvent e = new java.awt.event.ActionEvent(dp,
          java.awt.event.ActionEvent.ACTION_PERFORMED, cmd);
      dp.actionPerformed(e);
    } // if
  } // performSelectedChartAction method
  public ColumnHeaderPanel createColumnHeaderPanel() {
    return new ColumnHeaderPanel(this);
  } // createColumnHeaderPanel method
  public boolean isFrameDisplayed() {
    return frameIsDisplayed;
  } // method isFrameDisplayed
  /**
   * Reads a text from the chart resource bundle, loading the bundle on the first call.
   */
  public static String getText(final String key) {
    if (chartBundles == null) {
      chartBundles = MinerApp.getBundle("chartBundles");
    }
    String string = MinerApp.getBundleString(chartBundles, key);
    return string;
  } // getText method
  // Rounds the value to 3 decimal places (to the thousandths position)
	private double roundToThousandths(double value) {
		// NaN, which the stats lookups return for absent values, is passed back unchanged.
		if (Double.isNaN(value))
			return value;
		
		// Rounds half up by flooring value * 1000 + 0.5; example: 2.3456 becomes 2346.1, floors to
		// 2346 and returns 2.346, while -2.3455 gives -2345 and -2.345.
		final double m = 1000.0;
		value *= m;
		value += 0.5d;
		// Casting to long caps magnitudes above the long range at its limits.
		long scaled = (long) Math.floor(value);
		double rounded = scaled / m;
		return rounded;
	} // method roundToThousandths
} // ChartBuilder class
