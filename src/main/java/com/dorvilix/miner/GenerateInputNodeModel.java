package com.dorvilix.miner;

public class GenerateInputNodeModel extends ActivityNodeModel {

    /**
     * Valid once "filePath" is non-empty; no check is made that the path exists.
     */
    public boolean isPropertiesValid() {
	// if the filePath is defined, then we're ok
	return getXTProps().getValue("filePath").length() > 0;
    }

    public void showPropertiesDialog(boolean modality) {
	NodeDialog d = GenerateInputDialog.getGenerateInputDialog();
	d.setModal(modality);
	d.show(this);
    }
}
