/*
 * Wraps a DOM worksheet element and answers queries about its activity nodes, links and properties
 * by walking the tree on demand rather than storing parsed data. Each constructor finds the
 * Worksheet element, either the root itself or the first child of an IMML root, and every query
 * starts from it. Lookups by id go through findActivityNode or findNode, which call
 * recursiveSearch and cache the match in lastFoundNode and lastFoundNodeID, so each getter reads
 * from lastFoundNode right after a successful find. The flattening methods descend into
 * CollapsedNodeList children recursively to gather ids and Link objects from nested groups, and
 * addLinkToVector renumbers colliding target ports as links are gathered.
 */
package com.dorvilix.miner;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 *  This class encapsulates a subset of operations for a top-level Insightful 
 *  Miner network.  Apart from a lookup cache, no new information is stored
 *  in each instance (e.g. it acts as a wrapper around a DOM node which
 *  represents a model).  Beyond checking for the root tag, no validation of
 *  the underlying XML is done.  The XML should have one of the following forms:
 *  <IMML>
 *    <Worksheet>
 *     .
 *     .
 *     .
 *    </Worksheet>
 *  </IMML>
 *
 *   - OR -
 *  <Worksheet>
 *   .
 *   .
 *   .
 *  </Worksheet>

 *  So the root node of this document is the <Worksheet> tag.
*/
public class XMLTreeNetwork extends XMLTree
{
    /**
     * The Worksheet element that every search and traversal starts from; each constructor sets it
     * and throws if it is null or has another tag.
     */
    protected Element networkRootNode = null;
    /**
     * Cache of the element matched by the last successful recursiveSearch; it may be an
     * ActivityNode or a CollapsedNode, so readers check the tag before using it as an activity.
     */
    protected Element lastFoundNode = null;
    /**
     * Id that lastFoundNode was found under; recursiveSearch only writes it together with
     * lastFoundNode, and it starts empty before any search.
     */
    protected String lastFoundNodeID = "";

    ///////////////////////////////////
    //  IML tags used to parse XML
    ///////////////////////////////////
    public static String NETWORK_NODE_TAG =             "Worksheet";
    public static String FILE_INFO_NODE_TAG =           "FileInfo";
    public static String COMPONENT_COMMENTS_NODE_TAG =  "ComponentComments";
    public static String FILE_AUTHOR_NODE_TAG =         "FileAuthor";
    public static String FILE_VERSION_NODE_TAG =        "FileVersion";
    public static String FILE_NAME_NODE_TAG =           "FileName";
    public static String FILE_DATE_CREATED_NODE_TAG =   "FileDateCreated";
    public static String ACTIVITY_NODE_LIST_NODE_TAG =  "ActivityNodeList";
    public static String ACTIVITY_NODE_NODE_TAG =       "ActivityNode";
    public static String TEXT_NODE_LIST_NODE_TAG =      "TextNodeList";
    public static String TEXT_NODE_NODE_TAG =           "TextNode";
    public static String DISPLAY_INFO_NODE_TAG =        "DisplayInfo";
    public static String ARGUMENT_LIST_NODE_TAG =       "ArgumentList";
    public static String MODEL_PROPERTIES_NODE_TAG =    "ModelProperties";
    public static String EXECUTE_AFTER_NODE_TAG =       "ExecuteAfter";
    public static String INPUT_PORT_TOOL_TIPS_NODE_TAG = "InputPortToolTips";
    public static String OUTPUT_PORT_TOOL_TIPS_NODE_TAG = "OutputPortToolTips";
    public static String MODEL_PARENT_NODE_TAG =        "ModelParent";
    public static String LINK_LIST_NODE_TAG =           "LinkList";
    public static String LINK_NODE_TAG =                "Link";
    public static String LINK_HISTORY_NODE_TAG =        "LinkHistory";
    public static String COLLAPSED_NODE_LIST_NODE_TAG = "CollapsedNodeList";
    public static String COLLAPSED_NODE_NODE_TAG =      "CollapsedNode";
    public static String INPUT_PORT_LIST_NODE_TAG =     "InputPortList";
    public static String OUTPUT_PORT_LIST_NODE_TAG =    "OutputPortList";
    public static String PORT_INFO_NODE_TAG =           "PortInfo";
    public static String WORKSHEET_PROPERTIES_NODE_TAG = "WorksheetProperties";
    public static String WORKSHEET_PARAMETERS_NODE_TAG = "WorksheetParameters";
    
    public static String MODEL_LINK_NODE_TAG =          "ModelLink";
    
    /**
     * The names from here on are attribute names read with getAttribute, while the names above are
     * element tags compared with getNodeName.
     */
    public static String VERSION_ATTRIBUTE_TAG =        "version";
    public static String LAST_NODE_ID_ATTRIBUTE_TAG =   "lastNodeID";
    public static String LINK_TYPE_ATTRIBUTE_TAG =      "linkType";
    public static String DIAGONAL_LINK_ATTRIBUTE_TAG =  "diagonal";
    public static String ORTHOGONAL_LINK_ATTRIBUTE_TAG =  "orthogonal";
    public static String FROM_NODE_ATTRIBUTE_TAG =      "fromNode";
    public static String FROM_PORT_ATTRIBUTE_TAG =      "fromPort";
    public static String TO_NODE_ATTRIBUTE_TAG =        "toNode";
    public static String TO_PORT_ATTRIBUTE_TAG =        "toPort";
    public static String ID_ATTRIBUTE_TAG =             "id";
    public static String CLASS_ATTRIBUTE_TAG =          "class";
    public static String GUI_CLASS_ATTRIBUTE_TAG =      "guiClass";
    public static String ENGINE_CLASS_ATTRIBUTE_TAG =   "engineClass";
    public static String NUM_INPUTS_ATTRIBUTE_TAG =      "numInputs";
    public static String NUM_MULTI_INPUTS_ATTRIBUTE_TAG = "numMultiInputs";
    public static String NUM_OUTPUTS_ATTRIBUTE_TAG =     "numOutputs";
    public static String X_ATTRIBUTE_TAG =              "x";
    public static String Y_ATTRIBUTE_TAG =              "y";
    public static String DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG =
                                                     "defaultLabelText";
    public static String LABEL_TEXT_ATTRIBUTE_TAG =              "labelText";
    public static String HELP_FILE_ATTRIBUTE_TAG =      "helpFile";
    public static String SMALL_ICON_ATTRIBUTE_TAG =     "smallIcon";
    public static String LARGE_ICON_ATTRIBUTE_TAG =     "largeIcon";
    public static String TYPE_ATTRIBUTE_TAG =           "type";
    public static String INPUT_TYPE_ATTRIBUTE_TAG =     "input";
    public static String OUTPUT_TYPE_ATTRIBUTE_TAG =    "output";
    public static String VISIBLE_ATTRIBUTE_TAG =        "visible";
    public static String TOOLTIP_ATTRIBUTE_TAG =        "toolTip";
    public static String FONT_NAME_ATTRIBUTE_TAG =      "fontName";
    public static String FONT_SIZE_ATTRIBUTE_TAG =      "fontSize";
    public static String ITALIC_ATTRIBUTE_TAG =         "italic";
    public static String BOLD_ATTRIBUTE_TAG =           "bold";
    public static String FONT_COLOR_ATTRIBUTE_TAG =     "fontColor";
    public static String BACKGROUND_COLOR_ATTRIBUTE_TAG =
                                                     "backgroundColor";
    
    public static String PARAMETER_DELIMITER =  "%";
    

    /**
     * Relies on the implicit superclass constructor having set up m_document and m_xml, since the
     * new empty Worksheet is created in m_document and appended under m_xml.
     */
    public XMLTreeNetwork() throws Exception
    {
        networkRootNode = m_document.createElement(NETWORK_NODE_TAG);
        m_xml.appendChild(networkRootNode);
    }

    public XMLTreeNetwork(Element elt) throws Exception
    {
        super(elt);

        // For an IMML root the Worksheet has to be its first child node, and that child must be an
        // element, because the cast fails on any other node type such as a whitespace text node.
        if (m_xml.getNodeName().equals(IMML_NODE_TAG))
            networkRootNode = (Element) m_xml.getFirstChild();
        else
            networkRootNode = m_xml;

        // Reached when an IMML root has no children at all.
        if (networkRootNode == null)
            throw new Exception("Root node was not found.");

        if (!networkRootNode.getNodeName().equals(NETWORK_NODE_TAG))
            throw new Exception("Malformed XML: " + NETWORK_NODE_TAG + 
                                " tag was missing.");
    }

    /**
     * Locates the Worksheet in the same way as the Element constructor; clone builds its result
     * through this constructor.
     */
    public XMLTreeNetwork(XMLTree md) throws Exception
    {
        super(md);

        if (m_xml.getNodeName().equals(IMML_NODE_TAG))
            networkRootNode = (Element) m_xml.getFirstChild();
        else
            networkRootNode = m_xml;

        if (networkRootNode == null)
            throw new Exception("Root node was not found.");

        if (!networkRootNode.getNodeName().equals(NETWORK_NODE_TAG))
            throw new Exception("Malformed XML: " + NETWORK_NODE_TAG + 
                                " tag was missing.");
    }

    /**
     * Collects ActivityNode ids depth-first in document order, including activities nested inside
     * collapsed groups; the ids of the CollapsedNode elements themselves are not collected.
     */
    public Vector getFlatNodes()
    {
        Vector ret = new Vector();
        getNextLevelNodeIDs(networkRootNode, ret);
        return ret;
    }
    
    /**
     * Passes the flat id list along for the recursion, and the target ports in the result may
     * already have been renumbered by addLinkToVector as each link was added.
     */
    public Vector getFlatLinks()
    {
        Vector ret = new Vector();
        getNextLevelLinks(networkRootNode, ret, getFlatNodes());
        return ret;
    }
    
    /**
     * DOM getAttribute returns an empty string for a missing attribute, so an unknown id and a
     * missing engineClass both give an empty result.
     */
    public String getEngineNodeClassName(String nodeID)
    {
        String ret;

        if (findActivityNode(nodeID))
        { 
            ret = lastFoundNode.getAttribute(ENGINE_CLASS_ATTRIBUTE_TAG);
            if (ret != null)
                return ret;
        }
        return "";
    }

    /**
     * Takes the label from the activity's first child, which is expected to be its DisplayInfo
     * element, so the label sits in the labelText attribute there.
     */
    public String getNodeName(String nodeID)
    {
        String ret;

        if (findActivityNode(nodeID))
        { 
            Element displayInfo = (Element) lastFoundNode.getFirstChild();
            ret = displayInfo.getAttribute(LABEL_TEXT_ATTRIBUTE_TAG);
            if (ret != null)
                return ret;
        }
        return "";
    }
    
    /**
     * Finds the ModelProperties child and creates an empty one if it is absent; otherwise only its
     * first child is removed before the copy of modelProperties is appended under it. Returns true
     * only after the append succeeds.
     */
    public boolean setModelProperties(String nodeID, XMLTree modelProperties)
    {
        if (findActivityNode(nodeID))
        {
            Element node;
    		node = (Element) lastFoundNode.getFirstChild();
    		while ((node!= null) && !(node.getNodeName().equals(
    									MODEL_PROPERTIES_NODE_TAG)))
    			node = (Element) node.getNextSibling();
            if (node == null)
            {
                node = getDocument().createElement(MODEL_PROPERTIES_NODE_TAG);
                lastFoundNode.appendChild(node);
            }
            else
            {
                Node child = node.getFirstChild();
                if (child != null)
                    node.removeChild(child);
            }
    						
            try
            {
                modelProperties.appendCopyToElement(node);
                return true;
            }
            catch (Exception e)
            {
            }
        }
        // Returns false when no activity node has this id or the copy failed.
        return false;        
    }

    /**
     * The null id makes getComponenetComments search the Worksheet's own children rather than a
     * node's children.
     */
    public Element getWorksheetComments()
    {
        return getComponenetComments(null);
    }
    
    /**
     * With a null id the search covers the Worksheet's children; otherwise findNode matches an
     * activity or a collapsed node by id and its children are scanned. Returns null when the id is
     * not found or no ComponentComments child exists.
     */
    public Element getComponenetComments(String nodeID)
    {
        Element node = null;
        if (nodeID==null)
            node = (Element)networkRootNode.getFirstChild();
        else if (findNode(nodeID))
            node = (Element)lastFoundNode.getFirstChild();
        
        // Find the Comments Child Node - This one should exist.
        while ((node!= null) && !(node.getNodeName().equals(
                                        XMLTreeNetwork.COMPONENT_COMMENTS_NODE_TAG)))
            node = (Element) node.getNextSibling();
        return node;
    }
    
    /**
     * Wraps the first child of the activity's ModelProperties element. When the id is unknown, the
     * method returns null; when there is no ModelProperties child, node is null, the dereference
     * throws, and the catch also yields null.
     */
    public XMLTree getModelProperties(String nodeID)
    {
        if (findActivityNode(nodeID))
        {
            Element node;
    		node = (Element) lastFoundNode.getFirstChild();
    		while ((node!= null) && !(node.getNodeName().equals(
    									MODEL_PROPERTIES_NODE_TAG)))
    			node = (Element) node.getNextSibling();
    						
            try
            {
                return new XMLTree((Element) node.getFirstChild());
            }
            catch (Exception e)
            {
            }
        }
        return null;        
    }


    /**
     * Same lookup as getModelProperties but for the ArgumentList section, whose first child is
     * wrapped as XTProps; a missing section or a failing constructor gives null.
     */
    public XTProps getNodeProperties(String nodeID)
    {
        if (findActivityNode(nodeID))
        {
            Element node;
    		node = (Element) lastFoundNode.getFirstChild();
    		while ((node!= null) && !(node.getNodeName().equals(
    									ARGUMENT_LIST_NODE_TAG)))
    			node = (Element) node.getNextSibling();
    						
            try
            {
                return new XTProps((Element) node.getFirstChild());
            }
            catch (Exception e)
            {
            }
        }
        return null;        
    }

    /**
     * A numInputs value of -1 means the count is derived from the links instead: for example,
     * numInputs="-1" with two links whose toNode is this id returns 2. A missing or non-numeric
     * attribute makes parseInt throw, and the method returns 0.
     */
    public int getNodeNumInputs(String nodeID)
    {
        int ret;

        if (findActivityNode(nodeID))
        { 
            try
            {
                ret = Integer.parseInt(lastFoundNode.getAttribute(
                                                NUM_INPUTS_ATTRIBUTE_TAG));
                if (ret != -1)
                    return ret;

                return countNumInputs(networkRootNode, nodeID);
            }
            catch (Exception e)
            {
            }
        }
        return 0;
    }


    /**
     * Returns 0 for an unknown id and, through the caught NumberFormatException, for a missing or
     * non-numeric numOutputs attribute.
     */
    public int getNodeNumOutputs(String nodeID)
    {
        if (findActivityNode(nodeID))
        { 
            try
            {
                return Integer.parseInt(lastFoundNode.getAttribute(
                                                NUM_OUTPUTS_ATTRIBUTE_TAG));
            }
            catch (Exception e)
            {
            }
        }
        return 0;
    }

    
    /** Returns a copy of this object.
    */
    public XMLTree copy()
    {
        try
        {
            XMLTreeNetwork network = (XMLTreeNetwork)this.clone();
            return network;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /** Returns a copy of this object.
     */
     public Object clone()
     {
         try
         {
             return new XMLTreeNetwork(this);
         }
         catch (Exception e)
         {
             return null;
         }
     }
    
    public static void test()
    {
    }

    
    /**
     * Visits the children of level: each ActivityNodeList adds the id of every entry, and each
     * CollapsedNodeList recurses into every CollapsedNode, which is scanned for the same two
     * lists. Ids are appended per occurrence with no check for duplicates.
     */
    protected void getNextLevelNodeIDs(Element level, Vector total)
    {
        NodeList activityNodeList;
        NodeList collapsedNodeList;
        Element activityNode;
        Element collapsedNode;

        for (Element node = (Element) level.getFirstChild(); node != null; 
             node = (Element) node.getNextSibling())
        {
            if (node.getNodeName().equals(ACTIVITY_NODE_LIST_NODE_TAG))
            {
                activityNodeList = node.getChildNodes();
                for (int i = 0; i < activityNodeList.getLength(); i++)
                {
                    activityNode = (Element) activityNodeList.item(i);
                    total.addElement(activityNode.getAttribute(
                                                        ID_ATTRIBUTE_TAG));
                }
            }
            else if (node.getNodeName().equals(COLLAPSED_NODE_LIST_NODE_TAG))
            {
                collapsedNodeList = node.getChildNodes();
                for (int i = 0; i < collapsedNodeList.getLength(); i++)
                {
                    collapsedNode = (Element) collapsedNodeList.item(i);
                    if (collapsedNode != null)
                        getNextLevelNodeIDs(collapsedNode, total);
                }
            }
        }
    }


    /**
     * Counts link entries whose toNode equals nodeID at this level and inside every collapsed
     * group. A link with LinkHistory children is counted only through its history entries, so a
     * link with two history entries pointing at the node adds 2, and its own toNode attribute is
     * ignored.
     */
    protected int countNumInputs(Element level, String nodeID)
    {
        NodeList collapsedNodeList = null;
        NodeList linkHistoryList = null;
        Element collapsedNode = null;
        Element linkHistory = null;
        NodeList linkList = null;
        Element link = null;
        String testToNode = "";
        int ret = 0;

        for (Element node = (Element) level.getFirstChild(); node != null; 
             node = (Element) node.getNextSibling())
        {
            if (node.getNodeName().equals(LINK_LIST_NODE_TAG))
            {
                linkList = node.getChildNodes();
                for (int i = 0; i < linkList.getLength(); i++)
                {
                    link = (Element) linkList.item(i);
                    
                    if (link.hasChildNodes())
                    {
                        linkHistoryList = link.getChildNodes();
                        for (int j = linkHistoryList.getLength() - 1; j >= 0; j--)
                        {
                            linkHistory = (Element) linkHistoryList.item(j);
                            testToNode = linkHistory.getAttribute(TO_NODE_ATTRIBUTE_TAG);
                            if (testToNode.equals(nodeID))
                                ret++;
                        }
                    }
                    else
                    {
                        testToNode = link.getAttribute(TO_NODE_ATTRIBUTE_TAG);
                        if (testToNode.equals(nodeID))
                            ret++;
                    }
                }
            }
            else if (node.getNodeName().equals(COLLAPSED_NODE_LIST_NODE_TAG))
            {
                collapsedNodeList = node.getChildNodes();
                for (int i = 0; i < collapsedNodeList.getLength(); i++)
                {
                    collapsedNode = (Element) collapsedNodeList.item(i);
                    ret += countNumInputs(collapsedNode, nodeID);
                }
            }
        }

        return ret;
    }


	/**
	 * Uses the same traversal as countNumInputs, turning each history entry, read last to first,
	 * or else each plain link into a Link. unCollapsedNodeList is only handed down to the
	 * recursive calls. A port attribute that does not parse as an integer throws out of the Link
	 * constructor.
	 */
	protected void getNextLevelLinks(Element level, Vector total,
									 Vector unCollapsedNodeList)
    {
        NodeList collapsedNodeList = null;
        NodeList linkHistoryList = null;
        Element collapsedNode = null;
        Element linkHistory = null;
        NodeList linkList = null;
        Element linkNode = null;
        Link link = null;

        for (Element node = (Element) level.getFirstChild(); node != null; 
             node = (Element) node.getNextSibling())
        {
            if (node.getNodeName().equals(LINK_LIST_NODE_TAG))
            {
                linkList = node.getChildNodes();
                for (int i = 0; i < linkList.getLength(); i++)
                {
                    linkNode = (Element) linkList.item(i);
                    
                    //  Look through link history
                    if (linkNode.hasChildNodes())
                    {
                        linkHistoryList = linkNode.getChildNodes();
                        for (int j = linkHistoryList.getLength() - 1; 
                             j >= 0; j--)
                        {
                            linkHistory = (Element) linkHistoryList.item(j);
                            link = new Link(
                                linkHistory.getAttribute(FROM_NODE_ATTRIBUTE_TAG),
                                linkHistory.getAttribute(FROM_PORT_ATTRIBUTE_TAG),
                                linkHistory.getAttribute(TO_NODE_ATTRIBUTE_TAG),
                                linkHistory.getAttribute(TO_PORT_ATTRIBUTE_TAG));
                            addLinkToVector(total, link);
                        }
                    }
                    //  Regular link... no history
                    else
                    {
                        link = new Link(
                            linkNode.getAttribute(FROM_NODE_ATTRIBUTE_TAG),
                            linkNode.getAttribute(FROM_PORT_ATTRIBUTE_TAG),
                            linkNode.getAttribute(TO_NODE_ATTRIBUTE_TAG),
                            linkNode.getAttribute(TO_PORT_ATTRIBUTE_TAG));
                        addLinkToVector(total, link);
                    }
                }
            }
            else if (node.getNodeName().equals(COLLAPSED_NODE_LIST_NODE_TAG))
            {
                collapsedNodeList = node.getChildNodes();
                for (int i = 0; i < collapsedNodeList.getLength(); i++)
                {
                    collapsedNode = (Element) collapsedNodeList.item(i);
                    if (collapsedNode != null)
                        getNextLevelLinks(collapsedNode, total, unCollapsedNodeList);
                }
            }
        }
    }

    /**
     * Once a stored link with the same target node is found on the new link's port, that link and
     * every later one with the same target are renumbered 0, 1, 2 and so on, and the new link
     * takes the next number. For example, with A to X port 0 stored, adding B to X port 0 sets A
     * to 0 and B to 1; adding C to X port 0 then sets A to 0, B to 1 and C to 2. With no
     * collision, the new link keeps its port.
     */
    protected void addLinkToVector(Vector linkList, Link link)
    {
	    int toPort = link.getToInputPort();
	    String toNode = link.getToNodeID();
	    int linkListLength = linkList.size();
	    int portNum = 0;
	    
	    for (int i=0; i<linkListLength; i++)
	    {
		    Link item = (Link)linkList.get(i);
	
		    if (item.getToNodeID().equals(toNode) && 
		        (item.getToInputPort() == toPort || portNum != 0))
		    {
		        item.setToPort(portNum++); //Not doing this would put more than one link on the same port.
		    }
	    }
	    
        if (portNum != 0)
	        link.setToPort(portNum);
	        
	    linkList.add(link);
    }
    
    protected boolean findActivityNode(String nodeID)
    {
        // Cache hit: lastFoundNode is reused without another tree walk. The cached node may be a
        // CollapsedNode, because recursiveSearch also sets the cache for collapsed matches, so a
        // hit checks the tag. An empty nodeID matches the initial empty lastFoundNodeID before
        // any search has set lastFoundNode.
        if (nodeID.equals(lastFoundNodeID))
            return lastFoundNode != null &&
                   lastFoundNode.getNodeName().equals(ACTIVITY_NODE_NODE_TAG);

        // On a cache miss the whole worksheet is searched; a collapsed match still updates the
        // cache but makes this method return false.
        if (recursiveSearch(networkRootNode, nodeID))
            return lastFoundNode.getNodeName().equals(ACTIVITY_NODE_NODE_TAG);

        return false;
    }
    
    /**
     * Accepts a match of either kind, activity or collapsed node; a cache hit returns true without
     * looking at lastFoundNode.
     */
    protected boolean findNode(String nodeID)
    {
        if (nodeID.equals(lastFoundNodeID))
            return true;

        return recursiveSearch(networkRootNode, nodeID);
    }

    /**
     * Depth-first search in child order: for each collapsed node, its own id is compared first,
     * then its contents are searched before the next sibling, so the first match in document order
     * wins. A failed search leaves both cache fields unchanged.
     */
    protected boolean recursiveSearch(Element elm, String nodeID)
    {
        NodeList activityNodeList;
        NodeList collapsedNodeList;
        Element activityNode;
        Element collapsedNode;
        NodeList childList;
        Element child;
        boolean result = false;

        childList = elm.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++)
        {
            child = (Element) childList.item(i);
            if (child.getNodeName().equals(ACTIVITY_NODE_LIST_NODE_TAG))
            {
                activityNodeList = child.getChildNodes();
                for (int j = 0; j < activityNodeList.getLength(); j++)
                {
                    activityNode = (Element) activityNodeList.item(j);

                    if (activityNode.getAttribute(ID_ATTRIBUTE_TAG)
                                            .equals(nodeID))
                    {
                        lastFoundNode = activityNode;
                        lastFoundNodeID = nodeID;
                        return true;
                    }
                }
            }
            else if (child.getNodeName().equals(COLLAPSED_NODE_LIST_NODE_TAG))
            {
                collapsedNodeList = child.getChildNodes();
                for (int j = 0; j < collapsedNodeList.getLength(); j++)
                {
                    collapsedNode = (Element) collapsedNodeList.item(j);

                    if (collapsedNode.getAttribute(ID_ATTRIBUTE_TAG)
                                            .equals(nodeID))
                    {
                        lastFoundNode = collapsedNode;
                        lastFoundNodeID = nodeID;
                        return true;
                    }
                
                    if (collapsedNode != null)
                        result = recursiveSearch(collapsedNode, nodeID);
                    if (result)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Value object for one edge from an output port of one node to an input port of another;
     * equals, hashCode and compareTo all use the same four fields.
     */
    public static class Link implements Comparable, Serializable
    {
        protected String m_fromNode;
        protected String m_toNode;
        protected int m_fromPort;
        protected int m_toPort;

        public String toString()
        {
            return "From Node - " + m_fromNode + " (Port #" +
                   String.valueOf(m_fromPort) + "), To Node - " +
                   m_toNode + " (Port #" + String.valueOf(m_toPort) + ")";
        }
        
        public Link(String fromNodeID, int fromOutputPort, String toNodeID,
                    int toInputPort)
        {
            m_fromNode = fromNodeID;
            m_toNode = toNodeID;
            m_fromPort = fromOutputPort;
            m_toPort = toInputPort;
        }

        /**
         * Ports arrive as attribute strings and are parsed here, so an empty or non-numeric value
         * throws NumberFormatException to the caller.
         */
        public Link(String fromNode, String fromPort, String toNode,
                    String toPort)
        {
            m_fromNode = fromNode;
            m_toNode = toNode;
            m_fromPort = Integer.parseInt(fromPort);
            m_toPort = Integer.parseInt(toPort);
        }
        
		/**
		 * m_toPort takes part in equals, hashCode and compareTo, so changing it changes how the
		 * link compares and hashes.
		 */
		public void setToPort(int toPort)
        {
            m_toPort = toPort;
        }

        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof Link))
                return false;

            Link lk = (Link) obj;

            return (m_fromPort == lk.m_fromPort && m_toPort == lk.m_toPort &&
                    m_fromNode.equals(lk.m_fromNode) &&
                    m_toNode.equals(lk.m_toNode));
        }

        /**
         * Orders by source node id, then target node id, then source port, then target port; a
         * null or non-Link argument compares as 0.
         */
        public int compareTo(Object obj)
        {
            int c;

            if (obj == null || !(obj instanceof Link))
                return 0;

            Link lk = (Link) obj;

            if ((c = m_fromNode.compareTo(lk.m_fromNode)) != 0)
                return c;

            if ((c = m_toNode.compareTo(lk.m_toNode)) != 0)
                return c;

            if (m_fromPort < lk.m_fromPort)
                return -1;
            if (m_fromPort > lk.m_fromPort)
                return 1;
            
            if (m_toPort < lk.m_toPort)
                return -1;
            if (m_toPort > lk.m_toPort)
                return 1;

            return 0;
        }

        /**
         * Equal links share all four fields, so they hash alike; for example, ports 1 and 2 add 1
         * + 20 = 21 to the XOR of the two node id hashes.
         */
        public int hashCode()
        {
            return (m_fromNode.hashCode() ^ m_toNode.hashCode()) +
                   m_fromPort + 10 * m_toPort;
        }

        public String getFromNodeID()
        {
            return m_fromNode;
        }

        public String getToNodeID()
        {
            return m_toNode;
        }

        public int getFromOutputPort()
        {
            return m_fromPort;
        }

        public int getToInputPort()
        {
            return m_toPort;
        }
    }
}
