package com.dorvilix.miner;

import com.jrefinery.chart.tooltips.CategoryToolTipGenerator;
import com.jrefinery.data.CategoryDataset;

/**
 * Builds a tooltip such as "Level A: 12" from the series name and the item's value; a missing
 * value gives an empty tooltip.
 */
public class InsStandardCategoryToolTipGenerator implements CategoryToolTipGenerator {

	public String generateToolTip(CategoryDataset data, int series, Object category) {
		Number value = data.getValue(series, category);
		// A missing value gives empty text. NaN is not treated as missing and is shown as "NaN".
		if (value == null) {
			return "";
		}
		String name = data.getSeriesName(series);
		// Without a series name the tooltip is the bare value, such as "12".
		if (name == null) {
			return value.toString();
		}
		return name + ": " + value.toString();
	}

}
