package com.dorvilix.miner;

import java.util.Vector;

/**
 * Common interface for objects
 * involved in PMML import and export.
 *
 * Defines XML type constants and provides
 * the XMLTree representing the model node in
 * associated PMML file.
 */
public interface PMMLBase {
  String nnetType = "NeuralNetwork";
  String treeType = "TreeList";
  String glmType = "GeneralRegressionModel";
  String nbType = "NaiveBayesModel";
  String pComp = "PrincipalComponentsModel";
  String survival = "SurvivalModel";
  String cluster = "ClusteringModel";

  /* returns the fitted model of the node (being exported or imported) */
  public XMLTree getFittedModel();

  public String getModelOutputType();
  public String getModelAlgorithm();
  public String getDependentVariable();
  public Vector getIndependentVariables();
  public Vector getDependentVariables();
}
