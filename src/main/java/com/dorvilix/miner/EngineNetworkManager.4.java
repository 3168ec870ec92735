package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCount;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

//---------------------------------------------------------------------------
// This handles all details relating to a single executing worksheet.
//---------------------------------------------------------------------------
public class EngineNetworkManager
  {

  //----------------------------------------
  // Vars
  //----------------------------------------
  private DateFormat m_localDataFormat = DateFormat.getDateTimeInstance();
  protected String m_worksheetDirPath = null;    // worksheet dir current open with this manager

  // Status reporting for data cache files
  private long m_totalDCFBytes = 0;         // total data cache bytes allocated for worksheet
  private long m_maxTotalDCFBytes = 0;      // max data cache bytes used for worksheet

  // Status reporting for execution statistics
  private int m_totalWarningsPrinted = 0;
  private int m_totalErrorsPrinted = 0;

  //----------------------------------------
  // Static vars
  //----------------------------------------
  private static NumberFormat m_longFormat = NumberFormat.getNumberInstance();

  // Global statistics for ALL worksheets, not just current one
  public static long m_statDataCacheProcs = 0;
  public static long m_statInputBytes = 0;
  public static long m_statOutputBytes = 0;
  public static long m_statOutputSummaryBytes = 0;

  //---------------------------------------------------------------------------
  private interface SubgraphPlan
    {
    public boolean anyNodesToExecute();
    public void execute() throws Exception;
    public int getNumberNodesToBeExecuted();
    public int getNumberNodesExecuted();
    public List getExecutedNodes();
    public List getUnexecutedNodes();
    }

  // Runs a subgraph of the current network. "initRunToNodes" is list of nodeIDs, all the nodes that should be run, one way or another.
  // "unrunnableNodes" is list of nodeIDs, all the nodes that can't run due to some condition (like output file name not set)
  private void runNetwork(List initRunToNodes, List initUnrunnableNodes) throws Exception
    {
    //--- Init
    printlnDebug("");
    printlnInformation(MinerApp.getText("MinerFrame_info_execute_worksheet") + " " + m_worksheetDirPath);
    printlnInformation(MinerApp.getText("MinerFrame_info_execute_start_time") + " " + m_localDataFormat.format(new Date()));
    printlnDebug("");
    checkDiskSpace();

    // These counts are reset for each run, so the error and warning totals reported at the end
    // cover this run only.
    m_totalErrorsPrinted = 0;
    m_totalWarningsPrinted = 0;

    // Returning here skips the final GUI message and clearPhaseNodes.
    if (!CNKObj.getInitialLibrariesLoaded())
      {
      printlnError("Serious error: " + CNKObj.getInitialLibrariesStatus());
      return;
      }

    // Determine all plans (consecutive blocks of nodes we'll execute)
    initMaxTotalDCFBytes();
    // Data viewer files are closed before execution starts.
    closeDataViewerFiles();
    int numberNodesToExecute = 0;
    int numberNodesExecuted = 0;
    List unexecutedNodes = null;
    List runToNodes = initRunToNodes;
    Vector unrunnableNodes;
    if (initUnrunnableNodes == null)
      unrunnableNodes = new Vector();
    else
      unrunnableNodes = new Vector(initUnrunnableNodes); // copy
    long beforeTotal = System.currentTimeMillis();

    // Execute first plan, the one we're told to execute
    SubgraphPlan plan = createExecutePlanCatchingExceptions(runToNodes);
    if (plan != null)
      {
      numberNodesToExecute = plan.getNumberNodesToBeExecuted();
      numberNodesExecuted = plan.getNumberNodesExecuted();
      // Only the first plan's unexecuted nodes are listed in the report; autorun plans add to the
      // executed counts only.
      unexecutedNodes = plan.getUnexecutedNodes();
    
      // Execute plans for any nodes that have been cleared to run since last plan
      while (numberNodesExecuted > 0 && unrunnableNodes.size() > 0 && !isInterruptRequested())
        {
        // See if any of the unrunnable nodes can now be run
        Vector possibleNodes = new Vector();
        for (int i = 0; i < unrunnableNodes.size(); i++)
          {
          String nodeID = (String)unrunnableNodes.get(i); 
          Object ok = EngineMessageHandler.sendMessageToApp("runNetworkIsNodeRunnable", new String[] {nodeID});
          // Only a Boolean true counts; a null reply or any other type leaves the node unrunnable.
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
        // Autorun nodes add to both counts by the same amount, so only the first plan can make "to
        // execute" exceed "executed".
        numberNodesToExecute += possibleExecuted.size();
        numberNodesExecuted += possibleExecuted.size();
        // The counts are added before this check, but adding zero leaves them unchanged.
        if (possibleExecuted.size() < 1) // couldn't run any nodes
          break;
        // The vector is copied before removeAll, so the list passed in by the caller is never
        // changed and later passes only see nodes that are still unrun.
        unrunnableNodes = new Vector(unrunnableNodes); // copy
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
      if (unexecutedNodes != null)
        {
        Vector badNodes = new Vector(unexecutedNodes);
        Collections.sort(badNodes);
        for (int i = 0; i < badNodes.size(); i++)
          {
          String msg = "        " + getNodeName((String)(badNodes.get(i)));
          // In interactive mode the per-node list goes to debug output; otherwise it is printed as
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
    checkDiskSpace();

    // Tell the GUI anything it needs to do now
    EngineMessageHandler.sendMessageToGui(getWorksheetID(), null, isInterruptRequested() ? "runNetworkInterrupted" : "runNetworkDone", null);

    // Wrap up
    clearPhaseNodes();
    }

  // Calls "runNetwork", handling any exceptions
  private void runNetworkWithNoExceptions(List runToNodes, List unrunnableNodes)
    {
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
    String totalString = getNiceBytesString(m_totalDCFBytes);
    String maxString = getNiceBytesString(m_maxTotalDCFBytes);

    String sizeMsg = totalString;
    // The max is shown only when it formats differently from the total.
    if (!totalString.equals(maxString))
      sizeMsg += ("; max=" + maxString);

    return "data cache size=" + sizeMsg;
    }

  // Generates byte usage string, e.g. "99 bytes", "999KB" or "9.9MB"
  private String getNiceBytesString(long bytes)
    {
    // Decimal units are used, 1KB = 1000 bytes. Under 100MB one fraction is kept, so 2,500,000
    // gives "2.5MB"; from 100MB up the division is integer, so 250,400,000 gives "250MB". KB
    // values are truncated, so 1,999 gives "1KB".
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
    // Only times under one second show fractions, so 530 ms gives "0.53 seconds"; longer times are
    // truncated, so 12,530 ms gives "12 seconds".
    if (msecs < 1000)
      return m_longFormat.format(msecs / 1000.0) + " seconds";
    else
      return m_longFormat.format(msecs / 1000) + " seconds";
    }

  // Runs a data cache proc for a node, returns true on success. Throws exception
  private boolean executeDataCacheProc(String nodeID) throws Exception
    {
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
    // Each output's metadata is cleared and then fetched again, so the proc starts from fresh
    // metadata and nothing from a previous run carries over.
    for (int outputNum = 0; outputNum < getNumOutputs(nodeID); outputNum++)
      {
      setOutputMetaData(nodeID, outputNum, null);
      getOutputMetaData(nodeID, outputNum);
      }

    // Execute proc
    int numErrorsBefore = m_totalErrorsPrinted;
    boolean ok = node.executeDataCacheProc();
    node.resetProgressIndicator();
    // An interrupted run returns false before any output bookkeeping, so its output files keep
    // whatever DCF flags they had and are neither counted nor deleted here.
    if (isInterruptRequested()) // was interrupted? run was cancelled by user
      return false;
    // An error is printed here only when the proc failed and printed nothing itself, so every
    // failed run leaves at least one error line even when the cause is unknown.
    if (!ok && numErrorsBefore == m_totalErrorsPrinted) // make sure something printed if unknown error
      printlnError(getNodeName(nodeID) + ": unknown error");

    // Init byte counting, set/init summary information
    m_totalDCFBytes = saveTotalDCFBytes;
    // The loop stops at the first missing file or failed summary, and the outputs after it are not
    // checked.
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
        ok = updateOutputDCFSummary(nodeID, outputNum);
        if (!ok)
          printlnError(getNodeName(nodeID) + ": error calculating summary info for data cache proc output file " + outDCF);
        }
      }

    // Update DCF map
    for (int outputNum = 0; outputNum < getNumOutputs(nodeID); outputNum++)
      {
      // Every output of the node gets the same flag, so a failure on one output marks all outputs
      // as having neither a DCF nor a summary.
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
          // The size is taken off the running total before the file is deleted, because the size
          // can no longer be read once the file is gone.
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
    String cacheFile = getOutputDataCacheFileName(nodeID, outputNum);
    // limitRowsPerChunk bounds rows by memory per chunk; at least one row is always read, even
    // when a single row exceeds the limit.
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
    // The count is rows times bytes per row; both are promoted to long here because
    // m_statOutputSummaryBytes is a long.
    m_statOutputSummaryBytes += md.getNumRows() * bytesPerRow;

    // Create, init and execute pipeline
    CNKPipeline pip = new CNKPipeline();
    pip.add(proc);
    pip.add(buf);
    pip.init();
    boolean ok = true;
    while (pip.anyProcReady())
      {
      if (isInterruptRequested())
        {
        ok = false;
        break;
        }

      try
        {
        // Each call advances the pipeline one step, so interrupts are checked between steps.
        pip.execute(1);
        }
      catch (Exception ex)
        {
        ex.printStackTrace();
        ok = false;
        break;
        }
      }
    // Pipeline problems are checked even after an interrupt or an exception.
    if (anyPipelineProblems(pip))
      {
      printlnError(getNodeName(nodeID) + ": problem scanning output DCF");
      ok = false;
      }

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
    return true;
    }

  // Creates and executes a specific CNKProc for a node, runs synchronously, returns when done. Return value indicates success. 
  public boolean executeCNKProc(String nodeID) throws Exception
    {
    // Creates the proc, populates input metadata, run, delete proc
    EngineNode node = getNode(nodeID);
    CNKProc proc = node.procCreate();
    if (proc == null)
      throw new Exception("no proc defined");
    proc.createCheck();
    // S-PLUS transform procs are refused without a license unless running in BDL.
    if (!isSplusLicensed() && !MinerApp.isInBDL() && (proc instanceof CNKProcSplusTransform))
      throw new Exception("S-PLUS Library not installed.  Cannot execute component.");
    node.procSetProperties(proc);
    boolean ok = executeCNKProc(nodeID, proc);
    printDebug("destroying proc...");
    System.out.flush();
    // The callback is cleared before the proc is deleted.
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
    int numInputs = node.getNumInputs();
    int maxLevels = getMaxCategoricalLevels();

    // Initialize input buffers
    CNKBackingFileBuf[] inBufs = new CNKBackingFileBuf[numInputs];
    for (int i = 0; i < numInputs; i++)
      {
      // Check to make sure we have required input info -- input meta data, input file name
      XTMetaData upMD = getInputMetaData(nodeID, i);
      String inputFile = getInputDataCacheFileName(nodeID, i);
      if (inputFile == null)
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

  // This version takes input buffers from the given arrays of data cache file names and meta data
  public boolean executeCNKProc(String nodeID, CNKProc proc, String[] inBufDCFArray, XTMetaData[] inBufMDArray) throws Exception
    {
    // Get num input buffers
    EngineNode node = getNode(nodeID);
    int numInputs = node.getNumInputs();
    int maxLevels = getMaxCategoricalLevels();

    // Initialize input buffers
    CNKBackingFileBuf[] inBufs = new CNKBackingFileBuf[numInputs];
    // Both arrays must match the node's input count, and every entry must be non-null.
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
      if (inBufs.length != getNode(nodeID).getNumInputs())
        throw new Exception("Internal error: input buffers error for node " + nodeID);
      }

    // Get num output buffers
    EngineNode node = getNode(nodeID);
    int numOutputs = node.getNumOutputs();
    int maxLevels = getMaxCategoricalLevels();

    // Initialize output buffers, allocate meta data
    CNKBackingFileBuf[] outBufs = new CNKBackingFileBuf[numOutputs];
    for (int i = 0; i < numOutputs; i++)
      {
      // Init output buffer
      CNKBackingFileBuf buf = new CNKBackingFileBuf();
      buf.createCheck();
      String outputFile = getOutputDataCacheFileName(nodeID, i);
      printlnDebug("node=" + getNodeName(nodeID) + ", output=" + i + ", data cache=" + outputFile);
      buf.setFileName(outputFile);
      buf.setBlobFileName(getOutputDataBlobFileName(nodeID, i));
      // Output buffers start with zero backing rows, so the proc fills them from empty.
      buf.setBackingFileRows(0);
      setBufColumnDescription(buf, getOutputMetaData(nodeID, i), maxLevels);
      outBufs[i] = buf;
      }

    // A row value of -1 is passed.
    return executeCNKProcBase(nodeID, proc, inBufs, outBufs, -1, true);
    }
  }
