/*
 * Adds accessors for a backing file and a separate blob file to the buffer wrapper, each through
 * CNKObj's keyed property calls. Each getter reads one key, passing null or the column number as
 * an Integer argument. Each setter or close call writes one key, and the close calls write a null
 * value. The sizing constructor reuses the CNKBuf setters for rows and columns.
 */
package com.dorvilix.cnkjava;

//--------------------------------------------------------------------------------------------------------------------//

/**
 * Convenience class for peer object of type CNKBackingFileBuf.
 */
public class CNKBackingFileBuf extends CNKBuf {

    @Override
    public void createPeerObject() {
        // The type list names this class and then its superclasses, so the peer request starts
        // with CNKBackingFileBuf rather than the CNKMemoryBuf that CNKBuf asks for.
        createCNKObject("cnkbase", new String[]{"CNKBackingFileBuf","CNKBuf","CNKObj"});
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////////

    public CNKBackingFileBuf() {
    }

    public CNKBackingFileBuf(int numRows,int numColumns) {
        // Rows are set before columns, both as separate property writes through the inherited
        // CNKBuf setters.
        this();
        setNumRows(numRows);
        setNumColumns(numColumns);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////////

    public String getFileName() {
        String val = getStringProp("backing.file.name",null);
        return val;
    }

    public void setFileName(String val) {
    	setProp("backing.file.name",val);
    }

    public long getBackingFileRows() {
        long val = getLongProp("backing.file.total.rows",null);
        return val;
    }
    
    public void setBackingFileRows(long val) {
    	setProp("backing.file.total.rows",new Long(val));    	
    }
    
    public void closeBackingFile() {
    	// No value is carried, only the key; closeBlobFile below follows the same pattern for the
    	// blob file.
    	setProp("close.backing.file",null);    	
    }

    public int getBackingFileBytesPerRow() {
        int val = getIntProp("backing.file.row.bytes",null);
        return val;
    }

    public int getBackingFileColumnOffsetBytes(int colNum) {
        // The column number is the lookup argument, and the offset and the width of that column
        // both come back in bytes.
        int val = getIntProp("backing.file.column.offset.bytes",new Integer(colNum));
        return val;
    }

    public int getBackingFileColumnWidthBytes(int colNum) {
        int val = getIntProp("backing.file.column.width.bytes",new Integer(colNum));
        return val;
    }

    public String getBlobFileName() {
        String val = getStringProp("blob.file.name",null);
        return val;
    }

    public void setBlobFileName(String val) {
    	setProp("blob.file.name",val);
    }

    public void closeBlobFile() {
    	setProp("close.blob.file",null);    	
    }

} //CNKBackingFileBuf.
