package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Vector;

/**
 * Appends the rows of several inputs into one output, matching columns by name.
 */
public class AppendEngineNode extends EngineNode {

    /**
     * AppendEngineNode has no CNK process.
     */
    public boolean hasCNKProc() {
        return false;
    }

    /**
     * AppendEngineNode has a DataCache Process.
     */
    public boolean hasDataCacheProc() {
        return true;
    }

    /**
     * This is the property tag for the attribute that holds the legacy merge type.
     * <br>
     * Deprecated in favor of MULTI_APPEND_UNMATCHED_ATTRIBUTE_TAG together
     * with MULTI_APPEND_NUM_INPUTS_ATTRIBUTE_TAG. It is only read when
     * MULTI_APPEND_NUM_INPUTS_ATTRIBUTE_TAG is not set.
     */
    public static String MERGE_TYPE_ATTRIBUTE_TAG = "joinType";
    /**
     * Legacy merge type value denoting a full outer join.
     */
    public static String FULL_TYPE_ATTRIBUTE_TAG = "full";
    /**
     * Legacy merge type value denoting a left outer join.
     */
    public static String LEFT_TYPE_ATTRIBUTE_TAG = "left";
    /**
     * Legacy merge type value denoting a right outer join.
     */
    public static String RIGHT_TYPE_ATTRIBUTE_TAG = "right";
    /**
     * Legacy merge type value denoting an inner join.
     */
    public static String INNER_TYPE_ATTRIBUTE_TAG = "inner";

    /**
     * This is the property tag for the attribute that tells, per input, whether
     * columns of that input which are not present in all inputs are included.
     * <br>
     * By default it is true.
     * <br>
     * This property tag holds one value per input, keyed by the input number.
     */
    public static String MULTI_APPEND_UNMATCHED_ATTRIBUTE_TAG = "includeUnmatched";
    /**
     * This is the property tag for the attribute that holds the number of inputs
     * to append.
     */
    public static String MULTI_APPEND_NUM_INPUTS_ATTRIBUTE_TAG = "numInputs";

    /*
     * Match array is a 2-D array (# inputs x # output columns)
     * holding column numbers or -1 (if not in that input)
     */
    private int [][] m_columnNums;
    /*
     * m_intersection will hold the number of columns that
     * have matching names - i.e. columns existing in all
     * inputs. These are the first columns of the output.
     */
    private int m_intersection;
    private boolean [] m_isColumnCategorical;

    /**
     * Runs the append.
     */
    public boolean executeDataCacheProc() throws Exception {
        return multiAppend();
    }
 
    /**
     * Append a column to the output with the info from the input data field.
     */
    private void addDataField(XTMetaData inMD, XTMetaData outMD, String colName) {
        if (inMD.isCategoricalColumn(colName)) {
            final Vector levels = inMD.getCategoricalDataFieldLevels(colName);
            outMD.appendCategoricalDataField(colName, levels);
        } else if(inMD.isStringColumn(colName)){  
            final int stringWidth = inMD.getStringDataFieldWidth(colName);
            outMD.appendStringDataField(colName, stringWidth);
        } else if (inMD.isDateTimeColumn(colName)) {
            outMD.appendDateTimeDataField(colName);
        } else if(inMD.isBlobColumn(colName)) {        
            final String classname = inMD.getBlobDataFieldClassName(colName);
            outMD.appendBlobDataField(colName, classname);
        } else{
            outMD.appendContinousDataField(colName);
        } 
    }

    private void clearOutputVars() {
        m_columnNums = null;
        m_isColumnCategorical = null;
    }

    /*
     * recalculateOutputVarsForMulti is used to initialize the data transfer vars
     * when multiAppend() is called, and to get the correct meta data
     * when calculateOutputMetaData() is called
     */
    public XTMetaData calculateOutputMetaData(int outputNum) {
        XTMetaData md = null;
        try{
            // Builds only the layout, with no warning. The mapping arrays are then dropped,
            // because a meta data request needs no transfer state.
            md = recalculateOutputVarsForMulti(false);
            clearOutputVars();
        } catch(final Exception ex) {
            // no meta data is returned on failure
        }
        return md;
    }

    /**
     * Appends the rows of all inputs into the output data cache.
     * Returns false if the progress indicator requested cancellation.
     */
    public  boolean multiAppend() throws Exception{     
        
        // Retrieve properties
        final XTProps props = getNodeProperties();
        /*
         * Legacy networks store a two-input join type instead of the number
         * of inputs. In that case only two inputs are used and the join type
         * decides which inputs keep their unmatched columns.
         */
        int numInputs = props.getInt(MULTI_APPEND_NUM_INPUTS_ATTRIBUTE_TAG, -1);
        boolean oldNotation = false;
        if (numInputs == -1) {
            // An empty legacy join type means neither property is set. In that case every
            // connected input is appended.
            if ((props.getValue(MERGE_TYPE_ATTRIBUTE_TAG, "")).length() == 0) numInputs = getNumInputs();
            else {
                oldNotation = true;
                numInputs = 2;
            }
            
        }
        // Each input's meta data, unmatched flag, column count and row count are gathered up
        // front. totalRowCount is the denominator for progress and becomes the output row count.
        final XTMetaData[] inputMD = new XTMetaData[numInputs];
        final boolean[] includeUnmatched = new boolean[numInputs];
        final long [] rowCounts = new long[numInputs];
        final int [] numColumns = new int[numInputs];
        String[] matchPath = new String[]{MULTI_APPEND_UNMATCHED_ATTRIBUTE_TAG, ""};
        long totalRowCount = 0;
        for (int i = 0; i<numInputs; i++) {
            inputMD[i] = getInputMetaData(i);
            matchPath[1] = Integer.toString(i);
            includeUnmatched[i] = props.getBoolean(matchPath, true);
            numColumns[i] = inputMD[i].getNumColumns();
            rowCounts[i] = inputMD[i].getNumRows();
            totalRowCount += rowCounts[i];
        }
        if (oldNotation) {
            // the legacy join type decides which inputs keep unmatched columns
            final String method = props.getValue(MERGE_TYPE_ATTRIBUTE_TAG, FULL_TYPE_ATTRIBUTE_TAG);
            final boolean isFull = method.equals(FULL_TYPE_ATTRIBUTE_TAG);
            // Legacy mapping: "full" keeps unmatched columns of both inputs, "left" only of input
            // 0, "right" only of input 1. "inner" or any other value keeps neither.
            includeUnmatched[0] = isFull || method.equals(LEFT_TYPE_ATTRIBUTE_TAG);
            includeUnmatched[1] = isFull || method.equals(RIGHT_TYPE_ATTRIBUTE_TAG);
            
        }

        // Setup inputs and output vars
        final XTMetaData outputMetaData = recalculateOutputVarsForMulti(true);
        
        // Initialize vars 
        FileInputStream inFIS = null;
        BufferedInputStream inBIS = null;
        DataInputStream inDIS = null;
        DataCacheRowBuf inBuf = null;
        RandomAccessFile inBlobFile = null;
        
        // And the output merge file and some vars used later
        final FileOutputStream mergedStream = new FileOutputStream(getOutputDataCacheFileName(0));
        final BufferedOutputStream mergedBuffer = new BufferedOutputStream(mergedStream);
        final DataOutputStream mergedOutputStream = new DataOutputStream(mergedBuffer);
        final DataCacheRowBuf outputBuf = new DataCacheRowBuf(outputMetaData);
        
        // ...and the output blob file
        OutputStream outBlobFile = null;
        // The blob output file is opened only when the output layout has blob columns. If opening
        // it fails, the append goes on without a blob file.
        if (outputBuf.containsBlobs()) {
            try {
                final String outBlobFileName = getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0);
                outBlobFile = new BufferedOutputStream(new FileOutputStream(outBlobFileName, false));
                outputBuf.setWriteBlobFile(outBlobFile);
            } catch (final Exception ex) {}
        }
        
        try {

            // level vectors are looked up lazily and cached per input column and per output column
            Vector[][] origLevels  = new Vector[numInputs][];
            for (int inputNum=0; inputNum < numInputs; inputNum++){
                origLevels[inputNum]  = new Vector[inputMD[inputNum].getNumColumns()];
                for (int cNum=0; cNum<origLevels[inputNum].length; cNum++) origLevels[inputNum][cNum] = null;
            }
            int numOutputColumns = outputMetaData.getNumColumns();
            Vector[] newLevels = new Vector[numOutputColumns];  
            for (int i=0; i<newLevels.length; i++) newLevels[i] = null;
            
            // This outer loop just iterates over the inputs
            long curRow = 0;
            for (int inputNum = 0; inputNum < numInputs; inputNum++) {
    

                try {
                    // Closes the previous input's streams before the next input is opened, so only
                    // one input file is open at a time.
                    if (inDIS != null) inDIS.close();
                } catch (final Exception ex) {}
                inDIS = null;
                try {  
                    if (inBlobFile != null) inBlobFile.close();
                } catch (final Exception ex) {}
                inBlobFile = null;
                
                inFIS = new FileInputStream(getInputDataCacheFileName(inputNum));
                inBIS = new BufferedInputStream(inFIS);
                inDIS = new DataInputStream(inBIS);
                
                // Input buffer
                inBuf = new DataCacheRowBuf(inputMD[inputNum]);

                inBlobFile = null;
                // A blob file is attached only if this input has blob columns. If it cannot be
                // opened, rows are still read without blobs.
                if (inBuf.containsBlobs()) {
                    try {
                        final String blobFileName = getNetworkManager().getInputDataBlobFileName(getNodeID(), inputNum);
                        inBlobFile = new RandomAccessFile(blobFileName, "r");
                        inBuf.setReadBlobFile(inBlobFile);
                    } catch (final Exception ex) {} // continue without blobs
                }
                
                
                    // Read every row of this input.
                    for (curRow = 0; curRow < rowCounts[inputNum]; curRow++) {
                        inBuf.readRow(inDIS);
                        
                        for (int i=0; i<numOutputColumns; i++){
                            // This is the input column for output column i, or -1 when this input
                            // lacks that column. A -1 writes NA.
                            final int rightCol = m_columnNums[inputNum][i];
                            
                            if (rightCol >= 0) {
                                // Input 0 values and non-categorical values are copied as they
                                // are. Categorical values from later inputs are level indexes into
                                // that input's own level list, so they are translated through the
                                // level string.
                                if (inputNum != 0 && m_isColumnCategorical[i]) {
                                    // Need to map from the levels on the current input category to new output category.
                                    final double originalLevelIndex = inBuf.getDouble(rightCol);
                                    if (Double.isNaN(originalLevelIndex)) {
                                        outputBuf.setNA(i);
                                    } else {
                                        
                                        final String outColName = outputMetaData.ordinalToName(i);
                                        if (origLevels[inputNum][rightCol] == null) {
                                            origLevels[inputNum][rightCol] = inputMD[inputNum].getCategoricalDataFieldLevels(outColName);
                                        }
                                        if (newLevels[i] == null) {
                                            newLevels[i] = outputMetaData.getCategoricalDataFieldLevels(outColName);
                                        }
                                        // The value is translated by level name. Example: input 0
                                        // has levels [a, b] and input 1 has levels [b, c], so the
                                        // output has [a, b, c]. A value of 1 in input 1 ("c") is
                                        // written as 2.
                                        final int outputLevelID = newLevels[i].indexOf(origLevels[inputNum][rightCol].get((int) originalLevelIndex));
                                        outputBuf.setDouble(i, outputLevelID);
                                    }
                                } else {
                                    // the first input's levels come first in the output levels, so its values can be copied directly
                                    outputBuf.copyColumn(i, rightCol, inBuf);
                                }
                                
                            } else {
                                outputBuf.setNA(i);
                            }

                        } // for i
                        
                        // A row is written for every input row, whether or not it holds NA values.
                        outputBuf.writeRow(mergedOutputStream);

                        
                        // Update progress indicator
                        final int tempPercentDone = (int) (100.0 * ((double) curRow / (double) totalRowCount));
                        // On cancellation this returns false at once. The finally block still
                        // closes the files, but the row count and output meta data are not set.
                        if (!updateProgressIndicator(tempPercentDone)) {
                            return false;
                        }
                    } // for cur row
            } // for input num
      
      
            // Runs only after every input has been fully read.
            outputMetaData.setNumRows(totalRowCount);
            setOutputMetaData(0, outputMetaData);
        } finally {
      
            // The mapping arrays are per-run state. They are cleared even when the run throws or
            // is cancelled.
            clearOutputVars();
            
            try { if (inDIS != null) inDIS.close();} catch (final Exception ex) {}
            try { if (inBlobFile != null) inBlobFile.close();} catch (final Exception ex) {}
      
            // Flushing writes out the buffered rows before the data cache file is closed.
            mergedOutputStream.flush();
            mergedOutputStream.close();
      
      
            try {
                if (outBlobFile != null) outBlobFile.flush();
                outBlobFile.close();
            } catch (final Exception ex) {}
            
        }
      
        // All OK
        return true;
    }
    
    /**
     * Reads one include-unmatched flag per input from the property path [includeUnmatched, input
     * number]. Each flag defaults to true.
     */
    public static boolean [] getMultiIncludeUnmatched(final XTProps props, final int numInputs) {
        final boolean [] includeUnmatched = new boolean[numInputs];
        final String[] matchPath = {MULTI_APPEND_UNMATCHED_ATTRIBUTE_TAG, ""};
        for (int i = 0; i<numInputs; i++) {
            matchPath[1] = Integer.toString(i);
            includeUnmatched[i] = props.getBoolean(matchPath, true);
        }
        // The legacy join type overrides the first two flags only when numInputs is -1.
        if (numInputs == -1) {
            // the legacy join type decides which inputs keep unmatched columns
            final String method = props.getValue(MERGE_TYPE_ATTRIBUTE_TAG, FULL_TYPE_ATTRIBUTE_TAG);
            final boolean isFull = method.equals(FULL_TYPE_ATTRIBUTE_TAG);
            includeUnmatched[0] = isFull || method.equals(LEFT_TYPE_ATTRIBUTE_TAG);
            includeUnmatched[1] = isFull || method.equals(RIGHT_TYPE_ATTRIBUTE_TAG);
        }
        return includeUnmatched;
    }
    
    /**
     * Builds the output meta data and the column mapping used by multiAppend.
     */
    private XTMetaData recalculateOutputVarsForMulti(final boolean complete) throws Exception {
        
        final XTMetaData outputMetaData = new XTMetaData();
        
        // Retrieve properties
        final XTProps props = getNodeProperties();
        /*
         * Legacy networks store a two-input join type instead of the number
         * of inputs. In that case only two inputs are used and the join type
         * decides which inputs keep their unmatched columns.
         */
        int numInputs = props.getInt(MULTI_APPEND_NUM_INPUTS_ATTRIBUTE_TAG, -1);
        boolean oldNotation = false;
        if (numInputs == -1) {
            // The same legacy or new property resolution as in multiAppend. Both places must agree
            // so the layout matches the rows written.
            if ((props.getValue(MERGE_TYPE_ATTRIBUTE_TAG, "")).length() == 0) numInputs = getNumInputs();
            else {
                oldNotation = true;
                numInputs = 2;
            }
            
        }
        final boolean [] includeUnmatched = getMultiIncludeUnmatched(props, numInputs); // this is used for matching and not matching columns!
        if (oldNotation) {
            final String method = props.getValue(MERGE_TYPE_ATTRIBUTE_TAG, FULL_TYPE_ATTRIBUTE_TAG);
            final boolean isFull = method.equals(FULL_TYPE_ATTRIBUTE_TAG);
            includeUnmatched[0] = isFull || method.equals(LEFT_TYPE_ATTRIBUTE_TAG);
            includeUnmatched[1] = isFull || method.equals(RIGHT_TYPE_ATTRIBUTE_TAG);
        }
        
        final XTMetaData[] inputMD = new XTMetaData[numInputs];
        final int [] numColumns = new int[numInputs];
        
        for (int i = 0; i<numInputs; i++) {
            inputMD[i] = getInputMetaData(i);
            numColumns[i] = inputMD[i].getNumColumns();
        }
        
        /* 
         * Set up the output store.
         * Check for invalid data types on the fly and fill in the match infos.
         */
        int outputColumns = 0;
        int numIntersections = 0;
        int numCombinedCols = 0;
        
        // this will store the adjusted level Vector for categorical variables
        final HashMap columnNames = new HashMap();
        
        // this will initially track columns present in ALL inputs, then SOME; first pass == true
        boolean firstCheck = true; 
        
        // first pass over input 0 collects the columns present in ALL inputs,
        // second pass over all inputs collects the columns present in SOME inputs
        for (int i=0; i<numInputs; i++){
            for (int col = 0; col < numColumns[i]; col++) {
                final String colName = inputMD[i].ordinalToName(col);
                // Input 0 columns are always examined. Columns of later inputs are examined only
                // if the output does not already have them.
                if (i == 0 || outputMetaData.nameToOrdinal(colName) == -1) {
                    final String type = inputMD[i].getColumnType(col);
                    final boolean isCategorical = type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
                    // Levels from later inputs that hold this column are added below. The list
                    // ends up with input 0's levels first, then new ones in input order.
                    final Vector levels = inputMD[i].getCategoricalDataFieldLevels(colName);
                    int numInputsColumnIn = 1; // we'll count how many inputs this columns is present in
                    
                    // check in all the rest of the inputs
                    for (int nextInput=i + 1; nextInput < numInputs; nextInput++) {
                        final int colOrd = inputMD[nextInput].nameToOrdinal(colName);
                        if (colOrd == -1)               continue;
                        
                        // matched on this column...
                        numInputsColumnIn++;
                      
                        //..check data types...
                        if (! inputMD[nextInput].getColumnType(colName).equals(type)){
                            // A column that shares a name across inputs but differs in type stops
                            // the whole append.
                            throw new RuntimeException(colName + " must be the same type in all inputs.");
                        }
                        
                        //...add new levels if categorical !
                        if(isCategorical){
                            final Vector newlevels = inputMD[nextInput].getCategoricalDataFieldLevels(colName);
                            for(int l=0;l<newlevels.size();l++){
                                final String levStr = (String) newlevels.get(l);
                                if(! levels.contains(levStr)) levels.add(levStr);
                            }
                        }
                        
                    }
                    
                    // In pass one a column counts as matched only if every input has it.
                    if (firstCheck && numInputsColumnIn == numInputs) {
                      
                        // found a column present in all inputs
                        numIntersections++;
                        numCombinedCols++;
                        
                        outputColumns++;
                        addDataField(inputMD[i], outputMetaData, colName);
                        columnNames.put(colName, levels);
                    } else if (!firstCheck && includeUnmatched[i]) {
                            
                        if (numInputsColumnIn > 1) numCombinedCols++;
                        if(outputMetaData.nameToOrdinal(colName) == -1){
                            outputColumns++;
                            addDataField(inputMD[i], outputMetaData, colName);
                        }
                        columnNames.put(colName, levels);
                    }  
                }//.adding columns (if necessary and appropriate)
                                
            }
            if (firstCheck) {
                // restart with input 0 for the second pass
                firstCheck = false;
                // Setting i to -1 makes the loop increment restart pass two at input 0.
                i = -1; //set to -1 so next loop is 0
                
            }
            
            
        }// done looping through all of the input/ColumnNames for matches
        
        // The warning is only printed during a real run, not for meta data requests.
        if (complete && numIntersections == 0) printlnWarning("No matching columns found in inputs.");
        m_isColumnCategorical = new boolean[outputColumns];
        
        // Every entry is filled by the final loop below, using nameToOrdinal, which gives -1 when
        // an input lacks the column.
        m_columnNums = new int[numInputs][outputColumns];
        for (int i=0; i<numInputs; i++) {
            // add any unmatched columns still missing, record which output
            //   columns are categorical and set the combined levels
            
            Vector inputColumnNames = inputMD[i].getColumnNames();
            for (int col = 0; col < inputColumnNames.size(); col++) {
                final String colName = (String) inputColumnNames.get(col);
                boolean updateStats = false;
                // A column still missing from the output is added here if its input's flag allows
                // it.
                if (outputMetaData.nameToOrdinal(colName) == -1) {
                    if (includeUnmatched[i]) {
                        addDataField(inputMD[i], outputMetaData, colName);
                        updateStats = true;
                    }
                    
                } else { // columns already in the output keep their categorical flag
                    updateStats = true;
                }
                if (updateStats) {
                    final int oColNum = outputMetaData.nameToOrdinal(colName);
                    m_isColumnCategorical[oColNum] = inputMD[i].isCategoricalColumn(colName);
                }
                
                // For each categorical output column, the merged level list collected in
                // columnNames is passed to the output meta data under the column's name.
                if(outputMetaData.getColumnType(colName).equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)){
                    final Vector adjLevels = (Vector) columnNames.get(colName);
                    outputMetaData.appendCategoricalDataField(colName, adjLevels);
                }
            }

        }
        
        // The first m_intersection output columns are the ones present in all inputs.
        m_intersection = numIntersections;
        
        // now run through the output columns to get the column number of each in every input
        for (int out = 0; out < outputColumns; out++){// step through output columns
            // Matching is by column name only. Column positions may differ between inputs.
            final String cName = outputMetaData.ordinalToName(out);
            for (int in = 0; in < numInputs; in++) m_columnNums[in][out] = inputMD[in].nameToOrdinal(cName);

        }
        return outputMetaData;
    }

}
