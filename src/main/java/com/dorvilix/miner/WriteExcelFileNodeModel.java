/*
 * Node model for a file-writing activity. showPropertiesDialog opens the dialog from
 * WriteExcelFileDialog on this node with the requested modality, and isPropertiesValid accepts the
 * node only when filePath and fileType are both non-empty.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class WriteExcelFileNodeModel extends ActivityNodeModel
{
    public WriteExcelFileNodeModel(Element elt)
    {
        super(elt);
    }
    
    public WriteExcelFileNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }
    
    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = WriteExcelFileDialog.getWriteExcelFileDialog();
        dialog.setModal(modality);
        dialog.show(this);
    }
    
    public boolean isPropertiesValid()
    {
        // must have proper value for properties: filePath, fileType
        XTProps props = getXTProps();
        // A missing key defaults to "", so an absent property fails the length check just as an
        // empty one does.
        return props.getValue("filePath", "").length() > 0 &&
        props.getValue("fileType", "").length() > 0;
    }

}
