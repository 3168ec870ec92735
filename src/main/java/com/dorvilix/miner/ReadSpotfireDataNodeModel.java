/*
 * Node model that opens the shared Spotfire data dialog for itself and treats its settings as
 * valid whenever a non-empty file path is set; a missing path counts as empty.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class ReadSpotfireDataNodeModel extends ActivityNodeModel
{
    private static final long serialVersionUID = 1L;

    public ReadSpotfireDataNodeModel(Element elt)
    {
        super(elt);
    }

    public ReadSpotfireDataNodeModel(XTNetwork.NodeInfo info)
    {
        super(info);
    }

    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = ReadSpotfireDataDialog
                .getReadSpotfireDataDialog();
        dialog.setModal(modality);
        dialog.show(this);
    }

    public boolean isPropertiesValid()
    {
        return getXTProps().getValue("filePath", "").length() > 0;
    }
}
