package com.dorvilix.miner;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Singleton dialog for choosing table view columns.
 */
public class TableViewDialog extends NodeDialog
{
	/**
	 * Not synchronized; meant to be called from one thread.
	 */
	public static TableViewDialog getInstance()
	{
		if (instance == null)
			instance = new TableViewDialog();

		return instance;
	}

	/**
	 * Private constructor to prevent instantiation
	 */
	private TableViewDialog()
	{
		// that sets things to be the desired size but with a min size as well

		setSize(500, 350);
		setMinimumSize(new Dimension(400, 400));
	}

   /**
	 * Restores node properties from node model
	 */
	public void restoreProperties()
	{
		super.restoreProperties();
		selectColumnsPanel.restoreProperties(getNodeModel());
	}

	/**
	 * Saves node properties to node model
	 */
	public void saveProperties() throws NodeDialog.DialogException
	{
		super.saveProperties();
		selectColumnsPanel.saveProperties(getNodeModel());
	}

	/**
	 *  Overrides createOptionsPanel
	 */
	public JPanel createOptionsPanel()
	{
        selectColumnsPanel = new SelectColumnsPanel(okAction);
        return selectColumnsPanel;   
	}

	/**
	 * Static, so each createOptionsPanel call replaces the panel that the single instance uses.
	 */
	private static SelectColumnsPanel selectColumnsPanel;
	private static TableViewDialog instance = null;
}
