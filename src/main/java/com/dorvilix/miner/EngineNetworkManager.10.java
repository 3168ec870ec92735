package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.util.StringUtilities;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EngineNetworkManager {

	private Hashtable m_nodeIDToInfoHash = new Hashtable();

	// information about the outputs of an engine node
	private static class OutputInfo {
		Vector m_outputLinks = new Vector(); // link specifications
		XTMetaData m_metaData = null; // output metadata
		boolean m_metaDataChanged = false; // do we need to update the on-disk metadata?
		boolean m_hasDCF = false; // does a data cache file exist?
		boolean m_hasSummary = false; // has a summary file been created?

		OutputInfo() {
		}
	}

	public boolean executeMultiPhaseNode(String nodeID) {
		// clear old outputs
		clearOutputMetaData(nodeID);

		EngineNode node = getNode(nodeID);
		if (node == null) {
			printlnDebug("no such MultiPhase node " + getNodeName(nodeID));
			return false;
		}
		printlnDebug("executing MultiPhase node " + getNodeName(nodeID));

		boolean ok = true;

		// component status messages will be of the form <baseText>: <status>...
		String baseText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[] {});
		// store which ports (temp & output) have been written
		Set tempPortsWritten = new HashSet();
		Set outputPortsWritten = new HashSet();
		int phaseNum = 1;

		// Phases are numbered from 1 and fetched until getPhase returns null; a fetch that throws
		// or runs out of memory also ends the loop, with ok false.
		while (true) {
			printlnDebug("fetching MultiPhase node " + getNodeName(nodeID) + " phase " + phaseNum);
			EngineNode.Phase ph = null;
			try {
				ph = node.getPhase(phaseNum);
			} catch (Exception ex) {
				printlnError(getNodeName(nodeID) + ": " + getExceptionMessage(ex));
				ex.printStackTrace(System.out);
				ok = false;
			} catch (OutOfMemoryError ex) {
				printlnError(getNodeName(nodeID) + ": out of memory error");
				ex.printStackTrace(System.out);
				ok = false;
			}
			if (ph == null)
				break;
			if (!ok)
				break;

			String newStatus = baseText + ": " + (ph.m_statusLabel == null ? "phase " + phaseNum : ph.m_statusLabel)
					+ "...";
			EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { newStatus });

			EngineNode phaseNode = ph.m_node;
			if (phaseNode == null) {
				printlnError(getNodeName(nodeID) + ": bad phase " + phaseNum);
				ok = false;
				break;
			}

			// validate input and output port specifications before starting
			// phase
			for (int in = 0; in < ph.getNumInputs(); in++) {
				EngineNode.PortSpec port = ph.getInputPortSpec(in);
				Integer portInt = new Integer(port.getPortNum());
				// A phase may only read a temp or output port that an earlier phase of this node
				// has written, so phases must be ordered so each producer comes before its
				// readers.
				if (port.isTemp() && !tempPortsWritten.contains(portInt)) {
					printlnError(
							getNodeName(nodeID) + ": phase " + phaseNum + " tried to read unset temp " + port.getPortNum());
					ok = false;
					break;
				}
				if (port.isOutput() && !outputPortsWritten.contains(portInt)) {
					printlnError(getNodeName(nodeID) + ": phase " + phaseNum + " tried to read unset output "
							+ port.getPortNum());
					ok = false;
					break;
				}
			}
			if (!ok)
				break;
			for (int out = 0; out < ph.getNumOutputs(); out++) {
				EngineNode.PortSpec port = ph.getOutputPortSpec(out);
				Integer portInt = new Integer(port.getPortNum());
				if (port.isTemp()) {
					// The temp node for a port is created once, on its first write; later phases
					// writing the same temp port reuse it. Example: node "n1" writing temp 3 gets
					// "n1-t3".
					if (!tempPortsWritten.contains(portInt)) {
						// create node for output
						String tempNodeID = nodeID + "-t" + port.getPortNum();
						printlnDebug("creating temp node :" + tempNodeID);
						NodeInfo tempInfo = new NodeInfo();
						tempInfo.m_numInputs = 0;
						tempInfo.m_inputLinks = new XMLTreeNetwork.Link[0];
						tempInfo.m_numOutputs = 1;
						tempInfo.m_outputInfo = new OutputInfo[] { new OutputInfo() };
						m_nodeIDToInfoHash.put(tempNodeID, tempInfo);
						tempPortsWritten.add(portInt);
					}
				} else if (port.isOutput()) {
					outputPortsWritten.add(portInt);
				} else {
					printlnError(
							getNodeName(nodeID) + ": phase " + phaseNum + " tried to write to input " + port.getPortNum());
					ok = false;
					break;
				}
			}
			if (!ok)
				break;

			// create this phase as a temporary node
			String phaseNodeID = nodeID + "-p" + phaseNum;
			phaseNode.setNodeID(phaseNodeID);
			phaseNode.setNetworkManager(this);
			addPhaseNode(phaseNodeID, ph, phaseNum);

			// clear all output metadata
			for (int out = 0; out < ph.getNumOutputs(); out++)
				setOutputMetaData(phaseNodeID, out, null);

			// 1 = data cache proc, 2 = multi-phase node, otherwise CNK proc
			int execType = phaseNode.getExecutionType();
			boolean phaseOK = false;
			try {
				if (execType == 1) {
					phaseOK = executeDataCacheProc(phaseNodeID);
				} else if (execType == 2) {
					// A phase can itself be a multi-phase node; its temp and phase IDs then nest,
					// e.g. "n1-p2-p1".
					phaseOK = executeMultiPhaseNode(phaseNodeID);
				} else {
					phaseOK = executeCNKProc(phaseNodeID);
				}
			} catch (Exception ex) {
				printlnError(
						getNodeName(nodeID) + ": error executing phase " + phaseNum + ": " + getExceptionMessage(ex));
				ex.printStackTrace();
			}
			ok &= phaseOK;
			removePhaseNode(phaseNodeID);

			if (!ok)
				break;
			phaseNum++;
		}

		// delete temp nodes
		for (Iterator nodeIter = tempPortsWritten.iterator(); nodeIter.hasNext();) {
			Integer tempInt = (Integer) nodeIter.next();
			String tempNodeID = nodeID + "-t" + tempInt.intValue();
			removeNode(tempNodeID);
		}
		// The status text is put back to the base text on every path that reaches here, success or
		// failure.
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { baseText });
		return ok;
	}

	/**
	 * Never returns null: falls back to toString() when the message is null, and to fixed text for
	 * a null exception.
	 */
	public static String getExceptionMessage(Throwable ex) {
		if (ex == null) {
			return "null exception";
		}
		String msg = ex.getMessage();
		if (msg == null) {
			msg = ex.toString();
		}
		return msg;
	}

	public void closeDataViewerFiles() {
		Set engineNodes = getEngineNodes();
		for (Iterator engineNodeIter = engineNodes.iterator(); engineNodeIter.hasNext();) {
			String nodeID = (String) engineNodeIter.next();
			EngineNode node = getNode(nodeID);
			if (node != null) {
				node.closeDataViewerFiles();
			}
		}
	}

	// clear output data caches for a list of nodes
	public void clearNodeDataCaches(Vector nodeIDs) {
		// Deleting cache files under a running network is refused; only a message is printed.
		if (isRunning()) {
			printlnError("Can't clear data caches while network is running.");
			printlnInformation("");
			return;
		}
		// A null list is treated as empty, so nothing is deleted and the report shows zero.
		if (nodeIDs == null)
			nodeIDs = new Vector();
		int numDeleted = 0;
		long totalBytesDeleted = 0;
		try {
			// Viewer files are closed first so the cache files they may hold open can be deleted.
			closeDataViewerFiles();
			for (int i = 0; i < nodeIDs.size(); i++) {
				String nodeID = (String) nodeIDs.get(i);
				int numOutputs = getNumOutputs(nodeID);
				for (int outNum = 0; outNum < numOutputs; outNum++) {
					if (hasOutputDCF(nodeID, outNum)) {
						String dcfFile = getOutputDataCacheFileName(nodeID, outNum);
						// The size is read before the file is deleted, since afterwards it can no
						// longer be measured; removeDCFBytes keeps the running cache total in
						// step.
						long fileBytes = getFileBytes(dcfFile);
						totalBytesDeleted += fileBytes;
						removeDCFBytes(fileBytes);
						deleteFile(dcfFile);
						deleteFile(getOutputDataBlobFileName(nodeID, outNum));
						numDeleted++;
					}
					// The flag is cleared for every output, including ones that had no cache file.
					setHasOutputDCF(nodeID, outNum, false);
				}
			}
			// An exception here stops the loop early, but the total is still re-initialised and
			// the partial count is still reported.
			saveEngineState();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		initMaxTotalDCFBytes();
		printlnInformation(MinerApp.getText("MinerFrame_info_deleted") + " " + numDeleted + " "
				+ MinerApp.getText("MinerFrame_info_datacache_withsize") + " " + getNiceBytesString(totalBytesDeleted));
		printlnInformation("");
	}

	public void displayNodeCacheInfo(Vector nodeIDs) {
		// A null list is treated as empty and only the zero totals are printed.
		if (nodeIDs == null)
			nodeIDs = new Vector();
		long totalDataCacheBytes = 0;
		long totalOtherBytes = 0;
		printlnInformation("Cache information for " + nodeIDs.size() + " valid node(s):");
		for (int i = 0; i < nodeIDs.size(); i++) {
			String nodeID = (String) nodeIDs.get(i);
			long dataCacheBytes = getNodeDataCacheBytes(nodeID);
			long otherBytes = getNodeOtherCacheBytes(nodeID);
			totalDataCacheBytes += dataCacheBytes;
			totalOtherBytes += otherBytes;
			printlnInformation("  " + getNodeName(nodeID) + ": data cache=" + getNiceBytesString(dataCacheBytes)
					+ ", other caches=" + getNiceBytesString(otherBytes));
		}
		printlnInformation("Totals: data cache=" + getNiceBytesString(totalDataCacheBytes) + ", other caches="
				+ getNiceBytesString(totalOtherBytes));
		printlnInformation("");
	}

	public String getTotalCacheSizeString() {
		List nodeIDs = getValidNodes();
		long totalDataCacheBytes = 0;
		long totalOtherBytes = 0;
		for (int i = 0; i < nodeIDs.size(); i++) {
			String nodeID = (String) nodeIDs.get(i);
			long dataCacheBytes = getNodeDataCacheBytes(nodeID);
			long otherBytes = getNodeOtherCacheBytes(nodeID);
			totalDataCacheBytes += dataCacheBytes;
			totalOtherBytes += otherBytes;
		}
		// Data cache and other cache bytes are summed into one figure over all valid nodes.
		return getNiceBytesString(totalDataCacheBytes + totalOtherBytes);
	}

	// does an output Data Cache File exist ?
	public boolean hasNodeDataCache(String nodeID, int outputNum) {
		return hasOutputDCF(nodeID, outputNum);
	}

	// gets the data cache size of a node's outputs in bytes
	public long getNodeDataCacheBytes(String nodeID) {
		long totalBytes = 0;
		int numOutputs = getNumOutputs(nodeID);
		for (int outNum = 0; outNum < numOutputs; outNum++) {
			// Only outputs flagged as having a data cache file are counted; other files on disk
			// are ignored.
			if (hasOutputDCF(nodeID, outNum)) {
				String filename = getOutputDataCacheFileName(nodeID, outNum);
				totalBytes += getFileBytes(filename);
			}
		}
		return totalBytes;
	}

	// gets the size of a node's metadata and node caches in bytes
	public long getNodeOtherCacheBytes(String nodeID) {
		long totalBytes = 0;
		int numOutputs = getNumOutputs(nodeID);
		for (int outNum = 0; outNum < numOutputs; outNum++) {
			// Metadata files are counted only for outputs flagged as having one; node cache files
			// are counted for every cache name the node reports.
			if (hasOutputMD(nodeID, outNum)) {
				String filename = getOutputMetaDataFileName(nodeID, outNum);
				totalBytes += getFileBytes(filename);
			}
		}

		Set cacheNames = getNodeCacheNames(nodeID);
		for (Iterator cacheNameIter = cacheNames.iterator(); cacheNameIter.hasNext();) {
			String cacheName = (String) cacheNameIter.next();
			String filename = getNodeCacheFileName(nodeID, cacheName);
			totalBytes += getFileBytes(filename);
		}
		return totalBytes;
	}

	// data viewer calls
	public void nodeCloseDataViewerFiles(String nodeID) {
		EngineNode node = getNode(nodeID);
		if (node == null)
			return;
		node.closeDataViewerFiles();
	}

	/**
	 * These viewer calls return empty results (0, null or an empty array) for an unknown node ID
	 * instead of failing.
	 */
	public long getNodeDataViewerNumRows(String nodeID, int portIndex, boolean isInput) {
		EngineNode node = getNode(nodeID);
		return (node == null) ? 0 : node.getDataViewerNumRows(portIndex, isInput);
	}

	public int getNodeDataViewerNumColumns(String nodeID, int portIndex, boolean isInput) {
		EngineNode node = getNode(nodeID);
		return (node == null) ? 0 : node.getDataViewerNumColumns(portIndex, isInput);
	}

	public String[] getNodeDataViewerColumnNames(String nodeID, int portIndex, boolean isInput) {
		EngineNode node = getNode(nodeID);
		return (node == null) ? null : node.getDataViewerColumnNames(portIndex, isInput);
	}

	// retrieves a block of data for the given range of rows and columns
	public String[] getNodeDataViewerDataArray(String nodeID, // id of node that
			// executed
			long fromRow,
			long toRow, // first, last row to read
			int fromCol, // first col to read
			int toCol, // last col to read
			int portIndex, boolean isInput) {
		EngineNode node = getNode(nodeID);
		return (node == null) ? new String[] {}
				: node.getDataViewerDataArray(fromRow, toRow, fromCol, toCol, portIndex, isInput);
	}

	// stuff summary statistics info into the chartBuilder
	public void getNodeDataViewerChartStats(String nodeID, Vector displayColumns, int portIndex, boolean isInput,
			int viewerID, long updateTime, String title, ChartBuilder cBuilder) {
		EngineNode node = getNode(nodeID);
		if (node == null)
			return;
		node.getDataViewerChartStats(displayColumns, portIndex, isInput, viewerID, updateTime, title, cBuilder);
	}

	// for multi-step DataViewer calls
	public void nodeExecContinue(String nodeID) {
		EngineNode node = getNode(nodeID);
		if (node == null)
			return;
		node.execContinue();
	}

	// working directory - switch S-PLUS chapter
	public static boolean g_splusWorkingChapterSetup = false;
	public static boolean g_splusWorkingChapterSplusAvailable = false;
	public static String g_splusWorkingChapter;

	/**
	 * sets directory used as working chapter for execution.
	 * 
	 * <br>
	 * an empty string indicates default working chapter.
	 */
	public static void checkSplusWorkingChapter(String chapterString) {
		// The licence is checked once per process; without a licence every later call returns at
		// once.
		if (!g_splusWorkingChapterSetup) {
			// check only the first time.
			g_splusWorkingChapterSplusAvailable = MinerApp.isSplusLicensed();
			g_splusWorkingChapterSetup = true;
		}

		if (!g_splusWorkingChapterSplusAvailable) { // S-PLUS not available
			return;
		}

		// A null chapter means the same as an empty string, which selects the default working
		// chapter.
		if (chapterString == null) {
			chapterString = "";
		}

		// Nothing is evaluated when the chapter is unchanged. The first call always evaluates,
		// because the stored chapter starts out null.
		if (chapterString.equals(g_splusWorkingChapter)) {
			return;
		}

		try {
			String defaultDirectory = MinerApp.getDefaultWorkingChapter();
			String newDirectory = chapterString.equals("") ? defaultDirectory : chapterString;

			globalPrintlnDebug("changing working chapter \"" + g_splusWorkingChapter + "\" -> \"" + chapterString + "\"");

			// The expression falls back to the default chapter if the new one is not a chapter. It
			// attaches the chapter at position 1 and detaches the old one at position 2 only if
			// the first search path changed.
			String splusExpr = "{{function(newchap,defchap){\n" + "if (!isChapter(newchap)) {\n"
					+ "cat(\"Can't change working chapter to\",newchap,\"\\n  (using\",defchap,\")\\n\")\n"
					+ "newchap <- defchap}\n" + "oldSP <- searchPaths()\n" + "attach(newchap, pos=1)\n"
					+ "newSP <- searchPaths()\n" + "if (oldSP[1]!=newSP[1]) {detach(2)}\n" + "NULL}}(\""
					+ StringUtilities.escapeSpecialCharacters(newDirectory) + "\",\n" + "\""
					+ StringUtilities.escapeSpecialCharacters(defaultDirectory) + "\")}";

			SplusDataResult result = MinerApp.eval(splusExpr);
			if (result.hasError()) {
				globalPrintlnDebug("error switching working chapter: " + result.getError());
			}

			// The requested string is stored even when evaluation reported an error, so the same
			// request is not tried again.
			g_splusWorkingChapter = chapterString;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * sets the working chapter to the currently defined working chapter.
	 *
	 * <br>
	 * note: this is not done while the engine is running.
	 */
	public void checkSplusWorkingChapter() {
		// The chapter is not switched while the engine is running, so running nodes keep the
		// chapter they started with.
		if (isRunning())
			return;// don't change working chapter while running
		checkSplusWorkingChapter(getWorksheetPropertiesManager().getSplusWorkingChapter());
	}

	public void setStatusExecuting(List subgraph) {
		String msg = MinerApp.getText("MinerFrame_info_execute") + " " + getNodeName(subgraph);
		EngineMessageHandler.sendMessageToApp("setStatusText", new String[] { msg });
	}

	public void setStatusExecuting(String nodeID) {
		String msg = MinerApp.getText("MinerFrame_info_execute") + " {" + getNodeName(nodeID) + "}";
		EngineMessageHandler.sendMessageToApp("setStatusText", new String[] { msg });
	}

	public EngineStringConverter getEngineStringConverter(String parserString, String formatterString) {
		return new EngineStringConverter(getWorksheetPropertiesManager(), parserString, formatterString);
	}

	public CNKProcSplusTransform createSplusProc() throws Exception {
		// Scripts also run when the program is in BDL, even without a licence.
		if (!isSplusLicensed() && !MinerApp.isInBDL()) {
			throw new Exception("S-PLUS Library not installed.  Cannot execute script.");
		}
		CNKProcSplusTransform proc = new CNKProcSplusTransform();
		proc.setMangleColumnNames(true);
		return proc;
	}

	// performance monitoring statistics
	public static long m_statPipelines = 0; // number of pipelines run, approx.
	public static long m_statErrors = 0;
	public static long m_statNodes = 0;
	public static long m_statProcBlocks = 0;
	public static long m_statSplusNodes = 0;
	public static long m_statSorts = 0;
	public static long m_statSortWriteBytes = 0;
	public static long m_statDataCacheProcs = 0;
	public static long m_statInputBytes = 0;
	public static long m_statOutputBytes = 0;
	public static long m_statOutputSummaryBytes = 0;
	public static long m_statSmallToBigBytes = 0;
	public static long m_statBigToSmallBytes = 0;
	public static long m_statCacheCopyBytes = 0; // copying in & out of a buffer
	public static long m_statMilliseconds = 0; // time statistics started

	public void incrementCopyCacheBytes(long bytes) {
		m_statCacheCopyBytes += bytes;
	}

	// get an array of statistics, starting with the elapsed milliseconds
	public static double[] getStats() {
		long ms = System.currentTimeMillis();
		if (m_statMilliseconds == 0) {
			m_statMilliseconds = ms;
		}
		return new double[] { ms - m_statMilliseconds, m_statPipelines, m_statErrors, m_statNodes, m_statDataCacheProcs,
				m_statSplusNodes, m_statSorts, m_statProcBlocks, m_statInputBytes, m_statOutputBytes,
				m_statOutputSummaryBytes,
				m_statSortWriteBytes,
				m_statSmallToBigBytes,
				m_statBigToSmallBytes,
				m_statCacheCopyBytes,
		};
	}

	public static void resetStats() {
		System.currentTimeMillis();
		// The start time is set only if unset, so resetting clears the counters but not the
		// elapsed time.
		if (m_statMilliseconds == 0) {
			m_statMilliseconds = System.currentTimeMillis();
		}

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
	}

	public static void updateBufStats(CNKBuf buf) {
		// Only file-backed buffers are counted; a buffer with any writer counts as output,
		// otherwise as input.
		if (buf != null && buf instanceof CNKBackingFileBuf) {
			CNKBackingFileBuf bfb = (CNKBackingFileBuf) buf;
			boolean isWritten = bfb.getNumWriters() > 0;
			long bytes = getFileBytes(bfb.getFileName());
			if (isWritten)
				m_statOutputBytes += bytes;
			else
				m_statInputBytes += bytes;
		}
	}

	// //////////////////////////
	// constrained multi-executors

	private interface SubgraphPlan {
		boolean anyNodesToExecute();

		void execute() throws Exception;

		int getNumberNodesToBeExecuted();

		int getNumberNodesExecuted();

		List getExecutedNodes();

		List getUnexecutedNodes();
	}
	// /////////////////////////
}
