package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * NodeModel representation for an Append Node on a network.
 * It has no major new functionality beyond what is defined in ActivityNodeModel.
 */
public class AppendNodeModel extends ActivityNodeModel {

    /**
     * Constructs a model from an XML definition.
     *
     * @param elt XML representation of definition.
     */
    public AppendNodeModel(Element elt) {
        super (elt);
    }

    /**
     * Constructs a model using a NodeInfo object.
     *
     * @param elt Information to place in model.
     */
    public AppendNodeModel(XTNetwork.NodeInfo elt) {
        super (elt);
    }

    /**
     * The dialog is a shared instance. Its modality is set on every call, before show binds it to
     * this model.
     */
    public void showPropertiesDialog(final boolean modality) {
        final NodeDialog dialog = AppendDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }

}
