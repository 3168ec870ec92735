package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

public class AdaptiveLinearRegressionNodeModel extends PredictableNodeModel {

	public AdaptiveLinearRegressionNodeModel() {
		super();
	}

	/**
	 * Show the adaptive linear regression properties dialog.
	 */
	public void showPropertiesDialog(boolean modality)
	{
		AdaptiveRegressionDialog dialog = AdaptiveRegressionDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this, 1);
	}

	/**
	 * Check if properties are set and are valid.  So far we check to see that a known column is chosen for both the
	 * dependent and indepedent variables.
	 */
	public boolean isPropertiesValid()
	{
		//Check if current properties has valid roles for any of the input data.
		boolean indepValid = false;
		boolean depValid = false;
		XTProps props = getXTProps();
		Vector roleVec = props.getSubPropertyValues("columnRoles");
		try {
			if (isInputValid()) {
				XTMetaData md = getInputMetaData(0);
				Vector columns = props.getSubProperties("columnRoles");
				// If any column named in the role properties is missing from the input metadata,
				// the properties are invalid. Errors from reading the metadata are ignored.
				for (int i = columns.size() - 1; i >= 0; i--) {
					if (md.nameToOrdinal((String)columns.get(i)) == -1) {
						return false;
					}
				}
			}
		} catch (Exception e) {}

		//go through all roles and see if we have both independent and dependent variables
		for (int i = 0; (!depValid || !indepValid) && i < roleVec.size(); i++) {
			String role = (String) roleVec.get(i);
			if (!depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
				depValid = true;
			if (!indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
				indepValid = true;
		}

		// in case we didnot find roles in current properties, check if the input metadata has any. Useful if user has
		// not created any properties at all yet.
		if (getState() != null && isInputValid()) {
			try {
				XTMetaData md = getInputMetaData(0);
				if (md != null) {
					roleVec = md.getColumnRoles();
					for (int i = 0; (!depValid || !indepValid) && i < roleVec.size(); i++) {
						String role = (String) roleVec.get(i);
						if (!depValid && (XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role) && md.isContinuousColumn(i)))
							depValid = true;
						if (!indepValid && XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role))
							indepValid = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return indepValid && depValid;
	}

	/**
	 * The view for linear regression is the same as the view for general regression models (with type
	 * generalLinear).
	 */
	public void showView(Frame frame)
	{
		try {
			XMLTree xt = getFittedModel();
			if (xt != null) {
				String htmlString = xt.getHtmlString(XMLTree.GENERAL_REGRESSION_XSL_FILE, getLabelText());
				// The frame opens itself when constructed; no reference to it is kept.
				HtmlFrame hfrm = new HtmlFrame(htmlString);
			}
			else
	       		super.showView(frame);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    public String getModelOutputType() {
        return "regression";
    }
    
    public String getModelAlgorithm() {
        return "glm";
    }
}
