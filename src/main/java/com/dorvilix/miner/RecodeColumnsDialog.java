/*
 * A Swing node dialog that lets the user choose input columns and list each as a recoding row.
 * Each row has a validity icon, the old column name, a new column name, an output type and an Edit
 * button. The per-row value mappings are held in `_arrayRecodingEntryVectors`, which stays
 * index-aligned with the table rows. `restoreProperties` fills the column combo box, the table and
 * that vector from the node properties and input metadata, and `saveProperties` writes them back.
 * Table model events reach `tableChanged`, which revalidates rows and writes the result into
 * column 0. `_turnOffTableChanged` blocks the events caused by its own writes, and `IconRenderer`
 * reads the per-row messages kept in `_rowMessages` for tooltips.
 */
package com.dorvilix.miner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * NodeDialog subclass that defines the dialog for RecodeColumnsEngineNode.
 **/
public class RecodeColumnsDialog extends NodeDialog
	implements TableModelListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Element i holds the value mapping for table row i and may be null when stored values could
	 * not be parsed. Every add or remove of a table row must be matched here first, because
	 * validation and the editor look entries up by row index.
	 */
	private Vector<RecodingEntryVector>     _arrayRecodingEntryVectors = null;
	/**
	 * Static, so it is shared by every instance. It maps each input column name to its metadata
	 * type, including date/time columns that the combo box leaves out. Validation and the edit
	 * dialog use it to find a row's original type.
	 */
	public static HashMap<String, String> _hashColumnNameToType = null;
	
	/**
	 * Creates the dialog on the first call and returns that same object afterwards, so the table
	 * and vectors live on between uses until `restoreProperties` resets them.
	 */
	public static RecodeColumnsDialog getInstance() {
		if (instance == null) {
			instance = new RecodeColumnsDialog();
		}
		return instance;
	}
	
	/**
	 * Create a new RecodeColumnsDialog instance.
	 **/
	protected RecodeColumnsDialog() {
		// The same 525x600 size serves as both the minimum and the starting size.
		Dimension min = new Dimension(525, 600);
		setMinimumSize(min);
		
		setSize(min);
	}
	
	/**
	 * Tooltip text for each table row, indexed like the rows and grown on demand by
	 * `fixupRowMessageVector`.
	 */
	private Vector<String>   _rowMessages = null;
	
	/**
	 * Pads the message list with the "valid" text up to and including `row`. For example, with
	 * size 2 and row 4, indices 2, 3 and 4 are added, leaving size 5.
	 */
	private void fixupRowMessageVector(int row) {
		if (_rowMessages == null) {
			_rowMessages = new Vector<String>();
		}
		
		int nSize = _rowMessages.size();
		if (row >= nSize) {
			for (int i = nSize; i < row + 1; i++) {
				_rowMessages.add(MinerApp.getText("RecodeColumnsDialog_validRecoding"));	
			}
		}
	}	
	
	/**
	 * Because of the padding, a row whose message was never set reads as the "valid" text.
	 */
	public String getRowMessage(int row) {
		String messageFound = null;
		
		fixupRowMessageVector(row);
		messageFound = _rowMessages.get(row);
		return messageFound;
	}
	public void setRowMessage(int row, String message) {
		fixupRowMessageVector(row);
		_rowMessages.set(row, message);
	}
	/**
	 * Determines whether the "seed and random selector" components are displayed.
	 *
	 *  @return true, since this dialog displays the seed and random selector components.
	 */
	public boolean displaySeedPanel() {
		return true;
	}

	//
	// Subclass methods
	//

	/**
	 * Get the properties from the node model, or return null if there
	 * are no properties.
	 * A convenience method to put the code in one place.
	 **/
	private XTProps getProps() {
		XTProps props = getNodeModel().getXTProps();
		return props;
	}
	
	/**
	 * Get the metadata from the node model, or return null if there is none.
	 * A convenience method to put the code in one place.
	 **/
	private XTMetaData getMetadata() {
		// Reads the metadata of input port 0. On any failure it shows an error dialog, prints the
		// stack trace and returns null, so callers must handle null.
		XTMetaData metaData = null;
		getNodeModel().getXTProps();
		
		try {
			metaData = getNodeModel().getInputMetaData(0);
		} catch (Exception e) {
			AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
					MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		return metaData;
	}

	/**
	 * Initialize the dialog from the given node model's properties.
	 **/
	public void restoreProperties() {
		// Clears the entry vector and the type map before reloading, so neither keeps entries from
		// an earlier node.
		super.restoreProperties();

		if (_arrayRecodingEntryVectors != null) {
			_arrayRecodingEntryVectors.removeAllElements();
		}
		
		if (_hashColumnNameToType == null) {
			_hashColumnNameToType = new HashMap<String, String>();
		} else {
			_hashColumnNameToType.clear();
		}
		
		XTProps props = getProps();
		// With no properties, it returns before the tolerance, the combo box and the table are
		// reset.
		if (props == null) {
			return;
		}
		// Without metadata the column choices stay empty; the tolerance and the table are still
		// restored from this node.
		XTMetaData metaData = getMetadata();

		// Check if properties exist before using them.  If they do not exist, use default values.
		toleranceEditField.setText(props.getValue(RecodeColumnsEngineNode.CONTINUOUS_TOLERANCE_ATTRIBUTE_TAG
			, MinerApp.getText("RecodeColumnsDialog_defaultTolerance")));

		// Use metaData to repopulate the globalColumnComboBox
		Vector colnames = (metaData != null) ? metaData.getColumnNames() : new Vector();
		// Names and types are parallel lists, so index i of each describes the same column.
		Vector coltypes = (metaData != null) ? metaData.getColumnTypes() : new Vector();
		
		// clear the combo box
		globalColumnComboBox.removeAllItems();
		
		int nCols = colnames.size();
		// Every column goes into the type map, but date/time columns are kept out of the combo
		// box.
		for (int i = 0; i < nCols; i++) {
			String sColName = (String)colnames.get(i);
			String sType = (String)coltypes.get(i);
			_hashColumnNameToType.put(sColName, sType);
			if (sType.compareTo(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG) != 0) {
				globalColumnComboBox.addItem(sColName);
			}
		}

		// TABLE SETUP
		// stop any editing and clear the table
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		tableModel.clearTable();

		// Key path of [recode tag, row index, attribute tag, ""]; slots 1 and 2 change on each
		// pass. For example, row 0's old name is read from {tag, "0", OLDNAME tag, ""}.
		String[] propertyString = {RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG, "", "", ""};

		// The subproperty count gives the number of stored rows, read back as indices 0 to n-1 in
		// the form `updatePropertiesFromTable` writes them.
		Vector indexVector = props.getSubProperties(RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG);
		
		if (_arrayRecodingEntryVectors == null) {
				_arrayRecodingEntryVectors = new Vector<RecodingEntryVector>();
		}
		for (int i = 0; i < indexVector.size(); i++) {
			propertyString[1] = Integer.toString(i);
			propertyString[2] = RecodeColumnsEngineNode.VALID_ATTRIBUTE_TAG;	
			
			Boolean bValid = Boolean.parseBoolean(props.getValue(propertyString));

			propertyString[2] = RecodeColumnsEngineNode.OLDNAME_ATTRIBUTE_TAG;
			String oldName   = props.getValue(propertyString);
			propertyString[2] = RecodeColumnsEngineNode.NEWNAME_ATTRIBUTE_TAG;
			String newName   = props.getValue(propertyString);
			propertyString[2] = RecodeColumnsEngineNode.NEWTYPE_ATTRIBUTE_TAG;
			String newType   = props.getValue(propertyString);
			
			propertyString[2] = RecodeColumnsEngineNode.VALUES_ATTRIBUTE_TAG;
			String rawValues = props.getValue(propertyString);
			
			RecodingEntryVector entryVector = RecodingEntryVector.getFromString(rawValues);
			if (entryVector != null) {
				bValid = entryVector.IsAllValid();
			}
			// Added even when null, so this vector stays aligned with the row added next.
			_arrayRecodingEntryVectors.add(entryVector);
			
			// The entry is stored before `addRow` because the INSERT event runs `UpdateValidation`
			// for this row, which reads the entry and may overwrite `bValid` in column 0.
			tableModel.addRow(new Object[] {bValid, oldName, newName, newType});
		}
		
		// enable the delete button as needed
		if (tableModel.getRowCount() > 0) {
			removeColumnButton.setEnabled(true);
		}
		
		propertyString = null;
	}

	/**
	 * Save the dialog state into the given node model's properties.
	 **/
	public void saveProperties() throws DialogException {

		// A cell still being edited is committed first, so its value is the one that gets saved.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		super.saveProperties();

		XTProps props = getNodeModel().getXTProps();
		// The tolerance is saved as the field's text; it is checked only on Enter or on permanent
		// focus loss.
		props.set(RecodeColumnsEngineNode.CONTINUOUS_TOLERANCE_ATTRIBUTE_TAG, toleranceEditField.getText());
		updatePropertiesFromTable(props);
	}

	//
	// Private methods
	//

	private void updatePropertiesFromTable(XTProps props) {

		// Remove all properties from re-coding information in order to clean-regenerate from the table.
		props.removeProperty(new String[] {RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG});

		// Stop editing if so
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}

		// Loop over table entries, generate new two-level deep re-coding entries.
		String[] propertyString = {RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG, "", "", ""};
		for (int i = 0; i < table.getRowCount(); i++) {

			// View column indices are used here, which is why column reordering is turned off.
			// Column 4 holds the Edit button and carries no data.
			Boolean bValid = ((Boolean) table.getValueAt(i, 0));
			String oldName  = (String) table.getValueAt(i, 1);
			String newName  = (String) table.getValueAt(i, 2);
			String newType  = (String) table.getValueAt(i, 3);
			String values = "";
			
			RecodingEntryVector entryVector = _arrayRecodingEntryVectors.get(i);
			// A null mapping is saved as an empty string.
			if (entryVector != null) {
				values = entryVector.toString();
			}
			
			propertyString[1] = Integer.toString(i);
			propertyString[2] = RecodeColumnsEngineNode.VALID_ATTRIBUTE_TAG;
			props.set(propertyString, bValid.toString());
			propertyString[2] = RecodeColumnsEngineNode.OLDNAME_ATTRIBUTE_TAG;
			props.set(propertyString, oldName);
			propertyString[2] = RecodeColumnsEngineNode.NEWNAME_ATTRIBUTE_TAG;
			props.set(propertyString, newName);
			propertyString[2] = RecodeColumnsEngineNode.NEWTYPE_ATTRIBUTE_TAG;
			props.set(propertyString, newType);
			propertyString[2] = RecodeColumnsEngineNode.VALUES_ATTRIBUTE_TAG;
			props.set(propertyString, values);
		}
		propertyString = null;
	}
	/**
	 * Create the actions associated with this dialog.
	 **/
	public void createActions() {
		super.createActions();

		createColumnAction = new AbstractAction(MinerApp.getText("RecodeColumnsDialog_add")){
			public void actionPerformed(ActionEvent e) {

				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}

				// Use metaData to look up the type of the selected column
				XTMetaData metaData = getMetadata();
				// A row is added only when input metadata is available.
				if (metaData != null) {
					// This placeholder type stays when nothing is selected or the name has no
					// entry in the map.
					String sCurrentType = MinerApp.getText("RecodeColumnsDialog_unknownColumnType"); 
					int nColumnSelected = globalColumnComboBox.getSelectedIndex();
					if (nColumnSelected >= 0) {
						// the combo box skips date/time columns, so look the type up by name
						String sFoundType = _hashColumnNameToType.get(globalColumnComboBox.getSelectedItem());
						if (sFoundType != null) {
							sCurrentType = sFoundType;
						}
					}
					
					if (_arrayRecodingEntryVectors == null) {
						_arrayRecodingEntryVectors = new Vector<RecodingEntryVector>();
					}
					// The new mapping starts empty and is stored before `addRow`, so INSERT
					// validation finds it. The old and new names both start as the selected
					// column, so adding the same column twice marks the second row invalid as a
					// duplicate. If the combo box is empty, the names are null and validation
					// catches the resulting exception, marking the row invalid.
					RecodingEntryVector entryVector = new RecodingEntryVector();
					_arrayRecodingEntryVectors.add(entryVector);
					
					// insert the row
					tableModel.addRow(new Object[] {entryVector.IsAllValid(), globalColumnComboBox.getSelectedItem(), globalColumnComboBox.getSelectedItem(), sCurrentType});
				}
				// enable it if necessary
				if (tableModel.getRowCount() > 0) {
					removeColumnButton.setEnabled(true);
				}
				
			}
		};

		removeColumnAction = new AbstractAction(MinerApp.getText("RecodeColumnsDialog_remove")){
			public void actionPerformed(ActionEvent e) {
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}

				int[] rows = table.getSelectedRows();
				// Rows are removed from the highest index down, so the lower indices stay correct.
				// For selection {1,3}, row 3 goes first, then row 1.
				for (int i = rows.length - 1; i >= 0; i--) {
					RecodingEntryVector entryVector = _arrayRecodingEntryVectors.get(rows[i]);
					if (entryVector != null) {
						entryVector.removeAllElements();
					}
					_arrayRecodingEntryVectors.remove(rows[i]);
					// DELETE handling is suppressed for each removal, and all rows are revalidated
					// once afterwards. A removal can make a former duplicate unique again.
					_turnOffTableChanged = true;
					tableModel.removeRow(rows[i]);
					_turnOffTableChanged = false;
				}
				UpdateValidation(tableModel);
				// Disable the button when the table is empty
				if (table.getRowCount() < 1) {
					removeColumnButton.setEnabled(false);
				}
				rows = null;
			}
		};

	}

	/**
	 * Trims the text and resets the field to the default when it is empty or does not parse as a
	 * double. `throw null` raises a `NullPointerException` that lands in the same catch. A valid
	 * value is left exactly as typed.
	 */
	public static void checkToleranceValue(JTextField toleranceTextField) {
		try {
			String sValue = toleranceTextField.getText().trim();
			if (sValue.length() <= 0) {
				throw null;
			}
			Double.parseDouble(sValue);
		} catch (Exception e) {
			toleranceTextField.setText(MinerApp.getText("RecodeColumnsDialog_defaultTolerance"));
		}
	}
	
	/**
	 * Populate the options panel.
	 **/
	public JPanel createOptionsPanel() {
		JPanel optionsPanel = new JPanel(new GridBagLayout());
		
		optionsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(MinerApp.getText("RecodeColumnsDialog_recodeColumns")),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			
        Dimension buttonSize = new Dimension(100, 21);
        // Both buttons are built from actions made in `createActions`, so that method must run
        // before this one.
        createColumnButton = new JButton(createColumnAction);
		createColumnButton.setMnemonic(MinerApp.getText("RecodeColumnsDialog_createColumnHotkey").charAt(0));
        createColumnButton.setPreferredSize(buttonSize);
        createColumnButton.setMinimumSize(buttonSize);

		String typeString = MinerApp.getText("RecodeColumnsDialog_selectColumn");
		JLabel typeLabel = new JLabel(typeString);
		globalColumnComboBox = new JComboBox();
		globalColumnComboBox.setMinimumSize(buttonSize);
		globalColumnComboBox.setPreferredSize(buttonSize);
		typeLabel.setLabelFor(globalColumnComboBox);
		typeLabel.setDisplayedMnemonic(MinerApp.getText("RecodeColumnsDialog_selectColumnHotkey").charAt(0));
		
		// table model
		tableModel = new RCTableModel();
		tableModel.setColumnIdentifiers(new Object[] {" ", MinerApp.getText("RecodeColumnsDialog_ColumnName"), MinerApp.getText("RecodeColumnsDialog_NewColumn"), MinerApp.getText("RecodeColumnsDialog_OutputType"), MinerApp.getText("RecodeColumnsDialog_RecodingEdit")});

		table = new DialogTable(tableModel);
		// The dialog listens to the model, and all validation runs from `tableChanged`.
		table.getModel().addTableModelListener(this);
		// Reordering is disabled because the save code and the renderers address columns by fixed
		// view index.
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowSelectionAllowed(true);
		
		table.setRowHeight(25);
		// With auto-resize off, the widths in `columnSizes` are kept and the table scrolls
		// sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// Default editor for string cells.
		JTextField defaultEditField = new JTextField();
		table.setDefaultEditor(String.class, new DefaultCellEditor(defaultEditField));

		// For column type selection in one 'Column Type' cell. 
        JComboBox typeComboBox = new JComboBox(dataTypes);
		
		int columnCount = tableModel.getColumnCount();
		// Every column first gets a left-justified renderer. Columns 0 and 4 then replace it, and
		// `columnSizes[i]` sets the width of column i.
		for (int i = 0; i < columnCount; i++) {
			String sColumnName = table.getColumnName(i);
			TableColumn column = table.getColumn(sColumnName);
			column.setCellRenderer(new LeftJustifiedStringRenderer());
			column.setPreferredWidth(columnSizes[i]);
	        column.setWidth(columnSizes[i]);

			if (i == 0) {
				column.setCellRenderer(new IconRenderer());
			} else if (i == 3) {
				column.setCellEditor(new DefaultCellEditor(typeComboBox));
			}  else if (i == 4) {
				column.setCellRenderer(new ButtonRenderer());
				// The checkbox only satisfies the `DefaultCellEditor` constructor; the visible
				// component is the editor's button.
				column.setCellEditor(new ButtonEditor(new JCheckBox()));
			}
		}

		JScrollPane scrollingTable = new JScrollPane(table);
		// set the preferred size of the scrolling table
		scrollingTable.setPreferredSize(new Dimension(400, 150));

        // Create the remove button from its action.
        removeColumnButton = new JButton(removeColumnAction);
        removeColumnButton.setPreferredSize(buttonSize);
        removeColumnButton.setMinimumSize(buttonSize);
		removeColumnButton.setMnemonic(MinerApp.getText("CreateColumnsDialog_removeColumnHotkey").charAt(0));
		// Disabled until rows are added
		removeColumnButton.setEnabled(false);
					
		// Lay out the panel.
		GridBagConstraints constraints = new GridBagConstraints();
		{	JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
			topPanel.add(createColumnButton);
			topPanel.add(Box.createGlue());
			topPanel.add(typeLabel);
			topPanel.add(Box.createHorizontalStrut(5));
			topPanel.add(globalColumnComboBox);
			constraints.weightx = 1;
			constraints.anchor = constraints.NORTHWEST;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = constraints.HORIZONTAL;
			optionsPanel.add(topPanel, constraints);
		}

		int gridy = 1;
		// The top panel is placed without a row number, so it falls before row 1. `constraints` is
		// reused, so the bottom panel at row 2 inherits the table's weighty of 0.5 and its
		// 10-pixel insets.
		constraints.gridy = gridy++;
        constraints.weightx = 1;
        constraints.weighty = 0.5;
        constraints.insets = new Insets(10, 0, 10, 0);
		constraints.fill = constraints.BOTH;
		optionsPanel.add(scrollingTable, constraints);

		// Continuous variable tolerance
		toleranceEditField = new JTextField(10);
		toleranceEditField.setText(MinerApp.getText("RecodeColumnsDialog_defaultTolerance"));
		// update the tolerance value
		toleranceEditField.setAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				checkToleranceValue(toleranceEditField);
			}
		});
		// add focus listener
		toleranceEditField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Temporary focus loss, such as switching windows, is ignored.
				if (!e.isTemporary()) {
					checkToleranceValue(toleranceEditField);
				}
			}
		});
		String toleranceString = MinerApp.getText("RecodeColumnsDialog_toleranceCaption");
		JLabel toleranceLabel = new JLabel(toleranceString);
		toleranceLabel.setLabelFor(toleranceEditField);
		toleranceLabel.setDisplayedMnemonic(MinerApp.getText("RecodeColumnsDialog_toleranceCaptionHotKey").charAt(0));

		{	JPanel bottomPanel = new JPanel();
			bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
			bottomPanel.add(removeColumnButton);
			bottomPanel.add(Box.createGlue());
			bottomPanel.add(Box.createHorizontalStrut(60));
			bottomPanel.add(toleranceLabel);
			bottomPanel.add(Box.createHorizontalStrut(5));
			bottomPanel.add(toleranceEditField);
			constraints.gridy = gridy++;
			constraints.weightx = 1;
			constraints.anchor = constraints.NORTHWEST;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = constraints.HORIZONTAL;
			optionsPanel.add(bottomPanel, constraints);
		}
		
		return optionsPanel;
	}

	/**
	 * Revalidates every row, passing column -1 so that each row's mapping is checked with
	 * `IsAllValid`.
	 */
	private void UpdateValidation(TableModel model) {
		if (model == null) {
			return;
		}
		int nRows = model.getRowCount();
		if (nRows <= 0) {
			return;
		}
		for (int i = 0; i < nRows; i++) {
			this.UpdateValidation(model, i, -1);
		}
	}
	/**
	 * Checks run in order: blank new name; the same old/new pair as another row; the same new name
	 * as another row, checked only if the row is still valid; then the mappings. The last failing
	 * check sets the message. For rows a→x and b→x, the pairs differ but the new names match, so
	 * each gets the "new name same as another" message.
	 */
	private void UpdateValidation(TableModel model, int row, int column) {
		if (model == null ) {
			return;
		}
		int nRows = model.getRowCount();
		if (nRows <= 0) {
			return;
		}

		boolean bValid = true;
		setRowMessage(row, MinerApp.getText("RecodeColumnsDialog_validRecoding"));
		
		// Just rebuild the whole recoding, so that if any recoding is invalid or has missing data, then
		// the whole thing is invalid.
		try {
			String oldName = (String)model.getValueAt(row, 1);
			String newName = (String)model.getValueAt(row, 2);
			
			if (newName.trim().length() <= 0) {
				bValid = false;
				setRowMessage(row, MinerApp.getText("RecodeColumnsDialog_newNameInvalid"));
			}
			
			// Loop through (must be N^2, since rows may not be sorted in any way)
			//  to determine if this oldName/newName pair is unique.
			for (int i = 0; i < nRows; i++) {
				if (i != row) {
					String oldNameFound = (String)model.getValueAt(i, 1);
					String newNameFound = (String)model.getValueAt(i, 2);
					
					if ((oldNameFound.compareTo(oldName) == 0) && (newNameFound.compareTo(newName) == 0)) {
						bValid = false;
						setRowMessage(row, MinerApp.getText("RecodeColumnsDialog_oldNameSameAsAnother"));
						break;
					}
				}
			}

			// Loop through to determine if this new name is unique.
			if (bValid) {
				for (int i = 0; i < nRows; i++) {
					if (i != row) {
						String newNameFound = (String)model.getValueAt(i, 2);
						
						if (newNameFound.compareTo(newName) == 0) {
							bValid = false;
							setRowMessage(row, MinerApp.getText("RecodeColumnsDialog_newNameSameAsAnother"));
							break;
						}
					}
				}
			}
			
			// After an output-type edit (column 3), `Validate` rechecks the mappings against the
			// old and new types; otherwise their current state is used. The non-short-circuit `&`
			// makes sure `Validate` always runs.
			RecodingEntryVector entryVector = _arrayRecodingEntryVectors.get(row);
			if (entryVector != null) {
				boolean bValidEntries = true;
				if (column == 3) {
					String oldType = _hashColumnNameToType.get(oldName);
					String newType = (String)model.getValueAt(row, 3);
					
					bValidEntries = bValidEntries & entryVector.Validate(oldType, newType);
				} else {
					bValidEntries = bValidEntries & entryVector.IsAllValid();
				}
				
				if (!bValidEntries) {
					setRowMessage(row, MinerApp.getText("RecodeColumnsDialog_invalidRecoding"));
				}
				bValid = bValid & bValidEntries;
			}
			
		} catch (Exception ex) {
			setRowMessage(row, MinerApp.getText("RecodeColumnsDialog_invalidRecoding"));
			bValid = false;
		}

		// Writing the flag fires an UPDATE event for column 0. The flag stops `tableChanged` from
		// validating that write again.
		_turnOffTableChanged = true;
		model.setValueAt(bValid, row, 0);
		_turnOffTableChanged = false;
	}
    
	private boolean _turnOffTableChanged = false;
	private DialogTable table;
	private RCTableModel tableModel;
	private JButton createColumnButton;
	private JButton removeColumnButton;
	private JComboBox globalColumnComboBox;
	private JTextField toleranceEditField;

	/**
	 * Columns 0 and 1 are read-only; the new name, output type and Edit button columns keep
	 * `DefaultTableModel`'s editable default.
	 */
	private class RCTableModel extends DefaultTableModel {
		public boolean isCellEditable(int row, int column) {
			boolean isEditable = super.isCellEditable(row, column);
			
			// the valid flag and old name are not editable from the table
			if (column <= 1) {
				isEditable = false;
			}

			return isEditable;
		}
		/**
		 * Fires a single data-changed event, an UPDATE with column -1, which `tableChanged`
		 * ignores. No per-row DELETE events are sent.
		 */
		public void clearTable() {
			dataVector.removeAllElements();
			fireTableDataChanged();
		}
	}

	/**
	 * INSERT validates the new row (column -1, so mappings go through `IsAllValid`). DELETE
	 * revalidates all rows. UPDATE validates only the row whose single cell changed.
	 */
	public void tableChanged(TableModelEvent e) {
		if (_turnOffTableChanged) {
			return;
		}
		
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = (TableModel)e.getSource();
		if (model == null) {
			return;
		}			
		int nType = e.getType();
		switch(nType) {
		case TableModelEvent.INSERT :
			UpdateValidation(model, row, column);
			break;
		case TableModelEvent.DELETE :
			UpdateValidation(model);
			break;
		case TableModelEvent.UPDATE :
			if (column >= 0) {
				UpdateValidation(model, row, column);
			}
			break;
		}
	}

	/**
	 * The same button instance, always labeled with the Edit caption, is drawn for every row.
	 */
	private class ButtonRenderer extends JButton implements TableCellRenderer {
		JButton button;
		public ButtonRenderer() {
			setText(MinerApp.getText("RecodeColumnsDialog_editButtonCaption"));
			setOpaque(true);
		}
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
			return this;					
		}
	}

	/**
	 * Clicking a cell calls `getTableCellEditorComponent`, which sets `isPushed`; clicking the
	 * button then ends the edit. The `JTable` asks `getCellEditorValue`, which opens the mapping
	 * editor and returns null. The table stores that null in column 4, whose UPDATE event
	 * revalidates the row.
	 */
	public class ButtonEditor extends DefaultCellEditor {

        protected JButton button = new JButton();
        private String label;
        private boolean isPushed;

        public ButtonEditor(JCheckBox checkBox) {
            super(checkBox);
            button.setOpaque(true);
            button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireEditingStopped();
				}
            });
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            button.setText(MinerApp.getText("RecodeColumnsDialog_editButtonCaption"));
			
            isPushed = true;
            return button;
        }

        public Object getCellEditorValue() {
            if (isPushed) {
				// While editing, the button is installed in the table, so its parent is the table.
				DialogTable table = (DialogTable)button.getParent();
				if (table == null) {
					return null;
				}
				TableModel model = table.getModel();
				if (model == null) {
					return null;
				}
				// The clicked row is taken from the table's current selection.
				int rowClicked = table.getSelectedRow();
				
				RecodingEntryVector entryVector = _arrayRecodingEntryVectors.get(rowClicked);

				// The edit dialog is owned by the RecodeColumnsDialog containing this table;
				//  find it by walking up the component hierarchy.
				RecodeColumnsDialog parent = null;
				try {
					// Eight `getParent` steps climb from the table to the dialog. If the layout
					// differs, the cast or a null parent throws, and the edit dialog gets a null
					// owner.
					parent = (RecodeColumnsDialog)(table.getParent().getParent().getParent().getParent().getParent().getParent().getParent().getParent());
				} catch (Exception e) {
					
				}
				EditRecodingTableDialog dialog = new EditRecodingTableDialog(parent);
				
				String oldName = (String)model.getValueAt(rowClicked, 1);
				
				String oldType = _hashColumnNameToType.get(oldName);
				String newType = (String)model.getValueAt(rowClicked, 3);
				
				dialog.setColumnTypeOld(oldType);
				dialog.setColumnTypeNew(newType);
				dialog.setEntries(entryVector);
				
				// The row's mapping changes only when `showDialog` returns true.
				if (dialog.showDialog()) {
					if (entryVector == null) {
						 entryVector = new RecodingEntryVector();
					}
					
					entryVector.removeAllElements();
					// The old mapping is emptied, then replaced by the list the dialog returns.
					entryVector = dialog.getEntries();
					
					// Place at this row's entry vector position
					_arrayRecodingEntryVectors.set(rowClicked, entryVector);
					
					boolean bAllValid = entryVector.IsAllValid();
					
					// This UPDATE on column 0 is not suppressed, so `tableChanged` revalidates the
					// whole row and may replace `bAllValid`.
					model.setValueAt(bAllValid, rowClicked, 0); 
				}
            }
            // Reset so that a later commit without a fresh click does not reopen the editor.
            isPushed = false;
            return null;
        }

        public boolean stopCellEditing() {
            // Clearing the flag before `super` means a commit forced through `stopCellEditing`, as
            // in `saveProperties`, never opens the editor. The button's own listener calls
            // `fireEditingStopped` directly and keeps the flag set.
            isPushed = false;
            return super.stopCellEditing();
        }

        protected void fireEditingStopped() {
            super.fireEditingStopped();
        }
    }

	/**
	 * Shows the valid or invalid icon for the row's flag. Its tooltip is the owning dialog's row
	 * message, found by the same eight-level climb, and falls back to the invalid text.
	 */
	public class IconRenderer extends JLabel implements TableCellRenderer {

		public IconRenderer() {
			super();
			setOpaque(true);
			setBackground(Color.WHITE);
		}

		public Component getTableCellRendererComponent(JTable table, Object isOK, boolean isSelected, boolean hasFocus, int row, int column) {
			RecodeColumnsDialog dialog = null;
				
			try {
				dialog = (RecodeColumnsDialog)(table.getParent().getParent().getParent().getParent().getParent().getParent().getParent().getParent());
			} catch (Exception e) {
				
			}
			
			String rowMessage = MinerApp.getText("RecodeColumnsDialog_invalidRecoding");
			if (dialog != null) {
				rowMessage = dialog.getRowMessage(row);
			}

			Boolean newOK = (Boolean)isOK;
			if (newOK.booleanValue()) {
				setIcon(MinerApp.getResourceManager().getIcon("recode_column_valid.gif"));
			} else {
				setIcon(MinerApp.getResourceManager().getIcon("recode_column_invalid.gif"));
			}
			setToolTipText(rowMessage);
			return this;
		}

	}

	/**
	 * Starting widths for model columns 0 to 4, in order.
	 */
	private static final int[]    columnSizes = {20, 100, 100, 100, 150}; 
	private static final String[] dataTypes   = {XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG, 
					XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG, XTMetaData.STRING_TYPE_ATTRIBUTE_TAG};
    private AbstractAction createColumnAction;
    private AbstractAction removeColumnAction;
	private static RecodeColumnsDialog instance = null;
}
