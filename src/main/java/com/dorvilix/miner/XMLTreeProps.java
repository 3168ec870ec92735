package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** XML Class for storing properties of a model.
  * <p>Properties are stored using the following
  * format:<br>
  * <Code>
  * <XTProps><br>
  * <Property name="prop1" value="value1"/><br>
  * <Property name="prop2"><br>
  * <Property name="subprop1"><br>
  * <Property name="subprop2" value="value2"/><br>
  * <Property name="subprop3"><br>
  * <Property name="subsubprop1" value="value3"/><br>
  * </Property><br>
  * </Property><br>
  * </Property><br>
  * </XTProps>
  * </Code>
  * 
  * <P>This would be represented in the following way:
  * <UL>
  * <LI>prop1 = value1</LI>
  * <LI>prop2.subprop1.subprop2 = value2 (3rd indentation)</LI>
  * <LI>prop2.subprop3.subsubprop1 = value3 (3rd indentation)</LI>
  * </UL>
  *
  * <P>This class allows the manipulation of this type of file
  * easily.
  */

public class XMLTreeProps extends XMLTree{

protected Element propertyRootNode = null;
public static String XT_PROPERTY_NODE_TAG = "XTProps";
public static String PROPERTY_NODE_TAG = "Property";
public static String NAME_ATTRIBUTE_TAG = "name";
public static String VALUE_ATTRIBUTE_TAG = "value";
public static String COMPLEX_NODE_TAG = "Complex";
public static String COMPLEX_ATTRIBUTE_TAG = "complex";

/** Creates a new XMLTreeProps file.
  */
public XMLTreeProps() throws Exception{	
	super();
	propertyRootNode = m_document.createElement(XT_PROPERTY_NODE_TAG);
	m_xml.appendChild(propertyRootNode);
	}

/** Creates a new XMLTreeProps from an existing
  * XML element.
  * @param elt the element.
  */
public XMLTreeProps(Element elt) throws Exception{
	super(elt);
	// When the wrapped element is the IMML node, its first child is taken as the properties root;
	// otherwise the element itself must be the XTProps node.
	if (m_xml.getNodeName().equals(IMML_NODE_TAG))
		propertyRootNode = (Element) m_xml.getFirstChild();
	else
		propertyRootNode = m_xml;
		
	// The cast above yields null when the element has no children, so an empty IMML node is
	// rejected here.
	if (propertyRootNode == null){
		throw (new Exception("Root node was not found."));
		}
	
	if (!propertyRootNode.getNodeName().equals(XT_PROPERTY_NODE_TAG))
		throw (new Exception("Malformed XML: no "+XT_PROPERTY_NODE_TAG+" tag was found."));
	}

/** Creates a new XML file from an
  * existing XML tree.
  * @throws Exception if the XMLTree is not
  * valid.
  */
public XMLTreeProps(XMLTree xt) throws Exception{
	super(xt);
	// Unlike the Element constructor, this one checks for the XTProps tag first and otherwise
	// falls back to the first child, whatever its name.
	if (m_xml.getNodeName().equals(XT_PROPERTY_NODE_TAG))
		propertyRootNode = m_xml;
	else
		propertyRootNode = (Element) m_xml.getFirstChild();
		
	
	if (propertyRootNode == null){
		throw (new Exception("Root node was not found."));
		}
	
	if (!propertyRootNode.getNodeName().equals(XT_PROPERTY_NODE_TAG))
		throw (new Exception("Malformed XML: no "+XT_PROPERTY_NODE_TAG+" tag was found."));

	}	
	
/** Gets the integer value of the property <I>prop</I>.
  * Obviously, this only works for one level
  * properties.
  * @param prop the name of the property.
  * @param defaultValue the default value if an
  * error occurs (the prop doesn't exist, for 
  * instance.
  */
public int getInt(String prop, int defaultValue){
	try{
		Element e = findProperty(prop);
		// A missing property gives a NullPointerException here and an unparsable value a
		// NumberFormatException; both are caught and turned into defaultValue.
		return Integer.parseInt(e.getAttribute(VALUE_ATTRIBUTE_TAG));
		}
	catch (Exception e){
		return defaultValue;
		}
	}
	
/** Gets the integer value of the property <I>path</I>.
  * @param path the path of the property.
  * @param defaultValue the default value if an
  * error occurs (the prop doesn't exist, for 
  * instance.
  */
public int getInt(String[] path, int defaultValue){
	try{
		Element e = findProperty(path);
		return Integer.parseInt(e.getAttribute(VALUE_ATTRIBUTE_TAG));
		}
	catch (Exception e){
		return defaultValue;
		}
	}
	
/** Gets the double value of the property <I>prop</I>.
  * Obviously, this only works for one level
  * properties.
  * @param prop the name of the property.
  * @param defaultValue the default value if an
  * error occurs (the prop doesn't exist, for 
  * instance.
  */
public double getDouble(String prop, double defaultValue){
	try{
		Element e = findProperty(prop);
		return Double.parseDouble(e.getAttribute(VALUE_ATTRIBUTE_TAG));
		}
	catch (Exception e){
		return defaultValue;
		}
	}
	
/** Gets the double value of the property <I>path</I>.
  * @param path the path of the property.
  * @param defaultValue the default value if an
  * error occurs (the prop doesn't exist, for 
  * instance.
  */
public double getDouble(String[] path, double defaultValue){
	try{
		Element e = findProperty(path);
		return Double.parseDouble(e.getAttribute(VALUE_ATTRIBUTE_TAG));
		}
	catch (Exception e){
		return defaultValue;
		}
	}
	
/** Gets a boolean value for property <I>prop</I>.
  * The default value is false if the property is
  * not a valid boolean.
  */
public boolean getBoolean(String prop){ return getBoolean(prop,false); }

/** Gets a boolean value for property <I>prop</I>.
  * @param defaultValue is returned if an error occurs.
  */
public boolean getBoolean(String prop, boolean defaultValue){
	try{
		Element e = findProperty(prop);
		// Boolean.valueOf never throws, so an existing property with any text other than "true"
		// (case ignored) gives false, not defaultValue.
		return Boolean.valueOf(e.getAttribute(VALUE_ATTRIBUTE_TAG)).booleanValue();
		}
	catch (Exception e){
		return defaultValue;
		}
	}

/** Gets a boolean value for property <I>path</I>.
  * @param defaultValue is returned if an error occurs.
  */
public boolean getBoolean(String[] path, boolean defaultValue){
	try{
		Element e = findProperty(path);
		return Boolean.valueOf(e.getAttribute(VALUE_ATTRIBUTE_TAG)).booleanValue();
		}
	catch (Exception e){
		return defaultValue;
		}
	}

/** Gets the value of an property in the table.
  * Returns "" if the property is not present.
  */
public String getValue(String prop){ return getValue(prop,""); }

/** Gets the value of an property in the table.
  * @param defaultValue is returned if the property
  * is not present.
  */
public String getValue(String prop, String defaultValue){
	try{
		Element e = findProperty(prop);
		// This reads complex values too, unlike the typed getters, which only read the value
		// attribute and so see "" for complex values.
		return getValue(e);
		}
	catch (Exception e){
		return defaultValue;
		}
	}

/** Gets the value of an property in the table.
  * Returns "" if the property is not present.
  */
public String getValue(String[] path){ return getValue(path,""); }
/** Gets the value of an property in the table.
  * @param defaultValue is returned if the property
  * is not present.
  */
public String getValue(String[] path, String defaultValue){
	try{
		Element e = findProperty(path);
		return getValue(e);
		}
	catch (Exception e){
		return defaultValue;
		}
	}
		
/** Gets a vector of sub Properties for property <I>prop</I>.<BR>
  * <I>prop</I> is the name of a first level property.
  */
public Vector getSubProperties(String prop){
	try{
		Element e = findProperty(prop);
		NodeList nl = e.getChildNodes(); // not recursive
		Vector ret = new Vector();
		int num = nl.getLength();
		for (int i=0;i<num;i++){
			// Every child node is cast to Element, so a text or whitespace node, or the Complex
			// child of a complex property, throws and the whole call returns an empty vector.
			ret.addElement(((Element) nl.item(i)).getAttribute(NAME_ATTRIBUTE_TAG));
			}
		return ret;
		}
	catch (Exception e){
		return new Vector();
		}
	}
	
/** Gets a vector of sub Property values for property <I>prop</I>.<BR>
  * <I>prop</I> is the name of a first level property.
  */
public Vector getSubPropertyValues(String prop){
	try{
		Element e = findProperty(prop);
		NodeList nl = e.getChildNodes(); // not recursive
		Vector ret = new Vector();
		int num = nl.getLength();
		for (int i=0;i<num;i++){
			ret.addElement(((Element) nl.item(i)).getAttribute(VALUE_ATTRIBUTE_TAG));
			}
		return ret;
		}
	catch (Exception e){
		return new Vector();
		}
	}
	
/** Gets a vector of sub Property values for property <I>path</I>. */
public Vector getSubPropertyValues(String[] path){
	try{
		Element e = findProperty(path);
		NodeList nl = e.getChildNodes(); // not recursive
		Vector ret = new Vector();
		int num = nl.getLength();
		for (int i=0;i<num;i++){
			ret.addElement(((Element) nl.item(i)).getAttribute(VALUE_ATTRIBUTE_TAG));
			}
		return ret;
		}
	catch (Exception e){
		return new Vector();
		}
	}

/** Gets a vector of sub Properties for property <I>path</I>. */
public Vector getSubProperties(String[] path){
	try{
		Element e = findProperty(path);
		NodeList nl = e.getChildNodes(); // not recursive
		Vector ret = new Vector();
		int num = nl.getLength();
		for (int i=0;i<num;i++){
			ret.addElement(((Element) nl.item(i)).getAttribute(NAME_ATTRIBUTE_TAG));
			}
		return ret;
		}
	catch (Exception e){
		return new Vector();
		}
	}

/** Gets the first level properties for this
  * class.
  */
public Vector getFirstLevelProperties(){
	try{
		// An empty path resolves to the root node, so this lists the names of the top-level
		// properties.
		String[] s = {};
		return getSubProperties(s);
		}
	catch (Exception e){
		return new Vector();
		}
	}
/** Determines if a property path is valid or not. */
public boolean isPathValid(String[] path){
	// An empty path is always valid, because it resolves to the root node.
	return (findProperty(path) != null);
	} 
/** Sets property <I>prop</I> to <I>value</I>. */
public void set(String prop, String value){
	// Only the first level is searched; a matching name nested deeper is not found, and a new
	// top-level property is created instead.
	Element e = findProperty(prop);
	if (e == null)
		{
		e = m_document.createElement(PROPERTY_NODE_TAG);
		e.setAttribute(NAME_ATTRIBUTE_TAG,prop);
		propertyRootNode.appendChild(e);
		}
	setValue(e,value);
	}
	
/** Sets property <I>prop</I> to boolean
  * <I>value</I>.
  */
public void set(String prop, boolean value){
	set(prop,String.valueOf(value));
	}

/** Sets property <I>prop</I> to int
  * <I>value</I>.
  */
public void set(String prop, int value){
	set(prop,String.valueOf(value));
	}	

/** Sets the sub property of prop1, prop2 to
  * <I>value</I>.
  */
public void set(String prop1, String prop2, boolean value){
	set(prop1,prop2,String.valueOf(value));
	}	

/** Sets the sub property of prop1, prop2 to
  * <I>value</I>.
  */
public void set(String prop1, String prop2, String value){
	Element e = findProperty(prop1);
	Element ee;
	if (e != null)
		{
		// When prop2 already exists it is updated in place; appendChild then moves it to the end
		// of its parent's children instead of duplicating it.
		ee = findPropertyFrom(prop2, e);
		
		if (ee == null)
			ee = m_document.createElement(PROPERTY_NODE_TAG);
		ee.setAttribute(NAME_ATTRIBUTE_TAG,prop2);
		setValue(ee,value);
		e.appendChild(ee);
		return;
		}
	e = m_document.createElement(PROPERTY_NODE_TAG);
	e.setAttribute(NAME_ATTRIBUTE_TAG,prop1);
	// A newly created parent gets an empty value attribute, so it reads as "" rather than missing.
	setValue(e,"");
	ee = m_document.createElement(PROPERTY_NODE_TAG);
	ee.setAttribute(NAME_ATTRIBUTE_TAG,prop2);
	setValue(ee,value);
	e.appendChild(ee);
	propertyRootNode.appendChild(e);
	return;
	}

/** Sets property <I>path</I> to boolean
  * <I>value</I>.
  */
public void set(String[] path, boolean value){
	set(path,String.valueOf(value));
	}

/** Sets property <I>path</I> to <I>value</I>. */
public void set(String[] path, String value){
	Element r = propertyRootNode;
	Element e = null;
	
	// Missing path levels are created on the way down; only the last element gets the value, and
	// an empty path changes nothing.
	for (int i=0;i<path.length;i++){
		e = findPropertyFrom(path[i], r);
		
		if (e == null){
			e = m_document.createElement(PROPERTY_NODE_TAG);
			e.setAttribute(NAME_ATTRIBUTE_TAG, path[i]);
			r.appendChild(e);
			}
		r = e;
		
		if (i == (path.length-1))
			setValue(e,value);
		}
	}	
	
/** Sets the values of the sub-properties of <I>prop1</I>.<I>prop2</I>
  * to the Strings of the vector, one sub-property each, named by its index.
  * @param prop1 the name of the first level property.
  * @param prop2 the name of the sub-property.
  * @param properties the vector of Strings to set.
  */
public void setSubProperties(String prop1, String prop2, Vector properties){
	// getSubPropertyValues(new String[]{prop1,prop2}) reads them back in order.
	for (int i=0;i<properties.size();i++)
		set(new String[]{prop1,prop2,Integer.toString(i)},(String) properties.elementAt(i));
	}	

/** Removes the property at <I>path</I>.
  * Returns false if it could not be removed.
  */
public boolean removeProperty(String[] path){
	try{
		Element e = findProperty(path);
		// A null path result makes this throw, which is caught and reported as false; an empty
		// path removes the XTProps node itself.
		Element n = (Element) e.getParentNode();
		n.removeChild(e);
	
		}
	catch(Exception e){
		return false;
		}
	return true;
	}

/** Creates a full copy of this object. */
public XMLTree copy(){
	try{
		// clone swallows its own errors and returns null, so a failed copy gives null rather than
		// an exception.
		XMLTreeProps p = (XMLTreeProps) this.clone();
		return p;
		}
	catch (Exception e){
		return null;
		}
	}

public Object clone(){
	try{
		return new XMLTreeProps(this);
		}
	catch (Exception e){
		return null;
		}
	}	

protected Element findProperty(String prop){
		// Siblings are cast to Element without checking, so text nodes between properties make
		// this throw ClassCastException; the caller's catch then applies or, in set, the exception
		// propagates.
		Element root = (Element) propertyRootNode.getFirstChild();
		while (root != null){
			if (root.getAttribute(NAME_ATTRIBUTE_TAG).equals(prop)) 
				return root;
			root = (Element) root.getNextSibling();
			}
		return null;
		}

protected Element findPropertyFrom(String find, Element from){
		// Matching is by name attribute only, so a Complex child, which has no name, matches only
		// an empty search name.
		Element root = (Element) from.getFirstChild();
		while (root != null){
			if (root.getAttribute(NAME_ATTRIBUTE_TAG).equals(find))
				return root;
			root = (Element) root.getNextSibling();
			}
		return null;
		}

/** Finds the property at <I>path</I>; an empty path gives the root node. */
protected Element findProperty(String[] path){
	Element r = propertyRootNode;
	Element e = null;
	
	for (int i=0;i<path.length;i++){
		e = findPropertyFrom(path[i], r);
		if (e == null) return null;
		r = e;
		}
	return r;
	}
		

protected void setValue(Element e, String value){
	// A value containing a newline or tab is stored as text in a Complex child element instead of
	// in an attribute, so those characters survive the XML round trip.
	int x = value.indexOf("\n");
	int y = value.indexOf("\t");
	if ((x==-1) && (y==-1)){
		// Switching back to a simple value drops the Complex child, which setValue always places
		// first.
		if (e.getAttribute(COMPLEX_ATTRIBUTE_TAG).equals("true")){
			Node n;
			n = e.getFirstChild();
			e.removeAttribute(COMPLEX_ATTRIBUTE_TAG);
			e.removeChild(n);
			}
		e.setAttribute(VALUE_ATTRIBUTE_TAG,value);
		}
	else // complex value, contains \n or \t
		{
		if (!e.getAttribute(COMPLEX_ATTRIBUTE_TAG).equals("true")){
			e.setAttribute(COMPLEX_ATTRIBUTE_TAG,"true");
			Element c = m_document.createElement(COMPLEX_NODE_TAG);
			Text t = m_document.createTextNode(value);
			c.appendChild(t);
			// The Complex node must be the first child, because getValue and the update branch
			// below read getFirstChild.
			if (e.hasChildNodes())
				e.insertBefore(c,e.getFirstChild());
			else
				e.appendChild(c);
			}
		else{
			Element c = (Element) e.getFirstChild();
			Text t = (Text) c.getFirstChild();
			t.setNodeValue(value);
			}
		// The value attribute is removed so a complex property keeps only one source of its value.
		if (e.hasAttribute(VALUE_ATTRIBUTE_TAG))
			e.removeAttribute(VALUE_ATTRIBUTE_TAG);
		}
	}
protected String getValue(Element e){
	if (e.getAttribute(COMPLEX_ATTRIBUTE_TAG).equals("true")){
		// This relies on the Complex node being the first child and on it holding exactly one Text
		// node.
		Element c = (Element) e.getFirstChild();
		Text t = (Text) c.getFirstChild();
		return t.getNodeValue();
		}
	else 
		return e.getAttribute(VALUE_ATTRIBUTE_TAG);
	}
public static void test(){
	
	}
}
