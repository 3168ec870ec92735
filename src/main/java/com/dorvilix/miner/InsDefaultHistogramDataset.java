package com.dorvilix.miner;

import com.jrefinery.data.AbstractDataset;

/**
 * A default implementation of the <code>InsHistogramDataset</code> interface.
 * <P>
 * To populate the dataset, pass a two-dimensional array to the constructor, for one range variable, containing 
 * bin heights
 *
 */
public class InsDefaultHistogramDataset extends AbstractDataset implements InsHistogramDataset {

    /** count -- number of tuples within each bin */
    private Double[] counts;

    /** Number of bins */
    protected int itemCount = 0;

    /** The series name. */
    protected String name = "";

    /**
     * Constructs a histogram dataset
     *
     * @param data A two dimensional object array containing the counts (for each bin)
     */
    public InsDefaultHistogramDataset(Object[][] data) {
        // Series name defaults to the empty string.
        this("", data);
    }

    /**
     * Constructs a histogram dataset
     *
     * @param name  The series name.
     * @param data The counts (for each bin)
     */
    public InsDefaultHistogramDataset(String name, Object[][] data) {

        this.name = name;
        itemCount = data.length;
        counts = new Double[itemCount];

        for (int item = 0; item < itemCount; item++) {
            counts[item] = (Double)data[item][0];
        }  // of for
        
    }

    /**
     * Returns the count value for an item within the series.  The range is 0 to getItemCount() - 1.
     *
     * @param item The item index (zero-based).
     *
     * @return The value.
     */
    public Number getCount(int item) {
        // Throws ArrayIndexOutOfBoundsException outside 0 to getItemCount() - 1. May return null
        // when a row held null.
        return counts[item];
    }

    /**
     * Returns the series name (may be <code>null</code>).
     *
     * @return The series name (may be <code>null</code>).
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the number of items in the series.
     *
     * @return The item count.
     */
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Always 0
     */
    public int getLegendItemCount() {
        // No legend items are reported, although getLegendItemLabels returns one label.
        return 0;
    }

    /**
     * Returns the legend item labels (no legend labels, only the series name is used).
     *
     * @return The labels.
     */
    public String[] getLegendItemLabels() {
        // A single empty label.
        String[] labels = new String[1];
        labels[0] = "";
        return labels;
    }

}
