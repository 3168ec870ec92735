/*
 * Fits a Cox proportional hazards model to the node's first input and then scores that input with
 * the fitted model. executeDataCacheProc takes the column roles from getDataDictionayMetaData. It
 * sorts the input data cache into temporary files: on stop time, on start time when there is one,
 * and first by ID to build a start column when covariates are time dependent. It then feeds those
 * files to CNKProcCoxReg together with the XML model text from getModelAsString and
 * getTermsAsString. procExtractResults has the fitted procedure write its model to a temporary XML
 * file and parses that file into the "model" node cache, and CNKProcCoxRegPredict then loads the
 * same file and predicts from the original input cache. The fields carry the temporary paths, the
 * pass count and the status text between these steps; doCallback uses the last two for progress,
 * and the temporary files are erased after fitting and after prediction.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCallback;
import com.dorvilix.cnkjava.CNKProcCoxReg;
import com.dorvilix.cnkjava.CNKProcCoxRegPredict;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
   Child of the EngineNode class for Cox proportional hazard regression.
 */
class CoxRegressionEngineNode extends EngineNode implements CNKProcCallback {
    /**
     * Path of the temporary XML file holding the fitted model. procExtractResults sets it, the
     * prediction step reads the model from it, and eraseModelFile resets it to null. A null value
     * after the fitting procedure makes executeDataCacheProc report failure.
     */
    private String m_modelFilePath         = null;
    /**
     * Temporary data cache files indexed by sort pass. Slot 0 is sorted on stop time, slot 1 on
     * start time, and slot 2 holds the ID-sorted data with the generated start column. Slots 0 and
     * 1 become the fitting procedure's input buffers, in that order.
     */
    private String[] m_sortedDataFilePath  = null;
    /**
     * Number of data passes announced so far, counting the sort passes and the start-column pass.
     * doCallback compares the procedure's pass count against it to detect the start of a new pass.
     */
    private int    m_lastPass              = 0;
    /**
     * Status text taken from the application before processing. It prefixes every progress message
     * and is restored when prediction finishes.
     */
    private String m_baseText              = null;

    /**
       Creates an instance of the CoxRegressionEngineNode class.
    */
    public CoxRegressionEngineNode() {
        // One slot for each possible sort pass, numbered 0 to 2.
        m_sortedDataFilePath  = new String[3];
    }

    /**
       Returns whether or not the node has a CNKProc;
       this method returns false.
       @return			Whether or not the node has a CNKProc
    */
    public boolean hasCNKProc() {
      return false;
    }

    public boolean hasDataCacheProc() {
      return true;
    }

    /**
     * Deletes the model file if it still exists and then clears the path, so a second call does
     * nothing. The path is cleared even when the file was already gone.
     */
    private void eraseModelFile() {
        if (m_modelFilePath == null) {
            return;
        }
        File modelFile = new File(m_modelFilePath);
        if (modelFile.exists()) {
            modelFile.delete();
        }
        m_modelFilePath = null;
    }

    /**
     * Deletes the file in slot k and clears that slot, skipping empty slots. Any k outside 0 to 2
     * widens the range to all three slots, so eraseSortedDataFile(-1) clears everything.
     */
    private void eraseSortedDataFile(int k) {
        int i = k;
        // An out-of-range k resets the bounds to i = 0 and k = 2. For k = 1 the loop runs once,
        // for i = 1 only.
        if (k > 2 || k < 0) {
            i = 0;
            k = 2;
        }
        for ( ; i <= k; i++) {
            if (m_sortedDataFilePath[i] != null) {
                File dataFile = new File(m_sortedDataFilePath[i]);
                if (dataFile.exists()) {
                    dataFile.delete();
                }
                m_sortedDataFilePath[i] = null;
            }
        }
    }


    /**
       Extracts from the CNKProc the model information that is stored with the node on which the
       procedure was executed, dubbed the "nodecache".
       @param proc		CNKProc object that has been executed.
     */
    public void procExtractResults(CNKProc proc)  {
        // Only the fitting procedure carries a model to extract; for any other procedure type the
        // node cache is left untouched.
        if (! (proc instanceof CNKProcCoxReg)) {
            return;
        }

        // The cached model is cleared first so that any failure below leaves no stale model
        // behind. On success it is replaced at the end.
        setNodeCache("model", null);

        // A model file left from an earlier run is deleted before a fresh temporary name is taken.
        eraseModelFile();

        try {
            // If no name can be created, m_modelFilePath stays null, which makes the fitting step
            // in executeDataCacheProc count as failed.
            File modelFile  = createWorkspaceTempFile("CoxReg", ".xml");
            m_modelFilePath = modelFile.getPath();
        } catch (IOException ex) {
            printlnError("could not create temporary file name: " + ex);
            return ;
        }

        ((CNKProcCoxReg)proc).writeModelToFile(m_modelFilePath);

        // When the procedure wrote nothing, the path is dropped so that executeDataCacheProc sees
        // a null model path.
        File modelFile = new File(m_modelFilePath);
        if (! modelFile.exists()) {
            eraseModelFile();
            printlnDebug("Cox regression xml file " + m_modelFilePath + " doesn't exist");
            return;
        }

        // The size is used only in log messages.
        long    totalBytes = modelFile.length();
        printlnInformation("reading Cox regression model xml file " + m_modelFilePath + " (" + totalBytes + " bytes)");
        XMLTree xt = null;
        try {
            xt = XMLTree.readFromFile(m_modelFilePath);
        } catch (Exception ex) {
            ex.printStackTrace();
            printlnError("error reading Cox regression model xml file " + m_modelFilePath + ": " + ex);
        } catch (OutOfMemoryError ex) {
            // Running out of memory is handled like a read error: xt stays null.
            printlnDebug("out of memory reading cache file " + m_modelFilePath + " (" + totalBytes + " bytes)");
        }

        // A model that cannot be parsed counts as no model. The file is erased and its path set to
        // null, so the run fails, and the cache below is set to null.
        if (xt == null) {
            eraseModelFile();
        }

        // Stores the parsed tree, or null when reading failed.
        setNodeCache("model", xt);
    }

    /**
       Returns the column descriptions for Cox proportional hazards regression predictions.
       @return			A Vector of objects defining the
       column descriptions for the prediction outputs.
    */
    public Vector getOutputSpecs() {
        // The output columns are derived from the dependent and independent variables chosen in
        // the node properties, checked against the first input's meta data.
        XTProps         props       = getNodeProperties();
        XTMetaData      md          = getInputMetaData(0);
        Vector          indepVars   = PredictEngineNode.getIndependentVars(props, md);
        Vector          depVars     = PredictEngineNode.getDependentVars(props, md);
        Vector          outputSpecs = PredictEngineNode.getOutputSpecs(md, props, depVars, indepVars);

        if (PredictEngineNode.propIsTrue("copyInputColumns", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG, props) &&
            props.getBoolean("timeDependentCovariates", false)) {

            try {
                XTMetaData      md1         = getDataDictionayMetaData(md, props);
                Vector          varNames    = md1.getColumnNames();
                Iterator        iter;
                boolean         gotId       = false;
                boolean         gotStart    = false;

                for (iter = varNames.iterator(); iter.hasNext(); ) {
                    String varName  = (String) iter.next();
                    String roleName = md1.getColumnRole(varName);

                    if (roleName.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)) {
                        String specialRole  = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                        gotId               |= specialRole.equals(SetSurvivalRolesPanel.ID_ROLE_ATTRIBUTE_TAG);

                    } else if (roleName.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                        String specialRole  = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                        gotStart            |= specialRole.equals(SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG);
                    }
                }
            } catch (Exception ex) {}

        }

        return outputSpecs;
    }

    /**
     * The constants below are XML fragments that getModelAsString and getTermsAsString
     * concatenate. Each carries its own indentation. Those ending in "=" expect a quoted value
     * next, produced by xmlQuote or, for the model name, by plain quotes.
     */
    public static String BEGIN_SURVIVAL_MODEL = "  <SurvivalModel modelName=";
    /**
     * Includes its own double quotes, so getModelType's result can follow MODEL_TYPE directly.
     */
    public static String MODEL_TYPE_COXREGRESSION = "\"coxRegression\"";
    public static String MODEL_TYPE               = " modelType=";

    public static String SURV_RESPONSE          = "    <SurvResponse";
    public static String END_SURV_RESPONSE      = "    </SurvResponse>\n";
    public static String ID_EQ                  = " id=";
    /**
     * TIME1 maps to the stop attribute and TIME2 to the start attribute. The class uses the same
     * pairing for the time1 and time2 special roles throughout.
     */
    public static String TIME1_EQ               = " stop=";
    public static String TIME2_EQ               = " start=";
    public static String EVENT_EQ               = " event=";
    /**
     * Left open without ">" so the failure and rightCensor attributes can be added before "/>"
     * closes it.
     */
    public static String EVENT_CODES            = "      <EventCodes";
    public static String FAILURE_EQ             = " failure=";
    public static String RIGHT_CENSOR_EQ        = " rightCensor=";
    public static String WEIGHTS_VALUE          = "   <Weights value=";
    public static String STRATA_VALUE           = "   <Strata value=";

    /**
     * The nterms value and each term name are passed through xmlQuote before the closing ">".
     */
    public static String BEGIN_LINEAR_MODEL     = "   <LinearModel nterms=" ;
    public static String BEGIN_TERM             = "      <Term name=";
    public static String TERMVAR_VALUE          = "         <TermVar value=";
    public static String END_TERM               = "      </Term>\n";
    public static String END_LINEAR_MODEL       = "   </LinearModel>\n";
    public static String END_SURVIVAL_MODEL     = " </SurvivalModel>\n";

    /**
     * Wraps the value in double quotes and escapes the quote, less-than, greater-than and
     * ampersand characters. Example: a<b becomes "a&lt;b". The apostrophe branch never runs
     * because the apostrophe is not a delimiter.
     */
    public static String xmlQuote(String str) {
        String          val     = "\"";
        // The true flag returns each of the four delimiter characters as its own one-character
        // token, so runs of other characters pass through whole and each special character is
        // replaced on its own. Example: x&"y yields the tokens x, &, ", y and the result
        // "x&amp;&quot;y".
        StringTokenizer st      = new StringTokenizer(str, "\"<>&", true);

        while (st.hasMoreTokens()) {
            String tok      = st.nextToken();
            if (tok.equals("\"")) {
                val += "&quot;";
                continue;
            }

            if (tok.equals("<")) {
                val += "&lt;";
                continue;
            }

            if (tok.equals(">")) {
                val += "&gt;";
                continue;
            }

            if (tok.equals("&")) {
                val += "&amp;";
                continue;
            }

            if (tok.equals("\'")) {
                val += "&apos;";
                continue;
            }

            val += tok;
        }

        val += "\"";
        return val;
    }

    /**
       Returns the modelling procedure type code.
       @return			Indicator for the type of modelling
       procedure that will be predicted.
    */
    public String getModelType() {
        // Returns the value with its quotes already included, so the model header reads
        // modelType="coxRegression".
        return MODEL_TYPE_COXREGRESSION;
    }

    /**
       Returns a String that gives the procedure which creates the
       model to be loaded by the CNKProcCoxRegPredict procedure.
       This string will be a valid model XML file.
       @param md	Meta data for the node; the meta data has had its
       column roles reassigned to extract the id, start time, stop time, event, predictors,
       and strata if applicable
       @param props	XTProps with the properties for the node
       @return		Model for a Cox proportional hazards
       regression that is consistent with CNKProcCoxRegPredict.
       @exception Exception Thrown if an error occurs while creating the
       model string.
    */
    protected String getModelAsString(XTMetaData md, XTProps props) throws Exception {

        // The reduced data dictionary is written out as a complete IMML document, and the survival
        // model is spliced in before its closing tag.
        String    modelXML = getDataDictionayMetaData(md, props).writeToString();

        int i = modelXML.indexOf("</IMML>", 0);

        // The closing tag and the one character just before it are cut off and replaced by a
        // newline. If indexOf gives -1 or 0, the text is kept whole and the closing tag below is
        // still appended.
        if (i > 0) {
            modelXML = modelXML.substring(0, i - 1);
            modelXML += "\n";
        }

        // For a node named N, the result ends with <SurvivalModel modelName="N"
        // modelType="coxRegression">, then the terms, then </SurvivalModel> and </IMML>.
        modelXML += BEGIN_SURVIVAL_MODEL  + "\"" + getNodeName() + "\"";
        modelXML += MODEL_TYPE + getModelType() + ">\n";
        modelXML += getTermsAsString(md, props);
        modelXML += END_SURVIVAL_MODEL;
        modelXML += "</IMML>\n";

        return modelXML;
    }

    /**
       Returns the reduced set of meta data needed for prediction;
       this includes the stop time, event, id, start time (if present),
       strata (if present), predictors and weights (if present).
       @param md	Meta data for the node; the meta data has had its
       column roles reassigned as needed.
       @param props	XTProps with the properties for the node
       @return		XTMetaData containing the roles needed for prediction
       @exception Exception Thrown if an error occurs while subsetting the
       meta data.
    */
    protected XTMetaData getDataDictionayMetaData(XTMetaData md, XTProps props) throws Exception {

        Vector      allNames    = new Vector();
        String      ID          = "";
        String      time1       = "";
        String      time2       = "";
        String      event       = "";

        // Each column's role is looked up under columnRoles and its special survival role under
        // columnRoles/roleSpecials. When several columns carry the same special role, the last one
        // in iteration order wins.
        List roleVars = props.getSubProperties("columnRoles");
        for(Iterator iter=roleVars.iterator(); iter.hasNext();) {
            String varName = (String)iter.next();
            String roleName = props.getValue(new String[] {"columnRoles", varName});
            // Sub-properties that have no role value are skipped.
            if (roleName == null) {
                continue;
            }

            if (roleName.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)) {
                String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                if (specialRole.equals(SetSurvivalRolesPanel.ID_ROLE_ATTRIBUTE_TAG)) {
                    ID = varName;
                }
            } else if (roleName.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                if (specialRole.equals(SetSurvivalRolesPanel.EVENT_ROLE_ATTRIBUTE_TAG)) {
                    event  = varName;
                } else if (specialRole.equals(SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG)) {
                    time1  = varName;
                } else if (specialRole.equals(SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG)) {
                    time2  = varName;
                }
            }
        }

        // A strata or weights column counts as set only when its name is non-empty and does not
        // start with a space.
        String strata = props.getValue("strataColumn");
        if (strata.length() > 0 && strata.charAt(0) != ' ') {
            // The checks below reject any pair among strata, ID, stop, start, event and weights
            // that name the same column, each with its own message. Overlap of weights or strata
            // with the predictors is checked in getTermsAsString.
            if (ID.length()     > 0 && strata.compareTo(ID)    == 0) {
                throw new Exception("ID and strata cannot be the same variable: " + strata);
            }

            if (time1.length()  > 0 && strata.compareTo(time1) == 0) {
                throw new Exception("stop time and strata cannot be the same variable: " + strata);
            }

            if (time2.length()  > 0 && strata.compareTo(time2) == 0) {
                throw new Exception("start time and strata cannot be the same variable: " + strata);
            }

            if (event.length()  > 0 && strata.compareTo(event) == 0) {
                throw new Exception("event and strata cannot be the same variable: " + strata);
            }

            // Names are collected in the order strata, ID, stop, start, event, weights,
            // predictors. This list decides which columns selectiveClone keeps.
            allNames.add(strata);
        }

        if (ID.length() > 0) {
            if (time1.length() > 0 && ID.compareTo(time1) == 0) {
                throw new Exception("stop time and ID cannot be the same variable: " + ID);
            }

            if (time2.length() > 0 && ID.compareTo(time2) == 0) {
                throw new Exception("start time and ID cannot be the same variable: " + ID);
            }

            if (event.length() > 0 && ID.compareTo(event) == 0) {
                throw new Exception("event and ID cannot be the same variable: " + ID);
            }

            allNames.add(ID);
        }

        if (time1.length() > 0) {
            if (time2.length() > 0 && time1.compareTo(time2) == 0) {
                throw new Exception("start time and stop time cannot be the same variable: " + time1);
            }

            if (event.length() > 0 && time1.compareTo(event) == 0) {
                throw new Exception("event and stop time cannot be the same variable: " + time1);
            }

            allNames.add(time1);
        }

        if (time2.length() > 0) {
            if (event.length() > 0 && time2.compareTo(event) == 0) {
                throw new Exception("event and start time cannot be the same variable: " + time2);
            }

            allNames.add(time2);
        }

        if (event.length() > 0) {
            allNames.add(event);
        }

        String weights = props.getValue("weightedColumn");
        if (weights.length() > 0 && weights.charAt(0) != ' ') {
            if (ID.length()     > 0 && weights.compareTo(ID)    == 0) {
                throw new Exception("ID and weights cannot be the same variable: " + weights);
            }

            if (time1.length()  > 0 && weights.compareTo(time1) == 0) {
                throw new Exception("stop time and weights cannot be the same variable: " + weights);
            }

            if (time2.length()  > 0 && weights.compareTo(time2) == 0) {
                throw new Exception("start time and weights cannot be the same variable: " + weights);
            }

            if (event.length()  > 0 && weights.compareTo(event) == 0) {
                throw new Exception("event and weights cannot be the same variable: " + weights);
            }

            allNames.add(weights);
        }

        // The predictors come from the shared PredictEngineNode helper, the same one
        // getTermsAsString, getOutputSpecs and executeDataCacheProc use.
        Vector varNames = PredictEngineNode.getIndependentVars(props, md);
        if (varNames.size() > 0) {
            allNames.addAll(varNames);
        }

        XTMetaData mdModel  = md.selectiveClone(allNames);
        // Predictors are marked independent on the clone. Categorical ones have their levels
        // reordered to the order returned by getSortedCategoricalDataFieldLevels.
        for (int i=0; i<varNames.size(); i++) {
            String vari = (String)varNames.get(i);

            mdModel.setDataFieldRole(vari, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG);

            if (mdModel.isCategoricalColumn(vari)) {
                Vector  sorted  = mdModel.getSortedCategoricalDataFieldLevels(vari);
                mdModel.reorderCategoricalLevels(vari, sorted);
            }
        }

        // The special columns get generic roles on the clone: ID becomes information, and stop,
        // start and event become dependent. Weights and strata get the custom roles "weights" and
        // "strata"; executeDataCacheProc finds the strata column by the latter.
        if (ID.length() > 0) {
            mdModel.setDataFieldRole(ID, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG);
        }

        if (time1.length() > 0) {
            mdModel.setDataFieldRole(time1, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
        }

        if (time2.length() > 0) {
            mdModel.setDataFieldRole(time2, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
        }

        if (event.length() > 0) {
            mdModel.setDataFieldRole(event, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
        }

        if (weights.length() > 0) {
            mdModel.setDataFieldRole(weights, "weights");
        }

        if (strata.length() > 0) {
            mdModel.setDataFieldRole(strata, "strata");
        }

        return mdModel;
    }

    /**
       Returns a String that gives the data dictionary for this model.
       @return		Data dictionary for the model.
       @exception Exception Thrown if an error occurs while creating the
       data dictionary string.
    */
    public String getDataDictionaryAsString() throws Exception {

        // Uses the first input's meta data and the current node properties, so it can throw the
        // same role-conflict exceptions as getDataDictionayMetaData.
        XTMetaData      md          = getInputMetaData(0);
        XTProps         props       = getNodeProperties();
        return getDataDictionayMetaData(md, props).writeToString();
    }

    /**
       Returns a String that gives the terms component of the Cox proportional hazards regression model.
       @param md	Meta data for the node.
       @param props	XTProps with the properties for the node
       @return		Stringified terms for the regression model,
       consistent with the CNKProcCoxRegPredict model specification.
       @exception Exception Thrown if an error occurs while creating the
       model string.
    */
    protected String getTermsAsString(XTMetaData md, XTProps props) throws Exception {

        // The attributes on SurvResponse follow the iteration order of columnRoles, one attribute
        // for each column with a matching special role, for example ' id="pid" stop="t"
        // event="status"'.
        List  roleVars   = props.getSubProperties("columnRoles");
        String    modelXML = "";

        modelXML += SURV_RESPONSE;
        for(Iterator iter=roleVars.iterator(); iter.hasNext();) {
            String varName = (String)iter.next();
            String roleName = props.getValue(new String[] {"columnRoles", varName});
            if (roleName == null) {
                continue;
            }

            if (roleName.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)) {
                String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                if (specialRole.equals(SetSurvivalRolesPanel.ID_ROLE_ATTRIBUTE_TAG)) {
                    modelXML += ID_EQ + xmlQuote(varName);
                }
            } else if (roleName.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                if (specialRole.equals(SetSurvivalRolesPanel.EVENT_ROLE_ATTRIBUTE_TAG)) {
                    modelXML += EVENT_EQ + xmlQuote(varName);
                } else if (specialRole.equals(SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG)) {
                    modelXML += TIME1_EQ + xmlQuote(varName);
                } else if (specialRole.equals(SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG)) {
                    modelXML += TIME2_EQ + xmlQuote(varName);
                }
            }
        }

        // Closes the SurvResponse start tag after all role attributes.
        modelXML += ">\n";

        modelXML += EVENT_CODES;
        // The failure and right-censor codes come from the node properties, with the dialog
        // defaults as fallbacks, and are quoted the same way as variable names.
        modelXML += FAILURE_EQ      + xmlQuote(props.getValue(SurvivalDialog.FAILURE_CODE_ATTRIBUTE_TAG,
                                                              SurvivalDialog.failureCodeDefault));

        modelXML += RIGHT_CENSOR_EQ + xmlQuote(props.getValue(SurvivalDialog.RIGHT_CENSOR_CODE_ATTRIBUTE_TAG,
                                                              SurvivalDialog.rightCensorCodeDefault));
        modelXML += "/>\n";
        modelXML += END_SURV_RESPONSE;
        Vector varNames = PredictEngineNode.getIndependentVars(props, md);
        Vector terms    = props.getSubProperties("interactions");

        // Predictors returned by getVarsWithSpecials for "exclude" are left out of the terms
        // below.
        Vector excludeVars  = SetRolesPanelBase.getVarsWithSpecials(props, "exclude");
        // nterms is taken from the full predictor and interaction counts, before any exclusion or
        // empty interaction is skipped. For 3 predictors and 2 interactions it is written as
        // nterms="5".
        int    nterms       = varNames.size() + terms.size();
        modelXML    = modelXML + BEGIN_LINEAR_MODEL + xmlQuote(Integer.toString(nterms)) + ">\n";
        for (int i=0; i < varNames.size(); i++) {
            String vari = (String)varNames.get(i);

            int j;
            // A linear search in which j stops at the first name match, so j < size afterwards
            // means the predictor is excluded.
            for (j=0; j < excludeVars.size(); j++) {
                if (vari.toString().compareTo(excludeVars.get(j).toString()) == 0) {
                    break;
                }
            }

            if (j < excludeVars.size()) {
                continue;
            }

            modelXML    = modelXML + BEGIN_TERM + xmlQuote(vari) + ">\n";
            modelXML    = modelXML + TERMVAR_VALUE + xmlQuote((String)varNames.get(i)) + "/>\n";
            modelXML    = modelXML + END_TERM;
        }

        // path[1] is set to each interaction name in turn. The sub-properties under that path are
        // the variable names and its sub-property values are their orders, read with the same
        // index j.
        String[] path = new String[2];
        path[0] = "interactions";
        for (int i=0; i<terms.size(); i++) {

            path[1] = (String)terms.get(i);
            Vector vars = props.getSubProperties(path);
            // An interaction with no variables writes no Term element.
            if (vars.size() < 1)
                continue;

            Vector order = props.getSubPropertyValues(path);
            modelXML    = modelXML + BEGIN_TERM + xmlQuote((String)terms.get(i)) + ">\n";
            for (int j=0; j<vars.size(); j++) {
                // Each variable is repeated as many times as its order, so x at order 2 and z at
                // order 1 give TermVar entries x, x, z. A non-numeric order throws
                // NumberFormatException out of this method.
                int ord = Integer.parseInt((String)order.get(j));
                for (int k=0; k<ord; k++) {
                    modelXML    = modelXML + TERMVAR_VALUE + xmlQuote((String)vars.get(j)) + "/>\n";
                }
            }

            modelXML    = modelXML + END_TERM;
        }

        // Weights and strata are written inside LinearModel after the terms. Either one matching a
        // predictor name aborts with an exception.
        String weights = props.getValue("weightedColumn");
        if (weights.length() > 0 && weights.charAt(0) != ' ') {
            for (int i=0; i<varNames.size(); i++) {
                if (weights.compareTo((String)varNames.get(i)) == 0) {
                    throw new Exception("weights variable cannot also be an indepenent variable: " + weights);
                }
            }

            modelXML    = modelXML + WEIGHTS_VALUE + xmlQuote(weights) + "/>\n";
        }

        String strata = props.getValue("strataColumn");
        if (strata.length() > 0 && strata.charAt(0) != ' ') {
            for (int i=0; i<varNames.size(); i++) {
                if (strata.compareTo((String)varNames.get(i)) == 0) {
                    throw new Exception("strata variable cannot also be an indepenent variable: " + strata);
                }
            }

            modelXML    = modelXML + STRATA_VALUE + xmlQuote(strata) + "/>\n";
        }

        modelXML    = modelXML + END_LINEAR_MODEL ;

        return modelXML;
    }

    /**
       Returns whether the meta data for the role-based output XTMetaData objects are complete at the start of processing;
       this method returns true.
       @return				Whether the meta data for the role-based output are complete
       at the start of processing; this method returns true.
    */
    public boolean isDataCacheProcOutputMetaDataComplete(int outputNum) {
        return true;
    }

    /**
       Executes the Cox proportional hazards model;
       @return			whether the execution of the statistical method was successful;
    */
    public boolean executeDataCacheProc() throws Exception {

        XTMetaData md       = getInputMetaData(0);
        // Keeps the input's meta data, because md is replaced when a start column is generated.
        // Prediction later reads the original input cache with it.
        XTMetaData origMd   = md;
        XTProps    props    = getNodeProperties();
        XTMetaData md1      = getDataDictionayMetaData(md, props);
        Vector     varNames = md1.getColumnNames();
        String     startVar = null;
        String     idVar    = null;
        String     strataVar = null;
        String     stopVar  = null;
        String     eventVar = null;
        // nvar counts the strata, stop and event columns and sizes every sort-key array. ID and
        // start are not counted: the ID pass uses the ID in place of the event key, and the start
        // pass uses start in place of stop.
        int        nvar     = 0;
        Vector     predictors       = new Vector();
        Vector     response         = new Vector();

        for(Iterator iter=varNames.iterator(); iter.hasNext();) {
            String varName = (String)iter.next();
            String roleName = md1.getColumnRole(varName);
            String type = (md1.getColumnType(varName));
            // Strata and ID are used as sort keys, so categorical or string columns are rejected
            // for them.
            if (roleName.equals("strata")) {
                if (type.equals("categorical") ||
                    type.equals("string")) {
                    printlnError("for sorting the strata variable must be continuous");
                    return false;
                }
                strataVar = varName;
                nvar++;
            } else if (roleName.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)) {
                String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                if (specialRole.equals(SetSurvivalRolesPanel.ID_ROLE_ATTRIBUTE_TAG)) {
                    if (type.equals("categorical") ||
                        type.equals("string")) {
                        printlnError("for sorting the ID variable must be continuous");
                        return false;
                    }
                    idVar  = varName;
                }
            } else if (roleName.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                String specialRole = props.getValue(new String[] {"columnRoles", "roleSpecials", varName});
                // Every dependent column goes into response, including ones without a special
                // role. Together with the predictors, it determines the output specs.
                response.add(varName);
                if (specialRole.equals(SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG)) {
                    stopVar  = varName;
                    nvar++;
                } else if (specialRole.equals(SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG)) {
                    startVar = varName;
                }
                if (specialRole.equals(SetSurvivalRolesPanel.EVENT_ROLE_ATTRIBUTE_TAG)) {
                    eventVar = varName;
                    nvar++;
                }
            } else if (roleName.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                predictors.add(varName);
            }
        }

        // The stop time is the one role whose absence ends the run at this point.
        if (stopVar == null) {
            printlnError("no failure time specified");
            return false;
        }

        Vector outputSpecs = PredictEngineNode.getOutputSpecs(md, props, response, predictors);

        // iFile is the highest pass to run, and it counts down to 0. Time-dependent covariates
        // with copyInputColumns and no start column run passes 2, 1 and 0: an ID sort with
        // start-column creation, then a start sort and a stop sort. A user-given start column runs
        // passes 1 and 0, and otherwise only pass 0 runs. nInputs is the number of sorted files
        // fed to the fitting procedure: 2 in the first two cases, else 1.
        int iFile     = 0;
        int nInputs   = 1;    //default number of input files
        if (PredictEngineNode.propIsTrue("copyInputColumns", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG, props) &&
            props.getBoolean("timeDependentCovariates", false) && startVar == null) {
            if (idVar == null) {
                printlnError("must have an ID variable when no stop time is specified and covariates are time dependent");
                return false;
            }

            iFile = 2;
            nInputs++;
        } else if (startVar != null) {
            nInputs++;
            iFile = 1;
        }

        m_baseText = (String)EngineMessageHandler.sendMessageToApp("getStatusText", new Object[] {});

        /*
          sort data
        */
        eraseSortedDataFile(-1);
        // All three slots were cleared just above, and the input data cache is the first file to
        // be sorted.
        String inputCacheFileName  = getInputDataCacheFileName(0);
        File unsortedFile = new File(inputCacheFileName);

        boolean ok = true;
        File   sortedFile   = null;
        File   newFile      = null;
        // The pass counter restarts here. The first pass sets the status text, and later passes
        // advance the progress indicator with their pass number.
        m_lastPass  = 0;
        while (iFile >= 0) {

            String[]    sortColumnOrder = new String[nvar];
            String[]    varType         = new String[nvar];
            boolean[]   sortAscending   = new boolean[nvar];
            boolean[]   sortNAatTop     = new boolean[nvar];
            int         k               = 0;
            String      msg;

            // Pass 2 sorts ID, strata and stop, all ascending. Pass 1 sorts strata, start
            // descending, then event. Pass 0 sorts strata, stop descending, then event. Missing
            // values go to the top for every key except the event key.
            if (iFile== 2) {
                sortAscending[k] = true;
                sortNAatTop[k]   = true;
                varType[k]       = " ID=";
                sortColumnOrder[k++] = idVar;
            }

            if (strataVar != null) {
                sortAscending[k] = true;
                sortNAatTop[k]   = true;
                varType[k]       = " strata=";
                sortColumnOrder[k++] = strataVar;
            }

            // The ascending flag of the time key is set only for stop. For start it keeps the
            // array default, false.
            sortNAatTop[k] = true;
            if (iFile == 1) {
                varType[k]       = " start=";
                sortColumnOrder[k++] = startVar;
            } else {
                varType[k]       = " stop=";
                sortAscending[k] = (iFile == 2);
                sortColumnOrder[k++] = stopVar;
            }

            // The event key fills index k without advancing k, so it is the last key.
            if (iFile != 2) {
                varType[k]       = "event=";
                sortColumnOrder[k]   = eventVar;
                String failure  = props.getValue(SurvivalDialog.FAILURE_CODE_ATTRIBUTE_TAG,
                                                       SurvivalDialog.failureCodeDefault);

                String censor   = props.getValue(SurvivalDialog.RIGHT_CENSOR_CODE_ATTRIBUTE_TAG,
                                                       SurvivalDialog.rightCensorCodeDefault);

                String etype    = md.getColumnType(eventVar);
                // Identical codes would make failures and censored rows impossible to tell apart,
                // so they are rejected before sorting.
                if (failure.equals(censor)) {
                    printlnError("failure code cannot equal censor code");
                    return false;
                }

                if (etype.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
                    try {
                        double df = Double.parseDouble(failure);
                        double dc = Double.parseDouble(censor);

                        if (df < md.getColumnMin(failure) || df > md.getColumnMax(failure)) {
                            throw new Exception("failure code is not in the range of values for column " + failure);
                        }

                        if (dc < md.getColumnMin(censor) || dc > md.getColumnMax(censor)) {
                            throw new Exception("censor code is not in the range of values for column " + censor);
                        }

                        // Ascending is used when the failure code is larger. Failure 1 with censor
                        // 0 sorts ascending, so rows coded 0 come before rows coded 1 at tied
                        // earlier keys. Failure 0 with censor 1 sorts descending, again putting
                        // the censor code first.
                        sortAscending[k] = (df > dc);

                    } catch (NumberFormatException ex) {
                        printlnError("invalid censor and/or event codes: " +
                                     censor + ", " + failure);
                        return false;
                    } catch (Exception ex) {
                        printlnError("invalid censor and/or event codes: " + ex);

                        return false;
                    }
                } else if (etype.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)) {

                    // Both codes must be levels of the categorical event column.
                    Vector levels = md.getCategoricalDataFieldLevels(eventVar);
                    if (levels.indexOf(censor) == -1) {
                        printlnError("censor code " + censor + " is not one of the class values of event variable " + eventVar);
                        return false;
                    }

                    if (levels.indexOf(failure) == -1) {
                        printlnError("failure code " + failure + " is not one of the class values of event variable " + eventVar);
                        return false;
                    }

                    // Categorical codes are compared as strings. Failure "dead" with censor
                    // "alive" gives ascending, because "dead" compares greater than "alive".
                    sortAscending[k] = (failure.compareTo(censor) > 0);

                } else {
                    // Any event type other than continuous or categorical fails the run.
                    printlnError("Invalid type for event variable " + eventVar + ": " + etype);
                    return false;
                }
            }

            boolean         alphabetical     = false;

            sortedFile = null;

            try {
                // Each pass writes to its own new temporary .dcf file.
                sortedFile = createWorkspaceTempFile("CoxReg", ".dcf");
            } catch (IOException ex) {
                printlnError("failed to create temporary file name: " + ex);
                return false;
            }


            // The message lists each key's label and column name in sort order.
            msg = m_baseText + ": Sorting on";
            for (int i=0; i<varType.length; i++) {
                msg = msg + varType[i] + sortColumnOrder[i];
            }

            if (++m_lastPass == 1) {
                EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {msg});
            } else {
                updateProgressIndicator(0, m_lastPass, msg);
            }

            // Sorting works in blocks of getMaxRowsPerBlock rows.
            int rowChunkSize = getMaxRowsPerBlock();
            ok = SortAndShuffle.sortBase(unsortedFile, sortedFile, md, this, rowChunkSize, sortColumnOrder, sortAscending, sortNAatTop, alphabetical, true, false);

            if (!ok) {
                sortedFile.delete();
                unsortedFile.delete();
                printlnError("sorting failed");
                return ok;
            }

            // In pass 2 the ID-sorted file is not kept. It is rewritten with a generated "_start_"
            // column, and that new file becomes the source for passes 1 and 0.
            if (iFile == 2) {
                newFile = null;
                try {
                    newFile    = createWorkspaceTempFile("CoxReg", ".dcf");
                    // The new meta data is a copy of md with a continuous "_start_" column marked
                    // dependent. Its statistics and counts are copied from the stop column,
                    // because start values are earlier stop values of the same ID, or 0.
                    XTMetaData newMd = new XTMetaData(md);
                    startVar         = "_start_";
                    newMd.appendContinousDataField(startVar);
                    newMd.setDataFieldRole(startVar, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
                    newMd.appendNumericInfo(startVar, newMd.getColumnMean(stopVar),
                                            newMd.getColumnMin(stopVar),
                                            newMd.getColumnMax(stopVar),
                                            newMd.getColumnStandardDeviation(stopVar), 0.0, CNKBuf.getDoubleNA());
                    newMd.appendCounts(startVar, ((long)newMd.getColumnRowCount(stopVar)), ((long)newMd.getColumnMissingCount(stopVar)));

                    msg = m_baseText + ": Creating start column for time dependent covariates";
                    updateProgressIndicator(0, ++m_lastPass, msg);
                    // createStartColumn also sets the row count of newMd to the number of rows it
                    // writes.
                    ok = createStartColumn(sortedFile, md, newMd, stopVar, startVar, idVar, newFile);

                    // From here on, md, props and the sort source all refer to the extended data.
                    // Later passes and the fitting model therefore see "_start_" as the start-time
                    // column, and the role is set on a new XTProps built from props.
                    md         = newMd;
                    props      = new XTProps(props);
                    props.set("columnRoles",  "_start_", XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
                    props.set(new String[] {"columnRoles", "roleSpecials", "_start_"},
                              SetSurvivalRolesPanel.TIME2_ROLE_ATTRIBUTE_TAG);

                    response.add(new String("_start_"));
                    unsortedFile       = newFile;

                    // Slot 2 holds the file with the start column, and the ID-sorted file is
                    // deleted immediately.
                    m_sortedDataFilePath[iFile]  = new String(newFile.getPath());
                    sortedFile.delete();
                } catch (IOException ex) {
                        printlnError("failed to create temporary file name: " + ex);
                        sortedFile.delete();
                        unsortedFile.delete();
                        return false;
                } catch (Exception ex) {
                    printlnError("failed to create start column");
                        sortedFile.delete();
                        unsortedFile.delete();
                        return false;
                }

            } else {
                // For passes 1 and 0, the sorted file itself is kept.
                m_sortedDataFilePath[iFile] = new String(sortedFile.getPath());
            }
            iFile--;
        }

        /*
          set up the input buffer
        */

        CNKBackingFileBuf[]    inBufs  = new CNKBackingFileBuf[nInputs];
        // One buffer is built per needed slot: slot 0 (stop-sorted) first, then slot 1
        // (start-sorted). Each buffer uses md, which is the extended meta data, with its row
        // count, when a start column was generated.
        for (int i=0; i<nInputs; i++) {
            CNKBackingFileBuf buf = new CNKBackingFileBuf();
            EngineNetworkManager.setBufColumnDescription(buf, md, getNetworkManager().getMaxCategoricalLevels());
            printlnDebug("node=" + getNodeName() + ", input=0" +
                         ", data cache=" + m_sortedDataFilePath[i]);
            buf.setFileName(m_sortedDataFilePath[i]);
            buf.setBackingFileRows(md.getNumRows());
            inBufs[i] = buf;
        }

        resetProgressDone();
        String msg = m_baseText + ": Computing parameter estimates";
        EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {msg});

        CNKProcCoxReg       proc1           = new CNKProcCoxReg();
        // The model text is built from the current md and props, so it includes the generated
        // start column when one exists.
        proc1.setModel(getModelAsString(md, props));
        proc1.setDataPassCount(m_lastPass);
        // The defaults are a tolerance of 0.0001 and 10 iterations, and the survival computation
        // is on.
        proc1.setEpsilon(props.getDouble("convergenceTolerance", 0.0001));
        proc1.setMaxIterations(props.getInt("maxIterations", 10));
        proc1.setComputeSurvival(props.getBoolean("computeSurvival", true));

        printlnVerbose("Cox regression: creating model");
        // Progress reports and interrupt checks go through doCallback only in interactive mode.
        // The callback is removed again before the procedure is deleted.
        if (MinerApp.isInteractive()) {
                proc1.setCallback(this);
        }

        ok = (getNetworkManager().executeCNKProcBase(getNodeID(), proc1, inBufs, false));

        // m_modelFilePath is set only in procExtractResults, so fitting counts as successful only
        // once a model file has been recorded there.
        ok &= (m_modelFilePath != null);

        proc1.setCallback(null);
        procDelete(proc1);

        // The start-sorted and ID-based files are removed right after fitting. Slot 0 is erased on
        // each return below.
        eraseSortedDataFile(2);
        eraseSortedDataFile(1);

        if (!ok) {
            eraseSortedDataFile(0);
            return false;
        }

        PredictEngineNode.isConflictingIO(outputSpecs, this);

        // With no output columns requested, no prediction runs: the model file is erased and the
        // fitting result is returned.
        if (outputSpecs.size() < 1) {
            eraseSortedDataFile(0);
            eraseModelFile();
            return ok;
        }

        /*
          predict from the original input data
        */

        printlnVerbose("Cox regression: creating CNKProcCoxPredict");
        msg = m_baseText + ": Predicting...";
        EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {msg});

        inBufs                     = new CNKBackingFileBuf[1];
        CNKBackingFileBuf buf      = new CNKBackingFileBuf();
        // Prediction reads the original, unsorted input cache with the original meta data.
        EngineNetworkManager.setBufColumnDescription(buf, origMd, getNetworkManager().getMaxCategoricalLevels());
        printlnDebug("node=" + getNodeName() + ", input=0" +
                     ", data cache=" + inputCacheFileName);
        buf.setFileName(inputCacheFileName);
        buf.setBackingFileRows(origMd.getNumRows());
        inBufs[0]                  = buf;

        CNKProcCoxRegPredict proc2      = new CNKProcCoxRegPredict();

        printlnVerbose("Cox regression: calling CNKProcCoxRegPredict.setModel");
        // The predictor loads the model from the XML file written through procExtractResults.
        proc2.setModel(m_modelFilePath);

        PredictEngineNode.defineOutputsFromSpecs(proc2, outputSpecs);
        // The survival setting is read from newColumns/survival, falling back to
        // newColumns/survivalType and then to "none". "column" takes survival times from a named
        // column, "time" uses one fixed time, and any other value, or an empty name or time,
        // leaves both unset.
        String val = props.getValue(new String[] {"newColumns", "survival"},
                                    props.getValue(new String[] {"newColumns", "survivalType"}, "none"));

        if (val.equals("column")) {

            val = props.getValue(new String[] {"newColumns", "survival", "survivalTimeColumn"}, "");



            if (val.length() > 0) {
                proc2.setSurvivalTimeColumn(val);
            }
        } else if (val.equals("time")) {
            val = props.getValue(new String[] {"newColumns", "survival", "survivalTime"}, "");
            if (val.length() > 0) {
                    // A non-numeric time throws NumberFormatException out of this method.
                    proc2.setSurvivalTime(Double.parseDouble(val));
            }
        }
        printlnVerbose("Cox regression: predicting from training data.");
        ok   = getNetworkManager().executeCNKProcBase(getNodeID(), proc2, inBufs, true);
        procDelete(proc2);
        // After prediction, the last sorted file and the model file are removed and the original
        // status text is restored.
        eraseSortedDataFile(0);
        eraseModelFile();
        EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {m_baseText});
        return ok;
    }

    /**
        Calculates the output meta data from the regenerated output specs.
        @param outputNum                Output number whose meta data is being calculated.
        @return                		XTMetaData object without data for the node result.
    */
    public XTMetaData calculateOutputMetaData(int outputNum) {
        // Only output 0 exists. Its meta data comes from output specs that are computed afresh.
        if (outputNum == 0) {
            return PredictEngineNode.calculateOutputMetaDataFromOutputSpecs(getOutputSpecs());
        }

        return null;
    }

    /**
     * Copies fixed-width rows from inputFile, which is sorted by ID, strata and stop, into newFile
     * with an added start time for each row. The start time is 0 for an ID's first written row and
     * the previous written row's stop time otherwise. Rows for ID 7 with stops 3, 5 and 9 get
     * starts 0, 3 and 5, and the next ID starts again at 0. Rows whose stop is NaN are dropped and
     * do not advance start.
     */
    protected boolean createStartColumn(File inputFile, XTMetaData md, XTMetaData newMd,
                                        String stopVar,  String startVar, String idVar, File newFile) throws Exception {
        // The stop and ID ordinals refer to the input layout, and the start ordinal to the output
        // layout.
        int stopCol   = md.nameToOrdinal(stopVar);
        int idCol     = md.nameToOrdinal(idVar);
        int startCol  = newMd.nameToOrdinal(startVar);

        FileInputStream       iStream      = new FileInputStream(inputFile);
        BufferedInputStream   iBuffer      = new BufferedInputStream(iStream);
        DataInputStream       iDataStream  = new DataInputStream(iBuffer);

        FileOutputStream      oStream      = new FileOutputStream(newFile);
        BufferedOutputStream  oBuffer      = new BufferedOutputStream(oStream);
        DataOutputStream      oDataStream  = new DataOutputStream(oBuffer);

        // The row buffers give the byte size of one row for each layout.
        DataCacheRowBuf       iRowBuf      = new DataCacheRowBuf(md);
        int                   iRowByteSize = iRowBuf.getBytesPerRow();

        DataCacheRowBuf       oRowBuf      = new DataCacheRowBuf(newMd);
        int                   oRowByteSize = oRowBuf.getBytesPerRow();
        byte[]                oData        = new byte[oRowByteSize];

        long                  iRowCount    = md.getNumRows();
        long                  curRow       = 0;
        long                  oRowCount    = 0;
        double                start        = 0;

        // The first row is read before the loop. Each iteration reads the next row at its end, so
        // stop and id describe the row being processed.
        iRowBuf.readRow(iDataStream);
        double                stop         = iRowBuf.getDouble(stopCol);
        // IDs are read and compared as doubles, which matches the earlier requirement that the ID
        // column not be categorical or string.
        double                id           = iRowBuf.getDouble(idCol);

        double                id1          = id;

        /* these assume that start col is inserted after stopCol */

        int     n1  = 8;
        // n is the byte offset of the start column in the output row, and input bytes before it
        // are copied unchanged.
        int     n   = oRowBuf.getColumnOffset(startCol);
        // When that offset lies past the end of an input row, the whole input row is copied and
        // the rest of the output row, up to its full length, is zero-filled.
        if (n > iRowByteSize) {
            n  = iRowByteSize;
            n1 = oRowByteSize;
        }

        for (; curRow < iRowCount; ) {
            // A change of ID resets start to 0. This check runs for every row, including those
            // with a NaN stop.
            if (id != id1) {
                start = 0;
                id1   = id;
            }
            if (!Double.isNaN(stop)) {
                byte[]  iData = iRowBuf.getDataBytes();
                int i;
                for (i=0; i<n; i++) {
                    oData[i] = iData[i];
                }

                int j;
                for (j=i; j<n1; j++) {
                    oData[j] = 0;
                }

                /* this depends on start column inserted after stopCol */
                for ( ; i<iRowByteSize; i++, j++) {
                    oData[j] = iData[i];
                }

                // The assembled bytes are loaded into the output row, and then setDouble writes
                // the start value into its column.
                oRowBuf.setData(oData, 0);
                oRowBuf.setDouble(startCol, start);

                oRowBuf.writeRow(oDataStream);
                // Within the same ID, the current stop becomes the next written row's start.
                start  = stop;
                oRowCount++;
            }

            curRow++;
            // Progress is reported every 200 rows; for example, 400 rows of 1000 gives 40.
            if (curRow % 200 == 0) {
                updateProgressIndicator((int) (100.0 * ((double) curRow / iRowCount)));
            }

            iRowBuf.readRow(iDataStream);
            stop   = iRowBuf.getDouble(stopCol);
            id     = iRowBuf.getDouble(idCol);
        }

        // The new meta data counts only the rows actually written.
        newMd.setNumRows(oRowCount);
        iDataStream.close();
        oDataStream.close();
        return true;
    }

    /**
     * Receives the running procedure. An interrupt request is turned into a procedure error, and
     * otherwise progress is reported.
     */
    public void doCallback(CNKProc proc) {
        if (proc == null) {
                return ;
        }

        if (getNetworkManager().isInterruptRequested()) {
                proc.setError("User interrupt requested");
                return ;
        }

        // The percentage uses the first input's row count; for example, 2500 rows done of 10000
        // gives 25.
        XTMetaData md = getInputMetaData(0);
        long        n = md.getNumRows();
        int npass     = proc.getDataPassCount();

        long        k = proc.getRowsDone();

        int p        = (int) (100.0 * ((double) k / n));
        // A pass count above m_lastPass marks a new pass, which is recorded and shown with the
        // base status text. Within a pass only the percentage changes.
        if (npass > m_lastPass) {
                        m_lastPass = npass;
                        updateProgressIndicator(p, npass, m_baseText);
        } else {
                        updateProgressIndicator(p);
        }
    }

}
