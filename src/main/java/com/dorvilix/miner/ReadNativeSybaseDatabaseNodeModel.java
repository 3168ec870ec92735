package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * The ReadNativeSybaseDatabase activity. Defines parameters for reading a
 * database table on Sybase using native connectivity.
 * 
 */
public class ReadNativeSybaseDatabaseNodeModel extends ReadDatabaseNodeModel {

  public ReadNativeSybaseDatabaseNodeModel(Element elt) {
    super(elt);
  }
  
  public ReadNativeSybaseDatabaseNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }
  
  /**
   * All nodes of this type share the single dialog instance, which is bound to this node when it
   * is shown.
   */
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = ReadNativeSybaseDatabaseDialog.getReadNativeSybaseDatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
