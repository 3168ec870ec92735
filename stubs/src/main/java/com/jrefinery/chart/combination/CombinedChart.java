/*
 * Stand-in for com.jrefinery.chart.combination.CombinedChart of the old chart library
 * com.jrefinery: a chart without titles or legend whose plot is drawn as part of a combined plot.
 */
package com.jrefinery.chart.combination;

import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.Plot;
import com.jrefinery.data.XYDataset;

public class CombinedChart extends JFreeChart {

    public CombinedChart(XYDataset data, Plot plot) {
        super(data, plot, null, null, false);
    }

}
