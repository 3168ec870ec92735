/*
 * Model object for a native DB2 read node; it reuses the database node model and opens the one
 * shared DB2 dialog, setting its modality on each call.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

//an activity node's representation in the model
public class ReadNativeDB2DatabaseNodeModel  extends ReadDatabaseNodeModel
{
	
	public ReadNativeDB2DatabaseNodeModel(Element elt)
	{
	  super(elt);	
	}
  public ReadNativeDB2DatabaseNodeModel(XTNetwork.NodeInfo elt)
  {
    super(elt);  
  }

  public void showPropertiesDialog(boolean modality)
  {
    NodeDialog dialog = ReadNativeDB2DatabaseDialog.getReadNativeDB2DatabaseDialog();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
