/*
 * Edits one collapsed node, a node that groups other nodes, in a dialog with three tabs: a canvas
 * of the grouped nodes, tables of the group's input and output ports, and help-file and icon
 * settings. The constructor moves the grouped nodes, text nodes and links into a DummyDocument
 * shown by a CollapsedNodeView. Adding, pasting or deleting nodes on that canvas marks the engine
 * network dirty and adds or removes port rows. On dispose, updateCollapsedNodeArea folds the
 * canvas contents back into the area. The static vectors g_cNodes and g_cDialogs pair each open
 * area with its dialog by index, and g_view follows the canvas of the dialog that last gained
 * focus. OK also writes the port tables and appearance fields back through saveResults.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoObjectSimpleCollection;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class CollapsedNodeDialog extends JDialog implements WindowFocusListener
{
    /**
     * Canvas of the dialog that most recently gained focus. It is seeded by the first dialog
     * opened and reset in dispose. DummyDocument.copyFromCollection routes pasted nodes through
     * it, so it must refer to a live view while any dialog is open.
     */
    private static CollapsedNodeView g_view = null;

    /**
     * Parallel to g_cDialogs: element i is the area edited by dialog i. The constructor appends to
     * both vectors and dispose removes from both, which keeps the indices aligned for
     * alreadyViewing.
     */
    private static Vector g_cNodes = new Vector();
    private static Vector g_cDialogs = new Vector();
    /**
     * Created in createContentsPanel during init. It is set to null only after dispose has folded
     * its document back into the area.
     */
    private CollapsedNodeView m_view = null;

    private CollapsedNodeArea m_area;
    /**
     * Dialog whose canvas opened this one for a nested collapsed node, or null for a top-level
     * dialog. isExternallyLinked climbs through it to check links that leave the outer node.
     */
    private CollapsedNodeDialog m_parent;

    /**
     * Each table model holds one Port row per collapsed port. The row-number models read their
     * size from these, and the lists show the numbers beside the tables.
     */
    private CNTableModel   m_inputTableModel;
    private CNTableModel   m_outputTableModel;
    private RowNumberModel m_inputRNModel;
    private RowNumberModel m_outputRNModel;
    private JList          m_inputRNList;
    private JList          m_outputRNList;
    private NodeDialog.DialogTable m_inputTable;
    private NodeDialog.DialogTable m_outputTable;
    private JTextField     m_helpTextField;
    private JTextField     m_largeIconTextField;
    private JTextField     m_smallIconTextField;

    /**
     * Sizes in pixels: the dialog's initial size, the width of the row-number header, and the
     * preferred widths of the name, port-number and tool-tip columns.
     */
    private static final int DIALOG_WIDTH               = 600;
    private static final int DIALOG_HEIGHT              = 450;
    private static final int ROW_HEADER_WIDTH           = 50;
    private static final int NAME_COLUMN_WIDTH          = 150;
    private static final int PORT_COLUMN_WIDTH          = 40;
    private static final int TOOLTIP_COLUMN_WIDTH       = 230;

    /**
     * Opens a top-level editor that has no parent dialog.
     */
    public CollapsedNodeDialog(CollapsedNodeArea area)
    {
        this(area, null);
    }

    public CollapsedNodeDialog(CollapsedNodeArea area, CollapsedNodeDialog parent)
    {
        // The title is the area's text with newlines stripped, followed by a localized suffix. For
        // example, "Group\nA" gives "GroupA" plus the suffix.
        super(MinerApp.getMainFrame(), area.getText().replaceAll("\n", "") +
              " " + MinerApp.getText("CollapsedNodeDialog_properties"));
        m_area = area;
        m_parent = parent;
        // Registration happens before init and in the same order in both vectors, so
        // alreadyViewing finds this dialog as soon as construction starts.
        g_cNodes.add(area);
        g_cDialogs.add(this);
        // Builds the tabs in this order: contents, which creates m_view and the dummy document,
        // then ports, then appearance.
        init();
        Dimension dim = new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT);
        this.setSize(dim);
        this.setLocationRelativeTo(MinerApp.getMainFrame());
        // The focus listener keeps g_view pointing at this dialog's canvas whenever its window
        // becomes focused.
        this.addWindowFocusListener(this);
        // Closing from the window frame goes through dispose, so canvas edits are still folded
        // back into the area. Table and appearance edits are applied only by OK through
        // saveResults.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });
    }

    /**
     * The tab pane takes all extra space (weighty 1, fill BOTH). The button row below keeps its
     * height, stretches horizontally and has a 10-pixel gap above it.
     */
    protected void init()
    {
        JTabbedPane tabPane = createTabPane();
        JPanel buttonsPanel = createBottomButtonPanel();

        Container container = getContentPane();
        container.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        container.add(tabPane, gbc);
        // The second grid row takes no extra height, so resizing the dialog only enlarges the
        // tabs.
        gbc.gridy++;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 0, 5, 0);
        container.add(buttonsPanel, gbc);
    }

    /**
     * The registries are cleared first so that g_view, if it held this canvas, can fall back to
     * the first remaining dialog's canvas, or to null when none remain. The canvas is then folded
     * back into the area, the window is released, and actions are refreshed after g_view has
     * changed.
     */
    public void dispose()
    {
        g_cNodes.remove(m_area);
        g_cDialogs.remove(this);
        // Only replaces g_view when it was this dialog's canvas; another focused dialog keeps its
        // own.
        if (g_view == m_view)
            g_view = g_cDialogs.size() > 0 ?
                    ((CollapsedNodeDialog)g_cDialogs.get(0)).m_view : null;
        // m_view.dispose runs updateCollapsedNodeArea, which rebuilds m_area's node, link and text
        // lists from the canvas and empties the dummy document.
        m_view.dispose();
        m_view = null;
        super.dispose();
        // Runs after g_view has been updated, so enabled states reflect the dialogs still open.
        AppAction.updateAllActions();
        m_area.addStateVisualCue();
    }

    /**
     * Any focus gain makes this canvas the current one, which getView returns and
     * copyFromCollection uses.
     */
    public void windowGainedFocus(WindowEvent e) {
        g_view = m_view;
    }

    public void windowLostFocus(WindowEvent e) {}

    /**
     * Returns null when no collapsed-node dialog is open.
     */
    public static WorksheetView getView() {
        return g_view;
    }

    /**
     * Finds the area in g_cNodes using Vector.indexOf, which compares with equals. If the area is
     * open, it focuses the dialog at the same index and returns true so the caller does not open a
     * second one. Returns false otherwise.
     */
    public static boolean alreadyViewing(CollapsedNodeArea area)
    {
        int index = g_cNodes.indexOf(area);
        if (index > -1) { // already open
            ((CollapsedNodeDialog)g_cDialogs.get(index)).requestFocus();
            return true;
        }
        return false;
    }

    /**
     * OK saves the tables and appearance fields and then disposes. Cancel only restores the area's
     * visual cue and disposes. Each hotkey text must be non-empty because its first character is
     * taken as the mnemonic.
     */
    protected JPanel createBottomButtonPanel()
    {
        // Create OK button.
        JButton okButton = new JButton(new AppAction(MinerApp.getText("NodeDialog_ok")) {
            // saveResults must run before dispose because it reads the tables and text fields that
            // dispose tears down.
            public void actionPerformed(ActionEvent e)
            {
                saveResults();
                dispose();
            }
        });
        okButton.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));

        // Create CANCEL button.
        AppAction cancelAction = new AppAction(MinerApp.getText("NodeDialog_cancel")) {
            // The same action is bound to the ESC key below, so it runs for both the button and
            // the key.
            public void actionPerformed(ActionEvent e)
            {
                m_area.addStateVisualCue();
                dispose();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        cancelButton.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));

        // Create HELP button.
        JButton helpButton = new JButton(new AppAction(MinerApp.getText("NodeDialog_help")) {
            public void actionPerformed(ActionEvent e)
            {
                m_area.showHelp();
            }
        });
        helpButton.setMnemonic(MinerApp.getText("NodeDialog_helpHotkey").charAt(0));

        // Hack - Make all the buttons the same size
        Dimension stdDim = cancelButton.getPreferredSize();
        okButton.setPreferredSize(stdDim);
        helpButton.setPreferredSize(stdDim);

        // Insert all the buttons into a panel
        JPanel buttonsPanel = new JPanel();
        // Leading glue pushes the buttons to the right edge, with 5-pixel struts between them.
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createHorizontalStrut(5));
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(Box.createHorizontalStrut(5));
        buttonsPanel.add(helpButton);

        // Add keyboard shortcut for cancelling the dialog.
        cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke("ESCAPE"),
                                JComponent.WHEN_IN_FOCUSED_WINDOW);
        return buttonsPanel;
    }

    /**
     * JTabbedPane.add(Component) titles each tab with the component's name, which each panel sets
     * through setName. The order is contents, ports, appearance.
     */
    protected JTabbedPane createTabPane()
    {
        JPanel contentsPanel   = createContentsPanel();
        JPanel portPanel       = createPortPanel();
        JPanel appearancePanel = createAppearancePanel();

        // Each panel factory also creates fields that later methods read: m_view, the table models
        // and lists, and the appearance text fields.
        JTabbedPane tabPane =new JTabbedPane(JTabbedPane.TOP);
        tabPane.add(contentsPanel);
        tabPane.add(portPanel);
        tabPane.add(appearancePanel);
        return tabPane;
    }

    /**
     * Builds the canvas tab. If the area has no document yet, a fresh WorksheetDocument is created
     * and the area is added to it first, so the view and dummy document have an actual document to
     * delegate to.
     */
    protected JPanel createContentsPanel()
    {
        com.dorvilix.miner.WorksheetDocument doc = m_area.getDoc();
        if (doc == null) {
            doc = new com.dorvilix.miner.WorksheetDocument(true);
            doc.addObjectAtHead(m_area);
        }
        // The DummyDocument constructor fills itself from m_area's nodes, text nodes and links, so
        // the canvas opens showing the grouped content.
        m_view = new CollapsedNodeView(new DummyDocument(true, doc, m_area), m_area);
        // Only the first dialog opened seeds g_view here; later dialogs take it over when they
        // gain focus.
        if (g_view == null)
            g_view = m_view;
        // Borrows a text field's border so the canvas is framed like an input area.
        m_view.setBorder(new JTextField().getBorder());

        JPanel contentsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5,5,5,5);
        contentsPanel.add(m_view, gbc);

        contentsPanel.setName(MinerApp.getText("CollapsedNodeDialog_contentsPanel"));
        return contentsPanel;
    }

    // We have overridden the accept method to display only directories and CHM,
    // HTM, and HTML files on this dialog.
    private class CHMFileFilter extends FileFilter
    {
        public static final String FILTER_EXTENSION = ".chm";
        public static final String FILTER_DESCRIPTION =
           "CHM Files (*.chm)";
        public CHMFileFilter() {
        }

        /**
         * Accepts directories and names ending with ".chm" exactly; the test is case-sensitive.
         * For example, "guide.chm" passes and "guide.CHM" does not.
         */
        public boolean accept(File file)
        {
            if (file.isDirectory() ||
                file.getName().endsWith(FILTER_EXTENSION)) {
                    return true;
            } else {
                return false;
            }
        }
        public String getDescription() {
            return CHMFileFilter.FILTER_DESCRIPTION;
        }
    }// end class CHMFileFilter

    private class HTMLFileFilter extends FileFilter
    {
        public static final String FILTER_EXTENSION = ".htm";
        public static final String FILTER_DESCRIPTION =
           "HTML Files (*.htm*)";
        public HTMLFileFilter() {
        }

        /**
         * Accepts directories and names containing ".htm" after the first character. For example,
         * "page.htm" and "page.html" pass, while a file named ".htm" (index 0) does not.
         */
        public boolean accept(File file)
        {
            if (file.isDirectory() ||
                file.getName().indexOf(FILTER_EXTENSION) > 0) {
                    return true;
            } else {
                return false;
            }
        }
        public String getDescription() {
            return HTMLFileFilter.FILTER_DESCRIPTION;
        }
    }// end class HTMLFileFilter

    /**
     * Opens a file chooser for the help file, limited to the CHM and HTML filters with CHM
     * preselected. It repeats until the user picks an existing file, which is written to the help
     * field, or cancels, which leaves the field unchanged.
     */
    private void onBrowseHelp()
    {
        String str = m_helpTextField.getText();
        // An empty field starts the search at the current working directory. Otherwise the typed
        // path is used, even when it no longer exists.
        File test = new File((str.length() == 0) ?
                             SplusSystem.getCwd().getAbsolutePath() : str);
        // Moves up to the nearest directory that exists. A path with no existing ancestor falls
        // back to the current working directory.
        while (test != null && test.exists() == false) {
            test = test.getParentFile();
        }
        // Reached when no ancestor of the typed path exists, for example a path on a missing
        // drive.
        if (test == null)
            test = SplusSystem.getCwd();

        WideFileChooser wfc = new WideFileChooser(test.getAbsolutePath());
        // Without the accept-all filter, the user can only choose between the two filters added
        // below.
        wfc.setAcceptAllFileFilterUsed(false);
        CHMFileFilter chmFF = new CHMFileFilter();
        wfc.addChoosableFileFilter(chmFF);
        wfc.addChoosableFileFilter(new HTMLFileFilter());
        wfc.setFileFilter(chmFF);

        // Begin the event loop for this modal dialog.
        int choice = wfc.showOpenDialog(this);
        // After a not-found message the chooser is shown again. Any result other than approve ends
        // the loop.
        while (choice == WideFileChooser.APPROVE_OPTION) {
            File selFile = wfc.getSelectedFile();
            String fullPath = selFile.getAbsolutePath();

            // A name without a dot gets the active filter's extension. For example, "guide"
            // becomes "guide.chm" under the CHM filter and "guide.htm" under the HTML filter. The
            // existence check below is made on the selected file itself, while the field receives
            // fullPath.
            if (selFile.getName().indexOf(".") == -1) { // Append the correct
                                                        // extension to the
                                                        // file if required.
                if (wfc.getFileFilter() instanceof CHMFileFilter) {
                    fullPath += CHMFileFilter.FILTER_EXTENSION;
                } else {
                    fullPath += HTMLFileFilter.FILTER_EXTENSION;
                }
            }
            // Writes the path and returns, which ends the loop.
            if (selFile.exists()) {
                m_helpTextField.setText(fullPath);
                return;
            } else {
                AcceleratorOptionPane.showOKDialog(this,
                    MinerApp.getText("CollapsedNodeDialog_helpError"));
            }
            choice = wfc.showOpenDialog(this);
        }
    }

    /**
     * Builds the appearance tab. The fields are prefilled from the area's helpFile, largeIcon and
     * smallIcon, with null shown as empty. Each label is tied to its field, so the label's
     * mnemonic moves focus to the field.
     */
    protected JPanel createAppearancePanel()
    {
        // Help button section
        JLabel helpLabel = new JLabel(MinerApp.getText("CollapsedNodeDialog_help"));
        // A null helpFile is shown as an empty string. saveResults skips empty text, so leaving
        // the field empty keeps the existing value.
        m_helpTextField = new JTextField(m_area.helpFile == null ? "" : m_area.helpFile);
        helpLabel.setDisplayedMnemonic(MinerApp.getText("CollapsedNodeDialog_helpHotkey").charAt(0));
        helpLabel.setLabelFor(m_helpTextField);

        JButton browse = new JButton(new AbstractAction(
                                     MinerApp.getText("CollapsedNodeDialog_browse")) {
            public void actionPerformed(ActionEvent e) {
                onBrowseHelp();
            }
        });
        browse.setMnemonic(MinerApp.getText("CollapsedNodeDialog_browseHotkey").charAt(0));

        // icon selection panel
        JLabel largeIconLabel = new JLabel(MinerApp.getText("SplusScriptDialog_largeIcon"));
        m_largeIconTextField = new JTextField(m_area.largeIcon == null ?
                                              "" : m_area.largeIcon);
        largeIconLabel.setDisplayedMnemonic(MinerApp.getText("SplusScriptDialog_largeIconHotkey").charAt(0));
        largeIconLabel.setLabelFor(m_largeIconTextField);

        JLabel smallIconLabel = new JLabel(MinerApp.getText("SplusScriptDialog_smallIcon"));
        m_smallIconTextField = new JTextField(m_area.smallIcon == null ?
                                              "" : m_area.smallIcon);
        smallIconLabel.setDisplayedMnemonic(MinerApp.getText("SplusScriptDialog_smallIconHotkey").charAt(0));
        smallIconLabel.setLabelFor(m_smallIconTextField);

        // Two rows of label and field. Labels keep their natural width (weightx 0), and fields
        // take the extra width with a 15-pixel left inset. The inset is reset to 0 before each
        // label.
        JPanel iconsPanel = new JPanel(new GridBagLayout());
        iconsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_iconsPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;	gbc.gridy = 0;
        gbc.weightx = 0.0;	gbc.weighty = 0.0;
        iconsPanel.add(largeIconLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0,15,0,0);
        iconsPanel.add(m_largeIconTextField, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(0,0,0,0);
        iconsPanel.add(smallIconLabel, gbc);
        gbc.gridx++;     gbc.weightx = 1.0;
        gbc.insets = new Insets(0,15,0,0);
        iconsPanel.add(m_smallIconTextField, gbc);

        // One row: label, stretching field, then the Browse button at its natural width. gridy 1
        // is the only row used, so it sits at the top.
        JPanel helpPanel = new JPanel(new GridBagLayout());
        helpPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("CollapsedNodeDialog_helpPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // A new GridBagConstraints is used, so the icon panel's settings do not carry over.
        gbc.gridx = 0;	gbc.gridy = 1;
        gbc.weightx = 0.0;
        helpPanel.add(helpLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0,15,0,0);
        helpPanel.add(m_helpTextField, gbc);
        gbc.gridx++;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(0,0,0,0);
        helpPanel.add(browse, gbc);

        // The icon panel keeps its height. The help panel gets weighty 1, so it takes the leftover
        // vertical space, but with horizontal fill it stays at its natural height, anchored
        // top-left.
        JPanel centerPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 1.0; gbc.weighty = 0.0;
        centerPanel.add(iconsPanel, gbc);
        gbc.gridy++;
        gbc.weighty = 1.0;
        centerPanel.add(helpPanel, gbc);

        JPanel displayInfoPanel = new JPanel(new BorderLayout());
        displayInfoPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        displayInfoPanel.add(centerPanel, BorderLayout.CENTER);

        displayInfoPanel.setName(MinerApp.getText("CollapsedNodeDialog_appearancePanel"));
        return displayInfoPanel;
    }

    /**
     * Builds the ports tab. createTableModels must run first because it creates the tables, models
     * and row-number lists that the buttons and createTablePanel use.
     */
    protected JPanel createPortPanel()
    {
        // Also fills both tables from the area's current ports, so the rows reflect the area as it
        // was when the dialog opened.
        createTableModels(m_area);

        // Define listeners for 'up' and 'down' buttons
        JButton inputUpButton = new JButton(new AppAction(MinerApp.getText("CollapsedNodeDialog_up"))
        {
            public void actionPerformed(ActionEvent e)
            {
                moveRow(true, true);
            }
        });
        inputUpButton.setMnemonic(
            MinerApp.getText("CollapsedNodeDialog_upHotkey").charAt(0));

        JButton inputDownButton = new JButton(new AppAction(MinerApp.getText("CollapsedNodeDialog_down"))
        {
            public void actionPerformed(ActionEvent e)
            {
                moveRow(true, false);
            }
        });
        inputDownButton.setMnemonic(
            MinerApp.getText("CollapsedNodeDialog_downHotkey").charAt(0));

        // Make sure 'up' and 'down' buttons are same size
        inputUpButton.setPreferredSize(inputDownButton.getPreferredSize());

        JButton outputUpButton = new JButton(new AppAction(
            MinerApp.getText("CollapsedNodeDialog_up"))
        {
            public void actionPerformed(ActionEvent e)
            {
                moveRow(false, true);
            }
        });
        outputUpButton.setMnemonic(
            MinerApp.getText("CollapsedNodeDialog_upHotkey2").charAt(0));

        JButton outputDownButton = new JButton(new AppAction(
            MinerApp.getText("CollapsedNodeDialog_down"))
        {
            public void actionPerformed(ActionEvent e)
            {
                moveRow(false, false);
            }
        });
        outputDownButton.setMnemonic(
            MinerApp.getText("CollapsedNodeDialog_downHotkey2").charAt(0));

        // Make sure 'up' and 'down' buttons are same size
        outputUpButton.setPreferredSize(outputDownButton.getPreferredSize());

        // Make sure all buttons have the same dimensions as the input
        // 'down' button
        Dimension stdDim = inputDownButton.getPreferredSize();
        // Final sizing pass: all four up and down buttons take the input Down button's preferred
        // size, which overrides the pairwise sizing above.
        inputUpButton.setPreferredSize(stdDim);
        outputUpButton.setPreferredSize(stdDim);
        outputDownButton.setPreferredSize(stdDim);

        // Each table is placed in its own scroll pane, with the row-number list as the row header
        // and its up and down buttons to the right.
        JPanel inputPanel = createTablePanel(
            MinerApp.getText("CollapsedNodeDialog_input"),
            m_inputTable, m_inputTableModel, m_inputRNModel, m_inputRNList,
            inputUpButton, inputDownButton);
        JPanel outputPanel = createTablePanel(
            MinerApp.getText("CollapsedNodeDialog_output"),
            m_outputTable, m_outputTableModel, m_outputRNModel, m_outputRNList,
            outputUpButton, outputDownButton);

        JPanel portPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        // Input and output panels each get half of the extra height and all of the width.
        gbc.weighty = 0.5;
        gbc.weightx = 1.0;
        gbc.gridy = 0;
        portPanel.add(inputPanel, gbc);
        gbc.gridy++;
        portPanel.add(outputPanel, gbc);

        portPanel.setName(MinerApp.getText("CollapsedNodeDialog_portPanel"));
        return portPanel;
    }

    // Method that moves the row up or down. 'input' is true if this method was
    // called from the input table, and false if called from the output table.
    // Similarly for 'up'.
    private void moveRow(boolean input, boolean up)
    {
        // Moves the selected row one step by removing it and reinserting it at the neighbouring
        // index. For example, with rows [A,B,C], C selected and up pressed: new_row is 1, removing
        // C gives [A,B], and inserting at 1 gives [A,C,B]. The row order is the port order that
        // saveResults writes back to the area.
        NodeDialog.DialogTable table = null;
        CNTableModel model = null;

        if (input) {
            table = m_inputTable;
            model = m_inputTableModel;
        }
        else {
            table = m_outputTable;
            model = m_outputTableModel;
        }
        // Returns -1 when no row is selected, which is rejected below.
        int row = table.getSelectedRow();

        // Make sure row is valid
        if (row < 0 || (up && row == 0) || (!up && row == table.getRowCount() - 1)) {
            // Also returns when moving the top row up or the bottom row down, so the insert index
            // always stays within 0..rowCount-1.
            return;
        }
        // The row object is kept before removal, so the same Port, with its edits, is reinserted.
        Port rowData = (Port)model.getRow(row);
        int new_row = up ? row - 1 : row + 1;
        // Each of these calls fires a whole-table change event, which redraws the table and may
        // clear the selection. The selection is therefore set again afterwards.
        model.removeRow(row);
        model.insertRowAt(rowData, new_row);

        table.setRowSelectionInterval(new_row, new_row);

        // Make sure the selected field is visible
        Rectangle val = table.getVisibleRect();
        // Keeps the current horizontal scroll position and moves the visible rectangle's top to
        // the moved row.
        val.y = table.getCellRect(new_row, table.getSelectedColumn(), true).y;
        table.scrollRectToVisible(val);
    }

    // Creates one of the panels for the Ports tab. This method is called twice:
    // once for the input panel on the top half, and once for the output panel on
    // the bottom.
    private JPanel createTablePanel(String panelTitle, JTable table,
                    CNTableModel model, RowNumberModel rnModel, JList rowNumbers,
                    JButton up, JButton down)
    {
        // Create row number header
        rowNumbers.setFixedCellWidth(ROW_HEADER_WIDTH);
        // The row-number cells have a fixed width of 50 and the table's row height (25, set in
        // createTableModels), so the numbers line up with the rows.
        rowNumbers.setFixedCellHeight(table.getRowHeight());
        rowNumbers.setCellRenderer(new NodeDialog.RowHeaderRenderer(table));
        rowNumbers.setOpaque(false);

        // Create scrollable panel, add table and row numbers.
        JScrollPane sp = new JScrollPane(table);
        // Disabled blank buttons fill the scroll pane's upper-left and lower-left corners beside
        // the row header.
        JButton ulCorner = new JButton();
        ulCorner.setEnabled(false);
        sp.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, ulCorner);
        JButton llCorner = new JButton();
        llCorner.setEnabled(false);
        sp.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, llCorner);
        sp.setRowHeaderView(rowNumbers);

        // Set some components
        java.awt.Insets none = new java.awt.Insets(3, 3, 3, 3);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(panelTitle),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = none;
        gbc.gridy = 0;	gbc.gridx = 0;
        gbc.weighty = 0.5;	gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(sp, gbc);
        // The scroll pane takes all horizontal slack; the up/down column keeps its natural width.
        gbc.gridx++;
        gbc.weightx = 0.0;
        panel.add(createUpDownPanel(up, down), gbc);
        return panel;
    }

    /**
     * Stacks the up button above the down button with a 5-pixel gap. Fill BOTH gives both buttons
     * the full column width.
     */
    private JPanel createUpDownPanel(JButton up, JButton down)
    {
        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridy = 0;
        // With fill BOTH, both buttons stretch to the column's width.
        gbc.weightx =1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,5,0);
        buttonsPanel.add(up, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(0,0,0,0);
        buttonsPanel.add(down, gbc);
        return buttonsPanel;
    }

    /**
     * Writes the dialog's state back to the area. The input and output port vectors are rebuilt in
     * table order, and each row's visibility and tool tip are stored in the port info keyed by the
     * represented port. Non-empty help and icon fields overwrite the area's values, and empty ones
     * leave them unchanged. It is also called from addOrRemoveNodeToCNADialog after new port rows
     * are added.
     */
    protected void saveResults()
    {
        int numInputRows = m_inputTableModel.getRowCount();
        int numOutputRows = m_outputTableModel.getRowCount();
        Vector inputPorts = m_area.getInputPorts();
        // The area's own vector is emptied in place and refilled below, so from here the table
        // rows decide which ports exist and in what order.
        inputPorts.removeAllElements();

        for (int row = 0; row < numInputRows; row++) {
            Port tablePortInfo = (Port)m_inputTableModel.getRow(row);

            // update port info according to table
            m_area.setPortInfoVisibleFeatures(tablePortInfo.port.getRepresentedPort(),
                        tablePortInfo.visible.booleanValue(), tablePortInfo.toolTip);

            // finally edit the collapsed node data
            inputPorts.add(tablePortInfo.port);
        }
        // The input side is laid out once its vector is complete; the output side follows the same
        // steps below.
        m_area.layoutPorts(true);

        Vector outputPorts = m_area.getOutputPorts();
        outputPorts.removeAllElements();

        for (int row = 0; row < numOutputRows; row++) {
            Port tablePortInfo = (Port)m_outputTableModel.getRow(row);

            // update port info according to table
            m_area.setPortInfoVisibleFeatures(tablePortInfo.port.getRepresentedPort(),
                        tablePortInfo.visible.booleanValue(), tablePortInfo.toolTip);
            outputPorts.add(tablePortInfo.port);
        }
        m_area.layoutPorts(false);

        // Unlike the icons, the help path is only stored; nothing is loaded here.
        String helpFileLocation = m_helpTextField.getText();
        if (helpFileLocation.length() > 0)
            m_area.helpFile = helpFileLocation;

        String largeIconName = m_largeIconTextField.getText();
        // The large icon image is reloaded right away from the area's large-icon name. The small
        // icon below is only stored.
        if (largeIconName.length() > 0) {
            m_area.largeIcon = largeIconName;
            m_area.loadIconImage(m_area.getLargeIconName(), false);
        }
        String smallIconName = m_smallIconTextField.getText();
        if (smallIconName.length() > 0) {
            m_area.smallIcon = smallIconName;
        }
    }

    //  PORT PANEL CODE
    /**
      * Creates and initializes the table models for the I/O ports.
      */
    protected void createTableModels(CollapsedNodeArea area)
    {
        // Both tables get the same setup: no auto-resize, so the column widths set below apply;
        // fixed column order; row selection; and a 25-pixel row height that createTablePanel later
        // copies to the row-number cells.
        m_inputTableModel = new CNTableModel();
        m_inputTable = new NodeDialog.DialogTable(m_inputTableModel);
        m_inputTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        m_inputTable.getTableHeader().setReorderingAllowed(false);
        m_inputTable.setRowSelectionAllowed(true);
        m_inputTable.setRowHeight(25);

        m_outputTableModel = new CNTableModel();
        m_outputTable = new NodeDialog.DialogTable(m_outputTableModel);
        m_outputTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        m_outputTable.getTableHeader().setReorderingAllowed(false);
        m_outputTable.setRowSelectionAllowed(true);
        m_outputTable.setRowHeight(25);

        // Port numbers (Integer) use the same left-justified renderer as the text columns.
        m_inputTable.setDefaultRenderer(String.class,
            new NodeDialog.LeftJustifiedStringRenderer());
        m_outputTable.setDefaultRenderer(String.class,
            new NodeDialog.LeftJustifiedStringRenderer());
        m_inputTable.setDefaultRenderer(Integer.class,
            new NodeDialog.LeftJustifiedStringRenderer());
        m_outputTable.setDefaultRenderer(Integer.class,
            new NodeDialog.LeftJustifiedStringRenderer());

        TableColumnModel inputCM = m_inputTable.getColumnModel();
        TableColumnModel outputCM = m_outputTable.getColumnModel();

        // This checkbox is the input table's column-0 editor and also the measure for the checkbox
        // column's preferred width.
        JCheckBox testWidth = new JCheckBox();
        inputCM.getColumn(0).setCellEditor(new DefaultCellEditor(testWidth));
        inputCM.getColumn(0).setCellRenderer(new BooleanRenderer());
        outputCM.getColumn(0).setCellEditor(
            new DefaultCellEditor(new JCheckBox()));
        outputCM.getColumn(0).setCellRenderer(new BooleanRenderer());

        //checkbox column
        inputCM.getColumn(0).setPreferredWidth(testWidth.getPreferredSize().width);
        outputCM.getColumn(0).setPreferredWidth(testWidth.getPreferredSize().width);

        inputCM.getColumn(1).setPreferredWidth(NAME_COLUMN_WIDTH);
        outputCM.getColumn(1).setPreferredWidth(NAME_COLUMN_WIDTH);
        inputCM.getColumn(2).setPreferredWidth(PORT_COLUMN_WIDTH);
        outputCM.getColumn(2).setPreferredWidth(PORT_COLUMN_WIDTH);
        inputCM.getColumn(3).setPreferredWidth(TOOLTIP_COLUMN_WIDTH);
        outputCM.getColumn(3).setPreferredWidth(TOOLTIP_COLUMN_WIDTH);

        Port rowData = null;

        // Each element is a CollapsedNodePort. Its represented port is the key for port info and
        // visibility.
        Vector ports = area.getInputPorts();
        for (int i = 0; i < ports.size(); i++) {
            CollapsedNodeArea.CollapsedNodePort cPort = (CollapsedNodeArea.CollapsedNodePort)ports.get(i);
            BaseNodePort port = cPort.getRepresentedPort();
            XTNetwork.PortInfo info = area.getPortInfo(port);
            boolean isVisible = area.getPortInfoVisibility(port);

            // Rows are made only for ports whose port info exists and whose node ID resolves to a
            // node in the area.
            if (info != null) {
               // The node ID is stored as a string. A non-numeric ID makes parseInt throw
               // NumberFormatException.
               ActivityNodeArea ana = area.findNodeByID(Integer.parseInt(info.nodeID));
               if (ana != null) {
                   String label = ana.getNodeModel().getLabelText();
                   // Uses the stored tool tip if there is one. Otherwise it generates one from the
                   // direction, node label and one-based port number; for example, portNum 0 is
                   // shown and passed as 1.
                   String toolTip = info.toolTip == null ?
                          cPort.formatToolTip(info.input, label, info.portNum + 1) :
                          info.toolTip;
                   rowData = new Port(cPort, label, new Integer(info.portNum + 1),
                            new Boolean(isVisible), toolTip);
                   m_inputTableModel.addRow(rowData);
               }
            }
        }
        // Output ports follow the same steps as input ports, including the skip when port info or
        // the node is missing.
        ports = area.getOutputPorts();
        for (int i = 0; i < ports.size(); i++)
        {
           CollapsedNodeArea.CollapsedNodePort cPort = (CollapsedNodeArea.CollapsedNodePort)ports.get(i);
           BaseNodePort port = cPort.getRepresentedPort();
           XTNetwork.PortInfo info = area.getPortInfo(port);
           boolean isVisible = area.getPortInfoVisibility(port);

           if (info != null) {
               ActivityNodeArea ana = area.findNodeByID(Integer.parseInt(info.nodeID));
               if (ana != null) {
                   String label = ana.getNodeModel().getLabelText();
                   String toolTip = info.toolTip == null ?
                          cPort.formatToolTip(info.input, label, info.portNum + 1) :
                          info.toolTip;
                   rowData = new Port(cPort, label, new Integer(info.portNum + 1),
                           new Boolean(isVisible), toolTip);
                   m_outputTableModel.addRow(rowData);
               }
           }
        }
        // Construct list models
        m_inputRNModel  = new RowNumberModel(m_inputTableModel);
        // The row-number models read their size live from the table models. The lists created here
        // are configured later in createTablePanel.
        m_outputRNModel = new RowNumberModel(m_outputTableModel);
        m_inputRNList =  new JList(m_inputRNModel);
        m_outputRNList =  new JList(m_outputRNModel);
    }


   /**
    * One table row. The public fields are written by CNTableModel.setValueAt as the user edits.
    * port refers back to the collapsed port the row describes, and portNum is the one-based number
    * shown in column 2.
    */
   private class Port
   {
    public Integer portNum;
    public String labelText;
    public Boolean visible;
    public String toolTip;
    public CollapsedNodeArea.CollapsedNodePort port;

    public Port(CollapsedNodeArea.CollapsedNodePort pt, String l, Integer p, Boolean v, String t)
    {
        portNum = p;
        labelText = l;
        port = pt;
        visible = v;
        toolTip = t;
    }
   }

   /**
    * Supplies one-based row numbers for the row header. Its size follows the table model's row
    * count, but it fires no change events of its own, so the list only shows new counts when
    * refreshed, as addPort does with updateUI.
    */
   private class RowNumberModel extends AbstractListModel
   {
       private CNTableModel m_model;

       public RowNumberModel(CNTableModel model)
       {
           m_model = model;
       }

       public int getSize()
       {
           return m_model.getRowCount();
       }
       public Object getElementAt(int index)
       {
           // For example, index 0 is shown as "1".
           return "" + (index+1);
       }
   }

   /**
    * TableModel over a Vector of Port rows. Every change (add, insert, remove, clear) sends a
    * whole-table TableModelEvent to each registered listener. setValueAt changes fields in place
    * and sends no event.
    */
   private class CNTableModel implements TableModel
   {
    /**
     * Column 0 is the visibility checkbox with a blank header. Columns 1 to 3 are the node label,
     * port number and tool tip. getColumnCount follows this array's length, 4.
     */
    private String[] tableColumnNames = {" ", //column 0
            MinerApp.getText("CollapsedNodeDialog_nodeName"), //column 1
            MinerApp.getText("CollapsedNodeDialog_port"),     //column 2
            MinerApp.getText("CollapsedNodeDialog_toolTip")}; //column 3

    /**
     * Row order here is the port order that saveResults writes to the area.
     */
    private Vector rowData = new Vector();

    /**
     * Listeners are kept by hand because this class implements TableModel directly rather than
     * extending a base model.
     */
    private Vector listeners = new Vector();

    public CNTableModel()
    {
        super();
    }

    public void addTableModelListener(TableModelListener l)
    {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l)
    {
        listeners.remove(l);
    }

    /**
     * These classes choose renderers and editors: column 0 uses the checkbox editor and renderer
     * set on it, and String and Integer columns use the left-justified default.
     */
    public Class getColumnClass(int column)
    {
       switch (column) {
          case 0: return Boolean.class;
          case 1: return String.class;
          case 2: return Integer.class;
          case 3: return String.class;
          default: return Object.class;
       }
    }

    public int getColumnCount()
    {
       return tableColumnNames.length;
    }

    /**
     * A column index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public String getColumnName(int col)
    {
       return tableColumnNames[col];
    }

    public int getRowCount()
    {
       return rowData.size();
    }

    /**
     * Returns the Port object itself, so changes made through it are visible in the table.
     */
    public Object getRow(int row)
    {
       return rowData.get(row);
    }

    /**
     * aValue is cast to the column's type. The table's editors deliver values matching
     * getColumnClass, for example a Boolean from the checkbox.
     */
    public void setValueAt(Object aValue,int row,int column)
    {
       Port port = (Port) rowData.elementAt(row);
       switch (column) {
          case 0 : port.visible = (Boolean) aValue;
                   break;
          case 1 : port.labelText = (String) aValue;
                   break;
          case 2: port.portNum = (Integer) aValue;
                   break;
          case 3: port.toolTip = (String) aValue;
                   break;
          default: break;
       }
    }

    /**
     * Returns the value of the given column for the port in the given row.
     */
    public Object getValueAt(int row, int column)
    {
       // elementAt throws ArrayIndexOutOfBoundsException for a row outside the vector.
       Port port = (Port) rowData.elementAt(row);
       switch (column) {
           case 0:
               return port.visible;
           case 1:
               return port.labelText;
           case 2:
               return port.portNum;
           case 3:
               return port.toolTip;
           default:
               return null;
       }
    }

    /**
     * Appends the row and notifies all listeners.
     */
    public void addRow(Port row)
    {
       rowData.add(row);
       fireTableChanged(new TableModelEvent(this));
    }

    /**
     * rowNum may equal the row count, which appends. moveRow relies on this when moving a row to
     * the bottom.
     */
    public void insertRowAt(Port row, int rowNum)
    {
       rowData.insertElementAt(row, rowNum);
       fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Removing shifts later rows up by one.
     */
    public void removeRow(int row)
    {
       rowData.remove(row);
       fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Removes every row and sends one change event.
     */
    public void clearTable()
    {
       rowData.removeAllElements();
       fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Tool tips are always editable. The other columns are editable only while the represented
     * port has no link leaving this node. BooleanRenderer uses the same check to enable or grey
     * out the checkbox.
     */
    public boolean isCellEditable(int row,int col)
    {
       if (col == 3)
          return true; // toolTip is always editable
       // Runs isExternallyLinked for each check, so the result follows the current links rather
       // than a cached value.
       Port port  = (Port) rowData.get(row);
       return !isExternallyLinked(port.port.getRepresentedPort());
    }

    /**
     * Public so CollapsedNodeView can force a refresh after changing rows.
     */
    public void fireTableChanged(TableModelEvent e)
    {
        for(int i=0;i<listeners.size();i++){
            ((TableModelListener) listeners.get(i)).tableChanged(e);
        }
    }
   } // end of CNTableModel class

   // Returns true if a link on the collapsed port representing "port" leads
   // outside this collapsed node, also checking the enclosing dialog's node.
   private boolean isExternallyLinked(JGoPort port)
   {
       // Looks on the input side when the port accepts incoming links (isValidDestination),
       // otherwise on the output side. It finds the collapsed port that represents the given port;
       // if none does, the result is false.
       JGoPort testPort = null;
       Vector ports = port.isValidDestination() ? m_area.getInputPorts() :
                                                  m_area.getOutputPorts();

       for (int i = 0; i < ports.size(); i++) {
           CollapsedNodeArea.CollapsedNodePort cnp = (CollapsedNodeArea.CollapsedNodePort)ports.get(i);
           if (cnp.getRepresentedPort() == port) {
               testPort = (JGoPort)cnp;
               break;
           }
       }
       if (testPort == null) return false;

       // A link counts as external when it is not among the area's internal links. The position is
       // advanced before the test so the walk continues correctly.
       JGoListPosition pos = testPort.getFirstLinkPos();
       while (pos != null) {
           JGoLink link = testPort.getLinkAtPos(pos);
           pos = testPort.getNextLinkPos(pos);
           if (!m_area.links.contains(link))
               return true;
       }
       // When this area is one of the parent dialog's nodes, the same represented port is checked
       // from the parent's side. This finds links that leave the outer collapsed node too.
       if (m_parent != null && m_parent.m_area.nodes.contains(m_area))
        return m_parent.isExternallyLinked(port);

       return false;
   }

   private class BooleanRenderer implements TableCellRenderer
   {
       /**
        * One checkbox instance is reused for every cell in the column.
        */
       private JCheckBox rend = new JCheckBox();

       public BooleanRenderer()
       {
           super();
       }

       public Component getTableCellRendererComponent(JTable table,Object value,
                 boolean isSelected,boolean hasFocus,int row,int column)
       {
           // The checkbox is centred and shows the cell's value. It is disabled when the model
           // reports the cell as not editable, so externally linked ports appear greyed.
           if(value!=null && value instanceof Boolean) {
               rend.setSelected(((Boolean) value).booleanValue());
               rend.setHorizontalAlignment(SwingConstants.CENTER);
               rend.setEnabled(table.getModel().isCellEditable(row,column));
               return rend;
           }
           return null;
       }
   }

   /**
    * Editable canvas over the DummyDocument, and the hook where node additions, pastes, deletions
    * and new links are turned into port-table changes and dirty flags for the dummy and actual
    * documents.
    */
   private class CollapsedNodeView extends com.dorvilix.miner.WorksheetView
   {
       private com.dorvilix.miner.WorksheetDocument m_actualDoc;
       private DummyDocument m_dummyDoc;
       private CollapsedNodeArea m_area;

       /**
        * m_actualDoc is taken from the area, so the area must already belong to a document.
        * createContentsPanel ensures this.
        */
       public CollapsedNodeView(DummyDocument doc, CollapsedNodeArea area) {
           super(doc);
           m_area = area;
           m_dummyDoc = doc;
           m_actualDoc = area.getDoc();

           // initialize the view around the collapsed node area
           Rectangle rect = null;
           // Builds a rectangle from the bounds of the top-level objects, skipping child parts,
           // and scrolls it into view so the grouped nodes are shown when the dialog opens.
           // Nothing is scrolled when the document is empty.
           JGoListPosition pos = m_dummyDoc.getFirstObjectPos();
           while (pos != null) {
               JGoObject obj = m_dummyDoc.getObjectAtPos(pos);
               pos = m_dummyDoc.getNextObjectPos(pos);
               // Child objects such as ports and labels are skipped; only whole top-level objects
               // set the rectangle.
               if (obj.isTopLevel() == false) continue;
               if (rect == null) rect = new Rectangle(obj.getBoundingRect());
               else if (obj.isTopLevel()) {
                   Rectangle tRect = obj.getBoundingRect();
                   int tBotLeftX = tRect.x + tRect.width;
                   int tBotLeftY = tRect.y + tRect.height;
                   if (rect.x > tRect.x) rect.x = tRect.x;
                   if (rect.y > tRect.y) rect.y = tRect.y;
                   rect.width = tBotLeftX - rect.x;
                   rect.height = tBotLeftY - rect.y;
               }
           }
           if (rect != null) scrollRectToVisible(rect);
       }

       /**
        * Called from the dialog's dispose. It moves the canvas contents back into the collapsed
        * node and leaves the dummy document empty.
        */
       public void dispose() {
           m_dummyDoc.updateCollapsedNodeArea();
       }

       // special case: double-clicking of nested collapsed node
       void editCollapsed(CollapsedNodeArea cnode)
       {
           // Opens a child dialog for a nested collapsed node, with this dialog as parent, unless
           // that node is already open; in that case the existing dialog is focused.
           if (CollapsedNodeDialog.alreadyViewing(cnode))
               return;
           CollapsedNodeDialog dialog = new CollapsedNodeDialog(cnode, CollapsedNodeDialog.this);
           dialog.show();
       }

       /**
        * On Delete, the selection is filtered before the base view deletes it. Nodes with any port
        * that has port info and a link leaving the node are deselected and kept. The ports of the
        * other selected nodes are removed from the tables and port lists. Every key, Delete or
        * not, then goes to the base handler.
        */
       public void onKeyEvent(java.awt.event.KeyEvent evt)
       {
           // Collects the nodes that must stay. A node is added at most once.
           Vector cannotDeleteList = new Vector();
           if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE) {
               JGoSelection sel = getSelection();
               JGoListPosition pos = sel.getFirstObjectPos();
               while (pos != null) {
                   JGoObject obj = sel.getObjectAtPos(pos);
                   pos = sel.getNextObjectPos(pos);
                   // Only whole node objects are checked; links, text nodes and child parts are
                   // skipped.
                   if (obj.isTopLevel() == false ||
                       (obj instanceof BaseNodeArea) == false) continue;
                   BaseNodeArea bna = (BaseNodeArea)obj;
                   // Pass 0 covers input ports and pass 1 output ports.
                   for (int o = 0; o < 2; o++) {
                        Vector ports = o == 0 ? bna.getInputPorts() : bna.getOutputPorts();
                        for (int i = 0; i < ports.size(); i++) {
                             BaseNodePort port = (BaseNodePort)ports.get(i);
                             // A nested collapsed node exposes collapsed ports; the inner
                             // represented port is used because port info is keyed by it.
                             if (port instanceof CollapsedNodeArea.CollapsedNodePort)
                                 port = ((CollapsedNodeArea.CollapsedNodePort)port).getRepresentedPort();
                             // Ports with no port info entry are ignored.
                             if (m_area.portInfo.get(port) != null) {
                                 XTNetwork.PortInfo pi = m_area.getPortInfo(port);
                                 if (pi != null &&
                                     isExternallyLinked(port) &&
                                     !cannotDeleteList.contains(bna))
                                     cannotDeleteList.add(bna);
                             }
                        }
                   }
               }
               // Deselecting these nodes keeps them out of the base view's delete.
               for (int i = 0; i < cannotDeleteList.size(); i++) {
                    JGoObject obj = (JGoObject)cannotDeleteList.get(i);
                    sel.toggleSelection(obj);
               }
               // Second pass over the remaining selection: each node's ports are removed from the
               // collapsed node before the base handler deletes the node itself.
               pos = sel.getFirstObjectPos();
               while (pos != null) {
                    JGoObject obj = sel.getObjectAtPos(pos);
                    pos = sel.getNextObjectPos(pos);
                    if (obj.isTopLevel() == false ||
                        (obj instanceof BaseNodeArea) == false) continue;
                    BaseNodeArea bna = (BaseNodeArea)obj;
                    addOrRemoveNodeToCNADialog(bna, false);
               }
           }
           // Runs the base handling after the port bookkeeping, so the node deletions happen only
           // after their ports are gone.
           super.onKeyEvent(evt);
           // The message is shown after the deletion, only when at least one node was kept.
           if (cannotDeleteList.size() > 0) {
               AcceleratorOptionPane.showOKDialog(CollapsedNodeDialog.this, "Cannot delete externally linked nodes");
           }
           AppAction.updateAllActions();
           repaint();
       }

       /**
        * Each mouse handler defers to the base view and then refreshes action enabled states,
        * because clicks can change the selection.
        */
       public boolean doMouseUp(int modifiers, Point dc, Point vc) {
           boolean ret = super.doMouseUp(modifiers, dc, vc);
           com.dorvilix.miner.AppAction.updateAllActions();
           return ret;
       }
       public boolean doMouseDown(int modifiers, Point dc, Point vc) {
           boolean ret = super.doMouseDown(modifiers, dc, vc);
           com.dorvilix.miner.AppAction.updateAllActions();
           return ret;
       }
       public boolean doMouseClick(int modifiers, Point dc, Point vc) {
           boolean ret = super.doMouseClick(modifiers, dc, vc);
           com.dorvilix.miner.AppAction.updateAllActions();
           return ret;
       }
       /**
        * Any node added to the canvas marks the dummy and actual networks dirty, and its ports are
        * added as new rows.
        */
       protected void addObjectToDoc(JGoObject object, JGoDocument doc, boolean head) {
           super.addObjectToDoc(object, doc, head);
           m_dummyDoc.setEngineNetworkDirty();

           if (object instanceof BaseNodeArea) {
               addOrRemoveNodeToCNADialog((BaseNodeArea)object, true);
           }
       }
       /**
        * A new link changes the network, so both documents are marked dirty.
        */
       public void newLink(JGoPort from,JGoPort to) {
           super.newLink(from, to);
           m_dummyDoc.setEngineNetworkDirty();
       }

       /**
        * Adds or removes one node's ports in the collapsed node. The current port info entries are
        * counted by direction, and these counts start the running numbers passed to addPort. For
        * example, with 3 input entries, a new node's first input gets 3 and its second gets 4. On
        * add, the node is also registered in the area, the area listens to it, and saveResults
        * pushes the tables back. On remove, the node is dropped from the area's nodes.
        */
       private void addOrRemoveNodeToCNADialog(BaseNodeArea area, boolean add)
       {
           Iterator iter = m_area.portInfo.values().iterator();
           int inputPorts = 0, outputPorts = 0;
           while (iter.hasNext()) {
                  XTNetwork.PortInfo pi = (XTNetwork.PortInfo)iter.next();
                  if (pi.input == true)
                      inputPorts++;
                  else
                      outputPorts++;
           }
           // The node's numeric ID is stored as a string, the form in which port info keeps node
           // IDs.
           String areaID = Integer.toString(area.getID());
           // Activity nodes use their model's label. Any other node is treated as a collapsed node
           // and uses its text with newlines stripped.
           String label = area instanceof ActivityNodeArea ?
                          ((ActivityNodeArea)area).getNodeModel().getLabelText() :
                          ((CollapsedNodeArea)area).getText().replaceAll("\n", "");
           // i is the port's index on its own node and is passed as origPortNum; rows display it
           // one-based.
           for (int i = 0; i < area.getInputPorts().size(); i++) {
                BaseNodePort port = (BaseNodePort)area.getInputPorts().get(i);
                if (port instanceof CollapsedNodeArea.CollapsedNodePort)
                    port = ((CollapsedNodeArea.CollapsedNodePort)port).getRepresentedPort();
                if (add) {
                    addPort(port, inputPorts++, areaID, label, i);
                }
                else {
                    removePort(port);
                }
           }
           for (int i = 0; i < area.getOutputPorts().size(); i++) {
                BaseNodePort port = (BaseNodePort)area.getOutputPorts().get(i);
                if (port instanceof CollapsedNodeArea.CollapsedNodePort)
                    port = ((CollapsedNodeArea.CollapsedNodePort)port).getRepresentedPort();
                if (add) {
                    addPort(port, outputPorts++, areaID, label, i);
                }
                else {
                    removePort(port);
                }
           }
           if (add) {
               // Registers the node with the collapsed area and makes the area listen to it, for
               // both node kinds.
               m_area.addNode(area);
               if (area instanceof ActivityNodeArea) {
                   ((ActivityNodeArea)area).getNodeModel().addChangeListener(m_area);
               }
               else if (area instanceof CollapsedNodeArea) {
                   ((CollapsedNodeArea)area).addChangeListener(m_area);
               }
               // Writes the updated tables, with the new rows, back into the area's port vectors.
               saveResults();
           }
           else {
               // Removes only the node entry. Links and text nodes are rebuilt from the canvas by
               // updateCollapsedNodeArea.
               m_area.nodes.remove(area);
           }
       }

       private void addPort(BaseNodePort bnp, int portNum, String ID, String label, int origPortNum)
       {
           // The port's direction chooses the port list, table model and row-number list to
           // update.
           boolean input = bnp.isInput();
           Vector portList = input ? m_area.getInputPorts() : m_area.getOutputPorts();
           CNTableModel model = input ? m_inputTableModel : m_outputTableModel;
           JList list = input ? m_inputRNList : m_outputRNList;

           CollapsedNodeArea.CollapsedNodePort cPort =
               new CollapsedNodeArea.CollapsedNodePort(bnp, m_area);
           // Creates the port info entry for bnp. The getPortInfo call below relies on this entry
           // existing.
           m_area.addCollapsedPort(bnp, input, false, ID, null, origPortNum);

           portList.add(cPort);
           // The new row starts visible, with the stored tool tip or a generated one that uses
           // origPortNum + 1.
           XTNetwork.PortInfo info = m_area.getPortInfo(bnp);
           String toolTip = info.toolTip == null ?
                          cPort.formatToolTip(info.input, label, origPortNum + 1) :
                          info.toolTip;
           Port rowData = new Port(cPort, label, new Integer(origPortNum + 1),
                               new Boolean(true), toolTip);
           // addRow already notifies listeners. The extra event and updateUI also refresh the
           // row-number list, whose model sends no events.
           model.addRow(rowData);
           model.fireTableChanged(new TableModelEvent(model));
           list.updateUI();
       }

       /**
        * Removes one port from the collapsed node: its port info entry, the first collapsed port
        * representing it, that port's table row, and its figure on the area. Ports without a port
        * info entry are ignored, so repeated calls do nothing.
        */
       private void removePort(BaseNodePort bnp)
       {
           if (m_area.portInfo.get(bnp) == null)
               return;
           XTNetwork.PortInfo pi = m_area.getPortInfo(bnp);
           if (pi != null) {
               boolean input = bnp.isInput();
               Vector portList = input ? m_area.getInputPorts() : m_area.getOutputPorts();
               CNTableModel model = input ? m_inputTableModel : m_outputTableModel;
               JTable table = input ? m_inputTable : m_outputTable;
               // The port info entry is dropped first, before the list, table and figure are
               // cleaned up.
               m_area.portInfo.remove(bnp);

               // Walks the port list without advancing on a hit; only the first collapsed port
               // representing bnp is removed, then the loop breaks. The table row holding that
               // collapsed port is removed from the table model.
               for (int i = 0; i < portList.size(); ) {
                    CollapsedNodeArea.CollapsedNodePort cnp =
                                (CollapsedNodeArea.CollapsedNodePort)portList.get(i);
                    if (cnp.getRepresentedPort() != bnp) {
                        i++;
                        continue;
                    }
                    portList.remove(i);
                    for (int r = 0; r < model.getRowCount(); r++) {
                        if (((Port)model.getRow(r)).port == cnp) {
                            model.removeRow(r);
                            break;
                        }
                    }
                    // The figure is removed and that side laid out again only if the collapsed
                    // port is still on the area.
                    JGoListPosition pos = m_area.findObject(cnp);
                    if (pos != null) {
                        m_area.removeObject(cnp);
                        m_area.layoutPorts(input);
                    }
                    break;
            }

            // Refreshes the table even when no collapsed port matched.
            model.fireTableChanged(new TableModelEvent(model));
            table.updateUI();
          }
       }

   } // End of class CollapsedNodeView

   /**
    * Temporary document holding the collapsed node's content while the dialog is open. Node IDs,
    * worksheet ID, flat node lookup, and the dirty and modified flags go to the actual document,
    * so edits made here register on the worksheet. createUncollapsedDocument fills it and
    * updateCollapsedNodeArea empties it back into the area.
    */
   public class DummyDocument extends com.dorvilix.miner.WorksheetDocument
   {
       /**
        * The worksheet document that contains the collapsed node.
        */
       com.dorvilix.miner.WorksheetDocument m_actualDoc;
       CollapsedNodeArea m_cna;
       /**
        * True only while the constructor fills the document. addToArea does nothing while it is
        * set.
        */
       boolean m_initializing;

       public DummyDocument(boolean init,
               com.dorvilix.miner.WorksheetDocument doc, CollapsedNodeArea cna)
       {
           super(init);
           m_actualDoc = doc;
           m_cna = cna;

           // create the uncollapsed document as a set of dummy nodes
           m_initializing = true;
           createUncollapsedDocument();
           m_initializing = false;
       }

       /**
        * IDs come from the actual document, so nodes created in the dialog do not reuse IDs from
        * the rest of the worksheet.
        */
       public int getNextNodeID() {
           return m_actualDoc.getNextNodeID();
       }

       public String getWorksheetID()
       {
           return m_actualDoc.getWorksheetID();
       }
       /**
        * Marks both this document and the actual one dirty, so the worksheet knows its network
        * changed.
        */
       public void setEngineNetworkDirty()
       {
           super.setEngineNetworkDirty();
           m_actualDoc.setEngineNetworkDirty();
       }
       public void resetEngineNetworkDirty()
       {
           super.resetEngineNetworkDirty();
           m_actualDoc.resetEngineNetworkDirty();
       }
       public void setModified(boolean mod)
       {
           super.setModified(mod);
           // This delegate alone checks m_actualDoc for null, so a call made before the
           // constructor assigns it only affects this document.
           if (m_actualDoc != null) m_actualDoc.setModified(mod);
       }
       public BaseNodeArea findFlatNodeByID(int id)
       {
           return m_actualDoc.findFlatNodeByID(id);
       }
       public com.dorvilix.miner.XTNetwork createNetwork() throws Exception
       {
           // When nothing was edited in the dialog, the actual document's network is used
           // directly. Otherwise the edits are folded into the collapsed node first, the network
           // is built, and the dummy document is refilled, also when building fails, because
           // updateCollapsedNodeArea empties it.
           if (isEngineNetworkDirty() == false)
               return m_actualDoc.createNetwork();

           // update collapsed node area from modified dummy nodes
           updateCollapsedNodeArea();
           try {
               return m_actualDoc.createNetwork();
           } finally {
               createUncollapsedDocument();
           }
       }

       // logic for new nodes added to dummy nodes
       public JGoCopyEnvironment copyFromCollection(JGoObjectSimpleCollection coll,
                              Point offset, JGoCopyEnvironment map)
       {
           // After the base copy, the documents are marked dirty. Each copied top-level node,
           // looked up in the copy map by its original, gets its ports added through g_view, the
           // canvas of the focused dialog.
           JGoCopyEnvironment env = super.copyFromCollection(coll, offset, map);
           setEngineNetworkDirty();
           // A selection may hold several objects; only top-level nodes are handled.
           if (coll instanceof JGoSelection) {
               JGoListPosition pos = coll.getFirstObjectPos();
               while (pos != null) {
                   JGoObject obj = coll.getObjectAtPos(pos);
                   pos = coll.getNextObjectPos(pos);
                   if (obj.isTopLevel() == false ||
                       (obj instanceof BaseNodeArea) == false) continue;
                   g_view.addOrRemoveNodeToCNADialog((BaseNodeArea)env.get(obj), true);
               }
           }
           else if (coll instanceof BaseNodeArea) {
               // A single node copied on its own is handled the same way.
               g_view.addOrRemoveNodeToCNADialog((BaseNodeArea)env.get(coll), true);
           }
           return env;
       }

       // update collapsed node area from modified dummy nodes
       public void updateCollapsedNodeArea()
       {
           // Both documents are put in a collapse transaction and their earlier flags are saved;
           // the flags are restored afterwards, in the reverse order.
           boolean isActualCollapsing = m_actualDoc.isCollapsing();
           m_actualDoc.setCollapseTransaction(true);
           boolean isCollapsing = isCollapsing();
           setCollapseTransaction(true);

           // The area's four lists are cleared and rebuilt from whatever the canvas now holds, so
           // additions and deletions made in the dialog replace the old content.
           m_cna.nodes.removeAllElements();
           m_cna.links.removeAllElements();
           m_cna.textNodes.removeAllElements();
           m_cna.modelLinks.removeAllElements();
           // addToArea sorts each object by type into the area's lists.
           JGoListPosition pos = getFirstObjectPos();
           while (pos != null) {
               JGoObject obj = getObjectAtPos(pos);
               pos = getNextObjectPos(pos);
               addToArea(obj);
           }
           // Empties the dummy document. Its objects are kept only in the area's lists until
           // createUncollapsedDocument refills it.
           getFirstLayer().removeAll();

           setCollapseTransaction(isCollapsing);
           m_actualDoc.setCollapseTransaction(isActualCollapsing);
       }

       // create the uncollapsed document as a set of dummy nodes
       public void createUncollapsedDocument()
       {
           // The collapse-transaction flags are saved and restored as in updateCollapsedNodeArea.
           boolean isActualCollapsing = m_actualDoc.isCollapsing();
           m_actualDoc.setCollapseTransaction(true);
           boolean isCollapsing = isCollapsing();
           setCollapseTransaction(true);

           // Used as a set of nodes whose models implement PMMLImportable or PMMLExportable.
           HashMap modMap = new HashMap();
           Vector nodeList = m_cna.nodes;
           // Nodes are added by reference, and their models (or, for collapsed nodes, the nodes
           // themselves) are pointed at this document. addToArea points them back at the actual
           // document.
           for (int i = 0; i < nodeList.size(); i++) {
                JGoObject obj = (JGoObject)nodeList.get(i);
                addObjectAtTail(obj);
                if (obj instanceof ActivityNodeArea) {
                   ActivityNodeModel anm = ((ActivityNodeArea)obj).getNodeModel();
                   if ((anm instanceof PMMLImportable) || (anm instanceof PMMLExportable))
                       modMap.put(obj, obj);
                   anm.setDocument(this);
               } else {
                   ((CollapsedNodeArea)obj).setDocument(this);
               }
           }
           // Text nodes are added as they are, with no document change.
           Vector textList = m_cna.textNodes;
           for (int i = 0; i < textList.size(); i++) {
                JGoObject obj = (JGoObject)textList.get(i);
                addObjectAtTail(obj);
           }
           // Links are replaced by new links between the same ports with the same orthogonal
           // setting. The area's list is updated to hold the new objects, so a later
           // updateCollapsedNodeArea stores the links that are actually on the canvas.
           Vector linkList = m_cna.links;
           for (int i = 0; i < linkList.size(); i++) {
                JGoLink obj = (JGoLink)linkList.get(i);
                // Any link that is neither a BaseLink nor a CollapsedLink is added unchanged.
                if (obj instanceof com.dorvilix.miner.BaseLink) {
                    JGoLink l = newLink(obj.getFromPort(), obj.getToPort(), true);
                    l.setOrthogonal(obj.isOrthogonal());
                    obj = l;
                }
                else if (obj instanceof com.dorvilix.miner.CollapsedLink) {
                    JGoLink l = newCollapsedLink((com.dorvilix.miner.CollapsedLink)obj);
                    l.setOrthogonal(obj.isOrthogonal());
                    obj = l;
                }
                addObjectAtHead(obj);
                linkList.set(i, obj);
           }
           Vector modelLinkList = m_cna.modelLinks;
           for (int i = 0; i < modelLinkList.size(); i++) {
                PredictorLink p1 =
                    (PredictorLink)modelLinkList.get(i);
                // A predictor link is made visible only when both end nodes are in modMap, that
                // is, both have PMML-capable models. Otherwise it is added hidden.
                boolean isInvisible = (modMap.get(p1.getToNode()) == null ||
                                      modMap.get(p1.getFromNode()) == null);
                // Recreated from the end nodes' IDs in this document; the area's list takes the
                // new link.
                PredictorLink p2 = PredictorLink.newPredictionLink(p1.getFromNode().getID(),
                            p1.getToNode().getID(), this);
                p2.setVisible(!isInvisible);
                p2.setOrthogonal(p1.isOrthogonal());
                addObjectAtHead(p2);
                modelLinkList.set(i, p2);
           }

           setCollapseTransaction(isCollapsing);
           m_actualDoc.setCollapseTransaction(isActualCollapsing);
       }

       /**
        * Sorts one object from the dummy document into the collapsed node's lists and points nodes
        * back at the actual document. Objects of any other type are not recorded in the area.
        */
       private void addToArea(JGoObject obj)
       {
           // Does nothing while the constructor is filling the document.
           if (m_initializing) return;
           // Shows the object again, including predictor links that createUncollapsedDocument
           // added hidden.
           obj.setVisible(true);
           if (obj instanceof BaseNodeArea) {
               m_cna.addNode((BaseNodeArea)obj);
               if (obj instanceof ActivityNodeArea)
                   ((ActivityNodeArea)obj).getNodeModel().setDocument(m_actualDoc);
               else if (obj instanceof CollapsedNodeArea)
                   ((CollapsedNodeArea)obj).setDocument(m_actualDoc);
           }
           else if (obj instanceof MinerTextNode) {
               m_cna.textNodes.add(obj);
           }
           else if (obj instanceof PredictorLink) {
               // PredictorLink is tested before BaseLink, so a predictor link is never stored as
               // an internal link even if it is also a BaseLink.
               m_cna.addPredictorLink((PredictorLink)obj);
           }
           else if (obj instanceof com.dorvilix.miner.BaseLink) {
               m_cna.addInternalLink((com.dorvilix.miner.BaseLink)obj);
           }
       }
   } //End of class DummyDocument
}
