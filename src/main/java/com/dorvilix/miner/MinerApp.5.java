package com.dorvilix.miner;
import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusSession;
import com.dorvilix.splus.SplusWinSessionListener;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import org.w3c.dom.Element;

public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener {

    private static SplusSession g_splusSession;
    private static MinerFrame g_mainFrame;
    private static boolean g_engineChangingState = false;
    private static boolean g_stopRequested;
    private static boolean g_isRunning;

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
                    // A null result means the edit was cancelled, so neither the comments nor the
                    // modified flag change.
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
                        ((ActivityNodeArea) area).getNodeModel().getLabelText());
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
                // With no node selected, the comments belong to the worksheet document itself.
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

    public static void autoLayoutAction() {
        WorksheetDocument doc = getCurrentDoc();
        // The layout moves are grouped into one named transaction so they can be undone together.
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

            // A collapsed area adds all of its contained activity nodes, so invalidating a group
            // invalidates each member.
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
                // Only nodes that have reached the computed state are invalidated. Nodes that are
                // merely configured or less are left alone.
                if (state.isPresentStateAtLeastAsAdvancedAsTestState(comp)) {
                    // An empty worksheet id means there is no engine-side worksheet, so only the
                    // GUI state is reset.
                    if (worksheetID.length() > 0) {
                        GuiMessageHandler.sendMessageToEngine(worksheetID, "", "invalidateNode", new Object[] {nodeID});
                    }
                    // The node drops back to configured, which keeps it runnable for the next run.
                    mod.setState(conf);
                }
            }
        }
        AppAction.updateAllActions();
    }

    public static void invalidateNode(String nodeID) {
        invalidateNode(getCurrentDoc(), nodeID);
    }

    public static void invalidateNode(WorksheetDocument doc, String nodeID) {
        // The id is parsed as an int, so a non-numeric id throws NumberFormatException to the
        // caller. An unknown id returns quietly.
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

    public static void doDeleteOrDisplayNodeCache(boolean delete) {
        JGoSelection sel = getCurrentView().getSelection();
        JGoListPosition pos = sel.getFirstObjectPos();

        Vector nodes = new Vector();
        Vector areas = new Vector();

        while (pos != null) {
            Object obj = sel.getObjectAtPos(pos);
            pos = sel.getNextObjectPos(pos);

            // Only directly selected activity nodes are included. Collapsed groups are not
            // expanded here, unlike doInvalidateNode.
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

        // Nothing is sent when no engine worksheet exists or no selected node is computed, but the
        // actions are still refreshed.
        if (!worksheetID.equals("") && nodes.size() > 0) {
            String method;
            if (delete) {
                method = "clearNodeDataCaches";
            } else {
                method = "displayNodeCacheInfo";
            }
            GuiMessageHandler.sendMessageToEngine(worksheetID, "", method, new Object[] {nodes});
            // Views are refreshed only after a delete. Displaying cache information leaves node
            // images as they are.
            for (int i = 0; delete && i < areas.size(); ++i) {
                // Re-fire the current state so the node's view image is refreshed
                ActivityNodeArea area = (ActivityNodeArea) areas.get(i);
                // The node's own current state is fired again so its view image is refreshed.
                area.stateChanged(new ChangeEvent(area.getNodeModel().getState()));
            }
        }
        AppAction.updateAllActions();
    }

    public static void doRun() {
        runToNode(new String[0]);
    }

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

        // Selection order is kept. The engine later sorts these ids into dependency order.
        String[] idList = new String[nodes.size()];
        for (int i = 0; i < idList.length; ++i) {
            idList[i] = Integer.toString(((ActivityNodeArea) nodes.get(i)).getID());
        }

        // A selection with no activity nodes, such as only links or an empty selection, shows a
        // warning instead of starting a run.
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
     * Starts the run on a new thread so the caller returns at once; the worker owns g_isRunning
     * until its finally block clears it. With checkUnrunnable false every requested node is sent
     * as runnable, without checking its state in the document.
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
                            // The engine returns the target ids together with the nodes they
                            // depend on, in run order. Anything other than a List aborts the run,
                            // and the finally block still resets the run state.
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
                            // Each id from the engine is looked up as a flat node of this
                            // document. An id with no matching node fails the cast or lookup and
                            // ends the run through the catch block.
                            Iterator nodeIter = runToNodes.iterator();
                            while (nodeIter.hasNext()) {
                                String nodeID = (String) nodeIter.next();
                                int nodeIDInt = Integer.parseInt(nodeID);
                                ActivityNodeModel mod = ((ActivityNodeArea) doc.findFlatNodeByID(nodeIDInt))
                                    .getNodeModel();
                                // A node counts as runnable only once it has at least reached the
                                // configured state. Less advanced nodes go in the second list so
                                // the engine knows which ones not to execute.
                                if (mod.getState().isPresentStateAtLeastAsAdvancedAsTestState(
                                    ActivityNodeConfigured.instance()))
                                {
                                    runnableNodeIDs.add(nodeID);
                                } else {
                                    unRunnableNodeIDs.add(nodeID);
                                }
                            }
                        } else {
                            // This skips the state check, so nodes not yet configured are sent as
                            // runnable too.
                            runnableNodeIDs.addAll(runToNodes);
                        }

                        // Any non-Exception reply counts as accepted. After this point completion
                        // is known only by polling isRunning.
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
                                // A stop request made while polling is passed on as an engine
                                // interrupt and the flag is cleared. A later doStop can then send
                                // another one.
                                obj = GuiMessageHandler.sendMessageToEngine(worksheetID, "", "interrupt", new Object[] {});
                                g_stopRequested = false;
                            }

                            // A null or Exception reply ends the loop with an error. Any other
                            // reply is cast to Boolean, so some other type also lands in the catch
                            // block.
                            obj = GuiMessageHandler.sendMessageToEngine(worksheetID, "", "isRunning", new Object[] {});
                            if (obj == null || obj instanceof Exception) {
                                throw new Exception("error sending isRunning to engine: " + obj);
                            }

                            Boolean bVal = (Boolean) obj;
                            if (!bVal.booleanValue()) {
                                break;
                            }

                            // Polls once a second. A stop request can therefore take up to about a
                            // second to reach the engine.
                            Thread.sleep(1000);
                        }
                        g_mainFrame.setStatusText(getText("MinerFrame_statusbar_update_node_state"));
                        // Node states are refreshed only after the engine has finished, from the
                        // engine's own list of valid nodes.
                        updateAllValidNodes();
                        // Viewers open only for the explicitly requested ids, and only for those
                        // the engine still reports as valid. A plain run of everything passes an
                        // empty id array and opens none.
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
                        // Every failure in the run, including a bad engine reply, becomes one
                        // error dialog. The thread then falls through to the finally block.
                        AcceleratorOptionPane.showOKDialog(getMainFrame(), e.toString(),
                            getText("MinerApp_msg_runError"), JOptionPane.ERROR_MESSAGE);
                    } finally {
                        // done running: reset state and update AppActions
                        g_mainFrame.setStatusText(getText("MinerFrame_statusbar_ready"));
                        g_mainFrame.setProgressDone(0);
                        g_isRunning = false;
                        g_stopRequested = false;
                        executionEnded();
                        AppAction.updateAllActions();
                    }
                }
            }
        );
        runThread.start();
    }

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
            // A bad id or a missing node counts as not runnable instead of stopping the engine's
            // run.
            return false;
        }
    }

    // marks a node executed by the engine as computed
    public static void runNetworkNodeExecuted(String nodeID) {
        try {
            WorksheetView view = getCurrentView();
            // Engine callbacks can arrive when no worksheet view is open. These are ignored.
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
            // The flag is raised only around the state change. Other code can read it to tell
            // engine-driven changes apart from user edits. If setComputed throws, the flag is left
            // true.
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

    private static void updateNodeStatesFromEngine(WorksheetDocument doc, boolean justValidNodes) {
        String prevStatus = g_mainFrame.getStatusText();

        // Deep mode is switched off while states are applied one node at a time. It is restored
        // afterwards, but only after the catch, so an engine error still restores it.
        boolean prevDeep = ActivityNodeState.isDeepMode();
        ActivityNodeState.setDeepMode(false);

        try {
            saveGuiNetworkToEngine(doc);
            String worksheetID = getCurrentWorksheetID(doc);

            // The network is saved to the engine first, so the sorted and valid lists describe the
            // current diagram and not an older copy.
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
            // A set gives constant-time membership checks while walking the sorted list. Duplicate
            // ids in the engine's list collapse to one entry.
            Set validNodeSet = new HashSet(validNodeList);

            Iterator nodeIter = sortedNodes.iterator();
            while (nodeIter.hasNext()) {
                String nodeID = (String) nodeIter.next();
                boolean isValid = validNodeSet.contains(nodeID);
                // In valid-only mode, nodes the engine does not report as valid keep their current
                // GUI state untouched.
                if (justValidNodes && !isValid) {
                    continue;
                }
                int nodeIDInt = Integer.parseInt(nodeID);

                ActivityNodeArea nodeArea = (ActivityNodeArea) doc.findFlatNodeByID(nodeIDInt);
                // Ids known to the engine but missing from this document are skipped instead of
                // failing the whole update.
                if (nodeArea == null) {
                    continue;
                }
                ActivityNodeModel mod = nodeArea.getNodeModel();
                g_engineChangingState = true;
                if (isValid) {
                    ActivityNodeState.setComputed(mod);
                } else {
                    // For a node that is not valid, its current state object recomputes the node's
                    // state itself instead of being forced to a fixed state.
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

    public static void doStop() {
        // Both branches send an engine interrupt. Only during a run is g_stopRequested set, so the
        // polling loop sends the interrupt again. Failures of the interrupt are ignored.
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

    public static void showPrintSetupDialog() {
        // The page dialog is modal, so it runs on its own thread. The result is stored even when
        // the dialog returns null.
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

    private static HashPrintRequestAttributeSet g_defaultPrintAttributeSet;

    public static void setPrintAttributeSet(HashPrintRequestAttributeSet as) {
        g_defaultPrintAttributeSet = as;
    }

    public static HashPrintRequestAttributeSet getPrintAttributeSet() {
        // The attribute set is created lazily, defaults to US Letter, and is shared by all later
        // print calls.
        if (g_defaultPrintAttributeSet == null) {
            g_defaultPrintAttributeSet = new HashPrintRequestAttributeSet();
            g_defaultPrintAttributeSet.add(MediaSizeName.NA_LETTER);
        }
        return g_defaultPrintAttributeSet;
    }

    private static PageFormat g_defaultPageFormat;

    public static void setDefaultPageFormat(PageFormat pf) {
        g_defaultPageFormat = pf;
    }

    public static PageFormat getDefaultPageFormat() {
        // The printer's default page is fetched once and cached until setDefaultPageFormat
        // replaces it.
        if (g_defaultPageFormat == null) {
            g_defaultPageFormat = PrinterJob.getPrinterJob().defaultPage();
        }

        return g_defaultPageFormat;
    }

}
