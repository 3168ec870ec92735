/*
 * Plots neural-network training progress as an error-versus-epoch chart. Each updateData call
 * parses one epoch's training and validation error into string vectors, and createValArrays
 * rebuilds the point lists and a best-epoch marker from them. createChart then wraps a white
 * reference line, the training line, the test line and the marker into one combined dataset drawn
 * on a single shared MyCombinedPlot. The resulting chart is pushed into the main, enlarged and
 * small panels. initChart must run before updateData and the other panel methods, because it
 * creates the vectors and panels they dereference.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;
import com.jrefinery.chart.Axis;
import com.jrefinery.chart.AxisNotCompatibleException;
import com.jrefinery.chart.ChartFactory;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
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
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Paint;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class NeuralNetGraphPanel extends JPanel
{

   private ColorBroker colorBroker=null;
   private Vector xvals=null;
   private Vector yvals=null;
   /**
    * Marker points handed to buildXYDatasets, which reads only rows 0 and 1; createValArrays
    * replaces this array with two identical points (best epoch, validation error there).
    */
   private double[][] arrow=null;
   private Vector epochVector=null;
   private Vector mseTrainVector=null;
   private Vector mseValidateVector=null;
   private XTProps xtprops=null;
   /**
    * Last epoch number parsed in updateData; addArrow marks it and getCurrentEpoch truncates it.
    */
   private double currentEpoch=0;
   /**
    * Upper end of the fixed 0..N horizontal range; 50 until resetEpochs parses a new value.
    */
   private int numEpochsDesired=50;
   private InsNNErrorGraphPanel mainPanel=null;
   private InsNNErrorGraphPanel enlargedPanel=null;
   private InsNNErrorGraphPanel smallPanel=null;
   private MyCombinedPlot overlaidPlot=null;
   private NeuralNetViewer parent=null;
   double bestWeightsEpoch=0.0;
   int numEpochs=0;
   /**
    * Low and high ends of the reference line: the low end stays -0.3 and the high end becomes 1.1
    * times the largest error seen.
    */
   double[] yRangeVal = null;
   double maxYVal    = 0.0;
   double minYVal = Double.MAX_VALUE;
   double rangeK=0.1;

   /**
    * Keys of the hashtable built by getErrorGraphData.
    */
   public static String TRAINING_ERROR_VAL_VECTOR_TAG = "trainingErrorVals" ;
   public static String TEST_ERROR_VAL_VECTOR_TAG = "testErrorVals" ;
   public static String EPOCH_VECTOR_TAG="epochs" ;
   public static String ARROWS_TAG="arrowLocations";
   public static String SAVE_ARROWS_TAG="saveArrowLocations";

   public NeuralNetGraphPanel(NeuralNetViewer parent)
   {
       super();
       this.parent = parent;
       colorBroker = ColorBroker.getInstance();

      arrow=new double[4][2];
      yRangeVal = new double[2];
      yRangeVal[0] = -0.3;
      yRangeVal[1] = 1.0;

      setLayout(new BorderLayout());

   }//end of method


    /**
     * Vectors are created only when absent, so data already gathered survives a repeat call, but
     * new main and enlarged panels are built each time. The enlarged panel stays hidden until
     * enlargeGraphPanel shows it.
     */
    public void initChart(int num_epochs)
    {

        this.numEpochs = num_epochs;

        if (epochVector==null)
            epochVector=new Vector();
        if (mseTrainVector==null)
            mseTrainVector=new Vector();
        if (mseValidateVector==null)
            mseValidateVector=new Vector();
        if (xvals==null)
            xvals = new Vector();
        if (yvals==null)
            yvals = new Vector();

        mainPanel = createErrorGraphPanel();
        enlargedPanel = createErrorGraphPanel();
        enlargedPanel.setIsEnlarged(true);
        enlargedPanel.setVisible(false);

        add(mainPanel);

        yRangeVal[0] = -0.3;
        yRangeVal[1] = 1.0;
    }

    /**
     * A non-integer string throws NumberFormatException. For example, "100" makes the x-axis run
     * 0..100. Before the plot exists the value is applied when createChart first builds it.
     */
    public void resetEpochs(String numEpochs)
    {
        numEpochsDesired=Integer.parseInt(numEpochs);

        if (overlaidPlot!=null)
                overlaidPlot.setRange(new NumberAxisRange(new Integer(0), new Integer(numEpochsDesired)), overlaidPlot.getHorizontalAxes());
    }

    public void resetArrows(Vector arrows)
    {
        mainPanel.resetArrows(arrows);
    }

    public void repaintGraph()
    {
        mainPanel.repaint();
    }

    public JFreeChart getChart() {
        return mainPanel.getChart();
    }

   /**
    * Expects initChart to have run, since the vectors are cleared in place rather than checked for
    * null.
    */
   public void releaseMemory()
   {
       removeAll();
       arrow = null;
       xvals.removeAllElements();
       yvals.removeAllElements();
       epochVector.removeAllElements();
       mseTrainVector.removeAllElements();
       mseValidateVector.removeAllElements();
   }

   /**
    * Called once per epoch with string values keyed by the NeuralNetworkExecViewer tags.
    */
   public void updateData(Hashtable h)
   {
       // plot the graph
       double d = 0d;
       // A missing key casts to null and parseDouble(null) throws NullPointerException; both that
       // and a malformed number are swallowed, leaving d at 0.
       try {
           d=Double.parseDouble( (String) h.get(NeuralNetworkExecViewer.DEV_TAG));
       }catch (NumberFormatException nfe) {
       }catch (NullPointerException npe) {}
       // A parsed "NaN" is replaced by 0 so it cannot spoil the stored series or the maximum used
       // for the vertical range.
       if (Double.isNaN(d))
           d = 0d;
       // Values are kept as strings and re-parsed by createValArrays on every rebuild.
       mseTrainVector.add(Double.toString(d));
       d = 0d;
       try {
           d=Double.parseDouble( (String) h.get(NeuralNetworkExecViewer.VALIDATEDEV_TAG));
       }catch (NumberFormatException nfe) {
       }catch (NullPointerException npe) {}
       if (Double.isNaN(d))
           d = 0d;
       mseValidateVector.add(Double.toString(d));

       // save the best weights epoch number
       bestWeightsEpoch = Double.parseDouble((String) h.get(NeuralNetworkExecViewer.BEST_WEIGHTS_EPOCH_NUM_TAG));

       // save this epoch number so that we have something to paint the arrow on
       String currentEpochString = (String) h.get(NeuralNetworkExecViewer.EPOCH_TAG);
       // The best-epoch and epoch values are not guarded: a missing or malformed value throws
       // here. The epoch string must also be an integer, because createValArrays uses it as the
       // number of points to read.
       currentEpoch = Double.parseDouble(currentEpochString);
       epochVector.add(currentEpochString);
       // Example: epoch "3" reads elements 0..2 of each vector, so every vector must already hold
       // at least that many entries.
       createValArrays(currentEpochString, epochVector, mseTrainVector, mseValidateVector, bestWeightsEpoch);

       // Passing the existing chart lets createChart keep that chart object and swap in only the
       // new dataset.
       JFreeChart chart = createChart(mainPanel==null ? null : mainPanel.getChart());
       mainPanel.setChart(chart);
       mainPanel.setArrowInfo(bestWeightsEpoch, numEpochs, mseValidateVector);
       mainPanel.repaint();


       // The enlarged and small panels receive the same chart object as the main panel; the small
       // one is fed only while visible.
       if (enlargedPanel!=null)
       {
            enlargedPanel.setChart(chart);
            enlargedPanel.setArrowInfo(bestWeightsEpoch, numEpochs, mseValidateVector);
            enlargedPanel.repaint();
       }
       if (smallPanel!=null && smallPanel.isVisible()) {
           smallPanel.setChart(chart);
           smallPanel.repaint();
       }
   }

   /**
    * Rebuilds xvals and yvals from scratch on each call. Each point is a pair indexed by line: 0
    * is training and 1 is validation, and both lines share the epoch as x.
    */
   private void createValArrays(String currentEpoch, Vector epochs, Vector trainErrorVals, Vector validateErrorVals, double bestWeightsEpoch)
   {
       //parse out the data to create the needed arrays
        int epoch = Integer.parseInt(currentEpoch);
        if (xvals==null)
                xvals=new Vector();
        if (yvals==null)
                yvals=new Vector();

        xvals.removeAllElements();
        yvals.removeAllElements();

        double[] xlines=null;
        double[] ylines=null;
        double bestEpochY=0.0;

        // With k at 0 the test below holds for every i, so every point counts toward maxYVal.
        int k = 0;
        minYVal = 0.0;
        maxYVal = 0;
        for (int i=0; i < epoch; i++)
        {
            xlines=new double[2];
            xlines[0]=Double.parseDouble((String) epochs.elementAt(i)); 
            xlines[1]=Double.parseDouble((String) epochs.elementAt(i)); 
            xvals.addElement(xlines);

            ylines=new double[2];
            ylines[0]=Double.parseDouble((String) trainErrorVals.elementAt(i));
            ylines[1]=Double.parseDouble((String) validateErrorVals.elementAt(i));
            yvals.addElement(ylines);

            if (i >= k) {
                if (maxYVal<Math.max(ylines[0],ylines[1]))
                    maxYVal = Math.max(ylines[0],ylines[1]);
            }

            // Exact double comparison. If no stored epoch equals bestWeightsEpoch, the marker
            // stays at height 0.
            if (xlines[0]==bestWeightsEpoch)
                bestEpochY=ylines[1];
        }

        // figure out the range to show in the vertical axis
        // add 10% to the range on the high side
        yRangeVal[1] = 1.1*maxYVal;

       // Both marker points are the same (epoch, validation error) pair, so the marker series is a
       // single location.
       arrow=new double[2][2];
       arrow[0][0] = bestWeightsEpoch;
       arrow[0][1] = bestEpochY;
       arrow[1][0] = bestWeightsEpoch;
       arrow[1][1] = bestEpochY;

   }

   /**
    * Rebuilds both panels from saved vectors, such as those returned by getErrorGraphData, without
    * storing them in this panel's fields. Example: epochs ending in "4" read the first four
    * entries.
    */
   public void recreateErrorGraph(Vector epochs, Vector trainingVals, Vector testVals) {
        // The best epoch is the stored best weights epoch; the epoch count is taken from the last
        // stored epoch string.
        createValArrays((String)epochs.elementAt(epochs.size()-1), epochs, trainingVals, testVals,bestWeightsEpoch);

        // createChart() is called without a chart, so each panel gets a new JFreeChart built on
        // the same shared plot.
        mainPanel.setChart(createChart());
        mainPanel.setArrowInfo(bestWeightsEpoch, numEpochs, testVals);

        enlargedPanel.setChart(createChart());
        enlargedPanel.setArrowInfo(bestWeightsEpoch, numEpochs, testVals);
   }


    /**
     * Built from whatever data exists at call time; from initChart the vectors are empty, so the
     * lines are empty and the marker comes from the constructor's zero array.
     */
    public InsNNErrorGraphPanel createErrorGraphPanel()
    {
        int panelWidth=270;
        int panelHeight=230;
        int width=270;
        int height=230;
        JFreeChart chart=createChart();

        InsNNErrorGraphPanel panel=new InsNNErrorGraphPanel(parent, chart, panelWidth, panelHeight, (double)width, (double)height, true, true, true, true, true, true);
        panel.setPreferredSize(new Dimension(270, 230));
        panel.setMinimumSize(new Dimension(270, 230));
        panel.setBackground(Color.white);

        Border b=BorderFactory.createLineBorder(Color.black);
        panel.setBorder(b);

        return panel;
    }

    /**
     * Returns the same instance each time; updateData keeps it current.
     */
    public InsNNErrorGraphPanel enlargeGraphPanel()
    {
        enlargedPanel.setVisible(true);
        return enlargedPanel;
    }

    /**
     * Each call replaces the previous small panel, and only the latest one receives updates.
     */
    public InsNNErrorGraphPanel createSmallGraphPanel()
    {
        smallPanel = createErrorGraphPanel();
        smallPanel.setIsEnlarged(true);
        return smallPanel;
    }

    public void addArrow()
    {
        mainPanel.addArrow(currentEpoch);
        if (enlargedPanel!=null)
            enlargedPanel.addArrow(currentEpoch);
    }

    public void saveBestArrow()
    {
        mainPanel.addArrow(bestWeightsEpoch);
        if (enlargedPanel!=null)
            enlargedPanel.addArrow(bestWeightsEpoch);
    }

    public void setNumEpochs(int num) {
        this.numEpochs = num;
    }


	/**
	 * CombinedPlot with a fixed four-colour series palette and the ability to drop its subcharts
	 * so createChart can refill it instead of building a new plot.
	 */
	public class MyCombinedPlot extends CombinedPlot
	{
	    private Object syncObject = new Object();
		private Paint[] myPaint=null;

		public MyCombinedPlot(Axis xAxis, Axis yAxis)
		{
			super(xAxis, yAxis);


			// Colour order matches the dataset order in createChart: 0 is the reference line
			// (white, blending into the white background), 1 training, 2 test and 3 the
			// best-weights marker.
			myPaint=new Paint[4];
			myPaint[0]=Color.white;
			myPaint[1]=ColorBroker.getColor("neuralNetErrorGraphTrainingColor");
			myPaint[2]=ColorBroker.getColor("neuralNetErrorGraphTestColor");
			myPaint[3]=Color.black;

		}

        /**
         * Undoes the bookkeeping of add: the inherited weights total is reduced by the chart
         * count, which must be read before charts.clear(). The adjusted flag and the per-axis
         * range flags are also reset so adjustPlots recomputes.
         */
        public void removeCharts() {
            weights -= charts.size();
            isAdjusted = false;
            for(int i=0; i<axisRangeSet.length; i++) {
                axisRangeSet[i] = false;
            }
            charts.clear();
        }

		/**
		 * An index above 3 throws ArrayIndexOutOfBoundsException.
		 */
		public Paint getSeriesPaint(int index)
		{
			return myPaint[index];
		}

        /**
         * Serializes the base adjustment on a lock private to this plot, so two callers on one
         * instance cannot run it at once.
         */
        public void adjustPlots() {
            synchronized (syncObject) {
                super.adjustPlots();
            }
        }

	}//end of inner class MyCombinedPlot



    private JFreeChart createChart() {
        return createChart(null);
    }

    	/**
    	 * Given a chart, only its dataset is replaced; given null, a new titled chart with a
    	 * legend is created.
    	 */
    	private JFreeChart createChart(JFreeChart chart)
    	{
    		//parse out the data

    		XYDataset[] datasets=buildXYDatasets(xvals, yvals, arrow);
            // The extra graph is the reference line. With xvals present, datasets holds training,
            // test and marker, giving four subcharts to match the four paint entries.
            int numGraphs = datasets.length+1;

            CombinedDataset data = new CombinedDataset();

            //
            //add the reference line into the combined dataset
            //
            XYDataset refLineDataset = buildRefDataset();
            ((DefaultXYDataset)refLineDataset).setSeriesNames(new String[] {""});
            // The reference line goes first so it takes series colour 0.
            data.add(new SubSeriesDataset(refLineDataset, 0));

            //
            //add the training set line into the combined dataset
            //
            XYDataset trainDataset=datasets[0];
            String[] trainDataText = {NeuralNetViewer.getText("nnvis_gui_error_graph_trainingSetName")};
            ((DefaultXYDataset)trainDataset).setSeriesNames(trainDataText);
            data.add(new SubSeriesDataset(trainDataset, 0));

            if(datasets.length>1 )
            {
                //
                //add the test set line into the combined dataset
                //
                XYDataset testDataset=datasets[1];
                String[] testDataText = {NeuralNetViewer.getText("nnvis_gui_error_graph_testSetName")};
                ((DefaultXYDataset)testDataset).setSeriesNames(testDataText);
                data.add(new SubSeriesDataset(testDataset, 0));
            }
    		if (datasets.length>2)
            {
                //
                //add the best weight arrow set line into the combined dataset
                //
                XYDataset bestWeightDataset=datasets[2];
                String[] bestArrowDataText = {NeuralNetViewer.getText("nnvis_gui_error_graph_bestArrowName")};
                ((DefaultXYDataset)bestWeightDataset).setSeriesNames(bestArrowDataText);
                data.add(new SubSeriesDataset(bestWeightDataset, 0));
            }

 			try
    		{

                // Axes and plot are built once and reused; later calls only clear the old
                // subcharts.
                if(overlaidPlot == null) {
        			String xAxisLabel = NeuralNetViewer.getText("nnvis_gui_error_graph_xaxis");
                    String yAxisLabel = null;
                    if (parent.getIsRegression())
                        yAxisLabel = NeuralNetViewer.getText("nnvis_gui_error_graph_reg_yaxis");
                    else
                        yAxisLabel = NeuralNetViewer.getText("nnvis_gui_error_graph_class_yaxis");
        			VerticalNumberAxis yAxis=new VerticalNumberAxis(yAxisLabel);
        			HorizontalNumberAxis xAxis=new HorizontalNumberAxis(xAxisLabel);

        			xAxis.setStandardTickUnits(InsTickUnits.createIntegerTickUnits());
        			yAxis.setStandardTickUnits(InsTickUnits.createStandardTickUnits());
                    yAxis.setAutoRangeIncludesZero(false);
                    yAxis.setLabelInsets(new Insets(0,0,0,10));

                    yAxis.setGridLinesVisible(false);
                    xAxis.setGridLinesVisible(false);
                    xAxis.setAutoRangeIncludesZero(false);


                    overlaidPlot=new MyCombinedPlot(xAxis, yAxis);
                    // The horizontal range is fixed to 0..numEpochsDesired instead of following
                    // the data.
                    overlaidPlot.setRange(new NumberAxisRange(new Integer(0), new Integer(numEpochsDesired)), overlaidPlot.getHorizontalAxes());
                    overlaidPlot.setInsets(new Insets(2,2,15,15));
                } else {
                    overlaidPlot.removeCharts();
                }

                // Each subchart shows series i of the combined dataset and shares the plot's two
                // axes.
                for (int i = 0; i < numGraphs; i++) {
                    CombinedChart cc=ChartFactory.createCombinableXYChart((HorizontalNumberAxis)overlaidPlot.getHorizontalAxis(), (VerticalNumberAxis)overlaidPlot.getVerticalAxis(), new SubSeriesDataset(data, i));
                    overlaidPlot.add(cc);
                }

                if (chart == null)
        			chart=new JFreeChart(data, overlaidPlot, NeuralNetViewer.getText("nnvis_gui_error_graph_title"), JFreeChart.DEFAULT_TITLE_FONT, true);
                else {
                    // An existing chart gets the new dataset only after setNumEpochs or initChart
                    // has set a positive epoch count.
                    if (numEpochs > 0)
                        chart.setDataset(data);
                }

                overlaidPlot.setChart(chart);
                overlaidPlot.adjustPlots();


    		}catch(AxisNotCompatibleException anc)
    		{
    			// Axis or plot mismatches are only printed; the method continues with the chart as
    			// it stands.
    			System.err.println("axis not compatible.");
    		}catch(PlotNotCompatibleException pnc)
    		{
    			System.err.println("axis not compatible.");
    		}


           chart.setBackgroundPaint(Color.white);

           return chart;
    	}//end of method createChart()


    /**
     * Caches reused across calls: m_finaldata is shaped [line][series][point][x or y], and
     * m_arrowdata holds the marker's two points.
     */
    private XYDataset[] m_dataset = null;
    private Object[][][][] m_finaldata = null;
    private Object[][][] m_arrowdata = null;

    /**
     * Returns the cached array with its entries replaced. Example: five points give m_finaldata of
     * shape [2][1][5][2], and datasets of training, test and marker.
     */
    private XYDataset[] buildXYDatasets(Vector xvals, Vector yvals, double[][] arrow)
    {
    	int numVals = 0;
    	int numLines = 0;
    	if(xvals != null) 
    	{
    		numVals=xvals.size();
    		// training and test lines
    		numLines = 2;
    	}

    	if(m_dataset == null ||
    	       m_dataset.length != numLines + 1)
    	{
    		m_dataset = new XYDataset[numLines + 1];
    	}

    	// Reallocated only when the line or point count changes; otherwise the Double objects are
    	// overwritten in place.
    	if(m_finaldata == null ||
    		   numLines != m_finaldata.length ||
    		   numVals != m_finaldata[0][0].length)
    	{
    		m_finaldata=new Object[numLines][1][numVals][2];
    	}
    	
    	for (int j=0; j < numVals; j++)
    	{
    		double[] xVals=(double[])xvals.elementAt(j);
    		double[] yVals=(double[])yvals.elementAt(j);
    		
    		// Column i selects x from the epoch pair and y from the training (0) or validation (1)
    		// error.
    		for (int i=0; i < numLines; i++)
    		{
    			m_finaldata[i][0][j][0]=new Double(xVals[i]);
    			m_finaldata[i][0][j][1]=new Double(yVals[i]);
    		}
    	}
    	
    	for(int i=0; i < numLines; i++)
    	{
    		m_dataset[i] = new DefaultXYDataset(m_finaldata[i]);
    	}

    	if(m_arrowdata == null)
    	{
    		m_arrowdata = new Object[1][2][2];
    	}
    	
   		m_arrowdata[0][0][0] = new Double(arrow[0][0]);
   		m_arrowdata[0][0][1] = new Double(arrow[0][1]);
   		m_arrowdata[0][1][0] = new Double(arrow[1][0]);
   		m_arrowdata[0][1][1] = new Double(arrow[1][1]);

   		// The marker is always the last entry, whatever the line count.
   		m_dataset[m_dataset.length-1] = new DefaultXYDataset(m_arrowdata);

   		return m_dataset;
    }

    private DefaultXYDataset m_refLine = null;
    private double m_yMin = Double.NaN;
    private double m_yMax = Double.NaN;

    /**
     * Rebuilt only when yRangeVal has changed since the cached copy. Example: a high end of 0.55
     * gives the points (1, -0.3) and (50, 0.55).
     */
    public XYDataset buildRefDataset()
    {
        if(m_refLine == null ||
           m_yMin != yRangeVal[0] ||
           m_yMax != yRangeVal[1]) {

    		Object[][][] finaldata=null;
    		
    		finaldata=new Object[][][]{
                {
                    {new Integer(1), new Double(yRangeVal[0])},
                    {new Integer(50), new Double(yRangeVal[1])}
                }};
            m_refLine = new DefaultXYDataset(finaldata);
            
            m_yMin = yRangeVal[0];
            m_yMax = yRangeVal[1];
        }
        return m_refLine;
    }

    /**
     * Puts the panel's own vectors and marker array, not copies, so later updates show through the
     * returned table.
     */
    public Hashtable getErrorGraphData()
    {
       Hashtable h=new Hashtable();

       h.put(TRAINING_ERROR_VAL_VECTOR_TAG, mseTrainVector);
       h.put(TEST_ERROR_VAL_VECTOR_TAG, mseValidateVector);
       h.put(EPOCH_VECTOR_TAG, epochVector);
       h.put(ARROWS_TAG, arrow);
       h.put(SAVE_ARROWS_TAG, mainPanel.getArrowVector());

       return h;
    }

    public int getCurrentEpoch()
    {
        return (int)currentEpoch;
    }

    public int getBestEpoch() {
        return (int)bestWeightsEpoch;
    }


	/**
	 * Same palette, in the same order, as MyCombinedPlot.
	 */
	private Paint[] getLineColors()
	{
		Paint[] paints=new Paint[4];

		paints[0]=Color.white;
		paints[1]=ColorBroker.getColor("neuralNetErrorGraphTrainingColor");
		paints[2]=ColorBroker.getColor("neuralNetErrorGraphTestColor");
		paints[3]=Color.black;

		return paints;
	}

    public void paint(Graphics g) {
        super.paint(g);
    }


    /**
     * Fixed five-point sample series, one row per line, for training and test.
     */
    private double[][] getTestXVals()
    {
        return new double[][] {{0,1,2,3,4},
                                  {0,1,2,3,4}};
    }

    private double[][] getTestYVals()
    {
        return new double[][]  {{90,  30, 8,  2,  1},
                                   {100, 35, 10, 5,  1}};
    }

}//end of class NeuralNetGraphPanel
