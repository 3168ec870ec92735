package com.dorvilix.miner;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The column sort of SortAndShuffle (each sort column ordered by itself), as its sortcolumntest
 * main runs it: in memory, with more rows than one chunk so that the sorted runs are merged.
 */
public class SortAndShuffleTest {

    @Test
    public void columnSortOrdersEachColumnAcrossMergedRuns() throws Exception {
        assertTrue(SortAndShuffle.testSort(2000, 150, false));
    }
}
