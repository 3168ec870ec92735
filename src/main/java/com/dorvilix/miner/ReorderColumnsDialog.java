/*
 * Provides the single shared Swing dialog in which the user reorders the columns of a node's first
 * input. restoreProperties fills a three-column table from the column names stored in the node
 * properties. It drops names the input no longer has and appends input columns the stored list
 * lacks. The Top, Up, Set, Down and Bottom actions all go through moveRows, which shifts the
 * selected rows and selects them again. saveProperties then writes each column name and its
 * 1-based input position into two parallel property lists indexed by the new 0-based position.
 * createOptionsPanel builds its buttons from the actions made in createActions, so those must
 * exist first.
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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class ReorderColumnsDialog extends NodeDialog {

    /**
     * Created on the first call of getInstance and then reused for every node whose dialog is
     * shown.
     */
    private static ReorderColumnsDialog instance = null;
    /**
     * Applied to the table by setTableProperties, but only when a node model is already attached.
     */
    private int m_rowHeight = 25;
    private int m_iconWidth = 75;
    /**
     * Model indices of the three table columns. The header cannot be dragged, so they are also the
     * view indices that setTableProperties and CellRenderer compare against. The new-order column
     * is derived from the row index, and the original-order column holds the 1-based input
     * position as a string.
     */
    private static final int g_newOrderColumn = 0;
    private static final int g_origOrderColumn = 2;
    private static final int g_inputNameColumn = 1;
    private JComboBox m_numInputs;
    private ReorderTableModel m_tableModel;
    private DialogTable m_table;
    private AbstractAction upAction;
    private AbstractAction downAction;
    private AbstractAction topAction;
    private AbstractAction bottomAction;
    private AbstractAction setAction;

    /**
     * Returns the shared dialog instance, creating it on first use.
     *
     * @return the dialog
     */
    public static ReorderColumnsDialog getInstance() {
        if (instance == null) {
            instance = new ReorderColumnsDialog();
        }
        return instance;
    }

    /**
     * Default constructor.
     */
    private ReorderColumnsDialog() {
        // Minimum and initial size are the same, so the dialog can grow but not shrink below 400
        // by 525.
        Dimension dim = new Dimension(400, 525);
        setMinimumSize(dim);
        setSize(dim);
    }

    /**
     * Fills the table from the stored column order and the input metadata.
     */
    public void restoreProperties() {

        super.restoreProperties();
        try {
            XTMetaData md = getNodeModel().getInputMetaData(0);
            XTProps props = getNodeModel().getXTProps();
            
            // Rows from a previously shown node are dropped, since the single dialog instance is
            // shared.
            m_tableModel.clearTable();

            Vector propColNames = props.getSubPropertyValues(SelectData.COL_NAMES_ATTRIBUTE_TAG);
            Vector mdColNames = md.getColumnNames();
            // Keeps only stored names that still exist in the input, in stored order: stored [b,
            // x, a] with input [a, b, c] gives unknown [x] and leaves [b, a].
            Vector unknownColNames = new Vector(propColNames);
            unknownColNames.removeAll(mdColNames);
            propColNames.removeAll(unknownColNames);
            
            // When the counts differ, input columns missing from the stored order are appended in
            // input order, so the example above becomes [b, a, c]. With no stored order at all,
            // the table shows the input order.
            if (propColNames.size() != mdColNames.size()) {
                for (int i = 0; i < mdColNames.size(); i++) {
                    String colName = (String) mdColNames.get(i);
                    if (!propColNames.contains(colName)) {
                        propColNames.add(colName);
                    }
                }
            }
            
            int nRows = propColNames.size();
            
            for (int i = 0; i < nRows; i++) {
                Vector row = new Vector();
                row.setSize(3);
                String cName = (String)propColNames.get(i);
                // Names that the metadata does not resolve, ordinal -1, get no row.
                int origLoc = md.nameToOrdinal(cName);
                if (origLoc != -1) {
                    row.setElementAt(Integer.toString(origLoc + 1), g_origOrderColumn);
                    row.setElementAt(cName, g_inputNameColumn);
                    // The new-order cell is written here, but ReorderTableModel.getValueAt reports
                    // row + 1 in its place.
                    row.setElementAt(Integer.toString(i + 1), g_newOrderColumn);
                    m_tableModel.addRow(row);
                }
            }
        } catch (Exception e) {
            // On failure the table keeps whatever rows were added before the exception.
            e.printStackTrace();
        }
    }

    /**
     * Stores the column order shown in the table.
     *
     * @throws com.dorvilix.miner.NodeDialog.DialogException
     */
    public void saveProperties() throws DialogException {

        super.saveProperties();
        try {
            XTMetaData md = getNodeModel().getInputMetaData(0);
            XTProps props = getNodeModel().getXTProps();
            int nRows= m_table.getRowCount();
            // Both lists are removed first so that entries beyond the new row count do not survive
            // from an earlier, longer order.
            props.removeProperty(new String[]{SelectData.COL_NAMES_ATTRIBUTE_TAG});
            props.removeProperty(new String[]{SelectData.COL_NUMS_ATTRIBUTE_TAG});
            // Reused key path made of the list tag and a 0-based index; index i is the column's
            // new position.
            String[] path = new String[]{"", ""};
            for (int i = 0; i < nRows; i++) {
                String colName = (String) m_tableModel.getValueAt(i, g_inputNameColumn);
                // Read back as the string restoreProperties stored, a 1-based position in the
                // input.
                String origLoc = (String) m_tableModel.getValueAt(i, g_origOrderColumn);
                path[1] = Integer.toString(i);
                // Store the column names and their original locations in the new order
                path[0] = SelectData.COL_NAMES_ATTRIBUTE_TAG;
                props.set(path, colName);
                path[0] = SelectData.COL_NUMS_ATTRIBUTE_TAG;
                props.set(path, origLoc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the set of actions used by the buttons
     */
    public void createActions() {
        super.createActions();
        // Up and Down shift the selection by one row, Top and Bottom move it to an edge, and Set
        // moves it to a typed position; all of them go through moveRows.
        upAction = new AbstractAction(MinerApp.getText("ReorderColumnsDialog_up")) { //$NON-NLS-1$

            public void actionPerformed(ActionEvent e) {
                upDownRows(true);
            }
        };

        downAction = new AbstractAction(MinerApp.getText("ReorderColumnsDialog_down")) { //$NON-NLS-1$

            public void actionPerformed(ActionEvent e) {
                upDownRows(false);
            }
        };

        topAction = new AbstractAction(MinerApp.getText("ReorderColumnsDialog_top")) { //$NON-NLS-1$

            public void actionPerformed(ActionEvent e) {
                topBottomRows(true);
            }
        };

        bottomAction = new AbstractAction(MinerApp.getText("ReorderColumnsDialog_bottom")) { //$NON-NLS-1$

            public void actionPerformed(ActionEvent e) {
                topBottomRows(false);
            }
        };

        setAction = new AbstractAction(MinerApp.getText("ReorderColumnsDialog_set")) { //$NON-NLS-1$

            public void actionPerformed(ActionEvent e) {
                // JTable returns selected rows in ascending order, which the offset arithmetic
                // below relies on.
                int[] rows = m_table.getSelectedRows();
                if (rows == null || rows.length == 0) {
                    return;
                }
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JLabel("Enter Position: "), BorderLayout.WEST);
                JTextField pos = new JTextField();
                pos.setDocument(new InputIntegerDoc());
                panel.add(pos, BorderLayout.CENTER);

                int ok = AcceleratorOptionPane.showOKCancelDialog(MinerApp.getMainFrame(),
                        panel, "Set Position", JOptionPane.INFORMATION_MESSAGE);
                if (ok == JOptionPane.OK_OPTION) {
                    // The typed position is 1-based and is turned into a 0-based row index here.
                    int newPos = Integer.parseInt(pos.getText()) - 1;
                    if (newPos == rows[0]) {
                        return;
                    }
                    int val = 0;
                    // Moving up aligns the first selected row with the target, and moving down
                    // aligns the last. With rows 2 to 4 selected, entering 8 gives newPos 7 and
                    // val 3, so the rows land on 5 to 7 and the last shows position 8. Entering 1
                    // gives val -2 and rows 0 to 2.
                    if (newPos < rows[0]) {
                        val = newPos - rows[0];
                    } else {
                        val = newPos - rows[rows.length - 1];
                    }
                    moveRows(val);
                }
            }
        };

    }

    /**
     * Shifts every selected row by val positions. Nothing moves if any target would fall outside
     * the table.
     */
    private void moveRows(int val) {
        if (val == 0 ) {
            return;
        }
        // Ends any active edit before rows are moved under the editor.
        if (m_table.isEditing()) {
            m_table.getCellEditor().stopCellEditing();
        }

        int nRows = m_table.getRowCount();
        int[] rows = m_table.getSelectedRows();
        int[] newRows = new int[rows.length];
        if (rows == null || rows.length == 0) {
            return;
        }
        // Because the selection is ascending, checking its first and last row is enough. If either
        // would leave the table, the whole move is refused rather than clamped.
        if (rows[0] + val < 0 || rows[rows.length - 1] + val >= nRows) {
            return;
        }

        // Rows are moved starting from the end the selection travels towards, so each move only
        // passes over rows already settled. With rows [1, 2] and val +1, row 2 goes to 3 before
        // row 1 goes to 2. In the other order, row 1's move would shift the original row 2 into
        // index 1, and the second move would take the wrong row.
        if (val > 0) {
            for (int i = rows.length - 1; i >= 0; i--) {
                newRows[i] = rows[i] + val;
                m_tableModel.moveRows(rows[i], newRows[i]);
            }
        } else {
            for (int i = 0; i < rows.length; i++) {
                newRows[i] = rows[i] + val;
                m_tableModel.moveRows(rows[i], newRows[i]);
            }
        }

        // A full data-changed event makes JTable clear its selection, so the moved rows are
        // selected again below at their new indices.
        m_tableModel.fireTableDataChanged();

        ListSelectionModel model = m_table.getSelectionModel();
        for (int i = rows.length - 1; i >= 0; i--) {
            if (newRows[i] >= 0 && newRows[i] < nRows) {
                model.addSelectionInterval(newRows[i], newRows[i]);
            }
        }
    }

    /**
     * Moves the selected row(s) to the top or bottom of the table.
     *
     * @param top true for top, false for bottom
     */
    private void topBottomRows(boolean top) {
        int nRows = m_table.getRowCount();
        int[] rows = m_table.getSelectedRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        // Top uses the offset that brings the first selected row to 0, and Bottom the one that
        // brings the last to nRows - 1; gaps in the selection are kept. With 10 rows and [3, 5]
        // selected, Bottom gives 10 - 5 - 1 = 4 and the rows end at 7 and 9.
        int val = top ? 0 - rows[0] : nRows -rows[rows.length - 1] - 1;
        moveRows(val);
    }

    private void upDownRows(boolean up) {
        
        // At the first or last row, moveRows' range check refuses the one-step move.
        moveRows(up ? -1 : 1);
    }

    /**
     * Create the options panel
     */
    public JPanel createOptionsPanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        Insets margins = new Insets(5, 5, 5, 5);
        // m_tableModel is still null while the ReorderTableModel constructor runs, so
        // setColumnNames skips setTableProperties there. It is called explicitly once m_table
        // exists.
        m_tableModel = new ReorderTableModel();
        m_table = new DialogTable(m_tableModel);
        // A fixed column order keeps the view indices equal to the g_ column constants.
        m_table.getTableHeader().setReorderingAllowed(false);

        m_table.setRowSelectionAllowed(true);
        m_table.setColumnSelectionAllowed(false);
        setTableProperties();

        JScrollPane scrollingTable = new JScrollPane(m_table);
        scrollingTable.setPreferredSize(new Dimension(400, 150));

        // Built from the actions assigned in createActions, which therefore has to run before this
        // method.
        JButton up = new JButton(upAction);
        JButton down = new JButton(downAction);
        JButton top = new JButton(topAction);
        JButton bottom = new JButton(bottomAction);
        JButton set = new JButton(setAction);
        JPanel buttonsPanel = new JPanel(new GridBagLayout());

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = margins;
        gbc.weightx = 1.;
        gbc.weighty = 0.;

        // Buttons stack in one column: Top, Up, Set, Down, Bottom.
        gbc.gridy = 0;
        buttonsPanel.add(top, gbc);

        gbc.gridy++;
        buttonsPanel.add(up, gbc);

        gbc.gridy++;
        buttonsPanel.add(set, gbc);

        gbc.gridy++;
        buttonsPanel.add(down, gbc);

        gbc.gridy++;
        // Only the last button takes spare vertical space, which keeps the stack pinned to the
        // top.
        gbc.weighty = 1.;
        buttonsPanel.add(bottom, gbc);

        //******************************
        // Table and buttons
        JPanel leftPanel = new JPanel(new GridBagLayout());

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = margins;
        gbc.weightx = 1.;
        gbc.weighty = 1.;
        gbc.gridx = 0;
        // The table gets all extra space, and the button column keeps its preferred width.
        leftPanel.add(scrollingTable, gbc);
        gbc.gridx++;
        gbc.weightx = 0.;
        gbc.weighty = 0.;
        leftPanel.add(buttonsPanel, gbc);

        //******************************
        // Main panel
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(""), //$NON-NLS-1$
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = margins;
        gbc.weightx = 1.;
        gbc.weighty = 1.;
        gbc.gridx = 0;
        panel.add(leftPanel, gbc);
        return panel;
    }

    /**
     * Set the column size and properties of the table
     */
    public void setTableProperties() {

        ActivityNodeModel model = getNodeModel();

        if (model != null) {
            m_table.setRowHeight(m_rowHeight);
        }

        int columnCount = m_tableModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String cName = m_table.getColumnName(i);
            TableColumn column = m_table.getColumn(cName);
            if (i == g_inputNameColumn) {
                // Widths scale from each header label's preferred width: four times for the name
                // column and twice for the two position columns.
                column.setPreferredWidth(new JLabel(cName).getPreferredSize().width * 4);
            } else {
                column.setPreferredWidth(new JLabel(cName).getPreferredSize().width * 2);
            }
            // Every column gets its own CellRenderer; they share the static disabled colour.
            column.setCellRenderer(new CellRenderer());
        }
    }

    /** Data Table model */
    private class ReorderTableModel extends DefaultTableModel {

        /**
         * Header labels are placed by index, so their order follows the g_ column constants rather
         * than insertion order.
         */
        private Vector m_columnNames = new Vector();

        /** Default constructor */
        public ReorderTableModel() {
            setColumnNames();
        }

        /**
         * The new-order cell is derived from the row index, so it reads 1 to n after any move,
         * whatever element 0 of the row holds.
         */
        public Object getValueAt(int row, int col) {
            if (col == g_newOrderColumn) {
                return Integer.toString(row + 1);
            }
            return super.getValueAt(row, col);
        }

        private void setColumnNames() {
            m_columnNames.clear();
            m_columnNames.setSize(3);
            m_columnNames.setElementAt(MinerApp.getText("ReorderColumnsDialog_origOrder"), //$NON-NLS-1$
                    g_origOrderColumn);
            m_columnNames.setElementAt(MinerApp.getText("ReorderColumnsDialog_column"), //$NON-NLS-1$
                    g_inputNameColumn);
            m_columnNames.setElementAt(MinerApp.getText("ReorderColumnsDialog_newOrder"), //$NON-NLS-1$
                    g_newOrderColumn);
            setColumnIdentifiers(m_columnNames);
            if (m_tableModel != null) {
                setTableProperties();
            }
        }

        /**
         * Swaps two rows, not currently used.
         *
         */
        public void swapRows(int currentRow, int desiredRow) {
            // Swaps the two rows but trades their element 0 back, so the new-order cell stays with
            // its position. Out-of-range indices do nothing.
            int nRows = dataVector.size();
            if (desiredRow < 0 || desiredRow > (nRows - 1)
                    || currentRow < 0 || currentRow > (nRows - 1)) {
                return;
            }
            Vector rowToMove = (Vector) dataVector.get(currentRow);
            Vector rowToReplace = (Vector) dataVector.get(desiredRow);
            Object newOrderTemp = rowToMove.get(0);
            rowToMove.setElementAt(rowToReplace.get(0), 0);
            rowToReplace.setElementAt(newOrderTemp, 0);
            dataVector.setElementAt(rowToMove, desiredRow);
            dataVector.setElementAt(rowToReplace, currentRow);
        }

        /**
         * Move rows to this location.
         *
         */
        public void moveRows(int currentRow, int desiredRow) {
            // Takes the row at currentRow out and places it at desiredRow, shifting the rows in
            // between one step towards currentRow, while element 0 of each slot stays put. With
            // rows A, B, C, D and a move from 0 to 2, the loop visits 2 then 1, and the result is
            // B, C, A, D. Equal indices leave the table unchanged, and out-of-range indices are
            // ignored.
            int nRows = dataVector.size();
            if (desiredRow < 0 || desiredRow > (nRows - 1)
                    || currentRow < 0 || currentRow > (nRows - 1)) {
                return;
            }
            Vector tmp = (Vector) dataVector.get(currentRow);
            int inc = (currentRow < desiredRow) ? -1 : 1;
            for (int i = desiredRow; i != currentRow; i += inc) {
                Vector v = tmp;
                tmp = (Vector) dataVector.get(i);
                Object newOrderTemp = tmp.get(0);
                tmp.setElementAt(v.get(0), 0);
                v.setElementAt(newOrderTemp, 0);
                dataVector.setElementAt(v, i);
            }
            dataVector.setElementAt(tmp, currentRow);
        }

        /**
         * No cell can be edited, so the order changes only through the buttons.
         */
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /** Clears the table */
        public void clearTable() {
            // Clears the rows directly on the data vector and then notifies the table.
            dataVector.removeAllElements();
            fireTableDataChanged();
        }
    }

    /**
     * Row number list model, currently not used
     */
    private class RowNumberModel extends AbstractListModel {

        private ReorderTableModel m_model;

        public RowNumberModel(ReorderTableModel model) {
            m_model = model;
        }

        /**
         * Row labels follow the table's row count and are 1-based.
         */
        public int getSize() {
            return m_model.getRowCount();
        }

        public Object getElementAt(int index) {
            return "" + (index + 1);
        }
    }

    /** Renderer for table cells */
    private static class CellRenderer extends LeftJustifiedStringRenderer {

        /**
         * Background of a disabled text field, looked up once on first use and shared by all
         * renderers.
         */
        private static Color g_disabledColor = null;

        /** Default constructor */
        public CellRenderer() {
            super();
        }

        /** Gets the component */
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus,
                int row, int column) {

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                    row, column);

            // Only the new-order column gets the disabled background; other columns keep whatever
            // the base renderer sets.
            if (column == g_newOrderColumn) {
                if (g_disabledColor == null) {
                    JTextField tf = new JTextField();
                    tf.setEnabled(false);
                    tf.setEditable(false);
                    g_disabledColor = tf.getBackground();
                }
                comp.setBackground(g_disabledColor);
            }
            
            return comp;
        }
    }
}
