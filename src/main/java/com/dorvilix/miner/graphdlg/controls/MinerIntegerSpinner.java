/*
 * Shows a labelled integer text field with a thin vertical scroll bar beside it, which acts as up
 * and down arrows. The scroll bar does not hold the value itself. Each scroll adjustment reads the
 * number in the field, moves it by the number of steps moved times the increment, clamps it to the
 * min and max, and writes it back. The value is read and set as plain text, so typed input is
 * never range-checked.
 */
package com.dorvilix.miner.graphdlg.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

public class MinerIntegerSpinner
	extends MinerLabelBox 
	implements MinerControlMethods {
	
	public MinerIntegerSpinner(String text) {
		this(text, 0, 100, 1);
	}
	
	public MinerIntegerSpinner(String text, char mnemonic) {
		this(text, 0, 100, 1);
		setMnemonic(mnemonic);
	}
	
	public MinerIntegerSpinner(String text, int mnemonic) {
		this(text, 0, 100, 1);
		setMnemonic(mnemonic);
	}
	
	public MinerIntegerSpinner(String text, int mnemonic, int min, int max, int increment) {
		this(text, min, max, increment);
		setMnemonic(mnemonic);
	}
	
	public MinerIntegerSpinner(String text, char mnemonic, int min, int max, int increment) {
		this(text, min, max, increment);
		setMnemonic(mnemonic);
	}
	
	public MinerIntegerSpinner(String text, int min, int max, int increment) {

		super(text);

		minValue = min;
		maxValue = max;
		incrementValue = increment;
		// For example, min 0, max 100 and increment 5 give 20 steps. The increment must be
		// nonzero, because zero makes this division throw ArithmeticException.
		numSteps = (maxValue - minValue) / incrementValue;
		// The bar starts at its highest step. On a vertical bar, pressing up lowers the bar's
		// value, so starting here leaves room to move up.
		lastStepValue = numSteps;
				
		textField = new JTextField();
		// The field is narrowed by SCROLL_WIDTH so that the field and the bar together fill
		// exactly one label width.
		textField.setPreferredSize(new Dimension(labelDimension.width-SCROLL_WIDTH, labelDimension.height));
		textField.setText(new Integer(minValue).toString());
		
		// The bar's range is 0 to numSteps with zero extent, so every step position can be
		// reached.
		scrollBar = new JScrollBar(JScrollBar.VERTICAL, lastStepValue, 0, 0, numSteps);
		scrollBar.setPreferredSize(new Dimension(SCROLL_WIDTH, labelDimension.height));
		scrollBar.addAdjustmentListener(new ScrollListener());
		
		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BorderLayout(0,0));
		textPanel.add(textField, BorderLayout.CENTER);
		textPanel.add(scrollBar, BorderLayout.EAST);
		textPanel.setPreferredSize(labelDimension);
		textPanel.setMinimumSize(labelDimension);
		
		setActionControl(textPanel);
		setLabelFor(textField);
		
	}
	
	private class ScrollListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			
			int numericValue;
			
			try {
				numericValue = Integer.valueOf(textField.getText()).intValue();
			}
			catch (NumberFormatException nef) {
				// Text that is not an integer is treated as the minimum before the step is
				// applied.
				numericValue = minValue;
			}
			
			
			// Moving the bar up raises the number. For example, if lastStepValue is 20 and the bar
			// goes to 19, the value becomes old + (20-19)*increment.
			numericValue = numericValue + (lastStepValue-e.getValue())*incrementValue;
			
			numericValue = Math.max(Math.min(numericValue, maxValue), minValue);
			
			textField.setText(new Integer(numericValue).toString());
			
			// The position is remembered so that the next event adds only its own change.
			lastStepValue = e.getValue();
			
		}
		
	}
	
	private class TextListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			setValue(textField.getText());
		}
	}
	
	public String getValue() {
		return textField.getText();
	}
	
	public void setValue(String value) {
		textField.setText(value);
	}
	
	public String[] getOptionList() {
		return null;
	}
	
	public void setOptionList(String[] listData) {
		return;
	}
	
	public boolean isEnabled() {
		// Only the field's state is reported, although setEnabled also switches the bar and the
		// label.
		return textField.isEnabled();
	}
	
	public void setEnabled(boolean b) {
		textField.setEnabled(b);
		scrollBar.setEnabled(b);
		setLabelEnabled(b);
	}
	
	/**
	 * Listeners get only the field's Enter actions; changes made through the scroll bar call
	 * setText and fire no action event.
	 */
	public void addActionListener(ActionListener listener) {
		textField.addActionListener(listener);
	}
	
	JTextField textField;
	JScrollBar scrollBar;
	
	int minValue;
	int maxValue;
	int incrementValue;
	int numSteps;
	int lastStepValue;
	
	static int SCROLL_WIDTH = 15;
	
}
