package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCount;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EngineNetworkManager {

    protected boolean m_interruptRequested = false;
    public static long m_statPipelines = 0, m_statErrors = 0, m_statNodes = 0, m_statProcBlocks = 0;

    public boolean executeCNKProcBase(String nodeID,
                                      CNKProc proc,
                                      CNKBackingFileBuf[] inBufs,
                                      CNKBackingFileBuf[] outBufs,
                                      int rowsPerChunk,
                                      boolean outputStats
    )
            throws Exception {

        EngineStringConverter bufConverter = getEngineStringConverter(null, null);

        long lastStatusTime, lastStorageTime;
        lastStatusTime = lastStorageTime = System.currentTimeMillis();
        boolean ok = true;

        EngineNode node = getNode(nodeID);

        int numInputs = inBufs.length;
        int numOutputs = outBufs.length;

        // Stays -1 when there are no inputs; it is only used as the progress total when the node
        // gives no estimate of its own.
        long firstInputNumRows = -1;
        if (numInputs > 0) {
            firstInputNumRows = inBufs[0].getBackingFileRows();
        }

        // When outputStats is set, each output gets a count proc that reads the same buffer, so
        // summary data is built while rows stream through.
        CNKProcCount[] outSummaryProcs = null;
        if (outputStats) {
            outSummaryProcs = new CNKProcCount[numOutputs];
            for (int i = 0; i < numOutputs; i++) {
                outSummaryProcs[i] = new CNKProcCount();
                outSummaryProcs[i].createCheck();
                outSummaryProcs[i].setNumRows(0);
            }
        }

        // A negative rowsPerChunk means the caller wants the chunk size derived from the total row
        // width of every input and output buffer.
        if (rowsPerChunk < 0) {
            int bytesPerRow = 0;
            for (int i = 0; i < numInputs; i++) {
                bytesPerRow += inBufs[i].calcBytesPerRow();
            }
            for (int i = 0; i < numOutputs; i++) {
                bytesPerRow += outBufs[i].calcBytesPerRow();
            }
            rowsPerChunk = limitRowsPerChunk(nodeID, bytesPerRow);
        }

        proc.setNumRows(rowsPerChunk);

        CNKPipeline pip = new CNKPipeline();
        pip.createCheck();

        pip.add(proc);

        m_statNodes++;

        for (int i = 0; i < numInputs; i++) {
            inBufs[i].setConverter(bufConverter);
            proc.setInbuf(i, inBufs[i]);
            pip.add(inBufs[i]);
        }

        for (int i = 0; i < numOutputs; i++) {
            outBufs[i].setConverter(bufConverter);
            proc.setOutbuf(i, outBufs[i]);
            if (outputStats) {
                outSummaryProcs[i].setInbuf(0, outBufs[i]);
            }
            pip.add(outBufs[i]);
            if (outputStats) {
                pip.add(outSummaryProcs[i]);
            }
        }

        // buffer sizes are set after the buffers are added and before pip.init()
        for (int i = 0; i < numInputs; i++) {
            // Each buffer is sized to the smallest row count its own getMinRowsToAvoidDeadlock
            // reports, not to rowsPerChunk; only the proc gets the chunk size.
            inBufs[i].setNumRows(inBufs[i].getMinRowsToAvoidDeadlock());
        }

        for (int i = 0; i < numOutputs; i++) {
            outBufs[i].setNumRows(outBufs[i].getMinRowsToAvoidDeadlock());
        }

        pip.init();

        int numTicksPrinted = 0;

        long progressTotalRows = node.procGetEstimatedNumRows(proc);
        if (progressTotalRows < 0) {
            progressTotalRows = firstInputNumRows;
        }

        // Pending messages are cleared here so that only messages from this run are printed in the
        // loop.
        initNodeMessages(nodeID);

        String baseText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);

        // Runs one step at a time so interrupts, messages, progress and storage info are checked
        // between steps.
        while (pip.anyProcReady()) {

            if (m_interruptRequested) {
                ok = false;
                break;
            }

            try {
                pip.execute(1);
            } catch (Exception ex) {
                ex.printStackTrace();
                ok = false;
            }

            // Messages are printed before the error check below, so the messages that explain a
            // failed step still reach the user.
            if (hasUnprintedMessages(nodeID, proc)) {
                // print out any pending logs in the input bufs or procs;
                if (numTicksPrinted > 0) {
                    printlnInformation("");
                    numTicksPrinted = 0;
                }
                printNodeMessages(nodeID, proc);
            }

            if (!ok) {
                break;
            }
            long newStatusTime = System.currentTimeMillis();

            if (newStatusTime - lastStatusTime > 2000) {
                lastStatusTime = newStatusTime;
            }

            long progressRowsDone = proc.getRowsDone();
            int exeDone = proc.getDataPassCount();

            // Example: 2500 rows done of 10000 gives 25. A total below one, including the -1
            // fallback with no inputs, shows 0 percent.
            int percentDone = (progressTotalRows < 1) ? 0 : (int) (100.0 * progressRowsDone / progressTotalRows);
            node.updateProgressIndicator(percentDone, exeDone, baseText, this);

            // Storage info is refreshed at most about every 30 seconds.
            if (newStatusTime - lastStorageTime > 30000) {
                updateStorageInfo();
                lastStorageTime = System.currentTimeMillis();
            }
        }

        EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{baseText});
        node.resetProgressIndicator();

        printPipeline(pip);

        m_statPipelines++;
        boolean weHavePipelineProblems = anyPipelineProblems(pip);

        if (weHavePipelineProblems) {
            ok = false;
            m_statErrors++;
        }

        // A pipeline problem with no interrupt, no proc error and the proc not done means the loop
        // ran out of ready procs early, so this is the only case reported as unfinished.
        if (weHavePipelineProblems && !isInterruptRequested() && !proc.hasError() && !proc.done()) {
            printlnError(getNodeName(nodeID) + ": unfinished proc");
        }

        // The block count is only a statistic, so a failure to read it must not change the result.
        try {
            m_statProcBlocks += proc.getExecuteCount();
        }
        catch (Exception e) {

        }

        // Results are only extracted from a proc whose run had no problems.
        if (ok) {
            try {
                node.procExtractResults(proc);
            }
            catch (Exception ex) {
                printlnError(getNodeName(nodeID) + ": error extracting result from proc: " + getExceptionMessage(ex));
                ex.printStackTrace();
                ok = false;
            }
        }

        if (ok && outputStats) {
            for (int outputNum = 0; outputNum < numOutputs; outputNum++) {
                updateMetaDataFromBuf(nodeID, outputNum, outBufs[outputNum], outSummaryProcs[outputNum]);
            }
        }

        // The pipeline is destroyed before the buffers so that buffer errors and stats can still
        // be read from each buffer after the run.
        pip.destroyPipeline(false);

        for (int i = 0; i < numInputs; i++) {
            printBufferErrors(inBufs[i]);
            updateBufStats(inBufs[i]);
            inBufs[i].destroyCNKObj();
        }

        for (int i = 0; i < numOutputs; i++) {
            printBufferErrors(outBufs[i]);
            updateBufStats(outBufs[i]);
            outBufs[i].destroyCNKObj();
            if (outputStats) {
                outSummaryProcs[i].destroyCNKObj();
            }
        }

        if (outputStats) {
            // Runs on both success and failure so the byte count and the output flags always match
            // the files left on disk.
            for (int outputNum = 0; outputNum < numOutputs; outputNum++) {
                // we have just created the data cache file, so need to add it to our list
                String outDCF = getOutputDataCacheFileName(nodeID, outputNum);
                if (ok) {
                    addDCFBytes(outDCF);
                } else {
                    // have an error, remove the DCF file's bytes from the count
                    addRemoveDCFBytes(outDCF);

                    // just delete it since it is incomplete
                    printlnDebug("node=" + getNodeName(nodeID) + ", out=" + outputNum + ": deleting incomplete DCF file: " + outDCF);
                    deleteFile(outDCF);
                    deleteFile(getOutputDataBlobFileName(nodeID, outputNum));
                }
                setHasOutputDCF(nodeID, outputNum, ok);
                setHasOutputSummary(nodeID, outputNum, ok);
            }
        }

        return ok;
    }

    public int limitRowsPerChunk(String nodeID, int bytesPerRow) {

        int rowsPerChunk = getMaxRowsPerBlock(nodeID);
        long maxBufBytes = ((long) getMaxBufferMB()) * 1000000;
        // A row width of zero or less, such as when there are no buffers, falls back to 1000 bytes
        // so the division above never divides by zero.
        long totalBytesPerRow = bytesPerRow > 0 ? bytesPerRow : 1000;

        // rowsPerChunk is widened to long by the multiply, so a large row limit times bytes per
        // row does not overflow int. Example: 100000 rows at 500 bytes gives 50000000 bytes.
        long estimatedBufBytes = rowsPerChunk * totalBytesPerRow;

        // A row limit below one is returned unchanged, so a zero or negative per-node setting
        // skips the byte cap.
        if (rowsPerChunk >= 1 && estimatedBufBytes > maxBufBytes) {
            // Cuts the chunk to what fits in the byte limit, never below one row. Example: a 64 MB
            // limit is 64000000 bytes; at 1000 bytes per row that allows 64000 rows.
            int okRowsPerChunk = (int) (maxBufBytes / totalBytesPerRow);
            if (okRowsPerChunk < 1) {
                okRowsPerChunk = 1;
            }
            if (okRowsPerChunk != rowsPerChunk) {
                long okBufBytes = okRowsPerChunk * totalBytesPerRow;
                printlnDebug("node=" + getNodeName(nodeID) + ": reducing chunk size " + rowsPerChunk + " -> " + okRowsPerChunk +
                        ", buf size: " + estimatedBufBytes + " -> " + okBufBytes +
                        ", bytesPerRow=" + bytesPerRow);
            }
            return okRowsPerChunk;
        } else {
            return rowsPerChunk;
        }
    }

    public int getMaxBufferMB() {
        int val = getWorksheetPropertiesManager().getMaxMBPerBlock();
        return val;
    }

    private void printBufferErrors(CNKBuf buf) {

        if (buf.hasError()) {
            int numMessages = buf.getNumMessages();
            for (int i = 0; i < numMessages; i++) {
                // severity 4 marks an error message
                if (buf.getMessageSeverity(i) == 4) {
                    printlnError("Buf error: " + buf.getMessage(i));
                }
            }
        }
    }

    private void printPipeline(CNKPipeline pip) {
        printlnVerbose("pipeline: " + pip);
        CNKProc[] procs = pip.getProcs();
        for (int i = 0; i < procs.length; i++) {
            printlnVerbose("p" + i + ": " + procs[i]);
        }

        CNKBuf[] bufs = pip.getBufs();
        for (int i = 0; i < bufs.length; i++) {
            printlnVerbose("b" + i + ": " + bufs[i]);
        }
    }

    /**
     * Any proc that is not done counts as a problem, so a pipeline that stalls without raising an
     * error still fails.
     */
    private boolean anyPipelineProblems(CNKPipeline pip) {
        if (pip.hasError()) {
            return true;
        }

        CNKProc[] procs = pip.getProcs();
        for (int i = 0; i < procs.length; i++) {
            if (procs[i] != null && (!procs[i].done() || procs[i].hasError())) {
                return true;
            }
        }

        CNKBuf[] bufs = pip.getBufs();

        for (int i = 0; i < bufs.length; i++) {
            if (bufs[i] != null && bufs[i].hasError()) {
                return true;
            }
        }

        return false;
    }

    private List getSortedRunNodes(List runToNodes)
            throws Exception
    {
        return getSortedUpstreamNodes(runToNodes, false);
    }

    public List getSortedRunNodesFromVector(Vector runToNodes)
            throws Exception {
        return getSortedRunNodes(runToNodes);
    }

    private String getCycleNode(List execNodes) {
        for (int i = 0; i < execNodes.size(); i++) {
            String nodeID = (String) execNodes.get(i);
            int nodeInputs = getNumInputs(nodeID);
            for (int input = 0; input < nodeInputs; input++) {
                String upNode = getUpstreamNode(nodeID, input);
                // A cycle shows up as an upstream node placed later in the order than the node
                // that reads from it; the first such node is returned, and null if there is none.
                if (execNodes.indexOf(upNode) > i) {
                    return nodeID;
                }
            }
        }

        return null;
    }

    public List getSortedValidNodes() {
        List sortedAllNodes = getSortedNodes();
        Vector sortedValidNodes = new Vector();

        for (Iterator nodeIter = sortedAllNodes.iterator();
             nodeIter.hasNext(); ) {
            String nodeID = (String) nodeIter.next();
            if (getNodeValid(nodeID)) {
                sortedValidNodes.add(nodeID);
            }
        }
        return sortedValidNodes;
    }

    public List getValidNodes() {
        Set allNodes = getEngineNodes();
        Vector validNodes = new Vector();
        for (Iterator nodeIter = allNodes.iterator();
             nodeIter.hasNext(); ) {
            String nodeID = (String) nodeIter.next();
            if (getNodeValid(nodeID)) {
                validNodes.add(nodeID);
            }
        }
        return validNodes;
    }

    public List getSortedNodes() {
        List sortedAllNodes = getSortedUpstreamNodes(getEngineNodes(), true);
        return sortedAllNodes;
    }

    /**
     * Depth-first ordering: each node is added after everything upstream of it, and each node is
     * visited only once, even when it is reached by more than one path.
     */
    private List getSortedUpstreamNodes(Collection nodeList,
                                        boolean collectValid) {
        Vector sortedNodes = new Vector();
        HashSet processedNodes = new HashSet();

        for (Iterator nodeIter = nodeList.iterator();
             nodeIter.hasNext(); ) {
            String nodeID = (String) nodeIter.next();
            getSortedUpstreamNodesAddNode(sortedNodes, processedNodes, nodeID, collectValid);
        }

        return sortedNodes;
    }

    private void getSortedUpstreamNodesAddNode(Vector sortedNodes,
                                               HashSet processedNodes,
                                               String nodeID,
                                               boolean collectValid) {
        // Marking the node before visiting upstream stops endless recursion on cyclic links.
        if (processedNodes.contains(nodeID)) {
            return;
        }
        processedNodes.add(nodeID);

        // When sorting nodes to run, a valid node whose outputs are all cached counts as done, so
        // neither it nor anything reached only through it is added.
        if (!collectValid && getNodeValid(nodeID) && hasAllOutputDCF(nodeID)) {
            return;
        }

        NodeInfo info = getNodeInfo(nodeID);
        int numInputs = getNumInputs(nodeID);

        // m_executeAfter forces an ordering dependency; a node with no inputs still honours it.
        if (numInputs == 0 &&
                info != null && info.m_executeAfter != null &&
                getNodeInfo(info.m_executeAfter) != null) {
            getSortedUpstreamNodesAddNode(sortedNodes, processedNodes, info.m_executeAfter, collectValid);
        }

        for (int input = 0; input < numInputs; input++) {
            // The execute-after node is visited before the first input, so it comes ahead of all
            // real upstream nodes.
            if (input == 0 &&
                    info != null && info.m_executeAfter != null &&
                    getNodeInfo(info.m_executeAfter) != null) {
                getSortedUpstreamNodesAddNode(sortedNodes, processedNodes, info.m_executeAfter, collectValid);
            }

            String upNode = getUpstreamNode(nodeID, input);
            if (upNode != null) {
                getSortedUpstreamNodesAddNode(sortedNodes, processedNodes, upNode, collectValid);
            }
        }

        sortedNodes.add(nodeID);
    }

    public int getMaxRowsPerBlock(String nodeID) {
        int val = getWorksheetPropertiesManager().getMaxRowsPerBlock();
        XTProps nodeProps = getNodeProperties(nodeID);

        if (nodeProps != null) {
            val = nodeProps.getInt("rowsToChunk", val);
        }

        return val;
    }

    public boolean getUseCache(String nodeID) {
        boolean globalVal = getWorksheetPropertiesManager().getUseCache();

        String cachingPropName = "useCache";
        String globalCacheString = "global";
        String cacheString = globalCacheString;

        XTProps nodeProps = getNodeProperties(nodeID);
        if (nodeProps != null) {
            cacheString = nodeProps.getValue(cachingPropName, globalCacheString);
        }

        // Unknown values fall back to the global setting, the same as "global".
        if (cacheString.equals(globalCacheString)) {
            return globalVal;
        } else if (cacheString.equals("yes") || cacheString.equals("useCache")) {
            return true;
        } else if (cacheString.equals("no")) {
            return false;
        } else {
            return globalVal;
        }
    }

    public int getDefaultStringSize() {
        int globalVal = getWorksheetPropertiesManager().getDefaultStringSize();
        return globalVal;
    }

    public int getMaxCategoricalLevels() {
        int globalVal = getWorksheetPropertiesManager().getMaxCategoricalLevels();
        return globalVal;
    }

    protected XMLTreeNetwork.Link getUpstreamLink(String nodeID, int inputNum) {
        NodeInfo info = getNodeInfo(nodeID);
        return info == null ? null : info.getUpstreamLink(inputNum);
    }

    protected String getUpstreamNode(String nodeID, int inputNum) {
        XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
        return link == null ? null : link.getFromNodeID();
    }

    protected void setNodeValid(String nodeID, boolean val) {
        NodeInfo info = getNodeInfo(nodeID);
        if (info != null) {
            info.m_valid = val;
        }
    }

    private boolean getNodeValid(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        return info == null ? false : info.m_valid;
    }

    public String getInputNodeName(String nodeID, int inputNum) {
        String upNodeID = getUpstreamNode(nodeID, inputNum);
        return upNodeID == null ? "" : getNodeName(upNodeID);
    }

    public String getInputNodeID(String nodeID, int inputNum) {
        return getUpstreamNode(nodeID, inputNum);
    }

    public boolean hasInputNode(String nodeID, int inputNum) {
        String upNodeID = getUpstreamNode(nodeID, inputNum);
        return upNodeID != null;
    }

    public String getNodeName(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);

        // Newlines are stripped so the name stays on one log line, and the node ID is appended
        // unless it is already there.
        String nam = (info == null) ? "node-without-info" : info.getNodeName();
        if (nam.indexOf((int) '\n') >= 0) {
            nam = nam.replaceAll("\n", "");
        }

        String idString = " (" + nodeID + ")";
        if (!nam.endsWith(idString)) {
            nam = nam + idString;
        }
        return nam;
    }

    /**
     * Joins names with ";" inside braces; a null collection gives "{}".
     */
    private String getNodeName(Collection c) {
        if (c == null) {
            return "{}";
        }

        String val = "";
        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
            String nodeID = (String) iter.next();
            val += getNodeName(nodeID);
            if (iter.hasNext()) {
                val += ";";
            }
        }

        return "{" + val + "}";
    }

    public static void setBufColumnDescription(CNKBuf buf, XTMetaData md, int maxLevels)
            throws
            Exception {
        int numColumns = md.getNumColumns();
        List columnNames = md.getColumnNames();

        buf.setNumColumns(numColumns);
        buf.setDefaultMaxAutoLevels(maxLevels);

        // Column types are checked in a fixed order: categorical, string, blob, date/time, and
        // anything else is treated as double.
        for (int colNum = 0; colNum < numColumns; colNum++) {
            String colName = (String) columnNames.get(colNum);
            buf.setColumnName(colNum, colName);
            if (md.isCategoricalColumn(colNum)) {
                buf.setColumnType(colNum, "factor");
                Vector levels = md.getCategoricalDataFieldLevels(colName);
                String[] levelStrings = new String[levels.size()];
                for (int lev = 0; lev < levelStrings.length; lev++) {
                    levelStrings[lev] = (String) levels.get(lev);
                }
                buf.setColumnLevelStrings(colNum, levelStrings);
            } else if (md.isStringColumn(colNum)) {
                buf.setColumnType(colNum, "string");
                int stringSize = md.getStringDataFieldWidth(colNum);
                buf.setColumnStringBytes(colNum, stringSize);
            } else if (md.isBlobColumn(colNum)) {
                buf.setColumnType(colNum, "blob");
                String blobClassName = md.getBlobDataFieldClassName(colNum);
                buf.setColumnBlobClassName(colNum, blobClassName);
            } else if (md.isDateTimeColumn(colNum)) {
                buf.setColumnType(colNum, "timeDate");
            } else {
                buf.setColumnType(colNum, "double");
            }
        }
    }

    private void updateMetaDataFromBuf(String nodeID,
                                       int outputNum,
                                       CNKBuf buf,
                                       CNKProcCount countProc)
            throws Exception {
        boolean isDynamicBuf = getNode(nodeID).hasDynamicOutputs();
        updateMetaDataFromBuf(nodeID, outputNum, buf, countProc, isDynamicBuf);
    }

    /**
     * Two nulls count as equal; a null and a non-null never do.
     */
    private static boolean nullCognizantCompare(Object v1,
                                                Object v2) {
        boolean thisNull = v1 == null;
        boolean emdNull = v2 == null;
        if (thisNull != emdNull) {
            return false;
        } else {
            if (!thisNull) {
                return v1.equals(v2);
            } else {
                return true;
            }
        }
    }

}
