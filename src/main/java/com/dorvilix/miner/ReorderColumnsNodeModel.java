package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

/** Node model for reorder columns */
public class ReorderColumnsNodeModel extends ActivityNodeModel {


    /**
     * 
     * @param elt xml element
     */
    public ReorderColumnsNodeModel(Element elt) {
        super(elt);
    }
    
        /** 
     * 
     * @param ni node info
     */
     public ReorderColumnsNodeModel(XTNetwork.NodeInfo ni) {
         super(ni);    
     }
    /**
     * Display the properties dialog for this node.
     */
    public void showPropertiesDialog(boolean modality) {
        NodeDialog dialog = ReorderColumnsDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }

        /**
     * Returns true if this model's Properties are completed
     */
    public boolean isPropertiesValid() {
        XTProps props = getXTProps();
        try {
            // Every stored column name must still exist in input 0. One stale name makes the
            // properties invalid.
            String[] keyPath = {SelectData.COL_NAMES_ATTRIBUTE_TAG};
            // IF we have no data columns, then there is nothing to check
                if(isInputValid())
                {
                    XTMetaData inMD = getInputMetaData(0);
                    Vector keys = props.getSubPropertyValues(keyPath);
                    for(int j = 0; j < keys.size(); j++)
                    {
                        if(inMD.nameToOrdinal((String) keys.get(j)) == -1) 
                            return false;
                    }
                 return true;
                }
                
            // When the input is not valid there is nothing to check against, so the properties
            // count as valid.
            return true;
        } catch (Exception e) {
            // If the property is not found, then it is ok too.
            return true;
        }
    }
}
