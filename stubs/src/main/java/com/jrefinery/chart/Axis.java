/*
 * Stand-in for com.jrefinery.chart.Axis of the old chart library com.jrefinery: the base of all
 * axes. It holds the label and the tick settings; the plot asks it for the room it needs beside
 * the data area and then lets it draw itself there.
 */
package com.jrefinery.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class Axis {

    /** Length of a tick mark in pixels. */
    static final double TICK_MARK_LENGTH = 4.0;

    /** Gap between a tick mark and its label. */
    static final double TICK_LABEL_GAP = 2.0;

    protected String label;
    protected Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
    protected Paint labelPaint = Color.black;
    protected Insets labelInsets = new Insets(2, 2, 2, 2);
    protected boolean tickLabelsVisible = true;
    protected Font tickLabelFont = new Font("SansSerif", Font.PLAIN, 10);
    protected Paint tickLabelPaint = Color.black;
    protected boolean tickMarksVisible = true;

    /** The plot told of changes to this axis (the first plot that took it). */
    protected Plot plot;

    /** Room taken beside the data area at the last layout. */
    double reserved;

    protected Axis(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        notifyChanged();
    }

    public void setLabelInsets(Insets insets) {
        this.labelInsets = insets;
        notifyChanged();
    }

    public boolean isTickLabelsVisible() {
        return tickLabelsVisible;
    }

    public void setTickLabelsVisible(boolean flag) {
        this.tickLabelsVisible = flag;
        notifyChanged();
    }

    public boolean isTickMarksVisible() {
        return tickMarksVisible;
    }

    public void setTickMarksVisible(boolean flag) {
        this.tickMarksVisible = flag;
        notifyChanged();
    }

    /** True for an axis drawn left of the data area, false for one drawn below it. */
    abstract boolean isVertical();

    /**
     * Works out the ticks and returns the room the axis needs: the width for a vertical axis,
     * the height for a horizontal one.
     */
    abstract double reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea);

    /** Draws the axis line, tick marks, tick labels and label beside the data area. */
    abstract void draw(Graphics2D g2, Plot plot, Rectangle2D dataArea);

    /** Room the last tick label of a horizontal axis needs right of the data area. */
    double rightOverhang(Graphics2D g2) {
        return 0;
    }

    void setPlot(Plot plot) {
        this.plot = plot;
    }

    void notifyChanged() {
        if (plot != null) {
            plot.notifyChanged();
        }
    }

    /** Room for the axis label across the axis. */
    double labelSpace(Graphics2D g2) {
        if (label == null || label.length() == 0) {
            return 0;
        }
        FontMetrics fm = g2.getFontMetrics(labelFont);
        if (isVertical()) {
            return fm.getHeight() + labelInsets.left + labelInsets.right;
        }
        return fm.getHeight() + labelInsets.top + labelInsets.bottom;
    }

    /** Draws the label centred along the data area, at the outer edge of the reserved room. */
    void drawLabel(Graphics2D g2, Rectangle2D dataArea) {
        if (label == null || label.length() == 0) {
            return;
        }
        g2.setFont(labelFont);
        g2.setPaint(labelPaint);
        FontMetrics fm = g2.getFontMetrics();
        int width = fm.stringWidth(label);
        if (isVertical()) {
            float x = (float) (dataArea.getMinX() - reserved + labelInsets.left + fm.getAscent());
            float y = (float) (dataArea.getCenterY() + width / 2.0);
            drawRotatedString(g2, label, x, y);
        } else {
            float x = (float) (dataArea.getCenterX() - width / 2.0);
            float y = (float) (dataArea.getMaxY() + reserved - labelInsets.bottom - fm.getDescent());
            g2.drawString(label, x, y);
        }
    }

    /** Draws the axis line along the data area's edge. */
    void drawAxisLine(Graphics2D g2, Rectangle2D dataArea) {
        g2.setPaint(Color.gray);
        if (isVertical()) {
            g2.draw(new java.awt.geom.Line2D.Double(dataArea.getMinX(), dataArea.getMinY(),
                    dataArea.getMinX(), dataArea.getMaxY()));
        } else {
            g2.draw(new java.awt.geom.Line2D.Double(dataArea.getMinX(), dataArea.getMaxY(),
                    dataArea.getMaxX(), dataArea.getMaxY()));
        }
    }

    /** Draws text reading upwards, its baseline starting at (x, y). */
    static void drawRotatedString(Graphics2D g2, String text, double x, double y) {
        AffineTransform saved = g2.getTransform();
        g2.rotate(-Math.PI / 2, x, y);
        g2.drawString(text, (float) x, (float) y);
        g2.setTransform(saved);
    }

}
