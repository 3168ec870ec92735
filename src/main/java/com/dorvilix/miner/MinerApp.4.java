package com.dorvilix.miner;
import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.SplusWinSessionListener;
import com.nwoods.jgo.JGoCopyMap;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener {

    private static MinerFrame g_mainFrame;
    private static WorksheetView g_bdView;
    private static WorksheetDocument g_bdDoc;
    private static AppAction g_FileSaveAction;

    /**
     * Returns the current worksheet document
     *
     * @return the current WorksheetDocument
     */
    public static WorksheetDocument getCurrentDoc() {
        // This covers the case of CollapsedNodeDialog.
        if (CollapsedNodeDialog.getView() != null) {
            return CollapsedNodeDialog.getView().getDoc();
        }
        if (isHeadless()) {
            // In headless mode there is no main frame, so the document registered through
            // setCurrentDoc is returned instead.
            return g_bdDoc;
        } else {
            return g_mainFrame.getCurrentView().getDoc();
        }
    }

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
        if (isHeadless()) {
            g_bdDoc = doc;
        }
    }

    private static int g_winCount = 0;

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
        // Cycles through five cascade positions 25 pixels apart: counts 0..4 give offsets 0, 25,
        // 50, 75, 100, then count 5 wraps back to 0.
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
        JInternalFrame[] frames = g_mainFrame.getDesktop().getAllFrames();
        for (int i = 0; i < frames.length; i++)
            for (int j = frames[i].getContentPane().getComponentCount() - 1; j >= 0; j--) {
                // Frames whose content is not a WorksheetView fail the cast and are skipped after
                // the stack trace is printed.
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
        // Returns null when no open worksheet has this ID; addChildNodeToView dereferences the
        // result without checking.
        return null;
    }

    /**
     * create a blank worksheet
     */
    public static void newWorksheet() {
        Component comp = g_mainFrame.getGlassPane();
        Cursor oldCursor = comp.getCursor();
        comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // These empty listeners make the visible glass pane consume mouse and key events, so the
        // user cannot interact while the worksheet is built; they must be removed at the end.
        MouseAdapter ma = new MouseAdapter() {};
        KeyAdapter ka = new KeyAdapter() {};
        comp.addMouseListener(ma);
        comp.addKeyListener(ka);
        comp.setVisible(true);

        WorksheetDocument doc = new WorksheetDocument(true);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Date now = new Date(System.currentTimeMillis());
            // The nine-letter month pattern gives the full month name, for example "March 05,
            // 2024" style dates.
            SimpleDateFormat df = new SimpleDateFormat("MMMMMMMMM dd, yyyy");
            doc.setComments(CommentUtilities.createNewComments(document, getUserName(), df.format(now)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        XTProps props = doc.getWorksheetProperties();
        WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(props, getGlobalOptions());
        doc.setWorksheetProperties(props);
        doc.initEngineConnection();
        addWorksheet(new WorksheetView(doc));
        updateFrameWindowMenu();
        AppAction.updateAllActions();
        try {
            // Called only for its side effect; the returned ID is ignored and failures are just
            // logged.
            getCurrentWorksheetID();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared last so that the property setup and engine connection above do not leave a new
        // worksheet marked unsaved or undoable.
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

        File curFile = null;
        boolean fileExists = false;

        // Create a file chooser starting in the current working directory.
        WideFileChooser chooser = new WideFileChooser(SplusSystem.getCwd(), SplusSystem.getServerFileHandler()
                .getServerFileSystemView());

        // Use the Worksheet file filter.
        chooser.addChoosableFileFilter(new WorksheetFileFilter());

        // Repeats the open dialog until the chosen file exists or the user cancels.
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
            // Loading runs off the calling thread; openWorksheet(File) blocks input through the
            // glass pane meanwhile.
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
        JInternalFrame[] frames = getMainFrame().getDesktop().getAllFrames();
        String absolutePath = file.getAbsolutePath();

        // Before actually opening the file, step through all open worksheets to
        // see if this one
        // is already loaded - if so, just activate that one
        for (int i = 0; i < frames.length; i++) {
            // Assumes every desktop frame holds a WorksheetView as content component 0; any other
            // frame type would throw a ClassCastException here.
            WorksheetView view = (WorksheetView) frames[i].getContentPane().getComponent(0);
            // Comparison is by exact absolute path string, so the same file reached through a
            // different path spelling is opened a second time.
            if (view.getDoc().getLocation().equals(absolutePath)) {
                // Activate that internal frame
                getMainFrame().getDesktop().getDesktopManager().activateFrame(frames[i]);
                AppAction.updateAllActions();
                // Returning here skips the glass-pane setup below, so nothing needs restoring on
                // this path.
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
        // The view and its frame are created before the document is loaded so the user sees a
        // window while the file is read; on a failed load the frame is disposed again.
        WorksheetView view = new WorksheetView();
        JInternalFrame frame = getMainFrame().addWorksheet(view);

        WorksheetDocument doc = WorksheetDocument.open(file);
        // Command-line parameters are applied before the global properties merge, so merged blank
        // properties can still fill values the parameters left empty.
        if (doc != null && checkCommandLineParams)
            applyCommandLineParameters(doc);

        boolean worksheetPropsChanged = false;
        if (doc == null) {
            frame.dispose();
        } else {
            // A copy is merged with the global blank-worksheet properties so the loaded properties
            // can be compared with the merged result; only a real difference marks the document
            // modified.
            XTProps props = (XTProps) (doc.getWorksheetProperties().copy());
            WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(props, getGlobalOptions());
            if (!props.equals(doc.getWorksheetProperties())) {
                doc.setWorksheetProperties(props);
                worksheetPropsChanged = true;
            }

            view.setDocument(doc);
            view.updateTitle();

            addFileToRecentlySavedList(doc.getLocation());
            updateFrameWindowMenu();

            // Now update all of the nodes appropriate to the type of summary
            // setting.
            try {
                doc.initEngineConnection();
                saveGuiNetworkToEngine(doc);

                g_mainFrame.setStatusText(getText("MinerFrame_statusbar_update_node_state"));
                // Deep mode is forced off while refreshing every node after load and then
                // restored; if updateAllNodes throws, the catch below skips the restore and deep
                // mode stays off.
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
            // Set after the engine refresh, since that refresh may otherwise have flagged the
            // document; only a properties merge should leave it modified.
            if (worksheetPropsChanged)
                doc.setModified(true);
            else
                doc.setModified(false);
        }
        try {
            getCurrentWorksheetID();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Glass-pane listeners are removed on every path past the early return, including a failed
        // open, so input is not left blocked.
        comp.removeMouseListener(ma);
        comp.removeKeyListener(ka);
        comp.setVisible(false);
        comp.setCursor(oldCursor);
        AppAction.updateAllActions();
    }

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

            // The previous deep mode is restored after the update even if it fails, because the
            // exception is caught before the restore.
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
        if (getCurrentView() != null) {
            WorksheetDocument doc = getCurrentView().getDoc();
            String oldLocation = doc.getLocation();
            doc.saveAs();

            // If the file dialog box was cancelled, the location is unchanged
            String newLocation = doc.getLocation();
            // An unchanged location means the save-as dialog was cancelled, so the recent-file
            // list and menus are left alone.
            if (oldLocation.equals(newLocation))
                return;

            addFileToRecentlySavedList(doc.getLocation());
            updateFrameWindowMenu();
            g_FileSaveAction.updateEnabled();
        }
    }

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
        Thread runner = new Thread() {
            public void run() {
                getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new PrintPreview(getCurrentView());
                getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };
        runner.start();
    }

    public static void copySelToUserLibrary() {
        ExplorerPane explorerPane = g_mainFrame.getExplorerPane();
        JGoSelection sel = MinerApp.getCurrentView().getSelection();
        JGoListPosition pos = sel.getFirstObjectPos();
        JGoCopyMap cMap = new JGoCopyMap();
        JGoObject obj;
        while (pos != null) {
            obj = sel.getObjectAtPos(pos);
            // Advances before processing so the position stays valid for the next pass.
            pos = sel.getNextObjectPos(pos);
            if (obj instanceof BaseNodeArea) {
                BaseNodeArea node = (BaseNodeArea) obj.copyObject(cMap);
                // The copy is moved to a new detached document so the library entry does not
                // belong to the current worksheet.
                node.forceOwnershipChange(null, new WorksheetDocument());
                node.getLabel().setText(obj.toString());
                explorerPane.copySelToUserLibrary(node);
            }
        }
    }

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
                BaseNodeArea baseNodeArea = null;
                PredictNodeModel newPredictModel = null;
                ActivityNodeArea newNodeArea = null;
                PredictableNodeModel pnModel = null;
                WorksheetView view = getCurrentView();
                JGoSelection selection = view.getSelection();
                JGoListPosition pos = selection.getFirstObjectPos();
                // Only the first selected object is considered; with an empty selection pos is
                // null.
                JGoObject obj = selection.getObjectAtPos(pos);
                if (obj instanceof ActivityNodeArea
                        && ((ActivityNodeArea) obj).getNodeModel() instanceof PredictableNodeModel) {
                    pnModel = (PredictableNodeModel) ((ActivityNodeArea) obj).getNodeModel();

                    newPredictModel = new PredictNodeModel(pnModel);
                    newNodeArea = new ActivityNodeArea();
                    newNodeArea.initialize(newPredictModel);
                    // Places the new node relative to spot 7 of the source node, the same anchor
                    // used for the other derived nodes below.
                    Point iPoint = obj.getSpotLocation(7);
                    view.copyFromExplorerPane(newNodeArea, iPoint);

                    WorksheetDocument doc = view.getDoc();
                    // The node and its prediction link are added in one transaction so a single
                    // undo entry named "Add Node" removes both.
                    doc.startTransaction();
                    doc.addObjectAtTail(newNodeArea);
                    selection.selectObject(newNodeArea);

                    PredictorLink.newPredictionLink(pnModel.getID(), newPredictModel.getID(), doc);

                    // The engine network is marked dirty so the new link is sent to the engine
                    // later.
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
                baseNodeArea = null;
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

    public static void createFilterColumnsNode() {
        String[] colNames = null;
        BaseNodeArea baseNodeArea = null;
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
                // Builds the filter from the first input's metadata; a null result means no node
                // is added and no message is shown.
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

        baseNodeArea = null;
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
        WorksheetView view = getViewWithID(worksheetID);
        WorksheetDocument doc = view.getDoc();
        JGoSelection selection = view.getSelection();

        // When the parent is absent the node is added at the view's default placement rather than
        // next to the parent.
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
}
