package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * The ReadNativeSQLServerDatabase activity. Defines parameters for reading
 * a database table on SQL Server using native connectivity.
 * 
 */
public class ReadNativeSQLServerDatabaseNodeModel extends
    ReadDatabaseNodeModel
{

  public ReadNativeSQLServerDatabaseNodeModel(Element elt)
  {
    super(elt);
  }

  public ReadNativeSQLServerDatabaseNodeModel(XTNetwork.NodeInfo elt)
  {
    super(elt);
  }

  /**
   * All nodes of this type share the single dialog instance, which is bound to this node when it
   * is shown.
   */
  public void showPropertiesDialog(boolean modality)
  {
    NodeDialog dialog = ReadNativeSQLServerDatabaseDialog
        .getReadNativeSQLServerDatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
