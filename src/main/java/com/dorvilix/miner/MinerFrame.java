/*
 * Builds and manages the application's main window, with a tool bar and menu bar on top, an
 * explorer on the left, a desktop of worksheet frames above an output pane with an optional
 * command line, and a status bar with a progress bar at the bottom. The constructor lays these out
 * from sizes and visibility flags stored in the global options, and saveWindowInfo writes the same
 * keys back. Worksheet frames added through addWorksheet report activation and closing to
 * m_currentDocView. In interactive mode they also ask before closing a running or modified
 * document. A custom focus policy cycles keyboard focus through the four main areas and skips
 * hidden ones.
 */
package com.dorvilix.miner;

import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.miner.graph.GraphFrame;
import com.dorvilix.splus.SplusCanvasHandler;
import com.dorvilix.splus.SplusHelpManagerInstance;
import com.dorvilix.splus.SplusHelpQueryHandler;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.graph.GraphWindow;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A main window for the S+Miner application.
 * This window presents the menus, tool bar, message pane,
 * explorer panel, document frames, and status bar.
 */
public
class MinerFrame extends JFrame implements SplusCanvasHandler,
                                           SplusHelpQueryHandler {
    //
    // DATA MEMBERS
    //

    private MinerApp m_app;

    /**
     * Built by MinerApp and also handed to SplusSystem outside BDL mode; setEnabledFromDialog
     * enables or disables its top-level items together.
     */
    private JMenuBar m_menuBar;

    private JToolBar m_toolBar;

    /**
     * Status text label; bdlProgressInit replaces it with a label in the separate progress window,
     * after which setStatusText and getStatusText work on that one.
     */
    private JLabel m_statusBar;
    private JLabel m_progressLabel;
    /**
     * Dots added to the progress string by setSameProgressDone since the last reset; it counts up
     * to 5 and then wraps to 0.
     */
    private int m_numDots = 0;
    private int m_indeterminateIndex = 0;

    /**
     * Like m_statusBar, bdlProgressInit replaces it, so the progress methods act on whichever bar
     * was built last.
     */
    private JProgressBar m_progressBar; //progressBar for miner

    /**
     * Separate progress window, created on the first showBDLProgress call and reused afterwards.
     */
    private JFrame m_bdlProgress = null;

    /**
     * Explorer on the left, the vertical split on the right; its divider position is saved as
     * explorerWidth.
     */
    private JSplitPane m_horizSplitPane;

    /**
     * Desktop on top, message pane below; the resize listener moves its divider, and its position
     * is saved as messageHeight.
     */
    private JSplitPane m_vertSplitPane;

    /**
     * Holds the command line panel on top and the output pane below, so hiding it hides both.
     */
    private JPanel m_messagePane;
    private JPanel m_commandLinePane;
    private TextOutputScrollPane m_outputScrollPane;
    private JTextField m_inputField;
    private JButton m_cmdButton;
    /**
     * Feeds engine output into m_outputScrollPane; stays null without an S+ license.
     */
    private MinerOutputHandler m_outputHandler;

    private ExplorerPane m_explorer;

    /**
     * Holds the worksheet internal frames; its key listener turns Enter into a jump into the
     * selected worksheet.
     */
    private JDesktopPane m_desktop;

    /**
     * Set at the end of the constructor; while it is false, resize events only record the height
     * and never move the vertical divider.
     */
    private boolean m_initialized = false;
    /**
     * Frame height seen at the previous resize event; it is 0 until the first event, so that event
     * does not adjust the divider.
     */
    private int m_lastHeight = 0;

    /**
     * Worksheet whose internal frame was activated most recently; set to null when that frame
     * closes.
     */
    private WorksheetView m_currentDocView;

    /**
     * Number of worksheets added so far; used only to stagger the positions of new frames.
     */
    private int m_docCount;

    // temporary location for holding a title passed to setNextSplusGraphTitle
    static private String m_nextSplusGraphTitle;

    // static class constants
    private static final int WINDOW_OFFSET = 25;
    /**
     * New frames cascade in steps of WINDOW_OFFSET pixels and restart at the corner after
     * WINDOW_MAX frames.
     */
    private static final int WINDOW_MAX = 5;

    /**
     * Used both as the frame icon and by getAppIcon, which passes it to new S+ graph frames.
     */
    private Image m_appIcon = MinerApp.getResourceManager().getImage("minerapp.gif");

    /**
     * Builds the whole window in order: S+ hooks, listeners, output pane, menus and tool bar,
     * split panes and status bar, then the size and position read from the global options.
     */
    public MinerFrame(MinerApp app) {
        super(makeProductTitleText());

        m_app = app;

        // In BDL mode the frame does not register with SplusSystem as canvas handler, default
        // frame, menu bar, tool bar or help handler.
        if(!MinerApp.isInBDL()) {
            SplusSystem.setCanvasHandler(this);
            SplusSystem.setDefaultFrame(this);
            SplusSystem.setHelpQueryHandler(this);
        }

        setIconImage(m_appIcon);
        // Closing goes through MinerApp.exit in the listener below, so the close button itself
        // never hides or disposes the frame.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    MinerApp.exit();
                }
            });

        // Manually resize divider position when window size changes
        addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    int newHeight = getHeight();
                    int diff;

                    // Only growth is passed on: when the frame gets taller, the divider moves down
                    // by the same amount, so the message pane keeps its height and the desktop
                    // takes the extra space. Example: with a last height of 600 and a new height
                    // of 700, a divider at 350 moves to 450. Shrinking leaves the divider in
                    // place.
                    if (m_initialized == true && m_lastHeight > 0) {
                        diff = newHeight - m_lastHeight;
                        int loc = m_vertSplitPane.getDividerLocation();
                        if (diff > 0) {
                            m_vertSplitPane.setDividerLocation(loc + diff);
                        }
                    }
                    m_lastHeight = newHeight;
                }
            });

        //////////////////////////////////////////////////////////////

        // Create the output window

        m_outputScrollPane = new TextOutputScrollPane();
        m_outputScrollPane.setEditable(false);

        m_outputScrollPane.m_textArea.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    // Any button other than the primary one opens a new popup with Clear Pane and
                    // Copy Selection, and both are always enabled.
                    if (e.getButton() != MouseEvent.BUTTON1) {
                        JPopupMenu menu = new MinerPopupMenu();
                        menu.add(new AppAction("Clear Pane") {
                                public void actionPerformed(ActionEvent e) {
                                    m_outputScrollPane.clearPane();
                                }
                                public boolean canAct() { return true; }
                            });
                        menu.add(new AppAction("Copy Selection") {
                                public void actionPerformed(ActionEvent e) {
                                    m_outputScrollPane.m_textArea.copy();
                                }
                                public boolean canAct() { return true; }
                            });
                        menu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });

        // Output polling starts only with an S+ license; if starting it fails, the trace is
        // printed, construction continues and getOutputHandler returns null.
        try {
            if(MinerApp.isSplusLicensed()) {
                m_outputHandler = new MinerOutputHandler(m_outputScrollPane);
                MinerApp.getSession().startPollOutput(m_outputHandler);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        //////////////////////////////////////////////////////////////

        XTProps props = MinerApp.getGlobalOptions();

        m_menuBar = MinerApp.buildMainMenuBar();
        if (!MinerApp.isInBDL()) {
            SplusSystem.setMainMenuBar(m_menuBar);
	}
        setJMenuBar(m_menuBar);

        m_toolBar = MinerApp.buildMainToolBar();
        if (!MinerApp.isInBDL()) {
            SplusSystem.setMainToolBar(m_toolBar);
	}
        getContentPane().add(m_toolBar, BorderLayout.NORTH);

        m_horizSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        getContentPane().add(m_horizSplitPane, BorderLayout.CENTER);

        m_explorer = new ExplorerPane(props);
        m_horizSplitPane.setLeftComponent(m_explorer);

        m_vertSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        m_horizSplitPane.setRightComponent(m_vertSplitPane);

        m_desktop = new JDesktopPane();
        m_desktop.addKeyListener(new FramesKeyListener());
        m_vertSplitPane.setLeftComponent(m_desktop);

        m_messagePane = new JPanel(new BorderLayout());

        // getCmdPanel also creates m_inputField and m_cmdButton, which navigate and
        // setEnabledFromDialog use.
        m_commandLinePane = getCmdPanel();
        m_messagePane.add(m_commandLinePane, BorderLayout.NORTH);

        if(!MinerApp.isSplusLicensed()) {
            // without an S+ license the command line is hidden
            m_commandLinePane.setVisible(false);
        } else {
            // With a license, the command line starts hidden unless the commandLineVisible option
            // is set.
            m_commandLinePane.setVisible(props.getBoolean("commandLineVisible",false));
        }

        m_messagePane.add(m_outputScrollPane, BorderLayout.CENTER);
        m_vertSplitPane.setRightComponent(m_messagePane);

        //////////////////////////////////////////////////////////////

        Dimension screenSize = getToolkit().getScreenSize();

        // The second path element is overwritten before each read; saveWindowInfo writes the same
        // four keys.
        String[] path = { "applicationDimensions", null };

        path[1] = "windowsHeight";
        int propsWindowHeight = props.getInt(path,600);

        path[1] = "windowsWidth";
        int propsWindowWidth = props.getInt(path,800);

        path[1] = "explorerWidth";
        int propsExplorerWidth = props.getInt(path,250);

        path[1] = "messageHeight";
        int propsMessageHeight = props.getInt(path,400);

        // Stored sizes larger than the screen are clamped to it, so a window saved on a bigger
        // display still fits.
        if (propsWindowHeight > screenSize.height)
            propsWindowHeight = screenSize.height;
        if (propsWindowWidth > screenSize.width)
            propsWindowWidth = screenSize.width;

        try {
            JPanel statusPanel = new JPanel();

            // State Pane
            m_statusBar = new JLabel(MinerApp.getText("MinerFrame_statusbar_ready"));

            // Progress Pane
            JPanel progPanel = new JPanel();

            m_progressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,100);
            m_progressBar.setStringPainted(true);

            m_progressLabel = new JLabel(MinerApp.getText("MinerFrame_progressbar_progress"));
            m_progressLabel.setLabelFor(m_progressBar);

            progPanel.add(m_progressLabel);
            progPanel.add(m_progressBar);

            statusPanel.setLayout(new BorderLayout());

            m_statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
            progPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

            m_statusBar.setMinimumSize(new Dimension(80, 20));
            // The status text gets two thirds of the window width and the progress bar one third;
            // after the try block the status width is set again to the full width.
            m_statusBar.setPreferredSize(new Dimension(propsWindowWidth*2/3, 20));

            m_progressBar.setMinimumSize(new Dimension(80, 15));
            m_progressBar.setPreferredSize(new Dimension(propsWindowWidth/3, 15));

            statusPanel.add(m_statusBar, BorderLayout.CENTER);
            statusPanel.add(progPanel, BorderLayout.EAST);

            getContentPane().add(statusPanel, BorderLayout.SOUTH);

        } catch(Exception e) {
            e.printStackTrace();
        }

        m_horizSplitPane.setPreferredSize(new Dimension(propsWindowWidth,
                                                        propsWindowHeight));
        m_explorer.setPreferredSize(new Dimension(propsExplorerWidth,
                                                  propsWindowHeight));
        m_messagePane.setPreferredSize(new Dimension(propsWindowWidth,
                                                     propsExplorerWidth));
        m_statusBar.setPreferredSize(new Dimension(propsWindowWidth,25));

        // explorerWidth is used directly as the horizontal divider position and messageHeight as
        // the vertical one, matching what saveWindowInfo stores.
        m_horizSplitPane.setDividerLocation(propsExplorerWidth);
        m_vertSplitPane.setDividerLocation(propsMessageHeight);

        //////////////////////////////////////////////////////////////

        m_messagePane.setVisible(props.getBoolean("messagePaneVisible",true));
        m_explorer.setVisible(props.getBoolean("explorerVisible",true));

        setSize(propsWindowWidth, propsWindowHeight);

        // A window as wide as the screen and within 20 pixels of its height is maximized;
        // otherwise it is centered. Example: an 800 by 600 window on a 1920 by 1080 screen is
        // placed at (560, 240).
        if( (propsWindowHeight >= screenSize.height-20)
            && (propsWindowWidth >= screenSize.width) )
            setState(JFrame.MAXIMIZED_BOTH);
        else
            setLocation((screenSize.width-propsWindowWidth)/2,
                        (screenSize.height-propsWindowHeight)/2);

        TraversalPolicy tp = new TraversalPolicy();
        setFocusTraversalPolicy(tp);
        // From here on, resize events may move the vertical divider.
        m_initialized = true;
    }

    //////////////////////////////////////////////////////////////

    private static String makeProductTitleText() {

        // Adds " (64-bit)" to the localized title when the JVM reports a 64-bit data model; any
        // other value, or a missing property, leaves the title unchanged.
        String returns = MinerApp.getText("MinerFrame_product_title");
        String sysType = System.getProperty("sun.arch.data.model"); //32 vs 64 bit
        if ("64".equals(sysType))
            returns += " (64-bit)";
        return returns;
    }

    // Custom focus traversal for main frame & components
    private Component navigate(final Component comp, final boolean next) {
        // Focus moves forward from the explorer to the desktop, then the command line input, then
        // the output text and back to the explorer, and backward in the reverse order. A hidden
        // target is skipped by recursing as if focus were already on it, which returns the next
        // visible area in the same direction. Null, or a component of any other type, maps to the
        // desktop.
        Component ret = m_desktop;
        if (comp == null) return ret;
        if (comp instanceof ExplorerPane || comp instanceof JTree) {
            if (next) ret = m_desktop;
            else {
                // The output text counts as hidden when the whole message pane is hidden.
                if (m_messagePane != null && m_messagePane.isVisible())
                    ret = m_outputScrollPane.m_textArea;
                else ret = navigate(m_outputScrollPane.m_textArea, next);
            }
        } else if (comp instanceof JDesktopPane ||
                   comp instanceof JInternalFrame) {

            if (next) {
                // The input field also needs the message pane to be visible, because it sits
                // inside that pane.
                if (m_commandLinePane != null && m_commandLinePane.isVisible() &&
                    m_messagePane.isVisible())
                    ret = m_inputField;
                else ret = navigate(m_inputField, next);
            } else {
                if (m_explorer != null && m_explorer.isVisible())
                    ret = m_explorer;
                else ret = navigate(m_explorer, next);
            }
        } else if (comp instanceof JTextField) {
            if (next) {
               if (m_messagePane != null && m_messagePane.isVisible())
                   ret = m_outputScrollPane.m_textArea;
               else ret = navigate(m_outputScrollPane.m_textArea, next);
            } else ret = m_desktop;
        } else if (comp instanceof JTextPane ||
                   comp instanceof TextOutputScrollPane) {
            if (next) {
                if (m_explorer != null && m_explorer.isVisible())
                    ret = m_explorer;
                else ret = navigate(m_explorer, next);
            } else {
                if (m_commandLinePane != null && m_commandLinePane.isVisible() &&
                    m_messagePane.isVisible())
                    ret = m_inputField;
                else ret = navigate(m_inputField, next);
            }
        }
        return ret;
    }

    /**
     * Installed by the constructor; the first, last, initial and default components all resolve to
     * the desktop through navigate with null.
     */
    public class TraversalPolicy extends FocusTraversalPolicy {
        public Component getComponentAfter(Container root, Component component) {
            return navigate(component, true);
        }
        public Component getComponentBefore(Container root, Component component) {
            return navigate(component, false);
        }
        public Component getFirstComponent(Container root) {
            return navigate(null, true);
        }
        public Component getLastComponent(Container root) {
            return navigate(null, false);
        }
        public Component getInitialComponent(Container root) {
            return navigate(null, true);
        }

        public Component getDefaultComponent(Container root) {
            return navigate(null, true);
        }
    }

    //////////////////////////////////////////////////////////////

    public void saveWindowInfo() {
        // Stores the current bounds, divider positions and visibility flags under the keys the
        // constructor reads, so the next launch restores this layout.
        String[] path = { "applicationDimensions", null };
        Rectangle rect = getBounds();
        XTProps props = MinerApp.getGlobalOptions();
        path[1] = "windowsHeight";
        props.set(path, Integer.toString(rect.height));
        path[1] = "windowsWidth";
        props.set(path, Integer.toString(rect.width));
        path[1] = "explorerWidth";
        props.set(path, Integer.toString(m_horizSplitPane.getDividerLocation()));
        path[1] = "messageHeight";
        props.set(path, Integer.toString(m_vertSplitPane.getDividerLocation()));
        props.set("commandLineVisible", m_commandLinePane.isVisible());
        props.set("messagePaneVisible", m_messagePane.isVisible());
        props.set("explorerVisible", m_explorer.isVisible());
    }

    //////////////////////////////////////////////////////////////
    public JMenuBar getJMenuBar() {
        // Returns the bar built in the constructor.
        return m_menuBar;
    }

    //////////////////////////////////////////////////////////////
    private JPanel getCmdPanel() {
        JLabel cmdLabel =
            new JLabel(" " + MinerApp.getText("MinerFrame_cmd_line_command") + ": ");
        m_inputField = new JTextField();
        m_inputField.setText("");
        m_inputField.setColumns(20);

        m_cmdButton = new JButton();
        m_cmdButton.setAction(
                              new AbstractAction() {
                                  public void actionPerformed(ActionEvent e) {
                                      // A trailing newline is added before sending, so an empty
                                      // field gives just "\n" and is ignored, while
                                      // whitespace-only text is still sent. The command is echoed
                                      // with a "> " prefix. If writing to the engine fails, the
                                      // error is shown in the output pane instead of being thrown.
                                      String cmd = m_inputField.getText() + "\n";
                                      if (cmd.equals("\n")) return;
                                      m_inputField.setText("");
                                      m_outputScrollPane.append("> " + cmd, MinerApp.getMessageSeverity());
                                      try {
                                          MinerApp.writeEngineInput(cmd);
                                      } catch (Exception ex) {
                                          m_outputScrollPane.append(ex.toString(), MinerApp.getMessageSeverity());
                                      }
                                  }
                              }
                              );

        m_cmdButton.setText(MinerApp.getText("MinerFrame_cmd_line_evaluate"));

        m_inputField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Enter in the field goes through the button, so disabling the button with
                    // setCommandLineEnabled also stops Enter from sending commands.
                    m_cmdButton.doClick();
                }
            });

        JPanel cmdPanel = new JPanel(new BorderLayout());
        cmdPanel.add(cmdLabel, BorderLayout.WEST);
        cmdPanel.add(m_inputField, BorderLayout.CENTER);
        cmdPanel.add(m_cmdButton, BorderLayout.EAST);

        return cmdPanel;
    }

    public void setCommandLineEnabled(boolean enabled) {
        // Only the button is disabled; the input field stays editable.
        m_cmdButton.setEnabled(enabled);
    }

    /**
     * Reset the next window location.
     * @see com.dorvilix.miner.MinerApp#resetNextWindowLocation
     */
    public void resetNextWindowLocation() {
        MinerApp.resetNextWindowLocation();
    }

    /**
     * Return the next window location.
     * @return The location where the next window will open.
     *
     * @see com.dorvilix.miner.MinerApp#getNextWindowLocation
     */
    public Point getNextWindowLocation() {
        return MinerApp.getNextWindowLocation();
    }

    /**
     * Return the title of the next S+ graph window.
     * @return The displayed name of the next S+ graph window.
     */
    static public String getNextSplusGraphTitle() {
        // One-shot handoff: reading the title clears it, so a title names only the next graph
        // window, and later calls return null until it is set again.
        String ret = m_nextSplusGraphTitle;
        m_nextSplusGraphTitle = null;
        return ret;
    }

    /**
     * Set the title of the next S+ graph window.
     * @param newTitle The displayed name of the next S+ graph window.
     */
    static public void setNextSplusGraphTitle(String newTitle) {
        m_nextSplusGraphTitle = newTitle;
    }

    /**
     * Creates a new GraphFrame based on the given S+Canvas.
     * @param canvas The S+ canvas.
     */
    public void showNewCanvas(SCanvas canvas) {
        // Takes the pending title from setNextSplusGraphTitle and places the new frame at
        // MinerApp's next window location.
        new GraphFrame(canvas, getNextSplusGraphTitle(), getAppIcon(), getNextWindowLocation());
    }

    /* methods of SplusCanvasHandler */
    public SCanvas getActiveCanvas() {
        throw new RuntimeException("Method not implemented.");
    }
    public SCanvas getCurrentDeviceCanvas() {
        throw new RuntimeException("Method not implemented.");
    }
    public void addGraphWindow(GraphWindow window) {
        throw new RuntimeException("Method not implemented.");
    }
    /* methods of SplusHelpQueryHandler */
    public Image getAppIcon() {
        return m_appIcon;
    }
    public void displayHelpOnTopic(String topic) {
        // Delegates to MinerApp's help manager.
        MinerApp.getHelpManager().showTopic(topic);
    }
    public void displayHelpView(String viewName) {
        throw new RuntimeException("Method not implemented.");
    }
    public SplusHelpManagerInstance getHelpManagerInstance() {
        throw new RuntimeException("Method not implemented.");
    }

    ///////////////////////////////////////////////////////////////////////

    /** Returns a pointer to this window's S+ Message Handler.
     *
     *  @return  handler of this window's S+ Message Pane
     */
    public MinerOutputHandler getOutputHandler() {
        // Null when S+ is not licensed or when starting output polling failed in the constructor.
        return m_outputHandler;
    }

    /** Returns a pointer to this window's S+ Message Pane.
     *
     *  @return  this window's S+ Message Pane
     */
    public TextOutputScrollPane getOutputScrollPane() {
        return m_outputScrollPane;
    }

    /***************************************************************/

    public JDesktopPane getDesktop() {
        return m_desktop;
    }

    private void bdlProgressInit() {

        // Builds the window only once. It copies the current status text but creates new status
        // and progress widgets in the same fields, so the main window's status bar no longer
        // receives updates.
        if (m_bdlProgress == null) {
            m_bdlProgress = new JFrame("Execution Progress");
            Container cont = m_bdlProgress.getContentPane();
            cont.setLayout(new BorderLayout());
            JPanel statusPanel = new JPanel();

            m_statusBar = new JLabel(m_statusBar.getText());

            statusPanel.setLayout(new BorderLayout());

            m_statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));

            m_statusBar.setMinimumSize(new Dimension(150,20));
            m_statusBar.setPreferredSize(new Dimension(150,20));

            statusPanel.add(m_statusBar, BorderLayout.CENTER);

            JPanel progPanel = new JPanel();
            m_progressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,100);
            m_progressBar.setStringPainted(true);

            m_progressLabel = new JLabel("Progress");
            m_progressLabel.setLabelFor(m_progressBar);

            progPanel.add(m_progressLabel);
            progPanel.add(m_progressBar);

            progPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

            m_progressBar.setMinimumSize(new Dimension(150, 15));
            m_progressBar.setPreferredSize(new Dimension(150,30));

            cont.add(statusPanel, BorderLayout.NORTH);
            cont.add(progPanel,BorderLayout.CENTER);

            // Starts at 350 by 100 at (20, 20), and the user can resize it.
            m_bdlProgress.setBounds(20,20,350,100);
            m_bdlProgress.setResizable(true);
        }
    }

    /**
     * Display or hide the progress frame.
     * @param <code>boolean</code> true - show, false - hide
     */

    public void showBDLProgress(boolean show) {
        // Builds the window on first use, so calling showBDLProgress(false) before any show still
        // creates it.
        bdlProgressInit();
        m_bdlProgress.setVisible(show);
    }

    /**
     * Update the status bar progress label
     */
    public void setSameProgressDone()
    {
        String str = m_progressBar.getString();

        // Shows ongoing work by adding one dot per call up to five, then cutting the string at its
        // first dot. Example: "40%" grows to "40%....." over five calls, and the sixth call
        // restores "40%".
        if (m_numDots < 5)
        {
            m_numDots++;
            m_progressBar.setString(str + ".");
        }
        else
        {
            m_numDots = 0;
            String newStr = str.substring(0,str.indexOf("."));
            m_progressBar.setString(newStr);
        }
    }

    /**
     * Set the percentage done in the progress bar.
     */
    public void setProgressDone(int percent)
    {
        // Resets the dot count so the next setSameProgressDone starts from the plain percentage
        // string.
        m_numDots = 0;

        // Sets both the painted string and the bar value; the bar's range is 0 to 100.
        m_progressBar.setString(String.valueOf(percent) + "%");
        m_progressBar.setValue(percent);
    }

    /**
     * Get the percentage done in the progress bar.
     * @return The percentage done.
     */
    public int getProgressDone()
    {
        return m_progressBar.getValue();
    }

    /**
     * Get the status text.
     * @return the current status text.
     */
    public String getStatusText()
    {
        return m_statusBar.getText();
    }

    /**
     * Set the status text.
     * @param str The status text.
     */
    public void setStatusText(String str)
    {
        // Trims the text and indents it by two spaces, so " Ready " shows as "  Ready", and
        // getStatusText returns it with those spaces.
        m_statusBar.setText("  " + str.trim());
    }

    /**
     * Toggles tool bar visibility.
     */
    public void toggleToolBar() {
        m_toolBar.setVisible(!m_toolBar.isVisible());
    }

    /**
     * Toggles explorer panel visibility.
     */
    public void toggleExplorer() {
        if (m_explorer.isVisible()) {
            m_explorer.setVisible(false);
        } else {
            m_explorer.setVisible(true);
            // Showing the explorer resets the divider to 250 pixels, not to the width it had
            // before it was hidden.
            m_horizSplitPane.setDividerLocation(250);
        }
    }

    /**
     * Toggles message pane visibility.
     */
    public void toggleMessagePane() {
        if (m_messagePane.isVisible()) {
            m_messagePane.setVisible(false);
        } else {
            m_messagePane.setVisible(true);
            // Likewise, the message pane comes back with the vertical divider at 400.
            m_vertSplitPane.setDividerLocation(400);
        }
    }

    /**
     * Toggles command line visibility.
     */
    public void toggleCommandLine() {
        if (m_commandLinePane.isVisible()) {
            m_commandLinePane.setVisible(false);
        } else {
            m_commandLinePane.setVisible(true);
        }
    }

    //--------------------------------------------------------------------------

    /** Write a message to the MessagePane.
     * @param String str - Message string to be appended
     */
    public void appendToMessagePane(String str) {
        // Uses the application's current message severity for the added text.
        m_outputScrollPane.append(str,MinerApp.getMessageSeverity());
    }

    ////////////////////////////////////////////////////////////////////////////

    /** Adds the given worksheet view to the desktop in a new JInternalFrame
     */
    public JInternalFrame addWorksheet(final WorksheetView view) {

        // A view without a document gets an empty title.
        WorksheetView worksheetView = view;
        String title = (worksheetView.getDoc() == null) ? "" :
            worksheetView.getDoc().getName();

        JInternalFrame frame =
                        new JInternalFrame(title, true, true, true);
        frame.setFrameIcon(MinerApp.getResourceManager().getIcon("minerapp.gif"));
        frame.setIconifiable(true);
        frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        frame.setSize(400, 300);

        // all internal frames are initially maximized
        int offset = ((m_docCount % WINDOW_MAX) * WINDOW_OFFSET);
        // Frames cascade by the document count modulo WINDOW_MAX. Example: the eighth worksheet
        // has m_docCount 7, and 7 % 5 = 2, so it is placed at (50, 50).
        frame.setLocation(new Point(offset, offset));

        m_docCount++;

        view.initialize(m_app, frame);

        // In the view, Enter and Shift+Enter step through its objects, and Escape returns focus to
        // the desktop.
        view.addKeyListener(new ViewKeyListener(frame,view));

        frame.addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameActivated(InternalFrameEvent e) {
                    // Repeated activations of the same frame are ignored; a change makes this view
                    // current, focuses it and refreshes the state of every action.
                    if (view != m_currentDocView) {
                        m_currentDocView = view;
                        view.requestFocus();
                        AppAction.updateAllActions();
                    }
                }
                public void internalFrameClosed(InternalFrameEvent e) {
                    // Clears the current view only if it is this one, so closing a background
                    // frame leaves the active view in place; the window menu is refreshed either
                    // way.
                    if (m_currentDocView == view) {
                        m_currentDocView = null;
                        AppAction.updateAllActions();
                    }
                    MinerApp.updateFrameWindowMenu();
                }
            });

        if (MinerApp.isInteractive()) {
            // Ask before closing a running or modified document; the
            // VetoableChangeListener watches the "closed" property
            // changing state from false-to-true.
            frame.addVetoableChangeListener(new VetoableChangeListener() {

                    public void vetoableChange(
                                               PropertyChangeEvent evt ) throws PropertyVetoException {
                        // Only interested in the closed property going from false to true
                        if (evt.getPropertyName().equals("closed")
                            && evt.getOldValue() == Boolean.FALSE
                            && evt.getNewValue() == Boolean.TRUE ) {

                            // Runs only when the frame's closed property goes from false to true;
                            // a PropertyVetoException thrown from here keeps the frame open.
                            WorksheetDocument doc = view.getDoc();

                            // Check if document is running in the engine
                            try {
                                String worksheetID = MinerApp.getCurrentWorksheetID(doc);
                                Object obj =
                                    GuiMessageHandler.sendMessageToEngine(worksheetID, "", "isRunning", new Object[0]);
                                // Asks the engine whether this worksheet is running. If it is, the
                                // user must confirm with OK, which stops the session; any other
                                // answer vetoes the close.
                                if (obj != null && obj instanceof Boolean &&
                                    ((Boolean)obj).booleanValue()) {
                                    int answ =
                                        AcceleratorOptionPane.showOKCancelDialog(view.getFrame(),
                                                         MinerApp.getText("MinerFrame_msg_clickOKtoEndSession"),
                                                         MinerApp.getText("MinerFrame_msg_closingRunningDocument"),
                                                         JOptionPane.QUESTION_MESSAGE);
                                    if (answ != JOptionPane.OK_OPTION) {
                                        // This veto is thrown inside the try, so the catch below
                                        // turns it into a veto again; any other exception, such as
                                        // an engine that does not answer, is ignored and closing
                                        // continues.
                                        throw new PropertyVetoException("", evt);
                                    }
                                    MinerApp.doStop();
                                }
                            } catch (Exception e) {
                                // Session is dead or wasn't able to stop active session
                                if(e instanceof PropertyVetoException) {
                                    // User pressed cancel in the dialog - veto the close
                                    throw new PropertyVetoException("", evt);
                                }
                                // Otherwise proceed with closing of the document
                            }

                            // Check if document has been modified and is to be saved
                            if(doc.isModified()) {
                                // The prompt names the document and its location, or uses
                                // localized placeholders when either is empty.
                                String msg = MinerApp.getText("MinerFrame_msg_saveChangesTo") + " " ;
                                if(doc.getName().equals("")) {
                                    msg += MinerApp.getText("MinerFrame_msg_modifiedDocument");
                                } else {
                                    msg += doc.getName();
                                }
                                msg += "\n  (";
                                if(doc.getLocation().equals("")) {
                                    msg += MinerApp.getText("MinerFrame_msg_noLocation");
                                } else {
                                    msg += doc.getLocation();
                                }
                                msg += ")";
                                int answ =
                                    AcceleratorOptionPane.showYesNoCancelDialog(view.getFrame(),
                                                                                msg,
                                                                                MinerApp.getText("MinerFrame_msg_closingModifiedDocument"),
                                                                                JOptionPane.QUESTION_MESSAGE);
                                // Yes saves, No closes without saving, and Cancel or dismissing
                                // the dialog vetoes the close.
                                if(answ != JOptionPane.YES_OPTION &&
                                   answ != JOptionPane.NO_OPTION) {
                                    // User pressed cancel in the dialog - veto the close
                                    throw new PropertyVetoException("", evt);
                                } else if(answ == JOptionPane.YES_OPTION) {
                                    // When isPreVersion70 is true, saving needs one more OK, and
                                    // cancelling that dialog also vetoes the close.
                                    if(doc.isPreVersion70()) {
                                        int answ2 =
                                            AcceleratorOptionPane.showOKCancelDialog(MinerApp.getMainFrame(),
                                                                                     MinerApp.getText("WorksheetDocument_msg_savePre70Warning"),
                                                                                     MinerApp.getText("WorksheetDocument_msg_savePre70WarningTitle"),
                                                                                     JOptionPane.WARNING_MESSAGE);
                                        if (answ2 != JOptionPane.OK_OPTION)
                                            throw new PropertyVetoException("", evt);
                                    }
                                    MinerApp.saveWorksheet();
                                }
                            }
                            // Reached only when no veto was thrown, so MinerApp closes the
                            // document just before the frame closes.
                            MinerApp.closeDocWorksheet(doc);
                        }
                    }
                }
                                             );
        }

        Container contentPane = frame.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(view);

        // The frame is added, selected and shown before it is maximized; if the maximize is
        // vetoed, the trace is printed and the frame stays at 400 by 300 at its cascade offset.
        getDesktop().add(frame);
        getDesktop().setSelectedFrame(frame);
        view.initializeDragDropHandling();
        frame.show();

        try {
            frame.setMaximum(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }

        return frame;
    }

    public class ViewKeyListener extends KeyAdapter {
        private JInternalFrame m_jif = null;
        private WorksheetView m_view = null;
        /**
         * Taken from the view on the first Enter and kept afterwards.
         */
        private WorksheetDocument m_doc = null;
        /**
         * Position of the object last selected with Enter; null until the first Enter, and set
         * back to null when stepping fails.
         */
        private JGoListPosition m_pos = null;

        public ViewKeyListener(
                               JInternalFrame jif, WorksheetView view) {

            m_jif = jif;
            m_view = view;
        }

        public void keyPressed(KeyEvent e) {
            int key = e.getKeyCode();
            if (key == KeyEvent.VK_ESCAPE) {
                // Escape moves focus from the view to the desktop.
                m_desktop.requestFocusInWindow();
            } else if (key == KeyEvent.VK_ENTER) {
                boolean shift = e.isShiftDown();
                // The first Enter selects the first object whatever the Shift state; later presses
                // step forward, or backward with Shift, among top-level objects.
                if (m_pos == null) {
                    m_doc = m_view.getDoc();
                    m_pos = m_doc.getFirstObjectPos();
                } else {
                    try {
                        if (shift)
                            m_pos = m_doc.getPrevObjectPosAtTop(m_pos);
                        else
                            m_pos = m_doc.getNextObjectPosAtTop(m_pos);
                    } catch (Exception ex) {
                        m_pos = null;
                    }
                    // Stepping past either end, or an exception while stepping, wraps to the first
                    // object going forward or the last object going back.
                    if (m_pos == null) {
                        if (shift)
                            m_pos = m_doc.getLastObjectPos();
                        else
                            m_pos = m_doc.getFirstObjectPos();
                    }
                }
                // The object found becomes the only selection and is scrolled into view.
                JGoObject obj = m_doc.getObjectAtPos(m_pos);
                if (obj != null) {
                    m_view.getSelection().clearSelection();
                    m_view.getSelection().extendSelection(obj);
                    m_view.scrollRectToVisible(obj.getBoundingRect());
                }
            }
        }
    }

    /**
     * Attached to the desktop: Enter moves into the selected frame's worksheet, selecting the
     * object one step after the document's first position at top level and giving the view focus.
     * The first component of the content pane is cast to WorksheetView. A NullPointerException, as
     * when no frame is selected, is caught and Enter then does nothing.
     */
    public class FramesKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                try {
                    WorksheetView view = (WorksheetView)(m_desktop.getSelectedFrame().
                        getContentPane().getComponent(0));
                    WorksheetDocument doc = view.getDoc();
                    JGoListPosition pos = doc.getFirstObjectPos();
                    pos = doc.getNextObjectPosAtTop(pos);
                    JGoObject obj = doc.getObjectAtPos(pos);
                    if (obj != null) {
                        view.getSelection().clearSelection();
                        view.getSelection().extendSelection(obj);
                        view.scrollRectToVisible(obj.getBoundingRect());
                    }
                    view.requestFocusInWindow();
                } catch(NullPointerException ex) {
                }
            }
        }
    }

    public void closeDocuments() throws PropertyVetoException {

        // Each setClosed call runs that frame's vetoable listener, so a veto leaves this loop and
        // the frames after it stay open.
        JInternalFrame[] frames = getDesktop().getAllFrames();

        for(int i=0; i < frames.length; ++i) {

            JInternalFrame f = frames[i];

            f.setClosed(true);
        }
    }

    public WorksheetView getCurrentView() {
        return m_currentDocView;
    }

    public void setCurrentView(WorksheetView view) {
        // Sets the current view directly, without refreshing actions as frame activation does.
        m_currentDocView = view;
    }

    public ExplorerPane getExplorerPane() {
        return m_explorer;
    }

    /**
     * Disable/enable frame elements for interaction with plain java dialogs
     *
     */
    public void setEnabledFromDialog(boolean enable) {
        // Used around plain Java dialogs to lock or unlock the rest of the window.
        m_explorer.setEnabled(enable);

        JInternalFrame[] frames = m_desktop.getAllFrames();
        for(int i=0; i < frames.length; ++i) {
            // Worksheet views keep their enabled state and switch mouse and key handling instead;
            // other frame contents are enabled or disabled directly. Each frame's content pane is
            // read at index 0, so it must hold at least one component.
            Component comp = frames[i].getContentPane().getComponent(0);
            if(comp instanceof WorksheetView) {
                WorksheetView v = (WorksheetView)comp;
                v.setMouseEnabled(enable);
                v.setKeyEnabled(enable);
            }
            else
                comp.setEnabled(enable);
        }

        if(m_inputField != null)
            m_inputField.setEnabled(enable);
        if(m_cmdButton != null)
            m_cmdButton.setEnabled(enable);
        m_outputScrollPane.m_textArea.setEnabled(enable);

        for(int i=0; i < m_menuBar.getComponentCount(); ++i) {
            Component comp = m_menuBar.getComponent(i);
            // When an item has an Action, the Action is toggled, which also affects every other
            // component that shares it.
            if(comp instanceof JMenuItem) {
                JMenuItem b = (JMenuItem)comp;
                Action a = b.getAction();
                if(a !=null)
                    a.setEnabled(enable);
                else
                    b.setEnabled(enable);
            }
            else
                comp.setEnabled(enable);
        }

        // Tool bar buttons follow the same rule as the menu items.
        for(int i=0; i < m_toolBar.getComponentCount(); ++i) {
            Component comp = m_toolBar.getComponent(i);
            if(comp instanceof JButton) {
                JButton b = (JButton)comp;
                Action a = b.getAction();
                if(a !=null)
                    a.setEnabled(enable);
                else
                    comp.setEnabled(enable);
            }
            else
                comp.setEnabled(enable);
        }

        if(enable) {
            // On re-enabling, each action recomputes its own state, so actions that should stay
            // disabled are not left enabled by the loops above.
            AppAction.updateAllActions();
        }
    }
}
