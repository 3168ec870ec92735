/*
 * Stand-in for com.jrefinery.chart.event.ChartChangeEvent of the old chart library
 * com.jrefinery: tells listeners that a chart (or its plot, axes or titles) changed.
 */
package com.jrefinery.chart.event;

import com.jrefinery.chart.JFreeChart;

import java.util.EventObject;

public class ChartChangeEvent extends EventObject {

    private JFreeChart chart;

    public ChartChangeEvent(Object source, JFreeChart chart) {
        super(source);
        this.chart = chart;
    }

    public JFreeChart getChart() {
        return chart;
    }

}
