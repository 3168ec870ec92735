package com.dorvilix.miner.tree.gui;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of the trees being compared: one row a tree, one column a measure.
 */
public class TreeComparisonTableModel extends AbstractTableModel {
    private Object[][] m_data;
    private String[] m_columnNames;

    /**
     * The arrays are kept, not copied. Every row needs a value for each column name, or getValueAt
     * throws.
     */
    public TreeComparisonTableModel(Object[][] data, String[] columnNames) {
        m_data = data;
        m_columnNames = columnNames;
    }

    public int getRowCount() {
        return m_data.length;
    }

    public int getColumnCount() {
        return m_columnNames.length;
    }

    public String getColumnName(int column) {
        return m_columnNames[column];
    }

    public Object getValueAt(int row, int column) {
        return m_data[row][column];
    }
}
