/*
 * Turns a fitted model into generated prediction code in an output directory. It first writes the
 * model's PMML data dictionary as InputDefinition.html, then picks a proc by the model's algorithm
 * name. Tree and naive Bayes models go through a Java transform whose predictor emits the code.
 * Cluster, glm, neural net, principal component and Cox regression models get a C-generating proc
 * that is given the source directory and the model text. Either way the proc is initialized and
 * run through the network manager.
 */
package com.dorvilix.miner;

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

import java.io.File;
import java.io.FileOutputStream;

public class GenerateCEngineNode extends EngineNode {

    /**
     * Declares that this node runs through the data-cache proc path and not through a CNK proc.
     */
    public boolean hasDataCacheProc() {
	return true;
    }

    public boolean hasCNKProc() {
	return false;
    }

    public boolean executeDataCacheProc() throws Exception {


	XTProps props = this.getNodeProperties();

	////////////////
	// Local vars //
	////////////////
	CNKProcPredict proc = null;

	// Create the output directory if it doesn't exist
	String distDir = getNetworkManager().getAbsolutePath(props.getValue("filePath"));
	File distDirFile = new File(distDir);
	if (!distDirFile.exists()) {
	    distDirFile.mkdirs();
	}

	// Get the model - fail if there is none
	XMLTree fittedModel = getModel();
	// Without a fitted model nothing can be generated, so the node fails here, after only the
	// output directory has been created.
	if (fittedModel == null) {
	    throw new RuntimeException("No model found.  Check for previous errors.");
	}
	String modelType  = PredictNodeModel.getModelAlgorithm(fittedModel);

	/* Convert the model to PMML and write its data dictionary as the input definition */
	XMLTree pmmlModel = XMLTree.readFromString(fittedModel.getHtmlString(XMLTree.IMML_TO_PMML_XSL_FILE));

	// The data dictionary is written as UTF-8 bytes before the model type is checked, so even an
	// unrecognized type leaves this file behind.
	FileOutputStream os = new FileOutputStream(distDir + "/InputDefinition.html");
	os.write(pmmlModel.getHtmlString(XMLTree.PMML_DATA_DICTIONARY_XSL_FILE).getBytes("UTF-8"));
	os.close();

	// Algorithm names are matched exactly and case-sensitively; any name not listed here or below
	// raises an exception.
	if (modelType.equals("cluster")) {
	    proc = new CNKProcKMeansPredict();
	} else if (modelType.equals("glm")) {
	    proc = new CNKProcGLMFit();
	} else if (modelType.equals("NNet")) {
	    proc = new CNKProcNNetPredict();
	} else if (modelType.equals("principleComponent")) {
	    proc = new CNKProcPrinCompPredict();
	} else if (modelType.equals("coxRegression")) {
	    proc = new CNKProcCoxRegPredict();
	} else {
		
	    CNKProcJavaTransform jProc = null;

	    if (modelType.equals("tree")) {
		jProc = new CNKProcJavaTransform();
		TreeCollection treeCollection = new TreeCollection(fittedModel, null, Integer.parseInt(this.getNodeID()), this.getNetworkManager().getWorksheetID());
		TreePredictor treePredictor = new TreePredictor(treeCollection);
		treePredictor.setGenerateCCode(distDir);
		jProc.setExecObject(treePredictor);
	    } else if (modelType.equals("naiveBayes")) {
		jProc = new CNKProcJavaTransform();
		XTMetaData modelMD =  PredictNodeModel.getFittedModelMetaData(fittedModel);
		NaiveBayesPredictor nbPredictor = new NaiveBayesPredictor(new XTProps(fittedModel), modelMD, this);
		nbPredictor.setGenerateCCode(distDir);
		jProc.setExecObject(nbPredictor);
	    } else {
		throw new RuntimeException("Unrecognized Model type.");
	    }

	    // Java-transform models return here and skip the C source directory check below.
	    jProc.init();
	    return getNetworkManager().executeCNKProc(this.getNodeID(), jProc);

	}

    // Prep that is only done for CNKProcs that generate C code.
    String codeSourceDir = MinerApp.getSprimeHome() + "/imcsrc";
    // The source directory must exist under the home directory; this check runs after
    // InputDefinition.html has already been written.
    if (!new File(codeSourceDir).isDirectory()) { throw new Exception("C code source directory " + codeSourceDir + " not found"); }
    proc.setCGenerationLocations(distDir, codeSourceDir);
    proc.setModel(fittedModel.writeToString());
    
    ////////////////////////////////////////////////////
    // Everything after this is common across models. //
    ////////////////////////////////////////////////////
    proc.init();
    boolean ok = getNetworkManager().executeCNKProc(this.getNodeID(), proc);
    return ok;
	
    }
}
