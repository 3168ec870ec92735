package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

/*******************************************************************************
 * Provides a model node and its metadata for a PredictEngineNode subclass.
 * When the model is run, this creates a Neural Network Model Node
 * that acts as a predictor for a specific table.
 ******************************************************************************/
public class RegressionNeuralNetworkNodeModel extends PredictableNodeModel {
	/*...........................................................................
	 * 									public access
	...........................................................................*/
	/**
	 * 						Show the properties dialog for the model node
	 * <p>
	 * @param	modal	<code>true</code> if the properties dialog should be modal
	 */
	///////////////////////////////////////////////////////////////////////////
	public void showPropertiesDialog(boolean modal)
	{
		NeuralNetworkDialog dialog = NeuralNetworkDialog.getInstance();
        dialog.setModal(modal);
		dialog.show(this, NeuralNetworkDialog.REGRESSION_NEURAL_NETWORK);
	}

	/**
	 * 							Get the model output type.
	 * <p>
	 * always "regression" for this node
	 */
	///////////////////////////////////////////////////////////////////////////
	public String getModelOutputType()
	{
		return "regression";
	}
   
   /**
    *  Get original node algorithm name.
    */
    public String getModelAlgorithm() {
        return "NNet";
    }	

   ///////////////////////////////////////////////////////////////////////////
	//                 		Overridden superclass public access
	///////////////////////////////////////////////////////////////////////////
    public boolean isPropertiesValid() {
       boolean indepValid = false;
       boolean depValid = false;
       // get roles from properties
       XTProps props = getXTProps();
       // Role values are read from the node's own properties first; the input metadata is
       // consulted after that only for roles not yet found.
       Vector roleVec = props.getSubPropertyValues("columnRoles");
 
       try {
            // every column with a role must exist in the input meta data
            if (isInputValid()) {
                XTMetaData md = getInputMetaData(0);
                Vector columns = props.getSubProperties("columnRoles");
                int thisindex;
                // Any role-bearing column that is missing from the input makes the properties
                // invalid at once; errors while checking are ignored and validation continues.
                for (int i = columns.size() - 1; i >= 0; --i) {
                    thisindex = md.nameToOrdinal((String)columns.get(i));
                    if (thisindex == -1)
                        return false;
                }
            }
       } catch (Exception ex) {
           // eat it
       }
       // The loop stops early once both a dependent and an independent role have been seen.
       for (int i=0; (!depValid || !indepValid) && i<roleVec.size(); ++i) {
            String role = (String)roleVec.get(i);

            if (!depValid){
                if (XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
                    depValid = true;
            }
            if (!indepValid){
                if (XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
                    indepValid = true;
            }
        }
        // try meta data again
        if (getState() != null && isInputValid()) {
            try {        
                // get roles from meta data
                XTMetaData md = getInputMetaData(0);
                if (md != null) {
                    roleVec = md.getColumnRoles();
                    for (int i=0; (!depValid || !indepValid) && i<roleVec.size(); ++i) {
                        String role = (String)roleVec.get(i);
                
                        if (!depValid){
                            // for this node we want a continuous variable for dependent
                            if (XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role) && md.isContinuousColumn(i))
                                depValid = true;
                        }
                        if (!indepValid){
                            if (XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
                                indepValid = true;
                        }
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return indepValid && depValid;
        
    }

    /*
     * Show view.
     */
    public void showView(Frame frame) {      
	
	try {
            XMLTree xt = getFittedModel();
            if (xt != null) {
                String htmlString = xt.getHtmlString(XMLTree.NEURAL_NETWORK_XSL_FILE, getLabelText());
                boolean isRegression = this.getModelOutputType().equals("regression");
                // The viewer is shared with the classification model, and this flag selects its
                // regression behaviour.
                ClassificationNeuralNetworkNodeModel.showNeuralNetViewer(htmlString, this, isRegression);
            }
            else {
                // Without a fitted model, the default view of the superclass is shown instead.
                super.showView(frame);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
                
    }

    

}
