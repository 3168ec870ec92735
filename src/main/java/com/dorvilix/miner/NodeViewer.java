package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBlobClassHandler;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.controls.SplusWin32Tools;
import com.dorvilix.miner.graphdlg.GraphDialogSetupProvider;
import com.dorvilix.miner.graphdlg.GraphMenu;
import com.dorvilix.miner.tree.gui.ColorBroker;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.SplusWinSessionImpl;
import com.jrefinery.ui.BevelArrowIcon;
import com.jrefinery.ui.JRefineryUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Class used to display the metadata and data for a node's input or output link.
 */
public class NodeViewer extends ModifiableViewerFrame implements
                                  ActionListener,
                                  Printable,
                                  WindowListener,
                                  GraphDialogSetupProvider
{
  /** The node model whose data is displayed in this viewer. */
  private Viewable viewableInterface;

  /** The main background panel containing all the controls for the viewer. */
  private JPanel backgroundPanel = new JPanel();

  /** Gridlike viewer of the data. */
  private GridViewerComposite m_gridViewer;
  private GridDataSource gridData;
  private ContinuousSummaryDataSource contSource;
  private CategoricalSummaryDataSource catSource;
  private StringSummaryDataSource stringSource;
  private DateTimeSummaryDataSource dtSource;
  private BlobSummaryDataSource blobSource;

  /** Array of metaData objects used to describe the data at each input and output port on this node. */
  private XTMetaData[] metaDataArray;

  /** Tabbed pane used to display the data and the summary statistics. */
  private JTabbedPane mainTabPane = new JTabbedPane();

  /** Panel used to display the basic information about the input or output link. */
  private JPanel basicInfoPanel = new JPanel();

  /** Number of decimal places to round all decimal values when displaying them. */
  private int decimalPlaces = 0;

  /** The width of the table which contains the input or output link data. */
  private int tableWidth = 390;

  /** The height of the table which contains the input or output link data. */
  private int tableHeight = 400;

  /** Extra width to allow for borders when sizing the main window. */
  private int frameExtraWidth = 75;

  /** Extra height to allow for borders when sizing the main window. */
  private int frameExtraHeight = 92;

  /** The unique id of the node to which this viewer is associated. */
  private int nodeId = 0;

  /** The default title string for the data tab. This is usually the word "Data". */
  private String dataTabDefaultTitleString = null;

  private int titleStringLength = 0;

  /** If true, this viewer is associated with an input link of a node. */
  private boolean isInput = false;

  public static Font levelFont = new Font("Courier" , Font.PLAIN, 12);
  /** Height of each table row. */
  public int CELL_HEIGHT = GridViewerComposite.CELL_HEIGHT;

  /** Last selected index for the tabbed pane. */
  private int lastSelectedIndex = 0;

  /** The popup menu to display distribution chart for continuous/categorical summary statistics. */
  private JPopupMenu popup;

  /** Static string used as the action command to show the selected chart(s). */
  public static final String SHOW_CHARTS_ACTION_COMMAND = "SHOWCHARTS";

  /** Static string used as the action command to export the counts for a categorical value to a file. */
  public static final String EXPORT_COUNTS_ACTION_COMMAND = "EXPORTCOUNTS";

  /** The title of the window. (as given in the title bar) */
  private String title;

  /** The port whose data is currently being displayed. */
  private int currentPort = 0;

  /** Tab selection listener for this viewer. */
  private TabSelectionListener tabListener;

  /** The skeletal table containing the continuous summary statistics. */
  private JTable contTable;

  /** The skeletal table containing the categorical summary statistics. */
  private JTable catTable;

  /** The skeletal table containing the string summary statistics. */
  private JTable stringTable;

  /** The skeletal table containing the date time summary statistics. */
  private JTable dtTable;

  /** The skeletal table containing the blob summary statistics. */
  private JTable blobTable;

  /** The sorter class associated to the continuous summary statistics. */
  private GridViewerSorter contSorter;

  /** The sorter class associated to the categorical summary statistics. */
  private GridViewerSorter catSorter;

  /** The sorter class associated to the string summary statistics. */
  private GridViewerSorter stringSorter;

  /** The sorter class associated to the date time summary statistics. */
  private GridViewerSorter dtSorter;

  /** The sorter class associated to the blob summary statistics. */
  private GridViewerSorter blobSorter;

  /** The worksheet id under which the engine computations are performed. */
  private String worksheetID = "";

  /** The node id, also under which the engine performs computations. */
  private String nodeID = "";

  /** The node viewer id, also under which the engine computations are performed. */
  private int viewerID = 0;

  /** The text used to display the co-levels in the categorical tab with a selected categorical variable. */
  private String levelText = "";

  /** Used in interaction with the layout manager for the data panel. */
  private GridBagConstraints dataConstraints = null;

  /** The column names displayed when the chart display is requested. */
  private Vector displayColumns = null;

  /** Class used to create the charts by communicating with the engine. */
  private ChartBuilder chartBuilder = null;

  private String updateTitle = "";

  /** Reference to the old cursor. */
  private Cursor oldCursor = null;

  /** The thread requesting the chart statistics from the engine. */
  private Thread updater = null;

  /** Cell renderer for the right-justified columns of the summary tables. */
  public DefaultTableCellRenderer rightJustifyCellRenderer = null;

  private boolean isStringLeftAligned = false;

  // Printing
  boolean      myPrintBegun         = false;
  Dimension    myPrintDocSize       = null;
  Point        myPrintDocTopLeft    = null;
  Rectangle2D.Double myPrintPageRect      = null;
  int          myPrintNumPagesAcross = 1;
  int          myPrintNumPagesDown   = 1;
  double       myPrintHorizScale    = 1.0;
  double       myPrintVertScale     = 1.0;

  private int m_hwnd = 0;

  // Menubar
  private JMenuBar   menuBar        = new JMenuBar();
  // File
  private JMenu      fileMenu       = new JMenu();
  private JMenuItem  fileMenuExit   = new JMenuItem();
  private JMenuItem  fileMenuSave   = new JMenuItem(); // save the output as ASCII
  private JMenuItem  fileMenuPrint  = new JMenuItem();
  private JMenuItem  fileMenuPrintPreview  = new JMenuItem();
  private JMenuItem  viewMenuOutputSummary  = new JMenuItem(); // View output summary
  // Help
  private JMenu      helpMenu       = new JMenu();
  private JMenuItem  helpMenuUserGuide = new JMenuItem();
  // Edit
  private JMenu      editMenu       = new JMenu();
  private JMenu      viewMenu       = new JMenu();
  // Chart menu
  private JMenuItem  viewChartsMenuItem = new JMenuItem();
  private JMenu      roundingMenu   = new JMenu();
  private JRadioButtonMenuItem menuItem = null;
  private JMenuItem  exportCountsMenuItem = null;
  private JMenuItem  showChartMenuItem = null;

  // Bevel icons.
  public static BevelArrowIcon downIcon = new BevelArrowIcon(
                                   1, false, true);
  public static BevelArrowIcon upIcon = new BevelArrowIcon(
                                   0, false, true);

  /**
   * Constructs a NodeViewer object consisting of the metadata on all
   * the input and output links for a given node.
   * <p>
   * @param title the name of the node whose metadata is being displayed.
   * @param id the node id number of the node whose metadata is being displayed.
   * @param model the node model whose data is displayed.
   * @param dataArray references to all the metadata.
   * @param inputPort if <b>true</b>, the input links are displayed, otherwise the outputs.
   * @param initialPortNumber the port displayed first.
   */
  public NodeViewer(String title, int id, Viewable model, XTMetaData[] dataArray,
                    boolean inputPort, int initialPortNumber)
  {
    // The title prefix comes from a BDL-specific resource key when running in BDL.
    super(MinerApp.getText((MinerApp.isInBDL() ? "NodeViewer_title_bdl" : "NodeViewer_title")) +
          " " + title);
    this.title = title;
    this.nodeId = id;
    this.metaDataArray = dataArray;
    this.viewableInterface   = model;
    this.isInput = inputPort;
    // This comes from the worksheet setting. Values from 1 to 6 preselect a rounding item and
    // negative values select "no rounding". With 0, no item is selected and the sources start
    // unrounded.
    decimalPlaces = MinerApp.getWorksheetPropertiesManager().getNumDigitsInViewers();
    setIconImage(MinerApp.getResourceManager().
                 getImage( (MinerApp.isInBDL() ? "app.gif" : "minerapp.gif") ));
    dataTabDefaultTitleString = MinerApp.getText("NodeViewer_data_tab");
    popup = createPopupMenu();
    if (rightJustifyCellRenderer==null)
    {
      rightJustifyCellRenderer = new DefaultTableCellRenderer();
      rightJustifyCellRenderer.setHorizontalAlignment(JLabel.RIGHT);
    }

    // Registers first so viewerID is set before any chart request uses it.
    viewerID = MinerApp.registerNodeViewer(this);
    try
    {
      this.worksheetID = MinerApp.getCurrentWorksheetID();
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    } // end of try catch
    this.nodeID = Integer.toString(id);
    // A failure while building the menus or the first port is only printed. The frame is still
    // sized and positioned.
    try {
      jbInit();
      showPort(initialPortNumber,true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    setLocation(MinerApp.getNextWindowLocation());
    // The width allows about one sort icon per summary column. With a 10 pixel icon this is 390 +
    // 75 + 70 = 535; the height is 400 + 92 = 492.
    setSize(tableWidth + frameExtraWidth + 7*downIcon.getIconWidth(),
                             tableHeight + frameExtraHeight);
    // Escape is bound on the menu bar with WHEN_IN_FOCUSED_WINDOW, so it closes the viewer from
    // any focused child.
    ActionListener cancelListener = new ActionListener () {
          public void actionPerformed (ActionEvent actionEvent) {
          	exit();
          }
        };
    getJMenuBar ().registerKeyboardAction (cancelListener,
	    KeyStroke.getKeyStroke ("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

    addWindowListener(this);
  }

  private void setStringAlignment(boolean left)
  {
        isStringLeftAligned = left;
        m_gridViewer.gridViewerModel.setStringLeftAlignment(m_gridViewer.gridViewerTable,
                                                            isStringLeftAligned);
  }

  /**
   * Component initialization.
   */
  private void jbInit() throws Exception
  {
    // Input viewers list the node's input links and output viewers list its outputs. One radio
    // item is created per port.
    int numPorts = isInput ?
                   viewableInterface.getNumInputLinks() :
                   viewableInterface.getNumOutputs();

    // Add the output menu items
    String filemenu = MinerApp.getText("NodeViewer_fileMenu");
    fileMenu.setText(filemenu);
    fileMenu.setMnemonic('F');
    String fileexit = MinerApp.getText("NodeViewer_fileExitMenu");
    fileMenuExit.setText(fileexit);
    fileMenuExit.setMnemonic('X');
    fileMenuExit.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                         setVisible(false);
                         exit();
                        }
                       });
    String filesave = MinerApp.getText("NodeViewer_fileSaveMenu");
    fileMenuSave.setText(filesave);
    fileMenuSave.setMnemonic('S');
    fileMenuSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                      InputEvent.CTRL_MASK));
    fileMenuSave.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        saveAs(null);
    }});
    String fileprint = MinerApp.getText("NodeViewer_filePrintMenu");
    fileMenuPrint.setText(fileprint);
    fileMenuPrint.setMnemonic('P');
    fileMenuPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                      InputEvent.CTRL_MASK));
    fileMenuPrint.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        print();
    }});
    String fileprintpreview = MinerApp.getText("NodeViewer_filePrintPreviewMenu");
    fileMenuPrintPreview.setText(fileprintpreview);
    fileMenuPrintPreview.setMnemonic('R');
    fileMenuPrintPreview.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                      InputEvent.CTRL_MASK));
    fileMenuPrintPreview.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        printPreview();
    }});

    viewMenuOutputSummary.setText(MinerApp.getText("NodeViewer_" +
                                                   "viewOutputSummary"));
    viewMenuOutputSummary.setMnemonic('M');
    viewMenuOutputSummary.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        // Despite its name, this counts the metadata entries for whichever side is shown. A single
        // entry is written without a per-port heading.
        int numOutputs = metaDataArray.length;
        StringBuffer htmlBuf = new StringBuffer();

        // Create HTML text
        String colInfo = MinerApp.getText("NodeViewer_columnInformation");
        htmlBuf.append("<HTML>\n");
        htmlBuf.append(HtmlFrame.getHtmlHead(colInfo + ": " + title));
        htmlBuf.append("<BODY>\n<DIV>\n<H1>\n" + colInfo + ": " +
                       title + "\n</H1>\n</DIV>\n");
        if (numOutputs==1)
        {
          htmlBuf.append(metaDataArray[0].
                         getHtmlString(XMLTree.META_DATA_XSL_FILE));
        }
        else
        {
          String io = (isInput ?
                       MinerApp.getText("NodeViewer_inputText") :
                       MinerApp.getText("NodeViewer_outputText")) + " ";
          for (int i=0; i<numOutputs; i++)
          {
            // Port headings are numbered from 1, for example "Output 2 of 3".
            htmlBuf.append("<DIV>\n<H2>\n" + io + (i+1) + " of " + numOutputs +
                           "\n</H2>\n</DIV>\n");
            htmlBuf.append(metaDataArray[i].
                           getHtmlString(XMLTree.META_DATA_XSL_FILE));
          }
        }
        htmlBuf.append("\n</BODY>\n</HTML>\n");

        // Display HTML text
        new HtmlFrame(htmlBuf.toString());
      }});


    editMenu.setText(MinerApp.getText("NodeViewer_editMenu"));
    editMenu.setMnemonic('E');
    editMenu.setEnabled(false);

    // Help
    String help = MinerApp.getText("NodeViewer_helpMenu");
    helpMenu.setText(help);
    helpMenu.setMnemonic('H');
    String helpsystem = MinerApp.getText("NodeViewer_helpSystemMenu");
    helpMenuUserGuide.setText(helpsystem);
    helpMenuUserGuide.setMnemonic('C');
    helpMenuUserGuide.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));
    helpMenuUserGuide.addActionListener(new ActionListener() {
                     public void actionPerformed(ActionEvent e) {
                       // The help system is used except in BDL on non-Windows systems with an
                       // engine query handler. In that case help is requested from the engine.
                       if (MinerApp.isWindowsOS() || !MinerApp.isInBDL()
                           || SplusSystem.getEngineQueryHandler() == null)
                       {
                         MinerApp.getHelpManager().showContents();
                         MinerApp.getHelpManager().showTopic("Node_Viewer");
                       } else
                         SplusSystem.getEngineQueryHandler().
                           processDataQuery("help(bd.data.viewer)");
                     }});

    // view menu
    String viewmenu = MinerApp.getText("NodeViewer_viewMenu");
    viewMenu.setText(viewmenu);
    viewMenu.setMnemonic('V');
    // round down to num decimals
    ButtonGroup group = new ButtonGroup();
    AppAction action = null;
    roundingMenu.setText(MinerApp.getText("NodeViewer_roundingMenu"));
    roundingMenu.setMnemonic('o');
    action = new AppAction(MinerApp.getText("NodeViewer_no_rounding")) {
        public void actionPerformed(ActionEvent e) {
          setRounding(true,-1);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    roundingMenu.add(menuItem);
    if (decimalPlaces<0) menuItem.setSelected(true);
    group.add(menuItem);
    action = new AppAction(MinerApp.getText("NodeViewer_1_decimal_place")) {
        public void actionPerformed(ActionEvent e) {
          setRounding(true,1);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    roundingMenu.add(menuItem);
    if (decimalPlaces==1) menuItem.setSelected(true);
    group.add(menuItem);
    action = new AppAction(MinerApp.getText("NodeViewer_2_decimal_places")) {
        public void actionPerformed(ActionEvent e) {
          setRounding(true,2);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    if (decimalPlaces==2) menuItem.setSelected(true);
    roundingMenu.add(menuItem);
    group.add(menuItem);

    action = new AppAction(MinerApp.getText("NodeViewer_3_decimal_places")) {
        public void actionPerformed(ActionEvent e) {
          setRounding(true,3);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    roundingMenu.add(menuItem);
    if (decimalPlaces==3) menuItem.setSelected(true);
    group.add(menuItem);

    action = new AppAction(MinerApp.getText("NodeViewer_4_decimal_places")) {
        public void actionPerformed(ActionEvent e) {
          setRounding(true,4);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    roundingMenu.add(menuItem);
    if (decimalPlaces==4) menuItem.setSelected(true);
    group.add(menuItem);

    action = new AppAction(MinerApp.getText("NodeViewer_5_decimal_places")) {
        public void actionPerformed(ActionEvent e) {
          setRounding(true,5);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    roundingMenu.add(menuItem);
    if (decimalPlaces==5) menuItem.setSelected(true);
    group.add(menuItem);

    action = new AppAction(MinerApp.getText("NodeViewer_6_decimal_places")) {
        public void actionPerformed(ActionEvent e) {
          setRounding(true,6);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    roundingMenu.add(menuItem);
    if (decimalPlaces==6) menuItem.setSelected(true);
    group.add(menuItem);

    roundingMenu.addSeparator();

    ButtonGroup leftRightGroup = new ButtonGroup();
    action = new AppAction(MinerApp.getText("NodeViewer_left_align_text")) {
        public void actionPerformed(ActionEvent e) {
          setStringAlignment(true);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    leftRightGroup.add(menuItem);
    roundingMenu.add(menuItem);
    boolean isleft = MinerApp.getWorksheetPropertiesManager().
                     getStringLeftAlignment();
    if (isleft) menuItem.setSelected(true);
    action = new AppAction(MinerApp.getText("NodeViewer_right_align_text")) {
        public void actionPerformed(ActionEvent e) {
          setStringAlignment(false);
        }
      };
    menuItem = new JRadioButtonMenuItem(action);
    leftRightGroup.add(menuItem);
    roundingMenu.add(menuItem);
    if (!isleft) menuItem.setSelected(true);

    // For multiple inputs(outputs), add a radiobutton for each one so the
    // user can toggle which input (output) to display
    ButtonGroup bg = new ButtonGroup();
    for (int i=0; i<numPorts; i++)
    {
      String toolTip = viewableInterface.getPortToolTip(isInput, i);
      // The first port's item starts selected, whatever initialPortNumber is. The constructor's
      // showPort call then selects the right one.
      JRadioButtonMenuItem port = new JRadioButtonMenuItem(toolTip, (i==0));
      bg.add(port);
      // The action command carries the port index, and PortListener parses it back.
      port.setActionCommand(Integer.toString(i));
      port.addActionListener(new PortListener());
      viewMenu.add(port);
    }
    fileMenu.add(fileMenuSave);
    fileMenu.add(viewMenuOutputSummary);
    fileMenu.add(fileMenuPrintPreview);
    fileMenu.add(fileMenuPrint);
    fileMenu.add(fileMenuExit);

    viewMenu.addSeparator();
    viewMenu.add(viewMenuOutputSummary);

    helpMenu.add(helpMenuUserGuide);

    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    // The port-choosing view menu and the chart menu are left out of the menu bar in BDL.
    if (!MinerApp.isInBDL())
    {
      menuBar.add(viewMenu);
    }
    menuBar.add(roundingMenu);

    // Chart menu
    JMenu graphMenu = new GraphMenu(this);
    String viewcharts = MinerApp.getText("NodeViewer_viewChartsMenu");
    viewChartsMenuItem.setText(viewcharts);
    viewChartsMenuItem.setEnabled(false);
    viewChartsMenuItem.setMnemonic('C');
    viewChartsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                      InputEvent.CTRL_MASK));
    viewChartsMenuItem.setActionCommand(SHOW_CHARTS_ACTION_COMMAND);
    viewChartsMenuItem.addActionListener(this);
    // The chart item goes at the top of the graph menu, with a separator below it.
    graphMenu.insert(viewChartsMenuItem, 0);
    graphMenu.insertSeparator(1);
    if (!MinerApp.isInBDL())
    {
      menuBar.add(graphMenu);
    }
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);

    // Create all the components
    getContentPane().add(backgroundPanel, BorderLayout.CENTER);
    backgroundPanel.setLayout(new GridBagLayout());
    backgroundPanel.setBackground(ColorBroker.
                                  getColor("chartLabelBackgroundColor"));

    assemblePanels();
  }

  public void windowActivated(WindowEvent e)
  {
  }
  public void windowClosed(WindowEvent e)
  {
  }
  /**
   * Closing from the window frame runs the full exit only in BDL. The Exit menu item and the
   * Escape key call exit in every mode.
   */
  public void windowClosing(WindowEvent e)
  {
    if (MinerApp.isInBDL())
    {
      exit();
    }
  }
  public void windowDeactivated(WindowEvent e)
  {
  }
  public void windowDeiconified(WindowEvent e)
  {
  }
  public void windowIconified(WindowEvent e)
  {
  }
  public void windowOpened(WindowEvent e)
  {
  }

  /**
   * Reads the title before showing the window and writes it back afterwards, around the native
   * handle registration used in BDL on Windows. Errors from that native step are ignored so the
   * window still shows.
   */
  public void show()
  {
    super.show();
    String title = getTitle();
    try
    {
      if (MinerApp.isInBDL() && MinerApp.isWindowsOS())
      {
        m_hwnd = com.dorvilix.controls.SplusWin32Tools.getHwnd(this);
        com.dorvilix.splus.SplusWinSessionImpl.setDialogRegister(m_hwnd, true);
      }
    }
    catch (Throwable exc)
    {}
    setTitle(title);
  }

  /**
   * Rebuilds every tab for the new port. The old listener is detached before the panels are
   * rebuilt so the removal cannot fire it against stale state. Because createTabPane restores the
   * last selected index without firing an event, the listener is then called by hand so the data
   * tab loads its grid.
   */
  public void showPort(int portNum, boolean changeMenuItem)
  {
    if (changeMenuItem)
    {
      // Port items are added to the view menu before its separator, so item index equals port
      // index. The caller passes false when the click itself came from that menu item.
      JMenuItem mi = viewMenu.getItem(portNum);
      mi.setSelected(true);
    }
    currentPort = portNum;
    mainTabPane.removeAll();
    mainTabPane.removeChangeListener(getTabListener());
    backgroundPanel.remove(mainTabPane);
    backgroundPanel.remove(basicInfoPanel);
    assemblePanels();
    // fire change event manually to force trigger updates on the
    // view for the Data Tab
    getTabListener().stateChanged(null);
    viewChartsMenuItem.setEnabled(false);
    showChartMenuItem.setEnabled(false);
    repaintViewer();
  }

  private void assemblePanels()
  {
    mainTabPane = createTabPane();
    basicInfoPanel = createBasicInfoPanel(currentPort);

    /* Set up the layout for the NodeViewer frame */
    GridBagConstraints c = new GridBagConstraints();
    // The tab pane takes two grid rows and all spare height. The info panel sits below it at row 2
    // with weighty 0, so it keeps its preferred height.
    c.insets = new Insets(10,5,10,5);
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1;
    c.weighty = 1;
    c.gridheight = 2;
    backgroundPanel.add(mainTabPane,c);
    c.gridy = 2;
    c.gridheight = 1;
    c.weighty = 0;
    backgroundPanel.add(basicInfoPanel,c);
  }

  /**
   * Changes all the continuous and categorical panels to have rounding or not
   * based upon the desired parameters passed into this method.
   * <p>
   * @param rounding <b>true</b> if rounding, <b>false</b> otherwise. If rounding
   * is being turned off, the second argument here makes no difference.
   * @param decimalPlaces the number of decimal places to round to for each value.
   */
  private void setRounding(boolean rounding, int decimalPlaces)
  {
    // Updates each source that has been built, then refreshes the grid so cached cells are
    // formatted again. Blob sources are not updated here.
    this.decimalPlaces = decimalPlaces;
    if (contSource!=null)
      contSource.setRounding(rounding,decimalPlaces);
    if (catSource!=null)
      catSource.setRounding(rounding,decimalPlaces);
    if (stringSource!=null)
      stringSource.setRounding(rounding,decimalPlaces);
    if (dtSource!=null)
      dtSource.setRounding(rounding,decimalPlaces);
    if (gridData!=null)
      gridData.setRounding(rounding,decimalPlaces);
    if (m_gridViewer!=null)
      m_gridViewer.forceRefresh();
    repaint();
  }

  /**
   * Sets the edit menu item to contain the possible actions that can be performed on a table.
   * <p>
   * @param gridViewer the grid viewer to which these actions correspond to.
   */
  private void setEditMenuItems(GridViewerComposite gridViewer)
  {
    if (editMenu.getItemCount()>0)
      editMenu.removeAll();
    // The menu is emptied first so repeated data-tab selections do not pile up duplicate items.
    JMenuItem item1 = new JMenuItem(gridViewer.getScrollToCellAction(this));
    item1.setMnemonic('S');
    editMenu.add(item1);
    JMenuItem item2 = new JMenuItem(m_gridViewer.getSelectAllAction());
    item2.setMnemonic('A');
    editMenu.add(item2);
    JMenuItem item3 = new JMenuItem(m_gridViewer.getCopyAction());
    item3.setMnemonic('C');
    editMenu.add(item3);
    editMenu.setEnabled(true);
  }

  private void removeEditMenuItems()
  {
    editMenu.removeAll();
    editMenu.setEnabled(false);
  }

  private void setSaveMenuItems(boolean enable)
  {
    fileMenuSave.setEnabled(enable);
  }

  /**
   * Create the tabbed pane which contains all the data about the metadata
   * being displayed in the UI.
   * <p>
   * @return reference to the JTabbedPane created.
   */
  public JTabbedPane createTabPane()
  {
    JTabbedPane pane = new JTabbedPane();
    JPanel panel = new JPanel();
    panel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));

    // Set up the tabbed pane
    pane.addTab(MinerApp.getText("NodeViewer_data_tab"), panel);

    JPanel continuousPanel = getContinuousPanel();
    pane.addTab(MinerApp.getText((MinerApp.isInBDL() ?
                                 "NodeViewer_cont_summary_stats_bdl" :
                                 "NodeViewer_cont_summary_stats")),
                      continuousPanel);

    JPanel categoricalPanel = getCategoricalPanel();
    pane.addTab(MinerApp.getText((MinerApp.isInBDL() ?
                                 "NodeViewer_cat_summary_stats_bdl" :
                                 "NodeViewer_cat_summary_stats")),
                      categoricalPanel);

    JPanel stringPanel = getStringPanel();
    pane.addTab(MinerApp.getText("NodeViewer_string_summary_stats"),
                                 stringPanel);

    JPanel dtPanel = getDateTimePanel();
    pane.addTab(MinerApp.getText("NodeViewer_datetime_summary_stats"),
                                 dtPanel);

    if (!MinerApp.isInBDL())
    {
      JPanel blobPanel = getBlobPanel();
      pane.addTab(MinerApp.getText("NodeViewer_other_summary_stats"),
                                   blobPanel);
    }

    // Restores the tab that was open before a port switch. The listener is attached afterwards, so
    // this selection does not fire it.
    pane.setSelectedIndex(lastSelectedIndex);
    tabListener = new TabSelectionListener(pane);
    pane.addChangeListener(tabListener);
    return pane;
  }

  /**
   * Used to create the continuous summary panel displayed in the mainTabPane object.
   * This method will create the panel with all the summary statistics
   * and returns the reference to the panel so created.
   */
  private JPanel getContinuousPanel()
  {
    JPanel continuousPanel = new JPanel();
    continuousPanel.setBackground(ColorBroker.
                                  getColor("chartLabelBackgroundColor"));
    continuousPanel.setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(5,0,0,0);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1; c.weighty = 1;

    // Create the summary statistics table to display the results
    contSource = new ContinuousSummaryDataSource(metaDataArray[currentPort]);
    // Rounding is turned on only for a positive place count. Zero or a negative setting leaves the
    // cells unformatted at first.
    if (decimalPlaces>0)
    {
      contSource.setRounding(true, decimalPlaces);
    }
    else
    {
      contSource.setRounding(false);
    }
    // GridViewerSorter receives an int row count; summary tables have one row per variable.
    contSorter = new GridViewerSorter( (int)contSource.getTotalRows(),
                                       contSource.getTotalColumns(), contSource );
    contTable = new JTable(contSorter);
    contTable.setRowHeight(CELL_HEIGHT);


    contTable.getTableHeader().setReorderingAllowed(false);

    int columnCount = contSorter.getColumnCount();
    // Column 0 is the ordinal, column 1 the name, and the remaining statistic columns are
    // right-aligned. Each width allows room for the sort arrow icon.
    for( int i=0;
         i < columnCount;
         i++ ) {
      TableColumn column = contTable.getColumn( contTable.getColumnName( i ) );
      switch( i ) {
        case 0:
          column.setPreferredWidth( 30+downIcon.getIconWidth());
          break;
        case 1:
          column.setPreferredWidth( 90+downIcon.getIconWidth());
          break;
        default:
          column.setPreferredWidth( 60+downIcon.getIconWidth());
          column.setCellRenderer(rightJustifyCellRenderer);
          break;
      } // End of switch ()
    } // End of for ()
    // Auto resize is off so the preferred widths hold and a horizontal scrollbar appears instead
    // of squeezing columns.
    contTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    addMouseListenerToHeaderInTable(contTable, contSorter);

    contTable.setPreferredScrollableViewportSize(new Dimension(300, 300));

    JScrollPane scrollPane = new JScrollPane(contTable);
    scrollPane.setViewportBorder(null);
    scrollPane.getViewport().setBackground(ColorBroker.
                                           getColor("chartLabelBackgroundColor"));

    continuousPanel.add(scrollPane,c);
    contTable.addMouseListener(new MouseListener()
    {
        public void mouseEntered(MouseEvent e)
        {
        }
        public void mouseExited(MouseEvent e)
        {
        }
        // A click refreshes the chart items and may open the popup. A release only refreshes the
        // items, which covers drag selections.
        public void mouseClicked(MouseEvent e)
        {
          updateChartMenuState(contTable,e,false,true);
        }
        public void mousePressed(MouseEvent e)
        {
        }
        public void mouseReleased(MouseEvent e)
        {
          updateChartMenuState(contTable,e,false,false);
        }
    });
    return continuousPanel;
  }

  public void updateChartMenuState(JTable table,
                                   MouseEvent e,
                                   boolean categorical,
                                   boolean menu)
  {
    // Chart items need at least one selected row and no running chart request. Export needs a
    // selected row and is allowed only for the categorical table. The popup opens only on a click
    // with a button other than the first.
    int[] rows = table.getSelectedRows();
    boolean enable = (rows!=null && rows.length > 0);
    boolean isRunning = (updater == null ? false : updater.isAlive());
    viewChartsMenuItem.setEnabled(enable && (!isRunning));
    showChartMenuItem.setEnabled(enable && (!isRunning));
    exportCountsMenuItem.setEnabled(categorical && enable);
    if (menu && e.getButton()!=MouseEvent.BUTTON1 && popup!=null)
    {
      popup.show(table,e.getX(),e.getY());
    }
  }
  /**
   * Used to create the categorical summary panel displayed in the mainTabPane object.
   * This method will create the panel with all the summary statistics
   * and returns the reference to the panel so created.
   */
  private JPanel getCategoricalPanel()
  {
    JPanel categoricalPanel = new JPanel();
    categoricalPanel.setBackground(ColorBroker.
                                   getColor("chartLabelBackgroundColor"));
    categoricalPanel.setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(5,5,5,5);
    c.gridy = 0;
    c.gridwidth = 1;
    c.weightx = 0; c.weighty = 0;

    // Add the level display section to the tab.
    JPanel levelPanel = new JPanel(new BorderLayout());
    levelPanel.setBackground(ColorBroker.
                                       getColor("chartLabelBackgroundColor"));
    JTextArea levelTextArea = new JTextArea();
    levelTextArea.setEditable(false);
    levelTextArea.setFont(levelFont);
    JScrollPane levelTextScrollPane = new JScrollPane(levelTextArea);
    levelTextScrollPane.setPreferredSize(new Dimension(200,50));
    levelTextScrollPane.setMaximumSize(new Dimension(200,50));
    levelTextScrollPane.setMinimumSize(new Dimension(200,50));
    levelTextScrollPane.setViewportBorder(null);
    JLabel levelLabel = new JLabel(MinerApp.getText("NodeViewer_level_text"));
    levelLabel.setBackground(ColorBroker.
        getColor("chartLabelBackgroundColor"));
    levelPanel.add(levelLabel, BorderLayout.NORTH);
    levelPanel.add(levelTextScrollPane, BorderLayout.CENTER);
    categoricalPanel.add(levelPanel, c);

    // Create the categorical summary statistics table to display the results
    catSource = new CategoricalSummaryDataSource(metaDataArray[currentPort]);
    if (decimalPlaces>0)
    {
      catSource.setRounding(true, decimalPlaces);
    }
    else
    {
      catSource.setRounding(false);
    }
    catSorter = new GridViewerSorter((int)catSource.getTotalRows(),
                                     catSource.getTotalColumns(), catSource);
    catTable = new JTable(catSorter);
    catTable.setRowHeight(CELL_HEIGHT);
    catTable.getTableHeader().setReorderingAllowed(false);

    int columnCount = catSorter.getColumnCount();
    for( int i=0;
         i < columnCount;
         i++ ) {
      TableColumn column = catTable.getColumn( catTable.getColumnName( i ) );
      switch( i ) {
        case 0:
          column.setPreferredWidth( 30 + downIcon.getIconWidth());
          break;
        case 1:
          column.setPreferredWidth( 120+downIcon.getIconWidth() );
          break;
        case 2:
          column.setPreferredWidth( 80 + downIcon.getIconWidth());
          column.setCellRenderer(rightJustifyCellRenderer);
          break;
        case 3:
          column.setPreferredWidth( 120+downIcon.getIconWidth());
          column.setCellRenderer(rightJustifyCellRenderer);
          break;
        default:
          column.setPreferredWidth( 60 + downIcon.getIconWidth());
          column.setCellRenderer(rightJustifyCellRenderer);
          break;
      } // End of switch ()
    } // End of for ()
    catTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    addMouseListenerToHeaderInTable(catTable, catSorter);

    ListSelectionModel rowSM = catTable.getSelectionModel();
    // The listener fills the level text area from the metadata of the port shown when the panel
    // was built.
    rowSM.addListSelectionListener(new SummaryListSelectionListener(catTable,
                                       levelTextArea, metaDataArray[currentPort]));

    catTable.setPreferredScrollableViewportSize(new Dimension(300, 300));
    //Create the scroll pane and add the table to it.
    JScrollPane scrollPane2 = new JScrollPane( catTable );
    scrollPane2.getViewport().setBackground(ColorBroker.
                                           getColor("chartLabelBackgroundColor"));

    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(5,5,5,5);
    c.gridx = 0;
    c.gridy = 1;
    // The table spans two columns under the level box and takes all spare space.
    c.gridwidth = 2;
    c.weighty = 1; c.weightx = 1;
    categoricalPanel.add(scrollPane2,c);
    catTable.addMouseListener(new MouseListener()
    {
        public void mouseEntered(MouseEvent e)
        {
        }
        public void mouseExited(MouseEvent e)
        {
        }
        public void mouseClicked(MouseEvent e)
        {
          updateChartMenuState(catTable,e,true,true);
        }
        public void mousePressed(MouseEvent e)
        {
        }
        public void mouseReleased(MouseEvent e)
        {
          updateChartMenuState(catTable,e,true,false);
        }
    });
    return categoricalPanel;
  }


  /**
   * Used to create the string summary panel displayed in the mainTabPane object.
   * This method will create the panel with all the summary statistics
   * and returns the reference to the panel so created.
   */
  private JPanel getStringPanel()
  {
    JPanel stringPanel = new JPanel();
    stringPanel.setBackground(ColorBroker.
                                  getColor("chartLabelBackgroundColor"));
    stringPanel.setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(5,0,0,0);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1; c.weighty = 1;

    // Create the summary statistics table to display the results
    stringSource = new StringSummaryDataSource(metaDataArray[currentPort]);
    if (decimalPlaces>0)
    {
      stringSource.setRounding(true, decimalPlaces);
    }
    else
    {
      stringSource.setRounding(false);
    }
    stringSorter = new GridViewerSorter((int)stringSource.getTotalRows(),
                                     stringSource.getTotalColumns(),
                                     stringSource);
    stringTable = new JTable(stringSorter);
    stringTable.setRowHeight(CELL_HEIGHT);
    stringTable.getTableHeader().setReorderingAllowed(false);

    int columnCount = stringSorter.getColumnCount();
    for( int i=0;
         i < columnCount;
         i++ ) {
      TableColumn column = stringTable.getColumn( stringTable.getColumnName( i ) );
      switch( i ) {
        case 0:
          column.setPreferredWidth( 30 + downIcon.getIconWidth());
          break;
        case 1:
          column.setPreferredWidth( 160 + downIcon.getIconWidth());
          break;
        default:
          column.setPreferredWidth( 60 + downIcon.getIconWidth());
          column.setCellRenderer(rightJustifyCellRenderer);
          break;
      } // End of switch ()
    } // End of for ()
    stringTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    addMouseListenerToHeaderInTable(stringTable, stringSorter);

    stringTable.setPreferredScrollableViewportSize(new Dimension(300, 300));

    JScrollPane stringScrollPane = new JScrollPane(stringTable);
    stringScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
    stringScrollPane.getViewport().setBackground(ColorBroker.
                                           getColor("chartLabelBackgroundColor"));
    stringScrollPane.setViewportBorder(null);
    stringPanel.add(stringScrollPane,c);
    return stringPanel;
  }


  /**
   * Used to create the date time summary panel displayed in the
   * mainTabPane object.
   * This method will create the panel with all the summary statistics and
   * returns the reference to the panel so created.
   */
  private JPanel getDateTimePanel()
  {
    JPanel dtPanel = new JPanel();
    dtPanel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
    dtPanel.setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(5, 0, 0, 0);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;

    // Create the summary statistics table to display the results
    dtSource = new DateTimeSummaryDataSource(metaDataArray[currentPort]);
    if (decimalPlaces>0) {
      dtSource.setRounding(true, decimalPlaces);
    } else {
      dtSource.setRounding(false);
    }
    dtSorter = new GridViewerSorter((int)dtSource.getTotalRows(),
                                     dtSource.getTotalColumns(), dtSource);
    dtTable = new JTable(dtSorter);
    dtTable.setRowHeight(CELL_HEIGHT);
    dtTable.getTableHeader().setReorderingAllowed(false);

    int columnCount = dtSorter.getColumnCount();
    for( int i=0;
         i < columnCount;
         i++ ) {
      TableColumn column = dtTable.getColumn( dtTable.getColumnName( i ) );
      switch( i ) {
        case 0:
          column.setPreferredWidth( 30 + downIcon.getIconWidth());
          break;
        case 1:
          column.setPreferredWidth( 110 + downIcon.getIconWidth());
          break;
        case 2:
        case 3:
          column.setPreferredWidth( 110 + downIcon.getIconWidth());
          break;
        default:
          column.setPreferredWidth( 60 + downIcon.getIconWidth());
          column.setCellRenderer(rightJustifyCellRenderer);
          break;
      } // End of switch ()
    } // End of for ()
    dtTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    addMouseListenerToHeaderInTable(dtTable, dtSorter);

    dtTable.setPreferredScrollableViewportSize(new Dimension(300, 300));

    JScrollPane dtScrollPane = new JScrollPane(dtTable);
    dtScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
    dtScrollPane.getViewport().setBackground(ColorBroker.
        getColor("chartLabelBackgroundColor"));
    dtScrollPane.setViewportBorder(null);
    dtPanel.add(dtScrollPane, c);
    return dtPanel;
  }

  /**
   * Used to create the blob summary panel displayed when viewing the input or
   * output tab.
   * This method will create the panel with all the summary statistics and
   * return the reference to the panel so created.
   */
  private JPanel getBlobPanel()
  {
    JPanel blobPanel = new JPanel();
    blobPanel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
    blobPanel.setLayout(new GridBagLayout());

    // Set up the panel's default constraints
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(5, 0, 0, 0);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;

    // Create the blob summary statistics table to display the results
    blobSource = new BlobSummaryDataSource(metaDataArray[currentPort]);
    if (decimalPlaces>0)
    {
      blobSource.setRounding(true, decimalPlaces);
    }
    else
    {
      blobSource.setRounding(false);
    }
    blobSorter = new GridViewerSorter((int)blobSource.getTotalRows(),
                                     blobSource.getTotalColumns(), blobSource);
    blobTable = new JTable(blobSorter);
    blobTable.setRowHeight(CELL_HEIGHT);
    blobTable.getTableHeader().setReorderingAllowed(false);

    for( int i=0,
             columnCount = blobSorter.getColumnCount();
         i < columnCount;
         i++ ) {
      TableColumn column = blobTable.getColumn(blobTable.getColumnName(i));
      switch( i ) {
        case 0:
          column.setPreferredWidth( 30 + downIcon.getIconWidth());
          break;
        case 1:
          column.setPreferredWidth( 110 + downIcon.getIconWidth());
          break;
        case 2:
        case 3:
          column.setPreferredWidth( 110 + downIcon.getIconWidth());
          break;
        default:
          column.setPreferredWidth( 60 + downIcon.getIconWidth());
          column.setCellRenderer(rightJustifyCellRenderer);
          break;
      } // End of switch ()
    } // End of for ()
    blobTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    addMouseListenerToHeaderInTable(blobTable, blobSorter);

    blobTable.setPreferredScrollableViewportSize(new Dimension(300, 300));

    JScrollPane blobScrollPane = new JScrollPane(blobTable);
    blobScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
    blobScrollPane.getViewport().setBackground(ColorBroker.
                                               getColor("chartLabelBackgroundColor"));
    blobScrollPane.setViewportBorder(null);
    blobPanel.add(blobScrollPane,c);
    return blobPanel;
  }
  /**
   * Used to create the basic information panel with labels containing various
   * statistics about the data present in the metadata itself, such as the
   * number of continuous, categorical, string, date, and blob columns,
   * as well as the number of rows.
   * <p>
   * @param portIndex the index of the input (output) number.
   * @return the JPanel object displayed with all this metadata information.
   */
  private JPanel createBasicInfoPanel(int portIndex)
  {
    JPanel basicInfoPanel = new JPanel();
    basicInfoPanel.setBackground(ColorBroker.
                               getColor("chartLabelBackgroundColor"));
    // A 5 by 2 grid is filled row by row. The empty labels pad it to ten cells, so each label
    // lands in a fixed cell. In BDL there is no port label and no blob count.
    basicInfoPanel.setLayout(new GridLayout(5,2));
    JLabel outputLabel = new JLabel((isInput?
                                MinerApp.getText("NodeViewer_inputText") + " " :
                                MinerApp.getText("NodeViewer_outputText") + " ")
                            + Integer.toString(currentPort+1));
    JLabel countLabel = new JLabel(MinerApp.getText("NodeViewer_totalNumberRows") +
          " " + Long.toString(metaDataArray[portIndex].getNumRows()));
    JLabel colsLabel = new JLabel(MinerApp.getText("NodeViewer_totalNumberColumns")
          + " " + Integer.toString(metaDataArray[portIndex].getNumColumns()));
    JLabel contLabel = new JLabel(
                               (MinerApp.isInBDL() ?
                                MinerApp.getText("NodeViewer_numericColumns") + " " :
                                MinerApp.getText("NodeViewer_continuousColumns")
                                + " ") +
                               Integer.toString(metaDataArray[portIndex].getDataFieldsWithType(XMLTreeMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG).
                                                size()));
    JLabel catLabel = new JLabel(
                              (MinerApp.isInBDL() ?
                               MinerApp.getText("NodeViewer_factorColumns") + " " :
                               MinerApp.getText("NodeViewer_categoricalColumns") +
                               " ")
                              + Integer.toString(metaDataArray[portIndex].getDataFieldsWithType(XMLTreeMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG).
                                                size()));
    JLabel stringLabel = new JLabel(
                               MinerApp.getText("NodeViewer_stringColumns") + " " +
                               Integer.toString(metaDataArray[portIndex].getDataFieldsWithType(XMLTreeMetaData.STRING_TYPE_ATTRIBUTE_TAG).
                                                size()));
    JLabel dtLabel = new JLabel(
                              MinerApp.getText("NodeViewer_dateColumns") + " " +
                              Integer.toString(metaDataArray[portIndex].getDataFieldsWithType(XMLTreeMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG).
                                               size()));
    JLabel blobLabel = new JLabel(
                              MinerApp.getText("NodeViewer_otherColumns") + " " +
                              Integer.toString(metaDataArray[portIndex].getDataFieldsWithType(XMLTreeMetaData.BLOB_TYPE_ATTRIBUTE_TAG).
                                               size()));


    if (MinerApp.isInBDL())
    {
      basicInfoPanel.add(colsLabel);
      basicInfoPanel.add(contLabel);
      basicInfoPanel.add(countLabel);
      basicInfoPanel.add(catLabel);
      basicInfoPanel.add(new JLabel(""));
      basicInfoPanel.add(stringLabel);
      basicInfoPanel.add(new JLabel(""));
      basicInfoPanel.add(dtLabel);
      basicInfoPanel.add(new JLabel(""));
      basicInfoPanel.add(new JLabel(""));
    }
    else
    {
      basicInfoPanel.add(outputLabel);
      basicInfoPanel.add(contLabel);
      basicInfoPanel.add(new JLabel(""));
      basicInfoPanel.add(catLabel);
      basicInfoPanel.add(new JLabel(""));
      basicInfoPanel.add(stringLabel);
      basicInfoPanel.add(colsLabel);
      basicInfoPanel.add(dtLabel);
      basicInfoPanel.add(countLabel);
      basicInfoPanel.add(blobLabel);
    }
    JPanel wrapperPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(5,5,5,5);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1; c.weighty = 1;
    wrapperPanel.setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
    wrapperPanel.setBorder(BorderFactory.createEtchedBorder());
    wrapperPanel.add(basicInfoPanel,c);
    return wrapperPanel;
  }

  public void addMouseListenerToHeaderInTable(JTable table, GridViewerSorter tsorter)
  {
    table.setColumnSelectionAllowed(false);
    // Each table gets its own renderer, so sort state and arrows belong to that table only.
    ButtonHeaderRenderer renderer = new ButtonHeaderRenderer();
    JTableHeader header = table.getTableHeader();
    header.setDefaultRenderer(renderer);
    header.addMouseListener( new HeaderListener( header, renderer, tsorter ) );
  }

  /**
   * Returns the grid viewer for the data of the given port, loading the data
   * from the node model.
   * <p>
   * @param portIndex the index of the input (output) number
   * @param isInput if true, then this is the input metadata table, if false,
   * this is the output metadata table
   * @return the grid viewer, or null if there is no data
   */
  private GridViewerComposite getTableData(int portIndex, boolean isInput)
  {
    // Returns null when the side shown has no ports or the model has no data source. The data tab
    // then shows a red no-output message instead.
    if(isInput && viewableInterface.getNumInputLinks() <= 0)
    {
      return null;
    }
    else if(!isInput && viewableInterface.getNumOutputs() <= 0)
    {
      return null;
    }
    gridData = viewableInterface.getDataSource(portIndex, isInput);
    if (gridData==null)
    {
      return null;
    }
    if (decimalPlaces>0)
    {
      gridData.setRounding(true,decimalPlaces);
    }
    else
    {
      gridData.setRounding(false);
    }
    // The grid's data source is kept in gridData so later rounding changes reach it.
    return new GridViewerComposite(gridData,tableWidth,tableHeight);
  }

  /**
   * Closes the viewer, telling the engine to close the viewer's data files,
   * and disposes of the window.
   */
  private void exit() {
    // Unregistering, asking the engine to close the data files and releasing the native dialog
    // registration all happen inside one catch. The window is therefore disposed even if one of
    // those steps fails.
    try
    {
      MinerApp.removeNodeViewer(this);
      // The node id for the file-close message comes from the port being shown, not from the id
      // passed to the constructor.
      String desiredNodeID = viewableInterface.
          getNodeID(isInput,currentPort);
      sendMessageToEngine(null, "nodeCloseDataViewerFiles",
                          new Object[] { desiredNodeID } );
      if (MinerApp.isInBDL() && MinerApp.isWindowsOS())
      {
        com.dorvilix.splus.SplusWinSessionImpl.setDialogRegister(
            m_hwnd, false);
      }
    }
    catch (Throwable exc)
    {}
    dispose();
  }

  private Object sendMessageToEngine(String msg, Object[] args)
  {
    String desiredNodeID = viewableInterface.
            getNodeID(isInput,currentPort);
    return sendMessageToEngine(desiredNodeID, msg, args);
  }

  private Object sendMessageToEngine(String nodeID, String msg, Object[] args)
  {
    try {
      // The worksheet id is looked up from the model's document on each call, not taken from the
      // cached worksheetID. Failures are shown in a dialog and give null.
      return GuiMessageHandler.sendMessageToEngine(MinerApp.getCurrentWorksheetID(viewableInterface.
                            getWorksheetDocument()), nodeID, msg, args);
    } catch (Exception e) {
      AcceleratorOptionPane.showOKDialog(null, e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  protected JPopupMenu createPopupMenu()
  {
    // The popup items are fields because updateChartMenuState and enableMenuItems enable and
    // disable them. They start disabled.
    JPopupMenu result = new MinerPopupMenu();
    showChartMenuItem = new JMenuItem(MinerApp.getText("NodeViewer_viewChartsMenu"));
    showChartMenuItem.setActionCommand(SHOW_CHARTS_ACTION_COMMAND);
    showChartMenuItem.setEnabled(false);
    showChartMenuItem.addActionListener(this);
    result.add(showChartMenuItem);

    exportCountsMenuItem = new JMenuItem(MinerApp.getText("NodeViewer_exportFrequencyMenu"));
    exportCountsMenuItem.setActionCommand(EXPORT_COUNTS_ACTION_COMMAND);
    exportCountsMenuItem.addActionListener(this);
    exportCountsMenuItem.setEnabled(false);
    result.add(exportCountsMenuItem);
    return result;
  }

  public void actionPerformed(ActionEvent event)
  {
    String command = event.getActionCommand();

    // Export the frequency counts for a categorical value
    if(command.equals(EXPORT_COUNTS_ACTION_COMMAND))
    {
      saveAs(levelText); // saveAs the level text
    }

    // Show the node chart(s).
    else if(command.equals(SHOW_CHARTS_ACTION_COMMAND))
    {
      // Tab positions follow the order in createTabPane: 0 data, 1 continuous, 2 categorical, 3
      // string, 4 date time. Other tabs leave rows null, and the method returns before doing
      // anything.
      int tab = mainTabPane.getSelectedIndex();
      GridViewerSorter sorter = null;
      int[] rows = null;
      // The same Vector is reused and cleared on each request. The worker thread reads it after
      // this method returns, so it must not be replaced while a request is running.
      if(displayColumns == null)
      {
        displayColumns = new Vector();
      }
      else
      {
        displayColumns.removeAllElements();
      }
      switch(tab)
      {
        case 1: rows = contTable.getSelectedRows(); sorter=contSorter; break;
        case 2: rows = catTable.getSelectedRows(); sorter=catSorter; break;
        case 3: rows = stringTable.getSelectedRows(); sorter=stringSorter;
                break;
        case 4: rows = dtTable.getSelectedRows(); sorter=dtSorter; break;
        default: break;
      } //* end switch */
      if(rows == null || rows.length == 0) return;
      for(int i = 0; i < rows.length; i++)
      {
        // Column 1 of every summary source is the variable name. Reading through the sorter maps
        // the selected view rows to the sorted order.
        displayColumns.add(sorter.getValueAt(rows[i], 1));
      } //* end for */
      // The wait cursor stays until resetCursor is called; nothing in this method restores it.
      oldCursor = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Engine work runs off the event thread so the window stays responsive. While this thread is
      // alive, updateChartMenuState keeps the chart items disabled, so a second request cannot
      // start.
      updater = new Thread() {
          public void run() {
            // Instantiate the chart builder and start the distribution building
            chartBuilder = new ChartBuilder(metaDataArray[currentPort],
                                            null);
            String desiredNodeID = viewableInterface.
                                   getNodeID(isInput,currentPort);

            // The argument order is the protocol expected by the engine message; entries must not
            // be reordered. The sample size is fixed at 100.
            Object[] args = {
                            desiredNodeID, // node index
                            displayColumns, // selected columns
                            new Integer(currentPort), // output index
                            new Boolean(isInput), // open output
                            new Integer(viewerID), // viewer id
                            new Long(100L), // sample size
                            title,
                            chartBuilder // chart builder
                            };
            GuiMessageHandler.sendMessageToEngine(worksheetID,
                                                                  null,
                                                                  "getNodeDataViewerChartStats",
                                                                  args);
          }
        };
      updater.start();
    } // end of if show charts
  }

  /**
   * This method re-sets the mouse cursor back to the previous cursor that
   * was present before the
   * processor working mouse cursor was set.
   */
  public void resetCursor()
  {
    setCursor(oldCursor);
  }

  /**
   * This method shows the chart panel in a new frame.
   * <p>
   * @param chartPanel the JPanel that contains the chart to be shown.
   */
    private void showChart(InsChartPanel chartPanel)
    {
      // Each chart opens in its own 200x200 frame at a random position.
      JFrame chartFrame = new ModifiableViewerFrame();
      chartFrame.setTitle(MinerApp.getText("NodeViewer_dist_charts"));
      chartFrame.setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
      chartFrame.getContentPane().add(chartPanel);
      chartFrame.setSize(200,200);
      JRefineryUtilities.positionFrameRandomly(chartFrame);
      chartFrame.show();
    }

  private void setLastSelectedIndex(int index)
  {
    lastSelectedIndex = index;
  }

  public TabSelectionListener getTabListener()
  {
    return tabListener;
  }

  /**
   * Listener for selecting different ports.
   */
  public class PortListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      showPort(Integer.parseInt(e.getActionCommand()),false);
    }
  }

  /**
   * The class which is associated with the window panel containing
   * the raw data.
   */
  public class DataViewPanel extends JPanel
  {
    /**
     * Default builder for the table model panel object.
     */
    public DataViewPanel(JPanel panel)
    {
      super();
      setBackground(ColorBroker.getColor("chartLabelBackgroundColor"));
      setLayout(new BorderLayout());

      JPanel gridViewPanel;
      if(panel != null)
      {
        gridViewPanel = panel;
      }
      else
      {
        gridViewPanel = new JPanel();
      }
      gridViewPanel.setBackground(ColorBroker.
                                  getColor("chartLabelBackgroundColor"));
      add(gridViewPanel, BorderLayout.CENTER);
    }
  }

  /**
   * Listener class for the tabbed panel.
   */
  public class TabSelectionListener implements ChangeListener
  {
    private JTabbedPane mainTabPane;

    public TabSelectionListener(JTabbedPane pane)
    {
      super();
      mainTabPane = pane;
    }

    /**
     * Rebuilds the data tab's grid each time it is selected. The tab is recognised by its title,
     * not by its index. The selected index is stored so a port switch reopens the same tab. An
     * index of -1 (no tab) only updates the chart items.
     */
    public void stateChanged(ChangeEvent e)
    {
      int i = mainTabPane.getSelectedIndex();
      enableMenuItems(i);
      if (i<0) return;
      String title = mainTabPane.getTitleAt(i);
      // This relies on the title in createTabPane and the default title both coming from
      // "NodeViewer_data_tab".
      if(dataTabDefaultTitleString.equals(title))
      {
        m_gridViewer = getTableData(currentPort, isInput);
        if (m_gridViewer!=null)
        {
          boolean isleft = MinerApp.getWorksheetPropertiesManager().
            getStringLeftAlignment();
          setStringAlignment(isleft);
          // The data tab's panel is created empty in createTabPane and filled only here.
          JPanel panel = (JPanel)mainTabPane.getSelectedComponent();
          panel.removeAll();
          panel.setLayout(new GridBagLayout());
          dataConstraints =  new GridBagConstraints();
          dataConstraints.insets = new Insets(5,0,0,0);
          dataConstraints.fill = GridBagConstraints.BOTH;
          dataConstraints.weightx = 1; dataConstraints.weighty = 1;
          panel.add(new DataViewPanel(m_gridViewer),
                    dataConstraints);
          setEditMenuItems(m_gridViewer);
        }
        else
        {
          JPanel panel = (JPanel) mainTabPane.getSelectedComponent();
          panel.setLayout(new BorderLayout());
          panel.setSize(tableWidth - 10, tableHeight-1);
          String port = (isInput?"Input ":"Output ") +
                          Integer.toString(currentPort+1) + ": ";
          JLabel label =
            new JLabel(port + MinerApp.getText("NodeViewer_noOutputMessage"));
          label.setForeground(Color.red);
          panel.add(label,BorderLayout.NORTH);
        }
        // Saving is offered only on summary tabs, because saveAs writes the table of the selected
        // tab through getTable, which has no entry for the data tab.
        setSaveMenuItems(false);
      }
      else
      {
        removeEditMenuItems();
        setSaveMenuItems(true);
      }
      setLastSelectedIndex(mainTabPane.getSelectedIndex());
    }
  }

  private void enableMenuItems(int tabIndex)
  {
    JTable table = getTable(tabIndex);
    if (table==null) return;

    if(table.getSelectedRows() != null &&
       table.getSelectedRows().length != 0)
    {
      viewChartsMenuItem.setEnabled(true);
      showChartMenuItem.setEnabled(true);
    }
    else
    {
      viewChartsMenuItem.setEnabled(false);
      showChartMenuItem.setEnabled(false);
    }
    // Changing tabs always disables export, and only a new click in the categorical table enables
    // it again.
    exportCountsMenuItem.setEnabled(false);
  }

  /**
   * Returns the JTable displaying the statistics based upon the tab index.
   * <p>
   * @param tabIndex The index value of the tab.
   * @return JTable reference to be returned. Null for tabs without a
   * summary table here.
   */
  public JTable getTable(int tabIndex)
  {
    // Index 5, the blob tab (shown outside BDL), and index 0 both return null here.
    JTable table = null;
    switch(tabIndex)
    {
      case 1: table = contTable; break;
      case 2: table = catTable; break;
      case 3: table = stringTable; break;
      case 4: table = dtTable; break;
      default: break;
    } //* end switch */
    return table;
  }

  /**
   * The method which invalidates and repaints the viewer.
   */
  public void repaintViewer()
  {
    mainTabPane.invalidate();
    mainTabPane.repaint();
    this.repaint();
  }

  /**
   * This method creates the save dialog for saving the given text, or the
   * table of the selected tab, as a text based ASCII file.
   * <p>
   * @param text the text to save, or null to save the selected table.
   */
  private void saveAs(String text)
  {
    File file = null;

    WideFileChooser fc = new WideFileChooser(MinerApp.getSprimeHome());
    fc.setDialogTitle(MinerApp.getText("NodeViewer_saveAsDialogTitle"));
    fc.addChoosableFileFilter(new AsciFileFilter());
    int fcresult = fc.showSaveDialog(this);

    //* Cancel was pressed */
    if(fcresult == JFileChooser.CANCEL_OPTION) return;
    file = fc.getSelectedFile();
    String name = file.getName();
    // Appends ".txt" unless the name already ends with it. Names of four characters or fewer
    // always get the suffix, so "a" becomes "a.txt".
    if(name == null || name.length() <= 4 ||
     !".txt".equals(name.substring(name.length()-4, name.length())))
    {
      file = new File(file.getAbsolutePath() + ".txt");
    }
    try
    {
      FileWriter fw = new FileWriter(file);
      BufferedWriter bw = new BufferedWriter(fw, 4096);
      PrintWriter pw = new PrintWriter(bw, true);
      if(text == null) {
        String output = "";
        int tab = mainTabPane.getSelectedIndex();
        JTable table = (tab == 5) ? blobTable : getTable(tab);
        // Writes one line per table row, with cells separated by ", ". Each cell is cast to
        // String, so every summary source must return String values. Values appear in the table's
        // current sorted order.
        for (int i=0; i<table.getModel().getRowCount(); i++) {
          for (int j=0; j<table.getModel().getColumnCount(); j++) {
            output += (String)table.getValueAt(i,j);
            if (j<table.getModel().getColumnCount()-1) {
              output += ", ";
            }
          }
          output += "\n";
        }
        pw.write(output);
      } else {
        pw.write(text);
      }
      pw.close();
    }
    catch(IOException e)
    {
      e.printStackTrace();
    } //* end try catch */
  }

  public NodeViewer getNodeViewer()
  {
    return this;
  }

  /**
   * "thread" for creating print preview
   */
  private void printPreview() {
    Thread runner = new Thread() {
        public void run() {
          MinerFrame frame = MinerApp.getMainFrame();
          // Without a main frame the preview is built directly. Otherwise the main frame's glass
          // pane shows a wait cursor, which is restored after the preview is built.
          if (frame==null) {
            new PrintPreview(getNodeViewer(),getNodeViewer().mainTabPane);
          } else {
            Component comp = frame.getGlassPane();
            Cursor oldCursor = comp.getCursor();
            comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            comp.setVisible(true);
            new PrintPreview(getNodeViewer(),getNodeViewer().mainTabPane);
            comp.setCursor(oldCursor);
            comp.setVisible(false);
          }
        }
      };
    runner.start();
  }
  public void print() {
    PrintThread thrd = new PrintThread(this);
    thrd.start();
  }
  protected class PrintThread extends Thread {
    private NodeViewer m_ui;
    public PrintThread(NodeViewer ui) { m_ui = ui; }
    public void run() {
      PrinterJob pj = PrinterJob.getPrinterJob();
      // Printing goes ahead only if the user accepts the dialog. Focus goes back to the main frame
      // and then this viewer in either case.
      if (pj.printDialog(MinerApp.getPrintAttributeSet())) {
        PageFormat pf = pj.validatePage(MinerApp.getDefaultPageFormat());
        Paper paper = pf.getPaper();
        // Page units are 1/72 inch, so 36 is half an inch on each side.
        double margin = 36;  // half inch
        paper.setImageableArea(margin, margin,
             paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
        pf.setPaper(paper);
        pj.setPrintable(m_ui, pf);
        new MinerApp.GenericPrintThread(pj).start();
      }
      if (MinerApp.getMainFrame()!=null) {
        MinerApp.getMainFrame().requestFocus();
      }
      m_ui.requestFocus();
    }
  }
  /**
   * Paginates the viewer by slicing one on-screen image into printable pages. The first call for a
   * job caches the layout. The call that reports NO_SUCH_PAGE clears myPrintBegun so the next job
   * measures again. The horizontal scale fits the frame width to the imageable width, and the
   * vertical scale copies it so the aspect ratio is kept. Because of that, pages across works out
   * to 1 and only pages down grows. For example, a 600x900 frame on a 468x648 imageable area gives
   * scale 0.78, and ceil(702/648) gives 2 pages down.
   */
  public int print(Graphics g, PageFormat pf, int pnum) {
    Point myOrigin = new Point();
    Graphics2D g2 = (Graphics2D) g;
    if (!myPrintBegun)
    {
      myPrintBegun       = true;
      myPrintDocTopLeft  = new Point((int) getAlignmentX(),
                                     (int) getAlignmentY());
      myPrintDocSize     = getSize();
      int docWidth     = myPrintDocSize.width;
      int docHeight    = myPrintDocSize.height;
      myPrintPageRect =
         new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(),
                                pf.getImageableWidth(),
                                pf.getImageableHeight());
      double pageWidth    = myPrintPageRect.width;
      double pageHeight   = myPrintPageRect.height;
      // Frame width is divided by page width here, so a frame of zero width would give an infinite
      // scale.
      myPrintHorizScale   = myPrintPageRect.width  / myPrintDocSize.width;
      myPrintVertScale    = myPrintHorizScale;
      myPrintNumPagesAcross = (int) Math.ceil((docWidth *  myPrintHorizScale) / pageWidth);
      myPrintNumPagesDown   = (int) Math.ceil ((docHeight * myPrintVertScale)
                             / pageHeight);
    } // end if
    double pageX    = myPrintPageRect.x;
    double pageY    = myPrintPageRect.y;
    double pageWidth = myPrintPageRect.width;
    double pageHeight = myPrintPageRect.height;
    // The printing system keeps asking for pages until this returns NO_SUCH_PAGE. That makes this
    // the only place where the cached layout is reset.
    if (pnum >= myPrintNumPagesAcross * myPrintNumPagesDown)
    {
      myPrintBegun = false;
      return Printable.NO_SUCH_PAGE;
    } // end if
    // Pages are numbered row by row. With 1 page across and 2 down, pnum 0 is the top half and
    // pnum 1 is the bottom half.
    int hpnum = pnum % myPrintNumPagesAcross;
    int vpnum = pnum / myPrintNumPagesAcross;
    try
    {
      // Converts the page's offset on paper back into frame pixels, so that the translate below
      // shifts the right part of the frame under the page.
      myOrigin  =
        new Point( (int) ((myPrintDocTopLeft.x + hpnum * pageWidth ) / myPrintHorizScale),
                   (int) ((myPrintDocTopLeft.y + vpnum * pageHeight) / myPrintVertScale ) );
      g2.clip(myPrintPageRect);
      Rectangle clipRect = new Rectangle();
      g2.getClipBounds(clipRect);
      clipRect.x     -= (int) pageX;
      clipRect.y     -= (int) pageY;
      clipRect.x      = (int) (clipRect.x      /  myPrintHorizScale) + myOrigin.x;
      clipRect.y      = (int) (clipRect.y      /  myPrintVertScale ) + myOrigin.y;
      clipRect.width  = (int) Math.ceil((double)clipRect.width  /  myPrintHorizScale);
      clipRect.height = (int) Math.ceil( (double)clipRect.height /  myPrintVertScale);
      // Moves to the imageable origin first, scales the frame to the page, then shifts it left
      // and up by the origin of this page's slice.
      g2.translate(pageX, pageY);
      g2.scale(myPrintHorizScale, myPrintVertScale);
      g2.translate(-myOrigin.x, -myOrigin.y);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                          RenderingHints.VALUE_RENDER_QUALITY);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                          RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      paint(g2);
    } // end try
    catch (Throwable e) {
      throw e;
    } // end catch
    return Printable.PAGE_EXISTS;
  }

  /**
   * Returns this viewer as the parent frame.
   */
  public Frame getParentFrame() {
    return this;
  }

  /**
   * Returns the node model whose data is displayed.
   */
  public Viewable getNodeModel()
  {
    return viewableInterface;
  }
  /**
   * Returns the port whose data is displayed.
   */
  public int getPortNumber()
  {
    return currentPort;
  }
  /**
   * Used to tell whether the port being displayed is an input or output port.
   */
  public boolean isInputPort()
  {
    return isInput;
  }


  /** File filter for ASCII text. */
  public class AsciFileFilter extends FileFilter
  {
    public final static String FILTER_DESCRIPTION = "ASCII Text (*.txt)";
    public final static String FILTER_EXTENSION = ".txt";
    public boolean accept(File file)
    {
      return (file.isDirectory() ||
              file.getName().endsWith( FILTER_EXTENSION ));
    }
    public String getDescription() { return FILTER_DESCRIPTION; }
  }

  /**
   * Listener for row selections in the categorical summary table. When
   * exactly one row is selected, the levels of that categorical variable
   * and their counts are shown in the text area.
   */
  public class SummaryListSelectionListener implements ListSelectionListener
  {
    JTable table;
    JTextArea textArea;
    XTMetaData metaData;

    public SummaryListSelectionListener(JTable t, JTextArea ta,
          XTMetaData xtm)
    {
      table = t;
      textArea = ta;
      metaData = xtm;
    }
    public void valueChanged(ListSelectionEvent e)
    {
      // Waits until a drag selection finishes. Several selected rows clear the text, and an empty
      // selection leaves the previous text in place.
      if (e.getValueIsAdjusting())
        return;
      ListSelectionModel lsm = (ListSelectionModel)e.getSource();
      if (!lsm.isSelectionEmpty())
      {
        if (lsm.getMaxSelectionIndex() != lsm.getMinSelectionIndex())
        {
          textArea.setText("");
        }
        else // Exactly one row is selected
        {
          int selectedRow = lsm.getMinSelectionIndex();
          String col = (String)table.getModel().getValueAt(selectedRow,1);
          // Stored on the viewer so the export-counts action saves the text currently shown.
          levelText = getLevelText(col);
          textArea.setText(levelText);
          textArea.setCaretPosition(0);
        }
      }
    }

    public String getLevelText(String col)
    {
      // Produces one "level: count" line per level, in the order returned by the metadata.
      Vector v = metaData.getCategoricalDataFieldLevels(col);
      String text = "";
      for (int i=0; i<v.size(); i++)
      {
         String numRows = metaData.getLevelCount(col, (String)v.elementAt(i));
         text += ((String)v.elementAt(i) + ": " + numRows + "\n");
      }
      return text;
    }
  }




  class ButtonHeaderRenderer extends JButton implements TableCellRenderer {
    private boolean ascending;

    /**
     * The column currently being sorted
     */
    private int ascendingColumn = -1;

    /**
     * The column that has been selected
     */
    private int pushedColumn = -1 ;

    public ButtonHeaderRenderer()
    {
        setMargin(new Insets(0, 0, 0, 0)) ;

        ascending = true ;
    }

    /**
     * Clicking the sorted column again flips the direction. A newly chosen column starts
     * descending.
     */
    public void toggleAscending( int column )
    {
        if( column == ascendingColumn )
        {
            ascending = !ascending ;
        }
        else
        {
            ascendingColumn = column ;
            ascending = false ;
        }
    }

    public boolean getAscending()
    {
        return ascending ;
    }

    /**
     * Create a cell renderer to render the header.
     *
     * @param table The table whose header is being rendered.
     * @param value The value to be rendered.
     * @param isSelected <code>true</code> if the value is selected within its
     * cell.
     * @param row The row being rendered. This is ignored.
     * @param column The column being rendered.
     */
    public Component getTableCellRendererComponent(
                                             JTable table,
                                             Object value,
                                             boolean isSelected,
                                             boolean hasFocus,
                                             int row,
                                             int column )
    {
      setHorizontalAlignment(JLabel.RIGHT);
        // A null header value is shown as empty text. The arrow shows only on the sorted column:
        // up for ascending, down for descending.
        String valueStr = (value == null) ? "" : value.toString() ;

        setText( valueStr) ;

        boolean isPressed = ( column == pushedColumn);

        getModel().setPressed( isPressed) ;
        getModel().setArmed( isPressed) ;

        if( ascendingColumn == column )
        {
            if( ascending )
            {
                setIcon(upIcon) ;
            }
            else
            {
                setIcon(downIcon) ;
            }
        }
        else
        {
            setIcon(null) ;
        }

        return this ;
    }

    public void setPressedColumn( int col )
    {
        pushedColumn = col ;
    }
  }

  class HeaderListener extends MouseAdapter {
    private JTableHeader header ;
    private ButtonHeaderRenderer renderer ;
    private GridViewerSorter sorter ;

    HeaderListener( JTableHeader header, ButtonHeaderRenderer renderer, GridViewerSorter sorter )
    {
        this.header = header ;
        this.renderer = renderer ;
        this.sorter = sorter ;
    }

    public void mousePressed( MouseEvent e )
    {
        // Ignores presses that begin a column resize, so that dragging a border does not also
        // sort.
        if (header.getResizingColumn() != null) {
          return;
        }

        int col = header.columnAtPoint( e.getPoint() ) ;

        renderer.setPressedColumn( col ) ;
        header.repaint() ;

        // The sort uses the model index, so it stays correct even if the view order differs. A
        // click outside any column gives -1 and does nothing.
        int column = header.getTable().convertColumnIndexToModel( col ) ;

        if( column != -1 )
        {
            renderer.toggleAscending( column ) ;

            sorter.sortByColumn( column, renderer.getAscending() ) ;
        } // End of if ()
    } // End of mousePressed()

    /**
     * Clears the pressed look that mousePressed set on the header.
     */
    public void mouseReleased( MouseEvent e )
    {
        renderer.setPressedColumn( -1 ) ;               // clear

        header.repaint() ;
    } // End of mouseReleased()
  } // End of class HeaderListener

  /**
   * This class defines the custom table model
   * that is used to access the data and create the matrix
   * of the sub-grid element.
   */
  public class ContinuousSummaryDataSource implements Retrievable
  {
    protected int m_rowCount;
    protected int m_colCount;
    protected Vector m_varNames = null; // of varNames used here

    protected XTMetaData metaData;
    protected String[] columnNames;
    // the table data, size rowCount * colCount
    protected String[] data;

    /**
     * Rounding defaults to on, but the constructor's caller sets it explicitly right away.
     */
    private boolean m_rounding = true;
    private DecimalFormat m_decimalFormat = new DecimalFormat(); // for rounding
    private DecimalFormat m_scientificFormat = new DecimalFormat(); // for rounding
    private int m_formatDecimalPlaces = -1;
    private double m_scientificMaxBound = 999999999.0;
    private double m_scientificMinBound = 0.0001;

    /**
     * getColumns, getSelectedVars and setData are overridable and are called from this
     * constructor. metaData is therefore assigned first, because subclass overrides read it before
     * their own constructors run. The data array is sized from the column count times the variable
     * count. With no variables of this type it has length 0, and getData then returns "".
     */
    public ContinuousSummaryDataSource(XTMetaData xmetaData)
    {
      metaData = xmetaData;
      columnNames = getColumns();
      m_colCount = columnNames.length;
      m_varNames = getSelectedVars();
      m_rowCount = m_varNames.size();

      data = new String[m_colCount * m_rowCount];
      // set the new values in the table cell
      setData(metaData, m_varNames);
    }

    protected String[] getColumns()
    {
      return new String[] {"#",MinerApp.getText("NodeViewer_variable"),
                          MinerApp.getText("NodeViewer_mean"),
                          MinerApp.getText("NodeViewer_min"),
                          MinerApp.getText("NodeViewer_max"),
                          MinerApp.getText("NodeViewer_stDev"),
                          MinerApp.getText("NodeViewer_missing")};
    }
    protected boolean isInteger(int column)
    {
      // One flag per entry of getColumns; a true entry skips numeric reformatting. Subclasses
      // replace both arrays together, and they must stay the same length and order.
      boolean[] s = {true,false,false,false,false,false,true};
      if (column>=s.length) return false;
      return s[column];
    }
    protected Vector getSelectedVars()
    {
      return metaData.getDataFieldsWithType(
                      XMLTreeMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
    }
    protected void setData(XTMetaData metaData, Vector cols)
    {
      // Writes the variable's 1-based column position, its name, and then the statistics. NaN
      // statistics become empty cells rather than the text "NaN".
      for(int i=0; i<m_rowCount; i++)
      {
        String s = (String)cols.elementAt(i);
        data[i * m_colCount + 0] = Integer.toString(metaData.nameToOrdinal(s)+1);
        data[i * m_colCount + 1] = s;
        data[i * m_colCount + 2] =
          (Double.isNaN(metaData.getColumnMean(s)) ? "" :
           Double.toString(metaData.getColumnMean(s)) );
        data[i * m_colCount + 3] =
          (Double.isNaN(metaData.getColumnMin(s)) ? "" :
           Double.toString(metaData.getColumnMin(s)) );
        data[i * m_colCount + 4] =
          (Double.isNaN(metaData.getColumnMax(s)) ? "" :
           Double.toString(metaData.getColumnMax(s)) );
        data[i * m_colCount + 5] =
          (Double.isNaN(metaData.getColumnStandardDeviation(s)) ? "" :
           Double.toString(metaData.getColumnStandardDeviation(s)) );
        data[i * m_colCount + 6] = Integer.toString(
                (int)metaData.getColumnMissingCount(s));
      }
    }

    public void setRounding(boolean rounding)
    {
      m_rounding = rounding;
    }
    public boolean isRounding() {return m_rounding;}
    public void setRounding(boolean rounding, int decimalPlaces)
    {
      m_rounding = rounding;
      if (m_rounding)
      {
        m_formatDecimalPlaces = decimalPlaces;
        MinerApp.getWorksheetPropertiesManager().
          initViewerRoundingObject(m_decimalFormat,decimalPlaces);
        // A negative place count means no fixed rounding. The scientific pattern then keeps up to
        // 19 fraction digits, and the small-value bound stays at 0.0001.
        if (decimalPlaces<0)
        {
          m_scientificFormat.setDecimalFormatSymbols(
              MinerApp.getWorksheetPropertiesManager().getDecimalFormatSymbols());
          m_scientificFormat.applyPattern("0.0##################E0");
          m_scientificMinBound = 0.0001;
        }
        else
        {
          MinerApp.getWorksheetPropertiesManager().
            initViewerScientificRoundingObject(m_scientificFormat,
                                               decimalPlaces);
          // Ties the switch to scientific form to the chosen precision, so that values which would
          // round to zero are shown in scientific form instead.
          m_scientificMinBound = Math.pow(10.0, -m_formatDecimalPlaces);
        }
      }
    }

    /**
     * Cells are stored flat, row by row. With 7 columns, row 2 column 3 is data[3 + 2*7] =
     * data[17]. Column 0 is the ordinal and is never reformatted. Cells that do not parse as
     * numbers, such as empty strings or level names, are returned unchanged.
     */
    public Object getData(long row, int column)
    {
      if(data.length == 0)
        return "";
      String ret = data[column + (((int) row) * m_colCount)];
      if (column==0) return ret;
      if (m_rounding && !(isInteger(column)))
      {
        try
        {
          double full = Double.parseDouble(ret);
          double absFull = Math.abs(full);
          // Scientific notation is used for magnitudes above 999999999 and for non-zero magnitudes
          // below the minimum bound. With 3 decimal places the bound is 10^-3, so 0.0005 shows in
          // scientific form instead of rounding to 0.000. Zero always takes the plain format.
          if(absFull > m_scientificMaxBound ||
             (absFull > 0.0 && absFull < m_scientificMinBound) )
          {
            ret = m_scientificFormat.format(full);
          }
          else
          {
            ret = m_decimalFormat.format(full);
          }
        }
        catch(NumberFormatException ex)
        {
        } // end try catch
      }
      return ret;
    }

    public String getRowLabel(long rowNum) {
      return (String)m_varNames.get((int)rowNum);
    }
    public int getRowLabelWidth() {
      int maxSize = 0;
      int tmp = 0;
      // For example, a longest name of 8 characters gives 72 pixels. Names of 5 characters or
      // fewer use the 50 pixel minimum.
      for(int i=m_varNames.size()-1 ; i >= 0 ; i--)
      {
        tmp = ((String)m_varNames.get(i)).length();
        if(tmp > maxSize)
          maxSize = tmp;
      }
      return (maxSize > 5) ? maxSize*9 : 50;
    }
    public void updateWindowPosition(long neededRowOrigin, int neededNumRows,
         int neededColOrigin, int neededNumCols) {
    }
    public long getTotalRows() {return (long)m_rowCount;}
    public int getTotalColumns() {return m_colCount;}
    public String getColumnType(int colNum) {return "continuous";}
    public String getColumnDisplayType(int numCol) {return "continuous";}
    public String getColumnName(int col) {
      return columnNames[col];
    }
    public String[] getColumnNames() {
      return columnNames;
    }
    public boolean isSortable() { return true; }
    public boolean isCellEditable(int row, int col) { return false; }
    public int getColumnWidth(int colNum) {
      return 100;
    }
  }
  public class CategoricalSummaryDataSource
         extends ContinuousSummaryDataSource
  {
    public CategoricalSummaryDataSource(XTMetaData metaData)
    {
      super(metaData);
    }

    protected String[] getColumns()
    {
      return new String[] {"#",MinerApp.getText("NodeViewer_variable"),
                          MinerApp.getText("NodeViewer_numberLevels"),
                          MinerApp.getText("NodeViewer_mostFreqLevel"),
                          MinerApp.getText("NodeViewer_missing")};
    }
    protected boolean isInteger(int column)
    {
      boolean[] s = {true,false,true,false,true};
      if (column>=s.length) return false;
      return s[column];
    }
    protected Vector getSelectedVars()
    {
      return metaData.getDataFieldsWithType(
                      XMLTreeMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
    }
    protected void setData(XTMetaData metaData, Vector cols)
    {
      for(int i=0; i<m_rowCount; i++)
      {
        String s = (String)cols.elementAt(i);
        Vector v = metaData.getCategoricalDataFieldLevels(s);
        String biggestLevel = "";
        int levelMax = 0;
        // Tracks the level with the largest count. The strict comparison keeps the first of
        // several tied levels. The percentage is floored against all rows, including missing ones;
        // for example 37 of 120 rows shows 30 %. If no level has a positive count, the cell stays
        // empty.
        for (int j=0; j<v.size(); j++) {
          int levelcount = Integer.
                    parseInt(metaData.getLevelCount(s, (String)v.elementAt(j)));
          if (levelMax<levelcount) {
            levelMax = levelcount;
            int percent = (int)Math.floor(
                          ((double)levelMax / (double)metaData.getNumRows())*100);
            biggestLevel = (String)v.elementAt(j) + "  (" +
                           Integer.toString(percent) + " %)";
          }
        }
        data[i * m_colCount + 0] = Integer.toString(metaData.nameToOrdinal(s)+1);
        data[i * m_colCount + 1] = s;
        // A variable with no levels shows an empty cell instead of 0.
        data[i * m_colCount + 2] = (v.size()==0 ? "" :
                                    Integer.toString(v.size()));
        data[i * m_colCount + 3] = biggestLevel;
        data[i * m_colCount + 4] = Integer.toString(
                (int)metaData.getColumnMissingCount(s));
      }
    }
  }

  public class StringSummaryDataSource
         extends ContinuousSummaryDataSource
  {
    public StringSummaryDataSource(XTMetaData metaData)
    {
      super(metaData);
    }

    protected String[] getColumns()
    {
      return new String[] {"#",MinerApp.getText("NodeViewer_variable"),
                          MinerApp.getText("NodeViewer_length"),
                          MinerApp.getText("NodeViewer_missing")};
    }
    protected boolean isInteger(int column)
    {
      boolean[] s = {true,false,true,true};
      if (column>=s.length) return false;
      return s[column];
    }
    protected Vector getSelectedVars()
    {
      return metaData.getDataFieldsWithType(
                      XMLTreeMetaData.STRING_TYPE_ATTRIBUTE_TAG);
    }
    protected void setData(XTMetaData metaData, Vector cols)
    {
      for(int i=0; i<m_rowCount; i++)
      {
        String s = (String)cols.elementAt(i);
        // The stored field width includes one position for the end of string, so 1 is subtracted
        // to show the usable length.
        int width = metaData.getStringDataFieldWidth(s) - 1; // remove eos
        data[i * m_colCount + 0] = Integer.toString(metaData.nameToOrdinal(s)+1);
        data[i * m_colCount + 1] = s;
        data[i * m_colCount + 2] = Integer.toString(width);
        data[i * m_colCount + 3] = Integer.toString((int)metaData.getColumnMissingCount(s));
      }
    }
  }
  public class DateTimeSummaryDataSource
         extends ContinuousSummaryDataSource
  {
    public DateTimeSummaryDataSource(XTMetaData metaData)
    {
      super(metaData);
    }

    protected String[] getColumns()
    {
      return new String[] {"#",MinerApp.getText("NodeViewer_variable"),
                          MinerApp.getText("NodeViewer_min"),
                          MinerApp.getText("NodeViewer_max"),
                          MinerApp.getText("NodeViewer_missing")};
    }
    protected boolean isInteger(int column)
    {
      boolean[] s = {true,false,false,false,true};
      if (column>=s.length) return false;
      return s[column];
    }
    protected Vector getSelectedVars()
    {
      return metaData.getDataFieldsWithType(
                      XMLTreeMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
    }
    protected void setData(XTMetaData metaData, Vector cols)
    {
      // The epoch is converted from milliseconds to days (86400000 ms per day). It is added only
      // to non-NA dates, so the formatter receives day numbers on its own origin while NA values
      // pass through unchanged.
      double julianEpoch = CNKObj.getDoubleDateEpoch() / 86400000.0;
      for(int i=0; i<m_rowCount; i++)
      {
        String s = (String)cols.elementAt(i);
        data[i * m_colCount + 0] = Integer.toString(metaData.nameToOrdinal(s)+1);
        data[i * m_colCount + 1] = s;
        double minDate = metaData.getColumnMin(s);
        double maxDate = metaData.getColumnMax(s);
        if(!CNKObj.isDoubleNA(minDate))
          minDate += julianEpoch;
        if(!CNKObj.isDoubleNA(maxDate))
          maxDate += julianEpoch;
        data[i * m_colCount + 2] =
           MinerApp.getWorksheetPropertiesManager().
           getDateFormatter().
           convertJulianDateToString(minDate);
        data[i * m_colCount + 3] =
           MinerApp.getWorksheetPropertiesManager().
           getDateFormatter().
           convertJulianDateToString(maxDate);
        data[i * m_colCount + 4] = Integer.toString((int)metaData.getColumnMissingCount(s));
      }
    }
  }

  public class BlobSummaryDataSource
         extends ContinuousSummaryDataSource
  {
    public BlobSummaryDataSource(XTMetaData metaData)
    {
      super(metaData);
    }

    protected String[] getColumns()
    {
      return new String[] {"#",MinerApp.getText("NodeViewer_variable"),
                          MinerApp.getText("NodeViewer_type"),
                          MinerApp.getText("NodeViewer_missing")};
    }
    protected boolean isInteger(int column)
    {
      boolean[] s = {true,false,false,true};
      if (column>=s.length) return false;
      return s[column];
    }
    protected Vector getSelectedVars()
    {
      return metaData.getDataFieldsWithType(
                      XMLTreeMetaData.BLOB_TYPE_ATTRIBUTE_TAG);
    }
    protected void setData(XTMetaData metaData, Vector cols)
    {
      for(int i=0; i<m_rowCount; i++) {
        String s = (String)cols.elementAt(i);
        data[i * m_colCount + 0] = Integer.toString(metaData.nameToOrdinal(s)+1);
        data[i * m_colCount + 1] = s;
        data[i * m_colCount + 2] = CNKBlobClassHandler.getDisplayClassName(metaData.getBlobDataFieldClassName(s));
        data[i * m_colCount + 3] = Integer.toString((int)metaData.getColumnMissingCount(s));
      }
    }
  }
}
