/*
 * Shows neural network training in a frame with a settings panel and an error-graph panel on the
 * left and a network diagram on the right, plus menus for loading and saving weight files,
 * expanding inputs, viewing the HTML report, help and printing. The regression flag must be set
 * before setConfigData, because setConfigData builds the network shape, epoch count and output
 * nodes from either a fitted model or configuration properties. When no ExecViewer was supplied,
 * setConfigData also fills the weights and error graph from the model's cached data. During a live
 * run, updateGUI sends each progress hashtable to all three panels, and loadFinalWeights applies
 * the finished model's weights, entropy score and HTML report. A small graph frame can track
 * training while the main viewer is hidden, and the viewer prints as one page with the network
 * above the error chart.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.util.FileUtilities;
import com.jrefinery.ui.JRefineryUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Frame that owns the three panels and hands each of them this viewer, so the panels can call back
 * into it for epochs, properties and graph access.
 */
public class NeuralNetViewer extends ModifiableViewerFrame implements Printable {
  /**
   * For i18n support
   */
  private static ResourceBundle neuralNetBundles = null;

  /**
   * The menu items below are built in jbInit; the load and save items start disabled and are
   * public so that other classes can enable them.
   */
  private JMenuBar menuBar = new JMenuBar();
  private JMenu fileMenu = new JMenu();
  private JMenuItem fileMenuExit = new JMenuItem();
  private JMenuItem fileMenuPrint = new JMenuItem();
  private JMenuItem fileMenuPrintPreview = new JMenuItem();
  public JMenuItem fileMenuSave = new JMenuItem();
  public JMenuItem fileMenuLoad = new JMenuItem();

  private NeuralNetPanel networkPanel = null;
  private NeuralNetGraphPanel graphPanel = null;
  private NeuralNetSettingsPanel controlPanel = null;
  private JPanel backgroundPanel = null;

  private JMenu viewMenu = new JMenu();
  private JMenuItem viewMenuExpand = new JMenuItem();
  private JMenuItem viewHTMLMenu = new JMenuItem();
  private JMenu helpMenu = new JMenu();
  private JMenuItem helpMenuUserGuide = new JMenuItem();
  private JMenuItem helpMenuAbout = new JMenuItem();

  // ExecViewer object to continue execution if the user
  // double-clicked on the node to view results
  //
  private ExecViewer execViewer = null;

  // Scroll pane to hold the network panel
  //
  private JScrollPane networkPanelScrollPane = null;

  // Temporary storage for the regression vs classification selection
  //
  private boolean isRegression = true;

  // Small error graph frame
  //
  private JFrame smallFrame = null;

  // Close button on the small graph's panel
  //
  private JButton closeButton = null;

  // Open viewer button on the small graph's panel
  //
  private JButton openViewerButton = null;

  private AbstractAction closeAction;
  private AbstractAction openViewerAction;

  // for printing
  private boolean myPrintBegun = false;
  private Dimension myPrintDocSize = null;
  private Point myPrintDocTopLeft = null;
  private Rectangle2D.Double myPrintPageRect = null;
  private int myPrintNumPagesAcross = 1;
  private int myPrintNumPagesDown = 1;
  private double myPrintHorizScale = 1.0;
  private double myPrintVertScale = 1.0;

  // Dimension of the entire frame
  //
  public final static int TOTAL_HEIGHT = 555;
  public final static int TOTAL_WIDTH = 625;

  // Dimensions of the network panel
  //
  public final static int NETWORK_PANEL_HEIGHT = 200;
  public final static int NETWORK_PANEL_WIDTH = 270;

  // Dimensions of the bottom left panel (graph panel)
  //
  public final static int GRAPH_PANEL_HEIGHT = 230;
  public final static int GRAPH_PANEL_WIDTH = 270;

  // Dimensions of the right panel (network panel)
  //
  public final static int NEURAL_NET_PANEL_HEIGHT = 500;
  public final static int NEURAL_NET_PANEL_WIDTH = 320;

  // Tag for the cached error/weight data
  //
  public final static String ERROR_WEIGHT_CACHE_TAG = "NNerrorWeightCache";

  // Number of epochs requested in the dialog
  //
  private int numEpochs = 0;

  // Is the network expanded?
  //
  private boolean networkIsExpanded = false;

  /**
   * Not read anywhere in the code shown.
   */
  private boolean dontGetWeights = false;

  // Properties specified by the user in the dialog
  //
  private XTProps xtprops = null;
  /**
   * Both XT fields are kept from setConfigData so that the expand/collapse toggle can call
   * setInputs again without being handed them anew.
   */
  private XTMetaData xtmetadata = null;

  // May or may not exist
  //
  private String m_nodeID;
  /**
   * Returned by getWorksheetId, so it reads as empty rather than null until setWorksheetId is
   * called.
   */
  private String m_worksheetID = "";

  // True if the data is obtained from a cached file (Not opened in an ExecViewer)
  // False if the object is the result of user input
  //
  private boolean getDataFromCache = false;

  // Keep a reference to the model html report
  //
  private String htmlReportString = "";

  // In some cases, we want a frame title without node info tagged to the end
  //
  private String frameTitle = "";

  // Label fonts
  public static Font bigLabelFont = MinerApp.getFont(Font.BOLD, 12);
  public static Font smallLabelFont = MinerApp.getFont(Font.BOLD, 9);

  /**
   * A null ExecViewer marks the viewer as showing cached results, so the small-graph actions are
   * created only when an ExecViewer is supplied. While a run is in progress, the HTML report menu
   * stays disabled until loadFinalWeights produces a report.
   */
  public NeuralNetViewer(ExecViewer ev, String htmlString, boolean currentlyRunning) {
    super();
    htmlReportString = htmlString;
    execViewer = ev;

    if (currentlyRunning) {
      viewHTMLMenu.setEnabled(false);
    } else {
      viewHTMLMenu.setEnabled(true);
    }

    // jbInit must run before the content pane is filled, since it creates backgroundPanel and the
    // menu bar that the Escape binding below attaches to. A failure here is only printed, which
    // leaves the frame partly built.
    try {
      jbInit();
      setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
      Container contentPane = this.getContentPane();
      contentPane.add(backgroundPanel);
      setSize(TOTAL_WIDTH, TOTAL_HEIGHT);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Add keystroke listeners
    //
    ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exitFunction();
      }
    };
    getJMenuBar().registerKeyboardAction(
      cancelListener,
      KeyStroke.getKeyStroke("ESCAPE"),
      JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Closing the window with the title-bar button takes the same path as Escape and File > Exit,
    // so the small graph frame and pause state are handled the same way.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exitFunction();
      }
    });

    if (execViewer == null) {
      getDataFromCache = true;
    }
    else {
      createActions();
    }
  }

  /**
   * Requires a non-null ExecViewer, so it applies only to a viewer opened for a live run.
   */
  public void initializeDialog() {
    controlPanel.initializeDialog();
    execViewer.initialize();
  }

  // Method does not belong to the actionListener interface
  //
  private void exitFunction() {
    getNeuralNetViewer().setVisible(false);

    if ((getExecViewer() != null) && getExecViewer().isUserStopRequested()) {
      // Make sure the small frame is closed (not just hidden)
      if (smallFrame != null) {
        smallFrame.setVisible(false);
        smallFrame.dispose();
      }

      releaseMemory();
    }
    else if ((getExecViewer() != null) && getExecViewer().isUserPauseRequested()) {
      controlPanel.pauseContinueButton.doClick();
    }
    else if (getExecViewer() != null) {
      if (smallFrame != null) {
        smallFrame.setVisible(true);
        smallFrame.requestFocus();
      }
    }
    else {
      releaseMemory();
    }
  }

  /**
   * Resets the settings panel for the chosen mode. setConfigData reads this flag to decide between
   * a single continuous output and one output per class level, so call this first.
   */
  public void setIsRegression(boolean b) {
    isRegression = b;
    controlPanel.reset(b);
  }

  public boolean getIsRegression() {
    return isRegression;
  }

  public String getNodeId() {
    return m_nodeID;
  }

  public String getWorksheetId() {
    return m_worksheetID;
  }

  public void setNodeId(String id) {
    m_nodeID = id;
  }

  public void setWorksheetId(String s) {
    m_worksheetID = s;
  }

  public NeuralNetGraphPanel getGraphPanel() {
    return graphPanel;
  }

  /**
   * Takes the network shape from a fitted model when one is given. The hidden-layer count is the
   * number of NeuralLayer elements minus one, so 3 layers means 2 hidden layers, and the unit
   * count is the child-node count of the first NeuralLayer (0 when there are no hidden layers).
   * The epoch count is the number of ErrorValues entries, with 50 used when those cannot be read.
   * Without a model, the same values come from the hiddenLayers, numNodesHiddenLayer and epochs
   * properties, with epochs defaulting to 50.
   */
  public void setConfigData(XTProps props, XTMetaData metadata, XMLTree fittedModel) {
    xtprops = props;
    xtmetadata = metadata;

    // Update the panel with the new props
    //
    controlPanel.restoreProperties(props);

    // With a fitted model the network layout and epoch count come from the model,
    // otherwise from the configuration properties
    //
    if (fittedModel != null) {
      Element xmlModel = fittedModel.getXML();

      // Initialize the network by setting the hidden layers
      //
      NodeList layers = xmlModel.getElementsByTagName("NeuralLayer");
      int numHidLayers = layers.getLength() - 1;
      int numHidUnits = ((numHidLayers > 0) ? layers.item(0).getChildNodes().getLength() : 0);
      networkPanel.setHiddenLayer(numHidLayers, numHidUnits);

      NodeList errorWeights = xmlModel.getElementsByTagName("ErrorWeights");
      try {
        XTProps errorProps = new XTProps((Element) errorWeights.item(0).getFirstChild());
        numEpochs = errorProps.getSubProperties("ErrorValues").size();
      } catch (Exception e) {
        numEpochs = Integer.parseInt("50");
      }
    } else {
      // The user is setting configuration props., not loading error/weight info
      String numHidLayers = props.getValue("hiddenLayers");
      String numHidUnits = props.getValue("numNodesHiddenLayer");
      networkPanel.setHiddenLayer(Integer.parseInt(numHidLayers), Integer.parseInt(numHidUnits));
      numEpochs = Integer.parseInt(props.getValue("epochs", "50"));
    }

    // The chart is sized to numEpochs before inputs and outputs are set, whichever branch supplied
    // the count.
    graphPanel.initChart(numEpochs);

    // Get the independant variables and store in the vector
    // Add the vector to the panel and the controlPanel, used to validate against # weights
    setInputs(props, metadata);

    // Get the response (dependant) and add to the panel
    //
    String depVar = "";

    // Regression gives one output node named after the first continuous dependent variable.
    // Classification gives one output node per level of the first categorical dependent variable,
    // so a three-level response yields three outputs, and the settings panel is told the same
    // count.
    if (isRegression) {
      Vector v = new Vector(1);
      v.add(PredictEngineNode.getFirstDependentVar(props, metadata, XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG));
      networkPanel.setOutputs(v);
      controlPanel.setNumOutputs(1);
    } else {
      depVar = PredictEngineNode.getFirstDependentVar(props, metadata, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);

      Vector vv = metadata.getCategoricalDataFieldLevels(depVar);
      networkPanel.setOutputs(vv);
      controlPanel.setNumOutputs(vv.size());
    }

    // Only a cached view fills weights and the graph here. A live run gets its data through
    // updateGUI and loadFinalWeights instead.
    if (getDataFromCache) {
      setWeightsAndGraphFromCacheFile(fittedModel);
    }
  }

  // When analyzing regression/classification, the user can change
  // inputs from categorial to continuous and vice versa.  Thus,
  // the inputs displayed must get regenerated each time the user switches
  // "regression" and/or "classification"
  //
  private void setInputs(XTProps props, XTMetaData metadata) {
    Vector indVars = PredictEngineNode.getIndependentVars(props, metadata);

    // For keeping track of which levels belong to which categorical
    Vector numLevelsPerVar = new Vector();

    String s = "";
    int numLevels = 1;
    Vector levels = null;
    Vector allVarsAndLevels = new Vector();

    for (int i = 0; i < indVars.size(); i++) {
      s = (String) indVars.elementAt(i);
      levels = metadata.getCategoricalDataFieldLevels(s);
      numLevels = levels.size();

      // A variable with no categorical levels is treated as continuous and takes a single input
      // weight.
      if (numLevels == 0) {
        // One input weight
        allVarsAndLevels.add(s);
        numLevelsPerVar.addElement(new Integer(1));
      } else {
        // One input weight per level
        numLevelsPerVar.addElement(new Integer(numLevels));
        for (int j = 0; j < numLevels; j++) {
          allVarsAndLevels.add(s + ":" + (String) levels.elementAt(j));
        }
      }

      s = s + " (" + ((numLevels == 0) ? 1 : numLevels) + ")";

      // Overwrites each entry of the vector returned by getIndependentVars with its bracketed
      // label.
      indVars.set(i, s);
    }

    // set the "fully expanded" vector system
    int size = allVarsAndLevels.size();
    // The settings panel always receives the fully expanded count, whichever view is drawn,
    // because that count matches the number of input weights.
    controlPanel.setNumInputs(size);

    if (!networkIsExpanded) {
      networkPanel.setInputs(indVars, numLevelsPerVar, size, false);
    } else {
      networkPanel.setInputs(allVarsAndLevels, numLevelsPerVar, size, true);
    }
  }

  public XTProps getProperties() {
    return xtprops;
  }

  /**
   * frameTitle is kept without the localized prefix, because loadFinalWeights passes it to the
   * HTML report and the small graph frame's title uses it too.
   */
  public void setViewerTitle(String title) {
    String title_text = NeuralNetViewer.getText("nnvis_gui_title");
    frameTitle = title;
    setTitle(title_text + "  " + frameTitle);

    if (smallFrame != null) {
      smallFrame.setTitle(NeuralNetViewer.getText("nnvis_gui_drill_down_title") + ": " + frameTitle);
    }
  }

  //Component initialization
  private void jbInit() throws Exception {
    backgroundPanel = new JPanel(new BorderLayout());

    controlPanel = new NeuralNetSettingsPanel(this);
    networkPanel = new NeuralNetPanel(this);
    graphPanel = new NeuralNetGraphPanel(this);

    Dimension graphPaneMinSize = new Dimension(GRAPH_PANEL_WIDTH, GRAPH_PANEL_HEIGHT);
    Dimension networkPanePrefSize = new Dimension(NEURAL_NET_PANEL_WIDTH, NEURAL_NET_PANEL_HEIGHT);
    Dimension splitPanePrefSize = new Dimension(TOTAL_WIDTH, TOTAL_HEIGHT);
    Dimension control_dim = controlPanel.getPreferredSize();

    networkPanel.setBackground(Color.white);
    graphPanel.setBackground(Color.white);

    // To set up the left split pane (control, graph))
    //
    JSplitPane leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    leftSplitPane.setDividerSize(5);
    leftSplitPane.setDividerLocation(control_dim.height + 10);
    leftSplitPane.setOneTouchExpandable(true);

    leftSplitPane.setTopComponent(new JScrollPane(controlPanel));

    graphPanel.setPreferredSize(graphPaneMinSize);
    leftSplitPane.setBottomComponent(new JScrollPane(graphPanel));

    // A resize weight of 1.0 gives all extra height to the top (settings) side when the window
    // grows.
    leftSplitPane.setResizeWeight(1.0d);

    // To actually create the whole split pane
    //
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setDividerSize(5);
    splitPane.setDividerLocation(control_dim.width + 10);
    splitPane.setOneTouchExpandable(true);
    splitPane.setPreferredSize(splitPanePrefSize);
    splitPane.setLeftComponent(leftSplitPane);

    networkPanel.setPreferredSize(networkPanePrefSize);
    networkPanelScrollPane = new JScrollPane(networkPanel);
    splitPane.setRightComponent(networkPanelScrollPane);

    backgroundPanel.add(splitPane, BorderLayout.CENTER);

    // Set up the menu bar
    //
    String filemenu = getText("nnvis_gui_filemenu");
    fileMenu.setText(filemenu);

    fileMenu.setMnemonic('F');
    String fileexit = getText("nnvis_gui_fileexit");
    fileMenuExit.setText(fileexit);
    fileMenuExit.setMnemonic('E');
    fileMenuExit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exitFunction();
      }
    });

    String fileprint = getText("nnvis_gui_fileprint");
    fileMenuPrint.setText(fileprint);
    fileMenuPrint.setMnemonic(KeyEvent.VK_P);
    fileMenuPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
      ActionEvent.CTRL_MASK));

    fileMenuPrint.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        print();
      }
    });

    String fileprintpreview = getText("nnvis_gui_fileprintpreview");
    fileMenuPrintPreview.setText(fileprintpreview);
    fileMenuPrintPreview.setMnemonic(KeyEvent.VK_R);
    fileMenuPrintPreview.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
      ActionEvent.CTRL_MASK));

    fileMenuPrintPreview.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        printPreview();
      }
    });

    String filesave = getText("nnvis_gui_filesavecurrent");
    fileMenuSave.setText(filesave);
    fileMenuSave.setEnabled(false);
    fileMenuSave.setMnemonic('S');
    fileMenuSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
      ActionEvent.CTRL_MASK));

    // The Save and Load menu items only click the matching settings-panel buttons, so the file
    // logic stays in one place.
    fileMenuSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        controlPanel.saveButton.doClick();
      }
    });

    fileMenuLoad.setText(getText("nnvis_gui_fileload"));
    fileMenuLoad.setEnabled(false);
    fileMenuLoad.setMnemonic(KeyEvent.VK_L);
    fileMenuLoad.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
      ActionEvent.CTRL_MASK));
    fileMenuLoad.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        controlPanel.loadWeightsButton.doClick();
      }
    });

    String viewText = getText("nnvis_gui_viewMenu");
    viewMenu.setText(viewText);
    viewMenu.setMnemonic(KeyEvent.VK_V);

    if (networkIsExpanded) {
      viewMenuExpand.setText(getText("nnvis_gui_collapseNet"));
      viewMenuExpand.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
      viewMenuExpand.setMnemonic(KeyEvent.VK_I);
    } else {
      viewMenuExpand.setText(getText("nnvis_gui_expandNet"));
      viewMenuExpand.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
      viewMenuExpand.setMnemonic(KeyEvent.VK_I);
    }
    // Flips networkIsExpanded and rebuilds the input labels from the stored properties. The
    // network is then repositioned and resized to its new preferred size so that the scroll pane
    // picks up the new extent.
    viewMenuExpand.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (networkIsExpanded) {
          networkIsExpanded = false;
          viewMenuExpand.setText(NeuralNetViewer.getText("nnvis_gui_expandNet"));
        } else {
          networkIsExpanded = true;
          viewMenuExpand.setText(NeuralNetViewer.getText("nnvis_gui_collapseNet"));
        }
        // Re-render the inputs based upon the new expanded status
        setInputs(xtprops, xtmetadata);
        networkPanel.setNetworkLocation();
        networkPanel.setSize(networkPanel.getPreferredSize());
        networkPanel.repaint();
      }
    });
    viewHTMLMenu.setText(getText("nnvis_gui_showHtml"));
    viewHTMLMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
      ActionEvent.CTRL_MASK));

    viewHTMLMenu.setMnemonic(KeyEvent.VK_L);

    // Opens a window on whatever report string is current; loadFinalWeights replaces that string
    // when a run finishes.
    viewHTMLMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new HtmlFrame(htmlReportString);
      }
    });

    String help = getText("nnvis_gui_help");
    helpMenu.setText(help);
    helpMenu.setMnemonic('H');

    String helpsystem = getText("nnvis_gui_helpsystem");
    helpMenuUserGuide.setText(helpsystem);
    helpMenuUserGuide.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    helpMenuUserGuide.setMnemonic('T');
    helpMenuUserGuide.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleHelp();
      }
    });

    String helpabout = getText("nnvis_gui_helpabout");
    helpMenuAbout.setText(helpabout);
    helpMenuAbout.setMnemonic('A');
    helpMenuAbout.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleAboutBox();
      }
    });

    fileMenu.add(fileMenuLoad);
    fileMenu.add(fileMenuSave);
    fileMenu.add(fileMenuPrintPreview);
    fileMenu.add(fileMenuPrint);
    fileMenu.add(fileMenuExit);

    viewMenu.add(viewMenuExpand);
    viewMenu.add(viewHTMLMenu);

    helpMenu.add(helpMenuUserGuide);
    helpMenu.add(helpMenuAbout);

    menuBar.add(fileMenu);
    menuBar.add(viewMenu);
    menuBar.add(helpMenu);

    this.setJMenuBar(menuBar);
  }

  public NeuralNetViewer getNeuralNetViewer() {
    return this;
  }

  public ExecViewer getExecViewer() {
    return execViewer;
  }

  public JScrollPane getNetworkScrollPane() {
    return networkPanelScrollPane;
  }

  /**
   * The same progress hashtable goes to the graph, the network and then the settings panel.
   */
  public void updateGUI(Hashtable h) {
    graphPanel.updateData(h);
    networkPanel.updateDisplay(h);
    controlPanel.updateData(h);
  }

  public void updateLabels() {
    controlPanel.updateLabels();
  }

  public void setNumEpochs(int num) {
    graphPanel.setNumEpochs(num);
  }

  public void addArrow() {
    graphPanel.addArrow();
  }

  public void saveBestArrow() {
    graphPanel.saveBestArrow();
  }

  /**
   * Hides the small frame and drops the reference without disposing it, unlike the stop path in
   * exitFunction, which disposes it.
   */
  public void closeSmallGraphWindow() {
    if (smallFrame != null) {
      smallFrame.setVisible(false);
      smallFrame = null;
    }
  }

  /**
   * Builds a new small frame on each call and replaces the previous reference. Its only button
   * uses openViewerAction, which createActions sets up only when an ExecViewer was supplied.
   * Escape in that frame unlinks the ExecViewer before disposing the frame.
   */
  public void showGraph() {
    smallFrame = new ModifiableViewerFrame();
    smallFrame.setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));

    InsNNErrorGraphPanel panel = graphPanel.createSmallGraphPanel();
    JPanel backgroundPanel = new JPanel(new BorderLayout());

    backgroundPanel.add(panel, BorderLayout.CENTER);

    // create the panel of buttons for this frame.
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBackground(Color.white);
    buttonPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);

    openViewerButton = new JButton(openViewerAction);
    openViewerButton.setMnemonic('O');
    openViewerButton.setPreferredSize(new Dimension(120, 20));
    gbc.gridx = 1;
    buttonPanel.add(openViewerButton, gbc);

    backgroundPanel.add(buttonPanel, BorderLayout.SOUTH);

    smallFrame.getContentPane().add(backgroundPanel);
    smallFrame.setSize(350, 250);

    ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ExecViewer ev = getExecViewer();
        if (ev != null) {
          ev.unlinkExecViewer();
        }
        if (smallFrame != null) {
          smallFrame.dispose();
        }
      }
    };
    openViewerButton.registerKeyboardAction(
      cancelListener,
      KeyStroke.getKeyStroke("ESCAPE"),
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    smallFrame.setLocation(MinerApp.getNextWindowLocation());

    smallFrame.show();
  }

  /**
   * Each call opens a separate 500x500 frame with an enlarged copy of the error graph, placed at a
   * random screen position.
   */
  public void showEnlargedChart() {
    JFrame drillDownFrame = new ModifiableViewerFrame(NeuralNetViewer.getText("nnvis_gui_drill_down_title"));
    drillDownFrame.setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
    InsNNErrorGraphPanel panel = graphPanel.enlargeGraphPanel();
    drillDownFrame.getContentPane().add(panel);
    drillDownFrame.setSize(500, 500);
    JRefineryUtilities.positionFrameRandomly(drillDownFrame);
    drillDownFrame.show();
  }

  protected void handleAboutBox() {
    new MinerAboutBox().show(this);
  }

  protected void handleHelp() {
    MinerApp.getHelpManager().showContents();
    MinerApp.getHelpManager().showTopic("Neural_Network_Viewer");
  }

  public void releaseMemory() {
  }

  public int getNumEpochs() {
    return numEpochs;
  }

  public int getCurrentEpoch() {
    return graphPanel.getCurrentEpoch();
  }

  public int getBestEpoch() {
    return graphPanel.getBestEpoch();
  }

  /**
   * Both actions hide the small frame when it exists; the open-viewer action also shows this
   * viewer again.
   */
  private void createActions() {
    closeAction = new AbstractAction(getText("nnvis_small_graph_closeButtonText")) {
      public void actionPerformed(ActionEvent e) {
        if (smallFrame != null) {
          smallFrame.setVisible(false);
        }
      }
    };

    openViewerAction = new AbstractAction(getText("nnvis_small_graph_openViewerText")) {
      public void actionPerformed(ActionEvent e) {
        getNeuralNetViewer().setVisible(true);
        if (smallFrame != null) {
          smallFrame.setVisible(false);
        }
      }
    };
  }

  /**
   * Loads the resource bundle on first use and reuses it for all later lookups.
   */
  public static String getText(String key) {
    if (neuralNetBundles == null) {
      String propertiesFileName = "neuralNetBundles";
      neuralNetBundles = MinerApp.getBundle(propertiesFileName);
    }
    return MinerApp.getBundleString(neuralNetBundles, key);
  }

  /**
   * Rounds half up to three decimals by scaling, adding 0.5 and flooring. For example, 1.23456
   * becomes 1234.56, then 1235.06, then 1235, then 1.235, and -1.2345 becomes -1234.5, then
   * -1234.0, then -1.234. NaN is returned unchanged.
   */
  public static double roundToThousandths(double d) {
    if (Double.isNaN(d)) return d;

    d *= 1000;
    d += 0.5;
    long e = (long) Math.floor(d);
    double x = e / 1000.0;

    return x;
  }

  /**
   * Returns the chosen file, or null on cancel. A null path starts the chooser in the current
   * working directory, and an approved choice becomes the new working directory. In save mode, a
   * default name such as "model" at epoch 12 is offered as model.epoch12.xml.
   */
  public File getConfigFile(boolean saveNotLoad, int epoch, String path, String defaultName) {
    Frame f = new Frame();
    f.setTitle(NeuralNetViewer.getText("nnvis_gui_load_file_dialog_text"));

    File curFile = null;

    if (path == null) {
      path = SplusSystem.getCwd().getAbsolutePath();
    }

    WideFileChooser chooser = new WideFileChooser(path);
    chooser.setFileFilter(new NeuralNetViewer.XMLFileFilter());
    chooser.setDialogTitle("Save As");

    int fcresult = -1;

    if (saveNotLoad) {

      if (defaultName != null) {
        chooser.setSelectedFile(new File(path + "\\" + defaultName + ".epoch" + epoch + ".xml"));
      }

      // The save dialog reopens for as long as the user declines to overwrite an existing file.
      // Cancel leaves the loop with a null file.
      while (true) {
        fcresult = chooser.showSaveDialog(this);

        if (fcresult == JFileChooser.APPROVE_OPTION) {
          curFile = chooser.getSelectedFile();
          // The check is only for the suffix "xml" without a dot, so "weights" becomes
          // "weights.xml" while "dataxml" is kept as it is.
          if (!curFile.getName().endsWith(NeuralNetViewer.XMLFileFilter.m_extension)) {
            String name = curFile.getName() + "." + NeuralNetViewer.XMLFileFilter.m_extension;
            curFile = new File(curFile.getParentFile(), name);
          }

          if (!FileUtilities.confirmSaveAs(this, curFile.getAbsolutePath())) {
            continue;
          }
        } else {
          curFile = null;
        }
        break;
      }
    } else {
      // In this case, there is no default name.  The name comes from the selected file
      //
      fcresult = chooser.showOpenDialog(this);

      if (fcresult == JFileChooser.APPROVE_OPTION) {
        curFile = chooser.getSelectedFile();
      }
    }

    if (fcresult == JFileChooser.APPROVE_OPTION) {
      SplusSystem.setCwd(curFile);
      return curFile;
    }
    return null;
  }

  /**
   * Packs the graph history into a fixed-order array (epochs, training errors, test errors, save
   * arrows) for the engine node. The receiver relies on that order, and an ExecViewer must be
   * present.
   */
  public void createCacheFile() {
    // Retrieve the graph data from the graphpanel and send it to the exec. viewer
    //
    Object[] data = new Object[4];
    Hashtable h = graphPanel.getErrorGraphData();

    Vector mseTrainVector = (Vector) h.get(NeuralNetGraphPanel.TRAINING_ERROR_VAL_VECTOR_TAG);
    Vector mseValidateVector = (Vector) h.get(NeuralNetGraphPanel.TEST_ERROR_VAL_VECTOR_TAG);
    Vector epochVector = (Vector) h.get(NeuralNetGraphPanel.EPOCH_VECTOR_TAG);
    Vector saveArrows = (Vector) h.get(NeuralNetGraphPanel.SAVE_ARROWS_TAG);

    data[0] = epochVector;
    data[1] = mseTrainVector;
    data[2] = mseValidateVector;
    data[3] = saveArrows;

    execViewer.sendMessageToEngineNode("createCacheFile", data);
  }

  /**
   * Does nothing more when the XML is null or the viewer is already hidden, so a finished run does
   * not update a closed window. Otherwise it sets the entropy label, the weights and the HTML
   * report, in that order.
   */
  public void loadFinalWeights(String XML) {
    // Make sure the viewer is not closed before accessing graph panel objects.
    if (XML == null || !isVisible()) {
      releaseMemory();
      return;
    }

    XMLTree fit = XMLTree.readFromString(XML);

    // Retrieve the Entropy value from the network model and set the entropy label
    //
    NodeList lpars = fit.getDocument().getElementsByTagName("NeuralParameters");
    if (lpars.getLength() > 0) {
      Node ni = lpars.item(0);
      NamedNodeMap nm = ni.getAttributes();
      String score = "";
      String nobs = "";
      // The score is divided by nobs when nobs is present. For score 120 and nobs 40, the label
      // shows 3.0. An unparsable nobs leaves the divisor at 1.
      if (nm != null) {
        ni = nm.getNamedItem("score");
        score = ni.getNodeValue();
        ni = nm.getNamedItem("nobs");
        if (ni != null) {
          long lnobs = 1;
          nobs = ni.getNodeValue();
          try { lnobs = Long.parseLong(nobs); } catch (NumberFormatException e) { /* IGNORE */ }
          score = Double.toString(Double.parseDouble(score) / (double)lnobs);
        }
      }
      controlPanel.setEntropyLabel(score);
    }

    // Weights are taken from Con elements in document order, and the network panel maps them to
    // its connections by position. A Con without attributes gives 0.0.
    NodeList lweights = fit.getDocument().getElementsByTagName("Con");

    int n = lweights.getLength();
    // With no Con elements the method returns here, so the HTML report and its menu item are not
    // updated either.
    if (n == 0)  // do not process the "Con" elements unless there are some
    {
      return;
    }
    double[] dweights = new double[n];
    for (int i = 0; i < n; i++) {
      Node ni = lweights.item(i);
      NamedNodeMap nm = ni.getAttributes();
      if (nm != null) {
        ni = nm.getNamedItem("weight");
        dweights[i] = Double.parseDouble(ni.getNodeValue());
      } else {
        dweights[i] = 0.0;
      }
    }
    networkPanel.setWeights(dweights);
    networkPanel.repaint();

    // Also need to save the HTML report
    //
    htmlReportString = fit.getHtmlString(XMLTree.NEURAL_NETWORK_XSL_FILE, frameTitle);
    viewHTMLMenu.setEnabled(true);
  }

  /**
   * If the NeuralNetwork or ErrorWeights element is missing, the tree stays null and the graph is
   * built with no error values. The rest runs inside one try block, so the first failure prints a
   * stack trace and skips every later step.
   */
  public void setWeightsAndGraphFromCacheFile(XMLTree fit) {
    XMLTree tree = null;
    try {
      Element errorWeights = (Element) fit.getXML().getElementsByTagName("NeuralNetwork").item(0);
      errorWeights = (Element) errorWeights.getElementsByTagName("ErrorWeights").item(0);
      tree = new XMLTree(errorWeights);
    } catch (Exception e) {
    }

    Vector v = new Vector();
    StringTokenizer st = null;

    try {
      XTProps props = ((tree != null) ? new XTProps(tree) : null);

      NodeList lweights = fit.getDocument().getElementsByTagName("Con");

      int n = lweights.getLength();
      double[] dweights = new double[n];
      for (int i = 0; i < n; i++) {
        Node ni = lweights.item(i);
        NamedNodeMap nm = ni.getAttributes();
        if (nm != null) {
          ni = nm.getNamedItem("weight");
          dweights[i] = Double.parseDouble(ni.getNodeValue());
        } else {
          dweights[i] = 0.0;
        }
      }
      networkPanel.setWeights(dweights);
      networkPanel.repaint();

      String xyvals = "";

      // Set the graph with the appropriate values
      //
      if (props == null) {
        v = new Vector();
      } else {
        v = props.getSubPropertyValues("ErrorValues");
      }

      Vector epochs = new Vector(v.size());
      Vector trainingVals = new Vector(v.size());
      Vector testVals = new Vector(v.size());

      // Each ErrorValues entry holds "training test" separated by a space, and epochs are numbered
      // from 1. For example, "0.52 0.61" at index 0 gives epoch "1", training "0.52" and test
      // "0.61".
      for (int epoch = 0; epoch < v.size(); epoch++) {
        epochs.addElement(Integer.toString(epoch + 1));
        xyvals = (String) v.elementAt(epoch);
        st = new StringTokenizer(xyvals, " ");
        trainingVals.addElement(st.nextToken());
        testVals.addElement(st.nextToken());
      }

      graphPanel.recreateErrorGraph(epochs, trainingVals, testVals);
      controlPanel.doStopButton();

      // The result labels show the last epoch and its training error. With no error values,
      // reading the last element throws, and the arrow step below is skipped.
      controlPanel.setRunResultLabels((String) epochs.elementAt(epochs.size() - 1),
        (String) trainingVals.elementAt(trainingVals.size() - 1));

      // Now process the arrows
      //
      v.removeAllElements();
      // ArrowValues is a space-separated list of numbers that marks the saved epochs on the graph.
      String arrows = props.getValue("ArrowValues");
      st = new StringTokenizer(arrows, " ");
      String arrow = "";

      while (st.hasMoreTokens()) {
        arrow = st.nextToken();
        v.addElement(new Double(Double.parseDouble(arrow)));
      }

      graphPanel.resetArrows(v);
      graphPanel.repaintGraph();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lists directories, so the user can move between folders, and files whose extension is xml in
   * any letter case.
   */
  public static class XMLFileFilter extends FileFilter {
    public static String m_extension = "xml";

    public boolean accept(File f) {
      if (f.isDirectory()) {
        return true;
      }

      String extension = getExtension(f);
      if (extension != null) {
        if (extension.equals(m_extension)) {
          return true;
        } else {
          return false;
        }
      }

      return false;
    }

    /**
     * Takes the text after the last dot in lower case. A dot in the first or last position gives
     * null, so ".xml" and "model." are rejected.
     */
    public String getExtension(File f) {
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');

      if (i > 0 && i < s.length() - 1) {
        ext = s.substring(i + 1).toLowerCase();
      }
      return ext;
    }

    public String getDescription() {
      return "XML files";
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // P r i n t i n g
  ///////////////////////////////////////////////////////////////////////////

  private void printPreview() {
    // Builds the preview on its own thread and shows a wait cursor on the main frame's glass pane
    // until construction returns.
    Thread runner = new Thread() {
      public void run() {
        Component comp = MinerApp.getMainFrame().getGlassPane();
        Cursor oldCursor = comp.getCursor();
        comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        comp.setVisible(true);

        new PrintPreview(getNeuralNetViewer(), getNeuralNetViewer().backgroundPanel);

        comp.setCursor(oldCursor);
        comp.setVisible(false);
      }
    };
    runner.start();
  }

  public void print() {
    NeuralNetViewer.PrintThread thrd = new NeuralNetViewer.PrintThread(this);
    thrd.start();
  }

  /**
   * Runs the print dialog off the calling thread. When the user accepts, it sets 36-point margins
   * (half an inch) on each side and hands the job to a generic print thread. Focus returns to the
   * main frame and then to this viewer whether or not the user accepted.
   */
  protected class PrintThread extends Thread {
    private NeuralNetViewer m_ui;

    public PrintThread(NeuralNetViewer ui) {
      m_ui = ui;
    }

    public void run() {
      PrinterJob pj = PrinterJob.getPrinterJob();

      if (pj.printDialog(MinerApp.getPrintAttributeSet())) {
        PageFormat pf = pj.validatePage(MinerApp.getDefaultPageFormat());

        Paper p = pf.getPaper();
        double margin = 36.0;
        p.setImageableArea(margin, margin,
          p.getWidth() - margin * 2,
          p.getHeight() - margin * 2);
        pf.setPaper(p);

        pj.setPrintable(m_ui, pf);
        new MinerApp.GenericPrintThread(pj).start();
      }

      MinerApp.getMainFrame().requestFocus();
      m_ui.requestFocus();
    }
  }

  /**
   * This is called when printing the viewer
   */
  public int print(Graphics g, PageFormat pf, int pageIndex) {
    // The viewer always prints as a single page.
    if (pageIndex != 0) {
      return NO_SUCH_PAGE;
    }

    // Network in the top half of the page, error chart in the bottom half
    Graphics2D g2 = (Graphics2D) g;
    // Splits the imageable area in two. For an imageable height of 720, the network gets the top
    // 360 and the chart is drawn from y + 360 with a height of 360.
    double x = pf.getImageableX();
    double y = pf.getImageableY();
    double w = pf.getImageableWidth();
    double h1 = pf.getImageableHeight() * 0.5;
    double h2 = pf.getImageableHeight();

    graphPanel.getChart().draw(g2, new Rectangle2D.Double(x, y + h1, w, h2 - h1), null);
    networkPanel.print(g2, pf, pageIndex, new Rectangle2D.Double(x, y, w, h1));

    return Printable.PAGE_EXISTS;
  }
}
