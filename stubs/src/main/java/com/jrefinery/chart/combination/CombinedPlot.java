/*
 * Stand-in for com.jrefinery.chart.combination.CombinedPlot of the old chart library
 * com.jrefinery: a plot made of the plots of several combinable charts, which all share its
 * horizontal axis. Charts on its own vertical axis are overlaid in its data area, series k of
 * the combination drawn in getSeriesPaint(k); a chart with a vertical axis of its own is
 * stacked below in a band of its own (the bands share the height equally) and drawn by its own
 * plot. adjustPlots() fits the shared axes to the data of all charts, except the axes whose
 * range was fixed with setRange.
 */
package com.jrefinery.chart.combination;

import com.jrefinery.chart.Axis;
import com.jrefinery.chart.AxisNotCompatibleException;
import com.jrefinery.chart.DrawInfo;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.Plot;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.XYPlot;
import com.jrefinery.data.Dataset;
import com.jrefinery.data.SeriesDataset;
import com.jrefinery.data.XYDataset;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class CombinedPlot extends Plot {

    /** The combined charts, in the order added. */
    protected List charts = new ArrayList();

    /** Total weight of the charts (each chart weighs 1). */
    protected int weights = 0;

    /** Whether the horizontal [0] and vertical [1] axis ranges were fixed with setRange. */
    protected boolean[] axisRangeSet = new boolean[2];

    /** Whether the axes have been fitted since the last chart was added. */
    protected boolean isAdjusted = false;

    /**
     * @throws AxisNotCompatibleException unless both axes are value axes.
     */
    public CombinedPlot(Axis horizontalAxis, Axis verticalAxis) {
        super(horizontalAxis, verticalAxis);
        if (!(horizontalAxis instanceof ValueAxis) || !(verticalAxis instanceof ValueAxis)) {
            throw new AxisNotCompatibleException("a combined plot needs value axes");
        }
    }

    /**
     * @throws AxisNotCompatibleException if the chart does not share the horizontal axis.
     */
    public void add(CombinedChart chart) {
        if (chart.getPlot().getHorizontalAxis() != getHorizontalAxis()) {
            throw new AxisNotCompatibleException("a combined chart must share the horizontal axis");
        }
        charts.add(chart);
        weights += 1;
        isAdjusted = false;
        notifyChanged();
    }

    /** This plot's horizontal axis and those of its charts, each once. */
    public List getHorizontalAxes() {
        List axes = new ArrayList();
        axes.add(getHorizontalAxis());
        for (int i = 0; i < charts.size(); i++) {
            Axis axis = ((JFreeChart) charts.get(i)).getPlot().getHorizontalAxis();
            if (!axes.contains(axis)) {
                axes.add(axis);
            }
        }
        return axes;
    }

    /** This plot's vertical axis and those of its charts, each once. */
    public List getVerticalAxes() {
        List axes = new ArrayList();
        axes.add(getVerticalAxis());
        for (int i = 0; i < charts.size(); i++) {
            Axis axis = ((JFreeChart) charts.get(i)).getPlot().getVerticalAxis();
            if (!axes.contains(axis)) {
                axes.add(axis);
            }
        }
        return axes;
    }

    /**
     * Gives the axes the range, and keeps adjustPlots from changing them.
     */
    public void setRange(NumberAxisRange range, List axes) {
        for (int i = 0; i < axes.size(); i++) {
            if (axes.get(i) instanceof ValueAxis) {
                ((ValueAxis) axes.get(i)).setAxisRange(range.getLower(), range.getUpper());
            }
        }
        if (axes.contains(getHorizontalAxis())) {
            axisRangeSet[0] = true;
        }
        if (axes.contains(getVerticalAxis())) {
            axisRangeSet[1] = true;
        }
        notifyChanged();
    }

    /**
     * Fits the horizontal axis to the x values of all charts and each vertical axis to the y
     * values of the charts drawn on it, leaving out the axes fixed with setRange.
     */
    public void adjustPlots() {
        adjust();
        notifyChanged();
    }

    private void adjust() {
        if (!axisRangeSet[0]) {
            double[] extent = extent(null, true);
            List axes = getHorizontalAxes();
            for (int i = 0; i < axes.size(); i++) {
                ((ValueAxis) axes.get(i)).autoAdjustRange(extent[0], extent[1]);
            }
        }
        List axes = getVerticalAxes();
        for (int i = 0; i < axes.size(); i++) {
            Axis axis = (Axis) axes.get(i);
            if (axis == getVerticalAxis() && axisRangeSet[1]) {
                continue;
            }
            double[] extent = extent(axis, false);
            ((ValueAxis) axis).autoAdjustRange(extent[0], extent[1]);
        }
        isAdjusted = true;
    }

    /** Extent of the x (or y) values of the charts on the vertical axis (null: all charts). */
    private double[] extent(Axis verticalAxis, boolean x) {
        double lower = Double.NaN;
        double upper = Double.NaN;
        for (int i = 0; i < charts.size(); i++) {
            JFreeChart chart = (JFreeChart) charts.get(i);
            if (verticalAxis != null && chart.getPlot().getVerticalAxis() != verticalAxis) {
                continue;
            }
            if (!(chart.getDataset() instanceof XYDataset)) {
                continue;
            }
            double[] e = XYPlot.getExtent((XYDataset) chart.getDataset(), x);
            if (!Double.isNaN(e[0])) {
                lower = Double.isNaN(lower) ? e[0] : Math.min(lower, e[0]);
                upper = Double.isNaN(upper) ? e[1] : Math.max(upper, e[1]);
            }
        }
        return new double[] {lower, upper};
    }

    protected void adjustAxisRanges() {
        if (!isAdjusted) {
            adjust();
        }
    }

    public void draw(Graphics2D g2, Rectangle2D plotArea, DrawInfo info) {
        List stacked = new ArrayList();
        for (int i = 0; i < charts.size(); i++) {
            JFreeChart chart = (JFreeChart) charts.get(i);
            if (chart.getPlot().getVerticalAxis() != getVerticalAxis()) {
                stacked.add(chart);
            }
        }
        if (stacked.isEmpty()) {
            super.draw(g2, plotArea, info);
            return;
        }
        adjustAxisRanges();
        double height = plotArea.getHeight() / (stacked.size() + 1);
        super.draw(g2, new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), plotArea.getWidth(), height), info);
        for (int i = 0; i < stacked.size(); i++) {
            Rectangle2D band = new Rectangle2D.Double(plotArea.getX(), plotArea.getY() + (i + 1) * height,
                    plotArea.getWidth(), height);
            ((JFreeChart) stacked.get(i)).getPlot().draw(g2, band, info);
        }
    }

    protected void render(Graphics2D g2, Rectangle2D dataArea, DrawInfo info) {
        int series = 0;
        for (int i = 0; i < charts.size(); i++) {
            JFreeChart chart = (JFreeChart) charts.get(i);
            Plot plot = chart.getPlot();
            if (plot.getVerticalAxis() == getVerticalAxis() && plot instanceof XYPlot) {
                ((XYPlot) plot).drawItems(g2, dataArea, this, series);
            }
            Dataset data = chart.getDataset();
            series += (data instanceof SeriesDataset) ? ((SeriesDataset) data).getSeriesCount() : 1;
        }
    }

}
