/*
 * Runs a fitted model from an upstream node over new data, as one node in a worksheet network. The
 * node either links to its model parent by ID or keeps its own copy of the parent's fitted XML
 * tree; setPredictNodeModel chooses which. setPredictNodeProperties builds the output-column
 * settings from the parent's model output type and algorithm, and stateChanged repeats both calls
 * when the first model input changes. The static helpers resolve the fitted tree (stored copy
 * first, then the parent) and read the output type, algorithm and variable lists from its first
 * model element after any Header and meta data. showView uses the same type and algorithm to pick
 * a viewer.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ClassificationTreeGUI;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PredictNodeModel extends ActivityNodeModel
									implements PMMLImportable, PMMLExportable

{

	public static final String DEFAULT_LABEL = "Predict";
	/**
	 * Built once when the class loads; buildDefaultElement returns null if the DOM document cannot
	 * be created.
	 */
	private static final Element DEFAULT_XML_ELEMENT = buildDefaultElement();
	/**
	 * Shared template. Each new node starts from DEFAULT_INFO.copy() rather than from this object
	 * itself.
	 */
	private static final XTNetwork.NodeInfo DEFAULT_INFO = buildDefaultInfo();

	private static final String[] modelTypes = { "GeneralRegressionModel", "TreeModel" };
	private static final int[] modelTypeCodes = { 0, 1 };
	
	public PredictNodeModel(Element elt)
	{
		super(elt);
	}

	
	public PredictNodeModel(XTNetwork.NodeInfo elt)
	{
		super(elt);
	}
		
    public PredictNodeModel(PredictableNodeModel nodeModel)
    {
    	this(nodeModel, true, true);
    }
    
    
    /**
     * The model is linked before the properties are built. This lets the sameType test in
     * setPredictNodeProperties see the parent's model. With setModel false, modelParent stays
     * null, this node's getModelOutputType() yields "", and sameType is false.
     */
    public PredictNodeModel(PredictableNodeModel nodeModel, boolean setModel, boolean setProperties)
    {
    	super(DEFAULT_INFO.copy());

    	if(setModel)
    		setPredictNodeModel(nodeModel, true);
    	
    	if(setProperties)
    		setPredictNodeProperties(nodeModel, true);
    }
    
    
	public void setPredictNodeModel(PMMLExportable exportModel, boolean staticModel)
	{
		setPredictNodeModel(this, exportModel, staticModel);		
	}
	

	/**
	 * Both arguments must be ActivityNodeModel instances, or the casts throw ClassCastException.
	 * modelParent and executeAfter both get the parent's ID as a string, e.g. ID 12 gives "12".
	 */
	public static void setPredictNodeModel(PMMLImportable importModel, PMMLExportable exportModel,
															boolean staticModel)
	{			
	    ActivityNodeModel aNodeModel = (ActivityNodeModel)exportModel;		
	    ActivityNodeModel thisModel = (ActivityNodeModel)importModel;
		
		thisModel.m_nodeInfo.modelParent = Integer.toString(aNodeModel.getID());
		thisModel.m_nodeInfo.executeAfter = thisModel.m_nodeInfo.modelParent;

    	// With staticModel true, a copy is taken only from a computed parent. A computed parent
    	// without a fitted model shows an error and keeps the link. An uncomputed parent clears
    	// the link, the ordering and the copy, so isPropertiesValid then returns false. With
    	// staticModel false, only the copy is cleared and the node reads the parent live.
    	if(staticModel)	// Keep a copy of the fitted model
       	{
    		if(aNodeModel.getState() == ActivityNodeComputed.instance())
    		{
    			XMLTree fitXmlTree = exportModel.getFittedModel();

    			if(fitXmlTree != null)
    		  	{   						    		
   					thisModel.m_nodeInfo.model = new XTNetwork.ModelInfo(fitXmlTree);
   					fitXmlTree = null;
    		  		
   					// Only a request to the JVM; collection may or may not happen.
   					System.gc();
    		  	}
    			else
    			{
    				// The computed input has no fitted model to copy
    				AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
    							MinerApp.getText("PredictNodeModel_msg_nodeHasnoFittedModel"),
    							MinerApp.getText("PredictNodeModel_msg_predictNodeCreationError"),
    							JOptionPane.ERROR_MESSAGE);		
    			}
    		}
    		else
    		{    			
    			thisModel.m_nodeInfo.executeAfter = null;
    			thisModel.m_nodeInfo.modelParent = null;
    			thisModel.m_nodeInfo.model = null;
    		}
    	}
    	else
    		thisModel.m_nodeInfo.model = null;
	}
	
	
	public void setPredictNodeProperties(PMMLExportable exportModel, boolean changeLabel)
	{
		setPredictNodeProperties(this, exportModel, true, changeLabel);		
	}
	

	/**
	 * predictNode controls only the label handling. The output-column settings are rebuilt from
	 * the export model whatever its value.
	 */
	public static void setPredictNodeProperties(PMMLImportable importModel, PMMLExportable exportModel,
														boolean predictNode, boolean changeLabel)
	{
		String modelOutputType = null;
		String modelAlgorithm = null;
		String dependentVar = null;
		Vector independentVars = null;
		String[] booleanPath = null;
		XTProps props = null;	
		
		// Leaves the properties untouched whenever MinerApp.isRunning() is true.
		if(MinerApp.isRunning())
			return;		

	    ActivityNodeModel aNodeModel = (ActivityNodeModel)exportModel;
	    ActivityNodeModel thisModel = (ActivityNodeModel)importModel;
		
		// Case 1 - Make default label with export model
		// Make the properties based on model type
		
	 	// If a file input node and it's not computed
		if(exportModel instanceof ReadPMMLFileNodeModel && !aNodeModel.getState().equals(ActivityNodeComputed.instance()))
		{
			// A file-reading parent has no model type until it is computed. Dropping
			// modelOutputType makes showPropertiesDialog fall back to the fitted model or ask the
			// user.
			thisModel.getXTProps().removeProperty(new String[] { "modelOutputType" });
			return;
		}
		
		if(predictNode)
		{
			// The default label always follows the parent, e.g. "Tree 1" gives "Predict: Tree 1".
			// The visible label changes only when changeLabel is set, so stateChanged keeps a
			// label the user has edited.
			thisModel.setDefaultLabel("Predict: "+aNodeModel.getDefaultLabel());
			
			if(changeLabel)
				thisModel.setLabelText("Predict: "+aNodeModel.getLabelText());
		}
		
		props = thisModel.getXTProps();
				
		// An output type other than the five handled below reaches the RuntimeException branch.
		// This includes "" from a parent with no fitted model.
		modelOutputType = exportModel.getModelOutputType();
		modelAlgorithm = exportModel.getModelAlgorithm();
		dependentVar = exportModel.getDependentVariable(); // Keep even for unsupervised - this is dependent only if supervised model
		independentVars = exportModel.getIndependentVariables(); // Keep even for unsupervised
		
		// One reusable two-part path of group and key. Branches below reassign element 0 before
		// use, e.g. the cluster branch moves it to "copyInputColumns".
		booleanPath = new String[] { "newColumns", "" };		
		XTProps parentProps = aNodeModel.getXTProps();
		
		// Compares against this node's current fitted model, not its stored properties. When the
		// type or algorithm differs, the newColumns and copyInputColumns groups are dropped, so
		// the defaults below start fresh.
		boolean sameType = modelOutputType.equals( importModel.getModelOutputType()) &&
						   modelAlgorithm.equals(importModel.getModelAlgorithm());								
		
		// These four entries are removed on every call and rebuilt only where a branch writes
		// them. Neural-net settings therefore do not linger after switching to another algorithm.
		String[] delPath = new String[] { "hiddenLayers" };
		
		props.removeProperty(delPath);
		
		
		delPath[0] = "numNodesHiddenLayer";
		props.removeProperty(delPath);
		
		if(!sameType)
		{
			delPath[0] = "newColumns";
			props.removeProperty(delPath);
			delPath[0] = "copyInputColumns";
			props.removeProperty(delPath);
		}
		
		delPath[0] = "columnRoles";
		props.removeProperty(delPath);
		delPath[0] = "modelDependentVar";
		props.removeProperty(delPath);

            
		if(modelOutputType.equals("classification"))
		{					
			booleanPath[1] = "probability";
			// Each set(path, getBoolean(path, d)) rewrites the entry from its current value, with
			// d as the fallback.
			props.set(booleanPath, props.getBoolean(booleanPath, true));
			booleanPath[1] = "classification";
			props.set(booleanPath, props.getBoolean(booleanPath, true));
			booleanPath[1] = "agreement";
			props.set(booleanPath, props.getBoolean(booleanPath, false));
			booleanPath[1] = "probabilityFor";
			// The fallback order is this node's value, then the parent's value, then
			// "allCategories".
			String temp = parentProps.getValue(booleanPath, "allCategories");
			props.set(booleanPath, props.getValue(booleanPath, temp));
			booleanPath[1] = "specifiedCategory";
		
			// Copy the cat name if it is set in the parent (model props)
			temp = props.getValue(booleanPath, parentProps.getValue(booleanPath, ""));
				
			// specifiedCategory is written only when this node or the parent has a non-empty
			// value.
			if(!temp.equals(""))  // Don't override default (blank) if it is not set in model
				props.set(booleanPath, temp);			
		}
		else if(modelOutputType.equals("regression"))
		{
			booleanPath[1] = "fittedValues";
			props.set(booleanPath, props.getBoolean(booleanPath, true));
			booleanPath[1] = "residuals";
			props.set(booleanPath, props.getBoolean(booleanPath, false));
		}
		else if(modelOutputType.equals("cluster"))
		{
			booleanPath[1] = "clusterMembership";
			props.set(booleanPath, props.getBoolean(booleanPath, true));
			booleanPath[1] = "distanceToCenter";
			props.set(booleanPath, props.getBoolean(booleanPath, false));

			booleanPath[0] = "copyInputColumns";
			booleanPath[1] = "clusterColumns";
			props.set(booleanPath, props.getBoolean(booleanPath, true));
			booleanPath[1] = "clusterOther";
			props.set(booleanPath, props.getBoolean(booleanPath, false));
		}
		else if(modelOutputType.equals("dimensionReduction"))
		{
			
			booleanPath[0] = "newColumns";			
			booleanPath[1] = "scores";
			props.set(booleanPath, props.getBoolean(booleanPath, true));
	
			booleanPath[0] = "copyInputColumns";
			booleanPath[1] = XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG;					
			props.set(booleanPath, props.getBoolean(booleanPath, false));
			booleanPath[1] = "other";
			props.set(booleanPath, props.getBoolean(booleanPath, false));
		
			// Copy which inputs will be used in the model
			booleanPath[0] = "featureVariables";
			// For dimension reduction the parent's featureVariables names replace the variables
			// read from the export model. Each name is marked true under this node's
			// featureVariables.
			independentVars = parentProps.getSubProperties("featureVariables");
			
			for(int i=0; i<independentVars.size(); i++)
			{
				booleanPath[1] = (String)independentVars.get(i);
				props.set(booleanPath, true);
			}
		}
		else if(modelOutputType.equals("survival"))
		{
			booleanPath[0] = "newColumns";			
			booleanPath[1] = "risk";
			props.set(booleanPath, props.getBoolean(booleanPath, true));
			booleanPath[1] = "survival";		
			// The "survival" entry holds a string, default "none", not a boolean, although it sits
			// in the newColumns group.
			props.set(booleanPath, props.getValue(booleanPath, "none"));			
		}	
		else
			throw new RuntimeException("Model type not recognized: "+modelOutputType);
		
		// Copies both hidden-layer settings and every columnRoles entry from the parent. A role
		// missing in the parent is stored as "".
		if(modelAlgorithm.equals("NNet"))
		{			
			String prop = "hiddenLayers";
			props.set(prop, parentProps.getValue(prop));

			prop = "numNodesHiddenLayer";
			props.set(prop, parentProps.getValue(prop));
			
			booleanPath[0] = "columnRoles";						
			Vector columns = parentProps.getSubProperties(booleanPath[0]);
			
			for(int i=0; i<columns.size(); i++)
			{
				booleanPath[1] = (String)columns.get(i);		
				props.set(booleanPath, parentProps.getValue(booleanPath, ""));
			}			
		}
		
		// Cluster and dimension reduction keep their other default settings
		if(!modelOutputType.equals("cluster") && !modelOutputType.equals("dimensionReduction"))
		{
			// Defaults for the other three types: keep dependent columns, drop independent and
			// other columns.
			booleanPath[0] = "copyInputColumns";
			booleanPath[1] = XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG;		   
			props.set(booleanPath, props.getBoolean(booleanPath,  false));
			booleanPath[1] = XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG;
			props.set(booleanPath, props.getBoolean(booleanPath,  true));
			booleanPath[1] = "other";			
			props.set(booleanPath, props.getBoolean(booleanPath, false));

			if(modelOutputType.equals("survival"))
			{
				// Survival stores one true flag per response variable under modelDependentVar. The
				// other types store a single string value there. The earlier removal lets the
				// shape switch cleanly.
				Vector responseVars = exportModel.getDependentVariables();
				booleanPath[0] = "modelDependentVar";
				
				for(int i=0; i<responseVars.size(); i++)
				{
					booleanPath[1] = (String)responseVars.get(i);
					props.set(booleanPath, true);
				}				
			}
			else
				props.set("modelDependentVar", dependentVar);
			
			booleanPath[0] = "modelIndependentVar";
			
			for(int i=0; i<independentVars.size(); i++)
			{
				booleanPath[1] = (String)independentVars.get(i);
				props.set(booleanPath, true);
			}
		}
		
		// showPropertiesDialog reads the stored modelOutputType before anything else.
		props.set("modelOutputType", modelOutputType);
		props.set("modelAlgorithm", modelAlgorithm);
		
		// Heap management
		dependentVar = null;
		modelAlgorithm = null;
		modelOutputType = null;
		independentVars = null;
		booleanPath = null;
		props = null;
		
		// Locals are cleared and collection is requested, as after the model copy above.
		System.gc();		
	}	
	

	/**
	 * False only when the node has neither a parent link nor a stored copy, for example after
	 * linking to an uncomputed parent in static mode.
	 */
	public boolean isPropertiesValid()
	{
		XTNetwork.NodeInfo nodeInfo = getNodeInfo();

		return nodeInfo.modelParent != null || nodeInfo.model != null;
	}
	
	
	/**
	 * Acts only in deep mode. Deep mode is switched off while this node refreshes and switched
	 * back on before super.stateChanged runs.
	 */
	public void stateChanged(ChangeEvent e)
	{
		if(ActivityNodeState.isDeepMode())
		{
			ActivityNodeState.setDeepMode(false);

			// Need to revalidate for this node as well
			MinerApp.invalidateNode(getDocument(), Integer.toString(getID()));

			// Only the first model input is used as the parent. With no inputs, the node is only
			// invalidated.
			if(m_modelInputs.size() > 0)
			{
				PMMLExportable parent = (PMMLExportable) m_modelInputs.get(0);
				// A snapshot taken before the refresh. The engine network is marked dirty only
				// when the refreshed node info differs from it.
				XTNetwork.NodeInfo old = getNodeInfo().copy();
				
					// Properties are built before relinking, so sameType compares against the
					// previous model. The relink uses staticModel false, which clears any stored
					// copy and keeps a live link.
					setPredictNodeProperties(parent, false);				
					setPredictNodeModel(parent, false);				

				if(!old.equals(getNodeInfo()))
					getDocument().setEngineNetworkDirty();
			}

			ActivityNodeState.setDeepMode(true);
			super.stateChanged(e);

		}
	}
	
	
	/**
	 * Stores the tree without the computed-state check that setPredictNodeModel performs.
	 */
	private void setModel(XMLTree fitXmlTree)
	{
		m_nodeInfo.model = new XTNetwork.ModelInfo(fitXmlTree);		
	}


	
	public void setDefaultLabel(String newLabel)
	{		
		m_nodeInfo.defaultLabelText = newLabel;		
	}
	
	
	public String getDefaultLabel()
	{
		return m_nodeInfo.defaultLabelText;
	}
	
	
	/**
	 * The stored type wins, then the fitted model's type. Codes 0 to 4 stand for regression,
	 * classification, cluster, dimensionReduction and survival.
	 */
	public void showPropertiesDialog(boolean modality)
	{
		XTProps props = getXTProps();

		String	modelType = props.getValue("modelOutputType");		
	
		if(modelType.length() == 0)
		{
			// Fall back to the type of the fitted model
			String modelTypeFromModel = getModelOutputType();
			
			if(modelTypeFromModel != null && modelTypeFromModel.length() > 0)
				modelType = modelTypeFromModel;
		}
		
		int type = 0;
				
		if(modelType.equals("regression"))
			 type = 0;
		else if(modelType.equals("classification"))
			type = 1;
		else if(modelType.equals("cluster"))
			type = 2;
		else if(modelType.equals("dimensionReduction"))
			type = 3;
		else if(modelType.equals("survival"))
			type = 4;
		else  // Unknown model type - ask the user
		{					
			// The selected index is used directly as the type code. The order of
			// PredictionPanel.modelTypes must therefore match the switch below.
			JComboBox modelSelCB = new JComboBox(PredictionPanel.modelTypes);
						
			JPanel modelTypePanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0; gbc.gridy = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 1.0;
			
			modelTypePanel.add(new JLabel(MinerApp.getText("PredictionDialog_modelSelect")), gbc);
			++gbc.gridx;
			gbc.weightx = 1.0;
			modelTypePanel.add(modelSelCB, gbc);
							
			int act = AcceleratorOptionPane.showOKCancelDialog(MinerApp.getMainFrame(),
					modelTypePanel,
	       			MinerApp.getText("PredictionDialog_unknownModel"),
	       			JOptionPane.INFORMATION_MESSAGE);
			
			// Cancel closes without opening the prediction dialog. Any other result writes the
			// chosen type back to the properties.
			if(act == JOptionPane.CANCEL_OPTION)
				return;

			type = modelSelCB.getSelectedIndex();
			
			switch(type)
			{
				case 0: props.set("modelOutputType", "regression"); break;
				case 1: props.set("modelOutputType", "classification"); break;
				case 2: props.set("modelOutputType", "cluster"); break;
				case 3: props.set("modelOutputType", "dimensionReduction"); break;
				case 4: props.set("modelOutputType", "survival"); break;
			}
		}
								
		// One shared dialog instance, set to the requested modality before each show.
		PredictionDialog dialog = PredictionDialog.getInstance();
		dialog.setModal(modality);					
		dialog.show(this, type);
	}
	
	
	/**
	 * One input and one output; the label comes from DEFAULT_LABEL.
	 */
	private static final XTNetwork.NodeInfo buildDefaultInfo()
	{
		XTNetwork.NodeInfo info = new XTNetwork.NodeInfo();

		info.guiClass = "com.dorvilix.miner.PredictNodeModel";
		info.engineClass = "com.dorvilix.miner.PredictEngineNode";
		info.numInputs = 1;
		info.numOutputs = 1;
		info.labelText = DEFAULT_LABEL;
		info.smallIcon = "predict_small.gif";
		info.largeIcon = "predict_large.gif";
		
		return info;
	}
	

    /**
     * Holds the same class names, counts, label and icons as buildDefaultInfo, so changes to one
     * need the same change in the other. Any failure prints the stack trace and returns null.
     */
    private static final Element buildDefaultElement() 
    {	
    	Element activityNode = null;

    	try
    	{
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	Document doc = factory.newDocumentBuilder().newDocument();

	    	// Copy the default node, but change the attributes.  Can't change a detached node
	    	activityNode = doc.createElement(XTNetwork.ACTIVITY_NODE_NODE_TAG);

	    	// We can set these now statically, but ideally the model should create from a default

	    	activityNode.setAttribute(XTNetwork.GUI_CLASS_ATTRIBUTE_TAG, "com.dorvilix.miner.PredictNodeModel");
	    	activityNode.setAttribute(XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG, "com.dorvilix.miner.PredictEngineNode");
	    	activityNode.setAttribute(XTNetwork.NUM_INPUTS_ATTRIBUTE_TAG, "1");
	    	activityNode.setAttribute(XTNetwork.NUM_OUTPUTS_ATTRIBUTE_TAG, "1");

	    	Element displayInfo = doc.createElement(XTNetwork.DISPLAY_INFO_NODE_TAG);
	    	activityNode.appendChild(displayInfo);
	    	displayInfo.setAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG, "Predict");
	    	displayInfo.setAttribute(XTNetwork.SMALL_ICON_ATTRIBUTE_TAG, "predict_small.gif");
	    	displayInfo.setAttribute(XTNetwork.LARGE_ICON_ATTRIBUTE_TAG, "predict_large.gif");

    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    	return activityNode;
    }
    
	    
	public XMLTree getModelProperties()
	{
		return getModelProperties(this);
	}


	
	// Stored model if present, otherwise the fitted model of the model parent
	
	protected static XMLTree getModelProperties(ActivityNodeModel thisModel)
	{
		XMLTree tree = null;
		 
		try
		{
			if (thisModel.m_nodeInfo.model != null)
			{
				tree = thisModel.m_nodeInfo.model.getXMLTree();
			}
			else if(thisModel.m_nodeInfo.modelParent != null)
			{
				// modelParent must be a decimal ID string. A NumberFormatException, or a found
				// area that is not an ActivityNodeArea, falls through to the catch and returns
				// null.
				BaseNodeArea area = thisModel.getDocument().findFlatNodeByID(Integer.parseInt(thisModel.m_nodeInfo.modelParent));

				ActivityNodeModel model = area != null ? ((ActivityNodeArea)area).getNodeModel() : null;

				if (model != null && model instanceof PMMLExportable)
					tree = ((PMMLExportable)model).getFittedModel();	
			}
			
			return tree;
		}
		catch(Exception e)
		{
			return null;
		}		
	}
	
	
	/**
	 * The order of the tests decides the viewer. Tree models go to the tree GUI, naive Bayes only
	 * when it is classification, and GLM for classification or regression. Cluster is chosen by
	 * output type whatever the algorithm, and NNet by algorithm whatever the type, before
	 * principal components and survival. Anything else falls back to super.showView, and errors
	 * are printed.
	 */
	public void showView(Frame frame)
	{
		try
		{
			XMLTree modTree = getFittedModel();
			
			String modelOutputType = getModelOutputType(modTree);
			String modelAlgorithm = getModelAlgorithm(modTree);
	
			XMLTree xt = null;
			
			boolean isClassification = modelOutputType.equals("classification");
			boolean isRegression = modelOutputType.equals("regression");
			boolean isCluster = modelOutputType.equals("cluster");
			boolean isTree = modelAlgorithm.equals("tree");
			boolean isNaiveBayes = modelAlgorithm.equals("naiveBayes");
			boolean isGLM = modelAlgorithm.equals("glm");
			boolean isNeuralNet = modelAlgorithm.equals("NNet");
			boolean isSurvival = modelOutputType.equals("survival");
			boolean isPrinComp = modelAlgorithm.equals("principleComponent");
	
			
			// A naive Bayes tree is wrapped as XTProps; the other models are wrapped in a plain
			// XMLTree.
			if (isNaiveBayes)
				xt = new XTProps(modTree.getXML());
			else
				xt = new XMLTree(modTree);
			
			
			if (xt != null && (isClassification || isRegression) && isTree)
			{
				 ClassificationTreeGUI gui = new MinerClassificationTreeGUI(
						 new TreeCollection(xt,
								 getInputMetaData(0),
								 this.getID(),
								 this.getDocument().getWorksheetID()),
						 this.getLabelText());											 
	          gui.show();
			}
			else if (xt != null && isClassification && isNaiveBayes)
			{					
					String htmlString  = NaiveBayesNodeModel.getView(
							new XTProps(xt),
							getInputMetaData(0),
							this.getLabelText());
					
					new HtmlFrame(htmlString);
			}		
			else if (xt != null && (isClassification || isRegression) && isGLM)
			{					
					String htmlString  = xt.getHtmlString(
							XMLTree.GENERAL_REGRESSION_XSL_FILE,
							this.getLabelText());
					
					new HtmlFrame(htmlString);
			}			
			else if (xt != null && isCluster)
			{
				String htmlString  = xt.getHtmlString(
						XMLTree.CLUSTER_XSL_FILE,
						this.getLabelText());
				
				new HtmlFrame(htmlString);
			}
			//Neural Network Viewer
			else if (xt != null && isNeuralNet)
			{
				String htmlString  = xt.getHtmlString(
						XMLTree.NEURAL_NETWORK_XSL_FILE,
						this.getLabelText());
				
				// isRegression lets the neural-net viewer tell regression from classification
				// output.
				ClassificationNeuralNetworkNodeModel.showNeuralNetViewer(htmlString, this, isRegression);
			}
			else if (xt != null && isPrinComp)
			{
				String htmlString  = xt.getHtmlString(
						XMLTree.PRINCIPLE_COMPONENTS_XSL_FILE,
						this.getLabelText());
				
				new HtmlFrame(htmlString);
			}
			else if (xt != null && isSurvival)
			{
				Element ele = xt.getXML();
				NodeList list = ele.getElementsByTagName("BaselineSurvival");
				// getElementsByTagName searches all descendants. A BaselineSurvival element
				// anywhere selects the graphical viewer, and its absence falls back to HTML.
				if (list.getLength() > 0)
				{
					SurvivalViewer gui = new SurvivalViewer(
						xt,
						this.getDocument().getWorksheetID(),
						this.getID(),
						this.getLabelText());
					
					gui.show();
				}
				else
				{
					String htmlString  = xt.getHtmlString(
						XMLTree.SURVIVAL_XSL_FILE,
						this.getLabelText());
					new HtmlFrame(htmlString);
				}
			}
			else
			{
				super.showView(frame);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	// Model methods for the PMMLExportable interface

	public XMLTree getFittedModel()
	{
		return getFittedModel(this);
	}
	
	
	public String getModelOutputType()
	{
		return getModelOutputType(this);
	}
	
	
	public String getModelAlgorithm()
	{
		return getModelAlgorithm(this);
	}
	

	public String getDependentVariable()
	{
		return getDependentVariable(this);
	}
	
	
	public Vector getIndependentVariables()
	{
		return getIndependentVariables(this);
	}
	
	
    public Vector getDependentVariables()
    {
    	return getDependentVariables(this);
    }
	
	
	/**
	 * A node that only exports answers for itself. An importing node such as this one returns its
	 * stored copy first, then asks its model parent by ID. A chain of predict nodes therefore
	 * resolves to the first stored copy or exporting node. The result is null with no document, a
	 * missing parent area, or neither link nor copy.
	 */
	public static XMLTree getFittedModel(ActivityNodeModel model)
	{
	    XTNetwork.NodeInfo ni = model.getNodeInfo();	    

	    if(model instanceof PMMLExportable && !(model instanceof PMMLImportable) )
	    	return ((PMMLExportable)model).getFittedModel();
	       
	    if(ni.model != null)
	        return ni.model.getXMLTree();
	        
	    if(ni.modelParent != null)
	    {	        
	        WorksheetDocument doc = model.getDocument();
	        if(doc == null)
	            return null;
	            
	        ActivityNodeArea area = (ActivityNodeArea)doc.findFlatNodeByID(Integer.parseInt(ni.modelParent));
	        if(area == null)
	            return null;
	            
		    // The parent node model is cast to PMMLExportable without a check.
		    return ((PMMLExportable)area.getNodeModel()).getFittedModel();
	    }

    	return null;
	}
    
	/**
	 * Resolves the fitted tree again on every call, so the result follows the parent's current
	 * model.
	 */
	public static String getModelOutputType(ActivityNodeModel model)
	{
		return getModelOutputType(getFittedModel(model));		
	}
	

	public static String getModelAlgorithm(ActivityNodeModel model)
	{
		return getModelAlgorithm(getFittedModel(model));		
	}
	
	
	public static XTMetaData getFittedModelMetaData(ActivityNodeModel model)
	{
		return getFittedModelMetaData(getFittedModel(model));				
	}

	
	public static XTMetaData getFittedModelMetaData(XMLTree fittedModel)
	{
		XTMetaData md = null;
		
		if(fittedModel == null)
			return null;
		
		try
		{	
			// Uses the first meta data element anywhere in the tree. The result is null when none
			// exists or when reading fails.
			Element element = (Element)fittedModel.getXML().getElementsByTagName(XTMetaData.META_DATA_NODE_TAG).item(0);
			
			if(element != null)
				md = new XTMetaData(element);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return md;		
	}
	
	
	public static String getDependentVariable(ActivityNodeModel model)
	{
		try
		{
			// Returns "" when the model has no meta data or anything throws. Otherwise the choice
			// is left to PredictEngineNode with this node's properties.
			XTMetaData md = getFittedModelMetaData(model);
			
			if(md == null)
				return "";
			
			XTProps props = model.getXTProps();
			return PredictEngineNode.getFirstDependentVar(props, md);			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return "";
	}


	// The first dependent is used for regression/classification,
	// all dependents for survival

    public static Vector getDependentVariables(ActivityNodeModel model)
    {
    	try
    	{
    		// Each failure path returns a new empty Vector rather than null.
    		XTMetaData md = getFittedModelMetaData(model);

    		if(md == null)
    			return new Vector();

    		XTProps props = model.getXTProps();
    		return PredictEngineNode.getDependentVars(props, md);
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

    	return new Vector();
    }
	

	public static Vector getIndependentVariables(ActivityNodeModel model)
	{
		try
		{
			// Returns an empty Vector on missing meta data or error, like getDependentVariables.
			XTMetaData md = getFittedModelMetaData(model);
			
			if(md == null)
				return new Vector();
			
			XTProps props = model.getXTProps();
			return PredictEngineNode.getIndependentVars(props, md);			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return new Vector();
	}
	

    // Protected to allow other models
    
	protected static String getModelAlgorithm(XMLTree fittedModel)
	{	
		// Maps the model element's tag to an algorithm name, e.g. "TreeList" gives "tree" and
		// "SurvivalModel" gives "coxRegression". Unmapped tags, or a tree that is not IMML, give
		// "".
		Element modelElement = getModelElement(fittedModel);
		
		if(modelElement != null)
		{
			String modelName = modelElement.getNodeName();
			
			
			if(modelName.equals("NeuralNetwork"))
			{
				return "NNet";
			}
			else if (modelName.equals("TreeList"))
			{
				return "tree";
			}
			else if (modelName.equals("GeneralRegressionModel"))
			{
				return "glm";
			}
			else if (modelName.equals("NaiveBayesModel"))
			{
				return "naiveBayes";
			}
			else if (modelName.equals("ClusteringModel"))
			{
				return "cluster";
			}
			else if (modelName.equals("PrincipalComponentsModel"))
			{
				return "principleComponent";
			}
			else if (modelName.equals("SurvivalModel"))
			{
				return "coxRegression";
			}
		}
		
	    return "";		
	}
	
	
	// get the model element - skips the header and the meta data if present
	
    protected static Element getModelElement(XMLTree fittedModel)
    {
		// Only a root named IMML is searched. The children are cast to Element, so the model
		// element must follow directly with no text nodes in between. For example, IMML with
		// Header, meta data and TreeList returns TreeList.
		if(fittedModel != null && fittedModel.getXML().getNodeName().equals("IMML"))
		{
			Element modelElement = (Element)fittedModel.getXML().getFirstChild();
			
			// Header is skipped before meta data, so the meta data must come after the header to
			// be skipped.
			if(modelElement.getNodeName().equals("Header"))
				modelElement = (Element)modelElement.getNextSibling();

			if(modelElement.getNodeName().equals(XTMetaData.META_DATA_NODE_TAG))
					modelElement = (Element)modelElement.getNextSibling();			
			
			return modelElement;
		}
	    
	    return null;
	}
	
	
	protected static String getModelOutputType(XMLTree fittedModel)
	{		
		Element modelElement = getModelElement(fittedModel);
		
		if(modelElement != null)
		{
			// DOM getAttribute returns "" for a missing attribute. This method therefore never
			// returns null.
			String modelType = modelElement.getAttribute("modelType");
						    								
			String nodeName = modelElement.getNodeName();
			
			if(nodeName.equals("NaiveBayesModel"))
				return "classification";
			else if(nodeName.equals("ClusteringModel"))
				return "cluster";
			else if(nodeName.equals("PrincipalComponentsModel"))
				return "dimensionReduction";
			else if(nodeName.equals("SurvivalModel"))
				return "survival";
			else if(nodeName.equals("GeneralRegressionModel"))
			{
				// For GeneralRegressionModel, only the multinomial logistic type counts as
				// classification; every other modelType value means regression.
				if(modelType.equals(LogisticRegressionEngineNode.MODEL_TYPE_MULINOMIALLOGISTIC))
					return "classification";
				else
					return "regression";				
			}
			
			// Other tags, such as TreeList or NeuralNetwork, return their modelType attribute as
			// it stands.
			return modelType;
		}
		else
			return "";
	}
	
	
	/**
	 * 
	 * @param fittedModel
	 * @return true if the model element is a GeneralRegressionModel
	 */
	protected static boolean isGLM(XMLTree fittedModel)
	{
		// A null or non-IMML tree has no model element and gives false.
		Element modelElement = getModelElement(fittedModel);
		
		if(modelElement != null)
		{						    								
			String nodeName = modelElement.getNodeName();
			
			if(nodeName.equals("GeneralRegressionModel"))
				return true;					
		}
		
		return false;
	}

}
