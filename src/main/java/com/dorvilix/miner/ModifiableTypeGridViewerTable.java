/*
 * Keeps one editable type per column of a grid viewer, draws it in the secondary header and lets a
 * press on that header pick a new type from a popup menu. The renderer and the menu actions share
 * m_currentTypes. View columns are turned into absolute columns through the model before each read
 * or write. A chosen type only goes into this array and repaints the header.
 */
package com.dorvilix.miner;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Grid viewer table whose secondary header shows a type for each column that the user may change:
 * a click on a column's type offers the other types. m_currentTypes holds the type of each
 * absolute column, starting with the model's types.
 */
public class ModifiableTypeGridViewerTable extends GridViewerTable {
    private static final String[] TYPES = { XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
        XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG, XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
        XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG };

    /**
     * Sized by the model's total column count, so it is indexed by absolute column, never by view
     * column.
     */
    String[] m_currentTypes;

    public ModifiableTypeGridViewerTable(GridViewerModel model) {
        super(model);
        m_currentTypes = new String[model.getTotalColCount()];
        for (int i = 0; i < m_currentTypes.length; i++) {
            m_currentTypes[i] = model.getAbsoluteColumnType(i);
        }
        final JTableHeader header = getSecondaryTableHeader();
        header.setDefaultRenderer(new SecondaryTableHeaderRenderer(this) {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                // The value passed in is ignored; the stored type of the mapped absolute column is
                // drawn instead.
                return dtcr.getTableCellRendererComponent(table,
                    m_currentTypes[gridViewerModel.getAbsoluteColumnNumber(column)], isSelected, hasFocus, row, column);
            }
        });
        header.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                // columnAtPoint gives -1 when the press is past the last column, and then no menu
                // is shown.
                if (column >= 0) {
                    showTypeMenu(header, ((GridViewerModel)getModel()).getAbsoluteColumnNumber(column), e.getX(), e.getY());
                }
            }
        });
    }

    private void showTypeMenu(final JTableHeader header, final int absoluteColumn, int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < TYPES.length; i++) {
            final String type = TYPES[i];
            JMenuItem item = new JMenuItem(type);
            // The column's current type stays listed but disabled, so only a different type can be
            // chosen.
            item.setEnabled(!type.equals(m_currentTypes[absoluteColumn]));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    m_currentTypes[absoluteColumn] = type;
                    // Only the header's renderer reads the array, so repainting the header is
                    // enough to show the change.
                    header.repaint();
                }
            });
            menu.add(item);
        }
        menu.show(header, x, y);
    }
}
