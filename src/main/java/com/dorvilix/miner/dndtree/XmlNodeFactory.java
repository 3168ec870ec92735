package com.dorvilix.miner.dndtree;

import javax.swing.tree.TreeNode;

/**
 * <p>This is a simple interface for managing nodes where the contents value
 * is a generic string value intended for use with XML parsing. The XML
 * parser provides the externally viewable SXML information as
 * title/contents values which are then used to create an array of nodes.
 * </p>
 *
 * <p>
 * The nodes created by XMLNodeFactory are generally to have a user object
 * of DefaultNodeInfo
 * </p>
 */

public interface XmlNodeFactory
{
	/**
	 * Create a new node with the supplied title.
	 */

	public TreeNode createNode (String title, String contents);
}
