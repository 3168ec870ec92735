/*
 * Properties dialog for an append node, created once and shared, that lists each input feeding the
 * node with a checkbox for including its unmatched rows. restoreProperties fills the table from
 * stored flags, and the include-all and exclude-all actions flip every checkbox. saveProperties
 * writes one flag per row plus the row count back to the node's properties. Column settings are
 * reapplied by setTableProperties whenever the model's columns are reset.
 */
package com.dorvilix.miner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This class is responsible for prompting the user for attributes which are
 * specific to append engine nodes in the activity network.
 * The user will be presented with a table in which he will select the
 * inputs for which to include unmatched data in the output stream.
 */
public class AppendDialog extends NodeDialog {

	private static AppendDialog g_instance = null;
	private int m_rowHeight = 25;
	/**
	 * Starting preferred width for every column before the input and checkbox columns get their
	 * own widths.
	 */
	private int m_iconWidth = 75;
	/**
	 * Column indexes in MATableModel: 0 holds the feeding node's label, 1 holds the Boolean
	 * include-unmatched flag.
	 */
	private static final int g_inputNameColumn = 0;
	private static final int g_includeUnmatchedColumn = 1;
	private MATableModel m_tableModel;
	private DialogTable m_table;
	private AbstractAction includeAllAction;
	private AbstractAction excludeAllAction;

	/**
	 * Lazily creates the single shared dialog; every append node reuses it, and restoreProperties
	 * reloads its table for the current node.
	 */
	static public AppendDialog getInstance() {
		if (g_instance == null) {
			g_instance = new AppendDialog();
		}
		return (g_instance);
	}

	private AppendDialog() {
		super();
		Dimension dim = new Dimension(550, 525);
		this.setMinimumSize(dim);
		this.setSize(dim);
	}

	public void restoreProperties() {
		// A checkbox still being edited is committed first, so its pending value cannot land in a
		// row that clearTable is about to drop.
		if (m_table.isEditing())
			m_table.getCellEditor().stopCellEditing();
		super.restoreProperties();
		try {
			m_tableModel.clearTable();
			ActivityNodeModel model = getNodeModel();
			XTProps props = model.getXTProps();
			Hashtable columnNameMap = new Hashtable();
			int nInputs = model.getExistingNumberInputs();
			XTMetaData[] inMDs = new XTMetaData[nInputs];
			// Flags come back sized to the node's current input count and indexed by input number,
			// so each row reads pInclude at its iterator input number.
			boolean[] pInclude = AppendEngineNode.getMultiIncludeUnmatched(props, nInputs);
			EngineOrderNodeModelInputIterator iterator = new EngineOrderNodeModelInputIterator(model);
			while (iterator.hasNext()) {
				int i = iterator.getInputNumber();
				// Get meta data for input stream
				inMDs[i] = iterator.peekInputMetaData();
				// Get the model that feeds the input stream
				ActivityNodeModel aModel = (ActivityNodeModel) iterator.next();
				// Build a table row
				Vector row = new Vector();
				Vector cNames = inMDs[i].getColumnNames();
				for (int j = 0; j < cNames.size(); j++) {
					String cName = (String) cNames.get(j);
					// Add a mapping of column_name : column_name to a Hashtable
					if (columnNameMap.get(cName) == null)
						columnNameMap.put(cName, cName);
				}

				// Row order follows the iterator: column 0 is the feeding node's label, column 1
				// its stored flag as a Boolean for the checkbox renderer.
				row.add(aModel.getLabelText());
				row.add(new Boolean(pInclude[i]));

				m_tableModel.addRow(row);

			}

			setTableProperties();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The table and both bulk buttons are enabled or disabled together, so unmatched flags can
	 * only be changed when joining by key.
	 */
	public void setJoinByKey(boolean isByKey) {
		m_table.setEnabled(isByKey);

		includeAllAction.setEnabled(isByKey);
		excludeAllAction.setEnabled(isByKey);
	}

	public void saveProperties() throws DialogException {

		// Commits an in-progress checkbox edit so the loop below sees the value the user just
		// clicked.
		if (m_table.isEditing())
			m_table.getCellEditor().stopCellEditing();

		super.saveProperties();
		int nInputs;
		
		ActivityNodeModel model = getNodeModel();
		XTProps props = model.getXTProps();
		String[] unmatchedPath = { AppendEngineNode.MULTI_APPEND_UNMATCHED_ATTRIBUTE_TAG, "" };

		// Remove the join by key properties
		props.removeProperty(new String[]{AppendEngineNode.LEFT_TYPE_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{AppendEngineNode.RIGHT_TYPE_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{AppendEngineNode.MERGE_TYPE_ATTRIBUTE_TAG});
		
		// Set the include unmatched property for each input
		nInputs = m_table.getRowCount();
		for (int i = 0; i < nInputs; i++) {
			unmatchedPath[1] = Integer.toString(i);
			props.set(unmatchedPath, ((Boolean) m_tableModel.getValueAt(i, g_includeUnmatchedColumn)).booleanValue());

		}

		props.set(AppendEngineNode.MULTI_APPEND_NUM_INPUTS_ATTRIBUTE_TAG, m_tableModel.getRowCount());

		return;
	}

	public JPanel createOptionsPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 15, 5, 5);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		panel.add(createKeyColumnPanel(), gbc);
		return (panel);
	}
	public void	createActions(){
		super.createActions();

		// Both actions stop any open edit, set column 1 in every row, then fire one data-changed
		// event, because MATableModel.setValueAt fires none itself.
		includeAllAction = new AbstractAction(MinerApp.getText("JoinDialog_includeAll")) {
			public void actionPerformed(ActionEvent e) {
				if (m_table.isEditing())
					m_table.getCellEditor().stopCellEditing();
				int rows = m_table.getRowCount();
				Boolean include = new Boolean(true);
				for (int i = 0; i < rows; i++)
					m_tableModel.setValueAt(include, i, g_includeUnmatchedColumn);
				m_tableModel.fireTableDataChanged();
			}
		};

		excludeAllAction = new AbstractAction(MinerApp.getText("JoinDialog_excludeAll")) {
			public void actionPerformed(ActionEvent e) {
				if (m_table.isEditing())
					m_table.getCellEditor().stopCellEditing();
				int rows = m_table.getRowCount();
				Boolean include = new Boolean(false);
				for (int i = 0; i < rows; i++)
					m_tableModel.setValueAt(include, i, g_includeUnmatchedColumn);
				m_tableModel.fireTableDataChanged();
			}
		};
	}
	/**
	 * The buttons are built from includeAllAction and excludeAllAction, so createActions must have
	 * run before this panel is made.
	 */
	public JPanel createKeyColumnPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		Insets margins = new Insets(5, 5, 5, 5);

		// m_tableModel is still null while MATableModel's constructor runs, so setColumnNames
		// skips setTableProperties there and the call below applies the settings once m_table
		// exists.
		m_tableModel = new MATableModel();
		TableSorter sortingModel = new TableSorter(m_tableModel);
		m_table = new DialogTable(sortingModel);
		sortingModel.addMouseListenerToHeaderInTable(m_table);
		m_table.getTableHeader().setReorderingAllowed(false);
		m_table.setRowSelectionAllowed(true);
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setTableProperties();
		JScrollPane scrollingTable = new JScrollPane(m_table);
		scrollingTable.setPreferredSize(new Dimension(400, 150));

		JButton includeAll = new JButton(includeAllAction);
		JButton excludeAll = new JButton(excludeAllAction);

		JPanel inclExclUnmatchedPanel = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = margins;
		gbc.weightx = 0.5;
		inclExclUnmatchedPanel.add(includeAll, gbc);
		inclExclUnmatchedPanel.add(excludeAll, gbc);

		JPanel leftPanel = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridy = 0;
		leftPanel.add(scrollingTable, gbc);
		gbc.weighty = 0.0;
		gbc.gridy = 1;
		leftPanel.add(inclExclUnmatchedPanel, gbc);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = margins;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		panel.add(leftPanel, gbc);
		return (panel);
	}

	/**
	 * Set all the properties for the column table.
	 */
	public void setTableProperties() {
		ActivityNodeModel model = getNodeModel();
		if (model != null)
			m_table.setRowHeight(m_rowHeight);
		// Every column first gets the default width and a left-justified renderer, then the two
		// columns below override it; for example, a 40-pixel input header becomes 200 wide and a
		// 60-pixel include header becomes 90.
		int columnCount = m_tableModel.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			TableColumn column = m_table.getColumn(m_table.getColumnName(i));
			column.setPreferredWidth(m_iconWidth);
			column.setCellRenderer(new LeftJustifiedStringRenderer());
		}
		String inputColName = m_table.getColumnName(g_inputNameColumn);
		int width = new JLabel(inputColName).getPreferredSize().width * 5;
		m_table.getColumn(inputColName).setPreferredWidth(width);

		String inclUnmatchName = m_table.getColumnName(g_includeUnmatchedColumn);
		TableColumn checkBoxTableColumn = m_table.getColumn(inclUnmatchName);
		// The include column alone gets a checkbox editor and renderer, replacing the
		// left-justified renderer set in the loop.
		checkBoxTableColumn.setCellEditor(new DefaultCellEditor(new JCheckBox()));
		checkBoxTableColumn.setCellRenderer(new BooleanRenderer());
		width = (int) (new JLabel(inclUnmatchName).getPreferredSize().width * 1.5);
		checkBoxTableColumn.setPreferredWidth(width);

	}

	/**
	 * Table model behind the sorter, holding one row per input.
	 */
	private class MATableModel extends DefaultTableModel {
		private Vector m_columnNames = new Vector();
		private int m_numPreKeyColumns = 3;
		private int m_numKeyColumns = 1;
		public MATableModel() {
			super();
			setColumnNames();
		}

		/**
		 * Sets the names of the columns used within the table model.
		 */
		private void setColumnNames() {

			m_columnNames.clear();
			// Input name column and include unmatched column
			m_columnNames.add(MinerApp.getText("JoinDialog_inputName"));
			m_columnNames.add(MinerApp.getText("JoinDialog_includeUnmatched"));

			// Setting identifiers makes the JTable rebuild its columns and drop custom widths,
			// renderers and editors, so they are reapplied below once the dialog's model exists.
			setColumnIdentifiers(m_columnNames);
			// If table model is appearing outside of the dialog constructor then set the properties
			if (AppendDialog.this.m_tableModel != null)
				AppendDialog.this.setTableProperties();

			return;
		}
		/**
		 * Stores straight into the row vector without firing an event; callers fire
		 * fireTableDataChanged themselves.
		 */
		public void setValueAt(Object aValue, int row, int column) {
			Vector rowVector = (Vector) dataVector.elementAt(row);
			rowVector.setElementAt(aValue, column);
		}
		/**
		 * Only the include-unmatched column is editable; the input label is fixed.
		 */
		public boolean isCellEditable(int row, int column) {
			return (column == g_inputNameColumn) ? false : true;
		}

		/**
		 * Clears the table of all values and resets the column names.
		 */
		public void clearTable() {

			dataVector.removeAllElements();
			m_numKeyColumns = 1;
			setColumnNames();
			fireTableDataChanged();

			return;
		}

	}


	/**
	 * This class is responsible for displaying booleans to be Checkboxes within a table.
	 */
	private class BooleanRenderer implements TableCellRenderer, Serializable {
		/**
		 * A text field's background is used so checkbox cells match plain cells and show no
		 * selection highlight.
		 */
		private Color background = (new JTextField("")).getBackground();
		/**
		 * One checkbox is reused for every cell, set to each cell's value before it is returned
		 * for painting.
		 */
		private JCheckBox rend = new JCheckBox();

		public BooleanRenderer() {

		}
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (value == null || !(value instanceof Boolean))
				return (null);
			rend.setSelected(((Boolean) value).booleanValue());
			rend.setBackground(background);
			return rend;
		}

	}


}
