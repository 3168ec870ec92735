/*
 * Stand-in for com.jrefinery.chart.CategoryItemRenderer of the old chart library com.jrefinery:
 * draws one (series, category) item of a category plot and returns the area drawn, which the
 * plot uses for the item's tool tip.
 */
package com.jrefinery.chart;

import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public interface CategoryItemRenderer {

    /**
     * Called by the plot once per drawing, before the items are drawn.
     */
    public void initialise(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot, ValueAxis axis,
            CategoryDataset data);

    public Shape drawCategoryItem(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
            ValueAxis axis, CategoryDataset data, int series, Object category, int categoryIndex,
            Object previousCategory);

}
