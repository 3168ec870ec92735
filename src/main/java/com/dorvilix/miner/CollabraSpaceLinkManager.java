/*
 * Static facade that loads one link implementation by class name during class initialization and
 * forwards each call to it.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.util.ClassUtilities;

public class CollabraSpaceLinkManager
{
	/**
	 * Null when loading failed; init then does nothing and both status checks return false.
	 */
	private static CollabraSpaceLinkInterface g_link = null;

	static
    {
        try {
			g_link = (CollabraSpaceLinkInterface) ClassUtilities.newInstance("com.dorvilix.miner.collabraspace.CollabraSpaceLinkImpl");
		} catch (Exception e) {
			// the link implementation is not available
			g_link = null;
		}
	}

	public static void init(){
		if (g_link != null)
			g_link.init();
	}

	public static boolean isConnected() {
		if (g_link != null)
			return g_link.isConnected();
		else
			return false;
	}

	public static boolean isInstalled() {
		boolean result = false;
		if (g_link != null){
			result = g_link.isInstalled();
		}
		
		return result;
	}


	/**
	 * Call only when an implementation is loaded, for example after isInstalled returned true,
	 * since this method does not check g_link for null.
	 */
	public static void openAction(){
		g_link.openAction();
	}

	public static void saveAction(){
		g_link.saveAction();
	}
}
