/*
 * Adds nothing beyond a no-argument constructor, so all its behavior comes from
 * WriteOtherFileEngineNode.
 */
package com.dorvilix.miner;


public class WriteExcelFileEngineNode extends WriteOtherFileEngineNode
{

    public WriteExcelFileEngineNode()
    {
        super();
    }

}
