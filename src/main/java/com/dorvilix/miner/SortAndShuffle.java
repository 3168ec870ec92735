/*
 * Sorts or shuffles a file of fixed-width rows, laid out as the given metadata describes, using an
 * external merge. Each chunk of rows is read into memory and ordered through an array of row byte
 * offsets, then written as a sorted run, and the runs are merged until one remains. Row sorts take
 * the N-way path (mergeSort with MultiFile and MergeFileSet) unless the static old-algorithm flag
 * is set. Every other case takes the pairwise path (chunkMergeSort, then mergeChunks), where a
 * column sort orders each sort column on its own into a narrower row layout. SortFile lets the
 * same code run on disk files or in-memory byte arrays, and static counters record timings and I/O
 * for getReport.
 */
package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Vector;

// sort for DataCache class

public class SortAndShuffle {
    /**
     * Number of input chunks on the pairwise path; chunkMergeSort writes one temp file per chunk,
     * so this is also the starting length of m_tempFiles.
     */
    private int		m_tempFileCount;
    /**
     * Set to 1 when rows stay whole and to the number of sort columns for a column sort; it sizes
     * the per-column cursor arrays in the column merges.
     */
    private int		m_numOverallComparisons = 1;
    private XTMetaData	m_outputMD = null; // filtered to the sorted-on columns for column sorts
    /**
     * Views onto rows in the narrower layout that holds only the sort columns; the column merges
     * use them as scratch cursors and as the write target.
     */
    private DataCacheRowBuf m_topRowFilteredBuf;
    private DataCacheRowBuf m_bottomFilteredRowBuf;
    private DataCacheRowBuf m_tempFilteredRowBuf;
    /**
     * Maps each input column ordinal to its ordinal in m_outputMD by looking up the column name,
     * so a sort column can be found in the narrower layout.
     */
    private int[]	m_in2out = null;
    /**
     * Share of the progress range given to the in-memory phase of the pairwise path; the remaining
     * 80 points are spread over the merge passes in mergeChunks.
     */
    private int		m_percentForSort = 20;
	/**
	 * Chunk buffers reused from one chunk to the next; chunkMergeSort replaces them only when the
	 * chunk byte size changes, which happens at most for the last chunk.
	 */
	private byte[]	m_chunkData = null;
	private int[]	m_sortOrder = null;
	private int[]	m_tempOrder = null;
	/**
	 * Static, so it applies to every sort in the process: when true, row sorts also take the
	 * pairwise path.
	 */
	private static boolean	m_useOldAlgorithm = false;
	public static void setUseOldAlgorithm(boolean val) { m_useOldAlgorithm = val; }
	public static boolean getUseOldAlgorithm() { return m_useOldAlgorithm; }
	/**
	 * Fan-in of the N-way path, also static and process-wide; getTempOutputFiles makes at most
	 * this many output files per pass.
	 */
	private static int	m_mergeNway = 4;
	/**
	 * When null there is no chunk-size limit from the network manager, no progress updates, no
	 * interrupt checks and no status text.
	 */
	EngineNode		m_engineNode; // may be null
	private DataCacheRowBuf m_topRowBuf;
	private DataCacheRowBuf m_bottomRowBuf;
	private long		m_totalRowCount;
	private int		m_totalColCount;
	private int		m_rowChunkSize;
	private int		m_bytesPerRow;
	private long		m_inputFileChunks;
	/**
	 * True to sort and false to shuffle; it picks the comparison or the random choice at each
	 * merge step.
	 */
	private boolean		m_sort;
	public static void setMergeNway(int val) { m_mergeNway = val; }
	public static int getMergeNway() { return m_mergeNway; }
	private boolean		m_absVal = false;
	private boolean		m_keepRowsIntact = false;
	private XTMetaData	m_inputMD = null;
	private boolean		m_alphabetical = false;
	private int[]		m_sortColumns = null;
	/**
	 * For each sort column, the level names of a categorical column when the sort is alphabetical;
	 * entries for other columns stay null.
	 */
	private String[][]	m_sortColumnsLevels = null;
	private boolean[]	m_sortAscending = null;
	private boolean[]	m_sortNAatTop = null;
    /**
     * Seed kept for the run; m_random is built from it only when shuffling and stays null when
     * sorting.
     */
    private long		m_randomSeed = 1;
    private MinerRandom m_random = null; 
	/**
	 * The single input stream that chunkMergeSort reads chunk after chunk, so the chunks must be
	 * processed in order.
	 */
	private DataInputStream	m_dataInputStream = null;
	/**
	 * Temp files waiting to be merged, in order; mergeChunks treats it as a queue, merging the
	 * first two and appending the result.
	 */
	private LinkedList	m_tempFiles = null;
	private SortFile	m_inputFile = null;
	private SortFile	m_outputFile = null;
	/**
	 * The output SortFile also serves as the factory for temp files, so temps go beside the output
	 * on disk or stay in memory when the output is in memory.
	 */
	private SortFile	m_tempDir = null;
	/**
	 * Progress state for the N-way path, in percent; each row read or written adds
	 * m_percentPerRow.
	 */
	private double		m_percentDone = 0, m_percentPerRow = 0;
	
	/**
	 * Instances are created only inside sortBase, one per call, because every field holds the
	 * state of a single run.
	 */
	private SortAndShuffle() { }

    /**
     * Wraps both files in SortFile, which throws IOException on a null File, and goes through the
     * private sort, which also updates the status text.
     */
    public static boolean sort(
		File unsortedFile, File sortedFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		String[] sortColumnOrder,
		boolean[] sortAscending,
		boolean[] sortNAatTop,
		boolean alphabetical,
		boolean keepRowsIntact
    ) throws Exception {
		return sort(
		    new SortFile(unsortedFile), new SortFile(sortedFile),
		    metaData,
		    engineNode,
		    rowChunkSize,
		    sortColumnOrder,
		    sortAscending,
		    sortNAatTop,
		    alphabetical,
		    keepRowsIntact);
	}

    /**
     * Same as sort, but with no status text change and an option to compare numeric columns by
     * absolute value.
     */
    public static boolean sortBase(
		File unsortedFile, File sortedFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		String[] sortColumnOrder,
		boolean[] sortAscending,
		boolean[] sortNAatTop,
		boolean alphabetical,
		boolean keepRowsIntact,
		boolean absoluteVals
    ) throws Exception{
		return sortBase(
		    new SortFile(unsortedFile), new SortFile(sortedFile),
		    metaData,
		    engineNode,
		    rowChunkSize,
		    sortColumnOrder,
		    sortAscending,
		    sortNAatTop,
		    alphabetical,
		    keepRowsIntact,
			absoluteVals);
	}

    /**
     * Column sort: the private version passes keepRowsIntact as false, so each sort column is
     * ordered on its own and the output keeps only those columns.
     */
    public static boolean columnSort(
		File unsortedFile, File sortedFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		String[] sortColumnOrder,
		boolean[] sortAscending,
		boolean[] sortNAatTop,
		boolean alphabetical, 
		boolean useAbsoluteValue) throws Exception {
		return columnSort(new SortFile(unsortedFile), new SortFile(sortedFile),
  		metaData,
   		engineNode,
   		rowChunkSize,
   		sortColumnOrder,
   		sortAscending,
   		sortNAatTop,
   		alphabetical,
		useAbsoluteValue);
    }

    /**
     * Uses the current time as the seed, so each call gives a different order; use the seeded
     * overload for a repeatable result.
     */
    public static boolean shuffle(
    	File unshuffledFile, File shuffledFile,
    	XTMetaData metaData,
    	EngineNode engineNode,
    	int rowChunkSize
    ) throws Exception {
		return shuffle(unshuffledFile, shuffledFile, metaData, engineNode, rowChunkSize, System.currentTimeMillis());
    }

    /**
     * With the same seed, input and chunk size, the N-way path makes the same random choices and
     * gives the same order.
     */
    public static boolean shuffle(
	    	File unshuffledFile, File shuffledFile,
	    	XTMetaData metaData,
	    	EngineNode engineNode,
	    	int rowChunkSize,
	    	long randomSeed
	    ) throws Exception {
			return shuffle(
			    new SortFile(unshuffledFile), new SortFile(shuffledFile),
			    metaData,
			    engineNode,
			    rowChunkSize,
			    randomSeed);
		}

    /**
     * A shuffle is sortBase with doSort false, no sort columns, null direction and NA arrays, and
     * keepRowsIntact true; so unless the old-algorithm flag is set it runs the N-way path with
     * random merge choices.
     */
    private static boolean shuffle(
		SortFile unshuffledFile, SortFile shuffledFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		long randomSeed
    ) throws Exception {
		// addStatusText returns the text it replaced, which is put back once the shuffle returns.
		String origText = addStatusText(engineNode, ": Shuffling Rows...");
		boolean ok = sortBase(unshuffledFile, shuffledFile,
			metaData, engineNode, rowChunkSize,
			new String[0], false, randomSeed, null, null, false, true, false);
		setStatusText(engineNode, origText);
		return ok;
    }

    private static boolean sort(
		SortFile unsortedFile, SortFile sortedFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		String[] sortColumnOrder,
		boolean[] sortAscending,
		boolean[] sortNAatTop,
		boolean alphabetical,
		boolean keepRowsIntact
    ) throws Exception {
		// Appends to the status line and keeps the old text so it can be put back after the sort.
		String origText = addStatusText(engineNode, ": Sorting Rows...");
		boolean success = sortBase(unsortedFile, sortedFile,
			metaData, engineNode, rowChunkSize,
		    sortColumnOrder, sortAscending, sortNAatTop, alphabetical,
		    keepRowsIntact, false);
		setStatusText(engineNode, origText);
		return success;
	}

    /**
     * Column-sort entry point: it fixes keepRowsIntact to false and passes the absolute-value
     * option through.
     */
    private static boolean columnSort(
		SortFile unsortedFile, SortFile sortedFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		String[] sortColumnOrder,
		boolean[] sortAscending,
		boolean[] sortNAatTop,
		boolean alphabetical,
		boolean useAbsoluteValue
    ) throws Exception {
			String origText = addStatusText(engineNode, ": Sorting Rows...");
			boolean success = sortBase(unsortedFile, sortedFile,
				metaData, engineNode, rowChunkSize,
			    sortColumnOrder, sortAscending, sortNAatTop, alphabetical,
			    false, useAbsoluteValue);
			setStatusText(engineNode, origText);
			return success;
		}

    /**
     * Fixes doSort to true, so the seed argument (0) is unused because m_random is built only for
     * shuffles.
     */
    private static boolean sortBase(
		SortFile unsortedFile, SortFile sortedFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		String[] sortColumnOrder,
		boolean[] sortAscending,
		boolean[] sortNAatTop,
		boolean alphabetical,
		boolean keepRowsIntact,
		boolean absoluteVals
    ) throws Exception {
			return sortBase(unsortedFile, sortedFile,
			    metaData, engineNode, rowChunkSize,
				sortColumnOrder, true, 0, sortAscending, sortNAatTop, alphabetical,
				keepRowsIntact, absoluteVals);
    }

    /**
     * Builds a SortAndShuffle from the arguments, works out the column ordinals and the chunk
     * count, then runs either the N-way path or the pairwise path; returns false when progress or
     * interrupt checks stop the run.
     */
    private static boolean sortBase(
		SortFile unsortedFile, SortFile sortedFile,
		XTMetaData metaData,
		EngineNode engineNode,
		int rowChunkSize,
		String[] sortColumnOrder,
		boolean doSort,
		long randomSeed,
		boolean[] sortAscending,
		boolean[] sortNAatTop,
		boolean alphabetical,
		boolean keepRowsIntact,
		boolean absoluteVals
    ) throws Exception {
		boolean	ok;
		// The report counters are static, so after this call they describe the most recent sort.
		initReport();
		EngineNetworkManager.m_statSorts++;

		// The arrays are checked only when sorting, because shuffle passes null direction and NA
		// arrays and an empty column list.
		if (doSort) {
			if (sortColumnOrder == null)
			throw new Exception("sortBase: null sortColumnOrder argument");
		    if (sortAscending == null
			|| sortAscending.length != sortColumnOrder.length)
			throw new Exception("sortBase: bad sortAscending argument");
		    if (sortNAatTop == null
			|| sortNAatTop.length != sortColumnOrder.length)
			throw new Exception("sortBase: bad sortNAatTop argument");
		}
		
		// With no rows, only an empty output is created (a file, or an empty byte array for
		// in-memory output) and no temp files are made.
		if (metaData.getNumRows() == 0) {
			sortedFile.getDataOutputStream(); // creates file or empty byte array
			sortedFile.close();
			endReport();
			return true;
		}
		SortAndShuffle sAs = new SortAndShuffle();

		sAs.m_inputMD = metaData;
		// Two full-width buffers let two rows of the same byte array be viewed at once for a
		// comparison.
		sAs.m_topRowBuf = new DataCacheRowBuf(metaData, false);
		sAs.m_bottomRowBuf = sAs.m_topRowBuf.copy(false);
		sAs.m_bytesPerRow = sAs.m_topRowBuf.getBytesPerRow();
		sAs.m_totalRowCount = metaData.getNumRows();
		sAs.m_totalColCount = metaData.getNumColumns();
		sAs.m_sort = doSort;
    	sAs.m_randomSeed = randomSeed;
		sAs.m_random = doSort ? null : new MinerRandom(randomSeed);
		// With an engine node, the network manager sets the chunk size from the node id and the
		// row width, replacing the caller's value.
		if (engineNode != null) {
			rowChunkSize = engineNode.getNetworkManager().limitRowsPerChunk(engineNode.getNodeID(), sAs.m_bytesPerRow);
		}
		sAs.m_rowChunkSize = rowChunkSize;
		sAs.m_engineNode = engineNode;
		sAs.m_keepRowsIntact = keepRowsIntact;
		sAs.m_absVal = absoluteVals;
		sAs.m_sortAscending = sortAscending;
		sAs.m_sortNAatTop = sortNAatTop;
		sAs.m_alphabetical = alphabetical;

		sAs.m_inputFile = unsortedFile;
		sAs.m_outputFile = sortedFile;
		// Temp files are created through the output SortFile, so they go in the output's directory
		// or in memory.
		sAs.m_tempDir = sortedFile;

		// Level-name arrays are needed only for alphabetical sorts; entries stay null for columns
		// that are not categorical.
		if (sAs.m_alphabetical) {
			sAs.m_sortColumnsLevels = new String[sortColumnOrder.length][];
		}
		sAs.m_sortColumns = new int[sortColumnOrder.length];
		Vector<String> levels = null;

		for (int i = 0; i < sAs.m_sortColumns.length; i++) {
		    sAs.m_sortColumns[i] = metaData.nameToOrdinal(sortColumnOrder[i]);

		    // Only categorical sort columns get level names; the comparison then orders them by
		    // level name instead of by level number.
		    if (sAs.m_alphabetical && metaData.getColumnType(sAs.m_sortColumns[i]).equals(
			XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)) {
			levels = metaData.getCategoricalDataFieldLevels(sortColumnOrder[i]);
			sAs.m_sortColumnsLevels[i] = new String[levels.size()];
			for (int j = 0; j < sAs.m_sortColumnsLevels[i].length; j++) {
			    sAs.m_sortColumnsLevels[i][j] = levels.get(j);
			}
		    }
		}
		// Ceiling division: 10 rows with a chunk size of 4 give 10/4 = 2, and since 4*2 != 10 the
		// count becomes 3.
		sAs.m_inputFileChunks = (int) (sAs.m_totalRowCount / rowChunkSize);
		if (sAs.m_rowChunkSize * sAs.m_inputFileChunks != sAs.m_totalRowCount) {
			sAs.m_inputFileChunks += 1;
		}
		ok = false;
		// m_keepRowsIntact was just set from keepRowsIntact, so a row sort on the new algorithm
		// always reaches mergeSort here.
		if (!m_useOldAlgorithm && keepRowsIntact) {
			if (sAs.m_keepRowsIntact) {
				ok = sAs.mergeSort();
			} else {
				throw new Exception("sAs.columnMergeSort() -- not implemented yet");
			}
			endReport();
			return ok;
		}
		// The pairwise path reads the input as one sequential stream; chunkMergeSort closes it
		// after the last chunk.
		sAs.m_dataInputStream = unsortedFile.getDataInputStream();
		// A row sort compares whole rows in one step; a column sort keeps a separate cursor pair
		// for each sort column.
		sAs.m_numOverallComparisons = keepRowsIntact?1:sortColumnOrder.length;
		if (keepRowsIntact) {
			// Rows stay whole, so the output keeps the full layout of the input.
			sAs.m_outputMD = (XTMetaData) metaData.clone();
		} else {
			// Builds the narrower layout that holds only the sort columns, in sort order; the
			// column merges write into it.
			Vector selCols = new Vector<String>(sortColumnOrder.length);
			for (int i = 0; i < sortColumnOrder.length; i++) {
				selCols.add(sortColumnOrder[i]);
			}
		    sAs.m_outputMD = metaData.selectiveClone(selCols);
			sAs.m_topRowFilteredBuf = new DataCacheRowBuf(sAs.m_outputMD);
			sAs.m_bottomFilteredRowBuf = new DataCacheRowBuf(sAs.m_outputMD);
			sAs.m_tempFilteredRowBuf = new DataCacheRowBuf(sAs.m_outputMD);
			sAs.m_in2out = new int[metaData.getNumColumns()];
			// Filled for every input column, but only entries for sort columns are read later.
			for (int i = 0; i < sAs.m_in2out.length; i++) {
				sAs.m_in2out[i] = sAs.m_outputMD.nameToOrdinal(metaData.ordinalToName(i));
			}
		}
		// Same ceiling division as above: one temp file per chunk, and the last may be short.
		sAs.m_tempFileCount = (int) (sAs.m_totalRowCount / rowChunkSize);
		if (sAs.m_rowChunkSize * sAs.m_tempFileCount != sAs.m_totalRowCount) {
			sAs.m_tempFileCount++;
		}
		sAs.m_tempFiles = new LinkedList();
		ok = sAs.mergeSortOld();
		endReport();
		return ok;

    }

	// sorts each input chunk in memory into temp files, then merges them
	//	N-way until a single run remains, which is written to the output file

	private boolean mergeSort() throws Exception {

		// Splits the rows into full chunks plus a remainder: 10 rows with chunk 4 give 2 full
		// subfiles and a last one of 2 rows; with 8 rows the remainder is 0 and the MultiFile
		// constructor turns the second full chunk into the last subfile.
		long	inputFileChunks = m_totalRowCount / m_rowChunkSize;
		long	extraChunkSize = m_totalRowCount % m_rowChunkSize;

		MultiFile in = new MultiFile(m_inputFile, inputFileChunks, m_rowChunkSize, extraChunkSize);
		// The first output set is sized from the number of input subfiles, one per chunk.
		MergeFileSet out = getTempOutputFiles(new MergeFileSet(in));

		// approximate total row I/O for progress reporting:
		// in-memory sort of each input chunk,
		// bottom-up merge iterations,
		// final iteration

		double numIterations = 1.0 + Math.log(inputFileChunks + 1) / Math.log(m_mergeNway);
		double totalRowIO = 2.0 * m_totalRowCount * (1 + numIterations);
		m_percentPerRow = 100.0 / totalRowIO;
		m_percentDone = 0;
		boolean ok = true;

		// On failure the partly written temp outputs are deleted before the exception is rethrown,
		// so no temp file is left behind.
		try {
			ok = inMemorySortSplit(out, in);
		}
		catch (Exception ex) {
			out.delete();
			throw ex;
		}
		if (!ok) {
			out.delete();
			return false;
		}
		// Marks the end of the in-memory phase so getReport can split time and comparisons between
		// the two phases.
		m_reportEndInMemory = System.currentTimeMillis();
		m_numComparisonsInMemory = m_numComparisons;
		// Each pass merges the j-th subfile of every file into one subfile, so the largest subfile
		// count shrinks by about a factor of N until every file holds a single subfile.
		while (out.getMaxSubfiles() > 1) {
			MergeFileSet nextOut = getTempOutputFiles(out);
			try {
				ok = mergeSort(nextOut, out);
			}
			catch (Exception ex) {
				nextOut.delete();
				out.delete();
				throw ex;
			}
			if (!ok) {
				nextOut.delete();
				out.delete();
				return false;
			}
			// The input set is deleted only after the next set is fully written, so a failed pass
			// can still clean up both.
			out.delete();
			out = nextOut;
		}
		// The final output is one subfile holding every row: with counts (1, total, 0) the
		// constructor moves the total into the last subfile and sets the full-subfile count to 0.
		MergeFileSet finalOut = new MergeFileSet(new MultiFile(m_outputFile, 1, m_totalRowCount, 0));
		try {
			// Merges the single remaining subfile of each temp file straight into the output file.
			ok = mergeSort(finalOut, out);
		}
		catch (Exception ex) {
			finalOut.delete();
			out.delete();
			throw ex;
		}
		out.delete();
		if (!ok) {
			finalOut.delete();
		}
		return ok;
	}

	/**
	 * Reads each input subfile (one chunk) into memory, orders it, and writes it as one subfile of
	 * the output set, which moves on to its next file when the current one is full.
	 */
	private boolean inMemorySortSplit(MergeFileSet out, MultiFile in) throws Exception {

		boolean ok = true;

		int chunkSize = m_rowChunkSize;
		// Arrays are sized to the smaller of the chunk size and the row count, so 50 rows with a
		// chunk size of 100 allocate room for 50 rows only.
		if (chunkSize > m_totalRowCount) {
			chunkSize = (int) m_totalRowCount;
		}
		int[] sortOrder = new int[chunkSize];
		int[] tempOrder = new int[chunkSize];
		byte[] chunkData = new byte[chunkSize * m_bytesPerRow];
		int		numRows;

		in.openForRead();
		out.openForWrite();
		while (!in.readEOF()) {
			// Reads the whole current subfile; closeSubfileRead then moves to the next one and
			// throws if any rows were left unread.
			numRows = in.readNextChunk(chunkData, chunkSize);
			in.closeSubfileRead();
			ok = sortInMemory(chunkData, sortOrder, tempOrder, numRows);
			if (!ok) {
				break;
			}
			for (int i = 0; i < numRows; i++) {
				// sortOrder holds byte offsets into chunkData, not row numbers, so rows are never
				// moved in memory.
				int index = sortOrder[i];
				// Pointing the buffer at the row's offset lets writeBuf copy that row's bytes
				// straight from chunkData.
				m_topRowBuf.setData(chunkData, index);
				out.writeBuf(m_topRowBuf);
				// Polls for an interrupt only about once every thousand rows, to keep the cost of
				// each row low.
				if (quickInterruptCheck()) {
					ok = false;
					break;
				}
			}
			if (!ok) {
				break;
			}
			// Closes the chunk as one subfile; MergeFileSet.closeSubfileWrite moves to the next
			// file once this one holds its planned count.
			out.closeSubfileWrite();
			// Each row is counted twice, once read and once written, matching the factor of 2 in
			// totalRowIO.
			m_percentDone += 2 * numRows * m_percentPerRow;
			if (isNodeProgressInterrupted(m_engineNode, (int) m_percentDone)) {
				ok = false;
				break;
			}
		}
		in.close();
		out.close();
		if (!ok) {
			out.delete();
		}
		return ok;
	}

	/**
	 * Fills sortOrder with byte offsets 0, b, 2b, ... (for 3 rows of 24 bytes: 0, 24, 48) and
	 * reorders them; returns false when an interrupt was requested, so the caller stops.
	 */
	private boolean sortInMemory(byte[] chunkData, int sortOrder[], int tempOrder[], int numRows) {
		int 	byteOffset = 0;
		for (int i = 0; i < numRows; i++) {
			sortOrder[i] = byteOffset;
			byteOffset += m_bytesPerRow;
		}
		if (m_sort) {
			inMemoryNonRecursiveMergeSort(chunkData, sortOrder, tempOrder, 0, numRows - 1);
		} else {
			inMemoryShuffle(chunkData, sortOrder, 0, numRows - 1);
		}
		return !isNodeInterruptRequested(m_engineNode);
	}

	/**
	 * One merge pass: each round takes the next subfile of every input file that has one, merges
	 * those rows into one output subfile, and moves all inputs on, until every input file reaches
	 * its end.
	 */
	private boolean mergeSort(MergeFileSet out, MergeFileSet in) throws Exception {

		in.openForRead();
		out.openForWrite();
		while (!in.readEOF()) {
			// Loads the first row of each active input into its buffer and orders the inputs by
			// those rows, or sets up remaining-row counts when shuffling.
			in.openForReadMerge();
			if (!mergeSortOneLayer(out, in)) {
				in.close();
				out.close();
				return false;
			}
			// Moves every input that still had a subfile past it; this needs every row of that
			// subfile to have been read.
			in.closeSubfileReadMerge();
			out.closeSubfileWrite();
		}
		in.close();
		out.close();
		return true;
	}

	/**
	 * Writes rows in merged order until getTopReadMergeBuf returns null; returns false when an
	 * interrupt or the progress callback stops the run.
	 */
	private boolean mergeSortOneLayer(MergeFileSet out, MergeFileSet in) throws Exception {

		int rowCnt = 0;
		while (true) {
			DataCacheRowBuf buf = in.getTopReadMergeBuf();
			if (buf == null) {
				break;
			}
			// The row is written before flushTopReadMergeBuf because, when sorting, the flush
			// reads the next row of that input into the same buffer.
			out.writeBuf(buf);
			in.flushTopReadMergeBuf();
			if (quickInterruptCheck()) {
				return false;
			}
			// Progress is posted in batches: with a chunk size of 100 the test first passes after
			// 101 rows, which are added at once and the count restarts.
			if (rowCnt > m_rowChunkSize) {
				m_percentDone += 2 * rowCnt * m_percentPerRow;
				rowCnt = 0;
				if (isNodeProgressInterrupted(m_engineNode, (int) m_percentDone)) {
					return false;
				}
			}
			rowCnt++;
		}
		// Adds the rows of the last, partial batch.
		m_percentDone += 2 * rowCnt * m_percentPerRow;
		if (isNodeProgressInterrupted(m_engineNode, (int) m_percentDone)) {
			return false;
		}
		return true;
	}

	/**
	 * Plans the next pass: with 10 input subfile layers and N=4, outputLayers=2 and 2 files get an
	 * extra layer, so the files hold 2, 2, 3 and 3 subfiles, and the next pass has at most 3
	 * layers.
	 */
	MergeFileSet getTempOutputFiles(MergeFileSet in) throws IOException {
		long	inputLayers = in.getMaxSubfiles();
		long	outputLayers = inputLayers / m_mergeNway;
		int		numWithExtraLayer = (int) (inputLayers % m_mergeNway);

		// With fewer layers than N, for example 3, there are 3 output files of one subfile each,
		// so the next check of getMaxSubfiles gives 1 and the final merge follows.
		int numOutputFiles = outputLayers == 0 ? numWithExtraLayer : m_mergeNway;
		MultiFile[] outMultiFiles = new MultiFile[numOutputFiles];
		for (int i = 0; i < numOutputFiles; i++) {
			boolean hasExtraLayer = outputLayers < 1 ? true: (numOutputFiles - (i + 1)) < numWithExtraLayer;
			// The extra layers go to the last files, so the earlier, smaller files fill first as
			// MergeFileSet writes the files in order.
			outMultiFiles[i] = new MultiFile(m_tempDir.createTempFile("sort", "tmp"), hasExtraLayer ? outputLayers + 1 : outputLayers);
		}
		return new MergeFileSet(outMultiFiles);
	}

    /**
     * Sorts each chunk into its own temp file, reporting up to m_percentForSort percent, then
     * frees the chunk buffers before the pairwise merge of the temp files.
     */
    private boolean mergeSortOld() throws Exception {

		for (int i = 0; i < m_tempFileCount; i++) {
			chunkMergeSort(i);
			// Example: after chunk 2 of 4, progress is (int) (20 * 2/4) = 10.
			int tempPercentDone = (int) (m_percentForSort * ((double) i / m_tempFileCount));
			if (isNodeProgressInterrupted(m_engineNode, tempPercentDone)) {
				return false;
			}
		}
		m_sortOrder = null;
		m_tempOrder = null;
		m_chunkData = null;
		m_reportEndInMemory = System.currentTimeMillis();
		m_numComparisonsInMemory = m_numComparisons;
		return mergeChunks();
    }

    /**
     * Reads the next chunk from the shared input stream, orders it in memory and writes it to a
     * new temp file added to m_tempFiles; it must be called with chunkNum 0, 1, 2, ... in turn.
     */
    private void chunkMergeSort(int chunkNum) throws IOException {
		int chunksize; // number of bytes to sort

		// The last chunk holds the remainder: 10 rows with chunk 4 give chunk 2 (10 - 8) *
		// bytesPerRow bytes, that is 2 rows.
		if (chunkNum == m_tempFileCount - 1) {
		    chunksize =
			(int) ((m_totalRowCount - (m_rowChunkSize * chunkNum)) * m_bytesPerRow);
		} else {
		    chunksize = m_rowChunkSize * m_bytesPerRow;
		}
		int totalLength = chunksize / m_bytesPerRow; // number of rows to sort

		// Arrays are reallocated only when the byte size changes, so every full chunk reuses the
		// same buffers.
		if (m_chunkData == null || m_chunkData.length != chunksize) {
		    m_chunkData = new byte[chunksize];
		    m_sortOrder = new int[totalLength];
		    m_tempOrder = new int[totalLength];
		}
		for (int i = 0, val = 0; i < totalLength; i++) {
		    m_sortOrder[i] = val;
		    val += m_bytesPerRow;
		}
		// readFully blocks until the whole chunk is read or throws EOFException, so a short input
		// ends the sort with an exception.
		m_dataInputStream.readFully(m_chunkData, 0, chunksize);
		if (chunkNum == m_tempFileCount - 1) {
		    m_dataInputStream.close();
		}
		if (m_sort) {
		    inMemoryNonRecursiveMergeSort(m_chunkData, m_sortOrder, m_tempOrder,
				 0, totalLength - 1);
		} else {
		    inMemoryShuffle(m_chunkData, m_sortOrder, 0, totalLength - 1);
		}
		SortFile tempFile = m_tempDir.createTempFile("sort", "tmp");
		// A lone temp file is renamed to the output by mergeChunks, so only files from runs with
		// several chunks are marked for deletion at exit.
		if (m_tempFileCount > 1) tempFile.deleteOnExit();
		m_tempFiles.add(tempFile);
		DataOutputStream out = tempFile.getDataOutputStream();
		writeSortedChunk(m_chunkData, m_sortOrder, out);
		out.flush();
		out.close();
    }

	private void inMemoryShuffle(byte[] data, int[] sortOrder, int startRowIndex, int endRowIndex) {

		// on input, sortOrder contains offsets into data for rows startRowIndex to endRowIndex
		// inMemoryShuffle() shuffles in place

		int		numRowsToSort = (endRowIndex - startRowIndex) + 1;
    	// Builds one key per row: a random int in the upper 32 bits and the row index in the lower
    	// 32, so sorting the keys orders the rows randomly while each key still carries its index.
    	long 	magicNums[] = new long[numRowsToSort];
		
        for (int i = 0; i < numRowsToSort; i++) {
        	long 	randomLong;
			long	randomInt = m_random.nextInt();
        	randomLong  = randomInt << 32;
        	randomLong |= i;
        	magicNums[i] = randomLong;
        }
        // On an interrupt, sortOrder keeps the identity order that sortInMemory filled in.
        if (isNodeInterruptRequested(m_engineNode)) {
			return;
        }
        Arrays.sort(magicNums);

		// in magicNums, the upper bits contain a random number and the lower
		// bits contain the original row number

        for (int i = 0; i < numRowsToSort; i++) {
        	// The low 32 bits give back the row index; a value outside the row range ends the
        	// shuffle early.
        	int		permIndex = (int)(magicNums[i] & 0xFFFFFFFFL);
			if (permIndex < 0 || permIndex >= numRowsToSort) {
				return;
			}
			// Turns the row index back into a byte offset, the form that sortOrder holds.
			sortOrder[i] = (permIndex) * m_bytesPerRow;
        }
	}
     
	/**
	 * Bottom-up merge: runs of size 1, 2, 4, ... are merged in pairs until one run covers all
	 * rows; a short last group is merged with its midpoint clamped to the last row, and after the
	 * first pass it is left as is when it has no bottom half.
	 */
	private void inMemoryNonRecursiveMergeSort(byte[] data, int[] sortOrder, int[] tempOrder, int startRowIndex, int endRowIndex) {
		// Example with 5 rows: pass 1 merges (0,0,1), (2,2,3) and the single row (4,4,4); pass 2
		// merges (0,1,3) and skips row 4; pass 3 merges (0,3,4). The first pass sends every row,
		// even a lone last one, through a merge, which in column mode rewrites it in the narrower
		// layout.
		int numRowsToSort = (endRowIndex - startRowIndex) + 1;
		int	sortedSubGroupSize = 1;
		int groupSize = sortedSubGroupSize * 2;
		while (true) {
			for (int i = startRowIndex; i < numRowsToSort ; i += groupSize) {
				boolean	ok;
				int		midpoint = i + sortedSubGroupSize - 1;
				if (i + groupSize > numRowsToSort) {
					if (midpoint > numRowsToSort - 1) {
						midpoint = numRowsToSort - 1;
					}
					// After the first pass a short group whose top half reaches the last row has
					// nothing to merge, so it is left alone; in later passes every merged span has
					// more than two rows.
					if (sortedSubGroupSize > 1 && midpoint >= numRowsToSort - 1) {
						continue;
					}
					ok = inMemoryMerge(data, sortOrder, tempOrder, i, midpoint, numRowsToSort - 1);
				} else {
					ok = inMemoryMerge(data, sortOrder, tempOrder, i, midpoint, i + groupSize - 1);
				}
				if (!ok) {
					return;
				}
			}
			// The pass with groupSize greater than the row count merges everything, so the loop
			// ends after it.
			if (groupSize > numRowsToSort) {
				return;
			}
			sortedSubGroupSize *= 2;
			groupSize *= 2;
		}
	}

    private void inMemoryRecursiveMergeSort(byte[] data, int[] sortOrder, int[] tempOrder, int startRowIndex, int endRowIndex) {
		if (startRowIndex < endRowIndex) {
			int     midpointRowIndex = (startRowIndex + endRowIndex) / 2;
			inMemoryRecursiveMergeSort(data, sortOrder, tempOrder, startRowIndex, midpointRowIndex);
			inMemoryRecursiveMergeSort(data, sortOrder, tempOrder, midpointRowIndex +1, endRowIndex);
			inMemoryMerge(data, sortOrder, tempOrder, startRowIndex, midpointRowIndex, endRowIndex);
		}
    }

    /**
     * Writes a sorted chunk to a temp file: whole rows in sortOrder order, or the compacted narrow
     * rows for a column sort.
     */
    private void writeSortedChunk(byte[] chunkData, int[] sortOrder, DataOutputStream out)
		throws IOException {

		// In a column sort the merges have already rearranged chunkData into narrow rows packed at
		// its start, so the first numRows * actBPR bytes are written as they stand and sortOrder
		// is not used; 4 rows with 16-byte narrow rows give 64 bytes.
		if (!m_keepRowsIntact) {
			int numRows = chunkData.length / m_bytesPerRow;
			int	actBPR = m_topRowFilteredBuf.getBytesPerRow();
			out.write(chunkData, 0, numRows * actBPR);
			return;
		}
		// Copies each whole row at the offset sortOrder names, giving the rows in sorted order.
		for (int i = 0; i < sortOrder.length; i++) {
		    int	index = sortOrder[i];
		    out.write(chunkData, index, m_bytesPerRow);
		}
    }

	// data: the bytes being sorted
	// sortOrder: on input, the entries from startRowIndex to midpointRowIndex and
	//		from midpointRowIndex + 1 to endRowIndex are each sorted
	//		on output, entries from startRowIndex to endRowIndex are sorted
	// tempOrder: temporary, can contain any value on input or output

	private boolean inMemoryMerge(byte[] data, int[] sortOrder, int[] tempOrder, int startRowIndex, int midpointRowIndex, int endRowIndex) {

		// A column sort merges each column on its own and moves bytes in data rather than entries
		// in sortOrder.
		if (!m_keepRowsIntact) {
	    	inMemoryMergeByColumn(data, sortOrder, tempOrder, startRowIndex, midpointRowIndex, endRowIndex);
			return true;
		}

		boolean pickTop = false;
		int     bottomRowIndex = midpointRowIndex + 1;
		int	topRowIndex = startRowIndex;
		int		length = (endRowIndex - startRowIndex) + 1;
		int		tempBaseIndex = startRowIndex;
		int		origLoc = startRowIndex;
		int		top;
		int		bottom;
		
		// Standard two-way merge of offset entries into tempOrder; when the comparison returns
		// zero the top entry is chosen, so equal rows keep their order.
		while (topRowIndex <= midpointRowIndex && bottomRowIndex <= endRowIndex) {

			top = sortOrder[topRowIndex];
			bottom = sortOrder[bottomRowIndex];
			if (m_sort) {
				pickTop = shouldSelectTop(data, top, bottom);
			} else {
			    // When shuffling, a fair coin picks the side.
			    pickTop = shouldRandomlySelectTop();
			}
			if (pickTop) {
				tempOrder[tempBaseIndex++] = sortOrder[topRowIndex++];
			} else {
				tempOrder[tempBaseIndex++] = sortOrder[bottomRowIndex++];
			}
			// Returning here skips the copy back, so this span of sortOrder keeps its two halves
			// as they were.
			if (quickInterruptCheck()) {
				return false;
			}
		}

		// One half is used up; the rest of the other half is already in order and is copied as a
		// block.
		if (topRowIndex <= midpointRowIndex) {
			System.arraycopy(sortOrder, topRowIndex, tempOrder, tempBaseIndex, midpointRowIndex - topRowIndex + 1);
		} else {
			System.arraycopy(sortOrder, bottomRowIndex, tempOrder, tempBaseIndex, endRowIndex - bottomRowIndex + 1);
		}
		// Copies only the merged span back, leaving entries outside startRowIndex..endRowIndex
		// untouched.
		System.arraycopy(tempOrder, origLoc, sortOrder, origLoc, length);
		return true;
	}

    /**
     * True while any sort column still has an unread row in either half; each column has its own
     * cursors in the two arrays.
     */
    private boolean keepMerging(int[] topRowIndex, int bottomRowIndex[], int midpointRowIndex, int endRowIndex) {

    	for (int i = 0; i < topRowIndex.length; i++) {
    		if (topRowIndex[i] <= midpointRowIndex) {
    			return true;
    		}
    	}
		for (int i = 0; i < bottomRowIndex.length; i++) {
			if (bottomRowIndex[i] <= endRowIndex) {
				return true;
			}
		}
		return false;
	 }
           
    /**
     * Copies one cell between row buffers, choosing the accessor by the source cell's type; for a
     * blob only the offset and length are copied, and a cell of any other type leaves dest
     * unchanged.
     */
    private void setRowBufData(DataCacheRowBuf src, int srcIndex, DataCacheRowBuf dest, int destIndex) {
    	if (src.isBlob(srcIndex)) {
    		dest.setBlobOffsetLength(destIndex, src.getBlobOffset(srcIndex), src.getBlobLength(srcIndex));
    	} else if (src.isString(srcIndex)) {
			dest.setString(destIndex, src.getString(srcIndex));		
    	} else if (src.isFactor(srcIndex)) {
    		int		srcLevelNum = src.getLevelNum(srcIndex);
    		dest.setLevelNum(destIndex, srcLevelNum);
    	} else if (src.isTimeDate(srcIndex)) {
    		dest.setTimeDate(destIndex, src.getTimeDate(srcIndex));   	    		
    	} else if (src.isDouble(srcIndex)) {
    		double	srcDbl = src.getDouble(srcIndex);
    		dest.setDouble(destIndex, srcDbl);
    	}
    }
    
	/**
	 * Merges each sort column on its own: column i has its own top and bottom cursors, so output
	 * row k holds the k-th value of each column in that column's order, and values from one input
	 * row can end up in different output rows. Output is in the narrower layout and replaces the
	 * span at startRowIndex * filteredRowLength.
	 */
	private void inMemoryMergeByColumn(byte[] data, int[] sortOrder, int[] tempOrder, int startRowIndex, int midpointRowIndex, int endRowIndex) {

		int		bottomRowIndex[] = new int[m_numOverallComparisons];
		int		topRowIndex[] = new int[m_numOverallComparisons];
		DataCacheRowBuf topRB = null, 
						botRB = null;
		int		tempBaseIndex = 0;
		boolean pickTop = false;
		boolean	firstLevelSort = false; // tells us if we're sorting on original or temp columns (except for single-row merge)
		int		length = (endRowIndex - startRowIndex) + 1;
		
		// Spans of one or two rows occur only in the first pass of inMemoryNonRecursiveMergeSort,
		// so they still read full-width input rows; all later spans read rows already in the
		// narrower layout.
		firstLevelSort = (length <= 2);
		
		for (int i = 0; i < m_numOverallComparisons; i++) {
			bottomRowIndex[i] = midpointRowIndex + 1;
			topRowIndex[i] = startRowIndex;
		}
		int	filteredRowLength = m_tempFilteredRowBuf.getBytesPerRow();
		// A scratch block of merged narrow rows, copied back at the end so that input rows are not
		// overwritten while they are still being read.
		byte[] tempData = new byte[filteredRowLength * length];

		// Each round builds one output row by taking one value per column; every column advances
		// exactly one cursor per round, so all columns run out together after length rounds.
		while (keepMerging(topRowIndex, bottomRowIndex, midpointRowIndex, endRowIndex)) {
			for (int i = 0; i < m_numOverallComparisons; i++) {
				int		outColIndex = m_in2out[m_sortColumns[i]];
				int		inColIndex = m_sortColumns[i];
				int		rowLength = m_bytesPerRow;
				// Full-width rows are read at offsets of bytesPerRow with input ordinals; narrow
				// rows at offsets of filteredRowLength with ordinals mapped through m_in2out.
				if (firstLevelSort) {
					topRB = m_topRowBuf;
					botRB = m_bottomRowBuf;
				} else {
					inColIndex = m_in2out[inColIndex];
					topRB = m_topRowFilteredBuf;
					botRB = m_bottomFilteredRowBuf;
					rowLength = filteredRowLength;
				}
				// Byte offset of the column's next row in each half, or -1 once that half is used
				// up.
				int		top = topRowIndex[i] <= midpointRowIndex
					? topRowIndex[i] * rowLength
					: -1;
				int		bottom = bottomRowIndex[i] <= endRowIndex
					? bottomRowIndex[i] * rowLength
					: -1;
				if (top == -1 && bottom == -1) { break; }
				pickTop = shouldSelectTopByColumn(data, top, bottom, i, topRB, botRB, !firstLevelSort);
				// Points the scratch buffer at output row tempBaseIndex inside tempData.
				m_tempFilteredRowBuf.setData(tempData, tempBaseIndex * filteredRowLength);
				if (pickTop) {
					// shouldSelectTopByColumn has already pointed the chosen buffer at its row, so
					// the cell can be copied from it straight away.
					setRowBufData(topRB, inColIndex, m_tempFilteredRowBuf, outColIndex);
					topRowIndex[i]++; 
				} else {
					setRowBufData(botRB, inColIndex, m_tempFilteredRowBuf, outColIndex);
					bottomRowIndex[i]++; 
				}
			}
			tempBaseIndex++;
		}
		// Writes the merged narrow rows back packed from startRowIndex * filteredRowLength; with
		// filteredRowLength no larger than the full row width, this never reaches past the end of
		// the span.
		System.arraycopy(
		    tempData, 0,
		    data, startRowIndex * filteredRowLength,
		    length * filteredRowLength);
	}

	/**
	 * Compares two whole rows of the same array at the given byte offsets over every sort column,
	 * using the shared full-width buffers.
	 */
	private boolean shouldSelectTop(byte[] data, int topRowIndex, int bottomRowIndex) {

		return shouldSelectTopByColumn(data, topRowIndex, bottomRowIndex, -1, m_topRowBuf, m_bottomRowBuf, false);

	}

	/**
	 * An offset of -1 marks a used-up side: the other side wins, and its buffer is still pointed
	 * at its row because callers copy from that buffer afterwards.
	 */
	private boolean shouldSelectTopByColumn(byte[] data, int topRowIndex, int bottomRowIndex, int sortOrderNum, DataCacheRowBuf topRowBuf, DataCacheRowBuf bottomRowBuf,
			boolean watchFilteredColumns) {

		if (topRowIndex == -1) {

			bottomRowBuf.setData(data, bottomRowIndex);
			return false;

		}
		if (bottomRowIndex == -1) {
			topRowBuf.setData(data, topRowIndex);
			return true;
		}
		topRowBuf.setData(data, topRowIndex);
		bottomRowBuf.setData(data, bottomRowIndex);
		return shouldSelectTopByColumn(sortOrderNum, topRowBuf, bottomRowBuf, watchFilteredColumns);
	}

    /**
     * Same rule for rows held in separate arrays, each starting at offset 0; a null array marks a
     * used-up side.
     */
    private boolean shouldSelectTopByColumn (byte[] topData, byte[] bottomData, int column, DataCacheRowBuf topRowBuf, DataCacheRowBuf bottomRowBuf,
			boolean watchFilteredColumns) {

		if (topData == null) {
			return false;
		}
	
		if (bottomData == null) {
			return true;
		}
	
	    topRowBuf.setData(topData,  0);
	    bottomRowBuf.setData(bottomData, 0);
	    return shouldSelectTopByColumn(column, topRowBuf, bottomRowBuf, watchFilteredColumns);
	}

	/**
	 * Returns true when the top row should come first, counting every call in m_numComparisons;
	 * with sortOrderNum of -1 all sort columns are compared in order, otherwise only that one.
	 */
	private boolean shouldSelectTopByColumn(int sortOrderNum, DataCacheRowBuf topRowBuf, DataCacheRowBuf bottomRowBuf,
			boolean watchFilteredColumns) {

				m_numComparisons++;

			// A whole-row comparison is handed to compareToRow over every sort column; a result of
			// zero or less selects the top row, so equal rows keep their order.
			if (!watchFilteredColumns && sortOrderNum < 0) {
			    int comp = topRowBuf.compareToRow(bottomRowBuf, m_sortColumns, m_sortAscending,
							     m_sortNAatTop, m_sortColumnsLevels, m_absVal);
			    return comp <= 0;
			}
	
	int		i;
	for (i = 0; i < m_sortColumns.length; i++) {
		int orderNum = sortOrderNum != -1 ? sortOrderNum : i;
		int sortColumn = m_sortColumns[orderNum];
		if (watchFilteredColumns) { 
			sortColumn = m_in2out[sortColumn];
		}
	    // NA rules: exactly one NA goes first when m_sortNAatTop is set for that column and last
	    // otherwise; two NA values are treated as equal and the next column decides.
	    if (topRowBuf.isNA(sortColumn)) {
			if (!bottomRowBuf.isNA(sortColumn)) {
			    return m_sortNAatTop[orderNum];
	  		}
	    } else {
			if (bottomRowBuf.isNA(sortColumn)) {
			    return !m_sortNAatTop[orderNum];
			} else {

			    int comparison = topRowBuf.compareTo(bottomRowBuf, sortColumn);
			    // With absolute values, -5 against 3 compares 5 with 3 and gives 1, overriding
			    // compareTo's signed result for doubles.
			    if (m_absVal && topRowBuf.isDouble(sortColumn)) {
					double top = Math.abs(topRowBuf.getDouble(sortColumn));
					double bot = Math.abs(bottomRowBuf.getDouble(sortColumn));
					if (top == bot) comparison = 0;
					else if (top > bot) comparison = 1;
					else if (top < bot) comparison = -1;
			    }
	
			    if (comparison != 0) {
					boolean topBigger;
					// For alphabetical categorical columns the two level names are compared as
					// strings instead of the stored level order.
					if (m_alphabetical && m_sortColumnsLevels[orderNum] != null) {
					    int topLevelNum = topRowBuf.getLevelNum(sortColumn);
					    int bottomLevelNum = bottomRowBuf.getLevelNum(sortColumn);
					    topBigger = m_sortColumnsLevels[orderNum][topLevelNum].
							    compareTo(m_sortColumnsLevels[orderNum][bottomLevelNum]) > 0;
					} else {
					    topBigger = comparison > 0;
					}
					// Example: ascending with the top larger gives true != true = false, so the
					// bottom row goes first; descending with the top larger gives true, so the top
					// goes first.
					return topBigger != m_sortAscending[orderNum];
			    }
			}
	    }

		// A single-column comparison that finds equal values stops after its one column and keeps
		// the top.
		if (sortOrderNum != -1) {
		    return true;
		}
	}
	// Every sort column tied, so the top row keeps its place.
	return true;
    }

    /**
     * A fair coin from the seeded generator.
     */
    private boolean shouldRandomlySelectTop() {

		return m_random.nextBoolean();
    }

    /**
     * Merges the temp files in pairs as a queue: the first two are merged into a new temp appended
     * at the end, until one remains; the last merge writes straight to the output. Example with A,
     * B, C: A+B gives D, then C+D goes to the output.
     */
    private boolean mergeChunks() throws Exception {

		int numFiles = m_tempFiles.size();

		// A single chunk needs no merge: its temp file replaces the output by renaming.
		if (numFiles == 1) {
	    	SortFile onlyFile = (SortFile) m_tempFiles.get(0);
	    	m_outputFile.delete();
	    	onlyFile.renameTo(m_outputFile);
	    	return true;
		}
	
		int origNumFiles = numFiles;
	
		// Estimates the passes as 1 + log2(files); with 5 files that is 1 + 2.32 = 3 after
		// truncation, so each row step adds 80 / (rows * 3) percent.
		int numIterations = (int)(1 + Math.log(origNumFiles)/Math.log(2));

		double percent = m_percentForSort;
		double totalRowsUsed = (double) m_totalRowCount * numIterations;
		double percentPerRow = (100.0 - percent) / totalRowsUsed;
	
		for (; numFiles > 1; numFiles = m_tempFiles.size()) {

	    	SortFile topFile, bottomFile, combinedFile;

	    	topFile = (SortFile) m_tempFiles.get(0);
	    	bottomFile = (SortFile) m_tempFiles.get(1);
	    	combinedFile = null;

	    	if (numFiles == 2) {
				combinedFile = m_outputFile;
	    	} else {
				combinedFile = m_tempDir.createTempFile("sort", "tmp");
				combinedFile.deleteOnExit();
	    	}
	    	percent = mergeFiles(topFile, bottomFile, combinedFile, percent, percentPerRow);

	    	// An interrupt ends the merge after the current pair; the files still queued are left
	    	// in place.
	    	if (isNodeInterruptRequested(m_engineNode)) return false;

	    	// The combined file is added before the inputs are removed, and index 1 is removed
	    	// before index 0 so that removing the first does not shift the second.
	    	m_tempFiles.add(combinedFile);
	    	m_tempFiles.remove(1);
	    	m_tempFiles.remove(0);
	    	topFile.delete();
	    	bottomFile.delete();

		}
		return true;
    }

	/**
	 * Streams a two-way merge of whole rows; compareRows holds the current top row in its first
	 * half and the current bottom row in its second, so shouldSelectTop can compare them at
	 * offsets 0 and m_bytesPerRow.
	 */
	private double mergeFiles(SortFile topFile, SortFile bottomFile, SortFile combinedFile, double percent, double percentIncrement)
			throws Exception {

		if (!m_keepRowsIntact) {
	    	return mergeFilesByColumn(topFile, bottomFile, combinedFile, percent, percentIncrement);
		}

    	DataInputStream topInputStream      = topFile.getDataInputStream();
    	DataInputStream bottomInputStream   = bottomFile.getDataInputStream();
    	DataOutputStream combinedOutputStream   = combinedFile.getDataOutputStream();
    	byte compareRows[] = new byte[m_bytesPerRow * 2];
    	boolean pickTop   = false;
    	boolean bottomRead = true;
    	boolean topRead = true;
	
		// An EOFException on the first read means that input is empty, and the other is simply
		// copied.
		try {
	    	topInputStream.readFully(compareRows, 0,  m_bytesPerRow);
		} catch (EOFException eofe) {
	    	topRead = false;
		}
	
		try {
	    	bottomInputStream.readFully(compareRows, m_bytesPerRow, m_bytesPerRow);
		} catch (EOFException eofe) {
	    	bottomRead = false;
		}
	
		while (topRead && bottomRead) {
	    	if (m_sort) {
	    		pickTop = shouldSelectTop(compareRows, 0, m_bytesPerRow);
	    	} else {
				pickTop = shouldRandomlySelectTop();
	    	}
	    	if (pickTop) {
				combinedOutputStream.write(compareRows, 0, m_bytesPerRow);
				percent += percentIncrement;
				// A refused progress update ends the merge at once; mergeChunks then checks for an
				// interrupt request.
				if (isNodeProgressInterrupted(m_engineNode, percent)) {
					return percent;
				}
				try {
		    		topInputStream.readFully(compareRows, 0, m_bytesPerRow);
				} catch (EOFException eofe) {
					topRead = false;
				}
	    	} else {
				combinedOutputStream.write(compareRows, m_bytesPerRow, m_bytesPerRow);
				percent += percentIncrement;
				if (isNodeProgressInterrupted(m_engineNode, percent)) {
					return percent;
				}
				try {
		    		bottomInputStream.readFully(compareRows, m_bytesPerRow, m_bytesPerRow);
				} catch (EOFException eofe) {
		    		bottomRead = false;
				}
	    	}
		}
	
		// Only one side can remain here; its rows are already in order and are copied through.
		while (topRead) {
	    	combinedOutputStream.write(compareRows, 0, m_bytesPerRow);
			percent += percentIncrement;
			if (isNodeProgressInterrupted(m_engineNode, percent)) {
				return percent;
			}
			try {
		    	topInputStream.readFully(compareRows, 0, m_bytesPerRow);
			} catch (EOFException eofe) {
				topRead = false;
			}
		}
	
		while (bottomRead) {
	    	combinedOutputStream.write(compareRows, m_bytesPerRow, m_bytesPerRow);
			percent += percentIncrement;
			if (isNodeProgressInterrupted(m_engineNode, percent)) {
				return percent;
			}
			try {
		    	bottomInputStream.readFully(compareRows, m_bytesPerRow, m_bytesPerRow);
			} catch (EOFException eofe) {
		    	bottomRead = false;
			}
		}
	
		combinedOutputStream.flush();
		topInputStream.close();
		bottomInputStream.close();
		combinedOutputStream.close();
	
		return percent;
	
	}

	/**
	 * Column version of the two-way merge: each sort column gets its own stream on each input file
	 * and its own row buffer, so each column moves through the files at its own position. Each
	 * output row takes the next winning value of every column.
	 */
	private double mergeFilesByColumn(SortFile topFile, SortFile bottomFile, SortFile combinedFile, double percent, double percentIncrement) throws Exception {

		DataCacheRowBuf[] topRowBuf = new DataCacheRowBuf[m_numOverallComparisons];
    	DataInputStream[] topInputStream = new DataInputStream[m_numOverallComparisons];
	
		DataCacheRowBuf[] bottomRowBuf = new DataCacheRowBuf[m_numOverallComparisons];
    	DataInputStream[] bottomInputStream = new DataInputStream[m_numOverallComparisons];
		DataOutputStream combinedOutputStream = combinedFile.getDataOutputStream();
		DataCacheRowBuf outputRowBuf = new DataCacheRowBuf(m_outputMD);
    	boolean[] bottomRead = new boolean[m_numOverallComparisons];
    	boolean[] topRead = new boolean[m_numOverallComparisons];
	
    	// ColumnInputSortFile opens a new, independent stream on each getDataInputStream call,
    	// which gives each column a separate read position in the same file.
    	ColumnInputSortFile topColumnInputFile = new ColumnInputSortFile(topFile);
		ColumnInputSortFile bottomColumnInputFile = new ColumnInputSortFile(bottomFile);

		for (int i = 0; i < m_numOverallComparisons; i++) {
			bottomInputStream[i] = bottomColumnInputFile.getDataInputStream();
			topInputStream[i] = topColumnInputFile.getDataInputStream();
			topRowBuf[i] = m_topRowFilteredBuf.copy();
			bottomRowBuf[i] = m_topRowFilteredBuf.copy();
			// Any exception on the first read of a stream marks that side empty for the column.
			try {
				bottomRead[i] = true;
				bottomRowBuf[i].readRowUnsafe(bottomInputStream[i]);
			} catch (Exception eofe) {
				bottomRead[i] = false;
	    	}
			try {
		    	topRead[i] = true;
		    	topRowBuf[i].readRowUnsafe(topInputStream[i]);
			} catch (Exception eofe) {
		    	topRead[i] = false;
			}
		}
		
		// One output row is reused: every cell is overwritten before each writeRow.
		byte[] outputRow = new byte[outputRowBuf.getBytesPerRow()];
		outputRowBuf.setData(outputRow, 0);
		boolean	done = false;
		
		while (!done) {
			for (int i = 0; i < m_numOverallComparisons; i++) {
		    	boolean pickTop;
		    	int		sortCol = m_in2out[m_sortColumns[i]];
		    	if (topRead[i] && bottomRead[i]) {
					byte[] topData = topRowBuf[i].getDataBytes();
					byte[] bottomData = bottomRowBuf[i].getDataBytes();
					// The shared narrow buffers serve only as scratch for the comparison; the
					// values themselves are copied from the per-column buffers below.
					pickTop = shouldSelectTopByColumn(topData, bottomData, i, m_topRowFilteredBuf, m_bottomFilteredRowBuf, true);
		    	} else {
		    		if (topRead[i]) {
		    			pickTop = true;
		    		} else {
		    			if (bottomRead[i]) {
		    				pickTop = false;
		    			} else {
		    				// Both sides used up for this column; since every column consumes one
		    				// row per round, all columns finish on the same round.
		    				done = true;
		    				break;
		    			}
		    		}
		    	}
		    	// Inputs and output share the narrow layout, so the column index is the same on
		    	// both sides.
		    	int		outputCol = sortCol;
		    	if (pickTop) {
		    		setRowBufData(topRowBuf[i], sortCol, outputRowBuf, outputCol);
					try {
						topRowBuf[i].readRowUnsafe(topInputStream[i]);
					} catch (EOFException eofe) {
					    topRead[i] = false;
					}
		  		} else {
		    		setRowBufData(bottomRowBuf[i], sortCol, outputRowBuf, outputCol);
					try {
						bottomRowBuf[i].readRowUnsafe(bottomInputStream[i]);
					} catch (EOFException eofe) {
		    			bottomRead[i] = false;
					}
		    	}
		  	}
            if (!done) {
            	outputRowBuf.writeRow(combinedOutputStream);
            }
		}
	
		combinedOutputStream.flush();
		for (int i = 0; i < m_numOverallComparisons; i++) {
	    	topInputStream[i].close();
	    	bottomInputStream[i].close();
		}
		combinedOutputStream.close();
	
		// Column merges do not advance progress, so the incoming percent is returned as it came.
		return percent;
	
	}

	/**
	 * Countdown for quickInterruptCheck; after each real check it restarts from
	 * m_quickInterruptCounterInit.
	 */
	private int		m_quickInterruptCounter = 0;
	private int		m_quickInterruptCounterInit = 1000;

	/**
	 * Report counters are static and shared by all sorts in the process; SortFile updates the file
	 * and byte counts as it opens streams.
	 */
	private static long	m_reportBegin;
	private static long	m_reportEndInMemory;
	private static long	m_reportEnd;
	private static long	m_numComparisonsInMemory;
	private static long	m_numComparisons;
	private static long	m_numFilesWritten;
	private static long	m_numFilesRead;
	private static long	m_numBytesRead;
	
	/**
	 * Post-decrement test: from a reset to 1000, the next 1001 calls return false and the one
	 * after that asks the network manager, so a real check happens once every 1002 calls.
	 */
	private boolean quickInterruptCheck() {
		if (m_quickInterruptCounter-- < 0) {
			m_quickInterruptCounter = m_quickInterruptCounterInit;
			return (m_engineNode != null && m_engineNode.getNetworkManager().isInterruptRequested());
		}
		return false;
	}
	
	/**
	 * A false return from updateProgressIndicator counts as a request to stop.
	 */
	private boolean	isNodeProgressInterrupted(EngineNode node, double percent) {
		return node != null && !node.updateProgressIndicator((int) percent);
	}
	
	private boolean	isNodeInterruptRequested(EngineNode node) {
		return node != null && node.getNetworkManager().isInterruptRequested();
	}
	
	/**
	 * With no engine node the status text is empty and nothing is sent to the application.
	 */
	private static String getStatusText(EngineNode node) {
		return (node == null)
	    	? ""
	    	: (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[] {});
	}

	private static void setStatusText(EngineNode node, String str) {
		if (node == null) return;
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {str});
	}

	/**
	 * Appends str to the current status line and returns the previous text so that the caller can
	 * restore it.
	 */
	private static String addStatusText(EngineNode node, String str) {
		String origText = getStatusText(node);
		String newStr = origText + str;
		setStatusText(node, newStr);
		return origText;
	}

	private static void initReport() {
		m_reportBegin = System.currentTimeMillis();
		m_numComparisons = 0;
		m_numFilesWritten = 0;
		m_numFilesRead = 0;
		m_numBytesRead = 0;
	}

	private static void endReport() {
		m_reportEnd = System.currentTimeMillis();
	}

	/**
	 * Times are shown in seconds with one decimal place: 12345 ms / 100 = 123 by integer division,
	 * then / 10.0 gives 12.3.
	 */
	public static Object[] getReport() {
		String[] labels = {"in-mem sort: secs", "in-mem sort: comparisons", "mergesort: secs", "mergesort: comparisons",
			"files read", "file written", "bytes read"};
		double[] stats = {(m_reportEndInMemory - m_reportBegin) / 100L / 10.0, m_numComparisonsInMemory,
			(m_reportEnd - m_reportEndInMemory) / 100L / 10.0, m_numComparisons - m_numComparisonsInMemory,
			m_numFilesRead, m_numFilesWritten, m_numBytesRead};
		return new Object[] {labels, stats};
	}

	/**
	 * Either a disk file or an in-memory byte array behind one interface; in-memory output is kept
	 * as a byte array when closed, so it can be read back or renamed into another in-memory
	 * SortFile.
	 */
	private static class SortFile {
		File	m_file = null;
		byte[]	m_data = null;
		/**
		 * The temp directory is worked out once, on the first createTempFile call.
		 */
		boolean	m_checkedTempDir = false;
		File	m_tempDir = null;

		ByteArrayOutputStream	m_byteArrayOutputStream = null;
		DataInputStream			m_dataInputStream = null;
		DataOutputStream    	m_dataOutputStream = null;
	
		SortFile(File f) throws IOException {
			if (f == null) {
				throw new IOException("SortFile given null file");
			}
			m_file = f;
		}
	
		SortFile(byte[] data) {
			m_data = data;
		}

		SortFile() {
		}

		/**
		 * Disk files give null; in-memory files give their stored bytes, or whatever the open
		 * output buffer holds so far.
		 */
		byte[] getBytes() {
			if (m_file != null) {
				return null;
			}
			if (m_data != null) {
				return m_data;
			}
			if (m_byteArrayOutputStream != null) {
				return m_byteArrayOutputStream.toByteArray();
			}
			return null;
		}

		/**
		 * Any open stream is closed first, so each SortFile has at most one open stream at a time;
		 * disk reads add the whole file length to m_numBytesRead.
		 */
		DataInputStream getDataInputStream() throws Exception {

			close();
			m_numFilesRead++;

			if (m_file != null) {
				long   len = m_file.length();
				m_numBytesRead += len;
				FileInputStream fileStream = new FileInputStream(m_file);
				BufferedInputStream buffer = new BufferedInputStream(fileStream);
		    	m_dataInputStream = new DataInputStream(buffer);
		    } else {
		    	byte[] data = getBytes();
				if (data == null) {
					throw new Exception("bad mem SortFile");
				}
		    	ByteArrayInputStream in = new ByteArrayInputStream(data);
		    	m_dataInputStream = new DataInputStream(in); 
		    }
		    	return m_dataInputStream;
			}
	
		/**
		 * Opening for output discards any previous in-memory contents, and FileOutputStream
		 * truncates an existing disk file.
		 */
		DataOutputStream getDataOutputStream() throws IOException {

			close();
			m_numFilesWritten++;

			if (m_file != null) {
				FileOutputStream fileStream = new FileOutputStream(m_file);
				BufferedOutputStream buffer = new BufferedOutputStream(fileStream);
				m_dataOutputStream = new DataOutputStream(buffer);
			} else {
				m_data = null;
				m_byteArrayOutputStream = new ByteArrayOutputStream();
				m_dataOutputStream = new DataOutputStream(m_byteArrayOutputStream);
			}

			return m_dataOutputStream;
		}
	
		/**
		 * Creates the temp file in this file's directory, taken from its canonical path; if that
		 * is not an existing directory, the null directory makes File.createTempFile use the
		 * default temp directory. In-memory files give a new empty in-memory SortFile.
		 */
		SortFile createTempFile(String prefix, String suffix) throws IOException {
			if (m_file != null) {
				if (!m_checkedTempDir) {
					String		path = m_file.getCanonicalPath();
					m_tempDir = new File(path.substring(0, path.indexOf(m_file.getName())));
					if (!(m_tempDir.exists() && m_tempDir.isDirectory()))
						{ m_tempDir = null; }
					m_checkedTempDir = true;
				}
				File	tempFile = File.createTempFile(prefix, suffix, m_tempDir);
				return new SortFile(tempFile);
			} else {
				return new SortFile();
			}
		}

		String getFileName() throws Exception {
			if (m_file != null) return m_file.getCanonicalPath();
			throw new Exception("can't get file name for in-mem file");
		}

		boolean delete() throws Exception {
		    close();
		    if (m_file != null && m_file.exists()) {
		    	return m_file.delete();
		    }
		    return true;
		}

		/**
		 * Closing an in-memory output keeps its bytes in m_data, where getBytes and
		 * getDataInputStream then find them.
		 */
		void close() throws IOException {
			if (m_dataInputStream != null) {
				m_dataInputStream.close();
				m_dataInputStream = null;
			}
			if (m_dataOutputStream != null) {
				m_dataOutputStream.close();
				if (m_file == null) {
					m_data = getBytes();
				}
				m_dataOutputStream = null;
			}
		}
	
		void deleteOnExit() throws IOException {
			if (m_file != null) {
			    m_file.deleteOnExit();
			}
		}

		/**
		 * Both sides must be of the same kind: disk files are renamed on disk, and in-memory files
		 * hand their bytes to dest.
		 */
		boolean renameTo(SortFile dest) throws Exception {
			close();
			dest.close();

			if (m_file != null) {
				if (dest.m_file == null)
					{ throw new Exception("renameTo from File to Mem"); }
				return m_file.renameTo(dest.m_file);
			}
			if (dest.m_file != null)
				{ throw new Exception("renameTo from Mem to File"); }
			dest.m_data = getBytes();
			dest.m_byteArrayOutputStream = null;
			return true;
		}

		/**
		 * The stream opens on the first call and then stays open, so successive calls read the
		 * file sequentially.
		 */
		void readFully(byte[] b, int off, int len) throws Exception {

		    if (m_dataInputStream == null) getDataInputStream();
		    m_dataInputStream.readFully(b, off, len);
		}

		/**
		 * Opens the output lazily on the first write; every byte written adds to the engine-wide
		 * write counter.
		 */
		void write(byte[] b, int off, int len) throws IOException {

			if (m_dataOutputStream == null) getDataOutputStream();
			m_dataOutputStream.write (b, off, len);
			EngineNetworkManager.m_statSortWriteBytes += len;
		}
	}

	// a file holding a sequence of sorted subfiles; all but the last have the same row count
	private class MultiFile {
		SortFile	m_file;
		/**
		 * Subfiles hold m_butlastSubfileNumRows rows each, except the last, which holds
		 * m_lastSubfileNumRows; there is always at least one subfile.
		 */
		long		m_lastSubfileNumRows = 0;
		long		m_butlastSubfileNumRows = 0;
		long		m_butlastSubfileCount = 0;
		/**
		 * Read or write position: the subfile index and the row within it.
		 */
		long		m_currentSubfile = 0;
		long		m_currentSubfileRow = 0;
		/**
		 * Planned number of subfiles when the file is written as part of a MergeFileSet;
		 * writeIsFull compares against it.
		 */
		long		m_writeSubfileMaxCount = 0;

		/**
		 * Reading layout; a zero remainder moves one full subfile into the last position, so (2,
		 * 4, 0) becomes one subfile of 4 rows plus a last of 4.
		 */
		MultiFile(SortFile file, long butlastSubfileCount, long butlastSubfileNumRows, long lastSubfileNumRows)
		{
			m_file = file;
			m_lastSubfileNumRows = lastSubfileNumRows;
			m_butlastSubfileNumRows = butlastSubfileNumRows;
			m_butlastSubfileCount = butlastSubfileCount;
			if (m_lastSubfileNumRows < 1 && m_butlastSubfileCount > 0) {
				m_lastSubfileNumRows = m_butlastSubfileNumRows;
				m_butlastSubfileCount -= 1;
			}
		}

		MultiFile(SortFile file, long writeSubfileMaxCount)
		{
			m_file = file;
			m_writeSubfileMaxCount = writeSubfileMaxCount;
		}

		String getFileName() throws Exception { return m_file.getFileName(); }

		/**
		 * There are always m_butlastSubfileCount + 1 subfiles, so even a file with no rows reports
		 * one subfile before EOF.
		 */
		boolean readEOF() { return m_currentSubfile >= m_butlastSubfileCount + 1; }

		boolean readSubfileEOF() { return m_currentSubfileRow >= currentSubfileNumRows(); }

		long	getTotalSubfiles() { return m_butlastSubfileCount + 1; }

		/**
		 * Example: 2 full subfiles of 4 rows plus a last of 2 give 10 rows.
		 */
		long	getTotalRows() {
					return m_butlastSubfileCount * m_butlastSubfileNumRows + m_lastSubfileNumRows;
				}

		long	getLastSubfileRows() { return m_lastSubfileNumRows; }
		long	getButlastSubfileRows() { return m_butlastSubfileNumRows; }
		long	getButlastSubfileCount() { return m_butlastSubfileCount; }
		void	setLastSubfileRows(long val) { m_lastSubfileNumRows = val; }
		void	setButlastSubfileRows(long val) { m_butlastSubfileNumRows = val; }
		void	setButlastSubfileCount(long val) { m_butlastSubfileCount = val; }
		long	getWriteSubfileMaxCount() { return m_writeSubfileMaxCount; }
		/**
		 * getTotalSubfiles is at least 1, so a file planned for one subfile counts as full after
		 * its first subfile is closed.
		 */
		boolean writeIsFull() { return getWriteSubfileMaxCount() <= getTotalSubfiles(); }

		long	currentSubfileNumRows() {
				return m_currentSubfile < m_butlastSubfileCount
			    	? m_butlastSubfileNumRows
			    	: m_lastSubfileNumRows;
				}

		void	openForRead() throws Exception {
					m_currentSubfile = 0;
					m_currentSubfileRow = 0;
				}
	
		/**
		 * Resets the layout; closeSubfileWrite rebuilds it as subfiles are closed.
		 */
		void	openForWrite() throws Exception {
					m_currentSubfile = 0;
					m_currentSubfileRow = 0;
					m_lastSubfileNumRows = 0;
					m_butlastSubfileNumRows = 0;
					m_butlastSubfileCount = 0;
				}
	
		/**
		 * Throws if rows of the subfile remain unread, since the next subfile starts right after
		 * its last row.
		 */
		void	closeSubfileRead() throws Exception {
					if (m_currentSubfileRow < currentSubfileNumRows()) {
					    throw new Exception("MultiFile subfile not consumed before next open for read");
					}
					m_currentSubfile += 1;
					m_currentSubfileRow = 0;
				}
	
		/**
		 * Records the length of the subfile just written; writes of 4, 4, 2 rows give two full
		 * subfiles of 4 and a last of 2. A further subfile would find full and last lengths
		 * differing (4 against 2) and throw, so only the final subfile may be short.
		 */
		void	closeSubfileWrite() throws Exception {
					if (m_currentSubfile < 1) {
					    m_lastSubfileNumRows = m_currentSubfileRow;
					    m_butlastSubfileNumRows = 0;
					    m_butlastSubfileCount = 0;
					} else if (m_butlastSubfileCount < 1) {
					    m_butlastSubfileCount = 1;
					    m_butlastSubfileNumRows = m_lastSubfileNumRows;
					    m_lastSubfileNumRows = m_currentSubfileRow;
					} else if (m_butlastSubfileNumRows != m_lastSubfileNumRows) {
					    throw new Exception("MultiFile: more than two subfile lengths");
					} else {
					    m_butlastSubfileCount += 1;
					    m_lastSubfileNumRows = m_currentSubfileRow;
					}
					m_currentSubfile += 1;
					m_currentSubfileRow = 0;
				}
	
		/**
		 * Reads the whole current subfile in one call and throws if it is larger than the buffer;
		 * it does not move to the next subfile.
		 */
		int	readNextChunk(byte[] chunkData, int maxRows) throws Exception {
					long readRows = currentSubfileNumRows();
					long readBytes = readRows * m_bytesPerRow;
					if (readRows > maxRows || readBytes > chunkData.length) {
					    throw new Exception("MultiFile subfile length "
							+ readRows + " too large");
					}
					m_file.readFully(chunkData, 0, (int) readBytes);
					m_currentSubfileRow += readRows;
					return (int) readRows;
				}
	
		void	writeNextChunk(byte[] chunkData, int numRows) throws Exception {
					long writeBytes = numRows * m_bytesPerRow;
					m_file.write(chunkData, 0, (int) writeBytes);
					m_currentSubfileRow += numRows;
				}
	
		/**
		 * Writes one row from the buffer's current offset, using the outer sort's row width.
		 */
		void	writeBuf(DataCacheRowBuf buf) throws Exception {
					byte[] bytes = buf.getDataBytes();
					int offset = buf.getDataOffset();
					m_file.write(bytes, offset, m_bytesPerRow);
					m_currentSubfileRow += 1;
				}
	
		void	readBuf(DataCacheRowBuf buf) throws Exception {
					byte[] bytes = buf.getDataBytes();
					int offset = buf.getDataOffset();
					m_file.readFully(bytes, offset, m_bytesPerRow);
					m_currentSubfileRow += 1;
				}
	
		void	close() throws Exception { m_file.close(); }

		void	delete() throws Exception { m_file.delete(); }

	}

	/**
	 * A set of MultiFiles read in step (subfile j of every file forms one merge group) and written
	 * one after another (file 0 until full, then file 1, and so on). It reads m_sort, m_random and
	 * m_inputMD from the enclosing sort.
	 */
	private class MergeFileSet {
		MultiFile[]	m_files = null;
		int			m_numFiles = 0;

		MergeFileSet(MultiFile in) {
			this(new MultiFile[] { in });
		}

		MergeFileSet(MultiFile[] in) {
			m_files = in;
			m_numFiles = in.length;
		}
		
		int			getNumFiles() { return m_numFiles; }
		
		MultiFile	getFile(int i) { return m_files[i]; }
		
		/**
		 * Exceptions while closing or deleting are ignored so that cleanup goes on for the other
		 * files.
		 */
		void		close() {
						try {
							m_readSortBufs = null;
							m_readShuffleBuf = null;
							for (int i = 0; i < m_numFiles; i++) {
								m_files[i].close();
							}
						} catch (Exception ex) {}
					}

		void		delete() {
						try {
							close();
							for (int i = 0; i < m_numFiles; i++) {
								m_files[i].delete();
							}
						} catch (Exception ex) {}
					}

		/**
		 * The largest subfile count across the files, that is, the number of merge groups the next
		 * pass will make.
		 */
		long		getMaxSubfiles() {
						long	val = 0;
						for (int i = 0; i < m_numFiles; i++) {
							val = Math.max(val, m_files[i].getTotalSubfiles());
						}
						return val;
					}

		int			m_currentFile = -1;
		/**
		 * Starts writing at file 0; an empty set has nothing to open.
		 */
		void		openForWrite() throws Exception {
						m_currentFile = 0;
						if (m_currentFile < m_numFiles) {
							m_files[m_currentFile].openForWrite();
						}
					}

		/**
		 * Closes the subfile in the current file and moves to the next file once this one holds
		 * its planned count.
		 */
		void		closeSubfileWrite() throws Exception {
						if (m_currentFile < m_numFiles) {
							m_files[m_currentFile].closeSubfileWrite();
							if (m_files[m_currentFile].writeIsFull()) {
								m_files[m_currentFile].close();
								m_currentFile++;
								if (m_currentFile < m_numFiles) {
									m_files[m_currentFile].openForWrite();
								}
							}
						}
					}
					
		void		writeChunk(byte[] data, int numRows) throws Exception {
			m_files[m_currentFile].writeNextChunk(data, numRows);
		}

		void		writeBuf(DataCacheRowBuf buf) throws Exception {
						m_files[m_currentFile].writeBuf(buf);
					}

		/**
		 * m_readSortInputs lists the inputs that still have a current row, ordered by that row, so
		 * entry 0 is the next row to output; m_readSortNum counts them.
		 */
		DataCacheRowBuf[]	m_readSortBufs = null;
		int					m_readSortNum = 0;
		int[]				m_readSortInputs = null;

		/**
		 * Pushes an input at the front, shifting the others back by one.
		 */
		void		readSortFirstInsert(int in) {
						m_readSortNum++;
						for (int i = m_readSortNum - 1; i > 0; i--) {
							m_readSortInputs[i] = m_readSortInputs[i - 1];
						}
						m_readSortInputs[0] = in;
					}
	
		/**
		 * Removes the front input, shifting the others forward.
		 */
		void		readSortFirstDelete() {
						m_readSortNum--;
						for (int i = 0; i < m_readSortNum; i++) {
							m_readSortInputs[i] = m_readSortInputs[i + 1];
						}
					}

		/**
		 * Row comparison over all sort columns; a result of zero keeps the front input first.
		 */
		boolean		sortFirstInputComesBefore(int sortInputNum) {
						return shouldSelectTopByColumn(-1, m_readSortBufs[m_readSortInputs[0]],
										m_readSortBufs[m_readSortInputs[sortInputNum]], false);
					}

		/**
		 * Inserts the front input among the others, already in order, using a fixed binary-search
		 * tree for each count up to eight. Example with four inputs whose head rows are 7 | 2, 5,
		 * 9: 7 does not come before 5 but does come before 9, so newPos is 2 and the order becomes
		 * 2, 5, 7, 9.
		 */
		void		readSortReorderFirstInput() {
						// moves the first input to its sorted position among the others
						int		newPos = 0;
						switch (m_readSortNum) {
						default:
						case 0: return;
						case 1: return;
						case 2:
							if (sortFirstInputComesBefore(1)) {
								newPos = 0;
							} else {
								newPos = 1;
							}
							break;
						case 3:
							if (sortFirstInputComesBefore(1)) {
								newPos = 0;
							} else if (sortFirstInputComesBefore(2)) {
								newPos = 1;
							} else {
								newPos = 2;
							}
							break;
						case 4:
							if (sortFirstInputComesBefore(2)) {
								if (sortFirstInputComesBefore(1)) {
									newPos = 0;
								} else {
									newPos = 1;
								}
							} else {
								if (sortFirstInputComesBefore(3)) {
									newPos = 2;
								} else {
									newPos = 3;
								}
							}
							break;
						case 5:
							if (sortFirstInputComesBefore(2)) {
								if (sortFirstInputComesBefore(1)) {
									newPos = 0;
								} else {
									newPos = 1;
								}
							} else {
								if (sortFirstInputComesBefore(3)) {
									newPos = 2;
								} else if (sortFirstInputComesBefore(4)) {
									newPos = 3;
								} else {
									newPos = 4;
								}
							}
							break;
						case 6:
							if (sortFirstInputComesBefore(3)) {
								if (sortFirstInputComesBefore(1)) {
									newPos = 0;
								} else if (sortFirstInputComesBefore(2)) {
									newPos = 1;
								} else {
									newPos = 2;
								}
							} else {
								if (sortFirstInputComesBefore(4)) {
									newPos = 3;
								} else if (sortFirstInputComesBefore(5)) {
									newPos = 4;
								} else {
									newPos = 5;
								}
							}
							break;
						case 7:
							if (sortFirstInputComesBefore(3)) {
								if (sortFirstInputComesBefore(1)) {
									newPos = 0;
								} else if (sortFirstInputComesBefore(2)) {
									newPos = 1;
								} else {
									newPos = 2;
								}
							} else {
								if (sortFirstInputComesBefore(5)) {
									if (sortFirstInputComesBefore(4)) {
										newPos = 3;
									} else {
										newPos = 4;
									}
								} else {
									if (sortFirstInputComesBefore(6)) {
										newPos = 5;
									} else {
										newPos = 6;
									}
								}
							}
							break;
						case 8:
							if (sortFirstInputComesBefore(4)) {
								if (sortFirstInputComesBefore(2)) {
									if (sortFirstInputComesBefore(1)) {
										newPos = 0;
									} else {
										newPos = 1;
									}
								} else {
									if (sortFirstInputComesBefore(3)) {
										newPos = 2;
									} else {
										newPos = 3;
									}
								}
							} else {
								if (sortFirstInputComesBefore(6)) {
									if (sortFirstInputComesBefore(5)) {
										newPos = 4;
									} else {
										newPos = 5;
									}
								} else {
									if (sortFirstInputComesBefore(7)) {
										newPos = 6;
									} else {
										newPos = 7;
									}
								}
							}
							break;
						}
						if (newPos < 1) {
							return;
						} else {
							// Shifts the inputs between position 1 and newPos forward by one and
							// places the former front input at newPos.
							int		firstFile = m_readSortInputs[0];
							for (int i = 0; i < newPos; i++) {
								m_readSortInputs[i] = m_readSortInputs[i + 1];
							}
							m_readSortInputs[newPos] = firstFile;
						}
					}
					
		/**
		 * Shuffle state: one scratch row and the rows left in the current merge group, per input
		 * and in total.
		 */
		DataCacheRowBuf	m_readShuffleBuf = null;
		long		m_readShuffleTotalRemainingRows = 0;
		long[]		m_readShuffleInputRemainingRows = null;

		/**
		 * Resets every file to its first subfile; close first drops any read buffers from an
		 * earlier pass.
		 */
		void		openForRead() throws Exception {

						close();
						for (int i = 0; i < m_numFiles; i++) {
							m_files[i].openForRead();
						}
					}

		/**
		 * Sorting: each active input is pushed to the front and flushTopReadMergeBuf reads its
		 * first row and moves it into order, building the sorted list one input at a time; an
		 * empty subfile is dropped right away. Shuffling: counts each input's rows in this group.
		 */
		void		openForReadMerge() throws Exception {

						if (m_sort) {
							m_readSortBufs = new DataCacheRowBuf[m_numFiles];
							for (int i = 0; i < m_numFiles; i++) {
								if (!m_files[i].readEOF()) {
									m_readSortBufs[i] = new DataCacheRowBuf(m_inputMD);
								}
							}
							m_readSortNum = 0;
							m_readSortInputs = new int[m_numFiles];
							for (int i = 0; i < m_numFiles; i++) {
								m_readSortInputs[i] = -1;
							}
							for (int i = 0; i < m_numFiles; i++) {
								if (!m_files[i].readEOF()) {
									readSortFirstInsert(i);
									flushTopReadMergeBuf();
								}
							}
						} else {
							m_readShuffleTotalRemainingRows = 0;
							m_readShuffleInputRemainingRows = new long[m_numFiles];
							for (int i = 0; i < m_numFiles; i++) {
								if (!m_files[i].readEOF() && !m_files[i].readSubfileEOF()) {
									m_readShuffleInputRemainingRows[i] =
											m_files[i].currentSubfileNumRows();
								} else {
									m_readShuffleInputRemainingRows[i] = 0;
								}
								m_readShuffleTotalRemainingRows +=
										m_readShuffleInputRemainingRows[i];
							}
							m_readShuffleBuf = new DataCacheRowBuf(m_inputMD);
						}
					}

		/**
		 * Moves the front input on: reads its next row into its own buffer and re-sorts it, or
		 * drops it once its subfile is used up; does nothing when shuffling.
		 */
		void		flushTopReadMergeBuf() throws Exception {

						if (m_sort) {
							if (m_readSortNum < 1) { return; }
							int		in = m_readSortInputs[0];
							MultiFile	firstFile = m_files[in];
							if (firstFile.readSubfileEOF()) {
								readSortFirstDelete();
								return;
							}
							firstFile.readBuf(m_readSortBufs[in]);
							readSortReorderFirstInput();
						}
					}

		/**
		 * When sorting, returns the front buffer without consuming it; when shuffling, each call
		 * reads and consumes one row, so the two modes are driven the same way by
		 * mergeSortOneLayer.
		 */
		DataCacheRowBuf	getTopReadMergeBuf() throws Exception {
	
						if (m_sort) {
							if (m_readSortNum < 1) { return null; }
							return m_readSortBufs[m_readSortInputs[0]];
						}
	
						if (m_readShuffleTotalRemainingRows < 1) { return null; }

						// pick an input with probability proportional to its remaining rows
						double	randVal = m_random.nextDouble();
						// Falls back to the last input if the scan ends without a pick.
						int		selectedInput = m_numFiles - 1;
						// Example: 3 and 5 rows left (8 in total) and randVal 0.5 give cnt 4; 4 is
						// not below 3, so cnt becomes 1, which is below 5, and input 1 is picked.
						// Picking in proportion to the rows left makes each interleaving of the
						// inputs equally likely.
						long	cnt = (long) Math.floor(randVal * m_readShuffleTotalRemainingRows);
						for (int i = 0; i < m_numFiles; i++) {
		    				if (cnt < m_readShuffleInputRemainingRows[i]) {
		    					selectedInput = i;
		    					break;
		    				}
		    				cnt -= m_readShuffleInputRemainingRows[i];
						}
					
						m_files[selectedInput].readBuf(m_readShuffleBuf);
						m_readShuffleInputRemainingRows[selectedInput] -= 1;
						m_readShuffleTotalRemainingRows -= 1;
						return m_readShuffleBuf;
					}
	
		/**
		 * The set is at its end only when every file is.
		 */
		boolean		readEOF() {
						for (int i = 0; i < m_numFiles; i++) {
							if (!m_files[i].readEOF()) { return false; }
						}
						return true;
					}

		/**
		 * Files that are already at their end are skipped; closeSubfileRead throws for any file
		 * whose current subfile was not fully read.
		 */
		void		closeSubfileReadMerge() throws Exception {
						for (int i = 0; i < m_numFiles; i++) {
							if (!m_files[i].readEOF()) {
								m_files[i].closeSubfileRead();
							}
						}
					}
	}
	
    /**
     * A read-only SortFile where each getDataInputStream call opens a new, independent stream
     * without closing the earlier ones; all of them are kept in streams and closed together by
     * close.
     */
    private static class ColumnInputSortFile extends SortFile {
    	Vector	streams = new Vector();
    	public ColumnInputSortFile(SortFile file) throws IOException {
			// In-memory sources share their byte array; disk sources share the File, so each
			// stream reads from the start.
			super(file.getBytes());
			m_file = file.m_file;
		}
    	
 	    void close() throws IOException {
			super.close();

			// close the extra per-column input streams
			for (int i = 0; i < streams.size(); i++) {
				Object	streamObj = streams.get(i);
				if (streamObj != null && streamObj instanceof DataInputStream) {
					((DataInputStream) streamObj).close();
				}
			}
 	    }

		DataInputStream getDataInputStream() throws Exception {

			m_numFilesRead++;

			DataInputStream	newStream = null;
			if (m_file != null) {
				long   len = m_file.length();
				m_numBytesRead += len;
				FileInputStream fileStream = new FileInputStream(m_file);
				BufferedInputStream buffer = new BufferedInputStream(fileStream);
		    	newStream = new DataInputStream(buffer);
		    } else {
		    	byte[] data = getBytes();
				if (data == null) {
					throw new Exception("bad mem SortFile");
				}
		    	ByteArrayInputStream in = new ByteArrayInputStream(data);
		    	newStream = new DataInputStream(in); 
		    }
			if (newStream != null) {
				streams.add(newStream);
			}
		    return newStream;
    	}
    	
		/**
		 * Never written to; output requests get null.
		 */
		DataOutputStream getDataOutputStream() throws IOException {
			return null;
		}
	}

	private static double[][] testSort(
	    byte[] inputBytes,
	    XTMetaData metaData,
	    EngineNode engineNode,
	    int rowChunkSize,
	    String[] sortColumnOrder,
	    boolean[] sortAscending,
	    boolean[] sortNAatTop,
	    boolean alphabetical,
	    boolean keepRowsIntact) throws Exception {

		SortFile	inputFile = new SortFile(inputBytes);
		SortFile	outputFile = new SortFile();
		boolean 	ok = sort(inputFile, outputFile,
			metaData, null, rowChunkSize,
			sortColumnOrder, sortAscending, sortNAatTop, alphabetical,
			keepRowsIntact);
		if (!ok) {
			throw new Exception("sort not ok");
		}

		byte[] sortedFileBytes = outputFile.getBytes();
		if (sortedFileBytes == null || sortedFileBytes.length != inputBytes.length) {
			throw new Exception("bad sort output bytes");
		}
		DataCacheRowBuf rowBuf = new DataCacheRowBuf(metaData, false);
		int bytesPerRow = rowBuf.getBytesPerRow();
		int numInts = inputBytes.length / bytesPerRow;	
		double[][] outVals = new double[metaData.getNumColumns()][numInts];	

		for (int i = 0; i < numInts; i++) {
			rowBuf.setData(sortedFileBytes, i * bytesPerRow);
			for (int j = 0; j < 3; j++) {
				outVals[j][i] = rowBuf.getDouble(j);
			}
		}
		return outVals;
	}

	/**
	 * Builds three double columns (x = i, y = numInts-1-i, z = i % 5) and runs either the row-sort
	 * cases or the column-sort cases through the in-memory test; returns false at the first case
	 * that fails.
	 */
	public static boolean testSort(int numInts, int rowChunkSize, boolean keepRowsIntact) throws Exception {

    	XTMetaData	md = new XTMetaData();
		md.appendContinousDataField("x");
		md.appendContinousDataField("y");
		md.appendContinousDataField("z");
		md.setNumRows(numInts);
		double[][] inVals = new double[numInts][3];
		for (int i = 0; i < numInts; i++) {
			inVals[i][0] = i;
			inVals[i][1] = numInts - 1 - i;
			inVals[i][2] = i % 5;
		}

		if (keepRowsIntact) {
			if (!testSort("testing: reverse sort x", inVals,
		    	md, rowChunkSize,
				new String[] {"x"}, new boolean[] {false}, new boolean[] {true}, true, true)) {
		    	return false;
			}
			if (!testSort("testing: sort x (already sorted)", inVals,
		    	md, rowChunkSize,
				new String[] {"x"}, new boolean[] {true}, new boolean[] {true}, true, true)) {
		    	return false;
			}
			if (!testSort("testing: reverse sort x,z (already sorted)", inVals,
		    	md, rowChunkSize,
				new String[] {"x", "z"}, new boolean[] {true, true}, new boolean[] {true, true}, true, true)) {
		    	return false;
			}
			if (!testSort("testing: sort z,y", inVals,
		    	md, rowChunkSize,
				new String[] {"z", "y"}, new boolean[] {false, true}, new boolean[] {true, true}, true, true)) {
		    	return false;
			}
		} else {
			if (!testSort("column x,y,z", inVals,
		    	md, rowChunkSize,
				new String[] {"x", "y", "z"}, new boolean[] {false, false, false}, new boolean[] {true, true, true}, true, false)) {
		    	return false;
			}
			if (!testSort("column z,x,y", inVals,
		    	md, rowChunkSize,
				new String[] {"z", "x", "y"}, new boolean[] {false, false, false}, new boolean[] {true, true, true}, true, false)) {
		    	return false;
			}
			if (!testSort("column x,y,z alt order", inVals,
		    	md, rowChunkSize,
				new String[] {"x", "y", "z"}, new boolean[] {false, true, false}, new boolean[] {false, true, false}, true, false)) {
		    	return false;
			}
		}
		return true;
    }

	/**
	 * Reference ordering on double[] rows, used to check the sort output: NaN plays the part of
	 * NA, and the sort columns are compared in order.
	 */
	private static class DoubleArrayComparator implements Comparator {

		int[]	m_colsToSort = null;
		boolean[]	m_sortAscending = null;
		boolean[]	m_sortNAatTop = null;

		DoubleArrayComparator(XTMetaData metaData,
		    String[] sortColumnOrder,
		    boolean[] sortAscending,
		    boolean[] sortNAatTop) {
			m_colsToSort = new int[sortColumnOrder.length];
			for (int i = 0; i < sortColumnOrder.length; i++) {
				m_colsToSort[i] = metaData.nameToOrdinal(sortColumnOrder[i]);
			}
			m_sortAscending = sortAscending;
			m_sortNAatTop = sortNAatTop;
		}

		public int compare(Object o1, Object o2) {
			if (o1 == null || !(o1 instanceof double[])) { return -1; }
			if (o2 == null || !(o2 instanceof double[])) { return 1; }
			double[] dv1 = (double[]) o1;
			double[] dv2 = (double[]) o2;
			for (int i = 0; i < m_colsToSort.length; i++) {
				double	d1 = dv1[m_colsToSort[i]];
				double  d2 = dv2[m_colsToSort[i]];
				if (Double.isNaN(d1)) {
					if (Double.isNaN(d2)) {
						continue;
					} else {
						// Only d1 is NaN: it comes first when NA goes at the top.
						return m_sortNAatTop[i] ? -1 : 1;
					}
				} else if (Double.isNaN(d2)) {
					return m_sortNAatTop[i] ? 1 : -1;
				}
				if (d1 == d2) { continue; }
				if (m_sortAscending[i]) {
					return d1 < d2 ? -1 : 1;
				} else {
					return d1 < d2 ? 1 : -1;
				}
			}
			return 0;
		}
	}

	/**
	 * Encodes inVals into fixed-width rows, sorts them in memory through sort(), and compares the
	 * result cell by cell with the same rows ordered by Arrays.sort and DoubleArrayComparator.
	 */
	public static boolean testSort(String msg, double[][] inVals,
	    XTMetaData metaData, int rowChunkSize,
	    String[] sortColumnOrder,
	    boolean[] sortAscending,
	    boolean[] sortNAatTop,
	    boolean alphabetical,
	    boolean keepRowsIntact) throws Exception {

		int numRows = (int) metaData.getNumRows();
		int numCols = metaData.getNumColumns();
		DataCacheRowBuf rowBuf = new DataCacheRowBuf(metaData, false);
		int bytesPerRow = rowBuf.getBytesPerRow();
		int numInputBytes = bytesPerRow * numRows;	
		byte[] inputBytes = new byte[numInputBytes];
		double[][] sortData = new double[numRows][numCols];
		int row, col;

		for (row = 0; row < numRows; row++) {
			rowBuf.setData(inputBytes, row * bytesPerRow);
			for (col = 0; col < numCols; col++) {
				rowBuf.setDouble(col, inVals[row][col]);
				sortData[row][col] = inVals[row][col];
			}
		}
	
		System.out.println("testing: " + msg);
		SortFile	inputFile = new SortFile(inputBytes);
		SortFile	outputFile = new SortFile();
		boolean ok = sort(inputFile, outputFile,
	    	metaData, null, rowChunkSize,
			sortColumnOrder, sortAscending, sortNAatTop, alphabetical,
			keepRowsIntact);
		if (!ok) {
	    	return false;
		}

		byte[] sortedFileBytes = outputFile.getBytes();
		if (sortedFileBytes == null || sortedFileBytes.length != inputBytes.length) {
	    	return false;
		}

		Comparator rowComp = new DoubleArrayComparator(metaData,
		    sortColumnOrder, sortAscending, sortNAatTop);
		Arrays.sort(sortData, rowComp);
		// a column sort orders each sort column by itself
		for (int i = 0; !keepRowsIntact && i < sortColumnOrder.length; i++) {
			// byColumn shares its row arrays with sortData, so the column's values are collected
			// into values before any are written back.
			double[][] byColumn = sortData.clone();
			Arrays.sort(byColumn, new DoubleArrayComparator(metaData, new String[] {sortColumnOrder[i]},
			    new boolean[] {sortAscending[i]}, new boolean[] {sortNAatTop[i]}));
			col = metaData.nameToOrdinal(sortColumnOrder[i]);
			double[] values = new double[numRows];
			for (row = 0; row < numRows; row++) {
				values[row] = byColumn[row][col];
			}
			for (row = 0; row < numRows; row++) {
				sortData[row][col] = values[row];
			}
		}

		double[][] fileVals = new double[numRows][numCols];    
		for (row = 0; row < numRows; row++) {
			rowBuf.setData(sortedFileBytes, row * bytesPerRow);
			for (col = 0; col < numCols; col++) {
				double fileVal = rowBuf.getDouble(col);
				fileVals[row][col] = fileVal;
			}
		}
		
		for (row = 0; row < numRows; row++) {
			for (col = 0; col < numCols; col++) {
				double fileVal = fileVals[row][col];
				double javaVal = sortData[row][col];
				// Two NaN cells count as equal; any other difference fails the test.
				if (!Double.isNaN(fileVal) || !Double.isNaN(javaVal)) {
					if (fileVal != javaVal) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
    /**
     * Writes a CSV in which row i lists how often value i ended up at each position over all
     * repetitions.
     */
    private static void testShuffle(int numInts, int rowChunkSize, int reps, String fileName) throws Exception {
	    System.out.println("shuffle test with numInts=" + numInts + ", rowChunkSize=" + rowChunkSize + ", reps=" + reps + ", file=" + fileName);
		int[][]	counts = testShuffleGetCounts(numInts, rowChunkSize, reps);
		System.out.println("\nwriting: " + fileName);
		FileOutputStream fileStream = new FileOutputStream(fileName);
		BufferedOutputStream buffer = new BufferedOutputStream(fileStream);
		OutputStreamWriter out = new OutputStreamWriter(buffer);
		for (int i = 0; i < numInts; i++) {
		    out.write("" + i);
		    for (int j = 0; j < numInts; j++) {
				out.write("," + counts[i][j]);
		    }
		    out.write("\n");
		}
		out.close();
		System.out.println("done");
    }

    /**
     * Prints the position counts of the first five values only.
     */
    private static void testShuffle(int numInts, int rowChunkSize, int reps) throws Exception {
	    System.out.println("shuffle test with numInts=" + numInts + ", rowChunkSize=" + rowChunkSize + ", reps=" + reps);
		int[][] counts = testShuffleGetCounts(numInts, rowChunkSize, reps);
		for (int i = 0; i < 5 && i < numInts; i++) {
		    System.out.print("counts for " + i + ": ");
		    for (int j = 0; j < numInts; j++) {
				System.out.print(" " + j + ":" + counts[i][j]);
		    }
		    System.out.println("");
		}
		System.out.println("done");
    }

    /**
     * Shuffles 0..numInts-1 reps times with seeds 1, 124, 247, ..., checks that every value
     * appears exactly once, and counts how often each value lands at each position.
     */
    private static int[][] testShuffleGetCounts(int numInts, int rowChunkSize, int reps) throws Exception {

		int[][]			counts = new int[numInts][numInts]; // value, position after shuffle
		XTMetaData		md = new XTMetaData();
		md.appendContinousDataField("x");
		md.setNumRows(numInts);
		DataCacheRowBuf rowBuf = new DataCacheRowBuf(md, false);
		int bytesPerRow = rowBuf.getBytesPerRow();
		int numInputBytes = bytesPerRow * numInts;	
		byte[] inputBytes = new byte[numInputBytes];
		
		for (int i = 0; i < numInts; i++) {
		    rowBuf.setData(inputBytes, i * bytesPerRow);
		    rowBuf.setDouble(0, i);
		}
		
		for (int rep = 0; rep < reps; rep++) {
	    	if (rep > 0 && rep % 10000 == 0) System.out.print("<" + rep + ">");

			byte[] inputFileBytes = new byte[inputBytes.length]; 
			System.arraycopy(inputBytes, 0, inputFileBytes, 0, inputBytes.length);
			SortFile inputFile = new SortFile(inputFileBytes);
			SortFile outputFile = new SortFile();
			boolean ok = shuffle(inputFile, outputFile,
			    	md, null, rowChunkSize, 1 + rep * 123);
			if (!ok) {	
				throw new Exception("shuffle not ok at rep==" + rep);
			}

			byte[] shuffledFileBytes = outputFile.getBytes();
			if (shuffledFileBytes == null || shuffledFileBytes.length != inputBytes.length) {
				throw new Exception("bad shuffle output bytes");
			}

			int[] countEachFound = new int[numInts];
			for (int i = 0; i < numInts; i++) {
				rowBuf.setData(shuffledFileBytes, i * bytesPerRow);
				double dVal = rowBuf.getDouble(0);
				if (dVal != Math.rint(dVal) || dVal < 0 || dVal >= numInts) {
	    			throw new Exception("bad shuffle output val:" + dVal);
				}
				int shuffledInt = (int) dVal;
				counts[shuffledInt][i]++;
				countEachFound[shuffledInt]++;
			}
			for (int i = 0; i < numInts; i++) {
				if (countEachFound[i] != 1) {
					throw new Exception("bad shuffle output: " + i + " found " + countEachFound[i] + " times");
				}
			}
		}
		System.out.println("shuffle done");
		return counts;
	}

    /**
     * Command line: sorttest or sortcolumntest followed by pairs of row count and chunk size, or
     * shuffletest with row count, chunk size, repetitions and output file name.
     */
    public static void main(String[] args) {
	
		try {
		    if (args.length >= 1 && args[0].equals("sorttest")) {
			for (int arg = 1; arg + 1 < args.length; arg += 2) {
			    int numInts = Integer.parseInt(args[arg]);
			    int rowChunkSize = Integer.parseInt(args[arg + 1]);
			    System.out.println(
				"sort test with numInts=" + numInts + ", rowChunkSize=" + rowChunkSize);
			    boolean ok = testSort(numInts, rowChunkSize, true);
			    if (ok) System.out.println("sort test successful");
			    else System.out.println("sort test failed");
			}
		    } else if (args.length >= 1 && args[0].equals("sortcolumntest")) {
			for (int arg = 1; arg + 1 < args.length; arg += 2) {
			    int numInts = Integer.parseInt(args[arg]);
			    int rowChunkSize = Integer.parseInt(args[arg + 1]);
			    System.out.println(
				"column sort test with numInts=" + numInts + ", rowChunkSize=" + rowChunkSize);
			    boolean ok = testSort(numInts, rowChunkSize, false);
			    if (ok) System.out.println("sort test successful");
			    else System.out.println("sort test failed");
			}
		    } else if (args.length >= 5 && args[0].equals("shuffletest")) {
				int arg = 1;
				int numInts = Integer.parseInt(args[arg++]);
		
				int rowChunkSize = Integer.parseInt(args[arg++]);
				int reps = Integer.parseInt(args[arg++]);
				String fileName = args[arg++];
				testShuffle(numInts, rowChunkSize, reps, fileName);
		    } else {
			System.out.println("unknown args to main");
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
    }
}
