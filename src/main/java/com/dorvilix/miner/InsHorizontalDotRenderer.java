package com.dorvilix.miner;

import com.jrefinery.chart.CategoryPlot;
import com.jrefinery.chart.HorizontalBarRenderer;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws each value as a line from the zero line to the value, with a dot at the end.
 */
public class InsHorizontalDotRenderer extends HorizontalBarRenderer {
  public InsHorizontalDotRenderer() {
    super();
  }

  public Shape drawCategoryItem(
    Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
    ValueAxis axis, CategoryDataset data,
    int series, Object category,
    int categoryIndex, Object previousCategory) {

    Shape result = null;

    // check for null data value...
    Number value = data.getValue(series, category);
    // A null value draws nothing and gives no hot spot.
    if (value == null) {
      return null;
    }

    double transX2 = axis.translateValueToJava2D(
      value.doubleValue(), dataArea
    );

    // The line starts from the smaller of the zero position and the value position so that
    // negative values also run left to right.
    double rectX = Math.min(zeroInJava2D, transX2);

    // Starting y coordinate of the item.
    double rectY = dataArea.getY()
        + dataArea.getHeight() * plot.getIntroGapPercent();
    double rectHeight = 0;

    int categories = data.getCategoryCount();
    int seriesCount = data.getSeriesCount();

    if (categories > 1) {
      // offset for the category, plus the category gaps before it
      rectY += (categoryIndex * categorySpan) / categories
                + (categoryIndex * categoryGapSpan) / (categories - 1);

      // offset for this bar in the category
      rectY += (series * itemSpan) / (categories * seriesCount);
      

      // offset by the item gap if there are multiple series
      if (seriesCount > 1) {
        rectY += (series * itemGapSpan) / (categories * (seriesCount - 1));
      }

    }
    else {

      // offset for series plus gap for this series
      rectY += (series * itemSpan) / (categories * seriesCount);

      // Guarded so that a single series never divides by zero.
      if (seriesCount > 1) {
        rectY += (series * itemGapSpan) / (categories * (seriesCount - 1));
      }
    }

    double rectWidth = Math.abs(transX2 - zeroInJava2D);

    rectHeight = itemWidth;

    // The half height is truncated to whole pixels; an item 7 pixels high places the line 3 pixels
    // below rectY.
    double lineStarty = rectY + (int) (rectHeight/2.0);
    Line2D.Double line = new Line2D.Double(
      rectX, lineStarty, rectX + rectWidth, lineStarty
    );
	
    Paint seriesPaint = plot.getSeriesPaint(series);
    g2.setPaint(seriesPaint);
    g2.draw(line);
    // The 6-pixel dot is centred at the value end of the line, whose x is transX2.
    g2.fillArc((int) transX2 - 3, (int) lineStarty - 3, 6, 6, 0, 360);
    // The hot spot is 6 pixels tall around the line and reaches 3 pixels past the value end,
    // covering the dot.
    Rectangle2D overlay = new Rectangle2D.Double(
      (transX2 < zeroInJava2D) ? rectX - 3 : rectX, lineStarty - 3, rectWidth + 3, 6
    );
    result =  overlay;

    return result;
  }
}
