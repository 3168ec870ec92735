/*
 * Connects a chart panel to a DataPanel: left clicks, right clicks and double clicks are passed on
 * to it, and it supplies the chart type and the value bounds. The chart type decides which plot
 * axis getRangeAxis returns.
 */
package com.dorvilix.miner;

import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.Legend;
import com.jrefinery.chart.NumberAxis;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;

public class InsChartPanel extends InsBasicChartPanel {

    public static final String DRILLDOWN_ACTION_COMMAND = "DRILLDOWN";

    public JMenuItem drillDown = null;

    private DataPanel dataPanel = null;
    private Legend legend = null;
    
    public InsChartPanel(DataPanel dPanel, JFreeChart chart, int width, int height,
            double minimumDrawWidth, double minimumDrawHeight, boolean useBuffer, boolean properties,
            boolean save, boolean print, boolean zoom, boolean tooltips) {
        super(chart,  width, height, minimumDrawWidth, minimumDrawHeight, useBuffer, properties, save, print, zoom, tooltips);
        dataPanel = dPanel;
        // A click first takes keyboard focus; a double click with the left button is then passed
        // on to the DataPanel.
        addMouseListener(
            new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    if (!hasFocus())
                        requestFocus();
                    if (e.getClickCount() == 2 && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                        handleDoubleClick();
                    }
                }
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                public void mouseReleased(MouseEvent e) {}
                public void mousePressed(MouseEvent e) {}
        }
      );
    }
    
    public InsChartPanel(DataPanel dPanel, JFreeChart chart) {
        this(dPanel, chart, 250, 250, 250, 250, true, true, true, true, true, true);
    }

    /**
     * Always null, so saveAs hands a null frame to the export command.
     */
    public Frame getParentFrame() {
        return null;
    }

    public void processMouseEvent(MouseEvent e) {
        // The superclass call still opens the popup on right button, and then the same event is
        // also passed to the DataPanel. Any mouse event whose modifiers hold a button mask is
        // passed on, not only clicks.
        super.processMouseEvent(e);
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
          handleLeftClick(e);
        } else if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
          handleRightClick(e);
        }
    }    

    private void handleLeftClick(MouseEvent e) {
        dataPanel.handleLeftClick(e);
    }
    
    private void handleRightClick(MouseEvent e) {
        dataPanel.handleRightClick(e);
    }
    
    private void handleDoubleClick() {
        dataPanel.handleDoubleClick();
    }
    
    public Legend getLegend() {
        return legend;
    }

    public void setLegend(Legend legend) {
        this.legend = legend;
    }

    public NumberAxis getRangeAxis() {
        JFreeChart chart = getChart();
        // Type 0 uses the vertical axis and types 1 to 3 the horizontal one. Type 4, and any
        // unknown type, returns null, so callers must handle a null axis.
        switch (dataPanel.getChartType()) {
            case 0: return (NumberAxis)chart.getPlot().getVerticalAxis();
            case 1: return (NumberAxis)chart.getPlot().getHorizontalAxis();
            case 2: return (NumberAxis)chart.getPlot().getHorizontalAxis();
            case 3: return (NumberAxis)chart.getPlot().getHorizontalAxis();
            case 4: return null;
            default: System.out.println("Error: no chart type."); return null;
        }
    }

    public double getMaxVal() {
        return dataPanel.getMaxVal();
    }

    public double getMinVal() {
        return dataPanel.getMinVal();
    }

}
