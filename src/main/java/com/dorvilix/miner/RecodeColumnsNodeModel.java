/*
 * Stores the recode-columns activity's properties, opens the shared recode dialog for this model,
 * and reports the properties usable only when at least one recode entry is flagged valid.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Node model for the recode columns activity; shows its properties dialog.
 *
 */
public class RecodeColumnsNodeModel extends ActivityNodeModel{

	private static final long serialVersionUID = 1L;

	public RecodeColumnsNodeModel(Element elt) {
		super(elt);
	}
	
	public RecodeColumnsNodeModel(XTNetwork.NodeInfo elt) {
		super(elt);
	}
	
	@Override
	public void showPropertiesDialog(boolean modality) {
		NodeDialog dialog= RecodeColumnsDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}
	@Override
	public boolean isPropertiesValid() {
		boolean valid= false;
		
		XTProps props= getXTProps();
		Vector oldColumnNames= props.getSubProperties(RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG);
		int colNum;
		String oldName;
		int nOldColumns= oldColumnNames.size();
		// Stops at the first entry whose valid flag is true; with no sub-properties the loop never
		// runs and false is returned.
		for(colNum= 0; colNum < nOldColumns; colNum++) {
			String[] propertyString= {RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG, "","",""};
			oldName= (String)oldColumnNames.get(colNum);
			
			//Check whether this entry is valid
			propertyString[1]= oldName;
			propertyString[2]= RecodeColumnsEngineNode.VALID_ATTRIBUTE_TAG;
			// Boolean.parseBoolean yields false for a missing value or any text other than "true"
			// in any case, so such entries count as invalid.
			valid= Boolean.parseBoolean(props.getValue(propertyString));
			if(valid) break;
		}
		
		return valid;
	}
}
