/*
 * Stand-in for com.jrefinery.chart.tooltips.CategoryToolTipGenerator of the old chart library
 * com.jrefinery: makes the tool tip text for one item of a category dataset.
 */
package com.jrefinery.chart.tooltips;

import com.jrefinery.data.CategoryDataset;

public interface CategoryToolTipGenerator extends ToolTipGenerator {

    public String generateToolTip(CategoryDataset data, int series, Object category);

}
