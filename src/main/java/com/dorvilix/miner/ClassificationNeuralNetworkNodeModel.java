/*
 * Node model for the classification neural network. It opens the network settings dialog and
 * checks that the column roles give at least one dependent and one independent column. It shows a
 * fitted network as HTML in a viewer window, through a static helper that also accepts regression
 * neural network and predict node models.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

public class ClassificationNeuralNetworkNodeModel extends PredictableNodeModel {


  /* 
   * (non-Javadoc)
   * 
   * @see com.dorvilix.miner.NodeModel#showPropertiesDialog(boolean)
   */
  public void showPropertiesDialog(boolean modality) {
    NeuralNetworkDialog dialog = NeuralNetworkDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this, 1);    

  }
  
  public boolean isPropertiesValid() {
    boolean indepValid = false;
    boolean depValid = false;
    XTProps props = getXTProps();
    Vector roleVec =
      props.getSubPropertyValues(
          "columnRoles");
    // Any saved role that names a column absent from the input makes the settings invalid;
    // failures while reading the input metadata are ignored.
    try {
      if (isInputValid()) {
        XTMetaData md =getInputMetaData(0);
        Vector columns = props.getSubProperties("columnRoles");
        for (int i = columns.size() - 1; i>=0; i--) {
          if (md.nameToOrdinal((String)columns.get(i)) == -1)
            return false;
        }
      }
    }
    catch (Exception e) {
    }
    // Stops as soon as both a dependent and an independent role are found among the saved roles.
    for (int i = 0; (!depValid || !indepValid) && i < roleVec.size(); i++) {
      String role = (String) roleVec.get(i);
      if (!depValid &&
          XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role)) {
        depValid = true;
      }
      if (!indepValid &&
          XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role)) {
        indepValid = true;
      }
    }

    // also accept roles from the input metadata, requiring a categorical dependent column
    if (getState() != null && isInputValid()) {
      XTMetaData md;
      try {
        md = getInputMetaData(0);
        if (md != null) {
          roleVec = md.getColumnRoles();
          for (int i = 0; (!depValid || !indepValid) && i < roleVec.size(); i++) {
            String role = (String) roleVec.get(i);
            // Column roles are indexed like the columns here, so i also picks the column that is
            // tested for being categorical.
            if (!depValid && XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role) &&
            		md.isCategoricalColumn(i)) {
              depValid = true;
            }
            if (!indepValid &&
                XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(role)) {
              indepValid = true;
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    

    return indepValid && depValid;
  }

  static public void showNeuralNetViewer(String htmlString, ActivityNodeModel model, boolean isRegression)
  {
    if (!(model instanceof ClassificationNeuralNetworkNodeModel) &&
    		!(model instanceof RegressionNeuralNetworkNodeModel) &&
    		!(model instanceof PredictNodeModel))
      return;
    try {                                                 
      NeuralNetViewer gui = 
          new NeuralNetViewer(null, htmlString, false);
      gui.setIsRegression(isRegression);
      gui.setViewerTitle(model.getLabelText());
      gui.setWorksheetId(model.getDocument().getWorksheetID());
      gui.setNodeId(Integer.toString(model.getID()));
      // A PredictableNodeModel gives its fitted model; otherwise the model's properties are read
      // as a PredictNodeModel.
      XMLTree fitted = model instanceof PredictableNodeModel ? 
    		  ((PredictableNodeModel) model).getFittedModel() : ((PredictNodeModel) model).getModelProperties();
      XTMetaData md = PredictNodeModel.getFittedModelMetaData(fitted);
      gui.setConfigData(model.getXTProps(), md, fitted);
      gui.setLocation(MinerApp.getNextWindowLocation());
      gui.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void showView(Frame frame) {
    try {
      XMLTree xt = getFittedModel();
      if (xt != null) {
        // The fitted model's XML is rendered through the neural network stylesheet and titled with
        // the node label; with no fitted model, the parent view is shown instead.
        String htmlString = xt.getHtmlString(XMLTree.NEURAL_NETWORK_XSL_FILE, getLabelText());
        // Here getModelOutputType returns classification, so the viewer opens in classification
        // mode.
        boolean isRegression = getModelOutputType().equals("regression");
        showNeuralNetViewer(htmlString, this, isRegression);
      }
      else
        super.showView(frame);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public String getModelOutputType()
  {
    return "classification";
  }

  public String getModelAlgorithm()
  {
    return "NNet";
  }
}
