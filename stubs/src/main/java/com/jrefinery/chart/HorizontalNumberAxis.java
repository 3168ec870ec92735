/*
 * Stand-in for com.jrefinery.chart.HorizontalNumberAxis of the old chart library com.jrefinery:
 * a number axis drawn below the data area, values growing to the right.
 */
package com.jrefinery.chart;

import java.awt.geom.Rectangle2D;

public class HorizontalNumberAxis extends NumberAxis {

    protected boolean verticalTickLabels = false;

    public HorizontalNumberAxis(String label) {
        super(label);
    }

    /**
     * Writes the tick labels across the axis (reading upwards) instead of along it.
     */
    public void setVerticalTickLabels(boolean flag) {
        this.verticalTickLabels = flag;
        notifyChanged();
    }

    boolean hasVerticalTickLabels() {
        return verticalTickLabels;
    }

    boolean isVertical() {
        return false;
    }

    public double translateValueToJava2D(double value, Rectangle2D dataArea) {
        double range = maximumAxisValue - minimumAxisValue;
        if (range == 0) {
            return dataArea.getCenterX();
        }
        return dataArea.getMinX() + (value - minimumAxisValue) / range * dataArea.getWidth();
    }

}
