package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Minable node class that represents a chart node.
 */
public class ChartNodeModel extends ActivityNodeModel
{
	private boolean m_boxPlotCalculated = false;
	/**
	 * Constructor that passes the XML element to the super class for persistence.
	 */
	public ChartNodeModel(Element elt)
	{
		super(elt);
	}

	public ChartNodeModel(XTNetwork.NodeInfo elt)
	{
		super(elt);
	}

	public void showPropertiesDialog(boolean modality)
	{
		// get only one instance of content dialog (static method)
		// and set the source node to be this one.  THEN show it.
		NodeDialog dialog = ChartDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}

	/**
	 * Compares the properties, ignoring the display-only ones.
	 */
	public boolean postDialogEqualityCheck(XTProps oldProps, XTProps newProps)
	{
		// These display-only toggles are removed so that changing only them does not count as a
		// property change. Both bags are modified in place.
		String[] removeProperty = new String[] {ChartEngineNode.m_chartTypes[ChartEngineNode.BARCHART_POS]};
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		removeProperty[0] = ChartEngineNode.m_chartTypes[ChartEngineNode.PIECHART_POS];
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		removeProperty[0] = ChartEngineNode.m_chartTypes[ChartEngineNode.DOTCHART_POS];
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		removeProperty[0] = ChartEngineNode.m_chartTypes[ChartEngineNode.COLUMNCHART_POS];
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		removeProperty[0] = ChartEngineNode.m_chartTypes[ChartEngineNode.DOTCHART_POS];
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		removeProperty[0] = ChartEngineNode.SHOW_STATISTICS_TAG;
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		removeProperty[0] = ChartEngineNode.SHOW_PERCENTS_TAG;
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		removeProperty[0] = ChartEngineNode.RELATIVE_TAG;
		oldProps.removeProperty(removeProperty);
		newProps.removeProperty(removeProperty);
		return oldProps.equals(newProps);
	}

	/**
	 * Returns whether the properties as set are valid for the node: all selected
	 * columns exist in the input and at least one display column is selected.
	 */
	public boolean isPropertiesValid()
	{
		XTProps props = getXTProps();
		Vector display = props.getSubProperties(ChartEngineNode.DISPLAY_ATTRIBUTE_TAG);
		Vector groupby = props.getSubProperties(ChartEngineNode.GROUPBY_ATTRIBUTE_TAG);
		try
		{
			// see if we have all the columns available to chart
			if (isInputValid())
			{
				XTMetaData md = getInputMetaData(0);
				for (int i = display.size() - 1; i >= 0; i--)
				{
					// A name that is not in the input metadata maps to -1, which makes the
					// properties invalid. Metadata errors are ignored, so checking falls through
					// to the display-count test.
					if (md.nameToOrdinal((String)display.get(i)) == -1)
						return false;
				}
				for (int i = groupby.size() - 1; i >= 0; i--)
				{
					if (md.nameToOrdinal((String)groupby.get(i)) == -1)
						return false;
				}
			}
		}
		catch (Exception e)
		{} // do nothing
		// see if we have enough graphs to display
		if (display == null || display.size() == 0)
			return false;
		return true;
	}

	/**
	 * Displays this node's view.
	 */
	public void showView(Frame frame) throws OutOfMemoryError
	{
		XTProps dialogProps = getXTProps();
		XTMetaData metaData = null;
		XTProps chartStats = null;
		int numBins = 0;
		try
		{
			metaData = getInputMetaData(0);

			// The engine returns failures as values, so Exception and OutOfMemoryError results are
			// rethrown here by hand.
			Object obj = sendMessageToEngine("getNodeCacheXTProps",
					new Object[] { TwoDimChartEngineNode.BIN_COUNT_CACHE_FILENAME });
			if (obj instanceof Exception)
			{
				throw (Exception) obj;
			}
			if (obj instanceof OutOfMemoryError)
			{
				throw (OutOfMemoryError) obj;
			}
			chartStats = (XTProps) obj;

			obj = sendMessageToEngine("getBinCount", new Object[0]);
			if (obj instanceof Exception)
			{
				throw (Exception) obj;
			}
			if (obj instanceof OutOfMemoryError)
			{
				throw (OutOfMemoryError) obj;
			}
			numBins = ((Integer)obj).intValue();
		}
		catch (Exception e)
		{
			// An out-of-memory error wrapped as an exception's cause is passed to the caller; any
			// other failure quietly shows nothing.
			Object obj = e.getCause();
			if (obj instanceof OutOfMemoryError)
			{
				throw (OutOfMemoryError) obj;
			}
			return;
		}
		// The numBars property, defaulting to 10, replaces the value fetched from the engine.
		numBins = dialogProps.getInt(ChartEngineNode.NUM_BARS_ATTRIBUTE_TAG, ChartEngineNode.NUM_BARS_DEFAULT);
		Vector displayColumns = getColumns(dialogProps, metaData, ChartEngineNode.DISPLAY_ATTRIBUTE_TAG);
		Vector byColumns = getColumns(dialogProps, metaData, ChartEngineNode.GROUPBY_ATTRIBUTE_TAG);

		// String columns are removed first, so a selection made only of string columns ends up
		// here.
		if (displayColumns.size() == 0)
		{
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
				MinerApp.getText("ChartNodeModel_message_validDisplayColumns"));
			return;
		}
		ChartBuilder chartBuilder = new ChartBuilder(metaData, chartStats);
		int catChartType = 0;
		int contChartType = 0;
		boolean[] executeChartType = new boolean[ChartEngineNode.m_chartTypes.length];
		for (int i = 0; i < executeChartType.length; i++)
		{
			executeChartType[i] = dialogProps.getBoolean(ChartEngineNode.m_chartTypes[i], false);
		}
		contChartType = getContinuousChartType(executeChartType);
		catChartType = getCategoricalChartType(executeChartType);
		boolean showPercents = dialogProps.getBoolean(ChartEngineNode.SHOW_PERCENTS_TAG, false);
		// Relative defaults to true, while the other display toggles default to false.
		boolean relative = dialogProps.getBoolean(ChartEngineNode.RELATIVE_TAG, true);
		int result = chartBuilder.setDisplayInfo(contChartType, catChartType,
			displayColumns, byColumns, numBins, getShowStats(), showPercents, relative);

		// -1 means the display info could not be set
		if (result != -1)
		{
			try
			{
				chartBuilder.displayCharts(getLabelText());
			}
			catch (OutOfMemoryError oom)
			{
				chartBuilder.clearMemory();
				chartBuilder = null;
			}
		}
	}

	protected boolean getShowStats()
	{
		return getXTProps().getBoolean(ChartEngineNode.SHOW_STATISTICS_TAG, false);
	}
	
	// the returned chart types are positions in ChartEngineNode.m_chartTypes
	protected int getContinuousChartType(boolean[] executeChartType)
	{
		if (executeChartType[ChartEngineNode.BOXPLOT_POS])
			return ChartBuilder.BOX_PLOT_TYPE;
		return ChartBuilder.HISTOGRAM_TYPE;
	}

	protected int getCategoricalChartType(boolean[] executeChartType)
	{
		// When several categorical types are set, precedence is dot chart, then pie, then column.
		// The bar chart is the fallback.
		if (executeChartType[ChartEngineNode.DOTCHART_POS])
			return ChartBuilder.DOT_CHART_TYPE;
		if (executeChartType[ChartEngineNode.PIECHART_POS])
			return ChartBuilder.PIE_CHART_TYPE;
		if (executeChartType[ChartEngineNode.COLUMNCHART_POS])
			return ChartBuilder.COLUMN_CHART_TYPE;
		return ChartBuilder.BAR_CHART_TYPE;
	}
	
	/**
	 * Converts the property bag Vector to a list of column name Strings and
	 * removes any string column based on the metadata
	 */
	protected Vector getColumns(XTProps dialogProps, XTMetaData inputMD, String name)
	{
		Vector cols = dialogProps.getSubProperties(name);
		try
		{
			int numCols = cols.size();
			for (int i = numCols - 1; i >= 0; i--)
			{
				// we need numeric values to do the stats
				// so remove any of the selected columns that can't give us those.
				if (inputMD.isStringColumn((String)cols.get(i)))
					cols.remove(i);
			}
		}
		catch (Exception e)
		{
			// do nothing
		}
		return cols;
	}
}
