package com.dorvilix.miner.dndtree;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Drag source side of an instrumented tree: starts a drag of the selected nodes (the node under
 * the cursor is selected first) with the transferable the instrumenter's node factory makes, and
 * tells the instrumenter which nodes are being dragged with which action until the drag ends.
 */

public class TreeDragGestureListener implements DragGestureListener, DragSourceListener
{
	private JTree m_tree;
	private Instrumenter m_instrument;
	private DefaultMutableTreeNode [] m_arrNodes;

	public TreeDragGestureListener (JTree tree, Instrumenter instrument)
	{
		m_tree = tree;
		m_instrument = instrument;
	}

	public void dragGestureRecognized (DragGestureEvent dge)
	{
		// No drag while a node is being renamed.
		if (m_tree.isEditing ())
			return;

		Point origin = dge.getDragOrigin ();
		TreePath path = m_tree.getPathForLocation (origin.x, origin.y);
		if (path == null)
			return;
		// Dragging an unselected node drags it alone; dragging a selected one takes the whole
		// selection.
		if (!m_tree.isPathSelected (path))
			m_tree.setSelectionPath (path);

		// Row order, with descendants riding along with their selected ancestors. The selection is
		// not empty here, as path was just ensured selected.
		TreePath [] paths = m_instrument.reduceSelection (m_instrument.getSortedSelection (true));
		DefaultMutableTreeNode [] nodes = new DefaultMutableTreeNode [paths.length];
		for (int i = 0; i < paths.length; i++)
		{
			nodes [i] = (DefaultMutableTreeNode) paths [i].getLastPathComponent ();
			// the root stays where it is
			if (nodes [i].getParent () == null)
				return;
		}

		// A single node goes to the factory's single-node method.
		Transferable transfer = (nodes.length == 1)
			? m_instrument.getNodeFactory ().createTransferable (nodes [0], m_instrument.getDndId ())
			: m_instrument.getNodeFactory ().createTransferable (nodes, m_instrument.getDndId ());
		// A factory returning null refuses the drag.
		if (transfer == null)
			return;

		// Set before startDrag, so the drag-source events that call dropActionChanged find the
		// nodes.
		m_arrNodes = nodes;
		m_instrument.dragStarted (nodes, dge.getDragAction ());
		try
		{
			dge.startDrag (null, transfer, this);
		}
		catch (InvalidDnDOperationException e)
		{
			// startDrag failed, so no dragDropEnd will follow to clear the instrumenter's drag
			// state.
			m_instrument.dragEnded ();
		}
	}

	/**
	 * Enter and over also pass the current action on, so the instrumenter follows it without
	 * relying on dropActionChanged alone.
	 */
	public void dragEnter (DragSourceDragEvent dsde)
	{
		dropActionChanged (dsde);
	}

	public void dragOver (DragSourceDragEvent dsde)
	{
		dropActionChanged (dsde);
	}

	public void dropActionChanged (DragSourceDragEvent dsde)
	{
		// the user's drop action follows the modifier keys held during the drag
		m_instrument.dragStarted (m_arrNodes, dsde.getDropAction ());
	}

	public void dragExit (DragSourceEvent dse)
	{
	}

	public void dragDropEnd (DragSourceDropEvent dsde)
	{
		// dragDropEnd comes whether the drag was dropped or cancelled.
		m_instrument.dragEnded ();
	}
}
