/*
 * Shows a modal dialog for editing a list of recoding entries as a three-column table: a validity
 * icon, an old value and a new value. Callers set the old and new column types, load entries with
 * setEntries, then call showDialog, which blocks until OK or Cancel hides the dialog. Pressing OK
 * copies every table row into a new RecodingEntryVector, which getEntries and getEntriesRef then
 * expose. Each row insert, cell update or row delete reaches tableChanged, which revalidates the
 * affected rows. The result goes into column 0 and a parallel list of row messages, and the
 * column-0 renderer shows those messages as tooltips.
 */
package com.dorvilix.miner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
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

public class EditRecodingTableDialog extends JDialog implements ActionListener, TableModelListener {

	//---------------------------------------------------------------
	//
	//				Constructors and Code to Initialize
	// 
	//---------------------------------------------------------------

	private JDialog _parent = null;
	/**
	 * Only the OK handler sets this to true, so showDialog reports false after Cancel or closing
	 * the window.
	 */
	private boolean _okPressed = false;

	/**
	 * Without a parent, centerWithParent returns at once and the dialog keeps its default
	 * location.
	 */
	protected EditRecodingTableDialog() {
		super();
		_okPressed = false;
		initComponents();
	}

	protected EditRecodingTableDialog(JDialog parent) {
		super();
		_okPressed = false;
		_parent = parent;
		initComponents();
	}

	/**
	 * Because initComponents makes the dialog application-modal, setVisible(true) returns only
	 * after an OK or Cancel handler hides it, so the flag read next reflects that choice.
	 */
	public boolean showDialog() {
		centerWithParent(_parent); // centers this dialog with the parent dialog
		setVisible(true);
		return _okPressed;
	}

	//---------------------------------------------------------------------------------
	//	Column Properties to check validation and descripency
	//---------------------------------------------------------------------------------

	private String _columnTypeNew = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;

	/**
	 * Validation reads this when a row changes, not when it is set, so call it before setEntries
	 * for loaded rows to be checked against it.
	 */
	public void setColumnTypeNew(String columnType) {
		_columnTypeNew = columnType;
	}

	private String _columnTypeOld = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;

	/**
	 * When this equals the continuous tag, the duplicate check compares old values as numbers;
	 * both types also go to RecodingEntry.Validate.
	 */
	public void setColumnTypeOld(String columnType) {
		_columnTypeOld = columnType;
	}

	//---------------------------------------------------------------------------------
	//	Recoding Entries Properties
	//---------------------------------------------------------------------------------
	private RecodingEntryVector _recodingEntries = null;

	/**
	 * Replaces all rows but does not touch _recodingEntries, which only the OK handler rebuilds.
	 * Each addRow fires an INSERT event, so each row is validated against the rows added before
	 * it. Null entries are skipped.
	 */
	public void setEntries(RecodingEntryVector arrayRecodingEntries) {
		tableModel.clearTable();
		if (arrayRecodingEntries != null) {
			int nSize = arrayRecodingEntries.size();
			if (nSize > 0) {
				RecodingEntry entry = null;
				for (int i = 0; i < nSize; i++) {
					entry = arrayRecodingEntries.get(i);
					if (entry != null) {
						// The validity taken from the entry is overwritten at once by the
						// validation that the insert event triggers.
						tableModel.addRow(new Object[] {Boolean.valueOf(entry.getValid()), entry.getOldValue(), entry.getNewValue()});
					}
				}
			}
		}
		if (tableModel.getRowCount() > 0) {
			removeRowButton.setEnabled(true);
		}
	}

	/**
	 * Builds a new vector holding the same entry objects that the last OK press created, so
	 * removing from the result does not affect the dialog.
	 */
	public RecodingEntryVector getEntries() {
		RecodingEntryVector arrayRecodingEntries = new RecodingEntryVector();
		int nSize = _recodingEntries.size();
		RecodingEntry entry = null;
		for (int i = 0; i < nSize; i++) {
			entry = _recodingEntries.get(i);
			arrayRecodingEntries.add(entry);
		}
		return arrayRecodingEntries;
	}

	/**
	 * Returns the live vector, which the next OK press empties and replaces.
	 */
	public RecodingEntryVector getEntriesRef() {
		return _recodingEntries;
	}

	//---------------------------------------------------------------------------------
	//	Row Messages
	//---------------------------------------------------------------------------------
	private Vector<String> _rowMessages = null;

	/**
	 * Pads the list with the valid-row text up to index row, so any non-negative row can be read
	 * or set. For example, with 2 messages and row 4, indices 2, 3 and 4 are added.
	 */
	private void fixupRowMessageVector(int row) {
		if (_rowMessages == null) {
			_rowMessages = new Vector<String>();
		}
		int nSize = _rowMessages.size();
		if (row >= nSize) {
			for (int i = nSize; i < row + 1; i++) {
				_rowMessages.add(MinerApp.getText("EditRecodingTableDialog_validRow"));
			}
		}
	}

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

	//---------------------------------------------------------------------------------
	// Center this dialog with its parent component
	// NOTE: If myParent is null, the method is not applied.
	//---------------------------------------------------------------------------------
	private void centerWithParent(JDialog myParent) {
		// getLocationOnScreen needs the parent to be showing on screen.
		if (myParent == null) {
			return;
		}
		Point topLeft = myParent.getLocationOnScreen();
		Dimension parentSize = myParent.getSize();
		Dimension mySize = this.getSize();

		int x;
		// Example: a 600x500 parent at (100,50) with this 360x420 dialog gives x = (600-360)/2+100
		// = 220 and y = (500-420)/2+50 = 90. If the dialog is larger on an axis, it aligns with
		// the parent's edge instead.
		if (parentSize.width > mySize.width) {
			x = ((parentSize.width - mySize.width) / 2) + topLeft.x;
		} else {
			x = topLeft.x;
		}

		int y;
		if (parentSize.height > mySize.height) {
			y = ((parentSize.height - mySize.height) / 2) + topLeft.y;
		} else {
			y = topLeft.y;
		}
		setLocation(x, y);
	}

	//---------------------------------------------------------------------------------
	//							END Initialization Code
	//---------------------------------------------------------------------------------

	//---------------------------------------------------------------------------------
	//							Button Listeners
	//---------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// stop editing cell, so we can get last change
			if (table.isEditing()) {
				// Committing the open editor writes its text into the model and fires an UPDATE
				// that revalidates the row before the rows are read below.
				table.getCellEditor().stopCellEditing();
			}
			// Emptying the old vector also empties it for any caller still holding it from
			// getEntriesRef.
			if (_recodingEntries != null) {
				_recodingEntries.removeAllElements();
				_recodingEntries = null;
			}

			// Rows flagged invalid are kept too; each entry carries its row's computed validity.
			_recodingEntries = new RecodingEntryVector();
			int nSize = tableModel.getRowCount();
			RecodingEntry entry;
			boolean isValid;
			String oldValue;
			String newValue;
			for (int i = 0; i < nSize; i++) {
				isValid = ((Boolean) tableModel.getValueAt(i, 0)).booleanValue();
				oldValue = (String) tableModel.getValueAt(i, 1);
				newValue = (String) tableModel.getValueAt(i, 2);
				entry = new RecodingEntry(oldValue, newValue);
				entry.setValid(isValid);
				_recodingEntries.add(entry);
			}

			// Note that we hit the OK button
			_okPressed = true;

			// Hiding the dialog lets the blocked setVisible call in showDialog return.
			setVisible(false);
		} else if (e.getSource() == cancelButton) {
			// cancel all changes.
			setVisible(false);
		} else if (e.getSource() == helpButton) {
			// stop editing cell, so we can get last change
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			// The dialog title is used as the help topic key, with a fixed topic when the title is
			// empty.
			String str = this.getTitle();
			if (str == null || str.equals("")) {
				str = "Welcome";
			}
			MinerApp.getHelpManager().showTopic(str);
		} else if (e.getSource() == addRowButton) {
			// stop editing cell, so we can get last change
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			Boolean bValid = Boolean.TRUE;
			// The new row starts as valid, but the INSERT event recomputes that at once. An empty
			// old value skips the duplicate check, so only RecodingEntry.Validate judges it.
			tableModel.addRow(new Object[] {bValid, "", ""});
			if (tableModel.getRowCount() > 0) {
				removeRowButton.setEnabled(true);
			}

		} else if (e.getSource() == removeRowButton) {
			// stop editing cell, so we can get last change
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			// No row sorter is set here, so the selected view indices equal model indices.
			int[] rows = table.getSelectedRows();
			// iterate through rows backwards to preserve proper order
			for (int i = rows.length - 1; i >= 0; i--) {
				// Deleting from the highest index down keeps the lower indices correct. With rows
				// {1,3} selected, deleting 1 first would shift row 3 to 2 and remove the wrong
				// row. Each removal fires DELETE, which revalidates all remaining rows.
				tableModel.removeRow(rows[i]);
			}
			// disable the Remove Row button if there are no more rows
			if (table.getRowCount() < 1) {
				removeRowButton.setEnabled(false);
			}
			rows = null;
		}
	}

	private void initComponents() {
		//======== this ========
		Dimension min = new Dimension(360, 420);

		// The size is fixed because resizing is disabled two lines below.
		setMinimumSize(min);
		setSize(min);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		setTitle(MinerApp.getText("EditRecodingTableDialog_dialogTitle")); // title

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		GridBagConstraints c;

		//======= Buttons ========
		Dimension buttonSize1 = new Dimension(100, 22);

		tableModel = new RCTableModel();
		Object[] oaIDs = new Object[3];
		oaIDs[0] = " "; //Valid Column
		oaIDs[1] = MinerApp.getText("EditRecodingTableDialog_OldValue"); // old value column
		oaIDs[2] = MinerApp.getText("EditRecodingTableDialog_NewValue"); // new value column
		tableModel.setColumnIdentifiers(oaIDs);
		table = new JTable(tableModel);
		// This listener drives all validation through tableChanged.
		table.getModel().addTableModelListener(this);
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setRowHeight(25);
		// With auto-resize off, the columns keep the widths taken from columnSizes.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setDefaultEditor(String.class, new DefaultCellEditor(new JTextField()));

		// set all the column attributes
		int columnCount = tableModel.getColumnCount();
		String sColumnName;
		// columnSizes is indexed by column, so it needs an entry for each of the three columns.
		// Column 0 first gets the left-justified renderer, which the icon renderer then replaces.
		for (int i = 0; i < columnCount; i++) {
			sColumnName = table.getColumnName(i);
			TableColumn column = table.getColumn(sColumnName);
			column.setCellRenderer(new NodeDialog.LeftJustifiedStringRenderer());
			column.setPreferredWidth(columnSizes[i]);
			column.setWidth(columnSizes[i]);
			if (i == 0) {
				column.setCellRenderer(new IconRenderer());
			}
		}
		// Scrollbars for the Column table
		JScrollPane scrollingTable = new JScrollPane(table);
		scrollingTable.setPreferredSize(new Dimension(400, 150));

		addRowButton = new JButton(MinerApp.getText("EditRecodingTableDialog_addRow")); // {Add Row}
		addRowButton.setPreferredSize(buttonSize1);
		addRowButton.setMinimumSize(buttonSize1);
		// The mnemonic is the first character of the localized hotkey text, so that text must not
		// be empty.
		addRowButton.setMnemonic(MinerApp.getText("EditRecodingTableDialog_addRowHotkey").charAt(0));
		addRowButton.setEnabled(true);
		addRowButton.addActionListener(this);

		removeRowButton = new JButton(MinerApp.getText("EditRecodingTableDialog_removeRow")); // {Remove Row}
		removeRowButton.setPreferredSize(buttonSize1);
		removeRowButton.setMinimumSize(buttonSize1);
		removeRowButton.setMnemonic(MinerApp.getText("EditRecodingTableDialog_removeRowHotkey").charAt(0));
		// The button starts disabled and is enabled once setEntries or Add Row leaves rows in the
		// table.
		removeRowButton.setEnabled(false);
		removeRowButton.addActionListener(this);

		//======== Ok Button ========
		buttonSize1 = new Dimension(70, 25);
		okButton = new JButton(MinerApp.getText("EditRecodingTableDialog_okButton")); // OK
		okButton.setPreferredSize(buttonSize1);
		okButton.setMinimumSize(buttonSize1);
		okButton.setMnemonic(MinerApp.getText("EditRecodingTableDialog_okButtonHotkey").charAt(0));
		okButton.setEnabled(true);
		okButton.addActionListener(this);
		cancelButton = new JButton(MinerApp.getText("EditRecodingTableDialog_cancelButton")); // Cancel
		cancelButton.setPreferredSize(buttonSize1);
		cancelButton.setMinimumSize(buttonSize1);
		cancelButton.setMnemonic(MinerApp.getText("EditRecodingTableDialog_cancelButtonHotkey").charAt(0));
		cancelButton.setEnabled(true);
		cancelButton.addActionListener(this);
		helpButton = new JButton(MinerApp.getText("EditRecodingTableDialog_helpButton")); // Help
		helpButton.setPreferredSize(buttonSize1);
		helpButton.setMinimumSize(buttonSize1);
		helpButton.setMnemonic(MinerApp.getText("EditRecodingTableDialog_helpButtonHotkey").charAt(0));
		helpButton.setEnabled(true);
		helpButton.addActionListener(this);

		//==================================================================
		//                                         Layout Dialog's Attributes Panel
		//==================================================================
		// Constraint used for all the layout
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(0, 0, 5, 0); // bottom padding;
		// This replaces the HORIZONTAL fill set above; with weighty 1 the table takes the dialog's
		// extra height.
		c.fill = GridBagConstraints.BOTH;
		contentPanel.add(scrollingTable, c);
		// panel to hold Add/Remove row buttons
		JPanel midPanel = new JPanel(); // use FlowLayout
		midPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		midPanel.add(addRowButton);
		midPanel.add(removeRowButton);

		c.insets = new Insets(0, 0, 0, 0); //reset to default
		// With weighty 0, the button rows keep their preferred height below the table.
		c.weighty = 0.0; //reset to default
		c.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add(midPanel, c);

		//==================================================================
		//                                               Layout Buttons
		//==================================================================
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton); // cancel button
		bottomPanel.add(helpButton);
		c.insets = new Insets(20, 0, 0, 0); //top padding
		c.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add(bottomPanel, c);

		// add the content panel to the dialog
		this.add(contentPanel);
	}

	/**
	 * Revalidates every row, because deleting a row can change whether other rows are duplicates
	 * and shifts their message indices.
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
			UpdateValidation(model, i);
		}
	}

	/**
	 * Resets the row's message, checks its old value against every other row, runs
	 * RecodingEntry.Validate if no duplicate is found, and then writes the result into column 0.
	 */
	private void UpdateValidation(TableModel model, int row) {
		if (model == null) {
			return;
		}
		int nRows = model.getRowCount();
		if (nRows <= 0) {
			return;
		}
		boolean bValid = true;
		setRowMessage(row, MinerApp.getText("EditRecodingTableDialog_validRow"));
		try {
			// Check that inputted old value doesn't already exist.
			String oldValue = (String) model.getValueAt(row, 1);
			// An empty old value skips the duplicate check entirely.
			if (oldValue.length() > 0) {
				// A "*" on either side forces a plain string comparison below, so two "*" rows
				// count as duplicates.
				boolean isAsterisk = oldValue.compareTo("*") == 0;
				String oldValueFound;
				boolean isAsteriskFound = false;
				for (int i = 0; i < nRows; i++) {
					if (i == row) {
						continue;
					}
					oldValueFound = (String) model.getValueAt(i, 1);
					// validate find value
					isAsteriskFound = oldValueFound.compareTo("*") == 0;
					// neither value is * and the old column is continuous: compare numerically,
					// otherwise compare the strings
					if (!isAsterisk && !isAsteriskFound &&
						_columnTypeOld.compareTo(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) == 0) {
						// need to check if the value is convertable to a number
						// do retrieve double value here, format exception is caught in the try-catch statement
						double dOldValueFound;
						// If this row's old value is not numeric, parsing throws and the catch
						// below reports an invalid value for the column type. This happens only
						// while comparing against another row, so a lone row's value is judged by
						// Validate alone.
						try {
							double dOldValue = Double.parseDouble(oldValue);
							// An empty or unparsable value in the other row stays NaN, which
							// equals no number, so it never counts as a duplicate.
							dOldValueFound = Double.NaN;
							if (oldValueFound.length() > 0) {
								try {
									dOldValueFound = Double.parseDouble(oldValueFound);
								} catch (NumberFormatException nfe) {
									dOldValueFound = Double.NaN;
								}
							}
							// A numeric comparison makes "1" and "1.0" duplicates in a continuous
							// column, while the string branch treats them as distinct.
							if (dOldValue == dOldValueFound) {
								setRowMessage(row, MinerApp.getText("EditRecodingTableDialog_oldValueSameAsAnotherValue"));
								bValid = false;
								break;
							}
						} catch (Exception exp) {
							setRowMessage(row, MinerApp.getText("EditRecodingTableDialog_oldValueInvalidForColumnType"));
							bValid = false;
							break;
						}
					} else {
						if (oldValueFound.compareTo(oldValue) == 0) {
							setRowMessage(row, MinerApp.getText("EditRecodingTableDialog_oldValueSameAsAnotherValue"));
							bValid = false;
							break;
						}
					}
				}
			}
			// The message from RecodingEntry.Validate replaces the valid-row text only when the
			// duplicate check passed.
			if (bValid) {
				// Check that it's a valid entry in the recoded line
				String newValue = (String) model.getValueAt(row, 2);
				RecodingEntry entry = new RecodingEntry(oldValue, newValue);
				bValid &= entry.Validate(_columnTypeOld, _columnTypeNew);
				setRowMessage(row, entry.getMessage());
			}
		} catch (Exception ex) {
			// Any other failure, such as a null cell, marks the row invalid and leaves the last
			// message that was set.
			bValid = false;
		}
		// set the valid column to recomputed valid.
		_turnOffTableChanged = true;
		// setValueAt fires an UPDATE for column 0. Without the flag, tableChanged would revalidate
		// this same row again and repeat without end.
		model.setValueAt(Boolean.valueOf(bValid), row, 0);
		_turnOffTableChanged = false;
	}

	private boolean _turnOffTableChanged = false;

	/**
	 * Handles one event at a time; the flag skips events caused by the validation's own write to
	 * column 0.
	 */
	public void tableChanged(TableModelEvent e) {
		if (_turnOffTableChanged) {
			return;
		}
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = (TableModel) e.getSource();
		if (model == null) {
			return;
		}

		int nType = e.getType();
		switch (nType) {
			case TableModelEvent.DELETE : {
				UpdateValidation(model);
				break;
			}
			case TableModelEvent.UPDATE : {
				// Whole-table events, such as the one clearTable fires, carry column -1 and are
				// ignored.
				if (column >= 0) {
					UpdateValidation(model, row);
				}
				break;
			}
			case TableModelEvent.INSERT : {
				// Only the inserted row is validated, so an existing row that the new row
				// duplicates keeps its old flag until it changes.
				UpdateValidation(model, row);
				break;
			}
			default :
				break;
		}
	}

	//----------------------------------------------------------------
	//
	//                             Objects
	//
	//----------------------------------------------------------------
	private JTable table;
	private RCTableModel tableModel;
	private JButton addRowButton;
	private JButton removeRowButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;

	//----------------------------------------------------------------
	//
	//                             Inner Classes
	//
	//----------------------------------------------------------------

	//----------------------------------------------------------------
	// Table Model Class
	//----------------------------------------------------------------
	private class RCTableModel extends DefaultTableModel {

		// Constructor
		public RCTableModel() {
			super();
		}

		// Override this method to enable certain cells be edittable
		// Valid Column is not editable, while old value, and new value are
		@Override
		public boolean isCellEditable(int row, int column) {
			boolean isEditable = super.isCellEditable(row, column); //default to editable
			// Column 0 is read-only, so only validation sets the valid flag.
			if (column < 1) { //Valid column is 0, and is not editable, old value is column 1, new is column 2
				isEditable = false;
			}
			return isEditable;
		}

		public void clearTable() { // Clear the table
			// The rows are cleared directly and one data-changed event is fired; tableChanged
			// skips that event because its column is -1.
			dataVector.removeAllElements();
			fireTableDataChanged(); // notify everyone that we have a new table.
		}
	}

	//----------------------------------------------------------------
	// 		            Message Icon Class
	//----------------------------------------------------------------
	public class IconRenderer extends JLabel implements TableCellRenderer {
		public IconRenderer() {
			super();
			// A JLabel is not opaque by default, so the white background would not paint without
			// this.
			setOpaque(true); //MUST do this for background to show up.
			setBackground(Color.WHITE);
		}

		public Component getTableCellRendererComponent(JTable table, Object isOK, boolean isSelected, boolean hasFocus, int row, int column) {
			//get message
			EditRecodingTableDialog dialog = null;
			try {
				// Walks seven container levels up from the table to reach the dialog. If that
				// chain does not end at this dialog, the exception is swallowed and the generic
				// invalid-row tooltip is used.
				dialog = (EditRecodingTableDialog) table.getParent().getParent().getParent().getParent().getParent().getParent().getParent();
			} catch (Exception e) {
			}
			String rowMessage = MinerApp.getText("EditRecodingTableDialog_invalidRow");
			if (dialog != null) {
				rowMessage = dialog.getRowMessage(row);
			}
			// Column 0 always holds the Boolean written by validation or by addRow.
			Boolean newOK = (Boolean) isOK;
			if (newOK.booleanValue()) {
				setIcon(MinerApp.getResourceManager().getIcon("recode_column_valid.gif"));
			} else {
				setIcon(MinerApp.getResourceManager().getIcon("recode_column_invalid.gif"));
			}
			setToolTipText(rowMessage);
			return this;
		}
	}

	//----------------------------------------------------------------
	//
	//                             Static
	//
	//----------------------------------------------------------------
	// Column Widths, The columnSizes are the width of the columns.
	private static final int[] columnSizes = {20, // icons
	150, // Old Values
	150, // New Values
	};

	//----------------------------------------------------------------
	//
	//                        Swing Actions
	//
	//----------------------------------------------------------------
	private AbstractAction addRowAction;
	private AbstractAction removeRowAction;

	private AbstractAction cancelButtonAction;

}
