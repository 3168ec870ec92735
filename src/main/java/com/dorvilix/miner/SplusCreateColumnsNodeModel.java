/*
 * Holds a create-columns node's properties and opens the shared dialog for them. The properties
 * count as valid when every listed new column has a non-blank name, type and expression.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class SplusCreateColumnsNodeModel extends ActivityNodeModel {


    /** Create a new SplusCreateColumnsNodeModel based on a DOM representation
     */
    public SplusCreateColumnsNodeModel(Element elt) {
        super(elt);
    }

    /** Create a new SplusCreateColumnsNodeModel from a NodeInfo object
     * that specifies a node type and position.
     */
    public SplusCreateColumnsNodeModel(XTNetwork.NodeInfo elt) {
        super(elt);
    }

    public void showPropertiesDialog(boolean modality) {
        NodeDialog dialog = SplusCreateColumnsDialog.getSplusCreateColumnsDialogInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }


    public boolean isPropertiesValid()  {

        boolean valid = true;
        XTProps props = getXTProps();

        // Sub-property names under the new-columns tag are the column names. An empty list counts
        // as valid.
        Vector newColNames = props.getSubProperties(SplusCreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG);
        int numVals = newColNames.size();

        if (numVals>0) {
            String curName = null;
            // The loop stops at the first failing column, because valid is part of its condition.
            for(int i=0;valid && i<numVals;i++){
                curName = (String)newColNames.elementAt(i);
                // A column named "x" whose type is blank or whitespace makes the properties
                // invalid.
                if (curName==null || curName.trim().length()==0
                    || props.getValue(new String[]{SplusCreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG,curName,SplusCreateColumnsEngineNode.TYPE_ATTRIBUTE_TAG},"").trim().length()==0
                    || props.getValue(new String[]{SplusCreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG,curName,SplusCreateColumnsEngineNode.EXPRESSION_ATTRIBUTE_TAG},"").trim().length()==0
		   )
                    valid = false;
            }
        }
        return valid;
    }
}
