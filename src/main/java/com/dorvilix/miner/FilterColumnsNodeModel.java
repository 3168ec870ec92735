/*
 * Holds a filter-columns node and opens the shared FilterColumnsDialog for it. It also checks that
 * every stored excluded column name still exists in the node's input.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;


public class FilterColumnsNodeModel
	extends ActivityNodeModel
{
    public FilterColumnsNodeModel(
			Element elt)
	{
		super(elt);
	}

	public FilterColumnsNodeModel(XTNetwork.NodeInfo nodeInfo)
	{
		super(nodeInfo);
	}

	/**
	 * The dialog is one shared instance, so its modality is set again on every call.
	 */
	public void showPropertiesDialog(boolean modality)
	{
		NodeDialog l_nd = FilterColumnsDialog.getInstance();
		l_nd.setModal(modality);
		l_nd.show(this);
	}
    
    
    /**
     * Returns false only when the input is valid and some excluded name is missing from it; for
     * example, excluding "age" from an input without that column fails. An invalid input or an
     * exception counts as valid.
     */
    public boolean isPropertiesValid()
    {
        XTProps      props    = getXTProps();
        Vector  	 columns = props.getSubProperties(FilterColumnsEngineNode.EXCLUDE_COLUMNS_ATTRIBUTE_TAG);
        XTMetaData  md;
        
        try
        {
            if (isInputValid())
            {
                md = getInputMetaData(0);
            
                for (int i=columns.size()-1; i>=0; i--)
                {
                    if (md.nameToOrdinal((String)(columns.get(i))) == -1)
                    {
                        return false;
                    }
                }
            
                return true;
            }
            
        }
        catch (Exception e)
        {
            return true;
        }
        
        return true;
    }
	
}
