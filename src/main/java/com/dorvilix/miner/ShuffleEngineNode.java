/*
 * Shuffles the rows of input data cache 0 into output data cache 0, using the node's random seed
 * when one is set. Only after a successful shuffle is the input data blob file copied to the
 * output blob file. The node reports a data-cache procedure with complete output metadata.
 */
package com.dorvilix.miner;

import java.io.File;

public class ShuffleEngineNode extends EngineNode {
    public ShuffleEngineNode() {
    	super();
    }
    public boolean hasCNKProc() {
    	return false;
    }
    public boolean hasDataCacheProc() {
    	return true;
    }
    public boolean isDataCacheProcOutputMetaDataComplete(int index) {
    	return true;
    }
    public boolean executeDataCacheProc() throws Exception {
        boolean result = true;
        XTMetaData md = getInputMetaData(0);

    	int rowChunkSize = getMaxRowsPerBlock();
    	boolean hasSeed = hasRandomSeed();
    	long seed = getRandomSeed();

    	File inFile = new File(getInputDataCacheFileName(0));
    	File outFile = new File(getOutputDataCacheFileName(0));

        // Both shuffle calls use the same files, metadata and block size; only the seeded one
        // passes the seed.
        if (hasSeed)
        	result = SortAndShuffle.shuffle(inFile,outFile,md,this,rowChunkSize,seed);
        else result = SortAndShuffle.shuffle(inFile,outFile,md,this,rowChunkSize);
        if (result) {
       	    String fileNameIn = getNetworkManager().getInputDataBlobFileName(getNodeID(),0);
            String fileNameOut = getNetworkManager().getOutputDataBlobFileName(getNodeID(),0);
            getNetworkManager().copyFile(fileNameIn,fileNameOut);
        }
    	return result;
    }
}
