/*
 * Stand-in for com.jrefinery.chart.ChartFactory of the old chart library com.jrefinery, with the
 * one factory the program calls.
 */
package com.jrefinery.chart;

import com.jrefinery.chart.combination.CombinedChart;
import com.jrefinery.data.XYDataset;

public class ChartFactory {

    /**
     * Makes an XY line chart on the given axes, to be added to a combined plot that has (or
     * shares) the same axes.
     */
    public static CombinedChart createCombinableXYChart(HorizontalNumberAxis horizontalAxis,
            VerticalNumberAxis verticalAxis, XYDataset data) {
        return new CombinedChart(data, new XYPlot(horizontalAxis, verticalAxis));
    }

}
