/*
 * Turns selected numeric columns into categorical bin columns. Bins have equal ranges, user-given
 * edges, or quantile-based equal counts, and the bin count can come from a fixed setting or from
 * the Sturges, Scott or Freedman-Diaconis rules. procSetProperties reads the node properties and
 * sizes the per-column state; the state is indexed by input column or by output column as each
 * field notes. execute is then called once per chunk, and the runs go in this order: a Freedman
 * pass that finds bin counts, a quantile pass that finds equal-count edges, and a final pass that
 * writes bin codes and level labels. calculateOutputMetaData describes the output columns
 * independently of that state.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

/**
 * This class is used to supply a CNK procedure with the logic to split a
 * continuous variable into a categorical variable based on equal ranges or
 * equal counts.
 */
public class CreateBinsEngineNode extends EngineNode implements
		CNKProcJavaTransformExec {
	/**
	 * Keys read from the node properties. Per-column values are read through a three-part path
	 * made of the user-defined key, the column name and one of these keys.
	 */
	public static String COLUMNS_ATTRIBUTE_TAG = "outgoingColumns"; 
	public static String NUM_BINS_ATTRIBUTE_TAG = "numBins"; 
	public static String REPLACE_ATTRIBUTE_TAG = "replace"; 
	public static String SUFFIX_ATTRIBUTE_TAG = "binSuffix"; 
	public static String EQUAL_COUNTS_ATTRIBUTE_TAG = "equalCounts"; 
	public static String EQUAL_RANGE_ATTRIBUTE_TAG = "equalRange"; 
	public static String K_VALUE_ATTRIBUTE_TAG = "kValue"; 
	public static String USER_DEFINED_ATTRIBUTE_TAG = "userDef"; 
	public static String IS_USER_DEFINED_ATTRIBUTE_TAG = "isUserDef"; 
	public static String RANGE_SPECS_ATTRIBUTE_TAG = "range"; 
	public static String STURGES_ATTRIBUTE_TAG = "sturges";
	public static String FREEDMAN_ATTRIBUTE_TAG = "freedman";
	public static String SCOTT_ATTRIBUTE_TAG = "scott";
	/**
	 * Sample size handed to each statistics accumulator, and used in the out-of-memory message to
	 * estimate the space needed.
	 */
	public static int DEFAULT_K_VALUE = 5000;
    /**
     * Indexed by input column; true for each column chosen for binning.
     */
    private boolean []m_columnsToBin = null;
    /**
     * Indexed by output column, which is the input column in replace mode or an appended column
     * otherwise.
     */
    private int []m_numBins = null;
    /**
     * Maps an input column ordinal to the output column that receives its bin codes; only entries
     * for binned columns are set.
     */
    private int []m_mapping = null;
    private int m_numColumns = 0;
    /**
     * Upper bound of each bin per output column, searched in order by getBinNum.
     */
    protected double [][]m_binMaxVals = null;
    /**
     * Holds two values per output column: the smallest and largest bin boundary.
     */
    protected double [][]m_binRanges = null;
    private XTMetaData m_metaData = null;
    private boolean m_replace = false;
    /**
     * Names of the columns to bin, in the order chosen; this order fixes where appended columns
     * go.
     */
    private Vector m_binColumns = null;
    /**
     * While true, chunks feed the quantile accumulators instead of being binned.
     */
    private boolean m_calculateHistogramRun = true;
    /**
     * While true, chunks feed the Freedman accumulators. It is cleared on the last chunk of that
     * pass or on an exception.
     */
    private boolean m_calculateFreedmanNumBinsRun = true;
    /**
     * Indexed by input column; non-null only for columns whose bin count comes from
     * Freedman-Diaconis.
     */
    private ByColumnStatisticAccumulator.ByContinuousColumnStats []m_freedmanBCS = null;
    private boolean m_allSturges = false;
    private boolean m_allFreedman = false;
    private boolean m_allScott = false;
    private boolean m_anySturges = false;
    private boolean m_anyFreedman = false;
    private boolean m_anyScott = false;
    /**
     * Per-column record of which rule set the bin count. Sturges and Scott are indexed by output
     * column and Freedman by input column.
     */
    private boolean [] m_userDefinedSturges = null;
    private boolean [] m_userDefinedFreedman = null;
    private boolean [] m_userDefinedScott = null;
    private boolean m_equalCounts = true;
    /**
     * Indexed by input column; non-null only for equal-count columns while the quantile pass runs.
     * Entries are released once their edges are built.
     */
    private ByColumnStatisticAccumulator.ByContinuousColumnStats []m_bCS = null;
    private int m_kValue = DEFAULT_K_VALUE;
	/**
	 * Label for each bin, such as "03: [2,5)", indexed by output column and then by bin number.
	 */
	private String [][]m_newLevels = null;
	/**
	 * Maps each output category code to the bin number it stands for. Slots not yet used hold -1.
	 */
	private int [][]m_orderNewLevels = null;
	/**
	 * Number of categories assigned so far per output column; it is also the next code to hand
	 * out.
	 */
	private int []m_lastLevel = null;
	/**
	 * Zero-pads bin numbers so labels sort by number, for example "01" to "12" when there are 12
	 * bins.
	 */
	private DecimalFormat m_format = new DecimalFormat();
	/**
	 * Status text saved before a statistics pass so it can be restored when the pass ends; null
	 * means no pass has started.
	 */
	private String m_statusBarText = null;
    
	
    
    public boolean hasCNKProc() {
        return true;
    }
    
    public boolean hasDataCacheProc() {
        return false;
    }
    
    // create the CNK proc
    public CNKProc procCreate() {
        // Registers this node as the executor, so the transform proc hands each chunk to execute.
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        return proc;
    }
    
    public void procSetProperties(CNKProc proc) {
        // Resets all per-run state from the current properties. It must run before execute,
        // because every array used there is allocated here.
        XTProps dialogProps = getNodeProperties();
        m_metaData = getInputMetaData(0);
        m_statusBarText = null;
        
        m_binColumns = dialogProps.getSubProperties(COLUMNS_ATTRIBUTE_TAG);
        m_replace = dialogProps.getBoolean(REPLACE_ATTRIBUTE_TAG, true);
        m_equalCounts = dialogProps.getBoolean(EQUAL_COUNTS_ATTRIBUTE_TAG, false);
        m_kValue = dialogProps.getInt(K_VALUE_ATTRIBUTE_TAG, DEFAULT_K_VALUE);
        m_allSturges = dialogProps.getBoolean(STURGES_ATTRIBUTE_TAG, false);
        m_allFreedman = dialogProps.getBoolean(FREEDMAN_ATTRIBUTE_TAG, false);
        m_allScott = dialogProps.getBoolean(SCOTT_ATTRIBUTE_TAG, false);
        // Either key switches on per-column settings read through the user-defined property path.
        boolean userDefined = dialogProps.getBoolean(USER_DEFINED_ATTRIBUTE_TAG, false) ||
        	dialogProps.getBoolean(IS_USER_DEFINED_ATTRIBUTE_TAG, false);
        if (userDefined) { //Equal Counts are not allowed with user defined continuous columns.
        	m_equalCounts = false;
        }

        int binCount = dialogProps.getInt(NUM_BINS_ATTRIBUTE_TAG, 0);
        // For example, 12 bins gives log10(12) = 1.08, truncated to 1, plus 1 = 2 digits. The
        // small offset keeps exact powers of ten, such as 1000 giving 2.9999…, from rounding down
        // a digit.
        int digitCount = (int)( Math.log(binCount) / Math.log(10) + .0001) + 1;
		m_format = new DecimalFormat();
		m_format.setMinimumIntegerDigits(digitCount);
		m_format.setMaximumFractionDigits(0);
		m_format.setGroupingUsed(false);
		
        // In append mode the output holds every input column plus one new column per binned
        // column, so each array spans both.
        int existColumns = m_metaData.getNumColumns();
        int totalColumns = existColumns;
        m_numColumns = m_binColumns.size();
        if (!m_replace) {
            totalColumns += m_numColumns;
        }
        // Arrays indexed by input column and arrays indexed by output column share this size, so
        // either kind of index fits.
        m_bCS = new ByColumnStatisticAccumulator.ByContinuousColumnStats[totalColumns];
        m_columnsToBin = new boolean[totalColumns];
        m_numBins = new int[totalColumns];
        m_binMaxVals = new double [totalColumns][];
        m_binRanges = new double [totalColumns][];
        m_mapping = new int[totalColumns];
        m_lastLevel = new int[totalColumns];
        m_newLevels = new String[totalColumns][];
        m_orderNewLevels = new int[totalColumns][];
        m_freedmanBCS = new ByColumnStatisticAccumulator.ByContinuousColumnStats[totalColumns];
        m_userDefinedFreedman = new boolean[totalColumns];
        m_userDefinedSturges = new boolean[totalColumns];
        m_userDefinedScott = new boolean[totalColumns];
        m_calculateFreedmanNumBinsRun = false; //If there are no input columns it is never run.
        m_anyFreedman = false;
        m_anySturges = false;
        m_anyScott = false;
        //figure out which columns need to be binned, and how many bins to
        //create for each of them
        String [] udPath = new String[3];
        // The path slots start empty; the column name and the attribute key are filled in for each
        // lookup.
        for (int i = 0; i < 3; i++) { udPath[i] = ""; }
        udPath[0] = USER_DEFINED_ATTRIBUTE_TAG;
        // Appended bin columns are numbered from the first index after the existing columns.
        int newCol = existColumns;
        for (int i = 0; i < m_numColumns; i++) {
            String columnName = (String)m_binColumns.get(i);
            udPath[1] = columnName;
            int origColumnNum = m_metaData.nameToOrdinal(columnName);
            int columnNum = origColumnNum;
            // For example, with 5 input columns and columns 1 and 3 chosen, append mode maps 1 to
            // 5 and 3 to 6, while replace mode maps each to itself.
            if (!m_replace) {
                m_mapping[columnNum] = newCol;
                columnNum = newCol++;
            }
            else {
                m_mapping[columnNum] = columnNum;
            }
            m_columnsToBin[origColumnNum] = true;
            m_bCS[origColumnNum] = null;
            m_freedmanBCS[origColumnNum] = null;
            udPath[2] = NUM_BINS_ATTRIBUTE_TAG;
            // The per-column bin count falls back to the global count when the column has no own
            // setting.
            m_numBins[columnNum] = userDefined ?  dialogProps.getInt(udPath, binCount) : binCount;
            udPath[2] = STURGES_ATTRIBUTE_TAG;
            // A global rule overrides every per-column choice. A per-column rule is only honoured
            // when no other global rule is set, and when several apply, Sturges beats Scott, which
            // beats Freedman.
            boolean sturges = m_allSturges ? true : 
            	userDefined && dialogProps.getBoolean(udPath, false) && !m_allScott && !m_allFreedman;
            udPath[2] = SCOTT_ATTRIBUTE_TAG;
            boolean scott = m_allScott ? true: 
            	userDefined && dialogProps.getBoolean(udPath, false) && !m_allSturges && !m_allFreedman;
            udPath[2] = FREEDMAN_ATTRIBUTE_TAG;
            boolean freedman = m_allFreedman ? true: 
            	userDefined && dialogProps.getBoolean(udPath, false) && !m_allScott && !m_allSturges;
            // Sturges and Scott counts come straight from the metadata, so the bins can be set up
            // at once.
            if (sturges) {
            	m_numBins[columnNum] = sturges(m_metaData);
            	m_userDefinedSturges[columnNum] = true;
            	m_anySturges = true;
            } else if (scott) {
            	m_numBins[columnNum] = scott(m_metaData, udPath[1]);
            	m_userDefinedScott[columnNum] = true;
            	m_anyScott = true;
            } else if (freedman) {
                // The Freedman count needs quartiles from a full data pass, so only an accumulator
                // is created now. setColumnBinProperties is deferred until
                // calculateFreedmanNumBins finishes.
                m_freedmanBCS[origColumnNum] = new ByColumnStatisticAccumulator.ByContinuousColumnStats(1, 
                		m_metaData.getColumnMin(columnName), 
                		m_metaData.getColumnMax(columnName), 
                		m_metaData.getNumRows(), 4, m_kValue);
	            m_userDefinedFreedman[origColumnNum] = true;
	            m_calculateFreedmanNumBinsRun = true;
	            m_anyFreedman = true;
	            continue; //Don't need an array of doubles for max and ranges yet.
            }
            // The column is one with a bin count already known, so its bounds and labels can be
            // built now.
            setColumnBinProperties(columnNum, origColumnNum, columnName, 
                                   userDefined, dialogProps);
        }
        // Even with no equal-count column, one quantile pass over all chunks runs before binning
        // starts.
        m_calculateHistogramRun = true;
        setUpdateResponsibility(this);
    }
    
    private void setColumnBinProperties(int columnNum, int origColumnNum, 
            				           String columnName, boolean userDefined, 
            				           XTProps dialogProps) {
        //setup the bin sizes for each of the columns
    	String [] udPath = new String[3];
    	for (int i = 0; i < 3; i++) { udPath[i] = ""; }
    	udPath[0] = USER_DEFINED_ATTRIBUTE_TAG;
    	udPath[1] = columnName;
        // All four arrays are sized from the bin count, so that count must be final before this
        // runs; this is why Freedman columns call this only after their pass.
        m_binMaxVals[columnNum] = new double[m_numBins[columnNum]];
        m_binRanges[columnNum] = new double[2]; //min and max of bins
        m_newLevels[columnNum] = new String[m_numBins[columnNum]];
        m_orderNewLevels[columnNum] = new int[m_numBins[columnNum]];
        //initialize the mapping to be null values
        for (int i = 0; i < m_orderNewLevels[columnNum].length; i++) {
        	m_orderNewLevels[columnNum][i] = -1;
        }
        udPath[2] = EQUAL_COUNTS_ATTRIBUTE_TAG;
        // Equal counts are used when set globally, or per column in user-defined mode. The edges
        // are filled in later by calculateHistogram.
        if (m_equalCounts || userDefined && dialogProps.getBoolean(udPath, false)) {//Equal counts
            int kValue = m_kValue;
            long numRows = m_metaData.getNumRows();
            try {
                // The accumulator is built with the column's min, max, row count and bin count,
                // and quantile tracking is sized by the row count.
                m_bCS[origColumnNum] = new ByColumnStatisticAccumulator.ByContinuousColumnStats(1, 
                		m_metaData.getColumnMin(columnName), 
                		m_metaData.getColumnMax(columnName), 
                		numRows, m_numBins[columnNum], kValue);
                m_bCS[origColumnNum].initQuantileStatistics(numRows);
            }
            catch(OutOfMemoryError oom) {
                // The estimate shown is bins times k times 2.0.
                String totalMem = getNetworkManager().getWorksheetPropertiesManager().
                formatFreeDouble(m_numBins[columnNum] * kValue * 2.0);
                printlnError("Unable to allocate required space.  Requesting " + 
                        m_numBins[columnNum] + " bins * " + kValue +
                        " doubles = " + totalMem + " bytes");
                // Every accumulator is dropped, not just this column's, so the quantile pass
                // collects no statistics for any column.
                for (int i = 0; i < m_columnsToBin.length; i++) {
                    m_bCS[i] = null;
                }
            }
            catch(Exception e) {
                printlnError("Unable to calculate equal counts.");
                for (int i = 0; i < m_columnsToBin.length; i++) {
                    m_bCS[i] = null;
                }
            }
        }
        else { //Equal Range
        	udPath[2] = EQUAL_RANGE_ATTRIBUTE_TAG;
        	double [] edges = null;
        	boolean useEdges = false;
        	// Equal ranges are used when per-column settings are off, or when the column asks for
        	// equal ranges.
        	if (!userDefined || dialogProps.getBoolean(udPath, false) == true) {
                double maxVal = m_metaData.getColumnMax(columnName);
                double minVal = m_metaData.getColumnMin(columnName);
        		// For example, min 0, max 10 and 4 bins give a step of 2.5 and upper bounds 2.5,
        		// 5, 7.5, 10. The last bound is set to max exactly, which avoids rounding drift.
        		double binInc = ((maxVal - minVal)/m_numBins[columnNum]);
        		for (int i = 0; i < m_numBins[columnNum]; i++) {
                    if (i < m_numBins[columnNum]-1) {
                        m_binMaxVals[columnNum][i] =
                            minVal + binInc * (i+1);
                        if (i == m_numBins[columnNum]-2) {
                            m_binMaxVals[columnNum][i + 1] = maxVal;
                        }
                    }
                    // These are written on every iteration but hold the same two values.
                    m_binRanges[columnNum][0] = minVal;
                    m_binRanges[columnNum][1] = maxVal;
                    // Labels are half-open except the last, which is closed. In the example above
                    // they read "1: [0,2.5)" through "4: [7.5,10]".
                    m_newLevels[columnNum][i] = m_format.format(i+1);
                    String lowStr = getRoundedString(m_metaData, origColumnNum, 
                    								 minVal + binInc * i);
                    if (i == m_numBins[columnNum]-1) {
                        String highStr = getRoundedString(m_metaData, origColumnNum, 
                        									   maxVal);
                        m_newLevels[columnNum][i] += ": [" + lowStr + "," + highStr + "]";
                    } else {
                        String highStr = getRoundedString(m_metaData, origColumnNum, 
                        									   minVal + binInc * (i + 1));
                        m_newLevels[columnNum][i] += ": [" + lowStr + "," + highStr + ")";
                    }
        		}
        	} else { //User defined
        		// User-defined edges come from a ';'-separated string, which is parsed, filtered
        		// and sorted by convertStringToArray.
        		udPath[2] = RANGE_SPECS_ATTRIBUTE_TAG;
        		String str = dialogProps.getValue(udPath);
                if (str.length() > 0) {
                    edges = convertStringToArray(str);
                    // An empty, wholly unparsable or too short spec falls back to even steps across min..max.
                    useEdges = edges != null && edges.length > 0
                            && edges.length >= m_numBins[columnNum] - 1;
                }
        		double maxVal = m_metaData.getColumnMax(columnName);
        		double minVal = m_metaData.getColumnMin(columnName);
        		double binInc = ((maxVal - minVal)/m_numBins[columnNum]);
        		double maxBinVal = maxVal;
        		double minBinVal = minVal;
        		// For example, 4 bins with edges "10;20;30" on a column from 0 to 50 give upper
        		// bounds 10, 20, 30, 50 and labels "1: [0,10)", "2: [10,20)", "3: [20,30)", "4:
        		// [30,50]".
        		for (int i = 0; i < m_numBins[columnNum]; i++) {
                    if (useEdges) {
                        // The stored range is the min and max of the first edges only; edges past
                        // the bin count are ignored.
                        if (i == 0) {
                            maxBinVal = minBinVal = edges[i];
                        } else if (i < edges.length) {
                            if (maxBinVal < edges[i]) {
                                maxBinVal = edges[i];
                            }
                            if (minBinVal > edges[i]) {
                                minBinVal = edges[i];
                            }
                        }
                    }
					if (i < m_numBins[columnNum]-1) {
						if (useEdges) {
							// Edges are used as upper bounds in sorted order. A spec with fewer
							// edges than bins minus one is not used, so edges[i] is in range.
							m_binMaxVals[columnNum][i] = edges[i];
						} else {
							m_binMaxVals[columnNum][i] = minVal + binInc * (i+1);
						}
						if (i == m_numBins[columnNum]-2) {
						    m_binMaxVals[columnNum][i + 1] = maxVal;
						}
					}
					m_binRanges[columnNum][0] = minBinVal;
					m_binRanges[columnNum][1] = maxBinVal;
		            m_newLevels[columnNum][i] = m_format.format(i+1);
					String lowStr;
                    if (useEdges) {
                        if (i == 0) {
                            // The first bin starts at the column minimum, not at an edge, so
                            // values below the first edge still have a labelled home.
                            lowStr = getRoundedString(m_metaData, origColumnNum, minVal);
                        }
                        else {
                            lowStr = getRoundedString(m_metaData, origColumnNum, edges[i-1]);
                        }
                    } else {
                        lowStr = getRoundedString(m_metaData, origColumnNum, 
                                                  minVal + binInc * i);
                    }
					// The last bin always closes at the column maximum, whatever the edges say.
					if (i == m_numBins[columnNum]-1) {
	                    String highStr = getRoundedString(m_metaData, origColumnNum, maxVal);
	                    m_newLevels[columnNum][i] += ": [" + lowStr + "," + highStr + "]";
					} else {
	                    String highStr;
	                    if (useEdges) {
	                        highStr = getRoundedString(m_metaData, origColumnNum, edges[i]);
	                    } else {
	                        highStr = getRoundedString(m_metaData, origColumnNum, 
	                                                   minVal + binInc * (i + 1));
	                    }
    					m_newLevels[columnNum][i] += ": [" + lowStr + "," + highStr + ")";
					}
                }
        	}
        }
    }
    
    /**
     * Returns the index of the first bin whose upper bound is above val. With bounds 2.5, 5, 7.5,
     * 10, the value 5 gives bin 2 and 12 gives bin 3. NaN is passed back unchanged.
     */
    protected double getBinNum(int column, double val) {
    	if (Double.isNaN(val)) return val;
        for (int i = 0; i < m_numBins[column]; i++) {
            if (val < m_binMaxVals[column][i]) {
                return i;
            }
        }
        // Values at or above every bound go to the last bin, so the column max lands in the closed
        // top bin.
        return m_numBins[column] - 1;
    }
    
    /**
     * Handles one input chunk; the same chunk positions are replayed for each pass.
     */
    public void execute(CNKProcJavaTransform proc) {
        // this is a transform proc - the input and output data blocks are
        // of the same size
        long start = proc.getChunkInputPosition(0);
        long chunk = proc.getChunkInputRows(0);
        long total = m_metaData.getNumRows();
        // True only for the chunk that reaches the row count; level strings are written then.
        boolean endCase = (start + chunk == total);
        // Each statistics pass consumes whole chunks and returns early. On an exception its flag
        // is cleared and the code falls through to the next stage.
        if (m_calculateFreedmanNumBinsRun) { //Freedman-Diaconis
        	try {
        		calculateFreedmanNumBins(proc);
        		return;
        	}catch(Exception e) {
        		e.printStackTrace();
        		printlnError("Unable to calculate the number of bins with Freedman-Diaconis.");
        		m_calculateFreedmanNumBinsRun = false;
        	}
        }
        if (m_calculateHistogramRun) {
            try {
                calculateHistogram(proc);
                return;
            }catch(Exception e) {
                e.printStackTrace();
                printlnError("Unable to calculate equal counts.  Using equal ranges.");
                m_calculateHistogramRun = false;
            }
        }
        // Binning restarts the progress bar on its first chunk, because the statistics passes used
        // it too.
        if (start == 0) resetProgressIndicator(); 
        int inputRows = proc.getChunkInputRows(0);
        int inputColumns = m_metaData.getNumColumns();
        double []inputColumn = null;
        double []binOutputColumn = null;
        // Loops over input columns only; appended columns are reached through m_mapping.
        for (int i = 0; i < inputColumns; i++) {
            int mappedColumn = m_mapping[i];
            // Non-binned columns are copied unchanged.
            if (m_columnsToBin[i]) {
            	inputColumn = proc.getChunkInputColumnData(0, i);
                if (!m_replace) {
                    // copy the original column into the new column
                    proc.copyColumnData(0, i, 0, 0, i, 0, inputRows);
                }
                binOutputColumn = proc.getChunkOutputColumnData(0, mappedColumn);
                for (int j = 0; j < inputRows; j++) {
                	// Missing values stay missing in the output column.
                	if (Double.isNaN(inputColumn[j])) {
                		binOutputColumn[j] = inputColumn[j];
                	} else {
                    	// Output codes are given in the order bins first appear. For example, if
                    	// the first rows fall in bins 3, 0, 3, they get codes 0, 1, 0 and the code
                    	// map becomes [3, 0, -1, …].
                    	double num = getBinNum(mappedColumn, inputColumn[j]);
                    	double mapped = findLevel(mappedColumn, num);
                    	if (mapped == -1) {
                    		m_orderNewLevels[mappedColumn][m_lastLevel[mappedColumn]] = (int)num;
                    		mapped = m_lastLevel[mappedColumn]++;
                    	}
                    	binOutputColumn[j] = mapped;
                    }
                }
                // On the last chunk the labels are emitted in code order. Only bins that received
                // rows get a level, so codes and labels stay aligned.
                if (endCase) {
                	int numLevels = m_lastLevel[mappedColumn];
                	String [] outLevels = new String[numLevels];
                	for (int j =0; j < outLevels.length; j++) {
                		int levelNum = m_orderNewLevels[mappedColumn][j];
                		outLevels[j] = m_newLevels[mappedColumn][levelNum];
                	}
                	proc.getOutbuf().setColumnLevelStrings(mappedColumn, outLevels);
                }
            }
            else {
                // copy the rest of the columns over
                proc.copyColumnData(0, i, 0, 0, i, 0, inputRows);
            }
        }
        // Progress is rows processed over total rows; for example, 3000 of 12000 rows gives 25.
        double percent = ((double)(start + chunk))/total;
        updateProgressIndicator((int)(percent * 100), this);
    }
    
    /**
     * Linear search of the codes given so far; returns the code whose bin equals binNum, or -1 if
     * that bin has no code yet.
     */
    protected double findLevel(int column, double binNum) {
    	for (int i = 0; i < m_lastLevel[column]; i++) {
    		if (m_orderNewLevels[column][i] == binNum) return i;
    	}
    	return -1;
    }
    
    /**
     * Binned columns are declared with no levels here; execute fills them in at the last chunk. In
     * append mode the name gets a suffix, for example "age" becomes "age.bin".
     */
    protected void updateBinColumn(XTMetaData outputMD, String colName, 
                                   boolean replace, String suffix) {
        String []levels = new String[0];
        if (!replace) {
            outputMD.appendCategoricalDataField(colName + "." + suffix, levels);
        }
        else {
            outputMD.appendCategoricalDataField(colName, levels);
        }
    }
    
    /**
     * Rebuilds the output layout from the properties alone, without the state set by
     * procSetProperties. This keeps the column order consistent with execute: input columns first,
     * then appended bin columns.
     */
    public XTMetaData calculateOutputMetaData(int outputNum) {
        XTProps dialogProps = getNodeProperties();
        XTMetaData metaData = getInputMetaData(0);
        
        Vector binColumns = dialogProps.getSubProperties(COLUMNS_ATTRIBUTE_TAG);
        boolean replace = dialogProps.getBoolean(REPLACE_ATTRIBUTE_TAG, true);
        XTMetaData outputMD = null;
        try {
            outputMD = new XTMetaData();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The output is one column longer per binned column in append mode, and the same width in
        // replace mode.
        int existColumns = metaData.getNumColumns();
        int totalColumns = existColumns;
        int numColumns = binColumns.size();
        if (!replace) {
            totalColumns += numColumns;
        }
        boolean []columnsToBin = new boolean[totalColumns];
        String suffix = dialogProps.getValue(SUFFIX_ATTRIBUTE_TAG, "bin");
        for (int i = 0; i < numColumns; i++) {
            columnsToBin[i] = false;
        }
        int exist = existColumns;
        // In append mode the flags mark the new trailing columns, so the originals are copied as
        // they are; in replace mode they mark the chosen input columns.
        for (int i = 0; i < numColumns; i++) {
            if (!replace) {
                columnsToBin[exist++] = true;
            }
            else {
                String colName = (String)binColumns.get(i);
                columnsToBin[metaData.nameToOrdinal(colName)] = true;
            }
        }
        //copy MD to output MD and correct for changes...
        int newCol = 0;
        // Positions past the input columns take their names, in order, from the selection list,
        // matching the numbering used by procSetProperties.
        for (int i = 0; i < totalColumns; i++) {
            String colName = null;
            if (i < existColumns) {
                colName = metaData.ordinalToName(i);
            }
            else {
                colName = (String)binColumns.get(newCol++);
            }
            // A binned column in replace mode keeps its name and position, but is declared
            // categorical and no role is copied.
            if (columnsToBin[i]) {
                updateBinColumn(outputMD, colName, replace, suffix);
            }
            else {
                // Every other column is copied with its own type, its levels, blob class or string
                // width, and its role.
                if (metaData.isCategoricalColumn(i)) {
                    outputMD.appendCategoricalDataField(colName,
                                                        metaData.getCategoricalDataFieldLevels(colName));
                    outputMD.setDataFieldRole(colName, metaData.getColumnRole(colName));
                }
                else if (metaData.isContinuousColumn(i)) {
                    outputMD.appendContinousDataField(colName);
                    outputMD.setDataFieldRole(colName, metaData.getColumnRole(colName));
                }
                else if (metaData.isDateTimeColumn(i)) {
                    outputMD.appendDateTimeDataField(colName);
                    outputMD.setDataFieldRole(colName, metaData.getColumnRole(colName));
                }
                else if (metaData.isBlobColumn(i)) {
                	outputMD.appendBlobDataField(colName,
                			metaData.getBlobDataFieldClassName(i));
                	outputMD.setDataFieldRole(colName, metaData.getColumnRole(colName));
                }
                else { //String column
                    outputMD.appendStringDataField(colName,
                                                   metaData.getStringDataFieldWidth(colName));
                    outputMD.setDataFieldRole(colName, metaData.getColumnRole(colName));
                }
            }
        }
        return outputMD;
    }
    
    //FREEDMAN-DIACONIS
    private void calculateFreedmanNumBins(CNKProcJavaTransform proc) throws Exception {
    	// The first chunk of the pass saves the current status text, shows the pass in its place,
    	// and restarts progress.
    	if (m_statusBarText == null) {
        	m_statusBarText = (String)EngineMessageHandler.sendMessageToApp(
        			"getStatusText", new Object[] { });
        	String str = m_statusBarText + ": Calculating bin count using Freedman-Diaconis...";
        	EngineMessageHandler.sendMessageToApp(
        			"setStatusText", new Object[] { str });
    		resetProgressIndicator();
    	}
    	// The start percent and chunk percent are computed before the row count is clamped, so
    	// they reflect the chunk as delivered.
    	long curPos = proc.getChunkInputPosition(0);
    	int nRowBlock = proc.getChunkInputRows(0);
    	long totRows = m_metaData.getNumRows();
    	double startPercent = 100 * ((double) curPos) / totRows;
    	double chunkPercent = 100 * ((double)nRowBlock) / totRows;
    	// A chunk running past the known row count is cut to the remaining rows, so the
    	// accumulators see each row only once.
    	if (curPos + nRowBlock > totRows) {
    		nRowBlock = (int)(totRows - curPos);
    	}
    	int totalColumns = m_columnsToBin.length;
    	int idx = 0;
    	// Only columns with a Freedman accumulator are fed; the other binned columns wait for
    	// later passes.
    	for (int i = 0; i < totalColumns; i++) {
    		if (m_columnsToBin[i] && m_freedmanBCS[i] != null) {
    			double [] columnData = proc.getChunkInputColumnData(0, i);
    			for (int j = 0; j < nRowBlock; j++) {
    				m_freedmanBCS[i].updateBinAndRowCount(columnData[j]);
    			}
    			idx++;
    		}
            // Progress moves within the chunk's share by column. For example, with a start of 50%,
            // a chunk of 10% and column 2 of 4, it shows 55.
            double percent = startPercent + chunkPercent * i / (double) totalColumns;
            updateProgressIndicator((int)percent, this);
    	}
    	
    	// Output release rows are set to 0 during the pass.
    	proc.setChunkOutputReleaseRows(0, 0);
    	// After the last chunk the next input position is set back to 0 and the flag cleared, so
    	// the next stage reads from the first row.
    	if (curPos + nRowBlock == m_metaData.getNumRows()) {
    		// all done, reset for the next pass through
    		proc.setChunkNextInputPosition(0, 0);
    		m_calculateFreedmanNumBinsRun = false;
            EngineMessageHandler.sendMessageToApp(
            		"setStatusText", new Object[] { m_statusBarText });
            m_statusBarText = null;
            XTProps dialogProps = getNodeProperties();
            boolean userDefined = dialogProps.getBoolean(
            		USER_DEFINED_ATTRIBUTE_TAG, false)
            		|| dialogProps.getBoolean(IS_USER_DEFINED_ATTRIBUTE_TAG, false);
            // Each Freedman column now gets its bin count, and its bounds and labels are built
            // with that count.
            for (int i = 0; i < m_columnsToBin.length; i++) {
            	if (m_columnsToBin[i]) {
            		if (m_userDefinedFreedman[i] || m_allFreedman) {
            			String columnName = m_metaData.ordinalToName(i);
                        int columnNum = m_mapping[i];
                        int origColumnNum = m_metaData.nameToOrdinal(columnName);
            			double quarterBound = m_freedmanBCS[origColumnNum].getQuantileBound(0);
            			double threeQuarterBound = m_freedmanBCS[origColumnNum].getQuantileBound(2);
            			double iqr = threeQuarterBound - quarterBound;
            			// If the quartiles coincide, the full range is used as the IQR, which
            			// gives at least one bin; when the range is 0 too, one bin is used.
            			if (iqr == 0) {
            				iqr = m_metaData.getColumnMax(columnName) - m_metaData.getColumnMin(columnName);
            				printlnWarning("Failure in Freedman-Diaconis: Interquantile Range is 0 for column: " + columnName);
            				printlnWarning("Using full range (" + iqr + ") as Interquantile Range.");
            			}
            			// For example, 1000 rows, an IQR of 4 and a range of 20 give a width of
            			// 2*4/10 = 0.8 and a count of ceil(20/0.8) = 25 bins.
            			double val = 2d * iqr / Math.pow(m_metaData.getNumRows(), 0.3333333333333333);
            			val = (m_metaData.getColumnMax(columnName) - m_metaData.getColumnMin(columnName)) / val;
            		    // A NaN ratio, as when range and IQR are both 0, falls back to one bin.
            		    int numBins = Double.isNaN(val) ? 1 : (int)Math.ceil(val);
            		    m_numBins[columnNum] = numBins;
                        setColumnBinProperties(columnNum, origColumnNum, columnName, userDefined, dialogProps);
            		}
            	}
            }
    	}
    }
    
    private void calculateHistogram(CNKProcJavaTransform proc) throws Exception
    {
    	// Same status and progress handling as the Freedman pass, with its own message.
    	if (m_statusBarText == null) {
        	m_statusBarText = (String)EngineMessageHandler.sendMessageToApp(
        			"getStatusText", new Object[] { });
        	String str = m_statusBarText + ": Calculating bin size using quantile approximation...";
        	EngineMessageHandler.sendMessageToApp(
        			"setStatusText", new Object[] { str });
    		resetProgressIndicator();
    	}
    	long curPos = proc.getChunkInputPosition(0);
    	int nRowBlock = proc.getChunkInputRows(0);
    	long totRows = m_metaData.getNumRows();
    	double startPercent = 100 * ((double) curPos) / totRows;
    	double chunkPercent = 100 * ((double)nRowBlock) / totRows;
    	if (curPos + nRowBlock > totRows) {
    		nRowBlock = (int)(totRows - curPos);
    	}
    	int totalColumns = m_columnsToBin.length;
    	int idx = 0;
    	// Only equal-count columns with a live accumulator are fed; after a failed allocation none
    	// are.
    	for (int i = 0; i < totalColumns; i++) {
    		if (m_columnsToBin[i] && m_bCS[i] != null) {
    			double [] columnData = proc.getChunkInputColumnData(0, i);
    			for (int j = 0; j < nRowBlock; j++) {
    				m_bCS[i].updateBinAndRowCount(columnData[j]);
    			}
    			idx++;
    		}
            double percent = startPercent + chunkPercent * i / (double) totalColumns;
            updateProgressIndicator((int)percent, this);
    	}
    	
    	proc.setChunkOutputReleaseRows(0, 0);
    	// After the last chunk, input is rewound and the flag cleared so the next execute call
    	// bins rows, and the equal-count bounds and labels are built.
    	if (curPos + nRowBlock == m_metaData.getNumRows()) {
    		// all done, reset for the next pass through
    		proc.setChunkNextInputPosition(0, 0);
    		m_calculateHistogramRun = false;
            EngineMessageHandler.sendMessageToApp(
            		"setStatusText", new Object[] { m_statusBarText });
            m_statusBarText = null;
            DecimalFormat format = new DecimalFormat();
            format.setMaximumFractionDigits(0);
            format.setGroupingUsed(false);
    		for (int i = 0; i < m_columnsToBin.length; i++) {
    			if (m_columnsToBin[i] && m_bCS[i] != null) {
    	            // Bounds and labels are stored by output column, while the accumulator is
    	            // indexed by input column.
    	            int outputIndex = m_replace?i:m_mapping[i];
	            	// The bin count comes from the accumulator, not the configured setting, and
	            	// the label padding is recomputed to match it.
	            	int binCount = m_bCS[i].getNumQuantileBounds() + 1;
	            	int digitCount = (int)(Math.log(binCount) / Math.log(10) + .0001) + 1;
					format.setMinimumIntegerDigits(digitCount);
					double lowVal = m_bCS[i].getColumnMin();
					m_binRanges[outputIndex][0] = lowVal;
					m_binRanges[outputIndex][1] = m_bCS[i].getColumnMax();
	            	// Each bin runs from the previous bound to the next quantile bound, and the
	            	// last bin ends at the column max. For example, bounds 2, 5, 9 with min 0 and
	            	// max 12 give "1: [0,2)", "2: [2,5)", "3: [5,9)", "4: [9,12]".
	            	for (int j = 0; j < binCount; j++) {
	            		double highVal = (j == binCount-1)?m_bCS[i].getColumnMax():
	            			m_bCS[i].getQuantileBound(j);
	            		m_binMaxVals[outputIndex][j] = highVal;
	                    if (j < binCount-1) {
	                        m_binMaxVals[outputIndex][j] = highVal;
	                        if (j == binCount-2) {
	                            m_binMaxVals[outputIndex][j + 1] = highVal;
	                        }
	                    }
	                    m_newLevels[outputIndex][j] = format.format(j+1);
	                    String lowStr = getRoundedString(m_metaData, i, lowVal);
	                    String highStr = getRoundedString(m_metaData, i, highVal);
	                    if (j == binCount-1) {
	                        m_newLevels[outputIndex][j] += ": [" + lowStr + "," + highStr + "]";
	                    }
	                    else {
	                        m_newLevels[outputIndex][j] += ": [" + lowStr + "," + highStr + ")";
	                    }
	                    lowVal = highVal;
	            	}
	            	// Accumulators are released once their edges are copied; the whole array is
	            	// dropped after the loop and reallocated by procSetProperties.
	            	m_bCS[i] = null;
    			}
    		}
    		m_bCS = null;
    	}
    }
    
    /**
     * Formats a value for a label or an edge list. Date-time columns are shown as dates, and all
     * others use the worksheet number format.
     */
    public String getRoundedString(XTMetaData md, int column, double val) {
    	if (md.isDateTimeColumn(column)) {
            return getNetworkManager().getWorksheetPropertiesManager().getDateFormatter().
            convertJulianDateToString(val);
    	} else { 
            return getNetworkManager().getWorksheetPropertiesManager().
            formatDouble(val);
        }
    }
    
    /**
     * Reverses getRoundedString. Date text is parsed to milliseconds and divided by the
     * milliseconds in a day, so 172,800,000 ms becomes 2.0 days.
     */
    public double parseRoundedString(XTMetaData md, int column, String str) {
        if (md.isDateTimeColumn(column)) {
            double val = getNetworkManager().getWorksheetPropertiesManager().
		        getDateParser().convertStringToTimeDate(str);
            return val/(1000.0 * 60 * 60 * 24);
        }
    	else {
            return getNetworkManager().getWorksheetPropertiesManager().
            parseDouble(str);
        }
    }
    
    /**
     * Writes raw values with Double.toString, for example "1.5; 3.0", in the form the one-argument
     * convertStringToArray reads back.
     */
    public String convertArrayToString(double []edges) {
    	return convertArrayToString(null, 0, edges, false);
    }
    
    public String convertArrayToString(XTMetaData md, int columnNum, 
    							 double []edges) {
    	return convertArrayToString(md, columnNum, edges, true);
    }
    
    private String convertArrayToString(XTMetaData md, int columnNum, 
    							 double []edges, boolean convert) {
    	// Values are joined with "; ", and the convert flag picks display formatting or raw
    	// doubles.
    	StringBuffer buff = new StringBuffer("");
    	for (int i = 0; i < edges.length; i++) {
    		if (i > 0) {
    			buff.append("; ");
    		}
    		if (convert) {
    			buff.append(getRoundedString(md, columnNum, edges[i]));
    		} else {
    			buff.append(Double.toString(edges[i]));
    		}
    	}
    	return buff.toString();
    }
	
	public double [] convertStringToArray(String stringList) {
		return convertStringToArray(null, 0, stringList, false);
	}
	
    public double [] convertStringToArray(XTMetaData md, int columnNum, 
    		String stringList) {
    	return convertStringToArray(md, columnNum, stringList, true);
    }
        
	private double [] convertStringToArray(XTMetaData md, int columnNum, 
			String stringList, boolean convert) {
        // For display text, thousands separators are removed before splitting on ';'. The
        // separator is matched literally, so special characters are safe.
        String grouping = String.valueOf(
                getNetworkManager().getWorksheetPropertiesManager().getThousandsSeparator());
        String str = (convert ? stringList.replace(grouping, "") : stringList).trim();
		// Splits on ';' and keeps non-empty trimmed tokens; the text after the last ';' is taken
		// by the check after the loop.
		Vector numbers = new Vector();
		double []tedges = null;
		int beg = 0;
		int comma = str.indexOf(';');
		int len = str.length();
		while (comma > 0) {
			String n = str.substring(beg, comma).trim();
			if (n.length() > 0) {
				numbers.add(n);
			}
			beg = comma + 1;
			comma = str.indexOf(';', beg);
		}
		if (beg < len) {
			String n = str.substring(beg, len).trim();
			if (n.length() > 0) {
				numbers.add(n);
			}
		}
		// Good values are packed to the front by writing at i minus badNumbers. For example, "3;
		// 1; x; 2" packs to 3, 1, 2 and then sorts to 1, 2, 3.
		tedges = new double[numbers.size()];
		int badNumbers = 0;
		for (int i = 0; i < tedges.length; i++) {
			try {
				String numStr = (String)numbers.get(i);
				// The literal tokens "Inf" and "-Inf" are kept as infinities, but infinities or
				// NaN produced by parsing are dropped.
				if (numStr.equals("Inf")) { //$NON-NLS-1$
					tedges[i - badNumbers] = Double.POSITIVE_INFINITY;
				} else if (numStr.equals("-Inf")) { //$NON-NLS-1$
					tedges[i - badNumbers] = Double.NEGATIVE_INFINITY;
				} else {
					if (convert) {
						tedges[i - badNumbers] = parseRoundedString(md, columnNum, (String)numbers.get(i));
					} else {
						tedges[i - badNumbers] = Double.parseDouble((String)numbers.get(i));
					}
					// A dropped value's slot is overwritten by the next good value, because the
					// write index falls back by one.
					if (Double.isInfinite(tedges[i - badNumbers]) ||
							Double.isNaN(tedges[i - badNumbers])) {
						badNumbers++;
					}
				}
			} catch (NumberFormatException e) {
				badNumbers++;
			}
		}
		// Trailing slots left by dropped tokens are cut off, so the result holds only good values.
		double []edges = new double[tedges.length - badNumbers];
		for (int i = 0; i < edges.length; i++) {
			edges[i] = tedges[i];
		}
		// Edges are sorted so that setColumnBinProperties can use them directly as ascending upper
		// bounds.
		Arrays.sort(edges);
		return edges;
	}
	
	/**
	 * Sturges rule: ceil(log2(n) + 1). For example, 1000 rows gives ceil(9.97 + 1) = 11 and 1 row
	 * gives 1; an empty column also gets 1.
	 */
	public static int sturges(XTMetaData md) {
		long numRows = md.getNumRows();
		if (numRows > 0) {
			double log = Math.log(numRows);
			log /= Math.log(2);
			int numBins = (int)Math.ceil(log + 1d);
			return numBins;
		}
		return 1;
	}

	/**
	 * For example, a standard deviation of 2, 1000 rows and a range of 20 give a width of 3.5*2/10
	 * = 0.7 and ceil(28.6) = 29 bins.
	 */
	public static int scott(XTMetaData md, String cName) {
		double stdDev = md.getColumnStandardDeviation(cName);
		long numRows = md.getNumRows();
        double range = md.getColumnMax(cName) - md.getColumnMin(cName);
		double val = Math.pow(numRows, 0.3333333333333333);
		// Scott: width = 3.5*sd/n^(1/3), and bins = ceil(range/width). If sd is zero the division
		// gives infinity or NaN, and one bin is used instead.
		val = 3.5 * stdDev / val;
		val = range / val;
		int numBins = (Double.isNaN(val) || Double.isInfinite(val)) ? 1 : (int) Math.ceil(val);
		return numBins;
	}

}
