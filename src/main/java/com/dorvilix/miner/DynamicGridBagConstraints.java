package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Constraints of a DynamicGridBagLayout; the same fields and defaults as GridBagConstraints.
 */
public class DynamicGridBagConstraints extends GridBagConstraints
{
	public DynamicGridBagConstraints()
	{
		super();
	}

	public DynamicGridBagConstraints(int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int anchor, int fill, Insets insets,
			int ipadx, int ipady)
	{
		// Every value is passed straight to GridBagConstraints and no field is added, so these
		// constraints work wherever GridBagConstraints does.
		super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
	}
}
