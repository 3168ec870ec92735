/*
 * Stand-in for com.jrefinery.chart.VerticalCategoryAxis of the old chart library com.jrefinery:
 * a category axis drawn left of the data area.
 */
package com.jrefinery.chart;

public class VerticalCategoryAxis extends CategoryAxis {

    public VerticalCategoryAxis(String label) {
        super(label);
    }

    boolean isVertical() {
        return true;
    }

}
