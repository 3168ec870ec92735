package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * The model for WriteNativeSQLServerDatabaseNodeModel.  Contains the extended
 * functionality node that writes data to an SQL server database.
 */
public class WriteNativeSQLServerDatabaseNodeModel extends WriteDatabaseNodeModel
{
  public WriteNativeSQLServerDatabaseNodeModel (Element elt)
  {
    // Builds the model from a saved element.
    super(elt);
  }

  public WriteNativeSQLServerDatabaseNodeModel (XTNetwork.NodeInfo nodeInfo)
  {
    // Builds a new model from network node info.
    super(nodeInfo);
  }

  public void showPropertiesDialog (boolean modality)
  {
    // Shares the one dialog per session across all SQL Server write nodes.
    NodeDialog dialog = WriteNativeSQLServerDatabaseDialog.getWriteNativeSQLServerDatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
