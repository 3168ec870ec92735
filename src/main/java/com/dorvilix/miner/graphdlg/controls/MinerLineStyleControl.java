package com.dorvilix.miner.graphdlg.controls;

public class MinerLineStyleControl
	extends MinerComboBox
	implements MinerControlMethods {
	
	private final String[] styleList =
		{
		"Solid", "Dots", "Dot Dash", "Long Dash", 
		"Dot Dot Dot Dash", "Dot Long Dash", "Dot Dot Dot Space", "Short Dash",
		};
		
	public MinerLineStyleControl() {
		
		this("Line Style", 'L', null);
		
	}
	
	/**
	 * A style control over another list of styles; null gives the line styles.
	 */
	MinerLineStyleControl(String text, char mnemonic, String[] styles) {
		
		super(text, mnemonic, new String[0]);
		super.setOptionList(styles == null ? styleList : styles);
		
		setEditable(false);
		
	}
	
	/**
	 * The stored value is the 1-based style number, e.g. "Dots" gives "2"; with no selection the
	 * value is "".
	 */
	public synchronized String getValue() {
		int index = -1;
		try {
			index = comboBox.getSelectedIndex();
		}
		catch (NullPointerException npe) {
			//no comboBox available; index stays -1
		}
		
		String value;
		
		if (index == -1)
			value = "";
		else
			value = Integer.toString(index+1);
		
		return value;
	}
	
	/**
	 * Expects the 1-based number written by getValue; text that is not an integer leaves the
	 * selection unchanged.
	 */
	public synchronized void setValue(String value) {
		int index = -1;
		try {
			index = Integer.valueOf(value).intValue();
		}
		catch (NumberFormatException nef) {
			//non-integer values leave index at -1
		}
		
		if (index != -1)
			comboBox.setSelectedIndex(index-1);
	}

	public synchronized String[] getOptionList() {
		//Return a dummy value, since we do not have a list of options
		//This function is here only to satisfy the MinerControlMethods
		//interface
		return new String[] {};
	}
	
	public synchronized void setOptionList(String[] listData) {
		//Since no options are available, this function will not do anything
		//this function is here only to satisfy the MinerControlMethods
		//interface
		return ;
	}
	
	
}
