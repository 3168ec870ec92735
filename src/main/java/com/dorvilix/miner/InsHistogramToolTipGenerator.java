package com.dorvilix.miner;

import com.jrefinery.chart.tooltips.ToolTipGenerator;

/**
 * Tooltip text for one bin of an InsHistogramDataset, addressed by item index.
 */
public interface InsHistogramToolTipGenerator extends ToolTipGenerator {

    /**
     * Generates a tool tip text item for one tuple in a dataset.
     *
     * @param dataset  the dataset.
     * @param item  the item index.
     *
     * @return the tool tip text.
     */
    public String generateToolTip(InsHistogramDataset dataset, int item);

}
