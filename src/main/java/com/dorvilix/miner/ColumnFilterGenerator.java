package com.dorvilix.miner;

/**
 * This interface is for nodes that want to tell the FilterModel what 
 * columns should _not_ be put in the allColumns list, and thus the 
 * selectedColumns list.
 */
public interface ColumnFilterGenerator {
	/**
	 * The node returns a null list if no columns should be excluded (by name).
	 * If the node has no specific output, or the number of columns varies,
	 * then it should return null.
	 */
	public String [] getFilterColumnsToExclude();
}
