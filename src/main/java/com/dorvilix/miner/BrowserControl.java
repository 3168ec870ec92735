package com.dorvilix.miner;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page or a file URL with the desktop's program for it.
 */
public class BrowserControl
{
	private BrowserControl() {
	}

	/**
	 * Shows url (http:, file:, ...) in the system's browser. Where Java has no desktop support,
	 * the system's opener is run: url.dll on Windows, open on Mac OS, xdg-open elsewhere. A
	 * failure is printed.
	 */
	public static void displayURL(String url)
	{
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// File paths may hold spaces and backslashes, which a URI does not take as they are.
				Desktop.getDesktop().browse(new URI(url.replace('\\', '/').replaceAll(" ", "%20")));
				return;
			}

			// A missing os.name becomes "", which falls through to xdg-open.
			String os = System.getProperty("os.name", "").toLowerCase();
			String[] cmd;
			if (os.startsWith("windows"))
				cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
			else if (os.startsWith("mac"))
				cmd = new String[] { "open", url };
			else
				cmd = new String[] { "xdg-open", url };
			// The opener is started but not waited for. Only a failure to start it reaches the
			// catch.
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
