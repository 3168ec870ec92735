/*
 * Model side of the create-columns node: opens its properties dialog and decides whether the
 * configured columns are valid, delegating the expression check to the engine node's
 * getParseErrors.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class CreateColumnsNodeModel extends ActivityNodeModel {

    public CreateColumnsNodeModel( Element elt ) {
        super(elt);
    }
    public CreateColumnsNodeModel( XTNetwork.NodeInfo elt ) {
        super(elt);
    }

    public void showPropertiesDialog( boolean modality ) {
        NodeDialog dialog = CreateColumnsDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }

    /**
     * Valid only when each configured column has a non-blank trimmed name, type and expression,
     * and the engine then reports no parse errors; the loop stops at the first incomplete column,
     * and zero columns still go through the parse.
     */
    public boolean isPropertiesValid() {
        boolean valid = true;
        XTProps props = getXTProps();
        
        Vector newColNames =
            props.getSubProperties(CreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG);
        int numVals = newColNames.size();
        if ( numVals > 0 ) {
            String curName = null;
            String type = null;
            String expr = null;
            // Path array reused for each lookup; slots 1 and 2 are overwritten per column and
            // property.
            String[] path = {CreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG, "", ""};
            for ( int i = 0; valid && i < numVals ; i++ ) {
                curName = ((String)newColNames.elementAt(i)).trim();
                path[1] = curName;
                path[2] = CreateColumnsEngineNode.TYPE_ATTRIBUTE_TAG;
                type = props.getValue(path, "").trim();
                
                path[2] = CreateColumnsEngineNode.EXPRESSION_ATTRIBUTE_TAG;
                expr = props.getValue(path, "").trim();
                
                if ( curName.length() == 0 || type.length() == 0 || expr.length() == 0 )
                    valid = false;
            }
        }
        return valid && tryParsingExpression(props);
    }

    /**
     * The network is saved to the engine first so the parse sees the current properties; null or
     * "" counts as success, and an exception is printed and leaves parseErrors as "", which also
     * counts as success.
     */
    private boolean tryParsingExpression( XTProps props ) {
        String parseErrors = "";
        try {
            saveGuiNetworkToEngine();
            parseErrors = (String)sendMessageToEngine( "getParseErrors", new Object[]{props});
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
        return parseErrors == null || parseErrors.equals("");
    }
}
