/*
 * A workflow node model for a two-dimensional chart: it shows its properties dialog, checks its X
 * and Y column choices against the input metadata, and draws a chart through S-PLUS. showView
 * fetches cached bin statistics from the engine, then builds either a hex-bin or a scatter data
 * frame over every X-by-Y column pair. It stores that frame in GlobalObjectCache and evaluates an
 * S-PLUS function with the returned key. Both builders keep only continuous columns through
 * getSubProperties and order the pairs with X in the outer loop and Y in the inner loop. Without a
 * licensed S-PLUS, the dialog and the view show an error, and setState turns every state except
 * created into linked.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;

public class TwoDimChartNodeModel extends ActivityNodeModel
{
	// constructor
	/**
	 * Basic constructor used to reconstruct an activitynodemodel from a hierarchical description
	 * @param elt the description of the instantiated node (including runtime info)
	 */
	public TwoDimChartNodeModel( Element elt ) {
		super(elt);
	}
	
	// constructor
	
	public TwoDimChartNodeModel(XTNetwork.NodeInfo nodeInfo)
	{
		super(nodeInfo);
	}
	
	public void showPropertiesDialog(boolean modal)
	{
		// Uses the normal OK/Cancel layout, the one used when the dialog is not opened from the
		// table view.
		showPropertiesDialog(modal, false);
	}
	
	public void showPropertiesDialog(boolean modal, boolean launchedFromTableView)
	{
		if( MinerApp.isSplusLicensed() )
		{
			// The dialog is a shared instance, so each call sets the Add and OK visibility, the
			// Cancel label and the default button again; otherwise a layout from an earlier call
			// would remain.
			final TwoDimChartDialog dlg = TwoDimChartDialog.getInstance();
			if(launchedFromTableView)
			{
				dlg.getAddButton().setVisible(true);
				dlg.getOKButton().setVisible(false);
				dlg.getCancelButton().setText(MinerApp.getText("NodeDialog_close"));
				// Only the table-view layout passes this node to setDeleteOnClose; the other
				// branch does not call it.
				dlg.setDeleteOnClose(this);
				dlg.getRootPane().setDefaultButton(dlg.getApplyButton());
			}
			else
			{
				dlg.getAddButton().setVisible(false);
				dlg.getOKButton().setVisible(true);
				dlg.getCancelButton().setText(MinerApp.getText("NodeDialog_cancel"));			
				dlg.getRootPane().setDefaultButton(dlg.getOKButton());
			}
			dlg.getApplyButton().setVisible(true);
            // Modality is set before show so that this call's modal flag applies to the display.
            dlg.setModal(modal);
            dlg.show(this);
		}
		else	//there is no licensed Splus installed tell the user and exit
		{
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
											   "S-PLUS is not available.  Cannot display Properties dialog.",
											   "S-PLUS Not Available",
											   JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Determines whether the properties displayed in the TwoDimChartDialog have been modified
	 * by comparing the whole XTProps before and after the dialog was shown.
	 * 
	 * @param oldProps the XTProps from this TwoDimChartNodeModel before the TwoDimChartDialog was shown
	 * @param newProps the XTProps from the TwoDimChartDialog when it is closed
	 * @return true if both XTProps are equal
	 */
	public boolean postDialogEqualityCheck(XTProps oldProps, XTProps newProps)
	{
		// Relies entirely on XTProps.equals, so a difference in any property, not only the chart
		// columns, counts as a change.
		boolean identical = oldProps.equals(newProps);
		
		return identical;
	}
	public boolean isPropertiesValid()
	{
		// Without S-PLUS the node is never valid, whatever its properties are.
		if( !MinerApp.isSplusLicensed() )
		{
			return false;
		}
		XTProps props = getXTProps();
		Vector xColumns = props.getSubProperties(TwoDimChartEngineNode.X_COLUMN_ATTRIBUTE_TAG);
		Vector yColumns = props.getSubProperties(TwoDimChartEngineNode.Y_COLUMN_ATTRIBUTE_TAG);
		try 
		{
			// If checking the input throws, the catch below swallows it and only the non-empty
			// test at the end decides; for example, X = {a} and Y = {} still gives false.
			if( isInputValid() )
			{
				XTMetaData md = getInputMetaData(0);
				// Returns false at the first selected name that nameToOrdinal cannot find (-1);
				// the scan order does not affect the result.
				for (int i=xColumns.size() - 1; i >= 0; i--)
					if (md.nameToOrdinal((String)xColumns.get(i)) == -1)
						return false;
				for (int i=yColumns.size() - 1; i >= 0; i--)
					if (md.nameToOrdinal((String)yColumns.get(i)) == -1)
						return false;
			}
		}
		catch (Exception ex)
		{
		}
		return (0 != xColumns.size()) && (0 != yColumns.size());
	}
	
	public void showView(Frame frame) throws OutOfMemoryError
	{
		String key;
		Object dataFrame[];
		
		if( !MinerApp.isSplusLicensed() )
		{
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
											   MinerApp.getText("TwoDimChartNodeModel_msg_splusComponentsNotInstalled"),
											   MinerApp.getText("TwoDimChartNodeModel_msg_viewerNotAvailable"),
											   JOptionPane.ERROR_MESSAGE);
			return;
		}
		XTProps dialogProps = this.getXTProps();
		XTProps chartStats;
		XTMetaData metaData = null;
		
		try 
		{
			metaData = this.getInputMetaData(0);
			// The engine may reply with an exception object instead of the cached XTProps, so the
			// reply is type-checked and rethrown before the cast.
			Object obj = sendMessageToEngine("getNodeCacheXTProps", new Object[] { TwoDimChartEngineNode.BIN_COUNT_CACHE_FILENAME });
       		if( obj instanceof java.lang.Exception )
       			throw (Exception)obj;
       		if( obj instanceof OutOfMemoryError )
       			throw (OutOfMemoryError)obj;
			chartStats = (XTProps)obj;
		}
		catch( Exception ex )
		{
			// Unwrap the error and throw it out
			Object obj = ex.getCause();
			// An OutOfMemoryError wrapped as the cause is rethrown so the caller sees it; any
			// other failure returns quietly and no chart is drawn.
			if( obj instanceof java.lang.OutOfMemoryError )
				throw (OutOfMemoryError)obj;
			return;
		}
		
		// Hex-bin is the default when the attribute is absent.
		if( dialogProps.getBoolean(TwoDimChartEngineNode.HEX_BIN_ATTRIBUTE_TAG, true) )
		{
			dataFrame = getHexBinDataFrame(dialogProps, metaData, chartStats);
			if (null != dataFrame) {
				// The S-PLUS function gets only the cache key, embedded in the evaluated
				// expression; the title is set first so the next graph carries this node's label.
				key = GlobalObjectCache.put (dataFrame);
				MinerFrame.setNextSplusGraphTitle(this.getLabelText());
				MinerApp.eval("bd.internal.miner.chart2d.hexbin(\"" + key + "\")");
			}
		}
		else
		{
			dataFrame = getScatterDataFrame(dialogProps, metaData, chartStats);
			if (null != dataFrame) {
				key = GlobalObjectCache.put (dataFrame);
				MinerFrame.setNextSplusGraphTitle(this.getLabelText());
				MinerApp.eval("bd.internal.miner.chart2d.xyplot(\"" + key + "\")");
			}
		}
	}
		
    /**
     * Result layout: [0] the style name (grayscale tag by default), [1] X name/min/max per chart,
     * [2] Y name/min/max per chart, [3] shape, [4] X bin count, [5] per-chart bin arrays. For
     * X={a,b} and Y={c,d,e}, numCharts is 6 and chart 4 is (b,d).
     */
    public static Object[] getHexBinDataFrame (XTProps dialogProps, XTMetaData metaData, XTProps chartStats)
    {
        Object[] chartData = null;
        Vector xColumns, yColumns;
		double shape;
		int xBins;
        int numXCols, numYCols, x, y, numCharts, curChart = 0;
        String xCol, yCol;
        
		xColumns = TwoDimChartNodeModel.getSubProperties(dialogProps, metaData, TwoDimChartEngineNode.X_COLUMN_ATTRIBUTE_TAG);
		yColumns = TwoDimChartNodeModel.getSubProperties(dialogProps, metaData, TwoDimChartEngineNode.Y_COLUMN_ATTRIBUTE_TAG);

		if( 0 ==xColumns.size() || 0 == yColumns.size() )
		{
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
											   MinerApp.getText("TwoDimChartNodeModel_msg_chartRequiresValidXY"));
			return null;
		}
		
		// Defaults when unset: shape 1.0 and 30 X bins.
		shape = dialogProps.getDouble(TwoDimChartEngineNode.SHAPE_ATTRIBUTE_TAG, 1.0);
		xBins = dialogProps.getInt(TwoDimChartEngineNode.X_BINS_ATTRIBUTE_TAG, 30);
		
		numXCols = xColumns.size();
		numYCols = yColumns.size();
        numCharts = (numXCols * numYCols);
        chartData = new Object[6];
        chartData[0] = new String[] { dialogProps.getValue(TwoDimChartEngineNode.STYLE_ATTRIBUTE_TAG, TwoDimChartEngineNode.GRAYSCALE_ATTRIBUTE_TAG) };
        chartData[1] = new Object[3];		// allocate chart row category, row min's, row max's
        ((Object[])chartData[1])[0] = new String[numCharts];
        ((Object[])chartData[1])[1] = new double[numCharts];
        ((Object[])chartData[1])[2] = new double[numCharts];
        chartData[2] = new Object[3];		// allocate chart column category, column min's, column max's
        ((Object[])chartData[2])[0] = new String[numCharts];
        ((Object[])chartData[2])[1] = new double[numCharts];
        ((Object[])chartData[2])[2] = new double[numCharts];
        for (x=0; x<numXCols; x++)
        {
            xCol = (String)xColumns.get(x);
            for (y=0; y<numYCols; y++)
            {
				((String[])((Object[])chartData[1])[0])[curChart] = xCol;	// set row pair info
				((double[])((Object[])chartData[1])[1])[curChart] = metaData.getColumnMin(xCol);
				((double[])((Object[])chartData[1])[2])[curChart] = metaData.getColumnMax(xCol);
				
                yCol = (String)yColumns.get(y);
				((String[])((Object[])chartData[2])[0])[curChart] = yCol;	// set column pair info
				((double[])((Object[])chartData[2])[1])[curChart] = metaData.getColumnMin(yCol);
				((double[])((Object[])chartData[2])[2])[curChart] = metaData.getColumnMax(yCol);
				curChart++;
			}
        }
        chartData[3] = new double[] { shape };
        // The bin count is passed as a one-element double array, like the shape.
        chartData[4] = new double[] { xBins };
        
        // Set up chart data to be passed to S-PLUS
        chartData[5] = new Object[numCharts][5];
        
        {
            // numBinsPath reads CHARTS/<chart> as that chart's bin count, and path reads
            // CHARTS/<chart>/<field>/<bin>; both arrays are reused and overwritten on each
            // iteration.
            String[] numBinsPath = { TwoDimChartEngineNode.CHARTS_ATTRIBUTE_TAG, "" };
            String[] path = { TwoDimChartEngineNode.CHARTS_ATTRIBUTE_TAG, "", "", "" };
            int iMax, jMax;
            int numBins, chart, bin;
            
            // iMax and jMax are read once (default 30) and copied into slot 0 of every chart.
            iMax = chartStats.getInt(TwoDimChartEngineNode.I_MAX_ATTRIBUTE_TAG, 30);
            jMax = chartStats.getInt(TwoDimChartEngineNode.J_MAX_ATTRIBUTE_TAG, 30);
            for (chart=0; chart<numCharts; chart++)
            {
                ((Object[])((Object[])chartData[5])[chart])[0] = new int[2];
                ((int[])((Object[])((Object[])chartData[5])[chart])[0])[0] = iMax;
                ((int[])((Object[])((Object[])chartData[5])[chart])[0])[1] = jMax;
                
                
                numBinsPath[1] = Integer.toString(chart);
                path[1] = numBinsPath[1];
				// A chart with no stored count gets zero-length bin arrays.
				numBins = chartStats.getInt(numBinsPath, 0);
                ((Object[])((Object[])chartData[5])[chart])[1] = new int[numBins];
                ((Object[])((Object[])chartData[5])[chart])[2] = new long[numBins];
                ((Object[])((Object[])chartData[5])[chart])[3] = new double[numBins];
                ((Object[])((Object[])chartData[5])[chart])[4] = new double[numBins];
                
                for (bin=0; bin<numBins; bin++)
                {
                    path[3] = Integer.toString(bin);
                    path[2] = TwoDimChartEngineNode.MAPPING_ATTRIBUTE_TAG;
                    ((int[])((Object[])((Object[])chartData[5])[chart])[1])[bin] = chartStats.getInt(path, 0);
                    
                    // Counts are read as strings and parsed with Long.parseLong, so they are not
                    // limited to int range; a non-numeric value throws NumberFormatException out
                    // of this method.
                    path[2] = TwoDimChartEngineNode.COUNTS_ATTRIBUTE_TAG;
                    ((long[])((Object[])((Object[])chartData[5])[chart])[2])[bin] = Long.parseLong(chartStats.getValue(path, "0"));
                    
                    path[2] = TwoDimChartEngineNode.X_CENTERS_ATTRIBUTE_TAG;
                    ((double[])((Object[])((Object[])chartData[5])[chart])[3])[bin] = chartStats.getDouble(path, 0.0);
                    
                    path[2] = TwoDimChartEngineNode.Y_CENTERS_ATTRIBUTE_TAG;
                    ((double[])((Object[])((Object[])chartData[5])[chart])[4])[bin] = chartStats.getDouble(path, 0.0);
                }
            }
		}
        return chartData;
    }
        
    /**
     * Result layout: [0] X name/min/max per chart, [1] Y name/min/max per chart, [2] a pair of
     * double arrays (x values, y values) for each chart.
     */
    public Object[] getScatterDataFrame(XTProps dialogProps, XTMetaData metaData, XTProps chartStats)
	{
		Object[] chartData = null;
		Vector xColumns, yColumns;
		int numXCols, numYCols, x, y, numCharts, curChart = 0;
		String xCol, yCol;
		
		xColumns = TwoDimChartNodeModel.getSubProperties(dialogProps, metaData, TwoDimChartEngineNode.X_COLUMN_ATTRIBUTE_TAG);
		yColumns = TwoDimChartNodeModel.getSubProperties(dialogProps, metaData, TwoDimChartEngineNode.Y_COLUMN_ATTRIBUTE_TAG);

		if( 0 == xColumns.size() || 0 == yColumns.size() )
		{
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
											   MinerApp.getText("TwoDimChartNodeModel_msg_chartRequriesValidXandY"));
			return null;
		}
		
		numXCols = xColumns.size();
		numYCols = yColumns.size();
		numCharts = (numXCols * numYCols);
		chartData = new Object[3];
		chartData[0] = new Object[3];		// allocate chart row category, row min's, row max's
		((Object[])chartData[0])[0] = new String[numCharts];
		((Object[])chartData[0])[1] = new double[numCharts];
		((Object[])chartData[0])[2] = new double[numCharts];
		chartData[1] = new Object[3];		// allocate chart column category, column min's, column max's
		((Object[])chartData[1])[0] = new String[numCharts];
		((Object[])chartData[1])[1] = new double[numCharts];
		((Object[])chartData[1])[2] = new double[numCharts];
		for( x = 0; x < numXCols; x++ )
		{
			xCol = (String)xColumns.get(x);
			for( y = 0; y < numYCols; y++ )
			{
				((String[])((Object[])chartData[0])[0])[curChart] = xCol;	// set row pair info
				((double[])((Object[])chartData[0])[1])[curChart] = metaData.getColumnMin(xCol);
				((double[])((Object[])chartData[0])[2])[curChart] = metaData.getColumnMax(xCol);
				
				yCol = (String)yColumns.get(y);
				((String[])((Object[])chartData[1])[0])[curChart] = yCol;	// set column pair info
				((double[])((Object[])chartData[1])[1])[curChart] = metaData.getColumnMin(yCol);
				((double[])((Object[])chartData[1])[2])[curChart] = metaData.getColumnMax(yCol);
				curChart++;
			}
		}
		
		// Set up chart data to be passed to S-PLUS
		chartData[2] = new Object[numCharts][2];
		
		{
			String[] path = { TwoDimChartEngineNode.CHARTS_ATTRIBUTE_TAG, "", "" };
			String x_vals, y_vals;
			int numBins, chart, pair;
			StringTokenizer x_tokenizer, y_tokenizer;
			
			// A single count read from the CHARTS tag sizes the arrays for every chart; if a chart
			// has fewer values, the unused tail stays 0.0.
			numBins = chartStats.getInt(TwoDimChartEngineNode.CHARTS_ATTRIBUTE_TAG, 0);
			for( chart = 0; chart < numCharts; chart++ )
			{
				path[1] = Integer.toString(chart);
				((Object[])((Object[])chartData[2])[chart])[0] = new double[numBins];
				((Object[])((Object[])chartData[2])[chart])[1] = new double[numBins];
				
				path[2] = TwoDimChartEngineNode.X_ATTRIBUTE_TAG;
				x_vals = chartStats.getValue(path, "");
				path[2] = TwoDimChartEngineNode.Y_ATTRIBUTE_TAG;
				y_vals = chartStats.getValue(path, "");
				
				// Values are stored as space-separated strings. The loop runs on the X tokens, so
				// a missing Y token, a non-number, or more tokens than numBins throws inside the
				// try and stops that chart.
				x_tokenizer = new StringTokenizer(x_vals, " ");
				y_tokenizer = new StringTokenizer(y_vals, " ");
				
				// For x "1 2 3" and y "4 5", pair stops at 2, yet x[2] already holds 3.0 because
				// the X value is stored before the Y read fails.
				pair = 0;
				while( x_tokenizer.hasMoreTokens() )
				{
					try
					{
						((double[])((Object[])((Object[])chartData[2])[chart])[0])[pair] = Double.parseDouble(x_tokenizer.nextToken());
						((double[])((Object[])((Object[])chartData[2])[chart])[1])[pair] = Double.parseDouble(y_tokenizer.nextToken());
						pair++;
					}
					catch( Exception e)
					{
						// stop reading pairs for this chart on the first bad or missing value
						break;
					}
				}
			}
		}
		return chartData;
	}
    
    /**
     * Keeps only the named sub-properties that the metadata marks as continuous, in their original
     * order.
     */
    public static Vector getSubProperties(XTProps props, XTMetaData metaData, String name)
    {
        Vector ret;
        
        ret = props.getSubProperties(name);
        // Removes from the end so that entries not yet visited keep their indices.
        for (int i=ret.size()-1; i>=0; i--)
        {
            if (!metaData.isContinuousColumn((String)ret.get(i)))
                ret.remove(i);
        }
        return ret;
    }
	
	protected void setState(ActivityNodeState state) {
        // Without S-PLUS, any state except created is replaced by linked before the superclass
        // records it.
        if (!MinerApp.isSplusLicensed() &&
            !state.equals(ActivityNodeCreated.instance())) {
            
            state = ActivityNodeLinked.instance();
        }
        super.setState(state);
	}
	
}
