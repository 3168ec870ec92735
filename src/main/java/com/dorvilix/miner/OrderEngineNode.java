package com.dorvilix.miner;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;

/**
 * A node that assigns a unique number to each record, The index is calculated in order
 * of records from the input.  This typically is the record's
 * original row position. The column name will be "ORDER".
 */
public class OrderEngineNode extends UniqueEngineNode {
    public static final String ORDER_COL_NAME = "ORDER";

    /**
     * This node provides one full data cache proc.
     */
    public boolean hasCNKProc() {
        return false;
    }

    public boolean hasDataCacheProc() {
        return true;
    }
    
    protected double getIndexStartVal(){
        return 1.0;
    }
    protected boolean handleRows() throws Exception {
        return true;
    }
	
    protected boolean handleUnsort() throws Exception {
        return true;
    }
	
    /**
     * Output the column into the output datacache file
     */
    protected boolean handleOutput()  throws Exception 
    {	
        File sortedFile = m_sortedFile;
        File sortedBlobFile = m_sortedBlobFile;
        File outputFile = new File(getOutputDataCacheFileName(0)); // output data file
        File outputBlobFile = new File(getNetworkManager().getOutputDataBlobFileName(getNodeID(), 0));

        XTMetaData preMetaData = getSortedMD();
        XTMetaData newMetaData = getOutputMD();
        setOutputMetaData(0, newMetaData);

        // The 4 is passed to fileManipulation as its mode argument.
        return fileManipulation(sortedFile, sortedBlobFile, preMetaData, 
                outputFile, outputBlobFile,  newMetaData, 4); 
    }

    protected boolean drop(DataCacheRowBuf preBuf, DataInput preStream, DataCacheRowBuf newBuf, DataOutput newStream, 
            XTMetaData preMD, XTMetaData newMD) {
        long numRows = preMD.getNumRows();
        long rowNum = 0;
        // Only the internal index column is copied, so each output row holds that one value.
        int indexColNum = preMD.nameToOrdinal(".im_index_im.");
        int numColumns = preMD.getNumColumns();
        while(rowNum < numRows) {
            try {
                preBuf.readRow(preStream);
                int c = 0;
                for(int i=0; i<numColumns; i++) {
                    if(i==indexColNum) {
                        newBuf.copyColumn(c++, i, preBuf);
                    }
                }
                // On a read or write error the stack is printed, copying stops and false is
                // returned.
                newBuf.writeRow(newStream);
                rowNum++;
            }
            catch(Exception e) {
                e.printStackTrace();
                return false;
            }
        }
		
        return true;
    }//drop(PreBuf rows to newBuf rows)

    /**
     * Add the unique index column to the metadata.
     */
    protected XTMetaData getOutputMD() {
        try {
            XTMetaData md = new XTMetaData();
            md.appendContinousDataField(ORDER_COL_NAME);
            // The row count comes from the unsorted input, so every input record gets one output
            // row.
            md.setNumRows(getUnsortedMD().getNumRows());
            return md;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}//class end
