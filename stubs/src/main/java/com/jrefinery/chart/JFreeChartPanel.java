/*
 * Stand-in for com.jrefinery.chart.JFreeChartPanel of the old chart library com.jrefinery: a
 * Swing panel that shows a chart, redraws it when the chart changes, and shows the tool tips of
 * the drawn items. A panel smaller than the minimum draw size draws the chart at that size,
 * scaled down. The stand-in has no popup menu of its own (popup stays null until a subclass
 * sets it); the buffer, properties, save, print and zoom switches are taken but not used.
 */
package com.jrefinery.chart;

import com.jrefinery.chart.event.ChartChangeEvent;
import com.jrefinery.chart.event.ChartChangeListener;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public class JFreeChartPanel extends JPanel implements ActionListener, ChartChangeListener {

    protected JFreeChart chart;
    protected JPopupMenu popup;

    private double minimumDrawWidth;
    private double minimumDrawHeight;
    private DrawInfo info = new DrawInfo();
    private double scaleX = 1.0;
    private double scaleY = 1.0;

    public JFreeChartPanel(JFreeChart chart) {
        this(chart, 680, 420, 300, 200, true, true, true, true, true, true);
    }

    public JFreeChartPanel(JFreeChart chart, int width, int height, double minimumDrawWidth,
            double minimumDrawHeight, boolean useBuffer, boolean properties, boolean save,
            boolean print, boolean zoom, boolean tooltips) {
        // Only tooltips has an effect here. The library's panel uses useBuffer to draw through an
        // offscreen image, and properties, save, print and zoom to fill its popup menu, which in
        // this stub stays null.
        this.minimumDrawWidth = minimumDrawWidth;
        this.minimumDrawHeight = minimumDrawHeight;
        setPreferredSize(new Dimension(width, height));
        this.chart = chart;
        if (chart != null) {
            chart.addChangeListener(this);
        }
        if (tooltips) {
            ToolTipManager.sharedInstance().registerComponent(this);
        }
    }

    public JFreeChart getChart() {
        return chart;
    }

    public void setChart(JFreeChart chart) {
        if (this.chart != null) {
            this.chart.removeChangeListener(this);
        }
        this.chart = chart;
        if (chart != null) {
            chart.addChangeListener(this);
        }
        repaint();
    }

    public void chartChanged(ChartChangeEvent event) {
        repaint();
    }

    /**
     * The stand-in has no commands of its own; subclasses handle their menu items.
     */
    public void actionPerformed(ActionEvent event) {
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (chart == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            Insets insets = getInsets();
            double width = getWidth() - insets.left - insets.right;
            double height = getHeight() - insets.top - insets.bottom;
            if (width <= 0 || height <= 0) {
                return;
            }
            double drawWidth = Math.max(width, minimumDrawWidth);
            double drawHeight = Math.max(height, minimumDrawHeight);
            scaleX = width / drawWidth;
            scaleY = height / drawHeight;
            g2.translate(insets.left, insets.top);
            g2.scale(scaleX, scaleY);
            chart.draw(g2, new Rectangle2D.Double(0, 0, drawWidth, drawHeight), info);
        } finally {
            g2.dispose();
        }
    }

    /**
     * The tool tip of the chart item under the mouse, else the panel's own tool tip.
     */
    public String getToolTipText(MouseEvent event) {
        Insets insets = getInsets();
        double x = (event.getX() - insets.left) / scaleX;
        double y = (event.getY() - insets.top) / scaleY;
        String text = info.getToolTipText(x, y);
        if (text != null) {
            return text;
        }
        return super.getToolTipText(event);
    }

}
