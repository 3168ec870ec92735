/*
 * Wraps a lift chart in a chart panel that keeps a reference to its owning LiftChartFrame and
 * reports the vertical axis range with a fixed lower bound of zero. The click handlers and
 * addMenuItems are empty, so nothing is added to the inherited popup.
 */
package com.dorvilix.miner;

import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.NumberAxis;

import java.awt.Frame;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class InsLiftChartPanel extends InsBasicChartPanel {

  private LiftChartFrame frame = null;

  public InsLiftChartPanel(LiftChartFrame lcf,
                           JFreeChart chart,
                           int width, int height,
                           double minimumDrawWidth, double minimumDrawHeight,
                           boolean useBuffer,
                           boolean properties,
                           boolean save,
                           boolean print,
                           boolean zoom,
                           boolean tooltips) {
    super(chart, width, height, minimumDrawWidth, minimumDrawHeight, useBuffer,
          properties, save, print, zoom, tooltips);
    this.frame = lcf;
    this.addMenuItems(popup);
  }

  public InsLiftChartPanel(LiftChartFrame lcf, JFreeChart chart) {
    // Uses a 250 by 250 panel with a 250-pixel minimum draw size, and turns on every boolean
    // option, including buffering.
    this(lcf, chart, 250, 250, 250.0, 250.0, true, true, true, true, true, true);
  }

  private void handleLeftClick(MouseEvent e) {}

  private void handleRightClick(MouseEvent e) {}

  private void handleDoubleClick() {}

  private void addMenuItems(JPopupMenu popup) {}

  public Frame getParentFrame() {
    return frame;
  }

  public NumberAxis getRangeAxis() {
    JFreeChart chart = this.getChart();
    // Casts the plot's vertical axis to NumberAxis, so a chart whose vertical axis is another type
    // throws ClassCastException.
    return (NumberAxis) chart.getPlot().getVerticalAxis();
  }

  public double getMaxVal() {
  	return ((NumberAxis) this.getChart().getPlot().getVerticalAxis()).getMaximumAxisValue();
	}  

	public double getMinVal() {
		// The minimum is fixed at zero and is not read from the axis.
		return 0.0;
	}

}
