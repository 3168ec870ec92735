package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * The ReadNativeOracleDatabase activity. Defines parameters for reading a
 * database table on Oracle using native connectivity.
 * 
 */
public class ReadNativeOracleDatabaseNodeModel extends ReadDatabaseNodeModel {
  
  public ReadNativeOracleDatabaseNodeModel(Element elt) {
    super(elt);
  }
  
  public ReadNativeOracleDatabaseNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }
  
  /**
   * All nodes of this type share the single dialog instance, which is bound to this node when it
   * is shown.
   */
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = ReadNativeOracleDatabaseDialog.getReadNativeOracleDatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
