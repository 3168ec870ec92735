package com.dorvilix.miner;

import java.awt.GridBagLayout;

/**
 * A grid bag layout whose grid grows with the components put in it, so that a chart frame can
 * hold any number of conditioned panels. GridBagLayout itself sizes its grid from the components
 * (it has no fixed maximum grid size), so it lays out DynamicGridBagConstraints as they are;
 * DynamicGridBagLayoutInfo describes the same growing grid.
 */
public class DynamicGridBagLayout extends GridBagLayout
{
	public DynamicGridBagLayout()
	{
		// Nothing is overridden, so this layout behaves exactly like GridBagLayout.
		super();
	}
}
