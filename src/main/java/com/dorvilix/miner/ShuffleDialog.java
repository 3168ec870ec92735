package com.dorvilix.miner;

import java.awt.Dimension;

public class ShuffleDialog extends NodeDialog {

   	/**
   	 * One shared dialog is created lazily and reused for every shuffle node; this is not
   	 * synchronized, so it is meant for the event thread.
   	 */
   	public static ShuffleDialog getInstance() {
   		if ( instance == null )
   			instance = new ShuffleDialog();
   		return instance;
   	}
   	private ShuffleDialog()	{
   		setMinimumSize(new Dimension(400, 400));
   	}

 	//Function returns a boolean which determines if the propertyPage for the seed should be displayed in this node.
 	public boolean displaySeedPanel() {
 		// Shuffling is random, so the seed property page is shown.
 		return true;
 	}
  private static ShuffleDialog instance = null;
}
