package com.dorvilix.miner;

import java.util.Vector;

/***********************************************************************
 * <p>A vector of recoding entry specifications.  In the interface, a
 * recoding entry is represented by a pair of text fields in a line.
 * These fields represent a value of data and the label that is used to
 * recode that value.</p> 
 */
public class RecodingEntryVector extends Vector<RecodingEntry>
{
	
	private static final long serialVersionUID = 1L;

	/*********************************************************************
	 * Method removeAllElements - The vector is cleared.
	 */
	public void removeAllElements()
	{
		int i;
		RecodingEntry recodingEntry;
		int size = size();
		for (i = 0; i < size; i++)
		{
			recodingEntry = get(i);
			recodingEntry = null;
		}
		// Only this call removes the entries. The vector is empty afterwards.
		super.removeAllElements();
	}

	/*********************************************************************
	 * Method Validate - calls the validate method for each RecodingEntry
	 * in the vector.  If all the entries are validated properly, true is
	 * returned.  If an entry can't be validated, false is returned.
	 * @param oldColumnType - a string specifying the type of the column
	 * before recoding, a value from the <code>OutputColumnDecl</code>
	 * interface.
	 * @param newColumnType - a string specifying the type of the column
	 * after recoding, a value from the <code>OutputColumnDecl</code>
	 * interface.
	*/
	public boolean Validate(String oldColumnType, String newColumnType)
	{
		RecodingEntry recodingEntry;
		boolean allValid = true;
		int size = size();
		for (int i = 0; i < size; i++)
		{
			recodingEntry = get(i);
			if (recodingEntry == null)
				continue;
			// Null entries are skipped and count as valid, so an empty or all-null vector returns
			// true. The first failing entry stops the loop, so later entries are never validated.
			allValid &= recodingEntry.Validate(oldColumnType, newColumnType);
			if (!allValid)
				break;
		}
		return allValid;
	}

	/*********************************************************************
	 * Method IsAllValid - returns true if each RecodingEntry object in
	 * the vector is valid.
	*/
	public boolean IsAllValid()
	{
		boolean allValid = true;
		int size = size();

		for (int i = 0; i < size; i++)
		{
			RecodingEntry recodingEntry = get(i);
			if (recodingEntry == null)
				continue;
			allValid &= recodingEntry.getValid();
			if (!allValid)
				break;
		}
		return allValid;
	}

	/***********************************************************************
	 * Instance method toString - returns the state of the object as a String.
	 * Each recode entry in the vector is stored in the RecodingEntry String
	 * format and the entries are separated by semicolons.
	 */
	public String toString()
	{
		String sOut = "";
		int size = size();
		for (int i = 0; i < size; i++)
		{
			// The separator goes only between entries. For example, entries "a" and "b" give
			// "a;b", and an empty vector gives "".
			if (sOut.length() > 0)
				sOut += ";";
			RecodingEntry recodeElt = get(i);
			// Each entry must be non-null here, because toString is called on it directly.
			sOut += recodeElt.toString();
		}
		return sOut;
	}

	/***********************************************************************
	 * Static method getFromString - this is the factory method for creating
	 * recode entry vector objects from a String containing data in the
	 * RecodingEntryVector string format.  Individual recode entries are
	 * separated by semicolons.
	 * @param rawValues - the String in this is parsed for recode entries.
	 */
	public static RecodingEntryVector getFromString(String rawValues)
	{
		RecodingEntryVector recodeEntryVector = null;
		// Null or empty input gives null, not an empty vector, so callers must check for null.
		if (rawValues == null)
			return recodeEntryVector;
		if (rawValues.length() <= 0)
			return recodeEntryVector;
		// The semicolon is escaped for the regex. String.split drops trailing empty strings, so
		// "a;b;" yields two entries, and ";;" yields none, which returns null below.
		String arrayEntries[] = rawValues.split("\\;");
		int size = arrayEntries.length;
		if (size <= 0)
			return recodeEntryVector;
		recodeEntryVector = new RecodingEntryVector();
		for (int i = 0; i < size; i++)
		{
			String rawEntry = arrayEntries[i];
			// Each piece is parsed on its own. Its result is added even if it is null, and the
			// null-skipping loops above then ignore it.
			RecodingEntry recodingEntry = RecodingEntry.getFromString(rawEntry);
			recodeEntryVector.add(recodingEntry);
		}
		return recodeEntryVector;
	}

}
