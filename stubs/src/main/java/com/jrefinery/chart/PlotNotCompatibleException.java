/*
 * Stand-in for com.jrefinery.chart.PlotNotCompatibleException of the old chart library
 * com.jrefinery: thrown when a chart is built from a plot that cannot show its dataset. Unchecked.
 */
package com.jrefinery.chart;

public class PlotNotCompatibleException extends RuntimeException {

    public PlotNotCompatibleException(String message) {
        super(message);
    }

}
