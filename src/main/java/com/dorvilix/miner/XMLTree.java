package com.dorvilix.miner;

import com.dorvilix.splus.util.XMLTransformUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

//****************************************************
//Description:
//
//Class used to represent a trees structure.  The
//trees are built to allow easy manipulation of
//serialzation to XML.
//
//****************************************************
public class XMLTree implements Cloneable, Serializable {

	// Static data members
	
	protected static String m_cssString = null;

	// data members

	protected Document m_document = null;
	protected Element m_xml = null;
	/**
	 * Any value whose first character is "T" or "t" turns caching on, and the default "T" leaves
	 * it on. An empty property value throws from substring while the class is being initialised.
	 */
	private static final boolean m_cacheXslTransformer= System.getProperty("iminer.cache.xsl.transformer", "T").substring(0, 1).toUpperCase().equals("T");


    public static String IMML_NODE_TAG = "IMML";
    public static String DISPLAY_OPTIONS_NODE_TAG = "DisplayOptions";
    public static String CSS_TEXT_NODE_TAG = "CSSText";
    public static String TITLE_ATTRIBUTE_TAG = "title";
    public static String DECIMAL_PATTERN_ATTRIBUTE_TAG = "decimalPattern";
    public static String SCIENTIFIC_PATTERN_ATTRIBUTE_TAG = "scientificPattern";
    public static String CSS_ATTRIBUTE_TAG = "css";
    public static String IMML_VERSION_ATTRIBUTE_TAG = "version";
    public static String CURRENT_VERSION_ATTRIBUTE_TAG = "8.0";
    public static String HEADER_NODE_TAG = "Header";
    public static String HEADER_NAME_ATTRIBUTE_TAG = "name";
    public static String HEADER_COPYRIGHT_ATTRIBUTE_TAG = "copyright";
    public static String HEADER_DESCRIPTION_ATTRIBUTE_TAG = "description";
    public static String APPLICATION_NODE_TAG = "Application";
    public static String APPLICATION_VERSION_ATTRIBUTE_TAG = "version";
    public static String APPLICATION_NAME_ATTRIBUTE_TAG = "name";
    public static String TIMESTAMP_NODE_TAG = "Timestamp";

	public final static String XSL_DIRECTORY = new File( System.getProperty("sprime.home") + ( MinerApp.isInBDL() ? "/xml/" : "/splus/library/bigdata/xml/")).getAbsolutePath() + File.separator;

	public final static String META_DATA_XSL_FILE = XSL_DIRECTORY + "XTMetaData.xsl";
	public final static String TREE_XSL_FILE = XSL_DIRECTORY + "Tree.xsl";
	public final static String CSS_FILE = XSL_DIRECTORY + "InsightfulMiner.css";
	public final static String GENERAL_REGRESSION_XSL_FILE = XSL_DIRECTORY + "GeneralRegressionModel.xsl";
	public final static String CLUSTER_XSL_FILE = XSL_DIRECTORY + "cluster.xsl";
	public final static String NEURAL_NETWORK_XSL_FILE = XSL_DIRECTORY + "NeuralNetwork.xsl";	
	public final static String PRINCIPLE_COMPONENTS_XSL_FILE = XSL_DIRECTORY + "PrincipalComponents.xsl";	
	public final static String SURVIVAL_XSL_FILE = XSL_DIRECTORY + "SurvivalModel.xsl";	

	public final static String META_DATA_XSL_FO_FILE = XSL_DIRECTORY + "XTMetaData_FO.xsl";
	public final static String TREE_XSL_FO_FILE = XSL_DIRECTORY + "Tree_FO.xsl";
	public final static String NAIVE_BAYES_XSL_FO_FILE = XSL_DIRECTORY + "NaiveBayes_FO.xsl";
	public final static String GENERAL_REGRESSION_XSL_FO_FILE = XSL_DIRECTORY + "GeneralRegressionModel_FO.xsl";
	public final static String CLUSTER_XSL_FO_FILE = XSL_DIRECTORY + "cluster_FO.xsl";
	public final static String NEURAL_NETWORK_XSL_FO_FILE = XSL_DIRECTORY + "NeuralNetwork_FO.xsl";	
	public final static String PRINCIPLE_COMPONENTS_XSL_FO_FILE = XSL_DIRECTORY + "PrincipalComponents_FO.xsl";	
	public final static String SURVIVAL_XSL_FO_FILE = XSL_DIRECTORY + "SurvivalModel_FO.xsl";	

	public final static String IMML_TO_PMML_XSL_FILE = XSL_DIRECTORY + "IMML_to_PMML.xsl";
	public final static String PMML_TO_IMML_XSL_FILE = XSL_DIRECTORY + "PMML_to_IMML.xsl";
    public final static String PMML_DATA_DICTIONARY_XSL_FILE = XSL_DIRECTORY + "PMML_DataDictionary.xsl";
	  
	/**
	 * hash map used to hold XSL transformers for caching
	 */
	protected static HashMap xslTransformerMap;
	protected static TransformerFactory transformerFactory;

	// constructor

	/**
	 * Create an empty XMLTree object.  The underlying XML node will be a
	 * a node of IMML_NODE_TAG.
	 * @exception Exception Thrown on errors
	 */
	public XMLTree() throws Exception
	{
		m_document = XMLTransformUtilities.getBuilder().newDocument();
		m_xml = m_document.createElement(IMML_NODE_TAG);
		m_xml.setAttribute(IMML_VERSION_ATTRIBUTE_TAG, CURRENT_VERSION_ATTRIBUTE_TAG);
		m_document.appendChild(m_xml);
	}

	/**
	 * Create an XMLTree object from an XML element.
	 * @param elt The XML element
	 * @exception Exception Thrown on errors
	 */
	public XMLTree(Element elt) throws Exception
	{
		// The tree shares elt and its owner document instead of copying them. Any change made
		// through this tree is seen by the caller's document too.
		m_xml = elt;
		m_document = elt.getOwnerDocument();
	}

	/**
	 * Create a copy of a XMLTree object.
	 * @param tree The XMLTree to copy
	 * @exception Exception Thrown on errors
	 */
	public XMLTree(XMLTree tree) throws Exception
	{
		m_document = XMLTransformUtilities.getBuilder().newDocument();
		// A tree that is not rooted at IMML is wrapped in a new IMML root with the current
		// version. An IMML root is imported as it is and keeps its own version attribute.
		if ( ! tree.m_xml.getNodeName().equals(IMML_NODE_TAG) )
		{
			m_xml = m_document.createElement(IMML_NODE_TAG);
			m_xml.setAttribute(IMML_VERSION_ATTRIBUTE_TAG, CURRENT_VERSION_ATTRIBUTE_TAG);
			m_document.appendChild(m_xml);
			Element element = (Element) m_document.importNode(tree.m_xml, true);
			m_xml.appendChild(element);
		}
		else
		{
			m_xml = (Element) m_document.importNode(tree.m_xml, true);
			m_document.appendChild(m_xml);
		}
	}

	/**
	 * Get the node of XML which holds the document.
	 * @return The node holding the document
	 */
	public Element getXML()
	{
		return m_xml;
	}

	/**
	 * Get the document.
	 * @return The document
	 */
	public Document getDocument()
	{
		return m_document;
	}

	/**
	 * Get the version of the IMML XML file.
	 * @return The version of the document as a String
	 */
	public String getVersion() 
	{
		return m_xml.getAttribute(IMML_VERSION_ATTRIBUTE_TAG);
	}

	/**
	 * Check whether the underlying XML node is an IMML node.
	 * @return true if the node is of IMML_NODE_TAG, false otherwise
	 */
	public boolean isIMMLTagPresent() 
	{
		return m_xml.getNodeName().equals(IMML_NODE_TAG);
	}

	/**
	 * Create a copy of the XMLTreeObject.
	 * @return A copy of the XMLTree object
	 */
	public XMLTree copy()
	{
		// An error while copying is printed and null is returned, so callers of copy and clone
		// must check for null.
		try
		{
			XMLTree clone = new XMLTree(this);
			return clone;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Create a clone of the XMLTreeObject.
	 * @return A clone of the XMLTree object
	 */
	public Object clone()
	{
		return copy();
	}

	public static void test()
	{
	}

	/**
	 * This rebuilds the tree as new elements owned by copyTo's document instead of using
	 * importNode. Attribute names and values are copied as plain strings.
	 */
	public void appendCopyToElement(Element copyTo)
	{
		Document copyDocument = copyTo.getOwnerDocument();
		Element firstLevelCopy = copyDocument.createElement( m_xml.getNodeName() );
		NamedNodeMap attributes = m_xml.getAttributes();
		int length = attributes.getLength();
		Node attribute;
		for(int i=0;i<length;++i)
		{
			attribute = attributes.item(i);
			firstLevelCopy.setAttribute( attribute.getNodeName(), attribute.getNodeValue() );
		}
		recursiveCopy( m_xml, firstLevelCopy, copyDocument );
		copyTo.appendChild(firstLevelCopy);
	}

	protected void recursiveCopy(Element copyFrom, Element copyTo, Document copyDocument)
	{
		NodeList nodeList = copyFrom.getChildNodes();
		int nodeListLength = nodeList.getLength();
		Element thisLevelCopy, thisLevelOrig;
		for(int i=0;i<nodeListLength;++i)
		{
			// Element children are rebuilt below. Any other child, such as text or a comment, is
			// imported into copyDocument as it is.
			Node child = nodeList.item(i);
			if ( !(child instanceof Element) )
			{
				copyTo.appendChild( copyDocument.importNode(child, true) );
				continue;
			}
			thisLevelOrig = (Element)child;
			thisLevelCopy = copyDocument.createElement( thisLevelOrig.getNodeName() );
			NamedNodeMap attributes = thisLevelOrig.getAttributes();
			int length = attributes.getLength();
			Node attribute;
			for(int j=0;j<length;++j)
			{
				attribute = attributes.item(j);
				thisLevelCopy.setAttribute( attribute.getNodeName(), attribute.getNodeValue() );
			}
			recursiveCopy( thisLevelOrig, thisLevelCopy, copyDocument );
			copyTo.appendChild(thisLevelCopy);
		}
	}

	/**
	 * Compare this tree with the specified Object for equality.
	 * @return true if the trees are defined the same, false otherwise
	 * @see #equals(XMLTree tree)
	 */
	public boolean equals(Object obj)
	{
		if ( obj instanceof XMLTree )
			return equals((XMLTree)obj);
		return false;
	}

	/**
	 * Compare this tree with the specified tree for equality.
	 * @param tree The tree for which to test for equality
	 * @return true if the trees are defined the same, false otherwise
	 */
	public boolean equals(XMLTree tree)
	{
		// Sharing the same root element is the fast path. Any other pair is compared structurally,
		// by node name, value and attributes.
		if ( m_xml.equals(tree.m_xml) )
		{
			return true;
		}
		Element thisFirst = null;
		Element treeFirst = null;
		// A tree wrapped in an IMML root is compared from its first child, so a wrapped copy
		// equals the bare element it was made from. The first child is cast to Element, so a
		// leading text node under IMML throws a ClassCastException.
		if ( m_xml.getNodeName().equals(IMML_NODE_TAG) )
			thisFirst = (Element) m_xml.getFirstChild();
		else
			thisFirst = m_xml;
		if ( tree.m_xml.getNodeName().equals(IMML_NODE_TAG) )
			treeFirst = (Element) tree.m_xml.getFirstChild();
		else
			treeFirst = tree.m_xml;
		return recursiveEqualityTest(thisFirst, treeFirst);
	}

	/**
	 * Get a reference to the CSS text.
	 * @return The CSS text as a String
	 */
	public static String getCSSText()
	{
		// The CSS file is read only once and shared by all trees. Line breaks are dropped by
		// readLine, and a read error leaves an empty or partial string cached for good.
		if ( m_cssString == null )
		{
			StringBuffer buffer = new StringBuffer();
			try
			{
				String str;
				FileInputStream ins = new FileInputStream( CSS_FILE );
				BufferedReader dis = new BufferedReader( new InputStreamReader(ins) );
				for(;;)
				{
					if ( (str = dis.readLine()) == null )
						break;
					buffer.append(str);
				}
				dis.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			m_cssString = buffer.toString();
		}
		return m_cssString;
	}

	/**
	 * Apply an XSL style sheet to the XML tree to produce an HTML file.
	 * @param xslFilename The name of the XSL style sheet file
	 * @param title The title to give the document in the HTML file
	 * @return An output stream holding the contents of the HTML document
	 */
	public OutputStream getHtmlOutputStream(String xslFilename, String title) 
	{
		return getHtmlOutputStream(xslFilename, title, true);
	}

	/**
	 * Apply an XSL style sheet to the XML tree to produce an HTML file.
	 * @param xslFilename The name of the XSL style sheet file
	 * @param title The title to give the document in the HTML file
	 * @param bCSS true only when they should be CSS 
	 * @return An output stream holding the contents of the HTML document
	 */
	public OutputStream getHtmlOutputStream(String xslFilename, String title, boolean bCSS) 
	{
		Element cssOptions = null;
		Element displayOptions = m_document.createElement(DISPLAY_OPTIONS_NODE_TAG);
		if ( ! title.equals("") )
		{
			displayOptions.setAttribute( TITLE_ATTRIBUTE_TAG, title );
		}
// TODO: Need to create this as needed
		displayOptions.setAttribute( DECIMAL_PATTERN_ATTRIBUTE_TAG, MinerApp.getWorksheetPropertiesManager().getViewerRoundingPattern());
		displayOptions.setAttribute( SCIENTIFIC_PATTERN_ATTRIBUTE_TAG, MinerApp.getWorksheetPropertiesManager().getViewerScientificRoundingPattern());
		// DisplayOptions and CSSText are added to the live tree only for the length of the
		// transform and are then removed, so a tree shared with other code is modified for that
		// time.
		m_xml.appendChild(displayOptions);
		if ( bCSS )
		{
			cssOptions = m_document.createElement(CSS_TEXT_NODE_TAG);
			Text textChild = m_document.createTextNode(getCSSText());
			cssOptions.appendChild(textChild);
			m_xml.appendChild(cssOptions);
		}

		OutputStream htmlByteStream = new ByteArrayOutputStream();
		try
		{
			applyXSLTransform(htmlByteStream, xslFilename);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			htmlByteStream = null;
		}

		// This runs even when the transform fails, so the temporary nodes never stay behind in the
		// tree.
		m_xml.removeChild(displayOptions);
		if ( cssOptions != null )
			m_xml.removeChild(cssOptions);

		return htmlByteStream;
	}

	/**
	 * Apply an XSL style sheet to the XML tree to produce an HTML file.
	 * @param xslFilename The file name to the XLS style sheet file
	 * @param title The title of the HTML document
	 * @return The HTML string
	 */
	public String getHtmlString(String xslFilename, String title) 
	{
		try
		{
			ByteArrayOutputStream tmp = (ByteArrayOutputStream) getHtmlOutputStream(xslFilename, title);
			// This throws a NullPointerException if getHtmlOutputStream returned null. Only an
			// UnsupportedEncodingException is caught here.
			return tmp.toString("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Apply an XSL style sheet to the XML tree to produce an HTML file.
	 * @param xslFilename The file name to the XLS style sheet file
	 * @param title The title of the HTML document
	 * @return The HTML string
	 */
	public String getHtmlStringNoCSS(String xslFilename, String title) 
	{
		try
		{
			ByteArrayOutputStream tmp = (ByteArrayOutputStream) getHtmlOutputStream(xslFilename, title, false);
			return tmp.toString("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Apply an XSL style sheet to the XML tree to produce an HTML file.
	 * @param xslFilename The file name to the XLS style sheet file
	 * @return The HTML string
	 */
	public String getHtmlString(String xslFilename) 
	{
		try
		{
			ByteArrayOutputStream tmp = (ByteArrayOutputStream) getHtmlOutputStream(xslFilename, "");
			return tmp.toString("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Apply an XSL style sheet to the XML tree to produce an HTML file.
	 * This method applies the XSL transformation to the observed data set 
	 * and writes the result as HTML to the stream passed in.
	 * @param outStr The OutputStream which to which to write the HTML file
	 * @param xslFilename The name of the XSL style sheet file
	 */
	public void applyXSLTransform(OutputStream outStr, String xslFilename) 
	{
		try
		{
			DOMSource xmlSource = new DOMSource(m_xml);
			StreamResult strResult = new StreamResult(outStr);
			Transformer xslTransformer = null;
			// The first call only creates the map, so that call always builds a fresh transformer.
			// The map and the factory are static and are not synchronised.
			if (xslTransformerMap == null)
			{
				xslTransformerMap = new HashMap();
				transformerFactory = TransformerFactory.newInstance();
			}
			else
			{
				xslTransformer = (Transformer) xslTransformerMap.get(xslFilename);									
			}
			if (xslTransformer == null) 
			{
				xslTransformer = XMLTransformUtilities.createTransformer(xslFilename);
				// With caching on, a transformer is kept for each stylesheet file name and reused
				// on later calls. Because the map is keyed by name, changes to the file are not
				// picked up until the JVM restarts.
				if (m_cacheXslTransformer) xslTransformerMap.put(xslFilename, xslTransformer);
			}	
			xslTransformer.transform(xmlSource, strResult);
		}
		catch(Exception e) 
		{
			// Errors are only printed here, so a caller can receive a partial or empty stream. The
			// stream is set to null only if something in the caller's own try block throws.
			e.printStackTrace();
		}
	}

	/**
	 * Write the XMLTree, to the named file in XML format.
	 * @param filename The full name of the file to which to save the tree
	 * @exception IOException Thrown when the file cannot be written
	 */
	public void saveToFile(String filename) throws IOException
	{
		try
		{
			FileOutputStream outs = new FileOutputStream(filename);
			try
			{
				saveToFile(outs);
			}
			finally
			{
				outs.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Write the XMLTree, to the passed in stream in XML format.
	 * @param out The OutputStream to which to write the XMLFile
	 * @exception IOException Thrown when the serializer is missing or fails
	 */
	public void saveToFile(OutputStream out) throws IOException
	{
		try
		{
			Class outputFormatClass = null;
			Class xmlFormatterClass = null;
			try
			{
				// The serializer bundled inside the JDK is tried first. If it is missing, the
				// Apache Xerces serializer is used instead; if both are missing, the error is
				// printed and thrown as an IOException.
				outputFormatClass = Class.forName("com.sun.org.apache.xml.internal.serialize.OutputFormat");
				xmlFormatterClass = Class.forName("com.sun.org.apache.xml.internal.serialize.XMLSerializer");
			}
			catch(ClassNotFoundException e)
			{
				outputFormatClass = Class.forName("org.apache.xml.serialize.OutputFormat");
				xmlFormatterClass = Class.forName("org.apache.xml.serialize.XMLSerializer");
			}
			Object of = outputFormatClass.getConstructor().newInstance();
			outputFormatClass.getMethod("setEncoding", String.class).invoke(of, "UTF-8");
			outputFormatClass.getMethod("setIndenting", boolean.class).invoke(of, new Boolean(true));
			outputFormatClass.getMethod("setOmitXMLDeclaration", boolean.class).invoke(of, new Boolean(false));
			outputFormatClass.getMethod("setPreserveSpace", boolean.class).invoke(of, new Boolean(true));

			// When the tree is only a sub element of a larger document,
			// serialize from a copy of it placed in a separate document.
			Document xmldoc = null;
			// When the root element is the first node of the document, the whole document is
			// written. Otherwise the element is written from a copy placed in a new document, so
			// that it becomes the document root.
			if ( m_xml == m_document.getFirstChild() )
			{
				xmldoc = m_document;
			}
			else
			{
				xmldoc = XMLTransformUtilities.getBuilder().newDocument();
				Element xmlNode = (Element) m_xml.cloneNode(true);
				xmldoc.appendChild(xmldoc.importNode(xmlNode, true));
			}
			
			Object slz = xmlFormatterClass.getConstructor(OutputStream.class, outputFormatClass).newInstance(out, of);
			xmlFormatterClass.getMethod("serialize", Document.class).invoke(slz, xmldoc);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new IOException("error writing XML: " + e, e);
		}
	}

	/**
	 * Write the tree into a string in XML format.
	 * @return A string that contains XML representing the tree, or null when it cannot be written
	 */
	public String writeToString()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			saveToFile(out);
			return out.toString("UTF-8");
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Read in the XMLTree tree from a file.
	 * @param filename The full name of the file from which to read in the tree
	 * @return The XMLTree object as read from the stream
	 * @exception Exception Thrown on errors
	 */
	public static XMLTree readFromFile(String filename) throws Exception
	{
		try
		{
			FileInputStream ins = new FileInputStream(filename);
			return readFromFile(ins);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new Exception("error reading XML file "+filename+": "+ex);
		}
	}

	/**
	 * Read in the Xmodel tree from an input stream.
	 * @param ins The InputStream from which to read in the XML as a model tree definition
	 * @return The XMLTree object as read from the stream
	 * @exception Exception Thrown on errors
	 */
	public static XMLTree readFromFile(InputStream ins) throws Exception
	{
		try
		{
			Element element = null;
			Document document = XMLTransformUtilities.getBuilder().parse(ins);
			NodeList children = document.getChildNodes();
			for(int i=0;i<children.getLength();++i)
			{
				Node node = children.item(i);
				// The first element child becomes the root, so any leading comments and processing
				// instructions are skipped. A document with no element leaves element as null and
				// the constructor then throws a NullPointerException.
				if ( node instanceof Element )
				{
					element = (Element) node;
					break;
				}
			}
			XMLTree tree = new XMLTree(element);
			recursiveFormattingWhitespaceRemoval( tree.m_xml );
			// The explicit collection runs after every parse to free the parser's memory. The
			// catch below turns only an OutOfMemoryError into an Exception; any other error passes
			// through unchanged.
			System.gc();
			return tree;
		}
		catch (OutOfMemoryError ex)
		{
			ex.printStackTrace();
			throw new Exception("out of memory while reading XML stream");
		}
	}
	public static XMLTree readFromString(String xmlString)
	{
		try
		{
			// A null input returns null, and so does any parse error, so the caller cannot tell
			// the two apart.
			if ( xmlString == null )
				return null;
			byte [] xmlBytes = xmlString.getBytes("UTF-8");
			ByteArrayInputStream ins = new ByteArrayInputStream(xmlBytes);
			XMLTree tree = XMLTree.readFromFile(ins);
			return tree;
		}
		catch ( Exception ex )
		{
			System.out.println("Error reading XML from string: " + ex);
			return null;
		}
	}

	/**
	 * Method to remove any whitespace used only for formatting between tags.
	 * @param elt The Element in which to remove whitespace as a formatting characteristic
	 */
	public static void recursiveFormattingWhitespaceRemoval(Element elt)
	{
		nrFormattingWhitespaceRemoval(elt);
	}
	/**
	 * Method to remove any whitespace from between tags or within tags if we have children.
	 * The only time when whitespace is allowed within a tag is when that tag has no children.
	 * Text children Nodes of Complex Nodes have significance so all white space will be preserved.
	 * @param elt The Element in which to remove whitespace as a formatting characteristic
	 */
	public static void nrFormattingWhitespaceRemoval(Element elt)
	{
		Node node, child;
		Vector nodeList = new Vector();
		nodeList.add(elt);
		while ( nodeList.size() != 0 )
		{
			node = (Node) nodeList.get(0);
			NodeList list = node.getChildNodes();
			// Children are visited from last to first, so removing a whitespace text node does not
			// shift the indexes of the children that are still waiting to be visited.
			for(int i=list.getLength()-1;i>=0;--i)
			{
				child = list.item(i);
				if ( child.getNodeType() == Node.TEXT_NODE )
				{
					// Text directly under XTProps.COMPLEX_NODE_TAG is kept exactly as it is,
					// including text made only of whitespace. Everywhere else a text node that is
					// empty after trimming is dropped, while text with other content keeps its
					// spaces.
					if ( ! node.getNodeName().equals(XTProps.COMPLEX_NODE_TAG) )
					{
						String str = child.getNodeValue();
						str = str.trim();
						if ( str.equals("") )
							node.removeChild(child);
					}
				}
				else
					nodeList.add(child);
			}
			nodeList.remove(0);
		}
	}

	/**
	 * Method to remove any whitespace from between tags or within tags if we have children.
	 * The only time when whitespace is allowed within a tag is when that tag has no children.
	 * Text children Nodes of Complex Nodes have significance so all white space will be preserved.
	 * @param elt The Element in which to remove whitespace as a formatting characteristic
	 */
	public static void rFormattingWhitespaceRemoval(Element elt)
	{
		NodeList list = elt.getChildNodes();
		for(int i=list.getLength()-1;i>=0;--i)
		{
			Node child = list.item(i);
			if ( child.getNodeType() == Node.TEXT_NODE )
			{
				if ( ! elt.getNodeName().equals(XTProps.COMPLEX_NODE_TAG) )
				{
					String str = child.getNodeValue();
					str = str.trim();
					if ( str.equals("") )
						elt.removeChild(child);
				}
			}
			else
				rFormattingWhitespaceRemoval( (Element) child );
		}
	}

	/**
	 * Test two XML structures for equality.
	 * @param left The left node from which to beginning recursion
	 * @param right The right node from which to beginning recursion
	 * @return true if the trees are defined the same, false otherwise
	 */
	protected static boolean recursiveEqualityTest(Node left, Node right)
	{
		return nrEqualityTest(left, right);
	}

	/**
	 * Recursively test two XML structures for equality.
	 * @param left The left node from which to beginning recursion
	 * @param right The right node from which to beginning recursion
	 * @return true if the trees are defined the same, false otherwise
	 */
	protected static boolean rEqualityTest(Node left, Node right)
	{
		try
		{
			if ( ! areNodesEqual(left,right) )
				return false;
			NodeList leftList = left.getChildNodes();
			NodeList rightList = right.getChildNodes();
			int leftListCount = leftList.getLength();
			int rightListCount = rightList.getLength();
			if ( leftListCount != rightListCount )
				return false;
			for(int i=0;i<leftListCount;++i)
			{
				Node leftChild = leftList.item(i);
				Node rightChild = rightList.item(i);
				if ( rightChild == null )
					return false;
				if ( ! recursiveEqualityTest(leftChild, rightChild) )
					return false;
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Non-recursively test two XML structures for equality.
	 * @param leftNode The left node from which to beginning recursion
	 * @param rightNode The right node from which to beginning recursion
	 * @return true if the trees are defined the same, false otherwise
	 */
	protected static boolean nrEqualityTest(Node leftNode, Node rightNode)
	{
		Node right, left, leftChild, rightChild;
		Vector rightNodeList = new Vector();
		Vector leftNodeList = new Vector();
		rightNodeList.add(rightNode);
		leftNodeList.add(leftNode);
		// Both queues always grow and shrink in step, so testing only the right queue is enough.
		// The queues are walked breadth first from the front, which removes the stack depth limit
		// that rEqualityTest has on deep trees.
		while ( rightNodeList.size() > 0 )
		{
			right = (Node) rightNodeList.get(0);
			left = (Node) leftNodeList.get(0);
			if ( ! areNodesEqual(left,right) )
				return false;
			NodeList leftList = left.getChildNodes();
			NodeList rightList = right.getChildNodes();
			int leftListCount = leftList.getLength();
			int rightListCount = rightList.getLength();
			if ( leftListCount != rightListCount )
				return false;
			for(int i=0;i<leftListCount;++i)
			{
				leftChild = leftList.item(i);
				rightChild = rightList.item(i);
				// This cannot happen once the two child counts are known to match. It still guards
				// against a NodeList that reports a length larger than its items.
				if ( rightChild == null )
					return false;
				rightNodeList.add(rightChild);
				leftNodeList.add(leftChild);
			}
			rightNodeList.remove(0);
			leftNodeList.remove(0);
		}
		return true;
	}

	/**
	 * Test two XML nodes for equality (including attributes)
	 * @param left The left node from which to beginning recursion
	 * @param right The right node from which to beginning recursion
	 * @return true if the trees are defined the same, false otherwise
	 */
	protected static boolean areNodesEqual(Node left, Node right)
	{
		String leftString = null;
		String rightString = null;

		leftString = left.getNodeName();
		rightString = right.getNodeName();
		// The reference check lets two null values match (for example the node values of two
		// elements) before equals is called. A null on only the left side throws a
		// NullPointerException, and a null on only the right side returns false.
		if ( (leftString!=rightString) && ! leftString.equals(rightString) )
			return false;

		leftString = left.getNodeValue();
		rightString = right.getNodeValue();
		if ( (leftString!=rightString) && ! leftString.equals(rightString) )
			return false;

		NamedNodeMap leftAttributes = left.getAttributes();
		NamedNodeMap rightAttributes = right.getAttributes();
		if ( (leftAttributes==null && rightAttributes!=null) || (leftAttributes!=null && rightAttributes==null) )
			return false;
		// Nodes without an attribute map on either side, such as text nodes, are equal once their
		// name and value match.
		if ( leftAttributes == null )
			return true;
		int leftAttributeCount = leftAttributes.getLength();
		if ( leftAttributeCount != rightAttributes.getLength() )
			return false;
		Node leftAttribute;
		for(int i=0;i<leftAttributeCount;++i)
		{
			leftAttribute = leftAttributes.item(i);
			// Attributes are looked up by name, so they may appear in any order on the right side.
			// Child nodes must still appear in the same order on both sides.
			Node rightAttribute = rightAttributes.getNamedItem(leftAttribute.getNodeName());
			if ( rightAttribute == null )
				return false;
			if ( ! leftAttribute.getNodeValue().equals( rightAttribute.getNodeValue() ) )
				return false;
		}
		return true;
	}

    /**
     * Write out an object using custom serialization.
     * @param out The stream to which to write the object
     * @exception IOException Thrown on I/O errors
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Write out generated File
        saveToFile(out);
    }

    /**
     * read in an object using custom serialization.
     * @param in The stream from which to read the object
     * @exception IOException
     * @exception ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        try
        {
            // Read in file from stream
            m_document = XMLTransformUtilities.getBuilder().parse(in);
            // Unlike readFromFile, this takes the first child of the document without checking it.
            // A leading comment or processing instruction makes the cast throw, and that error is
            // only printed, leaving the fields half set.
            m_xml = (Element) m_document.getFirstChild();
            recursiveFormattingWhitespaceRemoval( m_xml );
        } 
        catch (IOException ioe) 
        {
            throw ioe;
        }
        catch (Exception e) 
        {
            System.out.println("Error reading XML stream: " + e);
        }

    }

	/**
	 * Method to allow the generation of output to a stream by passing
	 * a model XML structure through a custom XSL transformation.
	 * @param outs The OutputStream to which to write the output
	 * @param title The title of the document
	 * @param outputType The requested output type
	 * @param xslFilename The name of the XSL style sheet file
	 * @exception Exception Thrown on errors during output
	 */
	public void transformWithFOP(OutputStream outs, String title, int outputType, String xslFilename) throws Exception
	{
		Element displayOptions = m_document.createElement(DISPLAY_OPTIONS_NODE_TAG);
		if ( ! title.equals("") )
		{
			displayOptions.setAttribute( TITLE_ATTRIBUTE_TAG, title );
		}
// TODO: Need to create this as needed
		displayOptions.setAttribute( DECIMAL_PATTERN_ATTRIBUTE_TAG, MinerApp.getWorksheetPropertiesManager().getViewerRoundingPattern());
		displayOptions.setAttribute( SCIENTIFIC_PATTERN_ATTRIBUTE_TAG, MinerApp.getWorksheetPropertiesManager().getViewerScientificRoundingPattern());
		m_xml.appendChild(displayOptions);

		try
		{
			// The DisplayOptions node is already in the tree at this point, so the serialized text
			// carries it into the FOP transform.
			Source src = new StreamSource(new ByteArrayInputStream(writeToString().getBytes("UTF-8")));
			XMLTransformUtilities.transformWithFOP(src, xslFilename, outs); 
			// The node is removed only when the transform succeeds. If it throws, DisplayOptions
			// stays in the tree, and a later output then holds two of them.
			m_xml.removeChild(displayOptions);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Method to allow the generation of output to a stream by passing
	 * a model XML structure through a custom XSL transformation using the
	 * JFOR processor instead of FOP.
	 * @param outs The OutputStream to which to write the output
	 * @param title The title of the document
	 * @param xslFilename The name of the XSL style sheet file
	 * @exception Exception Thrown on errors during output
	 */
	public void transformWithJFOR(OutputStream outs, String title, String xslFilename) throws Exception
	{
		Element displayOptions = m_document.createElement(DISPLAY_OPTIONS_NODE_TAG);
		if ( ! title.equals("") )
		{
			displayOptions.setAttribute( TITLE_ATTRIBUTE_TAG, title );
		}
// TODO: Need to create this as needed
		displayOptions.setAttribute( DECIMAL_PATTERN_ATTRIBUTE_TAG, MinerApp.getWorksheetPropertiesManager().getViewerRoundingPattern());
		displayOptions.setAttribute( SCIENTIFIC_PATTERN_ATTRIBUTE_TAG, MinerApp.getWorksheetPropertiesManager().getViewerScientificRoundingPattern());
		m_xml.appendChild(displayOptions);

		try
		{
			Source src = new StreamSource(new ByteArrayInputStream(writeToString().getBytes("UTF-8")));
			Writer output = new OutputStreamWriter(outs);
			XMLTransformUtilities.transformWithJFOR(src, xslFilename, output, 2);
			// As in transformWithFOP, DisplayOptions is left in the tree if the JFOR call throws.
			// The writer uses the platform's default encoding and is neither flushed nor closed
			// here.
			m_xml.removeChild(displayOptions);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

	}	

}
