/*
 * Stand-in for com.jrefinery.chart.HorizontalBarRenderer of the old chart library
 * com.jrefinery: draws each item as a bar from zero to its value, growing to the right, the
 * bars of one category one under another.
 */
package com.jrefinery.chart;

import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class HorizontalBarRenderer extends BarRenderer {

    public HorizontalBarRenderer() {
    }

    public Shape drawCategoryItem(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
            ValueAxis axis, CategoryDataset data, int series, Object category, int categoryIndex,
            Object previousCategory) {
        Number value = data.getValue(series, category);
        if (value == null || Double.isNaN(value.doubleValue())) {
            return null;
        }
        double x = axis.translateValueToJava2D(value.doubleValue(), dataArea);
        double y = barStart(dataArea, plot, series, data.getSeriesCount(), categoryIndex,
                data.getCategoryCount());
        Rectangle2D bar = new Rectangle2D.Double(Math.min(zeroInJava2D, x), y,
                Math.abs(x - zeroInJava2D), itemWidth);
        fillBar(g2, plot, series, bar);
        return bar;
    }

}
