package com.dorvilix.miner;

/**
 * EngineNode that calls an rpart() tree proc in classification mode
 * and generates a tree model using the rpart engine node.
 *
 */
public class ClassificationRpartEngineNode 
	extends RegressionRpartEngineNode {
  
  /**
   * Get the name of the dependent variable for the tree model.
   */
  protected String getDepVar (XTProps props, XTMetaData md) {
    return PredictEngineNode.getFirstDependentVar(props, md, 
    		XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
  }

  /**
   * Executes a tree proc with classification type.
   */
  public boolean executeDataCacheProc() throws Exception {
    // true selects classification mode for the rpart proc.
    return executeRpartProc(true);
  }
  
  /**
   * Whether model type is regression. Always false for this engine node.
   */
  public boolean isRegression() {
  	return false;
  }
}
