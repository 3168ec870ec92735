package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * <p>Title: Write Spotfire Data Node Model</p>
 * <p>Description: run-time model for write spotfire data file
 */
public class WriteSpotfireDataNodeModel extends ActivityNodeModel {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for a node in a network read from an Element
     * @param elt The Element to create the node
     */
    public WriteSpotfireDataNodeModel (Element elt) {
        super(elt);
    }

    /**
     * Constructor for a new node.
     * @param info The node information bean used to create a new node.
     */
    public WriteSpotfireDataNodeModel(XTNetwork.NodeInfo info) {
         super(info);
    }

    /**
     * Show the properties dialog.
     */
    public void showPropertiesDialog(boolean modality) {
        // Every node shares one dialog instance, and show(this) binds it to this node.
        NodeDialog dialog = WriteSpotfireDataDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }

    /**
     * Return true if the properties are valid.
     * @return true if a file path is set
     */
    public boolean isPropertiesValid() {
        XTProps props = getXTProps();
        // Only a non-empty path counts as valid; the path is not checked for existence or
        // extension.
        return ( props.getValue("filePath", "").length() > 0 );
    }
}
