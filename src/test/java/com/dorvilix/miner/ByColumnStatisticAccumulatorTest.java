/*
 * Checks the quantile bounds of the continuous-column statistics. One test feeds 14 scores into a
 * one-pass accumulator with 1000 quantiles and checks that the 999 cuts never fall and end at the
 * largest score. The other runs a one-bin per-bin accumulator through its first pass and then,
 * value by value, through both second passes, and checks that each per-bin quartile equals the
 * whole-column one.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByColumnStatisticAccumulatorTest {

    /** The lift chart's cuts (1000 quantiles, as ClassificationAssessmentEngineNode asks) over 14 scores rise to the top one. */
    @Test
    public void quantileBoundsOfFewerRowsThanQuantilesKeepRising() {
        double[] scores = {0.23, 0.11, 0.67, 0.47, 0.82, 0.67, 0.88, 0.34, 0.73, 0.80, 0.49, 0.59, 0.90, 0.28};
        ByColumnStatisticAccumulator.ByContinuousColumnStats stats =
            new ByColumnStatisticAccumulator.ByContinuousColumnStats(1, 0.11, 0.90, scores.length, 1000, 100);
        for (double s : scores)
            stats.updateBinAndRowCount(s);
        // Cuts 0 to 998 are checked in pairs; each must be at least the one before, even though 14
        // rows cannot give 999 distinct values.
        for (int i = 1; i < 999; i++)
            assertTrue("cut " + i, stats.getQuantileBound(i) >= stats.getQuantileBound(i - 1));
        // The top cut is the largest score, 0.90, which is also the maximum passed to the
        // constructor.
        assertEquals(0.90, stats.getQuantileBound(998), 1e-12);
    }

    /** With one bin, the bin's second-pass quartiles are those of the whole column. */
    @Test
    public void perBinQuantileBoundsCountEachValueOnce() {
        double[] values = {5, 1, 4, 2, 8, 3, 7, 6, 9, 10, 12, 11};
        ByColumnStatisticAccumulator.ByContinuousColumnStatsPerBin stats =
            new ByColumnStatisticAccumulator.ByContinuousColumnStatsPerBin(1, 1, 12, values.length, 4, 100);
        for (double v : values)
            stats.updateColumnStats(v);
        for (double v : values) {
            stats.initQuantileStatistics();
            stats.updateQuantileSecondPass(v);
            stats.initQuantileStatisticsPerBin();
            stats.updateQuantilePerBinSecondPass(v);
        }
        // Four quantiles give three cuts, k = 0, 1, 2; with a single bin, cut k of bin 0 must
        // match the whole-column cut k exactly (delta 0).
        for (int k = 0; k < 3; k++)
            assertEquals("quartile " + k, stats.getQuantileBound(k), stats.getQuantileBound(0, k), 0.0);
    }
}
