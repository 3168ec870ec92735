/*
 * Builds a box plot tooltip listing min, Q25, median, Q75 and max, and leaves out any value that
 * is null.
 */
package com.dorvilix.miner;

import com.jrefinery.chart.tooltips.CategoryToolTipGenerator;
import com.jrefinery.data.CategoryDataset;

public class InsStandardBoxPlotToolTipGenerator
  implements CategoryToolTipGenerator {

	public String generateToolTip(CategoryDataset data, int series, Object category) {
		String result = "";

		// The cast throws ClassCastException for any dataset that is not an InsQuantileDataset.
		InsQuantileDataset idata = (InsQuantileDataset) data;
		Number maxValue = idata.getMaxValue(series, category);
  	Number topQuantileValue = idata.get75PercentValue(series, category);
  	Number medianValue = idata.get50PercentValue(series, category);
  	Number lowerQuantileValue = idata.get25PercentValue(series, category);
  	Number minValue = idata.getMinValue(series, category);


		if (minValue != null) {
      // Every later part starts with a comma separator, so when min is null the text begins with
      // ", "; if all five are null the result is an empty string.
      result = result + "Min: " + minValue.toString();
    }

    if (lowerQuantileValue != null) {
      result = result + ", Q25: " + lowerQuantileValue.toString();
    }

    if (medianValue != null) {
      result = result + ", Median: " + medianValue.toString();
    }

    if (topQuantileValue != null) {
      result = result + ", Q75: " + topQuantileValue.toString();
    }

    if (maxValue != null) {
      result = result + ", Max: " + maxValue.toString();
    }

  	return result;
	}

}
