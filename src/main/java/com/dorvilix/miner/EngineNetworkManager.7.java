package com.dorvilix.miner;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EngineNetworkManager {
    
    private class IncrementalExecutionPlan implements SubgraphPlan {
        
        Set m_execNodes = null; // a subset of nodes in the network
        List m_orderedExecNodes = null; // execNodes sorted "upstream order"
        int m_nextExecNodeIndex = 0; // next index to extract
        /**
         * A node is added here only through addBadNode, which also marks it processed, so it is
         * never extracted later.
         */
        Set m_badNodes = null; // nodes that returned false from execution (or are downstream
                // from a node that returned false).
        Set m_processedNodes = null; // nodes that have been processed already
        List m_subgraphExecNodes = null; // nodes in current subgraph
        
        /**
         * Runs one step of the plan: either a single data cache proc, a single multi-phase node,
         * or one pipelined subgraph rooted at the first unprocessed node in upstream order.
         * Returns false only when no unprocessed node is left.
         */
        private boolean extractAndExecuteNext() {
            
            // first skip over all nodes in ordered list that have already been executed
            while (m_nextExecNodeIndex < m_orderedExecNodes.size() && m_processedNodes.contains(m_orderedExecNodes.get(m_nextExecNodeIndex))) {
                m_nextExecNodeIndex++;
            }
        
            if (m_nextExecNodeIndex >= m_orderedExecNodes.size())
                return false; // done with plan: no nodes left to extract
                
            // The index is advanced past the node taken now, so the next call starts after it even
            // if this node is not marked processed.
            String nodeID = (String)m_orderedExecNodes.get(m_nextExecNodeIndex++);
            
            // first check for special node types
            EngineNode node = getNode(nodeID);
            int execType = node.getExecutionType();
            
            if (execType == 1) {
                // data cache proc: set DataCacheFile for all inputs and outputs
            	updateNodeAllDCF(nodeID);
            	executeDataCacheProc(nodeID);
            	return true;
            }
            
            if (execType == 2) {
            	// multi-phase node: set DataCacheFile for all inputs and outputs
            	updateNodeAllDCF(nodeID);
            	executeMultiPhaseNode(nodeID);
            	return true;
            }            
                 
            // it is a standard node, so extract downstream subgraph
            List subgraph = extractSubgraph(nodeID);

            // Under Solaris in interactive mode, a subgraph holding a native Sybase read or write
            // node runs through MinerApp.runInMainThread instead of the current thread. The list
            // is copied to a final local so the anonymous Runnable can capture it.
            if (MinerApp.isSolarisOS() && MinerApp.isInteractive()) {
                boolean useMainThread = false;
                
                for (int i = 0; i < subgraph.size(); i++) {
                    Object obj = subgraph.get(i);
                    if (obj == null)
                        continue;
                    if (obj instanceof ReadNativeSybaseDatabaseEngineNode || obj instanceof WriteNativeSybaseDatabaseEngineNode)
                        useMainThread = true;
                }
                
                if (useMainThread) {
                    // subgraphs with native Sybase nodes run on the main thread under Solaris
                    final List thisSubgraph = subgraph;
                    MinerApp.runInMainThread(new Runnable() {
                            public void run() {
                            	executeSubgraphPipeline(thisSubgraph);
                            }
                        });
                        
                    return true;
                }
            }
            
            executeSubgraphPipeline(subgraph);
            return true;
        }
        
        private List extractSubgraph(String nodeID) {
            List subgraph = new Vector();
            extractSubgraphAddNode(nodeID, subgraph);
            return subgraph;
        }
        
        /**
         * Adds nodeID and, depth-first, every downstream node in m_execNodes not yet processed,
         * stopping at any output buffer that is cached to file. A node reachable through two
         * uncached paths can be added twice, since the subgraph list is not checked before adding.
         */
        private void extractSubgraphAddNode(String nodeID, List subgraph) {
        	updateNodeAllDCF(nodeID);
            subgraph.add(nodeID);
            NodeInfo info = getNodeInfo(nodeID);

            for (int outNum = 0; outNum < info.m_numOutputs; outNum++) {
                BufID bi = new BufID(nodeID, outNum);
                if (isDCF(bi))
                    continue; // this output will get cached to file
                    
                // check whether any downstream connection to be executed
                // requires this buffer to be cached to file

                List links = info.getDownstreamLinks(outNum);
                for (int i = 0; i < links.size(); i++) {
                    XMLTreeNetwork.Link link = (XMLTreeNetwork.Link)links.get(i);
                    // Downstream nodes already processed or outside the plan are skipped. They
                    // neither force a cache on this buffer nor join the subgraph.
                    if (m_processedNodes.contains(link.getToNodeID()))
                        continue;
                    if (!m_execNodes.contains(link.getToNodeID()))
                        continue; // we don't have to execute that downstream node
                    // Applying the downstream node's input requirements may mark this buffer as a
                    // data cache file. One such link is enough, because the buffer is either
                    // cached for all readers or for none.
                    updateNodeInputDCF(link.getToNodeID(), link.getToInputPort());
                    if (isDCF(bi))
                        break; // we found a connection that got cached, so this buffer will be as well.
                }
                    
                // now, if none of the downstream connections
                // lead to a cache, we have to follow them downstream to see if we should continue
                // executing in this initial top down pass.               
                if (isDCF(bi))
                    continue;
                    
                // Reached only when no link cached the buffer, so these downstream nodes read it
                // directly and must run in the same pipeline.
                for (int i = 0; i < links.size(); i++) {
                    XMLTreeNetwork.Link link = (XMLTreeNetwork.Link)links.get(i);
                    if (m_processedNodes.contains(link.getToNodeID()))
                        continue;
                    if (!m_execNodes.contains(link.getToNodeID()))
                            continue; // we don't have to execute that downstream node
                    extractSubgraphAddNode(link.getToNodeID(), subgraph);
                }
            }
        }
        
        private void updateNodeAllDCF(String nodeID) {
            updateNodeInputDCF(nodeID);
            updateNodeOutputDCF(nodeID);
        }
        

        private void updateNodeOutputDCF(String nodeID) {
            int numOutputs = getNumOutputs(nodeID);
            for (int outputNum = 0; outputNum < numOutputs; outputNum++)
                updateNodeOutputDCF(nodeID, outputNum);
        }
        
        /**
         * Checks run in priority order, and the first match decides. A user-set use-cache gives a
         * permanent cache file, and every other rule gives an ordinary one. A standard node with
         * static, non-blob outputs gets no cache from here.
         */
        private void updateNodeOutputDCF(String nodeID, int outputNum) {
            BufID bi = new BufID(nodeID, outputNum);
            
            if (getUseCache(nodeID)) {
                // node has useCache set by the user
                addPermDCF(bi, "use-cache set for node " + getNodeName(nodeID));
                return;
            }
                
            EngineNode node = getNode(nodeID);
            int execType = node.getExecutionType();
            if (execType == 1) {
                addDCF(bi, "output of data cache proc " + getNodeName(nodeID));
                return;
            }
            else if (execType == 2) {
                addDCF(bi, "output of multi-phase node " + getNodeName(nodeID));
                return;
            }
            if (node.hasDynamicOutputs()) {
                addDCF(bi, "dynamic output of node " + getNodeName(nodeID));
                return;
            }
            // Any single blob column in the output metadata is enough to force a cache file.
            // Metadata with zero columns yields false.
            if (nodeOutputsBlobs(nodeID, outputNum)) {
                addDCF(bi, "blobs output by node " + getNodeName(nodeID));
                return;
            }
        }
        
        private boolean nodeOutputsBlobs(String nodeID, int outputNum) {
            XTMetaData md = getOutputMetaData(nodeID, outputNum);
            int numCols = md.getNumColumns();
            for (int col = 0; col < numCols; col++) {
                if (md.isBlobColumn(col))
                    return true;
            }
            return false;
        }
        
        private void updateNodeInputDCF(String nodeID) {
            int numInputs = getNumInputs(nodeID);
            for (int inputNum = 0; inputNum < numInputs; inputNum++)
                updateNodeInputDCF(nodeID, inputNum);
        }
                
        /**
         * Marks the upstream buffer feeding this input as cached when the node's type or input
         * requirements call for it. Unconnected inputs are ignored. The exec-type check and the
         * requirements check are independent, so both may call addDCF on the same buffer.
         */
        private void updateNodeInputDCF(String nodeID, int inputNum) {
            
            BufID bi;

            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
            if (link == null)
                return;   // input is not connected
            
            bi = new BufID(link); // the source node has an output buffer
        
            EngineNode node = getNode(nodeID);

            int execType = node.getExecutionType();
            if (execType == 1) {
                addDCF(bi, "input of data cache proc " + getNodeName(nodeID));
            }
            else if (execType == 2) {
                addDCF(bi, "input of multi-phase node " + getNodeName(nodeID));
            }
            
            EngineNode.InputRequirements reqs = node.getInputRequirements(inputNum);
            // A permanent cache file takes precedence over the other requirements. Only the first
            // matching requirement is recorded.
            if (reqs.needsPermanentInputCacheFile()) {
                addPermDCF(bi, "needsPermanentInputCacheFile for node " + getNodeName(nodeID));
            }
            else if (reqs.needsMultiPass()) {
                addDCF(bi, "needsMultiPass for node " + getNodeName(nodeID));
            }
            else if (reqs.needsRandomAccess()) {
                addDCF(bi, "needsRandomAccess for node " + getNodeName(nodeID));
            }
            else if (reqs.needsFactorLevels() || reqs.needsTotalRows() || reqs.needsDataSummary()) {
                addDCF(bi, "needs meta-data summary for node " + getNodeName(nodeID));
            }
        }

        /**
         * Builds, runs and tears down one pipeline over the given nodes. On any Exception or
         * OutOfMemoryError, every node in the subgraph and everything downstream of it is marked
         * bad. All of them are then marked processed, whether the run succeeded or not.
         */
        private void executeSubgraphPipeline(List subgraph) {
            
            printlnInformation(MinerApp.getText("MinerFrame_info_execute") + " " + getNodeName(subgraph));
            setStatusExecuting(subgraph);
            
            // Stored in the field because the outer constructSubgraphPipeline and
            // executeSubgraphPipeline take no argument.
            m_subgraphExecNodes = subgraph;
            
            boolean ok     = false;
            try {
                constructSubgraphPipeline();
                
                initSubgraphPercentDone();
                updateStorageInfo();
                
                EngineNetworkManager.this.executeSubgraphPipeline();
                updateStorageInfo();
                collectPipelineResults();
                updateStorageInfo();
                
                // notify the app of each valid node in the subgraph
                for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++) {
                    String nodeID = (String)m_subgraphExecNodes.get(subgraphNodeNum);
                    if (isValid(nodeID))
                    	EngineMessageHandler.sendMessageToApp("runNetworkNodeExecuted", new Object[] { nodeID });
                }
                ok = true;
            }
            catch (Exception ex) {
                printlnError(getNodeName(subgraph) + ": " + getExceptionMessage(ex));
                ex.printStackTrace(System.out);
            }
            catch (OutOfMemoryError ex) {
                printlnError(getNodeName(subgraph) + ": out of memory error");
                ex.printStackTrace(System.out);
            }
            if (!ok) {
                for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++) {
                    String nodeID = (String)m_subgraphExecNodes.get(subgraphNodeNum);
                    addBadNode(nodeID, "subgraph exec not ok");
                }
            }
            
            // The pipeline is destroyed on both the success and failure paths.
            destroyPipeline();
            m_processedNodes.addAll(m_subgraphExecNodes);
        }

        private void executeDataCacheProc(String nodeID) {
            printlnInformation(MinerApp.getText("MinerFrame_info_execute") + " {" + getNodeName(nodeID) + "}");
            setStatusExecuting(nodeID);
        
            // This statistic counts pipelines from data cache procs. The matching error counter is
            // raised only on the data cache proc path, not for multi-phase nodes.
            m_statPipelines++;

            clearOutputMetaData(nodeID); // we are going to execute a node, so clear out node outputs so 
                                            // they can be re-assigned
            
            printlnDebug("executing DataCacheProc for " + getNodeName(nodeID));                

            boolean ok = false;            
                                        
            try {                                        
                ok = EngineNetworkManager.this.executeDataCacheProc(nodeID);
            }
            catch (Exception ex) {
                printlnError(getNodeName(nodeID) + ": " + getExceptionMessage(ex));
                ex.printStackTrace(System.out);
                ok = false;
            }
            catch (OutOfMemoryError ex) {
                printlnError(getNodeName(nodeID) + ": out of memory error");
                ex.printStackTrace(System.out);
                ok = false;
            }

            // Validity is recorded before the node is marked processed, so a failed node is still
            // marked invalid.
            setNodeValid(nodeID, ok);
      
            m_processedNodes.add(nodeID);
            
            if (!ok) {
                addBadNode(nodeID, "error in data cache proc");
                m_statErrors++;
            }
            
             if (ok) {
                 EngineMessageHandler.sendMessageToApp("runNetworkNodeExecuted", new Object[] { nodeID });
             }

        }
        
        private void executeMultiPhaseNode(String nodeID) {
            printlnInformation(MinerApp.getText("MinerFrame_info_execute") + " {" + getNodeName(nodeID) + "}");
            setStatusExecuting(nodeID);
        
            clearOutputMetaData(nodeID); // we are going to execute a node, so clear out node outputs so 
                                            // they can be re-assigned
            
            boolean ok = false;            
                                        
            try {                                        
                ok = EngineNetworkManager.this.executeMultiPhaseNode(nodeID);
            }
            catch (Exception ex) {
                printlnError(getNodeName(nodeID) + ": " + getExceptionMessage(ex));
                ex.printStackTrace(System.out);
                ok = false;
            }
            catch (OutOfMemoryError ex) {
                printlnError(getNodeName(nodeID) + ": out of memory error");
                ex.printStackTrace(System.out);
                ok = false;
            }

            setNodeValid(nodeID, ok);
      
            m_processedNodes.add(nodeID);
            
            if (!ok) {
                addBadNode(nodeID, "error in multi-phase node");
            }
            
             if (ok) {
                 EngineMessageHandler.sendMessageToApp("runNetworkNodeExecuted", new Object[] { nodeID });
             }

        }
        
        /**
         * Marks nodeID bad and processed, then recurses into all its downstream links so that
         * nothing downstream of a failure runs. The recursion stops at nodes already bad or
         * outside m_execNodes. Because bad nodes are checked first, cycles and shared descendants
         * terminate. A bad node outside the plan also stops propagation past it.
         */
        private void addBadNode(String nodeID, String msg) {
            if (m_badNodes.contains(nodeID))
                return;
            if (!m_execNodes.contains(nodeID))
                return;
            m_badNodes.add(nodeID);
            m_processedNodes.add(nodeID); // we process bad nodes by marking them as "processed"
            printlnDebug("adding bad node " + getNodeName(nodeID) + ": " + msg);

            NodeInfo info = getNodeInfo(nodeID);
            if (info == null)
                return;

            // The marker is appended once, so messages do not grow as they propagate, and
            // downstream entries can be told apart in debug output.
            String downstreamMarker = " (downstream)";
            if (!msg.endsWith(downstreamMarker))
                msg = msg + downstreamMarker;

            // mark all downstream nodes as bad as well
            for (int outNum = 0; outNum < info.m_numOutputs; outNum++) {
                List links = info.getDownstreamLinks(outNum);
                for (int i = 0; i < links.size(); i++) {
                    XMLTreeNetwork.Link link = (XMLTreeNetwork.Link)links.get(i);
                    addBadNode(link.getToNodeID(), msg);
                }
            }
        }

	}
    
    private interface SubgraphPlan {
        public boolean anyNodesToExecute();
        public void execute() throws Exception;
        public int getNumberNodesToBeExecuted();
        public int getNumberNodesExecuted();
        public List getExecutedNodes();
        public List getUnexecutedNodes();
    }
    
    /**
     * Identifies one output buffer of a node by node id and output port. It serves as a value key,
     * so equals and hashCode cover both fields.
     */
    private class BufID {
        String m_nodeID;
        int m_outputNum;
        
        BufID(String nodeID, int outputNum) {
            m_nodeID = nodeID;
            m_outputNum = outputNum;
        }
        
        /**
         * A link identifies the buffer at its source end, which is the upstream node's output
         * port.
         */
        BufID(XMLTreeNetwork.Link link) {
            this(link.getFromNodeID(), link.getFromOutputPort());
        }
        
        String getNodeID() { return m_nodeID; }
        
        int getOutputNum() { return m_outputNum; }
        
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof BufID))
                return false;
            BufID b = (BufID)obj;
            return m_outputNum == b.m_outputNum &&
                    m_nodeID.equals(b.m_nodeID);
        }
        
        public int hashCode() {
        	// Sums the two hashes. For example, nodes whose id hashes differ by 1 at outputs 1 and
        	// 0 collide, which is legal because equals still separates them.
        	return m_nodeID.hashCode() + m_outputNum;
        }
        
        public String toString() {
            return getNodeName(m_nodeID) + "/" + m_outputNum;
        }
    }

    // globals - statistics on current execution run of network
    public static long m_statPipelines = 0; // total pipelines executed
    public static long m_statErrors = 0; // total errors

}
