package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * ActivityNodeModel.java
 * The ActivityNodeModel is a "Bean" class that stores all the
 * information about a particular node.  It is also the "Model" in
 * the MVC paradigm for the knowledge flow App.
 *
 *
 */

public class ActivityNodeModel implements ChangeListener, Serializable, Viewable {


    /**
     * Identifier of this node model.
     */
    private int m_id = -1;

    /**
     * The xml representation of the comments.
     */
    private XMLTree m_comments = null;

    /**
     * The State of this nodemodel, this model is in.
     */
    private ActivityNodeState m_state;

    /**
     * ActivityNodeModels that are inputs to this node Model.
     */
    protected Vector m_inputs = null;

    /**
     * ActivityNodeModels that are exportble inputs to this node Model.
     * This is used to support exporters.
     */
    Vector m_modelInputs = null;
    /**
     * ChanageListeners that listen to this node Model's state.
     */
    private Vector m_listeners = null;

    /**
     * ChanageListeners that listen to this node Model's state.
     */
    Vector m_modelListeners = null;
    
    /**
     * WorksheetDocument that this NodeModel belongs to.
     */
    private WorksheetDocument m_document = null;
    
    /**
     * the node info object to persist.
     */
    protected XTNetwork.NodeInfo m_nodeInfo = null;
    
    /** An array of Grid data sources to implement TableModels */
	 private GridDataSource[] dataSources = null;

    /**
     * The default NodeModel name if an error occurs creating a particular
     * NodeModel.
     */
    static String UNKNOWN_NODE_MODEL = "UnknownNodeModel";
    static String UNKNOWN_NODE_LARGE_ICON = "unknown_large.gif";
    static String UNKNOWN_NODE_SMALL_ICON = "unknown_small.gif";
    
    /**
     * Sets the default info for all Node Models.
     */
    public ActivityNodeModel() {
        // The no-argument constructor always starts from a fresh NodeInfo. The NodeInfo and
        // Element constructors call this() first and then replace those contents.
        setNodeModelContents(new XTNetwork.NodeInfo());
    }
    
    /**
     * Model has just bee created and initialized and now you can do any other initialization
     * of the model.
     */
    public void initializeNodeModel()
    {
    }
    /**
     * Static method used to create ActivityNodeModel Object. This method is
     * the method used to create an Activity Node Model object.
     * @param className - Name of Class.
     * @param info 	- NodeInfo object will be NULL if elt is not NULL
     * @param elt 	- Element  object will be NULL if info is not NULL
     *@return ActivityNodeModel 
     *@throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, 
     *@throws InvocationTargetException	 
     */
    protected static ActivityNodeModel createActivityNodeModel(String className, 
                                                               XTNetwork.NodeInfo info, 
                                                               Element elt) 
                                                                           throws 
                                                                           ClassNotFoundException, 
                                                                           NoSuchMethodException, 
                                                                           IllegalAccessException, 
                                                                           InstantiationException, 
                                                                           InvocationTargetException {

        Constructor constructor = null;
        ActivityNodeModel model = null;
        String badClassMsg = null;
        // Two passes at most: pass 0 loads the named class, pass 1 falls back to UnknownNodeModel.
        // The loop stops as soon as a model is built, so pass 1 runs only when pass 0 threw
        // ClassNotFoundException.
        for (int i = 0; model == null && i < 2; i++) {
            try {
                if (i > 0) {
                    badClassMsg = "Class " + className + " not found";
                    MinerApp.outputText("Error creating NodeModel: " + badClassMsg, MinerApp.ERROR_MESSAGE_SEVERITY,
    									       true);
                }
                // Get the Actual class associated with the className
                // for the nodeModel.
                Class toCreate = (i == 0) ? ExtensionManager.getClassForName(className) : UnknownNodeModel.class;
                // A class with a public no-argument constructor gets its contents set and
                // initializeNodeModel called here. A class with only an Element or NodeInfo
                // constructor lands in the catch below, and that constructor must do its own
                // setup.
                try {
                // Find the Default Constructor for this class
                constructor = toCreate.getConstructor();
                // Create a new instance of this object.
                model = (ActivityNodeModel) constructor.newInstance();
                if (elt != null) {
                    model.setNodeModelContents(elt);
                    }
                else
                    model.setNodeModelContents(info);
                model.initializeNodeModel();
                }
                catch (NoSuchMethodException ex)
                {                	
                	if (elt != null) {  
                		// Find the constructor for this class that takes a Xml element.
                		constructor = toCreate.getConstructor(new Class[] { Element.class });
                		model = (ActivityNodeModel) constructor.newInstance(new Object[] { elt });
                	}
                	else {
                		// Find the constructor for this class that takes a node info.
                		constructor = toCreate.getConstructor(new Class[] { XTNetwork.NodeInfo.class });
                		model = (ActivityNodeModel) constructor.newInstance(new Object[] {  info });
                	}                		
                    
                }
            } 
            catch (ClassNotFoundException cnfe) {
			    // A missing class on pass 0 is swallowed so the fallback pass can run. Only a
			    // failure to load UnknownNodeModel itself is rethrown.
			    if (i == 1)
			    	throw cnfe;
			}
        }
        // badClassMsg is set only on pass 1, so only a fallback model carries the name of the
        // class that could not be found.
        if (badClassMsg != null && model instanceof UnknownNodeModel) {
            ((UnknownNodeModel) model).setBadClassMessage(badClassMsg);
        }
        return model;
    }

    /**
     * Concrete implemenation of createNodeModel.
     * @param className - Name of Class.
     * @param info 	- NodeInfo object  
     * @return ActivityNodeModel
     * @throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException
     * @throws  InvocationTargetException	 
     */    
    protected static ActivityNodeModel createActivityNodeModel(String className, 
                                                               XTNetwork.NodeInfo info) 
                                                                           throws 
                                                                           ClassNotFoundException, 
                                                                           NoSuchMethodException, 
                                                                           IllegalAccessException, 
                                                                           InstantiationException, 
                                                                           InvocationTargetException {
        return createActivityNodeModel(className, info, null);
    }

    /**
     * 
     * @param className - Name of Class.
     * @param elt 	- Element object 
     * @return ActivityNodeModel
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws InvocationTargetException
     */
    protected static ActivityNodeModel createActivityNodeModel(String className, 
                                                               Element elt) 
                                                                           throws 
                                                                           ClassNotFoundException, 
                                                                           NoSuchMethodException, 
                                                                           IllegalAccessException, 
                                                                           InstantiationException, 
                                                                           InvocationTargetException {
        return createActivityNodeModel(className, null, elt);
    }
    
    
    /**
     * Creates a new ActivityNodeModel using informationin the Node Info
     * Object.
     * @param info NodeInfo
     */
    protected ActivityNodeModel(XTNetwork.NodeInfo info) {
		this();
		setNodeModelContents(info);
		initializeNodeModel();
    }
    
    /**
     * Sets the drawing and functional contents of this node model from a NodeInfo object.
     * @param info The NodeInfo object from which to create the node
     */
	protected void setNodeModelContents(XTNetwork.NodeInfo info) {
	    // The four vectors are rebuilt on every call, so calling this on an existing model drops
	    // all of its links and listeners. That happens before the null check, so a null info still
	    // clears them and then throws.
	    m_inputs = new Vector();
	    m_modelInputs = new Vector();
	    m_listeners = new Vector();
	    m_modelListeners = new Vector();
	    if (info == null) {
			throw new IllegalArgumentException("Node cannot be created.");
	    }
	    
	    if (info.comments == null)
	    	info.comments = new XTNetwork.XMLInfo();
	    
		XMLTree comment = info.comments.tree;
		
		// A node without comments gets a new comment tree stamped with the current user and date.
		// If that fails, the stack trace is printed and m_comments stays null, so getComments
		// returns null.
		if (comment == null) {
			try {
				String user = MinerApp.getUserName();
				Date now = new Date(System.currentTimeMillis());
				SimpleDateFormat df = new SimpleDateFormat("MMMMMMMMM dd, yyyy");
				info.comments.tree = new XMLTree(CommentUtilities.createNewComments(null, user, df.format(now)));
				m_comments = info.comments.tree;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			m_comments = info.comments.tree;
		
		// m_nodeInfo has to be set before setState. initiateState and the listeners it fires may
		// read the node's info.
		m_nodeInfo = info;
	    setState(ActivityNodeState.initiateState(this));
	}

    
    /**
     * Creates a new ActivityNodeModel using informationin the Xml representation
     * of NodeInfo Object.
     * @param elt Xml representation of a NodeInfo
     */
    protected ActivityNodeModel(Element elt) {
        this();
        setNodeModelContents(elt);
        initializeNodeModel();
    }
    
    /**
     * Sets the drawing and functional contents of this node model from the given Xml element.
     * @param elt
     */
	protected void setNodeModelContents(Element elt) {
	    m_inputs = new Vector();
	    m_modelInputs = new Vector();
	    m_listeners = new Vector();
	    m_modelListeners = new Vector();
	    
	    // Only an element whose name is ACTIVITY_NODE_NODE_TAG is accepted. For any other element
	    // the vectors have already been reset when the exception is thrown.
	    if (!elt.getNodeName().equals(XTNetwork.ACTIVITY_NODE_NODE_TAG)) {
	        throw new IllegalArgumentException("XML Element is not an " + XTNetwork.ACTIVITY_NODE_NODE_TAG);
	    }
	    
	    // create node info object from xml.
	    m_nodeInfo = new XTNetwork.NodeInfo();
	    m_nodeInfo.convertFromXML(elt);
	    // This reads comments.tree without a null check, so it relies on convertFromXML always
	    // leaving a comments object in place.
	    m_comments = m_nodeInfo.comments.tree;

	    setState(ActivityNodeState.initiateState(this));
	}

	/**
	 * Shows help for this node.  The default implementation looks for a help topic
	 * with the same name as this node's default label, and displays a fall-back
	 * help topic if this node doesn't have a default label.
	 */
	public void showHelp() {
	    String topic = getDefaultLabel();
	    if (topic == null || topic.equals("")) {
	        topic = "Welcome";
	    }
		MinerApp.getHelpManager().showTopic(topic);
	}

	/**
	 * Sets the number of input and output ports on this node.  A value of -1 means that
	 * the node has some arbitrary number of ports.
	 */
	public void setNumPorts(int numInputs, int numOutputs) {
	    m_nodeInfo.numInputs = numInputs;
	    m_nodeInfo.numOutputs = numOutputs;
	    
		firePortsChangedEvent();
	}
	
	/**
	 * Gets the number of input ports that the node model indicates it has.  If the node
	 * model indicates that it has some arbitrary number of inputs, -1 is returned.
	 */
	public int getNumInputs() {
    return m_nodeInfo.numInputs;
	}
	/**
	 * Gets Number of input links that that are  connected to this node.
	 * @return int.
	 */
	public int getNumInputLinks() {
	    // A fixed port count is reported as is, even when fewer links are connected. Only -1,
	    // meaning any number of ports, falls back to the number of connected inputs, e.g. -1 with
	    // 3 links gives 3.
	    int inputs = m_nodeInfo.numInputs;
	    if (inputs < 0)
	        inputs = m_inputs.size();
	    return inputs;
	}
	/**
	 * getNumOutputs 
	 * @return int.
	 */
	public int getNumOutputs() {
	return m_nodeInfo.numOutputs;
	}
	    
	/**
	 * Returns the label of this model. The label really is the full name of this Node
	 * Model.
	 * @return String.
	 */
	public String getLabelText() {
				//This replaceAll removes new-lines from the label.
	    return m_nodeInfo.labelText.replaceAll("\n", "");
	}
	
	/**
	 * Sets the label of this model. The Node Model's label text is the full name of
	 * this Node.
	 * @param newLabel.
	 */
	public void setLabelText(String newLabel) {
	    m_nodeInfo.labelText = newLabel.replaceAll("\n", "");
	}
	

	/**
	 * Returns the default label of this model. The default label really is the
	 * full name of this Node Model WITHOUT version number, timestamp, or comments symbol.
	 * @return String.
	 */
	public String getDefaultLabel() {
	    return m_nodeInfo.defaultLabelText;
	}
	/**
	 * Sets the default label of this model. The Node Model's default label text is the
	 * full name of  this Node without version number, timestamp, or comments symbol.
	 * @param newLabel.
	 */
	public void setDefaultLabel(String newLabel) {
	    m_nodeInfo.defaultLabelText = newLabel;
	}

	/**
	 * setLargeIconName
	 * @param newName
	 */
	public void setLargeIconName(String newName) {
	    // The icon-changed event fires only when the name really changes. A null newName throws.
	    if (!newName.equals(m_nodeInfo.largeIcon)) {
		m_nodeInfo.largeIcon = newName;
		fireIconsChangedEvent();
	    }
	}
	
	/**
	 * getLargeIconName
	 * @return String
	 */
	public String getLargeIconName() {
		String fileName = m_nodeInfo.largeIcon;
		String fullFileName = MinerApp.getResourceManager().findImageFile(fileName);
		// When the named image cannot be found, the unknown-node image is returned instead.
		if (fullFileName == null) fullFileName = MinerApp.getResourceManager().findImageFile(UNKNOWN_NODE_LARGE_ICON);
		return fullFileName;
	}
	/**
	 * setSmallIconName
	 * @param newName
	 */
	public void setSmallIconName(String newName) {
	    if (!newName.equals(m_nodeInfo.smallIcon)) {
		m_nodeInfo.smallIcon = newName;
		fireIconsChangedEvent();
	    }
	}
	
	/**
	 * getSmallIconName
	 * @return String
	 */
	public String getSmallIconName() {
		String fileName = m_nodeInfo.smallIcon;
		String fullFileName = MinerApp.getResourceManager().findImageFile(fileName);
		if (fullFileName == null) fullFileName = MinerApp.getResourceManager().findImageFile(UNKNOWN_NODE_SMALL_ICON);
		return fullFileName;
	}
	
	
	
	/**
	 * getComments.
	 * @return Element.
	 */
	public Element getComments() {
	    if (m_comments == null)
	        return null;
	    return m_comments.getXML();
	}
	/**
	 * setComments.
	 * @param elt
	 */
	public void setComments(Element elt) {
		try {
			// m_comments and the NodeInfo comments are kept pointing at the same tree. If XMLTree
			// construction fails, both keep their old values.
			m_comments = new XMLTree(elt);
			if (m_nodeInfo.comments == null)
				m_nodeInfo.comments = new XTNetwork.XMLInfo(m_comments);
			else
				m_nodeInfo.comments.tree = m_comments;
		} 
		catch (Exception e) {
		  e.printStackTrace();
		}
	}

	/**
	 * Method to return the node info object.  This is used to persist the node.
	 * @return a node info object
	 */
	XTNetwork.NodeInfo getNodeInfo() {
		return m_nodeInfo;
	}

	/**
	 * getXTProps.
	 * @return XTProps.
	 * Returns the properties object.
	 */
	public XTProps getXTProps() {
	    if (m_nodeInfo.properties == null) {
	        try {
	        	XTProps props = new XTProps();
	        	m_nodeInfo.properties = props;
	        } catch (Exception e) { 
				e.printStackTrace();
	        }
	    }
	    return m_nodeInfo.properties;
	}
	    
	/**
	 * setXTProps.
	 * @param props
	 */
	public void setXTProps(XTProps props) {
	    	// A copy of props is stored, so later changes to the caller's object do not reach this
	    	// node.
	    	m_nodeInfo.properties = (XTProps) props.copy();
	}
	
	/**
	 * Method that is invoked by the check property dialog. Used to check
	 * that properties were modified before the properties dialog is applied.
	 * @param oldProps
	 * @param newProps
	 * @return boolean
	 */
	public boolean postDialogEqualityCheck(XTProps oldProps,XTProps newProps)
	{
	return oldProps.equals(newProps);
	}
	
	/**
	 * setID.
	 * @param id
	 */
	void setID(int id) {
	    m_id = id;
	    // The numeric id and the string nodeID in NodeInfo are kept in step. The string form is
	    // the one that is persisted.
	    m_nodeInfo.nodeID = Integer.toString(id);
	}

	/**
	 * getID.
	 * @return int
	 */
	public int getID() {
	    return m_id;
	}


	/**
	 * getStateVisualCue.
	 * @return StateVisualCueImage
	 */
	StateVisualCueImage getStateVisualCue() {
		return getState().getStateVisualCue();
	}
	/**
	 * setXPos.
	 * @param x
	 */
	void setXPos(int x) {
	    m_nodeInfo.x = x;
	}
	/**
	 * setYPos.
	 * @param y
	 */
	void setYPos(int y) {
	    m_nodeInfo.y = y;
	}

	/**
	 * getToolTipText.
	 * @return String
	 */
	public String getToolTipText() {
		return getLabelText();
	}

	/**
	 * toString.
	 * @return String
	 */
	public String toString() {
	    return getLabelText();
	}


	/**
	 * showPropertiesDialog.
	 * Shows nonmodal dialog.
	 */
	public void showPropertiesDialog() {
	    showPropertiesDialog(false);
	}
	/**
	 * showPropertiesDialog.
	 * @param modality
	 */
	public void showPropertiesDialog(boolean modality) {
	    NodeDialog pdlg = DefaultNodeDialog.getInstance();
	    pdlg.setModal(modality);
	    pdlg.show(this);
	}
	/**
	 * showView.
	 * The default implementation will call showDataViewer(0)
	 * @param frame
	 */
	public void showView(Frame frame) {
	    showDataViewer(0);
	}
		
	/**
	 * hasSpecializedViewer.
	 * For internal use only: indicates whether this model has a showView() method
	 * that has been defined explicitly for it instead of inheriting from its superclass.
	 * @return boolean
	 */
	boolean hasSpecializedViewer() {
		Class modelClass = getClass();
		try {
			Class anmClass = modelClass;
			while (!anmClass.equals(ActivityNodeModel.class)) anmClass = anmClass.getSuperclass();
			Method thisMethod = modelClass.getMethod("showView", new Class[] {Frame.class});
			Method anmMethod = anmClass.getMethod("showView", new Class[] {Frame.class});
			boolean specializedViewer = !thisMethod.equals(anmMethod);
			return specializedViewer;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return false;
		}
	}
	    
	/**
	 * showHTMLViewer.
	 * Shows HTML Dialog with meta data information on the outputs 
	 * or inputs if this node has no outpus.
	 */
	void showHTMLViewer() {
		try {
			boolean output = getNumOutputs() > 0;
			if (output) {
				new HtmlFrame(getHtmlMetaDataString(getOutputMetaDataArray(), output));
			}
			else {
				new HtmlFrame(getHtmlMetaDataString(getInputMetaDataArray(), output));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param metaDataArray
	 * @param isInput
	 * @param title
	 * @return HTML string
	 */
	private String createHtmlCssString(XTMetaData[] metaDataArray, boolean isInput, String title)
	{
		int numOutputs = metaDataArray.length;
		StringBuffer htmlBuf = new StringBuffer();
		String colInfo = MinerApp.getText("NodeViewer_columnInformation");
		htmlBuf.append("<HTML>\n");
		htmlBuf.append(HtmlFrame.getHtmlHead(colInfo+": " + title));
		htmlBuf.append("<BODY>\n<DIV>\n<H1>\n"+ colInfo+": " + title + "\n</H1>\n</DIV>\n");
		if (numOutputs == 1)
			htmlBuf.append(metaDataArray[0].getHtmlString(XMLTree.META_DATA_XSL_FILE));
		else
		{
			String io =  (isInput?MinerApp.getText("NodeViewer_inputText"):MinerApp.getText("NodeViewer_outputText")) + " ";
			for (int i = 0; i < numOutputs; i++) 
			{
				htmlBuf.append("<DIV>\n<H2>\n"+ io + (i + 1) + " of " + numOutputs+"\n</H2>\n</DIV>\n");
				htmlBuf.append(metaDataArray[i].getHtmlString(XMLTree.META_DATA_XSL_FILE));
			}
		}
		htmlBuf.append("\n</BODY>\n</HTML>\n");
		return htmlBuf.toString();
	}
	
	/**
	 * showDataViewer.
	 * @param initialPortSelected the port initially selected in the viewer
	 */
	public void showDataViewer(int initialPortSelected) {
	    MinerFrame frame = MinerApp.getMainFrame();
	    Component comp = frame.getGlassPane();
		Cursor oldCursor = comp.getCursor();
		// The glass pane shows a wait cursor while the viewer is built. Both the cursor and the
		// pane's visibility are restored after whichever branch runs.
		comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		comp.setVisible(true);
		try {
		    
	    // Outputs are shown first. Inputs are shown only for a node with no outputs but at least
	    // one input link; otherwise a message dialog is shown.
	    if (getNumOutputs() > 0) {
	        NodeViewer nv = new NodeViewer(getLabelText(), getID(), this, getOutputMetaDataArray(), false, initialPortSelected);
	    	nv.show();
	    }
	    else if (getNumInputLinks() > 0)
	    {
	        NodeViewer nv = new NodeViewer(getLabelText(), getID(), this, getInputMetaDataArray(), true, initialPortSelected);
	    	nv.show();
	    }
	    else {
	    	AcceleratorOptionPane.showOKDialog(
	    			frame,
	    			MinerApp.getText("ActivityNodeModel_message_nodehasnoOutputs"),
	    			MinerApp.getText("ActivityNodeModel_message_noDataViewer"),
	    			JOptionPane.WARNING_MESSAGE);
	    }
		} finally {
	    comp.setCursor(oldCursor);
	    comp.setVisible(false);
		}
	}
	
	/**
	 * Method call to get the Node id that will be used for export.
	 * this value may not be the same as getID() for nodes
	 * @param int isInput
	 * @param int portIndex
	 * @return a string representation of the node id that will be used for a
	 * given port tells whether that port is an input or output
	 */
	public String getNodeID(boolean isInput, int portIndex)
	{
		return Integer.toString(getID());
	}
	
	/**
	 * Tells you whether or not a particular node is computed.
	 * @return -	true if the node is in the computed state, false if not
	 */
	public boolean isComputed() {
		return getState().isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeComputed.instance());
	}

	/**
	 * Method call to get the tool tip of a port.
	 * @param int isInput
	 * @param int portIndex
	 * @return the tool tip text of the given input or output port
	 */
	public String getPortToolTip(boolean isInput, int portIndex)
	{	
		String[] portTTs = isInput? m_nodeInfo.inputPortToolTips : m_nodeInfo.outputPortToolTips;
		int numPorts =  isInput? m_nodeInfo.numInputs : m_nodeInfo.numOutputs;
		if (portTTs != null)
		{	
			// A node with any number of ports shares one tool tip, followed by the 1-based port
			// number, e.g. "Data 3" for portIndex 2.
			if (numPorts == -1)
			{
				return portTTs[0] + " " + Integer.toString(portIndex+1);
			}
			else 
			{
				// A missing or empty fixed-port tool tip falls through to the generic "Input n" or
				// "Output n" text.
				if (portTTs.length > portIndex && portTTs[portIndex].length() > 0)
					return portTTs[portIndex];
			}
		}
		String portType = "";
		if (isInput)
			portType = MinerApp.getText("NodeViewer_inputText") + " ";
		else
			portType = MinerApp.getText("NodeViewer_outputText") + " ";
		return portType + Integer.toString(portIndex+1);
	}
	
	 /**
    * Get a Grid Data source that can be used to implement TableModels
    * @param portIndex The index of the port for which the data source is desired
    * @return the data source for the port, or null if none is available
    */
	 public GridDataSource getDataSource(int portIndex, boolean isInput)
	 {
	 	if (dataSources == null)
	 	{
	 		// The array size is fixed on the first call from the isInput flag given then. Later
	 		// calls with the other flag reuse that size, and an index past it returns null.
	 		dataSources = new GridDataSource[isInput?getNumInputLinks():getNumOutputs()];
	 	}
		if (portIndex < dataSources.length)
		{
			try 
			{
				// A new GridDataSource is built on every call and replaces any cached entry. Any
				// failure while building it returns null.
				dataSources[portIndex] = 
					new GridDataSource(
						MinerApp.getCurrentWorksheetID(getDocument()), 
						Integer.toString(getID()), portIndex, isInput);
			
				return dataSources[portIndex];
			} catch (Exception e) {return null;}
		}
		return null;
	 }

	/**
	 * getState.
	 * @return ActivityNodeState
	 */
	ActivityNodeState getState() {
	    return m_state;
	}
	
	 /**
	  * setState.
	  * @param state
	  */
	 protected void setState(ActivityNodeState state) {
	 	m_state = state;
		// The application is told about the new state before the node's own listeners are
		// notified.
		MinerApp.nodeStateChanged(this);
	    fireStateChangedEvent();
	 }
	    
	 /**
	   * getMinInputState. 
	   * @return ActivityNodeState
	   */
	 ActivityNodeState getMinInputState() {
		ActivityNodeState minState = null;
		int totalInputs = getExistingNumberInputs();
		// A node with no inputs counts as Configured. Null parents are skipped, so if every parent
		// is null the result is null.
		if (totalInputs == 0) return (ActivityNodeState)ActivityNodeConfigured.instance();
		for (int i=0;i<totalInputs;i++){
			ActivityNodeModel inputModel = getAParentModel(i);
			if (inputModel == null) continue;
			ActivityNodeState inputState = inputModel.getState();
			if (minState == null){
				minState = inputState;
				continue;
			}
			// Keeps the least advanced state seen, testing each input against the current minimum.
			if (!inputState.isPresentStateAtLeastAsAdvancedAsTestState(minState)) minState = inputState;
		}
		return minState;
	 }
	    
	 /**
	   * firePortsChangedEvent
	   * Inform any ActivityLinkModels of the current State.
	   */
	 void firePortsChangedEvent() {
	 	int totalOutputs = getExistingNumberOutputs();
		// Iterates in reverse so that listeners removed during notification
		// do not shift the ones not yet visited.
	    for(int i = totalOutputs-1; i >= 0; i--){
	        //get at the i'th lsitener
	    	ChangeListener listener = (ChangeListener)m_listeners.elementAt(i);
	    	if (listener != null) {
	    		listener.stateChanged(new ChangeEvent(this)); 
	    	}
	    }
	 }
 
	 /**
	   * fireStateChangedEvent
	   * Inform any ActivityLinkModels of the current State.
	   */
	  void fireStateChangedEvent() {
	   	int totalOutputs = getExistingNumberOutputs();
		 for (int i=0;i<totalOutputs;i++){
	   		//get at the i'th listener
	    	ChangeListener listener = (ChangeListener)m_listeners.elementAt(i);
	    	if (listener != null) 
	    		listener.stateChanged(new ChangeEvent(getState()));
	   	}
		for (int i = 0; i < m_modelListeners.size(); i++) {
		    PMMLImportable pnm = (PMMLImportable) m_modelListeners.get(i);
		    if (pnm != null) {
		    	pnm.stateChanged(new ChangeEvent(getState()));
		    }
		}
	 }
	 
	 /**
 	* fireIconsChangedEvent
	 * Informs node area that the icons have changed.
	 */
	void fireIconsChangedEvent() {
		for(int i = m_listeners.size()-1; i >= 0; i--) {
		    Object listener = m_listeners.elementAt(i);
		    if (listener instanceof ActivityNodeArea) {
			ActivityNodeArea area = (ActivityNodeArea)listener;
			area.stateChanged(new ChangeEvent(this));
		    } 
		}
	}
	   
		/**
  		* Method called when a ChangeEvent occurs.
	   * In deep mode, a state change of a monitored node updates the state of this node.
	   */
	 public void stateChanged(ChangeEvent e) {
	 	// Reacts only in deep mode and only to events whose source is a node state. Port and icon
	 	// events use the node itself as their source and are ignored.
	 	if (ActivityNodeState.isDeepMode() && e.getSource() instanceof ActivityNodeState) {
	 		getState().changeState(this);
	 	}    
	}
	
    /**
     * Returns the parent model at the given index.
     */
    public ActivityNodeModel getAParentModel(int index) {
        if (m_inputs == null)
            return null;
        // An index outside the inputs throws from Vector.get and does not return null.
        return (ActivityNodeModel)m_inputs.get(index);
    }
	
    /**
     * This is the current amount of parent inputs to this node model.
     */
    public int getExistingNumberInputs() {
        if (m_inputs == null)
            return 0;
        return m_inputs.size();
    }
    /**
     * This is the current amount of ActivityLinkModels dependent on this node model.
     */
    public int getExistingNumberOutputs() {
        if (m_listeners == null)
            return 0;
        return m_listeners.size();
    }
	
    /**
     * This method is to add a parent model to this NodeModel.
     * @param model ActivityNodeModel
     */
    void addParentModel(ActivityNodeModel model) {
        // all inputs are already connected.
    	if (getNumInputs() == m_inputs.size()) 
    		return;
		// if i am a fixed node with one input, and that input is already
		// connected, don't allow another input to be added
    	if (getNumInputs() == 1 && m_inputs.contains(model)) 
    		return;
    	// Only a node with exactly one input rejects a duplicate parent. A node with any number of
    	// inputs can hold the same parent more than once.
    	m_inputs.add(model);
    }
	    
    /**
     * This method is to remove a parent model to this NodeModel.
     * @param model ActivityNodeModel
     */
    boolean removeParentModel(ActivityNodeModel model) {
        return m_inputs.remove(model);
    }
    
    /**
     * This method is to add a parent model to this NodeModel.
     * @param model PMMLExportable
     */
    void addModelParentModel(PMMLExportable model) {
        if (!m_modelInputs.contains(model))
            m_modelInputs.add(model);
    }
	    
    /**
     * This method is to remove a parent model to this NodeModel.
     * @param model PMMLExportable
     */
    boolean removeModelParentModel(PMMLExportable model) {
        return  m_modelInputs.remove(model);
    }
    
    /**
     * addChangeListener
     * Adds a ChangeListener to this node.
     * @param listener
     */
    void addChangeListener(ChangeListener listener) {
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    /**
     * removeChangeListener
     * Removes a ChangeListener to this node.
     * @param listener
     */
    boolean removeChangeListener(ChangeListener listener) {
        return m_listeners.remove(listener);
    }
    
    /**
     * addModelChangeListener
     * Adds a ChangeListener to this nodes model.
     * @param listener
     */
    void addModelChangeListener(PMMLImportable listener) {
        if (!m_modelListeners.contains(listener))
            m_modelListeners.add(listener);
    }

    /**
     * removeChangeListener
     * Removes a ChangeListener to this nodes model.
     * @param listener
     */
    boolean removeModelChangeListener(PMMLImportable listener) {
        return m_modelListeners.remove(listener);
    }
	
    /**
     * isChild.
     * @param test is this an outgoing link.
     * Return true of if this ANM has an outgoing link which
     * is the corresponding ALM test.
     */
    boolean isChild(ActivityNodeModel test) {
    	for(int i = m_listeners.size()-1; i >= 0; i--) {
	    Object listener = m_listeners.get(i);
	    if (listener instanceof ActivityNodeModel) {
		if (listener == test)
		    return true;
		// Follows only ActivityNodeModel listeners, recursing down their children. A cycle among
		// listeners would recurse without end.
		if (((ActivityNodeModel) listener).isChild(test))
		    return true;
	    }
	}
	return false;
    }
	    
    /**
     * isPropertiesValid.
     * By default all properties and optionsdialogs are valid
     * @return boolean
     */
    public boolean isPropertiesValid() {
        return true;
    }
	
    
    /**
     * isInputValid.
     * @return boolean
     */
    public boolean isInputValid() {
        if (m_inputs == null)
            return false;
        int total  = getNumInputs();
        int actual = m_inputs.size();
        // A node with any number of inputs is valid once at least one input is connected. A fixed
        // node must have exactly its declared count.
        if (total == -1 && actual > 0)
            return true;
        return actual == total;
    }
	
	
    /**
     * copy
     * Returns a "copy" of this object to be placed in the palette.
     */
    public ActivityNodeModel copy() throws IllegalAccessException {
        ActivityNodeModel newobj = null;
        try {
        	XTNetwork.NodeInfo copyInfo = m_nodeInfo.copy();
	    newobj =  createActivityNodeModel(getClass().getName(), copyInfo);

	    //if it's importable and the copied info carries no model,
	    //set its model from the fitted model tree.
	    if (this instanceof PMMLImportable && (copyInfo.model == null || copyInfo.model.modelString == null)){
		XMLTree fitTree = PredictNodeModel.getFittedModel(this);
		if (fitTree != null){
		    newobj.m_nodeInfo.model = new XTNetwork.ModelInfo(fitTree.copy());
		}
	    }
	    
        } catch (Exception e) { 
				// If creation fails, newobj stays null and the vector assignments below throw
				// NullPointerException.
				e.printStackTrace(); }
        // initialize the input and listeners vector
	
        newobj.m_inputs = new Vector();
	newobj.m_listeners = new Vector();
	newobj.m_modelInputs = new Vector();
	newobj.m_modelListeners = new Vector();
	
        //set the state of this node
        newobj.setState(ActivityNodeState.initiateState(newobj));
        return newobj;
    }

    /**
     * Returns an XTMetaData object that describes the output specified
     */ 
    public XTMetaData getOutputMetaData(int output) throws Exception
    {
		// With no document or a dummy engine connection, an empty XTMetaData is returned and the
		// engine is never asked.
		if (isDummyEngineConnection()) try 
		{
			return new XTMetaData();
		}
		catch (Exception ex) { ex.printStackTrace();}
    	// The GUI network is saved to the engine first so the engine answers for the current
    	// layout.
    	saveGuiNetworkToEngine();
    	XTMetaData md = (XTMetaData)sendMessageToEngine("getOutputMetaData", 
                                          new Object[] {new Integer(output)});
		return md;
    }
    
    /**
     * Returns an XTMetaData object that describes the input specified
     */ 
    public XTMetaData getInputMetaData(int input) throws Exception
    {
		if (isDummyEngineConnection()) try 
		{
			return new XTMetaData();
		}
		catch (Exception ex) { ex.printStackTrace();}
    	saveGuiNetworkToEngine();
    	XTMetaData md = (XTMetaData)sendMessageToEngine("getInputMetaData", 
                                          new Object[] {new Integer(input)});
		return md;
    }
    
	/**
	 * The methods below are for internal use only 
	 */
	/**
	 * Returns meta data array.
	 * @return - array of columnMetaData objects that describe this output
	 */ 
	XTMetaData[] getOutputMetaDataArray()
	{
		XTMetaData[] metaDataArray = null;
		try {
			int numOutputs = getNumOutputs();
			// Any failure returns the array with its remaining entries still null. A failure
			// before allocation returns null.
			metaDataArray = new XTMetaData[getNumOutputs()];
			for (int i = 0; i < numOutputs; i++) 
			{
				metaDataArray[i] = getOutputMetaData(i);
			}
		} catch (Exception e) {e.printStackTrace();}
		return metaDataArray;
	}

	/**
	 * Returns meta data array
	 * @return - array of columnMetaData objects that describe the inputs.
	 */ 
	XTMetaData[] getInputMetaDataArray()
	{
		XTMetaData[] metaDataArray = null;
		try {
			int numInputs = getNumInputLinks();
			// Sized by the number of input links, so a node with any number of ports reports only
			// the inputs it has.
			metaDataArray = new XTMetaData[numInputs];
			for (int i = 0; i < numInputs; i++) 
			{
				metaDataArray[i] =  getInputMetaData(i);
			}
		} catch (Exception e) {e.printStackTrace();}
		return metaDataArray;
	}
	
	/**
	 * getHtmlMetaDataString
	 * @param metaDataArray  Meta Data that describes an input or output
	 * @param output  true if this is an output meta data and false if input meta data
	 * @return HTML string
	 */
	private String getHtmlMetaDataString(XTMetaData[] metaDataArray, boolean output)
	{
		StringBuffer htmlBuf = new StringBuffer();
		htmlBuf.append("<HTML>\n");
		htmlBuf.append(HtmlFrame.getHtmlHead("Column Information: " + getLabelText()));
		htmlBuf.append("<BODY>\n<DIV>\n<H1>\nColumn Information: " + getLabelText()+ "\n</H1>\n</DIV>\n");
		// A single array entry gets no per-port heading. Otherwise each entry gets a heading like
		// "Output 2 of 3".
		if (metaDataArray.length == 1)
			htmlBuf.append(metaDataArray[0].getHtmlString(XMLTree.META_DATA_XSL_FILE));
		else
		{
			int num = metaDataArray.length;
			for (int i = 0; i < num; i++) 
			{
				String io = (output)? "Output " : "Input ";
				htmlBuf.append("<DIV>\n<H2>\n"+ io + (i + 1) + " of " + num+"\n</H2>\n</DIV>\n");
				htmlBuf.append(metaDataArray[i].getHtmlString(XMLTree.META_DATA_XSL_FILE));
			}	
		}
		htmlBuf.append("\n</BODY>\n</HTML>\n");
		return htmlBuf.toString();
	}


    /**
	 * for internal use only
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Only the NodeInfo is serialized. Links, listeners, state and document are not written.
		out.writeObject(m_nodeInfo);
	}

	/**
	 * for internal use only
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		m_nodeInfo =  (XTNetwork.NodeInfo) in.readObject();
		// Comments are re-linked to the restored info. The vectors and state stay null after
		// deserialization, so methods that use them fail until contents are set again.
		m_comments = (m_nodeInfo != null && m_nodeInfo.comments != null) ? m_nodeInfo.comments.tree : null;
		m_document = null;
	}
	
	/**
	 * for internal use only
	 * sets the worksheet document to which this node model belongs 
	 */
	void setDocument(WorksheetDocument doc)
	{
		m_document = doc;
	}
		 
    /**
     * Returns the Worksheet document to which this node model belongs
     */
	public WorksheetDocument getWorksheetDocument()
	{
		return m_document;
	}
	
	/**
	 * for internal use only
	 * Returns the document of this node modal
	 */
	WorksheetDocument getDocument()
	{
		return m_document;
	}

    /**
	 * for internal use only
	 * Returns true if this node belongs to no document or to a document with a dummy engine connection
	 */
	private boolean isDummyEngineConnection()
	{
		WorksheetDocument doc = getDocument();
		// A node with no document is treated as having a dummy connection, so engine calls return
		// null or empty results.
		if (doc == null) return true;
		return doc.isDummyEngineConnection();
	}


	protected Object sendMessageToEngine(String nodeID, String msg, Object[] args)
		throws Exception
	{
		if (isDummyEngineConnection()) return null;
		return GuiMessageHandler.sendMessageToEngine(
			MinerApp.getCurrentWorksheetID(getDocument()), nodeID, msg, args);
	}
	
	protected Object sendMessageToEngine(String msg, Object[] args)
		throws Exception
	{
		return sendMessageToEngine(Integer.toString(getID()), msg, args);
	}

	protected void saveGuiNetworkToEngine() throws Exception
	{
		MinerApp.saveGuiNetworkToEngine(getDocument());
	}
	
	public XTProps getNodeCacheXTProps(String cachename)
	{
		// A dummy connection returns null without contacting the engine. An engine failure also
		// returns null after printing the stack trace.
		if (isDummyEngineConnection()) return null;
		XTProps val = null;
		try 
		{
			saveGuiNetworkToEngine();
	    	val = (XTProps)sendMessageToEngine("getNodeCacheXTProps", 
                                          new Object[] {cachename});
			
		} catch (Exception ex) {ex.printStackTrace();}
		return val;
	}
	
	public XTMetaData getNodeCacheXTMetaData(String cachename)
	{
		if (isDummyEngineConnection()) return null;
		XTMetaData val = null;
		try 
		{
			saveGuiNetworkToEngine();
	    	val = (XTMetaData)sendMessageToEngine("getNodeCacheXTMetaData", 
                                          new Object[] {cachename});
			
		} catch (Exception ex) {ex.printStackTrace();}
		return val;
	}
	
	public XMLTree getNodeCache(String cachename)
	{
		if (isDummyEngineConnection()) return null;
		XMLTree val = null;
		try 
		{
			saveGuiNetworkToEngine();
	    	val = (XMLTree)sendMessageToEngine("getNodeCache", 
                                          new Object[] {cachename});
			
		} catch (Exception ex) {ex.printStackTrace();}
		return val;
	}
	
	public XMLTree callEngineNode(String nodeName, XMLTree arg)
	{
		if (isDummyEngineConnection()) return null;
		XMLTree val = null;
		try 
		{
			saveGuiNetworkToEngine();
	    	val = (XMLTree)sendMessageToEngine("handleCallEngineNode", 
                                          new Object[] {nodeName, arg});
			
		} catch (Exception ex) {ex.printStackTrace();}
		return val;
	}
	
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel 
	 * to send debugging messages to the Application's Notes windows..
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printDebug(String msg)
	{
		// The second argument is the message level: 0 debug, 1 verbose, 2 information, 3 warning,
		// 4 error. true adds a trailing newline.
		MinerApp.outputText(msg,MinerApp.DEBUG_MESSAGE_SEVERITY,false);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send debugging messages to the Application's Notes window with an ending new line.
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printlnDebug(String msg)
	{
		MinerApp.outputText(msg,MinerApp.DEBUG_MESSAGE_SEVERITY,true);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send verbose messages to the Application's Notes window..
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printVerbose(String msg)
	{
		MinerApp.outputText(msg,MinerApp.VERBOSE_MESSAGE_SEVERITY,false);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send verbose messages to the Application's Notes window with an ending new line.
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printlnVerbose(String msg)
	{
		MinerApp.outputText(msg,MinerApp.VERBOSE_MESSAGE_SEVERITY,true);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send information messages to the Application's Notes window..
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printInformation(String msg){
		MinerApp.outputText(msg,MinerApp.INFORMATION_MESSAGE_SEVERITY,false);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send information messages to the Application's Notes window with an ending new line.
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printlnInformation(String msg)
	{
		MinerApp.outputText(msg,MinerApp.INFORMATION_MESSAGE_SEVERITY,true);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send warning messages to the Application's Notes window..
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printWarning(String msg)
	{
		MinerApp.outputText(msg,MinerApp.WARNING_MESSAGE_SEVERITY,false);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send warning messages to the Application's Notes window with an ending new line.
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printlnWarning(String msg)
	{
		MinerApp.outputText(msg,MinerApp.WARNING_MESSAGE_SEVERITY,true);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send error messages to the Application's Notes window..
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printError(String msg)
	{
		MinerApp.outputText(msg,MinerApp.ERROR_MESSAGE_SEVERITY,false);
	}
	/** 
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel
	 * to send error messages to the Application's Notes window with an ending new line.
	 * @param String msg - The message to send to the Notes Window.
	 */
	public void printlnError(String msg)
	{
		MinerApp.outputText(msg,MinerApp.ERROR_MESSAGE_SEVERITY,true);
	}

	/**
	 * This method should be used within a the part of the Gui that is in an ActivityNodeModel to gets the
	 * worksheet properites Manage to get values associated with worksheet properties.
	 * @return WorksheetPropertiesManager that is used to retrieve worksheet properties 
	 */
	public WorksheetPropertiesManager getWorksheetPropertiesManager()
	{
		return MinerApp.getWorksheetPropertiesManager();
	}
	/**
	 * Utiltiy for to get absolutePath to a file in the Engine.
	 * The problem with a file selection in the GUI is that the path an the client may not be the same
	 * as in the engine.
	 * @param String filePath
	 * @return String absolute path
	 */
	public String getAbsolutePath(String filePath)
	{
		return MinerApp.getAbsolutePath(filePath);
	}

	/**
	 * Utiltiy for to check to see if the file exists in the engine.
	 * @param String - absolute path
	 * @return boolean true the file exists in the engine context.
	 */
	public boolean doesEngineFileExist(String filePath)
	{
		return MinerApp.doesEngineFileExist(filePath);
	}
	
	/**
     * Gets the HelpManager to get help text
     */	
	public HelpManager getHelpManager()
	{
		return MinerApp.getHelpManager();
	}
}
