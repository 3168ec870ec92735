package com.dorvilix.miner;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XTProps
extends XMLTreeProps
implements Serializable {

    private Props m_xtProps     = null; // gets reinitialized in constructor
    private int m_numProps      = 0;

    /**************************************************************************
     ***                          Constructors
     **************************************************************************/

    public XTProps() throws Exception {
        m_xtProps = new Props();
    }

    public XTProps( XTProps props )
        throws Exception {

        // The Props tree is deep-copied, so edits to the copy do not reach the source.
        m_xtProps = props.m_xtProps.copy();
        m_numProps = props.m_numProps;
    }

    public XTProps( XMLTree tree ) throws Exception {

        if ( tree instanceof XTProps ) {
            init( (XTProps) tree );
        }
        else {
            init( tree );
        }
    }

    public XTProps( Element el ) throws Exception {
        init( new XMLTree( el ) );
    }


    /**
     * The tree is serialized and parsed into a fresh instance, and its fields are then taken over,
     * so this object only changes after parsing has finished.
     */
    private void init( XMLTree tree ) throws Exception {

        XTProps xtProps = new XTProps();

        // getting the XML tree as a string reader.
        StringReader strRead = new StringReader(tree.writeToString());

        // getting the input source from the string reader.
        InputSource insFile = new InputSource( strRead );

        // creating a custom SAX handler for the property list.
        PropsSaxHandler customHandler = new PropsSaxHandler( xtProps );

        // creating the parser factory.
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        SAXParser SAXParser               = saxParserFactory.newSAXParser();

        // parsing the string.
        SAXParser.parse( insFile, customHandler );

        m_numProps  = xtProps.m_numProps;
        m_xtProps   = xtProps.m_xtProps;
    }

    private void init( XTProps props ) throws Exception {

        m_xtProps = props.m_xtProps.copy();
        m_numProps = props.m_numProps;
    }

    private static String getTempFile() {
        try {
            // If creating the temp file fails, a fixed relative file name is returned instead.
            File xmlFile = File.createTempFile("conversion", "tmp");
            String path = xmlFile.getAbsolutePath();
            xmlFile.delete();
            return path;
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace();
            return "conversion___0000.tmp";
        }
    }

    /**************************************************************************
     ***                       Save to String & File
     **************************************************************************/

    /**
    * Write this XTProps to a String.  String encoding will be UTF-8.
    */
    @Override
    public String writeToString() {
        try {
            // The XML is encoded to UTF-8 bytes and decoded again, so the result equals the
            // written text; any IOException yields an empty string.
            ByteArrayOutputStream outs  = new ByteArrayOutputStream();
            Writer                writer  = new OutputStreamWriter(outs, "UTF-8");

            outputXML( writer );
            return outs.toString("UTF-8");
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace();
            return "";
        }
    }

    void outputXML( final Writer writer ) throws IOException {
        outputXML( writer, true, "");
    }
    /**
     * With full false only the property element is written, at the given indent, with no XML
     * declaration or root node; with full true the whole document is written with the property
     * element one tab deeper.
     */
    void outputXML( final Writer writer, final boolean full, final String indent )
        throws IOException {

        //output the xml... start at the root node... 1 level of indent
        if( full ) {
            writer.write( indent+"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n" );
            writer.write( indent+"<"+XMLTree.IMML_NODE_TAG+" "+XMLTree.IMML_VERSION_ATTRIBUTE_TAG+"=\""+XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG+
                          "\">\n" );
            // An empty top-level key list is written as a self-closing property element.
            if(m_xtProps.m_keysVec.size() == 0) {
                writer.write( indent+"\t"+
                              "<"+XT_PROPERTY_NODE_TAG+" />\n" );
            }
            else {
                writer.write( indent+"\t"+
                              "<"+XT_PROPERTY_NODE_TAG+">\n" );
                m_xtProps.write(writer, indent+"\t\t");
                writer.write( indent+"\t"+
                              "</"+XT_PROPERTY_NODE_TAG+">\n" );
            }
            writer.write( indent+
                          "</"+XMLTree.IMML_NODE_TAG+">\n" );
        }
        else {
            if (m_xtProps.m_keysVec.size() == 0) {
                writer.write( indent+
                              "<"+XT_PROPERTY_NODE_TAG+" />\n" );
            }
            else {
                writer.write( indent+
                              "<"+XT_PROPERTY_NODE_TAG+">\n" );
              m_xtProps.write(writer, indent+"\t");
              writer.write( indent+
                            "</"+XT_PROPERTY_NODE_TAG+">\n" );
            }
        }
        writer.flush();
    }

    @Override
    public OutputStream getHtmlOutputStream( String xslFilename, String title) {

        OutputStream htmlByteStream = new ByteArrayOutputStream();
        try {
            StringReader strRead     = new StringReader(writeToString());

            // getting the input source from the string reader.
            InputSource insXmlFile   = new InputSource( strRead );

            SAXSource xmlSource      = new SAXSource(insXmlFile);
            StreamResult htmlResult  = new StreamResult( htmlByteStream );

            Transformer xslTransformer = null;
            // The transformer cache and factory are created on first use only; later calls reuse a
            // compiled transformer per XSL file name.
            if ( xslTransformerMap == null ) {
                xslTransformerMap = new HashMap();
                transformerFactory = TransformerFactory.newInstance();
            }
            else {
                xslTransformer = (Transformer)xslTransformerMap.get(xslFilename);
            }
            if ( xslTransformer == null ){
                StreamSource xslStream = new StreamSource(xslFilename);
                xslTransformer = transformerFactory.newTransformer(xslStream);
                xslTransformerMap.put(xslFilename,xslTransformer);
            }
            xslTransformer.transform(xmlSource,htmlResult);
        }
        catch (Exception e) {
            e.printStackTrace();
            // On any failure the caller receives null rather than a partly written stream.
            htmlByteStream = null;
        }
        return htmlByteStream;
    }

    /**************************************************************************
     ***                         Read from File
     **************************************************************************/

    /**
     * Creates a new instance of XTProps from reading the input file.
     * @param filename The name of the file to read the XTProps information from
     */
    public static XTProps readXTPropsFromFile( String filename ) {
        try {
            // A missing file returns null silently; any other failure is printed and also returns
            // null.
            FileInputStream ins = new FileInputStream( filename );
            return readXTPropsFromFile( (InputStream) ins );
        }
        catch (FileNotFoundException f) {
            // not a problem
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static XTProps readXTPropsFromFile( InputStream ins ) {

        try {
            XTProps xtProps = new XTProps();

            // creating a custom SAX handler for the property list.
            PropsSaxHandler customHandler = new PropsSaxHandler( xtProps );

            // creating the factory and parser; external entities and DTDs are not loaded.
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // External general and parameter entities and external DTDs are switched off for this
            // parser.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser SAXParser               = saxParserFactory.newSAXParser();

            // parsing the file.
            SAXParser.parse( ins, customHandler );
            // The stream is closed only after a successful parse; on an exception it stays open.
            ins.close();

            return xtProps;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void   saveToFile( String filename ) {
        try {
            FileOutputStream outs  = new FileOutputStream( filename );
            saveToFile( outs );
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void   saveToFile( OutputStream outs ) {
        try {
            OutputStreamWriter writer  = new OutputStreamWriter(outs, "UTF-8");
            outputXML( writer );
            // Closing the writer also closes the caller's stream.
            writer.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Small property sets are converted directly; larger ones are written to
     * a temporary file and read back.
     */
    private XMLTreeProps getXMLTreeProps() {
        XMLTreeProps ret = null;
        try {
            // Below 100 counted properties the tree is built in memory; at 100 or more the XML is
            // saved to a temporary file and parsed back by XMLTree.
            if ( m_numProps < 100 )
                ret = convertToXMLTreeProps();
            else {
                // getTempFile deletes the file it creates and returns only the path, so saveToFile
                // can open it fresh.
                String tempFilename = getTempFile();
                File xmlFile = new File(tempFilename);
                saveToFile(tempFilename);
                ret = new XMLTreeProps( XMLTree.readFromFile( tempFilename ) );
                xmlFile.delete();
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public Element getXML() {
        // getXMLTreeProps returns null if conversion throws, which then surfaces here as a
        // NullPointerException.
        return getXMLTreeProps().propertyRootNode;
    }

    /**
      * Returns the Document for this XMLTreeProps.
      */
    @Override
    public Document getDocument() {
        return getXMLTreeProps().getDocument();
    }

    private XMLTreeProps convertToXMLTreeProps() {
        try {
            XMLTreeProps converted = new XMLTreeProps();
            m_xtProps.convertToXMLTreeProps( converted );
            return converted;
        }
        catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**************************************************************************
     ***                         Set / Remove
     **************************************************************************/

    /**
     * Sets the specified top level property.
     * Call:    xtProps.set( "property1", "value" );
     */
    @Override
    public void set( String prop, String value ) {

        if ( !m_xtProps.setValue(prop, value) )
            m_numProps++;
    }

    /**
     * This method sets the PROPERTY with name prop and value value
     * @param  prop  The name of the property
     * @param  value The value of the property
     */
    @Override
    public void set( String prop, boolean value ) {
        set( prop, String.valueOf( value ) );
    }

    /**
     * This method sets the PROPERTY with name prop and value value
     * @param  prop  The name of the property
     * @param  value The value of the property
     */
    @Override
    public void set( String prop, int value ) {
        set( prop, String.valueOf( value ) );
    }

    public void set( String prop, double value ) {
        set( prop, String.valueOf( value ) );
    }

    /**
     * This method sets the property with name key below the parent
     * property, creating the parent if needed.
     * Call:    xtProps.set( "parentName", "childName", "value" );
     * @param  parentName The name of the parent property
     * @param  key        The name of the property
     * @param  value      The value of the property
     */
    @Override
    public void set( String parentName, String key, String value ) {

        Props xtProp = m_xtProps.getChild( parentName );
        if ( xtProp == null ) {
            xtProp = m_xtProps.setChild( parentName );
        }
        if ( !xtProp.setValue(key, value) )
            m_numProps++;
    }

    @Override
    public void set( String parentName, String key, boolean value ) {
        set( parentName, key, String.valueOf( value ) );
    }

    /**
     * Sets the property at the given path, creating missing parent
     * properties on the way.
     * Call:    xtProps.set( new String[]{ "someNode", "property2" }, "value" );
     */
    @Override
    public void set( String[] path, String value ) {

        // Missing intermediate nodes are created along the path, so setting a deep path never
        // fails because a parent is absent; a path of length zero makes lastKey -1 and the final
        // index throws.
        Props xtProp = m_xtProps;
        int length = path.length;
        int lastKey = length - 1;
        for ( int i=0; i<lastKey; i++ ) {
            Props temp = xtProp;
            xtProp = xtProp.getChild( path[i] );
            if ( xtProp == null ) {
                xtProp = temp.setChild( path[i] );
            }
        }
        if ( !xtProp.setValue(path[lastKey], value) )
            m_numProps++;
    }
    @Override
    public void set( String[] path, boolean value ) {
        set( path, String.valueOf( value ) );
    }

    /**
     * Removes a name-value pair from the properties.
     */
    @Override
    public boolean removeProperty( String[] path ) {
        Props xtProp = m_xtProps;
        int length = path.length;
        int lastKey = length - 1;
        // Any missing intermediate node means nothing is removed and the count stays the same.
        for ( int i=0; i<lastKey; i++ ) {
            xtProp = xtProp.getChild( path[i] );
            if ( xtProp == null )
                return false;
        }
        boolean ret = xtProp.remove(path[lastKey]);
        if ( ret )
            m_numProps--;
        return ret;
    }

    /**************************************************************************
     ***                              Get
     **************************************************************************/

    /**
     * This method gets the Integer value of the top level property prop.
     * If there is no such property, then the default value is returned.
     * Call:    xtProps.getInt( "property3", 0 );
     * @param  prop The name of the property to get
     * @param  defaultValue The value to return if the property is missing,
     *                      empty, or not a number
     */
    @Override
    public int getInt( String prop, int defaultValue ) {

        try {
            String str = m_xtProps.getValue( prop );
            if ( str != null && str.length() > 0 )
                return Integer.parseInt( str );
            return defaultValue;
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the Integer value of the property at path.
     * If there is no such property, then the default value is returned.
     * @param  path The name path of the property to get
     * @param  defaultValue The value to return if the property is missing,
     *                      empty, or not a number
     */
    @Override
    public int getInt( String[] path, int defaultValue ) {

        try {
            String str = getValue(path);
            if ( str != null && str.length() > 0 )
                return Integer.parseInt(str);
            return defaultValue;
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the Long value of the top level property prop.
     * If there is no such property, then the default value is returned.
     * Call:    xtProps.getLong( "property4", 0 );
     * @param  prop The name of the property to get
     * @param  defaultValue The value to return if the property is missing,
     *                      empty, or not a number
     */
    public long getLong( String prop, long defaultValue ) {

        try {
            String str = m_xtProps.getValue( prop );
            if ( str != null && str.length() > 0 )
                return Long.parseLong( str );
            return defaultValue;
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the Long value of the property at path.
     * If there is no such property, then the default value is returned.
     * @param  path The name path of the property to get
     * @param  defaultValue The value to return if the property is missing,
     *                      empty, or not a number
     */
    public long getLong( String[] path, long defaultValue ) {
        try {
            String str = getValue(path);
            if ( str != null && str.length() > 0 )
                return Long.parseLong(str);
            return defaultValue;
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the Double value of the top level property prop.
     * If there is no such property, then the default value is returned.
     * Call:    xtProps.getDouble( "property4", 0 );
     * @param  prop The name of the property to get
     * @param  defaultValue The value to return if the property is missing,
     *                      empty, or not a number
     */
    @Override
    public double getDouble( String prop, double defaultValue ) {

        try {
            String str = getValue(prop);
            if ( str != null && str.length() > 0 )
                return Double.parseDouble(str);
            return defaultValue;
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the Double value of the property at path.
     * If there is no such property, then the default value is returned.
     * @param  path The name path of the property to get
     * @param  defaultValue The value to return if the property is missing,
     *                      empty, or not a number
     */
    @Override
    public double getDouble( String[] path, double defaultValue ) {
        try {
            String str = getValue(path);
            if ( str != null && str.length() > 0 )
                return Double.parseDouble(str);
            return defaultValue;
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
    /**
     * This method gets the boolean value of the top level property prop.
     * If there is no such property, then false is returned.
     * Call:    xtProps.getBoolean( "property5" );
     * @param  prop The name of the property to get
     */
    @Override
    public boolean getBoolean( String prop ) {
        return getBoolean( prop, false );
    }

    /**
     * This method gets the boolean value of the top level property prop.
     * If there is no such property, then the default value is returned.
     * Call:    xtProps.getBoolean( "property6", false );
     * @param  prop The name of the property to get
     * @param  defaultValue The value to return if the property is missing
     */
    @Override
    public boolean getBoolean( String prop, boolean defaultValue ) {
        try {
            String str = m_xtProps.getValue( prop );
            if ( str == null )
               return defaultValue;
            // Only a case-insensitive "true" gives true; any other stored text, including an empty
            // string, is false rather than the default.
            boolean ret = str.compareToIgnoreCase("true") == 0;
            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the boolean value of the property at path.
     * If there is no such property, then the default value is returned.
     * @param  path The name path of the property to get
     * @param  defaultValue The value to return if the property is missing
     */
    @Override
    public boolean getBoolean( String path[], boolean defaultValue ) {
        try {
            // A missing path returns the default as text, so "true"/"false" round-trips to the
            // default; any stored value other than "true" in any case reads as false.
            String str = getValue(path, Boolean.toString(defaultValue));
            if ( str == null )
               return defaultValue;
            boolean ret = str.compareToIgnoreCase("true") == 0;
            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the String value of the top level property prop,
     * or an empty string if there is no such property.
     * Call:    xtProps.getValue( "property5" );
     * @param  prop The name of the property to get
     */
    @Override
    public String getValue( String prop ) {
        return getValue(prop, "");
    }

    /**
     * This method gets the String value of the top level property prop.
     * If there is no such property, then the default value is returned.
     * Call:    xtProps.getValue( "property6", "" );
     * @param  prop The name of the property to get
     * @param  defaultValue The value to return if the property is missing
     */
    @Override
    public String getValue( String prop, String defaultValue ) {
        try {
            String ret = m_xtProps.getValue( prop );
            if ( ret == null )
                return defaultValue;
            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the String value of the property at path,
     * or an empty string if there is no such property.
     * @param  path The String array path to the property to get
     */
    @Override
    public String getValue( String[] path ) {
        return getValue(path, "");
    }

    /**
     * This method gets the String value of the property at path.
     * If there is no such property, then the default value is returned.
     * @param  path The String array path to the property to get
     * @param  defaultValue The value to return if the property is missing
     */
    @Override
    public String getValue( String[] path, String defaultValue ) {
        try {
            Props xtProp = m_xtProps;
            int length = path.length;
            int lastKey = length - 1;
            // A missing intermediate node stops the walk and makes the lookup return the default;
            // the last element names a value, not a child.
            for ( int i=0; i<lastKey; i++ ) {
                xtProp = xtProp.getChild( path[i] );
                if ( xtProp == null )
                    break;
            }
            String ret = xtProp == null ? null :
                        xtProp.getValue( path[lastKey] );
            return ( ret != null ? ret : defaultValue );
        }
        catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * This method gets the first level property names.
     */
    @Override
    public Vector getFirstLevelProperties() {
        String path[]=new String[0];
        return getSubProperties(path);
    }

    /**
     * This method gets the property names directly below prop.
     */
    @Override
    public Vector getSubProperties(String prop ) {
        return getSubProperties(new String[]{prop});
    }

    /**
     * This method gets the property names directly below path.
     */
    @Override
    public Vector getSubProperties(String path[]) {
        try {
            Props xtProp = m_xtProps;
            int length = path.length;
            // Unlike getValue, every element of the path names a child, so an empty path lists the
            // top level.
            int lastKey = length;
            for ( int i=0; i<lastKey; i++ ) {
                xtProp = xtProp.getChild( path[i] );
                if ( xtProp == null )
                    break;
            }
            if ( xtProp != null ) {
                // A clone of the key vector is returned so callers cannot reorder the stored keys;
                // a missing node gives an empty Vector.
                return (Vector)xtProp.m_keysVec.clone();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Vector();
    }

    /**
     * This method gets the property values directly below prop.
     */
    @Override
    public Vector getSubPropertyValues(String prop) {
        return getSubPropertyValues(new String[]{prop});
    }

    /**
     * This method gets the property values directly below path.
     */
    @Override
    public Vector getSubPropertyValues(String path[]) {
        try {
            Props xtProp = m_xtProps;
            int length = path.length;
            int lastKey = length;
            for ( int i=0; i<lastKey; i++ ) {
                xtProp = xtProp.getChild( path[i] );
                if ( xtProp == null )
                    break;
            }
            if ( xtProp != null ) {
                return (Vector)xtProp.m_valueVec.clone();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Vector();
    }
    /*
     * Returns true or false depending on whether there is a valid
     * path to the field property.
     */
    @Override
    public boolean isPathValid( String path[] ) {
        // An empty path is valid; every element must name a child container, not just a value.
        Props xtProp = m_xtProps;
        for ( int i=0; i<path.length; i++ ) {
            xtProp = xtProp.getChild( path[i] );
            if ( xtProp == null )
                return false;
        }
        return true;
    }

    /**************************************************************************
     ***                            Helper
     **************************************************************************/

    @Override
    public XMLTree copy() {
        try {
            return new XTProps( this );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * clone() is an alias for copy()
     */
    @Override
    public Object clone() {
        try {
            return copy();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Equals is false if obj is null or not an XTProps with equal properties.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the property tree is compared; m_numProps is ignored.
        if (obj==null || !(obj instanceof XTProps))
            return false;
        else
            return equals( (XTProps) obj);
    }

    /**
     * Equals is false if props is null or its properties differ.
     */
    public boolean equals(XTProps props) {
        return (props!=null && m_xtProps.equals(props.m_xtProps));
    }

    /**
     * Writes the same two objects in the same order that forcedReadObject reads.
     */
    void forcedWriteObject(ObjectOutputStream out) throws IOException {
        out.writeObject(m_xtProps);
        out.writeObject(new Integer(m_numProps));
    }
    static void forcedReadObject(ObjectInputStream in, XTProps ret) throws Exception {
        // A null target leaves both objects unread in the stream.
        if (ret != null){
            ret.m_xtProps = (Props) in.readObject();
            ret.m_numProps = ((Integer)in.readObject()).intValue();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(m_xtProps);
        out.writeObject(new Integer(m_numProps));
    }
    private void readObject(ObjectInputStream in) throws Exception {
        m_xtProps = (Props) in.readObject();
        m_numProps = ((Integer)in.readObject()).intValue();
    }

    /**
     * This function parameterizes a XTProps.
     *
     * @param paramNames names of the parameters
     * @param paramValues values of the parameters
     */
    void paramaterize( Vector paramNames, Vector paramValues ) {

        // paramNames and paramValues are paired by index; a shorter paramValues throws when the
        // index passes its end.
        for ( int i=0; i<paramNames.size(); i++ ) {
            String paramName = ((String)paramNames.get(i)).trim();
            String paramValue = ((String)paramValues.get(i)).trim();

            // Names are wrapped in XTNetwork.PARAMETER_DELIMITER on both sides if missing, so "x"
            // and the wrapped form match the same placeholders.
            if ( !paramName.startsWith(XTNetwork.PARAMETER_DELIMITER) )
                paramName = XTNetwork.PARAMETER_DELIMITER+paramName;
            if ( !paramName.endsWith(XTNetwork.PARAMETER_DELIMITER) )
                paramName = paramName+XTNetwork.PARAMETER_DELIMITER;

            m_xtProps.paramaterize(paramName,paramValue);
        }
    }

    private static void testXTProps() {}

    /**
     * Inner class Props used to contain the names/values of the new XTProps.
     * A Props object is created for each nesting level.  It contains all of the
     * names and values that are on the same level within the XML tag.
     * The names and values are kept in Vectors because order is important.
     * Also, a HashMap keyed with a String name is kept which contains the values
     * for the name as well as the child Props.
     */
    private static class Props implements Serializable {

        private HashMap m_children = null;
        private HashMap m_values = null;
        private Vector  m_valueVec = null;
        private Vector  m_keysVec  = null;

        private class Value implements Serializable {

            public String   value       = null;
            public int      position    = -1;

            public Value( String val, int pos ) {
                value = val;
                position = pos;
            }
            @Override
            public String toString() {
                return new String("["+value+", "+position+"]");
            }
            @Override
            public boolean equals(Object obj) {
                // Two Values are equal only if both the text and the position match.
                return (obj instanceof Value) && position == ((Value)obj).position &&
                    XTMetaData.nullCognizantCompare(value,((Value)obj).value);
            }
            private void writeObject(ObjectOutputStream out) throws IOException {
                out.writeObject(value);
                out.writeObject(new Integer(position));
            }
            private void readObject(ObjectInputStream in) throws Exception {
                Object obj = in.readObject();
                if (obj != null)
                    value = (String) obj;
                position = ((Integer)in.readObject()).intValue();
            }
        }

        public Props() {
            this( true );
        }

        /**
         * Returns true only when an existing key was overwritten, so callers count a new property
         * only on false; a key's position never changes on update, which keeps m_valueVec,
         * m_keysVec and each Value.position aligned.
         */
        public boolean setValue( String key, String value ) {
            Object obj = m_values.get( key );
            if ( obj == null ) {
                m_valueVec.add(value);
                m_keysVec.add(key);
                // The new entry's position is its index in both vectors, e.g. the third key added
                // gets position 2.
                Value val = new Value(value,m_keysVec.size()-1);
                m_values.put(key,val);
                return false;
            }
            else {
                try {
                    int pos = ((Value)obj).position;
                    m_valueVec.set(pos,value);
                    ((Value)obj).value = value;
                    return true;
                }
                catch ( Exception e ) {
                    return false;
                }
            }
        }

        /**
         * Creating a child for a key that has no value yet adds a placeholder entry with a null
         * value, so the key keeps its place in the ordered vectors and is written as a PROPERTY
         * element with no VALUE attribute.
         */
        public Props setChild( String key ) {
            if ( m_children == null ) {
                m_children = new HashMap();
            }
            Props props = (Props)m_children.get(key);
            if ( props == null ) {
                props = new Props();
                m_children.put( key, props );
                Object val = m_values.get( key );
                if ( val == null ) {
                    m_valueVec.add(null);
                    m_keysVec.add(key);
                    Value newVal = new Value(null,m_keysVec.size()-1);
                    m_values.put(key,newVal);
                }
            }
            return props;
        }

        public String getValue( String key ) {
          String ret = null;
          try {
            Value v = (Value) m_values.get( key );
            if ( v != null )
               ret = v.value;
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          return ret;
        }

        public Props getChild( String key ) {
            Props ret = null;
            if ( m_children != null ) {
                try {
                    ret = (Props)m_children.get(key);
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        public boolean remove( String key ) {
            try {
                Object val = m_values.get( key );
                if ( val == null )
                    return false;
                // Every key at or after the removed slot moves down one place, so their stored
                // positions are decremented before the vectors shrink; the removed key's own Value
                // is decremented too, but it is dropped from the map on the next line.
                int pos = ((Value)val).position;
                // Looking up each shifted key's Value relies on every key in m_keysVec having an
                // entry in m_values.
                for ( int i=pos; i<m_keysVec.size(); i++ )
                    ((Value)m_values.get(m_keysVec.get(i))).position--;
                m_values.remove(key);
                m_keysVec.remove(pos);
                m_valueVec.remove(pos);
                if ( m_children != null && m_children.get(key) != null ) {
                    m_children.remove(key);
                }
                return true;
            }
            catch ( Exception e ) {
                return false;
            }
        }

        public Vector getValues() {
            return (Vector)m_valueVec.clone();
        }
        public Vector getNames() {
            return (Vector)m_keysVec.clone();
        }

        /**
         * Every occurrence of the placeholder in every value is replaced, in this level and in all
         * child levels; the vector entry and the Value are updated together to stay in step.
         */
        public void paramaterize( String paramName, String paramValue ) {
            for ( int index=0; index<m_valueVec.size(); index++ ) {

                String valueVecValue = (String)m_valueVec.get(index);

                if ( valueVecValue != null && valueVecValue.indexOf(paramName) > -1 ) {
                    String newValue = valueVecValue.replace(paramName,paramValue);

                    m_valueVec.set(index,newValue);

                    Value value = (Value) m_values.get( m_keysVec.get(index) );
                    value.value = newValue;
                }
            }

            if (m_children != null) { // do children now
                Iterator iter = m_children.values().iterator();
                while (iter.hasNext()) {
                    Props props = (Props) iter.next();
                    props.paramaterize(paramName,paramValue);
                }
            }
        }

        public void convertToXMLTreeProps( XMLTreeProps xtProps ) {
            convertToXMLTreeProps(xtProps, new String[0] );
        }

        private void convertToXMLTreeProps( XMLTreeProps xtProps, String path[] ) {
            int pathLength = path.length + 1;
            // The same array is reused for every key at this level, with only the last slot
            // overwritten; nested calls copy the prefix into their own array.
            String newPath[] = new String[ pathLength ];
            if ( path.length > 0)
                System.arraycopy( path, 0, newPath, 0, path.length );
            for ( int i=0; i<m_keysVec.size(); i++ ) {
                String key = (String)m_keysVec.get(i);
                newPath[path.length] = key;
                Value val = (Value)m_values.get(key);
                // Placeholder entries created only to hold children have a null value and are
                // skipped here; their children are still converted under the extended path.
                if ( val.value != null )
                    xtProps.set( newPath, val.value );
                if ( m_children != null ) {
                    Object obj = m_children.get(key);
                    if ( obj != null )
                        ((Props)obj).convertToXMLTreeProps(xtProps,newPath);
                }
            }
        }

        public void write(Writer writer, String indent) throws IOException {

            for ( int i=0; i<m_keysVec.size(); i++ ) {
                String name = (String) m_keysVec.get(i);
                Value val = (Value) m_values.get( name );
                Object obj = m_children == null ? null : m_children.get(name);
                Props child = obj != null ? (Props) obj : null;
                boolean complex = false;
                writer.write(indent+"<"+PROPERTY_NODE_TAG+" "+
                             NAME_ATTRIBUTE_TAG+"=\""+
                             convertToXML( name, true )+"\"");
                // A value with a newline or tab cannot round-trip through an attribute, so it is
                // written as element text inside a COMPLEX child and the PROPERTY tag is left
                // open.
                if ( val != null && val.value != null ) {
                    int newLineIndex = val.value.indexOf("\n");
                    int tabIndex = val.value.indexOf("\t");
                    if ( newLineIndex == -1 && tabIndex == -1 ) {
                        writer.write(" "+VALUE_ATTRIBUTE_TAG +"=\""+
                              convertToXML(val.value,true)+"\"");
                    }
                    else {
                        // values with newlines or tabs go into a COMPLEX child element
                        writer.write(" "+COMPLEX_ATTRIBUTE_TAG+"=\"true\">\n");
                        writer.write(indent+"\t<"+
                                     COMPLEX_NODE_TAG+">");
                        writer.write(convertToXML( val.value,false));
                        writer.write("</"+
                                          COMPLEX_NODE_TAG+">\n");
                        complex = true;
                    }
                }
                // The closing form depends on content: children need an open tag and nested
                // writes, a complex value already closed the start tag, and a plain entry
                // self-closes.
                if ( child != null ) {
                    writer.write(">\n");
                    child.write(writer,indent+"\t");
                    writer.write(indent+"</"+PROPERTY_NODE_TAG+">\n");
                }
                else if ( complex ) {
                    writer.write(indent+"</"+PROPERTY_NODE_TAG+">\n");
                }
                else {
                    writer.write(" />\n");
                }
            }
        }

        /**
         * With attribute false, quotes and apostrophes are kept as-is because element text does
         * not need them escaped; '<', '>' and '&' are always escaped.
         */
        private String convertToXML( String s, boolean attribute ) {
            StringBuffer sb = new StringBuffer ();
            for (int i=0; i<s.length(); i++) {
                switch (s.charAt(i)) {
                    case '"':
                        if (attribute)
                            sb.append ("&quot;");
                        else
                            sb.append (s.charAt(i));
                        break;
                    case '<':
                        sb.append ("&lt;");
                        break;
                    case '>':
                        sb.append ("&gt;");
                        break;
                    case '&':
                        sb.append ("&amp;");
                        break;
                    case '\'':
                        if (attribute)
                            sb.append ("&apos;");
                        else
                            sb.append (s.charAt(i));
                        break;
                    default:
                      sb.append (s.charAt(i));
                }
            }
            return sb.toString();
        }

        /**
         * The vectors are cloned shallowly, but the strings they hold are immutable; the Value map
         * and child Props are copied deeply, so updating a value in the copy leaves the original
         * unchanged.
         */
        public Props copy() {
            Props newProps = new Props(false);

            newProps.m_valueVec = (Vector)m_valueVec.clone();
            newProps.m_keysVec  = (Vector)m_keysVec.clone();

            if ( m_children != null )
                newProps.m_children = copyChildHashMap( m_children, true );

            newProps.m_values =  copyValueHashMap( m_values, true );

            return newProps;
        }

        private HashMap copyChildHashMap( HashMap orig, boolean deep ) {

            if ( !deep )
                return new HashMap( orig );

            HashMap copy = new HashMap();

            Set keys = orig.keySet();
            Iterator iterate = keys.iterator();
            while ( iterate.hasNext() ) {
                String key = (String) iterate.next();
                Props props = (Props)orig.get(key);
                copy.put( key, props.copy() );
            }
            return copy;
        }

        private HashMap copyValueHashMap( HashMap orig, boolean deep ) {

            if ( !deep )
                return new HashMap( orig );

            HashMap copy = new HashMap();

            Set keys = orig.keySet();
            Iterator iterate = keys.iterator();
            while ( iterate.hasNext() ) {
                String  key = (String) iterate.next();
                Value  val = (Value)orig.get(key);
                Value  vCopy = new Value(val.value, val.position);
                copy.put( key, vCopy );
                vCopy = null;
            }
            return copy;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Props) {
                return this.equals( (Props) obj);
            } else
                return false;
        }

        /**
         * This functions compares to Props objects and returns true or false
         * if they are equal or not.  Null values are acceptable.
         */
        public boolean equals(Props props) {
            // Comparison covers order and value vectors, the child map, and the Value map, where
            // Value equality also requires the same position.
            if (props == this) {
                return true;
            }
            else if (XTMetaData.nullCognizantCompare(props.m_keysVec, this.m_keysVec) &&
                     XTMetaData.nullCognizantCompare(props.m_valueVec, this.m_valueVec) &&
                     XTMetaData.nullCognizantCompare(props.m_children, this.m_children) &&
                     XTMetaData.nullCognizantCompare(props.m_values, this.m_values) ) {
                return true;
            }
            else
                return false;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(m_keysVec);
            out.writeObject(m_valueVec);
            out.writeObject(m_children);
            out.writeObject(m_values);
        }
        /**
         * A null field in the stream leaves the field as it is.
         */
        private void readObject(ObjectInputStream in) throws Exception {
            Object obj = in.readObject();
            if (obj != null)
                m_keysVec = (Vector) obj;
            obj = in.readObject();
            if (obj != null)
                m_valueVec = (Vector) obj;
            obj = in.readObject();
            if (obj != null)
                m_children = (HashMap) obj;
            obj = in.readObject();
            if (obj != null)
                m_values = (HashMap) obj;
        }

        /**
         * The no-argument path allocates empty containers; copy passes false because it assigns
         * every container itself right after.
         */
        private Props( boolean init ) {
            if ( init ) {
                m_children = null;
                m_values = new HashMap();
                m_valueVec = new Vector();
                m_keysVec = new Vector();
            }
        }
    }

    /**
     * SAX handler that fills an XTProps from nested PROPERTY elements.
     * Values containing newlines or tabs are read from COMPLEX child elements.
     */
    static class PropsSaxHandler extends DefaultHandler {

        private XTProps         m_props         = null;
        private Props           m_workingProps  = null;
        private Stack           m_stack = new Stack();
        private Stack           m_names = new Stack();
        private boolean         m_gettingComplex  = false;
        private StringBuffer    m_complexString   = null;

        public PropsSaxHandler( XTProps props ) {
            m_props = props;
        }

        @Override
        public void startElement (String uri, String localName, String qName,
                                  Attributes attributes) {

            // A PROPERTY element adds its name/value pair below the enclosing
            // PROPERTY (or at the top level) and becomes the parent for
            // nested elements.
            if (qName.equals(PROPERTY_NODE_TAG)) {

                String name = attributes.getValue(NAME_ATTRIBUTE_TAG);
                String value = attributes.getValue(VALUE_ATTRIBUTE_TAG);

                if ( m_stack.isEmpty() ) {
                    m_workingProps = m_props.m_xtProps;
                }
                else {
                    // The parent Props is the one holding the enclosing PROPERTY's name; the child
                    // container is taken or created under that name, so nesting depth in the XML
                    // follows the stacks.
                    m_workingProps = (Props)m_stack.lastElement();
                    m_workingProps = m_workingProps.setChild( (String) m_names.lastElement() );
                }
                m_workingProps.setValue(name,value);
                // The count goes up for every PROPERTY element, including a repeated name that
                // only overwrites a value, so m_numProps can exceed the number of distinct keys.
                ++m_props.m_numProps;
                m_stack.push(m_workingProps);
                m_names.push(name);
            }
            else if ( qName.equals(COMPLEX_NODE_TAG) ) {
                m_gettingComplex = true;
            }
        }

        @Override
        public void characters (char[] ch, int start, int length) {
            // SAX may deliver one text node in several calls, so the pieces are appended until the
            // COMPLEX element ends.
            if ( m_gettingComplex ) {
                if ( m_complexString == null )
                    m_complexString = new StringBuffer();
                m_complexString.append(ch,start,length);
            }
        }

        @Override
        public void endElement (String uri, String localName,
                                String qName) {

            if (qName.equals(PROPERTY_NODE_TAG)) {
                m_names.pop();
                m_stack.pop();
            }
            else if ( qName.equals(COMPLEX_NODE_TAG) ) {
                if ( m_gettingComplex ) {
                    m_gettingComplex = false;
                    // The complex value belongs to the innermost open PROPERTY, whose name and
                    // container are the tops of the two stacks; it replaces any VALUE attribute
                    // read at start time.
                    m_workingProps = (Props)m_stack.lastElement();
                    String name = (String)m_names.lastElement();
                    String value = m_complexString.toString();
                    m_workingProps.setValue(name,value);
                    m_complexString = null;
                }
            }
        }
    }
}
