package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCallback;
import com.dorvilix.cnkjava.CNKProcNNet;
import com.dorvilix.cnkjava.CNKProcNNetPredict;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The neural network EngineNode class.
 *
 */
class RegressionNeuralNetworkEngineNode extends EngineNode implements CNKProcCallback {

    ////////////////////////////////////////////////////////////////////////////
    //                 Constants
    ////////////////////////////////////////////////////////////////////////////
    
    public static final String ACCURACY_ATTRIBUTE_TAG = "attribute";
    public static final String EPOCHS_ATTRIBUTE_TAG = "epochs";
    public static final String LEARNING_RATE_ATTRIBUTE_TAG = "learningRate";
    public static final String MOMENTUM_ATTRIBUTE_TAG = "momentum";
    public static final String WEIGHT_DECAY_ATTRIBUTE_TAG = "weightDecay";
    public static final String NUMBER_HIDDEN_LAYERS_ATTRIBUTE_TAG = "hiddenLayers";
    public static final String TRAINING_METHOD_ATTRIBUTE_TAG = "trainingMethod";

    // hidden layers  
    public static final String NUMBER_NODES_HIDDEN_LAYER_ATTRIBUTE_TAG = "numNodesHiddenLayer";

  
    // Values of the training method property
    public static final String ONLINE_METHOD_ATTRIBUTE_TAG  = "online";
    public static final String ONLINE_FAST_METHOD_ATTRIBUTE_TAG  = "onlineFast";
    public static final String BATCH_METHOD_ATTRIBUTE_TAG = "batch";
    public static final String BATCH_FAST_METHOD_ATTRIBUTE_TAG = "batchFast";
    public static final String RPROP_METHOD_ATTRIBUTE_TAG = "rprop";
    public static final String QUICK_PROP_METHOD_ATTRIBUTE_TAG = "quickProp";
    public static final String DELTA_BAR_DELTA_METHOD_ATTRIBUTE_TAG = "deltaBarDelta";    
    public static final String CONJUGATE_GRADIENT_METHOD_ATTRIBUTE_TAG = "conjugateGradient";
    public static final String VMETRIC_METHOD_ATTRIBUTE_TAG = "vmetric";        
    public static final String POWELL_METHOD_ATTRIBUTE_TAG = "powell";    
    public static final String EVOLUTIONARY_METHOD_ATTRIBUTE_TAG = "evolutionary";

    // set to whether progress dialog should be shown  
    public static final String SHOW_EXEC_VIEWER_ATTRIBUTE_TAG = "showExecViewer";
    
    // actual value is an integer percent 
    public static final String VALIDATION_PERCENT_ATTRIBUTE_TAG = "validationPercent";

    // if no model exists from a previous run, this is ignored
    public static final String INIT_WITH_PREV_WEIGHTS_ATTRIBUTE_TAG = "initWithPrevWeights";

    // File to initialize the weights from when initWithPrevWeights is set;
    // if empty, the model file of the previous run is used
    public static final String INIT_WEIGHTS_FROM_FILE_TAG = "initWithWeightsFromFile";

    public static final String FINAL_MODEL_OPTION_TAG = "finalModelOption";
    public static final int NNET_FINAL_MODEL_BEST = 1;
    public static final int NNET_FINAL_MODEL_LAST = 2;
    
    ////////////////////////////////////////////////////////////////////////////
    //                 Member vars
    ////////////////////////////////////////////////////////////////////////////

    private Vector mseTrainVector = null;
    private Vector mseValidateVector = null;
    private Vector epochVector = null;
    private int m_lastEpoch = 0;

    /**
     * Constructor.
     */
    public RegressionNeuralNetworkEngineNode() {
    }
    
        /**
    * Used to determine if the EngineNode has a CNKProc.
    *
    * @return	false
    */
    public boolean hasCNKProc() { return false; }

    /*
    * Used to determine if the EngineNode has a DataCacheProc.
    *
    * @return	true
    */
    public boolean hasDataCacheProc() { return true; }


    private String m_modelString = null;
    public void procExtractResults(CNKProc proc) throws Exception 
    {
	// extract model string for later prediction in output step
	if (proc instanceof CNKProcNNet) 
	{
	    // The model string is kept until the prediction step of executeDataCacheProc, which clears
	    // it afterwards; a non-null value is what that step checks to decide that training
	    // produced a model.
	    m_modelString = ((CNKProcNNet)proc).getModel();	
                
        // Merge the errorWeight portion with the model
        XMLTree fitted = XMLTree.readFromString(m_modelString);
        // The error-weight cache is filled by createCacheFile when the search completes without
        // the execution viewer; otherwise it may still hold a previous run's tree or be null.
        XMLTree errorW = getNodeCache("NNerrorWeightCache");
        
        // Remove previous NNerrorWeightCache in fitted file.        
        Element el = (Element) fitted.getXML().getElementsByTagName("NeuralNetwork").item(0);
        // getElementsByTagName returns a live list, so removing while stepping forward by index
        // shifts later items down and can skip every second match.
        NodeList delNodes = el.getElementsByTagName("ErrorWeights");
        for (int i=0; i<delNodes.getLength(); i++) {
            el.removeChild(delNodes.item(i));
        }
        
        // now add the new one
        Element erWt = fitted.getDocument().createElement("ErrorWeights");
        // An error-weight cache equal to an empty XMLTree counts as no data, so an empty
        // ErrorWeights element is still appended to keep the model's layout the same.
        if (errorW != null && !(new XMLTree()).toString().equals(errorW.toString())) {
            Node n = fitted.getDocument().importNode(errorW.getXML(),true);
            erWt.appendChild(n);
        }

        el.appendChild(erWt);
        // The merged tree replaces the "model" node cache, while m_modelString stays the model
        // exactly as the proc returned it, without the merged error weights.
        setNodeCache("model", fitted);            
	}
    }

    /**
     * Get the dependent variable
     *
     * @return	name of the first continuous dependent variable
     */
    public String getDepVar(XTProps props, XTMetaData md) {
        return PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
    }
    
    /**
     * Used to determine if there is a regression or classification model.
     *
     * @return	<code>true</code>
     */
    protected boolean getIsTypeRegression() {
        return true;
    }
    
    /**
     * Get the OutputSpecs
     *
     * @return	Vector of PredictEngineNode.OutputSpec objects
     */
    public Vector getOutputSpecs() 
    {	
	XTProps props = getNodeProperties();
	XTMetaData md = getInputMetaData(0);
	String depVar = getDepVar(props, md);
	Vector indepVars = PredictEngineNode.getIndependentVars(props, md);
	Vector outputSpecs = PredictEngineNode.getOutputSpecs(md, props, depVar, indepVars);
	return outputSpecs;
    }

    /**
     * Generates a data dictionary as a string.
     * 
     * @return  The data dictionary as a string.
     * @throws Exception  If an error occurs.
     */
    public String getDataDictionaryAsString() throws Exception {
	XTProps props = getNodeProperties();
	XTMetaData md = getInputMetaData(0);
	Vector varNames = PredictEngineNode.getIndependentVars(props, md);
	String depCol = getDepVar(props, md);

	// allNames is the same Vector as varNames, so adding the dependent column also adds it to
	// varNames; the loop below therefore marks it independent first, and the dependent role is set
	// after the loop so that it wins.
	Vector allNames = varNames;
	allNames.add(depCol);

	XTMetaData mdModel = md.selectiveClone(allNames);
	for (int i = 0; i < varNames.size(); i++) {
	    mdModel.setDataFieldRole((String) varNames.get(i), "independent");
	}
	mdModel.setDataFieldRole(depCol, "dependent");

	return mdModel.writeToString();
    }
    
    /**
     * Creates model and predicts values for training data.
     * During model creation, updates the execution viewer (if showExecViewer==true).
     *
     * @return	true, if model created and prediction succeeded.
     * @throws	Exception If an error occurs.
     */
    public boolean executeDataCacheProc() throws Exception {
	XTProps props = getNodeProperties();
	XTMetaData md = getInputMetaData(0);
	String depVar = getDepVar(props, md);
	Vector indepVars = PredictEngineNode.getIndependentVars(props, md);
	
	if (indepVars.size() <= 0) {
	    throw new Exception("can't create neural network: no independent variable(s)");
	}
	
	if (depVar == null) {
	    throw new Exception("can't create neural network: no dependent variable");
	}
        
	boolean ok = true;
		
	String origText = (String)EngineMessageHandler.sendMessageToApp("getStatusText",new Object[]{});


	String statusText = origText + ": Building model...";
	EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{statusText});
	
        CNKProcNNet nnetProc = new CNKProcNNet();        
        
	if (props.getBoolean(INIT_WITH_PREV_WEIGHTS_ATTRIBUTE_TAG, false)) {

            String modelFile = props.getValue(INIT_WEIGHTS_FROM_FILE_TAG, "");
            // An empty file property falls back to the previous run's model file; when neither
            // exists the weights cannot be reused and a fresh model is built from the data
            // dictionary, as if the option were off.
            if (modelFile.length() == 0) {
                modelFile = getModelFileName();
            }
            if (modelFile != null && modelFile.length() > 0) {
	          nnetProc.setConfigData(modelFile);
            } else {
                nnetProc.setModel(getDataDictionaryAsString());            
            }

	} else {	      
	    nnetProc.setModel(getDataDictionaryAsString());
        }
	
	nnetProc.setOptParameters(
	  props.getInt(EPOCHS_ATTRIBUTE_TAG, Integer.parseInt("50")),
	  props.getDouble(ACCURACY_ATTRIBUTE_TAG, Double.parseDouble("0.00001")),
	  props.getInt(NUMBER_HIDDEN_LAYERS_ATTRIBUTE_TAG, Integer.parseInt("1")),
	  props.getInt(NUMBER_NODES_HIDDEN_LAYER_ATTRIBUTE_TAG, Integer.parseInt("10")),
	  props.getValue(TRAINING_METHOD_ATTRIBUTE_TAG, BATCH_METHOD_ATTRIBUTE_TAG), // training method
	  props.getDouble(LEARNING_RATE_ATTRIBUTE_TAG, Double.parseDouble("0.001")),
	  props.getDouble(MOMENTUM_ATTRIBUTE_TAG, Double.parseDouble("0.0")),
	  props.getDouble(WEIGHT_DECAY_ATTRIBUTE_TAG, Double.parseDouble("1.0")),
          props.getInt(FINAL_MODEL_OPTION_TAG, NNET_FINAL_MODEL_BEST));

	nnetProc.setValidationPercent(props.getInt(VALIDATION_PERCENT_ATTRIBUTE_TAG, Integer.parseInt("10")));
                                
        // Only the low 16 bits of the engine's random seed go to the network; for example a seed
        // of 0x12345 becomes 0x2345 (9029), so seeds differing only above bit 15 give the same
        // training run.
        int  seed = (int)(getRandomSeed() & 0x0000FFFF);        
	nnetProc.setSeed(seed);

	boolean showExecViewer = props.getBoolean(SHOW_EXEC_VIEWER_ATTRIBUTE_TAG, true);
	// The execution viewer is never shown in non-interactive runs or on Solaris, whatever the
	// property says; doCallback repeats this same test and must stay in step with it.
	if (!MinerApp.isInteractive() || MinerApp.isSolarisOS())
	{
	    showExecViewer = false;
	}
		
        if (showExecViewer) {

        String classname = "com.dorvilix.miner.NeuralNetworkExecViewer";
        createExecViewer(classname);

        // set is regression -- true    
        Boolean isRegression = new Boolean(getIsTypeRegression());
        sendMessageToExecViewer("setIsRegression",new Object[]{isRegression});

            // send Hashtable
            Hashtable nodeData = new Hashtable();
            nodeData.put(NeuralNetworkExecViewer.XTPROPS_TAG, getNodeProperties());
            nodeData.put(NeuralNetworkExecViewer.METADATA_TAG, getInputMetaData(0));
            sendMessageToExecViewer("setNeuralNetProps",new Object[]{nodeData});	


        }


	// Reset so the first epoch reported by the callback during this run is always forwarded to the
	// viewer.
	m_lastEpoch = 0;
	nnetProc.setCallback(this);
        // turn on notifications for useable error weights
        nnetProc.setProgressNotification(5);
	
	printlnVerbose("neural network: creating model");
	ok = getNetworkManager().executeCNKProc(getNodeID(), nnetProc);
	// The callback is detached as soon as the proc finishes so that no further progress calls
	// reach this node.
	nnetProc.setCallback(null);
        
	
	if (showExecViewer) {

            // another message for loading parent model node with weights
            sendMessageToExecViewer("loadFinalWeights",new Object[]{m_modelString});
        
            // This call has to be after the loadFinalWeights is called.
	    closeExecViewer();

	} 
	
	procDelete(nnetProc);
	
	if (ok && m_modelString != null) 
	{
	    Vector outputSpecs = getOutputSpecs();         	     
            // isConflictingIO is called for its side effects; its return value is not used here.
            PredictEngineNode.isConflictingIO(outputSpecs, this);

            // With no outputs requested, the run still counts as a success but no prediction proc
            // is created.
            if (outputSpecs.size() < 1){
                return ok;
            }
	    statusText = origText + ": Predicting...";
	    EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{statusText});

	    printlnVerbose("neural network: creating CNKProcNNetPredict");
	    CNKProcNNetPredict predictProc = new CNKProcNNetPredict();
	    printlnVerbose("neural network: CNKProcNNetPredict.setModel");
	    predictProc.setModel(m_modelString);
	    PredictEngineNode.defineOutputsFromSpecs(predictProc, outputSpecs);
	    printlnVerbose("neural network: predicting from training data.");
	    ok = getNetworkManager().executeCNKProc(getNodeID(), predictProc);
	    procDelete(predictProc);
	    // Cleared so that a later run cannot reuse this model string; it also means a second call
	    // to procExtractResults is required before any new prediction.
	    m_modelString = null;
	    // set the command line statusText back to what it originally was
	    EngineMessageHandler.sendMessageToApp("setStatusText",new Object[]{origText});
	    return ok;
	}
	// Reached when training failed or no model string was extracted; the status text is left
	// showing "Building model...".
	return false;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //                 XTMETADATA -- PostRun
    ////////////////////////////////////////////////////////////////////////////    

    /*
     * Calculates the OutputMetaData.
     *
     * @param output index	The index of the Model (must be 0).
     * @return	the XTMetaData
     */
    public XTMetaData calculateOutputMetaData(int outputNum) {
	if (outputNum == 0) return PredictEngineNode.calculateOutputMetaDataFromOutputSpecs(getOutputSpecs());
	else return null;
    }
	
    /**
     * createWeightErrorCacheFile
     *
     * Puts the WeightErrorCache in the node cache. It is merged into
     * the fitted model when the results are extracted.
     *
     * @param  tree  the error/weight data as an XMLTree
     *
     */
    public void createWeightErrorCacheFile( XMLTree tree ) {
        setNodeCache("NNerrorWeightCache", tree);
    }
    
    
    public Object getWeightErrorCacheFile() {
        return getNodeCache("NNerrorWeightCache");
    }
    
    /**
     * doCallback
     *
     * This is the callback for the proc while running in the network.
     * This sets the values of the parms either interactively or on the command line.
     * This also looks for input from the user in the Execution Viewer.
     *
     * @param  proc  The CNKProcNNet proc the is current running
     */
    public void doCallback(CNKProc proc) {

        if (proc == null ||(!(proc instanceof CNKProcNNet)))
            return;

        CNKProcNNet nnetProc = (CNKProcNNet)proc;

        XTProps oldProps = null;
        boolean showExecViewer = getNodeProperties().getBoolean(SHOW_EXEC_VIEWER_ATTRIBUTE_TAG, true);
        if (!MinerApp.isInteractive() || MinerApp.isSolarisOS()) {
            showExecViewer = false;
        }
        if (!showExecViewer) {
            // Without the viewer, per-epoch errors build up here as strings until the search
            // completes, then they are written to the node cache as one block.
            if (mseTrainVector==null)     mseTrainVector    = new Vector();
            if (mseValidateVector==null)  mseValidateVector = new Vector();
            if (epochVector==null)        epochVector       = new Vector();

            mseTrainVector.add(Double.toString(nnetProc.getEpochDev()));
            mseValidateVector.add(Double.toString(nnetProc.getEpochValidateDev()));
            epochVector.add(Integer.toString(nnetProc.getEpoch()));
        }
        // get the cache file info after all is done
        if (nnetProc.isSearchComplete() && !showExecViewer) {
            // The three vectors are created together and filled in step, so epochs, training and
            // validation entries share indexes when the cache file is written.
            createCacheFile(epochVector, mseTrainVector, mseValidateVector, null);

            epochVector.removeAllElements();
            mseTrainVector.removeAllElements();
            mseValidateVector.removeAllElements();
 
            // null them out
            epochVector = null;
            mseTrainVector = null;
            mseValidateVector = null;
        }
        if (!showExecViewer)
            return;

        // Checking if there is a new epoch / test training error values to send to ExecViewer
        // now check the results
        // collect information on the current results

        // first  the epoch
        int curEpoch = nnetProc.getEpoch();
        // Only strictly newer epochs are forwarded, so several callbacks within one epoch send the
        // viewer a single data row.
        if (curEpoch > m_lastEpoch) {
            m_lastEpoch = curEpoch;

            Hashtable data = new Hashtable();
            data.put(NeuralNetworkExecViewer.EPOCH_TAG, Integer.toString(curEpoch));
            data.put(NeuralNetworkExecViewer.DEV_TAG, Double.toString(nnetProc.getEpochDev()));
            data.put(NeuralNetworkExecViewer.VALIDATEDEV_TAG, Double.toString(nnetProc.getEpochValidateDev()));
            data.put(NeuralNetworkExecViewer.BEST_WEIGHTS_EPOCH_NUM_TAG, Integer.toString(nnetProc.getEpochNumberOfBestWeights()));
            data.put(NeuralNetworkExecViewer.SEARCH_COMPLETE_TAG, nnetProc.isSearchComplete());
           
            // Need another call, to get the result (current weights) 
            Object obj = sendMessageToExecViewer("isWeightsRequested",null);
            if (obj != null && (obj instanceof Boolean)) {
                boolean weightsRequested = ((Boolean)obj).booleanValue();
                if (weightsRequested)
                    data.put(NeuralNetworkExecViewer.CURRENT_WEIGHTS_TAG, nnetProc.getCurrentWeights());                            
            }            
            
            sendMessageToExecViewer("appendData",new Object[]{data});            
            data = null;
        }            
        
        // check whether the user asked to stop
        Object obj = sendMessageToExecViewer("isUserStopRequested",null);
        if (obj != null && (obj instanceof Boolean)) {
            boolean userStopRequested = ((Boolean)obj).booleanValue();
            if (userStopRequested){           		
	
                // clear old check box 
                sendMessageToExecViewer("updateLabels",null);
                              
		boolean userFailRequested = false;
		oldProps = getNodeProperties();
                // Defaults to the configured final-model option; a "fail" request keeps this
                // value, and an empty file name is passed along with it.
                int opt = oldProps.getInt(FINAL_MODEL_OPTION_TAG, NNET_FINAL_MODEL_BEST);
		String val = "";
		
		obj = sendMessageToExecViewer("isUserFailRequested",null);
		if (obj != null && (obj instanceof Boolean)) {
		    userFailRequested = ((Boolean)obj).booleanValue();
		    if (userFailRequested)
		        nnetProc.setError("User stopped network");
		}
		
		if (!userFailRequested) {
		    obj = sendMessageToExecViewer("getTerminateOption",null);		
		    if (obj != null && (obj instanceof Integer)) {
			opt = ((Integer)obj).intValue();
			
			// option 3 finishes with weights retrieved from a file
			if (opt == 3) {
			    obj = sendMessageToExecViewer("getRetrieveWeightsFile",null);
			    if (obj != null && (obj instanceof String))
				val = (String)obj;
			    else 
				opt = NNET_FINAL_MODEL_BEST;
			}
		    }
		}
		nnetProc.setUserStop(opt, val);
		return;
            }
	}
        
        // check whether the user asked to pause
        obj = sendMessageToExecViewer("isUserPauseRequested",null);        
        boolean userPauseRequested = false;
        if (obj != null && (obj instanceof Boolean)) {
            userPauseRequested = ((Boolean)obj).booleanValue();
            if (userPauseRequested){          
                // get old props so the current values of the parms on the NNet Overview
                 // can be compared to the current values and slight changes made on the fly.
                 try {
                      // The copy taken before pausing is what lets the code after the pause tell
                      // which properties the user changed while training was paused.
                      oldProps = new XTProps(getNodeProperties());
                 } catch (Exception ex) {} 
                 
                // clear old check box                                  
                sendMessageToExecViewer("updateLabels",null);
                // now pause
	        execPause();
            }
        } 
        // Every step below runs only after a pause, since the viewer is used to change settings
        // only while training is stopped.
        if (!userPauseRequested) 
            return;
        
        // The pause has ended.
        // Look for the part of the GUI that has notified CNKProcNNet that there are
        // responses for the user's choices.  

        // set the variables in the proc - depending on their values
        
        // Save the model
        obj = sendMessageToExecViewer("getSaveWeightsFile",null);
        if (obj != null && (obj instanceof String)) {
            String file = (String)obj;
            nnetProc.getCurrentConfig(file);
        }
        // get best weights
        obj = sendMessageToExecViewer("getSaveBestWeightsFile",null);
        if (obj != null && (obj instanceof String)) {
            String file = (String)obj;
            nnetProc.getConfigWithBestWeights(file);
        }
        // send the weights back to the proc - from a file
        obj = sendMessageToExecViewer("getRetrieveWeightsFile",null);
        if (obj != null && (obj instanceof String)) {
            String file = (String)obj;
            nnetProc.setConfigData(file);
        }
 
        // now check the parms - if they are different then old values change them
        if (oldProps != null) {
            
            XTProps newProps = getNodeProperties();

                // epochs
            int n = newProps.getInt(EPOCHS_ATTRIBUTE_TAG, 0);
            // A zero or missing value, or one equal to the pre-pause value, leaves the running
            // proc untouched; each parameter below follows the same rule.
            if (n>0 && n!=oldProps.getInt(EPOCHS_ATTRIBUTE_TAG, 0))
                nnetProc.setMaxEpochs(n);

                // accuracy
            double d = newProps.getDouble(ACCURACY_ATTRIBUTE_TAG, -1.0);
            if (d >= 0.0 && d!= oldProps.getDouble(ACCURACY_ATTRIBUTE_TAG, -1.0))
                nnetProc.setConvergenceTol(d);

                // training method
            String s = newProps.getValue(TRAINING_METHOD_ATTRIBUTE_TAG, "");
            if (s.length()>0 && !s.equals(oldProps.getValue(TRAINING_METHOD_ATTRIBUTE_TAG, "")))
                nnetProc.setTrainingMethod(s);

                // learning rate
            d = newProps.getDouble(LEARNING_RATE_ATTRIBUTE_TAG, 0.0);
            // Learning rate and weight decay must lie in (0, 1] and momentum in [0, 1]; values
            // outside these ranges are ignored instead of being passed to the proc.
            if (d > 0.0 && d <= 1.0 && d != oldProps.getDouble(LEARNING_RATE_ATTRIBUTE_TAG, 0.0)) {
                nnetProc.setLearningRate(d);
            }
    
                // momentum
            d = newProps.getDouble(MOMENTUM_ATTRIBUTE_TAG, -1.0);
            if (d >= 0.0 && d <= 1.0 && d != oldProps.getDouble(MOMENTUM_ATTRIBUTE_TAG, -1.0))
                nnetProc.setMomentum(d);     
            
                // weight decay 
            d = newProps.getDouble(WEIGHT_DECAY_ATTRIBUTE_TAG, 0.0);
            if (d > 0.0 && d <= 1.0 && d != oldProps.getDouble(WEIGHT_DECAY_ATTRIBUTE_TAG, 0.0))
                nnetProc.setWeightDecay(d);     

            // find out if the user requested that the weights be jittered

            obj = sendMessageToExecViewer("isJitterbWeightsRequested",null);                
            if (obj != null && (obj instanceof Boolean)) {
                boolean jitterRequested = ((Boolean)obj).booleanValue();
                if (jitterRequested)
                    nnetProc.setJitterWeights(75);
                   
            }
        
        }
    }
   
    
    /**
     * createCacheFile
     *
     * creates the cache file (which is really an XML snippet)
     *
     * @param  epochs  Vector of the epoch numbers (Strings)
     * @param  trainingSet  Vector of the error for the training set (Strings)
     * @param  testSet  Vector of the error for the validation (test) set (Strings)
     * @param  saveArrows  Vector of the current weights (Doubles), may be null
     */
     public void createCacheFile(Vector epochs, Vector trainingSet, Vector testSet, 
                                   Vector saveArrows ) {

         // Each epoch becomes a sub-property whose value holds the training and validation errors
         // separated by a space, e.g. epoch "3" with errors 0.2 and 0.25 gives value="0.2 0.25".
         String errorString = "<Property name=\"ErrorValues\">";;

         // Assumes trainingSet and testSet are at least as long as epochs; a shorter vector throws
         // ArrayIndexOutOfBoundsException.
         for (int j=0; j<epochs.size(); j++) {              
              errorString +=  "<Property name=\""+ (String)epochs.elementAt(j) + 
                  "\" value=\""+ (String)trainingSet.elementAt(j) + " " + (String)testSet.elementAt(j)+ "\"/>\n";
         }
         errorString += "</Property>";

         String arrowString = "";
         // Arrow values are written only when weights are supplied; doCallback always passes null,
         // so only ErrorValues is produced from that path.
         if (saveArrows != null) { 
             arrowString = "<Property name=\"ArrowValues\" value=\"";
             for (int j=0; j<saveArrows.size(); j++) {
                  arrowString += Double.toString(((Double)saveArrows.elementAt(j)).doubleValue());
                  arrowString += " ";
             }
              
             arrowString += "\"/>\n"; 
         }
         String finalString = "<XTProps>\n" +
                               arrowString +
                               "\n" +
                                errorString +
                                "\n" +
                                "</XTProps>\n";
        
         createWeightErrorCacheFile(XMLTree.readFromString(finalString)); 
                      
     }
    
}
