/*
 * Builds the model document for a generalized linear model node on top of the logistic regression
 * node. The dependent variable is picked from categorical and continuous candidates. The data
 * dictionary is rewritten so that the chosen or reverse-sorted category comes first.
 * getModelAsString then splices a general regression model element, the term list and an optional
 * block of family, link, mean and variance settings in front of the closing IMML tag.
 * setCNKProcProps pushes the family, link and variance settings onto the proc before the
 * superclass adds the rest.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProcIGLM;

import java.util.Vector;

/**
 * GLMEngineNode extends LogisticRegressionEngineNode Allocates a CNKProcIGLM
 * proc and sets properties.
 *
 * @see LogisticRegressionEngineNode
 * @see EngineNode
 * @see CNKProcIGLM
 * @see com.dorvilix.cnkjava.CNKProc
 */
public class GLMEngineNode extends LogisticRegressionEngineNode
{

    /**
     * Returns the first continuous dependent variable if there is one, else the first categorical
     * one. When both kinds exist the continuous one wins, and when neither exists the result is
     * null.
     */
    public String getDepVar(XTProps props, XTMetaData md)
    {
        String cat_dep = PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);

        String cont_dep = PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);

        if (cat_dep == null && cont_dep != null)
            return cont_dep;
        if (cont_dep == null && cat_dep != null)
            return cat_dep;
        else
            return cont_dep;
    }


    /**
     * A null dependent variable is logged as an error and yields false, so model creation stops;
     * any non-null name passes.
     */
    protected boolean checkDepVar(String depVar, XTMetaData md)
    {
        if (depVar == null)
        {
            printlnError("can't create model: no dependent variable");
            return false;
        }
        else
            return true;
    }


    public String getDataDictionaryAsString() throws Exception
    {
        // This is overridden to apply the dependent data field category order,
        // if specified by the user.
        XTProps props = this.getNodeProperties();
        XTMetaData mdModel = getDataDictionayMetaData();
        String actualDepCol = getDepVar(props, mdModel);

        // Apply the specifiedCategory, if set.
        //
        String theValueForDependentVariable = props.getValue("probabilityFor");
        if (theValueForDependentVariable.equals("specifiedCategory"))
        {
            Vector levels = mdModel.getCategoricalDataFieldLevels(actualDepCol);
            String levelSpec = props.getValue("specifiedCategory", "");

            // An empty specifiedCategory is rejected before any reordering takes place.
            if (levelSpec.length() == 0)
                throw new Exception("Must specify a category");
            // The named level is swapped into slot 0, so levels [a, b, c] with spec c become [c,
            // b, a]. An index of 0 leaves the order as it is, and -1, meaning the level was not
            // found, also changes nothing.
            int levelSpecIndex = levels.indexOf(levelSpec);
            if (levelSpecIndex > 0)
            {

                String swap = (String) levels.get(0);
                levels.set(0, levelSpec);
                levels.set(levelSpecIndex, swap);
                mdModel.reorderCategoricalLevels(actualDepCol, levels);
            }
        }
        else
        {
            // Otherwise a categorical dependent field gets its sorted levels reversed, so sorted
            // [no, yes] is stored as [yes, no]; a continuous field is left untouched.
            if (mdModel.isCategoricalColumn(actualDepCol))
            {
                // Reverse the order of the sorted levels.
                Vector sorted = mdModel.getSortedCategoricalDataFieldLevels(actualDepCol);
                Vector reverseSorted = new Vector();
                for (int i = sorted.size() - 1; i >= 0; i--)
                    reverseSorted.add(sorted.get(i));
                mdModel.reorderCategoricalLevels(actualDepCol, reverseSorted);

            }
        }

        return mdModel.writeToString();
    }


    /**
     * Copies the mean setting onto the proc; an unset property is passed as an empty string.
     */
    protected void setMean(CNKProcIGLM proc, XTProps props) throws Exception
    {
        proc.setMean(props.getValue(MEAN_TAG, ""));
    }

    protected void setCNKProcProps(CNKProcIGLM proc, XTProps props) throws Exception
    {
        proc.setFamily(props.getValue(FAMILY_TAG, ""));
        proc.setLink(props.getValue(LINK_TAG, ""));
        proc.setVar(props.getValue(VAR_TAG, ""));

        // Let the superclass set the remaining properties.
        super.setCNKProcProps(proc, props);
    }


    /**
     * The dependent column here comes from the input 0 metadata, while the dictionary built below
     * uses the data dictionary metadata.
     */
    public String getModelAsString() throws Exception
    {

        XTProps props = this.getNodeProperties();
        XTMetaData md = getInputMetaData(0);
        String depCol = getDepVar(props, md);

        String modelXML = getDataDictionaryAsString();

        int i = modelXML.indexOf("</IMML>", 0);

        // Cuts off the closing IMML tag together with the one character before it and puts a
        // newline in their place, so the regression model is appended inside the document.
        if (i > 0)
        {
            modelXML = modelXML.substring(0, i - 1);
            modelXML += "\n";
        }


        modelXML += BEGIN_GENERALREGRESSIONMODEL;

        if (depCol != null)
            modelXML += xmlQuote(depCol);
        else
            modelXML += "\"?????\"";

        modelXML += MODEL_TYPE + "\"" + getModelType() + "\"/>\n";
        modelXML += getTermsAsString();

        // build glm extra information tag.
        //
        String family = props.getValue(FAMILY_TAG, "");
        String link = props.getValue(LINK_TAG, "");
        String mean = props.getValue(MEAN_TAG, "");
        String var = props.getValue(VAR_TAG, "");

        // The extra-info block appears only if at least one of family, link, mean or variance is
        // non-empty, and each child tag is written only for a non-empty value.
        if (family.length() > 0 || link.length() > 0 || mean.length() > 0 || var.length() > 0)
        {
            StringBuffer extra = new StringBuffer("<ModelExtraInfo>\n");
            if (family.length() > 0)
            {
                extra.append("<Family val=\"");
                extra.append(family);
                extra.append("\" />\n");
            }
            if (link.length() > 0)
            {
                extra.append("<Link val=\"");
                extra.append(link);
                extra.append("\" />\n");
            }
            if (mean.length() > 0)
            {
                extra.append("<Mean val=\"");
                extra.append(mean);
                extra.append("\" />\n");
            }
            if (var.length() > 0)
            {
                extra.append("<Var val=\"");
                extra.append(var);
                extra.append("\" />\n");
            }
            extra.append("</ModelExtraInfo>\n");
            modelXML += extra.toString();
        }



        // Re-closes the document that was opened up above.
        modelXML += "</IMML>";
        modelXML += "\n";

        return modelXML;

    }
}
