/*
 * Stand-in for com.jrefinery.chart.event.ChartChangeListener of the old chart library
 * com.jrefinery.
 */
package com.jrefinery.chart.event;

public interface ChartChangeListener {

    public void chartChanged(ChartChangeEvent event);

}
