package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

/**
 * Chart engine node that gathers the statistics for the charts.
 */
public class ChartEngineNode
	extends EngineNode implements CNKProcJavaTransformExec
{
	/**
	 * This is null until allocateByColumnStatistics runs with at least one display column, and it
	 * is set back to null after an out-of-memory error.
	 */
	protected ByColumnStatisticAccumulator m_stats = null;
	protected int m_numByColumns = 0;
	protected int m_numDisplayColumns = 0;
	protected long m_totalRowCount = 0;
	protected int m_lastPercentage = 0;
	protected int[] m_interestColumns = null;
	protected int[] m_byColumns = null;
	protected boolean m_boxPlot = false;
	protected boolean m_conditioned = false;
	protected boolean m_secondPass = false;
	/**
	 * This counts completed passes over the input, which limits how many times execute restarts or
	 * resets progress.
	 */
	protected int m_finishCount = 0;
	protected String m_originalStatus = null;

	/**
	 * Cache bin string
	 */
	public static String BIN_COUNT_CACHE_FILENAME = "bin.cache";

	/**
	 * quantile count attribute tag
	 */
	public static String QUANTILE_COUNT_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.QUANTILE_COUNT_ATTRIBUTE_TAG;

	/**
	 * k value attribute tag
	 */
	public static String K_VALUE_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.K_VALUE_ATTRIBUTE_TAG;

	/**
	 * min attribute tag
	 */
	public static String MINIMUM_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.MINIMUM_ATTRIBUTE_TAG;

	/**
	 * max attribute tag
	 */
	public static String MAXIMUM_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.MAXIMUM_ATTRIBUTE_TAG;

	/**
	 * mean attribute tag
	 */
	public static String MEAN_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.MEAN_ATTRIBUTE_TAG;

	/**
	 * std dev attribute tag
	 */
	public static String STANDARD_DEVIATION_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.STANDARD_DEVIATION_ATTRIBUTE_TAG;

	/**
	 * Quantile attribute tag
	 */
	public static String QUANTILES_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.QUANTILES_ATTRIBUTE_TAG;

	/**
	 * Bin list attribute tag
	 */
	public static String BINS_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.BINS_ATTRIBUTE_TAG;

	/**
	 * stats attribute tag
	 */
	public static String STATS_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.STATS_ATTRIBUTE_TAG;

	/**
	 * first bin attribute tag
	 */
	public static String LOW_VALUE_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.LOW_VALUE_ATTRIBUTE_TAG;

	/**
	 * last bin attribute tag
	 */
	public static String HIGH_VALUE_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.HIGH_VALUE_ATTRIBUTE_TAG;

	/**
	 * count attribute tag
	 */
	public static String COUNT_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.COUNT_ATTRIBUTE_TAG;

	/**
	 * nan attribute tag
	 */
	public static String NAN_ATTRIBUTE_TAG = ByColumnStatisticAccumulator.NAN_ATTRIBUTE_TAG;

	/**
	 * Default quantile count default.
	 */
	public static String QUANTILE_COUNT_DEFAULT = "4";

	/**
	 * Default k value default.
	 */
	public static String K_VALUE_DEFAULT = "100";

	/**
	 * Default bar count
	 */
	public static int NUM_BARS_DEFAULT = 10;

	/**
	 * Group-by columns attribute
	 */
	public static String GROUPBY_ATTRIBUTE_TAG = "groupby";

	/**
	 * Display columns attribute
	 */
	public static String DISPLAY_ATTRIBUTE_TAG = "display";

	/**
	 * Number of bars attribute and the display option tags.
	 */
	public static String NUM_BARS_ATTRIBUTE_TAG = "numBars";
	public static String SHOW_STATISTICS_TAG = "showstats";
	public static String SHOW_PERCENTS_TAG = "showpercents";
	public static String RELATIVE_TAG = "relative";
	
	/**
	 * List of all the chart types; each also names the property holding its toggle state.
	 */
	public static String[] m_chartTypes = new String[] { "histogram", "boxplot", "dotchart", "barchart", "piechart", "columnchart" };
	public static int HISTOGRAM_POS = 0;
	public static int BOXPLOT_POS = 1;
	public static int DOTCHART_POS = 2;
	public static int BARCHART_POS = 3;
	public static int PIECHART_POS = 4;
	public static int COLUMNCHART_POS = 5;

	/**
	 * This node Has a CNK proc.
	 */
	public boolean hasCNKProc()
	{
		return true;
	}

	/**
	 * This node is a proc node, not a data cache node.
	 */
	public boolean hasDataCacheProc()
	{
		return false;
	}

	/**
	 * This fixed value is what the engine answers for "getBinCount"; the view then uses the
	 * numBars property instead.
	 */
	public int getBinCount()
	{
		return 10;
	}

	/**
	 * Creates and returns the <code>CNKProc</code> for the node
	 *
	 *
	 * @return the <code>CNKProc</code> for the node
	 */
	public CNKProc procCreate()
	{
		CNKProcJavaTransform proc = new CNKProcJavaTransform();
		proc.setExecObject(this);
		return proc;
	}

	/**
	 * Sets up the statistics gathering before the proc runs.
	 */
	public void procSetProperties(CNKProc proc)
	{
		try
		{
			// Failures are only printed, so the proc still runs with whatever state was set before
			// the exception.
			allocateByColumnStatistics();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the gathered column statistics in the node cache.
	 */
	public void procExtractResults(CNKProc proc)
	{
		try
		{
			// This throws a NullPointerException, caught below, if no statistics object was
			// allocated.
			XTProps cache = m_stats.outputColumnStats();

			setNodeCache(BIN_COUNT_CACHE_FILENAME, cache);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Processes one chunk of input data, accumulating chart statistics.
	 * When a box plot is conditioned on group-by columns, the input is
	 * read a second time to collect the quantiles.
	 *
	 *
	 * @param proc the CNKProc instance that is performing the transform.
	 */
	public void execute(CNKProcJavaTransform proc)
	{
		// The error is set but execution continues, and accumulateStats then runs over zero
		// display columns.
		if (m_numDisplayColumns == 0)
		{
			proc.setError("No display columns selected.");
		}
		long start = proc.getChunkInputPosition(0);
		// The status text is updated only on the first chunk of each pass. The original text is
		// captured once, so the second pass does not append to already-changed text.
		if (start == 0)
		{
			String str = null;
			if (m_originalStatus == null)
				m_originalStatus = (String)EngineMessageHandler.sendMessageToApp("getStatusText", new Object[] {});
			if (!m_secondPass)
				str = m_originalStatus + ": Collecting chart info...";
			else
				str = m_originalStatus + ": Collecting quantile info...";
			EngineMessageHandler.sendMessageToApp("setStatusText",
				new Object[] {str});
		}
		accumulateStats(proc);
		long chunk = proc.getChunkInputRows(0);
		long total = proc.getChunkInputTotalRows(0);
		if (m_conditioned && m_boxPlot)
		{
			// if we are done with the phase, and we need to do another one...
			if (start+chunk == total && m_finishCount < 2)
			{
				resetProgressIndicator();
				m_finishCount++;
				if (!m_secondPass)
				{
					proc.setChunkNextInputPosition(0, 0);
					proc.setChunkNextRowsDone(0);
					m_secondPass = true;
					m_lastPercentage = 0;
				}
			}
		}
		else
		{
			// A single pass only needs its progress reset once, when the last row has been read.
			if (start+chunk == total && m_finishCount < 1)
			{
				resetProgressIndicator();
				m_finishCount++;
			}
		}
	}

	/**
	 * Adds the records to the statistics gathering classes.
	 */
	public void accumulateStats(CNKProcJavaTransform proc)
	{
		int inputRows = proc.getChunkInputRows(0);
		double[][] actualByColumns = new double[m_numByColumns][];
		// get the data out of the proc
		for (int i = 0; i < m_numByColumns; i++)
		{
			actualByColumns[i] = proc.getChunkInputColumnData(0, m_byColumns[i]);
		}
		double[][] actualInterestColumns = new double[m_numDisplayColumns][];
		for (int i = 0; i < m_numDisplayColumns; i++)
		{
			actualInterestColumns[i] = proc.getChunkInputColumnData(0, m_interestColumns[i]);
		}
		long curPos = proc.getChunkInputPosition(0);
		// Percent is position divided by the total row count. For example, row 250 of 1000 gives
		// 25. This uses m_totalRowCount, which is read from the metadata.
		int percent = (int)((double)curPos / (double)m_totalRowCount * 100.0);
		// A false return means the user aborted, so the chunk is skipped without updating the
		// statistics.
		if (!updateProgressIndicator(percent))
			return; // if this fails, we are aborting
		// update the statistics collection
		try
		{
			if (m_secondPass)
				m_stats.updateStatisticsSecondPass(actualByColumns, actualInterestColumns, inputRows);
			else
				m_stats.updateStatistics(actualByColumns, actualInterestColumns, inputRows);
		}
		catch (OutOfMemoryError oom)
		{
			// Dropping the references lets the collector reclaim memory. Later chunks or result
			// extraction will then hit a null m_stats.
			actualInterestColumns = null;
			actualByColumns = null;
			m_stats = null;
			System.gc();
			printlnError("Out of memory while trying to accumulate chart statistics.");
		}
	}

	/**
	 * Decides which columns are to be accumulated by the statistics-gathering
	 * object and sets it up.
	 */
	protected void allocateByColumnStatistics() 
		throws Exception
	{
		XTMetaData metaData = getInputMetaData(0);
		XTProps props = getNodeProperties();
		// get the columns to look at from the property bag
		Vector byVec = getDisplayColumns(props, metaData, GROUPBY_ATTRIBUTE_TAG);
		Vector displayVec = getDisplayColumns(props, metaData, DISPLAY_ATTRIBUTE_TAG);
		int numQuantiles = props.getInt(QUANTILE_COUNT_ATTRIBUTE_TAG, 4);
		int quantileKValue = props.getInt(K_VALUE_ATTRIBUTE_TAG, 100);
		// set up the stats-gathering object
		m_numByColumns = byVec.size();
		m_numDisplayColumns = displayVec.size();
		// With no display columns, the method returns early, leaving m_stats and the column
		// ordinals unset.
		if (m_numDisplayColumns == 0)
			return;
		m_totalRowCount = metaData.getNumRows();
		m_stats = new ByColumnStatisticAccumulator(byVec, displayVec, numQuantiles, quantileKValue, metaData);
		m_stats.setBinCount(props.getInt(NUM_BARS_ATTRIBUTE_TAG, NUM_BARS_DEFAULT));
		int size = byVec.size();
		m_byColumns = new int[size];
		for (int i = 0; i < size; i++)
		{
			m_byColumns[i] = metaData.nameToOrdinal((String)byVec.get(i));
		}
		size = byVec.size();
		m_interestColumns = new int[displayVec.size()];
		for (int i = 0; i < displayVec.size(); i++)
		{
			m_interestColumns[i] = metaData.nameToOrdinal((String)displayVec.get(i));
		}
		m_boxPlot = props.getBoolean(m_chartTypes[BOXPLOT_POS], false);
		// A second pass is needed only when there are group-by columns and a box plot is selected.
		m_conditioned = m_numByColumns > 0;
		m_stats.calculateOnlyBinCounts();
		// The pass state is reset here so that a rerun starts again from pass one.
		m_finishCount = 0;
		m_lastPercentage = 0;
		m_secondPass = false;
		m_originalStatus = null;
	}

	/**
	 * Converts the property bag Vector to a list of column name Strings and
	 * removes any string column based on the metadata
	 */
	protected Vector getDisplayColumns(XTProps dialogProps, XTMetaData inputMD, String name)
	{
		Vector cols = dialogProps.getSubProperties(name);
		try
		{
			int numCols = cols.size();
			// The loop walks backwards so that removing an element does not shift the indexes
			// still to be visited.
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
