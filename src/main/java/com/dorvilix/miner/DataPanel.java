/*
 * Builds one cell of a grid of per-group charts: a Swing panel that shows a JFreeChart of one
 * column for one group-by slice above a summary stats panel, and handles selection, a popup menu,
 * export, clipboard copy and printing. The constructor passes the chart type to createChartPanel,
 * which picks one of six chart builders. Each builder pulls counts, percentages, quantiles or
 * ranges from the ChartBuilder, fixes the axis ranges and adds a subtitle naming the slice. Mouse
 * events go back to the ChartBuilder for selection and drill-down, and popup items are routed
 * through actionPerformed by command string. Tick-unit sets are built once into static fields and
 * shared by every panel, while minVal, maxVal and maxChartCount are filled while building a
 * histogram or box plot and read back through getMinVal and getMaxVal.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.graph.ExportGraphCommand;
import com.dorvilix.miner.tree.gui.ColorBroker;
import com.jrefinery.chart.Axis;
import com.jrefinery.chart.AxisNotCompatibleException;
import com.jrefinery.chart.CategoryItemRenderer;
import com.jrefinery.chart.HorizontalCategoryAxis;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.NumberAxis;
import com.jrefinery.chart.NumberTickUnit;
import com.jrefinery.chart.PiePlot;
import com.jrefinery.chart.Plot;
import com.jrefinery.chart.PlotNotCompatibleException;
import com.jrefinery.chart.TextTitle;
import com.jrefinery.chart.TickUnit;
import com.jrefinery.chart.TickUnits;
import com.jrefinery.chart.VerticalBarRenderer;
import com.jrefinery.chart.VerticalCategoryAxis;
import com.jrefinery.chart.VerticalNumberAxis;
import com.jrefinery.data.DatasetUtilities;
import com.jrefinery.data.DefaultCategoryDataset;
import com.jrefinery.data.PieDataset;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

/**
 * A panel displaying (drawing) a chart and stats summary table.
 * These are parts for the Clustered Chart. 
 */
public class DataPanel extends JPanel implements ActionListener, Printable, ClipboardOwner
{
	/**
	 * Command strings set on the popup items in createPopupMenu and matched again in
	 * actionPerformed, so a renamed value must stay the same in both places.
	 */
	public static final String DRILLDOWN_ACTION_COMMAND = "DRILLDOWN";
	public static final String PROPERTIES_ACTION_COMMAND = "PROPERTIES";
	public static final String SAVE_ACTION_COMMAND = "SAVE";
	public static final String PRINT_ACTION_COMMAND = "PRINT";

	/**
	 * Built once from the library's default title font, keeping its face and style but 10 points
	 * larger; every chart built here uses it for the column-name title.
	 */
	private static Font legibleTitleFont = new Font(
			JFreeChart.DEFAULT_TITLE_FONT.getFontName(),
			JFreeChart.DEFAULT_TITLE_FONT.getStyle(),
			JFreeChart.DEFAULT_TITLE_FONT.getSize() + 10);
	
	/**
	 * Supplies chart data, selection handling and display settings; updatePanel replaces it, and
	 * every builder reads it at the time of the call.
	 */
	private ChartBuilder chartBuilder = null;

	/**
	 * Set in the constructor and set to null by clearMemory; nearly every other method
	 * dereferences it, so nothing but disposal should run after clearMemory.
	 */
	private InsChartPanel chartPanel = null;

	private boolean isSelected = false;

	private ColorBroker colorBroker = null;

	// The popup menu attributes
	public JMenuItem drillDownMenuItem = null;
	public JMenuItem saveMenuItem = null;
	public JMenuItem printMenuItem = null;
	public JMenuItem copyMenuItem = null;
	
	private JMenuItem properties = null;
	
	protected JPopupMenu popup = null;

	/**
	 * Also used as the chart title and as the tooltip text of this panel, the chart panel and the
	 * stats panel.
	 */
	public String colName = ""; // The column that this panel represents

	/**
	 * Passed to ChartBuilder.getMaxChartCount when a histogram is not in relative mode, so panels
	 * with the same number share a count-axis height.
	 */
	private int currentChart = 0; // The current chartNumber in ChartBuilder

	private StatsPanel statsPanel = null; // Panel that hold the stats summary
											// labels

	private boolean showCountsByPercent = false; // True if this charting type
													// displays percentages not
													// actual count values

	private int chartType = 0;

	// used to store the min and max values of this column for charting purposes
	// quantile charts use this
	private double minVal = Double.NaN;
	/**
	 * Both bounds start as NaN and get real values only from createHistogram or createBoxPlot; for
	 * the other chart types they keep whatever was there before.
	 */
	private double maxVal = Double.NaN;
	/**
	 * Top of the histogram count axis, forced to at least 1; getMaxVal returns it in place of
	 * maxVal for histograms.
	 */
	private double maxChartCount = 0;

	// The specification of the group-by selection that was made for this
	// cluster chart
	private Hashtable groupBySpecification = null;

	/** Preferred minimum size of a chart panel. */
	public static final int PREFERRED_MINIMUM_WIDTH = 100;
	public static final int PREFERRED_MINIMUM_HEIGHT = 100;
	
	/**
	 * Specifies the _preferred_ minimum height when the stats panel is visible.
	 */
	public static final int PREFERRED_MINIMUM_HEIGHT_WITH_STATS = 160;
	public static final int DATA_PANEL_MINIMUM_HEIGHT = 60; 

	/**
	 * Lazily filled caches returned by createIntegerTickUnits and createStandardTickUnits; the
	 * same instances are handed to every axis of every panel.
	 */
	private static TickUnits m_integerTicks = null;
	private static TickUnits m_units = null;

	// Print layout state
	boolean myPrintBegun = false;
	Dimension myPrintDocSize = null;
	Point myPrintDocTopLeft = null;
	Rectangle2D.Double myPrintPageRect = null;
	int myPrintNumPagesAcross = 1;
	int myPrintNumPagesDown = 1;
	double myPrintHorizScale = 1.0;
	double myPrintVertScale = 1.0;

	/**
	 * @param column
	 *            Name of the column this panel is associated with for charting.
	 * @param conditions
	 *            Hashtable containing the "group-by" specification that was
	 *            used to create this chart.
	 * @param cBuilder
	 *            ChartBuilder that created us.
	 * @param chType
	 *            Type of chart to display.
	 * @param currChart
	 *            Binary chart number in context of ChartBuilder.
	 * @param enableDrillDown
	 *            Set to true if drill down should be enabled.
	 * @param showCountPercents
	 *            Set to true if percentages are charted instead of counts.
	 */
	public DataPanel(String column, Hashtable conditions, ChartBuilder cBuilder,
			int chType, int currChart, boolean enableDrillDown, boolean showCountPercents)
	{
		super();

		// The fields are assigned first because createPopupMenu and the chart builders below read
		// chartType, chartBuilder and the other fields rather than the parameters.
		this.chartBuilder = cBuilder;
		this.colName = column;
		this.groupBySpecification = conditions;
		this.currentChart = currChart;
		this.chartType = chType;
		this.showCountsByPercent = showCountPercents;

		popup = createPopupMenu();

		drillDownMenuItem.setEnabled(enableDrillDown);

		setRequestFocusEnabled(true);
		setBorder(BorderFactory.createLineBorder(
				ColorBroker.getColor("chartBackgroundColor"), 2));
		setBackground(ColorBroker.getColor("chartBackgroundColor"));

		// The chart is built before the stats panel, so the chart-building calls set minVal,
		// maxVal and maxChartCount before the stats panel exists.
		chartPanel = createChartPanel(colName, conditions, currChart,
				chType, showCountPercents);
		
		statsPanel = new StatsPanel(colName, conditions, this.chartBuilder, this);
		
		// add tool tips to chart and stats panels
		ToolTipManager.sharedInstance().registerComponent(this);
		// All three components get the column name as tooltip and are registered with the shared
		// ToolTipManager, so hovering over any part of the cell shows it.
		setToolTipText(colName);
		ToolTipManager.sharedInstance().registerComponent(chartPanel);
		chartPanel.setToolTipText(colName);
		ToolTipManager.sharedInstance().registerComponent(statsPanel);
		statsPanel.setToolTipText(colName);

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// Add the chart panel to the GridBagLayout
		c.fill = GridBagConstraints.BOTH;
		// The chart takes row 0 with both weights at 1, so it absorbs all extra space; the stats
		// panel below has weighty 0 and keeps its own height.
		c.insets = new Insets(0, 0, 2, 5);
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		add(chartPanel, c);

		// Add the stats panel to the GridBagLayout
		c.insets = new Insets(0, 0, 2, 0);
		// Row 1 fills only horizontally and is anchored to the bottom, so resizing the window
		// grows the chart and not the stats table.
		c.gridx = 0;
		c.gridy = 1;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.SOUTH;
		c.weightx = 1.0;
		c.weighty = 0.0;

		add(statsPanel, c);
		
		/**
		 * Rescales the stats panel to the new size of this panel whenever
		 * it is resized while the charts are displayed.
		 */
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) { }
			public void componentMoved(ComponentEvent e) { }
			public void componentShown(ComponentEvent e) { }
			public void componentResized(ComponentEvent e) {
				// Ignores resizes until the ChartBuilder reports that charts are displayed, so
				// layout passes during construction do not rescale the stats panel.
				if (!chartBuilder.chartsAreDisplayed) return;
				DataPanel dp = getDataPanel();
				int w = dp.getWidth();
				int h = dp.getHeight();
				int panelheight = 0;
				int panelwidth = 0;
				Font statsFont;
							
				// Large layout only when both sides exceed the limits: a 300 x 400 panel gets
				// 12-point text in a 200 x 100 stats area, while a 300 x 200 panel fails the
				// height test and gets 9-point text in 80 x 55.
				if (w > 250 && h > 300)
				{
					statsFont = MinerApp.getFont(Font.PLAIN, 12);
					panelheight = 100;
					panelwidth = 200;
				}
				else 
				{
					statsFont = MinerApp.getFont(Font.PLAIN, 9);
					panelheight = 55;
					panelwidth = 80;
				}
					
				getStatsPanel().rescale(statsFont, panelheight, panelwidth);
								
				// Revalidate relays out the grid with the stats panel's new size, and repaint
				// redraws it.
				dp.revalidate();
				dp.repaint();								
			}
			}
		);
		
		/*
		 * Focuses the panel on click and drills down on a left double click.
		 */
		addMouseListener(new java.awt.event.MouseListener()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Any click takes keyboard focus; a click count of exactly 2 with the left button
				// also tries a drill-down, and handleDoubleClick checks whether that is enabled.
				if (!hasFocus()) requestFocus();
				if ((e.getClickCount() == 2) && ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK))
				{
					handleDoubleClick();					
				}
			}
			public void mouseEntered(MouseEvent e) { }
			public void mouseExited(MouseEvent e) { }
			public void mouseReleased(MouseEvent e) { }
			public void mousePressed(MouseEvent e) { }
		});
		
		setOpaque(true);

		// Determine the size requirements of the panel.
		if (chartBuilder.statsVisible())
		{
			// The stats setting in force at construction decides the size: 100 x 160 with stats
			// and 100 x 100 without, used as both minimum and preferred size.
			setMinimumSize(new Dimension(PREFERRED_MINIMUM_WIDTH, PREFERRED_MINIMUM_HEIGHT_WITH_STATS));
			setPreferredSize(new Dimension(PREFERRED_MINIMUM_WIDTH, PREFERRED_MINIMUM_HEIGHT_WITH_STATS));
		}
		else
		{
			setMinimumSize(new Dimension(PREFERRED_MINIMUM_WIDTH, PREFERRED_MINIMUM_HEIGHT));
			setPreferredSize(new Dimension(PREFERRED_MINIMUM_WIDTH, PREFERRED_MINIMUM_HEIGHT));
		}
	}

	@Override
	public String getToolTipText()
	{
		String str = super.getToolTipText();
		return str;
	}
	
	/**
	 * Changes the ChartBuilder object for graphics operations in updatePanel.
	 * 
	 * @param cBuilder The ChartBuilder object to set.
	 */
	public void updatePanel(ChartBuilder cBuilder)
	{
		// Rebuilds the chart from the new builder: continuous and date columns always become a
		// histogram and all others a bar chart of raw counts, whatever chartType was given at
		// construction.
		this.chartBuilder = cBuilder;
		if (chartBuilder.isContinuous(colName) || chartBuilder.isDate(colName))
		{
			chartPanel.setChart(this.createHistogram(colName, groupBySpecification, currentChart));
			// The stats labels are switched to the matching continuous or categorical form so they
			// describe the same data as the new chart.
			this.statsPanel.setContinuousLabels(colName, groupBySpecification, chartBuilder);
		}
		else
		{
			chartPanel.setChart(this.createBarChart(colName, groupBySpecification, currentChart, false));
			this.statsPanel.setCategoricalLabels(colName, groupBySpecification, chartBuilder);
		}
		
	}

	private DataPanel getDataPanel() { return this; }
	
	private StatsPanel getStatsPanel() { return statsPanel;	}	
	
	/**
	 * Clean up the memory used by this DataPanel.
	 *
	 */
	public void clearMemory()
	{
		// Clean up the statsPanel
		remove(this.statsPanel);
		// Both children are removed from the layout and their references dropped; afterwards
		// getChartPanel returns null and the stats and print methods fail, so call this only when
		// the panel is being discarded.
		this.statsPanel = null;
		// Clean up the chartPanel
		remove(this.chartPanel);
		this.chartPanel = null;
	}

	/**
	 * Dispatches left and right clicks to their handlers.
	 */
	@Override
	public void processMouseEvent(java.awt.event.MouseEvent e)
	{
		// The superclass call runs first so the mouse listener added in the constructor sees the
		// event before selection handling.
		super.processMouseEvent(e);

		// Runs for every mouse event kind whose modifiers carry the left button, so a press,
		// release and click may each reach handleLeftClick. In AWT the right button reports
		// META_MASK, which is why it selects the right-click path.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
			handleLeftClick(e);
		else if ((e.getModifiers() & InputEvent.META_MASK) == InputEvent.META_MASK)
			handleRightClick(e);
	}

	/**
	 * Handle a left mouse click
	 */
	public void handleLeftClick(java.awt.event.MouseEvent e)
	{
		// Holding Ctrl or Shift passes true to selectChart so this chart is added to the current
		// selection; a plain click passes false.
		if (e.isControlDown() || e.isShiftDown())
		{
			this.chartBuilder.selectChart(this, true);
		}
		else
		{
			this.chartBuilder.selectChart(this, false);
		}
	}

	/**
	 * Handle a right mouse click
	 */
	public void handleRightClick(java.awt.event.MouseEvent e)
	{
		// With several charts already selected the selection is kept, so the popup acts on all of
		// them; otherwise the clicked chart is selected first, exactly as a left click would.
		if (!chartBuilder.areMultipleChartsSelected()) 
			handleLeftClick(e);
		if (popup != null)
			popup.show(this, e.getX(), e.getY());
	}

	/**
	 * Handle a double mouse click
	 */
	public void handleDoubleClick()
	{
		// Uses the drill-down item's enabled state as the switch, so a double click does the same
		// thing as the menu item and is blocked in the same cases.
		if (this.drillDownMenuItem.isEnabled())
			chartBuilder.showDrillDownCharts();
	}

	/**
	 * Create a popup menu for a cluster
	 */
	protected JPopupMenu createPopupMenu()
	{
		// Runs from the constructor before chartPanel and statsPanel exist, so the anonymous
		// actions below read those fields only when clicked, never while the menu is built.
		JPopupMenu result = new MinerPopupMenu(ChartBuilder.getText("clusterFrame_popup_title"));
		
		// Add the properties item; disabled for pie charts
		this.properties = new JMenuItem(ChartBuilder.getText("clusterFrame_chartproperties"));
		this.properties.setActionCommand(PROPERTIES_ACTION_COMMAND);
		properties.addActionListener(this);
		// Pie charts start with properties disabled; enableChartProperties and
		// disableChartProperties can change this later.
		if (this.chartType == ChartBuilder.PIE_CHART_TYPE) this.properties.setEnabled(false);
		result.add(this.properties);

		result.addSeparator();
		
		// Add the "Show Chart" item
		this.drillDownMenuItem = new JMenuItem(ChartBuilder.getText("clusterFrame_viewchart"));
		drillDownMenuItem.setActionCommand(DRILLDOWN_ACTION_COMMAND);
		drillDownMenuItem.addActionListener(this);
		result.add(drillDownMenuItem);
		
		JMenuItem showStatsMenuItem = new JMenuItem(new AbstractAction(ChartBuilder.getText("clusterFrame_toggleStats"))
		{
			public void actionPerformed(ActionEvent e)
			{
				// Uses the current visibility of this panel's stats as the state to flip, then
				// asks the ChartBuilder to apply the new state; the second argument is passed as
				// true.
				boolean showStats = !statsPanel.isVisible();
				chartBuilder.showStats(showStats, true);
			}
		});
		result.add(showStatsMenuItem);
		
		JMenuItem toggleLegendMenuItem = new JMenuItem(new AbstractAction(ChartBuilder.getText("clusterFrame_toggleLegend"))
		{
			public void actionPerformed(ActionEvent e)
			{
				// A chart with no legend is taken to be hidden, so the request is to show it; the
				// ChartBuilder then applies the choice and may call showLegend on panels.
				boolean showLegend = getChartPanel().getChart().getLegend() == null;
				chartBuilder.showLegend(showLegend, true);
			}
		});
		result.add(toggleLegendMenuItem);
		result.addSeparator();
		
		// Add the save menu item
		this.saveMenuItem = new JMenuItem(ChartBuilder.getText("clusterFrame_filesave"));
		saveMenuItem.setActionCommand(SAVE_ACTION_COMMAND);
		saveMenuItem.addActionListener(this);
		result.add(saveMenuItem);
		
		// Add the copy menu item
		this.copyMenuItem = new JMenuItem(new AbstractAction(ChartBuilder.getText("clusterFrame_filecopy"))
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Copies the active Component as an image to the system clipboard.
				Toolkit toolkit = getToolkit();
				// Hands the system clipboard, this panel as the component to copy and this panel
				// as ClipboardOwner to ClusterFrame.copyToClipboard.
				Clipboard clipboard = toolkit.getSystemClipboard();			
				ClusterFrame.copyToClipboard(clipboard, getDataPanel(), DataPanel.this);
			}
		});
		result.add(copyMenuItem);
			
		// Add the print menu item
		this.printMenuItem = new JMenuItem(ChartBuilder.getText("clusterFrame_fileprint"));
		printMenuItem.setActionCommand(PRINT_ACTION_COMMAND);
		printMenuItem.addActionListener(this);
		result.add(printMenuItem);

		return result;
	}

    /**
     * Empty: this panel keeps no clipboard state, so losing ownership needs no cleanup.
     */
    public void lostOwnership(Clipboard c, Transferable t) { }
	 
	/**
	 * Display the statsPanel and set the state to being visible.
	 */
	public void showStatsPanel()
	{
		// Visibility is the only state used: the stats toggle in the popup reads isVisible to
		// decide which way to switch.
		statsPanel.setVisible(true);				
	}
	
	/**
	 * Collapse the statsPanel and set the state to being invisible
	 */
	public void hideStatsPanel()
	{
		statsPanel.setVisible(false);		
	}
	
	/**
	 * Disable the "Chart Properties" menu choice so that the user
	 * cannot display this DataPanel's chart's popup properties dialog.  
	 */
	public void disableChartProperties()
	{
		// properties is always created by createPopupMenu during construction, so this and
		// enableChartProperties never see null.
		properties.setEnabled(false);
	}

	/**
	 * Enable the "Chart Properties" menu choice so that the user
	 * can display this DataPanel's chart's popup properties dialog.  
	 */
	public void enableChartProperties()
	{
		properties.setEnabled(true);
	}
	
	/**
	 * Handle the popup menu events
	 */
	public void actionPerformed(ActionEvent event)
	{
		// Drill-down, save and print are handled here; an unmatched command does nothing, and the
		// copy, stats and legend items use their own actions and never come here.
		String command = event.getActionCommand();
		if (command.equals(DataPanel.DRILLDOWN_ACTION_COMMAND))
			this.chartBuilder.showDrillDownCharts();
		else if (command.equals(DataPanel.SAVE_ACTION_COMMAND))
			this.saveAs();
		else if (command.equals(DataPanel.PRINT_ACTION_COMMAND))
			print();
		else if (command.equals(DataPanel.PROPERTIES_ACTION_COMMAND))
		{
			// The same event is forwarded unchanged, so the chart panel receives the PROPERTIES
			// command string.
			this.chartPanel.actionPerformed( event );
		}
	}

	/**
	 * saveAs
	 *
	 * Pop up a panel to save current chart to disk.
	 */
	private void saveAs()
	{
		// The border is set to the background colour while the export runs so the exported image
		// of this panel shows no selection frame; afterwards the selection colour is set whether
		// or not the panel was selected before.
		setBorder(BorderFactory.createLineBorder(ColorBroker.getColor("chartBackgroundColor"), 2));
		
		ExportGraphCommand egc = new ExportGraphCommand(chartBuilder.frame, this);
		egc.doExecute();
		
		setBorder(BorderFactory.createLineBorder(ColorBroker.getColor("chartSelectionColor"), 2));
	}

	/**
	 * Create a copy of this panel.
	 */
	public DataPanel copy(boolean enableDrillDown)
	{
		// Builds a fresh panel with the same column, slice, chart type and percent setting, which
		// reruns all chart building, then copies the look of the current chart onto the new one.
		DataPanel dp = new DataPanel(this.colName, this.groupBySpecification, chartBuilder, chartType, currentChart, enableDrillDown, showCountsByPercent);
		JFreeChart originalchart = this.chartPanel.getChart();
		JFreeChart newchart = dp.getChartPanel().getChart();
		newchart.setBackgroundPaint(originalchart.getBackgroundPaint());
		newchart.setAntiAlias(originalchart.getAntiAlias());
		newchart.setTitles(originalchart.getTitles());
		newchart.getPlot().setBackgroundPaint(originalchart.getPlot().getBackgroundPaint());
		newchart.getPlot().setOutlinePaint(originalchart.getPlot().getOutlinePaint());
		newchart.getPlot().setInsets(originalchart.getPlot().getInsets());
		newchart.getPlot().setOutlineStroke(originalchart.getPlot().getOutlineStroke());
		// The original plot's axis objects are passed to the new plot, carrying over their ranges
		// and tick settings.
		newchart.getPlot().setHorizontalAxis((Axis) originalchart.getPlot().getHorizontalAxis());
		newchart.getPlot().setVerticalAxis( (Axis) originalchart.getPlot().getVerticalAxis());
		return dp;
	}

    /** Return the displayed column name. */
    public String getDisplayColName()
    {
    	return this.colName;
    }
    
	/**
	 * Return this datapanel's chart.
	 */
	public InsChartPanel getChartPanel() { return this.chartPanel; }

	public boolean matchConditions(Hashtable conditions, int colIndex)
	{
		if (conditions == null)
			return false;

		// Compares the first colIndex + 1 group-by columns and levels of this panel's
		// specification with the given one; both tables must map "bycols" and "levels" to String
		// arrays.
		String[] bycols1 = (String[]) groupBySpecification.get("bycols");
		String[] levels1 = (String[]) groupBySpecification.get("levels");
		String[] bycols2 = (String[]) conditions.get("bycols");
		String[] levels2 = (String[]) conditions.get("levels");

		// make sure spec2 has enough components
		if (colIndex >= bycols2.length)
		{
			// Too few group-by columns in the given specification means no match, so a colIndex of
			// 2 needs at least 3 entries.
			return false;
		}

		// start comparing...
		for (int i = 0; i <= colIndex; i++)
		{
			// Example: with colIndex 1, bycols {A, B, C} and levels {x, y, z} match {A, B} and {x,
			// y} but not {A, C} and {x, y}; entries past colIndex are ignored.
			if (!bycols2[i].equals(bycols1[i])
					|| !levels2[i].equals(levels1[i]))
			{
				return false;
			}
		}

		// must have passed, return true
		return true;
	}


	/**
	 * Highlight the borders of this DataPanel for selection purposes.
	 */
	public void paintSelectedBorders()
	{
		// Selection is shown only through the border colour; the 2-pixel width matches the
		// constructor border, so selecting does not shift the layout.
		setBorder(BorderFactory.createLineBorder(ColorBroker.getColor("chartSelectionColor"), 2));
		repaint();
	}

	/**
	 * Clear the highlighted selection borders.
	 */
	public void clearSelectedBorders()
	{
		setBorder(BorderFactory.createLineBorder(ColorBroker.getColor("chartBackgroundColor"), 2));
		repaint();
	}

	private void setSelected(boolean b)
	{
		isSelected = b;
	}

	/**
	 * Lets keyboard traversal stop on this panel, matching the click handler that requests focus.
	 */
	public boolean isFocusTraversable() { return true; }	
	
	private InsChartPanel createChartPanel(String colName, Hashtable groupBySpecification, int currentChart, int chartType, boolean showPercents)
	{
		JFreeChart chart = null;

		// Each case fills chart from the matching builder; the histogram, box, bar and column
		// builders use currentChart, and the bar, dot and column builders use the percent flag.
		switch (chartType)
		{
		case ChartBuilder.HISTOGRAM_TYPE:
			chart = this.createHistogram(colName, groupBySpecification, currentChart);
			break;
		case ChartBuilder.BOX_PLOT_TYPE:
			chart = this.createBoxPlot(colName, groupBySpecification, currentChart);
			break;
		case ChartBuilder.DOT_CHART_TYPE:
			chart = this.createDotChart(colName, groupBySpecification, currentChart, showPercents);
			break;
		case ChartBuilder.BAR_CHART_TYPE:
			chart = this.createBarChart(colName, groupBySpecification, currentChart, showPercents);
			break;
		case ChartBuilder.PIE_CHART_TYPE:
			chart = this.createPieChart(colName, groupBySpecification);
			break;
		case ChartBuilder.COLUMN_CHART_TYPE:
			chart = this.createColumnChart(colName, groupBySpecification, currentChart, showPercents);
			break;
		default:
			System.out.println("Error: no chart type.");
			break;
		}

		InsChartPanel chartpanel = new InsChartPanel(this, chart);
		// Only bar, dot and pie charts have their legend stored on the chart panel, which is where
		// showLegend takes the legend back from when it is switched on.
		if ((chartType == ChartBuilder.BAR_CHART_TYPE) || (chartType == ChartBuilder.DOT_CHART_TYPE) || (chartType == ChartBuilder.PIE_CHART_TYPE))
			chartpanel.setLegend(chart.getLegend());
		return chartpanel;
	}
	
	public void showLegend(boolean b) 
	{ 
		// Turning the legend on restores the instance stored on the chart panel, and turning it
		// off sets the chart's legend to null; the stored instance is left as it is.
		InsChartPanel icp = this.getChartPanel();		
		if (b) {
			icp.getChart().setLegend(icp.getLegend());
		}
		else {
			icp.getChart().setLegend(null);
		}
	}

	/**
	 * This date cognizant horizontal axis helps prevent over-labeled axes - in the case of date range charts.
	 * Repeated date labels are suppressed.
	 */
	private class DateCognizantHorizontalAxis extends HorizontalNumberAxis
	{
		/**
		 * When true, tick values are printed as dates and tick labels are drawn vertically.
		 */
		private boolean m_date = false;
		/**
		 * Holds the date strings already printed during the current labelling pass; only its keys
		 * are checked.
		 */
		private HashMap m_labelGuard = new HashMap();
		/**
		 * Starts at positive infinity so the very first value is treated as the start of a new
		 * pass.
		 */
		private double m_lastLabelValue = Double.POSITIVE_INFINITY;
		
		public DateCognizantHorizontalAxis(String str, boolean date)
		{
			super(str);
			m_date = date;
			// Vertical tick labels are enabled only for dates, whose strings are longer than plain
			// numbers.
			setVerticalTickLabels(date);
		}
		

		/**
		 * For dates, each value is converted by the worksheet's date formatter; a string already
		 * produced in this pass becomes an empty label, so two ticks that format to the same date
		 * show only one label.
		 */
		public String valueToString(double val)
		{
			if (m_date)
			{
				// Ticks within a drawing pass ascend, so a value not above the previous one
				// starts a new pass and the duplicate guard is cleared there.
				if (val == minimumAxisValue || val <= m_lastLabelValue)
				{
					// A value equal to the axis minimum, or not greater than the previous one,
					// marks the start of a new pass, so the duplicate guard is cleared and earlier
					// labels are forgotten.
					m_labelGuard.clear();
				}
				m_lastLabelValue = val;
				String str = MinerApp.getWorksheetPropertiesManager().getDateFormatter().
					convertJulianDateToString(val);
				if (m_labelGuard.get (str) != null)
					return "";
				m_labelGuard.put(str, str);
				return str;
			}
			else		
				return super.valueToString(val);								
		}
		
		
		/**
		 * Counts the unit multiples that lie inside the axis range.
		 */
		public int calculateVisibleTickCount()
		{
			double unit = getTickUnit().getValue().doubleValue();
			
			// An infinite maximum would make the count arithmetic meaningless, so a single tick is
			// reported.
			if (Double.isInfinite(maximumAxisValue))
			{
				return 1;
			}
			// Example: minimum 0.3, maximum 2.1 and unit 0.5 give floor(4.2) - ceil(0.6) + 1 = 4 -
			// 1 + 1 = 4, matching ticks at 0.5, 1.0, 1.5 and 2.0.
			return (int)(Math.floor(maximumAxisValue / unit) - Math.ceil(minimumAxisValue / unit) + 1) ;
		}			
	}

	/**
	 * Called by createChartPanel.
	 */
	private JFreeChart createHistogram(String colName,
			Hashtable groupBySpecification, int currentChart)
	{
		Double[][] data = (Double[][]) null;

		InsDefaultHistogramDataset histogramData = null;
		JFreeChart chart = null;

		// The counts come per bin for this slice, and the column's overall minimum and maximum set
		// the horizontal range, so every slice of the same column shares one value axis.
		data = chartBuilder.getCountsForCharting(colName, groupBySpecification);

		minVal = chartBuilder.getMinValue(colName);
		maxVal = chartBuilder.getMaxValue(colName);

		// Replace missing bounds with -1 and 1
		if (Double.isNaN(minVal))
			minVal = -1.0;
		if (Double.isNaN(maxVal))
			maxVal = 1.0;

		// A maximum below the minimum is replaced by minimum + 1, so the range below is never
		// reversed.
		if (maxVal < minVal)
			maxVal = minVal + 1.0;

		// if min == max, then widen the range
		if (minVal == maxVal)
		{
			// A single-valued column gets a range around its value: 0 becomes -1 to 1, and 4
			// becomes 3 to 5, a quarter of the absolute value on each side.
			if (minVal == 0)
			{
				maxVal = 1.0;
				minVal = -1.0;
			}
			else
			{
				double buffer = Math.abs(minVal * 0.25); // 25% on either side
				minVal = minVal - buffer;
				maxVal = maxVal + buffer;
			}
			// Set value of empty bins to zero instead of missing so that histo
			// ticks hide border
			data[data.length / 2][0] = data[0][0];
			data[0][0] = new Double(0.0);
		}

		// Construct the histogram dataset
		histogramData = new InsDefaultHistogramDataset(data);

		// If either exception is caught, chart stays null and the calls after the catch blocks
		// throw a NullPointerException.
		try
		{
			boolean date = chartBuilder.isDate(colName);
			
			// The date flag makes the axis print dates and suppress repeated date labels.
			HorizontalNumberAxis horizontalAxis = new DateCognizantHorizontalAxis(
					ChartBuilder.getText("clusterFrame_binrange"), date)
			{
			};
			// The horizontal range is fixed to the adjusted minVal and maxVal from above.
			horizontalAxis.setAxisRange(minVal, maxVal);

			horizontalAxis.setTickMarksVisible(true);
			horizontalAxis.setGridLinesVisible(false);
			horizontalAxis.setStandardTickUnits(createStandardTickUnits());

			VerticalNumberAxis verticalAxis = null;
			Plot plot = null;

			// In relative mode the count axis is topped by the maximum of this column and slice;
			// otherwise by the maximum shared by chart number currentChart.
			if (chartBuilder.useRelative())
			{
				Double[] colRange = chartBuilder.getRangeForCharting(colName,
						groupBySpecification);
				maxChartCount = colRange[1];
			}
			else
			{
				maxChartCount = chartBuilder.getMaxChartCount(currentChart);
			}

			// Pad the axis if there are no counts in the chart.
			if (maxChartCount == 0)
				maxChartCount += 1;

			// Create the counts axis
			verticalAxis = new VerticalNumberAxis(
					ChartBuilder.getText("clusterFrame_countsLabel"));
			// A maximum of 0 has already been raised to 1, so the count axis always has a nonzero
			// span; auto-ranging is turned off so this top is kept.
			verticalAxis.setAxisRange(0, maxChartCount);
			verticalAxis.setAutoRange(false);
			verticalAxis.setStandardTickUnits(createIntegerTickUnits());

			verticalAxis.setGridLinesVisible(false);
			verticalAxis.setTickMarksVisible(true);

			InsHistogramRenderer renderer = new InsHistogramRenderer();
			plot = new InsHistogramPlot(horizontalAxis, verticalAxis, renderer);

			// One paint per bin, all the same histogram colour, so the bars do not change colour
			// from bin to bin.
			Paint[] chartcolor = new Paint[chartBuilder.getNumBins()];
			for (int i = 0; i < chartBuilder.getNumBins(); i++)
			{
				chartcolor[i] = ColorBroker.getColor("histogramColor");
			}
			plot.setSeriesPaint(chartcolor);
			plot.setInsets(new Insets(5, 2, 5, 10));
			// The last argument is false here, and true for the category charts whose legends
			// createChartPanel keeps.
			chart = new JFreeChart(histogramData, plot, colName,
					legibleTitleFont, false);

		}
		catch (AxisNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createHistogram(...) : axis not compatible.");
		}
		catch (PlotNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createHistogram(...) : plot not compatible.");
		}
		// The background and the subtitle naming the slice are added after construction; every
		// builder does the same.
		chart.setBackgroundPaint(ColorBroker.getColor("chartBackgroundColor"));
		String subtitle = createSubtitle(groupBySpecification);
		chart.addTitle(new TextTitle(subtitle, ClusterFrame.smallTitleFont));
		return chart;
	}

	/**
	 * Called by createChartPanel.
	 */
	private JFreeChart createBoxPlot(String colName,
			Hashtable groupBySpecification, int currentChart)
	{
		Double[][][] data;
		// Quantile data come from this slice, while the value range comes from the whole column,
		// as in createHistogram.
		data = chartBuilder.getQuantileData(colName, groupBySpecification);
		InsDefaultQuantileDataset quantileData = new InsDefaultQuantileDataset(
				data);

		minVal = chartBuilder.getMinValue(colName);
		maxVal = chartBuilder.getMaxValue(colName);

		// Replace missing bounds with -1 and 1
		if (Double.isNaN(minVal))
			minVal = -1.0;
		if (Double.isNaN(maxVal))
			maxVal = 1.0;

		if (maxVal < minVal)
			maxVal = minVal + 1.0;

		// if min == max, then widen the range
		if (minVal == maxVal)
		{
			if (minVal == 0)
			{
				maxVal = 1.0;
				minVal = -1.0;
			}
			else
			{
				double buffer = Math.abs(minVal * 0.25);	// 25% on either side
				minVal = minVal - buffer;
				maxVal = maxVal + buffer;
			}
		}

		// Pad the value range by a fifth on each side
		double margin = (maxVal - minVal) / 5.0;
		// A fifth of the range is added on each side: minimum 10 and maximum 20 give margin 2 and
		// an axis from 8 to 22, so box ends do not touch the plot edges.
		minVal -= margin;
		maxVal += margin;

		// Create the chart
		String subtitle = createSubtitle(groupBySpecification);
		JFreeChart chart = null;
		try
		{
			boolean date = chartBuilder.isDate(colName);
			
			// The category axis is vertical and the value axis horizontal, so boxes lie sideways;
			// the date flag gives date tick labels for date columns.
			Axis categoryAxis = new VerticalCategoryAxis(
					ChartBuilder.getText("clusterFrame_levels"));
			HorizontalNumberAxis valueAxis = new DateCognizantHorizontalAxis(
					ChartBuilder.getText("clusterFrame_quantiles"), date);
			valueAxis.setAxisRange(minVal, maxVal);
			valueAxis.setStandardTickUnits(createStandardTickUnits());
			CategoryItemRenderer renderer = new InsHorizontalBoxRenderer();
			Plot plot = new InsHorizontalCategoryPlot(valueAxis, categoryAxis,
					renderer, new InsStandardBoxPlotToolTipGenerator());
			plot.setSeriesPaint(getChartColors());

			plot.setInsets(new Insets(0, 0, 0, 10));
			// Axis 1 of this plot is the category axis; its labels are hidden, leaving only the
			// value axis labelled.
			VerticalCategoryAxis va = (VerticalCategoryAxis) plot.getAxis(1);
			va.setTickLabelsVisible(false);

			chart = new JFreeChart(quantileData, plot, colName,
					legibleTitleFont, false);
		}
		catch (AxisNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBoxPlot(...) : axis not compatible.");
		}
		catch (PlotNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBoxPlot(...) : plot not compatible.");
		}

		chart.setBackgroundPaint(ColorBroker.getColor("chartBackgroundColor"));
		chart.addTitle(new TextTitle(subtitle, ClusterFrame.smallTitleFont));
		return chart;
	}

	/**
	 * Called by createChartPanel.
	 */
	private JFreeChart createDotChart(String colName,
			Hashtable groupBySpecification, int currentChart,
			boolean showCountPercents)
	{
		// Percentages or raw counts are chosen by the flag, and the same flag later sets the axis
		// title and its fixed maximum.
		Double[][] data;
		if (showCountPercents)
			data = chartBuilder.getCountPercentsForCharting(colName,
					groupBySpecification);
		else
			data = chartBuilder.getCountsForCharting(colName,
					groupBySpecification);

		String subtitle = createSubtitle(groupBySpecification);
		DefaultCategoryDataset categoryData = new DefaultCategoryDataset(data);
		// The missing-value label is appended so that it comes after every level name in the
		// series names, then removed again from the vector returned by getLevels.
		Vector bars = chartBuilder.getLevels(colName);
		bars.add(ChartBuilder.getText("clusterFrame_missingLabel"));
		categoryData.setSeriesNames(vectorToString(bars));
		bars.remove(ChartBuilder.getText("clusterFrame_missingLabel"));

		JFreeChart chart = null;

		try
		{
			Axis categoryAxis = new VerticalCategoryAxis(
					ChartBuilder.getText("clusterFrame_levels"));
			Axis valueAxis;
			if (showCountPercents)
				valueAxis = new HorizontalNumberAxis(ChartBuilder
						.getText("clusterFrame_percentsLabel"));
			else
				valueAxis = new HorizontalNumberAxis(ChartBuilder
						.getText("clusterFrame_countsLabel"));
			CategoryItemRenderer renderer = new InsHorizontalDotRenderer();
			Plot plot = new InsHorizontalCategoryPlot(valueAxis, categoryAxis,
					renderer, new InsStandardCategoryToolTipGenerator());
			plot.setSeriesPaint(getChartColors());
			plot.setInsets(new Insets(0, 0, 0, 10));
			// The horizontal category plot was given the value axis first, so axis 0 is the number
			// axis; auto-ranging is turned off so the maximum set next is used.
			NumberAxis na = (NumberAxis) plot.getAxis(0);
			na.setAutoRange(false);
			if (showCountPercents)
			{
				na.setMaximumAxisValue(100.0);
			}
			else
			{
				// This local maxVal shadows the field, so the field is not changed by building a
				// dot chart; the axis top is the column's charting maximum for this slice.
				double maxVal = chartBuilder.getRangeForCharting(colName,
						groupBySpecification)[1];
				na.setMaximumAxisValue(maxVal);
			}
			na.setTickLabelsVisible(true);
			na.setStandardTickUnits(createIntegerTickUnits());
			// Category labels are hidden; levels are told apart through the series colours and the
			// legend.
			VerticalCategoryAxis va = (VerticalCategoryAxis) plot.getAxis(1);
			va.setTickLabelsVisible(false);

			// The legend is created here; createChartPanel stores it for showLegend.
			chart = new JFreeChart(categoryData, plot, colName,
					legibleTitleFont, true);
		}
		catch (AxisNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBarChart(...) : axis not compatible.");
		}
		catch (PlotNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBarChart(...) : plot not compatible.");
		}
		chart.setBackgroundPaint(ColorBroker.getColor("chartBackgroundColor"));
		chart.addTitle(new TextTitle(subtitle, ClusterFrame.smallTitleFont));
		return chart;
	}	
	
	
	/**
	 * Called by createChartPanel.
	 */
	private JFreeChart createBarChart(String colName,
			Hashtable groupBySpecification, int currentChart,
			boolean showCountPercents)
	{
		// Builds the same data, series names and fixed axis as createDotChart but draws bars with
		// InsHorizontalBarRenderer.
		Double[][] data;
		if (showCountPercents)
			data = chartBuilder.getCountPercentsForCharting(colName,
					groupBySpecification);
		else
			data = chartBuilder.getCountsForCharting(colName,
					groupBySpecification);
		String subtitle = createSubtitle(groupBySpecification);

		// The missing-value label becomes the last series name and is then removed from the level
		// vector, as in the dot chart.
		DefaultCategoryDataset categoryData = new DefaultCategoryDataset(data);
		Vector bars = chartBuilder.getLevels(colName);
		bars.add(ChartBuilder.getText("clusterFrame_missingLabel"));
		categoryData.setSeriesNames(vectorToString(bars));
		bars.remove(ChartBuilder.getText("clusterFrame_missingLabel"));

		JFreeChart chart = null;

		try
		{
			Axis categoryAxis = new VerticalCategoryAxis(
					ChartBuilder.getText("clusterFrame_levels"));
			Axis valueAxis;
			if (showCountPercents)
				valueAxis = new HorizontalNumberAxis(ChartBuilder
						.getText("clusterFrame_percentsLabel"));
			else
				valueAxis = new HorizontalNumberAxis(ChartBuilder
						.getText("clusterFrame_countsLabel"));
			CategoryItemRenderer renderer = new InsHorizontalBarRenderer();
			Plot plot = new InsHorizontalCategoryPlot(valueAxis, categoryAxis,
					renderer, new InsStandardCategoryToolTipGenerator());
			plot.setSeriesPaint(getChartColors());
			plot.setInsets(new Insets(0, 0, 0, 10));
			// Axis 0 is the number axis because the value axis came first in the plot constructor;
			// percentages are capped at 100.
			NumberAxis na = (NumberAxis) plot.getAxis(0);
			na.setAutoRange(false);
			if (showCountPercents)
			{
				na.setMaximumAxisValue(100.0);
			}
			else
			{
				// Local variable shadowing the field, so the field keeps its previous value.
				double maxVal = chartBuilder.getRangeForCharting(colName,
						groupBySpecification)[1];
				na.setMaximumAxisValue(maxVal);
			}
			na.setTickLabelsVisible(true);
			na.setStandardTickUnits(createIntegerTickUnits());
			VerticalCategoryAxis va = (VerticalCategoryAxis) plot.getAxis(1);
			va.setTickLabelsVisible(false);

			chart = new JFreeChart(categoryData, plot, colName,
					legibleTitleFont, true);
		}
		catch (AxisNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBarChart(...) : axis not compatible.");
		}
		catch (PlotNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBarChart(...) : plot not compatible.");
		}
		chart.setBackgroundPaint(ColorBroker.getColor("chartBackgroundColor"));
		chart.addTitle(new TextTitle(subtitle, ClusterFrame.smallTitleFont));
		return chart;
	}

	/**
	 * Called by createChartPanel.
	 */
	private JFreeChart createColumnChart(String colName,
			Hashtable groupBySpecification, int currentChart,
			boolean showCountPercents)
	{
		// Data, series names and axis limits match createBarChart, but the bars stand upright.
		Double[][] data;
		if (showCountPercents)
			data = chartBuilder.getCountPercentsForCharting(colName,
					groupBySpecification);
		else
			data = chartBuilder.getCountsForCharting(colName,
					groupBySpecification);

		String subtitle = createSubtitle(groupBySpecification);

		DefaultCategoryDataset categoryData = new DefaultCategoryDataset(data);
		Vector bars = chartBuilder.getLevels(colName);
		bars.add(ChartBuilder.getText("clusterFrame_missingLabel"));
		categoryData.setSeriesNames(vectorToString(bars));
		bars.remove(ChartBuilder.getText("clusterFrame_missingLabel"));

		JFreeChart chart = null;

		try
		{
			// Axis orientation is swapped: the category axis is horizontal and the counts run up a
			// vertical number axis.
			Axis categoryAxis = new HorizontalCategoryAxis(ChartBuilder
					.getText("clusterFrame_levels"));
			Axis valueAxis;
			if (showCountPercents)
				valueAxis = new VerticalNumberAxis(ChartBuilder
						.getText("clusterFrame_percentsLabel"));
			else
				valueAxis = new VerticalNumberAxis(ChartBuilder
						.getText("clusterFrame_countsLabel"));
			CategoryItemRenderer renderer = new VerticalBarRenderer();
			Plot plot = new InsVerticalCategoryPlot(categoryAxis, valueAxis,
					renderer, new InsStandardCategoryToolTipGenerator());
			plot.setSeriesPaint(getChartColors());
			plot.setInsets(new Insets(0, 0, 0, 10));
			// InsVerticalCategoryPlot takes the category axis first, so here the number axis is
			// index 1 and the category axis index 0.
			NumberAxis na = (NumberAxis) plot.getAxis(1);
			na.setAutoRange(false);
			if (showCountPercents)
			{
				na.setMaximumAxisValue(100.0);
			}
			else
			{
				double maxVal = chartBuilder.getRangeForCharting(colName,
						groupBySpecification)[1];
				na.setMaximumAxisValue(maxVal);
			}
			na.setTickLabelsVisible(true);
			na.setStandardTickUnits(createIntegerTickUnits());
			HorizontalCategoryAxis ha = (HorizontalCategoryAxis) plot.getAxis(0);
			ha.setTickLabelsVisible(false);

			chart = new JFreeChart(categoryData, plot, colName,
					legibleTitleFont, true);
		}
		catch (AxisNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBarChart(...) : axis not compatible.");
		}
		catch (PlotNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createBarChart(...) : plot not compatible.");
		}
		chart.setBackgroundPaint(ColorBroker.getColor("chartBackgroundColor"));
		chart.addTitle(new TextTitle(subtitle, ClusterFrame.smallTitleFont));
		return chart;
	}

	/**
	 * Called by createChartPanel.
	 */
	private JFreeChart createPieChart(String colName,
			Hashtable groupBySpecification)
	{
		// Always uses raw counts; the percent flag is not used for pie charts.
		Double[][] data = chartBuilder.getCountsForCharting(colName,
				groupBySpecification);
		final String subtitle = createSubtitle(groupBySpecification);
		final DefaultCategoryDataset categoryData = new DefaultCategoryDataset(
				data);
		final Vector bars = chartBuilder.getLevels(colName);
		bars.add(ChartBuilder.getText("clusterFrame_missingLabel"));
		categoryData.setSeriesNames(vectorToString(bars));
		// Only the first category of the dataset is turned into pie sections, so each level,
		// including the missing bucket, becomes one slice.
		List cats = categoryData.getCategories(); 
		// An empty category list falls back to a fixed placeholder key instead of failing in
		// get(0).
		Object firstCat = (cats.size() > 0) ? cats.get(0) : "bad categoryData - no categories"; 
		PieDataset extracted = DatasetUtilities.createPieDataset(categoryData, firstCat); 
		bars.remove(ChartBuilder.getText("clusterFrame_missingLabel"));

		JFreeChart chart = null;

		try
		{
			Plot plot = new PiePlot();
			plot.setOutlinePaint(ColorBroker.getColor("chartBackgroundColor"));
			plot.setSeriesPaint(getChartColors());
			chart = new JFreeChart(extracted, plot, colName, legibleTitleFont, true);
		}
		catch (AxisNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createPieChart(...) : axis not compatible.");
		}
		catch (PlotNotCompatibleException e)
		{
			System.err.println("ClusterFrame.createPieChart(...) : plot not compatible.");
		}
		// The legend built by the constructor is removed at once, so the pie starts without one.
		chart.setLegend(null);
		chart.addTitle(new TextTitle(subtitle, ClusterFrame.smallTitleFont));
		chart.setBackgroundPaint(ColorBroker.getColor("chartBackgroundColor"));
		// The plot is a PiePlot because it was built that way above, so the cast holds whenever
		// chart exists.
		PiePlot pie = (PiePlot) chart.getPlot();
		pie.setSectionLabelType(5);
		pie.setSectionLabelFont(ClusterFrame.pieFont);
		pie.setCircular(true);
		return chart;
	}

	/**
	 * Called by createChartPanel methods.
	 */
	private String createSubtitle(Hashtable groupBySpecification)
	{
		// Generate the subtitle specifying which slice of the data is being
		// plotted by the ChartPanel.
		String title = "";
		// When the builder reports no group-by conditions the subtitle is always "(All data)", and
		// the specification table is not read.
		if (chartBuilder.noConditionBys)
		{
			title += "(All data)";
		}
		else
		{
			// Pairs each group-by column with its level: bycols {A, B} and levels {x, y} give "
			// (A=x, B=y)", with a leading space and a comma before every pair but the first.
			String[] bycols = (String[]) groupBySpecification.get("bycols");
			String[] levels = (String[]) groupBySpecification.get("levels");
			title += " (";
			for (int i = 0; i < bycols.length; i++)
			{
				title += bycols[i] + "=" + levels[i];
				if (bycols.length - i > 1)
					title += ", ";
				else
					title += ")";
			}
		}
		return title;
	}

	/**
	 * Called by createChartPanel methods.
	 */
	public static String[] vectorToString(Vector v)
	{
		// The result has the vector's length and order; each element is cast, so a non-String
		// element throws ClassCastException.
		String[] array = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
		{
			array[i] = (String) v.elementAt(i);
		}
		return array;
	}

	/**
	 * Helper method for creating new charts.
	 */
	public static Paint[] getChartColors()
	{
		// Always ten colours, taken in order from series colour indexes 0 to 9.
		Paint[] paints = new Paint[10];
		for (int i = 0; i < 10; i++)
		{
			paints[i] = ColorBroker.getSeriesColor(i);
		}
		return paints;
	}

	public int getChartType()
	{
		return this.chartType;
	}

	/**
	 * For histograms the value reported is the top of the count axis, not the top of the value
	 * range.
	 */
	public double getMaxVal()
	{
		if (this.chartType == ChartBuilder.HISTOGRAM_TYPE)
			return this.maxChartCount;
		return this.maxVal;
	}

	/**
	 * For histograms the minimum reported is a fixed 1.0, matching the count axis reported by
	 * getMaxVal; other types return the stored minVal, which stays NaN if no histogram or box plot
	 * has been built.
	 */
	public double getMinVal()
	{
		if (this.chartType == ChartBuilder.HISTOGRAM_TYPE)
			return 1.0;
		return this.minVal;
	}
	
	/** Helper method for creating various integer tick units for number tick units
	 * 
	 * @return The new set of TickUnits.
	 */
	public static TickUnits createIntegerTickUnits() 
	{
		// The first call builds the set and later calls return the same object, so a change to it
		// affects every axis that uses it.
		if (m_integerTicks != null) 
			return m_integerTicks;
		
		TickUnits units = new TickUnits();

		// Small whole-number steps (1, 2, 3, 5, then 10 to 100) let count axes choose close
		// spacing; all show plain integers.
		units.add(new NumberTickUnit(new Long(1L), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(2L), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(3L), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(5L), new DecimalFormat("0")));
		
		units.add(new NumberTickUnit(new Long(10L), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(20L), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(25L), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(30L), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(50L), new DecimalFormat("0")));		
		units.add(new NumberTickUnit(new Long(100L), new DecimalFormat("0")));		
			
		// From 1,000 to 10,000,000 the labels use thousands separators.
		units.add(new NumberTickUnit(new Long(1000L), new DecimalFormat("#,##0")));
		units.add(new NumberTickUnit(new Long(10000L), new DecimalFormat("#,##0")));
		units.add(new NumberTickUnit(new Long(100000L), new DecimalFormat("#,##0")));
		units.add(new NumberTickUnit(new Long(1000000L), new DecimalFormat("#,###,##0")));
		units.add(new NumberTickUnit(new Long(10000000L), new DecimalFormat("#,###,##0")));
		
		// From 100,000,000 upward the labels switch to scientific notation with up to three
		// decimals.
		units.add(new NumberTickUnit(new Long(100000000L), new DecimalFormat("0.###E0")));
		units.add(new NumberTickUnit(new Long(1000000000L), new DecimalFormat("0.###E0")));
		units.add(new NumberTickUnit(new Long(10000000000L), new DecimalFormat("0.###E0")));
		units.add(new NumberTickUnit(new Long(100000000000L), new DecimalFormat("0.###E0")));
		units.add(new NumberTickUnit(new Long(1000000000000L), new DecimalFormat("0.###E0")));
		units.add(new NumberTickUnit(new Long(10000000000000L), new DecimalFormat("0.###E0")));
		units.add(new NumberTickUnit(new Long(100000000000000L), new DecimalFormat("0.###E0")));
	
		m_integerTicks = units;
		return units;
	}
	
	
	/**
	 * Helper method for creating new charts.
	 */
	public static TickUnits createStandardTickUnits()
	{
		// static standard tick units, built only once
		if (m_units != null) return m_units;
		// The overrides only return the superclass result, so lookups behave like a plain
		// TickUnits.
		m_units = new TickUnits() 
		{ 
			public TickUnit getNearestTickUnit(TickUnit tickUnit) 
			{ 
				TickUnit tu = super.getNearestTickUnit(tickUnit);
				return tu;
			}
			public TickUnit getNearestTickUnit(Number number) 
			{ 
				TickUnit tu = super.getNearestTickUnit(number);
				return tu;
			}
		};
		
		// Formats indexed by power of ten: 0 for very small powers, 1 to 7 with fewer decimals as
		// powers grow, 8 for plain integers, 9 and 10 with grouping, and 11 scientific for large
		// powers.
		DecimalFormat[] fmts = new DecimalFormat[12];
		
		fmts[0] = new DecimalFormat("0.###E0");
		fmts[1] = new DecimalFormat("0.0000000");
		fmts[2] = new DecimalFormat("0.000000");
		fmts[3] = new DecimalFormat("0.00000");		
		fmts[4] = new DecimalFormat("0.0000");
		fmts[5] = new DecimalFormat("0.000");
		fmts[6] = new DecimalFormat("0.00");
		fmts[7] = new DecimalFormat("0.00");
		fmts[8] = new DecimalFormat("0");
		fmts[9] = new DecimalFormat("#,##0");
		fmts[10] = new DecimalFormat("#,###,##0");
		fmts[11] = new DecimalFormat("0.###E0");
		
	
		int index = 0;

		// Covers every power of ten from 1e-308 to 1e308, which spans the normal double range;
		// each power adds four units: 0.25, 0.5, 0.75 and 1 times the power.
		for (int i = -308; i < 309; i++) 
		{
			// Pick the format for this power of ten
			if (i > 8)	
				index = 11;
			else if (i > 4)
				index = 10;
			else if (i > 2)
				index = 9;
			else if (i > -1)
				index = 8;
			else if (i > -2)
				index = 7;
			else if (i > -3)
				index = 6;
			else if (i > -4)
				index = 5;
			else if (i > -5)
				index = 4;
			else if (i > -6)
				index = 3;
			else if (i > -7)		
				index = 2;
			else if (i > -8)		
				index = 1;
			else 
				index = 0;

			// Example: i = 3 picks index 9, giving 250, 500, 750 and 1000 in "#,##0". For i = 0,
			// index 8, the steps 0.25, 0.5 and 0.75 use format 7, "0.00", while 1 uses "0".
			double val = Math.pow(10.0, i);
			
			// Add in the immediate powers
			if ((index == 8) && (i != 2 || i != 3))
				m_units.add(new NumberTickUnit(new Double(0.25 * val), fmts[7]));
			else
				m_units.add(new NumberTickUnit(new Double(0.25 * val), fmts[index]));

			if ((index == 8) && (i != 2 || i != 3))
				m_units.add(new NumberTickUnit(new Double(0.5  * val), fmts[7]));
			else
				m_units.add(new NumberTickUnit(new Double(0.5  * val), fmts[index]));

			if ((index == 8) && (i != 2 || i != 3))
				m_units.add(new NumberTickUnit(new Double(0.75 * val), fmts[7]));
			else
				m_units.add(new NumberTickUnit(new Double(0.75 * val), fmts[index]));

			// The whole power always uses the format chosen for its exponent.
			m_units.add(new NumberTickUnit(new Double(      val), fmts[index]));	
			
		}
		
		return m_units;
	}
	
	/**
	 * Opens a print preview of this panel on a background thread,
	 * showing a wait cursor over the main frame meanwhile.
	 */
	public void printPreview ()
	{
		// Builds the preview on a new thread; when a main frame exists its glass pane shows a wait
		// cursor and blocks input until the preview constructor returns.
		Thread runner = new Thread() {
			public void run () {
				if (MinerApp.getMainFrame() == null) {
					new PrintPreview(getDataPanel(), getDataPanel());
				} else {
					Component comp = MinerApp.getMainFrame().getGlassPane();
					// The previous cursor is saved so that it is restored after the preview is
					// built.
					Cursor oldCursor = comp.getCursor();
					comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					comp.setVisible(true);
					new PrintPreview(getDataPanel(), getDataPanel());
					comp.setCursor(oldCursor);
					comp.setVisible(false);
				}
			}
		};
		runner.start();
	}
	
	/**
	 * Returns at once; the print dialog and job run on a PrintThread.
	 */
	public void print ()
	{
		PrintThread thrd = new PrintThread(this);
		thrd.start();	
	}
    
	
	/**
	 * Runs the dialog and page setup off the caller's thread, then starts the actual printing on a
	 * further MinerApp.GenericPrintThread.
	 */
	protected class PrintThread extends Thread
	{
	  private DataPanel m_ui;
	  public PrintThread (DataPanel ui) {
	    m_ui = ui;
	  }
	  public void run () {
	    PrinterJob pj = PrinterJob.getPrinterJob();
	    // If the user cancels the dialog nothing is printed, but focus is still handed back below.
	    if (pj.printDialog(MinerApp.getPrintAttributeSet())) {
		  PageFormat pf = pj.validatePage(MinerApp.getDefaultPageFormat());
		
		  Paper paper = pf.getPaper();
		  // 72 points per inch gives 36-point (half-inch) margins: a 612 x 792 point page ends up
		  // with a 540 x 720 printable area.
		  double margin = 0.5 * 72;
		  paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2,
								 paper.getHeight() - margin * 2);
		  pf.setPaper(paper);
		
	      pj.setPrintable(m_ui, pf);
	      MinerApp.GenericPrintThread gpt = new MinerApp.GenericPrintThread(pj);
	      gpt.start();
	    }
	    // Focus goes back to the main frame, if any, and then to this panel, so the chart stays
	    // the focused cell.
	    if (MinerApp.getMainFrame() != null)
	      MinerApp.getMainFrame().requestFocus();
	    m_ui.requestFocus();
	  }
	}
	
	/**
	 * Prints everything on page 0; any other index returns NO_SUCH_PAGE, which ends the job after
	 * one page.
	 */
	public int print (Graphics g, PageFormat pf, int pageIndex) 
	{
		if (pageIndex != 0) { return Printable.NO_SUCH_PAGE; }
		
		Graphics2D g2 = (Graphics2D) g;
		
		double x = pf.getImageableX();
		double y = pf.getImageableY();
		double w = pf.getImageableWidth();
		// The chart gets the top 60% of the printable height; h2 is the full height, and h2 - h1
		// becomes the height of the stats area.
		double h1 = pf.getImageableHeight() * 0.6;
		double h2 = pf.getImageableHeight();
		
		// The chart is drawn straight to the printer graphics at the page size instead of copying
		// the screen image; null is passed for the chart's extra info.
		this.getChartPanel().getChart().
			draw(g2, new Rectangle2D.Double(x, y, w, h1), null);
		
		// Stats are printed only when they are shown on screen; their box is 150 wide, starts 60
		// left of the page centre and 20 below the chart, so a 540 x 720 area at (36, 36) puts it
		// at (246, 488).
		if (chartBuilder.statsVisible()) {
			this.getStatsPanel().print(
				g2, pf, pageIndex, new Rectangle2D.Double(x + w / 2 - 60, y + h1 + 20, 150, h2 - h1)
			);
		}
		
		return Printable.PAGE_EXISTS;
	}
}
