/*
 * Stand-in for com.jrefinery.chart.VerticalCategoryPlot of the old chart library com.jrefinery:
 * a category plot with the categories along the bottom and the value axis up the left side.
 */
package com.jrefinery.chart;

import com.jrefinery.chart.tooltips.CategoryToolTipGenerator;

import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;

public class VerticalCategoryPlot extends CategoryPlot {

    /**
     * @throws AxisNotCompatibleException unless the horizontal axis is a horizontal category axis
     *         and the vertical one a vertical value axis.
     */
    public VerticalCategoryPlot(CategoryAxis horizontalAxis, ValueAxis verticalAxis,
            CategoryItemRenderer renderer, Insets insets, Paint backgroundPaint, Image backgroundImage,
            float backgroundAlpha, Stroke outlineStroke, Paint outlinePaint, float foregroundAlpha,
            double introGapPercent, double trailGapPercent, double categoryGapsPercent,
            double itemGapsPercent, CategoryToolTipGenerator toolTipGenerator) {
        super(HorizontalCategoryPlot.checkCategoryAxis(horizontalAxis, false),
                HorizontalCategoryPlot.checkValueAxis(verticalAxis, true), renderer,
                insets, backgroundPaint, backgroundImage, backgroundAlpha, outlineStroke, outlinePaint,
                foregroundAlpha, introGapPercent, trailGapPercent, categoryGapsPercent, itemGapsPercent,
                toolTipGenerator);
    }

    ValueAxis getValueAxis() {
        return (ValueAxis) verticalAxis;
    }

    boolean categoriesDownwards() {
        return false;
    }

}
