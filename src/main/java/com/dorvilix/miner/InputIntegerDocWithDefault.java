package com.dorvilix.miner;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * An integer document with a default: when the whole text is set to nothing (setText("") on a
 * field restored from a node without a value), the default "-1" is put in instead, which stands
 * for "up to the last row". Typing and deleting work as in NodeDialog.InputIntegerDoc.
 */
public class InputIntegerDocWithDefault extends NodeDialog.InputIntegerDoc {
	private static final String DEFAULT_VALUE = "-1";

	public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		// Only a replacement of the entire text by nothing gets the default. Typing, or replacing
		// part of the text, passes through unchanged.
		if (offset == 0 && length == getLength() && (text == null || text.length() == 0))
			text = DEFAULT_VALUE;
		super.replace(offset, length, text, attrs);
	}
}
