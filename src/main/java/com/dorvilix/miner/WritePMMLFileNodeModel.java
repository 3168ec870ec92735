/*
 * Node model for PMML export that opens the shared WritePMMLFileDialog and treats a non-empty
 * filePath as valid. showView and every PMMLImportable method hand this node to the matching
 * static helper in PredictNodeModel, so the class holds no model state of its own.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

public class WritePMMLFileNodeModel extends ActivityNodeModel implements
    PMMLImportable {
  public WritePMMLFileNodeModel() {
  }

  public void showPropertiesDialog(boolean modality) {
    NodeDialog dlg = WritePMMLFileDialog.getWritePMMLFileDialog();
    dlg.setModal(modality);
    dlg.show(this);
  }

  public boolean isPropertiesValid() {
    return getXTProps().getValue("filePath").length() > 0;
  }

  public void showView(Frame frame) {
    // Fetches the model through PredictNodeModel and shows it in ReadPMMLFileNodeModel's HTML
    // viewer.
    XMLTree model = PredictNodeModel.getModelProperties(this);
    ReadPMMLFileNodeModel.showHTMLViewer(this, model);
  }

  public void setPredictNodeModel(PMMLExportable nodeModel, boolean staticModel) {
    PredictNodeModel.setPredictNodeModel(this, nodeModel, staticModel);
  }

  public void setPredictNodeProperties(PMMLExportable nodeModel, boolean changeLabel) {
    PredictNodeModel.setPredictNodeProperties(this, nodeModel, false, changeLabel);
  }

  public XMLTree getFittedModel() {
    return PredictNodeModel.getFittedModel(this);
  }

  public String getModelOutputType() {
    return PredictNodeModel.getModelOutputType(this);
  }

  public String getModelAlgorithm() {
    return PredictNodeModel.getModelAlgorithm(this);
  }

  public String getDependentVariable() {
    return PredictNodeModel.getDependentVariable(this);
  }

  public Vector getIndependentVariables() {
    return PredictNodeModel.getIndependentVariables(this);
  }

  public Vector getDependentVariables() {
    return PredictNodeModel.getDependentVariables(this);
  }
}
