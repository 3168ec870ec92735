/*
 * Sorts paired X,Y samples into a hexagonal grid for every combination of an X column and a Y
 * column, keeping a count and a running mean of the coordinates for each bin. The constructor
 * derives the grid size and per-column scale factors from the metadata min and max.
 * updateStatistics can then be called repeatedly on batches of rows, routing each sample through
 * findBin. outputColumnStats must come last: it calls consolidateCounts, which replaces the count
 * and center arrays with compacted ones holding only non-empty bins, and then writes those into an
 * XTProps.
 */
package com.dorvilix.miner;

import java.util.Vector;

/**
 * Determines hexagonal bin coordinates and collects X,Y statistics for charting.
 * Statistics include bin counts and the centers of mass. Coordinates for
 * the corners of each hexagonal bin are NOT evaluated or retained.
 */
public class HexBinStatisticAccumulator {
    public static String CHARTS_ATTRIBUTE_TAG = "charts";
    public static String I_MAX_ATTRIBUTE_TAG = "iMax";
    public static String J_MAX_ATTRIBUTE_TAG = "jMax";
    public static String MAPPING_ATTRIBUTE_TAG = "mapping";
    public static String COUNTS_ATTRIBUTE_TAG = "counts";
    public static String X_CENTERS_ATTRIBUTE_TAG = "xCenters";
    public static String Y_CENTERS_ATTRIBUTE_TAG = "yCenters";
    private Vector m_xColumnNames;
    private Vector m_yColumnNames;
    /**
     * Filled by consolidateCounts: for each X,Y pair, the original bin index of each non-empty bin
     * in ascending order, parallel to the compacted counts and centers.
     */
    private int[][][] m_mapping;
    private long[][][] m_binCounts;
    private double[][][][] m_binCenters;  // dimensions: x column, y column, coordinate, bin
    private double[] m_xMin;
    private double[] m_yMin;
    private double[] m_xMax;
    private double[] m_yMax;
    /**
     * Per-column factors that scale a value into grid units; see findBin.
     */
    private double[] m_c1;
    private double[] m_c2;
    private int m_iMax;
    /**
     * m_jInc is the number of bins in one grid row and m_iInc is the number for a pair of rows.
     * Each row index i holds a row of centers on the integer lattice, followed by a row on the
     * lattice shifted by one half in both directions.
     */
    private int m_jInc;
    private int m_iInc;
    private int m_numBins;
    private double m_shape;
    private double m_numXBins;

    public HexBinStatisticAccumulator(Vector xColumns, Vector yColumns,
                               XTMetaData metaData, double shape, double numXBins) {
        m_shape = shape;
        m_numXBins = numXBins;
        m_xColumnNames = xColumns;
        m_yColumnNames = yColumns;
        int numXCols = xColumns.size();
        int numYCols = yColumns.size();

        // calculate some constants
        m_jInc = (int)Math.floor(numXBins + 1.5001);
        m_iMax = (int)(2 * Math.floor(numXBins * shape/Math.sqrt(3.0) + 1.5001) );
        m_numBins = m_iMax * m_jInc;

        m_binCounts = new long[numXCols][numYCols][m_numBins];
        m_binCenters = new double[numXCols][numYCols][2][m_numBins];

        // Determine coordinate scaling and shifts for X
        m_xMin = new double[numXCols];
        m_xMax = new double[numXCols];
        m_c1 = new double[numXCols];

        for (int i = 0; i < numXCols; i++) {
            String xCol = (String)m_xColumnNames.get(i);
            m_xMin[i] = metaData.getColumnMin(xCol);
            m_xMax[i] = metaData.getColumnMax(xCol);

            m_c1[i] = numXBins/(m_xMax[i] - m_xMin[i]);
        }

        m_yMin = new double[numYCols];
        m_yMax = new double[numYCols];
        m_c2 = new double[numYCols];

        // Determine coordinate scaling and shifts for Y
        for (int i = 0; i < numYCols; i++) {
            String yCol = (String)m_yColumnNames.get(i);
            m_yMin[i] = metaData.getColumnMin(yCol);
            m_yMax[i] = metaData.getColumnMax(yCol);

            // Y maps onto [0, numXBins * shape / sqrt(3)], not [0, numXBins]. The extra 1/sqrt(3)
            // is why findBin weights the Y difference by 3 when measuring distance.
            m_c2[i] = numXBins * shape/((m_yMax[i] - m_yMin[i]) * Math.sqrt(3.0));
        }

        // calculate some more constants
        m_iInc = 2 *  m_jInc;

    }

    /**
     * Update bin counts and centers.
     */
    public void updateStatistics(double[][] xVals, double[][] yVals, int rowCount) {
        for (int xCol = 0; xCol < xVals.length; xCol++) {
            for (int yCol = 0; yCol < yVals.length; yCol++) {
                for (int i = 0; i < rowCount; i++) {
                    // Row i of an X column is paired with row i of each Y column; rowCount, not
                    // the array length, limits how many rows are read.
                    int bin = findBin(xVals[xCol][i], yVals[yCol][i], xCol, yCol);

                    // The count is raised before the centers are updated, so the running mean m +=
                    // (v - m) / n takes the first value exactly and later ones give the arithmetic
                    // mean. Example: values 2 then 4 give 0 + 2/1 = 2, then 2 + 2/2 = 3.
                    m_binCounts[xCol][yCol][bin]++;
                    // calculate center of "mass" for this bin
                    m_binCenters[xCol][yCol][0][bin] += (xVals[xCol][i] - m_binCenters[xCol][yCol][0][bin]) / m_binCounts[xCol][yCol][bin];
                    m_binCenters[xCol][yCol][1][bin] += (yVals[yCol][i] - m_binCenters[xCol][yCol][1][bin]) / m_binCounts[xCol][yCol][bin];
                }
            }
        }
    }

    /**
     * Determine which hexagonal bin the X,Y values of columns xCol,yCol map to.
     */
    private int findBin(double xVal, double yVal, int xCol, int yCol) {
        double sx = m_c1[xCol] * (xVal - m_xMin[xCol]);
        double sy = m_c2[yCol] * (yVal - m_yMin[yCol]);

        // Rounding gives the nearest integer-lattice center (j1, i1), and dist1 is its squared
        // distance with the Y part weighted by 3.
        int j1 = (int) (sx + 0.5);
        int i1 = (int) (sy + 0.5);
        double dist1 = (sx - j1) * (sx - j1) + 3.0 * (sy - i1) * (sy - i1);

        int bin;

        // Below 0.25 the point goes to the integer-lattice center and above 1/3 to the shifted
        // one. Only in between is the shifted candidate (j2 + 0.5, i2 + 0.5) measured, with ties
        // going to the integer lattice. Example with m_iInc 22: sx 2.3, sy 1.1 gives dist1 0.12
        // and bin 1*22 + 2 = 24, while sx 2.5, sy 1.5 gives dist1 1.0 and bin 1*22 + 2 + 11 = 35.
        if (dist1 < 0.25)  // inside the hexagon
            bin = i1 * m_iInc + j1;
        else if (dist1 > (1.0/3.0)) // on the edge or in the corner
            bin = (int) sy * m_iInc + (int) sx + m_jInc;
        else {
            int j2 = (int) sx;
            int i2 = (int) sy;
            double test = (sx - j2 - 0.5) * (sx - j2 - 0.5) + 3.0 * (sy - i2 - 0.5) * (sy - i2 - 0.5);

            if (dist1 <= test)
                bin = i1 * m_iInc + j1;
            else
                bin = i2 * m_iInc + j2 + m_jInc;
        }

        return bin;
    }

    /**
     * Compress bin mapping, counts, and centers severing connections to unused ("empty") bins.
     */
    private void consolidateCounts() {
        int numXCols = m_xColumnNames.size();
        int numYCols = m_yColumnNames.size();
        // The first pass only counts non-empty bins, so each compacted array can be sized exactly.
        int[][] nonZero = new int[numXCols][numYCols];

        // Count the number of non-empty bins
        for (int x = 0; x < numXCols; x++) {
            for (int y = 0; y < numYCols; y++) {
                for (int i = 0; i < m_numBins; i++) {
                    if (m_binCounts[x][y][i] > 0)
                        nonZero[x][y]++;
                }
            }
        }

        m_mapping = new int[numXCols][numYCols][];

        long[][][] newBinCount = new long[numXCols][numYCols][];
        double[][][][] newBinCenters = new double[numXCols][numYCols][2][];

        int[][] nc = new int[numXCols][numYCols];

        // Pack the non-empty bins into the beginning of the mapping array
        // and copy the corresponding counts and centers
        for (int x = 0; x < numXCols; x++) {
            for (int y = 0; y < numYCols; y++) {
                int nz = nonZero[x][y];
                m_mapping[x][y] = new int[nz];
                newBinCount[x][y] = new long[nz];
                newBinCenters[x][y][0] = new double[nz];
                newBinCenters[x][y][1] = new double[nz];

                // The second pass copies bins in ascending index order; nc[x][y] is the next free
                // compacted slot and ends equal to nonZero[x][y].
                for (int i = 0; i < m_numBins; i++) {
                    if (m_binCounts[x][y][i] > 0) {
                        int compressIndex = nc[x][y];
                        m_mapping[x][y][compressIndex] = i;
                        newBinCount[x][y][compressIndex] = m_binCounts[x][y][i];
                        newBinCenters[x][y][0][compressIndex] = m_binCenters[x][y][0][i];
                        newBinCenters[x][y][1][compressIndex] = m_binCenters[x][y][1][i];
                        nc[x][y]++;
                    }
                }
            }
        }

         // From here on, counts and centers are indexed by compacted position, not by bin, so
         // updateStatistics and a second consolidateCounts must not follow.
         m_binCounts = newBinCount;
        m_binCenters = newBinCenters;
    }

    /**
     * Output stats for each X,Y combination in an XTProps.
     */
    public XTProps outputColumnStats()
            throws Exception {
        XTProps props = new XTProps();

        int numXCols = m_xColumnNames.size();
        int numYCols = m_yColumnNames.size();

        // Compress out the empty bins
        consolidateCounts();

        // iMax and jMax (m_jInc) let a reader rebuild the grid layout that the mapped bin numbers
        // refer to.
        props.set(I_MAX_ATTRIBUTE_TAG, m_iMax);
        props.set(J_MAX_ATTRIBUTE_TAG, m_jInc);

        int chart = 0;
        String[] numBinsPath = new String[] {CHARTS_ATTRIBUTE_TAG, ""};
        String[] path = new String[] { CHARTS_ATTRIBUTE_TAG, "", "", ""};

        for (int x = 0; x < numXCols; x++) {
            for (int y = 0; y < numYCols; y++) {
                // Charts are numbered in loop order, x * numYCols + y; with two Y columns, X
                // column 1 and Y column 0 is chart 2. Its bin count goes under charts/<chart> and
                // bin i's values under charts/<chart>/<tag>/i.
                path[1] = Integer.toString(chart);
                numBinsPath[1] = path[1];
                props.set(numBinsPath, Integer.toString(m_mapping[x][y].length));

                for (int i = 0; i < m_mapping[x][y].length; i++) {
                    path[2] = MAPPING_ATTRIBUTE_TAG;
                    path[3] = Integer.toString(i);
                     // Bin numbers are written one-based, so bin 0 becomes "1"; every value is
                     // stored as a string.
                     props.set(path, Integer.toString(m_mapping[x][y][i] + 1));

                    path[2] = COUNTS_ATTRIBUTE_TAG;
                    props.set(path, Long.toString(m_binCounts[x][y][i]));

                    path[2] = HexBinStatisticAccumulator.X_CENTERS_ATTRIBUTE_TAG;
                    props.set(path, Double.toString(m_binCenters[x][y][0][i]));

                    path[2] = Y_CENTERS_ATTRIBUTE_TAG;
                    props.set(path, Double.toString(m_binCenters[x][y][1][i]));
                }

                chart++;
            }
        }

        return props;
    }
}
