/*
 * Stand-in for com.jrefinery.chart.tooltips.ToolTipGenerator of the old chart library
 * com.jrefinery: a marker for the objects that make tool tip texts for chart items.
 */
package com.jrefinery.chart.tooltips;

public interface ToolTipGenerator {
}
