/*
 * Stacks its children top to bottom inside an etched, titled border; a null or empty title gets a
 * plain empty border instead.
 */
package com.dorvilix.miner.graphdlg.controls;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class MinerGroupPanel extends JComponent {
	
	public MinerGroupPanel (String text) {
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (text == null)
			text = "";
		setBorder (new TitledBorder (new EtchedBorder (), text));
		if (text.length() == 0) {
			// getInsets still reads the titled border set just above, so the empty border keeps
			// that same spacing.
			setBorder(new EmptyBorder(getInsets()));
		}
		
	}
	
}
