/*
 * Turns a fitted model stored as XML into a row-scoring step. It decides which output columns to
 * produce, describes them as OutputSpec lists, and builds the computation object that fills them.
 * The algorithm is read from the model tree, falling back to the node's modelAlgorithm property.
 * procCreate dispatches on it to GLM, tree, naive Bayes, neural net, cluster, principal component
 * or Cox regression predictors. Every spec builder first copies chosen input columns in input
 * order, then appends generated columns driven by newColumns flags, and that list order is the
 * output column order used by both calculateOutputMetaData and defineOutputsFromSpecs.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCoxRegPredict;
import com.dorvilix.cnkjava.CNKProcGLMFit;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcKMeansPredict;
import com.dorvilix.cnkjava.CNKProcNNetPredict;
import com.dorvilix.cnkjava.CNKProcPredict;
import com.dorvilix.cnkjava.CNKProcPrinCompPredict;
import com.dorvilix.miner.tree.model.NaiveBayesPredictor;
import com.dorvilix.miner.tree.model.TreeCollection;
import com.dorvilix.miner.tree.model.TreePredictor;
import com.dorvilix.splus.util.XMLTransformUtilities;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance fields of its own. Each decision is driven by the node properties, the
 * metadata of input 0 and the model returned by getModel, all re-read on every call.
 */
public class PredictEngineNode extends EngineNode {

    /**
     * Path segments for the node properties. newColumns and copyInputColumns are groups, and the
     * other names are boolean flags read under them through propIsTrue, so
     * copyInputColumns/dependent = true copies the dependent column to the output.
     */
    public static final String NEW_COLUMNS_ATTRIBUTE_TAG = "newColumns";
    public static final String COPY_INPUT_COLUMNS_ATTRIBUTE_TAG = "copyInputColumns";
    public static final String INDEPENDENT_ATTRIBUTE_TAG = "independent";
    public static final String DEPENDENT_ATTRIBUTE_TAG = "dependent";
    public static final String OTHER_ATTRIBUTE_TAG = "other";

    /**
     * Copy flags used only by getClusterOutputSpecs, in place of independent and other, to copy
     * the clustering columns and the remaining input columns.
     */
    public static final String CLUSTER_COLUMNS_ATTRIBUTE_TAG = "clusterColumns";
    public static final String CLUSTER_OTHER_ATTRIBUTE_TAG = "clusterOther";

    // regression outputs
    public static final String REGRESSION_FITTED_VALUES_ATTRIBUTE_TAG = "fittedValues";
    public static final String REGRESSION_RESIDUALS_ATTRIBUTE_TAG = "residuals";

    /**
     * Weights and eta columns are produced only when the dependent column is in the input. The
     * model-aware builder also limits them to GLM models.
     */
    public static final String REGRESSION_WEIGHTS_ATTRIBUTE_TAG = "weights";
    public static final String REGRESSION_ETA_ATTRIBUTE_TAG = "eta";

    // classification outputs
    public static final String CLASSIFICATION_PROBABILITY_ATTRIBUTE_TAG = "probability";
    public static final String CLASSIFICATION_CLASSIFICATION_ATTRIBUTE_TAG = "classification";
    public static final String CLASSIFICATION_AGREEMENT_ATTRIBUTE_TAG = "agreement";

    /**
     * Cluster output flags. When these properties are absent, getClusterOutputSpecs treats them as
     * true, so membership and distance columns are produced by default.
     */
    public static final String CLUSTER_MEMBERSHIP_ATTRIBUTE_TAG = "clusterMembership";
    public static final String CLUSTER_DISTANCE_TO_CENTER_ATTRIBUTE_TAG = "distanceToCenter";

    /**
     * scores defaults to true in getDimensionReductionOutputSpecs. featureVariables serves twice:
     * as a copy flag under copyInputColumns, and as the property whose sub-properties list the
     * feature columns.
     */
    public static final String SCORES_ATTRIBUTE_TAG = "scores";
    public static final String FEATURE_VARIABLES_ATTRIBUTE_TAG = "featureVariables";

    /**
     * Survival settings under newColumns. survival or survivalType selects none, column or a fixed
     * time, and survivalType wins when both are set. survivalTime and survivalTimeColumn sit one
     * level deeper, under newColumns/survival.
     */
    public static final String SURVIVAL_RISK_ATTRIBUTE_TAG = "risk";
    public static final String SURVIVAL_RISK_SE_ATTRIBUTE_TAG = "riskSE";
    public static final String SURVIVAL_ATTRIBUTE_TAG = "survival";
    public static final String SURVIVAL_TYPE_ATTRIBUTE_TAG = "survivalType";
    public static final String SURVIVAL_TIME_ATTRIBUTE_TAG = "survivalTime";
    public static final String SURVIVAL_TIME_COLUMN_ATTRIBUTE_TAG = "survivalTimeColumn";
    public static final String MODEL_TYPE_PROPERTY_TAG = "modelType";

    public static final String TREE_MODEL_NODE_TAG = "TreeModel";
    public static final String TREE_LIST_NODE_TAG = "TreeList";
    public static final String GENERAL_REGRESSION_MODEL_NODE_TAG = "GeneralRegressionModel";

    /**
     * Values and keys of newColumns/probabilityFor. forSpecifiedCategory uses the level named in
     * newColumns/specifiedCategory, forLastCategory uses the last level in case-insensitive order,
     * and allCategories uses all levels. none and column are survival modes; any other survival
     * value is treated as a fixed time.
     */
    public static final String FOR_SPECIFIED_CATEGORY_ATTRIBUTE_TAG = "forSpecifiedCategory";
    public static final String PROBABILITY_FOR_ATTRIBUTE_TAG = "probabilityFor";
    public static final String FOR_LAST_CATEGORY_ATTRIBUTE_TAG = "forLastCategory";
    public static final String SPECIFIED_CATEGORY_ATTRIBUTE_TAG = "specifiedCategory";
    public static final String ALL_CATEGORIES_ATTRIBUTE_TAG = "allCategories";
    public static final String NONE_ATTRIBUTE_TAG = "none";
    public static final String COLUMN_ATTRIBUTE_TAG = "column";
    public static final String TIME_ATTRIBUTE_TAG = "time";

    /**
     * Top-level node property keys. modelDependentVar holds one name, or several sub-properties
     * for survival models. modelIndependentVar is read through its sub-properties.
     */
    public static final String MODEL_OUTPUT_TYPE_PROPERTY_TAG = "modelOutputType";
    public static final String MODEL_ALGORITHM_PROPERTY_TAG = "modelAlgorithm";
    public static final String MODEL_DEPENDENT_VARIABLE_PROPERTY_TAG = "modelDependentVar";
    public static final String MODEL_INDEPENDENT_VARIABLE_PROPERTY_TAG = "modelIndependentVar";

    /**
     * Compared against the model's output type, or against the modelAlgorithm property when the
     * model has no output type, to decide which generated columns apply.
     */
    public static final String CLASSIFICATION_MODEL_OUTPUT_TYPE = "classification";
    public static final String REGRESSION_MODEL_OUTPUT_TYPE = "regression";
    public static final String CLUSTER_MODEL_OUTPUT_TYPE = "cluster";
    public static final String DIMENSION_REDUCTION_MODEL_OUTPUT_TYPE = "dimensionReduction";
    public static final String SURVIVAL_MODEL_OUTPUT_TYPE = "survival";

    /**
     * Compared case-sensitively with the algorithm read from the model or the properties.
     * procCreate throws for any value not matched by one of its branches.
     */
    public static final String GLM_MODEL_ALGORITHM = "glm";
    public static final String NNET_MODEL_ALGORITHM = "NNet";
    public static final String TREE_MODEL_ALGORITHM = "tree";
    public static final String NAIVE_BAYES_MODEL_ALGORITHM = "naiveBayes";
    public static final String CLUSTER_MODEL_ALGORITHM = "cluster";
    public static final String PRINCIPLE_COMPONENT_MODEL_ALGORITHM = "principleComponent";
    public static final String COXREGRESSION_MODEL_ALGORITHM = "coxRegression";
    public static final String SPLUS_MODEL_ALGORITHM = "splus";

    // TODO: all of these should have a meaningful prefix
    // TODO: instead of naming these here, somehow ask the underlying
    // computation classes, such as CNKProcNNetPredict for the names for these
    public static final String PREDICT_PROB_COLUMN_NAME = "PREDICT.prob";
    /**
     * Fixed names of the generated columns. getNewName returns them unchanged, so a name that
     * already exists in the input is reported by isConflictingIO when the predictor is created.
     */
    public static final String PREDICT_FIT_COLUMN_NAME = "PREDICT.fit";
    public static final String PREDICT_CLASS_COLUMN_NAME = "PREDICT.class";
    public static final String PREDICT_AGREEMENT_COLUMN_NAME = "PREDICT.agreement";
    public static final String PREDICT_RESIDUALS_COLUMN_NAME = "PREDICT.residuals";
    public static final String PREDICT_WEIGHTS_COLUMN_NAME = "PREDICT.weights";
    public static final String PREDICT_ETA_COLUMN_NAME = "PREDICT.eta";
    // survival columns
    public static final String PREDICT_RISK_COLUMN_NAME = "PREDICT.risk";
    public static final String PREDICT_RISK_SE_COLUMN_NAME = "PREDICT.risk.se";
    public static final String PREDICT_SURVIVAL_COLUMN_NAME = "PREDICT.survival";
    // cluster columns
    public static final String PREDICT_MEMBERSHIP_COLUMN_NAME = "PREDICT.membership";
    public static final String PREDICT_DISTANCE_COLUMN_NAME = "PREDICT.distance";

    //unknown level handing
    public static final String UNKNOWN_LEVEL_SUBSTITUTION_ATTRIBUTE_TAG = "unknownLevelSubs";
    public static final String UNKNOWN_LEVEL_GENERATE_ERROR_VALUE = "unknownLevelGenerateError";
    public static final String UNKNOWN_LEVEL_NAN_VALUE = "unknownLevelNAN";

    /**
     * Accepts any input that meets the base minimum. Column checks happen later, when output specs
     * are built.
     */
    @Override
    public EngineNode.InputRequirements getInputRequirements(int inputNum) {
        return EngineNode.InputRequirements.getMinRequirements();
    }

    /**
     * Property-only output specs, used by calculateOutputMetaData for algorithms it does not send
     * to the model-aware builder. For survival models the dependent variables come from the
     * sub-properties of modelDependentVar, so several can be copied with the dependent role.
     * Otherwise the single value is wrapped in a one-element list.
     */
    public Vector/*<OutputSpec>*/ getOutputSpecs() {
        Vector depVars = new Vector();
        XTProps props = getNodeProperties();
        if (isSurvivalModel()) {
           depVars = props.getSubProperties(MODEL_DEPENDENT_VARIABLE_PROPERTY_TAG);
        } else {
           depVars.add( props.getValue( MODEL_DEPENDENT_VARIABLE_PROPERTY_TAG ) );          
        }
        Vector indepVars = props.getSubProperties(MODEL_INDEPENDENT_VARIABLE_PROPERTY_TAG);
        Vector outputSpecs = getOutputSpecs(getInputMetaData(0), props, depVars, indepVars);
        return outputSpecs;
    }

    /**
     * Model-aware output specs for the current input. Variable roles come from the fitted model's
     * metadata when the model carries it, otherwise from input 0, so a model fitted on other data
     * still names its own dependent and independent columns. Warnings are printed when the
     * dependent column is missing from the input but copying, agreement or residuals are
     * requested; the builders then leave those columns out. Any exception is printed and null is
     * returned.
     */
    public Vector/*<OutputSpec>*/ getOutputSpecsForPredictor() {
        XTProps props = getNodeProperties();
        Vector outputSpecs = null;
        try {
        XMLTree testModel = getModel();
        XMLTree model = testModel;
        if (isModelType(PredictNodeModel.getModelAlgorithm(testModel),
    									NAIVE_BAYES_MODEL_ALGORITHM)){
        	model = new XTProps(testModel);
        }
        // modelMD is used only for the role lookups; the column checks below use inMD.
        XTMetaData modelMD = PredictNodeModel.getFittedModelMetaData(testModel);
        if( modelMD == null )
           modelMD = getInputMetaData(0);
        String depVar = getFirstDependentVar(props, modelMD);
        Vector indepVars = getIndependentVars(props, modelMD);
        
        // The scoring input may lack the dependent column. Its absence only limits which columns
        // can be made.
        XTMetaData inMD = getInputMetaData(0);
        if (depVar != null && depVar.length() > 0
                && inMD.nameToOrdinal(depVar) < 0) {
            if (propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG,
                    DEPENDENT_ATTRIBUTE_TAG, props)) {
                printlnWarning("Column " + depVar
                        + " is not in the input buffer. Cannot copy it to the output buffer.");
            }
            if (propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG,
                    CLASSIFICATION_AGREEMENT_ATTRIBUTE_TAG, props)) {
                printlnWarning("Column " + depVar
                        + " is not in the input buffer. Cannot compute agreement.");
            }
            if (propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG,
                    REGRESSION_RESIDUALS_ATTRIBUTE_TAG, props)) {
                printlnWarning("Column " + depVar
                        + " is not in the input buffer. Cannot compute residuals.");
            }
        }
        
        // An empty algorithm in the model, or a missing model, falls back to the modelAlgorithm
        // property.
        String modType = ( testModel!= null ) ? PredictNodeModel.getModelAlgorithm(testModel) : "";
   	    if( modType.length() == 0 )
   	    	modType = props.getValue( MODEL_ALGORITHM_PROPERTY_TAG );
   	    
   	    // Cluster and principal component models use their own builders, which take no dependent
   	    // variable.
   	    if(isModelType(modType, CLUSTER_MODEL_ALGORITHM))
   	    	outputSpecs = this.getClusterOutputSpecs( inMD, props, testModel );
   	    else if(isModelType(modType, PRINCIPLE_COMPONENT_MODEL_ALGORITHM))
   	    	outputSpecs = this.getDimensionReductionOutputSpecs( inMD, props, testModel );
   	    else if(isModelType(modType, COXREGRESSION_MODEL_ALGORITHM)){
   	    	// Cox regression passes every dependent variable, so all of them are recognised for
   	    	// copying with the dependent role.
   	    	Vector depVars = this.getDependentVars(props, modelMD);
    	    outputSpecs = getOutputSpecsForPredictor(inMD, testModel, props, depVars, indepVars);
   	    }else if(isModelType(modType, NAIVE_BAYES_MODEL_ALGORITHM)){	    	        	
        	// Naive Bayes models are wrapped as a property tree. The builder's category lookups
        	// then take the XTProps branch, which reads levels from the stored properties and
        	// treats the variable as categorical.
        	XTProps propsModel = new XTProps( testModel );
    	    outputSpecs = getOutputSpecsForPredictor(inMD, propsModel, props, depVar, indepVars); 	 
        }else
   	    	outputSpecs = getOutputSpecsForPredictor(inMD, testModel, props, depVar, indepVars);	                
        } catch (Exception e) {
           	e.printStackTrace();
       	}
        return outputSpecs;
    }
    
    /**
     * Exact, case-sensitive comparison; model must be non-null.
     */
    public boolean isModelType(String model, String type){   	
	    return model.equals(type);
    }

    /**
     * Builds the row-scoring computation for the model's algorithm. Each branch builds its output
     * specs against the current input, reports generated names that clash with input columns, and
     * then configures the proc. Unknown-level handling is set by input column ordinal for the
     * native procs and by column name for the Java tree and naive Bayes predictors. Throws when
     * there is no model or when the algorithm is not recognised.
     */
    @Override
    public CNKProc procCreate() throws Exception {
       XTMetaData md = getInputMetaData(0);
       XTProps props = getNodeProperties();
       XMLTree model = getModel();
       if( model == null )
         throw new RuntimeException("No model found.  Check for previous errors.");
       // Roles are resolved against the model's own metadata when present, matching the variables
       // the model was fitted on.
       XTMetaData modelMD = PredictNodeModel.getFittedModelMetaData(model);
       if( modelMD == null )
          modelMD = md;
       String depVar = getFirstDependentVar(props, modelMD); 
       Vector indepVars = getIndependentVars(props, modelMD);
       String modType = PredictNodeModel.getModelAlgorithm(model);
       // An empty algorithm in the model falls back to the node property.
       if(  modType.length() == 0 ){
           modType = modType = props.getValue( MODEL_ALGORITHM_PROPERTY_TAG );
       }
       
       if( isModelType(modType, GLM_MODEL_ALGORITHM) ){
    	   Vector outputSpecs =
                this.getOutputSpecsForPredictor(md, model, props, depVar, indepVars);

        isConflictingIO(outputSpecs, this);
      
        // The native procs take the model as serialized UTF-8 XML text from asString. The
        // unknown-level map is set against md because it stores input column ordinals. Outputs are
        // defined last, so proc output i matches spec i.
        CNKProcGLMFit proc = new CNKProcGLMFit( asString(model) );
        setUnknownLevelMap(proc, props, md); 
        defineOutputsFromSpecs(proc, outputSpecs);
        return proc;
       }else if(isModelType(modType, TREE_MODEL_ALGORITHM)){
    	   Vector outputSpecs =
                 this.getOutputSpecsForPredictor(md, model, props, depVar, indepVars);
         isConflictingIO(outputSpecs, this);
         // The tree collection is built from the model tree and keyed by this node's ID, which
         // must parse as an int, and by the worksheet ID from the network manager.
         TreeCollection treeColl =
             new TreeCollection( model, null,
                                 Integer.parseInt(getNodeID()),
                                 getNetworkManager().getWorksheetID() );
         TreePredictor treePredictor = new TreePredictor( treeColl );
         treePredictor.setOutputSpecs( outputSpecs );
         // The tree predictor takes unknown-level behaviours keyed by column name rather than
         // ordinal. initExecute is called once the predictor has its specs, before it is wrapped
         // in the Java transform proc.
         treePredictor.setUnknownLevelBehaviors(getUnknownLevelBehaviors(props));
         treePredictor.initExecute();
         CNKProcJavaTransform proc = new CNKProcJavaTransform( treePredictor );
         return proc;
       }else if(isModelType(modType, NAIVE_BAYES_MODEL_ALGORITHM)){
    	   // The same property view of the model is handed to both the spec builder and the
    	   // predictor. The predictor also gets the metadata of input 0 and this node.
    	   XTProps naiveBayesProps = new XTProps(model);
    	   Vector outputSpecs =
                 this.getOutputSpecsForPredictor(md, naiveBayesProps, props, depVar, indepVars);
         isConflictingIO(outputSpecs, this);
         NaiveBayesPredictor naiveBayesPredictor = new NaiveBayesPredictor(naiveBayesProps, getInputMetaData(0), this);
         naiveBayesPredictor.setOutputSpecs(outputSpecs);
         naiveBayesPredictor.setUnknownLevelBehaviors(getUnknownLevelBehaviors(props));
         CNKProcJavaTransform proc = new CNKProcJavaTransform(naiveBayesPredictor);
         return proc;
       }else if(isModelType(modType, NNET_MODEL_ALGORITHM)){
    	   Vector outputSpecs =
               this.getOutputSpecsForPredictor(md, model, props, depVar, indepVars);
    	   isConflictingIO(outputSpecs, this);
           CNKProcNNetPredict proc = new CNKProcNNetPredict( asString(model) );
           setUnknownLevelMap(proc, props, md);
           defineOutputsFromSpecs(proc, outputSpecs);
           return proc;
       } else if (isModelType(modType, CLUSTER_MODEL_ALGORITHM)){
    	   // Cluster and principal component procs take no dependent variable; their specs come
    	   // from the dedicated builders.
    	   Vector outputSpecs =
               this.getClusterOutputSpecs(md, props, model);

    	   isConflictingIO(outputSpecs, this);

    	   CNKProcKMeansPredict proc = new CNKProcKMeansPredict( asString(model) );
    	   setUnknownLevelMap(proc, props, md);
    	   defineOutputsFromSpecs(proc, outputSpecs);
    	   return proc;
       } else if (isModelType(modType, PRINCIPLE_COMPONENT_MODEL_ALGORITHM)){
    	   Vector outputSpecs =
               this.getDimensionReductionOutputSpecs(md, props, model);

    	   isConflictingIO(outputSpecs, this);

    	   CNKProcPrinCompPredict proc = new CNKProcPrinCompPredict( asString(model) );
    	   setUnknownLevelMap(proc, props, md);
    	   defineOutputsFromSpecs(proc, outputSpecs);
    	   return proc;
       }else if(isModelType(modType, COXREGRESSION_MODEL_ALGORITHM)){
    	   // Every dependent variable is passed, whereas the other branches use only the first.
    	   Vector depVars = getDependentVars(props, modelMD);
           Vector outputSpecs =
               this.getOutputSpecsForPredictor(md, model, props, depVars, indepVars);
           
           isConflictingIO(outputSpecs, this);
      
           CNKProcCoxRegPredict proc = new CNKProcCoxRegPredict( asString(model) );
           setUnknownLevelMap(proc, props, md); 
           defineOutputsFromSpecs(proc, outputSpecs);
           // The survival mode is resolved as in the spec builders: survival defaults to none, and
           // survivalType overrides it when set. For example, survivalType=column with
           // survivalTimeColumn=T calls setSurvivalTimeColumn("T"). Any other mode with
           // survivalTime=5 calls setSurvivalTime(5.0).
           String val = props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG}, NONE_ATTRIBUTE_TAG);
           val = props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_TYPE_ATTRIBUTE_TAG}, val);
           if (!val.equals(NONE_ATTRIBUTE_TAG)) {
              if (val.equals(COLUMN_ATTRIBUTE_TAG)) {
        	  val = props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG,
                                                   SURVIVAL_TIME_COLUMN_ATTRIBUTE_TAG}, "");
        	  // An empty column name throws, after the survival output has already been defined by
        	  // defineOutputsFromSpecs above.
        	  if (val.length() == 0) {
                     throw new Exception("no time column specified for computing survival probabilities");
        	  }
        	  proc.setSurvivalTimeColumn(val);
              } else {
        	  // The NaN default marks an absent survivalTime, which throws below.
        	  double dval = props.getDouble( new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG,
                                                           SURVIVAL_TIME_ATTRIBUTE_TAG}, Double.NaN);
        	  if (Double.isNaN(dval)) {
                     throw new Exception("no time specified for computing survival probabilities");
        	  }
        	  proc.setSurvivalTime(dval);   
              }
           }
           return proc;
       } else{
           // The message shows the modelAlgorithm property, or ? when it is absent, even when the
           // unmatched value came from the model.
           throw new Exception("unknown model type "+
                               props.getValue(MODEL_ALGORITHM_PROPERTY_TAG, "?"));
       }
    }
 
    /**
     * Nothing is set here; procCreate configures the proc completely.
     */
    @Override
    public void procSetProperties(CNKProc proc) {
    }
    
    private String getModelAsString() {
        return asString(this.getModel());
    }

    /**
     * Only output 0 exists, and other output numbers get null. For the seven algorithms procCreate
     * handles, metadata comes from the model-aware specs, built by the same builders procCreate
     * uses. Any other algorithm uses the property-only specs.
     */
    @Override
    public XTMetaData calculateOutputMetaData(int outputNum) {
       if (outputNum == 0) {
           String modType = PredictNodeModel.getModelAlgorithm(getModel());
          	if( modType.length() == 0 ){
        	    modType = getNodeProperties().getValue( MODEL_ALGORITHM_PROPERTY_TAG, "");
          	}
	       if( isModelType(modType, GLM_MODEL_ALGORITHM) ||
   		               isModelType(modType, NAIVE_BAYES_MODEL_ALGORITHM) ||
   		               isModelType( modType, CLUSTER_MODEL_ALGORITHM ) ||
   		               isModelType(modType, TREE_MODEL_ALGORITHM) ||
                       isModelType(modType, NNET_MODEL_ALGORITHM) ||
                       isModelType(modType, PRINCIPLE_COMPONENT_MODEL_ALGORITHM) ||
                       isModelType(modType, COXREGRESSION_MODEL_ALGORITHM))
	       return calculateOutputMetaDataFromOutputSpecs( this.getOutputSpecsForPredictor() );
	       else
    	   return calculateOutputMetaDataFromOutputSpecs( getOutputSpecs() );
       } else {
           return null;
       }
    }
    
    /**
     * These checks read only the node's modelAlgorithm property, not the model tree. They can
     * disagree with procCreate when the model names its own algorithm.
     */
    public boolean isTreeModel(){
    	return getNodeProperties().getValue( MODEL_ALGORITHM_PROPERTY_TAG ).equals( TREE_MODEL_ALGORITHM );
    }
    
    public boolean isNaiveBayesModel(){
    	return getNodeProperties().getValue( MODEL_ALGORITHM_PROPERTY_TAG ).equals( NAIVE_BAYES_MODEL_ALGORITHM );
    }
    
    public boolean isGLMModel(){
    	return getNodeProperties().getValue( MODEL_ALGORITHM_PROPERTY_TAG ).equals( GLM_MODEL_ALGORITHM );
    }
    
    public boolean isNNetModel(){
        return getNodeProperties().getValue( MODEL_ALGORITHM_PROPERTY_TAG ).equals( NNET_MODEL_ALGORITHM );
    }
    
    public boolean isClusterModel(){
    	return getNodeProperties().getValue( MODEL_ALGORITHM_PROPERTY_TAG ).equals( CLUSTER_MODEL_ALGORITHM );
    }
    
    public boolean isPrincipleComponentModel(){
    	return getNodeProperties().getValue( MODEL_ALGORITHM_PROPERTY_TAG ).equals( PRINCIPLE_COMPONENT_MODEL_ALGORITHM );
    }        

    /**
     * Output-type checks read the modelOutputType property. isSurvivalModel decides whether
     * getOutputSpecs reads one dependent variable or several.
     */
    public boolean isClassificationModel(){
        return getNodeProperties().getValue( MODEL_OUTPUT_TYPE_PROPERTY_TAG ).equals( CLASSIFICATION_MODEL_OUTPUT_TYPE );
    }
    public boolean isRegressionModel(){
        return getNodeProperties().getValue( MODEL_OUTPUT_TYPE_PROPERTY_TAG ).equals( REGRESSION_MODEL_OUTPUT_TYPE );
    }
    public boolean isSurvivalModel(){
        return getNodeProperties().getValue( MODEL_OUTPUT_TYPE_PROPERTY_TAG ).equals( SURVIVAL_MODEL_OUTPUT_TYPE );
    }
    
    /**
     * Replaces the proc's unknown-level map from the unknownLevelSubs properties. Columns are
     * keyed by their ordinal in md, so md must describe the data the proc will read, and a column
     * named in the properties but absent from md is skipped. Example: unknownLevelSubs/Color =
     * Other, with Color at ordinal 3, gives addUnknownLevelMap(3, "Other"). A generate-error value
     * gives addUnknownLevelMap(3, "").
     */
    public void setUnknownLevelMap(CNKProcPredict proc, XTProps props, XTMetaData md)
    {
    	// Clearing first leaves only the entries from the current properties.
    	proc.clearUnknownLevelMap();
        // map property name + "unknownLevelSubs" to CNKProcPredict unknownLevelMap
        Vector/*<String>*/ colNames = props.getSubProperties(UNKNOWN_LEVEL_SUBSTITUTION_ATTRIBUTE_TAG);
    	int numCols = colNames.size(); 
    	// One path array is reused, with path[1] overwritten by each column name in turn.
    	String[] path = {UNKNOWN_LEVEL_SUBSTITUTION_ATTRIBUTE_TAG, ""};
    	for (int i = 0; i < numCols; i++)
    	{
           String colName = (String)colNames.get(i);
           path[1] = colName;
           String mapLevel = props.getValue(path,null);	
           // null, empty and the NaN marker all add no entry for that column.
           if (mapLevel != null && !mapLevel.equals("") && !mapLevel.equals(UNKNOWN_LEVEL_NAN_VALUE))
           {    		
              if (mapLevel.equals(UNKNOWN_LEVEL_GENERATE_ERROR_VALUE))
              {
                 // generator generates error for unknown values
                 mapLevel = "";
              }
              int colNum = md.nameToOrdinal(colName);
              if (colNum >= 0)
              {
                 proc.addUnknownLevelMap(colNum,mapLevel);
              }
           }
    	}
    }
   
    /**
     * Same filtering as setUnknownLevelMap, but keyed by column name and without checking the
     * input. Returns an empty table when no substitutions are set.
     */
    public static Hashtable/*<String,String>*/ getUnknownLevelBehaviors(XTProps props)
    {
    	Hashtable hash = new Hashtable();
        // get property name + "unknownLevelSubs" mapping
        Vector/*<String>*/ colNames = props.getSubProperties(UNKNOWN_LEVEL_SUBSTITUTION_ATTRIBUTE_TAG);
    	int numCols = colNames.size(); 
    	String[] path = {UNKNOWN_LEVEL_SUBSTITUTION_ATTRIBUTE_TAG, ""};
    	for (int i = 0; i < numCols; i++)
    	{
           String colName = (String)colNames.get(i);
           path[1] = colName;
           String mapLevel = props.getValue(path,null);	
           if (mapLevel != null && !mapLevel.equals("") && !mapLevel.equals(UNKNOWN_LEVEL_NAN_VALUE))
           {    		
              if (mapLevel.equals(UNKNOWN_LEVEL_GENERATE_ERROR_VALUE))
              {
                 // generator generates error for unknown values
                 mapLevel = "";
              }
              // mapLevel is never null here, which Hashtable requires.
              hash.put(colName, mapLevel);
           }
    	}
    	return hash;
    }
   
    /**
     * Serializes the model tree to an indented UTF-8 XML string, with a declaration and preserved
     * whitespace. Reflection lets it use whichever serializer package is available, trying the
     * JDK-internal copy before org.apache.xml.serialize. Exceptions are printed, and whatever
     * bytes were written, possibly none, are returned.
     */
    public static String asString(XMLTree tree) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Class outputFormatClass = null;
            Class xmlFormatterClass = null;
            try {
                outputFormatClass = Class.forName("com.sun.org.apache.xml.internal.serialize.OutputFormat");
                xmlFormatterClass = Class.forName("com.sun.org.apache.xml.internal.serialize.XMLSerializer");
            } catch (ClassNotFoundException e) {
                outputFormatClass = Class.forName("org.apache.xml.serialize.OutputFormat");
                xmlFormatterClass = Class.forName("org.apache.xml.serialize.XMLSerializer");
            }

            Object of = outputFormatClass.getConstructor().newInstance();
            outputFormatClass.getMethod("setEncoding", String.class).invoke(of, "UTF-8");   
            outputFormatClass.getMethod("setIndenting", boolean.class).invoke(of, new Boolean(true));
            outputFormatClass.getMethod("setOmitXMLDeclaration", boolean.class).invoke(of, new Boolean(false));
            outputFormatClass.getMethod("setPreserveSpace", boolean.class).invoke(of, new Boolean(true));

            Document xmldoc = null;
            // When the tree's element is the document's first child, the whole document is
            // written. Otherwise a deep copy of the element is imported into a new document, so
            // only that subtree is serialized.
            if( tree.getXML() == tree.getDocument().getFirstChild() )
               xmldoc = tree.getDocument();
            else{
                xmldoc = XMLTransformUtilities.getBuilder().newDocument();   
            	Element xmlNode = (Element) tree.getXML().cloneNode( true );
            	xmldoc.appendChild(xmldoc.importNode(xmlNode, true));
            }
            Object slz = xmlFormatterClass.getConstructor(OutputStream.class, outputFormatClass).newInstance(out, of);
            xmlFormatterClass.getMethod("serialize", Document.class).invoke(slz, xmldoc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
           // Decoded as UTF-8 to match the encoding set above, with the platform default as the
           // fallback.
           return out.toString("UTF-8");
        } catch( UnsupportedEncodingException e) {
           return out.toString();
        }
    }

    /**
     * Reports every generated column whose name already exists in input 0, printing one error per
     * clash and returning true if any are found. Copy specs are exempt since they take their name
     * from the input column. Example: an input column named PREDICT.fit plus a fitted-value spec
     * gives one error and true.
     */
    public static boolean isConflictingIO(
            Vector/*<OutputSpec>*/ outputSpecs,
            EngineNode eNode
            ) throws Exception
    {
        XTMetaData inputMD = eNode.getInputMetaData(0);
        int numSpecs = outputSpecs.size();
        boolean conflict = false;
        for(int i=0; i<numSpecs; i++)
        {
            OutputSpec spec = (OutputSpec)outputSpecs.get(i);
            
            boolean isCopy = spec.m_glmTag.equals("copy");
            if (!isCopy && inputMD.nameToOrdinal(spec.m_colName) != -1)
            {
                eNode.printlnError("Attempting to create an output column name ("
                          +spec.m_colName+") that already exists in the input.");
                conflict = true;
            }
        }
        
        return conflict;
    }

    /**
     * Builds output metadata in spec order. Copy specs keep their input type: categorical without
     * levels, string with its width, date-time, blob with its class name, else continuous.
     * Generated specs are categorical when m_isFactor is set, else continuous. Each column also
     * gets the spec's role. If a step throws, the metadata built so far is returned.
     */
    public static XTMetaData calculateOutputMetaDataFromOutputSpecs(Vector/*<OutputSpec>*/ outputSpecs)
    {
        XTMetaData md = null;
        try {
            md = new XTMetaData();
            for(int i=0; i<outputSpecs.size(); i++)
            {
                OutputSpec spec = (OutputSpec)outputSpecs.get(i);
                if(spec.m_glmTag.equals("copy"))
                {
                    // m_inputVarType must be set for copy specs. getCopyInputSpec and the
                    // time-column copies in the builders both set it, and generated specs never
                    // reach this branch.
                    if(spec.m_inputVarType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                        md.appendCategoricalDataField(spec.m_colName, new String[0]);
                    else if(spec.m_inputVarType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
                        md.appendStringDataField(spec.m_colName, spec.m_inputVarStringBytes);
                    else if(spec.m_inputVarType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
                        md.appendDateTimeDataField(spec.m_colName);
                    else if(spec.m_inputVarType.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG))
                        md.appendBlobDataField(spec.m_colName, spec.m_inputVarBlobClassName);
                    else
                        md.appendContinousDataField(spec.m_colName);
                }
                else if(spec.m_isFactor)
                {
                    // Generated categorical columns, such as the predicted class or cluster
                    // membership, start with no levels.
                    md.appendCategoricalDataField(spec.m_colName, new String[0]);
                }
                else
                {
                    md.appendContinousDataField(spec.m_colName);
                }
                md.setDataFieldRole(spec.m_colName, spec.m_role);
            }
        } catch (Exception ex) {
        }
        return md;
    }

    // Describes one output column of the prediction: its name, type, role
    // and the tag telling the predictor what to compute for it.
    public static class OutputSpec 
    {
        /**
         * Filled only for copy specs, from the input metadata. When a copy spec is built directly,
         * as the time-column copies are, the string width keeps 32 and the blob class stays null.
         */
        public String m_inputVarType = null;
        public int m_inputVarStringBytes = 32;
        public String m_inputVarBlobClassName = null;

        /**
         * Package-private; outside callers get specs from the builders below.
         */
        OutputSpec( String colName, boolean isFactor, 
                    String role, int inputColNum,
                    String varName, String glmTag )
        {
           m_colName = colName;
           m_isFactor = isFactor;
           m_role = role;
           m_inputColNum = inputColNum;
           m_varName = varName; // for probabilities this is the name of the level
           m_glmTag = glmTag;
        }

        /**
         * Builds a copy spec whose output name and m_varName are both the input column name. It
         * carries the type, string width and blob class so calculateOutputMetaDataFromOutputSpecs
         * can recreate the column's type.
         */
        static OutputSpec getCopyInputSpec( XTMetaData md,
                                            int inputColNum,
                                            String role )
        {
            String inputName = md.ordinalToName(inputColNum);
            boolean isFactor = md.isCategoricalColumn(inputColNum);
            OutputSpec spec = new OutputSpec( inputName, 
                                              isFactor,
                                              role,
                                              inputColNum,
                                              inputName,
                                              "copy" );
            spec.m_inputVarType = md.getColumnType(inputColNum);
            spec.m_inputVarStringBytes =
                md.getStringDataFieldWidth(inputColNum);
            spec.m_inputVarBlobClassName
                = md.getBlobDataFieldClassName(inputColNum);
            
            return spec;
        }
        
        public String m_colName = null;
        public boolean m_isFactor;
        // role of the output variable in the Predict process, e.g.
        //      XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG
        //      XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG
        //      XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG
        //      XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG
        public String m_role = null;
        // used by copy input to tell input column number
        public int m_inputColNum = -1;
        // used for copy of categorical columns as well as predictions of
        // classification problems to store the level of the result.
        public String m_varName = null;
        // kind of output to compute, e.g. "copy", "probability", "fitted.value",
        // "category", "residual", "agreement", "risk", "riskSE", "survival"
        public String m_glmTag = null;
    }

    /**
     * A null dependent variable gives an empty list, so the list overload uses an empty name and
     * finds no dependent column.
     */
    public static Vector getOutputSpecs(
            XTMetaData inMD,
            XTProps props,
            String depVar,
            Vector indepVars )
    {
        Vector depVars = new Vector();
        if( depVar != null )
           depVars.add( depVar );
        return getOutputSpecs(inMD, props, depVars, indepVars);
    }

    /**
     * Property-only specs, with every flag defaulting to false. The order is: copied input columns
     * in input order, then probability, fitted value, class, agreement, residuals, weights, eta,
     * risk and risk SE, the survival time column, and survival. Agreement, residuals, weights and
     * eta need the dependent column in the input. The others are added with a negative input
     * column number when it is missing.
     */
    public static Vector getOutputSpecs(
            XTMetaData inMD,
            XTProps props,
            Vector depVars,
            Vector indepVars )
    {
        Vector v = new Vector();
        boolean copyDep = propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, DEPENDENT_ATTRIBUTE_TAG, props);
        boolean copyIndep =
            propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, INDEPENDENT_ATTRIBUTE_TAG, props);
        boolean copyOther =
            propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, OTHER_ATTRIBUTE_TAG, props);

        String depVar = "";
        if(depVars.size() > 0)
            depVar = (String)depVars.get(0);
        
        // A negative ordinal means the dependent column is not in the input; later checks test
        // depColumnNum >= 0.
        int depColumnNum = inMD.nameToOrdinal(depVar);

        if( copyDep || copyIndep || copyOther )
        {
            Vector/*<String>*/ inputNames = inMD.getColumnNames();
            for(int i=0; i<inputNames.size(); i++)
            {
                String inputName = (String)inputNames.get(i);
                // A column in both lists is treated as dependent, because that test comes first.
                if(depVars.contains(inputName))
                {
                    if(copyDep)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG));
                }
                else if(indepVars.contains(inputName))
                {
                    if(copyIndep)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG));
                }
                else
                {
                    if(copyOther)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG));
                }
            }
        }
                
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_PROBABILITY_ATTRIBUTE_TAG, props) )
        {// probability
            String inputType = null;
            String varName = depVar;
            boolean isFactor = false;
            boolean error = false;
            // The input type decides whether a level is looked up. A missing dependent column
            // leaves isFactor false and varName as the dependent name.
            if (depColumnNum >= 0) {
                inputType = inMD.getColumnType(depColumnNum);
                isFactor = inputType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
            }
            
            if(isFactor)
            {
                try{
                   Vector levels = getSpecifiedOutputCategories( props, 
                                                inMD.getCategoricalDataFieldLevels(depVar) );
                   // varName becomes the single level chosen by getSpecifiedOutputCategories. For
                   // example, levels yes and No with probabilityFor=forLastCategory sort to No,
                   // yes, and yes is picked. A failure only sets error, which keeps the default
                   // column name.
                   varName = (String)levels.get(0);
                }catch(Exception e){
                   error = true;
                }
            }
            
            String newColName = PREDICT_PROB_COLUMN_NAME;
            if( ! error )
            {
               // The column is named Pr(level) only for forSpecifiedCategory with a non-empty
               // specifiedCategory; otherwise it stays PREDICT.prob.
               String[] path = { NEW_COLUMNS_ATTRIBUTE_TAG, PROBABILITY_FOR_ATTRIBUTE_TAG };
               if( props.getValue(path).equals(FOR_SPECIFIED_CATEGORY_ATTRIBUTE_TAG) )
               {
                  path[1] = SPECIFIED_CATEGORY_ATTRIBUTE_TAG;
                  String desired = props.getValue(path);
                  if( desired.length() > 0 )
                     newColName = "Pr(" + desired + ")";
               }
            }
            v.add(new OutputSpec( getNewName(newColName, v),
                                  false,
                                  XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  varName,
                                  "probability") );

        }

        // Fitted values are added even without the dependent column, with depColumnNum negative.
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_FITTED_VALUES_ATTRIBUTE_TAG, props) )
        {
            v.add(new OutputSpec( getNewName( PREDICT_FIT_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "fitted.value") );
        }
        // The predicted class is the only generated column marked as a factor here, so its output
        // column is categorical.
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_CLASSIFICATION_ATTRIBUTE_TAG, props) )
        {
            v.add(new OutputSpec( getNewName( PREDICT_CLASS_COLUMN_NAME, v ),
                                  true,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "category") );
        }
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_AGREEMENT_ATTRIBUTE_TAG, props) &&
            depColumnNum >= 0 ) // only when the dependent column is in the input
        {
            v.add(new OutputSpec( getNewName( PREDICT_AGREEMENT_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "agreement") );
        }

        // TODO: may we have residuals without depColumnNum to tell which scale?
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_RESIDUALS_ATTRIBUTE_TAG, props) &&
            depColumnNum >= 0 ) // only when the dependent column is in the input
        {
            v.add(new OutputSpec( getNewName( PREDICT_RESIDUALS_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "residual") );
        }
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_WEIGHTS_ATTRIBUTE_TAG, props) &&
            depColumnNum >= 0 ) // only when the dependent column is in the input
        {
            v.add(new OutputSpec( getNewName( PREDICT_WEIGHTS_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "weight") );
        }
        // TODO: may we have eta without depColumnNum?
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_ETA_ATTRIBUTE_TAG, props) &&
            depColumnNum >= 0 ) // only when the dependent column is in the input
        {
            v.add(new OutputSpec( getNewName( PREDICT_ETA_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "eta") );
        }

        // The risk flag adds both risk and its standard error, as a pair.
        if (propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_RISK_ATTRIBUTE_TAG, props)) {
            v.add(new OutputSpec( getNewName( PREDICT_RISK_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "risk") );
            v.add(new OutputSpec( getNewName( PREDICT_RISK_SE_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "riskSE") );
        }

        // survival defaults to none, and survivalType overrides it when present, as in procCreate.
        String val = props.getValue( new String[] {
                NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG}, NONE_ATTRIBUTE_TAG );
        val = props.getValue( new String[] {
                NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_TYPE_ATTRIBUTE_TAG}, val );
        if (!val.equals(NONE_ATTRIBUTE_TAG) ) {
            if (val.equals(COLUMN_ATTRIBUTE_TAG)) {
                val = props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG,
                                      SURVIVAL_TIME_COLUMN_ATTRIBUTE_TAG}, "");
                // The time column is added as an information-role copy unless some spec already
                // has that name, for example when it was copied as an other column. Its input
                // ordinal is looked up by name.
                if (val.length() > 0) {
                   int n = v.size();
                   int i;
                   for (i = 0; i < n; i++) {
                       OutputSpec spec = (OutputSpec)v.get(i);
                       if (val.equals(spec.m_colName)) {
                           break;
                       }
                   }
                   // copy the time column if it is not already in the output
                   if (i >= n) {
                       OutputSpec spec =  new OutputSpec( getNewName( val, v ),
                                                          false,
                                                          XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                                          inMD.nameToOrdinal(val),
                                                          val,
                                                          "copy");
                       // Only the type is taken from the input; string width and blob class keep
                       // their defaults.
                       spec.m_inputVarType = inMD.getColumnType(val);
                       v.add(spec);
                   }
                }
            }
                
            // Any mode other than none adds the survival column, even column mode with an empty
            // time column name.
            v.add(new OutputSpec( getNewName( PREDICT_SURVIVAL_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "survival") );
        }
        return v;
    }

    /**
     * Without a model, the clustering columns come from the outgoingColumns property.
     */
    public static Vector getClusterOutputSpecs( XTMetaData inMD, XTProps props ) throws Exception
    {
    	return getClusterOutputSpecs( inMD, props, null );
    }
    
    /**
     * Copies clustering columns with the independent role and the rest with the information role,
     * then adds membership and distance columns. These default to on when their properties are
     * absent. When the model carries fitted metadata, its independent variables replace the
     * outgoingColumns list. Generated cluster columns have input column -1 and an empty varName.
     */
    public static Vector getClusterOutputSpecs(
            XTMetaData inMD,
            XTProps props,
            XMLTree model ) throws Exception
    {
        Vector v = new Vector();
        boolean copyIndep =
            propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, CLUSTER_COLUMNS_ATTRIBUTE_TAG, props);
        boolean copyOther =
            propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, CLUSTER_OTHER_ATTRIBUTE_TAG, props);
        if(copyIndep || copyOther )
        {
            Vector/*<String>*/ inputNames = inMD.getColumnNames();
            Vector/*<String>*/ indepColumns = props.getSubProperties( "outgoingColumns" );
            if( model != null ){
            	XTMetaData modelMD = PredictNodeModel.getFittedModelMetaData( model );
            	if( modelMD != null ){
            		indepColumns = getIndependentVars( props, modelMD );
            	}
            }
            for( int i = 0; i < inputNames.size(); i++ )           
                {
            	// Each column is copied only if the flag for its own group is on.
            	boolean isColIndep = indepColumns.contains(inputNames.get(i));
            	if( copyIndep && isColIndep )
                    v.add(OutputSpec.getCopyInputSpec( inMD, i, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG ) );
                else if(copyOther && !isColIndep)
                    v.add(OutputSpec.getCopyInputSpec( inMD, i, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG ) );
            }
        }
        
       if(propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLUSTER_MEMBERSHIP_ATTRIBUTE_TAG, props, true)){	    
           // Membership is categorical; distance, added next, is continuous.
           OutputSpec spec = new OutputSpec( getNewName( PREDICT_MEMBERSHIP_COLUMN_NAME, v ),
                                             true,
    			                     XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
    			                     -1,
    			                     "",
    			                     "clusterMembership" );
    	   v.add(spec);
       }

       if(propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLUSTER_DISTANCE_TO_CENTER_ATTRIBUTE_TAG, props, true)){	    
           OutputSpec spec = new OutputSpec( getNewName( PREDICT_DISTANCE_COLUMN_NAME, v ),
                                             false,
    			                     XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
    			                     -1,
    			                     "",
    			                     "distanceToCenter" );
    	   v.add(spec);
       }
            
       return v;
    }
    
    /**
     * Copies feature columns with the independent role and other columns with the information
     * role, then adds one score column per component. Score columns default to on but need a model
     * whose XML has exactly one PrinComp element with a size attribute. Example: size=3 gives
     * Component1, Component2 and Component3, each with varName equal to its name and tag score.
     */
    public static Vector getDimensionReductionOutputSpecs(
            XTMetaData inMD,
            XTProps props,
            XMLTree model ) throws Exception
    {
        Vector v = new Vector();
        boolean copyVars = propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, FEATURE_VARIABLES_ATTRIBUTE_TAG, props);
        boolean copyOther = propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, OTHER_ATTRIBUTE_TAG, props);
        Vector vars = props.getSubProperties(FEATURE_VARIABLES_ATTRIBUTE_TAG);
         
        if(copyVars || copyOther) {
            Vector inputNames = inMD.getColumnNames();
            for(int i=0; i < inputNames.size(); i++)
            {
                String inputName = (String)inputNames.get(i);
                if(vars.contains(inputName))
                {
                    if(copyVars)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG));
                }
                else
                {
                    if(copyOther)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG));
                }
            }
        } 
        if (propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, SCORES_ATTRIBUTE_TAG, props, true) && model != null) {
           // one score column per principal component, as given by the "size" attribute
           Element xml = model.getXML();
           NodeList components = xml.getElementsByTagName("PrinComp");
           // Zero or several PrinComp elements add no score columns.
           if (components.getLength() == 1) {
              Node comp;
              comp = components.item(0);
              if (comp.hasAttributes()) {
                 NamedNodeMap attr = comp.getAttributes();
                 if (attr.getLength() > 0) {
                    Node size = attr.getNamedItem("size");
                    // size must be an integer string. Otherwise parseInt throws
                    // NumberFormatException, which propagates to the caller.
                    int n = Integer.parseInt(size.getNodeValue());
                    for (int i = 0; i < n; i++) {
                        String val = getNewName("Component" + Integer.toString(i+1), v);
                        v.add(new OutputSpec(val,
                                             false,
                                             XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
                                             -1,
                                             val,
                                             "score"));
                    }
                 }
              }
           }
        }

        return v;
    }


    /**
     * Wraps depVar, even when null, into a one-element list. A null name then gives depColumnNum
     * -1.
     */
    public static Vector getOutputSpecsForPredictor(
            XTMetaData inMD,
            XMLTree model,
            XTProps props,
            String depVar,
            Vector indepVars ) throws Exception
    {
        Vector depVars = new Vector();
        depVars.add( depVar );
        return getOutputSpecsForPredictor(inMD, model, props, depVars, indepVars);
    }
    
    /**
     * Model-aware specs. The generated columns depend on the model's output type, with the
     * modelAlgorithm property as fallback: probabilities for classification, fitted values for
     * regression, class and agreement for classification or naive Bayes, residuals for regression
     * or GLM, weights and eta for GLM, and risk for survival. Unlike getOutputSpecs, most of these
     * flags default to true when their properties are absent. depVars must be non-empty, since
     * element 0 is read.
     */
    public static Vector getOutputSpecsForPredictor(
            XTMetaData inMD,
            XMLTree model,
            XTProps props,
            Vector depVars,
            Vector indepVars ) throws Exception
    {
        Vector v = new Vector();
        boolean copyDep = propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, DEPENDENT_ATTRIBUTE_TAG, props);
        boolean copyIndep = propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, INDEPENDENT_ATTRIBUTE_TAG, props);
        boolean copyOther = propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, OTHER_ATTRIBUTE_TAG, props);

        String depVar = (String)depVars.get(0);
        
        // A null dependent name gives -1 without a lookup.
        int depColumnNum = depVar != null ? inMD.nameToOrdinal(depVar) : -1;
               
        if( copyDep || copyIndep || copyOther )
        {
            Vector/*<String>*/ inputNames = inMD.getColumnNames();
            for(int i=0; i<inputNames.size(); i++)
            {
                String inputName = (String)inputNames.get(i);
                if(depVars.contains(inputName))
                {
                    if(copyDep)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG));
                }
                else if(indepVars.contains(inputName))
                {
                    if(copyIndep)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG));
                }
                else
                {
                    if(copyOther)
                        v.add(OutputSpec.getCopyInputSpec(inMD, i, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG));
                }
            }
        }
        // The model's output type decides the columns; when it is empty, the algorithm property is
        // used in its place.
        String modelType = PredictNodeModel.getModelOutputType( model );
        boolean isGLM = PredictNodeModel.isGLM( model );
        if( modelType.length() == 0 )
        	modelType = props.getValue( MODEL_ALGORITHM_PROPERTY_TAG );

        // Probabilities default to on only when the model is a classification model.
        if( propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_PROBABILITY_ATTRIBUTE_TAG, props, modelType.equals(CLASSIFICATION_MODEL_OUTPUT_TYPE)) )
        {
            // Requesting probabilities for a non-categorical dependent variable throws. A
            // property-tree model always counts as categorical.
            if( model != null && !isCategoricalVariable( model, depVar ))
	           throw new Exception("Requested class probabilities but variable " + depVar 
                                                                  + " is not categorical");
            // Without a model no levels are known, so only the last-category branch can add a
            // column, with an empty level.
            Vector allLevs = model != null ? getVariableCategories( model, depVar ) : new Vector();
            // forLastCategory gives one PREDICT.prob column for the last level in case-insensitive
            // order.
            if( props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, PROBABILITY_FOR_ATTRIBUTE_TAG}).equals( FOR_LAST_CATEGORY_ATTRIBUTE_TAG ) )
            {
               String newColName = getNewName(PREDICT_PROB_COLUMN_NAME, v);
               String vName = allLevs.size() == 0 ? "" : (String)getSpecifiedOutputCategories( props, allLevs ).get(0);
               v.add(new OutputSpec( newColName, false, XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
                                     depColumnNum, vName, "probability" ) );                
            }
            else if(allLevs.size() > 0)
	   {
               // For forSpecifiedCategory this is one level, the named one; otherwise it is every
               // level, sorted ignoring case. Example: levels b, A, c give columns Pr(A), Pr(b)
               // and Pr(c).
               Vector levels = getSpecifiedOutputCategories( props, allLevs );
               int ncol = levels.size();
               for(int i = 0; i < ncol; i++)
               {
                  String newColName = PREDICT_PROB_COLUMN_NAME;
                  if( ncol != 1 || !props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, PROBABILITY_FOR_ATTRIBUTE_TAG}).equals( FOR_LAST_CATEGORY_ATTRIBUTE_TAG ) )
                  {
                     newColName = getNewName("Pr(" + ((String)levels.get(i)) + ")", v);
                  }
                  v.add(new OutputSpec(newColName, false, XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
                                       depColumnNum, (String)levels.get(i),
                                       "probability"));
               }
	   }                
        }// class probabilities
       
    	// Weights and eta are GLM-only and need the dependent column in the input.
    	if( isGLM ){
    		if(propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_WEIGHTS_ATTRIBUTE_TAG, props) &&
    				depColumnNum >= 0) { // only when the dependent column is in the input
    			v.add(new OutputSpec( getNewName( PREDICT_WEIGHTS_COLUMN_NAME, v ),
    					false,
    					XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
    					depColumnNum,
    					depVar,
    					"weight") );
    		}
    		// TODO: may we have eta without depColumnNum?
    		if(propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_ETA_ATTRIBUTE_TAG, props) &&
    				depColumnNum >= 0) // only when the dependent column is in the input
    		{
    			v.add(new OutputSpec( getNewName( PREDICT_ETA_COLUMN_NAME, v ),
    					false,
    					XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
    					depColumnNum,
    					depVar,
    					"eta") );
    		}
    	}
    	
    	// Fitted values are produced only for regression output.
    	if( modelType.equals(REGRESSION_MODEL_OUTPUT_TYPE) &&
    		    propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_FITTED_VALUES_ATTRIBUTE_TAG, props, true) ){
              v.add(new OutputSpec( getNewName( PREDICT_FIT_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "fitted.value") );
       }
       // A Naive Bayes algorithm name reaches this point as the model type, through the fallback
       // above, so it is accepted here and for agreement alongside classification.
       if( ( modelType.equals(CLASSIFICATION_MODEL_OUTPUT_TYPE) || modelType.equals(NAIVE_BAYES_MODEL_ALGORITHM) ) &&
           propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_CLASSIFICATION_ATTRIBUTE_TAG, props, true) ){
           // The predicted class column is categorical and tagged category.
           v.add(new OutputSpec( getNewName( PREDICT_CLASS_COLUMN_NAME, v ),
                                  true,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "category") );
       }
       if( ( modelType.equals(CLASSIFICATION_MODEL_OUTPUT_TYPE) || modelType.equals(NAIVE_BAYES_MODEL_ALGORITHM) ) &&
    	   propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_AGREEMENT_ATTRIBUTE_TAG, props, true) &&
           depColumnNum >= 0 ) // only when the dependent column is in the input
       {
           v.add(new OutputSpec( getNewName( PREDICT_AGREEMENT_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "agreement") );
       }

       // Residuals apply to regression or any GLM, and need the dependent column in the input to
       // compare against.
       if( ( modelType.equals(REGRESSION_MODEL_OUTPUT_TYPE) || isGLM ) &&
    		 propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_RESIDUALS_ATTRIBUTE_TAG, props, true) &&
             depColumnNum >= 0 ){
           v.add(new OutputSpec( getNewName( PREDICT_RESIDUALS_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "residual") );
       }
       
       // Risk and risk SE are produced as a pair, for survival models only.
       if( modelType.equals(SURVIVAL_MODEL_OUTPUT_TYPE) &&
    	   propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_RISK_ATTRIBUTE_TAG, props, true) ){
           v.add(new OutputSpec( getNewName( PREDICT_RISK_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "risk") );
           v.add(new OutputSpec( getNewName( PREDICT_RISK_SE_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "riskSE") );
       }

       // Survival handling matches getOutputSpecs and is not limited to survival model types.
       String val = props.getValue( new String[] {
           NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG}, NONE_ATTRIBUTE_TAG );
       val = props.getValue( new String[] {
           NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_TYPE_ATTRIBUTE_TAG}, val );
       if (!val.equals(NONE_ATTRIBUTE_TAG) ) {
            if (val.equals(COLUMN_ATTRIBUTE_TAG)) {
                val = props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG,
                                      SURVIVAL_TIME_COLUMN_ATTRIBUTE_TAG}, "");
                if (val.length() > 0) {
                   int n = v.size();
                   int i;
                   for (i = 0; i < n; i++) {
                       OutputSpec spec = (OutputSpec)v.get(i);
                       if (val.equals(spec.m_colName)) {
                           break;
                       }
                   }
                   // copy the time column if it is not already in the output
                   if (i >= n) {
                       // Information-role copy of the time column, with its type taken from the
                       // input.
                       OutputSpec spec =  new OutputSpec( getNewName( val, v ),
                                                          false,
                                                          XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                                          inMD.nameToOrdinal(val),
                                                          val,
                                                          "copy");
                       spec.m_inputVarType = inMD.getColumnType(val);
                       v.add(spec);
                   }
                }
            }
                
            v.add(new OutputSpec( getNewName( PREDICT_SURVIVAL_COLUMN_NAME, v ),
                                  false,
                                  XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                  depColumnNum,
                                  depVar,
                                  "survival") );
       }

       return v;
    }
    
    // Output column names are currently used unchanged.
    private static String getNewName( String name, Vector v ){
     return name;
    }
       
    //////////////////////////////////////////////////////////////////
    
    public static boolean anyOutputs(XTProps props)
    {  
        // True when any output flag under newColumns or copyInputColumns is explicitly true, or
        // when a survival mode other than none is set. Absent flags count as false here, unlike
        // the true defaults some spec builders apply, so an empty property set gives false.
        return(   propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_PROBABILITY_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_CLASSIFICATION_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_AGREEMENT_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_FITTED_VALUES_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, REGRESSION_RESIDUALS_ATTRIBUTE_TAG, props)
               || propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, INDEPENDENT_ATTRIBUTE_TAG, props)
               || propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, DEPENDENT_ATTRIBUTE_TAG, props)
               || propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, OTHER_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_RISK_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_RISK_SE_ATTRIBUTE_TAG,  props)
                || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, SCORES_ATTRIBUTE_TAG, props)
               || !props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_ATTRIBUTE_TAG}, NONE_ATTRIBUTE_TAG).equals(NONE_ATTRIBUTE_TAG)
               || !props.getValue(new String[] {NEW_COLUMNS_ATTRIBUTE_TAG, SURVIVAL_TYPE_ATTRIBUTE_TAG}, NONE_ATTRIBUTE_TAG).equals(NONE_ATTRIBUTE_TAG)
               || propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, FEATURE_VARIABLES_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLUSTER_MEMBERSHIP_ATTRIBUTE_TAG, props)
               || propIsTrue(NEW_COLUMNS_ATTRIBUTE_TAG, CLUSTER_DISTANCE_TO_CENTER_ATTRIBUTE_TAG, props)
               || propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, CLUSTER_COLUMNS_ATTRIBUTE_TAG, props)
               || propIsTrue(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, CLUSTER_OTHER_ATTRIBUTE_TAG, props));
    }

    /**
     * Absent properties count as false.
     */
    public static boolean propIsTrue(String group, String name, XTProps props)
    {
        return propIsTrue(group, name, props, false);
    }

    /**
     * Reads group/name and compares it to true ignoring case, so TRUE counts but yes or 1 do not.
     * defaultVal is turned into the string true or false, which makes an absent property yield
     * defaultVal.
     */
    public static boolean propIsTrue(
               String group, String name, XTProps props, boolean defaultVal) {
        String[] index = {group, name};
        String val = props.getValue(index, Boolean.toString(defaultVal));
        return val.equalsIgnoreCase("true");
    }

    /**
     * Output i of the proc is spec i, defined by its tag and m_varName, which for probabilities is
     * the level. Clearing first keeps only the current specs, and the order matches the metadata
     * built from the same list.
     */
    public static void defineOutputsFromSpecs(
               CNKProcPredict proc,
               Vector/*<OutputSpec>*/ v) {
       proc.clearOutputs();
       for( int outputColNum = 0; outputColNum < v.size(); outputColNum++ ){
           OutputSpec spec = (OutputSpec)v.get(outputColNum);
           proc.defineOutput( outputColNum, spec.m_glmTag, spec.m_varName );
       }
    }
  
       
    // Collects the variables with the given role, from the column roles property,
    // the model variable properties, or else the metadata.
    public static Vector getVarsWithRole(XTProps props, XTMetaData md, String roleType)
    {
       Vector v = new Vector();

       List /*<String>*/ roleVars = props.getSubProperties( "columnRoles" );
       // With no columnRoles, the model variable properties supply only independent and dependent
       // roles; other roles fall through to the metadata.
       if( roleVars.size() == 0 ){
          if( roleType.equals( XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG ))
               v = props.getSubProperties( MODEL_INDEPENDENT_VARIABLE_PROPERTY_TAG );
          else if( roleType.equals( XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG ) ){
            // An empty dependent name adds nothing, so the metadata fallback below can apply.
            String dVar = props.getValue( MODEL_DEPENDENT_VARIABLE_PROPERTY_TAG );
            if(  dVar.length() > 0 )
              v.add( dVar );
          }
       }else{
      	 // Each columnRoles sub-property is a variable name whose value is its role. Only exact
      	 // matches are kept, in property order.
      	 Iterator iter = roleVars.iterator();
      	 while( iter.hasNext() ){
      		String varName = (String)iter.next();
            String roleName =
                props.getValue( new String[] { "columnRoles", varName }  );
            if(( roleName != null ) && roleName.equals( roleType ))
               v.add( varName );
      	 }
       }
       // When nothing is found either way, the roles stored in md are used, in column order.
       // Example: no properties, and md marking column y as dependent, gives [y].
       if( v.size() == 0 ){
          Vector varNames = md.getColumnNames();
          Iterator iter = varNames.iterator();       
          while( iter.hasNext() ){
             String varName = (String)iter.next();
             String roleName = md.getColumnRole(varName);
             if( (roleName != null) && roleName.equals(roleType) )
                v.add( varName );
          }
       }
       return v;
    }

    /**
     * Returns the first DataField element in the model XML whose name attribute equals variable,
     * or null when none matches. Exceptions are printed and also give null.
     */
    public static Node getColumnInfoNode( XMLTree tree, String variable ){
       Node result = null;
       try{
          Element xml = tree.getXML();
          NodeList colInfo = xml.getElementsByTagName( ColumnDefinitions.DATA_FIELD_NODE_TAG );
   	      for( int i = 0; i < colInfo.getLength(); i++ ){
   	         Node coli = colInfo.item(i);
   	         if( coli.hasAttributes() ){
                NamedNodeMap attr = coli.getAttributes();
                if( attr.getLength() == 0 )
                   return result;
                // Every DataField with attributes must have a name attribute; otherwise the
                // resulting exception ends the search with null.
                Node vari = attr.getNamedItem( ColumnDefinitions.NAME_ATTRIBUTE_TAG );
                if( vari.getNodeValue().equals(variable) ){
                  result = coli;
                  return result;
                }
   	         }
   	      }
 	   }catch( Exception e ){
 	      e.printStackTrace();
 	   }
       return result;
    }
    
    /**
     * Property-tree models, used for naive Bayes, always count as categorical. For XML models the
     * type attribute of the variable's DataField decides. A missing variable or any exception
     * gives false.
     */
    public static boolean isCategoricalVariable(XMLTree tree, String variable){
    	boolean result = false;
        try{
          if( tree instanceof XTProps ){
        	  result = true;
          }else{
        	  Node col = getColumnInfoNode(tree, variable);
        	  if( col != null ){
        		  NamedNodeMap attr = col.getAttributes();
                  Node type = attr.getNamedItem( XTMetaData.TYPE_ATTRIBUTE_TAG );
                  result = type.getNodeValue().equals( XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG );
        	  }
          }
        }catch( Exception e ){
    	  e.printStackTrace();
        }
    	return result;
    }
    
    /**
     * Returns the levels of variable, throwing when none are found. A property-tree model gives
     * the dependent column's levels from its sub-properties, or another variable's levels from its
     * entry under counts. An XML model gives the value attributes of the Level children of the
     * variable's DataField.
     */
    public static Vector getVariableCategories( XMLTree tree, String variable ) throws Exception{
   	  Vector result = null;
   	  if( tree instanceof XTProps ){
   		 XTProps xtpTree = (XTProps)tree;
   		 if( xtpTree.getValue( NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG ).equals(variable) ){
      		result = xtpTree.getSubProperties( NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG );
      		// The NaN and total entries are dropped so only levels remain.
      		result.remove( "NaN" );
      		result.remove( "total" );
   		 }else{
   			// For other variables the levels come from the matching entry under counts; if several
   			// entries match, the last one wins.
   			Element element = xtpTree.findProperty("counts");
          	NodeList list = element.getChildNodes();
          	int n = list.getLength();
      		for( int i = 0; i < n; i++ ){
      			// Every child of counts, and of each matching entry, must be an element, as they
      			// are cast without checks.
      			Element ele = (Element)list.item(i);
      		    if( ele.getAttribute( XTProps.NAME_ATTRIBUTE_TAG ).equals(variable) ){
      		    	// This inner loop reads the names of the matching entry's children, which are
      		    	// its levels.
      		    	NodeList levList = ele.getChildNodes();
      		    	int n1 = levList.getLength();
      		    	result = new Vector();
      		    	for( int j = 0; j < n1; j++ )
      		    		result.add(((Element)levList.item(j)).getAttribute(XTProps.NAME_ATTRIBUTE_TAG));
      		    }
      	    }
   		 }
   	  }else{
   		  Node col = getColumnInfoNode(tree, variable);
   		  if( col != null ){
              NodeList levels = col.getChildNodes();
              int n = levels.getLength();
              result = new Vector();
              for( int i = 0; i < n; i++ ){
               	 Node level = levels.item(i);
               	 // Only Level elements with attributes count; other children, such as text, are
               	 // skipped.
               	 if( level.getNodeName().equals( ColumnDefinitions.LEVEL_NODE_TAG ) && level.hasAttributes() ){
                    NamedNodeMap attr = level.getAttributes();
                    Node value = attr.getNamedItem( ColumnDefinitions.VALUE_ATTRIBUTE_TAG );
                    result.add(value.getNodeValue());
                 }
              }
   		  }
   	  }
   	  if(( result== null ) || (result.size() == 0))
   		 throw new Exception( "Could not obtain the categories for varible " + variable );
   	  return result;
   }       
  
    /**
     * Picks the levels to output. When newColumns/probability is true, probabilityFor (default
     * forLastCategory) chooses; otherwise all levels are used. forSpecifiedCategory returns just
     * the named level, without checking it against levels, and falls back to the last level when
     * the name is empty. Otherwise levels are sorted ignoring case and, for forLastCategory, cut
     * to the last one. Example: b, A, c sorts to A, b, c, and the last is c.
     */
    public static Vector getSpecifiedOutputCategories( XTProps props, Vector levels ) throws Exception
    {
       String[] path = new String[] { NEW_COLUMNS_ATTRIBUTE_TAG, CLASSIFICATION_PROBABILITY_ATTRIBUTE_TAG };
       Vector ret = new Vector();
       String category = ALL_CATEGORIES_ATTRIBUTE_TAG;
       if( props.getBoolean( path, false )){
    	  path[1] = PROBABILITY_FOR_ATTRIBUTE_TAG;
    	  category = props.getValue( path, FOR_LAST_CATEGORY_ATTRIBUTE_TAG );
       }
       if( category.equals( FOR_SPECIFIED_CATEGORY_ATTRIBUTE_TAG )){
          path[1] = SPECIFIED_CATEGORY_ATTRIBUTE_TAG;
          String desired = props.getValue( path, "" );
          if( desired.length() != 0 ){
    	    ret.add( desired );
    	    return ret;
          }
          category = FOR_LAST_CATEGORY_ATTRIBUTE_TAG;
       }
       // insertion sort of the levels, ignoring case
       int n = levels.size();
       for( int i = 0; i < n; i++ ){
       	  String levi = (String)levels.get( i );
          int n1 = ret.size();
          int j;
          for( j = 0; j < n1; j++ ){
             // A new level goes before the first existing one that is not smaller ignoring case.
             // Of two levels equal ignoring case, the later one therefore comes first.
             if(((String)ret.get(j)).compareToIgnoreCase( levi  ) >= 0 ){
           	   ret.add( j , levi );
                break;
             }
          }
          if( j >= n1 )
              ret.add( levi );
       }
       // The last sorted level is moved to index 0 and the list cut to one element; levels must be
       // non-empty here.
       if( category.equals(FOR_LAST_CATEGORY_ATTRIBUTE_TAG)){
    	  ret.setElementAt( ret.get( ret.size()-1 ), 0 );
    	  ret.setSize( 1 );
       }
       return ret;
    }

    public static Vector getIndependentVars(XTProps props, XTMetaData md)
    {
        return getVarsWithRole(props, md, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
    }
    
    public static Vector getDependentVars( XTProps props, XTMetaData md )
    {
        return getVarsWithRole(props, md, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
    }
    
    public static String getFirstDependentVar( XTProps props, XTMetaData md )
    {
        return getFirstDependentVar(props, md, (String)null);
    }
    
    /**
     * Returns the first non-empty dependent variable whose column type in md equals type, or of
     * any type when type is null, and null when none qualifies. When a type is given, each
     * candidate must be a column of md.
     */
    public static String getFirstDependentVar( XTProps props, XTMetaData md, String type )
    {
       Vector v = getDependentVars( props, md );
       if(v == null) return null;
       int size = v.size();
       for(int i=0; i<size; i++)
       {
           String column = (String)v.get(i);
           if(column.length() > 0 && (type == null || md.getColumnType(column).equals(type)))
               return column;
       }
       return null;
    }

    
    /**
     * Checks the first dependent variable and all independent variables found by role.
     */
    public static boolean anyNAsInModelVariables(EngineNode node,
                                                 XTProps props,
                                                 XTMetaData md,
                                                 boolean printBadVariables)
    {
        String depVar = getFirstDependentVar( props, md );
        Vector indepVars = getIndependentVars( props, md );
        return anyNAsInModelVariables(node, depVar, indepVars, md, printBadVariables);
    }

    /**
     * Returns true if any model variable present in md has a positive missing count, printing one
     * error per such variable when asked. Variables absent from md are skipped. The loop does not
     * stop early, so every bad variable is reported.
     */
    public static boolean anyNAsInModelVariables(EngineNode node,
                                                 String depVar,
                                                 Vector indepVars,
                                                 XTMetaData md,
                                                 boolean printBadVariables)
    {
       // A copy is made so adding the dependent variable leaves the caller's list unchanged.
       Vector allVars = new Vector(indepVars);
       if( depVar != null )
          allVars.add( depVar );
       boolean anyNAVars = false;
       for(int i=0; i<allVars.size(); i++)
       {
           String mVar = (String)allVars.get(i);
           if (md.nameToOrdinal(mVar) >= 0) {
               long naCount = (long)md.getColumnMissingCount(mVar);
               if(naCount > 0)
               {
                  if(printBadVariables)
                     node.printlnError("bad model variable: "+
                                  mVar+
                                  " has "+
                                  naCount+
                                  " missing values");
                  anyNAVars = true;
               }
           }
       }
       return anyNAVars;
    }
}
