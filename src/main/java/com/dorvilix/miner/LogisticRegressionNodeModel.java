package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LogisticRegressionNodeModel
		extends PredictableNodeModel
		implements ColumnFilterGenerator {

	/**
	 * Initialize the Node Model based on the Node Properties.
	 *
	 */

	public void initializeNodeModel () {
		// Each property keeps its current value, or takes the default if unset; probability and
		// classification columns are on by default.
		XTProps props = getXTProps();

		props.set(new String[]{"copyInputColumns", "independent"},
				props.getValue(new String[]{"copyInputColumns", "independent"}, "false"));
		props.set(new String[]{"copyInputColumns", "dependent"},
				props.getValue(new String[]{"copyInputColumns", "dependent"}, "true"));
		props.set(new String[]{"copyInputColumns", "other"},
				props.getValue(new String[]{"copyInputColumns", "other"}, "false"));

		props.set(new String[]{"newColumns", "probability"},
				props.getValue(new String[]{"newColumns", "probability"}, "true"));
		props.set(new String[]{"newColumns", "classification"},
				props.getValue(new String[]{"newColumns", "classification"}, "true"));
		props.set(new String[]{"newColumns", "agreement"},
				props.getValue(new String[]{"newColumns", "agreement"}, "false"));
	}

	/**
	 * Open a dialog to edit the Node Properties.
	 *
	 * @param modality
	 *            If true, the dialog will be modal. If false, the dialog will
	 *            be created as modeless manner.
	 */

	public void showPropertiesDialog (boolean modality) {
		RegressionDialog dialog = RegressionDialog.getInstance();
		dialog.setModal(modality);
		// Mode 0 selects the logistic regression layout of the shared dialog.
		dialog.show(this, RegressionDialog.LOGISTIC_REGRESSION);
	}

	/**
	 * Check to make sure that the Node Properties are valid before allowing
	 * the network to be executed.
	 *
	 * @return True if the Node Properties are valid.  False if not.
	 */

	public boolean isPropertiesValid() {
		boolean indepValid = false;
		boolean depValid = false;
		XTProps props = getXTProps();
		Vector roleVec = props.getSubPropertyValues("columnRoles");

		// A column named in columnRoles but absent from the input makes the properties invalid;
		// metadata errors are ignored.
		try {
			if (isInputValid()) {
				XTMetaData md = getInputMetaData(0);
				Vector columns = props.getSubProperties("columnRoles");
				for (int i = columns.size() - 1; i >= 0; i--) {
					if (md.nameToOrdinal((String) columns.get(i)) == -1)
						return false;
				}
			}
		} catch (Exception e) {

		}

		// An intercept counts as an independent term, so then only a dependent role is needed.
		indepValid = props.getBoolean("includeIntercept", true);
		for (int i = 0; !depValid || !indepValid; i++) {
			if (i >= roleVec.size()) break;
			String role = (String) roleVec.get(i);
			if (!depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
				depValid = true;
			if (!indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
				indepValid = true;
		}

		// Roles from the input metadata can also satisfy the check, but a dependent column only
		// counts here if it is categorical.
		if (getState() != null && isInputValid()) {
			try {
				XTMetaData md = getInputMetaData(0);
				if (md != null) {
					roleVec = md.getColumnRoles();
					for (int i = 0; !depValid || !indepValid; i++) {
						if (i >= roleVec.size()) break;
						String role = (String) roleVec.get(i);
						if (!depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role) &&
								md.isCategoricalColumn(i))
							depValid = true;
						if (!indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
							indepValid = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return (indepValid && depValid);
	}

	public void showView (Frame frame) {
		try {
			XMLTree xt = getFittedModel();
			if (xt != null) {
				String htmlString = xt.getHtmlString(XMLTree.GENERAL_REGRESSION_XSL_FILE, getLabelText());
				new HtmlFrame(htmlString);
			} else
				super.showView(frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  Get the model output type.
	 * @return model output type
	 */
	public String getModelOutputType() {
		return "classification";
	}

	public String getModelAlgorithm() {
		return "glm";
	}

	/**
		 * Show a dialog to select columns to exclude when creating new data.
		 *
		 * @return Array of column names to exclude or NULL to cancel creating
	 	 * new data.
		 */

	public String[] getFilterColumnsToExclude() {

				String[] colNames = null;
				double [] importanceValues = null;
				try {
					XMLTree xt = getFittedModel();

					if (xt != null) {
						Element elt = (Element)(xt.getXML()).getElementsByTagName("GeneralRegressionModel").item(0);

						// PPMatrix maps variables to predictors and decides which effects are
						// offered in the filter dialog.
						Element elt1 = (Element)elt.getElementsByTagName("PPMatrix").item(0);

						elt = (Element)elt.getElementsByTagName ("Importance").item(0);
						int numNames = Integer.parseInt(elt.getAttribute ("count"));
						if (numNames>0){
							NodeList lPPCells = elt1.getElementsByTagName("PPCell");
							int nPPCels = lPPCells.getLength();

							NodeList effects = elt.getElementsByTagName("Effect");
							// Effects are read by index up to the declared count, so the two must
							// agree.
							if(effects.getLength()!=numNames)
								throw new RuntimeException("number of Effect elements does not match Importance count attribute");
			
							// get the lists of filter names and values
							java.awt.List arName = new java.awt.List();
							java.awt.List arValues = new java.awt.List();
							for(int  i=0; i<numNames; i++){
								String effectName = ((Element)effects.item(i)).getAttribute("name");
								boolean add = false;
								// An effect is kept only if a PPCell with the same variable name
								// also has an equal predictorName; the last matching cell decides.
								for(int j=0; j<nPPCels && !add; j++){
									String PPTermName = ((Element)lPPCells.item(j)).getAttribute("variableName");
									if(effectName.compareTo(PPTermName)==0){
										add = PPTermName.compareTo(((Element)lPPCells.item(j)).getAttribute("predictorName"))==0;
									}
								}
								if(add){
									arName.add(effectName);
									arValues.add(((Element)effects.item(i)).getAttribute("Pr"));
								}
							}
			
							// The count now reflects only kept effects; if none are kept, the
							// dialog gets null arrays.
							numNames = arName.getItemCount();
							if (numNames>0){
								colNames = arName.getItems();
								importanceValues = new double[numNames];
								for(int i=0; i<numNames; i++){
									// Pr is a p-value in [0, 1], so e.g. 0.02 becomes importance
									// 0.98.
									importanceValues[i] = 1.0- Double.parseDouble(arValues.getItem(i)); // For logistic regression, smaller p-values get higher importance (1-pvalue)
								}
							}
							colNames = ColumnFilterTools.showDefaultFilterSpecificationDialog(colNames, importanceValues, "Column Importance");
						}
					}
				}catch (Exception e)  {
					e.printStackTrace();
				}
				return colNames;
	}

}
