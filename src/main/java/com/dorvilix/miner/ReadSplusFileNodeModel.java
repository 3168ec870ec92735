/*
 * Node model that opens the shared S+ file dialog for itself and counts its settings valid only
 * when file path, file type and S+ variable name are all set.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 *        Node model for Read S+ Files Node
 *
 */

public class ReadSplusFileNodeModel extends ActivityNodeModel {

	public ReadSplusFileNodeModel(Element elt) {
		super(elt);
	}
  public ReadSplusFileNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }

    public void showPropertiesDialog(boolean modality) {
        NodeDialog dialog =  ReadSplusFileDialog.getReadSplusFileDialog();
        dialog.setModal(modality);
        dialog.show(this);
    }

    /**
     * Each lookup defaults to the empty string, so a missing key fails the check the same way a
     * blank value does.
     */
    public boolean isPropertiesValid()
    {
        XTProps props = getXTProps();
        return
        props.getValue("filePath", "").length() > 0
        && props.getValue("fileType", "").length() > 0
        && props.getValue("splusVarName", "").length() > 0;
    }

}
