package com.dorvilix.miner;
import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusWinSessionListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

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
public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener {

    /**
     * Class member containing the current platform's 'is it Windows' information
     */
    private static boolean g_isWindowsOS = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;
    /**
     * Class member containing the current platform's 'is it Solaris' information
     */
    private static boolean g_isSolarisOS = System.getProperty("os.name").toLowerCase().indexOf("sunos") >= 0;
    /**
     * Class member containing the current platform's 'is it Linux' information
     */
    private static boolean g_isLinuxOS = System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;
    /**
     * Class member containing the current platform's 'is it HP-UX' information
     */
    private static boolean g_isHPUXOS = System.getProperty("os.name").toLowerCase().indexOf("hp-ux") >= 0;
    /**
     * Class member containing the current platform's 'is it AIX' information
     */
    private static boolean g_isAIXOS = System.getProperty("os.name").toLowerCase().indexOf("aix") >= 0;
    /**
     * Class member containing the current platform's 'is it interactive' information
     */
    private static boolean g_isInteractive = true;
    /**
     * Name of the current user
     */
    private static String g_userName;
    /**
     * Home directory of the current user
     */
    private static String g_userHome;
    /**
     * Default $SPRIME_HOME directory
     */
    private static String g_sprimeHome;
    /**
     * Miner Application data directory.  This directory
     * should be within the user's application data directory.
     */
    private static String g_workDir;
    /**
     * Temporary files directory
     */
    private static String g_tempDir;
    /**
     * S-PLUS home directory
     */
    private static String g_splusHome;
    /**
     * S-PLUS chapter of the default working directory
     */
    private static String g_splusProj;
    /**
     * Miner Application settings directory
     */
    private static String g_settingsDir;
    /**
     * The user's application data directory
     */
    private static String g_userAppData;
    /**
     * Main application frame constructed by MinerApp
     */
    private static MinerFrame g_mainFrame;
    /*
     * Default settings file
     */
    private static String g_defaultSettingsFile;
    /**
     * Application settings tree
     */
    private static XMLTree g_appSettings;
    /**
     * Default settings and global options properties managers
     */
    private static XTProps g_globalOptions;
    private static WorksheetPropertiesManager g_worksheetPropertiesManager;
    /**
     * Used to know when the worksheet view has changed.
     */
    private static WorksheetView g_worksheetPropertiesView = null;
    /**
     * Recently saved file list
     */
    private static Vector g_recentFileList;
    /**
     * Node Viewer Objects
     */
    private static Vector g_nodeViewers;
    /**
     * Global indication for the current messaging severity level for client GUI
     * display.
     */
    private static int g_messageSeverity = 2;
    /**
     * Global indication for the current messaging severity level for
     * interactive print and batch printing to the log file.
     */
    private static int g_logMessageSeverity = 0;
    /**
     * Global variable pointing to the FilePropertiesAction
     */
    private static AppAction g_FilePropertiesAction;
    /**
     * Batch mode output recording
     */
    private static StringBuffer m_savedBatchOutput;
    /**
     * Static flag indicating if a license has been checked for or not.
     */
    private static boolean g_checkedSplusLicenseFlag;
    /**
     * Static flag indicating if a license for the S-PLUS product is available.
     */
    private static boolean g_hasSplusLicenseFlag;
    private static final String[] SPLUS_ENGINE_NODES;
    private static final String[] INVISIBLE_BETA_NODES;
    private static final String[] SPOTFIRE_PACKAGE_NODES;

    /**
     * Opens a worksheet file on its own thread.
     */
    private static class OpenFileThread extends Thread {
        private File m_file = null;

        public OpenFileThread(File file) {
            m_file = file;
        }

        @Override
        public void run() {
            MinerApp.openWorksheet(m_file);
        }
    }

    /**
     * Writes the settings tree to the default settings file. getGlobalOptions detaches the saved
     * options node from the tree while it is in use, so the live options must be grafted back in
     * before saving or the file would lose them. Any failure is only printed, and the save is then
     * skipped.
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
                // Imports into the settings document because a node from another document cannot
                // be inserted directly. It goes in as the first child so that getGlobalOptions,
                // which reads item(0) of the property tag, finds it again on the next load.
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
        // The first call builds the options from the settings tree and caches them. Every later
        // call returns the same object, but it still refreshes blank values and the properties
        // manager.
        if (g_globalOptions != null) {
            return g_globalOptions;
        } else {
            try {
                // Take the saved global options out of the settings tree
                Element settings = (Element) getAppSettings().getXML().getElementsByTagName("DefaultSettings").item(0);
                Element options = (Element) settings.getElementsByTagName("GlobalOptions").item(0);
                Node node = (Node) options.getElementsByTagName(XTProps.XT_PROPERTY_NODE_TAG).item(0);
                if (node == null) {
                    g_globalOptions = new XTProps();
                } else {
                    // Keeps a deep copy and removes the original from the tree, so the tree never
                    // holds a stale copy while these options are being edited. storeAppSettings
                    // puts the current values back before saving.
                    g_globalOptions = new XTProps((Element) node.cloneNode(true));
                    options.removeChild(node);
                }
            } catch (Exception e) {
                // Any gap in the path DefaultSettings/GlobalOptions (a missing element or a null
                // settings tree) ends up here and starts with empty options.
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
        // Compares views by identity. The manager is refreshed only when a different view object
        // becomes current, not when the same view's properties change.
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
            // If there is no current document, or reading its properties throws, the empty XTProps
            // created just above is kept. If the constructor itself throws, the value stays null.
            worksheetProps = new XTProps();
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
        // Returns the saved file paths in stored order. The first-level property names are used as
        // keys, and each one is replaced in place by its value, the path. Any missing element in
        // the settings path gives an empty list.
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
        try {
            Element settings = (Element) getAppSettings().getXML().getElementsByTagName("DefaultSettings").item(0);
            Element files = (Element) settings.getElementsByTagName("RecentlySavedFileList").item(0);
            XMLTreeProps props = new XMLTreeProps((Element) files.getElementsByTagName(XTProps.XT_PROPERTY_NODE_TAG).item(0));
            for (int i = 0; i < g_recentFileList.size(); i++) {
                // Keys are the list positions "0", "1", ..., matching the order that
                // loadRecentlySavedFileList reads back.
                props.set(Integer.toString(i), (String) g_recentFileList.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateFrameWindowMenu() {
        // The Window menu is taken to be at index 4 of the main menu bar.
        JMenu jWindowsMenu = g_mainFrame.getJMenuBar().getMenu(4);
        JInternalFrame frames[] = MinerApp.getMainFrame().getDesktop().getAllFrames();
        int startPoint = jWindowsMenu.getItemCount();
        // Walks backwards so that removing an item does not shift the positions of the items still
        // to be visited. Only the items added for worksheets are removed, and the fixed Window
        // items stay.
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
            // Only the counts 1 to 9 get a single-digit mnemonic. From the tenth frame on, the
            // items have none.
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
        // An empty path is ignored, so it never takes a slot in the list.
        if (path.equals("")) {
            return;
        }
        int length = g_recentFileList.size();
        boolean found = false;
        // If the path is already present, every entry after it is shifted up one place,
        // overwriting it. This leaves a duplicate of the last entry at the end, which the
        // shift-down below then drops. For example, with [A,B,C] and path B this gives [A,C,C].
        // The shift-down then gives [A,A,C], and writing slot 0 gives [B,A,C].
        for (int i = 0; i < length; i++) {
            if (g_recentFileList.get(i).equals(path)) {
                found = true;
            }
            if (found && i < length - 1) {
                g_recentFileList.setElementAt(g_recentFileList.get(i + 1), i);
            }
        }
        // For a new path in a list that is not yet full, the list grows by copying the last entry,
        // so the shift-down has room. For example, [A,B] becomes [A,B,B], then [A,A,B], then
        // [P,A,B]. A full list of five grows no further, and its last entry is overwritten.
        if (!found && (length < 5) && length > 0) {
            g_recentFileList.add(length, g_recentFileList.get(length - 1));
        }

        // Shifts entries down one place from the top, bounded by the original length and by the
        // five slots. Slot 0 is then free for the new path.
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

    private static void updateRecentlySavedList() {
        JMenu jFileMenu = g_mainFrame.getJMenuBar().getMenu(0);
        // Starts the scan three items above the end of the File menu, so the last three items are
        // never removed. It walks upward and removes recent-file items until it reaches the
        // Properties action.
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
                    // When recent files were shown, the item just below Properties is the
                    // separator that was inserted above them. It is removed here before the list
                    // is rebuilt.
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
            // Recent files are placed directly below the Properties item, in list order.
            jFileMenu.insert(menuItem, propertiesIndex + i + 1);
            // Insert a separator above the first file
            if (i == g_recentFileList.size() - 1) {
                // Runs only once, after the last file has been inserted, so the separator is
                // inserted at the top of the block and pushes the files down by one. An empty list
                // gets neither files nor a separator.
                jFileMenu.insertSeparator(propertiesIndex + 1);
            }
        }
    }

    private static class RecentlySavedFileAction extends AppAction {
        private String path = null;

        public RecentlySavedFileAction(String title, String filepath) {
            super(title, MinerApp.getIcon("plain_gray.gif"));
            path = filepath;
        }

        public void actionPerformed(ActionEvent e) {
            File file = new File(path);
            // Opens the worksheet on its own thread rather than on the event thread that delivered
            // the menu action.
            new OpenFileThread(file).start();
        }

        public boolean canAct() {
                return true;
            }
    }

    private static class ActiveWorksheetAction extends AppAction {
        private JInternalFrame g_frame = null;

        public ActiveWorksheetAction(String title, JInternalFrame frame) {
            super(title, MinerApp.getIcon("plain_gray.gif"));
            g_frame = frame;
        }

        public void actionPerformed(ActionEvent e) {
            JDesktopPane desktop = MinerApp.getMainFrame().getDesktop();
            try {
                // An iconified frame is maximized first so that activating it shows it. Any
                // failure is only printed.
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
        return g_userAppData;
    }

    /**
     * Returns user specific examples directory after constructing a corresponding directory
     * in the users work space and populating that directory with examples files.
     */
    public static String getUserExamplesDirectory(Component parentComponent) {
        // The system copy is read from SPRIME_HOME/examples, and the user copy lives under the
        // work directory.
        File systemExamplesDirectory = new File(MinerApp.getSprimeHome() + "/examples");
        File userExamplesDirectory = new File(MinerApp.getWorkDir() + "/examples");

        // Once the user directory exists, it is returned as it is and nothing is copied again,
        // even if it is partly filled.
        if (userExamplesDirectory.exists()) {
            return userExamplesDirectory.getPath();
        }
        int answer = AcceleratorOptionPane.showOKCancelDialog(parentComponent, MinerApp.getText("MinerApp_msg_examplesDirDoesntExist") +
                "\n     " + userExamplesDirectory.getPath() +
                "\n\n" + MinerApp.getText("MinerApp_msg_CreateExamplesDir") +
                "\n     " + systemExamplesDirectory.getPath(),
                MinerApp.getText("MinerApp_msg_copySystemExamples"),
                3);
        // Any answer other than 0 (the OK choice) returns null without creating anything. Callers
        // must handle null here, and also when the directory cannot be created.
        if (answer != 0) {
            return null;
        }
        if (!userExamplesDirectory.mkdirs()) {
            AcceleratorOptionPane.showOKDialog(parentComponent, MinerApp.getText("MinerApp_msg_errorCreatingDirectory") +
                    " " + userExamplesDirectory.getPath());
            return null;
        }

        // Copy the dir contents
        java.awt.Cursor oldCursor = null;
        // The wait cursor is only set when a parent component is given. It is restored only if the
        // original cursor was captured.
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
        // listFiles returns null when the source is not a readable directory. In that case nothing
        // is copied.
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
        try {
            byte buf[] = new byte[32768];
            DataInputStream in = new DataInputStream(
                    new FileInputStream(fromFile));
            DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(toFile));
            int len;
            // read returns -1 only at end of file. A 0-byte read keeps the loop going, and the
            // data is copied in 32 KB chunks.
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
        // The severity levels run from 0 (debug) to 4 (error). A message is shown when its
        // severity is at least the current level, so lower settings show more.
        g_messageSeverity = 0;
    }

    /**
     * Set the current execution message severity to the verbose level.
     */
    public static void setVerboseMessageSeverity() {
        g_messageSeverity = 1;
    }

    /**
     * Set the current execution message severity to the information level.
     */
    public static void setInformationMessageSeverity() {
        g_messageSeverity = 2;
    }

    /**
     * Set the current execution message severity to the warning level.
     */
    public static void setWarningMessageSeverity() {
        g_messageSeverity = 3;
    }

    /**
     * Set the current execution message severity to the error level.
     */
    public static void setErrorMessageSeverity() {
        g_messageSeverity = 4;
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
        // Severity 0 always reaches the log path while the log level stays 0, but it is shown in
        // the GUI only at the debug display level.
        outputText(msg, 0, true);
    }

    /**
     * Establishes a string buffer to saved text output
     */
    public static void startSavingBatchOutput() {
        // Replaces any earlier buffer, so output saved before a restart is discarded. The buffer
        // keeps growing until stopSavingBatchOutput is called.
        m_savedBatchOutput = new StringBuffer(2000);
    }

    /**
     * Stops saving text output to the string buffer
     */
    public static String stopSavingBatchOutput() {
        // Returns an empty string if saving was never started. It also always turns saving off.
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
        // A null message is dropped completely, so no newline is added to any sink.
        if (msg == null) {
            return;
        }
        String outMsg = addNewLine ? msg + "\n" : msg;

        // The GUI pane and the saved batch buffer are filtered by the display level. The console
        // and the batch log file are filtered separately by the log level.
        if (severity >= g_messageSeverity) {
            if (isInteractive()) {
                // getMainFrame may be null early in startup. In that case the GUI output is
                // skipped and the other sinks still receive the text.
                MinerFrame fr = (MinerFrame) getMainFrame();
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
        // When headless, the text comes from the BDL Windows progress bar if it is enabled, and is
        // otherwise empty. The main frame is not touched.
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
        // When headless, the message goes only to the BDL progress bar, if it is enabled.
        // Otherwise it is dropped.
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
        // Unlike the other progress methods, this one has no headless check and uses the main
        // frame directly.
        g_mainFrame.showBDLProgress(show);
    }

    /**
     * Resets the mouse cursor associated with the node viewer whose id is provided by the viewerID
     */
    public static void resetCursor(int viewerID) {
        // viewerID is the list position returned by registerNodeViewer.
        NodeViewer nv = (NodeViewer) g_nodeViewers.get(viewerID);
        nv.resetCursor();
    }

    /**
     * Register a node viewer to the global viewer list to have document
     * synchronize control (i.e. selection)
     */
    public static int registerNodeViewer(NodeViewer nv) {
        // The identifier is the viewer's position in the list. Removing an earlier viewer moves
        // every later viewer down one position.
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
        // Unix means one of the four Unix names matched, by a case-insensitive substring test on
        // os.name. Any other system is neither Windows nor Unix.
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
        // Running in BDL counts as headless even when the interactive flag is set.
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
        // The result is worked out once. In BDL it is fixed at false without starting a session.
        // Otherwise getSession is relied on to set both flags.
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
        // A listed node is shown only if the Spotfire jar exists under the S-PLUS library
        // directory. The file is checked on every call. Nodes not on the list are always shown.
        for (int i = SPOTFIRE_PACKAGE_NODES.length - 1; i >= 0; i--) {
            if (SPOTFIRE_PACKAGE_NODES[i].equals(name)) {
                String spotfirePackageJar = MinerApp.getSplusHome() + "/library/Spotfire/jars/Spotfire.jar";
                File jar = new File(spotfirePackageJar);
                return jar.exists();
            }
        }
        return true;
    }
}
