/*
 * Reshapes a table from long to wide form: input rows that share the key-column values become one
 * output row, and each combination of group-column levels becomes its own output column holding
 * the value column. UnstackColumnInfo resolves the columns from the node properties and derives
 * output names and sizes, and calculateOutputMetaData turns that into the output schema.
 * executeDataCacheProc optionally sorts the input, streams it once to build the wide rows, then
 * optionally makes a second pass that drops output columns that received no non-missing value.
 */
package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class UnstackEngineNode extends EngineNode
{
	/**
	 * Property keys read from the node properties; the group and key entries are sub-property
	 * lists of column names, while the value, sort and prune entries are single values.
	 */
	public static String GROUP_COLUMNS_ATTRIBUTE_TAG = "groupCols";
	public static String KEY_COLUMNS_ATTRIBUTE_TAG = "keyCols";
	public static String VALUE_COLUMN_ATTRIBUTE_TAG = "valueCol";
	public static String SORT_ATTRIBUTE_TAG = "sortRequired";
	public static String PRUNE_EMPTY_COLUMNS_ATTRIBUTE_TAG = "pruneEmpbyColumns";

	public boolean hasCNKProc()
	{
		return false;
	}

	public boolean hasDataCacheProc()
	{
		return true;
	}

	public boolean hasDynamicOutputs()
	{
		return true;
	}

	/**
	 * Execute the algorithm using the input data cache and write the results to
	 * the output data cache.
	 * 
	 * @return true if computation completed successfully
	 */
	public boolean executeDataCacheProc() throws Exception
	{
		/*
		 * Initialization
		 */
		XTMetaData inputMD = getInputMetaData(0);
		XTProps props = getNodeProperties();
		UnstackColumnInfo info = new UnstackColumnInfo(props, inputMD);
		XTMetaData outputMD = calculateOutputMetaData(info);
		StringBuffer keyWarn = null; 
		for (int i = 0; i < info.m_numKeyColumns; ++i)
		{
			if (info.m_keyOutputColumnsChanged[i])
			{
				// Collects every key column that was renamed into a single warning line, separated
				// by commas, for example "Unstack renamed key columns to resolve name conflicts:
				// a_b -> a_b1".
				if (keyWarn == null) keyWarn = new StringBuffer("Unstack renamed key columns to resolve name conflicts: ");
				else keyWarn.append(", ");
				keyWarn.append(info.m_keyColumnNames.get(i));
				keyWarn.append(" -> ");
				keyWarn.append(info.m_keyOutputColumnNames[i]);
			}
		}
		if (keyWarn != null) 
			printlnWarning(keyWarn.toString());
		// Output layout is the key columns first, then one column per group-level combination.
		int outputColumnCount = info.m_numKeyColumns + info.m_totalGroupOutputColumns;

		File unsortedFile = new File(getInputDataCacheFileName(0));
		File sortedFile = createWorkspaceTempFile("unstack", "tmp");
		// The sorted copy is a temporary file and is removed by the delete after the unstack pass;
		// deleteOnExit also removes it if that point is never reached.
		sortedFile.deleteOnExit();

		// Pruning defaults to on when the property is absent.
		boolean doPrune = props.getBoolean(PRUNE_EMPTY_COLUMNS_ATTRIBUTE_TAG, true);
		boolean[] outputColumnValid = new boolean[outputColumnCount];
		// Key columns are marked non-empty from the start, so pruning only ever removes group
		// output columns.
		for (int i = 0; i < info.m_numKeyColumns; ++i)
			outputColumnValid[i] = true;

		int rowChunkSize = getMaxRowsPerBlock();

		/*
		 * Sort
		 */
		boolean sortRequired = props.getBoolean(SORT_ATTRIBUTE_TAG, true);
		// Sorting by the key columns and then the group columns puts all rows for one key next to
		// each other. The streaming loop below writes an output row whenever the key changes, so
		// unsorted input with a repeated key yields more than one output row for that key.
		if (sortRequired)
		{
			int numSortColumns = info.m_numKeyColumns + info.m_numGroupColumns;
			String[] sortColumnOrder = new String[numSortColumns];
			boolean[] sortAscending = new boolean[numSortColumns];
			boolean[] sortNAatTop = new boolean[numSortColumns];
			boolean alphabetical = false;
			int sortColumnNumber = 0;
			for (int i = 0; i < info.m_numKeyColumns; ++i)
			{
				sortColumnOrder[sortColumnNumber] = (String) info.m_keyColumnNames.get(i);
				sortAscending[sortColumnNumber] = true;
				sortNAatTop[sortColumnNumber] = false;
				sortColumnNumber += 1;
			}
			for (int i = 0; i < info.m_numGroupColumns; ++i)
			{
				sortColumnOrder[sortColumnNumber] = (String) info.m_groupColumnNames.get(i);
				sortAscending[sortColumnNumber] = true;
				sortNAatTop[sortColumnNumber] = false;
				sortColumnNumber += 1;
			}
			boolean success = SortAndShuffle.sort(unsortedFile, sortedFile, inputMD, this, rowChunkSize,
					sortColumnOrder, sortAscending, sortNAatTop, alphabetical, true);
			resetProgressIndicator();
			if (!success)
				return false;
		}
		else
		{
			// Without sorting, the input cache is read directly; the later delete is guarded by
			// sortRequired, so the input file is not removed.
			sortedFile = unsortedFile;
		}

		/*
		 * Do rest of computation
		 */
		DataCacheRowBuf oRowBuf = null;
		DataCacheRowBuf newRowBuf = null;
		DataCacheRowBuf lastRowBuf = null;
		// With pruning on, the first pass writes to a temporary file that the pruning pass then
		// copies into the real output cache; otherwise it writes straight to the output cache.
		String nonPrunedFilename = doPrune ? createWorkspaceTempFile("unstack", "tmp").getAbsolutePath() : getOutputDataCacheFileName(0);
		File nonPrunedFile = new File(nonPrunedFilename);
		FileOutputStream oDataStream = new FileOutputStream(nonPrunedFile);
		BufferedOutputStream oDataBuffer = new BufferedOutputStream(oDataStream);
		DataOutputStream oDataOutputStream = new DataOutputStream(oDataBuffer);
		FileInputStream iDataStream = new FileInputStream(sortedFile);
		BufferedInputStream iDataBuffer = new BufferedInputStream(iDataStream);
		DataInputStream iDataInputStream = new DataInputStream(iDataBuffer);
		newRowBuf = new DataCacheRowBuf(inputMD);
		lastRowBuf = new DataCacheRowBuf(inputMD);
		try
		{
			oRowBuf = new DataCacheRowBuf(outputMD);
		}
		catch (OutOfMemoryError oom)
		{
			// When the sort was skipped, an out-of-memory error while sizing the output row is
			// reported as an Exception about sort order instead of being rethrown.
			if (sortRequired)
				throw oom;
			else
				throw new Exception("data has been sorted incorrectly.");
		}
		// Every cell starts as missing, so a key with no input row for a given level combination
		// leaves that cell NA.
		for (int i = 0; i < outputColumnCount; ++i)
			oRowBuf.setNA(i);
		newRowBuf.readRow(iDataInputStream);
		// lastRowBuf holds the key values of the output row being built; it is seeded with the
		// first input row so that row does not trigger a flush.
		lastRowBuf.copyAllColumns(newRowBuf);
		long outputRowCount = 0;
		long curRow = 0;
		long rowCount = inputMD.getNumRows();
		int tempPercentDone;
		String origText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[] {});
		String str = origText + ": Unstacking rows...";
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { str });
		while (true)
		{
			// A key change means the previous key's row is complete: its keys are copied from
			// lastRowBuf, the row is written and reset to NA, and the new row becomes the current
			// key.
			if (!newRowBuf.isSame(lastRowBuf, info.m_keyColumnNumbers))
			{
				fillInRowBuf(oRowBuf, lastRowBuf, info.m_keyColumnNumbers, info.m_keyOutputColumnNums);
				oRowBuf.writeRow(oDataOutputStream);
				for (int col = 0; col < outputColumnCount; ++col)
					oRowBuf.setNA(col);
				lastRowBuf.copyAllColumns(newRowBuf);
				outputRowCount += 1;
			}

			int outputGroupColumn = 0;
			// Computes a mixed-radix index with the last group column varying fastest, matching
			// the name order built in UnstackColumnInfo. With groups A{x,y} and B{p,q,r}, a row
			// with A=y and B=q gives (0*2+1)*3+1 = 4, which is column "y_q".
			for (int groupVar = 0; groupVar < info.m_numGroupColumns; ++groupVar)
			{
				int numGroupLevels = info.m_numGroupColumnLevels[groupVar];
				int groupColumnNumber = info.m_groupColumnNumbers[groupVar];
				int groupLevel = 0;
				// A missing group value goes to the last level, which is the added "NaN" level
				// when the column has missing values.
				if (newRowBuf.isNA(groupColumnNumber))
					groupLevel = numGroupLevels - 1;
				else
					groupLevel = newRowBuf.getLevelNum(groupColumnNumber);
				// Out-of-range level numbers are clamped into 0..numGroupLevels-1 so the index
				// stays inside the group output columns.
				if (groupLevel < 0)
					groupLevel = 0;
				else if (groupLevel >= numGroupLevels)
					groupLevel = numGroupLevels - 1;
				outputGroupColumn = outputGroupColumn * numGroupLevels + groupLevel;
			}
			outputGroupColumn += info.m_numKeyColumns;
			// If two input rows share a key and a level combination, the later row's value
			// overwrites the earlier one.
			oRowBuf.copyColumn(outputGroupColumn, info.m_valueColumnNumber, newRowBuf);
			if (doPrune && (!outputColumnValid[outputGroupColumn])
					&& (!newRowBuf.isNA(info.m_valueColumnNumber)))
				outputColumnValid[outputGroupColumn] = true;

			// curRow is the index of the row just processed, so the loop stops after the last
			// input row without reading past it.
			if (curRow >= (rowCount - 1))
				break;
			newRowBuf.readRow(iDataInputStream);
			// Progress is capped at 99 until the pass ends; for example, row 50 of 100 reports 49.
			tempPercentDone = (int) ((99.0) * ((double) curRow / rowCount));
			if (!updateProgressIndicator(tempPercentDone))
				return false;
			curRow++;
		}
		// The last key's row is never flushed inside the loop, so it is written here.
		fillInRowBuf(oRowBuf, lastRowBuf, info.m_keyColumnNumbers, info.m_keyOutputColumnNums);
		oRowBuf.writeRow(oDataOutputStream);
		outputRowCount += 1;
		outputMD.setNumRows(outputRowCount);
		setOutputMetaData(0, outputMD);
		oDataOutputStream.close();
		iDataInputStream.close();
		if (sortRequired)
			sortedFile.delete();

		if (!updateProgressIndicator(100))
			return false;

		/*
		 * Do pruning (if necessary)
		 */
		if (doPrune)
		{
			XTMetaData prunedMD = null;
			Vector nonEmptyColumns = new Vector();
			for (int col = 0; col < outputColumnValid.length; ++col)
			{
				if (outputColumnValid[col])
					nonEmptyColumns.add(outputMD.ordinalToName(col));
			}
			// The pruned schema keeps only the columns still flagged as non-empty, and it is
			// looked up by name from the unpruned schema.
			prunedMD = outputMD.selectiveClone(nonEmptyColumns);
			// Maps each pruned column position to its position in the unpruned row, found by
			// column name.
			int[] convertPrunedToNonPruned = new int[nonEmptyColumns.size()];
			for (int col = 0; col < convertPrunedToNonPruned.length; ++col)
			{
				String colName = prunedMD.ordinalToName(col);
				convertPrunedToNonPruned[col] = outputMD.nameToOrdinal(colName);
			}

			String prunedFilename = getOutputDataCacheFileName(0);
			oDataStream = new FileOutputStream(prunedFilename);
			oDataBuffer = new BufferedOutputStream(oDataStream);
			oDataOutputStream = new DataOutputStream(oDataBuffer);
			oRowBuf = new DataCacheRowBuf(prunedMD);
			iDataStream = new FileInputStream(nonPrunedFile);
			iDataBuffer = new BufferedInputStream(iDataStream);
			iDataInputStream = new DataInputStream(iDataBuffer);
			newRowBuf = new DataCacheRowBuf(outputMD);
			newRowBuf.readRow(iDataInputStream);
			curRow = 0;
			resetProgressIndicator();
			EngineMessageHandler.sendMessageToApp("setStatusText",
					new Object[] { origText + ": Pruning empty columns..." });
			while (true)
			{
				// Stops after exactly outputRowCount rows, the number written by the first pass.
				if (curRow >= outputRowCount)
					break;
				for (int col = 0; col < convertPrunedToNonPruned.length; ++col)
					oRowBuf.copyColumn(col, convertPrunedToNonPruned[col], newRowBuf);
				oRowBuf.writeRow(oDataOutputStream);
				newRowBuf.readRow(iDataInputStream);
				curRow++;
				tempPercentDone = (int) ((99.0) * ((double) curRow / rowCount));
				if (!updateProgressIndicator(tempPercentDone))
					return false;
			}
			prunedMD.setNumRows(outputRowCount);
			setOutputMetaData(0, prunedMD);
			oDataOutputStream.close();
			iDataInputStream.close();
			// The intermediate unpruned file is removed once its rows have been copied to the
			// output cache.
			nonPrunedFile.delete();
		}
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { origText });
		return true;
	}

	/**
	 * Resolves the value, group and key columns from the properties against the input metadata. It
	 * also derives the level counts, the names of the group output columns and non-conflicting
	 * names for the key output columns. The constructor throws if any named column is absent or a
	 * group column is not categorical.
	 */
	private static class UnstackColumnInfo
	{
		XTMetaData m_inputMD;

		// Value column
		String m_valueColumnName;
		int m_valueColumnNumber;

		// Group columns
		Vector m_groupColumnNames;
		int m_numGroupColumns;
		int[] m_groupColumnNumbers;

		// Key columns
		Vector m_keyColumnNames;
		int m_numKeyColumns;
		int[] m_keyColumnNumbers;

		// Derived information
		int[] m_numGroupColumnLevels;
		int m_totalGroupOutputColumns;
		String[] m_groupOutputColumnNames;

		String[] m_keyOutputColumnNames;
		/**
		 * True for each key column whose output name had to be suffixed.
		 */
		boolean[] m_keyOutputColumnsChanged;

		/**
		 * Output position of each key column; it is the identity mapping, so key i goes to output
		 * column i.
		 */
		int[] m_keyOutputColumnNums;

		UnstackColumnInfo(XTProps props, XTMetaData inputMD) throws Exception
		{
			m_inputMD = inputMD;

			// Value column
			m_valueColumnName = props.getValue(VALUE_COLUMN_ATTRIBUTE_TAG);
			m_valueColumnNumber = m_inputMD.nameToOrdinal(m_valueColumnName);
			if (m_valueColumnNumber < 0)
				throw new Exception("no such value column: " + m_valueColumnName);

			// Group columns
			m_groupColumnNames = props.getSubProperties(GROUP_COLUMNS_ATTRIBUTE_TAG);
			m_numGroupColumns = m_groupColumnNames.size();
			m_groupColumnNumbers = new int[m_numGroupColumns];
			for (int i = 0; i < m_numGroupColumns; ++i)
			{
				String colName = (String) m_groupColumnNames.get(i);
				m_groupColumnNumbers[i] = m_inputMD.nameToOrdinal(colName);
				if (m_groupColumnNumbers[i] < 0)
					throw new Exception("no such group column: " + colName);
				if (!inputMD.isCategoricalColumn(m_groupColumnNumbers[i]))
					throw new Exception("non-categorical group column: " + colName);
			}

			// Key columns
			m_keyColumnNames = props.getSubProperties(KEY_COLUMNS_ATTRIBUTE_TAG);
			m_numKeyColumns = m_keyColumnNames.size();
			m_keyColumnNumbers = new int[m_numKeyColumns];
			for (int i = 0; i < m_numKeyColumns; ++i)
			{
				String colName = (String) m_keyColumnNames.get(i);
				m_keyColumnNumbers[i] = m_inputMD.nameToOrdinal(colName);
				if (m_keyColumnNumbers[i] < 0)
					throw new Exception("no such key column: " + colName);
			}

			// Derived information
			m_numGroupColumnLevels = new int[m_numGroupColumns];
			m_totalGroupOutputColumns = 1;
			Vector[] groupLevels = new Vector[m_numGroupColumns];
			for (int groupCol = 0; groupCol < m_numGroupColumns; ++groupCol)
			{
				String colName = (String) m_groupColumnNames.get(groupCol);
				groupLevels[groupCol] = inputMD.getCategoricalDataFieldLevels(colName);
				// A column with missing values gets an extra trailing "NaN" level, which missing
				// group values are mapped to.
				if (inputMD.getColumnMissingCount(colName) > 0)
					groupLevels[groupCol].add("NaN");
				m_numGroupColumnLevels[groupCol] = groupLevels[groupCol].size();
				// The output column count is the product of the level counts; for example, 2 and 3
				// levels give 6 columns.
				m_totalGroupOutputColumns *= m_numGroupColumnLevels[groupCol];
			}
			int[] indices = new int[m_numGroupColumns];
			m_groupOutputColumnNames = new String[m_totalGroupOutputColumns];
			// Builds the names by stepping an odometer over the level indices with the last group
			// column fastest. With A{x,y} and B{p,q,r}, this gives x_p, x_q, x_r, y_p, y_q, y_r.
			for (int newCol = 0; newCol < m_totalGroupOutputColumns; ++newCol)
			{
				String newColumnName = "";
				for (int col = 0; col < m_numGroupColumns; ++col)
				{
					if (col != 0)
						newColumnName += "_";
					newColumnName += (String) groupLevels[col].get(indices[col]);
				}
				m_groupOutputColumnNames[newCol] = newColumnName;
				for (int col = m_numGroupColumns - 1; col >= 0; --col)
				{
					indices[col] += 1;
					if (indices[col] < m_numGroupColumnLevels[col])
						break;
					indices[col] = 0;
				}
			}
			// With no group columns there is one output column, whose empty joined name is
			// replaced by "df.2".
			if ((m_totalGroupOutputColumns == 1) && (m_numGroupColumns < 1))
				m_groupOutputColumnNames[0] = "df.2";

			// Avoid duplication of output column names
			m_keyOutputColumnNames = new String[m_numKeyColumns];
			m_keyOutputColumnsChanged = new boolean[m_numKeyColumns];
			// suffixInt is shared across all key columns. If key "x_p" clashes it becomes "x_p1",
			// and a later clashing key gets suffix 2 or higher.
			int suffixInt = 1;
			for (int keyCol = 0; keyCol < m_numKeyColumns; ++keyCol)
			{
				String keyColName = (String) m_keyColumnNames.get(keyCol);
				String testName = keyColName;
				// Keeps appending suffixes until the name matches neither a group output name nor
				// an already chosen key output name.
				while (true)
				{
					boolean dup = false;
					for (int newCol = 0; newCol < m_totalGroupOutputColumns; ++newCol)
					{
						if (testName.equals(m_groupOutputColumnNames[newCol]))
						{
							dup = true;
							break;
						}
					}
					for (int newCol = 0; newCol < keyCol; ++newCol)
					{
						if (testName.equals(m_keyOutputColumnNames[newCol]))
						{
							dup = true;
							break;
						}
					}
					if (!dup)
						break;
					m_keyOutputColumnsChanged[keyCol] = true;
					testName = keyColName + (suffixInt++);
				}
				m_keyOutputColumnNames[keyCol] = testName;
			}

			// Column renamings
			m_keyOutputColumnNums = new int[m_numKeyColumns];
			for (int keyCol = 0; keyCol < m_numKeyColumns; ++keyCol)
				m_keyOutputColumnNums[keyCol] = keyCol;
		}
	}

	/**
	 * Copies each key value of the finished row from lastRowBuf into its output position;
	 * inputKeys and outputKeys are read in parallel and must have the same length.
	 */
	private void fillInRowBuf(DataCacheRowBuf oRowBuf, DataCacheRowBuf lastRowBuf, int[] inputKeys,
			int[] outputKeys)
	{
		for (int i = 0; i < inputKeys.length; ++i)
		{
			int iColNum = inputKeys[i];
			int oColNum = outputKeys[i];
			oRowBuf.copyColumn(oColNum, iColNum, lastRowBuf);
		}
	}

	/**
	 * Any exception while resolving the columns is swallowed, and the base class's metadata is
	 * returned instead.
	 */
	public XTMetaData calculateOutputMetaData(int outputNum)
	{
		try
		{
			XTMetaData inputMD = getInputMetaData(0);
			XTProps props = getNodeProperties();
			UnstackColumnInfo info = new UnstackColumnInfo(props, inputMD);
			return calculateOutputMetaData(info);
		}
		catch (Exception e)
		{
			// ignore
		}
		catch (OutOfMemoryError oome)
		{
			oome.printStackTrace();
		}
		return super.calculateOutputMetaData(outputNum);
	}

	/**
	 * Key columns are copied under their possibly renamed output names, and categorical levels are
	 * looked up by the source name. Each group output column is then a copy of the value column's
	 * field under its combination name.
	 */
	private XTMetaData calculateOutputMetaData(UnstackColumnInfo info) throws Exception
	{
		// Create the output metadata and add columns
		XTMetaData outputMD = new XTMetaData();
		for (int i = 0; i < info.m_numKeyColumns; ++i)
		{
			outputMD.appendCopyDataField(info.m_inputMD, info.m_keyColumnNumbers[i],
					info.m_keyOutputColumnNames[i]);
			if (info.m_inputMD.isCategoricalColumn(info.m_keyColumnNumbers[i]))
			{
				String sourceKeyName = (String)info.m_keyColumnNames.get(i);
				outputMD.setCategoricalLevels(info.m_keyOutputColumnNames[i],
					info.m_inputMD.getCategoricalDataFieldLevels(sourceKeyName));
			}
		}
		for (int i = 0; i < info.m_totalGroupOutputColumns; ++i)
			outputMD.appendCopyDataField(info.m_inputMD, info.m_valueColumnNumber, info.m_groupOutputColumnNames[i]);

		return outputMD;
	}
}
