package com.dorvilix.miner;

import org.w3c.dom.Element;

//---------------------------------------------------------
// The OutlierDetectionNodeModel determines what happens when
// you edit the properties of this node type.
//---------------------------------------------------------
public class OutlierDetectionNodeModel extends ActivityNodeModel {
  //--------
  // CONS(s)
  //--------
  public OutlierDetectionNodeModel(Element elt) {
    super(elt);
  }

  public OutlierDetectionNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }

  //---------------------------------------
  // Get the properties dialog and show it:
  //---------------------------------------
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = OutlierDetectionDialog.getInstance();

    dialog.setModal(modality);
    dialog.show(this);
  }
}
