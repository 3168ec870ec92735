/*
 * Keeps, for each distinct value of a value column, a single output row holding that value once
 * its rows have covered every group-column level named in the membership property. The sort step
 * orders the data by the value column and then by the group column, ascending, with missing values
 * first. This order makes each value's rows contiguous, which drop depends on. drop uses the
 * column ordinals and level map that setEqualityColumns fills, and writes a one-column output
 * whose metadata handleOutput builds. The index, row and unsort phases do nothing.
 */
package com.dorvilix.miner;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class RCDivideEngineNode extends UniqueEngineNode
{
	public static final String VALUE_COLUMN_ATTRIBUTE_TAG       = "valueCol";
	public static final String GROUP_COLUMN_ATTRIBUTE_TAG       = "groupCol";
	public static final String MEMBERSHIP_ATTRIBUTE_TAG         = "membership";

	/**
	 * Maps each membership level to its position, which indexes the allLevs flags in drop.
	 */
	private HashMap            m_levelMap;


	protected  void setEqualityColumns(XTProps props, XTMetaData md)
	{
		String vCol = props.getValue(VALUE_COLUMN_ATTRIBUTE_TAG);
		String gCol = props.getValue(GROUP_COLUMN_ATTRIBUTE_TAG);
		Vector membershipLevels = props.getSubProperties(MEMBERSHIP_ATTRIBUTE_TAG);

		// Slot 0 is the value column and slot 1 is the group column, the order drop and
		// handleOutput rely on.
		int numCols = 2;

		m_equalityColNames = new String[numCols];
		m_equalityColNums = new int[numCols];

		m_equalityColNames[0] = vCol;
		m_equalityColNums[0] = md.nameToOrdinal(m_equalityColNames[0]);
		m_equalityColNames[1] = gCol;
		m_equalityColNums[1] = md.nameToOrdinal(m_equalityColNames[1]);

		m_levelMap = new HashMap(membershipLevels.size());
		for (int i = 0; i < membershipLevels.size(); i++)
		{
			Object lev = membershipLevels.get(i);
			m_levelMap.put(lev, new Integer(i));
		}
	}


	protected boolean handleSort()
		throws Exception
	{
		m_indexedFile = new File(getInputDataCacheFileName(0));
		m_indexedBlobFile = new File(
			getNetworkManager().getInputDataBlobFileName(getNodeID(), 0));
		m_indexedMD = getInputMetaData(0);

		m_sortedFile = createWorkspaceTempFile("sort", "tmp");
		m_sortedBlobFile = createWorkspaceTempFile("sort", "tmp");

		return(fileManipulation(m_indexedFile, m_indexedBlobFile, m_indexedMD,
			m_sortedFile, m_sortedBlobFile, m_indexedMD,
			1));
	}

	protected boolean sort()
		throws Exception
	{
		// Every equality column sorts ascending with missing values on top.
		boolean[] ascend = new boolean[m_equalityColNames.length];
		boolean[] naTop = new boolean[m_equalityColNames.length];
		for (int i = 0; i < naTop.length; i++)
		{
			naTop[i] = true;
			ascend[i] = true;
		}
		return(SortAndShuffle.sort(m_indexedFile, m_sortedFile,
			m_indexedMD, this, getMaxRowsPerBlock(),
			m_equalityColNames, ascend, naTop, true, true));
	}

	protected boolean handleOutput()
		throws Exception
	{
		File outputFile = new File(getOutputDataCacheFileName(0));
		File outputBlobFile = new File(
		getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0));

		Vector valueColumnsVec = new Vector();
		valueColumnsVec.add(m_equalityColNames[0]);
		// The output keeps only the value column.
		XTMetaData outputMD = m_indexedMD.selectiveClone(valueColumnsVec);

		boolean ok = fileManipulation(m_sortedFile, m_sortedBlobFile,
			m_indexedMD, outputFile, outputBlobFile, outputMD,
			4);
		setOutputMetaData(0, outputMD);
		return ok;
	}

	/**
	 * Also returns true for an empty array. With no membership levels, the first row of each value
	 * is output at once.
	 */
	private boolean hasAllLevels(boolean[] levs)
	{
		for (int i = 0; i < levs.length; i++)
		{
			if (!levs[i])
			{
				return false;
			}
		}
		return true;
	}

	private void resetAllLevels(boolean[] levs)
	{
		for (int i = 0; i < levs.length; i++)
		{
			levs[i] = false;
		}
	}

	protected boolean drop(DataCacheRowBuf preBuf, DataInput preStream,
		DataCacheRowBuf newBuf, DataOutput newStream,
		XTMetaData preMD, XTMetaData newMD)
	{
		long numRows = preMD.getNumRows();
		long rowNum = 0;
		// Holds the previous row so a change in the value column can be detected.
		DataCacheRowBuf lastBuf = new DataCacheRowBuf(preMD);
		preMD.getNumColumns();
		String groupCol = preMD.ordinalToName(
			m_equalityColNums[1]);
		Vector factors = preMD.getCategoricalDataFieldLevels(groupCol);
		int membershipCount = m_levelMap.size();
		boolean[] allLevs = new boolean[membershipCount];
		long outputRows = 0;
		boolean levsFound;
		boolean outputRow = false;

		while (rowNum < numRows)
		{
			try
			{
				preBuf.readRow(preStream);
				// A new value starts a new run, so the found levels and the output flag reset.
				if (rowNum > 0 && !preBuf.isSame(lastBuf,
					m_equalityColNums[0]))
				{
					resetAllLevels(allLevs);
					outputRow = false;
				}

				levsFound = hasAllLevels(allLevs);
				if (!levsFound) // we still haven't found all the factor levels.
				{
					// The level number indexes the group column's categorical levels. Names absent
					// from the membership map give -1 and are ignored. For example, with
					// membership [A, B] and rows for value 7 in groups A, A, B, the third row
					// completes the set and one row holding 7 is written.
					int levNum = preBuf.getLevelNum(m_equalityColNums[1]);
					// prevent null pointer on unknown levels
					Integer levelIndex = (Integer)m_levelMap.get(factors.get(levNum));
					int tempIndex = (levelIndex == null) ? -1 : levelIndex.intValue();

					if (tempIndex > -1 && !allLevs[tempIndex])
					{
						allLevs[tempIndex] = true;
						levsFound = hasAllLevels(allLevs);
					}
				}

				// if we did not output the row, but now we have all levels
				if (!outputRow && levsFound)
				{
					// Copies only the value column into output column 0. outputRow stops later
					// rows of the same value from being written again.
					newBuf.copyColumn(0, m_equalityColNums[0], preBuf);
					newBuf.writeRow(newStream);
					outputRow = true;
					outputRows++;
				}
				lastBuf.copyAllColumns(preBuf);
				rowNum++;
			}
			catch (Exception e)
			{
				// Any read or write error ends the scan with false, and the output row count is
				// not set.
				return false;
			}
		}
		newMD.setNumRows(outputRows);
		return true;
	}

	protected boolean handleIndex() {
		return true;
	}

	protected boolean handleRows() {
		return true;
	}

	protected boolean handleUnsort() {
		return true;
	}

}
