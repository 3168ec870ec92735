package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Title: Predictive Miner</p>
 * <p>Description: If the node supports an associated viewer, the model must be derived from
 * ActivityNodeModel or PredictableNodeModel.  Otherwise, derive from NodeModel</p>
 */

public class CoxRegressionNodeModel extends PredictableNodeModel{
  public CoxRegressionNodeModel() {
    super();
  }

 /**
  * Method to override to initialize the properties of new nodes of this model
  */
 public void initializeNodeModel(){
    // Each copy flag keeps any existing value; only the time1 and dependent columns are copied by
    // default.
    XTProps props = getXTProps();

    //copyInputColumns default values
    props.set(new String[]{"copyInputColumns", XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG},
              props.getValue(new String[]{"copyInputColumns", XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG}, "false"));
    props.set(new String[]{"copyInputColumns", SetSurvivalRolesPanel.ID_ROLE_ATTRIBUTE_TAG},
              props.getValue(new String[]{"copyInputColumns", SetSurvivalRolesPanel.ID_ROLE_ATTRIBUTE_TAG}, "false"));
    props.set(new String[]{"copyInputColumns", SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG},
              props.getValue(new String[] {"copyInputColumns", SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG}, "true"));
    props.set(new String[]{"copyInputColumns", SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG},
                props.getValue(new String[] {"copyInputColumns", SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG}, "false"));
    props.set(new String[]{"copyInputColumns", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG},
              props.getValue(new String[]{"copyInputColumns", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG}, "true"));
    props.set(new String[]{"copyInputColumns", "other"},
              props.getValue(new String[]{"copyInputColumns", "other"}, "false"));

    //newColumns default values, falling back to the older "survivalType" setting

    props.set(new String[]{"newColumns", "survival"},
              props.getValue(new String[] {"newColumns", "survival"},
              props.getValue(new String[] {"newColumns", "survivalType"}, "none")));
 }

 /**
  * This method is called when the node's properties are requested by bringing up the
  * properties dialog.  This just puts the properties dialog up, all the functionality
  * is contained within the panels.  Just set the left hand side categories, and the rest
  * will happen!
  * @param modality boolean
  */
 public void showPropertiesDialog(boolean modality){
    SurvivalDialog dialog = SurvivalDialog.getInstance();
    dialog.setModal(modality);
    // The 1 selects the Cox regression method in the shared survival dialog.
    dialog.show(this, 1);   // analysis method: Cox regression
 }

 /*
  * Determines whether the properties for this node are valid.
  * returns: true for valid, i.e. able to run.
  */
 public boolean isPropertiesValid(){
   XTProps props = getXTProps();
   List roleVars = props.getSubProperties("columnRoles");
   boolean ID = false;
   boolean event = false;
   boolean time1 = false;
   boolean time2 = false;
   boolean indep = false;

   Iterator iter = roleVars.iterator();
   while (iter.hasNext()) {
     String varName = (String)iter.next();
     String roleName = props.getValue(new String[] {"columnRoles", varName});
     // Columns with no role are skipped. A role found without a roleSpecials entry would make
     // equals throw, so each matched role needs one.
     if (roleName == null)
         continue;
     else if (roleName.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)) {
       String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
       if (specialRole.equals(SetSurvivalRolesPanel.ID_ROLE_ATTRIBUTE_TAG))
         ID = true;
     } else if (roleName.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
       String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
       if (specialRole.equals(SetSurvivalRolesPanel.EVENT_ROLE_ATTRIBUTE_TAG))
         event = true;
       else if (specialRole.equals(SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG))
         time1 = true;
       else if (specialRole.equals(SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG))
         time2 = true;
     } else if (roleName.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG))
        indep = true;
   }

   // A run needs a time1 column, an event column and at least one independent column. ID and time2
   // are recorded but do not decide validity.
   return (time1 && event && indep);
 }

 public void showView(Frame frame) {
	   try{
  		  XMLTree xt = getFittedModel();
  		  // Without a fitted model the default view is used. A fitted model shows the survival
  		  // viewer when it holds BaselineSurvival, and an HTML summary when it does not.
  		  if(xt != null) {
	  		  Element ele = xt.getXML();
	  		  NodeList list = ele.getElementsByTagName("BaselineSurvival");

	  		  if(list.getLength() > 0) {
	  			  SurvivalViewer gui = new SurvivalViewer(xt, getDocument().getWorksheetID(), getID(), getLabelText());
				  gui.show();
	  		  }
	  		  else {
	  			  String htmlString = xt.getHtmlString(XMLTree.SURVIVAL_XSL_FILE, getLabelText());
                  new HtmlFrame (htmlString);
			  }
        }
        else
  		super.showView(frame);
  	}
  	catch (Exception e){
  		e.printStackTrace();
  	}
 }


 public String getModelOutputType(){
   return "survival";
 }

 public String getModelAlgorithm() {
   return "coxRegression";
 }
}
