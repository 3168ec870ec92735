package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * 
 * Implements an activity node model for sort.
 * 
 */
public class SortNodeModel extends ActivityNodeModel {

	/**
	 * Constructor for creating a model from an XML element.
	 */
	public SortNodeModel(Element elt) {
		super(elt);
	}

	/**
	 * Constructor for creating a model from a node.
	 */
	public SortNodeModel(XTNetwork.NodeInfo elt) {
		super(elt);
	}
	
	/************************* Properties Dialog **************************/

	/**
	 * Displays the properties dialog.
	 */
	public void showPropertiesDialog(boolean modality) {
		NodeDialog dialog = SortDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}

	/**
	 * Valid when at least one sort column is set and, if the input is valid,
	 * every sort column exists in the input.
	 */
	public boolean isPropertiesValid() {
		XTProps props = getXTProps();
		Vector sortColumns = props.getSubProperties(SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG);

		try {
			if(isInputValid()) {
				XTMetaData md = getInputMetaData(0);
				// Any key column missing from a valid input makes the properties invalid.
				for (int i = sortColumns.size() - 1; i >= 0; i--) {
					if (md.nameToOrdinal((String) sortColumns.get(i)) == -1)
						return false;
				}
			}
		} catch (Exception ex) {}
		return sortColumns.size() > 0;
	}
}
