package com.dorvilix.miner.graphdlg.controls;

/**
 * MinerSymbolStyleControl is a combo box of the plot symbol styles. Its
 * value is the 1-based number of the chosen style.
 */
public class MinerSymbolStyleControl
	extends MinerLineStyleControl
	implements MinerControlMethods {

	/**
	 * 19 styles, Square first. Inserting or moving an entry changes the number of every later
	 * style.
	 */
	private static final String[] symbolList =
		{
		"Square", "Circle", "Triangle", "Plus", "X", "Diamond", "Down Triangle",
		"Square X", "Asterisk", "Diamond Plus", "Circle Plus", "Star", "Square Plus",
		"Circle X", "Square Triangle", "Filled Square", "Filled Circle", "Filled Triangle",
		"Filled Diamond",
		};

	public MinerSymbolStyleControl() {
		super("Symbol Style", 'S', symbolList);
	}
}
