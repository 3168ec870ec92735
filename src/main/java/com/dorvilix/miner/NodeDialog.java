package com.dorvilix.miner;

import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Base class of the node property dialogs.
 * 
 * The dialog is built once, in the constructor: createActions() first (the panels use the
 * actions), then createOptionsPanel() as the first tab, the panels of createOtherTabs() as further
 * tabs, and last the node tab: createNodePanel(), the rows-per-chunk choice and, when
 * displaySeedPanel() says so, the random seed choice; or, in its place, the panel of
 * createAdvancedPanel() when it gives one (the worksheet and global properties dialogs). Subclasses are singletons that are shown again and again on
 * different nodes: show(model) remembers the node, calls restoreProperties() and makes the dialog
 * visible. OK calls saveProperties(), which writes into the node's XTProps; a DialogException
 * keeps the dialog open.
 */
public class NodeDialog extends JDialog {

	/**
	 * Node property holding the rows per chunk of this node; when it is missing the worksheet's
	 * value is used (EngineNetworkManager.getMaxRowsPerBlock).
	 */
	private static final String ROWS_TO_CHUNK_PROPERTY = "rowsToChunk";

	/**
	 * Node properties of the random seed, as read by EngineNode.getRandomSeedFromProps.
	 */
	private static final String RANDOM_SEED_PROPERTY = "randomSeed";
	private static final String RANDOM_SEED_VALUE_PROPERTY = "randomSeedValue";
	/**
	 * The two values of randomSeed.
	 */
	private static final String ENTER_SEED = "enterSeed";
	private static final String NEW_SEED_EVERY_TIME = "newSeedEveryTime";

	/**
	 * True when the last dialog shown was closed without OK.
	 */
	private static boolean g_dialogCancelled = false;

	private ActivityNodeModel m_nodeModel = null;
	// Copy of the node's properties taken when the dialog was shown, for postDialogEqualityCheck.
	private XTProps m_oldProps = null;

	protected JTabbedPane tabbedPane;
	protected AbstractAction okAction;
	protected AbstractAction cancelAction;
	protected AbstractAction applyAction;
	protected AbstractAction helpAction;

	protected JTextField chunkTextField;
	protected JRadioButton[] chunkButtons;
	protected SeedPanel seedPanel;

	private AbstractAction m_addAction;
	private JButton m_okButton;
	private JButton m_cancelButton;
	private JButton m_applyButton;
	private JButton m_addButton;
	private JButton m_helpButton;

	/**
	 * Builds the whole dialog. Apply and Add are hidden until a caller shows them.
	 */
	public NodeDialog() {
		super(MinerApp.getMainFrame());
		// The close box goes through the window listener below instead, so it acts as Cancel.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Closing the window counts as Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

		// The create methods are overridden by subclasses and run from this constructor, before a
		// subclass's own field initializers, so they must not rely on fields set there. Actions
		// come first because panels and buttons use them.
		createActions();

		tabbedPane = new JTabbedPane();
		JPanel optionsPanel = createOptionsPanel();
		if (optionsPanel != null) {
			String title = optionsPanel.getName();
			if (title == null) title = MinerApp.getText("NodeDialog_properties");
			tabbedPane.addTab(title, optionsPanel);
		}
		// Extra tabs are titled with the name of their panel.
		Vector otherTabs = createOtherTabs();
		if (otherTabs != null) {
			for (int i = 0; i < otherTabs.size(); i++) {
				Component comp = (Component) otherTabs.get(i);
				tabbedPane.addTab(comp.getName(), comp);
			}
		}
		// With an advanced panel there is no node tab, so chunkButtons, chunkTextField and
		// seedPanel stay null and such a dialog must not call the base restoreProperties or
		// saveProperties.
		JPanel advancedPanel = createAdvancedPanel();
		if (advancedPanel != null)
			tabbedPane.addTab(MinerApp.getText("NodeDialog_advanced"), advancedPanel);
		else
			tabbedPane.addTab(MinerApp.getText("NodeDialog_node"), createNodeTab());

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// The buttons exist only after createButtonPanel, so they are hidden here, after it.
		m_applyButton.setVisible(false);
		m_addButton.setVisible(false);
		getRootPane().setDefaultButton(m_okButton);
		pack();
	}

	/**
	 * Shows this dialog for a node: its properties are restored into the fields first. A null
	 * model is allowed for dialogs that keep their properties elsewhere (global and file
	 * properties), which then do not call super.restoreProperties().
	 * 
	 * @param model the node whose properties are edited
	 */
	public void show(ActivityNodeModel model) {
		m_nodeModel = model;
		// Counts as cancelled until OK succeeds.
		g_dialogCancelled = true;
		if (model != null) {
			setTitle(model.getLabelText());
			// Taken before restoreProperties, so postDialogEqualityCheck compares with the node as
			// it was when shown.
			m_oldProps = (XTProps) model.getXTProps().copy();
		}
		else {
			m_oldProps = null;
		}
		restoreProperties();
		// There is always the node tab or the advanced tab, so index 0 exists.
		tabbedPane.setSelectedIndex(0);
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 * @return the node whose properties this dialog shows, null when none.
	 */
	public ActivityNodeModel getNodeModel() {
		return m_nodeModel;
	}

	/**
	 * @return true when the last dialog shown was closed by Cancel or the window's close box.
	 */
	public static boolean getDialogCancelled() {
		return g_dialogCancelled;
	}

	/**
	 * Restores the fields of this base class (rows per chunk, random seed) from the node.
	 * Subclasses call this first and then restore their own fields.
	 */
	public void restoreProperties() {
		// getNodeModel() must not be null here; dialogs shown with a null model don't call this.
		XTProps props = getNodeModel().getXTProps();

		// An empty value counts as missing.
		String rows = props.getValue(ROWS_TO_CHUNK_PROPERTY, "");
		if (rows.length() > 0) {
			chunkButtons[1].setSelected(true);
			chunkTextField.setText(rows);
		}
		else {
			// No value of its own: the worksheet's rows per chunk are used.
			chunkButtons[0].setSelected(true);
			chunkTextField.setText("");
		}
		// The field only counts when the node has its own value; a subclass that disabled the
		// controls keeps them disabled.
		if (chunkButtons[1].isEnabled())
			chunkTextField.setEnabled(chunkButtons[1].isSelected());

		// seedPanel exists whenever the node tab does, but is only read when it is shown.
		if (displaySeedPanel())
			seedPanel.restoreProperties(props);
	}

	/**
	 * Saves the fields of this base class into the node's properties. Subclasses call this first
	 * and then save their own fields.
	 * 
	 * @throws DialogException when a value can't be saved; the dialog then stays open
	 */
	public void saveProperties() throws DialogException {
		XTProps props = getNodeModel().getXTProps();
		if (chunkButtons[1].isSelected()) {
			String rows = chunkTextField.getText().trim();
			// Stays 0 when parsing fails, so an empty field or one beyond Integer.MAX_VALUE fails
			// the check below just as 0 does; the field takes digits only.
			int value = 0;
			try {
				value = Integer.parseInt(rows);
			} catch (NumberFormatException e) {
				// empty or too large
			}
			if (value < 1)
				throw new DialogException(MinerApp.getText("NodeDialog_rowsPerChunkError"));
			// The trimmed text is stored, not the parsed number, so "0100" is kept as typed.
			props.set(ROWS_TO_CHUNK_PROPERTY, rows);
		}
		else {
			// Back to the worksheet's value.
			props.removeProperty(new String[] { ROWS_TO_CHUNK_PROPERTY });
		}

		if (displaySeedPanel())
			seedPanel.saveProperties(props);
	}

	/**
	 * Creates the panel of the first tab. The base dialog has none.
	 * 
	 * @return the options panel, or null
	 */
	public JPanel createOptionsPanel() {
		return null;
	}

	/**
	 * Creates the panels of the tabs after the first one; each tab is titled with its panel's
	 * name.
	 * 
	 * @return a Vector of panels, or null
	 */
	public Vector createOtherTabs() {
		return null;
	}

	/**
	 * Creates the panel of the "Advanced" tab, shown in place of the node tab (the file properties
	 * dialog puts the worksheet properties there). The base dialog has none.
	 * 
	 * @return the advanced panel, or null
	 */
	public JPanel createAdvancedPanel() {
		return null;
	}

	/**
	 * Creates the node's own settings shown at the top of the node tab (the last tab, which also
	 * holds rows per chunk and the seed). The base dialog has none.
	 * 
	 * @return a panel, or null
	 */
	public JPanel createNodePanel() {
		return null;
	}

	/**
	 * Creates the actions of the dialog buttons. Subclasses call this first and then create
	 * their own actions, which their panels may use.
	 */
	public void createActions() {
		okAction = new AbstractAction(MinerApp.getText("NodeDialog_ok")) {
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		};
		cancelAction = new AbstractAction(MinerApp.getText("NodeDialog_cancel")) {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		};
		applyAction = new AbstractAction(MinerApp.getText("NodeDialog_apply")) {
			public void actionPerformed(ActionEvent e) {
				onApply();
			}
		};
		m_addAction = new AbstractAction(MinerApp.getText("NodeDialog_add")) {
			public void actionPerformed(ActionEvent e) {
				onAdd();
			}
		};
		helpAction = new AbstractAction(MinerApp.getText("NodeDialog_help")) {
			public void actionPerformed(ActionEvent e) {
				// Without a node, help does nothing.
				if (getNodeModel() != null) getNodeModel().showHelp();
			}
		};
	}

	/**
	 * @return true to show the random seed choice on the node tab. The base dialog has none.
	 */
	public boolean displaySeedPanel() {
		return false;
	}

	/**
	 * Saves the properties and closes the dialog. A DialogException leaves the dialog open.
	 */
	public void onOk() {
		// On failure g_dialogCancelled stays true from show and the dialog stays open.
		if (!applyProperties()) return;
		g_dialogCancelled = false;
		setVisible(false);
	}

	/**
	 * Closes the dialog without saving.
	 */
	public void onCancel() {
		g_dialogCancelled = true;
		setVisible(false);
	}

	/**
	 * Apply (shown by the graph dialogs): saves the properties and runs the worksheet to this
	 * node, so its graph is drawn with them while the dialog stays open.
	 */
	private void onApply() {
		if (!applyProperties()) return;
		ActivityNodeModel model = getNodeModel();
		// Nothing runs for a node outside a worksheet; the node's ID is passed as text.
		if (model != null && model.getWorksheetDocument() != null)
			MinerApp.runToNode(new String[] { Integer.toString(model.getID()) });
	}

	/**
	 * Add (shown when a graph dialog is opened from a data view on a hidden node, which is
	 * deleted when the dialog closes): the properties are applied and a copy of the node is added
	 * to the worksheet where the hidden node is, linked to the same inputs, so it stays.
	 */
	private void onAdd() {
		if (!applyProperties()) return;
		ActivityNodeModel model = getNodeModel();
		WorksheetDocument doc = model.getWorksheetDocument();
		if (doc == null) return;
		try {
			BaseNodeArea hiddenArea = doc.findNodeByID(model.getID());
			ActivityNodeArea newArea = new ActivityNodeArea();
			// The copy carries the properties just applied and is placed at the hidden node's
			// top-left corner.
			newArea.initialize(model.copy());
			newArea.setSpotLocation(JGoObject.TopLeft, hiddenArea, JGoObject.TopLeft);
			doc.addObjectAtTail(newArea);
			// Input port j of the copy is linked from the port that feeds the hidden node from
			// parent j; parents that are missing or not linked are skipped.
			for (int j = 0; j < model.getNumInputs(); j++) {
				ActivityNodeModel parent = model.getAParentModel(j);
				if (parent == null) continue;
				BaseLink link = doc.findLinkByNodes(doc.findNodeByID(parent.getID()), hiddenArea);
				if (link != null)
					doc.newLink(link.getFromPort(), (JGoPort) newArea.getInputPorts().elementAt(j), true);
			}
		} catch (Exception e) {
			// A failure is only printed; the properties stay applied.
			e.printStackTrace();
		}
	}

	/**
	 * Saves the properties into the node. When they differ from those the dialog was opened
	 * with, the node goes back to at most configured and the worksheet is marked modified.
	 * 
	 * @return false when saveProperties threw a DialogException
	 */
	private boolean applyProperties() {
		try {
			saveProperties();
		}
		catch (DialogException e) {
			// A DialogException without a message keeps the dialog open without showing anything.
			if (e.getMessage() != null) {
				AcceleratorOptionPane.showOKDialog(this, e.getMessage(),
						MinerApp.getText("NodeDialog_dialogCannotBeSaved"), JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}

		ActivityNodeModel model = getNodeModel();
		if (model != null) {
			XTProps newProps = model.getXTProps();
			// Without a copy taken at show time, every save counts as a change.
			if (m_oldProps == null || !model.postDialogEqualityCheck(m_oldProps, newProps)) {
				if (model.getState() != null)
					model.getState().propertiesNotSame(model);
				WorksheetDocument doc = model.getWorksheetDocument();
				if (doc != null) doc.setModified(true);
				// A new baseline, so a later Apply without further edits doesn't mark the
				// worksheet again.
				m_oldProps = (XTProps) newProps.copy();
			}
		}
		return true;
	}

	public JButton getOKButton() {
		return m_okButton;
	}

	public JButton getCancelButton() {
		return m_cancelButton;
	}

	public JButton getApplyButton() {
		return m_applyButton;
	}

	public JButton getAddButton() {
		return m_addButton;
	}

	/**
	 * Lets Tab and Shift-Tab move the focus out of a table instead of from cell to cell, so a
	 * dialog can be used from the keyboard. Ctrl-Tab moves between cells.
	 * 
	 * @param table the table
	 */
	public static void addKeyboardNavigation(JTable table) {
		final JTable t = table;
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps these bindings active while a cell editor
		// inside the table has the focus.
		t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "NodeDialog.focusNext");
		t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "NodeDialog.focusPrevious");
		// Ctrl-Tab gets JTable's own cell-to-cell action, which plain Tab no longer does here.
		t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK), "selectNextColumnCell");
		t.getActionMap().put("NodeDialog.focusNext", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The edit is committed first so its value isn't lost when the focus moves.
				if (t.isEditing()) t.getCellEditor().stopCellEditing();
				t.transferFocus();
			}
		});
		t.getActionMap().put("NodeDialog.focusPrevious", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (t.isEditing()) t.getCellEditor().stopCellEditing();
				t.transferFocusBackward();
			}
		});
		// Edits are kept when the focus leaves the table, e.g. to the OK button.
		t.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		Dimension buttonSize = new Dimension(80, 25);

		m_addButton = new JButton(m_addAction);
		m_okButton = new JButton(okAction);
		// charAt(0) needs a non-empty hotkey text. Add and Apply get no mnemonic.
		m_okButton.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));
		m_cancelButton = new JButton(cancelAction);
		m_cancelButton.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
		m_applyButton = new JButton(applyAction);
		m_helpButton = new JButton(helpAction);
		m_helpButton.setMnemonic(MinerApp.getText("NodeDialog_helpHotkey").charAt(0));

		// The leading glue pushes the buttons to the right edge.
		buttonPanel.add(Box.createGlue());
		JButton[] buttons = { m_addButton, m_okButton, m_cancelButton, m_applyButton, m_helpButton };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setPreferredSize(buttonSize);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(buttons[i]);
		}
		// Escape cancels and F1 opens help from anywhere in the window.
		m_cancelButton.registerKeyboardAction(cancelAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		m_helpButton.registerKeyboardAction(helpAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		return buttonPanel;
	}

	/**
	 * The node tab: the node's own panel, rows per chunk (the worksheet's value or the node's own)
	 * and the seed.
	 */
	private JPanel createNodeTab() {
		JPanel chunkPanel = new JPanel(new GridBagLayout());
		chunkPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(MinerApp.getText("NodeDialog_rowsPerChunk")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		chunkButtons = new JRadioButton[2];
		chunkButtons[0] = new JRadioButton(MinerApp.getText("NodeDialog_worksheetRowsPerChunk"));
		chunkButtons[1] = new JRadioButton(MinerApp.getText("NodeDialog_nodeRowsPerChunk"));
		ButtonGroup group = new ButtonGroup();
		group.add(chunkButtons[0]);
		group.add(chunkButtons[1]);
		// The node starts on the worksheet's value; restoreProperties sets the real choice.
		chunkButtons[0].setSelected(true);
		chunkTextField = new JTextField(10);
		// Only digits can be typed; saveProperties still rejects an empty field and 0.
		chunkTextField.setDocument(new InputPositiveIntegerDoc());
		chunkTextField.setEnabled(false);
		AbstractAction chunkChoice = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				chunkTextField.setEnabled(chunkButtons[1].isSelected());
			}
		};
		chunkButtons[0].addActionListener(chunkChoice);
		chunkButtons[1].addActionListener(chunkChoice);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		chunkPanel.add(chunkButtons[0], c);
		c.gridy = 1;
		c.gridwidth = 1;
		chunkPanel.add(chunkButtons[1], c);
		c.gridx = 1;
		c.weightx = 1.0;
		c.insets = new Insets(0, 5, 0, 0);
		chunkPanel.add(chunkTextField, c);

		JPanel panel = new JPanel(new GridBagLayout());
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		JPanel nodePanel = createNodePanel();
		if (nodePanel != null)
			panel.add(nodePanel, c);
		c.gridy = 1;
		panel.add(chunkPanel, c);

		// Created even when not shown, so seedPanel is never null once the node tab exists.
		seedPanel = new SeedPanel();
		if (displaySeedPanel()) {
			c.gridy = 2;
			panel.add(seedPanel, c);
		}
		c.gridy = 3;
		// The glue takes all spare height so the panels stay at the top.
		c.weighty = 1.0;
		panel.add(Box.createGlue(), c);
		return panel;
	}

	/**
	 * The random seed choice: a new seed on every run, or a fixed seed entered (or generated)
	 * here. Stored as randomSeed = newSeedEveryTime | enterSeed and randomSeedValue.
	 */
	public static class SeedPanel extends JPanel {
		private JRadioButton m_newSeedButton;
		private JRadioButton m_enterSeedButton;
		private JTextField m_seedTextField;
		private JButton m_generateButton;

		public SeedPanel() {
			super(new GridBagLayout());
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(MinerApp.getText("NodeDialog_randomSeed")),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			m_newSeedButton = new JRadioButton(MinerApp.getText("NodeDialog_newSeedEveryTime"));
			m_enterSeedButton = new JRadioButton(MinerApp.getText("NodeDialog_enterSeed"));
			ButtonGroup group = new ButtonGroup();
			group.add(m_newSeedButton);
			group.add(m_enterSeedButton);
			m_newSeedButton.setSelected(true);
			m_seedTextField = new JTextField(10);
			m_seedTextField.setDocument(new InputIntegerDoc());
			m_generateButton = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_generateSeed")) {
				public void actionPerformed(ActionEvent e) {
					// nextInt(Integer.MAX_VALUE) gives 0 to Integer.MAX_VALUE - 1, so a generated
					// seed is never negative.
					m_seedTextField.setText(Integer.toString(new Random().nextInt(Integer.MAX_VALUE)));
				}
			});
			AbstractAction choice = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					updateEnabled();
				}
			};
			m_newSeedButton.addActionListener(choice);
			m_enterSeedButton.addActionListener(choice);

			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 3;
			add(m_newSeedButton, c);
			c.gridy = 1;
			c.gridwidth = 1;
			add(m_enterSeedButton, c);
			c.gridx = 1;
			c.insets = new Insets(0, 5, 0, 0);
			add(m_seedTextField, c);
			c.gridx = 2;
			c.weightx = 1.0;
			add(m_generateButton, c);
			updateEnabled();
		}

		private void updateEnabled() {
			// A disabled panel keeps the field and the button disabled even when an entered seed
			// is chosen.
			boolean enter = isEnabled() && m_enterSeedButton.isSelected();
			m_seedTextField.setEnabled(enter);
			m_generateButton.setEnabled(enter);
		}

		/**
		 * Enables or disables the whole choice.
		 */
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// Guards calls made before the constructor has created the buttons.
			if (m_newSeedButton == null) return;
			m_newSeedButton.setEnabled(enabled);
			m_enterSeedButton.setEnabled(enabled);
			updateEnabled();
		}

		public void restoreProperties(XTProps props) {
			// A missing randomSeed, or any value other than enterSeed, means a new seed every
			// time.
			boolean enter = props.getValue(RANDOM_SEED_PROPERTY, NEW_SEED_EVERY_TIME).equals(ENTER_SEED);
			m_enterSeedButton.setSelected(enter);
			m_newSeedButton.setSelected(!enter);
			m_seedTextField.setText(props.getValue(RANDOM_SEED_VALUE_PROPERTY, ""));
			updateEnabled();
		}

		public void saveProperties(XTProps props) {
			boolean enter = m_enterSeedButton.isSelected();
			// An entered seed needs a value: one is generated when the field is empty.
			if (enter && m_seedTextField.getText().trim().length() == 0)
				m_generateButton.doClick();
			props.set(RANDOM_SEED_PROPERTY, enter ? ENTER_SEED : NEW_SEED_EVERY_TIME);
			// The value is written in both modes, so a seed entered before is kept when switching
			// to a new seed every time.
			props.set(RANDOM_SEED_VALUE_PROPERTY, m_seedTextField.getText().trim());
		}
	}

	// -------------------------------------------------------------------------------------------
	// Exceptions and text field documents
	// -------------------------------------------------------------------------------------------

	/**
	 * Thrown by saveProperties when a value can't be saved. Its message, if any, is shown to the
	 * user, and the dialog stays open.
	 */
	public static class DialogException extends Exception {
		public DialogException() {
			super();
		}

		public DialogException(String message) {
			super(message);
		}
	}

	/**
	 * Base of the filtering documents: an insertion is accepted only when the whole resulting text
	 * passes isValidText; otherwise the text stays as it was.
	 */
	private abstract static class FilterDoc extends PlainDocument {
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			// A null insertion changes nothing.
			if (str == null) return;
			String current = getText(0, getLength());
			// The whole resulting text is checked; e.g. typing "-" at offset 0 of "12" checks
			// "-12".
			String result = current.substring(0, offs) + str + current.substring(offs);
			if (isValidText(result)) super.insertString(offs, str, a);
		}

		/**
		 * Also setText: a text that isn't valid leaves the old text.
		 */
		public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			String current = getText(0, getLength());
			// A null text is a pure removal and is checked as such. super.replace inserts through
			// insertString above, which sees the same final text.
			String result = current.substring(0, offset) + (text == null ? "" : text)
					+ current.substring(offset + length);
			if (isValidText(result)) super.replace(offset, length, text, attrs);
		}

		protected abstract boolean isValidText(String text);
	}

	/**
	 * Accepts an integer, with an optional leading minus sign.
	 */
	public static class InputIntegerDoc extends FilterDoc {
		protected boolean isValidText(String text) {
			// The empty text and a lone "-" pass, so a field can be cleared or a value begun; they
			// are not numbers.
			return text.matches("-?[0-9]*");
		}
	}

	/**
	 * Accepts a positive integer: digits only.
	 */
	public static class InputPositiveIntegerDoc extends FilterDoc {
		protected boolean isValidText(String text) {
			return text.matches("[0-9]*");
		}
	}

	/**
	 * Accepts a non-negative decimal number, e.g. "0.25" or ".5".
	 */
	public static class InputDoubleDoc extends FilterDoc {
		protected boolean isValidText(String text) {
			// "", "." and "5." pass as steps of typing.
			return text.matches("[0-9]*\\.?[0-9]*");
		}
	}

	/**
	 * Accepts any double: sign, decimal point and exponent, e.g. "-1.5e-3", while it is being
	 * typed.
	 */
	public static class InputAllDoubleDoc extends FilterDoc {
		protected boolean isValidText(String text) {
			// e.g. "1e" and "-." pass as steps of typing.
			return text.matches("[-+]?[0-9]*\\.?[0-9]*([eE][-+]?[0-9]*)?");
		}
	}

	// -------------------------------------------------------------------------------------------
	// Date format choices
	// -------------------------------------------------------------------------------------------

	/**
	 * An editable combo box of date format patterns (the engine's %-patterns). The text is what is
	 * typed or chosen; an empty text means the worksheet's default.
	 */
	public static class DateFormatComboBox extends JComboBox {
		public DateFormatComboBox(String[] formats) {
			super(formats);
			setEditable(true);
		}

		public String getText() {
			// While editable, the editor's item holds what was typed, even before it becomes the
			// selection.
			Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
			return item == null ? "" : item.toString();
		}

		public void setText(String text) {
			// Any text can be set, also one not in the list.
			setSelectedItem(text);
		}
	}

	/**
	 * Patterns for reading dates; optional parts are in brackets. The first is the worksheet's
	 * factory default (WorksheetPropertiesManager).
	 */
	public static class DateParseFormatComboBox extends DateFormatComboBox {
		private static final String[] FORMATS = {
			"",
			"%m[/][.]%d[/][,]%y [%H[:%M[:%S[.%N]]]] [%p]",
			"%d[/][.]%m[/][,]%y [%H[:%M[:%S[.%N]]]] [%p]",
			"%y[/][-]%m[/][-]%d [%H[:%M[:%S[.%N]]]] [%p]",
		};

		public DateParseFormatComboBox() {
			super(FORMATS);
		}
	}

	/**
	 * Patterns for writing dates. The first is the worksheet's factory default
	 * (WorksheetPropertiesManager).
	 */
	public static class DateOutputFormatComboBox extends DateFormatComboBox {
		private static final String[] FORMATS = {
			"",
			"%02m/%02d/%Y %02H:%02M:%02S",
			"%02d/%02m/%Y %02H:%02M:%02S",
			"%Y-%02m-%02d %02H:%02M:%02S",
			"%02m/%02d/%Y",
			"%02d/%02m/%Y",
			"%Y-%02m-%02d",
		};

		public DateOutputFormatComboBox() {
			super(FORMATS);
		}
	}

	// -------------------------------------------------------------------------------------------
	// Column lists
	// -------------------------------------------------------------------------------------------

	/**
	 * A data column shown in a list: name, type, role, whether it is an interaction term, and
	 * its position in the input (which restores the original order).
	 */
	public static class ColumnInformationObject {
		private String m_text;
		private String m_type;
		private String m_role;
		private boolean m_isInteraction;
		private Integer m_index;

		public ColumnInformationObject(String text, String type, String role, boolean isInteraction, int index) {
			m_text = text;
			m_type = type;
			m_role = role;
			m_isInteraction = isInteraction;
			// Kept as an Integer for the original-order comparator of SortingScrollPane.
			m_index = Integer.valueOf(index);
		}

		public String getText() {
			return m_text;
		}

		public String getType() {
			return m_type;
		}

		public String getRole() {
			return m_role;
		}

		public boolean isInteraction() {
			return m_isInteraction;
		}

		public Integer getIndex() {
			return m_index;
		}

		public String toString() {
			return getText();
		}
	}

	/**
	 * A term of a model formula: its variables and the order (power) of each, shown as e.g.
	 * "a:b^2". A plain column is a term that is no interaction, of itself with order 1.
	 */
	public static class ModelTerm extends ColumnInformationObject {
		private ColumnInformationObject[] m_vars;
		private int[] m_order;

		public ModelTerm(String text, String type, String role, int index) {
			super(text, type, role, false, index);
			// A plain column is its own only variable.
			m_vars = new ColumnInformationObject[] { this };
			m_order = new int[] { 1 };
		}

		public ModelTerm(ColumnInformationObject[] vars, int[] order) {
			// Interaction terms have index -1, so in the original order they come before every
			// column with a non-negative index.
			super(termText(vars, order), "", "", true, -1);
			m_vars = vars;
			m_order = order;
		}

		private static String termText(ColumnInformationObject[] vars, int[] order) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < vars.length; i++) {
				if (i > 0) buf.append(':');
				buf.append(vars[i].getText());
				// e.g. variables a and b with orders 1 and 2 give "a:b^2"; order 1 isn't written.
				if (order[i] > 1) buf.append('^').append(order[i]);
			}
			return buf.toString();
		}

		public ColumnInformationObject[] getTermVariables() {
			return m_vars;
		}

		public int[] getTermVariablesOrder() {
			return m_order;
		}

		/**
		 * Terms are equal when they have the same variables with the same orders (the same text).
		 */
		public boolean equals(Object o) {
			// The text keeps the order of the variables, so a:b and b:a are not equal.
			return o instanceof ModelTerm && getText().equals(((ModelTerm) o).getText());
		}

		public int hashCode() {
			return getText().hashCode();
		}

		/**
		 * @return true when every variable of term is in this term, with at least its order.
		 */
		public boolean contains(ModelTerm term) {
			ColumnInformationObject[] vars = term.getTermVariables();
			int[] order = term.getTermVariablesOrder();
			for (int i = 0; i < vars.length; i++) {
				boolean found = false;
				for (int j = 0; j < m_vars.length && !found; j++) {
					// Matched by text with at least the order: "a:b^2" contains "b" and "a:b", but
					// not "a^2". A term without variables is contained in every term.
					if (m_vars[j].getText().equals(vars[i].getText()) && m_order[j] >= order[i])
						found = true;
				}
				if (!found) return false;
			}
			return true;
		}
	}

	/**
	 * A list model whose listeners can be taken off during bulk changes:
	 * removeListDataListeners(), changes, undoRemoveListDataListeners(), listContentsChanged().
	 */
	public static class DNDListModel extends DefaultListModel {
		private ListDataListener[] m_removedListeners = null;

		public void removeListDataListeners() {
			ListDataListener[] listeners = getListDataListeners();
			m_removedListeners = listeners;
			for (int i = 0; i < listeners.length; i++)
				removeListDataListener(listeners[i]);
		}

		public void undoRemoveListDataListeners() {
			if (m_removedListeners == null) return;
			for (int i = 0; i < m_removedListeners.length; i++)
				addListDataListener(m_removedListeners[i]);
			m_removedListeners = null;
		}

		/**
		 * Tells the listeners that the whole list may have changed.
		 */
		public void listContentsChanged() {
			// On an empty list the event still covers 0..0.
			fireContentsChanged(this, 0, Math.max(getSize() - 1, 0));
		}

		public void addElements(Object[] objects) {
			if (objects.length == 0) return;
			int first = getSize();
			// Listeners are off while adding, so one intervalAdded event covers all new elements;
			// e.g. 3 added to 5 give 5..7.
			ListDataListener[] listeners = getListDataListeners();
			for (int i = 0; i < listeners.length; i++)
				removeListDataListener(listeners[i]);
			for (int i = 0; i < objects.length; i++)
				addElement(objects[i]);
			for (int i = 0; i < listeners.length; i++)
				addListDataListener(listeners[i]);
			fireIntervalAdded(this, first, getSize() - 1);
		}

		/**
		 * Removes the elements at the given indices, which may come in any order.
		 */
		public void removeElementsAt(int[] indices) {
			int[] sorted = (int[]) indices.clone();
			Arrays.sort(sorted);
			// Removed from the highest index down so the lower indices still point at their
			// elements; e.g. {3, 1} removes 3, then 1.
			for (int i = sorted.length - 1; i >= 0; i--)
				removeElementAt(sorted[i]);
		}
	}

	/**
	 * A list whose selected items can be dragged to another place in the same list.
	 */
	public static class DNDList extends JList implements DragGestureListener, DragSourceListener,
			DropTargetListener {
		/**
		 * A flavor of this class within the JVM; only these lists accept it.
		 */
		private static final DataFlavor LIST_FLAVOR = new DataFlavor(DNDList.class, "DNDList");
		// The list a drag started from; drops from other lists are refused.
		private static DNDList g_dragSourceList = null;
		private DragSource m_dragSource;
		private DropTarget m_dropTarget;

		public DNDList(DNDListModel model) {
			super(model);
			m_dropTarget = new DropTarget(this, DnDConstants.ACTION_MOVE, this);
			m_dragSource = DragSource.getDefaultDragSource();
			m_dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
		}

		public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
			// An empty selection starts no drag.
			if (isSelectionEmpty()) return;
			g_dragSourceList = this;
			Transferable transferable = new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { LIST_FLAVOR };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return LIST_FLAVOR.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
					// drop moves the selection of the list it lands on, which must be this same
					// list; this data is not read there.
					return DNDList.this;
				}
			};
			dragGestureEvent.startDrag(DragSource.DefaultMoveDrop, transferable, this);
		}

		public void drop(DropTargetDropEvent event) {
			// Only a drag started in this same list may drop here; moves between lists are
			// refused.
			if (g_dragSourceList != this || !event.isDataFlavorSupported(LIST_FLAVOR)) {
				event.rejectDrop();
				return;
			}
			event.acceptDrop(DnDConstants.ACTION_MOVE);
			moveSelectionTo(event.getLocation());
			event.getDropTargetContext().dropComplete(true);
		}

		/**
		 * Moves the selected items in front of the item at point (to the end below the last one),
		 * keeping them selected.
		 */
		private void moveSelectionTo(Point point) {
			DefaultListModel model = (DefaultListModel) getModel();
			int target = locationToIndex(point);
			// locationToIndex gives the nearest item also below the last one, so a point outside
			// that item's cell, or an empty list, means the end.
			if (target < 0 || !getCellBounds(target, target).contains(point)) target = model.getSize();
			// getSelectedIndices is ascending, which the loops below rely on.
			int[] indices = getSelectedIndices();
			Object[] values = new Object[indices.length];
			for (int i = 0; i < indices.length; i++) {
				values[i] = model.getElementAt(indices[i]);
				// Each selected item before the target moves it one place left once removed: in
				// a..e with b and d selected, a drop on e gives target 2 and the list a, c, b, d,
				// e.
				if (indices[i] < target) target--;
			}
			clearSelection();
			// Removed from the back so the remaining indices stay valid.
			for (int i = indices.length - 1; i >= 0; i--)
				model.removeElementAt(indices[i]);
			for (int i = 0; i < values.length; i++)
				model.insertElementAt(values[i], target + i);
			setSelectionInterval(target, target + values.length - 1);
		}

		public void dragDropEnd(DragSourceDropEvent event) {
			// Reset after every drag, dropped or not.
			g_dragSourceList = null;
		}

		public void dragEnter(DragSourceDragEvent event) {}
		public void dragOver(DragSourceDragEvent event) {}
		public void dropActionChanged(DragSourceDragEvent event) {}
		public void dragExit(DragSourceEvent event) {}

		public void dragEnter(DropTargetDragEvent event) {
			// Rejecting here shows the no-drop cursor over other lists.
			if (g_dragSourceList == this) event.acceptDrag(DnDConstants.ACTION_MOVE);
			else event.rejectDrag();
		}

		public void dragOver(DropTargetDragEvent event) {}
		public void dropActionChanged(DropTargetDragEvent event) {}
		public void dragExit(DropTargetEvent event) {}
	}

	/**
	 * Shows a ColumnInformationObject by its name, with an icon for its type.
	 */
	public static class ColumnInformationRenderer extends DefaultListCellRenderer {
		private static final String[] TYPES = {
			XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG,
			XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
			XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
			XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG,
		};
		/**
		 * Same order as TYPES: ICONS[i] is the icon of TYPES[i].
		 */
		private static final String[] ICONS = {
			"categorical_type.gif",
			"continuous_type.gif",
			"string_type.gif",
			"dateTime_type.gif",
		};

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// super sets colours, font and border for the selection state; only text and icon are
			// replaced.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof ColumnInformationObject) {
				ColumnInformationObject object = (ColumnInformationObject) value;
				setText(object.getText());
				setIcon(getTypeIcon(object.getType()));
			}
			return this;
		}

		private static Icon getTypeIcon(String type) {
			for (int i = 0; i < TYPES.length; i++) {
				if (TYPES[i].equals(type)) return MinerApp.getResourceManager().getIcon(ICONS[i]);
			}
			// An unknown type shows no icon.
			return null;
		}
	}

	/**
	 * A scroll pane around a list, with buttons above it for the order of the list: original
	 * order, A to Z or Z to A. sort() puts the list in the chosen order; callers call it after
	 * they add items. A null currentComparator means the original order, which for
	 * ColumnInformationObjects is that of their index.
	 */
	public static class SortingScrollPane extends JScrollPane {
		protected JList list;
		protected Comparator currentComparator = null;
		protected Comparator azSortCompare;
		protected Comparator zaSortCompare;

		public SortingScrollPane(JList list) {
			super(list);
			this.list = list;
			// Called from the constructor, before a subclass's own field initializers; the box
			// below takes the comparators made here.
			setComparators();

			// The order is chosen in a box above the list: original, A to Z, Z to A.
			final Comparator[] comparators = { null, azSortCompare, zaSortCompare };
			final JComboBox orderBox = new JComboBox(new String[] {
					MinerApp.getText("NodeDialog_sortOriginal"),
					MinerApp.getText("NodeDialog_sortAZ"),
					MinerApp.getText("NodeDialog_sortZA") });
			// The box takes no focus, so Tab moves past it.
			orderBox.setFocusable(false);
			orderBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Entry i of the box picks comparators[i]; both arrays must keep the same
					// order.
					currentComparator = comparators[orderBox.getSelectedIndex()];
					sort();
				}
			});
			setColumnHeaderView(orderBox);
		}

		/**
		 * Creates the A to Z and Z to A comparators: by text, ignoring case.
		 */
		protected void setComparators() {
			azSortCompare = new Comparator() {
				public int compare(Object o1, Object o2) {
					return itemText(o1).compareToIgnoreCase(itemText(o2));
				}
			};
			zaSortCompare = new Comparator() {
				public int compare(Object o1, Object o2) {
					return itemText(o2).compareToIgnoreCase(itemText(o1));
				}
			};
		}

		private static String itemText(Object o) {
			if (o instanceof ColumnInformationObject) return ((ColumnInformationObject) o).getText();
			// Other items compare by their toString; null gives "null".
			return String.valueOf(o);
		}

		/**
		 * Puts the list in the current order, keeping the selected items selected.
		 */
		public void sort() {
			ListModel listModel = list.getModel();
			// Other list models keep their order.
			if (!(listModel instanceof DefaultListModel)) return;
			DefaultListModel model = (DefaultListModel) listModel;
			Comparator comparator = currentComparator;
			if (comparator == null) {
				comparator = new Comparator() {
					public int compare(Object o1, Object o2) {
						// Items without an index keep their place (the sort is stable).
						if (o1 instanceof ColumnInformationObject && o2 instanceof ColumnInformationObject)
							return ((ColumnInformationObject) o1).getIndex().compareTo(((ColumnInformationObject) o2).getIndex());
						return 0;
					}
				};
			}
			Object[] items = model.toArray();
			// Arrays.sort on objects is stable, so items equal for the comparator keep their
			// order.
			Arrays.sort(items, comparator);
			// The selection is kept by value, so items that are equal (ModelTerms of the same
			// text) are all selected again.
			HashSet selected = new HashSet(Arrays.asList(list.getSelectedValues()));
			list.clearSelection();

			// Listeners are off while the list is rebuilt, so nothing reacts to each single
			// element.
			ListDataListener[] listeners = model.getListDataListeners();
			for (int i = 0; i < listeners.length; i++)
				model.removeListDataListener(listeners[i]);
			model.removeAllElements();
			for (int i = 0; i < items.length; i++)
				model.addElement(items[i]);
			for (int i = 0; i < listeners.length; i++)
				model.addListDataListener(listeners[i]);
			if (model instanceof DNDListModel) ((DNDListModel) model).listContentsChanged();
			else if (items.length > 0) list.repaint();

			// The selection is restored after the listeners are back, so the list sees it.
			for (int i = 0; i < items.length; i++) {
				if (selected.contains(items[i])) list.addSelectionInterval(i, i);
			}
			repaint();
		}
	}

	// -------------------------------------------------------------------------------------------
	// Dialog tables
	// -------------------------------------------------------------------------------------------

	/**
	 * The table of the dialogs: keyboard navigation out of the table, edits kept when the focus
	 * leaves it, fixed column order.
	 */
	public static class DialogTable extends JTable {
		public DialogTable() {
			super();
			init();
		}

		public DialogTable(TableModel model) {
			super(model);
			init();
		}

		private void init() {
			addKeyboardNavigation(this);
			getTableHeader().setReorderingAllowed(false);
		}
	}

	/**
	 * A sorting view of a table model: rows are shown in the order of indexes[], and a click on a
	 * column header sorts by that column, alternately ascending and descending. Cell reads and
	 * writes go to the model's row.
	 */
	public static class TableSorter extends AbstractTableModel implements TableModelListener {
		protected TableModel tableModel;
		protected boolean ascending = true;
		protected int[] indexes;
		private int m_sortingColumn = -1;

		public TableSorter(TableModel model) {
			tableModel = model;
			tableModel.addTableModelListener(this);
			// Starts in the model's order.
			reallocateIndexes();
		}

		private void reallocateIndexes() {
			int rowCount = tableModel.getRowCount();
			indexes = new int[rowCount];
			for (int row = 0; row < rowCount; row++)
				indexes[row] = row;
		}

		/**
		 * A changed cell keeps the sorted order; rows added or removed give the model's order.
		 */
		public void tableChanged(TableModelEvent e) {
			// A HEADER_ROW event means the structure changed; it and any change of the row count
			// rebuild the order.
			if (e.getType() == TableModelEvent.UPDATE && indexes.length == tableModel.getRowCount()
					&& e.getFirstRow() != TableModelEvent.HEADER_ROW) {
				if (e.getFirstRow() == e.getLastRow()) {
					for (int i = 0; i < indexes.length; i++) {
						if (indexes[i] == e.getFirstRow()) {
							// The model row is mapped to its view row, so only that row is
							// redrawn.
							fireTableChanged(new TableModelEvent(this, i, i, e.getColumn()));
							return;
						}
					}
				}
				fireTableDataChanged();
				return;
			}
			// The sort is dropped: rows go back to the model's order and the event's rows are
			// passed on as they are.
			reallocateIndexes();
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		}

		public int getRowCount() {
			// The row count comes from indexes, which follows the model only through tableChanged.
			return indexes.length;
		}

		public int getColumnCount() {
			return tableModel.getColumnCount();
		}

		public String getColumnName(int column) {
			return tableModel.getColumnName(column);
		}

		public Class getColumnClass(int column) {
			return tableModel.getColumnClass(column);
		}

		public boolean isCellEditable(int row, int column) {
			return tableModel.isCellEditable(indexes[row], column);
		}

		public Object getValueAt(int row, int column) {
			return tableModel.getValueAt(indexes[row], column);
		}

		public void setValueAt(Object value, int row, int column) {
			tableModel.setValueAt(value, indexes[row], column);
		}

		/**
		 * Compares two model rows by one column: numbers, dates and booleans by value, anything
		 * else by its text. Missing values come first.
		 */
		public int compareRowsByColumn(int row1, int row2, int column) {
			Object o1 = tableModel.getValueAt(row1, column);
			Object o2 = tableModel.getValueAt(row2, column);
			if (o1 == null && o2 == null) return 0;
			if (o1 == null) return -1;
			if (o2 == null) return 1;
			// Different number classes compare by value, e.g. Integer 2 before Double 2.5.
			if (o1 instanceof Number && o2 instanceof Number)
				return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
			if (o1 instanceof Date && o2 instanceof Date)
				return ((Date) o1).compareTo((Date) o2);
			if (o1 instanceof Boolean && o2 instanceof Boolean)
				return ((Boolean) o1).compareTo((Boolean) o2);
			// Values of different classes also fall back to their text.
			return o1.toString().compareTo(o2.toString());
		}

		public void sortByColumn(int column, boolean ascending) {
			this.ascending = ascending;
			m_sortingColumn = column;
			final int col = column;
			final boolean asc = ascending;
			Integer[] rows = new Integer[tableModel.getRowCount()];
			for (int i = 0; i < rows.length; i++)
				rows[i] = Integer.valueOf(i);
			// The sort is stable, so rows equal in the column keep the model's order; descending
			// negates the result and keeps ties the same way.
			Arrays.sort(rows, new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = compareRowsByColumn(((Integer) o1).intValue(), ((Integer) o2).intValue(), col);
					return asc ? result : -result;
				}
			});
			indexes = new int[rows.length];
			for (int i = 0; i < rows.length; i++)
				indexes[i] = rows[i].intValue();
			fireTableDataChanged();
		}

		/**
		 * A click on a column header of table sorts by that column; each click turns the order
		 * around.
		 */
		public void addMouseListenerToHeaderInTable(JTable table) {
			final TableSorter sorter = this;
			final JTable tableView = table;
			tableView.setColumnSelectionAllowed(false);
			MouseAdapter listMouseListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					TableColumnModel columnModel = tableView.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int column = tableView.convertColumnIndexToModel(viewColumn);
					// The second click of a double click doesn't sort again.
					if (e.getClickCount() == 1 && column != -1) {
						// A cell being edited is committed before its row moves.
						if (tableView.isEditing()) tableView.getCellEditor().stopCellEditing();
						// The first click sorts ascending, the next one on any column descending,
						// and so on.
						sorter.sortByColumn(column, sorter.ascending);
						sorter.ascending = !sorter.ascending;
					}
				}
			};
			JTableHeader th = tableView.getTableHeader();
			th.addMouseListener(listMouseListener);
		}
	}

	/**
	 * Shows any cell value: an Icon as a centred icon, anything else as its text.
	 */
	public static class GeneralRenderer extends DefaultTableCellRenderer {
		protected void setValue(Object value) {
			// The renderer is reused for every cell, so icon, text and alignment are set in both
			// branches.
			if (value instanceof Icon) {
				setIcon((Icon) value);
				setText("");
				setHorizontalAlignment(SwingConstants.CENTER);
			}
			else {
				setIcon(null);
				setText(value == null ? "" : value.toString());
				setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
	}

	/**
	 * Shows a cell value as left-justified text.
	 */
	public static class LeftJustifiedStringRenderer extends DefaultTableCellRenderer {
		public LeftJustifiedStringRenderer() {
			super();
			// Set once; setValue never changes it.
			setHorizontalAlignment(SwingConstants.LEFT);
		}

		protected void setValue(Object value) {
			setText(value == null ? "" : value.toString());
		}
	}

	/**
	 * Renders the cells of a row-header list like the header of table.
	 */
	public static class RowHeaderRenderer extends JLabel implements ListCellRenderer {
		public RowHeaderRenderer(JTable table) {
			JTableHeader header = table.getTableHeader();
			setOpaque(true);
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setHorizontalAlignment(SwingConstants.CENTER);
			// Colours and font are taken from the header once, when the renderer is created.
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			setText(value == null ? "" : value.toString());
			return this;
		}
	}
}
