package com.dorvilix.miner;

/**
 * EngineNode that calls a tree proc in Classification mode
 * and generates a tree model using the engine node.
 *
 */
public class ClassificationTreeEngineNode 
	extends RegressionTreeEngineNode {
  
  protected String getDepVar (XTProps props, XTMetaData md) {
    return PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);	
  }
  
	public boolean executeDataCacheProc() throws Exception {
		// true selects classification mode for the tree proc.
		return executeTreeProc(true);
	}

}
