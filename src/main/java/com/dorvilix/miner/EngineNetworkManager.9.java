package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import java.io.File;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EngineNetworkManager
{

	// Hash from nodeID to NodeInfo
	private Hashtable m_nodeIDToInfoHash = new Hashtable();

	// counter keeping track of disk file usage for DCFs
	private long m_totalDCFBytes = 0;
	private long m_maxTotalDCFBytes = 0;

	// hash from nodeID to Phase info
	private Hashtable m_nodeIDToPhaseHash = new Hashtable();

	private static NumberFormat m_longFormat = NumberFormat.getNumberInstance();

	// plan for executing part of the network
	private interface SubgraphPlan
	{
		boolean anyNodesToExecute();

		void execute() throws Exception;

		int getNumberNodesToBeExecuted();

		int getNumberNodesExecuted();

		List getExecutedNodes();

		List getUnexecutedNodes(); // nodes that should be executed, but for whatever reason were not
	}

	private class IncrementalExecutionPlan implements SubgraphPlan
	{
		Set m_execNodes = null; // nodes selected for execution
		Set m_dcfBufs = null; // DCFed cache files may be needed by readers
		Set m_permBufs = null; // files that should be saved after execution ends
		Set m_outsideBufs = null; // buffers from outside this part of the network
		Set m_badNodes = null; // nodes that failed to create
		Set m_processedNodes = null; // nodes that are completely processed
		List m_subgraphExecNodes = null;// nodes to be executed in this loop
		CNKPipeline m_pip = null;
		Hashtable m_bufID2BufHash = null;
		Hashtable m_auxLink2BufHash = null;
		Hashtable m_bufID2SummaryProcHash = null;
		Hashtable m_nodeID2ProcHash = null;

		/**
		 * Buffers are counted in the statistics before they are destroyed, since the stats read
		 * them. Error procs were made here and are destroyed directly; real node procs have their
		 * callback cleared and go back to their node through procDelete.
		 */
		void destroyPipeline()
		{
			m_pip.destroyPipeline(false);

			// delete intermediary buffers
			Enumeration bufEnum = m_bufID2BufHash.elements();
			while (bufEnum.hasMoreElements())
			{
				CNKBuf buf = (CNKBuf) bufEnum.nextElement();
				updateBufStats(buf);
				buf.destroyCNKObj();
			}
			Enumeration auxBufEnum = m_auxLink2BufHash.elements();
			while (auxBufEnum.hasMoreElements())
			{
				CNKBuf buf = (CNKBuf) auxBufEnum.nextElement();
				updateBufStats(buf);
				buf.destroyCNKObj();
			}
			Enumeration summaryProcEnum = m_bufID2SummaryProcHash.elements();
			while (summaryProcEnum.hasMoreElements())
			{
				CNKProc proc = (CNKProc) summaryProcEnum.nextElement();
				proc.destroyCNKObj();
			}

			// now delete the node procs
			for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
			{
				String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
				CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);
				if (isErrorProc(proc))
					proc.destroyCNKObj();
				else
				{
					proc.setCallback(null);
					getNode(nodeID).procDelete(proc);
				}
			}
		}

		// examine which temp DCFs should be deleted
		void deleteUnneededDCFFiles()
		{
			// delete temp DCFs that no longer have readers
			for (Iterator dcfBufIter = m_dcfBufs.iterator(); dcfBufIter.hasNext();)
			{
				BufID bi = (BufID) dcfBufIter.next();
				if (!hasOutputDCF(bi))
					continue;
				// exclude buffers outside of this part of the network && buffers that are marked to persist
				if (m_outsideBufs.contains(bi) || m_permBufs.contains(bi))
					continue;
				// does this bufID have a "reader" still processing
				boolean activeReader = false;
				NodeInfo info = getNodeInfo(bi.getNodeID());
				List outNodes = info.getDownstreamNodes(bi.getOutputNum());
				for (int i = 0; i < outNodes.size(); i++)
				{
					String outNodeID = (String) outNodes.get(i);
					// is the reader already processed?
					if (m_processedNodes.contains(outNodeID))
						continue;
					// does m_badNodes have node ?
					if (m_badNodes.contains(outNodeID))
						continue;
					// is the reader being executed
					if (!m_execNodes.contains(outNodeID))
						continue;
					activeReader = true;
					break;
				}
				if (activeReader)
					continue;
				// delete the dcf and related blob files
				String outDCF = getOutputDataCacheFileName(bi);
				removeDCFBytes(outDCF);
				setHasOutputDCF(bi, false);

				printlnDebug("deleting temp DCF for " + bi);
				deleteFile(outDCF);
				deleteFile(getOutputDataBlobFileName(bi));
			}
		}
	}

	// class used to identify a particular output port on a node
	private class BufID
	{
		String m_nodeID; // nodeID that writes to the buffer
		int m_outputNum; // output number of that node

		BufID(String nodeID, int outputNum)
		{
			m_nodeID = nodeID;
			m_outputNum = outputNum;
		}

		BufID(XMLTreeNetwork.Link link)
		{
			this(link.getFromNodeID(), link.getFromOutputPort());
		}

		String getNodeID()
		{
			return m_nodeID;
		}

		int getOutputNum()
		{
			return m_outputNum;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof BufID))
				return false;
			BufID b = (BufID) obj;
			// Two BufIDs are equal when both node ID and output number match, so they can serve as
			// set and hash keys for the same port built separately.
			return m_outputNum == b.m_outputNum && m_nodeID.equals(b.m_nodeID);
		}


		@Override
		public int hashCode()
		{
			return m_nodeID.hashCode() + m_outputNum;
		}

		@Override
		public String toString()
		{
			return getNodeName(m_nodeID) + "/" + m_outputNum;
		}
	} // end BufID


	// returns null if upstream node not connected to this input
	private BufID getUpstreamBufID(String nodeID, int inputNum)
	{
		XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
		return link == null ? null : new BufID(link);
	}

	/**
	 * DCF, summary and MD flags for a phase node are never stored on the phase's own NodeInfo;
	 * they are read from and written to the buffer its output resolves to, so a phase and its
	 * parent see the same flag.
	 */
	private boolean hasOutputDCF(String nodeID, int outputNum)
	{
		if (isPhaseNode(nodeID))
		{
			BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
			return buf == null ? false : hasOutputDCF(buf.getNodeID(), buf.getOutputNum());
		}
		NodeInfo info = getNodeInfo(nodeID);
		return info == null ? false : info.hasOutputDCF(outputNum);
	}

	private boolean hasOutputDCF(BufID bi)
	{
		return hasOutputDCF(bi.getNodeID(), bi.getOutputNum());
	}

	protected void setHasOutputDCF(String nodeID, int outputNum, boolean val)
	{
		if (isPhaseNode(nodeID))
		{
			BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
			if (buf != null)
				setHasOutputDCF(buf.getNodeID(), buf.getOutputNum(), val);
			return;
		}
		NodeInfo info = getNodeInfo(nodeID);
		if (info != null)
			info.setHasOutputDCF(outputNum, val);
	}

	protected void setHasOutputDCF(BufID bi, boolean val)
	{
		setHasOutputDCF(bi.getNodeID(), bi.getOutputNum(), val);
	}

	/**
	 * A node with no outputs counts as having all its DCFs.
	 */
	private boolean hasAllOutputDCF(String nodeID)
	{
		// returns true only if all outputs have their DCFs present
		for (int outputNum = 0; outputNum < getNumOutputs(nodeID); outputNum++)
			if (!hasOutputDCF(nodeID, outputNum))
				return false;
		return true;
	}

	private boolean hasOutputSummary(String nodeID, int outputNum)
	{
		if (isPhaseNode(nodeID))
		{
			BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
			return buf == null ? false : hasOutputSummary(buf.getNodeID(), buf.getOutputNum());
		}
		NodeInfo info = getNodeInfo(nodeID);
		return info == null ? false : info.hasOutputSummary(outputNum);
	}

	private boolean hasOutputSummary(BufID bi)
	{
		return hasOutputSummary(bi.getNodeID(), bi.getOutputNum());
	}

	protected void setHasOutputSummary(String nodeID, int outputNum, boolean val)
	{
		if (isPhaseNode(nodeID))
		{
			BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
			if (buf != null)
				setHasOutputSummary(buf.getNodeID(), buf.getOutputNum(), val);
			return;
		}
		NodeInfo info = getNodeInfo(nodeID);
		if (info != null)
			info.setHasOutputSummary(outputNum, val);
	}

	protected void setHasOutputSummary(BufID bi, boolean val)
	{
		setHasOutputSummary(bi.getNodeID(), bi.getOutputNum(), val);
	}

	private boolean hasOutputMD(String nodeID, int outputNum)
	{
		if (isPhaseNode(nodeID))
		{
			BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
			return buf == null ? false : hasOutputMD(buf.getNodeID(), buf.getOutputNum());
		}
		NodeInfo info = getNodeInfo(nodeID);
		return info == null ? false : info.hasOutputMD(outputNum);
	}

	// DCF bytes management
	public static long getFileBytes(String filename)
	{
		try
		{
			File fl = new File(filename);
			long len = fl.length();
			return len;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	private void addDCFBytes(String filename)
	{
		addDCFBytes(getFileBytes(filename));
	}

	private void removeDCFBytes(String filename)
	{
		addDCFBytes(-getFileBytes(filename));
	}

	private void removeDCFBytes(long len)
	{
		addDCFBytes(-len);
	}

	/**
	 * Counts a file only toward the peak: the total rises by the file length, updating the
	 * maximum, then falls back, so a file written and discarded still shows in m_maxTotalDCFBytes.
	 */
	private void addRemoveDCFBytes(String filename)
	{
		long len = getFileBytes(filename);
		addDCFBytes(len);
		addDCFBytes(-len);
	}

	/**
	 * Keeps the running DCF total at zero or above, so an over-removal (for example removing a
	 * file whose length reads 0 after deletion, or twice) cannot drive it negative. The maximum
	 * only rises until initMaxTotalDCFBytes resets it to the current total.
	 */
	private void addDCFBytes(long len)
	{
		m_totalDCFBytes += len;
		if (m_totalDCFBytes < 0)
			m_totalDCFBytes = 0;
		if (m_totalDCFBytes > m_maxTotalDCFBytes)
			m_maxTotalDCFBytes = m_totalDCFBytes;
	}

	private void initMaxTotalDCFBytes()
	{
		m_maxTotalDCFBytes = m_totalDCFBytes;
	}

	// Error handling
	private void initNodeMessages(String nodeID)
	{
		NodeInfo info = getNodeInfo(nodeID);
		if (info == null)
			return;
		info.m_numMessages = 0;
		info.m_errorsOverflowed = false;
		info.m_warningsOverflowed = false;
	}

	private boolean hasUnprintedMessages(String nodeID, CNKObj obj)
	{
		NodeInfo info = getNodeInfo(nodeID);
		if (info == null || obj == null)
			return false;
		int printedMessages = info.m_numMessages;
		int currentMessages = obj.getNumMessages();
		return currentMessages > printedMessages;
	}

	/**
	 * Prints only messages added since the last call, using m_numMessages as the count already
	 * shown. The "some skipped" notice for errors or warnings is printed at most once per node
	 * until initNodeMessages resets the flags.
	 */
	private void printNodeMessages(String nodeID, CNKObj obj)
	{
		NodeInfo info = getNodeInfo(nodeID);
		if (info == null || obj == null)
			return;
		int printedMessages = info.m_numMessages;
		int currentMessages = obj.getNumMessages();
		// A smaller message count than already printed means the object was replaced or cleared;
		// nothing is printed and the stored count is left as is.
		if (currentMessages < printedMessages)
			return;
		for (int i = printedMessages; i < currentMessages; i++)
		{
			String msg = getNodeName(nodeID) + ": " + obj.getMessage(i);
			int severity = obj.getMessageSeverity(i);
			// Severities 1 to 4 map to verbose, information, warning and error; any other value
			// prints as debug.
			switch (severity)
			{
				case 1:
					printlnVerbose(msg);
					break;
				case 2:
					printlnInformation(msg);
					break;
				case 3:
					printlnWarning(msg);
					break;
				case 4:
					printlnError(msg);
					break;
				default:
					printlnDebug(msg);
					break;
			}
		}
		// don't saturate with too many messages
		info.m_numMessages = currentMessages;
		int maxMessages = obj.getMaxMessages();
		if (currentMessages >= maxMessages)
		{
			if (!info.m_errorsOverflowed && obj.getNumMessagesAtLevel("error") >= maxMessages)
			{
				info.m_errorsOverflowed = true;
				printlnError(getNodeName(nodeID) + ": more than " + maxMessages + " errors -- some skipped");
			}
			if (!info.m_warningsOverflowed && obj.getNumMessagesAtLevel("warning") >= maxMessages)
			{
				info.m_warningsOverflowed = true;
				printlnWarning(getNodeName(nodeID) + ": more than " + maxMessages + " warnings -- some skipped");
			}
		}
	}

	// processor that reports its message as an error when executed
	private static class ErrorProc implements CNKProcJavaTransformExec
	{
		String m_msg;

		ErrorProc(String msg)
		{
			m_msg = msg != null ? msg : "unknown error";
		}
		public void execute(CNKProcJavaTransform proc)
		{
			proc.setError(m_msg);
		}
	}

	private static class ErrorProcJavaTransform extends CNKProcJavaTransform
	{
		public ErrorProcJavaTransform(ErrorProc proc)
		{
			super(proc);
		}
	}

	/**
	 * Error procs are recognised by their wrapper class, which is why ErrorProcJavaTransform
	 * exists as its own subclass.
	 */
	private boolean isErrorProc(CNKProc proc)
	{
		return proc != null && proc instanceof ErrorProcJavaTransform;
	}

	private CNKProc createErrorProc(String badClassName, String msg)
	{
		CNKProc xform = new ErrorProcJavaTransform(new ErrorProc(msg));
		xform.setName("ErrorProc:" + badClassName);
		return xform;
	}

	// placeholder node whose processor creation always fails
	private static class UnknownNode extends EngineNode
	{
		String m_msg = null;

		public UnknownNode(String msg)
		{
			m_msg = msg;
		}

		@Override
		public CNKProc procCreate() throws Exception
		{
			throw new Exception(m_msg == null ? "unknown node" : m_msg);
		}

	}

	// Storage counters
	private long m_minStorage = -1;
	private long m_maxStorage = -1;
	private long m_lastStorage = -1;

	public static boolean g_splusWorkingChapterSetup;
	public static boolean g_splusWorkingChapterSplusAvailable;
	public static String g_splusWorkingChapter;

	// execution statistics
	public static long m_statPipelines;
	public static long m_statErrors;
	public static long m_statNodes;
	public static long m_statProcBlocks;
	public static long m_statSplusNodes;
	public static long m_statSorts;
	public static long m_statSortWriteBytes;
	public static long m_statDataCacheProcs;
	public static long m_statInputBytes;
	public static long m_statOutputBytes;
	public static long m_statOutputSummaryBytes;
	public static long m_statSmallToBigBytes;
	public static long m_statBigToSmallBytes;
	public static long m_statCacheCopyBytes;
	public static long m_statMilliseconds;

	static
	{
		m_longFormat.setGroupingUsed(true);
		m_longFormat.setMaximumFractionDigits(1);
		g_splusWorkingChapterSetup = false;
		g_splusWorkingChapterSplusAvailable = false;
		g_splusWorkingChapter = "";
		m_statPipelines = 0;
		m_statErrors = 0;
		m_statNodes = 0;
		m_statProcBlocks = 0;
		m_statSplusNodes = 0;
		m_statSorts = 0;
		m_statSortWriteBytes = 0;
		m_statDataCacheProcs = 0;
		m_statInputBytes = 0;
		m_statOutputBytes = 0;
		m_statOutputSummaryBytes = 0;
		m_statSmallToBigBytes = 0;
		m_statBigToSmallBytes = 0;
		m_statCacheCopyBytes = 0;
		m_statMilliseconds = 0;
	}

	public void initStorageInfo()
	{
		m_minStorage = -1;
		m_maxStorage = -1;
		m_lastStorage = -1;
	}

	/**
	 * Tracks the lowest and highest storage seen since initStorageInfo; -1 means no reading yet.
	 * Negative readings are ignored for min and max but still logged. The time taken by
	 * getDataStorage is logged in milliseconds.
	 */
	public void updateStorageInfo()
	{
		long before = System.currentTimeMillis();
		long st = CNKObj.getDataStorage();
		long after = System.currentTimeMillis();
		long msecs = after - before;
		if (st >= 0)
		{
			if (m_minStorage < 0)
			{
				m_minStorage = st;
				m_maxStorage = st;
			}
			else if (st < m_minStorage)
			{
				m_minStorage = st;
			}
			else if (st > m_maxStorage)
			{
				m_maxStorage = st;
			}
		}
		if (m_lastStorage != st)
			printlnDebug("storage=" + st + " [" + m_minStorage + "," + m_maxStorage + "]=" + getNiceStorageString() + ", time=" + msecs);
		m_lastStorage = st;
	}

	/**
	 * Reports storage growth as max minus min, for example 5,000,000 and 12,000,000 give the
	 * 7,000,000-byte string; null before any valid reading.
	 */
	public String getNiceStorageString()
	{
		if (m_minStorage < 0)
			return null;
		return getNiceBytesString(m_maxStorage - m_minStorage);
	}

	/**
	 * Registers a phase as a pseudo-node in both hashes, so node lookups work for it. It is named
	 * "<parent name>-phase<n>" and starts invalid, with no links of its own.
	 */
	private void addPhaseNode(String phaseNodeID, EngineNode.Phase ph, int phaseNum)
	{
		NodeInfo info = new NodeInfo();
		info.m_node = ph.m_node;
		info.m_isDummyNode = false;
		info.m_engineNodeClassName = "phaseNodeClass";
		info.m_numInputs = ph.getNumInputs();
		info.m_numOutputs = ph.getNumOutputs();
		info.m_valid = false;
		info.m_nodeProperties = ph.m_props;
		info.m_executeAfter = ph.m_executeAfter;
		info.m_nodeModelParent = ph.m_modelParent;
		info.m_nodeModel = ph.m_modelString;
		info.m_inputLinks = null;
		info.m_outputInfo = null;
		info.m_nodeName = getNodeName(ph.m_parentNode.getNodeID()) + "-phase" + phaseNum;
		m_nodeIDToInfoHash.put(phaseNodeID, info);
		m_nodeIDToPhaseHash.put(phaseNodeID, ph);
	}

	private void removePhaseNode(String nodeID)
	{
		m_nodeIDToInfoHash.remove(nodeID);
		m_nodeIDToPhaseHash.remove(nodeID);
	}

	private void clearPhaseNodes()
	{
		// Copies the keys first, because removePhaseNode changes the hash being iterated.
		Set phaseNodes = new HashSet(m_nodeIDToPhaseHash.keySet());
		for (Iterator nodeIter = phaseNodes.iterator(); nodeIter.hasNext();)
		{
			String nodeID = (String) nodeIter.next();
			printlnDebug("clearing phase nodeID " + nodeID);
			removePhaseNode(nodeID);
		}
	}

	private boolean isPhaseNode(String nodeID)
	{
		return m_nodeIDToPhaseHash.containsKey(nodeID);
	}

	/**
	 * Resolves a phase node input to the real buffer it reads: an output of the parent node, a
	 * parent temp buffer "<parentID>-t<n>" on output 0, or else the parent's own input,
	 * recursively, which ends at the upstream link once the parent is not a phase node. Returns
	 * null for an out-of-range input.
	 */
	private BufID getPhaseNodeInputBufID(String nodeID, int inputNum)
	{
		EngineNode.Phase ph = (EngineNode.Phase) m_nodeIDToPhaseHash.get(nodeID);
		if (ph == null)
			return getUpstreamBufID(nodeID, inputNum); // not a phase node
		if (inputNum < 0 || inputNum >= ph.getNumInputs())
			return null;
		EngineNode.PortSpec port = ph.getInputPortSpec(inputNum);
		int portNum = port.getPortNum();
		if (port.isOutput())
			return getPhaseNodeOutputBufID(ph.m_parentNode.getNodeID(), portNum);
		if (port.isTemp())
			return new BufID(ph.m_parentNode.getNodeID() + "-t" + portNum, 0);
		return getPhaseNodeInputBufID(ph.m_parentNode.getNodeID(), portNum);
	}

	/**
	 * Resolves a phase node output to the real buffer it writes. A non-phase node maps to itself,
	 * an out-of-range output gives null, and an output port spec recurses through the parent, so
	 * nested phases flatten to one concrete BufID.
	 */
	private BufID getPhaseNodeOutputBufID(String nodeID, int outputNum)
	{
		EngineNode.Phase ph = (EngineNode.Phase) m_nodeIDToPhaseHash.get(nodeID);
		if (ph == null)
			return new BufID(nodeID, outputNum); // not a phase node
		if (outputNum < 0 || outputNum >= ph.getNumOutputs())
			return null;
		EngineNode.PortSpec port = ph.getOutputPortSpec(outputNum);
		int portNum = port.getPortNum();
		if (port.isOutput())
			return getPhaseNodeOutputBufID(ph.m_parentNode.getNodeID(), portNum);
		if (port.isTemp())
			return new BufID(ph.m_parentNode.getNodeID() + "-t" + portNum, 0);
		// Every port spec is expected to be an output or temp port here; an input port spec on a
		// phase output has no buffer to resolve to.
		throw new RuntimeException("shouldn't happen");
	}

} // end class EngineNetworkManager
