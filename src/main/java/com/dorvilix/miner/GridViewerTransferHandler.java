package com.dorvilix.miner;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Copies the selected rows of a grid viewer table, over its selected columns, to the clipboard as
 * tab separated text, one line a row. Rows are taken by their absolute position in the data.
 */
public class GridViewerTransferHandler extends TransferHandler {
	private GridViewerTable.GridViewerListSelectionModel selectionModel;

	public GridViewerTransferHandler(GridViewerTable.GridViewerListSelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}

	public int getSourceActions(JComponent c) {
		return COPY;
	}

	protected Transferable createTransferable(JComponent c) {
		GridViewerTable table = (GridViewerTable)c;
		GridViewerModel model = (GridViewerModel)table.getModel();
		int[] columns = table.getSelectedColumns();
		StringBuffer text = new StringBuffer();
		long last = selectionModel.getMaximum();
		// Every index from the minimum to the maximum is visited and unselected ones are skipped,
		// so gaps in the selection are left out. A negative minimum ends the loop before any row.
		for (long row = selectionModel.getMinimum(); row >= 0 && row <= last; row++) {
			if (!selectionModel.isSelectedIndex(row)) {
				continue;
			}
			for (int i = 0; i < columns.length; i++) {
				if (i > 0) {
					text.append('\t');
				}
				// Columns are mapped from view to absolute numbers; the row is already absolute.
				// Every line, including the last, ends with a newline.
				Object value = model.getAbsoluteValueAt(row, model.getAbsoluteColumnNumber(columns[i]));
				text.append(value == null ? "" : value.toString());
			}
			text.append('\n');
		}
		return new StringSelection(text.toString());
	}
}
