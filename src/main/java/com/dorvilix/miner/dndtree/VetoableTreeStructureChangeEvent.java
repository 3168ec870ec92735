package com.dorvilix.miner.dndtree;

import java.util.EventObject;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Describes a change about to be made to a tree: the creation, deletion or move of a node (old
 * and new parent with the indices there; null for the side that does not exist), or its rename
 * (old and new name). A VetoableTreeStructureChangeListener may reject it with a VetoException.
 */

public class VetoableTreeStructureChangeEvent extends EventObject
{
	protected DefaultMutableTreeNode m_node;
	/**
	 * A rename leaves the parents null and the indices 0; a structural change leaves the names
	 * null.
	 */
	protected TreeNode m_oldParent;
	protected int m_oldIndex;
	protected DefaultMutableTreeNode m_newParent;
	protected int m_newIndex;
	protected String m_oldName;
	protected String m_newName;

	/**
	 * A rename of node from oldName to newName.
	 */
	public VetoableTreeStructureChangeEvent (Instrumenter source, DefaultMutableTreeNode node,
		String oldName, String newName)
	{
		// EventObject rejects a null source with IllegalArgumentException, so an Instrumenter must
		// be passed.
		super (source);
		m_node = node;
		m_oldName = oldName;
		m_newName = newName;
	}

	/**
	 * A creation (no old parent), deletion (no new parent) or move of node.
	 */
	public VetoableTreeStructureChangeEvent (Instrumenter source, DefaultMutableTreeNode node,
		TreeNode oldParent, int oldIndex, DefaultMutableTreeNode newParent, int newIndex)
	{
		super (source);
		m_node = node;
		m_oldParent = oldParent;
		m_oldIndex = oldIndex;
		m_newParent = newParent;
		m_newIndex = newIndex;
	}
}
