package com.dorvilix.miner;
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
import java.beans.PropertyVetoException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.Vector;
import javax.swing.filechooser.FileSystemView;

public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, 
                                 SplusWinSessionListener {
    
    private static boolean      g_isWindowsOS = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;
    
    // S-PLUS project directory
    private static String               g_splusProj;

    private static SplusSession         g_splusSession;
    
    private static boolean              g_addSplusListener = true;

    private static MinerApp             g_mainApp;
    
    private static MinerFrame           g_mainFrame;
    
    private static HelpManager          g_helpManager;
    
    private static ResourceManager      g_resourceManager;
    
    /*
     * The standard output when the application was started.
     */
    private static PrintStream g_originalStandardOut = null;

    /*
     * If the user is starting the app in batch mode and requested a logfile,
     * all output is captured here.
     */
    private static PrintStream g_batchLogfileStream = null;

    // Returned when an error was generated.
    public static int ERROR_CODE    = 1;
    
    /* 
     * When Miner is run from command line, it can return either successful or
     * error.
     */ 
    private static int g_returnCode = SUCCESS_CODE;

    /**
     * A list of recently opened/saved filenames.
     */
    private static Vector           g_recentFileList;
    
    // Worksheet editing/evaluation flags, values, locks, etc.
    private static Object           g_evalSync = new Object();
    
    private static boolean          g_evalInProgress = false;
    
    /*
     * Expensive to store/load all of the "globalOptions" where most of the time they dont change.
     * This value is used to hold the last value so we can check to see if it has changed and only
     * store the value to the engine if it has changed.
     */
    private static XTProps          g_lastGlobalOptions;

    private static boolean          g_splusBusy = false;
    
    /*
     * If running in headless mode we need an object to represent the "view" that is editing
     * the network.
     */
    private static WorksheetView    g_bdView;
    
    /**
     * Make a File from the passed filename.
     * If the filename is not absolute, it is taken as relative to the app home.
     * @param filename The filename to make into a File.
     * @return The File for the filename.
     */
    private static File getAbsolutePathFile( String filename )
    {
        File argumentFile = new File( filename );
        // Relative names are resolved against the application home, not the current working
        // directory.
        if ( !argumentFile.isAbsolute() ) {
            argumentFile = new File( getSprimeHome() + "/" + filename );
        }
        return argumentFile;
    }
    
    private static AppAction g_RunAction;
    private static AppAction g_RunToHereAction;
    private static AppAction g_StopAction;
    
    // The g_checkedSplusLicenseFlag is set to true if we found out if a license is available
    // While the g_hasSplusLicenseFlag is set to true if a license is avaialble.
    private static boolean g_checkedSplusLicenseFlag = false;
    private static boolean g_hasSplusLicenseFlag     = false;
    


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
        String[] showPath = new String [] { "ExplorerPage", "", "show" };
        Vector editableNames = globalProps.getSubProperties( showPath[0] );
        
        int ret = 0;
        // Counts only the entries with show set to true that come before editName; with entries
        // A(shown), B(hidden), C(shown), asking for C gives 1.
        for (int i = 0; i < editableNames.size(); i++)
        {
            showPath[1] = (String)editableNames.get( i );
            // The match is checked before counting, so the element's own visibility never shifts
            // its own position.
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
        String extension = "";
        String fileName = desiredName;
        String tFileName = desiredName;
        
        // Only the last dot starts the extension, so "a.b.txt" keeps "a.b" as the stem and ".txt"
        // as the extension.
        int extensionLoc = desiredName.lastIndexOf( "." );
        if ( extensionLoc > -1 )
        {
            tFileName = fileName = desiredName.substring( 0, extensionLoc );
            extension = desiredName.substring( extensionLoc );
        }

        int num = 2;
        Vector currentEditNames = globalProps.getSubProperties( "ExplorerPage" );
        
        String settingsDir = System.getProperty("user.home") + "/" + ".miner_settings_8_2" + "/" ;
        
        // A name counts as taken if it is already an explorer entry or a file of that name exists
        // in the settings directory; "model.txt" tries "model2.txt", then "model3.txt", and so on.
        while ( currentEditNames.contains( fileName + extension ) || new File(settingsDir + fileName + extension).exists() )
        {
            // The suffix goes before the extension and always starts from the original stem, so
            // names grow as model2, model3 rather than model22.
            fileName = tFileName + Integer.toString( num++ );
        }
        
        return fileName + extension;
    }
    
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
        String fileStem = filename;
        String ext = ".imw";
        // The ".imw" suffix is matched case-insensitively and removed; any other name just gets
        // ".wsd" appended, so "notes.txt" becomes "notes.txt.wsd".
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
        
        // An empty ID means no engine worksheet exists yet; one is created and the ID stored on
        // the document so later calls reuse it.
        if (worksheetID.equals("")) {
            String worksheetDirPath = getWorksheetDirPath(doc);
            // An empty or null directory path asks the engine to create a temporary worksheet
            // directory; this flag keeps that initial case apart from later ones.
            boolean initTempWSD = (worksheetDirPath == null) || worksheetDirPath.equals("");

            String imwPath = doc.getLocation();
            if (imwPath == null) imwPath = "";
            boolean imwIsReadOnly = doc.isLocationReadOnly();

            // get worksheetID from engine
            Object obj = GuiMessageHandler.sendMessageToEngine( "", "", "createEngineNetworkManager", new Object[] { worksheetDirPath, imwPath, new Boolean(imwIsReadOnly) } );
            // The engine reports failures by returning an Exception object rather than throwing
            // one, so it is rethrown here.
            if ((obj != null) && (obj instanceof Exception)) {
                throw (Exception)obj;
            }
            if ((obj == null) || !(obj instanceof String) || "".equals(obj)) {
                throw new Exception("error creating worksheet directory " + worksheetDirPath + ": " + obj);
            }
            worksheetID = (String) obj;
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
            // A document counts as temporary only when the engine reports a temp directory that
            // was not asked for as the initial empty directory.
            doc.setIsTemp(wsdIsTemp && !initTempWSD);

            // if doc network has no datadir set a temp WSD, point to the temp WSD
            if (wsdIsTemp) {
                XTProps props = doc.getWorksheetProperties();
                String currentDefaultFileDir = props.getValue("defaultFileDir", "");
                String currentWSDDir = props.getValue("wsdDir", "");
                // Skipped for the initial temp directory because worksheetDirPath is empty there
                // and has no parent to use.
                if (currentDefaultFileDir.equals("") && !initTempWSD) {
                    File parentDir = new File(worksheetDirPath).getParentFile();
                    props.set("defaultFileDir", parentDir.getPath());
                    MinerApp.outputText("Worksheet Default File Directory set to " + parentDir.getPath(), 3, true);
                }
                if (!currentWSDDir.equals("")) {
                    props.set("wsdDir", "");
                    MinerApp.outputText("Worksheet Data Directory set to \"\"", 3, true);
                }
                doc.setWorksheetProperties(props);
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
        // Null is turned into an empty string so the engine call always gets a string argument.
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
        // Documents with a dummy engine connection never talk to the engine, so nothing is sent
        // for them.
        if ( ( doc == null ) || doc.isDummyEngineConnection() ) { return; }
        
        String worksheetID = getCurrentWorksheetID( doc );
        
        try
        {
            // Make sure that the engine is updated with the latest global options,
            // sending them only when they changed since the last send.
            XTProps currentGlobalOptions = getGlobalOptions();          
            // A copy is sent and then cached, so later edits to the live options object still
            // count as a change on the next comparison.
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
            // A copy is sent so that the engine call never shares the live network being edited in
            // the GUI.
            XTNetwork net = (XTNetwork)doc.getXTNetwork().copy();
            Object obj = GuiMessageHandler.sendMessageToEngine( worksheetID, "", "saveGuiNetwork", new Object[] { net } );
            net = null;
            System.gc();
            if ( obj instanceof Exception ) {
                System.out.println("error saving network to engine: " + obj);
                throw( (Exception)obj );
            }
            // The dirty flag is reset only after a successful save; an error result throws first
            // and leaves the network marked dirty for a retry.
            doc.resetEngineNetworkDirty();
        }
    }

    /** 
     * processDataQuery methods are required by "implements SplusEngineQueryHandler"
     */
    public SplusDataResult processDataQuery( String cmd ) 
    {
        return eval( cmd );
    }

    public SplusDataResult processDataQuery( String cmd, int timeout )
    {
        return eval( cmd );
    }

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

    public void eventOccurred( SplusWinSessionEvent event )
    {
        if (event == null) return;
        switch ( event.getType() )
        {
            // Event type 1 marks the session busy and 2 marks it idle; these drive the status bar
            // and the run and stop actions.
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

    public static void writeEngineInput( final String expr )
    {
        if(g_splusSession != null) {
            // The listener is attached once, on the first write, and the flag keeps it from being
            // added again.
            if (g_addSplusListener) {
                ((SplusWinSessionImpl)g_splusSession).addListener(g_mainApp);
                g_addSplusListener = false;
            }
            // The write runs on its own thread so the caller is never blocked while the session
            // takes the input.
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
        // Start-up is tried at most once; after a failure the license flag stays checked and null
        // is returned from then on without retrying.
        if(g_splusSession == null && !MinerApp.isInBDL() && !g_checkedSplusLicenseFlag) {
            // An interactive command line value already set by the user is kept; "T" is used only
            // when none is given.
            System.setProperty("splus.interactive.commandline", System.getProperty("splus.interactive.commandline", "T"));
            if ( ! MinerApp.isWindowsOS() ) {
                System.setProperty("splus.help.off", "true");
            }
            String[] args = {"java.exe", "/mNr_", "S_HOME=" + getSprimeHome() + "/splus", "S_PROJ=" + g_splusProj};

            try {
                g_splusSession = new SplusWinSessionImpl(args);
                // If we got here then we should have a 'legit' S-PLUS license.
                g_checkedSplusLicenseFlag = true;
                g_hasSplusLicenseFlag     = true;
            } catch ( Throwable sle ) {
                // If this was thrown then we can't get a 'legit' S-PLUS license.
                g_checkedSplusLicenseFlag = true;
                g_hasSplusLicenseFlag     = false;
            }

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

    public static void endSession(boolean killClient) {
        if (g_splusSession != null) {
            try {
                g_splusSession.sessionExit(killClient);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cleared even when sessionExit throws, so a later getSession call can start a fresh
            // session.
            g_splusSession = null;
        }
    }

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

    public static SplusDataResult eval(String cmd)
    {
        return eval(cmd, false, true, true, true, false);
    }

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
            // The command is wrapped in braces so that several statements are evaluated as one
            // expression and yield a single result.
            SplusDataResult result = getSession().evalDataQuery("{" + cmd + "}", Output, Result, Errors, Warnings, Expr);
            return result;
        } catch (Exception ex) {
            // Not printed here, the error is returned in the result.
            errorString = ex.getLocalizedMessage();
        } finally {
            // Cleared in finally so that a failed or thrown evaluation never leaves the flag set,
            // which would make every later eval call throw.
            g_evalInProgress = false;
        }
        // Failures come back as an SplusDataResult carrying the message rather than as an
        // exception, so callers must inspect the result to tell errors apart.
        return new SplusDataResult("", "MinerApp.eval error: " + errorString, cmd, new String[0]);
    }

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
        // Output is suppressed while the parse test runs so its evaluation never shows up in the
        // output pane.
        getMainFrame().getOutputHandler().setWriteToOutputPane(false);
        try {
            result = eval(teststring).getStringData()[0];
            // An unexpected end of input means the expression is valid so far but unfinished,
            // which is reported as "partial".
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
        boolean ok = true;
        // In headless mode there are no windows or settings to save, so the exit happens straight
        // away.
        if ( !isHeadless())
        {
            try {
                g_mainFrame.closeDocuments();
            } catch (PropertyVetoException e) {
                // A vetoed close cancels the exit and skips saving settings, leaving the
                // application running.
                ok = false;
            }
            g_mainFrame.saveWindowInfo();
    
            if ( ok ) {
                try {
                    if ( MinerApp.isSplusLicensed() ) {
                        setSplusLicensedGlobalOptions();
                    }
    
                    g_mainFrame.getExplorerPane().save( getGlobalOptions() );
    
                    storeRecentlySavedFileList();
                    storeAppSettings();
                    if (g_helpManager != null) g_helpManager.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } // end if not headless
        if (ok) {
            // The process ends with the recorded return code, which becomes the error code once
            // any error has been flagged.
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

    public static void setBatchLogfile(String logfilePath, boolean appendLog)
        throws FileNotFoundException
    {
        // An earlier log stream is closed first so that switching log files never leaves the old
        // one open.
        if (g_batchLogfileStream != null) {
            try { g_batchLogfileStream.close(); } catch (Exception ex) { }
            g_batchLogfileStream = null;
        }
        // A null or empty path simply turns batch logging off.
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
        // Only ever raises the code to error; passing false never clears an error already
        // recorded.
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
            return CollapsedNodeDialog.getView();
        }
        if (isHeadless()) {
            return g_bdView;
        } else {
            return g_mainFrame.getCurrentView();
        }
    }
}
