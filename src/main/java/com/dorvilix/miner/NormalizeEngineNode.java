package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

/**
 * Normalizes the selected columns as (value - center) / scale; with median centering it makes a
 * first pass over the data to find the medians.
 */
public class NormalizeEngineNode extends EngineNode implements CNKProcJavaTransformExec {

    private XTMetaData m_metaData;
    /**
     * This node works through a CNK proc rather than a data cache proc.
     */
    public boolean hasCNKProc() {
        return true;
    }
    public boolean hasDataCacheProc() {
        return false;
    }

    public CNKProc procCreate() {
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        return proc;
    }


    private Vector m_columns = null;

    private boolean m_scaleRange;
    private boolean m_centerMean;
    private boolean m_centerMedian;
    private boolean m_scaleStdDev;

    // which columns to operate on
    private int[] m_columnNums = null;

    // m_normalizeColumn is a quick look up from column number to whether the column is being normalized
    private boolean[] m_normalizeColumn = null;
    // column center - either the median or mean of the column
    private double[] m_columnCenter = null;
    // column scale - either standard deviation or range
    private double[] m_columnScale = null;

    // calculate the center using median
    private long m_totalRowCount;
    private boolean m_firstPass;
    private int m_kValue = 100; // default value
    private ByColumnStatisticAccumulator m_bCS = null;

    /**
     * Definition of keys for XTProps
     */
    public static String COLUMNS_ATTRIBUTE_TAG = "outgoingColumns";
    public static String CENTER_METHOD_ATTRIBUTE_TAG = "center";
    public static String NONE_ATTRIBUTE_TAG = "none";
    public static String RANGE_ATTRIBUTE_TAG = "range";
    public static String MEAN_ATTRIBUTE_TAG = "mean";
    public static String MEDIAN_ATTRIBUTE_TAG = "median";
    public static String SCALE_ATTRIBUTE_TAG = "scale";
    public static String STD_DEV_ATTRIBUTE_TAG = "stdDev";
    public static String K_VALUE_ATTRIBUTE_TAG = "kValue"; 

    public static int DEFAULT_K_VALUE = 100;
    public static String SCALE_METHOD_DEFAULT = STD_DEV_ATTRIBUTE_TAG;
    public static String CENTER_METHOD_DEFAULT = MEAN_ATTRIBUTE_TAG;

    public void procSetProperties(CNKProc proc) {
        XTProps props = getNodeProperties();
        m_metaData = getInputMetaData(0);

        // A stored center or scale value matching no tag leaves both flags false, so center stays
        // 0 and scale stays 1.
        m_centerMean   = props.getValue(CENTER_METHOD_ATTRIBUTE_TAG,CENTER_METHOD_DEFAULT).equals(MEAN_ATTRIBUTE_TAG);
        m_centerMedian = props.getValue(CENTER_METHOD_ATTRIBUTE_TAG,CENTER_METHOD_DEFAULT).equals(MEDIAN_ATTRIBUTE_TAG);
        m_scaleStdDev  = props.getValue(SCALE_ATTRIBUTE_TAG,SCALE_METHOD_DEFAULT).equals(STD_DEV_ATTRIBUTE_TAG);
        m_scaleRange   = props.getValue(SCALE_ATTRIBUTE_TAG,SCALE_METHOD_DEFAULT).equals(RANGE_ATTRIBUTE_TAG);
        // k is passed to the quantile accumulator when the median is used.
        m_kValue       = props.getInt(K_VALUE_ATTRIBUTE_TAG, DEFAULT_K_VALUE);

        // get list of columns
        m_columns = m_metaData.getColumnNames();
        int numColumns = m_columns.size();

        // Indexed by ordinal over all input columns, so unselected columns can be skipped by a
        // direct lookup.
        m_normalizeColumn = new boolean[numColumns];
        m_columnCenter = new double[numColumns];
        m_columnScale = new double[numColumns];

        // default is to set the values to 0 except for scale which needs to be 1
        // scale by 1 is fine for when scale is normal or range
        for(int i = 0; i < numColumns; i++) {
            m_normalizeColumn[i] = false;
            m_columnCenter[i] = 0.0;
            // Default scale 1 and center 0 make the formula leave a value unchanged, e.g. (7 - 0)
            // / 1 = 7.
            m_columnScale[i] = 1.0;
        }

        // get list of columns selected to work on
        Vector tempColumns = props.getSubProperties(COLUMNS_ATTRIBUTE_TAG);
        if(tempColumns.size() > 0) {
            // With no saved selection, every continuous column is normalized; removal runs from
            // the end so earlier indices stay valid.
            m_columns = tempColumns;
        }
        else {
            for(int i=numColumns-1; i>=0;i--) {
                if(!m_metaData.isContinuousColumn(i)) {
                    m_columns.remove(i);
                }
            }
        }

        numColumns = m_columns.size();
        m_columnNums = new int[numColumns];

        for(int i = 0; i < numColumns; i++) {
            m_columnNums[i] = m_metaData.nameToOrdinal((String)m_columns.get(i));
            m_normalizeColumn[m_columnNums[i]] = true;
            // take mean, standard deviation and range from the metadata; the median is calculated in a first pass
            if(m_centerMean) {
                m_columnCenter[m_columnNums[i]] = m_metaData.getColumnMean(m_columnNums[i]);
            }
            if(m_scaleStdDev) {
                m_columnScale[m_columnNums[i]] = m_metaData.getColumnStandardDeviation(m_columnNums[i]);
            }
            else if(m_scaleRange) {
                // Range scaling, e.g. min 2, max 10 gives scale 8, so 6 with center 0 becomes
                // 0.75.
                m_columnScale[m_columnNums[i]] = m_metaData.getColumnMax(m_columnNums[i]) - m_metaData.getColumnMin(m_columnNums[i]);
            }
        }

        if (m_centerMedian) {
            // need first pass to calculate value
            try {
                // 4 is hard coded value for AGGREGATE_QUANTILES			
                m_bCS = new ByColumnStatisticAccumulator(new Vector(), m_columns, 4, m_kValue, m_metaData);
            }
            catch (Exception e){
                printlnError(e.getMessage());
            }

            // The first pass only feeds the accumulator; the output is written on the second pass.
            m_firstPass = true;
        }// calculate median, first pass

        m_totalRowCount = m_metaData.getNumRows();
    }

    public void execute(CNKProcJavaTransform proc) {
        int nrowBlock = proc.getChunkInputRows(0);

        if (m_centerMedian && m_firstPass) {
                calculateMedian(proc);
                // Outputs nothing during the first pass.
                proc.setChunkOutputReleaseRows(0, 0);
                // After the last block of the first pass, input rewinds to row 0 so the second
                // pass sees all rows.
                if (m_totalRowCount == proc.getChunkInputPosition(0) + nrowBlock) {
                    proc.setChunkNextInputPosition(0, 0);
                }
                return;   
        }

        int col;
        int numCols = m_metaData.getNumColumns();

        // copy over data
        for(col = 0; col < numCols; col++) {
            if(m_normalizeColumn[col]) {
                int row;
                double ibuf[] = proc.getChunkInputColumnData(0, col);
                double obuf[] = proc.getChunkOutputColumnData(0, col);
                for(row = 0; row < nrowBlock; row++) {
                    // A zero scale, such as a constant column under range or std dev, gives
                    // infinity or NaN.
                    double newVal =(ibuf[row] - m_columnCenter[col])/m_columnScale[col];
                    obuf[row] = newVal;
                }
            }//if normalize
            else {
                proc.copyColumnData(0, col, 0, 0, col, 0, nrowBlock);
            }
        }//for each column col
    }

    /**
     * Accumulates quantile statistics for the selected columns and, after the
     * last block, stores the medians as the column centers.
     *
     * @param proc current Proc prosessing block
     */
    private void calculateMedian(CNKProcJavaTransform proc) {
        int nrowBlock = proc.getChunkInputRows(0);	

        // no by-columns, only the columns of interest
        double [][] byColumns = new double[0][0];
        // Entry i holds the data of m_columns entry i, so medians map back by the same index.
        double [][] interestColumns = new double[m_columnNums.length][];

        for(int i = 0; i < m_columnNums.length; i++) {
            interestColumns[i] = proc.getChunkInputColumnData(0,m_columnNums[i]);
        }

        m_bCS.updateStatistics(byColumns, interestColumns, nrowBlock);

        // done with first pass, calculate values
        if (m_totalRowCount == proc.getChunkInputPosition(0) + nrowBlock){
            try{ 
                XTProps stats=m_bCS.outputColumnStats();
                // parse and store the values into m_columnCenter for used in second pass
                // m_columns has the same order as interestColumns
                int numColumns = m_columns.size();
                String [] path = {new String(), 
                        ByColumnStatisticAccumulator.STATS_ATTRIBUTE_TAG,
                        ByColumnStatisticAccumulator.QUANTILES_ATTRIBUTE_TAG,
                        "1"};
                for (int i=0; i< numColumns; i++){
                    path[0] = (String) m_columns.get(i);
                    // A column with no stored quantile gets NaN as its center.
                    m_columnCenter[m_columnNums[i]]=stats.getDouble(path, Double.NaN); // Double.NaN is dummy
                }

                // clear and free up stuff for garbage collection
                stats=null;
                m_bCS = null;
                m_firstPass = false;
            }// try block
            catch (Exception e){
                printlnError(e.getMessage());
                m_firstPass = false;
            }
        }// do calculation
    }// end calculateMedian method

}
