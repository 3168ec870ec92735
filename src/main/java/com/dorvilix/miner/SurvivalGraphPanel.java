/*
 * Parses baseline hazard results from a fitted model's XML and plots them as step-shaped survival
 * curves, one per stratum, in a JFreeChart panel. setSurvival must succeed first: it fills the
 * time, survival, stratum-run and time-range fields. buildSurvivalDataset turns those fields into
 * one series per stratum, and createChart overlays the series on shared axes. createGraph adds the
 * resulting chart panel to this panel, after which getChart can be used, and releaseMemory removes
 * the panel and drops the value arrays.
 */
package com.dorvilix.miner;

import com.jrefinery.chart.AxisNotCompatibleException;
import com.jrefinery.chart.ChartFactory;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.JFreeChartPanel;
import com.jrefinery.chart.PlotNotCompatibleException;
import com.jrefinery.chart.VerticalNumberAxis;
import com.jrefinery.chart.combination.CombinedChart;
import com.jrefinery.chart.combination.CombinedPlot;
import com.jrefinery.chart.combination.NumberAxisRange;
import com.jrefinery.data.CombinedDataset;
import com.jrefinery.data.DefaultXYDataset;
import com.jrefinery.data.SubSeriesDataset;
import com.jrefinery.data.XYDataset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Paint;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SurvivalGraphPanel displays the plot of the estimated baseline survival 
 * function.
 *
 */

public class SurvivalGraphPanel extends JPanel {

	public SurvivalGraphPanel() {
		super(new java.awt.BorderLayout());
	}

	public SurvivalGraphPanel(SurvivalViewer viewer) {
		super(new java.awt.BorderLayout());
		m_viewer = viewer;
	}

	/**
	 * Associate the viewer with this panel.
	 */
	public void setViewer(SurvivalViewer viewer) {
		m_viewer = viewer;
	}

	/**
	 * Returns a vector of tokens from a string node
	 *
	 * @param node node with string
	 * @param delim actual delimiter for tokenizing values
	 * @returns a Vector of Strings representing the list
	 */
	protected Vector extractVector(Node node, String delim) throws Exception
	{
		// A node with no attributes at all throws. Otherwise the values attribute is split with
		// StringTokenizer, which treats each character of delim as a separator on its own.
		NamedNodeMap attrib = node.getAttributes();
		if (attrib.getLength() == 0) { throw new Exception(); }
		node = attrib.getNamedItem("values");
		String values = node.getNodeValue();
    	Vector v = new Vector();
		StringTokenizer tok = new StringTokenizer(values, delim);
    	while(tok.hasMoreElements()) { v.add(tok.nextElement()); }
		return v;
	}
	
	
	/**
	 * Parses each token as a double. An empty token list gives null rather than an empty array,
	 * and a non-numeric token throws NumberFormatException to the caller.
	 */
	protected double[] extractValues(Node node, String delim) throws Exception
	{
		Vector v = extractVector(node, delim);
		double[] result = null; 
    	int n = v.size();
    	if (n > 0) {
			result = new double[n];
			for (int i = 0; i < n; i++) { 
				result[i] = Double.parseDouble( (String) v.get(i) ); 
			}
    	}
		return(result);
	}


	/**
	 * Reads the baseline survival data for the chart from the fit.
	 *
	 */
	public boolean setSurvival(XMLTree fit) {

		Document doc = fit.getDocument();
		// Only the first BaselineSurvival element is read; with none the method returns false and
		// leaves the fields unchanged.
		NodeList vals = doc.getElementsByTagName("BaselineSurvival");
	    Node node;
	    
	    if (vals.getLength() == 0) { return(false); }
	    
	    node = vals.item(0);
	    vals = node.getChildNodes();
		
		NamedNodeMap attrib = node.getAttributes();
		// Values are space-separated unless the element has a delimiter attribute.
		String delim = " ";
		if (attrib.getLength() > 0) {
			node = attrib.getNamedItem("delimiter");
			if (node != null) { delim = node.getNodeValue();}
		}
		
		int n = vals.getLength();
		Node hazard = null;
		Node time = null;
		Node varH = null;
		Node strata = null;

		int i;
		// When a child name repeats, the last one wins, and other child names are ignored; Time
		// and Hazard are required.
		for (i = 0; i < n; i++) {
			node = vals.item(i);
			if (node.getNodeName().equals("Time")) {
				time = node;
			} else if (node.getNodeName().equals("Hazard")) {
				hazard = node;
			} else if (node.getNodeName().equals("VarHazard")) {
				varH = node;
			} else if (node.getNodeName().equals("Strata")) {
				strata = node;
			}
		}
		
		if (time == null || hazard == null) {	return false; }
	
		// Any exception inside makes the method return false, including a null array from an empty
		// value list; fields assigned before the failure keep their new contents.
		try {
			m_time = extractValues(time, delim);
			m_survival = extractValues(hazard, delim);
			if (m_survival.length != m_time.length) { return false; }
			// Hazard -> Survival
			for (i = 0; i < m_survival.length; i++) { 
				// Turns each hazard value H into survival exp(-H); for example H = 0.105 gives
				// about 0.90.
				m_survival[i] = Math.exp(-m_survival[i]); 
			}
			// Survival SE
			if (varH != null) { 
				m_survSE = extractValues(varH, delim); 
				for (i = 0; i < m_survSE.length; i++) { 
					// Square root of each variance value, giving its standard deviation, kept in
					// m_survSE.
					m_survSE[i] = Math.sqrt(m_survSE[i]); 
				}
			}

			// Average step width and initial time range
			double t = 0;
			// Starts as first to last time; with strata it is widened below to cover each run's
			// start and end.
			m_tRange[0] = m_time[0];
			m_tRange[1] = m_time[m_time.length-1];

			if ((strata != null)) {
				Vector vstrata = extractVector(strata, delim); 
				if (vstrata.size() != m_time.length) { return false; }

				// The first pass counts runs of consecutive equal labels, so a label that comes
				// back after another one starts a new run: A A B B B A gives 3 runs.
				n = 1;
				String strat = (String) vstrata.get(0);
				for (i = 1; i < m_time.length; i++) {
					String stratai = (String) vstrata.get(i); 
					if (!strat.equals(stratai)) { 
						strat = stratai; 
						n++; 
					}
				}
				m_nFailures = new int[n];
				m_strata = new String[n];

				// The second pass stores each run's length and label. At each boundary it checks
				// the new run's first time against the minimum and the previous run's last time
				// against the maximum; the final run's end is already the initial maximum.
				n = 1;
				int is = 0;
				m_strata[is] = strat = (String) vstrata.get(0);
				for (i = 1; i < m_time.length; i++) {
					String stratai = (String) vstrata.get(i); 
					if (!strat.equals(stratai)) { 
						m_nFailures[is++] = n;  
						strat = stratai; 
						m_strata[is] = stratai;
						n = 1; 
						if (m_time[i] < m_tRange[0]) { 
							m_tRange[0] = m_time[i]; 
						}
						if (m_time[i-1] > m_tRange[1]) { 
							m_tRange[1] = m_time[i-1]; 
						}
					} else { t += m_time[i] - m_time[i-1]; n++; }
				}
				m_nFailures[is] = n;
				// Divides by the number of within-run steps, which is the point count minus the
				// run count. Example: runs at times 1,2,4 and 0,3 give steps 1, 2 and 3, so 6 / (5
				// - 2) = 2.
				t /= (m_time.length - m_nFailures.length);
			} else { 
				n = m_time.length;
				m_nFailures = new int[1];
				m_nFailures[0] = m_survival.length;
				// Example without strata: times 1, 3, 6 give steps 2 and 3, so t = 2.5, and the
				// range below becomes 0 (1 - 2.5 clamped) to 8.5.
				for (i = 1; i < n; i++) { t += m_time[i] - m_time[i-1]; }
				t /= (n - 1);
			}
			// Pads the range by one average step on each side so the first drop and the last level
			// are visible; the lower end is kept at zero or above.
			m_tRange[0] = m_tRange[0]-t; 
			if (m_tRange[0] < 0) { m_tRange[0] = 0; }
			m_tRange[1] = m_tRange[1]+t;

		} catch (Exception e) { return false; }
		return true;
	}
	
	/**
	 * Creates the chart panel and adds it to this panel.
	 *
	 */
	
	public void createGraph() {
		// Needs setSurvival to have succeeded; the chart panel has a fixed 770 by 300 preferred
		// and minimum size.
		JFreeChart chart = createChart();
		m_graphPanel = new JFreeChartPanel(chart);
		m_graphPanel.setPreferredSize(new Dimension(770, 300));
		m_graphPanel.setMinimumSize(new Dimension(770, 300));
		m_graphPanel.setBackground(Color.white);
		m_graphPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		m_graphPanel.setVisible(true);
		add(m_graphPanel);
	}
	
	/**
	 * Valid only after createGraph, which creates m_graphPanel.
	 */
	public JFreeChart getChart()
	{
		return m_graphPanel.getChart();
	}	

	/**
	 * Returns null when the dataset has no series. Otherwise each series gets its own combinable
	 * chart on one shared x and y axis. The x axis is fixed to m_tRange and the y axis to 0 to
	 * 1.1, which leaves room above survival 1.
	 */
	private JFreeChart createChart() {
		String xAxisLabel = "Time";
		String yAxisLabel = "Survival";
		String title = "Baseline Survival";
		
		CombinedDataset data = buildSurvivalDataset();
		int n = data.getSeriesCount();
		JFreeChart chart = null;
		if (n == 0) { return chart; }
		
		try {
			VerticalNumberAxis yAxis = new VerticalNumberAxis(yAxisLabel);
			HorizontalNumberAxis xAxis = new HorizontalNumberAxis(xAxisLabel);
			xAxis.setStandardTickUnits(InsTickUnits.createStandardTickUnits());
			yAxis.setStandardTickUnits(InsTickUnits.createStandardTickUnits());
			yAxis.setAutoRangeIncludesZero(true);
			yAxis.setLabelInsets(new Insets(0, 0, 10, 10));
			yAxis.setGridLinesVisible(false);
			xAxis.setGridLinesVisible(false);
			xAxis.setAutoRangeIncludesZero(false);
			m_overlaidPlot = new CombinedPlot(xAxis, yAxis);
			m_overlaidPlot.setRange(
					new NumberAxisRange(new Double(m_tRange[0]), new Double(m_tRange[1]) ),
					m_overlaidPlot.getHorizontalAxes());
			m_overlaidPlot.setRange(
					new NumberAxisRange(new Double(0.0), new Double(1.1)),
					m_overlaidPlot.getVerticalAxes());
			m_overlaidPlot.setInsets(new Insets(2, 2, 15, 15));
			Paint[] strataColor = new Paint[n];
			for (int i = 0; i < n; i++) {
				CombinedChart cc = ChartFactory.createCombinableXYChart(xAxis, yAxis, new SubSeriesDataset(data, i));
				m_overlaidPlot.add(cc);
				// Colours cycle through the ten entries of m_colors, so an eleventh stratum reuses
				// the first colour.
				strataColor[i] = m_colors[ i % m_colors.length ];
			}
			m_overlaidPlot.adjustPlots();
			// color to match the legend
			m_overlaidPlot.setSeriesPaint(strataColor);
			// The legend is shown only with more than one stratum, matching the series names set
			// in buildSurvivalDataset.
			chart = new JFreeChart(data, m_overlaidPlot, title, JFreeChart.DEFAULT_TITLE_FONT, n > 1);
		}
		catch (AxisNotCompatibleException e) {
			System.err.println("axis not compatible.");
		}
		catch (PlotNotCompatibleException e) {
			System.err.println("axis not compatible.");
		}
		chart.setBackgroundPaint(Color.white);
		return chart;
	}
	
	/**
	 * Builds one step series per stratum run, with index i running through the shared arrays from
	 * one run into the next. A run of nj points yields 2*nj+2 vertices: a flat start at 1 from
	 * m_tRange[0], a drop at each time, and a flat tail to m_tRange[1]. Example: times 2 and 5
	 * with survival 0.9 and 0.7 give (lo,1), (2,1), (2,0.9), (5,0.9), (5,0.7), (hi,0.7).
	 */
	private CombinedDataset buildSurvivalDataset() {
		CombinedDataset data = new CombinedDataset();
		if (m_time == null) { return data; }
		int n = m_time.length;
		if (n == 0) { return data; }
		// An empty dataset, and so no chart, results when there is no data or the time and
		// survival arrays differ in length.
		if (m_survival.length != n) { return data; }
		
		int i = 0;
		for (int j = 0; j < m_nFailures.length; j++) { // strata
			int nj = m_nFailures[j];
			Object[][][] dataj = new Object[1][2*nj+2][2];
			dataj[0][0][0] = new Double(m_tRange[0]);
			dataj[0][0][1] = new Double(1);
			dataj[0][1][0] = new Double(m_time[i]);
			dataj[0][1][1] = new Double(1);
			int k;
			// Each pass adds the drop at time[i] and the flat segment to time[i+1] at that same
			// level, then advances i.
			for (k = 1; k < nj; k++) {
				dataj[0][2*k][0] = new Double(m_time[i]);
				dataj[0][2*k][1] = new Double(m_survival[i]);
				dataj[0][2*k+1][0] = new Double(m_time[i+1]);
				dataj[0][2*k+1][1] = new Double(m_survival[i++]);
			}
			// The run's last point has no next time, so its level extends to the end of the range.
			dataj[0][2*k][0] = new Double(m_time[i]);
			dataj[0][2*k][1] = new Double(m_survival[i]);
			dataj[0][2*k+1][0] = new Double(m_tRange[1]);
			dataj[0][2*k+1][1] = new Double(m_survival[i++]);
			XYDataset xyData = new DefaultXYDataset(dataj);
			if (m_nFailures.length > 1) { 
				// set name of serie (when more than one)
				((DefaultXYDataset) xyData).setSeriesNames(new String[]{m_strata[j]});
			}
			data.add(new SubSeriesDataset(xyData, 0)); 
		}
		return data;
	}

	/**
	 * Removes the chart panel and drops the value arrays while keeping the stratum fields and time
	 * range; setSurvival has to run again before another createGraph.
	 */
	public void releaseMemory() {
		this.removeAll();
		m_survival = null;
		m_time = null;
		m_survSE = null;
		return;
	}

	private SurvivalViewer m_viewer = null;
	private CombinedPlot m_overlaidPlot = null;
	private JFreeChartPanel m_graphPanel = null;
	
	/**
	 * Survival values exp(-hazard), in the same order as m_time.
	 */
	private double[] m_survival = null;
	private double[] m_time = null;
	/**
	 * Square roots of the VarHazard values; set only when that element is present.
	 */
	private double[] m_survSE = null;
  /**
   * Length of each run of consecutive equal stratum labels, in array order; a single entry holding
   * all points when there are no strata.
   */
  private int[] m_nFailures = null;
	/**
	 * Label of each run, in step with m_nFailures; set only when strata are present.
	 */
	private String[] m_strata = null;
	private double[] m_tRange = new double[2]; // the min.-max. of times for plot

	public final static Color[] m_colors = {
		Color.blue, Color.red, Color.green, Color.darkGray, Color.pink, Color.orange, 
		Color.magenta, Color.cyan, Color.yellow, Color.black
	};
	

}
