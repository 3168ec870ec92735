/*
 * Stand-in for com.jrefinery.chart.VerticalNumberAxis of the old chart library com.jrefinery:
 * a number axis drawn left of the data area, values growing upwards.
 */
package com.jrefinery.chart;

import java.awt.geom.Rectangle2D;

public class VerticalNumberAxis extends NumberAxis {

    public VerticalNumberAxis(String label) {
        super(label);
    }

    boolean isVertical() {
        return true;
    }

    public double translateValueToJava2D(double value, Rectangle2D dataArea) {
        double range = maximumAxisValue - minimumAxisValue;
        if (range == 0) {
            return dataArea.getCenterY();
        }
        return dataArea.getMaxY() - (value - minimumAxisValue) / range * dataArea.getHeight();
    }

}
