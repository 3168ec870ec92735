/*
 * Ties a row-filter node in the network model to its shared property dialog and judges whether its
 * stored properties are usable. They are valid only when both the include flag and the qualifier
 * expression are non-blank and the engine then reports no parse errors.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class FilterRowsNodeModel extends ActivityNodeModel {
    public FilterRowsNodeModel(Element elt) {
        super(elt);
    }

    public FilterRowsNodeModel(XTNetwork.NodeInfo elt) {
        super(elt);
    }

    public void showPropertiesDialog(boolean modality) {
        // The single shared dialog is reused for every filter node and reloads this node's values
        // when shown.
        NodeDialog dialog = FilterRowsDialog.getInstance();

        dialog.setModal(modality);
        dialog.show(this);
    }

    /**
     * Validate the properties values checking that the expression is filled in properly.
     */
    public boolean isPropertiesValid() {
        XTProps props = getXTProps();

        // The include flag is read as raw text, so any non-blank stored value passes; a blank or
        // whitespace-only expression fails without contacting the engine.
        if (props.getValue(FilterRowsEngineNode.INCLUDE_ROWS_ATTRIBUTE_TAG, "").trim().length() > 0 && props
                .getValue(FilterRowsEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, "").trim().length() > 0) {
            return tryParsingExpression(props);
        }

        return false;
    }

    /**
     * Attempt to parse the expression; returns true if no parse errors were reported.
     */
    private boolean tryParsingExpression(XTProps props)
    {
        String parseErrors = "";

        try {
            saveGuiNetworkToEngine();
            parseErrors = (String)sendMessageToEngine("getParseErrors", new Object[] {props});
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // A null or empty reply counts as no parse errors.
        return (parseErrors == null || parseErrors.equals(""));
    }
}
