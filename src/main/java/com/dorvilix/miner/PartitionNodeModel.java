package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * Node model for the Partition node.
 */
public class PartitionNodeModel extends ActivityNodeModel {

  /**
   * Constructor
   * @param elt DOM element containing the data for a node to be built
   */
  public PartitionNodeModel(Element elt) {
    // Builds the model from its saved DOM element.
    super(elt);
  }

  public PartitionNodeModel(XTNetwork.NodeInfo info) {
    super(info);
  }

  ///////////////////////////////////////////////////////////
  // show the property sheet for this class
  ///////////////////////////////////////////////////////////
  public void showPropertiesDialog(boolean modality) {
    // The dialog is shared, so its modality is set each time before it is shown.
    NodeDialog dialog = PartitionDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
