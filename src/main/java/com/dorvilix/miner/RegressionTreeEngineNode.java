/*
 * Builds a regression tree from the node's first input with a native tree procedure and scores the
 * same input with it. It follows the same steps as the rpart node but reads fewer tuning
 * properties. executeDataCacheProc calls executeTreeProc, which checks that the dependent column
 * is continuous, picks a workspace temp XML file for the model and runs the procedure.
 * procExtractResults parses that file into the "model" node cache and sets m_xmlFileOK, and
 * procDelete removes the file and releases the procedure. The cached tree then drives a
 * TreePredictor run as a Java transform, and getOutputSpecs fixes both the predicted columns and
 * the output metadata.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcTree;
import com.dorvilix.miner.tree.model.TreeCollection;
import com.dorvilix.miner.tree.model.TreePredictor;

import java.io.File;
import java.util.Vector;

/**
 * Tree model engine
 * 
 */
public class RegressionTreeEngineNode extends EngineNode
    {

    public boolean hasCNKProc() { return false; }

    public boolean hasDataCacheProc() { return true; }

    /**
     * Temp XML path chosen on each run in executeTreeProc. It is null before the first run, so
     * extraction and deletion do nothing with files.
     */
    private String m_xmlFileName = null;
    /**
     * True only after this run's XML has been parsed. executeTreeProc resets it before executing
     * and requires it afterwards.
     */
    private boolean m_xmlFileOK = false;
    
    public void procExtractResults(CNKProc proc)
        {
        // Only tree procedures produce the model file, so other procedures leave the cache alone.
        if (proc instanceof CNKProcTree)
            {
            if (m_xmlFileName == null) return;

            // first, clear any cached model (especially from an proc results that were deleted)
            // - but only the model (assume input data meta data is unchanged)
            setNodeCache("model", null);

            File fil = new File(m_xmlFileName);
            if (!fil.exists())
                {
                printlnDebug("tree xml file " + m_xmlFileName + " doesn't exist");
                return;
                }
            long totalBytes = fil.length();
            printlnInformation("reading tree model xml file " + m_xmlFileName
                + " (" + totalBytes + " bytes)");
            XMLTree xt = null;
            try {
                xt = XMLTree.readFromFile(m_xmlFileName);
                m_xmlFileOK = true;
                }
            catch(Exception ex)
                {
                ex.printStackTrace();
                this.printlnError("error reading tree model xml file "
                    + m_xmlFileName + ": " + ex);
                }
            // After a parse failure xt is null, so the cache stays empty and m_xmlFileOK stays
            // false.
            setNodeCache("model", xt);
            }
        }
    
    /**
     * Deletes a tree procedure's XML file, ignoring the result, and calls destroyCNKObj on any
     * non-null procedure. It runs straight after each execution, so the model must already be
     * cached by then.
     */
    public void procDelete(CNKProc proc)
        {
        if (proc instanceof CNKProcTree && m_xmlFileName != null)
            {
            File fl = new File(m_xmlFileName);
            if (fl.exists())
                {
                printlnDebug("deleting tree model xml file " + m_xmlFileName);
                fl.delete(); // currently, ignore success or failure
                }
            else
                {
                printlnDebug("deleting tree model xml file " + m_xmlFileName
                    + " (non-existant)");
                }
            }
        if (proc != null) proc.destroyCNKObj();
        }

    /**
     * Output columns come from input 0's dependent and independent columns and the node
     * properties. Prediction and calculateOutputMetaData share this method.
     */
    public Vector getOutputSpecs()
        {
        XTProps props = getNodeProperties();
        XTMetaData md = getInputMetaData(0);
        String depVar = getDepVar(props, md);
        Vector indepVars = PredictEngineNode.getIndependentVars(props, md);
        Vector outputSpecs = PredictEngineNode.getOutputSpecs(md, props,
            depVar, indepVars);
        return outputSpecs;
        }

    
// DataCacheProc support

    public boolean isDataCacheProcOutputMetaDataComplete(int outputNum) { return true; }
    /**
     * Passing false means the dependent column must be continuous.
     */
    public boolean executeDataCacheProc() throws Exception
        {
        return executeTreeProc(false);
        }
    
    /**
     * Serializes input 0's metadata cut down to the independent, dependent and optional weights
     * columns, with roles set for the native procedure.
     */
    public String getDataDictionaryAsString() throws Exception
        {
        XTProps props = getNodeProperties();
        XTMetaData md = getInputMetaData(0); // original x/y data

        // limit to independent variables and weighted variable
        Vector varNames = PredictEngineNode.getIndependentVars(props, md);
        String depCol = getDepVar(props, md);
        Vector allNames = varNames;
        allNames.add(depCol);
        String weights = props.getValue("weightedColumn");
        // The weights column is used only if the property is non-empty and its first character is
        // not a space.
        if (weights.length() > 0 && weights.charAt(0) != ' ')
            {
            allNames.add(weights);
            }
        XTMetaData mdModel = md.selectiveClone(allNames);

        // now mdModel has a subset of the full data,
        // but still needs correct roles to differentiate depVar from independent vars from weight column
        for (int i = 0; i < varNames.size(); i++)
            {
            mdModel.setDataFieldRole((String)varNames.get(i), "independent");
            }
        // Done after the loop so the dependent role is the last one set on that column.
        mdModel.setDataFieldRole(depCol, "dependent");
        if (weights.length() > 0 && weights.charAt(0) != ' ')
            {
            mdModel.setDataFieldRole(weights, "weights");
            }
        return mdModel.writeToString();
        }
    
    protected String getDepVar(XTProps props, XTMetaData md)
        {
        return PredictEngineNode.getFirstDependentVar(props, md,
            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
        }

    /**
     * Returns false if the build, the XML parse, the cache lookup or the prediction fails, and
     * returns true early when no outputs are requested. Throws if there is no dependent column or
     * its type does not match doClassification.
     */
    public boolean executeTreeProc(boolean doClassification) throws Exception
        {
        boolean ok = true;
        XTProps props = getNodeProperties();
        XTMetaData md = getInputMetaData(0);

        // verify the dependent variable and its type
        String depVar = getDepVar(props, md);
        if (depVar == null)
            throw new Exception("can't create tree: no dependent variable");
        String depVarType = getInputMetaData(0).getColumnType(depVar);
        if (doClassification && !XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG.equals(depVarType))
            throw new Exception("can't create classification tree: dependent variable "
                + depVar + " not categorical!");
        if (!doClassification && !XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG.equals(depVarType))
            throw new Exception("can't create regression tree: dependent variable "
                + depVar + " not continuous!");
        
        // first, clear any cached model (especially from an proc results that were deleted)
        // - but only the model (assume input data meta data is unchanged)
        setNodeCache("model", null);

        // build the data dictionary for the predictive model
        String modelXML = getDataDictionaryAsString();
        
        // A new temp file on each run; its path is stored for extraction and deletion.
        File tempFile = createWorkspaceTempFile("tree", ".xml");
        this.m_xmlFileName = tempFile.getPath();

        // Kept so a phase suffix can be added and the original text restored after prediction.
        String origText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);
        String statusText = origText + ": Building model...";
        EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { statusText });
        
        /////////////////////////////////
        
        CNKProcTree treeProc = new CNKProcTree();

        // These are the same keys as the rpart node's tag constants, but max.rows defaults to 0
        // here rather than 10000.
        int minSize       = props.getInt("min.size", 10);
        int minCut        = props.getInt("min.cut", 5);
        int nMax          = props.getInt("max.rows", 0);
        double minDev     = props.getDouble("min.dev", 0.01d);
        treeProc.setTreeProperties(modelXML, minSize, minCut, nMax, minDev);
        treeProc.setFile(this.m_xmlFileName);
        
        
        /////////////////////////////////////

        printlnVerbose("creating tree model");
        // Reset so that a parse from an earlier run cannot pass the check below.
        m_xmlFileOK = false;
        ok = getNetworkManager().executeCNKProc(getNodeID(), treeProc);
        // Removes the XML file, leaving the model only in the node cache.
        this.procDelete(treeProc);
        if (ok && m_xmlFileOK)
            {
            // determine what type of output the node should produce, given the
            // assignments of independent columns and the columns to output
            Vector outputSpecs = getOutputSpecs();
            // check for illegal connections
            PredictEngineNode.isConflictingIO(outputSpecs, this);
            // If user wants to not generate any output test set predictions return.
            if (outputSpecs.size()<1) return ok;
                        
            statusText = origText + ": Predicting...";
            EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { statusText });         

            XMLTree tree = getNodeCache("model");
            if (tree == null)
                {
                this.printlnError("no tree model for prediction!");
                return false;
                }
            // parseInt fails with NumberFormatException if the node ID is not numeric.
            TreeCollection treeColl = new TreeCollection(tree, getInputMetaData(0),
                    Integer.parseInt(getNodeID()), getNetworkManager().getWorksheetID());
            TreePredictor treePredictor = new TreePredictor(treeColl);
            treePredictor.setOutputSpecs(outputSpecs);
            treePredictor.initExecute();
            CNKProcJavaTransform transformProc = new CNKProcJavaTransform();
            transformProc.setExecObject(treePredictor);
            printlnVerbose("generating prediction from training data.");
            // The prediction result is what the method returns.
            ok = getNetworkManager().executeCNKProc(getNodeID(), transformProc);            
            this.procDelete(transformProc);
            
            EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { origText });            
            }
        else
            return false;
        
        return ok;
        }
    
    /**
     * The output meta data is calculated from the current output specs.
     * */
    public XTMetaData calculateOutputMetaData(int outputNum)
        {
        // Only output 0 is defined; any other index gives null.
        if (outputNum == 0)
            {
            return PredictEngineNode.calculateOutputMetaDataFromOutputSpecs(getOutputSpecs());
            }
        else
            {
            return null;
            }
        }

    }
