package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EngineNetworkManager {
    
    /***************************************************************************
     * Inner classes
     ***************************************************************************/
        
    private static class OutputInfo {
        Vector m_outputLinks = new Vector();
        XTMetaData m_metaData = null;
        boolean m_metaDataChanged = false;
        boolean m_hasDCF = false;
        boolean m_hasSummary = false;

        OutputInfo() {}
    }

    protected String m_worksheetDirPath = null;
    private Hashtable m_nodeIDToInfoHash = new Hashtable();
    private HashSet m_links = new HashSet();
    
    /**
     * Identifies one output port of one node; equality and hash use both the node ID and the port
     * number.
     */
    private class BufID { // buffer id, either an input or an output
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
            if (obj == null || !(obj instanceof BufID)) {
                return false;
            } else {
                BufID b = (BufID)obj;
                return m_outputNum == b.m_outputNum
                && m_nodeID.equals(b.m_nodeID);
            }
        }
        
        public int hashCode() {
            // Equal objects give equal sums, as equals requires; different pairs may also collide,
            // e.g. port 1 and port 0 of IDs whose hashes differ by one.
            return m_nodeID.hashCode() + m_outputNum;
        }
        
        public String toString() {
            return getNodeName(m_nodeID) + "/" + m_outputNum;
        }
    }
    
    private static class UnknownNode extends EngineNode {
        
        String m_msg = null;
        
        public UnknownNode(String msg) {
            m_msg = msg;
        }
        
        public CNKProc procCreate() throws Exception {
            throw new Exception(m_msg == null ? "unknown node" : m_msg);
        }
    }
    
    /***************************************************************************
     * Engine / XMLTree Load Node Caches
     ***************************************************************************/
    
    /**
     * Given a node id, returns the XTProps stored in the named cache of that
     * node, or null if there is no such cache or something goes wrong
     * (the error is written to the debug output).
     */
    public XTProps getNodeCacheXTProps(String nodeID, String cacheName) {
        XTProps cacheVal = null;
        String cacheFileName = null;
        try {
            NodeInfo info = getNodeInfo(nodeID);
            // A cache not listed on the node is not read even if its file exists.
            if (info == null || cacheName == null || !info.hasNodeCacheName(cacheName)) {
                return null;
            }
            cacheFileName = getNodeCacheFileName(nodeID, cacheName);
            cacheVal = XTProps.readXTPropsFromFile(cacheFileName);
        } catch (Exception ex) {
            printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName
                    + ": error reading cache file " + cacheFileName + ": " + getExceptionMessage(ex));
            cacheVal = null;
        } catch (OutOfMemoryError ex) {
            printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName
                    + ": out of memory reading cache file " + cacheFileName);
            cacheVal = null;
        }
        return cacheVal;
    }
    
    /**
     * Given a node id, stores the XMLTree in the named cache of that node.
     * A null value removes the cache.
     */
    public void setNodeCache(String nodeID, String cacheName, XMLTree cacheVal) {
        String cacheFileName = null;
        try {
            NodeInfo info = getNodeInfo(nodeID);
            if (info == null || cacheName == null) {
                return;
            }
            cacheFileName = getNodeCacheFileName(nodeID, cacheName);
            if (cacheVal == null) {
                // The name set is the record of which cache files exist; a name not listed means
                // no file to delete.
                if (info.hasNodeCacheName(cacheName)) { // test here to save deletes
                    info.removeNodeCacheName(cacheName);
                    deleteFile(cacheFileName);
                }
            } else {
                // The name is added before writing, so if the write fails the name stays listed
                // and a later read returns null from its own error handling.
                info.addNodeCacheName(cacheName);
                writeXML(cacheFileName, cacheVal);
            }
        } catch (Exception ex) {
            printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName
                    + ": error writing cache file " + cacheFileName + ": " + getExceptionMessage(ex));
        } catch (OutOfMemoryError ex) {
            printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName
                    + ": out of memory writing cache file " + cacheFileName);
        }
    }
    
    public Set getNodeCacheNames(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        // An unknown node gives a fresh empty set each call.
        return info == null ? new HashSet() : info.getNodeCacheNames();
    }
    
    /**
     * Returns node properties.
     */
    public XTProps getNodeProperties(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        // A missing property set is replaced by an empty one and stored, so later calls return the
        // same object; an unknown node gets a new unstored one each call.
        XTProps props = info == null ? null : info.getNodeProperties();
        if (props == null) {
            try {
                props = new XTProps();
                if (info != null) {
                    info.setNodeProperties(props);
                }
            } catch (Exception ex) {}
        }
        return props;
    }
    
    /**
     * Stores node properties.
     */
    public void setNodeProperties(String nodeID, XTProps arg) throws Exception {
        NodeInfo info = getNodeInfo(nodeID);
        if (info != null) {
            info.setNodeProperties(arg);
            invalidateNode(nodeID);
        }
    }
    
    /**
     * Returns the node's model, which represents the node's internal state.
     */
    public XMLTree getModel(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        return info == null ? null : info.getModel();
    }
    
    public void setModel(String nodeID, XMLTree arg) throws Exception {
        NodeInfo info = getNodeInfo(nodeID);
        if (info != null) {
            info.setModel(arg);
            invalidateNode(nodeID);
        }
    }
    
    /**
     * Returns the MetaData for the input.  Returns an empty MetaData if there's
     * no data in the input.
     *
     * @param nodeID
     * @param inputNum
     * @return
     */
    public XTMetaData getInputMetaData(String nodeID, int inputNum) {
        XTMetaData md = null;
        
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeInputBufID(nodeID, inputNum);
            if (buf != null) {
                md = getOutputMetaData(buf.getNodeID(), buf.getOutputNum());
            }
        } else {
            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
            if (link != null) {
                md = getOutputMetaData(link.getFromNodeID(), link.getFromOutputPort());
            }
        }
        
        // Unlinked inputs and inputs whose upstream node is gone both give empty metadata, never
        // null.
        return (md == null ? createEmptyXTMetaData() : md);
    }
    
    /**
     * Returns the MetaData for the output.  If need to calculate metadata,
     * calls the engine node.  If no metadata, returns an empty XTMetaData.
     * Returns null if the node doesn't exist.
     */
    public XTMetaData getOutputMetaData(String nodeID, int outputNum) {
        String storeNodeID = nodeID;
        int storeOutputNum = outputNum;
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
            // No null check here, unlike the other phase-node lookups; a phase output without a
            // buffer would throw here.
            storeNodeID = buf.getNodeID();
            storeOutputNum = buf.getOutputNum();
        }
        
        NodeInfo info = getNodeInfo(storeNodeID);
        if (info == null) {
            return null;
        }
        XTMetaData md = info.getOutputMetaData(storeOutputNum);
        if (md == null) {
            // An empty placeholder is stored before calculating so a re-entrant request for this
            // output during the calculation finds non-null metadata and returns instead of
            // recursing without end.
            info.setOutputMetaData(storeOutputNum, createEmptyXTMetaData());
            checkSplusWorkingChapter();
            // The calculation is asked of the original node and port, not the buffer they resolve
            // to, while the result is stored under the resolved buffer.
            md = getNode(nodeID).calculateOutputMetaData(outputNum);
            info.setOutputMetaData(storeOutputNum, md);
        }
        // An existing node never yields null here; a null calculation result is stored as null and
        // so is recalculated on the next call.
        return md == null ? createEmptyXTMetaData() : md;
    }
    
    /**
     * Stores the MetaData for the output.
     *
     * @param nodeID
     * @param outputNum
     * @param md
     */
    public void setOutputMetaData(String nodeID, int outputNum, XTMetaData md) {
        // A phase node keeps no metadata of its own; it is stored on the buffer it maps to, and
        // dropped if there is none.
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
            if (buf != null) {
                setOutputMetaData(buf.getNodeID(), buf.getOutputNum(), md);
            }
            return;
        }
        
        NodeInfo info = getNodeInfo(nodeID);
        if (info == null) {
            return;
        }
        info.setOutputMetaData(outputNum, md);
    }
    
    /**
     * Passing null clears the stored metadata but leaves files on disk until the next save sees
     * the changed mark.
     */
    public void clearOutputMetaData(String nodeID) {
        int numOutputs = getNumOutputs(nodeID);
        for (int outputNum = 0; outputNum < numOutputs; outputNum++) {
            setOutputMetaData(nodeID, outputNum, null);
        }
    }
    
    /***************************************************************************
     * XMLTree Engine State Rebuild Methods
     ***************************************************************************/
    
    
    public int getNumInputs(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        return info == null ? 0 : info.m_numInputs;
    }
    
    public int getNumOutputs(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        return info == null ? 0 : info.m_numOutputs;
    }
    
    /**
     * True if node has been properly calculated.
     */
    public boolean isValid(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        return info != null && info.m_valid;
    }
    
    /**
     * Flushes the *node* from the engine.
     * This routine recurses downstream.
     *
     * @param nodeID
     */
    public void invalidateNode(String nodeID) throws Exception {
        // Viewer files are closed and the byte limit reset before the recursive invalidation
        // deletes output files, and the state is saved after so it records the invalid flags.
        closeDataViewerFiles();
        initMaxTotalDCFBytes();
        invalidateNodeInternal(nodeID);
        saveEngineState();
        printlnInformation(MinerApp.getText("MinerFrame_info_invalidate") + " " + getNodeName(nodeID) + ", " + getDCFByteString());
        printlnInformation("");
    }
    
    private void invalidateNodeInternal(String nodeID) {
        invalidateNodeInternalRecurse(nodeID, new HashSet());
    }
    
    /**
     * Invalidate engine node - recursive routine.
     */
    private void invalidateNodeInternalRecurse(String nodeID, HashSet invalidatedNodes) {
        NodeInfo info = getNodeInfo(nodeID);
        // The visited set stops the recursion on shared downstream nodes and on cycles; each node
        // is invalidated at most once per call.
        if (info == null || invalidatedNodes.contains(nodeID)) {
            return;
        }
        invalidatedNodes.add(nodeID);
        
        boolean currentlyValid = info.m_valid;
        info.m_valid = false;
        getNode(nodeID).closeDataViewerFiles();
        // Only a node that was valid has engine state to drop; an invalid node still gets its
        // viewer files closed.
        if (currentlyValid) {
            getNode(nodeID).invalidateNodeState();
        }
        // Downstream nodes are invalidated before this node's output files are removed, so every
        // consumer is closed and marked invalid before the data it read disappears.
        for (int outNum = 0; outNum < info.m_numOutputs; outNum ++) {
            List links = info.getDownstreamLinks(outNum);
            Iterator linksIter = links.iterator();
            while (linksIter.hasNext()) {
                XMLTreeNetwork.Link link = (XMLTreeNetwork.Link)linksIter.next();
                invalidateNodeInternalRecurse(link.getToNodeID(), invalidatedNodes);
            }
            // Files and flags are cleared only when metadata is present; an output whose metadata
            // was never calculated is taken to have no data cache, blob or summary on disk.
            if (info.getOutputMetaData(outNum) != null) {
                deleteFile(getOutputMetaDataFileName(nodeID, outNum));
                info.setOutputMetaData(outNum, null);
                if (hasOutputDCF(nodeID, outNum)) {
                    String dcfFile = getOutputDataCacheFileName(nodeID, outNum);
                    // The byte count must be removed while the data cache file still exists, so
                    // this precedes the delete.
                    removeDCFBytes(dcfFile);
                    deleteFile(dcfFile);
                    String blobFile = getOutputDataBlobFileName(nodeID, outNum);
                    deleteFile(blobFile);
                }
                info.setHasOutputSummary(outNum, false);
                info.setHasOutputDCF(outNum, false);
            }
        }
    }
    
    /***************************************************************************
     * Engine Manipulate Node Methods
     ***************************************************************************/
    
    protected Set getEngineNodes() {
        return new HashSet(m_nodeIDToInfoHash.keySet());
    }
    
    protected void removeNode(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        if (info == null) {
            return;
        }
        
        // Invalidation runs first so this node's output files and every downstream node are
        // cleared while the links to them still exist.
        invalidateNodeInternal(nodeID);
        
        // deleting node caches
        Set cacheNames = info.getNodeCacheNames();
        Iterator cacheNamesIter = cacheNames.iterator();
        while (cacheNamesIter.hasNext()) {
            String cacheName = (String)cacheNamesIter.next();
            setNodeCache(nodeID, cacheName, null);
        }
        
        // deleting temp files
        Set tempFileTags = info.getNodeTempFileTags();
        Iterator tempFileTagsIter = tempFileTags.iterator();
        while (tempFileTagsIter.hasNext()) {
            String tempFileTag = (String)tempFileTagsIter.next();
            String tempFilePath = getNodeTempFileFullPath(nodeID, tempFileTag);
            deleteFile(tempFilePath);
        }
        
        // Inputs with no link give null, which removeLink ignores.
        for (int i = 0; i < info.m_numInputs; i ++) {
            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, i);
            removeLink(link);
        }
        
        // removeLink changes the downstream list being iterated here; whether that is allowed
        // depends on what getDownstreamLinks returns.
        for (int i = 0; i < info.m_numOutputs; i ++) {
            List links = info.getDownstreamLinks(i);
            Iterator linksIter = links.iterator();
            while (linksIter.hasNext()) {
                XMLTreeNetwork.Link link = (XMLTreeNetwork.Link)linksIter.next();
                removeLink(link);
            }
        }
        
        // The node is dropped from the table last, since every step above looks it up by ID.
        m_nodeIDToInfoHash.remove(nodeID);
    }
    
    protected void createNode(String nodeID, XTNetwork net) throws Exception {
        String engineNodeClassName = net.getEngineNodeClassName(nodeID);
        int numInputs = net.getNodeNumInputs(nodeID);
        int numOutputs = net.getNodeNumOutputs(nodeID);
        XTProps nodeProperties = net.getNodeProperties(nodeID);
        String nodeModel = net.getModelString(nodeID);
        String executeAfter = net.getExecuteAfter(nodeID);
        String nodeModelParent = net.getModelParent(nodeID);
        String nodeName = net.getNodeName(nodeID);
        createNode(nodeID, engineNodeClassName, numInputs, numOutputs, nodeProperties, nodeName, nodeModel, executeAfter, nodeModelParent);
    }
    
    protected void createNode(String nodeID,
            String engineNodeClassName,
            int numInputs,
            int numOutputs,
            XTProps nodeProperties,
            String nodeName,
            String nodeModel,
            String executeAfter,
            String nodeModelParent) throws Exception {
        
        boolean isDummyNode = true;
        EngineNode node = null;
        String badNodeMsg = null;
        try {
            // Any failure to build the node class yields an UnknownNode that throws on procCreate,
            // so the network still loads and the error surfaces when the node runs.
            node = (EngineNode)ExtensionManager.getClassForName(engineNodeClassName).newInstance();
            isDummyNode = false;
        } catch (ClassNotFoundException ex) {
            badNodeMsg = "Class " + engineNodeClassName + " not found";
        } catch (Exception ex) {
            badNodeMsg = ex.toString();
            ex.printStackTrace();
        }
        if (node == null) {
            node = new UnknownNode(badNodeMsg);
        }
        
        node.setNodeID(nodeID);
        node.setNetworkManager(this);
        
        NodeInfo info = new NodeInfo();
        info.m_node = node;
        info.m_isDummyNode = isDummyNode;
        info.m_engineNodeClassName = engineNodeClassName;
        info.m_numInputs = numInputs;
        info.m_numOutputs = numOutputs;
        // One input slot per port, all null until addLink fills them.
        info.m_inputLinks = new XMLTreeNetwork.Link[numInputs];
        info.m_valid = false;
        info.m_nodeProperties = nodeProperties;
        info.m_nodeModel = nodeModel;
        info.m_executeAfter = executeAfter;
        info.m_nodeModelParent = nodeModelParent;
        // Every output gets its own OutputInfo, so the per-output accessors can index by port
        // number without null checks.
        info.m_outputInfo = new OutputInfo[info.m_numOutputs];
        for (int i = 0; i < info.m_numOutputs; i ++) {
            info.m_outputInfo[i] = new OutputInfo();
        }
        info.m_nodeName = nodeName;
        m_nodeIDToInfoHash.put(nodeID, info);
        
        if (badNodeMsg != null) {
            printlnError("Error creating engine node " + getNodeName(nodeID) + ": " + badNodeMsg);
        }
    }
    
    /***************************************************************************
     * Engine Manipulate Link Methods
     ***************************************************************************/
    
    protected Set getEngineLinks() {
        return new HashSet(m_links);
    }
    
    protected void addLink(XMLTreeNetwork.Link link) throws Exception {
        if (link == null || m_links.contains(link)) {
            return;
        }
        
        NodeInfo fromInfo = getNodeInfo(link.getFromNodeID());
        NodeInfo toInfo = getNodeInfo(link.getToNodeID());
        
        // give specific error msgs based on the (likely) error reported
        if (fromInfo == null) {
            throw new Exception("addLink bad link: " + link
                    + " (from node doesn't exist - " + link.getFromNodeID() + ")");
        } else if (toInfo == null) {
            throw new Exception("addLink bad link: " + link
                    + " (to node doesn't exist - " + link.getToNodeID() + ")");
        } else if (link.getFromOutputPort() < 0) {
            throw new Exception("addLink bad link: " + link
                    + " (from port doesn't exist - [" + link.getFromOutputPort() + "])");
        } else if (link.getFromOutputPort() >= fromInfo.m_numOutputs) {
            throw new Exception("addLink bad link: " + link
                    + " (not enough from ports exist - [have " + fromInfo.m_numOutputs + ", need #" + link.getFromOutputPort() + "])");
        } else if (link.getToInputPort() < 0) {
            throw new Exception("addLink bad link: " + link
                    + " (to port doesn't exist - [" + link.getToInputPort() + "])");
        } else if (link.getToInputPort() >= toInfo.m_numInputs) {
            throw new Exception("addLink bad link: " + link
                    + " (not enough to ports exist - [have " + toInfo.m_numInputs + ", need #" + link.getToInputPort() + "])");
        }
        
        // This repeats the checks above, which already throw with a specific message, so only the
        // input-already-linked test can still fail here.
        if (fromInfo == null || toInfo == null
        || link.getFromOutputPort() < 0
        || link.getFromOutputPort() >= fromInfo.m_numOutputs
        || link.getToInputPort() < 0
        || link.getToInputPort() >= toInfo.m_numInputs) {
            throw new Exception("addLink bad link: " + link);
        } else if (toInfo.getUpstreamLink(link.getToInputPort()) != null) {
            throw new Exception("addLink can't add link: input already linked.");
        } else {   // add to engine
            // The target is invalidated before the link is recorded, so the recursion follows only
            // the target's existing downstream links, not the new one.
            invalidateNodeInternal(link.getToNodeID());
            m_links.add(link);
            fromInfo.addDownstreamLink(link, link.getFromOutputPort());
            toInfo.setUpstreamLink(link, link.getToInputPort());
        }
    }
    
    private void removeLink(XMLTreeNetwork.Link link) {
        if (link == null || !m_links.contains(link)) {
            return;
        }
        
        NodeInfo fromInfo = getNodeInfo(link.getFromNodeID());
        NodeInfo toInfo = getNodeInfo(link.getToNodeID());
        
        // The target is invalidated while it still holds this link, then the link is detached from
        // both ends.
        invalidateNodeInternal(link.getToNodeID());
        m_links.remove(link);
        fromInfo.removeDownstreamLink(link, link.getFromOutputPort());
        toInfo.setUpstreamLink(null, link.getToInputPort());
    }
    
    /***************************************************************************
     * XMLTree Engine State Save Methods
     ***************************************************************************/
    
    public void saveEngineState() throws Exception {
        XTProps engineState = new XTProps();
        Set engineNodes = getEngineNodes();
        Iterator engineNodeIter = engineNodes.iterator();
        while (engineNodeIter.hasNext()) {
            String nodeID = (String)engineNodeIter.next();
            NodeInfo info = getNodeInfo(nodeID);
            if (info == null) {
                continue;
            }
            
            // setting is.valid to t/f
            setBooleanProp(
                    engineState,
                    new String[]{ "node." + nodeID, "is.valid" },
                    info.m_valid
                    );
            
            // setting node.caches keys and values
            Set nodeCacheNames = info.getNodeCacheNames();
            Iterator nodeCacheNamesIter = nodeCacheNames.iterator();
            while (nodeCacheNamesIter.hasNext()) {
                String cacheName = (String)nodeCacheNamesIter.next();
                setBooleanProp(
                        engineState,
                        new String[]{ "node." + nodeID, "node.caches", cacheName },
                        true
                        );
            }
            
            // setting node.temp.files keys and values
            Set nodeTempFileTags = info.getNodeTempFileTags();
            Iterator nodeTempFileTagsIter = nodeTempFileTags.iterator();
            while (nodeTempFileTagsIter.hasNext()) {
                String tempFileTag = (String)nodeTempFileTagsIter.next();
                setBooleanProp(
                        engineState,
                        new String[]{ "node." + nodeID, "node.temp.files", tempFileTag },
                        true
                        );
            }
            
            // save output metadata to own separate output file, and set
            //  the has.md property
            int numOutputs = info.m_numOutputs;
            for (int outputNum = 0; outputNum < numOutputs; outputNum ++) {
                XTMetaData md = info.getOutputMetaData(outputNum);
                boolean hasOutputMD = (md != null);
                
                // Metadata files are written or deleted only for outputs marked changed, and the
                // mark is cleared afterwards so the next save skips them.
                if (info.getOutputMetaDataChanged(outputNum)) {
                    String outputMetaDataFileName = getOutputMetaDataFileName(nodeID, outputNum);
                    if (md == null) {
                        deleteFile(outputMetaDataFileName);
                    } else {
                        writeXML(outputMetaDataFileName, md);
                    }
                    info.clearOutputMetaDataChanged(outputNum);
                }
                
                // Keys become "node.<id>" / "out.<n>" / flag name, e.g. node.N1 / out.0 / has.md;
                // the last entry is replaced for each of the three flags.
                String[] path = new String[]{ "node." + nodeID, "out." + outputNum, "dummy" };
                path[2] = "has.md";
                setBooleanProp(engineState, path, hasOutputMD);
                path[2] = "has.summary";
                setBooleanProp(engineState, path, hasOutputSummary(nodeID, outputNum));
                path[2] = "has.dcf";
                setBooleanProp(engineState, path, hasOutputDCF(nodeID, outputNum));
            }
        }
        
        // out of all for-loops
        writeXML(getEngineStateFileName(), engineState);
    }
    
    private static void setBooleanProp(XTProps props, String[] path, boolean val) {
        props.set(path, val ? "true" : "false");
    }
    
    /***************************************************************************
     * XMLTree Output FileName Methods
     ***************************************************************************/

    private String getGuiNetworkFileName() {
        return m_worksheetDirPath + File.separator + "network.xml";
    }
    
    public String getInputDataCacheFileName(String nodeID, int inputNum) {
        // An input resolves to the output feeding it: the mapped buffer for a phase node, the
        // upstream link otherwise; null when unconnected.
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeInputBufID(nodeID, inputNum);
            return buf == null ? null : getOutputDataCacheFileName(buf.getNodeID(), buf.getOutputNum());
        } else {
            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
            return link == null ? null : getOutputDataCacheFileName(link.getFromNodeID(), link.getFromOutputPort());
        }
    }

    public String getOutputFileName(String nodeID, int outputNum, String ext) {
        // Gives <worksheet dir>/<nodeID>-<outputNum>.<ext>, e.g. N1-0.dcf for output 0 of node N1.
        return m_worksheetDirPath + File.separator + nodeID + "-" + outputNum + "." + ext;
    }
    
    public String getOutputDataCacheFileName(String nodeID, int outputNum) {
        // A phase node's output resolves to the buffer it maps to, repeating until a non-phase
        // node; null if none.
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
            return buf == null ? null : getOutputDataCacheFileName(buf.getNodeID(), buf.getOutputNum());
        } else {
            return getOutputFileName(nodeID, outputNum, "dcf");
        }
    }
    
    public String getOutputDataCacheFileName(BufID bi) {
        return getOutputDataCacheFileName(bi.getNodeID(), bi.getOutputNum());
    }
    
    public String getInputDataBlobFileName(String nodeID, int inputNum) {
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeInputBufID(nodeID, inputNum);
            return buf == null ? null : getOutputDataBlobFileName(buf.getNodeID(), buf.getOutputNum());
        } else {
            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
            return link == null ? null : getOutputDataBlobFileName(link.getFromNodeID(), link.getFromOutputPort());
        }
    }
    
    public String getOutputDataBlobFileName(String nodeID, int outputNum) {
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
            return buf == null ? null : getOutputDataBlobFileName(buf.getNodeID(), buf.getOutputNum());
        } else {
            return getOutputFileName(nodeID, outputNum, "dbf");
        }
    }
    
    public String getOutputDataBlobFileName(BufID bi) {
        return getOutputDataBlobFileName(bi.getNodeID(), bi.getOutputNum());
    }
    
    public String getInputMetaDataFileName(String nodeID, int inputNum) {
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeInputBufID(nodeID, inputNum);
            return buf == null ? null : getOutputMetaDataFileName(buf.getNodeID(), buf.getOutputNum());
        } else {
            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
            return link == null ? null : getOutputMetaDataFileName(link.getFromNodeID(), link.getFromOutputPort());
        }
    }
    
    public String getOutputMetaDataFileName(String nodeID, int outputNum) {
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
            return buf == null ? null : getOutputMetaDataFileName(buf.getNodeID(), buf.getOutputNum());
        } else {
            return getOutputFileName(nodeID, outputNum, "mdf");
        }
    }
    
    public String getNodeCacheFileName(String nodeID, String cacheName) {
        // Cache files are <nodeID>-<cacheName>.ncf, so a cache name should not contain a path
        // separator.
        return m_worksheetDirPath + File.separator + nodeID + "-" + cacheName + ".ncf";
    }
}
