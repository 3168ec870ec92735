/*
 * Node model for a database write that opens the shared WriteDatabaseDialog to edit its settings.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;


public class WriteDatabaseNodeModel extends ActivityNodeModel
{

    public WriteDatabaseNodeModel(Element elt)
    {
        super(elt);
    }

    public WriteDatabaseNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }

    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = WriteDatabaseDialog.getInstance();
        dialog.setModal(modality);

        dialog.show(this);
    }

    public boolean isPropertiesValid()
    {
        XTProps props = getXTProps();
        // The node counts as valid only when "dbTable" is non-empty; no other setting is checked.
        boolean ok = props.getValue("dbTable", "").length() > 0;

        return ok;
    }

}
