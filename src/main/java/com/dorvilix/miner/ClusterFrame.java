/*
 * Builds a Swing window that shows one DataPanel chart per display column. When there are no
 * grouping columns the charts sit in rows of up to five; otherwise there is one row per condition
 * table, with row labels on the left and column headers on top. Construction runs jbInit, which
 * measures the left label column from the condition tables, builds the menus, and then assembles
 * either the bare chart area or the labelled four-cell layout. The chart viewport drives the label
 * scroll panes, so the labels follow the charts as they scroll. Menu and window actions mostly
 * delegate to the shared ChartBuilder, and clearMemory releases the charts and panels on every
 * close path.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements ClipboardOwner so the frame can be passed as the owner when chart images are put on
 * the system clipboard.
 */
public class ClusterFrame extends ModifiableViewerFrame implements ClipboardOwner
{

    /**
     * Shared ChartBuilder that the menus, chart creation, selection, printing, saving and the
     * displayedCharts list all go through.
     */
    private ChartBuilder chartBuilder = null;
    /**
     * Points at this frame so the anonymous listeners built in the constructor and jbInit can
     * reach it; the window-closing handler still checks it for null.
     */
    public ClusterFrame thisClusterFrame = null;
    
    private JPanel leftPanel = null;
    /**
     * Holds the row labels and hides both scroll bars, so it moves only when the chart viewport's
     * change listener calls setLeftLabelPanelScrollPos. It stays null when there are no grouping
     * columns, and the scroll setters check for that.
     */
    public JScrollPane leftLabelScrollPane = null;

    private JScrollPane topLabelScrollPane = null;
    
    private JScrollPane chartScrollPane = null;
    
    /**
     * Viewport of the chart scroll pane; each change to its view position is copied to both label
     * scroll panes.
     */
    private JViewport chartViewport = null;

    private Number[] maxBarChartVals = null;
    
    /**
     * Chart types handed to each DataPanel: continuousChartType for columns the ChartBuilder
     * reports as continuous or date, categoricalChartType for all others.
     */
    private int categoricalChartType = 0;
    private int continuousChartType = 0;
    
    private String currentLabel = "";
    
    private Dimension screenSize = null;
    
    private JPanel topLabelPanel = null;
    private JPanel leftLabelPanel = null;
    
    private Vector leftLabelVector = null;    
    private Vector topPanelVector = null;
    
    public DataPanel firstSelectedChart = null;
    
    /**
     * Pixel width of the left label column: the sum from setLeftPanelWidth, raised to at least
     * LEFT_LABEL_WIDTH when grouping columns exist. Otherwise it stays 0, so the width formulas
     * then add nothing for labels.
     */
    private int correctLabelWidth = 0;
    
    /**
     * Display column count times condition table count; with no grouping columns it is just the
     * display column count.
     */
    private int numCharts = 0;
    
    private ChartPanel chartPanel = null;
    
    private Cursor oldCursor =  null;
    
    private boolean showCountsByPercent = false;

    /**
     * Caps on the computed frame size, each 100 pixels below the screen size read in the
     * constructor; a 1920x1080 screen gives 1820 and 980.
     */
    private int INITIAL_FRAME_WIDTH    = 0;
    private int INITIAL_FRAME_HEIGHT   = 0;
    
    private final int LEFT_LABEL_WIDTH = 100;
    private final int HORIZONTAL_GAP_BETWEEN_CHARTS = 1;
    private final int VERTICAL_GAP_BETWEEN_CHARTS = 1;
    
    /**
     * Label width in pixels for each grouping column, indexed like groupCols. setLeftPanelWidth
     * fills it and createLeftLabels reads it, so the widths must be computed before the labels are
     * built.
     */
    private int[] leftLabelColumnWidths = null;

    /**
     * Pixel allowances used in the sizing formulas, where each chart cell counts as 104 wide and
     * 100 or 160 high.
     */
    public static final int TOP_LABEL_HEIGHT = 23;
    public static final int VERTICAL_HEIGHT_BUFFER = 85;
    public static final int HORIZONTAL_WIDTH_BUFFER = 35;

    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu();
    private JMenuItem fileMenuExit = new JMenuItem();
    private JMenuItem fileMenuPrint = new JMenuItem();
    private JMenuItem fileMenuPrintPreview = new JMenuItem();
    private JMenuItem fileMenuSave = new JMenuItem();
    private JMenuItem fileMenuCopy = new JMenuItem();
    private JMenu helpMenu = new JMenu();
    private JMenuItem helpMenuUserGuide = new JMenuItem();
    private JMenuItem helpMenuAbout = new JMenuItem();
    private JMenu viewMenu = new JMenu();
    public JMenuItem viewChartsMenuItem = new JMenuItem();
    private JMenuItem viewChartProps = new JMenuItem();
    
    /**
     * Its check state starts from chartBuilder.statsVisible(), and each click inverts the
     * ChartBuilder's statistics setting.
     */
    private JCheckBoxMenuItem showHideStatistics = null;

    /**
     * Static fonts shared by every frame, looked up once when the class loads.
     */
    public static Font topLabelFont =  MinerApp.getFont(Font.BOLD, 12);
    public static Font sideLabelFont = MinerApp.getFont(Font.BOLD, 12);
    public static Font pieFont = MinerApp.getFont(Font.PLAIN, 12);
    public static Font smallTitleFont = MinerApp.getFont(Font.BOLD, 12);

    
    /**
     * Stores the chart options, derives the size caps from the screen, then builds the whole UI in
     * jbInit. If building runs out of memory, the charts created so far are released and the frame
     * is disposed before the error is rethrown to the caller.
     */
    public ClusterFrame(ChartBuilder cBuilder, Vector groupedByCols, Vector displayCols, int catChartType, int contChartType, boolean showPercent) throws OutOfMemoryError
    {

        thisClusterFrame = this;
        chartBuilder = cBuilder;
        
        categoricalChartType = catChartType;
        continuousChartType = contChartType;
        showCountsByPercent = showPercent;
        
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        INITIAL_FRAME_WIDTH  = screenSize.width  - 100;
        INITIAL_FRAME_HEIGHT = screenSize.height - 100;
                
        try
        {
            jbInit(groupedByCols, displayCols);
        }
        catch (OutOfMemoryError e) 
        {
            clearMemory();
            dispose();
            throw e;
        }
        

    	
        // Escape hides the frame, releases its charts and disposes it, the same steps File > Exit
        // takes.
        ActionListener cancelListener = new ActionListener ()
    	{
    		public void actionPerformed (ActionEvent e)
    		{
    			thisClusterFrame.setVisible(false);
    			clearMemory();
    			thisClusterFrame.dispose();
    		}
    	};

        // This must run after jbInit, because the menu bar is installed there and getJMenuBar()
        // returns null before that. WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component
        // in the window has focus.
        getJMenuBar().registerKeyboardAction( cancelListener, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        addWindowListener(new WindowAdapter()
    	{       
    		// Closing from the window decorations runs the same hide, clear and dispose sequence.
    		public void windowClosing(WindowEvent e)
    		{
    			if(thisClusterFrame != null)
    				thisClusterFrame.setVisible(false);
                clearMemory();
                if(thisClusterFrame != null)
                	thisClusterFrame.dispose();
    		}
    	});
    }


//  ************************************** Initialization Code *********************************************************************
    
    private void jbInit(Vector groupCols, Vector displayCols) throws OutOfMemoryError
	{
        // Stays null when the ChartBuilder has no grouping columns; each later use branches on
        // noConditionBys before reading it.
        Hashtable[] conditionTables = null;
        
        if(!chartBuilder.noConditionBys)
        {
            // One table per combination of grouping-column levels; each table carries the "bycols"
            // and "levels" string arrays read by setLeftPanelWidth and createLeftLabels.
            conditionTables = chartBuilder.getConditions(groupCols);
                   
            // Example: label widths of 80 and 64 give 80+2+64+2 = 148, which is kept; a single
            // column measured at 56 gives 58, which is raised to 100.
            correctLabelWidth = setLeftPanelWidth(conditionTables, groupCols);
            if (correctLabelWidth < LEFT_LABEL_WIDTH)
                correctLabelWidth = LEFT_LABEL_WIDTH;
        }
        
        int numRows = 0;
        numCharts = displayCols.size();

        if(chartBuilder.noConditionBys)
        {
            numRows = 1;
        }
        else
        {
            numRows = conditionTables.length;
            // With 4 display columns and 6 condition tables this gives 24 charts.
            numCharts = numCharts * conditionTables.length;
        }    
        
        setTitle(ChartBuilder.getText("clusterFrame_frame_title"));
        
        setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
        
        // Every menu text comes from ChartBuilder's text lookup by key.
        String filemenu = ChartBuilder.getText("clusterFrame_filemenu");
        fileMenu.setText(filemenu);
        fileMenu.setMnemonic('F');
        
        String fileexit = ChartBuilder.getText("clusterFrame_fileexit");
        fileMenuExit.setText(fileexit);
        fileMenuExit.setMnemonic('X');
        // Exit hides the window, releases memory and disposes, in the same order as Escape and
        // window closing.
        fileMenuExit.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
                clearMemory();
                thisClusterFrame.dispose();
            }
        });
        
        String fileprint = ChartBuilder.getText("clusterFrame_fileprint");
        fileMenuPrint.setText(fileprint);
        fileMenuPrint.setMnemonic('P');
        fileMenuPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
        fileMenuPrint.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                printCharts();
            }
        });
        
        String fileprintpreview = ChartBuilder.getText("clusterFrame_fileprintpreview");
        fileMenuPrintPreview.setText(fileprintpreview);
        fileMenuPrintPreview.setMnemonic('R');
        fileMenuPrintPreview.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
        fileMenuPrintPreview.addActionListener(new java.awt.event.ActionListener(){
            public void actionPerformed(ActionEvent e){
            // Print preview acts on the single selected chart the ChartBuilder reports; Print and
            // Save go through printCharts and saveChartsAs instead.
            chartBuilder.getSingleSelectedChart().printPreview();
            }
        });

        String filesave = ChartBuilder.getText("clusterFrame_filesave");
        fileMenuSave.setText(filesave);
        fileMenuSave.setMnemonic('S');
        fileMenuSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
        fileMenuSave.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveChartsAs();
            }
        });
        
        String filecopy = ChartBuilder.getText("clusterFrame_filecopy");
        fileMenuCopy.setText(filecopy);
        fileMenuCopy.setMnemonic('S');
        fileMenuCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
        fileMenuCopy.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                copy();
            }
        });

        String help = ChartBuilder.getText("clusterFrame_help");
        helpMenu.setText(help);
        helpMenu.setMnemonic('H');

        String helpsystem = ChartBuilder.getText("clusterFrame_helpsystem");
        helpMenuUserGuide.setText(helpsystem);
        helpMenuUserGuide.setMnemonic('C');
        helpMenuUserGuide.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpMenuUserGuide.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                handleHelp();
            }
        });

        String helpabout = ChartBuilder.getText("clusterFrame_helpabout");
        helpMenuAbout.setText(helpabout);
        helpMenuAbout.setMnemonic('A');
        helpMenuAbout.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                handleAboutBox();
            }
        });
        
        String viewmenu = ChartBuilder.getText("clusterFrame_viewmenu");
        viewMenu.setText(viewmenu);
        viewMenu.setMnemonic('V');
        
        String viewcharts = ChartBuilder.getText("clusterFrame_viewchart");
        viewChartsMenuItem.setText(viewcharts);
        viewChartsMenuItem.setMnemonic('C');
        viewChartsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
        viewChartsMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                chartBuilder.showDrillDownCharts();
            }
        });

        String view_chart_props = ChartBuilder.getText("clusterFrame_viewchartprops"); 
        viewChartProps.setText(view_chart_props);
        viewChartProps.setMnemonic('W');
        viewChartProps.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_MASK));
        viewChartProps.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                chartBuilder.showChartProperties();
            }
        });

        String show_stats = ChartBuilder.getText("clusterFrame_showstats");
        showHideStatistics = new JCheckBoxMenuItem(show_stats,chartBuilder.statsVisible());
        showHideStatistics.setText(show_stats);
        showHideStatistics.setMnemonic('S');
        showHideStatistics.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK));
        showHideStatistics.addActionListener(new java.awt.event.ActionListener()
        {
        public void actionPerformed(ActionEvent e)
        {
        chartBuilder.showStats(!chartBuilder.statsVisible());
        }
        }); 
		
		// The action ignores the check box's own state and inverts the ChartBuilder's legend flag;
		// the box starts checked.
		JCheckBoxMenuItem toggleLegend = (new JCheckBoxMenuItem(new AbstractAction(ChartBuilder.getText("clusterFrame_showLegend")) 
		{                          
			public void actionPerformed(ActionEvent e) 
			{
				chartBuilder.showLegend(!chartBuilder.legendVisible());
			}
		}));
		toggleLegend.setSelected(true);		
		toggleLegend.setMnemonic('L');
		toggleLegend.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));
        
        // Items appear in each menu in the order they are added here.
        fileMenu.add(fileMenuSave);
        fileMenu.add(fileMenuCopy);
        fileMenu.add(fileMenuPrint);
        fileMenu.add(fileMenuPrintPreview);
        fileMenu.add(fileMenuExit);
        
        viewMenu.add(showHideStatistics);
		viewMenu.add(toggleLegend);
        viewMenu.add(viewChartsMenuItem);
        viewMenu.add(viewChartProps);
        
        helpMenu.add(helpMenuUserGuide);
        helpMenu.add(helpMenuAbout);
        
        
        menuBar.add(fileMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);
        this.setJMenuBar(menuBar);
        
        // A single cell with weight 1 in both directions, so the content stretches with the frame.
        DynamicGridBagLayout gridbaglayout = new DynamicGridBagLayout();
        JPanel backgroundPanel = new ColorPanel(gridbaglayout, "chartLabelBackgroundColor");
        backgroundPanel.setOpaque(true);

        DynamicGridBagConstraints c = new DynamicGridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill   = GridBagConstraints.BOTH;
        c.gridy  = 0;
        c.gridx  = 0;
        c.weighty = 1.0;
        c.weightx = 1.0;

        // With grouping columns the content is the labelled layout from createGroupByPanel;
        // otherwise it is just the chart scroll area, with no row or column labels.
        if (!chartBuilder.noConditionBys) 
        {
            backgroundPanel.add(createGroupByPanel(conditionTables, displayCols, groupCols), c);
        } 
        else 
        {
            backgroundPanel.add(createChartPanel(conditionTables, displayCols, groupCols), c);
        }
        
        Container container = this.getContentPane();
        container.setLayout(new DynamicGridBagLayout());
        
        DynamicGridBagConstraints gbc = new DynamicGridBagConstraints();
        gbc.anchor  = GridBagConstraints.NORTHWEST;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.fill    = GridBagConstraints.BOTH;
        
        // The content pane uses the same full-weight constraints, so the background panel fills
        // the window.
        container.add(backgroundPanel, gbc);
    }

    /**
     * Lays out a 2x2 grid: caption in column 0 row 0, row labels below it, column headers in
     * column 1 row 0, and the chart scroll area below them. Only column 1 and row 1 get weight, so
     * extra space goes to the charts while the labels keep their sizes. It needs correctLabelWidth
     * and leftLabelColumnWidths, which jbInit sets before calling it.
     */
    private JPanel createGroupByPanel(Hashtable[] conditionTables, Vector displayCols, Vector groupCols) throws OutOfMemoryError
    {           
        JPanel groupByPanel = new ColorPanel(new DynamicGridBagLayout(), "chartLabelBackgroundColor");
        
        JLabel groupByLabel = new JLabel(ChartBuilder.getText("clusterFrame_conditionedby"));
        groupByLabel.setFont(topLabelFont);
        groupByLabel.setForeground(ColorBroker.getColor("chartLabelConditionedByColor"));
        JPanel groupByLabelPanel = new ColorPanel(new GridLayout(1, 1), "chartLabelBackgroundColor");
        groupByLabelPanel.add(groupByLabel);
        // The caption cell is exactly the left label width, so it lines up over the row labels.
        groupByLabelPanel.setPreferredSize(new Dimension(correctLabelWidth, TOP_LABEL_HEIGHT));
        groupByLabelPanel.setMinimumSize(new Dimension(correctLabelWidth, TOP_LABEL_HEIGHT));
        
        JViewport v = null;
        
        try 
        {        	
            leftLabelPanel = createLeftLabels(conditionTables, groupCols); 
            leftLabelPanel.setRequestFocusEnabled(false);
            leftLabelScrollPane = new JScrollPane();
            leftLabelScrollPane.setMinimumSize(new Dimension(correctLabelWidth, leftLabelPanel.getHeight()));

            v = leftLabelScrollPane.getViewport();
            v.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
            v.add(leftLabelPanel);
            v.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
            // The viewport and the scroll pane are both pinned to the left label width, matching
            // the caption above them.
            v.setMinimumSize(new Dimension(correctLabelWidth, leftLabelPanel.getHeight()+2));
            v.setPreferredSize(new Dimension(correctLabelWidth, leftLabelPanel.getHeight()+2));
            leftLabelScrollPane.setMinimumSize(new Dimension(correctLabelWidth, leftLabelPanel.getHeight()+2));
            leftLabelScrollPane.setPreferredSize(new Dimension(correctLabelWidth, leftLabelPanel.getHeight()+2));

            // Neither scroll bar shows; this pane moves only through setLeftLabelPanelScrollPos,
            // following the chart viewport.
            leftLabelScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            leftLabelScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);           
            
        } catch(OutOfMemoryError oom) 
        {
            throw oom;
        }
        
        topLabelPanel = createTopLabels(displayCols);
        topLabelPanel.setRequestFocusEnabled(false);
        topLabelPanel.setOpaque(true);
        
        topLabelScrollPane = new JScrollPane();
        v = topLabelScrollPane.getViewport();
        // The header viewport's minimum is the header panel's current width and 13 pixels high.
        v.setMinimumSize(new Dimension(topLabelPanel.getWidth(),13));
        v.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        v.add(topLabelPanel);
        v.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
        
        // The headers move only horizontally, through setTopLabelPanelScrollPos.
        topLabelScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        topLabelScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        JPanel newChartsPanel = createChartPanel(conditionTables, displayCols, groupCols);
        
        DynamicGridBagConstraints gbc = new DynamicGridBagConstraints();
        // Caption cell: no fill and no weight, so it keeps its preferred size at the top left.
        gbc.insets = new Insets(5, 10, 2, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill   = GridBagConstraints.NONE;
        gbc.gridx  = 0;
        gbc.gridy  = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        
        groupByPanel.add(groupByLabelPanel, gbc);
        
        // Row label cell: it fills its cell and takes the vertical weight.
        gbc.insets = new Insets(1, 5, 3, 0);
        gbc.fill   = GridBagConstraints.BOTH;
        gbc.gridy++;
        gbc.weighty = 1.0;        
        
        groupByPanel.add(leftLabelScrollPane, gbc);
        
        // Header cell: it takes the spare width but keeps its own height.
        gbc.fill   = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 0, 0, 0);
        gbc.gridx++;
        gbc.gridy = 0;
        gbc.weightx = 1.0;        
        gbc.weighty = 0.0;
        
        groupByPanel.add(topLabelScrollPane, gbc);
        
        // Chart cell: it grows in both directions.
        gbc.fill   = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridy++;
        
        groupByPanel.add(newChartsPanel, gbc);
        
        return groupByPanel;
    }
    
    /**
     * Builds the scrolling chart area: a ChartPanel with one GridLayout row per condition table,
     * or a single row when there are no grouping columns, each row filled by getPanelForGroup. It
     * also sizes the frame and wraps the ChartPanel in a scroll pane whose viewport moves the
     * label panes. conditionTables may be null only when noConditionBys is set.
     */
    private JPanel createChartPanel(Hashtable[] conditionTables, Vector displayCols, Vector groupCols)
    {
        chartPanel = new ChartPanel(chartBuilder.statsVisible());
        chartPanel.setOpaque(true);        
        chartPanel.setBackground(ColorBroker.getColor("chartBackgroundColor"));
        chartPanel.setRequestFocusEnabled(true);
        
        int numRows = (chartBuilder.noConditionBys ? 1 : conditionTables.length);
        GridLayout layout = new GridLayout(numRows,1);        
        // Leaves a one-pixel vertical gap between rows.
        layout.setVgap(1);
        chartPanel.setLayout(layout);
        
        try
        {
            if(chartBuilder.noConditionBys)
            {
                // Without grouping columns the frame takes the size getPanelForGroup gave the
                // panel.
                JPanel panel = getPanelForGroup(displayCols, null);
                setSize(panel.getSize());
                chartPanel.add(panel);
            }
            else
            {
                for(int i= 0; i < numRows; i++)
                    chartPanel.add(getPanelForGroup(displayCols, conditionTables[i]));
                

                // Example: 4 display columns and a 148-pixel label column give 4*104+148+35 = 599
                // pixels wide. Without statistics, 6 rows give 6*100+23+85 = 708 pixels high. Each
                // value is then capped at the screen-derived limit.
                int frameWidth = displayCols.size() * 104 + correctLabelWidth + HORIZONTAL_WIDTH_BUFFER;

                int height = chartBuilder.statsVisible() ? 160 : 100; 

                int frameHeight = numRows * height + TOP_LABEL_HEIGHT + VERTICAL_HEIGHT_BUFFER;
                if (frameHeight > INITIAL_FRAME_HEIGHT)
                    frameHeight = INITIAL_FRAME_HEIGHT;
                if (frameWidth > INITIAL_FRAME_WIDTH)
                    frameWidth = INITIAL_FRAME_WIDTH;
                setSize(frameWidth, frameHeight);                            
            }
            
            chartScrollPane = new JScrollPane();
            chartScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
            
            chartViewport = chartScrollPane.getViewport();            
            chartViewport.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
            chartViewport.setBackground(ColorBroker.getColor("chartBackgroundColor"));
            chartViewport.add(chartPanel);
            // Copies the chart scroll position to the labels, y to the row labels and x to the
            // column headers, so both stay aligned with the charts.
            chartViewport.addChangeListener(new ChangeListener()
       		{ 
       		    public void stateChanged(ChangeEvent e)
       		    {
                    setLeftLabelPanelScrollPos(chartViewport.getViewPosition().y);
                    setTopLabelPanelScrollPos(chartViewport.getViewPosition().x);
       		    }
       		});
            
            chartScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            chartScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            JPanel newChartsPanel = new JPanel(new BorderLayout());
            newChartsPanel.add(chartScrollPane, BorderLayout.CENTER);            
            
            return newChartsPanel;
        }
        catch(OutOfMemoryError oom)
        {        
            throw oom;
        }
    }
    
    /**
     * Copies the ChartBuilder's selected chart to the system clipboard as an image, with this
     * frame as owner.
     */
    public void copy()
    {
        Toolkit toolkit = getToolkit();
        Clipboard clipboard = toolkit.getSystemClipboard();
        
        copyToClipboard(clipboard, this, chartBuilder.getSelectedChart());
    }
    
    /**
     * Hides selection borders, puts a JPEGTransferable wrapping the component on the clipboard,
     * then paints the borders again. A ClusterFrame owner clears and restores the borders through
     * its ChartBuilder, a DataPanel owner handles its own, and any other owner leaves them alone.
     * Exceptions are printed and not passed on.
     */
    public static void copyToClipboard(Clipboard clipboard, ClipboardOwner owner, Component compToCopy){
        try{
            if (owner instanceof ClusterFrame)
                ((ClusterFrame) owner).chartBuilder.removeSelectedBorders(); // remove selected panel border so not a part of image
            else {
                if (owner instanceof DataPanel)
                    ((DataPanel) owner).clearSelectedBorders(); // remove selected panel border so not a part of image
            }
            JPEGTransferable image = new JPEGTransferable(compToCopy);
            
            clipboard.setContents(image, owner);
            
            if (owner instanceof ClusterFrame)
                ((ClusterFrame) owner).chartBuilder.paintSelectedBorders(); // restore selected panel border 
            else {
                if (owner instanceof DataPanel)
                    ((DataPanel) owner).paintSelectedBorders(); // restore selected panel border
            }
        }catch (Exception e){
            e.printStackTrace();
        } 
    }

    /**
     * Tells the ChartBuilder the frame is closed and has each displayed DataPanel clear itself. It
     * then empties the ChartBuilder's chart list and the label vectors and drops the panel
     * references. It also runs after an out-of-memory error in the constructor, when some fields
     * may still be unset, so the label structures are checked for null.
     */
    public void clearMemory()
    {  
    	
        chartBuilder.setFrameClosed();

        System.gc();

        for (int i=0; i < chartBuilder.displayedCharts.size(); i++) {
            DataPanel dp = (DataPanel) chartBuilder.displayedCharts.elementAt(i);
            dp.clearMemory();
            dp = null;
        }
        
        chartPanel = null;
        // The list is emptied only after the loop above has walked it.
        chartBuilder.displayedCharts.removeAllElements();

        ColumnHeaderPanel chp = null;

        if(leftLabelVector != null)
        {
	        for (int i=0; i < leftLabelVector.size(); i++) {
	            chp = (ColumnHeaderPanel) leftLabelVector.elementAt(i);
	            chp = null;
	        }
        }

        leftLabelPanel = null;

        if(leftLabelVector != null)
            leftLabelVector.removeAllElements();
        
        // topPanelVector is created in createTopLabels, whose result becomes topLabelPanel, so
        // this check also covers the vector.
        if(topLabelPanel != null)
        {
	        for (int i=0; i < topPanelVector.size(); i++) {
	            chp = (ColumnHeaderPanel) topPanelVector.elementAt(i);
	            chp = null;
	        }
        }

        topLabelPanel = null;

        if(topPanelVector != null)
        	topPanelVector.removeAllElements();
        
        System.gc();
        
    }
    
    /**
     * Centers the modal About box over the frame. An 800-wide frame at x=100 with a 400-wide box
     * gives x = (800-400)/2+100 = 300.
     */
    protected void handleAboutBox()
    {
        ClusterFrame_AboutBox cfab = new ClusterFrame_AboutBox();
        Dimension cfabSize = cfab.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        
        cfab.setLocation((frmSize.width - cfabSize.width) / 2 + loc.x, (frmSize.height - cfabSize.height) / 2 + loc.y);
        cfab.setModal(true);
        cfab.show();
    }

    protected void handleHelp()
    {
    }
    
	/**
	 * Public switches that let code outside the frame enable or disable single menu actions.
	 */
	public void disableViewChartProps()
	{
		viewChartProps.setEnabled(false);
	}

	public void enableViewChartProps()
	{
		viewChartProps.setEnabled(true);
	}
	
	public void disableSaveMenu()
	{
	    fileMenuSave.setEnabled(false);
	}
	
	public void enableSaveMenu()
	{
	    fileMenuSave.setEnabled(true);
	}
	
    public void setEnableCopyMenu(boolean b)
    {
        fileMenuCopy.setEnabled(b);
    }

	/**
	 * Print and Print Preview are switched together.
	 */
	public void disablePrintMenu()
	{
	    fileMenuPrint.setEnabled(false);
	    fileMenuPrintPreview.setEnabled(false);
	}
	
	public void enablePrintMenu()
	{
	    fileMenuPrint.setEnabled(true);
	    fileMenuPrintPreview.setEnabled(true);
	}
	
	/**
	 * ChartPanel subclass that holds the column headers, built with the current statistics
	 * setting.
	 */
	private class TopLabelPanel extends ChartPanel
	{
	    public TopLabelPanel(boolean showStats)
	    {
	        super(showStats);
	    }
	}
	
	/**
	 * Builds one ColumnHeaderPanel per display column in a single row, column i at gridx i. Each
	 * header is fixed at 99x23 and gets the column name both as its label and as its selected
	 * column. Every header is also kept in topPanelVector so clearMemory can release it.
	 */
	public JPanel createTopLabels(Vector displayCols)
    {
        JPanel labelPanel = new TopLabelPanel(chartBuilder.statsVisible());
        labelPanel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
        labelPanel.setRequestFocusEnabled(true);
        labelPanel.setLayout(new DynamicGridBagLayout());

        DynamicGridBagConstraints c = new DynamicGridBagConstraints();
        
        topPanelVector = new Vector(displayCols.size());
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.gridy = 0;

        for(int i = 0; i < displayCols.size(); i++)
        {            	 
            c.insets = new Insets(3, 1, 1, 1);                

            ColumnHeaderPanel panel = chartBuilder.createColumnHeaderPanel();
            
            topPanelVector.add(panel);
            
            panel.setSelectedColumn((String) displayCols.elementAt(i));
            JLabel label = new JLabel("  "+(String) displayCols.elementAt(i));
            label.setFont(topLabelFont);
            panel.add(label, BorderLayout.CENTER);                
            panel.setBorder(BorderFactory.createLineBorder(ColorBroker.getColor("chartLabelBorderColor"), 1));
			panel.setPreferredSize(new Dimension(99, 23));
            panel.setMinimumSize(new Dimension(99, 23));
            panel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
            c.gridx = i;
            labelPanel.add(panel, c);
        }
        
        return labelPanel;
    }
	
    /**
     * ChartPanel subclass holding the row labels; it keeps a reference to its enclosing frame.
     */
    private class LeftLabelPanel extends ChartPanel
    {
        private ClusterFrame cf = ClusterFrame.this;    	
    	public LeftLabelPanel(boolean showStats)
    	{
    		super(showStats);
    	}
    }
	
    /**
     * Builds nested row labels. Grouping column i gets one cell per combination of levels of
     * columns 0..i, each spanning the rows of the tables in that block. Example: A with 2 levels,
     * B with 3, 6 tables: for A numRows is 2 and inc 3, so cells at tables 0 and 3 span 3 rows;
     * for B inc is 1, one cell per table. The labels are correct only if the tables are ordered
     * with the first grouping column varying slowest and their count equals the product of the
     * level counts.
     */
    public JPanel createLeftLabels(Hashtable[] conditionTables, Vector groupCols)
    {
        JPanel labelPanel = new LeftLabelPanel(chartBuilder.statsVisible());
        labelPanel.setRequestFocusEnabled(true);
        labelPanel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
        labelPanel.setLayout(new DynamicGridBagLayout());

        // Each label pair fills its outer panel with a 5-pixel margin.
        DynamicGridBagConstraints innerGBC = new DynamicGridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);

        DynamicGridBagConstraints labelPanelConstraints = new DynamicGridBagConstraints();
        labelPanelConstraints.insets = new Insets(1,1,1,1);
        labelPanelConstraints.fill = GridBagConstraints.BOTH;
        labelPanelConstraints.gridwidth = 1;
        labelPanelConstraints.weightx = 1.0;
        labelPanelConstraints.weighty = 1.0;

        int finalNumRows = conditionTables.length;
        leftLabelVector = new Vector(conditionTables.length);
        int numRows = 1;
        int numGroupBy = groupCols.size();
        
        for(int i = 0; i < numGroupBy; i++)
        {
            String curGroupCol = (String) groupCols.elementAt(i);
            
            numRows *= chartBuilder.getLevels(curGroupCol).size();
            
            int inc = finalNumRows / numRows;
            
            labelPanelConstraints.gridheight = inc; 

            for(int j=0,table=0;j<numRows;j++,table+=inc)
            {
                // The level text comes from the first table of the block, where levels[i] is this
                // column's level.
                Hashtable condTable = conditionTables[table];
                
                String[] levels = (String[]) condTable.get("levels");
                
                JPanel innerpanel = new ColorPanel( new GridLayout(2,1), "chartLabelBackgroundColor" );
                
                String variable = " " + (String) groupCols.elementAt(i);
                
                JLabel left = new JLabel(variable + ":");
                left.setFont(sideLabelFont);
                left.setForeground(ColorBroker.getColor("chartLabelConditionedByColor"));
                innerpanel.add(left);
                
                JLabel right = new JLabel(" " + levels[i]);
                right.setFont(sideLabelFont);
                innerpanel.add(right);

                ColumnHeaderPanel outerpanel = chartBuilder.createColumnHeaderPanel();
                outerpanel.setRowSpecifier(condTable, i);
                outerpanel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
                // The border argument is numGroupBy - i, which is largest for the first grouping
                // column.
                outerpanel.setVariableWidthBorder(ColorBroker.getColor("chartLabelBorderColor"), numGroupBy - i);
                // Matches a chart row's height, 160 with statistics or 100 without, less one pixel
                // for the grid gap.
                int height = chartBuilder.statsVisible() ? 160 : 100; 
                height =  height - 1;
                int width = leftLabelColumnWidths[i];
                
                // When the measured widths total under LEFT_LABEL_WIDTH, jbInit widened the
                // column, so the cells stretch to share it. One column takes correctLabelWidth -
                // 3, which is 97 at 100. Two take at least 100/2-2 = 48 each, and three at least
                // 100/3-1 = 32 each. Otherwise the measured width is used.
                if(numGroupBy == 1 && width < LEFT_LABEL_WIDTH)
                    width = correctLabelWidth - 3;
                else
                if(numGroupBy == 2 && leftLabelColumnWidths[0]+leftLabelColumnWidths[1] < LEFT_LABEL_WIDTH)
                {
                    if (leftLabelColumnWidths[i] > correctLabelWidth/2-2)
                    	width = leftLabelColumnWidths[i];
                	else
                    	width = correctLabelWidth/2-2;                    
                }
                else 
                if(numGroupBy == 3 && leftLabelColumnWidths[0]+leftLabelColumnWidths[1]+leftLabelColumnWidths[2] < LEFT_LABEL_WIDTH)
                {
                    if(leftLabelColumnWidths[i] > correctLabelWidth/3-1)
                    	width = leftLabelColumnWidths[i];
                	else
                    	width = correctLabelWidth/3-1;                    	
                }
                
                outerpanel.setPreferredSize(new Dimension(width, height));
                outerpanel.setLayout(new DynamicGridBagLayout());
                outerpanel.add(innerpanel, innerGBC);

                leftLabelVector.add(outerpanel);                
                labelPanelConstraints.gridx = i;
                // gridy is the block's first table index, and gridheight inc makes the cell span
                // the whole block.
                labelPanelConstraints.gridy = table;
                labelPanel.add(outerpanel, labelPanelConstraints);
            }
        }

        return labelPanel;
    }
    
    /**
     * Sets every row label cell to the given row height less one pixel while keeping its current
     * width. Preferred, minimum and actual size are all set so the layout and the current bounds
     * agree, and each cell is then repainted.
     */
    public void resizeLeftLabels(int height)
    {
    	for(int i = 0; i < leftLabelVector.size(); i++)
        {
            ColumnHeaderPanel innermostPanel = (ColumnHeaderPanel) leftLabelVector.elementAt(i);
        	Dimension dim = new Dimension(innermostPanel.getWidth(), height - 1);
            innermostPanel.setPreferredSize(dim);
            innermostPanel.setMinimumSize(dim);
            innermostPanel.setSize(dim);

            innermostPanel.repaint();
        }
    }
    
    /**
     * Scrolls the row labels to vertical offset vpos. Negative offsets are ignored, as is every
     * call when the pane does not exist, which is the case with no grouping columns.
     */
    public void setLeftLabelPanelScrollPos(int vpos)
    {
        if(leftLabelScrollPane !=null && vpos >= 0)
			leftLabelScrollPane.getViewport().setViewPosition(new Point(0, vpos));
    }
    
    /**
     * Scrolls the column headers to horizontal offset hpos, with the same null and negative
     * guards.
     */
    public void setTopLabelPanelScrollPos(int hpos)
    {
    	if(topLabelScrollPane != null && hpos >= 0)
            topLabelScrollPane.getViewport().setViewPosition(new Point(hpos, 0));
    }
    
    /**
     * Estimates each grouping column's label width at 8 pixels per character, stores it in
     * leftLabelColumnWidths and returns the sum plus 2 pixels per column. The column name counts
     * two extra characters for its space and colon, and the wider of name and level gets one more.
     * Example: "Region" (6) with level "Northeast" (9) gives max(8, 9) + 1 = 10 characters, or 80
     * pixels. With no grouping columns it returns 0 and leaves the array unset.
     */
    private int setLeftPanelWidth(Hashtable[] conditionTables, Vector groupCols)
    {
        if(groupCols.size() == 0)
            return 0;
        
        leftLabelColumnWidths = new int[groupCols.size()];
        
        for(int w = 0; w < leftLabelColumnWidths.length; w++)
            leftLabelColumnWidths[w] = 0;
        
        for(int i = 0; i < conditionTables.length; i++)
        {
            Hashtable conditions = conditionTables[i];
            String[] byCols = (String[]) conditions.get("bycols");
            String[] levels = (String[]) conditions.get("levels");
            
            for(int j = 0; j < byCols.length; j++)
            {
                int stringlength = Math.max((byCols[j].length() + 2), (levels[j].length())) + 1;
                stringlength = stringlength * 8;
                
                if(leftLabelColumnWidths[j] < stringlength)
                    leftLabelColumnWidths[j] = stringlength;
            }
        }
        
        int colsize = 0;
        for(int k = 0; k < leftLabelColumnWidths.length; k++)
        {
            colsize += leftLabelColumnWidths[k];
            colsize += 2;
        }

        return colsize;
    }
    
    /**
     * Builds one grid of charts for a single condition table, or for all the data when conditions
     * is null. With conditions, all display columns sit in one row; without, each row holds at
     * most five, so 12 columns give 5 columns and ceil(12/5) = 3 rows. The panel's size uses the
     * frame formula with the screen caps, and createChartPanel copies it to the frame when there
     * are no grouping columns.
     */
    private JPanel getPanelForGroup(Vector displayCols, Hashtable conditions) throws OutOfMemoryError
    {
        boolean anyGroupBy = conditions != null;
        
        int numColumns = anyGroupBy ?
                             displayCols.size() :
                             Math.min(displayCols.size(), 5);

        int numRows = anyGroupBy ?
                             1 :
                             (int) Math.ceil((double) displayCols.size() / numColumns);

        //Determine size of panel
        int frameWidth = numColumns * 104 + correctLabelWidth + HORIZONTAL_WIDTH_BUFFER;

        int height = chartBuilder.statsVisible() ? 160 : 100; 
        int frameHeight = numRows * height + TOP_LABEL_HEIGHT + VERTICAL_HEIGHT_BUFFER;
        
        if(frameHeight > INITIAL_FRAME_HEIGHT)
            frameHeight = INITIAL_FRAME_HEIGHT;
        
        if(frameWidth > INITIAL_FRAME_WIDTH)
            frameWidth = INITIAL_FRAME_WIDTH;
        
        GridLayout gl = new GridLayout(numRows, numColumns);
        JPanel chartRowPanel = new ColorPanel(gl, "chartBackgroundColor");
        chartRowPanel.setRequestFocusEnabled(true);
        gl.setHgap(1);
        chartRowPanel.setLayout(gl);
                          
        for(int i = 0; i < displayCols.size(); i++)
        {
            String colName = (String) displayCols.elementAt(i);
            // Date columns are charted with the continuous chart type.
            boolean isContinuous = chartBuilder.isContinuous(colName) || chartBuilder.isDate(colName); 
            int chartType = isContinuous ? continuousChartType : categoricalChartType;

            chartRowPanel.add(getPanelForCol(conditions, colName, chartType, i, showCountsByPercent));
        }		
        chartRowPanel.setSize(frameWidth, frameHeight);

        return chartRowPanel;
    }

    /**
     * Creates the DataPanel for one column under the given conditions, registers it with the
     * ChartBuilder, and remembers the first panel created in firstSelectedChart. Legends are
     * hidden for columns with more than 20 levels, and the statistics area follows the
     * ChartBuilder's current setting.
     */
    private DataPanel getPanelForCol(Hashtable conditions, String colName, int chartType, int currentChart, boolean showCountPercents) throws OutOfMemoryError
    {
        DataPanel panel;
        
        panel = new DataPanel(colName, conditions, chartBuilder, chartType, currentChart, true, showCountPercents);

        if (chartBuilder.getLevels(colName).size() > 20) 
        {
            panel.showLegend(false);
        }
        
        if(chartBuilder.statsVisible())
            panel.showStatsPanel();
        else
            panel.hideStatsPanel();
        
        chartBuilder.addChart(panel);
        
        if(firstSelectedChart == null)
        	firstSelectedChart = panel;

        return panel;
    }
	
	/**
	 * Reports the frame as able to take keyboard focus.
	 */
	public boolean isFocusTraversable()
    {
        return true;
    }
	
    private void printCharts()
    {
        chartBuilder.printSelectedChart();
    }

    private void saveChartsAs()
    {
        chartBuilder.saveSelectedChart();
    }

	/**
	 * Nothing is done when another owner replaces the clipboard contents.
	 */
	public void lostOwnership(Clipboard c, Transferable t){
       
    }
    
    /**
     * Clipboard wrapper that offers a component as the standard image flavor. MinerApp.getAsJPEG
     * makes the image only when getTransferData is called, not when the wrapper is created.
     */
    public static class JPEGTransferable implements Transferable{

        private DataFlavor jpegFlavor = DataFlavor.imageFlavor;
        private Component comp;
        private DataFlavor[] flavorArray = null;
        
        public JPEGTransferable(Component c){
            comp = c;
            flavorArray = new DataFlavor[]{jpegFlavor};
        }
        
        public DataFlavor[] getTransferDataFlavors(){
            return flavorArray;
        }
        /**
         * Only the image flavor is accepted, and getTransferData throws UnsupportedFlavorException
         * for any other.
         */
        public boolean isDataFlavorSupported(DataFlavor f){
            return f.equals(jpegFlavor);
        }
        
        public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException{
            if (f.equals(DataFlavor.imageFlavor)){
                
                return MinerApp.getAsJPEG(comp);
            }
            throw new UnsupportedFlavorException(f);
        }
    }
    
    /**
     * JPanel whose background is the ColorBroker color for the given key; the label and chart
     * backgrounds use it.
     */
    public class ColorPanel extends JPanel
    {
        public ColorPanel(LayoutManager layout, String backgroundKey)
        {
        	super(layout);
        	setBackground(ColorBroker.getColor(backgroundKey));
        }
    }
    
}
