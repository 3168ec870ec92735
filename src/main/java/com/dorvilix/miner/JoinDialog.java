/*
 * A single shared Swing dialog edits a join node's settings as a table with one row per input: the
 * input's label, whether its unmatched rows are included, a column suffix, and one or more key
 * columns. restoreProperties reads the node's properties into the table model, the two combo boxes
 * and the two checkboxes. saveProperties deletes the join properties and writes them back, keyed
 * by row and key position. The table shows MJTableModel through a TableSorter, and every change to
 * the columns rebuilds the JTable's columns, so setTableProperties runs again after each one to
 * reinstall widths, renderers and the per-row key editor. Joining by row disables the key controls
 * and greys the key cells.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class JoinDialog extends NodeDialog {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static JoinDialog g_instance = null;
	/**
	 * Row height in pixels, applied only when a node model is present.
	 */
	private int m_rowHeight = 25;
	/**
	 * Preferred width given to every column before the input-name and include-unmatched columns
	 * are widened.
	 */
	private int m_iconWidth = 75;
	private static final int g_inputNameColumn = 0;
	private static final int g_includeUnmatchedColumn = 1;
	private static final int g_suffixColumn = 2;
	/**
	 * Key columns run from this index to the end of each row, so the key count is always the
	 * column count minus 3.
	 */
	private static final int g_keyStartColumn = 3;
	/**
	 * Lists 1-based key numbers, one per key column. restoreProperties adds Integers but
	 * addKeyAction adds Strings; setAllAction reads the item through toString, so both forms
	 * parse.
	 */
	private JComboBox m_keyNumCB;
	/**
	 * Holds every distinct column name found across all inputs, for setting one key on all rows at
	 * once.
	 */
	private JComboBox m_keyValCB;
	private JCheckBox m_joinByRow;
	private MJTableModel m_tableModel;
	private DialogTable m_table;
	private JCheckBox sortCheckBox;
	private AbstractAction addKeyAction, removeKeyAction, setAllAction;
	private AbstractAction includeAllAction, excludeAllAction, joinByRowAction;
	
	public static JoinDialog getInstance() {
		if (g_instance == null) {
			g_instance = new JoinDialog();
		}
		return g_instance;
	}
	
	/**
	 * Private so getInstance is the only way to obtain the dialog; 550x525 is both the minimum and
	 * the starting size.
	 */
	private JoinDialog() {
		Dimension dim = new Dimension(550, 525);
		setMinimumSize(dim);
		setSize(dim);
	}
	
	/**
	 * Ends any open cell edit before the rows are discarded and rebuilt from the node's
	 * properties.
	 */
	public void restoreProperties() {
		if (m_table.isEditing()) {
			m_table.getCellEditor().stopCellEditing();
		}

		super.restoreProperties();

		try {
			// Fill the table with one row per input: its label, the
			// include-unmatched flag, the suffix and the key columns.
			m_tableModel.clearTable();
			ActivityNodeModel model = getNodeModel();
			XTProps props = model.getXTProps();
			// Used only as a set of distinct column names; Hashtable enumeration has no fixed
			// order, so m_keyValCB is not sorted.
			Hashtable columnNameMap = new Hashtable();
			int nInputs = model.getExistingNumberInputs();
			XTMetaData inMDs[] = new XTMetaData[nInputs];
			int numKeys = 0;

			// The key, suffix and unmatched arrays are all indexed by input number, the value
			// getInputNumber returns.
			Vector[] pKeys = JoinEngineNode.getMultiColumnKeys(props, nInputs);
			String[] pSuffii = JoinEngineNode.getMultiSuffii(props, nInputs);
			boolean[] pInclude = JoinEngineNode.getMultiUnmatched(props, nInputs);

			EngineOrderNodeModelInputIterator iterator = new EngineOrderNodeModelInputIterator(model);

			while (iterator.hasNext()) {
				int i = iterator.getInputNumber();

				// Read before next(), which advances the iterator to the following input.
				inMDs[i] = iterator.peekInputMetaData();

				ActivityNodeModel aModel = (ActivityNodeModel) iterator.next();

				aModel.getID();
				Vector row = new Vector();
				Vector cNames = inMDs[i].getColumnNames();
				for (int j = 0; j < cNames.size(); j++) {
					String cName = (String) cNames.get(j);
					if (columnNameMap.get(cName) == null) {
						columnNameMap.put(cName, cName);
					}
				}
				row.add(aModel.getLabelText());
				row.add(new Boolean(pInclude[i]));
				row.add(pSuffii[i]);

				Vector keys = pKeys[i];
				// Overwritten for each input, so the key combo box is later sized from the last
				// input visited.
				numKeys = keys.size();
				// An input with no saved keys still gets one blank key cell, so its row is as wide
				// as the single default key column.
				int nkeys = (numKeys == 0 ? 1 : numKeys);
				for (int j = 0; j < nkeys; j++) {
					// clearTable leaves one key column, so only input 0 adds columns, one for each
					// key after its first. Example: 3 keys make two addColumn calls, giving 6
					// columns in all.
					if (i == 0 && j != 0) {
						m_tableModel.addColumn("");
					}

					if (numKeys == 0) {
						row.add("");
					} else {
						row.add(keys.get(j));
					}
				}

				// add the row.
				m_tableModel.addRow(row);
			}

			// fill in the key value combo box.
			m_keyValCB.removeAllItems();
			Enumeration en = columnNameMap.keys();
			while (en.hasMoreElements()) {
				m_keyValCB.addItem(en.nextElement());
			}

			// Run once all rows exist, so the key editor and renderers cover the final set of
			// columns.
			setTableProperties();

			m_keyNumCB.removeAllItems();
			// Same fallback as the rows: with no saved keys the combo still offers key 1.
			int nkeys = (numKeys == 0 ? 1 : numKeys);
			for (int i = 0; i < nkeys; i++) {
				m_keyNumCB.addItem(new Integer(i + 1));
			}

			// useKeys false means the inputs are joined by row position, so the checkbox is its
			// negation.
			m_joinByRow.setSelected(!JoinEngineNode.useKeys(props));
			setJoinByKey(!m_joinByRow.isSelected());

			// Sorting defaults to on when the node has no saved value.
			sortCheckBox.setSelected(props.getBoolean(JoinEngineNode.SORT_ATTRIBUTE_TAG, true));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Enables or disables every key control. Remove stays enabled only with more than 4 columns,
	 * meaning at least two key columns, so the last key column cannot be removed; a table not yet
	 * built counts as having enough. The structure event repaints the key cells with the other
	 * colours, and setTableProperties then restores the editors that the rebuilt columns lost.
	 */
	public void setJoinByKey(boolean isByKey){
		m_keyNumCB.setEnabled(isByKey);
		m_keyValCB.setEnabled(isByKey);
		setAllAction.setEnabled(isByKey);
		boolean atLeastOneKeyCol = m_table == null || m_table.getColumnCount() > 4;
		removeKeyAction.setEnabled(isByKey && atLeastOneKeyCol);
		addKeyAction.setEnabled(isByKey);
		if (m_table != null) {
			int widths[] = new int[m_table.getColumnCount()];
			for (int i = 0; i < widths.length; i++) {
				widths[i] = m_table.getColumnModel().getColumn(i).getWidth();
			}

			m_tableModel.fireTableStructureChanged();
			setTableProperties();
		}
	}
	
	/**
	 * Ends any open edit first so the typed value is in the model before it is read. Every join
	 * tag is then removed, both the older left/right tags and the per-input tags, so keys from
	 * removed columns or inputs do not survive.
	 */
	public void saveProperties() throws DialogException {
		if (m_table.isEditing()) {
			m_table.getCellEditor().stopCellEditing();
		}

		super.saveProperties();

		ActivityNodeModel model = getNodeModel();
		XTProps props = model.getXTProps();
		// Per-input paths: the unmatched and suffix values sit at [tag, input]; keys sit at [tag,
		// input, key].
		String[] unmatchedPath = {JoinEngineNode.JOIN_VALUES_ATTRIBUTE_TAG, ""};
		String[] suffixPath = {JoinEngineNode.COLUMN_SUFFII_ATTRIBUTE_TAG, ""};
		String[] keysPath = {JoinEngineNode.KEY_COLUMN_KEY_ATTRIBUTE_TAG, "",""};
		
		props.removeProperty(new String[]{JoinEngineNode.KEY_COLUMN_KEY_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.LEFT_COLUMN_SUFFIX_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.RIGHT_COLUMN_SUFFIX_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.LEFT_KEY_COLUMN_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.RIGHT_KEY_COLUMN_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.LEFT_TYPE_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.RIGHT_TYPE_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.JOIN_TYPE_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.KEY_COLUMN_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.SORT_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.KEY_COLUMN_KEY_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.COLUMN_SUFFII_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{JoinEngineNode.JOIN_VALUES_ATTRIBUTE_TAG});

		// One property set for each row of the model, with the row index used as the input number.
		int nInputs = m_table.getRowCount();

		for (int i = 0; i < nInputs; i++) {
			String s = Integer.toString(i);
			keysPath[1] = s;
			suffixPath[1] = s;
			unmatchedPath[1] = s;
			props.set(unmatchedPath, ((Boolean) m_tableModel.getValueAt(i, g_includeUnmatchedColumn)).booleanValue());
			props.set(suffixPath, (String) m_tableModel.getValueAt(i, g_suffixColumn));

			// get all of the keys for this row.
			int numKeys = m_table.getColumnCount() - 3;
			// Example: with 5 columns, numKeys is 2 and cells 3 and 4 are stored under key
			// positions "0" and "1".
			for (int j = 0, k = g_keyStartColumn; j < numKeys; j++, k++) {
				keysPath[2] = Integer.toString(j);
				String keyVal = (String) m_tableModel.getValueAt(i, k);

				// New key cells start as null; they are stored as empty strings.
				props.set(keysPath, (keyVal == null ? "" : keyVal));
			}
		}

		// save the join by key value.
		props.set(JoinEngineNode.KEY_COLUMN_ATTRIBUTE_TAG, !m_joinByRow.isSelected());
		props.set(JoinEngineNode.SORT_ATTRIBUTE_TAG, sortCheckBox.isSelected());
	}
	
	/**
	 * The options area holds only the key column panel, which fills all the space it is given.
	 */
	public JPanel createOptionsPanel() {
		new JLabel(MinerApp.getText("JoinDialog_setNumInputs"));

		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 15, 5, 5);
		gbc.weightx = 1;
		gbc.weighty = 1;

		gbc.gridx = 0;
		gbc.gridy = 0;

		panel.add(createKeyColumnPanel(), gbc);
		
		return panel;
	}
	
	/**
	 * The actions must exist before createKeyColumnPanel, which builds its buttons and the
	 * join-by-row checkbox from them.
	 */
	public void createActions() {
		super.createActions();

		// Appends a key column with empty cells, allows removal again, and adds the next key
		// number. MJTableModel.addColumn renames the headers, which rebuilds the columns, so the
		// editors and widths are reinstalled.
		addKeyAction = new AbstractAction(MinerApp.getText("JoinDialog_addKey")) {
			public void actionPerformed(ActionEvent e) {
				m_tableModel.addColumn("");
				if(m_tableModel.getColumnCount() > 3)
					removeKeyAction.setEnabled(true);
				
				m_keyNumCB.addItem(Integer.toString(m_keyNumCB.getItemCount() + 1));
				setTableProperties();
			}
		};

		// The open edit is stopped because its column may be the one removed. Removal stops at 4
		// columns; example: 5 columns become 4, and the action disables itself.
		removeKeyAction = new AbstractAction(MinerApp.getText("JoinDialog_removeKey")) {
			public void actionPerformed(ActionEvent e) {
				if (m_table.isEditing()) {
					m_table.getCellEditor().stopCellEditing();
				}
				m_tableModel.removeColumn();
				if(m_tableModel.getColumnCount() <= 4)
					removeKeyAction.setEnabled(false);
				
				m_keyNumCB.removeItemAt(m_keyNumCB.getItemCount() - 1);
			}
		};
		
		// Writes the chosen column name into one key column of every row; key number 2 maps to
		// column index 4. MJTableModel.setValueAt fires no event, so the table is told of the
		// change here.
		setAllAction = new AbstractAction(MinerApp.getText("JoinDialog_setAll")){
			public void actionPerformed(ActionEvent e){
				if (m_table.isEditing()) {
					m_table.getCellEditor().stopCellEditing();
				}
				String keyNumStr = m_keyNumCB.getSelectedItem().toString();
				String keyValStr = m_keyValCB.getSelectedItem().toString();
				int keyNum = Integer.parseInt(keyNumStr) - 1;
				int nRows = m_table.getRowCount();
				for(int i = 0; i < nRows; i++){
					m_tableModel.setValueAt(keyValStr, i, g_keyStartColumn + keyNum);
				}
				m_tableModel.fireTableDataChanged();
			}
		};
		
		// Ticks include-unmatched on every row, then fires a single repaint because setValueAt
		// sends no events.
		includeAllAction = new AbstractAction(MinerApp.getText("JoinDialog_includeAll")){
			public void actionPerformed(ActionEvent e){
				if (m_table.isEditing()) {
					m_table.getCellEditor().stopCellEditing();
				}
				int rows = m_table.getRowCount();
				Boolean include = new Boolean(true);
				for(int i = 0; i < rows; i++){
					m_tableModel.setValueAt(include, i, g_includeUnmatchedColumn);
				}
				m_tableModel.fireTableDataChanged();
			}
		};
		
		// Clears include-unmatched on every row; the model change is announced once, after the
		// loop.
		excludeAllAction = new AbstractAction(MinerApp.getText("JoinDialog_excludeAll")){
			public void actionPerformed(ActionEvent e){
				if (m_table.isEditing()) {
					m_table.getCellEditor().stopCellEditing();
				}
				int rows = m_table.getRowCount();
				Boolean include = new Boolean(false);
				for(int i = 0; i < rows; i++){
					m_tableModel.setValueAt(include, i, g_includeUnmatchedColumn);
				}
				m_tableModel.fireTableDataChanged();
			}
		};
		
		// Runs after the checkbox toggles, so a ticked box turns key editing off.
		joinByRowAction = new AbstractAction(MinerApp.getText("JoinDialog_joinByRow")){
			public void actionPerformed(ActionEvent e){
				setJoinByKey(!m_joinByRow.isSelected());
			}
		};
	}
	
	/**
	 * Holds only the checkbox that decides whether sorting is required; saveProperties stores it
	 * under the sort tag.
	 */
	public JPanel createNodePanel(){
		JPanel globalPanel = new JPanel(new BorderLayout());
		globalPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("NodeDialog_sortOptions")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		sortCheckBox = new JCheckBox(MinerApp.getText("NodeDialog_sortRequired"));
		
		globalPanel.add(sortCheckBox, BorderLayout.NORTH);
		
		return globalPanel;
	}
	
	/**
	 * Left side: the table, the set-for-all controls and the join-type checkbox. Right side: the
	 * add and remove key buttons. m_table must be assigned before setTableProperties runs here.
	 */
	public JPanel createKeyColumnPanel(){
		GridBagConstraints gbc;
		final Insets margins = new Insets(5, 5, 5, 5);
		
		m_joinByRow = new JCheckBox(joinByRowAction);
		
		m_tableModel = new MJTableModel();

		// Create the model.
		TableSorter sortingModel = new TableSorter(m_tableModel);

		// create the table. This is actually a JTable.
		m_table = new DialogTable(sortingModel);

		// Allow sorting when headers are clicked.
		sortingModel.addMouseListenerToHeaderInTable(m_table);

		// Columns are addressed by position throughout the dialog, so the view order must stay the
		// same as the model order.
		m_table.getTableHeader().setReorderingAllowed(false);
		m_table.setRowSelectionAllowed(true);
		// Auto-resize is off so the preferred widths hold; wide tables scroll sideways inside the
		// scroll pane.
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setTableProperties();

		JScrollPane scrollingTable = new JScrollPane(m_table);
		scrollingTable.setPreferredSize(new Dimension(400, 150));
		
		// Action buttons below.
		JButton addKey = new JButton(addKeyAction);
		JButton removeKey = new JButton(removeKeyAction);
		
		JLabel keyNumLabel = new JLabel(MinerApp.getText("JoinDialog_key"));
		m_keyNumCB = new JComboBox();
		m_keyValCB = new JComboBox();
		
		JButton setAll = new JButton(setAllAction);
		JButton includeAll = new JButton(includeAllAction);
		JButton excludeAll = new JButton(excludeAllAction);
		
		/*
		 * Set up add remove key buttons.
		 */
		JPanel addRemKeyPanel = new JPanel(new GridBagLayout());
		
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = margins;
		gbc.gridy = 0;
		addRemKeyPanel.add(addKey, gbc);
		
		gbc.weighty = 1;
		gbc.gridy = 1;
		addRemKeyPanel.add(removeKey, gbc);
		
		/*
		 * Set up keys panel.
		 */
		JPanel setKeysPanel = new JPanel(new GridBagLayout());
		
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = margins;
		
		gbc.weightx = 0;
		setKeysPanel.add(keyNumLabel, gbc);
		
		gbc.weightx = .5;
		setKeysPanel.add(m_keyNumCB, gbc);
		setKeysPanel.add(m_keyValCB, gbc);
		
		gbc.weightx = 0;
		setKeysPanel.add(setAll, gbc);
		
		/*
		 * Set up include exclude panel.
		 */
		JPanel inclExclUnmatchedPanel = new JPanel(new GridBagLayout());
		
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = margins;
		
		gbc.weightx = .5;
		inclExclUnmatchedPanel.add(includeAll, gbc);
		inclExclUnmatchedPanel.add(excludeAll, gbc);
		
		/*
		 * setForAllPanel
		 */
		JPanel setForAllPanel = new JPanel(new GridBagLayout());
		setForAllPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("JoinDialog_setForAll")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		
		gbc.gridy = 0;
		gbc.gridy = 1;
		setForAllPanel.add(inclExclUnmatchedPanel, gbc);
		gbc.gridy = 2;
		setForAllPanel.add(setKeysPanel, gbc);
		
		/*
		 * joinTypePanel
		 */
		JPanel joinTypePanel = new JPanel(new GridBagLayout());
		joinTypePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("JoinDialog_setJoinType")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		
		gbc.gridy = 0;
		
		gbc.gridy = 1;
		joinTypePanel.add(m_joinByRow, gbc);
		
		JPanel leftPanel = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;

		gbc.gridy = 0;
		leftPanel.add(scrollingTable, gbc);
		
		gbc.weighty = 0;
		gbc.gridy = 1;
		leftPanel.add(setForAllPanel, gbc);
		
		gbc.gridy = 3;
		leftPanel.add(joinTypePanel, gbc);
		
		JPanel panel = new JPanel(new GridBagLayout());

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;

		gbc.gridx = 0;
		panel.add(leftPanel, gbc);
		
		gbc.weighty = 0;
		gbc.weightx = 0;
		gbc.gridx = 1;
		panel.add(addRemKeyPanel, gbc);
		
		return panel;
	}

	/**
	 * Builds one key editor from the metadata of each input and attaches it to every key column.
	 * If reading the metadata fails, the key columns keep their default editor.
	 */
	public void setTableProperties() {
		ActivityNodeModel model = getNodeModel();
		KeyColumnEditor KCeditor = null;

		if (model != null) {
			int nInputs = model.getExistingNumberInputs();
			XTMetaData inMDs[] = new XTMetaData[nInputs];
			try {
				for(int i=0; i<nInputs; i++) {
					inMDs[i] = model.getInputMetaData(i);
				}

				KCeditor = new KeyColumnEditor(m_table, inMDs);	
			} catch(Exception e) {
				e.printStackTrace();
			}
			m_table.setRowHeight(m_rowHeight);
		}

		int columnCount = m_tableModel.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			// Columns are found by header name, which works because the key headers are numbered
			// and therefore distinct.
			TableColumn col = m_table.getColumn(m_table.getColumnName(i));
			col.setPreferredWidth(m_iconWidth);
			if (i >= g_keyStartColumn && KCeditor != null) {
				col.setCellEditor(KCeditor);
			}
			col.setCellRenderer(new OtherRenderer());
		}

		// Set the width of the first column
		String inputColName = m_table.getColumnName(g_inputNameColumn);
		// The input-name column gets five times the width of its header text.
		int width = new JLabel(inputColName).getPreferredSize().width * 5;
		m_table.getColumn(inputColName).setPreferredWidth(width);

		// Set editor and width for the include unmatched column.
		String inclUnmatchName = m_table.getColumnName(g_includeUnmatchedColumn);
		TableColumn checkBoxTableColumn = m_table.getColumn(inclUnmatchName);
		checkBoxTableColumn.setCellEditor(new DefaultCellEditor(new JCheckBox()));
		checkBoxTableColumn.setCellRenderer(new BooleanRenderer());
		width = (int) (1.5 * new JLabel(inclUnmatchName).getPreferredSize().width);
		checkBoxTableColumn.setPreferredWidth(width);
	}
	
	/**
	 * Counts key columns itself and rebuilds all headers from that count. setColumnIdentifiers
	 * pads or trims every row to the header count and fires a structure change.
	 */
	private class MJTableModel extends DefaultTableModel {
		private Vector m_columnNames = new Vector();
		private int m_numPreKeyColumns = 3;
		private int m_numKeyColumns = 1;

		public MJTableModel() {
			super();
			setColumnNames();
		}

		private void setColumnNames() {
			m_columnNames.clear();

			// Set up the name of each column. Note that there can be multiple
			// key columns.
			m_columnNames.add(MinerApp.getText("JoinDialog_inputName"));
			m_columnNames.add(MinerApp.getText("JoinDialog_includeUnmatched"));
			m_columnNames.add(MinerApp.getText("JoinDialog_suffix"));

			for (int i = 0; i < m_numKeyColumns; i++) {
				String keyColName = MinerApp.getText("JoinDialog_key") + Integer.toString(i + 1);
				m_columnNames.add(keyColName);
			}
			setColumnIdentifiers(m_columnNames);
			// The outer field is still null while this model's constructor runs, so the first
			// header setup skips setTableProperties.
			if(m_tableModel != null) {
				setTableProperties();
			}
		}

		/**
		 * super.addColumn has already appended an empty cell to each row; the recount then renames
		 * every header.
		 */
		public void addColumn(Object obj) {
			super.addColumn(obj);
			m_numKeyColumns++;
			setColumnNames();
		}

		public void removeColumn() {
			// index of the last key column
			int colToRem = m_numPreKeyColumns + (--m_numKeyColumns);

			// Cells are removed from each row before the headers shrink, so the data stays lined
			// up with the remaining headers.
			int nRows = dataVector.size();
			for (int i = 0; i < nRows; i++) {
				Vector rowData = (Vector) dataVector.get(i);
				rowData.remove(colToRem);
			}

			setColumnNames();
		}

		/**
		 * Writes the cell directly and fires no event; callers fire a table event when they are
		 * done.
		 */
		public void setValueAt(Object aValue, int row, int column) {
			Vector rowVector = (Vector) dataVector.elementAt(row);
			rowVector.setElementAt(aValue, column);
		}

		/**
		 * Input names are never editable; key cells become read-only while joining by row.
		 */
		public boolean isCellEditable(int row, int column) {
			if (column == 0)
				return false;
			else if(m_joinByRow.isSelected() && column >= g_keyStartColumn) {
				return false;
			} else
			return true;
		}
		
		/**
		 * Back to a single key column so restoreProperties can add columns from scratch.
		 */
		public void clearTable() {
			dataVector.removeAllElements();
			m_numKeyColumns = 1;
			setColumnNames();
			fireTableDataChanged();
		}
	}
	
	/**
	 * Enabled and disabled text-field colours, captured once by the first OtherRenderer and shared
	 * by all of them.
	 */
	private static Color g_enabledBGColor = null;
	private static Color g_disabledBGColor = null;
	private static Color g_enabledFGColor = null;
	private static Color g_disabledFGColor = null;
	
	/**
	 * Draws null cells as empty text and colours the key cells as enabled or disabled, following
	 * the join-by-row checkbox.
	 */
	private class OtherRenderer extends LeftJustifiedStringRenderer {
		public OtherRenderer() {
			super();
			if (g_enabledBGColor == null) {
				JTextField tf = new JTextField("test");
				g_enabledBGColor = tf.getBackground();
				g_enabledFGColor = tf.getForeground();
				tf.setEnabled(false);
				tf.setEditable(false);
				g_disabledFGColor = tf.getForeground();
				g_disabledBGColor = tf.getBackground();
			}
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Object val = value;
			if (val == null) {
				val = "";
			}

			Component comp = super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);

			// Key columns are rendered as disabled when joining by row.
			if (m_joinByRow != null) {
				if (comp != null && column  >= g_keyStartColumn) {
					boolean byRow = m_joinByRow.isSelected();
					if (comp instanceof JLabel) {
						((JLabel) comp).setOpaque(true);
						if (byRow) {
							comp.setForeground(g_disabledFGColor);
							comp.setBackground(g_disabledBGColor);
						} else {
							comp.setForeground(g_enabledFGColor);
							comp.setBackground(g_enabledBGColor);
						}
					}
				}
			}

			return comp;
		}
	}

	/**
	 * Draws Boolean cells with one shared checkbox on a text-field background.
	 */
	private class BooleanRenderer implements TableCellRenderer, Serializable {
		private Color background = new JTextField("").getBackground();
		private JCheckBox rend = new JCheckBox();

		public BooleanRenderer() {

		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value != null) {
				if (value instanceof Boolean) {
					rend.setSelected(((Boolean) value).booleanValue());
					rend.setBackground(background);
					return rend;
				}
				return (null);
			}
			return (null);
		}
	}
	
	/**
	 * A combo-box editor whose items are reloaded on each edit from the columns of that row's
	 * input.
	 */
	private class KeyColumnEditor extends DefaultCellEditor {
		private XTMetaData inputMD[] = null;
		private JTable myOwner = null;

		public KeyColumnEditor(JTable owner, XTMetaData[] inMDs) {
			super(new JComboBox());
			myOwner = owner;
			inputMD = inMDs;
		}

		public void editingCanceled(ChangeEvent e) {
			super.cancelCellEditing();
			myOwner.getCellEditor().cancelCellEditing();
		}

		public void editingStopped(ChangeEvent e) {
			super.stopCellEditing();
			myOwner.getCellEditor().cancelCellEditing();
		}

		/*
		 * The combo box lists the column names of the row's input, with the
		 * current value selected.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean sel, int row, int column) {
			String strVal = (String) table.getValueAt(row, 0);
			// Choices come from the metadata of this row's input, found through the sorter's model
			// row; if there are none the combo box stays empty.
			Vector cols = inputMD[((TableSorter) table.getModel()).indexes[row]].getColumnNames();
			// The input label is passed as the starting value, but the items and selection are
			// replaced just below.
			JComboBox cb = (JComboBox) super.getTableCellEditorComponent(table, strVal, sel, row, column);
			cb.removeAllItems();
			if (cols != null && cols.size() > 0) {
				for (int i = 0; i < cols.size(); i++) {
					cb.addItem(cols.get(i));
				}
				// Set after the items are loaded; a null value becomes an empty string.
				cb.setSelectedItem(value == null ? "" : value.toString());
			}
			cb.setEditable(false);
			return (cb);
		}
	}
}
