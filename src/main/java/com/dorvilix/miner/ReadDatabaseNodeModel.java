package com.dorvilix.miner;

import org.w3c.dom.Element;

/** Extends ActivityNodeModel to initiate the ReadDatabase node dialog.
 */

public class ReadDatabaseNodeModel extends ActivityNodeModel
{
    public ReadDatabaseNodeModel(Element elt)
    {
        super(elt);
    }

    public ReadDatabaseNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }

    @Override
    /** Initiates node dialog. */
    public void showPropertiesDialog(boolean modality)
    {
        // The dialog is a single shared instance, so each call rebinds it to this node and sets
        // modality before showing it.
        NodeDialog dialog = ReadDatabaseDialog.getReadDatabaseDialog();
        dialog.setModal(modality);
        dialog.show(this);
    }

    @Override
    public boolean isPropertiesValid()
    {
        // An empty string counts the same as an absent property, so either a table name or an SQL
        // text is enough.
        XTProps props = getXTProps();
        // Valid when dbTable or dbSql specified
        return (props.getValue("dbTable", "").length() > 0 || props.getValue("dbSql", "").length() > 0);
    }
}
