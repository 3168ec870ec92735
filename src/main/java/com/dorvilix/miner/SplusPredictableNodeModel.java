/*
 * Node model for predictable S-PLUS script nodes; it exposes the fitted model and variable roles
 * for scoring and PMML export. getFittedModel asks the engine for the splusModel node cache that
 * SplusPredictableEngineNode fills after a run, and writePMML converts that tree to PMML through
 * an XSL transform. Dependent and independent variables are derived by PredictEngineNode from the
 * node properties and the metadata of input 0.
 */
package com.dorvilix.miner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Represents a special type of scriptable node that can be used during scoring.
 */
public class SplusPredictableNodeModel extends SplusScriptNodeModel implements 
	PMMLGenerator, PMMLExportable
{	
    public SplusPredictableNodeModel(Element elt)
    {
        super(elt);
    }
    
    public SplusPredictableNodeModel(XTNetwork.NodeInfo elt)
    {
    	super(elt);
    }
    
    public SplusPredictableNodeModel(String script)
    {
    	super(script);
    }
    
    /**
     * Shows Properties dialog of the Node
     *
     * @param modality - when true, instructs Dialog to be modal 
     */
    
    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog dialog = SplusPredictableDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this);
    }
    public XMLTree getFittedModel()
    {
        XMLTree xt = null;
        try
        {
	        // A failed engine request is logged and returns null, which writePMML turns into an
	        // exception.
	        Object obj = sendMessageToEngine("getNodeCache", new Object[] {SplusPredictableEngineNode.SPLUS_MODEL_CACHE_NAME});
    		xt = (XMLTree)obj;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return xt;
    }
    
	public String getModelOutputType(){
		// Falls back to "regression" when no output type has been saved.
		return this.getXTProps().getValue("modelOutputType","regression");
	}

	public String getModelAlgorithm() {
		return "splus";
	}
	public String getDependentVariable()
	{	 
		XTMetaData md = null;
		try {
			// If the input metadata cannot be read, null metadata is passed on to
			// PredictEngineNode.
			md = getInputMetaData(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return PredictEngineNode.getFirstDependentVar(this.getXTProps(),md);
	}

	public Vector getDependentVariables()
	{	 
		XTMetaData md = null;
		try {
			md = getInputMetaData(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return PredictEngineNode.getDependentVars(this.getXTProps(),md);
	}
	
	public Vector getIndependentVariables()
	{
		XTMetaData md = null;
		try {
			md = getInputMetaData(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		return PredictEngineNode.getIndependentVars(this.getXTProps(),md);
	}
	
	
	public void writePMML(FileOutputStream outStr) throws IOException {
	    XMLTree xt = getFittedModel();
	    if ( xt == null )
	    {
	    	throw new RuntimeException("Cannot generate PMML.  No summary available.");
	    }
	    xt.applyXSLTransform(outStr,XMLTree.IMML_TO_PMML_XSL_FILE);
	   }
}
