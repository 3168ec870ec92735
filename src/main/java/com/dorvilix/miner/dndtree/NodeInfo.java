package com.dorvilix.miner.dndtree;

/**
 * NodeInfo is a generic interface which can be used with the DNDTree
 * to provide flexibility in viewing different items as TreeNode objects.
 * @see	DefaultNodeInfo
 * @see DNDTree
 */

public interface NodeInfo extends Cloneable
{
	/** Return the title for the current node */
	public String getTitle ();

	/** Return the contents for the current node */
	public String getContents ();

	/** 
	 * Return the underlying object or data that is being
	 * managed.
	 */ 
	public Object getContentsModel ();
}
