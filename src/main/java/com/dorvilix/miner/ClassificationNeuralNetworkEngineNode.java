/*
 * Builds a classification neural network by reusing the regression network node, after checking
 * that the dependent variable is categorical.
 */
package com.dorvilix.miner;

class  ClassificationNeuralNetworkEngineNode extends RegressionNeuralNetworkEngineNode {

  public ClassificationNeuralNetworkEngineNode() {
    super();
  }

  public String getDepVar (XTProps props, XTMetaData md) {
    // Selects the first dependent variable of categorical type.
    return PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);	 
  }
  
  protected boolean getIsTypeRegression() {
	  return false;
  }

  public boolean executeDataCacheProc() throws Exception
  {
    XTProps props = getNodeProperties();
    XTMetaData md = getInputMetaData(0); 

    String depVar = getDepVar(props, md);
    // Both checks throw before the parent proc runs, so no network is built from a missing or
    // non-categorical target.
    if (depVar == null) {
      throw new Exception("can't create neural network: no dependent variable");
    }    

    String depVarType = getInputMetaData(0).getColumnType(depVar);
    if (!XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG.equals(depVarType)) {
      throw new Exception(
          "can't create classification neural network: dependent variable " +
          depVar + " not categorical!");    	
    }   
    return super.executeDataCacheProc();
  }

}
