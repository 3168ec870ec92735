/*
 * Shows graph pages as tabs in a Swing panel, with a drawing area and scroll bars above a strip of
 * tabs. Painting, scrolling, zoom and tab bookkeeping go to an SCanvasPaneController built in the
 * constructor, which calls back into this view for links, errors, script actions and popup menus.
 * A listener attached to each active canvas reacts to clears, changes, wraps and pen-read
 * requests. The static clear reaction decides whether a cleared graph gets a new tab, replaces all
 * tabs, or keeps the existing pages. Pen reads go through one shared non-modal dialog that records
 * left-clicks on the page canvas until it is ended, and a right-click menu on the tab strip offers
 * zoom, colors, options and page editing.
 */
package com.dorvilix.miner.graph;

import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.gdevice.SCanvasListener;
import com.dorvilix.gdevice.SCanvasPaneController;
import com.dorvilix.gdevice.SCanvasPaneView;
import com.dorvilix.gdevice.SCanvasPoint;
import com.dorvilix.gdevice.STreeNode;
import com.dorvilix.gdevice.XMLElement;
import com.dorvilix.miner.AcceleratorOptionPane;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.graph.GraphColorsDialog;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class CanvasTabbedPane extends JPanel implements SCanvasPaneView {

    //////////////////////////////////////////////////////////////
    // basic structure
    //////////////////////////////////////////////////////////////

    JScrollBar m_hscroll = new JScrollBar(JScrollBar.HORIZONTAL);
    JScrollBar m_vscroll = new JScrollBar(JScrollBar.VERTICAL);
    JPanel     m_pagePanel = new JPanel(new BorderLayout());
    /**
     * Page drawing area; all painting is delegated to the controller, which decides which tab's
     * canvas to draw and at what zoom.
     */
    JComponent m_pageCanvas = new JComponent() {
            public void paint(Graphics g) {
                m_controller.paintCanvas(g);
            }
            // Calls paint directly, so the default background clear is skipped and the
            // controller's painting alone fills the area.
            public void update(Graphics g) {
                paint(g);
            }
        };
    /**
     * Tab strip along the bottom; its preferred height is measured from the font once, and its
     * width of 100 is stretched by the BorderLayout "South" slot.
     */
    JComponent m_tabCanvas = new JComponent() {
            int m_desiredHeight = 15;
            boolean m_gotDesiredHeight = false;
            public Dimension getPreferredSize() {
                // The first call measures the font height plus 3, for example 16 + 3 = 19. If no
                // Graphics is available yet, the default of 15 stays. Either way the flag is set,
                // so the height is never measured again.
                if (!m_gotDesiredHeight) {
                    Graphics g = this.getGraphics();
                    if (g != null) {
                        FontMetrics fm = g.getFontMetrics();
                        m_desiredHeight = fm.getHeight() + 3;
                    }
                    m_gotDesiredHeight = true;
                }
                return new Dimension(100, m_desiredHeight);
            }
            public void paint(Graphics g) {
                m_controller.paintTabs(g);
            }
            public void update(Graphics g) {
                paint(g);
            }
        };
    /**
     * Set at the end of the constructor. The anonymous canvases above dereference it only when
     * they paint, which happens after construction.
     */
    SCanvasPaneController m_controller = null;

    public CanvasTabbedPane() {
	this(true);
    }

    /**
     * The closeOnWrap flag decides whether a wrap event from a canvas unlinks all canvases and
     * disposes the enclosing windows; the no-argument constructor passes true.
     */
    public CanvasTabbedPane(boolean closeOnWrap) {
        super(new BorderLayout());
        setBackground(Color.lightGray);

	m_closeOnWrap = closeOnWrap;
        m_pagePanel.add("Center", m_pageCanvas);
        m_pagePanel.add("East",   m_vscroll);
        m_pagePanel.add("South",  m_hscroll);
        add("Center", m_pagePanel);
        add("South", m_tabCanvas);

        // The listener is created once and shared; setActiveCanvas attaches it to every canvas
        // that becomes active.
        m_canvasListener = new GWSCListener();

        // context menu on the graph tabs
        TabPaneContextMenu theMenu = new TabPaneContextMenu();
        m_tabCanvas.addMouseListener(theMenu);

        // The controller is created last, after all child components are in place, because it
        // receives this view and its canvas and tab components.
        m_controller = new SCanvasPaneController(this);
    }

    public Component getCanvasComponent() { return m_pageCanvas; }
    public Component getTabComponent() { return m_tabCanvas; }

    public Adjustable getScrollAdjustable(int orientation) {
        return getScrollbar(orientation);
    }

    JScrollBar getScrollbar(int orientation) {
        return orientation == JScrollBar.HORIZONTAL ? m_hscroll : m_vscroll;
    }

    public boolean getScrollVisible(int orientation) {
        return getScrollbar(orientation).isVisible();
    }

    /**
     * The layout is validated only when the visibility actually changes, so repeated calls with
     * the same value cost nothing.
     */
    public void setScrollVisible(int orientation, boolean visible) {
        if (visible != getScrollVisible(orientation)) {
            getScrollbar(orientation).setVisible(visible);
            validate();
        }
    }

    //////////////////////////////////////////////////////////////
    // handlers
    //////////////////////////////////////////////////////////////

    public void doHitURL(String urlString, String target) {
	// Only reports the URL in a warning dialog; no page is opened.
	String warn =
	    "In an applet, this would show the URL:\n" +
	    urlString + "\n(target=" + target +")";
	AcceleratorOptionPane.showOKDialog(this, warn,
                                           MinerApp.getText("CanvasTabbedPane_message_warning"), 
                                           JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Builds a localized message of the form "<error text> <errorString>" followed by an "in
     * action" line and the action text, then shows it as an error dialog.
     */
    public void doHitError(String action, String errorString) {
        String str =
                MinerApp.getText("CanvasTabbedPane_msg_error") + " " + errorString + "\n" +
                MinerApp.getText("CanvasTabbedPane_msg_inAction") + "\n" +action;
        AcceleratorOptionPane.showOKDialog(this, str,
                                           MinerApp.getText("CanvasTabbedPane_message_errorinAction"),
                                           JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs a script action through the S-PLUS evaluator. Null or blank code is ignored. When
     * S-PLUS is not licensed or the result reports an error, an exception is thrown and caught
     * below, and it is shown in a dialog.
     */
    public void doExec(String code, String language)
    {
        if ((code == null) || code.trim().equals(""))
        {
            return; // bad string - return without evaluating
        }
        
        try
        {
            boolean splusCallable = MinerApp.isSplusLicensed();

            if (!splusCallable)
            {
                throw new Exception("can't call into Splus");
            }

            // For code "plot(x)" the evaluated string becomes "{{plot(x)};NULL}".
            String safeCode = "{{"+code+"};NULL}";

            // evaluate code string
            // eval "NULL" so that even if the code returns a value, it doesn't come back
            SplusDataResult result = MinerApp.eval(safeCode);

            if (result.hasError())
            {
                throw new Exception("Splus error: "+result.getError());                
            }
        }
        catch (Exception ex)
        {
            // Code longer than 100 characters is cut to its first 90 characters plus "..."; for
            // example, a 150-character action shows 93 characters, while a 100-character action is
            // shown whole.
            String str = "Error while executing action:\n" 
                + "   " + ex + "\n"
                + "\n"
                + "   code: " + (((code != null) && (code.length() > 100)) ? 
                    (code.substring(0,90) + "...") : code);

        	JOptionPane.showMessageDialog(this, str, "Error in Action",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Never queries anything: it shows a notice and returns false to the caller.
     */
    public boolean doHitQueryWebService(XMLElement elt,
                                        STreeNode rootLabels, STreeNode rootActions,
                                        boolean bShowErrorDialog) throws Exception {
        String str = "In an applet, this would query a web service.";
    	JOptionPane.showMessageDialog(this, str, "Warning",
                                      JOptionPane.ERROR_MESSAGE);
        return false;
    }


    /**
     * Builds a one-level popup from parallel arrays. Label i goes with action i, and extra entries
     * in the longer array are dropped; for example, 3 labels and 2 actions give 2 items. Nothing
     * is shown when either array is null or empty.
     */
    public void doHitMenu(String title, String[] labels, String[] actions, int x, int y) {
	if (labels == null || actions == null) { return; }

	int numItems = Math.min(labels.length, actions.length);
	if (numItems < 1) { return; }

	JPopupMenu menu = null;
	// A null or empty title gives an untitled popup.
	if (title == null || title.length() < 1) {
	    menu = new JPopupMenu();
	} else {
	    menu = new JPopupMenu(title);
	}

	// One listener serves every item; the clicked item's action command is the action string
	// handed to the controller.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    String cmd = e.getActionCommand();
                    if ((cmd != null) && (m_controller != null)) {
                        m_controller.doHitAction(cmd);
                    }
            }
        };

	for (int i = 0; i< numItems; i++) {
	    JMenuItem item = new JMenuItem(labels[i]);
	    item.setActionCommand(actions[i]);
	    item.addActionListener(listener);
	    menu.add(item);
	}

	showPopupMenu(menu, m_pageCanvas, x, y);
    }

    /**
     * Popup and listener reused by the tree-based doHitMenu; they are created on first use and
     * rebuilt in place on each call.
     */
    private JPopupMenu m_popupMenu = null;
    private ActionListener m_popupMenuListener = null;

    /**
     * Builds a possibly nested popup from two parallel trees, one with labels and one with
     * actions. Nothing is shown unless both roots have at least one child.
     */
    public void doHitMenu(STreeNode rootLabels, STreeNode rootActions, int x, int y) {
	if (rootLabels == null || rootActions == null) { return; }

	int numItems1 = rootLabels.getChildCount();
	int numItems2 = rootActions.getChildCount();
	if (numItems1 < 1 || numItems2 < 1) { return; }

        if (m_popupMenu == null) {
            m_popupMenu = new JPopupMenu();
            m_popupMenuListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String cmd = e.getActionCommand();
                        if ((cmd != null) && (m_controller != null)) {
                            m_controller.doHitAction(cmd);
                        }
                    }
                };
        }
	// Clears the items of the previous call before rebuilding, so menus never pile up.
	m_popupMenu.removeAll();
	constructPopupMenu(m_popupMenu, m_popupMenuListener, rootLabels, rootActions);
	showPopupMenu(m_popupMenu, m_pageCanvas, x, y);
    }

    /**
     * Pairs child i of the label tree with child i of the action tree, up to the smaller child
     * count. When both nodes have children they become a submenu built recursively. Otherwise the
     * pair becomes an item, which is disabled when its action is null or empty. The root label
     * node's user object becomes the popup label.
     */
    protected void constructPopupMenu(JPopupMenu menu, ActionListener listener,
				      STreeNode rootLabels, STreeNode rootActions) {
	menu.setLabel((String) rootLabels.getUserObject());

	int nChildCount = Math.min(rootLabels.getChildCount(), rootActions.getChildCount());
	for (int i=0; i < nChildCount; ++i) {
	    STreeNode nodeLabels = (STreeNode) rootLabels.getChildAt(i);
	    STreeNode nodeActions = (STreeNode) rootActions.getChildAt(i);
	    // A pair where only one side is a leaf is treated as a plain item, so the children of the
	    // non-leaf side are ignored.
	    if (! nodeLabels.isLeaf() && ! nodeActions.isLeaf()) { // menu
		JMenu submenu = new JMenu();
		constructSubMenu(submenu, listener, nodeLabels, nodeActions);
		menu.add(submenu);
	    } else {
		JMenuItem item = new JMenuItem((String) nodeLabels.getUserObject());
		String strAction = (String) nodeActions.getUserObject();
		if (strAction != null && strAction.length() > 0) {
		    item.setActionCommand(strAction);
		    item.addActionListener(listener);
		} else {
		    item.setEnabled(false);
		}
		menu.add(item);
	    }
        }
    }


    /**
     * Same pairing rules as constructPopupMenu, applied to a JMenu; it recurses for each deeper
     * level of nested non-leaf pairs.
     */
    protected void constructSubMenu(JMenu menu, ActionListener listener,
				    STreeNode rootLabels, STreeNode rootActions) {
	menu.setLabel((String) rootLabels.getUserObject());

	int nChildCount = Math.min(rootLabels.getChildCount(), rootActions.getChildCount());
	for (int i=0; i < nChildCount; ++i) {
	    STreeNode nodeLabels = (STreeNode) rootLabels.getChildAt(i);
	    STreeNode nodeActions = (STreeNode) rootActions.getChildAt(i);
	    if (! nodeLabels.isLeaf() && ! nodeActions.isLeaf()) { // menu
		JMenu submenu = new JMenu();
		constructSubMenu(submenu, listener, nodeLabels, nodeActions);
		menu.add(submenu);
	    } else {
		JMenuItem item = new JMenuItem((String) nodeLabels.getUserObject());
		String strAction = (String) nodeActions.getUserObject();
		if (strAction != null && strAction.length() > 0) {
		    item.setActionCommand(strAction);
		    item.addActionListener(listener);
		} else {
		    item.setEnabled(false);
		}
		menu.add(item);
	    }
	}
    }

    //////////////////////////////////////////////////////////////
    // tabbed (multi-page) pane
    //////////////////////////////////////////////////////////////

    public static final int TAB_IN_EXPRESSION_ON_NEW_GRAPH = 0;
    public static final int TAB_ON_NEW_GRAPH = 1;
    public static final int CLEAR_ON_NEW_GRAPH = 2;

    /**
     * Static, so the chosen reaction is shared by every CanvasTabbedPane in the application.
     */
    private static int m_clearReaction = TAB_IN_EXPRESSION_ON_NEW_GRAPH;

    /**
     * Values outside 0..2 (for example -1 or 3) are ignored and the current reaction is kept.
     */
    public static void setClearReaction(int reactNew) {
	if (reactNew >= TAB_IN_EXPRESSION_ON_NEW_GRAPH && reactNew <= CLEAR_ON_NEW_GRAPH)
	    m_clearReaction = reactNew;
    }

    public static int getClearReaction() {
	return m_clearReaction;
    }

    //////////////////////////////////////////////////////////////
    /// page (tab) management
    //////////////////////////////////////////////////////////////
    public int getTabCount() {
	return m_controller.getTabCount();
    }

    /**
     * Each canvas is unlinked from its graphics device before the controller drops the pages.
     */
    public void removeAllTabs() {
        for (int i=0; i<getTabCount(); ++i) {
            SCanvas canvas = getCanvas(i);
            if (canvas != null) {
                canvas.unlinkGraphicsDevice();
            }
        }
	m_controller.removeAllPages();
    }

    /**
     * Unlinks the canvas at the index, if there is one, before the controller removes the tab.
     */
    public void removeTabAt(int index) {
        SCanvas canvas = getCanvas(index);
        if (canvas != null) {
            canvas.unlinkGraphicsDevice();
        }
	m_controller.removeTabAt(index);
    }

    public void zoom(double val) {
        m_controller.zoom(val);
    }

    public void zoomToRect() {
        m_controller.zoomToRect();
    }

    /**
     * Turns on the controller's auto-zoom, which the context menu presents as "Fit in Window".
     */
    public void zoomToFrame() {
        m_controller.setAutoZoom(true);
    }

    public void selectRect() {
        m_controller.selectRect();
    }

    public void addCanvasTab(SCanvas canvas, int index) {
	m_controller.addCanvas(canvas, index);
    }
	
    public void addCanvasTab(SCanvas canvas) {
	m_controller.addCanvas(canvas);
    }

    public SCanvas getCanvas() {
        return (SCanvas)m_controller.getCanvas();
    }

    public SCanvas getCanvas(int iTab) {
        return (SCanvas)m_controller.getCanvas(iTab);
    }

    /**
     * Tabs whose canvas is null are skipped, so the vector can be shorter than getTabCount().
     */
    public Vector getAllCanvases () {
      Vector canvasVector = new Vector();
      for (int i=0; i<getTabCount(); ++i)
      {
        SCanvas canvas = getCanvas(i);
        if (canvas != null)  canvasVector.addElement(canvas);
      }
      return canvasVector;
    }

    SCanvas m_activeCanvas = null;

    /**
     * The previous active canvas is told about its successor before the switch. canvNew is
     * dereferenced, so it must not be null. The shared listener is then attached to it.
     */
    public SCanvas setActiveCanvas(SCanvas canvNew) {
	if (m_activeCanvas != null) {
	    m_activeCanvas.setNewActiveCanvas(canvNew);
	}
	m_activeCanvas = canvNew;
	m_activeCanvas.addCanvasListener(m_canvasListener);
	return m_activeCanvas;
    }


    /**
     * Cached result of the last canvasToTab lookup; -1 means no cached tab.
     */
    int m_lastCanvasTab = -1;

    /**
     * Checks the cached index first. It scans all tabs only when the cache is empty or that tab
     * now holds a different canvas. It returns -1 for a null canvas or one that is in no tab.
     */
    int canvasToTab(SCanvas canvas) {
	if(m_lastCanvasTab < 0
	   || canvas != m_controller.getCanvas(m_lastCanvasTab)) {
	    m_lastCanvasTab = -1;

	    if (canvas != null) {
		int numTabs = m_controller.getTabCount();
		for (int i = 0; i < numTabs; ++i) {
		    if (canvas == m_controller.getCanvas(i)) { 
			m_lastCanvasTab = i; 
			break; 
		    }
		}
	    }
	}
	return m_lastCanvasTab;
    }

    SCanvas createNewActiveCanvas() {
        return setActiveCanvas(new SCanvas());
    }

    //////////////////////////////////////////////////////////////
    // canvas listener
    //////////////////////////////////////////////////////////////
    private GWSCListener m_canvasListener = null;

    class GWSCListener implements SCanvasListener {

        /**
         * Decides what a clear does according to the static clear reaction. It returns false in
         * the two modes that add a new tab and true in CLEAR_ON_NEW_GRAPH and for any other value.
         */
        public boolean canvasCleared(SCanvas sc, boolean newTopLevelExpr) {
	    SCanvas newCanvas = null;
	    switch (getClearReaction()) {
	    case TAB_IN_EXPRESSION_ON_NEW_GRAPH:
		// The new canvas is created before removeAllTabs runs. Because it is not yet a tab, that
		// loop does not unlink it; with a new top-level expression, it ends up as the only tab.
		newCanvas = createNewActiveCanvas();
		if (newTopLevelExpr) {
		    removeAllTabs();
		}
		addCanvasTab(newCanvas);
		return false;

	    case TAB_ON_NEW_GRAPH:
                // add a new tab.
		newCanvas = createNewActiveCanvas();
		addCanvasTab(newCanvas);
		return false;


	    case CLEAR_ON_NEW_GRAPH:
                // Clearing only guarantees that one tab exists, then schedules a repaint within
                // 1000 ms.
                if (getTabCount() < 1) {
                    // make sure there is at least one tab
                    newCanvas = createNewActiveCanvas();
                    addCanvasTab(newCanvas);
                }
		
                CanvasTabbedPane.this.repaint(1000);
                return true;
            }
            return true;
        }

        /**
         * Changes to a canvas that is not in any tab are ignored; otherwise that canvas's page and
         * the tab strip are refreshed.
         */
        public void canvasChanged(SCanvas sc) {
            int tabNum = canvasToTab(sc);
            if (tabNum >= 0) {
                m_controller.updateCanvas(tabNum);
                m_controller.updateTabs();
            }
        }


        public void canvasWrap(SCanvas canvas) {
            CanvasTabbedPane.this.canvasWrap(canvas);
        }

        public Point[] canvasReadPen(SCanvas canvas, int maxPoints) {
            return CanvasTabbedPane.this.canvasReadPen(canvas, maxPoints);
        }

    }

    boolean m_closeOnWrap = true;
    /**
     * When enabled, a wrap unlinks every canvas. It then walks up the whole parent chain and
     * disposes every Window and JInternalFrame found, not only the nearest one.
     */
    void canvasWrap(SCanvas canvas) {
        if (!m_closeOnWrap) { return; }
        // a wrap means we are done with the canvas
        unlinkCanvases();

        // dispose all enclosing windows and internal frames
        for (Container c = this; c != null; c = c.getParent()) {
            if (c instanceof Window) { ((Window)c).dispose(); }
            if (c instanceof JInternalFrame) { ((JInternalFrame)c).dispose(); }
        }
    }

    /**
     * Returns the nearest enclosing JFrame, or null when the pane is not inside one; the dialogs
     * below use it as their owner.
     */
    JFrame getParentJFrame() {
        for (Container c = this; c != null; c = c.getParent()) {
            if (c instanceof JFrame) {
                return (JFrame)c;
            }
        }
        return null;
    }

    // unlink every canvas from its graphics device
    public void unlinkCanvases() {
        for (int i=0; i<getTabCount(); ++i) {
            SCanvas canvas = getCanvas(i);
            canvas.unlinkGraphicsDevice();
        }
    }

    /**
     * Returns the first positive device number in tab order; 0 means no tab's canvas has a
     * positive number.
     */
    public int getDeviceNumber() {
	for (int i = 0; i < getTabCount(); ++i) {
	    SCanvas canvas = getCanvas(i);
	    int deviceNumber = canvas.getDeviceNumber();
	    if (deviceNumber > 0) {
		return deviceNumber;
	    }
	}
	return 0;
    }

    /**
     * Handles a pen-read request for a canvas. If the canvas is in a tab and at least one point is
     * wanted, that tab is selected so the user can click on it. The shared dialog then collects
     * the points. It returns null otherwise.
     */
    Point[] canvasReadPen(SCanvas canvas, int maxPoints) {
	int readPenTab = -1;
	for (int i = 0; i < getTabCount(); ++i) {
	    if (canvas == getCanvas(i)) {
		readPenTab = i;
		break;
	    }
	}
	if (readPenTab >= 0 && maxPoints >= 1) {
	    m_controller.setSelectedTab(readPenTab);

            // Created lazily and owned by the main frame; being static, one dialog serves every
            // pane.
            if (m_readPenDialog == null) {
                m_readPenDialog = new ReadPenDialog(MinerApp.getMainFrame());
            }
            Point[] pts = m_readPenDialog.runReadPen(this, maxPoints);
            return pts;
        }
        return null;
    }

    static ReadPenDialog m_readPenDialog = null;

    /**
     * Non-modal dialog that collects clicked points on the pane's page canvas. The mouse adapter
     * fills the point array, and runReadPen polls the done flag that the OK button, a right-click
     * or a full array sets.
     */
    static class ReadPenDialog extends JDialog {
        int m_readPenMaxPoints = 0;
        int m_readPenPointsRead = 0;
        Point[] m_readPenPoints = null;

        /**
         * True while no read is running; runReadPen sets it false and the handlers set it true
         * again to end the wait.
         */
        boolean m_readPenDone = true;

        JLabel m_clickInfo;
        JLabel m_mouseInfoX;
        JLabel m_mouseInfoY;

        SCanvas m_canvas;
        CanvasTabbedPane m_tabbedPane;
        Component m_canvasPanel;

        ReadPenDialog(Frame frame) {
            super(frame, "Select Points", false);

            JPanel infoPanel = new JPanel();
            infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
            infoPanel.setAlignmentX(0f);
            m_clickInfo = new JLabel("Left-click to select points");
            JLabel clickInfo2 = new JLabel("Right-click or press OK button to end.");

            m_mouseInfoX = new JLabel("       ");
            m_mouseInfoY = new JLabel("       ");

            infoPanel.add(m_clickInfo);
            infoPanel.add(clickInfo2);
            infoPanel.add(Box.createHorizontalStrut(3));
            infoPanel.add(m_mouseInfoX);
            infoPanel.add(Box.createHorizontalStrut(3));
            infoPanel.add(m_mouseInfoY);
            infoPanel.add(Box.createHorizontalStrut(3));

            JPanel buttonPanel = new JPanel();
            JButton b = new JButton("OK");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    m_readPenDone = true;
                }
            });
            buttonPanel.add(b);

            getContentPane().add(infoPanel, "Center");
            getContentPane().add(buttonPanel, "South");

            pack();
        }

        boolean m_firstAppearance = true;
	/**
	 * Reads points from the pane's current canvas, so the caller selects the wanted tab first. It
	 * returns null when there is no canvas or maxPoints is below 1. It shows the dialog, attaches
	 * the mouse handlers, and blocks the calling thread until the read ends.
	 */
	Point[] runReadPen(CanvasTabbedPane pane, int maxPoints) {
	    m_tabbedPane = pane;

            m_canvas = pane.getCanvas();
	    if (m_canvas == null || maxPoints < 1) { return null; }

	    m_readPenMaxPoints = maxPoints;
	    m_readPenPointsRead = 0;
	    m_readPenPoints = new Point[m_readPenMaxPoints];
	    m_readPenDone = false;

            updateReadPenString();
            showMousePosition(null);

	    try {
                // Placed only on first use, above the pane's top-left corner with a 50-pixel gap,
                // clamped to 0. For a pane at (200, 400) and a dialog 120 high, the dialog goes to
                // (200, 230); a pane at y = 100 gives -70, clamped to 0.
                if (m_firstAppearance) {
                    m_firstAppearance = false;
                    Point topLeft = m_tabbedPane.getLocationOnScreen();
                    setLocation(Math.max(0, topLeft.x), Math.max(0, topLeft.y - getHeight() - 50));
                }
                setVisible(true);
                toFront();
                pane.m_pageCanvas.addMouseListener(readPenMouse);
                pane.m_pageCanvas.addMouseMotionListener(readPenMouse);
		// Polls every 200 ms for at most 300000 / 200 = 1500 rounds, five minutes in all. Any
		// exception during the wait ends it, and the points read so far are still returned.
		int sleepMsecs = 200;
		int iters = 300000/sleepMsecs; // wait at most five minutes
		for (int i = 0; i < iters && ! m_readPenDone; ++i)
                    Thread.sleep(sleepMsecs);
	    }
	    catch (Exception ex) {}
	    finally {
                // The finally block detaches the handlers and hides the dialog on every exit, so
                // clicks after the read are no longer recorded.
                pane.m_pageCanvas.removeMouseListener(readPenMouse);
                pane.m_pageCanvas.removeMouseMotionListener(readPenMouse);
                setVisible(false);
            }

	    // return points.
	    int pointsRead = m_readPenPointsRead;
	    Point[] vals = new Point[pointsRead];
	    for (int i = 0; i < pointsRead; ++i) {
		vals[i] = m_readPenPoints[i];
	    }
	    return vals;
        }

        void showMousePosition(int x, int y) {
            showMousePosition(new Point(x,y));
        }

        /**
         * Converts a mouse position to canvas coordinates through the controller, then to data
         * values through the canvas. The labels are blanked whenever the canvas returns no value;
         * a null point is passed when the readout should be cleared.
         */
        void showMousePosition(Point pt) {
            Point canvasPt = m_tabbedPane.m_controller.getCanvasPointFromMouse(pt);
            SCanvasPoint valXY = m_canvas.getValueFromPoint(canvasPt);
            m_mouseInfoX.setText(valXY != null ? "  x: "
                                 + valXY.getX() : "    ");
            m_mouseInfoY.setText(valXY != null ? "  y: "
                                 + valXY.getY() : "    ");
        }

        /**
         * Only brings the dialog to the front again after each click.
         */
        void updateReadPenString() {
            toFront();
        }

        MouseInputAdapter readPenMouse = new MouseInputAdapter() {
            public void mouseExited(MouseEvent e) {
                showMousePosition(null); // clear out readout
            }

            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }

            public void mouseMoved(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();

                showMousePosition(x, y); // update mouse readout
            }

            public void mouseReleased(MouseEvent e) {
                // Any release without button 1 held (for example a right-click) ends the read
                // without recording a point.
                if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
                    endReadPen();
                    return;
                }

                int x = e.getX();
                int y = e.getY();
                Point pt =
                    m_tabbedPane.m_controller.getCanvasPointFromMouse(new Point(x,y));

                // Points are stored in canvas coordinates, not raw mouse coordinates. With
                // maxPoints 3, the third click fills index 2 and ends the read at once.
                m_readPenPoints[m_readPenPointsRead++] = pt;
                if (m_readPenPointsRead >= m_readPenMaxPoints) {
                    // done.
                    endReadPen();
                    return;
                }

                updateReadPenString();

		mouseMoved(e);

            }

            void endReadPen() {
                m_readPenDone = true;
            }
        };

    }

    /**
     * Right-click menu for the tab strip. The tab under the click is stored in m_tabSelected, and
     * the page items act on that tab.
     */
    class TabPaneContextMenu extends MouseAdapter
    {
        JPopupMenu m_menu = new JPopupMenu( );
        /**
         * Set from the controller in mouseClicked before the menu is shown; the handlers treat a
         * negative value as no tab under the click.
         */
        int		m_tabSelected;

        TabPaneContextMenu() {
            JMenuItem	item;

            // ZOOM ACTIONS
            item = new JMenuItem("Zoom In");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    zoom(1.5);
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Zoom Out");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Inverse of the 1.5 zoom-in factor, about 0.667, so zooming in and then out
                    // returns to the previous scale.
                    zoom(1.0f/1.5f);
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Zoom to Rectangle");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    zoomToRect();
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Fit in Window");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    zoomToFrame();
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Select Rectangle");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    selectRect();
                }
            });
            m_menu.add(item);

	    // COLORS
            item = new JMenuItem("Set Graph Colors...");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Colors are edited for the current canvas, which may differ from the tab that
                    // was right-clicked.
                    GraphColorsDialog dlg = new GraphColorsDialog(getParentJFrame(), getCanvas(), true);
		    dlg.show();
                }
            });
            m_menu.add(item);

	    // GRAPH OPTIONS
            item = new JMenuItem("Graph Options...");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    GraphOptionsDialog dlg = new GraphOptionsDialog(getParentJFrame());
		    dlg.show();
                }
            });
            m_menu.add(item);

	    // PAGE ACTIONS
            item = new JMenuItem("Page Properties...");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (m_tabSelected < 0 || getCanvas(m_tabSelected) == null) return;
                    PagePropertiesDialog dlg = new PagePropertiesDialog(getParentJFrame(), m_tabSelected);
		    dlg.show();
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Insert Page");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    SCanvas canvas = createNewActiveCanvas();
                    // The new page goes right after the clicked tab, or at the end when no tab was
                    // hit; for example, a right-click on tab 2 inserts at index 3.
                    addCanvasTab(canvas, m_tabSelected < 0 ?
                                 m_controller.getTabCount()
                                 :
                                 (m_tabSelected+1));
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Delete Page");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (m_tabSelected < 0) return;
                    removeTabAt(m_tabSelected);
		    // Deleting the last page is followed at once by a new empty page, so the pane never
		    // stays without tabs.
		    if(getTabCount() < 1) {
                        // make sure there is at least one tab
                        SCanvas newCanvas = createNewActiveCanvas();
                        addCanvasTab(newCanvas);
                    }
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Clear Page");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    (getCanvas()).clear();
                    m_controller.updateCanvas();
                }
            });
            m_menu.add(item);
            item = new JMenuItem("Delete All Pages");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The replacement canvas is created before removeAllTabs, so it is not
                    // unlinked by that loop and becomes the only tab.
                    SCanvas canvas = createNewActiveCanvas();
                    removeAllTabs();
                    addCanvasTab(canvas);
                }
            });
            m_menu.add(item);
        }

        public void mouseClicked(MouseEvent ev) {

            int xClick = ev.getX();
            int yClick = ev.getY();

            // Opens the menu only for middle- or right-button clicks; a plain left click on a tab
            // is left to the controller.
            if (((ev.getModifiers() & InputEvent.BUTTON2_MASK) != 0) ||
                ((ev.getModifiers() & InputEvent.BUTTON3_MASK) != 0))
            {
                m_tabSelected = m_controller.getTabNumber(xClick, yClick);
                showPopupMenu(m_menu, m_tabCanvas, xClick, yClick);
            }
            return;
        }
    }

    /**
     * Shared with the deferred task in showPopupMenu. A second call before that task runs
     * overwrites them, so only the last requested menu is shown.
     */
    int m_screenPopupX = 0;
    int m_screenPopupY = 0;
    JPopupMenu m_screenPopupMenu = null;
    /**
     * Converts the click from component coordinates to screen coordinates right away. A later
     * Swing task converts it to the enclosing window's coordinates. For example, a click at (10,
     * 5) in a component at screen (300, 200) gives (310, 205); in a window at (250, 100) the menu
     * shows at (60, 105).
     */
    void showPopupMenu(JPopupMenu menu, Component c, int x, int y) {
	Point origin = c.getLocationOnScreen();
	m_screenPopupX = x + origin.x;
	m_screenPopupY = y + origin.y;
	m_screenPopupMenu = menu;

	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
                    // The search for the window starts from this pane's parent, not from the
                    // component that was clicked.
                    Container parent = getParent();
                    while (parent != null && ! (parent instanceof Window)) {
                        parent = parent.getParent();
                    }
                    if (parent == null) {
                        // something's wrong.
                        System.out.println("CanvasTabbedPane.showPopupMenu: no window");
                        return;
                    }
                    Window parentWindow = (Window) parent;
                    Point parentOrigin = parentWindow.getLocationOnScreen();
                    if (m_screenPopupMenu == null) { return; }
                    m_screenPopupMenu.show(parentWindow,
                                           m_screenPopupX - parentOrigin.x,
                                           m_screenPopupY - parentOrigin.y);
            }});
    }


    /**
     * Modal editor for one page's title and tag. The canvas is captured when the dialog opens, and
     * changes are applied only on OK.
     */
    class PagePropertiesDialog extends JDialog implements ActionListener {
        JTextField m_tfPageTitle = new JTextField(15);
        JTextField m_tfPageTag = new JTextField(15);
        JButton    m_okButton = new JButton("OK");
        JButton    m_cancelButton = new JButton("Cancel");
        SCanvas    m_canvas = null;

        PagePropertiesDialog(JFrame frame, int tabSelected) {
            super(frame, "Page Properties", true);
            m_canvas = getCanvas(tabSelected);

            JPanel box = new JPanel();
            box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
            box.setAlignmentX(0f);

            // Tab indexes are 0-based, so the heading numbers pages from 1; index 0 shows "Page
            // 1".
            box.add(makeLabeledPanel("Properties for Page " + (tabSelected+1), null));
            box.add(Box.createVerticalStrut(5));
            box.add(makeLabeledPanel("Page Title:  ", m_tfPageTitle));
            box.add(Box.createVerticalStrut(5));
            box.add(makeLabeledPanel("Page Tag:  ", m_tfPageTag));

            m_tfPageTitle.setText(m_canvas.getTitle());
            m_tfPageTag.setText(m_canvas.getTag());

            JPanel   buttonPanel = new JPanel();
            buttonPanel.add(m_okButton);
            buttonPanel.add(m_cancelButton);

            m_okButton.addActionListener(this);
            m_cancelButton.addActionListener(this);

            getContentPane().add(box, "Center");
            getContentPane().add(buttonPanel, "South");

            pack();
        }

        public void actionPerformed( ActionEvent ev )
        {
            JButton buttonPressed = (JButton)ev.getSource();
            if (buttonPressed == m_okButton)
            {
                // Writes both fields back, then schedules a repaint of the whole pane within 1000
                // ms so the tab strip shows the new title.
                m_canvas.setTitle(m_tfPageTitle.getText());
                m_canvas.setTag(m_tfPageTag.getText());
                CanvasTabbedPane.this.repaint(1000);
                dispose(); // close dialog
            }
            else if (buttonPressed == m_cancelButton)
            {
                // dismiss dialog w/o changing anything
                dispose();
            }
        }

        // utility
        JPanel makeLabeledPanel(String str, JComponent comp) {
            // Left-aligned row with zero gaps. A null component gives a label-only row, as used
            // for the heading.
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            panel.add(new JLabel(str));
            if (comp != null) { panel.add(comp); }
            return panel;
        }
    }

}
