/*
 * Stand-in for com.jrefinery.chart.CategoryAxis of the old chart library com.jrefinery: an axis
 * that names the categories of a category plot, each at the middle of its place.
 */
package com.jrefinery.chart;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public abstract class CategoryAxis extends Axis {

    protected CategoryAxis(String label) {
        super(label);
    }

    private static List categoriesOf(Plot plot) {
        if (plot instanceof CategoryPlot) {
            return ((CategoryPlot) plot).getCategoryList();
        }
        return java.util.Collections.EMPTY_LIST;
    }

    double reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea) {
        FontMetrics fm = g2.getFontMetrics(tickLabelFont);
        double labels = 0;
        if (tickLabelsVisible) {
            if (isVertical()) {
                List categories = categoriesOf(plot);
                for (int i = 0; i < categories.size(); i++) {
                    labels = Math.max(labels, fm.stringWidth(String.valueOf(categories.get(i))));
                }
            } else {
                labels = fm.getHeight();
            }
            labels += TICK_LABEL_GAP;
        }
        reserved = (tickMarksVisible ? TICK_MARK_LENGTH : 0) + labels + labelSpace(g2);
        return reserved;
    }

    void draw(Graphics2D g2, Plot plot, Rectangle2D dataArea) {
        drawAxisLine(g2, dataArea);
        if (tickLabelsVisible && plot instanceof CategoryPlot) {
            CategoryPlot categoryPlot = (CategoryPlot) plot;
            List categories = categoryPlot.getCategoryList();
            g2.setFont(tickLabelFont);
            g2.setPaint(tickLabelPaint);
            FontMetrics fm = g2.getFontMetrics();
            double mark = tickMarksVisible ? TICK_MARK_LENGTH : 0;
            for (int i = 0; i < categories.size(); i++) {
                String text = String.valueOf(categories.get(i));
                double pos = categoryPlot.getCategoryCenter(i, categories.size(), dataArea);
                if (isVertical()) {
                    g2.drawString(text, (float) (dataArea.getMinX() - mark - TICK_LABEL_GAP - fm.stringWidth(text)),
                            (float) (pos + fm.getAscent() / 2.0 - 1));
                } else {
                    g2.drawString(text, (float) (pos - fm.stringWidth(text) / 2.0),
                            (float) (dataArea.getMaxY() + mark + TICK_LABEL_GAP + fm.getAscent()));
                }
            }
        }
        drawLabel(g2, dataArea);
    }

}
