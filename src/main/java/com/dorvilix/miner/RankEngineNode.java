/*
 * Gives every row of a sorted table a RANK value, with tied rows sharing the mean of the ranks
 * they cover, then sorts the ranked rows on the .im_index_im. column; getOutputMD and drop keep
 * only RANK. handleRows, handleUnsort and handleOutput each call fileManipulation to carry rows
 * from one file pair to the next, and getModifiedMD, getUnsortedMD and getOutputMD describe each
 * stage's columns. While handleRows runs, the m_secondIndex flag sends index into its tie-aware
 * branch. That branch reads rows from the sorted stream and also seeks back into m_sortedFile to
 * recover each tied row's own index value.
 */
package com.dorvilix.miner;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

public class RankEngineNode extends UniqueEngineNode
{

	public static final String RANK_COL_NAME = "RANK";

	@Override
	public boolean
	hasCNKProc()
	{
		return false;
	}

	@Override
	public boolean
	hasDataCacheProc()
	{
		return true;
	}

	/**
	 * True only while handleRows runs its fileManipulation call; it switches the index column
	 * name, the start value and index itself from the inherited index pass to the ranking pass.
	 */
	private boolean m_secondIndex = false;

	@Override
	protected String getIndexColNameForAddingIndex()
	{
		return m_secondIndex ? RANK_COL_NAME : ".im_index_im.";
	}

	@Override
	protected double getIndexStartVal()
	{ //since we do a 2 pass back to back pass of sortedfile to modified file
		// Ranks count from 1, while the plain index pass counts from 0.
		return m_secondIndex ? 1.0 : 0.0;
	}

	@Override
	protected boolean
	handleRows()
	throws Exception
	{
		// Both outputs of the ranking pass are new workspace temp files, and handleUnsort later
		// reads them as its input.
		m_modifiedFile = createWorkspaceTempFile("mod", "tmp");
		m_modifiedBlobFile = createWorkspaceTempFile("mod", "tmp");
		//crank an index and deal with ties in 2 passes
		m_secondIndex = true;
		// The flag is set before this call and cleared after it, because index and the two getters
		// above read it while fileManipulation runs.
		boolean ok =
		fileManipulation(m_sortedFile, m_sortedBlobFile, getSortedMD(), m_modifiedFile, m_modifiedBlobFile, getModifiedMD(), 0);
		m_secondIndex = false;

		return ok;
	}

	/**
	 * Rows count as the same when their column counts match and every column except indexCol
	 * matches, so rows that differ only in their per-row index value fall into one tie group.
	 */
	protected boolean
	isRowSame(DataCacheRowBuf buf1, DataCacheRowBuf buf2, int indexCol)
	{
		int ncol = buf1.getNumColumns();
		if(ncol != buf2.getNumColumns())
		{
			return false;
		}
		for(int i = 0; i < ncol; ++i)
		{
			if(i != indexCol)
			{
				if(!buf1.isSame(buf2, i))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Writes numRows rows for one tie group, all with tied_rank. outBuf is filled from inBuf once:
	 * the rank goes at rankColNum, and each later output column is copied from the input position
	 * one lower. Then each group row is read back as raw fixed-size bytes from streamForIndices,
	 * starting at (curRowNum - numRows) * numBytes, and only its index column is copied, so each
	 * output row keeps its own index value. With numRows 3 and curRowNum 10, rows 7, 8 and 9 are
	 * read again.
	 */
	protected void
	output(	DataCacheRowBuf inBuf, DataCacheRowBuf outBuf, DataOutput outStream, int numColumns, int rankColNum, double tied_rank,
			double numRows, RandomAccessFile streamForIndices, long curRowNum, int indexColNum)
	{
		int rDec = 0;
		for(int i = 0; i < numColumns; ++i)
		{
			if(i == rankColNum)
			{
				outBuf.setDouble(rankColNum, tied_rank);
				rDec = 1;
			}
			else
			{
				outBuf.copyColumn(i, i - rDec, inBuf);
			}
		}
		int numBytes = inBuf.getBytesPerRow();
		byte[] data = inBuf.getDataBytes();
		long byteLocation = (curRowNum - (long) numRows) * numBytes;
		for(int r = 0; r < numRows; ++r)
		{
			try
			{
				streamForIndices.seek(byteLocation);
				streamForIndices.read(data);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Loading the bytes replaces the row held in inBuf, which is why index refills lastBuf
			// only after output returns.
			inBuf.setData(data, 0);
			outBuf.copyColumn(indexColNum, indexColNum, inBuf);
			outBuf.writeRow(outStream);
			byteLocation += numBytes;
		}
	}

	/**
	 * Outside the ranking pass this uses the inherited index. Otherwise it reads numRows rows and
	 * keeps the previous row in lastBuf. A row that matches lastBuf extends the tie group, and a
	 * row that differs closes the group and writes it through output. index holds the rank of the
	 * group's first row and moves on by the group size.
	 */
	@Override
	protected boolean
	index(DataCacheRowBuf preBuf, DataInput preStream, DataCacheRowBuf newBuf, DataOutput newStream, XTMetaData preMD, XTMetaData newMD)
	{
		if(!m_secondIndex)
		{
			return super.index(preBuf, preStream, newBuf, newStream, preMD, newMD);
		}

		RandomAccessFile streamForIndices = null;
		boolean ok = false;

		try
		{
			// maximum index = total number of rows.
			int rankColNum = newMD.nameToOrdinal(RANK_COL_NAME);
			int indexColNum = newMD.nameToOrdinal(".im_index_im.");

			int numColumns = newMD.getNumColumns();
			long numRows = preMD.getNumRows();

			streamForIndices = new RandomAccessFile(m_sortedFile, "r");

			// tied_index: what index number do I put on the current tied group
			DataCacheRowBuf lastBuf = new DataCacheRowBuf(preMD);
			long numEqual = 0; // used to count the number of times two elements are tied
			long curRowNum = 0;
			double index = getIndexStartVal();
			while(curRowNum < numRows)
			{
				try
				{
					preBuf.readRow(preStream);

					double tied_index;
					if(curRowNum != 0)
					{
						boolean sameRow = isRowSame(preBuf, lastBuf, indexColNum);
						if(sameRow)
						{
							numEqual++;
						}
						else
						{
							tied_index = index;
							// if numEqual is != 0 then we need to set the rank for all the previous columns
							if(numEqual != 0)
							{
								// gets the tied rank
								tied_index = ((2 * index + numEqual) / 2.0);
								index = index + numEqual + 1;
							}
							else
							{
								index = index + 1;
							}
							// numEqual + 1 is the group size. curRowNum still points at the row
							// that broke the group, so output reads back the rows just before it.
							output(lastBuf, newBuf, newStream, numColumns, rankColNum, tied_index, numEqual + 1, streamForIndices, curRowNum, indexColNum);
							numEqual = 0; // Reset numEqual
						}
					}

					// This copy has to follow output, because output uses lastBuf as its read
					// buffer.
					lastBuf.copyAllColumns(preBuf);
					curRowNum++;

				}
				catch (Exception e)
				{
					// A failed read or write stops the stage
					e.printStackTrace();
					return false;
				}
			}

			// Now output for the end of file
			double tied_index = index;
			if(numEqual != 0)
			{
				// gets the tied rank
				tied_index = ((2 * index + numEqual) / 2.0);
				index = index + numEqual;
			}
			else
			{
				index = index + 1;
			}

			output(lastBuf, newBuf, newStream, numColumns, rankColNum, tied_index, numEqual + 1, streamForIndices, curRowNum, indexColNum);
			ok = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Something wacko is going on
			return false;
		}
		finally
		{
			// The random-access reader is closed on every exit, including the early false returns,
			// and errors from close are ignored.
			try
			{
				if (streamForIndices != null)
				{
					streamForIndices.close();
				}
			}
			catch (Exception ex) {}
		}
		return ok;
	}

	@Override
	protected boolean
	handleUnsort()
	throws Exception
	{
		m_unsortedFile = createWorkspaceTempFile("unsort", "tmp");
		m_unsortedBlobFile = createWorkspaceTempFile("unsort", "tmp");
		// Carries the ranked rows from the modified pair into new unsort temp files in
		// fileManipulation mode 3.
		return fileManipulation(m_modifiedFile, m_modifiedBlobFile, getModifiedMD(), m_unsortedFile, m_unsortedBlobFile, getUnsortedMD(), 3);
	}

	@Override
	protected boolean
	unsort()
	throws Exception
	{
		// Sorts the modified rows on the .im_index_im. column into m_unsortedFile, in blocks of
		// getMaxRowsPerBlock rows.
		return SortAndShuffle.sort(	m_modifiedFile, m_unsortedFile, m_modifiedMD, this, getMaxRowsPerBlock(), new String[]
		{	".im_index_im."}, new boolean[]
		{	true}, new boolean[]
		{	true}, true, true);
	}

	@Override
	protected boolean
	handleOutput()
	throws Exception
	{
		File outputFile = new File(getOutputDataCacheFileName(0));
		File outputBlobFile =  new File(getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0));
		XTMetaData outputMD = getOutputMD();
		// The output metadata for output 0 is registered before any rows are written to that
		// output's files.
		setOutputMetaData(0, outputMD);
		return fileManipulation(m_unsortedFile, m_unsortedBlobFile, getUnsortedMD(), outputFile, outputBlobFile, outputMD, 4);
	}

	@Override
	protected boolean
	drop(DataCacheRowBuf preBuf,
	     DataInput preStream,
	     DataCacheRowBuf newBuf,
	     DataOutput newStream,
	     XTMetaData preMD,
	     XTMetaData newMD)
	{
		// Copies only the RANK column of each input row into newBuf, so each written row has the
		// single column getOutputMD selects. The first failed read or write returns false.
		long numRows = preMD.getNumRows();
		long rowNum = 0;

		int indexColNum = preMD.nameToOrdinal(RANK_COL_NAME);
		int numColumns = preMD.getNumColumns();

		while(rowNum < numRows)
		{
			try
			{
				preBuf.readRow(preStream);
				int c = 0;

				for (int i = 0; i < numColumns; i++)
				{
					if (i == indexColNum)
					{
						newBuf.copyColumn(c++, i, preBuf);
					}
				}
				newBuf.writeRow(newStream);
				rowNum++;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected XTMetaData
	getModifiedMD()
	{
		// Built once and then reused, so every stage finds RANK, appended as the last field, at
		// the same ordinal.
		if(m_modifiedMD == null)
		{
			//copy this because it has statistics
			//if too slow, just create one if it matches
			m_modifiedMD = (XTMetaData) (getSortedMD().clone());
			m_modifiedMD.appendContinousDataField(RANK_COL_NAME);
		}
		return m_modifiedMD;
	}

	@Override
	protected XTMetaData
	getOutputMD()
	{

		Vector<String> colNames = new Vector<String>();
		colNames.add(RANK_COL_NAME);
		XTMetaData md = getUnsortedMD().selectiveClone(colNames);
		return md;
	}
}
