/*
 * Builds a horizontal category plot in which only the two axes, the item renderer and the tooltip
 * generator vary; every other setting passed to the superclass is fixed.
 */
package com.dorvilix.miner;

import com.jrefinery.chart.Axis;
import com.jrefinery.chart.CategoryItemRenderer;
import com.jrefinery.chart.HorizontalCategoryPlot;
import com.jrefinery.chart.Plot;
import com.jrefinery.chart.tooltips.CategoryToolTipGenerator;

public class InsHorizontalCategoryPlot extends HorizontalCategoryPlot {

  public InsHorizontalCategoryPlot(
    Axis            domainAxis, Axis domainValueAxis,
    CategoryItemRenderer renderer,
    CategoryToolTipGenerator tooltipGenerator) {

    // Insets, background paint, outline stroke and outline paint come from the Plot defaults, and
    // the four trailing fractions match those in the vertical plot's constructor.
    super(
      domainAxis, domainValueAxis,
      renderer, Plot.DEFAULT_INSETS,
      Plot.DEFAULT_BACKGROUND_PAINT,
      null, 1.0f,
      Plot.DEFAULT_OUTLINE_STROKE, Plot.DEFAULT_OUTLINE_PAINT, 1.0f,
      0.05, 0.05, 0.20, 0.15,
      tooltipGenerator
    );
  }
}
