package com.dorvilix.miner;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Handles batch jobs: running a worksheet and capturing its output.
 */
public class BatchManager
{
	// so that we don't allow instances of this class to be created
	private BatchManager() {}

	/** The output (status messages) from the last batch-run worksheet */
	private static String m_lastBatchOutput = null;

	/** Whether or not the last batch-run had errors or not */
	private static boolean m_lastBatchHasErrors = false;

	/**
	 * Returns the output (status messages) from the last batch-run worksheet.
	 * May be null if nothing has been run yet.
	 * @return the String representing the most recent batch run's output.
	 */
	public static String getLastBatchOutput()
	{
		return m_lastBatchOutput;
	}

	/**
	 * Returns whether or not the last batch-run had errors or not.
	 * @return true if the last run had errors, false if not.
	 */
	public static boolean getLastBatchHasErrors()
	{
		return m_lastBatchHasErrors;
	}
	
	/**
	 * Runs a batch worksheet in batch mode.
	 * 
	 * @param fileName The workflow file to read network, parameters, etc. from
	 * @param wsdName The WSD directory to use instead of the worksheet's own, if not empty
	 * @param logfile The file to log messages to
	 * @param appendLog Whether to append log output to logfile or not
	 * @param invalidateNodesString The String which is a comma-delimited list
	 * of node labels to invalidate, "all" to invalidate all nodes, or "none" to invalidate no nodes
	 * @param runToNodesString The String which is a comma-delimited list
	 * of node labels to run to, "all" to run to all nodes, or "none" to run to no nodes
	 */
	public static void batchRunIMinerWorksheet(String fileName, String wsdName, String logfile, boolean appendLog,
		String invalidateNodesString, String runToNodesString)
		throws Exception
	{
		// The sprime.logfile property is set to "false" before MinerApp.init, so it is in place
		// while the application initialises for batch use.
		System.setProperty("sprime.logfile", "false");
		MinerApp.init(false);
		// The caller's severities are saved here so the finally block can put them back even when
		// the run throws.
		int oldMessageSeverity = MinerApp.getMessageSeverity();
		int oldLogMessageSeverity = MinerApp.getLogMessageSeverity();
		// adjust the severities for the batch run; they are restored afterwards
		MinerApp.setMessageSeverity(2);
		MinerApp.setLogMessageSeverity(0);
		try
		{
			// An empty log file name is treated like null, so no batch log file is set.
			MinerApp.setBatchLogfile((logfile != null && logfile.length() > 0) ? logfile : null, appendLog);
			MinerApp.startSavingBatchOutput();
			MinerApp.outputText("Begin executing worksheet: " + fileName + "\n", MinerApp.INFORMATION_MESSAGE_SEVERITY, true);
			// read in the worksheet, apply the command line parameters and find the WSD
			XTNetwork net = XTNetwork.readXTNetworkFromFile(fileName);
			MinerApp.applyCommandLineParameters(net);
			String worksheetDirPath = WorksheetPropertiesManager.getWSDDirectoryFromProps(net.getWorksheetProperties());
			// Resolution order is: the worksheet's own WSD property, then the directory derived
			// from the file name, and a non-empty wsdName overrides both.
			if (worksheetDirPath == null || worksheetDirPath.equals(""))
				worksheetDirPath = MinerApp.getWorksheetDir(fileName);
			if (wsdName != null && wsdName.length() > 0)
				worksheetDirPath = wsdName;
			// Get the worksheet manager set up properly for the fileName
			Object obj = GuiMessageHandler.sendMessageToEngine("", "", "createEngineNetworkManager", new Object[] {worksheetDirPath, "", Boolean.FALSE});
			// The engine reports failure by returning the exception rather than throwing it, so
			// both null and Exception results must be checked before the cast.
			if (obj == null || (obj instanceof Exception))
				throw new Exception("error getting worksheet ID: " + obj);
			String worksheetID = (String)obj;
			// hand the network over to the engine
			GuiMessageHandler.sendMessageToEngine(worksheetID, "", "saveGuiNetwork", new Object[] {net});
			Vector nodes = net.getFlatNodes();
			Vector nodesToInvalidate = getNodesFromString(invalidateNodesString, nodes);
			Vector nodesToRunTo = getNodesFromString(runToNodesString, nodes);
			// Invalidate all the nodes to invalidate, then run the worksheet up to the nodes to
			// run to.
			Iterator nodeIter = nodesToInvalidate.iterator();
			while (nodeIter.hasNext())
				GuiMessageHandler.sendMessageToEngine(worksheetID, "", "invalidateNode", new Object[] {nodeIter.next()});
			GuiMessageHandler.sendMessageToEngine(worksheetID, "", "runToHereInThisThread", new Object[] {nodesToRunTo});
			Object hasErrorsObject = GuiMessageHandler.sendMessageToEngine(worksheetID, "", "runHadErrors", null);
			// A missing or non-Boolean answer counts as "no errors".
			m_lastBatchHasErrors = (hasErrorsObject != null && (hasErrorsObject instanceof Boolean) ?
				((Boolean)hasErrorsObject).booleanValue() : false);
			// The worksheet is closed only on success; if an earlier step throws, this message is
			// never sent.
			GuiMessageHandler.sendMessageToEngine("", "", "closeWorksheet", new Object[] {worksheetID});
			MinerApp.outputText("Finished executing worksheet: " + fileName + "\n", MinerApp.INFORMATION_MESSAGE_SEVERITY, true);
		}
		finally
		{
			// The log file is cleared before output capture stops, and m_lastBatchOutput is set
			// even on failure, so callers can still read what was produced.
			MinerApp.setBatchLogfile(null, false);
			m_lastBatchOutput = MinerApp.stopSavingBatchOutput();
			MinerApp.setMessageSeverity(oldMessageSeverity);
			MinerApp.setLogMessageSeverity(oldLogMessageSeverity);
		}
	}

	/**
	 * Parses a node list string, such as the one specified by the invalidateNodes
	 * and runToNodes command line parameters, into a Vector of node labels.
	 * 
	 * @param propVal The node list string, either "none", "all", or a comma-delimited
	 * list of node labels
	 * @param allNodes The List of all node labels in the worksheet being executed.
	 * @return the Vector of node labels named by propVal that exist in allNodes.
	 */
	public static Vector getNodesFromString(String propVal, List allNodes)
	{
		// propVal must not be null. "none" and "all" match in any case; "all" returns a copy of
		// allNodes, not the list itself.
		if (propVal.equalsIgnoreCase("none"))
			return new Vector();
		if (propVal.equalsIgnoreCase("all"))
			return new Vector(allNodes);
		Vector nodes = new Vector();
		String[] nodeStrings = propVal.split(",");
		for (int i = 0; i < nodeStrings.length; i++)
		{
			// Labels are trimmed, and labels missing from allNodes are dropped silently. For
			// example, " a, x ,b" with nodes [a,b] gives [a,b]. Duplicate labels are kept.
			if (nodeStrings[i] == null)
				continue;
			String str = nodeStrings[i].trim();
			if (allNodes.contains(str))
				nodes.add(str);
		}
		return nodes;
	}
}
