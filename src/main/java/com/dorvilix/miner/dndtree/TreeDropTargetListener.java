package com.dorvilix.miner.dndtree;

import com.dorvilix.miner.DragAndDropTree;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * <p>Drop target side of an instrumented tree. While something is dragged over the tree it works
 * out where a drop would go and keeps it in m_nLastDropEffect (DragOverData.DRAG_CENTER: into the
 * node under the cursor, which must take children; DRAG_TOP: before it; DRAG_BOTTOM: after it),
 * shows it through the node's DragOverData user object, and starts m_timerExpand (set by the
 * subclass) to open the node under the cursor after a pause. The subclass does the drop.</p>
 */

public abstract class TreeDropTargetListener implements DropTargetListener
{
	protected JTree m_tree;
	protected Instrumenter m_instrument;

	/** The node path under the cursor, for m_timerExpand to expand. */
	protected TreePath m_pathToExpand;
	protected Timer m_timerExpand;

	/** Where the last drag-over would drop: a DragOverData DRAG_ constant. */
	protected int m_nLastDropEffect;

	private DragOverData m_marked;

	public TreeDropTargetListener (JTree tree, Instrumenter instrument)
	{
		m_tree = tree;
		m_instrument = instrument;
	}

	/**
	 * True when one of the flavours carries tree nodes.
	 */
	protected boolean checkFlavourSupported (DataFlavor [] flavours)
	{
		// Accepts any flavour whose class is a tree node or an array of them, such as
		// DefaultTransferable's node array.
		for (int i = 0; i < flavours.length; i++)
		{
			Class c = flavours [i].getRepresentationClass ();
			if (c.isArray ())
				c = c.getComponentType ();
			if (DefaultMutableTreeNode.class.isAssignableFrom (c))
				return true;
		}
		return false;
	}

	public void dragEnter (DropTargetDragEvent dtde)
	{
		// The expand timer fires once per pause rather than repeatedly.
		if (m_timerExpand != null)
			m_timerExpand.setRepeats (false);
		dragOver (dtde);
	}

	public void dragOver (DropTargetDragEvent dtde)
	{
		// Neither node data nor a tree taking drops: the old mark is cleared and the drag refused.
		if (!checkFlavourSupported (dtde.getCurrentDataFlavors ())
			|| ((m_tree instanceof DragAndDropTree) && !((DragAndDropTree) m_tree).isDropable ()))
		{
			mark (null, DragOverData.DRAG_NONE);
			dtde.rejectDrag ();
			return;
		}

		Point loc = dtde.getLocation ();
		// The closest path, so the cursor below the last row still aims at the last node; null
		// only when the tree shows no rows.
		TreePath path = m_tree.getClosestPathForLocation (loc.x, loc.y);
		int effect = DragOverData.DRAG_NONE;
		DefaultMutableTreeNode node = null;
		if (path != null)
		{
			node = (DefaultMutableTreeNode) path.getLastPathComponent ();
			Rectangle r = m_tree.getPathBounds (path);
			// A node that takes children gets the middle half of its row as "into"; otherwise
			// the upper half of the row means "before" and the lower half "after".
			if (node.getAllowsChildren () && loc.y >= r.y + r.height / 4 && loc.y < r.y + r.height - r.height / 4)
				effect = DragOverData.DRAG_CENTER;
			else if (loc.y < r.y + r.height / 2)
				effect = DragOverData.DRAG_TOP;
			else
				effect = DragOverData.DRAG_BOTTOM;

			// The timer restarts only when the cursor reaches a new row, so holding still over one
			// node lets it fire.
			if (!path.equals (m_pathToExpand))
			{
				m_pathToExpand = path;
				if (m_timerExpand != null)
					m_timerExpand.restart ();
			}
		}
		// Kept for the subclass's drop.
		m_nLastDropEffect = effect;
		mark (node, effect);
		// Accepts with whatever action the user currently chose.
		dtde.acceptDrag (dtde.getDropAction ());
	}

	public void dropActionChanged (DropTargetDragEvent dtde)
	{
		dragOver (dtde);
	}

	public void dragExit (DropTargetEvent dte)
	{
		mark (null, DragOverData.DRAG_NONE);
		if (m_timerExpand != null)
			m_timerExpand.stop ();
		// Cleared, so coming back to the same node restarts the timer.
		m_pathToExpand = null;
	}

	/**
	 * Show the drop effect on node's user object, clearing it on the node marked before.
	 */
	private void mark (DefaultMutableTreeNode node, int effect)
	{
		Object uo = (node == null) ? null : node.getUserObject ();
		// Nodes whose user object is not a DragOverData show no mark.
		DragOverData over = (uo instanceof DragOverData) ? (DragOverData) uo : null;
		// The previous mark is cleared only when it is on another object, so staying on one node
		// doesn't flicker.
		if (m_marked != null && m_marked != over)
			m_marked.setCurrentEffect (DragOverData.DRAG_NONE);
		if (over != null)
			over.setCurrentEffect (effect);
		m_marked = over;
		// The whole tree is repainted, as the old and new marks can be in different rows.
		m_tree.repaint ();
	}
}
