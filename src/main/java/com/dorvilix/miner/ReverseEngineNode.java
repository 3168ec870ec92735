package com.dorvilix.miner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ReverseEngineNode extends EngineNode {

	public boolean hasCNKProc() {
		return(false);
	}

	public boolean hasDataCacheProc() {
		return(true);
	}

	public static String REVERSE_COLUMNS_ATTRIBUTE_TAG = "reverseColumns";
	
	protected String[] m_reverseColNames = null;
	protected int[] m_reverseColNums = null;

	/**
	 * Iterate through all named columns for reversing
	 * 
	 * @param props
	 * @param md
	 */
	protected void setReverseColumns(XTProps props, XTMetaData md) {
		// Names in eCols must resolve through nameToOrdinal, or the ordinal stored for that name
		// is whatever the metadata returns.
		Vector eCols = props.getSubProperties(REVERSE_COLUMNS_ATTRIBUTE_TAG);
		int numCols = eCols.size();
		
		//if no columns are selected, then use all columns
		if (eCols.size() == 0) {
			// An empty selection means every column of the input.
			numCols = md.getNumColumns();
			eCols = md.getColumnNames();
		}
		
		m_reverseColNames = new String[numCols];
		m_reverseColNums = new int[numCols];
		for (int i=0;i<numCols;i++) {
			m_reverseColNames[i] = (String)eCols.get(i);
			m_reverseColNums[i] = md.nameToOrdinal(m_reverseColNames[i]);
		}
	}
	
	/**
	 * Copies the rows of the input data cache file to the output data cache
	 * file in reverse order.
	 */
	public boolean executeDataCacheProc() throws Exception {
		// get meta data
		XTMetaData md = getInputMetaData(0);
		XTProps props = getNodeProperties();
		setReverseColumns(props, md);
		
		/* set up datacache row buffers & files */
		long rows = md.getNumRows();
		RandomAccessFile inputFileStream = 
			new RandomAccessFile(getInputDataCacheFileName(0), "r");
		DataCacheRowBuf buf = new DataCacheRowBuf(md);
		RandomAccessFile blobFile = null;
		if (buf.containsBlobs()) {
			// open & check blob file
			String bFile = 
				getNetworkManager().getInputDataBlobFileName(getNodeID(), 0);
			blobFile = new RandomAccessFile(bFile, "r");			
			buf.setReadBlobFile(blobFile);
		}

		// open the file -- creates the file if it doesn't exist
		FileOutputStream oStream = 
			new FileOutputStream(getOutputDataCacheFileName(0));
		BufferedOutputStream oBuffer = new BufferedOutputStream(oStream);
		DataOutputStream outputStream = new DataOutputStream(oBuffer);

		// set up buffer
		DataCacheRowBuf outputBuf = new DataCacheRowBuf(md);
		OutputStream outBlobFile = null;
		if (outputBuf.containsBlobs()) {
			// open & check output blob file
			String bFile =
				getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0);
			outBlobFile = new BufferedOutputStream(
									new FileOutputStream(bFile, false));
			outputBuf.setWriteBlobFile(outBlobFile);
		}

		/* copy the file to the next node, beginning at end */
		int nbytes = buf.getBytesPerRow();
		byte[] idata = new byte[nbytes];
		long or = 0;
		// Rows have a fixed width, so row r starts at r * nbytes. With 3 rows of 40 bytes, reading
		// starts at 80, then 40, then 0.
		long ir = (rows-1) * nbytes;  //set reader to end position
		// With zero rows, ir starts at -nbytes, but the loop never runs, so seek is never called.
		while (or < rows) {
			
			inputFileStream.seek(ir);
			// A single read fills idata with the whole row.
			inputFileStream.read(idata);

			// The row's bytes are copied unchanged, so only the row order changes. The reverse
			// column settings and reverseBuf are not used here.
			outputBuf.setData(idata,0);
			outputBuf.writeRow(outputStream);
			or++;
			ir -= nbytes;
		}
		inputFileStream.close();
		if (blobFile != null) {
			blobFile.close();
		}
		// Flushing before close writes out the buffered tail of the data cache file.
		if (outputStream != null) {
			outputStream.flush();
			outputStream.close();
		}
		if (outBlobFile != null) {
			outBlobFile.flush();
			outBlobFile.close();
		}
		return(true);
	}
}
