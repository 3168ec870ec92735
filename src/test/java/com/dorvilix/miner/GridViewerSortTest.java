/*
 * Checks the table of a GridViewerComposite built over a correlations data source. viewer() makes
 * four rows from the values a to d, clickHeader and pressShifted hand synthetic mouse and key
 * events straight to the listeners of the header and the table, and rows and selectedRows read
 * back the model order and the selected table rows. The tests cover the sort order after header
 * clicks, Shift+End then Shift+Home from an anchor, and a selection kept across scrolling in a
 * 200-row table.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.junit.Test;

public class GridViewerSortTest {

    /** A correlations viewer's table, as its node model builds the data source for it. */
    private static GridViewerComposite viewer() throws Exception {
        XTProps covData = new XTProps();
        String[] names = { "a", "b", "c", "d" };
        double[] values = { 2.5, 10, -1, 9 };
        for (int i = 0; i < names.length; i++) {
            // Each value is stored as text under correlations / y / name, the props tree that the
            // correlation data source reads.
            covData.set(new String[] { "correlations", "y", names[i] }, Double.toString(values[i]));
        }
        Retrievable source = new CorrelationsNodeModel().new CorrelationDataSource("correlations", covData);
        return new GridViewerComposite(source, 400, 300);
    }

    private static void clickHeader(JTableHeader header, int column) {
        // Two pixels inside the column's header rectangle, so the press lands on that column.
        int x = header.getHeaderRect(column).x + 2;
        // Only a press is sent, straight to the listeners and not through the event queue; the
        // sort reacts to it alone.
        MouseEvent press = new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, 0, x, 2, 1, false);
        for (MouseListener l : header.getMouseListeners()) {
            l.mousePressed(press);
        }
    }

    private static String rows(JTable table) {
        TableModel model = table.getModel();
        StringBuffer text = new StringBuffer();
        for (int row = 0; row < model.getRowCount(); row++) {
            // Reads column 0 in model order, so a sort only shows here if it reorders the model
            // rows.
            text.append(model.getValueAt(row, 0)).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void headerClickSortsRowsDescendingAndASecondClickReversesThem() throws Exception {
        GridViewerComposite composite = viewer();
        JTable table = composite.gridViewerTable;
        // Unsorted rows keep the order in which the values were put in.
        assertEquals("2.5 10 -1 9", rows(table));

        clickHeader(table.getTableHeader(), 0);
        // The first click sorts descending: 10, 9, 2.5, -1.
        assertEquals("10 9 2.5 -1", rows(table));

        clickHeader(table.getTableHeader(), 0);
        // A second click on the same column reverses the order to ascending.
        assertEquals("-1 2.5 9 10", rows(table));
    }

    private static void pressShifted(JTable table, int keyCode) {
        KeyEvent press = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, keyCode,
                                      KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : table.getKeyListeners()) {
            l.keyPressed(press);
        }
    }

    private static String selectedRows(JTable table) {
        StringBuffer text = new StringBuffer();
        for (int row = 0; row < table.getRowCount(); row++) {
            if (table.isRowSelected(row)) text.append(row).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void shiftHomeAfterShiftEndKeepsOnlyTheRowsUpToTheAnchor() throws Exception {
        JTable table = viewer().gridViewerTable;
        // Row 1 becomes the selection anchor.
        table.changeSelection(1, 0, false, false);
        pressShifted(table, KeyEvent.VK_END);
        // Shift+End extends from the anchor, row 1, to the last row, 3.
        assertEquals("1 2 3", selectedRows(table));

        pressShifted(table, KeyEvent.VK_HOME);
        // Shift+Home starts again from the same anchor, so rows 2 and 3 are dropped and 0 and 1
        // are selected.
        assertEquals("0 1", selectedRows(table));
    }

    @Test
    public void scrollingAwayAndBackSelectsNoOtherRow() throws Exception {
        XTProps covData = new XTProps();
        for (int i = 0; i < 200; i++) {
            covData.set(new String[] { "correlations", "y", "c" + i }, Integer.toString(i));
        }
        GridViewerComposite composite = new GridViewerComposite(
            new CorrelationsNodeModel().new CorrelationDataSource("correlations", covData), 400, 300);
        JTable table = composite.gridViewerTable;
        table.changeSelection(2, 0, false, false);
        // The table's rows here are the rows on screen; after scrolling to 50 and back to 40, data
        // row 2 is off screen, so no row may show as selected.
        composite.verticalScrollBar.setValue(50);
        composite.verticalScrollBar.setValue(40);
        assertEquals("", selectedRows(table));

        composite.verticalScrollBar.setValue(0);
        // Back at the top, data row 2 is table row 2 again and is selected once more.
        assertEquals("2", selectedRows(table));
    }
}
