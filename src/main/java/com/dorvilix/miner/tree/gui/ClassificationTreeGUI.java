/*
 * Shows a collection of classification or regression trees in one frame: a Swing tree outline with
 * a legend below it on the left, and a node description and dendrogram panel on the right, all
 * driven from the menus built in jbInit. The constructor sizes several per-tree arrays (visible
 * paths, selection, max depth, desired level, dendrogram scroll) indexed by currentTree, then
 * builds the components and shows the frame. viewTree saves the outgoing tree's state into those
 * arrays before it swaps the model and restores the incoming tree's state. Printing runs on a
 * background thread that hands the outline to a Printable, which tiles the scaled outline across
 * pages using print-layout fields held by the frame.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.HtmlFrame;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.MinerPopupMenu;
import com.dorvilix.miner.ModifiableViewerFrame;
import com.dorvilix.miner.XMLTree;
import com.dorvilix.miner.tree.model.ClassificationRegressionTree;
import com.dorvilix.miner.tree.model.ClassificationRegressionTreeNode;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Frame for one tree collection; the single DrawableJTree is reused for every tree in the
 * collection by swapping its model in viewTree.
 */
public class ClassificationTreeGUI extends ModifiableViewerFrame {

    /**
     * Static, so the bundle is loaded once by getText and then shared by every frame of this
     * class.
     */
    private static ResourceBundle treeBundles = null;

    private JMenuBar menuBar = new JMenuBar();

    private JMenu fileMenu = new JMenu();

    private JMenuItem fileMenuExit = new JMenuItem();

    private JMenuItem fileMenuPrint = new JMenuItem();
    
    private JMenuItem fileMenuPrintPreview = new JMenuItem();

    private JMenuItem fileMenuSave = new JMenuItem();

    private JMenu helpMenu = new JMenu();

    private JMenuItem helpMenuUserGuide = new JMenuItem();

    private JMenuItem helpMenuAbout = new JMenuItem();

    private JMenu treeMenu = new JMenu();

    private JCheckBoxMenuItem treeMenuShowProportions = null;

    private JMenuItem viewMenuPrune = new JMenuItem();

    private JCheckBoxMenuItem dendViewMenuShowShading = null;

    private JMenuItem treeViewMenuCompareTrees = new JMenuItem();

    private JMenuItem treeViewMenuCompareVars = new JMenuItem();

    private JMenuItem treeViewMenuDisplayHTML = new JMenuItem();

    private JMenu dendMenu = new JMenu();

    private JCheckBoxMenuItem dendViewMenuMapDendro = null;

    private JCheckBoxMenuItem dendViewMenuShowColors = null;

    private JCheckBoxMenuItem dendViewMenuSetShowPath = null;

    private JPopupMenu nodeContextMenu = new MinerPopupMenu();

    private JMenuItem pruneMenuItem = new JMenuItem();

    private JMenuItem viewSplitsMenuItem = new JMenuItem();

    private JPopupMenu contextMenu = new MinerPopupMenu();

    private JMenuItem expandTreeMenuItem = new JMenuItem();

    private JMenuItem collapseTreeMenuItem = new JMenuItem();

    private JMenuItem autoPruneMenuItem = new JMenuItem();

    private JMenuItem showPropsContextMenuItem = null;

    private JPanel treeCollectionPanel = null;

    private TreeNodeViewPanel descriptionView = null;
 
    private TreeLegendViewPanel legendView = null;

    private DendrogramPanel dendroPanel = null;

    private TreeCollection treecollection = null;

    private DrawableJTree jtree = null;

    private DefaultTreeModel treeModel = null;

    private JScrollPane treeView = null;

    /**
     * Per tree, the row paths recorded by updateVisibleNodes when the user leaves that tree;
     * viewTree replays them with makeVisible when the tree is shown again.
     */
    private Vector[] visibleNodes = null;

    /**
     * Per tree, the last non-null selection path, restored by viewTree.
     */
    private TreePath[] selectedNodes = null;

    /**
     * Per tree, the deepest child level found by setMaxDepth; it is the upper bound used by
     * expandLevel and the level set by the expand-tree action.
     */
    private int[] maxDepth = null;

    /**
     * Per tree, the level used by showChildrenAboveLevel: children above it are expanded and
     * children at it are collapsed. It starts at 1 and is moved by expandLevel, collapseLevel and
     * the expand and collapse actions.
     */
    private int[] desiredLevel = null;

    /**
     * The node handed to pruneCurrentNode by the prune menu item.
     */
    private ClassificationRegressionTreeNode rightSelNode = null;

    /**
     * Index into the tree collection and into every per-tree array above.
     */
    private int currentTree = 0;

    /**
     * Holds the last value passed to setShowProportions by doShowProportions. Neither checkbox's
     * state is read to decide the toggle.
     */
    private boolean proportionsSet = true;

    /**
     * Icon width given to the outline when size shading is switched on; 0 is used when it is off.
     */
    private int sizeIconWidth = 20;

    /**
     * Per tree, the description view's scroll position saved by viewTree before the tree is
     * switched.
     */
    private int[] dendrogramScrollPositions = null;

    private int jTreeScrollPos = 0;

    public static Font labelFont = MinerApp.getFont(Font.BOLD, 9);

    public static Font buttonFont = MinerApp.getFont(Font.BOLD, 9);

    public static Font titleFont = MinerApp.getFont(Font.BOLD, 12);

    /**
     * The fields from here to myPrintVertScale are the layout of the current print job, shared
     * across calls to DrawableJTree.print. They are filled on the first page call and cleared by
     * resetting myPrintBegun when a page past the end is requested.
     */
    boolean myPrintBegun = false;
    Dimension myPrintDocSize = null;
    Point myPrintDocTopLeft = null;
    Rectangle2D.Double myPrintPageRect = null;
    int myPrintNumPagesAcross = 1;
    int myPrintNumPagesDown = 1;
    /**
     * Both scales end up equal, because the vertical scale copies the horizontal one so the
     * outline is not distorted.
     */
    double myPrintHorizScale = 1.0;
    double myPrintVertScale = 1.0;
    
    /**
     * A null value makes show_tree build the title from bundle text; any non-null value, even an
     * empty one, is used as the title prefix and is also passed to the HTML and deviance views.
     */
    private String htmlTitle = null;

    /**
     * The per-tree arrays must exist before jbInit, because jbInit calls setMaxDepth, which writes
     * maxDepth[currentTree]. show_tree then adds the panel built by jbInit, and the key and window
     * listeners are registered last.
     */
    public ClassificationTreeGUI(TreeCollection treeColl, String htmlTitleParameter) {
        htmlTitle = htmlTitleParameter;
        
        // a developer program (ClassificationRegressionTreeDemo) runs without the main window
        if (MinerApp.getMainFrame() != null) {
            // Cascades this frame 25 pixels right and down from the main window.
            Point loc = MinerApp.getMainFrame().getLocation();
            this.setLocation(loc.x + 25, loc.y + 25);
        }
        treecollection = treeColl;
        treecollection.setParentFrame(this);
        // Each array has one slot per tree, so index i always refers to tree i of the collection.
        visibleNodes = new Vector[treecollection.getNumberTrees()];
        dendrogramScrollPositions = new int[treecollection.getNumberTrees()];
        selectedNodes = new TreePath[treecollection.getNumberTrees()];
        maxDepth = new int[treecollection.getNumberTrees()];
        desiredLevel = new int[treecollection.getNumberTrees()];
        for (int i = 0; i < treecollection.getNumberTrees(); i++) {
            // With level 1, the root's direct children (level 1) are collapsed, so the root and
            // its children are visible.
            desiredLevel[i] = 1;

        }
        try {
            // Builds the UI from tree 0, which matches currentTree's initial value.
            jbInit(treecollection.getTree(0)); 
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Requires treeCollectionPanel, which jbInit creates.
        show_tree();

        descriptionView.updateUI();

        // register cancel listener
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };
        
        // The menu bar exists at this point because jbInit installs it; Escape anywhere in the
        // focused window calls exit.
        this.getJMenuBar().registerKeyboardAction(cancelListener, KeyStroke
                .getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Closing the window goes through exit, so the per-tree state is cleared before dispose.
        this.addWindowListener(new WindowAdapter() {
        	public void windowClosing(WindowEvent e) {
        		exit();
        	}
        });
    }
    
    public ClassificationTreeGUI(TreeCollection treeColl) {
    	// Passes an empty title, which is non-null, so show_tree takes the htmlTitle branch. For a
    	// model named M1 the title becomes "  -  M1".
    	this(treeColl, "");
    }
    
    /**
     * Empties each saved path vector and nulls the per-tree selection entries, then disposes the
     * frame. After this, visibleNodes and selectedNodes are null, which viewTree,
     * updateVisibleNodes and updateSelectedNodes check before use.
     */
    public void exit() {
        if (visibleNodes != null) {
            for (int i = 0; i < visibleNodes.length; i++) {
                if (visibleNodes[i] != null)
                    visibleNodes[i].removeAllElements();
            }
            visibleNodes = null;
        }
        if (selectedNodes != null) {
            for (int i = 0; i < selectedNodes.length; i++) {
                selectedNodes[i] = null;
            }
            selectedNodes = null;
        }
        this.dispose();
    }
    
    public ClassificationTreeGUI getTreeGUI() {
        return this;
    }

    public TreeCollection getTreeCollection() {
        return treecollection;
    }

    /**
     * Builds every component and menu for the given tree. currentTree is still 0 here, so
     * setMaxDepth and getSummaryText both act on tree 0.
     */
    private void jbInit(ClassificationRegressionTree currtree) throws Exception {

        setMaxDepth(currtree.getRootNode());
        treeCollectionPanel = new JPanel(new BorderLayout());
        legendView = new TreeLegendViewPanel(this, treecollection);
        descriptionView = new TreeNodeViewPanel(this, currtree.getRootNode());

        // The description starts with the collection summary and no node rule; the selection
        // listener appends a rule later.
        descriptionView.setText(getSummaryText());
        treeModel = new DefaultTreeModel(currtree.getRootNode());
        jtree = new DrawableJTree(treeModel);

        jtree.setFont(labelFont);

        jtree.setEditable(false);
        
        // Single selection lets the listener rely on getLastSelectedPathComponent and
        // getSelectionPath naming the same node.
        jtree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        jtree.setShowsRootHandles(true);
        jtree.putClientProperty("JTree.lineStyle","Angled");
        jtree.setCellRenderer(new CRTreeRenderer(treecollection));

        // On each selection, shows the summary followed by the node's rule, then mirrors the node
        // and its path into the dendrogram panel. A cleared selection yields null, and the
        // displays are then left as they were.
        jtree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                ClassificationRegressionTreeNode node = (ClassificationRegressionTreeNode) jtree
                        .getLastSelectedPathComponent();
                if (node != null) {
                    descriptionView.setText(getSummaryText() + "\n"
                            + node.getRule());
                    descriptionView.getDendroPanel().setSelected(node);

                    descriptionView.getDendroPanel().setSelectionPath(
                            jtree.getSelectionPath());
                    descriptionView.getDendroPanel().repaint();
                }
            }
        });

        // Only presses are handled; they go to doMousePressed.
        jtree.addMouseListener(new MouseListener() {
        	public void mouseClicked(MouseEvent e) {
        	}
        	public void mouseEntered(MouseEvent e) {
        		
        	}
        	public void mouseExited(MouseEvent e) {
        		
        	}
        	public void mouseReleased(MouseEvent e){}
            
            public void mousePressed(MouseEvent e) {
                doMousePressed(e);
            }
        });
        legendView.setCheckboxDefaults();
        String prunenode = this.getText("treevis_dend_prunenode");
        pruneMenuItem.setText(prunenode);
        pruneMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pruneCurrentNode(rightSelNode);
            }
        });

        String viewsplits = this
                .getText("treevis_gui_view_splits");
        viewSplitsMenuItem.setText(viewsplits);
        viewSplitsMenuItem.setEnabled(false);
        viewSplitsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        // Tree menu items

        String exptree = this.getText("treevis_gui_expand_tree");
        expandTreeMenuItem.setText(exptree);
        expandTreeMenuItem.setMnemonic(KeyEvent.VK_X);
        // After a full expand, desiredLevel is set to the tree's maximum depth, so a later
        // collapseLevel steps down one level from the deepest one.
        expandTreeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                expandAll();
                desiredLevel[currentTree] = maxDepth[currentTree];
            }
        });
        contextMenu.add(expandTreeMenuItem);

        String colltree = this.getText("treevis_gui_collapse_tree");
        collapseTreeMenuItem.setText(colltree);
        collapseTreeMenuItem.setMnemonic(KeyEvent.VK_O);
        // Walks desiredLevel down from its current value to 1, applying showChildrenAboveLevel at
        // each step. For example, from 3 it runs with 3, then 2, then 1, and it ends at level 1.
        // If desiredLevel is 0 (a root-only tree after expand), the loop does not run.
        collapseTreeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int numLevels = desiredLevel[currentTree];
                for (int i = numLevels; i > 0; i--) {
                    desiredLevel[currentTree] = i;
                    showChildrenAboveLevel((ClassificationRegressionTreeNode) treeModel
                            .getRoot());
                }
            }
        });
        contextMenu.add(collapseTreeMenuItem);

        String winner = this.getText("treevis_legend_show_winner");
        // This context-menu item and treeMenuShowProportions are separate checkboxes that call the
        // same toggle. Both are disabled for regression collections.
        showPropsContextMenuItem = new JCheckBoxMenuItem(winner, false);
        if (treecollection.isRegression())
            showPropsContextMenuItem.setEnabled(false);
        showPropsContextMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doShowProportions();
            }
        });
        contextMenu.add(showPropsContextMenuItem);

        // This text labels viewMenuPrune further down.
        String prunetree = this.getText("treevis_gui_prune_tree");

        // Default layout sizes. Collections with more than one tree give the legend, which holds
        // the next and previous tree buttons that viewTree toggles, more height (155 instead of
        // 125) and move the vertical divider up to 365.
        Dimension 			treeViewMinSize = new Dimension(340,300);
        Dimension 			legendViewMinSize = new Dimension(340,125);
        int					leftSplitPaneDividerLocation = 395;
        Dimension			leftSplitPanePrefSize = new Dimension(340,530);
        int					splitPaneDividerLocation = 340;
        Dimension			splitPanePrefSize = new Dimension(720,530);

        if (treecollection.getNumberTrees() > 1) {
        	treeViewMinSize = new Dimension(340,260);
        	legendViewMinSize = new Dimension(340,155);
            leftSplitPaneDividerLocation = 365;
        }        
   
        treeView = new JScrollPane(jtree);

        legendView.setMinimumSize(legendViewMinSize);
        
        JSplitPane leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);        
        leftSplitPane.setDividerSize(9);
        leftSplitPane.setDividerLocation(leftSplitPaneDividerLocation);
        leftSplitPane.setOneTouchExpandable(true);
        leftSplitPane.setPreferredSize(leftSplitPanePrefSize);
        leftSplitPane.setTopComponent(treeView);
        leftSplitPane.setBottomComponent(legendView);   
        leftSplitPane.setResizeWeight(1); // all of the resize weight goes upstairs
        
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerSize(9);
        // The left side of the horizontal split is 340 wide, out of a preferred width of 720.
        splitPane.setDividerLocation(splitPaneDividerLocation);
        splitPane.setOneTouchExpandable(true);
        splitPane.setPreferredSize(splitPanePrefSize);
        splitPane.setLeftComponent(leftSplitPane);
        splitPane.setRightComponent(descriptionView);

        treeCollectionPanel.add(splitPane, BorderLayout.CENTER);
        
        // ********** BEGIN MENUS ****************
        // files menu
        String filemenu = this.getText("treevis_gui_filemenu");
        fileMenu.setText(filemenu);
        fileMenu.setMnemonic(KeyEvent.VK_F);
        // file exit menu item
        String fileexit = this.getText("treevis_gui_fileexit");
        fileMenuExit.setText(fileexit);
        fileMenuExit.setMnemonic(KeyEvent.VK_E);
        // Hides the frame first; the setVisible override also turns off the collection's size
        // graphic. Then exit clears state and disposes.
        fileMenuExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                exit();
            }
        });
        // file print menu item
        String fileprint = this.getText("treevis_gui_fileprint");
        fileMenuPrint.setText(fileprint);
        fileMenuPrint.setMnemonic(KeyEvent.VK_P);
        // Ctrl+P starts printing the outline on a background thread.
        fileMenuPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                InputEvent.CTRL_MASK));
        fileMenuPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                print();
            }
        });
        
        // file print preview menu item
        String fileprintpreview = this.getText("treevis_gui_fileprintpreview");
        fileMenuPrintPreview.setText(fileprintpreview);
        fileMenuPrintPreview.setMnemonic(KeyEvent.VK_R);
        // Ctrl+R opens the dendrogram panel's print preview.
        fileMenuPrintPreview.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                InputEvent.CTRL_MASK));
        fileMenuPrintPreview.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printPreview();
            }
        });
        
        // file save menu item
        String filesave = this.getText("treevis_gui_filesavejpeg");
        fileMenuSave.setText(filesave);
        fileMenuSave.setMnemonic(KeyEvent.VK_S);
        fileMenuSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                InputEvent.CTRL_MASK));
        fileMenuSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The JPEG is made from the tree outline, not from the dendrogram.
                MinerApp.saveAsJPEG(jtree);
            }
        });
        // help menu
        String help = this.getText("treevis_gui_help");
        helpMenu.setText(help);
        helpMenu.setMnemonic(KeyEvent.VK_H);
        // help system menu item
        String helpsystem = this.getText("treevis_gui_helpsystem");
        helpMenuUserGuide.setText(helpsystem);
        // F1 with no modifier key calls handleHelp.
        helpMenuUserGuide.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                0));
        helpMenuUserGuide.setMnemonic(KeyEvent.VK_T);
        helpMenuUserGuide.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleHelp();
            }
        });
        // help about box menu item
        String helpabout = this.getText("treevis_gui_helpabout");
        helpMenuAbout.setText(helpabout);
        helpMenuAbout.setMnemonic(KeyEvent.VK_A);
        helpMenuAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleAboutBox();
            }
        });
        
       
        String treemenu = this.getText("treevis_gui_treemenu");
        treeMenu.setText(treemenu);
        treeMenu.setMnemonic(KeyEvent.VK_T);

        String dendmenu = this.getText("treevis_gui_dendmenu");
        dendMenu.setText(dendmenu);
        dendMenu.setMnemonic(KeyEvent.VK_D);
        viewMenuPrune.setText(prunetree);
        viewMenuPrune.setEnabled(false);
        viewMenuPrune.setMnemonic(KeyEvent.VK_P);
        viewMenuPrune.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                InputEvent.CTRL_MASK));
        viewMenuPrune.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
               
            }
        });
           
        String showAsHTML = this.getText("treevis_gui_showHTML");
        treeViewMenuDisplayHTML.setText(showAsHTML);
        treeViewMenuDisplayHTML.setMnemonic(KeyEvent.VK_M);
        treeViewMenuDisplayHTML.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showTreeAsHtml();            	
            }
        });        
        
        String treecompare = this.getText("treevis_gui_comparetrees");
        // Comparing trees is disabled when the collection holds a single tree.
        if (treecollection.getNumberTrees() == 1) {
            treeViewMenuCompareTrees.setEnabled(false); 
        }
		treeViewMenuCompareTrees.setText(treecompare);
		treeViewMenuCompareTrees.setMnemonic(KeyEvent.VK_C);
		treeViewMenuCompareTrees.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TreeComparisonTableFrame comparetreesFrame = new TreeComparisonTableFrame(treecollection);
				Dimension size = comparetreesFrame.getSize();
				Dimension frmSize = ClassificationTreeGUI.this.getSize();
				Point loc =  ClassificationTreeGUI.this.getLocation();
				// Centers the comparison frame over this one. For example, a frame 720 wide at x
				// 100 and a dialog 400 wide give x = (720 - 400) / 2 + 100 = 260.
				comparetreesFrame.setLocation((frmSize.width - size.width) / 2
						+ loc.x, (frmSize.height - size.height) / 2
						+ loc.y);
				comparetreesFrame.setVisible(true);
			}
		});                
		
		String vardevcompare = this.getText("treevis_gui_comparedev");
		treeViewMenuCompareVars.setText(vardevcompare);
		treeViewMenuCompareVars.setMnemonic(KeyEvent.VK_D);
		// Disabled when there are no variable deviance values, or when the first row of them has
		// only one entry.
		if (treecollection.getVarDevVals() == null || treecollection.getVarDevVals()[0].length == 1) {
		    treeViewMenuCompareVars.setEnabled(false);
		}
		treeViewMenuCompareVars.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				TreeVariableDevianceFrame compareDevianceFrame = new TreeVariableDevianceFrame(htmlTitle, treecollection);
		        compareDevianceFrame.setSize(400, 300);
		        compareDevianceFrame.setLocation(MinerApp.getNextWindowLocation());
				compareDevianceFrame.setVisible(true);
			}
		});
		
        treeMenuShowProportions = new JCheckBoxMenuItem(winner, false);
        if (treecollection.isRegression())
            treeMenuShowProportions.setEnabled(false);
        treeMenuShowProportions.setMnemonic(KeyEvent.VK_S);
        treeMenuShowProportions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doShowProportions();
            }
        });

        String maptodev = this.getText("treevis_dend_maptodev");
        // The toggle reads the panel's current diversity-map flag rather than the checkbox. It
        // then recomputes the panel size and copies that size into the preferred size, and
        // revalidates so the enclosing scroll area picks up the new extent.
        dendViewMenuMapDendro = new JCheckBoxMenuItem(maptodev, false);
        dendViewMenuMapDendro.setMnemonic(KeyEvent.VK_S);
        dendViewMenuMapDendro.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (descriptionView.getDendroPanel().getDiversityMap()) {
                    descriptionView.getDendroPanel().setDiversityMap(false);
                } else {
                    descriptionView.getDendroPanel().setDiversityMap(true);
                }
                descriptionView.getDendroPanel().computeSize();
                descriptionView.getDendroPanel().setPreferredSize(
                        new Dimension(descriptionView.getDendroPanel().getWidth(),
                                descriptionView.getDendroPanel().getHeight()));
                descriptionView.getDendroPanel().revalidate();
                descriptionView.getDendroPanel().repaint();
            }
        });

        String showcolors = this.getText("treevis_gui_showcolors");
        // Colors are disabled for regression collections.
        dendViewMenuShowColors = new JCheckBoxMenuItem(showcolors, false);
        if (treecollection.isRegression())
            dendViewMenuShowColors.setEnabled(false);
        dendViewMenuShowColors.setMnemonic(KeyEvent.VK_P);
        dendViewMenuShowColors.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (descriptionView.getDendroPanel().getShowColors()) {
                    descriptionView.getDendroPanel().setShowColors(false);
                } else {
                    descriptionView.getDendroPanel().setShowColors(true);
                }
                descriptionView.getDendroPanel().repaint();
            }
        });

        String showpathsplits = this.getText("treevis_gui_showpathsplits");
        dendViewMenuSetShowPath = new JCheckBoxMenuItem(showpathsplits, false);
        dendViewMenuSetShowPath.setMnemonic(KeyEvent.VK_N);
        dendViewMenuSetShowPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (descriptionView.getDendroPanel().getShowPath()) {
                    descriptionView.getDendroPanel().setShowPath(false);
                } else {
                    descriptionView.getDendroPanel().setShowPath(true);
                }
                descriptionView.getDendroPanel().repaint();
            }
        });

        String showshading = this.getText("treevis_gui_showshading");
        dendViewMenuShowShading = new JCheckBoxMenuItem(showshading, false);
        dendViewMenuShowShading.setMnemonic(KeyEvent.VK_R);
        // Keeps three things in step: the dendrogram shading flag, the collection's size-graphic
        // flag and the outline's icon width (sizeIconWidth when on, 0 when off). updateUI then
        // re-lays out the outline rows with the new width.
        dendViewMenuShowShading.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent ev){
                if (descriptionView.getDendroPanel().getShowShading()) {
                    descriptionView.getDendroPanel().setShowShading(false);
                    treecollection.setDisplaySizeGraphic(false);
                    jtree.setSizeIconWidth(0);

                } else {
                    descriptionView.getDendroPanel().setShowShading(true);
                    treecollection.setDisplaySizeGraphic(true);
                    jtree.setSizeIconWidth(sizeIconWidth);

                }
                descriptionView.getDendroPanel().repaint();
                jtree.updateUI();
            }
        });
        // Menu order follows the add calls: Save, Print, Print Preview, Exit.
        fileMenu.add(fileMenuSave);
        fileMenu.add(fileMenuPrint);
        fileMenu.add(fileMenuPrintPreview);		
        fileMenu.add(fileMenuExit);

        treeMenu.add(expandTreeMenuItem);
        treeMenu.add(collapseTreeMenuItem);
        treeMenu.add(treeViewMenuCompareTrees);
        treeMenu.add(treeViewMenuCompareVars);
        treeMenu.add(treeMenuShowProportions);
        treeMenu.add(dendViewMenuShowShading);
        treeMenu.add(treeViewMenuDisplayHTML);

        dendMenu.add(dendViewMenuMapDendro);
        dendMenu.add(dendViewMenuShowColors);
        dendMenu.add(dendViewMenuSetShowPath);

        helpMenu.add(helpMenuUserGuide);
        helpMenu.add(helpMenuAbout);
        menuBar.add(fileMenu);
        menuBar.add(treeMenu);
        menuBar.add(dendMenu);

        menuBar.add(helpMenu);
        // ******************** END MENUS ***********************

        this.setJMenuBar(menuBar);

    }

    /**
     * Centers the about box over this frame in the same way as the comparison frame. Because the
     * box is modal, show blocks until it is closed.
     */
    protected void handleAboutBox() {
        TreeVisualizer_AboutBox tvab = new TreeVisualizer_AboutBox();
        Dimension tvabSize = tvab.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        tvab.setLocation((frmSize.width - tvabSize.width) / 2 + loc.x,
                (frmSize.height - tvabSize.height) / 2 + loc.y);
        tvab.setModal(true);
        tvab.show();
    }

    protected void handleHelp() {
    	
    }

    /**
     * Flips proportionsSet and pushes the new value to the collection. proportionsSet starts as
     * true, so the first call turns proportions off. updateUI makes the renderer redraw every row.
     */
    private void doShowProportions() {
    	
        if (!proportionsSet) {
            treecollection.setShowProportions(true);
            proportionsSet = true;
        } else {
            //uncheck proportions
            treecollection.setShowProportions(false);
            proportionsSet = false;
        }
        jtree.updateUI();
    }

    /**
     * Appends the current tree's root item count and its 1-based number to the collection text.
     * For example, currentTree 0 gives "CURRENT TREE: 1".
     */
    private String getSummaryText() {
        String s = treecollection.getString();
        s += "NUMBER OBSERVATIONS:  "
                + treecollection.getTree(currentTree).getRootNode()
                        .getNumItems() + "\n";
        s += "CURRENT TREE: " + (currentTree + 1) + "\n";
        return s;
    }

    public void dispose() {
        super.dispose();
    }

    /**
     * Re-reads the row count after each expandRow, because expanding a row inserts its children
     * below it. The loop therefore reaches rows that appear later, and every node ends up
     * expanded.
     */
    public void expandAll() {
        int rows = jtree.getRowCount();
        int index = 0;

        while (index < rows) {
            jtree.expandRow(index);
            rows = jtree.getRowCount();
            index++;
        }
    }

    /**
     * Renders the collection's XML through the tree XSL with htmlTitle and opens the result in an
     * HTML frame; any failure is only printed.
     */
    private void showTreeAsHtml() {
    	try {
    		XMLTree xmltree = treecollection.getXMLTree();
    		StringBuffer htmlBuf = new StringBuffer();
    		htmlBuf.append(xmltree.getHtmlString(XMLTree.TREE_XSL_FILE, htmlTitle));
    		new HtmlFrame(htmlBuf.toString());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Walks the whole subtree, expanding children above the desired level and collapsing those at
     * it. The recursion still descends into collapsed children, so the cost is the size of the tree.
     */
    public void showChildrenAboveLevel(ClassificationRegressionTreeNode node) {

        for (int i = 0; i < node.getChildCount(); i++) {
            ClassificationRegressionTreeNode child = (ClassificationRegressionTreeNode) node
                    .getChildAt(i);
            // For example, with desiredLevel 2, level-1 children are expanded, level-2 children
            // are collapsed, and deeper children are left as they were.
            if (child.getLevel() <= desiredLevel[currentTree]) {
                TreeNode[] path = child.getPath();
                TreePath tp = new TreePath(path);
                if (child.getLevel() < desiredLevel[currentTree])
                    jtree.expandPath(tp);
                else
                    jtree.collapsePath(tp);

            }
            showChildrenAboveLevel(child);
        }
        return;
    }

    /**
     * Does nothing for a leaf. Otherwise it removes the children directly from the node object,
     * which belongs to the collection's tree, rather than going through treeModel; updateUI
     * re-lays out the outline, and the dendrogram is repainted.
     */
    public void pruneCurrentNode(ClassificationRegressionTreeNode node) {
        if (node.isLeaf())
            return;
        node.removeAllChildren();
        jtree.updateUI();
       descriptionView.getDendroPanel().repaint();
    }


    public DrawableJTree getJTree() {
        return jtree;
    }

    /**
     * Indexes at or past the tree count are ignored. The outgoing tree's rows, selection and
     * dendrogram scroll are saved while currentTree still names it; only then is currentTree
     * changed. After that the model is replaced, the depth recomputed, the dendrogram reset and
     * its scroll restored, and the saved rows and selection replayed.
     */
    public void viewTree(int treeIndex) {
        if (treeIndex >= treecollection.getNumberTrees())
            return;
        updateVisibleNodes(currentTree);
        updateSelectedNodes(currentTree);
        dendrogramScrollPositions[currentTree] = descriptionView.getScrollPosition();
        
        currentTree = treeIndex;
        // The next button is off on the last tree and the previous button is off on the first, so
        // a single-tree collection has both off.
        if (currentTree == treecollection.getNumberTrees() - 1) {
        	legendView.enableNextTreeButton(false);       	
        } 
        else {
        	legendView.enableNextTreeButton(true);
        }
        if (currentTree == 0) {
        	legendView.enablePrevTreeButton(false);
        }
        else {
        	legendView.enablePrevTreeButton(true);
        }
        
        ClassificationRegressionTreeNode rootnode = treecollection.getTree(currentTree).getRootNode();
        this.treeModel = new DefaultTreeModel(rootnode);
        // setMaxDepth only ever raises maxDepth[currentTree], so revisiting a tree recomputes the
        // same value.
        setMaxDepth(rootnode);
        jtree.setModel(this.treeModel);
        descriptionView.getDendroPanel().resetRoot(rootnode);
        descriptionView.setScrollPosition(dendrogramScrollPositions[treeIndex]);
        // Clearing the dendrogram selection before resizing means no node is highlighted until the
        // restored JTree selection sets one again.
        descriptionView.getDendroPanel().setSelected(null);
        descriptionView.getDendroPanel().computeSize();
        descriptionView.getDendroPanel().setPreferredSize(
                new Dimension(descriptionView.getDendroPanel().getWidth(),
                        descriptionView.getDendroPanel().getHeight()));
        descriptionView.getDendroPanel().revalidate();
        descriptionView.setText(getSummaryText());
        descriptionView.getDendroPanel().repaint();
        
        // makeVisible expands each saved path's ancestors, so the rows open when the tree was left
        // are opened again.
        if (visibleNodes != null && visibleNodes[currentTree] != null) {
            for (int i = 0; i < visibleNodes[currentTree].size(); i++) {

                jtree
                        .makeVisible((TreePath) visibleNodes[currentTree]
                                .elementAt(i));
            }
        }

        jtree.updateUI();
        // The saved path is applied only when it is not already selected, so the selection
        // listener fires and refreshes the node text and the dendrogram highlight.
        if ((selectedNodes != null && selectedNodes[currentTree] != null)
                && !jtree.isPathSelected(selectedNodes[currentTree])) {
            jtree.setSelectionPath(selectedNodes[currentTree]);

        }
    }

    /**
     * Appends the path of each row index from 0 up to the outline's visible-row count to this
     * tree's vector, creating the vector on first use. Nothing is removed from the vector here.
     */
    private void updateVisibleNodes(int currTree) {
        if (visibleNodes == null)
            return;

        for (int i = 0; i < jtree.getVisibleRowCount(); i++) {

            if (visibleNodes[currTree] == null)
                visibleNodes[currTree] = new Vector();

            visibleNodes[currTree].add(jtree.getPathForRow(i));
        }

    }

    /**
     * A null selection leaves the previously stored path in place, so clearing a selection does
     * not forget the last node.
     */
    private void updateSelectedNodes(int currTree) {
        TreePath path = jtree.getSelectionPath();
        if (path != null && selectedNodes != null && selectedNodes.length > currTree)
            selectedNodes[currTree] = path;
    }

    public int getCurrentTreeIndex() {
        return currentTree;
    }

    public void updateUI() {
        treeCollectionPanel.updateUI();
    }

    /**
     * Recursively records the deepest child level in maxDepth[currentTree]. The root's own level
     * is not examined, so a root-only tree leaves 0, and a root with a child and a grandchild
     * gives 2.
     */
    public void setMaxDepth(ClassificationRegressionTreeNode node) {

        for (int i = 0; i < node.getChildCount(); i++) {
            ClassificationRegressionTreeNode child = (ClassificationRegressionTreeNode) node
                    .getChildAt(i);

            if (maxDepth[currentTree] < child.getLevel())
                maxDepth[currentTree] = child.getLevel();
            setMaxDepth(child);
        }
        return;

    }

    private void doMousePressed(MouseEvent e) {

        // The modifiers must equal the right-button mask exactly. A right press with a modifier
        // key held, like any other press, takes the else branch, which turns off the dendrogram
        // explanation line.
        if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
        	TreePath selected = jtree.getPathForLocation(e.getX(),e.getY());                     
            if (selected == null) {
            } 
        } else {
            
            descriptionView.getDendroPanel().setDrawExplanationLine(false);
            descriptionView.getDendroPanel().repaint();
        }
    }

    /**
     * Opens one more level, up to the tree's maximum depth. For example, level 1 with maximum 3
     * becomes 2.
     */
    public void expandLevel() {
        if (desiredLevel[currentTree] < maxDepth[currentTree]) {
            desiredLevel[currentTree]++;

            showChildrenAboveLevel((ClassificationRegressionTreeNode) treeModel
                    .getRoot());
        }
    }

    /**
     * Closes one level, but never goes below level 1.
     */
    public void collapseLevel() {
        if (desiredLevel[currentTree] > 1) {
            desiredLevel[currentTree]--;

            showChildrenAboveLevel((ClassificationRegressionTreeNode) treeModel
                    .getRoot());
        }
    }

    /**
     * Sets the title and icon, adds the panel built by jbInit, packs to the preferred sizes set
     * there (720x530 for the split pane) and shows the frame. Any failure is printed to standard
     * output.
     */
    public void show_tree() {
        try {
            String title_extra = this.getText("treevis_gui_title");
            String title = "";
            
            // get title of html page that created the node if available. Otherwise use default title
            if (htmlTitle != null) {
            	// For example, a title of "Report" and a model named M1 give "Report  -  M1".
            	title = htmlTitle + "  -  " + treecollection.getModelName();
            }
            else {
                String title_reg = this.getText("treevis_gui_title_reg");
                String title_clas = this.getText("treevis_gui_title_clas");
            	// Picks the regression or classification bundle text, then appends the shared
            	// title text and the model name.
            	title = ((treecollection.isRegression()) ? title_reg : title_clas)
                	+ " " + title_extra + "  " + treecollection.getModelName();
            }
            this.setTitle(title);
            setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
            Container contentPane = this.getContentPane();
            treeCollectionPanel.setVisible(true);
            contentPane.add(treeCollectionPanel);
            pack();
            this.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Every call, whether it shows or hides the frame, resets the collection's size-graphic flag.
     * The shading checkbox and the outline's icon width are not changed here.
     */
    public void setVisible(boolean flag) {
    	
    	super.setVisible(flag);
    	//turn off size shading
    	treecollection.setDisplaySizeGraphic(false);
    }
    
    /**
     * Loads the bundle on the first call only; later lookups reuse the static field.
     */
    public static String getText(String key) {
        if (treeBundles == null) {
            treeBundles = MinerApp
                    .getBundle("treeBundles");
        }
		String string = MinerApp.getBundleString(treeBundles, key);
        return string;
    }

    /**
     * The preview is produced by the dendrogram panel.
     */
    private void printPreview() {
        descriptionView.getDendroPanel().printPreview();
    }

    // Thread to handle printing of large images
    public void print() {
        // The print dialog and job setup run off the event thread.
        PrintThread thrd = new PrintThread(this);
        thrd.start();
    }

    /**
     * Shows the print dialog and, if it is accepted, builds a page format with 36-point margins
     * (half an inch at 72 points per inch). It sets the frame's outline as the Printable and
     * starts a separate print thread for the job. Focus goes back to the main window and then to
     * this frame whether or not printing was chosen.
     */
    protected class PrintThread extends Thread {
        private ClassificationTreeGUI m_ui;

        public PrintThread(ClassificationTreeGUI ui) {
            m_ui = ui;
        }

        public void run() {
            PrinterJob pj = PrinterJob.getPrinterJob();
            if (pj.printDialog(MinerApp.getPrintAttributeSet())) {

                PageFormat pf = pj
                        .validatePage(MinerApp.getDefaultPageFormat());
                Paper paper = pf.getPaper();
                double margin = 36;
                // For example, a 612x792-point page gets a 540x720 imageable area starting at (36,
                // 36).
                paper.setImageableArea(margin, margin, paper.getWidth() - margin*2, paper.getHeight() - margin*2);
                pf.setPaper(paper);
                pj.setPrintable(m_ui.jtree, pf);
                new MinerApp.GenericPrintThread(pj).start();
            }
            MinerApp.getMainFrame().requestFocus();
            m_ui.requestFocus();
        }
    }

    /**
     * A JTree with two extra pixels per row that also prints itself as tiled pages, keeping its
     * page layout in the outer frame's myPrint fields.
     */
    public class DrawableJTree extends JTree implements Printable {

        private boolean showSize = false;

        private Rectangle minusBox = null;

        private Rectangle plusBox = null;

        /**
         * Set by the shading toggle to the frame's sizeIconWidth, or to 0 when shading is off.
         */
        private int sizeIconWidth = 0;

        private BufferedImage m_img = null;

        private boolean m_printing = false;

        private Point m_lastOrigin = null;

        private Rectangle2D.Double m_pageRect = null;

        public DrawableJTree(DefaultTreeModel treemodel) {
            super(treemodel);
        }

        public void setShowSize(boolean flag) {
            showSize = flag;
        }

        public boolean getShowSize() {
            return showSize;
        }

        /**
         * A positive fixed row height gets 2 pixels added (16 becomes 18). A non-positive height,
         * meaning rows are sized by the renderer, is reported as 20.
         */
        public int getRowHeight() {
            int srh = super.getRowHeight();

            return (srh > 0) ? srh+2 : 20;
        }

        public void setSizeIconWidth(int val) {
            sizeIconWidth = val;
        }

        /**
         * On the first call of a job, records the outline's size and the page's imageable area. It
         * scales the outline so its width fits the page width, uses the same scale vertically, and
         * counts the pages across and down. For example, a 1080x3000 outline on a 540x720 area
         * gives scale 0.5, 1 page across, and ceil(1500 / 720) = 3 pages down.
         */
        public int print(Graphics g, PageFormat pf, int pnum) {

        	Point myOrigin = new Point();
            Graphics2D g2 = (Graphics2D)g;
            
        	if (!myPrintBegun) {
        		myPrintBegun = true;
        		myPrintDocTopLeft = new Point((int)getAlignmentX(), (int)getAlignmentY());
        		myPrintDocSize = getSize();
        		int docWidth = myPrintDocSize.width;
        		int docHeight = myPrintDocSize.height;
        		
        		// Compute the imageable area of the page
        		myPrintPageRect = new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(),
        		                                             pf.getImageableWidth(), pf.getImageableHeight());
        		
        		// Scale the document to fit the page width.
        		// we consider 1 point to be equivalent to 1/72 of a logical inch
        		double pageWidth = myPrintPageRect.width;
        		double pageHeight = myPrintPageRect.height;
        		myPrintHorizScale = myPrintPageRect.width/myPrintDocSize.width;
        		myPrintVertScale = myPrintHorizScale;
        		
        		myPrintNumPagesAcross = (int)Math.ceil(docWidth*myPrintHorizScale/pageWidth);
        		myPrintNumPagesDown = (int)Math.ceil(docHeight*myPrintVertScale/pageHeight);
        	}
        	
        	double pageX = myPrintPageRect.x;
        	double pageY = myPrintPageRect.y;
        	double pageWidth = myPrintPageRect.width;
        	double pageHeight = myPrintPageRect.height;

        	// A page index past the last page resets myPrintBegun, so the next job or preview
        	// recomputes the layout before reporting no such page.
        	if (pnum >= myPrintNumPagesAcross*myPrintNumPagesDown) {
        		myPrintBegun = false;  // set it to false here so we can print the same preview multiple times
        		return NO_SUCH_PAGE; 
        	}

        	// Pages are numbered row by row. For example, with 2 pages across, page 3 is column 1
        	// of row 1.
        	int hpnum = pnum%myPrintNumPagesAcross;
        	int vpnum = pnum/myPrintNumPagesAcross;

            // The page's offset in page units, divided by the scale, gives its top-left corner in
            // outline coordinates. For example, row 1 with a 720-point page height and scale 0.5
            // starts at y 1440.
            try {
            	// Compute coordinates in document space, apply the scale, and get coordinates in print space 
            	myOrigin = new Point((int)((myPrintDocTopLeft.x + hpnum*pageWidth)/myPrintHorizScale),
            							 (int)((myPrintDocTopLeft.y + vpnum*pageHeight)/myPrintVertScale));

              // Set clip to the page size. This is in printer space (i.e. 72 pixels per inch)
            	g2.clip(myPrintPageRect);
            	
            	// get the clip bounds
            	Rectangle clipRect = new Rectangle();
            	g2.getClipBounds(clipRect);

            	clipRect.x -= (int) pageX;
            	clipRect.y -= (int) pageY;
            	
            	// Determine the boundaries of the clipping area in document space.
            	clipRect.x = (int)(clipRect.x/myPrintHorizScale)+myOrigin.x;
            	clipRect.y = (int)(clipRect.y/myPrintVertScale)+myOrigin.y;
            	clipRect.width = (int)Math.ceil(clipRect.width/myPrintHorizScale);
            	clipRect.height = (int)Math.ceil(clipRect.height/myPrintVertScale);

              // We shift the origin to the imageable area of the page
            g2.translate(pageX, pageY);
              // The order matters: move to the imageable area, scale, then translate by the page
              // origin in outline units, so that point lands at the imageable area's top-left.
              // Clipping to the page rectangle before these transforms keeps drawing inside the
              // imageable area.
              g2.scale(myPrintHorizScale, myPrintVertScale);
            	// We move operations to the expected origin of this print request.
              g2.translate(-myOrigin.x, -myOrigin.y);
              
              // Set high-quality rendering 
              g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
              // Shapes are antialiased, while text antialiasing is explicitly off.
              g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
              g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
              
          // The whole outline is painted for every page; the clip and translation leave only this
          // page's part on paper.
          paint(g2); // paint all the document
              
            } catch (Throwable e) {
              throw e;
            }

            // Every page index below the computed page count reports that the page exists.
            return PAGE_EXISTS;
          }
        }
}
