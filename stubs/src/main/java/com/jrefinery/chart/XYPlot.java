/*
 * Stand-in for the XY plot of the old chart library com.jrefinery, as made by
 * ChartFactory.createCombinableXYChart: each series of an XY dataset is drawn as a line through
 * its points, in the order of the dataset, on a horizontal and a vertical number axis.
 */
package com.jrefinery.chart;

import com.jrefinery.data.Dataset;
import com.jrefinery.data.XYDataset;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class XYPlot extends Plot {

    XYPlot(ValueAxis horizontalAxis, ValueAxis verticalAxis) {
        super(horizontalAxis, verticalAxis);
    }

    boolean isCompatible(Dataset data) {
        return data == null || data instanceof XYDataset;
    }

    private XYDataset getXYDataset() {
        Dataset data = getDataset();
        return (data instanceof XYDataset) ? (XYDataset) data : null;
    }

    /**
     * The smallest and largest x (or y) value of the dataset's items, NaN if there are none.
     */
    public static double[] getExtent(XYDataset data, boolean x) {
        double lower = Double.NaN;
        double upper = Double.NaN;
        for (int s = 0; s < data.getSeriesCount(); s++) {
            for (int i = 0; i < data.getItemCount(s); i++) {
                Number n = x ? data.getXValue(s, i) : data.getYValue(s, i);
                if (n == null || Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue())) {
                    continue;
                }
                double v = n.doubleValue();
                lower = Double.isNaN(lower) ? v : Math.min(lower, v);
                upper = Double.isNaN(upper) ? v : Math.max(upper, v);
            }
        }
        return new double[] {lower, upper};
    }

    protected void adjustAxisRanges() {
        XYDataset data = getXYDataset();
        if (data == null) {
            return;
        }
        if (horizontalAxis instanceof ValueAxis && ((ValueAxis) horizontalAxis).isAutoRange()) {
            double[] extent = getExtent(data, true);
            ((ValueAxis) horizontalAxis).autoAdjustRange(extent[0], extent[1]);
        }
        if (verticalAxis instanceof ValueAxis && ((ValueAxis) verticalAxis).isAutoRange()) {
            double[] extent = getExtent(data, false);
            ((ValueAxis) verticalAxis).autoAdjustRange(extent[0], extent[1]);
        }
    }

    protected void render(Graphics2D g2, Rectangle2D dataArea, DrawInfo info) {
        drawItems(g2, dataArea, this, 0);
    }

    /**
     * Draws every series of this plot's dataset as a line, series s in the colour and stroke
     * that paints gives for index firstSeries + s (so a combined plot can colour its sub-plots).
     */
    public void drawItems(Graphics2D g2, Rectangle2D dataArea, Plot paints, int firstSeries) {
        XYDataset data = getXYDataset();
        if (data == null) {
            return;
        }
        ValueAxis xAxis = (ValueAxis) horizontalAxis;
        ValueAxis yAxis = (ValueAxis) verticalAxis;
        for (int s = 0; s < data.getSeriesCount(); s++) {
            g2.setPaint(paints.getSeriesPaint(firstSeries + s));
            g2.setStroke(paints.getSeriesStroke(firstSeries + s));
            GeneralPath line = new GeneralPath();
            boolean open = false;
            int points = 0;
            double lastX = 0;
            double lastY = 0;
            for (int i = 0; i < data.getItemCount(s); i++) {
                Number x = data.getXValue(s, i);
                Number y = data.getYValue(s, i);
                if (x == null || y == null || Double.isNaN(x.doubleValue()) || Double.isNaN(y.doubleValue())) {
                    open = false;
                    continue;
                }
                lastX = xAxis.translateValueToJava2D(x.doubleValue(), dataArea);
                lastY = yAxis.translateValueToJava2D(y.doubleValue(), dataArea);
                if (open) {
                    line.lineTo((float) lastX, (float) lastY);
                } else {
                    line.moveTo((float) lastX, (float) lastY);
                    open = true;
                }
                points++;
            }
            Rectangle2D bounds = line.getBounds2D();
            if (points == 1 || (points > 1 && bounds.getWidth() == 0 && bounds.getHeight() == 0)) {
                g2.fill(new Ellipse2D.Double(lastX - 2, lastY - 2, 4, 4));
            } else {
                g2.draw(line);
            }
        }
    }

}
