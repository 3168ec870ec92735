/*
 * Computes per-column summary statistics split by every combination of levels of one or more
 * categorical "by" columns, and writes them into an XTProps tree. Each combination-and-column pair
 * gets one ByColumnStats cell in a flat array. The cell is created lazily by updateStatistics and
 * fed one value per row. Continuous cells estimate quantile cuts with pairs of OnePassQuantile
 * trackers, and their midpoint is reported. An optional second pass, fed the same rows through
 * updateStatisticsSecondPass, rebuilds those trackers from each cell's own first-pass count and
 * can also fill per-bin statistics. outputColumnStats then walks the array and writes min, max,
 * mean, standard deviation, quantiles and non-empty bins.
 */
package com.dorvilix.miner;

import java.util.Vector;

/**
 * Expected call order is: configure bins with setBinCount and calculateBinDetails, then
 * updateStatistics over all rows, then optionally updateStatisticsSecondPass over the same rows,
 * then outputColumnStats.
 */
public class ByColumnStatisticAccumulator
{
    /**
     * Flat array of cells indexed as (combination index * number of interest columns + interest
     * column position); entries stay null until a row reaches them.
     */
    private ByColumnStats[] m_byColumnStats = null;
    private int[] m_interestColumns = null;
    /**
     * Number of slots per by column: its level count plus one extra last slot for NaN (missing)
     * values.
     */
    private int[] m_byColumnTotals = null;
    private int[] m_byColumns = null;
    private XTMetaData m_metaData;

    private int m_quantileKValue;
    private int m_numQuantiles;
    private int m_numberBins = 10;
    /**
     * Table-wide row count from the metadata, used to size the first-pass quantile trackers of
     * every continuous cell.
     */
    private long m_totalRowCount;
    /**
     * Read only when a continuous cell is created, so changing it after the first updateStatistics
     * call affects only cells created later.
     */
    private boolean m_binDetailDesired = false;

    // XTProps Tags

    public static String QUANTILE_COUNT_ATTRIBUTE_TAG = "QuantileCount";
    public static String K_VALUE_ATTRIBUTE_TAG = "KValue";
    public static String MINIMUM_ATTRIBUTE_TAG = "Minimum";
    public static String MAXIMUM_ATTRIBUTE_TAG = "Maximum";
    public static String MEAN_ATTRIBUTE_TAG = "Mean";
    public static String STANDARD_DEVIATION_ATTRIBUTE_TAG = "StandardDeviation";
    public static String QUANTILES_ATTRIBUTE_TAG = "Quantiles";
    public static String BINS_ATTRIBUTE_TAG = "Bins";
    public static String STATS_ATTRIBUTE_TAG = "Stats";
    public static String LOW_VALUE_ATTRIBUTE_TAG = "LowValue";
    public static String HIGH_VALUE_ATTRIBUTE_TAG = "HighValue";
    public static String COUNT_ATTRIBUTE_TAG = "Count";
    public static String NAN_ATTRIBUTE_TAG = "NaN";

    /**
     * Resolves column names to ordinals and checks that every by column is categorical, throwing
     * otherwise. It also throws when no interest columns are given, then sizes the cell array for
     * every level combination.
     */
    public ByColumnStatisticAccumulator(Vector byVec, Vector displayVec, int numQuantiles, int kValue, XTMetaData metaData) throws Exception
    {
        m_metaData = metaData;

        m_totalRowCount = metaData.getNumRows();

        int size = byVec.size();
        m_byColumns = new int[size];

        for (int i = 0; i < size; i++)
        {
            m_byColumns[i] = m_metaData.nameToOrdinal((String) byVec.get(i));

            if (!m_metaData.getColumnType(m_byColumns[i]).equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                throw new Exception("Columns selected for By Column calculations must be Categorical.");
        }

        m_interestColumns = new int[displayVec.size()];

        for (int i = 0; i < displayVec.size(); i++)
        {
            m_interestColumns[i] = m_metaData.nameToOrdinal((String) displayVec.get(i));
        }
        // The check runs after mapping, so an empty display vector is rejected while an empty by
        // vector is allowed and yields a single combination.
        if (m_interestColumns.length == 0)
            throw new Exception("There must be at least one column to calculate statistics for.");

        m_numQuantiles = numQuantiles;
        m_quantileKValue = kValue;

        int statsCount = 1;
        m_byColumnTotals = new int[m_byColumns.length];

        for (int i = 0; i < m_byColumns.length; i++)
        {
            // Example: by columns with 3 and 2 levels get totals 4 and 3, so statsCount becomes 12
            // combinations.
            m_byColumnTotals[i] = m_metaData.getCategoricalDataFieldLevels(m_metaData.ordinalToName(m_byColumns[i])).size() + 1; // +1
                                                                                // for
                                                                                // invalid
            statsCount *= m_byColumnTotals[i];
        }
        // Continuing the example with 2 interest columns, the array holds 12 * 2 = 24 cells.
        m_byColumnStats = new ByColumnStats[statsCount * m_interestColumns.length];
    }

    /**
     * Must be called before the first updateStatistics call to take effect on every continuous
     * cell, since the cell class is fixed at creation.
     */
    public void calculateBinDetails()
    {
        m_binDetailDesired = true;
    }

    public void calculateOnlyBinCounts()
    {
        m_binDetailDesired = false;
    }

    /**
     * Inputs are column-major: actualByColumns[k][i] is by column k at row i and
     * actualInterestColumns[j][i] is interest column j at row i. Only the first inputRows rows are
     * read, and the method can be called repeatedly with successive chunks.
     */
    public void updateStatistics(double[][] actualByColumns, double[][] actualInterestColumns, int inputRows)
    {
        int[] byPath = new int[m_byColumns.length];

        for (int i = 0; i < inputRows; i++)
        {
            for (int j = 0; j < m_interestColumns.length; j++)
            {
                for (int k = 0; k < byPath.length; k++)
                {
                    if (Double.isNaN(actualByColumns[k][i]))
                    {
                        // A NaN by value is routed to the extra last slot of that column, which
                        // outputColumnStats later labels with the NaN tag.
                        byPath[k] = m_byColumnTotals[k] - 1;
                    }
                    else
                    {
                        // Non-NaN by values are taken as zero-based level indices by truncating
                        // the double.
                        byPath[k] = (int) actualByColumns[k][i];
                    }
                }

                int arrayPos = findByColumnStatsPosition(byPath, j, m_interestColumns.length);

                // Cells are created on first use, so combinations never seen in the data cost no
                // object and produce no output.
                if (m_byColumnStats[arrayPos] == null)
                {
                    String type = m_metaData.getColumnType(m_interestColumns[j]);

                    if (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                    {
                        int numLevels = m_metaData.getCategoricalDataFieldLevels(m_metaData.ordinalToName(m_interestColumns[j])).size();
                        m_byColumnStats[arrayPos] = new ByCategoricalColumnStats(numLevels);
                    }
                    else
                    {
                        // Bin edges come from the column-wide min and max in the metadata, not
                        // from the values in this cell.
                        double max = m_metaData.getColumnMax(m_interestColumns[j]);
                        double min = m_metaData.getColumnMin(m_interestColumns[j]);

                        if (m_binDetailDesired)
                        {
                            m_byColumnStats[arrayPos] = new ByContinuousColumnStatsPerBin(m_numberBins, min, max, m_totalRowCount,
                                    m_numQuantiles, m_quantileKValue);
                        }
                        else
                        {
                            m_byColumnStats[arrayPos] = new ByContinuousColumnStats(m_numberBins, min, max, m_totalRowCount, m_numQuantiles,
                                    m_quantileKValue);
                        }
                    }
                }
                // NaN interest values still reach the cell, where they count only in its NaN bin.
                m_byColumnStats[arrayPos].updateColumnStats(actualInterestColumns[j][i]);
            }
        }
    }

    /**
     * Must be fed the same rows as the first pass. Each continuous cell rebuilds its quantile
     * trackers once, on the first row that reaches it, using its own first-pass row count, then
     * re-feeds the values. Per-bin cells also build and feed one child stats object per bin.
     */
    public void updateStatisticsSecondPass(double[][] actualByColumns, double[][] actualInterestColumns, int inputRows)
    {
        int[] byPath = new int[m_byColumns.length];

        for (int i = 0; i < inputRows; i++)
        {
            for (int j = 0; j < m_interestColumns.length; j++)
            {
                for (int k = 0; k < byPath.length; k++)
                {
                    if (Double.isNaN(actualByColumns[k][i]))
                    {
                        byPath[k] = m_byColumnTotals[k] - 1;
                    }
                    else
                    {
                        byPath[k] = (int) actualByColumns[k][i];
                    }
                }

                int arrayPos = findByColumnStatsPosition(byPath, j, m_interestColumns.length);

                // Null cells and categorical cells fail this test and are skipped, so categorical
                // cells keep their first-pass results unchanged.
                if (m_byColumnStats[arrayPos] instanceof ByContinuousColumnStats)
                {
                    ((ByContinuousColumnStats) m_byColumnStats[arrayPos]).initQuantileStatistics();
                    ((ByContinuousColumnStats) m_byColumnStats[arrayPos]).updateQuantileSecondPass(actualInterestColumns[j][i]);

                    if (m_byColumnStats[arrayPos] instanceof ByContinuousColumnStatsPerBin)
                    {
                        ((ByContinuousColumnStatsPerBin) m_byColumnStats[arrayPos]).initQuantileStatisticsPerBin();
                        ((ByContinuousColumnStatsPerBin) m_byColumnStats[arrayPos]).updateQuantilePerBinSecondPass(actualInterestColumns[j][i]);
                    }
                }
            }
        }
    }

    /**
     * Applies only to cells created after the call, for the same reason as calculateBinDetails.
     */
    public void setBinCount(int num)
    {
        m_numberBins = num;
    }

    public int getBinCount()
    {
        return m_numberBins;
    }

    /**
     * Walks every non-null cell and writes its results under a path made of the interest column
     * name, then a by column name and level name per by column, then the Stats tag. Example with
     * one by column: A/B/East/Stats/Mean.
     */
    public XTProps outputColumnStats() throws Exception
    {
        XTProps props = new XTProps();

        int numByColumns = m_byColumns.length;
        int pathLengthFactor = numByColumns * 2;

        // Construct the three props paths that are to be used for stat and bin
        // info
        String[] statsPath = new String[3 + pathLengthFactor];
        // Lengths follow the layout: 1 column name + 2 per by column + Stats + attribute gives 3 +
        // 2n. Quantiles add a tag and an index (4 + 2n), and bins add a tag, a bin number and an
        // attribute (5 + 2n). The arrays are reused for every cell because each slot is rewritten.
        String[] quantilesPath = new String[4 + pathLengthFactor];
        String[] binsPath = new String[5 + pathLengthFactor];

        for (int i = 0; i < m_byColumnStats.length; i++)
        {
            if (m_byColumnStats[i] != null)
            {
                ByColumnStats bCS = m_byColumnStats[i];
                int pathIndex = 0;

                // Obtain the column name from the all stats index
                int columnNum = m_interestColumns[i % m_interestColumns.length];
                // The remainder of the flat index is the interest column position, matching how
                // findByColumnStatsPosition adds the column last.
                String columnName = m_metaData.ordinalToName(columnNum);
                statsPath[pathIndex] = columnName;
                quantilesPath[pathIndex] = columnName;
                binsPath[pathIndex++] = columnName;

                // Obtain the by columns information from the all stats index
                String[] path = getPathFromAddress(i);

                // Path level names are decoded from the same flat index by getPathFromAddress.
                for (int j = 0; j < path.length; j++)
                {
                    String byColName = m_metaData.ordinalToName(m_byColumns[j]);
                    statsPath[pathIndex] = byColName;
                    quantilesPath[pathIndex] = byColName;
                    binsPath[pathIndex++] = byColName;
                    // A null level name is written as the NaN tag.
                    if (path[j] == null)
                    {
                        statsPath[pathIndex] = NAN_ATTRIBUTE_TAG;
                        quantilesPath[pathIndex] = NAN_ATTRIBUTE_TAG;
                        binsPath[pathIndex++] = NAN_ATTRIBUTE_TAG;
                    }
                    else
                    {
                        statsPath[pathIndex] = path[j];
                        quantilesPath[pathIndex] = path[j];
                        binsPath[pathIndex++] = path[j];
                    }
                }
                statsPath[pathIndex] = STATS_ATTRIBUTE_TAG;
                quantilesPath[pathIndex] = STATS_ATTRIBUTE_TAG;
                binsPath[pathIndex++] = STATS_ATTRIBUTE_TAG;

                // The Quantiles and Bins tags occupy the same slot that the stats attribute names
                // use in statsPath; the next slots carry the index or bin number.
                quantilesPath[pathIndex] = QUANTILES_ATTRIBUTE_TAG;
                binsPath[pathIndex] = BINS_ATTRIBUTE_TAG;

                // Aggregate the Column Stats
                statsPath[pathIndex] = MINIMUM_ATTRIBUTE_TAG;
                props.set(statsPath, Double.toString(bCS.getMin()));

                statsPath[pathIndex] = MAXIMUM_ATTRIBUTE_TAG;
                props.set(statsPath, Double.toString(bCS.getMax()));

                statsPath[pathIndex] = MEAN_ATTRIBUTE_TAG;
                props.set(statsPath, Double.toString(bCS.getMean()));

                statsPath[pathIndex] = STANDARD_DEVIATION_ATTRIBUTE_TAG;
                props.set(statsPath, Double.toString(bCS.getStandardDeviation()));

                // If of class ByContinuousColumnStats we can get quantile
                // bounds
                if (bCS instanceof ByContinuousColumnStats)
                {
                    ByContinuousColumnStats stats = (ByContinuousColumnStats) bCS;
                    // Quantile cuts are numbered from 0; there are numQuantiles - 1 of them.
                    for (int k = 0; k < stats.getNumQuantileBounds(); k++)
                    {
                        quantilesPath[pathIndex + 1] = Integer.toString(k);
                        props.set(quantilesPath, Double.toString(stats.getQuantileBound(k)));
                    }
                }

                // Aggregate the bin stats
                int numBins = bCS.getNumBins() - 1; // -1 ignores the nan bin
                // For categorical cells the bins are the levels; for continuous cells they are the
                // equal-width ranges.
                for (int j = 0; j < numBins; j++)
                {
                    double tempCount = bCS.getBinCount(j);
                    // Empty bins are not written at all.
                    if (tempCount != 0)
                    {
                        String binNum = Integer.toString(j);
                        binsPath[pathIndex + 1] = binNum;
                        if (bCS instanceof ByContinuousColumnStats)
                        {
                            ByContinuousColumnStats stats = (ByContinuousColumnStats) bCS;

                            // Prints out the low value for the bin
                            binsPath[pathIndex + 2] = LOW_VALUE_ATTRIBUTE_TAG;
                            // The first bin's low edge is the column minimum, and each later bin
                            // starts at the previous bin's upper edge.
                            if (j == 0)
                                props.set(binsPath, Double.toString(stats.getColumnMin()));
                            else
                                props.set(binsPath, Double.toString(stats.getRangeMax(j - 1)));

                            // Prints out the high value for the bin
                            binsPath[pathIndex + 2] = HIGH_VALUE_ATTRIBUTE_TAG;
                            props.set(binsPath, Double.toString(stats.getRangeMax(j)));
                        }

                        binsPath[pathIndex + 2] = COUNT_ATTRIBUTE_TAG;
                        props.set(binsPath, Double.toString(tempCount));

                        // Per-bin statistics come from the child objects built during the second
                        // pass; before that they are NaN.
                        if (bCS instanceof ByContinuousColumnStatsPerBin)
                        {
                            ByContinuousColumnStatsPerBin statsPerQuantile = (ByContinuousColumnStatsPerBin) bCS;

                            binsPath[pathIndex + 2] = MINIMUM_ATTRIBUTE_TAG;
                            props.set(binsPath, Double.toString(statsPerQuantile.getMin(j)));

                            binsPath[pathIndex + 2] = MAXIMUM_ATTRIBUTE_TAG;
                            props.set(binsPath, Double.toString(statsPerQuantile.getMax(j)));

                            binsPath[pathIndex + 2] = MEAN_ATTRIBUTE_TAG;
                            props.set(binsPath, Double.toString(statsPerQuantile.getMean(j)));

                            binsPath[pathIndex + 2] = STANDARD_DEVIATION_ATTRIBUTE_TAG;
                            props.set(binsPath, Double.toString(statsPerQuantile.getStandardDeviation(j)));

                            // The copy is one slot longer, so the attribute slot becomes the
                            // Quantiles tag and the new last slot holds the quantile index, giving
                            // .../Bins/j/Quantiles/k.
                            String[] binQuantilePath = new String[binsPath.length + 1]; // plus
                                                                                        // one
                                                                                        // for
                                                                                        // quantile
                                                                                        // num
                            for (int k = 0; k < binsPath.length; k++)
                            {
                                binQuantilePath[k] = binsPath[k];
                            }

                            for (int k = 0; k < statsPerQuantile.getNumQuantileBounds(); k++)
                            {
                                binQuantilePath[binQuantilePath.length - 2] = QUANTILES_ATTRIBUTE_TAG;
                                binQuantilePath[binQuantilePath.length - 1] = Integer.toString(k);
                                props.set(binQuantilePath, Double.toString(statsPerQuantile.getQuantileBound(j, k)));
                            }
                        }
                    }
                }

                // Output the nan bin
                double tempCount = bCS.getBinCount(numBins);
                // The NaN bin is the last bin and is written with only its count.
                if (tempCount != 0)
                {
                    binsPath[pathIndex + 1] = NAN_ATTRIBUTE_TAG;
                    binsPath[pathIndex + 2] = COUNT_ATTRIBUTE_TAG;
                    props.set(binsPath, Double.toString(tempCount));
                }
            }
        }
        return props;
    }

    /**
     * Inverts findByColumnStatsPosition: it divides out the interest column count, then peels off
     * level indices from the last by column to the first. Example with totals 4 and 3 and 2
     * interest columns: index 15 gives 15/2 = 7, 7 % 3 = 1 for the last column, then 15/6 = 2, 2 %
     * 4 = 2 for the first.
     */
    private String[] getPathFromAddress(int arrayIndex)
    {
        String[] ret = new String[m_byColumns.length];

        int divFactor = m_interestColumns.length;
        for (int i = m_byColumns.length - 1; i >= 0; i--)
        {
            int levelNum = (arrayIndex / divFactor) % m_byColumnTotals[i];
            ret[i] = m_metaData.getCategoricalDataFieldLevel(m_byColumns[i], levelNum);
            divFactor *= m_byColumnTotals[i];
        }

        return ret;
    }

    /**
     * Mixed-radix encoding with the last by column varying fastest. Example with totals 4 and 3
     * and 2 interest columns: levels [2,1] and column 1 give 1 + 2*3 = 7, then 7*2 + 1 = 15.
     */
    private int findByColumnStatsPosition(int[] levels, int column, int totalColumns)
    {
        int ret = 0;
        int factor = 1;
        for (int i = levels.length - 1; i >= 0; i--)
        {
            ret += levels[i] * factor;
            factor *= m_byColumnTotals[i];
        }
        return ret * totalColumns + column;
    }

    // Maintains statistics for one column worth of data for one By Column
    // Unique Path statistics
    public static abstract class ByColumnStats
    {
        /**
         * Min, max and mean start as NaN so the first non-NaN value can seed them; m_rowCount
         * counts only non-NaN values and is increased by the subclass bin routine.
         */
        protected double m_min;
        protected double m_max;
        protected double m_stdDevSum = Double.NaN; // sum of squares of
                                                   // differences from the
                                                   // current mean
        protected double m_mean = Double.NaN;
        protected long m_rowCount;
        protected int[] m_binCount;

        public ByColumnStats(int numLevels)
        {
            m_max = Double.NaN;
            m_min = Double.NaN;
            m_rowCount = 0;

            // Bins 0..numLevels-1 hold values and the last index holds NaN values, so getNumBins
            // is one more than numLevels.
            m_binCount = new int[numLevels + 1]; // extra level for NAN
        }

        /**
         * Min, max, mean and the squared-difference sum skip NaN values. The bin routine is called
         * for every value, including NaN.
         */
        public void updateColumnStats(double newNum)
        {
            if (!Double.isNaN(newNum))
            {
                // Update current min
                if (m_min > newNum || Double.isNaN(m_min))
                {
                    m_min = newNum;
                }

                // Update current max
                if (m_max < newNum || Double.isNaN(m_max))
                {
                    m_max = newNum;
                }

                // Running update of the mean and the sum of squared
                // differences, so both are obtained in one pass.

                if (Double.isNaN(m_mean))
                {
                    m_mean = newNum;
                    m_stdDevSum = 0d;
                }
                else
                {
                    // Running mean and squared-difference update. m_rowCount still holds the count
                    // before this value, so m_rowCount + 1 is the new count. Example: after 2,
                    // feeding 4 gives mean 2 + 2/2 = 3 and sum 0 + 2*1 = 2.
                    double new_mean = m_mean + ((newNum - m_mean) / (m_rowCount + 1));
                    double new_stdDevSum = m_stdDevSum + ((newNum - m_mean) * (newNum - new_mean));

                    m_mean = new_mean;
                    m_stdDevSum = new_stdDevSum;
                }
            }
            // Runs after the mean update so the divisor above sees the old count.
            updateBinAndRowCount(newNum);
        }

        public int getNumBins()
        {
            return m_binCount.length;
        }

        public double getMin()
        {
            return m_min;
        }

        public double getMax()
        {
            return m_max;
        }

        public double getMean()
        {
            return m_mean;
        }

        public double getRowCount()
        {
            return m_rowCount;
        }

        public double getBinCount(int bin)
        {
            return m_binCount[bin];
        }

        /**
         * Sample standard deviation over non-NaN values. For the values 2 and 4 it is sqrt(2/1) ≈
         * 1.414. With one value it is 0/0, which is NaN; with none the sum is still NaN.
         */
        public double getStandardDeviation()
        {
            double stdDev = Math.sqrt(m_stdDevSum / (m_rowCount - 1));
            return stdDev;
        }

        /**
         * Each subclass increments m_rowCount only for non-NaN values it places in a value bin.
         */
        protected abstract void updateBinAndRowCount(double newNum);
    }

    public static class ByCategoricalColumnStats extends ByColumnStats
    {
        public ByCategoricalColumnStats(int numLevels)
        {
            super(numLevels);
        }

        @Override
        protected void updateBinAndRowCount(double newNum)
        {
            if (!Double.isNaN(newNum))
            {
                // A categorical value is a zero-based level index used directly as the bin.
                m_binCount[(int) newNum]++;
                m_rowCount++;
            }
            else
            {
                m_binCount[m_binCount.length - 1]++;
            }
        }
    }

    public static class ByContinuousColumnStats extends ByColumnStats
    {
        private double m_columnMax;
        private double m_columnMin;
        /**
         * Upper edges of equal-width bins; the last edge equals the column max.
         */
        private double[] m_rangeMax; // upper bound of each bin

        private int m_numQuantiles;
        private int m_maxK;
        /**
         * Also blocks initQuantileStatistics from running more than once, which the second pass
         * relies on since it calls it for every row.
         */
        private boolean m_init; // true once the quantile bounds have been
                                // reinitialized for the second pass
        protected LowerBoundOnePassQuantile[] m_lowerBounds;
        protected UpperBoundOnePassQuantile[] m_upperBounds;

        public ByContinuousColumnStats(int numLevels, double min, double max, long rowCount, int numQuantiles, int maxK)
        {
            super(numLevels);

            m_columnMax = max;
            m_columnMin = min;
            m_numQuantiles = numQuantiles;
            m_maxK = maxK;
            m_init = false;

            // Build rangeMax Information for all the bin's ranges
            m_rangeMax = new double[numLevels];
            // Example: min 0, max 100 and 10 levels give a width of 10 and edges 10, 20, ..., 100.
            // With 0 levels there are no edges and every value falls through routing.
            double binSize = 0;
            if (numLevels != 0)
                binSize = (max - min) / numLevels; // calculate the bin size

            for (int i = 0; i < numLevels; i++)
            {
                m_rangeMax[i] = min + (binSize * (i + 1)); // min + (binsize *
                                                           // binnum) +1 for
                                                           // range value
            }

            // Set up Lower and upper bounds.
            // Note that the number of lower and upper bounds is one less than
            // the number of quantiles.
            int storage = numQuantiles - 1;
            m_lowerBounds = new LowerBoundOnePassQuantile[storage];
            m_upperBounds = new UpperBoundOnePassQuantile[storage];

            // Example: 10 rows and 4 quantiles give 2.5 rows per quantile and lower targets
            // ceil(2.5) = 3, 5 and ceil(7.5) = 8; the upper targets are 10-3 = 7, 5 and 2.
            double perQuantile = (double) rowCount / numQuantiles;
            // For odd counts the upper target is one larger. For example, 9 rows give lower
            // targets 3, 5, 7 and upper targets 7, 5, 3.
            int extra = (rowCount % 2 == 0) ? 0 : 1;

            for (int i = 0; i < storage; i++)
            {
                long tau = (long) Math.ceil(perQuantile * (i + 1));
                m_lowerBounds[i] = new LowerBoundOnePassQuantile(maxK, tau);
                m_upperBounds[i] = new UpperBoundOnePassQuantile(maxK, rowCount - tau + extra);
            }
        }

        @Override
        protected void updateBinAndRowCount(double newNum)
        {
            // NaN values go only to the NaN bin; they are not counted in m_rowCount and are not
            // fed to the quantile trackers.
            if (Double.isNaN(newNum))
            {
                m_binCount[m_binCount.length - 1]++;
                return;
            }

            // Handle Bin Counting
            for (int i = 0; i < m_rangeMax.length; i++)
            {
                // Edges are inclusive, so a value equal to an edge stays in the lower bin. Values
                // below min land in bin 0 and values above max land in the last bin. With the
                // 0..100 example, 10 goes to bin 0 and 150 to bin 9.
                if (newNum <= m_rangeMax[i] || i == (m_rangeMax.length - 1)) // the
                                                                              // last
                                                                              // bin
                                                                              // also
                                                                              // takes
                                                                              // values
                                                                              // above
                                                                              // its
                                                                              // range
                                                                              // max
                {
                    m_binCount[i]++;
                    m_rowCount++;
                    break;
                }
            }

            // Update lower & upper quantile bounds
            for (int i = 0; i < m_lowerBounds.length; i++)
            {
                // During the first pass the trackers were sized from the table-wide row count, not
                // this cell's count.
                m_lowerBounds[i].updateQuantile(newNum);
                m_upperBounds[i].updateQuantile(newNum);
            }
        }

        /**
         * Replaces the trackers with ones sized from this cell's first-pass non-NaN count, so the
         * targets match the cell's own data.
         */
        public void initQuantileStatistics()
        {
            if (m_init) // If already obtained quantile info, don't redo it
                return;
            m_init = true;

            long rowCount = (long) getRowCount();

            // Following code adapted from constructor

            int storage = m_numQuantiles - 1;
            m_lowerBounds = new LowerBoundOnePassQuantile[storage];
            m_upperBounds = new UpperBoundOnePassQuantile[storage];

            double perQuantile = (double) rowCount / m_numQuantiles;
            int extra = (rowCount % 2 == 0) ? 0 : 1;

            for (int i = 0; i < storage; i++)
            {
                long tau = (long) Math.ceil(perQuantile * (i + 1));
                m_lowerBounds[i] = new LowerBoundOnePassQuantile(m_maxK, tau);
                m_upperBounds[i] = new UpperBoundOnePassQuantile(m_maxK, rowCount - tau + extra);
            }
        }

        /**
         * Same as the no-argument version, but sized from a caller-given count, truncated to a
         * whole number.
         */
        public void initQuantileStatistics(double iniitialRowCount)
        {
            if (m_init) // If already obtained quantile info, don't redo it
                return;
            m_init = true;

            long rowCount = (long) iniitialRowCount;

            // Following code adapted from constructor

            int storage = m_numQuantiles - 1;
            m_lowerBounds = new LowerBoundOnePassQuantile[storage];
            m_upperBounds = new UpperBoundOnePassQuantile[storage];

            double perQuantile = (double) rowCount / m_numQuantiles;
            int extra = (rowCount % 2 == 0) ? 0 : 1;

            for (int i = 0; i < storage; i++)
            {
                long tau = (long) Math.ceil(perQuantile * (i + 1));
                m_lowerBounds[i] = new LowerBoundOnePassQuantile(m_maxK, tau);
                m_upperBounds[i] = new UpperBoundOnePassQuantile(m_maxK, rowCount - tau + extra);
            }
        }

        /**
         * Feeds only the quantile trackers; bins, counts and moments are left as they were after
         * the first pass.
         */
        public void updateQuantileSecondPass(double newNum)
        {
            // Update lower & upper quantile bounds
            for (int i = 0; i < m_lowerBounds.length; i++)
            {
                m_lowerBounds[i].updateQuantile(newNum);
                m_upperBounds[i].updateQuantile(newNum);
            }
        }

        /**
         * Mirrors the routing in updateBinAndRowCount without changing any counts. It returns the
         * NaN bin for NaN, and when there are no value bins it returns the only bin, which is the
         * NaN bin.
         */
        public int getBinNumber(double num)
        {
            if (Double.isNaN(num))
                return m_binCount.length - 1;

            for (int i = 0; i < m_rangeMax.length; i++)
            {
                if (num <= m_rangeMax[i] || i == (m_rangeMax.length - 1)) // the
                                                                          // last
                                                                          // bin
                                                                          // also
                                                                          // takes
                                                                          // values
                                                                          // above
                                                                          // its
                                                                          // range
                                                                          // max
                {
                    return i;
                }
            }
            return m_binCount.length - 1; // no value bins exist, so the
                                          // NaN bin is used
        }

        public double getColumnMin()
        {
            return m_columnMin;
        }

        public double getColumnMax()
        {
            return m_columnMax;
        }

        public int getNumQuantileBounds()
        {
            if (m_lowerBounds == null)
                return 0;
            return m_lowerBounds.length;
        }

        /**
         * The reported cut is the midpoint of the lower and upper estimates for that cut.
         */
        public double getQuantileBound(int quantile)
        {
            if (m_lowerBounds == null)
                return Double.NaN;
            double ret = (m_lowerBounds[quantile].getBound() + m_upperBounds[quantile].getBound()) / 2;
            return ret;
        }

        public double getRangeMax(int range)
        {
            return m_rangeMax[range];
        }
    }

    /**
     * Adds, for each value bin, a child ByContinuousColumnStats that collects its own min, max,
     * mean, deviation and quantiles during the second pass.
     */
    public static class ByContinuousColumnStatsPerBin extends ByContinuousColumnStats
    {
        private ByContinuousColumnStats[] m_binColumnStats = null;
        /**
         * Kept here because the parent's copies are private.
         */
        private int m_numQuantiles;
        private int m_maxK;

        public ByContinuousColumnStatsPerBin(int numLevels, double min, double max, long rowCount, int numQuantiles, int maxK)
        {
            super(numLevels, min, max, rowCount, numQuantiles, maxK);

            m_numQuantiles = numQuantiles;
            m_maxK = maxK;
        }

        @Override
        protected void updateBinAndRowCount(double newNum)
        {
            super.updateBinAndRowCount(newNum);
        }

        /**
         * Built once, on the first second-pass value; each child has zero value bins, a range
         * taken from the parent's edges, and a quantile target count equal to the parent's
         * first-pass count for that bin.
         */
        public void initQuantileStatisticsPerBin()
        {
            // Init Code
            if (m_binColumnStats != null) // we don't want to reinit if already
                                          // done
                return;

            int numBins = m_binCount.length - 1;
            m_binColumnStats = new ByContinuousColumnStats[numBins];
            for (int i = 0; i < numBins; i++)
            {
                // The first bin starts at this cell's observed minimum, not the column minimum
                // used in the output's low value.
                double binMin = (i == 0) ? getMin() : getRangeMax(i - 1);
                double binMax = getRangeMax(i);
                long binCount = (long) getBinCount(i);

                m_binColumnStats[i] = new ByContinuousColumnStats(0, binMin, binMax, binCount, m_numQuantiles, m_maxK);
            }
        }

        public void updateQuantilePerBinSecondPass(double newNum)
        {
            // The NaN bin has no per-bin statistics
            if (Double.isNaN(newNum))
                return;

            // Update lower & upper quantile bounds of current bin
            int binNum = getBinNumber(newNum);
            // Sized from the parent's first-pass count for this bin, and applied only on the first
            // value routed here, before that value is fed.
            m_binColumnStats[binNum].initQuantileStatistics(getBinCount(binNum));
            // Feeds min, max, mean and the quantile bounds, once each, before the row count
            // increase at the end of this method, keeping the running-mean divisor correct.
            m_binColumnStats[binNum].updateColumnStats(newNum);
            // The child has no value bins, so its own bin routing never counts the row; this
            // increment is its only row count.
            m_binColumnStats[binNum].m_rowCount++;
        }

        /**
         * All per-bin getters return NaN until initQuantileStatisticsPerBin has built the
         * children.
         */
        public double getMin(int binNum)
        {
            if (m_binColumnStats == null)
                return Double.NaN;
            return m_binColumnStats[binNum].getMin();
        }

        public double getMax(int binNum)
        {
            if (m_binColumnStats == null)
                return Double.NaN;
            return m_binColumnStats[binNum].getMax();
        }

        public double getMean(int binNum)
        {
            if (m_binColumnStats == null)
                return Double.NaN;
            return m_binColumnStats[binNum].getMean();
        }

        public double getStandardDeviation(int binNum)
        {
            if (m_binColumnStats == null)
                return Double.NaN;
            return m_binColumnStats[binNum].getStandardDeviation();
        }

        public double getQuantileBound(int binNum, int quantile)
        {
            if (m_binColumnStats == null)
                return Double.NaN;
            return m_binColumnStats[binNum].getQuantileBound(quantile);
        }
    }

    // Maintains data for a one pass estimate of a quantile bound, keeping at
    // most maxK value counters.
    public static abstract class OnePassQuantile
    {
        /**
         * Up to m_kMax distinct values are kept sorted by compare, with a count per value;
         * m_values[0] is the current bound estimate and m_k is how many slots are used.
         */
        protected double[] m_values = null;
        protected long[] m_counts = null;
        protected long m_tau;

        protected int m_kMax;
        protected int m_k;

        public OnePassQuantile(int maxK, long tau)
        {
            m_values = new double[maxK];
            m_counts = new long[maxK];
            m_kMax = maxK;
            m_tau = tau;
            m_k = 0;
        }

        /**
         * Keeps enough values that, after trimming, the counts behind the first value stay below
         * tau. Example for a lower bound with tau 3 and room to spare: feeding 5, 1, 7, 3 gives
         * [7,5,3,1]. The counts after the first then sum to 3, so 7 is dropped and the bound is 5,
         * the third smallest.
         */
        public void updateQuantile(double newNum)
        {
            if (Double.isNaN(newNum))
                return;

            boolean notDone = true;

            // Special Case 1: Increment the count if there is already a counter
            // for that value
            for (int i = 0; i < m_k; i++)
            {
                // Stored values are distinct, so at most one counter matches.
                if (newNum == m_values[i])
                {
                    m_counts[i]++;
                    notDone = false; // apply the given case but don't increase m_k
                }
            }

            if (notDone) // if the given case didn't apply
            {
                // Special Case 2: If the current m_k is below m_kMax
                if (m_k < m_kMax)
                {
                    // While there is room, each new distinct value gets its own counter and is
                    // moved into sorted position.
                    m_values[m_k] = newNum;
                    m_counts[m_k] = 1;

                    // Special Case 2b: Swap new value to sorted spot
                    for (int i = m_k; i > 0 && compare(m_values[i], m_values[i - 1]); i--)
                    {
                        // Swap
                        double tempValue = m_values[i];
                        long tempCount = m_counts[i];
                        m_values[i] = m_values[i - 1];
                        m_counts[i] = m_counts[i - 1];
                        m_values[i - 1] = tempValue;
                        m_counts[i - 1] = tempCount;
                    }

                    // End 2b Swap
                    m_k++;
                }
                // New value lies beyond the current bound: make it the new
                // bound if the total count is still below tau.
                else if (compare(newNum, m_values[0]))
                {

                    // A value beyond the bound becomes the new bound only while fewer than tau
                    // values are held; otherwise it is ignored.
                    if (sumCounts(0) < m_tau)
                    {
                        // The last two counters are merged into one to free a slot, then every
                        // entry shifts right and the new value takes slot 0.
                        m_counts[m_k - 2] += m_counts[m_k - 1]; // merge the two
                                                                // last counters
                                                                // to make room
                        for (int i = m_k - 1; i > 0; i--)
                        {
                            m_counts[i] = m_counts[i - 1];
                            m_values[i] = m_values[i - 1];
                        }
                        m_counts[0] = 1;
                        m_values[0] = newNum;
                    }
                }
                // New value lies past the last counter: add it to that counter.
                else if (compare(m_values[m_k - 1], newNum))
                {
                    // A value past the far end is added to the far-end counter, since with no room
                    // it cannot get its own.
                    m_counts[m_k - 1] += 1;
                }
                else
                {
                    // Otherwise add it to the counter just before the first
                    // value that does not pass it.
                    int i;
                    // The loop stops before m_k because the last value does not pass newNum, and
                    // it runs at least once because newNum lies strictly inside the bound here.
                    for (i = 0; compare(m_values[i], newNum); i++)
                    {
                    }

                    // The value is counted with the nearest kept value on the bound side of it.
                    m_counts[i - 1] += 1;
                }
            }

            // Handle upper bound counts scenario
            int sumPostOne = sumCounts(1);
            // Once the values behind the first one alone reach tau, the first is no longer needed;
            // it is dropped and the next value becomes the bound.
            if (sumPostOne >= m_tau)
            {
                m_k--;

                for (int i = 0; i < m_k; i++)
                {
                    m_counts[i] = m_counts[i + 1];
                    m_values[i] = m_values[i + 1];
                }
            }
        }

        /**
         * Sums counts from startIndex to the last used slot; sumCounts(0) is the total held.
         */
        protected int sumCounts(int startIndex)
        {
            int ret = 0;
            for (int i = startIndex; i < m_k; i++)
            {
                ret += m_counts[i];
            }

            return ret;
        }

        /**
         * Before any value has been fed this reads an unset slot of the array.
         */
        public double getBound()
        {
            return m_values[0];
        }

        // Compare a to b. Depends on whether lower or upper bound
        protected abstract boolean compare(double a, double b);
    }

    /**
     * Sorts descending, so the bound is the largest kept value and estimates the tau-th smallest
     * value.
     */
    public static class LowerBoundOnePassQuantile extends OnePassQuantile
    {
        public LowerBoundOnePassQuantile(int maxK, long tau)
        {
            super(maxK, tau);
        }

        @Override
        protected boolean compare(double a, double b)
        {
            return (a > b);
        }
    }

    /**
     * Sorts ascending, so the bound is the smallest kept value and estimates the tau-th largest
     * value.
     */
    public static class UpperBoundOnePassQuantile extends OnePassQuantile
    {
        public UpperBoundOnePassQuantile(int maxK, long tau)
        {
            // The last cut of an even row count below the number of quantiles asks for the 0th
            // largest value; the largest one stands for it, so the bounds keep rising.
            super(maxK, Math.max(1, tau));
        }

        @Override
        protected boolean compare(double a, double b)
        {
            return (a < b);
        }
    }
}
