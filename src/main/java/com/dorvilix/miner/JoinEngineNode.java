package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class JoinEngineNode extends EngineNode implements CNKProcJavaTransformExec
{
// constant
	// property tag constants
	public static String KEY_COLUMN_ATTRIBUTE_TAG = "keyColumn";
	public static String KEY_COLUMN_KEY_ATTRIBUTE_TAG = "inputKeys";	// sub property name
	public static String LEFT_KEY_COLUMN_ATTRIBUTE_TAG = "leftKeyColumn";		// left key name
	public static String RIGHT_KEY_COLUMN_ATTRIBUTE_TAG = "rightKeyColumn";		// right key name
	public static String JOIN_TYPE_ATTRIBUTE_TAG = "joinType";
	public static String JOIN_VALUES_ATTRIBUTE_TAG = "includeUnmatched";
	public static String FULL_TYPE_ATTRIBUTE_TAG = "full";	// join type
	public static String LEFT_TYPE_ATTRIBUTE_TAG = "left";	// join type
	public static String RIGHT_TYPE_ATTRIBUTE_TAG = "right";	// join type
	public static String INNER_TYPE_ATTRIBUTE_TAG = "inner";	// join type
	public static String LEFT_COLUMN_SUFFIX_ATTRIBUTE_TAG = "leftColumnSuffix";	// left suffix for non-key columns, default="1"
	public static String RIGHT_COLUMN_SUFFIX_ATTRIBUTE_TAG = "rightColumnSuffix";	// right suffix for non-key columns, default="2"
	public static String COLUMN_SUFFII_ATTRIBUTE_TAG = "columnSuffii";	// sub property name
	public static String SORT_ATTRIBUTE_TAG = "sort";	// used to sort inputs to multi-way merge (default="true")
	public static String SQL_CROSS_ATTRIBUTE_TAG = "sqlCrossJoin";
	public static String ONLY_UNMATCHED_ATTRIBUTE_TAG = "onlyUnmatched";
	
	private HashMap[] m_inputKeyLevels = null;
	private Vector[] m_inputKeys = null;
	private boolean m_sqlCrossJoin = false;	// set when doing sql cross join
	private boolean m_onlyUnmatched = false;	// set when filtering out matched rows


	@Override
	public XTMetaData calculateOutputMetaData(int outputNum) {
		XTMetaData md = null;
		try
		{
			XTProps props = getNodeProperties();
			// A copy is returned, so the caller's metadata is kept separate. Any failure returns
			// null.
			md = (XTMetaData)initializeMultiOutputMetaData(props, true).clone();
		}
		catch(Exception ex) {}

		return md;
	}



    @Override
    public boolean executeDataCacheProc() throws Exception
    {
		return multiJoin();
    }


// major methods


public boolean multiJoin() throws Exception
{
	XTProps props = getNodeProperties();

	m_sqlCrossJoin = props.getBoolean(SQL_CROSS_ATTRIBUTE_TAG, false);
	m_onlyUnmatched = props.getBoolean(ONLY_UNMATCHED_ATTRIBUTE_TAG, false);


	boolean byKey = useKeys(props);
	// Sorting is done only for a key join that is not a cross join. Otherwise the cache files are
	// read in place.
	boolean sortRequired = props.getBoolean(SORT_ATTRIBUTE_TAG, true) && byKey && !m_sqlCrossJoin;
	int rowChunkSize = getMaxRowsPerBlock();
	int numInputs = getNumInputs();

	// step: choose the input files (temp files for sorted output if joining by key)
	File[] sortedFiles = new File[numInputs];
	if (sortRequired) {
		for (int i = 0; i < numInputs; i++) {
			sortedFiles[i] = createWorkspaceTempFile("join", "tmp");
			// The sorted temp files are deleted at the end of multiJoin. deleteOnExit covers an
			// early return.
			sortedFiles[i].deleteOnExit();
		}
	}
	else {
		for (int i = 0; i < numInputs; i++) {
			sortedFiles[i] = new File(getInputDataCacheFileName(i));
		}
	}

	// step: get metadata and check sort keys (if any)
	XTMetaData metaData[] = new XTMetaData[numInputs];
	for (int i = 0; i < numInputs; i++) {
		metaData[i] = getInputMetaData(i);
	}

	Vector inputKeys[] = getMultiColumnKeys(props, numInputs);

	if (numInputs > 0) {
		int numKeys = inputKeys[0].size();
		int i, k;
		// The k-th key of every input must have the same column type as the k-th key of input 0.
		// Each input is expected to list at least as many keys as input 0.
		for (k = 0; k < numKeys; k++) {
			String keyName = (String)inputKeys[0].get(k);
			String type = metaData[0].getColumnType(keyName);
			for (i = 1; i < numInputs; i++) {
				String testKeyName = (String)inputKeys[i].get(k);
				String testType = metaData[i].getColumnType(testKeyName);
				if (type.equals(testType) == false) {
					String errorMsg = "mismatched key types: " + keyName + "(" + type + ") & " +
										testKeyName + "(" + testType + ")";
					throw new RuntimeException(errorMsg);
				}
			}
		}
	}

	// step: sort inputs by keys (if key join required)
	String origText = (String)EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);
	if (sortRequired) {
		for (int i = 0; i < numInputs; i++) {
			File unsortedFile = new File(getInputDataCacheFileName(i));
			Object[] keys = inputKeys[i].toArray();
			String[] sortColumnOrder = new String[keys.length];
			boolean[] sortAscend = new boolean[keys.length];
			boolean[] sortNAsTop = new boolean[keys.length];
			boolean[] sortAlpha = new boolean[keys.length];
			// Every key is sorted ascending and alphabetically, with NA values placed at the
			// bottom. Only sortAlpha[0] is passed to the sort.
			for (int k = 0; k < keys.length; k++) {
				sortColumnOrder[k] = (String)keys[k];
				sortAlpha[k] = true;
				sortAscend[k] = true;
				sortNAsTop[k] = false;
			}
			String str = origText + " Input File " + Integer.toString(i);
			EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {str});
			boolean success = SortAndShuffle.sort(unsortedFile, sortedFiles[i],
					metaData[i], this, rowChunkSize, sortColumnOrder, sortAscend,
					sortNAsTop, sortAlpha[0], true);
			EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {origText});
			resetProgressIndicator();
			if (!success) {
				return false;
			}
		}
	}

	// step: set up the joined output file
	String str = origText + ": Joining Files...";
	EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {str});
	resetProgressIndicator();
	File joinedFile = new File(getOutputDataCacheFileName(0));

	// step: build outbuf to append results to
	XTMetaData outputMD = initializeMultiOutputMetaData(props, true);
	boolean joinUnmatched[] = getMultiUnmatched(props, numInputs);


	boolean success = true;
	// A cross join takes the key path even when no keys are set, so that it can form the cross
	// product.
	if (byKey || m_sqlCrossJoin)
		success = multiJoinByKey(sortedFiles, joinedFile, inputKeys, metaData, joinUnmatched, outputMD);
	else
		success = multiJoinByRow(sortedFiles, joinedFile, metaData, joinUnmatched, outputMD);
	// The row count was set on outputMD by the join methods.
	setOutputMetaData(0, outputMD);


	EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {origText});
	resetProgressIndicator();


	// step: delete the sorted files
		if (sortRequired) {
			for (int i = 0; i < numInputs; i++) {
				sortedFiles[i].delete();
			}
		}

	return success;
}


public static Vector[] getMultiColumnKeys(XTProps props, int numInputs) throws Exception
{
	Vector inputKeys[] = new Vector[numInputs];
	String keyPath[] = new String[] {KEY_COLUMN_KEY_ATTRIBUTE_TAG, ""};
	for (int i = 0; i < numInputs; i++) {
		keyPath[1] = Integer.toString(i);
		// A single left or right key property takes priority over the inputKeys sub-property.
		// Input 0 uses the left key, and every other input uses the right key.
		String oldKey = (i == 0)? props.getValue(LEFT_KEY_COLUMN_ATTRIBUTE_TAG) :
				props.getValue(RIGHT_KEY_COLUMN_ATTRIBUTE_TAG);
		if (oldKey.length() == 0)
			inputKeys[i] = props.getSubPropertyValues(keyPath);
		else {
			inputKeys[i] = new Vector();
			inputKeys[i].add(oldKey);
		}
	}
	return inputKeys;
}


public static boolean[] getMultiUnmatched(XTProps props, int numInputs)
{
	// step: get join data from property (for error checking/returning)
		boolean inputKeys[] = new boolean[numInputs];

	String joinType = props.getValue(JOIN_TYPE_ATTRIBUTE_TAG, "");
	// A named join type always returns two entries, whatever numInputs is.
	if (joinType.equals(FULL_TYPE_ATTRIBUTE_TAG)) {
			return new boolean[] {true, true};
	}
	else if (joinType.equals(LEFT_TYPE_ATTRIBUTE_TAG)) {
			return new boolean[] {true, false};
	}
	else if (joinType.equals(RIGHT_TYPE_ATTRIBUTE_TAG)) {
			return new boolean[] {false, true};
	}
	else if (joinType.equals(INNER_TYPE_ATTRIBUTE_TAG)) {
			return new boolean[] {false, false};
	}

	Vector joinVals = props.getSubPropertyValues(JOIN_VALUES_ATTRIBUTE_TAG);
	// Unless exactly one includeUnmatched value exists per input, every input keeps its unmatched
	// rows.
	if (joinVals.size() != numInputs) {
		for (int i = 0; i < numInputs; i++) {
			inputKeys[i] = true;
		}
	}
	else {
		for (int i = 0; i < numInputs; i++) {
			inputKeys[i] = joinVals.get(i).equals("true");
		}
	}

	return inputKeys;
}


	// use the column suffix sub property, otherwise fall back to the left/right suffix properties
public static String[] getMultiSuffii(XTProps props, int numInputs)
{
	// compute column suffii if col suffii property doesn't exist
	Vector columnSuffii = props.getSubPropertyValues(COLUMN_SUFFII_ATTRIBUTE_TAG);
	if (columnSuffii.size() == 0) {
		columnSuffii.add(props.getValue(LEFT_COLUMN_SUFFIX_ATTRIBUTE_TAG, "1"));
		columnSuffii.add(props.getValue(RIGHT_COLUMN_SUFFIX_ATTRIBUTE_TAG, "2"));
	}

	// correct size
	if (columnSuffii.size() != numInputs) {
		columnSuffii.removeAllElements();
		for (int i = 0; i < numInputs; i++) {
			columnSuffii.add(Integer.toString(i+1));
		}
	}

	String[] suffii = new String[numInputs];
	for (int i = 0; i < numInputs; i++)
		suffii[i] = (String)columnSuffii.get(i);
	return suffii;
}


	// this method is common to all join algorithms and the output metadata calculation
private XTMetaData initializeMultiOutputMetaData(XTProps props, boolean calcLevels) throws Exception
{
	// get join types
	int numInputs = getNumInputs();
	boolean useKeys = useKeys(props);
	String[] columnSuffii = getMultiSuffii(props, numInputs);

	// get column names and roles
	XTMetaData[] md = new XTMetaData[numInputs];
	Vector[] columnNames = new Vector[numInputs];
	Vector[] columnRoles = new Vector[numInputs];
	HashMap[] colNamesMap = new HashMap[numInputs];
	int maxColumnCount = 0;

	for (int i = 0; i < numInputs; i++)
	{
		md[i] = getInputMetaData(i);
		columnNames[i] = md[i].getColumnNames();
		columnRoles[i] = md[i].getColumnRoles();

		maxColumnCount += md[i].getNumColumns();

		colNamesMap[i] = new HashMap(md[i].getNumColumns());
		for (int col = 0; col < md[i].getNumColumns(); col++)
		{
			Object cn = columnNames[i].get(col);
			colNamesMap[i].put(cn, cn);
		}
	}

	// build output meta data
	XTMetaData outputMD = new XTMetaData();

	// get level data from all input key columns (int input file order by input file number)
	m_inputKeys = getMultiColumnKeys(props, numInputs);
	Vector[] inputKeyLevelVector = null;
	// Each key's levels are merged in input order, keeping the first occurrence. For example, if
	// input 0 has levels a,b and input 1 has b,c, the result is a=0, b=1, c=2.
	for (int i = 0; useKeys && i < numInputs; i++)
	{
		if (i == 0)
		{
			m_inputKeyLevels = new HashMap[m_inputKeys[0].size()];
			inputKeyLevelVector = new Vector[m_inputKeyLevels.length];
		}
		for (int j = 0; j < m_inputKeys[i].size(); j++)
		{
			String inputKey = (String)m_inputKeys[i].get(j);
			if (i == 0)
			{
				m_inputKeyLevels[j] = new HashMap();
				inputKeyLevelVector[j] = new Vector();
			}
			if (md[i].isCategoricalColumn(inputKey))
			{
				Vector levels = md[i].getCategoricalDataFieldLevels(inputKey);
				for (int level = 0; level < levels.size(); level++)
				{
					String strLevel = (String)levels.get(level);
					if (m_inputKeyLevels[j].get(strLevel) == null)
					{
						m_inputKeyLevels[j].put(strLevel, new Integer(m_inputKeyLevels[j].size()));
						inputKeyLevelVector[j].add(strLevel);
					}
				}
			}
		}
	}

	// get column names, check uniqueness
	HashMap columnNameResolution = new HashMap(maxColumnCount);
	for (int i = 0; i < numInputs; i++) {
		for (int col = 0; col < md[i].getNumColumns(); col++) {
			Object cn = columnNames[i].get(col);
			// Each column name maps to the list of inputs that contain it. A list longer than one
			// means the name needs a suffix.
			Vector vec = (Vector)columnNameResolution.get(cn);
			if (vec == null) {
				vec = new Vector();
				vec.add(new Integer(i));
				columnNameResolution.put(cn, vec);
			}
			for (int input = i; input < numInputs; input++) {
				if (input != i) {
					Object val = colNamesMap[input].get(cn);
					if (val != null) {
						vec.add(new Integer(input));
					}
				}
			}
		}
	}

	// use meta data from all inputs
	for (int i = 0; i < numInputs; i++) {
		for (int col = 0; col < md[i].getNumColumns(); col++)
		{
			String cn = (String)columnNames[i].get(col);
			String role = (String)columnRoles[i].get(col);

			Vector vec = (Vector)columnNameResolution.get(cn);
			int keyNum = m_inputKeys[i].indexOf(cn);
			boolean isKey = useKeys && keyNum != -1;	// is this a key column
			String uniqueName = cn;
			if ((vec == null) || (vec.size() == 1) || ((i == 0) && isKey)) {
				// skip fixing name if it is unique or if it is a key column (i.e. first instance)
			}
			else {
				String suffix = columnSuffii[i];
				// If the suffixed name is already taken, dots are prefixed until it is free. For
				// example, "x" becomes "x2", or "x.2" if an "x2" column already exists.
				while (columnNameResolution.get(uniqueName+suffix) != null) {
					suffix = "." + suffix;
				}
				uniqueName += suffix;
			}
			// Key columns are emitted once, from input 0, and their roles are left at the default.
			if ((i == 0) || !isKey)	{ 	// only add key columns to first file
				if (md[i].isCategoricalColumn(cn))	{
					Vector newLevels = (!calcLevels)? new Vector() :
										(isKey)? inputKeyLevelVector[keyNum] :
										md[i].getCategoricalDataFieldLevels(cn);
					outputMD.appendCategoricalDataField(uniqueName, newLevels);
				}
				else if (md[i].isStringColumn(cn)) {
					int stringWidth = md[i].getStringDataFieldWidth(cn);
					outputMD.appendStringDataField(uniqueName,stringWidth);
				}
				else if (md[i].isDateTimeColumn(cn)) {
					outputMD.appendDateTimeDataField(uniqueName);
				}
				else if (md[i].isBlobColumn(cn)) {
					String blobClass = md[i].getBlobDataFieldClassName(cn);
					outputMD.appendBlobDataField(uniqueName, blobClass);
				}
				else {
					outputMD.appendContinousDataField(uniqueName);
				}
			}
			if (!isKey) { // set roles for non-key columns only
				outputMD.setDataFieldRole(uniqueName, role);
			}
		}
	}

	return outputMD;
}


private boolean multiJoinByKey(File sortedFiles[], File joinedFile, Vector[] inputKeys,
		XTMetaData metaData[], boolean joinUnmatched[], XTMetaData outputMD) throws Exception
{
	int numInputs = sortedFiles.length;

	// open sorted input files
	RowComparison rowData[] = new RowComparison[numInputs];
	RowComparison sortData[] = new RowComparison[numInputs];	// used to preserve order when sorting
	for (int i = 0; i < numInputs; i++) {
		RandomAccessFile ra = new RandomAccessFile(sortedFiles[i], "r");
		// sortData is re-sorted each step, while rowData keeps the inputs in their original order
		// for output.
		rowData[i] = new RowComparison(ra, metaData[i], i, joinUnmatched[i], getNodeID(), inputKeys[i]);
		sortData[i] = rowData[i];
		rowData[i].init();
	}

	// build outbuf to append results to
	FileOutputStream joinedStream = new FileOutputStream(joinedFile);
	BufferedOutputStream joinedBuffer = new BufferedOutputStream(joinedStream);
	DataOutputStream joinedOutputStream = new DataOutputStream(joinedBuffer);
	DataCacheRowBuf outbuf = new DataCacheRowBuf(outputMD);

	// if there are blobs - open blob file for output
	BufferedOutputStream outBlobFile = null;
	if (outbuf.containsBlobs()) {
		try {
			String outBlobFileName = getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0);
			// If the blob file cannot be opened, the join proceeds without a blob output file.
			outBlobFile = new BufferedOutputStream(new FileOutputStream(outBlobFileName, false));
			outbuf.setWriteBlobFile(outBlobFile);
		}
		catch(Exception ex) {
		}
	}

	boolean ok = true;
	long numRows = 0;

	// step: join inputs
	for (boolean someData = true; someData; ) {
		// step: sort data
		Arrays.sort(sortData);

		// step: output current rows and read next set of equal rows
		numRows += outputRows(rowData, sortData, outbuf, joinedOutputStream);

		if (isInterruptRequested()) {
			ok = false;
			break;
		}

		// step: update progress
		if (m_readRowCounter < 0) {
			double totalRowsAvailable = 0.0;
			// Progress is the share of rows read across all inputs, in percent.
			double totalRowsRead = 0.0;
			for (int i = 0; i < numInputs; i++) {
				totalRowsAvailable += (double)metaData[i].getNumRows();
				totalRowsRead += (double)rowData[i].getCurrentRowNum();
			}
			if (totalRowsAvailable > 0.0) {
				updateProgressIndicator((int)(100.0*totalRowsRead/totalRowsAvailable));
			}
			m_readRowCounter = 500;
		}

		// step: check for finished inputs
		someData = false;
		// The loop ends only when every input is exhausted.
		for (int i = 0; !someData && (i < numInputs); i++) {
			if (!rowData[i].isDone())
				someData = true;
		}
	}

	outputMD.setNumRows(numRows);
	if (outBlobFile != null) {
		outBlobFile.flush();
		outBlobFile.close();
	}

	// close open data files (release lock)
	for (int i = 0; i < numInputs; i++) {
		rowData[i].close();
	}

	joinedOutputStream.flush();
	joinedOutputStream.close();

	return ok;
}


private boolean multiJoinByRow(File sortedFiles[], File joinedFile, XTMetaData metaData[],
		boolean joinUnmatched[], XTMetaData outputMD) throws Exception
{
	int numInputs = sortedFiles.length;

	// open sorted input files
	RowComparison rowData[] = new RowComparison[numInputs];
	// This holds the row count of the longest input that keeps unmatched rows, or -1 if no input
	// keeps them. Output stops after that many rows. With -1 it stops at the first exhausted
	// input, which gives inner semantics.
	long maxUnmatchedRows = -1;
	for (int i = 0; i < numInputs; i++) {
		RandomAccessFile ra = new RandomAccessFile(sortedFiles[i], "r");
		rowData[i] = new RowComparison(ra, metaData[i], i, joinUnmatched[i], getNodeID(), new Vector());
		rowData[i].init();

		// keep track of whether to stop output as soon as we're done with an unmatched join file
		if (joinUnmatched[i]) {
			if (metaData[i].getNumRows() > maxUnmatchedRows) {
				maxUnmatchedRows = metaData[i].getNumRows();
			}
		}
	}


	// build outbuf to append results to
	FileOutputStream joinedStream = new FileOutputStream(joinedFile);
	BufferedOutputStream joinedBuffer = new BufferedOutputStream(joinedStream);
	DataOutputStream joinedOutputStream = new DataOutputStream(joinedBuffer);
	DataCacheRowBuf outbuf = new DataCacheRowBuf(outputMD);

	// if there are blobs - open blob file for output
	BufferedOutputStream outBlobFile = null;
	if (outbuf.containsBlobs()) {
		try {
			String outBlobFileName = getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0);
			outBlobFile = new BufferedOutputStream(new FileOutputStream(outBlobFileName, false));
			outbuf.setWriteBlobFile(outBlobFile);
		}
		catch(Exception ex) {
		}
	}

	boolean anyleft = false, anyDone;
	boolean someData[] = new boolean[numInputs]; // files that matter left to look at
	for (int i = 0; i < numInputs; i++) {
		someData[i] = !rowData[i].isDone();
		if (someData[i]) {
			anyleft = true;
		}
	}

	long numRows = 0;
	for (anyDone = false; anyleft; )
	{
		// write current row & reset anyleft
		boolean lastWriteFinishedAnInput = anyDone;
		anyDone = false;
		anyleft = false;
		int outputCol = 0;

		// output current row and read next row
		for (int i = 0; i < numInputs; i++) {
			// An exhausted input keeps its last row buffered and is written as NA in the non-key
			// columns.
			outputCol = rowData[i].outputRow(outbuf, rowData[i], outputCol, !someData[i], true);
			rowData[i].update();

			// check for done
			someData[i] = !rowData[i].isDone();
			if (someData[i]) {
				anyleft = true;
			}
			else {
				anyDone = true;
			}
		}

		// output full row to joined file, if requested
		if (!m_onlyUnmatched || lastWriteFinishedAnInput)
		{
			outbuf.writeRow(joinedOutputStream);
			numRows++;
		}

		// bail out after outputting last matched row
		if ((maxUnmatchedRows > 0) && (numRows == maxUnmatchedRows)) {
			break;
		}
		else if ((maxUnmatchedRows == -1) && anyDone) {
			break;
		}
	}

	outputMD.setNumRows(numRows);
	if (outBlobFile != null) {
		outBlobFile.flush();
		outBlobFile.close();
	}

	// close open data files (release lock)
	for (int i = 0; i < numInputs; i++) {
		rowData[i].close();
	}

	joinedOutputStream.flush();
	joinedOutputStream.close();

	return true;
}



// key join and cross join output routine

private long outputRows(RowComparison origOrder[], RowComparison sortOrder[],
				DataCacheRowBuf outbuf, DataOutputStream outs)
		throws Exception
{
	int numInputs = sortOrder.length;

	int numRows = 0, equalInputs = 1;
	boolean[] naRow = new boolean[numInputs];
	// naRow is indexed by original input number. It is true for an input whose current key differs
	// from the smallest one, and those inputs get NA in the output row.
	for (int i = 1; i < numInputs; i++) {
		naRow[sortOrder[i].getInputNum()] = (sortOrder[0].compareTo(sortOrder[i]) != 0);
		if (naRow[sortOrder[i].getInputNum()] == false)
			equalInputs++;
	}

	// write out row of data
	int outputCol = 0;

	// equalInputs != numInputs signifies that there are rows with unmatched keys
	if (equalInputs < numInputs) {
		if (sortOrder[0].includeUnmatchedRows() || m_onlyUnmatched) {
			int outputInput = sortOrder[0].getInputNum();
			for (int i = 0; i < numInputs; i++) {
				boolean includeKeys = (i == 0);
				outputCol = origOrder[i].outputRow(outbuf, sortOrder[0],
							outputCol, (outputInput != i), includeKeys);
			}
			outbuf.writeRow(outs);
			// When keys differ, sortOrder[0] holds the smallest key among live inputs. That row is
			// written with every other input's non-key columns set to NA, but only if its input
			// keeps unmatched rows or only unmatched rows are wanted. Either way, only that input
			// then advances.
			numRows++;
		}

		// read next row
		sortOrder[0].update();
	}

	// equalInputs == numInputs signifies that match exists for all inputs
	else if (equalInputs == numInputs) {
		int[] equalCols = new int[equalInputs];
		long[] firstEqualRow = new long[equalInputs];
		int j = 0;
		for (int i = 0; i < numInputs; i++) {
			// collect the inputs whose keys match
			if (naRow[i] == false)
				equalCols[j++] = sortOrder[i].getInputNum();

			// remember first row for future reference
			firstEqualRow[i] = origOrder[i].getCurrentRowNum();
		}
		Arrays.sort(equalCols); // for cross join, sorted by orig input col num

		boolean notDone = true;
		do {
			// output all rows in cross join
			for (int i = 0; i < numInputs; i++) {
				boolean includeKeys = (i == 0);
				int sortOrderIndex = 0;
				if (m_sqlCrossJoin) {
					// Cross join compares no keys, so every input's own key values are written in
					// input order.
					sortOrderIndex = i;	// keys don't match, so must preserve original order
					includeKeys = true;
				}
				outputCol = origOrder[i].outputRow(outbuf, sortOrder[sortOrderIndex],
							outputCol, naRow[i], includeKeys);
			}

			// output matched rows unless only unmatched rows are requested
			if (!m_onlyUnmatched)
			{
				outbuf.writeRow(outs);
				numRows++;
			}

			// get ready for next iteration
			// read all equal rows in cross join
			outputCol = 0;
			// Odometer over the matched inputs, which yields their cross product. The last matched
			// input advances first. When its run of equal keys ends, readNextEqualRow rewinds it
			// to the run's first row and returns false, so the input before it advances. For
			// example, runs of 2 and 3 rows give 6 output rows.
			for (int eCol = equalInputs - 1; eCol >= 0; eCol--) {
				if (origOrder[equalCols[eCol]].readNextEqualRow(firstEqualRow[eCol])) {
					break;
				}
				else {
					// Running out of rows on the first matched input ends the cross product.
					notDone = (eCol != 0);
				}
			}

			if (!notDone) {
				// we are done, read the next row that's not equal
				for (int eCol = 0; eCol < equalInputs; eCol++) {
					origOrder[equalCols[eCol]].readNextUnequalRow();
				}
				break;
			}

			if (isInterruptRequested()) {
				return 0;
			}
		} while (true);
	}

	return numRows;
}

public static boolean useKeys(XTProps props)
{
	return props.getBoolean(KEY_COLUMN_ATTRIBUTE_TAG, false);
}

/**
 * The chunk path handles only the plain row-by-row join. Key, cross and only-unmatched joins go
 * through the data cache path instead, and hasCNKProc and hasDataCacheProc are always opposite.
 */
private boolean useFastRowWiseJoin() {
	XTProps props = getNodeProperties();
	return (props.getBoolean(KEY_COLUMN_ATTRIBUTE_TAG, false) == false) &&
		   (props.getBoolean(SQL_CROSS_ATTRIBUTE_TAG, false) == false) &&
		   (props.getBoolean(ONLY_UNMATCHED_ATTRIBUTE_TAG, false) == false);
}

// ******************* the CNK proc methods ********************

public boolean hasCNKProc() {
	return useFastRowWiseJoin();
}

public boolean hasDataCacheProc() {
	return !useFastRowWiseJoin();
}

public InputRequirements getInputRequirements(int inputNum) {
	return useFastRowWiseJoin() ? InputRequirements.getMinRequirements() :
		 	InputRequirements.getDefaultRequirements();
}

boolean[] m_inputUnmatched = null;
int[] m_inputNumColumns = null;
int[] m_inputRowsAvailable = null;

public CNKProc procCreate() throws Exception {

	// used for each setChunk()
	int numInputs = getNumInputs();
	m_inputUnmatched = getMultiUnmatched(getNodeProperties(), numInputs);
	m_inputNumColumns = new int[numInputs];
	for (int i = 0; i < numInputs; i++) {
		m_inputNumColumns[i] = getInputMetaData(i).getNumColumns();
	}
	m_inputRowsAvailable = new int[numInputs];

	CNKProcJavaTransform proc = new CNKProcJavaTransform();
	proc.setExecObject(this);
	return proc;
}


public void execute(CNKProcJavaTransform proc) {

	int numInputs = getNumInputs();

	// compute the number of rows per chunk
	int minRowsAvailable = -1;
	for (int i = 0; i < numInputs; i++) {
		m_inputRowsAvailable[i] = proc.getChunkInputRows(i);
		if ((minRowsAvailable < 0) || (m_inputRowsAvailable[i] < minRowsAvailable)) {
			minRowsAvailable = m_inputRowsAvailable[i];
		}
	}

	// keep streaming inputs that include unmatched rows once another input is exhausted
	if (minRowsAvailable < 1) {
		minRowsAvailable = -1;
		for (int i = 0; i < numInputs; i++) {
			if (!m_inputUnmatched[i]) {
				if (m_inputRowsAvailable[i] > 0) {	// clear the buffer!
					proc.setChunkInputReleaseAll(i);
					m_inputRowsAvailable[i] = 0;
				}
			}
			else if ((m_inputRowsAvailable[i] > 0) &&
					((minRowsAvailable < 0) || (m_inputRowsAvailable[i] < minRowsAvailable))) {
				minRowsAvailable = m_inputRowsAvailable[i];
			}
		}
	}

	// no chunks available
	if (minRowsAvailable < 1) {
		// No input can supply a row, so the chunk stream ends with zero output rows.
		proc.setChunkOutputReleaseRows(0, 0);
		proc.setChunkDone(true);
		return;
	}

	// set output data and release used input rows
	int outputColumn = 0;
	for (int i = 0; i < numInputs; i++) {
		// Inputs with fewer rows than the chunk size contribute nothing here, but their output
		// columns are still skipped over.
		int rows = Math.min(minRowsAvailable, m_inputRowsAvailable[i]);
  		if (rows > 0) {
			proc.copyData(0, outputColumn, 0, i, 0, 0, rows, m_inputNumColumns[i]);
			proc.setChunkInputReleaseRows(i, rows);
		}
		outputColumn += m_inputNumColumns[i];
	}
	proc.setChunkOutputReleaseRows(0, minRowsAvailable);
}



// local classes

	public int m_readRowCounter = 0;

	private class RowComparison implements Comparable {
		private int inputNum;
		private boolean includeUnmatched;
		private DataCacheRowBuf buf;
		private long rowNum;
		private int rowSize;

		private RandomAccessFile raf = null;
		private long m_rafPosition = -1;
		private RandomAccessFile blob = null;

		private boolean keys[];
		private int keyNums[];
		private int numKeys;
		private XTMetaData md;
		private Vector keyStrings;


		public RowComparison(RandomAccessFile raFile, XTMetaData metaData, int input,
								boolean unmatched, String nodeID, Vector strKeys)
			throws Exception
		{
			inputNum = input;
			includeUnmatched = unmatched;
			md = metaData;

			raf = raFile;
			m_rafPosition = -1;

			rowNum = 0;
			buf = new DataCacheRowBuf(md);
			rowSize = buf.getBytesPerRow();

			if (buf.containsBlobs()) {
				String leftBlobFileName = getNetworkManager().getInputDataBlobFileName(nodeID, inputNum);
				blob = new RandomAccessFile(leftBlobFileName, "r");
				buf.setReadBlobFile(blob);
			}

			numKeys = strKeys.size();
			keyNums = new int[numKeys];
			keys = new boolean[md.getNumColumns()];
			for (int i = 0; i < keys.length; i++)
				keys[i] = false;
			for (int i = 0; i < numKeys; i++) {
				String keyName = (String)strKeys.get(i);
				keyNums[i] = md.nameToOrdinal(keyName);
				// keys marks, by column ordinal, which columns are join keys for this input.
				keys[keyNums[i]] = true;
			}

			keyStrings = strKeys;
		}

		public int getInputNum() {
			return inputNum;
		}

		public boolean includeUnmatchedRows() {
			return includeUnmatched;
		}

		public long getCurrentRowNum() {
			return rowNum;
		}

		public void close() throws Exception {
			if (raf != null) {
				raf.close();
			}
			if (blob != null) {
				blob.close();
			}
		}


		public int compareTo(Object obj) {
			if (obj instanceof RowComparison) {

				//  don't sort if this is a cross join
				if (m_sqlCrossJoin) {
					return 0;
				}

				RowComparison comp = (RowComparison)obj;
				// Finished inputs sort after live ones. sortOrder[0] is therefore a live input for
				// as long as any input has rows left.
				if (comp.isDone()) {
					if (isDone())
						return 0;
					else
						return -1;
				}
				else if (isDone()) {
					return 1;
				}
				else {
					return internalCompareTo(comp.getKeyValues());
				}
			}
			return 1;
		}

		public boolean hasNext() {
			// True when at least one row follows the current one. isDone becomes true only after
			// stepping past the last row.
			return (rowNum < md.getNumRows()-1);
		}

		public boolean isDone() {
			return (rowNum >= md.getNumRows());
		}

		public void init() throws Exception {
			readNewRow(0);
		}

		public void update() throws Exception {
			readNewRow(rowNum+1);
		}

		// read a row of data from the specified row number
		public void readNewRow(long setRowNum) throws Exception {
			rowNum = setRowNum;
			// This is shared across all inputs and counts down one per row read. multiJoinByKey
			// refreshes progress whenever it drops below zero, which is roughly every 500 reads.
			m_readRowCounter--;

			long currentPos = m_rafPosition;
			long newPos = rowNum * rowSize;
			// The position is cleared before reading, so a failed read forces a seek next time. A
			// sequential read skips the seek.
			m_rafPosition = -1;

			if (newPos != currentPos) {
				raf.seek(newPos);
			}

			buf.readRow(raf);
			m_rafPosition = newPos + buf.getBytesPerRow();
		}

		public boolean readNextEqualRow(long firstEqualRow) throws Exception {
			Object[] currentKeyVals = getKeyValues();
			if (hasNext()) {
				update();

				if (internalCompareTo(currentKeyVals) != 0) {
					// we're done; position back on the first number again
					readNewRow(firstEqualRow);
					return false;
				}
				return true;
			}

			// we're done; position back on the first number again
			readNewRow(firstEqualRow);
			return false;
		}

		public boolean readNextUnequalRow() throws Exception {
			Object[] currentKeyVals = getKeyValues();

			if (isDone()) {
				return false;
			}

			update();
			while (internalCompareTo(currentKeyVals) == 0) {
				if (isDone()) {
					return false;
				}

				update();

				if (isInterruptRequested()) {
					return false;
				}
			}

			return true;
		}


		public int outputRow(DataCacheRowBuf outbuf, RowComparison comp,
					int startOutputCol, boolean NArow, boolean includeKeys) {

			int keyNum = 0;
			int outputCol = startOutputCol;
			int keyNumsLength = keyNums.length;

			for (int c = 0; c < buf.getNumColumns(); c++) {

				// skip key columns unless keys are to be included
				if (keys[c] && !includeKeys)
					continue;

				// non-key columns of an NA row are set to NA
				else if (NArow && !keys[c]) {
					outbuf.setNA(outputCol++);
					continue;
				}

				if (keys[c]) {

					// find the matching key column in the comparison row
					int compKeyColumnNum = c;
					// keyNum is left holding the key's position and is used below to choose the
					// merged level map.
					for (keyNum = 0; keyNum < keyNumsLength; keyNum++) {
						if (keyNums[keyNum] == c) {
							compKeyColumnNum = comp.keyNums[keyNum];
							break;
						}
					}

					// copy single column of data
					if (comp.buf.isFactor(compKeyColumnNum)) {
						double levNum = comp.buf.getDouble(compKeyColumnNum);
						String levelString = Double.isNaN(levNum)? null :
								comp.md.getCategoricalDataFieldLevel(compKeyColumnNum, (int)levNum);

						// Factor keys are written as their index in the level list merged across
						// all inputs, not the input's own level number. A level that is missing
						// from that list is written as NA.
						Integer levelInteger = (Integer)m_inputKeyLevels[keyNum].get(levelString);
						if (levelInteger == null)
						{
							outbuf.setNA(outputCol++);
							continue;
						}
						else
							outbuf.setDouble(outputCol++, levelInteger.doubleValue());
					}
					else {
						outbuf.copyColumn(outputCol++, compKeyColumnNum, comp.buf);
					}
				}
				else {
					outbuf.copyColumn(outputCol++, c, buf);
				}
			}

			return outputCol;
		}

		private Object[] getKeyValues()
		{
			Object[] values = new Object[numKeys];
			for (int i = 0; i < numKeys; i++) {
				int colNum = keyNums[i];
				double val = buf.getDouble(colNum);
				if (buf.isFactor(colNum)) {
					// A missing factor level becomes "", which sorts before every other string
					// key.
					values[i] = (Double.isNaN(val))? "" :
								 md.getCategoricalDataFieldLevel(colNum, (int)val);
				}
				else if (buf.isString(colNum)) {
					values[i] = buf.getString(colNum);
				}
				else if (buf.isTimeDate(colNum)) {
					values[i] = new Long(buf.getTimeDate(colNum));
				}
				else {
					values[i] = new Double(val);
				}
			}
			return values;
		}

		private int internalCompareTo(Object[] thatVals)
		{
			//  don't sort if this is a cross join
			if (m_sqlCrossJoin) {
				return 0;
			}

			// get values and compare
			Object[] thisVals = getKeyValues();
			for (int i = 0; i < thisVals.length; i++) {

				// compare key values
				if (thisVals[i] instanceof String) {
					int comparison = ((String)thisVals[i]).compareTo((String)thatVals[i]);
					if (comparison != 0)
						return comparison;
				}
				else if (thisVals[i] instanceof Long) {	// Notice - store timedate as long value
					int comparison = ((Long)thisVals[i]).compareTo((Long)thatVals[i]);
					if (comparison != 0)
						return comparison;
				}
				else if (thisVals[i] instanceof Double) {
					Double d1 = (Double)thisVals[i];
					Double d2 = (Double)thatVals[i];
					// Double.compareTo puts NaN after every number and treats two NaNs as equal,
					// so NA keys still match each other.
					if ((d1.isNaN()) || (d2.isNaN())) {
						return d1.compareTo(d2);
					}
					else {
						double thisVal = d1.doubleValue();
						double thatVal = d2.doubleValue();
						if (thisVal != thatVal) {
							return (thisVal < thatVal)? -1 : 1;
						}
					}
				}
			}
			return 0;
		}
	}
}
