/*
 * Compares two inputs column by column in chunks and writes per-row results, with optional summary
 * rows, a row number column, a per-row equality column and message pane text. procSetProperties
 * has to run before execute. It caches the node properties, builds the list of compared columns,
 * maps each compared column to its ordinal in each input, and resets the per-column accumulators
 * that execute keeps adding to across chunks. Each execute call makes a marking pass that flags
 * failing rows, then an output pass that writes the columns, keeping only failing rows when
 * filtering is on. Once both inputs are fully consumed, a further call emits the two summary rows
 * and ends the node, while calculateOutputMetaData and createCombinedMD describe the output layout
 * from the same properties.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

public class CompareEngineNode extends EngineNode
                 implements CNKProcJavaTransformExec
{
    // attribute tags
    public static String UNION_ATTRIBUTE_TAG =
                "union";

    public static String LOGICAL_ATTRIBUTE_TAG =
                "logical";

    public static String ABSOLUTE_ATTRIBUTE_TAG =
                "absolute";

    public static String TOLERANCE_ATTRIBUTE_TAG =
                "tolerance";

    /**
     * When set, only rows that fail the comparison are written to the per-row output.
     */
    public static String FILTER_PASSING_ROWS_ATTRIBUTE_TAG =
                "filterPassing";

    /**
     * Chooses which group of tags controls the summary row, summary column and row number options:
     * the inputAndRows, inputAndColumns and inputAndRowNum tags when set, and the summaryRows,
     * summaryColumns and rowNumColumn tags otherwise.
     */
    public static String SUMMARY_INPUTS_ATTRIBUTE_TAG =
                "summaryInputs";

    public static String SUMMARY_INPUT_AND_ROW_ATTRIBUTE_TAG =
                "inputAndRows";

    public static String SUMMARY_INPUT_AND_COLUMN_ATTRIBUTE_TAG =
                "inputAndColumns";

    public static String SUMMARY_INPUT_AND_ROW_NUM_ATTRIBUTE_TAG =
                "inputAndRowNum";

    public static String ROW_NUM_COLUMN_ATTRIBUTE_TAG =
                "rowNumColumn";
    
    public static String SUMMARY_ROW_ATTRIBUTE_TAG =
                "summaryRows";


    public static String SUMMARY_COLUMN_ATTRIBUTE_TAG =
                "summaryColumns";

    public static String MESSAGE_PANE_ATTRIBUTE_TAG =
                "messagePane";

    /**
     * Name of the per-row 1/0 equality column, which comes after all compared columns.
     */
    public static String SUMMARY_COLUMN_NAME = "Row Equality";

    /**
     * Name of the 1-based row position column, which is placed first when present.
     */
    public static String ROW_NUM_COLUMN_NAME = "Row Number";

    /**
     * Port indices of the two inputs, also used as slots in the inStrData and inDblData arrays, so
     * biggerIndex can index those arrays directly.
     */
    private final int TARGET_INPUT = 1;
    private final int CURRENT_INPUT = 0;
                       
    /**
     * One row for the per-column maximums and one for the per-column equality flag or mean
     * difference.
     */
    private final int NUM_SUMMARY_ROWS = 2;

    /**
     * Absolute differences below this are treated as zero, and it is also the threshold a value
     * must exceed to count as unequal.
     */
    public final double DEFAULT_TOLERANCE = 1.5E-8;

    private boolean m_logical;
    private boolean m_absolute;
    private double  m_tolerance;
    private boolean m_union;
    private boolean m_filterPassingRows;
    private boolean m_rowNumColumn;
    private boolean m_summaryInputs;
    private boolean m_summaryRows;
    private boolean m_summaryColumn;
    private boolean m_outputMessagePane;

    /**
     * Ordinal of each compared column in input 1 (target) and input 2 (current); a negative value
     * means the column is absent from that input.
     */
    private int[]  m_outputToInput1;
    private int[]  m_outputToInput2;

    private XTMetaData m_testColumnsMD;
    /**
     * Per compared column, true when values are compared with String.equals instead of numeric
     * difference.
     */
    private boolean[]   m_compareAsString;

    /**
     * Per-column accumulators that persist across chunks: a running sum of differences, or a 1/0
     * flag for string and logical columns.
     */
    private double[] m_summaryRowData;
    /**
     * Largest difference seen per column, or the same 1/0 flag for string and logical columns.
     */
    private double[] m_summaryRowMaxVals;
    /**
     * Number of data points added per column, the divisor for the mean difference.
     */
    private long[]   m_summaryRowDataCount;

    /**
     * Cleared as soon as any row or column fails, and reported in the message pane and the final
     * summary column.
     */
    private boolean m_allEqual;

    // allocated and initialized in procSetProperties
    private boolean m_outputPhase;

    /**
     * Level names used for every categorical true/false output column.
     */
    private static String[] logicalLevels = new String[] {"false","true"};

    public boolean hasCNKProc()
    {
        return false;
    }

    public boolean hasDataCacheProc()
    {
        return false;
    }

    /**
     * Wraps this node as the exec object, so the transform's chunk processing calls back into
     * execute.
     */
    public CNKProc procCreate()
    {
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        return proc;
    }

    public void procSetProperties(CNKProc proc) throws Exception
    {      
        // cache all the node properties
        XTProps props = getNodeProperties();

        // Each read passes a default value.
        m_logical      = props.getBoolean(LOGICAL_ATTRIBUTE_TAG, true);
        m_absolute     = props.getBoolean(ABSOLUTE_ATTRIBUTE_TAG, true);
        m_tolerance    = props.getDouble(TOLERANCE_ATTRIBUTE_TAG, DEFAULT_TOLERANCE);
        m_union        = props.getBoolean(UNION_ATTRIBUTE_TAG, true);
        m_summaryInputs = props.getBoolean(SUMMARY_INPUTS_ATTRIBUTE_TAG, true);
        m_outputMessagePane =
                props.getBoolean(MESSAGE_PANE_ATTRIBUTE_TAG, true);
        m_filterPassingRows =
                props.getBoolean(FILTER_PASSING_ROWS_ATTRIBUTE_TAG, true);

        // sort out summary/row & rowNum column options
        if(m_summaryInputs) {
            // With input columns included, the inputAndRows, inputAndColumns and inputAndRowNum
            // tags drive the options.
            m_summaryRows = props.getBoolean(SUMMARY_INPUT_AND_ROW_ATTRIBUTE_TAG, true);
            m_summaryColumn = props.getBoolean(SUMMARY_INPUT_AND_COLUMN_ATTRIBUTE_TAG, false);
            m_rowNumColumn =  props.getBoolean(SUMMARY_INPUT_AND_ROW_NUM_ATTRIBUTE_TAG, true);
        } else {
            m_summaryRows = props.getBoolean(SUMMARY_ROW_ATTRIBUTE_TAG, true);
            m_summaryColumn = props.getBoolean(SUMMARY_COLUMN_ATTRIBUTE_TAG, false);
            m_rowNumColumn = props.getBoolean(ROW_NUM_COLUMN_ATTRIBUTE_TAG, true);

            // Without input columns, a row number column is written only together with the summary
            // column.
            if(m_summaryColumn==false) {
                m_rowNumColumn = false;
            }
        }

        XTMetaData in1MD = getInputMetaData(TARGET_INPUT);
        XTMetaData in2MD = getInputMetaData(CURRENT_INPUT);

        // No row number column here, so ordinal i of m_testColumnsMD is exactly compared column i.
        m_testColumnsMD = createCombinedMD(in1MD, in2MD, m_union, m_logical, false);

        // allocate arrays used to record processing on this node
        m_outputToInput1 = new int[m_testColumnsMD.getNumColumns()];
        // All per-column arrays share the compared column count as their length.
        m_outputToInput2 = new int[m_outputToInput1.length];
        m_compareAsString = new boolean[m_outputToInput1.length];
        m_summaryRowData = new double[m_outputToInput1.length];
        m_summaryRowMaxVals = new double[m_outputToInput1.length];
        m_summaryRowDataCount = new long[m_outputToInput1.length];

        // initialize:
        for(int i=0; i<m_outputToInput1.length; i++) {
            // Names are used to find each compared column's ordinal in each input.
            String colName = m_testColumnsMD.ordinalToName(i);

            // note:  these may be negative on this column to indicate
            //         don't use as an input source.
       
            m_outputToInput1[i] = in1MD.nameToOrdinal(colName);
            m_outputToInput2[i] = in2MD.nameToOrdinal(colName);

            // evaluate if column should be cast to string or compared as number
            boolean nf1 = m_outputToInput1[i] < 0;
            boolean nf2 = m_outputToInput2[i] < 0;

            boolean str1 =   in1MD.isCategoricalColumn(colName) ||
                             in1MD.isStringColumn(colName);
            boolean str2   = in2MD.isCategoricalColumn(colName) ||
                             in2MD.isStringColumn(colName);

            // Strings are compared as strings when both inputs hold it as string/categorical, or
            // when only one input has the column and that input holds it as string. For example,
            // if input 1 lacks the column (nf1) and input 2 holds it as categorical, str1 is false
            // and str2 is true, so the second clause gives true.
            m_compareAsString[i]  =  ((str1 && str2)            ||
                              (!str1 && nf1 && str2)       ||
                              (str1 && !str2 && nf2));


            // initialize calculation values for the columns:
            if(m_compareAsString[i]==true || m_logical==true) {
                // strings always start out true:
                m_summaryRowData[i]     = 1.0;
                m_summaryRowMaxVals[i]  = 1.0;
            } else {
                // Numeric columns start at zero so the sum and maximum build up from there; a
                // column whose differences are all negative keeps a maximum of 0.
                m_summaryRowData[i]     = 0.0;
                m_summaryRowMaxVals[i]  = 0.0;
            }
            m_summaryRowDataCount[i] = 0;
        } // ~ endfor
       
        // Assumes equality until execute finds a failure.
        m_allEqual =  true;
    
        // execute overwrites this on every pass.
        m_outputPhase = true;
    }

    public void execute(CNKProcJavaTransform proc)
    {
        // chunk start row, and how many rows in this chunk?
        int numrows1 = proc.getChunkInputRows(TARGET_INPUT);
        int numrows2 = proc.getChunkInputRows(CURRENT_INPUT);

        // Rows below minrows exist in both inputs, and beyond it only the longer input has data.
        // biggerIndex names that input's port: target 5 rows and current 8 gives numrows1 <
        // numrows2, so 0 (CURRENT_INPUT); equal counts choose TARGET_INPUT.
        int minrows = Math.min(numrows1, numrows2);
        int maxrows = Math.max(numrows1, numrows2);

        // input with more rows in this chunk
        int biggerIndex = (numrows1 < numrows2) ? 0 : 1;

        // can use position of just one input:
        //   both should be at the same position
        long pos = proc.getChunkInputPosition(TARGET_INPUT);

        int i;   // loop index

        // The target input's chunk position is used as the 0-based offset for row numbering
        // further down.
        int numcols = m_testColumnsMD.getNumColumns();

        // only do summary output on the last execution:
        // maybe all inputs won't be scanned in the same chunk,
        // so check all of them:
        boolean lastRow = proc.getChunkInputLast(CURRENT_INPUT) &&
                          proc.getChunkInputLast(TARGET_INPUT);

        // keep track of where on each row we have a failure
        // because if m_filterPassingRows==true, then we have to do a first phase,
        // then a main phase so the main phase knows which rows to output
        boolean [] failureRow = new boolean[maxrows];
        // Filled during the marking pass (phase 0) and read in the output pass to decide which
        // rows to write when filtering.
        for(i=0; i<maxrows; i++) {
            failureRow[i] = false;
        }

        int outputRowNum = 0;
        int cnk;
        double allGood;
 
        // all input rows consumed: emit only the summary rows
        if(proc.getChunkInputPosition(TARGET_INPUT)==
                                    proc.getChunkInputTotalRows(TARGET_INPUT)
          && proc.getChunkInputPosition(CURRENT_INPUT) ==
                                    proc.getChunkInputTotalRows(CURRENT_INPUT)) {

            // At this point outputRowNum is still 0, so the two summary rows always land in output
            // rows 0 and 1: row 0 holds m_summaryRowMaxVals and row 1 holds the flag or mean
            // difference.
            if(m_summaryRows) {
                double[] outRows = null;
                double[] rowNumColumn = null;
                if(m_rowNumColumn==true) {
                    rowNumColumn = proc.getChunkOutputColumnData(
                                            0, 0);
                }

                double[] summaryColumn = null;
                if(m_summaryColumn==true) {
                    // The summary column follows the row number column and, with input columns
                    // included, all compared columns: for 3 compared columns with a row number
                    // this gives index 4.
                    int cNum = (m_summaryInputs==true) ? numcols:0;
                    if(m_rowNumColumn==true) {
                        cNum++;
                    }
                    summaryColumn = proc.getChunkOutputColumnData(
                                            0, cNum);
                }

                for(int c=0; c<numcols; c++) {
                    int outCol = (m_rowNumColumn==true) ? c+1 : c;

                    outRows = proc.getChunkOutputColumnData(
                                            0, outCol);

                    int rowNum = (m_summaryInputs==true) ? outputRowNum:0;
                    outRows[rowNum++] = m_summaryRowMaxVals[c];

                    if(m_compareAsString[c]==true || m_logical==true) {
                        outRows[rowNum++] = m_summaryRowData[c];
                    } else {
                        // mean difference
                        double numDpts = m_summaryRowDataCount[c];
                        // A numeric column with no data points reports 0; otherwise the mean is
                        // |sum| / count, so differences 0.2 and 0.4 give 0.6 / 2 = 0.3.
                        if(numDpts==0.0) {
                            outRows[rowNum++] = 0.0;
                        } else {
                            double difference = Math.abs(m_summaryRowData[c]);
                            outRows[rowNum++] = (difference / numDpts);
                        }
                    }
                    
                    // The side columns are filled once, after the last compared column: NaN row
                    // numbers on both rows, and on the second row the summary column holds the
                    // overall 1/0 result.
                    if(c==(numcols-1)) {
                        rowNum = m_summaryInputs==true ? outputRowNum:0;    
                    
                        // row number is always missing on the summary rows
                        if(rowNumColumn != null) {
                            rowNumColumn[rowNum] = Double.NaN;
                        }
                        if(summaryColumn != null) {
                            summaryColumn[rowNum] = Double.NaN;
                        }
                        rowNum++;

                        if(rowNumColumn != null) {
                            rowNumColumn[rowNum] = Double.NaN;
                        }
                        if(summaryColumn != null) {
                            summaryColumn[rowNum] = m_allEqual ? 1.0:0.0;
                        }

                    } // ~ endif end of row
                } // ~ endfor columns
                // Releases exactly the two summary rows written above.
                proc.setChunkOutputReleaseRows(0,
                                               NUM_SUMMARY_ROWS);
            } // ~ endif summaryRows

            // Ends the node's processing.
            proc.setChunkDone(true);
            return;
        }

        // Phase 0 runs with outRows null, so it only marks failing rows and updates accumulators.
        // Phase 1 writes output, using failureRow to filter.
        for(int phase=0; phase<2; phase++) {
            m_outputPhase = (phase==1) ? true : false;

            int columnNum = 0;
            double[] rowNumColumn = null;
            if(m_rowNumColumn == true && m_outputPhase) {
                rowNumColumn = proc.getChunkOutputColumnData(
                                 0, columnNum++);
                // Row numbers are 1-based and absolute: with pos 100 the first row of the chunk is
                // numbered 101, and filtered-out rows still advance the count.
                long abs = pos+1;

                outputRowNum=0;
                for(cnk = 0; cnk < maxrows; cnk++) {
                    if(m_filterPassingRows==false ||
                       failureRow[cnk]==true) {
                        rowNumColumn[outputRowNum++] = abs;
                    }
                    abs++;
                }
            }
 
            double[] summaryColumn = null;
            // Every row starts as passing (1.0), and a failing row is set to 0.0 by the column
            // comparisons below.
            if(m_summaryColumn == true && m_outputPhase) {
                int cNum = (m_summaryInputs==true) ? numcols:0;
                if(m_rowNumColumn==true) {
                    cNum++;
                }
                summaryColumn = proc.getChunkOutputColumnData(
                                             0, cNum);
                for(int r=0; r<maxrows; r++) {
                    summaryColumn[r] = 1.0;
                }
            }

            String[][] inStrData = new String[2][];
            double[][] inDblData = new double[2][];
            double[] outRows = null;
        
            for(int c=0; c < numcols; c++) {
                // output column -> input columns
                int in1Col = m_outputToInput1[c];
                int in2Col = m_outputToInput2[c];

                // Compared columns shift right by one when the row number column occupies slot 0.
                int outCol = (m_rowNumColumn==true) ? c+1:c;

                if(m_outputPhase==false) {
                    outRows = null;
                } else {
                    outRows = proc.getChunkOutputColumnData(
                                            0, outCol);
                }

                // Cleared when a column fails in the string or logical sense, which then resets
                // that column's summary to unequal after the row loop.
                allGood = 1.0;

                // Every row is marked failed and the summary column gets 0 for each row, so this
                // column alone makes every row appear in filtered output.
                if(in1Col < 0 || in2Col < 0) {
                    // column exists in only one input: every row fails
                    if(in1Col < 0) {
                        // missing target column 
                        double[] colData = proc.getChunkInputColumnData(
                                                            CURRENT_INPUT, in2Col);
                        outputRowNum = 0;
                        for(int r=0; r<maxrows; r++) {
                            if(summaryColumn != null) {
                                summaryColumn[outputRowNum] = 0.0;
                            }

                            if(m_outputPhase==false) {
                                failureRow[r] |= true;
                            }

                            // As a string or logical column, each row outputs 0 (unequal).
                            if(m_compareAsString[c]==true || m_logical==true) {
                                if(outRows != null) {
                                    outRows[outputRowNum] = 0.0;
                                }
                                allGood = 0.0;
                            } else if(r >= numrows2) {
                                if(outRows != null) {
                                    outRows[outputRowNum] = Double.NaN;
                                }
                            } else {
                                // As a numeric column, the present value itself serves as the
                                // difference: it is written out and added to the sum and maximum.
                                // Rows beyond this input's row count get NaN.
                                if(outRows != null) {
                                    outRows[outputRowNum] = colData[r];
                                }

                                if(m_summaryRowMaxVals[c] < colData[r])
                                    m_summaryRowMaxVals[c] = colData[r];                               

                                m_summaryRowData[c] += colData[r];
                                m_summaryRowDataCount[c]++;
                            }

                            outputRowNum++;
                        }
                       // A column present in only one input makes the whole comparison unequal.
                       m_allEqual = false;
                    } else if(in2Col < 0) {
                        // missing current column 
                        double[] colData = proc.getChunkInputColumnData(
                                                             TARGET_INPUT, in1Col);
                        // Mirror of the branch above, with the target input supplying the values
                        // and numrows1 bounding them.
                        outputRowNum = 0;
                        for(int r=0; r<maxrows; r++) {
                            if(summaryColumn != null) {
                                 summaryColumn[outputRowNum] = 0.0; 
                            }

                            if(m_outputPhase==false) {
                                 failureRow[r] |= true;
                            }

                            if(m_compareAsString[c]==true || m_logical==true) {
                                if(outRows != null) {
                                     outRows[outputRowNum] = 0.0;
                                }
                                allGood = 0.0;
                            } else if(r >= numrows1) {
                                if(outRows != null) {
                                    outRows[outputRowNum] = Double.NaN;
                                }
                            } else {
                                if(outRows != null) {
                                    outRows[outputRowNum] = colData[r];
                                }
                                if(m_summaryRowMaxVals[c] < colData[r])
                                    m_summaryRowMaxVals[c] = colData[r];
                                m_summaryRowData[c] += colData[r];
                                m_summaryRowDataCount[c]++;
                            }
                            outputRowNum++;
                        }
                        m_allEqual = false;
                     }                                                                    
                } else {
                    // both columns are present in the inputs

                    if(m_compareAsString[c]==true) { 
                        // Both string arrays are fetched per column and cleared after the loop.
                        inStrData[TARGET_INPUT] =
                                        proc.getChunkInputColumnStrings(
                                            TARGET_INPUT, in1Col);
                        inStrData[CURRENT_INPUT] =
                                         proc.getChunkInputColumnStrings(
                                            CURRENT_INPUT, in2Col);

                        double val = 0.0;
                        outputRowNum = 0;
                        for(int r = 0; r<maxrows; r++) {
                            // Rows present in only one input count as unequal (0.0).
                            if(r < minrows) {
                                val = (inStrData[TARGET_INPUT][r].equals(
                                        inStrData[CURRENT_INPUT][r])==true) ?
                                     1.0 : 0.0;
                            } else {
                                val = 0.0;
                            }
                            // Only failures touch the summary column, which keeps its 1.0 for
                            // passing rows.
                            if(val==0.0) {
                                if(summaryColumn != null) {
                                    summaryColumn[outputRowNum] = val;
                                }
                                // mark the failing row during the first phase
                                if(!m_outputPhase) {
                                    failureRow[r] = true;
                                }
                                m_allEqual = false;
                                allGood = 0.0;
                            }
                            // When filtering, passing rows are skipped, so outputRowNum counts
                            // only the rows actually written.
                            if(m_filterPassingRows==false ||
                               failureRow[r]==true) {

                              if(outRows != null) {
                                outRows[outputRowNum] = val;
                              }
                              outputRowNum++;
                            }
                        }
                        inStrData[TARGET_INPUT] = null;
                        inStrData[CURRENT_INPUT] = null;
                    } else {
                        // compare as numeric
                        inDblData[TARGET_INPUT] =
                                proc.getChunkInputColumnData(TARGET_INPUT, in1Col);
                        // Both numeric arrays are fetched for this column and cleared after the
                        // row loop.
                        inDblData[CURRENT_INPUT] =
                                proc.getChunkInputColumnData(CURRENT_INPUT, in2Col);
                        double val;
                        double denom = 1.0;
                        boolean unequal = false;
                        outputRowNum = 0;
                        for(int r = 0; r < maxrows; r++) {
                            if(r < minrows) {
                                // difference of input values
                                val = Math.abs(inDblData[TARGET_INPUT][r]-
                                            inDblData[CURRENT_INPUT][r]);

                                // tolerance check
                                if (val < m_tolerance) {
                                     // Differences below the tolerance count as exactly zero.
                                     val  = 0.0;
                                }

                                // relative difference if !absolute
                                denom = Math.abs(inDblData[TARGET_INPUT][r]);
                                // only when the denominator is above tolerance
                                if( !m_logical &&
                                    !m_absolute &&
                                    denom > m_tolerance) {
                                        // Relative mode divides by the target value: target 10.0
                                        // and current 10.5 give 0.5 / 10 = 0.05. A target at or
                                        // below the tolerance in magnitude, for example 0, keeps
                                        // the absolute difference.
                                        val = val/denom;
                                }
                            } else {
                                // not scanning both columns at this row
                                // if the two lengths are not the same

                                val = inDblData[biggerIndex][r];
                            }

                            // Beyond minrows, val holds the longer input's raw value, and the row
                            // fails regardless of that value.
                            unequal = val > m_tolerance || r >= minrows;
                            if(unequal == true) {
                                // fails row
                                if(summaryColumn != null) {
                                    summaryColumn[outputRowNum] = 0.0;
                                }

                                // mark the failing row during the first phase
                                if(!m_outputPhase && failureRow[r]==false) {
                                    failureRow[r]=true;
                                }

                                m_allEqual = false;
                            }

                            // In logical mode the output becomes a 1/0 flag, and a single failing
                            // row drops the column's summary flag to 0.
                            if(m_logical == true) {
                                val = ((unequal) ? 0.0 : 1.0);
                                if(val == 0.0) {
                                    m_summaryRowMaxVals[c] = val;
                                    m_summaryRowData[c] = val;
                                    m_summaryRowDataCount[c]++;
                                }
                            } else {
                                // For extra rows the raw value of the longer input is accumulated;
                                // for shared rows only positive differences are added to the sum
                                // and count.
                                if(r >= minrows) {
                                    if(m_summaryRowMaxVals[c] <
                                            inDblData[biggerIndex][r])
                                        m_summaryRowMaxVals[c] =
                                                    inDblData[biggerIndex][r];
                  
                                    m_summaryRowData[c]+=inDblData[biggerIndex][r];
                                    m_summaryRowDataCount[c]++;
                                } else if(val > 0.0) {
                                    if(m_summaryRowMaxVals[c] < val)
                                         m_summaryRowMaxVals[c] = val;

                                    m_summaryRowData[c]+=val;
                                    m_summaryRowDataCount[c]++;
                                }
                            }

                            // The output pass writes every row when not filtering. Otherwise only
                            // rows marked failed are written, and failureRow alone also advances
                            // the index in the marking pass.
                            if( (m_outputPhase && (m_filterPassingRows==false)) ||
                                 failureRow[r]==true) {
                                if(outRows != null) {
                                    outRows[outputRowNum] = val;
                                }
                                outputRowNum++;
                            }
                       } // ~ for rows
                       inDblData[TARGET_INPUT] = null;
                       inDblData[CURRENT_INPUT] = null;
                    } // ~ if string/numeric compare test
                }  // ~ if column present in both inputs

                // A string or logical failure marks the column unequal for the summary and the
                // message pane.
                if(allGood==0.0) {
                    m_summaryRowData[c] = 0.0;
                    m_summaryRowDataCount[c]++;
                    m_summaryRowMaxVals[c] = 0.0;
                }
            } // ~ for numcols

            // output the message pane, now have filled row with booleans
            for(int c=0; lastRow && m_outputMessagePane && m_outputPhase &&
                                                c < numcols; c++) {
                 // The loop body runs only on the last chunk, in the output pass, with the message
                 // pane enabled, and the overall verdict is printed before the first column.
                 if(c==0) {
                     printlnInformation("Inputs 1 & 2 were " +
                                             ((m_allEqual) ? "EQUAL":"UNEQUAL"));
                 }

                 String colName = m_testColumnsMD.ordinalToName(c);
                 // With filtering on, only unequal string or logical columns are reported.
                 if(m_compareAsString[c] == true || m_logical==true) {
                     if( (m_filterPassingRows==false) ||
                         (m_summaryRowData[c]==0.0)) {
                        printlnInformation("Column " + c + " (" + colName + ") is " +
                                ((m_summaryRowData[c]==0.0) ? "unequal":"equal") +
                                " in inputs 1 & 2.");
                    }
                } else {
                    // With filtering on, numeric columns are reported only when they have a
                    // nonzero sum and at least one data point.
                    double numDpts  = m_summaryRowDataCount[c];
                    double difference = Math.abs(m_summaryRowData[c]);
                    if( (m_filterPassingRows==false) ||
                        ((difference != 0.0) &&  (numDpts != 0.0))) {
                        String output = "Column " + c +
                               " (" + colName + ") has ";

                        if(m_absolute) {
                            output += "an absolute mean difference of ";
                        } else {
                            output += "a relative mean difference of ";
                        }

                       // A NaN sum or zero count prints a mean difference of 0.
                       double val = (numDpts == 0.0 ||
                                      Double.isNaN(m_summaryRowData[c])) ? 0.0:(difference/numDpts);

                       // The value is formatted through the worksheet properties manager.
                       output +=getNetworkManager().getWorksheetPropertiesManager().
                                    formatDouble(val);

                       printlnInformation(output);
                    } 
                }
            } // ~ for message pane

            summaryColumn = null;

            if(m_outputPhase==true) {
                // done with output, release it
                if(lastRow) {
                    // When only summary rows are wanted, no per-row output is released. The node
                    // finishes here only if neither input columns nor summary rows are wanted;
                    // otherwise a later call emits the summary rows.
                    proc.setChunkOutputReleaseRows(0,
                            (m_summaryRows && !m_summaryInputs) ? 0 : outputRowNum);
                    // With inputs or summary rows included the node is not done yet, so a later call
                    // can emit the summary rows after all input is consumed.
                    proc.setChunkDone(m_summaryInputs==false && m_summaryRows==false);
                } else if(m_summaryRows&& !m_summaryInputs) {
                    // Per-row output is discarded when only summary rows are wanted.
                    proc.setChunkOutputReleaseRows(0, 0);
                } else {
                  proc.setChunkOutputReleaseRows( 0, outputRowNum);                                              
                }
            }
        } // ~ for phase
    }

    /**
     * Builds the output layout from the node properties. With input columns included it has an
     * optional leading row number, the compared columns and an optional Row Equality column. With
     * summary rows only it has just the compared columns. Otherwise it has an optional Row Number
     * and Row Equality.
     */
    public XTMetaData calculateOutputMetaData(int outputNum)
    {   
        XTMetaData md = null;
        try {
            XTProps props = getNodeProperties();
            boolean logical = props.getBoolean(LOGICAL_ATTRIBUTE_TAG, true);
            boolean union   = props.getBoolean(UNION_ATTRIBUTE_TAG, true);
            boolean summaryInputs = props.getBoolean(SUMMARY_INPUTS_ATTRIBUTE_TAG, true);
            // These defaults hold only when input columns are excluded; the branch below overrides
            // them otherwise.
            boolean summaryRows   = props.getBoolean(SUMMARY_ROW_ATTRIBUTE_TAG, true);
            boolean summaryColumn = props.getBoolean(SUMMARY_COLUMN_ATTRIBUTE_TAG, false);
            boolean rowNumColumn  = props.getBoolean(ROW_NUM_COLUMN_ATTRIBUTE_TAG, true);
            
            XTMetaData in1 = getInputMetaData(TARGET_INPUT);
            XTMetaData in2 = getInputMetaData(CURRENT_INPUT);
        
            if(summaryInputs) {
                summaryRows = props.getBoolean(SUMMARY_INPUT_AND_ROW_ATTRIBUTE_TAG, true);
                summaryColumn = props.getBoolean(SUMMARY_INPUT_AND_COLUMN_ATTRIBUTE_TAG, false);
                rowNumColumn = props.getBoolean(SUMMARY_INPUT_AND_ROW_NUM_ATTRIBUTE_TAG, true);
                // Passing rowNumColumn here makes Row Number the first column, matching the c+1
                // shift in execute.
                md = createCombinedMD(in1, in2, union, logical, rowNumColumn);
                if(summaryColumn) {
                    md.appendCategoricalDataField(SUMMARY_COLUMN_NAME, logicalLevels);
                }              
            } else if (summaryRows) {
                // Summary rows only: the same compared columns, without row number or equality
                // columns.
                md = createCombinedMD(in1, in2, union, logical, false);
            }  else {
                md = new XTMetaData();
                if(rowNumColumn) {
                    md.appendContinousDataField(ROW_NUM_COLUMN_NAME);
                }
                md.appendCategoricalDataField(SUMMARY_COLUMN_NAME, logicalLevels);
            }     
        } catch(Exception ex) {}

       // Any exception in the block is swallowed, so md is returned as last assigned, null if the
       // failure came before assignment.
       return md;
    }

    /**
     * Columns keep input 1's order, followed by the input-2-only columns when union is set. A
     * column in input 1 is kept only if input 2 has it with the same type, or if union is set and
     * input 2 lacks it.
     */
    private  XTMetaData createCombinedMD(XTMetaData in1, XTMetaData in2,
                                  boolean union, boolean logical,
                                  boolean rowNumColumn) throws Exception
    {
        int col1, col2;

        int numColumns1 = in1.getNumColumns();
        int numColumns2 = in2.getNumColumns();

        XTMetaData retMD = null;

        col1 = col2 = 0;

        retMD = new XTMetaData();
        
        if(rowNumColumn==true) {
            retMD.appendContinousDataField(ROW_NUM_COLUMN_NAME);
        }

        for(; col1 < numColumns1; col1++) {
            String colName = in1.ordinalToName(col1);
            String colType = in1.getColumnType(col1);
            int in2ColumnNum = in2.nameToOrdinal(colName);

            // column must exist in both inputs, unless union
            boolean putItIn = (in2ColumnNum >= 0) || union;
            // also, if the columns are not of the same type,
            // then it is not a "same" column
            putItIn = putItIn && (in2ColumnNum < 0 ||
                                  colType.equals(in2.getColumnType(colName)));

            // A same-named column whose types differ is left out here.
            if(putItIn) {
                copyColumnInfo(colName, colType, in1, retMD, logical);
            }
        }

        // With union, a column skipped above for a type mismatch is absent from retMD, so it is
        // added here with input 2's type.
        for(; union && col2 < numColumns2; col2++) {
            // union -> column exists in input 2, but not put into
            //           output yet
            String colName = in2.ordinalToName(col2);
            String colType = in2.getColumnType(col2);

            int retMDColNum = retMD.nameToOrdinal(colName);
            // don't add a second instance of column
            if(retMDColNum < 0) {
                copyColumnInfo(colName, colType, in2, retMD, logical);   
            }
        }

        return retMD;
    }

    /**
     * Continuous and date-time columns become continuous outputs that hold differences, unless
     * logical is set; all other types, and every column in logical mode, become false/true
     * categorical columns.
     */
    private void  copyColumnInfo(String colName, String colType,
                                 XTMetaData from, XTMetaData to,
                                boolean logical)

    {

        if(logical==false && (colType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) ||
            colType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))) {
            to.appendContinousDataField(colName);
        } else {
            to.appendCategoricalDataField(colName, logicalLevels);
        }
    }
}
