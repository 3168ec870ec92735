package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * This class represents the ActivityNodeModel for the Filter Rows tool. It handles
 * all of the Filter Rows specific logic.
 */
public class SplusFilterRowsNodeModel extends ActivityNodeModel
{
	public SplusFilterRowsNodeModel(Element elt)
	{
		super(elt);
	}


	public SplusFilterRowsNodeModel(XTNetwork.NodeInfo elt)
	{
		super(elt);
	}


	public void showPropertiesDialog(boolean modality)
	{
		NodeDialog dialog = SplusFilterRowsDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}


	/**
	 * Both the include flag and a non-blank expression must be stored; whitespace alone counts as
	 * missing.
	 */
	public boolean isPropertiesValid()
	{
		XTProps props = getXTProps();
		return props.getValue(SplusFilterRowsEngineNode.INCLUDE_ROWS_ATTRIBUTE_TAG, "").trim().length() > 0
				&& props.getValue(SplusFilterRowsEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, "").trim().length() > 0;
	}
}
