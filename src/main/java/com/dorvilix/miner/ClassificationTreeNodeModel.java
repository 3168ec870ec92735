/*
 * Classification-tree node model: it seeds default settings for copied input columns, new output
 * columns and ensemble chunking, and checks that the column roles include both an independent
 * column and a dependent column. Both getFilterColumnsToExclude and showView build a
 * TreeCollection from the fitted tree, the first input's metadata, the node ID and the worksheet
 * ID. One feeds the independent column names and importance values into a filter dialog, and the
 * other opens a tree viewer window. Most input and model failures are caught and printed rather
 * than passed to the caller.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.Frame;
import java.util.Vector;

public class ClassificationTreeNodeModel extends PredictableNodeModel implements ColumnFilterGenerator {
	public void initializeNodeModel() {
		// Each key below is set back to its own stored value, so saved settings survive and only
		// missing keys get the listed default.
		XTProps nodeProperties = getXTProps();
		// Input Columns properties
		nodeProperties.set(new String[] { "copyInputColumns", "independent" },
				nodeProperties.getValue(new String[] { "copyInputColumns", "independent" },
						"false"));

		nodeProperties.set(new String[] { "copyInputColumns", "dependent" },
				nodeProperties.getValue(new String[] { "copyInputColumns", "dependent" },
						"true"));

		nodeProperties.set(new String[] { "copyInputColumns", "other" }, nodeProperties.getValue(new String[] { "copyInputColumns",
				"other" }, "false"));

		// New Columns properties
		nodeProperties.set(new String[] { "newColumns", "probability" },
				nodeProperties.getValue(new String[] { "newColumns", "probability" }, "true"));
		nodeProperties.set(new String[] { "newColumns", "classification" },
				nodeProperties.getValue(new String[] { "newColumns", "classification" }, "true"));
		nodeProperties.set(new String[] { "newColumns", "agreement" },
				nodeProperties.getValue(new String[] { "newColumns", "agreement" }, "false"));

		// Ensemble properties
		nodeProperties.set("tree.ensemble", nodeProperties.getBoolean("tree.ensemble", false));
		nodeProperties.set("rows.per.tree", nodeProperties.getInt("rows.per.tree", 10000));

		nodeProperties.set("max.rows", nodeProperties.getInt("max.rows", 10000));

		// Unlike the keys above, useGlobal is forced to false on every initialization, whatever
		// was saved.
		nodeProperties.set("useGlobal", false);

		// This runs after both row defaults are written, so the copied value always exists: with
		// tree.ensemble true and rows.per.tree 5000, rowsToChunk becomes 5000, otherwise it takes
		// max.rows.
		if (nodeProperties.getBoolean("tree.ensemble"))
			nodeProperties.set("rowsToChunk", nodeProperties.getValue("rows.per.tree"));
		else
			nodeProperties.set("rowsToChunk", nodeProperties.getValue("max.rows"));
	}

	public void showPropertiesDialog(boolean modal) {
		TreeDialog dialog = TreeDialog.getInstance();
		dialog.setModal(modal);
		dialog.show(this, 1);
	}

	public boolean isPropertiesValid() {
		boolean independentValid = false;
		boolean dependentValid = false;
		Vector columnRoles;
		String currentRole;
		XTProps nodeProperties = getXTProps();
		XTMetaData metaData;
		int index;
		Vector columnNames;

		columnRoles = nodeProperties.getSubPropertyValues("columnRoles");
		// The input columns may have changed since the roles were saved
		try {
			// If any saved role names a column that the current input no longer has, the
			// properties are invalid at once; an exception here skips this check instead of
			// failing it.
			if (isInputValid()) {
				metaData = getInputMetaData(0);
				columnNames = nodeProperties.getSubProperties("columnRoles");
				for (index = columnNames.size() - 1; index >= 0; --index)
					if ((metaData.nameToOrdinal((String) columnNames.get(index))) == -1) // if
																						// column
																						// doesn't
																						// exist,
																						// ordinal =
																						// -1
						return false;
			}
		}
		catch (Exception exception) {
		}
		// Check to see if either the independent or dependent column properties
		// are valid
		for (index = 0; (!dependentValid || !independentValid) && index < columnRoles.size(); ++index) {
			// The loop stops once both flags are set; roles saved in the properties count without
			// any type check on the dependent column.
			currentRole = (String) columnRoles.get(index);

			if (!dependentValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(currentRole)) {
				dependentValid = true;
			}
			if (!independentValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(currentRole)) {
				independentValid = true;
			}
		}

		// now check the column roles in the metadata
		if (getState() != null && isInputValid()) {
			try {
				metaData = getInputMetaData(0);
				if (metaData != null) {
					columnRoles = metaData.getColumnRoles();
					for (index = 0; (!dependentValid || !independentValid) && index < columnRoles.size(); ++index) {
						currentRole = (String) columnRoles.get(index);

						// Roles taken from metadata only count a dependent column that is
						// categorical, while an independent column may be of any type.
						if (!dependentValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(currentRole) && metaData.isCategoricalColumn(index)) {
							dependentValid = true;
						}
						if (!independentValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(currentRole)) {
							independentValid = true;
						}
					}
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		// Both roles are required: for example, a dependent role with no independent role returns
		// false.
		return (independentValid && dependentValid);
	}

	public String[] getFilterColumnsToExclude() {
		String[] returnVal = null;
		double[] importanceValues = null;
		try {
			XTMetaData metaData = getInputMetaData(0);
			// On any failure, such as missing input or no fitted model, the catch returns an empty
			// array instead of null.
			TreeCollection treeCollection = new TreeCollection(getFittedModel(), metaData, getID(), getDocument().getWorksheetID());
			returnVal = treeCollection.getIndependentColNames();
			importanceValues = treeCollection.getImportanceValues();
			returnVal = ColumnFilterTools.showDefaultFilterSpecificationDialog(returnVal, importanceValues, MinerApp.getText("ColumnFilterSpecificationDialog_treeFiltering_statistic"));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			returnVal = new String[0];
		}
		return returnVal;
	}

	public void showView(Frame parentFrame) {
		try {
			XMLTree tree = getFittedModel();
			// With no fitted model, no window opens and nothing is reported.
			if (tree != null) {
				XTMetaData metaData = getInputMetaData(0);

				TreeCollection treeCollection = new TreeCollection(tree, metaData, getID(), getDocument().getWorksheetID());
				MinerClassificationTreeGUI treeGUI = new MinerClassificationTreeGUI(treeCollection, getLabelText());
				treeGUI.setLocation(MinerApp.getNextWindowLocation());
				treeGUI.show();
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public String getModelOutputType(){
		return "classification";
	}
		
	public String getModelAlgorithm(){
		return "tree";
	}
	
	/*
	* returns name of dependant categorical variable
	*/
	public String getDependentVariable(){
			    XTMetaData metaData = null;
			    // metaData stays null if the lookup throws, and the null is still passed on to the
			    // lookup below.
			    try{
			      metaData = getInputMetaData(0);
			    }
			    catch(Exception ex){
			      ex.printStackTrace();
			    }
			    return PredictEngineNode.getFirstDependentVar(getXTProps(), metaData, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
			  }
	
	
}
