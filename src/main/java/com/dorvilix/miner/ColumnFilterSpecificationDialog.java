/*
 * A modal dialog that lets the user choose which named columns to drop, based on one statistic
 * value per column. The user either keeps a given number of columns or keeps those whose value
 * lies in a min–max range. show stores the inputs and reloads the last settings from the property
 * object. It then blocks until OK or Cancel and returns the excluded names, or null. Each edit,
 * method switch or header sort calls refresh, which asks ColumnFilterTools for the excluded names
 * and selects every table row that would be kept. OK copies the current settings back into the
 * property object.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ColumnFilterSpecificationDialog extends JDialog {

	/**
	 * Property store that the settings are loaded from on each show and written to on OK.
	 */
	private XTProps props;

	private DecimalFormat decimalFormatter;

	private String[] columnNames;

	/**
	 * One value per column, matched to columnNames by index; NaN entries are skipped when the
	 * default range is computed.
	 */
	private double[] statValues;

	/**
	 * Result of the dialog: filled by saveProperties on OK and reset to null on show and on
	 * Cancel.
	 */
	String[] colsExcluded;

	private JTable table;

	private DefaultTableModel tableModel;

	private NodeDialog.TableSorter sorter;

	private TitledBorder titleBorder;

	private JLabel methodLabel;

	private JLabel numKeepLabel;

	private JLabel maxLabel;

	private JLabel minLabel;

	private JRadioButton specifyNumRadioButton;

	private JRadioButton specifyRangeRadioButton;

	private JTextField numKeepTextField;

	private JTextField maxTextField;

	private JTextField minTextField;

	private static final String okHotkeyString = "NodeDialog_okHotkey";

	private static final String helpHotkeyString = "NodeDialog_helpHotkey";

	private static final String cancelHotkeyString = "NodeDialog_cancelHotkey";

	private static final String helpString = "NodeDialog_help";

	private static final String okString = "NodeDialog_ok";

	private static final String cancelString = "NodeDialog_cancel";

	protected AbstractAction helpAction;

	protected AbstractAction okAction;

	protected AbstractAction cancelAction;

	/**
	 * Stored by the overridden setMinimumSize and read back by getPermittedSize; the resize
	 * listener keeps the window within this and maximumSize.
	 */
	private Dimension minimumSize;

	private Dimension maximumSize;

	private JButton okButton;

	private JButton cancelButton;

	private JButton helpButton;

	private ActionListener methodButtonListener;

	private ActionListener textFieldListener;

	private FocusAdapter focusListener;

	/**
	 * createActions must run before createLayout, because the buttons are built from the actions
	 * it creates.
	 */
	public ColumnFilterSpecificationDialog(Frame owner) {
		super(owner, MinerApp.getText("ColumnFilterSpecificationDialog_title"), true );
		// setMinimumSize is overridden below to store the field, so this sets the bound that the
		// resize listener enforces, not a JDialog setting.
		setMinimumSize(new Dimension(460, 290));
		setSize(new Dimension(600, 400));
		createActions();
		createLayout();
		setResizable( true );
		setLocationRelativeTo(owner);

		minimumSize = getMinimumSize();
		// Caps the window at the screen size.
		maximumSize = Toolkit.getDefaultToolkit().getScreenSize();
		addComponentListener( new ComponentAdapter() {
			// Snaps any user resize back into the min/max bounds; if the size is already allowed,
			// setSize leaves it unchanged.
			public void componentResized (ComponentEvent event) {
				if (event.getSource() instanceof JDialog) {
					Dimension myDimensions =
						getPermittedSize( getSize() );
					setSize(myDimensions);
				}
			}
		} );

	}

	/**
	 * Because the dialog is modal, setVisible(true) returns only after onOk or onCancel hides it.
	 * With a null props nothing is shown and the previous colsExcluded is returned.
	 */
	public String[] show ( final XTProps props, final String [] columnNames, final double [] statValues) {
		if (props!=null) {
			this.props = props;
			this.columnNames = columnNames;
			this.statValues = statValues;
			decimalFormatter = new DecimalFormat();
			MinerApp.getWorksheetPropertiesManager().initViewerRoundingObject( decimalFormatter );
			// Grouping is turned off so that formatted bounds contain no separators and can be
			// parsed back in getExcludeColumnsFromFilterSpecification.
			decimalFormatter.setGroupingUsed(false);
			restoreProperties();
			colsExcluded = null;
			setVisible(true);
		}
		return colsExcluded;
	}

	/**
	 * Fills every control from props and the current data, then recomputes the selection. A value
	 * stored in props wins over the computed default for each field.
	 */
	protected void restoreProperties() {
		// Resets the exit status on each show. The button matching the stored method is selected.
		props.set("dialogExitStatus", 0);
		if (props.getValue("method", "number").equals("number")) {
			specifyNumRadioButton.setSelected(true);
		}
		else {
			specifyRangeRadioButton.setSelected(true);
		}

		// setSelected does not fire an ActionEvent, so the listener is invoked by hand to enable
		// the fields that match the selected method.
		methodButtonListener.actionPerformed( new ActionEvent(specifyNumRadioButton, 0, "") );
		titleBorder.setTitle( props.getValue("label", "") );

		double max = (statValues.length != 0) ? statValues[0] : Double.NaN;
		double min = (statValues.length != 0) ? statValues[0] : Double.NaN;

		int j;
		// Seeds min and max from the first non-NaN value. The j++ before break makes the second
		// loop start just after that entry. If every value is NaN, both stay NaN and later default
		// to "0".
		for ( j = 0; j < statValues.length; j++ ) {
			if ( !Double.isNaN( statValues[j]) ) {
				min = statValues[j];
				max = statValues[j];
				j++;
				break;
			}
		}

		for ( ; j < statValues.length; j++ ) {
			if ( !Double.isNaN( statValues[j]) ) {
				min = Math.min(min, statValues[j]);
				max = Math.max(max, statValues[j]);
			}
		}

		// The default number to keep is the count of values, so by default no column is dropped.
		numKeepTextField.setText( props.getValue("numKeep", Integer.toString(statValues.length)) );

		int roundingPlaces = MinerApp.getWorksheetPropertiesManager().getNumDigitsInViewers();
		StringBuffer roundingString = new StringBuffer();
		roundingString.append("0.");
		// Builds one unit in the last displayed decimal place: with 3 digits the string is
		// "0.001", and with 0 or 1 digits the loop adds no zeros and gives "0.1".
		for (int i = 0; i < roundingPlaces - 1; i++) {
			roundingString.append('0');
		}
		roundingString.append('1');
		double roundingValue = Double.parseDouble(roundingString.toString());
		// Widening the bounds by one display unit keeps the extreme values inside the default
		// range once they are rounded for display. For example, a min of 2.3456 shown to 3 places
		// becomes 2.345.
		min -= roundingValue;
		max += roundingValue;

		minTextField.setText( props.getValue("minValue", Double.isNaN(min) ? "0" : decimalFormatter.format(min)));
		maxTextField.setText( props.getValue("maxValue", Double.isNaN(max) ? "0" : decimalFormatter.format(max)));

		int rowCount = tableModel.getRowCount();
		// Removing row 0 once per original row empties the model.
		for ( int i = 0; i < rowCount; i++ ) {
			tableModel.removeRow(0);
		}

		for (int i = 0; i < columnNames.length; i++ ) {
			// Stores the full-precision value as a string; the model's getValueAt formats it for
			// display. This assumes statValues has at least as many entries as columnNames.
			tableModel.addRow( new Object[]{columnNames[i], String.valueOf(statValues[i])} );
		}

		getRootPane().setDefaultButton(okButton);

		refresh();

	}

	/**
	 * Glue on the left pushes the three fixed-size buttons to the right edge. Each mnemonic is the
	 * first character of its localized hotkey text, so that text must not be empty.
	 */
	protected JPanel createButtonPanel() {

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout(buttonPanel, BoxLayout.X_AXIS) );
		buttonPanel.setBorder( BorderFactory.createEmptyBorder(15, 5, 10, 5) );
		Dimension buttonSize = new Dimension(80, 25);

		buttonPanel.add( Box.createGlue() );
		buttonPanel.add( Box.createHorizontalStrut(5) );
		okButton = new JButton(okAction);
		okButton.setPreferredSize(buttonSize);
		okButton.setMnemonic( MinerApp.getText(okHotkeyString).charAt(0) );
		buttonPanel.add(okButton);
		buttonPanel.add( Box.createHorizontalStrut(5) );
		getRootPane().setDefaultButton(okButton);
		cancelButton = new JButton(cancelAction);
		cancelButton.setPreferredSize(buttonSize);
		cancelButton.setMnemonic( MinerApp.getText(cancelHotkeyString).charAt(0) );
		buttonPanel.add(cancelButton);
		// Escape triggers Cancel and F1 triggers Help from anywhere in the window, not only when
		// the button has focus.
		cancelButton.registerKeyboardAction(cancelAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonPanel.add( Box.createHorizontalStrut(5) );
		helpButton = new JButton(helpAction);
		helpButton.setPreferredSize(buttonSize);
		helpButton.setMnemonic( MinerApp.getText(helpHotkeyString).charAt(0) );
		buttonPanel.add(helpButton);
		buttonPanel.add( Box.createHorizontalStrut(5) );
		helpButton.registerKeyboardAction(helpAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

		return buttonPanel;

    }

	/**
	 * The exclusion list is computed first, so invalid input throws before any property is changed
	 * and the stored settings stay as they were.
	 */
	protected void saveProperties() throws NodeDialog.DialogException {

		colsExcluded = getExcludeColumnsFromFilterSpecification();

		// Both modes' field texts are stored, whichever method is selected, so switching methods
		// later restores what was typed in each.
		props.set("method", specifyNumRadioButton.isSelected() ? "number" : "range");
		props.set("numKeep", numKeepTextField.getText());
		props.set("minValue", minTextField.getText() ) ;
		props.set("maxValue", maxTextField.getText() ) ;

	}

	protected void onCancel() {
        colsExcluded = null;
		setVisible(false);
    }

	/**
	 * On invalid input the error is shown and the dialog stays open, so the user can correct the
	 * fields.
	 */
	protected void onOk() {
        try {
			saveProperties();
	        setVisible(false);
        }
        catch (NodeDialog.DialogException e) {
        	AcceleratorOptionPane.showOKDialog(this, e.getMessage(),
    			MinerApp.getText("NodeDialog_dialogCannotBeSaved"),
    			JOptionPane.ERROR_MESSAGE);
        }
	}

	protected void onHelp() {
		// The help topic is looked up by the dialog's localized title.
		MinerApp.getHelpManager().showTopic(this.getTitle());
	}

	public void createLayout() {

		Container container = getContentPane();
		container.setLayout(new BorderLayout());

		// The controls sit on the west side and the table fills the rest; restoreProperties later
		// replaces the title text with the stored label.
		JPanel centerPanel = new JPanel(new BorderLayout());
		titleBorder = BorderFactory.createTitledBorder(MinerApp.getText("ColumnFilterSpecificationDialog_statLabel"));
		centerPanel.setBorder( BorderFactory.createCompoundBorder(titleBorder, BorderFactory.createEmptyBorder(5, 5, 5, 5)) );
		centerPanel.add(createMainPanel(), BorderLayout.WEST);
		centerPanel.add(createTablePanel(), BorderLayout.CENTER);
		container.add(centerPanel, BorderLayout.CENTER);
		container.add( createButtonPanel(), BorderLayout.SOUTH );

	}

	private JPanel createTablePanel() {
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder( BorderFactory.createEmptyBorder(0, 15, 0, 0) );

		tableModel = new DefaultTableModel() {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
			// override getValueAt
			public Object getValueAt(int row, int column) {
				// Column 0 holds names and is returned as stored. Column 1 holds the
				// full-precision strings, which are parsed and re-formatted here, so display
				// rounding follows the worksheet setting without changing the stored value.
				Object o = super.getValueAt(row, column); // get the stored value
				if ( column == 0 ) return o;
				if (o instanceof String) {
					try {
						double full = Double.parseDouble((String) o);
						o = decimalFormatter.format(full);
					} catch (Exception e) {
						// The super method should only ever return the strings
						// that were added to the model in restoreProperties,
						// so parse exceptions should never occur
						e.printStackTrace();
					}
				}
				return o;
			}
		};

		sorter = new NodeDialog.TableSorter(tableModel) {
			public void addMouseListenerToHeaderInTable(JTable table) {
			    final NodeDialog.TableSorter sorter = this;
			    final JTable tableView = table;
			    tableView.setColumnSelectionAllowed(false);
			    // A single click on a header sorts by that column in the current direction and
			    // flips the direction for the next click. For example, the first click sorts
			    // ascending and the second descending. refresh runs afterwards because sorting
			    // moves rows and the selection must be reapplied by name.
			    MouseAdapter listMouseListener = new MouseAdapter() {
			        public void mouseClicked(MouseEvent e) {
			            TableColumnModel columnModel = tableView.getColumnModel();
			            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			            // Converts from view to model index because sortByColumn works on model
			            // columns; -1 means the click hit no column.
			            int column = tableView.convertColumnIndexToModel(viewColumn);
			            if (e.getClickCount() == 1 && column != -1) {
			                sorter.sortByColumn(column, sorter.ascending);
			                sorter.ascending = !sorter.ascending;
			                refresh();
			            }
			        }
			    };
			    JTableHeader th = tableView.getTableHeader();
			    th.addMouseListener(listMouseListener);
			    table.addMouseListener(new MouseAdapter() {
			        public void mousePressed(MouseEvent e) {
			        	// Any button other than the left one opens a one-item menu that copies the
			        	// selected rows.
			        	if ( e.getButton() != MouseEvent.BUTTON1 ) {
			                JPopupMenu popup = new JPopupMenu();
			                popup.add( new AbstractAction(MinerApp.getText("ColumnFilterSpecificationDialog_copySelectedRows")) {
			                	public void actionPerformed(ActionEvent ae) {
			                		TransferHandler tf = tableView.getTransferHandler();
			                		Clipboard clip = tableView.getToolkit().getSystemClipboard();
									if ( clip != null )
										tf.exportToClipboard( tableView, clip, TransferHandler.COPY );
									// Also exports to the platform's selection clipboard;
									// getSystemSelection returns null where the platform has none,
									// and the check skips it then.
									clip = tableView.getToolkit().getSystemSelection();
									if ( clip != null )
										tf.exportToClipboard( tableView, clip, TransferHandler.COPY );
			                	}
			                });
			                popup.show( tableView, e.getX(), e.getY() );
			        	}

			        }
			    });
			}
		};

		tableModel.setColumnIdentifiers( new Object[]{MinerApp.getText("ColumnFilterSpecificationDialog_name"), MinerApp.getText("ColumnFilterSpecificationDialog_value")} );
		// The table shows the sorter's view of the model, so view row indexes can differ from
		// model row indexes after a sort.
		table = new JTable(sorter);
		// The table is disabled; its selection is set only by refresh to show which columns would
		// be kept.
		table.setEnabled(false);
		sorter.addMouseListenerToHeaderInTable(table);
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		int columnCount = tableModel.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			// Every column gets the shared renderer and no editor, in addition to the model
			// refusing edits.
			TableColumn column = table.getColumn(table.getColumnName(i));
			column.setCellRenderer(new NodeDialog.GeneralRenderer());
			column.setCellEditor(null);
		}

		JScrollPane scrollingTable = new JScrollPane(table);

		tablePanel.add(scrollingTable, BorderLayout.CENTER);

		return tablePanel;

	}

	/**
	 * Reads the selected mode's fields and returns the names ColumnFilterTools reports as
	 * excluded. It throws DialogException when a field does not parse.
	 */
	private String [] getExcludeColumnsFromFilterSpecification() throws NodeDialog.DialogException {
        int numToKeep = 0;
        double minValue = 0.0d;
        double maxValue = 0.0d;
        if ( specifyNumRadioButton.isSelected() ) {
            try {
                numToKeep = Integer.parseInt( numKeepTextField.getText() );
            }
            catch (Exception e) {
            	throw new NodeDialog.DialogException(MinerApp.getText("ColumnFilterSpecificationDialog_invalidInputError"));
            }
            // Keeping zero columns calls the tool in number mode with a count of 0.
            if ( numToKeep == 0 ) {
                return ColumnFilterTools.getExcludeColumnsFromFilterSpecification(columnNames, statValues, true,
                		0, minValue, maxValue);
            }
            // A count above the number of columns is clamped and written back. For example, 50
            // with 12 columns becomes 12 in the field.
            if ( numToKeep > columnNames.length ) {
            	numToKeep = columnNames.length;
            	numKeepTextField.setText( Integer.toString(numToKeep) );
            }

        } else {
            try {
                // Parsed with the same formatter that wrote the defaults, so locale-specific
                // decimal signs round-trip.
                minValue = decimalFormatter.parse( minTextField.getText() ).doubleValue();
                maxValue = decimalFormatter.parse( maxTextField.getText() ).doubleValue();
            }
            catch (Exception e) {
        		throw new NodeDialog.DialogException(MinerApp.getText("ColumnFilterSpecificationDialog_invalidInputError"));
            }
            // An inverted range (min above max) is handed to the tool exactly like keeping zero
            // columns in number mode.
            if ( minValue > maxValue ) {
                return ColumnFilterTools.getExcludeColumnsFromFilterSpecification(columnNames, statValues, true,
                		0, minValue, maxValue);
            }
        }

        String [] excludedColumns = ColumnFilterTools.getExcludeColumnsFromFilterSpecification(columnNames, statValues,
                    specifyNumRadioButton.isSelected(), numToKeep, minValue, maxValue);

        return excludedColumns;
    }

	/**
	 * Selects each table row whose name is not in the excluded list, so the highlighted rows are
	 * the columns that would be kept. If the input does not parse, it returns early and leaves the
	 * previous selection unchanged.
	 */
	private void refresh() {

		String[] excludedColumns = null;
		try {
			excludedColumns =
				getExcludeColumnsFromFilterSpecification();
		}
		catch (NodeDialog.DialogException ex) {
			return;
		}

		boolean isExcluded = false;
		table.clearSelection();
		// The loop uses the table's current row order, so it works after sorting because it
		// matches rows by the name in column 0.
		for (int i = 0; i < table.getRowCount(); i++) {
			isExcluded = false;
			for (int j = 0; j < excludedColumns.length; j++) {
				if ( table.getValueAt(i, 0).equals(excludedColumns[j]) ) {
					isExcluded = true;
					// Setting j to the array length ends the inner search at the first match.
					j = excludedColumns.length;
				}
			}
			if ( !isExcluded ) {
				table.addRowSelectionInterval(i, i);
			}
			this.repaint();
		}

	}

	// this panel is added under the title border
	protected JPanel createMainPanel() {

		JPanel mainPanel = new JPanel(new GridBagLayout());

		specifyNumRadioButton = new JRadioButton( MinerApp.getText("ColumnFilterSpecificationDialog_numToKeep") );
		specifyNumRadioButton.setMnemonic( MinerApp.getText("ColumnFilterSpecificationDialog_specifyNumberHotkey").charAt(0) );
		specifyRangeRadioButton = new JRadioButton( MinerApp.getText("ColumnFilterSpecificationDialog_specifyRange") );
		specifyRangeRadioButton.setMnemonic( MinerApp.getText("ColumnFilterSpecificationDialog_specifyRangeHotkey").charAt(0) );
		ButtonGroup specifyMethodButtonGroup = new ButtonGroup();
        specifyMethodButtonGroup.add(specifyNumRadioButton);
        specifyMethodButtonGroup.add(specifyRangeRadioButton);

        // declare listeners
        methodButtonListener = new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		boolean useNum = specifyNumRadioButton.isSelected();
        		numKeepTextField.setEnabled( useNum );
                minTextField.setEnabled( !useNum );
                maxTextField.setEnabled( !useNum );
                numKeepLabel.setEnabled( useNum );
                minLabel.setEnabled( !useNum );
                maxLabel.setEnabled( !useNum );
                refresh();
            }
        };
        // Enter in a field and leaving a field both recompute the selection, so the table follows
        // edits without pressing OK.
        textFieldListener = new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
                refresh();
            }
        };
        focusListener = new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
                refresh();
            }
        };

        specifyNumRadioButton.addActionListener( methodButtonListener );
        specifyRangeRadioButton.addActionListener( methodButtonListener );

        numKeepTextField = new JTextField( 10 );
        numKeepTextField.addFocusListener( focusListener );
        numKeepTextField.addActionListener( textFieldListener );
        // Each field gets the document class named here, which sets what text the field will take
        // in.
        numKeepTextField.setDocument( new NodeDialog.InputIntegerDoc() );
        maxTextField = new JTextField(10);
        maxTextField.addFocusListener( focusListener );
        maxTextField.addActionListener( textFieldListener );
        maxTextField.setDocument( new NodeDialog.InputAllDoubleDoc() );
        minTextField = new JTextField(10);
        minTextField.addFocusListener( focusListener );
        minTextField.addActionListener( textFieldListener );
        minTextField.setDocument( new NodeDialog.InputAllDoubleDoc() );

        methodLabel = new JLabel( MinerApp.getText("ColumnFilterSpecificationDialog_method") );
        methodLabel.setLabelFor( specifyNumRadioButton );

        numKeepLabel = new JLabel( MinerApp.getText("ColumnFilterSpecificationDialog_number") );
        numKeepLabel.setLabelFor( numKeepTextField );
        numKeepLabel.setDisplayedMnemonic( MinerApp.getText("ColumnFilterSpecificationDialog_numberHotkey").charAt(0) );

        maxLabel = new JLabel( MinerApp.getText("ColumnFilterSpecificationDialog_max") );
        maxLabel.setLabelFor( maxTextField );
        maxLabel.setDisplayedMnemonic( MinerApp.getText("ColumnFilterSpecificationDialog_maxHotkey").charAt(0) );
        minLabel = new JLabel( MinerApp.getText("ColumnFilterSpecificationDialog_min") );
        minLabel.setLabelFor( minTextField );
        minLabel.setDisplayedMnemonic( MinerApp.getText("ColumnFilterSpecificationDialog_minHotkey").charAt(0) );

        GridBagConstraints constraints = new GridBagConstraints();
		// Column 0 holds the method label, radio buttons and field labels; column 1 holds the text
		// fields. Field labels are indented 30 pixels against 15 for the radio buttons to show
		// which method they belong to.
		constraints.anchor = GridBagConstraints.NORTHWEST;
		Insets fieldInsets = new Insets(0, 15, 0, 0);
		Insets labelInsets = new Insets(0, 30, 0, 0);
		mainPanel.add( methodLabel, constraints );
		constraints.gridy = 1;
		constraints.insets = fieldInsets;
		mainPanel.add( specifyNumRadioButton, constraints );

		constraints.insets = labelInsets;
		constraints.gridy = 2;
		mainPanel.add( numKeepLabel, constraints );
		constraints.insets = fieldInsets;
		constraints.weightx = 1.0;
		constraints.gridx = 1;
		mainPanel.add( numKeepTextField, constraints );

		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.weightx = 0.0;
		constraints.insets = fieldInsets;
		mainPanel.add( specifyRangeRadioButton, constraints );

		constraints.insets = labelInsets;
		constraints.gridy = 4;
		mainPanel.add( minLabel, constraints );
		constraints.insets = fieldInsets;
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		mainPanel.add( minTextField, constraints );

		constraints.insets = labelInsets;
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.weightx = 0.0;
		mainPanel.add( maxLabel, constraints );
		constraints.insets = fieldInsets;
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		// The weight on the last row takes all spare height, which keeps the rows packed at the
		// top.
		constraints.weighty = 1.0;
		mainPanel.add( maxTextField, constraints );

		return mainPanel;
	}

	/**
	 * Overridden with setMaximumSize, getMinimumSize and setMinimumSize to read and write the
	 * fields that getPermittedSize uses.
	 */
	public Dimension getMaximumSize () {
		return maximumSize;
	}

	public Dimension getMinimumSize () {
		return minimumSize;
	}

	public void setMaximumSize ( Dimension maximumSize ) {
		this.maximumSize = maximumSize;
	}

	public void setMinimumSize ( Dimension minimumSize ) {
		this.minimumSize = minimumSize;
	}

	/**
	 * Clamps each dimension between the stored minimum and maximum; a null bound is marked by -1
	 * and skipped. The maximum is applied before the minimum, so the minimum wins if they
	 * conflict. For example, 300x5000 with a minimum of 460x290 and a maximum of 1920x1080 gives
	 * 460x1080.
	 */
	public Dimension getPermittedSize ( Dimension dimension ) {
	double width = dimension.getWidth();
	double height = dimension.getHeight();

	double minHeight = -1, maxHeight = -1, minWidth = -1, maxWidth = -1;

	if( minimumSize != null ) {
	    minHeight = minimumSize.getHeight();
	    minWidth = minimumSize.getWidth();
	}
	if( maximumSize != null ) {
	    maxHeight = maximumSize.getHeight();
	    maxWidth = maximumSize.getWidth();
	}

	if( maxWidth != -1 && width > maxWidth )
	    width = maxWidth;

	if( minWidth != -1 && width < minWidth )
	    width = minWidth;

	if( maxHeight != -1 && height > maxHeight )
	    height = maxHeight;

	if( minHeight != -1 && height < minHeight )
	    height = minHeight;

	return new Dimension((int)width, (int)height);
	}

	/**
	 * Each action only forwards to its on-method, so a subclass can change the OK, Cancel or Help
	 * behaviour by overriding that method.
	 */
	protected void createActions() {
        okAction = new AbstractAction(MinerApp.getText(okString)) {
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		};
        cancelAction = new AbstractAction(MinerApp.getText(cancelString)) {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		};
        helpAction = new AbstractAction(MinerApp.getText(helpString)) {
			public void actionPerformed(ActionEvent e) {
				onHelp();
			}
		};

	}

	private static ColumnFilterSpecificationDialog instance = null;
}
