package com.dorvilix.miner;

import java.io.File;
import java.util.Vector;

/**
 * 
 * Implements an activity node that performs sorting.
 * 
 */

public class SortEngineNode extends EngineNode {
	static public String COLUMN_TO_SORT_ATTRIBUTE_TAG = "columnsToSort";
	static public String ASCENDING_ATTRIBUTE_TAG = "ascending";
	static public String NAN_ATTRIBUTE_TAG = "nAn";
	static public String ALPHABETICAL_ATTRIBUTE_TAG = "alphabeticalSort";

	/**
	 * Has knowledge how to execute a CNK proc.
	 */
	public boolean hasCNKProc() { return false; }
	
	/**
	 * Has knowledge how to execute an InsightfulMiner native type proc.
	 */
	public boolean hasDataCacheProc() { return true; }

	/**
	 * Output meta data is always complete.
	 */
	public boolean isDataCacheProcOutputMetaDataComplete(int outputNum) { return true; }
		
	/**
	 * Executes the sort, using InsightfulMiner native type data and save the results.
	 *
	 * @return true if successful, false otherwise
	 */
	public boolean executeDataCacheProc() throws Exception {
		XTMetaData md = getInputMetaData(0);

		XTProps props = getNodeProperties();
		
		Vector columnNames = props.getSubProperties(new String[] { COLUMN_TO_SORT_ATTRIBUTE_TAG });
		int columnCount = columnNames.size();
		String[] sortColumnOrder = new String[columnCount];
		boolean[] sortAscending = new boolean[columnCount];
		boolean[] sortNAatTop = new boolean[columnCount];
		for(int i=0; i<columnCount; i++) {
			sortColumnOrder[i] = (String)columnNames.get(i);
			String[] path = {SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG, sortColumnOrder[i], ""};
			path[2] = SortEngineNode.ASCENDING_ATTRIBUTE_TAG;
			// Flags are read as raw strings, and only the exact text "true" counts as true.
			String test = props.getValue(path);
			sortAscending[i] = test.equals("true");
			path[2] = SortEngineNode.NAN_ATTRIBUTE_TAG;
			test = props.getValue(path);
			sortNAatTop[i] = test.equals("true");
		}
		// Alphabetical sort defaults to true when the property is absent.
		boolean alphabetical = props.getBoolean(ALPHABETICAL_ATTRIBUTE_TAG, true);
		
		int rowChunkSize = getMaxRowsPerBlock();
		File unsortedFile = new File(getInputDataCacheFileName(0));
		File sortedFile = new File(getOutputDataCacheFileName(0));
		// Key columns are passed in the same order that getSubProperties returns them.
		boolean ok = SortAndShuffle.sort(unsortedFile, sortedFile, md, this, rowChunkSize, 
				sortColumnOrder, sortAscending, sortNAatTop, alphabetical, true);
		// After a successful sort the input blob file is copied unchanged to the output, next to
		// the sorted data cache file.
		if(ok) {
			String inputBlobFile = getNetworkManager().getInputDataBlobFileName(getNodeID(), 0);
			String outputBlobFile = getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0);
			getNetworkManager().copyFile(inputBlobFile, outputBlobFile);
		}
		return ok;
	}	
}
