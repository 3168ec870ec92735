/*
 * Holds the properties and user-facing behaviour of the regression tree node. It fills in default
 * properties, checks that a continuous dependent column and an independent column are assigned,
 * opens the tree dialog and viewer, and offers column filtering by variable importance. The
 * importance filter and the viewer both rebuild a TreeCollection from the fitted model and input
 * 0's metadata. initializeNodeModel uses the rpart node's tag constants and defaults and derives
 * rowsToChunk from the ensemble setting.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.Frame;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////////
/** Model and View Object for the Tree Model
 * 
 *  
 */

public class RegressionTreeNodeModel extends PredictableNodeModel
        implements ColumnFilterGenerator
{

    public void initializeNodeModel()
    {
        XTProps props = getXTProps();
        // Each property is written back as its current value, or as the default when absent, so
        // defaults appear without overwriting user settings.
        props.set(new String[]{"copyInputColumns","independent"},props.getValue(
                new String[]{"copyInputColumns","independent"}, "false"));
        props.set(new String[]{"copyInputColumns","dependent"},props.getValue(
                new String[]{"copyInputColumns","dependent"}, "true"));
        props.set(new String[]{"copyInputColumns","other"},	props.getValue(
                new String[]{"copyInputColumns","other"}, "false"));
        props.set(new String[]{"newColumns","fittedValues"}, props.getValue
                (new String[]{"newColumns","fittedValues"}, "true"));
        props.set(new String[]{"newColumns","residuals"}, props.getValue(
                new String[]{"newColumns","residuals"}, "false"));
        props.set(RegressionRpartEngineNode.TREE_ENSEMBLE_ATTRIBUTE_TAG,
                props.getBoolean(RegressionRpartEngineNode.TREE_ENSEMBLE_ATTRIBUTE_TAG, RegressionRpartEngineNode.TREE_ENSEMBLE_DEFAULT));
        props.set(RegressionRpartEngineNode.ROWS_PER_TREE_ATTRIBUTE_TAG, 
                props.getInt(RegressionRpartEngineNode.ROWS_PER_TREE_ATTRIBUTE_TAG, RegressionRpartEngineNode.ROWS_PER_TREE_DEFAULT));
        props.set(RegressionRpartEngineNode.SINGLE_TREE_MAXIMUM_ROWS_ATTRIBUTE_TAG, 
                props.getInt(RegressionRpartEngineNode.SINGLE_TREE_MAXIMUM_ROWS_ATTRIBUTE_TAG, RegressionRpartEngineNode.SINGLE_TREE_MAXIMUM_ROWS_DEFAULT));
        // set non-calculated properties
        props.set("useGlobal", false);
        // chunk by rows per tree for an ensemble, else by the single tree maximum rows
        if (props.getBoolean(RegressionRpartEngineNode.TREE_ENSEMBLE_ATTRIBUTE_TAG))
            {
            // With an ensemble, the rows per tree set the chunk size; otherwise the single-tree
            // row limit does, which is 10000 by default.
            props.set("rowsToChunk", props.getValue(RegressionRpartEngineNode.ROWS_PER_TREE_ATTRIBUTE_TAG));
            }
        else
            {
            props.set("rowsToChunk", props.getValue(RegressionRpartEngineNode.SINGLE_TREE_MAXIMUM_ROWS_ATTRIBUTE_TAG));
            }
    }

    // dialogs for Tree
    public void showPropertiesDialog(boolean modality)
    {
        TreeDialog dialog = TreeDialog.getInstance();
        dialog.setModal(modality);
        dialog.show(this, TreeDialog.REGRESSION_TREE);
    }

    /**
     * Valid only when some column has the dependent role and some column has the independent role.
     * These come from the saved roles or, when state and input exist, from input 0's roles, where
     * the dependent column must also be continuous.
     */
    public boolean isPropertiesValid() 
    {
        boolean indepValid = false;
        boolean depValid = false;
        XTProps props = getXTProps();
        Vector roleVec = props.getSubPropertyValues("columnRoles");
        try
        {
            if(isInputValid())
            {
                XTMetaData md = getInputMetaData(0);
                // we still might have bad columnRoles information where the columns no longer exist
                // this is a simple check that they exist
                Vector columns = props.getSubProperties("columnRoles");
                // Any saved role naming a column absent from the input (ordinal -1) makes the
                // properties invalid at once.
                for(int i = columns.size()-1; i >= 0; i--)
                {
                    if(md.nameToOrdinal((String)columns.get(i)) == -1) 
                        return false;
                }
            }
        }
        catch(Exception e)
        {
            
        }
        
    	// Stops as soon as both roles have been seen. The column type is not checked for saved
    	// roles.
    	for (int i = 0; (! depValid || ! indepValid) && i < roleVec.size(); i++)
    	{
    		String role = (String) roleVec.get(i);
    		if (! depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
    		{
    			depValid = true;
    		}
    		if (! indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
    		{
    			indepValid = true;
    		}
    	}
    	if (getState() != null && isInputValid())
    	{
    		try
    		{
	    		XTMetaData md = getInputMetaData(0);
	    		if (md != null)
	    		{
		    		roleVec = md.getColumnRoles();
		        	// The role index i is used as the column index for the continuity check.
		        	for (int i = 0; (! depValid || ! indepValid) && i < roleVec.size(); i++)
		        	{
		        		String role = (String) roleVec.get(i);
		        		if (! depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role) 
		        				&& md.isContinuousColumn(i))
		        		{
		        			depValid = true;
		        		}
		        		if (! indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
		        		{
		        			indepValid = true;
		        		}
		        	}
	    		}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			// this may be due to the input data meta data not being complete
    			// so do nothing
    		}
    	}
    	// must have both to be valid
    	return indepValid && depValid;
    }

    /**
     * Builds a TreeCollection from the fitted model to get each independent column's importance
     * and lets the user choose a cutoff in the filter dialog. Any exception gives an empty array,
     * so no columns are excluded.
     */
    public String[] getFilterColumnsToExclude()
    {
        // show a dialog to ask for the culling threshold and
        // return the vector of selected column names 
        String colNames[] = null;
        double[] importanceValues = null;
        try
        {
            // ask tree to compute important vars
            XTMetaData md = this.getInputMetaData(0);
            TreeCollection treeCollection = new TreeCollection(
                    this.getFittedModel(), md, this.getID(), 
                    this.getDocument().getWorksheetID());
            colNames = treeCollection.getIndependentColNames();
            importanceValues = treeCollection.getImportanceValues();
            String title = MinerApp.getText(
                "ColumnFilterSpecificationDialog_treeFiltering_statistic");

            // send colNames to a dialog to get the cutoff criteria
            // call a dialog that will show a list of stuff that can be excluded
            return ColumnFilterTools.showDefaultFilterSpecificationDialog(
                    colNames, importanceValues, title);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return new String[0];
        }
    }

    public void showView(Frame frame)
    {
        try
        {
            XMLTree xt = this.getFittedModel();
            // No window opens when there is no fitted model.
            if(xt!=null)
            {
                XTMetaData md = getInputMetaData(0);
                TreeCollection treeCollection = new TreeCollection( 
                        xt, md, this.getID(), this.getDocument().getWorksheetID());
                MinerClassificationTreeGUI gui = 
                        new MinerClassificationTreeGUI(treeCollection, 
                        this.getLabelText());
                gui.setLocation(MinerApp.getNextWindowLocation());
                gui.show();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	public String getModelOutputType() {
		return "regression";
	}

	public String getModelAlgorithm() {
		return "tree";
	}

	/**
	 * If the input metadata cannot be read, md stays null and is still passed on.
	 */
	public String getDependentVariable() 
	{
		XTMetaData md = null;
		try 
		{
			md = this.getInputMetaData(0);
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return PredictEngineNode.getFirstDependentVar(this.getXTProps(), md,
				XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
	}
}
