/*
 * Stand-in for com.jrefinery.chart.TickUnit of the old chart library com.jrefinery: the step
 * between two ticks on an axis, and how a tick value is written.
 */
package com.jrefinery.chart;

public abstract class TickUnit implements Comparable {

    protected Number value;

    public TickUnit(Number value) {
        this.value = value;
    }

    /**
     * The size of the step.
     */
    public Number getValue() {
        return value;
    }

    /**
     * Writes a tick value as its label.
     */
    public abstract String valueToString(double value);

    public int compareTo(Object o) {
        double a = value.doubleValue();
        double b = ((TickUnit) o).getValue().doubleValue();
        return Double.compare(a, b);
    }

}
