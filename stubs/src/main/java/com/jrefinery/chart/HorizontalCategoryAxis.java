/*
 * Stand-in for com.jrefinery.chart.HorizontalCategoryAxis of the old chart library
 * com.jrefinery: a category axis drawn below the data area.
 */
package com.jrefinery.chart;

public class HorizontalCategoryAxis extends CategoryAxis {

    public HorizontalCategoryAxis(String label) {
        super(label);
    }

    boolean isVertical() {
        return false;
    }

}
