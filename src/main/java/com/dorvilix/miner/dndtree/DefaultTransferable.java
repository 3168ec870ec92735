package com.dorvilix.miner.dndtree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Carries tree nodes within the running program (DefaultNodeFactory's transfers). The data is
 * the array of nodes itself.
 */

public class DefaultTransferable implements Transferable
{
	/**
	 * A JVM-local flavour: the drop receives the node array object itself, and only within the
	 * same virtual machine. The class parameter makes getRepresentationClass the node array type,
	 * which TreeDropTargetListener.checkFlavourSupported looks for.
	 */
	private static final DataFlavor NODES_FLAVOR = new DataFlavor (
		DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + DefaultMutableTreeNode [].class.getName () + "\"",
		"Tree nodes");

	private DefaultMutableTreeNode [] m_nodes;

	public DefaultTransferable (DefaultMutableTreeNode node, DndId dndId)
	{
		this (new DefaultMutableTreeNode [] { node }, dndId);
	}

	public DefaultTransferable (DefaultMutableTreeNode [] nodes, DndId dndId)
	{
		// The source id is not needed: the nodes are only handed on within this program.
		m_nodes = nodes;
	}

	public DataFlavor [] getTransferDataFlavors ()
	{
		// A new array on each call, so a caller that changes it can't alter the flavour list.
		return new DataFlavor [] { NODES_FLAVOR };
	}

	public boolean isDataFlavorSupported (DataFlavor flavor)
	{
		return NODES_FLAVOR.equals (flavor);
	}

	public Object getTransferData (DataFlavor flavor)
		throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported (flavor))
			throw new UnsupportedFlavorException (flavor);
		return m_nodes;
	}
}
