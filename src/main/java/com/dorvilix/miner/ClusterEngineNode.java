/*
 * Runs k-means clustering as a data-cache node. executeDataCacheProc turns node properties into
 * settings on a CNKProcKMeans and runs it through the network manager. It can then run a
 * CNKProcKMeansPredict over the training input with the fitted model, and it can also tally
 * per-cluster bin counts for a chart. The fitted model comes back through procExtractResults,
 * which keeps the model text in m_modelString and an XML tree under the "model" node cache.
 * executeDataCacheProc reads that field right after training, so the callback must fill it before
 * executeCNKProc returns. getChartData reads the first output data cache file block by block and
 * stores its counts under BIN_COUNT_CACHE.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcKMeans;
import com.dorvilix.cnkjava.CNKProcKMeansPredict;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Vector;

class ClusterEngineNode extends EngineNode
{
	/**
	 * Node cache key where getChartData stores the per-cluster bin counts, or null when the output
	 * lacks the columns the chart needs.
	 */
	public static String BIN_COUNT_CACHE = "bin.count";
	/**
	 * Property whose sub-properties list the columns to cluster on. The same list feeds the data
	 * dictionary and the chart's independent columns.
	 */
	public static String DISPLAY_COLUMNS_ATTRIBUTE_TAG = "outgoingColumns";
	public static String NUM_CLUSTERS_ATTRIBUTE_TAG = "numClusters";
	public static String MAX_ITERATIONS_ATTRIBUTE_TAG = "maxIterations";
	public static String NUM_CLUSTERS_DEFAULT = "10";
	public static String MAX_ITERATIONS_DEFAULT = "10";
	/**
	 * Accepted values of the initializingCenter property. executeDataCacheProc maps each one to
	 * the matching integer code declared below before handing it to the proc.
	 */
	public static String FIRST_K_DATA_POINTS_ATTRIBUTE_TAG = "FirstKDataPoints";
	public static String SAMPLING_FROM_FIRST_BLOCK_ATTRIBUTE_TAG = "SamplingFromFirstBlock";
	public static String HCLUST_FROM_FIRST_BLOCK_ATTRIBUTE_TAG = "HClustFromFirstBlock";
	public static String SAMPLING_FROM_ENTIRE_SET_ATTRIBUTE_TAG = "SamplingFromEntireDataSet";
	public static String NORMALIZE_INPUT_ATTRIBUTE_TAG = "normalizeInput";
	public static String ROWS_RETAINED_SET_ATTRIBUTE_TAG = "rowsRetainedSet";
	public static String MAX_TIMES_RETAIN_POINTS_ATTRIBUTE_TAG = "maxTimesRetainPoints";
	public static String INITIALIZING_CENTER_ATTRIBUTE_TAG ="initializingCenter";

	public static String MAX_TIMES_RETAIN_POINTS_DEFAULT = "5";
	/**
	 * Accepted values of the scale property. rangeScale maps to code 1 and stDevScale to code 2,
	 * while any other string, noScale included, maps to 0.
	 */
	public static String NO_SCALE_ATTRIBUTE_TAG = "noScale";
	public static String RANGE_SCALE_ATTRIBUTE_TAG = "rangeScale";
	public static String ST_DEV_SCALE_ATTRIBUTE_TAG = "stDevScale";
	public static String SCALE_ATTRIBUTE_TAG = "scale";
	public static String CHART_DISPLAY_ATTRIBUTE_TAG = "chartDisplay";
	public static String TABLE_VIEW_DISPLAY_ATTRIBUTE_TAG = "tableViewDisplay";
	/**
	 * Because this default is false, chart bin counts are only gathered when chartDisplay is set.
	 */
	public static boolean CHART_DISPLAY_DEFAULT = false;
	public static boolean TABLE_VIEW_DISPLAY_DEFAULT = true;

	public static String SCALE_METHOD_DEFAULT = ClusterEngineNode.ST_DEV_SCALE_ATTRIBUTE_TAG;

	/**
	 * Integer codes passed to the k-means proc for the scale and initializingCenter properties.
	 * The two families reuse the same small numbers, so a code has meaning only together with its
	 * property name.
	 */
	public static int NO_SCALE_ATTRIBUTE = 0;
	public static int RANGE_SCALE_ATTRIBUTE = 1;
	public static int ST_DEV_SCALE_ATTRIBUTE = 2;
	public static int FIRST_K_DATA_POINTS_ATTRIBUTE = 0;
	public static int SAMPLING_FROM_FIRST_BLOCK_ATTRIBUTE = 1;
	public static int HCLUST_FROM_FIRST_BLOCK_ATTRIBUTE = 2;
	public static int SAMPLING_FROM_ENTIRE_SET_ATTRIBUTE = 3;

	/**
	 * Proc property that carries the input's actual row count. The 10000 default below is the
	 * fallback for rowsRetainedSet, not for this value.
	 */
	public static final String MAXIMUM_ROWS_ATTRIBUTE_TAG = "max.rows";
	public static final int MAXIMUM_ROWS_DEFAULT = 10000;

	/**
	 * Number of bins per column requested from the chart statistics, read through getBinCount.
	 */
	private int m_binCount = 10;

	public ClusterEngineNode()
	{
		super();
	}

	/**
	 * Answers false, so the node reports no CNKProc of its own; its k-means procs are built and
	 * run inside executeDataCacheProc.
	 */
	public boolean hasCNKProc()
	{
		return false;
	}

	public boolean hasDataCacheProc()
	{
		return true;
	}

	/**
	 * Model text from the latest proc run. procExtractResults sets it, executeDataCacheProc checks
	 * it to decide whether training produced a model, and it is cleared after the prediction run.
	 */
	private String m_modelString = null;

	/**
	 * Extract from the CNKProc the results needed
	 * to pass on to successor node(s).
	 *
	 * @param proc the CNKProc returned by the executeCNKProc function
	 */
	public void procExtractResults(CNKProc proc)
	{
		// A training run yields the model through getModel, while a prediction run carries it in
		// its fitted.model.pmml string property. Either way the text is parsed and cached as the
		// node's "model" tree.
		if (proc instanceof CNKProcKMeans)
		{
			m_modelString = ((CNKProcKMeans)proc).getModel();
			XMLTree modelTree = XMLTree.readFromString(m_modelString);
			setNodeCache("model",modelTree);
		}
		else if (proc instanceof CNKProcKMeansPredict)
		{
			m_modelString = ((CNKProcKMeansPredict)proc).getStringProp("fitted.model.pmml",null);
			XMLTree modelTree = XMLTree.readFromString(m_modelString);
			setNodeCache("model",modelTree);
		}
	}

	/**
	 * Builds the model's data dictionary as text for CNKProcKMeans.setModel: the input metadata,
	 * cut down to the selected columns, with each column marked as an independent field.
	 */
	public String getDataDictionaryAsString() throws Exception
	{
		XTProps props = getNodeProperties();
		XTMetaData md = getInputMetaData(0);
		Vector varNames = props.getSubProperties(ClusterEngineNode.DISPLAY_COLUMNS_ATTRIBUTE_TAG);
		// An empty column selection is rejected before any metadata is cloned.
		if (varNames.size() <= 0)
			throw new Exception("can't create k-means data dictionary: no variable(s)");
		XTMetaData mdModel = md.selectiveClone(varNames);
		for (int i=0; i<varNames.size(); i++)
			mdModel.setDataFieldRole((String)varNames.get(i), "independent");
		return mdModel.writeToString();
	}

	/**
	 * Trains the model and, when output specs exist, scores the training input with it. Returns
	 * false if a proc run fails, training leaves no model text, or chart collection stops early;
	 * otherwise returns the chart outcome or true.
	 */
	public boolean executeDataCacheProc() throws Exception
	{
		// Node properties
		XTProps props = getNodeProperties();
		Vector vars = props.getSubProperties(ClusterEngineNode.DISPLAY_COLUMNS_ATTRIBUTE_TAG);
		if (vars.size() <= 0)
			throw new Exception("can't create k-means clustering: no variable(s)");
		// Unset settings fall back to defaults: 10 clusters, 10 iterations, 10000 for
		// rowsRetainedSet and 5 for maxTimesRetainPoints.
		long numClusters = props.getInt(ClusterEngineNode.NUM_CLUSTERS_ATTRIBUTE_TAG, Integer.parseInt(ClusterEngineNode.NUM_CLUSTERS_DEFAULT));
		boolean ok = true;
		CNKProcKMeans kMeansProc = new CNKProcKMeans();
		kMeansProc.setModel(getDataDictionaryAsString());
		long randomSeed = getRandomSeed();
		kMeansProc.setProp("randomSeed", new Long(randomSeed));
		kMeansProc.setNClusters(numClusters);
		long maxIterations = props.getInt(ClusterEngineNode.MAX_ITERATIONS_ATTRIBUTE_TAG, Integer.parseInt(ClusterEngineNode.MAX_ITERATIONS_DEFAULT));
		kMeansProc.setProp(ClusterEngineNode.MAX_ITERATIONS_ATTRIBUTE_TAG, new Long(maxIterations));
		long rowsRetainedSet = props.getInt( ClusterEngineNode.ROWS_RETAINED_SET_ATTRIBUTE_TAG, ClusterEngineNode.MAXIMUM_ROWS_DEFAULT);
		kMeansProc.setProp(ClusterEngineNode.ROWS_RETAINED_SET_ATTRIBUTE_TAG, new Long(rowsRetainedSet));
		long timesToRetainPoints = props.getInt(ClusterEngineNode.MAX_TIMES_RETAIN_POINTS_ATTRIBUTE_TAG, Integer.parseInt(ClusterEngineNode.MAX_TIMES_RETAIN_POINTS_DEFAULT));
		kMeansProc.setProp(ClusterEngineNode.MAX_TIMES_RETAIN_POINTS_ATTRIBUTE_TAG, new Long(timesToRetainPoints));
		// The scale string is compared against the two scaling tags. With the default stDevScale,
		// scaleStdDev is true and code 2 is sent, while an unknown string such as "none" sends
		// code 0.
		boolean scaleRange = props.getValue(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, ClusterEngineNode.SCALE_METHOD_DEFAULT).equals(ClusterEngineNode.RANGE_SCALE_ATTRIBUTE_TAG);
		boolean scaleStdDev = props.getValue(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, ClusterEngineNode.SCALE_METHOD_DEFAULT).equals(ClusterEngineNode.ST_DEV_SCALE_ATTRIBUTE_TAG);
		if (scaleRange)
			kMeansProc.setProp(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, new Long(ClusterEngineNode.RANGE_SCALE_ATTRIBUTE));
		else if (scaleStdDev)
			kMeansProc.setProp(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, new Long(ClusterEngineNode.ST_DEV_SCALE_ATTRIBUTE));
		else
			kMeansProc.setProp(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, new Long(ClusterEngineNode.NO_SCALE_ATTRIBUTE));
		// When unset, this defaults to SamplingFromFirstBlock, which is code 1. Each recognised
		// tag maps to its own code, so HClustFromFirstBlock sends 2, and any unrecognised string
		// falls back to code 0.
		String initCenters = props.getValue(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, ClusterEngineNode.SAMPLING_FROM_FIRST_BLOCK_ATTRIBUTE_TAG);
		if (initCenters.equals(ClusterEngineNode.FIRST_K_DATA_POINTS_ATTRIBUTE_TAG))
			kMeansProc.setProp(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, new Long(ClusterEngineNode.FIRST_K_DATA_POINTS_ATTRIBUTE));
		else if (initCenters.equals(ClusterEngineNode.SAMPLING_FROM_FIRST_BLOCK_ATTRIBUTE_TAG))
			kMeansProc.setProp(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, new Long(ClusterEngineNode.SAMPLING_FROM_FIRST_BLOCK_ATTRIBUTE));
		else if (initCenters.equals(ClusterEngineNode.HCLUST_FROM_FIRST_BLOCK_ATTRIBUTE_TAG))
			kMeansProc.setProp(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, new Long(ClusterEngineNode.HCLUST_FROM_FIRST_BLOCK_ATTRIBUTE));
		else if (initCenters.equals(ClusterEngineNode.SAMPLING_FROM_ENTIRE_SET_ATTRIBUTE_TAG))
			kMeansProc.setProp(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, new Long(ClusterEngineNode.SAMPLING_FROM_ENTIRE_SET_ATTRIBUTE));
		else
			kMeansProc.setProp(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, new Long(ClusterEngineNode.FIRST_K_DATA_POINTS_ATTRIBUTE));
		// Input
		XTMetaData md = getInputMetaData(0);
		long maxRows = md.getNumRows();
		kMeansProc.setProp(MAXIMUM_ROWS_ATTRIBUTE_TAG, new Long(maxRows));
		// In this mode the same proc runs twice, once for sampling and once for the model. If the
		// first run fails, the proc is deleted and the method returns false.
		if (initCenters.equals(ClusterEngineNode.SAMPLING_FROM_ENTIRE_SET_ATTRIBUTE_TAG))
		{
			// Perform a sampling of the entire data set to pick 'k' initial
			// locations for the cluster centers.
			printlnVerbose("k-means clustering: sampling to initialize centers");
			if (!getNetworkManager().executeCNKProc(getNodeID(), kMeansProc))
			{
				procDelete(kMeansProc);
				return false;
			}
		}
		printlnVerbose("k-means clustering: creating model");
		// The current status text is saved so each phase can append its name to it and the
		// original can be put back at the end.
		String origText = (String)EngineMessageHandler.sendMessageToApp("getStatusText", new Object[]{});
		String str = origText + ": Building model...";
		EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{str});
		ok = getNetworkManager().executeCNKProc(getNodeID(), kMeansProc);
		// The proc is deleted whether or not it succeeded. The model needed later survives in
		// m_modelString, which procExtractResults filled during the run.
		procDelete(kMeansProc);
		if (!ok || m_modelString == null) return false;
		// Now do the prediction, if necessary.
		Vector outputSpecs = getOutputSpecs();
		PredictEngineNode.isConflictingIO(outputSpecs, this);
		if (outputSpecs.size() < 1)
			return ok;
		printlnVerbose("k-means clustering: creating CNKProcKMeansPredict");
		CNKProcKMeansPredict predictProc = new CNKProcKMeansPredict();
		printlnVerbose("k-means clustering: CNKProcKMeansPredict.setModel");
		// The prediction proc is built from the fitted model text and given the outputs the specs
		// describe.
		predictProc.setModel(m_modelString);
		PredictEngineNode.defineOutputsFromSpecs(predictProc, outputSpecs);
		// Execute the prediction
		printlnVerbose("k-means clustering: predicting from training data.");
		str = origText + ": Predicting...";
		EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{str});
		ok = getNetworkManager().executeCNKProc(getNodeID(), predictProc);
		procDelete(predictProc);
		m_modelString = null; // free unused memory
		if (!ok) return false;
		// Chart counts read the output cache the prediction just wrote, so they are gathered only
		// after it succeeds, and only when chartDisplay is true.
		if (props.getBoolean(ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG, ClusterEngineNode.CHART_DISPLAY_DEFAULT))
			ok = getChartData();
		EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{origText});
		return ok;
	}

	/**
	 * Output 0 is described by the cluster output specs. Any other output index gets empty
	 * metadata, or null if creating it throws.
	 */
	public XTMetaData calculateOutputMetaData(int outputNum)
	{
		if (outputNum == 0)
			return PredictEngineNode.calculateOutputMetaDataFromOutputSpecs(getOutputSpecs());
		try
		{
			return new XTMetaData();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public Vector getOutputSpecs()
	{
		XTProps props = getNodeProperties();
		XTMetaData md = getInputMetaData(0);
		try
		{
			Vector outputSpecs = PredictEngineNode.getClusterOutputSpecs(md, props);
			return outputSpecs;
		}
		catch(Exception ex)
		{
			return new Vector();
		}
	}

	public int getBinCount()
	{
		return m_binCount;
	}

	/*
	 * Read the first output cache and collect bin counts of the independent
	 * columns grouped by the cluster membership column.
	 */
	private boolean getChartData() throws Exception
	{
		XTProps props = getNodeProperties();

		// The output must contain both the copied cluster columns and the membership column.
		// Otherwise the chart cache is cleared and true is returned, so a missing chart is a
		// warning rather than a failure.
		if (!props.getBoolean(new String[]{"copyInputColumns","clusterColumns"}, false) || !props.getBoolean(new String[]{"newColumns","clusterMembership"}, false))
		{
			printlnWarning("Cannot compute chart information unless output includes " +
				MinerApp.getText("PredictionPanel_clusterMembership")+" and "+
				MinerApp.getText("PredictionPanel_clusterColumns")+".  \n"+
			"Chart will not be displayed on View.");
			setNodeCache(ClusterEngineNode.BIN_COUNT_CACHE, null);
			return true;
		}

		XTMetaData outputMD = getOutputMetaData(0);
		XTMetaData inputMD = getInputMetaData(0);
		Vector indepCols = props.getSubProperties(ClusterEngineNode.DISPLAY_COLUMNS_ATTRIBUTE_TAG);
		// String columns are dropped from binning. Walking backwards keeps the indices of entries
		// not yet visited stable while items are removed.
		for (int i = indepCols.size()-1; i >= 0; i--)
			if (inputMD.isStringColumn((String)indepCols.get(i)))
				indepCols.remove(i);
		Vector groupBy = new Vector();
		groupBy.add("PREDICT.membership");
		int numQuantiles = 4;
		int kValue = 100;
		boolean twoPass = false;

		// numQuantiles and kValue are handed to the accumulator, but calculateOnlyBinCounts limits
		// it to bin counts, grouped by the predicted membership value.
		ByColumnStatisticAccumulator byColumnStats = new ByColumnStatisticAccumulator(groupBy,indepCols,numQuantiles,kValue,outputMD);
		byColumnStats.setBinCount(getBinCount());
		byColumnStats.calculateOnlyBinCounts();

		// Set up input stream and buffers for reading data blocks
		String filename = getOutputDataCacheFileName(0);
		FileInputStream dataStream = new FileInputStream(filename);
		BufferedInputStream dataBuffer = new BufferedInputStream(dataStream);
		DataInputStream dataInputStream = new DataInputStream(dataBuffer);

		// Each needed column is resolved to its ordinal in the output metadata. A result of -1
		// means the column is absent, which is reported and ends with false.
		int clusterColumnNum = outputMD.nameToOrdinal("PREDICT.membership");
		if (clusterColumnNum == -1)
		{
			printlnError("Prediction column for cluster membership is not found in output.");
			return false;
		}
		int numIndepCols = indepCols.size();
		int [] indepColumnNums = new int[numIndepCols];
		for (int i = 0; i < numIndepCols; i++)
		{
			indepColumnNums[i] = outputMD.nameToOrdinal((String)indepCols.get(i));
			if (indepColumnNums[i] == -1)
			{
				printlnError("Independent column ("+(String)indepCols.get(i)+") was not found in output.");
				return false;
			}
		}
		DataCacheRowBuf rowBuf = new DataCacheRowBuf(outputMD);
		
		long rowCount = outputMD.getNumRows();
		long curRow = 0;
		// Buffers hold one block, sized to the per-block limit or the row count, whichever is
		// smaller. With 25000 rows and a 10000-row limit the loop reads blocks of 10000, 10000 and
		// 5000; with 0 rows it never runs.
		int rowChunk = (int)Math.min(getMaxRowsPerBlock(),rowCount);

		// Column-major buffers: one array of block length per independent column, plus a single
		// array for the cluster ids.
		double [][] actualInterestColumns = new double[numIndepCols][rowChunk];
		double [][] actualByColumns = new double[1][rowChunk];

		String origText = (String)EngineMessageHandler.sendMessageToApp("getStatusText", new Object[]{});
		String str = origText + ": Collecting chart info...";
		EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{str});
		
		while (curRow < rowCount)
		{
			// thisChunk trims the last block to the rows left, and updateStatistics is told how
			// many buffer entries are filled.
			int thisChunk = (int)Math.min(rowChunk, rowCount - curRow);
			for (int row = 0; row < thisChunk; row++)
			{
				rowBuf.readRow(dataInputStream);
				for (int column = 0; column < numIndepCols; column++)
				{
					if (rowBuf.isTimeDate(indepColumnNums[column]))
					{
						// Convert milliseconds to days
						double val = rowBuf.getTimeDate(indepColumnNums[column]);
						// Date values are in milliseconds, so dividing by 86,400,000 gives days;
						// for example, 172,800,000 becomes 2.0.
						actualInterestColumns[column][row] = val/ (double)(24L * 60L * 60L * 1000L);
					}
					else
						actualInterestColumns[column][row] = rowBuf.getDouble(indepColumnNums[column]);
				}
				actualByColumns[0][row] = rowBuf.getDouble(clusterColumnNum);
			}
			byColumnStats.updateStatistics(actualByColumns, actualInterestColumns, thisChunk);
			// Percent counts only the rows done before this block, so 25000 rows in blocks of
			// 10000 report 0, 40 and 80. A false answer from the progress indicator ends
			// collection with false.
			int percent = (int)(curRow / (double)rowCount * 100);
			if (!updateProgressIndicator(percent)) return false;
			curRow += thisChunk;
		}
		EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{origText});
		
		dataInputStream.close();

		if (twoPass)
		{
			// Rewind the stream and do the second pass...
			dataStream = new FileInputStream(filename);
			dataBuffer = new BufferedInputStream(dataStream);
			dataInputStream = new DataInputStream(dataBuffer);

			String newStr = origText + ": Collecting quantile info...";
			EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{newStr});
			
			curRow = 0;
			while (curRow < rowCount)
			{
				for (int row = 0; row < rowChunk; row++)
				{
					rowBuf.readRow(dataInputStream);
					for (int column = 0; column < numIndepCols; column++)
					{
						actualInterestColumns[column][row] = rowBuf.getDouble(indepColumnNums[column]);
					}
					actualByColumns[0][row] = rowBuf.getDouble(clusterColumnNum);
				}
				byColumnStats.updateStatisticsSecondPass(actualByColumns, actualInterestColumns, rowChunk);
				int percent = (int)(curRow / (double)rowCount * 100);
				if (!updateProgressIndicator(percent)) return false;
				curRow += rowChunk;		
			}//while
			EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{origText});
		}
		// The accumulator's per-cluster results are cached under BIN_COUNT_CACHE for later readers
		// of the node cache.
		XTProps binCounts = byColumnStats.outputColumnStats();		
		setNodeCache(ClusterEngineNode.BIN_COUNT_CACHE, binCounts);
		return true;
	}
}//class ClusterEngineNode
