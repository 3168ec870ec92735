/*
 * Adds five per-item summary values to a category dataset; the box renderer draws nothing when any
 * of them is null or NaN.
 */
package com.dorvilix.miner;

import com.jrefinery.data.CategoryDataset;

public interface InsQuantileDataset extends CategoryDataset {
    Number getMaxValue(int series, Object category);

    Number getMinValue(int series, Object category);

    Number get25PercentValue(int series, Object category);

    Number get50PercentValue(int series, Object category);

    Number get75PercentValue(int series, Object category);

}
