package com.dorvilix.miner.dndtree;

/**
 * <P>This interface should be implmented by a UserObject so that TreeNode clones can
 * be produced without re-running the node creation algorithm. If a UserObject
 * does not support this interface, the factory will then run the node-creation
 * algorithm to create a new node which will be equivalent though not exact.
 * </P>
 */

public interface Copyable
{
	/**
	 * Return a copy of the current object that is logically equivalent.
	 */

	public Copyable copy ();
}
