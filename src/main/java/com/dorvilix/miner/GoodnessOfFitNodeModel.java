package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 *	Node model that represents a GoodnessOfFitNode within the worksheet.
 */
public class GoodnessOfFitNodeModel extends ActivityNodeModel
{
    /**
     * Builds the model from a saved worksheet element.
     */
    public GoodnessOfFitNodeModel(Element el)
    {
        super(el);
    }

    /**
     * Builds the model from network node info.
     */
    public GoodnessOfFitNodeModel(XTNetwork.NodeInfo info)
    {
        super(info);
    }

    /**
     * This is deliberately empty: opening properties does nothing, and runAfterClosing is ignored.
     */
    public void showPropertiesDialog(boolean runAfterClosing)
    {
        // this node has no properties dialog
    }

}
