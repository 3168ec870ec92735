/*
 * Builds a vertical category plot in which only the two axes, the item renderer and the tooltip
 * generator vary; every other setting passed to the superclass is fixed.
 */
package com.dorvilix.miner;

import com.jrefinery.chart.Axis;
import com.jrefinery.chart.CategoryAxis;
import com.jrefinery.chart.CategoryItemRenderer;
import com.jrefinery.chart.Plot;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.VerticalCategoryPlot;
import com.jrefinery.chart.tooltips.CategoryToolTipGenerator;

public class InsVerticalCategoryPlot extends VerticalCategoryPlot {

  public InsVerticalCategoryPlot(
    Axis            domainAxis, Axis domainValueAxis,
    CategoryItemRenderer renderer,
    CategoryToolTipGenerator tooltipGenerator) {

    // The axes are cast to CategoryAxis and ValueAxis, so any other Axis subtype throws
    // ClassCastException during construction. The horizontal plot passes its axes without casting.
    super(
      (CategoryAxis) domainAxis, (ValueAxis) domainValueAxis,
      renderer, Plot.DEFAULT_INSETS,
      Plot.DEFAULT_BACKGROUND_PAINT,
      null, 1.0f,
      Plot.DEFAULT_OUTLINE_STROKE, Plot.DEFAULT_OUTLINE_PAINT, 1.0f,
      0.05, 0.05, 0.20, 0.15,
      tooltipGenerator
    );
  }

}
