package com.dorvilix.miner;

import com.dorvilix.miner.graph.ExportGraphCommand;
import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusWinSessionListener;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JViewport;

public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener {

    /* ******************************************************************	*/
    /* INTERNATIONALIZATION										   	*/
    /* ******************************************************************	*/

    /* ======================================================================= */
    // Set locale for language and country
    /* ======================================================================= */
    public static String LOCALE_LANGUAGE = "en";
    public static String LOCALE_COUNTRY  = "US";

    // Switch for international mode
    public static boolean INTERNATIONAL = false;

    private static MinerApp g_mainApp = null;

    public static boolean isMainAppCreated() {
        return (g_mainApp != null);
    }

    public static String getPDFViewer() {
        return getGlobalOptions().getValue("pdfViewer", "");
    }

    public static String getHTMLViewer() {
        return getGlobalOptions().getValue("htmlViewer", "");
    }

    private static boolean g_engineChangingState = false;
    private static HashMap g_nodesToInvalidate = new HashMap(); // map of nodes (by ID) to activity nodes (activityNodeModel) models
    private static HashMap g_execViewerMap; // map of exec viewers for any open nodes

    // Font used for the UI; the platform default won't look the same
    // everywhere, so settle on Arial
    public static String m_uiFontName = "Arial";

    /* ======================================================================= */
    //	  Gets Font of the UI font name with the given style and size
    /* ======================================================================= */

    public static Font
    getFont(int style, int size) {
        Font dlgFont = new Font(m_uiFontName, style, size);
        return dlgFont;
    }

    /**
     * Viewers are keyed by "worksheetID|nodeID". An existing viewer is reshown rather than
     * recreated, and its name and IDs are refreshed either way. Any failure, including a bad class
     * name, is printed and otherwise swallowed.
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

    public static Object sendMessageToExecViewer(String worksheetID, String nodeID, Object[] vals) {
        ExecViewer disp = (ExecViewer) getExecViewer(worksheetID, nodeID);
        // vals[0] must be the message String. vals[1], if present, must be an Object[] of
        // arguments, otherwise a ClassCastException results.
        if (disp == null || vals == null || vals.length < 1) {
            return null;
        } else {
            String msg = (String) vals[0];
            Object[] args = ((vals.length < 2) ? null : (Object[]) vals[1]);
            Object val = EngineMessageHandler.dispatchMessage(disp, msg, args);
            return val;
        }
    }

    /**
     * The viewer is closed first and then dropped from the map. After this call, the next
     * createExecViewer for the same key builds a new instance.
     */
    public static void closeExecViewer(String worksheetID, String nodeID) {
        System.out.println("closing exec viewer " + worksheetID + "|" + nodeID);
        ExecViewer disp = (ExecViewer) getExecViewer(worksheetID, nodeID);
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

    /**
     * Nodes that change state during a run are only recorded here, keyed by ID so that repeats
     * collapse into one entry. executionEnded replays their state change once the run is over.
     * Changes made while the engine itself is changing state are ignored.
     */
    public static void nodeStateChanged(ActivityNodeModel model) {
        if (isRunning() && !g_engineChangingState) {
            g_nodesToInvalidate.put(new Integer(model.getID()), model);
        }
    }

    /**
     * Calls changeState on every recorded model and then empties the map, so each node is
     * refreshed only once per run.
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
     * Renders comp into an RGB image at its full scrollable size. It temporarily scrolls both bars
     * to 0, enlarges comp to each bar's model maximum, and hides the WorksheetView selection. All
     * of that is undone afterwards. For example, a 400x300 view whose horizontal bar maximum is
     * 1200 is painted as 1200x300.
     */
    public static BufferedImage getAsJPEG(Component comp) {
        Dimension rect = comp.getSize();
        // Kept separately because rect is changed below and is then compared against this to
        // decide whether to resize and restore.
        Dimension oldRect = comp.getSize();
        Container cont = comp.getParent();
        JScrollBar hBar = null, vBar = null;
        Point barLoc = new Point();
        // A component inside a scroll pane has a JViewport as its parent. The scroll bars are
        // siblings of the viewport, so the search moves up one more level.
        if (cont instanceof JViewport) {
            cont = (Container) cont.getParent();
        }
        if (cont != null) {
            for (int i = 0; i < cont.getComponentCount(); i++) {
                Component child = cont.getComponent(i);
                if (child instanceof JScrollBar) {
                    JScrollBar sb = (JScrollBar) child;
                    if (sb.getOrientation() == JScrollBar.HORIZONTAL) {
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
        // The selection is copied into a new JGoSelection before clearing. The position is
        // advanced before extendSelection so the walk does not depend on the list being modified.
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

        // Sizes and scroll positions are restored only when comp was actually resized. If the bars
        // were scrolled to 0 without a size change, their old positions are not restored.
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

    public static File saveAsJPEG(Component comp) {
        ExportGraphCommand exportCommand
                = new ExportGraphCommand(MinerApp.getMainFrame(),
                ((JComponent) comp));
        exportCommand.doExecute();
        return new File(exportCommand.getImageFilename());
    }

    // A way to move commands to the main thread and get back the return value
    private static Runnable g_mainThreadRequest;
    private static Object g_mainThreadResult;
    private static Object g_mainThreadWaitObject;
    private static Object g_mainThreadRequestWaitObject;
    private static boolean m_isInBDL = false;
    private static boolean m_isInBDLInit = false;

    /**
     * Turns the calling thread into a request-servicing loop that never returns. It must run
     * before runInMainThread can hand work over, because until the two wait objects exist,
     * requests just run on the caller's thread.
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
            // Checked again outside the lock because wait() can also return on an interrupt or a
            // spurious wakeup with no request set. In that case the loop simply waits again.
            if (g_mainThreadRequest != null) {
                // The result is stored before the request is cleared. The caller treats a null
                // request as "done" and reads g_mainThreadResult right away, so reversing these
                // steps could hand back a stale result.
                g_mainThreadResult = runReturningException(g_mainThreadRequest);
                // The clear and the notify happen under the caller's lock. While it waits, the
                // caller releases that lock, so the notify can only land while the caller is
                // waiting or before it re-checks the request.
                synchronized (g_mainThreadRequestWaitObject) {
                    g_mainThreadRequest = null;
                    g_mainThreadRequestWaitObject.notify();
                }
            }
        }
    }

    /**
     * Returns null on success, or the Throwable itself. Callers must tell the two apart by
     * checking instanceof rather than by catching anything.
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
     * Runs req on the servicing thread and blocks until it finishes. Returns null, or the
     * Exception or Error it threw. Holding g_mainThreadRequestWaitObject for the whole hand-off
     * serializes callers, so only one request is ever pending at a time.
     */
    public static Object runInMainThread(Runnable req) {
        if ((!isInteractive()) || g_mainThreadRequestWaitObject == null || g_mainThreadWaitObject == null) {
            // there is no main thread to hand the request to.  Just run the request in the current thread.
            return runReturningException(req);
        }
        synchronized (g_mainThreadRequestWaitObject) {
            // If a request is somehow already pending, this one runs on the current thread instead
            // of overwriting the pending slot.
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
        // The system property is read once and cached. Later changes to it are not seen.
        if (m_isInBDLInit == false) {
            m_isInBDL = System.getProperty("iminer.in.bdl", "").equalsIgnoreCase("true");
            m_isInBDLInit = true;
        }
        return m_isInBDL;
    }

    /* ======================================================================= */
    // Get desired Locale Bundle
    /* ======================================================================= */
    private static ResourceBundle m_errorBundle = null;

    /**
     * Loads the bundle for the configured language and country. If none is found it returns
     * m_errorBundle, and isErrorBundle and getBundleString check for that by identity.
     */
    public static ResourceBundle
    getBundle(String bundleName) {
        ResourceBundle bundle = null;
        String bundleFilename = bundleName + "_" + MinerApp.LOCALE_LANGUAGE
                + "_" + MinerApp.LOCALE_COUNTRY + ".properties";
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
        // Returned when the bundle is the error bundle or the key is missing, so callers always
        // get a non-null string.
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

    /**
     * The localized name, such as lib_en_US.iml, is used only in international mode and only when
     * that file exists under the library xml directory. Otherwise the plain lib.iml name is
     * returned.
     */
    public static String
    getImlFileName(String lib) {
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
    }
}
