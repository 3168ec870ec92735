package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * The model for the Write Native DB2 Database node.  Contains the data for
 * the extended functionality node that writes data to a native DB2 database.
 */
public class WriteNativeDB2DatabaseNodeModel extends WriteDatabaseNodeModel
{
  public WriteNativeDB2DatabaseNodeModel (Element elt)
  {
    // Builds the model from a saved element.
    super(elt);
  }

  public WriteNativeDB2DatabaseNodeModel (XTNetwork.NodeInfo nodeInfo)
  {
    // Builds a new model from network node info.
    super(nodeInfo);
  }

  public void showPropertiesDialog (boolean modality)
  {
    // Shares the one dialog per session across all DB2 write nodes.
    NodeDialog dialog =
              WriteNativeDB2DatabaseDialog.getWriteNativeDB2DatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
