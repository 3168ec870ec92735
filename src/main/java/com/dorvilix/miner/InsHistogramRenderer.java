package com.dorvilix.miner;

import com.jrefinery.chart.ValueAxis;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Draws one histogram bin at a time into an evenly divided plot area.
 */
public class InsHistogramRenderer {

     /**
     * Returns the number of items (bins) in the dataset.
     */
    public int barWidthsPerBin(InsDefaultHistogramDataset data) {
        return data.getItemCount();
    }

    /**
     * Customise this method if you want to add different color schemes based on bin
     */
    public Shape drawBar(Graphics2D g2, Rectangle2D plotArea, InsHistogramPlot
            plot, ValueAxis valueAxis, InsDefaultHistogramDataset data, int item, double translatedZero, double itemWidth) { // translatedZero is unused

        Number value = data.getCount(item);
        Rectangle2D bar = null;       // return this
        if (value != null) {                         // no bar is drawn when there is no data
            double rectX = plotArea.getX();
            int itemCount = data.getItemCount();
            // Bins split the plot width evenly. For example, x = 10, width = 200 and 4 bins put
            // bin 2 at 10 + 2 * 200 / 4 = 110.
            rectX = rectX + (item) * plotArea.getWidth() / itemCount;
            double translatedValue = valueAxis.translateValueToJava2D(value.doubleValue(), plotArea);
            double zeroInJava2D = valueAxis.translateValueToJava2D(0d, plotArea);

            // Java2D y grows downward, so the smaller of the two y values is the bar's top, for
            // positive and negative counts alike.
            double rectY = Math.min(zeroInJava2D, translatedValue);           // just in the correct direction depending on if the value is positive or negative
            // The bar width comes from the caller and is not derived from the bin spacing.
            double rectWidth = itemWidth;
            double rectHeight = Math.abs(translatedValue - zeroInJava2D);   // always positive!
            bar = new Rectangle2D.Double(rectX, rectY, rectWidth, rectHeight);

            // All bins use the paint, stroke and outline of series 0.
            Paint seriesPaint = plot.getSeriesPaint(0);
            g2.setPaint(seriesPaint);
            g2.fill(bar);               // fill the bins

            // Outlines are only drawn on bars wider than 3 units, because narrower bars would be
            // mostly outline.
            if (itemWidth > 3) {        // if we are drawing this thick, then draw the outline of the bin, otherwise forget about
                g2.setStroke(plot.getSeriesStroke(0));
                g2.setPaint(plot.getSeriesOutlinePaint(0));
                g2.draw(bar);           // draw the outline
            }
        }
      return bar;  // bar null if there is no data for the value specified
    }
    
}
