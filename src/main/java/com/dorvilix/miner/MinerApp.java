/*
 * Drives a node-and-link worksheet editor whose worksheets run on a separate engine. init sets up
 * locale text, fonts, directories, settings, logging, the S-PLUS session and, unless headless, the
 * frame and actions; main then opens command-line libraries and worksheets. State is held in
 * static fields, so init must run first, and a repeat call returns at once. Documents reach the
 * engine through GuiMessageHandler by worksheet ID: a dirty GUI network is copied over before runs
 * and queries, and node states are read back afterwards. Actions built by initAppActions feed the
 * menus, toolbar and popups. Settings live in one XML tree that is read lazily and written at
 * exit.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.graph.ExportGraphCommand;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusSession;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.SplusWinSessionEvent;
import com.dorvilix.splus.SplusWinSessionImpl;
import com.dorvilix.splus.SplusWinSessionListener;
import com.dorvilix.splus.client.ServerFileSystemView;
import com.dorvilix.splus.util.StringUtilities;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoCopyMap;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * The MinerApp class is the primary object driving the land scape of the
 * enterprise miner application.  The MinerApp assembles the entities
 * required to start the GUI and provides the core underlying system API
 * to the GUI.
 */
public class MinerApp
  implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener
{
/**
 * Each OS flag is fixed once at class load by a lower-cased substring test on os.name. For example
 * "Windows 10" sets only g_isWindowsOS, while "SunOS" sets only g_isSolarisOS. isUnixOS ORs the
 * last four flags, so an OS matching none of the five patterns counts as neither Windows nor Unix.
 */
private static boolean g_isWindowsOS = (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0);
private static boolean g_isSolarisOS = (System.getProperty("os.name").toLowerCase().indexOf("sunos") >= 0);
private static boolean g_isLinuxOS = (System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0);
private static boolean g_isHPUXOS = (System.getProperty("os.name").toLowerCase().indexOf("hp-ux") >= 0);
private static boolean g_isAIXOS = (System.getProperty("os.name").toLowerCase().indexOf("aix") >= 0);

/**
 * Starts true and is overwritten by init. isHeadless treats a false value, or running inside BDL,
 * as headless, and that suppresses every frame, menu and dialog built by the GUI paths.
 */
private static boolean g_isInteractive = true;

/**
 * The directory strings below are filled in by init. All but the user name, the user home and the
 * app data folder are rewritten to absolute paths during init.
 */
private static String g_userName;
private static String g_userHome;
private static String g_sprimeHome;
private static String g_workDir;
private static String g_tempDir;
private static String g_splusHome;
private static String g_splusProj;
private static String g_settingsDir;
private static String g_userAppData;

/**
 * Names of the settings file and of the settings and temp folders; init and getAppSettings build
 * the same paths from identical text.
 */
private static final String DEFAULT_SETTINGS_FILE_NAME = "DefaultSettings.xml";
private static final String SETTINGS_DIR_NAME = ".miner_settings_8_2";
private static final String TEMP_DIR_NAME = ".Temp";

/**
 * The two help paths match what init joins to the install home and, inside BDL, to the splus.shome
 * property.
 */
private static final String USERS_RELATIVE_PATH = "users";
private static final String HELP_CHM_RELATIVE_PATH = "help/iminer.chm";
private static final String DEFAULT_WORKDIR_NAME = "Spotfire Miner";
private static final String HELP_CHM_RELATIVE_PATH_INBDL = "cmd/gui.chm";

/**
 * getWorksheetDir swaps a worksheet file's extension for this one, so each saved worksheet has a
 * sibling data folder with the same stem.
 */
public static final String WORKSHEET_DIR_EXTENSION = ".wsd";

/**
 * Element names of the settings tree: one DefaultSettings element holding GlobalOptions and
 * RecentlySavedFileList, each of which wraps a single XTProps property element.
 */
public static final String DEFAULT_SETTINGS_NODE_TAG = "DefaultSettings";
public static final String GLOBAL_OPTIONS_NODE_TAG = "GlobalOptions";
public static final String RECENTLY_SAVED_FILE_NODE_TAG = "RecentlySavedFileList";

// Globalization
public static String LOCALE_LANGUAGE = "en";
/**
 * init switches these to the user's locale only when a text bundle can be loaded for it.
 * getBundle, the localized help file name and getImlFileName all read them afterwards.
 */
public static String LOCALE_COUNTRY = "US";
public static boolean INTERNATIONAL = false;

/**
 * Holds the sentinel m_errorBundle when loading fails, in which case getText returns a placeholder
 * for every key.
 */
private static ResourceBundle g_textBundles = null;

/**
 * Read by getFont for every UI font. init replaces it with the iminer.font property, or with a
 * locale-dependent default, before any font is built.
 */
public static String m_uiFontName = "Arial";

/**
 * Created lazily by getSession. The listener flag lets writeEngineInput attach this app as session
 * listener exactly once, on its first call.
 */
private static SplusSession g_splusSession = null;
private static boolean g_addSplusListener = true;
/**
 * Non-null only after init has run; init uses it as its re-entry guard and isMainAppCreated
 * reports it.
 */
private static MinerApp g_mainApp = null;

private static MinerFrame g_mainFrame = null;

private static HelpManager g_helpManager = null;
private static ResourceManager g_resourceManager = null;

/**
 * Saved by init before startLogfile points System.out and System.err at the log file, so callers
 * can still reach the console stream. The batch stream is separate and is written by outputText
 * only when set through setBatchLogfile.
 */
private static PrintStream g_originalStandardOut = null;
private static PrintStream g_batchLogfileStream = null;

/**
 * exit passes the return code to System.exit. setReturnError can only move it to ERROR_CODE, never
 * back.
 */
public static int SUCCESS_CODE = 0;
public static int ERROR_CODE = 1;

private static int g_returnCode = SUCCESS_CODE;

/**
 * The settings tree is read once. getGlobalOptions detaches its property element into
 * g_globalOptions, and storeAppSettings puts it back before saving.
 */
private static String g_defaultSettingsFile = null;
private static XMLTree g_appSettings = null;
private static XTProps g_globalOptions = null;
/**
 * The view is remembered so getWorksheetPropertiesManager refreshes the manager only when the
 * current view changes.
 */
private static WorksheetPropertiesManager g_worksheetPropertiesManager = null;
private static WorksheetView g_worksheetPropertiesView = null;

/**
 * Recent files are plain path strings, most recent first. A node viewer's ID is its index in
 * g_nodeViewers.
 */
private static Vector g_recentFileList = null;
private static Vector g_nodeViewers = null;

/**
 * Lock guarding only the check-and-set of g_evalInProgress in eval; the S-PLUS call itself runs
 * outside it.
 */
private static Object g_evalSync = new Object();

private static boolean g_evalInProgress = false;
/**
 * True only while engine results are being written into node states, so nodeStateChanged ignores
 * those changes instead of queueing them for replay.
 */
private static boolean g_engineChangingState = false;

/**
 * Keyed by node ID as an Integer, so a node that changes several times during a run is queued
 * once. executionEnded replays the queue and clears it.
 */
private static HashMap g_nodesToInvalidate = new HashMap();

private static SPLUSVersionInfo g_splusVersionInfo = new SPLUSVersionInfo();
public static boolean isSplusValidVersion() { return(g_splusVersionInfo.IsValid()); }

// IMPORTANT: These values control verbosity logging level of the application at runtime
// SEVERITY INCREASES WITH VALUE - NUMERIC COMPARISONS - CHANGING THIS ORDER WILL CHANGE VERBOSITY
public static final int DEBUG_MESSAGE_SEVERITY = 0;
/**
 * The levels are compared numerically with >= in outputText. With the default display threshold
 * INFORMATION (2), a WARNING (3) message is displayed and a VERBOSE (1) one is not.
 */
public static final int VERBOSE_MESSAGE_SEVERITY = 1;
public static final int INFORMATION_MESSAGE_SEVERITY = 2;
public static final int WARNING_MESSAGE_SEVERITY = 3;
public static final int ERROR_MESSAGE_SEVERITY = 4;

/**
 * Two independent thresholds: the first gates the output pane and the saved batch text, the second
 * gates console and batch log output. The log threshold starts at DEBUG, so every message is
 * logged by default.
 */
private static int g_messageSeverity = INFORMATION_MESSAGE_SEVERITY;
private static int g_logMessageSeverity = DEBUG_MESSAGE_SEVERITY;

/**
 * Matched case-insensitively against the sprime.message.severity property in init; any other value
 * leaves the default threshold in place.
 */
public static String DEBUG_MESSAGE_SEVERITY_STRING = "debug";
public static String VERBOSE_MESSAGE_SEVERITY_STRING = "verbose";
public static String INFORMATION_MESSAGE_SEVERITY_STRING = "information";
public static String WARNING_MESSAGE_SEVERITY_STRING = "warning";
public static String ERROR_MESSAGE_SEVERITY_STRING = "error";

// Look and feel setup and mapping of the legacy iminer.* system properties to sprime.*
static {
  // The look and feel is set before any component exists: the native one on Windows, the
  // cross-platform one elsewhere. A failure is printed and startup continues with the current look
  // and feel.
  try {
    if (g_isWindowsOS) {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } else {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }
    // Only Java versions whose version string starts with 1.4 get the custom menu item UI class.
    if (System.getProperty("java.version").startsWith("1.4")) {
      UIManager.getDefaults().put("MenuItemUI", "com.dorvilix.miner.MinerMenuItemUI");
    }
  } catch (Exception e) {
    e.printStackTrace();
  }
  // Each legacy iminer.* property, when set, overwrites its sprime.* twin, so init only ever needs
  // to read the sprime.* names.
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

/**
 * Set by loadIMBigDataLibraryDone, which the S-PLUS side calls back through .JavaMethod after its
 * library load; loadIMBigDataLibrary polls this flag.
 */
public static boolean m_loadIMBigDataLibraryDone = false;

/**
 * Copy of the global options last sent to the engine. null forces the next saveGuiNetworkToEngine
 * to send them again, and getCurrentWorksheetID clears it after creating a worksheet.
 */
private static XTProps g_lastGlobalOptions = null;

/**
 * Set and cleared by session events through setSplusBusy. The run, run-to-here and stop actions
 * read it through waitingOnSplus.
 */
private static boolean g_splusBusy = false;

/**
 * Result markers of splusParseTest: "complete" when the text parses, "partial" when the parser hit
 * the end of the input. Any other result is the parser's error text.
 */
public static final String SPLUS_PARSE_COMPLETE = "complete";
public static final String SPLUS_PARSE_PARTIAL = "partial";

/**
 * S function that parses its argument inside try and returns either the complete marker or the
 * first line of the error message from character 40 onward. splusParseTest sends the same
 * definition inline.
 */
private static final String SPLUS_PARSE_TEST_FUNCTION =
    "parseTestFunc <- function(str) {" +
    "  obj <- try(parse(textConnection(str)));" +
    "   if (class(obj) == 'Error') return(substring(unpaste(obj, sep='\n')[[1]], 40))" +
    "   else return('" + SPLUS_PARSE_COMPLETE + "')" + 
    "}";

/**
 * Current view and document when headless; with a GUI the main frame supplies its current view
 * instead.
 */
private static WorksheetView g_bdView = null;
private static WorksheetDocument g_bdDoc = null;

/**
 * New worksheet windows are offset diagonally by WINDOW_OFFSET pixels, cycling after WINDOW_MAX
 * positions. g_winCount counts the positions handed out since the last reset.
 */
public static final int WINDOW_OFFSET = 25;
public static final int WINDOW_MAX = 5;
private static int g_winCount;

/**
 * g_isRunning spans the whole runToNode thread. g_stopRequested is polled by that thread's loop,
 * which forwards it to the engine as an interrupt and clears it.
 */
private static boolean g_stopRequested = false;
private static boolean g_isRunning = false;

/**
 * Created lazily: the attribute set starts with US Letter media, and the page format with the
 * printer job's default page.
 */
private static HashPrintRequestAttributeSet g_defaultPrintAttributeSet  = null;
private static PageFormat g_defaultPageFormat = null;

/**
 * Built by initAppActions only when not headless; in headless mode these stay null. The same
 * instances are shared between the menus, the toolbar and the popups.
 */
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

/**
 * Kept so the undo and redo actions can retitle these items from the undo manager's presentation
 * names each time their enabled state is updated.
 */
private static JMenuItem g_undoMenuItem = null;

private static JMenuItem g_redoMenuItem = null;

// -------------------------------------------------------------------
// BATCH MODE
// -------------------------------------------------------------------

private static StringBuffer m_savedBatchOutput = null;

/**
 * getSession sets both flags on its first attempt. After that the license answer is fixed, and a
 * failed start is never retried.
 */
private static boolean g_checkedSplusLicenseFlag = false;
private static boolean g_hasSplusLicenseFlag = false;

/**
 * Shown in a dialog, or printed when not interactive, when the session cannot be created.
 */
private static final String CANNOT_START_SPLUS_TITLE = "Cannot Start S-PLUS";
private static final String CANNOT_START_SPLUS_MSG =
"S-PLUS is installed but S-PLUS cannot be started.\n" +
"This may indicate that a trial version of S-PLUS has expired\n" +
"or that an S-PLUS license is not available.\n\n" +
"The S-PLUS Library functionality will be disabled.";

/**
 * Fully qualified class names, compared by exact string equality in isSplusEngineNode.
 */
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

/**
 * Node classes hidden from the palette on every OS except Windows, through showForBeta3.
 */
private static final String[] INVISIBLE_BETA_NODES = 
{
  "com.dorvilix.miner.ReadNativeSQLServerDatabaseEngineNode",
  "com.dorvilix.miner.ReadDatabaseEngineNode",
  "com.dorvilix.miner.WriteNativeSQLServerDatabaseEngineNode",
  "com.dorvilix.miner.WriteDatabaseEngineNode",
};

/**
 * Node classes shown only when the package jar exists under the S-PLUS home; see
 * showIfSpotfirePackageInstalled.
 */
private static final String[] SPOTFIRE_PACKAGE_NODES =
{
  "com.dorvilix.miner.ReadSpotfireDataEngineNode",
  "com.dorvilix.miner.WriteSpotfireDataEngineNode",
};


/**
 * Exec viewers keyed by worksheet ID and node ID joined with a bar, for example "ws1|12". Entries
 * are added by createExecViewer and removed by unlinkExecViewer.
 */
private static HashMap g_execViewerMap = new HashMap();

// --------------------------------------------------------------------
// MAIN THREAD REQUESTS
// --------------------------------------------------------------------

private static Runnable g_mainThreadRequest = null;
/**
 * Hand-off slot between runInMainThread and the loop in handleMainThreadRequests. It holds the
 * last request's thrown Exception or Error, or null when the request finished normally.
 */
private static Object g_mainThreadResult = null;

/**
 * Both lock objects stay null until handleMainThreadRequests starts. runInMainThread treats null
 * as meaning no serving thread, and then runs the request itself.
 */
private static Object g_mainThreadWaitObject = null;
private static Object g_mainThreadRequestWaitObject = null;

/**
 * The BDL answer is read from the iminer.in.bdl property once and then cached.
 */
private static boolean m_isInBDL = false;
private static boolean m_isInBDLInit = false;

/**
 * Empty bundle used as a sentinel: getBundle returns it when a bundle is missing, and
 * isErrorBundle detects it by identity.
 */
private static ResourceBundle m_errorBundle = new ResourceBundle()
{
  @Override
  public Object handleGetObject(String key) { return null; }

  @Override
  public Enumeration getKeys() { return null; }
};

/**
 * Only init creates the single instance, which then serves as S-PLUS query handler, server file
 * handler and session listener.
 */
private MinerApp() {
}

/**
 * Ensures g_workDir names an existing directory, creating it if needed. If that fails, it falls
 * back to DEFAULT_WORKDIR_NAME under the user home and stores that in g_workDir. Returns false
 * only when both attempts fail, after reporting both paths in a dialog or on stdout. Any exception
 * during either attempt becomes a RuntimeException naming the path.
 */
public static boolean setupWorkingDir(boolean interactive) {

	boolean bValidWorkDir = false;
	String sAltWorkDir = MinerApp.g_workDir;
	
	try {

	  File workDirTmp = new File(sAltWorkDir);
	  // mkdirs returns false when the directory cannot be made, and that moves on to the fallback
	  // rather than failing.
	  if (!workDirTmp.exists()) {
		  bValidWorkDir = workDirTmp.mkdirs();
	  } else {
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
 
	// A path ending in a drive colon gets a slash, for example "C:" becomes "C:/", so the File
	// names the drive root.
	if (sAltWorkDir.endsWith(":")) { // Windows home drive root edge condition.
		sAltWorkDir += "/";
	}
	
	try {
	
		File workDirTmp = new File(sAltWorkDir);
		if (!workDirTmp.exists()) {
		  boolean bCreateSucceeded = workDirTmp.mkdirs();
		  if (bCreateSucceeded) {
			  // g_workDir changes only when the fallback is usable, so the error report below
			  // still shows the first path that was tried.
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
	// Non-interactive runs have no frame, so the message goes to stdout instead.
	if (interactive) { 
           AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(), sErrorMsg);
	} else {
       System.out.println(sErrorMsg);
	}

	// init exits the process with status 1 when this returns false.
	return(bValidWorkDir);
}

	/**
	 * Brings up the whole application once: text bundles and UI fonts first, then directories,
	 * settings, logging, the S-PLUS session and resources, then, unless headless, actions, popups
	 * and the main frame, and finally help. A second call returns at once, and inside BDL the
	 * interactive flag is forced false. Order matters: getAppSettings needs the settings file
	 * path, the work directory reads the global options, and the default log file sits in the work
	 * directory. A missing sprime.home throws, and missing text bundles or an unusable work
	 * directory end the process with status 1.
	 */
	public static void init(boolean interactive)
	{
		if (g_mainApp != null)
			return;

		if (isInBDL())
			interactive = false;

		g_isInteractive = interactive;
		// Created before the first call to getGlobalOptions, which hands the options to this
		// manager.
		g_worksheetPropertiesManager = new WorksheetPropertiesManager();

		// set up text bundles
		if (!System.getProperty("iminer.use.english", "").toLowerCase().equals("true") &&
			(!System.getProperty("user.language", "").equals("en") ||
			!System.getProperty("user.country", "").equals("US")))
		{
			// Taken when iminer.use.english is not "true" and the user locale is anything other
			// than en_US. For example de_DE loads the textBundles bundle for de_DE, and only when
			// no bundle at all can be found does it revert to en_US and reload below.
			LOCALE_LANGUAGE = System.getProperty("user.language", "");
			LOCALE_COUNTRY = System.getProperty("user.country", "");
			INTERNATIONAL = true;

			g_textBundles = getBundle("textBundles");
			// ResourceBundle.getBundle falls back to the default locale and the base bundle, so
			// the sentinel comes back only when no textBundles bundle exists at all.
			if (isErrorBundle(g_textBundles))
			{
				LOCALE_LANGUAGE = "en";
				LOCALE_COUNTRY = "US";
				INTERNATIONAL = false;
			}
		}

		// Without any text bundle every label would be a placeholder, so startup stops here with
		// exit status 1.
		if (!INTERNATIONAL)
		{
			g_textBundles = getBundle("textBundles");
			if (isErrorBundle(g_textBundles))
			{
				displayError("Settings Not Loaded.", "Error while attempting to load text properties.");
				System.exit(1);
			}
		}

		// Defaults to the INTERNATIONAL choice only when the property is not already set, so an
		// explicit command-line value wins.
		if (System.getProperty("iminer.use.windows.string.encoding") == null)
			System.setProperty("iminer.use.windows.string.encoding", INTERNATIONAL ? "true" : "false");

		// set up UI font
		m_uiFontName = System.getProperty("iminer.font", INTERNATIONAL ? "Dialog" : "Arial");
		// Fonts are installed in the UI defaults before the frame and menus are built, so those
		// components pick them up. A 12 point plain font in the chosen face is used for menus,
		// tooltips, toolbars and option panes.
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

		// From here on isMainAppCreated is true, and a repeated init returns early.
		g_mainApp = new MinerApp();
		g_nodeViewers = new Vector();

		// obtain some system properties (such as some directories needed by the app)
		g_userName = System.getProperty("user.name");
		// user.home is captured before init later overwrites that property with the work
		// directory, so getUserHome keeps returning the real home.
		g_userHome = System.getProperty("user.home");

		// sprime.home must be set and must exist. It is then made absolute, because later paths
		// such as the help file and the S-PLUS home are built from it.
		g_sprimeHome = System.getProperty("sprime.home");
		if (g_sprimeHome == null)
			throw new RuntimeException("sprime.home is not set");

		File sprimeHomeFile = new File(g_sprimeHome);
		if (!sprimeHomeFile.exists())
			throw new IllegalArgumentException("sprime.home directory does not exist:  " + g_sprimeHome);
		g_sprimeHome = sprimeHomeFile.getAbsolutePath();

		if (!isInBDL())
		{
			// Outside BDL the S-PLUS home is the splus folder under the install home and is
			// published as splus.shome; inside BDL the splus.shome value already set is used.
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
			// The 500 by 330 splash is centred: on a 1920 by 1080 screen its top-left corner is at
			// (710, 375).
			splash_frame = new JWindow();
			Dimension screenSize = splash_frame.getToolkit().getScreenSize();
			splash_frame.setBounds((screenSize.width - 500) / 2, (screenSize.height - 330) / 2, 500, 330);
			splash_frame.getContentPane().add(new SplashScreen());
			splash_frame.pack();
			splash_frame.setVisible(true);
	
			splash_frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			splash_frame.toFront();
		}

		// determine message output severity
		String msgType = System.getProperty("sprime.message.severity");
		// Only the five known names change the display threshold; an unknown value is ignored.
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

		// LOCALAPPDATA is preferred. APPDATA is used when LOCALAPPDATA is unset or empty.
		g_userAppData = System.getenv("LOCALAPPDATA");
		if (g_userAppData == null || (g_userAppData != null && g_userAppData.length() <= 0))
			g_userAppData = System.getenv("APPDATA");

		// Get the settings directory
		g_settingsDir = getUserAppDataDir() + "/" + getText("MinerApp_companyName") + "/" + ".miner_settings_8_2";
		// The settings folder is the app data folder, then the company name from the text bundle,
		// then the settings folder name.
		File settingsDirFile = new File(g_settingsDir);

		// offer to clear settings that are older than this build
		try
		{
			// A settings folder last modified before this build's date, read from the minerBuild
			// bundle, is offered for deletion. Without that bundle the check is skipped silently;
			// a date that does not parse is printed and also skips the check.
			if ((settingsDirFile.exists()) && (settingsDirFile.isDirectory()))
			{
				long settingsDirCreationTime = settingsDirFile.lastModified();

				String buildDateString = ResourceBundle.getBundle("minerBuild").getString("buildDate");
				SimpleDateFormat buildDateFormatter = new SimpleDateFormat("yyyy/MM/dd 'at' hh:mm:ss a");
				long buildTime = buildDateFormatter.parse(buildDateString).getTime();

				if (settingsDirCreationTime < buildTime)
				{
					boolean deleteSettings = true;
					if (isInteractive())
					{
						// Interactive users may keep their old settings. In non-interactive runs
						// the message is printed and the settings are always deleted.
						int answer = AcceleratorOptionPane.showOKCancelDialog(null, getText("MinerApp_deleteSettingsDirMsg"), getText("MinerApp_deleteSettingsDirTitle"), JOptionPane.QUESTION_MESSAGE);
						deleteSettings = (answer == JOptionPane.OK_OPTION);
					}
					else
					{
						System.out.println(getText("MinerApp_deleteSettingsDirMsg"));
					}

					if (deleteSettings)
					{
						// Only the direct entries of the folder are deleted; then the folder
						// itself is removed and recreated empty.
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
			// Creates the folder when it is missing, including after a deletion that did not
			// manage to recreate it.
			if (!settingsDirFile.exists())
				settingsDirFile.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Cannot create settings dir: "+g_settingsDir);
		}
		// The absolute folder yields the settings file path that getAppSettings reads, or replaces
		// with an empty skeleton tree.
		g_settingsDir = settingsDirFile.getAbsolutePath();
		g_defaultSettingsFile = g_settingsDir+"/"+"DefaultSettings.xml";
		g_appSettings = getAppSettings();
		
		// Work directory precedence: the workingDir global option, then sprime.work, then
		// DEFAULT_WORKDIR_NAME under the user home. On Windows with a GUI, the last case uses the
		// My Documents folder instead of the home.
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
		
		// setupWorkingDir may swap g_workDir for the fallback under the user home; a false result
		// ends the process with status 1.
		if (!setupWorkingDir(interactive)) 
		{
			System.exit(1);
		}
		File workDirFile = new File(g_workDir);
		g_workDir = workDirFile.getAbsolutePath();

		// Log file choice: sprime.logfile if given, else logfile.txt in the work directory. The
		// value "false" turns logging off and leaves stdout on the console.
		String logfileName = System.getProperty("sprime.logfile", "");
		setOriginalStandardOut(System.out);
		if (logfileName.length() == 0) {
			logfileName = workDirFile.getAbsolutePath() + "/logfile.txt";
		}
		if (logfileName.length() > 0 && !logfileName.equals("false")) {
			startLogfile(logfileName);
		}
		// println writes at DEBUG severity, so with the default thresholds these lines go to the
		// redirected stdout, the log file, but not to the output pane.
		println("LOCALE_LANGUAGE=" + LOCALE_LANGUAGE + ", LOCALE_COUNTRY=" + LOCALE_COUNTRY + ", INTERNATIONAL=" + INTERNATIONAL);
		println("iminer.use.windows.string.encoding==" + System.getProperty("iminer.use.windows.string.encoding"));
		println("UI font name=" + m_uiFontName);

		// Outside BDL, user.home is pointed at the work directory; getUserHome still returns the
		// value captured earlier.
		if (!isInBDL())
			System.setProperty("user.home", g_workDir);

		// Temp folder: sprime.temp, else a hidden folder inside the work directory. It is created
		// if missing and made absolute.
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

		// The S-PLUS project folder defaults to the work directory and is created if missing;
		// getSession passes it as S_PROJ.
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

		// Needs the settings tree loaded above; an unreadable list yields an empty one.
		g_recentFileList = loadRecentlySavedFileList();

		// user.dir is saved here and written back after the license check and library load, so any
		// change made to it while starting the S-PLUS session does not persist.
		String userDir = System.getProperty("user.dir");
		// isSplusLicensed starts the S-PLUS session on first use, so the library load runs only
		// once a session exists, and never inside BDL.
		if (isSplusLicensed() && !isInBDL()) {
			loadIMBigDataLibrary();
		}
		System.setProperty("user.dir", userDir);

		if (!isInBDL())
		{
			// Registers this instance to answer engine data queries and server file requests, and
			// sets the S-PLUS working directory; all of this is skipped inside BDL.
			SplusSystem.setEngineQueryHandler(g_mainApp);
			initCwd();
	
			SplusSystem.setServerFileHandler(g_mainApp);
		}

		// Icons are looked up in these two folders under the S-PLUS home.
		g_resourceManager = new ResourceManager(
			new String[] 
			{
				getSplusHome() + "/library/bigdata/images/",
				getSplusHome() + "/library/bigdata/images/nodes/"
			});

		// Actions must exist before the popups, which add them, and before the frame is built.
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

		// Writes a lone newline at INFORMATION severity, so later output starts on a fresh line.
		MinerApp.outputText("", INFORMATION_MESSAGE_SEVERITY, true);
		
		if(!isHeadless())
			ExtensionManager.init();

		// Help back end: a no-op manager for headless non-Windows runs, a pane-based manager for
		// non-Windows GUIs (left null if it fails to start), and the compiled help file on
		// Windows.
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
			// For a non-English locale the localized help file is used when present, for example
			// help/iminer.chm becomes help/iminer_de_DE.chm. Otherwise the English file is kept
			// and the miss is logged.
			if (INTERNATIONAL && !isInBDL()) {
				String intlChmFile = chmFile.replace(".chm", "_" + LOCALE_LANGUAGE + "_" + LOCALE_COUNTRY + ".chm");
				if (new File(intlChmFile).exists()) {
					chmFile = intlChmFile;
				}
				else {
					println("Can't find localized file " + intlChmFile + " : will use " + chmFile);
				}
			}
			// Inside BDL the help file always comes from splus.shome, overriding the choice above.
			if (isInBDL()) {
				chmFile = System.getProperty("splus.shome", "") + "/" + "cmd/gui.chm";
			}
			g_helpManager = new WinHelpManagerImpl(chmFile);
		}

		if (CollabraSpaceLinkManager.isInstalled())
		{
			CollabraSpaceLinkManager.init();
		}

		// The splash exists only in interactive runs, so it is disposed only here; on Windows an
		// extra callback object runs first.
		if (isInteractive()) 
		{
			if (g_isWindowsOS)
			{
				IMinerExeImpl iMinerExe = new IMinerExeImpl();
				iMinerExe.callback();
			}

			splash_frame.dispose();
			g_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		// Final refresh through AppAction.updateAllActions once the application is fully built.
		AppAction.updateAllActions();
	}

	/**
	 * Asks the S-PLUS session to load the bigdata library, then waits up to 20 seconds for its
	 * callback. 20000 / 250 gives at most 80 sleeps of 250 ms, with a progress line every fourth
	 * sleep, that is once a second. A timeout is logged but not treated as an error, and a
	 * RemoteException from the write is logged and swallowed.
	 */
	public static void loadIMBigDataLibrary()
	{
		try
		{
			println("bigdata library load: started");

			m_loadIMBigDataLibraryDone = false;
			// The load runs inside try on the S-PLUS side and the .JavaMethod callback follows it,
			// so the Java flag is set whether or not the library load itself succeeded.
			getSession().writeSplusIn("{try({library(bigdata);bd.internal.miner.init()});.JavaMethod('com/dorvilix/miner/MinerApp', 'loadIMBigDataLibraryDone', '()V')}\n");

			int cnt = 1;
			int sleepMsec = 250;
			int printInc = 4;
			int timeoutMsec = 20000;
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
	 * Invoked by name from the S-PLUS side, so it must stay a public static void method with no
	 * arguments to match the signature string sent above.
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

		// Command-line handling assumes a GUI, since it uses the main frame's explorer pane.
		ExplorerPane pane = getMainFrame().getExplorerPane();
		XTProps globalProps = getGlobalOptions();
		// Reusable property paths: libraryPath addresses an explorer entry by editable name, and
		// showPath addresses its show flag. Slot 1 is filled for each argument.
		String[]libraryPath = new String[]{"ExplorerPage", ""};
		String[]showPath = new String[]{"ExplorerPage", "", "show"};

		Vector originalPaths = null;
		Vector editableNames = null;

		int imlArgs = 0;

		// loop over command line arguments
		for (int i = 0; i < args.length; i++)
		{
			libraryPath[1] = showPath[1] = null;
			
			// The two vectors are read once and are parallel: the index of a file path in
			// originalPaths gives that library's editable name in editableNames.
			if (i == 0)
			{
				originalPaths = globalProps.getSubPropertyValues(
						libraryPath[0]);
				editableNames = globalProps.getSubProperties(
						libraryPath[0]);
			}

			// Arguments ending in .iml are libraries. Relative paths resolve against the install
			// home, not the current directory.
			if (args[i].endsWith(".iml"))
			{
				imlArgs++;

				File file = getAbsolutePathFile(args[i]);
				String filePath = file.getAbsolutePath();

				int index = originalPaths.indexOf(filePath);

				if (index != -1)
				{
					// A known library reuses its editable name, so its show flag can be checked.
					libraryPath[1] = showPath[1] = (String)editableNames.get(index);
				}

				// if we couldn't find the iml file...
				// OR
				// if the imlFile was not shown but there was an iml file on the command line...
				// then add it to the library (which will show the IML if we so desired!)
				if (index == -1 || !globalProps.getBoolean(showPath, false))
				{
					// A new library gets a unique name derived from its file name, for example
					// data.iml becomes data2.iml when data.iml is taken. A known but hidden
					// library keeps its name and is made visible at its ordered position.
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

		// When every argument is a library, the first one that has a tab is selected and the
		// startup dialog may follow. Otherwise every non-library argument is opened as a worksheet
		// with command-line parameters applied, and the first library argument that has a tab is
		// selected.
		if (args.length - imlArgs == 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].endsWith(".iml"))
				{
					// Here the tab is looked up by file name, while the mixed branch below looks
					// it up by the argument text as given.
					int tabNum = pane.getTabPosition(new File(args[i]).getName());
					if (tabNum != -1)
					{
						pane.setSelectedIndex(tabNum);
						break;		// only select top of stack
					}
				}
			}
			// The startup dialog appears unless the showStartup option is false, and never when
			// worksheets were named on the command line.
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

		// On Solaris in interactive mode the main thread stays here for good, serving
		// runInMainThread requests.
		if (MinerApp.isSolarisOS() && isInteractive()) 
		{ 	handleMainThreadRequests();
		}
	}

	/**
	 * Creates an empty parameter set if the document has none, fills it from the command line,
	 * then marks the engine network dirty so the next saveGuiNetworkToEngine sends the new values.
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

	/**
	 * Same as the document variant but for a bare network, and without any dirty marking since
	 * there is no document.
	 */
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
	 * Merges the parameters property, such as "alpha=1, beta=2", with the entries of the
	 * properties file named by parameterFile, appended after a comma in the table's enumeration
	 * order. Each pair ends at a comma; its name is the text before the first '=', and its value
	 * is the pair with "name=" removed, trimmed. Names are stored wrapped in percent signs unless
	 * already wrapped. With neither source set, params is left untouched.
	 */
	private static void applyCommandLineParameters(XTProps params)
	{
		String parameters = System.getProperty("parameters");
		String parameterFile =  System.getProperty("parameterFile");
		if (parameterFile!=null)
		{
			try
			{
				// A missing or unreadable file is printed, and the command-line parameters alone
				// are used.
				FileInputStream fis = new FileInputStream(parameterFile);
				if (fis != null)
				{
					Properties props = new Properties();
					props.load(new BufferedInputStream(fis));
					Enumeration keyList = props.keys();
					// The separator is added only when the file has at least one entry, so an
					// empty file leaves the parameters string as it was.
					if (keyList.hasMoreElements())
					{
						if (parameters==null)
							parameters = new String("");
						else parameters += ", ";
					}
					while (keyList.hasMoreElements())
					{
						String key = (String) keyList.nextElement();
						String value = props.getProperty(key);
						parameters += key + "=" + value + (keyList.hasMoreElements() ? ", " : "");
					}
					fis.close();
				}
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		
		if (parameters==null)
			return;
		// Arrays are sized by the comma token count, but numParams only advances for pairs that
		// have a name. A bare "=" token has none, and its slot is overwritten by the next pair.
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
			if (esvTokenizer.countTokens()>0)
			{
				String pName = (String) esvTokenizer.nextElement();
				paramNames [numParams] = pName.trim();
				// Trace for " beta=2": the name token is " beta", removing " beta=" leaves "2",
				// and the stored name is trimmed to "beta".
				paramValues[numParams++] = equation.replaceAll(pName+"=","").trim();
			}
		}
				
		for (int p = 0; p<numParams; p++)
		{
			String pName = paramNames[p];
			// "beta" is stored as "%beta%", and a name already given as "%gamma%" is stored as it
			// is.
			if (pName.startsWith("%") && pName.endsWith("%"))
				params.set(pName, paramValues[p]);
			else
				params.set("%" + pName + "%", paramValues[p]);
		}
	}
    
    /**
     * Make a File from the passed filename.
     * If the filename is not absolute, it is taken as relative to the app home.
     * @param filename The filename to make into a File.
     * @return The File for the filename.
     */
    private static File getAbsolutePathFile( String filename )
    {
        // For example, with the install home at /opt/app, "libs/x.iml" becomes
        // /opt/app/libs/x.iml, while an absolute argument is kept as given.
        File argumentFile = new File( filename );
        if ( !argumentFile.isAbsolute() ) {
            argumentFile = new File( getSprimeHome() + "/" + filename );
        }
        return argumentFile;
    }
    


    /**
     * Get the index at which this edit should show up in the IML.
     * Takes into account how many different explorer elements are 'visible'
     * in the IML and return the index that the passed element should be placed.
     * A return value of -1 means that editName is not among the explorer elements.
     * @param editName the editable name to get the index for.
     * @param globalProps The GlobalOptions to check for AgentShowProperties in.
     * @return the index that this Explorer element should be placed.
     */
    public static int getIMLShowPos(String editName, XTProps globalProps)
    {
        // Walks the explorer entries in stored order, counting those whose show flag is true
        // before editName is reached. For entries A shown, B hidden, C shown, the position of C is
        // 1 and that of A is 0.
        String[] showPath = new String [] { "ExplorerPage", "", "show" };
        Vector editableNames = globalProps.getSubProperties( showPath[0] );
        
        int ret = 0;
        for (int i = 0; i < editableNames.size(); i++)
        {
            showPath[1] = (String)editableNames.get( i );
            if ( showPath[1].equals( editName ) ) { return ret; }
            if ( globalProps.getBoolean( showPath, false ) ) { ret++ ; }
        }
        return -1;
    }
    
    /**
     * Given a filename (desiredName) (which already exists), return a unique filename.
     * @param desiredName The filename for the new edit.
     * @return A filename that is unique. (of the desiredName)
     */
    public static String generateUniqueEditName(String desiredName, XTProps globalProps)
    {
        // Splits off the last extension and appends 2, 3 and so on to the stem until the name is
        // neither an explorer entry nor a file in the settings folder. With lib.iml and lib2.iml
        // both taken, lib.iml yields lib3.iml. A free name comes back unchanged, and a name
        // without a dot gets its number at the end.
        String extension = "";
        String fileName = desiredName;
        String tFileName = desiredName;
        
        int extensionLoc = desiredName.lastIndexOf( "." );
        if ( extensionLoc > -1 )
        {
            tFileName = fileName = desiredName.substring( 0, extensionLoc );
            extension = desiredName.substring( extensionLoc );
        }

        int num = 2;
        Vector currentEditNames = globalProps.getSubProperties( "ExplorerPage" );
        
        String settingsDir = getSettingsDir() + "/" ;   // the folder ExplorerPane keeps the edited libraries in
        
        while ( currentEditNames.contains( fileName + extension ) || new File(settingsDir + fileName + extension).exists() )
        {
            fileName = tFileName + Integer.toString( num++ );
        }
        
        return fileName + extension;
    }
    
    /**
     * Offers the recent file list. After the dialog, a new blank worksheet or the chosen file is
     * opened unless the dialog was cancelled; the dialog is disposed and actions are refreshed in
     * every case.
     */
    private static void showStartupDialog()
    {
        StartupDialog startupDialog = null;
        if (g_recentFileList.size() > 0) {
            startupDialog = new StartupDialog(g_recentFileList);
        } else {
            startupDialog = new StartupDialog(new Vector());
        }
        if (!startupDialog.isCancelRequested()) {
            if (startupDialog.isNewWorksheet()) {
                newWorksheet();
            } else if (startupDialog.getWorksheetFilename() != null) {
                openWorksheet(new File(startupDialog.getWorksheetFilename()));
            }
        }
        startupDialog.dispose();
        AppAction.updateAllActions();
    }

    /**
     * Return the app's HelpManager object.
     */
    public static HelpManager getHelpManager()
    {
        return g_helpManager;
    }

    /**
     * Return the app's main frame.
     */
    public static MinerFrame getMainFrame()
    {
        return g_mainFrame;
    }

    /**
     * Get the worksheet directory name. This is based on the worksheet filename.
     */
    public static String getWorksheetDir( String filename )
    {
        // The .imw test ignores case: "run.IMW" gives "run.wsd", while a name without that
        // extension keeps its own, so "run.xml" gives "run.xml.wsd".
        String fileStem = filename;
        String ext = ".imw";
        if ( fileStem.toLowerCase().endsWith( ext ) )
            fileStem = fileStem.substring( 0, fileStem.length() - ext.length() );
        return fileStem + ".wsd";
    }

    /** 
     * Change the worksheet data directory associated with the given document. If the document is 
     * associated with a file, the worksheet data directory is the file name stem with a final extension of
     * ".wsd". For example: "file1.imw" would have a data directory of "file1.wsd".  The worksheet data
     * directory is specified in the document's worksheet properties and takes precedence over deriving
     * the worksheet data directory from the document's fulle name.  If copyState is true, the new
     * worksheet data directory will get the contents of the old worksheet data directory.
     * @param doc        document corresponding to worksheet data directory
     * @param copyState  set to true if old contents should be copied to new directory
     */
    public static void changeDocWorksheetDir(WorksheetDocument doc, boolean copyState) {
        // A data folder set in worksheet properties wins over one derived from the file name. A
        // document with no location and no such setting throws, which is printed, and nothing is
        // sent. getCurrentWorksheetID may first create the engine worksheet.
        try {
            String newWorksheetDir = null;
            String wsd = getWSDFromWorksheetProperties(doc);
            if (wsd != null) {
                newWorksheetDir = wsd;
            } else {
                String newDocFilename = doc.getLocation();
                if (newDocFilename.equals("")) {
                    throw new Exception("changeDocWorksheetDir given empty filename");
                }
                newWorksheetDir = getWorksheetDir(newDocFilename);
            }
            GuiMessageHandler.sendMessageToEngine( getCurrentWorksheetID( doc ), "", "changeWorksheetDir", new Object[] { newWorksheetDir, new Boolean(copyState) } );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 
     * Close the engine worksheet associated with the given document.
     * @param doc        document corresponding to worksheet data directory
     */
    public static void closeDocWorksheet(WorksheetDocument doc) {
        // An empty ID means the engine never created a worksheet for the document, so there is
        // nothing to close.
        try {
            String worksheetID = doc.getWorksheetID();
            if (worksheetID.equals("")) return;
            GuiMessageHandler.sendMessageToEngine("", "", "closeWorksheet", new Object[] { worksheetID });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 
     * Get the ID string associated with the current worksheet.  If no worksheet ID yet exists, a new
     * worksheet is created with the appropriate worksheet directory.
     */
    public static String getCurrentWorksheetID()
            throws Exception
    {
        // Uses whatever getCurrentDoc returns, so it follows an open collapsed-node dialog or the
        // headless document.
        return getCurrentWorksheetID(getCurrentDoc());
    }

    /** 
     * Get the ID string associated with the given document.  If no worksheet ID yet exists, a new
     * worksheet is created with the appropriate worksheet directory.
     * @param doc    document corresponding to worksheet
     */
    public static String getCurrentWorksheetID(WorksheetDocument doc)
            throws Exception
    {
        // Setup the worksheet if it's not already been done.
        String worksheetID = doc.getWorksheetID();
        
        // First use creates the engine-side network manager, passing the data folder path, the
        // file path and whether the file is read-only. An empty folder path sets initTempWSD,
        // meaning no folder was requested.
        if (worksheetID.equals("")) {
            String worksheetDirPath = getWorksheetDirPath(doc);
            boolean initTempWSD = (worksheetDirPath == null) || worksheetDirPath.equals("");

            String imwPath = doc.getLocation();
            if (imwPath == null) imwPath = "";
            boolean imwIsReadOnly = doc.isLocationReadOnly();

            // get worksheetID from engine
            Object obj = GuiMessageHandler.sendMessageToEngine( "", "", "createEngineNetworkManager", new Object[] { worksheetDirPath, imwPath, new Boolean(imwIsReadOnly) } );
            // The engine reports failures as an Exception object in its reply; that is rethrown
            // here, and any reply that is not a non-empty String also fails.
            if ((obj != null) && (obj instanceof Exception)) {
                throw (Exception)obj;
            }
            if ((obj == null) || !(obj instanceof String) || "".equals(obj)) {
                throw new Exception("error creating worksheet directory " + worksheetDirPath + ": " + obj);
            }
            worksheetID = (String) obj;
            // Stored on the document so that later calls skip creation and return at once.
            doc.setWorksheetID(worksheetID);
            
            // get information: 
            //    - if "temporary" worksheetdir
            //    - if this is the initial call to the WSD (that is, -wsd was set to "")
            boolean wsdIsTemp = false;
            try {
                obj = GuiMessageHandler.sendMessageToEngine(worksheetID, "", "isTempWorksheetDir", null);
                if ((obj != null) && (obj instanceof Boolean)) {
                    wsdIsTemp = ((Boolean)obj).booleanValue();
                }
            } catch (Exception ex) {
                // if we hit this, just leave wsdIsTemp false and move on
            }
            // The document counts as temporary only when a folder was requested but the engine
            // fell back to a temp folder; a document with no folder request is never flagged.
            doc.setIsTemp(wsdIsTemp && !initTempWSD);

            // if doc network has no datadir set a temp WSD, point to the temp WSD
            if (wsdIsTemp) {
                XTProps props = doc.getWorksheetProperties();
                String currentDefaultFileDir = props.getValue("defaultFileDir", "");
                String currentWSDDir = props.getValue("wsdDir", "");
                // After a fallback, an unset default file folder becomes the requested data
                // folder's parent, for example /data/run.wsd gives /data, and a non-empty wsdDir
                // setting is cleared. Both changes are announced as warnings.
                if (currentDefaultFileDir.equals("") && !initTempWSD) {
                    File parentDir = new File(worksheetDirPath).getParentFile();
                    props.set("defaultFileDir", parentDir.getPath());
                    MinerApp.outputText("Worksheet Default File Directory set to " + parentDir.getPath(), WARNING_MESSAGE_SEVERITY, true);
                }
                if (!currentWSDDir.equals("")) {
                    props.set("wsdDir", "");
                    MinerApp.outputText("Worksheet Data Directory set to \"\"", WARNING_MESSAGE_SEVERITY, true);
                }
                doc.setWorksheetProperties(props);
                // The manager is refreshed because the properties changed. After this branch
                // g_lastGlobalOptions is cleared for every newly created worksheet, forcing the
                // next network save to send the global options again.
                MinerApp.updateWorksheetPropertiesManager();
            }

            // resetting this here so that globalOptions will be fresh the next time they're manipulated
            g_lastGlobalOptions = null;
        }
        return worksheetID;
    }
    
    /** 
     * Get the Worksheet directory path associated with the given document. This is
     * the directory from the worksheet properties if set, otherwise it is derived
     * from the location of the document.
     * @param doc    document corresponding to worksheet
     */
    public static String getWorksheetDirPath( WorksheetDocument doc )
    {
        // Returns "" for a new, unsaved document without a data folder setting, which
        // getCurrentWorksheetID treats as no folder requested.
        String docFile      = doc.getLocation();
        String propsWSD     = getWSDFromWorksheetProperties(doc);
        String worksheetDirPath = null;
        if (propsWSD != null) {
            worksheetDirPath = propsWSD;
        } else if (!docFile.equals("")) {
            worksheetDirPath = MinerApp.getWorksheetDir(docFile);
        } else {
            worksheetDirPath = "";
        }
        return worksheetDirPath;
    }
    
    /** 
     * Get the worksheet data directory as defined in the document's worksheet properties (specified via
     * the Worksheet Properties dialog, etc...)
     * @param doc    document corresponding to worksheet
     */
    public static String getWSDFromWorksheetProperties(WorksheetDocument doc)
    {
        // Maps both null and "" to null, so callers need only a null test.
        String wsd = WorksheetPropertiesManager.getWSDDirectoryFromProps(doc.getWorksheetProperties());
        return ((wsd != null) && !wsd.equals(""))? wsd : null;
    }

    /**
     * Ask the engine for an absolute path, given a file string.
     * @param fileName the relative or absolute path (can be "")
     * @return the absolute path
     */
    public static String getAbsolutePath( String fileName )
    {
        // Resolution happens on the engine side against the current worksheet, after pushing the
        // current network so the engine sees the latest settings. null becomes "", and any
        // failure, including having no current view, returns the input unchanged.
        if ((fileName == null) || (fileName.length() == 0)) fileName = "";

        String result = fileName;
        try {
            WorksheetDocument doc = getCurrentView().getDoc();
            String worksheetID = getCurrentWorksheetID( doc );
            saveGuiNetworkToEngine( doc );
            Object obj = GuiMessageHandler.sendMessageToEngine( worksheetID, "", "getAbsolutePath", new Object[] { fileName } );
            if ((obj != null) && (obj instanceof String)) {
                result = (String) obj;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Ask the engine if a file exists, given a file string.
     * @param fileName the relative or absolute path
     * @return true/false for file existing on the engine
     */
    public static boolean doesEngineFileExist(String fileName)
    {
        // Same pattern as getAbsolutePath; any failure or non-Boolean reply yields false.
        if ((fileName == null) || (fileName.length() == 0)) fileName = "";

        boolean result = false;
        WorksheetDocument doc = null;
        try {
            doc = getCurrentDoc();
            String worksheetID = getCurrentWorksheetID( doc );
            saveGuiNetworkToEngine( doc );
            Object obj = GuiMessageHandler.sendMessageToEngine( worksheetID, "", "doesFileExist", new Object[] { fileName } );
            if ((obj != null) && (obj instanceof Boolean)) {
                result = ((Boolean) obj).booleanValue();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /** 
     * Save the GUI XTNetwork to the Engine by sending over a copy of it.
     * Skip the engine call if the network is clean.
     * @param doc    document corresponding to worksheet
     */
    public static void saveGuiNetworkToEngine( WorksheetDocument doc ) throws Exception
    {
        // Null documents and dummy engine connections are skipped.
        if ( ( doc == null ) || doc.isDummyEngineConnection() ) { return; }
        
        // Creates the engine worksheet first if needed, so the network has a destination.
        String worksheetID = getCurrentWorksheetID( doc );
        
        try
        {
            // Make sure that the engine is updated with the latest global options,
            // sending them only when they changed since the last send.
            XTProps currentGlobalOptions = getGlobalOptions();          
            // A copy of the options is sent and kept, so later edits to the live options object
            // make the next comparison unequal and trigger a resend. A failure here is printed and
            // does not stop the network save below.
            if ( ( g_lastGlobalOptions == null ) ||
                 !( g_lastGlobalOptions.equals( currentGlobalOptions ) ) )
            {
                XTProps copyGlobalOptions = new XTProps( currentGlobalOptions );
                GuiMessageHandler.sendMessageToEngine( "", "", "storeGuiGlobalOptionsInAllWorksheets",
                    new Object[] { copyGlobalOptions } );
                g_lastGlobalOptions = copyGlobalOptions;
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        if ( doc.isEngineNetworkDirty() )
        {
            // A copy of the network is sent. The dirty flag is reset only after a reply that is
            // not an Exception, so a failed save is retried on the next call.
            XTNetwork net = (XTNetwork)doc.getXTNetwork().copy();
            Object obj = GuiMessageHandler.sendMessageToEngine( worksheetID, "", "saveGuiNetwork", new Object[] { net } );
            net = null;
            System.gc();
            if ( obj instanceof Exception ) {
                System.out.println("error saving network to engine: " + obj);
                throw( (Exception)obj );
            }
            doc.resetEngineNetworkDirty();
        }
    }

    /** 
     * processDataQuery methods are required by "implements SplusEngineQueryHandler"
     */
    public SplusDataResult processDataQuery( String cmd ) 
    {
        // Both query variants run through eval with its default flags, so they share its
        // one-at-a-time rule.
        return eval( cmd );
    }

    public SplusDataResult processDataQuery( String cmd, int timeout )
    {
        return eval( cmd );
    }

    /**
     * Dialog commands are evaluated the same way, and their result is discarded.
     */
    public void processDialogCommand( String cmd )
    {
        eval( cmd );
    }

    public void writeEngineOutput( String data, boolean prompt )
    {
        
    }
    
    /**
     * Return true if we are waiting on interactiv ecommands to S-PLUS functions.
     */
    public static boolean waitingOnSplus()
    {
        return g_splusBusy;
    }

    /**
     * Set the S-PLUS busy state. Updates the status bar, the run/stop actions and the command line.
     */
    private static void setSplusBusy( boolean value )
    {
        // While busy, the command line is disabled and the status bar reports evaluation. Each
        // action is null-checked because events may arrive before initAppActions has run; the run
        // and stop actions consult waitingOnSplus, so they are refreshed here.
        g_splusBusy = value;
        if ( g_mainFrame != null )
        {
            if ( value ) {
                g_mainFrame.setStatusText( getText("MinerFrame_statusbar_eval_splusexp") );
            } else {
                g_mainFrame.setStatusText( getText("MinerFrame_statusbar_ready") );
            }
            if ( g_StopAction != null ) { g_StopAction.updateEnabled(); }
            if ( g_RunAction != null ) { g_RunAction.updateEnabled(); }
            if ( g_RunToHereAction != null ) { g_RunToHereAction.updateEnabled(); }

            g_mainFrame.setCommandLineEnabled( !value );
        }
    }

    /**
     * Enable the command line when S-PLUS sends an interactive command.
     */
    private static void splusInteractiveCommand()
    {
        g_mainFrame.setCommandLineEnabled( true );
    }

    /**
     * Session event types handled: 1 marks S-PLUS busy, 2 marks it idle, 21 re-enables the command
     * line, and 32 runs exit. Other types and null events are ignored.
     */
    public void eventOccurred( SplusWinSessionEvent event )
    {
        if (event == null) return;
        switch ( event.getType() )
        {
            case 1:
                setSplusBusy( true );
                break;
            case 2:
                setSplusBusy( false );
                break;
            case 21:
                splusInteractiveCommand();
                break;
            case 32:
                exit();
                break;
            default:
                break;
        }
    }

    /**
     * The write happens on a new thread so the caller is not blocked while the session takes the
     * input; errors are printed there. Nothing is sent when no session exists. The first call also
     * registers this app as session listener, which requires the session to be a
     * SplusWinSessionImpl.
     */
    public static void writeEngineInput( final String expr )
    {
        if(g_splusSession != null) {
            if (g_addSplusListener) {
                ((SplusWinSessionImpl)g_splusSession).addListener(g_mainApp);
                g_addSplusListener = false;
            }
            Thread connectTestThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        g_splusSession.writeSplusIn(expr);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            connectTestThread.start();
        }
    }

    public FileSystemView getServerFileSystemView()
    {
        // Server file handling maps straight onto the local file system: the platform view and
        // plain file streams.
        return FileSystemView.getFileSystemView();
    }

    public FileInputStream getServerFileInputStream(String name)
        throws FileNotFoundException
    {
        return new FileInputStream(name);
    }

    public FileOutputStream getServerFileOutputStream(String name)
        throws FileNotFoundException, IOException
    {
        return new FileOutputStream(name);
    }

    public static SplusSession getSession()
    {
        // Only one start attempt is made, and never inside BDL. The command line setting defaults
        // to T unless already set, and help is switched off outside Windows.
        if(g_splusSession == null && !MinerApp.isInBDL() && !g_checkedSplusLicenseFlag) {
            System.setProperty("splus.interactive.commandline", System.getProperty("splus.interactive.commandline", "T"));
            if ( ! MinerApp.isWindowsOS() ) {
                System.setProperty("splus.help.off", "true");
            }
            // Start arguments include S_HOME under the install home and S_PROJ set to the project
            // folder chosen by init.
            String[] args = {"java.exe", "/mNr_", "S_HOME=" + getSprimeHome() + "/splus", "S_PROJ=" + g_splusProj};

            try {
                // Any Throwable from the constructor counts as no license. Both flags are set in
                // either case, so later calls return the cached result without retrying.
                g_splusSession = new SplusWinSessionImpl(args);
                // If we got here then we should have a 'legit' S-PLUS license.
                g_checkedSplusLicenseFlag = true;
                g_hasSplusLicenseFlag     = true;
            } catch ( Throwable sle ) {
                // If this was thrown then we can't get a 'legit' S-PLUS license.
                g_checkedSplusLicenseFlag = true;
                g_hasSplusLicenseFlag     = false;
            }

            // The failure notice is a dialog in interactive runs and plain stdout text otherwise.
            if(g_splusSession == null)
            {
                if (MinerApp.isInteractive()) {
                    AcceleratorOptionPane.showOKDialog(null, "S-PLUS is installed but S-PLUS cannot be started.\nThis may indicate that a trial version of S-PLUS has expired\nor that an S-PLUS license is not available.\n\nThe S-PLUS Library functionality will be disabled.", "Cannot Start S-PLUS", 0);
                } else {
                    System.out.println("S-PLUS is installed but S-PLUS cannot be started.\nThis may indicate that a trial version of S-PLUS has expired\nor that an S-PLUS license is not available.\n\nThe S-PLUS Library functionality will be disabled.");
                }
            }
        }
        return g_splusSession;
    }

    /**
     * Exit errors are printed, and the session reference is dropped either way. The license flags
     * keep their earlier answer, so getSession does not start a new session afterwards.
     */
    public static void endSession(boolean killClient) {
        if (g_splusSession != null) {
            try {
                g_splusSession.sessionExit(killClient);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            g_splusSession = null;
        }
    }

    /**
     * In client mode the working directory is the server view's home directory, or null if that
     * lookup fails; otherwise it is the work directory.
     */
    private static void initCwd()
    {
        File cwd = null;
        if (System.getProperty("splus.client.mode", "").equals("true")) {
            try {
                cwd = (new ServerFileSystemView()).getHomeDirectory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cwd = new File(getWorkDir());
        }
        SplusSystem.setCwd(cwd);
    }
    
    public static ResourceManager getResourceManager()
    {
        return g_resourceManager;
    }

    /**
     * Default flags: no printed output and no expression echo, but results, errors and warnings
     * are returned.
     */
    public static SplusDataResult eval(String cmd)
    {
        return eval(cmd, false, true, true, true, false);
    }

    /**
     * Only one evaluation may be in flight: a second concurrent call throws RuntimeException
     * instead of waiting. The command is wrapped in braces so several statements evaluate as one
     * block. Failures, including a missing session, come back as a result whose error text starts
     * with "MinerApp.eval error:". The busy flag is cleared in finally, so a throwing evaluation
     * still frees the next call.
     */
    public static SplusDataResult eval(String cmd, boolean Output, boolean Result, boolean Errors, boolean Warnings, boolean Expr)
    {
        String errorString = "unknown error";
        // Enforce one-at-a-time access to this method.
        synchronized (g_evalSync) {
            // The S-PLUS session does not do its own concurrency management, so this is an error.
            if (g_evalInProgress) {
                throw new RuntimeException("SplusUserApp.eval called while eval in progress");
            }
            g_evalInProgress = true;
        }
        try {
            if (getSession() == null) throw new Exception("Can't access S-PLUS session");
            return getSession().evalDataQuery("{" + cmd + "}", Output, Result, Errors, Warnings, Expr);
        } catch (Exception ex) {
            // Not printed here, the error is returned in the result.
            errorString = ex.getLocalizedMessage();
        } finally {
            g_evalInProgress = false;
        }
        return new SplusDataResult("", "MinerApp.eval error: " + errorString, cmd, new String[0]);
    }

    /**
     * Defines the parse test function and calls it on the escaped expression in one block, with
     * output-pane echo switched off around the call. Replies: "complete" for valid text, "partial"
     * when the error begins with the end-of-file message, otherwise the error text itself. If the
     * call fails, the initial error marker is returned; echo is switched back on afterwards.
     */
    public static String splusParseTest(String expression) {
        String result = "[Error in parse test]";
        String teststring =
            "{parseTestFunc <- function(str) {" +
            "  obj <- try(parse(textConnection(str)));" +
            "   if (class(obj) == 'Error') return(substring(unpaste(obj, sep='\n')[[1]], 40))" +
            "   else return('complete')" +
            "}; parseTestFunc('" +
            StringUtilities.escapeSpecialCharacters(expression) +
            "')" +
            "}";
        getMainFrame().getOutputHandler().setWriteToOutputPane(false);
        try {
            result = eval(teststring).getStringData()[0];
            // An error starting with the end-of-file message means the text ended before an
            // expression was complete, so it is reported as partial rather than as an error.
            if (result.startsWith("Unexpected end of file")) result = "partial";
        } catch (Exception e) {
            e.printStackTrace();
        }
        getMainFrame().getOutputHandler().setWriteToOutputPane(true);
        return result;
    }

    /**
     * Gets the indication whether the S-PLUS side of the S-PLUS Window should be hidden.
     * 
     * @return always <code>false</code>
     */
    public static boolean shouldSplusBeHidden() {
        return false;
    }

    /**
     * Checks whether the SFLicensed keyword ("sfl") is set in the GlobalOptions
     * to specify presence of an S-PLUS license.
     *
     * @return true if the SFLicensed keyword is set in GlobalOptions. 
     */
    public static boolean getSplusLicensedGlobalOptions() {
        // exit stores true here whenever a license was found, so the flag outlives the session.
        return getGlobalOptions().getBoolean("sfl", false);
    }

    /**
     * Set the SFLicensed keyword globally. It sets the property of SFLicensed=true.
     */
    public static void setSplusLicensedGlobalOptions() {
        getGlobalOptions().set("sfl", true);
    }


    /**
     * Reset the SFLicensed keyword globally.
     * It deletes the property of SFLicensed.
     */
    public static void resetSplusLicensedGlobalOptions() {
        getGlobalOptions().removeProperty( new String[] {"sfl"} );
    }


    /**
     * Exit the application.
     */
    public static void exit() {
        // A vetoed document close cancels the exit: window layout is still saved, but settings are
        // not written and the process keeps running. On success the license flag, explorer
        // libraries, recent files and settings tree are saved in that order, and help is shut
        // down. Headless runs skip all of this and exit straight away with the current return
        // code.
        boolean ok = true;
        if ( !isHeadless())
        {
            try {
                g_mainFrame.closeDocuments();
            } catch (PropertyVetoException e) {
                ok = false;
            }
            g_mainFrame.saveWindowInfo();
    
            if ( ok ) {
                try {
                    if ( MinerApp.isSplusLicensed() ) {
                        setSplusLicensedGlobalOptions();
                    }
    
                    g_mainFrame.getExplorerPane().save( getGlobalOptions() );
    
                    // Recent files must be put into the tree before storeAppSettings writes it to
                    // disk.
                    storeRecentlySavedFileList();
                    storeAppSettings();
                    if (g_helpManager != null) g_helpManager.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } // end if not headless
        if (ok) {
            System.exit(getReturnCode());
        }
    }
    
    /**
     * Save the standard output the app was started with.
     */  
    private static void setOriginalStandardOut(PrintStream outs) {
        g_originalStandardOut = outs;
    }
    
    /**
     * Returns the original standard output.
     */
    public static PrintStream getOriginalStandardOut() {
        return g_originalStandardOut;
    }

    /**
     * Closes any previous batch log quietly first; a null or empty path leaves batch logging off.
     * Output is buffered, so flushBatchLogfile must be called before the text is sure to reach the
     * file.
     */
    public static void setBatchLogfile(String logfilePath, boolean appendLog)
        throws FileNotFoundException
    {
        if (g_batchLogfileStream != null) {
            try { g_batchLogfileStream.close(); } catch (Exception ex) { }
            g_batchLogfileStream = null;
        }
        if ((logfilePath != null) && (logfilePath.length() > 0)) {
            g_batchLogfileStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(logfilePath), appendLog)));
        }
    }

    public static PrintStream getBatchLogfileStream()
    {
        return g_batchLogfileStream;
    }

    public static void flushBatchLogfile()
    {
        try { if (getBatchLogfileStream() != null) getBatchLogfileStream().flush(); } catch (Exception ex) { }
    }
    
    /**
     * If this is set true, the program returns an error code when it ends.
     */
    public static void setReturnError( boolean error ) {
        if (error) {
            g_returnCode = ERROR_CODE;
        }
    }
    
    /**
     * Returns the code the program ends with.
     */
    public static int getReturnCode() {
        return g_returnCode;
    }
    
    /**
     * Given a string to be used as a filename, redirect the app's
     * console outputs to the given file.
     */
    private static void startLogfile( String filename )
    {
        // System.out and System.err are both redirected to one auto-flushing stream, which
        // truncates the file. Outside Windows an external chmod limits the file to mode 640; a
        // failure there is reported and ignored. If the file cannot be opened, output stays on the
        // console.
        try {
            PrintStream outStr = new PrintStream(
                new FileOutputStream( new File( filename ) ), true );
            System.setOut( outStr );
            System.setErr( outStr );
            
            if (!g_isWindowsOS) {
                // If we're on UNIX or Mac, restrict the permissions of the logfile
                String[] chmodCmd = { "chmod", "640", filename };
                try {
                    Runtime.getRuntime().exec(chmodCmd);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.err.println("\n\nCan't set permissions on logfile.\n");
                }
            }
        } catch ( Exception e ) {
            System.out.println( "Error initializing logfile." );
            e.printStackTrace();
        }
    }

    /**
     * Get the active modeling view
     */
    public static WorksheetView getCurrentView()
    {
        // This is somewhat of a kludge, but the dialog needs to get the current view 
        // without passing it around all over the place.
        if (CollapsedNodeDialog.getView() != null)
        {
            // An open collapsed-node dialog's view takes precedence over the frame's current view,
            // so actions run inside the dialog act on the collapsed contents.
            return CollapsedNodeDialog.getView();
        }
        // Headless runs have no frame, so the view set by addWorksheet or setCurrentView is used.
        if (isHeadless()) {
            return g_bdView;
        } else {
            return g_mainFrame.getCurrentView();
        }
    }

    /**
     * Returns the current worksheet document
     *
     * @return the current WorksheetDocument
     */
    public static WorksheetDocument getCurrentDoc() {
        // This covers the case of CollapsedNodeDialog.
        if (CollapsedNodeDialog.getView() != null) {
            // Mirrors getCurrentView, so the current document and current view always come from
            // the same source.
            return CollapsedNodeDialog.getView().getDoc();
        }
        if (isHeadless()) {
            return g_bdDoc;
        } else {
            return g_mainFrame.getCurrentView().getDoc();
        }
    }

    /**
     * Headless, the new view simply becomes current; otherwise the frame adds a window for it.
     */
    public static void addWorksheet(WorksheetView view) {
        if (isHeadless()) {
            g_bdView = view;
        } else {
            getMainFrame().addWorksheet(view);
        }
    }

    public static void setCurrentView(WorksheetView view) {
        if (isHeadless()) {
            g_bdView = view;
        } else {
            getMainFrame().setCurrentView(view);
        }
    }

    /**
     * Sets the current worksheet document
     *
     * @param doc the current WorksheetDocument
     */
    public static void setCurrentDoc(WorksheetDocument doc) {
        // Only headless runs store the document; with a GUI the current document is always derived
        // from the current view.
        if (isHeadless()) {
            g_bdDoc = doc;
        }
    }

    /**
     * reset window location for newly opened worksheets
     */
    public static void resetNextWindowLocation() {
        g_winCount = 0;
    }

    /**
     * get location for newly opened worksheet
     *
     * @return the associated point
     */
    public static Point getNextWindowLocation() {
        // Offsets cycle through 0, 25, 50, 75 and 100 pixels on both axes, so the sixth window
        // since a reset is placed at (0, 0) again.
        int offset = (g_winCount % 5) * 25;
        g_winCount++;
        return new Point(offset, offset);
    }

    /**
     * get a window/view with a given worksheet ID
     *
     * @param id the worksheet ID
     * @return the WorksheetView associated with id
     */
    public static WorksheetView getViewWithID(String id) {
        // Scans the content components of every internal frame, from the last one back, expecting
        // WorksheetViews; a component of another type is printed and skipped. Returns null when no
        // document has that ID.
        JInternalFrame[] frames = g_mainFrame.getDesktop().getAllFrames();
        for (int i = 0; i < frames.length; i++)
            for (int j = frames[i].getContentPane().getComponentCount() - 1; j >= 0; j--) {
                try {
                    WorksheetView v = (WorksheetView) frames[i].getContentPane().getComponent(j);
                    WorksheetDocument d = v.getDoc();
                    if (!id.equals(d.getWorksheetID()))
                        continue;
                    return v;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return null;
    }

    /**
     * create a blank worksheet
     */
    public static void newWorksheet() {
        // A visible glass pane with a wait cursor and do-nothing listeners absorbs mouse and key
        // input while the worksheet is built. It is taken down and the cursor restored at the end.
        Component comp = g_mainFrame.getGlassPane();
        Cursor oldCursor = comp.getCursor();
        comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MouseAdapter ma = new MouseAdapter() {};
        KeyAdapter ka = new KeyAdapter() {};
        comp.addMouseListener(ma);
        comp.addKeyListener(ka);
        comp.setVisible(true);

        // The new document gets initial comments naming the user and today's date, formatted with
        // the full month name, day and year.
        WorksheetDocument doc = new WorksheetDocument(true);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat df = new SimpleDateFormat("MMMMMMMMM dd, yyyy");
            doc.setComments(CommentUtilities.createNewComments(document, getUserName(), df.format(now)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Blank worksheet properties are filled from the global options before the engine
        // connection starts.
        XTProps props = doc.getWorksheetProperties();
        WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(props, getGlobalOptions());
        doc.setWorksheetProperties(props);
        doc.initEngineConnection();
        addWorksheet(new WorksheetView(doc));
        updateFrameWindowMenu();
        AppAction.updateAllActions();
        // The engine worksheet is created once the view is current, since getCurrentWorksheetID
        // reads the current document.
        try {
            getCurrentWorksheetID();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Setup edits are not user changes, so the document is marked clean and its undo history
        // cleared.
        doc.setModified(false);
        doc.discardAllEdits();

        comp.removeMouseListener(ma);
        comp.removeKeyListener(ka);
        comp.setVisible(false);
        comp.setCursor(oldCursor);
    }

    /**
     * implement the about box
     */
    public static void showAboutBox() {
        new MinerAboutBox().show();
    }

    /**
     * edit the properties of the current workseet; used for pop menu on
     * worksheet
     */
    public static void editWorksheetProperties() {
        WorksheetView v = getCurrentView();
        if (v != null) {
            FilePropertiesDialog.getInstance().showFileProperties(v.getDoc());
        }
    }

    /**
     * open a worksheet; show file browse dialog then open the chosen file
     * on a separate thread
     */
    public static void openWorksheet() {

        // The chooser reopens until an existing file is picked or it is cancelled. The file is
        // then opened on its own thread, and the S-PLUS working directory moves to its folder so
        // the next chooser starts there.
        File curFile = null;
        boolean fileExists = false;

        // Create a file chooser starting in the current working directory.
        WideFileChooser chooser = new WideFileChooser(SplusSystem.getCwd(), SplusSystem.getServerFileHandler()
                .getServerFileSystemView());

        // Use the Worksheet file filter.
        chooser.addChoosableFileFilter(new WorksheetFileFilter());

        while (!fileExists) {
            int returnVal = chooser.showOpenDialog(getMainFrame());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                curFile = chooser.getSelectedFile();
                fileExists = curFile.exists();
                if (fileExists == false) {
                    AcceleratorOptionPane.showOKDialog(getMainFrame(), MinerApp.getText("MinerApp_msg_fileMustExist"));
                }
            } else {
                break;
            }
        }

        if (curFile != null && fileExists) {
            SplusSystem.setCwd(curFile.getParentFile());
            new OpenFileThread(curFile).start();
        }
    }

    private static class OpenFileThread extends Thread {
        private File m_file = null;

        public OpenFileThread(File file) {
            m_file = file;
        }

        public void run() {
            openWorksheet(m_file);
        }
    }

    /**
     * open a worksheet with a given file
     *
     * @param file the file to open
     */
    public static void openWorksheet(File file) {
        openWorksheet(file, false);
    }

    /**
     * open a worksheet with a given file
     *
     * @param file the file to open
     * @param checkCommandLineParams whether to check for possibly command line
     *        params
     */
    public static void openWorksheet(File file, boolean checkCommandLineParams) {
        // A file that is already open is only brought to the front. Otherwise the view and its
        // frame are created first, the document is loaded into them and connected to the engine,
        // and node states are refreshed; a load that returns null disposes the frame. The glass
        // pane blocks input throughout.
        JInternalFrame[] frames = getMainFrame().getDesktop().getAllFrames();
        String absolutePath = file.getAbsolutePath();

        // Before actually opening the file, step through all open worksheets to
        // see if this one
        // is already loaded - if so, just activate that one
        for (int i = 0; i < frames.length; i++) {
            // Every internal frame is assumed to hold a WorksheetView as its first content
            // component.
            WorksheetView view = (WorksheetView) frames[i].getContentPane().getComponent(0);
            if (view.getDoc().getLocation().equals(absolutePath)) {
                // Activate that internal frame
                getMainFrame().getDesktop().getDesktopManager().activateFrame(frames[i]);
                AppAction.updateAllActions();
                return;
            }
        }

        Component comp = g_mainFrame.getGlassPane();
        Cursor oldCursor = comp.getCursor();
        comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MouseAdapter ma = new MouseAdapter() {};
        KeyAdapter ka = new KeyAdapter() {};
        comp.addMouseListener(ma);
        comp.addKeyListener(ka);
        comp.setVisible(true);

        String prevStatus = g_mainFrame.getStatusText(); // save the existing
        // status text

        // THINK - opening of non-worksheets?
        // THINK - improved exception handling
        g_mainFrame.setStatusText(getText("MinerFrame_statusbar_opening") + "  " + absolutePath);

        // Have the working directory set before attempting to open the file
        SplusSystem.setCwd(file);
        // The frame exists before the document loads so the load has a window; it is discarded if
        // loading fails.
        WorksheetView view = new WorksheetView();
        JInternalFrame frame = getMainFrame().addWorksheet(view);

        WorksheetDocument doc = WorksheetDocument.open(file);
        // Command-line parameters apply only when asked, which main does for worksheets named on
        // the command line.
        if (doc != null && checkCommandLineParams)
            applyCommandLineParameters(doc);

        boolean worksheetPropsChanged = false;
        if (doc == null) {
            frame.dispose();
        } else {
            // Blank property values are filled from the global options on a copy; only if that
            // changes anything is the document updated and later flagged modified.
            XTProps props = (XTProps) (doc.getWorksheetProperties().copy());
            WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(props, getGlobalOptions());
            if (!props.equals(doc.getWorksheetProperties())) {
                doc.setWorksheetProperties(props);
                worksheetPropsChanged = true;
            }

            view.setDocument(doc);
            view.updateTitle();

            // The recent list and window menu are refreshed before the engine connection, so they
            // reflect the open even if the engine step fails.
            addFileToRecentlySavedList(doc.getLocation());
            updateFrameWindowMenu();

            // Now update all of the nodes appropriate to the type of summary
            // setting.
            try {
                // Connect, push the network, then ask the engine for every node's state with deep
                // mode off, restoring the previous deep mode afterwards. Any failure here is
                // printed, and the worksheet stays open.
                doc.initEngineConnection();
                saveGuiNetworkToEngine(doc);

                g_mainFrame.setStatusText(getText("MinerFrame_statusbar_update_node_state"));
                boolean prevDeep = ActivityNodeState.isDeepMode();
                ActivityNodeState.setDeepMode(false);
                updateAllNodes(doc);
                ActivityNodeState.setDeepMode(prevDeep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        g_mainFrame.setStatusText(prevStatus); // return to previous status text

        // The document stays marked as modified only if the worksheet
        // properties were changed while opening it.
        if (doc != null) {
            // Loading itself does not count as a change; only filled-in worksheet properties leave
            // the document modified.
            if (worksheetPropsChanged)
                doc.setModified(true);
            else
                doc.setModified(false);
        }
        try {
            // Creates the engine worksheet for the now-current document if it has none yet.
            getCurrentWorksheetID();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        comp.removeMouseListener(ma);
        comp.removeKeyListener(ka);
        comp.setVisible(false);
        comp.setCursor(oldCursor);
        AppAction.updateAllActions();
    }

    /**
     * Refreshes node states from the engine for one document behind the blocking glass pane, then
     * shows the given status text. justValid limits the refresh to nodes that the engine reports
     * valid.
     */
    private static class ValidateThread extends Thread {
        private WorksheetDocument g_doc = null;
        private boolean g_justValid = false;
        private String g_endStatus = null;
        private boolean g_deep = false;

        public ValidateThread(WorksheetDocument doc, boolean justValid, boolean deep, String endStatus) {
            g_justValid = justValid;
            g_endStatus = endStatus;
            g_deep = deep;
            g_doc = doc;
        }

        public void run() {
            Component comp = g_mainFrame.getGlassPane();
            Cursor oldCursor = comp.getCursor();
            comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MouseAdapter ma = new MouseAdapter() {};
            KeyAdapter ka = new KeyAdapter() {};
            comp.addMouseListener(ma);
            comp.addKeyListener(ka);
            comp.setVisible(true);

            getMainFrame().setStatusText(getText("MinerFrame_statusbar_update_node_state"));

            boolean prevDeep = ActivityNodeState.isDeepMode();
            ActivityNodeState.setDeepMode(g_deep);
            try {
                updateNodeStatesFromEngine(g_doc, g_justValid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ActivityNodeState.setDeepMode(prevDeep);

            getMainFrame().setStatusText(g_endStatus);

            comp.removeMouseListener(ma);
            comp.removeKeyListener(ka);
            comp.setCursor(oldCursor);
            comp.setVisible(false);
        }
    }

    /**
     * Runs doInvalidateNode for the current selection behind the blocking glass pane; the
     * invalidate action starts it so the engine calls run off the thread that delivered the
     * action.
     */
    private static class InvalidateThread extends Thread {
        private String g_endStatus = null;

        public InvalidateThread(String endStatus) {
            g_endStatus = endStatus;
        }

        public void run() {
            Component comp = g_mainFrame.getGlassPane();
            Cursor oldCursor = comp.getCursor();
            comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MouseAdapter ma = new MouseAdapter() {};
            KeyAdapter ka = new KeyAdapter() {};
            comp.addMouseListener(ma);
            comp.addKeyListener(ka);
            comp.setVisible(true);

            getMainFrame().setStatusText(getText("MinerFrame_statusbar_invalidate_nodes"));
            try {
                doInvalidateNode();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            getMainFrame().setStatusText(g_endStatus);
            comp.removeMouseListener(ma);
            comp.removeKeyListener(ka);
            comp.setCursor(oldCursor);
            comp.setVisible(false);
        }
    }

    /**
     * Same pattern for clearing or reporting the data caches of the selected nodes; the delete
     * flag picks which of the two happens.
     */
    private static class DeleteOrDisplayNodeCacheThread extends Thread {
        private String g_endStatus = null;
        private boolean g_delete = false;

        public DeleteOrDisplayNodeCacheThread(String endStatus, boolean delete) {
            g_endStatus = endStatus;
            g_delete = delete;
        }

        public void run() {
            Component comp = g_mainFrame.getGlassPane();
            Cursor oldCursor = comp.getCursor();
            comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MouseAdapter ma = new MouseAdapter() {};
            KeyAdapter ka = new KeyAdapter() {};
            comp.addMouseListener(ma);
            comp.addKeyListener(ka);
            comp.setVisible(true);

            getMainFrame().setStatusText(getText("MinerFrame_statusbar_delete_nodes"));
            try {
                doDeleteOrDisplayNodeCache(g_delete);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            getMainFrame().setStatusText(g_endStatus);
            comp.removeMouseListener(ma);
            comp.removeKeyListener(ka);
            comp.setCursor(oldCursor);
            comp.setVisible(false);
        }
    }

    /**
     * implement close on current worksheet window
     */
    public static void closeWorksheet() {
        // Closing goes through the internal frame, so frame listeners may veto it; a veto or other
        // failure is printed.
        if (getCurrentView() != null) {
            JInternalFrame frame = getCurrentView().getInternalFrame();
            if (frame != null) {
                try {
                    frame.setClosed(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * implement save of current worksheet
     */
    public static void saveWorksheet() {
        // Saves in place, then moves the file to the top of the recent list and refreshes the
        // window menu and the save action; the status bar returns to its earlier text.
        if (getCurrentView() != null) {
            WorksheetDocument doc = getCurrentDoc();
            String prevStatus = g_mainFrame.getStatusText();
            g_mainFrame.setStatusText(getText("MinerFrame_statusbar_saving") + " " + doc.getName());

            doc.save();

            // TODO - if it failed?!?
            addFileToRecentlySavedList(doc.getLocation());
            updateFrameWindowMenu();
            g_FileSaveAction.updateEnabled();

            g_mainFrame.setStatusText(prevStatus);
        }
    }

    /**
     * implement save as of current worksheet
     */
    public static void saveAsWorksheet() {
        // Comparing the location before and after is the only signal of what happened; an
        // unchanged location skips the recent-list update.
        if (getCurrentView() != null) {
            WorksheetDocument doc = getCurrentView().getDoc();
            String oldLocation = doc.getLocation();
            doc.saveAs();

            // If the file dialog box was cancelled, the location is unchanged
            String newLocation = doc.getLocation();
            if (oldLocation.equals(newLocation))
                return;

            addFileToRecentlySavedList(doc.getLocation());
            updateFrameWindowMenu();
            g_FileSaveAction.updateEnabled();
        }
    }

    /**
     * Prints the given job with the shared attribute set on its own thread, so the caller is not
     * held while the job prints.
     */
    public static class GenericPrintThread extends Thread {
        private final PrinterJob j;

        public GenericPrintThread(PrinterJob job) {
            j = job;
        }

        public void run() {
            try {
                j.print(getPrintAttributeSet());
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * implement Print Preview
     */

    public static void printPreviewWorksheet() {
        // Preview construction runs on its own thread, with a wait cursor on the main frame while
        // it lasts.
        Thread runner = new Thread() {
            public void run() {
                getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new PrintPreview(getCurrentView());
                getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };
        runner.start();
    }

    /**
     * Each selected node is copied through one shared copy map, moved into a fresh empty document
     * so it no longer belongs to the worksheet, given the original's display text as its label,
     * and added to the user library. Links and other objects are skipped.
     */
    public static void copySelToUserLibrary() {
        ExplorerPane explorerPane = g_mainFrame.getExplorerPane();
        JGoSelection sel = MinerApp.getCurrentView().getSelection();
        JGoListPosition pos = sel.getFirstObjectPos();
        JGoCopyMap cMap = new JGoCopyMap();
        JGoObject obj;
        while (pos != null) {
            obj = sel.getObjectAtPos(pos);
            pos = sel.getNextObjectPos(pos);
            if (obj instanceof BaseNodeArea) {
                BaseNodeArea node = (BaseNodeArea) obj.copyObject(cMap);
                node.forceOwnershipChange(null, new WorksheetDocument());
                node.getLabel().setText(obj.toString());
                explorerPane.copySelToUserLibrary(node);
            }
        }
    }

    /**
     * Runs on its own thread behind the blocking glass pane, using only the first selected object.
     * If it is an activity node with a predictable model, a predict node built from that model is
     * placed at one of its spots, and the node and its prediction link are added in one undoable
     * "Add Node" transaction. Otherwise an information dialog explains the requirement.
     */
    public static void createPredictorNode() {
        Thread cp = new Thread() {

            public void run() {
                Component comp = g_mainFrame.getGlassPane();
                Cursor oldCursor = comp.getCursor();
                comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                MouseAdapter ma = new MouseAdapter() {};
                KeyAdapter ka = new KeyAdapter() {};
                comp.addMouseListener(ma);
                comp.addKeyListener(ka);
                comp.setVisible(true);

                String origText = getMainFrame().getStatusText();
                getMainFrame().setStatusText(getText("MinerFrame_statusbar_create_predict_node"));
                PredictNodeModel newPredictModel = null;
                ActivityNodeArea newNodeArea = null;
                PredictableNodeModel pnModel = null;
                WorksheetView view = getCurrentView();
                JGoSelection selection = view.getSelection();
                JGoListPosition pos = selection.getFirstObjectPos();
                JGoObject obj = selection.getObjectAtPos(pos);
                if (obj instanceof ActivityNodeArea
                        && ((ActivityNodeArea) obj).getNodeModel() instanceof PredictableNodeModel) {
                    pnModel = (PredictableNodeModel) ((ActivityNodeArea) obj).getNodeModel();

                    newPredictModel = new PredictNodeModel(pnModel);
                    newNodeArea = new ActivityNodeArea();
                    newNodeArea.initialize(newPredictModel);
                    Point iPoint = obj.getSpotLocation(7);
                    view.copyFromExplorerPane(newNodeArea, iPoint);

                    WorksheetDocument doc = view.getDoc();
                    doc.startTransaction();
                    doc.addObjectAtTail(newNodeArea);
                    selection.selectObject(newNodeArea);

                    PredictorLink.newPredictionLink(pnModel.getID(), newPredictModel.getID(), doc);

                    // Marking the network dirty makes the next push send the new node and link to
                    // the engine.
                    doc.setEngineNetworkDirty();
                    doc.endTransaction("Add Node");

                    // Garbage collection cleanup...
                    pnModel = null;
                    System.gc();

                } else {
                    AcceleratorOptionPane.showOKDialog(g_mainFrame, getText("MinerApp_msg_createPredictorAvailableForModelComponents"), getText("MinerApp_msg_createPredictorNotAvailable"), JOptionPane.INFORMATION_MESSAGE);
                }
                // Garbage collection cleanup...
                newPredictModel = null;
                newNodeArea = null;
                selection = null;
                pnModel = null;
                view = null;
                pos = null;
                obj = null;
                System.gc();
                getMainFrame().setStatusText(origText);
                comp.removeMouseListener(ma);
                comp.removeKeyListener(ka);
                comp.setCursor(oldCursor);
                comp.setVisible(false);
            }
        };
        cp.start();
        cp = null;
    }

    /**
     * Uses only the first selected object, which must be an activity node whose model generates
     * column filters. A filter node model is built from the columns that model wants excluded and
     * from its first input's metadata; a null model adds nothing, and errors are printed.
     */
    public static void createFilterColumnsNode() {
        String[] colNames = null;
        ActivityNodeArea newNodeArea = null;
        ActivityNodeModel model;
        WorksheetView view = getCurrentView();
        JGoSelection selection = view.getSelection();
        JGoListPosition pos = selection.getFirstObjectPos();
        JGoObject obj = selection.getObjectAtPos(pos);
        if (obj instanceof ActivityNodeArea
                && ((ActivityNodeArea) obj).getNodeModel() instanceof ColumnFilterGenerator) {
            model = ((ActivityNodeArea) obj).getNodeModel();
            colNames = ((ColumnFilterGenerator) model).getFilterColumnsToExclude();

            try {
                model = ColumnFilterTools.createNodeModel(colNames, model.getInputMetaData(0));
                if (model != null) {
                    newNodeArea = new ActivityNodeArea();
                    newNodeArea.initialize(model);
                    Point iPoint = obj.getSpotLocation(7);
                    view.copyFromExplorerPane(newNodeArea, iPoint);
                    view.getDoc().addObjectAtTail(newNodeArea);
                    selection.selectObject(newNodeArea);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AcceleratorOptionPane.showOKDialog(g_mainFrame, getText("MinerApp_msg_createFilterAvailableForSelectedComponents"), getText("MinerApp_msg_createFilterNotAvailable"), JOptionPane.INFORMATION_MESSAGE);
        }

        newNodeArea = null;
        selection = null;
        colNames = null;
        view = null;
        pos = null;
        obj = null;
        System.gc();
    }

    /**
     * Add a child node to a given view, with the new instance being placed
     * next to the parent instance if the parent is found
     *
     * @param newNodeArea the node to add
     * @param worksheetID the ID of the worksheet to add it to
     * @param parentID the ID of the parent node
     */
    public static void addChildNodeToView(ActivityNodeArea newNodeArea, String worksheetID, int parentID) {
        // The child is placed at a spot of the parent when the parent ID is found in the document,
        // otherwise at the view's default paste position, and it then becomes the selection.
        WorksheetView view = getViewWithID(worksheetID);
        WorksheetDocument doc = view.getDoc();
        JGoSelection selection = view.getSelection();

        // findNodeByID gives null for an unknown parent, which the else branch below handles.
        JGoObject obj = doc.findNodeByID(parentID);

        if (obj != null) {
            Point iPoint = obj.getSpotLocation(7);
            view.copyFromExplorerPane(newNodeArea, iPoint);
        } else {
            view.copyFromExplorerPane(newNodeArea);
        }
        view.getDoc().addObjectAtTail(newNodeArea);
        selection.selectObject(newNodeArea);

    }

    /**
     * Edits the comments of the first selected activity node or, for any other node area, treats
     * it as a collapsed node; with no node selected it edits the worksheet's own comments. A null
     * result means the edit was cancelled. The document is marked modified only if the comments
     * differ as XML trees, or none existed before.
     */
    public static void editComments() {
        try {
            BaseNodeArea area = getCurrentSelectedBaseNodeArea();
            Element existComments = null;
            if (area != null) {

                if (area instanceof ActivityNodeArea) {
                    // For activity nodes
                    existComments = ((ActivityNodeArea) area).getNodeModel().getComments();
                    Element newComments = CommentUtilities.editComments(existComments,
                        ((ActivityNodeArea) area).getNodeModel().getLabelText());
                    if (newComments != null) {
                        ((ActivityNodeArea) area).getNodeModel().setComments(newComments);
                        // Set the document as modified if the comments have changed.
                        if (existComments == null
                            || !new XMLTree(existComments).equals(new XMLTree(newComments)))
                        {
                            getCurrentDoc().setModified(true);
                        }
                    }
                } else {
                    existComments = ((CollapsedNodeArea) area).getComments();
                    Element newComments = CommentUtilities.editComments(existComments,
                        area.toString());
                    if (newComments != null) {
                        ((CollapsedNodeArea) area).setComments(newComments);
                        // Set the document as modified if the comments have changed.
                        if (existComments == null
                            || !new XMLTree(existComments).equals(new XMLTree(newComments)))
                        {
                            getCurrentDoc().setModified(true);
                        }
                    }
                }
            } else {
                WorksheetDocument doc = getCurrentDoc();
                existComments = doc.getComments();
                Element newComments = CommentUtilities.editComments(existComments, doc.getName());
                if (newComments != null) {
                    doc.setComments(newComments);
                    // Set the document as modified if the comments have changed.
                    if (existComments == null
                        || !new XMLTree(existComments).equals(new XMLTree(newComments)))
                    {
                        getCurrentDoc().setModified(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layered layout runs inside one transaction, so a single undo reverses it.
     */
    public static void autoLayoutAction() {
        WorksheetDocument doc = getCurrentDoc();
        doc.startTransaction();
        JGoLayeredDigraphAutoLayout l = new JGoLayeredDigraphAutoLayout(doc, 30, 30, 3, 1, 2, 1, 4, 1);
        l.performLayout();
        doc.endTransaction("Auto Layout");
    }

    public static void expandExpAction() {
        ExplorerPane ep = getMainFrame().getExplorerPane();
        ep.expandJTree();
    }

    public static void collapseExpAction() {
        ExplorerPane ep = getMainFrame().getExplorerPane();
        ep.collapseJTree();
    }

    /**
     * For every selected activity node, and every node inside a selected collapsed node, a node
     * that is at least computed is invalidated on the engine and set back to configured. Nodes
     * below computed are left as they are.
     */
    public static void doInvalidateNode() {
        ActivityNodeState conf = ActivityNodeConfigured.instance();
        ActivityNodeState comp = ActivityNodeComputed.instance();

        WorksheetDocument doc = getCurrentDoc();
        String worksheetID = doc.getWorksheetID();

        JGoSelection sel = getCurrentView().getSelection();
        JGoListPosition pos = sel.getFirstObjectPos();
        while (pos != null) {
            Object obj = sel.getObjectAtPos(pos);
            pos = sel.getNextObjectPos(pos);

            Vector nodes = new Vector();
            if (obj instanceof ActivityNodeArea) {
                nodes.add(obj);
            } else if (obj instanceof CollapsedNodeArea) {
                ((CollapsedNodeArea) obj).getContainedNodes(nodes);
            }

            for (int i = 0; i < nodes.size(); ++i) {
                ActivityNodeArea area = (ActivityNodeArea) nodes.get(i);
                String nodeID = Integer.toString(area.getID());
                ActivityNodeModel mod = area.getNodeModel();
                ActivityNodeState state = mod.getState();
                if (state.isPresentStateAtLeastAsAdvancedAsTestState(comp)) {
                    // Without an engine worksheet ID only the GUI state is reset.
                    if (worksheetID.length() > 0) {
                        GuiMessageHandler.sendMessageToEngine(worksheetID, "", "invalidateNode", new Object[] {nodeID});
                    }
                    mod.setState(conf);
                }
            }
        }
        AppAction.updateAllActions();
    }

    public static void invalidateNode(String nodeID) {
        invalidateNode(getCurrentDoc(), nodeID);
    }

    /**
     * nodeID must be a decimal ID; a node that is not found returns early without refreshing the
     * actions. A computed node is invalidated on the engine when the worksheet exists there, and
     * dropped to configured.
     */
    public static void invalidateNode(WorksheetDocument doc, String nodeID) {
        ActivityNodeArea area = (ActivityNodeArea) doc.findNodeByID(Integer.parseInt(nodeID));
        if (area == null) {
            return;
        }

        ActivityNodeModel mod = area.getNodeModel();
        boolean valid = mod.getState().isPresentStateAtLeastAsAdvancedAsTestState(
            ActivityNodeComputed.instance());
        if (valid) {
            String worksheetID = doc.getWorksheetID();
            if (!worksheetID.equals("")) {
                GuiMessageHandler.sendMessageToEngine(worksheetID, "", "invalidateNode", new Object[] {nodeID});
            }
            mod.setState(ActivityNodeConfigured.instance());
        }
        AppAction.updateAllActions();
    }

    /**
     * Collects the top-level selected activity nodes that are at least computed, sends them to the
     * engine in one message, and when deleting re-fires each node's state. Nodes inside collapsed
     * nodes are not included, and nothing is sent when the worksheet has no engine ID or no node
     * qualifies.
     */
    public static void doDeleteOrDisplayNodeCache(boolean delete) {
        JGoSelection sel = getCurrentView().getSelection();
        JGoListPosition pos = sel.getFirstObjectPos();

        Vector nodes = new Vector();
        Vector areas = new Vector();

        while (pos != null) {
            Object obj = sel.getObjectAtPos(pos);
            pos = sel.getNextObjectPos(pos);

            if (!(obj instanceof ActivityNodeArea)) {
                continue;
            }

            ActivityNodeArea area = (ActivityNodeArea) obj;
            int nodeIDInt = area.getID();
            String nodeID = Integer.toString(nodeIDInt);

            boolean valid = area.getNodeModel().getState().isPresentStateAtLeastAsAdvancedAsTestState(
                ActivityNodeComputed.instance());
            if (valid) {
                nodes.add(nodeID);
                areas.add(area);
            }
        }
        WorksheetDocument doc = getCurrentDoc();
        String worksheetID = doc.getWorksheetID();

        if (!worksheetID.equals("") && nodes.size() > 0) {
            String method;
            if (delete) {
                method = "clearNodeDataCaches";
            } else {
                method = "displayNodeCacheInfo";
            }
            GuiMessageHandler.sendMessageToEngine(worksheetID, "", method, new Object[] {nodes});
            for (int i = 0; delete && i < areas.size(); ++i) {
                // Re-fire the current state so the node's view image is refreshed
                ActivityNodeArea area = (ActivityNodeArea) areas.get(i);
                area.stateChanged(new ChangeEvent(area.getNodeModel().getState()));
            }
        }
        AppAction.updateAllActions();
    }

    /**
     * An empty ID list tells runToNode to run every node.
     */
    public static void doRun() {
        runToNode(new String[0]);
    }

    /**
     * Gathers the IDs of the selected activity nodes, expanding collapsed nodes into their
     * contents, and runs up to them; an empty result shows a warning instead.
     */
    public static void doRunToHere() {
        JGoSelection sel = getCurrentView().getSelection();
        JGoListPosition pos = sel.getFirstObjectPos();

        Vector nodes = new Vector();
        while (pos != null) {
            JGoObject obj = sel.getObjectAtPos(pos);
            pos = sel.getNextObjectPos(pos);
            if (obj instanceof ActivityNodeArea) {
                nodes.add(obj);
            } else if (obj instanceof CollapsedNodeArea) {
                ((CollapsedNodeArea) obj).getContainedNodes(nodes);
            }
        }

        String[] idList = new String[nodes.size()];
        for (int i = 0; i < idList.length; ++i) {
            idList[i] = Integer.toString(((ActivityNodeArea) nodes.get(i)).getID());
        }

        if (idList.length != 0) {
            runToNode(idList);
        } else {
            AcceleratorOptionPane.showOKDialog(g_mainFrame, getText("MinerApp_msg_runToHereAvailableforActivityComponents"),
                getText("MinerApp_msg_runToHereNotAvailable"), JOptionPane.WARNING_MESSAGE);
        }
    }

    public static void runToNode(final String[] id) {
        runToNode(id, true);
    }

    /**
     * The run happens on its own thread. The network is pushed and the targets chosen: every flat
     * node, or the engine's ordered list for the given IDs. They are optionally split by state
     * into runnable and unrunnable, and sent in one runToHere request. The thread then polls
     * isRunning once a second, forwarding stop requests as interrupts, and afterwards refreshes
     * valid nodes and may open viewers. Errors appear in a dialog, and finally clears the run
     * flags.
     */
    public static void runToNode(final String[] id, final boolean checkUnrunnable) {
        Thread runThread = new Thread(
            new Runnable() {
                public void run() {
                    try {
                        g_mainFrame.setStatusText(getText("MinerFrame_statusbar_running"));
                        g_isRunning = true;
                        g_stopRequested = false;
                        AppAction.updateAllActions();

                        WorksheetDocument doc = getCurrentDoc();
                        // The document is taken once when the thread starts, and the network
                        // pushed and searched below is that document's.
                        String worksheetID = getCurrentWorksheetID(doc);

                        // send the network to the engine, then get all nodes of the doc
                        saveGuiNetworkToEngine(doc);
                        XTNetwork net = doc.getXTNetwork();
                        List allNodeIDs = net.getFlatNodes();

                        Vector runnableNodeIDs = new Vector();
                        Vector unRunnableNodeIDs = new Vector();

                        List runToNodes = null;

                        // first ask the engine to find out which nodes need to be run to here:
                        // then create vector of runnable ids and unrunable ids

                        // if the id.length is larger than 0 we only want to run some of them
                        if (id.length == 0) {
                            // running everything - fill run nodes w/ allnodeids
                            runToNodes = new Vector(allNodeIDs);
                        } else {
                            runToNodes = new Vector();
                            for (int i = 0; i < id.length; i++) {
                                runToNodes.add(id[i]);
                            }
                            // The engine returns the requested IDs ordered for execution as a
                            // List; anything else aborts the run.
                            Object sortedNodesObj = GuiMessageHandler.sendMessageToEngine(worksheetID,
                                null, "getSortedRunNodesFromVector", new Object[] {runToNodes});
                            if (sortedNodesObj == null || !(sortedNodesObj instanceof List)) {
                                throw new Exception("bad sorted nodes from engine");
                            }
                            runToNodes = (List) sortedNodesObj;
                        }

                        // break up the sorted list into runnable and not runnable,
                        // checking the state of the nodes in the doc
                        if (checkUnrunnable) {
                            // With checking on, a node counts as runnable when its GUI state is at
                            // least configured; both lists go to the engine in the same request.
                            Iterator nodeIter = runToNodes.iterator();
                            while (nodeIter.hasNext()) {
                                String nodeID = (String) nodeIter.next();
                                int nodeIDInt = Integer.parseInt(nodeID);
                                ActivityNodeModel mod = ((ActivityNodeArea) doc.findFlatNodeByID(nodeIDInt))
                                    .getNodeModel();
                                if (mod.getState().isPresentStateAtLeastAsAdvancedAsTestState(
                                    ActivityNodeConfigured.instance()))
                                {
                                    runnableNodeIDs.add(nodeID);
                                } else {
                                    unRunnableNodeIDs.add(nodeID);
                                }
                            }
                        } else {
                            // Without checking, all targets go to the engine as runnable and the
                            // unrunnable list stays empty.
                            runnableNodeIDs.addAll(runToNodes);
                        }

                        Object obj = GuiMessageHandler.sendMessageToEngine(worksheetID,
                            "",
                            "runToHere",
                            new Object[] {runnableNodeIDs, unRunnableNodeIDs});

                        if (obj instanceof Exception) {
                            throw new Exception("error sending runToHere to engine: " + obj);
                        }
                        // Poll the engine until it stops running
                        while (true) {
                            // The 'stop' capability re-sends interrupt to the engine.
                            if (g_stopRequested) {
                                // A stop request becomes one engine interrupt and is then cleared,
                                // so pressing stop again sends another.
                                obj = GuiMessageHandler.sendMessageToEngine(worksheetID, "", "interrupt", new Object[] {});
                                g_stopRequested = false;
                            }

                            obj = GuiMessageHandler.sendMessageToEngine(worksheetID, "", "isRunning", new Object[] {});
                            if (obj == null || obj instanceof Exception) {
                                throw new Exception("error sending isRunning to engine: " + obj);
                            }

                            // A reply that is not a Boolean fails the cast, and the resulting
                            // error ends the run with a dialog.
                            Boolean bVal = (Boolean) obj;
                            if (!bVal.booleanValue()) {
                                break;
                            }

                            // With a one-second poll, a stop request reaches the engine on the
                            // next pass of this loop.
                            Thread.sleep(1000);
                        }
                        g_mainFrame.setStatusText(getText("MinerFrame_statusbar_update_node_state"));
                        updateAllValidNodes();
                        // With the runToHereShowViewer option on, each requested node that the
                        // engine reports valid opens its viewer.
                        if (id.length != 0
                            && getGlobalOptions().getBoolean("runToHereShowViewer", false))
                        {
                            for (int i = 0; i < id.length; i++) {
                                obj = GuiMessageHandler.sendMessageToEngine(worksheetID, "", "isValid", new Object[] {id[i]});
                                if ((obj != null) && obj instanceof Boolean && ((Boolean) obj).booleanValue()) {
                                    int numeric_id = Integer.parseInt(id[i]);

                                    ActivityNodeArea area = (ActivityNodeArea) doc.findFlatNodeByID(numeric_id);
                                    ActivityNodeModel mod = (area != null ? area.getNodeModel() : null);

                                    if (mod != null) {
                                        mod.showView(getMainFrame());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AcceleratorOptionPane.showOKDialog(getMainFrame(), e.toString(),
                            getText("MinerApp_msg_runError"), JOptionPane.ERROR_MESSAGE);
                    } finally {
                        // done running: reset state and update AppActions
                        g_mainFrame.setStatusText(getText("MinerFrame_statusbar_ready"));
                        g_mainFrame.setProgressDone(0);
                        g_isRunning = false;
                        g_stopRequested = false;
                        // executionEnded runs after g_isRunning is false, so the state changes it
                        // replays are not queued again by nodeStateChanged.
                        executionEnded();
                        AppAction.updateAllActions();
                    }
                }
            }
        );
        runThread.start();
    }

    /**
     * Engine-side check during runs: without a GUI every node is runnable. Otherwise the node's
     * GUI state must be at least configured, and any lookup or parse failure answers false.
     */
    public static boolean runNetworkIsNodeRunnable(String nodeID) {
        // if running without GUI -> all nodes should be runnable
        if (!isInteractive()) {
            return true;
        }

        try {
            WorksheetDocument doc = getCurrentDoc();
            int nodeIDInt = Integer.parseInt(nodeID);
            ActivityNodeModel mod = ((ActivityNodeArea) doc.findFlatNodeByID(nodeIDInt)).getNodeModel();
            return mod.getState().isPresentStateAtLeastAsAdvancedAsTestState(
                ActivityNodeConfigured.instance());
        } catch (Exception ex) {
            return false;
        }
    }

    // marks a node executed by the engine as computed
    public static void runNetworkNodeExecuted(String nodeID) {
        // Called for each node the engine finishes. The flag around setComputed keeps
        // nodeStateChanged from queueing this change. A missing view or document is ignored, and
        // an unknown node is logged.
        try {
            WorksheetView view = getCurrentView();
            if (view == null) {
                return;
            }
            WorksheetDocument doc = view.getDoc();
            if (doc == null) {
                return;
            }
            int nodeIDInt = Integer.parseInt(nodeID);
            ActivityNodeArea nodeArea = (ActivityNodeArea) doc.findFlatNodeByID(nodeIDInt);
            if (nodeArea == null) {
                throw new Exception("node not found: " + nodeIDInt);
            }

            ActivityNodeModel mod = nodeArea.getNodeModel();
            g_engineChangingState = true;
            ActivityNodeState.setComputed(mod);
            g_engineChangingState = false;

        } catch (Exception ex) {
            println("MinerApp.runNetworkNodeExecuted exception: " + ex);
        }
    }

    // Marks the nodes the engine reports as valid as computed
    private static void updateAllValidNodes() {
        WorksheetView view = getCurrentView();
        if (view != null) {
            WorksheetDocument doc = view.getDoc();
            updateAllValidNodes(doc);
        }
    }

    private static void updateAllValidNodes(WorksheetDocument doc) {
        updateNodeStatesFromEngine(doc, true);
    }

    private static void updateAllNodes(WorksheetDocument doc) {
        updateNodeStatesFromEngine(doc, false);
    }

    /**
     * Pushes the network, fetches the engine's ordered node list and its valid nodes, then walks
     * the ordered list. Valid nodes are set computed and, unless justValidNodes is set, the rest
     * re-derive their own state. Nodes missing from the document are skipped. Deep mode is off
     * throughout and the status text is restored afterwards; failures are printed.
     */
    private static void updateNodeStatesFromEngine(WorksheetDocument doc, boolean justValidNodes) {
        String prevStatus = g_mainFrame.getStatusText();

        boolean prevDeep = ActivityNodeState.isDeepMode();
        ActivityNodeState.setDeepMode(false);

        try {
            saveGuiNetworkToEngine(doc);
            String worksheetID = getCurrentWorksheetID(doc);

            Object obj = GuiMessageHandler.sendMessageToEngine(worksheetID, null, "getSortedNodes", null);
            if (obj == null || !(obj instanceof List)) {
                throw new Exception("bad sorted nodes from engine");
            }
            List sortedNodes = (List) obj;

            obj = GuiMessageHandler.sendMessageToEngine(worksheetID, null, "getValidNodes", null);
            if (obj == null || !(obj instanceof List)) {
                throw new Exception("bad valid nodes from engine");
            }
            List validNodeList = (List) obj;
            // A set makes each membership test cheap while the ordered list drives the walk.
            Set validNodeSet = new HashSet(validNodeList);

            Iterator nodeIter = sortedNodes.iterator();
            while (nodeIter.hasNext()) {
                String nodeID = (String) nodeIter.next();
                boolean isValid = validNodeSet.contains(nodeID);
                if (justValidNodes && !isValid) {
                    continue;
                }
                int nodeIDInt = Integer.parseInt(nodeID);

                ActivityNodeArea nodeArea = (ActivityNodeArea) doc.findFlatNodeByID(nodeIDInt);
                if (nodeArea == null) {
                    continue;
                }
                ActivityNodeModel mod = nodeArea.getNodeModel();
                g_engineChangingState = true;
                // Non-valid nodes re-derive their state through changeState instead of being
                // forced to a fixed one.
                if (isValid) {
                    ActivityNodeState.setComputed(mod);
                } else {
                    mod.getState().changeState(mod);
                }
                g_engineChangingState = false;
                AppAction.updateAllActions();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ActivityNodeState.setDeepMode(prevDeep);
        g_mainFrame.setStatusText(prevStatus);
    }

    /**
     * During a run the stop flag is raised for the polling loop. In both branches the S-PLUS
     * session is interrupted when licensed, ignoring any error.
     */
    public static void doStop() {
        if (isRunning()) {
            g_mainFrame.setStatusText(getText("MinerFrame_statusbar_stop_requested"));
            g_stopRequested = true;
            if (isSplusLicensed()) {
                try {
                    g_splusSession.Interrupt();
                } catch (Exception exc) { }
            }
        } else {
            g_mainFrame.setStatusText(getText("MinerFrame_statusbar_stop_requested"));
            // call engine interrupt
            if (isSplusLicensed()) {
                try {
                    g_splusSession.Interrupt();
                } catch (Exception exc) { }
            }
        }
    }

    public static boolean isRunning() {
        return g_isRunning;
    }

    public static void appendToMessagePane(final String str) {
        g_mainFrame.appendToMessagePane(str);
    }

    /**
     * The page dialog runs on its own thread. A cancelled dialog returns null, which makes
     * getDefaultPageFormat rebuild the default page on its next call.
     */
    public static void showPrintSetupDialog() {
        Thread thrd = new Thread() {
            @Override
            public void run() {
                PrinterJob job = PrinterJob.getPrinterJob();
                setDefaultPageFormat(job.pageDialog(getPrintAttributeSet()));
                if (getMainFrame() != null) {
                    getCurrentView().requestFocusInWindow();
                }
            }
        };
        thrd.start();
    }

    public static void setPrintAttributeSet(HashPrintRequestAttributeSet as) {
        g_defaultPrintAttributeSet = as;
    }

    public static HashPrintRequestAttributeSet getPrintAttributeSet() {
        if (g_defaultPrintAttributeSet == null) {
            g_defaultPrintAttributeSet = new HashPrintRequestAttributeSet();
            g_defaultPrintAttributeSet.add(MediaSizeName.NA_LETTER);
        }
        return g_defaultPrintAttributeSet;
    }

    public static void setDefaultPageFormat(PageFormat pf) {
        g_defaultPageFormat = pf;
    }

    public static PageFormat getDefaultPageFormat() {
        if (g_defaultPageFormat == null) {
            g_defaultPageFormat = PrinterJob.getPrinterJob().defaultPage();
        }

        return g_defaultPageFormat;
    }

    /**
     * Creates every menu, toolbar and popup action. Each overrides actionPerformed and, where
     * availability depends on state, canAct; several overrides combine the base canAct with extra
     * checks. Must run before initPopupMenus and before the menu bar and toolbar builders, which
     * read these fields.
     */
    public static void initAppActions(){
            ///////////////////////////////////////
            // Create all actions for the menus //
            /////////////////////////////////////

            ///////////////////////////////////////////////////////
            // Create all actions for the File and Edit menus  ////
            /////////////////////////////////////////////////////


            //create the File-New action
            g_FileNewAction=new AppAction( getText("MinerApp_menu_item_new"), getIcon("new.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){newWorksheet();}

                @Override
                public boolean canAct(){return true;}
            };

            //create the File-Open action
            g_FileOpenAction=new AppAction( getText("MinerApp_menu_item_open"), getIcon("open.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){openWorksheet();}
                @Override
                public boolean canAct(){return true;}
            };

            //create the File-Close action
             g_FileCloseAction=new AppAction(getText("MinerApp_menu_item_close"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e) {closeWorksheet();}
            };


        // create the File-Save action
            g_FileSaveAction=new AppAction( getText("MinerApp_menu_item_save"), getIcon("save.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Saving an older worksheet asks for confirmation first; cancelling leaves the
                    // file untouched.
                    if (getView().getDoc().isPreVersion70())
                    {
                        // show warning that saving immediately changes the version
                        int option = AcceleratorOptionPane.showOKCancelDialog(getMainFrame(),
                                getText("WorksheetDocument_msg_savePre70Warning"),
                                getText("WorksheetDocument_msg_savePre70WarningTitle"),
                                JOptionPane.WARNING_MESSAGE);
                        if (option != JOptionPane.OK_OPTION)
                                return;
                    }

                    saveWorksheet();
                }
                // Save is offered only while the document has unsaved changes.
                @Override
                public boolean canAct() {return super.canAct() && getView().getDoc().isModified();}
            };

        // create the File-Save As action
            g_FileSaveAsAction=new AppAction( getText("MinerApp_menu_item_saveas"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){saveAsWorksheet();}
            };

        // create the File- Save As Jpeg action
            g_FileSaveAsJPEGAction=new AppAction( getText("MinerApp_menu_item_saveas_jpeg"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){saveAsJPEG(getCurrentView().getCanvas());}
            };

            g_CloseViewers=new AppAction( getText("MinerApp_menu_item_close_viewers"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){ModifiableViewerFrame.manageOpenFrames(this.toString());}
            };

            // create the File-Properties action
             g_FilePropertiesAction=new AppAction( getText("MinerApp_menu_item_properties"), getIcon("properties.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){editWorksheetProperties();}
            };

        // create the File-Print Preview action
            g_PrintPreviewAction=new AppAction( getText("MinerApp_menu_item_print_preview"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e) {printPreviewWorksheet();}
            };

            // create the File-Print Setup action
             g_PrintSetupAction=new AppAction(getText("MinerApp_menu_item_print_setup"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e) {showPrintSetupDialog();}
            };

        // create the File-Print action
             g_PrintAction=new AppAction( getText("MinerApp_menu_item_print"), getIcon("print.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().print();}
            };

            // create the File-Exit action
            g_ExitAction=new AppAction( getText("MinerApp_menu_item_exit"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){exit();}
                @Override
                public boolean canAct(){return true;}
            };

            // create the Edit-Cut action
            g_CutAction=new AppAction( getText("MinerApp_menu_item_cut"), getIcon("cut.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().cut();}
                // Cut and delete need a non-empty selection in a modifiable document; copy only
                // needs a selection.
                @Override
                public boolean canAct(){return super.canAct() && !getView().getSelection().isEmpty() && getView().getDoc().isModifiable();}
            };

            // create the Edit-Copy action
            g_CopyAction=new AppAction( getText("MinerApp_menu_item_copy"), getIcon("copy.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().copy();}
                @Override
                public boolean canAct(){return super.canAct() && !getView().getSelection().isEmpty();}
            };

            // create the Edit-Paste action
            g_PasteAction=new AppAction( getText("MinerApp_menu_item_paste"), getIcon("paste.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().paste();}
                @Override
                public boolean canAct(){return super.canAct() && getView().getDoc().isModifiable();}
            };

            // create the mouse driven paste action
            g_MouseDrivenPasteAction=new AppAction( getText("MinerApp_menu_item_paste"), getIcon("paste.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().mouseDrivenPaste();}
                @Override
                public boolean canAct(){return super.canAct() && getView().getDoc().isModifiable();}
            };

            // create the Edit-Delete action
            g_DeleteAction=new AppAction( getText("MinerApp_menu_item_delete"), getIcon("delete.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().deleteSelection();}
                @Override
                public boolean canAct(){return super.canAct() && !getView().getSelection().isEmpty() && getView().getDoc().isModifiable();}
            };

            // create the Edit-SelectAll action
            g_SelectAllAction=new AppAction( getText("MinerApp_menu_item_selectall"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().selectAll(); getView().grabFocus();}
            };


        // create the Edit-ClipWorksheet action
            g_clipWorksheetAction=new AppAction( getText("MinerApp_action_clipWorksheet"), getIcon("plain_gray.gif"))
            {
                // Clipping refreshes the view for node changes, then returns keyboard focus to it.
                @Override
                public void actionPerformed(ActionEvent e){getView().updateViewForNodeChanges(true); getView().grabFocus();}
            };

            // create the  manage libraries action
            g_manageLibrariesAction=new AppAction( getText("ExplorerPane_manageLibraries"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    LibraryManagerDialog dialog = new LibraryManagerDialog(getMainFrame().getExplorerPane());
                    dialog.show();
                }
                @Override
                public boolean canAct(){return true;}
            };
            // create the paste action
            g_libraryPasteAction=new AppAction( getText("ExplorerPane_paste"), getIcon("paste.gif"))
            {
                // Library paste, folder creation and revert are available only with a GUI and a
                // droppable target in the explorer.
                @Override
                public boolean canAct()
                {
                    if (isHeadless()) return false;
                    return getMainFrame().getExplorerPane().isDropable();
                }

                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().doPaste();
                }

            };

            // create the create new folder action
            g_createNewFolderAction=new AppAction( getText("ExplorerPane_createFolder"), getIcon("open.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().createNewFolder();
                }
                @Override
                public boolean canAct()
                {
                    if (isHeadless()) return false;
                    return getMainFrame().getExplorerPane().isDropable();
                }
            };

            // create the hide library action
            g_hideLibraryAction=new AppAction( getText("ExplorerPane_hideLibrary"), ExplorerPane.getPlainGrayIcon())
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().hideLibrary();
                }

                @Override
                public boolean canAct()
                {
                    // Checked before use, since availability may be queried before the frame or
                    // explorer exists.
                    if (getMainFrame()==null || getMainFrame().getExplorerPane()==null)
                        return false;
                    return getMainFrame().getExplorerPane().canHideLibrary();
                }


            };

            // create the library props action
            g_libraryPropertiesAction=new AppAction( getText("ExplorerPane_libraryProperties"), getIcon("properties.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().libraryProperties();
                }
                @Override
                public boolean canAct(){return true;}
            };

            // create the save library as action
            g_saveLibraryAsAction=new AppAction( getText("ExplorerPane_saveLibraryAs"), getIcon("save.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().saveLibraryAs();
                }

                @Override
                public boolean canAct(){return true;}
            };

            // create the revert library action
            g_revertLibraryAction=new AppAction( getText("ExplorerPane_revertLibrary"), ExplorerPane.getPlainGrayIcon())
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().revertLibrary();
                }
                @Override
                public boolean canAct(){
                    if (isHeadless()) return false;
                    return getMainFrame().getExplorerPane().isDropable();
                }
            };

            // create the create new library action
            g_createNewLibraryAction=new AppAction( getText("ExplorerPane_createNewLibrary"), getIcon("new.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().createNewLibrary();
                }
                @Override
                public boolean canAct(){return true;}
            };

             // create the Edit-Create-Link action
            g_CreateLink=new AppAction(getText("MinerApp_menu_item_create_new_link"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {

                    // Offers the document's possible link sources and targets in a dialog. When it
                    // is confirmed with both ports chosen, a transaction is started and the view
                    // creates the link between them.
                    WorksheetDocument doc = getView().getDoc();

                    // get the lists of nodes and models
                    Vector fromList = new Vector();
                    Vector toList = new Vector();
                    Vector fModelList = new Vector();
                    Vector tModelList = new Vector();

                    // the lists coming back hold the starting
                    // and ending points within the worksheet

                    doc.getAvailableNodes(true, fromList, fModelList);
                    doc.getAvailableNodes(false, toList, tModelList);

                    // fill up the dialog with the from and to lists of objects
                    CreateLinkDialog cld = new CreateLinkDialog(getMainFrame(),
                                                                fromList,
                                                                fModelList,
                                                                toList,
                                                                tModelList);
                    cld.show();

                    if (cld.success)
                    {
                        // now, the from and to points will be the nodes selected
                        // for creating the user link

                        JGoPort fromPort = cld.getFromPort();
                        JGoPort toPort   = cld.getToPort();

                        if  ((fromPort != null) && (toPort != null))
                        {
                            // the user wants to proceed with link creation
                            // at this point, we have the from port and the to port
                            // we need a transaction before we do anything
                            doc.startTransaction();

                            // create the link
                            getView().newLink(fromPort, toPort, true);
                        }

                        // release memory
                        fromPort = null;
                        toPort   = null;
                    }

                    // release memory
                    cld = null;

                }

                public boolean canAct()
                {
                    // Link creation is possible only when the document has at least one candidate
                    // on each side; any error during the check disables it.
                    if (!super.canAct()) return false;

                    // there must be a document first
                    WorksheetView view = getView();
                    if (view == null) return false;

                    WorksheetDocument doc = view.getDoc();

                    try
                    {
                        // we must also have some nodes that we can use
                        // as either from or to ports
                        Vector fromList = new Vector();
                        Vector toList   = new Vector();
                        Vector fModelList = new Vector();
                        Vector tModelList = new Vector();

                        // the lists coming back hold the starting
                        // and ending points within the worksheet

                        doc.getAvailableNodes(true, fromList, fModelList);
                        doc.getAvailableNodes(false, toList, tModelList);

                        // worksheet must have from and to nodes before
                        // link creation is possible
                        boolean noFrom = (fromList.size() == 0) && (fModelList.size() == 0);
                        boolean noTo   = (toList.size() == 0) && (tModelList.size() == 0);

                        if (noFrom || noTo) return false;

                        return true;

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return false;
                }
            };

            // Create the Edit-DefaultNodes action
            g_DefaultNodeProperties=new AppAction(getText("MinerApp_action_defaultNodeProperties"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    DefaultNodePropertiesDialog dialog = new DefaultNodePropertiesDialog(getMainFrame());
                    dialog.show();
                }
                @Override
                public boolean canAct(){return true;}
            };

            // create the Edit-CreateNode action
            g_CreateNode=new AppAction(getText("MinerApp_menu_item_create_new_node"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                   CreateNodeDialog dialog = new CreateNodeDialog(getMainFrame());
                   dialog.show();
                }
            };

            // create the edit-undo action
            g_UndoAction = new AppAction(getText("MinerApp_action_undo"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Undo and redo act on the current view's document and then refresh every
                    // action, since the selection and the modified state may change.
                    getView().getDocument().undo();
                    AppAction.updateAllActions();
                }

                @Override
                public boolean canAct()
                {
                    return super.canAct() && getView().getDocument().canUndo();
                }

                // Besides enabling, the menu item text follows the undo manager's presentation
                // name for the next undoable edit.
                @Override
                public void updateEnabled()
                {
                    super.updateEnabled();
                    if (g_undoMenuItem != null && getView() != null)
                    {
                        g_undoMenuItem.setText(getView().getDocument().getUndoManager().getUndoPresentationName());
                    }
                }
            };

            //create the edit redo action
            g_RedoAction = new AppAction(getText("MinerApp_menu_item_redo"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    getView().getDocument().redo();
                    AppAction.updateAllActions();
                }

                @Override
                public boolean canAct()
                {
                    return super.canAct() && getView().getDocument().canRedo();
                }

                @Override
                public void updateEnabled()
                {
                    super.updateEnabled();
                    if (g_redoMenuItem != null && getView() != null)
                        g_redoMenuItem.setText(getView().getDocument().getUndoManager().getRedoPresentationName());
                }
            };


            // Create the Object-Properties action
           g_ObjectPropertiesAction=new AppAction(getText("MinerApp_menu_item_properties"), getIcon("properties.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().editObjectProperties();}
                public boolean canAct()
                {
                    boolean flag = super.canAct();
                    // Properties need exactly one selected object: a collapsed node or a text node
                    // always qualifies, and an activity node only once it is at least linked.
                    if(MinerApp.getCurrentView()==null || MinerApp.getCurrentView().getSelection().getNumObjects()>1)
                        return false;
                    JGoArea area = MinerApp.getCurrentSelectedArea();
                    if (area == null || !flag) return false;

                    if (area instanceof CollapsedNodeArea || area instanceof MinerTextNode) return true;

                    if (area instanceof ActivityNodeArea)
                    {
                        ActivityNodeState state = ((ActivityNodeArea)area).getNodeModel().getState();

                        return state.isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeLinked.instance());
                    }

                    return false;
                }
            };

            // Create the Object-Data Viewer action
            g_ObjectViewAction=new AppAction(getText("MinerApp_menu_item_viewer"), getIcon("viewer.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().showObjectViewer();}
                public boolean canAct()
                {
                    if(!super.canAct()) return false;
                    // Every selected node must be computed, and because of the false argument a
                    // selection with no nodes disables the viewer.
                    return MinerApp.canActDependentOnAllNodeState(ActivityNodeComputed.instance(), false);
                }
            };


            // create the Edit-Data Viewer action
            g_ShowDataViewerAction=new AppAction(getText("MinerApp_menu_item_tableviewer"), getIcon("tabular_reports_small.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().showDataViewer();}
                public boolean canAct()
                {
                    if(!super.canAct())
                        return false;

                    // Every selected item must be able to show data: links are judged by their
                    // source node, prediction links and text nodes fail, an activity node with
                    // neither inputs nor outputs fails, and any viewable item must be computed. An
                    // empty selection fails.
                    JGoSelection sel = MinerApp.getCurrentView().getSelection();
                    JGoListPosition pos = sel.getFirstObjectPos();
                    if (pos == null) return false;

                    // check for pathological nodes
                    // predictor links and text nodes cannot produce views
                    while (pos != null)
                    {
                         Object obj = sel.getObjectAtPos(pos);
                         if (obj instanceof BaseLink)
                             obj = ((BaseLink) obj).getFromNode();

                         if (obj instanceof PredictorLink) return false;
                         if (obj instanceof MinerTextNode) return false;

                         // a node with no inputs or outputs cannot generate a data viewer either
                         if (obj instanceof  ActivityNodeArea)
                         {
                             obj =  ((ActivityNodeArea) obj).getNodeModel();

                             if(((ActivityNodeModel)obj).getNumInputs()==0 &&
                                ((ActivityNodeModel)obj).getNumOutputs()==0 )
                             return false;
                         }


                         if (obj instanceof Viewable && !((Viewable) obj).isComputed()) return false;

                         pos = sel.getNextObjectPos(pos);
                    }

                    return true;
                }
            };

            // Create the Window-TileHorizontal action
            g_TileHorizontalAction=new AppAction(getText("MinerApp_menu_item_tileHorizontal"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.tileHorizontal(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

            // Create the Window-TileVertical action
             g_TileVerticalAction=new AppAction(getText("MinerApp_menu_item_tileVertical"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.tileVertical(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

             // Create the Window-Cascade action
             g_CascadeAction=new AppAction(getText("MinerApp_menu_item_cascade"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.cascadeAll(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

            // Create the Window-MinimizeAll action
             g_MinimizeAllAction=new AppAction(getText("MinerApp_menu_item_minimizeAll"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.minimizeAll(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

            // Create the Windows-ArrangeIcons action
             g_ArrangeIconsAction=new AppAction(getText("MinerApp_menu_item_arrangeIcons"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.arrangeIcons(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };


            // Create the View-Toolbar action
             g_ViewToolbarAction=new AppAction(getText("MinerApp_menu_item_viewToolbar"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleToolBar();
                }
                public boolean canAct() {return true;}
            };


            // Create the View-Expand Explorer action
             g_ExpandExpAction=new AppAction(getText("MinerApp_menu_item_expandExplorer"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){expandExpAction();}
                public boolean canAct(){return true;}
            };

             // Create the View-Collapse Explorer action
             g_CollapseExpAction=new AppAction(getText("MinerApp_menu_item_collapseExplorer"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){collapseExpAction();}
                public boolean canAct(){return true;}
            };

                // Create the View-Explorer action
             g_ViewExplorerAction=new AppAction(getText("MinerApp_menu_item_viewExplorer"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleExplorer();
                }
                public boolean canAct() {return true;}
            };


            // Create the View-MessagePane action
             g_ViewMessagePaneAction=new AppAction(getText("MinerApp_menu_item_viewMessagePane"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleMessagePane();
                }
                public boolean canAct() {return true;}
            };

             // Create the View-CommandLine action
             g_ViewCommandLineAction=new AppAction(getText("MinerApp_menu_item_viewCommandLine"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleCommandLine();
                }
                 
                public boolean canAct() {return true;}
            };


            // Create the View-Normal Zoom action
            g_ZoomNormalAction=new AppAction(getText("MinerApp_menu_item_normalZoom"), getIcon("zoom_not.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().zoomNormal();}
            };

            // Create the View-ZoomIn action
            g_ZoomInAction=new AppAction(getText("MinerApp_menu_item_zoomIn"), getIcon("zoom_in.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().zoomIn();}
                // Zoom stops at scale 8 going in and at 0.13 going out.
                public boolean canAct(){return super.canAct() && getView().getScale() < 8;}
            };
            // Create the View-ZoomOut action
            g_ZoomOutAction=new AppAction(getText("MinerApp_menu_item_zoomOut"), getIcon("zoom_out.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().zoomOut();  }
                public boolean canAct(){return super.canAct() && getView().getScale() > .13f;}
            };


             // Create the View-ZoomToFit action
            g_ZoomToFitAction=new AppAction(getText("MinerApp_menu_item_zoomToFit"), getIcon("zoom_fit.gif"))
            {
               public void actionPerformed(ActionEvent e) {
                    getView().zoomToFit();
               }
            };

            // Create the Node-OrthoAll toggle action
            g_OrthoAllAction=new AppAction(getText("MinerApp_menu_item_toggleDiagonalFlows"), getIcon("plain_gray.gif"))
            {
               public void actionPerformed(ActionEvent e) {
                    getView().toggleOrthogonalFlows();
               }
               public boolean canAct() {return super.canAct() && getView().getDoc().isModifiable();}
            };


            // Create the Node-Orthogonal-toggle action
            g_OrthoAction=new AppAction(getText("MinerApp_menu_item_toggleDiagonalFlow"), getIcon("plain_gray.gif"))
            {
               public void actionPerformed(ActionEvent e)
               {
                  // The single-link toggle simply forwards to the whole-worksheet toggle.
                  MinerApp.g_OrthoAllAction.actionPerformed(e);
               }
            };

            // Create the View-AutoLayout action
            g_AutoLayoutAction=new AppAction(getText("MinerApp_menu_item_autoLayout"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){autoLayoutAction();  }
            };

            // Create the Help-About action
            g_AboutAction=new AppAction(getText("MinerApp_menu_item_about"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){showAboutBox();  }
                public boolean canAct() {return true;}
            };

            // Create the Tools-Options action
            g_ToolsOptionsAction=new AppAction(getText("MinerApp_menu_item_options"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    GlobalPropertiesDialog.getInstance().showGlobalProperties();
                }
                public boolean canAct() {return true;}
            };

            // Create the Activity-Invalidate action
            g_InvalidateNodeAction=new AppAction(getText("MinerApp_menu_item_invalidate"), getIcon("invalidate.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    InvalidateThread invalidate = new InvalidateThread(getText("MinerFrame_statusbar_ready"));
                    invalidate.start();
                }
                public boolean canAct()
                {
                    // Invalidate is offered when no run is in progress and at least one selected
                    // node is computed, counting a collapsed node by its least advanced content.
                    if (!super.canAct()) return false;

                    if (MinerApp.isRunning())
                        return false;

                    return canActDependentOnOneNodeState(ActivityNodeComputed.instance(), false);
                }
            };

            // Create the Activity-DeleteCache action
            g_DeleteNodeCacheAction=new AppAction(getText("MinerApp_menu_item_deleteDataCache"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    DeleteOrDisplayNodeCacheThread dnc = new DeleteOrDisplayNodeCacheThread(getText("MinerFrame_statusbar_ready"), true);
                    dnc.start();
                }
                public boolean canAct()
                {
                    if (!super.canAct()) return false;
                    // Cache actions need every selected node computed. A non-empty selection
                    // holding no nodes, only links, keeps them enabled; an empty one disables
                    // them.
                    return MinerApp.canActDependentOnAllNodeState(ActivityNodeComputed.instance());
                }
            };

             // Create the Activity-DisplayCache action
            g_DisplayNodeCacheAction=new AppAction(getText("MinerApp_menu_item_cacheInformation"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    DeleteOrDisplayNodeCacheThread dnc = new DeleteOrDisplayNodeCacheThread(getText("MinerFrame_statusbar_ready"), false);
                    dnc.start();
                }
                public boolean canAct()
                {
                    if (!super.canAct()) return false;
                    return MinerApp.canActDependentOnAllNodeState(ActivityNodeComputed.instance());
                }
            };


            // Create the Activity-Run action
            g_RunAction=new AppAction(getText("MinerApp_menu_item_run"), getIcon("start.gif"))
            {
                public void actionPerformed(ActionEvent e){doRun(); }
                // Run is blocked while a run is in progress or S-PLUS is busy; stop below is
                // enabled in exactly those two cases.
                public boolean canAct(){ return super.canAct() && !MinerApp.isRunning() && !waitingOnSplus();}
            };

            // Create the Activity-RunToHere action
            g_RunToHereAction=new AppAction(getText("MinerApp_menu_item_runToHere"), getIcon("run_to_here.gif"))
            {
                public void actionPerformed(ActionEvent e){doRunToHere(); }
                public boolean canAct(){
                    boolean flag=super.canAct() && !MinerApp.isRunning() && !waitingOnSplus() &&
                                        getCurrentView()!=null &&  getCurrentView().getSelection().getNumObjects()>0;
                    return flag;
                }
            };



            // Create the Activity-Stop action
            g_StopAction=new AppAction(getText("MinerApp_menu_item_stop"), getIcon("stop.gif"))
            {
                public void actionPerformed(ActionEvent e){doStop();    }
                public boolean canAct(){return waitingOnSplus() || isRunning();}
            };



            // Create the help-node action
            g_HelpNodeAction=new AppAction(getText("MinerApp_menu_help"), getIcon("help.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // canAct admits only text nodes and node areas, so a selection matching
                    // neither of the first two branches is treated as an activity node.
                    JGoArea sel = MinerApp.getCurrentSelectedArea();
                    if (sel instanceof MinerTextNode)
                    {
                        ((MinerTextNode) sel).showHelp();
                    }
                    else if (sel instanceof CollapsedNodeArea)
                    {
                        ((CollapsedNodeArea) sel).showHelp();
                    }
                    else
                    {
                        ((ActivityNodeArea)sel).getNodeModel().showHelp();
                    }
                }
                public boolean canAct()
                {
                    boolean flag = super.canAct();
                    JGoArea area = MinerApp.getCurrentSelectedArea();
                    if (!(area instanceof MinerTextNode) && !(area instanceof BaseNodeArea)) return false;

                    return flag;
                }
            };

            // Create the Help-Contents action
            g_HelpContentsAction=new AppAction(getText("MinerApp_menu_item_helpContents"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showContents();    }
                public boolean canAct() {return true;}
            };

            // Create the Help-Index action
            g_HelpIndexAction=new AppAction(getText("MinerApp_menu_item_helpIndex"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showIndex();   }
                public boolean canAct() {return true;}
            };

            // Create the Help-Search action
            g_HelpSearchAction=new AppAction(getText("MinerApp_menu_item_helpSearch"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showSearch();   }
                public boolean canAct() {return true;}
            };

            // Create the Help-GettingStarted action
            g_HelpGettingStartedAction=new AppAction(getText("MinerApp_menu_item_gettingStarted"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showPDF(getSprimeHome()+"/doc/getstart.pdf");}
                public boolean canAct() {return true;}
            };

            // Create the Help-UsersGuide action
            g_HelpUsersGuideAction=new AppAction(getText("MinerApp_menu_item_usersGuide"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showPDF(getSprimeHome()+"/doc/uguide.pdf");}
                public boolean canAct() {return true;}
            };

            // Create the Help-HelpRelease notes action
            g_HelpReleaseNotes=new AppAction(getText("MinerApp_menu_item_releaseNotes"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){
                    BrowserControl.displayURL(getSprimeHome()+"/relnotes.htm");
                }
                public boolean canAct(){return true;}
            };



            //create the E&xpand action
            g_ExpandAllAction=new AppAction( getText("MinerApp_menu_item_expandAll"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().expandAllCollapsedNodes();}
                @Override
                public boolean canAct()
                {
                    // Scans only the document's top-level objects for a collapsed node.
                    if(!super.canAct()) return false;

                    // are there any collapsed nodes at all ?
                    WorksheetDocument doc = getView().getDoc();
                    JGoListPosition pos = doc.getFirstObjectPos();
                    while (pos != null)
                    {
                        JGoObject obj = doc.getObjectAtPos(pos);
                        if (obj instanceof CollapsedNodeArea)
                        {
                            return true;
                        }

                        pos = doc.getNextObjectPos(pos);
                    }


                    return false;
                }
            };

            // create the Edit-Create-TextNode action
            g_CreateTextNode=new AppAction(getText("MinerApp_createTextNode"), getIcon("text_node.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    WorksheetView view = getView();
                    MinerTextNode mtn = new MinerTextNode("New Annotation");

                    // check where the action is coming from
                    Object obj = e.getSource();

                    // When invoked from the empty-area popup, the note is placed where that popup
                    // was opened; otherwise it goes to the default paste position.
                    if (obj instanceof JMenuItem &&
                        ((JMenuItem)obj).getParent() == WorksheetView.getEmptySelectionMenu())
                            // action is being copied from an empty selection area of Worksheet
                            // we must paste it at the location of the click
                            view.copyFromExplorerPane(mtn, view.m_popupLocation);
                    else
                            view.copyFromExplorerPane(mtn);

                }
            };


             // create the ExpandAction action
            g_ExpandAction=new AppAction( getText("MinerApp_menu_item_expand"), getIcon("expand.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().expandCollapsedNodes();}
                @Override
                public boolean canAct()
                {
                    // The selection may contain only links and collapsed nodes, and must not be
                    // empty; a selection of links only also passes.
                    if(!super.canAct()) return false;
                    
                    // check that the current selection contains only collapsed nodes
                    JGoSelection sel=getView().getSelection();
                    JGoListPosition pos = sel.getFirstObjectPos();
                    while(pos!=null)
                    {
                        JGoObject obj = sel.getObjectAtPos(pos);
                        pos = sel.getNextObjectPos(pos);

                        if (obj instanceof JGoLink || obj instanceof CollapsedNodeArea) continue;

                        return false;
                    }

                    return sel.getNumObjects()>0;
                }
            };

             // create the CollapseAction action
            g_CollapseAction=new AppAction( getText("MinerApp_menu_item_collapse"), getIcon("collapse.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().collapseNodeArea();}
                @Override
                public boolean canAct()
                {
                    if(!super.canAct()) return false;
                    return  getView().getSelection().getNumObjects()>0;
                }
            };

            // create the CopytoUserLibraryAction action
            g_CopyToUserLibraryAction=new AppAction( getText("MinerApp_menu_item_copyToUserLibrary"), getIcon("copy_user_lib.gif"))
            {
                @Override
                public boolean canAct()
                {
                    // Copying to the user library needs that library to accept drops and at least
                    // one node area in the selection.
                    if(!super.canAct()) return false;

                    // does the UserLibrary allow the drop action
                    if (!getMainFrame().getExplorerPane().getUserLibrary().isDropable())
                        return false;

                    // check the current selection for BaseNodeArea presence
                    JGoSelection sel=getView().getSelection();
                    JGoListPosition pos = sel.getFirstObjectPos();
                    while(pos!=null)
                    {
                        JGoObject obj = sel.getObjectAtPos(pos);
                        if (obj instanceof BaseNodeArea)
                        {
                            return true;
                        }

                        pos = sel.getNextObjectPos(pos);
                    }

                    return false;
                }
                public void actionPerformed(ActionEvent e){copySelToUserLibrary();}
            };

            // create the Create Filter action
            g_CreateFilterAction=new AppAction( getText("MinerApp_menu_item_createFilter"), getIcon("filter.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){createFilterColumnsNode();}
                @Override
                public boolean canAct()
                {
                    // Create Filter needs the first selected object to be an activity node whose
                    // model generates filters and whose state equals computed exactly, not merely
                    // at least computed.
                    boolean flag = super.canAct();
                    ActivityNodeArea sel = MinerApp.getCurrentSelectedActivityNode();
                    if (sel!=null && flag)
                    {
                        ActivityNodeModel model = sel.getNodeModel();
                        flag=model instanceof ColumnFilterGenerator &&
                              model.getState().equals(ActivityNodeComputed.instance());
                        return flag;
                    }

                    return false;
                 }
            };

            // create the Create Predictor action
            g_CreatePredictorAction=new AppAction( getText("MinerApp_menu_item_createPredictor"), getIcon("predictor.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){createPredictorNode();}
                @Override
                public boolean canAct()
                {
                     // Same rule for predictors, with a predictable model in place of a filter
                     // generator.
                     boolean flag = super.canAct();
                     ActivityNodeArea sel = MinerApp.getCurrentSelectedActivityNode();
                     if (sel!=null && flag)
                     {
                         ActivityNodeModel model = sel.getNodeModel();
                         flag=model instanceof PredictableNodeModel &&
                              model.getState().equals(ActivityNodeComputed.instance());
                         return flag;
                     }

                     return false;
                 }
            };


            // create the EditCommentsAction action
            g_EditCommentsAction=new AppAction( getText("MinerApp_menu_item_comments"), getIcon("comments.gif"))
            {
                public void actionPerformed(ActionEvent e){editComments();}
            };

            // create the RenameAction action
            g_RenameAction=new AppAction( getText("MinerApp_menu_item_rename"), getIcon("plain_gray.gif"))
            {
                // Rename needs exactly one selected object, and it must be a node area.
                public boolean canAct()
                {
                    return super.canAct() &&
                           getView().getSelection().getNumObjects()==1 &&
                           getView().getSelection().getPrimarySelection() instanceof BaseNodeArea;
                }
                public void actionPerformed(ActionEvent e){getCurrentSelectedBaseNodeArea().rename();}
            };


            //////////////////////////////////////////
            // help to Collabra Space Integration  //
            ////////////////////////////////////////

            if (CollabraSpaceLinkManager.isInstalled())
            {
                //create the File-Open from Space action
                g_CollabraSpaceOpenAction=new AppAction( getText("MinerApp_menu_item_openfromCollabraSpace"), getIcon("open.gif"))
                {
                    // These two actions exist only when the link manager is installed; otherwise
                    // the fields stay null and buildMainMenuBar skips them through the same check.
                    @Override
                    public void actionPerformed(ActionEvent e){CollabraSpaceLinkManager.openAction();}
                    @Override
                    public boolean canAct(){return CollabraSpaceLinkManager.isConnected();}
                };


                    // create the File-Save to Space action
                g_CollabraSpaceSaveAction=new AppAction( getText("MinerApp_menu_item_saveToCollabraSpace"), getIcon("save.gif"))
                {
                    @Override
                    public void actionPerformed(ActionEvent e){
                        CollabraSpaceLinkManager.saveAction();}

                    @Override
                    public boolean canAct(){return super.canAct() && CollabraSpaceLinkManager.isConnected();}
                };
            }


    }

  public static AppAction getManageLibraryAction() {
    return g_manageLibrariesAction;
  }

  public static AppAction getLibraryPasteAction() {
    return g_libraryPasteAction;
  }

  public static AppAction getCreateNewFolderAction() {
    return g_createNewFolderAction;
  }

  public static AppAction getHideLibraryAction() {
    return g_hideLibraryAction;
  }

  public static AppAction getLibraryPropertiesAction() {
    return g_libraryPropertiesAction;
  }

  public static AppAction getSaveLibraryAsAction() {
    return g_saveLibraryAsAction;
  }

  public static AppAction getRevertLibraryAction() {
    return g_revertLibraryAction;
  }

  public static AppAction getNewLibraryAction() {
    return g_createNewLibraryAction;
  }

  /**
   * Error dialog parented to the main frame, which is still null when init reports a missing text
   * bundle.
   */
  public static void displayError(String title, String message) {
    AcceleratorOptionPane.showOKDialog(getMainFrame(), message, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Looks only at the first selected object; a first object that is not an area, or any error,
   * gives null.
   */
  public static JGoArea getCurrentSelectedArea() {
    WorksheetView view = getCurrentView();

    if (view == null) return null;

    try {
      JGoSelection selection = view.getSelection();
      JGoListPosition pos = selection.getFirstObjectPos();
      Object obj = selection.getObjectAtPos(pos);

      if (!(obj instanceof JGoArea)) {
        return null;
      }

      return (JGoArea) obj;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Same lookup as getCurrentSelectedArea, narrowed to node areas.
   */
  public static BaseNodeArea getCurrentSelectedBaseNodeArea() {
    WorksheetView view = getCurrentView();

    if (view == null) return null;

    try {
      JGoSelection selection = view.getSelection();
      JGoListPosition pos = selection.getFirstObjectPos();
      Object obj = selection.getObjectAtPos(pos);

      if (!(obj instanceof BaseNodeArea)) {
        return null;
      }

      return (BaseNodeArea) obj;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Same lookup again, narrowed to activity nodes; used by the filter and predictor actions.
   */
  public static ActivityNodeArea getCurrentSelectedActivityNode() {
    WorksheetView view = getCurrentView();

    if (view == null) return null;

    try {
      JGoSelection selection = view.getSelection();
      JGoListPosition pos = selection.getFirstObjectPos();
      Object obj = selection.getObjectAtPos(pos);

      if (!(obj instanceof ActivityNodeArea)) {
        return null;
      }

      return (ActivityNodeArea) obj;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Never returns null: a missing key or a missing bundle yields a placeholder string.
   */
  public static String getText(String key) {
    return getBundleString(g_textBundles, key);
  }

  public static Icon getIcon(String imageName) {
    return getResourceManager().getIcon(imageName);
  }

  private static boolean canActDependentOnAllNodeState(ActivityNodeState minState) {
    return canActDependentOnAllNodeState(minState, true);
  }

  /**
   * An empty selection always fails. Each activity node must reach minState, and each collapsed
   * node must do so by its least advanced content; links and other objects are ignored. Two
   * computed nodes and a link pass for computed, while a selection holding only a link returns the
   * caller's default.
   */
  private static boolean canActDependentOnAllNodeState(
      ActivityNodeState minState, boolean noNodesSelectedReturnVal) {
    boolean nodesFound = false;

    JGoSelection sel = MinerApp.getCurrentView().getSelection();
    if (sel.isEmpty()) return false;

    for (JGoListPosition pos = sel.getFirstObjectPos(); pos != null; pos = sel.getNextObjectPos(pos)) {
      Object obj = sel.getObjectAtPos(pos);
      if (obj instanceof ActivityNodeArea) {
        nodesFound = true;
        ActivityNodeArea area = (ActivityNodeArea) obj;
        if (!(area.getNodeModel().getState().isPresentStateAtLeastAsAdvancedAsTestState(minState)))
          return false;
      } else if (obj instanceof CollapsedNodeArea) {
        nodesFound = true;
        if (!(((CollapsedNodeArea) obj)
            .getMinimumState()
            .isPresentStateAtLeastAsAdvancedAsTestState(minState))) return false;
      }
    }

    // if no node was found return the value noNodesSelectedReturnVal which was set by the caller to
    // appropriate value.  If any nodes were found, said nodes are all in the required state.
    if (nodesFound) {
      return true;
    } else {
      return noNodesSelectedReturnVal;
    }
  }

  /**
   * Mirror image: succeeds as soon as one node reaches minState, fails when nodes exist but none
   * does, and returns the caller's default when a non-empty selection contains no nodes.
   */
  private static boolean canActDependentOnOneNodeState(
      ActivityNodeState minState, boolean noNodesSelectedReturnVal) {
    boolean nodesFound = false;
    JGoSelection sel = MinerApp.getCurrentView().getSelection();
    if (sel.isEmpty()) return false;
    for (JGoListPosition pos = sel.getFirstObjectPos(); pos != null; pos = sel.getNextObjectPos(pos)) {
      Object obj = sel.getObjectAtPos(pos);
      if (obj instanceof ActivityNodeArea) {
        nodesFound = true;
        ActivityNodeArea area = (ActivityNodeArea) obj;
        if (area.getNodeModel().getState().isPresentStateAtLeastAsAdvancedAsTestState(minState))
          return true;
      } else if (obj instanceof CollapsedNodeArea) {
        nodesFound = true;
        if (((CollapsedNodeArea) obj).getMinimumState().isPresentStateAtLeastAsAdvancedAsTestState(minState))
          return true;
      }
    }

    // if no node was found return the value noNodesSelectedReturnVal which was set by the caller to
    // appropriate value.  If any nodes were found, none of them is in the required state.
    if (nodesFound) {
      return false;
    } else {
      return noNodesSelectedReturnVal;
    }
  }

  /**
   * create each of the popupmenus for worksheet nodes. Numerous types of node exist and each one has
   * particular needs in the content of its popup menu.
   */
  private static void initPopupMenus() {
    // empty area menu, used when no nodes are selected
    JPopupMenu popup = WorksheetView.getEmptySelectionMenu();
    // The same action objects appear in several popups, so each entry's availability follows that
    // action's single canAct.
    popup.add(g_MouseDrivenPasteAction);
    popup.addSeparator();
    popup.add(g_CreateNode);
    popup.add(g_CreateLink);
    popup.add(g_CreateTextNode);
    popup.addSeparator();
    popup.add(g_OrthoAllAction);
    popup.add(g_clipWorksheetAction);
    popup.addSeparator();
    popup.add(g_EditCommentsAction);

    // one or more node selected
    popup = WorksheetView.getMultiSelectionMenu();
    popup.add(g_ObjectViewAction);
    popup.add(g_InvalidateNodeAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_CollapseAction);
    popup.add(g_CopyToUserLibraryAction);

    // activity node selected
    popup = WorksheetView.getActivityNodeSelectionMenu();
    popup.add(g_ObjectPropertiesAction);
    popup.add(g_ObjectViewAction);
    popup.add(g_ShowDataViewerAction);
    popup.addSeparator();
    popup.add(g_RunToHereAction);
    popup.add(g_InvalidateNodeAction);
    popup.addSeparator();
    popup.add(g_CreateFilterAction);
    popup.add(g_CreatePredictorAction);
    popup.addSeparator();
    popup.add(g_CopyToUserLibraryAction);
    popup.add(g_EditCommentsAction);
    popup.add(g_RenameAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_CollapseAction);
    popup.addSeparator();
    popup.add(g_HelpNodeAction);

    // collapsed nodes
    popup = WorksheetView.getCollapsedNodeSelectionMenu();
    popup.add(g_ObjectPropertiesAction);
    popup.add(g_ShowDataViewerAction);
    popup.addSeparator();
    popup.add(g_ExpandAction);
    popup.add(g_CollapseAction);
    popup.addSeparator();
    popup.add(g_CopyToUserLibraryAction);
    popup.add(g_EditCommentsAction);
    popup.add(g_RenameAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_HelpNodeAction);

    popup = WorksheetView.getLinkSelectionMenu();

    popup.add(g_ShowDataViewerAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    // The link menu wraps the orthogonal toggle in a check box item.
    popup.add(new JCheckBoxMenuItem(getOrthoAction()));

    popup = WorksheetView.getTextNodeSelectionMenu();
    popup.add(g_ObjectPropertiesAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_CollapseAction);
    popup.addSeparator();
    popup.add(g_HelpNodeAction);
  }

  public static AppAction getOrthoAction() {
    return g_OrthoAction;
  }

	/**
	 * Class for each recently used file, to be added to File menu
	 */
	private static class RecentlySavedFileAction extends AppAction {
		/**
		 * Opens its file on a separate thread, like the chooser path, and is always enabled.
		 */
		private String path = null;

		/**
		 * Constructor by title and filepath
		 *
		 * @param title String
		 * @param filepath String
		 */
		public RecentlySavedFileAction(String title, String filepath) {
			super(title, MinerApp.getIcon("plain_gray.gif"));
			path = filepath;
		}

		/**
		 * Open the file represented by this action
		 * @param e ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			File file = new File(path);
			new OpenFileThread(file).start();
		}

		/**
		 * Allow execution in any case
		 * @return boolean
		 */
		public boolean canAct() {
			return true;
		}
	}

	/**
	 * Menu order is relied on elsewhere: updateRecentlySavedList edits menu 0 (File) and
	 * updateFrameWindowMenu edits menu 4 (Window). Recent files are listed after File Properties,
	 * and the File menu must end with a separator and Exit for updateRecentlySavedList to find
	 * them.
	 */
	protected static JMenuBar buildMainMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu(getText("MinerApp_menu_file"));
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(fileMenu);

		JMenu editMenu = new JMenu(getText("MinerApp_menu_edit"));
		editMenu.setMnemonic(KeyEvent.VK_E);
		menuBar.add(editMenu);

		JMenu viewMenu = new JMenu(getText("MinerApp_menu_view"));
		viewMenu.setMnemonic(KeyEvent.VK_V);
		menuBar.add(viewMenu);

		JMenu toolsMenu = new JMenu(getText("MinerApp_menu_tools"));
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		menuBar.add(toolsMenu);


		JMenu windowsMenu = new JMenu(getText("MinerApp_menu_window"));
		windowsMenu.setMnemonic(KeyEvent.VK_W);
		menuBar.add(windowsMenu);

		JMenu helpMenu = new JMenu(getText("MinerApp_menu_help"));
		helpMenu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(helpMenu);

		fileMenu.add(newMenuItem(g_FileNewAction, 'N', KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK)));
		fileMenu.add(newMenuItem(g_FileOpenAction, 'O', KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK)));
		fileMenu.add(newMenuItem(g_FileCloseAction, 'C'));
		fileMenu.addSeparator();
		fileMenu.add(newMenuItem(g_FileSaveAction, 'S', KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK)));

		fileMenu.add(newMenuItem(g_FileSaveAsAction, 'A'));
		fileMenu.add(newMenuItem(g_FileSaveAsJPEGAction, 'W'));
		fileMenu.addSeparator();
		if (CollabraSpaceLinkManager.isInstalled()) {
			fileMenu.add(newMenuItem(g_CollabraSpaceOpenAction, 'F'));
			fileMenu.add(newMenuItem(g_CollabraSpaceSaveAction, 'T'));
			fileMenu.addSeparator();
		}
		fileMenu.add(newMenuItem(g_PrintPreviewAction, 'V'));
		fileMenu.add(newMenuItem(g_PrintSetupAction, 'U'));
		fileMenu.add(newMenuItem(g_PrintAction, 'P', KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK)));
		fileMenu.addSeparator();
		fileMenu.add(newMenuItem(g_FilePropertiesAction, 'I'));

		// Recent entries are numbered from 1, and each title shows the number and the full path.
		if (g_recentFileList.size() > 0) {
			fileMenu.addSeparator();

			int i = 0;
			int count = 1;
			while (i < g_recentFileList.size()) {
				String filename = (String) g_recentFileList.get(i);
				String title = Integer.toString(count) + " " + filename;
				RecentlySavedFileAction recent = new RecentlySavedFileAction(title, filename);
				JMenuItem menuItem2 = new JMenuItem(recent);
				// Only counts 1 to 9 get a digit mnemonic.
				if(count < 10)
					menuItem2.setMnemonic(Integer.toString(count).charAt(0));
				fileMenu.add(menuItem2);

				i++;
				count++;
			}
		}

		fileMenu.addSeparator();
		fileMenu.add(newMenuItem(g_ExitAction, 'X'));

		g_undoMenuItem = newMenuItem(g_UndoAction, 'U', KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));

		editMenu.add(g_undoMenuItem);
		// The masks are distinct bits, so adding them equals OR-ing them: Ctrl+Shift+Z redoes,
		// while Ctrl+Z undoes.
		g_redoMenuItem = newMenuItem(g_RedoAction, 'R', KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK));
		editMenu.add(g_redoMenuItem);
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_CutAction, 'T', KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK)));
		editMenu.add(newMenuItem(g_CopyAction, 'C', KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK)));
		editMenu.add(newMenuItem(g_PasteAction, 'P', KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)));
		editMenu.add(newMenuItem(g_DeleteAction, 'D'));
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_SelectAllAction, 'L', KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK)));
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_CopyToUserLibraryAction, 'S'));
		editMenu.add(newMenuItem(g_RenameAction, 'N'));
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_CreateNode, 'W'));
		editMenu.add(newMenuItem(g_CreateLink, 'K'));
		editMenu.add(newMenuItem(g_CreateTextNode, 'T'));

		// Check marks start from the saved explorerVisible and messagePaneVisible options, both
		// defaulting to shown.
		boolean isChecked = getGlobalOptions().getBoolean("explorerVisible", true);

		viewMenu.add(newCheckBoxMenuItem(g_ViewExplorerAction, 'E', isChecked));
		viewMenu.add(newCheckBoxMenuItem(g_ViewToolbarAction, 'T', true));
		isChecked = getGlobalOptions().getBoolean("messagePaneVisible", true);

		viewMenu.add(newCheckBoxMenuItem(g_ViewMessagePaneAction, 'M', isChecked));

		// The command line is only available with an S-PLUS license
		isChecked = isSplusLicensed() && getGlobalOptions().getBoolean("commandLineVisible", false);

		// The command line is checked only with a license and the saved option, and the item is
		// disabled without a license.
		JMenuItem vcl = newCheckBoxMenuItem(g_ViewCommandLineAction, 'L', isChecked);
		vcl.setEnabled(isSplusLicensed());
		viewMenu.add(vcl);
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_ExpandExpAction, 'J', KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.CTRL_MASK)));
		viewMenu.add(newMenuItem(g_CollapseExpAction, 'K', KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK)));
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_OrthoAllAction, 'O', KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK)));
		viewMenu.add(newMenuItem(g_AutoLayoutAction, 'A', KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK)));
		viewMenu.add(newMenuItem(g_clipWorksheetAction, 'R'));
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_ZoomNormalAction, 'N'));
		viewMenu.add(newMenuItem(g_ZoomInAction, 'I'));
		viewMenu.add(newMenuItem(g_ZoomOutAction, 'U'));
		viewMenu.add(newMenuItem(g_ZoomToFitAction, 'Z'));
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_CollapseAction, 'C'));
		viewMenu.add(newMenuItem(g_ExpandAction, 'X'));

		viewMenu.add(newMenuItem(g_ExpandAllAction, 'P'));
		// Tools menu
		toolsMenu.add(newMenuItem(g_ObjectPropertiesAction, 'P', KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)));
		toolsMenu.add(newMenuItem(g_ObjectViewAction, 'V', KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)));

		toolsMenu.add(newMenuItem(g_ShowDataViewerAction, 'W'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_RunToHereAction, 'H', KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0)));
		toolsMenu.add(newMenuItem(g_InvalidateNodeAction, 'I'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_RunAction, 'R', KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.ALT_MASK)));
		toolsMenu.add(newMenuItem(g_StopAction, 'S', KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_CreateFilterAction, 'F'));
		toolsMenu.add(newMenuItem(g_CreatePredictorAction, 'T'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_DisplayNodeCacheAction, 'A'));
		toolsMenu.add(newMenuItem(g_DeleteNodeCacheAction, 'D'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_EditCommentsAction, 'C'));

		toolsMenu.addSeparator();
		JMenu libraryMenu = new JMenu(getText("MinerApp_menu_item_library"));
		libraryMenu.setIcon(ExplorerPane.getPlainGrayIcon());
		toolsMenu.add(libraryMenu);
		libraryMenu.add(newMenuItem(g_createNewFolderAction, 'F'));
		libraryMenu.add(newMenuItem(g_DefaultNodeProperties, 'F'));
		libraryMenu.addSeparator();
		libraryMenu.add(newMenuItem(g_manageLibrariesAction, 'G'));
		libraryMenu.add(newMenuItem(	g_createNewLibraryAction, 'N'));
		libraryMenu.add(newMenuItem(g_saveLibraryAsAction, 'Y'));
		libraryMenu.addSeparator();
		libraryMenu.add(newMenuItem(g_libraryPropertiesAction, 'E'));
		libraryMenu.add(newMenuItem(g_hideLibraryAction, 'B'));
		libraryMenu.add(newMenuItem(g_revertLibraryAction, 'L'));

		toolsMenu.add(newMenuItem(g_ToolsOptionsAction, 'O'));
		// Windows menu
		windowsMenu.add(newMenuItem(g_CloseViewers, 'W'));
		windowsMenu.addSeparator();
		windowsMenu.add(newMenuItem(g_TileHorizontalAction, 'H'));
		windowsMenu.add(newMenuItem(g_TileVerticalAction, 'V'));
		windowsMenu.add(newMenuItem(g_CascadeAction, 'C'));
		windowsMenu.addSeparator();
		windowsMenu.add(newMenuItem(g_MinimizeAllAction, 'M'));
		windowsMenu.add(newMenuItem(g_ArrangeIconsAction, 'A'));
		// help menu
		helpMenu.add(newMenuItem(g_HelpContentsAction, 'C', KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0)));
		helpMenu.add(newMenuItem(g_HelpIndexAction, 'I'));
		helpMenu.add(newMenuItem(g_HelpSearchAction, 'S'));
		helpMenu.addSeparator();
		helpMenu.add(newMenuItem(g_HelpGettingStartedAction, 'G'));
		helpMenu.add(newMenuItem(g_HelpUsersGuideAction, 'U'));
		helpMenu.add(newMenuItem(g_HelpReleaseNotes, 'R'));
		helpMenu.addSeparator();
		helpMenu.add(newMenuItem(g_AboutAction, 'A'));

		return menuBar;

	}

	/**
	 * Create a menu item from the action
	 * @param action AppAction
	 * @param mnemonic char
	 * @return JMenuItem
	 */
	public static JMenuItem newMenuItem(Action action, char mnemonic) {
		// The item takes its name, icon and enabled state from the action, so later action changes
		// show in the menu.
		JMenuItem menuItem = new JMenuItem(action);

		menuItem.setMnemonic(mnemonic);

		return menuItem;
	}

	/**
	 * Create a menu item from the action
	 * @param action AppAction
	 * @param mnemonic char
	 * @param keyStroke KeyStroke
	 * @return JMenuItem
	 */
	public static JMenuItem newMenuItem(Action action, char mnemonic, KeyStroke keyStroke) {
		JMenuItem menuItem = new JMenuItem(action);

		menuItem.setMnemonic(mnemonic);
		menuItem.setAccelerator(keyStroke);

		return menuItem;
	}

	/**
	 * Create a new JCheckBoxMenuItem with a specific value already set.
	 *
	 * @param action AppAction
	 * @param mnemonic char
	 * @param state boolean
	 * @return JCheckBoxMenuItem
	 */
	public static JCheckBoxMenuItem newCheckBoxMenuItem(Action action, char mnemonic,
		boolean state) {
		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);

		menuItem.setMnemonic(mnemonic);
		menuItem.setState(state);

		return menuItem;
	}

	/**
	 * Reuses the same action objects as the menus; a floating toolbar's window gets the
	 * application icon.
	 */
	protected static JToolBar buildMainToolBar() {
		JToolBar toolBar = new JToolBar();

		toolBar.add(newButton(g_FileNewAction));
		toolBar.add(newButton(g_FileOpenAction));
		toolBar.add(newButton(g_FileSaveAction));
		toolBar.addSeparator();
		toolBar.add(newButton(g_PrintAction));
		toolBar.addSeparator();
		toolBar.add(newButton(g_CutAction));
		toolBar.add(newButton(g_CopyAction));
		toolBar.add(newButton(g_PasteAction));
		toolBar.addSeparator();
		toolBar.add(newButton(g_ZoomNormalAction));
		toolBar.add(newButton(g_ZoomInAction));
		toolBar.add(newButton(g_ZoomOutAction));
		toolBar.add(newButton(g_ZoomToFitAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_RunToHereAction));
		toolBar.add(newButton(g_InvalidateNodeAction));

		toolBar.addSeparator();

		toolBar.add(newButton(g_RunAction));
		toolBar.add(newButton(g_StopAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_ObjectPropertiesAction));
		toolBar.add(newButton(g_ObjectViewAction));
		toolBar.add(newButton(g_ShowDataViewerAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_CollapseAction));
		toolBar.add(newButton(g_ExpandAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_CreateTextNode));

		toolBar.addSeparator();

		toolBar.add(newButton(g_CopyToUserLibraryAction));
		toolBar.add(newButton(g_EditCommentsAction));

		toolBar.setUI(new BasicToolBarUI(){
			protected JFrame createFloatingFrame(JToolBar toolbar) {
				JFrame frame = super.createFloatingFrame(toolbar);
				frame.setIconImage(getResourceManager().getImage("minerapp.gif"));
				return frame;
			}
		});
		return toolBar;
	}

	private static class LocalToolbarButton extends JButton
	{
		public LocalToolbarButton(){super();}
		public LocalToolbarButton(Action action){super(action);}
			/**
			 * Tooltips appear only while the main frame has a focus owner; a null result
			 * suppresses the tip.
			 */
			public String getToolTipText(MouseEvent evt)
			{
				/* Only show tool tips while the main frame holds the focus,
				* so that they do not appear when the frame is inactive.
				*/
				String result = null;
				if (( getMainFrame() != null) && (getMainFrame().getFocusOwner() != null))
					result = super.getToolTipText(evt);

				return result;
}
	}

	/**
	 * Icon-only button: the action name becomes the tooltip, the text is cleared, and the margin
	 * is 2 pixels.
	 */
	public static JButton newButton(Action action) {
		LocalToolbarButton button =new LocalToolbarButton(action);

		button.setToolTipText((String) action.getValue(AppAction.NAME));
		button.setIcon((Icon) action.getValue(AppAction.SMALL_ICON));
		button.setText(null);
		button.setMargin(new Insets(2, 2, 2, 2));

		return button;
	}

	/*
	 * Getters and Setters
	 */
	private static XMLTree getAppSettings() {
		// Reads the settings file once. A missing or unreadable file is replaced by a skeleton
		// tree with empty GlobalOptions and RecentlySavedFileList property elements, which
		// getGlobalOptions and loadRecentlySavedFileList walk and storeAppSettings later writes.
		if ( g_appSettings == null ) {
			if ( new File(g_defaultSettingsFile).exists() ) {
				try {
					g_appSettings = XMLTree.readFromFile(g_defaultSettingsFile);
					return g_appSettings;
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}

			// if file doesn't exist, or if reading from it fails
			// then create an empty tree to be written to later.
			try {
				g_appSettings = new XMLTree();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			Document doc = g_appSettings.getDocument();
			Element elt = g_appSettings.getXML();
			Element settings = doc.createElement("DefaultSettings");

			elt.appendChild(settings);

			Element options = doc.createElement("GlobalOptions");

			options.appendChild(doc.createElement(XTProps.XT_PROPERTY_NODE_TAG));
			settings.appendChild(options);

			Element files = doc.createElement("RecentlySavedFileList");
			files.appendChild(doc.createElement(XTProps.XT_PROPERTY_NODE_TAG));
			settings.appendChild(files);
		}
		return g_appSettings;
	}

    /**
     * Because getGlobalOptions removed the options element from the tree, it is imported back as
     * the first child of GlobalOptions before the tree is saved. If the tree lacks that element,
     * the error is printed and nothing is written.
     */
    private static void storeAppSettings() {
        try {
            // Put the global options back into the settings tree first
            if (g_globalOptions != null) {
                Element set_xml = g_appSettings.getXML();
                Element opt_xml = g_globalOptions.getXML();
                Document doc = g_appSettings.getDocument();
                NodeList optionsList = null;
                if (set_xml != null) {
                    NodeList settingsList = set_xml.getElementsByTagName("DefaultSettings");
                    if (settingsList != null && settingsList.getLength() > 0) {
                        optionsList = ((Element) settingsList.item(0)).getElementsByTagName("GlobalOptions");
                    }
                }
                Element options = optionsList != null && optionsList.getLength() > 0 ? (Element) optionsList.item(0) : null;
                Node newProps = doc.importNode(opt_xml, true);
                NodeList list = options.getChildNodes();
                if (list.getLength() > 0) {
                    options.insertBefore(newProps, list.item(0));
                } else {
                    options.appendChild(newProps);
                }
            }
            g_appSettings.saveToFile(g_defaultSettingsFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Access method for the global options(XTProps) in the user's specific settings file.
     * @return XTProps representing the current application's global options
     */
    public static XTProps getGlobalOptions() {
        // Only the first call does work: it clones the saved property element and removes it from
        // the tree, so the live XTProps is the only copy until storeAppSettings reinserts it, and
        // any failure gives empty options. That call then fills blanks from factory defaults and
        // pushes the options to the properties manager, whose nested getGlobalOptions call finds
        // the cache and returns at once.
        if (g_globalOptions != null) {
            return g_globalOptions;
        } else {
            try {
                // Take the saved global options out of the settings tree
                Element settings = (Element) getAppSettings().getXML().getElementsByTagName("DefaultSettings").item(0);
                Element options = (Element) settings.getElementsByTagName("GlobalOptions").item(0);
                Node node = options.getElementsByTagName(XTProps.XT_PROPERTY_NODE_TAG).item(0);
                if (node == null) {
                    g_globalOptions = new XTProps();
                } else {
                    // A deep clone is taken before removal, so the XTProps owns a node that no
                    // longer sits in the tree.
                    g_globalOptions = new XTProps((Element) node.cloneNode(true));
                    options.removeChild(node);
                }
            } catch (Exception e) {
                try {
                    g_globalOptions = new XTProps();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Update the global options in case there are blank values in the xml file.
        WorksheetPropertiesManager.copyBlankWorksheetPropsFromFactoryDefaults(g_globalOptions);
        // Store the global options with the worksheet properties manager
        updateWorksheetPropertiesManager();
        return g_globalOptions;
    }

    /**
     * Update and return the Worksheet Properties Manager.  If
     * the worksheet view has changed since the last call, then
     * the worksheet properties manager is updated with the current
     * worksheet properties.
     * @return the Worksheet Properties Manager.
     */
    public static WorksheetPropertiesManager getWorksheetPropertiesManager() {
        // The manager is refreshed only when the current view differs, by identity, from the one
        // seen last time.
        if (getCurrentView() != g_worksheetPropertiesView) {
            updateWorksheetPropertiesManager();
            g_worksheetPropertiesView = getCurrentView();
        }
        return g_worksheetPropertiesManager;
    }

    /**
     * Update the worksheet properties manager
     */
    public static void updateWorksheetPropertiesManager() {
        g_worksheetPropertiesManager.setGlobalProperties(getGlobalOptions());
        XTProps worksheetProps = null;
        try {
            worksheetProps = new XTProps();
            // With no current document the lookup throws, and the empty properties created just
            // before are used instead.
            worksheetProps = getCurrentDoc().getWorksheetProperties();
        } catch (Exception ex) {
        }
        g_worksheetPropertiesManager.setWorksheetProperties(worksheetProps);
    }

    /**
     *  Formats a double according to the current default worksheet numeric or
     *  scientific rounding and format options
     */
    public static String formatDouble(double val) {
        // Number formatting follows the current worksheet's settings through the refreshed
        // manager.
        return getWorksheetPropertiesManager().formatDouble(val);
    }

    /**
     *  Parses a formatted number previously generated using formatDouble
     */
    public static double parseDouble(String val) {
        return getWorksheetPropertiesManager().parseDouble(val);
    }

    /**
     *  Formats a double in scientific form according to the viewer
     *  scientific rounding settings
     */
    public static String formatScientificDouble(double val) {
        return getWorksheetPropertiesManager().getViewerScientificRoundingObject().format(val);
    }

    /**
     *  Formats a double according to the free format settings
     */
    public static String formatFreeDouble(double val) {
        return getWorksheetPropertiesManager().formatFreeDouble(val);
    }

    /**
     *  Parses a formatted number previously generated using formatFreeDouble
     */
    public static double parseFreeDouble(String val) {
        return getWorksheetPropertiesManager().parseFreeDouble(val);
    }

    /**
     * Retrieve most recently saved file list Vector from the same
     * user's specific settings file
     * @return Vector
     */
    private static Vector loadRecentlySavedFileList() {
        // The property names are replaced in place by their values, giving the stored paths in the
        // order getFirstLevelProperties returns; any failure yields an empty list.
        Vector ret;
        try {
            Element settings = (Element) getAppSettings().getXML().getElementsByTagName("DefaultSettings").item(0);
            Element files = (Element) settings.getElementsByTagName("RecentlySavedFileList").item(0);
            XTProps props = new XTProps((Element) files.getElementsByTagName(XTProps.XT_PROPERTY_NODE_TAG).item(0));
            ret = props.getFirstLevelProperties();
            for (int i = 0; i < ret.size(); i++) {
                ret.set(i, props.getValue((String) ret.elementAt(i)));
            }
        } catch (Exception e) {
            ret = new Vector();
        }
        return ret;
    }

    /**
     * Store the global recent file list into the user's specific
     * settings file
     */
    private static void storeRecentlySavedFileList() {
        // Entries are written under the keys "0", "1" and so on in list order, most recent first;
        // errors are printed.
        try {
            Element settings = (Element) getAppSettings().getXML().getElementsByTagName("DefaultSettings").item(0);
            Element files = (Element) settings.getElementsByTagName("RecentlySavedFileList").item(0);
            XMLTreeProps props = new XMLTreeProps((Element) files.getElementsByTagName(XTProps.XT_PROPERTY_NODE_TAG).item(0));
            for (int i = 0; i < g_recentFileList.size(); i++) {
                props.set(Integer.toString(i), (String) g_recentFileList.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the existing window entries from the end of the Window menu backwards, so indices
     * stay valid, then appends one entry per open internal frame, numbered from 1 with digit
     * mnemonics for the first nine.
     */
    public static void updateFrameWindowMenu() {
        JMenu jWindowsMenu = g_mainFrame.getJMenuBar().getMenu(4);
        JInternalFrame frames[] = MinerApp.getMainFrame().getDesktop().getAllFrames();
        int startPoint = jWindowsMenu.getItemCount();
        for (int i = startPoint - 1; i >= 0; i--) {
            JMenuItem item = jWindowsMenu.getItem(i);
            if (item != null) {
                Action action = item.getAction();
                if (action instanceof ActiveWorksheetAction) {
                    jWindowsMenu.remove(i);
                }
            }
        }

        //now update the list
        for (int i = 0, count = 1; i < frames.length; i++, count++) {
            String title = Integer.toString(count) + " " + frames[i].getTitle();
            ActiveWorksheetAction action = new ActiveWorksheetAction(title, frames[i]);
            JMenuItem menuItem = new JMenuItem(action);
            if (count < 10) {
                menuItem.setMnemonic(Integer.toString(count).charAt(0));
            }
            jWindowsMenu.add(menuItem);
        }
    }

    /**
     * Add a newly saved file to the recently saved list and update the File
     * menu.  The list holds at most five files; when it is full, the
     * last file will be dropped.  If the file passed in as an argument
     * already exists within the list, then it will be moved to the top.
     */
    private static void addFileToRecentlySavedList(String path) {
        // Moves path to the top, keeping at most five entries. Trace with [A, B, C]: adding B
        // closes B's gap to [A, C, C], shifts down to [A, A, C], then writes B for [B, A, C].
        // Adding D grows the list to [A, B, C, C] and ends as [D, A, B, C]. With five entries a
        // new path drops the last one; an empty path is ignored.
        if (path.equals("")) {
            return;
        }
        int length = g_recentFileList.size();
        boolean found = false;
        for (int i = 0; i < length; i++) {
            if (g_recentFileList.get(i).equals(path)) {
                found = true;
            }
            if (found && i < length - 1) {
                g_recentFileList.setElementAt(g_recentFileList.get(i + 1), i);
            }
        }
        // The list grows by one only for a new path while it holds fewer than five; the duplicated
        // last element is overwritten by the shift below.
        if (!found && (length < 5) && length > 0) {
            g_recentFileList.add(length, g_recentFileList.get(length - 1));
        }

        // The bound uses the old length, so with one entry the loop is skipped and only slot 0 is
        // rewritten.
        for (int i = Math.min(4, length - 1); i >= 1; i--) {
            g_recentFileList.setElementAt(g_recentFileList.get(i - 1), i);
        }
        if (length == 0) {
            g_recentFileList.add(path);
        } else {
            g_recentFileList.setElementAt(path, 0);
        }
        updateRecentlySavedList();
    }

    /**
     * Starts at the third item from the end, just above the separator and Exit, and walks
     * backwards: recent-file items are removed until the Properties item is found, and if recent
     * items existed the separator just after Properties goes too. Separators return null from
     * getItem and are passed over. Then the list is reinserted after Properties and one separator
     * is put before it, so two files first at p+1 and p+2 end at p+2 and p+3.
     */
    private static void updateRecentlySavedList() {
        JMenu jFileMenu = g_mainFrame.getJMenuBar().getMenu(0);
        int startPoint = jFileMenu.getItemCount() - 1 - 1 - 1;
        int propertiesIndex = 0;
        // Remove all of the old recently opened file menu items...
        for (int i = startPoint; i >= 0; i--) {
            JMenuItem item = jFileMenu.getItem(i);
            if (item != null) {
                Action action = item.getAction();
                if (action instanceof RecentlySavedFileAction) {
                    jFileMenu.remove(i);
                } else if (action.equals(g_FilePropertiesAction)) {
                    if (i != startPoint) {
                        jFileMenu.remove(i + 1);
                    }
                    propertiesIndex = i;
                    break;
                }
            }
        }

        //now update the list
        int count = 1;
        for (int i = 0; i < g_recentFileList.size(); i++, count++) {
            String filename = (String) g_recentFileList.get(i);
            String actionTitle = Integer.toString(count) + " " + filename;
            RecentlySavedFileAction recent = new RecentlySavedFileAction(actionTitle, filename);
            JMenuItem menuItem = new JMenuItem(recent);
            if (count < 10) {
                menuItem.setMnemonic(Integer.toString(count).charAt(0));
            }
            // Each entry goes at propertiesIndex + 1 + i, directly after the previous one.
            jFileMenu.insert(menuItem, propertiesIndex + i + 1);
            // Insert a separator above the first file
            if (i == g_recentFileList.size() - 1) {
                jFileMenu.insertSeparator(propertiesIndex + 1);
            }
        }
    }

    /**
     * Brings its frame forward, maximizing it first when it is minimized to an icon.
     */
    private static class ActiveWorksheetAction extends AppAction {
        private JInternalFrame g_frame = null;

        public ActiveWorksheetAction(String title, JInternalFrame frame) {
            super(title, MinerApp.getIcon("plain_gray.gif"));
            g_frame = frame;
        }

        public void actionPerformed(ActionEvent e) {
            JDesktopPane desktop = MinerApp.getMainFrame().getDesktop();
            try {
                if (g_frame.isIcon()) {
                    g_frame.setMaximum(true);
                }
                desktop.getDesktopManager().activateFrame(g_frame);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public boolean canAct() {
                return true;
            }

        public javax.swing.JInternalFrame getFrame() {
            return g_frame;
        }
    }

    /**
     * Retrieves the current user's home directory
     */
    public static final String getUserHome() {
        // Returns user.home as read at startup, not the work directory that init later stores in
        // that property.
        return g_userHome;
    }

    /**
     * Retrieves the current user's name
     */
    public static final String getUserName() {
        return g_userName;
    }

    /**
     * Retrieves the $SPRIME_HOME directory in string form
     */
    public static final String getSprimeHome() {
        return g_sprimeHome;
    }

    /**
     * Retrieves the S-PLUS home directory
     */
    public static final String getSplusHome() {
        return g_splusHome;
    }

    /**
     * Returns the top-level user directory containing all the MinerApp
     * specific directories corresponding to a particular user.  This directory
     * should appear in the users application data directory in order to
     * comply with stored application data guidelines.
     */
    public static final String getWorkDir() {
        // Returns the work directory chosen by init or, when that could not be created, the
        // fallback from setupWorkingDir.
        return g_workDir;
    }

    /**
     * Retrieves the settings directory
     */
    public static final String getSettingsDir() {
        return g_settingsDir;
    }

    /**
     * Retrieves the temporary files directory
     */
    public static final String getTempDir() {
        return g_tempDir;
    }

    /**
     * Retrieves the S-PLUS Chapter corresponding to the default working directory (i.e. S-PLUS Project)
     */
    public static final String getDefaultWorkingChapter() {
        return g_splusProj;
    }

    /**
     * Retrieves the user's application data directory
     */
    public static final String getUserAppDataDir() {
        // May be null when neither LOCALAPPDATA nor APPDATA is set.
        return g_userAppData;
    }

    /**
     * Returns user specific examples directory after constructing a corresponding directory
     * in the users work space and populating that directory with examples files.
     */
    public static String getUserExamplesDirectory(Component parentComponent) {
        // Returns the examples folder in the work directory if present, otherwise asks to copy the
        // installed examples there. Cancelling or failing to create the folder returns null;
        // otherwise the copy runs with a wait cursor on the parent, when given, and a status
        // message, both restored afterwards.
        File systemExamplesDirectory = new File(MinerApp.getSprimeHome() + "/examples");
        File userExamplesDirectory = new File(MinerApp.getWorkDir() + "/examples");

        if (userExamplesDirectory.exists()) {
            return userExamplesDirectory.getPath();
        }
        int answer = AcceleratorOptionPane.showOKCancelDialog(parentComponent, MinerApp.getText("MinerApp_msg_examplesDirDoesntExist") +
                "\n     " + userExamplesDirectory.getPath() +
                "\n\n" + MinerApp.getText("MinerApp_msg_CreateExamplesDir") +
                "\n     " + systemExamplesDirectory.getPath(),
                MinerApp.getText("MinerApp_msg_copySystemExamples"),
                JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }
        if (!userExamplesDirectory.mkdirs()) {
            AcceleratorOptionPane.showOKDialog(parentComponent, MinerApp.getText("MinerApp_msg_errorCreatingDirectory") +
                    " " + userExamplesDirectory.getPath());
            return null;
        }

        // Copy the dir contents
        java.awt.Cursor oldCursor = null;
        if (parentComponent != null) {
            oldCursor = parentComponent.getCursor();
            parentComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        String oldStatus = getMainFrame().getStatusText();
        getMainFrame().setStatusText(MinerApp.getText("MinerApp_msg_copyingExampleFiles"));
        copyDirectoryContents(systemExamplesDirectory, userExamplesDirectory);
        if (parentComponent != null && oldCursor != null) {
            parentComponent.setCursor(oldCursor);
        }
        getMainFrame().setStatusText(oldStatus);
        return userExamplesDirectory.getPath();
    }

    /**
     * This method copies the contents of a directory to a corresponding directory
     */
    public static void copyDirectoryContents(File fromDir, File toDir) {
        // Get the files in the from dir
        File filesToCopy[] = fromDir.listFiles();
        // listFiles returns null when fromDir is not a readable directory, so nothing is copied.
        if (filesToCopy == null) {
            return;
        }
        for (int i = 0; i < filesToCopy.length; i++) {
            File fromFile = filesToCopy[i];
            if (!fromFile.exists()) {
                continue;
            }
            File toFile = new File(toDir, fromFile.getName());

            if (fromFile.isDirectory()) {
                // Create the corresponding to dir and recurse
                if (toFile.mkdir()) {
                    // Subfolders are copied only when the target subfolder is newly created; an
                    // existing one is skipped with all of its contents.
                    copyDirectoryContents(fromFile, toFile);
                }
            } else {
                copyFile(fromFile, toFile);
            }
        }
    }

    /**
     * This method copies the contents of a file to a corresponding file
     */
    public static void copyFile(File fromFile, File toFile) {
        // Copies in 32 KiB chunks until read returns -1; any error is printed and may leave a
        // partial target file.
        try {
            byte buf[] = new byte[32768];
            DataInputStream in = new DataInputStream(
                    new FileInputStream(fromFile));
            DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(toFile));
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set the current execution message severity to the debug level.
     */
    public static void setDebugMessageSeverity() {
        // Each of these setters moves only the display threshold; the log threshold is set
        // separately through setLogMessageSeverity.
        g_messageSeverity = DEBUG_MESSAGE_SEVERITY;
    }

    /**
     * Set the current execution message severity to the verbose level.
     */
    public static void setVerboseMessageSeverity() {
        g_messageSeverity = VERBOSE_MESSAGE_SEVERITY;
    }

    /**
     * Set the current execution message severity to the information level.
     */
    public static void setInformationMessageSeverity() {
        g_messageSeverity = INFORMATION_MESSAGE_SEVERITY;
    }

    /**
     * Set the current execution message severity to the warning level.
     */
    public static void setWarningMessageSeverity() {
        g_messageSeverity = WARNING_MESSAGE_SEVERITY;
    }

    /**
     * Set the current execution message severity to the error level.
     */
    public static void setErrorMessageSeverity() {
        g_messageSeverity = ERROR_MESSAGE_SEVERITY;
    }

    /**
     * Set the current execution message severity to the given level.
     */
    public static void setMessageSeverity(int val) {
        g_messageSeverity = val;
    }

    /**
     * Get the current execution message severity.  This
     * level controls the interactive display level.
     */
    public static int getMessageSeverity() {
        return g_messageSeverity;
    }

    /**
     * Set the current execution message severity to the given level.
     * This controls logging specifically.
     */
    public static void setLogMessageSeverity(int val) {
        g_logMessageSeverity = val;
    }

    /**
     * Get the current logging message severity.  This
     * level controls logging.
     */
    public static int getLogMessageSeverity() {
        return g_logMessageSeverity;
    }

    /**
     * Generic message output specifically intended for interactive/batch purposes.
     * This should not be used for regular in-process messaging out to viewers
     * that require message content classification.
     */
    public static void println(String msg) {
        // DEBUG severity means that, with the default thresholds, the text is logged but not shown
        // in the pane.
        outputText(msg, DEBUG_MESSAGE_SEVERITY, true);
    }

    /**
     * Establishes a string buffer to saved text output
     */
    public static void startSavingBatchOutput() {
        // While saving is on, every message passing the display threshold is also appended to this
        // buffer; stopSavingBatchOutput returns it and turns saving off.
        m_savedBatchOutput = new StringBuffer(2000);
    }

    /**
     * Stops saving text output to the string buffer
     */
    public static String stopSavingBatchOutput() {
        // Returns "" when saving was never started.
        String val = "";
        if (m_savedBatchOutput != null) {
            val = m_savedBatchOutput.toString();
        }
        m_savedBatchOutput = null;
        return val;
    }

    /**
     * Generic message output specifically intended for interactive/batch purposes.
     * This should not be used for regular in-process messaging out to viewers
     * that require message content classification.
     */
    public static void outputText(String msg, int severity, boolean addNewLine) {
        // Two independent gates: at or above the display threshold the text goes to the output
        // pane, in interactive runs with a frame, and to the saved buffer; at or above the log
        // threshold it goes to System.out in interactive runs and to the batch log when set. With
        // the defaults a WARNING reaches all four and a DEBUG message only the logs. Null messages
        // are dropped.
        if (msg == null) {
            return;
        }
        String outMsg = addNewLine ? msg + "\n" : msg;

        if (severity >= g_messageSeverity) {
            if (isInteractive()) {
                MinerFrame fr = getMainFrame();
                TextOutputScrollPane pane = (fr == null) ? null : fr.getOutputScrollPane();
                if (pane != null) {
                    pane.append(outMsg, severity);
                }
            }
            if (m_savedBatchOutput != null) {
                m_savedBatchOutput.append(outMsg);
            }
        }
        if (severity >= g_logMessageSeverity) {
            if (isInteractive() && severity >= g_logMessageSeverity) {
                System.out.print(outMsg);
            }
            if (getBatchLogfileStream() != null) {
                getBatchLogfileStream().print(outMsg);
            }
        }
    }

    /**
     * Returns the value currently displayed in the text of the "status bar", which is displayed at the left and
     * lower portions of the enterprise miner frame.
     */
    public static String getStatusText() {
        // Headless runs report the BDL progress message when that progress bar is enabled, and ""
        // otherwise.
        if (isHeadless()) {
            if (isInBDL() && BDLManager.windowsProgressBarEnabled()) {
                return BDLManager.windowsProgressBarGetMessage();
            }
            return "";
        }

        return g_mainFrame.getStatusText();
    }

    /**
     * Sets the String of text in the "status bar",
     * which is displayed at the left and lower portions of the
     * enterprise miner frame.
     */
    public static void setStatusText(String msg) {
        // Headless calls go to the BDL progress bar when it is enabled and are otherwise dropped.
        if (isHeadless()) {
            if (isInBDL() && BDLManager.windowsProgressBarEnabled()) {
                BDLManager.windowsProgressBarSetMessage(msg);
            }
            return;
        }
        g_mainFrame.setStatusText(msg);
    }

    /**
     * Indicates what percentage of a task is currently done.
     * Updates the
     * progress bar in the application frame to display the progress of the task
     * currently under execution.
     */
    public static void setProgressDone(int percent) {
        // Same headless rule for the progress percentage.
        if (isHeadless()) {
            if (isInBDL() && BDLManager.windowsProgressBarEnabled()) {
                BDLManager.windowsProgressBarSetPos(percent);
            }
            return;
        }
        g_mainFrame.setProgressDone(percent);
    }

    /**
     * The current sub-task is still underway.
     * Makes sure
     * the progress bar in the application frame is alive.
     */
    public static void setSameProgressDone() {
        if (isHeadless()) {
            if (isInBDL() && BDLManager.windowsProgressBarEnabled()) {
                BDLManager.windowsProgressBarSameDone();
            }
            return;
        }
        g_mainFrame.setSameProgressDone();
    }

    /**
     * Shows the progress bar in the given application frame.
     */
    public static void showBDLProgress(boolean show) {
        g_mainFrame.showBDLProgress(show);
    }

    /**
     * Resets the mouse cursor associated with the node viewer whose id is provided by the viewerID
     */
    public static void resetCursor(int viewerID) {
        // viewerID is the index that registerNodeViewer returned for this viewer.
        NodeViewer nv = (NodeViewer) g_nodeViewers.get(viewerID);
        nv.resetCursor();
    }

    /**
     * Register a node viewer to the global viewer list to have document
     * synchronize control (i.e. selection)
     */
    public static int registerNodeViewer(NodeViewer nv) {
        // The ID is the viewer's position in the list at registration time.
        int location = g_nodeViewers.size();
        g_nodeViewers.add(nv);
        return location;		// Return identifier
    }

    /**
     * Remove a node viewer from the global viewer list.  This
     * method should be called on viewer delete.
     */
    public static boolean removeNodeViewer(NodeViewer nv) {
        return g_nodeViewers.remove(nv);
    }

    /**
     * Queries whether the current platform is a Windows platform.
     * @return $true$ if the current platform is a Windows platform like
     * NT, 98 etc.
     * @return $false$ otherwise.
     */
    public static final boolean isWindowsOS() {
        return g_isWindowsOS;
    }

    /**
     * Queries whether the current platform is a Solaris platform.
     * @return $true$ if the current platform is Solaris Sparc platform or
     * Solaris Intel platform.
     * @return $false$ otherwise.
     */
    public static final boolean isSolarisOS() {
        return g_isSolarisOS;
    }

    /**
     * Queries whether the current platform is a Unix platform.
     * @return $true$ if the current platform is a any of the supported
     * Unix platforms.
     * @return $false$ otherwise.
     */
    public static final boolean isUnixOS() {
        return (g_isSolarisOS || g_isLinuxOS || g_isHPUXOS || g_isAIXOS);
    }

    /**
     * Returns the interactive status of MinerApp, which corresponds to 
     * interactivity requirements for this enterprise miner application.
     * @return $true$ if the application is running in interactive mode.
     * @return $false$ otherwise.
     */
    public static final boolean isInteractive() {
        return g_isInteractive;
    }

    /**
     * Returns the headless status of MinerApp, which corresponds to 
     * an interactivity requirement for this enterprise miner application.
     * @return $true$ if the application is not running interactively or is running in BDL.
     * @return $false$ otherwise.
     */
    public static final boolean isHeadless() {
        // BDL counts as headless even when init was asked for interactive mode.
        boolean headless = !g_isInteractive || isInBDL();
        return headless;
    }

    /**
     * Returns a flag indicating the status of the license, which corresponds to
     * S-PLUS for client or engine based intensive numerical capabilities.
     * @return $true$ if the client has an S-PLUS license.
     * @return $false$ otherwise.
     */
    public static final boolean isSplusLicensed() {
        // Inside BDL the answer is always no, without starting a session; elsewhere the first call
        // starts the session through getSession, which records the answer.
        if (!g_checkedSplusLicenseFlag) {
            if (isInBDL()) {
                g_checkedSplusLicenseFlag = true;
                g_hasSplusLicenseFlag = false;
            } else {
                getSession();	// Will figure it out
            }
        }
        return g_hasSplusLicenseFlag;
    }

    /**
     * Predicate used to determine if the given node name is a node that executes
     * on an S-PLUS engine.
     */
    public static final boolean isSplusEngineNode(String name) {
        // Exact, case-sensitive match of a fully qualified class name.
        for (int i = SPLUS_ENGINE_NODES.length - 1; i >= 0; i--) {
            if (SPLUS_ENGINE_NODES[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given node name should be displayed within the palette
     */
    public static final boolean showForBeta3(String name) {
        // On Windows, show all nodes
        if (isWindowsOS()) {
            return true;
        }

        // Off Windows, names in INVISIBLE_BETA_NODES are hidden and all others are shown.
        for (int i = INVISIBLE_BETA_NODES.length - 1; i >= 0; i--) {
            if (INVISIBLE_BETA_NODES[i].equals(name)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if the given node name should be displayed within the palette
     */
    public static final boolean showIfSpotfirePackageInstalled(String name) {
        // Names outside SPOTFIRE_PACKAGE_NODES are always shown; listed ones only when the package
        // jar exists in the S-PLUS home library.
        for (int i = SPOTFIRE_PACKAGE_NODES.length - 1; i >= 0; i--) {
            if (SPOTFIRE_PACKAGE_NODES[i].equals(name)) {
                String spotfirePackageJar = MinerApp.getSplusHome() + "/library/Spotfire/jars/Spotfire.jar";
                File jar = new File(spotfirePackageJar);
                return jar.exists();
            }
        }
        return true;
    }

    public static boolean isMainAppCreated() {
        return (g_mainApp != null);
    }

    public static String getPDFViewer() {
        return getGlobalOptions().getValue("pdfViewer", "");
    }

    public static String getHTMLViewer() {
        return getGlobalOptions().getValue("htmlViewer", "");
    }

    /* ======================================================================= */
    //	  Gets Font of the UI font name with the given style and size
    /* ======================================================================= */

    public static Font
    getFont(int style, int size) {
        // A new Font on each call, in the face chosen by init.
        Font dlgFont = new Font(m_uiFontName, style, size);
        return dlgFont;
    }

    /**
     * One viewer per worksheet and node, keyed like "ws1|12". A new one is instantiated by class
     * name through ExtensionManager, an existing one is shown again, and both get the node name
     * and IDs. Errors, such as a class that is not an ExecViewer, are printed.
     */
    public static void createExecViewer(String worksheetID, String nodeID, String nodeName, String displayClassName) {
        try {
            String key = worksheetID + "|" + nodeID;
            System.out.println("creating exec viewer for " + key + " class=" + displayClassName);
            ExecViewer disp = (ExecViewer) g_execViewerMap.get(key);
            if (disp == null) {
                Class cl = ExtensionManager.getClassForName(displayClassName);
                disp = (ExecViewer) cl.newInstance();
                g_execViewerMap.put(key, disp);
            } else {
                disp.show();
            }
            disp.setNodeName(nodeName);
            disp.setWorksheetID(worksheetID);
            disp.setNodeID(nodeID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * vals[0] names the message and the optional vals[1] holds its argument array, so {"m", {"x"}}
     * dispatches m with one argument. A missing viewer, or empty vals, returns null.
     */
    public static Object sendMessageToExecViewer(String worksheetID, String nodeID, Object[] vals) {
        ExecViewer disp = getExecViewer(worksheetID, nodeID);
        if (disp == null || vals == null || vals.length < 1) {
            return null;
        } else {
            String msg = (String) vals[0];
            Object[] args = ((vals.length < 2) ? null : (Object[]) vals[1]);
            return EngineMessageHandler.dispatchMessage(disp, msg, args);
        }
    }

    /**
     * The viewer closes itself first, then its map entry is removed.
     */
    public static void closeExecViewer(String worksheetID, String nodeID) {
        System.out.println("closing exec viewer " + worksheetID + "|" + nodeID);
        ExecViewer disp = getExecViewer(worksheetID, nodeID);
        if (disp == null) {
            return;
        }
        disp.closeExecViewer();
        unlinkExecViewer(worksheetID, nodeID);
    }

    public static void unlinkExecViewer(String worksheetID, String nodeID) {
        System.out.println("unlinking exec viewer " + worksheetID + "|" + nodeID);
        g_execViewerMap.remove(worksheetID + "|" + nodeID);
    }

    private static ExecViewer getExecViewer(String worksheetID, String nodeID) {
        ExecViewer disp = (ExecViewer) g_execViewerMap.get(worksheetID + "|" + nodeID);
        return disp;
    }

    public static void nodeStateChanged(ActivityNodeModel model) {
        // Changes made by the user or the GUI during a run are queued; changes written back from
        // the engine are excluded through g_engineChangingState.
        if (isRunning() && !g_engineChangingState) {
            g_nodesToInvalidate.put(new Integer(model.getID()), model);
        }
    }

    /**
     * After a run, each queued node re-derives its own state, and the queue is emptied for the
     * next run.
     */
    private static void executionEnded() {
        Iterator keys = g_nodesToInvalidate.keySet().iterator();
        while (keys.hasNext()) {
            Integer key = (Integer) keys.next();
            ActivityNodeModel model = (ActivityNodeModel) g_nodesToInvalidate.get(key);
            model.getState().changeState(model);
        }
        g_nodesToInvalidate.clear();
    }

    /**
     * Paints the component at its full scrollable size: the scroll bars next to its viewport
     * supply the full width and height as their maxima and are scrolled to 0 first. The selection
     * is copied and cleared before painting and re-extended afterwards. Size and scroll positions
     * are restored only if the size was changed. Returns an RGB image; no JPEG encoding happens
     * here.
     */
    public static BufferedImage getAsJPEG(Component comp) {
        Dimension rect = comp.getSize();
        Dimension oldRect = comp.getSize();
        Container cont = comp.getParent();
        JScrollBar hBar = null, vBar = null;
        Point barLoc = new Point();
        // A component in a scroll pane has a viewport as parent, and the scroll bars are siblings
        // of the viewport, so the search moves one level up.
        if (cont instanceof JViewport) {
            cont = cont.getParent();
        }
        if (cont != null) {
            for (int i = 0; i < cont.getComponentCount(); i++) {
                Component child = cont.getComponent(i);
                if (child instanceof JScrollBar) {
                    JScrollBar sb = (JScrollBar) child;
                    if (sb.getOrientation() == JScrollBar.HORIZONTAL) {
                        // A scroll bar's maximum is the full extent of the view on that axis,
                        // which becomes the image size.
                        rect.width = sb.getModel().getMaximum();
                        barLoc.x = sb.getValue();
                        sb.setValue(0);
                        hBar = sb;
                    } else {
                        rect.height = sb.getModel().getMaximum();
                        barLoc.y = sb.getValue();
                        sb.setValue(0);
                        vBar = sb;
                    }
                }
            }
            if (!rect.equals(oldRect)) {
                comp.setSize(rect.width, rect.height);
            }
        }

        // clear the selection so it isn't painted into the image; restored afterwards
        JGoSelection sel = null;
        // The selection is handled only when that container is a WorksheetView.
        if (cont instanceof WorksheetView) {
            JGoSelection oldSel = ((WorksheetView) cont).getSelection();
            JGoListPosition pos = oldSel.getFirstObjectPos();
            sel = new JGoSelection();
            while (pos != null) {
                JGoObject obj = oldSel.getObjectAtPos(pos);
                pos = oldSel.getNextObjectPos(pos);
                sel.extendSelection(obj);
            }
            oldSel.clearSelection();
        }

        // Image size is the full extent, or the visible size when no scroll bars were found.
        BufferedImage bimage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
        comp.paint(bimage.createGraphics());

        if (sel != null && cont instanceof WorksheetView) {
            JGoSelection newSel = ((WorksheetView) cont).getSelection();
            JGoListPosition pos = sel.getFirstObjectPos();
            while (pos != null) {
                JGoObject obj = sel.getObjectAtPos(pos);
                pos = sel.getNextObjectPos(pos);
                newSel.extendSelection(obj);
            }
        }

        if (cont != null && !rect.equals(oldRect)) {
            comp.setSize(oldRect.width, oldRect.height);
            if (hBar != null) {
                hBar.setValue(barLoc.x);
            }
            if (vBar != null) {
                vBar.setValue(barLoc.y);
            }
        }
        return bimage;
    }

    /**
     * Export goes through ExportGraphCommand, and the returned File names whatever image file that
     * command reports.
     */
    public static File saveAsJPEG(Component comp) {
        ExportGraphCommand exportCommand
                = new ExportGraphCommand(MinerApp.getMainFrame(),
                ((JComponent) comp));
        exportCommand.doExecute();
        return new File(exportCommand.getImageFilename());
    }

    /**
     * Serves runInMainThread on the calling thread forever at minimum priority: it waits until a
     * request is posted, runs it, stores the outcome, and wakes the requester by clearing the slot
     * under the request lock.
     */
    private static void handleMainThreadRequests() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // wait for requested runnables and run them; the result (or the thrown
        // exception) is left in g_mainThreadResult for the caller.
        g_mainThreadRequest = null;
        g_mainThreadWaitObject = new Object();
        g_mainThreadRequestWaitObject = new Object();
        while (true) {
            synchronized (g_mainThreadWaitObject) {
                if (g_mainThreadRequest == null) {
                    try {
                        g_mainThreadWaitObject.wait();
                    } // returns when new Runnable is requested
                    catch (InterruptedException ex) {
                    }
                }
            }
            if (g_mainThreadRequest != null) {
                g_mainThreadResult = runReturningException(g_mainThreadRequest);
                synchronized (g_mainThreadRequestWaitObject) {
                    g_mainThreadRequest = null;
                    g_mainThreadRequestWaitObject.notify();
                }
            }
        }
    }

    /**
     * Turns any Exception or Error into a return value; null means the runnable completed
     * normally.
     */
    private static Object runReturningException(Runnable req) {
        try {
            req.run();
            return null;
        } catch (Exception ex) {
            return ex;
        } catch (Error ex) {
            return ex;
        }
    }

    /**
     * Without a serving thread, or while another request is pending, the request simply runs on
     * the caller. Otherwise it is posted, the server is woken, and the caller waits on the request
     * lock, rechecking every second until the slot is empty, then returns the outcome.
     */
    public static Object runInMainThread(Runnable req) {
        if ((!isInteractive()) || g_mainThreadRequestWaitObject == null || g_mainThreadWaitObject == null) {
            // there is no main thread to hand the request to.  Just run the request in the current thread.
            return runReturningException(req);
        }
        synchronized (g_mainThreadRequestWaitObject) {
            // A pending request means another caller is mid hand-off, so this one runs locally
            // instead of waiting.
            if (g_mainThreadRequest != null) { // this shouldn't happen but don't die if it does
                return runReturningException(req);
            }
            g_mainThreadRequest = req;
            synchronized (g_mainThreadWaitObject) {
                g_mainThreadWaitObject.notify(); // tell main thread to do their thing...
            }
            // don't return until the request has been serviced and the result or ex extracted
            while (g_mainThreadRequest != null) {
                try {
                    // wait releases the request lock, which the serving thread needs before it can
                    // clear the slot and notify.
                    g_mainThreadRequestWaitObject.wait(1000);
                    // wake up every second or so to check whether the request has been serviced
                } catch (InterruptedException ex) {
                    // don't care what wakes me up.  Go back to sleep to wait for the main thread to
                    // finish and return the result
                }
            }
            return g_mainThreadResult;
        }
    }

    public static boolean
    isInBDL() {
        // Read once; changes to the property after the first call are not seen.
        if (m_isInBDLInit == false) {
            m_isInBDL = System.getProperty("iminer.in.bdl", "").equalsIgnoreCase("true");
            m_isInBDLInit = true;
        }
        return m_isInBDL;
    }

    public static ResourceBundle
    getBundle(String bundleName) {
        // Loaded for the current LOCALE_LANGUAGE and LOCALE_COUNTRY; a missing bundle returns the
        // sentinel instead of throwing.
        ResourceBundle bundle = null;
        try {
            Locale currentLocale = new Locale(MinerApp.LOCALE_LANGUAGE,
                    MinerApp.LOCALE_COUNTRY);
            bundle = ResourceBundle.getBundle(bundleName, currentLocale);
        } catch (MissingResourceException e) {
            bundle = m_errorBundle;
        }
        return bundle;
    }

    public static boolean
    isErrorBundle(ResourceBundle bundle) {
        return bundle == m_errorBundle;
    }

    public static String
    getBundleString(ResourceBundle bundle, String key) {
        // A missing key is logged and, like a missing bundle, yields the placeholder text.
        String string = "[Resource Not Found]";
        if (!isErrorBundle(bundle)) {
            try {
                string = bundle.getString(key);
            } catch (MissingResourceException e) {
                println("Error finding bundle key: " + key);
            }
        }
        return string;
    }

    public static String
    getImlFileName(String lib) {
        // For a non-English locale the localized library file is preferred when it exists in the
        // bigdata xml folder, for example "core" becoming core_de_DE.iml. Otherwise the plain name
        // is used and the miss is logged.
        String libFilename = lib + ".iml";
        if (MinerApp.INTERNATIONAL) {
            String iLib = lib + "_" + MinerApp.LOCALE_LANGUAGE
                    + "_" + MinerApp.LOCALE_COUNTRY + ".iml";
            File iFile = new File(getSplusHome() + "/library/bigdata/xml/" + iLib);
            if (iFile.exists()) {
                libFilename = iLib;
            } else {
                println("Can't find localized file " + iLib + " : will use " + libFilename);
            }
        }

        println("Using IML file: " + libFilename);
        return libFilename;
    }}
