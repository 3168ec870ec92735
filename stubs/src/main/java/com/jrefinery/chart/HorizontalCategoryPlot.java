/*
 * Stand-in for com.jrefinery.chart.HorizontalCategoryPlot of the old chart library
 * com.jrefinery: a category plot with the value axis along the bottom and the categories
 * running down the left side.
 */
package com.jrefinery.chart;

import com.jrefinery.chart.tooltips.CategoryToolTipGenerator;

import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;

public class HorizontalCategoryPlot extends CategoryPlot {

    public HorizontalCategoryPlot(HorizontalNumberAxis horizontalAxis, VerticalCategoryAxis verticalAxis,
            CategoryItemRenderer renderer) {
        this(horizontalAxis, verticalAxis, renderer, DEFAULT_INSETS, DEFAULT_BACKGROUND_PAINT, null, 1.0f,
                DEFAULT_OUTLINE_STROKE, DEFAULT_OUTLINE_PAINT, 1.0f, 0.05, 0.05, 0.20, 0.15, null);
    }

    /**
     * @throws AxisNotCompatibleException unless the horizontal axis is a value axis and the
     *         vertical one a vertical category axis.
     */
    public HorizontalCategoryPlot(Axis horizontalAxis, Axis verticalAxis, CategoryItemRenderer renderer,
            Insets insets, Paint backgroundPaint, Image backgroundImage, float backgroundAlpha,
            Stroke outlineStroke, Paint outlinePaint, float foregroundAlpha,
            double introGapPercent, double trailGapPercent, double categoryGapsPercent,
            double itemGapsPercent, CategoryToolTipGenerator toolTipGenerator) {
        super(checkValueAxis(horizontalAxis, false), checkCategoryAxis(verticalAxis, true), renderer,
                insets, backgroundPaint, backgroundImage, backgroundAlpha, outlineStroke, outlinePaint,
                foregroundAlpha, introGapPercent, trailGapPercent, categoryGapsPercent, itemGapsPercent,
                toolTipGenerator);
    }

    static Axis checkValueAxis(Axis axis, boolean vertical) {
        if (!(axis instanceof ValueAxis) || axis.isVertical() != vertical) {
            throw new AxisNotCompatibleException("the plot needs a " + (vertical ? "vertical" : "horizontal")
                    + " value axis");
        }
        return axis;
    }

    static Axis checkCategoryAxis(Axis axis, boolean vertical) {
        if (!(axis instanceof CategoryAxis) || axis.isVertical() != vertical) {
            throw new AxisNotCompatibleException("the plot needs a " + (vertical ? "vertical" : "horizontal")
                    + " category axis");
        }
        return axis;
    }

    ValueAxis getValueAxis() {
        return (ValueAxis) horizontalAxis;
    }

    boolean categoriesDownwards() {
        return true;
    }

}
