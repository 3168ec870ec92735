package com.dorvilix.miner.dndtree;

import java.awt.datatransfer.Transferable;

import javax.swing.tree.TreeNode;

/**
 * <P>This interface is intended to provide a customizable way
 * for a subclass of DragTree to control how nodes are created
 * or copied. Clients having specific objects for UserObjects
 * in TreeNodes will provide their own mechanism for creating
 * and cloning nodes.
 * </P>
 *
 * <P>Note however that once nodes are created, the DragTree widget
 * itself is not dependent in any way on the class of its nodes.
 * Nodes are allowed to be heterogenous within a single tree and
 * a node factory suitable for creating and manipulating one type
 * of node is not required to manage others.
 * </P>
 */

public interface NodeFactory
{
	/**
	 * Create a copy the supplied node.
	 */

	public TreeNode cloneNode (TreeNode current);

	/**
	 * Create a new node. If suppied an example node, then a sibling
	 * may be created.
	 */

	public TreeNode createNode (TreeNode example);

	/**
	 * Create a new node containing the supplied UserObject.
	 */

	public TreeNode createNode (Object userObject);

	/**
	 * Create a new node with the supplied title.
	 */

	public TreeNode createNode (String title, String contents);

	/**
	 * Create a suitable transferable for moving or copying the supplied
	 * nodes.
	 * @param	dnd_id	The originating DndId for this transfer.
	 */

	public Transferable createTransferable (Object node, DndId dnd_id)
		throws RuntimeException;

	/**
	 * Create a suitable transferable for moving or copying the supplied
	 * nodes.
	 * @param	dnd_id	The originating DndId for this transfer.
	 */

	public Transferable createTransferable (Object [] nodes, DndId dnd_id)
		throws RuntimeException;
}
