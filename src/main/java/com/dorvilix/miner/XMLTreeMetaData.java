/*
 * Keeps a data set's column definitions and column statistics together in one XML meta-data
 * element, and gives callers a single object for reading and editing both. The element holds
 * exactly two children in a fixed order: the column-definitions element first, then the statistics
 * element. The constructors either build that layout in a new document or locate it inside an
 * existing tree. Nearly every public method passes straight through to the ColumnDefinitions or
 * the ColumnStats wrapper, so both stay bound to the same DOM nodes. Renaming a column is the one
 * operation that must touch both halves, so modifyColumnName calls both wrappers.
 */
package com.dorvilix.miner;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Cloneable is satisfied by building a new instance through the XMLTree constructor rather than
 * through Object.clone.
 */
public class XMLTreeMetaData extends XMLTree implements Cloneable {
	
	///////////////
	// TAG NAMES //
	///////////////
	public static String META_DATA_NODE_TAG = "XTMetaData";
	
	/**
	 * The tag constants below are re-exported from ColumnDefinitions and ColumnStats, so callers
	 * can read every meta-data tag from this one class; each holds the same String as its source.
	 */
	public static String DATA_DICTIONARY_NODE_TAG = ColumnDefinitions.DATA_DICTIONARY_NODE_TAG;
	public static String DATA_FIELD_NODE_TAG = ColumnDefinitions.DATA_FIELD_NODE_TAG;
	public static String FIELD_COUNT_ATTRIBUTE_TAG = ColumnDefinitions.FIELD_COUNT_ATTRIBUTE_TAG;
	public static String LEVEL_NODE_TAG = ColumnDefinitions.LEVEL_NODE_TAG;
	public static String NAME_ATTRIBUTE_TAG = ColumnDefinitions.NAME_ATTRIBUTE_TAG;
	public static String TYPE_ATTRIBUTE_TAG = ColumnDefinitions.TYPE_ATTRIBUTE_TAG;
	public static String CONTINUOUS_TYPE_ATTRIBUTE_TAG = ColumnDefinitions.CONTINUOUS_TYPE_ATTRIBUTE_TAG;
	public static String CATEGORICAL_TYPE_ATTRIBUTE_TAG = ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG;
	public static String STRING_TYPE_ATTRIBUTE_TAG = ColumnDefinitions.STRING_TYPE_ATTRIBUTE_TAG;
	public static String DATE_TIME_TYPE_ATTRIBUTE_TAG = ColumnDefinitions.DATE_TIME_TYPE_ATTRIBUTE_TAG;
	public static String BLOB_TYPE_ATTRIBUTE_TAG = ColumnDefinitions.BLOB_TYPE_ATTRIBUTE_TAG;
	public static String BLOB_CLASS_NAME_ATTRIBUTE_TAG = ColumnDefinitions.BLOB_CLASS_NAME_ATTRIBUTE_TAG;
	public static String ROLE_ATTRIBUTE_TAG = ColumnDefinitions.ROLE_ATTRIBUTE_TAG;
	public static String DEPENDENT_ROLE_ATTRIBUTE_TAG = ColumnDefinitions.DEPENDENT_ROLE_ATTRIBUTE_TAG;
	public static String INDEPENDENT_ROLE_ATTRIBUTE_TAG = ColumnDefinitions.INDEPENDENT_ROLE_ATTRIBUTE_TAG;
	public static String INFORMATION_ROLE_ATTRIBUTE_TAG = ColumnDefinitions.INFORMATION_ROLE_ATTRIBUTE_TAG;
	public static String PREDICTION_ROLE_ATTRIBUTE_TAG = ColumnDefinitions.PREDICTION_ROLE_ATTRIBUTE_TAG;
	public static String VALUE_ATTRIBUTE_TAG = ColumnDefinitions.VALUE_ATTRIBUTE_TAG;
	public static String WIDTH_ATTRIBUTE_TAG = ColumnDefinitions.WIDTH_ATTRIBUTE_TAG;

    /**
     * Statistics tags come from ColumnStats in the same way as the definition tags above.
     */
    public static String DATA_STATS_NODE_TAG = ColumnStats.DATA_STATS_NODE_TAG;
	public static String TABLE_STATS_NODE_TAG = ColumnStats.TABLE_STATS_NODE_TAG;	
	public static String UNIVARIATE_STATS_NODE_TAG = ColumnStats.UNIVARIATE_STATS_NODE_TAG;
    public static String FIELD_ATTRIBUTE_TAG = ColumnStats.FIELD_ATTRIBUTE_TAG;
    public static String COUNTS_NODE_TAG = ColumnStats.COUNTS_NODE_TAG;
	public static String CONTINUOUS_STATS_NODE_TAG = ColumnStats.CONTINUOUS_STATS_NODE_TAG;
    public static String CATEGORY_NODE_TAG = ColumnStats.CATEGORY_NODE_TAG;
    public static String NUMERIC_INFO_NODE_TAG = ColumnStats.NUMERIC_INFO_NODE_TAG;
    public static String QUANTILE_NODE_TAG = ColumnStats.QUANTILE_NODE_TAG;
	public static String ROW_COUNT_ATTRIBUTE_TAG = ColumnStats.ROW_COUNT_ATTRIBUTE_TAG;
	public static String TOTAL_FREQUENCY_ATTRIBUTE_TAG = ColumnStats.TOTAL_FREQUENCY_ATTRIBUTE_TAG;
	public static String MISSING_FREQUENCY_ATTRIBUTE_TAG = ColumnStats.MISSING_FREQUENCY_ATTRIBUTE_TAG;
	public static String FREQUENCY_ATTRIBUTE_TAG = ColumnStats.FREQUENCY_ATTRIBUTE_TAG;
	public static String MINIMUM_ATTRIBUTE_TAG = ColumnStats.MINIMUM_ATTRIBUTE_TAG;
	public static String MAXIMUM_ATTRIBUTE_TAG = ColumnStats.MAXIMUM_ATTRIBUTE_TAG;
	public static String MEAN_ATTRIBUTE_TAG = ColumnStats.MEAN_ATTRIBUTE_TAG;
	public static String STANDARD_DEVIATION_ATTRIBUTE_TAG = ColumnStats.STANDARD_DEVIATION_ATTRIBUTE_TAG;
	public static String MEDIAN_ATTRIBUTE_TAG = ColumnStats.MEDIAN_ATTRIBUTE_TAG;
	public static String IQR_ATTRIBUTE_TAG = ColumnStats.IQR_ATTRIBUTE_TAG;
	/**
	 * LIMIT_ATTRIBUTE_TAG and QUANTILE_LIMIT_ATTRIBUTE_TAG both take
	 * ColumnStats.QUANTILE_LIMIT_ATTRIBUTE_TAG, so either name gives the same attribute.
	 */
	public static String LIMIT_ATTRIBUTE_TAG = ColumnStats.QUANTILE_LIMIT_ATTRIBUTE_TAG;
	public static String QUANTILE_LIMIT_ATTRIBUTE_TAG = ColumnStats.QUANTILE_LIMIT_ATTRIBUTE_TAG;
    public static String QUANTILE_VALUE_ATTRIBUTE_TAG = ColumnStats.QUANTILE_VALUE_ATTRIBUTE_TAG;

	//////////////////////////
	// CLASS MEMBER OBJECTS //
	//////////////////////////
	private int numColumns = 0;
	/**
	 * Parent element of both wrappers below; each of them edits a child of this node in place.
	 */
	private Element metaDataRootNode = null;
	/**
	 * Wraps the first child of metaDataRootNode; the parsing constructors depend on this position.
	 */
	private ColumnDefinitions dataDictionary = null;
	/**
	 * Wraps the node that follows the definitions element.
	 */
	private ColumnStats dataStats = null;

	
	/**
	 * Builds a new, empty meta-data tree, relying on XMLTree's no-argument constructor to set up
	 * m_document and m_xml before they are used here.
	 */
	public XMLTreeMetaData()
	throws Exception {
		super();
		metaDataRootNode = m_document.createElement(META_DATA_NODE_TAG);
		m_xml.appendChild(metaDataRootNode);
		//create ColumnDefinitions child, and append to metaDataRootNode
		dataDictionary = new ColumnDefinitions(m_document);
		// Definitions must be appended before the statistics, because the parsing constructors
		// take the first child as definitions and its next sibling as statistics.
		metaDataRootNode.appendChild(dataDictionary.getElement());
		//create ColumnStats child, and append to metaDataRootNode
		dataStats = new ColumnStats(m_document);
		metaDataRootNode.appendChild(dataStats.getElement());
	}
	
	
	/**
	 * Creates an XMLTreeMetaData object from a given DOM Element instance.  This
	 * element may contain metaData only or it may contain an entire IMML document.
	 */
	public XMLTreeMetaData(Element elt)
	throws Exception {
		// An element may be either the meta-data element itself or an IMML root whose first child
		// is the meta-data element.
		super(elt);
		
		//extract metaDataRootNode (either document root or inside IMML)
		if (m_xml.getNodeName().equals(IMML_NODE_TAG)) {
			// Only the first child is checked, so inside IMML the meta-data element must come
			// before any other child node.
			metaDataRootNode = (Element) m_xml.getFirstChild();
		} else {
			metaDataRootNode = m_xml;
		}
		
		//ensure metaDataRootNode has META_DATA_NODE_TAG name
		if (metaDataRootNode == null) {
			throw new Exception("Root node was not found.");
		}
		// The name check runs only after the null check, so an empty IMML root fails with "Root
		// node was not found." rather than a NullPointerException.
		if (!metaDataRootNode.getNodeName().equals(META_DATA_NODE_TAG)) {
			throw new Exception("Malformed XML: " + META_DATA_NODE_TAG + " tag was missing.");
		}
		
		//get ColumnDefinitions from metaDataRootNode
		Element dict = (Element) metaDataRootNode.getFirstChild();
		dataDictionary = new ColumnDefinitions(dict);
		
		//get ColumnStats from metaDataRootNode
		Element stats = (Element) dict.getNextSibling();
		// A tree with no statistics element after the definitions is still accepted: a fresh
		// ColumnStats is made from the document, so statistics calls always have an object to work
		// with.
		if (stats != null) {
			dataStats = new ColumnStats(stats);
		} else {
			dataStats = new ColumnStats(getDocument());
		}
		
		numColumns = dataDictionary.getNumColumns();
	}
	
	
	/**
	 * Parses the meta-data from another XMLTree; copy and clone use this path.
	 */
	public XMLTreeMetaData(XMLTree md)
	throws Exception {
		super(md);
		
		//extract metaDataRootNode (either document root or inside IMML)
		if (m_xml.getNodeName().equals(META_DATA_NODE_TAG)) {
			metaDataRootNode = m_xml;
		} else {
			metaDataRootNode = (Element) m_xml.getFirstChild();
		}
		
		//ensure metaDataRootNode has META_DATA_NODE_TAG name
		if (metaDataRootNode == null) {
			throw new Exception("Root node was not found.");
		}
		if (!metaDataRootNode.getNodeName().equals(META_DATA_NODE_TAG)) {
			throw new Exception("Malformed XML: " + META_DATA_NODE_TAG + " tag was missing.");
		}
		
		dataDictionary = new ColumnDefinitions((Element)metaDataRootNode.getFirstChild());
		// Unlike the Element constructor, this has no fallback for a missing statistics element;
		// the sibling is passed to ColumnStats whatever it is.
		dataStats = new ColumnStats((Element)metaDataRootNode.getFirstChild().getNextSibling());
		numColumns = dataDictionary.getNumColumns();
	}
	
	
	//stats
	public double getColumnRowCount(String name) { return dataStats.getColumnRowCount(name); }
	/**
	 * Each statistic has a by-name and a by-ordinal overload, and both read from dataStats.
	 */
	public double getColumnRowCount(int num) { return dataStats.getColumnRowCount(num); }
	public double getColumnMissingCount(String name) { return dataStats.getColumnMissingCount(name); }
	public double getColumnMissingCount(int num) { return dataStats.getColumnMissingCount(num); }
	public double getColumnMean(String name) { return dataStats.getColumnMean(name); }	
	public double getColumnMean(int num) { return dataStats.getColumnMean(num); }
	public double getColumnMin(String name) { return dataStats.getColumnMin(name); }
	public double getColumnMin(int num) { return dataStats.getColumnMin(num); }
	public double getColumnMax(String name) { return dataStats.getColumnMax(name); }
	public double getColumnMax(int num) { return dataStats.getColumnMax(num); }
	public double getColumnStandardDeviation(String name) { return dataStats.getColumnStandardDeviation(name); }
	public double getColumnStandardDeviation(int num) { return dataStats.getColumnStandardDeviation(num); }

	//types
	public boolean isContinuousColumn(String name) { return dataDictionary.isContinuousColumn(name); }
	/**
	 * Column types are read from the definitions, not from the statistics.
	 */
	public boolean isContinuousColumn(int num) { return dataDictionary.isContinuousColumn(num); }
	public boolean isCategoricalColumn(String name) { return dataDictionary.isCategoricalColumn(name); }
	public boolean isCategoricalColumn(int num) { return dataDictionary.isCategoricalColumn(num); }
	public boolean isStringColumn(String name) { return dataDictionary.isStringColumn(name); }
	public boolean isStringColumn(int num) { return dataDictionary.isStringColumn(num); }
	public boolean isDateTimeColumn(String name) { return dataDictionary.isDateTimeColumn(name); }
	public boolean isDateTimeColumn(int num) { return dataDictionary.isDateTimeColumn(num); }
	public boolean isBlobColumn(String name) { return dataDictionary.isBlobColumn(name); }
	public boolean isBlobColumn(int num) { return dataDictionary.isBlobColumn(num); }
	public String getColumnType(String name) { return dataDictionary.getColumnType(name); }
	public String getColumnType(int num) { return dataDictionary.getColumnType(num); }
	
	//roles
	public String getColumnRole(String name) { return dataDictionary.getColumnRole(name); }	
	/**
	 * Roles are the values set by the setDataFieldRole methods further down.
	 */
	public String getColumnRole(int num) { return dataDictionary.getColumnRole(num); }	
	
	//widths
	public int getStringDataFieldWidth(String name) { return dataDictionary.getStringDataFieldWidth(name); }	
	/**
	 * Width applies to string fields and the class name to blob fields, matching the arguments
	 * given to appendStringDataField and appendBlobDataField.
	 */
	public int getStringDataFieldWidth(int num) { return dataDictionary.getStringDataFieldWidth(num); }	
	public String getBlobDataFieldClassName(String name) { return dataDictionary.getBlobDataFieldClassName(name); }	
	public String getBlobDataFieldClassName(int num) { return dataDictionary.getBlobDataFieldClassName(num); }	
	
	//special fields.
	public Vector getColumnNames() { return dataDictionary.getColumnNames(); }
	/**
	 * The three Vectors come from separate calls into the dictionary, so any alignment between
	 * names, roles and types by position depends on ColumnDefinitions.
	 */
	public Vector getColumnRoles() { return dataDictionary.getColumnRoles(); }
	public Vector getColumnTypes() { return dataDictionary.getColumnTypes(); }
	/**
	 * Levels are addressed by column ordinal and level index here, while the Vector forms below
	 * take a column name.
	 */
	public String getCategoricalDataFieldLevel(int column, int level) { return dataDictionary.getCategoricalDataFieldLevel(column, level); }
	public Vector getCategoricalDataFieldLevels(String name) { return dataDictionary.getCategoricalDataFieldLevels(name); }	
	public Vector getSortedCategoricalDataFieldLevels(String name) { return dataDictionary.getSortedCategoricalDataFieldLevels(name); }	
	/**
	 * Quantile limits and values are fetched separately by column name; pairing them up by
	 * position is left to ColumnStats.
	 */
	public Vector getQuantileLimits(String col) { return dataStats.getQuantileLimts(col); }
	public Vector getQuantileValues(String col) { return dataStats.getQuantileValues(col); }
	/**
	 * The count comes back as a String, in the form ColumnStats stores it.
	 */
	public String getLevelCount(String col, String level) { return dataStats.getLevelCount(col, level); }

	//convenience methods.
	public int getNumColumns() { return dataDictionary.getNumColumns(); }
	/**
	 * Reads the count from the dictionary on every call, so it reflects fields appended or removed
	 * since construction.
	 */
	public int nameToOrdinal(String columnName) { return dataDictionary.nameToOrdinal(columnName); }		
	public String ordinalToName(int ordinal) { return dataDictionary.ordinalToName(ordinal); }
	public long getNumRows() { return dataStats.getNumRows(); }
	
	
	//////////////////////////////////////////
	//  DATA DICTIONARY RELATED FUNCTIONS	//
	//////////////////////////////////////////	

	// Categorical Data Fields: Complicated Factor-Variable like data fields.
	// CODE RE-USE: the dataDictionary class does everything.	
	public boolean appendCategoricalDataField(String name, List list) {
		return dataDictionary.appendCategoricalDataField(name, list);
	}
	
	// Categorical Data Fields: Complicated Factor-Variable like data fields.
	// CODE RE-USE: the dataDictionary class does everything.		
	public boolean appendCategoricalDataField(String name, String[] list) {
		return dataDictionary.appendCategoricalDataField(name, list);
	}
	/**
	 * Level editing works on an existing categorical field, looked up by name; each call returns
	 * the dictionary's success flag.
	 */
	public boolean removeDataFieldLevels(String name) {
		return dataDictionary.removeDataFieldLevels(name);
	}
	public boolean appendCategoricalLevel(String name, String fieldvalue) {
		return dataDictionary.appendCategoricalLevel(name, fieldvalue);
	}		
	/**
	 * setCategoricalLevels takes a whole array of levels at once, while appendCategoricalLevel
	 * adds a single value.
	 */
	public boolean setCategoricalLevels(String name, String[] levels) {
		return dataDictionary.setCategoricalLevels(name, levels);
	}			
		
	// Name and help functions:
	// CODE RE-USE: the dataDictionary class does everything.	
	public boolean appendContinousDataField(String name) {
		return dataDictionary.appendContinousDataField(name);
	}
	public boolean appendDateTimeDataField(String name) {
		return dataDictionary.appendDateTimeDataField(name);
	}
	public boolean appendBlobDataField(String name, String blobClassName) {
		return dataDictionary.appendBlobDataField(name, blobClassName);
	}
	public boolean appendStringDataField(String name, int width) {
		return dataDictionary.appendStringDataField(name, width);
	}
	public boolean removeDataField(String name) {
		return dataDictionary.removeDataField(name);
	}
	public boolean setDataFieldRole(String name, String role) {
		return dataDictionary.setDataFieldRole(name, role);
	}
	public boolean setDataFieldRole(int num, String role) {
		return dataDictionary.setDataFieldRole(num, role);
	}	
	/**
	 * Each fixed-role setter calls its own dictionary method instead of passing a role string to
	 * setDataFieldRole.
	 */
	public boolean setDataFieldRoleDependent(String name) {
		return dataDictionary.setDataFieldRoleDependent(name);
	}
	public boolean setDataFieldRoleIndependent(String name) {
		return dataDictionary.setDataFieldRoleIndependent(name);
	}
	public boolean setDataFieldRoleInformation(String name) {
		return dataDictionary.setDataFieldRoleInformation(name);
	}
	public boolean setDataFieldRolePrediction(String name) {
		return dataDictionary.setDataFieldRolePrediction(name);
	}	
	/**
	 * Filtering by type or role is done inside the dictionary; the string passed must match the
	 * stored attribute value exactly.
	 */
	public Vector getDataFieldsWithType(String type) {
		return dataDictionary.getDataFieldsWithType(type);
	}	
	public Vector getDataFieldsWithRole(String role) {
		return dataDictionary.getDataFieldsWithRole(role);
	}	
	
	////////////////////////////////////
	// DATA STATS RELATED FUNCTIONS	 //
	////////////////////////////////////
	
	public boolean setNumRows(long numRows) {
		return dataStats.setTableStats(numRows);
	}
	
	
	public boolean setTableStats(long numRows) {
		return dataStats.setTableStats(numRows);
	}
	
	public boolean appendUnivariateStats(String name) {
		return dataStats.appendUnivariateStats(name);	
	}
	
	public boolean removeUnivariateStats(String name) {
		return dataStats.removeUnivariateStats(name);	
	}
	
	/**
	 * Counts are added under a column's univariate statistics; appendUnivariateStats supplies that
	 * entry.
	 */
	public boolean appendCounts(String name, long totalFreq, long missingFreq) {
		return dataStats.appendCounts(name, totalFreq, missingFreq);	
	}	
		
	/**
	 * Category values and frequencies are passed as parallel arrays; the i-th frequency belongs to
	 * the i-th value.
	 */
	public boolean appendCountsCategories(String name, String values[], long frequencies[]) {
		return dataStats.appendCountsCategories(name, values, frequencies);
	}
	
	public boolean appendCountsCategory(String name, String value, long frequency) {
		return dataStats.appendCountsCategory(name, value, frequency);
	}			
	
	public boolean appendNumericInfo(String name, double mean, double min, double max, double stdDev, double median, double iqr) {
		return dataStats.appendNumericInfo(name, mean, min, max, stdDev, median, iqr);
	}
	
	public boolean replaceNumericInfo(String name, double mean, double min, double max, double stdDev, double median, double iqr) {
        try {
			// Any existing univariate stats are removed; if new ones cannot then be created the
			// method returns false, otherwise the result of appendNumericInfo is returned.
			removeUnivariateStats(name);
			// The result of the removal is ignored, so a column that had no statistics yet still
			// gets a new entry here.
			if (!dataStats.appendUnivariateStats(name))
				return false;	
			return appendNumericInfo(name, mean, min, max, stdDev, median, iqr);	
		}
        catch (Exception e) {
			// Any exception is printed and reported as false, so callers see failure only through
			// the return value.
			e.printStackTrace();
			return false;	
		}
	}
	
	/**
	 * Limits and values are parallel arrays, one quantile per index; appendQuantile adds a single
	 * pair.
	 */
	public boolean appendQuantiles(String name, double limits[], double values[]) {
		return dataStats.appendQuantiles(name, limits, values);
	}
	
	public boolean appendQuantile(String name, double limit, double value) {
		return dataStats.appendQuantile(name, limit, value);
	}		
	
	
	//////////////////////////////////////////////////
	// INTERNAL FUNCTIONS	TO SUPPORT CLASS OPS	//
	//////////////////////////////////////////////////
	
	public boolean modifyColumnName(String oldName, String newName) {
		// Both renames are assigned to separate variables before combining, so the statistics
		// rename runs even when the definitions rename succeeds.
		boolean dict = dataDictionary.modifyColumnName(oldName, newName);
		boolean stat = dataStats.modifyColumnName(oldName, newName);	
		// True if either half renamed the column; for example, a column that has a definition but
		// no statistics yields true || false, which is true.
		return (dict || stat);
	}
	
	//checks to see if a string is in a vector of strings.
	private boolean isStringInVector(String name, Vector list) {
		// Scans from the last element to the first; the first equal element found returns true,
		// and an empty list gives false.
		for (int i=list.size()-1; i>=0; i--) {	
			// Calling equals on name lets elements of the list be null, but name itself must not
			// be.
			if (name.equals(list.get(i))) {
				return true;
			}	
		}
		return false;
	}
	
	/**
	 *	Creates an exact copy and returns a reference to it.
	 */
	public XMLTree copy() {
		try {
			// Parsing goes through the XMLTree constructor, so the copy is built by re-reading
			// this tree's meta-data layout.
			return (new XMLTreeMetaData(this));
		} catch (Exception e) {
			e.printStackTrace();
			// An exception during parsing is printed and null is returned, so callers of copy must
			// handle a null result.
			return null;
		}
	}
	

	/** java.lang.Object.
	 *	Creates an exact copy and returns a reference to it.
	 */
	public Object clone() {
		try {
			// Same path as copy: a new instance is parsed from this tree, and null is returned if
			// parsing throws.
			return (new XMLTreeMetaData(this));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static void test() {
	}
}
