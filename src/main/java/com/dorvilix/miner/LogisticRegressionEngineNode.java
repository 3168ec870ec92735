/*
 * Fits a binary logistic regression by running a CNK IGLM procedure on the node's input and, if
 * any outputs are requested, scores the training data with a CNK GLM fit procedure.
 * executeDataCacheProc first checks that the first categorical dependent variable has exactly two
 * levels. It then configures the IGLM proc through setCNKProcProps, runs it, and uses the model
 * string that procExtractResults stores in m_modelString. That string is passed to the fit proc
 * and then cleared. getDataDictionaryAsString reorders the dependent variable's levels so that the
 * category of interest comes first.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcGLMFit;
import com.dorvilix.cnkjava.CNKProcIGLM;

import java.util.Arrays;
import java.util.Vector;

public class LogisticRegressionEngineNode 
extends LinearRegressionEngineNode {

	 public boolean hasCNKProc() {
			return false;
	 }
	 public static String FAMILY_TAG = "iglm.family";
	 public static String LINK_TAG = "iglm.link";
	 public static String VAR_TAG = "iglm.var";
	 public static String MEAN_TAG = "iglm.mean";
	 
	 public boolean hasDataCacheProc() { return true; }

	 /**
	  * PMML model text captured from the IGLM proc. It stays null until procExtractResults sees an
	  * IGLM proc, and executeDataCacheProc resets it to null after scoring.
	  */
	 private String m_modelString = null;

	 public void procExtractResults (CNKProc proc) {
			 if (proc instanceof CNKProcIGLM) {
				 m_modelString = ((CNKProcIGLM)proc).getModel();
				 // The same model is also kept as a parsed tree in the node cache under "model",
				 // separate from the raw string used for scoring.
				 XMLTree modelTree = XMLTree.readFromString(m_modelString);
				 setNodeCache ("model", modelTree);
			 }
	 } 

	 public static String MODEL_TYPE_MULINOMIALLOGISTIC = "multinomialLogistic";
	 
	 public String getModelType() {
		 return MODEL_TYPE_MULINOMIALLOGISTIC;
	 }
	 
	 public boolean isDataCacheProcOutputMetaDataComplete(int outputNum) {
				 return true;
	 }
  
	
	 /**
	  *  Get the first categorical dependent variable.
	  * @param props
	  * @param md
	  * @return name of dependent variable
	  */
	 public String getDepVar (XTProps props, XTMetaData md) {
  	  return PredictEngineNode.getFirstDependentVar (props, md, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
	 }
	 
			/**
			 * Prepare a pmml data dictionary string for the model. The levels of the
			 * dependent variable are reordered so that the specified category comes
			 * first, or, if no category is specified, in reverse sorted order.
			 *
			 * @return String with complete PMML data dictionary
			 * @exception Exception - unable to create string
			 */
			 
			 public String getDataDictionaryAsString () throws Exception {
			  XTProps props = getNodeProperties();
				XTMetaData mdModel = getDataDictionayMetaData();
				String actualDepCol = getDepVar (props, mdModel);
			  String val = props.getValue("probabilityFor");
			  if (val.equals("specifiedCategory")) {
					// When the specified category is found at index k > 0, it swaps places with
					// level 0. When it is already first or is not among the levels (indexOf
					// returns -1), the order is left unchanged.
					Vector levels = mdModel.getCategoricalDataFieldLevels(actualDepCol);
				  String levelSpec = props.getValue("specifiedCategory","");
				  if (levelSpec.length() == 0)
						throw new Exception ("Must specify a category");
				  int levelSpecIndex = levels.indexOf(levelSpec);
				  if (levelSpecIndex > 0) {
						String swap = (String) levels.get(0);
						levels.set(0, levelSpec);
						levels.set(levelSpecIndex, swap);
						mdModel.reorderCategoricalLevels(actualDepCol,levels);
				  }
					
			  }
			  else {
			 	 	// With no specified category, sorted levels such as [a, b, c] are written as
			 	 	// [c, b, a].
			 	 	Vector sorted = mdModel.getSortedCategoricalDataFieldLevels(actualDepCol);
			 	 	Vector reverseSorted = new Vector();
			 	 	for (int i=sorted.size()-1; i>=0; i--)
						reverseSorted.add(sorted.get(i));
					mdModel.reorderCategoricalLevels(actualDepCol,reverseSorted);
			  }
				return mdModel.writeToString();
			 }
			

		 
		 protected void setMean (CNKProcIGLM proc, XTProps props) throws Exception {
		 	 
		 			 XTMetaData md = getInputMetaData (0);
		 			 String depVar = getDepVar (props, md);
		 			 Vector levels = md.getCategoricalDataFieldLevels (depVar);
		 			 // Only the first two levels are read; checkDepVar has already enforced
		 			 // exactly two. Sorting makes the numerator index independent of the stored
		 			 // level order.
		 			 String[] levelVals = {(String)levels.get(0), (String)levels.get(1)};
		 			 Arrays.sort(levelVals);
		 			 String posResp = props.getValue("probabilityFor", "lastCategory");
		 			 String specResp = props.getValue("specifiedCategory", "");
		 			 // Index 1, the later sorted level, is the default positive response. It
		 			 // switches to index 0 only when a specific category is requested and it
		 			 // equals the earlier level.
		 			 int numerator = 1;
		 			 if (!posResp.equals("lastCategory")
		 			 		&& specResp.length() != 0 && specResp.equals(levelVals[0]))
		 			 		numerator = 0;
		 			 // The prior mean is the proportion of the positive level. For example, counts
		 			 // no=30 and yes=70 with the default give 70/(30+70)=0.7.
		 			 double mean = Long.parseLong(md.getLevelCount(depVar, levelVals[numerator])) /
		 			 					((double)Long.parseLong(md.getLevelCount(depVar, levelVals[0])) +
		 			 					Long.parseLong(md.getLevelCount(depVar, levelVals[1])));
		 			 String meanStr = Double.toString(mean);
		 			 
		 			 proc.setMean (meanStr);
		 }
			
		 protected void setCNKProcProps (CNKProcIGLM proc, XTProps props) throws Exception {

		 			 // The mean is set before the inherited settings are applied. Then the
		 			 // iteration limit (default 10) and convergence tolerance (default 0.0001) are
		 			 // set.
		 			 setMean (proc, props);
		 			 super.setCNKProcProps (proc, props);
		 			 proc.setMaxIterations(props.getInt("maxIterations",10));
		 			 proc.setEpsilon(props.getDouble("convergenceTolerance", 0.0001));
		 }
			
	 protected boolean checkDepVar (String depVar, XTMetaData md) {
		   if (depVar == null) {
				printlnError ("can't create model: no dependent variable");
				return false;
			 }
			 else if (md.getCategoricalDataFieldLevels(depVar).size() != 2) {
				 printlnError ("can't create logistic regression model: dependent variable can only have only 2 levels");
				 return false;
			 }
			 else
				return true;
	 }
	


  /**
   *  Builds the model and predicts from the training data.
   * @return boolean execution ok
   * @throws Exception
   */
  public boolean executeDataCacheProc()  throws Exception {

	 		XTProps props = getNodeProperties();
			XTMetaData md = getInputMetaData (0);
			String depVar = getDepVar (props, md);
			boolean check = checkDepVar (depVar, md);
			if (!check)
				return false;
			
			// The original status text is saved so each phase can append to it, and it is restored
			// after prediction.
			String origText = (String)EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);
			String str = origText + ": Building model...";
			EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{str});

	 		CNKProcIGLM proc1 = new CNKProcIGLM();
	 		setCNKProcProps (proc1, props);
	 		printlnVerbose ("logistic regression: creating model");

			/* execute creating model */
			boolean ok = getNetworkManager().executeCNKProc(getNodeID(), proc1);
			// The proc is deleted whether or not it succeeded. A null m_modelString means no IGLM
			// result was extracted.
			procDelete(proc1);

			/* set outputs */
			if (!ok || m_modelString == null)
					return false;
					
			Vector outputSpecs = getOutputSpecs();
			// check for 'unsupported' modes
			PredictEngineNode.isConflictingIO(outputSpecs, this);
			int numOutputs = outputSpecs.size();
			// With no output specs, a successful build ends here without scoring.
			if (numOutputs<1)
				return ok;
					
			str = origText + ": Predicting...";
			EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{str}); 

			/* predict from training data */
			CNKProcGLMFit proc2 = new CNKProcGLMFit();
			// Scoring reuses the model string produced by the first proc, so the two procs must
			// run in this order.
			proc2.setModel (m_modelString);
			 
			PredictEngineNode.defineOutputsFromSpecs (proc2, outputSpecs);
	                                  
			printlnVerbose ("logistic regression: predicting from training data.");
			ok = getNetworkManager().executeCNKProc(getNodeID(), proc2);
			procDelete(proc2);  
			m_modelString = null;  
			EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{origText});
			return ok;
	
  }


}
