/*
 * Opens a window that charts, for every input column, the deviance value of each tree in a
 * TreeCollection as stacked horizontal bars, with one series per tree. The constructor first
 * builds columnIndices, which maps chart positions to column indices and skips the dependent
 * variable. jbInit then sorts the deviance matrix columns by descending total, swapping
 * columnIndices in step, and records the largest column total in maxDev. It keeps the leading
 * columns that have some positive value and builds the chart, whose category names come from
 * columnIndices, so the sort must run before createStackedBarChart. The File menu hands save,
 * print and preview to the chart panel; Exit only hides the frame, while Escape disposes it.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.ModifiableViewerFrame;
import com.dorvilix.miner.tree.model.TreeCollection;
import com.jrefinery.chart.AxisNotCompatibleException;
import com.jrefinery.chart.CategoryItemRenderer;
import com.jrefinery.chart.HorizontalCategoryPlot;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.PlotNotCompatibleException;
import com.jrefinery.chart.StackedHorizontalBarRenderer;
import com.jrefinery.chart.TextTitle;
import com.jrefinery.chart.VerticalCategoryAxis;
import com.jrefinery.data.DefaultCategoryDataset;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 *  Comparison of the total deviance for each variable in the tree. 
 */
public class TreeVariableDevianceFrame extends ModifiableViewerFrame
{
  /** tree collection */
  private TreeCollection treeCollection = null;
  
  /** name of current node */
  private String nodeName = null;
  
  /** greatest total deviance */
  private double maxDev = 0;
  
  /** width of this frame */
  public static final int FRAME_WIDTH = 650;
  
  /** height of this frame */
  public static final int FRAME_HEIGHT = 400;
  
  /** 
    * for ordering the Independent Variables by their summed deviance over all 
    * trees, this keeps track of the true corresponding Independent Variable index.
    * <p> convert between the index shown on the tree vis and the index in the input_var_names
    * array by using this.
    */
  private int [] columnIndices = null;
  
  private InsVarDevianceChartPanel deviancePanel = null;
  
  // -----------------------------------------------------------------------
  // File menu
  // -----------------------------------------------------------------------

	private JMenuBar menuBar = new JMenuBar();
	private JMenu fileMenu = new JMenu();
	private JMenuItem fileMenuExit = new JMenuItem();
	private JMenuItem fileMenuPrint = new JMenuItem();
	private JMenuItem fileMenuPrintPreview = new JMenuItem();
	private JMenuItem fileMenuSave = new JMenuItem();
  //-----------------------------------------------------------------------
  
  /** constructor for this tree */
  public  TreeVariableDevianceFrame(String name, TreeCollection tc)
  {
    this.treeCollection = tc; // reference to each of the trees
    
    // A null name becomes an empty string so the window title never shows the word null.
    this.nodeName = (name == null) ? "" : name;
    
    // The collection's column count includes the dependent variable, so there is one slot for each
    // other column.
    columnIndices = new int[tc.getNumberColumns() - 1];
    
    // initialize to numbering all (non dep) columns in order
    int count = 0;
    // Once i reaches the dependent index, every later entry shifts up by one; with 4 columns and
    // dependent index 1 the result is [0, 2, 3], and with dependent index 3 no shift happens,
    // giving [0, 1, 2].
    for (int i = 0; i < columnIndices.length; i++)
    {
      if (i == treeCollection.getDependentVarIndex()) count++;
      columnIndices[i] = i + count;
    }
    
    try
    { jbInit(); }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  
  // -----------------------------------------------------------------------
  /** Init the GUI components. */
  private void jbInit() throws Exception 
  {
    this.setTitle("Variable Comparison  -  " + nodeName);
    this.setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
    getContentPane().setLayout(new BorderLayout());
    
    // -----------------------------------------------------------------------
    // File menu
    // -----------------------------------------------------------------------
    JPanel backgroundPanel = new JPanel();
    backgroundPanel.setLayout(new BorderLayout());  
    
    String filemenu = ClassificationTreeGUI.getText("treevis_gui_filemenu");
    fileMenu.setText(filemenu);
    fileMenu.setMnemonic(KeyEvent.VK_F);

    String fileexit = ClassificationTreeGUI.getText("treevis_gui_fileclose");
    fileMenuExit.setText(fileexit);
    fileMenuExit.setMnemonic(KeyEvent.VK_E);
    fileMenuExit.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				// Close the visualization.
        setVisible(false);
			}
		});
    
    String fileprint = ClassificationTreeGUI.getText("treevisdevframe_gui_fileprint");
    fileMenuPrint.setText(fileprint);
    fileMenuPrint.setMnemonic(KeyEvent.VK_P);
    // Ctrl+P prints, Ctrl+R previews and Ctrl+S saves; the listeners read deviancePanel only when
    // fired, after jbInit has assigned it further down.
    fileMenuPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));  
    fileMenuPrint.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
        deviancePanel.print();
			}
		});    
    
    String fileprintpreview = ClassificationTreeGUI.getText("treevis_gui_fileprintpreview");
    fileMenuPrintPreview.setText(fileprintpreview);
    fileMenuPrintPreview.setMnemonic(KeyEvent.VK_R);
    fileMenuPrintPreview.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK)); 
    fileMenuPrintPreview.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				deviancePanel.printPreview();
			}
		});    
    
    String filesave = ClassificationTreeGUI.getText("treevisdevframe_gui_filesave");
    fileMenuSave.setText(filesave);
    fileMenuSave.setMnemonic(KeyEvent.VK_S);
    fileMenuSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));  
    fileMenuSave.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
        deviancePanel.saveAs();
			}
		});    
    
    
    fileMenu.add(fileMenuSave);
    fileMenu.add(fileMenuPrint);
    fileMenu.add(fileMenuPrintPreview);
    fileMenu.add(fileMenuExit);
    menuBar.add(fileMenu);
    setJMenuBar(menuBar);
    
    // -----------------------------------------------------------------------
  
    
    double [][] devVals = orderByDev(treeCollection.getVarDevVals());
    
    // The deviance matrix is indexed [tree][column]; summing a column does not depend on column
    // order, so taking the maximum after the sort gives the same value.
    getMaxDeviance(devVals);
    
    //get the largest contributer to deviance
    //for chart label list for the deviance
    HashMap mp = new HashMap();
    // The map acts as a set of column positions that have a positive value in at least one tree,
    // and its size is the number of chart columns kept.
    for(int i = 0; i< devVals.length; i++)
    {
      for(int j = 0; j < devVals[i].length; j++)
      {
        Integer integer = new Integer(j);
        if(devVals[i][j]>0 && mp.get(integer) == null)
           mp.put(integer,integer);
      }
    }
    
    // Only the first mp.size() sorted columns are copied. When all values are non-negative,
    // columns with any positive value have positive totals and sort ahead of all-zero ones, so
    // totals [5, 2, 0, 0] keep just the first two.
    Double[][] chartData = new Double[devVals.length][mp.size()];
    for(int i = 0; i< devVals.length; i++)
    {
      for(int j = 0; j < chartData[i].length; j++)
      {
        chartData[i][j] = new Double(devVals[i][j]);
      }
    }
                  
    deviancePanel = createStackedBarChart(chartData);    
    
    // Add the chart panel to a scroll pane.
    JScrollPane devianceScrollPane = new JScrollPane(deviancePanel);
    backgroundPanel.add(devianceScrollPane, BorderLayout.CENTER);
    getContentPane().add(backgroundPanel, BorderLayout.CENTER);
    
    // set the IntroGapPercent smaller if this function is showing a lot
    // of categories - it might get too big otherwise.  set it as a function
    // of how many independent variables there are.. smaller for more ins vars
    double introGapPercent = Math.min(1.0/columnIndices.length, 0.1); 
    
    ((HorizontalCategoryPlot)deviancePanel.getChart().getPlot()).setIntroGapPercent(introGapPercent); 
		// WHEN_IN_FOCUSED_WINDOW makes Escape act wherever focus is inside this window.
		backgroundPanel.registerKeyboardAction(new EscapeListener(this),
      KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }
  

  // ----------------------------------------------------------------------------------
  /**
   * Responds to escape events by closing the frame.
   */
  private class EscapeListener implements ActionListener 
  {

    /**
     * The frame that Escape disposes, which is this deviance window.
     */
    private JFrame m_frame;

    public EscapeListener(JFrame frame) 
    {
      m_frame = frame;
    }

    public void actionPerformed(ActionEvent e)
    {
      m_frame.dispose();
    }
  }
  
  /**
   * Sums each column over all trees and keeps the largest sum in maxDev, which starts at 0 and so
   * stays 0 if no sum is positive. With two trees, columns (3, 1) and (2, 5) give totals 4 and 7,
   * so maxDev becomes 7. The loop bounds come from the collection, so devArray must have at least
   * that many trees and columns.
   */
  private void getMaxDeviance(double [][] devArray)
  {
    //----------------------------------------------------------
    //get the maximum deviance value, for setting up the range
    //of the axis
    double tempmax = 0.0;
    
    for(int i = 0; i < treeCollection.getNumberColumns()-1; i++)
    {
      for(int j = 0; j < treeCollection.getNumberTrees(); j++)
      {
        tempmax += devArray[j][i];
      }
      if(maxDev < tempmax)
        maxDev = tempmax;
      
      // Resetting here keeps each column's sum separate from the previous one.
      tempmax = 0.0;
    }
    //---------------------------------------------------------
  }
  
  
  /**
   * Returns a copy of the matrix with whole columns bubble-sorted by column total, largest first,
   * and leaves the input untouched. Each column swap also swaps columnIndices, so columnIndices[k]
   * keeps naming the source column of result column k. For example, totals [2, 5, 3] with indices
   * [0, 2, 3] become [5, 3, 2] with indices [2, 3, 0]. The copy sizes itself from row 0, so at
   * least one tree row is needed.
   */
  private double [][] orderByDev(double [][] devVals)
  {
    //-------------------------------------------------------
    //order array by the greatest deviance first
    double[][] resultArray = new double [devVals.length][devVals[0].length];
    for(int row = 0; row < devVals.length; row++)
    {
      for (int i=0; i<devVals[row].length; i++) 
     	{
       	resultArray[row][i] = devVals[row][i];
     	}
    }
    double total = 0.0;
    double nextItemTotal = 0.0;
    double temp = 0.0;
    int tempIndex = 0;
    // Running length-1 passes over adjacent pairs is enough for bubble sort to finish, and
    // swapping columnIndices here assumes its length matches the matrix width.
    for (int pass=0; pass<resultArray[0].length-1; pass++) 
   	{
     	for (int i=0; i<resultArray[0].length-1; i++) 
     	{
       	total = 0.0;
       	nextItemTotal = 0.0;
       	for(int j = 0; j < resultArray.length; j++)
       	{
         	total += resultArray[j][i];
         	nextItemTotal += resultArray[j][i+1];
       	}
       	// A strict comparison never swaps equal totals, so tied columns keep their earlier order.
       	if (nextItemTotal > total) 
       	{
         	temp = 0.0;
         	tempIndex = 0;
         	for(int j = 0; j < resultArray.length; j++)
         	{
           	temp = resultArray[j][i];
           	resultArray[j][i] = resultArray[j][i+1];
           	resultArray[j][i+1] = temp;
         	}
         	tempIndex = columnIndices[i];
         	columnIndices[i] = columnIndices[i+1];
         	columnIndices[i+1] = tempIndex;
       	}
     	}
   	}
    //-------------------------------------------------------
   	
   	return resultArray;
  }
  
  /**
    * Data should be in the form: each element in this array is a different
    * tree.  Each element in a tree array is a set of deviance values for
    * a different independent variable.
    */
  private InsVarDevianceChartPanel createStackedBarChart(Double[][] data)
  {
  	// Each row of data becomes a series named after its tree, and each column becomes a category
  	// named after a variable.
  	DefaultCategoryDataset chartData = new DefaultCategoryDataset(data);

    String [] treeNames = new String[data.length];    
    for (int i=0; i<data.length; i++) treeNames[i] = "Tree " + (i+1);

  	chartData.setSeriesNames(treeNames);
    
    // With no trees there are no categories and the label list is empty.
    int numColumnsOfImport = (data.length > 0) ? data[0].length : 0;
    
    //create strings for list items
    String [] list = new String[numColumnsOfImport];
    for(int i = 0; i < numColumnsOfImport; i++)
    {
      // The sorted position is mapped back to the true column through columnIndices, so labels
      // follow the bars after sorting.
      list[i] = treeCollection.getColumnName(columnIndices[i]);
    }
    chartData.setCategories(list);
    
    String title = ClassificationTreeGUI.getText("treevisdevframe_gui_comparecols");
    String deviance = "";
    
    String crit = treeCollection.getCriterion();
    // Regression trees are always labelled as sum of squared error, whatever their criterion.
    // Other trees are matched against the collection's entropy and gini values, and any other
    // criterion prints a message and falls back to a generic deviance label.
    if(treeCollection.isRegression())
    {
      deviance = ClassificationTreeGUI.getText("treevisdevframe_gui_sumsquarederror");
    }
    else if(treeCollection.miningSchema_attribute_entropy_value.equals(crit))
    {
      deviance = ClassificationTreeGUI.getText("treevisdevframe_gui_entropy");
    }
    else if(treeCollection.miningSchema_attribute_gini_value.equals(crit))
    {  
      deviance = ClassificationTreeGUI.getText("treevisdevframe_gui_gini");
    }
    else
    {
      System.out.println("Error: unsupported tree type (" + crit + ").");
      deviance = ClassificationTreeGUI.getText("treevisdevframe_gui_deviance");
    }
    
    JFreeChart chart = null;
    double maxVal = maxDev;
    // The axis runs 25% past the largest stacked total, so a maxDev of 8 gives a range of 0 to 10.
    maxVal = maxVal + (.25 * maxVal);
    
    try
    {
      VerticalCategoryAxis verticalAxis = new VerticalCategoryAxis("");
      HorizontalNumberAxis horizontalAxis = new HorizontalNumberAxis(deviance);
      horizontalAxis.setAxisRange(0,maxVal);      
          
      CategoryItemRenderer renderer = new StackedHorizontalBarRenderer();
	    HorizontalCategoryPlot plot = new HorizontalCategoryPlot(horizontalAxis,verticalAxis,renderer);
  	  // Turning auto range off keeps the fixed range set above instead of fitting it to the data.
  	  horizontalAxis.setAutoRange(false);
      horizontalAxis.setGridLinesVisible(true);
      
      // Series colours come from ColorBroker indices 0 to 9, so ten paints are supplied.
      Paint [] paints = new Paint[10];
        for(int i = 0; i<10; i++)
          paints[i] = ColorBroker.getSeriesColor(i);
      
      plot.setSeriesPaint(paints);
	    plot.setInsets(new Insets(5, 2, 5, 10));

      // Above 100 trees the legend is dropped, and a title stating the tree count takes its place.
      if (treeNames.length > 100) // Show no legend (too many items) if more than 100 trees are shown.
      {
    	  chart = new JFreeChart(chartData, plot, title, JFreeChart.DEFAULT_TITLE_FONT, false);
    	  chart.addTitle(new TextTitle("(" + treeNames.length + " " + ClassificationTreeGUI.getText("treevisdevframe_gui_nolegend") + ")")); // add explanatory text to side
    	}
      else chart = new JFreeChart(chartData, plot, title, JFreeChart.DEFAULT_TITLE_FONT, true);

    }
    catch(AxisNotCompatibleException e) 
    {
      System.err.println("TreeVariableDevianceFrame.createBarChart(...) : axis not compatible.");
    }
    catch(PlotNotCompatibleException e) 
    {
      System.err.println("TreeVariableDevianceFrame.createBarChart(...) : plot not compatible.");
    }
    
    chart.setBackgroundPaint(ColorBroker.getColor("chartLabelBackgroundColor"));
    InsVarDevianceChartPanel chartpanel = new InsVarDevianceChartPanel(this, treeCollection, chart);

    return chartpanel;
  }
}
