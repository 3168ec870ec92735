package com.dorvilix.miner.dndtree;

import java.util.EventListener;

/**
 * The VetoableTreeStructureChangeListener class defines an interface for
 * configuring an object to listen to tree structure modification
 * callbacks.
 */

public interface VetoableTreeStructureChangeListener
	extends EventListener
{
	/**
	 * Invoked when a new node is about to be added. If the listener
	 * throws a VetoException, then the node will not be created.
	 * @param	evt	A descriptor for the creation description;
	 */

	public void nodeCreation (VetoableTreeStructureChangeEvent evt)
		throws VetoException;

	/**
	 * Invoked when a node is about to be deleted. If the listener
	 * throws a VetoException, then the node will not be deleted.
	 * @param	evt	A descriptor for the deletion description;
	 */

	public void nodeDeletion (VetoableTreeStructureChangeEvent evt)
		throws VetoException;

	/**
	 * Invoked when a node is about to be moved. If the listener
	 * throws a VetoException, then the node will not be Moved.
	 * @param	evt	A descriptor for the move description;
	 */

	public void nodeMove (VetoableTreeStructureChangeEvent evt)
		throws VetoException;

	/**
	 * Invoked when a node is about to be Renamed. If the listener
	 * throws a VetoException, then the node will not be Renamed.
	 * @param	evt	A descriptor for the Renamed description;
	 */

	public void nodeRename (VetoableTreeStructureChangeEvent evt)
		throws VetoException;
}
