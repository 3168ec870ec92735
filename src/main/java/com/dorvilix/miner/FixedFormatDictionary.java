/*
 * Holds a data dictionary for fixed-width records: each named column has a type, role, start
 * position, width and decimal count, stored as an Entry. Entries come from a comma-separated or
 * XML file, from an S-PLUS-style format string, or from direct addEntry calls, and every path
 * funnels through addEntry. addEntry keeps three structures in step: a name list in
 * first-insertion order, a name list sorted by start position, and a name-to-Entry map.
 * Index-based getters read the insertion-order list and getOrdered* getters read the sorted list.
 * The dictionary can be written back as CSV or XML and turned into XTMetaData or XTProps column
 * settings.
 */
package com.dorvilix.miner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FixedFormatDictionary
{
    /**
     * Column names in the order they were first added; a later update to the same name keeps its
     * slot here.
     */
    private Vector   m_names = null;
    /**
     * Column names sorted by ascending start, kept in order by addToSortedList and
     * moveInSortedList; entries with no start (-1) are appended at the end.
     */
    private LinkedList m_orderedNames = null;
    /**
     * Maps each column name to its Entry; holds the same names as both lists.
     */
    private HashMap  m_entries = null;
    
    public static String COLUMN_NODE_TAG      = "Column";
    public static String DICTIONARY_NODE_TAG  = "Dictionary";
    public static String NAME_ATTRIBUTE_TAG   = "name";
    public static String ROLE_ATTRIBUTE_TAG   = "role";
    public static String TYPE_ATTRIBUTE_TAG   = "type";
    public static String START_ATTRIBUTE_TAG  = "start";
    public static String WIDTH_ATTRIBUTE_TAG  = "width";
    public static String DECIMALS_ATTRIBUTE_TAG = "decimals";
    
    public FixedFormatDictionary()
    {
        m_names = new Vector();
        m_orderedNames = new LinkedList();
        m_entries = new HashMap(); 
    }
    
    /**
     * Tries the file as comma-separated text first and parses it again as XML only when that pass
     * added no entries, so an XML file whose lines hold no commas is read by the second pass.
     */
    public FixedFormatDictionary(File file)
    {
        this();
        
        try
        {
            InputStream istream = new FileInputStream(file);
            
            initTextFile(istream);
            
            istream.close();
            
            if (isEmpty())
            {
                istream = new FileInputStream(file);                
                initXMLFile(istream);
                
                istream.close();
            }
            
        }
        catch (FileNotFoundException e)
        {
            // Open or read failures are only printed, leaving an empty or partly filled
            // dictionary.
            e.printStackTrace();
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }        
    }    

    /**
     * Adds a new column or updates an existing one in place. On update every field, including null
     * type or role, overwrites the stored one, so the caller must pass the full set of values.
     */
    public void addEntry(Entry entry)
    {
        Object previous = m_entries.get(entry.name);
        
        // Type and role are matched case-insensitively against the XTMetaData constants and
        // replaced by the canonical constant; any other value, including an empty string, becomes
        // null.
        entry.type = addProperType(entry.type);
        entry.role = addProperRole(entry.role);
        
        if (previous == null)
        {            
            m_names.add(entry.name);   
            m_entries.put(entry.name, entry);
            addToSortedList(entry);
        }
        else
        {
            Entry newEntry = (Entry)previous;
            
            boolean diffStart = (entry.start != newEntry.start);
            
            // Runs before start is overwritten below, because moveInSortedList compares against
            // the stored entry's old start when it finds its current slot.
            if (diffStart)
                moveInSortedList(entry);
            
            newEntry.role = entry.role;
            newEntry.type = entry.type;
            newEntry.start = entry.start;
            newEntry.width = entry.width;
            newEntry.decimals = entry.decimals;
        }
    }
    
    /**
     * Builds an Entry from optional arguments; a null or empty string and a null Integer leave
     * that field at its unset default (null or -1).
     */
    public void addEntry(String name, String type, String role, Integer start, 
                        Integer width, Integer decimals)
    {
        Entry e = new Entry();
        e.name = name;
        if ((role != null) && (role.length() > 0))
            e.role = role;
        if ((type != null) && (type.length() > 0))
            e.type = type;
        if (start != null)
            e.start = start.intValue();
        if (width != null)
            e.width = width.intValue();
        if (decimals != null)
            e.decimals = decimals.intValue();
        addEntry(e);
    }

    private String addProperRole(String role)
    {
        if (role == null)
            return null;
            
        if (role.compareToIgnoreCase(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG;
        if (role.compareToIgnoreCase(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG;
        if (role.compareToIgnoreCase(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG;
        if (role.compareToIgnoreCase(XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG;
        
        return null;
    }
    
    private String addProperType(String type)
    {
        if (type == null)
            return null;
            
        if (type.compareToIgnoreCase(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;
        if (type.compareToIgnoreCase(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.STRING_TYPE_ATTRIBUTE_TAG;
        if (type.compareToIgnoreCase(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG;
        if (type.compareToIgnoreCase(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG) == 0)
            return XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG;

        return null;
    }
    
    /**
     * Inserts the name before the first listed entry whose start is greater than or equal to the
     * new start, so a new entry goes ahead of existing ones with an equal start. Example: starts
     * 1, 5, 10 and a new start of 5 give 1, new, 5, 10.
     */
    private void addToSortedList(Entry newEntry)
    {
        // An entry with no start position is appended without scanning.
        if (newEntry.start == -1)
        {
            m_orderedNames.add(newEntry.name);
            return;
        }
    
        Iterator iter = m_orderedNames.iterator();
        int index = 0;
        while(iter.hasNext())
        {
            String name = (String)iter.next();
            Entry thisEntry = (Entry)m_entries.get(name);
            if (thisEntry.start >= newEntry.start)
            {
                m_orderedNames.add(index, newEntry.name);
                return;
            }
            ++index;
        }
        
        m_orderedNames.addLast(newEntry.name);
    }
    
    /**
     * Moves an existing name to the slot its new start requires in a single scan that records both
     * where it must be removed and where it must be inserted.
     */
    private void moveInSortedList(Entry newEntry)
    {
        Iterator iter = m_orderedNames.iterator();
        boolean removedIndex = false;
        boolean addedIndex = false;
        int index = 0;
        int addIndex = -1;
        int removeIndex = -1;
        while(iter.hasNext() && (!removedIndex || !addedIndex))
        {
            String name = (String)iter.next();
            Entry thisEntry = (Entry)m_entries.get(name);
            // A start of -1 never sets an insertion slot, so such an entry is removed and appended
            // at the end.
            if ((newEntry.start != -1) && !addedIndex && (thisEntry.start >= newEntry.start))
            {
                // The entry is itself the first one at or past the new start, so every earlier
                // entry starts before it and its slot is already correct; the list is left
                // unchanged. Example: starts A=1, B=5, C=10 with B moved to 3 returns here.
                if (thisEntry.name.equals(newEntry.name))
                    return;
                addIndex = index;
                addedIndex = true;
            }
            else
            if (!removedIndex && thisEntry.name.equals(newEntry.name))
            {
                removeIndex = index;
                removedIndex = true;
            }
            ++index;
        }
        
        m_orderedNames.remove(removeIndex);
        
        if (!addedIndex)
            m_orderedNames.addLast(newEntry.name);
        else
        {
            // Removing the old slot first shifts later positions left by one. Example: A=1, B=5,
            // C=10 with A moved to 7 records remove 0 and add 2, so A is inserted at 1, giving B,
            // A, C.
            if (addIndex > removeIndex)
                m_orderedNames.add(addIndex-1, newEntry.name);
            else
                m_orderedNames.add(addIndex, newEntry.name);
        }
    }

    public boolean isEmpty()
    {
        return (m_names.size() == 0);    
    }
    public List getNames()
    {            
        // Both name getters return copies, so changes made by the caller do not affect the
        // dictionary.
        return (List)m_names.clone();
    }

    public List getOrderedNames()
    {
        return (List)m_orderedNames.clone();
    }
    
    public String getType(int index)
    {
        return getType((String)m_names.get(index));
    }
    
    public String getType(String name)
    {
        Entry entry = (Entry)m_entries.get(name); 
        if (entry == null)
            return null;           
        else
            return entry.type;        
    }

    /**
     * Index-based ordered getters look the name up by start order; the String overloads below give
     * the same result as the plain getters.
     */
    public String getOrderedType(int index)
    {
        return getType((String)m_orderedNames.get(index));
    }
    
    public String getOrderedType(String name)
    {
        return getType(name);
    }

    public String getRole(int index)
    {    
        return getRole((String)m_names.get(index));
    }
    
    public String getRole(String name)
    {
        Entry entry = (Entry)m_entries.get(name);
            
        if (entry == null)
            return null;
        else
            return entry.role;
    }

    public String getOrderedRole(int index)
    {    
        return getRole((String)m_orderedNames.get(index));
    }
    
    public String getOrderedRole(String name)
    {
        return getRole(name);
    }

    public int getStart(int index)
    {
        return getStart((String)m_names.get(index));
    }
    
    /**
     * Returns -1 both for an unknown name and for a column with no start.
     */
    public int getStart(String name)
    {
        Entry entry = (Entry)m_entries.get(name);
        if (entry == null)
            return -1;
        else
            return entry.start;
    }

    public int getOrderedStart(int index)
    {
        return getStart((String)m_orderedNames.get(index));
    }
    
    public int getOrderedStart(String name)
    {
        return getStart(name);
    }
   
    public int getWidth(int index)
    {
        return getWidth((String)m_names.get(index));
    }
    
    public int getWidth(String name)
    {
        Entry entry = (Entry)m_entries.get(name);
        if (entry == null)
            return -1;
        else
            return entry.width;
    }

    public int getOrderedWidth(int index)
    {
        return getWidth((String)m_orderedNames.get(index));
    }
    
    public int getOrderedWidth(String name)
    {
        return getWidth(name);
    }
   
    public int getDecimals(int index)
    {
        return getDecimals((String)(m_names.get(index)));
    }
    
    /**
     * Returns 0, not -1, for an unknown name or unset decimals.
     */
    public int getDecimals(String name)
    {
        Entry entry = (Entry)m_entries.get(name);
        if ((entry == null) || (entry.decimals == -1))
            return 0;
        else
            return entry.decimals;
    }

    public int getOrderedDecimals(int index)
    {
        return getDecimals((String)(m_orderedNames.get(index)));
    }
    
    public int getOrderedDecimals(String name)
    {
        return getDecimals(name);
    }
        
    
    /**
     * For each column in insertion order, writes the type under columns/<name>/datatype and the
     * role under columns/<name>/role, reusing one path array whose last two slots are overwritten
     * each time. Null type or role is skipped.
     */
    public void appendToModifyColumnsProps(XTProps ret)
    {
        
        String[] path = new String[]{"columns", "", ""};
        Entry entry = null;
        
        for (int loop=0; loop<m_names.size(); ++loop)
        {   
            path[1] = (String)m_names.get(loop);
            entry = (Entry)m_entries.get(path[1]);
        
            if (entry.type != null)
            {
                path[2] = "datatype";
                ret.set(path, entry.type);
            }
            
            if (entry.role != null)
            {
                path[2] = "role";
                ret.set(path, entry.role);
            }
        }
    }
    
    /**
     * Appends one data field per typed column in insertion order, choosing the append call by
     * type; categorical fields start with no category values. A role is set even when the type is
     * null, in which case no field was appended for that name.
     */
    public void setXTMetaData(XTMetaData ret)
    {
        Entry dd = null;
        
        String name = null;
        for (int i=0; i < m_names.size(); ++i)
        {
            name = (String)m_names.get(i);
            dd = (Entry)m_entries.get(name);
            
            if (dd.type != null)
            {
                if (dd.type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                    ret.appendCategoricalDataField(name, new String[0]);
                else
                if (dd.type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
                    ret.appendContinousDataField(name);
                else
                if (dd.type.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
                    ret.appendDateTimeDataField(name);
                else
                if (dd.type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
                    ret.appendStringDataField(name, 33);
            }
            
            if (dd.role != null)
            {
               ret.setDataFieldRole(name, dd.role);
            }
        }    
    }
    
    /**
     * Any exception from building the metadata makes this return null.
     */
    public XTMetaData getXTMetaData()
    {
        try
        {
            XTMetaData ret = new XTMetaData();
            setXTMetaData(ret);
            return ret;
        }
        catch (Exception e)
        {
            return null;
        }        
    }

    /**
     * Compares insertion-order names and the entry map, relying on Entry.equals; the sorted list
     * is not compared, since it follows from the entries' start values.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof FixedFormatDictionary)
        {
            FixedFormatDictionary fixed = (FixedFormatDictionary)obj;
            return XTMetaData.nullCognizantCompare(m_names, fixed.m_names) && 
                   XTMetaData.nullCognizantCompare(m_entries, fixed.m_entries);
        }
        return false;
    }
    
    /**
     * A deep copy puts a fresh Entry from copy() under each key; a shallow copy shares the Entry
     * objects with the source map.
     */
    private static HashMap copyHashMap(HashMap map, boolean deep)
    {
        if (!deep)
           return new HashMap(map);
           
        HashMap ret = new HashMap();
        
        Set set = map.keySet();
        Iterator iterate = set.iterator();
        String key = null;
        Entry entry = null;
        while (iterate.hasNext())
        {
            key = (String)iterate.next();
            entry = (Entry)map.get(key);
            ret.put(key, entry.copy());
        }
        
        return ret;
    }
    
    /**
     * Loads the same dictionary from a text and an XML file, prints whether they compare equal,
     * and prints the XML one's metadata.
     */
    public static void test()
    {
        try
        {
            File text = new File("d:\\dataDictionary.txt");
            FixedFormatDictionary ffd_text = new FixedFormatDictionary(text);
            
            File xml = new File("d:\\dataDictionary.xml");
            FixedFormatDictionary ffd_xml = new FixedFormatDictionary(xml);
            
            System.out.println("XML equals TXT? " + ffd_text.equals(ffd_xml));

            
            System.out.println(ffd_xml.getXTMetaData().writeToString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("failed.");
        }
    }
    
    /**
     * Copies the name lists and deep-copies the entries, so later addEntry calls on either
     * dictionary leave the other unchanged.
     */
    private FixedFormatDictionary(FixedFormatDictionary ffd)
    {
        m_names = (Vector)ffd.m_names.clone();
        m_orderedNames = (LinkedList)ffd.m_orderedNames.clone();
        m_entries = copyHashMap(ffd.m_entries, true);
    }
    
    
    /**
     * Writes the attributes of one Column element; null type or role becomes an empty string and
     * unset numbers are written as -1. On reading back, empty type or role turns into null in
     * addEntry and -1 parses to the unset value.
     */
    protected void writeEntryInfoXML(String name, Entry entry, Writer writer) throws IOException
    {
        String type = (entry.type == null)? "" : entry.type;
        String role = (entry.role == null)? "" : entry.role;
    
        writer.write(NAME_ATTRIBUTE_TAG + "=\"" + name + "\" ");
        writer.write(TYPE_ATTRIBUTE_TAG + "=\"" + type + "\" ");
        writer.write(ROLE_ATTRIBUTE_TAG + "=\"" + role + "\" ");
        writer.write(START_ATTRIBUTE_TAG + "=\"" + entry.start + "\" ");
        writer.write(WIDTH_ATTRIBUTE_TAG + "=\"" + entry.width + "\" ");
        writer.write(DECIMALS_ATTRIBUTE_TAG + "=\"" + entry.decimals + "\" ");
    }
    
    /**
     * Writes the six fields in the order handleEntryFromCSV reads them, separated by a comma and a
     * space.
     */
    protected void writeEntryInfoCSV(String name, Entry entry, Writer writer) throws IOException
    {
        String type = (entry.type == null)? "" : entry.type;
        String role = (entry.role == null)? "" : entry.role;
    
        writer.write(name); writer.write(", " + type ); 
        writer.write(", " + role); writer.write(", " + entry.start); 
        writer.write(", " + entry.width); writer.write(", " + entry.decimals); 
    }
    
    /**
     * Writes one line per column in insertion order using the platform default charset. The writer
     * is flushed but not closed, so the caller keeps ownership of the stream.
     */
    public void saveCSV(OutputStream outs)
    {
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(outs);
       
            String      name = null;
            Entry entry = null;
            for (int i=0; i < m_names.size(); ++i)
            {
                name = (String)m_names.get(i);
                entry = (Entry)m_entries.get(name);
                
                writeEntryInfoCSV(name, entry, writer);
                
                writer.write("\n");
            }
            
            writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }        
    }
    
    /**
     * Writes a UTF-8 Dictionary document with one self-closing Column element per column in
     * insertion order; an empty dictionary produces an empty Dictionary element. The stream is
     * flushed, not closed.
     */
    public void saveXML(OutputStream outs)
    {
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(outs, "UTF-8");
        
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("\n");
        
            if (m_names.size() == 0)
            {
                writer.write("<" + DICTIONARY_NODE_TAG + "/>\n");
            }
            else
            {
                String      name = null;
                Entry entry = null;
            
                writer.write("<" + DICTIONARY_NODE_TAG + ">\n"); 
            
                for (int i=0; i < m_names.size(); ++i)
                {
                    name = (String)m_names.get(i);
                    entry = (Entry)m_entries.get(name);
                
                    writer.write("\t<" + COLUMN_NODE_TAG + " ");
                    writeEntryInfoXML(name, entry, writer);
                    writer.write("/>\n");
                }
                
                writer.write("</" + DICTIONARY_NODE_TAG + ">\n"); 
            }
            
            writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * One column definition; -1 in start, width or decimals means the value was not given.
     */
    protected class Entry
    {
        public String  name = null;
        public String  type = null;
        public String  role = null;
        public int     start = -1;
        public int     width = -1;
        public int     decimals = -1;            
        
        public Entry()
        {}
        
        public Entry(String name, String type, String role, int start, int width, int decimals)
        {
            this.name = name;
            this.type = type;
            this.role = role;
            this.start = start;
            this.width = width;
            this.decimals = decimals;
        }
        
        public boolean equals(Object object)
        {
            if (object instanceof Entry)
            {
                return 
                    (((Entry)object).start == start) && 
                    (((Entry)object).width == width) &&
                    (((Entry)object).decimals == decimals) &&
                    XTMetaData.nullCognizantCompare(((Entry)object).name, name) && 
                    XTMetaData.nullCognizantCompare(((Entry)object).type, type) &&
                    XTMetaData.nullCognizantCompare(((Entry)object).role, role);
            }
            
            return false;
        }
        
        public Entry copy()
        {
            return new Entry(name, type, role, start, width, decimals);
        }
    }
    

    /**
     * Parses each line as one column; lines without a comma leave the name null and are skipped.
     * Read errors end parsing silently, but a non-numeric number field throws
     * NumberFormatException out of this method.
     */
    private void initTextFile(InputStream ins)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        
        try
        {
            String line = null;
            Entry entry = null;
            
            while ((line = reader.readLine()) != null)
            {
                entry = new Entry();
                handleEntryFromCSV(line, entry);
                
                if (entry.name != null)
                    addEntry(entry);
            }
        }
        catch (IOException e) {}
    }

    /**
     * Splits the line on commas into name, type, role, start, width and decimals; missing trailing
     * fields keep their defaults and text after a sixth comma is ignored. Example: "age,
     * continuous, independent, 10, 3" gives name "age", type "continuous", role "independent",
     * start 10, width 3 and decimals -1.
     */
    protected void handleEntryFromCSV(String line, Entry entry)
    {
        int position = line.indexOf(',');
        int newPosition = -1;
        int length = line.length();
        
        String temp = "";
        
        if (position != -1)
        {
            // The name is taken as written, without trimming, while every later field is trimmed
            // and ignored when empty.
            entry.name = line.substring(0,position);
            
            newPosition = line.indexOf(',', position+1);
            
            if (newPosition == -1)
            {
                temp = line.substring(position+1,length).trim();
                if (temp.length() > 0) entry.type = temp;
            }
            else
            {
                temp = line.substring(position+1,newPosition).trim();
                if (temp.length() > 0) entry.type = temp;
                
                position = newPosition;
                
                newPosition = line.indexOf(',', position+1);
                
                if (newPosition == -1)
                {
                    temp = line.substring(position+1,length).trim();
                    if (temp.length() > 0) entry.role = temp;
                }
                else
                {
                    temp = line.substring(position+1,newPosition).trim();
                    if (temp.length() > 0) entry.role = temp;
                    
                    position = newPosition;
                    
                    newPosition = line.indexOf(',', position+1);
                    
                    if (newPosition == -1)
                    {
                        temp = line.substring(position+1,length).trim();
                        if (temp.length() > 0) entry.start = Integer.parseInt(temp);
                    }
                    else
                    {
                        temp = line.substring(position+1,newPosition).trim();
                        if (temp.length() > 0) entry.start = Integer.parseInt(temp);
                        
                        position = newPosition;
                        
                        newPosition = line.indexOf(',', position+1);
                        
                        if (newPosition == -1)
                        {
                            temp = line.substring(position+1,length).trim();
                            if (temp.length() > 0) entry.width = Integer.parseInt(temp);
                        }
                        else
                        {
                            temp = line.substring(position+1,newPosition).trim();
                            if (temp.length() > 0) entry.width = Integer.parseInt(temp);
                            
                            position = newPosition;
                            
                            newPosition = line.indexOf(',', position+1);
                            
                            // The decimals field ends at the next comma if there is one, otherwise
                            // at the end of the line.
                            if (newPosition == -1)
                                newPosition = length;                            
                            
                            temp = line.substring(position+1,newPosition).trim();
                            if (temp.length() > 0) entry.decimals = Integer.parseInt(temp);
                        }
                    }
                }
            }
        }
    }
    
    
    
    /**
     * Parses the stream with SAX, adding each Column element as it is reached; any exception ends
     * parsing silently and keeps the entries already added.
     */
    private void initXMLFile(InputStream ins)
    {
        try
        {
		    DictionarySaxHandler customHandler = new DictionarySaxHandler(this);
		 
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    // keep external entities from being resolved
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
		        
		    saxParser.parse(ins, customHandler);
		    
		    ins.close();
		}
		catch (Exception e) {}

    }
    
	/**
	 * Inner class, so handleEntryFromXML and addEntry act on the enclosing dictionary; when
	 * created by initXMLFile, m_ffd refers to that same object.
	 */
	public class DictionarySaxHandler extends DefaultHandler 
	{
        private FixedFormatDictionary m_ffd = null;
        
        public DictionarySaxHandler(FixedFormatDictionary ffd)
        {
            m_ffd = ffd;
        }
        
	    public void startElement(String uri, String localName,String qName, 
	                Attributes attributes)
		{
            // Only Column elements create entries; the Dictionary root and any other elements are
            // ignored.
            if (qName.equals(COLUMN_NODE_TAG))
            {
                Entry entry = new Entry();
                handleEntryFromXML(attributes, entry);
                addEntry(entry);
            }
        }
	}
	
	/**
	 * Copies each attribute that is present into the entry; absent attributes keep the defaults,
	 * and non-numeric start, width or decimals throw NumberFormatException.
	 */
	protected void handleEntryFromXML(Attributes attributes, Entry entry)
	{
	    String temp = null;
	        
	    entry.name = attributes.getValue(NAME_ATTRIBUTE_TAG);
	        
	    temp = attributes.getValue(TYPE_ATTRIBUTE_TAG);
	    if (temp != null) entry.type = temp;
	    
	    temp = attributes.getValue(ROLE_ATTRIBUTE_TAG);
	    if (temp != null) entry.role = temp;
	            
	    temp = attributes.getValue(START_ATTRIBUTE_TAG);
	    if (temp != null) entry.start = Integer.parseInt(temp);
	        
	    temp = attributes.getValue(WIDTH_ATTRIBUTE_TAG);
	    if (temp != null) entry.width = Integer.parseInt(temp);
	        
	    temp = attributes.getValue(DECIMALS_ATTRIBUTE_TAG);
	    if (temp != null) entry.decimals = Integer.parseInt(temp);	    
	  
	    temp = attributes.getValue("new_name");
	    temp = null;
	}
	
    
    /**
     * Compiled on first use and reused by later calls.
     */
    private static Pattern m_splusFormatPattern = null;
    
    /**
     * Builds columns from a format string such as "%5s %8.2f %*3". Each %-item gives an optional
     * width, optional decimals after a dot, and a conversion code; positions are 1-based and
     * advance by each width. That example yields var1 (string, start 1, width 5), var2
     * (continuous, start 6, width 8, decimals 2), and skips 3 characters.
     */
    public static FixedFormatDictionary createFixedFormatDictionaryFromSplusFormatString(String format)
    {
        FixedFormatDictionary ffd = new FixedFormatDictionary();
    
        int     readPos = 1;
        int     varNum = 1;
        
        Matcher m;
        
        if (m_splusFormatPattern == null)
        {
            m_splusFormatPattern = Pattern.compile("%([0-9]*)[.]?([0-9]*)([^ ,%]*)", Pattern.DOTALL);
        }
        m = m_splusFormatPattern.matcher(format);

        while (m.find())
        {
            String  widthString = m.group(1);
            String  decString = m.group(2);
            String  cmd = m.group(3);
            int     width = 0;
            int     dec = -1;
            
            try
            {
                // No width digits leave the width at 0, so the next column starts at the same
                // position.
                width = Integer.parseInt(widthString);
            }
            catch (Exception ex) {}
        
            try
            {
                dec = Integer.parseInt(decString);
            }
            catch (Exception ex) {}
                
            String  type = null;
            
            // An empty conversion code is treated like 's'; any unrecognised code also becomes a
            // string column.
            switch (cmd.length() < 1 ? 's' : cmd.charAt(0))
            {
            case 's':
                 type = XTMetaData.STRING_TYPE_ATTRIBUTE_TAG;
                break;
            case 'f':
            case 'd':
                 type = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;
                break;
            case 'D':
                type = XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG;
                break;
            case '*':
                type = null;
                try
                {
                    // A skip item takes its width from the digits directly after '*', up to the
                    // first non-digit, and adds no column.
                    width = Integer.parseInt(cmd.substring(1).replaceAll("[^0-9].*$", ""));
                }
                catch (Exception ex) {}
                break;
            default:
                type = XTMetaData.STRING_TYPE_ATTRIBUTE_TAG;
                break;
            }
            
            if (type != null)
            {
                ffd.addEntry("var" + varNum,
                             type,
                             null,
                             new Integer(readPos),
                             new Integer(width),
                             (dec < 0) ? null : new Integer(dec));
                // Only added columns are numbered, so skipped items do not leave gaps in the var
                // names.
                varNum++;
            }
            
            readPos += width;
        }
        
        
        return ffd;
    }    
}
