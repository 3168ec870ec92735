package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LinearRegressionNodeModel 
	extends PredictableNodeModel
	implements ColumnFilterGenerator {

  /**
   * Initialize the Node Model based on the Node Properties.
   *
   */

  public void initializeNodeModel() {

    // Each property is written back as its current value, or the default if unset, so existing
    // user choices survive and only missing keys get defaults.
    XTProps props = getXTProps();

    props.set(new String[] { "copyInputColumns", "independent" },
              props.getValue(new String[] { "copyInputColumns", "independent" }, "false"));
    props.set(new String[] { "copyInputColumns", "dependent" },
              props.getValue(new String[] { "copyInputColumns", "dependent" }, "true"));
    props.set(new String[] { "copyInputColumns", "other" },
              props.getValue(new String[] { "copyInputColumns", "other" }, "false"));

    props.set(new String[] { "newColumns", "fittedValues" },
              props.getValue(new String[] { "newColumns", "fittedValues" }, "true"));
    props.set(new String[] { "newColumns", "residuals" },
              props.getValue(new String[] { "newColumns", "residuals" }, "false"));
	}

	/**
	 * Open a dialog to edit the Node Properties.
	 *
	 * @param modality
	 *            If true, the dialog will be modal. If false, the dialog will
	 *            be created as modeless manner.
	 */

	public void showPropertiesDialog (boolean modality) {
		// The dialog is a shared instance, so modality is reset on every call before showing.
		RegressionDialog dialog = RegressionDialog.getInstance();
		dialog.setModal(modality);
		// Mode 1 selects the linear regression layout of the shared dialog; the logistic node
		// passes 0.
		dialog.show(this, RegressionDialog.LINEAR_REGRESSION);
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
		
		// Any column named in columnRoles that no longer exists in the input makes the properties
		// invalid; errors while reading metadata are ignored and checking continues.
		try {
			if (isInputValid()) {
				XTMetaData md = getInputMetaData(0);
				Vector columns = props.getSubProperties("columnRoles");
				for (int i = columns.size()-1; i >= 0; i--) {
					if (md.nameToOrdinal((String) columns.get(i)) == -1)
						return false;
				}
			}	
		} catch (Exception e) {
					
		}
		
		// With an intercept, the model has a term even without independent columns, so only a
		// dependent role is then required.
		indepValid = props.getBoolean("includeIntercept",true);		
		// Stops early once both flags are set; the break guards against running past the role
		// list.
		for (int i=0; !depValid || !indepValid ; i++) {
			if (i>=roleVec.size()) break;
			String role = (String)roleVec.get(i);
			if (!depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
				depValid = true;
			if (!indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
				indepValid = true;		
		}

		// Roles taken from the input metadata can also satisfy the check, but here a dependent
		// column only counts if it is continuous.
		if (getState() != null && isInputValid()) {
			try {
				XTMetaData md = getInputMetaData(0);
				if (md != null) {
					roleVec = md.getColumnRoles();
					for (int i=0; !depValid || !indepValid; i++) {
						if (i>=roleVec.size()) break;
						String role = (String)roleVec.get(i);
						if (!depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role) &&
								md.isContinuousColumn(i))
							depValid = true;
						if (!indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
							indepValid = true;
					}
				}	
			} catch (Exception e) { e.printStackTrace(); }
		}

		// Valid only when both a dependent column and an independent term (column or intercept)
		// are present.
		return (indepValid && depValid);
	}


	public void showView (Frame frame) {
		try {
			XMLTree xt = getFittedModel();
			// Without a fitted model the default view of the superclass is shown.
			if (xt != null) {
				String htmlString = xt.getHtmlString (XMLTree.GENERAL_REGRESSION_XSL_FILE,  getLabelText());
				new HtmlFrame (htmlString);
			} 
			else
				super.showView (frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     *  Get the model output type.
      * @return model output type
     */
    public String getModelOutputType() {
        return "regression";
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
						// Assumes the fitted model XML holds a GeneralRegressionModel element with
						// an Importance child; if either is absent the cast chain throws and is
						// caught below, returning null.
						Element elt = (Element)(xt.getXML()).getElementsByTagName("GeneralRegressionModel").item(0);
					
						elt = (Element)elt.getElementsByTagName ("Importance").item(0);
						int numNames = Integer.parseInt(elt.getAttribute ("count"));
						if (numNames>0){
							colNames = new String[numNames];
							importanceValues = new double[numNames];
							NodeList effects = elt.getElementsByTagName("Effect");
							// Names and values are read pairwise by index, so the Effect list must
							// line up exactly with the declared count.
							if(effects.getLength()!=numNames)
								throw new RuntimeException("Number of Effect elements does not match Importance count attribute");
							for(int i=0; i<numNames; i++){
								colNames[i] = ((Element)effects.item(i)).getAttribute("name");
								importanceValues[i] = Double.parseDouble(((Element)effects.item(i)).getAttribute("value")); 
						  }
						  // The dialog result replaces the names; a count of zero skips the dialog
						  // and returns null.
						  colNames = ColumnFilterTools.showDefaultFilterSpecificationDialog(colNames, importanceValues, "Column Importance");
						}
					}
	  			}catch (Exception e)  {
	  				e.printStackTrace();
	  			}
				return colNames;
	}
}
