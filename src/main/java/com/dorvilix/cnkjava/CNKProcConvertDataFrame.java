/*
 * Processor wrapper created from "cnksp". It is set up with a data address, a frame number, a
 * write flag, a total row count, a selected row range and a list of selected columns, and each of
 * these is sent as a named property.
 */
package com.dorvilix.cnkjava;

public class CNKProcConvertDataFrame extends CNKProc {
    @Override
    public void createPeerObject() {
		createCNKObject ("cnksp", new String[] { "CNKProcConvertDataFrame", "CNKProc", "CNKObj" });
    }
    
    public void setDataAddress (String address) {
    	setProp ("data.address", address);
    }

    public String getDataAddress () {
    	return getStringProp ("data.address", null);
    }

    public void setDataFrameNumber (int num) {
    	setProp ("data.frame.number", new Integer(num));
    }

    public int getDataFrameNumber () {
    	return getIntProp ("data.frame.number", null);
    }

    public void setWrite (boolean val) {
    	setProp ("do.write", new Boolean(val));
    }

    public boolean getWrite () {
    	return getBooleanProp ("do.write", null);
    }

    public void setTotalRows (int val) {
    	setProp ("total.rows", new Integer(val));
    }

    public int getTotalRows () {
    	return getIntProp ("total.rows", null);
    }

    public void setSelectedRows (long from, long to) {
    	// Both ends of the range are sent together as one array of two Longs.
    	setProp ("selected.rows", new Object[] {new Long(from), new Long(to)});
    }

    public void setSelectedColumns (int colNums[]) {
    	// A null array is treated as empty, so the count 0 is sent and no columns follow.
    	int numSelectedCols = colNums == null ? 0 : colNums.length;
    	setProp ("num.selected.columns", new Integer(numSelectedCols));
    	// The count goes first, then each column as a (position, column number) pair; for example,
    	// {4, 7} sends 2, then (0, 4) and (1, 7).
    	for (int i = 0; i < numSelectedCols; i++)
    		setProp ("selected.column", new Object[] {new Integer(i), new Integer(colNums[i])});
    }
}
