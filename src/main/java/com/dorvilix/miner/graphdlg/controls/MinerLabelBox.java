/*
 * Pairs a label, which always ends in a colon, with one action control. The layout is built only
 * when setActionControl is called, so that call is needed after construction. A short label sits
 * beside the control, while a long label gets its own row above an indented control. Both cases
 * fix the box's preferred and minimum size.
 */
package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class MinerLabelBox extends JComponent {
	
	public MinerLabelBox(String text, char mnemonic) {
		
		this(text);
			
		setMnemonic(mnemonic);
		
	}
	
	
	public MinerLabelBox(String text) {
		
		// Adds a colon if missing: "Name" becomes "Name:", and "Name:" is left unchanged.
		if (!text.endsWith(":"))
			text += ":";
			
		label = new JLabel(text);
			
	}

	public String getText() {
		return label.getText();
	}
	
	public void setText(String text) {
		if (!text.endsWith(":"))
			text += ":";
		label.setText(text);
	}

	public int getMnemonic() {
		return label.getDisplayedMnemonic();
	}

	public void setMnemonic(char aChar) {
		label.setDisplayedMnemonic(aChar);
	}

	public void setMnemonic(int key) {
		label.setDisplayedMnemonic(key);
	}
		
	public void setLabelEnabled(boolean b) {
		label.setEnabled(b);
	}
	
	public void setActionControl(JComponent aControl) {
		
		actionControl = aControl;
		
		label.setLabelFor(aControl);
				
		layoutBox();
		
	}
	
	/**
	 * Lets a subclass point the label at an inner field instead of the wrapping panel passed to
	 * setActionControl.
	 */
	public void setLabelFor(JComponent aControl) {
		label.setLabelFor(aControl);				
	}
	
	private void layoutBox() {
		
		// The check in MinerControlMetrics decides whether the label goes beside the control or on
		// a separate row.
		if (!MinerControlMetrics.isLongLabel(label)) {
		
			Dimension actionDimension = actionControl.getPreferredSize();		
			// The width is fixed to the shared label width, and the height is matched to the
			// control so the two line up.
			label.setPreferredSize(
				new Dimension(labelDimension.width, actionDimension.height));
			// A control of one label height gets a centred label; a taller control pins the label
			// to the top.
			if (actionDimension.height == labelDimension.height)
				label.setVerticalAlignment(SwingConstants.CENTER);
			else
				label.setVerticalAlignment(SwingConstants.TOP);
			
			setLayout(new GridBagLayout());
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			constraints.insets = new Insets(0, 5, 0, 0);
			add(label, constraints);		
			constraints.gridx = 1;
			// Only the control column takes extra width and stretches across it; the label column
			// stays at its preferred size.
			constraints.weightx = 1.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(0, 5, 0, 0);					
			add(actionControl, constraints);
			
			// The box is full width, and its height is the control's height plus 5 pixels of
			// padding.
			boxDimension =
				new Dimension(
					fullDimension.width, 
					actionControl.getPreferredSize().height + 5);
		}
		
		else { //is long label
			
			// A long label is given twice the normal label width on its own row.
			label.setPreferredSize(
				new Dimension(labelDimension.width*2, labelDimension.height));
			label.setMinimumSize(
				new Dimension(labelDimension.width*2, labelDimension.height));
							
			// Two equal rows: the label first, then the control.
			setLayout(new GridLayout(2,1));
			
			Box labelBox = new Box(BoxLayout.X_AXIS);
			labelBox.add(Box.createHorizontalStrut(5));
			labelBox.add(label);
			
			add (labelBox);
			
			Box controlBox = new Box(BoxLayout.X_AXIS);
			// The control is indented by the label width plus 10 pixels.
			controlBox.add(
				Box.createRigidArea(
					new Dimension(labelDimension.width + 10, labelDimension.height)));			
			controlBox.add(actionControl);
			
			add(controlBox);
			
			// The height adds one full row for the label to the control's height plus 5.
			boxDimension = 
				new Dimension(fullDimension.width, 
							  fullDimension.height + actionControl.getPreferredSize().height + 5);
		}
			
		// Setting both sizes keeps the layouts from shrinking the box below the computed size.
		setPreferredSize(boxDimension);
		setMinimumSize(boxDimension);
		
	}
	
	
	private JLabel label;
	private JComponent actionControl;
	
	/**
	 * These sizes are shared by all boxes and read once from MinerControlMetrics when the class
	 * loads.
	 */
	static final Dimension labelDimension = MinerControlMetrics.getLabelDimension();
	static final Dimension fullDimension = MinerControlMetrics.getFullDimension();
	
	private Dimension boxDimension = fullDimension;
	
}
