/*
 * Keeps the engine side of one worksheet: a directory of files (network.xml, state.xml and
 * per-node .dcf, .dbf, .mdf, .ncf and .tmp files) and an in-memory table of NodeInfo records and
 * links that mirrors the GUI network. saveGuiNetwork reconciles that table with a new XTNetwork,
 * invalidating changed nodes and everything downstream of them. saveEngineState records validity
 * and cache flags, which openWorksheetDirectory later checks against the files on disk. Run
 * requests go to one background RunThread; runNetwork builds IncrementalExecutionPlan objects that
 * order the needed nodes, choose which outputs become data cache files, and run data cache procs,
 * multi-phase nodes or pipelined subgraphs of CNK procs.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKMemoryBuf;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCount;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.util.StringUtilities;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.swing.JOptionPane;


public class EngineNetworkManager
{
	/**
	 * Worksheet ID sent with every message this manager passes to the GUI through outputText.
	 */
	private String m_worksheetID = null;
	/**
	 * Directory that every file-name method uses as a prefix. The constructor may replace the
	 * given path with a generated temp directory, changeWorksheetDir replaces it, and
	 * closeWorksheet sets it to null.
	 */
	protected String m_worksheetDirPath = null;
	/**
	 * True when m_worksheetDirPath is a generated temp directory. Then closeWorksheet and
	 * changeWorksheetDir delete that directory instead of keeping it, and getFilesToCopy copies
	 * every file in it rather than only the planned ones.
	 */
	private boolean m_hasTempWorksheet = false;

	/**
	 * Maps node ID to NodeInfo for GUI nodes and, during multi-phase execution, also for phase
	 * nodes ("<id>-p<n>") and temp nodes ("<id>-t<n>"). Each link in m_links must also appear in
	 * its from-node's downstream list and in its to-node's input slot; addLink and removeLink
	 * update all three together.
	 */
	private Hashtable m_nodeIDToInfoHash = new Hashtable();
 	private HashSet m_links = new HashSet();

	/**
	 * Set by RunThread.requestInterrupt and cleared when the thread takes up a new request.
	 * Execution loops poll it between single pipeline steps and between nodes, so an interrupt
	 * takes effect at the next step boundary.
	 */
	protected boolean m_interruptRequested = false;
	/**
	 * Set by RunThread while a request executes and cleared when the thread goes idle. isRunning
	 * also counts a queued request, so callers see "running" as soon as a request is queued.
	 */
	private boolean m_isRunning = false;
	private Object[] m_runRequest = null;	// if non-null, a run request is pending
	/**
	 * Counts printlnError calls. runNetwork resets it at the start of each run, and
	 * executeDataCacheProc compares it before and after a proc to tell whether the proc reported
	 * its own failure.
	 */
	private int m_totalErrorsPrinted = 0;

	/**
	 * Worksheet parameters taken from the last network saved or read; getAbsolutePath substitutes
	 * them into file paths that contain a percent sign.
	 */
	private XTProps m_worksheetParameters = null;

	/**
	 * Published defaults for worksheet options; the shown methods read the effective values
	 * through WorksheetPropertiesManager and node properties.
	 */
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
	
	/**
	 * Passes errorOnTemp false, so an unusable worksheet path falls back to a temp directory with
	 * a warning instead of throwing.
	 */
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
		// A null path becomes "", which the check below turns into a fresh, empty temp worksheet.
		m_worksheetDirPath = (worksheetDirPath == null) ? "" : worksheetDirPath;
		m_hasTempWorksheet = false;	// will be set true later by code in block below
		File wsdFile = new File(m_worksheetDirPath);
		String initTempDirContentsDir = null;	// null means init temp dir with empty network, non-null means copy files from that dir

		// An empty path has no directory to seed from, so initTempDirContentsDir stays null and
		// the temp directory starts with an empty network.
		if (m_worksheetDirPath.equals(""))
		{
			m_hasTempWorksheet = true;
		}

		// read-only worksheet file: use a temp worksheet

		if (imwIsReadOnly)
		{
			// carefullyClearWorksheetDirectory creates its helper manager with errorOnTemp true.
			// Each fallback below then throws instead, so that helper never writes into a temp
			// directory.
			if (errorOnTemp)
			{
				throw new Exception("error on temp");
			}
			printlnWarning("Creating temp document: Worksheet file is read-only: " + imwPath);

			m_hasTempWorksheet = true;
			// The read-only worksheet's directory, if one is given, is recorded so its files are
			// copied into the temp directory and the saved network and caches are reopened from
			// the copy.
			if (! m_worksheetDirPath.equals(""))
			{
				initTempDirContentsDir = m_worksheetDirPath;
			}
		}

		// check if wsd file can be a directory

		if (! m_hasTempWorksheet)
		{
			// A missing directory is created with mkdirs; the worksheet falls back to an empty
			// temp directory only if that fails.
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
				// A plain file already occupies the path, so it cannot serve as the worksheet
				// directory.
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
			// Writability is tested by actually creating a probe file: isReadOnly stays true if
			// opening the FileOutputStream throws. The probe is deleted before the test, in case
			// an earlier run left it behind, and again after it.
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
			// A read-only directory can still be read, so it becomes the seed for the temp copy,
			// as with a read-only worksheet file.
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
			// The empty-path case sets m_hasTempWorksheet before any other check, so this is where
			// errorOnTemp rejects it.
			if (errorOnTemp)
			{
				throw new Exception("error on temp");
			}
			// From here on every file name refers to the new temp directory; the original path is
			// used only as a copy source.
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
						// A copy failure is printed and ignored. If network.xml or state.xml did
						// not arrive, the check below then initialises the temp directory from
						// scratch.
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
			// goodDir here means "must initialise": true for an empty temp directory, or when
			// either network.xml or state.xml is missing. When both files exist,
			// openWorksheetDirectory rebuilds nodes and links from them instead.
			if (! new File(getGuiNetworkFileName()).exists() || ! new File(getEngineStateFileName()).exists())
			{
				goodDir = true;
			}
		}

		// initNewWorksheetDirectory writes an empty network and state, overwriting whichever of
		// the two files did exist.
		if (goodDir)
		{
			initNewWorksheetDirectory();
		}
		else
		{
			openWorksheetDirectory();
		}
	}
    
    /**
     * Runs only on Windows. Usable space is converted to units of 1,000,000 bytes, so 9,800,000
     * free bytes gives 9 and triggers the warning. The warning is printed on every check below 10.
     * The dialog appears at most once per manager and only in interactive mode, guarded by
     * m_showLowDiskSpaceWarning.
     */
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

	/**
	 * createTempFile reserves a unique name under MinerApp's temp directory. The file is then
	 * deleted and a directory made at the same path, so the unique name is reused for the
	 * worksheet directory.
	 */
	private String getTempWorksheetDirPath() throws Exception
	{
		File tempFile = File.createTempFile("temp", ".wsd", new File(MinerApp.getTempDir()));
		tempFile.delete();	// replace the temp file with a directory of the same name
		tempFile.mkdir();
		return tempFile.getPath();
	}

	/**
	 * Sums File.length of the entries directly inside the worksheet directory; it does not descend
	 * into subdirectories.
	 */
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
    
	/**
	 * Cleared after the first low-disk-space dialog, so later checks only print the warning.
	 */
	private boolean m_showLowDiskSpaceWarning = true;

	// throws exception if path exists but is not a directory, or if it can't be created
    
	private void checkDirPath(String dirPath) throws Exception
	{
		// changeWorksheetDir calls this before anything is switched, so a bad target fails while
		// the manager still points at the old directory.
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

	/**
	 * Removes the whole temp directory tree, including files this manager does not track.
	 */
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
		// Children are deleted first because File.delete cannot remove a non-empty directory. Any
		// exception stops the walk silently and leaves the remaining entries in place.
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
		closeDataViewerFiles();	// or else can't read in the files getting copied!!!

		// One 32 KB buffer serves every file. The copy is flat: each entry goes to toDir under its
		// own name. Any read or write failure is printed and rethrown, ending the copy part way.
		byte[] buf = new byte[32 * 1024];

		for (int i = 0; i < filesToCopy.length; i++)
		{
			// copy input file to outputPath with same name

			File fromFile = filesToCopy[i];
			File toFile = new File(toDir, fromFile.getName());
			// getFilesToCopy lists planned files that may not exist, such as a blob file for an
			// output with no blobs; those are skipped without a message.
			if (fromFile.exists())
			{
				printlnDebug("Copying file " + fromFile + " to " + toFile);
				int len;
				try
				{
					DataInputStream in = new DataInputStream(new FileInputStream(fromFile));
					DataOutputStream out = new DataOutputStream(new FileOutputStream(toFile));
					// read returns -1 at end of file; every chunk read, of whatever length, is
					// written out before the next read.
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
					throw ex;
				}
			}
		}
	}

	/**
	 * Failures are not reported to the caller. A missing source returns quietly. On any exception
	 * both streams are closed and the partly written destination is deleted before the error is
	 * logged.
	 */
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

	/**
	 * Order matters. The target is checked and emptied of old worksheet files, the copy list is
	 * built while m_worksheetDirPath still names the old directory, and only then is the path
	 * switched. An old temp directory is deleted last, after the copy succeeded. For example,
	 * moving a temp worksheet with copyWSD true copies every file and then removes the temp tree.
	 */
	public void changeWorksheetDir(String newWorksheetDir, boolean copyWSD) throws Exception
	{
		// throws an exception if the network is running or the directory can't be used
		
		if (newWorksheetDir == null || newWorksheetDir.equals(""))
		{
			throw new Exception("can't change worksheet dir to " + newWorksheetDir);
		}
		
		// Paths are compared as strings, so two spellings of the same directory are treated as
		// different and go through the full change.
		if (newWorksheetDir.equals(m_worksheetDirPath))
		{
			return;
		}

		// Checked before any file is touched.
		if (isRunning())
		{
			throw new Exception("can't change worksheet directory while network is running");
		}

		checkDirPath(newWorksheetDir);

		carefullyClearWorksheetDirectory(newWorksheetDir);	// delete worksheet files from newWorksheetDir

		String oldDir = m_worksheetDirPath;
		boolean oldDirIsTemp = m_hasTempWorksheet;

		// Must be built before the path changes, because getFilesToCopy derives every name from
		// m_worksheetDirPath.
		File[] filesToCopy = copyWSD ? getFilesToCopy() : null;

		m_worksheetDirPath = newWorksheetDir;
		// The chosen directory is never temp, so closeWorksheet will save state into it instead of
		// deleting it.
		m_hasTempWorksheet = false;
		if (copyWSD)
		{
			copyDirFiles(filesToCopy, m_worksheetDirPath);
		}
		else
		{
			// Without copying, the in-memory nodes are dropped and an empty network and state are
			// written, leaving the manager with no nodes in the new directory.
			clearEngineState();
			initNewWorksheetDirectory();
		}
		
		// If copyDirFiles threw, the method has already exited and the old temp directory still
		// exists.
		if (oldDirIsTemp)
		{
			clearTempWorksheetDirectory(oldDir);
		}
	}

	// returns an array of all the files that need to be copied by changeWorksheetDir, if the user wants the 
	// current contents of the work sheet to be copied to the new dir.

	public File[] getFilesToCopy()
	{
		if (isTempWorksheetDir())
		{
			// the work sheet is a temp worksheet dir, so it may have files that aren't planned by EngineNetworkManager.
			// copy every file in the directory to new directory.

			return new File(getWorksheetDirPath()).listFiles();
		}
		
		// Outside a temp directory only the files the manager knows about are listed: network.xml
		// and state.xml, then for each node the .dcf and .dbf of outputs flagged with a data
		// cache, the .mdf of outputs holding metadata, each registered node cache, and each
		// registered temp file. Listed files may not exist; copyDirFiles skips those.
		Vector vec = new Vector();

		// add engine state to vector of files to copy

		vec.add(new File(getGuiNetworkFileName()));
		vec.add(new File(getEngineStateFileName()));

		// getEngineNodes returns a copy, so the set stays stable while it is walked.
		Set engineNodes = getEngineNodes();
        Iterator engineNodeIter = engineNodes.iterator();
        while (engineNodeIter.hasNext())
		{
			String nodeID = (String)engineNodeIter.next();
			int numOutputs = getNumOutputs(nodeID);

			// add data caches to vector of files to copy

			for (int i = 0; i < numOutputs; i++)
			{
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
		// Null or empty means there is nothing to clear. Otherwise a helper manager with
		// errorOnTemp true opens dirPath, loading any saved network and state, or throws if the
		// directory cannot be used in place. Saving an empty network through it removes every
		// node, and removeNode deletes each node's output, cache and temp files. Then network.xml
		// and state.xml are deleted. Files that the saved state does not name stay in the
		// directory.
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
 
	/**
	 * Only the in-memory table and link set are emptied; no file is deleted.
	 */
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
		// Returns null for unknown IDs; UnknownNode placeholders are returned like real nodes.
		NodeInfo info = getNodeInfo(nodeID);
		return (info == null) ? null : info.m_node;
        
	}

	/**
	 * A temp worksheet is deleted outright; a real one has its state written first. In both cases
	 * the in-memory state is cleared and the path is set to null.
	 */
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

		m_worksheetDirPath = null;
	}

	/**
	*	Saves a "gui network" in this manager. Synchronizes the "engine network" with the "gui network".
	*/

	public void saveGuiNetwork(XTNetwork net) throws Exception
	{
		// Refuses while a run is active or queued, since the RunThread reads the node table and
		// links during execution.
		if (isRunning())
		{
			printlnDebug("can't save new network while network is running");
			throw new Exception("can't save new network while network is running");
		}

		// Viewer files are closed before reconciliation because invalidation below deletes output
		// files.
		closeDataViewerFiles();

		// network.xml is written before reconciling, so the saved GUI network is current even if
		// reconciliation throws part way.
		writeXML(getGuiNetworkFileName(), net);

		// Properties are stored first so later steps, such as the working chapter check and
		// getUseCache, see the new worksheet settings.
		storeWorksheetProperties(net.getWorksheetProperties());
		checkSplusWorkingChapter();
		
		// set up local worksheet parameter instance, just like XTNetwork
		
		XTNetwork.paramaterize(net);
		
		// Kept for getAbsolutePath and substituteParaeters.
		m_worksheetParameters = net.getWorksheetParameters();

		// synchronize EngineNodes with xtn Nodes

		List guiNodes = net.getFlatNodes();					// gather from XTNetwork instance
 		// A copy of the key set, so removing nodes in the loop below does not disturb iteration.
 		Set engineNodes = getEngineNodes();					// gather from EngineNetworkManager instance
	
		// first, check each EngineNetworkManager node for existence of
		// corresponding net node---if none exists, remove engine node

		Iterator engineNodeIter = engineNodes.iterator();
        while (engineNodeIter.hasNext())
		{
			String nodeID = (String)engineNodeIter.next();
			if (! guiNodes.contains(nodeID))
			{
				// removeNode invalidates the node and its downstream nodes, deletes its files and
				// unlinks it.
				removeNode(nodeID);
			}
		}

		// second, create (or replace) engine nodes for XTNetwork nodes

		Iterator guiNodeIter = guiNodes.iterator();
		while (guiNodeIter.hasNext())
		{
			String nodeID = (String)guiNodeIter.next();
			// engineNodes was captured before the removals, but any node removed above is absent
			// from guiNodes, so it never reaches this branch.
			if (engineNodes.contains(nodeID))
			{
				// can update existing engine node

				EngineNode eNode = getNode(nodeID);
				NodeInfo eInfo = getNodeInfo(nodeID);
				String guiNodeClassName = net.getEngineNodeClassName(nodeID);
				String engineNodeClassName = eNode.getClass().getName();
				boolean classChanged = ! engineNodeClassName.equals(guiNodeClassName);

				// A node whose class could not be loaded stays an UnknownNode placeholder. It is
				// only invalidated, not rebuilt, even if the class is now available.
				if (eInfo.m_isDummyNode)
				{
					invalidateNodeInternal(nodeID);
				}
				else if (classChanged  || getNumInputs(nodeID) != net.getNodeNumInputs(nodeID) ||
											getNumOutputs(nodeID) != net.getNodeNumOutputs(nodeID))
				{
					// number of inputs or outputs, or node class, changed: replace node, don't just invalidate
					removeNode(nodeID);
					// Recreated from the XTNetwork. Its links were removed along with it and are
					// added again in the link pass below, because they are then missing from
					// m_links.
					createNode(nodeID, net);
				}
				else
				{
					// same node type and same number of IOs: can just update node properties and model, if changed

					XTProps guiNodeProperties = net.getNodeProperties(nodeID);
					// Missing GUI properties compare as empty properties, so a node with none does
					// not look changed.
					if (guiNodeProperties == null)
					{
						guiNodeProperties = new XTProps();
					}
					if (eNode.propertiesChanged(guiNodeProperties))
					{
						printlnDebug("Props changed for " + getNodeName(nodeID));
						invalidateNodeInternal(nodeID);
						// The old properties are still in place while invalidateNodeInternal runs,
						// and are replaced afterwards.
						eInfo.setNodeProperties(guiNodeProperties);
					}

					// compare models and model parents

					XMLTree eModel = new XTNetwork.ModelInfo(eInfo.m_nodeModel).getXMLTree();
					XMLTree guiModel = net.getModelProperties(nodeID);

					String eParent = eInfo.m_nodeModelParent;
					String guiParent = net.getModelParent(nodeID);

					boolean sameModel = XTMetaData.nullCognizantCompare(eModel, guiModel);
					boolean sameParent = XTMetaData.nullCognizantCompare(eParent, guiParent);

					// Cases when the parent is unchanged. Both models null, with a parent that
					// exists but is invalid: the model is cleared and counts as a change. Only the
					// GUI has a model: the engine adopts it without invalidating. Only the engine
					// has one: it is dropped without invalidating when it equals a valid parent's
					// model. Otherwise sameModel keeps the plain comparison.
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
						// The model comparison below still applies after the parent is switched.
						eInfo.m_nodeModelParent = guiParent;
					}
					// A changed model invalidates the node and its downstream nodes and stores the
					// GUI model, which may be null.
					if (! sameModel)
					{
						printlnDebug("Model changed for " + getNodeName(nodeID));
						invalidateNodeInternal(nodeID);
						eInfo.setModel(guiModel);
					}
					// Changing the execute-after node alone does not invalidate anything.
					eInfo.m_executeAfter = net.getExecuteAfter(nodeID);
					guiNodeProperties = null;
					eModel = null;
					guiModel = null;
				}

				// Runs for every existing node, dummy or not.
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
 		// Same two-step pattern as for nodes: remove engine links the GUI no longer has, then add
 		// GUI links the engine lacks. Both checks rely on XMLTreeNetwork.Link equality through
 		// contains.
 		Set engineLinks = getEngineLinks();					// gather from EngineNetworkManager instance
	
		// first, check each EngineNetworkManager link for existence of
		// corresponding net link---if none exists, remove engine link

		Iterator engineLinkIter = engineLinks.iterator();
        while (engineLinkIter.hasNext())
		{
			XMLTreeNetwork.Link engineLink = (XMLTreeNetwork.Link)engineLinkIter.next();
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
				// addLink validates ports and rejects a second link into an occupied input by
				// throwing out of saveGuiNetwork; network.xml has already been written at that
				// point.
				addLink(guiLink);
			}
		}

		// Persists the validity and cache flags that reconciliation changed.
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
	/**
	 * Reads network.xml. A null result is returned unchanged and leaves the parameters alone; a
	 * non-null network also refreshes m_worksheetParameters.
	 */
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

	/**
	 * Fails fast on an unknown ID before anything is queued.
	 */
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
		// Runs before the request is queued, because checkSplusWorkingChapter does nothing once
		// isRunning is true.
		checkSplusWorkingChapter();

		// The two lists travel as an Object[]; runRequestSafely casts them back to List.
		Object[] runRequest = {nodeIDs, unrunnableNodeIDs};
		// Returns at once; the run happens on the RunThread. A run already in progress is
		// interrupted, and this request replaces any queued one.
		getRunThread().requestRunNetwork(runRequest);
		
	}

	/**
	 * Runs synchronously in the calling thread without going through RunThread, so m_isRunning
	 * stays unchanged and any exception is printed rather than thrown.
	 */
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

	/**
	 * m_totalErrorsPrinted is reset when a run starts, so this reports errors printed since the
	 * last run began, including any printed after it ended.
	 */
	public boolean runHadErrors()
	{
		return m_totalErrorsPrinted > 0;
	}

	/**
	 * Creates and starts the RunThread if none exists yet, and also discards any queued request.
	 */
	public void interrupt()
	{
		getRunThread().requestInterrupt();
		return;
	}

	/**
	 * Also true while a request is queued but not yet taken by the thread.
	 */
	public boolean isRunning()
	{
		return m_isRunning || m_runRequest != null;
	}

	public boolean isInterruptRequested()
	{
		return m_interruptRequested;
	}

	/**
	 * Only names registered on the node are read, so a stray .ncf file is ignored. Read errors and
	 * OutOfMemoryError are logged and turned into null.
	 */
	public XMLTree getNodeCache(String nodeID, String cacheName)
	{
		String cacheFileName = null;
		XMLTree cacheVal;

		try
		{
			NodeInfo info = getNodeInfo(nodeID);
			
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

	/**
	 * Same lookup as getNodeCache, parsed as XTMetaData; on failure cacheVal stays null.
	 */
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
    
    /***************************************************************************
     * Inner classes
     ***************************************************************************/
        
    private static class OutputInfo {
        /**
         * Links leaving this output; a single output can feed several inputs.
         */
        Vector m_outputLinks = new Vector();
        XTMetaData m_metaData = null;
        /**
         * Dirty flag: set by NodeInfo.setOutputMetaData and cleared when saveEngineState writes or
         * deletes the .mdf file.
         */
        boolean m_metaDataChanged = false;
        /**
         * True when the output's .dcf file is kept and counted in the data cache total.
         */
        boolean m_hasDCF = false;
        /**
         * True when the metadata holds summary counts computed from the data.
         */
        boolean m_hasSummary = false;

        OutputInfo() {}
    }
    
    /**
     * Identifies an output buffer by its producing node and output index; an input is identified
     * by the upstream output that feeds it. Used as a key in HashSets and Hashtables, hence equals
     * and hashCode.
     */
    private class BufID { // buffer id, either an input or an output
        String m_nodeID;
        int m_outputNum;
        
        BufID(String nodeID, int outputNum) {
            m_nodeID = nodeID;
            m_outputNum = outputNum;
        }
        
        /**
         * The buffer a link reads from is the from-node's output port.
         */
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
        
        /**
         * Consistent with equals: equal node IDs and output numbers give equal codes.
         */
        public int hashCode() {
            return m_nodeID.hashCode() + m_outputNum;
        }
        
        /**
         * Example: "Filter (n4)/0".
         */
        public String toString() {
            return getNodeName(m_nodeID) + "/" + m_outputNum;
        }
    }
    
    /**
     * Placeholder that createNode installs when the engine class cannot be instantiated, so the
     * network structure and links survive.
     */
    private static class UnknownNode extends EngineNode {
        
        String m_msg = null;
        
        public UnknownNode(String msg) {
            m_msg = msg;
        }
        
        /**
         * Throwing here makes constructSubgraphPipeline substitute an error proc carrying this
         * message, and makes executeCNKProc fail.
         */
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
            // Names not registered on the node are treated as absent even if a file exists.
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
            // Computed before the null check so the logs can name the file.
            cacheFileName = getNodeCacheFileName(nodeID, cacheName);
            if (cacheVal == null) {
                if (info.hasNodeCacheName(cacheName)) { // test here to save deletes
                    info.removeNodeCacheName(cacheName);
                    deleteFile(cacheFileName);
                }
            } else {
                // The name is registered before the write. If writing fails, the name stays
                // recorded and later reads return null.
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
        // Returns an empty set for unknown nodes, otherwise a copy of the names.
        return info == null ? new HashSet() : info.getNodeCacheNames();
    }
    
    /**
     * Returns node properties.
     */
    public XTProps getNodeProperties(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        XTProps props = info == null ? null : info.getNodeProperties();
        // Missing properties are created lazily and stored on the node, so later changes to the
        // returned object reach the node's record. For an unknown node the fresh object is not
        // stored anywhere.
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
            // invalidateNode also persists state and reports the data cache size.
            invalidateNode(nodeID);
        }
    }
    
    /**
     * Returns the node's model, which represents the node's internal state.
     */
    public XMLTree getModel(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        // See NodeInfo.getModel for the fallback order.
        return info == null ? null : info.getModel();
    }
    
    public void setModel(String nodeID, XMLTree arg) throws Exception {
        NodeInfo info = getNodeInfo(nodeID);
        if (info != null) {
            info.setModel(arg);
            // Same invalidation and persisting as setNodeProperties.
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
        
        // Phase nodes have no links of their own, so their inputs are resolved through the
        // parent's port mapping; other nodes follow their upstream link. Unconnected inputs yield
        // an empty metadata object, never null.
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
        // Phase outputs are stored under the buffer they map to, a parent output or a temp node,
        // so the metadata is shared with that node.
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeOutputBufID(nodeID, outputNum);
            storeNodeID = buf.getNodeID();
            storeOutputNum = buf.getOutputNum();
        }
        
        NodeInfo info = getNodeInfo(storeNodeID);
        if (info == null) {
            return null;
        }
        XTMetaData md = info.getOutputMetaData(storeOutputNum);
        if (md == null) {
            // An empty placeholder is stored before calculation. A re-entrant request for this
            // output during calculateOutputMetaData therefore finds a non-null value and does not
            // recurse.
            info.setOutputMetaData(storeOutputNum, createEmptyXTMetaData());
            checkSplusWorkingChapter();
            // The calculation asks the requested node, possibly the phase node, while the result
            // is stored under the resolved buffer.
            md = getNode(nodeID).calculateOutputMetaData(outputNum);
            info.setOutputMetaData(storeOutputNum, md);
        }
        // Callers get an empty metadata object rather than null, even when calculation returns
        // null.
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
        // Marks the output's metadata dirty, so the next saveEngineState writes or deletes its
        // .mdf file.
        info.setOutputMetaData(outputNum, md);
    }
    
    public void clearOutputMetaData(String nodeID) {
        // Setting each output to null marks it dirty. The next saveEngineState deletes the .mdf
        // files, and getOutputMetaData recalculates on demand.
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
        // Unknown nodes report zero ports, so loops over them do nothing.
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
        // Unknown nodes are never valid.
        return info != null && info.m_valid;
    }
    
    /**
     * Flushes the *node* from the engine.
     * This routine recurses downstream.
     *
     * @param nodeID
     */
    public void invalidateNode(String nodeID) throws Exception {
        // Public entry point. Viewer files are closed so outputs can be deleted, the high-water
        // mark is reset to the current total, downstream nodes are invalidated, and state is saved
        // before the size report.
        closeDataViewerFiles();
        initMaxTotalDCFBytes();
        invalidateNodeInternal(nodeID);
        saveEngineState();
        printlnInformation(MinerApp.getText("MinerFrame_info_invalidate") + " " + getNodeName(nodeID) + ", " + getDCFByteString());
        printlnInformation("");
    }
    
    private void invalidateNodeInternal(String nodeID) {
        // A fresh visited set per call keeps the recursion from revisiting nodes reached by
        // several paths.
        invalidateNodeInternalRecurse(nodeID, new HashSet());
    }
    
    /**
     * Invalidate engine node - recursive routine.
     */
    private void invalidateNodeInternalRecurse(String nodeID, HashSet invalidatedNodes) {
        // Order per node: mark invalid, close viewer files, let the node drop its state only if it
        // had been valid, recurse into every downstream node, then delete this node's output
        // files. For A→B, A→C and B→C, invalidating A visits B, then C, and skips C when it is
        // reached again.
        NodeInfo info = getNodeInfo(nodeID);
        if (info == null || invalidatedNodes.contains(nodeID)) {
            return;
        }
        invalidatedNodes.add(nodeID);
        
        boolean currentlyValid = info.m_valid;
        info.m_valid = false;
        if (info.m_node != null) {
            info.m_node.closeDataViewerFiles();
        }
        if (currentlyValid && info.m_node != null) {
            info.m_node.invalidateNodeState();
        }
        for (int outNum = 0; outNum < info.m_numOutputs; outNum ++) {
            List links = info.getDownstreamLinks(outNum);
            Iterator linksIter = links.iterator();
            while (linksIter.hasNext()) {
                XMLTreeNetwork.Link link = (XMLTreeNetwork.Link)linksIter.next();
                invalidateNodeInternalRecurse(link.getToNodeID(), invalidatedNodes);
            }
            // Output files are cleaned only when metadata is present; the data cache and blob
            // files go only if the output is flagged.
            if (info.getOutputMetaData(outNum) != null) {
                deleteFile(getOutputMetaDataFileName(nodeID, outNum));
                info.setOutputMetaData(outNum, null);
                if (hasOutputDCF(nodeID, outNum)) {
                    String dcfFile = getOutputDataCacheFileName(nodeID, outNum);
                    // The size is read before deletion because removeDCFBytes measures the file on
                    // disk.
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
        // A copy, so callers may add or remove nodes while iterating.
        return new HashSet(m_nodeIDToInfoHash.keySet());
    }
    
    protected void removeNode(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        if (info == null) {
            return;
        }
        
        // Invalidation runs while the links still exist, so downstream nodes are reached and their
        // outputs cleaned before unlinking.
        invalidateNodeInternal(nodeID);
        
        // deleting node caches
        Set cacheNames = info.getNodeCacheNames();
        Iterator cacheNamesIter = cacheNames.iterator();
        while (cacheNamesIter.hasNext()) {
            String cacheName = (String)cacheNamesIter.next();
            // Passing null deletes the .ncf file and its registered name.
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
        
        for (int i = 0; i < info.m_numInputs; i ++) {
            // removeLink ignores the null link of an unconnected input.
            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, i);
            removeLink(link);
        }
        
        for (int i = 0; i < info.m_numOutputs; i ++) {
            // getDownstreamLinks returns a copy, so removeLink can edit the live list during this
            // walk.
            List links = info.getDownstreamLinks(i);
            Iterator linksIter = links.iterator();
            while (linksIter.hasNext()) {
                XMLTreeNetwork.Link link = (XMLTreeNetwork.Link)linksIter.next();
                removeLink(link);
            }
        }
        
        // Removed last, after all file and link clean-up that needs the record.
        m_nodeIDToInfoHash.remove(nodeID);
    }
    
    protected void createNode(String nodeID, XTNetwork net) throws Exception {
        // Reads everything from the XTNetwork and delegates; the port counts are not validated
        // here.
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
            // Loaded through ExtensionManager. A missing class or any instantiation error is
            // recorded in badNodeMsg instead of being thrown.
            node = (EngineNode)ExtensionManager.getClassForName(engineNodeClassName).newInstance();
            isDummyNode = false;
        } catch (ClassNotFoundException ex) {
            badNodeMsg = "Class " + engineNodeClassName + " not found";
        } catch (Exception ex) {
            badNodeMsg = ex.toString();
            ex.printStackTrace();
        }
        if (node == null) {
            // The node is still registered, with the dummy flag, so its links can be added and
            // saveGuiNetwork can recognise it later.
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
        // One slot per input, all null; addLink fills them and rejects ports outside this range.
        info.m_inputLinks = new XMLTreeNetwork.Link[numInputs];
        // New nodes start invalid, even when a saved worksheet is opened; openWorksheetDirectory
        // sets validity afterwards from state.xml.
        info.m_valid = false;
        info.m_nodeProperties = nodeProperties;
        info.m_nodeModel = nodeModel;
        info.m_executeAfter = executeAfter;
        info.m_nodeModelParent = nodeModelParent;
        // One OutputInfo per output, each with no links and cleared flags.
        info.m_outputInfo = new OutputInfo[info.m_numOutputs];
        for (int i = 0; i < info.m_numOutputs; i ++) {
            info.m_outputInfo[i] = new OutputInfo();
        }
        info.m_nodeName = nodeName;
        // put replaces any record already stored under this ID.
        m_nodeIDToInfoHash.put(nodeID, info);
        
        if (badNodeMsg != null) {
            // The error is printed after registration, so getNodeName can show the node's name.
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
        // Null links and links already present are ignored, so adding the same link twice is
        // harmless.
        if (link == null || m_links.contains(link)) {
            return;
        }
        
        NodeInfo fromInfo = getNodeInfo(link.getFromNodeID());
        NodeInfo toInfo = getNodeInfo(link.getToNodeID());
        
        // give specific error msgs based on the (likely) error reported
        if (fromInfo == null) {
            // Checks run in order: from node, to node, from port lower and upper bound, to port
            // lower and upper bound. The first failure throws with a message naming it. Example: a
            // link from output 2 of a node with 2 outputs reports "have 2, need #2".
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
        
        if (fromInfo == null || toInfo == null
        || link.getFromOutputPort() < 0
        || link.getFromOutputPort() >= fromInfo.m_numOutputs
        || link.getToInputPort() < 0
        || link.getToInputPort() >= toInfo.m_numInputs) {
            throw new Exception("addLink bad link: " + link);
        } else if (toInfo.getUpstreamLink(link.getToInputPort()) != null) {
            // An input takes exactly one link; a second link into the same port throws.
            throw new Exception("addLink can't add link: input already linked.");
        } else {   // add to engine
            // The target is invalidated before wiring, so its old outputs, computed from the
            // previous input, are cleared.
            invalidateNodeInternal(link.getToNodeID());
            m_links.add(link);
            fromInfo.addDownstreamLink(link, link.getFromOutputPort());
            toInfo.setUpstreamLink(link, link.getToInputPort());
        }
    }
    
    private void removeLink(XMLTreeNetwork.Link link) {
        // Links that are not recorded are ignored.
        if (link == null || !m_links.contains(link)) {
            return;
        }
        
        NodeInfo fromInfo = getNodeInfo(link.getFromNodeID());
        NodeInfo toInfo = getNodeInfo(link.getToNodeID());
        
        // As in addLink, the target loses its outputs because its input changes.
        invalidateNodeInternal(link.getToNodeID());
        m_links.remove(link);
        fromInfo.removeDownstreamLink(link, link.getFromOutputPort());
        toInfo.setUpstreamLink(null, link.getToInputPort());
    }
    
    /***************************************************************************
     * XMLTree Engine State Save Methods
     ***************************************************************************/
    
    public void saveEngineState() throws Exception {
        // Writes state.xml from scratch. Keys for each node are node.<id>/is.valid,
        // node.<id>/node.caches/<name>, node.<id>/node.temp.files/<tag>, and
        // node.<id>/out.<n>/has.md, has.summary and has.dcf, all stored as "true" or "false". For
        // node n3 with one output, the output flags live under node.n3/out.0.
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
                
                // Only outputs marked dirty touch the disk: non-null metadata is written to the
                // .mdf file and null deletes it, then the flag is cleared.
                if (info.getOutputMetaDataChanged(outputNum)) {
                    String outputMetaDataFileName = getOutputMetaDataFileName(nodeID, outputNum);
                    if (md == null) {
                        deleteFile(outputMetaDataFileName);
                    } else {
                        writeXML(outputMetaDataFileName, md);
                    }
                    info.clearOutputMetaDataChanged(outputNum);
                }
                
                // The third element is a placeholder that is overwritten before each set.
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
        // Stored as text; openWorksheetDirectory reads the values back with getBoolean, defaulting
        // to false.
        props.set(path, val ? "true" : "false");
    }
    
    /***************************************************************************
     * XMLTree Output FileName Methods
     ***************************************************************************/

    private String getGuiNetworkFileName() {
        // Example: <dir>/network.xml.
        return m_worksheetDirPath + File.separator + "network.xml";
    }
    
    public String getInputDataCacheFileName(String nodeID, int inputNum) {
        // An input's data cache is the upstream output's file; an unconnected input gives null.
        if (isPhaseNode(nodeID)) {
            BufID buf = getPhaseNodeInputBufID(nodeID, inputNum);
            return buf == null ? null : getOutputDataCacheFileName(buf.getNodeID(), buf.getOutputNum());
        } else {
            XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
            return link == null ? null : getOutputDataCacheFileName(link.getFromNodeID(), link.getFromOutputPort());
        }
    }

    public String getOutputFileName(String nodeID, int outputNum, String ext) {
        // Example: node n7, output 0 and ext "dcf" give <dir>/n7-0.dcf.
        return m_worksheetDirPath + File.separator + nodeID + "-" + outputNum + "." + ext;
    }
    
    public String getOutputDataCacheFileName(String nodeID, int outputNum) {
        // Phase outputs resolve to the parent's output or to a temp node, so a temp buffer for
        // port 1 of n3 lands in <dir>/n3-t1-0.dcf.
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
            // The .dbf file holds blob data next to the .dcf.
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
            // The .mdf file holds the output's metadata.
            return getOutputFileName(nodeID, outputNum, "mdf");
        }
    }
    
    public String getNodeCacheFileName(String nodeID, String cacheName) {
        // Example: node n2 and cache "model" give <dir>/n2-model.ncf.
        return m_worksheetDirPath + File.separator + nodeID + "-" + cacheName + ".ncf";
    }

    public String getNodeTempFileFullPath(String nodeID, String tagName)
    {
	// Example: node n2 and tag "sort" give <dir>/n2-tmp-sort.tmp. The tag is not registered here.
	return m_worksheetDirPath + File.separator +
	    nodeID + "-tmp-" + tagName +
	    ".tmp";
    }

    public String getNodeTempFileName(String nodeID, String tagName)
    {
	// A null tag becomes the literal "null". Registering the tag makes removeNode delete the file,
	// getFilesToCopy copy it and saveEngineState record it.
	tagName = (tagName == null) ? "null" : tagName;
	String filePath = getNodeTempFileFullPath(nodeID, tagName);
	NodeInfo info = getNodeInfo(nodeID);
	if (info != null)
	    info.addNodeTempFileTag(tagName);
	return filePath;
    }

    public void deleteNodeTempFile(String nodeID, String tagName)
    {
	// Unregisters the tag and deletes the file, even if the node is unknown.
	tagName = (tagName == null) ? "null" : tagName;
	String filePath = getNodeTempFileFullPath(nodeID, tagName);
	NodeInfo info = getNodeInfo(nodeID);
	if (info != null)
	    info.removeNodeTempFileTag(tagName);
	deleteFile(filePath);
    }

    public Set getNodeTempFileTags(String nodeID)
    {
	NodeInfo info = getNodeInfo(nodeID);
	return (info == null) ? new HashSet() : info.getNodeTempFileTags();
    }

    private String getEngineStateFileName()
    {
	return m_worksheetDirPath + File.separator +
	    "state.xml";
    }

    /**
     * Never throws: missing files, failed deletions and exceptions only change the debug message.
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
	// Steps: rebuild nodes and links from network.xml, reconcile each output's flags in state.xml
	// with the files on disk, invalidate nodes left inconsistent, and save the corrected state.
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
	    // createNode left every node invalid with no metadata, so the invalidation inside addLink
	    // deletes no files here.
	    addLink(guiLink);
	}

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
	    // Stored validity is taken as given here and checked against the outputs afterwards.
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
		path[2] = "has.md";
		boolean hasOutputMD = engineState.getBoolean(path, false);
		path[2] = "has.summary";
		boolean hasOutputSummary = engineState.getBoolean(path, false);
		path[2] = "has.dcf";
		boolean hasOutputDCF = engineState.getBoolean(path, false);
		String outMDF = getOutputMetaDataFileName(nodeID, outputNum);
		boolean mdFileExists = (new File(outMDF)).exists();
		// Metadata flag against file: flagged but missing clears the flag; present but unflagged
		// deletes the file; when both are present the file is read, and a read error deletes it
		// and clears the flag.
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
			info.setOutputMetaData(outputNum, md);
			// setOutputMetaData marks the output dirty; clearing the flag avoids rewriting a file
			// that was just read.
			info.clearOutputMetaDataChanged(outputNum);
		    }
		    catch (Exception ex) {
			printlnDebug("node="+getNodeName(nodeID)+
				     ", out="+outputNum+
				       ": exception reading meta-data file "+
				       outMDF+": "+getExceptionMessage(ex));
			info.setOutputMetaData(outputNum, null);
			hasOutputMD = false;
			deleteFile(outMDF);
		    }
		}

		// An invalid node keeps its metadata but never keeps summaries or data caches.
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

		// Chain of requirements: a summary needs metadata, and a data cache needs a summary.
		if (!hasOutputMD && hasOutputSummary) {
		    hasOutputSummary = false;
		    printlnDebug("node="+getNodeName(nodeID)+
				 ", out="+outputNum+
				 ": expected MD summary, but no MD");
		}
		setHasOutputSummary(nodeID, outputNum, hasOutputSummary);

		if (!hasOutputSummary && hasOutputDCF) {
		    hasOutputDCF = false;
		    printlnDebug("node="+getNodeName(nodeID)+
				 ", out="+outputNum+
				 ": expected DCF, but no MD summary");
		}
		String outDCF = getOutputDataCacheFileName(nodeID, outputNum);
		boolean dcfFileExists = (new File(outDCF)).exists();
		// The expected size comes from the metadata through DataCacheRowBuf.getDCFFileBytes. Any
		// mismatch deletes the .dcf and .dbf files and drops the flag.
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
		// Final check of flag against file; a kept file is added to the data cache total.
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
		    addDCFBytes(outDCF);
		}
		setHasOutputDCF(nodeID, outputNum, hasOutputDCF);
	    }
	    // Registered cache names and temp tags are replaced by what state.xml lists, not merged
	    // with it.
	    info.clearNodeCacheNames();
	    List nodeCacheNames = engineState.getSubProperties(new String[] {
		"node."+nodeID, "node.caches" });
	    info.addNodeCacheNames(nodeCacheNames);
	    info.clearNodeTempFileTags();
	    List nodeTempFileTags = engineState.getSubProperties(new String[] {
		"node."+nodeID, "node.temp.files" });
	    info.addNodeTempFileTags(nodeTempFileTags);
	}

	guiNodeIter = guiNodes.iterator();
	while (guiNodeIter.hasNext()) {
	    String nodeID = (String) guiNodeIter.next();
	    // Invalid nodes are invalidated again so their downstream nodes become invalid too. A
	    // valid node with any output lacking a summary is invalidated the same way.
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
	// Writes the corrected flags; dirty metadata set above is written or deleted here.
	saveEngineState();
    }

    private void initNewWorksheetDirectory()
	throws Exception
    {
	printlnDebug("initializing worksheet files in: "+m_worksheetDirPath);
	XTNetwork net = new XTNetwork();
	// saveGuiNetwork writes network.xml and state.xml for an empty network and removes any nodes
	// held in memory.
	saveGuiNetwork(net);
    }

    protected NodeInfo getNodeInfo(String nodeID)
    {
	// Also serves phase and temp nodes, which live in the same table.
	if (nodeID == null)
	    return null;
	NodeInfo info = (NodeInfo) m_nodeIDToInfoHash.get(nodeID);
	return info;
    }

    /**
     * Per-node engine record. Phase-node records keep m_inputLinks and m_outputInfo null, so their
     * per-output state is reached through BufID redirection instead.
     */
    protected class NodeInfo
    {
	EngineNode m_node = null;
	/**
	 * Whether the node's outputs are up to date; saved as is.valid.
	 */
	boolean m_valid = false;
	int m_numInputs = 0;
	int m_numOutputs = 0;
	XMLTreeNetwork.Link[] m_inputLinks = null;
	OutputInfo[] m_outputInfo = null;
	XTProps m_nodeProperties = null;
	String m_executeAfter = null;
	String m_nodeModelParent = null;
	/**
	 * Model as an XML string; null means fall back to the parent or to the node's "model" cache.
	 */
	String m_nodeModel = null;
	/**
	 * Names of the .ncf caches registered for the node.
	 */
	Set m_nodeCacheNames = new HashSet();
	Set m_nodeTempFileTags = new HashSet();
	/**
	 * True for UnknownNode placeholders.
	 */
	boolean m_isDummyNode = false;
	String m_engineNodeClassName = null;
	String m_nodeName = "no-node-name";
	/**
	 * Number of messages already printed from the current proc, so printNodeMessages prints only
	 * newer ones.
	 */
	int m_numMessages = 0;
	/**
	 * Set once the "some skipped" notice has been printed for this node; initNodeMessages clears
	 * it.
	 */
	boolean m_errorsOverflowed = false;
	boolean m_warningsOverflowed = false;

	NodeInfo()
	{
	}

	XMLTreeNetwork.Link getUpstreamLink(int inputNum)
	{
	    // Expects a port from 0 to m_numInputs - 1; addLink checks this before storing.
	    return m_inputLinks[inputNum];
	}

	void setUpstreamLink(XMLTreeNetwork.Link link, int inputNum)
	{
	    m_inputLinks[inputNum] = link;
	}

	List getDownstreamLinks(int outputNum)
	{
	    // Returns a copy, so callers may remove links while walking it.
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

	XMLTree getModel()
	{
	    // Fallback order: the node's own model string, then the parent's model (recursively,
	    // through the parent's own fallbacks), then the node's "model" cache. An unknown parent
	    // gives null.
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
	    // Stored as a string; getModel parses it again on each call.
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
	    // A copy, so callers cannot change the registered names.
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
	    // Marks the output dirty even when the same value is set again.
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

	boolean hasOutputDCF(int outputNum)
	{
	    // The only output accessor here that tolerates an out-of-range output number, returning
	    // false for it.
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
	    // One entry per link, so a node fed twice from this output appears twice.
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

    /**
     * Created on first use by getRunThread; a manager has at most one.
     */
    private RunThread m_runThread = null;

    private RunThread getRunThread()
    {
	if (m_runThread == null)
	    m_runThread = new RunThread();
	return m_runThread;
    }

    /**
     * Serialises run requests: requests and interrupts synchronise on the thread object, and the
     * loop waits while nothing is queued.
     */
    private class RunThread extends Thread
    {
	RunThread()
	{
	    // The thread starts as soon as it is constructed, inside getRunThread.
	    start();
	}
	
	void requestRunNetwork(Object nodeIDs[])
	{
	    synchronized(this) {
		// The flag stops a run in progress; it is cleared again when the thread takes up this new
		// request.
		requestInterrupt();
		m_runRequest = nodeIDs;
		// Wakes the thread if it is waiting; if it is busy, the request is found when the current
		// run ends.
		notify();
	    }
	}

	void requestInterrupt()
	{
	    synchronized(this) {
		// A queued request is discarded too, so an interrupt cancels both the current run and the
		// next one.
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
		    synchronized(this) {
			// m_isRunning is cleared only here, when no request is waiting, so back-to-back
			// requests keep it true.
			if (m_runRequest == null) {
			    m_isRunning = false;
			    // wait can return without a request, for example on InterruptedException;
			    // runRequest is then null and the loop comes round again.
			    wait();
			}
		    }
		}
		catch (InterruptedException ex) { }

		Object runRequest[] = null;
		synchronized(this) {
		    // Taken and cleared under the lock; the interrupt flag is reset only when a real
		    // request starts.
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
	    // Element 0 holds the nodes to run and element 1 the nodes that cannot run yet, possibly
	    // null.
	    if (runRequest != null && runRequest.length > 1)
		runNetworkWithNoExceptions
		    ((List) runRequest[0], (List) runRequest[1]);
	}
    }

    /**
     * Counts printlnWarning calls; reset together with the error count at the start of a run.
     */
    private int m_totalWarningsPrinted = 0;

    /**
     * The print methods without "ln" send text without a newline, and only printlnWarning and
     * printlnError increase the counters.
     */
    public void printDebug(String msg)
    {
	outputText(msg,
		   MinerApp.DEBUG_MESSAGE_SEVERITY, false);
    }

    public void printlnDebug(String msg)
    {
	outputText(msg,
		   MinerApp.DEBUG_MESSAGE_SEVERITY, true);
    }

    public void printVerbose(String msg)
    {
	outputText(msg,
		   MinerApp.VERBOSE_MESSAGE_SEVERITY, false);
    }

    public void printlnVerbose(String msg)
    {
	outputText(msg,
		   MinerApp.VERBOSE_MESSAGE_SEVERITY, true);
    }

    public void printInformation(String msg)
    {
	outputText(msg,
		   MinerApp.INFORMATION_MESSAGE_SEVERITY, false);
    }

    public void printlnInformation(String msg)
    {
	outputText(msg,
		   MinerApp.INFORMATION_MESSAGE_SEVERITY, true);
    }

    public void printWarning(String msg)
    {
	outputText(msg,
		   MinerApp.WARNING_MESSAGE_SEVERITY, false);
    }

    public void printlnWarning(String msg)
    {
	m_totalWarningsPrinted++;
	outputText(msg,
		   MinerApp.WARNING_MESSAGE_SEVERITY, true);
    }

    public void printError(String msg)
    {
	outputText(msg,
		   MinerApp.ERROR_MESSAGE_SEVERITY, false);
    }

    public void printlnError(String msg)
    {
	m_totalErrorsPrinted++;
	outputText(msg,
		   MinerApp.ERROR_MESSAGE_SEVERITY, true);
    }

    /**
     * All output goes through sendMessageOutputText, tagged with this worksheet.
     */
    public void outputText(String msg, int severity, boolean addNewLine)
    {
	sendMessageOutputText(
	    getWorksheetID(),
	    msg, severity, addNewLine);
    }

    public static void sendMessageOutputText
	(String worksheetID, String msg, int severity, boolean addNewLine)
    {
	// Sends an "outputText" message whose arguments are the text, the severity boxed as Integer
	// and the newline flag boxed as Boolean.
	EngineMessageHandler.sendMessageToGui(
		worksheetID, null,
		"outputText",
		new Object[] { msg, new Integer(severity),
			       new Boolean(addNewLine) });
    }

    public static void globalPrintlnDebug(String msg)
    {
	// For static code with no manager, so the worksheet ID is empty.
	sendMessageOutputText("", msg, MinerApp.DEBUG_MESSAGE_SEVERITY,
			      true);
    }

    /**
     * Formats run start and end times in the default locale.
     */
    private DateFormat m_localDataFormat = DateFormat.getDateTimeInstance();

    /**
     * Returns null when the constructor throws, for example on a cycle. When execute throws, the
     * plan is still returned, so its counts reflect the nodes that became valid before the
     * failure. Errors, including OutOfMemoryError and UnsatisfiedLinkError, are printed, not
     * thrown.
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

    /**
     * Contract between runNetwork and a plan; the counts are read after execute and depend on node
     * validity at that time.
     */
    private interface SubgraphPlan
    {
	boolean anyNodesToExecute();
	void execute() throws Exception;
	int getNumberNodesToBeExecuted();
	int getNumberNodesExecuted();
	List getExecutedNodes();
	List getUnexecutedNodes();
    }    // worksheet dir current open with this manager

  // Status reporting for data cache files
  private long m_totalDCFBytes = 0;         // total data cache bytes allocated for worksheet
  /**
   * High-water mark of m_totalDCFBytes since the last initMaxTotalDCFBytes.
   */
  private long m_maxTotalDCFBytes = 0;

  //----------------------------------------
  // Static vars
  //----------------------------------------
  private static NumberFormat m_longFormat = NumberFormat.getNumberInstance();

  // Global statistics for ALL worksheets, not just current one
  public static long m_statDataCacheProcs = 0;
  /**
   * Static counters shared by every manager; resetStats clears them and getStats reports them.
   */
  public static long m_statInputBytes = 0;
  public static long m_statOutputBytes = 0;
  public static long m_statOutputSummaryBytes = 0;

  // Runs a subgraph of the current network. "initRunToNodes" is list of nodeIDs, all the nodes that should be run, one way or another.
  // "unrunnableNodes" is list of nodeIDs, all the nodes that can't run due to some condition (like output file name not set)
  private void runNetwork(List initRunToNodes, List initUnrunnableNodes) throws Exception
    {
    //--- Init
    printlnDebug("");
    // Steps: print a header, reset the counters, stop if the native libraries failed to load, run
    // the requested plan, then keep running newly runnable nodes from unrunnableNodes until none
    // run. Finally report counts and times, tell the GUI, and drop phase nodes.
    printlnInformation(MinerApp.getText("MinerFrame_info_execute_worksheet") + " " + m_worksheetDirPath);
    printlnInformation(MinerApp.getText("MinerFrame_info_execute_start_time") + " " + m_localDataFormat.format(new Date()));
    printlnDebug("");
    checkDiskSpace();

    // Resetting here makes runHadErrors describe this run.
    m_totalErrorsPrinted = 0;
    m_totalWarningsPrinted = 0;

    // Nothing can run without the native libraries; the early return also skips the done message
    // to the GUI.
    if (!CNKObj.getInitialLibrariesLoaded())
      {
      printlnError("Serious error: " + CNKObj.getInitialLibrariesStatus());
      return;
      }

    // Determine all plans (consecutive blocks of nodes we'll execute)
    initMaxTotalDCFBytes();
    // Viewer files are closed so execution can rewrite or delete data cache files.
    closeDataViewerFiles();
    int numberNodesToExecute = 0;
    int numberNodesExecuted = 0;
    List unexecutedNodes = null;
    List runToNodes = initRunToNodes;
    Vector unrunnableNodes;
    // Copied, so removing executed nodes never changes the caller's list.
    if (initUnrunnableNodes == null)
      unrunnableNodes = new Vector();
    else
      unrunnableNodes = new Vector(initUnrunnableNodes); // copy
    long beforeTotal = System.currentTimeMillis();

    // Execute first plan, the one we're told to execute
    SubgraphPlan plan = createExecutePlanCatchingExceptions(runToNodes);
    // A null plan leaves both counts at zero, which is reported as no nodes ready.
    if (plan != null)
      {
      numberNodesToExecute = plan.getNumberNodesToBeExecuted();
      numberNodesExecuted = plan.getNumberNodesExecuted();
      unexecutedNodes = plan.getUnexecutedNodes();
    
      // Execute plans for any nodes that have been cleared to run since last plan
      while (numberNodesExecuted > 0 && unrunnableNodes.size() > 0 && !isInterruptRequested())
        {
        // See if any of the unrunnable nodes can now be run
        Vector possibleNodes = new Vector();
        for (int i = 0; i < unrunnableNodes.size(); i++)
          {
          String nodeID = (String)unrunnableNodes.get(i); 
          // The application decides runnability by answering "runNetworkIsNodeRunnable"; only a
          // Boolean true counts.
          Object ok = EngineMessageHandler.sendMessageToApp("runNetworkIsNodeRunnable", new String[] {nodeID});
          if (ok != null && (ok instanceof Boolean) && ((Boolean)ok).booleanValue())
            possibleNodes.add(nodeID);
          }
        if (possibleNodes.size() < 1) // can't run anything
          break;

        // Autorun those nodes
        SubgraphPlan possiblePlan = createExecutePlanCatchingExceptions(possibleNodes);
        if (possiblePlan == null)
          break;
        List possibleExecuted = possiblePlan.getExecutedNodes();
        // Only nodes that actually ran are added to both totals. Example: a first plan with 3 to
        // execute and 2 executed, then a follow-up plan running 1 node, gives 4 and 3, reported as
        // 1 not executed.
        numberNodesToExecute += possibleExecuted.size();
        numberNodesExecuted += possibleExecuted.size();
        if (possibleExecuted.size() < 1) // couldn't run any nodes
          break;
        unrunnableNodes = new Vector(unrunnableNodes); // copy
        // Nodes that ran leave the list; the rest are reported as unrunnable at the end.
        unrunnableNodes.removeAll(possibleExecuted);
        }
      }

    //--- Report reason(s) for termination
    if (isInterruptRequested())
      printlnError("  << interrupt >>");

    //--- Execution complete, finish & report results
    long afterTotal = System.currentTimeMillis();
    long execTimeMsecs = afterTotal - beforeTotal;
    printlnInformation(MinerApp.getText("MinerFrame_info_execute_end_time") + " " + m_localDataFormat.format(new Date()));
    // Zero means no node needed or could start execution.
    if (numberNodesToExecute < 1) // nothing to do, no input
      printlnWarning(MinerApp.getText("MinerFrame_warn_no_nodes_ready"));
    else
      {
      // Report total time and data usage
      printlnInformation(MinerApp.getText("MinerFrame_info_execute_total_time") + getNiceTimeString(execTimeMsecs) + ", " + getDCFByteString());
      printlnInformation("   " + m_totalErrorsPrinted + " error(s), " + m_totalWarningsPrinted + " warning(s)");
      }

    // Report How many nodes were executed
    if (numberNodesExecuted > 0) // at least one worked
      {
      printlnInformation("   " + numberNodesExecuted + " " + MinerApp.getText("MinerFrame_info_execute_success"));
      }
    if (numberNodesToExecute > numberNodesExecuted) // at least one non-completed
      {
      printlnInformation("   " + (numberNodesToExecute - numberNodesExecuted) + " " + MinerApp.getText("MinerFrame_info_not_execute_dueto_error") + (isInterruptRequested() ? (" " + MinerApp.getText("MinerFrame_info_not_execute_dueto_interrrupt")) : ""));
      // Only the first plan's unexecuted nodes are listed, sorted by ID.
      if (unexecutedNodes != null)
        {
        Vector badNodes = new Vector(unexecutedNodes);
        Collections.sort(badNodes);
        for (int i = 0; i < badNodes.size(); i++)
          {
          String msg = "        " + getNodeName((String)(badNodes.get(i)));
          // Interactive sessions send the node list to debug output; batch runs print it as
          // information.
          if (MinerApp.isInteractive())
            printlnDebug(msg);
          else
            printlnInformation(msg);
          }
        }
      }
    if (unrunnableNodes.size() > 0)
      {
      printlnInformation("   " + unrunnableNodes.size() + " " + MinerApp.getText("MinerFrame_info_not_execute_dueto_unset"));
      Vector badNodes = new Vector(unrunnableNodes);
      Collections.sort(badNodes);
      for (int i = 0; i < badNodes.size(); i++)
        {
        String msg = "        " + getNodeName((String)(badNodes.get(i)));
        if (MinerApp.isInteractive())
          printlnDebug(msg);
        else
          printlnInformation(msg);
        }
      }

    printlnInformation("");
    // Disk space is checked again after the run has written its files.
    checkDiskSpace();

    // Tell the GUI anything it needs to do now
    EngineMessageHandler.sendMessageToGui(getWorksheetID(), null, isInterruptRequested() ? "runNetworkInterrupted" : "runNetworkDone", null);

    // Wrap up
    clearPhaseNodes();
    }

  // Calls "runNetwork", handling any exceptions
  private void runNetworkWithNoExceptions(List runToNodes, List unrunnableNodes)
    {
    // Lets runNetwork be called from the RunThread and from runToHereInThisThread without any
    // exception or error escaping.
    try
      {
      runNetwork(runToNodes, unrunnableNodes);
      }
    catch (Exception ex)
      {
      printlnError("Uncaught exception while executing network: " + ex);
      ex.printStackTrace();
      }
    catch (OutOfMemoryError ex)
      {
      printlnError("Out of memory while executing network.");
      ex.printStackTrace();
      }
    catch (Error ex)
      {
      printlnError("Serious error while executing network: " + ex);
      ex.printStackTrace();
      }
    }

  // Generates a data cache file byte usage report
  private String getDCFByteString()
    {
    // Example: 12,000 bytes now and a 40,000-byte peak give "data cache size=12KB; max=40KB". When
    // the two formatted strings are equal, the max is omitted.
    String totalString = getNiceBytesString(m_totalDCFBytes);
    String maxString = getNiceBytesString(m_maxTotalDCFBytes);

    String sizeMsg = totalString;
    if (!totalString.equals(maxString))
      sizeMsg += ("; max=" + maxString);

    return "data cache size=" + sizeMsg;
    }

  // Generates byte usage string, e.g. "99 bytes", "999KB" or "9.9MB"
  private String getNiceBytesString(long bytes)
    {
    // Examples: 999 gives "999 bytes"; 12,345 gives "12KB" by integer division; 5,340,000 gives
    // "5.3MB" with one decimal; 250,000,000 gives "250MB" by integer division. m_longFormat adds
    // grouping separators.
    if (bytes < 1000)
      return bytes + " bytes";
    else if (bytes < 1000000)
      return m_longFormat.format(bytes / 1000) + "KB";
    else if (bytes < 100000000)
      return m_longFormat.format((bytes / 1000000.0)) + "MB";
    else
      return m_longFormat.format(bytes / 1000000) + "MB";
    }

  // Generates time usage string, e.g. "12.53 seconds"
  private String getNiceTimeString(long msecs)
    {
    // Below one second one decimal is kept, so 340 gives "0.3 seconds". Otherwise integer division
    // drops the fraction, so 12,530 gives "12 seconds".
    if (msecs < 1000)
      return m_longFormat.format(msecs / 1000.0) + " seconds";
    else
      return m_longFormat.format(msecs / 1000) + " seconds";
    }

  // Runs a data cache proc for a node, returns true on success. Throws exception
  private boolean executeDataCacheProc(String nodeID) throws Exception
    {
    // Runs a node that processes its data cache files itself. It counts input bytes, resets and
    // recalculates output metadata, and calls node.executeDataCacheProc. It then checks each
    // output file and computes missing summaries. Finally it sets both flags of every output to
    // the single result and counts or deletes the files.
    EngineNode node = getNode(nodeID);
    ++m_statDataCacheProcs;

    // Track input bytes
    for (int inputNum = 0; inputNum < getNumInputs(nodeID); inputNum++)
      {
      long bytes = getFileBytes(getInputDataCacheFileName(nodeID, inputNum));
      m_statInputBytes += bytes;
      }

    // Reset metadata for each output; the getOutputMetaData call makes a fresh metadata object available before the run.
    long saveTotalDCFBytes = m_totalDCFBytes;
    for (int outputNum = 0; outputNum < getNumOutputs(nodeID); outputNum++)
      {
      setOutputMetaData(nodeID, outputNum, null);
      getOutputMetaData(nodeID, outputNum);
      }

    // Execute proc
    int numErrorsBefore = m_totalErrorsPrinted;
    boolean ok = node.executeDataCacheProc();
    node.resetProgressIndicator();
    // An interrupt returns false at once, without updating flags or deleting output files.
    if (isInterruptRequested()) // was interrupted? run was cancelled by user
      return false;
    if (!ok && numErrorsBefore == m_totalErrorsPrinted) // make sure something printed if unknown error
      printlnError(getNodeName(nodeID) + ": unknown error");

    // Init byte counting, set/init summary information
    m_totalDCFBytes = saveTotalDCFBytes;
    // m_totalDCFBytes has just been put back to its value before the run. The loop stops at the
    // first missing output file or failed summary, leaving ok false.
    for (int outputNum = 0; outputNum < getNumOutputs(nodeID) && ok; outputNum++)
      {
      // See if DCF file exists at all
      String outDCF = getOutputDataCacheFileName(nodeID, outputNum);
      boolean dcfFileExists = (new File(outDCF)).exists();
      if (!dcfFileExists)
        {
        ok = false;
        printlnError(getNodeName(nodeID) + ": expected data cache proc output file doesn't exist:" + outDCF);
        break;
        }

      // Have we set summary for this output?
      boolean hasSummary = node.isDataCacheProcOutputMetaDataComplete(outputNum);

      // If we don't have summary yet, calculate it
      if (!hasSummary)
        {
        // A node that did not complete its metadata gets it by scanning the file with
        // updateOutputDCFSummary.
        ok = updateOutputDCFSummary(nodeID, outputNum);
        if (!ok)
          printlnError(getNodeName(nodeID) + ": error calculating summary info for data cache proc output file " + outDCF);
        }
      }

    // Update DCF map
    for (int outputNum = 0; outputNum < getNumOutputs(nodeID); outputNum++)
      {
      // One result covers all outputs: if any output failed, none keeps its data cache or summary.
      setHasOutputDCF(nodeID, outputNum, ok);
      setHasOutputSummary(nodeID, outputNum, ok);
      String outDCF = getOutputDataCacheFileName(nodeID, outputNum);
      if (ok)
        {
        addDCFBytes(outDCF);
        m_statOutputBytes += getFileBytes(outDCF);
        }
      else // not ok, nuke this file
        {
        boolean dcfFileExists = (new File(outDCF)).exists();
        if (dcfFileExists) // nuke the file
          {
          // Raises the high-water mark by the file's size without changing the total, just before
          // the file is deleted.
          addRemoveDCFBytes(outDCF); // we believe it had certain size
          deleteFile(outDCF);
          deleteFile(getOutputDataBlobFileName(nodeID, outputNum));
          }
        }
      }

    return ok;
    }

  // Scan a DCF file and update DCF info for a single output of a node.  Only works for non-dynamic buffers.
  // If result is true the file was scanned and the meta data was updated.
  // Throws exception.
  private boolean updateOutputDCFSummary(String nodeID, int outputNum) throws Exception
    {
    // Get output meta data and name, determine how many rows we can read at once
    XTMetaData md = getOutputMetaData(nodeID, outputNum);
    // Rebuilds an output's summary by reading its .dcf through a CNKProcCount in chunks. The chunk
    // size comes from limitRowsPerChunk and is at least one row. Example: 200 bytes per row,
    // 10,000 rows per block and a 10 MB limit give 2,000,000 bytes, within the limit, so 10,000
    // rows.
    String cacheFile = getOutputDataCacheFileName(nodeID, outputNum);
    int bytesPerRow = DataCacheRowBuf.getDCFBytesPerRow(md);
    int summaryRowsPerChunk = limitRowsPerChunk(nodeID, bytesPerRow);
    if (summaryRowsPerChunk < 1)
      summaryRowsPerChunk = 1;
    printlnDebug("updating output DCF summary for node=" + getNodeName(nodeID) + ", output=" + outputNum + ", data cache=" + cacheFile);
    printlnDebug("    DCF summary buf: " + summaryRowsPerChunk + " rows, " + md.getNumColumns() + " cols, " + (summaryRowsPerChunk * bytesPerRow) + " bytes");

    // Create input buf
    CNKBackingFileBuf buf = new CNKBackingFileBuf();
    buf.createCheck();
    buf.setNumRows(summaryRowsPerChunk);
    setBufColumnDescription(buf, md, getMaxCategoricalLevels());
    buf.setFileName(cacheFile);
    buf.setBackingFileRows(md.getNumRows());

    // Create and init proc
    CNKProcCount proc = new CNKProcCount();
    proc.setNumRows(summaryRowsPerChunk);
    proc.setInbuf(buf);
    // The whole file's bytes are counted before it is known whether the scan succeeds.
    m_statOutputSummaryBytes += md.getNumRows() * bytesPerRow;

    // Create, init and execute pipeline
    CNKPipeline pip = new CNKPipeline();
    pip.add(proc);
    pip.add(buf);
    pip.init();
    boolean ok = true;
    while (pip.anyProcReady())
      {
      // An interrupt or a failed step ends the scan with ok false, and the metadata is then left
      // as it was.
      if (isInterruptRequested())
        {
        ok = false;
        break;
        }

      try
        {
        pip.execute(1);
        }
      catch (Exception ex)
        {
        ex.printStackTrace();
        ok = false;
        break;
        }
      }
    if (anyPipelineProblems(pip))
      {
      printlnError(getNodeName(nodeID) + ": problem scanning output DCF");
      ok = false;
      }

    // The file was written by a data cache proc, so the metadata is updated without treating the
    // buffer as dynamic.
    if (ok)
      updateMetaDataFromBuf(nodeID, outputNum, buf, proc, false); // never a dynamic buffer

    // Delete buf, free up all memory
    pip.destroyPipeline(true);

    return ok;
    }

  // Returns true if S-PLUS is licensed
  public boolean isSplusLicensed()
    {
    return MinerApp.isSplusLicensed();
    }

  // Returns true if Production Edition
  public boolean isProductionEdition()
    {
    // Always true in this code.
    return true;
    }

  // Creates and executes a specific CNKProc for a node, runs synchronously, returns when done. Return value indicates success. 
  public boolean executeCNKProc(String nodeID) throws Exception
    {
    // Creates the proc, populates input metadata, run, delete proc
    EngineNode node = getNode(nodeID);
    // Full lifecycle of one standalone proc: create it, reject S-PLUS procs when S-PLUS is
    // unavailable outside BDL, set properties, run it with inputs from the node's links, then
    // clear the callback and let the node delete the proc.
    CNKProc proc = node.procCreate();
    if (proc == null)
      throw new Exception("no proc defined");
    proc.createCheck();
    if (!isSplusLicensed() && !MinerApp.isInBDL() && (proc instanceof CNKProcSplusTransform))
      throw new Exception("S-PLUS Library not installed.  Cannot execute component.");
    node.procSetProperties(proc);
    boolean ok = executeCNKProc(nodeID, proc);
    printDebug("destroying proc...");
    System.out.flush();
    proc.setCallback(null);
    node.procDelete(proc);
    printlnDebug("done");
    System.out.flush();
    return ok;
    }

  // This version takes its input buffers from the node's linked inputs
  public boolean executeCNKProc(String nodeID, CNKProc proc) throws Exception
    {
    EngineNode node = getNode(nodeID);
    // The input count comes from the EngineNode, not from NodeInfo.
    int numInputs = node.getNumInputs();
    int maxLevels = getMaxCategoricalLevels();

    // Initialize input buffers
    CNKBackingFileBuf[] inBufs = new CNKBackingFileBuf[numInputs];
    for (int i = 0; i < numInputs; i++)
      {
      // Check to make sure we have required input info -- input meta data, input file name
      XTMetaData upMD = getInputMetaData(nodeID, i);
      String inputFile = getInputDataCacheFileName(nodeID, i);
      // An unconnected input throws before any pipeline is built.
      if (inputFile == null)
        throw new Exception("unlinked input " + i + " for node " + nodeID);

      // Init input buffer
      CNKBackingFileBuf buf = new CNKBackingFileBuf();
      buf.createCheck();
      setBufColumnDescription(buf, upMD, maxLevels);
      printlnDebug("node=" + getNodeName(nodeID) + ", input=" + i + ", data cache=" + inputFile + ", rows=" + upMD.getNumRows());
      buf.setFileName(inputFile);
      buf.setBlobFileName(getInputDataBlobFileName(nodeID, i));
      // Input buffers read existing files, so their row count is the upstream metadata's row
      // count.
      buf.setBackingFileRows(upMD.getNumRows());
      inBufs[i] = buf;
      }

    // normal execution
    return executeCNKProcBase(nodeID, proc, inBufs, true);
    }

  // This version takes input buffers from the given arrays of data cache file names and meta data
  public boolean executeCNKProc(String nodeID, CNKProc proc, String[] inBufDCFArray, XTMetaData[] inBufMDArray) throws Exception
    {
    // Get num input buffers
    EngineNode node = getNode(nodeID);
    int numInputs = node.getNumInputs();
    int maxLevels = getMaxCategoricalLevels();

    // Initialize input buffers
    CNKBackingFileBuf[] inBufs = new CNKBackingFileBuf[numInputs];
    // Both arrays must match the node's input count exactly; a null entry in either throws below.
    if (inBufDCFArray == null || inBufDCFArray.length != numInputs || inBufMDArray == null || inBufMDArray.length != numInputs)
      throw new Exception("bad arguments to executeCNKProc for node " + nodeID);
    for (int i = 0; i < numInputs; i++)
      {
      // Check to make sure we have required input info -- input meta data, input file name
      XTMetaData upMD = inBufMDArray[i];
      String inputFile = inBufDCFArray[i];
      if (inputFile == null || upMD == null)
        throw new Exception("unlinked input " + i + " for node " + nodeID);

      // Init input buffer
      CNKBackingFileBuf buf = new CNKBackingFileBuf();
      buf.createCheck();
      setBufColumnDescription(buf, upMD, maxLevels);
      printlnDebug("node=" + getNodeName(nodeID) + ", input=" + i + ", data cache=" + inputFile + ", rows=" + upMD.getNumRows());
      buf.setFileName(inputFile);
      buf.setBlobFileName(getInputDataBlobFileName(nodeID, i));
      buf.setBackingFileRows(upMD.getNumRows());
      inBufs[i] = buf;
      }

    // normal execution
    return executeCNKProcBase(nodeID, proc, inBufs, true);
    }

  // Creates the output buffers and executes the proc on the given input buffers.
  public boolean executeCNKProcBase(String nodeID, CNKProc proc, CNKBackingFileBuf[] inBufs, boolean bValidate) throws Exception
    {
    // Validate arguments
    if (bValidate)
      {
      // Checked only when bValidate is true.
      if (inBufs.length != getNode(nodeID).getNumInputs())
        throw new Exception("Internal error: input buffers error for node " + nodeID);
      }

    // Get num output buffers
    EngineNode node = getNode(nodeID);
    int numOutputs = node.getNumOutputs();
    int maxLevels = getMaxCategoricalLevels();

    // Initialize output buffers, allocate meta data
    CNKBackingFileBuf[] outBufs = new CNKBackingFileBuf[numOutputs];
    // Each output is file-backed at the node's .dcf and .dbf names and starts with zero rows. Its
    // columns come from getOutputMetaData, which may calculate them.
    for (int i = 0; i < numOutputs; i++)
      {
      // Init output buffer
      CNKBackingFileBuf buf = new CNKBackingFileBuf();
      buf.createCheck();
      String outputFile = getOutputDataCacheFileName(nodeID, i);
      printlnDebug("node=" + getNodeName(nodeID) + ", output=" + i + ", data cache=" + outputFile);
      buf.setFileName(outputFile);
      buf.setBlobFileName(getOutputDataBlobFileName(nodeID, i));
      buf.setBackingFileRows(0);
      setBufColumnDescription(buf, getOutputMetaData(nodeID, i), maxLevels);
      outBufs[i] = buf;
      }

    // -1 asks the six-argument version to derive rows per chunk, and true asks it to gather output
    // statistics and manage the data cache files.
    return executeCNKProcBase(nodeID, proc, inBufs, outBufs, -1, true);
    }
    /**
     * Static counters shared across managers; see getStats.
     */
    public static long m_statPipelines = 0, m_statErrors = 0, m_statNodes = 0, m_statProcBlocks = 0;

    /**
     * Builds one pipeline: the proc, each input buffer, and each output buffer followed by its
     * CNKProcCount when outputStats is set. It steps the pipeline to completion or interrupt,
     * prints messages and progress, extracts results and updates metadata from the counts. It then
     * destroys everything and, with outputStats, keeps or deletes the output files. Returns true
     * only when every stage succeeded.
     */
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

        // Row count of the first input, used as the progress total when the node gives no
        // estimate; -1 when there are no inputs.
        long firstInputNumRows = -1;
        if (numInputs > 0) {
            firstInputNumRows = inBufs[0].getBackingFileRows();
        }

        CNKProcCount[] outSummaryProcs = null;
        // A CNKProcCount per output reads the same buffer while it is written, so summary
        // statistics are gathered in the same pass.
        if (outputStats) {
            outSummaryProcs = new CNKProcCount[numOutputs];
            for (int i = 0; i < numOutputs; i++) {
                outSummaryProcs[i] = new CNKProcCount();
                outSummaryProcs[i].createCheck();
                outSummaryProcs[i].setNumRows(0);
            }
        }

        // Rows per chunk come from the total bytes per row over all buffers. Example: inputs of
        // 120 and 80 bytes and an output of 200 give 400 bytes per row.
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

        // Each buffer gets the worksheet's string converter before it is attached.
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
            inBufs[i].setNumRows(inBufs[i].getMinRowsToAvoidDeadlock());
        }

        for (int i = 0; i < numOutputs; i++) {
            outBufs[i].setNumRows(outBufs[i].getMinRowsToAvoidDeadlock());
        }

        // Buffer sizes must already be set when init runs.
        pip.init();

        int numTicksPrinted = 0;

        // A negative estimate falls back to the first input's rows.
        long progressTotalRows = node.procGetEstimatedNumRows(proc);
        if (progressTotalRows < 0) {
            progressTotalRows = firstInputNumRows;
        }

        // Resets the printed-message counter so only this run's messages are printed.
        initNodeMessages(nodeID);

        // The current status text is saved so it can be restored after progress updates change it.
        String baseText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);

        while (pip.anyProcReady()) {

            if (m_interruptRequested) {
                ok = false;
                break;
            }

            try {
                // The pipeline runs one step at a time so interrupts, messages and progress are
                // checked between steps. An exception marks failure, but pending messages are
                // still printed before the loop breaks.
                pip.execute(1);
            } catch (Exception ex) {
                ex.printStackTrace();
                ok = false;
            }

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

            // Example: 2,500 of 10,000 rows gives 25. A total below one gives 0 instead of
            // dividing by zero.
            int percentDone = (progressTotalRows < 1) ? 0 : (int) (100.0 * progressRowsDone / progressTotalRows);
            node.updateProgressIndicator(percentDone, exeDone, baseText, this);

            // Storage is sampled at most every 30 seconds.
            if (newStatusTime - lastStorageTime > 30000) {
                updateStorageInfo();
                lastStorageTime = System.currentTimeMillis();
            }
        }

        EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{baseText});
        node.resetProgressIndicator();

        printPipeline(pip);

        m_statPipelines++;
        // Any proc that is not done counts as a problem, so an interrupted run also ends with ok
        // false here.
        boolean weHavePipelineProblems = anyPipelineProblems(pip);

        if (weHavePipelineProblems) {
            ok = false;
            m_statErrors++;
        }

        // "unfinished proc" is printed only when nothing else explains the failure: no interrupt,
        // no proc error, and the proc is not done.
        if (weHavePipelineProblems && !isInterruptRequested() && !proc.hasError() && !proc.done()) {
            printlnError(getNodeName(nodeID) + ": unfinished proc");
        }

        try {
            // Statistics only; a failure to read the count is ignored.
            m_statProcBlocks += proc.getExecuteCount();
        }
        catch (Exception e) {

        }

        if (ok) {
            try {
                // Results are taken only from a successful run; a failure here fails the whole
                // call.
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

        // The pipeline is torn down with false. The buffers and summary procs are destroyed one by
        // one below, after their errors and file sizes are read.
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

        // With outputStats, output files are kept and counted on success, or deleted on failure
        // with both flags cleared; without it, the caller handles the files.
        if (outputStats) {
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

    /**
     * Caps a chunk so that rows times bytes per row stays within getMaxBufferMB times 1,000,000
     * bytes, with at least one row. Example: 10,000 rows, 2,000 bytes per row and 10 MB give
     * 20,000,000, over the 10,000,000 limit, so 5,000 rows. A zero or negative row size is taken
     * as 1,000 bytes; a row setting below one is returned unchanged.
     */
    public int limitRowsPerChunk(String nodeID, int bytesPerRow) {

        int rowsPerChunk = getMaxRowsPerBlock(nodeID);
        long maxBufBytes = ((long) getMaxBufferMB()) * 1000000;
        long totalBytesPerRow = bytesPerRow > 0 ? bytesPerRow : 1000;

        long estimatedBufBytes = rowsPerChunk * totalBytesPerRow;

        if (rowsPerChunk >= 1 && estimatedBufBytes > maxBufBytes) {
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
        // Worksheet-wide setting from WorksheetPropertiesManager; nodes cannot override it here.
        int val = getWorksheetPropertiesManager().getMaxMBPerBlock();
        return val;
    }

    private void printBufferErrors(CNKBuf buf) {

        // Only messages of error severity are printed, and only from a buffer that reports an
        // error.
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
        // Verbose dump of the pipeline and of each proc and buffer, numbered p0, p1, b0 and so on.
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
     * Also counts a proc that is merely not done, so stopped and interrupted pipelines count as
     * problems.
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
        // Returns the requested nodes plus every upstream node that must run, upstream first. A
        // valid node whose outputs all have data cache files ends the walk, since its files can be
        // read instead.
        return getSortedUpstreamNodes(runToNodes, false);
    }

    public List getSortedRunNodesFromVector(Vector runToNodes)
            throws Exception {
        return getSortedRunNodes(runToNodes);
    }

    /**
     * In a correct order every upstream node comes before its reader, so an upstream node found at
     * a later index marks a cycle. Example: [A, B] where A reads from B returns A. Upstream nodes
     * outside the list give index -1 and are ignored.
     */
    private String getCycleNode(List execNodes) {
        for (int i = 0; i < execNodes.size(); i++) {
            String nodeID = (String) execNodes.get(i);
            int nodeInputs = getNumInputs(nodeID);
            for (int input = 0; input < nodeInputs; input++) {
                String upNode = getUpstreamNode(nodeID, input);
                if (execNodes.indexOf(upNode) > i) {
                    return nodeID;
                }
            }
        }

        return null;
    }

    public List getSortedValidNodes() {
        // All nodes, valid ones included, then filtered.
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
        // Unordered; follows the hash order of the node table.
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
        // collectValid true keeps walking through valid nodes, so every node appears.
        List sortedAllNodes = getSortedUpstreamNodes(getEngineNodes(), true);
        return sortedAllNodes;
    }

    /**
     * Depth-first post-order over upstream links: each node is appended after its execute-after
     * node and its inputs. Example: C reads B and B reads A; starting from C gives [A, B, C].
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
        if (processedNodes.contains(nodeID)) {
            return;
        }
        // Marked on entry, so cycles and nodes shared by several readers are visited once.
        processedNodes.add(nodeID);

        // A pruned node stays marked as processed and never joins the list, even when reached from
        // another path.
        if (!collectValid && getNodeValid(nodeID) && hasAllOutputDCF(nodeID)) {
            return;
        }

        NodeInfo info = getNodeInfo(nodeID);
        int numInputs = getNumInputs(nodeID);

        // A node without inputs still waits for its execute-after node. A node with inputs visits
        // it before input 0, and the processed set prevents a second visit.
        if (numInputs == 0 &&
                info != null && info.m_executeAfter != null &&
                getNodeInfo(info.m_executeAfter) != null) {
            getSortedUpstreamNodesAddNode(sortedNodes, processedNodes, info.m_executeAfter, collectValid);
        }

        for (int input = 0; input < numInputs; input++) {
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

        // Appended after everything it depends on.
        sortedNodes.add(nodeID);
    }

    public int getMaxRowsPerBlock(String nodeID) {
        // A node's "rowsToChunk" property overrides the worksheet value.
        int val = getWorksheetPropertiesManager().getMaxRowsPerBlock();
        XTProps nodeProps = getNodeProperties(nodeID);

        if (nodeProps != null) {
            val = nodeProps.getInt("rowsToChunk", val);
        }

        return val;
    }

    /**
     * Node property "useCache": "global" or absent uses the worksheet setting, "yes" or "useCache"
     * means true, "no" means false, and anything else falls back to the worksheet setting.
     */
    public boolean getUseCache(String nodeID) {
        boolean globalVal = getWorksheetPropertiesManager().getUseCache();

        String cachingPropName = "useCache";
        String globalCacheString = "global";
        String cacheString = globalCacheString;

        XTProps nodeProps = getNodeProperties(nodeID);
        if (nodeProps != null) {
            cacheString = nodeProps.getValue(cachingPropName, globalCacheString);
        }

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
        // Null for unknown nodes.
        return info == null ? null : info.getUpstreamLink(inputNum);
    }

    protected String getUpstreamNode(String nodeID, int inputNum) {
        XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
        return link == null ? null : link.getFromNodeID();
    }

    protected void setNodeValid(String nodeID, boolean val) {
        NodeInfo info = getNodeInfo(nodeID);
        if (info != null) {
            // Unknown IDs are ignored.
            info.m_valid = val;
        }
    }

    private boolean getNodeValid(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);
        return info == null ? false : info.m_valid;
    }

    public String getInputNodeName(String nodeID, int inputNum) {
        String upNodeID = getUpstreamNode(nodeID, inputNum);
        // An unconnected input gives an empty name rather than null.
        return upNodeID == null ? "" : getNodeName(upNodeID);
    }

    public String getInputNodeID(String nodeID, int inputNum) {
        return getUpstreamNode(nodeID, inputNum);
    }

    public boolean hasInputNode(String nodeID, int inputNum) {
        String upNodeID = getUpstreamNode(nodeID, inputNum);
        return upNodeID != null;
    }

    /**
     * Newlines are removed, and " (<id>)" is appended unless already present. Example: name
     * "Filter" with ID n4 gives "Filter (n4)"; an unknown ID n9 gives "node-without-info (n9)".
     */
    public String getNodeName(String nodeID) {
        NodeInfo info = getNodeInfo(nodeID);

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
     * Example: "{Filter (n4);Sort (n5)}"; null gives "{}".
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

    /**
     * Copies metadata column descriptions into a buffer. Kinds are tested in the order
     * categorical, string, blob, date-time, with "double" for anything else. Factor columns
     * receive their known levels, strings their width and blobs their class name. maxLevels
     * becomes the default limit for automatically added levels.
     */
    public static void setBufColumnDescription(CNKBuf buf, XTMetaData md, int maxLevels)
            throws
            Exception {
        int numColumns = md.getNumColumns();
        List columnNames = md.getColumnNames();

        buf.setNumColumns(numColumns);
        buf.setDefaultMaxAutoLevels(maxLevels);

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
        // Dynamic outputs have their metadata rebuilt from the buffer rather than compared against
        // it.
        boolean isDynamicBuf = getNode(nodeID).hasDynamicOutputs();
        updateMetaDataFromBuf(nodeID, outputNum, buf, countProc, isDynamicBuf);
    }

    /**
     * Equal when both are null, or when both are non-null and equal.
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


    // rebuilds the output metadata of a node from the columns (and counts) of its buffer,
    // warning about columns whose names, types or level counts do not match
    private void updateMetaDataFromBuf(String nodeID, int outputNum, CNKBuf buf, CNKProcCount countProc,
                                       boolean isDynamicBuf) throws Exception {
        // Works on a clone, so the stored metadata changes only at the final setOutputMetaData
        // call.
        XTMetaData oldMD = getOutputMetaData(nodeID, outputNum);
        XTMetaData md = (XTMetaData) oldMD.clone();
        int numColumns = buf.getNumColumns();
        String columnsWithBadNamesOrTypes = "";
        if (isDynamicBuf) {
            // Dynamic outputs start from empty metadata built from the buffer's columns. Factor
            // columns get no levels here; the level pass below fills them. The node may then
            // adjust the result through procModifyDynamicOutputsMetaData.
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
            getNode(nodeID).procModifyDynamicOutputsMetaData(buf.getWriter(0), outputNum, md);
        }
        else {
            // Non-dynamic outputs keep the existing metadata. Each buffer column is checked by
            // position for the same name and a matching type, with blob class names compared too.
            for (int colNum = 0; colNum < numColumns; colNum++) {
                String colName = buf.getColumnName(colNum);
                String colType = buf.getColumnType(colNum);
                boolean nameEqual = colName.equals(md.ordinalToName(colNum));
                boolean typeEqual = (colType.equals("factor") && md.isCategoricalColumn(colNum))
                    || (colType.equals("double") && md.isContinuousColumn(colNum))
                    || (colType.equals("string") && md.isStringColumn(colNum))
                    || (colType.equals("blob") && md.isBlobColumn(colNum)
                        && nullCognizantCompare(buf.getColumnBlobClassName(colNum),
                                                md.getBlobDataFieldClassName(colNum)))
                    || (colType.equals("timeDate") && md.isDateTimeColumn(colNum));
                // The list grows until it reaches 100 characters; the name that crosses that
                // length is still added, and later ones are left out.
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
            // Levels come from the buffer. Counts are placed by each counted level's integer code;
            // codes outside the level array are dropped, and uncounted levels stay 0. Example:
            // levels [a, b, c] with counts for code 0 = 3 and code 2 = 7 give 3, 0, 7.
            if (md.isCategoricalColumn(colNum) && buf.getColumnType(colNum).equals("factor")) {
                String[] levelStrings = buf.getColumnLevelStrings(colNum);
                md.setCategoricalLevels(colName, levelStrings);
                long[] levelCounts = new long[levelStrings.length];
                for (int i = 0; i < levelCounts.length; i++)
                    levelCounts[i] = 0L;
                if (countProc != null) {
                    int countProcLevels = countProc.getColumnNumLevels(colNum);
                    for (int levelNum = 0; levelNum < countProcLevels; levelNum++) {
                        long levelCount = countProc.getColumnLevelCount(colNum, levelNum);
                        int levelInt = countProc.getColumnLevelInt(colNum, levelNum);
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
            // Only when a count proc ran are row totals, numeric summaries and per-column OK and
            // NA counts replaced.
            long numRows = buf.getTotalNumRows();
            md.setNumRows(numRows);
            String columnsWithBadLevelsCounts = "";
            String columnsWithZeroLevelsCounts = "";
            for (int colNum = 0; colNum < numColumns; colNum++) {
                String colName = buf.getColumnName(colNum);
                md.replaceNumericInfo(colName, countProc.getColumnMean(colNum), countProc.getColumnMin(colNum),
                                      countProc.getColumnMax(colNum), countProc.getColumnStdDev(colNum),
                                      Double.NaN, Double.NaN);
                long totalOK = countProc.getColumnCountOK(colNum);
                long totalNA = countProc.getColumnCountNA(colNum);
                md.appendCounts(colName, totalOK, totalNA);
                // A factor column is consistent when its level counts sum to its OK count, OK plus
                // NA equals the row count, and both totals match the count proc. Example: 100 rows
                // with 95 OK, 5 NA and levels summing to 95 pass.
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
                        try {
                            // An unparseable level count counts as 0, which also marks the column
                            // as having a zero level count.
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
        // Reports categorical columns holding a null or empty level name, one entry per column.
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
                        break;
                    }
                }
            }
        }
        if (columnsWithNullLevels.length() > 0)
            printlnWarning(getNodeName(nodeID) + ": output " + (outputNum + 1) + "columns with empty levels: "
                           + columnsWithNullLevels);

        // Marks the output dirty so the next saveEngineState writes its .mdf file.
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


    /**
     * Returns null if the XTMetaData constructor throws.
     */
    private XTMetaData createEmptyXTMetaData() {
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
        // saveGuiNetwork calls this before the working chapter check and every per-node setting
        // lookup.
        m_worksheetPropertiesManager.setWorksheetProperties(val);
    }



    public void storeGuiGlobalOptions(XTProps val) {
        m_worksheetPropertiesManager.setGlobalProperties(val);
    }



    // -- file methods --

    public String getAbsolutePath(String origFilePath) {
        // Null or empty input is returned unchanged, and percent-sign parameters are substituted.
        // Relative paths are resolved against the default file directory when it is set. Otherwise
        // they resolve against the worksheet directory's parent, one level higher when that parent
        // equals MinerApp's temp directory as a string. Example: worksheet /home/u/proj/a.wsd and
        // "data.csv" give /home/u/proj/data.csv.
        if ((origFilePath == null) || (origFilePath.length() == 0))
            return origFilePath;
        
        String filePath= origFilePath;
        if (m_worksheetParameters != null && filePath.indexOf("%")>-1){
            filePath = substituteParaeters(filePath);
        }
        
        File file = new File(filePath); // try raw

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
        // Checks for a regular file after the same path resolution.
        return fl.exists() && fl.isFile();
    }



    public boolean doesDirectoryExist(String filename) {
        String filePath = getAbsolutePath(filename);
        File fl = new File(filePath);
        // Directory counterpart of doesFileExist.
        return fl.exists() && fl.isDirectory();
    }
    private WorksheetPropertiesManager m_worksheetPropertiesManager = new WorksheetPropertiesManager();
    /**
     * Maps phase node ID to EngineNode.Phase; isPhaseNode tests membership here, and
     * clearPhaseNodes empties the table after each run.
     */
    private Hashtable m_nodeIDToPhaseHash = new Hashtable();


    
    public XTProps getWorksheetParameters() {
        return m_worksheetParameters;
    }

    /**
     * Each top-level parameter name found in the string is replaced everywhere by its value. Names
     * are matched literally, so a parameter named "%DIR%" with value "/data" turns "%DIR%/a.csv"
     * into "/data/a.csv". Replacements follow the order of getSubProperties, so a substituted
     * value can be matched by a later name.
     */
    public String substituteParaeters(String possibleParam) {
        String string=possibleParam;
        if (m_worksheetParameters != null){
            Vector params = m_worksheetParameters.getSubProperties(new String[0]);
            for (int i=0; i < params.size(); i++) {
                String param = (String)params.get(i);
                int index = string.indexOf(param);
                if (index > -1) {
                    String paramVal = m_worksheetParameters.getValue(param, param );
                    string = string.replace(param, paramVal);
                }
            }
        }
        return string;
    }
    
    /**
     * One execution of a run request: chooses the nodes, decides which output buffers are written
     * to data cache files, and runs them node by node or subgraph by subgraph.
     */
    private class IncrementalExecutionPlan implements SubgraphPlan {
        List m_runToNodes = null; // Vector of String (nodeID)
        Set m_execNodes = null; // HashSet of String (nodeID)
        List m_orderedExecNodes = null; // Vector of String (nodeID)
        int m_nextExecNodeIndex = 0;

        /**
         * Outputs to be written to files. m_permBufs is the subset kept after the plan, and
         * m_outsideBufs the subset produced by nodes outside the plan; each set is contained in
         * the one before it.
         */
        Set m_dcfBufs = null; // HashSet of BufID
        Set m_permBufs = null; // HashSet of BufID
        Set m_outsideBufs = null; // HashSet of BufID
        /**
         * Nodes that failed or depend on a failed node; addBadNode also puts them in
         * m_processedNodes.
         */
        Set m_badNodes = null; // HashSet of String (nodeID)
        Set m_processedNodes = null; // HashSet of String (nodeID)

        /**
         * Subgraph being built or run; the pipeline methods read it instead of taking a parameter.
         */
        List m_subgraphExecNodes = null;
        CNKPipeline m_pip = null;
        /**
         * Output BufID to the buffer holding that output in the current pipeline.
         */
        Hashtable m_bufID2BufHash = null;
        /**
         * Link to the file buffer that reads an output produced outside the current subgraph.
         */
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
                // A requested node runs if it is invalid, or if it wants caching and lacks any
                // output file. Example: a valid node with useCache "yes" but a deleted .dcf runs
                // again.
                if (!isValid(nodeID) || (getUseCache(nodeID) && !hasAllOutputDCF(nodeID)))
                    m_runToNodes.add(nodeID);
            }
            printlnDebug("non-valid runTo nodes: " + getNodeName(m_runToNodes));

            // make ordered list of executable nodes
            // throws exception if there is a cycle
            m_orderedExecNodes = getSortedRunNodes(m_runToNodes);
            String cycleNode = getCycleNode(m_orderedExecNodes);
            // A cycle aborts the plan in the constructor, before anything runs.
            if (cycleNode != null)
                throw new Exception("cycle in network at " + getNodeName(cycleNode));
            printlnDebug("execNodes: " + getNodeName(m_orderedExecNodes));

            m_execNodes = new HashSet(m_orderedExecNodes);
        }


        // "runToNodes" are the requested nodes, "execNodes" the nodes to execute

        public boolean anyNodesToExecute() {
            return m_orderedExecNodes.size() > 0;
        }


        // returns number of nodes in "execNodes"
        public int getNumberNodesToBeExecuted() {
            return m_orderedExecNodes.size();
        }


        // return number of valid nodes in "execNodes"
        public int getNumberNodesExecuted() {
            // Counts nodes that are valid now, so it is meaningful only after execute.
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
            // Marks an output for a file; outputs already marked are not logged again.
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


        private void addPermDCF(BufID bi, String msg) {
            // Permanent files survive deleteUnneededDCFFiles; the output is also added to the
            // general file set.
            if (m_permBufs.contains(bi))
                return;
            m_dcfBufs.add(bi);
            m_permBufs.add(bi);
            printlnDebug("adding perm DCF " + bi + ": " + msg);
        }


        private void addOutsideDCF(BufID bi, String msg) {
            // Outputs of nodes outside the plan are read from existing files and never written or
            // deleted by the plan.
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



        /**
         * Three stages: prepare every node, mark outputs that must be files (outside sources and
         * inputs of multi-input nodes), then run one node or subgraph at a time until none is left
         * or an interrupt arrives. The sets used by the helper methods are created here, so those
         * helpers work only after execute starts.
         */
        public void execute() throws Exception {
            for (int i = 0; i < m_orderedExecNodes.size(); i++) {
                String nodeID = (String)m_orderedExecNodes.get(i);
                getNode(nodeID).closeDataViewerFiles(); // must close files so they are not locked
                // Every planned node drops its state, including nodes whose earlier results are
                // cached.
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
            
                // Only an execute-after node that is also in the plan counts as a dependency.
                String executeAfterNode = 
                    ((info.m_executeAfter == null) || !m_execNodes.contains(info.m_executeAfter))
                    ? null : info.m_executeAfter;
        
                // count inputs coming from nodes that are executed too
                int numInputsFromExecNodes = (executeAfterNode != null) ? 1 : 0;
                for (int inputNum = 0; inputNum < getNumInputs(nodeID); inputNum++) {
                    XMLTreeNetwork.Link upstreamLink = getUpstreamLink(nodeID, inputNum);
                    if (upstreamLink == null) {
                        // A missing input marks the node and its planned downstream nodes bad.
                        addBadNode(nodeID, "unconnected input " + inputNum);
                        break;
                    }

                    // An input from an executed node is counted unless its source is the
                    // execute-after node, which was already counted above.
                    if (m_execNodes.contains(upstreamLink.getFromNodeID())) {
                        // input comes from an upstream node that is executed too
                        if ((executeAfterNode == null) ||
                            !executeAfterNode.equals(upstreamLink.getFromNodeID()))
                            numInputsFromExecNodes++;
                    }
                    else {
                        // outside file - make permanent DCF
                        // errors if input buffer from outside file without DCF
                        BufID upBufID = new BufID(upstreamLink);
                        addOutsideDCF(upBufID, "input to " + getNodeName(nodeID));
                        // An outside source must already have its data cache file; otherwise the
                        // reader cannot run.
                        if (!hasOutputDCF(upBufID)) {
                            addBadNode(nodeID, "outside buf without DCF: " + upBufID);
                            break;
                        }
                    }
                } // for inputNums

                // necessary for multi-input assemblies
                if (numInputsFromExecNodes > 1) {
                    // Each input of a node fed by two or more planned nodes is cached to a file.
                    // Since extractSubgraphAddNode does not follow file outputs, such a node, for
                    // example a join of A and B, starts its own subgraph after both sources have
                    // run.
                    for (int inputNum = 0; inputNum < getNumInputs(nodeID); inputNum++) {
                        XMLTreeNetwork.Link upstreamLink = getUpstreamLink(nodeID, inputNum);
                        addDCF(new BufID(upstreamLink), "multi-inputs for node " + getNodeName(nodeID));
                    }
                }
            } // for nodeIDs


            // execute nodes one at a time until nothing is left or an interrupt is requested
            m_nextExecNodeIndex = 0;
            while (!isInterruptRequested()) {
                // The storage range is measured per executed step.
                initStorageInfo();
                updateStorageInfo();
                    
                long before = System.currentTimeMillis();
        
                // executed any node?
                boolean somethingExecuted = extractAndExecuteNext();
                if (!somethingExecuted)
                    break; // all finished
                    
                // Temp files with no remaining planned reader are deleted after each step.
                deleteUnneededDCFFiles();

                // State is saved after each step, so completed nodes stay valid if the run stops
                // later.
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
        } // nodes in current subgraph
        
        private boolean extractAndExecuteNext() {
            
            // first skip over all nodes in ordered list that have already been executed
            while (m_nextExecNodeIndex < m_orderedExecNodes.size() && m_processedNodes.contains(m_orderedExecNodes.get(m_nextExecNodeIndex))) {
                m_nextExecNodeIndex++;
            }
        
            // Nodes that ran earlier as part of a subgraph, or were marked bad, are skipped.
            if (m_nextExecNodeIndex >= m_orderedExecNodes.size())
                return false; // done with plan: no nodes left to extract
                
            String nodeID = (String)m_orderedExecNodes.get(m_nextExecNodeIndex++);
            
            // first check for special node types
            EngineNode node = getNode(nodeID);
            // Execution type 1 is a data cache proc and type 2 a multi-phase node; both run alone,
            // with every input and output marked as a file.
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
            
            // A standard node starts a subgraph made of itself and the downstream nodes it feeds
            // through memory buffers, run as one pipeline.
            executeSubgraphPipeline(subgraph);
            return true;
        }
        
        private List extractSubgraph(String nodeID) {
            List subgraph = new Vector();
            extractSubgraphAddNode(nodeID, subgraph);
            return subgraph;
        }
        
        /**
         * Adds a node, then, for each output not already going to a file, lets the planned,
         * unprocessed readers declare their input needs, which may turn the output into a file.
         * Only outputs still in memory are followed, adding those readers to the same subgraph.
         * Example: A feeds B, which needs random access, and C, which needs nothing; A's output
         * becomes a file, so neither joins A's subgraph.
         */
        private void extractSubgraphAddNode(String nodeID, List subgraph) {
        	// Marks this node's own inputs and outputs first, such as outputs with useCache set or
        	// with blob columns.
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
                    if (m_processedNodes.contains(link.getToNodeID()))
                        continue;
                    if (!m_execNodes.contains(link.getToNodeID()))
                        continue; // we don't have to execute that downstream node
                    updateNodeInputDCF(link.getToNodeID(), link.getToInputPort());
                    if (isDCF(bi))
                        break; // we found a connection that got cached, so this buffer will be as well.
                }
                    
                // now, if none of the downstream connections
                // lead to a cache, we have to follow them downstream to see if we should continue
                // executing in this initial top down pass.               
                if (isDCF(bi))
                    continue;
                    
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
         * Reasons in priority order: useCache gives a permanent file; data cache procs,
         * multi-phase nodes, dynamic outputs and blob columns give temp files; otherwise the
         * output may stay in memory.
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
            if (nodeOutputsBlobs(nodeID, outputNum)) {
                addDCF(bi, "blobs output by node " + getNodeName(nodeID));
                return;
            }
        }
        
        private boolean nodeOutputsBlobs(String nodeID, int outputNum) {
            // getOutputMetaData may calculate the metadata on demand.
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
         * Decided per input from the reader's side. Data cache procs and multi-phase nodes need
         * files, and the node's input requirements can demand a permanent file, multiple passes,
         * random access or summary data. The execution-type branches do not return, so a permanent
         * requirement still upgrades the file to permanent.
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
         * Runs one subgraph and, whether it succeeds or not, tears down its pipeline and marks its
         * nodes processed. Any exception or OutOfMemoryError marks every node in the subgraph bad.
         */
        private void executeSubgraphPipeline(List subgraph) {
            
            printlnInformation(MinerApp.getText("MinerFrame_info_execute") + " " + getNodeName(subgraph));
            setStatusExecuting(subgraph);
            
            // Stored in the field because constructSubgraphPipeline and
            // executeSubgraphPipeline take no argument.
            m_subgraphExecNodes = subgraph;
            
            boolean ok     = false;
            try {
                constructSubgraphPipeline();
                
                initSubgraphPercentDone();
                updateStorageInfo();
                
                executeSubgraphPipeline();
                updateStorageInfo();
                collectPipelineResults();
                updateStorageInfo();
                
                // notify the app of each valid node in the subgraph
                for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++) {
                    String nodeID = (String)m_subgraphExecNodes.get(subgraphNodeNum);
                    // Only nodes that ended valid are announced with "runNetworkNodeExecuted".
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
            
            destroyPipeline();
            m_processedNodes.addAll(m_subgraphExecNodes);
        }

        /**
         * Wraps the manager's executeDataCacheProc: failures and OutOfMemoryError become ok false,
         * validity follows the result, and the node is marked processed either way.
         */
        private void executeDataCacheProc(String nodeID) {
            printlnInformation(MinerApp.getText("MinerFrame_info_execute") + " {" + getNodeName(nodeID) + "}");
            setStatusExecuting(nodeID);
        
            m_statPipelines++;

            // Clearing makes the node's metadata recalculate for this run.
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
        
        /**
         * Same wrapping for multi-phase nodes, without counting errors in the statistics.
         */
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
         * Ignores nodes outside the plan and nodes already bad. Otherwise it marks the node bad
         * and processed and repeats for every downstream node. The suffix " (downstream)" is added
         * once, so "unconnected input 0" reaches later nodes as "unconnected input 0
         * (downstream)".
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

        //////////////////////////////////////////////////////////////

        void constructSubgraphPipeline() throws Exception
        {
            // Builds the pipeline in a fixed order: clear output metadata, add file buffers for
            // inputs from outside the subgraph, add each node's output buffers with a
            // CNKProcCount, create procs with rows per chunk, attach buffers, size buffers, set
            // proc properties, and finally init.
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
                // All outputs are cleared before any buffer is described, so getOutputMetaData
                // recalculates from the current upstream metadata.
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
                    // An upstream output produced outside this subgraph was written to a file
                    // earlier, so it is read back. These buffers are keyed by link, giving each
                    // reading input its own buffer.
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
                        m_auxLink2BufHash.put(upLink, buf);
                    }
                }

                //////////////////////////////////////////////////////////////
                // create buffers that will be the outputs of the nodes in this subgraph
                for (int out=0; out<info.m_numOutputs; out++)
                {
                    BufID downBufID = new BufID(nodeID, out);

                    CNKBuf buf = null;
                    // Outputs marked as files are written to .dcf and .dbf; the others stay in
                    // memory.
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
                    summaryProc.setNumRows(0);
                    // Every output gets a count proc, so summaries are collected for memory and
                    // file buffers alike.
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
                    // A proc that cannot be created, or that needs unavailable S-PLUS, becomes an
                    // ErrorProc that sets this message as its error when run, so the node is
                    // reported as failed.
                    proc = createErrorProc(node.getClass().getName(), msg);
                }

                // Row width sums the data cache row sizes from the metadata of every input and
                // output.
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
                    // File input buffers are looked up first, then output buffers inside the
                    // subgraph.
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
                // Buffer sizes are set only after every proc has attached its buffers, and before
                // the pipeline inits.
                for (Enumeration bufEnum = m_bufID2BufHash.elements();
                     bufEnum.hasMoreElements(); )
                {
                    CNKBuf buf = (CNKBuf) bufEnum.nextElement();
                    buf.setNumRows(buf.getMinRowsToAvoidDeadlock());
                }
            }

	    {	 
                for (Enumeration auxBufEnum = m_auxLink2BufHash.elements();
                     auxBufEnum.hasMoreElements(); )
                {
                    CNKBuf buf = (CNKBuf) auxBufEnum.nextElement();
                    buf.setNumRows(buf.getMinRowsToAvoidDeadlock());
                }
            }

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
            // Returns null when neither map holds a buffer for this input.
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
            // Picks the nodes that can report progress. Nodes whose inputs are all file buffers
            // use the sum of those files' rows; nodes with no inputs use the proc's estimate
            // unless they hold an error proc. Nodes reading another proc's memory output, or with
            // a total not above zero, are not tracked. Example: two file inputs of 1,000 and 500
            // rows give 1,500.
            m_progressNodes = new Vector();
            m_progressNodeTotalEstimatedRows = new Vector();

            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);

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

                    if (totalRows > 0)
                    {
                        m_progressNodes.add(nodeID);
                        m_progressNodeTotalEstimatedRows.add(new Long(totalRows));
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////

        int getSubgraphPercentDone (String baseText)
        {
            // Progress is the smallest percentage among tracked nodes, capped at 99, or -1 when
            // none are tracked. Example: 40% and 75% give 40.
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
                smallestNodeDone = nodeID;
            }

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
         * Largest data pass count among the tracked procs.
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
            // Steps the pipeline until no proc is ready or an interrupt is requested, printing new
            // messages from each proc after every step and updating progress. An exception stops
            // the loop after the messages are printed. Validity is decided later in
            // collectPipelineResults; here problems only count in the statistics.
            long lastStorageTime = System.currentTimeMillis();
            boolean ok = true;

            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                initNodeMessages(nodeID);
            }

            // Saved so it can be restored after progress updates change it.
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
                if (!ok) {
                    break;
                }

                // update progress indicator
                getSubgraphPercentDone(baseText);

                long newStorageTime = System.currentTimeMillis();
                if (newStorageTime - lastStorageTime > 30000)
                {
                    updateStorageInfo();
                    lastStorageTime = System.currentTimeMillis();
                }
            }

            EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { baseText });

            // clear the progress indicators of the nodes that were used to create
            // the progress bar
            for (int subgraphNodeNum = 0; subgraphNodeNum < m_subgraphExecNodes.size(); subgraphNodeNum++)
            {
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);
                EngineNode node = getNode(nodeID);
                // Only nodes that showed progress are reset.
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
                // Procs with an error, procs not done and error procs make the node invalid and
                // bad; the others have their results extracted and become valid. Then each output
                // buffer reports errors and overflows, updates metadata and summary flags, and has
                // its file kept or deleted.
                String nodeID = (String) m_subgraphExecNodes.get(subgraphNodeNum);

                CNKProc proc = (CNKProc) m_nodeID2ProcHash.get(nodeID);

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

                // Overflow counts become warnings: factor columns over the level limit got NA
                // values, and string columns had values truncated. When the node has several
                // outputs, the output number, counted from 1, is included.
                if (buf.anyOverflowCounts()) {
                    for (int colNum = 0; colNum < buf.getNumColumns(); colNum++) {
                        long overflowCount = buf.getOverflowCount(colNum);
                        if (overflowCount > 0) {
                            String outputID = "";
                            if (getNumOutputs(nodeID) > 1) {
                                outputID += " " + (outputNum + 1) + ",";
                            }
                            String colType = buf.getColumnType(colNum);
                            String colName = buf.getColumnName(colNum);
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

                // A buffer is good when it reached end of data without error.
                boolean goodBuf = (!buf.hasError() && buf.getEOF());

                CNKProcCount summaryProc = (CNKProcCount) m_bufID2SummaryProcHash.get(bi);
                if (summaryProc != null)
                {
                    boolean goodSummary = (!summaryProc.hasError() && summaryProc.done());

                    // Metadata is updated only from a good buffer and a finished count proc; a
                    // failed update marks both bad.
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
                    // The file is closed before its size is read below.
                    if (buf instanceof CNKBackingFileBuf) {
                        ((CNKBackingFileBuf) buf).closeBackingFile();
                    }

                    // if not already in the DCF dir ...
                    if (!m_outsideBufs.contains(bi) && !hasOutputDCF(bi)) {
                        String outDCF = getOutputDataCacheFileName(bi);
                        // if this buffer didn't have an eof or we didn't get a summary ...
                        if (!goodBuf || !hasOutputSummary(bi)) {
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

		/**
		 * Tears down in order: the pipeline, then buffers after their file sizes are counted, then
		 * summary procs, then node procs. Error procs are destroyed directly; other procs are
		 * handed back to their node after the callback is cleared.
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
				// Deletes temp files once no planned, unprocessed, non-bad reader remains.
				// Example: A's output is read by B and C; after B's subgraph, C still waits, so
				// the file stays; after C runs it is deleted. Permanent and outside files are
				// never deleted here.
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
    } // total errors

 // end BufID


	// returns null if upstream node not connected to this input
	private BufID getUpstreamBufID(String nodeID, int inputNum)
	{
		// Null for an unconnected input.
		XMLTreeNetwork.Link link = getUpstreamLink(nodeID, inputNum);
		return link == null ? null : new BufID(link);
	}

	private boolean hasOutputDCF(String nodeID, int outputNum)
	{
		// Phase outputs are redirected to the buffer they map to.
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
		// For phase outputs the flag is stored on the mapped buffer; an unmapped output is
		// ignored.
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
	 * A node with no outputs counts as fully cached.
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
		// File.length returns 0 for a missing file, so missing files add nothing.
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
	 * Raises the high-water mark by the file's size without changing the total. Example: total 100
	 * and max 100 with a 50-byte file end as total 100 and max 150.
	 */
	private void addRemoveDCFBytes(String filename)
	{
		long len = getFileBytes(filename);
		addDCFBytes(len);
		addDCFBytes(-len);
	}

	private void addDCFBytes(long len)
	{
		// The total is clamped at zero, and any higher total becomes the new maximum.
		m_totalDCFBytes += len;
		if (m_totalDCFBytes < 0)
			m_totalDCFBytes = 0;
		if (m_totalDCFBytes > m_maxTotalDCFBytes)
			m_maxTotalDCFBytes = m_totalDCFBytes;
	}

	private void initMaxTotalDCFBytes()
	{
		// Starts a new peak measurement at the current total.
		m_maxTotalDCFBytes = m_totalDCFBytes;
	}

	// Error handling
	private void initNodeMessages(String nodeID)
	{
		// Unknown nodes are ignored.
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
		// More messages on the object than were already printed means new ones exist.
		int printedMessages = info.m_numMessages;
		int currentMessages = obj.getNumMessages();
		return currentMessages > printedMessages;
	}

	/**
	 * Prints messages from the printed count up to the current count, mapping severity 1 to
	 * verbose, 2 to information, 3 to warning, 4 to error and others to debug. A count below the
	 * printed number prints nothing. When the count reaches the object's maximum, one "some
	 * skipped" notice per kind is printed per node until initNodeMessages resets the flags.
	 */
	private void printNodeMessages(String nodeID, CNKObj obj)
	{
		NodeInfo info = getNodeInfo(nodeID);
		if (info == null || obj == null)
			return;
		int printedMessages = info.m_numMessages;
		int currentMessages = obj.getNumMessages();
		if (currentMessages < printedMessages)
			return;
		for (int i = printedMessages; i < currentMessages; i++)
		{
			String msg = getNodeName(nodeID) + ": " + obj.getMessage(i);
			int severity = obj.getMessageSeverity(i);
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
		/**
		 * Error text reported when the proc runs.
		 */
		String m_msg;

		ErrorProc(String msg)
		{
			// A null message becomes "unknown error".
			m_msg = msg != null ? msg : "unknown error";
		}
		public void execute(CNKProcJavaTransform proc)
		{
			proc.setError(m_msg);
		}
	}

	/**
	 * A separate subclass lets isErrorProc recognise error procs by type.
	 */
	private static class ErrorProcJavaTransform extends CNKProcJavaTransform
	{
		public ErrorProcJavaTransform(ErrorProc proc)
		{
			super(proc);
		}
	}

	private boolean isErrorProc(CNKProc proc)
	{
		return proc != null && proc instanceof ErrorProcJavaTransform;
	}

	private CNKProc createErrorProc(String badClassName, String msg)
	{
		CNKProc xform = new ErrorProcJavaTransform(new ErrorProc(msg));
		// Named "ErrorProc:" plus the node's class name, which shows in pipeline dumps.
		xform.setName("ErrorProc:" + badClassName);
		return xform;
	}

	// Storage counters
	private long m_minStorage = -1;
	/**
	 * The storage fields are -1 until the first sample. updateStorageInfo tracks the range of
	 * readings, and getNiceStorageString reports its spread.
	 */
	private long m_maxStorage = -1;
	private long m_lastStorage = -1;

	/**
	 * Working-chapter state shared by all managers: whether the S-PLUS check has run, its result,
	 * and the chapter currently attached.
	 */
	public static boolean g_splusWorkingChapterSetup;
	public static boolean g_splusWorkingChapterSplusAvailable;
	public static String g_splusWorkingChapter;
	public static long m_statSplusNodes;
	public static long m_statSorts;
	public static long m_statSortWriteBytes;
	public static long m_statSmallToBigBytes;
	public static long m_statBigToSmallBytes;
	public static long m_statCacheCopyBytes;
	public static long m_statMilliseconds;

	static
	{
		// At most one decimal, with grouping, as used by the size and time strings.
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
	 * Samples CNKObj.getDataStorage; negative readings are left out of the range. The first
	 * reading sets both bounds, and later ones extend one bound. A debug line is printed whenever
	 * the reading changes.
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

	public String getNiceStorageString()
	{
		// Example: min 2,000,000 and max 7,500,000 give "5.5MB"; null before any sample.
		if (m_minStorage < 0)
			return null;
		return getNiceBytesString(m_maxStorage - m_minStorage);
	}

	/**
	 * Registers a phase as a temporary node. Its record has no link or output arrays, so its ports
	 * are resolved by getPhaseNodeInputBufID and getPhaseNodeOutputBufID. Example name: "Sort
	 * (n3)-phase2".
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

	/**
	 * Called at the end of each run; the keys are copied so removal does not disturb iteration.
	 */
	private void clearPhaseNodes()
	{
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
	 * Resolves a phase input through its port spec. An output port maps to the parent's output,
	 * and a temp port maps to output 0 of temp node "<parent>-t<n>". Any other port maps to the
	 * parent's input with that number, resolved again until a non-phase node's link is reached.
	 * Out-of-range inputs give null. Example: an input reading temp 1 of n3 gives ("n3-t1", 0).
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
	 * Same resolution for outputs; a non-phase ID maps to itself. Only output and temp ports can
	 * be written, and executeMultiPhaseNode rejects input ports before a phase runs.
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
		throw new RuntimeException("shouldn't happen");
	}

	/**
	 * Runs phases 1, 2 and so on from node.getPhase until it returns null or a phase fails. Before
	 * each phase, reads of temps or outputs not yet written are rejected, and each newly written
	 * temp gets a one-output temp node. The phase runs as node "<id>-p<n>" according to its own
	 * execution type, then is unregistered. Afterwards the temp nodes are removed. A node whose
	 * first getPhase returns null succeeds without running anything.
	 */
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

		while (true) {
			printlnDebug("fetching MultiPhase node " + getNodeName(nodeID) + " phase " + phaseNum);
			EngineNode.Phase ph = null;
			try {
				// An exception here leaves ph null, so the loop ends with ok false.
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
				// Keys are Integer port numbers; temps and outputs are tracked separately.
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
			// The phase's EngineNode is given the phase ID and this manager before it is
			// registered.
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
					phaseOK = executeMultiPhaseNode(phaseNodeID);
				} else {
					phaseOK = executeCNKProc(phaseNodeID);
				}
			} catch (Exception ex) {
				printlnError(
						getNodeName(nodeID) + ": error executing phase " + phaseNum + ": " + getExceptionMessage(ex));
				ex.printStackTrace();
			}
			// An exception leaves phaseOK false, which fails the node.
			ok &= phaseOK;
			// Unregistered after each phase; its outputs stay on the mapped parent or temp
			// buffers.
			removePhaseNode(phaseNodeID);

			if (!ok)
				break;
			phaseNum++;
		}

		// delete temp nodes
		for (Iterator nodeIter = tempPortsWritten.iterator(); nodeIter.hasNext();) {
			Integer tempInt = (Integer) nodeIter.next();
			String tempNodeID = nodeID + "-t" + tempInt.intValue();
			// removeNode invalidates each temp node, which deletes its data cache files, and then
			// drops its record.
			removeNode(tempNodeID);
		}
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { baseText });
		return ok;
	}

	public static String getExceptionMessage(Throwable ex) {
		// Never returns null: a null throwable and a null message both produce text.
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
		// Asks every node to close its viewer files so their data cache files can be rewritten or
		// deleted.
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
		// Deletes the data cache and blob files of the listed nodes' flagged outputs and clears
		// every output's flag, without invalidating the nodes; refused during a run. The peak is
		// reset afterwards, and the count and bytes deleted are reported.
		if (isRunning()) {
			printlnError("Can't clear data caches while network is running.");
			printlnInformation("");
			return;
		}
		if (nodeIDs == null)
			nodeIDs = new Vector();
		int numDeleted = 0;
		long totalBytesDeleted = 0;
		try {
			closeDataViewerFiles();
			for (int i = 0; i < nodeIDs.size(); i++) {
				String nodeID = (String) nodeIDs.get(i);
				int numOutputs = getNumOutputs(nodeID);
				for (int outNum = 0; outNum < numOutputs; outNum++) {
					if (hasOutputDCF(nodeID, outNum)) {
						String dcfFile = getOutputDataCacheFileName(nodeID, outNum);
						long fileBytes = getFileBytes(dcfFile);
						totalBytesDeleted += fileBytes;
						removeDCFBytes(fileBytes);
						deleteFile(dcfFile);
						deleteFile(getOutputDataBlobFileName(nodeID, outNum));
						numDeleted++;
					}
					setHasOutputDCF(nodeID, outNum, false);
				}
			}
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
		if (nodeIDs == null)
			nodeIDs = new Vector();
		long totalDataCacheBytes = 0;
		long totalOtherBytes = 0;
		// Prints each listed node's data cache bytes and other cache bytes, then the totals.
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
		// Valid nodes only, summing data caches with metadata and node cache files.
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
		return getNiceBytesString(totalDataCacheBytes + totalOtherBytes);
	}

	// does an output Data Cache File exist ?
	public boolean hasNodeDataCache(String nodeID, int outputNum) {
		return hasOutputDCF(nodeID, outputNum);
	}

	// gets the data cache size of a node's outputs in bytes
	public long getNodeDataCacheBytes(String nodeID) {
		// Sums the sizes of the .dcf files of outputs flagged as cached; blob files are not
		// included.
		long totalBytes = 0;
		int numOutputs = getNumOutputs(nodeID);
		for (int outNum = 0; outNum < numOutputs; outNum++) {
			if (hasOutputDCF(nodeID, outNum)) {
				String filename = getOutputDataCacheFileName(nodeID, outNum);
				totalBytes += getFileBytes(filename);
			}
		}
		return totalBytes;
	}

	// gets the size of a node's metadata and node caches in bytes
	public long getNodeOtherCacheBytes(String nodeID) {
		// Sums the .mdf files of outputs holding metadata and every registered .ncf file.
		long totalBytes = 0;
		int numOutputs = getNumOutputs(nodeID);
		for (int outNum = 0; outNum < numOutputs; outNum++) {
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

	public long getNodeDataViewerNumRows(String nodeID, int portIndex, boolean isInput) {
		EngineNode node = getNode(nodeID);
		// Viewer calls return 0, null or an empty array for unknown nodes instead of throwing.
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

	/**
	 * sets directory used as working chapter for execution.
	 * 
	 * <br>
	 * an empty string indicates default working chapter.
	 */
	public static void checkSplusWorkingChapter(String chapterString) {
		// The license is checked once for all managers. Null becomes "", which selects the default
		// chapter, and an unchanged chapter does nothing. The S-PLUS expression attaches the new
		// chapter at search position 1, falls back to the default when the path is not a chapter,
		// and detaches the previous first entry when the first position changed. The new value is
		// remembered even if evaluation reports an error, but not if an exception is thrown.
		if (!g_splusWorkingChapterSetup) {
			// check only the first time.
			g_splusWorkingChapterSplusAvailable = MinerApp.isSplusLicensed();
			g_splusWorkingChapterSetup = true;
		}

		if (!g_splusWorkingChapterSplusAvailable) { // S-PLUS not available
			return;
		}

		if (chapterString == null) {
			chapterString = "";
		}

		if (chapterString.equals(g_splusWorkingChapter)) {
			return;
		}

		try {
			String defaultDirectory = MinerApp.getDefaultWorkingChapter();
			String newDirectory = chapterString.equals("") ? defaultDirectory : chapterString;

			globalPrintlnDebug("changing working chapter \"" + g_splusWorkingChapter + "\" -> \"" + chapterString + "\"");

			// Both directory strings are escaped before being quoted into the expression.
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
		// Uses the worksheet's chapter setting, and is skipped during runs so execution sees one
		// chapter throughout.
		if (isRunning())
			return;// don't change working chapter while running
		checkSplusWorkingChapter(getWorksheetPropertiesManager().getSplusWorkingChapter());
	}

	public void setStatusExecuting(List subgraph) {
		// The message is the localised execute text followed by the subgraph's node names in
		// braces.
		String msg = MinerApp.getText("MinerFrame_info_execute") + " " + getNodeName(subgraph);
		EngineMessageHandler.sendMessageToApp("setStatusText", new String[] { msg });
	}

	public void setStatusExecuting(String nodeID) {
		String msg = MinerApp.getText("MinerFrame_info_execute") + " {" + getNodeName(nodeID) + "}";
		EngineMessageHandler.sendMessageToApp("setStatusText", new String[] { msg });
	}

	public EngineStringConverter getEngineStringConverter(String parserString, String formatterString) {
		// Creates a new converter on each call, reading the current worksheet settings.
		return new EngineStringConverter(getWorksheetPropertiesManager(), parserString, formatterString);
	}

	public CNKProcSplusTransform createSplusProc() throws Exception {
		if (!isSplusLicensed() && !MinerApp.isInBDL()) {
			throw new Exception("S-PLUS Library not installed.  Cannot execute script.");
		}
		CNKProcSplusTransform proc = new CNKProcSplusTransform();
		// Column-name mangling is switched on for every proc created here.
		proc.setMangleColumnNames(true);
		return proc;
	} // time statistics started

	public void incrementCopyCacheBytes(long bytes) {
		m_statCacheCopyBytes += bytes;
	}

	// get an array of statistics, starting with the elapsed milliseconds
	public static double[] getStats() {
		// The first call sets the start time. Element 0 is elapsed milliseconds, followed by 14
		// counters in a fixed order: pipelines, errors, nodes, data cache procs, S-PLUS nodes,
		// sorts, proc blocks, input bytes, output bytes, summary bytes, sort write bytes,
		// small-to-big, big-to-small and cache copy bytes.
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

	/**
	 * Zeroes every counter but keeps an existing start time, so the elapsed time in getStats still
	 * runs from the first call.
	 */
	public static void resetStats() {
		System.currentTimeMillis();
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

	/**
	 * Only file-backed buffers count: a buffer with writers adds its file size to output bytes,
	 * otherwise to input bytes, measured at the time of the call.
	 */
	public static void updateBufStats(CNKBuf buf) {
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
	// /////////////////////////
}
