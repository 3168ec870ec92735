package com.dorvilix.miner;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XTNetwork extends XMLTreeNetwork implements Serializable {

	/**
	* This vector contains a list of node ids corresponding to the nodes in
	* m_nodes, in the order in which they were added.
	*/
	private Vector m_nodeList = null;

	/**
	* This vector contains a list of text nodes.
	*/
	private Vector m_textNodeList = null;

	/**
	* This vector contains a list of links corresponding to the links in
	* m_nodes.
	*/
	private Vector m_linkList = null;

	/**
	* This hashmap contains the node id to node object mappings for all ANAs and CNAs.  The 
	* key is the node ID and the value is either a NodeInfo object or a CollapsedNodeInfo object.
	*/
	private HashMap m_nodes = null;

	/**
	* This is a reference to the users worksheet comments
	*/
	private XMLInfo m_comments = null;

	/**
	* This is a reference to the users file info
	*/
	private FileInfo m_fileInfo = null;

	/**
	* Specifies whether the link is type fully or orthogonally connected.
	*/
	private String m_linkType = null;

	/**
	* The last id that was assigned to a node (ANA or CNA).
	*/
	private String m_lastUsedID = null;

	/**
	* Boolean that indicates whether or not there are currently any flat ANAs in the flow.
	*/
	private boolean m_visibleANA = false;

	/**
	* Boolean that indicates whether or not there are currently any flat CNAs in the flow.
	*/
	private boolean m_visibleCNA = false;

	/**
	* Boolean that indicates whether or not there are currently any flat Text Nodes in the flow.
	*/
	private boolean m_visibleTN = false;

	/**
	* Boolean that indicates whether or not there are currently any flat links in the flow.
	*/
	private boolean m_visibleLinks = false;

	/**
	* The worksheet properties.
	*/
	private XTProps m_worksheetProperties = null;

	/**
	* The worksheet parameters.
	*/
	private XTProps m_worksheetParameters = null;

	/**
	* Indicates that this network was read from a file with a version below 7.0.
	*/
	private boolean m_pre_version_7_0 = false;

	/**
	* The node id of the last node look up was performed for.
	*/
	private String m_lastNodeID = null;

	/**
	* The node info of the last node look up was performed for.
	*/
	private NodeInfo m_lastNode = null;

	/**
	* Contruct an empty XTNetwork
	*/
	public XTNetwork() throws Exception {
		super();
		m_nodeList = new Vector();
		m_linkList = new Vector();
		m_textNodeList = new Vector();
		m_nodes = new HashMap();
		// Failures while setting the default worksheet properties are swallowed, so construction
		// goes on with whatever value was set.
		try {
			setWorksheetProperties(new XTProps());
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	* Construct from a XMLTree
	*/
	public XTNetwork(XMLTree tree) throws Exception {
		this();
		init(tree);
	}

	/**
	* Construct from an Element
	*/
	public XTNetwork(Element elt) throws Exception {
		this();
		init(new XMLTree(elt));
	}

	/**
	* Copy Constructor
	*/
	public XTNetwork(XTNetwork net) throws Exception {
		super();
		// The node, link and text lists are cloned shallowly, but m_nodes gets deep copies. The
		// copied links and text nodes are therefore shared with the source network, while the node
		// objects are not.
		if (net.m_nodeList != null) m_nodeList = (Vector) net.m_nodeList.clone();
		if (net.m_linkList != null) m_linkList = (Vector) net.m_linkList.clone();
		if (net.m_textNodeList != null) m_textNodeList = (Vector) net.m_textNodeList.clone();
		if (net.m_nodes != null) m_nodes = copyHashMap(net.m_nodes, true);
		if (net.m_comments != null) m_comments = net.m_comments.copy();
		if (net.m_fileInfo != null) m_fileInfo = net.m_fileInfo.copy();
		if (net.m_worksheetProperties != null) m_worksheetProperties = (XTProps) net.m_worksheetProperties.copy();
		if (net.m_worksheetParameters != null) m_worksheetParameters = (XTProps) net.m_worksheetParameters.copy();
		m_linkType = net.m_linkType;
		// m_lastNodeID, m_lastNode and m_pre_version_7_0 are not copied. The copy starts with an
		// empty lookup cache and reports as not converted from an older version.
		m_lastUsedID = net.m_lastUsedID;
		m_visibleANA = net.m_visibleANA;
		m_visibleCNA = net.m_visibleCNA;
		m_visibleTN = net.m_visibleTN;
		m_visibleLinks = net.m_visibleLinks;
	}

	/**
	* Initializes this network by parsing the given tree.
	*
	* @param tree the tree containing the network data.
	* @return void
	*/
	private void init(XMLTree tree) throws Exception {
		// The tree is serialized to a string and re-parsed with the SAX handler.
		StringReader reader = new StringReader(tree.writeToString());
		InputSource ins = new InputSource(reader);

		NetworkSaxHandler customHandler = new NetworkSaxHandler(this);
		SAXParserFactory factory = newSafeSaxParserFactory();
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(ins, customHandler);

	}

	/**
	* Returns a SAX parser factory with external entity resolution turned off.
	*/
	private static SAXParserFactory newSafeSaxParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Each feature is set in turn and the first one that the parser does not support aborts
		// the rest. The factory is still returned, so parsing goes on with the features that were
		// set before the failure.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return factory;
	}

	/**
	* Sets up relationship information.  This method does not perform any safety checking.
	*
	* @param info the link information (from id, to id, etc)
	* @return void
	*/
	public void addFlatLink(LinkInfo info) {
		// As with nodes, this flag latches to true on the first top-level link and is never reset.
		// Removing links does not clear it.
		if (m_visibleLinks == false) {
			m_visibleLinks = info.container == null;
		}
		// Links are not de-duplicated. Adding the same link twice lists it twice and counts it
		// twice in countNumInputs.
		m_linkList.add(info);
	}

	/**
	* Sets up relationship information for links that are external (From a node outside the
	* CNA to a node inside the CNA or vice versa).  This method does not perform any safety checking.
	*
	* @param info the link information (from id, to id, etc)
	* @return void
	*/
	public void addExternalLink(ExternalLinkInfo info) {
		if (m_visibleLinks == false) {
			m_visibleLinks = info.container == null;
		}
		m_linkList.add(info);
	}

	/**
	* Sets up relationship information.  This method does not perform any safety checking.
	*
	* @param info the link information (from id, to id, etc)
	* @return void
	*/
	public void addModelLink(ModelLinkInfo info) {
		if (m_visibleLinks == false) {
			m_visibleLinks = info.container == null;
		}
		m_linkList.add(info);
	}

	/**
	* Adds the node definition.
	*
	* @param info the node information (gui class, engine class, etc)
	* @return void
	*/
	public void addFlatNode(NodeInfo info) {
		String nodeID = info.nodeID;

		// The flag only ever changes from false to true. It becomes true once any node with no
		// container, meaning a top-level node, has been added, and outputXML reads it to choose
		// between an empty and a full list element.
		if (m_visibleANA == false) {
			m_visibleANA = info.container == null;
		}
		// Re-adding an existing id removes the old entry and moves the id to the end of
		// m_nodeList. This keeps one list entry per id and puts it in the latest add order.
		if (m_nodes.get(nodeID) != null) {
			m_nodes.remove(nodeID);
			m_nodeList.remove(nodeID);
		}
		m_nodes.put(nodeID, info);
		m_nodeList.add(nodeID);
		// The cache is pointed at the node just added, so the replaced entry for a reused id can
		// no longer be returned from the cache.
		m_lastNodeID = nodeID;
		m_lastNode = info;
	}

	/**
	* Adds the collapsed node definition.
	*
	* @param info the node information (ID, name, location, container, etc)
	* @return void
	*/
	public void addCollapsedNode(CollapsedNodeInfo info) {
		String nodeID = info.nodeID;

		if (m_visibleCNA == false) {
			m_visibleCNA = info.container == null;
		}
		if (m_nodes.get(nodeID) != null) {
			m_nodes.remove(nodeID);
			m_nodeList.remove(nodeID);
		}
		m_nodes.put(nodeID, info);
		m_nodeList.add(nodeID);
		// The cache is cleared because the id may have belonged to a NodeInfo before. Without
		// this, findFlatNode could still return the replaced flat node for an id that now maps to
		// a collapsed node.
		m_lastNodeID = null;
		m_lastNode = null;
	}

	/**
	* Adds a text node definition.
	*
	* @param info the node information (text, location)
	* @return void
	*/
	public void addTextNode(TextNodeInfo info) {

		// Latches to true once a top-level text node is added. Text nodes are kept in a plain
		// list, so duplicates are allowed.
		if (m_visibleTN == false) {
			m_visibleTN = info.container == null;
		}
		m_textNodeList.add(info);
	}

	/**
	* Set last used id for this flow
	*/
	public void setLastUsedID(String id) {
		m_lastUsedID = id;
	}

	/**
	* Sets the link type for this flow
	*/
	public void setLinkType(String type) {
		m_linkType = type;
	}

	/**
	* Sets the author, version, filename, created for this flow
	*/
	public void setFileInfo(String author, String version, String filename, String created) {
		m_fileInfo = new FileInfo(author, version, filename, created);
	}

	/**
	* Sets the worksheet comments
	*/
	public void setComments(XMLTree tree) {
		if (m_comments == null)
			m_comments = new XMLInfo(tree);
		else
			m_comments.tree = tree;
	}

	/**
	* Sets the worksheet comments
	*/
	public void setComments(Element element) {
		try {
			XMLTree tree = new XMLTree(element);
			if (m_comments == null)
				m_comments = new XMLInfo(tree);
			else
				m_comments.tree = tree;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	* Sets the worksheet properties.
	*/
	public void setWorksheetProperties(XTProps props) {
		m_worksheetProperties = props;
	}

	/**
	* Sets the worksheet parameters.
	*/
	public void setWorksheetParameters(XTProps props) {
		m_worksheetParameters = props;
	}

	/**
	* Returns true if network was converted from pre version 7 input file.
	*/
	public boolean isPreVersion70() {
		return m_pre_version_7_0;
	}

	/**
	* Returns the number of worksheet parameters.
	*/
	public int getNumParams() {
		if (m_worksheetParameters != null)
			return m_worksheetParameters.getSubProperties(new String[]{}).size();
		return 0;
	}

	/**
	* Returns a vector of parameter names.
	*/
	public Vector getParamNames() {
		if (m_worksheetParameters != null)
			return m_worksheetParameters.getSubProperties(new String[]{});
		return new Vector();
	}

	/**
	* Returns a vector of parameter values.
	*/
	public Vector getParamValues() {
		if (m_worksheetParameters != null)
			return m_worksheetParameters.getSubPropertyValues(new String[]{});
		return new Vector();
	}

	/**
	* Returns the last used node id.
	*/
	public String getLastUsedID() {
		return m_lastUsedID;
	}

	/**
	* Returns the link type.
	*/
	public String getLinkType() {
		return m_linkType;
	}

	/**
	* Returns the author, or "" if there is no file info.
	*/
	public String getFileInfoAuthor() {
		if (m_fileInfo == null) return "";
		return m_fileInfo.author;
	}

	/**
	* Returns the version, or "" if there is no file info.
	*/
	public String getFileInfoVersion() {
		if (m_fileInfo == null) return "";
		return m_fileInfo.version;
	}

	/**
	* Returns the filename, or "" if there is no file info.
	*/
	public String getFileInfoFilename() {
		if (m_fileInfo == null) return "";
		return m_fileInfo.filename;
	}

	/**
	* Returns the created, or "" if there is no file info.
	*/
	public String getFileInfoCreated() {
		if (m_fileInfo == null) return "";
		return m_fileInfo.created;
	}

	/**
	* Returns the worksheet comments
	*/
	public XMLTree getComments() {
		if (m_comments == null)
			return null;
		return m_comments.tree;
	}

	/**
	* Returns the work sheet properties.
	*/
	public XTProps getWorksheetProperties() {
		return m_worksheetProperties;
	}

	/**
	* Returns the work sheet parameters.
	*/
	public XTProps getWorksheetParameters() {
		return m_worksheetParameters;
	}

	/**
	* Returns a vector containing all the visible nodes.  NodeInfo objects are returned
	* for ANAs and CollapsedNodeInfo objects are returned for CNAs.
	*/
	public Vector getVisibleNodesInfo() {
		Vector ret = new Vector();

		for (int i = 0; i < m_nodeList.size(); i++) {
			Object obj = m_nodes.get(m_nodeList.get(i));
			if (obj instanceof NodeInfo) {
				if (((NodeInfo) obj).container == null) {
					ret.add((NodeInfo) obj);
				}
			} else if (obj instanceof CollapsedNodeInfo) {
				if (((CollapsedNodeInfo) obj).container == null) {
					ret.add((CollapsedNodeInfo) obj);
				}
			}
		}
		return ret;
	}

	/**
	* Returns a vector containing all the visible links.  LinkInfo objects or ExternalLinkInfo
	* objects are returned.
	*/
	public Vector getVisibleLinksInfo() {
		Vector ret = new Vector();

		for (int i = 0; i < m_linkList.size(); i++) {
			Object obj = m_linkList.get(i);
			if (obj instanceof LinkInfo) {
				if (((LinkInfo) obj).container == null && ((LinkInfo) obj).inExternal == false) {
					ret.add((LinkInfo) obj);
				}
			} else if (obj instanceof ExternalLinkInfo) {
				if (((ExternalLinkInfo) obj).container == null) {
					ret.add((ExternalLinkInfo) obj);
				}
			}
		}
		return ret;
	}

	/**
	* Returns the collapsednodeinfo object for given node id.  Returns null if ID does
	* not correspond to a collapsed node.
	*/
	public CollapsedNodeInfo getCollapsedNodeInfo(String nodeID) {
		Object obj = m_nodes.get(nodeID);
		if (obj instanceof CollapsedNodeInfo) {
			return (CollapsedNodeInfo) obj;
		}
		return null;
	}

	/**
	* Returns the nodeinfo object for given node id.  Returns null if ID does
	* not correspond to a node.
	*/
	public NodeInfo getNodeInfo(String nodeID) {
		Object obj = m_nodes.get(nodeID);
		if (obj instanceof NodeInfo) {
			return (NodeInfo) obj;
		}
		return null;
	}

	/**
	* Returns a vector containing all the node ids in the network.
	*/
	public Vector getFlatNodes() {
		Vector ret = new Vector();
		for (int i = 0; i < m_nodeList.size(); i++) {
			Object obj = m_nodes.get(m_nodeList.get(i));
			if (obj instanceof NodeInfo) {
				ret.add(((NodeInfo) obj).nodeID);
			}
		}
		return ret;
	}

	/**
	* Returns a vector containing all the XTLinks in the network.  This does take into account multi-port nodes.
	* Model links and external link objects are not included.
	*/
	public Vector getFlatLinks() {
		Vector ret = new Vector();
		for (int i = 0; i < m_linkList.size(); i++) {
			Object obj = m_linkList.get(i);
			// Model links are tested before LinkInfo because ModelLinkInfo extends LinkInfo.
			// Swapping the two branches would let model links into the result.
			if (obj instanceof ModelLinkInfo) {
			} else if (obj instanceof LinkInfo) {
				ret.add(obj);
			} else if (obj instanceof ExternalLinkInfo) {
			}
		}

		int portNum = 0;
		// When multi-port nodes are renumbered, setToPort changes the LinkInfo objects that are
		// stored in m_linkList, because the array holds the same references.
		Object[] array = ret.toArray();
		LinkComparator comparator = new LinkComparator();
		Arrays.sort(array, comparator);

		// If there are no multi port nodes, let's just return without creating new objects.
		if (comparator.multiPortFound) {
			// The list is rebuilt from the sorted array, so when renumbering happens the result
			// comes back in target/source order rather than insertion order. When no multi-port
			// case is found, insertion order is kept.
			ret.removeAllElements();

			LinkInfo last = null;
			LinkInfo current = null;
			boolean count = false;
			boolean endCount = false;
			for (int i = 0; i < array.length; i++) {
				current = (LinkInfo) array[i];
				if (i == 0) {
					last = current;
				} else {
					// Links are sorted by target node and then by source node, so every link into
					// the same node is adjacent. sameToPort compares each link with the one just
					// before it, not with the first link of the group.
					boolean sameToNode = current.getToNodeID().equals(last.getToNodeID());
					boolean sameToPort = current.getToInputPort() == last.getToInputPort();

					// Counting starts only when a link goes to the same node and the same port as
					// the one before it. After that, every later link to that node is renumbered,
					// whatever port it had.
					if (!count) {
						if (sameToNode) {
							count = sameToPort;
							portNum = 0;
						}
					} else {
						if (!sameToNode) endCount = true;
					}

					if (count) {
						// The first link of a run is numbered 0 only once, when portNum is still
						// 0. Example: three links into node N, all on port 0, sorted by source A,
						// B, C. When B is seen, A gets 0 and B gets 1. C is on the same node, so
						// it gets 2.
						if (portNum == 0) last.setToPort(portNum++);
						// When the target node changes, counting stops and the current link keeps
						// its port. A new run can then begin on the next link to the same port of
						// this new node.
						if (endCount) {
							endCount = false;
							count = false;
						} else current.setToPort(portNum++);
					}

				}
				ret.add(current);
				last = current;
			}
		}

		return ret;
	}

	/**
	* Orders links by target node, then by source node, and records whether two
	* links go to the same port of the same node.
	*/
	private class LinkComparator implements java.util.Comparator {
		public boolean multiPortFound = false;

		public int compare(Object o1, Object o2) {
			if (o1 instanceof LinkInfo && o2 instanceof LinkInfo) {

				String to1 = ((LinkInfo) o1).getToNodeID();
				String to2 = ((LinkInfo) o2).getToNodeID();

				// Once one pair sharing both target node and target port has been compared, the
				// flag stays true for the rest of the sort. Before that, every comparison
				// overwrites it.
				if (!multiPortFound) {
					int port1 = ((LinkInfo) o1).getToInputPort();
					int port2 = ((LinkInfo) o2).getToInputPort();

					// Only pairs that the sort happens to compare are checked. Sorting brings
					// equal target nodes next to each other, so adjacent duplicates are compared.
					multiPortFound = ((port1 == port2) && to1.equals(to2));
				}

				int compareTo = to1.compareTo(to2);
				if (compareTo != 0) return compareTo;
				else return ((LinkInfo) o1).getFromNodeID().compareTo(((LinkInfo) o2).getFromNodeID());
			} else return 0;
		}

		/**
		 * All instances are treated as equal because the comparator holds no ordering state apart
		 * from the multiPortFound flag.
		 */
		public boolean equals(Object o) {
			return (o instanceof LinkComparator);
		}
	}

	/**
	* Returns the engine node class name for given ID.
	*/
	public String getEngineNodeClassName(String nodeID) {
		if (findFlatNode(nodeID))
			return m_lastNode.engineClass;
		else
			return "";
	}

	/**
	* Returns the model properties for a given ID.  May return null if
	* model properties does not exists.
	*/
	public XMLTree getModelProperties(String nodeID) {
		try {
			if (!findFlatNode(nodeID))
				return null;
			if (m_lastNode.model == null)
				return null;
			return m_lastNode.model.getXMLTree();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	* Returns the model properties string for a given ID.  May return null if
	* model properties does not exists.
	*/
	public String getModelString(String nodeID) {
		try {
			if (!findFlatNode(nodeID))
				return null;
			if (m_lastNode.model == null)
				return null;
			return m_lastNode.model.modelString;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	* Returns the model parent for a given ID.  May return null if
	* model parent does not exists.
	*/
	public String getModelParent(String nodeID) {
		try {
			if (!findFlatNode(nodeID))
				return null;
			return m_lastNode.modelParent;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	* Returns the execute after for a given ID.  May return null if
	* execute after does not exists.
	*/
	public String getExecuteAfter(String nodeID) {
		try {
			if (!findFlatNode(nodeID))
				return null;
			return m_lastNode.executeAfter;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	* Returns the component comments for the given node id.
	*/
	public Element getComponenetComments(String nodeID) {
		if (findFlatNode(nodeID)) {
			if (m_lastNode.comments == null)
				return null;
			return m_lastNode.comments.tree.getXML();
		}
		return null;
	}

	/**
	* Returns the worksheet comments.
	*/
	public Element getWorksheetComments() {
		if (m_comments == null)
			return null;
		return m_comments.tree.getXML();
	}

	/**
	* Returns the label text for the given node id.
	*/
	public String getNodeName(String nodeID) {
		if (findFlatNode(nodeID))
			return m_lastNode.labelText;
		else
			return "";
	}

	/**
	* Returns the number of inputs for the given node id.
	*/
	public int getNodeNumInputs(String nodeID) {
		if (findFlatNode(nodeID))
			if (m_lastNode.numInputs == -1)
				return countNumInputs(nodeID);
			else
				return m_lastNode.numInputs;
		else
			return 0;
	}

	/**
	* Returns the number of outputs for the given node id.  Returns 0 if the
	* given id does not refer to a node.
	*/
	public int getNodeNumOutputs(String nodeID) {
		if (findFlatNode(nodeID))
			return m_lastNode.numOutputs;
		else
			return 0;
	}

	/**
	* Returns the props for a node.  Returns null if the node id does not refer to a node.
	*/
	public XTProps getNodeProperties(String nodeID) {
		if (findFlatNode(nodeID))
			return m_lastNode.properties;
		else
			return null;
	}

	/**
	* Sets the model properties for the given component id.  Returns true if successful,
	* false if the ID does not refer to a node.
	*/
	public boolean setModelProperties(String nodeID, XMLTree modelProperties) {
		if (findFlatNode(nodeID)) {
			m_lastNode.model = new ModelInfo(modelProperties);
			return true;
		} else
			return false;
	}

	/**
	* Returns a vector of all the text nodes in the network
	*/
	public Vector getTextNodes() {
		return m_textNodeList;
	}

	public static void test() {

	}

	/**
	* Paramaterizes the node properties of the given network using its worksheet parameters.
	*/
	public static void paramaterize(XTNetwork origNetwork) {
		// The parameter names are checked first, so a network with no parameters returns before
		// the values are read.
		Vector paramNames = origNetwork.getParamNames();
		if (paramNames.size() == 0) return;
		Vector paramValues = origNetwork.getParamValues();

		// Only flat nodes are changed. Collapsed nodes have no properties of their own, and the
		// nodes inside them are also kept in m_nodes, so they are reached here too.
		for (int i = 0; i < origNetwork.m_nodeList.size(); i++) {
			Object obj = origNetwork.m_nodes.get(origNetwork.m_nodeList.get(i));
			if ((obj instanceof NodeInfo) && (((NodeInfo) obj).properties != null)) {
				((NodeInfo) obj).properties.paramaterize(paramNames, paramValues);
			}
		}
	}

	/**
	* Returns the string with the XML special characters escaped.
	*/
	static public String convertToXML(String s) {
		// A null input is returned as null, not as an empty string. Callers that join the result
		// into output will write the text "null".
		if (s == null)
			return s;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// All five XML special characters are escaped, so the result can go inside both
			// element text and double-quoted attribute values.
			switch (ch) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	* Returns a deep copy of this object.
	*
	* @return a deep copy of this object.
	*/
	public XMLTree copy() {
		try {
			return new XTNetwork(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	* Returns a clone of this object.
	*
	* @return a clone of this object.
	*/
	public Object clone() {
		return copy();
	}

	/**
	* Returns true if the given object is equivalent to this one.
	*
	* @param obj the object to test.
	* @return true if the given object is equivalent to this one.
	*/
	public boolean equals(Object obj) {
		// The overloads are dispatched by static type. Each one narrows the argument to XTNetwork
		// so that all comparisons reach the field-by-field check.
		if (obj instanceof XTNetwork) return equals((XTNetwork) obj);
		return false;
	}

	/**
	* Returns true if the given object is equivalent to this one.
	*
	* @param obj the object to test.
	* @return true if the given object is equivalent to this one.
	*/
	public boolean equals(XMLTree obj) {
		if (obj instanceof XTNetwork) return equals((XTNetwork) obj);
		return false;
	}

	/**
	* Returns true if the given object is equivalent to this one.
	*
	* @param obj the object to test.
	* @return true if the given object is equivalent to this one.
	*/
	public boolean equals(XTNetwork obj) {
		// The visibility flags, the version flag and the lookup cache are left out of equality, so
		// two networks with the same content compare equal however they were built.
		return XTMetaData.nullCognizantCompare(m_nodeList, obj.m_nodeList)
			&& XTMetaData.nullCognizantCompare(m_textNodeList, obj.m_textNodeList)
			&& XTMetaData.nullCognizantCompare(m_linkList, obj.m_linkList)
			&& XTMetaData.nullCognizantCompare(m_nodes, obj.m_nodes)
			&& XTMetaData.nullCognizantCompare(m_comments, obj.m_comments)
			&& XTMetaData.nullCognizantCompare(m_worksheetProperties, obj.m_worksheetProperties)
			&& XTMetaData.nullCognizantCompare(m_worksheetParameters, obj.m_worksheetParameters)
			&& XTMetaData.nullCognizantCompare(m_fileInfo, obj.m_fileInfo)
			&& XTMetaData.nullCognizantCompare(m_linkType, obj.m_linkType)
			&& XTMetaData.nullCognizantCompare(m_lastUsedID, obj.m_lastUsedID);
	}

	/**
	* Returns true if node with given id is a flat node.
	*
	* @param nodeID the node id to look up.
	* @return true if node with given id is a flat node.
	*/
	private boolean findFlatNode(String nodeID) {
		// This is a one-entry cache: a repeated lookup of the same id skips the map. Every method
		// that reads m_lastNode must call this first and use the result only when it returns true.
		if (m_lastNodeID != null) {
			if (nodeID.equals(m_lastNodeID)) {
				return true;
			}
		}
		Object obj = m_nodes.get(nodeID);
		if (obj instanceof NodeInfo) {
			// The cache is filled only for NodeInfo entries. A collapsed-node id always falls
			// through to the map and returns false.
			m_lastNodeID = nodeID;
			m_lastNode = (NodeInfo) obj;
			return true;
		}
		return false;
	}

	/**
	* Returns a deep or shallow copy of a hashmap.
	*
	* @param orig the hashmap to copy.
	* @param deep true = deep copy, false = shallow copy.
	* @return a copy of the given hashmap.
	*/
	private HashMap copyHashMap(HashMap orig, boolean deep) {
		// A shallow copy shares every value object. A deep copy only copies the value types listed
		// below, and entries of any other type are left out of the copy.
		if (deep == false) {
			return new HashMap(orig);
		} else {
			HashMap copy = new HashMap();
			Set keys = orig.keySet();
			Iterator iterate = keys.iterator();

			while (iterate.hasNext()) {
				String key = (String) iterate.next();
				Object obj = orig.get(key);

				// NodeInfo and CollapsedNodeInfo are the types stored in m_nodes. The link
				// branches allow the same helper to copy other maps.
				if (obj instanceof NodeInfo) {
					copy.put(key, ((NodeInfo) obj).copy());
				} else if (obj instanceof CollapsedNodeInfo) {
					copy.put(key, ((CollapsedNodeInfo) obj).copy());
				} else if (obj instanceof ExternalLinkInfo) {
					copy.put(key, ((ExternalLinkInfo) obj).copy());
				} else if (obj instanceof ModelLinkInfo) {
					copy.put(key, ((ModelLinkInfo) obj).copy());
				} else if (obj instanceof XMLTreeNetwork.Link) {

					Link ol = (Link) obj;
					// A plain Link is rebuilt from its four endpoint values, so any subclass
					// fields are dropped.
					Link nl = new Link(ol.getFromNodeID(), ol.getFromOutputPort(), ol.getToNodeID(), ol.getToInputPort());
					copy.put(key, nl);
				}
			}
			return copy;
		}
	}

	/**
	* Counts the number of inputs for the given node
	*/
	protected int countNumInputs(String nodeID) {
		int ret = 0;

		for (int i = 0; i < m_linkList.size(); i++) {
			Object obj = m_linkList.get(i);
			// ModelLinkInfo is a LinkInfo, so model links are counted too. ExternalLinkInfo
			// wrappers are not counted, but the LinkInfo history entries inside them are, because
			// they are also added to m_linkList.
			if (obj instanceof LinkInfo) {
				if (nodeID.equals(((LinkInfo) obj).getToNodeID())) {
					ret++;
				}
			}
		}
		return ret;
	}

	/**
	 * Adds the link to the list, renumbering the target ports of links that
	 * go to the same port of the same node.
	 *
	 * @param linkList list to which the connection information should be added.
	 * @param link the connection information to add.
	 */
	protected void addLinkToVector(Vector linkList, Link link) {
		// Example: the list holds links to N on port 0 and on port 1, and a new link to N port 0
		// is added. The first matching link is set to 0. portNum is then non-zero, so every later
		// link to N is renumbered, giving 1. The new link then gets 2.
		int toPort = link.getToInputPort();
		String toNode = link.getToNodeID();
		int linkListLength = linkList.size();
		int portNum = 0;
		for (int i = 0; i < linkListLength; i++) {
			Link item = (Link) linkList.get(i);
			// Once portNum is non-zero, any link to the same node is renumbered, whatever its
			// port. This keeps the numbers for that node contiguous.
			if (item.getToNodeID().equals(toNode) && (item.getToInputPort() == toPort || portNum != 0))
				item.setToPort(portNum++);
		}
		// The new link keeps its own port unless an existing link shared its node and port.
		if (portNum != 0)
			link.setToPort(portNum);
		linkList.add(link);
	}

	/**
	 * Recursively parses external link infomation to add the appropriate link
	 * connections to the given list.
	 *
	 * @param eli the connection information to analyze.
	 * @param linkList list to which the connection information should be added.
	 */
	protected void getLinksFromExternalLink(ExternalLinkInfo eli, Vector linkList) {
		// Nested external links are flattened depth-first into the one list, so the port
		// renumbering applies across all nesting levels.
		for (int i = 0; i < eli.links.size(); i++) {
			Object obj = eli.links.get(i);
			if (obj instanceof LinkInfo) {
				addLinkToVector(linkList, (Link) obj);
			} else if (obj instanceof ExternalLinkInfo) {
				getLinksFromExternalLink((ExternalLinkInfo) obj, linkList);
			}
		}
	}

	/**
	* Contains model information about the node
	*/
	public static class ModelInfo implements Serializable {

		/**
		* Model string
		*/
		public String modelString = null;

		/**
		* default contructor
		*/
		public ModelInfo() {
			// nothing
		}

		/**
		* Constructor initializes model string
		*/
		public ModelInfo(String xmlString) {
			modelString = xmlString;
		}

		/**
		* Constructor initializes model string from a XMLTree
		*/
		public ModelInfo(XMLTree tree) {
			Element elt = tree.getXML();
			String xmlString = writeElementToString(elt);
			modelString = xmlString;
		}

		/**
		* Returns a copy of this model info.
		*/
		public ModelInfo copy() {
			return new ModelInfo(modelString);
		}

		/**
		* Returns true if equivalent
		*/
		public boolean equals(Object obj) {
			if (obj instanceof ModelInfo) {
				return XTMetaData.nullCognizantCompare(modelString, ((ModelInfo) obj).modelString);
			} else if (obj instanceof String) {
				return XTMetaData.nullCognizantCompare(modelString, (String) obj);
			} else if (obj instanceof XMLTree) {
				String compare = writeElementToString(((XMLTree) obj).getXML());
				return XTMetaData.nullCognizantCompare(modelString, compare);
			} else
				return false;
		}

		/**
		* Returns the string as a xml tree
		*/
		public XMLTree getXMLTree() {
			if (modelString == null) return null;
			try {
				return XMLTree.readFromString(modelString);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		* Translate the stored strings xml invalid characters back into xml valid entities
		*
		* @param workingString the string to be translated
		* @return the translated string
		*/
		public String translateStringToXML(String workingString) {
			// openNode is true between a tag's '<' and its '>'. openQuote is true inside an
			// attribute value. A '<' or '>' seen outside these positions is treated as text and
			// escaped.
			boolean openNode = false;
			boolean openQuote = false;
			StringBuffer translatedString = new StringBuffer();
			int length = workingString.length();
			for (int i = 0; i < length; i++) {
				char currentChar = workingString.charAt(i);
				if (currentChar == '<') {
					if (!openNode && !openQuote) {
						openNode = true;
						translatedString.append(currentChar);
					} else {
						translatedString.append("&lt;");
					}
				} else if (currentChar == '>') {
					if (!openNode || openQuote) {
						translatedString.append("&gt;");
					} else {
						openNode = false;
						translatedString.append(currentChar);
					}
				} else if (currentChar == '"') {
					// The first quote always opens a value. A later quote only closes it when it
					// is followed by whitespace, '/', '>' or '<'. Example: in a="x"y" the middle
					// quote becomes &quot; and the last one closes the value.
					if (!openQuote) {
						openQuote = true;
						translatedString.append(currentChar);
					} else {
						if (i < length - 1) {
							char nextChar = workingString.charAt(i + 1);
							if ((nextChar == ' ') ||
								(nextChar == '\n') ||
								(nextChar == '\t') ||
								(nextChar == '/') ||
								(nextChar == '>') ||
								(nextChar == '<')) {
								translatedString.append(currentChar);
								openQuote = false;
							} else {
								translatedString.append("&quot;");
							}
						} else {
							// A quote as the very last character is kept as it is, which closes
							// any open value.
							translatedString.append(currentChar);
						}
					}
				} else if (currentChar == '\'') {
					// Apostrophes and ampersands are always escaped, even inside markup. An input
					// that already holds an entity such as &lt; will come out as &amp;lt;, which
					// the reader takes back to &lt; when it captures the model text.
					translatedString.append("&apos;");
				} else if (currentChar == '&') {
					translatedString.append("&amp;");
				} else {
					translatedString.append(currentChar);
				}
			}
			return translatedString.toString();
		}

		/**
		* Method to write out the model properties for this object
		*/
		public void write(Writer writer, String indent) throws IOException {

			String remainingString = translateStringToXML(modelString);
			int totalLength = remainingString.length();
			int currentLocation = 0;
			// endLocation always points one past the next '>'. When no '>' is left, indexOf gives
			// -1, endLocation becomes 0, and the loop ends because 0 is less than currentLocation.
			int endLocation = remainingString.indexOf(">", 0) + 1;
			String extraIndent = "";
			int extraLength = 0;

			boolean closeTag = false;
			boolean inline = false;

			while (endLocation >= currentLocation) {
				// The last tag is written with only the base indent, not with the nesting indent.
				if (endLocation == totalLength) {
					String workingString = remainingString.substring(currentLocation, endLocation);
					writer.write(indent + workingString + "\n");
					break;
				}
				String workingString = remainingString.substring(currentLocation, endLocation);
				// The second-to-last character of the piece is checked for "/>". A self-closing
				// tag keeps the current depth.
				if ((workingString.charAt((endLocation - currentLocation) - 2)) == '/') {
					writer.write(indent + extraIndent + workingString + "\n");
					currentLocation = endLocation;
					endLocation = remainingString.indexOf(">", endLocation) + 1;
				} else if (remainingString.charAt(endLocation) == '<') {
					closeTag = (workingString.charAt(1) == '/');
					if (closeTag) {
						if (extraLength > 0) {
							extraLength--;
							extraIndent = extraIndent.substring(0, extraLength);
						}
					}
					writer.write(indent + extraIndent + workingString + "\n");
					// An opening tag that had text inside it, or any closing tag, does not add
					// depth. Only an opening tag followed straight by another tag indents the
					// lines after it by one more tab.
					if (inline || closeTag) {
						inline = false;
						closeTag = false;
					} else {
						extraIndent = extraIndent + "\t";
						extraLength++;
					}
					currentLocation = endLocation;
					endLocation = remainingString.indexOf(">", endLocation) + 1;
				} else {
					// The next character is text, so the piece is widened to the next '>'. This
					// writes text and its end tag on one line as an inline element.
					endLocation = remainingString.indexOf(">", endLocation) + 1;
					inline = true;
				}
			}
			writer.flush();
		}

		/**
		* Custom write object output method for the serialized binary file writing
		*/
		private void writeObject(ObjectOutputStream out) throws IOException {
			// Only the model string is written. readObject must read exactly one object back in
			// the same order.
			out.writeObject(modelString);
		}

		/**
		* Custom read object for reading in the serialized binary file object
		*/
		private void readObject(ObjectInputStream in) throws Exception {
			Object obj = in.readObject();
			modelString = (obj == null ? null : (String) obj);
		}
	}

	/**
	* Contains component info
	*/
	public static class XMLInfo implements Serializable {

		/**
		* The XML tree
		*/
		public XMLTree tree = null;

		/**
		* default contructor
		*/
		public XMLInfo() {
			// nothing
		}

		/**
		* Constructor initializes the XML tree
		*/
		public XMLInfo(XMLTree tree) {
			this.tree = tree;
		}

		/**
		* Returns a copy of this component info.
		*/
		public XMLInfo copy() {
			XMLInfo copy = new XMLInfo();
			if (tree != null) {
				try {
					// The copy's tree is rebuilt from the first child of the copied root element,
					// so it depends on tree.copy().getXML() returning a wrapper around the
					// content. If the copy fails, the returned XMLInfo has a null tree.
					Element node = (Element) tree.copy().getXML().getChildNodes().item(0);
					copy.tree = new XMLTree(node);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return copy;
		}

		/**
		* Returns true if equivalent
		*/
		public boolean equals(Object obj) {
			if (obj instanceof XMLInfo) {
				return XTMetaData.nullCognizantCompare(tree, ((XMLInfo) obj).tree);
			} else
				return false;
		}

		/**
		* Returns the root element, or its first child if the root is the
		* IMML wrapper node.
		*/
		protected Element getFirstChild() {
			Element element = tree.getXML();
			// Comments that are stored inside the IMML wrapper are written from the first child of
			// that wrapper, so the wrapper tag never appears in the output.
			if (!element.getNodeName().equals(XMLTree.IMML_NODE_TAG))
				return element;
			return (Element) element.getFirstChild();
		}

		/**
		* Method to write out the component properties for this object
		*/
		public void write(Writer writer, String indent) throws IOException {

			Element actualStart = getFirstChild();
			String remainingString = writeElementToString(actualStart);

			int totalLength = remainingString.length();
			int currentLocation = 0;
			int endLocation = remainingString.indexOf(">", 0) + 1;
			String extraIndent = "";
			int extraLength = 0;

			boolean closeTag = false;
			boolean inline = false;

			// If there is no '>' at all there is nothing to write.
			if (endLocation == 0) {
				return;
			}

			while (endLocation >= currentLocation) {
				if (endLocation == totalLength) {
					String workingString = remainingString.substring(currentLocation, endLocation);
					writer.write(indent + workingString + "\n");
					break;
				}
				String workingString = remainingString.substring(currentLocation, endLocation);
				if ((workingString.charAt((endLocation - currentLocation) - 2)) == '/') {
					writer.write(indent + extraIndent + workingString + "\n");
					currentLocation = endLocation;
					endLocation = remainingString.indexOf(">", endLocation) + 1;

				} else if (remainingString.charAt(endLocation) == '<') {
					closeTag = (workingString.charAt(1) == '/');
					if (closeTag) {
						if (extraLength > 0) {
							extraLength--;
							extraIndent = extraIndent.substring(0, extraLength);
						}
					}
					writer.write(indent + extraIndent + workingString + "\n");
					if (inline || closeTag) {
						inline = false;
						closeTag = false;
					} else {
						extraIndent = extraIndent + "\t";
						extraLength++;
					}
					currentLocation = endLocation;
					endLocation = remainingString.indexOf(">", endLocation) + 1;
				} else {
					endLocation = remainingString.indexOf(">", endLocation) + 1;
					inline = true;
				}
			}
			writer.flush();
		}

		/**
		* Custom write object output method for the serialized binary file writing
		*/
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(tree);
		}

		/**
		* Custom read object for reading in the serialized binary file object
		*/
		private void readObject(ObjectInputStream in) throws Exception {
			Object obj = in.readObject();
			// The deserialized tree is wrapped in a new XMLTree before it is stored.
			tree = (obj == null ? null : new XMLTree((XMLTree) obj));
		}
	}

	/**
	* Contains file info
	*/
	public static class FileInfo implements Serializable {

		/**
		* The author who saved the file.
		*/
		public String author = null;

		/**
		* The version the file was saved with.
		*/
		public String version = null;

		/**
		* The name of the save file
		*/
		public String filename = null;

		/**
		* The created date of the file
		*/
		public String created = null;

		/**
		* Creates a new file info with nulls
		*/
		public FileInfo() {
			// nothing
		}

		/**
		* Creates a new file info
		*/
		public FileInfo(String author, String version, String filename, String created) {
			this.author = author;
			this.version = version;
			this.filename = filename;
			this.created = created;
		}

		/**
		* Returns a copy of this object.
		*/
		public FileInfo copy() {
			return new FileInfo(author, version, filename, created);
		}

		/**
		* Returns true if this object is equivalent to the given object.
		*/
		public boolean equals(Object obj) {
			if (obj instanceof FileInfo) {
				return XTMetaData.nullCognizantCompare(author, ((FileInfo) obj).author)
					&& XTMetaData.nullCognizantCompare(version, ((FileInfo) obj).version)
					&& XTMetaData.nullCognizantCompare(filename, ((FileInfo) obj).filename)
					&& XTMetaData.nullCognizantCompare(created, ((FileInfo) obj).created);
			} else
				return false;
		}

		/**
		* Method to write out the file info for this object
		*/
		public void write(Writer writer, String indent) throws IOException {
			writer.write(indent + "<" + XTNetwork.FILE_INFO_NODE_TAG + ">\n");

			// Empty and null fields are left out, so an empty string does not survive a write and
			// read back. The reader then leaves the field null.
			if ((author != null) && (author.equals("") != true))
				writer.write(indent + "\t<" + XTNetwork.FILE_AUTHOR_NODE_TAG + ">" + convertToXML(author) + "</" + XTNetwork.FILE_AUTHOR_NODE_TAG + ">\n");

			if ((version != null) && (version.equals("") != true))
				writer.write(indent + "\t<" + XTNetwork.FILE_VERSION_NODE_TAG + ">" + convertToXML(version) + "</" + XTNetwork.FILE_VERSION_NODE_TAG + ">\n");

			if ((filename != null) && (filename.equals("") != true))
				writer.write(indent + "\t<" + XTNetwork.FILE_NAME_NODE_TAG + ">" + convertToXML(filename) + "</" + XTNetwork.FILE_NAME_NODE_TAG + ">\n");

			if ((created != null) && (created.equals("") != true))
				writer.write(indent + "\t<" + XTNetwork.FILE_DATE_CREATED_NODE_TAG + ">" + convertToXML(created) + "</" + XTNetwork.FILE_DATE_CREATED_NODE_TAG + ">\n");

			writer.write(indent + "</" + XTNetwork.FILE_INFO_NODE_TAG + ">\n");
		}
	}

	/**
	* Custom data structure for XTNetwork regular nodes, implements Serializable.
	*/
	public static class NodeInfo implements Serializable {
		public String engineClass = null;
		public String guiClass = null;
		public XTProps properties = null;
		public String defaultLabelText = null;
		public String smallIcon = null;
		public String largeIcon = null;
		public String modelParent = null;
		public String executeAfter = null;
		public ModelInfo model = null;
		public XMLInfo comments = null;
		public int numOutputs = 0;
		public int numInputs = 0;
		public int x = 0;
		public int y = 0;
		public String labelText = null;
		public String nodeID = null;
		public String container = null;
		public String[] inputPortToolTips = null;
		public String[] outputPortToolTips = null;

		public NodeInfo() {
			// do nothing
		}

		public NodeInfo(String eClass, String gClass, String labelText, String defaultLabelText, String smallIcon, String largeIcon, XTProps properties, String mParent, ModelInfo model, XMLInfo comments, int numOutputs, int numInputs, int x, int y, String nodeID, String container, String eAfter, String[] iPortTT, String[] oPortTT) {
			this.engineClass = eClass;
			this.guiClass = gClass;
			this.labelText = labelText;
			this.defaultLabelText = defaultLabelText;
			this.properties = properties;
			this.executeAfter = eAfter;
			this.modelParent = mParent;
			this.model = model;
			this.x = x;
			this.y = y;
			this.smallIcon = smallIcon;
			this.largeIcon = largeIcon;
			this.comments = comments;
			this.numOutputs = numOutputs;
			this.numInputs = numInputs;
			this.nodeID = nodeID;
			this.container = container;
			this.inputPortToolTips = iPortTT;
			this.outputPortToolTips = oPortTT;
		}

		/**
		 * Properties, model and comments are copied separately after construction. The tooltip
		 * arrays are passed by reference and so are shared with the original.
		 */
		public NodeInfo copy() {
			try {
				NodeInfo nNode = new NodeInfo(
					engineClass,
					guiClass,
					labelText,
					defaultLabelText,
					smallIcon,
					largeIcon,
					null,
					modelParent,
					null,
					null,
					numOutputs,
					numInputs,
					x,
					y,
					nodeID,
					container,
					executeAfter,
					inputPortToolTips,
					outputPortToolTips);

				if (properties != null)
					nNode.properties = (XTProps) properties.copy();
				if (model != null)
					nNode.model = model.copy();
				if (comments != null)
					nNode.comments = comments.copy();

				return nNode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Label text, icons, position, container and comments are not compared, so moving or
		 * renaming a node does not change equality.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof NodeInfo) {
				return numOutputs == ((NodeInfo) obj).numOutputs
					&& numInputs == ((NodeInfo) obj).numInputs
					&& XTMetaData.nullCognizantCompare(engineClass, ((NodeInfo) obj).engineClass)
					&& XTMetaData.nullCognizantCompare(guiClass, ((NodeInfo) obj).guiClass)
					&& XTMetaData.nullCognizantCompare(executeAfter, ((NodeInfo) obj).executeAfter)
					&& XTMetaData.nullCognizantCompare(inputPortToolTips, ((NodeInfo) obj).inputPortToolTips)
					&& XTMetaData.nullCognizantCompare(outputPortToolTips, ((NodeInfo) obj).outputPortToolTips)
					&& XTMetaData.nullCognizantCompare(nodeID, ((NodeInfo) obj).nodeID)
					&& XTMetaData.nullCognizantCompare(properties, ((NodeInfo) obj).properties)
					&& XTMetaData.nullCognizantCompare(modelParent, ((NodeInfo) obj).modelParent)
					&& XTMetaData.nullCognizantCompare(model, ((NodeInfo) obj).model);
			} else
				return false;
		}
		/**
		* Custom write object output method for the serialized binary file writing
		*/
		private void writeObject(ObjectOutputStream out) throws IOException {

			// The order of fields written here is the binary format. readObject reads the same
			// sequence, and the two must be changed together.
			out.writeObject(new Integer(numInputs));
			out.writeObject(new Integer(numOutputs));
			out.writeObject(new Integer(x));
			out.writeObject(new Integer(y));
			out.writeObject(engineClass);
			out.writeObject(guiClass);
			out.writeObject(defaultLabelText);
			out.writeObject(smallIcon);
			out.writeObject(largeIcon);
			out.writeObject(nodeID);
			out.writeObject(labelText);
			out.writeObject(container);
			out.writeObject(executeAfter);
			out.writeObject(modelParent);
			out.writeObject(model);
			out.writeObject(comments);
			out.writeObject(inputPortToolTips);
			out.writeObject(outputPortToolTips);
			// Properties are always written, and an empty XTProps stands in for null. readObject
			// therefore always gets a properties block and never restores a null.
			try {
				if (properties != null) {
					properties.forcedWriteObject(out);
				} else {
					(new XTProps()).forcedWriteObject(out);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		* Custom read object for reading in the serialized binary file object
		*/
		private void readObject(ObjectInputStream in) throws Exception {
			Object obj;

			numInputs = ((Integer) in.readObject()).intValue();
			numOutputs = ((Integer) in.readObject()).intValue();
			x = ((Integer) in.readObject()).intValue();
			y = ((Integer) in.readObject()).intValue();

			obj = in.readObject();
			// A null field in the stream keeps the field's default, which for these fields is also
			// null.
			if (obj != null) engineClass = (String) obj;
			obj = in.readObject();
			if (obj != null) guiClass = (String) obj;
			obj = in.readObject();
			if (obj != null) defaultLabelText = (String) obj;
			obj = in.readObject();
			if (obj != null) smallIcon = (String) obj;
			obj = in.readObject();
			if (obj != null) largeIcon = (String) obj;
			obj = in.readObject();
			if (obj != null) nodeID = (String) obj;
			obj = in.readObject();
			if (obj != null) labelText = (String) obj;
			obj = in.readObject();
			if (obj != null) container = (String) obj;
			obj = in.readObject();
			if (obj != null) executeAfter = (String) obj;
			obj = in.readObject();
			if (obj != null) modelParent = (String) obj;
			obj = in.readObject();
			if (obj != null) model = (ModelInfo) obj;
			obj = in.readObject();
			if (obj != null) comments = (XMLInfo) obj;
			obj = in.readObject();
			if (obj != null) inputPortToolTips = (String[]) obj;
			obj = in.readObject();
			if (obj != null) outputPortToolTips = (String[]) obj;

			// Properties are always non-null after deserialization, even if they were null when
			// written.
			properties = new XTProps();
			try {
				XTProps.forcedReadObject(in, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void write(Writer writer, String indent) throws IOException {
			writer.write(indent
				+ "<"
				+ XTNetwork.ACTIVITY_NODE_NODE_TAG
				+ " "
				+ XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG
				+ "=\""
				+ convertToXML(engineClass)
				+ "\" "
				+ XTNetwork.GUI_CLASS_ATTRIBUTE_TAG
				+ "=\""
				+ convertToXML(guiClass)
				+ "\" "
				+ XTNetwork.NUM_INPUTS_ATTRIBUTE_TAG
				+ "=\""
				+ numInputs
				+ "\" "
				+ XTNetwork.NUM_OUTPUTS_ATTRIBUTE_TAG
				+ "=\""
				+ numOutputs
				+ "\" "
				+ "id=\""
				+ nodeID
				+ "\">\n");
			// Newlines are removed from the label, so a multi-line label is written as one line. A
			// null labelText throws here.
			writer.write(indent
				+ "\t<"
				+ XTNetwork.DISPLAY_INFO_NODE_TAG
				+ " "
				+ XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG
				+ "=\""
				+ convertToXML(labelText.replaceAll("\n", ""))
				+ "\" ");
			if (defaultLabelText != null)
				writer.write(XTNetwork.DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG + "=\"" + convertToXML(defaultLabelText) + "\" ");
			writer.write(
				XTNetwork.SMALL_ICON_ATTRIBUTE_TAG
					+ "=\""
					+ convertToXML(smallIcon)
					+ "\" "
					+ XTNetwork.LARGE_ICON_ATTRIBUTE_TAG
					+ "=\""
					+ convertToXML(largeIcon)
					+ "\" "
					+ XTNetwork.X_ATTRIBUTE_TAG
					+ "=\""
					+ x
					+ "\" "
					+ XTNetwork.Y_ATTRIBUTE_TAG
					+ "=\""
					+ y
					+ "\" />\n");
			if (inputPortToolTips != null) {
				writer.write(indent + "\t<" + XTNetwork.INPUT_PORT_TOOL_TIPS_NODE_TAG + " ");
				// Tooltip attributes count from port1, so array index i is written as port(i+1).
				// Missing entries are written as empty strings.
				for (int i = 0; i < inputPortToolTips.length; i++) {
					String tTip = (inputPortToolTips[i] != null) ? inputPortToolTips[i] : "";
					writer.write("port" + Integer.toString(i + 1) + "=\"" + convertToXML(tTip) + "\" ");
				}
				writer.write("/>\n");
			}
			if (outputPortToolTips != null) {
				writer.write(indent + "\t<" + XTNetwork.OUTPUT_PORT_TOOL_TIPS_NODE_TAG + " ");
				for (int i = 0; i < outputPortToolTips.length; i++) {
					String tTip = (outputPortToolTips[i] != null) ? outputPortToolTips[i] : "";
					writer.write("port" + Integer.toString(i + 1) + "=\"" + convertToXML(tTip) + "\" ");
				}
				writer.write("/>\n");
			}
			if (properties == null)
				writer.write(indent + "\t<ArgumentList />\n");
			else {
				writer.write(indent + "\t<ArgumentList>\n");
				properties.outputXML(writer, false, indent + "\t\t");
				writer.write(indent + "\t</ArgumentList>\n");
			}
			if (executeAfter != null) {
				writer.write(indent + "\t<" + XTNetwork.EXECUTE_AFTER_NODE_TAG + " " + XTNetwork.ID_ATTRIBUTE_TAG + "=\"" + convertToXML(executeAfter) + "\" />\n");
			}
			if (modelParent != null) {
				writer.write(indent + "\t<" + XTNetwork.MODEL_PARENT_NODE_TAG + " " + XTNetwork.ID_ATTRIBUTE_TAG + "=\"" + convertToXML(modelParent) + "\" />\n");
			}
			if ((model != null) && (model.modelString != null)) {
				writer.write(indent + "\t<ModelProperties>\n");
				model.write(writer, indent + "\t\t");
				writer.write(indent + "\t</ModelProperties>\n");
			}
			if ((comments != null) && (comments.tree != null)) {
				comments.write(writer, indent + "\t");
			}
			writer.write(indent + "</" + XTNetwork.ACTIVITY_NODE_NODE_TAG + ">\n");
		}

		public void convertFromXML(Element elt) {

			this.engineClass = elt.getAttribute(XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG);
			this.guiClass = elt.getAttribute(XTNetwork.GUI_CLASS_ATTRIBUTE_TAG);
			// A missing count attribute makes parseInt throw, and the exception propagates to the
			// caller.
			this.numOutputs = Integer.parseInt(elt.getAttribute(XTNetwork.NUM_OUTPUTS_ATTRIBUTE_TAG));
			this.numInputs = Integer.parseInt(elt.getAttribute(XTNetwork.NUM_INPUTS_ATTRIBUTE_TAG));
			this.nodeID = elt.getAttribute(XTNetwork.ID_ATTRIBUTE_TAG);

			NodeList list;
			list = elt.getElementsByTagName(XTNetwork.DISPLAY_INFO_NODE_TAG);
			Element dispInf = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
			if (dispInf != null) {
				this.labelText = dispInf.getAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG);
				this.defaultLabelText = dispInf.getAttribute(XTNetwork.DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG);
				this.smallIcon = dispInf.getAttribute(XTNetwork.SMALL_ICON_ATTRIBUTE_TAG);
				this.largeIcon = dispInf.getAttribute(XTNetwork.LARGE_ICON_ATTRIBUTE_TAG);

				// A missing or bad coordinate defaults to 0 and does not abort the conversion.
				try {
					this.x = Integer.parseInt(dispInf.getAttribute(XTNetwork.X_ATTRIBUTE_TAG));
				} catch (NumberFormatException e) {
					this.x = 0;
				}
				try {
					this.y = Integer.parseInt(dispInf.getAttribute(XTNetwork.Y_ATTRIBUTE_TAG));
				} catch (NumberFormatException e) {
					this.y = 0;
				}
			}

			list = elt.getElementsByTagName(INPUT_PORT_TOOL_TIPS_NODE_TAG);
			Element iPortTTs = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
			if (iPortTTs != null) {
				// A count of -1 means the count is derived. One tooltip slot is then kept, so
				// port1 can still be read.
				int numToolTips = (numInputs > -1) ? numInputs : 1;
				inputPortToolTips = new String[numToolTips];
				for (int i = 0; i < numToolTips; i++) {
					String str = iPortTTs.getAttribute("port" + Integer.toString(i + 1));
					// An empty tooltip attribute leaves its slot null rather than holding "".
					if ((str != null) && (str.length() > 0)) {
						this.inputPortToolTips[i] = str;
					}
				}
			}

			list = elt.getElementsByTagName(OUTPUT_PORT_TOOL_TIPS_NODE_TAG);
			Element oPortTTs = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
			if (oPortTTs != null) {
				int numToolTips = (numOutputs > -1) ? numOutputs : 1;
				outputPortToolTips = new String[numToolTips];
				for (int i = 0; i < numToolTips; i++) {
					String str = oPortTTs.getAttribute("port" + Integer.toString(i + 1));
					if ((str != null) && (str.length() > 0)) {
						this.outputPortToolTips[i] = str;
					}
				}
			}

			try {
				list = elt.getElementsByTagName(XTNetwork.EXECUTE_AFTER_NODE_TAG);
				Element mod = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
				if (mod != null) {
					this.executeAfter = mod.getAttribute(XTNetwork.ID_ATTRIBUTE_TAG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				list = elt.getElementsByTagName(XTNetwork.MODEL_PARENT_NODE_TAG);
				Element mod = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
				if (mod != null) {
					this.modelParent = mod.getAttribute(XTNetwork.ID_ATTRIBUTE_TAG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// model and comments are always set to fresh objects, even when the element has no
			// such child. properties becomes null when it is missing.
			this.model = new ModelInfo();
			try {
				list = elt.getElementsByTagName(XTNetwork.MODEL_PROPERTIES_NODE_TAG);
				Element modParent = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
				// Only the first child node is taken. If whitespace text comes before the element,
				// the cast fails and the exception handler leaves the empty model in place.
				Element model = (modParent == null) ? null : (Element) modParent.getFirstChild();
				if (model != null) {
					this.model = new XTNetwork.ModelInfo(new XMLTree(model));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.properties = null;
			try {
				list = elt.getElementsByTagName(ARGUMENT_LIST_NODE_TAG);
				Element propsParent = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
				Element propsElt = (propsParent == null) ? null : (Element) propsParent.getFirstChild();
				if (propsElt != null) {
					this.properties = new XTProps(propsElt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.comments = new XMLInfo();
			try {
				list = elt.getElementsByTagName(COMPONENT_COMMENTS_NODE_TAG);
				Element comments = (list == null || list.getLength() <= 0) ? null : (Element) list.item(0);
				if (comments != null) {
					this.comments.tree = new XMLTree(comments);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	* Custom data structure for XTNetwork text nodes, implements Serializable.
	*/
	public static class TextNodeInfo implements Serializable {
		public String labelText = null;
		public int x = 0;
		public int y = 0;
		public String fontName = null;
		public int fontSize = 0;
		public int fontColor = 0;
		public boolean italic = false;
		public boolean bold = false;
		public int backgroundColor = 0;
		public String container = null;

		public TextNodeInfo() {
			//nothing
		}

		public TextNodeInfo(String labelText,
			int x,
			int y,
			String fontName,
			int fontSize,
			int fontColor,
			boolean italic,
			boolean bold,
			int backgroundColor,
			String container) {
			this.labelText = labelText;
			this.x = x;
			this.y = y;
			this.fontName = fontName;
			this.fontSize = fontSize;
			this.italic = italic;
			this.bold = bold;
			this.fontColor = fontColor;
			this.backgroundColor = backgroundColor;
			this.container = container;
		}

		public TextNodeInfo copy() {
			try {
				TextNodeInfo nNode = new TextNodeInfo(labelText, x, y, fontName, fontSize, fontColor, italic, bold, backgroundColor, container);
				return nNode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public boolean equals(Object obj) {
			if (obj instanceof TextNodeInfo) {
				return x == ((TextNodeInfo) obj).x
					&& y == ((TextNodeInfo) obj).y
					&& fontSize == ((TextNodeInfo) obj).fontSize
					&& italic == ((TextNodeInfo) obj).italic
					&& bold == ((TextNodeInfo) obj).bold
					&& fontColor == ((TextNodeInfo) obj).fontColor
					&& backgroundColor == ((TextNodeInfo) obj).backgroundColor
					&& XTMetaData.nullCognizantCompare(fontName, ((TextNodeInfo) obj).fontName)
					&& XTMetaData.nullCognizantCompare(container, ((TextNodeInfo) obj).container)
					&& XTMetaData.nullCognizantCompare(labelText, ((TextNodeInfo) obj).labelText);
			} else
				return false;
		}

		/**
		* Custom write object output method for the serialized binary file writing
		*/
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(new Integer(x));
			out.writeObject(new Integer(y));
			out.writeObject(labelText);
			out.writeObject(fontName);
			out.writeObject(new Integer(fontSize));
			out.writeObject(new Integer(fontColor));
			out.writeObject(new Boolean(italic));
			out.writeObject(new Boolean(bold));
			out.writeObject(new Integer(backgroundColor));
			out.writeObject(container);
		}

		/**
		* Custom read object for reading in the serialized binary file object
		*/
		private void readObject(ObjectInputStream in) throws Exception {
			Object obj;

			x = ((Integer) in.readObject()).intValue();
			y = ((Integer) in.readObject()).intValue();
			obj = in.readObject();
			if (obj != null) labelText = (String) obj;
			obj = in.readObject();
			if (obj != null) fontName = (String) obj;
			fontSize = ((Integer) in.readObject()).intValue();
			fontColor = ((Integer) in.readObject()).intValue();
			italic = ((Boolean) in.readObject()).booleanValue();
			bold = ((Boolean) in.readObject()).booleanValue();
			backgroundColor = ((Integer) in.readObject()).intValue();
			obj = in.readObject();
			if (obj != null) container = (String) obj;
		}

		public void write(Writer writer, String indent) throws IOException {
			// Text node labels lose their newlines on output, the same as node labels.
			writer.write(indent + "<" + XTNetwork.TEXT_NODE_NODE_TAG + " " + XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG + "=\"" + convertToXML(labelText.replaceAll("\n", "")) + "\" ");
			writer.write(XTNetwork.FONT_NAME_ATTRIBUTE_TAG + "=\"" + convertToXML(fontName) + "\" " + XTNetwork.FONT_SIZE_ATTRIBUTE_TAG + "=\"" + fontSize + "\" ");
			writer.write(XTNetwork.ITALIC_ATTRIBUTE_TAG + "=\"" + italic + "\" " + XTNetwork.BOLD_ATTRIBUTE_TAG + "=\"" + bold + "\" ");
			writer.write(XTNetwork.FONT_COLOR_ATTRIBUTE_TAG + "=\"" + (fontColor) + "\" " + XTNetwork.BACKGROUND_COLOR_ATTRIBUTE_TAG + "=\"" + backgroundColor + "\" ");
			writer.write(XTNetwork.X_ATTRIBUTE_TAG + "=\"" + x + "\" " + XTNetwork.Y_ATTRIBUTE_TAG + "=\"" + y + "\" />\n");
		}

		public void convertFromXML(Element elt) {

			this.labelText = elt.getAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG);
			this.fontName = elt.getAttribute(XTNetwork.FONT_NAME_ATTRIBUTE_TAG);
			try {
				// Boolean.valueOf does not throw on bad text. Any value other than "true" gives
				// false, whatever the catch says.
				this.italic = Boolean.valueOf(elt.getAttribute(XTNetwork.ITALIC_ATTRIBUTE_TAG)).booleanValue();
			} catch (NumberFormatException e) {
				this.italic = false;
			}
			try {
				this.bold = Boolean.valueOf(elt.getAttribute(XTNetwork.BOLD_ATTRIBUTE_TAG)).booleanValue();
			} catch (NumberFormatException e) {
				this.bold = false;
			}

			try {
				this.fontSize = Integer.parseInt(elt.getAttribute(XTNetwork.FONT_SIZE_ATTRIBUTE_TAG));
			} catch (NumberFormatException e) {
				// Missing or bad numeric attributes fall back to fixed defaults: 10 for size and
				// colours, and 0 for position.
				this.fontSize = 10;
			}

			try {
				this.fontColor = Integer.parseInt(elt.getAttribute(XTNetwork.FONT_COLOR_ATTRIBUTE_TAG));
			} catch (NumberFormatException e) {
				this.fontColor = 10;
			}

			try {
				this.x = Integer.parseInt(elt.getAttribute(XTNetwork.X_ATTRIBUTE_TAG));
			} catch (NumberFormatException e) {
				this.x = 0;
			}

			try {
				this.y = Integer.parseInt(elt.getAttribute(XTNetwork.Y_ATTRIBUTE_TAG));
			} catch (NumberFormatException e) {
				this.y = 0;
			}

			try {
				this.backgroundColor = Integer.parseInt(elt.getAttribute(XTNetwork.BACKGROUND_COLOR_ATTRIBUTE_TAG));
			} catch (NumberFormatException e) {
				this.backgroundColor = 10;
			}
		}
	}

	/**
	* Custom data structure for XTNetwork collapsed nodes, implements Serializable.
	*/
	public static class CollapsedNodeInfo implements Serializable {
		public String nodeID = null;
		public String labelText = null;
		public String helpFile = null;
		public String largeIcon = null;
		public String smallIcon = null;
		public int x = 0;
		public int y = 0;
		public Vector nodes = new Vector();
		public Vector textNodes = new Vector();
		public Vector links = new Vector();
		public Vector inputPorts = new Vector();
		public Vector outputPorts = new Vector();
		public XMLInfo comments = null;
		public String container = null;

		public CollapsedNodeInfo() {
			// Nothing
		}

		public CollapsedNodeInfo(String nodeID, XMLInfo comments, String container, String labelText, String helpFile, String largeIcon, String smallIcon, int x, int y, Vector nodes, Vector textNodes, Vector links, Vector inputs, Vector outputs) {
			this.x = x;
			this.y = y;
			this.nodeID = nodeID;
			this.labelText = labelText;
			this.helpFile = helpFile;
			this.largeIcon = largeIcon;
			this.smallIcon = smallIcon;
			this.comments = comments;
			this.container = container;

			if (nodes == null)
				this.nodes = new Vector();
			else
				this.nodes = nodes;

			if (textNodes == null)
				this.textNodes = new Vector();
			else
				this.textNodes = textNodes;

			if (links == null)
				this.links = new Vector();
			else
				this.links = links;

			if (inputs == null)
				this.inputPorts = new Vector();
			else
				this.inputPorts = inputs;

			if (outputs == null)
				this.outputPorts = new Vector();
			else
				this.outputPorts = outputs;
		}

		/**
		 * The member vectors are cloned shallowly. The ids, link objects and port objects are
		 * shared with the original, and only the comments are deep-copied.
		 */
		public CollapsedNodeInfo copy() {
			try {
				CollapsedNodeInfo nNode = new CollapsedNodeInfo();

				nNode.nodeID = nodeID;
				nNode.container = container;
				nNode.labelText = labelText;
				nNode.helpFile = helpFile;
				nNode.largeIcon = largeIcon;
				nNode.smallIcon = smallIcon;
				nNode.x = x;
				nNode.y = y;

				if (nodes != null)
					nNode.nodes = (Vector) nodes.clone();

				if (textNodes != null)
					nNode.textNodes = (Vector) textNodes.clone();

				if (links != null)
					nNode.links = (Vector) links.clone();

				if (inputPorts != null)
					nNode.inputPorts = (Vector) inputPorts.clone();

				if (outputPorts != null)
					nNode.outputPorts = (Vector) outputPorts.clone();

				if (comments != null)
					nNode.comments = comments.copy();

				return nNode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Label, icons, position, text nodes, comments and container are not part of equality.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof CollapsedNodeInfo) {
				return XTMetaData.nullCognizantCompare(nodeID, ((CollapsedNodeInfo) obj).nodeID)
					&& XTMetaData.nullCognizantCompare(inputPorts, ((CollapsedNodeInfo) obj).inputPorts)
					&& XTMetaData.nullCognizantCompare(outputPorts, ((CollapsedNodeInfo) obj).outputPorts)
					&& XTMetaData.nullCognizantCompare(nodes, ((CollapsedNodeInfo) obj).nodes)
					&& XTMetaData.nullCognizantCompare(links, ((CollapsedNodeInfo) obj).links);
			} else
				return false;
		}
	}

	/**
	* Custom data structure for XTNetwork PortInfo, implements Serializable.
	*/
	public static class PortInfo implements Serializable {
		public boolean visible = true;
		public boolean input = true;
		public String toolTip = null;
		public String nodeID = null;
		public int portNum = 0;

		public PortInfo copy() {
			PortInfo copy = new PortInfo();

			copy.visible = visible;
			copy.input = input;
			copy.toolTip = toolTip;
			copy.nodeID = nodeID;
			copy.portNum = portNum;

			return copy;
		}

		public boolean equals(Object obj) {
			if (obj instanceof PortInfo) {
				return visible == ((PortInfo) obj).visible
					&& input == ((PortInfo) obj).input
					&& portNum == ((PortInfo) obj).portNum
					&& XTMetaData.nullCognizantCompare(nodeID, ((PortInfo) obj).nodeID)
					&& XTMetaData.nullCognizantCompare(toolTip, ((PortInfo) obj).toolTip);
			} else
				return false;
		}

		public void write(Writer writer, String indent) throws IOException {
			writer.write(
				indent
					+ "<"
					+ XTNetwork.PORT_INFO_NODE_TAG
					+ " "
					+ XTNetwork.TO_NODE_ATTRIBUTE_TAG
					+ "=\""
					+ nodeID
					+ "\" "
					+ XTNetwork.TO_PORT_ATTRIBUTE_TAG
					+ "=\""
					+ portNum
					+ "\" "
					+ VISIBLE_ATTRIBUTE_TAG
					+ "=\""
					+ visible
					+ "\" "
					+ INPUT_TYPE_ATTRIBUTE_TAG
					+ "=\""
					+ input
					+ "\" ");
			if (toolTip != null) {
				writer.write(XTNetwork.TOOLTIP_ATTRIBUTE_TAG + "=\"" + convertToXML(toolTip) + "\" ");
			}
			writer.write("/>\n");
		}
	}

	/**
	* Custom data structure for XTNetwork link info.
	*/
	public static class LinkInfo extends Link implements Serializable {
		public boolean inExternal = false;
		public String container = null;
		public boolean isOrthog = false;

		/**
		 * The endpoints start as null ids and port -1 until setFromInfo and setToInfo are called.
		 */
		public LinkInfo() {
			super(null, -1, null, -1);
		}

		public void setFromInfo(String fromID, int fromPort) {
			m_fromNode = fromID;
			m_fromPort = fromPort;
		}

		public void setToInfo(String toID, int toPort) {
			m_toNode = toID;
			m_toPort = toPort;
		}

		public LinkInfo copy() {
			LinkInfo nlink = new LinkInfo();
			nlink.setFromInfo(m_fromNode, m_fromPort);
			nlink.setToInfo(m_toNode, m_toPort);
			nlink.container = container;
			nlink.inExternal = inExternal;
			nlink.isOrthog = isOrthog;
			return nlink;
		}

		/**
		 * Only the endpoint data compared by the Link superclass decides equality. The container,
		 * inExternal and isOrthog flags are ignored.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof LinkInfo) {
				return super.equals(obj);
			} else
				return false;
		}

		public void write(Writer writer, String indent) throws IOException {
			writer.write(
				indent
					+ "<"
					+ XTNetwork.LINK_NODE_TAG
					+ " "
					+ XTNetwork.FROM_NODE_ATTRIBUTE_TAG
					+ "=\""
					+ getFromNodeID()
					+ "\" "
					+ XTNetwork.FROM_PORT_ATTRIBUTE_TAG
					+ "=\""
					+ getFromOutputPort()
					+ "\" "
					+ XTNetwork.TO_NODE_ATTRIBUTE_TAG
					+ "=\""
					+ getToNodeID()
					+ "\" "
					+ XTNetwork.TO_PORT_ATTRIBUTE_TAG
					+ "=\""
					+ getToInputPort()
					+ "\" "
					+ XTNetwork.ORTHOGONAL_LINK_ATTRIBUTE_TAG
					+ "=\""
					+ isOrthog
					+ "\" "
					+ "/>\n");
		}
	}

	/**
	* Custom data structure for XTNetwork model link info.
	*/
	public static class ModelLinkInfo extends LinkInfo implements Serializable {
		/**
		 * The copy is overridden so that a model link keeps its subclass type when it is copied.
		 */
		public LinkInfo copy() {
			ModelLinkInfo nlink = new ModelLinkInfo();
			nlink.setFromInfo(m_fromNode, m_fromPort);
			nlink.setToInfo(m_toNode, m_toPort);
			nlink.container = container;
			nlink.inExternal = inExternal;
			nlink.isOrthog = isOrthog;
			return nlink;
		}

		public boolean equals(Object obj) {
			if (obj instanceof ModelLinkInfo) {
				return super.equals(obj);
			} else
				return false;
		}

		public void write(Writer writer, String indent) throws IOException {
			writer.write(
				indent
					+ "<"
					+ XTNetwork.MODEL_LINK_NODE_TAG
					+ " "
					+ XTNetwork.FROM_NODE_ATTRIBUTE_TAG
					+ "=\""
					+ getFromNodeID()
					+ "\" "
					+ XTNetwork.FROM_PORT_ATTRIBUTE_TAG
					+ "=\""
					+ getFromOutputPort()
					+ "\" "
					+ XTNetwork.TO_NODE_ATTRIBUTE_TAG
					+ "=\""
					+ getToNodeID()
					+ "\" "
					+ XTNetwork.TO_PORT_ATTRIBUTE_TAG
					+ "=\""
					+ getToInputPort()
					+ "\" "
					+ XTNetwork.ORTHOGONAL_LINK_ATTRIBUTE_TAG
					+ "=\""
					+ isOrthog
					+ "\" "
					+ "/>\n");
		}
	}

	/**
	* Custom data structure for XTNetwork external link info.
	*/
	public static class ExternalLinkInfo implements Serializable {
		public String toNodeID = null;
		public String fromNodeID = null;
		public int fromPort = 0;
		public int toPort = 0;
		public Vector links = new Vector();
		public boolean isOrthog = false;
		public String container = null;

		public ExternalLinkInfo() {
			// Nothing
		}

		public ExternalLinkInfo(String toNodeID, int toPort, String fromNodeID, int fromPort, String container, Vector links, boolean isOrthog) {
			this.toNodeID = toNodeID;
			this.toPort = toPort;
			this.fromNodeID = fromNodeID;
			this.fromPort = fromPort;
			this.container = container;
			if (links == null)
				this.links = new Vector();
			else
				this.links = links;

			this.isOrthog = isOrthog;
		}

		public ExternalLinkInfo copy() {
			ExternalLinkInfo nlink = new ExternalLinkInfo();

			nlink.toNodeID = toNodeID;
			nlink.toPort = toPort;
			nlink.fromNodeID = fromNodeID;
			nlink.fromPort = fromPort;
			nlink.container = container;
			nlink.isOrthog = isOrthog;
			// Shallow copy: the link objects are shared with the original.
			if (links != null)
				nlink.links = (Vector) links.clone();

			return nlink;
		}

		/**
		 * container and isOrthog are not compared.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof ExternalLinkInfo) {
				return fromPort == ((ExternalLinkInfo) obj).fromPort
					&& toPort == ((ExternalLinkInfo) obj).toPort
					&& XTMetaData.nullCognizantCompare(toNodeID, ((ExternalLinkInfo) obj).toNodeID)
					&& XTMetaData.nullCognizantCompare(fromNodeID, ((ExternalLinkInfo) obj).fromNodeID)
					&& XTMetaData.nullCognizantCompare(links, ((ExternalLinkInfo) obj).links);
			} else
				return false;
		}

		public void write(Writer writer, String indent) throws IOException {
			writer.write(
				indent
					+ "<"
					+ XTNetwork.LINK_NODE_TAG
					+ " "
					+ XTNetwork.FROM_NODE_ATTRIBUTE_TAG
					+ "=\""
					+ fromNodeID
					+ "\" "
					+ XTNetwork.FROM_PORT_ATTRIBUTE_TAG
					+ "=\""
					+ fromPort
					+ "\" "
					+ XTNetwork.TO_NODE_ATTRIBUTE_TAG
					+ "=\""
					+ toNodeID
					+ "\" "
					+ XTNetwork.TO_PORT_ATTRIBUTE_TAG
					+ "=\""
					+ toPort
					+ "\" "
					+ XTNetwork.ORTHOGONAL_LINK_ATTRIBUTE_TAG
					+ "=\""
					+ isOrthog
					+ "\"");
			// An external link with no history entries is written as a self-closing link element.
			// Otherwise each entry is written as a nested history element, and every element in
			// links must be a LinkInfo.
			if (links.size() < 1) {
				writer.write(" />\n");
			} else {
				writer.write(">\n");
				LinkInfo info;
				for (int i = 0; i < links.size(); i++) {
					info = (LinkInfo) links.get(i);
					writer.write(
						indent
							+ "\t<"
							+ XTNetwork.LINK_HISTORY_NODE_TAG
							+ " "
							+ XTNetwork.FROM_NODE_ATTRIBUTE_TAG
							+ "=\""
							+ info.getFromNodeID()
							+ "\" "
							+ XTNetwork.FROM_PORT_ATTRIBUTE_TAG
							+ "=\""
							+ info.getFromOutputPort()
							+ "\" "
							+ XTNetwork.TO_NODE_ATTRIBUTE_TAG
							+ "=\""
							+ info.getToNodeID()
							+ "\" "
							+ XTNetwork.TO_PORT_ATTRIBUTE_TAG
							+ "=\""
							+ info.getToInputPort()
							+ "\" "
							+ XTNetwork.ORTHOGONAL_LINK_ATTRIBUTE_TAG
							+ "=\""
							+ info.isOrthog
							+ "\" "
							+ "/>\n");
				}
				writer.write(indent + "</" + XTNetwork.LINK_NODE_TAG + ">\n");
			}
		}
	}

	/**
	 * Returns the XTNetwork serialized into a string
	 *
	 * @return the XMLTree serialized into a string
	 */
	public String writeToString() {
		try {
			ByteArrayOutputStream outs = new ByteArrayOutputStream();
			Writer writer = new OutputStreamWriter(outs, "UTF-8");
			outputXML(writer);
			// The writer is flushed by outputXML before the bytes are decoded, so the string holds
			// the whole document.
			return outs.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Writes this network as XML to the given writer.
	 *
	 * @param writer the writer to write to
	 */
	public void outputXML(Writer writer) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
		writer.write("<" + IMML_NODE_TAG + " " + IMML_VERSION_ATTRIBUTE_TAG + "=\"" + CURRENT_VERSION_ATTRIBUTE_TAG + "\">\n");
		// A null last-used id or link type is written as the text "null".
		writer.write("\t<" + NETWORK_NODE_TAG + " " + LAST_NODE_ID_ATTRIBUTE_TAG + "=\"" + m_lastUsedID + "\" " + LINK_TYPE_ATTRIBUTE_TAG + "=\"" + m_linkType + "\">\n");

		if (m_fileInfo != null) {
			m_fileInfo.write(writer, "\t\t");
		}
		if (m_worksheetProperties != null) {
			writer.write("\t\t<" + WORKSHEET_PROPERTIES_NODE_TAG + ">\n");
			m_worksheetProperties.outputXML(writer, false, "\t\t\t");
			writer.write("\t\t</" + WORKSHEET_PROPERTIES_NODE_TAG + ">\n");
		}
		if (m_worksheetParameters != null) {
			writer.write("\t\t<" + WORKSHEET_PARAMETERS_NODE_TAG + ">\n");
			m_worksheetParameters.outputXML(writer, false,"\t\t\t");
			writer.write("\t\t</" + WORKSHEET_PARAMETERS_NODE_TAG + ">\n");
		}
		if ((m_comments != null) && (m_comments.tree != null)) {
			m_comments.write(writer, "\t\t");
		}

		// The visibility flags decide the empty form of each list. A list whose items all sit
		// inside collapsed nodes is still written in full form, just with no children.
		if (m_visibleANA == false) {
			writer.write("\t\t<" + ACTIVITY_NODE_LIST_NODE_TAG + " />\n");
		} else {
			writer.write("\t\t<" + ACTIVITY_NODE_LIST_NODE_TAG + ">\n");
			// Nodes are written in add order. Only top-level nodes go here, and nested ones are
			// written by writeCNA under their container.
			for (int i = 0; i < m_nodeList.size(); i++) {
				String nodeID = (String) m_nodeList.get(i);
				Object obj = m_nodes.get(nodeID);
				if (obj instanceof NodeInfo) {
					if (((NodeInfo) obj).container == null) {
						((NodeInfo) obj).write(writer, "\t\t\t");
					}
				}
			}
			writer.write("\t\t</" + ACTIVITY_NODE_LIST_NODE_TAG + ">\n");
		}

		if (m_visibleTN == false)
			writer.write("\t\t<" + TEXT_NODE_LIST_NODE_TAG + " />\n");
		else {
			writer.write("\t\t<" + TEXT_NODE_LIST_NODE_TAG + ">\n");
			TextNodeInfo ni;
			for (int i = 0; i < m_textNodeList.size(); i++) {
				ni = (TextNodeInfo) m_textNodeList.get(i);
				if (ni.container == null) {
					ni.write(writer, "\t\t\t");
				}
			}
			writer.write("\t\t</" + TEXT_NODE_LIST_NODE_TAG + ">\n");
		}

		if (m_visibleCNA == false)
			writer.write("\t\t<" + COLLAPSED_NODE_LIST_NODE_TAG + " />\n");
		else {
			writer.write("\t\t<" + COLLAPSED_NODE_LIST_NODE_TAG + ">\n");
			for (int i = 0; i < m_nodeList.size(); i++) {
				String nodeID = (String) m_nodeList.get(i);
				Object obj = m_nodes.get(nodeID);
				if (obj instanceof CollapsedNodeInfo) {
					if (((CollapsedNodeInfo) obj).container == null) {
						writeCNA((CollapsedNodeInfo) obj, writer, "\t\t\t");
					}
				}
			}
			writer.write("\t\t</" + COLLAPSED_NODE_LIST_NODE_TAG + ">\n");
		}

		if (m_visibleLinks == false)
			writer.write("\t\t<" + LINK_LIST_NODE_TAG + " />\n");
		else {
			writer.write("\t\t<" + LINK_LIST_NODE_TAG + ">\n");
			for (int i = 0; i < m_linkList.size(); i++) {
				Object obj = m_linkList.get(i);
				// History links of external links are skipped here because the enclosing
				// ExternalLinkInfo writes them. ModelLinkInfo passes as a LinkInfo and writes its
				// own tag.
				if (obj instanceof LinkInfo) {
					if (((LinkInfo) obj).inExternal == false && ((LinkInfo) obj).container == null) {
						((LinkInfo) obj).write(writer, "\t\t\t");
					}
				} else if (obj instanceof ExternalLinkInfo) {
					if (((ExternalLinkInfo) obj).container == null) {
						((ExternalLinkInfo) obj).write(writer, "\t\t\t");
					}
				}
			}
			writer.write("\t\t</" + LINK_LIST_NODE_TAG + ">\n");
		}

		writer.write("\t</" + NETWORK_NODE_TAG + ">\n");
		writer.write("</" + IMML_NODE_TAG + ">\n");

		writer.flush();
	}

	/**
	 * Writes the given collapsed node as XML to the given writer.
	 *
	 * @param info the collapsed node to write
	 * @param writer the writer to write to
	 * @param indent the indentation prefix for each line
	 */
	public void writeCNA(CollapsedNodeInfo info, Writer writer, String indent) throws IOException {
		writer.write(indent + "<" + COLLAPSED_NODE_NODE_TAG + " " + ID_ATTRIBUTE_TAG + "=\"" + info.nodeID + "\">\n");

		writer.write(indent + "\t<" + DISPLAY_INFO_NODE_TAG + " " + LABEL_TEXT_ATTRIBUTE_TAG + "=\"" + convertToXML(info.labelText) + "\" " + X_ATTRIBUTE_TAG + "=\"" + info.x + "\" " + Y_ATTRIBUTE_TAG + "=\"" + info.y + "\" ");
		if (info.helpFile != null)
			writer.write(HELP_FILE_ATTRIBUTE_TAG + "=\"" + convertToXML(info.helpFile) + "\" ");
		if (info.largeIcon != null)
			writer.write(LARGE_ICON_ATTRIBUTE_TAG + "=\"" + convertToXML(info.largeIcon) + "\" ");
		if (info.smallIcon != null)
			writer.write(SMALL_ICON_ATTRIBUTE_TAG + "=\"" + convertToXML(info.smallIcon) + "\" ");
		writer.write("/>\n");

		if (info.comments != null)
			info.comments.write(writer, indent + "\t");

		// The first pass writes the input ports and the second pass writes the output ports. A
		// port list that is empty is written in the self-closing form.
		for (int output = 0; output < 2; output++) {
			Vector ports = (output == 0 ? info.inputPorts : info.outputPorts);
			if (output == 0)
				writer.write(indent + "\t<" + INPUT_PORT_LIST_NODE_TAG);
			else
				writer.write(indent + "\t<" + OUTPUT_PORT_LIST_NODE_TAG);

			for (int i = 0; i < ports.size(); i++) {
				if (i == 0)
					writer.write(">\n");
				Object obj = ports.get(i);
				// Port lists can also hold link objects, which the handler adds on a link inside a
				// port list. Those are skipped here.
				if (obj instanceof PortInfo) {
					((PortInfo) obj).write(writer, indent + "\t\t");
				}
			}
			if (ports.size() == 0)
				writer.write(" />\n");
			else {
				if (output == 0)
					writer.write(indent + "\t</" + INPUT_PORT_LIST_NODE_TAG + ">\n");
				else
					writer.write(indent + "\t</" + OUTPUT_PORT_LIST_NODE_TAG + ">\n");
			}
		}
		boolean visibleANAs = false;
		writer.write(indent + "\t<" + ACTIVITY_NODE_LIST_NODE_TAG);
		for (int i = 0; i < info.nodes.size(); i++) {
			String nodeID = (String) info.nodes.get(i);
			// Child ids are looked up in the network's map. That map holds every nested node,
			// because the handler adds them all to the network as well.
			Object obj = m_nodes.get(nodeID);
			if (obj instanceof NodeInfo) {
				if (visibleANAs == false) {
					writer.write(">\n");
					visibleANAs = true;
				}
				((NodeInfo) obj).write(writer, indent + "\t\t");
			}
		}
		if (visibleANAs == true)
			writer.write(indent + "\t</" + ACTIVITY_NODE_LIST_NODE_TAG + ">\n");
		else
			writer.write(" />\n");

		boolean visibleTNs = false;
		writer.write(indent + "\t<" + TEXT_NODE_LIST_NODE_TAG);
		for (int i = 0; i < info.textNodes.size(); i++) {
			TextNodeInfo obj = (TextNodeInfo) info.textNodes.get(i);
			if (visibleTNs == false) {
				writer.write(">\n");
				visibleTNs = true;
			}
			obj.write(writer, indent + "\t\t");
		}
		if (visibleTNs == true)
			writer.write(indent + "\t</" + TEXT_NODE_LIST_NODE_TAG + ">\n");
		else
			writer.write(" />\n");

		boolean visibleCNAs = false;
		writer.write(indent + "\t<" + COLLAPSED_NODE_LIST_NODE_TAG);
		for (int i = 0; i < info.nodes.size(); i++) {
			String nodeID = (String) info.nodes.get(i);
			Object obj = m_nodes.get(nodeID);
			if (obj instanceof CollapsedNodeInfo) {
				if (visibleCNAs == false) {
					writer.write(">\n");
					visibleCNAs = true;
				}
				// Collapsed nodes inside collapsed nodes are written by recursion. The depth
				// follows the nesting in the nodes lists.
				writeCNA((CollapsedNodeInfo) obj, writer, indent + "\t\t");
			}
		}
		if (visibleCNAs == true)
			writer.write(indent + "\t</" + COLLAPSED_NODE_LIST_NODE_TAG + ">\n");
		else
			writer.write(" />\n");

		boolean visibleLINKs = false;
		writer.write(indent + "\t<" + LINK_LIST_NODE_TAG);
		for (int i = 0; i < info.links.size(); i++) {
			Object obj = info.links.get(i);
			if (visibleLINKs == false) {
				writer.write(">\n");
				visibleLINKs = true;
			}
			// Every item that is not a LinkInfo is assumed to be an ExternalLinkInfo. Any other
			// type in the links vector causes a ClassCastException.
			if (obj instanceof LinkInfo) {
				((LinkInfo) obj).write(writer, indent + "\t\t");
			} else {
				((ExternalLinkInfo) obj).write(writer, indent + "\t\t");
			}
		}
		if (visibleLINKs == true)
			writer.write(indent + "\t</" + LINK_LIST_NODE_TAG + ">\n");
		else
			writer.write(" />\n");

		writer.write(indent + "</" + COLLAPSED_NODE_NODE_TAG + ">\n");

		writer.flush();
	}

	/**
	* Returns a XTNetwork html converted.
	*
	* @param xslFilename the leaf name of the XSL to use to transform the XML.
	* @param title the title of the html page (not used).
	* @return a XTNetwork html converted
	*/
	public OutputStream getHtmlOutputStream(String xslFilename, String title) {
		OutputStream htmlByteStream = new ByteArrayOutputStream();
		try {
			// Create a StreamSource from the XML data and the XSL source.
			StringReader reader = new StringReader(writeToString());
			InputSource is = new InputSource(reader);
			SAXSource xmlSource = new SAXSource(is);
			StreamResult htmlResult = new StreamResult(htmlByteStream);

			// check to see if this style factor is already created
			Transformer xslTransformer = null;
			// One transformer is kept per XSL file name. The factory is created together with the
			// map the first time this runs.
			if (this.xslTransformerMap == null) {
				xslTransformerMap = new HashMap();
				// create a transformer factory and remember it
				transformerFactory = TransformerFactory.newInstance();
			} else {
				xslTransformer = (Transformer) xslTransformerMap.get(xslFilename);
			}

			if (xslTransformer == null) {
				StreamSource xslStream = new StreamSource(xslFilename);

				// Instantiate the transformer class.
				xslTransformer = transformerFactory.newTransformer(xslStream);

				// put it in the hashtable so we can just reuse it
				xslTransformerMap.put(xslFilename, xslTransformer);
			}

			// Do the transformation.
			xslTransformer.transform(xmlSource, htmlResult);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure null is returned instead of a partial stream.
			htmlByteStream = null;
		}
		return htmlByteStream;
	}

	/**
	* Returns a XTNetwork object read from a file.
	*
	* @param filename the filename from which to read the XTNetwork.
	* @return a XTNetwork read from the given file.
	*/
	public static XTNetwork readXTNetworkFromFile(String filename) {
		try {
			FileInputStream ins = new FileInputStream(filename);
			return readXTNetworkFromFile(ins);
		} catch (FileNotFoundException e) {
			// File not found!
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	* Returns a XTNetwork object read from a file.
	*
	* @param ins the inputStream from which to read the XTNetwork
	* @return a XTNetwork object read from the given input stream.
	*/
	public static XTNetwork readXTNetworkFromFile(InputStream ins) {
		try {
			XTNetwork net = new XTNetwork();

			NetworkSaxHandler customHandler = new NetworkSaxHandler(net);
			SAXParserFactory factory = newSafeSaxParserFactory();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(ins, customHandler);
			// The stream is closed only after a successful parse. If parsing throws, the caller's
			// stream is left open.
			ins.close();

			return net;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Convert to string and then send to file
	 *
	 * @param filename the file to write the string version of the XMLTree
	 */
	public void saveToFile(String filename) {
		try {
			FileOutputStream outs = new FileOutputStream(filename);
			saveToFile(outs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convert to string and then send to file
	 *
	 * @param outs the output stream to write the string version of the XMLTree
	 */
	public void saveToFile(FileOutputStream outs) {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(outs, "UTF-8");
			outputXML(writer);
			// Closing the writer also closes the given stream. If an exception is thrown first,
			// the stream is not closed.
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public XMLTreeNetwork getXMLTreeNetwork() {
		XMLTreeNetwork ret = null;
		try {
			ret = convertToXMLTreeNetwork();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	* Returns the root <code>Element</code> of the XML document represented by
	* this tree.
	*
	* @return the root <code>Element</code> of the XML document represented by
	*    this tree.
	*/
	public Element getXML() {
		return getXMLTreeNetwork().networkRootNode;
	}

	/**
	* Returns the XML <code>Document</code> represented by this tree.  This 
	* Document instance can be used to create XML nodes which can then be
	* attached to this tree via the <code>setXML</code> methods.
	*
	* @return the xmlDocument for this tree.
	*/
	public Document getDocument() {
		return getXMLTreeNetwork().getDocument();
	}

	private XMLTreeNetwork convertToXMLTreeNetwork() {
		// The result is a new, empty XMLTreeNetwork that is not filled from this network's
		// content.
		try {
			XMLTreeNetwork converted = new XMLTreeNetwork();
			return converted;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	* SAX handler that fills an XTNetwork from its XML form.
	*/
	private static class NetworkSaxHandler extends DefaultHandler {

		private static String m_splusIcon = "splus_";
		private static String m_splus = "Splus";
		private XTNetwork m_network = null;
		private Stack m_stack = new Stack();
		private CollapsedNodeInfo m_cNI = null;
		private Vector m_collapsedPortList = null;
		private NodeInfo m_NI = null;
		private TextNodeInfo m_TNI = null;
		private LinkInfo m_L = null;
		private ModelLinkInfo m_MLI = null;
		private ExternalLinkInfo m_ELI = null;
		private boolean m_getProperties = false;
		private XTProps m_XTP = null;
		private XMLTree m_XT = null;
		private StringBuffer m_XML = null;
		private boolean m_empty = false;
		private boolean m_modelXML = false;
		private XTProps.PropsSaxHandler m_propsHandler = null;
		private DocumentBuilder m_builder = null;
		private FileInfo m_fileInfo = null;
		private boolean m_author = false;
		private boolean m_filename = false;
		private boolean m_created = false;
		private boolean m_version = false;
		private boolean m_version_1_0 = false;
		private boolean m_changeToSplusNode = false;
		private boolean m_worksheetProperties = false;
		private boolean m_worksheetParameters = false;

		/**
		 * The builder made here is used to turn captured comment text back into DOM trees.
		 */
		public NetworkSaxHandler(XTNetwork network) throws Exception {
			m_cNI = null;
			m_NI = null;
			m_L = null;
			m_ELI = null;
			m_MLI = null;
			m_getProperties = false;
			m_XTP = null;
			m_XT = null;
			m_XML = null;
			m_empty = false;
			m_propsHandler = null;
			m_builder = null;
			m_fileInfo = null;
			m_author = false;
			m_filename = false;
			m_created = false;
			m_version = false;
			m_version_1_0 = false;
			m_changeToSplusNode = false;
			m_worksheetProperties = false;
			m_worksheetParameters = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			m_builder = factory.newDocumentBuilder();
			m_network = network;
		}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// While a property block is open, every event is also passed to the property handler.
			// The checks below still run on the same event.
			if (m_propsHandler != null) {
				m_propsHandler.startElement(uri, localName, qName, attributes);
			}

			// While comments or model properties are being captured, each start tag is copied as
			// text. m_empty marks that nothing has come since the tag, so endElement can turn it
			// into a self-closing tag.
			if (m_XML != null) {
				m_XML.append("<" + qName);
				if (attributes.getLength() == 0)
					m_XML.append(">");
				else {
					String qname;
					String value;
					for (int i = 0; i < attributes.getLength(); i++) {
						qname = attributes.getQName(i);
						value = attributes.getValue(i);
						// The parser has decoded the entities of attribute values. Comments are
						// stored as plain XML, so their values are escaped again; model text is
						// stored escaped twice, so its values still hold their entities.
						if (!m_modelXML)
							value = convertToXML(value);
						m_XML.append(" " + qname + "=\"" + value + "\"");
					}
					m_XML.append(">");
				}
				m_empty = true;
			} else if (qName.equals(IMML_NODE_TAG)) {
				// A version attribute is required. Without it this call throws a
				// NullPointerException, which is not caught here.
				m_version_1_0 = attributes.getValue(IMML_VERSION_ATTRIBUTE_TAG).equals("1.00");
				try {
					double val = Double.parseDouble(attributes.getValue(IMML_VERSION_ATTRIBUTE_TAG));
					// A version that is not a number counts as not older than 7.0.
					m_network.m_pre_version_7_0 = (val < 7.0);
				} catch (Exception e) {
					m_network.m_pre_version_7_0 = false;
				}
			} else if (qName.equals(NETWORK_NODE_TAG)) {
				m_network.m_lastUsedID = attributes.getValue(LAST_NODE_ID_ATTRIBUTE_TAG);
				m_network.m_linkType = attributes.getValue(LINK_TYPE_ATTRIBUTE_TAG);
			} else if (qName.equals(FILE_INFO_NODE_TAG)) {
				m_fileInfo = new XTNetwork.FileInfo();
			} else if (qName.equals(FILE_AUTHOR_NODE_TAG)) {
				m_author = true;
			} else if (qName.equals(FILE_VERSION_NODE_TAG)) {
				m_version = true;
			} else if (qName.equals(FILE_NAME_NODE_TAG)) {
				m_filename = true;
			} else if (qName.equals(FILE_DATE_CREATED_NODE_TAG)) {
				m_created = true;
			} else if (qName.equals(COMPONENT_COMMENTS_NODE_TAG)) {
				m_XML = new StringBuffer("<" + COMPONENT_COMMENTS_NODE_TAG + ">");
			} else if (qName.equals(MODEL_PROPERTIES_NODE_TAG)) {
				m_XML = new StringBuffer();
				m_modelXML = true;
			} else if (qName.equals(TEXT_NODE_NODE_TAG)) {
				m_TNI = new TextNodeInfo();

				m_TNI.labelText = attributes.getValue(LABEL_TEXT_ATTRIBUTE_TAG);
				m_TNI.fontName = attributes.getValue(FONT_NAME_ATTRIBUTE_TAG);
				m_TNI.fontSize = Integer.parseInt(attributes.getValue(FONT_SIZE_ATTRIBUTE_TAG));
				m_TNI.fontColor = Integer.parseInt(attributes.getValue(FONT_COLOR_ATTRIBUTE_TAG));
				m_TNI.backgroundColor = Integer.parseInt(attributes.getValue(BACKGROUND_COLOR_ATTRIBUTE_TAG));
				m_TNI.italic = attributes.getValue(ITALIC_ATTRIBUTE_TAG).equals("true");
				m_TNI.bold = attributes.getValue(BOLD_ATTRIBUTE_TAG).equals("true");
				m_TNI.x = Integer.parseInt(attributes.getValue(X_ATTRIBUTE_TAG));
				m_TNI.y = Integer.parseInt(attributes.getValue(Y_ATTRIBUTE_TAG));

			} else if (qName.equals(ACTIVITY_NODE_NODE_TAG)) {
				m_NI = new NodeInfo();

				String engineClass = attributes.getValue(ENGINE_CLASS_ATTRIBUTE_TAG);
				// For version 1.00 files, these three engine classes are moved to their prefixed
				// variants. Example: com.dorvilix.miner.SplitEngineNode becomes
				// com.dorvilix.miner.SplusSplitEngineNode.
				m_changeToSplusNode = m_version_1_0 && (
					engineClass.equals("com.dorvilix.miner.CreateColumnsEngineNode") ||
					engineClass.equals("com.dorvilix.miner.FilterRowsEngineNode") ||
					engineClass.equals("com.dorvilix.miner.SplitEngineNode"));

				if (m_changeToSplusNode) {
					int pos = engineClass.lastIndexOf(".");
					// The class name is split after the last dot so the prefix goes in front of
					// the simple name. A name with no dot gives an empty package and the prefix at
					// the front.
					String packageName = engineClass.substring(0, pos + 1);
					String className = engineClass.substring(pos + 1, engineClass.length());
					m_NI.engineClass = packageName + m_splus + className;

					className = attributes.getValue(GUI_CLASS_ATTRIBUTE_TAG);
					pos = className.lastIndexOf(".");
					packageName = className.substring(0, pos + 1);
					className = className.substring(pos + 1, className.length());
					m_NI.guiClass = packageName + m_splus + className;
				} else {
					m_NI.guiClass = attributes.getValue(GUI_CLASS_ATTRIBUTE_TAG);
					m_NI.engineClass = engineClass;
				}

				m_NI.nodeID = attributes.getValue(ID_ATTRIBUTE_TAG);
				m_NI.numInputs = Integer.parseInt(attributes.getValue(NUM_INPUTS_ATTRIBUTE_TAG));
				m_NI.numOutputs = Integer.parseInt(attributes.getValue(NUM_OUTPUTS_ATTRIBUTE_TAG));
			} else if (qName.equals(DISPLAY_INFO_NODE_TAG)) {
				// The first display-info element inside a collapsed node describes the collapsed
				// node itself. After that labelText is set, so later display-info elements go to
				// the current flat node.
				if ((m_cNI != null) && (m_cNI.labelText == null)) {
					m_cNI.labelText = attributes.getValue(LABEL_TEXT_ATTRIBUTE_TAG);
					m_cNI.helpFile = attributes.getValue(HELP_FILE_ATTRIBUTE_TAG);
					m_cNI.largeIcon = attributes.getValue(LARGE_ICON_ATTRIBUTE_TAG);
					m_cNI.smallIcon = attributes.getValue(SMALL_ICON_ATTRIBUTE_TAG);
					m_cNI.x = Integer.parseInt(attributes.getValue(X_ATTRIBUTE_TAG));
					m_cNI.y = Integer.parseInt(attributes.getValue(Y_ATTRIBUTE_TAG));
				} else {
					if (m_changeToSplusNode) {
						String label = attributes.getValue(LABEL_TEXT_ATTRIBUTE_TAG);
						String dLabel = attributes.getValue(DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG);
						// A label that still starts with the default text gets the prefix too. A
						// label the user changed is kept as it is.
						if (label.startsWith(dLabel)) m_NI.labelText = m_splus + " " + label;
						else m_NI.labelText = label;
						m_NI.defaultLabelText = m_splus + " " + dLabel;
						m_NI.smallIcon = m_splusIcon + attributes.getValue(SMALL_ICON_ATTRIBUTE_TAG);
						m_NI.largeIcon = m_splusIcon + attributes.getValue(LARGE_ICON_ATTRIBUTE_TAG);
					} else {
						m_NI.labelText = attributes.getValue(LABEL_TEXT_ATTRIBUTE_TAG);
						m_NI.defaultLabelText = attributes.getValue(DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG);
						m_NI.smallIcon = attributes.getValue(SMALL_ICON_ATTRIBUTE_TAG);
						m_NI.largeIcon = attributes.getValue(LARGE_ICON_ATTRIBUTE_TAG);
					}

					m_NI.x = Integer.parseInt(attributes.getValue(X_ATTRIBUTE_TAG));
					m_NI.y = Integer.parseInt(attributes.getValue(Y_ATTRIBUTE_TAG));
				}
			} else if (qName.equals(INPUT_PORT_TOOL_TIPS_NODE_TAG)) {
				int numToolTips = (m_NI.numInputs > -1) ? m_NI.numInputs : 1;
				m_NI.inputPortToolTips = new String[numToolTips];
				for (int i = 0; i < numToolTips; i++) {
					String tTip = attributes.getValue("port" + Integer.toString(i + 1));
					if ((tTip != null) && (tTip.length() > 0)) {
						m_NI.inputPortToolTips[i] = tTip;
					}
				}
			} else if (qName.equals(OUTPUT_PORT_TOOL_TIPS_NODE_TAG)) {
				int numToolTips = (m_NI.numOutputs > -1) ? m_NI.numOutputs : 1;
				m_NI.outputPortToolTips = new String[numToolTips];
				for (int i = 0; i < numToolTips; i++) {
					String tTip = attributes.getValue("port" + Integer.toString(i + 1));
					if ((tTip != null) && (tTip.length() > 0)) {
						m_NI.outputPortToolTips[i] = tTip;
					}
				}
			} else if (qName.equals(ARGUMENT_LIST_NODE_TAG)) {
				m_getProperties = true;
			} else if (qName.equals(WORKSHEET_PROPERTIES_NODE_TAG)) {
				m_getProperties = true;
				m_worksheetProperties = true;
			} else if (qName.equals(WORKSHEET_PARAMETERS_NODE_TAG)) {
				m_getProperties = true;
				m_worksheetParameters = true;
			} else if (qName.equals(EXECUTE_AFTER_NODE_TAG)) {
				m_NI.executeAfter = attributes.getValue(ID_ATTRIBUTE_TAG);
			} else if (qName.equals(MODEL_PARENT_NODE_TAG)) {
				m_NI.modelParent = attributes.getValue(ID_ATTRIBUTE_TAG);
			} else if (qName.equals(XTProps.XT_PROPERTY_NODE_TAG)) {
				// A property element only starts a property handler inside an argument list or a
				// worksheet properties or parameters block.
				if (m_getProperties) {
					try {
						m_XTP = new XTProps();
						m_propsHandler = new XTProps.PropsSaxHandler(m_XTP);
					} catch (Exception e) {
						e.printStackTrace();
						m_propsHandler = null;
						m_XTP = null;
					}
				}
			} else if (qName.equals(COLLAPSED_NODE_NODE_TAG)) {
				String container = null;
				if (m_cNI != null) {
					// Nested collapsed nodes are pushed on the stack so that the outer one is
					// restored on its end tag. The new node records the outer id as its container.
					m_stack.push(m_cNI);
					container = m_cNI.nodeID;
				}
				m_cNI = new CollapsedNodeInfo();
				m_cNI.container = container;
				m_cNI.nodeID = attributes.getValue(ID_ATTRIBUTE_TAG);
			} else if (qName.equals(INPUT_PORT_LIST_NODE_TAG)) {
				m_collapsedPortList = new Vector();
			} else if (qName.equals(OUTPUT_PORT_LIST_NODE_TAG)) {
				m_collapsedPortList = new Vector();
			} else if (qName.equals(PORT_INFO_NODE_TAG)) {
				PortInfo pi = new PortInfo();
				pi.nodeID = attributes.getValue(TO_NODE_ATTRIBUTE_TAG);
				pi.toolTip = attributes.getValue(TOOLTIP_ATTRIBUTE_TAG);

				String booleanTrueString = Boolean.toString(true);
				pi.visible = attributes.getValue(VISIBLE_ATTRIBUTE_TAG).equals(booleanTrueString);
				pi.input = attributes.getValue(INPUT_TYPE_ATTRIBUTE_TAG).equals(booleanTrueString);
				pi.portNum = Integer.parseInt(attributes.getValue(TO_PORT_ATTRIBUTE_TAG));
				m_collapsedPortList.add(pi);
			} else if (qName.equals(LINK_NODE_TAG)) {
				m_L = new LinkInfo();
				// Any link read inside a collapsed node is tagged with that node's id, so it is
				// left out of the top-level output.
				if (m_cNI != null) m_L.container = m_cNI.nodeID;

				String fromID = attributes.getValue(FROM_NODE_ATTRIBUTE_TAG);
				int fromPort = Integer.parseInt(attributes.getValue(FROM_PORT_ATTRIBUTE_TAG));
				m_L.setFromInfo(fromID, fromPort);

				String toID = attributes.getValue(TO_NODE_ATTRIBUTE_TAG);
				int toPort = Integer.parseInt(attributes.getValue(TO_PORT_ATTRIBUTE_TAG));
				m_L.setToInfo(toID, toPort);

				String orth = attributes.getValue(ORTHOGONAL_LINK_ATTRIBUTE_TAG);
				if (orth != null)
					m_L.isOrthog = orth.equals("true");
				else
					m_L.isOrthog = m_network.m_linkType.equals(ORTHOGONAL_LINK_ATTRIBUTE_TAG);
			} else if (qName.equals(MODEL_LINK_NODE_TAG)) {
				m_MLI = new ModelLinkInfo();
				if (m_cNI != null) m_MLI.container = m_cNI.nodeID;

				String fromID = attributes.getValue(FROM_NODE_ATTRIBUTE_TAG);
				int fromPort = Integer.parseInt(attributes.getValue(FROM_PORT_ATTRIBUTE_TAG));
				m_MLI.setFromInfo(fromID, fromPort);

				String toID = attributes.getValue(TO_NODE_ATTRIBUTE_TAG);
				int toPort = Integer.parseInt(attributes.getValue(TO_PORT_ATTRIBUTE_TAG));
				m_MLI.setToInfo(toID, toPort);

				String orth = attributes.getValue(ORTHOGONAL_LINK_ATTRIBUTE_TAG);
				if (orth != null)
					m_MLI.isOrthog = orth.equals("true");
				else
					m_MLI.isOrthog = m_network.m_linkType.equals(ORTHOGONAL_LINK_ATTRIBUTE_TAG);
			} else if (qName.equals(LINK_HISTORY_NODE_TAG)) {
				String container = (m_cNI == null ? null : m_cNI.nodeID);

				// The first history entry turns the link that is currently open into an external
				// link with its endpoints. Later entries are added to the same external link.
				if (m_ELI == null) {
					m_ELI = new ExternalLinkInfo(m_L.getToNodeID(),
						m_L.getToInputPort(),
						m_L.getFromNodeID(),
						m_L.getFromOutputPort(),
						container,
						null,
						m_L.isOrthog);
				}
				m_L = new LinkInfo();
				// History links are marked inExternal so that they are not written or returned as
				// top-level links.
				m_L.inExternal = true;

				String fromID = attributes.getValue(FROM_NODE_ATTRIBUTE_TAG);
				int fromPort = Integer.parseInt(attributes.getValue(FROM_PORT_ATTRIBUTE_TAG));
				m_L.setFromInfo(fromID, fromPort);

				String toID = attributes.getValue(TO_NODE_ATTRIBUTE_TAG);
				int toPort = Integer.parseInt(attributes.getValue(TO_PORT_ATTRIBUTE_TAG));
				m_L.setToInfo(toID, toPort);

				String orth = attributes.getValue(ORTHOGONAL_LINK_ATTRIBUTE_TAG);
				if (orth != null)
					m_L.isOrthog = orth.equals("true");
				else
					m_L.isOrthog = m_network.m_linkType.equals(ORTHOGONAL_LINK_ATTRIBUTE_TAG);
			}
		}

		public void characters(char[] ch, int start, int length) {
			if (m_propsHandler != null) {
				m_propsHandler.characters(ch, start, length);
			} else {
				// Text made only of whitespace is ignored, so indentation between tags is never
				// captured or stored.
				String test = new String(ch, start, length);
				if (test.trim().length() > 0) {
					if (m_XML != null) {
						String xmlFriendly = m_modelXML ? test : convertToXML(test);
						m_XML.append(xmlFriendly);
						m_empty = false;
					} else if (m_fileInfo != null) {
						if (m_filename) {
							// Only one chunk of characters is kept. If the parser splits the text
							// of an element, the last chunk replaces the earlier ones.
							m_fileInfo.filename = new String(ch, start, length);
						} else if (m_author) {
							m_fileInfo.author = new String(ch, start, length);
						} else if (m_version) {
							m_fileInfo.version = new String(ch, start, length);
						} else if (m_created) {
							m_fileInfo.created = new String(ch, start, length);
						}
					}
				}
			}
		}

		public void endElement(String uri, String localName, String qName) {
			if (m_propsHandler != null) {
				m_propsHandler.endElement(uri, localName, qName);
				if (qName.equals(XTProps.XT_PROPERTY_NODE_TAG)) {
					// A property block belongs to the current flat node when one is open.
					// Otherwise the worksheet flags choose where it goes.
					if (m_NI != null) {
						m_NI.properties = m_XTP;
					} else if (m_worksheetProperties) {
						m_network.setWorksheetProperties(m_XTP);
					} else if (m_worksheetParameters) {
						m_network.setWorksheetParameters(m_XTP);
					}

					m_propsHandler = null;
					m_XTP = null;
				}
			}
			// A nested end tag inside a captured block either closes the start tag it follows as
			// "/>" or appends a matching end tag.
			if ((m_XML != null) && (!qName.equals(COMPONENT_COMMENTS_NODE_TAG)) && (!qName.equals(MODEL_PROPERTIES_NODE_TAG))) {
				int length = m_XML.length();
				if (m_empty && (m_XML.charAt(length - 1) == '>')) {
					m_XML.insert(length - 1, '/');
				} else {
					m_XML.append("</" + qName + ">");
				}
				m_empty = false;
			} else if (qName.equals(FILE_INFO_NODE_TAG)) {
				m_network.m_fileInfo = m_fileInfo;
				m_fileInfo = null;
			} else if (qName.equals(FILE_AUTHOR_NODE_TAG)) {
				m_author = false;
			} else if (qName.equals(FILE_NAME_NODE_TAG)) {
				m_filename = false;
			} else if (qName.equals(FILE_DATE_CREATED_NODE_TAG)) {
				m_created = false;
			} else if (qName.equals(FILE_VERSION_NODE_TAG)) {
				m_version = false;
			} else if (qName.equals(COMPONENT_COMMENTS_NODE_TAG)) {
				m_XML.append("</" + COMPONENT_COMMENTS_NODE_TAG + ">");
				XMLInfo info = new XMLInfo();
				// Comments belong to the innermost open owner: the current flat node first, then
				// the current collapsed node, then the network.
				if ((m_NI == null) && (m_cNI == null)) {
					m_network.m_comments = info;
				} else if (m_NI == null) {
					m_cNI.comments = info;
				} else {
					m_NI.comments = info;
				}
				try {
					StringReader reader = new StringReader(m_XML.toString());
					InputSource is = new InputSource(reader);
					Document document = m_builder.parse(is);
					// If the captured text does not parse, an empty tree is used instead, so the
					// owner is never left without a tree object.
					info.tree = new XMLTree((Element) document.getFirstChild());
				} catch (Exception e1) {
					e1.printStackTrace();
					try {
						info.tree = new XMLTree();
					} catch (Exception e2) {
						e2.printStackTrace();
						info.tree = null;
					}
				}
				m_XML = null;
			} else if (qName.equals(MODEL_PROPERTIES_NODE_TAG)) {
				// The captured model text is stored as it is, with no wrapper element.
				m_NI.model = new ModelInfo(m_XML.toString());
				m_XML = null;
				m_modelXML = false;
			} else if (qName.equals(TEXT_NODE_NODE_TAG)) {
				if (m_cNI != null) {
					m_cNI.textNodes.add(m_TNI);
					m_TNI.container = m_cNI.nodeID;
				} else {
					m_network.addTextNode(m_TNI);
				}
				m_TNI = null;
			} else if (qName.equals(ACTIVITY_NODE_NODE_TAG)) {
				// Nested flat nodes are also added to the network map. The collapsed node records
				// only their ids.
				m_network.addFlatNode(m_NI);
				if (m_cNI != null) {
					m_cNI.nodes.add(m_NI.nodeID);
					m_NI.container = m_cNI.nodeID;
				}
				String ver = (m_network.m_fileInfo == null) ? null : m_network.m_fileInfo.version;
				// Files older than version 3.0, or with no version, convert a read-other node of
				// type EXCEL into the dedicated Excel node. A version that is not a number counts
				// as not older than 3.0.
				boolean oldVersion;
				try {
					oldVersion = (ver == null) || (Double.parseDouble(ver) < 3.0);
				} catch (NumberFormatException e) {
					oldVersion = false;
				}
				if (oldVersion &&
					m_NI.guiClass.equals("com.dorvilix.miner.ReadOtherFileNodeModel")) {
					String type = m_NI.properties.getValue("fileType");
					if (type.equals("EXCEL")) {
						m_NI.guiClass = "com.dorvilix.miner.ReadExcelFileNodeModel";
						m_NI.engineClass = "com.dorvilix.miner.ReadExcelFileEngineNode";
						m_NI.defaultLabelText = "Read Excel File";
						// Only the first match of the old default text in the label is replaced.
						// Custom labels without that text stay as they are.
						m_NI.labelText = m_NI.labelText.replaceFirst("Read Other File", "Read Excel File");
						m_NI.smallIcon = "read_excel_small.gif";
						m_NI.largeIcon = "read_excel_large.gif";
					}
				}

				m_NI = null;
			} else if (qName.equals(COLLAPSED_NODE_NODE_TAG)) {
				m_network.addCollapsedNode(m_cNI);
				CollapsedNodeInfo tInfo = m_cNI;
				if (m_stack.isEmpty()) {
					m_cNI = null;
				} else {
					// The finished nested node is recorded as a child id of the collapsed node
					// that contains it.
					m_cNI = (CollapsedNodeInfo) m_stack.pop();
					m_cNI.nodes.add(tInfo.nodeID);
				}
			} else if (qName.equals(INPUT_PORT_LIST_NODE_TAG)) {
				m_cNI.inputPorts = m_collapsedPortList;
				m_collapsedPortList = null;
			} else if (qName.equals(OUTPUT_PORT_LIST_NODE_TAG)) {
				m_cNI.outputPorts = m_collapsedPortList;
				m_collapsedPortList = null;
			} else if (qName.equals(LINK_HISTORY_NODE_TAG)) {
				m_network.addFlatLink(m_L);
				m_ELI.links.add(m_L);
			} else if (qName.equals(MODEL_LINK_NODE_TAG)) {
				m_network.addModelLink(m_MLI);
				if (m_cNI != null)
					m_cNI.links.add(m_MLI);
			} else if (qName.equals(LINK_NODE_TAG)) {
				// A link inside a port list is stored with the ports and not with the network.
				if (m_collapsedPortList != null) {
					m_collapsedPortList.add(m_L);
					m_L = null;
				} else if (m_ELI != null) {
					m_network.addExternalLink(m_ELI);
					if (m_cNI != null)
						m_cNI.links.add(m_ELI);
					m_ELI = null;

				} else {
					m_network.addFlatLink(m_L);
					if (m_cNI != null)
						m_cNI.links.add(m_L);
					m_L = null;
				}
			} else if (qName.equals(ARGUMENT_LIST_NODE_TAG)) {
				m_getProperties = false;
			} else if (qName.equals(WORKSHEET_PROPERTIES_NODE_TAG)) {
				m_getProperties = false;
				m_worksheetProperties = false;
			} else if (qName.equals(WORKSHEET_PARAMETERS_NODE_TAG)) {
				m_getProperties = false;
				m_worksheetParameters = false;
			} else if (qName.equals(NETWORK_NODE_TAG)) {
				// After parsing, the worksheet parameters are always non-null, so callers can
				// count them without a null check.
				if (m_network.getWorksheetParameters() == null) {
					try {
						m_network.setWorksheetParameters(new XTProps());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes out the given element to a string that is then returned.
	 *
	 * @param elt the element to write out as a string.
	 * @return the element as written out in a string.
	 */
	public static String writeElementToString(Element elt) {
		CharArrayWriter outWriter = new CharArrayWriter();

		try {
			Class outputFormatClass = null;
			Class xmlFormatterClass = null;
			// The serializer is looked up by reflection. The JDK's internal copy is tried first
			// and the Apache Xerces package is the fallback. If neither exists, the result is
			// empty.
			try {
				outputFormatClass = Class.forName("com.sun.org.apache.xml.internal.serialize.OutputFormat");
				xmlFormatterClass = Class.forName("com.sun.org.apache.xml.internal.serialize.XMLSerializer");
			} catch (ClassNotFoundException e) {
				outputFormatClass = Class.forName("org.apache.xml.serialize.OutputFormat");
				xmlFormatterClass = Class.forName("org.apache.xml.serialize.XMLSerializer");
			}

			Object of = outputFormatClass.getConstructor().newInstance();
			outputFormatClass.getMethod("setEncoding",
				new Class[] {
					String.class }).invoke(of, new Object[] { "UTF-8" });
			outputFormatClass.getMethod("setIndenting",
				new Class[] {
					boolean.class }).invoke(of, new Object[] { new Boolean(false) });
			outputFormatClass.getMethod("setOmitXMLDeclaration",
				new Class[] {
					boolean.class }).invoke(of, new Object[] { new Boolean(true) });
			outputFormatClass.getMethod("setPreserveSpace",
				new Class[] {
					boolean.class }).invoke(of, new Object[] { new Boolean(false) });

			// Serialize a fresh document that holds a deep copy of the element.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmldoc = builder.newDocument();

			// The element is cloned and imported so that serializing does not change its owner
			// document.
			Element xmlNode = (Element) elt.cloneNode(true);
			xmldoc.appendChild(xmldoc.importNode(xmlNode, true));

			Object slz =
				xmlFormatterClass.getConstructor(new Class[] { Writer.class, outputFormatClass }).newInstance(new Object[] { outWriter, of });
			xmlFormatterClass.getMethod("serialize",
				new Class[] {
					Document.class }).invoke(slz, new Object[] { xmldoc });
			outWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String workingString = outWriter.toString();
		// Any XML declaration is removed, in case the formatter writes one anyway.
		int endIndex = workingString.indexOf("?>");
		if (endIndex >= 0)
			workingString = workingString.substring(endIndex + 2);
		// Everything after the last '>' is dropped, such as trailing newlines, so the string ends
		// at the element's closing tag.
		int lastClose = workingString.lastIndexOf(">");
		if (lastClose >= 0) {
			workingString = workingString.substring(0, lastClose + 1);
		}
		return workingString;
	}
}
