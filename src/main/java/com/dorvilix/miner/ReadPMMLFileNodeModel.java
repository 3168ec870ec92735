/*
 * Node model for a step that reads a PMML model file: it checks that a file path is set, shows the
 * fitted model as HTML, and renders the model to other output formats. transformModel picks an
 * output mode from a type description. Two types go through FOP with a numeric code, one goes to
 * RTF through JFOR, and any other type is written as HTML. For FOP and RTF, an XSL-FO stylesheet
 * is chosen from the model's algorithm unless the caller supplies one. getModelHTML maps each
 * algorithm to its HTML stylesheet, and the prediction getters pass this node to PredictNodeModel.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.w3c.dom.Element;

public class ReadPMMLFileNodeModel extends PredictableNodeModel {
    
    /**
     * Shows the properties dialog for the node
     *
     * @param modality Whether or not the dialog should appear modal
     */
    public void showPropertiesDialog(boolean modality) {
        
        // The dialog comes from a shared factory, so modality is set again on each call before it
        // is shown.
        NodeDialog dlg = ReadPMMLFileDialog.getReadPMMLFileDialog();
        dlg.setModal(modality);
        dlg.show(this);
    }
    
    public boolean isPropertiesValid() {
		// The properties are valid only once a non-empty filePath has been entered.
		return getXTProps().getValue("filePath").length() > 0;
	}
	
	public void showView(Frame frame) {
    	showHTMLViewer(this, getFittedModel());
    }  
    
    /**
     * Buffers the rendered output in memory and returns it as a String.
     */
    public static String transformModel(String title, XMLTree model, String type, String xslFile) {
        OutputStream outs = new ByteArrayOutputStream();
        transformModel(outs,title, model, type, xslFile);
        return outs.toString();
    }   
    
    /**
     * Writes the model's view to the stream in the requested output type
     */
    public static void transformModel(OutputStream outs, String title, XMLTree model, String type, String xslFile) {
        // t_type stays -1 on the RTF path, where it is not used; only the values 1 and 6 reach
        // transformWithFOP.
        int t_type = -1;
        boolean t_rtf = false;
        if (type.equals(WriteHTMLFileEngineNode.m_typeDescriptionList[1])) {
            t_type = 1;
        } else if (type.equals(WriteHTMLFileEngineNode.m_typeDescriptionList[2])) {
            t_type = 6;
        }
        else if (type.equals(WriteHTMLFileEngineNode.m_typeDescriptionList[3])) {
            t_rtf = true;
        }
        else {
            // A type matching none of entries 1 to 3 of the description list falls back to HTML
            // written as UTF-8 bytes, then returns early, so no stylesheet is chosen. A write
            // failure is only printed, so the stream may be left partly written.
            try {
                String html = getModelHTML(title, model);
                outs.write(html.getBytes("UTF-8"));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        String modelType = PredictNodeModel.getModelAlgorithm(model);
        String xslFilename = "";
        // A non-empty xslFile from the caller overrides the algorithm lookup. For an unrecognised
        // algorithm, xslFilename stays empty and is passed on as is.
        if (xslFile != null && xslFile.length() > 0) {
            xslFilename = xslFile;
        }
        else {
            if (modelType.equals("NNet")) {
                xslFilename = XMLTree.NEURAL_NETWORK_XSL_FO_FILE;
            } else if (modelType.equals("tree")) {
                xslFilename = XMLTree.TREE_XSL_FO_FILE;
            } else if (modelType.equals("glm")) {
                xslFilename = XMLTree.GENERAL_REGRESSION_XSL_FO_FILE;
            } else if (modelType.equals("cluster")) {
                xslFilename = XMLTree.CLUSTER_XSL_FO_FILE;
            } else if (modelType.equals("coxRegression")) {
                xslFilename = XMLTree.SURVIVAL_XSL_FO_FILE;
            } else if (modelType.equals("principleComponent")) {
                xslFilename = XMLTree.PRINCIPLE_COMPONENTS_XSL_FO_FILE;
            } else if (modelType.equals("naiveBayes")) {
                xslFilename = XMLTree.NAIVE_BAYES_XSL_FO_FILE;
            }
        }

            try {
                // Transform failures are printed, not rethrown, so the caller gets no sign that
                // the output is empty or incomplete.
                if (t_rtf)
                    model.transformWithJFOR(outs,title, xslFilename);
                else
                    model.transformWithFOP(outs, title, t_type, xslFilename);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    
   	/**
     * Get the model's 'view' HTML
     */
    public static String getModelHTML(String title, XMLTree model) {
        String modelType = PredictNodeModel.getModelAlgorithm(model);
        // The result stays empty for an unknown algorithm or a failed naive Bayes build;
        // showHTMLViewer relies on this to skip opening a window.
        String xslTransform = "";
        if (modelType.equals("NNet")) {
            xslTransform = model.getHtmlString(XMLTree.NEURAL_NETWORK_XSL_FILE, title);
        } else if (modelType.equals("tree")) {
            xslTransform = model.getHtmlString(XMLTree.TREE_XSL_FILE, title);
        } else if (modelType.equals("glm")) {
            xslTransform = model.getHtmlString(XMLTree.GENERAL_REGRESSION_XSL_FILE, title);
        } else if (modelType.equals("cluster")) {
            xslTransform = model.getHtmlString(XMLTree.CLUSTER_XSL_FILE, title);
        } else if (modelType.equals("coxRegression")) {
            xslTransform = model.getHtmlString(XMLTree.SURVIVAL_XSL_FILE, title);
        } else if (modelType.equals("principleComponent")) {
            xslTransform = model.getHtmlString(XMLTree.PRINCIPLE_COMPONENTS_XSL_FILE, title);
        } else if (modelType.equals("naiveBayes")) {
            try {
                // Builds the naive Bayes view from the first metadata element and from the first
                // child of the first NaiveBayesModel element, which is read as the properties
                // element. If either is missing, the exception is caught and the empty result is
                // kept.
                Element mdelm = (Element)model.getXML().getElementsByTagName(XTMetaData.META_DATA_NODE_TAG).item(0);
                Element propselm = (Element)model.getXML().getElementsByTagName("NaiveBayesModel").item(0);
                XTProps props = new XTProps((Element)propselm.getFirstChild());
                XTMetaData md = new XTMetaData(mdelm);
                xslTransform = NaiveBayesNodeModel.getView(props, md, title);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return xslTransform;
    }
    	/**
     * Shows the Command content as an HTMLViewer
     */
    public static void showHTMLViewer(ActivityNodeModel thisModel, XMLTree model) {
        // For example, the label "Scoring" gives the title "Scoring: Model".
        String title = thisModel.getLabelText()+": Model";
        String xslTransform  = getModelHTML(title, model);

        
        if (xslTransform.length() > 0) {
            new HtmlFrame(xslTransform);
        }
    }

    public XMLTree getFittedModel() {
        return super.getFittedModel();
    }

    public String getModelOutputType() {
        return PredictNodeModel.getModelOutputType(this);
    }
    
    public String getModelAlgorithm() {
        return PredictNodeModel.getModelAlgorithm(this);
    }
    
    public String getDependentVariable() {
        return PredictNodeModel.getDependentVariable(this);
    }
    
    public Vector getIndependentVariables() {
        return PredictNodeModel.getIndependentVariables(this);
    }
    
    public Vector getDependentVariables() {
        return PredictNodeModel.getDependentVariables(this);
    }
}
