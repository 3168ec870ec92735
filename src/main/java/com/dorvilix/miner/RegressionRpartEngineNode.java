/*
 * Builds a regression tree model from the node's first input by passing a data dictionary and
 * tuning properties to a native rpart procedure, then scores the same input with the fitted tree.
 * executeDataCacheProc drives executeRpartProc. That method checks the dependent column, picks a
 * workspace temp XML file for the model and runs the procedure. procExtractResults parses that
 * file into the node cache under "model" and sets m_xmlFileOK, and procDelete then removes the
 * file. The cached tree is wrapped in a TreeCollection and TreePredictor and run as a Java
 * transform. getOutputSpecs decides which columns that transform produces and also defines the
 * output metadata.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcRpart;
import com.dorvilix.miner.tree.model.TreeCollection;
import com.dorvilix.miner.tree.model.TreePredictor;

import java.io.File;
import java.util.Vector;

/**
 * Rpart tree model engine
 * 
 */
public class RegressionRpartEngineNode extends EngineNode
    {

    public boolean hasCNKProc() { return false; }

    public boolean hasDataCacheProc() { return true; }
    
    /**
     * Property keys read from the node properties in executeRpartProc; the regression tree model
     * class also reads some of them to set row chunking.
     */
    public static final String MINSIZE_ATTRIBUTE_TAG              = "min.size";
    public static final String MINCUT_ATTRIBUTE_TAG               = "min.cut";
    public static final String MIN_DEVIANCE_ATTRIBUTE_TAG         = "min.dev";
    public static final String NTREES_ATTRIBUTE_TAG               = "n.trees";
    public static final String TREE_ENSEMBLE_ATTRIBUTE_TAG        = "tree.ensemble";
    public static final String TREE_SPLIT_ENTROPY_ATTRIBUTE_TAG   = "split.entropy";
    public static final String SINGLE_TREE_MAXIMUM_ROWS_ATTRIBUTE_TAG = "max.rows";
    public static final String COMPLEXITY_ATTRIBUTE_TAG           = "cp";
    public static final String CROSSVALIDATE_K_ATTRIBUTE_TAG      = "CV.k";
    public static final String PRUNING_CRITERION_ATTRIBUTE_TAG    = "prune.criterion";
    public static final String ROWS_PER_TREE_ATTRIBUTE_TAG        = "rows.per.tree";
    
    /**
     * Defaults used when a key is absent. The ensemble keys (n.trees, rows.per.tree, min.dev) are
     * read only when tree.ensemble is true, and max.rows, cp, CV.k and prune.criterion only for a
     * single tree.
     */
    public static final boolean TREE_ENSEMBLE_DEFAULT             = false;
    public static final boolean TREE_SPLIT_ENTROPY_DEFAULT        = true;
    public static final int MINSIZE_DEFAULT                       = 10;
    public static final int MINCUT_DEFAULT                        = 5;
    public static final int NTREES_DEFAULT                        = 10;
    public static final int ROWS_PER_TREE_DEFAULT                 = 10000;
    public static final double MIN_DEVIANCE_DEFAULT               = 0.01d;
    public static final int PRUNING_CRITERION_DEFAULT             = 0;
    public static final int CROSSVALIDATE_K_DEFAULT               = 0;
    public static final double COMPLEXITY_DEFAULT                 = 0.001d;
    public static final int SINGLE_TREE_MAXIMUM_ROWS_DEFAULT      = 10000;
    
    
    public boolean isRegression() { return true; }

    /**
     * Path of the temp XML file the procedure writes, set on each run in executeRpartProc and read
     * by procExtractResults and procDelete. It is null until the first run, which makes both
     * methods skip file handling.
     */
    private String m_xmlFileName = null;
    /**
     * Set true only after procExtractResults parses the XML. executeRpartProc resets it before
     * running and requires it afterwards, so a missing or unreadable file fails the build.
     */
    private boolean m_xmlFileOK = false;
    
    public void procExtractResults(CNKProc proc)
        {
        // Only rpart procedures produce a model file; other procedures, such as the prediction
        // transform, leave the cache untouched.
        if (proc instanceof CNKProcRpart)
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
            // After a parse error xt is still null, so the cache ends up empty and m_xmlFileOK
            // stays false.
            setNodeCache("model", xt);
            }
        }
    
    /**
     * Removes the model file for an rpart procedure, ignoring whether the delete succeeds, and
     * calls destroyCNKObj on any non-null procedure. executeRpartProc calls this right after each
     * execution, so the XML must already be parsed into the cache by then.
     */
    public void procDelete(CNKProc proc)
        {
        if (proc instanceof CNKProcRpart && m_xmlFileName != null)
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
     * Derives the output columns from the dependent and independent columns of input 0 and the
     * node properties. Prediction and calculateOutputMetaData both use it, so the two stay
     * consistent.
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
     * Always builds a regression tree: passing false requires a continuous dependent column.
     */
    public boolean executeDataCacheProc() throws Exception
        {
        return executeRpartProc(false);
        }
    
    /**
     * Serializes a copy of input 0's metadata limited to the independent columns, the dependent
     * column and the weights column if one is set. Each field's role is set so the native
     * procedure can tell them apart.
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
        // A weights column counts only when the property is non-empty and does not start with a
        // space; for example "" or " w" leaves weights out.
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
        // Set after the loop so the dependent role is the last one set on that column.
        mdModel.setDataFieldRole(depCol, "dependent");
        if (weights.length() > 0 && weights.charAt(0) != ' ')
            {
            mdModel.setDataFieldRole(weights, "weights");
            }
        return mdModel.writeToString();
        }
    
    /**
     * Picks the first dependent column that the properties and metadata give with the continuous
     * type tag.
     */
    protected String getDepVar(XTProps props, XTMetaData md)
        {
        return PredictEngineNode.getFirstDependentVar(props, md,
            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
        }

    /**
     * Builds the model and, if any outputs are requested, scores input 0 with it. Returns false
     * when the build fails, the XML was not parsed, the cache holds no tree or the transform
     * fails. Throws when there is no dependent column or its type does not match doClassification.
     */
    public boolean executeRpartProc(boolean doClassification) throws Exception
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
        
        // A fresh temp file on each run; its path is stored so procExtractResults and procDelete
        // act on the same file.
        File tempFile = createWorkspaceTempFile("tree", ".xml");
        this.m_xmlFileName = tempFile.getPath();

        // Saves the current status text so it can be given a phase suffix and restored once
        // prediction finishes.
        String origText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);
        String statusText = origText + ": Building model...";
        EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { statusText });
        
        /////////////////////////////////
        
        CNKProcRpart rpartProc = new CNKProcRpart();

        int minSize       = props.getInt(MINSIZE_ATTRIBUTE_TAG, MINSIZE_DEFAULT);
        int minCut        = props.getInt(MINCUT_ATTRIBUTE_TAG, MINCUT_DEFAULT);
        // isRegression returns true in this class, so entropy is false and split.entropy is not
        // read.
        boolean entropy   = isRegression() ? false :
                            props.getBoolean(TREE_SPLIT_ENTROPY_ATTRIBUTE_TAG, TREE_SPLIT_ENTROPY_DEFAULT);
        // Keeps the low 16 bits of the seed, giving 0 to 65535; for example 0x12345 becomes
        // 0x2345, which is 9029.
        int seed          = (int)(getRandomSeed() & 0xFFFF);
        rpartProc.setRpartProperties(modelXML, minSize, minCut, entropy, seed);

        // tree ensemble if the boolean is set, else single tree
        if (props.getBoolean(TREE_ENSEMBLE_ATTRIBUTE_TAG, TREE_ENSEMBLE_DEFAULT))
            {
            int ntrees        = props.getInt(NTREES_ATTRIBUTE_TAG, NTREES_DEFAULT);
            int nrow          = props.getInt(ROWS_PER_TREE_ATTRIBUTE_TAG, ROWS_PER_TREE_DEFAULT);
            double mindev     = props.getDouble(MIN_DEVIANCE_ATTRIBUTE_TAG, MIN_DEVIANCE_DEFAULT);
            rpartProc.setRpartEnsembleProperties(ntrees, nrow, mindev);
            }
        else
            {// single tree
            int maxRows       = props.getInt(SINGLE_TREE_MAXIMUM_ROWS_ATTRIBUTE_TAG, SINGLE_TREE_MAXIMUM_ROWS_DEFAULT);
            double cp         = props.getDouble(COMPLEXITY_ATTRIBUTE_TAG, COMPLEXITY_DEFAULT);
            int kCV           = props.getInt(CROSSVALIDATE_K_ATTRIBUTE_TAG, CROSSVALIDATE_K_DEFAULT);
            int prune         = props.getInt(PRUNING_CRITERION_ATTRIBUTE_TAG, PRUNING_CRITERION_DEFAULT);
            rpartProc.setRpartSingleProperties(maxRows, cp, kCV, prune);
            }
        // The procedure writes the fitted tree to this path.
        rpartProc.setFile(this.m_xmlFileName);
        
        
        /////////////////////////////////////

        printlnVerbose("creating tree model");
        // Reset so that only a parse done for this run can satisfy the check below.
        m_xmlFileOK = false;
        ok = getNetworkManager().executeCNKProc(getNodeID(), rpartProc);
        // Deletes the XML file; from here on the model exists only in the node cache.
        this.procDelete(rpartProc);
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

            // Reads the tree that procExtractResults stored; null means nothing was cached.
            XMLTree tree = getNodeCache("model");
            if (tree == null)
                {
                this.printlnError("no tree model for prediction!");
                return false;
                }
            String idString = getNetworkManager().getWorksheetID();
            // parseInt throws NumberFormatException if the node ID is not numeric.
            TreeCollection treeColl = new TreeCollection(tree, getInputMetaData(0),
                Integer.parseInt(getNodeID()), idString);
            TreePredictor treePredictor = new TreePredictor(treeColl);
            treePredictor.setOutputSpecs(outputSpecs);
            treePredictor.initExecute();
            CNKProcJavaTransform transformProc = new CNKProcJavaTransform();
            transformProc.setExecObject(treePredictor);
            printlnVerbose("generating prediction from training data.");
            // The transform's result becomes the method's result, so a failed prediction returns
            // false even after a successful build.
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
        // Only output 0 exists; any other index yields null.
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
