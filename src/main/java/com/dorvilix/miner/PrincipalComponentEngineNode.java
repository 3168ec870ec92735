/*
 * Builds a principal component model through native procedures and then scores the training data
 * with it. executeDataCacheProc passes a data dictionary from getDataDictionaryAsString to a
 * CNKProcPrinComp. procExtractResults, given that procedure, writes the model to a workspace
 * temporary XML file, parses it into the node cache under "model" and keeps the file's path in
 * m_modelFilePath. If a path is still held and output specs exist, a CNKProcPrinCompPredict reads
 * the same file to produce output 0, after which the file is erased. That temporary file is the
 * state shared between the build and predict steps.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcPrinComp;
import com.dorvilix.cnkjava.CNKProcPrinCompPredict;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * PrincipalComponentEngineNode builds a principal component model from the
 * feature variables and predicts the principal components from it.
 */
public class PrincipalComponentEngineNode extends EngineNode 
{
   /**
    * The path of the model XML file on disk, or null when no usable file is held.
    */
   private String m_modelFilePath = null;

   public static final String PERCENT_VARIATION_EXPLAINED_ATTRIBUTE_TAG = "percentVariationExplained";

   /*
    *    Public methods
    */
   
   public boolean hasCNKProc()
   {
      return false;
   }
   
   public boolean hasDataCacheProc()
   {
      return true;
   }
   
   public boolean hasDynamicOutputs()
   {
      return true;
   }
   
   /**
    * Does nothing when no path is held. Otherwise it deletes the file if it exists and forgets the
    * path.
    */
   private void eraseModelFilePath()
   {
	   if (m_modelFilePath == null) return;
	   File modelFile = new File(m_modelFilePath);
	   if (modelFile.exists()) modelFile.delete();
	   m_modelFilePath = null;
   }

   public void procExtractResults(CNKProc proc)
   {
      if (!(proc instanceof CNKProcPrinComp))
      {
         return;
      }
      
      // Clears the cached model first, so a failure below leaves no stale model from an earlier
      // run.
      setNodeCache("model", null);

      eraseModelFilePath();

      try
      {
		  File modelFile = createWorkspaceTempFile("PCA", ".xml");
		  m_modelFilePath = modelFile.getPath();
      }
      catch (IOException ex)
      {
         printlnError("could not create temporary file name: " + ex);
         return;
      }
      
      ((CNKProcPrinComp) proc).writeModelToFile(m_modelFilePath);
      
      // The write call returns no status here, so the file's existence is the only check that the
      // model was written.
      File modelFile = new File(m_modelFilePath);
      if (!modelFile.exists())
      {
    	  eraseModelFilePath(); 
    	  printlnDebug("PCA xml file " + m_modelFilePath + " doesn't exist");
    	  return;
      }
      
      long totalBytes = modelFile.length();
      printlnInformation("reading principal component model xml file " + m_modelFilePath + " (" + totalBytes + " bytes)");
      XMLTree xt = null;
      try
      {
         xt = XMLTree.readFromFile(m_modelFilePath);
      }
      catch (Exception ex)
      {
    	  ex.printStackTrace();
    	  printlnError("error reading PCA model xml file " + m_modelFilePath + ": " + ex);
      }
      catch (OutOfMemoryError ex)
      {
    	  printlnDebug("out of memory reading cache file " + m_modelFilePath + " (" + totalBytes + " bytes)");
      }
      // Clearing the path on a parse failure makes executeDataCacheProc stop before predicting.
      // The cache entry is then set to null.
      if (xt == null) {
    	  eraseModelFilePath();
      }
      setNodeCache("model", xt);
   }
   
   /**
    * Returns an empty vector on any exception, for example unreadable input metadata, which makes
    * executeDataCacheProc skip prediction.
    */
   public Vector getOutputSpecs()
   {
      try
      {
         return PredictEngineNode.getDimensionReductionOutputSpecs(
            getInputMetaData(0), 
            getNodeProperties(),
            getModel());
      }
      catch (Exception ex)
      {
         return new Vector();
      }
   }
   
   /**
    * Clones the input metadata down to the feature variables plus an optional weight column. It
    * marks the features independent and the weight column "weights". A weight name counts only
    * when it is non-empty and does not start with a space. For example, features [a, b] with
    * weight w give a dictionary of a, b and w, while weight a throws.
    */
   public String getDataDictionaryAsString()
      throws Exception
   {
      XTProps props = getNodeProperties();
      Vector varNames = props.getSubProperties("featureVariables");
      Vector allNames = new Vector(varNames);
      String weights = 
         props.getValue("weightedColumn");
      if (weights.length() > 0 && weights.charAt(0) != ' ')
      {
         allNames.add(weights);
      }
      XTMetaData md = getInputMetaData(0);
      XTMetaData mdModel = md.selectiveClone(allNames);
      for (int i = 0; i < varNames.size(); i++)
      {
         mdModel.setDataFieldRole(
            (String) varNames.get(i), 
            ColumnDefinitions.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
      }
      if (weights.length() > 0 && weights.charAt(0) != ' ')
      {
         for (int i = 0; i < varNames.size(); i++)
         {
            if (weights.equals((String) varNames.get(i)))
            {
               throw new Exception(
                  "Variable " + weights + 
                  " cannot have both the weights and variable roles");
            }
         }
         mdModel.setDataFieldRole(
            weights, 
            "weights");
      }
      return mdModel.writeToString();
   }

   public boolean executeDataCacheProc()
      throws Exception
   {
      XTProps props = getNodeProperties();
      Vector vars = props.getSubProperties("featureVariables");

      // An empty feature list is rejected before any status message or native work.
      if (vars.size() <= 0)
      {
         throw new Exception("Cannot compute principle components: No feature variables selected");
      }

      boolean ok = true;
      
      // The original status text is kept so each phase can append to it and the final message can
      // restore it.
      String origText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);
      String statusText = origText + ": Building model...";
      EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { statusText });

      eraseModelFilePath();
      CNKProcPrinComp modelProc = new CNKProcPrinComp();
      modelProc.setModel(getDataDictionaryAsString());
      modelProc.setCorrelationsFlag(props.getBoolean(
    		  CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, true));
      modelProc.setPercentVar(props.getInt(
         PERCENT_VARIATION_EXPLAINED_ATTRIBUTE_TAG, 
         Integer.parseInt(PrincipalComponentDialog.percentVarExplainedDefault)));
      printlnVerbose("principal component: creating model");
      ok = getNetworkManager().executeCNKProc(getNodeID(), modelProc);
      // Within this class only procExtractResults sets the path, so a model that was not extracted
      // and parsed counts as a failure.
      ok &= m_modelFilePath != null;
      procDelete(modelProc);
      if (!ok)
      {
         return ok;
      }
      
      Vector outputSpecs = getOutputSpecs();
      PredictEngineNode.isConflictingIO(outputSpecs, this);
      if (outputSpecs.size() < 1)
      {
    	  eraseModelFilePath();
         return ok;
      }

      statusText = origText + ": Predicting...";
      EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { statusText });

      // Output metadata comes from the same specs that define the prediction outputs.
      setOutputMetaData(0, calculateOutputMetaData(0));
      
      CNKProcPrinCompPredict predictProc = new CNKProcPrinCompPredict();
      predictProc.setModel(m_modelFilePath);

      PredictEngineNode.defineOutputsFromSpecs(predictProc, outputSpecs);

      printlnVerbose("principal component: predicting from training data.");
      ok = getNetworkManager().executeCNKProc(getNodeID(), predictProc);
      // The file is erased whatever the prediction result, while the parsed model stays in the
      // node cache.
      eraseModelFilePath();
      procDelete(predictProc);

      EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { origText });

      return ok;
   }
   
   public XTMetaData calculateOutputMetaData(int outputNum)
   {
      if (outputNum == 0)
      {
         return PredictEngineNode.calculateOutputMetaDataFromOutputSpecs(
            getOutputSpecs());
      }
      return null;
   }
}
