/*
 * Node model for a binning step: it opens the create-categories dialog and checks the chosen bin
 * columns before the node can run. The properties are valid only when at least one bin column is
 * listed and, if the input is valid, each listed name exists in the first input's metadata.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class CreateBinsNodeModel extends ActivityNodeModel {
    public CreateBinsNodeModel(Element elt) {
        super(elt);
    }

    public CreateBinsNodeModel(XTNetwork.NodeInfo info) {
        super(info);
    }

    public void showPropertiesDialog(boolean modality) {
        NodeDialog dialog = CreateCategoriesDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }

    /**
     * Determines whether the properties for this node are valid.
     * returns: true for valid, i.e. able to run.
     */
     public boolean isPropertiesValid(){
        XTProps props = getXTProps();
        Vector binColumnNames = props.getSubProperties(CreateBinsEngineNode.COLUMNS_ATTRIBUTE_TAG);

        try {
            if(isInputValid()) {
                XTMetaData md = getInputMetaData(0);

                // A listed column whose ordinal is -1 fails validation at once. Exceptions from
                // the input or metadata lookup are swallowed, so only the non-empty check below
                // still applies.
                for(int i = binColumnNames.size() - 1; i >= 0; --i) {
                    if ( md.nameToOrdinal((String)binColumnNames.get(i)) == -1)
                        return false;
                }
            }
        }
        catch(Exception e) {}

        return binColumnNames.size() > 0 ? true:false;
    }
 }
