/*
 * Node model for the compare activity; it opens the shared CompareDialog instance as its
 * properties dialog, modal or not as the caller asks.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class CompareNodeModel extends ActivityNodeModel
{
    public CompareNodeModel(Element elt)
    {
        super(elt);
    }

    public CompareNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }
    
    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = CompareDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }
}
