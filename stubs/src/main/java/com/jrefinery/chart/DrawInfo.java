/*
 * Stand-in for com.jrefinery.chart.DrawInfo of the old chart library com.jrefinery: what a chart
 * drawing left behind - the chart, plot and data areas, and the areas of the drawn items with
 * their tool tip texts.
 */
package com.jrefinery.chart;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class DrawInfo {

    private Rectangle2D chartArea;
    private Rectangle2D plotArea;
    private Rectangle2D dataArea;
    private List areas = new ArrayList();
    private List toolTips = new ArrayList();

    public DrawInfo() {
    }

    void clear() {
        chartArea = null;
        plotArea = null;
        dataArea = null;
        areas.clear();
        toolTips.clear();
    }

    void setChartArea(Rectangle2D area) {
        chartArea = area;
    }

    void setPlotArea(Rectangle2D area) {
        plotArea = area;
    }

    void setDataArea(Rectangle2D area) {
        dataArea = area;
    }

    /**
     * Records the area of a drawn item and the tool tip shown over it.
     */
    public void addToolTip(Shape area, String text) {
        if (area != null && text != null) {
            areas.add(area);
            toolTips.add(text);
        }
    }

    /** The tool tip of the last drawn item under the point, or null. */
    String getToolTipText(double x, double y) {
        for (int i = areas.size() - 1; i >= 0; i--) {
            if (((Shape) areas.get(i)).contains(x, y)) {
                return (String) toolTips.get(i);
            }
        }
        return null;
    }

}
