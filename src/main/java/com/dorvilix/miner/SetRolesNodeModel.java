/*
 * Node model whose properties dialog is the single shared SetRolesDialog, shown for this model
 * with the requested modality.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class SetRolesNodeModel extends ActivityNodeModel {
  public SetRolesNodeModel(Element elt) {
    super(elt);
  }
  
  public SetRolesNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }

  public void showPropertiesDialog(boolean modal) {
    NodeDialog dialog = SetRolesDialog.getInstance();
    dialog.setModal(modal);
    dialog.show(this);
  }
}
