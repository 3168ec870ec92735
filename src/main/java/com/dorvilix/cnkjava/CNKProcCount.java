/*
 * Counting processor created from "cnkbase". Per-column results such as ok and NA counts, min,
 * max, mean, standard deviation and level details are read by column index, and per-level results
 * by a (column, level) pair. A cross tabulation is set up by setCrossColumns and then queried by
 * getCrossCount. getCrossCount first sends a level index for each cross column and then reads
 * "cross.count", so it depends on the cross size set earlier.
 */
package com.dorvilix.cnkjava;

public class CNKProcCount extends CNKProc
{
    public void createPeerObject ()
    {
	createCNKObject ("cnkbase", new String[] {"CNKProcCount", "CNKProc", "CNKObj"});
    }

    public CNKProcCount() {}

    public CNKProcCount(CNKBuf inbuf, int num_rows) {
	this();
	setInbuf(inbuf);
	setNumRows(num_rows);
    }
    
    //@test_start
    public long getColumnCountOK (int colNum) {
	long count = getLongProp ("col.count.ok", new Integer (colNum));
	return count;
    }
    
    public long getColumnCountNA (int colNum) {
	long count = getLongProp ("col.count.na", new Integer (colNum));
	return count;
    }
    public double getColumnMin (int colNum) {
	double min = getDoubleProp ("col.min", new Integer(colNum));
	return min;
    }

    public double getColumnMax (int colNum) {
	double max = getDoubleProp ("col.max", new Integer(colNum));
	return max;
    }

    public double getColumnMean (int colNum) {
	double mean = getDoubleProp ("col.mean", new Integer(colNum));
	return mean;
    }

    public double getColumnStdDev (int colNum) {
	double stddev = getDoubleProp ("col.stddev", new Integer(colNum));
	return stddev;
    }

    public int getColumnNumLevels (int colNum) {
	int numLevels = getIntProp ("col.num.levels", new Integer(colNum));
	return numLevels;
    }
    
    public String getColumnLevelName (int colNum, int level) {
		// Two-index queries pass the column and the level together as an Object[] argument.
		String levelName = getStringProp ("col.level.name", new Object[] {new Integer(colNum), new Integer(level)});
		return levelName;
    }
    
    public long getColumnLevelCount (int colNum, int level) {
		long levelCount = getLongProp ("col.level.count", new Object[] {new Integer(colNum), new Integer(level)});
		return levelCount;
    }
    
    public int getColumnLevelInt (int colNum, int level) {
		int levelInt = getIntProp ("col.level.int", new Object[] {new Integer(colNum), new Integer(level)});
		return levelInt;
    }
    
    public void setCrossColumns (int[] colNums) {
		// A null array is treated as empty, and the size is sent before the columns, each paired
		// with its position.
		if (colNums == null) colNums = new int[0];
		setProp ("cross.size", new Integer(colNums.length));
		for (int i = 0; i < colNums.length; i++)
			setProp ("cross.column", new Object[] {new Integer(i), new Integer(colNums[i])});
    }
    
    public int[] getCrossColumns () {
		// Reads the columns back by position, using the count stored by setCrossColumns.
		int len = getNumCrossColumns ();
		int[] colNums = new int[len];
		for (int i = 0; i < len; i++)
			colNums[i] = getIntProp ("cross.column", new Integer(i));
		return colNums;
    }
    
    public int getNumCrossColumns () {
		return getIntProp ("cross.size", null);
    }

    public long getCrossCount (int[] columnLevels) {
		// Returns 0 without querying the object when no levels are given.
		if (columnLevels == null) return 0;
		int numCrossColumns = getNumCrossColumns ();
		int nlevels = columnLevels.length;
		// cross columns without a given level use level 0
		for (int i = 0; i < numCrossColumns; i++) {
			int ival = 0;
			// Levels beyond the number of cross columns are ignored. Example: with 3 cross columns
			// and levels {2}, it sends (0,2), (1,0) and (2,0).
			if (i < nlevels)
				ival = columnLevels[i];
			setProp ("cross.index", new Object[] {new Integer(i), new Integer(ival)});
		}
		long count = getLongProp ("cross.count", null);
		return count;
    }

    //@test_end
}
