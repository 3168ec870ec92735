package com.dorvilix.miner.dndtree;

/**
 * <p>
 * Some nodes may be considered "immutable" so that changing the text
 * value in a node cannot be performed via a tree cell editor. In this
 * case, a different dialog must be used to edit the text value. This
 * interface provides the functionality required to allow the tree
 * to provide a different Editor dialog but still modify the user
 * object.
 * </p>
 */

public interface UserObjectFactory
{
	/**
	 * Set the title for the provided userobject.
	 */

	public void setUserObjectTitle (Object userobject, String title);
}
