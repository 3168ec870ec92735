package com.dorvilix.miner;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * Copies the selected text of the message pane to the clipboard. The pane is read only, so
 * nothing is imported.
 */
public class MessagePaneTransferHandler extends TransferHandler {

	/**
	 * Only COPY is offered, so a cut or a drag from the pane never removes text from it.
	 */
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	protected Transferable createTransferable(JComponent c) {
		// The handler must sit on a JTextComponent; with no selection nothing is put on the
		// clipboard.
		String text = ((JTextComponent)c).getSelectedText();
		return text == null ? null : new StringSelection(text);
	}
}
