/*
 * Builds two-dimensional chart data for every pairing of a selected continuous X column with a
 * selected continuous Y column, processing the input in chunks. procSetProperties reads the node
 * properties and picks one of two modes: hexagonal binning, which is delegated to
 * HexBinStatisticAccumulator, or a uniform random sample of rows for scatter plots, kept in
 * m_xyValues. execute runs once per chunk and passes that chunk's column data to the chosen mode.
 * procExtractResults then writes either the bin statistics or the sampled points to the node
 * cache. procSetProperties must run before any chunk, because it sets the mode, the column
 * ordinals and the sampling state that the later calls read.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

public class TwoDimChartEngineNode extends EngineNode implements CNKProcJavaTransformExec
{
    /**
     * Both modes write their results under this one cache file name.
     */
    public static String BIN_COUNT_CACHE_FILENAME = "bin.cache";
    public static String HEX_BIN_ATTRIBUTE_TAG = "hexBin";
    public static String SCATTER_ATTRIBUTE_TAG = "scatter";
    public static String X_COLUMN_ATTRIBUTE_TAG = "xColumns";
    public static String Y_COLUMN_ATTRIBUTE_TAG = "yColumns";
    public static String SHAPE_ATTRIBUTE_TAG = "shape";
    public static String X_BINS_ATTRIBUTE_TAG = "xBins";
    public static String NUM_SCATTER_ATTRIBUTE_TAG = "numScatter";
    public static String STYLE_ATTRIBUTE_TAG = "style";
    public static String GRAYSCALE_ATTRIBUTE_TAG = "grayscale";
    public static String LATTICE_ATTRIBUTE_TAG = "lattice";
    public static String CENTROIDS_ATTRIBUTE_TAG = "centroids";
    public static String NESTED_LATTICE_ATTRIBUTE_TAG = "nested.lattice";
    public static String NESTED_CENTROIDS_ATTRIBUTE_TAG = "nested.centroids";

    public static String X_BINS_DEFAULT          = "30";
    public static String SHAPE_DEFAULT           = "1.0";
    public static String NUM_SCATTER_DEFAULT     = "1000";

    public static String I_MAX_ATTRIBUTE_TAG    = HexBinStatisticAccumulator.I_MAX_ATTRIBUTE_TAG;
    public static String J_MAX_ATTRIBUTE_TAG    = HexBinStatisticAccumulator.J_MAX_ATTRIBUTE_TAG;
    public static String CHARTS_ATTRIBUTE_TAG   = HexBinStatisticAccumulator.CHARTS_ATTRIBUTE_TAG;
    public static String MAPPING_ATTRIBUTE_TAG  = HexBinStatisticAccumulator.MAPPING_ATTRIBUTE_TAG;
    public static String COUNTS_ATTRIBUTE_TAG   = HexBinStatisticAccumulator.COUNTS_ATTRIBUTE_TAG;
    public static String X_CENTERS_ATTRIBUTE_TAG= HexBinStatisticAccumulator.X_CENTERS_ATTRIBUTE_TAG;
    public static String Y_CENTERS_ATTRIBUTE_TAG= HexBinStatisticAccumulator.Y_CENTERS_ATTRIBUTE_TAG;
    public static String Y_ATTRIBUTE_TAG        = "y";
    public static String X_ATTRIBUTE_TAG        = "x";

    /**
     * True selects hex binning. The mode decides whether m_hex or the sampling fields below are in
     * use.
     */
    private boolean m_hexBin;

    private int[] m_xColumns = null;
    private int[] m_yColumns = null;

    /**
     * Sample size per chart, capped at the input row count.
     */
    private int m_numScatter;
    /**
     * Together with m_numDrawn and m_curRow, this drives sequential sampling across all chunks.
     */
    private long m_totalRows;
    private long m_numDrawn;
    private long m_curRow;
    /**
     * Next free slot in m_xyValues[x][y]. Every pair advances together on each kept row, so all
     * entries hold the same value.
     */
    private int m_pairCount[][] = null;
    /**
     * Indexed [x][y][0 or 1][k], giving the x and y value of the k-th sampled row for that column
     * pair.
     */
    private double m_xyValues[][][][] = null;
    private MinerRandom m_random = null;

    private XTProps m_scatterProps = null;
    private HexBinStatisticAccumulator m_hex = null;

    public boolean hasCNKProc()
    {
        return true;
    }

    public boolean hasDataCacheProc()
    {
        return false;
    }

    /**
     * The returned transform calls back into this node's execute for each chunk.
     */
    public CNKProc procCreate()
    {
        CNKProcJavaTransform proc;

        proc = new CNKProcJavaTransform();
        proc.setExecObject(this);

        return proc;
    }

    public void procSetProperties(CNKProc proc)
    {
        try {
            XTMetaData metaData = getInputMetaData(0);
            XTProps props = getNodeProperties();
            // Keeps only continuous columns, so the vector sizes can be smaller than the property
            // lists.
            Vector xColumns = getSubProperties(props, metaData, X_COLUMN_ATTRIBUTE_TAG);
            Vector yColumns = getSubProperties(props, metaData, Y_COLUMN_ATTRIBUTE_TAG);

            int numXColumns = xColumns.size();
            int numYColumns = yColumns.size();

            m_hexBin = props.getBoolean(HEX_BIN_ATTRIBUTE_TAG, true);
            if (m_hexBin) {
                double shape = props.getDouble(SHAPE_ATTRIBUTE_TAG, 1.0);
                int xBins = props.getInt(X_BINS_ATTRIBUTE_TAG, 30);
                m_hex = new HexBinStatisticAccumulator(xColumns, yColumns, metaData, shape, xBins);
            } else {
                m_totalRows = metaData.getNumRows();
                // With no numScatter property the sample size is NUM_SCATTER_DEFAULT.
                m_numScatter = props.getInt(NUM_SCATTER_ATTRIBUTE_TAG, Integer.parseInt(NUM_SCATTER_DEFAULT));
                // With 400 input rows and numScatter 1000, the sample size becomes 400, and
                // gatherInfoForChunk then keeps every row.
                if (m_totalRows < m_numScatter)
                    m_numScatter = (int) m_totalRows;

                try {
                    // Holds 2 * X * Y * m_numScatter doubles. For example, 3 X columns, 2 Y
                    // columns and 1000 samples give 12000 doubles.
                    m_xyValues = new double[numXColumns][numYColumns][2][m_numScatter];
                    m_pairCount = new int[numXColumns][numYColumns];
                }
                catch (OutOfMemoryError oom) {
                    m_xyValues = null;
                    m_pairCount = null;
                    System.gc();
                    printlnError("Out of memory.  Too many XY pairs selected (" + m_numScatter + " pairs)");
                    return;
                }

                m_random = new MinerRandom();
                m_scatterProps = new XTProps();
                // The top-level charts entry records the sample size.
                m_scatterProps.set(new String[]{CHARTS_ATTRIBUTE_TAG}, Long.toString(m_numScatter));

                m_numDrawn = 0L;
                m_curRow = 0L;
            }

            // Ordinals follow the order of the filtered vectors, so index x here matches index x
            // in m_xyValues.
            m_xColumns = new int[numXColumns];
            for (int i = 0; i < numXColumns; i++)
                m_xColumns[i] = metaData.nameToOrdinal((String) xColumns.get(i));

            m_yColumns = new int[numYColumns];
            for (int i = 0; i < numYColumns; i++)
                m_yColumns[i] = metaData.nameToOrdinal((String) yColumns.get(i));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void procExtractResults(CNKProc proc)
    {
        try {
            if (m_hexBin) {
                XTProps props = m_hex.outputColumnStats();

                setNodeCache(BIN_COUNT_CACHE_FILENAME, props);
            } else {
                StringBuffer xBuf = new StringBuffer();
                StringBuffer yBuf = new StringBuffer();

                // Each value is stored at the path charts / chart index / x or y.
                String path[] = new String[] {CHARTS_ATTRIBUTE_TAG, "", ""};
                int charts = 0;

                for (int x = 0; x < m_xColumns.length; x++) {
                    for (int y = 0; y < m_yColumns.length; y++) {

                        // Values are joined with single spaces and no trailing space. Samples 1.0,
                        // 2.5 and 3.0 give "1.0 2.5 3.0".
                        for (int i = 0; i < m_numScatter; i++) {

                            xBuf.append(m_xyValues[x][y][0][i]);
                            yBuf.append(m_xyValues[x][y][1][i]);

                            if (i < m_numScatter - 1) {
                                xBuf.append(" ");
                                yBuf.append(" ");
                            }
                        }

                        // Charts are numbered in row-major order, so pair (x, y) gets index x *
                        // numYColumns + y. With 2 Y columns, pair (1, 0) is chart 2.
                        path[1] = Integer.toString(charts ++);
                        path[2] = X_ATTRIBUTE_TAG;
                        m_scatterProps.set(path, xBuf.toString());
                        // Clearing the buffer lets the next pair reuse it without carrying over
                        // old values.
                        xBuf.setLength(0);

                        path[2] = Y_ATTRIBUTE_TAG;
                        m_scatterProps.set(path, yBuf.toString());
                        yBuf.setLength(0);
                    }
                }

                setNodeCache(BIN_COUNT_CACHE_FILENAME, m_scatterProps);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Without either check passing, the chunk is rejected with an error and no sampling or binning
     * state changes.
     */
    public void execute(CNKProcJavaTransform proc)
    {
        if (getNetworkManager().isSplusLicensed() || MinerApp.isInBDL())
            gatherInfoForChunk(proc);
        else
            proc.setError("S-PLUS Library not installed.  Cannot execute component.");
    }

    /**
     * Reads the selected columns of one chunk and folds them into the hex-bin statistics or into
     * the running sample.
     */
    protected void gatherInfoForChunk(CNKProcJavaTransform proc)
    {
        int inputRows = proc.getChunkInputRows(0);

        int numXColumns = m_xColumns.length;
        int numYColumns = m_yColumns.length;

        // This guard also prevents allocating empty column arrays and writing to empty sample
        // arrays.
        if (numXColumns == 0 || numYColumns == 0)
        {
            proc.setError("Chart requires valid X and Y columns.");
            return;
        }

        // Each array holds one selected column's values for this chunk, indexed by row within the
        // chunk.
        double[][] xColumns = new double[numXColumns][];
        for (int i = 0; i < numXColumns; i++)
            xColumns[i] = proc.getChunkInputColumnData(0, m_xColumns[i]);

        double[][] yColumns = new double[numYColumns][];
        for (int i = 0; i < numYColumns; i++)
            yColumns[i] = proc.getChunkInputColumnData(0, m_yColumns[i]);

        if (m_hexBin)
            m_hex.updateStatistics(xColumns, yColumns, inputRows);
        else {
            // m_curRow and m_numDrawn persist between chunks, so the sample is drawn over the
            // whole input rather than per chunk. For example, with 10 rows and 3 wanted, the first
            // row is kept when the random draw times 10 is below 3.
            for (int i = 0; i < inputRows; i++) {

                // Sequential sampling: keep each row with probability
                // (samples still needed) / (rows still remaining).
                if (m_totalRows == m_numScatter || m_random.nextDouble() * (m_totalRows - m_curRow) < m_numScatter - m_numDrawn) {
                    for (int x = 0; x < numXColumns; x++) {
                        double xVal = xColumns[x][i];
                        for (int y = 0; y < numYColumns; y++) {
                            double yVal = yColumns[y][i];
                            m_xyValues[x][y][0][m_pairCount[x][y]] = xVal;
                            m_xyValues[x][y][1][m_pairCount[x][y]] = yVal;
                            m_pairCount[x][y]++;
                        }
                    }

                    // Counts kept rows, not pairs. Each kept row adds one point to every pair.
                    m_numDrawn++;
                }

                m_curRow++;
            }
        }
    }

    /**
     * Filters the named property list in place, dropping every entry that is not a continuous
     * column. It walks backwards so that removals do not shift entries not yet checked. For
     * example, [a, b, c] with b categorical becomes [a, c].
     */
    public Vector getSubProperties(XTProps props, XTMetaData metaData, String name)
    {
        Vector ret = props.getSubProperties(name);

        for (int i = ret.size() - 1; i >= 0; i--) {
            if (!metaData.isContinuousColumn((String) ret.get(i)))
                ret.remove(i);
        }

        return ret;
    }
}
