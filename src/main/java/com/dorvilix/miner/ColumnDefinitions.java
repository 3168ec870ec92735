package com.dorvilix.miner;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ColumnDefinitions
{
	protected Document		document							= null;
	protected Element		dataDictionaryNode					= null;
	protected Element		lastDictionaryEntry					= null;
	protected String	lastDictionaryName					= "";
	protected int		lastDictionarySearch				= -1;

	public static String	DATA_DICTIONARY_NODE_TAG			= "ColumnDefinitions";
	public static String	DATA_FIELD_NODE_TAG					= "ColumnInfo";
	public static String	FIELD_COUNT_ATTRIBUTE_TAG			= "fieldCount";
	public static String	LEVEL_NODE_TAG						= "Level";
	public static String	NAME_ATTRIBUTE_TAG					= "name";
	public static String	TYPE_ATTRIBUTE_TAG					= "type";
	public static String	CONTINUOUS_TYPE_ATTRIBUTE_TAG		= "continuous";
	public static String	NUMERIC_TYPE_ATTRIBUTE_TAG			= "numeric";
	public static String	CATEGORICAL_TYPE_ATTRIBUTE_TAG		= "categorical";
	public static String	FACTOR_TYPE_ATTRIBUTE_TAG			= "factor";
	public static String	STRING_TYPE_ATTRIBUTE_TAG			= "string";
	public static String	DATE_TIME_TYPE_ATTRIBUTE_TAG		= "date";
	public static String	BLOB_TYPE_ATTRIBUTE_TAG				= "blob";
	public static String	BLOB_CLASS_NAME_ATTRIBUTE_TAG		= "blobClassName";
	public static String	WIDTH_ATTRIBUTE_TAG					= "width";
	public static String	ROLE_ATTRIBUTE_TAG					= "role";
	public static String	DEPENDENT_ROLE_ATTRIBUTE_TAG		= "dependent";
	public static String	INDEPENDENT_ROLE_ATTRIBUTE_TAG		= "independent";
	public static String	INFORMATION_ROLE_ATTRIBUTE_TAG		= "information";
	public static String	PREDICTION_ROLE_ATTRIBUTE_TAG		= "prediction";
	public static String   	VALUE_ATTRIBUTE_TAG               = "value";

	/**
	 *  Creates a new, empty data dictionary object.
	 *  Throws an exception if the document argument is not valid.
	 */
	public ColumnDefinitions(Document doc) throws Exception
	{
		try
		{
			this.document = doc;
			// The new dictionary element is created but not attached anywhere in the document.
			// Callers have to insert getElement() themselves for it to become part of the tree.
			this.dataDictionaryNode = this.document.createElement(DATA_DICTIONARY_NODE_TAG);
			this.dataDictionaryNode.setAttribute(FIELD_COUNT_ATTRIBUTE_TAG, "0");
		}
		catch (Exception e)
		{
			// Any failure, including a null document, is replaced by this generic message and the
			// original cause is dropped.
			throw new Exception("Couldn't create MetaData object.");
		}
	}

	/**
	 *  Creates a new data dictionary object from an already existing XML element.
	 *  Throws an exception if the node passed in has the wrong tag or is invalid.
	 */
	public ColumnDefinitions(Element xml) throws Exception
	{
		try
		{
			this.document = xml.getOwnerDocument();
			this.dataDictionaryNode = xml;
			// The fields are assigned before the tag is checked, but a wrong tag still throws, so
			// no half-built object is returned.
			if (!xml.getNodeName().equals(DATA_DICTIONARY_NODE_TAG))
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			throw new Exception("Couldn't create MetaData object.");
		}
	}

	/**
	 *  Returns this document's data dictionary node.
	 */
	public Element getElement()
	{
		return this.dataDictionaryNode;
	}

	/**
	 *  Returns the width of the specified String column.
	 *  If the named column does not exist, or is not a String column,
	 *  a 0 is returned.
	 */
	public int getStringDataFieldWidth(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundStringColumnWidth();
		}
		else
		{
			return 0;
		}
	}

	/**
	 *  Returns the width of the specified String column.
	 *  If the column does not exist, or is not a String column,
	 *  a 0 is returned.
	 */
	public int getStringDataFieldWidth(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundStringColumnWidth();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 *  Returns the class name of the specified Blob column.
	 *  If the named column does not exist, null is returned;
	 *  if it has no class name, an empty string is returned.
	 */
	public String getBlobDataFieldClassName(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundBlobColumnClassName();
		}
		else
		{
			return null;
		}
	}

	/**
	 *  Returns the class name of the specified Blob column.
	 *  If the column does not exist, null is returned;
	 *  if it has no class name, an empty string is returned.
	 */
	public String getBlobDataFieldClassName(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundBlobColumnClassName();
		}
		else
		{
			return null;
		}
	}

	/**
	 *  Returns whether or not a column is continuous.
	 *  If the named column does not exist, false is returned.
	 */
	public boolean isContinuousColumn(String name)
	{
		if (this.findColumnDictionary(name))
		{
			// The type is compared with the constants on XTMetaData, while the blob checks use
			// this class's constants. The two sets have to keep the same values for the checks to
			// agree with what the append methods write.
			return this.getLastFoundColumnType().equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is continuous.
	 *  If the column does not exist, false is returned.
	 */
	public boolean isContinuousColumn(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundColumnType().equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is categorical.
	 *  If the named column does not exist, false is returned.
	 */
	public boolean isCategoricalColumn(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundColumnType().equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is categorical.
	 *  If the column does not exist, false is returned.
	 */
	public boolean isCategoricalColumn(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundColumnType().equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is of string type.
	 *  If the named column does not exist, false is returned.
	 */
	public boolean isStringColumn(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundColumnType().equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is string.
	 *  If the column does not exist, false is returned.
	 */
	public boolean isStringColumn(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundColumnType().equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is of date/time type.
	 *  If the named column does not exist, false is returned.
	 */
	public boolean isDateTimeColumn(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundColumnType().equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is of date/time type.
	 *  If the column does not exist, false is returned.
	 */
	public boolean isDateTimeColumn(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundColumnType().equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 *  Returns whether or not a column is of blob type.
	 *  If the named column does not exist, false is returned.
	 */
	public boolean isBlobColumn(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundColumnType().equals(ColumnDefinitions.BLOB_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns whether or not a column is of blob type.
	 *  If the column does not exist, false is returned.
	 */
	public boolean isBlobColumn(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundColumnType().equals(ColumnDefinitions.BLOB_TYPE_ATTRIBUTE_TAG);
		}
		else
		{
			return false;
		}
	}

	/**
	 *  Returns the type of the column.
	 *  If the named column does not exist, empty string is returned.
	 */
	public String getColumnType(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundColumnType();
		}
		else
		{
			return "";
		}
	}

	/**
	 *  Returns the type of the column.
	 *  If the column does not exist, empty string is returned.
	 */
	public String getColumnType(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundColumnType();
		}
		else
		{
			return "";
		}
	}

	/**
	 *  Returns the role of the column.
	 *  If the named column does not exist, empty string is returned.
	 */
	public String getColumnRole(String name)
	{
		if (this.findColumnDictionary(name))
		{
			return this.getLastFoundColumnRole();
		}
		else
		{
			return "";
		}
	}

	/**
	 *  Returns the role of the column.
	 *  If the column does not exist, empty string is returned.
	 */
	public String getColumnRole(int num)
	{
		if (this.findColumnDictionary(num))
		{
			return this.getLastFoundColumnRole();
		}
		else
		{
			return "";
		}
	}

	/***
     *  Returns a vector of column roles (i.e., the string values of the roles).
     *  Fails quietly if there are no columns in the dictionary
     */
    public Vector getColumnRoles()
    {
	    Vector ret = new Vector();
        // Local vars for iterating the document tree
        Element dataField = null;

        // Get handle on first ColumnDefinition node
        dataField = (Element) this.dataDictionaryNode.getFirstChild();

        // Add the roles to the vector we're building up.
        while (dataField != null) {
			// Only ColumnInfo children contribute, so this list can be shorter than the ordinal
			// numbering that counts every child.
			if (dataField.getNodeName().equals(DATA_FIELD_NODE_TAG)) {
				ret.addElement(dataField.getAttribute(ROLE_ATTRIBUTE_TAG));
			}
			dataField = (Element) dataField.getNextSibling();
		}
        return (ret);
    }
    
	/**
	 *  Returns the number of dataFields present in the table.
	 *  Returns 0 on errors.
	 */
	public int getNumColumns()
	{
		try
		{
			String fieldCount = this.dataDictionaryNode.getAttribute(ColumnDefinitions.FIELD_COUNT_ATTRIBUTE_TAG);
			// The attribute is set to "0" by the Document constructor, but an element passed to
			// the Element constructor may lack it. getAttribute then gives "" and parseInt throws,
			// which ends up as 0.
			return Integer.parseInt(fieldCount);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 *  Returns the nth level of the named column, if it is categorical.
	 *  Otherwise, null will be returned.
	 */
	public String getCategoricalDataFieldLevel(int column, int level)
	{
		if (this.findColumnDictionary(column))
		{
			// Levels are counted over every child of the column, so a level number n picks the
			// (n+1)th child. A negative or too large number falls through to null.
			if (!this.lastDictionaryEntry.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG).equals(ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
			{
				// Column is not categorical
				return null;
			}
			Element child = (Element) this.lastDictionaryEntry.getFirstChild();
			int i = 0;
			while (child != null)
			{
				if (i == level)
				{
					return child.getAttribute(ColumnDefinitions.VALUE_ATTRIBUTE_TAG);
				}
				i++;
				child = (Element) child.getNextSibling();
			}
		}
		return null;
	}

	/**
	 *  Returns a vector containing the levels of the named column, if it is categorical.
	 *  If there is an error, an empty vector will be returned.
	 */
	public Vector getCategoricalDataFieldLevels(String name)
	{
		if (this.findColumnDictionary(name))
		{
			if (!this.lastDictionaryEntry.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG).equals(ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
			{
				// Column is not categorical
				return new Vector();
			}
			Vector ret = new Vector();

			Element child = (Element) this.lastDictionaryEntry.getFirstChild();
			while (child != null)
			{
				ret.addElement(child.getAttribute(ColumnDefinitions.VALUE_ATTRIBUTE_TAG));
				child = (Element) child.getNextSibling();
			}
			return ret;
		}
		return new Vector();
	}

	/**
	 *  Returns a vector containing the sorted levels of the named column, if it is categorical.
	 *  If there is an error, an empty vector will be returned.
	 */
	public Vector getSortedCategoricalDataFieldLevels(String name)
	{
		if (this.findColumnDictionary(name))
		{
			if (!this.lastDictionaryEntry.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG).equals(ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
			{
				// Column is not categorical
				return new Vector();
			}
			Vector ret = new Vector();

			Element child = (Element) this.lastDictionaryEntry.getFirstChild();
			while (child != null)
			{
				ret.addElement(child.getAttribute(ColumnDefinitions.VALUE_ATTRIBUTE_TAG));
				child = (Element) child.getNextSibling();
			}

			// The level values are sorted as plain Strings in natural order, so "10" comes before
			// "9". Sorting the subList view also reorders the original vector before it is copied
			// into a new one.
			List list = ret.subList(0, ret.size());
			Collections.sort(list);
			ret = new Vector(list);   

			return ret;
		}
		return new Vector();
	}

	/**
     *  Returns a vector of column names.
     *  Fails quietly if there are no columns in the dictionary
     */
    public Vector getColumnNames()
    {
  	    // Results are here
	    Vector ret = new Vector();
        // Local vars for iterating the document tree
        Element dataField = null;
        // Get handle on first ColumnDefinition node
        dataField = (Element) this.dataDictionaryNode.getFirstChild();
        // Add the names to the vector we're building up.
        while (dataField != null) {
			if (dataField.getNodeName().equals(DATA_FIELD_NODE_TAG)) {
				ret.addElement(dataField.getAttribute(NAME_ATTRIBUTE_TAG));
			}
			dataField = (Element) dataField.getNextSibling();
		}
        return (ret);
    }

	/**
     *  Returns a vector of column types.
     *  Fails quietly if there are no columns in the dictionary.
     */
    public Vector getColumnTypes()
    {
    	Vector ret = new Vector();
        // Local vars for iterating the document tree
        Element dataField = null;
        // Get handle on first ColumnDefinition node
        dataField = (Element) this.dataDictionaryNode.getFirstChild();
        // Add the types to the list of things we're returning
        while (dataField != null)
        {
            if (dataField.getNodeName().equals(ColumnDefinitions.DATA_FIELD_NODE_TAG))
            {
                // Add the type to the vector we're returning
                ret.addElement(dataField.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG));
            }
            dataField = (Element) dataField.getNextSibling();
        }
        return (ret);
    }
    
	/**
	 *  Returns a vector of dataField names whose roles match the argument given.
	 */
	public Vector getDataFieldsWithRole(String role)
	{
		Vector ret = new Vector();

		// Get handle on first ColumnDefinition node
		Element dataField = (Element) this.dataDictionaryNode.getFirstChild();

		// Add the names to the list of things we're returning
		while (dataField != null)
		{
			if (dataField.getNodeName().equals(ColumnDefinitions.DATA_FIELD_NODE_TAG))
			{
				// A column with no role attribute counts as an information column. Any other role
				// must match the attribute exactly, and asking for the empty role also matches
				// columns that have no role attribute.
				if (!dataField.hasAttribute(ColumnDefinitions.ROLE_ATTRIBUTE_TAG) && role.equals(ColumnDefinitions.INFORMATION_ROLE_ATTRIBUTE_TAG))
				{
					ret.addElement(dataField.getAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG));
				}
				else if (role.equals(dataField.getAttribute(ColumnDefinitions.ROLE_ATTRIBUTE_TAG)))
				{
					ret.addElement(dataField.getAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG));
				}
			}
			dataField = (Element) dataField.getNextSibling();
		}
		return (ret);
	}

	/**
	 *  Returns a vector of dataField names whose types match the argument given.
	 */
	public Vector getDataFieldsWithType(String type)
	{
		Vector ret = new Vector();

		// Get handle on first ColumnDefinition node
		Element dataField = (Element) this.dataDictionaryNode.getFirstChild();

		// Add the names to the list of things we're returning
		while (dataField != null)
		{
			// Columns with no type attribute match only an empty type argument, because
			// getAttribute returns an empty string for a missing attribute.
			if (dataField.getNodeName().equals(ColumnDefinitions.DATA_FIELD_NODE_TAG) && type.equals(dataField.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG)))
			{
				ret.addElement(dataField.getAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG));
			}
			dataField = (Element) dataField.getNextSibling();
		}
		return (ret);
	}

	/**
	 *  Modifies a column name.
	 */
	public boolean modifyColumnName(String oldName, String newName)
	{
		try
		{
			if (!this.findColumnDictionary(oldName))
			{
				return false;
			}
			else
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG, newName);
				// Keeps the cache key in step with the renamed element, so a lookup by the new
				// name hits the cache and a lookup by the old name walks the tree and fails.
				// Renaming to a name that already exists is not checked and leaves two columns
				// with the same name.
				this.lastDictionaryName = newName;
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Appends a categorical dataField.
	 *  Overwrites any existing definitions of columns with the same name.
	 *  Returns true on success, false on failure.
	 */
	public boolean appendCategoricalDataField(String name, List levels)
	{
		try
		{
			// For an existing column the type is reset and all existing children are cleared
			// before the new levels are added. Its role and width attributes stay as they were,
			// as in the continuous, date, string and blob variants.
			if (this.findColumnDictionary(name))
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
				Node node = this.lastDictionaryEntry.getFirstChild();
				while (node != null)
				{
					Node next = node.getNextSibling();
					this.lastDictionaryEntry.removeChild(node);
					node = next;
				}
				for (int i = 0; i < levels.size(); i++)
				{
					Element level = this.document.createElement(LEVEL_NODE_TAG);
					// Every element in the list is cast to String. Any other element type throws
					// ClassCastException, the catch turns that into false, and levels appended
					// before the failure stay in the tree.
					level.setAttribute(VALUE_ATTRIBUTE_TAG, (String) levels.get(i));
					this.lastDictionaryEntry.appendChild(level);
				}
				this.setNumColumns();
				return true;
			}
			else
			{
				Element dataField = this.document.createElement(ColumnDefinitions.DATA_FIELD_NODE_TAG);
				dataField.setAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG, name);
				dataField.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
				for (int i = 0; i < levels.size(); i++)
				{
					Element level = this.document.createElement(LEVEL_NODE_TAG);
					level.setAttribute(VALUE_ATTRIBUTE_TAG, (String) levels.get(i));
					dataField.appendChild(level);
				}
				this.dataDictionaryNode.appendChild(dataField);
				this.setNumColumns();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Appends a categorical dataField.
	 *  Overwrites any existing definitions of columns with the same name.
	 *  Returns true on success, false on failure.
	 */
	public boolean appendCategoricalDataField(String name, String[] levels)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
				Node node = this.lastDictionaryEntry.getFirstChild();
				while (node != null)
				{
					Node next = node.getNextSibling();
					this.lastDictionaryEntry.removeChild(node);
					node = next;
				}
				for (int i = 0; i < levels.length; i++)
				{
					Element level = this.document.createElement(LEVEL_NODE_TAG);
					level.setAttribute(VALUE_ATTRIBUTE_TAG, levels[i]);
					this.lastDictionaryEntry.appendChild(level);
				}
				this.setNumColumns();
				return true;
			}
			else
			{
				Element dataField = this.document.createElement(ColumnDefinitions.DATA_FIELD_NODE_TAG);
				dataField.setAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG, name);
				dataField.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
				for (int i = 0; i < levels.length; i++)
				{
					Element level = this.document.createElement(LEVEL_NODE_TAG);
					level.setAttribute(VALUE_ATTRIBUTE_TAG, levels[i]);
					dataField.appendChild(level);
				}
				this.dataDictionaryNode.appendChild(dataField);
				this.setNumColumns();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Empties the dataFieldLevel elements of the specified categorical field.
	 *  Returns true on success, false on failure.
	 */
	public boolean removeDataFieldLevels(String name)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				if (!this.lastDictionaryEntry.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG).equals(ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
				{
					// Not a categorical field
					return false;
				}
				// The children are gathered first and removed afterwards so the sibling walk never
				// runs over nodes that are already detached. Neither this method nor
				// setCategoricalLevels changes the column count, since only level children are
				// touched.
				Vector removeList = new Vector();
				Element child = (Element) this.lastDictionaryEntry.getFirstChild();
				while (child != null)
				{
					removeList.add(child);
					child = (Element) child.getNextSibling();
				}
				for (int i = 0; i < removeList.size(); i++)
				{
					this.lastDictionaryEntry.removeChild((Element) removeList.get(i));
				}

				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Appends a categorical level to the list of a categorical dataField.
	 *  Returns true on success, false on failure.
	 */
	public boolean appendCategoricalLevel(String name, String level)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				// Only columns already typed categorical accept new levels. The value is appended
				// as given, with no check for duplicate levels.
				if (!this.lastDictionaryEntry.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG).equals(ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
				{
					// Can't add categorial levels here
					return false;
				}
				Element element = document.createElement(ColumnDefinitions.LEVEL_NODE_TAG);
				element.setAttribute(ColumnDefinitions.VALUE_ATTRIBUTE_TAG, level);
				this.lastDictionaryEntry.appendChild(element);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Replaces the levels of a categorical dataField.
	 *  Returns true on success, false on failure.
	 */
	public boolean setCategoricalLevels(String name, String[] levels)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				if (!this.lastDictionaryEntry.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG).equals(ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
				{
					// Can't add categorial levels here
					return false;
				}
				// The next sibling is read before the current child is removed, because after
				// removeChild the detached node no longer has a next sibling.
				Element child = (Element) this.lastDictionaryEntry.getFirstChild();
				while (child != null)
				{
					Element del = child;
					child = (Element) child.getNextSibling();
					this.lastDictionaryEntry.removeChild(del);
				}
				for (int i = 0; i < levels.length; i++)
				{
					Element level = this.document.createElement(LEVEL_NODE_TAG);
					level.setAttribute(VALUE_ATTRIBUTE_TAG, levels[i]);
					this.lastDictionaryEntry.appendChild(level);
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Appends a continuous dataField.
	 *  Overwrites any existing definitions of columns with the same name.
	 *  Returns true on success, false on failure.
	 */
	public boolean appendContinousDataField(String name)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
				// Clears all children, which for a column that used to be categorical drops its
				// level elements. The role, width and blobClassName attributes stay as they were.
				Node node = this.lastDictionaryEntry.getFirstChild();
				while (node != null)
				{
					Node next = node.getNextSibling();
					this.lastDictionaryEntry.removeChild(node);
					node = next;
				}
				this.setNumColumns();
				return true;
			}
			else
			{
				Element dataField = this.document.createElement(ColumnDefinitions.DATA_FIELD_NODE_TAG);
				dataField.setAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG, name);
				dataField.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
				this.dataDictionaryNode.appendChild(dataField);
				this.setNumColumns();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Appends a date/time dataField.
	 *  Overwrites any existing definitions of columns with the same name.
	 *  Returns true on success, false on failure.
	 */
	public boolean appendDateTimeDataField(String name)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.DATE_TIME_TYPE_ATTRIBUTE_TAG);
				Node node = this.lastDictionaryEntry.getFirstChild();
				while (node != null)
				{
					Node next = node.getNextSibling();
					this.lastDictionaryEntry.removeChild(node);
					node = next;
				}
				this.setNumColumns();
				return true;
			}
			else
			{
				Element dataField = this.document.createElement(ColumnDefinitions.DATA_FIELD_NODE_TAG);
				dataField.setAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG, name);
				dataField.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.DATE_TIME_TYPE_ATTRIBUTE_TAG);
				this.dataDictionaryNode.appendChild(dataField);
				this.setNumColumns();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Appends a string dataField.
	 *  Overwrites any existing definitions of columns with the same name.
	 *  Returns true on success, false on failure.
	 */
	public boolean appendStringDataField(String name, int width)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.STRING_TYPE_ATTRIBUTE_TAG);
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.WIDTH_ATTRIBUTE_TAG, Integer.toString(width));
				Node node = this.lastDictionaryEntry.getFirstChild();
				while (node != null)
				{
					Node next = node.getNextSibling();
					this.lastDictionaryEntry.removeChild(node);
					node = next;
				}
				this.setNumColumns();
				return true;
			}
			else
			{
				Element dataField = this.document.createElement(ColumnDefinitions.DATA_FIELD_NODE_TAG);
				dataField.setAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG, name);
				dataField.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.STRING_TYPE_ATTRIBUTE_TAG);
				dataField.setAttribute(ColumnDefinitions.WIDTH_ATTRIBUTE_TAG, Integer.toString(width));
				this.dataDictionaryNode.appendChild(dataField);
				this.setNumColumns();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 *  Appends a blob dataField.
	 *  Overwrites any existing definitions of columns with the same name.
	 *  Returns true on success, false on failure.
	 */
	public boolean appendBlobDataField(String name, String blobClassName)
	{
		try
		{
			if (this.findColumnDictionary(name))
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.BLOB_TYPE_ATTRIBUTE_TAG);
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.BLOB_CLASS_NAME_ATTRIBUTE_TAG, blobClassName);
				Node node = this.lastDictionaryEntry.getFirstChild();
				while (node != null)
				{
					Node next = node.getNextSibling();
					this.lastDictionaryEntry.removeChild(node);
					node = next;
				}
				this.setNumColumns();
				return true;
			}
			else
			{
				Element dataField = this.document.createElement(ColumnDefinitions.DATA_FIELD_NODE_TAG);
				dataField.setAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG, name);
				dataField.setAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG, ColumnDefinitions.BLOB_TYPE_ATTRIBUTE_TAG);
				dataField.setAttribute(ColumnDefinitions.BLOB_CLASS_NAME_ATTRIBUTE_TAG, blobClassName);
				this.dataDictionaryNode.appendChild(dataField);
				this.setNumColumns();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Removes a dataField from this data dictionary.
	 *  Returns true on success, false on failure.
	 */
	public boolean removeDataField(String name)
	{
		try
		{
			if (!this.findColumnDictionary(name))
			{
				return false;
			}
			else
			{
				// The cached name and position are cleared right after this so the next lookup
				// cannot return the detached element. lastDictionaryEntry itself keeps pointing at
				// the removed node, but the cleared keys stop it from being used.
				this.dataDictionaryNode.removeChild(this.lastDictionaryEntry);
				this.lastDictionaryName = "";
				this.lastDictionarySearch = -1;
				this.setNumColumns();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Sets the role of the named dataField to the role argument, if possible.
	 *  True is returned if the data field was found.
	 */
	public boolean setDataFieldRole(String name, String role)
	{
		try
		{
			if (!this.findColumnDictionary(name))
			{
				return false;
			}
			else
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.ROLE_ATTRIBUTE_TAG, role);
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Sets the role of the nth dataField to the role argument, if possible.
	 *  True is returned if the data field was found.
	 */
	public boolean setDataFieldRole(int num, String role)
	{
		try
		{
			if (!this.findColumnDictionary(num))
			{
				return false;
			}
			else
			{
				this.lastDictionaryEntry.setAttribute(ColumnDefinitions.ROLE_ATTRIBUTE_TAG, role);
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 *  Sets the named dataField's role to dependent, if possible.
	 *  True is returned if the data field was found.
	 */
	public boolean setDataFieldRoleDependent(String name)
	{
		return this.setDataFieldRole(name, ColumnDefinitions.DEPENDENT_ROLE_ATTRIBUTE_TAG);
	}

	/**
	 *  Sets the named dataField's role to independent, if possible.
	 *  True is returned if the data field was found.
	 */
	public boolean setDataFieldRoleIndependent(String name)
	{
		return this.setDataFieldRole(name, ColumnDefinitions.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
	}

	/**
	 *  Sets the named dataField's role to information, if possible.
	 *  True is returned if the data field was found.
	 */
	public boolean setDataFieldRoleInformation(String name)
	{
		return this.setDataFieldRole(name, ColumnDefinitions.INFORMATION_ROLE_ATTRIBUTE_TAG);
	}

	/**
	 *  Sets the named dataField's role to prediction, if possible.
	 *  True is returned if the data field was found.
	 */
	public boolean setDataFieldRolePrediction(String name)
	{
		return this.setDataFieldRole(name, ColumnDefinitions.PREDICTION_ROLE_ATTRIBUTE_TAG);
	}

	/**
	 *  Returns the data column number (as a 0-based integer) given the column name.
	 *  Returns -1 if the column name is not found.
	 */
	public int nameToOrdinal(String columnName)
	{
		int i = 0;
		Element child = (Element) this.dataDictionaryNode.getFirstChild();
		while (child != null)
		{
			// Every child is compared, whatever its tag, and a missing name attribute reads as "".
			// This returns the first match, in the same child numbering that
			// findColumnDictionary(int) uses.
			if (child.getAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG).equals(columnName))
			{
				return i;
			}
			i++;
			child = (Element) child.getNextSibling();
		}
		return -1;
	}

	/**
	 *  Returns the name of the data column number (as a 0-based integer) given the column index.
	 *  Returns "" if the column name is not found.
	 */
	public String ordinalToName(int ordinal)
	{
		int i = 0;
		Element child = (Element) this.dataDictionaryNode.getFirstChild();
		while (child != null)
		{
			// The count covers every child of the dictionary node, so ordinals here line up with
			// nameToOrdinal and findColumnDictionary(int).
			if (i == ordinal)
			{
				return child.getAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG);
			}
			i++;
			child = (Element) child.getNextSibling();
		}
		return "";
	}

	protected int getLastFoundStringColumnWidth()
	{
		try
		{
			// A missing or non-numeric width attribute makes parseInt throw, and that is reported
			// as a width of 0. The attribute is read whatever the column's type, so a non-string
			// column with a width attribute still returns that width.
			return Integer.parseInt(this.lastDictionaryEntry.getAttribute(ColumnDefinitions.WIDTH_ATTRIBUTE_TAG));
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	protected String getLastFoundBlobColumnClassName()
	{
		// Returns "" rather than null when the attribute is missing, which is what lets the
		// callers tell "no class name" apart from "no such column".
		return this.lastDictionaryEntry.getAttribute(ColumnDefinitions.BLOB_CLASS_NAME_ATTRIBUTE_TAG);
	}

	protected String getLastFoundColumnType()
	{
		return this.lastDictionaryEntry.getAttribute(ColumnDefinitions.TYPE_ATTRIBUTE_TAG);
	}

	protected String getLastFoundColumnRole()
	{
		return this.lastDictionaryEntry.getAttribute(ColumnDefinitions.ROLE_ATTRIBUTE_TAG);
	}

	/**
	 * Stores the raw child count as the fieldCount attribute. It counts every child node, so it
	 * matches the number of columns only while the dictionary holds nothing but ColumnInfo
	 * elements. Each method that adds or removes a column has to call this, because getNumColumns
	 * reads the attribute and never counts the children.
	 */
	protected void setNumColumns()
	{
		int numberDataFields = this.dataDictionaryNode.getChildNodes().getLength();
		this.dataDictionaryNode.setAttribute(ColumnDefinitions.FIELD_COUNT_ATTRIBUTE_TAG, Integer.toString(numberDataFields));
	}

	/**
	 * Looks a column up by 0-based position among all children of the dictionary node and caches
	 * the hit. Every child is counted, not only ColumnInfo elements, and each child is cast to
	 * Element, so any other node type such as whitespace text throws ClassCastException. A
	 * negative num skips the loop and resolves to the first child.
	 */
	protected boolean findColumnDictionary(int num)
	{
		// The cached position is trusted without checking the tree. Removing or inserting a column
		// shifts positions, so every change to the child list has to clear lastDictionarySearch
		// the way removeDataField does.
		if (num == this.lastDictionarySearch)
		{
			return true;
		}
		else
		{
			// We haven't searched for this yet, find it.
			Element child = (Element) this.dataDictionaryNode.getFirstChild();
			int i = 0;
			// At this point, attempt to locate the column in
			// the document.
			while ((i < num) && (child != null))
			{
				child = (Element) child.getNextSibling();
				i++;
			}

			if (child != null)
			{
				// We found it.  Set up data members in case this is
				// searched for again and return.

				this.lastDictionaryName = this.ordinalToName(num);
				this.lastDictionaryEntry = child;
				this.lastDictionarySearch = num;
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Looks a column up by name and caches the hit in lastDictionaryEntry, lastDictionaryName and
	 * lastDictionarySearch. A name equal to the cached name returns true without touching the
	 * tree, so the cache must be reset whenever the cached element leaves the tree, or a removed
	 * column would still be reported as found. The first child whose name attribute matches wins,
	 * so with duplicate names only the earliest one is reachable. A null name throws
	 * NullPointerException.
	 */
	protected boolean findColumnDictionary(String columnName)
	{
		boolean found = true;
		// Before any successful lookup the cached name is the empty string, so a search for ""
		// reports a hit while lastDictionaryEntry is still null, and callers that read the entry
		// then throw.
		if (!columnName.equals(this.lastDictionaryName))
		{
			found = false;
			Element child = (Element) this.dataDictionaryNode.getFirstChild();
			// At this point, attempt to locate the column in the document.
			while (child != null)
			{
				// Search through ColumnDefinitions in document.
				String str = child.getAttribute(ColumnDefinitions.NAME_ATTRIBUTE_TAG);
				if ((str != null) && columnName.equals(str))
				{
					// This entry in the document is what we were looking for
					// so return.
					this.lastDictionarySearch = this.nameToOrdinal(columnName);
					this.lastDictionaryEntry = child;
					this.lastDictionaryName = columnName;
					found = true;
					break;
				}
				child = (Element) child.getNextSibling();
			}
		}
		return found;
	}
}
