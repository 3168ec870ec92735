/*
 * Wraps a buffer peer as a table of rows and columns, with every setting and statistic reached
 * through CNKObj's keyed properties. Getters pass a key plus either null, a boxed column number,
 * or an Object[] of the column and an extra argument. Setters pass the same key with an Object[]
 * whose last element is the value, or a single boxed value for buffer-wide settings. getStatus
 * combines several reads into one line of text. The column-name and level-string methods loop over
 * per-index keys and pair those loops with a count read or written first.
 */
package com.dorvilix.cnkjava;

//--------------------------------------------------------------------------------------------------------------------//

/**
 * Convenience class for peer object of type CNKBuf.
 */
public class CNKBuf extends CNKObj {

    @Override
    public void createPeerObject() {
        // A plain CNKBuf asks for a peer listed as CNKMemoryBuf first, while CNKBackingFileBuf
        // overrides this to put its own name first.
        createCNKObject("cnkbase", new String[]{"CNKMemoryBuf","CNKBuf","CNKObj"});
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////////

    public CNKBuf() {
    }

    CNKBuf(long tag) {
        super(tag);
    }

    public CNKBuf(int numRows,int numColumns) {
        // Rows are set before columns, as two separate property writes made after the no-argument
        // constructor.
        this();
        setNumRows(numRows);
        setNumColumns(numColumns);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Return status of this buffer.
     * @return Status of this buffer.
     */
    @Override
    public String getStatus() {
        String status = super.getStatus();
        // The comma is added only when the inherited status has text, so the result never starts
        // with a stray separator.
        if (status.length() > 0)
            status += ",";

        boolean eof = getBooleanProp(
            "eof",
            null
        );
        if (eof)
            status += "eof,";

        long totRows = getLongProp(
            "output.rows.released",
            null
        );
        
        int rows = getNumRows();
        int cols = getNumColumns();
        
        int bytesPerRow = calcBytesPerRow();
        // The row count is widened to long before multiplying so large buffers cannot overflow
        // int. For example, 100000 rows times 40000 bytes is 4,000,000,000, which is above the int
        // maximum of 2,147,483,647.
        long totalBytes = (long)rows * bytesPerRow;
        
        // With an empty base status, eof set, 500 released rows, 100 rows, 4 columns and 32 bytes
        // per row, the result is "eof,tot=500,rows=100,cols=4,bytesPerRow=32,totalBytes=3200".
        status += "tot="+totRows+",rows="+rows+",cols="+cols+",bytesPerRow="+bytesPerRow+",totalBytes="+totalBytes;
       
        return status;
    }
    
    public boolean getEOF() {
        return getBooleanProp(
            "eof",
            null
        );
    }
    
    public int getNumRows() {
        return getIntProp(
            "num.rows",
            null
        );
    }

    public void setNumRows(int val) {
        setProp(
            "num.rows",
            new Integer(val)
        );
    }

    public int getNumColumns() {
        return getIntProp(
            "num.columns",
            null
        );
    }

    public void setNumColumns(int val) {
        setProp(
            "num.columns",
            new Integer(val)
        );
    }

    public String[] getColumnNames() {        
        // This makes one property read per column, so zero columns gives an empty array.
        int numColumns = getNumColumns();
        
        String[] val = new String[numColumns];
        for (int i=0;i<numColumns;i++) {
            val[i] = getColumnName(i);
        }        
        return val;
    }

    public void setColumnNames(String[] val) {
        int numColumns = getNumColumns();
        // The size check runs before any write, so an array of the wrong size leaves every name
        // unchanged. The column count must therefore be set first.
        if (val == null || val.length != numColumns)
            throw new RuntimeException("column names wrong size");
        for (int i=0;i<numColumns;i++)
            setColumnName(i,val[i]);
    }

    public void setColumnName(int colNum,String val) {
        setProp(
            "column.name",
            new Object[] {
                new Integer(colNum),
                val
            }
        );
    }

    public String getColumnName(int colNum) {
        return getStringProp(
            "column.name",
            new Integer(colNum)
        );
    }

    public void setColumnType(int colNum,String val) {
        setProp(
            "column.type",
            new Object[] {
                new Integer(colNum),
                val
            }
        );
    }

    public String getColumnType(int colNum) {
        return getStringProp(
            "column.type",
            new Integer(colNum)
        );
    }

    public void setColumnLevelStrings(int colNum,String[] levelStrings) {
        // A null array throws here, before anything is written.
        int numLevels = levelStrings.length;
        // The count is written before the names. For example, {"lo","hi"} on column 2 gives count
        // 2, then (2,0)="lo" and (2,1)="hi"; an empty array writes only count 0.
        setProp(
            "column.num.levels",
            new Object[] {
                new Integer(colNum),
                new Integer(numLevels)
            }
        );
        for (int i=0;i<numLevels;i++)
            setProp(
                "column.level.name",
                new Object[] {
                    new Integer(colNum),
                    new Integer(i),
                    levelStrings[i]
                }
            );
    }

    public String[] getColumnLevelStrings(int colNum) {
        // The stored count sizes the result, and each level is then read by its (column, index)
        // pair, mirroring setColumnLevelStrings.
        int numLevels = getIntProp(
            "column.num.levels",
            new Integer(colNum)
        );

        String[] val = new String[numLevels];
        for (int i=0;i<numLevels;i++) {
            val[i] = getStringProp(
                "column.level.name",
                new Object[] {
                    new Integer(colNum),
                    new Integer(i)
                }
            );
        }
        
        return val;
    }

    public void setColumnMaxAutoLevels(int colNum,int val) {
        setProp(
            "column.max.auto.levels",
            new Object[] {
                new Integer(colNum),
                new Integer(val)
            }
        );
    }

    public int getColumnMaxAutoLevels(int colNum) {
        int val = getIntProp(
            "column.max.auto.levels",
            new Integer(colNum)
        );
        
        return val;
    }
    
    public void setDefaultMaxAutoLevels(int val) {
        setProp(
            "default.max.auto.levels",
            new Integer(val)
        );
    }

    public int getDefaultMaxAutoLevels() {
        int val = getIntProp(
            "default.max.auto.levels",
            null
        );
        
        return val;
    }

    public void setColumnOverflowLevel(int colNum,String val) {
        setProp(
            "column.overflow.level",
            new Object[] {
                new Integer(colNum),
                val
            }
        );
    }

    public String getColumnOverflowLevel(int colNum) {
        String val = getStringProp(
            "column.overflow.level",
            new Integer(colNum)
        );
        
        return val;
    }

    
    public void setColumnStringBytes(int colNum,int val) {
        setProp(
            "column.string.bytes",
            new Object[] {
                new Integer(colNum),
                new Integer(val)
            }
        );
    }
    
    public int getColumnStringBytes(int colNum) {
        int val = getIntProp(
            "column.string.bytes",
            new Integer(colNum)
        );
        
        return val;
    }

    public void setColumnBlobClassName(int colNum,String val) {
        setProp(
            "column.blob.class.name",
            new Object[] {
                new Integer(colNum),
                val
            }
        );
    }

    public String getColumnBlobClassName(int colNum) {
        String val = getStringProp(
            "column.blob.class.name",
            new Integer(colNum)
        );

        return val;
    }
    
    public int getNumWriters() {
        int val = getIntProp(
            "num.writers",
            null
        );

        return val;
    }

    public CNKProc getWriter(int num) {
        // The num value is the key argument for the writer property; getNumWriters reads the
        // matching count key, and getReader below pairs with getNumReaders in the same way.
        CNKProc val = getCNKProcProp(
            "writer.proc",
            new Integer(num)
        );

        return val;
    }
    public int getNumReaders() {
        int val = getIntProp(
            "num.readers",
            null
        );

        return val;
    }

    public CNKProc getReader(int num) {
        CNKProc val = getCNKProcProp(
            "reader.proc",
            new Integer(num)
        );

        return val;
    }
    
    public boolean isDeadlockPossible() {
        boolean val = getBooleanProp(
            "is.deadlock.possible",
            null
        );

        return val;
    }
    
    public int getMinRowsToAvoidDeadlock() {
        int val = getIntProp(
            "min.rows.to.avoid.deadlock",
            null
        );

        return val;
    }

    public long getTotalNumRows() {
        long val = getLongProp(
            "total.num.rows",
            null
        );

        return val;
    }

    public double mapLevelToDouble(int colNum,String level) {
        // The mapping calls pack the column and the input into one Object[] key argument and
        // return the converted value; the three calls below use the same shape.
        double val = getDoubleProp(
            "map.level.to.double",
            new Object[] {
                new Integer(colNum),
                level
            }
        );

        return val;
    }

    public String mapDoubleToLevel(int colNum,double level) {
        String val = getStringProp(
            "map.double.to.level",
            new Object[] {
                new Integer(colNum),
                new Double(level)
            }
        );

        return val;
    }

    public int mapLevelToInt(int colNum,String level) {
        int val = getIntProp(
            "map.level.to.int",
            new Object[] {
                new Integer(colNum),
                level
            }
        );

        return val;
    }

    public String mapIntToLevel(int colNum,int level) {
        String val = getStringProp(
            "map.int.to.level",
            new Object[] {
                new Integer(colNum),
                new Integer(level)
            }
        );

        return val;
    }

    public boolean anyOverflowCounts() {
        return getBooleanProp(
            "any.overflow.counts",
            null
        );
    }

    public void initOverflowCounts() {
        // This is issued as a property write with no value, like the close calls in
        // CNKBackingFileBuf.
        setProp(
            "init.overflow.counts",
            null
        );
    }
    
    public long getOverflowCount(int colNum) {
        return getLongProp(
            "overflow.count",
            new Integer(colNum)
        );
    }

    public void setOverflowCount(int colNum,long val) {
        // The count is boxed as a Long, so the full 64-bit value is passed alongside the column.
        setProp(
            "overflow.count",
            new Object[] {
                new Integer(colNum),
                new Long(val)
            }
        );
    }

    public int getOverflowStringBytes(int colNum) {
        return getIntProp(
            "overflow.string.bytes",
            new Integer(colNum)
        );
    }

    public void setOverflowStringBytes(int colNum,int val) {
        setProp(
            "overflow.string.bytes",
            new Object[] {
                new Integer(colNum),
                new Integer(val)
            }
        );
    }

    public int calcBytesPerRow() {
        // This is read through the property key on every call, and getStatus multiplies it by the
        // row count to get totalBytes.
        int val = getIntProp(
            "calc.bytes.per.row",
            null
        );

        return val;
    }
    
} //CNKBuf.
