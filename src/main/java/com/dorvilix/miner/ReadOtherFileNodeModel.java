package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * The ReadOtherFile activity. Defines parameters needed for reading data from a
 * file that does not require special parsing.
 * 
 */
public class ReadOtherFileNodeModel extends ActivityNodeModel {
  
  public ReadOtherFileNodeModel(Element elt) {
    super(elt);
  }
  
  public ReadOtherFileNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }
  
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = ReadOtherFileDialog.getReadOtherFileDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
  
  /**
   * Checks node properties for validity.
   * 
   * @return true if properties are ok.
   */
  public boolean isPropertiesValid() {
    XTProps props = getXTProps();
    return (props.getValue("filePath", "").length() > 0) &&
	(props.getValue("fileType", "").length() > 0);
  }
}
