/*
 * Builds and applies an adaptive linear regression in the engine. executeDataCacheProc writes a
 * model description as XML text (data dictionary plus terms) and runs CNKProcAglm to fit it into a
 * workspace temp file. procExtractResults reads that file back into the node cache. If output
 * columns are specified, CNKProcAglmFit then runs on the same file to predict on the training
 * data. The temp file name and a flag recording whether the XML was read are fields shared by the
 * execute method and the proc callbacks.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcAglm;
import com.dorvilix.cnkjava.CNKProcAglmFit;

import java.io.File;
import java.util.Vector;

/**
 * Node processing algorithm.
 */
class AdaptiveLinearRegressionEngineNode extends EngineNode
{

	// Attributes.
	public static final String INCLUDE_INTERCEPT_ATTRIBUTE_TAG = "includeIntercept";

	public static final String WEIGHTED_COLUMN_ATTRIBUTE_TAG = "weightedColumn";

	public static final String MAX_ITERATIONS_ATTRIBUTE_TAG = "maxIterations";

	public static final String CONVERGENCE_TOLERANCE_ATTRIBUTE_TAG = "convergenceTolerance";

	public static final String PROBABILITY_FOR_ATTRIBUTE_TAG = "probabilityFor";

	public static final String SPECIFIED_CATEGORY_ATTRIBUTE_TAG = "specifiedCategory";

	public static final String LAST_CATEGORY_ATTRIBUTE_TAG = "lastCategory";

	/**
	 * Constructor.
	 */
	public AdaptiveLinearRegressionEngineNode()
	{
	}

	/**
	 * Do not build the model in a CNKProcExecution.
	 *
	 * @return boolean false, not using the standard CNKProcExecution
	 */
	public boolean hasCNKProc()
	{
		// Fitting is driven from executeDataCacheProc, which hasDataCacheProc enables, so the
		// standard proc is not used.
		return false;
	}

	public boolean hasDataCacheProc()
	{
		return true;
	}

	/**
	 * Path of the temp XML file shared by the fit and predict procs, set on each run of
	 * executeDataCacheProc.
	 */
	private String m_xmlFileName = null;

	/**
	 * Becomes true only after the fitted XML has been parsed; executeDataCacheProc gives up while
	 * it is still false.
	 */
	private boolean m_xmlFileOK = false;

	private String m_modelString = null;

	public void procExtractResults(CNKProc proc)
	{
		if (!(proc instanceof CNKProcAglm))
		{
			return;
		}
		((CNKProcAglm) proc).closeFile();
		if (m_xmlFileName == null)
		{
			return;
		}
		// The cached model is cleared first, so a missing or unreadable file leaves no stale model
		// behind.
		setNodeCache("model", null);
		File fil = new File(m_xmlFileName);
		if (!fil.exists())
		{
			printlnDebug("aglm xml file " + m_xmlFileName + " doesn't exist");
			return;
		}

		long totalBytes = fil.length();
		printlnInformation("reading tree model xml file " + m_xmlFileName + " (" + totalBytes + " bytes)");
		XMLTree xt = null;
		try
		{
			xt = XMLTree.readFromFile(m_xmlFileName);
			m_xmlFileOK = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			printlnError("error reading aglm model xml file " + m_xmlFileName + ": " + ex);
		}
		// On a parse error xt is still null, so the cache ends up empty and m_xmlFileOK stays
		// false.
		setNodeCache("model", xt);
	}

	public void procDelete(CNKProc proc)
	{
		// The XML file is deleted only when the predicting proc is disposed, because the fitting
		// proc's output is still needed for prediction.
		if (proc instanceof CNKProcAglmFit && m_xmlFileName != null)
		{
			File fl = new File(m_xmlFileName);
			if (fl.exists())
			{
				printlnDebug("deleting aglm model xml file " + m_xmlFileName);
				fl.delete();
			}
			else
			{
				printlnDebug("deleting aglm model xml file " + m_xmlFileName + " (non-existant)");
			}
		}
		if (proc != null)
		{
			proc.destroyCNKObj();
		}
	}

	/**
	 * Get the output column list specification.
	 *
	 * @return the output column list specification.
	 */
	public Vector getOutputSpecs()
	{
		XTProps props = getNodeProperties();
		XTMetaData md = getInputMetaData(0);
		String depVar = PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
		Vector indepVars = PredictEngineNode.getIndependentVars(props, md);
		Vector outputSpecs = PredictEngineNode.getOutputSpecs(md, props, depVar, indepVars);
		return(outputSpecs);
	}

	public static String BEGIN_GENERALREGRESSIONMODEL = "<GeneralRegressionModel modelName=";

	public static String MODEL_TYPE_GENERALLINEAR = "\"generalLinear\"";

	public static String MODEL_TYPE = " modelType=";

	public static String BEGIN_LINEAR_MODEL = "<LinearModel>\n";

	public static String INTERCEPT_VALUE = "<Intercept value=";

	public static String WEIGHTS_VALUE = "<Weights value=";

	public static String BEGIN_TERM = "<Term name=";

	public static String TERMVAR_VALUE = "<TermVar value=";

	public static String END_TERM = "</Term>\n";

	public static String END_LINEAR_MODEL = "</LinearModel>\n";

	public String getModelType()
	{
		return MODEL_TYPE_GENERALLINEAR;
	}

	public String getModelAsString() throws Exception
	{
		XTProps props = getNodeProperties();
		XTMetaData md = getInputMetaData(0);
		String depCol = PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
		String modelXML = getDataDictionaryAsString();
		// Splices the regression model into the data dictionary by cutting everything from the
		// closing IMML tag onward, plus the one character before it. The tag is added back at the
		// end.
		int i = modelXML.indexOf("</IMML>", 0);
		if(i > 0)
		{
			modelXML = modelXML.substring(0, i-1);
			modelXML += "\n";
		}
		modelXML += BEGIN_GENERALREGRESSIONMODEL;
		if(depCol != null)
		{
			modelXML += "\"" + depCol + "\"";
		}
		else
		{
			// A placeholder name is used when no dependent column is found, so the XML still has a
			// modelName.
			modelXML += "\"?????\"";
		}
		modelXML += MODEL_TYPE + getModelType() + "/>\n";
		modelXML += BEGIN_LINEAR_MODEL;
		modelXML += getTermsAsString();
		modelXML += END_LINEAR_MODEL;
		modelXML += "</IMML>\n";
		return(modelXML);
	}

	public String getDataDictionaryAsString() throws Exception
	{
		XTProps props = getNodeProperties();
		XTMetaData md = getInputMetaData(0);
		Vector varNames = PredictEngineNode.getIndependentVars(props, md);
		String depCol = PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
		// allNames is the same Vector as varNames, so the dependent and weights names added here
		// are also visited by the independent-role loop below, before their own roles are set
		// after it.
		Vector allNames = varNames;
		allNames.add(depCol);
		String weights = props.getValue(WEIGHTED_COLUMN_ATTRIBUTE_TAG);
		// A weights column counts only when the value is non-empty and doesn't start with a space.
		if(weights.length()  > 0 && weights.charAt(0) != ' ')
			allNames.add(weights);
		XTMetaData mdModel = md.selectiveClone(allNames);
		for(int i = 0; i < varNames.size(); ++i)
			mdModel.setDataFieldRole((String) varNames.get(i), "independent");
		mdModel.setDataFieldRole(depCol, "dependent");
		if(weights.length()  > 0 && weights.charAt(0) != ' ')
			mdModel.setDataFieldRole(weights, "weights");
		return(mdModel.writeToString());
	}

	public String getTermsAsString() throws Exception
	{
		XTProps props = getNodeProperties();
		XTMetaData md = getInputMetaData(0);
		Vector varNames = PredictEngineNode.getIndependentVars(props, md);
		String modelXML = "";
		for(int i = 0; i < varNames.size(); ++i)
		{
			// For example, independent column x gives a Term named x that holds one TermVar x.
			modelXML += BEGIN_TERM + "\"" + (String) varNames.get(i) + "\">\n" +
				TERMVAR_VALUE + "\"" + (String) varNames.get(i) + "\"/>\n" +
				END_TERM;
		}
		Vector interactionCol1 = props.getSubProperties("interactions");
		Vector interactionCol2 = props.getSubPropertyValues("interactions");
		if(interactionCol1.size() != interactionCol1.size())
			throw(new Exception("internal error for specified interactions"));
		for(int i = 0; i < interactionCol1.size(); ++i)
		{
			// Each interaction pair becomes one term named a:b that holds two TermVars. For
			// example, columns a and b give Term a:b.
			modelXML += BEGIN_TERM + "\"" + (String)interactionCol1.get(i) + ":" + (String)interactionCol2.get(i) + "\">\n" +
				TERMVAR_VALUE + "\"" + (String)interactionCol1.get(i) + "\"/>\n" +
				TERMVAR_VALUE + "\"" + (String)interactionCol2.get(i) + "\"/>\n" +
				END_TERM;
		}
		modelXML += INTERCEPT_VALUE;
		// The intercept value is "1" when includeIntercept reads true, with true passed as the
		// default, and "0" otherwise.
		if(props.getBoolean(INCLUDE_INTERCEPT_ATTRIBUTE_TAG, true))
			modelXML += "\"1\"/>\n";
		else
			modelXML += "\"0\"/>\n";
		String weights = props.getValue(WEIGHTED_COLUMN_ATTRIBUTE_TAG);
		if(weights.length()  > 0 && weights.charAt(0) != ' ')
			modelXML += WEIGHTS_VALUE + "\"" + weights + "\"/>\n";
		return(modelXML);
	}

	public boolean isDataCacheProcOutputMetaDataComplete(int outputNum)
	{
		return(true);
	}

	public boolean executeDataCacheProc() throws Exception
	{
		boolean ok = true;
		// Each run gets a fresh temp file, and its path is kept for procExtractResults and
		// procDelete.
		File tempFile = createWorkspaceTempFile("aglm", ".xml");
		m_xmlFileName = tempFile.getPath();

		// The original status text is saved so it can be restored when prediction finishes.
		String origText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);
		String str = origText + ": Building model...";
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{ str });
		printlnVerbose("adaptive linear regression: creating model");
		CNKProcAglm proc1 = new CNKProcAglm();
		proc1.setFile(m_xmlFileName);
		// Reset before running, so a result from an earlier run can't pass the check below.
		m_xmlFileOK = false;
		proc1.setModel(getModelAsString());
		printlnVerbose("adaptive linear regression: creating model");
		ok = getNetworkManager().executeCNKProc(getNodeID(), proc1);
		procDelete(proc1);
		// Stops if the fit failed or its XML was not read back into the model cache.
		if (!ok || !m_xmlFileOK)
		{
			return(false);
		}

		Vector outputSpecs = getOutputSpecs();
		// With no output columns there is nothing to predict, so the fit alone counts as success.
		if (outputSpecs.size() < 1)
		{
			return(ok);
		}

		printlnVerbose("adaptive linear regression: creating CNKProcAglmFit");
		str = origText + ": Predicting...";
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{ str });
		CNKProcAglmFit proc2 = new CNKProcAglmFit();
		printlnVerbose("adaptive linear regression: calling CNKProcAglmFit.setFile");
		proc2.setFile(m_xmlFileName);
		// Prediction reuses the fitted XML file and produces the columns described by the output
		// specs.
		PredictEngineNode.defineOutputsFromSpecs(proc2, outputSpecs);
		printlnVerbose("adaptive linear regression: predicting from training data.");
		ok = getNetworkManager().executeCNKProc(getNodeID(), proc2);
		// Disposing the predicting proc also deletes the temp XML file.
		procDelete(proc2);
		m_modelString = null;
		EngineMessageHandler.sendMessageToApp("setStatusText", new Object[]{ origText });
		return(ok);
	}

	public XTMetaData calculateOutputMetaData(int outputNum)
	{
		// Only output 0 exists, and any other index gets null metadata.
		if (outputNum == 0)
		{
			return(PredictEngineNode.calculateOutputMetaDataFromOutputSpecs(getOutputSpecs()));
		}
		return(null);
	}

	protected Vector getLmVarNames()
	{
		XTProps props = getNodeProperties();
		XTMetaData md = getInputMetaData(0);
		String depVar = PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
		Vector indepVars = PredictEngineNode.getIndependentVars(props, md);
		Vector allVars = new Vector();
		// The dependent variable comes first, followed by the independent ones.
		allVars.add(depVar);
		allVars.addAll(indepVars);
		return(allVars);
	}
}
