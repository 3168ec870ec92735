/*
 * Node model for the normalize step: it checks saved settings against the current input and opens
 * the shared normalize dialog on itself.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class NormalizeNodeModel extends ActivityNodeModel {

    /**
     * Creates a new instace of the NormalizeNodeModel.
     *
     * @param element initial setup for this NodeModel.
     */
    public NormalizeNodeModel(Element element) {
        super(element);
    }

    public NormalizeNodeModel(XTNetwork.NodeInfo nodeInfo) {
        super(nodeInfo);
    }

    public boolean isPropertiesValid() {
        XTProps props = getXTProps();
        // Every saved column name must still exist in the input metadata; an empty list, an input
        // that isn't valid, or any exception counts as valid.
        Vector columns = props.getSubProperties(NormalizeEngineNode.COLUMNS_ATTRIBUTE_TAG);
        try {
            if(isInputValid()){
                XTMetaData md = getInputMetaData(0);
                for(int i=columns.size()-1; i>=0;i--) {
                    if(md.nameToOrdinal((String)columns.get(i)) == -1) {
                        return false;
                    }
                }//columns
            }
            return true;
        }
        catch (Exception e){
            return true;
        }					
    }//isPropertiesValid()
		
    public void showPropertiesDialog(boolean modality) {
        NodeDialog dialog = NormalizeDialog.getInstance();

        // Modality is set on the shared dialog each time, before it is shown for this model.
        dialog.setModal(modality);
        dialog.show(this);
    }	

}
