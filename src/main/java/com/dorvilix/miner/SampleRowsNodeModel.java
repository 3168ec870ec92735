/*
 * Holds the sample-rows node's settings, opening the shared dialog to edit them and checking them
 * for validity. Validation rejects a stratified setup whose column has ordinal -1 in the input
 * metadata and ignores any exception raised while checking the input. It then requires a
 * sample-size type with a matching, non-empty percentage or row-count value.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class SampleRowsNodeModel extends ActivityNodeModel
{
    public SampleRowsNodeModel(Element elt)
    {
        super(elt);
    }
    
    public SampleRowsNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }


    @Override
    public void showPropertiesDialog(boolean modality)
    {
        // The dialog is a shared instance, so modality is set on each call before showing it for
        // this model.
        NodeDialog dialog  = SampleRowsDialog.getInstance();
        dialog.setModal(modality);
        dialog.show((ActivityNodeModel)this);
    }
    
    @Override
    public boolean isPropertiesValid()
    {
        boolean valid = false;
        XTProps props = getXTProps();
        
        String type = props.getValue(SampleRowsEngineNode.SAMPLE_SIZE_ATTRIBUTE_TAG);
        
        try
        {
            if (isInputValid())
            {
                XTMetaData md = getInputMetaData(0);
                String column = props.getValue(SampleRowsEngineNode.
                		STRATIFIED_COLUMN_ATTRIBUTE_TAG);
                boolean strat = 
                	props.getValue(SampleRowsEngineNode.SAMPLE_METHOD_ATTRIBUTE_TAG
                ).equals(SampleRowsEngineNode.STRATIFIED_ATTRIBUTE_TAG);
                if (strat && md.nameToOrdinal(column) == -1)
                    return false;
                
            }
        }
        catch (Exception e)
        {     	
        }
        
        // Any type other than percentage is checked against the row-count value; an empty type
        // leaves the result false.
        if (type.length() > 0)
        {
            if ( type.equals(SampleRowsEngineNode.PERCENTAGE_ATTRIBUTE_TAG))
            {
                if (props.
                	getValue(SampleRowsEngineNode.PERCENTAGE_SAMPLE_SIZE_ATTRIBUTE_TAG).length()>0)
                    valid = true;
            }
            else
            {
                if (props.getValue(SampleRowsEngineNode.ROWS_SAMPLE_SIZE_ATTRIBUTE_TAG).length()>0)
                    valid = true;
            }
        }
        
        return valid;
    }
}
