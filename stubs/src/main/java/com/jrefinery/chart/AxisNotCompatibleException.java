/*
 * Stand-in for com.jrefinery.chart.AxisNotCompatibleException of the old chart library
 * com.jrefinery: thrown when an axis is given to a plot that cannot use it. Unchecked.
 */
package com.jrefinery.chart;

public class AxisNotCompatibleException extends RuntimeException {

    public AxisNotCompatibleException(String message) {
        super(message);
    }

}
