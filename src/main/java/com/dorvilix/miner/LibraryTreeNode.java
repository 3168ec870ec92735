/*
 * Wraps one library XML element as an explorer tree entry. The constructor caches the label and
 * small-icon file name from the element's display-info child. The element itself is kept, so label
 * edits go back into the XML, and activity models or node areas are built from it on demand.
 * Serialization writes the label, the icon name, the element wrapped in an XMLTree, and the class
 * name, and readObject reads them back in that same order.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.dndtree.DragOverData;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

/**
* LibraryTreeNode models a node in an ExplorerTree and contains,
* in model form, both the xml for the node and the gui
* component that represents it in the Explorer's tree.
*/

public class LibraryTreeNode implements Serializable, DragOverData {
        
    private String m_labelText; 
    private String m_treeNodeIconFileName;
    private Element m_xmlElement;   // this is the actual xml representation of this node
    private String m_className;
    private int m_currentEffect;
    
	public LibraryTreeNode(Element elt) {
		m_xmlElement = elt;

        // The element must contain a display-info descendant; only the first one is used, and if
        // there is none, displayInfo is null and the next line throws.
        Element displayInfo = (Element)elt.getElementsByTagName(XTNetwork.DISPLAY_INFO_NODE_TAG).item(0);

        m_labelText = displayInfo.getAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG); 
        m_treeNodeIconFileName = displayInfo.getAttribute(XTNetwork.SMALL_ICON_ATTRIBUTE_TAG);

        // This check runs before the general default below, so a collapsed node with no icon gets
        // the collapsed icon rather than the default one.
        if((elt.getNodeName().equals(XTNetwork.COLLAPSED_NODE_NODE_TAG)) &&
           m_treeNodeIconFileName.length() == 0) 
        m_treeNodeIconFileName = "collapsed_node_small.gif";

        if(m_treeNodeIconFileName == null | m_treeNodeIconFileName.length() == 0)
            m_treeNodeIconFileName = "default_small.gif";
    }
    
    public void setLabel(String newLabel) {
    	// The attribute and the cached m_labelText are both updated, so toString and the XML (and
    	// therefore anything built or serialized from it) show the same label.
    	Element displayInfo = (Element)m_xmlElement.getElementsByTagName(XTNetwork.DISPLAY_INFO_NODE_TAG).item(0);

        displayInfo.setAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG, newLabel);

        m_labelText = newLabel;
    }
    
	public String getTreeNodeIconFilename() { 
        return m_treeNodeIconFileName; 
    }  
    
    public String toString() {
        return m_labelText;
    }
    
    public Element getXml() {
        return m_xmlElement;
    }
    
    public ActivityNodeModel createActivityModel(boolean copy) throws ClassNotFoundException,
        NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
		// With copy true, the model gets a deep clone and cannot change this library's element;
		// with copy false, both share it.
		Element elt = copy ? (Element) m_xmlElement.cloneNode(true) : m_xmlElement;
        return createActivityModel(elt);
    }
    
    public static ActivityNodeModel createActivityModel(Element elt) throws ClassNotFoundException,
        NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
		// The GUI class attribute names the model class that the factory creates for this element.
		String className = elt.getAttribute(XTNetwork.GUI_CLASS_ATTRIBUTE_TAG);
        ActivityNodeModel nodeModel = ActivityNodeModel.createActivityNodeModel(className, elt);
        return nodeModel;
    }
    
    // Collapsed nodes are built on a temporary worksheet and detached from it.
    public BaseNodeArea createBaseNode() throws ClassNotFoundException, 
        NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
		// Any element that is not an activity node is built as a collapsed node.
		if (isActivityNode()) {
			return createActivityNode();
		}
        else {
			WorksheetDocument doc = new WorksheetDocument();
			new WorksheetView(doc);
			CollapsedNodeArea area = CollapsedNodeArea.buildCollapsedNodeFromXML(getXml(), doc, null);
			// The area is removed from the temporary document, so the caller receives it detached.
			doc.removeObject(area);
			return area;
		}
    }
    
	public boolean isActivityNode() {
		return getXml().getNodeName().equals(XTNetwork.ACTIVITY_NODE_NODE_TAG);
	}
	
	public ActivityNodeArea createActivityNode() throws ClassNotFoundException, 
        NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
	{
        // Activity nodes are always built from a copy of the XML.
        ActivityNodeModel nodeModel = createActivityModel(true);
        ActivityNodeArea nodeArea = new ActivityNodeArea();
        nodeArea.initialize(nodeModel);
        return nodeArea;
	}	
	    
    
	//
	// The xml element is written wrapped in an XMLTree.
	//
    private void writeObject(ObjectOutputStream out) throws Exception {
		out.writeObject(m_labelText);
		out.writeObject(m_treeNodeIconFileName);
		out.writeObject(new XMLTree(m_xmlElement));
		out.writeObject(m_className);
	}

	private void readObject(ObjectInputStream in) throws Exception {
		m_labelText = (String) in.readObject();
		m_treeNodeIconFileName = (String) in.readObject();
		Object obj = in.readObject();
        // If the stored object is null, the element stays null instead of failing on the cast.
        m_xmlElement = (obj != null)? ((XMLTree) obj).getXML() : null;
		m_className = (String) in.readObject();
	}

    public void setCurrentEffect( int effect ) { m_currentEffect = effect; }

    public int getCurrentEffect() { return m_currentEffect; }

}
