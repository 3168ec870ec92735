package com.dorvilix.miner;

import org.w3c.dom.Element;

public class AssocRulesIMNodeModel extends ActivityNodeModel {

  public static final String DIALOG_CLASS_TAG = "dialogClass";

  public AssocRulesIMNodeModel(Element elt) { 
    super(elt);
  }
  public AssocRulesIMNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);  
  }

  /**
   * Show the properties dialog
   *
   * @param modality the dialog modality true for modal, false for not
   */
  public void showPropertiesDialog(boolean modality) {
    // The dialog is a shared single instance, and this node model is passed to it on each show.
    NodeDialog dialog = AssocRulesIMDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);
  }

}
