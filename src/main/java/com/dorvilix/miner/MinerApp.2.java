package com.dorvilix.miner;

import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.SplusWinSessionListener;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener
{
	private static boolean g_isWindowsOS = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;	// True if we are running on the Windows OS
	private static boolean g_isInteractive = true;						// True for accepting user input
	private static String g_userName;									// Name of the current user
	private static String g_userHome;									// Home directory
	private static String g_sprimeHome;									// Installation directory
	private static String g_workDir;									// Working directory
	private static String g_tempDir;									// Temp directory
	private static String g_splusHome;									// S-PLUS home directory
	private static String g_splusProj;									// S-PLUS project directory
	private static String g_settingsDir;								// User's settings directory
	private static String g_userAppData;								// User's app data directory

	public static String LOCALE_LANGUAGE = "en";						// Two letter lower case language code (ISO 639-1)
	public static String LOCALE_COUNTRY = "US";							// Two letter upper case country code (ISO 3166)
	public static boolean INTERNATIONAL = false;						// if not US english, set to true
	private static ResourceBundle g_textBundles = null;					// localized text information

	public static String m_uiFontName = "Arial";						// default UI font name

	private static MinerApp				g_mainApp;						// Singleton instance of MinerApp 
	private static MinerFrame			g_mainFrame;					// Singleton instance of MinerFrame
	private static HelpManager			g_helpManager;

	private static ResourceManager 		g_resourceManager;
	private static XMLTree 				g_appSettings;					// App-wide settings
	private static WorksheetPropertiesManager g_worksheetPropertiesManager; // Worksheet settings manager
	private static Vector 				g_recentFileList;				// Recent file list
	private static Vector				g_nodeViewers;
	private static String				g_defaultSettingsFile;
	public static String DEBUG_MESSAGE_SEVERITY_STRING = "debug";
	public static String VERBOSE_MESSAGE_SEVERITY_STRING = "verbose";
	public static String INFORMATION_MESSAGE_SEVERITY_STRING = "information";
	public static String WARNING_MESSAGE_SEVERITY_STRING = "warning";
	public static String ERROR_MESSAGE_SEVERITY_STRING = "error";

	/**
	 * Written by the engine callback on another thread and read in the polling loop without
	 * synchronization.
	 */
	public static boolean m_loadIMBigDataLibraryDone;

	public static void init(boolean interactive)
	{
		// Runs only once; any later call leaves the first setup in place.
		if (g_mainApp != null)
			return;

		if (isInBDL())
			interactive = false;

		g_isInteractive = interactive;
		g_worksheetPropertiesManager = new WorksheetPropertiesManager();

		// set up text bundles
		if (!System.getProperty("iminer.use.english", "").toLowerCase().equals("true") &&
			(!System.getProperty("user.language", "").equals("en") ||
			!System.getProperty("user.country", "").equals("US")))
		{
			LOCALE_LANGUAGE = System.getProperty("user.language", "");
			LOCALE_COUNTRY = System.getProperty("user.country", "");
			INTERNATIONAL = true;

			g_textBundles = getBundle("textBundles");
			if (isErrorBundle(g_textBundles))
			{
				LOCALE_LANGUAGE = "en";
				LOCALE_COUNTRY = "US";
				INTERNATIONAL = false;
			}
		}

		if (!INTERNATIONAL)
		{
			g_textBundles = getBundle("textBundles");
			// Without text bundles no UI string can be shown, so startup stops here.
			if (isErrorBundle(g_textBundles))
			{
				displayError("Settings Not Loaded.", "Error while attempting to load text properties.");
				System.exit(1);
			}
		}

		// An explicit system property always takes precedence; otherwise the encoding follows
		// whether a localized bundle is in use.
		if (System.getProperty("iminer.use.windows.string.encoding") == null)
			System.setProperty("iminer.use.windows.string.encoding", INTERNATIONAL ? "true" : "false");

		// set up UI font
		m_uiFontName = System.getProperty("iminer.font", INTERNATIONAL ? "Dialog" : "Arial");
		Font uiFont = MinerApp.getFont(Font.PLAIN, 12);

		UIManager.put("MenuBar.font", uiFont);
		UIManager.put("MenuItem.font", uiFont);
		UIManager.put("Menu.font", uiFont);
		UIManager.put("PopupMenu.font", uiFont);
		UIManager.put("ToolTip.font", uiFont);
		UIManager.put("ToolBar.font", uiFont);
		UIManager.put("CheckBoxMenuItem.font", uiFont);
		UIManager.put("RadioButtonMenuItem.font", uiFont);		
		UIManager.put("OptionPane.font", uiFont);
		UIManager.put("OptionPane.buttonFont", uiFont);
		UIManager.put("OptionPane.messageFont", uiFont);

		g_mainApp = new MinerApp();
		g_nodeViewers = new Vector();

		// obtain some system properties (such as some directories needed by the app)
		g_userName = System.getProperty("user.name");
		g_userHome = System.getProperty("user.home");

		g_sprimeHome = System.getProperty("sprime.home");
		if (g_sprimeHome == null)
			throw new RuntimeException("sprime.home is not set");

		File sprimeHomeFile = new File(g_sprimeHome);
		if (!sprimeHomeFile.exists())
			throw new IllegalArgumentException("sprime.home directory does not exist:  " + g_sprimeHome);
		g_sprimeHome = sprimeHomeFile.getAbsolutePath();

		if (!isInBDL())
		{
			g_splusHome = new File(g_sprimeHome + "/splus").getAbsolutePath();
			System.setProperty("splus.shome", g_splusHome);
		}
		else
		{
			g_splusHome = System.getProperty("splus.shome");
		}

		// show the splash screen as quickly as possible
		JWindow splash_frame = null;		
		if (isInteractive())
		{
			splash_frame = new JWindow();
			Dimension screenSize = splash_frame.getToolkit().getScreenSize();
			// Centers a 500 x 330 window; on a 1920 x 1080 screen it is placed at (710, 375).
			splash_frame.setBounds((screenSize.width - 500) / 2, (screenSize.height - 330) / 2, 500, 330);
			splash_frame.getContentPane().add(new SplashScreen());
			splash_frame.pack();
			splash_frame.setVisible(true);
	
			splash_frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			splash_frame.toFront();
		}

		// determine message output severity
		String msgType = System.getProperty("sprime.message.severity");
		if (msgType != null)
		{
			if (msgType.equalsIgnoreCase(DEBUG_MESSAGE_SEVERITY_STRING))
				setDebugMessageSeverity();
			else if (msgType.equalsIgnoreCase(VERBOSE_MESSAGE_SEVERITY_STRING))
				setVerboseMessageSeverity();
			else if (msgType.equalsIgnoreCase(INFORMATION_MESSAGE_SEVERITY_STRING))
				setInformationMessageSeverity();
			else if (msgType.equalsIgnoreCase(WARNING_MESSAGE_SEVERITY_STRING))
				setWarningMessageSeverity();
			else if (msgType.equalsIgnoreCase(ERROR_MESSAGE_SEVERITY_STRING))
				setErrorMessageSeverity();
		}

		g_userAppData = System.getenv("LOCALAPPDATA");
		// Falls back to APPDATA when LOCALAPPDATA is unset or empty.
		if (g_userAppData == null || (g_userAppData != null && g_userAppData.length() <= 0))
			g_userAppData = System.getenv("APPDATA");

		// Get the settings directory
		g_settingsDir = getUserAppDataDir() + "/" + getText("MinerApp_companyName") + "/" + ".miner_settings_8_2";
		File settingsDirFile = new File(g_settingsDir);

		// offer to clear settings that are older than this build
		try
		{
			if ((settingsDirFile.exists()) && (settingsDirFile.isDirectory()))
			{
				long settingsDirCreationTime = settingsDirFile.lastModified();

				String buildDateString = ResourceBundle.getBundle("minerBuild").getString("buildDate");
				SimpleDateFormat buildDateFormatter = new SimpleDateFormat("yyyy/MM/dd 'at' hh:mm:ss a");
				long buildTime = buildDateFormatter.parse(buildDateString).getTime();

				// A settings directory last modified before the build timestamp is treated as
				// stale. Only top-level files are deleted, so if it holds any subdirectory, the
				// delete of the directory fails and it is kept.
				if (settingsDirCreationTime < buildTime)
				{
					boolean deleteSettings = true;
					if (isInteractive())
					{
						int answer = AcceleratorOptionPane.showOKCancelDialog(null, getText("MinerApp_deleteSettingsDirMsg"), getText("MinerApp_deleteSettingsDirTitle"), JOptionPane.QUESTION_MESSAGE);
						deleteSettings = (answer == JOptionPane.OK_OPTION);
					}
					else
					{
						System.out.println(getText("MinerApp_deleteSettingsDirMsg"));
					}

					if (deleteSettings)
					{
						File[] files = settingsDirFile.listFiles();
						for (int i = 0; i < files.length; i++)
							files[i].delete();
						settingsDirFile.delete();
						settingsDirFile.mkdir();
					}
				}
			}
		}
		catch (MissingResourceException mre) { }
		catch (Exception e) { e.printStackTrace(); }

		// Make sure the settings directory is ready
		try
		{
			if (!settingsDirFile.exists())
				settingsDirFile.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Cannot create settings dir: "+g_settingsDir);
		}
		g_settingsDir = settingsDirFile.getAbsolutePath();
		g_defaultSettingsFile = g_settingsDir+"/"+"DefaultSettings.xml";
		// Needs g_defaultSettingsFile, which is set on the line above.
		g_appSettings = getAppSettings();
		
		// The working directory is taken from the global option first, then from sprime.work, then
		// from a default under the home or My Documents folder.
		g_workDir = getGlobalOptions().getValue("workingDir");
	
		if (g_workDir == null || g_workDir.length()==0)
			g_workDir = System.getProperty("sprime.work");
	
		if (g_workDir == null || g_workDir.length()==0)
		{
			g_workDir = getUserHome() + "/" + "Spotfire Miner";
			if (!isHeadless() && isWindowsOS())
			{
				Win32Tools.init();
				String sMyDocuments = Win32Tools.getMyDocumentsDir();
				g_workDir = sMyDocuments;
				g_workDir += "/";
				g_workDir += "Spotfire Miner";				
			}
		}
	
		// string ended in a ':' so add '/' to it
		if ( g_workDir.endsWith(":"))
			g_workDir += "/";
		
		if (!setupWorkingDir(interactive)) 
		{
			System.exit(1);
		}
		File workDirFile = new File(g_workDir);
		g_workDir = workDirFile.getAbsolutePath();

		String logfileName = System.getProperty("sprime.logfile", "");
		// The original stdout is saved before the log file is started. Setting sprime.logfile to
		// "false" turns logging off; leaving it empty means logfile.txt in the working directory.
		setOriginalStandardOut(System.out);
		if (logfileName.length() == 0) {
			logfileName = workDirFile.getAbsolutePath() + "/logfile.txt";
		}
		if (logfileName.length() > 0 && !logfileName.equals("false")) {
			startLogfile(logfileName);
		}
		println("LOCALE_LANGUAGE=" + LOCALE_LANGUAGE + ", LOCALE_COUNTRY=" + LOCALE_COUNTRY + ", INTERNATIONAL=" + INTERNATIONAL);
		println("iminer.use.windows.string.encoding==" + System.getProperty("iminer.use.windows.string.encoding"));
		println("UI font name=" + m_uiFontName);

		// From here on, user.home points to the working directory; g_userHome keeps the real home
		// directory.
		if (!isInBDL())
			System.setProperty("user.home", g_workDir);

		g_tempDir = System.getProperty("sprime.temp");
		if (g_tempDir == null || g_tempDir.equals(""))
			g_tempDir = getWorkDir() + "/" + ".Temp";
	
		File tempDirFile = new File(g_tempDir);
		try 
		{	if (!tempDirFile.exists())
				tempDirFile.mkdirs();
		}
		catch (Exception e) 
		{	e.printStackTrace();
			throw new RuntimeException("Cannot create temp dir: "+g_tempDir);
		}
		g_tempDir = tempDirFile.getAbsolutePath();

		g_splusProj = System.getProperty("splus.sproj"); //assign if it is undefined.
		if (g_splusProj == null) 
		{
			g_splusProj = g_workDir;
		}
		File projFile = new File(g_splusProj);
		try
		{
			projFile.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Cannot create S-PLUS project dir: "+g_splusProj);
		}
		g_splusProj = projFile.getAbsolutePath();

		g_recentFileList = loadRecentlySavedFileList();

		// user.dir is saved and restored because loading the library may change it.
		String userDir = System.getProperty("user.dir");
		if (isSplusLicensed() && !isInBDL()) {
			loadIMBigDataLibrary();
		}
		System.setProperty("user.dir", userDir);

		if (!isInBDL())
		{
			SplusSystem.setEngineQueryHandler(g_mainApp);
			initCwd();
	
			SplusSystem.setServerFileHandler(g_mainApp);
		}

		g_resourceManager = new ResourceManager(
			new String[] 
			{
				getSplusHome() + "/library/bigdata/images/",
				getSplusHome() + "/library/bigdata/images/nodes/"
			});

		// Actions and popup menus must exist before MinerFrame is built.
		if (!isHeadless())
		{
			initAppActions();
			initPopupMenus();
			g_mainFrame = new MinerFrame(g_mainApp);
		}

		if (!isHeadless())
		{
			g_mainFrame.show();
			g_mainFrame.toFront();
			if (isWindowsOS())
				Win32Tools.init();
		}

		MinerApp.outputText("", 2, true);
		
		if(!isHeadless())
			ExtensionManager.init();

		if (!isWindowsOS())
		{
			if (isHeadless())
			{
				// dummy for unix Headless mode
				g_helpManager = new HelpManager()
				{
					public void showViewer() 					{ }
					public void showContents() 					{ }
					public void showIndex() 					{ }
					public void showSearch() 					{ }
					public void showTopic(String key)			{ }
					public void showPDF(String filePath)		{ }
					public void exit() 							{ }
				};
			}
			else
			{
				try
				{
					g_helpManager = new HelpManagerImpl(g_mainFrame.getOutputScrollPane(), true);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else
		{
			//	Load the CHM Help File
			String chmFile = getSprimeHome() + "/" + "help/iminer.chm";
			if (INTERNATIONAL && !isInBDL()) {
				// Looks for a localized help file such as iminer_de_DE.chm and uses it when
				// present.
				String intlChmFile = chmFile.replace(".chm", "_" + LOCALE_LANGUAGE + "_" + LOCALE_COUNTRY + ".chm");
				if (new File(intlChmFile).exists()) {
					chmFile = intlChmFile;
				}
				else {
					println("Can't find localized file " + intlChmFile + " : will use " + chmFile);
				}
			}
			if (isInBDL()) {
				chmFile = System.getProperty("splus.shome", "") + "/" + "cmd/gui.chm";
			}
			g_helpManager = new WinHelpManagerImpl(chmFile);
		}

		if (CollabraSpaceLinkManager.isInstalled())
		{
			CollabraSpaceLinkManager.init();
		}

		if (isInteractive()) 
		{
			if (g_isWindowsOS)
			{
				IMinerExeImpl iMinerExe = new IMinerExeImpl();
				iMinerExe.callback();
			}

			// splash_frame is non-null here only because it was created under the same
			// isInteractive() check.
			splash_frame.dispose();
			g_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		AppAction.updateAllActions();
	}

	public static void loadIMBigDataLibrary()
	{
		try
		{
			println("bigdata library load: started");

			// Cleared before the command is sent so a flag left set by an earlier load cannot end
			// the wait at once.
			m_loadIMBigDataLibraryDone = false;
			// The S-PLUS command ends by calling back into loadIMBigDataLibraryDone through
			// .JavaMethod, and it does so even when the library load inside try() fails, so the
			// wait below ends either way.
			getSession().writeSplusIn("{try({library(bigdata);bd.internal.miner.init()});.JavaMethod('com/dorvilix/miner/MinerApp', 'loadIMBigDataLibraryDone', '()V')}\n");

			int cnt = 1;
			int sleepMsec = 250;
			int printInc = 4;
			int timeoutMsec = 20000;
			// Polls every 250 ms for at most 20000 / 250 = 80 rounds, stopping early once the
			// engine calls loadIMBigDataLibraryDone; a progress line is printed every fourth
			// round, roughly once a second.
			for (int i = 0; i < timeoutMsec / sleepMsec && !m_loadIMBigDataLibraryDone; i++)
			{
				if (i % printInc == 0)
				{
					println("bigdata library load: waiting for load... (" + cnt++ + ")");
				}

				try
				{
					Thread.sleep(sleepMsec);			
				}
				catch(Exception ex)
				{
				}
			}

			println("bigdata library load: " + (m_loadIMBigDataLibraryDone ? "done" : "timeout"));
		}
		catch (RemoteException e)
		{
			println("bigdata library load: exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Called from the S-PLUS engine, not from Java code; it only sets the flag that the polling
	 * loop in loadIMBigDataLibrary reads.
	 */
	public static void loadIMBigDataLibraryDone()
	{
		m_loadIMBigDataLibraryDone = true;
	}

	//  This is used to start up the application / create the gui
	public static void main(String[] args)
	{
		if (System.getProperty("version") != null)
		{
			try
			{
				MinerAboutBox versionInfo = new MinerAboutBox();
				String versionText = versionInfo.getVersionInfoText();
				versionText += versionInfo.getCopywriteInfoText();
				System.out.println(versionText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			System.exit(0);
		}

		//  create the gui (if applicable)
		MinerApp.init(true);

		ExplorerPane pane = getMainFrame().getExplorerPane();
		XTProps globalProps = getGlobalOptions();
		String[]libraryPath = new String[]{"ExplorerPage", ""};
		String[]showPath = new String[]{"ExplorerPage", "", "show"};

		Vector originalPaths = null;
		Vector editableNames = null;

		int imlArgs = 0;

		// loop over command line arguments
		for (int i = 0; i < args.length; i++)
		{
			// The second slot in both paths is reset for each argument, so a name from a previous
			// .iml file cannot carry over.
			libraryPath[1] = showPath[1] = null;
			
			// The explorer library list is read once, before any argument changes it.
			if (i == 0)
			{
				originalPaths = globalProps.getSubPropertyValues(
						libraryPath[0]);
				editableNames = globalProps.getSubProperties(
						libraryPath[0]);
			}

			if (args[i].endsWith(".iml"))
			{
				imlArgs++;

				File file = getAbsolutePathFile(args[i]);
				String filePath = file.getAbsolutePath();

				int index = originalPaths.indexOf(filePath);

				if (index != -1)
				{
					libraryPath[1] = showPath[1] = (String)editableNames.get(index);
				}

				// if we couldn't find the iml file...
				// OR
				// if the imlFile was not shown but there was an iml file on the command line...
				// then add it to the library (which will show the IML if we so desired!)
				if (index == -1 || !globalProps.getBoolean(showPath, false))
				{
					String eName = (index == -1)
					?
						generateUniqueEditName(file.getName(), globalProps)
					:
						showPath[1];

					if (index == -1)
					{
						pane.externalAdd(ExplorerPane.getLibrary(eName, filePath), eName, true);
					}
					else
					{
						pane.changeVisibility(eName, filePath, true, null, getIMLShowPos(eName, globalProps));
					}
				}
			}
		}

		// True when every argument is an .iml file, including when there are no arguments; only
		// then may the startup dialog appear.
		if (args.length - imlArgs == 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].endsWith(".iml"))
				{
					int tabNum = pane.getTabPosition(new File(args[i]).getName());
					if (tabNum != -1)
					{
						pane.setSelectedIndex(tabNum);
						break;		// only select top of stack
					}
				}
			}
			if (globalProps.getBoolean("showStartup", true))
			{
				showStartupDialog();
			}
		}
		else
		{
			boolean firstIMLFile = true;
			for (int i = 0; i < args.length; i++)
			{
				if (!args[i].endsWith(".iml"))
				{
					openWorksheet(getAbsolutePathFile(args[i]), true);
				}
				else
				{
					if (firstIMLFile)
					{
						// Only the first .iml argument that has an explorer tab gets selected.
						int tabNum = pane.getTabPosition(args[i]);
						if (tabNum != -1)
						{
							pane.setSelectedIndex(tabNum);
							firstIMLFile = false;
						}
					}	
				}
			}
		}

		// On Solaris in interactive mode, the main thread stays in this call and serves requests
		// rather than returning.
		if (MinerApp.isSolarisOS() && isInteractive()) 
		{ 	handleMainThreadRequests();
		}
	}

	/**
	 * Creates and attaches an empty parameter set when the worksheet has none, then marks the
	 * engine network dirty so the new values are used.
	 */
	public static void applyCommandLineParameters(WorksheetDocument doc)
	{
		XTProps params = doc.getWorksheetParameters();
		if (params == null)
		{
			try
			{
				params = new XTProps();
				doc.setWorksheetParameters(params);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		applyCommandLineParameters(params);
		doc.setEngineNetworkDirty();
	}

	public static void applyCommandLineParameters(XTNetwork net)
	{
		XTProps params = net.getWorksheetParameters();
		if (params == null)
		{
			try
			{
				params = new XTProps();
				net.setWorksheetParameters(params);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		applyCommandLineParameters(params);
	}
	
	/**
	 * Merges the "parameterFile" properties file and the "parameters" system property into the
	 * worksheet parameters. When both are present, file entries come after the command-line ones,
	 * so a duplicate name from the file is applied last.
	 */
	private static void applyCommandLineParameters(XTProps params)
	{
		String parameters = System.getProperty("parameters");
		String parameterFile =  System.getProperty("parameterFile");
		if (parameterFile!=null)
		{
			try
			{
				FileInputStream fis = new FileInputStream(parameterFile);
				if (fis != null)
				{
					Properties props = new Properties();
					props.load(new BufferedInputStream(fis));
					Enumeration keyList = props.keys();
					if (keyList.hasMoreElements())
					{
						// The separator is added only when the file has at least one key, so an
						// empty file leaves "parameters" unchanged.
						if (parameters==null)
							parameters = new String("");
						else parameters += ", ";
					}
					while (keyList.hasMoreElements())
					{
						String key = (String) keyList.nextElement();
						String value = props.getProperty(key);
						// Builds the same "name=value, name=value" form as the "parameters" system
						// property, so file entries and command-line entries are parsed alike. Key
						// order follows the Properties hash order, not the order in the file.
						parameters += key + "=" + value + (keyList.hasMoreElements() ? ", " : "");
					}
					fis.close();
				}
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		
		if (parameters==null)
			return;
		// Splitting on every comma means no parameter value can contain a comma.
		StringTokenizer csvTokenizer =  new StringTokenizer(parameters, ",");
		int numParams = csvTokenizer.countTokens();
		String paramNames[] = new String[numParams];
		String paramValues[] = new String[numParams];
		numParams = 0;
		while (csvTokenizer.hasMoreElements()) 
		{
			paramValues[numParams] = null;
			paramNames [numParams] = null;
			
			String equation = (String) csvTokenizer.nextElement();
			StringTokenizer esvTokenizer =  new StringTokenizer(equation, "=");
			// A token that is only "=" or empty yields no tokens and is skipped; numParams then
			// counts only the filled entries.
			if (esvTokenizer.countTokens()>0)
			{
				String pName = (String) esvTokenizer.nextElement();
				paramNames [numParams] = pName.trim();
				// Strips the name and "=" from the whole token, so a value may itself contain "=";
				// the name is used as a regular expression here, so names holding regex characters
				// may not match. Example: "a=b=c" gives name "a" and value "b=c".
				paramValues[numParams++] = equation.replaceAll(pName+"=","").trim();
			}
		}
				
		for (int p = 0; p<numParams; p++)
		{
			String pName = (String)paramNames[p];
			// Names already wrapped in percent signs are kept as they are; other names are
			// wrapped, so "x" and "%x%" set the same parameter.
			if (pName.startsWith("%") && pName.endsWith("%"))
				params.set(pName, (String)paramValues[p]);
			else
				params.set("%" + pName + "%", (String)paramValues[p]);
		}
	}
}
