package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * The NodeModel for the Write Native Oracle Database node.  Contains the
 * extended functionality node that writes data to an Oracle database.
 */
public class WriteNativeOracleDatabaseNodeModel extends WriteDatabaseNodeModel
{
  public WriteNativeOracleDatabaseNodeModel (Element elt)
  {
    // Builds the model from a saved element.
    super(elt);
  }

  public WriteNativeOracleDatabaseNodeModel (XTNetwork.NodeInfo nodeInfo)
  {
    // Builds a new model from network node info.
    super(nodeInfo);
  }

  public void showPropertiesDialog (boolean modality)
  {
    // Shares the one dialog per session across all Oracle write nodes.
    NodeDialog dialog =
              WriteNativeOracleDatabaseDialog.getWriteNativeOracleDatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
