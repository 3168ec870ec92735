package com.dorvilix.miner;
import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusSession;
import com.dorvilix.splus.SplusWinSessionListener;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

public class MinerApp
  implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener
{
/**
 * The OS flags are worked out once at class load by substring-matching the lowercased "os.name"
 * property, so "Windows 10" and "windows xp" both set g_isWindowsOS.
 */
private static boolean g_isWindowsOS = (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0);
private static boolean g_isSolarisOS = (System.getProperty("os.name").toLowerCase().indexOf("sunos") >= 0);
private static boolean g_isLinuxOS = (System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0);
private static boolean g_isHPUXOS = (System.getProperty("os.name").toLowerCase().indexOf("hp-ux") >= 0);
private static boolean g_isAIXOS = (System.getProperty("os.name").toLowerCase().indexOf("aix") >= 0);

private static boolean g_isInteractive = true;

private static String g_userName;
private static String g_userHome;
private static String g_sprimeHome;
private static String g_workDir;
private static String g_tempDir;
private static String g_splusHome;
private static String g_splusProj;
private static String g_settingsDir;
private static String g_userAppData;

private static final String DEFAULT_SETTINGS_FILE_NAME = "DefaultSettings.xml";
private static final String SETTINGS_DIR_NAME = ".miner_settings_8_2";
private static final String TEMP_DIR_NAME = ".Temp";

private static final String USERS_RELATIVE_PATH = "users";
private static final String HELP_CHM_RELATIVE_PATH = "help/iminer.chm";
private static final String DEFAULT_WORKDIR_NAME = "Spotfire Miner";
private static final String HELP_CHM_RELATIVE_PATH_INBDL = "cmd/gui.chm";

public static final String WORKSHEET_DIR_EXTENSION = ".wsd";

public static final String DEFAULT_SETTINGS_NODE_TAG = "DefaultSettings";
public static final String GLOBAL_OPTIONS_NODE_TAG = "GlobalOptions";
public static final String RECENTLY_SAVED_FILE_NODE_TAG = "RecentlySavedFileList";

// Globalization
public static String LOCALE_LANGUAGE = "en";
public static String LOCALE_COUNTRY = "US";
public static boolean INTERNATIONAL = false;

private static ResourceBundle g_textBundles = null;

public static String m_uiFontName = "Arial";

private static SplusSession g_splusSession = null;
private static boolean g_addSplusListener = true;
private static MinerApp g_mainApp = null;

private static MinerFrame g_mainFrame = null;

private static HelpManager g_helpManager = null;
private static ResourceManager g_resourceManager = null;

private static PrintStream g_originalStandardOut = null;
private static PrintStream g_batchLogfileStream = null;

public static int SUCCESS_CODE = 0;
public static int ERROR_CODE = 1;

private static int g_returnCode = SUCCESS_CODE;

private static String g_defaultSettingsFile = null;
private static XMLTree g_appSettings = null;
private static XTProps g_globalOptions = null;
private static WorksheetPropertiesManager g_worksheetPropertiesManager = null;
private static WorksheetView g_worksheetPropertiesView = null;

private static Vector g_recentFileList = null;
private static Vector g_nodeViewers = null;

/**
 * g_evalSync is the object used to synchronize the evaluation state flags that follow.
 */
private static Object g_evalSync = new Object();

private static boolean g_evalInProgress = false;
private static boolean g_engineChangingState = false;

private static HashMap g_nodesToInvalidate = new HashMap();

private static SPLUSVersionInfo g_splusVersionInfo = new SPLUSVersionInfo();
public static boolean isSplusValidVersion() { return(g_splusVersionInfo.IsValid()); }

// IMPORTANT: These values control verbosity logging level of the application at runtime
// SEVERITY INCREASES WITH VALUE - NUMERIC COMPARISONS - CHANGING THIS ORDER WILL CHANGE VERBOSITY
public static final int DEBUG_MESSAGE_SEVERITY = 0;
/**
 * Messages are filtered by numeric comparison against these values, so the order must stay
 * ascending by severity.
 */
public static final int VERBOSE_MESSAGE_SEVERITY = 1;
public static final int INFORMATION_MESSAGE_SEVERITY = 2;
public static final int WARNING_MESSAGE_SEVERITY = 3;
public static final int ERROR_MESSAGE_SEVERITY = 4;

/**
 * By default information-level messages and above are shown, while the log receives everything
 * from debug level up.
 */
private static int g_messageSeverity = INFORMATION_MESSAGE_SEVERITY;
private static int g_logMessageSeverity = DEBUG_MESSAGE_SEVERITY;

public static String DEBUG_MESSAGE_SEVERITY_STRING = "debug";
public static String VERBOSE_MESSAGE_SEVERITY_STRING = "verbose";
public static String INFORMATION_MESSAGE_SEVERITY_STRING = "information";
public static String WARNING_MESSAGE_SEVERITY_STRING = "warning";
public static String ERROR_MESSAGE_SEVERITY_STRING = "error";

// Look and feel setup and mapping of the legacy iminer.* system properties to sprime.*
static {
  try {
    if (g_isWindowsOS) {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } else {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }
    // The custom menu item UI is registered only on Java runtimes whose version string starts with
    // "1.4".
    if (System.getProperty("java.version").startsWith("1.4")) {
      UIManager.getDefaults().put("MenuItemUI", "com.dorvilix.miner.MinerMenuItemUI");
    }
  } catch (Exception e) {
    e.printStackTrace();
  }
  if (System.getProperty("iminer.home") != null) {
    System.setProperty("sprime.home", System.getProperty("iminer.home"));
  }
  if (System.getProperty("iminer.work") != null) {
    System.setProperty("sprime.work", System.getProperty("iminer.work"));
  }
  if (System.getProperty("iminer.temp") != null) {
    System.setProperty("sprime.temp", System.getProperty("iminer.temp"));
  }
  if (System.getProperty("iminer.logfile") != null) {
    System.setProperty("sprime.logfile", System.getProperty("iminer.logfile"));
  }
}

public static boolean m_loadIMBigDataLibraryDone = false;

private static XTProps g_lastGlobalOptions = null;

private static boolean g_splusBusy = false;

public static final String SPLUS_PARSE_COMPLETE = "complete";
public static final String SPLUS_PARSE_PARTIAL = "partial";

/**
 * This S-PLUS function returns "complete" when its argument parses. Otherwise it returns the first
 * line of the error text from character 40 onward.
 */
private static final String SPLUS_PARSE_TEST_FUNCTION =
    "parseTestFunc <- function(str) {" +
    "  obj <- try(parse(textConnection(str)));" +
    "   if (class(obj) == 'Error') return(substring(unpaste(obj, sep='\n')[[1]], 40))" +
    "   else return('" + SPLUS_PARSE_COMPLETE + "')" + 
    "}";

private static WorksheetView g_bdView = null;
private static WorksheetDocument g_bdDoc = null;

/**
 * New windows are staggered by WINDOW_OFFSET pixels. WINDOW_MAX is paired with g_winCount to bound
 * that staggering.
 */
public static final int WINDOW_OFFSET = 25;
public static final int WINDOW_MAX = 5;
private static int g_winCount;

private static boolean g_stopRequested = false;
private static boolean g_isRunning = false;

private static HashPrintRequestAttributeSet g_defaultPrintAttributeSet  = null;
private static PageFormat g_defaultPageFormat = null;

private static AppAction g_FileNewAction = null;
private static AppAction g_FileOpenAction = null;
private static AppAction g_FileCloseAction = null;
private static AppAction g_FileSaveAction = null;
private static AppAction g_FileSaveAsAction = null;
private static AppAction g_FileSaveAsJPEGAction = null;
private static AppAction g_FilePropertiesAction = null;
private static AppAction g_PrintPreviewAction = null;
private static AppAction g_PrintSetupAction = null;
private static AppAction g_PrintAction = null;
private static AppAction g_ExitAction = null;
private static AppAction g_CutAction = null;
private static AppAction g_CopyAction = null;
private static AppAction g_PasteAction = null;
private static AppAction g_DeleteAction = null;
private static AppAction g_SelectAllAction = null;

private static AppAction g_UndoAction = null;
private static AppAction g_RedoAction = null;
private static AppAction g_ObjectPropertiesAction = null;
private static AppAction g_ObjectViewAction = null;
private static AppAction g_ShowDataViewerAction = null;
private static AppAction g_ViewToolbarAction = null;
private static AppAction g_ViewExplorerAction = null;
private static AppAction g_ViewMessagePaneAction = null;
private static AppAction g_ViewCommandLineAction = null;
private static AppAction g_ZoomNormalAction = null;
private static AppAction g_ZoomInAction = null;
private static AppAction g_ZoomOutAction = null;
private static AppAction g_ZoomToFitAction = null;
private static AppAction g_OrthoAllAction = null;
private static AppAction g_OrthoAction = null;
private static AppAction g_ExpandExpAction = null;
private static AppAction g_CollapseExpAction = null;
private static AppAction g_AutoLayoutAction = null;
private static AppAction g_AboutAction = null;
private static AppAction g_ToolsOptionsAction = null;
private static AppAction g_InvalidateNodeAction = null;
private static AppAction g_RunAction = null;
private static AppAction g_RunToHereAction = null;
private static AppAction g_StopAction = null;
private static AppAction g_HelpContentsAction = null;
private static AppAction g_HelpIndexAction = null;
private static AppAction g_HelpSearchAction = null;
private static AppAction g_ExpandAllAction = null;
private static AppAction g_ExpandAction = null;
private static AppAction g_CollapseAction = null;
private static AppAction g_CopyToUserLibraryAction = null;
private static AppAction g_CreateFilterAction = null;
private static AppAction g_CreatePredictorAction = null;
private static AppAction g_EditCommentsAction = null;
private static AppAction g_RenameAction = null;
private static AppAction g_MouseDrivenPasteAction = null;
private static AppAction g_TileHorizontalAction = null;
private static AppAction g_TileVerticalAction = null;
private static AppAction g_CascadeAction = null;
private static AppAction g_ArrangeIconsAction = null;
private static AppAction g_MinimizeAllAction = null;
private static AppAction g_HelpNodeAction = null;
private static AppAction g_HelpUsersGuideAction = null;
private static AppAction g_HelpGettingStartedAction = null;
private static AppAction g_HelpReleaseNotes = null;
private static AppAction g_CreateLink = null;
private static AppAction g_CreateNode = null;
private static AppAction g_DefaultNodeProperties = null;
private static AppAction g_DeleteNodeCacheAction = null;
private static AppAction g_DisplayNodeCacheAction = null;
private static AppAction g_CollabraSpaceOpenAction = null;
private static AppAction g_CollabraSpaceSaveAction = null;
private static AppAction g_CreateTextNode = null;
private static AppAction g_CloseViewers = null;
private static AppAction g_manageLibrariesAction = null;
private static AppAction g_libraryPasteAction = null;
private static AppAction g_createNewFolderAction = null;
private static AppAction g_hideLibraryAction = null;
private static AppAction g_libraryPropertiesAction = null;
private static AppAction g_saveLibraryAsAction = null;
private static AppAction g_revertLibraryAction = null;
private static AppAction g_createNewLibraryAction = null;
private static AppAction g_toggleLibraryDropable = null;
private static AppAction g_clipWorksheetAction = null;

private static JMenuItem g_undoMenuItem = null;

private static JMenuItem g_redoMenuItem = null;

// -------------------------------------------------------------------
// BATCH MODE
// -------------------------------------------------------------------

private static StringBuffer m_savedBatchOutput = null;

private static boolean g_checkedSplusLicenseFlag = false;
private static boolean g_hasSplusLicenseFlag = false;

private static final String CANNOT_START_SPLUS_TITLE = "Cannot Start S-PLUS";
private static final String CANNOT_START_SPLUS_MSG =
"S-PLUS is installed but S-PLUS cannot be started.\n" +
"This may indicate that a trial version of S-PLUS has expired\n" +
"or that an S-PLUS license is not available.\n\n" +
"The S-PLUS Library functionality will be disabled.";

private static final String[] SPLUS_ENGINE_NODES =
{
  "com.dorvilix.miner.ReadSplusFileEngineNode",
  "com.dorvilix.miner.WriteSplusFileEngineNode",
  "com.dorvilix.miner.SplusCreateColumnsEngineNode",
  "com.dorvilix.miner.SplusFilterRowsEngineNode",
  "com.dorvilix.miner.SplusGraphEngineNode",
  "com.dorvilix.miner.SplusSplitEngineNode",
  "com.dorvilix.miner.SplusScriptEngineNode",
  "com.dorvilix.miner.TwoDimChartEngineNode",
};

private static final String[] INVISIBLE_BETA_NODES = 
{
  "com.dorvilix.miner.ReadNativeSQLServerDatabaseEngineNode",
  "com.dorvilix.miner.ReadDatabaseEngineNode",
  "com.dorvilix.miner.WriteNativeSQLServerDatabaseEngineNode",
  "com.dorvilix.miner.WriteDatabaseEngineNode",
};

private static final String[] SPOTFIRE_PACKAGE_NODES =
{
  "com.dorvilix.miner.ReadSpotfireDataEngineNode",
  "com.dorvilix.miner.WriteSpotfireDataEngineNode",
};


private static HashMap g_execViewerMap = new HashMap();

// --------------------------------------------------------------------
// MAIN THREAD REQUESTS
// --------------------------------------------------------------------

private static Runnable g_mainThreadRequest = null;
private static Object g_mainThreadResult = null;

private static Object g_mainThreadWaitObject = null;
private static Object g_mainThreadRequestWaitObject = null;

private static boolean m_isInBDL = false;
private static boolean m_isInBDLInit = false;

/**
 * The error bundle has no keys: handleGetObject returns null for every key, and getKeys returns
 * null instead of an empty enumeration.
 */
private static ResourceBundle m_errorBundle = new ResourceBundle()
{
  @Override
  public Object handleGetObject(String key) { return null; }

  @Override
  public Enumeration getKeys() { return null; }
};

/**
 * The constructor is private, so only this class can create the instance that is kept in
 * g_mainApp.
 */
private MinerApp() {
}

/**
 * Makes sure g_workDir names an existing directory, creating it if needed. If it can't be created,
 * it falls back to a folder named by DEFAULT_WORKDIR_NAME under the user home and, on success,
 * points g_workDir there. Returns false only when both attempts fail, after reporting the error by
 * dialog when interactive or to standard output otherwise. Any exception while probing or creating
 * is rethrown as a RuntimeException instead of falling through to the next attempt.
 */
public static boolean setupWorkingDir(boolean interactive) {

	boolean bValidWorkDir = false;
	String sAltWorkDir = MinerApp.g_workDir;
	
	try {

	  // If g_workDir is null, the File constructor throws, and the catch below turns that into a
	  // RuntimeException, so the user-home fallback is never tried.
	  File workDirTmp = new File(sAltWorkDir);
	  if (!workDirTmp.exists()) {
		  // mkdirs also creates missing parent directories, and it returns false when nothing
		  // could be created, which leaves bValidWorkDir false so the fallback runs.
		  bValidWorkDir = workDirTmp.mkdirs();
	  } else {
		  // An existing path counts as valid even if it is a regular file rather than a directory.
		  bValidWorkDir = true; // Exists.
    }
	
	} catch (java.lang.Exception e) {
    e.printStackTrace();
    throw new RuntimeException("Failed to create work dir at: " + sAltWorkDir);
	}

	if (bValidWorkDir) return(bValidWorkDir); // ALL SET. 

	// ---------------------------------------------------------
	// Working directory not available - try one under the user home
	// ---------------------------------------------------------

	sAltWorkDir = getUserHome() + "/" + MinerApp.DEFAULT_WORKDIR_NAME;
 
	// Example: a home of "C:" gives "C:/Spotfire Miner", which doesn't end with ":", so this
	// branch only runs when the appended name adds nothing after the colon.
	if (sAltWorkDir.endsWith(":")) { // Windows home drive root edge condition.
		sAltWorkDir += "/";
	}
	
	try {
	
		File workDirTmp = new File(sAltWorkDir);
		if (!workDirTmp.exists()) {
		  boolean bCreateSucceeded = workDirTmp.mkdirs();
		  if (bCreateSucceeded) {
			  // g_workDir is replaced only after the fallback directory exists, so on failure it
			  // still holds the first path and the error message can name both attempts.
			  MinerApp.g_workDir = sAltWorkDir;
			  bValidWorkDir = true;
		  }
	  }	else { // ACCEPT: Directory already exists.
			  MinerApp.g_workDir = sAltWorkDir;
			  bValidWorkDir = true;
		}
	} catch (java.lang.Exception e) {
	  e.printStackTrace();
	  throw new RuntimeException("Failed to create work dir at: " + sAltWorkDir);
	}

 	if (bValidWorkDir) return(bValidWorkDir); // ALL SET. 

	// ---------------------------------------------------------
	// REPORT ERROR
	// ---------------------------------------------------------

	String sErrorMsg = MinerApp.getText("MinerApp_msg_failedToCreateWorkingDir") + "\n" +
								     MinerApp.getText("MinerApp_msg_programCannotbeUsedWithoutValidWorkingDir") + "\n\n" +
								     MinerApp.getText("MinerApp_msg_triedToCreateDirAt") + "\n" + 
								     MinerApp.g_workDir + " " + 
								     MinerApp.getText("MinerApp_msg_andAt") + "\n" +
								     sAltWorkDir + "\n";
	if (interactive) { 
           // The dialog is parented to the main frame, which may still be null if this runs before
           // the frame is created.
           AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(), sErrorMsg);
	} else {
       System.out.println(sErrorMsg);
	}

	return(bValidWorkDir);
}

}
