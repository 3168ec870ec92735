/*
 * Computes per-column univariate statistics for the selected columns of the first input data cache
 * and stores them as a property tree in the node cache. executeDataCacheProc runs one of two
 * paths, chosen by a static flag: one sorts all selected columns of the input together, the other
 * copies the columns in batches into one-column temp files and sorts each file on its own. Either
 * path feeds each column's sorted values to its UnivariateStats, which reads quantiles and mode
 * off positions and runs in that order. Mean, min, max and standard deviation come from the input
 * metadata instead. An optional second pass writes each value minus mu, sorts that again and feeds
 * it back for the signed-rank test. getResults then turns every accumulator into strings keyed by
 * column name and statistic tag.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class UnivariateEngineNode extends EngineNode
{
/**
 * Keys under each column name in the tree that getResults builds; a column's quantile values go
 * one level deeper, under column/quantiles/<quantile as written in the properties>.
 */
public static final String N_ATTRIBUTE_TAG = "n";
public static final String NMISS_ATTRIBUTE_TAG = "nmiss";
public static final String MIN_ATTRIBUTE_TAG = "min";
public static final String MAX_ATTRIBUTE_TAG = "max";
public static final String RANGE_ATTRIBUTE_TAG = "range";
public static final String Q3_ATTRIBUTE_TAG = "q3";
public static final String Q2_ATTRIBUTE_TAG = "median";
public static final String Q1_ATTRIBUTE_TAG = "q1";
public static final String Q_RANGE_ATTRIBUTE_TAG = "iqr";
public static final String QUANTILES_ATTRIBUTE_TAG = "quantiles";
public static final String MEAN_ATTRIBUTE_TAG = "mean";
public static final String MODE_ATTRIBUTE_TAG = "mode";
public static final String SUM_ATTRIBUTE_TAG = "sum";
public static final String SUM_WEIGHTS_ATTRIBUTE_TAG = "sum.weights";
public static final String USS_ATTRIBUTE_TAG = "uss";
public static final String CSS_ATTRIBUTE_TAG = "css";
public static final String VAR_ATTRIBUTE_TAG = "var";
public static final String COVARIANCE_ATTRIBUTE_TAG = "covariance";
public static final String STDEV_ATTRIBUTE_TAG = "stdev";
public static final String STDERR_ATTRIBUTE_TAG = "stderr";
public static final String CV_ATTRIBUTE_TAG = "cv";
public static final String SKEWNESS_ATTRIBUTE_TAG = "skewness";
public static final String KURTOSIS_ATTRIBUTE_TAG = "kurtosis";
public static final String T_ATTRIBUTE_TAG = "t";
public static final String PR_T_ATTRIBUTE_TAG = "pr.t";
public static final String M_SIGN_ATTRIBUTE_TAG = "msign";
public static final String PR_M_ATTRIBUTE_TAG = "pr.msign";
public static final String SIGN_RANK_ATTRIBUTE_TAG = "sign.rank";
public static final String PR_S_ATTRIBUTE_TAG = "pr.sign.rank";
public static final String NORMAL_ATTRIBUTE_TAG = "normal";
public static final String PR_N_ATTRIBUTE_TAG = "pr.normal";
public static final String BY_COLUMNS_ATTRIBUTE_TAG = "byColumns";
/**
 * Read from columnToSort/<column>/mu in the node properties; when absent, the t statistic uses 0
 * and the sign test compares against the metadata mean.
 */
public static final String MU_ATTRIBUTE_TAG = "mu";

/**
 * needFirstPass defaults to true and is read only by newExecuteDataCacheProc; needSecondPass
 * defaults to false and turns on the signed-rank pass in both paths.
 */
public static final String FIRST_PASS_ATTRIBUTE_TAG = "needFirstPass";
public static final String SECOND_PASS_ATTRIBUTE_TAG = "needSecondPass";

/**
 * Name under which procExtractResults stores the result tree in the node cache.
 */
public static final String CACHE_FILENAME = "univariate";


/**
 * One accumulator and one list of quantile strings per selected column, indexed in the order the
 * column names come from the properties. Both stay null until an execute path runs, and getResults
 * then returns an empty tree. The quantile strings are kept as typed so they can be reused
 * verbatim as output keys.
 */
private UnivariateStats[] m_us = null;
private String[][] m_strQuantiles= null;


/**
 * With no chunk procedure and a data cache procedure, the statistics come from
 * executeDataCacheProc, which reads input 0 from its cache file.
 */
public boolean hasCNKProc() { return false; }

public boolean hasDataCacheProc() { return true; }


public void procSetProperties(CNKProc proc) throws Exception
{
}

//control whether or not this class will sort rows according to old sort algo or use SortAndShuffle
private static boolean m_useOldSort = false;
/**
 * Static, so the choice applies to every instance of this node at once.
 */
public static boolean getUseOldSort() {
	return m_useOldSort;
}
public static void setUseOldSort(boolean val) {
	m_useOldSort = val;
}

//control max columns to extract from a dataset in one pass
//setting this number too low will reduce performance
//setting this number too high may cause out of memory errors
private static int m_maxColumnsToExtract = 10;
public static int getMaxColumnsToExtract() {
	return m_maxColumnsToExtract;
}
/**
 * Also static. Values below 1 stop the batch loop in newExecuteDataCacheProc from advancing, so
 * keep it positive.
 */
public static void setMaxColumnsToExtract(int val) {
	m_maxColumnsToExtract = val;
}

/**
 * Compute univariate statistics with the selected algorithm and
 * delete all temp files afterwards.
 */
public boolean executeDataCacheProc() throws Exception{
	boolean ok = false;
	try {
		// Both paths rebuild m_us and m_strQuantiles from the current properties before reading
		// any data.
		ok = m_useOldSort?oldExecuteDataCacheProc():newExecuteDataCacheProc();
	} catch(Exception ex) {
		// Cleanup runs before the rethrow so tracked temp files do not outlive a failed run; the
		// same cleanup follows a normal or aborted return below.
		deleteAllTempFiles();
		throw ex;
	}
	deleteAllTempFiles();
	return ok;
}

private Vector m_tempFiles = new Vector(); //this vector keeps track of all temp files created
                                           //so we can be certain that they are all deleted at
                                           //the end of executeDataCacheProc() even in the 
                                           //presence    of Exceptions.  All the usage of temp 
                                           //files in this node needs to be carefully audited to
                                           //ensure this is the case!!!!

private File createTempFile() throws Exception {
    // Registering the file is what lets deleteAllTempFiles find it after an exception.
    File f = createWorkspaceTempFile("univar","tmp");
    m_tempFiles.add(f);
    return f;
}

/**
 * Removes the file from tracking even when it is already gone, and swallows any throwable so
 * cleanup never masks the exception that started it.
 */
private void deleteTempFile(File f) {
    try {
	if(f.exists()) {
	    f.delete();
	}
	m_tempFiles.remove(f);
    }catch(Throwable ex) {
	// just being used to eat exceptions.
    }
}

private void deleteAllTempFiles() {
    // Iterates over a copy because deleteTempFile removes entries from m_tempFiles while the loop
    // runs.
    Vector files = new Vector(m_tempFiles);
    for(int i = 0; i<files.size(); i++) {
	File f = (File)files.get(i);
	deleteTempFile(f);
    }
}

/**
 * Closes quietly and accepts null, so callers can close streams that were never opened.
 */
private void closeInputStream(InputStream inputStream) {
    if(inputStream!=null) {
	try {
	    inputStream.close();
	}catch(Throwable ex) {
	}
    }
}

private void closeOutputStream(OutputStream outputStream) {
    if(outputStream!=null) {
	try {
	    outputStream.close();
	}catch(Throwable ex) {
	}
    }
}


/**
 * Sorts the input once by all selected columns and reads each column's values in that output order
 * into its accumulator. With the second pass on, it also writes a centered copy that is sorted
 * again for the signed-rank pass. The reading loop relies on the sort leaving every selected
 * column in ascending order, since quantiles and mode are read off positions in the stream.
 */
public boolean oldExecuteDataCacheProc() throws Exception{
	boolean ok = false;

	XTProps props = getNodeProperties();
	//sort temp file
	File specialSortFile = createWorkspaceTempFile("univar", "tmp");
	//signed rank file
	File signedRankFile = createWorkspaceTempFile("univar", "tmp");



	// Each selected column is a sub-property under columnToSort; their order fixes the index into
	// m_us and m_strQuantiles.
	Vector columnNames = props.getSubProperties(new String[] {SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG});
	int columnCount = columnNames.size();

	
	XTMetaData md = getInputMetaData(0);

	//construct the metadata holding only the selected columns
	Vector preservedCols = new Vector(columnNames);
	// Row layout holding only the selected columns; the sorted file and the signed-rank file are
	// both read and written with it, and in2out maps each selection index to its position there.
	XTMetaData filteredMD = md.selectiveClone(preservedCols);


	//sort columns by given names
	String[] sortColumnOrder = new String[columnCount];
	int[] sortColumnNumbers = new int[columnCount];
	boolean[] sortAscending = new boolean[columnCount];
	boolean[] sortNAatTop = new boolean[columnCount];
	double[] columnMu = new double[columnCount];
	int[] in2out = new int[columnCount];

	m_strQuantiles = new String[columnCount][];
	double[] quantileNames;
	int cn;
	double mu;
	boolean secondPass = props.getBoolean(SECOND_PASS_ATTRIBUTE_TAG, false);

	Vector strQuantNames;
	m_us = new UnivariateStats[columnCount];
	// Slot 1 of both paths is overwritten with the current column name on each iteration, giving
	// quantiles/<col> and columnToSort/<col>/mu.
	String[] qPath = { QUANTILES_ATTRIBUTE_TAG, "" };
	String[] muPath = { SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG, "", MU_ATTRIBUTE_TAG };
	for(int i = 0; i<columnCount; i++) {
	    sortColumnOrder[i] = (String)columnNames.get(i);
	    sortColumnNumbers[i] = md.nameToOrdinal(sortColumnOrder[i]);
	    sortAscending[i] = true;
	    sortNAatTop[i] = true;
	    in2out[i] = filteredMD.nameToOrdinal(sortColumnOrder[i]);
	    muPath[1] = qPath[1] = sortColumnOrder[i];
	    mu = props.getDouble(muPath, Double.NaN);
	    // The centering value falls back to 0, but the raw mu, possibly NaN, goes to
	    // UnivariateStats, which then treats mu as absent.
	    columnMu[i] = Double.isNaN(mu)?0:mu;

	    strQuantNames = props.getSubPropertyValues(qPath);
	    quantileNames = new double[strQuantNames.size()];
	    m_strQuantiles[i] = new String[quantileNames.length];
	    for(int q = 0; q<m_strQuantiles[i].length; q++) {
		m_strQuantiles[i][q] = (String)strQuantNames.get(q);
		// Quantiles are percentages, so "25" becomes 25.0; a name that is not a number makes
		// parseDouble throw and aborts the run.
		quantileNames[q] = Double.parseDouble(m_strQuantiles[i][q]);
	    }
	    cn = sortColumnNumbers[i];
	    // Count, mean, min, max, missing count and standard deviation come from the input
	    // metadata, not from a scan of the data.
	    m_us[i]= new UnivariateStats(md.getNumRows(), md.getColumnMean(cn), md.getColumnMin(cn), md.getColumnMax(cn), (long)md.getColumnMissingCount(cn), md.getColumnStandardDeviation(cn), quantileNames, mu);
	}



	// Checked after the setup loop, which does nothing for zero columns, so an empty selection
	// fails here before any sorting.
	if(columnCount < 1) { throw new Exception("no columns specified");	}


	int rowChunkSize = getMaxRowsPerBlock();


	ok = SortAndShuffle.columnSort(new File(getInputDataCacheFileName(0)), specialSortFile, md, this, rowChunkSize, sortColumnOrder, sortAscending, sortNAatTop, false, false);

	//didn't succeed must the mining was stopped
	//abort
	if(!ok) { return false; }


	DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(specialSortFile)));
	DataCacheRowBuf buf = new DataCacheRowBuf(filteredMD);

	//construct the signed rank file
	DataOutputStream signedRankOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(signedRankFile)));
	DataCacheRowBuf signedRankBuf = new DataCacheRowBuf(filteredMD);

	boolean done = false;
	//read rows from the special sort file
	//and update the statistics for each row
	try {
	    // The first read primes buf. Any exception from readRowUnsafe, including reaching the end
	    // of the file, ends the loop, so an empty sorted file yields no updates.
	    buf.readRowUnsafe(inputStream);
	}catch(Exception e) {
	    done = true;
	}
	double val;
	int colNum;
	byte[] rowData;
	while(!done) {
	    rowData = buf.getDataBytes();	    

	    // The signed-rank row starts as the current sorted row, and each selected column is then
	    // overwritten with its value minus that column's centering value.
	    signedRankBuf.setData(rowData,0);

	    for(int i = 0; i<columnCount; i++) {
		colNum = in2out[i];
		val = buf.getDouble(colNum);

		m_us[i].update(val);

		//compute signed rank value
		if(secondPass) {
		    //if we need signed rank
		    signedRankBuf.setDouble(colNum, val-columnMu[i]);
		}
	    }

	    //also write the row to the signed file

	    if(secondPass) { signedRankBuf.writeRow(signedRankOutputStream);}

	    try {
		buf.readRowUnsafe(inputStream);
	    }catch(Exception e) {
		done = true;
	    }
	}

	for(int i = 0; i<columnCount; i++) {
	    // Flushes the last run of equal values into the mode, which update alone would never
	    // compare.
	    m_us[i].finishMode();
	}
	inputStream.close();
	signedRankOutputStream.close();
	// The first sort's output is no longer needed, and its file is reused as the target of the
	// second sort.
	specialSortFile.delete();

        if(secondPass) {
	    //column sort the signed rank file
	    ok = SortAndShuffle.columnSort(signedRankFile, specialSortFile, filteredMD, this, rowChunkSize, sortColumnOrder, sortAscending, sortNAatTop, false, true);
	    if(!ok) { return false; }
	    inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(specialSortFile)));
	    buf = new DataCacheRowBuf(filteredMD);

	    done = false;
	    try {
		buf.readRowUnsafe(inputStream);
	    }catch(Exception e) {
		done = true;
	    }
	    while(!done) {
		for(int i = 0; i<columnCount; i++) {
		    colNum = in2out[i];
		    val = buf.getDouble(colNum);

		    //compute signed rank value
		    m_us[i].updateSignRank(val);
		}			

		try {
		    buf.readRowUnsafe(inputStream);
		}catch(Exception e) {
		    done = true;
		}
	    }
	    // Closes the final group of tied absolute values, adding its ranks to the rank sum.
	    for(int i = 0; i<columnCount; i++) { m_us[i].finishSignedRank(); }
	    inputStream.close();
	    specialSortFile.delete();
	}
	signedRankFile.delete();
	procExtractResults();
	return ok;
}

/**
 * Copies the selected columns in batches into one-column temp files, sorts each file and streams
 * it through processOneColumnData, which also runs the signed-rank pass. When needFirstPass is
 * false the data is never read, and only metadata-based values are reported.
 */
public boolean newExecuteDataCacheProc() throws Exception{
	boolean ok = false;
	XTMetaData md = getInputMetaData(0);
	XTProps props = getNodeProperties();


	long numRows = md.getNumRows();
	// Layout of every one-column file: a single continuous field with the input's row count, used
	// for extraction, sorting and reading back.
	XTMetaData oneDoubleMD = new XTMetaData();
	oneDoubleMD.appendContinousDataField("x");
	oneDoubleMD.setNumRows(numRows);

	// The row chunk size is sized for one-double rows, not for the full input row, and is stored
	// in the properties under rowsToChunk.
	int rowChunkSize = getNetworkManager().limitRowsPerChunk(getNodeID(), DataCacheRowBuf.getDCFBytesPerRow(oneDoubleMD));
	props.set("rowsToChunk", rowChunkSize);



	boolean firstPass = props.getBoolean(FIRST_PASS_ATTRIBUTE_TAG, true);
	boolean secondPass = props.getBoolean(SECOND_PASS_ATTRIBUTE_TAG, false);

	Vector columnNames = props.getSubProperties(new String[] {SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG});
	int numberColumns = columnNames.size();

	double[] quantileNames;
	int[] inputColumnNumbers = new int[numberColumns];
	String columnName;

	double mu;
	double[] columnMu = new double[numberColumns];
	Vector strQuantNames;

	m_strQuantiles = new String[numberColumns][];
	m_us = new UnivariateStats[numberColumns];
	String[] qPath = { QUANTILES_ATTRIBUTE_TAG, "" };
	String[] muPath = { SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG, "", MU_ATTRIBUTE_TAG };
	for(int i = 0; i<numberColumns; i++) {
	    columnName = (String)columnNames.get(i);
	    inputColumnNumbers[i] = md.nameToOrdinal(columnName);

	    qPath[1] = columnName;
	    muPath[1] = columnName;

	    mu = props.getDouble(muPath, Double.NaN);
	    columnMu[i] = Double.isNaN(mu)?0:mu;

	    //get quantiles

	    strQuantNames = props.getSubPropertyValues(qPath);
	    quantileNames = new double[strQuantNames.size()];
	    m_strQuantiles[i] = new String[quantileNames.length];
	    for(int q = 0; q<m_strQuantiles[i].length; q++) {
		m_strQuantiles[i][q] = (String)strQuantNames.get(q);
		quantileNames[q] = Double.parseDouble(m_strQuantiles[i][q]);
	    }

	    int cn = inputColumnNumbers[i];
	    m_us[i]= new UnivariateStats(md.getNumRows(), md.getColumnMean(cn), md.getColumnMin(cn), md.getColumnMax(cn), (long)md.getColumnMissingCount(cn), md.getColumnStandardDeviation(cn), quantileNames, mu);
	}

	if(!firstPass) {
	    for(int i = 0; i<numberColumns; i++) {
		// Without a first pass, n is derived from the metadata; for example, 100 rows with 4
		// missing give n = 96. Quantiles stay at their initial values and the sums stay NaN.
		m_us[i].setN(m_us[i].getTotal() - m_us[i].getNMiss());
	    }
	    procExtractResults();
	    return true;
	}

	
	File originalDataFile = new File(getInputDataCacheFileName(0));
	
	//special case - one continuous column, no extra columns
	if(numberColumns ==1 && md.getNumColumns() ==1 && inputColumnNumbers[0] == 0 && md.isContinuousColumn(0)) {
	    ok = processOneColumnData(originalDataFile, oneDoubleMD, rowChunkSize, secondPass, columnMu[0], m_us[0]);
	    if(!ok) { return false; }
	    procExtractResults();
	    return true;
	}

	int colNum;
	// Columns are processed in batches of at most m_maxColumnsToExtract, each costing one read of
	// the input. With 23 columns and a limit of 10, extractCol takes 0, 10 and 20, extracting 10,
	// 10 and 3 columns.
	for(int extractCol = 0; extractCol < numberColumns; extractCol += m_maxColumnsToExtract) {
	    int numToExtract = Math.min(m_maxColumnsToExtract, numberColumns - extractCol);
	    int[] inputColNumsToExtract = new int[numToExtract];
	    for(int i = 0; i < numToExtract; i++) { inputColNumsToExtract[i] = inputColumnNumbers[extractCol+i]; }
	    //now I need to create a bunch of one column files

	    File[] extractedFiles = extractColumnFiles(originalDataFile, md, inputColNumsToExtract, oneDoubleMD);
	    // A null result means extraction failed, and its partial files are already deleted.
	    if(extractedFiles == null) { return false; }
	    //now I need to sort and process each one individually
	    for(int i = 0; i < numToExtract; i++) {
		colNum = extractCol + i;
		ok = processOneColumnData(extractedFiles[i], oneDoubleMD, rowChunkSize, secondPass, columnMu[colNum], m_us[colNum]);
		//always delete the file even if the processing failed
		deleteTempFile(extractedFiles[i]);
		if(!ok) { return false; }
	    }
	}
	procExtractResults();
	return true;
}

/**
 * Reads the input file once, row by row, and writes each requested column's double into its own
 * new temp file with the oneDoubleMD layout, so file i holds colNums[i] in the input's row order.
 * Any throwable during the copy makes it close every stream, delete all its output files and
 * return null.
 */
public File[] extractColumnFiles(File inputDataFile, XTMetaData inputMD, int[] colNums, XTMetaData oneDoubleMD) throws Exception {
    long numRows = inputMD.getNumRows();
    int numOutputs = colNums.length;
    File[] outFiles = new File[numOutputs];
    DataOutputStream[] outStreams = new DataOutputStream[numOutputs];
    DataInputStream inputStream = null;
    boolean ok = false;
    try {
	inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(inputDataFile)));
	DataCacheRowBuf inbuf = new DataCacheRowBuf(inputMD);
	DataCacheRowBuf outbuf = new DataCacheRowBuf(oneDoubleMD);
	for(int i = 0; i < numOutputs; i++) {
	    outFiles[i] = createTempFile();
	    outStreams[i] = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFiles[i])));
	}
	// Exactly numRows rows are read, a count taken from the metadata rather than from the end of
	// the stream.
	for(long row = 0; row<numRows; row++) {
	    inbuf.readRowUnsafe(inputStream);

	    for(int outNum = 0; outNum < numOutputs; outNum++) {
		outbuf.setDouble(0, inbuf.getDouble(colNums[outNum]));
		outbuf.writeRow(outStreams[outNum]);
	    }
	}
	ok = true;
    } catch(Throwable ex) {
    }
    closeInputStream(inputStream);
    // Streams are closed before the files are deleted, so each file is flushed and released first.
    for(int i = 0; i < numOutputs; i++) {
	closeOutputStream(outStreams[i]);
	if(!ok) {
	    deleteTempFile(outFiles[i]);
	}
    }
    if(!ok) { return null; }
    return outFiles;
}

/**
 * Sorts one single-column file ascending and feeds each value to us for quantiles, mode and sums.
 * With secondPass, it writes value minus mu to another file, sorts that again and feeds it to the
 * signed-rank update. Returns false on any failure; files left behind by an early return are still
 * in m_tempFiles, so executeDataCacheProc removes them.
 */
public boolean processOneColumnData(File columnDataFile, XTMetaData md, int rowChunkSize, boolean secondPass, double mu, UnivariateStats us) throws Exception {

    long numRows = md.getNumRows();
    String colName = md.ordinalToName(0);
    File sortedColumnDataFile = createTempFile();
    //sort the input data
    boolean ok = SortAndShuffle.sort(columnDataFile, sortedColumnDataFile, md, this, rowChunkSize, new String[] {colName}, new boolean[] {true}, new boolean[] {true}, false, true);
    if(!ok) { return false; }
    DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(sortedColumnDataFile)));
    DataCacheRowBuf buf = new DataCacheRowBuf(md);
    double val;

    //setup signed rank
    File signedRankFile = null;
    DataOutputStream signedRankOutputStream = null;
    DataCacheRowBuf signedRankBuf = null;
    if(secondPass) {
	signedRankFile = createTempFile();
	signedRankOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(signedRankFile)));
	signedRankBuf = new DataCacheRowBuf(md);
    }


    //pass data through and compute stuff
    ok = false;
    // Any throwable in the pass is swallowed and reported as a false return after the streams are
    // closed.
    try {
	for(long row = 0; row<numRows; row++) {
	    buf.readRowUnsafe(inputStream);
	    val = buf.getDouble(0);
	    us.update(val);
	    if(secondPass) {
		signedRankBuf.setDouble(0, val-mu);
		signedRankBuf.writeRow(signedRankOutputStream);
	    }
	}
	// Flushes the last run of equal values, so a mode in the final run is counted.
	us.finishMode();
	ok = true;
    }catch(Throwable ex) {
    }

    closeInputStream(inputStream);
    // The signed-rank output must be closed before it is sorted; it is null when secondPass is
    // false, which closeOutputStream accepts.
    closeOutputStream(signedRankOutputStream);
    deleteTempFile(sortedColumnDataFile);
    if(!ok) { return false; }

    if(secondPass) {
	File sortedRankFile = createTempFile();
	// sortBase takes one more flag than sort; the rank update below needs equal absolute values to
	// arrive next to each other.
	ok = SortAndShuffle.sortBase(signedRankFile, sortedRankFile, md, this, rowChunkSize, new String[]{colName}, new boolean[]{true}, new boolean[]{true}, false, true, true);
	// The unsorted centered file is deleted whether or not the sort succeeded.
	deleteTempFile(signedRankFile);
	if(!ok) { return false; }
	inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(sortedRankFile)));
	buf = new DataCacheRowBuf(md);
	ok = false;
	try {
	    for(long row = 0; row<numRows; row++) {
		buf.readRowUnsafe(inputStream);
		val = buf.getDouble(0);
		//look at next valid value
		us.updateSignRank(val);
	    }
	    // Closes the last tied group so its positive ranks join the rank sum.
	    us.finishSignedRank();
	    ok = true;
	}catch(Throwable ex) { 
	}
	closeInputStream(inputStream);
	deleteTempFile(sortedRankFile);
	if(!ok) { return false; }
    }
    return true;
}

/**
 * Extract the contents of the output cache.
 */
public void procExtractResults()
{
	// A null tree means getResults failed, and the node cache is then left as it was.
	XTProps output = getResults();
	if( output != null )
	{
		// cache the results.
		setNodeCache( CACHE_FILENAME, output );
	}
}

/**
 * Builds the result tree from m_us and m_strQuantiles, converting each statistic with
 * Double.toString. Any exception prints a stack trace and yields null instead of a partial tree.
 */
protected XTProps getResults()
{    
    try {
	String cnkmisc_file = CNKProc.getLibraryFileName("cnkmisc");
	
	// The native probability functions reached through getPrST, getPrSS and getPrSR come from this
	// library, so it is loaded before any of them run.
	Runtime.getRuntime().load(cnkmisc_file);
	XTProps outputCache = new XTProps();
	

	//no statistics have been computed
	if(m_us == null || m_strQuantiles == null) { return outputCache; }
	
	// Column names are read from the properties again, so they must still match the count and
	// order used when m_us was built.
	Vector columnNames = getNodeProperties().getSubProperties(new String[] {SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG});
	
	int columnCount= columnNames.size();

	String[] path = { "", "" };
	String[] qPath = { "", "", "" };
	for(int i = 0; i<columnCount; i++) {
	    qPath[0] = path[0]= (String)columnNames.get(i);
	    path[1] = N_ATTRIBUTE_TAG;
	    // getN returns a long that is widened to double, so 96 is stored as "96.0".
	    outputCache.set(path, Double.toString(m_us[i].getN()));
	    
	    
	    path[1] = NMISS_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getNMiss()));
	    
	    path[1] = MIN_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getMin()));
	    
	    path[1] = MAX_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getMax()));
	    
	    path[1] = RANGE_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getRange()));
	    
	    path[1] = Q3_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getQ3()));
	    
	    path[1] = Q2_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getMedian()));
	    
	    path[1] = Q1_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getQ1()));
	    
	    path[1] = Q_RANGE_ATTRIBUTE_TAG;		    
	    outputCache.set(path, Double.toString(m_us[i].getQRange()));
	    
	    qPath[1] = QUANTILES_ATTRIBUTE_TAG;
	    // qVals is in the same order as m_strQuantiles[i], so each value is stored under the
	    // quantile string it was parsed from.
	    double[] qVals = m_us[i].getQuantiles();
	    for(int j = 0; j < m_strQuantiles[i].length; j++) {
		qPath[2] = m_strQuantiles[i][j];
		outputCache.set(qPath, Double.toString(qVals[j]));
	    }
	    
	    
	    path[1] = MEAN_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getMean()));
	    
	    path[1] = MODE_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getMode()));
	    
	    path[1] = SUM_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getSum()));
	    
	    path[1] = SUM_WEIGHTS_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getSumWeights()));
	    
	    path[1] = USS_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getUss()));
	    
	    
	    path[1] = CSS_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getCss()));
	    
	    path[1] = VAR_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getVar()));
	    
	    path[1] = STDEV_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getStdev()));
	    
	    path[1] = STDERR_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getStderr()));
	    
	    path[1] = CV_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getCv()));
	    
	    path[1] = SKEWNESS_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getSkewness()));
	    
	    path[1] = KURTOSIS_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getKurtosis()));

	    path[1] = T_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getT()));

	    path[1] = PR_T_ATTRIBUTE_TAG;
	    // These probability calls run native code from the library loaded above.
	    outputCache.set(path, Double.toString(m_us[i].getPrST()));
			
	    path[1] = M_SIGN_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getSignStatistic()));
			
	    path[1] = PR_M_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getPrSS()));

	    path[1] = SIGN_RANK_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getSignedRank()));
	    
	    path[1] = PR_S_ATTRIBUTE_TAG;
	    outputCache.set(path, Double.toString(m_us[i].getPrSR()));
	}

	return outputCache;
	
    }catch(Exception e) {
	e.printStackTrace();
	return null;
    }
}





/**
 * Probability for Student's t statistic with the given degrees of freedom (native).
 */
private native static double getPrStudentT(double t, double df);


/**
 * Probability for the signed rank statistic (native).
 */		
private native static double getPrSignedRank(double sr, double sumSignRanks, double n, double v, long allTies, long numZeroes);
		
/**
 * Probability for the sign statistic from the counts above and below mu (native).
 */
private native static double getPrSignStat(double gtCount, double ltCount);

/**
 * Probability for a normality test statistic (native).
 */
private native static double getPrNormality(double statistic);	


/**
 * Streaming accumulator for one column. update must receive the column's values in ascending
 * order, followed by finishMode. updateSignRank must receive the centered values with equal
 * absolute values next to each other, followed by finishSignedRank. Mean, min, max, standard
 * deviation and missing count are fixed at construction from metadata, and the higher moments are
 * standardized with them.
 */
private class UnivariateStats
{
/**
 * total counts all rows, including missing ones. n counts the non-missing values passed to update
 * so far, and it doubles as the zero-based position of the next value.
 */
private long total = 0;
private long n = 0;
private long nmiss = 0;
private double min = Double.NaN;
private double max = Double.NaN;
private double q3Val = Double.NaN;
/**
 * Each count is the zero-based, possibly fractional position of its quantile among the sorted
 * non-missing values, or -1 when the value is fixed at construction.
 */
private double q3Count = Double.NaN;
private double q2Val = Double.NaN;
private double q2Count = Double.NaN;
private double q1Val = Double.NaN;
private double q1Count = Double.NaN;

private double[] quantileCounts = null;
private double[] quantileVals = null;

private double mean = Double.NaN;
private double mode = Double.NaN;
/**
 * mode and modeCount hold the longest completed run; newMode and newModeCount hold the run in
 * progress.
 */
private long modeCount = 0;
private double newMode = Double.NaN;
private long newModeCount = 0;

private double sum = Double.NaN;
private double weightedSum = Double.NaN;
/**
 * Stays NaN unless update receives a non-NaN weight.
 */
private double sumWeights = Double.NaN;

private double uss = Double.NaN;
private double css = Double.NaN;
private double var = Double.NaN;
private double covariance = Double.NaN;

private double stdev = Double.NaN;
private double stderr = Double.NaN;
private double cv = Double.NaN;

private double skewness= Double.NaN;
private double kurtosis= Double.NaN;
private double t = Double.NaN;
private double prT = Double.NaN;

private double msign = Double.NaN;
private double prM = Double.NaN;
private double signRank = Double.NaN;
private double prS = Double.NaN;
private double normal = Double.NaN;
private double prN = Double.NaN;

/**
 * Running sums of the cubed and fourth-power standardized values, used by getSkewness and
 * getKurtosis.
 */
private double sumZ3 = Double.NaN;
private double sumZ4 = Double.NaN;

//sr group correction value
private double vCorrection = Double.NaN;

//there has to be at least 1 tie
private long numTies = 1;
/**
 * Absolute value of the current tie group. It is NaN after a zero, and since NaN equals nothing,
 * each zero starts its own group.
 */
private double rankVal = Double.NaN;
//positive values in the current group of tied absolute values
private long groupPositives = 0;
/**
 * Zeroes still take a rank position but add nothing to sumSignRanks; their count is subtracted in
 * getPrSR.
 */
private long numZeroes = 0;
private double mu = Double.NaN;
private boolean noMu = false;


//for sign rank and sign test
private long currentSignRank = 0;
/**
 * Sum of the averaged ranks of the positive values; ranks count from 1 in the order values arrive.
 */
private double sumSignRanks = 0;
private long gtMu = 0;
private long ltMu = 0;
/**
 * Each value that joins an existing tie group adds one, so a group of three equal absolute values
 * adds two.
 */
private long allTies = 0;

//there's probably a much better way of doing this
private boolean firstTime = true;



/**
 * Quantile positions are fixed here from the metadata counts, so the later pass must see exactly
 * length - missing non-missing values for them to land on the right elements.
 */
public UnivariateStats(long length, double mean, double min, double max, long missing, double stdev, double[] quants, double mu)
{
total = length;
quantileCounts = new double[quants.length];
quantileVals = new double[quants.length];
for(int i = 0; i<quants.length; i++) {
quantileVals[i] = initQuantileVal(quants[i], length, missing, min, max);
quantileCounts[i] = initQuantileCount(quants[i], length, missing, min, max);
}
q1Val = initQuantileVal(25, length, missing, min, max);
q1Count = initQuantileCount(25, length, missing, min, max);

q2Val = initQuantileVal(50, length, missing, min, max);
q2Count = initQuantileCount(50, length, missing, min, max);

q3Val = initQuantileVal(75, length, missing, min, max);
q3Count = initQuantileCount(75, length, missing, min, max);

mode = Double.NaN;
modeCount = 0;
newMode = Double.NaN;
newModeCount = 0;
this.min = min;
this.max = max;
nmiss = missing;
this.mean = mean;
this.stdev = stdev;
this.mu = mu;
// A NaN mu marks it as absent for the sign test and the t statistic.
noMu = Double.isNaN(mu);
}


/**
 * Returns a value only when it is known without the data: NaN with no good values, min for a
 * single value or a quantile at or below 0, and max at or above 100. Otherwise it returns NaN
 * until update fills it in.
 */
private double initQuantileVal(double quantile, long totalCount, long missingCount, double min, double max) {
long goodCount = totalCount - missingCount;
if(goodCount <1) { return Double.NaN; }
if(goodCount == 1) { return min; }
if(quantile <=0) { return min; }
if(quantile >=100) { return max; }
return Double.NaN;
}



/*
Zero-based position of the quantile among the sorted non-missing values,
or -1 when the quantile value is already fixed by initQuantileVal.
*/
private double initQuantileCount(double quantile, long totalCount, long missingCount, double min, double max) {
long goodCount = totalCount - missingCount;
if(goodCount < 1) { return -1; }
if(goodCount == 1) { return -1; }
if(quantile <=0) { return -1; }
if(quantile >=100) { return -1; }

// Example: 4 good values and quantile 25 give (4-1)*25/100 = 0.75, between the first and second
// sorted values.
double count = (goodCount-1)*quantile/100;
return count;
}

/**
 * Called with n as the zero-based index of val, before n is incremented. At index floor(p) it
 * takes val; at the next index, for a fractional p, it blends toward val by the fraction. Example:
 * for values 10, 20, 30, 40, the median at p = 1.5 takes 20 at index 1, then 20*0.5 + 30*0.5 = 25
 * at index 2.
 */
private double updateQuantileVal(double val, double oldQuantileVal, long n, double quantileCount) {
// Negative positions were settled in the constructor and are never updated.
if(quantileCount<0) { return oldQuantileVal; }
//the quantile position has not been reached yet
if(n+1<=quantileCount) { return oldQuantileVal; }
//the quantile position has already been passed
if(n-1>=quantileCount) { return oldQuantileVal;}

double quantileCountFloor = Math.floor(quantileCount);
//the value at the floor of the quantile position
if(n==quantileCountFloor) { 
return val; 
}
//the value after the floor: interpolate for a fractional position

if(n-1==quantileCountFloor) {
// An integral position is exact, so the value taken at the floor index stands.
if(quantileCount==quantileCountFloor) { return oldQuantileVal; }
// Equal neighbours interpolate to the same value, so the arithmetic is skipped.
if(oldQuantileVal == val) { return oldQuantileVal; }

double frac = quantileCount-quantileCountFloor;
//weighted average of the lower value and val
double interpVal = oldQuantileVal*(1-frac) + val*(frac);
return interpVal;
}

return oldQuantileVal;
}


/**
 * Closes the run in progress and starts a new one at val. The strict comparison keeps the earlier
 * run on a tie, which in ascending input is the smaller value.
 */
private void newModeVal(double val) {
if(newModeCount > modeCount) {
modeCount = newModeCount;
mode = newMode;
}      
newMode = val;
newModeCount = 1;
}

/**
 * Counts runs of equal consecutive values, so it finds the mode only when equal values are
 * adjacent. NaN is ignored. The first value never equals the initial NaN newMode, so it opens the
 * first run.
 */
private void updateMode(double val) {
if(!Double.isNaN(val)) {
if(val == newMode) {
newModeCount ++;
}
else { newModeVal(val); }
}
}

//value needs to be scaled by the group size
private void updateVCorrection(double count) {
// Tie correction term t(t²-1) for a group of t tied values; a pair adds 2*(4-1) = 6. vCorrection
// stays NaN until the first group of two or more.
double v = (count*(count*count-1));
if(Double.isNaN(vCorrection)) {
vCorrection = v;
} else {
vCorrection +=v;
}
}


//called when a new absolute value starts: closes the previous group of
//tied values, adding its tie correction and the averaged ranks of its
//positive values to the rank sum
private void newSRValue(double val) {
if(numTies>1) {
updateVCorrection(numTies);
}
//tied values all get the average of their ranks
double groupRankVal = currentSignRank - (numTies-1)/2.0;
// The group ended at rank currentSignRank and holds numTies values, so its average rank is
// currentSignRank - (numTies-1)/2. For ranks 2 and 3 that is 3 - 0.5 = 2.5, counted once per
// positive member.
sumSignRanks += groupPositives * groupRankVal;

//handle our rank value for the next go round; zeroes are not tied with each other
if(val ==0) { numZeroes++; }
// Trace for centered values -3, 3, 5: -3 opens rank 1, and 3 ties it as rank 2. Then 5 closes the
// pair, adding its average 1.5 for the one positive member, and takes rank 3.
rankVal = (val == 0) ? Double.NaN : Math.abs(val);
groupPositives = (val > 0) ? 1 : 0;
//reset our tie status
numTies = 1;
// The new value takes the next rank; the first value seen gets rank 1, because closing the empty
// initial group adds 0.
currentSignRank++;
}

//this is actually not too terrible
//it is like a mode from counting, but it counts absolute values
private void updateSignRank(double val) {
// NaN values are skipped and take no rank.
if(!Double.isNaN(val)) {
if(Math.abs(val) == rankVal) { 
currentSignRank++;
numTies++;
allTies++;
if(val > 0) { groupPositives++; }
} else { newSRValue(val);  }
}
}

//this should be called when we're done iterating over the column
public void finishMode() { newModeVal(1);}

/**
 * Passing 1 only triggers the closing of the last group. In the -3, 3, 5 example it adds 3 for the
 * positive 5, giving sumSignRanks = 4.5.
 */
public void finishSignedRank() { newSRValue(1);}

public void update(double val) {
update(val, Double.NaN);
}

/**
 * Missing values only reach updateMode, which ignores them. Every other value advances the
 * quantiles, n, the mode, the moment sums and the sign counts. The first non-missing value sets
 * the sums instead of adding to NaN.
 */
public void update(double val, double  weight)
{
if(!Double.isNaN(val)) {
for(int i = 0; i<quantileCounts.length; i++) {
quantileVals[i] = updateQuantileVal(val, quantileVals[i], n, quantileCounts[i]);
}
q1Val = updateQuantileVal(val, q1Val, n, q1Count);
q2Val = updateQuantileVal(val, q2Val, n, q2Count);
q3Val = updateQuantileVal(val, q3Val, n, q3Count);

n++;
}

updateMode(val);

if(Double.isNaN(val)) { return;}

// Standardized with the metadata mean and standard deviation, not with values computed here.
double z = (val - mean)/stdev;

double z3 = z*z*z;

if(firstTime) {
firstTime = false;
sumZ3 = z3;
sumZ4 = z3*z;

if(!Double.isNaN(weight)) {
weightedSum = val*weight;
sumWeights = weight;
uss = val*val*weight;
css = (val-mean)*(val-mean)*weight;
} else {
weightedSum = val*1;
uss = val*val*1;
css = (val-mean)*(val-mean)*1;
}
} else {
sumZ3 += z3;
sumZ4 += z3*z;	    
if(!Double.isNaN(weight)) {
weightedSum += val*weight;
sumWeights += weight;
uss += val*val*weight;
css += (val-mean)*(val-mean)*weight;
} else {
weightedSum += val*1;
uss += val*val*1;	
css += (val-mean)*(val-mean)*1;
}
}



// Values equal to the reference count in neither ltMu nor gtMu.
if(noMu) {
if(val<mean) {
ltMu++;
} else if(val>mean) {
gtMu++;
}
} else {
//count values below and above mu for the sign test
if(val<mu) {
ltMu++;
} else if(val>mu) {
gtMu++;
}
}



}

public long getTotal() { return total; }

/**
 * Used when no pass over the data runs, to report the non-missing count from metadata.
 */
public void setN(long val) { n= val; }

public long getN() { return n; }
public long getNMiss() { return nmiss; }
public double getMin() { return min; }
public double getMax() { return max; }
public double getRange() { return max-min; }

public double getSum() { return weightedSum;}

public double getSumWeights() { return  sumWeights; }
public double getUss() { return  uss; }

public double getCss() { return css; }
/**
 * Variance is the square of the metadata standard deviation.
 */
public double getVar() { return stdev*stdev; }

public double getStdev() { return stdev; }

public double getStderr() { return stdev/Math.sqrt(n); }
/**
 * Coefficient of variation, in percent.
 */
public double getCv() { return 100*stdev/mean; }

/**
 * n/((n-1)(n-2)) times the sum of cubed z-scores. With n of 1 or 2 the divisor is zero, and the
 * double division gives an infinite or NaN result.
 */
public double getSkewness() { return sumZ3*n/((n-1)*(n-2)); }
public double getKurtosis() {
double n2minusn3 = (n-2)*(n-3);
return sumZ4*n*(n+1)/((n-1)*n2minusn3) - 3*(n-1)*(n-1)/n2minusn3;
}

public double getT() {
double m = noMu?0:mu;
// With no mu, this tests the mean against 0.
return (mean - m)*Math.sqrt(n)/stdev;
}

public double getMedian() { return q2Val; }

public double getQ3() { return q3Val; }
public double getQ1() { return q1Val; }
public double getQRange() { return q3Val-q1Val; }


public double[] getQuantiles() { return quantileVals; }


public double getMode() { return mode; }
public double getMean() { return mean; }

public double getSignStatistic() {
//.5*sum_{i=1}^{n}(sign(xi-xi0)) where xi0
//is the mu, or the parameter we're checking for significance
double gtminusltOver2 = .5*((double)gtMu-ltMu);
// Half the difference between the counts above and below the reference; 7 above and 3 below give
// 2.
return gtminusltOver2;
}


//this computes actually the centered sign rank
public double getSignedRank() {
double n = getN();
double numerator = n*(n+1); 
// Centered signed-rank statistic: the rank sum minus its expected value n(n+1)/4. With n = 3 and a
// rank sum of 4.5, that is 4.5 - 3 = 1.5.
double signedRank = sumSignRanks-numerator/4.0;
return signedRank;
}

public double getPrSS() {
return getPrSignStat(gtMu, ltMu);
}

public double getPrSR() {
double n = getN();
double v = 0;
// v stays 0 unless a tie group was recorded. With n = 3, no zeroes and one tied pair, v = 3*4*7/24
// - 6/48 = 3.5 - 0.125 = 3.375.
if(!Double.isNaN(vCorrection)) {
double firstHalf = n*(n+1)*(2*n+1);
//the variance is only computed when a tie correction has been recorded
firstHalf -= numZeroes*(numZeroes+1)*(2*numZeroes+1);
v = firstHalf/24.0 - (vCorrection/48.0);
}
return getPrSignedRank(getSignedRank(), sumSignRanks, n, v, allTies, numZeroes);
}

public double getPrST() {
// Degrees of freedom are n - 1.
return getPrStudentT(getT(), getN()-1);
}
}



}
