package com.dorvilix.miner;

import javax.swing.JPopupMenu;

/**
 * The context menu of the worksheet, the explorer, the output pane and the viewers.
 */
public class MinerPopupMenu extends JPopupMenu
{
	/**
	 * A menu without a title.
	 */
	public MinerPopupMenu()
	{
		super();
	}

	/**
	 * The label is the menu's title, shown where the look and feel shows one.
	 */
	public MinerPopupMenu(String label)
	{
		super(label);
	}
}
