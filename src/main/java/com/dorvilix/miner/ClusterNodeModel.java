package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * This class contains the Model controls for a Cluster Node.
 */
public class ClusterNodeModel
	extends PredictableNodeModel {
	
	public ClusterNodeModel () {
		super();
	}
	
	/**
	 * Initializes the XTProps to be default for the node
	 */
	@Override
	public void initializeNodeModel() {
		// initialize the props
		XTProps props = getXTProps();
		
		// Each setting keeps its stored value and takes the default only when none is set, so
		// calling this again never overwrites the user's choices.
		props.set(new String [] { ClusterEngineNode.NUM_CLUSTERS_ATTRIBUTE_TAG },
			props.getValue(new String [] { ClusterEngineNode.NUM_CLUSTERS_ATTRIBUTE_TAG },
				ClusterEngineNode.NUM_CLUSTERS_DEFAULT));

		// The maximum number of iterations, falling back to MAX_ITERATIONS_DEFAULT when unset.
		props.set(new String [] { ClusterEngineNode.MAX_ITERATIONS_ATTRIBUTE_TAG },
			props.getValue(new String [] { ClusterEngineNode.MAX_ITERATIONS_ATTRIBUTE_TAG },
				ClusterEngineNode.MAX_ITERATIONS_DEFAULT));
	
		// New-column and copy flags are stored as the strings "true" and "false", not as booleans.
		props.set(new String [] { "newColumns", "clusterMembership" },
			props.getValue(new String [] { "newColumns", "clusterMembership" },
				"true"));

		props.set(new String [] { "newColumns", "distanceToCenter" },
			props.getValue(new String [] { "newColumns", "distanceToCenter" },
				"false"));
				
		props.set(new String [] { "copyInputColumns", "clusterColumns" },
			props.getValue(new String [] { "copyInputColumns", "clusterColumns" },
				"true"));
				
		props.set(new String [] { "copyInputColumns", "clusterOther" },
			props.getValue(new String [] { "copyInputColumns", "clusterOther" },
				"false"));
	}


	/**
	 * Returns whether or not the props are valid. If not valid, then the Node
	 * will not generate its outputs.
	 */
	@Override
	public boolean isPropertiesValid() {
		XTProps props = getXTProps();
		// The columns requested for output. If there are none, the props are invalid even when the
		// input check passes.
		Vector display = props.getSubProperties("outgoingColumns");
		
		// quick check to see if all of the values in the display vector are in
		// the input colum names
		
		try {
			// When the input is present, each requested column must be named in input 0's
			// metadata. Any exception from this check is swallowed, so the check is skipped and
			// only the empty-list rule still applies.
			if ( isInputValid() ) {
				XTMetaData md = getInputMetaData(0);
				for (int i = display.size() - 1; i >= 0; i--) {
					if (md.nameToOrdinal((String) display.get(i)) == -1) {
						return false;
					}
				}
			}
		}
		catch (Exception ex) { }
	
		if ( display.size() == 0 ) {
			// you must ask for at least one column to build a clusters node
			return false;
		}
	
		return true;
	}
	
	/**
	 * Called after the ClusterDialog is closed.
	 */
	@Override
	public boolean postDialogEqualityCheck(XTProps oldProps, XTProps newProps) {
		// The table-view flag is always dropped from both sides, so toggling it alone never counts
		// as a change.
		oldProps.removeProperty(new String [] { ClusterEngineNode.TABLE_VIEW_DISPLAY_ATTRIBUTE_TAG });
		newProps.removeProperty(new String [] { ClusterEngineNode.TABLE_VIEW_DISPLAY_ATTRIBUTE_TAG });
	
		// get the chart display attribute tag; if true, then remove it
		if (oldProps.getBoolean(new String [] { ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG }, false)) {
			oldProps.removeProperty(new String [] { ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG });
			newProps.removeProperty(new String [] { ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG });
		}
		
		// the table view and chart display attributes are left out of the
		// comparison
	
		return oldProps.equals(newProps);
	}
	
	
	/**
	 * Shows the property dialog
	 */
	@Override
	public void showPropertiesDialog(boolean modality) {
		NodeDialog dialog = ClusterDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}
	
	@Override
	public String getModelOutputType() {
		return "cluster";
	}
	
	@Override
	public String getModelAlgorithm() {
		return "cluster";
	}
	
	/**
	 * Displays the chart and HTML view of the model, depending on the
	 * properties of this model
	 */
	@Override
	public void showView(Frame frame) {
		// Chart and table can both be shown. The base view appears only when neither flag is set.
		XTProps props = getXTProps();
		
		// check what the node should do.
		boolean chart = props.getBoolean(ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG, ClusterEngineNode.CHART_DISPLAY_DEFAULT);
		boolean html = props.getBoolean(ClusterEngineNode.TABLE_VIEW_DISPLAY_ATTRIBUTE_TAG, ClusterEngineNode.TABLE_VIEW_DISPLAY_DEFAULT);
		
		// chart
		if (chart) {
			showChart();
		}
		
		// html table
		if (html) {
			showHTMLTable(frame);
		}
		
		// if no flags were set, then show the base view (default)
		if (!chart && !html) {
			super.showView(frame);
		}
	}
	
	
	
	/***************************************************************************
	*  CHART OUTPUT ENGINE COMMUNICATION
	**************************************************************************/
	
	// this method is called to build and show the charts for the new model
	// if appropriate
	private void showChart() {
		XTProps dialogProps = getXTProps();
		
		// get the meta
		XTMetaData metaData = null;
		XTProps chartStats = null;
		
		int numBins;
	
		try {
			// Any failure in fetching metadata, cached bin statistics or the bin count ends the
			// chart quietly after a stack trace.
			metaData = getOutputMetaData(0);
			chartStats = (XTProps) sendMessageToEngine("getNodeCacheXTProps", new Object[] { ClusterEngineNode.BIN_COUNT_CACHE });
	
			Integer integer = (Integer) sendMessageToEngine("getBinCount", new Object[] { });
			numBins = integer.intValue();
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
				
		// display columns: all continuous subset of input columns
		Vector displayColumns = dialogProps.getSubProperties(ClusterEngineNode.DISPLAY_COLUMNS_ATTRIBUTE_TAG);
		
		// Walks backward so that removing string columns does not shift the indices still to be
		// visited.
		for (int i = displayColumns.size() - 1; i >= 0; i--) {
			String column = (String) displayColumns.get(i);
			if (metaData.isStringColumn(column)) {
				displayColumns.remove(i);
			}
			// also ensure this is in the output 
			if (metaData.nameToOrdinal(column) == -1) {
				JOptionPane.showMessageDialog(null,
					MinerApp.getText("ClusterNodeModel_msg_couldNotDisplayChart"), 
					MinerApp.getText("ClusterNodeModel_msg_clusterColumnsNotFound"), 
					JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		
		// ensure the cluster membership column exists
		if (metaData.nameToOrdinal("PREDICT.membership") == -1) {
			JOptionPane.showMessageDialog(null,
				MinerApp.getText("ClusterNodeModel_couldntDisplayChart"), 
				MinerApp.getText("ClusterNodeModel_clusterMembershipColNotFound"), 
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// by columns: the cluster membership column name
		Vector byColumns = new Vector();
		byColumns.add("PREDICT.membership");
		
		// build the chart display engine
		ChartBuilder chartBuilder = new ChartBuilder(metaData, chartStats);
		int result;
		
		// if the type of chart to display
		boolean [] executeChartType = new boolean [ChartEngineNode.m_chartTypes.length];
	
		// find the control types the user wants
		for (int i = 0; i < executeChartType.length; i++) {
			executeChartType[i] = dialogProps.getBoolean(ChartEngineNode.m_chartTypes[i], false);
		}
	
		int contChartType = ChartBuilder.HISTOGRAM_TYPE, catChartType = 0;
		
		// The categorical chart type is fixed at the bar chart and the continuous type at the
		// histogram, whatever the dialog holds.
		catChartType = ChartBuilder.BAR_CHART_TYPE;
			
		result = chartBuilder.setDisplayInfo(contChartType, catChartType, 
			displayColumns, byColumns, numBins,
			true, true, true);
			
		// only display the charts if all of the views were specified
		if (result != -1) {
			try {
				// send the display message
				chartBuilder.displayCharts(getLabelText());
			}
			
			catch (OutOfMemoryError oom) {
				// if an out of memory error occurred, then clean up and
				// throw the Engine away
				chartBuilder.clearMemory();
				chartBuilder = null;
			}
		}
	}
	
	
	
	/***************************************************************************
	*  HTML TABLE OUTPUT ENGINE COMMUNICATION
	**************************************************************************/
	
	// this method is called to show the HTML table in a new frame
	private void showHTMLTable(Frame frame) {
		try {
			XMLTree xt = getFittedModel();
	
			// With no fitted model there is no HTML, so the base view is shown instead.
			if (xt != null) {
				String htmlString = xt.getHtmlString(XMLTree.CLUSTER_XSL_FILE, getLabelText());
				
				// create and show the frame
				new HtmlFrame(htmlString);
			}
			else {
				// just call the parent
				super.showView(frame);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
