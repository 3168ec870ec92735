/*
 * Node model for writing S-PLUS data: it opens the shared dialog bound to this node, modal or not
 * as asked, and counts its properties valid only when "filePath", "fileType" and "splusVarName"
 * are all non-empty.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class WriteSplusFileNodeModel extends ActivityNodeModel {

  public WriteSplusFileNodeModel( Element elt ) {
    super( elt );
  }

  public WriteSplusFileNodeModel( XTNetwork.NodeInfo nodeInfo ) {
    super( nodeInfo );
  }

  /**
   * Launch the properties dialog for the node.
   */
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = WriteSplusFileDialog.getWriteSplusFileDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }

  public boolean isPropertiesValid() {
    XTProps props = getXTProps();
    return (props.getValue("filePath", "").length() > 0    
            && props.getValue("fileType", "").length() > 0 
            && props.getValue("splusVarName", "").length() > 0);
  }
}
