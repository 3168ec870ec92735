/*
 * Node model for Native Sybase writes. It keeps all WriteDatabaseNodeModel behavior except the
 * properties dialog, which is the shared Native Sybase singleton, set to the requested modality
 * and then shown for this node.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * A WriteDatabaseNodeModel with a dialog specific for Native Sybase.
 */
public class WriteNativeSybaseDatabaseNodeModel
    extends WriteDatabaseNodeModel {
  public WriteNativeSybaseDatabaseNodeModel(Element elt) {
    super(elt);
  }

  public WriteNativeSybaseDatabaseNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }

  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = WriteNativeSybaseDatabaseDialog.
        getWriteNativeSybaseDatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
