/*
 * Stand-in for com.jrefinery.chart.combination.NumberAxisRange of the old chart library
 * com.jrefinery: a range of numbers to give the axes of a combined plot.
 */
package com.jrefinery.chart.combination;

public class NumberAxisRange {

    private Number lower;
    private Number upper;

    public NumberAxisRange(Number lower, Number upper) {
        this.lower = lower;
        this.upper = upper;
    }

    double getLower() {
        return lower.doubleValue();
    }

    double getUpper() {
        return upper.doubleValue();
    }

}
