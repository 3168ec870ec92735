/*
 * Node model for writing SAS files: it opens the shared SAS dialog bound to this node, modal or
 * not as asked, and treats its properties as valid only when both "filePath" and "fileType" are
 * non-empty strings.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class WriteSASFileNodeModel extends ActivityNodeModel {

  public WriteSASFileNodeModel( Element elt ) {
    super( elt );
  }

  public WriteSASFileNodeModel( XTNetwork.NodeInfo nodeInfo ) {
    super( nodeInfo );
  }

  /**
   * Launch the properties dialog for the node.
   */
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = WriteSASFileDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);
  }

  public boolean isPropertiesValid() {
    XTProps props = getXTProps();
    return (props.getValue("filePath", "").length() > 0 && props.getValue("fileType", "").length() > 0);
  }
}
