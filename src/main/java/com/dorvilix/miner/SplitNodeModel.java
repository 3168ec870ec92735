package com.dorvilix.miner;

import org.w3c.dom.Element;

public class SplitNodeModel extends ActivityNodeModel {

    /** Create a new SplitNodeModel based on a DOM representation
     */
    public SplitNodeModel(Element elt) {
        super(elt);
    }
    /** Create a new SplitNodeModel from a NodeInfo object
     * that specifies a node type and position.
     */
    public SplitNodeModel(XTNetwork.NodeInfo elt) {
        super(elt);
    }

    public void showPropertiesDialog(boolean modality) {
        NodeDialog dialog = SplitDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }

    public boolean isPropertiesValid()  {
        XTProps props = getXTProps();
        // Valid only if the expression is non-empty and the engine reports no parse errors.
        return props.getValue("testExpression").length() > 0 &&
                tryParsingExpression(props);
    }
    /** Try parsing the current expression.
     * Returns true if no parsing errors were reported.
     */
    private boolean tryParsingExpression(XTProps props) {
        String parseErrors = "";
        try {
            saveGuiNetworkToEngine();
            parseErrors = (String) sendMessageToEngine("getParseErrors",
                                                new Object[] {props});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An exception leaves parseErrors empty, so failing to reach the engine counts as valid.
        return parseErrors == null || parseErrors.equals("");
    }
}
