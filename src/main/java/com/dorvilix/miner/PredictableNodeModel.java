package com.dorvilix.miner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The Predictable Node Model provides functionality for exporting
 * a fitted model:
 * <ul>
 *  <li>getFittedModel() returns the (XMLTree) model.</li> 
 *  <li>writePMML() writes the fitted model as PMML </li>
 * </ul>
 */
public class PredictableNodeModel extends ActivityNodeModel implements PMMLGenerator, PMMLExportable {

  /**
   * Return the model of this node.
   */
  public XMLTree getFittedModel() {
    XMLTree xt = null;
    try {
      // Asks the engine for its cached "model" entry; on any failure the error is printed and null
      // comes back.
      Object obj = sendMessageToEngine("getNodeCache", new Object[] { "model" });
      xt = (XMLTree) obj;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return xt;
  }

  // Default model description; subclasses may redefine these
  // for their particular model type
 
  public String getModelOutputType() {
    // Defaults for a regression GLM; subclasses override them for other model types.
    return "regression";
  }

  public String getModelAlgorithm() {
    return "glm";
  }

  public String getDependentVariable() {
    XTMetaData md = null;
    try {
      // If the input metadata can't be read, null metadata is passed on to the lookup.
      md = getInputMetaData(0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return PredictEngineNode.getFirstDependentVar(getXTProps(), md);
  }

  public Vector getDependentVariables() {
    XTMetaData md = null;
    try {
      md = getInputMetaData(0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return PredictEngineNode.getDependentVars(getXTProps(), md);
  }

  public Vector getIndependentVariables() {
    XTMetaData md = null;
    try {
      md = getInputMetaData(0);                        
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return PredictEngineNode.getIndependentVars(getXTProps(), md);
  }

  ///////////////////////////////////////////////////////////
  // return fitted model converted to PMML
  ///////////////////////////////////////////////////////////
  // Convert XML format to PMML format and write it out.
  public void writePMML(FileOutputStream outStr) throws IOException {

    // A null model means nothing has been fitted or the engine call failed, so no PMML is written.
    XMLTree xt = getFittedModel();
    if (xt == null)
      throw new RuntimeException("Cannot generate PMML.  No summary available.");

    // apply stylesheet to XT to generate PMML
    xt.applyXSLTransform(outStr, XMLTree.IMML_TO_PMML_XSL_FILE);
  }
}
