package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKMemoryBuf;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCount;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Provides methods for managing execution of the S+NW network.
 * 
 */

public class EngineNetworkManager
{
    /**
     * These process-wide counters are shared by every manager and are never reset here.
     */
    static public long m_statPipelines = 0;
    static public long m_statErrors = 0;
    static public long m_statNodes = 0;
    static public long m_statProcBlocks = 0;

    
    private class BufID
    {
        String m_nodeID;
        int m_outputNum;

        BufID (String nodeID, int outputNum)
        {
            m_nodeID = nodeID;
            m_outputNum = outputNum;
        }
        
        BufID (XMLTreeNetwork.Link link)
        {
            this (link.getFromNodeID(), link.getFromOutputPort());
        }
        
        String getNodeID() { return m_nodeID; }
        int getOutputNum() { return m_outputNum; }
        
        public boolean equals(Object obj)
        { 
            if (obj == null || !(obj instanceof BufID)) {
                return false;
            }
            
            BufID b = ((BufID) obj);

            return m_outputNum == b.m_outputNum &&
                   m_nodeID.equals(b.m_nodeID);
        }

        public int hashCode()
        {
            // The hash must stay in step with equals, since BufID is used as a key in hash tables
            // and sets.
            return m_nodeID.hashCode() + m_outputNum;
        }
        
        public String toString()
        {
            return getNodeName(m_nodeID)+"/"+m_outputNum;
        }
    }


    private interface SubgraphPlan
    {
        public boolean anyNodesToExecute();
        public void execute() throws Exception;
        public int getNumberNodesToBeExecuted();
        public int getNumberNodesExecuted();
        public List getExecutedNodes();
        public List getUnexecutedNodes();
    }

    /**
     * Builds a CNK pipeline for one subgraph of nodes, runs it, and copies the results and DCFs
     * back to the nodes.
     */
    private class IncrementalExecutionPlan implements SubgraphPlan
    {
        Set m_dcfBufs = null;
        Set m_outsideBufs = null;

        List m_subgraphExecNodes = null;
        CNKPipeline m_pip = null;
        Hashtable m_bufID2BufHash = null;
        Hashtable m_auxLink2BufHash = null;
        Hashtable m_bufID2SummaryProcHash = null;
        Hashtable m_nodeID2ProcHash = null;
        Vector m_progressNodes = null;
        Vector m_progressNodeTotalEstimatedRows = null;

        //////////////////////////////////////////////////////////////

        void constructSubgraphPipeline() throws Exception
        {
            EngineStringConverter bufConverter = getEngineStringConverter(null, null);
            m_pip = new CNKPipeline();
            m_pip.createCheck();

            m_bufID2BufHash = new Hashtable();
            m_bufID2SummaryProcHash = new Hashtable();
            m_nodeID2ProcHash = new Hashtable();
            m_auxLink2BufHash = new Hashtable();

            int maxLevels = getMaxCategoricalLevels();

            //////////////////////////////////////////////////////////////
            // clear the output metadata for nodes in this subgraph
            for (int subgraphNodeNum=0; subgraphNodeNum<m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                clearOutputMetaData(nodeID);
            }

            //////////////////////////////////////////////////////////////
            // create buffers
            for (int subgraphNodeNum=0; subgraphNodeNum<m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                NodeInfo info = getNodeInfo(nodeID);

                //////////////////////////////////////////////////////////////
                // create buffers for DCF inputs for nodes in this subgraph
                for (int in=0; in<info.m_numInputs; in++)
                {
                    // the upstream output is outside this subgraph, so read it from its DCF
                    BufID upBufID = getUpstreamBufID(nodeID, in);
                    // A node's input reads from a DCF only when the upstream node is not in this
                    // subgraph. Upstream nodes inside the subgraph feed it directly through their
                    // output buffer.
                    if (!m_subgraphExecNodes.contains(upBufID.getNodeID())) {
                        XTMetaData upMD = getInputMetaData(nodeID, in);
                        String inputFile = getOutputDataCacheFileName(upBufID);
                        CNKBackingFileBuf buf = new CNKBackingFileBuf();
                        setBufColumnDescription(buf, upMD, maxLevels);
                        buf.setFileName(inputFile);
                        buf.setBlobFileName(getOutputDataBlobFileName(upBufID));
                        buf.setBackingFileRows(upMD.getNumRows());
                        buf.setConverter(bufConverter);
                        m_pip.add(buf);
                        printlnDebug("prepare input DCF: "+inputFile+" ("+buf.getBackingFileRows()+" rows)");
                        XMLTreeNetwork.Link upLink = getUpstreamLink(nodeID, in);
                        // Input DCF buffers are keyed by link rather than by BufID. An upstream
                        // output that feeds several links therefore gets a separate reader buffer
                        // for each link.
                        m_auxLink2BufHash.put(upLink, buf);
                    }
                }

                //////////////////////////////////////////////////////////////
                // create buffers that will be the outputs of the nodes in this subgraph
                for (int out=0; out<info.m_numOutputs; out++)
                {
                    BufID downBufID = new BufID(nodeID, out);

                    CNKBuf buf = null;
                    // Only outputs listed in m_dcfBufs are written to a data cache file, which
                    // starts with zero rows. All other outputs stay in memory and are lost after
                    // this run.
                    if (m_dcfBufs.contains(downBufID)) {
                        String outputFile = getOutputDataCacheFileName(downBufID);
                        CNKBackingFileBuf fbuf = new CNKBackingFileBuf();
                        fbuf.setFileName(outputFile);
                        fbuf.setBlobFileName(getOutputDataBlobFileName(downBufID));
                        fbuf.setBackingFileRows(0);
                        buf = fbuf;
                        printlnDebug("prepare output DCF: "+outputFile);
                    } else {
                        buf = new CNKMemoryBuf();
                    }

                    XTMetaData downMD = getOutputMetaData(nodeID, out);
                    setBufColumnDescription(buf, downMD, maxLevels);
                    m_bufID2BufHash.put(downBufID, buf);
                    buf.setConverter(bufConverter);
                    m_pip.add(buf);

                    //////////////////////////////////////////////////////////////
                    // create summary procs for each output
                    CNKProcCount summaryProc = new CNKProcCount();
                    // Each output gets a count proc that reads the same buffer, so per-output
                    // summaries are available in collectPipelineResults.
                    summaryProc.setNumRows(0);
                    summaryProc.setInbuf(0, buf);
                    m_bufID2SummaryProcHash.put(downBufID, summaryProc);

                    m_pip.add(summaryProc);
                }
            }

            //////////////////////////////////////////////////////////////
            // create procs
            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                EngineNode node = getNode(nodeID);
                NodeInfo info = getNodeInfo(nodeID);

                CNKProc proc = null;
                // Any failure while creating or checking a proc is replaced by an error proc. The
                // pipeline can still be built, and the node is later marked invalid.
                try {
                    // create the internal proc for this component
                    proc = node.procCreate();

                    if (proc == null) {
                        throw new Exception("null proc");
                    }

                    // check for componentCheck errors
                    proc.createCheck();

                    // check if S-PLUS is required but not installed
                    if (!isSplusLicensed() && !MinerApp.isInBDL() && proc instanceof CNKProcSplusTransform)
                    {
                        throw new Exception("S-PLUS Library not installed.  Cannot execute component.");
                    }
                }
                catch (Exception ex)
                {
                    String msg = getExceptionMessage(ex);
                    proc = createErrorProc(node.getClass().getName(), msg);
                }

                // bytesPerRow adds up the DCF row width of every input and output. For example,
                // inputs of 40 and 24 bytes plus an output of 16 give 80, which then limits the
                // chunk row count.
                int bytesPerRow = 0;
                for (int in=0; in<info.m_numInputs; in++) {
                    bytesPerRow += DataCacheRowBuf.getDCFBytesPerRow(getInputMetaData(nodeID, in));
                }
                for (int out=0; out<info.m_numOutputs; out++) {
                    bytesPerRow += DataCacheRowBuf.getDCFBytesPerRow(getOutputMetaData(nodeID, out));
                }

                int rowsPerChunk = limitRowsPerChunk(nodeID, bytesPerRow);
                proc.setNumRows(rowsPerChunk);

                m_nodeID2ProcHash.put(nodeID, proc);
                m_pip.add(proc);
                m_statNodes++;

                // attach input and output buffers to proc
                for (int in=0; in<info.m_numInputs; in++)
                {
                    // This runs after all output buffers have been created. An input from an
                    // upstream subgraph node can then always be found, and a missing one means the
                    // tables are inconsistent.
                    CNKBuf buf = getCurrentPipelineNodeInputBuf(nodeID, in);
                    if (buf == null) {
                        throw new Exception("no buf found for node "+nodeID+", in="+in);
                    }
                    proc.setInbuf(in, buf);
                }

                for (int out=0; out<info.m_numOutputs; out++)
                {
                    BufID downBufID = new BufID(nodeID, out);
                    CNKBuf buf = (CNKBuf) m_bufID2BufHash.get(downBufID);
                    if (buf == null) {
                        throw new Exception("no buf found for node "+nodeID+", out="+out);
                    }
                    proc.setOutbuf(out, buf);
                }
            }

	    {	 
                // Every subgraph output buffer is sized only after all procs are attached, because
                // the minimum row count that avoids deadlock depends on the procs reading and
                // writing it.
                for (Enumeration bufEnum = m_bufID2BufHash.elements();
                     bufEnum.hasMoreElements(); )
                {
                    CNKBuf buf = (CNKBuf) bufEnum.nextElement();
                    buf.setNumRows(buf.getMinRowsToAvoidDeadlock());
                }
            }

	    {	 
                // DCF input buffers get the same deadlock-avoiding sizing. They live in a separate
                // table, so the loop above does not reach them.
                for (Enumeration auxBufEnum = m_auxLink2BufHash.elements();
                     auxBufEnum.hasMoreElements(); )
                {
                    CNKBuf buf = (CNKBuf) auxBufEnum.nextElement();
                    buf.setNumRows(buf.getMinRowsToAvoidDeadlock());
                }
            }

            // Properties are set only after buffers are sized and every proc exists. Error procs
            // are skipped because procSetProperties is not meant for them.
            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);

                CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);

                // set the properties of the proc, skipping error procs
                if (!isErrorProc(proc)) {
                    getNode(nodeID).procSetProperties(proc);
                }
            }

            // initialize the entire pipeline
            m_pip.init();
        }

        //////////////////////////////////////////////////////////////

        CNKBuf getCurrentPipelineNodeInputBuf(String nodeID, int inputNum)
        {
            // The link table is checked first, so an input that reads from a DCF takes precedence
            // over a buffer keyed by the upstream output.
            CNKBuf buf = null;

            XMLTreeNetwork.Link upLink = getUpstreamLink(nodeID, inputNum);
            buf = (CNKBuf) m_auxLink2BufHash.get(upLink);
            if (buf != null) {
                return buf;
            }

            BufID upBufID = getUpstreamBufID(nodeID, inputNum);
            buf = (CNKBuf) m_bufID2BufHash.get(upBufID);
            if (buf != null) {
                return buf;
            }

            return null;
        }

        //////////////////////////////////////////////////////////////

        void initSubgraphPercentDone()
        {
            m_progressNodes = new Vector();
            m_progressNodeTotalEstimatedRows = new Vector();

            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);

                // Only nodes fed entirely by DCFs or with no inputs at all drive progress. A node
                // fed by another proc has no known row total.
                int numDCFInputs = 0;
                int numOtherInputs = 0;
                long totalDCFRows = 0;
                // look for a DCF for each input
                long totalRows = -1;

                for (int inputNum=0; inputNum < getNumInputs(nodeID); inputNum++)
                {
                    CNKBuf buf = getCurrentPipelineNodeInputBuf(nodeID, inputNum);
                    if (buf != null && buf instanceof CNKBackingFileBuf)
                    {
                        CNKBackingFileBuf fileBuf = (CNKBackingFileBuf) buf;
                        totalDCFRows += fileBuf.getBackingFileRows();
                        numDCFInputs++;
                    }
                    else {
                        numOtherInputs++;
                    }
                }

                // if all inputs from outside the nw or we had
                // DCF's to progress (rather than from other procs)...
                if (numOtherInputs <= 0)
                {
                    // For a node with no inputs, the row estimate comes from the node itself. An
                    // error proc gives -1 and is therefore left out.
                    if (numDCFInputs < 1)
                    {
                        EngineNode node = getNode(nodeID);

                        CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);

                        // get the number of estimated rows if this is a regular proc
                        totalRows = isErrorProc(proc) ? -1 : node.procGetEstimatedNumRows(proc);
                    }
                    else {
                        totalRows = totalDCFRows;
                    }

                    // Nodes with a total of zero or less are never added, so
                    // getSubgraphPercentDone never divides by zero.
                    if (totalRows > 0)
                    {
                        m_progressNodes.add(nodeID);
                        m_progressNodeTotalEstimatedRows.add(new Long((long) totalRows));
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////

        int getSubgraphPercentDone (String baseText)
        {
            // The reported percentage is the lowest one over all progress nodes, so the bar
            // reflects the slowest source.
            int smallestPercentDone = -1;
            String smallestNodeDone = "";

            for (int i=0; i < m_progressNodes.size(); i++)
            {
                String nodeID = (String) m_progressNodes.get(i);
                long progressTotalRows = ((Long) m_progressNodeTotalEstimatedRows.get(i)).longValue();

                CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);
                long progressRowsDone = proc.getRowsDone();

                int percentDone = (int) (100.0*progressRowsDone/progressTotalRows);

                if (smallestPercentDone < 0 || percentDone < smallestPercentDone) {
                    smallestPercentDone = percentDone;
                }
                // smallestNodeDone always ends as the last progress node, not the one with the
                // lowest percentage. With no progress nodes it stays as the empty string.
                smallestNodeDone = nodeID;
            }

            // The value is capped at 99 so the bar never shows complete while the pipeline is
            // still running. A proc that makes several data passes can exceed 100.
            if (smallestPercentDone > 99) {
                smallestPercentDone = 99;
            }

            EngineNode node = getNode(smallestNodeDone);
            if (node != null) {
                node.updateProgressIndicator(smallestPercentDone, getSubgraphDataPassCount(), baseText, this);
            }

            return smallestPercentDone;
        }

        /**
         * This returns the highest data pass count among the progress nodes only, or 0 when there
         * are none.
         */
        int getSubgraphDataPassCount()
        {
            int maxExeCount = 0;

            for (int i=0; i < m_progressNodes.size(); i++)
            {
                String nodeID = (String) m_progressNodes.get(i);
                CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);
                int exeCount = proc.getDataPassCount();
                if (maxExeCount < exeCount) {
                    maxExeCount = exeCount;
                }
            }

            return maxExeCount;
        }

        //////////////////////////////////////////////////////////////      
  
        void executeSubgraphPipeline() throws Exception
        {
            long lastStorageTime = System.currentTimeMillis();
            boolean ok = true;

            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                initNodeMessages(nodeID);
            }

            String baseText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);

            // print any messages from proc initialization
            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);
                if (hasUnprintedMessages(nodeID, proc)) {
                    printNodeMessages(nodeID, proc);
                }
            }

            // The pipeline advances one step at a time, so messages, progress and interrupts are
            // handled between steps.
            while (m_pip.anyProcReady() && !isInterruptRequested())
            {
                try {
                    // run the pipeline for one step
                    m_pip.execute(1);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    ok = false;
                }
      
                // print error messages
                for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
                {
                    String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                    CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);
                    if (hasUnprintedMessages(nodeID, proc)) {
                        printNodeMessages(nodeID, proc);
                    }
                }
                // Messages are printed before the loop breaks on an exception, so output from the
                // failing step is not lost.
                if (!ok) {
                    break;
                }

                // update progress indicator
                getSubgraphPercentDone(baseText);

                long newStorageTime = System.currentTimeMillis();
                // Storage information is refreshed at most once every 30 seconds (30000 ms) during
                // a long run.
                if (newStorageTime - lastStorageTime > 30000)
                {
                    updateStorageInfo();
                    lastStorageTime = System.currentTimeMillis();
                }
            }

            // The status text saved before execution is restored, which undoes the changes made by
            // the progress updates.
            EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { baseText });

            // clear the progress indicators of the nodes that were used to create
            // the progress bar
            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                EngineNode node = getNode(nodeID);
                if (node.hasUpdatedProgress()) {
                    node.resetProgressIndicator();
                }
            }

            printPipeline(m_pip);
            m_statPipelines++;
            boolean weHavePipelineProblems = anyPipelineProblems(m_pip);
            if (weHavePipelineProblems) {
                m_statErrors++;
            }
        }

        //////////////////////////////////////////////////////////////

        void collectPipelineResults()
        {
            // collect the results

            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);

                CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);

                // Any exception while reading the execute count is ignored, because it is only
                // used for statistics.
                try { m_statProcBlocks += proc.getExecuteCount(); } catch (Exception ex) { }

                if (proc.hasError())
                {
                    setNodeValid(nodeID, false);
                    addBadNode(nodeID, "proc has error");
                }
                else if (!(proc.done()) || isErrorProc(proc))
                {
                    setNodeValid(nodeID, false);
                    addBadNode(nodeID, "proc not done");
                }
                else
                {
                    try
                    {
                        EngineNode node = getNode(nodeID);
                        node.procExtractResults(proc);
                        setNodeValid(nodeID, true);
                    }
                    catch(Exception ex)
                    {
                        setNodeValid(nodeID, false);
                        addBadNode(nodeID, "error extracting result from proc: "+getExceptionMessage(ex));
                        ex.printStackTrace();
                    }
                }
            }

            // print buffer errors
            for (Enumeration auxLinkEnum = m_auxLink2BufHash.elements();
                 auxLinkEnum.hasMoreElements(); )
            {
                CNKBuf buf = (CNKBuf) auxLinkEnum.nextElement();
                printBufferErrors(buf);
            }

            // print buffer errors; update output metadata; create summary records
            for (Enumeration bufEnum = m_bufID2BufHash.keys();
                 bufEnum.hasMoreElements(); )
            {
                BufID bi = (BufID) bufEnum.nextElement();
                String nodeID = bi.getNodeID();
                int outputNum = bi.getOutputNum();

                CNKBuf buf = (CNKBuf) m_bufID2BufHash.get(bi);

                printBufferErrors(buf);

                if (buf.anyOverflowCounts()) {
                    for (int colNum = 0; colNum < buf.getNumColumns(); colNum++) {
                        long overflowCount = buf.getOverflowCount(colNum);
                        if (overflowCount > 0) {
                            String outputID = "";
                            // The output number is printed only for nodes with more than one
                            // output. It is 1-based, so output index 1 prints as " 2,".
                            if (getNumOutputs(nodeID) > 1) {
                                outputID += " " + (outputNum + 1) + ",";
                            }
                            String colType = buf.getColumnType(colNum);
                            String colName = buf.getColumnName(colNum);
                            // An overflow on a factor column means values became NA because there
                            // were too many levels. A negative limit for a column means the buffer
                            // default applies.
                            if (colType.equals("factor") && !CNKObj.getErrorOnLevelOverflow()) {
                                int maxLevels = buf.getColumnMaxAutoLevels(colNum);
                                if (maxLevels < 0) {
                                    maxLevels = buf.getDefaultMaxAutoLevels();
                                } 
                                printlnWarning(getNodeName(nodeID)+
                                               ": output"+outputID+ 
                                               " column "+colName+
                                               " has "+overflowCount+
                                               " NA values due to categorical level overflow"+
                                               " (more than the maximum of "+maxLevels+
                                               " levels set by "+ 
                                               (EngineNetworkManager.this instanceof BDLManager ? "bd.options()$max.levels" : "the worksheet properties")+")"+
                                               " -- you may want to change this column type from categorical to string");
                            } else if (colType.equals("string") && !CNKObj.getErrorOnStringTruncation()) {
                                int stringBytes = buf.getColumnStringBytes(colNum);
                                int overflowStringBytes = buf.getOverflowStringBytes(colNum);
                                printlnWarning(getNodeName(nodeID)+
                                               ": output"+outputID+ 
                                               " column "+colName+
                                               " has "+overflowCount+
                                               " string values truncated"+
                                               " because they were longer than"+
                                               " the column string width of "+(stringBytes-1)+" characters"+
                                               " -- maximum string size before truncation was "+(overflowStringBytes-1)+" characters");
                            } else {
                                printlnDebug("shouldn't happen: overflow count for non factor, non-string");
                            }
                        }
                    }
                }

                // A buffer counts as good only when it has no error and reached end of file. A run
                // stopped part way leaves it not good.
                boolean goodBuf = (!buf.hasError() && buf.getEOF());

                CNKProcCount summaryProc = (CNKProcCount) m_bufID2SummaryProcHash.get(bi);
                if (summaryProc != null)
                {
                    boolean goodSummary = (!summaryProc.hasError() && summaryProc.done());

                    // Metadata is updated only when both the buffer and its summary are good. A
                    // failed update marks both as bad, so the DCF below gets removed.
                    if (goodBuf && goodSummary) try
                    {
                        updateMetaDataFromBuf (nodeID, outputNum, buf, summaryProc);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        goodBuf = false;
                        goodSummary = false;
                    }

                    setHasOutputSummary(bi, goodSummary);
                }

                //////////////////////////////////////////////////////////////
                // update the record for this data cache file in the DCF directory
                // or remove it if there was a problem

                // if this buffer was DCF'd ....
                if (m_dcfBufs.contains(bi))
                {
                    // The backing file is closed before it is either kept or deleted.
                    if (buf instanceof CNKBackingFileBuf) {
                        ((CNKBackingFileBuf) buf).closeBackingFile();
                    }

                    // if not already in the DCF dir ...
                    if (!m_outsideBufs.contains(bi) && !hasOutputDCF(bi)) {
                        String outDCF = getOutputDataCacheFileName(bi);
                        // if this buffer didn't have an eof or we didn't get a summary ...
                        if (!goodBuf || !hasOutputSummary(bi)) {
                            // The byte count of an incomplete DCF is removed from the totals
                            // before its data and blob files are deleted.
                            addRemoveDCFBytes(outDCF);
                            setHasOutputDCF(bi, false);
                            printlnDebug("deleting incomplete DCF for "+bi);
                            deleteFile(outDCF);
                            deleteFile(getOutputDataBlobFileName(bi));
                        }
                        // if this buffer has good data, add it to the DCF dir ...
                        else {
                            addDCFBytes(outDCF);
                            setHasOutputDCF(bi, true);
                        }
                    }
                }
            }
        }
    }

}
