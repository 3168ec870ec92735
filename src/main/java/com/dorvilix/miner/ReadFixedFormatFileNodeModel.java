/*
 * Model object for a fixed-format read node; it opens the shared fixed-format dialog and counts
 * its properties as valid when both file paths are set.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

//an activity node's representation in the model
public class ReadFixedFormatFileNodeModel  extends ActivityNodeModel
{
	
	public ReadFixedFormatFileNodeModel(Element elt)
	{
	  super(elt);	
	}
  public ReadFixedFormatFileNodeModel(XTNetwork.NodeInfo elt)
  {
    super(elt);  
  }

  public void showPropertiesDialog(boolean modality)
  {
    NodeDialog dialog = ReadFixedFormatFileDialog.getReadFixedFormatFileDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
  public boolean isPropertiesValid()
  {  
  	XTProps props = getXTProps();

  	// Only checks that filePath and dictionaryFile are non-empty; neither path is checked on disk
  	// here.
  	return (   
  			   props.getValue("filePath", "").length() > 0
  			&& props.getValue("dictionaryFile", "").length() > 0
       );
  
  }
}
