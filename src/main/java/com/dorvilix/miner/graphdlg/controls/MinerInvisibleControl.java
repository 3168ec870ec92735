/*
 * Holds a string value for a dialog without showing anything. It is hidden and zero-sized, and its
 * label, mnemonic, option and enable methods do nothing, so a fixed argument can pass through the
 * control interface.
 */
package com.dorvilix.miner.graphdlg.controls;

import javax.swing.JComponent;

public class MinerInvisibleControl 
	extends JComponent 
	implements MinerControlMethods {
	
	String storedValue = "";

	public MinerInvisibleControl(String value) {
		storedValue = value;
		setVisible(false);
		setSize(0,0);
	}
	
	public String getValue() {
		return storedValue;
	}

	public void setValue(String value) {
		storedValue = value;
	}

	public String[] getOptionList() {
		return null;
	}
	
	public void setOptionList(String[] listData) {
		return;
	}
	
	public String getText() {
		return null;
	}
	
	public void setText(String text) {
		return;
	}
	
	public int getMnemonic() {
		return 0;
	}
	
	public void setMnemonic(char aChar) {
		return;
	}
	
	public void setMnemonic(int key) {
		return;
	}
	
	/**
	 * Always reports enabled, because setEnabled ignores its argument.
	 */
	public boolean isEnabled() {
		return true;
	}

	public void setEnabled(boolean b) {
		return;
	}
}
