package com.dorvilix.miner;

import org.w3c.dom.Element;

/** Extends ActivityNodeModel to initiate the ReadExcelFile node dialog.
 */
public class ReadExcelFileNodeModel extends ActivityNodeModel
{
    public ReadExcelFileNodeModel(Element elt)
    {
        super(elt);
    }

    public ReadExcelFileNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }

    @Override
    /** Initiates node dialog. */
    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = ReadExcelFileDialog.getReadExcelFileDialog();
        dialog.setModal(modality);
        dialog.show(this);
    }

    @Override
    /** Return true if this node is properly instantiated.
	 *
 	 * @return true if this node is properly instantiated.
	 */
    public boolean isPropertiesValid()
    {
        // Both the path and the type must be non-empty; an empty string counts as absent.
        XTProps props = getXTProps();
        // Valid when filePath and fileType specified
	return (props.getValue("filePath", "").length() > 0 &&
		props.getValue("fileType", "").length() > 0);
    }
}
