/*
 * Opens the shared ShuffleDialog instance with the requested modality as this model's properties
 * dialog.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class ShuffleNodeModel extends ActivityNodeModel {
    public ShuffleNodeModel(Element element) {
    	super(element);
    }

	public ShuffleNodeModel(XTNetwork.NodeInfo info) {
		super(info);
	}

	public void showPropertiesDialog(boolean modality) {
		NodeDialog dialog = ShuffleDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}
}
