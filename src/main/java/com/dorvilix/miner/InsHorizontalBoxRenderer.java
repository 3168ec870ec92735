package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;
import com.jrefinery.chart.CategoryPlot;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.data.CategoryDataset;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Draws each item as a horizontal box plot with whiskers, reading the five summary values from an
 * InsQuantileDataset.
 */
public class InsHorizontalBoxRenderer extends InsHorizontalBarRenderer {
  
  public InsHorizontalBoxRenderer() {
    super();
  }

  /**
   * Draws the box plot for a single (series, category) data item.
   *
   * @param dataArea the area for plotting data.
   * @param data     the data.
   * @param series   the series index (zero-based).
   * @param category the category.
   * @return A shape used as the 'hot spot' for tooltip.
   */
  public Shape drawCategoryItem(
    Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
    ValueAxis axis, CategoryDataset data,
    int series, Object category,
    int categoryIndex, Object previousCategory) {

    Shape result = null;

    // The cast fails with ClassCastException unless the plot's dataset implements
    // InsQuantileDataset.
    InsQuantileDataset idata = (InsQuantileDataset) data;

    double translatedMax, translatedMedian, translatedMin,
           translatedUpper, translatedLower;

    boolean allPos = false;

    Number maxValue = idata.getMaxValue(series, category);
    Number topQuantileValue = idata.get75PercentValue(series, category);
    Number medianValue = idata.get50PercentValue(series, category);
    Number lowerQuantileValue = idata.get25PercentValue(series, category);
    Number minValue = idata.getMinValue(series, category);

    // require all five values
    if ((maxValue == null) || (topQuantileValue == null) ||
        (medianValue == null) ||
        (lowerQuantileValue == null) || (minValue == null)) {
        // A missing value of any of the five means nothing is drawn and no tooltip hot spot is
        // returned.
        return null;
    }
    // deal with NaN values
    if (Double.isNaN(maxValue.doubleValue()) ||
        Double.isNaN(topQuantileValue.doubleValue()) ||
        Double.isNaN(medianValue.doubleValue()) ||
        Double.isNaN(lowerQuantileValue.doubleValue()) ||
        Double.isNaN(minValue.doubleValue())) {

      return null;
    } else if (maxValue.doubleValue()  > 0.0 &&
               topQuantileValue.doubleValue() > 0.0 &&
               medianValue.doubleValue() > 0.0 &&
               lowerQuantileValue.doubleValue() > 0.0 &&
               minValue.doubleValue() > 0.0) {

      // Only when all five values are strictly positive are screen positions clamped to the zero
      // line; one zero or negative value turns clamping off.
      allPos = true;

    }

    // translate value to java2d coordinates for each quantile.
    translatedMax = axis.translateValueToJava2D(
      maxValue.doubleValue(), dataArea
    );
    translatedUpper = axis.translateValueToJava2D(
      topQuantileValue.doubleValue(), dataArea
    );
    translatedMedian = axis.translateValueToJava2D(
      medianValue.doubleValue(), dataArea
    );
    translatedLower = axis.translateValueToJava2D(
      lowerQuantileValue.doubleValue(), dataArea
    );
    translatedMin = axis.translateValueToJava2D(
      minValue.doubleValue(), dataArea
    );

    // when all values are positive, positions are clamped to the zero line
    double maximumLower = translatedLower;
    if (allPos) {
      maximumLower = Math.max(zeroInJava2D, translatedLower);
    }


    // Starting y coordinate of the item.
    double rectY = dataArea.getY()
        + dataArea.getHeight() * plot.getIntroGapPercent();
    // Used only to size the box; every branch below sets it to itemWidth.
    double rectHeight = 0;

    int categories = idata.getCategoryCount();
    int seriesCount = idata.getSeriesCount();

    // With one category the category-gap term would divide by zero, so that case is handled
    // separately.
    if (categories > 1) {
      // offset for the category, plus the category gaps before it
      rectY += (categoryIndex * categorySpan) / categories
                + (categoryIndex * categoryGapSpan) / (categories - 1);

      // height of an item
      rectHeight = itemWidth;

      // offset for this bar in the category
      rectY += (series * itemSpan) / (categories * seriesCount);

      // offset by the item gap if there are multiple series
      if (seriesCount > 1) {
        // Each series after the first is shifted by an equal share of the gap; with 3 series and 2
        // categories the divisor is 2 * 2 = 4.
        rectY += (series * itemGapSpan) / (categories * (seriesCount - 1));
      }
    }
    else {
      // offset for series plus gap for this series
      if (seriesCount > 1) {
        rectY += (series * itemSpan) / (categories * seriesCount)
                  + (series * itemGapSpan) / (categories * (seriesCount - 1));
      }
      else {
        // A single category with a single series is centred vertically: the intro gap is undone
        // and the box is placed half its height above the middle.
        rectY -= dataArea.getHeight() * plot.getIntroGapPercent();
        rectY += dataArea.getHeight() / 2;
        rectY -= itemWidth / 2;
      }
      rectHeight = itemWidth;
    }

    // The box spans the 25% to 75% values; abs keeps the width non-negative if the axis runs right
    // to left.
    double rectWidth = Math.abs(translatedUpper - translatedLower);

    double maximumUpper = translatedMax;
    if (allPos) {
      maximumUpper = Math.max(zeroInJava2D, translatedMax);
    }

    double midUpper = translatedMedian;
    if (allPos) {
      midUpper = Math.max(zeroInJava2D, translatedMedian);
    }

    double minimumLower = translatedMin;
    if (allPos) {
      minimumLower = Math.max(zeroInJava2D, translatedMin);
    }

    // The box starts at the clamped 25% position, while its width comes from the unclamped values.
    double rectX = maximumLower;
    Rectangle2D box = new Rectangle2D.Double(
      rectX, rectY, rectWidth, rectHeight
    );

    // Fill paint is fixed to series paint index 20 whatever the series, so every box has the same
    // fill.
    Paint seriesPaint = plot.getSeriesPaint(20);

    g2.setPaint(seriesPaint);
    g2.fill(box);


    // Outline, median dot and whiskers are drawn only when items are wider than 3 pixels; narrow
    // items get a plain filled box.
    if (itemWidth > 3) {

      g2.setStroke(plot.getSeriesStroke(1));
      g2.setPaint(ColorBroker.getColor("chartBoxplotOutlineColor"));
      g2.draw(box);
      // Draw median dot
      g2.fillArc(
        (int) midUpper - 2,
        (int) (rectY + itemWidth / 2.0) - 2,
        4, 4, 0, 360
      );
      // Draw Whiskers

      // Left line
      g2.setPaint(ColorBroker.getColor("chartBoxplotOutlineColor"));
      // Whisker lines run along the box's vertical centre, with end caps from 1/8 to 7/8 of the
      // item height.
      g2.drawLine(
        (int) minimumLower,
        (int) (rectY + itemWidth / 2),
        (int) rectX,
        (int) (rectY + itemWidth / 2)
      );
      //left line end
      g2.drawLine(
        (int) minimumLower,
        (int) (rectY + itemWidth / 8),
        (int) minimumLower,
        (int) (rectY + itemWidth * 7 / 8.0)
      );
      //right line
      g2.drawLine(
        (int) (rectX + rectWidth),
        (int) (rectY + itemWidth / 2),
        (int) maximumUpper,
        (int) (rectY + itemWidth / 2)
      );
      // right line end
      g2.drawLine(
        (int) maximumUpper,
        (int) (rectY + itemWidth / 8),
        (int) maximumUpper,
        (int) (rectY + itemWidth * 7 / 8.0)
      );
    }
    // The box alone is the tooltip hot spot; whiskers are not included.
    result = box;

    return result;

  }
}
