package com.dorvilix.miner;

/**
 * Holds an old and new value pair for one recoding row.
 *
 */
public class RecodingEntry {

	//Get and set method for the old value of the node
	private String _oldValue= null;
	public String getOldValue() {return _oldValue;}
	public void setOldValue(String oldValue) {_oldValue= oldValue;}

	//Get and set method for the new value of the node.
	private String _newValue= null;
	public String getNewValue() {return _newValue;}
	public void setNewValue(String newValue) {_newValue= newValue;}

	//Get and set method for the validation message of this entry
	private String _message= null;
	public String getMessage() {return _message;}
	public void setMessage(String message) {_message= message;}


	//Constructor creates an empty RecodingEntry.
	public RecodingEntry() {
		_oldValue= "";
		_newValue= "";
		_message= MinerApp.getText("EditRecodingTableDialog_validRow");
	}

	//Constructor creates a RecodingEntry with an assigned old and new value.
	public RecodingEntry(String oldValue, String newValue) {
		_oldValue= oldValue;
		_newValue= newValue;
		_message= MinerApp.getText("EditRecodingTableDialog_validRow");
	}

	//Boolean for if old and new values are valid
	private boolean _isValid= true;
	public boolean getValid() {return _isValid;}
	public void setValid(boolean isValid) {_isValid= isValid;}

	/**
	 * Validates this entry: where a column type is continuous, the corresponding value
	 * must parse as a number (the old value may also be the "*" wildcard).
	 * Sets the message and the valid flag accordingly.
	 * @param columnTypeOld type of the original column
	 * @param columnTypeNew type of the new column
	 * @return true if the entry is valid
	 */
	public boolean Validate(String columnTypeOld, String columnTypeNew) {
		boolean isValid= true;
		setMessage(MinerApp.getText("EditRecodingTableDialog_validRow"));

		// The old value is checked only for a continuous source column. Empty and "*" old values
		// are exempt because recode treats them as missing and wildcard.
		if((columnTypeOld != null)
		&& (columnTypeOld.length() > 0)
		&& (columnTypeOld.compareTo(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) == 0)
		&& (_oldValue.length() > 0)
		&& (_oldValue.compareTo("*") != 0)) {
			try {
				Double.parseDouble(_oldValue);
			}
			catch(Exception ex) {
				setMessage(MinerApp.getText("EditRecodingTableDialog_oldValueInvalidForColumnType"));
				isValid= false;
			}
		}
		// An empty new value is accepted even for a continuous target.
		if(isValid && (columnTypeNew != null)
		&& (columnTypeNew.length() > 0)
		&& (columnTypeNew.compareTo(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) == 0)
		&& (_newValue.length() > 0)) {
			try {
				Double.parseDouble(_newValue);
			}
			catch(Exception ex) {
				setMessage(MinerApp.getText("EditRecodingTableDialog_newValueInvalidForColumnType"));
				isValid= false;
			}
		}


		setValid(isValid);
		return isValid;
	}

	/**
	 * Returns a peculiar concatenation of this recoding entry.
	 */
	@Override
	public String toString() {
		String sOut= "";

		boolean isValid= getValid();
		String sOld= getOldValue();
		String sNew= getNewValue();
		// Fields are joined with '|', so a valid entry mapping 1.5 to high gives "true|1.5|high".
		// getFromString reverses this by splitting on '|'.
		sOut= String.format("%b|%s|%s", isValid, sOld, sNew);
		return sOut;
	}

	/**
	 * Constructs a recoding entry from a string that is a peculiar concatenation of another recoding entry.
	 */
	public static RecodingEntry getFromString(String rawEntry) {
		RecodingEntry entry= null;
		if(rawEntry == null) return entry;
		if(rawEntry.length() <= 0) return entry;

		// String.split drops trailing empty fields, so "true|a|" yields only two elements and the
		// new value stays "".
		String[] elements= rawEntry.split("\\|");
		int nSize= elements.length;
		boolean bValid= true;
		String oldValue= "";
		String newValue= "";


		try {
			// Boolean.parseBoolean gives true only for "true", ignoring case. Any other text marks
			// the entry invalid.
			if(nSize > 0) bValid= Boolean.parseBoolean(elements[0]);
			if(nSize > 1) oldValue= elements[1];
			if(nSize > 2) newValue= elements[2];
		}catch(Exception ex) {
			bValid= false;
		}

		entry= new RecodingEntry(oldValue, newValue);
		entry.setValid(bValid);

		return entry;
	}


}
