package com.dorvilix.miner.dndtree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undo record of one structural change of a tree: the addition (type 1), deletion (type 2) or
 * move (type 3) of a node. It keeps the node itself with its old parent and index (src, isrc)
 * and its new parent and index (dst, idst), so undo and redo put the same node object back; later
 * edits that refer to that node stay valid. makeTree keeps a snapshot of the node, whose user
 * object names the edit.
 */

public abstract class UndoableInfoEdit extends AbstractUndoableEdit
{
	/**
	 * Any other type is presented and undone as a move.
	 */
	private static final short ADD = 1;
	private static final short DELETE = 2;

	/** Snapshot of the node, made by makeTree. */
	protected SubTreeNode m_tree;

	private DefaultTreeModel m_model;
	private short m_type;
	private DefaultMutableTreeNode m_src;
	private int m_isrc;
	private DefaultMutableTreeNode m_dst;
	private int m_idst;
	private DefaultMutableTreeNode m_node;

	/**
	 * Record a change already checked and about to be made (the caller then makes it). For an
	 * addition src is null, for a deletion dst is null; idst is the index the node gets in dst
	 * once it has left src.
	 */
	public UndoableInfoEdit (DefaultTreeModel model, short type,
		DefaultMutableTreeNode src, int isrc, DefaultMutableTreeNode dst, int idst,
		DefaultMutableTreeNode node, boolean deep)
	{
		m_model = model;
		m_type = type;
		m_src = src;
		m_isrc = isrc;
		m_dst = dst;
		m_idst = idst;
		m_node = node;
		// makeTree runs from this constructor, before the subclass's own field initialisers, so it
		// must not rely on subclass fields.
		makeTree (node, deep);
	}

	/**
	 * Set m_tree to a snapshot of node (deep: with its subtree).
	 */
	protected abstract void makeTree (DefaultMutableTreeNode node, boolean deep);

	public String getPresentationName ()
	{
		String name;
		switch (m_type)
		{
			case ADD: name = "Add Node"; break;
			case DELETE: name = "Delete Node"; break;
			default: name = "Move Node"; break;
		}
		// The snapshot's user object, through its toString, names the node in the menu text.
		if (m_tree != null && m_tree.getContents () != null)
			name += " " + m_tree.getContents ();
		return name;
	}

	public void undo () throws CannotUndoException
	{
		// super.undo throws CannotUndoException before the tree is touched when the edit can't be
		// undone.
		super.undo ();

		// The node leaves the place the change put it in and goes back where it was.
		if (m_type != DELETE)
			m_model.removeNodeFromParent (m_node);
		// Removal comes first: for a move within one parent, m_isrc counts the children with the
		// node absent.
		if (m_type != ADD)
			m_model.insertNodeInto (m_node, m_src, m_isrc);
	}

	public void redo () throws CannotRedoException
	{
		super.redo ();

		// Removal first because m_idst is the index the node gets once it has left m_src.
		if (m_type != ADD)
			m_model.removeNodeFromParent (m_node);
		if (m_type != DELETE)
			m_model.insertNodeInto (m_node, m_dst, m_idst);
	}
}
