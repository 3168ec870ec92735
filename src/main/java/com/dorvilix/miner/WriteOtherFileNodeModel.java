/*
 * Node model for writing other file formats. It opens the shared WriteOtherFileDialog and counts
 * its properties valid only when filePath and fileType, the keys that dialog saves, are both
 * non-empty.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class WriteOtherFileNodeModel extends ActivityNodeModel {
  public WriteOtherFileNodeModel(Element elt) {
    super(elt);
  }

  public WriteOtherFileNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }

  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = WriteOtherFileDialog.getInstance();

    dialog.setModal(modality);
    dialog.show(this);
  }

  public boolean isPropertiesValid() {
    XTProps props = getXTProps();
    return (props.getValue("filePath", "").length()>0) &&
        (props.getValue("fileType", "").length()>0);
  }
}
