/*
 * Keeps the column meta data of a table without any row values (names, types, roles, per-column
 * statistics, categorical levels and counts) and writes it to or reads it from an XML document.
 * Columns are held in three Vectors indexed by ordinal (names, types, roles) and in a map from
 * name to a ColumnDetails record whose number field holds that same ordinal; the add, remove and
 * rename methods keep these in step. Most accessors first call a private getColumn lookup that
 * caches the last column found in m_lastName and m_lastDetails, then read the cached record, so
 * code that removes or renames a column must reset or update that cache. outputXML writes the data
 * dictionary before the statistics, and MDSaxHandler rebuilds an instance from that layout through
 * the public append methods; getHtmlOutputStream runs the same XML through a cached XSL
 * transformer.
 */
package com.dorvilix.miner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** the XTMetaData class does not contain any row data. It is a meta 
 * data abstraction that can be saved to and read from an XML file.
 *
 * @see XMLTree
 */

public class XTMetaData extends XMLTreeMetaData {

    
    /**
     * Column names in ordinal order; the entry at index i belongs to the ColumnDetails whose
     * number field is i.
     */
    private Vector m_columnNames = null;
    /**
     * Roles in ordinal order, parallel to m_columnNames; a column created here starts with an
     * empty string in this vector while its record's role starts as null.
     */
    private Vector m_columnRoles = null;
    /**
     * Type tags in ordinal order, parallel to m_columnNames; set when a column is created and by
     * the append and setCategoricalLevels methods.
     */
    private Vector m_columnTypes = null;
    /**
     * Maps each column name to its ColumnDetails; its size is what the append methods store into
     * m_numColumns.
     */
    private HashMap m_hash = null;
    private int m_numColumns = 0;
    /**
     * Table row count; outputXML writes the per-column statistics section only when this is above
     * zero.
     */
    private long m_numRows = 0;
    /**
     * Name of the column cached by getColumn; the empty string means nothing is cached, because
     * getColumn(String) never matches an empty name against the cache.
     */
    private String m_lastName = "";
    /**
     * Record of the cached column, read by nearly every accessor right after a successful
     * getColumn call; null when nothing is cached.
     */
    private ColumnDetails m_lastDetails = null;
    
    
    /**
     * Starts with no columns and no rows; readXTMetaDataFromFile fills an instance built this way
     * through the append methods.
     */
    public XTMetaData() throws Exception {
        m_columnNames = new Vector();
        m_columnRoles = new Vector();
        m_columnTypes = new Vector();
        m_hash = new HashMap();
    }

    /**
     * Copies names, types, roles and counts out of the given meta data and builds one
     * ColumnDetails per column by querying it, as described at init(XMLTreeMetaData).
     */
    public XTMetaData(XMLTreeMetaData metaData) throws Exception {
        init( metaData );
    }
    
    /**
     * A tree that already is an XMLTreeMetaData is read directly; any other tree is first passed
     * to the XMLTreeMetaData constructor and the result is read.
     */
    public XTMetaData(XMLTree tree) throws Exception {
        if( tree instanceof XMLTreeMetaData ) {
            init( (XMLTreeMetaData) tree );
        } else {
            XMLTreeMetaData md = new XMLTreeMetaData( tree );
            init( md );
        }
    }
    
    /**
     * The element is handed to the XMLTreeMetaData constructor first, and the resulting meta data
     * is then copied column by column.
     */
    public XTMetaData(Element el) throws Exception {
        init( new XMLTreeMetaData( el ) );
    }
    
    /**
     * Overload resolution picks init(XTMetaData) here, which copies the vectors through the
     * cloning getters and deep-copies every ColumnDetails, so the two objects share no Vector or
     * record.
     */
    public XTMetaData(XTMetaData ema) throws Exception {
        init( ema );
    }
    
    /**
     * Reports a failure by printing the stack trace and returning null instead of throwing.
     */
    public static XTMetaData createXTMetaData( Element el ) {
        try {
            return new XTMetaData( new XMLTreeMetaData( el ) );
        } catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null when the file is missing or its content cannot be parsed, as
     * readXTMetaDataFromFile does; the catch adds the same null result for anything else.
     */
    public static XTMetaData createXTMetaData( String filename ) {
        try {
            return readXTMetaDataFromFile( filename );
        } catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Serialises to UTF-8 bytes in memory, without the display options node, and decodes them
     * back. outputXML flushes the writer, which is what moves the text into the byte stream before
     * toString reads it; an IOException yields an empty string.
     */
    public String writeToString() {
        try {
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter( outs, "UTF-8" );
            outputXML( writer, false );

            return outs.toString( "UTF-8" );
        } catch( IOException e ) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * Writes the document without the display options node; the writer is flushed but left open,
     * so closing it stays with the caller.
     */
    public void outputXML( Writer writer ) throws IOException {
        outputXML( writer, false );
    }
    
    /**
     * Writes the whole document by hand: the root with its version attribute, then the meta data
     * node holding the data dictionary followed by the statistics, then the optional display
     * options. Column names and level values pass through convertToXML. The dictionary has to come
     * before the statistics, because MDSaxHandler resets a categorical column's counts when it
     * closes a data field and only afterwards reads the counts.
     */
    private void outputXML( Writer writer, boolean displayOptions ) throws IOException {
        writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
        
        writer.write( "<" + IMML_NODE_TAG + " " + IMML_VERSION_ATTRIBUTE_TAG + "=\"" + 
                                CURRENT_VERSION_ATTRIBUTE_TAG + "\">\n" );
        
        writer.write( "\t<" + META_DATA_NODE_TAG + ">\n" );
        
        // The field count attribute is m_numColumns, the number of data field nodes that follow
        // it.
        writer.write( "\t\t<" + DATA_DICTIONARY_NODE_TAG + " " + FIELD_COUNT_ATTRIBUTE_TAG + "=\"" +
                                m_numColumns + "\">\n" );
        
        for( int i = 0; i < m_numColumns; i++ ) {
            String javaColName = (String) m_columnNames.get( i );
            String xmlColName = convertToXML( javaColName );
            
            // Each column is looked up by name so that m_lastDetails holds its record for the
            // branches below.
            if( getColumn( javaColName ) ) {
                // The type tag decides the node layout; a type matching none of the four named
                // tags falls to the last branch and is written as a string field with a width.
                if( m_lastDetails.type.equals( CATEGORICAL_TYPE_ATTRIBUTE_TAG ) ) {
                    int numLevels = m_lastDetails.levelNames.size();
                    // A categorical column without levels becomes a self-closing node, while one
                    // with levels becomes an open node with one level child per value; levels a
                    // and b give an open tag, two level nodes and a closing tag.
                    if( numLevels == 0 ) {
                        // The role attribute is written only when the role is non-null; a column
                        // created by the append methods keeps a null role until setDataFieldRole
                        // gives it one.
                        if( m_lastDetails.role != null )
                            writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                          NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                          TYPE_ATTRIBUTE_TAG + "=\"" + CATEGORICAL_TYPE_ATTRIBUTE_TAG + "\" " +
                                          ROLE_ATTRIBUTE_TAG + "=\"" + m_lastDetails.role + "\" />\n" );
                        else
                            writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                          NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                          TYPE_ATTRIBUTE_TAG + "=\"" + CATEGORICAL_TYPE_ATTRIBUTE_TAG + "\" />\n" );
                    } else {
                        if( m_lastDetails.role != null )
                            writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                          NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                          TYPE_ATTRIBUTE_TAG + "=\"" + CATEGORICAL_TYPE_ATTRIBUTE_TAG + "\" " +
                                          ROLE_ATTRIBUTE_TAG + "=\"" + m_lastDetails.role + "\">\n" );
                        else
                            writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                          NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                          TYPE_ATTRIBUTE_TAG + "=\"" + CATEGORICAL_TYPE_ATTRIBUTE_TAG + "\">\n" );
                        
                        // Level values are escaped because they are free text that may hold
                        // quotes, ampersands or angle brackets.
                        for( int ii = 0; ii < numLevels; ii++ )
                            writer.write( "\t\t\t\t<" + LEVEL_NODE_TAG + " " +
                                    VALUE_ATTRIBUTE_TAG + "=\"" + convertToXML( (String) m_lastDetails.levelNames.get( ii ) ) + "\"/>\n" );
                        
                        writer.write( "\t\t\t</" + DATA_FIELD_NODE_TAG + ">\n" );
                    }
                } else if( m_lastDetails.type.equals( CONTINUOUS_TYPE_ATTRIBUTE_TAG ) ) {
                    if( m_lastDetails.role != null )
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + CONTINUOUS_TYPE_ATTRIBUTE_TAG + "\" " +
                                      ROLE_ATTRIBUTE_TAG + "=\"" + m_lastDetails.role + "\"/>\n" );
                    else
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + CONTINUOUS_TYPE_ATTRIBUTE_TAG + "\"/>\n" );
                } else if( m_lastDetails.type.equals( DATE_TIME_TYPE_ATTRIBUTE_TAG ) ) {
                    if( m_lastDetails.role != null )
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + DATE_TIME_TYPE_ATTRIBUTE_TAG+ "\" " +
                                      ROLE_ATTRIBUTE_TAG + "=\"" + m_lastDetails.role + "\"/>\n" );
                    else
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + DATE_TIME_TYPE_ATTRIBUTE_TAG+ "\"/>\n" );
                } else if( m_lastDetails.type.equals( BLOB_TYPE_ATTRIBUTE_TAG ) ) {
                    // Blob fields carry their class name attribute; a null class name is written
                    // as the text null.
                    if( m_lastDetails.role != null )
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " + 
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + BLOB_TYPE_ATTRIBUTE_TAG + "\" " + 
                                      BLOB_CLASS_NAME_ATTRIBUTE_TAG + "=\"" + m_lastDetails.blobClassName + "\" " +
                                      ROLE_ATTRIBUTE_TAG + "=\"" + m_lastDetails.role + "\"/>\n" );
                    else
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " + 
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + BLOB_TYPE_ATTRIBUTE_TAG + "\" " + 
                                      BLOB_CLASS_NAME_ATTRIBUTE_TAG + "=\"" + m_lastDetails.blobClassName + "\"/>\n" );
                } else {
                    // String fields, and any type not matched above, carry the width attribute; a
                    // column whose width was never set writes 0.
                    if( m_lastDetails.role != null )
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + STRING_TYPE_ATTRIBUTE_TAG + "\" " +
                                      WIDTH_ATTRIBUTE_TAG + "=\"" + m_lastDetails.stringWidth + "\" " +
                                      ROLE_ATTRIBUTE_TAG + "=\"" + m_lastDetails.role + "\"/>\n");
                    else
                        writer.write( "\t\t\t<" + DATA_FIELD_NODE_TAG + " " +
                                      NAME_ATTRIBUTE_TAG + "=\"" + xmlColName + "\" " +
                                      TYPE_ATTRIBUTE_TAG + "=\"" + STRING_TYPE_ATTRIBUTE_TAG + "\" " +
                                      WIDTH_ATTRIBUTE_TAG + "=\"" + m_lastDetails.stringWidth + "\"/>\n");
                }
            }
        }
        
        writer.write( "\t\t</" + DATA_DICTIONARY_NODE_TAG + ">\n" );
        
        // With no rows the statistics section shrinks to a self-closing node, so per-column
        // statistics are left out even when they have been set.
        if( m_numRows > 0 ) {
            writer.write( "\t\t<" + DATA_STATS_NODE_TAG + ">\n" );
        
            // The row count goes into a table statistics node ahead of the per-column entries,
            // which is the order MDSaxHandler expects.
            writer.write( "\t\t\t<" + TABLE_STATS_NODE_TAG + " " + ROW_COUNT_ATTRIBUTE_TAG + "=\"" + m_numRows + "\"/>\n" );
            
            for( int i = 0; i < m_numColumns; i++ ) {
                String javaColName = (String) m_columnNames.get( i );
                String xmlColName = convertToXML( javaColName );
                
                // Every column gets a univariate statistics node whatever its type, so string and
                // blob columns also write their mean, min, max and the rest.
                if( getColumn( javaColName ) ) {
                    writer.write( "\t\t\t<" + UNIVARIATE_STATS_NODE_TAG + " " +
                                  FIELD_ATTRIBUTE_TAG + "=\"" + xmlColName + "\">\n" );
                    
                    // Statistics are printed with Java's double formatting; the NaN default of
                    // median and iqr is written as the text NaN, which Double.parseDouble reads
                    // back as NaN.
                    if( m_lastDetails.quantileLimits == null )
                        writer.write( "\t\t\t\t<" + NUMERIC_INFO_NODE_TAG + " " +
                                      MEAN_ATTRIBUTE_TAG + "=\"" + m_lastDetails.mean + "\" " +
                                      MINIMUM_ATTRIBUTE_TAG + "=\"" + m_lastDetails.min + "\" " +
                                      MAXIMUM_ATTRIBUTE_TAG + "=\"" + m_lastDetails.max + "\" " +
                                      STANDARD_DEVIATION_ATTRIBUTE_TAG + "=\"" + m_lastDetails.stdDev + "\" " +
                                      MEDIAN_ATTRIBUTE_TAG + "=\"" + m_lastDetails.median + "\" " +
                                      IQR_ATTRIBUTE_TAG + "=\"" + m_lastDetails.iqr + "\" />\n" );
                    else {
                        writer.write( "\t\t\t\t<" + NUMERIC_INFO_NODE_TAG + " " +
                                      MEAN_ATTRIBUTE_TAG + "=\"" + m_lastDetails.mean + "\" " +
                                      MINIMUM_ATTRIBUTE_TAG + "=\"" + m_lastDetails.min + "\" " +
                                      MAXIMUM_ATTRIBUTE_TAG + "=\"" + m_lastDetails.max + "\" " +
                                      STANDARD_DEVIATION_ATTRIBUTE_TAG + "=\"" + m_lastDetails.stdDev + "\" " +
                                      MEDIAN_ATTRIBUTE_TAG + "=\"" + m_lastDetails.median + "\" " +
                                      IQR_ATTRIBUTE_TAG + "=\"" + m_lastDetails.iqr + "\">\n" );
                        
                        // Limits and values are parallel lists read at the same index, so
                        // quantileValues must be at least as long as quantileLimits.
                        int numQuantiles = m_lastDetails.quantileLimits.size();
                        for( int ii = 0; ii < numQuantiles; ii++ ) {
                            String qLimit = (String) m_lastDetails.quantileLimits.get( ii );
                            String qValue = (String) m_lastDetails.quantileValues.get( ii );
                            writer.write( "\t\t\t\t\t<" + QUANTILE_NODE_TAG + " " +
                                          QUANTILE_LIMIT_ATTRIBUTE_TAG + "=\"" + qLimit + "\" " + 
                                          QUANTILE_VALUE_ATTRIBUTE_TAG + "=\"" + qValue + "\" />\n" );
                        }
                        
                        writer.write( "\t\t\t\t</" + NUMERIC_INFO_NODE_TAG + ">\n" );
                    }
                    
                    // Counts are held as doubles and cast to long for output, so a stored 12.0 is
                    // written as 12.
                    if( m_lastDetails.levelCounts == null )
                        writer.write( "\t\t\t\t<" + COUNTS_NODE_TAG + " " +
                                      TOTAL_FREQUENCY_ATTRIBUTE_TAG + "=\"" + (long) m_lastDetails.validCount + "\" " + 
                                      MISSING_FREQUENCY_ATTRIBUTE_TAG + "=\"" + (long) m_lastDetails.missingCount + "\" />\n" );
                    else {
                        // Category entries follow the length of levelCounts, but each takes its
                        // name from levelNames at the same index, so the names list must be at
                        // least as long as the counts list.
                        int numLevels = m_lastDetails.levelCounts.size();
                        writer.write( "\t\t\t\t<" + COUNTS_NODE_TAG + " " +
                                      TOTAL_FREQUENCY_ATTRIBUTE_TAG + "=\"" + (long) m_lastDetails.validCount + "\" " + 
                                      MISSING_FREQUENCY_ATTRIBUTE_TAG + "=\"" + (long) m_lastDetails.missingCount + "\">\n" );
                        
                        for( int ii = 0; ii < numLevels; ii++ ) {
                            String xmlLevelName = convertToXML( (String) m_lastDetails.levelNames.get( ii ) );
                            // Counts are stored as decimal strings and parsed here, so a
                            // non-numeric entry throws NumberFormatException out of outputXML.
                            long levelCount = Long.parseLong( (String) m_lastDetails.levelCounts.get( ii ) );
                            writer.write( "\t\t\t\t\t<" + CATEGORY_NODE_TAG + " " +
                                          VALUE_ATTRIBUTE_TAG + "=\"" + xmlLevelName + "\" " + 
                                          FREQUENCY_ATTRIBUTE_TAG + "=\"" + levelCount + "\" />\n" );
                        }
                        
                        writer.write( "\t\t\t\t</" + COUNTS_NODE_TAG + ">\n" );
                    }
                    
                    writer.write( "\t\t\t</" + UNIVARIATE_STATS_NODE_TAG + ">\n" );
                }
            }
        
            writer.write( "\t\t</" + DATA_STATS_NODE_TAG + ">\n" );
        } else
            writer.write( "\t\t<" + DATA_STATS_NODE_TAG + " />\n" );
        
        writer.write( "\t</" + META_DATA_NODE_TAG + ">\n" );
        
        // The display options node sits after the meta data node and is written only when
        // saveToFile is called with true from getHtmlOutputStream; its two patterns come from the
        // worksheet properties manager.
        if( displayOptions )
            writer.write( "\t<" + DISPLAY_OPTIONS_NODE_TAG + " " +
                          DECIMAL_PATTERN_ATTRIBUTE_TAG + "=\"" + convertToXML( MinerApp.getWorksheetPropertiesManager().getViewerRoundingPattern() ) + "\" " +
                          SCIENTIFIC_PATTERN_ATTRIBUTE_TAG + "=\"" + convertToXML( MinerApp.getWorksheetPropertiesManager().getViewerScientificRoundingPattern() ) + "\" " +
                          CSS_ATTRIBUTE_TAG + "=\"" + CSS_FILE + "\" />\n" );
        
        // Make sure this is always last.
        writer.write( "</" + IMML_NODE_TAG + ">\n" );
        // The writer stays open here; saveToFile closes it after this returns, while writeToString
        // relies on this flush alone.
        writer.flush();
    }
    
    /**
     * for viewing in the html viewer the rounding.pattern, scientific.pattern and css file nodes are added to the XML
     * document that is returned.
     */
    public OutputStream getHtmlOutputStream( String xslFilename, String title ) {
        // Declared as OutputStream but created as a ByteArrayOutputStream, which callers can cast
        // to read the HTML bytes; any failure replaces it with null.
        OutputStream htmlByteStream = new ByteArrayOutputStream();

        try {
            // Output the xml to a temporary file that serves as the sax source.
            File xmlFile = File.createTempFile("xml","tmp");
            // Writing with true adds the display options node; saveToFile prints its own errors
            // and returns normally, so a failed write surfaces later as a parse or transform
            // failure.
            String filename = xmlFile.getAbsolutePath();
            saveToFile( filename, true );
            // deleteOnExit covers the path where an exception skips the explicit delete below.
            xmlFile.deleteOnExit();
            
            InputSource is = new InputSource( new FileInputStream( xmlFile ) );
            SAXSource xmlSource = new SAXSource( is );
            
            StreamResult htmlResult = new StreamResult( htmlByteStream );
            Transformer xslTransformer = null;
            // Transformers are cached per XSL file name in an inherited map; the first call here
            // creates the map and the TransformerFactory together.
            if ( xslTransformerMap == null ) {
                xslTransformerMap = new HashMap();
                transformerFactory = TransformerFactory.newInstance();
            } else {
                xslTransformer = (Transformer) xslTransformerMap.get( xslFilename);
            }
            // A cache miss compiles the stylesheet read from the named file and stores the
            // transformer, so later calls with the same file name reuse it without reading the
            // file again.
            if ( xslTransformer == null ) {
                StreamSource xslStream = new StreamSource(new FileInputStream( xslFilename) );
                xslTransformer = transformerFactory.newTransformer( xslStream);
                xslTransformerMap.put( xslFilename, xslTransformer );
            }
            xslTransformer.transform(xmlSource, htmlResult);
            
            // The temporary file is no longer needed once the transform has written into the byte
            // stream.
            xmlFile.delete();
        } catch( Exception e ) {
            e.printStackTrace();
            htmlByteStream = null;
        }
        return htmlByteStream;
    }
    
    /**
     * A file that is missing or cannot be opened gives null without a stack trace; any other
     * exception prints one and also gives null.
     */
    public static XTMetaData readXTMetaDataFromFile( String filename ) {
        try {
            FileInputStream ins = new FileInputStream( filename );
            return readXTMetaDataFromFile( ins );
        } catch( FileNotFoundException e ) {
            return null;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Parses the document into a fresh instance through MDSaxHandler, which calls the public
     * append methods as elements arrive. Any parser or handler exception, such as a string field
     * without a width attribute, prints a trace and returns null, discarding the partly filled
     * object.
     */
    public static XTMetaData readXTMetaDataFromFile( InputStream ins ) {
        try {
            XTMetaData emd = new XTMetaData();
            MDSaxHandler customHandler = new MDSaxHandler(emd);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // metadata files never need external entities
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // The parser is made after both features are set, since the factory applies its
            // settings to parsers it creates afterwards.
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse( ins, customHandler);
            
            return emd;
        } catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Writes the document without display options to the named file, replacing any existing
     * content; errors are printed, not thrown.
     */
    public void saveToFile( String filename ) {
        saveToFile( filename, false );
    }

    /**
     * Opens the file and hands the stream to the stream overload, which closes it after writing.
     */
    private void saveToFile( String filename, boolean displayOptions ) {
        try {
            FileOutputStream outs = new FileOutputStream( filename );
            saveToFile( outs, displayOptions );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Takes ownership of the stream: the writer wrapped around it is closed after a successful
     * write, which also closes outs.
     */
    public void saveToFile( FileOutputStream outs ) {
        saveToFile( outs, false );
    }

    private void saveToFile( FileOutputStream outs, boolean displayOptions ) {
        try {
            // UTF-8 matches the encoding named in the XML declaration that outputXML writes first.
            OutputStreamWriter writer = new OutputStreamWriter( outs, "UTF-8" );
            outputXML( writer, displayOptions );
            writer.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds an XMLTreeMetaData by replaying each column through its append methods: the field
     * by type, then univariate statistics, numeric info and counts, then categories or quantiles,
     * and finally the role. An exception stops the replay and returns the partly built object, or
     * null if the XMLTreeMetaData constructor itself failed.
     */
    public XMLTreeMetaData getXMLTreeMetaData() {
        XMLTreeMetaData ret = null;
        
        try {
            ret = new XMLTreeMetaData();
            ret.setTableStats( m_numRows );
            
            for( int i = 0; i < m_numColumns; i++ ) {
                String name = (String) m_columnNames.get( i );
                if( getColumn( name ) ) {
                    if( m_lastDetails.type.equals( XMLTreeMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG ) ) {
                        ret.appendCategoricalDataField( name, m_lastDetails.levelNames );
                        ret.appendUnivariateStats( name );
                        ret.appendNumericInfo( name, m_lastDetails.mean,
                                              m_lastDetails.min, m_lastDetails.max, m_lastDetails.stdDev, 
                                              m_lastDetails.median, m_lastDetails.iqr );
                        ret.appendCounts( name, (long) m_lastDetails.validCount, (long) m_lastDetails.missingCount );
                        
                        int numLevels = m_lastDetails.levelCounts == null ? 0 : m_lastDetails.levelNames.size();
                        String[] categories = new String[numLevels];
                        long[] counts = new long[numLevels];

                        // Each level needs a count at the same index. A categorical column whose
                        // counts are null gets no category counts.
                        for( int ii = 0; ii < numLevels; ii++ ) {
                            // Counts are stored as decimal strings, for example 42, and are parsed
                            // back to long here.
                            counts[ii] = Long.parseLong( (String) m_lastDetails.levelCounts.get( ii ) );
                            categories[ii] = (String) m_lastDetails.levelNames.get( ii );
                        }
                        
                        if( numLevels > 0 )
                            ret.appendCountsCategories( name, categories, counts );
                    } else if( m_lastDetails.type.equals( CONTINUOUS_TYPE_ATTRIBUTE_TAG ) ) {
                        ret.appendContinousDataField( name );
                        ret.appendUnivariateStats( name );
                        ret.appendNumericInfo( name, m_lastDetails.mean,
                                              m_lastDetails.min, m_lastDetails.max, m_lastDetails.stdDev, 
                                              m_lastDetails.median, m_lastDetails.iqr );
                        ret.appendCounts( name, (long) m_lastDetails.validCount, (long) m_lastDetails.missingCount );
                        
                        // Quantiles are passed on only for continuous columns; the stored strings
                        // are parsed back to doubles, for example 0.25, with limits and values
                        // paired by index.
                        if( m_lastDetails.quantileLimits != null ) {
                            int numQuantiles = m_lastDetails.quantileLimits.size();
                            double[] limits = new double[numQuantiles];
                            double[] values = new double[numQuantiles];
                            for( int ii = 0; ii < numQuantiles; ii++ ) {
                                limits[ii] = Double.parseDouble( (String) m_lastDetails.quantileLimits.get( ii ) );
                                values[ii] = Double.parseDouble( (String) m_lastDetails.quantileValues.get( ii ) );
                            }
                            ret.appendQuantiles( name, limits, values );
                        }
                    } else if( m_lastDetails.type.equals( DATE_TIME_TYPE_ATTRIBUTE_TAG ) ) {
                        ret.appendDateTimeDataField( name );
                        ret.appendUnivariateStats( name );
                        ret.appendNumericInfo( name, m_lastDetails.mean,
                                              m_lastDetails.min, m_lastDetails.max, m_lastDetails.stdDev, 
                                              m_lastDetails.median, m_lastDetails.iqr );
                        ret.appendCounts( name, (long) m_lastDetails.validCount, (long) m_lastDetails.missingCount );
                    } else if( m_lastDetails.type.equals( BLOB_TYPE_ATTRIBUTE_TAG ) ) {
                        ret.appendBlobDataField( name, m_lastDetails.blobClassName );
                        ret.appendUnivariateStats( name );
                        ret.appendNumericInfo( name, m_lastDetails.mean,
                                              m_lastDetails.min, m_lastDetails.max, m_lastDetails.stdDev, 
                                              m_lastDetails.median, m_lastDetails.iqr );
                        ret.appendCounts( name, (long) m_lastDetails.validCount, (long) m_lastDetails.missingCount );
                    } else {
                        ret.appendStringDataField( name, m_lastDetails.stringWidth );
                        ret.appendUnivariateStats( name );
                        ret.appendNumericInfo( name,  m_lastDetails.mean,
                                              m_lastDetails.min, m_lastDetails.max, m_lastDetails.stdDev, 
                                              m_lastDetails.median, m_lastDetails.iqr );
                        ret.appendCounts( name, (long) m_lastDetails.validCount, (long) m_lastDetails.missingCount );
                    }
                    
                    // A column with no role is given the information role before it is copied; the
                    // role is also stored on this object's record, so later getColumnRole calls
                    // here return it as well.
                    if( m_lastDetails.role == null )
                        m_lastDetails.role = INFORMATION_ROLE_ATTRIBUTE_TAG;
                    
                    ret.setDataFieldRole( name, m_lastDetails.role );
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Returns a shallow copy, so callers may change the list without touching the internal
     * ordering; the roles and types getters below behave the same way.
     */
    public Vector getColumnNames() {
        return (Vector) m_columnNames.clone();
    }

    public Vector getColumnRoles() {
        return (Vector) m_columnRoles.clone();
    }

    public Vector getColumnTypes() {
        return (Vector) m_columnTypes.clone();
    }
    
    /** Get the total number of rows for a column */
    public double getColumnRowCount( String name ) {
        // NaN signals an unknown column; otherwise the value is the valid count stored by
        // appendCounts, held as a double.
        if( getColumn( name ) )
            return m_lastDetails.validCount;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the total number of rows for a column */
    public double getColumnRowCount( int num ) {
        // An index outside 0 to m_numColumns-1 makes getColumn(int) print a trace and return
        // false, which ends in NaN here.
        if( getColumn( num ) )
            return m_lastDetails.validCount;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the total number of missing rows for a column */
    public double getColumnMissingCount( String name ) {
        // The missing count is the second value given to appendCounts, kept as a double; 0 if
        // counts were never set.
        if( getColumn( name ) )
            return m_lastDetails.missingCount;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the total number of missing rows for a column */
    public double getColumnMissingCount( int num ) {
        if( getColumn( num ) )
            return m_lastDetails.missingCount;
        
        return java.lang.Double.NaN;

    }
    /** Get the mean for a column */
    public double getColumnMean( String columnName ) {
        // The mean is whatever appendNumericInfo last stored, 0 until then; NaN here means the
        // column does not exist.
        if( getColumn( columnName ) )
            return m_lastDetails.mean;
        
        return java.lang.Double.NaN;
    }

    /** Get the mean for a column */
    public double getColumnMean( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.mean;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the min for a column */
    public double getColumnMin( String columnName ) {
        if( getColumn( columnName ) )
            return m_lastDetails.min;
        
        return java.lang.Double.NaN;
    }

    /** Get the min for a column */
    public double getColumnMin( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.min;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the max for a column */
    public double getColumnMax( String columnName ) {
        if( getColumn( columnName ) )
            return m_lastDetails.max;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the max for a column */
    public double getColumnMax( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.max;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the standard deviation for a column */
    public double getColumnStandardDeviation( String columnName ) {
        // Standard deviation stays at 0 for a column that never received numeric info, so only NaN
        // tells an unknown column apart.
        if( getColumn( columnName ) )
            return m_lastDetails.stdDev;
        
        return java.lang.Double.NaN;
    }
    
    /** Get the standard deviation for a column */
    public double getColumnStandardDeviation( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.stdDev;
        
        return java.lang.Double.NaN;
    }

    /** Check to see if a column has a date time type */
    public boolean isDateTimeColumn( String columnName ) {
        // Type checks compare the stored tag exactly, so an unknown column and a column of another
        // type both give false.
        if( getColumn( columnName ) )
            return m_lastDetails.type.equals( DATE_TIME_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }
    
    /** Check to see if a column has a date time type */
    public boolean isDateTimeColumn( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.type.equals( DATE_TIME_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }

    /** Check to see if a column has a blob type */
    public boolean isBlobColumn( String columnName ) {
        if( getColumn( columnName ) )
            return m_lastDetails.type.equals( BLOB_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }
    
    /** Check to see if a column has a blob type */
    public boolean isBlobColumn( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.type.equals( BLOB_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }

    /** Check to see if a column has a continuous type */
    public boolean isContinuousColumn( String columnName ) {
        if( getColumn( columnName ) )
            return m_lastDetails.type.equals( CONTINUOUS_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }

    /** Check to see if a column has a continuous type */
    public boolean isContinuousColumn( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.type.equals( CONTINUOUS_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }

    /** Check to see if a column has a categorical type */
    public boolean isCategoricalColumn( String columnName ) {
        if( getColumn( columnName ) )
            return m_lastDetails.type.equals( CATEGORICAL_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }

    /** Check to see if a column has a categorical type */
    public boolean isCategoricalColumn( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.type.equals( CATEGORICAL_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }
    
    /** Check to see if a column has a string type */
    public boolean isStringColumn( String columnName ) {
        if( getColumn( columnName ) )
            return m_lastDetails.type.equals( STRING_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }

    /** Check to see if a column has a string type */
    public boolean isStringColumn( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.type.equals( STRING_TYPE_ATTRIBUTE_TAG );
        
        return false;
    }
    
    /** Get the type of a column */
    public String getColumnType( String columnName ) {
        // A null type is reported as an empty string, the same answer as for an unknown column.
        if( getColumn( columnName ) )
            return m_lastDetails.type==null?"":m_lastDetails.type;
        
        return "";
    }
    
    /** Get the type of a column */
    public String getColumnType( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.type==null?"":m_lastDetails.type;
        
        return "";
    }

    /** Get the role of a column */
    public String getColumnRole( String columnName ) {
        // A role never set is null inside the record and reported as an empty string, matching the
        // empty entries kept in m_columnRoles for new columns.
        if( getColumn( columnName ) )
            return m_lastDetails.role==null?"":m_lastDetails.role;
        
        return "";
    }

    /** Get the role of a column */
    public String getColumnRole( int columnNumber ) {
        if( getColumn( columnNumber ) )
            return m_lastDetails.role==null?"":m_lastDetails.role;
        
        return "";
    }

    /** This method should only be called for String data fields. */
    public int getStringDataFieldWidth( String name ) {
        // Returns 0 both for an unknown column and for any column whose width was never set.
        if( getColumn( name ) )
            return m_lastDetails.stringWidth;
        
        return 0;
    }
    
    /** This method should only be called for String data fields. */
    public int getStringDataFieldWidth( int num ) {
        if( getColumn( num ) )
            return m_lastDetails.stringWidth;
        
        return 0;
    }
    
    /** This method should only be called for Blob data fields. */
    public String getBlobDataFieldClassName( String name ) {
        // Returns null both for an unknown column and for a column whose blob class was never set.
        if( getColumn( name ) )
            return m_lastDetails.blobClassName;
        
        return null;
    }
    
    /** This method should only be called for Blob data fields. */
    public String getBlobDataFieldClassName( int num ) {
        if( getColumn( num ) )
            return m_lastDetails.blobClassName;
        
        return null;
    }
    
    /**
     * Gets a single level for a categorical column.
     * If the level does not exists (or an error occurres);
     * then an empty string ('') will be returned.
     *
     * @param column the column number that contains the level to be returned.
     * @param level the level to return the String for.
     */
    public String getCategoricalDataFieldLevel( int column, int level ) {
        // An out-of-range level index or a column without a level list throws inside the try,
        // which is printed and turned into an empty string.
        try {
            if( getColumn( column ) )
                return (String) m_lastDetails.levelNames.get( level );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * method is used to access the levels for a categorical column.
     *
     * @param name the column name to get the levels from.
     * @return returns a vector of Strings containing the levels.
     */
    public Vector getCategoricalDataFieldLevels( String name ) {
        // A copy is returned, so edits by the caller leave the stored levels unchanged; an unknown
        // column or one without levels gives an empty Vector.
        if( getColumn( name ) ) {
            if( m_lastDetails.levelNames == null )
                return new Vector();
            
            return (Vector) m_lastDetails.levelNames.clone();
        }
        
        return new Vector();
    }

    /**
     * Sorts a copy of the levels in String natural order, which is case sensitive with upper case
     * first: levels b, A, a come back as A, a, b. Sorting the subList view reorders the copy
     * itself, which is then copied into the result.
     */
    public Vector getSortedCategoricalDataFieldLevels( String name ) {
        if( getColumn( name ) ) {
            Vector levels = (Vector) m_lastDetails.levelNames.clone();
            List list = levels.subList( 0, levels.size() );
            Collections.sort( list );
            Vector ret = new Vector( list );
            return ret;
        }
        
        return new Vector();
    }
    
    /**
     * Gives each level's original position, listed in sorted level order. For levels c, a, b the
     * sorted order is a, b, c, so the result is 1, 2, 0. Collections.sort is stable, so equal
     * levels keep their original relative order.
     */
    public Vector getSortedCategoricalDataFieldLevelIndices( String name ) {
        if( getColumn( name ) ) {
            int size = m_lastDetails.levelNames.size();
            Vector sortable = new Vector( size );
            
            for( int i = 0; i < size; i++ )
                sortable.add( new IndexTracker( (String) m_lastDetails.levelNames.get( i ), i ) );
            
            List list = sortable.subList( 0, size );
            Collections.sort( list );
            
            Vector ret = new Vector( size );
            for( int i = 0; i < size; i++ )
                ret.add( new Integer( ((IndexTracker) list.get( i )).origPos ) );
            
            return ret;
        }
        
        return new Vector();
    }
    
    /**
     * Pairs a level with its original index so the index survives sorting; ordering and equality
     * look only at the level text.
     */
    private class IndexTracker implements Comparable {
        public String level;
        public int origPos;
        
        public IndexTracker( String str, int pos ) {
            level = str;
            origPos = pos;
        }
        
        public String toString() {
            return level;
        }
        
        public boolean equals( Object obj ) {
            if( obj instanceof IndexTracker )
                return level.equals( ((IndexTracker) obj).level );
            
            return false;
        }
        
        /**
         * This tracker is ordered before any object that is not an IndexTracker.
         */
        public int compareTo( Object obj ) {
            if( obj instanceof IndexTracker )
                return level.compareTo( ((IndexTracker) obj).level );
            
            return -1;
        }
    }
    
    /**
     * method is used to access the count for a categorical column level.
     *
     * @param name the column name to get the level count from.
     * @param level the level of the categorical column whose count is requested.
     * @return returns a String containing the count
     */
    public String getLevelCount( String name, String level ) {
        // Counts are held as strings and returned as stored. An unknown column gives 0; a level
        // not in the list makes indexOf return -1, and the exception from get(-1) is printed
        // before 0 is returned, as it is for a column without counts.
        try {
            if( !getColumn( name ) )
                return "0";
            
            int index = m_lastDetails.levelNames.indexOf( level );

            return (String) m_lastDetails.levelCounts.get( index );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return "0";
    }
    
    /** Retreive the number of columns */
    public int getNumColumns() {
        return m_numColumns;
    }
    
    /** 
     * Convert a name to an ordinal.  This method
     * is used to align columns from different XMLTreeMetaData objects.
     * 
     * @param columnName name to convert
     * @return the index of the column or -1 if the column is not part of the
     * XMLTreeMetaData object.
     */
    public int nameToOrdinal( String columnName ) {
	    // The ordinal is the record's number field, which removeDataField keeps equal to the
	    // column's index in m_columnNames.
	    if( getColumn( columnName ) )
            return m_lastDetails.number;
        
        return -1;
    }
    
    /** 
     * Convert an ordinal to a name.  This method
     * is used to align columns from different XMLTreeMetaData objects.
     * 
     * @param ordinal number to lookup
     * @return the name of the column or empty string when index not valid.
     */    
    public String ordinalToName( int ordinal ) {
        try {
            // An out-of-range ordinal is printed and reported as an empty string.
            return (String) m_columnNames.get( ordinal );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /** 
     * Checks whether a column with the given name exists.
     * 
     * @param columnName name to look up
     * @return true if the column exists, otherwise false.
     */
    public boolean containsColumn( String columnName ) {
        // A found column also becomes the cached one, as with any getColumn call.
        return getColumn( columnName );
    }
    
    /** Get the number of rows */
    public long getNumRows() {
        return m_numRows;
    }
    
    /**
     * method is used to add a categorical column to this XMLTreeMetaData object.  The column
     * will be treated as a new column unless the column name already exists, then
     * the old column will be modified.
     *
     * @param name the name of the new categorical column.
     * @param levels a java.util.List containing the values for the levels of this column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean appendCategoricalDataField( String name, List levels ) {
        // For an existing column the type becomes categorical and the level list is replaced by a
        // copy while statistics and role stay; old counts are dropped so that no count is left
        // paired by index with a different level.
        try {
            if( getColumn( name ) ) {
                m_lastDetails.type = CATEGORICAL_TYPE_ATTRIBUTE_TAG;
                m_columnTypes.set( m_lastDetails.number, m_lastDetails.type );
                m_lastDetails.levelNames = new Vector( levels );
                m_lastDetails.levelCounts = null;
                
                return true;
            } 
            
            ColumnDetails newDF = new ColumnDetails();
            newDF.name = name;
            newDF.type = CATEGORICAL_TYPE_ATTRIBUTE_TAG;
            newDF.levelNames = new Vector( levels );
            
            // The new column takes the next ordinal, the count before the add: with three columns
            // it becomes number 3, and the size read back from the map afterwards is 4.
            newDF.number = m_numColumns;
            m_columnNames.add( name );
            m_columnTypes.add( CATEGORICAL_TYPE_ATTRIBUTE_TAG );
            // New columns get an empty role string in the roles vector while the record's role
            // stays null.
            m_columnRoles.add( "" );
            m_hash.put( name, newDF );
            
            // The new column becomes the cached one, so a following call for the same name skips
            // the map lookup.
            m_lastName = name;
            m_lastDetails = newDF;
            m_numColumns = m_hash.size();
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * method is used to add a categorical column to this XMLTreeMetaData object.  The column
     * will be treated as a new column unless the column name already exists, then
     * the old column will be modified.
     *
     * @param name the name of the new categorical column.
     * @param levels a String[] containing the values for the levels of this column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean appendCategoricalDataField( String name, String[] levels ) {
        // Copies the array into a Vector and delegates; the list overload then copies it again
        // into the record.
        Vector vec = new Vector();

        for( int i = 0; i < levels.length; i++ )
            vec.add( levels[i] );

        return appendCategoricalDataField( name, vec );
    }
    
    /**
     * method is used to remove all levels from a categorical column leaving it empty.
     *
     * @param name the name of the column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean removeDataFieldLevels( String name ) {
        // Clears both lists in place, so the column stays categorical with zero levels; outputXML
        // then writes it as a self-closing field.
        try {
            if( !getColumn( name ) )
                return false;
            
            if( m_lastDetails.levelNames != null )
                m_lastDetails.levelNames.removeAllElements();
            
            if( m_lastDetails.levelCounts != null )
                m_lastDetails.levelCounts.removeAllElements();
                
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as the name overload with the column picked by ordinal; an out-of-range number returns
     * false.
     */
    public boolean removeDataFieldLevels( int num ) {
        try {
            if( !getColumn( num ) )
                return false;
            
            if( m_lastDetails.levelNames != null )
                m_lastDetails.levelNames.removeAllElements();
            
            if( m_lastDetails.levelCounts != null )
                m_lastDetails.levelCounts.removeAllElements();
                
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * method is used to make the given level the only level of a categorical column,
     * creating the column if it does not exist.
     *
     * @param name the name of the categorical column.
     * @param level the value of the level in question.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean appendCategoricalLevel( String name, String level ) {
        // Since the list overload replaces the level list, the column ends up with this single
        // level and no counts.
        Vector levels = new Vector();
        levels.add( level );
        
        return appendCategoricalDataField( name, levels );
    }
    
    /**
     * reorders the categorical levels while preserving the counts with their
     * respective levels.  If the column or its counts don't exist yet,
     * then setCategoricalLevels is called.
     *
     * @param name the name of the categorical column.
     * @param levels a java.util.Vector containing the values for the levels of this column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean reorderCategoricalLevels( String name, Vector levels ) {
        try {
            // The reorder path needs an existing column with at least one stored count; otherwise
            // setCategoricalLevels sets the new levels, creating the column if absent and dropping
            // any counts.
            if( getColumn( name ) && m_lastDetails.levelCounts != null && m_lastDetails.levelCounts.size() != 0 ) {
                // A non-categorical column that has counts is left unchanged and the method still
                // returns true.
                if( m_lastDetails.type.equals( CATEGORICAL_TYPE_ATTRIBUTE_TAG ) ) {
                    Vector counts = new Vector();
                    
                    for( int i = 0; i < levels.size(); i++ ) {
                        // Each new level is looked up in the old list so its count moves with it.
                        // With levels a, b, c, counts 5, 7, 9 and new order c, a, b, the counts
                        // become 9, 5, 7.
                        int k = m_lastDetails.levelNames.indexOf( levels.get( i ) );
                        
                        // An unknown level aborts before any field is assigned, so the column
                        // keeps its old levels and counts and false is returned.
                        if( k < 0 )
                            throw new Exception();
                        
                        counts.add( m_lastDetails.levelCounts.get( k ) );
                    }
                    
                    // The caller's Vector is stored as is, not copied, so later changes to it show
                    // up in this column; a level left out of it loses its count.
                    m_lastDetails.levelNames = levels;
                    m_lastDetails.levelCounts = counts;
                }
            } else {
                setCategoricalLevels( name, levels );
            }
            
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * method is used to reset the categorical levels of a categorical column.
     *
     * @param name the name of the categorical column.
     * @param levels a java.util.Vector containing the values for the levels of this column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean setCategoricalLevels( String name, Vector levels ) {
        // Elements are cast to String, so the Vector must hold only Strings.
        String[] list = new String[ levels.size() ];
        
        for( int i=0; i < list.length; i++ )
            list[i] = (String) levels.get( i );

        return setCategoricalLevels( name, list );        
    }
    
    /**
     * method is used to reset the categorical levels of a categorical column.
     *
     * @param name the name of the categorical column.
     * @param levels a String[] containing the values for the levels of this column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean setCategoricalLevels( String name, String[] levels ) {
        try {
            // An existing column is made categorical with the given levels and no counts; its
            // statistics and role stay.
            if( getColumn( name ) ) {
                m_lastDetails.type = CATEGORICAL_TYPE_ATTRIBUTE_TAG;
                m_columnTypes.set( m_lastDetails.number, m_lastDetails.type );
                m_lastDetails.levelNames = new Vector();
                
                for( int i = 0; i < levels.length; i++ )
                    m_lastDetails.levelNames.add( levels[i] );
                
                m_lastDetails.levelCounts = null;
                
                return true;
            } 
            
            // Otherwise a new categorical column is appended at the next ordinal with an empty
            // role entry, as in appendCategoricalDataField.
            ColumnDetails newDF = new ColumnDetails();
            newDF.name = name;
            newDF.type = CATEGORICAL_TYPE_ATTRIBUTE_TAG;
            newDF.number = m_numColumns;
            newDF.levelNames = new Vector();
                
            for( int i = 0; i < levels.length; i++ )
                newDF.levelNames.add( levels[i] );
           
            m_columnNames.add( name );
            m_columnTypes.add( CATEGORICAL_TYPE_ATTRIBUTE_TAG );
            m_columnRoles.add( "" );
            m_hash.put( name, newDF );
            
            m_lastName = name;
            m_lastDetails = newDF;
            m_numColumns = m_hash.size();
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * method is used to add a continuous column to this XMLTreeMetaData object.  The column
     * will be treated as a new column unless the column name already exists, then
     * the old column will be modified.
     *
     * @param name the name of the new continuous column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean appendContinousDataField( String name ) {
        // Converting an existing column drops its levels and counts but keeps numeric statistics,
        // quantiles, role, and any string width or blob class name.
        try {
            if( getColumn( name ) ) {
                m_lastDetails.type = CONTINUOUS_TYPE_ATTRIBUTE_TAG;
                m_columnTypes.set( m_lastDetails.number, m_lastDetails.type );
                m_lastDetails.levelNames = null;
                m_lastDetails.levelCounts = null;
                
                return true;
            }
            
            // A new column takes ordinal m_numColumns, gets an empty role entry and becomes the
            // cached column.
            ColumnDetails newDF = new ColumnDetails();
            newDF.type = CONTINUOUS_TYPE_ATTRIBUTE_TAG;
            newDF.name = name;
            newDF.number = m_numColumns;
            m_columnNames.add( name );
            m_columnTypes.add( CONTINUOUS_TYPE_ATTRIBUTE_TAG );
            m_columnRoles.add( "" );
            m_hash.put( name, newDF );
            
            m_lastName = name;
            m_lastDetails = newDF;
            m_numColumns = m_hash.size();
            
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * method is used to add a date time column to this XMLTreeMetaData object.  The column
     * will be treated as a new column unless the column name already exists, then
     * the old column will be modified.
     *
     * @param name the name of the new date time column.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean appendDateTimeDataField( String name ) {
        // Behaves like appendContinousDataField with the date time tag in place of the continuous
        // one.
        try {
            if( getColumn( name ) ) {
                m_lastDetails.type = DATE_TIME_TYPE_ATTRIBUTE_TAG;
                m_columnTypes.set( m_lastDetails.number, m_lastDetails.type );
                m_lastDetails.levelNames = null;
                m_lastDetails.levelCounts = null;
                
                return true;
            }
            
            ColumnDetails newDF = new ColumnDetails();
            newDF.type = DATE_TIME_TYPE_ATTRIBUTE_TAG;
            newDF.name = name;
            newDF.number = m_numColumns;
            m_columnNames.add( name );
            m_columnTypes.add( DATE_TIME_TYPE_ATTRIBUTE_TAG );
            m_columnRoles.add( "" );
            m_hash.put( name, newDF );
            
            m_lastName = name;
            m_lastDetails = newDF;
            m_numColumns = m_hash.size();
            
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * method is used to add a string column to this XMLTreeMetaData object.  The column
     * will be treated as a new column unless the column name already exists, then
     * the old column will be modified.
     *
     * @param name the name of the new string column.
     * @param width the maximum length of String this column can hold.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean appendStringDataField( String name, int width ) {
        // The width overwrites any earlier value and is what outputXML writes as the width
        // attribute.
        try {
            if( getColumn( name ) ) {
                m_lastDetails.type = STRING_TYPE_ATTRIBUTE_TAG;
                m_columnTypes.set( m_lastDetails.number, m_lastDetails.type );
                m_lastDetails.stringWidth = width;
                m_lastDetails.levelNames = null;
                m_lastDetails.levelCounts = null;
                
                return true;
            }
            
            ColumnDetails newDF = new ColumnDetails();
            newDF.type = STRING_TYPE_ATTRIBUTE_TAG;
            newDF.stringWidth = width;
            newDF.name = name;
            
            newDF.number = m_numColumns;
            m_columnNames.add( name );
            m_columnTypes.add( STRING_TYPE_ATTRIBUTE_TAG );
            m_columnRoles.add( "" );
            m_hash.put( name, newDF );
            
            m_lastName = name;
            m_lastDetails = newDF;
            m_numColumns = m_hash.size();
            
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * method is used to add a blob column to this XMLTreeMetaData object.  The column
     * will be treated as a new column unless the column name already exists, then
     * the old column will be modified.
     *
     * @param name the name of the new blob column.
     * @param blobClassName the fully qualified blob class name.
     * @return true if successfully, otherwise false is returned.
     */
    public boolean appendBlobDataField( String name, String blobClassName ) {
        // The class name is stored as given, null included; levels and counts are dropped as in
        // the other type conversions.
        try {
            if( getColumn( name ) ) {
                m_lastDetails.type = BLOB_TYPE_ATTRIBUTE_TAG;
                m_columnTypes.set( m_lastDetails.number, m_lastDetails.type );
                m_lastDetails.blobClassName = blobClassName;
                m_lastDetails.levelNames = null;
                m_lastDetails.levelCounts = null;
                return true;
            }
            
            ColumnDetails newDF = new ColumnDetails();
            newDF.type = BLOB_TYPE_ATTRIBUTE_TAG;
            newDF.blobClassName = blobClassName;
            newDF.name = name;
            newDF.number = m_numColumns;
            
            m_columnNames.add( name );
            m_columnTypes.add( BLOB_TYPE_ATTRIBUTE_TAG );
            m_columnRoles.add( "" );
        
            m_hash.put( name, newDF );
            
            m_lastName = name;
            m_lastDetails = newDF;
            m_numColumns = m_hash.size();
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    /** removes a data field from the XMLTreeMetaData object. */
    public boolean removeDataField( String name ) {
        // Removes the entry at the column's ordinal from all three vectors and from the map, then
        // renumbers the records that came after it. With columns a, b, c, d and b removed, c
        // becomes 1 and d becomes 2.
        if( getColumn( name ) ) {
            int index = m_lastDetails.number;
            m_columnNames.remove( index );
            m_columnTypes.remove( index );
            m_columnRoles.remove( index );
            
            ColumnDetails rem = (ColumnDetails) m_hash.remove( name );
            m_numColumns = m_hash.size();
            
            // The loop starts at the removed ordinal because the vectors have already shifted
            // left, so index rem.number now names the column that followed.
            for( int i = rem.number; i < m_numColumns; i++ ) {
                ColumnDetails cd = (ColumnDetails) m_hash.get( m_columnNames.get( i ) );
                cd.number = i;
            }
            
            // The cache is cleared because it may point to the record just removed.
            m_lastName = "";
            m_lastDetails = null;
            
            return true;
        }
        
        return false;
    }
    
    /** sets the role for a data field. */
    public boolean setDataFieldRole( String name, String role ) {
        // The role is written to both the record and the roles vector, so getColumnRole and
        // getDataFieldsWithRole see the same value.
        if( getColumn( name ) ) {
            m_lastDetails.role = role;
            m_columnRoles.set( m_lastDetails.number, role );
            return true;
        }
        
        return false;
    }

    /** sets the role for a data field. */
    public boolean setDataFieldRole( int num, String role ) {
        if( getColumn( num ) ) {
            m_lastDetails.role = role;
            m_columnRoles.set( num, role );
            return true;
        }
        
        return false;
    }
    
    /** sets the dependent <data-field> role. */
    public boolean setDataFieldRoleDependent( String name ) {
        return setDataFieldRole( name, DEPENDENT_ROLE_ATTRIBUTE_TAG );
    }
    
    /** sets the independent <data-field> role. */
    public boolean setDataFieldRoleIndependent( String name ) {
        return setDataFieldRole( name, INDEPENDENT_ROLE_ATTRIBUTE_TAG );
    }

    /** sets the information <data-field> role. */
    public boolean setDataFieldRoleInformation( String name ) {
        return setDataFieldRole( name, INFORMATION_ROLE_ATTRIBUTE_TAG );
    }

    /** sets the prediction <data-field> role. */
    public boolean setDataFieldRolePrediction( String name ) {
        return setDataFieldRole( name, PREDICTION_ROLE_ATTRIBUTE_TAG );
    }
    
    /** Gets all the column names that have the argument for their type */
    public Vector getDataFieldsWithType( String type ) {
        // Reads the types vector rather than the records, matching the tag exactly; names come
        // back in ordinal order.
        Vector ret = new Vector();
        
        for( int i = 0; i < m_numColumns; i++ ) {
            if( m_columnTypes.get( i ).equals( type ) )
                ret.add( m_columnNames.get( i ) );
        }
        
        return ret;
    }

    /** Gets all the column names that have the argument for their role */
    public Vector getDataFieldsWithRole( String role ) {
        // Columns that never got a role hold an empty string in the roles vector, so passing an
        // empty string lists them.
        Vector ret = new Vector();
        
        for( int i = 0; i < m_numColumns; i++ ) {
            if( m_columnRoles.get( i ).equals( role ) )
                ret.add( m_columnNames.get( i ) );
        }
        
        return ret;
    }
    
    /** updates the number of rows. */
    public boolean setNumRows( long numRows ) {
        m_numRows = numRows;
        return true;
    }

    /** updates the number of rows. */
    public boolean setTableStats( long numRows ) {
        return setNumRows( numRows );
    }
    
    /** not supported; always returns false. */
    public boolean appendUnivariateStats( String name ) {
        return false;
    }

    /** removes the whole data field of the column. */
    public boolean removeUnivariateStats( String name ) {
        return removeDataField( name );
    }

    /** sets the total and missing counts for the column. */
    public boolean appendCounts( String name, long totalFreq, long missingFreq ) {
        // Both counts are stored as doubles; outputXML casts them back to long when writing.
        if( getColumn( name ) ) {
            m_lastDetails.validCount = totalFreq;
            m_lastDetails.missingCount = missingFreq;
            return true;
        }
        
        return false;
    }

    /** appends level counts for the column, making it categorical. */
    public boolean appendCountsCategories(String name, String[] values, long[] frequencies ) {
        // Makes the record categorical without changing the types vector. Level names are taken
        // from values only when the column has none, and the frequencies are appended to any
        // existing counts as decimal strings, so a second call lengthens the counts list instead
        // of replacing it.
        try {
            if( !getColumn( name ) )
                return false;
            
            m_lastDetails.type = XMLTreeMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG;
            
            if( m_lastDetails.levelNames == null ) {
                m_lastDetails.levelNames = new Vector();
                
                for( int i = 0; i < values.length; i++ ) {
                    m_lastDetails.levelNames.add( values[i] );    
                }
            }
            
            if( m_lastDetails.levelCounts == null )
                m_lastDetails.levelCounts = new Vector();
            
            // The loop length is values.length, so frequencies must be at least as long; a shorter
            // array throws midway, leaving the counts appended so far, and false is returned.
            for( int i = 0; i < values.length; i++ )
                m_lastDetails.levelCounts.add( Long.toString( frequencies[i] ) );
                
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }

        return false;        
    }
    
    /**
     * sets the count of a single level of the column, adding the level
     * if it does not exist yet.
     */
    public boolean appendCountsCategory(String name, String value, long frequency ) {
        // A null level is refused before any lookup.
        if( value == null ) 
            return false;
            
        if( getColumn( name ) ) {
            m_lastDetails.type = XMLTreeMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG;
            
            if( m_lastDetails.levelNames == null )
                m_lastDetails.levelNames = new Vector();
            
            if( m_lastDetails.levelCounts == null )
                m_lastDetails.levelCounts = new Vector();

            // An unknown level is appended together with its count; a known level has its count
            // replaced at the same index.
            int index = m_lastDetails.levelNames.indexOf( value );
            
            if( index == -1 ) {
                m_lastDetails.levelNames.add( value );
                m_lastDetails.levelCounts.add( Long.toString( frequency ) );
            } else {
                // When the counts list is shorter than the names list, the count is appended
                // instead: for levels a, b with counts 3 only, setting b to 8 appends and gives
                // counts 3, 8.
                if( m_lastDetails.levelCounts.size() <= index ) {
                    m_lastDetails.levelCounts.add( Long.toString( frequency ) );
                } else {
                    m_lastDetails.levelCounts.set( index, Long.toString( frequency ) );
                }
            }

            return true;
        }
        
        return false;
    }
    
    /** sets the numeric info of a column, creating a continuous column if it does not exist. */
    public boolean appendNumericInfo(String name, double mean, double min, double max, double stdDev,
								 double median, double iqr ) {
        // An existing column has all six values overwritten; an unknown name creates a continuous
        // column carrying them.
        try {
            if( getColumn( name ) ) {
                m_lastDetails.mean = mean;
                m_lastDetails.min = min;
                m_lastDetails.max = max;
                m_lastDetails.stdDev = stdDev;
                m_lastDetails.iqr = iqr;
                m_lastDetails.median = median;
                
                return true;
            } 
            
            // The new record gets the next ordinal and an empty entry in the roles vector, like
            // the other append methods.
            ColumnDetails cd = new ColumnDetails();
            cd.type = CONTINUOUS_TYPE_ATTRIBUTE_TAG;
            cd.number = m_numColumns;
            cd.mean = mean;
            cd.min = min;
            cd.max = max;
            cd.stdDev = stdDev;
            cd.iqr = iqr;
            cd.median = median;

            m_columnNames.add( name );
            m_columnTypes.add( cd.type );
            m_columnRoles.add( "" );
            m_hash.put( name, cd );

            m_lastName = name;
            m_lastDetails = cd;
            m_numColumns = m_hash.size();
            
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /** replaces the numeric info of a column */
    public boolean replaceNumericInfo(String name, double mean, double min, double max, double stdDev, 
										   double median, double iqr) {
        return appendNumericInfo( name, mean, min, max, stdDev, median, iqr );
    }
    
    /** not supported; always returns false. */
    public boolean appendQuantiles(String name, double[] limits, double[] values ) {
        return false;
    }

    /** not supported; always returns false. */
    public boolean appendQuantile(String name, double limit, double value ) {
        return false;
    }
    
    /**
     * Renames in place: the name vector entry at the column's ordinal, the map key and the cached
     * name all move to newName, while the record keeps its ordinal and statistics.
     */
    public boolean modifyColumnName( String oldName, String newName ) {
        if( getColumn( oldName ) ) {
            m_columnNames.set( m_lastDetails.number, newName );
            m_hash.remove( oldName );
            m_lastDetails.name = newName;
            
            m_lastName = newName;
            m_hash.put( newName, m_lastDetails );
            return true;
        }
        
        return false;
    }
    
    /**
     * The record's type is set; the map put stores the same record under the same key, and the
     * types vector is left as it was.
     */
    public boolean modifyColumnType( String oldName, String newType ) {
        if( getColumn( oldName ) ) {
            m_lastDetails.type = newType;
            
            m_lastName = oldName;
            m_hash.put( oldName, m_lastDetails );
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns a copy holding only the named columns. Above 20 columns the copy is built up from
     * the named columns, falling back to copying everything and removing the rest if that returns
     * null; at 20 or fewer the removing approach is used directly.
     */
    public XTMetaData selectiveClone( Vector preservedColumnNames ) {
        // choose the better of the 2 methods
        if( m_numColumns > 20 ) {
            // additiveClone returns null when a named column is unknown, because copying its
            // absent record throws.
            XTMetaData md = additiveClone( preservedColumnNames );
            
            if( md == null )
                return reductiveClone( preservedColumnNames );
            
            return md;
        }
        
        return reductiveClone( preservedColumnNames );
    }
    
    /**
     * Deep-copies everything, then removes each column not named; names not present here are
     * ignored, and the kept columns stay in this object's order.
     */
    private XTMetaData reductiveClone( Vector preservedColumnNames ) {
        XTMetaData clonedMetaData = (XTMetaData) copy();
        
        for( int i = m_numColumns - 1; i >= 0; i-- ) {
            String col = (String) m_columnNames.get( i );
            
            if( !preservedColumnNames.contains( col ) )
                clonedMetaData.removeDataField( col );
        }
        
        return clonedMetaData;
    }
    
    /**
     * Builds the copy in the order of preservedColumnNames, so ordinals follow that list rather
     * than this object's order. Roles and types are read from this object's vectors at each
     * column's old ordinal, and the copy's cache starts empty.
     */
    private XTMetaData additiveClone( Vector preservedColumnNames ) {
        try {
            XTMetaData clonedMetaData = new XTMetaData();

            for( int i = 0; i < preservedColumnNames.size(); i++ ) {
                String col = (String) preservedColumnNames.get( i );
                ColumnDetails cd = (ColumnDetails) m_hash.get( col );
                ColumnDetails newCD = cd.copy();
                newCD.number = i;
                
                clonedMetaData.m_hash.put( col, newCD );
                clonedMetaData.m_columnNames.add( col );
                clonedMetaData.m_columnRoles.add( m_columnRoles.get( cd.number ) );
                clonedMetaData.m_columnTypes.add( m_columnTypes.get( cd.number ) );
                
                clonedMetaData.m_numColumns++;
            }
            
            clonedMetaData.m_numRows = m_numRows;
            return clonedMetaData;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * method is used to clone the XTMetaData object.
     *
     * @return returns the clone of this XTMetaData object.
     */
    public XMLTree copy() {
        // Deep-copies the map and copies the three vectors through the private constructor; the
        // copy starts with an empty cache.
        try {
            return new XTMetaData( m_hash, m_columnNames, m_columnTypes, m_columnRoles, m_numColumns, m_numRows );
        } catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    public Object clone() {
        try {
            return copy();
        } catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overloads rather than overrides Object.equals, so code that calls equals(Object) gets
     * identity comparison. Records are compared through ColumnDetails.equals, which leaves median
     * and iqr out.
     */
    public boolean equals( XTMetaData emd ) {
        if( m_numRows == emd.m_numRows && 
            m_numColumns == emd.m_numColumns && 
            nullCognizantCompare( m_columnNames, emd.m_columnNames ) && 
            nullCognizantCompare( m_columnRoles, emd.m_columnRoles ) && 
            nullCognizantCompare( m_columnTypes, emd.m_columnTypes ) && 
            m_hash.equals( emd.m_hash ) )
            return true;
        
        return false;
    }
    
    public static void test() {}
    
    /**
     * Vectors are copied into new Vectors and the map is deep-copied, so the new object shares no
     * Vector or record with the source.
     */
    private XTMetaData( HashMap hash, Vector cNames, Vector cTypes, Vector cRoles, int cols, long rows ) throws Exception {
        m_columnNames = new Vector( cNames );
        m_columnTypes = new Vector( cTypes );
        m_columnRoles = new Vector( cRoles );
        
        m_hash = copyHashMap( hash, true );
        m_numColumns = cols;
        m_numRows = rows;
    }
    
    /**
     * Takes names, types, roles and counts from the source's getters and builds one ColumnDetails
     * per name by querying the source. The map gets one entry per name, while m_numColumns is the
     * source's own count.
     */
    private void init( XMLTreeMetaData metaData ) {
        m_columnNames = metaData.getColumnNames();
        m_columnTypes = metaData.getColumnTypes();
    	m_columnRoles = metaData.getColumnRoles();
        m_numColumns = metaData.getNumColumns();
        m_numRows = metaData.getNumRows();

        m_hash = new HashMap();
        int numColumns = m_columnNames.size();
        for ( int i = 0; i < numColumns; i++ ) {
            String colName = (String) m_columnNames.get( i );
            ColumnDetails cd = new ColumnDetails( metaData, colName );
            m_hash.put( colName, cd );
        }
    }
    
    /**
     * The getters return clones and the map is deep-copied, so the new object shares no Vector or
     * record with emd; its cache starts empty.
     */
    private void init( XTMetaData emd ) {
        m_columnNames = emd.getColumnNames();
        m_columnTypes = emd.getColumnTypes();
    	m_columnRoles = emd.getColumnRoles();
        m_numColumns = emd.getNumColumns();
        m_numRows = emd.getNumRows();

        m_hash = copyHashMap( emd.m_hash, true );
    }
    
    /**
     * Equal when both are null, or both are non-null and v1.equals(v2); one null and one not is
     * unequal.
     */
    public static boolean nullCognizantCompare( Object v1, Object v2 ) {
        boolean thisNull = (v1 == null);
        boolean emdNull = (v2 == null);
        
        if( thisNull != emdNull )
            return false;
        
        if( !thisNull )
            return v1.equals( v2 );
        
        return true;
    }
    
    /**
     * With deep set each ColumnDetails is copied, so edits to one map's records leave the other
     * alone; otherwise the map is new but the records are shared.
     */
    private HashMap copyHashMap( HashMap orig, boolean deep ) {
        if( !deep ) 
            return new HashMap( orig );

        HashMap copy = new HashMap();
        Set keys = orig.keySet();
        Iterator iterate = keys.iterator();
        
        while( iterate.hasNext() ) {
            String key = (String) iterate.next();
            ColumnDetails cd = (ColumnDetails) orig.get( key );
            copy.put( key, cd.copy() );
        }
        
        return copy;
    }
    
    /**
     * Caches the column at the given ordinal. An ordinal outside the names vector throws inside
     * the try, which is printed and gives false.
     */
    private boolean getColumn( int colNum ) {
        try {
            String colName = (String) m_columnNames.get( colNum );
            
            // A matching cached name skips the map lookup.
            if( colName.equals( m_lastName ) )
                return true;
            
            m_lastName = colName;
            m_lastDetails = (ColumnDetails) m_hash.get( colName );

            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Returns whether the name exists and, if so, leaves its record in m_lastDetails for the
     * caller to read.
     */
    private boolean getColumn( String colName ) {
        try {
            // The empty name is kept out of the cache check because m_lastName starts as, and is
            // reset to, the empty string while m_lastDetails is null; without the length test an
            // empty name would report a column with no record.
            if( colName.length() > 0 && colName.equals( m_lastName ) )
                return true;

            Object obj = m_hash.get( colName );
            // An unknown name leaves the cache as it was.
            if( obj == null )
                return false;

            m_lastName = colName;
            m_lastDetails = (ColumnDetails) obj;
            
            return true;
        } catch( Exception e ) {
            // A null name throws at length() and ends here, giving false.
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Holds one column's full state: ordinal, name, type, role, numeric statistics, counts, string
     * width or blob class, and the level and quantile lists. Level counts and quantile values are
     * Strings paired by index with levelNames and quantileLimits.
     */
    private static class ColumnDetails {
        public int number = 0;
        public String name = null;
        public String type = null;
        public String role = null;
        public double mean = 0;
        public double min = 0;
        public double max = 0;
        public double stdDev = 0;
        /**
         * median and iqr start as NaN, unlike the other statistics which start at 0.
         */
        public double iqr = java.lang.Double.NaN;
        public double median = java.lang.Double.NaN;
        public double validCount = 0;
        public double missingCount = 0;
        public int stringWidth = 0;
        public String blobClassName = null;
        public Vector levelNames = null;
        public Vector levelCounts = null;
        public Vector quantileLimits = null;
        public Vector quantileValues = null;
        
        public ColumnDetails() {}
        
        /**
         * Reads one column out of a generic meta data object through its public queries. An empty
         * role becomes null so that outputXML leaves the role attribute out.
         */
        public ColumnDetails( XMLTreeMetaData md, String cn ) {
            name = cn;
            number = md.nameToOrdinal( name );
            type = md.getColumnType( cn );
            role = md.getColumnRole( cn );
            
            if( role.equals( "" ) )
                role = null;
            
            if( md.isCategoricalColumn( cn ) ) {
                levelNames = md.getCategoricalDataFieldLevels( cn );
                
                int numLevels = levelNames.size();
                for( int i = 0; i < numLevels; i++ ) {
                    // The counts list is created on the first level only, so a categorical column
                    // with no levels keeps null counts.
                    if( i == 0 && levelCounts == null )
                        levelCounts = new Vector();
                    
                    levelCounts.add( md.getLevelCount( cn, (String) levelNames.get( i ) ) );
                }
            } else if( md.isStringColumn( cn ) )
                stringWidth = md.getStringDataFieldWidth( cn );
            else if( md.isBlobColumn( cn ) )
                blobClassName = md.getBlobDataFieldClassName( cn );
            else {
                // Columns that are not categorical, string or blob take quantiles; an empty result
                // is stored as null so outputXML writes a self-closing numeric info node.
                quantileLimits = md.getQuantileLimits( cn );

                if( quantileLimits.size() == 0 )
                    quantileLimits = null;
                
                quantileValues = md.getQuantileValues( cn );

                if( quantileValues.size() == 0 )
                    quantileValues = null;
            }
            
            // Median and iqr are not read here and keep their NaN defaults.
            mean = md.getColumnMean( cn );
            min = md.getColumnMin( cn );
            max = md.getColumnMax( cn );
            stdDev = md.getColumnStandardDeviation( cn );
            validCount = md.getColumnRowCount( cn );
            missingCount = md.getColumnMissingCount( cn );
        }
            
        /**
         * This copies all fields. The Vectors are cloned shallowly; their String elements
         * are shared.
         */
        public ColumnDetails copy() {
            ColumnDetails newCD = new ColumnDetails();
            newCD.name = this.name;
            newCD.number = this.number;
            newCD.type = this.type;
            newCD.role = this.role;
            
            if( this.levelNames != null )
                newCD.levelNames = (Vector) this.levelNames.clone();
            
            if( this.levelCounts != null )    
                newCD.levelCounts = (Vector) this.levelCounts.clone();
            
            if( this.quantileLimits != null )
                newCD.quantileLimits = (Vector) this.quantileLimits.clone();
            
            if( this.quantileValues != null )
                newCD.quantileValues = (Vector) this.quantileValues.clone();

            newCD.stringWidth = this.stringWidth;
            newCD.blobClassName = this.blobClassName;
            newCD.mean = this.mean;
            newCD.min = this.min;
            newCD.max = this.max;
            newCD.stdDev = this.stdDev;
            newCD.iqr = this.iqr;
            newCD.median = this.median;
            newCD.validCount = this.validCount;
            newCD.missingCount = this.missingCount;
            
            return newCD;
        }
        
        public boolean equals( Object obj ) {
            if( obj instanceof ColumnDetails )
                return equals( (ColumnDetails) obj );
            
            return false;
        }
        
        /**
         * Doubles are compared with ==, so a NaN in any compared statistic makes two records
         * unequal; median and iqr are not compared.
         */
        public boolean equals( ColumnDetails cd ) {
            if( cd == this )
                return true;
            
            if( cd.number == this.number &&
                cd.stringWidth == this.stringWidth && 
                cd.mean == this.mean &&
                cd.min == this.min &&
                cd.max == this.max &&
                cd.stdDev == this.stdDev &&
                cd.validCount == this.validCount &&
                cd.missingCount == this.missingCount &&
                nullCognizantCompare( cd.blobClassName, this.blobClassName ) && 
                nullCognizantCompare( cd.name, this.name ) &&
                nullCognizantCompare( cd.type, this.type ) &&
                nullCognizantCompare( cd.role, this.role ) &&
                nullCognizantCompare( this.levelCounts, cd.levelCounts ) &&
                nullCognizantCompare( this.levelNames, cd.levelNames ) &&
                nullCognizantCompare( this.quantileLimits, cd.quantileLimits ) &&
                nullCognizantCompare( this.quantileValues, cd.quantileValues ) )
                return true;
            
            return false;
        }
    }
    
    /**
     * This escapes the five XML special characters for use inside attribute values. For example,
     * a<"b" becomes a&lt;&quot;b&quot;. A null input is returned as null, and concatenation then
     * prints the text null.
     */
    private String convertToXML( String s ) {
        if( s == null )
            return s;
        
        StringBuffer sb = new StringBuffer();
        
        for( int i = 0; i < s.length(); i++ ) {
            switch( s.charAt(i) ){
                case ('"'):  sb.append("&quot;");break;
                case ('&'):  sb.append("&amp;");break;
                case ('\''):  sb.append("&apos;");break;
                case ('<'):  sb.append("&lt;");break;
                case ('>'):  sb.append("&gt;");break;
                default: sb.append(s.charAt(i));
            }
        }      
        
        return sb.toString();
    }
    
    /**
     * Receives SAX events in document order and drives the append methods of the target object.
     * m_currentColumn is the field being described; m_attribute is a Vector of level values inside
     * a categorical data field, or a two-element Vector array of parallel lists inside a numeric
     * info or counts node.
     */
    private static class MDSaxHandler extends DefaultHandler {
        private XTMetaData m_metaData = null;
        private String m_currentColumn = null;
        private Object m_attribute = null;
        
        public MDSaxHandler( XTMetaData md ) {
            m_metaData = md;
        }
        
        public void startElement( String uri, String localName, String qName, Attributes attributes ) {
            if( qName.equals( XMLTreeMetaData.DATA_FIELD_NODE_TAG ) ) {
                m_currentColumn = attributes.getValue( XMLTreeMetaData.NAME_ATTRIBUTE_TAG );
                String type = attributes.getValue( XMLTreeMetaData.TYPE_ATTRIBUTE_TAG );
                String role = attributes.getValue( XMLTreeMetaData.ROLE_ATTRIBUTE_TAG );
                
                // A categorical field is created with an empty level list; the levels from the
                // child nodes are collected in m_attribute and applied at the end tag, because the
                // append copies the list it is given.
                if( type.equals( XMLTreeMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG ) ) {
                    m_attribute = new Vector();
                    m_metaData.appendCategoricalDataField( m_currentColumn, (Vector) m_attribute );
                } else if( type.equals( XMLTreeMetaData.STRING_TYPE_ATTRIBUTE_TAG ) ) {
                    // A missing width attribute makes parseInt throw, which ends the whole parse.
                    int stringWidth = Integer.parseInt( attributes.getValue( XMLTreeMetaData.WIDTH_ATTRIBUTE_TAG ) );
                    m_metaData.appendStringDataField( m_currentColumn, stringWidth );
                } else if( type.equals( XMLTreeMetaData.BLOB_TYPE_ATTRIBUTE_TAG ) ) {
                    String blobClassName = attributes.getValue( XMLTreeMetaData.BLOB_CLASS_NAME_ATTRIBUTE_TAG );
                    m_metaData.appendBlobDataField( m_currentColumn, blobClassName );
                } else if( type.equals( XMLTreeMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG ) )
                    m_metaData.appendDateTimeDataField( m_currentColumn );
                else
                    m_metaData.appendContinousDataField( m_currentColumn );

                // The role is applied only when the attribute is present, leaving the record's
                // role null otherwise.
                if ( role != null ) m_metaData.setDataFieldRole( m_currentColumn, role );
            } else if( qName.equals( XMLTreeMetaData.LEVEL_NODE_TAG ) )
                ((Vector) m_attribute).add( attributes.getValue( XMLTreeMetaData.VALUE_ATTRIBUTE_TAG ) );
            else if( qName.equals( XMLTreeMetaData.TABLE_STATS_NODE_TAG ) ) {
                // The row count is set before any univariate statistics arrive, matching the order
                // outputXML writes.
                long numRows = Long.parseLong( attributes.getValue( XMLTreeMetaData.ROW_COUNT_ATTRIBUTE_TAG ) );
                m_metaData.setTableStats( numRows );
            } else if( qName.equals( XMLTreeMetaData.UNIVARIATE_STATS_NODE_TAG ) )
                m_currentColumn = attributes.getValue( XMLTreeMetaData.FIELD_ATTRIBUTE_TAG );
            else if( qName.equals( XMLTreeMetaData.NUMERIC_INFO_NODE_TAG ) ) {
                // Numeric info for an unknown field name creates a continuous column through
                // appendNumericInfo.
                m_metaData.appendNumericInfo( m_currentColumn, 
                                              Double.parseDouble( attributes.getValue( XMLTreeMetaData.MEAN_ATTRIBUTE_TAG ) ),
                                              Double.parseDouble( attributes.getValue( XMLTreeMetaData.MINIMUM_ATTRIBUTE_TAG ) ),
                                              Double.parseDouble( attributes.getValue( XMLTreeMetaData.MAXIMUM_ATTRIBUTE_TAG ) ),
                                              Double.parseDouble( attributes.getValue( XMLTreeMetaData.STANDARD_DEVIATION_ATTRIBUTE_TAG ) ),
                                              Double.parseDouble( attributes.getValue( XMLTreeMetaData.MEDIAN_ATTRIBUTE_TAG ) ),
                                              Double.parseDouble( attributes.getValue( XMLTreeMetaData.IQR_ATTRIBUTE_TAG ) ) );

                // Fresh lists gather the quantile limits and values from the child nodes until the
                // end tag.
                m_attribute = new java.util.Vector[2];
                ((Vector[]) m_attribute)[0] = new Vector();
                ((Vector[]) m_attribute)[1] = new Vector();
            } else if( qName.equals( XMLTreeMetaData.QUANTILE_NODE_TAG ) ) {
                String limit = attributes.getValue( XMLTreeMetaData.QUANTILE_LIMIT_ATTRIBUTE_TAG );
                String value = attributes.getValue( XMLTreeMetaData.QUANTILE_VALUE_ATTRIBUTE_TAG );
                ((Vector[]) m_attribute)[0].add( limit );
                ((Vector[]) m_attribute)[1].add( value );
            } else if( qName.equals( XMLTreeMetaData.COUNTS_NODE_TAG ) ) {
                // The totals are stored at once; fresh lists then gather category names and
                // frequencies until the end tag.
                m_metaData.appendCounts( m_currentColumn, 
                                         Long.parseLong( attributes.getValue( XMLTreeMetaData.TOTAL_FREQUENCY_ATTRIBUTE_TAG ) ),
                                         Long.parseLong( attributes.getValue( XMLTreeMetaData.MISSING_FREQUENCY_ATTRIBUTE_TAG ) ) );

                m_attribute = new java.util.Vector[2];
                ((Vector[]) m_attribute)[0] = new Vector();
                ((Vector[]) m_attribute)[1] = new Vector();
            } else if( qName.equals( XMLTreeMetaData.CATEGORY_NODE_TAG ) ) {
                String value = attributes.getValue( XMLTreeMetaData.VALUE_ATTRIBUTE_TAG );
                String freq = attributes.getValue( XMLTreeMetaData.FREQUENCY_ATTRIBUTE_TAG );
                ((Vector[]) m_attribute)[0].add( value );
                ((Vector[]) m_attribute)[1].add( freq );
            }
        }
        
        public void endElement( String uri, String localName, String qName ) {
            if( qName.equals( XMLTreeMetaData.DATA_FIELD_NODE_TAG ) ) {
                // Re-applying the collected levels replaces the empty list given at the start tag;
                // it also clears counts, which costs nothing because the data dictionary comes
                // before the statistics.
                if( m_attribute != null && m_attribute instanceof Vector )
                    m_metaData.appendCategoricalDataField( m_currentColumn, (Vector) m_attribute );
                
                m_attribute = null;
            } else if( qName.equals( XMLTreeMetaData.NUMERIC_INFO_NODE_TAG ) ) {
                Vector limitVec = ((Vector[]) m_attribute)[0];
                Vector valueVec = ((Vector[]) m_attribute)[1];
                int num = limitVec.size();
                
                if( num > 0 ) {
                    double[] limits = new double[num];
                    double[] values = new double[num];
                    
                    for( int i = 0; i < num; i++ ) {
                        limits[i] = Double.parseDouble( (String) limitVec.get( i ) );
                        values[i] = Double.parseDouble( (String) valueVec.get( i ) );
                    }
                    
                    // appendQuantiles in this class returns false without storing, so quantile
                    // entries are parsed, and must be numbers, but are not kept.
                    m_metaData.appendQuantiles( m_currentColumn, limits, values );
                }
                
                m_attribute = null;
            } else if( qName.equals( XMLTreeMetaData.COUNTS_NODE_TAG ) ) {
                Vector nameVec = ((Vector[]) m_attribute)[0];
                Vector countVec = ((Vector[]) m_attribute)[1];
                int num = nameVec.size();
                
                if( num > 0 ) {
                    String[] levels = new String[num];
                    long[] counts = new long[num];
                    
                    for( int i = 0; i < num; i++ ) {
                        levels[i] = (String) nameVec.get( i );
                        counts[i] = Long.parseLong( (String) countVec.get( i ) );
                    }
                    
                    // The dictionary step left level names set and counts null, so this stores the
                    // counts in file order next to the existing names.
                    m_metaData.appendCountsCategories( m_currentColumn, levels, counts );
                }
                
                m_attribute = null;
            }
        }
    }


    /**
     * Copies the field definition of fromColumn under newName, taking role, type and width from
     * the source.
     */
    public boolean appendCopyDataField(XTMetaData fromMD, int fromColumn, String newName){
	    return appendCopyDataField( fromMD, fromColumn, newName, null, null, -1);
    }

    public boolean appendCopyDataField(XTMetaData fromMD, int fromColumn, String newName,
                String newRole, String newDataType, int newStringWidth){
		/*
		Append a column based on a column of another metadata object. If the new column already exists
		it is overwritten. The 3 String parameters can be set to null and the int parameter can be set to -1
		to take the value from the source column.
		*/
	    try {
		    if (newName == null) {
			    // A null newName takes the source column's name; an out-of-range fromColumn gives
			    // an empty name.
			    newName = fromMD.ordinalToName(fromColumn);
		    }
		    if (newRole == null) {
			    newRole = fromMD.getColumnRole(fromColumn);
		    }
		    if (newDataType == null) {
			    // An unrecognised type creates a continuous column; a categorical copy starts with
			    // no levels, and a blob copy takes the source's blob class whatever the other
			    // arguments say.
			    newDataType = fromMD.getColumnType(fromColumn);
		    }
		    if (newStringWidth < 0) {
			    // A negative width means the source's width, which is 0 for a column whose width
			    // was never set.
			    newStringWidth = fromMD.getStringDataFieldWidth(fromColumn);
		    }
				// create a new column
            if ( newDataType.equals(CATEGORICAL_TYPE_ATTRIBUTE_TAG) )
                appendCategoricalDataField(newName, new String[0]);
            else if ( newDataType.equals(STRING_TYPE_ATTRIBUTE_TAG) )
                appendStringDataField(newName, newStringWidth);
            else if ( newDataType.equals(DATE_TIME_TYPE_ATTRIBUTE_TAG) )
                appendDateTimeDataField(newName);
            else if ( newDataType.equals(BLOB_TYPE_ATTRIBUTE_TAG) )
                appendBlobDataField(newName, fromMD.getBlobDataFieldClassName(fromColumn) );
            else
                appendContinousDataField(newName);
		    // The role is set once the column exists. A source with no role yields an empty string
		    // here, which is stored as a non-null role, so outputXML then writes an empty role
		    // attribute; levels, counts and statistics of the source are not copied.
		    setDataFieldRole( newName, newRole);
	    }
	    catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
	}
}
