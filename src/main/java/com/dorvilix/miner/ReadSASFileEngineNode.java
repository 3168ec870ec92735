/*
 * Property keys for choosing a SAS dataset by number or by name.
 */
package com.dorvilix.miner;

public class ReadSASFileEngineNode extends ReadOtherFileEngineNode
{
    public static final String USE_PAGE_NUMBER_TAG = "usePageNumber";
    public static final String USE_DB_TABLE_TAG = "useDbTable";
}
