/*
 * Keeps per-column statistics for a table as a DOM subtree under a single ColumnStats element, and
 * reads them back. The subtree holds an optional TableStats child with the row count, then one
 * UnivariateStats child per column with Counts, Category, NumericInfo and Quantile elements below
 * it. Every column-level method first runs findUnivariateStats, which stores the matched element
 * in lastStatsEntry; the helpers that follow then read or write only that element. A lookup
 * therefore has to come before each read or append. Lookups are cached by the last name or index
 * searched.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ColumnStats {

    /**
     * Owner document, used as the factory for every element this class creates.
     */
    protected Document document       = null;
    /**
     * Root ColumnStats element; all lookups walk its direct children only.
     */
    protected Element  dataStatsNode  = null;

    /**
     * Cursor set by findUnivariateStats and read by every getLastFound*, append* and modify
     * method, so it must be set by a successful lookup first.
     */
    protected Element lastStatsEntry        = null;
    /**
     * Cache key for name lookups: a repeated search for this name returns true without walking the
     * children. It is cleared to "" when the cursor is set by index or removed.
     */
    protected String  lastStatsName         = "";
    /**
     * Cache key for index lookups, -1 when the cursor was set by name or cleared.
     */
    protected int     lastStatsSearch       = -1;
    /**
     * When non-null, new UnivariateStats entries are inserted before this node instead of being
     * appended at the end.
     */
    protected Element firstPostUnivariateNode = null;

    /**
     * Element tag names that make up the statistics subtree.
     */
    public static String DATA_STATS_NODE_TAG       = "ColumnStats";
    public static String TABLE_STATS_NODE_TAG      = "TableStats";
    public static String UNIVARIATE_STATS_NODE_TAG = "UnivariateStats";
    public static String COUNTS_NODE_TAG           = "Counts";
    public static String CONTINUOUS_STATS_NODE_TAG = "ContStats";
    public static String CATEGORY_NODE_TAG         = "Category";
    public static String NUMERIC_INFO_NODE_TAG     = "NumericInfo";
    public static String QUANTILE_NODE_TAG         = "Quantile";
    public static String BIVARIATE_STATS_NODE_TAG  = "BivariateStats";
    public static String CORRELATION_NODE_TAG      = "Correlation";

    /**
     * Attribute names; all values are stored as strings and parsed back on read.
     */
    public static String ROW_COUNT_ATTRIBUTE_TAG           = "rowCount";
    public static String FIELD_ATTRIBUTE_TAG               = "field";
    public static String TOTAL_FREQUENCY_ATTRIBUTE_TAG     = "totalFreq";
    public static String MISSING_FREQUENCY_ATTRIBUTE_TAG   = "missingFreq";
    public static String VALUE_ATTRIBUTE_TAG               = "value";
    public static String FREQUENCY_ATTRIBUTE_TAG           = "freq";
    public static String MINIMUM_ATTRIBUTE_TAG             = "minimum";
    public static String MAXIMUM_ATTRIBUTE_TAG             = "maximum";
    public static String MEAN_ATTRIBUTE_TAG                = "mean";
    public static String STANDARD_DEVIATION_ATTRIBUTE_TAG  = "standardDeviation";
    public static String MEDIAN_ATTRIBUTE_TAG              = "median";
    public static String IQR_ATTRIBUTE_TAG                 = "interQuartileRange";
    public static String QUANTILE_LIMIT_ATTRIBUTE_TAG      = "quantileLimit";
    public static String QUANTILE_VALUE_ATTRIBUTE_TAG      = "quantileValue";
    public static String NAME_1_ATTRIBUTE_TAG              = "name1";
    public static String NAME_2_ATTRIBUTE_TAG              = "name2";

    /**
     * Creates an empty root element from the document. DOM createElement does not attach it, so
     * the caller must insert getElement() into the tree itself.
     */
    public ColumnStats(Document doc) throws Exception
    {
        try
        {
            document = doc;
            dataStatsNode = document.createElement(DATA_STATS_NODE_TAG);
        }
        catch (Exception e)
        {
            throw new Exception("Couldn't create MetaData object.");
        }
    }

    /**
     * Wraps an existing ColumnStats element so it can be read or extended. Any other node name, or
     * any failure while reading it, is reported as the same generic exception.
     */
    public ColumnStats(Element xml) throws Exception
    {
        try
        {
            document = xml.getOwnerDocument();
            dataStatsNode = xml;
            // The fields are assigned before this check, but the constructor throws on a mismatch,
            // so no instance is left holding the wrong element.
            if (!xml.getNodeName().equals(DATA_STATS_NODE_TAG))
                { throw new Exception(); }
        }
        catch (Exception e)
        {
            throw new Exception("Couldn't create MetaData object.");
        }
    }
    
    public Element getElement() { return dataStatsNode; }

    /**
     * Returns -1.0 when no column matches, but NaN when the column exists and has no Counts
     * element. For example, a column added by appendUnivariateStats alone yields NaN.
     */
    public double getColumnRowCount(String name)
    {
        if (this.findUnivariateStats(name) == true)
            { return this.getLastFoundColumnRowCount(); }
        return -1.0;
    }

    /**
     * num is a zero-based position among UnivariateStats children only, as counted by
     * findUnivariateStats(int).
     */
    public double getColumnRowCount(int num)
    {
        if (this.findUnivariateStats(num) == true)
            { return this.getLastFoundColumnRowCount(); }
        return -1.0;
    }

    public double getColumnMissingCount(String name)
    {
        if (this.findUnivariateStats(name) == true)
            { return this.getLastFoundColumnMissingCount(); }
        return -1.0;
    }

    public double getColumnMissingCount(int num)
    {
        if (this.findUnivariateStats(num) == true)
            { return this.getLastFoundColumnMissingCount(); }
        return -1.0;
    }

    /**
     * Mean, min, max and standard deviation all come from the column's NumericInfo attributes.
     * They follow the same -1.0 (no column) versus NaN (no value) split as the row count.
     */
    public double getColumnMean(String name)
    {
        if (this.findUnivariateStats(name) == true)
            { return this.getLastFoundColumnMean(); }
        return -1.0; 
    }

    public double getColumnMean(int num)
    {
        if (this.findUnivariateStats(num) == true)
            { return this.getLastFoundColumnMean(); }
        return -1.0; 
    }

    public double getColumnMin(String name)
    {
        if (this.findUnivariateStats(name) == true)
            { return this.getLastFoundColumnMin(); }
        return -1.0; 
    }

    public double getColumnMin(int num)
    {
        if (this.findUnivariateStats(num) == true)
            { return this.getLastFoundColumnMin(); }
        return -1.0; 
    }

    public double getColumnMax(String name)
    {
        if (this.findUnivariateStats(name) == true)
            { return this.getLastFoundColumnMax(); }
        return -1.0;
    }

    public double getColumnMax(int num)
    {
        if (this.findUnivariateStats(num) == true)
            { return this.getLastFoundColumnMax(); }
        return -1.0;  
    }

    public double getColumnStandardDeviation(String name)
    {
        if (this.findUnivariateStats(name) == true)
            { return this.getLastFoundColumnStandardDeviation(); }
        return -1.0;
    }

    public double getColumnStandardDeviation(int num)
    {
        if (this.findUnivariateStats(num) == true)
            { return this.getLastFoundColumnStandardDeviation(); }
        return -1.0;  
    }

    /**
     * Reads rowCount from the root's first child, which setTableStats keeps as TableStats. An
     * empty root, an unparsable value or a first child without the attribute all end up as 0.
     */
    public long getNumRows()
    {
        try
        {
            // Assumes the first child is an element; a DOM text node here would fail the cast and
            // give 0.
            Element tableStats = (Element)dataStatsNode.getFirstChild();
            return Long.parseLong(tableStats.getAttribute(ROW_COUNT_ATTRIBUTE_TAG));
        }
        catch (Exception e)
        {
            return 0L;
        }
    }
    
    /**
     * Returns the freq string of the Category whose value equals level. It returns "0" for an
     * unknown column, and also when no Counts element or no matching Category exists.
     */
    public String getLevelCount(String col, String level)
    {
        try
        {
            if (!this.findUnivariateStats(col))
                return "0";
            
            Element counts = null;
            // The walk has no null check. Running past the last sibling throws, and the catch
            // turns that into "0".
            counts = (Element)lastStatsEntry.getFirstChild();
            while (true)
            {
                if (COUNTS_NODE_TAG.equals(counts.getNodeName()))
                    break;
                counts = (Element)counts.getNextSibling();
            }
            
            // Categories are matched in document order, so if a level was appended twice, the
            // first entry's frequency wins.
            Element category = (Element)counts.getFirstChild();
            while (true)
            {
                if (level.equals(category.getAttribute(VALUE_ATTRIBUTE_TAG)))
                    break;
                category = (Element)category.getNextSibling();
            }
            
            return category.getAttribute(FREQUENCY_ATTRIBUTE_TAG);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "0";
        }
    }
    
    /**
     * Lists the quantileLimit of every child of the column's NumericInfo, in the order they were
     * appended. The Vector is empty for an unknown column, and it may also be empty or partly
     * filled if an exception occurs.
     */
    public Vector getQuantileLimts(String name)
    {
        Vector ret = new Vector();
        try
        {
            if (this.findUnivariateStats(name))
            {
                Element numericInfo = null;
                // NumericInfo is located by its minimum attribute, not by tag name, matching how
                // the quantile append methods find it.
                numericInfo = (Element)lastStatsEntry.getFirstChild();
                while (numericInfo != null)
                {
                    if (numericInfo.hasAttribute(MINIMUM_ATTRIBUTE_TAG)) { break; }
                    numericInfo = (Element)numericInfo.getNextSibling();
                }

                // If no NumericInfo exists, numericInfo is null here and the exception is caught,
                // leaving the Vector empty.
                NodeList limits = numericInfo.getChildNodes();
                int numLimits   = limits.getLength();
                for (int i = 0; i < numLimits; i++)
                {
                    Element limit = (Element)limits.item(i);
                    ret.add(limit.getAttribute(QUANTILE_LIMIT_ATTRIBUTE_TAG));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
        
    /**
     * Same walk as getQuantileLimts but collects quantileValue, so index i of both Vectors refers
     * to the same Quantile element.
     */
    public Vector getQuantileValues(String name)
    {
        Vector ret = new Vector();
        try
        {
            if (this.findUnivariateStats(name))
            {
                Element numericInfo = null;
                numericInfo = (Element)lastStatsEntry.getFirstChild();
                while (numericInfo != null)
                {
                    if (numericInfo.hasAttribute(MINIMUM_ATTRIBUTE_TAG)) { break; }
                    numericInfo = (Element)numericInfo.getNextSibling();
                }

                NodeList limits = numericInfo.getChildNodes();
                int numLimits   = limits.getLength();
                for (int i = 0; i < numLimits; i++)
                {
                    Element limit = (Element)limits.item(i);
                    ret.add(limit.getAttribute(QUANTILE_VALUE_ATTRIBUTE_TAG));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    
    /**
     * Keeps TableStats as the root's first child, which getNumRows depends on. It creates the
     * element on an empty root, inserts it in front of existing children, or updates it in place.
     */
    public boolean setTableStats(long numRows)
    {
        try
        {
            Element tableStats = null;
            // The cast requires the first child to be an element. Any failure is reported as
            // false.
            Element first = (Element)dataStatsNode.getFirstChild();
            if (first == null)
            {
                tableStats = document.createElement(TABLE_STATS_NODE_TAG);
                tableStats.setAttribute(ROW_COUNT_ATTRIBUTE_TAG, Long.toString(numRows));
                dataStatsNode.appendChild(tableStats);
            }
            else if (!first.getNodeName().equals(TABLE_STATS_NODE_TAG))
            {
                // Inserting before the existing first child, rather than appending, keeps
                // getNumRows reading the right element.
                tableStats = document.createElement(TABLE_STATS_NODE_TAG);
                tableStats.setAttribute(ROW_COUNT_ATTRIBUTE_TAG, Long.toString(numRows));
                dataStatsNode.insertBefore(tableStats, first);
            }
            else
            {
                tableStats = first;
                tableStats.setAttribute(ROW_COUNT_ATTRIBUTE_TAG, Long.toString(numRows));
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames a column by rewriting its field attribute. It returns false when oldName is not
     * found.
     */
    public boolean modifyColumnName(String oldName, String newName)
    {
        try
        {
            if (this.findUnivariateStats(oldName) == false)
                { return false; }

            lastStatsEntry.setAttribute(FIELD_ATTRIBUTE_TAG, newName);
            // Moves the name cache to the new name so the cursor stays valid for a lookup by
            // newName. A lookup by oldName will rescan and fail.
            lastStatsName = newName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds an empty UnivariateStats entry for the name, or leaves an existing one untouched. Both
     * cases return true, so repeated calls do not create duplicates.
     */
    public boolean appendUnivariateStats(String name)
    {
        try
        {
            if (this.findUnivariateStats(name) == false)
            {
                Element us = document.createElement(UNIVARIATE_STATS_NODE_TAG);
                us.setAttribute(FIELD_ATTRIBUTE_TAG, name);
                // A successful lookup also moves the cursor, but a new entry is not cached. The
                // next append for this name rescans and finds it.
                if (firstPostUnivariateNode != null)
                    { dataStatsNode.insertBefore(us, firstPostUnivariateNode); }
                else
                    { dataStatsNode.appendChild(us); }
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Detaches the column's entry from the root. It returns false when the name is unknown.
     */
    public boolean removeUnivariateStats(String name)
    {
        try
        {
            if (this.findUnivariateStats(name) == false)
                return false;
            
            dataStatsNode.removeChild(lastStatsEntry);
            // Both cache keys are cleared so no later lookup can hit the cache and reuse the
            // detached element.
            lastStatsName   = "";
            lastStatsSearch = -1;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    
    /**
     * Creates the column's Counts element on first call and overwrites totalFreq and missingFreq
     * on later calls. It must run before the category methods, which need an existing Counts.
     */
    public boolean appendCounts(String name, long totalFreq, long missingFreq)
    {
        try
        {
            if (this.findUnivariateStats(name) == false)
                { return false; }
            // This helper matches by tag name, while the category and getter methods find Counts
            // by its totalFreq attribute. Both find the element this method builds.
            Element counts = findChildNodeOfType(COUNTS_NODE_TAG, lastStatsEntry);
            if (counts == null)
            {
                counts = document.createElement(COUNTS_NODE_TAG);
                counts.setAttribute(TOTAL_FREQUENCY_ATTRIBUTE_TAG, Long.toString(totalFreq));
                counts.setAttribute(MISSING_FREQUENCY_ATTRIBUTE_TAG, Long.toString(missingFreq));
                lastStatsEntry.appendChild(counts);
            }
            else
            {
                counts.setAttribute(TOTAL_FREQUENCY_ATTRIBUTE_TAG, Long.toString(totalFreq));
                counts.setAttribute(MISSING_FREQUENCY_ATTRIBUTE_TAG, Long.toString(missingFreq));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appends one Category per value/frequency pair under the column's Counts. Earlier categories
     * are kept, not replaced, so calling twice with the same values adds duplicates.
     */
    public boolean appendCountsCategories(String name, String [] values, long [] frequencies)
    {
        try
        {
            // Arrays of unequal length are rejected before any change, for example 3 values with 2
            // frequencies returns false. If one array is null, the exception is caught and the
            // result is false.
            if (frequencies.length != values.length)
                { return false; }
            if (this.findUnivariateStats(name) == false)
                { return false; }
            Element counts = null;
            // Without a Counts element the loop ends with null, and the first appendChild throws,
            // so the method returns false having added nothing.
            counts = (Element)lastStatsEntry.getFirstChild();
            while (counts != null)
                       { if (counts.hasAttribute(TOTAL_FREQUENCY_ATTRIBUTE_TAG)) { break; } counts = (Element)counts.getNextSibling(); }
            // Any failure part way through returns false but keeps the categories already
            // appended.
            for (int i = 0; i < values.length; i++)
            {
                Element category = document.createElement(CATEGORY_NODE_TAG);
                category.setAttribute(VALUE_ATTRIBUTE_TAG,     values[i]);
                category.setAttribute(FREQUENCY_ATTRIBUTE_TAG, Long.toString(frequencies[i]));
                counts.appendChild(category);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Single-pair form of appendCountsCategories; it also requires appendCounts to have run for
     * the column.
     */
    public boolean appendCountsCategory(String name, String value, long frequency)
    {
        try
        {
            if (this.findUnivariateStats(name) == false)
                { return false; }
            Element counts = null;
            counts = (Element)lastStatsEntry.getFirstChild();
            while (counts != null)
                       { if (counts.hasAttribute(TOTAL_FREQUENCY_ATTRIBUTE_TAG)) { break; } counts = (Element)counts.getNextSibling(); }
            Element category = document.createElement(CATEGORY_NODE_TAG);
            category.setAttribute(VALUE_ATTRIBUTE_TAG,     value);
            category.setAttribute(FREQUENCY_ATTRIBUTE_TAG, Long.toString(frequency));
            counts.appendChild(category);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Creates the column's NumericInfo on first call, or overwrites all six attributes in place.
     * The values are stored as Double.toString output and read back with Double.parseDouble by the
     * getters.
     */
    public boolean appendNumericInfo(String name, double mean, double min, double max,
                                                  double stdDev, double median, double iqr)
    {
        try
        {
            if (this.findUnivariateStats(name) == false)
                { return false; }
            // The quantile methods locate this same element by its minimum attribute, so they only
            // work after this method has run.
            Element ni = findChildNodeOfType(NUMERIC_INFO_NODE_TAG, lastStatsEntry);

            if (ni == null)
            {
                ni = document.createElement(NUMERIC_INFO_NODE_TAG);
                ni.setAttribute(MEAN_ATTRIBUTE_TAG,               Double.toString(mean));
                ni.setAttribute(MINIMUM_ATTRIBUTE_TAG,            Double.toString(min));
                ni.setAttribute(MAXIMUM_ATTRIBUTE_TAG,            Double.toString(max));
                ni.setAttribute(STANDARD_DEVIATION_ATTRIBUTE_TAG, Double.toString(stdDev));
                ni.setAttribute(MEDIAN_ATTRIBUTE_TAG,             Double.toString(median));
                ni.setAttribute(IQR_ATTRIBUTE_TAG,                Double.toString(iqr));
                lastStatsEntry.appendChild(ni);
            }
            else
            {
                ni.setAttribute(MEAN_ATTRIBUTE_TAG,               Double.toString(mean));
                ni.setAttribute(MINIMUM_ATTRIBUTE_TAG,            Double.toString(min));
                ni.setAttribute(MAXIMUM_ATTRIBUTE_TAG,            Double.toString(max));
                ni.setAttribute(STANDARD_DEVIATION_ATTRIBUTE_TAG, Double.toString(stdDev));
                ni.setAttribute(MEDIAN_ATTRIBUTE_TAG,             Double.toString(median));
                ni.setAttribute(IQR_ATTRIBUTE_TAG,                Double.toString(iqr));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appends one Quantile per limit/value pair under the column's NumericInfo, after any Quantile
     * already there. It returns false if the lengths differ, the column is unknown or NumericInfo
     * is missing.
     */
    public boolean appendQuantiles(String name, double [] limits, double [] values)
    {
        try
        {
            if (limits.length != values.length)
                { return false; }
            if (this.findUnivariateStats(name) == false)
                { return false; }

            Element numericInfo = null;
            // If NumericInfo is absent, numericInfo ends as null and the first appendChild throws,
            // so the result is false.
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (numericInfo != null)
            {
                if (numericInfo.hasAttribute(MINIMUM_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }

            // A partial failure keeps the quantiles already appended, yet still reports false.
            for (int i = 0; i < values.length; i++)
            {
                Element quantile = document.createElement(QUANTILE_NODE_TAG);
                quantile.setAttribute(QUANTILE_LIMIT_ATTRIBUTE_TAG, Double.toString(limits[i]));
                quantile.setAttribute(QUANTILE_VALUE_ATTRIBUTE_TAG, Double.toString(values[i]));
                numericInfo.appendChild(quantile);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Single-pair form of appendQuantiles with the same NumericInfo precondition.
     */
    public boolean appendQuantile(String name, double limit, double value)
    {
        try
        {
            if (this.findUnivariateStats(name) == false)
                { return false; }

            Element numericInfo = null;
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (numericInfo != null)
            {
                if (numericInfo.hasAttribute(MINIMUM_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }

            Element quantile = document.createElement(QUANTILE_NODE_TAG);
            quantile.setAttribute(QUANTILE_LIMIT_ATTRIBUTE_TAG, Double.toString(limit));
            quantile.setAttribute(QUANTILE_VALUE_ATTRIBUTE_TAG, Double.toString(value));
            numericInfo.appendChild(quantile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Scans the cursor's children for the first one carrying totalFreq, which is the Counts
     * element, and parses it. Running off the end or failing to parse throws, and the result is
     * NaN.
     */
    protected double getLastFoundColumnRowCount()
    {
        Element numericInfo = null;
        try
        {
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (true)
            {
                if (numericInfo.hasAttribute(TOTAL_FREQUENCY_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }
            return Double.parseDouble(numericInfo.getAttribute(TOTAL_FREQUENCY_ATTRIBUTE_TAG));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Double.NaN;
        }
    }
    
    /**
     * Same scan for missingFreq, also held by Counts.
     */
    protected double getLastFoundColumnMissingCount()
    {
        Element numericInfo = null;
        try
        {
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (true)
            {
                if (numericInfo.hasAttribute(MISSING_FREQUENCY_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }
            return Double.parseDouble(numericInfo.getAttribute(MISSING_FREQUENCY_ATTRIBUTE_TAG));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Double.NaN;
        }
    }

    /**
     * The remaining getters scan for a NumericInfo attribute (mean, minimum, maximum,
     * standardDeviation) and return NaN when it is absent.
     */
    protected double getLastFoundColumnMean()
    {
        Element numericInfo = null;
        try
        {
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (true)
            {
                if (numericInfo.hasAttribute(MEAN_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }
            return Double.parseDouble(numericInfo.getAttribute(MEAN_ATTRIBUTE_TAG));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Double.NaN;
        }
    }

    protected double getLastFoundColumnMin()
    {
        Element numericInfo = null;
        try
        {
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (true)
            {
                if (numericInfo.hasAttribute(MINIMUM_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }
            return Double.parseDouble(numericInfo.getAttribute(MINIMUM_ATTRIBUTE_TAG));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Double.NaN;
        }
    }

    protected double getLastFoundColumnMax()
    {
        try
        {
            Element numericInfo = null;
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (true)
            {
                if (numericInfo.hasAttribute(MAXIMUM_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }
            return Double.parseDouble(numericInfo.getAttribute(MAXIMUM_ATTRIBUTE_TAG));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Double.NaN;
        }
    }

    protected double getLastFoundColumnStandardDeviation()
    {
        try
        {
            Element numericInfo = null;
            numericInfo = (Element)lastStatsEntry.getFirstChild();
            while (true)
            {
                if (numericInfo.hasAttribute(STANDARD_DEVIATION_ATTRIBUTE_TAG)) { break; }
                numericInfo = (Element)numericInfo.getNextSibling();
            }
            return Double.parseDouble(numericInfo.getAttribute(STANDARD_DEVIATION_ATTRIBUTE_TAG));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Double.NaN;
        }
    }

    /**
     * Returns the first direct child of searchFrom whose tag equals type, or null if there is
     * none. Casting every child assumes the subtree holds only elements, as this class builds it.
     */
    protected Element findChildNodeOfType(String type, Element searchFrom) throws Exception
    {
        NodeList searchList = searchFrom.getChildNodes();
        int listLength      = searchList.getLength();
        for (int i = 0; i < listLength; i++)
        {
            Element ret = (Element)searchList.item(i);
            if (ret.getNodeName().equals(type))
                { return ret; }
        }

        return null;
    }

    /**
     * Sets the cursor to the num-th UnivariateStats child, counting from zero and skipping other
     * tags. With children TableStats, UnivariateStats(a), UnivariateStats(b), num 1 selects b.
     */
    protected boolean findUnivariateStats(int num)
    {
        // A repeat of the last index search returns true without rescanning.
        if (num != lastStatsSearch)
        {
            int i = 0;
            Element child = (Element)dataStatsNode.getFirstChild();
            while (child != null)
            {
                if (child.getNodeName().equals(UNIVARIATE_STATS_NODE_TAG) == true)
                {
                    // i counts only UnivariateStats elements, so a leading TableStats does not
                    // shift the numbering.
                    if (i == num)
                    {
                        lastStatsEntry  = child;
                        lastStatsName   = "";
                        lastStatsSearch = num;
                        return true;
                    }
                    i++;
                }
                child = (Element)child.getNextSibling();
            }
            return false;
        }
        return true;
    }

    /**
     * Sets the cursor to the first root child whose field attribute equals columnName, and returns
     * whether one was found. A repeat of the cached name returns true at once.
     */
    protected boolean findUnivariateStats(String columnName)
    {
        boolean  found      = true;
        if (columnName.equals(lastStatsName) != true)
        {
            found = false;
            Element child = (Element)dataStatsNode.getFirstChild();
            while (child != null)
            {
                // Every root child is checked, not only UnivariateStats, because the match is made
                // by the field attribute alone.
                String fieldValue = child.getAttribute(ColumnStats.FIELD_ATTRIBUTE_TAG);
                if (fieldValue != null)
                {
                    if (columnName.equals(fieldValue))
                    {
                        lastStatsEntry  = child;
                        lastStatsName   = columnName;
                        // Clearing the index key makes the next index lookup rescan rather than
                        // trust a cursor that was set by name.
                        lastStatsSearch = -1;
                        found           = true;
                        break;
                    }
                }
                child = (Element)child.getNextSibling();
            }
        }
        return found;
    }

};
