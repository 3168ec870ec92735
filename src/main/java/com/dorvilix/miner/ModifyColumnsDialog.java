/*
 * Singleton properties dialog for the Modify Columns node. Its options panel is built in
 * createOptionsPanel, and the dialog sends restoring and saving of XTProps to that panel after the
 * base NodeDialog handles its own part.
 */
package com.dorvilix.miner;

import java.awt.Dimension;

import javax.swing.JPanel;

public class ModifyColumnsDialog extends NodeDialog
{

	private ModifyColumnsPanel modifyColumnsPanel; 
	
	/**
	 * The instance is created on the first call and reused by every later call; the method is not
	 * synchronized.
	 */
	public static ModifyColumnsDialog getInstance()
	{
		if(instance == null)
		{
			instance = new ModifyColumnsDialog();
		}
		return instance;
	}
	
	private ModifyColumnsDialog()
	{
		Dimension min = new Dimension(525, 575);
		this.setMinimumSize(min);
		this.setSize(min);
	}

	/**
	 * Meta data and props are read before super.restoreProperties. Any exception is printed and
	 * not rethrown.
	 */
	public void restoreProperties()
	{
		try
		{
			XTMetaData metaData = getNodeModel().getInputMetaData(0);
			XTProps props = getNodeModel().getXTProps();

			super.restoreProperties();
			modifyColumnsPanel.restoreProperties(metaData, props);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void saveProperties() throws DialogException
	{
		super.saveProperties();
		modifyColumnsPanel.saveProperties(getNodeModel().getXTProps());
	}

	/**
	 * modifyColumnsPanel is null until this runs, so restoreProperties and saveProperties need it
	 * to have been called first.
	 */
	public JPanel createOptionsPanel()
	{
		this.modifyColumnsPanel = new ModifyColumnsPanel();
		
		return modifyColumnsPanel;
	}



	private static ModifyColumnsDialog instance = null;
}

//End of Class ModifyColumnsDialog
