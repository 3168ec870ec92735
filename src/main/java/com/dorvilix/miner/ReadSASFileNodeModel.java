/*
 * Node model for the SAS read activity; it opens the shared SAS dialog and reports valid
 * properties once a path and a type are set.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class ReadSASFileNodeModel extends ActivityNodeModel
{
    public ReadSASFileNodeModel(Element elt)
    {
        super(elt);
    }

    public ReadSASFileNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }

    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = ReadSASFileDialog.getReadSASFileDialog();

        dialog.setModal(modality);
        dialog.show(this);
    }

    public boolean isPropertiesValid()
    {      
        XTProps props = getXTProps();
        // Both values must be non-empty; the "" default makes a missing key invalid.
        return (props.getValue("filePath", "").length() > 0 &&
                props.getValue("fileType", "").length() > 0);
    }
}
