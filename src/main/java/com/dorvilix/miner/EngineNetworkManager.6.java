package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProcCount;
import java.io.File;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EngineNetworkManager {

    // identifies one output buffer: a node and one of its output ports
    private class BufID {
        String m_nodeID;
        int m_outputNum;

        BufID(String nodeID, int outputNum) {
            m_nodeID = nodeID;
            m_outputNum = outputNum;
        }

        BufID(XMLTreeNetwork.Link link) {
            this(link.getFromNodeID(), link.getFromOutputPort());
        }

        String getNodeID() {
            return m_nodeID;
        }

        int getOutputNum() {
            return m_outputNum;
        }

        public boolean equals(Object obj) {
            if (obj != null && obj instanceof BufID) {
                BufID b = (BufID) obj;
                return m_outputNum == b.m_outputNum && m_nodeID.equals(b.m_nodeID);
            }
            return false;
        }

        public int hashCode() {
            // Equal IDs give equal hashes as equals requires; different nodes and ports may still
            // collide, which only affects hashing speed.
            return m_nodeID.hashCode() + m_outputNum;
        }

        public String toString() {
            return getNodeName(m_nodeID) + "/" + m_outputNum;
        }
    }


    private interface SubgraphPlan {
        boolean anyNodesToExecute();

        void execute() throws Exception;

        int getNumberNodesToBeExecuted();

        int getNumberNodesExecuted();

        List getExecutedNodes();

        List getUnexecutedNodes();
    }


    // rebuilds the output metadata of a node from the columns (and counts) of its buffer,
    // warning about columns whose names, types or level counts do not match
    private void updateMetaDataFromBuf(String nodeID, int outputNum, CNKBuf buf, CNKProcCount countProc,
                                       boolean isDynamicBuf) throws Exception {
        XTMetaData oldMD = getOutputMetaData(nodeID, outputNum);
        XTMetaData md = (XTMetaData) oldMD.clone();
        int numColumns = buf.getNumColumns();
        String columnsWithBadNamesOrTypes = "";
        // For a dynamic buffer the metadata is rebuilt entirely from the buffer's columns instead
        // of checked against the old copy; column types other than the five known ones get no
        // field.
        if (isDynamicBuf) {
            md = new XTMetaData();
            for (int colNum = 0; colNum < numColumns; colNum++) {
                String colName = buf.getColumnName(colNum);
                String colType = buf.getColumnType(colNum);
                if (colType.equals("factor"))
                    md.appendCategoricalDataField(colName, new String[0]);
                else if (colType.equals("double"))
                    md.appendContinousDataField(colName);
                else if (colType.equals("string"))
                    md.appendStringDataField(colName, buf.getColumnStringBytes(colNum));
                else if (colType.equals("blob"))
                    md.appendBlobDataField(colName, buf.getColumnBlobClassName(colNum));
                else if (colType.equals("timeDate"))
                    md.appendDateTimeDataField(colName);
            }
            // The writer of buffer 0 is passed along with the rebuilt metadata so the node can
            // adopt its dynamic output layout.
            getNode(nodeID).procModifyDynamicOutputsMetaData(buf.getWriter(0), outputNum, md);
        }
        else {
            for (int colNum = 0; colNum < numColumns; colNum++) {
                String colName = buf.getColumnName(colNum);
                String colType = buf.getColumnType(colNum);
                boolean nameEqual = colName.equals(md.ordinalToName(colNum));
                // Blob columns match only when their class names also agree, compared with
                // nullCognizantCompare.
                boolean typeEqual = (colType.equals("factor") && md.isCategoricalColumn(colNum))
                    || (colType.equals("double") && md.isContinuousColumn(colNum))
                    || (colType.equals("string") && md.isStringColumn(colNum))
                    || (colType.equals("blob") && md.isBlobColumn(colNum)
                        && nullCognizantCompare(buf.getColumnBlobClassName(colNum),
                                                md.getBlobDataFieldClassName(colNum)))
                    || (colType.equals("timeDate") && md.isDateTimeColumn(colNum));
                // Bad column names are gathered only while the list is under 100 characters, so
                // the warning stays short; a column that pushes it past the limit is still
                // appended in full.
                if ((!nameEqual || !typeEqual) && columnsWithBadNamesOrTypes.length() < 100) {
                    if (columnsWithBadNamesOrTypes.length() > 0)
                        columnsWithBadNamesOrTypes = columnsWithBadNamesOrTypes + ",";
                    columnsWithBadNamesOrTypes = columnsWithBadNamesOrTypes + colName;
                }
            }
        }
        if (columnsWithBadNamesOrTypes.length() > 0)
            printlnWarning(getNodeName(nodeID) + ": output " + (outputNum + 1)
                           + " has columns with bad names or types: " + columnsWithBadNamesOrTypes);

        // categorical levels and their counts
        for (int colNum = 0; colNum < numColumns; colNum++) {
            String colName = buf.getColumnName(colNum);
            if (md.isCategoricalColumn(colNum) && buf.getColumnType(colNum).equals("factor")) {
                String[] levelStrings = buf.getColumnLevelStrings(colNum);
                md.setCategoricalLevels(colName, levelStrings);
                // Counts start at zero, so levels that the count processor never reports are
                // recorded with a count of 0.
                long[] levelCounts = new long[levelStrings.length];
                for (int i = 0; i < levelCounts.length; i++)
                    levelCounts[i] = 0L;
                if (countProc != null) {
                    int countProcLevels = countProc.getColumnNumLevels(colNum);
                    for (int levelNum = 0; levelNum < countProcLevels; levelNum++) {
                        long levelCount = countProc.getColumnLevelCount(colNum, levelNum);
                        int levelInt = countProc.getColumnLevelInt(colNum, levelNum);
                        // Level indexes from the count processor outside the buffer's level range
                        // are ignored rather than written.
                        if (levelInt >= 0 && levelInt < levelCounts.length)
                            levelCounts[levelInt] = levelCount;
                    }
                }
                for (int i = 0; i < levelCounts.length; i++)
                    md.appendCountsCategory(colName, levelStrings[i], levelCounts[i]);
            }
        }

        // row counts and numeric summaries
        if (countProc != null) {
            long numRows = buf.getTotalNumRows();
            md.setNumRows(numRows);
            String columnsWithBadLevelsCounts = "";
            String columnsWithZeroLevelsCounts = "";
            for (int colNum = 0; colNum < numColumns; colNum++) {
                String colName = buf.getColumnName(colNum);
                // The last two numeric values are always passed as NaN here.
                md.replaceNumericInfo(colName, countProc.getColumnMean(colNum), countProc.getColumnMin(colNum),
                                      countProc.getColumnMax(colNum), countProc.getColumnStdDev(colNum),
                                      Double.NaN, Double.NaN);
                long totalOK = countProc.getColumnCountOK(colNum);
                long totalNA = countProc.getColumnCountNA(colNum);
                md.appendCounts(colName, totalOK, totalNA);
                if (buf.getColumnType(colNum).equals("factor")) {
                    boolean columnHasZeroLevelsCount = false;
                    long mdTotalLevelOK = 0L;
                    Vector levels = md.getCategoricalDataFieldLevels(colName);
                    long mdTotalNA = (long) md.getColumnMissingCount(colName);
                    long mdTotalOK = (long) md.getColumnRowCount(colName);
                    int mdNumLevels = levels.size();
                    for (int levelNum = 0; levelNum < mdNumLevels; levelNum++) {
                        String levelName = (String) levels.get(levelNum);
                        long levelCount = 0L;
                        // An unparsable level count is taken as 0, which also flags the column as
                        // having a zero level count.
                        try {
                            levelCount = Long.parseLong(md.getLevelCount(colName, levelName));
                        } catch (Exception ex) {
                        }
                        mdTotalLevelOK += levelCount;
                        if (levelCount < 1L)
                            columnHasZeroLevelsCount = true;
                    }
                    if (columnHasZeroLevelsCount && columnsWithZeroLevelsCounts.length() < 100) {
                        if (columnsWithZeroLevelsCounts.length() > 0)
                            columnsWithZeroLevelsCounts = columnsWithZeroLevelsCounts + ",";
                        columnsWithZeroLevelsCounts = columnsWithZeroLevelsCounts + colName;
                    }
                    // A factor column is reported when its level counts do not add up to its OK
                    // count, when OK plus NA differs from the buffer row count, or when the
                    // processor and metadata totals disagree; for example 10 rows with levels 4
                    // and 5 and one NA pass, while levels 4 and 4 do not.
                    if ((mdTotalLevelOK != mdTotalOK || mdTotalNA + mdTotalOK != numRows || totalOK != mdTotalOK
                         || totalNA != mdTotalNA) && columnsWithBadLevelsCounts.length() < 100) {
                        if (columnsWithBadLevelsCounts.length() > 0)
                            columnsWithBadLevelsCounts = columnsWithBadLevelsCounts + ",";
                        columnsWithBadLevelsCounts = columnsWithBadLevelsCounts + colName;
                    }
                }
            }
            if (columnsWithZeroLevelsCounts.length() > 0)
                printlnDebug(getNodeName(nodeID) + ": output " + (outputNum + 1)
                             + " has columns with zero level counts: " + columnsWithZeroLevelsCounts);
            if (columnsWithBadLevelsCounts.length() > 0)
                printlnWarning(getNodeName(nodeID) + ": output " + (outputNum + 1)
                               + " has columns with bad level counts: " + columnsWithBadLevelsCounts);
        }

        // categorical columns with null or empty levels
        String columnsWithNullLevels = "";
        for (int colNum = 0; colNum < numColumns; colNum++) {
            String colName = buf.getColumnName(colNum);
            if (md.isCategoricalColumn(colNum)) {
                Vector levels = md.getCategoricalDataFieldLevels(colName);
                int numLevels = levels.size();
                for (int i = 0; i < numLevels; i++) {
                    String level = (String) levels.get(i);
                    if (level == null || level.length() < 1) {
                        if (columnsWithNullLevels.length() < 100) {
                            if (columnsWithNullLevels.length() > 0)
                                columnsWithNullLevels = columnsWithNullLevels + ",";
                            columnsWithNullLevels = columnsWithNullLevels + colName;
                        }
                        // One empty level is enough to list the column, so the scan of its levels
                        // stops there.
                        break;
                    }
                }
            }
        }
        if (columnsWithNullLevels.length() > 0)
            printlnWarning(getNodeName(nodeID) + ": output " + (outputNum + 1) + "columns with empty levels: "
                           + columnsWithNullLevels);

        // Metadata is stored even when warnings were printed; the warnings do not block the
        // update.
        setOutputMetaData(nodeID, outputNum, md);
    }


    private XMLTree readXML(String fileName) throws Exception {
        printlnDebug("reading XML from " + fileName);
        return XMLTree.readFromFile(fileName);
    }


    public void writeXML(String fileName, XMLTree xml) throws Exception {
        printlnDebug("writing XML to " + fileName);
        xml.saveToFile(fileName);
    }


    private XTMetaData createEmptyXTMetaData() {
        // Returns null if constructing XTMetaData throws.
        XTMetaData md = null;
        try {
            md = new XTMetaData();
        } catch (Exception ex) {
        }
        return md;
    }



    // -- worksheet properties --

    public WorksheetPropertiesManager getWorksheetPropertiesManager() {
        return m_worksheetPropertiesManager;
    }



    public void storeWorksheetProperties(XTProps val) {
        m_worksheetPropertiesManager.setWorksheetProperties(val);
    }



    public void storeGuiGlobalOptions(XTProps val) {
        m_worksheetPropertiesManager.setGlobalProperties(val);
    }



    // -- file methods --

    public String getAbsolutePath(String origFilePath) {
        // Null and empty paths are returned as they are, without substitution or resolution.
        if ((origFilePath == null) || (origFilePath.length() == 0))
            return origFilePath;
        
        String filePath= origFilePath;
        // Parameter substitution is tried only when the path contains a percent sign and
        // parameters are set.
        if (m_worksheetParameters != null && filePath.indexOf("%")>-1){
            filePath = substituteParaeters(filePath);
        }
        
        File file = new File(filePath); // try raw

        // A relative path is resolved against the default file directory when one is set,
        // otherwise against the worksheet directory's parent.
        if (!file.isAbsolute()) {
            String defaultFileDir=m_worksheetPropertiesManager.getDefaultFileDirectory();
            if(defaultFileDir!=null &&defaultFileDir.length()>0){
                //        need to use File because this handles / converting to \\, etc.
                file = new File(defaultFileDir, filePath);
                filePath=file.getAbsolutePath();
                
            }else{
            // "worksheet directory" is sometimes of actual worksheet, sometimes 
            // a subdir in minertemp
                // resolve filepath against the worksheet directory or the current working directory.
                String cwd = System.getProperty("user.dir");
     
                File wsd = new File(getWorksheetDirPath());
                if (!wsd.isAbsolute())
                    wsd = new File(cwd, getWorksheetDirPath());
               
                File parentDir = wsd.getParentFile();
                if(parentDir == null)
                    parentDir = new File(cwd);

                // When that parent is the application temp directory, its own parent is used
                // instead, so relative files resolve next to a real directory rather than inside
                // temp.
                if(parentDir.getAbsolutePath().equals(MinerApp.getTempDir())) {
                    File newParent = parentDir.getParentFile();
                    if(newParent != null)
                        parentDir = newParent;
                }

                file = new File(parentDir, filePath); // get the last non-tmp directory.               
                filePath = file.getAbsolutePath();
                
            }
        }

        return filePath;
    }



    public boolean doesFileExist(String filename) {
        String filePath = getAbsolutePath(filename);
        File fl = new File(filePath);
        // Both checks resolve the name with getAbsolutePath first, so relative names and
        // parameters behave as in other file methods.
        return fl.exists() && fl.isFile();
    }



    public boolean doesDirectoryExist(String filename) {
        String filePath = getAbsolutePath(filename);
        File fl = new File(filePath);
        return fl.exists() && fl.isDirectory();
    }





    // -- run thread --

    private String m_worksheetID = null;
    protected String m_worksheetDirPath = null;
    private boolean m_hasTempWorksheet = false;

    private Hashtable m_nodeIDToInfoHash = new Hashtable();
    private HashSet m_links = new HashSet();
    private RunThread m_runThread = null;
    protected boolean m_interruptRequested = false;
    private boolean m_isRunning = false;
    private Object[] m_runRequest = null;
    private WorksheetPropertiesManager m_worksheetPropertiesManager = new WorksheetPropertiesManager();
    private long m_totalDCFBytes = 0L;
    private long m_maxTotalDCFBytes = 0L;
    private int m_totalWarningsPrinted = 0;
    private int m_totalErrorsPrinted = 0;
    private Hashtable m_nodeIDToPhaseHash = new Hashtable();
    private XTProps m_worksheetParameters = null;


    
    public XTProps getWorksheetParameters() {
        return m_worksheetParameters;
    }

    /**
     * Parameter names are replaced literally wherever they occur, in list order, and a missing
     * value falls back to the name itself, leaving the text unchanged.
     */
    public String substituteParaeters(String possibleParam) {
        String string=possibleParam;
        if (m_worksheetParameters != null){
            Vector params = m_worksheetParameters.getSubProperties(new String[0]);
            for (int i=0; i < params.size(); i++) {
                String param = (String)params.get(i);
                // When one name contains another, the earlier replacement can change what later
                // names find.
                int index = string.indexOf(param);
                if (index > -1) {
                    String paramVal = m_worksheetParameters.getValue(param, param );
                    string = string.replace(param, paramVal);
                }
            }
        }
        return string;
    }

    private static NumberFormat m_longFormat = NumberFormat.getNumberInstance();
    
    private class IncrementalExecutionPlan implements SubgraphPlan {
        List m_runToNodes = null; // Vector of String (nodeID)
        Set m_execNodes = null; // HashSet of String (nodeID)
        List m_orderedExecNodes = null; // Vector of String (nodeID)
        int m_nextExecNodeIndex = 0;

        Set m_dcfBufs = null; // HashSet of BufID
        Set m_permBufs = null; // HashSet of BufID
        Set m_outsideBufs = null; // HashSet of BufID
        Set m_badNodes = null; // HashSet of String (nodeID)
        Set m_processedNodes = null; // HashSet of String (nodeID)

        List m_subgraphExecNodes = null;
        CNKPipeline m_pip = null;
        Hashtable m_bufID2BufHash = null;
        Hashtable m_auxLink2BufHash = null;
        Hashtable m_bufID2SummaryProcHash = null;
        Hashtable m_nodeID2ProcHash = null;
        Vector m_progressNodes = null;
        Vector m_progressNodeTotalEstimatedRows = null;


        IncrementalExecutionPlan(List runToNodes) throws Exception {
            // make internal list, skipping valid nodes unless their cached outputs are missing
            m_runToNodes = new Vector();
            for (int i = 0; i < runToNodes.size(); i++) {
                String nodeID = (String) runToNodes.get(i);
                // A valid node is still rerun when it uses the cache but lacks one of its output
                // DCF files; nodes already valid with all files are dropped.
                if (!isValid(nodeID) || (getUseCache(nodeID) && !hasAllOutputDCF(nodeID)))
                    m_runToNodes.add(nodeID);
            }
            printlnDebug("non-valid runTo nodes: " + getNodeName(m_runToNodes));

            // make ordered list of executable nodes
            // throws exception if there is a cycle
            m_orderedExecNodes = getSortedRunNodes(m_runToNodes);
            // The sorted list is checked for a cycle, and a found cycle aborts construction with
            // an exception naming the node.
            String cycleNode = getCycleNode(m_orderedExecNodes);
            if (cycleNode != null)
                throw new Exception("cycle in network at " + getNodeName(cycleNode));
            printlnDebug("execNodes: " + getNodeName(m_orderedExecNodes));

            // A set copy of the ordered nodes gives fast membership tests during execute.
            m_execNodes = new HashSet(m_orderedExecNodes);
        }


        // "runToNodes" are the requested nodes, "execNodes" the nodes to execute

        public boolean anyNodesToExecute() {
            // After construction, an empty list means every requested node was already valid with
            // its cached outputs in place.
            return m_orderedExecNodes.size() > 0;
        }


        // returns number of nodes in "execNodes"
        public int getNumberNodesToBeExecuted() {
            return m_orderedExecNodes.size();
        }


        // return number of valid nodes in "execNodes"
        public int getNumberNodesExecuted() {
            // Counts by current validity, so before execute invalidates nodes it can include nodes
            // that are merely still valid.
            int numExecuted = 0;
            int numNodes = m_orderedExecNodes.size();
            for (int i = 0; i < numNodes; i++)
                if (isValid((String) m_orderedExecNodes.get(i)))
                    numExecuted++;
            return numExecuted;
        }


        // return nodeIDs of valid nodes in "execNodes"
        public List getExecutedNodes() {
            Vector executedNodes = new Vector();
            int numNodes = m_orderedExecNodes.size();
            for (int i = 0; i < numNodes; i++) {
                String nodeID = (String) m_orderedExecNodes.get(i);
                if (isValid(nodeID))
                    executedNodes.add(nodeID);
            }
            return executedNodes;
        }


        // return nodeIDs of non-valid nodes in "execNodes"
        public List getUnexecutedNodes() {
            Vector nodes = new Vector();
            int numNodes = m_orderedExecNodes.size();
            for (int i = 0; i < numNodes; i++) {
                String nodeID = (String) m_orderedExecNodes.get(i);
                if (!isValid(nodeID))
                    nodes.add(nodeID);
            }
            return nodes;
        }


        private void addDCF(BufID bi, String msg) {
            if (m_dcfBufs.contains(bi))
                return;
            m_dcfBufs.add(bi);
            printlnDebug("adding DCF " + bi + ": " + msg);
        }


        private void addDCF(String nodeID, String msg) {
            int numOutputs = getNumOutputs(nodeID);
            for (int outputNum = 0; outputNum < numOutputs; outputNum++)
                addDCF(new BufID(nodeID, outputNum), msg);
        }


        /**
         * Perm buffers are also added to the DCF set, so isDCF is true for every perm buffer.
         */
        private void addPermDCF(BufID bi, String msg) {
            if (m_permBufs.contains(bi))
                return;
            m_dcfBufs.add(bi);
            m_permBufs.add(bi);
            printlnDebug("adding perm DCF " + bi + ": " + msg);
        }


        /**
         * Outside buffers are added to all three sets, so each outside buffer is also perm and
         * DCF.
         */
        private void addOutsideDCF(BufID bi, String msg) {
            if (m_outsideBufs.contains(bi))
                return;
            m_dcfBufs.add(bi);
            m_permBufs.add(bi);
            m_outsideBufs.add(bi);
            printlnDebug("adding outside DCF " + bi + ": " + msg);
        }


        private boolean isDCF(BufID bi) {
            return m_dcfBufs.contains(bi);
        }



        public void execute() throws Exception {
            for (int i = 0; i < m_orderedExecNodes.size(); i++) {
                String nodeID = (String)m_orderedExecNodes.get(i);
                // Data viewer files are closed first so the files under them are not locked while
                // outputs are rewritten.
                getNode(nodeID).closeDataViewerFiles(); // must close files so they are not locked
                // Every node to be executed is invalidated, cached or not, so isValid afterwards
                // reflects only this run's results.
                getNode(nodeID).invalidateNodeState(); // initialize all nodes regardless if cached
            }
            
            m_badNodes = new HashSet();
            m_processedNodes = new HashSet();

            m_dcfBufs = new HashSet();
            m_permBufs = new HashSet();
            m_outsideBufs = new HashSet();

            // first set of DCF buffers are those needing them when multiple inputs
            // also, perm DCF includes outside DCF files
            for (int i = 0; i < m_orderedExecNodes.size(); i++) {
                String nodeID = (String) m_orderedExecNodes.get(i);
                EngineNode node = getNode(nodeID);
                NodeInfo info = getNodeInfo(nodeID);
                if (info == null || node == null) {
                    addBadNode(nodeID, "unknown node");
                    continue;
                }
            
                String executeAfterNode = 
                    ((info.m_executeAfter == null) || !m_execNodes.contains(info.m_executeAfter))
                    ? null : info.m_executeAfter;
        
                // count inputs coming from nodes that are executed too
                int numInputsFromExecNodes = (executeAfterNode != null) ? 1 : 0;
                for (int inputNum = 0; inputNum < getNumInputs(nodeID); inputNum++) {
                    XMLTreeNetwork.Link upstreamLink = getUpstreamLink(nodeID, inputNum);
                    // An unconnected input makes the node bad; the loop stops at the first one, so
                    // only that input is reported.
                    if (upstreamLink == null) {
                        addBadNode(nodeID, "unconnected input " + inputNum);
                        break;
                    }

                    // An input from an executed node is counted only when an execute-after node
                    // exists and differs from that input's source; with no execute-after node,
                    // such inputs never raise the count.
                    if (m_execNodes.contains(upstreamLink.getFromNodeID())) {
                        // input comes from an upstream node that is executed too
                        if ((executeAfterNode != null) &&
                            !executeAfterNode.equals(upstreamLink.getFromNodeID()))
                            numInputsFromExecNodes++;
                    }
                    else {
                        // outside file - make permanent DCF
                        // errors if input buffer from outside file without DCF
                        BufID upBufID = new BufID(upstreamLink);
                        // The outside buffer is registered before its file is checked, so it stays
                        // in the DCF, perm and outside sets even when the node is then marked bad.
                        addOutsideDCF(upBufID, "input to " + getNodeName(nodeID));
                        // A node fed by an outside buffer needs that buffer's DCF already present;
                        // otherwise the node is bad and its remaining inputs are not examined.
                        if (!hasOutputDCF(upBufID)) {
                            addBadNode(nodeID, "outside buf without DCF: " + upBufID);
                            break;
                        }
                    }
                } // for inputNums

                // necessary for multi-input assemblies
                if (numInputsFromExecNodes > 1) {
                    for (int inputNum = 0; inputNum < getNumInputs(nodeID); inputNum++) {
                        XMLTreeNetwork.Link upstreamLink = getUpstreamLink(nodeID, inputNum);
                        addDCF(new BufID(upstreamLink), "multi-inputs for node " + getNodeName(nodeID));
                    }
                }
            } // for nodeIDs


            // execute nodes one at a time until nothing is left or an interrupt is requested
            m_nextExecNodeIndex = 0;
            // Each pass executes at most one step; an interrupt is checked only between passes, so
            // a step in progress finishes before the loop stops.
            while (!isInterruptRequested()) {
                initStorageInfo();
                updateStorageInfo();
                    
                long before = System.currentTimeMillis();
        
                // executed any node?
                boolean somethingExecuted = extractAndExecuteNext();
                // Returning false means no step remained, which ends the run normally.
                if (!somethingExecuted)
                    break; // all finished
                    
                // Unneeded DCF files are removed before the engine state is saved, so the saved
                // state matches the files left on disk.
                deleteUnneededDCFFiles();

                saveEngineState();
                
                long after = System.currentTimeMillis();
                long execTimeMsecs = after - before;

                updateStorageInfo();
                String storageString = getNiceStorageString();
                if (storageString == null)
                    storageString = "";
                else
                    storageString = ", mem=" + storageString;

                printlnInformation("      " + MinerApp.getText("MinerFrame_info_execute_time")  +
                                   getNiceTimeString(execTimeMsecs) + ", " +
                                   getDCFByteString() + storageString);
                printlnInformation("");            
            }
        }
    }


}
