package com.dorvilix.miner;

import com.jrefinery.chart.CategoryPlot;
import com.jrefinery.chart.HorizontalBarRenderer;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Draws each value as a horizontal bar from the zero line, placed like the boxes of
 * InsHorizontalBoxRenderer: a single bar (one category, one series) is centred vertically.
 */
public class InsHorizontalBarRenderer extends HorizontalBarRenderer {

  public InsHorizontalBarRenderer() {
    super();
  }

  public Shape drawCategoryItem(
    Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
    ValueAxis axis, CategoryDataset data,
    int series, Object category,
    int categoryIndex, Object previousCategory) {

    Number value = data.getValue(series, category);
    // A missing value draws nothing and gives no hot spot.
    if (value == null || Double.isNaN(value.doubleValue())) {
      return null;
    }

    double transX = axis.translateValueToJava2D(value.doubleValue(), dataArea);
    // Negative values extend left of the zero line: min picks the left edge, and abs gives the
    // width either way.
    double rectX = Math.min(zeroInJava2D, transX);
    double rectWidth = Math.abs(transX - zeroInJava2D);

    // Starting y coordinate of the item.
    double rectY = dataArea.getY() + dataArea.getHeight() * plot.getIntroGapPercent();

    int categories = data.getCategoryCount();
    int seriesCount = data.getSeriesCount();

    // With one category, categories - 1 would be zero, so the category gap term is only used when
    // there is more than one.
    if (categories > 1) {
      // offset for the category, plus the category gaps before it
      rectY += (categoryIndex * categorySpan) / categories
                + (categoryIndex * categoryGapSpan) / (categories - 1);
      // offset for this bar in the category
      rectY += (series * itemSpan) / (categories * seriesCount);
      // Series gaps exist only with two or more series; this check keeps seriesCount - 1 from
      // being zero.
      if (seriesCount > 1) {
        rectY += (series * itemGapSpan) / (categories * (seriesCount - 1));
      }
    }
    else if (seriesCount > 1) {
      // Here categories is 1, so only the series offset and series gaps apply.
      rectY += (series * itemSpan) / (categories * seriesCount)
                + (series * itemGapSpan) / (categories * (seriesCount - 1));
    }
    else {
      // a lone bar sits in the middle of the plot
      rectY = dataArea.getY() + dataArea.getHeight() / 2 - itemWidth / 2;
    }

    // itemWidth is the thickness of the bar along the category axis.
    Rectangle2D bar = new Rectangle2D.Double(rectX, rectY, rectWidth, itemWidth);
    g2.setPaint(plot.getSeriesPaint(series));
    g2.fill(bar);
    // Outlines only on bars thick enough to show the fill inside them.
    if (itemWidth > 3) {
      g2.setStroke(plot.getSeriesStroke(series));
      g2.setPaint(plot.getSeriesOutlinePaint(series));
      g2.draw(bar);
    }
    return bar;
  }
}
