/*
 * Stand-in for com.jrefinery.chart.StackedHorizontalBarRenderer of the old chart library
 * com.jrefinery: one bar per category, growing to the right, made of the series' values laid
 * end to end (positive values to the right of zero, negative ones to the left).
 */
package com.jrefinery.chart;

import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class StackedHorizontalBarRenderer extends BarRenderer {

    public StackedHorizontalBarRenderer() {
    }

    int barsPerCategory(CategoryDataset data) {
        return 1;
    }

    public Shape drawCategoryItem(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
            ValueAxis axis, CategoryDataset data, int series, Object category, int categoryIndex,
            Object previousCategory) {
        Number value = data.getValue(series, category);
        if (value == null || Double.isNaN(value.doubleValue())) {
            return null;
        }
        double v = value.doubleValue();
        double base = 0;
        for (int s = 0; s < series; s++) {
            Number n = data.getValue(s, category);
            if (n != null && !Double.isNaN(n.doubleValue()) && (n.doubleValue() > 0) == (v > 0)) {
                base += n.doubleValue();
            }
        }
        double x0 = axis.translateValueToJava2D(base, dataArea);
        double x1 = axis.translateValueToJava2D(base + v, dataArea);
        double y = barStart(dataArea, plot, 0, 1, categoryIndex, data.getCategoryCount());
        Rectangle2D bar = new Rectangle2D.Double(Math.min(x0, x1), y, Math.abs(x1 - x0), itemWidth);
        fillBar(g2, plot, series, bar);
        return bar;
    }

}
