package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This class represents the set of visual and behavioral features for a Stack activity node.  
 */
public class StackNodeModel extends ActivityNodeModel {

    public StackNodeModel(Element elt) {
        super(elt);
    }

    public StackNodeModel(XTNetwork.NodeInfo nodeInfo) {
        super(nodeInfo);
    }

    /**
     * Columns are checked only when the input is valid; if the check throws, it is ignored. The
     * node is valid only if at least one column is stacked.
     */
    public boolean isPropertiesValid() {
        XTProps props = getXTProps();

        Vector stackColumns = props.getSubProperties(
                StackEngineNode.STACK_COLUMN_ATTRIBUTE_TAG );
        Vector replColumns = props.getSubProperties(
                StackEngineNode.REPLICATE_COLUMN_ATTRIBUTE_TAG);

        // Validate the columns listed in the stack and replicate lists 
        // if the input is valid
        try {
            if ( isInputValid() ) {
                XTMetaData md = getInputMetaData(0);
                for ( int i = stackColumns.size()-1; i >= 0; i-- ) {
                    if ( md.nameToOrdinal( 
                            (String)stackColumns.get(i) ) == -1 )
                        return false;
                }
                for ( int i = replColumns.size()-1; i >= 0; i-- ) {
                    if ( md.nameToOrdinal( 
                    		(String)replColumns.get(i) ) == -1 )
                        return false;
                }
            }
        }
        catch (Exception e) {}

        // An empty stack list is never valid, whatever the input.
        return stackColumns.size() > 0 ;
    }

	public void showPropertiesDialog(boolean modality) {

	    NodeDialog dialog = StackDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}
}
