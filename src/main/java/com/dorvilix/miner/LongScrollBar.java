/*
 * Lets a Swing scroll bar represent long positions beyond the int range. initialize must be called
 * with the largest long first: when that value exceeds Integer.MAX_VALUE, every long is divided by
 * a factor on the way in and multiplied by it on the way out. For example, a maximum of
 * 2×MAX_VALUE gives factor 2.0, so long 1000 maps to int 500 and back.
 */
package com.dorvilix.miner;

import javax.swing.JScrollBar;

public class LongScrollBar extends JScrollBar {

	protected boolean longToIntConversionRequired;
	protected double jScrollBarConversionFactor;



	public LongScrollBar (){
		super();
	}

	public LongScrollBar (int orientation){
		super(orientation);
	}

	/**
	 * The conversion flag decides whether the setters and getters scale values or cast them
	 * directly.
	 */
	public void initialize(long longValue) {

		if (longValue>Integer.MAX_VALUE) {
			jScrollBarConversionFactor =
				(double)longValue/(double)Integer.MAX_VALUE;
			longToIntConversionRequired = true;
		}
		else
			longToIntConversionRequired = false;

		jScrollBarConversionFactor = longValue/(double)Integer.MAX_VALUE;

	}

	public void setLongMaximum(long longValue) {

		if (longToIntConversionRequired) {
			setMaximum(convertLongToInt(longValue));
		}
		else {
			setMaximum((int)longValue);
		}

	}

	public long getLongValue() {

		int intValue = getValue();

		if (longToIntConversionRequired) {
			return convertIntToLong(intValue);
		}
		else {
			return (long)intValue;
		}

	}

	public void setLongValue(long longValue) {

		if (longToIntConversionRequired) {
			setValue(convertLongToInt(longValue));
		}
		else {
			setValue((int)longValue);
		}

	}

	public int convertLongToInt(long longValue) {

		int intValue = (int)((double)(longValue)/jScrollBarConversionFactor);

		return intValue;
	}

	public long convertIntToLong(int intValue) {

		long longValue = (long)((double)(intValue)*jScrollBarConversionFactor);

		return longValue;
	}
}
