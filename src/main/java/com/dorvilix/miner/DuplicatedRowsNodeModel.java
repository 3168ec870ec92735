/*
 * Holds a duplicate-rows node's settings, opens the shared DuplicatedRowsDialog to edit them, and
 * checks stored column names against the first input's metadata.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class DuplicatedRowsNodeModel extends ActivityNodeModel
{
    public DuplicatedRowsNodeModel(Element elt)
    {
        super(elt);
    }
    
    public DuplicatedRowsNodeModel (XTNetwork.NodeInfo elt)
    {
        super(elt);
    }
    
    /**
     * The same dialog object serves every node. Passing this model to show makes the dialog edit
     * this node.
     */
    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = DuplicatedRowsDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }
    
    public boolean isPropertiesValid()
    {        
        XTProps props = getXTProps();
        try
        {
            // check that every key column exists in the input
            String path[] = {JoinEngineNode.KEY_COLUMN_KEY_ATTRIBUTE_TAG};
            // Returns false only when the input is valid and a stored value under the key-column
            // path is not a column of input 0 (nameToOrdinal gives -1). An invalid input or any
            // exception counts as valid. For example, stored keys A and Z with input columns A and
            // B return false on Z.
            if (isInputValid())
            {
                XTMetaData inMD = getInputMetaData(0);
                Vector keys = props.getSubPropertyValues(path);
                for (int j = 0; j < keys.size(); j++)
                {
                    if (inMD.nameToOrdinal((String) keys.get(j)) == -1)
                        return false;
                }
                return true;
            }
            return true;
        }
        catch (Exception e)
        {
            return true;
        }
    }
}
