package com.dorvilix.miner.dndtree;

import com.dorvilix.miner.DragAndDropTree;

import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * <p>Instruments a JTree so that its nodes can be dragged and dropped, cut, copied, pasted,
 * deleted and renamed, each change undoable. A subclass makes the changes (doAddNode,
 * doDeleteNode, doMoveNode, doRenameNode return the undo record of a change they made) and sets
 * up the tree's drag source, drop target and cell editor.</p>
 *
 * <p>Every change goes to m_undoSupport, whose edits the undo manager collects. Changes made
 * together (the nodes of one drop, paste or delete) form one undo step. Registered
 * VetoableTreeStructureChangeListeners are asked before each change and may refuse it.</p>
 *
 * <p>Drag and drop: while a drag from this tree is in progress its nodes are kept here. When they
 * are dropped back into this same tree with the move action, addNodes moves those nodes instead of
 * adding the copies the drop delivers; every other drop adds the delivered nodes.</p>
 */

public abstract class Instrumenter
{
	protected JTree m_tree;
	protected UndoableEditSupport m_undoSupport = new UndoableEditSupport (this);

	/** Snapshots taken by copyNode; paste builds new nodes from them. */
	protected SubTreeNode [] m_arrCopiedNodes;

	private NodeFactory m_nodeFactory;
	private UndoManager m_undoManager = new UndoManager ();
	private EventListenerList m_listeners = new EventListenerList ();
	private DndId m_dndId = new DndId ();

	private DefaultMutableTreeNode [] m_arrDraggedNodes;
	private int m_nDragAction;

	private Action m_undoAction;
	private Action m_redoAction;
	private AbstractAction m_startEditAction;

	/**
	 * Set up tree: undo support, the key bindings of delete, cut, copy and paste, and (with
	 * useDefaults) the default drag and drop and cell editor.
	 */
	public void instrument (DragAndDropTree tree, boolean useDefaults)
	{
		m_tree = tree;

		// The undo manager is registered before the listener below, so when that listener
		// refreshes the actions the edit is already in the manager and canUndo and the names
		// reflect it.
		m_undoSupport.addUndoableEditListener (m_undoManager);
		m_undoSupport.addUndoableEditListener (new UndoableEditListener ()
		{
			public void undoableEditHappened (UndoableEditEvent e)
			{
				updateActionObjects ();
			}
		});

		// The actions must exist before anything calls updateActionObjects, which uses them.
		createActions ();
		installKeys ();

		setUseDefaultDnd (useDefaults);
		setUseDefaultCellEditor (useDefaults);
		// Runs after setUseDefaultCellEditor, so it adjusts whichever editor is now installed.
		configureCellEditor ();
	}

	public void setNodeFactory (NodeFactory factory)
	{
		m_nodeFactory = factory;
	}

	public NodeFactory getNodeFactory ()
	{
		return m_nodeFactory;
	}

	/** The source id this tree's transfers carry. */
	public DndId getDndId ()
	{
		return m_dndId;
	}

	public void addVetoableTreeStructureChangeListener (VetoableTreeStructureChangeListener l)
	{
		m_listeners.add (VetoableTreeStructureChangeListener.class, l);
	}

	public UndoManager getUndoManager ()
	{
		return m_undoManager;
	}

	public Action getUndoAction ()
	{
		return m_undoAction;
	}

	public Action getRedoAction ()
	{
		return m_redoAction;
	}

	/** Starts editing (renaming) the selected node. */
	public AbstractAction getStartEditAction ()
	{
		return m_startEditAction;
	}

	/**
	 * Bring the undo and redo actions up to date: enabled when there is something to undo or
	 * redo, named after it.
	 */
	public void updateActionObjects ()
	{
		// Only valid once createActions has made the actions.
		m_undoAction.setEnabled (m_undoManager.canUndo ());
		m_undoAction.putValue (Action.NAME, m_undoManager.getUndoPresentationName ());
		m_redoAction.setEnabled (m_undoManager.canRedo ());
		m_redoAction.putValue (Action.NAME, m_undoManager.getRedoPresentationName ());
	}

	public void getFocusForTree ()
	{
		m_tree.requestFocus ();
	}

	/**
	 * Delete the selected nodes (a node whose ancestor is selected too goes with that ancestor)
	 * as one undo step. The root is never deleted. A veto stops the deletion at that node.
	 */
	public void deleteSelectedNodes ()
	{
		// Ascending row order: nodes are deleted top to bottom, and the compound edit undoes its
		// edits in reverse, so undo reinserts them bottom-up.
		TreePath [] paths = getSortedSelection (true);
		if (paths == null || paths.length == 0)
			return;
		// Otherwise a descendant would get its own delete edit after its ancestor had already been
		// taken out.
		paths = reduceSelection (paths);

		// Every edit posted between beginUpdate and endUpdate becomes one undo step. endUpdate
		// sits in finally because an update left open would keep collecting later edits into a
		// step that is never posted.
		m_undoSupport.beginUpdate ();
		try
		{
			for (int i = 0; i < paths.length; i++)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths [i].getLastPathComponent ();
				// The root has no parent; it is skipped rather than deleted.
				if (node.getParent () != null)
					m_undoSupport.postEdit (doDeleteNode (node));
			}
		}
		catch (VetoException e)
		{
			// the vetoed node and those after it stay
		}
		finally
		{
			// Edits posted before a veto still form the undo step, so undo restores the nodes
			// deleted before it.
			m_undoSupport.endUpdate ();
		}
		// Needed when no edit was posted (all vetoed, or only the root), since the edit listener
		// then never runs.
		updateActionObjects ();
	}

	/**
	 * Put nodes into parent from index on, as one undo step. When this is the drop of a move
	 * drag from this same tree, the dragged nodes are moved there instead of adding the given
	 * nodes (which are then copies of them). A node is never moved into itself or its own
	 * subtree. A veto stops at that node.
	 */
	public void addNodes (DefaultMutableTreeNode parent, DefaultMutableTreeNode [] nodes, int index)
	{
		// m_arrDraggedNodes is set only while a drag from this tree is in progress, so a drop from
		// elsewhere, a copy drag or a paste adds the given nodes.
		boolean move = (m_arrDraggedNodes != null) && (m_nDragAction == DnDConstants.ACTION_MOVE);
		DefaultMutableTreeNode [] arr = move ? m_arrDraggedNodes : nodes;

		m_undoSupport.beginUpdate ();
		try
		{
			for (int i = 0; i < arr.length; i++)
			{
				DefaultMutableTreeNode node = arr [i];
				if (!move)
				{
					// index++ puts each following node right after the previous one, keeping their
					// order.
					m_undoSupport.postEdit (doAddNode (parent, node, index++));
					continue;
				}

				// isNodeDescendant is also true for the node itself, so this skips a drop into the
				// node or its subtree; a node without a parent is the root or one no longer in the
				// tree.
				if (node.isNodeDescendant (parent) || node.getParent () == null)
					continue;
				// Taking the node out of the same parent first shifts the later children down.
				int at = index;
				// Example: moving child 1 of parent to index 3. Once it is removed, old children 2
				// and 3 are at 1 and 2, so at = 2 puts it just before old child 3.
				if (node.getParent () == parent && parent.getIndex (node) < index)
					at--;
				// A node already at its target makes no edit, so dropping a node where it is
				// leaves the undo history unchanged.
				if (node.getParent () != parent || parent.getIndex (node) != at)
					m_undoSupport.postEdit (doMoveNode (node, parent, at));
				// The next dragged node goes right after this one; skipped nodes do not advance
				// the index.
				index = at + 1;
			}
		}
		catch (VetoException e)
		{
			// the vetoed node and those after it are not added
		}
		finally
		{
			m_undoSupport.endUpdate ();
		}
		if (move)
			m_tree.expandPath (new TreePath (parent.getPath ()));
		updateActionObjects ();
	}

	/**
	 * Called by TreeDragGestureListener when a drag of nodes from this tree starts, and whenever
	 * the user's drop action changes during it.
	 */
	public void dragStarted (DefaultMutableTreeNode [] nodes, int dragAction)
	{
		m_arrDraggedNodes = nodes;
		m_nDragAction = dragAction;
	}

	/** Called by TreeDragGestureListener when the drag from this tree is over. */
	public void dragEnded ()
	{
		// Once cleared, later drops and pastes add the nodes they are given.
		m_arrDraggedNodes = null;
	}

	/**
	 * The selected paths in the tree's row order (ascending or descending), or null when nothing
	 * is selected.
	 */
	public TreePath [] getSortedSelection (final boolean ascending)
	{
		TreePath [] paths = m_tree.getSelectionPaths ();
		if (paths == null)
			return null;

		// Sorting a copy leaves the array the tree returned untouched.
		paths = (TreePath []) paths.clone ();
		Arrays.sort (paths, new Comparator ()
		{
			public int compare (Object a, Object b)
			{
				// getRowForPath gives -1 for a path that is not visible, which sorts first when
				// ascending. Row numbers are small, so the difference can't overflow.
				int d = m_tree.getRowForPath ((TreePath) a) - m_tree.getRowForPath ((TreePath) b);
				return ascending ? d : -d;
			}
		});
		return paths;
	}

	/**
	 * The paths without those lying under another of them, in the same order.
	 */
	public TreePath [] reduceSelection (TreePath [] paths)
	{
		Vector kept = new Vector (paths.length);
		for (int i = 0; i < paths.length; i++)
		{
			boolean under = false;
			for (int j = 0; j < paths.length && !under; j++)
				under = (i != j) && !paths [j].equals (paths [i]) && paths [j].isDescendant (paths [i]);
			if (!under)
				kept.addElement (paths [i]);
		}
		TreePath [] retval = new TreePath [kept.size ()];
		kept.copyInto (retval);
		return retval;
	}

	public void fireNodeCreation (VetoableTreeStructureChangeEvent e) throws VetoException
	{
		// A VetoException from one listener ends the loop, so the listeners after it are not
		// asked.
		VetoableTreeStructureChangeListener [] l = getListeners ();
		for (int i = 0; i < l.length; i++)
			l [i].nodeCreation (e);
	}

	public void fireNodeDeletion (VetoableTreeStructureChangeEvent e) throws VetoException
	{
		VetoableTreeStructureChangeListener [] l = getListeners ();
		for (int i = 0; i < l.length; i++)
			l [i].nodeDeletion (e);
	}

	public void fireNodeMove (VetoableTreeStructureChangeEvent e) throws VetoException
	{
		VetoableTreeStructureChangeListener [] l = getListeners ();
		for (int i = 0; i < l.length; i++)
			l [i].nodeMove (e);
	}

	public void fireNodeRename (VetoableTreeStructureChangeEvent e) throws VetoException
	{
		VetoableTreeStructureChangeListener [] l = getListeners ();
		for (int i = 0; i < l.length; i++)
			l [i].nodeRename (e);
	}

	/** Set up the tree's drag source and drop target when b is true. */
	public abstract void setUseDefaultDnd (boolean b);

	/** Install the tree's default cell editor when b is true. */
	protected abstract void setUseDefaultCellEditor (boolean b);

	/** Adjust the cell editor the tree has once instrumented. */
	protected abstract void configureCellEditor ();

	/** Fill m_arrCopiedNodes with snapshots of the selected nodes. */
	public abstract void copyNode ();

	protected abstract UndoableEdit doAddNode (DefaultMutableTreeNode parent,
		DefaultMutableTreeNode node, int index) throws VetoException;

	protected abstract UndoableEdit doDeleteNode (DefaultMutableTreeNode node) throws VetoException;

	protected abstract UndoableEdit doMoveNode (DefaultMutableTreeNode node,
		DefaultMutableTreeNode dst, int idst) throws VetoException;

	private VetoableTreeStructureChangeListener [] getListeners ()
	{
		return (VetoableTreeStructureChangeListener []) m_listeners.getListeners (
			VetoableTreeStructureChangeListener.class);
	}

	/**
	 * Paste new nodes built from the copy buffer: into the selected node when it takes children,
	 * else after it, and at the end of the root when nothing is selected.
	 */
	private void pasteNodes ()
	{
		// Nothing to paste before the first copy.
		if (m_arrCopiedNodes == null)
			return;
		// A tree that refuses drops refuses pastes too.
		if (m_tree instanceof DragAndDropTree && !((DragAndDropTree) m_tree).isDropable ())
			return;

		DefaultMutableTreeNode parent;
		int index;
		DefaultMutableTreeNode selected = (DefaultMutableTreeNode) m_tree.getLastSelectedPathComponent ();
		if (selected == null)
		{
			parent = (DefaultMutableTreeNode) m_tree.getModel ().getRoot ();
			index = parent.getChildCount ();
		}
		else if (selected.getAllowsChildren () || selected.getParent () == null)
		{
			// The root takes pasted nodes even when it does not allow children, as it has no
			// parent to paste beside.
			parent = selected;
			index = parent.getChildCount ();
		}
		else
		{
			parent = (DefaultMutableTreeNode) selected.getParent ();
			index = parent.getIndex (selected) + 1;
		}

		DefaultMutableTreeNode [] nodes = new DefaultMutableTreeNode [m_arrCopiedNodes.length];
		// Fresh nodes on every paste, so one buffer can be pasted many times without two places
		// sharing nodes.
		for (int i = 0; i < nodes.length; i++)
			nodes [i] = m_arrCopiedNodes [i].createNode ();
		// No drag is in progress during a paste, so addNodes adds these new nodes.
		addNodes (parent, nodes, index);
	}

	private void createActions ()
	{
		m_undoAction = new AbstractAction ()
		{
			public void actionPerformed (ActionEvent e)
			{
				try
				{
					m_undoManager.undo ();
				}
				catch (CannotUndoException ex)
				{
					// nothing left to undo
				}
				updateActionObjects ();
			}
		};

		m_redoAction = new AbstractAction ()
		{
			public void actionPerformed (ActionEvent e)
			{
				try
				{
					m_undoManager.redo ();
				}
				catch (CannotRedoException ex)
				{
					// nothing left to redo
				}
				updateActionObjects ();
			}
		};

		m_startEditAction = new AbstractAction ()
		{
			public void actionPerformed (ActionEvent e)
			{
				TreePath path = m_tree.getSelectionPath ();
				if (path != null)
					m_tree.startEditingAtPath (path);
			}
		};

		// Gives the undo and redo actions their initial state: disabled, with the manager's names.
		updateActionObjects ();
	}

	/**
	 * Delete, Ctrl+X, Ctrl+C and Ctrl+V on the focused tree. (DragAndDropTree consumes Delete and
	 * Ctrl+X beforehand where it does not allow them.)
	 */
	private void installKeys ()
	{
		// Entries put in the component's own map take precedence over the look and feel's bindings
		// for the same keys, which sit in its parent map.
		InputMap keys = m_tree.getInputMap (JComponent.WHEN_FOCUSED);
		keys.put (KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0), "dndDelete");
		keys.put (KeyStroke.getKeyStroke (KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK), "dndCut");
		keys.put (KeyStroke.getKeyStroke (KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), "dndCopy");
		keys.put (KeyStroke.getKeyStroke (KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "dndPaste");

		m_tree.getActionMap ().put ("dndDelete", new AbstractAction ()
		{
			public void actionPerformed (ActionEvent e)
			{
				deleteSelectedNodes ();
			}
		});
		m_tree.getActionMap ().put ("dndCut", new AbstractAction ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// Copy first, while the nodes are still selected and in the tree.
				copyNode ();
				deleteSelectedNodes ();
			}
		});
		m_tree.getActionMap ().put ("dndCopy", new AbstractAction ()
		{
			public void actionPerformed (ActionEvent e)
			{
				copyNode ();
			}
		});
		m_tree.getActionMap ().put ("dndPaste", new AbstractAction ()
		{
			public void actionPerformed (ActionEvent e)
			{
				pasteNodes ();
			}
		});
	}
}
