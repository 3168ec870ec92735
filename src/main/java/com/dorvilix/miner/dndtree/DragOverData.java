package com.dorvilix.miner.dndtree;

/**
 * A drag target is generally implemented via a JLabel, and during a drag,
 * the label will be drawn gradually darkened to show where the "current"
 * drop target label is. UserObjects can implement this interface in order
 * to support drawing the rollover visualization.
 */

public interface DragOverData
{
	/** Value if not being dragged over. */
	public static final int DRAG_NONE = 0;

	/** Value if being dragged over center */
	public static final int DRAG_CENTER = 1;

	/** Value if being dragged over top region */
	public static final int DRAG_TOP = 2;

	/** Value if being dragged over bottom region */
	public static final int DRAG_BOTTOM = 3;

	/**
	 * Get the current roll-over effect for this node. If getCurrentEffect
	 * returns DRAG_NONE, then no roll-over is currently happening.
	 */

	public int getCurrentEffect ();

	/**
	 * Set the roll-over effect for this node. If DRAG_NONE then no
	 * roll-over is happening at this time.
	 */

	public void setCurrentEffect (int effect);
}
