/*
 * Node model for a fixed-format file write activity. showPropertiesDialog reuses the single
 * WriteFixedFormatFileDialog instance for this node with the requested modality.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class WriteFixedFormatFileNodeModel extends ActivityNodeModel
{
    public WriteFixedFormatFileNodeModel(Element elt)
    {
        super(elt);
    }
    
    public WriteFixedFormatFileNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }
    
    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = WriteFixedFormatFileDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }
    
    public boolean isPropertiesValid()
    {
        // must have proper value for properties: filePath, dictionaryFile
        XTProps props = getXTProps();
        // A missing key defaults to "", so the node is valid only when both filePath and
        // dictionaryFile are non-empty.
        return props.getValue("filePath", "").length() > 0 &&
        props.getValue("dictionaryFile", "").length() > 0;
    }

}
