/*
 * Removes duplicate rows from the node's single input data cache, where two rows count as
 * duplicates when they match on the configured equality columns, or on every column if none are
 * configured. executeDataCacheProc runs five stages in order, each through fileManipulation, which
 * reads one binary row file plus its blob file and writes the next pair: append a running index
 * column, sort by the equality columns then the index, keep the first row of each run of equal
 * rows, sort by the index alone to restore input order, then drop the index column into the output
 * file. Stage files and metadata live in instance fields, cleared by initVars; the getXxxMD chain
 * builds each metadata object lazily as a clone of the one before. The finally block deletes the
 * stage files whatever the outcome.
 */
package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class UniqueEngineNode extends EngineNode {

	public UniqueEngineNode() {
		super();
	}


	//********************************************************************
	// Methods and vars to override
	//********************************************************************

	public boolean hasCNKProc() {
		return false;
	}

	public boolean hasDataCacheProc() {
		return true;
	}



	//********************************************************************
	// Static Constants
	//********************************************************************
	public static String EQUALITY_COLUMNS_ATTRIBUTE_TAG = "equalityColumns";
	/**
	 * Name of the double column that getIndexedMD appends to hold each input row's position;
	 * unsort and drop look the column up by this constant.
	 */
	public static final String INDEX_COL_NAME = ".im_index_im.";


	//********************************************************************
	// Variables
	//********************************************************************
	protected XTMetaData m_indexedMD = null;
	/**
	 * Stage metadata, each a clone of the previous stage's; null means not yet built in this run.
	 */
	protected XTMetaData m_sortedMD = null;
	protected XTMetaData m_modifiedMD = null;
	protected XTMetaData m_unsortedMD = null;


	/**
	 * Stage files, set by the handle methods; null until a stage creates them, so the finally
	 * block deletes only the files that exist.
	 */
	protected File m_indexedFile = null;
	protected File m_sortedFile = null;
	protected File m_modifiedFile = null;
	protected File m_unsortedFile = null;

	protected File m_indexedBlobFile = null;
	protected File m_sortedBlobFile = null;
	protected File m_modifiedBlobFile = null;
	protected File m_unsortedBlobFile = null;

	/**
	 * Parallel arrays: equality column names and their ordinals resolved in the input metadata;
	 * manip compares rows on the ordinals.
	 */
	protected String[] m_equalityColNames = null;
	protected int[] m_equalityColNums = null;

	// Functions performed by fileManipulation
	protected static final int INDEX = 0;
	protected static final int SORT = 1;
	protected static final int MANIP = 2;
	protected static final int UNSORT = 3;
	protected static final int DROP = 4;


	protected void setEqualityColumns(XTProps props, XTMetaData md) {
		Vector eCols = props.getSubProperties(EQUALITY_COLUMNS_ATTRIBUTE_TAG);
		int numCols = eCols.size();
		// With no equalityColumns sub-properties, every input column is used, so only rows equal
		// in all columns are removed.
		if (eCols.size() == 0) {
			numCols = md.getNumColumns();
			eCols = md.getColumnNames();
		}
		m_equalityColNames = new String[numCols];
		m_equalityColNums = new int[numCols];

		for (int i=0; i<numCols; i++) {
			m_equalityColNames[i] = (String) eCols.get(i);
			m_equalityColNums[i] = md.nameToOrdinal(m_equalityColNames[i]);
		}
	}

	//********************************************************************
	// calculateOutputMetaDataProc
	//********************************************************************
	protected void refreshPropsForCalculateOutputMetaData(XTProps props) {
	}


	public XTMetaData calculateOutputMetaData(int outputNum) {
		// State is cleared first so the metadata is rebuilt from the current input rather than
		// reused from an earlier run; outputNum is not consulted.
		initVars();
		refreshPropsForCalculateOutputMetaData(getNodeProperties());
		return getOutputMD();
	}




	//********************************************************************
	// executeDataCacheProc
	//********************************************************************
	// Index the input - add a new index column
	// Sort it on the equality column subset
	// Remove duplicates
	// Unsort

	public boolean executeDataCacheProc() throws Exception {
		// Clearing first makes the lazy metadata getters derive everything from the current input.
		initVars();
		XTMetaData md = getInputMD();
		XTProps props = getNodeProperties();
		setEqualityColumns(props, md);
		
		try {
			// The && chain stops at the first stage that returns false, and the method then
			// returns false; a thrown exception is printed and also leads to false.
			if (
				handleIndex() &&
				handleSort() &&
				handleRows() &&
				handleUnsort() &&
				handleOutput()
			) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Only the intermediate files are deleted; the output files in handleOutput are not
			// held in these fields and so remain.
			if (m_indexedFile != null)
				m_indexedFile.delete();
			if (m_sortedFile != null)
				m_sortedFile.delete();
			if (m_unsortedFile != null)
				m_unsortedFile.delete();
			if (m_modifiedFile != null)
				m_modifiedFile.delete();
		
			if (m_indexedBlobFile != null)
				m_indexedBlobFile.delete();
			if (m_sortedBlobFile != null)
				m_sortedBlobFile.delete();
			if (m_unsortedBlobFile != null)
				m_unsortedBlobFile.delete();
			if (m_modifiedBlobFile != null)
				m_modifiedBlobFile.delete();
		}
		return false;
	}

	/**
	 * Nulling the metadata fields forces getIndexedMD and the getters after it to rebuild on next
	 * use.
	 */
	protected void initVars() {
		m_unsortedMD = null;
		m_modifiedMD = null;
		m_sortedMD = null;
		m_indexedMD = null;

		m_unsortedFile = null;
		m_modifiedFile = null;
		m_sortedFile = null;
		m_indexedFile = null;

		m_unsortedBlobFile = null;
		m_modifiedBlobFile = null;
		m_sortedBlobFile = null;
		m_indexedBlobFile = null;

		m_equalityColNames = null;
		m_equalityColNums = null;
	}


	//********************************************************************
	// General functions to manipulate binary files
	//********************************************************************
	protected boolean fileManipulation(File preFile, File preBlobFile, XTMetaData preMD,
		File newFile, File newBlobFile, XTMetaData newMD, int function) throws Exception {

		// Input streams
		FileInputStream iStream = new FileInputStream(preFile);
		// Opens preFile for reading as rows laid out by preMD and newFile for writing as rows laid
		// out by newMD, runs the stage selected by function, then flushes and closes the streams
		// and returns true unless the stage returned false.
		BufferedInputStream iBuffer = new BufferedInputStream(iStream);
		DataInputStream inputStream = new DataInputStream(iBuffer);
		// Rows are read into buf.
		DataCacheRowBuf buf = new DataCacheRowBuf(preMD);
		RandomAccessFile blobFile = null;

		// The input blob file is opened read-only only when preMD's rows contain blobs.
		if (buf.containsBlobs()) {
			blobFile = new RandomAccessFile(preBlobFile,"r");
			buf.setReadBlobFile(blobFile);
		}


		// Output streams
		FileOutputStream oStream = new FileOutputStream(newFile.getAbsolutePath());
		BufferedOutputStream oBuffer = new BufferedOutputStream(oStream);
		DataOutputStream outputStream = new DataOutputStream(oBuffer);
		DataCacheRowBuf outputBuf = new DataCacheRowBuf(newMD);
		OutputStream  outBlobFile = null;

		// The output blob file is truncated, not appended to, and opened only when newMD's rows
		// contain blobs.
		if (outputBuf.containsBlobs()) {
			outBlobFile = new BufferedOutputStream(new FileOutputStream(newBlobFile, false));
			outputBuf.setWriteBlobFile(outBlobFile);
		}


		//Perform the function
		switch(function) {
			// A function code matching no case writes nothing, yet still returns true.
			case UniqueEngineNode.INDEX:
				if(!index(buf,inputStream,outputBuf,outputStream, preMD, newMD))
					return false;
				break;
			case UniqueEngineNode.SORT:
				// SORT and UNSORT hand the work to SortAndShuffle, which writes the target file
				// itself, so this stream is closed and nulled to skip the flush and close below.
				outputStream.close();
				outputStream = null;

				if(!sort())
					return false;
				break;
			case UniqueEngineNode.MANIP:
				if(!manip(buf,inputStream,outputBuf,outputStream, preMD, newMD))
					return false;
				break;
			case UniqueEngineNode.UNSORT:
				outputStream.close();
				outputStream = null;

				if(!unsort())
					return false;
				break;
			case UniqueEngineNode.DROP:
				if(!drop(buf,inputStream,outputBuf,outputStream, preMD, newMD))
					return false;
				break;
		}
		inputStream.close();
		if (outputStream != null) {
			outputStream.flush();
			outputStream.close();
		}
		if (outBlobFile != null) {
			outBlobFile.flush();
			outBlobFile.close();
		}
		return true;

	}

	//********************************************************************
	// Index
	//********************************************************************
	protected boolean handleIndex() throws Exception {
		// Get the input
		String inputDCF = getInputDataCacheFileName(0);
		XTMetaData inputMD= getInputMD();

		// Index it
		XTMetaData indexedMD = getIndexedMD();
		// Copying the row count here matters later: the sorted and modified metadata are cloned
		// from this object and inherit the count that manip uses as its loop bound.
		indexedMD.setNumRows(inputMD.getNumRows());
		m_indexedFile = createWorkspaceTempFile("index", "tmp");
		m_indexedBlobFile = createWorkspaceTempFile("index", "tmp");
		return fileManipulation(
			new File(inputDCF),
			new File(getNetworkManager().getInputDataBlobFileName(getNodeID(),0)),
			inputMD,
			m_indexedFile,
			m_indexedBlobFile,
			indexedMD,
			UniqueEngineNode.INDEX
		);
	}


	protected String getIndexColNameForAddingIndex() {
		return INDEX_COL_NAME;
	}

	protected double getIndexStartVal() {
		return 0;
	}

	protected boolean index(DataCacheRowBuf preBuf, DataInput preStream,
		DataCacheRowBuf newBuf, DataOutput newStream, XTMetaData preMD, XTMetaData newMD) {
			
		// newMD has one more column than preMD, the index column at indexColNum.
		int indexColNum = newMD.nameToOrdinal(getIndexColNameForAddingIndex());
		int numColumns = newMD.getNumColumns();

		long numRows = preMD.getNumRows();
		// i advances only when the index column is written, so each row takes exactly one value;
		// with a start of 0 and 3 rows the rows get 0, 1 and 2.
		for (double i = getIndexStartVal(); i < numRows + getIndexStartVal(); ) {

			try {
				preBuf.readRow (preStream);
				int nucNum = 0;
				for (int j = 0; j < numColumns; j++) {
					if (j == indexColNum) {
						newBuf.setDouble(indexColNum, i++);
						nucNum = 1;
					} else {
						// Once the index column is passed, nucNum shifts the source back by one;
						// with the index at new position 0, new columns 1 and 2 take source
						// columns 0 and 1.
						newBuf.copyColumn(j, j-nucNum, preBuf);
					}
				}
				newBuf.writeRow(newStream);
			} catch (Exception e) {
				// A failed read or write stops the stage and the method returns false.
				return false;
			}
		}

		return true;
	}




	//********************************************************************
	// Sort
	//********************************************************************
	protected boolean handleSort() throws Exception {
		m_sortedFile = createWorkspaceTempFile("sort", "tmp");
		m_sortedBlobFile = createWorkspaceTempFile("sort", "tmp");
		return fileManipulation(
			m_indexedFile,
			m_indexedBlobFile,
			getIndexedMD(),
			m_sortedFile,
			m_sortedBlobFile,
			getSortedMD(),
			UniqueEngineNode.SORT
		);
	}



	protected boolean sort() throws Exception {
		// One extra slot per array holds the index column as the final sort key, so within a group
		// of equal rows the earliest input row comes first and manip keeps it.
		String[] sortNames = new String[m_equalityColNames.length+1];
		boolean[] ascend = new boolean[m_equalityColNames.length+1];
		boolean[] naTop = new boolean[m_equalityColNames.length+1];
		// The equality columns get first position, then index, last position

		for (int i=0; i<m_equalityColNames.length; i++) {
			sortNames[i]=m_equalityColNames[i];
			naTop[i]=true;
			ascend[i]=true;
		}
		sortNames[m_equalityColNames.length]=getIndexColNameForAddingIndex();
		ascend[m_equalityColNames.length]=true;
		naTop[m_equalityColNames.length]=true;
		return SortAndShuffle.sort(
			m_indexedFile,
			m_sortedFile,
			m_indexedMD,
			this,
			getMaxRowsPerBlock(),
			sortNames,
			ascend,
			naTop,
			true,
			true);
	}

	//********************************************************************
	// handleRows
	//  - removes rows that repeat the previous row in the equality columns
	//********************************************************************
	protected boolean handleRows() throws Exception {
		m_modifiedFile = createWorkspaceTempFile("mod", "tmp");
		m_modifiedBlobFile = createWorkspaceTempFile("mod", "tmp");
		return fileManipulation(
			m_sortedFile,
			m_sortedBlobFile,
			getSortedMD(),
			m_modifiedFile,
			m_modifiedBlobFile,
			getModifiedMD(),
			UniqueEngineNode.MANIP
		);
	}


	protected boolean manip(DataCacheRowBuf preBuf, DataInput preStream, 
		DataCacheRowBuf newBuf, DataOutput newStream, XTMetaData preMD, XTMetaData newMD) {
		// two row buffers here,
		// one for previous rows
		// one for this row
		DataCacheRowBuf lastRow = new DataCacheRowBuf(newMD);

		long numRows = preMD.getNumRows();
		long rowNum = 0;
		long rowsOutput = 0;
		while (rowNum < numRows) {
			try {
				preBuf.readRow(preStream);

				// Because the input is sorted with equal keys adjacent, writing only rows that
				// differ from their predecessor keeps one row per key; keys A, A, B write the
				// first and third rows and rowsOutput ends at 2.
				if (rowNum != 0) { 
					// if we're not on the first record then
					// check if the current row is the same as the last row
					// in the equality columns

					if (!preBuf.isSame(lastRow, m_equalityColNums)) {
						// It isn't the same so write it out
						newBuf.copyAllColumns(preBuf);
						newBuf.writeRow(newStream);
						rowsOutput++;
					}
				} else {
					// this is the first record so just write it
					newBuf.copyAllColumns(preBuf);
					newBuf.writeRow(newStream);
					rowsOutput++;
				}

				// set the current row as the last row for the next cycle
				lastRow.copyAllColumns(preBuf);
				rowNum++;
			} catch (Exception e) {
				return false;
			}
		}
		// The reduced count becomes the loop bound for the later stages once it is cloned into the
		// unsorted metadata.
		newMD.setNumRows(rowsOutput);
		return true;
	}


	//********************************************************************
	// Unsort
	//********************************************************************
	protected boolean handleUnsort() throws Exception {
		m_unsortedFile = createWorkspaceTempFile("unsort", "tmp");
		m_unsortedBlobFile = createWorkspaceTempFile("unsort", "tmp");
		// Rebuilt here from the modified metadata, replacing any earlier copy, so it carries the
		// row count manip set.
		m_unsortedMD = (XTMetaData)m_modifiedMD.clone();
		return fileManipulation(
			m_modifiedFile,
			m_modifiedBlobFile,
			getModifiedMD(),
			m_unsortedFile,
			m_unsortedBlobFile,
			getUnsortedMD(),
			UniqueEngineNode.UNSORT
		);
	}


	protected boolean unsort() throws Exception {
		// Sorting the surviving rows by the index alone restores input order; survivors with
		// indexes 2 and 0 come out as 0 then 2.
		return SortAndShuffle.sort(
			m_modifiedFile,
			m_unsortedFile,
			m_modifiedMD,
			this,
			getMaxRowsPerBlock(),
			new String[]{UniqueEngineNode.INDEX_COL_NAME},
			new boolean[]{true},
			new boolean[]{true},
			true,
			true);
	}

	//********************************************************************
	// handleOutput
	//********************************************************************
	protected boolean handleOutput() throws Exception {
		// Unindex it
		File outputFile = new File(getOutputDataCacheFileName(0));
		// The output metadata, the unsorted layout without the index column, is registered before
		// the rows are written.
		File outputBlobFile = new File(getNetworkManager().getOutputDataBlobFileName(getNodeID(),0));
		XTMetaData outputMD = getOutputMD();
		setOutputMetaData(0, outputMD);
		return fileManipulation(
			m_unsortedFile,
			m_unsortedBlobFile,
			getUnsortedMD(),
			outputFile,
			outputBlobFile,
			outputMD,
			UniqueEngineNode.DROP
		);
	}


	protected boolean drop(DataCacheRowBuf preBuf, DataInput preStream,
		DataCacheRowBuf newBuf, DataOutput newStream, XTMetaData preMD, XTMetaData newMD) {

		// Read in the rows
		long numRows = preMD.getNumRows();
		long rowNum = 0;
		// Columns before the index keep their position and those after it move left by one, so c
		// ends one short of numColumns.
		int indexColNum = preMD.nameToOrdinal(INDEX_COL_NAME);
		int numColumns = preMD.getNumColumns();
		while (rowNum < numRows) {
			try {
				preBuf.readRow(preStream);

				int c=0;
				for (int i = 0; i < numColumns; i++) {
					if (i != indexColNum)
						newBuf.copyColumn(c++, i, preBuf);
				}
				newBuf.writeRow(newStream);
				rowNum++;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}




	//********************************************************************
	// MetaData
	//********************************************************************

	protected XTMetaData getInputMD() {
		return getInputMetaData(0);
	}

	protected XTMetaData getIndexedMD() {
		// Built once per run by cloning the input metadata and appending the index column; later
		// getters clone from this.
		if (m_indexedMD == null) {
			m_indexedMD = (XTMetaData)(getInputMD().clone());
			m_indexedMD.appendContinousDataField(INDEX_COL_NAME);
		}
		return m_indexedMD;
	}

	protected XTMetaData getSortedMD() {
		if (m_sortedMD == null) {
			m_sortedMD = (XTMetaData)(getIndexedMD().clone());
		}
		return m_sortedMD;
	}

	protected XTMetaData getModifiedMD() {
		if (m_modifiedMD == null) {
			m_modifiedMD = (XTMetaData)(getSortedMD().clone());
		}
		return m_modifiedMD;
	}

	protected XTMetaData getUnsortedMD() {
		if (m_unsortedMD == null) {
			m_unsortedMD = (XTMetaData)(getModifiedMD().clone());
		}
		return m_unsortedMD;
	}


	protected XTMetaData getOutputMD() {
		// Unlike the stage getters this is not cached; each call clones the unsorted metadata
		// again and removes the index column, keeping its row count.
		XTMetaData md = (XTMetaData)(getUnsortedMD().clone());
		md.removeDataField(INDEX_COL_NAME);
		return md;
	}


}
