package com.dorvilix.miner;

/** Engine node for reading Excel files; extends ReadOtherFileEngineNode.
 */
public class ReadExcelFileEngineNode extends ReadOtherFileEngineNode
{
}
