package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the columns of a node's input (name, type, role) in a sortable table, for the dialogs
 * whose expressions refer to those columns.
 */
public class ExistingColumnInformationPanel extends JPanel {
	private static final int DEFAULT_NUM_COLUMNS = 3;

	private boolean m_editable;
	private int m_numColumns;
	private DefaultTableModel m_tableModel;
	private NodeDialog.DialogTable m_table;

	/**
	 * @param editable whether the cells can be edited (copied from)
	 * @param width preferred width of the table
	 * @param height preferred height of the table
	 */
	public ExistingColumnInformationPanel(boolean editable, int width, int height) {
		this(editable, width, height, DEFAULT_NUM_COLUMNS);
	}

	/**
	 * @param editable whether the cells can be edited (copied from)
	 * @param width preferred width of the table
	 * @param height preferred height of the table
	 * @param numColumns how many of the columns name, type, role are shown
	 */
	public ExistingColumnInformationPanel(boolean editable, int width, int height, int numColumns) {
		super(new BorderLayout());
		m_editable = editable;
		// The count is clamped to 1..3, so 0 shows only names and 5 shows all three. The array
		// copies of headers and rows rely on this range.
		m_numColumns = Math.max(1, Math.min(numColumns, DEFAULT_NUM_COLUMNS));

		String[] headers = {
			MinerApp.getText("NodeDialog_name"),
			MinerApp.getText("NodeDialog_type"),
			MinerApp.getText("NodeDialog_role"),
		};
		Object[] identifiers = new Object[m_numColumns];
		System.arraycopy(headers, 0, identifiers, 0, m_numColumns);
		// Editability is fixed per panel by the constructor and applies to every cell alike.
		m_tableModel = new DefaultTableModel() {
			public boolean isCellEditable(int row, int column) {
				return m_editable;
			}
		};
		m_tableModel.setColumnIdentifiers(identifiers);

		NodeDialog.TableSorter sorter = new NodeDialog.TableSorter(m_tableModel);
		m_table = new NodeDialog.DialogTable(sorter);
		// Clicking a header sorts through the sorter; the model itself keeps the input order.
		sorter.addMouseListenerToHeaderInTable(m_table);
		for (int i = 0; i < m_numColumns; i++)
			m_table.getColumnModel().getColumn(i).setCellRenderer(new NodeDialog.LeftJustifiedStringRenderer());

		JScrollPane scrollPane = new JScrollPane(m_table);
		scrollPane.setPreferredSize(new Dimension(width, height));
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Fills the table with the columns of metaData.
	 */
	public void restoreProperties(XTMetaData metaData) {
		// A running edit is ended before the rows are cleared, so the editor does not stay open on
		// a removed row.
		if (m_table.isEditing()) m_table.getCellEditor().stopCellEditing();
		m_tableModel.setRowCount(0);
		Vector names = metaData.getColumnNames();
		Vector types = metaData.getColumnTypes();
		Vector roles = metaData.getColumnRoles();
		for (int i = 0; i < names.size(); i++) {
			// Each row is built as name, type and role and then cut to the columns shown.
			Object[] all = { names.get(i), types.get(i), roles.get(i) };
			Object[] row = new Object[m_numColumns];
			System.arraycopy(all, 0, row, 0, m_numColumns);
			m_tableModel.addRow(row);
		}
	}
}
