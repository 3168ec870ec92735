package com.dorvilix.miner;

import com.jrefinery.chart.DrawInfo;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.Plot;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.VerticalNumberAxis;
import com.jrefinery.data.Dataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Plot of an InsDefaultHistogramDataset: the bins divide the bin range axis evenly and each bar
 * rises on the count axis. The bars are drawn by the InsHistogramRenderer, one bin wide, and get
 * their tool tips from an InsStandardHistogramToolTipGenerator.
 */
public class InsHistogramPlot extends Plot {

    private InsHistogramRenderer renderer = null;

    private InsHistogramToolTipGenerator toolTipGenerator = new InsStandardHistogramToolTipGenerator();

    public InsHistogramPlot(HorizontalNumberAxis horizontalAxis, VerticalNumberAxis verticalAxis,
            InsHistogramRenderer renderer) {
        super(horizontalAxis, verticalAxis);
        this.renderer = renderer;
    }

    private InsDefaultHistogramDataset getHistogramDataset() {
        Dataset data = getDataset();
        // Any other dataset gives null, and both the range adjustment and the drawing then do
        // nothing.
        if (data instanceof InsDefaultHistogramDataset) {
            return (InsDefaultHistogramDataset) data;
        }
        return null;
    }

    /**
     * With auto range on, the count axis runs from 0 to the largest count. The bin range axis
     * keeps the range it was given, since the bins carry no values of their own.
     */
    protected void adjustAxisRanges() {
        InsDefaultHistogramDataset data = getHistogramDataset();
        ValueAxis countAxis = (ValueAxis) getVerticalAxis();
        if (data == null || countAxis == null || !countAxis.isAutoRange()) {
            return;
        }
        // Starting from 0 keeps the axis from 0 even when every count is missing; null counts are
        // skipped.
        double max = 0;
        for (int item = 0; item < data.getItemCount(); item++) {
            Number count = data.getCount(item);
            if (count != null && count.doubleValue() > max) {
                max = count.doubleValue();
            }
        }
        countAxis.autoAdjustRange(0, max);
    }

    protected void render(Graphics2D g2, Rectangle2D dataArea, DrawInfo info) {
        InsDefaultHistogramDataset data = getHistogramDataset();
        if (data == null || renderer == null || data.getItemCount() == 0) {
            return;
        }
        ValueAxis countAxis = (ValueAxis) getVerticalAxis();
        // This is the pixel position of count 0, the base that every bar rises from.
        double translatedZero = countAxis.translateValueToJava2D(0d, dataArea);
        // The renderer gives the number of bar widths the area is divided into. For example, 400
        // pixels over 20 gives bars 20 pixels wide.
        double itemWidth = dataArea.getWidth() / renderer.barWidthsPerBin(data);
        for (int item = 0; item < data.getItemCount(); item++) {
            Shape bar = renderer.drawBar(g2, dataArea, this, countAxis, data, item, translatedZero, itemWidth);
            // A bar the renderer does not draw returns null and gets no tool tip. Without a
            // DrawInfo no hot spots are collected.
            if (bar != null && info != null) {
                info.addToolTip(bar, toolTipGenerator.generateToolTip(data, item));
            }
        }
    }

}
