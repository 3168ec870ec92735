package com.dorvilix.miner.dndtree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A snapshot of a tree node, and with deep set of its whole subtree, from which createNode()
 * builds new nodes later: the copy buffer of the tree's copy and paste, and the record an undo
 * edit keeps of the node it changed. A subclass decides which kind of tree node createNode()
 * makes; the snapshots of the children are of the subclass's own type.
 */

public abstract class SubTreeNode implements Cloneable
{
	/** Snapshots of the children in order; null when the snapshot is not deep or has none. */
	protected SubTreeNode [] m_arrChildren;

	private Object m_contents;

	public SubTreeNode (DefaultMutableTreeNode node, boolean deep)
	{
		// take is private, so a subclass can't change how the snapshot is taken.
		take (node, deep);
	}

	/**
	 * Build a new node, with new children built from the child snapshots.
	 */
	public abstract DefaultMutableTreeNode createNode ();

	/** The user object of the node at the time of the snapshot. */
	protected Object getContents ()
	{
		return m_contents;
	}

	private void take (DefaultMutableTreeNode node, boolean deep)
	{
		// Only a reference to the user object is kept; changes made to that object later show in
		// the snapshot.
		m_contents = node.getUserObject ();
		// A clone starts with its parent snapshot's fields, including the child array; resetting
		// it stops the child from sharing that array.
		m_arrChildren = null;
		if (deep && node.getChildCount () > 0)
		{
			m_arrChildren = new SubTreeNode [node.getChildCount ()];
			for (int i = 0; i < m_arrChildren.length; i++)
			{
				// A clone has this snapshot's class without running its constructor, so the child
				// snapshots build the same kind of node as this one.
				try
				{
					m_arrChildren [i] = (SubTreeNode) clone ();
				}
				catch (CloneNotSupportedException e)
				{
					throw new IllegalStateException (e.toString ());
				}
				// Children are always taken deep, whatever deep was at the top; recursion depth
				// equals the subtree's depth.
				m_arrChildren [i].take ((DefaultMutableTreeNode) node.getChildAt (i), true);
			}
		}
	}
}
