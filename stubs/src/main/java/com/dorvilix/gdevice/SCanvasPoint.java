/*
 * Stand-in for the statistics engine graphics device's canvas point
 * (com.dorvilix.gdevice.SCanvasPoint): a point in a canvas's user coordinates.
 */
package com.dorvilix.gdevice;

public class SCanvasPoint {
    private final double m_x;
    private final double m_y;

    public SCanvasPoint(double x, double y) {
        m_x = x;
        m_y = y;
    }

    public double getX() {
        return m_x;
    }

    public double getY() {
        return m_y;
    }
}
