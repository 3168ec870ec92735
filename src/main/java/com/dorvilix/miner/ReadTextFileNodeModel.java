/*
 * Node model for the text-file reader: properties are valid once filePath is non-empty, and
 * editing uses the shared ReadTextFileDialog.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class ReadTextFileNodeModel extends ActivityNodeModel
{
  public ReadTextFileNodeModel(Element elt)
  {
    super(elt);
  }
  public ReadTextFileNodeModel(XTNetwork.NodeInfo elt)
  {
    super(elt);
  }

  @Override
  public boolean isPropertiesValid() {
    String filePath = getXTProps().getValue("filePath", "");
    return (filePath.length() > 0);
  }
  
  @Override
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = ReadTextFileDialog.getReadTextFileDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
  
}
