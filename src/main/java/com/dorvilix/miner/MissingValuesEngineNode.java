/*
 * Replaces missing values column by column as chunks of input rows stream through. Each column's
 * method comes from the node properties: drop the row, use a constant, use the column mean, draw
 * at random from the column's histogram, or carry forward the last non-missing value, optionally
 * tracked per level of a key column. procSetProperties calls allocateVariables to turn the
 * properties and input metadata into per-column arrays, and execute then runs loopToOutput on
 * every chunk. When any column draws from a distribution, a first full pass over the input only
 * accumulates histograms and outputs nothing, then rewinds the input so a second pass can write
 * rows. Carry-forward values and printed warnings persist across chunks, so results depend on
 * chunks arriving in row order.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

public class MissingValuesEngineNode
	extends EngineNode
	implements CNKProcJavaTransformExec
{
	public static final String COLUMNS_ATTRIBUTE_TAG = "columns";
	public static final String METHOD_TYPE_ATTRIBUTE_TAG = "methodType";
	public static final String NANSTR_ATTRIBUTE_TAG = "nanString";
	public static final String KEY_ATTRIBUTE_TAG = "key";
	// tag for treating empty strings as missing values
	public static final String TREAT_EMPTY_STRINGS_AS_MISSINGS_TAG = "emptyStringsAsMissings";

	/**
	 * Indexed by the int constants below, so their values must stay aligned with this array; these
	 * strings are the values read from the methodType property.
	 */
	public static String[] m_methodTypes = { "none", "dropRows",
		"generateFromDistribution", "replaceWithMean", "replaceWithConstant",
		"lastObservation" };
	public static int DO_NOTHING = 0;
	public static int DROP_ROWS = 1;
	public static int REPL_DISTR = 2;
	public static int REPL_MEANS = 3;
	public static int REPL_CONST = 4;
	public static int LAST_OBSRV = 5;
	private Vector m_columnNames = null;
	private String [][] m_newLevels  = null;
	private boolean [] m_isString = null;
	private boolean [] m_isNumeric = null;
	private MinerRandom m_random = null;
	private double [][] m_histogramPercentages = null;
	private double [][] m_histogramBoundaries = null;
	private ByColumnStatisticAccumulator m_bCS = null;
	private long m_totalRowCount;
	private Object [] m_constants = null;  // strings or numbers, uses null to flag
	private double [] m_means = null; // calculate using metadata for REPL_MEANS
	private double [] m_distr = null; // calculate differently with both md & histogram data
	/**
	 * True where a missing value in that column removes the whole row from the output.
	 */
	private boolean [] m_drop = null;
	private int m_numColumns = 0;
	private int m_numStringColumns = 0;
	private boolean m_setHistograms = true;
	/**
	 * Names of the columns replaced from a distribution; a non-zero size is what triggers the
	 * histogram pass.
	 */
	private Vector m_distrColumn = null;
	/*
	 * the last observation carried forward stuff
	 */
	private int [] m_keys = null;
	/**
	 * Per carry-forward column, the last non-missing value recorded for each level code of its key
	 * column, NaN until one is seen. m_keys holds -1 for no carry-forward, the column's own index
	 * for carrying forward without grouping, or the ordinal of the key column.
	 */
	private double [][] m_lastObs = null; 
	private String [][] m_lastObsStr = null; 
	/**
	 * Last non-missing value seen in each column across all chunks so far, used when a column
	 * carries forward without a key.
	 */
	private double[] m_lastNonMissingVal = null;
	private String[] m_lastNonMissingValStr = null;
	private XTMetaData m_metaData = null;
	
	// strategy for string NAs
	private boolean m_treatStringsAsMissings = true;

	public MissingValuesEngineNode()
	{
	}

	public boolean hasCNKProc()
	{
		return true;
	}

	public boolean hasDataCacheProc()
	{
		return false;
	}

	public CNKProc procCreate()
	{
		CNKProcJavaTransform proc = new CNKProcJavaTransform();
		proc.setExecObject( this );
		return proc;
	}

	public void procSetProperties(CNKProc proc)
		throws Exception
	{
		XTMetaData metaData = getInputMetaData(0);
		XTProps props = getNodeProperties();
		// Defaults to false here, replacing the field's initial true. When false, empty strings
		// are not missing, and columns whose metadata count no missing values skip replacement.
		m_treatStringsAsMissings = props.getBoolean(TREAT_EMPTY_STRINGS_AS_MISSINGS_TAG, false);

		allocateVariables(props, metaData);

		// check resultant levels
		int maxLevels = getNetworkManager().getMaxCategoricalLevels();
		// A constant appended as a new categorical level can push a column past the level limit,
		// e.g. with a limit of 100 and 100 existing levels, the appended level makes 101 and setup
		// fails.
		for (int i = 0; i < m_numColumns; i++)
			if (m_newLevels[i] != null && m_newLevels[i].length > maxLevels)
				throw new Exception("can't remove missing values from column " + metaData.ordinalToName(i) + " : would exceed limit of "+maxLevels+" levels");

	}
	/*
	 * Execute the procedure
	*/
	public void execute ( CNKProcJavaTransform proc)
	{
		// Each call handles one input chunk; loopToOutput decides whether the chunk feeds the
		// histogram pass or the output pass.
		loopToOutput ( proc );
	}
	private void allocateVariables(XTProps props, XTMetaData md)
		throws Exception
	{
		// Clearing this lets warnings print again after each new setup.
		m_prevWarnings = null; // reset previous warnings
		m_metaData = md;
		m_columnNames = md.getColumnNames();
		m_numColumns = md.getNumColumns();

		m_constants = new Object[m_numColumns];
		m_means = new double[m_numColumns];
		m_distr = new double[m_numColumns];
		m_drop = new boolean[m_numColumns];
		m_isString = new boolean[m_numColumns];
		m_isNumeric = new boolean[m_numColumns];
		m_keys = new int[m_numColumns];
		m_lastObs = new double[m_numColumns][];
		m_lastObsStr = new String [m_numColumns][];
		m_lastNonMissingVal = new double[m_numColumns];
		m_lastNonMissingValStr = new String[m_numColumns];
		m_newLevels = new String[m_numColumns][];

		// random
		if (props.getValue("randomSeed", "").equals("enterSeed"))
		{
			long seed = Long.parseLong(props.getValue("randomSeedValue"));
			m_random = new MinerRandom(seed);
		}
		else
		{
			m_random = new MinerRandom();
		}

		m_distrColumn = new Vector();
		// Inside the loop, path[1] receives the column name and path[2] the parameter tag.
		String path[] = { COLUMNS_ATTRIBUTE_TAG, "", "" }; // column and parameter

		for (int i = 0; i < m_numColumns; i++)
		{
			// Defaults that mean no replacement for this column.
			m_newLevels [i] = null;
			m_constants[i] = null;
			m_lastNonMissingVal[i] = m_means[i] = m_distr[i] = Double.NaN;
			m_lastNonMissingValStr [i]= CNKProcJavaTransform.getStringNA();
			m_drop[i] =  false;
			m_lastObs[i] = null;
			m_lastObsStr[i] = null;
			m_keys[i] = -1;
			boolean hasMissing = (md.getColumnMissingCount(i) > 0);
			boolean isDate = md.isDateTimeColumn(i);
			boolean isLevel = md.isCategoricalColumn(i);

			path[1] = md.ordinalToName(i);
			m_isString[i] = md.isStringColumn(i);
			m_isNumeric[i] = md.isContinuousColumn (i);
			if ( m_isString[i] )
			{
				++m_numStringColumns;
			}

			path[2] = METHOD_TYPE_ATTRIBUTE_TAG;
			String method = props.getValue( path, m_methodTypes[DO_NOTHING]);
			// handle the case where no missing values for strings or
			// treat NAs like errors flag is OFF.
			if (!m_treatStringsAsMissings && !hasMissing)
			{
				method = m_methodTypes[DO_NOTHING];
			}
			// a column with no values can't be handled by methods that
			// need its values, so this will check for that
			if (md.getColumnRowCount (i) == 0.0  &&
				!method.equals(m_methodTypes[DO_NOTHING]) &&
				!method.equals(m_methodTypes[DROP_ROWS]) &&
				!method.equals(m_methodTypes[REPL_CONST]))
			{
				printlnWarning( MinerApp.getText("MissingValuesEngineNode_msg_all_missing")
					+ md.ordinalToName(i));

				method = m_methodTypes[DO_NOTHING];
			}
			
			//store constant/key for last non-missing
			boolean isLCF = method.equals(m_methodTypes[LAST_OBSRV]);
			if (method.equals(m_methodTypes[DO_NOTHING]))
				continue; // nothing to do
			// String columns (except carry-forward) and every replaceWithConstant column come
			// here. A string column set to a mean or distribution method stores nothing, so it
			// passes through unchanged.
			if ( (m_isString[i] && !isLCF) || 
					method.equals(m_methodTypes[REPL_CONST]) )
			{
				path[2] = NANSTR_ATTRIBUTE_TAG;
				String str = props.getValue(path, "");
				if ( m_isString[i] )
				{
					if ( method.equals(m_methodTypes[REPL_CONST]) )
						m_constants[i] = str;
					else if ( method.equals(m_methodTypes[DROP_ROWS]) )
						m_drop[i] = true;
				}
				else if ( isLevel )
				{
					// For a categorical column the constant is stored as a level code. If
					// nanString is already a level, its index is used; otherwise it is appended,
					// e.g. levels {a, b} with constant c become {a, b, c} and the code is 2.
					Vector existLevels = md.getCategoricalDataFieldLevels(path[1]);
					int index = existLevels.indexOf( str );
					// need to update the level so that the original level strings are
					// unchanged and we use the string for calculation of the constant.
					if (index == -1)
					{
						// this is a new level so need to update the level information
						Object [] array = existLevels.toArray();
						m_newLevels [i] = new String [array.length + 1];
						for (int l = 0; l < array.length; l++)
						{
							m_newLevels [i][l] = (String) array [l];
						}
						m_newLevels [i][array.length] = str;
						index = array.length;
					}
					else
					{
						// we still need to create the levels for the missing value
						// in order to construct the data field because when it is
						// saved it will need the levels for empty values
						m_newLevels [i] = new String [existLevels.size()];
						existLevels.copyInto (m_newLevels[i]);
					}
					m_constants[i] = new Double( (double) index );
				}
				else if ( isDate )
				{
					// The parsed time is divided by 1000*60*60*24 = 86,400,000, turning
					// milliseconds into days.
					double lng = getNetworkManager().getWorksheetPropertiesManager().getDateParser().convertStringToTimeDate( str );
					double dbl = lng / (1000d * 60d * 60d * 24d);
					m_constants[i] = new Double( dbl );
				} 
				else
				{
					// A non-numeric or empty nanString makes new Double throw
					// NumberFormatException, which aborts setup.
					m_constants[i] = new Double( str );
				}
			}
			else if ( method.equals(m_methodTypes[REPL_DISTR]) )
			{
				//store histogram
				m_distr[i] = md.getColumnMean(i);
				// The mean stored in m_distr only marks the column for sampling; the replacement
				// value itself always comes from getDistrVal.
				m_distrColumn.addElement( path[1] );
			}
			else if ( method.equals(m_methodTypes[REPL_MEANS]) )
			{
				m_means[i] = md.getColumnMean(i);
			}
			else if ( isLCF )
			{
				//store key-column
				path [2] = KEY_ATTRIBUTE_TAG;
				String keyColumn = props.getValue ( path, "" );
				// nameToOrdinal gives -1 for an empty or unknown key name.
				m_keys [i] = md.nameToOrdinal ( keyColumn );
				// A key that is not categorical is ignored, and the column carries forward its own
				// last value instead.
				if ( m_keys[i] != -1 && !md.isCategoricalColumn( keyColumn ) )
				{
					printlnWarning( "Key Column (" + keyColumn
						+ ") for column " + path[1]
						+ " will be ignored, because it is not a factor column." );
					m_keys[i] = i;
				} else if ( m_keys[i] != -1 )
				{
					if (m_isString[i])
					{
						// One slot per key level, indexed by the level code read from the key
						// column, each starting as the string NA.
						m_lastObsStr[i] = new String [md.getCategoricalDataFieldLevels(keyColumn).size()];
						for ( int v = 0; v < m_lastObsStr[i].length; v++ )
						{
							m_lastObsStr[i][v] = CNKProcJavaTransform.
								getStringNA();
						}
					}
					else
					{
						m_lastObs[i] = new double [md.getCategoricalDataFieldLevels(keyColumn).size()];
						for ( int v = 0; v < m_lastObs[i].length; v++ )
						{
							m_lastObs[i][v] = Double.NaN;
						}
					}
				} else
				{
					if ( keyColumn.length() > 0 )
					{
						printlnWarning( "Key Column (" + keyColumn
							+ ") for column " + path[1]
							+ " was not found." );
					}
					// With no usable key, the column falls back to ungrouped carry-forward.
					m_keys[i] = i;
				}
			}
			else if ( method.equals(m_methodTypes[DROP_ROWS]) )
			{
				m_drop[i] = true;
			}
		}
		// this part of code is for backward compatibility with
		// properties written by the old dialog.
		Vector oldProperties = props.getSubProperties( "outgoingColumns" );
		String oldType = props.getValue ( "method" );
		// Legacy constants by column kind, in order: numeric, categorical, date, string.
		String [] constants = { props.getValue( "numericConstant", "" ), 
			props.getValue( "categoricalConstant", "" ), props.getValue("dateConstant", ""),
			props.getValue("stringConstant", "") };

		for ( int i = 0; i < m_numColumns; i++ )
		{
			String colName = md.ordinalToName(i);
			int colNum = oldProperties.indexOf( colName );

			if ( colNum > -1 && md.getColumnMissingCount( i ) != 0.0 &&
				!oldType.equals( m_methodTypes[DO_NOTHING] ) )
			{
				if ( m_isString[i] || oldType.equals( m_methodTypes[REPL_CONST] ) )
				{
					if (m_isString[i]) {
						m_constants[i] = constants[3];
					}
					else if ( md.isDateTimeColumn(i) ) {
						double lng = getNetworkManager().getWorksheetPropertiesManager().getDateParser().convertStringToTimeDate( constants[2] );
						double dbl = lng / (1000d * 60d * 60d * 24d);
						m_constants[i] = new Double( dbl );
					}
					else if ( md.isCategoricalColumn(i) ) {
						// The legacy categorical constant is always appended as a new last level,
						// and its code is the old level count.
						Object [] array = md.getCategoricalDataFieldLevels(colName).toArray();
						m_newLevels [i] = new String [array.length + 1];
						for (int l = 0; l < array.length; l++)
						{
							m_newLevels [i][l] = (String) array [l];
						}
						m_newLevels [i][array.length] = constants[1];
						m_constants [i] = new Double( (double) array.length );
					}
					else {
						m_constants [i] = new Double( constants[0] );
					}
				}
				else if ( oldType.equals( m_methodTypes[REPL_DISTR] ) )
				{
					//store histogram
					m_distr[i] = md.getColumnMean(i);
					m_distrColumn.addElement( colName );
				}
				else if ( oldType.equals( m_methodTypes[REPL_MEANS] ) )
				{
					m_means[i] = md.getColumnMean(i);
				}
				else if ( oldType.equals( m_methodTypes[DROP_ROWS] ) )
				{
					m_drop[i] = true;
				}
			}
		}
		// Both loops compare against this to recognise the last chunk.
		m_totalRowCount = md.getNumRows();
		// Arms the histogram pass that the first execute calls perform.
		m_setHistograms = true;

		if (m_distrColumn.size() > 0 )
		{
			try {
				// No by-columns are given, so statistics are gathered over all rows for each
				// distribution column.
				m_bCS = new ByColumnStatisticAccumulator( new Vector(), m_distrColumn,
				4, 
				100, md );
			}
			catch (Exception e)
			{
				// don't expect it to occur
			}

			m_histogramPercentages = new double [m_numColumns][];
			m_histogramBoundaries = new double [m_numColumns][];
			for ( int col = 0; col < m_numColumns; col++ )
			{
				if ( !Double.isNaN( m_distr[col] ) ) {
					// Categorical columns get one bin per level, so a sampled bin index doubles as
					// a level code.
					int binCount = m_bCS.getBinCount();  
					if ( md.isCategoricalColumn( col ) )
						binCount = md.getCategoricalDataFieldLevels((String) m_columnNames.get(col)).size();
					m_histogramPercentages [col] = new double [ binCount ];
					m_histogramBoundaries [col] = new double [ binCount + 1 ];
					double max = md.getColumnMax( col );
					double min = md.getColumnMin( col );
					// Bins are equal-width between the metadata min and max, e.g. min 0, max 10
					// and 4 bins give boundaries 0, 2.5, 5, 7.5, 10; the last boundary is set to
					// max directly.
					double increment = (max - min)/binCount;
					for ( int bin = 0; bin < binCount; bin++ ) {
						if ( bin == 0 ) {
							m_histogramBoundaries [col][bin] = min;
						}
						else {
							m_histogramBoundaries [col][bin] =
								m_histogramBoundaries [col][bin-1] + increment;
						}
					}
					m_histogramBoundaries [col][binCount] = max;
				}
			}
		}
	}

	/*
	 * Accumulates histogram statistics for the distribution columns
	 * before any rows are output.
	*/
	private void loopToGetDistrVals ( CNKProcJavaTransform proc )
		throws Exception
	{
		// start at the input chunk and trace the beginning position.
		long curPos = proc.getChunkInputPosition(0);
		int nRowBlock = proc.getChunkInputRows(0);
		int numNonStringCols = m_distrColumn.size();
		double [][] actualByColumns = new double[0][0];
		double [][] actualInterestColumns = new double [numNonStringCols][];

		int col = 0;
		for ( int i = 0; i < m_numColumns; i++ )
			if ( !Double.isNaN( m_distr[i] ) ) {
				// Filled in column order for each column whose m_distr is not NaN.
				actualInterestColumns [col++] =
					proc.getChunkInputColumnData(0, i);
			}

		// The empty by-column array means no grouping.
		m_bCS.updateStatistics ( actualByColumns, actualInterestColumns, nRowBlock );

		// set the return size to zero so that we don't get any info from this.
		proc.setChunkOutputReleaseRows (0, 0);

		// The histograms are complete only after the chunk ending at the last row. The input is
		// then rewound to row 0, so later execute calls start the output pass.
		if ( curPos + nRowBlock == m_totalRowCount ) {
			m_setHistograms = false;
			proc.setChunkNextInputPosition ( 0, 0 );
			//run the values.
			XTProps histogram = m_bCS.outputColumnStats ();
			// The accumulator is released once its statistics have been read.
			m_bCS = null;
			String [] path = { "" , ByColumnStatisticAccumulator.STATS_ATTRIBUTE_TAG,
				ByColumnStatisticAccumulator.BINS_ATTRIBUTE_TAG,
				"0", ByColumnStatisticAccumulator.LOW_VALUE_ATTRIBUTE_TAG };

			for ( int i = 0; i < m_numColumns; i++ )
				if ( !Double.isNaN( m_distr[i] ) ) {
					path [0] = (String) m_columnNames.get(i);
					// Each bin count is divided by the column's metadata row count and added to
					// the previous bin, giving cumulative fractions, e.g. counts 2, 3, 5 out of 10
					// give 0.2, 0.5, 1.0.
					double total = this.getInputMetaData(0).getColumnRowCount(path [0]);
					int binCount = m_histogramPercentages [i].length;
					for ( int j = 0; j < binCount; j++ ) {
						path[3] = Integer.toString(j);
						path[4] = ByColumnStatisticAccumulator.COUNT_ATTRIBUTE_TAG;
						if ( j == 0 ) {
							m_histogramPercentages [i][j] = histogram.getDouble( path, 0.0 )/total;
						}
						else {
							m_histogramPercentages [i][j] = histogram.getDouble( path, 0.0 )/total
								+ m_histogramPercentages [i][j-1];
						}
					}
				}
			histogram = null;
		}
	}

	/**
	 * Samples by inverse lookup: a uniform draw picks the first bin whose cumulative fraction
	 * reaches it, e.g. 0.35 against 0.2, 0.5, 1.0 gives bin 1. Non-numeric columns return that bin
	 * index as a level code; numeric columns return a second uniform draw within the bin, here 2.5
	 * + u*2.5. Returns NaN when there are no distribution columns or boundaries.
	 */
	private double getDistrVal (int columnNum) {
		if ( m_distrColumn.size() == 0 || m_histogramBoundaries == null )
			return Double.NaN;
		else {
			int binNum = 0;
			double randomPercent = m_random.nextDouble();
			for (; binNum < m_histogramPercentages [columnNum].length; binNum++) {
				if ( m_histogramPercentages [columnNum][binNum] >= randomPercent )
					break;
			}
			if ( !m_isNumeric [columnNum] )
				return (double) binNum;
			else
			{	
				double binMin = m_histogramBoundaries [columnNum][binNum];
				double binRange = (m_histogramBoundaries [columnNum][binNum + 1]
					- binMin);
				return binMin + m_random.nextDouble()*binRange;
			}
		}
	}

	private void loopToOutput ( CNKProcJavaTransform proc )
	{
		// While histograms are still being built, the chunk is consumed by loopToGetDistrVals and
		// nothing is output. A failure there is printed, and the chunk falls through to normal
		// output.
		if ( m_setHistograms && m_distrColumn.size() > 0 )
		{
			try {
				loopToGetDistrVals ( proc );
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		int numrows = proc.getChunkInputRows(0);
		long pos = proc.getChunkInputPosition(0);
		int outputCount = 0;

		// Reused for every row; entries are meaningful only for columns examined in the current
		// row.
		boolean [] isNaN = new boolean [m_numColumns];
		double [][] inputData = new double [m_numColumns][];
		double [][] outputData = new double [m_numColumns][];

		String [][] inputStrData = new String [m_numColumns][];
		String [][] outputStrData = new String [m_numColumns][];

		// copy pointers into local arrays to save vector indirection
		for(int i=0; i<m_numColumns; i++)
		{
			if (m_isString[i])
			{
				inputStrData[i] = proc.getChunkInputColumnStrings(0, i);
				outputStrData[i] = proc.getChunkOutputColumnStrings(0, i);
			}
			else
			{
				inputData[i] = proc.getChunkInputColumnData(0, i);
				outputData[i] = proc.getChunkOutputColumnData(0, i);
			}
		}

		for ( int row = 0; row < numrows; row++ )
		{
			boolean drop = false;
			// Stops at the first column that is both marked for dropping and missing. Later isNaN
			// entries are then stale, but the row is discarded anyway.
			for ( int col = 0; !drop && col < m_numColumns; col++ )
			{
				// Set up boolean array to simplify missing detection.
				if ( m_isString[col] )
				{
					// An empty string counts as missing only when the flag is set.
					isNaN [col] = CNKProcJavaTransform.isStringNA ( inputStrData[col][row] ) || 
						((m_treatStringsAsMissings) && (inputStrData[col][row].length() <= 0));
				} else
				{
					isNaN [col] = Double.isNaN(inputData[col][row]);
				}

				if ( m_drop[col] && isNaN[col] )
				{
					drop = true;
				}
			}
			if ( !drop )
			{
				for ( int col = 0; col < m_numColumns; col++ )
				{
					//put the current value in the output buffer
					if ( m_isString[col] )
					{
						// The input value is copied first and overwritten below if missing;
						// non-missing values update the ungrouped last-value memory.
						outputStrData[col][outputCount] = inputStrData[col][row];
						if ( !isNaN [col] )
						{
							m_lastNonMissingValStr [col] = inputStrData [col][row];
						}
					} else
					{
						outputData[col][outputCount] = inputData[col][row];
						if ( !isNaN [col] )
						{
							m_lastNonMissingVal[col] = inputData[col][row];
						}
					}
					// Replacements are tried in this order, so the first one prepared for the
					// column wins. A missing value with none prepared stays missing.
					if ( isNaN [col] )
					{
						if ( m_constants[col] != null )
						{
							if (m_isString[col])
								outputStrData[col][outputCount] = m_constants[col].toString();
							else
								outputData[col][outputCount] = ((Double) m_constants[col]).doubleValue();
						}
						else if ( !Double.isNaN(m_means[col]) )
						{
							outputData[col][outputCount] = m_means[col];
						}
						else if ( !Double.isNaN(m_distr[col]) )
						{
							outputData[col][outputCount] = getDistrVal(col);
						}
						else if ( m_keys[col] != -1 )
						{
							if (m_isString[col])
								outputStrData[col][outputCount] =  getLastObsStr(col, row, inputData, col);
							else
								outputData[col][outputCount] = getLastObs(col, row, inputData, col);
						}
					}
					else if ( ((m_lastObs[col] != null) || (m_lastObsStr[col] != null)) && m_keys[col] != -1 
							&& !Double.isNaN(inputData[m_keys[col]][row]))
					{
						if (m_isString[col])
							m_lastObsStr[col][ (int) inputData[m_keys[col]][row] ] = inputStrData[col][row];
						else
							m_lastObs[col][ (int) inputData[m_keys[col]][row] ] = inputData[col][row];
					}
				}
				// Only kept rows advance outputCount, so output rows shift up past dropped ones.
				outputCount++;
			}

		}
		// On the last chunk, columns that gained a level for a constant publish their level
		// strings.
		if ((numrows + pos) == m_totalRowCount)
		{
			for (int i = 0; i < m_numColumns; i++)
			{
				if (m_newLevels [i] != null)
					proc.getOutbuf().setColumnLevelStrings (i, m_newLevels [i]);
			}
		}

		// return the number of rows actually returned.
		proc.setChunkOutputReleaseRows(0, outputCount);
	}

	/**
		FUNCTION getLastObs
		Purpose: 
			Return the last non-missing value of the column, taken
			per level of the key column when one is set, or NaN
			if no such value is available.
	*/
	private double getLastObs ( int column, int row, double [][] input, int first )
	{
		// The parameter first is the column the lookup began with; a key chain that leads back to
		// it returns NaN instead of recursing further.
		int keyColumn = m_keys [column];
		double val = Double.NaN;

		if ( keyColumn == column )
		{
			// this means that there is no subgrouping id
			// so we need to reset the missing values to
			// the last non-missing value of the current
			// column
			val = m_lastNonMissingVal [column];
			if ( Double.isNaN(val) ) // then flag that we can't really process this one.
			{
				String colName = (String) m_columnNames.get(column);
				printlnWarning( "Unable to replace leading missing values in " + colName );
			}
			return val;
		}
		else if ( keyColumn != -1 && keyColumn != first )
		{
			// A missing key value is resolved through the key column's own carry-forward setup; if
			// the key column has none, its m_keys entry is -1 and NaN comes back.
			double keyLevel = input [keyColumn][row];
			if ( Double.isNaN( keyLevel ) )
				keyLevel = getLastObs ( keyColumn, row, input, first );

			if ( Double.isNaN( keyLevel ) )
			{
				String colName = (String) m_columnNames.get(column);
				String keyName = (String) m_columnNames.get(keyColumn);
				printlnWarning( MinerApp.getText("MissingValuesEngineNode_msg_noLast1") + colName + MinerApp.getText("MissingValuesEngineNode_msg_missing") + keyName );
				return Double.NaN;
			} 
			else if (Double.isNaN(m_lastObs [column][(int) keyLevel]))
			{
				String colName = (String) m_columnNames.get(column);
				String idLevel =  m_metaData.getCategoricalDataFieldLevel(keyColumn, (int) input [keyColumn][row]);
				printlnWarning( MinerApp.getText("MissingValuesEngineNode_msg_noLast1") + colName + MinerApp.getText("MissingValuesEngineNode_msg_first") + m_metaData.ordinalToName(keyColumn)
					+ "=" + idLevel );
			}
			// E.g. key g with levels {x, y}: after rows (x, 1) and (y, 2), a row (x, NaN) returns
			// m_lastObs[v][0] = 1.
			return m_lastObs [column][(int) keyLevel];
		}
		else
			return Double.NaN;

	}
	/**
		FUNCTION getLastObsStr
		Purpose: 
			Return the last non-missing string of the column, taken
			per level of the key column when one is set, or ""
			if the key level is not available.
	*/
	private String getLastObsStr ( int column, int row, double [][] input, int first )
	{
		// Mirrors getLastObs for string columns. The ungrouped case returns the last non-missing
		// string at once, and the key level is still resolved numerically through getLastObs.
		int keyColumn = m_keys [column];
		String val = "";
		if ( keyColumn == column )
		{
			return m_lastNonMissingValStr [column];
		}
		if ( keyColumn == column )
		{
			val = m_lastNonMissingValStr [column];
			if ( CNKProcJavaTransform.isStringNA( val ) || (m_treatStringsAsMissings && val.length() <= 0) )
			{
				String colName = (String) m_columnNames.get(column);
				printlnWarning(MinerApp.getText("MissingValuesEngineNode_msg_noLast1") + colName);
			}
			return val;
		}
		else if ( keyColumn != -1 && keyColumn != first)
		{
			double keyLevel = input [keyColumn][row];
			if ( Double.isNaN( keyLevel ) )
				keyLevel = getLastObs ( keyColumn, row, input, first );

			if ( Double.isNaN( keyLevel ) )
			{
				String colName = (String) m_columnNames.get(column);
				String keyName = (String) m_columnNames.get(keyColumn);
				printlnWarning( MinerApp.getText("MissingValuesEngineNode_msg_noLast1") + colName + MinerApp.getText("MissingValuesEngineNode_msg_missing") + keyName);
				return "";
			} 
			else if (CNKProcJavaTransform.isStringNA( m_lastObsStr [column][(int) keyLevel] ) || 
					(m_treatStringsAsMissings && m_lastObsStr [column][(int) keyLevel].length() <= 0) )
			{
				String colName = (String) m_columnNames.get(column);
				String idLevel =  m_metaData.getCategoricalDataFieldLevel(keyColumn, (int) input [keyColumn][row]);
				printlnWarning( MinerApp.getText("MissingValuesEngineNode_msg_noLast1") + colName + MinerApp.getText("MissingValuesEngineNode_msg_first") + m_metaData.ordinalToName(keyColumn)
					+ "=" + idLevel );
			}
			// May return the string NA when nothing was recorded for that level.
			return m_lastObsStr [column][(int) keyLevel];
		}
		else
			return "";

	}

	/**
	 * Messages already printed; allocateVariables clears this so each setup can repeat them.
	 */
	private Vector m_prevWarnings = null;

	/**
		Don't keep repeating warning messages.
	**/
	public void printlnWarning(String msg)
	{
		if (m_prevWarnings == null)
		{
			m_prevWarnings = new Vector();
		}
		// Deduplicates by exact text, so a warning naming a column or level prints once per
		// distinct name; null is ignored.
		if ((msg != null) && (!m_prevWarnings.contains(msg)))
		{
			super.printlnWarning(msg);
			m_prevWarnings.add(msg);
		}
	}
}
