package com.dorvilix.miner;

import java.awt.Dimension;

/**
 * The properties dialog of nodes that have no dialog of their own: only the settings every node
 * has (rows per chunk on the advanced tab).
 */
public class DefaultNodeDialog extends NodeDialog {

	private static DefaultNodeDialog instance = null;

	/**
	 * Static accessor method for the single instance of this dialog.
	 * 
	 * @return the single instance of this dialog
	 */
	public static NodeDialog getInstance() {
		// The instance is created on first use and then shared, so every node without a dialog of
		// its own gets this same window.
		if (instance == null) instance = new DefaultNodeDialog();
		return instance;
	}

	private DefaultNodeDialog() {
		setResizable(true);
		setMinimumSize(new Dimension(350, 200));
	}
}
