/*
 * Stand-in for com.jrefinery.chart.NumberTickUnit of the old chart library com.jrefinery: a
 * numeric tick step with the format its labels are written in.
 */
package com.jrefinery.chart;

import java.text.NumberFormat;

public class NumberTickUnit extends TickUnit {

    private NumberFormat formatter;

    public NumberTickUnit(Number value, NumberFormat formatter) {
        super(value);
        this.formatter = formatter;
    }

    public String valueToString(double value) {
        if (formatter == null) {
            return Double.toString(value);
        }
        return formatter.format(value);
    }

}
