package com.dorvilix.miner;

import com.jrefinery.data.Dataset;

/**
 * A single series of bin counts, indexed from zero.
 */
public interface InsHistogramDataset extends Dataset {

    /**
     * Returns the number of items in the series.
     *
     * @return The item count.
     */
    public int getItemCount();

    /**
     * Returns the count value for an item within the series.
     *
     * @param item The item index (zero-based).
     *
     * @return The value.
     */
    public Number getCount(int item);

    /**
     * Returns the series name (may be <code>null</code>).
     *
     * @return The series name (may be <code>null</code>).
     */
    public String getName();
    
}
