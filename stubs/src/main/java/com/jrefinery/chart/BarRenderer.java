/*
 * Stand-in for the bar renderer base of the old chart library com.jrefinery. Before the items
 * are drawn it works out, along the category axis, the room of all categories (categorySpan),
 * of the gaps between them (categoryGapSpan), of all bars (itemSpan), of the gaps between the
 * bars of one category (itemGapSpan), the thickness of one bar (itemWidth), and where the value
 * zero lies on the value axis (zeroInJava2D). Subclasses read these fields.
 */
package com.jrefinery.chart;

import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

public abstract class BarRenderer implements CategoryItemRenderer {

    protected double zeroInJava2D;
    protected double categorySpan;
    protected double categoryGapSpan;
    protected double itemSpan;
    protected double itemGapSpan;
    protected double itemWidth;

    protected BarRenderer() {
    }

    /** Bars drawn side by side in one category (1 where series are stacked). */
    int barsPerCategory(CategoryDataset data) {
        return data.getSeriesCount();
    }

    public void initialise(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot, ValueAxis axis,
            CategoryDataset data) {
        double length = plot.categoryAxisLength(dataArea);
        int categories = data.getCategoryCount();
        int bars = barsPerCategory(data);
        categoryGapSpan = (categories > 1) ? length * plot.categoryGapsPercent : 0;
        itemGapSpan = (bars > 1) ? length * plot.itemGapsPercent : 0;
        categorySpan = length * (1 - plot.introGapPercent - plot.trailGapPercent) - categoryGapSpan;
        itemSpan = categorySpan - itemGapSpan;
        itemWidth = (categories * bars > 0) ? Math.max(0, itemSpan / (categories * bars)) : 0;
        double zero = axis.translateValueToJava2D(0.0, dataArea);
        if (plot.categoriesDownwards()) {
            zeroInJava2D = Math.max(dataArea.getMinX(), Math.min(dataArea.getMaxX(), zero));
        } else {
            zeroInJava2D = Math.max(dataArea.getMinY(), Math.min(dataArea.getMaxY(), zero));
        }
    }

    /** Start of the bar of the series in the category, along the category axis. */
    double barStart(Rectangle2D dataArea, CategoryPlot plot, int series, int seriesCount,
            int categoryIndex, int categories) {
        double start = plot.categoriesDownwards() ? dataArea.getY() : dataArea.getX();
        double pos = start + plot.categoryAxisLength(dataArea) * plot.introGapPercent;
        if (categories > 1) {
            pos += (categoryIndex * categorySpan) / categories
                    + (categoryIndex * categoryGapSpan) / (categories - 1);
        }
        pos += (series * itemSpan) / (categories * seriesCount);
        if (seriesCount > 1) {
            pos += (series * itemGapSpan) / (categories * (seriesCount - 1));
        }
        return pos;
    }

    /** Fills the bar in the series colour and outlines it when it is thick enough to show. */
    void fillBar(Graphics2D g2, CategoryPlot plot, int series, Rectangle2D bar) {
        Paint paint = plot.getSeriesPaint(series);
        g2.setPaint(paint);
        g2.fill(bar);
        if (itemWidth > 3) {
            g2.setStroke(plot.getSeriesStroke(series));
            g2.setPaint(plot.getSeriesOutlinePaint(series));
            g2.draw(bar);
        }
    }

}
