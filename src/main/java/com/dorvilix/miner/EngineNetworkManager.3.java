package com.dorvilix.miner;
import java.io.File;
import java.text.DateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EngineNetworkManager
{
    protected String m_worksheetDirPath = null;
    private Hashtable m_nodeIDToInfoHash = new Hashtable();

    public String getNodeTempFileFullPath(String nodeID, String tagName)
    {
	return m_worksheetDirPath + File.separator +
	    nodeID + "-tmp-" + tagName +
	    ".tmp";
    }

    public String getNodeTempFileName(String nodeID, String tagName)
    {
	// A null tag becomes the literal "null". Its file and tag entry are then shared with a tag
	// really named "null".
	tagName = (tagName == null) ? "null" : tagName;
	// For example, directory "/w", node "n1" and tag "x" give "/w/n1-tmp-x.tmp" on Unix. The tag
	// is recorded on the node only when the node is known.
	String filePath = getNodeTempFileFullPath(nodeID, tagName);
	NodeInfo info = getNodeInfo(nodeID);
	if (info != null)
	    info.addNodeTempFileTag(tagName);
	return filePath;
    }

    public void deleteNodeTempFile(String nodeID, String tagName)
    {
	tagName = (tagName == null) ? "null" : tagName;
	String filePath = getNodeTempFileFullPath(nodeID, tagName);
	NodeInfo info = getNodeInfo(nodeID);
	if (info != null)
	    info.removeNodeTempFileTag(tagName);
	// The file is deleted even when the node is unknown.
	deleteFile(filePath);
    }

    public Set getNodeTempFileTags(String nodeID)
    {
	NodeInfo info = getNodeInfo(nodeID);
	// An unknown node yields an empty set. A known node yields a copy, so callers cannot change
	// its tags.
	return (info == null) ? new HashSet() : info.getNodeTempFileTags();
    }

    private String getEngineStateFileName()
    {
	return m_worksheetDirPath + File.separator +
	    "state.xml";
    }

    /**
     * This never throws. The file is checked again after the delete, because the result of delete
     * is not used.
     */
    private void deleteFile(String filename)
    {
	File fl = new File(filename);
	String msg = "";
	try {
	    if (fl.exists()) {
		fl.delete();
		if (fl.exists())
		    msg = " (failed to delete)";
	    }
	    else
		msg = " (non-existant)";
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	    msg = " (exception "+ getExceptionMessage(ex)+")";
	}
	printlnDebug("deleting file "+filename+msg);
    }

    // Rebuilds the engine nodes from the saved GUI network and reconciles
    // the saved engine state with the cache files actually on disk.
    private void openWorksheetDirectory()
	throws Exception
    {
	printlnDebug("opening worksheet files in: "+m_worksheetDirPath);
	XTNetwork net = getGuiNetwork();
	if (net == null)
	    throw new Exception("Network is null!!");
	List guiNodes = net.getFlatNodes();
	Iterator guiNodeIter = guiNodes.iterator();
	while (guiNodeIter.hasNext()) {
	    String nodeID = (String) guiNodeIter.next();
	    createNode(nodeID, net);
	}
	List guiLinks = net.getFlatLinks();
	Iterator guiLinkIter = guiLinks.iterator();
	while (guiLinkIter.hasNext()) {
	    XMLTreeNetwork.Link guiLink =
		(XMLTreeNetwork.Link) guiLinkIter.next();
	    addLink(guiLink);
	}

	// The reconciliation below runs in a fixed order because each flag depends on the one before
	// it. A summary needs meta-data, a DCF needs a summary, and an invalid node keeps neither.
	// Moving a step would let a flag survive whose prerequisite was just dropped.
	XTProps engineState =
	    XTProps.readXTPropsFromFile(getEngineStateFileName());
	guiNodeIter = guiNodes.iterator();
	while (guiNodeIter.hasNext()) {
	    String nodeID = (String) guiNodeIter.next();
	    NodeInfo info = getNodeInfo(nodeID);
	    boolean nodeIsValid =
		engineState.getBoolean(new String[] {
		    "node."+nodeID, 
		    "is.valid"}, false);
	    setNodeValid(nodeID, nodeIsValid);

	    for (int outputNum = 0;
		 outputNum < info.m_numOutputs;
		 outputNum++) 
	    {
		String path[] = new String[] {
		    "node."+nodeID,
		    "out."+outputNum,
		    "dummy"
		};
		// One path array is reused for the three per-output flags, changing only the last key. Any
		// flag missing from the state file reads as false.
		path[2] = "has.md";
		boolean hasOutputMD = engineState.getBoolean(path, false);
		path[2] = "has.summary";
		boolean hasOutputSummary = engineState.getBoolean(path, false);
		path[2] = "has.dcf";
		boolean hasOutputDCF = engineState.getBoolean(path, false);
		String outMDF = getOutputMetaDataFileName(nodeID, outputNum);
		boolean mdFileExists = (new File(outMDF)).exists();
		if (hasOutputMD && !mdFileExists) {
		    printlnDebug("node="+getNodeName(nodeID)+
				       ", out="+outputNum+
				       ": expected MDF file doesn't exist: "+
				       outMDF);
		    hasOutputMD = false;
		}
		else if (!hasOutputMD && mdFileExists) {
		    printlnDebug("node="+getNodeName(nodeID)+
				       ", out="+outputNum+
				       ": unexpected MDF file: "+
				       outMDF);
		    deleteFile(outMDF);
		}
		else if (hasOutputMD && mdFileExists) {
		    try {
			XTMetaData md = XTMetaData.readXTMetaDataFromFile(outMDF);
			// setOutputMetaData always marks the output as changed, so the flag is cleared right
			// away. The meta-data was just read from disk and still matches its file.
			info.setOutputMetaData(outputNum, md);
			info.clearOutputMetaDataChanged(outputNum);
		    }
		    catch (Exception ex) {
			printlnDebug("node="+getNodeName(nodeID)+
				     ", out="+outputNum+
				       ": exception reading meta-data file "+
				       outMDF+": "+getExceptionMessage(ex));
			// An unreadable MDF is treated as absent: the meta-data is cleared, the flag dropped
			// and the file removed.
			info.setOutputMetaData(outputNum, null);
			hasOutputMD = false;
			deleteFile(outMDF);
		    }
		}

		if (!nodeIsValid) {
		    if (hasOutputSummary) {
			hasOutputSummary = false;
			printlnDebug("node="+getNodeName(nodeID)+
				     ", out="+outputNum+
				     ": expected MD summary, but node not valid");
		    }
		    if (hasOutputDCF) {
			hasOutputDCF = false;
			printlnDebug("node="+getNodeName(nodeID)+
				     ", out="+outputNum+
				     ": expected DCF, but node not valid");
		    }
		}

		// This runs after the MD checks so a summary is dropped when the MDF was missing or
		// unreadable.
		if (!hasOutputMD && hasOutputSummary) {
		    hasOutputSummary = false;
		    printlnDebug("node="+getNodeName(nodeID)+
				 ", out="+outputNum+
				 ": expected MD summary, but no MD");
		}
		setHasOutputSummary(nodeID, outputNum, hasOutputSummary);

		// This runs after setHasOutputSummary so the DCF check sees the final summary flag.
		if (!hasOutputSummary && hasOutputDCF) {
		    hasOutputDCF = false;
		    printlnDebug("node="+getNodeName(nodeID)+
				 ", out="+outputNum+
				 ": expected DCF, but no MD summary");
		}
		String outDCF = getOutputDataCacheFileName(nodeID, outputNum);
		boolean dcfFileExists = (new File(outDCF)).exists();
		// A DCF whose byte length differs from the size derived from the output meta-data is
		// discarded together with its blob file. Either file alone is not kept.
		if (dcfFileExists && hasOutputSummary) {
		    long dcfFileBytes = getFileBytes(outDCF);
		    XTMetaData md = getOutputMetaData(nodeID, outputNum);
		    long mdFileBytes = DataCacheRowBuf.getDCFFileBytes(md);
		    if (dcfFileBytes != mdFileBytes) {
			printlnDebug("node="+getNodeName(nodeID)+
				     ", out="+outputNum+
				     ": bad DCF file (size="+dcfFileBytes+
				     ", expected="+mdFileBytes+")");
			deleteFile(outDCF);
			deleteFile(getOutputDataBlobFileName(nodeID, outputNum));
			dcfFileExists = false;
			hasOutputDCF = false;
		    }
		}
		if (hasOutputDCF && !dcfFileExists) {
		    printlnDebug("node="+getNodeName(nodeID)+
				 ", out="+outputNum+
				 ": expected DCF file doesn't exist: "+
				 outDCF);
		    hasOutputDCF = false;
		}
		else if (!hasOutputDCF && dcfFileExists) {
		    printlnDebug("node="+getNodeName(nodeID)+
				 ", out="+outputNum+
				 ": unexpected DCF file: "+
				 outDCF);
		    deleteFile(outDCF);
		    deleteFile(getOutputDataBlobFileName(nodeID, outputNum));
		}
		else if (hasOutputDCF && dcfFileExists) {
		    // Only DCF files that survive every check are counted through addDCFBytes.
		    addDCFBytes(outDCF);
		}
		setHasOutputDCF(nodeID, outputNum, hasOutputDCF);
	    }
	    // Cache names and temp file tags are replaced, not merged, with the lists saved in the
	    // engine state.
	    info.clearNodeCacheNames();
	    List nodeCacheNames = engineState.getSubProperties(new String[] {
		"node."+nodeID, "node.caches" });
	    info.addNodeCacheNames(nodeCacheNames);
	    info.clearNodeTempFileTags();
	    List nodeTempFileTags = engineState.getSubProperties(new String[] {
		"node."+nodeID, "node.temp.files" });
	    info.addNodeTempFileTags(nodeTempFileTags);
	}

	// Invalidation runs in a separate pass, after every node's flags have been loaded from the
	// state. A node is also invalidated when any output lacks a summary, even if the state called
	// it valid.
	guiNodeIter = guiNodes.iterator();
	while (guiNodeIter.hasNext()) {
	    String nodeID = (String) guiNodeIter.next();
	    if (!getNodeValid(nodeID))
		invalidateNodeInternal(nodeID);
	    else {
		NodeInfo info = getNodeInfo(nodeID);
		for (int outputNum = 0;
		     outputNum < info.m_numOutputs;
		     outputNum++) 
		{
		    if (!hasOutputSummary(nodeID, outputNum)) {
			printlnDebug("invalidating valid node "+
				     getNodeName(nodeID)+
				     " with invalid summary on output "+
				     outputNum);
			invalidateNodeInternal(nodeID);
		    }
		}
	    }
	}
	// The corrected flags are written back, so the next open starts from the reconciled state.
	saveEngineState();
    }

    private void initNewWorksheetDirectory()
	throws Exception
    {
	printlnDebug("initializing worksheet files in: "+m_worksheetDirPath);
	XTNetwork net = new XTNetwork();
	saveGuiNetwork(net);
    }

    protected NodeInfo getNodeInfo(String nodeID)
    {
	if (nodeID == null)
	    return null;
	NodeInfo info = (NodeInfo) m_nodeIDToInfoHash.get(nodeID);
	return info;
    }

    protected class NodeInfo
    {
	EngineNode m_node = null;
	boolean m_valid = false;
	int m_numInputs = 0;
	int m_numOutputs = 0;
	XMLTreeNetwork.Link[] m_inputLinks = null;
	OutputInfo[] m_outputInfo = null;
	XTProps m_nodeProperties = null;
	String m_executeAfter = null;
	String m_nodeModelParent = null;
	String m_nodeModel = null;
	Set m_nodeCacheNames = new HashSet();
	Set m_nodeTempFileTags = new HashSet();
	boolean m_isDummyNode = false;
	String m_engineNodeClassName = null;
	String m_nodeName = "no-node-name";
	int m_numMessages = 0;
	boolean m_errorsOverflowed = false;
	boolean m_warningsOverflowed = false;

	NodeInfo()
	{
	}

	XMLTreeNetwork.Link getUpstreamLink(int inputNum)
	{
	    return m_inputLinks[inputNum];
	}

	void setUpstreamLink(XMLTreeNetwork.Link link, int inputNum)
	{
	    m_inputLinks[inputNum] = link;
	}

	/**
	 * This returns a copy, so callers may change the list without touching the links of the
	 * output.
	 */
	List getDownstreamLinks(int outputNum)
	{
	    return new Vector(m_outputInfo[outputNum].m_outputLinks);
	}

	void addDownstreamLink(XMLTreeNetwork.Link link, int outputNum)
	{
	    m_outputInfo[outputNum].m_outputLinks.add(link);
	}

	void removeDownstreamLink(XMLTreeNetwork.Link link, int outputNum)
	{
	    m_outputInfo[outputNum].m_outputLinks.remove(link);
	}

	XTProps getNodeProperties()
	{
	    return m_nodeProperties;
	}

	void setNodeProperties(XTProps arg)
	{
	    m_nodeProperties = arg;
	}

	/**
	 * The model is looked up in a fixed order: the node's own serialized model, then the parent
	 * node's model (followed recursively), then the node's "model" cache. A parent ID with no node
	 * info yields null.
	 */
	XMLTree getModel()
	{
	    if (m_nodeModel != null)
		return new XTNetwork.ModelInfo(m_nodeModel).getXMLTree();
	    else if (m_nodeModelParent != null) {
		NodeInfo info = EngineNetworkManager.this.getNodeInfo(m_nodeModelParent);
		if (info == null)
		    return null;
		else
		    return info.getModel();
	    }
	    else
		return m_node.getNodeCache("model");
	}

	void setModel(XMLTree arg)
	{
	    // The model is stored as a string, so later changes to the passed tree are not seen.
	    if (arg == null)
		m_nodeModel = null;
	    else
		m_nodeModel = arg.writeToString();
	}

	boolean hasNodeCacheName(String cachename)
	{
	    return ((cachename != null) && m_nodeCacheNames.contains(cachename));
	}

	void addNodeCacheName(String cachename)
	{
	    if (cachename != null)
		m_nodeCacheNames.add(cachename);
	}

	void removeNodeCacheName(String cachename)
	{
	    if (cachename != null)
		m_nodeCacheNames.remove(cachename);
	}

	Set getNodeCacheNames()
	{
	    // This returns a copy of the set.
	    return new HashSet(m_nodeCacheNames);
	}

	void clearNodeCacheNames()
	{
	    m_nodeCacheNames.clear();
	}

	void addNodeCacheNames(Collection names)
	{
	    m_nodeCacheNames.addAll(names);
	}

	void addNodeTempFileTag(String tagName)
	{
	    if (tagName != null)
		m_nodeTempFileTags.add(tagName);
	}

	void removeNodeTempFileTag(String tagName)
	{
	    if (tagName != null)
		m_nodeTempFileTags.remove(tagName);
	}

	Set getNodeTempFileTags()
	{
	    return new HashSet(m_nodeTempFileTags);
	}

	void clearNodeTempFileTags()
	{
	    m_nodeTempFileTags.clear();
	}

	void addNodeTempFileTags(Collection tags)
	{
	    m_nodeTempFileTags.addAll(tags);
	}

	XTMetaData getOutputMetaData(int outputNum)
	{
	    return m_outputInfo[outputNum].m_metaData;
	}

	void setOutputMetaData(int outputNum, XTMetaData md)
	{
	    m_outputInfo[outputNum].m_metaData = md;
	    m_outputInfo[outputNum].m_metaDataChanged = true;
	}

	boolean getOutputMetaDataChanged(int outputNum)
	{
	    return m_outputInfo[outputNum].m_metaDataChanged;
	}

	void clearOutputMetaDataChanged(int outputNum)
	{
	    m_outputInfo[outputNum].m_metaDataChanged = false;
	}

	/**
	 * Unlike the other output accessors, an output number past the end gives false here instead of
	 * an exception.
	 */
	boolean hasOutputDCF(int outputNum)
	{
	    if (outputNum < m_outputInfo.length)
		return m_outputInfo[outputNum].m_hasDCF;
	    return false;
	}

	void setHasOutputDCF(int outputNum, boolean val)
	{
	    m_outputInfo[outputNum].m_hasDCF = val;
	}

	boolean hasOutputSummary(int outputNum)
	{
	    return m_outputInfo[outputNum].m_hasSummary;
	}

	void setHasOutputSummary(int outputNum, boolean val)
	{
	    m_outputInfo[outputNum].m_hasSummary = val;
	}

	boolean hasOutputMD(int outputNum)
	{
	    XTMetaData md = getOutputMetaData(outputNum);
	    return (md != null);
	}

	List getDownstreamNodes(int outputNum)
	{
	    Vector outLinks = m_outputInfo[outputNum].m_outputLinks;
	    Vector v = new Vector();
	    for (int i=0; i<outLinks.size(); i++) {
		XMLTreeNetwork.Link link =
		    (XMLTreeNetwork.Link) outLinks.get(i);
		v.add(link.getToNodeID());
	    }
	    return v;
	}

	void setNodeName(String val)
	{
	    m_nodeName = val;
	}

	String getNodeName()
	{
	    return m_nodeName;
	}
    }

    private static class OutputInfo
    {
	Vector m_outputLinks = new Vector();
	XTMetaData m_metaData = null;
	boolean m_metaDataChanged = false;
	boolean m_hasDCF = false;
	boolean m_hasSummary = false;

	OutputInfo()
	{
	}
    }

    private RunThread m_runThread = null;
    protected boolean m_interruptRequested = false;
    private boolean m_isRunning = false;
    private Object m_runRequest[] = null;

    private RunThread getRunThread()
    {
	if (m_runThread == null)
	    m_runThread = new RunThread();
	return m_runThread;
    }

    private class RunThread extends Thread
    {
	/**
	 * The thread starts as soon as it is built. getRunThread creates it lazily on first use, and
	 * it runs at minimum priority.
	 */
	RunThread()
	{
	    start();
	}
	
	/**
	 * Only the latest request is kept. A new request sets the interrupt flag for the run in
	 * progress and replaces any request still pending.
	 */
	void requestRunNetwork(Object nodeIDs[])
	{
	    synchronized(this) {
		requestInterrupt();
		m_runRequest = nodeIDs;
		notify();
	    }
	}

	/**
	 * This also drops any pending request, so an interrupt cancels queued work as well as the
	 * current run.
	 */
	void requestInterrupt()
	{
	    synchronized(this) {
		m_interruptRequested = true;
		m_runRequest = null;
	    }
	}

	public void run()
	{
	    synchronized(this) {
		setPriority(MIN_PRIORITY);
	    }
	    while (true) {
		try {
		    // The thread waits only while no request is pending. If it wakes with nothing to do,
		    // the null request below is passed on and ignored.
		    synchronized(this) {
			if (m_runRequest == null) {
			    m_isRunning = false;
			    wait();
			}
		    }
		}
		catch (InterruptedException ex) { }

		Object runRequest[] = null;
		// The request is taken and cleared under the lock. The interrupt flag is reset only when a
		// real request starts.
		synchronized(this) {
		    runRequest = m_runRequest;
		    m_runRequest = null;
		    if (runRequest != null) {
			m_isRunning = true;
			m_interruptRequested = false;
		    }
		}
		runRequestSafely(runRequest);
	    }
        }

	void runRequestSafely(Object runRequest[])
	{
	    // A request needs at least two elements: element 0 and element 1 are both lists. Shorter
	    // or null requests are ignored.
	    if (runRequest != null && runRequest.length > 1)
		runNetworkWithNoExceptions
		    ((List) runRequest[0], (List) runRequest[1]);
	}
    }

    private int m_totalWarningsPrinted = 0;
    private int m_totalErrorsPrinted = 0;

    public void printDebug(String msg)
    {
	outputText(msg,
		   0, false);
    }

    public void printlnDebug(String msg)
    {
	outputText(msg,
		   0, true);
    }

    public void printVerbose(String msg)
    {
	outputText(msg,
		   1, false);
    }

    public void printlnVerbose(String msg)
    {
	outputText(msg,
		   1, true);
    }

    public void printInformation(String msg)
    {
	outputText(msg,
		   2, false);
    }

    public void printlnInformation(String msg)
    {
	outputText(msg,
		   2, true);
    }

    public void printWarning(String msg)
    {
	outputText(msg,
		   3, false);
    }

    /**
     * Only the println variants count warnings and errors. Severities run from 0 (debug) to 4
     * (error).
     */
    public void printlnWarning(String msg)
    {
	m_totalWarningsPrinted++;
	outputText(msg,
		   3, true);
    }

    public void printError(String msg)
    {
	outputText(msg,
		   4, false);
    }

    public void printlnError(String msg)
    {
	m_totalErrorsPrinted++;
	outputText(msg,
		   4, true);
    }

    public void outputText(String msg, int severity, boolean addNewLine)
    {
	sendMessageOutputText(
	    getWorksheetID(),
	    msg, severity, addNewLine);
    }

    public static void sendMessageOutputText
	(String worksheetID, String msg, int severity, boolean addNewLine)
    {
	EngineMessageHandler.sendMessageToGui(
		worksheetID, null,
		"outputText",
		new Object[] { msg, new Integer(severity),
			       new Boolean(addNewLine) });
    }

    public static void globalPrintlnDebug(String msg)
    {
	sendMessageOutputText("", msg, 0,
			      true);
    }

    private DateFormat m_localDataFormat = DateFormat.getDateTimeInstance();

    /**
     * This returns null if the plan constructor threw. Errors, including out-of-memory, are caught
     * and reported, so the run thread keeps looping. The specific Error types must stay ahead of
     * the general Error catch.
     */
    private SubgraphPlan createExecutePlanCatchingExceptions(List runToNodes)
    {
	SubgraphPlan plan = null;
	try {
	    plan = new IncrementalExecutionPlan(runToNodes);
	    if (plan.anyNodesToExecute())
		plan.execute();
	}
	catch (Exception ex) {
	    printlnError("Uncaught exception while executing network: "+ex);
	    ex.printStackTrace();
	}
	catch (OutOfMemoryError ex) {
	    printlnError("Out of memory while executing network");
	    ex.printStackTrace();
	}
	catch (UnsatisfiedLinkError ex) {
	    printlnError("Unsatisfied link error while executing network: "+getExceptionMessage(ex));
	    ex.printStackTrace();
	}
	catch (Error ex) {
	    printlnError("Serious error while executing network: "+ex);
	    ex.printStackTrace();
	}
	return plan;
    }

    private interface SubgraphPlan
    {
	boolean anyNodesToExecute();
	void execute() throws Exception;
	int getNumberNodesToBeExecuted();
	int getNumberNodesExecuted();
	List getExecutedNodes();
	List getUnexecutedNodes();
    }

}
