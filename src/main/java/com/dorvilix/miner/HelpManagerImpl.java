package com.dorvilix.miner;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * This implementation will start a separate Java VM to run the Java help
 * system.
 */
public class HelpManagerImpl implements HelpManager {

	// Helper process properties
	private Process extHelp;
	private java.io.InputStream helpErr = null;
	private java.io.InputStream helpOut = null;
	private java.io.PrintWriter output = null;
	private TextOutputScrollPane tWindow = null;

	/**
	 * Prepare for communication with the helper process.
	 * <p>
	 * 
	 * @param launch If true, the helper process is launched right away. The TextOutputScrollPane, if non-null, will display some warning text whenever the helper has to be started on demand.
	 */
	public HelpManagerImpl(TextOutputScrollPane w, boolean launch) {
		if (launch)
			launchHelp();
		// tWindow is assigned only after launchHelp(), so a launch here never shows the on-demand
		// warning; the no-argument constructor leaves tWindow null and always prints to stdout
		// instead.
		tWindow = w;
	}

	/**
	 * Same as HelpManagerImpl(TextOutputScrollPane w, boolean launch=true);
	 */
	public HelpManagerImpl(TextOutputScrollPane w) {
		this(w, true);
	}

	/**
	 * Same as HelpManagerImpl(null, true);
	 */
	public HelpManagerImpl() {
		launchHelp();
	}

	private void launchHelp() {
		try {
			// Launch the helper
			String cmd = System.getProperty("sprime.home"); //$NON-NLS-1$
			// Any OS name not containing "windows" takes the unix-like path, including a missing
			// os.name, which defaults to the empty string.
			if ((System.getProperty("os.name", "") //$NON-NLS-1$ //$NON-NLS-2$
					.toLowerCase()).indexOf("windows") < 0) { // unix-like, or Mac //$NON-NLS-1$
				cmd = cmd + "/splus/java/jre/bin/java"; //$NON-NLS-1$
				if ((System.getProperty("os.name", "unknown") //$NON-NLS-1$ //$NON-NLS-2$
						.toLowerCase()).indexOf("irix") >= 0) {
					cmd = cmd + " -native"; //$NON-NLS-1$
				}
			} else {
				// Windows
				cmd = "\"" + cmd.replace('/', '\\') //$NON-NLS-1$
						+ "\\splus\\java\\jre\\bin\\javaw\""; //$NON-NLS-1$
			}
			// add the host and helplink system properties if appropriate
			String helpURL = System.getProperty("splus.help.host"); //$NON-NLS-1$
			if (helpURL != null) {
				String hostname = null;
				String helplink = null;
				// First extract the server name/ip address and the optional
				// helplink site path
				// remove the http prefix
				if (helpURL.toLowerCase().startsWith("http://")) { //$NON-NLS-1$
					helpURL = helpURL.substring(7);
				}
				if (helpURL.length() > 0) {
					// find the server name block (whether hostname or addr)
					int idx = helpURL.indexOf("/"); //$NON-NLS-1$
					if (idx != -1) { // got the optional subsite path
						hostname = helpURL.substring(0, idx);
						if (helpURL.length() > (idx + 1))
							helplink = (helpURL.substring(idx + 1));
						else
							// just that nasty trailing /
							helplink = ""; //$NON-NLS-1$
					} else
						// presumably just the hostname or addr
						hostname = helpURL;
				}
				if (hostname != null && hostname.length() > 0) {
					cmd = cmd + " -D" + "splus.server.host=" + hostname; //$NON-NLS-1$ //$NON-NLS-2$
				}
				// only include the helplink if the user supplies it
				if (helplink != null && helplink.length() > 0) {
					cmd = cmd
							+ " -D" + "splus.server.helplink=" + helplink; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// The quotes are added only on Windows, where the child reparses its command line;
			// exec(String) elsewhere would pass them through as literal text.
			String classpath = System.getProperty("java.class.path"); //$NON-NLS-1$
			if (classpath != null && (System.getProperty("os.name", "") //$NON-NLS-1$ //$NON-NLS-2$
					.toLowerCase()).indexOf("windows") >= 0) //$NON-NLS-1$
				classpath = "\"" + classpath + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			if (classpath != null)
				cmd = cmd + " -classpath " + classpath; //$NON-NLS-1$
			cmd = cmd + " -D" + "sprime.home" + "=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ System.getProperty("sprime.home");
			cmd = cmd + " com.dorvilix.miner.HelpProxy &"; //$NON-NLS-1$
			// exec(String) splits on whitespace without a shell, so the trailing "&" reaches the
			// child as literal argument text.
			extHelp = Runtime.getRuntime().exec(cmd);
			// Commands reach the helper through its standard input; HelpProxy reads them from
			// System.in.
			output = new PrintWriter(extHelp.getOutputStream());

			// If the pipeline to the help proxy doesn't get read, things can
			// hang, so create reads on helpOut and helpErr in separate threads.
			// Output will be thrown away at this juncture.
			helpOut = extHelp.getInputStream();
			helpErr = extHelp.getErrorStream();

			// Thread draining helpOut
			Thread dumpHelpOut = new Thread(new Runnable() {
				public void run() {
					try {
						while (helpOut.read() != -1)
							;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			dumpHelpOut.start();

			// Thread draining helpErr
			Thread dumpHelpErr = new Thread(new Runnable() {
				public void run() {
					try {
						while (helpErr.read() != -1)
							;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			dumpHelpErr.start();

		} catch (Exception ex) {
			// A failed launch leaves output and extHelp as they were, possibly null, so the next
			// sendCmd can throw.
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * add a help set
	 */
	public void addHelpSet(String classpath, String name) {
		// Arguments are wrapped in '&' because HelpProxy uses '&' as its quote character; a value
		// that contains '&' or a newline would break the token stream. Its tokenizer reads a
		// backslash in quoted text as an escape, so those of a Windows path are doubled.
		sendCmd("addHelpset &" + classpath.replace("\\", "\\\\") + "& &" + name + "&\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return;
	}

	/**
	 * remove a help set
	 */
	public void removeHelpSet(String hsname) {
		sendCmd("removeHelpset &" + hsname + "&\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return;
	}

	/**
	 * create & open Jhelp
	 */
	public void openJhelp() {
		sendCmd("openJhelp\n"); //$NON-NLS-1$
		return;
	}

	/**
	 * create & open Jhelp
	 */
	public void openJhelp(String view) {
		sendCmd("openJhelp &" + view + "&\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return;
	}

	/**
	 * display help contents given as parameter
	 */
	public void displayJhelp(String topic) {
		sendCmd("displayJhelp &" + topic + "&\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return;
	}

	/**
	 * close Jhelp
	 */
	public void closeJhelp() {
		// Throws NullPointerException if the launch never created a process; sendCmd will relaunch
		// afterwards because output becomes null.
		extHelp.destroy();
		output = null;
		return;
	}

	/**
	 * Sends one newline-terminated command, first relaunching the helper if it was closed or has
	 * exited.
	 */
	private void sendCmd(String cmd) {
		boolean crashed = false;
		try {
			// exitValue() throws while the process is still running, so reaching the next line
			// means the helper has died.
			extHelp.exitValue();
			crashed = true;
		} catch (Exception ex) {
			// ignore
		}
		if (output == null || crashed) {
			String msg = "Starting up Java help system.  This may take a minute."; //$NON-NLS-1$
			// If the tWindow hasn't been supplied. just print to stdout

			if (tWindow == null)
				System.out.println(msg);
			else {
				// Start a warning thread

				Thread warn = new Thread(new Runnable() {
					public void run() {
						try {
							// Wait
							Thread.sleep(1000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						tWindow
								.append(
										"Starting up Java help system.  This may take a minute.\n> ", MinerApp.getMessageSeverity()); //$NON-NLS-1$
					}
				});
				warn.start();
			}
			launchHelp();
		}
		// If the relaunch failed, output may still be null and this throws.
		output.print(cmd);
		output.flush();
	}

	/**
	 * Not used in this class
	 */
	public void createJhelp(String name) {
	}

	/**
	 * Not used in this class
	 */
	public void createJhelp(String name, int width, int height) {
	}

	/**
	 * exit
	 */
	public void exit() {
		closeJhelp();
		return;
	}

	/**
	 * show JavaHelp viewer
	 */
	public void showViewer() {
		openJhelp();
		return;
	}

	/**
	 * show JavaHelp viewer, Contents tab
	 */
	public void showContents() {
		openJhelp("TOC"); //$NON-NLS-1$
		return;
	}

	/**
	 * show JavaHelp viewer, Index tab
	 */
	public void showIndex() {
		openJhelp("Index"); //$NON-NLS-1$
		return;
	}

	/**
	 * show JavaHelp viewer, Search tab
	 */
	public void showSearch() {
		openJhelp("Search"); //$NON-NLS-1$
		return;
	}

	/**
	 * show help topic
	 */
	public void showTopic(String key) {
		// The key becomes a topic id: "Data Filter: Rows" gives "data_filter__rows_htm".
		key = key.toLowerCase().replace(' ', '_');
		key = key.replace(':', '_');
		if (!key.endsWith("_htm")) //$NON-NLS-1$
			key += "_htm"; //$NON-NLS-1$
		displayJhelp(key);
		return;
	}

	/**
	 * show help with acrobat viewer
	 */
	public void showPDF(String filePath) {
		String pdfViewer = MinerApp.getPDFViewer();
		// An empty viewer setting falls back to acroread found through PATH.
		if (pdfViewer.length() == 0)
			pdfViewer = "acroread";
		String[] viewer = pdfViewer.trim().split("\\s+"); //$NON-NLS-1$
		String[] cmd = new String[viewer.length + 1];
		System.arraycopy(viewer, 0, cmd, 0, viewer.length);
		cmd[viewer.length] = filePath;

		try {
			// Any failure to start the viewer, not only a missing acroread, is reported as the
			// reader not being found.
			Runtime.getRuntime().exec(cmd);
		} catch (Exception ex) {
			System.err.println("Can't find acrobat reader (acroread)."); //$NON-NLS-1$
			System.err
					.println("Make sure the reader is installed and the executable is in your PATH."); //$NON-NLS-1$
			throw new RuntimeException("Acrobat reader not found."); //$NON-NLS-1$
		}
	}
}
