package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKSplusDateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * Superclass from which to derive specific implementation to an EngineNetwork.  Most of these methods
 * delegate to the EngineNetworkManager.  In general the protected
 * functions are meant to be overloaded by subclasses and the public functions are methods meant to be
 * used to interact with the network.
 */
public class EngineNode  {

    protected EngineNode() {
            }


    /*********************************************************
    //  Node Retrieval Functions
    //
    //  Used in other functions to retreive the node name and
    //  other node-specific data
    /*********************************************************/

    /**
     * Immutable ID unique to this node to an EngineNetwork.
     */
    public String getNodeID() {
        return m_nodeID;
    }

    /**
     * Retrieve another Node in the current EngineNetwork.
     */
    public EngineNode getNode(String nodeID) {
        return getNetworkManager().getNode(nodeID);
    }

    protected EngineNetworkManager getNetworkManager() {
        return m_networkManager;
    }

    /**
     * Should only be called from EngineNetworkManager as it sets the relationship between
     * Nodes in the overall EngineNetwork.
     */
    protected void setNodeID(String nodeID) {  m_nodeID = nodeID;            }

    /**
     * Should only be called from EngineNetworkManager as it sets the relationship between
     * each EngineNode and the overall EngineNetwork.
     */
    protected void setNetworkManager(EngineNetworkManager mgr) {
        m_networkManager = mgr;
    }

    /** Name displayed to user */
    public String getNodeName() { return m_networkManager.getNodeName(getNodeID());  }

    /** Returns true by default. */
    protected boolean getIsTypeRegression() {  return true; }

    /** ID of the EngineNetwork that contains this node. */
    protected String getWorksheetID() {          return getNetworkManager().getWorksheetID();        }


    /**
     * Retrieve name of the incoming node connected to the specified input.
     */
    public String getInputNodeName(int inputNum)  {   return m_networkManager.getInputNodeName(getNodeID(), inputNum);  }

    /**
     * ID of the incoming node connected to the specified input
     */
    public String getInputNodeID(int inputNum)  {   return m_networkManager.getInputNodeID(getNodeID(), inputNum);   }

    /**
     * True if a node is connected to the specified inputNum
     */
    public boolean hasInputNode(int inputNum)   {   return m_networkManager.hasInputNode(getNodeID(), inputNum);   }

    /**
     * Returns the meta data from the incoming node connected to the specified input.
     * May be null, if meta data has not yet been set.
     */
    public XTMetaData getInputMetaData(int inputNum) {   return m_networkManager.getInputMetaData(getNodeID(), inputNum);     }

    /**
     * Returns the meta data from the incoming nodes connected to the inputs.
     * May be null, if meta data has not yet been set.
     */
    public XTMetaData[] getAllInputMetaData() {
        int numInputs = getNumInputs();
        // Entries stay null for inputs whose metadata is not yet set.
        XTMetaData[] val = new XTMetaData[numInputs];
        for (int i = 0; i < numInputs; i++) {
            val[i] = getInputMetaData(i);
        }
        return val;
    }

    /** Returns this node's meta data for the output cache specified. */
    public XTMetaData getOutputMetaData(int outputNum) {
        return m_networkManager.getOutputMetaData(getNodeID(), outputNum);
    }

    /**
     * Returns this node's meta data for the output caches.
     */
    public XTMetaData[] getAllOutputMetaData() {
        int numOutputs = getNumOutputs();
        XTMetaData[] val = new XTMetaData[numOutputs];
        for (int i = 0; i < numOutputs; i++) {
            val[i] = getOutputMetaData(i);
        }
        return val;
    }

    /**
     * Retrieve the data cache for this node specified by name.
     */
    public XMLTree getNodeCache(String cacheName) {          return m_networkManager.getNodeCache(getNodeID(), cacheName);  }

    public XTProps getNodeCacheXTProps(String cacheName) {   return m_networkManager.getNodeCacheXTProps(getNodeID(), cacheName);  }

    public XTMetaData getNodeCacheXTMetaData(String cacheName) {  return m_networkManager.getNodeCacheXTMetaData(getNodeID(), cacheName);  }


    /**
     * Put the data cache for this node specified by name.
     */
    public void setNodeCache(String cacheName, XMLTree newValue)
                                                     {  m_networkManager.setNodeCache(getNodeID(), cacheName, newValue);   }

    public Set  getNodeCacheNames()                  {  return m_networkManager.getNodeCacheNames(getNodeID());                     }

    /**
     * Retrieve the current properties from the node.
     * Derived classes can use the properties as they see fit.
     */
    public XTProps getNodeProperties()         { return m_networkManager.getNodeProperties(getNodeID());                        }

    /**
     * Set the current properties from the node.
     * @throws Exception
     */
    private void setNodeProperties(XTProps arg) throws Exception   { m_networkManager.setNodeProperties(getNodeID(), arg);             }

    /**
     * The file name used to store the model after GO
     */
    protected String getModelFileName()                             {  return m_networkManager.getNodeCacheFileName(getNodeID(), "model"); }


    /**
     * The current workspace model implementation
     */
    protected XMLTree getModel()                                    {  return m_networkManager.getModel(getNodeID());   }

    /**
     * @throws Exception
     */
    protected void setModel(XMLTree model) throws Exception         {  m_networkManager.setModel(getNodeID(), model);   }

    /**
     * The maximum number of data cache rows per block employed while executing the engine
     */
    public int getMaxRowsPerBlock()                                 {  return m_networkManager.getMaxRowsPerBlock(getNodeID()); }

    public boolean getUseCache()                                    {   return m_networkManager.getUseCache(getNodeID());   }

    /*********************************************************
    //  Network Interaction Functions
    //
    //  Used in other functions to communicate with network
    //  and with worksheet
    /*********************************************************/

    public int getNumInputs()            {     return m_networkManager.getNumInputs(getNodeID());        }
    public int getNumOutputs()           {     return m_networkManager.getNumOutputs(getNodeID());       }

    /** Returns true if inputs have been checked and are connected correctly.  Nodes are not
     * guaranteed to be executing or finished when called.
     */
    public boolean isValid()             {     return m_networkManager.isValid(getNodeID());             }

    public boolean isInterruptRequested() {
        return m_networkManager.isInterruptRequested();
    }

    /**  Print on the debug stream */
    public void printDebug(String msg)   {     m_networkManager.printDebug(msg); }
    public void printlnDebug(String msg)   {     m_networkManager.printlnDebug(msg); }
    public void printVerbose(String msg)   {     m_networkManager.printVerbose(msg); }
    public void printlnVerbose(String msg)   {     m_networkManager.printlnVerbose(msg); }
    public void printInformation(String msg)   {     m_networkManager.printInformation(msg); }
    public void printlnInformation(String msg)   {     m_networkManager.printlnInformation(msg); }
    public void printWarning(String msg)   {     m_networkManager.printWarning(msg); }
    public void printlnWarning(String msg)   {     m_networkManager.printlnWarning(msg); }
    public void printError(String msg)   {     m_networkManager.printError(msg); }
    public void printlnError(String msg)   {     m_networkManager.printlnError(msg); }


   /**
    * Returns an absolute path for the path specified, as resolved by the network manager.
    */
    public String getAbsolutePath(String filePath)   {     return m_networkManager.getAbsolutePath(filePath); }

   /**
    * Returns the full path to the working dir for this worksheet
    */
    public String getWorksheetDirPath()             { return m_networkManager.getWorksheetDirPath(); }

    /**
     * Request network clean up
     */
    public void invalidateNodeState()               { }

    /*********************************************************
    //  Data Viewer Hooks
    //
    //  Used by node table and cache viewers and chart viewers
    //  to display data
    /*********************************************************/
    protected void closeDataViewerFiles()           {

        //
        //  Shut down all open data cache file readers and clean up
        //
        DataCacheFileReader rdr = null;
        if (m_cacheFileReaders == null)   return;

        // Index 0 holds input-port readers and index 1 output-port readers, matching getReader.
        for (int io = 0; io < 2; io++) {
            for (int i = 0; i < m_cacheFileReaders[io].length; i++) {
                rdr = m_cacheFileReaders[io][i];
                if (rdr != null) {
                    // A failing close is only logged, so the remaining readers still get closed.
                    try {
                        rdr.close();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                    }
                    rdr = null;
                }
            }
        }
        // Dropping the table makes the next getReader call reallocate it at the current port
        // counts.
        m_cacheFileReaders = null;
    }



    /*
    **  Utility function.
    **
    **  Open a reader for the input or output specified by portIndex.  If one is already
    **  open return it.
    **
    **  If a file cannot be opened (common case is that it hasn't yet been written) return
    **  null.
    */
    private DataCacheFileReader getReader(int portIndex, boolean isInput) {
        DataCacheFileReader rdr = null;
        String filename = null;
        int numPorts = isInput ? getNumInputs() : getNumOutputs();
        int io = isInput ? 0 : 1;

        // Readers exist only for a valid node and an in-range port. Otherwise null is returned,
        // and callers treat that as zero rows or no data.
        if (isValid() && portIndex < numPorts) {
            // Reader slots are sized from the port counts at first use. They are kept until
            // closeDataViewerFiles nulls the whole table.
            if (m_cacheFileReaders == null) {
                m_cacheFileReaders = new DataCacheFileReader[2][];
                m_cacheFileReaders[0] = new DataCacheFileReader[getNumInputs()];
                m_cacheFileReaders[1] = new DataCacheFileReader[getNumOutputs()];
            }
            if (m_cacheFileReaders[io][portIndex] != null) {
                rdr = m_cacheFileReaders[io][portIndex];
            } else {
                try {
                    if (isInput) {
                        filename = getInputDataCacheFileName(portIndex);
                        String blobFileName = getNetworkManager().getInputDataBlobFileName(getNodeID(), portIndex);
                        rdr = new DataCacheFileReader(filename, blobFileName, getInputMetaData(portIndex), 
                                   getNetworkManager().getWorksheetPropertiesManager());
                    } else {
                        filename = getOutputDataCacheFileName(portIndex);
                        String blobFileName = getNetworkManager().getOutputDataBlobFileName(getNodeID(), portIndex);
                        rdr = new DataCacheFileReader(filename, blobFileName, getOutputMetaData(portIndex), 
                                      getNetworkManager().getWorksheetPropertiesManager());
                    }
                    printlnDebug("TableView opened file: " + filename);
                    // Only a successfully built reader is cached. A failed open is retried on the
                    // next call, for example after the cache file has been written.
                    if (rdr != null)  m_cacheFileReaders[io][portIndex] = rdr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return rdr;
        }
        return null;
    }


    /**
     * Retrieve the number of rows in the data cache for the specified port.
     */
    protected long getDataViewerNumRows(int portIndex, boolean isInput) {
        DataCacheFileReader rdr =  getReader(portIndex, isInput);
        return rdr == null ? 0 : rdr.getNumRows();
    }
    /**
     * Retrieve the number of columns in the data cache for the specified port.
     */
    protected int getDataViewerNumColumns(int portIndex, boolean isInput) {
        DataCacheFileReader rdr =  getReader(portIndex, isInput);
        return rdr == null ? 0 : rdr.getNumColumns();
    }
    /**
     * Retrieve the column names of the data cache for the specified port.
     */
    protected String[] getDataViewerColumnNames(int portIndex, boolean isInput) {
        DataCacheFileReader rdr =  getReader(portIndex, isInput);
        return rdr == null ? null : rdr.getColumnNames();
    }
    /**
     * Retrieve a set of rows of the columns of the named data cache of this node specified. The columns selected start at fromCol and end
     *   at toCol.  Return the data, for use in a flat table, as strings.
     */
    protected String[] getDataViewerDataArray(long   fromRow,
                                              long   toRow,
                                              int    fromCol,
                                              int    toCol,
                                              int    portIndex,
                                              boolean isInput) {

        // An inverted row or column range yields an empty result, not an error.
        if (fromRow>toRow || fromCol>toCol) {
            return new String[0];
        }

        // Expands the inclusive column range. For example, columns 2..4 become {2, 3, 4}.
        int[] colNums = new int[toCol-fromCol+1];
        for (int i=0; i<colNums.length; i++) {
            colNums[i] = fromCol+i;
        }

        return getDataViewerDataArray(fromRow, toRow, colNums, portIndex, isInput, false);
    }
    /**
     * Retrieve a set of rows of the columns of the named data cache of this node specified. The columns selected
     *   are given by col.  Return the data, column by column, as strings.
     */
    protected String[] getDataViewerDataArray(long     fromRow,
                                              long     toRow,
                                              int col[],
                                              int       portIndex,
                                              boolean   isInput,
                                              boolean splusStrings) {

        if (fromRow>toRow || col == null || col.length == 0) {
            return new String[0];
        }

        // The row count is narrowed to int, so a span of more than Integer.MAX_VALUE rows wraps
        // around.
        Object[] data = getOriginalData(col, fromRow, (int)(toRow-fromRow+1), portIndex, isInput);

        if (data == null) return new String[0];

        int numRows = (int)(toRow-fromRow+1);
        int numColumns = col.length;

        Object columnData;

        // The result is column-major: the value at (row r, column c) sits at r + c*numRows. For
        // example, with 3 rows, column 1 row 2 is index 5.
        String[] val = new String[numRows*numColumns];

        try {
            for (int currentColumn=0; currentColumn<numColumns; currentColumn++) {
                columnData = data[currentColumn];

                // A column with no data, such as an unknown type, leaves null entries in the
                // result.
                if (columnData != null) {
                    if (columnData instanceof double[]) {
                        double[] transColumnData = (double[])columnData;

                        double oneVal;

                        for (int row=0; row<numRows; row++) {
                            oneVal = transColumnData[row];
                            // Missing numeric values show as empty strings.
                            val[row+currentColumn*numRows] = CNKObj.isDoubleNA(oneVal) ? "" : Double.toString(oneVal);
                        }
                    } else if (columnData instanceof long[]) {
                        long[] transColumnData = (long[])columnData;

                        CNKSplusDateFormat formatter = getWorksheetPropertiesManager().getDateFormatter();
                        long oneVal;

                        for (int row=0; row<numRows; row++) {
                           oneVal = transColumnData[row];
                           val[row+currentColumn*numRows] = CNKObj.isTimeDateNA(oneVal) ? "" : formatter.convertTimeDateToString(oneVal);
                        }
                    } else if (columnData instanceof String[]) {
                        // Only non-categorical strings get quoted below, so factor levels and free
                        // text can be told apart in the flat table.
                        boolean isCategorical = getReader(portIndex, isInput).getRowBuf().isFactor(col[currentColumn]);

                        String[] transColumnData = (String[])columnData;

                        String oneVal;

                        for (int row=0; row<numRows; row++) {
                           oneVal = transColumnData[row];
                           // In S-PLUS string mode, missing values become the literal NA and no
                           // quoting is applied.
                           if (splusStrings) {
                               if (CNKObj.isStringNA(oneVal))   oneVal = "NA";
                           }
                           else {
                               if (CNKObj.isStringNA(oneVal)) oneVal = "";
                               else if (!isCategorical)         oneVal = "\"" + oneVal + "\"";
                           }
                           val[row+currentColumn*numRows] = oneVal;
                        }
                    } else if (columnData instanceof Object[]) {
                        Object[] transColumnData = (Object[])columnData;
                        Object oneVal;

                        for (int row=0; row<numRows; row++) {
                            oneVal = transColumnData[row];
                            val[row+currentColumn*numRows] = oneVal == null ? "" : oneVal.toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return val;
    }

    /**
     * Send a symmary of each column in the output cache specified.
     */
    protected void getDataViewerChartStats(Vector    displayColumns,
                                           int       portIndex,
                                           boolean   isInput,
                                           int   nodeViewerID,
                                           long        updateTimeInterval,
                                           String chartStat_title,
                                           ChartBuilder chartStat_chartBuilder)
    {
        int[] interestColumnNums = null;
        double[][] byCols = null;
        double[][] interestCols = null;
        XTMetaData metaData = null;

        DataCacheFileReader rdr = null;

        m_chartStat_args = null;
        ByColumnStatisticAccumulator bcs = null;
        m_chartStat_nodeViewerID = nodeViewerID;
        m_chartStat_chartBuilder = chartStat_chartBuilder;
        m_chartStat_title = chartStat_title;

        Object[] wrapper = new Object[1];
        // Boxes the viewer ID as an Integer message argument. Every early return below sends
        // "resetCursor" with it, so the application cursor is always restored.
        wrapper[0] = Integer.decode(Integer.toString(this.m_chartStat_nodeViewerID));

        try {
            if (isInput) {
                metaData = getInputMetaData(portIndex);
            } else {
                metaData = getOutputMetaData(portIndex);
            }

            Vector byColumns = new Vector();

            int numQuantiles = 4;
            int kVal = 100;

            bcs = new ByColumnStatisticAccumulator(byColumns, displayColumns, numQuantiles, kVal, metaData);

            interestColumnNums = new int[displayColumns.size()];
            for (int i=0; i<interestColumnNums.length; i++) {
                // Display columns are looked up by name in the port's metadata. An unknown name
                // gives whatever ordinal nameToOrdinal returns for a missing column.
                interestColumnNums[i] = metaData.nameToOrdinal((String)displayColumns.get(i));
            }

             rdr = getReader(portIndex, isInput);

            if (rdr == null) {
                EngineMessageHandler.sendMessageToApp("resetCursor", wrapper);
                return;
            }

            long totalNumRows = getDataViewerNumRows(portIndex, isInput);
            int chunksize = getMaxRowsPerBlock();

            // No by-columns are used, so an empty grouping array is passed with each block.
            byCols = new double[0][];
            // A reusable block buffer of chunksize rows per column of interest. It is overwritten
            // after each flush.
            interestCols = new double[interestColumnNums.length][chunksize];

            m_chartStat_args = new Object[3];
            m_chartStat_args[0] = new Integer(nodeViewerID);

            long lastTime = -1;
            long thisTime = 0;
            int row = 0;
            boolean freshData = false;
            for (long i=0; i< totalNumRows; i++) {

                if (isInterruptRequested()) {
                    EngineMessageHandler.sendMessageToApp("resetCursor", wrapper);
                    return;
                }

                for (int j=0; j<interestColumnNums.length; j++) {
                    interestCols[j][row] = rdr.getDouble(i, interestColumnNums[j]);
                }

                row++;

                // A block is flushed on the last row or whenever i is a nonzero multiple of
                // chunksize-1. The first block therefore holds chunksize rows (i = 0..chunksize-1)
                // and later blocks chunksize-1 rows, which keeps row below chunksize. A chunksize
                // of 1 makes the modulo divide by zero.
                if (i==totalNumRows-1 || ((i%(chunksize-1)==0) && i!=0)) {
                    bcs.updateStatistics(byCols, interestCols, row);
                    freshData = true;
                    row = 0;
                }

                thisTime = System.currentTimeMillis();

                // UI updates are throttled by wall-clock time, not row count. The last row always
                // forces an update, so the final statistics are sent.
                if (i==totalNumRows-1 || thisTime - lastTime > updateTimeInterval) {
                    m_chartStat_args[1] = new Long(i);
                    // Statistics are recomputed only after a block flush. A timed tick with no new
                    // block clears slot 2 instead of resending stale stats.
                    if (freshData) {
                        m_chartStat_args[2] = bcs.outputColumnStats();
                        ((XTProps)m_chartStat_args[2]).set("binCount", bcs.getBinCount());
                        freshData = false;

                        // The first display builds the chart frame directly. Later ticks hand the
                        // latest props to the background monitor thread, which redraws
                        // asynchronously.
                        if (!m_chartStat_chartBuilder.isFrameDisplayed() && !m_chartStat_chartBuilder.getThreadStopRequest()) {
                            m_chartStat_chartBuilder.setProps((XTProps)m_chartStat_args[2]);
                            int result = m_chartStat_chartBuilder.setDisplayInfo(ChartBuilder.HISTOGRAM_TYPE,
                                                    ChartBuilder.BAR_CHART_TYPE, displayColumns, new Vector(), ((XTProps)m_chartStat_args[2]).getInt("binCount", 10), true, false, true);
                            if (result != -1)  {
                                try {
                                    m_chartStat_chartBuilder.displayCharts(m_chartStat_title + "(" + Long.toString(i+1) + " rows read" + ")",
                                                                           false);
                                } catch (OutOfMemoryError oom) {
                                    // If the charts run out of memory, the builder is released and
                                    // nulled. Any further use of it in this loop throws, and the
                                    // outer catch ends the scan.
                                    m_chartStat_chartBuilder.clearMemory();
                                    m_chartStat_chartBuilder = null;
                                }
                            }
                            EngineMessageHandler.sendMessageToApp("resetCursor", wrapper);
                        } else {
                            m_chartStat_chartBuilder.nextStoreProps = (XTProps)m_chartStat_args[2];
                            m_chartStat_chartBuilder.numRowsDoneByViewer = i;
                            // Only one monitor thread runs at a time. The thread nulls this field
                            // itself when it exits, so a later scan can start a new one.
                            if (m_chartStat_updateMonitor == null) {
                                // Background thread that keeps the displayed charts updated with the latest statistics
                                m_chartStat_updateMonitor = new Thread() {
                                    public void run() {
                                        String updateTitle = "";
                                        while(true) {
                                            // Capture the props reference before drawing. The wait
                                            // loop below compares against it by identity, so only
                                            // a newly assigned props object wakes the thread.
                                            XTProps thisLoopProps = m_chartStat_chartBuilder.nextStoreProps;
                                            long nextRowCount = m_chartStat_chartBuilder.numRowsDoneByViewer;
                                            updateTitle = m_chartStat_title + "(" + Long.toString(m_chartStat_chartBuilder.numRowsDoneByViewer+1)
                                                                  + " rows read)";
                                            m_chartStat_chartBuilder.updateCharts(updateTitle, thisLoopProps, nextRowCount);
                                            // The thread stops when the builder reports the last
                                            // row drawn or a stop is requested. Otherwise it polls
                                            // every 100 ms for new props.
                                            if ((m_chartStat_chartBuilder.rowCount == m_chartStat_chartBuilder.getTotalNumRows()-1)
                                                                  || m_chartStat_chartBuilder.getThreadStopRequest())  break;
                                            try {
                                                while (m_chartStat_chartBuilder.nextStoreProps == thisLoopProps) {
                                                    try { Thread.sleep(100); }
                                                    catch (IllegalMonitorStateException imse) { imse.printStackTrace();  }
                                                }
                                            } catch (InterruptedException ie) { ie.printStackTrace();  }
                                        }
                                        // The cursor is reset after the monitored updates finish.
                                        // The scan path resets it directly only on the first
                                        // display.
                                        Object[] wrapper = new Object[1];
                                        wrapper[0] = Integer.decode(Integer.toString(m_chartStat_nodeViewerID));
                                        EngineMessageHandler.sendMessageToApp("resetCursor", wrapper);
                                        m_chartStat_updateMonitor = null;
                                    }
                                };
                                m_chartStat_updateMonitor.start();
                            }
                        }
                    } else {
                        m_chartStat_args[2] = null;
                    }

                    lastTime = thisTime;
                }

            }
        } catch (java.lang.OutOfMemoryError oom) {
           oom.printStackTrace();
        } catch (Exception e)  {
           e.printStackTrace();
        }

        interestColumnNums = null;
        interestCols = null;
        metaData = null;
        byCols = null;
        rdr = null;
        m_chartStat_args = null;
        bcs = null;
    }

    private Thread m_chartStat_updateMonitor = null;
    private ChartBuilder m_chartStat_chartBuilder;
    private String m_chartStat_title;
    private Object[] m_chartStat_args = null;
    private int m_chartStat_nodeViewerID = 0;

    public XTMetaData calculateOutputMetaData(int outputNum) {
        XTMetaData md = null;
        try {
            //
            //  By default, copy the meta data from the input
            //
            if (getNumInputs()>0) {
                XTMetaData inputMD = getInputMetaData(0);
                if (inputMD!=null) {
                    // Cloned so later edits to the output metadata do not change the input's.
                    md = (XTMetaData)inputMD.clone();
                }
            }

            // With no inputs, or no input metadata yet, the output starts from empty metadata.
            if (md==null)   md = new XTMetaData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return md;
    }

    /**
     * Returns true if the incoming props are different from the node's current properties.
     */
    public boolean propertiesChanged(XTProps props) {
        // Throws if the node has no current properties.
        return !getNodeProperties().equals(props);
    }


    /**
     * Returns a CNKProc object for this node.
     *
     * @return the CNKProc object or null if no
     * CNKProc object exists for the node.
     * @exception Exception if an error occurs.
     */
    public CNKProc procCreate() throws Exception {
        return null;
    }

    /**
     * Set the properties on proc.
     *
     * @param proc already created.
     */
    public void procSetProperties(CNKProc proc) throws Exception {

    }

    /**
     * Extract the results for proc and store them in the model.
     *
     * @param proc
     */
    public void procExtractResults(CNKProc proc) throws Exception {

    }

    /**
     * Called after execution has finished to delete a proc.
     * Derived classes may override this to do additional clean up.
     */
    public void procDelete(CNKProc proc) {
        if (proc != null)  proc.destroyCNKObj();
    }

    /**
     * Return the estimated number of rows to be processed, or return a negative value.
     */
    public long procGetEstimatedNumRows(CNKProc proc) {
        return -1;
    }

    /**
     * Get the input requirements for the specified input.  If not overridden, will return
     * the result of InputRequirements.getDefaultRequirements().
     */
    public InputRequirements getInputRequirements(int inputNum) {
        return InputRequirements.getDefaultRequirements();
    }

    protected static final int CNKPROC_EXEC_TYPE = 0;
    protected static final int DATA_CACHE_EXEC_TYPE = 1;
    protected static final int MULTI_PHASE_EXEC_TYPE = 2;

    /**
     * Without a CNKProc or a data cache proc this still reports CNKPROC_EXEC_TYPE.
     * MULTI_PHASE_EXEC_TYPE is never returned here.
     */
    protected int getExecutionType() {
        if (hasCNKProc())  return CNKPROC_EXEC_TYPE;
        if (hasDataCacheProc())  return DATA_CACHE_EXEC_TYPE;
        return CNKPROC_EXEC_TYPE;
    }

    protected boolean hasCNKProc() { return true;  }

    protected boolean hasDataCacheProc() { return false; }

    protected boolean hasDynamicOutputs() { return false; }

    /* Derived classes should overload this method to modify dynamic outputs based on the
     * proc created.
     *
     * proc is a new proc which represents the model.
     * outputNum is the dynamic output that we need to create the md for.
     * md is the metadata that we should update with any new information.
     */
    protected void procModifyDynamicOutputsMetaData(CNKProc proc, int outputNum, XTMetaData md) {
    }

    /**
     * Execute data cache procedure. Derived classes should override this method to
     * execute and/or create a data cache procedure as well as extract the results for the procedure.
     */
    protected boolean executeDataCacheProc() throws Exception {
        return false;
    }

    /**
     * Called during the execution of the proc to determine if the output meta data is complete.
     */
    protected boolean isDataCacheProcOutputMetaDataComplete(int outputNum) {
        return false;
    }

    /**
     * The name of the file which represent the nth input cache for a node.
     */
    protected String   getInputDataCacheFileName(int inputNum)  {   return m_networkManager.getInputDataCacheFileName(getNodeID(), inputNum); }

    /**
     * The name of the file which represent the nth output cache for a node.
     */
    protected String   getOutputDataCacheFileName(int outputNum) {
        return m_networkManager.getOutputDataCacheFileName(getNodeID(), outputNum);
    }

    /**
     * Called during node execution to set the output cache meta data
     * based on the output from the proc object.
     */
    protected void setOutputMetaData(int outputNum, XTMetaData md) {
        m_networkManager.setOutputMetaData(getNodeID(), outputNum, md);
    }

////////////////////////////////////////////////////////////////////////////////
//                          Progress Updater
////////////////////////////////////////////////////////////////////////////////

    private ProgressUpdater m_progressUpdater = null;

    private ProgressUpdater getProgressUpdater() {
        if (m_progressUpdater == null) {
            m_progressUpdater = new ProgressUpdater(getNetworkManager());
        }
        return m_progressUpdater;
    }

    /** Called to make the interval between updates faster or slower. */
    protected void setUpdateTime(int newTime) {
        getProgressUpdater().setUpdateTime(newTime);
    }

    /**
     * Usually not needed.  Use to prevent nodes from updating status text if one
     * node uses another in its procedures.  The parent sets updater to itself, and
     * the child does not update the user if some other object than itself is the
     * updater responsibility.
     */
    protected void setUpdateResponsibility(Object source) {
        getProgressUpdater().setUpdateResponsibility(source);
    }

    protected void resetUpdateResponsibility() {
        getProgressUpdater().resetUpdateResponsibility();
    }

    /**
     * Returns true if the progress indicator was ever updated out of this node.
     */
    protected boolean hasUpdatedProgress() {
        // Checked directly so that querying progress does not create an updater and send a reset
        // message.
        if (m_progressUpdater == null)  return false;
        else return getProgressUpdater().hasUpdatedProgress();
    }


    /**
     * Sets the progress indicator value, throttling updates so the indicator
     * does not go backwards and does not change too fast.
     */
    protected boolean updateProgressIndicator(int percent)               {   return updateProgressIndicator(percent, this);   }
    protected boolean updateProgressIndicator(int percent, Object source) {   return getProgressUpdater().updateUser(percent, source);  }

    /**
     * Sets the progress indicator value.  When a new pass starts, the status text
     * is set to baseText followed by the pass number.
     */
    protected boolean updateProgressIndicator(int percent, int exeCount, String baseText)  {
        return updateProgressIndicator(percent, exeCount, baseText, this);
    }
    protected boolean updateProgressIndicator(int percent, int exeCount, String baseText, Object source) {
        return getProgressUpdater().updateUser(percent, exeCount, baseText, source);
    }

    /** Sets the percent done on the progress bar immediately.  If msg is not null, sets the
     * status text to msg.
     */
    public void setProgress(int percent, String msg) {
        getProgressUpdater().setProgress(percent, msg);
    }


    /**
     * Method to reset the progress indicator for a new node or pass.
     */
    protected void resetProgressIndicator() {
        getProgressUpdater().reset();
    }

    /**
     * Method to reset the progress done but not reset the status text.
     */
    protected void resetProgressDone() {
        // A newly created updater already resets in its constructor, so the reset call is not
        // repeated.
        if (m_progressUpdater == null)  getProgressUpdater();
        else     getProgressUpdater().resetProgressDone();
    }

    private static class ProgressUpdater {
        private EngineNetworkManager manager = null;
        private Object updater = null;
        private int lastPercent = -1;
        /**
         * Passes are counted from 1, so the first visible pass change is pass 2.
         */
        private int lastExeDone = 1;
        private long lastTime = 0;
        private boolean hasOutput = false;
        private int updateTime = 2000;

        public ProgressUpdater(EngineNetworkManager mn) {
            manager = mn;
            hasOutput = false;
            reset();
        }

        /**
         * Reset the last known percent, the time, and the progress done.
         */
        public void reset() {
            lastTime = System.currentTimeMillis();
            hasOutput = false;
            lastPercent = -1;
            // Unlike resetProgressDone, this also restarts the pass count.
            lastExeDone =  1;

            EngineMessageHandler.sendMessageToApp("setProgressDone", new Object[] {  new Integer(0)  } );
        }

        /**
         * Reset the progress done to 0.
         */
        public void resetProgressDone() {
            lastTime = System.currentTimeMillis();
            hasOutput = false;
            lastPercent = -1;

            EngineMessageHandler.sendMessageToApp("setProgressDone", new Object[] {  new Integer(0)  } );
        }

        /**
         * Sets the amount of time that ProgressIndicator should wait before updating.  Only
         * progress indicator updates are throttled, not status changes.
         */
        public void setUpdateTime(int newTime)    {     updateTime = newTime;                          }

        public void setUpdateResponsibility(Object updater) {
            this.updater = updater;
        }

        public void resetUpdateResponsibility() {
            updater = null;
        }

        /* Return true if the progress indicator was ever updated for this node. */
        public boolean hasUpdatedProgress() { return hasOutput; }

        public boolean updateUser(int percent, Object source) {
            // Reuses the current pass number, so this overload never starts a new pass.
            return  updateUser(percent, lastExeDone, "", source);
        }

        public boolean updateUser(int percent, int exeDone, String baseText, Object source) {
            // An interrupt drops any delegated responsibility. Returning false tells the caller to
            // stop.
            if (manager.isInterruptRequested()) {
                updater = null;
                return false;
            }
            // While another object holds update responsibility, this caller's updates are ignored
            // but still report success, so its work continues.
            if (updater != null && updater != source)  return true;

            long curTime = System.currentTimeMillis();

            // The pass number has changed.  Update status immediately.
            if (exeDone > lastExeDone) {
                lastTime = curTime;
                lastExeDone = exeDone;
                lastPercent = percent;

                String text = baseText + " <Pass " + exeDone + ">";
                EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { text } );
                EngineMessageHandler.sendMessageToApp("setProgressDone", new Object[] { new Integer(percent)  }  );
            }
            // It's been long enough to do another progress indicator update.
            else if ((curTime - lastTime)>updateTime) {
                lastTime = curTime;

                // Within a pass, the bar never moves backwards. A lower or equal percent only
                // sends a same-progress tick.
                if (percent > lastPercent) {
                    lastPercent = percent;
                    hasOutput = true;
                    EngineMessageHandler.sendMessageToApp("setProgressDone", new Object[] { new Integer(percent) } );
                } else {
                    EngineMessageHandler.sendMessageToApp("setSameProgressDone", new Object[] {  } );
                }
            }
            return true;
        }

        /**
         * Sets the percent done on the progress bar immediately.  If msg is not null, sets the
         * status text to msg.
         */
        public void setProgress(int percent, String msg) {
            if (msg != null)     EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { msg } );
            EngineMessageHandler.sendMessageToApp("setProgressDone", new Object[] { new Integer(percent) } );
        }
    }


////////////////////////////////////////////////////////////////////////////////
//                              Input Requirements
////////////////////////////////////////////////////////////////////////////////

    /**
     * Represents the input requirements for a procedure.
     *
     * An input can have one or more of the following:
     *
     * Multi-pass required. This means that we cannot throw away the data after one pass.
     *
     * Factor levels needed. Certain procs need to know the factor levels for factor variables
     * before execution begins.
     *
     * Random access needed. Certain procs require that random access be allowed.
     *
     * Number of total input rows needed.
     *
     * Data summary needed.
     *
     * Permanent input cache file needed.
     */
    public static class InputRequirements {

        private boolean m_needsMultiPass = false;
        private boolean m_needsRandomAccess = false;
        private boolean m_needsFactorLevels = false;
        private boolean m_needsTotalRows = false;
        private boolean m_needsDataSummary = false;
        private boolean m_needsPermanentInputCacheFile = false;

        public InputRequirements(boolean needsMultiPass,
                                 boolean needsRandomAccess,
                                 boolean needsFactorLevels,
                                 boolean needsTotalRows,
                                 boolean needsDataSummary,
                                 boolean needsPermanentInputCacheFile) {

            m_needsMultiPass = needsMultiPass;
            m_needsRandomAccess = needsRandomAccess;
            m_needsFactorLevels = needsFactorLevels;
            m_needsTotalRows = needsTotalRows;
            m_needsDataSummary = needsDataSummary;
            m_needsPermanentInputCacheFile = needsPermanentInputCacheFile;
        }

        public static InputRequirements getDefaultRequirements() {  return m_defaultReqs;      }

        /**
         * By default a node asks for every input feature except a permanent input cache file.
         */
        private static InputRequirements m_defaultReqs = new InputRequirements(true, true, true, true, true, false);

        public static InputRequirements getMinRequirements() {  return m_minReqs;      }

        private static InputRequirements m_minReqs = new InputRequirements(false, false, false, false, false, false);

        public static InputRequirements getPermanentInputRequirements() {      return m_permInputReqs;      }

        private static InputRequirements m_permInputReqs = new InputRequirements(true, true, true, true, true, true);

        public boolean needsMultiPass()             {    return m_needsMultiPass;       }
        public boolean needsRandomAccess()          {    return m_needsRandomAccess;    }
        public boolean needsFactorLevels()          {    return m_needsFactorLevels;    }
        public boolean needsTotalRows()             {    return m_needsTotalRows;       }
        public boolean needsDataSummary()           {    return m_needsDataSummary;     }
        public boolean needsPermanentInputCacheFile() {  return m_needsPermanentInputCacheFile;     }
    }


////////////////////////////////////////////////////////////////////////////////
//                              Multi-Pass Support
////////////////////////////////////////////////////////////////////////////////

    private EngineNode m_phaseParentNode = null;

    protected void setPhaseParentNode(EngineNode node) {
        m_phaseParentNode = node;
    }

    protected EngineNode getPhaseParentNode() {
        return m_phaseParentNode;
    }

    /**
     * Gets the phase with given number.
     */
    protected Phase getPhase(int phaseNum) throws Exception {
        return null;
    }

    /**
     * A phase of a multi-pass node, executed by an underlying child node. Each phase
     * declares its input/output/temp port requirements.
     */
    protected static class Phase {

       private Phase() {

       }

       public EngineNode m_parentNode = null;
       public String m_statusLabel = null;
       public EngineNode m_node = null;
       public PortSpec[] m_inputPortSpecs = null;
       public PortSpec[] m_outputPortSpecs = null;
       public XTProps m_props = null;
       public String m_modelString = null;
       public String m_modelParent = null;
       public String m_executeAfter = null;

       public int getNumInputs() {
          return m_inputPortSpecs == null ? 0 : m_inputPortSpecs.length;
       }

       public int getNumOutputs() {
          return m_outputPortSpecs == null ? 0 : m_outputPortSpecs.length;
       }

       public PortSpec getInputPortSpec(int portNum) {
          return m_inputPortSpecs == null ? null : m_inputPortSpecs[portNum];
       }

       public PortSpec getOutputPortSpec(int portNum) {
          return m_outputPortSpecs == null ? null : m_outputPortSpecs[portNum];
       }
    }

    /**
     * The simplest way to create a phase.
     *
     * When there are multiple datasources, say 2, and one datasource is the outcome of a
     * training phase (phase 1), it probably makes the most sense to do the following:
     *
     * Input port usage
     * 0 - datasource 0
     * 1 - datasource 1
     * 2 - temporary input from phase1
     *
     * Output port usage
     * 0 - temporary output from phase 1
     *
     * Temp port usage
     *    - temporary for phase 2
     *
     * @param statusLabel Label text to display when updating status bar.
     * @param node Implementation of this phase.
     * @param inputPorts Input ports used by this phase.
     * @param outputPorts Output ports used by this phase.
     */
    protected Phase createPhase(String statusLabel,
                                EngineNode node,
                                PortSpec[] inputPorts,
                                PortSpec[] outputPorts) {
        return createPhase(statusLabel, node, inputPorts, outputPorts, null, null);
    }

    protected Phase createPhase(String statusLabel,
                                EngineNode node,
                                PortSpec[] inputPorts,
                                PortSpec[] outputPorts,
                                XTProps props,
                                String modelString) {

        Phase ph = new Phase();
        ph.m_parentNode = this;
        ph.m_statusLabel = statusLabel;
        ph.m_node = node;
        ph.m_inputPortSpecs = inputPorts;
        ph.m_outputPortSpecs = outputPorts;
        ph.m_props = props;
        ph.m_modelString = modelString;

        // Links the child back to this node so it can find its multi-phase parent.
        node.setPhaseParentNode(this);

        return ph;
    }

    /**
     * A specification of a port usage. The returned PortSpec is what one of the
     * port specification arrays passed into the createPhase() method should be
     * set to.
     */
    protected static class PortSpec {

        private int m_portNum = 0;
        private boolean m_isInput = false;
        private boolean m_isTemp = false;

        private PortSpec(int portNum, boolean isInput, boolean isTemp) {
            m_portNum = portNum;
            m_isInput = isInput;
            m_isTemp = isTemp;
        }

        public boolean isInput() {
           return m_isInput;
        }

        public boolean isOutput() {
           // A temp port is neither an input nor an output.
           return !m_isInput && !m_isTemp;
        }

        public boolean isTemp() {
            return m_isTemp;
        }

        public int getPortNum() {
           return m_portNum;
        }
    }

    /**
     * Gets a port specification for the given index.
     */
    protected static PortSpec getInputPortSpec(int portNum) {
        return new PortSpec(portNum, true, false);
    }

    /**
     * Gets a port specification for the given index.
     */
    protected static PortSpec getOutputPortSpec(int portNum) {
        return new PortSpec(portNum, false, false);
    }

    /**
     * Gets a port specification for the given index.
     */
    protected static PortSpec getTempPortSpec(int portNum) {
        return new PortSpec(portNum, false, true);
    }

    /*
     *  Create a viewer on the application to show information for this execution object
     */
    protected void createExecViewer(String displayClassName) {
        sendMessageToApp("createExecViewer", new Object[] {getWorksheetID(), getNodeID(), getNodeName(), displayClassName});
    }

    /*
     *  Send a message to the execution viewer
     */
    protected Object sendMessageToExecViewer(String msg, Object[] args) {
        Object val = sendMessageToApp("sendMessageToExecViewer",  new Object[] {getWorksheetID(), getNodeID(), new Object[] {msg, args}});
        return val;
    }

    protected void closeExecViewer() {
        sendMessageToApp("closeExecViewer", new Object[] {getWorksheetID(), getNodeID()});
    }

    /**
     * Sends a message to the application.
     */
    protected static Object sendMessageToApp(String msg, Object[] args) {
        Object val =  EngineMessageHandler.sendMessageToApp(msg, args);
        return val;
    }


////////////////////////////////////////////////////////////////////////////////
//                            Node Execution Pause
////////////////////////////////////////////////////////////////////////////////

    private Object m_execPauseObject = new Object();
    private boolean m_execPause = false;

    protected void execPause() {
        synchronized (m_execPauseObject) {
            // A second pause while one is active returns at once instead of blocking a second
            // waiter.
            if(m_execPause) {
                System.out.println("execPause: recursive call");
                return;
            }
            try {
                m_execPause = true;
                // Blocks until execContinue notifies. wait releases the monitor, so execContinue
                // can acquire it.
                m_execPauseObject.wait();
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
            // Cleared even after an interrupt, so a later pause can wait again.
            m_execPause = false;
        }
    }

    protected void execContinue() {
        synchronized (m_execPauseObject) {
            // A continue with no pause pending is ignored; it is not remembered for a later
            // execPause.
            if(m_execPause) {
                m_execPauseObject.notify();
            }
        }
    }

    protected boolean execIsPaused() {
        // Read without synchronizing on the pause monitor, so the value may be stale.
        return m_execPause;
    }

    public boolean hasRandomSeed() {
        XTProps props = getNodeProperties();
        boolean seedExists = props.getValue("randomSeed", "").equals("enterSeed");
        boolean worksheetSeedsFixed = getWorksheetPropertiesManager().getFixRandomSeed();
        return (seedExists || worksheetSeedsFixed);
    }

    public long getRandomSeed() {
        XTProps props = getNodeProperties();
        long seed = getRandomSeedFromProps(props);
        return seed;
    }

    protected long getRandomSeedFromProps(XTProps props) {
        boolean seedExists = props.getValue("randomSeed", "").equals("enterSeed");
        boolean worksheetSeedsFixed = getWorksheetPropertiesManager().getFixRandomSeed();
        if (seedExists) {
            try {
                // A non-numeric or absent randomSeedValue is swallowed here. Control then falls
                // through to the time-based seed below, not to the worksheet's fixed seed.
                return Long.parseLong(props.getValue("randomSeedValue"));
            } catch (Exception ex) { /*Use default logic*/ }
        } else if (worksheetSeedsFixed) {

            //  If the worksheet's properties specify fixed seeds, derive a
            //  different seed for each node from its ID.

            int eltNum = 0;
            try {
                eltNum = Integer.parseInt(getNodeID());
            } catch (Exception ex) {
                // Fallback when the ID is not an integer; the modulo keeps the derived index in
                // 0..200, so at most 200 extra draws are made. Distinct IDs can map to the same
                // index and so get the same seed.
                eltNum = Math.abs(getNodeID().hashCode()) % 201;
            }

            // A fixed base seed makes each node's derived seed repeat across runs. Node "3", for
            // example, always gets the fourth value drawn from this generator.
            Random rng = new MinerRandom(12345L);
            long seed = rng.nextLong();
            // Skipping eltNum values gives node N the (N+1)th draw. A large integer ID means a
            // proportionally long loop.
            for (int i=0; i<eltNum; i++) {
                seed = rng.nextLong();
            }

            return seed;
        }

        // Reached when no seed is entered and the worksheet does not fix seeds, or when an entered
        // seed fails to parse. The result varies with each call.
        return System.currentTimeMillis();
    }




    public Random getRandomGenerator() { return new MinerRandom(getRandomSeed());  }

    public WorksheetPropertiesManager getWorksheetPropertiesManager() { return getNetworkManager().getWorksheetPropertiesManager(); }

    public XMLTree handleCallEngineNode(String group, XMLTree flt)  { return null; }

    /*
     * Normal engine node calls call this method to retrieve
     * data values.  Notice that the user is specifying which
     * port the cache should be retrieved from.
     * 
     * This loads the associated portion of the cache into an
     * Object array.  The objects depend on the type of the column.
     */
    public Object[] getOriginalData(int[] colNums, long firstRow, int numRows, int portIndex, boolean isInput) {
        Object[] val = null;
        long[][] blobOffsetData = null;
        long[][] blobLengthData = null;
        try {
            // Data is not read while the network is running, presumably because the cache files
            // may still be changing. Null tells the caller no data is available.
            if (colNums == null || getNetworkManager().isRunning()) {
                return null;
            }
            
            DataCacheFileReader rdr = getReader(portIndex, isInput);
            if (rdr == null)   return null;

            int totalNumColumns = getDataViewerNumColumns(portIndex, isInput);
            long totalNumRows = getDataViewerNumRows(portIndex, isInput); 

            // The requested row span must lie wholly within the cache. For example, with 100 rows,
            // firstRow 95 and numRows 10 returns null rather than a partial result.
            if (firstRow < 0 || (firstRow+numRows) > totalNumRows) {
                return null;
            }

            int numColumns = colNums.length;
            val = new Object[numColumns];
            String[] colTypes = new String[numColumns];

            XTMetaData md = isInput ? getInputMetaData(portIndex) : getOutputMetaData(portIndex);

            for (int i=0; i<numColumns; i++) {
                // Any out-of-range column rejects the whole request rather than skipping that
                // column.
                if (colNums[i] < 0 || colNums[i] >= totalNumColumns) {
                    return null;
                }
                String colType = md.getColumnType(colNums[i]);
                colTypes[i] = colType;
                // A column with a null or unrecognised type stays null in the result, and callers
                // skip it.
                if (colType != null) {
                    if (colType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
                        val[i] = new double[numRows];
                    } else if (colType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)) {
                        val[i] = new String[numRows];
                    } else if (colType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)) {
                        val[i] = new String[numRows];
                    } else if (colType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG)) {
                        val[i] = new long[numRows];
                    } else if (colType.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG)) {
                        // Blob columns are first gathered as offset/length pairs per row. The blob
                        // contents are then fetched in one call per column after the row loop.
                        if (blobOffsetData == null) {
                            blobOffsetData = new long[numColumns][];
                            blobLengthData = new long[numColumns][];
                        }
                        blobOffsetData[i] = new long[numRows];
                        blobLengthData[i] = new long[numRows];
                    }
                }
            }

            for (int row=0; row<numRows; row++) {

                for (int i=0; i<numColumns; i++) {
                    String colType = colTypes[i];
                    if (colType != null) {
                        if (colType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
                            ((double[])val[i])[row] = rdr.getDouble(firstRow + row, colNums[i]);
                        } else if (colType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)) {
                            ((String[])val[i])[row] = rdr.getCategoricalString(firstRow + row, colNums[i]);
                        } else if (colType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)) {
                            ((String[])val[i])[row] = rdr.getString(firstRow + row, colNums[i]);
                        } else if (colType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG)) {
                            ((long[])val[i])[row] = rdr.getDateTime(firstRow + row, colNums[i]);
                        } else if (colType.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG)) {
                            blobOffsetData[i][row] = rdr.getBlobOffset(firstRow + row, colNums[i]);
                            blobLengthData[i][row] = rdr.getBlobLength(firstRow + row, colNums[i]);
                        }
                    }
                }
            }

            if (blobOffsetData != null) {
                for (int i=0; i<numColumns; i++) {
                    String colType = colTypes[i];
                    if (colType != null && colType.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG)) {
                        // The offset/length arrays are replaced by the materialised blob column,
                        // whose element type comes from the reader.
                        val[i] = rdr.getBlobColumn(colNums[i], blobOffsetData[i], blobLengthData[i]);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return val;
    }


    ////////////////////////////////////////////////////////////////////////////////

    public String getNodeTempFileName(String tagName) {
        return getNetworkManager().getNodeTempFileName(getNodeID(), tagName);
    }
    public Set  getNodeTempFileTags() {
        return getNetworkManager().getNodeTempFileTags(getNodeID());
    }
    public void deleteNodeTempFile(String tagName) {
        getNetworkManager().deleteNodeTempFile(getNodeID(), tagName);
    }


    public File createWorkspaceTempFile(String prefix, String suffix)
                                                throws IOException   {
      // With no manager, the temp file goes to the system temp directory.
      File dirFile = m_networkManager==null ? null : new File(m_networkManager.getWorksheetDirPath());

      File tempFile = File.createTempFile(prefix,
                                          suffix,
                                          dirFile);
      return tempFile;
    }

    ////////////////////////////////////////////////////////////////////////////////
    private String m_nodeID = null;
    private EngineNetworkManager m_networkManager = null;
    private DataCacheFileReader[][] m_cacheFileReaders = null;
}
