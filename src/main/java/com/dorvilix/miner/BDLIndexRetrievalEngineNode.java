package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Engine node that selects rows of input 0 (data) by the values in input 1 (index), in positive,
 * negative or logical mode chosen by the iType property.
 */
public class BDLIndexRetrievalEngineNode extends EngineNode
{
	public boolean hasCNKProc()
	{ 
	  return false; 
	}

	public boolean hasDataCacheProc()
	{
		return true;
	}

	/**
	 * XML tag name used in the nodemeta.xml file for the index operation type.
	 */
	public static String INDEX_TYPE_ATTRIBUTE_TAG = "iType";
	/**
	 * Enumeration value for positive index operation.
	 */
	public static String POS_ATTRIBUTE_TAG = "+";
	/**
	 * Enumeration value for negative index operation.
	 */
	public static String NEG_ATTRIBUTE_TAG = "-";
	/**
	 * Enumeration value for logical index operation.
	 */
	public static String LOG_ATTRIBUTE_TAG = "T";
	protected static final int POSITIVE = 0;
	protected static final int NEGATIVE = 1;
	protected static final int LOGICAL = 2;

	private boolean m_positiveIndex = false;
	private boolean m_negativeIndex = false;
	private boolean m_logicalIndex = false;

	/**
	 * Any iType other than "-" or "T" falls back to positive indexing, so exactly one of the three
	 * flags ends up set; a missing attribute defaults to "+".
	 */
	protected void initVars(XTProps props)
	throws Exception
	{
		String type = props.getValue(INDEX_TYPE_ATTRIBUTE_TAG, POS_ATTRIBUTE_TAG);
		m_positiveIndex = type.equals(POS_ATTRIBUTE_TAG);
		m_negativeIndex = type.equals(NEG_ATTRIBUTE_TAG);
		m_logicalIndex = type.equals(LOG_ATTRIBUTE_TAG);
		if (!m_logicalIndex && !m_negativeIndex)
		{
			m_positiveIndex = true;
		}

	}

	/**
	 * Properties are re-read on every run, so a change to iType takes effect on the next
	 * execution.
	 */
	public boolean executeDataCacheProc()
	throws Exception
	{
		XTProps props = getNodeProperties();
		initVars(props);
		return indexing();
	}

	/**
	 * Input 0 is the data cache and input 1 the index vector; only column 0 of the index is read.
	 * The output keeps the data's column layout, with the row count set afterwards by the chosen
	 * mode.
	 */
	protected boolean indexing()
	throws Exception
	{
		XTMetaData dataMD = getInputMetaData(0);
		XTMetaData indexMD = getInputMetaData(1);
		XTMetaData outputMD = getOutputMD();

    //get data and index length
		long nr = dataMD.getNumRows();
		long ni = indexMD.getNumRows();

    //set up the data input stream and the data row buffer
		DataCacheRowBuf buf = new DataCacheRowBuf(dataMD);
		RandomAccessFile blobFile = null;
		if (buf.containsBlobs())
		{
			blobFile = new RandomAccessFile(getInputDataBlobFile(), "r");
			buf.setReadBlobFile(blobFile);
		}

		//set up the index input stream and the index row buffer
		FileInputStream indStream = new FileInputStream(getIndexFile());
		BufferedInputStream indBuffer = new BufferedInputStream(indStream);
		DataInputStream indInputStream = new DataInputStream(indBuffer);
		DataCacheRowBuf indBuf = new DataCacheRowBuf(indexMD);

		DataCacheRowBuf outputBuf = new DataCacheRowBuf(outputMD);

		//call proper index subroutine
		boolean ok = false;
		if (m_positiveIndex)
		{
			ok = positiveIndexing(buf, indBuf, outputBuf, indInputStream, outputMD, ni, nr);
		}
		else if (m_negativeIndex)
		{
			ok = negativeIndexing(buf, indBuf, outputBuf, indInputStream, outputMD, ni, nr);
		}
		else if (m_logicalIndex)
		{
			ok = logicalIndexing(buf, indBuf, outputBuf, indInputStream, outputMD, ni, nr);
		}

		//close index input stream and input blob file
		indInputStream.close();
		if (blobFile != null)
		{
			blobFile.close();
		}
		return ok;
	}


	//called when doing positive indexing, i.e. x[y] with y > 0
	protected boolean positiveIndexing(DataCacheRowBuf buf, DataCacheRowBuf indBuf,
	DataCacheRowBuf outputBuf, DataInputStream indInputStream, XTMetaData outputMD, long ni, long nr)
	throws Exception
	{
		RandomAccessFile fileStream = new RandomAccessFile(getInputDataFile(), "r");
		DataOutputStream outputStream = setupOutputStream();
		OutputStream outBlobFile = setupOutputBlobStream(outputBuf);
		int bytesPerRow = buf.getBytesPerRow();
		byte[] rowData = new byte[bytesPerRow];
		int nc = outputBuf.getNumColumns();
		long outputRows = 0;

		//for each element in the index vector
		for (long i = 0; i < ni; ++i)
		{
			//read the next index element
			indBuf.readRow(indInputStream);
			// Index values are 1-based and fractional parts are dropped, so 3.7 selects row 2 (the
			// third row) and 0.5 gives -1 and is skipped.
			double rowNum = Math.floor(indBuf.getDouble(0)) - 1.0;
			//if x[y] with y <= 0 don't add row to output
			if (rowNum < 0.0)
			{
				continue;
			}
			//if the index value is out of bounds then output an NA row
			else if (rowNum >= nr)
			{
				for (int c = 0; c < nc; ++c)
				{
					outputBuf.setNA(c);
				}
				outputBuf.writeRow(outputStream);
				++outputRows;
			}
			//else then read row from file and output it
			else
			{
				// Rows are fixed width, so row k starts at k * bytesPerRow; with 40 bytes per row,
				// index 3 seeks to byte 80.
				long seekTo = (long) (rowNum * bytesPerRow);
				fileStream.seek(seekTo);
				fileStream.read(rowData);
				buf.readRow(rowData, 0);
				outputBuf.copyAllColumns(buf);
				outputBuf.writeRow(outputStream);
				++outputRows;
			}
		}

		outputMD.setNumRows(outputRows);
		setOutputMetaData(0, outputMD);
		fileStream.close();
		flushAndClose(outputStream);
		flushAndClose(outBlobFile);
		return true;
	}


	//called when doing negative indexing, i.e. x[y] with y <= 0
	protected boolean negativeIndexing(DataCacheRowBuf buf, DataCacheRowBuf indBuf,
	DataCacheRowBuf outputBuf, DataInputStream indInputStream, XTMetaData outputMD, long ni, long nr)
	throws Exception
	{
		// An empty exclusion list copies the data file and its blob file unchanged and keeps the
		// input metadata, including its row count.
		if (ni == 0)
		{
			getNetworkManager().copyFile(getInputDataFile(), getOutputDataCacheFileName(0));
			getNetworkManager().copyFile(getInputDataBlobFile(), getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0));
			setOutputMetaData(0, outputMD);
			return true;
		}

    DataOutputStream outputStream = setupOutputStream();
		OutputStream outBlobFile = setupOutputBlobStream(outputBuf);
		FileInputStream stream = new FileInputStream(getInputDataFile());
		BufferedInputStream buffer = new BufferedInputStream(stream);
		DataInputStream inputStream = new DataInputStream(buffer);
		long outputRows = 0;
		// Exclusions are matched in one forward pass, so the index must hold distinct row numbers
		// sorted ascending; an out-of-order value is never matched and later exclusions are then
		// lost.
		double nextExclRow = -1.0;
		long i = 0;
		for (long r = 0; r < nr; ++r)
		{
			//get next row to ignore(excluded row) by reading next index element
			if (r == 0)
			{
				indBuf.readRow(indInputStream);
				// Sign is dropped before the 1-based shift, so -3 and 3 both exclude row 2.
				nextExclRow = Math.floor(Math.abs(indBuf.getDouble(0))) - 1.0;
				++i;
			}
			//read row from file, if it is not the next row to ignore, output it
			buf.readRow(inputStream);
			if (r != nextExclRow)
			{
				outputBuf.copyAllColumns(buf);
				outputBuf.writeRow(outputStream);
				++outputRows;
			}
			//if the next row to ignore has been reached then read the next element
			else if ( (r >= nextExclRow) && (i < ni))
			{
				indBuf.readRow(indInputStream);
				nextExclRow = Math.floor(Math.abs(indBuf.getDouble(0))) - 1.0;
				++i;
			}
		}
		outputMD.setNumRows(outputRows);
		setOutputMetaData(0, outputMD);
		inputStream.close();
		flushAndClose(outputStream);
		flushAndClose(outBlobFile);
		return true;
	}

	//called when doing logical indexing, i.e. x[y] with y containing
	//logical (T/F 1/0) values
	protected boolean logicalIndexing(DataCacheRowBuf buf, DataCacheRowBuf indBuf,
	DataCacheRowBuf outputBuf, DataInputStream indInputStream, XTMetaData outputMD, long ni, long nr)
	throws Exception
	{
	  RandomAccessFile fileStream = new RandomAccessFile(getInputDataFile(), "r");
	  long bytesPerRow = buf.getBytesPerRow();
	  long seek = 0;
	  byte[] dataRow = new byte[(int)bytesPerRow];

	  RandomAccessFile indStream = new RandomAccessFile(getIndexFile(), "r");
	  long indBytesPerRow = indBuf.getBytesPerRow();
	  long indSeek = 0;
	  byte[] indRow = new byte[(int)indBytesPerRow];

    DataOutputStream outputStream = setupOutputStream();
    OutputStream outBlobFile = setupOutputBlobStream(outputBuf);
		long outputRows = 0;
		long processedRows = 0;

		// First pass walks data and index in step until the shorter one ends; processedRows
		// records how far both got.
		for (long i = processedRows, r = 0; (r < nr) && (i < ni); ++r, ++i)
		{
	    indStream.seek(indSeek);
	    indStream.read(indRow);
			indBuf.readRow(indRow, 0);
			fileStream.seek(seek);
			fileStream.read(dataRow);
			buf.readRow(dataRow, 0);
			++processedRows;
			// Only a value whose floor is exactly 1 selects the row; 0, 2 or NA all skip it.
			boolean getrow = (Math.floor(indBuf.getDouble(0)) == 1.0);
			if (getrow)
			{
	  		outputBuf.copyAllColumns(buf);
				outputBuf.writeRow(outputStream);
				++outputRows;
			}
			indSeek += indBytesPerRow;
			seek += bytesPerRow;
		}
		//index longer than data: selected positions beyond the data give NA rows
		if (processedRows < ni)
		{
			for (int col = 0; col < outputBuf.getNumColumns(); ++col)
			{
				outputBuf.setNA(col);
			}
			// Every further selected index position adds one all-NA row, since there is no data
			// row to copy.
			for (long j = processedRows; j < ni; ++j)
			{
		    indStream.seek(indSeek);
		    indStream.read(indRow);
				indBuf.readRow(indRow, 0);
				boolean getrow = (Math.floor(indBuf.getDouble(0)) == 1.0);
				if (getrow)
				{
					outputBuf.writeRow(outputStream);
					++outputRows;
				}
				indSeek += indBytesPerRow;
			}
		}
		//data longer than index: the index is recycled
		else if (processedRows < nr)
		{
			long cycle = 0;
			for (long r = processedRows; r < nr; ++r, ++cycle)
			{
		    // Recycling restarts the index at position 0 every ni rows; with ni = 2 and nr = 5,
		    // rows 2, 3, 4 use index positions 0, 1, 0.
		    if ((cycle == 0) || ((cycle % ni) == 0))
		    {
					indSeek = 0;
				}
		    indStream.seek(indSeek);
		    indStream.read(indRow);
				indBuf.readRow(indRow, 0);
				fileStream.seek(seek);
				fileStream.read(dataRow);
				buf.readRow(dataRow, 0);
				++processedRows;
				boolean getrow = (Math.floor(indBuf.getDouble(0)) == 1.0);
				if (getrow)
				{
	  			outputBuf.copyAllColumns(buf);
					outputBuf.writeRow(outputStream);
					++outputRows;
				}
				indSeek += indBytesPerRow;
				seek += bytesPerRow;
			}
	  }
	  outputMD.setNumRows(outputRows);
		setOutputMetaData(0, outputMD);
		fileStream.close();
	  indStream.close();
	  flushAndClose(outputStream);
	  flushAndClose(outBlobFile);
    return true;
	}

  //get the input reference data cache file name
	protected String getInputDataFile()
	{
		return getInputDataCacheFileName(0);
	}

  //get the input reference data cache blob file name
	protected String getInputDataBlobFile()
	{
		return getNetworkManager().getInputDataBlobFileName(getNodeID(),0);
	}

	//get the input set data cache file name
	protected String getSetDataFile()
	{
		return getInputDataFile();
	}

  //get the input set data cache blob file name
	protected String getSetDataBlobFile()
	{
		return getInputDataBlobFile();
	}

  //get the index vector data cache file name
	protected String getIndexFile()
	{
		return getInputDataCacheFileName(1);
	}

  //get the output meta data object
	protected XTMetaData getOutputMD()
	throws Exception
	{
		// Cloned so setting the output row count does not change input 0's metadata.
		return (XTMetaData)getInputMetaData(0).clone();
	}

  //set up the output stream for output data cache file
	protected DataOutputStream setupOutputStream()
	throws Exception
  {
    FileOutputStream oStream = new FileOutputStream(getOutputDataCacheFileName(0));
	  BufferedOutputStream oBuffer = new BufferedOutputStream(oStream);
	  return new DataOutputStream(oBuffer);
  }

	/**
	 * Returns null when the output has no blob columns; flushAndClose accepts that null.
	 */
	protected OutputStream setupOutputBlobStream(DataCacheRowBuf outputBuf)
	throws Exception
	{
		OutputStream outBlobFile = null;
		if (outputBuf.containsBlobs())
		{
			String blobFileName = getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0);
			outBlobFile = new BufferedOutputStream(new FileOutputStream(blobFileName, false));
			outputBuf.setWriteBlobFile(outBlobFile);
		}
		return outBlobFile;
	}

  protected void flushAndClose(OutputStream stream)
  throws Exception
  {
		if (stream != null)
		{
			stream.flush();
			stream.close();
		}
  }

}
