package com.dorvilix.miner.dndtree;

import java.awt.datatransfer.Transferable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This class provides an implementation of the NodeFactory,
 * UserObjectFactory and XmlNodeFactory interfaces which specifies
 * how to create and manipulate the DefaultNodeInfo UserObjects.
 */

public class DefaultNodeFactory
	implements NodeFactory, XmlNodeFactory, UserObjectFactory
{
	/**
	 * <p>Create a reasonable replacement node. If the supplied node is a
	 * DefaultMutableTreeNode, then if the user object replies to the Copyable interface,
	 * invoke the copy method on it to create a copy of the user object and then create
	 * a DefaultMutableTreeNode based on the UserObject clone. Otherwise just leverage
	 * the node creation facility.
	 * </p>
	 */

	public TreeNode cloneNode (TreeNode node)
	{
		// Any node that is not a DefaultMutableTreeNode loses its data: the clone gets a null user
		// object.
		if (node instanceof DefaultMutableTreeNode)
		{
			Object uo = ((DefaultMutableTreeNode) node).getUserObject ();
			// Without Copyable the clone shares the same user object instance, so edits through
			// one node show in the other.
			if (uo instanceof Copyable)
				return createNode (((Copyable) uo).copy ());
			else
				return createNode (uo);
		}
		else
			return createNode (null);
	}

	/**
	 * Create a new DefaultMutableTreeNode with an empty text value.
	 */

	public TreeNode createNode (TreeNode parent)
	{
		// The parent argument is ignored; every new node gets a DefaultNodeInfo with an empty
		// title.
		return createNode (new DefaultNodeInfo (""));
	}

	/**
	 * Create a new DefaultMutableTreeNode with the provided UserObject.
	 */

	public TreeNode createNode (Object ob)
	{
		DefaultMutableTreeNode retval = new DefaultMutableTreeNode ();
		retval.setUserObject (ob);
		return retval;
	}

	/**
	 * Create a new DefaultMutableTreeNode with provided title.
	 */

	public TreeNode createNode (String title, String contents)
	{
		return createNode (new DefaultNodeInfo (title, contents));
	}

	/**
	 * <p>Set the title for the provided object. It is always presupposed
	 * that the provided object is a DefaultNodeInfo object.
	 * </p>
	 */

	public void setUserObjectTitle (Object userobject, String title)
	{
		// Throws ClassCastException if the user object is not a DefaultNodeInfo, such as a user
		// object from another factory.
		DefaultNodeInfo dni = (DefaultNodeInfo) userobject;
		dni.setTitle (title)
	;	}

	/**
	 * Create a DefaultTransferable with the supplied nodes.
	 * @see	DefaultTransferable
	 */

	public Transferable createTransferable (Object node, DndId dndId)
		throws RuntimeException
	{
		// The node must be a DefaultMutableTreeNode or the cast throws ClassCastException.
		return new DefaultTransferable ((DefaultMutableTreeNode) node, dndId);
	}

	/**
	 * Create a DefaultTransferable with the supplied nodes.
	 * @see	DefaultTransferable
	 */

	public Transferable createTransferable (Object [] nodes, DndId dndId)
		throws RuntimeException
	{
		// The array itself must be a DefaultMutableTreeNode[]; an Object[] holding such nodes
		// still fails the cast.
		return new DefaultTransferable ((DefaultMutableTreeNode []) nodes, dndId);
	}
}
