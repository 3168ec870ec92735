package com.dorvilix.miner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

public class EngineNetworkManager
{
	private String m_worksheetID = null;
	protected String m_worksheetDirPath = null;
	private boolean m_hasTempWorksheet = false;

	private Hashtable m_nodeIDToInfoHash = new Hashtable();
 	private HashSet m_links = new HashSet();

	protected boolean m_interruptRequested = false;
	private boolean m_isRunning = false;
	private Object[] m_runRequest = null;	// if non-null, a run request is pending
	private int m_totalErrorsPrinted = 0;

	private XTProps m_worksheetParameters = null;

	public static final int DEFAULT_MAX_BUFFER_MB = 10;
	public static final int DEFAULT_ROWS_PER_CHUNK = 10000;
	public static final int DEFAULT_STATUS_FREQ = 0;

	// default node settings for caching and string size
	public static final boolean DEFAULT_USE_CACHE = true;
	public static final boolean DEFAULT_MINIMIZE_CACHING = true;
	public static final int DEFAULT_MAX_STRING_SIZE = 33;
	public static final int MINIMUM_MAX_STRING_SIZE = 4;

	public static final long STATUS_PRINT_MSECS = 2000;
	public static final long STORAGE_UPDATE_MSECS = 30000;	// 30 seconds
	
	public static final int MINIMUM_MAX_FACTOR_LEVELS = 500;
	public static final int MAXIMUM_MAX_FACTOR_LEVELS = 65534;
	public static final int DEFAULT_MAX_FACTOR_LEVELS = 500;
	
	public EngineNetworkManager(String worksheetID, String worksheetDirPath, 
                                String imwPath, boolean imwIsReadOnly) throws Exception
	{
		this(worksheetID, worksheetDirPath, imwPath, imwIsReadOnly, false);
	}

	// switches to a temp worksheet directory if necessary; with errorOnTemp, throws instead

	public EngineNetworkManager(String worksheetID, String worksheetDirPath, 
                                String imwPath, boolean imwIsReadOnly, 
                                boolean errorOnTemp) throws Exception
	{
		m_worksheetID = worksheetID;
		m_worksheetDirPath = (worksheetDirPath == null) ? "" : worksheetDirPath;
		m_hasTempWorksheet = false;	// will be set true later by code in block below
		File wsdFile = new File(m_worksheetDirPath);
		String initTempDirContentsDir = null;	// null means init temp dir with empty network, non-null means copy files from that dir

		if (m_worksheetDirPath.equals(""))
		{
			m_hasTempWorksheet = true;
		}

		// read-only worksheet file: use a temp worksheet

		if (imwIsReadOnly)
		{
			if (errorOnTemp)
			{
				throw new Exception("error on temp");
			}
			printlnWarning("Creating temp document: Worksheet file is read-only: " + imwPath);

			m_hasTempWorksheet = true;
			if (! m_worksheetDirPath.equals(""))
			{
				initTempDirContentsDir = m_worksheetDirPath;
			}
		}

		// check if wsd file can be a directory

		if (! m_hasTempWorksheet)
		{
			if (! wsdFile.exists())
			{
				if (errorOnTemp)
				{
					throw new Exception("directory doesn't exist: " + wsdFile.getPath());
				}

				// no error, create the worksheet directory now
				printlnDebug("Creating worksheet directory: " + m_worksheetDirPath);
				if (! wsdFile.mkdirs())
				{
					printlnWarning("Creating temp document: Can't create worksheet directory " + m_worksheetDirPath + " (may be write-protected or out of space)");
					m_hasTempWorksheet = true;
				}
			}
			else if (! wsdFile.isDirectory())
			{
				if (errorOnTemp)
				{
					throw new Exception("wsd file name is not a directory: " + wsdFile.getPath());
				}
				printlnWarning("Creating temp document: Worksheet directory name is existing file: " + m_worksheetDirPath);
				m_hasTempWorksheet = true;
			}
		}

		// check if wsd directory is read-only

		if (! m_hasTempWorksheet)
		{
			File readOnlyTestFile = new File(wsdFile, "imtestwt.xyz");
			readOnlyTestFile.delete();	// in case it's still there
			boolean isReadOnly = true;
			try
			{
				FileOutputStream ro = new FileOutputStream(readOnlyTestFile);
				isReadOnly = false;
				ro.close();
			}
			catch (Exception ex)
			{
				printlnDebug("EngineNetworkManager test for read-only directory---tried opening " + readOnlyTestFile.getPath() + ", got exception: " + ex);
			}
			readOnlyTestFile.delete();
			if (isReadOnly)
			{
				if (errorOnTemp)
				{
					throw new Exception("wsd directory is read-only: " + wsdFile.getPath());
				}
				printlnWarning("Creating temp document: Worksheet directory is read-only: " + m_worksheetDirPath);
				initTempDirContentsDir = m_worksheetDirPath;
				m_hasTempWorksheet = true;
			}
		}

		// at this point, we may have a temp worksheet (m_hasTempWorksheet == true), that needs to be created.
		// if this happens, initTempDirContentsDir may be set, requesting that file contents be copied from
		// that directory when the temp directory is set up.

		if (m_hasTempWorksheet)
		{
			if (errorOnTemp)
			{
				throw new Exception("error on temp");
			}
			m_worksheetDirPath = getTempWorksheetDirPath();
			if (initTempDirContentsDir != null)
			{
				File initDirFile = new File(initTempDirContentsDir);
				if (initDirFile.isDirectory())
				{
					printlnWarning("Copying files to temp directory from: " + initTempDirContentsDir);
					try
					{
						File[] filesToCopy = initDirFile.listFiles();
						copyDirFiles(filesToCopy, m_worksheetDirPath);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}

		// at this point, the code must open an existing wsd directory, or initialize a new one.

		boolean goodDir = (m_hasTempWorksheet && (initTempDirContentsDir == null));

		// initialize either an empty temporary directory, or a directory
		// that lacks the guiNetwork file or the engine state file

		if (! goodDir)
		{
			// A directory missing either the gui network file or the engine state file is treated
			// as new and reinitialized, so a half-written worksheet is never opened.
			if (! new File(getGuiNetworkFileName()).exists() || ! new File(getEngineStateFileName()).exists())
			{
				goodDir = true;
			}
		}

		if (goodDir)
		{
			initNewWorksheetDirectory();
		}
		else
		{
			openWorksheetDirectory();
		}
	}
    
    private void checkDiskSpace() {
        if (MinerApp.isWindowsOS()) {
            long availableDiskSpace = (new File(m_worksheetDirPath)).getUsableSpace()/1000000; // find space in megs
            long minDiskSpace = 10;        // minimum of 10 megs
            if (availableDiskSpace < minDiskSpace) {
                String warningMsg = MinerApp.getText("MinerApp_msg_lowDiskSpace");
                printlnWarning(warningMsg);
                if (m_showLowDiskSpaceWarning && MinerApp.isInteractive()) {
                    // pop-up warning dialog, shown only once
                    AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(), warningMsg, "Low Disk Space Warning", JOptionPane.WARNING_MESSAGE);
                    m_showLowDiskSpaceWarning = false;
                }
            }
        }
    }

	private String getTempWorksheetDirPath() throws Exception
	{
		File tempFile = File.createTempFile("temp", ".wsd", new File(MinerApp.getTempDir()));
		// createTempFile only reserves a unique name; the file is swapped for a directory so the
		// worksheet gets a fresh, unshared path.
		tempFile.delete();	// replace the temp file with a directory of the same name
		tempFile.mkdir();
		return tempFile.getPath();
	}

	public long getTotalWorksheetDirBytes() throws Exception
	{
		// base calculation on size of all files in m_worksheetDirPath

		File[] files = new File(m_worksheetDirPath).listFiles();
		long total = 0;
		for (int i = 0; i < files.length; i++)
		{
			total += files[i].length();
		}
		return total;
	}

	public boolean isTempWorksheetDir()
	{
		return m_hasTempWorksheet;
	}
    
	private boolean m_showLowDiskSpaceWarning = true;

	// throws exception if path exists but is not a directory, or if it can't be created
    
	private void checkDirPath(String dirPath) throws Exception
	{
		File dir = new File(dirPath);
		if (dir.exists())
		{
			if (! dir.isDirectory())
			{
				// cannot create folder (file of same name, not a folder, exists with same name)
				throw new Exception("worksheet directory name is existing file: " + dirPath);
			}
		}
		else
		{
			// create the folder now
			printlnDebug("Creating worksheet directory: " + dirPath);
			if (! dir.mkdirs())
			{
				throw new Exception("Can't create " + dirPath + " (may be write-protected or out of space)");
			}
		}
	}

	private void clearTempWorksheetDirectory(String dirPath)
	{
		printlnDebug("deleting temp worksheet directory " + dirPath);
		deleteDirectory(new File(dirPath));
	}

	/**
	*	delete a directory and its contents, recursively. errors are caught and ignored.
	*/

	private void deleteDirectory(File dir)
	{
		try
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i ++)
			{
				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
			dir.delete();
		}
		catch (Exception ex) {}
	}

	// copy all files in filesToCopy to directory toDir
    
	private void copyDirFiles(File[] filesToCopy, String toDir) throws Exception
	{
		// Open data viewer files would block reading the files being copied, so they are closed
		// before any copy starts.
		closeDataViewerFiles();	// or else can't read in the files getting copied!!!

		byte[] buf = new byte[32 * 1024];

		for (int i = 0; i < filesToCopy.length; i++)
		{
			// copy input file to outputPath with same name

			File fromFile = filesToCopy[i];
			File toFile = new File(toDir, fromFile.getName());
			if (fromFile.exists())
			{
				printlnDebug("Copying file " + fromFile + " to " + toFile);
				int len;
				try
				{
					DataInputStream in = new DataInputStream(new FileInputStream(fromFile));
					DataOutputStream out = new DataOutputStream(new FileOutputStream(toFile));
					// read returns -1 only at end of file; a return of 0 writes nothing and the
					// loop continues.
					while ((len = in.read(buf)) >= 0)
					{
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	public void copyFile(String fromFileName, String toFileName)
	{
		DataInputStream in = null;
		DataOutputStream out = null;
		File fromFile = null;
		File toFile = null;
		try
		{
			byte[] buf = new byte[32 * 1024];
			int len;
			fromFile = new File(fromFileName);
			toFile = new File(toFileName);
			if (! fromFile.exists())
			{
				// if fromFileName doesn't exist, ignore
				return;
			}
			in = new DataInputStream(new FileInputStream(fromFile));
			out = new DataOutputStream(new FileOutputStream(toFile));
			while ((len = in.read(buf)) >= 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		catch (Exception ex)
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception ex2) { }
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception ex3) { }
			// After a failure the partial destination file is deleted, so a truncated copy is
			// never left behind.
			try
			{
				if (toFile != null)
					toFile.delete();
			}
			catch (Exception ex4) { }
			printlnDebug("Error copying " + fromFileName + " to " + toFileName + ": " + ex);
			ex.printStackTrace();
		}
	}

	public void changeWorksheetDir(String newWorksheetDir, boolean copyWSD) throws Exception
	{
		// throws an exception if the network is running or the directory can't be used
		
		if (newWorksheetDir == null || newWorksheetDir.equals(""))
		{
			throw new Exception("can't change worksheet dir to " + newWorksheetDir);
		}
		
		// Changing to the current directory is a no-op, which also keeps the directory from being
		// cleared while in use.
		if (newWorksheetDir.equals(m_worksheetDirPath))
		{
			return;
		}

		if (isRunning())
		{
			throw new Exception("can't change worksheet directory while network is running");
		}

		checkDirPath(newWorksheetDir);

		// Clearing runs before the manager switches over, so stale worksheet files in the target
		// cannot be mixed with the new ones.
		carefullyClearWorksheetDirectory(newWorksheetDir);	// delete worksheet files from newWorksheetDir

		String oldDir = m_worksheetDirPath;
		boolean oldDirIsTemp = m_hasTempWorksheet;

		// The file list is taken while m_worksheetDirPath still names the old directory, since
		// every file name is built from that path.
		File[] filesToCopy = copyWSD ? getFilesToCopy() : null;

		m_worksheetDirPath = newWorksheetDir;
		m_hasTempWorksheet = false;
		if (copyWSD)
		{
			copyDirFiles(filesToCopy, m_worksheetDirPath);
		}
		else
		{
			clearEngineState();
			initNewWorksheetDirectory();
		}
		
		// The old temp directory is deleted only after its files have been copied out of it.
		if (oldDirIsTemp)
		{
			clearTempWorksheetDirectory(oldDir);
		}
	}

	// returns an array of all the files that need to be copied by changeWorksheetDir, if the user wants the 
	// current contents of the work sheet to be copied to the new dir.

	public File[] getFilesToCopy()
	{
		// A temp directory can hold files the manager does not track, so its whole listing is
		// copied instead of the known file names.
		if (isTempWorksheetDir())
		{
			// the work sheet is a temp worksheet dir, so it may have files that aren't planned by EngineNetworkManager.
			// copy every file in the directory to new directory.

			return new File(getWorksheetDirPath()).listFiles();
		}
		
		Vector vec = new Vector();

		// add engine state to vector of files to copy

		vec.add(new File(getGuiNetworkFileName()));
		vec.add(new File(getEngineStateFileName()));

		Set engineNodes = getEngineNodes();
        Iterator engineNodeIter = engineNodes.iterator();
        while (engineNodeIter.hasNext())
		{
			String nodeID = (String)engineNodeIter.next();
			int numOutputs = getNumOutputs(nodeID);

			// add data caches to vector of files to copy

			for (int i = 0; i < numOutputs; i++)
			{
				// A data blob is copied exactly where a data cache file exists, so both loops
				// share the hasOutputDCF test.
				if (hasOutputDCF(nodeID, i))
				{
					vec.add(new File(getOutputDataCacheFileName(nodeID, i)));
				}
			}

			// add data blobs to vector of files to copy

			for (int i = 0; i < numOutputs; i++)
			{
				if (hasOutputDCF(nodeID, i))
				{
					vec.add(new File(getOutputDataBlobFileName(nodeID, i)));
				}
			}

			// add meta data files to vector of files to copy

			for (int i = 0; i < numOutputs; i++)
			{
				if (hasOutputMD(nodeID, i))
				{
					vec.add(new File(getOutputMetaDataFileName(nodeID, i)));
				}
			}

			// add node caches to vector of files to copy

			Set cacheNames = getNodeCacheNames(nodeID);		// String names
			Iterator cacheNamesIter = cacheNames.iterator();
			while (cacheNamesIter.hasNext())
			{
				String cacheName = (String)cacheNamesIter.next();
				vec.add(new File(getNodeCacheFileName(nodeID, cacheName)));
			}

			// add temp files to vector of files to copy

			Set tempFileTags = getNodeTempFileTags(nodeID);
			Iterator tempFileTagsIter = tempFileTags.iterator();
			while (tempFileTagsIter.hasNext())
			{
				String tempFileTag = (String)tempFileTagsIter.next();
				vec.add(new File(getNodeTempFileFullPath(nodeID, tempFileTag)));
			}
		}

		// convert vector to array of files

        File[] files = new File[vec.size()];
        for (int i = 0; i < files.length; i++)
		{
            files[i] = (File)vec.get(i);
		}

		// return array of files

		return files;
	}

	// clear dirPath, used by changeWorksheetDir

	private void carefullyClearWorksheetDirectory(String dirPath) throws Exception
	{
		if (dirPath == null || dirPath.equals(""))
		{
			return;
		}

		// set up dummy manager

		EngineNetworkManager dummyMgr = new EngineNetworkManager("dummy", dirPath, "", false, true);

		// save an empty network

		dummyMgr.saveGuiNetwork(new XTNetwork());
		dummyMgr.saveEngineState();

		// delete files just written

		(new File(dummyMgr.getGuiNetworkFileName())).delete();
		(new File(dummyMgr.getEngineStateFileName())).delete();
	}
 
	protected void clearEngineState()
	{
		// clear hashtable of nodeID:NodeInfo entries, and set of links.

		m_nodeIDToInfoHash.clear();
		m_links.clear();
	}

	public String getWorksheetID()
	{
		return m_worksheetID;
	}

	public String getWorksheetDirPath()
	{
		return m_worksheetDirPath;
	}

	public EngineNode getNode(String nodeID)
	{
		NodeInfo info = getNodeInfo(nodeID);
		return (info == null) ? null : info.m_node;
        
	}

	public void closeWorksheet() throws Exception
	{
		if (m_hasTempWorksheet)
		{
			// delete the temp worksheet directory
			clearTempWorksheetDirectory(m_worksheetDirPath);
		}
		else
		{
			// save engine state
			saveEngineState();
		}

		clearEngineState();

		// After closing, the directory path is null, so methods that build file names must not be
		// called until a new directory is set.
		m_worksheetDirPath = null;
	}

	/**
	*	Saves a "gui network" in this manager. Synchronizes the "engine network" with the "gui network".
	*/

	public void saveGuiNetwork(XTNetwork net) throws Exception
	{
		if (isRunning())
		{
			printlnDebug("can't save new network while network is running");
			throw new Exception("can't save new network while network is running");
		}

		// Data viewer files are closed before the gui network file is rewritten.
		closeDataViewerFiles();

		writeXML(getGuiNetworkFileName(), net);

		storeWorksheetProperties(net.getWorksheetProperties());
		checkSplusWorkingChapter();
		
		// set up local worksheet parameter instance, just like XTNetwork
		
		XTNetwork.paramaterize(net);
		
		m_worksheetParameters = net.getWorksheetParameters();

		// synchronize EngineNodes with xtn Nodes

		List guiNodes = net.getFlatNodes();					// gather from XTNetwork instance
 		Set engineNodes = getEngineNodes();					// gather from EngineNetworkManager instance
	
		// first, check each EngineNetworkManager node for existence of
		// corresponding net node---if none exists, remove engine node

		Iterator engineNodeIter = engineNodes.iterator();
        while (engineNodeIter.hasNext())
		{
			String nodeID = (String)engineNodeIter.next();
			// Pass one removes engine nodes absent from the gui; pass two adds or updates the
			// rest. engineNodes is the set gathered before removal, so a removed ID can still be
			// found in it by later lookups.
			if (! guiNodes.contains(nodeID))
			{
				removeNode(nodeID);
			}
		}

		// second, create (or replace) engine nodes for XTNetwork nodes

		Iterator guiNodeIter = guiNodes.iterator();
		while (guiNodeIter.hasNext())
		{
			String nodeID = (String)guiNodeIter.next();
			if (engineNodes.contains(nodeID))
			{
				// can update existing engine node

				EngineNode eNode = getNode(nodeID);
				NodeInfo eInfo = getNodeInfo(nodeID);
				String guiNodeClassName = net.getEngineNodeClassName(nodeID);
				String engineNodeClassName = eNode.getClass().getName();
				boolean classChanged = ! engineNodeClassName.equals(guiNodeClassName);

				// A dummy node is only invalidated here; its properties and model are not
				// compared.
				if (eInfo.m_isDummyNode)
				{
					invalidateNodeInternal(nodeID);
				}
				else if (classChanged  || getNumInputs(nodeID) != net.getNodeNumInputs(nodeID) ||
											getNumOutputs(nodeID) != net.getNodeNumOutputs(nodeID))
				{
					// number of inputs or outputs, or node class, changed: replace node, don't just invalidate
					removeNode(nodeID);
					createNode(nodeID, net);
				}
				else
				{
					// same node type and same number of IOs: can just update node properties and model, if changed

					XTProps guiNodeProperties = net.getNodeProperties(nodeID);
					// Missing gui properties are compared as an empty property set, so a null
					// never reaches propertiesChanged.
					if (guiNodeProperties == null)
					{
						guiNodeProperties = new XTProps();
					}
					if (eNode.propertiesChanged(guiNodeProperties))
					{
						printlnDebug("Props changed for " + getNodeName(nodeID));
						invalidateNodeInternal(nodeID);
						eInfo.setNodeProperties(guiNodeProperties);
					}

					// compare models and model parents

					XMLTree eModel = new XTNetwork.ModelInfo(eInfo.m_nodeModel).getXMLTree();
					XMLTree guiModel = net.getModelProperties(nodeID);

					String eParent = eInfo.m_nodeModelParent;
					String guiParent = net.getModelParent(nodeID);

					boolean sameModel = XTMetaData.nullCognizantCompare(eModel, guiModel);
					boolean sameParent = XTMetaData.nullCognizantCompare(eParent, guiParent);

					// With the same parent, a missing model on one side is not a change in itself:
					// an absent engine model takes the gui model, and an absent gui model is
					// accepted when the engine model equals the parent's valid model.
					if (sameParent)
					{
						if (eModel == null && guiModel == null)
						{
							// if parent exists and is invalid, clear this node's model
							NodeInfo parentInfo = getNodeInfo(guiParent);
							if (parentInfo != null && ! parentInfo.m_valid)
							{
								eInfo.setModel(null);
								sameModel = false;
							}
						}
						else if (eModel == null)
						{
							// engine has no model yet: take the gui model
							eInfo.setModel(guiModel);
							sameModel = true;
						}
						else if (guiModel == null)
						{
							NodeInfo parentInfo = getNodeInfo(guiParent);
							if (parentInfo != null && parentInfo.m_valid && XTMetaData.nullCognizantCompare(eModel, parentInfo.getModel()))
							{
								eInfo.setModel(null);
								sameModel = true;
							}
							else
								sameModel = false;
						}
					}
					else
					{
						printlnDebug("Model parent changed for " + getNodeName(nodeID));
						invalidateNodeInternal(nodeID);
						eInfo.m_nodeModelParent = guiParent;
					}
					if (! sameModel)
					{
						printlnDebug("Model changed for " + getNodeName(nodeID));
						invalidateNodeInternal(nodeID);
						eInfo.setModel(guiModel);
					}
					eInfo.m_executeAfter = net.getExecuteAfter(nodeID);
					guiNodeProperties = null;
					eModel = null;
					guiModel = null;
				}

				eInfo.setNodeName(net.getNodeName(nodeID));

				eNode = null;
				eInfo = null;
			}
			else
			{
				// create engine node, its a new node
				createNode(nodeID, net);
			}
		}

		// third, synchronize engine links with xtn links

		List guiLinks = net.getFlatLinks();					// gather from XTNetwork instance
 		Set engineLinks = getEngineLinks();					// gather from EngineNetworkManager instance
	
		// first, check each EngineNetworkManager link for existence of
		// corresponding net link---if none exists, remove engine link

		Iterator engineLinkIter = engineLinks.iterator();
        while (engineLinkIter.hasNext())
		{
			XMLTreeNetwork.Link engineLink = (XMLTreeNetwork.Link)engineLinkIter.next();
			// Links are matched by equality on XMLTreeNetwork.Link, so a link whose endpoints
			// changed is removed and added again.
			if (! guiLinks.contains(engineLink))
			{
				removeLink(engineLink);
			}
		}

		// second, add engine links corresponding to XTNetwork links that aren't present in engine link set

		Iterator guiLinkIter = guiLinks.iterator();
		while (guiLinkIter.hasNext())
		{
			XMLTreeNetwork.Link guiLink = (XMLTreeNetwork.Link)guiLinkIter.next();
			if (! engineLinks.contains(guiLink))
			{
				addLink(guiLink);
			}
		}

		// Engine state is saved only after nodes and links are both synchronized, so the saved
		// state matches the gui network file just written.
		saveEngineState();
        
		guiNodes = null;
		engineNodes = null;
		guiNodeIter = null;
		engineNodeIter = null;

		guiLinks = null;
		engineLinks = null;
		guiLinkIter = null;
		engineLinkIter = null;
	}
	public XTNetwork getGuiNetwork() throws Exception
	{
		String file = getGuiNetworkFileName();
		XTNetwork xtn = XTNetwork.readXTNetworkFromFile(file);
		
		if (xtn != null)
		{
			// set up local worksheet parameter instance, just like XTNetwork
			
			XTNetwork.paramaterize(xtn);
			m_worksheetParameters = xtn.getWorksheetParameters();
		}
        
		return xtn;
	}

	public void runToHere(String nodeID) throws Exception
	{
		if (getNode(nodeID) == null)
		{
			throw new Exception("nodeID not found: " + nodeID);
		}
		Vector v = new Vector();
		v.add(nodeID);
		runToHere(v);
	}

	public void runToHere(Vector nodeIDs) throws Exception
	{
		runToHere(nodeIDs, null);
	}

	// unrunnableNodeIDs: node IDs that cannot run yet, or null

	public void runToHere(Vector nodeIDs, Vector unrunnableNodeIDs) throws Exception
	{
		checkSplusWorkingChapter();

		// The request pairs the target node IDs with the unrunnable IDs, either of which may be
		// null, and is handed to the run thread, so this call returns before the run finishes.
		Object[] runRequest = {nodeIDs, unrunnableNodeIDs};
		getRunThread().requestRunNetwork(runRequest);
		
	}

	public void runToHereInThisThread(String nodeID)
	{
		Vector v = new Vector();
		v.add(nodeID);
		runToHereInThisThread(v);
	}

	public void runToHereInThisThread(Vector nodeIDs)
	{
		runNetworkWithNoExceptions(nodeIDs, null);
	}

	public boolean runHadErrors()
	{
		return m_totalErrorsPrinted > 0;
	}

	public void interrupt()
	{
		getRunThread().requestInterrupt();
		return;
	}

	public boolean isRunning()
	{
		// A queued request counts as running even before the run thread starts, so directory
		// changes and saves are refused in that window too.
		return m_isRunning || m_runRequest != null;
	}

	public boolean isInterruptRequested()
	{
		return m_interruptRequested;
	}

	public XMLTree getNodeCache(String nodeID, String cacheName)
	{
		String cacheFileName = null;
		XMLTree cacheVal;

		try
		{
			NodeInfo info = getNodeInfo(nodeID);
			
			// An unknown node, a null name or a name the node has not registered returns null
			// without touching the file system.
			if (info == null || cacheName == null || ! info.hasNodeCacheName(cacheName))
			{
				return null;
			}
			cacheFileName = getNodeCacheFileName(nodeID, cacheName);
			cacheVal = readXML(cacheFileName);
		}
		catch (Exception ex)
		{
			printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName + ": error reading cache file " + cacheFileName + ": " + getExceptionMessage(ex));
			cacheVal = null;
		}
		catch (OutOfMemoryError ex)
		{
			printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName + ": out of memory reading cache file " + cacheFileName);
			cacheVal = null;
		}
		return cacheVal;
	}

	public XTMetaData getNodeCacheXTMetaData(String nodeID, String cacheName)
	{
		XTMetaData cacheVal = null;
		String cacheFileName = null;

		try
		{
			NodeInfo info = getNodeInfo(nodeID);
			
			if (info == null || cacheName == null || ! info.hasNodeCacheName(cacheName))
			{
				return null;
			}
			cacheFileName = getNodeCacheFileName(nodeID, cacheName);
			cacheVal = XTMetaData.readXTMetaDataFromFile(cacheFileName);
		}
		catch (Exception ex)
		{
			printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName + ": error reading cache file " + cacheFileName + ": " + getExceptionMessage(ex));
		}
		catch (OutOfMemoryError ex)
		{
			printlnDebug("node=" + getNodeName(nodeID) + ", cache=" + cacheName + ": out of memory reading cache file " + cacheFileName);
		}
		return cacheVal;
	}

}
