/*
 * Stand-in for com.jrefinery.chart.JFreeChart of the old chart library com.jrefinery: a chart
 * made of a dataset, a plot, titles and an optional legend. draw() paints the background, the
 * titles down from the top, the legend along the bottom and the plot in what is left. Changes
 * to the chart, its plot, axes or dataset are passed on to the chart change listeners.
 */
package com.jrefinery.chart;

import com.jrefinery.chart.event.ChartChangeEvent;
import com.jrefinery.chart.event.ChartChangeListener;
import com.jrefinery.data.Dataset;
import com.jrefinery.data.DatasetChangeEvent;
import com.jrefinery.data.DatasetChangeListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class JFreeChart implements DatasetChangeListener {

    public static final Font DEFAULT_TITLE_FONT = new Font("SansSerif", Font.BOLD, 14);

    private Dataset dataset;
    private Plot plot;
    private List titles = new ArrayList();
    private Legend legend;
    private Paint backgroundPaint = Color.white;
    private boolean antiAlias = true;
    private List listeners = new ArrayList();

    /**
     * @throws PlotNotCompatibleException if the plot cannot show the dataset.
     */
    public JFreeChart(Dataset data, Plot plot, String title, Font titleFont, boolean createLegend) {
        if (plot == null) {
            throw new PlotNotCompatibleException("no plot");
        }
        if (!plot.isCompatible(data)) {
            throw new PlotNotCompatibleException("the plot cannot show this dataset");
        }
        this.plot = plot;
        plot.setChart(this);
        this.dataset = data;
        if (data != null) {
            data.addChangeListener(this);
        }
        if (title != null) {
            titles.add(new TextTitle(title, (titleFont != null) ? titleFont : DEFAULT_TITLE_FONT));
        }
        if (createLegend) {
            legend = new Legend();
        }
    }

    public Dataset getDataset() {
        return dataset;
    }

    /**
     * @throws PlotNotCompatibleException if the plot cannot show the dataset.
     */
    public void setDataset(Dataset data) {
        if (!plot.isCompatible(data)) {
            throw new PlotNotCompatibleException("the plot cannot show this dataset");
        }
        if (dataset != null) {
            dataset.removeChangeListener(this);
        }
        dataset = data;
        if (data != null) {
            data.addChangeListener(this);
        }
        fireChartChanged();
    }

    public Plot getPlot() {
        return plot;
    }

    public List getTitles() {
        return titles;
    }

    public void setTitles(List titles) {
        this.titles = new ArrayList(titles);
        fireChartChanged();
    }

    public void addTitle(TextTitle title) {
        titles.add(title);
        fireChartChanged();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setLegend(Legend legend) {
        this.legend = legend;
        fireChartChanged();
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public void setBackgroundPaint(Paint paint) {
        this.backgroundPaint = paint;
        fireChartChanged();
    }

    public boolean getAntiAlias() {
        return antiAlias;
    }

    public void setAntiAlias(boolean flag) {
        this.antiAlias = flag;
        fireChartChanged();
    }

    public void addChangeListener(ChartChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ChartChangeListener listener) {
        listeners.remove(listener);
    }

    void fireChartChanged() {
        ChartChangeEvent event = new ChartChangeEvent(this, this);
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            ((ChartChangeListener) targets[i]).chartChanged(event);
        }
    }

    public void datasetChanged(DatasetChangeEvent event) {
        fireChartChanged();
    }

    /**
     * Draws the chart into the area; info (may be null) receives the areas and tool tips.
     */
    public void draw(Graphics2D g2, Rectangle2D chartArea, DrawInfo info) {
        if (info != null) {
            info.clear();
            info.setChartArea(chartArea);
        }
        Object savedHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        Shape savedClip = g2.getClip();
        g2.clip(chartArea);
        if (backgroundPaint != null) {
            g2.setPaint(backgroundPaint);
            g2.fill(chartArea);
        }
        Rectangle2D area = new Rectangle2D.Double(chartArea.getX(), chartArea.getY() + 2,
                chartArea.getWidth(), Math.max(0, chartArea.getHeight() - 2));
        for (int i = 0; i < titles.size(); i++) {
            area = ((TextTitle) titles.get(i)).draw(g2, area);
        }
        if (legend != null) {
            area = legend.draw(g2, area, this);
        }
        plot.draw(g2, area, info);
        g2.setClip(savedClip);
        if (savedHint != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedHint);
        }
    }

}
