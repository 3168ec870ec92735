/*
 * Loads a native library and caches native handles for the application's main frame, all through
 * static state. init loads the library, then caches the handles; setMainWindowHandles loads on
 * demand if needed. Loading refuses to run when the os.name property lacks "windows" and exits the
 * process if the library fails to load. The handle getters return 0 until the handles are cached,
 * and showURL passes the cached main handle to native code.
 */
package com.dorvilix.miner;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class Win32Tools {

    /**
     * Set only after a successful load, which makes later loadLibraries calls do nothing.
     */
    private static boolean g_librariesLoaded = false;
    private static int g_mainHwnd = 0;
    private static int g_mainCwnd = 0;
    
    private Win32Tools() {
        // Disable default constructor since this class has all
        // static members.
    }
    
    public static final void init() {   
        loadLibraries();
        setMainWindowHandles();
    }

    public static final void setMainWindowHandles() {   
        if (!g_librariesLoaded) loadLibraries();
        g_mainHwnd = getHwnd(MinerApp.getMainFrame());
        g_mainCwnd = getCwnd(MinerApp.getMainFrame());
    }
    
    public static final void loadLibraries() {
        if (!g_librariesLoaded) {
           
            // Lower-casing makes an os.name such as "Windows 10" match "windows".
            String osName = System.getProperty("os.name", "").toLowerCase();
            if (osName.indexOf("windows") < 0) {
                throw new RuntimeException("Cannot load required DLL.  Not on Windows.");
            }
            
            try {
                loadWinLinkDLL();
            }
            catch (Throwable e) {               
                AcceleratorOptionPane.showOKDialog(
                    MinerApp.getMainFrame(), 
                    MinerApp.getText("Win32Tools_msg_errorLoadingReqiredLib"),
                    MinerApp.getText("Win32Tools_msg_errorLoadingLib"),
                    JOptionPane.WARNING_MESSAGE
                    );                
                System.exit(1);
            }
            g_librariesLoaded = true;                
        }                                    
    }
    
    public static void loadWinLinkDLL() {
        // The cnk.library.dir property overrides the default folder; an empty value is treated as
        // unset.
        String loadDir = System.getProperty("cnk.library.dir", null);
        if (loadDir == null || loadDir.length() < 1) {
            loadDir = MinerApp.getSprimeHome() + "\\splus\\cmd";
        }
        // Forward slashes are converted, so "C:/app/lib" becomes "C:\app\lib\WinLink.dll".
        String loadFile = loadDir.replace('/', '\\') + "\\" + "WinLink.dll";
        System.load(loadFile);
    }
    
    /**
     * Uses the same override property, but the default folder is bin, and init never calls this
     * method.
     */
    public static void loadLicenseManagerDLL() {
        String loadDir = System.getProperty("cnk.library.dir", null);
        if (loadDir == null || loadDir.length() < 1) {
            loadDir = MinerApp.getSprimeHome() + "\\bin";
        }
        String loadFile = loadDir.replace('/', '\\') + "\\" + "ILA.dll";
        System.load(loadFile);
    }
    
    public static final int getMainHwnd() {
        return g_mainHwnd;    
    }

    public static final int getMainCwnd() {
        return g_mainCwnd;    
    }
        
    
    /**
     * Gives the frame a temporary title from the current time in milliseconds, passes that title
     * to native code and then restores the original; a null frame returns 0 without any native
     * call.
     */
    public static final int getHwnd(Frame wn) {
        if (wn == null) return 0;    
        String origTitle = wn.getTitle();
        String newTitle = Long.toString(System.currentTimeMillis());
        wn.setTitle(newTitle);
        int hwnd = nativeGetHwnd(newTitle);
        wn.setTitle(origTitle);
        return hwnd;
    }

    public static final int getCwnd(Frame wn) {
        if (wn == null) return 0;
        String origTitle = wn.getTitle();
        String newTitle = Long.toString(System.currentTimeMillis());
        wn.setTitle(newTitle);
        int hwnd = nativeGetCwnd(newTitle);
        wn.setTitle(origTitle);
        return hwnd;
    }

    /**
     * The parent handle is 0 until setMainWindowHandles has run.
     */
    public static final boolean showURL(String url, boolean bSeparateWindow) {
        return nativeShowURL(url, Win32Tools.getMainHwnd(), bSeparateWindow);
    }
    
    public static final String getMyDocumentsDir() {
        return nativeGetMyDocumentsDir();
    }

    
// *** Native Method Declarations ***
    private static final native int nativeGetHwnd(String windowTitle);
    private static final native int nativeGetCwnd(String windowTitle);
    private static final native boolean nativeShowURL(String url, int parentHwnd, boolean bSeparateWindow);
    private static final native String nativeGetMyDocumentsDir();
}
