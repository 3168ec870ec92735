/*
 * Shows a neural net error chart and paints small triangular arrow markers over it at epochs kept
 * in a vector. The first entry in the vector is drawn black and any later ones red. setArrowInfo
 * stores the epoch count used to place the arrows, and it replaces or creates that first entry.
 * Marker positions come from the panel's current size minus fixed inset margins, so they are
 * recomputed on every paint. A popup item added here asks the owning viewer to show an enlarged
 * chart.
 */
package com.dorvilix.miner;

import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.NumberAxis;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class InsNNErrorGraphPanel extends InsBasicChartPanel {

  private NeuralNetViewer frame = null;


  public static final String ENLARGE_ACTION_COMMAND = "ENLARGE";

  private boolean isEnlarged = false;
  private JMenuItem enlargeMenuItem;
	/**
	 * Divisor for x positions in calculateArrowLocation; it stays zero until setArrowInfo sets it.
	 */
	private int numEpochs = 0;
	private Vector validateVector = null;

	/**
	 * Holds epoch values as Double. The constructor starts it with one entry of 1, and resetArrows
	 * swaps in the caller's vector as given.
	 */
	private Vector arrowEpochs = null;

  public InsNNErrorGraphPanel(NeuralNetViewer nnv,
                              JFreeChart chart,
                              int width, int height,
                              double minimumDrawWidth, double minimumDrawHeight,
                              boolean useBuffer,
                              boolean properties,
                              boolean save,
                              boolean print,
                              boolean zoom,
                              boolean tooltips) {
    super(chart, width, height, minimumDrawWidth, minimumDrawHeight, useBuffer, properties,
          save, print, zoom, tooltips);
    this.frame = nnv;
		this.arrowEpochs = new Vector();
		this.arrowEpochs.add(new Double(1));
    this.addMenuItems(popup);
  }

  public InsNNErrorGraphPanel(NeuralNetViewer nnv, JFreeChart chart) {
    this(nnv, chart, 250, 250, 250.0, 250.0, true, true, true, true, true, true);
  }

	public void resetArrows(Vector v){
		this.arrowEpochs = v;
	}

  private void handleLeftClick(MouseEvent e) {

  }

  private void handleRightClick(MouseEvent e) {


  }

  private void handleDoubleClick() {
  }

  private void addMenuItems(JPopupMenu popup) {
    enlargeMenuItem = new JMenuItem(NeuralNetViewer.getText("nnvis_gui_errorGraph_enlarge"));
    enlargeMenuItem.setActionCommand(ENLARGE_ACTION_COMMAND);
    enlargeMenuItem.addActionListener(this);

    popup.addSeparator();
    popup.add(this.enlargeMenuItem);
  }

  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    // Only the enlarge command is handled here; every other command goes to the base panel.
    if (command.equals(ENLARGE_ACTION_COMMAND)) {
      frame.showEnlargedChart();
    }
    else {
      super.actionPerformed(event);
    }
  }

	public void addArrow(double epoch){
		arrowEpochs.add(new Double(epoch));
	}

	public Vector getArrowVector(){
		return this.arrowEpochs;
	}

	public void setArrowInfo(double epoch, int num_epochs, Vector vVector){
		this.numEpochs = num_epochs;
		this.validateVector = vVector;
		// Index 0 holds the current arrow. It is added when the vector is empty and overwritten
		// otherwise, so arrows added later keep their places.
		if(this.arrowEpochs.size() == 0){
			this.arrowEpochs.add(new Double(epoch));
		}else{
			this.arrowEpochs.set(0, new Double(epoch));
		}
	}

  public void setIsEnlarged(boolean b) {
    this.isEnlarged = b;
    // The menu item is only ever disabled here; passing false does not re-enable it.
    if (this.isEnlarged) {
      enlargeMenuItem.setEnabled(false);
    }
  }

  public boolean getIsEnlarged() {
    return isEnlarged;
  }

  public Frame getParentFrame() {
    return frame;
  }

  public NumberAxis getRangeAxis() {
    JFreeChart chart = this.getChart();
    return (NumberAxis) chart.getPlot().getVerticalAxis();
  }

  public double getMaxVal() {
    return ((NumberAxis) this.getChart().getPlot().getVerticalAxis()).getMaximumAxisValue();
  }

  public double getMinVal() {
    return 0.0;
  }

	public Point calculateArrowLocation(double epoch){

    // Epochs below 1 get no marker, and paint skips the resulting null point.
    if(epoch < 1) return null;

		double insetsLeftWidth = 36;
		double insetsRigthWidth = 40;
		double insetsTopHeight = 40;
		double insetsBottomHeight = 80;
		double graphWidth = this.getWidth() - (insetsLeftWidth + insetsRigthWidth);
		double graphHeight = this.getHeight() - (insetsTopHeight + insetsBottomHeight);

		// Spreads numEpochs*0.99 epochs across the width between the insets. With a width of 476,
		// graphWidth is 400; for numEpochs 100 and epoch 50, x = 400/99*50 + 36 ≈ 238.
		double panelxval = ((graphWidth/(numEpochs*.99))*(epoch)) + (insetsLeftWidth);
      
		// y is the same for every epoch: 90% of the graph height plus the top inset and 10 pixels.
		// With a height of 320, graphHeight is 200, giving 180 + 40 + 10 = 230.
		double panelyval = (graphHeight - (graphHeight*.1)) + insetsTopHeight + 10;

		Point p = new Point((int)panelxval, (int)panelyval);

    return p;
	}

	public void paint(Graphics g){
		// The chart paints first so the arrows land on top of it.
		super.paint(g);

    Point p = null;
    for(int i=0; i < this.arrowEpochs.size(); i++){
      Double epoch = (Double)this.arrowEpochs.elementAt(i);
      p = this.calculateArrowLocation(epoch.doubleValue());
      if(p != null){
        if(i == 0){
          this.drawArrow(g, p, true);
        }else{
          this.drawArrow(g, p, false);
        }
      }
    }

	}

	private void drawArrow(Graphics g, Point p, boolean best){

		// Black marks the first arrow in the vector, and red marks any later one.
		if(best) g.setColor(Color.black);
		else g.setColor(Color.red);

    int[] xpoints = new int[3];
    int[] ypoints = new int[3];

    // The tip is at p and the base is 8 pixels below and 8 pixels wide, so the triangle points up
    // at the location.
    xpoints[0] = p.x;
    ypoints[0] = p.y;

    xpoints[1] = p.x + 4;
    ypoints[1] = p.y + 8;

    xpoints[2] = p.x - 4;
    ypoints[2] = p.y + 8;

		g.fillPolygon(xpoints, ypoints, 3);

	}

}
