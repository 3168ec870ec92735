package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcGLMFit;
import com.dorvilix.cnkjava.CNKProcILM;

import java.util.StringTokenizer;
import java.util.Vector;

class LinearRegressionEngineNode extends EngineNode
{
// Fields

/** Message sent to Model to set whether an intercept term should be added to the model */
public static final String INCLUDE_INTERCEPT_ATTRIBUTE_TAG = "includeIntercept";
/**
 * Message sent to Model to set the name of the column that contains the
 * case weights for weighted linear regression.
 */
public static final String WEIGHTED_COLUMN_ATTRIBUTE_TAG = "weightedColumn";
/**
 * Message sent to Model to set the maximum number of iterations allowed for model
 * fitting.
 */
public static final String MAX_ITERATIONS_ATTRIBUTE_TAG = "maxIterations";
/**
 * Message sent to a Model to set the convergence tolerance used when fitting the
 * model.
 */
public static final String CONVERGENCE_TOLERANCE_ATTRIBUTE_TAG = "convergenceTolerance";
/**
 * Message sent to an Model to set whether the probability that the response
 * value is equal to the specified category value or the probability that it
 * is equal to any value other than the last category value should be
 * calculated.
 */
public static final String PROBABILITY_FOR_ATTRIBUTE_TAG = "probabilityFor";
/**
 * Message sent to an Model to set the category value for which to calculate the
 * probability that the response value is equal to the category value
 */
public static final String SPECIFIED_CATEGORY_ATTRIBUTE_TAG = "specifiedCategory";
/**
 * Message sent to an Model to set the last category value in the categorical
 * data set.
 */
public static final String LAST_CATEGORY_ATTRIBUTE_TAG = "lastCategory";

/**
 * tag for the Importance node */
public static final String IMPORTANCE_NODE_TAG = "Importance";
/**
 * tag for Effect within Importance node*/
public static final String IMPORTANCE_EFFECT_NODE_TAG = "Effect";

public LinearRegressionEngineNode()
{
  super();
}

/**
 * This node has no CNKProc of its own; its procs are run from executeDataCacheProc().
 */
@Override
public boolean hasCNKProc() {return false;}

/**
 * Does this tree node run in Data Cache mode?
 */
@Override
public boolean hasDataCacheProc() {return true;}

/**
 * Set by procExtractResults during the ILM run and cleared after prediction. executeDataCacheProc
 * treats null as meaning no model was produced.
 */
private String m_modelString = null; // generate the model in the DataCacheProc and then send it back to the server
                                     // side in a new proc

/**
 * Keeps the model built by the CNKProcILM and caches it as an XML tree.
 */
@Override
public void procExtractResults( CNKProc proc)
{
   // Results from other proc types are ignored. The model string is kept for the later GLMFit proc
   // and is also parsed and cached as the node's "model".
   if (proc instanceof CNKProcILM) {
     m_modelString = ((CNKProcILM) proc).getModel();
     XMLTree modelTree = XMLTree.readFromString( m_modelString);

     setNodeCache( "model", modelTree);
  }
}

//
// allow PredictEngineNode to construct outputSpec from input XTMetaData
//
public Vector getOutputSpecs()
  {
    XTProps props = getNodeProperties();
    XTMetaData md = getInputMetaData(0);
    String depVar = getDepVar( props, md);
    Vector indepVars = PredictEngineNode.getIndependentVars(props, md);
    Vector outputSpecs = PredictEngineNode.getOutputSpecs(md, props, depVar, indepVars);
    return outputSpecs;
  }

  //
  // routines to write out the model to string

  public static String BEGIN_GENERALREGRESSIONMODEL = "<GeneralRegressionModel modelName=";
  public static String MODEL_TYPE_GENERALLINEAR     = "generalLinear";
  public static String MODEL_TYPE = " modelType=";
  public static String BEGIN_LINEAR_MODEL = "   <LinearModel nterms=";
  public static String INTERCEPT_VALUE    = "   <Intercept value=";
  public static String WEIGHTS_VALUE      = "   <Weights value=";
  public static String BEGIN_TERM         = "      <Term name=";
  public static String TERMVAR_VALUE      = "         <TermVar value=";
  public static String END_TERM           = "      </Term>\n";
  public static String END_LINEAR_MODEL = "   </LinearModel>\n";

  public static String xmlQuote(String str)
  {
    //
    // quote up any special characters
    //

    String val = "\"";
    // The delimiters are returned as tokens, so each special character arrives alone and can be
    // replaced. The apostrophe is not in the delimiter set, so the apostrophe branch below never
    // matches and apostrophes pass through unchanged.
    StringTokenizer st = new StringTokenizer(str, "\"<>&", true);

    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      if (tok.equals("\"")) {
        val = val + "&quot;";
        continue;
      }
      if (tok.equals("<")) {
        val = val + "&lt;";
        continue;
      }
      if (tok.equals(">")) {
        val = val + "&gt;";
        continue;
      }
      if (tok.equals("&")) {
        val = val + "&amp;";
        continue;
      }
      if (tok.equals("\'")) {
        val = val + "&apos;";
        continue;
      }
      val = val + tok;
    }
    val = val + "\"";
    return val;
  }

  public String getModelType()
  {
    return MODEL_TYPE_GENERALLINEAR;
  }

  public String getModelAsString() throws Exception
  {
    //
    // generate the xml for the model
    //
    XTProps props = getNodeProperties();
    XTMetaData md = getInputMetaData(0);
    String depCol = this.getDepVar(props, md);
    String modelXML = this.getDataDictionaryAsString();
    // The closing IMML tag is cut off so the regression model can be added inside the same
    // document; the tag is added back at the end. Only a match at index greater than 0 is cut, and
    // i-1 also drops the single character just before the tag.
    int i = modelXML.indexOf("</IMML>", 0);
    if (i > 0) {
      modelXML = modelXML.substring(0, i-1);
      modelXML = modelXML + "\n";
    }
    modelXML = modelXML + BEGIN_GENERALREGRESSIONMODEL;
    if (depCol != null) {
      modelXML = modelXML + xmlQuote(depCol);
    } else {
      // A placeholder name is used when no continuous dependent variable is found.
      modelXML = modelXML +"\"?????\"";
    }
    modelXML = modelXML + MODEL_TYPE +
               "\"" + this.getModelType() + "\"/>\n";

    modelXML = modelXML + this.getTermsAsString();

    modelXML = modelXML + "</IMML>\n";
    return modelXML;
  }

  public String getDepVar(XTProps props, XTMetaData md)
  {
    return PredictEngineNode.getFirstDependentVar(props, md,
        XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
  }

  public XTMetaData getDataDictionayMetaData()
    throws Exception
  {
    XTProps props = getNodeProperties();
    XTMetaData md = getInputMetaData(0);
    Vector varNames =
        PredictEngineNode.getIndependentVars(props, md);
    String depCol = this.getDepVar(props, md);
    Vector allNames = new Vector(varNames);
    // depCol is added even if it is null.
    allNames.add(depCol);
    String weights = props.getValue(this.WEIGHTED_COLUMN_ATTRIBUTE_TAG);
    // A weights name that is empty or starts with a space counts as no weights. getValue is
    // assumed to return non-null here, or length() throws.
    if ((weights.length() > 0) &&
        (weights.charAt(0) != ' ')) {
      allNames.add(weights);
    }
    XTMetaData mdModel = md.selectiveClone(allNames);
    for (int i = 0; i < varNames.size(); i++) {
      mdModel.setDataFieldRole((String)varNames.get(i),
          "independent");
    }
    mdModel.setDataFieldRole(depCol, "dependent");
    // The role checks run after the clone and the other roles are set, but an exception here still
    // stops anything from being returned.
    if ((weights.length() > 0) &&
        (weights.charAt(0) != ' ')) {
      for (int i = 0; i < varNames.size(); i++) {
        if (weights.equals((String)varNames.get(i))) {
          throw new Exception("Variable " + weights +
              " cannot have both the weights and independent variable roles");
        }
      }
      if (weights.equals(depCol)) {
        throw new Exception("Variable " + weights +
            " cannot have both the weights and dependent variable roles");
      }
      mdModel.setDataFieldRole(weights, "weights");
    }
   return mdModel;
 }

  public String getDataDictionaryAsString()
    throws Exception
  {
    return getDataDictionayMetaData().writeToString();
  }

  public String getTermsAsString() throws Exception
  {
    XTProps props = getNodeProperties();
    XTMetaData md = getInputMetaData(0);
    Vector varNames =
        PredictEngineNode.getIndependentVars(props, md);
    Vector terms = props.getSubProperties("interactions");
    //
    // get names of any excluded terms....
    //
    Vector excludeVars = SetRolesPanelBase.getVarsWithSpecials(props, "exclude");

    // Example: 4 variables, 2 interactions and 1 exclusion give nterms="5". Interactions with no
    // variables are skipped below but still counted here, so nterms can be larger than the number
    // of Term elements written.
    int nterms = varNames.size() + terms.size() - excludeVars.size() ;

    String modelXML = BEGIN_LINEAR_MODEL +
        xmlQuote(Integer.toString(nterms)) + ">\n";
    //
    // add main effects
    //
    for (int i = 0; i < varNames.size(); i++) {
      String vari = (String)varNames.get(i);

      int j = 0;
      // An exact string match against the excluded names; the term is written only if no exclusion
      // matches.
      while (j<excludeVars.size() &&
          vari.toString().compareTo(excludeVars.get(j).toString())!=0)j++;

      if (j >= excludeVars.size()){
        modelXML = modelXML + BEGIN_TERM +
            xmlQuote((String)varNames.get(i)) + ">\n";
        modelXML = modelXML + TERMVAR_VALUE +
            xmlQuote((String)varNames.get(i)) + "/>\n";
        modelXML = modelXML + END_TERM;
      }
    }
    //
    // add interactions
    //
    String[] path = new String[2];
    path[0] = "interactions";
    for (int i = 0; i < terms.size(); i++) {
      path[1] = (String)terms.get(i);
      Vector vars = props.getSubProperties(path);
      if (vars.size() < 1) {
        continue;
      }
      Vector order = props.getSubPropertyValues(path);
      modelXML = modelXML + BEGIN_TERM +
          xmlQuote((String)terms.get(i)) + ">\n";
      for (int j = 0; j < vars.size(); j++) {
        // Each variable's value is its power in the term. It is written as that many repeated
        // TermVar lines, so order 2 gives the variable twice. A value that is not numeric throws
        // NumberFormatException.
        int ord = Integer.parseInt((String)order.get(j));
        for (int k = 0; k < ord; k++) {
          modelXML = modelXML + TERMVAR_VALUE +
              xmlQuote((String)vars.get(j)) + "/>\n";
        }
      }
      modelXML = modelXML + END_TERM;
    }

    modelXML = modelXML + this.INTERCEPT_VALUE;
    // The intercept is included by default when the property is unset.
    if (props.getBoolean(this.INCLUDE_INTERCEPT_ATTRIBUTE_TAG, true) ) {
       modelXML = modelXML + "\"1\"/>\n";
    } else {
       modelXML = modelXML + "\"0\"/>\n";
    }


    String weights = props.getValue(this.WEIGHTED_COLUMN_ATTRIBUTE_TAG);
    if ((weights.length() > 0) &&
        (weights.charAt(0) != ' ')) {
        modelXML = modelXML + this.WEIGHTS_VALUE + xmlQuote(weights) + "/>\n";
    }

    modelXML = modelXML + this.END_LINEAR_MODEL;
    return modelXML;
  }

@Override
public boolean isDataCacheProcOutputMetaDataComplete( int outputNum)
{
  return true;
}

public void setCNKProcProps(CNKProcILM proc, XTProps props)
    throws Exception
{
  // A BDL network uses threshold 0 and the intercept correlations; any other network uses 0.5 and
  // no intercept correlations.
  boolean isBDL = (this.getNetworkManager() instanceof BDLManager);
  double cuttoff = isBDL ? 0.0 : 0.5;
  proc.setThreshold(cuttoff);

  proc.setIncludeCorrelationsIntercept(isBDL);

  proc.setModel(this.getModelAsString());
}


  /**
   * Execute the DataCache proc for this node: build the model, then predict
   * from the training data. Returns true if it's ok for the network to
   * continue executing.
   */
  @Override
  public boolean executeDataCacheProc() throws Exception
  {
    boolean ok = true;

    String origText =
        (String )EngineMessageHandler.sendMessageToApp(
        "getStatusText", new Object[] {});

   // build model
   String str = origText + ": Building model...";
   EngineMessageHandler.sendMessageToApp(
     "setStatusText", new Object[] {str});

   CNKProcILM proc1 = new CNKProcILM();
   this.setCNKProcProps(proc1, null);

   this.printlnVerbose("linear regression: creating model");
   // The proc is deleted even when it fails; the model survives only through m_modelString, which
   // procExtractResults set during the run.
   ok = this.getNetworkManager().executeCNKProc(this.getNodeID(), proc1);
   this.procDelete(proc1);

   if (ok && (this.m_modelString != null)) {

     Vector outputSpecs = this.getOutputSpecs();

     // The return value is ignored; any effect comes only from inside the call.
     PredictEngineNode.isConflictingIO(outputSpecs, this);

     // With no outputs requested, this returns true without predicting. m_modelString is not
     // cleared and the status text is not restored.
     if (outputSpecs.size() < 1) {
        return ok;
      }

      this.printlnVerbose("linear regression: creating CNKProcGLMFit");
      str = origText + ": Predicting...";
      EngineMessageHandler.sendMessageToApp(
        "setStatusText", new Object[] {str});

      CNKProcGLMFit proc2 = new CNKProcGLMFit();
      this.printlnVerbose("linear regression: calling CNKProcGLMFit.setModel");
      proc2.setModel( this.m_modelString);

      PredictEngineNode.defineOutputsFromSpecs(proc2, outputSpecs);

      this.printlnVerbose("linear regression: predicting from training data.");
      ok = this.getNetworkManager().executeCNKProc( this.getNodeID(), proc2);
      this.procDelete(proc2);
      // Cleared only after prediction, so a later run must rebuild the model.
      this.m_modelString = null; // free memory

      EngineMessageHandler.sendMessageToApp(
        "setStatusText", new Object[] {origText});

     return ok;
    }

    // Reached when the build failed or produced no model string.
    return false;
  }



  /**
   * If the engine generates an output, return the appropriate output MetaData
   * from this method after the Engine has executed.
   *
   * @param outputNum  The 0-based index of the output. For example, if there were
   * 3 outputs, the outputs would be numbered 0, 1, 2.
   */
  @Override
  public XTMetaData calculateOutputMetaData(int outputNum)
  {
    // Only output 0 exists; any other index returns null.
    if( outputNum == 0) { // predicted results
       return PredictEngineNode.calculateOutputMetaDataFromOutputSpecs( getOutputSpecs());
	} // end if 0
	return null;
  }

  protected Vector getLmVarNames() {
    XTProps props = getNodeProperties();
    XTMetaData md = getInputMetaData(0);
    String depVar = getDepVar( props, md);
    Vector indepVars = PredictEngineNode.getIndependentVars(props, md);

    Vector allVars = new Vector();
    // The dependent variable is always first and is followed by the independent variables in their
    // original order.
    allVars.add(depVar);
    allVars.addAll(indepVars);

    return allVars;
  }



}
