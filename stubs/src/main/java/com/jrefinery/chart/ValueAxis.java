/*
 * Stand-in for com.jrefinery.chart.ValueAxis of the old chart library com.jrefinery: an axis
 * over a range of values. A range set by the program is kept (auto range off); with auto range
 * on, the plot fits the range to its data before drawing.
 */
package com.jrefinery.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public abstract class ValueAxis extends Axis {

    protected boolean autoRange = true;
    protected double minimumAxisValue = 0.0;
    protected double maximumAxisValue = 1.0;
    protected boolean gridLinesVisible = true;
    protected Paint gridPaint = Color.lightGray;
    protected Stroke gridStroke = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
            0.0f, new float[] {2.0f, 2.0f}, 0.0f);

    protected ValueAxis(String label) {
        super(label);
    }

    public boolean isAutoRange() {
        return autoRange;
    }

    public void setAutoRange(boolean auto) {
        this.autoRange = auto;
        notifyChanged();
    }

    public double getMinimumAxisValue() {
        return minimumAxisValue;
    }

    /** Sets the lower end; the range is then kept as set. */
    public void setMinimumAxisValue(double value) {
        this.minimumAxisValue = value;
        this.autoRange = false;
        notifyChanged();
    }

    public double getMaximumAxisValue() {
        return maximumAxisValue;
    }

    /** Sets the upper end; the range is then kept as set. */
    public void setMaximumAxisValue(double value) {
        this.maximumAxisValue = value;
        this.autoRange = false;
        notifyChanged();
    }

    /** Sets both ends; the range is then kept as set. */
    public void setAxisRange(double lower, double upper) {
        this.minimumAxisValue = lower;
        this.maximumAxisValue = upper;
        this.autoRange = false;
        notifyChanged();
    }

    public boolean isGridLinesVisible() {
        return gridLinesVisible;
    }

    public void setGridLinesVisible(boolean flag) {
        this.gridLinesVisible = flag;
        notifyChanged();
    }

    public void setGridPaint(Paint paint) {
        this.gridPaint = paint;
        notifyChanged();
    }

    /**
     * Converts a data value to a coordinate within the data area.
     */
    public abstract double translateValueToJava2D(double value, Rectangle2D dataArea);

    /**
     * Fits the range to the data extent [lower, upper] without turning auto range off; plots
     * call this for axes whose range follows the data. NaN ends leave the range as it is.
     */
    public abstract void autoAdjustRange(double lower, double upper);

    /** Draws the grid lines of the ticks across the data area. */
    abstract void drawGridLines(java.awt.Graphics2D g2, Rectangle2D dataArea);

}
