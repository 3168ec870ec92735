/*
 * Stand-in for com.jrefinery.chart.CategoryPlot of the old chart library com.jrefinery: a plot
 * of a category dataset with one category axis and one value axis. The categories share the
 * length of the category axis after the intro and trail gaps and the gaps between categories;
 * each item is drawn by the renderer and gets its tool tip from the tool tip generator.
 */
package com.jrefinery.chart;

import com.jrefinery.chart.tooltips.CategoryToolTipGenerator;
import com.jrefinery.data.CategoryDataset;
import com.jrefinery.data.Dataset;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

public abstract class CategoryPlot extends Plot {

    protected CategoryItemRenderer renderer;
    protected double introGapPercent;
    protected double trailGapPercent;
    protected double categoryGapsPercent;
    protected double itemGapsPercent;
    protected CategoryToolTipGenerator toolTipGenerator;

    protected CategoryPlot(Axis horizontalAxis, Axis verticalAxis, CategoryItemRenderer renderer,
            Insets insets, Paint backgroundPaint, Image backgroundImage, float backgroundAlpha,
            Stroke outlineStroke, Paint outlinePaint, float foregroundAlpha,
            double introGapPercent, double trailGapPercent, double categoryGapsPercent,
            double itemGapsPercent, CategoryToolTipGenerator toolTipGenerator) {
        super(horizontalAxis, verticalAxis);
        this.renderer = renderer;
        this.insets = insets;
        this.backgroundPaint = backgroundPaint;
        this.backgroundImage = backgroundImage;
        this.backgroundAlpha = backgroundAlpha;
        this.outlineStroke = outlineStroke;
        this.outlinePaint = outlinePaint;
        this.foregroundAlpha = foregroundAlpha;
        this.introGapPercent = introGapPercent;
        this.trailGapPercent = trailGapPercent;
        this.categoryGapsPercent = categoryGapsPercent;
        this.itemGapsPercent = itemGapsPercent;
        this.toolTipGenerator = toolTipGenerator;
    }

    public double getIntroGapPercent() {
        return introGapPercent;
    }

    public void setIntroGapPercent(double percent) {
        this.introGapPercent = percent;
        notifyChanged();
    }

    /** The axis showing the values. */
    abstract ValueAxis getValueAxis();

    /** True where the categories run down the plot (bars grow to the right). */
    abstract boolean categoriesDownwards();

    boolean isCompatible(Dataset data) {
        return data == null || data instanceof CategoryDataset;
    }

    CategoryDataset getCategoryDataset() {
        Dataset data = getDataset();
        return (data instanceof CategoryDataset) ? (CategoryDataset) data : null;
    }

    List getCategoryList() {
        CategoryDataset data = getCategoryDataset();
        if (data == null || data.getCategories() == null) {
            return Collections.EMPTY_LIST;
        }
        return data.getCategories();
    }

    /** Length of the category axis that the categories (with their gaps) share. */
    double categoryAxisLength(Rectangle2D dataArea) {
        return categoriesDownwards() ? dataArea.getHeight() : dataArea.getWidth();
    }

    /** Middle of category index (of count) along the category axis. */
    double getCategoryCenter(int index, int count, Rectangle2D dataArea) {
        double start = categoriesDownwards() ? dataArea.getY() : dataArea.getX();
        double length = categoryAxisLength(dataArea);
        double gaps = (count > 1) ? length * categoryGapsPercent : 0;
        double width = (length * (1 - introGapPercent - trailGapPercent) - gaps) / count;
        double pos = start + length * introGapPercent + index * width;
        if (count > 1) {
            pos += index * gaps / (count - 1);
        }
        return pos + width / 2;
    }

    protected void adjustAxisRanges() {
        ValueAxis axis = getValueAxis();
        CategoryDataset data = getCategoryDataset();
        if (axis == null || !axis.isAutoRange() || data == null) {
            return;
        }
        boolean stacked = renderer instanceof StackedHorizontalBarRenderer;
        double lower = Double.NaN;
        double upper = Double.NaN;
        List categories = getCategoryList();
        for (int c = 0; c < categories.size(); c++) {
            double positive = 0;
            double negative = 0;
            for (int s = 0; s < data.getSeriesCount(); s++) {
                Number n = data.getValue(s, categories.get(c));
                if (n == null || Double.isNaN(n.doubleValue())) {
                    continue;
                }
                double v = n.doubleValue();
                if (stacked) {
                    if (v > 0) {
                        positive += v;
                    } else {
                        negative += v;
                    }
                } else {
                    lower = Double.isNaN(lower) ? v : Math.min(lower, v);
                    upper = Double.isNaN(upper) ? v : Math.max(upper, v);
                }
            }
            if (stacked) {
                lower = Double.isNaN(lower) ? negative : Math.min(lower, negative);
                upper = Double.isNaN(upper) ? positive : Math.max(upper, positive);
            }
        }
        axis.autoAdjustRange(lower, upper);
    }

    protected void render(Graphics2D g2, Rectangle2D dataArea, DrawInfo info) {
        CategoryDataset data = getCategoryDataset();
        if (data == null || renderer == null) {
            return;
        }
        ValueAxis axis = getValueAxis();
        renderer.initialise(g2, dataArea, this, axis, data);
        List categories = getCategoryList();
        Object previous = null;
        for (int c = 0; c < categories.size(); c++) {
            Object category = categories.get(c);
            for (int s = 0; s < data.getSeriesCount(); s++) {
                Shape shape = renderer.drawCategoryItem(g2, dataArea, this, axis, data, s, category, c, previous);
                if (shape != null && info != null && toolTipGenerator != null) {
                    info.addToolTip(shape, toolTipGenerator.generateToolTip(data, s, category));
                }
            }
            previous = category;
        }
    }

}
