/*
 * Flags each row whose values in the equality columns match those of a neighbouring row once rows
 * are sorted, then keeps all rows, only unflagged rows, or only flagged rows. Node properties are
 * read into the fields before the inherited processing runs. sort orders rows by the equality
 * columns, with the internal index column breaking ties, so equal keys sit together in their
 * original order. manip writes each row with a 0/1 flag in the duplicate column, and drop reads
 * that column to filter rows and strip the index column. getModifiedMD caches the intermediate
 * layout, and getOutputMD derives the final layout from it.
 */
package com.dorvilix.miner;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * The Duplicates Node checks if any (a subset of or the full) groups of 
 * rows have the same values across a selected set of columns. 
 *
 */
public class DuplicatedEngineNode extends UniqueEngineNode
{
	/**
	 * These values are both the flags written to the duplicate column and the positions of the
	 * false and true labels in the factor levels built by getModifiedMD.
	 */
	public static final int TRUE_INT 					= 1;
	public static final int FALSE_INT 					= 0;
	
	public static final String DUP_COL_NAME 				= "DUPLICATED";
	public static final String KEEP_ORIG_ATTRIBUTE_TAG 	= "keepOrigColumns";
	public static final String DUPLICATE_ATTRIBUTE_TAG 	= "duplicateColumn";		
	public static final String FACTOR_ATTRIBUTE_TAG 		= "returnFactor";
	public static final String TRUE_FACTOR_ATTRIBUTE_TAG = "trueFactor";
	public static final String FALSE_FACTOR_ATTRIBUTE_TAG= "falseFactor";
	public static final String INCLUDE_FIRST 			= "includeFirst";
	public static final boolean INCLUDE_FIRST_DEFAULT 	= true;	
	public static final String ADD_STATE_COLUMN 			= "addStateColumn";
	

	public static final String RUN_TYPE 				= "run";
	public static final int RUN_ALL_TYPE 			= 0;
	public static final int RUN_UNIQUE_TYPE 			= 1;
	public static final int RUN_DUPLICATED_TYPE 		= 2;

	/**
	 * drop keeps every row for 0, only unflagged rows for 1, and only flagged rows for any other
	 * value.
	 */
	protected int 			m_runType 					= RUN_ALL_TYPE;
	protected String		m_trueFactor 				= "true";
	protected String		m_falseFactor 				= "false";
	protected boolean		m_returnFactor				= false;
	protected boolean		m_keepOrigColumns 			= true;
	protected String		m_duplicateName				= DUP_COL_NAME;	
	protected boolean		m_outputStateCol 			= true;
	/**
	 * The refresh replaces this with INCLUDE_FIRST_DEFAULT (true) when the property is absent, so
	 * this initial value only holds before the first refresh.
	 */
	protected boolean		m_includeFirstOccurrence 	= false;
	
	public DuplicatedEngineNode(){}
	
	public boolean executeDataCacheProc() throws Exception
	{
		// The fields must match the node properties before the inherited processing uses them to
		// build metadata and rows.
		refreshPropsForCalculateOutputMetaData(getNodeProperties());
		return super.executeDataCacheProc();
		
	}

	protected void refreshPropsForCalculateOutputMetaData(XTProps props)
	{
        m_runType = props.getInt(RUN_TYPE, RUN_ALL_TYPE);
		m_outputStateCol = props.getBoolean(ADD_STATE_COLUMN, true);
		m_includeFirstOccurrence 	= props.getBoolean(INCLUDE_FIRST, INCLUDE_FIRST_DEFAULT);
		m_keepOrigColumns 			= props.getBoolean(KEEP_ORIG_ATTRIBUTE_TAG, true);
		m_duplicateName				= props.getValue(DUPLICATE_ATTRIBUTE_TAG, DUP_COL_NAME);
		m_returnFactor				= props.getBoolean(FACTOR_ATTRIBUTE_TAG, true);
		m_trueFactor				= props.getValue(TRUE_FACTOR_ATTRIBUTE_TAG, "true");
		m_falseFactor				= props.getValue(FALSE_FACTOR_ATTRIBUTE_TAG, "false");
		super.refreshPropsForCalculateOutputMetaData(props);		
		
	}

	/**
	 * The index column is appended as the last sort key, so rows with equal keys keep their input
	 * order and the first occurrence comes first.
	 */
	protected boolean sort() throws Exception
	{
		int 		num 		= m_equalityColNames.length;
		String		sortCols[] 	= new String[num + 1];
		boolean		ascend[]	= new boolean[num + 1];
		boolean		naTop[]		= new boolean[num + 1];
		
		for (int i = 0; i < num; i++)
		{
			sortCols[i] 	= m_equalityColNames[i];
			naTop[i]		= true;
			ascend[i]		= true;			
		}	
		
		sortCols[num] 	= ".im_index_im.";
		naTop[num]		= true;
		ascend[num]		= true;					
		return SortAndShuffle.sort(m_indexedFile, m_sortedFile, m_indexedMD, this, getMaxRowsPerBlock(), sortCols, ascend, naTop, true, true);
	}	
	
	protected boolean manip(DataCacheRowBuf	preBuf,
							DataInput		preStream,
							DataCacheRowBuf	newBuf,
							DataOutput		newStream,
							XTMetaData		preMD,
							XTMetaData		newMD)
	{
		// Each row is written one step late, because with includeFirst its flag depends on whether
		// the next row repeats it; lastRow holds that pending row.
		DataCacheRowBuf	lastRow 		= new DataCacheRowBuf(preMD);
		boolean 		lastIsDup 		= false;
		long			numRows			= preMD.getNumRows();
		long			rowNum			= 0;
		long			rowsOutput		= 0;
		int				numColumns		= preMD.getNumColumns();
		int				dupColNum		= newMD.nameToOrdinal(m_duplicateName);
		int				oldIndexColNum 	= preMD.nameToOrdinal(".im_index_im.");
		int				newIndexColNum 	= newMD.nameToOrdinal(".im_index_im.");

		
		while (rowNum < numRows)
		{
		  try
		  {
			preBuf.readRow(preStream);
			// The first row has no predecessor to compare with. It is saved in lastRow and is
			// written on the next pass, or at once when it is the only row.
			if(rowNum != 0)
			{
				boolean same = preBuf.isSame(lastRow, m_equalityColNums);
				if(m_keepOrigColumns)
				{
					//copy all the columns
					for(int i = 0; i < numColumns; i++)
					{
						newBuf.copyColumn(i, i, lastRow);
					}
				}
				else
				{
					// Without the original columns only the index is carried over, which matches
					// the two-field layout getModifiedMD builds in that case.
					newBuf.copyColumn(newIndexColNum, oldIndexColNum, lastRow);
				}
				// The pending row is flagged if it repeats its predecessor, or, with includeFirst,
				// if its successor repeats it. For keys A,A,A,B the flags are 0,1,1,0, or 1,1,1,0
				// with includeFirst.
				boolean markAsDup = lastIsDup || (m_includeFirstOccurrence && same);
				newBuf.setDouble(dupColNum,(markAsDup) ? 1 : 0);
				newBuf.writeRow(newStream);
				rowsOutput++;
				// The last row has no successor, so it is written straight after the pending row
				// and is flagged only if it repeats that row.
				if(rowNum == numRows - 1)	{	
					if(m_keepOrigColumns)
					{
						//copy all the columns
						for(int i = 0; i < numColumns; i++)
						{
							newBuf.copyColumn(i, i, preBuf);
						}
					}
					else
					{
						newBuf.copyColumn(newIndexColNum, oldIndexColNum, preBuf);
					}
					newBuf.setDouble(dupColNum,(same) ? 1 : 0);
					newBuf.writeRow(newStream);
					rowsOutput++;
				 }
				 // This records whether the current row repeats the row before it, for use when it
				 // is written as the pending row on the next pass.
				 lastIsDup = same;
			 }
			else if(numRows == 1)
			{
				if(m_keepOrigColumns)
				{
					//copy all the columns
					for(int i = 0; i < numColumns; i++)
					{
						newBuf.copyColumn(i, i, preBuf);
					}
				}
				else
				{
					newBuf.copyColumn(newIndexColNum, oldIndexColNum, preBuf);
				}
				// A lone row has nothing to repeat, so it is never flagged.
				newBuf.setDouble(dupColNum, 0);
				newBuf.writeRow(newStream);
				rowsOutput++;
			}
			// The copy comes after the writes so that lastRow still holds the previous row during
			// the comparison.
			lastRow.copyAllColumns(preBuf);
			rowNum++;
		  }//end try
		  catch(Exception e)
		  {
			// A failed read or write stops the stage and the method returns false.
			return false; 
		  }
		}
		// On success every input row is written once, so the count equals numRows, or 0 for empty
		// input.
		newMD.setNumRows(rowsOutput);
		return true;
	}

	protected boolean drop(DataCacheRowBuf	preBuf,
					DataInput		preStream,
				   	DataCacheRowBuf newBuf,
				   	DataOutput		newStream,
				   	XTMetaData		preMD,
				   	XTMetaData		newMD)
	{
		long		numRows 	= preMD.getNumRows();
		int 		indexColNum = preMD.nameToOrdinal(".im_index_im.");
		// This is the flag column that manip writes.
		int 		dupColNum 	= preMD.nameToOrdinal(m_duplicateName);
		int 		numColumns 	= preMD.getNumColumns();
		
		if (m_runType == RUN_ALL_TYPE)
		{
			if (!copyAll(preBuf, preStream, newBuf, newStream, numRows, numColumns, indexColNum, dupColNum))
				return false;
		}
		else
		{
			// copyAll leaves newMD's row count untouched, while the filtered branch sets it to the
			// number of rows kept.
			long outputRows = duplicateOrUnique(preBuf, preStream, newBuf, newStream, numRows, numColumns, indexColNum, dupColNum, (m_runType == RUN_UNIQUE_TYPE));
			// -1 means a failed read or write, which stops the stage.
			if (outputRows < 0) return false;
			newMD.setNumRows(outputRows);
		}
		
	    return true;
	}

	private long duplicateOrUnique(DataCacheRowBuf	preBuf,
							DataInput		preStream,
							DataCacheRowBuf newBuf,
							DataOutput		newStream,
							long			numRows,
							int				numColumns,
							int				indexColNum,
							int				dupColNum,
							boolean			unique)
	{
		boolean dup			= false;
		long 	rowNum		= 0;
		long	outputRows	= 0;
		while(rowNum < numRows)
		{
	  	 try
	  	 {
			 preBuf.readRow(preStream);
			 // The stored flag is a double, truncated to an int and compared with 1.
			 dup = (((int) preBuf.getDouble(dupColNum)) == TRUE_INT);
			 // The condition keeps a row exactly when its flag differs from the unique setting.
			 if ((unique && !dup) || (!unique && dup))
			 {
			 	copyRow(preBuf, newBuf, newStream, numColumns, indexColNum, dupColNum);	
			 	outputRows++;
			 }
			rowNum++;
		}//end try
		catch(Exception e){return -1;}
		}		
		return outputRows;
	}
	
	private boolean copyAll(DataCacheRowBuf	preBuf,
						 DataInput			preStream,
						 DataCacheRowBuf 	newBuf,
						 DataOutput			newStream,
						 long				numRows,
						 int				numColumns,
						 int				indexColNum,
						 int				dupColNum)
	{
		long 	rowNum	= 0;

		while(rowNum < numRows)
		{
			try
			{
				preBuf.readRow(preStream);
				copyRow(preBuf, newBuf, newStream, numColumns, indexColNum, dupColNum);
				rowNum++;
			}
			catch(Exception e) {	return false;	}
		}		
		return true;
	}
	
	/**
	 * c advances only for kept columns, so output columns stay packed. For columns [k, index,
	 * flag] with the state column off, only k is written, to position 0, matching the fields that
	 * getOutputMD removes.
	 */
	private void copyRow(	DataCacheRowBuf	preBuf,
							DataCacheRowBuf newBuf,
							DataOutput		newStream,
							int				numColumns,
							int				indexColNum,
							int				dupColNum)
	{
		int		c	= 0;
		
		for(int i = 0; i < numColumns; i++)
		{
			if(i == indexColNum) continue;
			if (!m_outputStateCol && (i == dupColNum)) continue;
			newBuf.copyColumn(c++, i, preBuf);
		}
					
		newBuf.writeRow(newStream);
		
	}
			
	/**
	 * The layout is built once and cached, so later property changes do not alter it while
	 * m_modifiedMD stays non-null. On an exception the trace is printed and the cache may be null
	 * or only partly built.
	 */
	protected XTMetaData getModifiedMD()
	{

		if(m_modifiedMD == null)
		{
			try
			{
				if (m_keepOrigColumns)
				{
					m_modifiedMD = (XTMetaData) getSortedMD().clone();
				}
				else
				{
					m_modifiedMD = new XTMetaData();
					m_modifiedMD.appendContinousDataField(".im_index_im.");
				}
				
				if(m_returnFactor)
				{
					// Indexing by FALSE_INT and TRUE_INT makes flag value 0 read as the false
					// label and 1 as the true label.
					String[] tfLevels = new String[2];
					tfLevels[FALSE_INT]		= m_falseFactor;
					tfLevels[TRUE_INT]		= m_trueFactor;
					m_modifiedMD.appendCategoricalDataField(m_duplicateName, tfLevels);
				}
				else
				{
					m_modifiedMD.appendContinousDataField(m_duplicateName);
				}
			}
			catch(Exception e){e.printStackTrace();}
		}	
		return m_modifiedMD;
	}
	
	protected XTMetaData getOutputMD()
	{
		try
		{
			// The cached layout is cloned because drop still needs the index column in it; this
			// method returns null if building the layout fails.
			XTMetaData md = (XTMetaData)getModifiedMD().clone();
			md.removeDataField(".im_index_im.");
			if (!m_outputStateCol) md.removeDataField(m_duplicateName);
			return md;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}		
	

}
