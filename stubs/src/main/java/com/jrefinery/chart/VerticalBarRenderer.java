/*
 * Stand-in for com.jrefinery.chart.VerticalBarRenderer of the old chart library com.jrefinery:
 * draws each item as a column from zero to its value, the columns of one category side by side.
 */
package com.jrefinery.chart;

import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class VerticalBarRenderer extends BarRenderer {

    public VerticalBarRenderer() {
    }

    public Shape drawCategoryItem(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
            ValueAxis axis, CategoryDataset data, int series, Object category, int categoryIndex,
            Object previousCategory) {
        Number value = data.getValue(series, category);
        if (value == null || Double.isNaN(value.doubleValue())) {
            return null;
        }
        double y = axis.translateValueToJava2D(value.doubleValue(), dataArea);
        double x = barStart(dataArea, plot, series, data.getSeriesCount(), categoryIndex,
                data.getCategoryCount());
        Rectangle2D bar = new Rectangle2D.Double(x, Math.min(zeroInJava2D, y), itemWidth,
                Math.abs(y - zeroInJava2D));
        fillBar(g2, plot, series, bar);
        return bar;
    }

}
