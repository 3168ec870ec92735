package com.dorvilix.miner;

import java.util.Vector;

/**
 * A BDLList contains a list of name-value pairs. The name is a string and the
 * value can be either a string or a BDLList.
 */
public class BDLList
{
	/**
	 * Name of the synthetic entry that carries a node's own string value when the node also has
	 * sub-properties.
	 */
	public static final String STRING_AND_SUBVALUE_TAG = ".StringAndSubValue";
	String[] m_names = null;
	Object[] m_values = null;

	/**
	 * Creates a new BDLList of fixed length.
	 * @param len the number of slots
	 */
	public BDLList(int len)
	{
		m_names = new String[len];
		m_values = new Object[len];
	}

	/**
	 * Sets the name-value for the given slot.
	 * @param i the slot index
	 * @param name the name
	 * @param val the value which can be a String or a BDLList
	 */
	public void set(int i, String name, Object val)
	{
		m_names[i] = name;
		m_values[i] = val;
	}

	/**
	 * Gets the length of the list.
	 */
	public int getLength()
	{
		return m_names.length;
	}

	/**
	 * Gets the name at the slot index; or <code>null</code> if index is out of bounds.
	 */
	public String getName(int i)
	{
		// Out-of-range indexes, including the -1 that getIndex returns for an unknown name, yield
		// null instead of throwing.
		return (i < 0 || i >= m_names.length) ? null : m_names[i];
	}

	/**
	 * Gets the value object at the slot index.
	 * @param i the slot index
	 * @return the value at slot i, or <code>null</code> if index is out of bounds.
	 */
	public Object getValue(int i)
	{
		return (i < 0 || i >= m_values.length) ? null : m_values[i];
	}

	/**
	 * Gets the value object bound to the given name.
	 * @param name the name to search on
	 * @return the value object or null if name not found
	 */
	public Object getValue(String name)
	{
		return getValue(getIndex(name));
	}

	/**
	 * Returns the index of the given name.
	 * @return the index of the name or -1 if not found
	 */
	public int getIndex(String name)
	{
		if (name == null)
		{
			return -1;
		}

		for (int i = 0, len = m_names.length; i < len; ++i)
		{
			if (name.equals(m_names[i]))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Indicates whether or not the given name exists in the list.
	 */
	public boolean hasValue(String name)
	{
		return getIndex(name) >= 0;
	}

	/**
	 * Gets the string value associated with the given name and converts it to a 
	 * boolean value.
	 * If the name exists, the returned value is true when the value is "true" 
	 * (ignoring case) and false otherwise; if the name does not exist, the 
	 * returned value is defaultVal parameter. 
	 * @param defaultVal the default value to return if the name is not found.
	 */
	public boolean getValueBoolean(String name, boolean defaultVal)
	{
		return getValueBoolean(getIndex(name), defaultVal);
	}

	/**
	 * Gets the string value at the given slot and converts it to a boolean value.
	 * If the slot exists, the returned value is true when the value is "true" (ignoring case) and false otherwise; if the slot does not exist, the returned value is defaultVal parameter.
	 * @param defaultVal the default value to return if the slot is out of bounds
	 */
	public boolean getValueBoolean(int index, boolean defaultVal)
	{
		if (index >= 0 && index < m_values.length)
		{
			// The slot exists here, so defaultVal only applies if getValueString itself falls
			// back; a null value stored in the slot gives false.
			return "true".equalsIgnoreCase(getValueString(index, (defaultVal ? "true" : "false")));
		}

		return defaultVal;
	}

	/**
	 * Gets the string value for the given name and converts it to an integer value.
	 */
	public int getValueInt(String name, int defaultVal)
	{
		return getValueInt(getIndex(name), defaultVal);
	}

	/**
	 * Gets the string value at index and converts it to an integer value.
	 */
	public int getValueInt(int index, int defaultVal)
	{
		// Any parse failure, including a null or non-numeric value, leaves defaultVal.
		int val = defaultVal;

		if (index >= 0)
		{
			try
			{
				val = Integer.parseInt(getValueString(index));
			}
			catch (Exception ex)
			{
			}
		}

		return val;
	}

	/**
	 * Gets the string value for the given name.
	 */
	public String getValueString(String name, String defaultVal)
	{
		int index = getIndex(name);
		return (index < 0 ? defaultVal : getValueString(index));
	}

	/**
	 * Gets the string value at index.
	 */
	public String getValueString(int i, String defaultVal)
	{
		if (i >= 0 && i < m_values.length)
		{
			Object obj = getValue(i);
			// A BDLList stored in the slot is an error here, not a null result.
			if (obj != null && !(obj instanceof String))
			{
				throw new RuntimeException("getValueString(" + i + ") value not string in: " + this);
			}
			return (String) obj;
		}

		return defaultVal;
	}

	/**
	 * Gets the string value for the given name.
	 */
	public String getValueString(String name)
	{
		return getValueString(name, null);
	}

	/**
	 * Gets the string value at index.
	 */
	public String getValueString(int i)
	{
		return getValueString(i, null);
	}

	/**
	 * Gets the BDLIST value for the given name.
	 */
	public BDLList getValueBDLList(String name)
	{
		return getValueBDLList(getIndex(name));
	}

	/**
	 * Gets the BDLList value at index.
	 */
	public BDLList getValueBDLList(int i)
	{
		Object obj = getValue(i);

		// An empty string stands for an empty sub-list, matching translateFromXTProps, which uses
		// "" for a node with neither value nor children.
		if ("".equals(obj))
		{
			return new BDLList(0);
		}

		if (obj != null && !(obj instanceof BDLList))
		{
			throw new RuntimeException("getValueBDLList(" + i + ") value not BDLList in: " + this);
		}
		return (BDLList) obj;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("BDLList[");
		for (int i = 0, len = getLength(); i < len; ++i)
		{
			if (i > 0)
			{
				buf.append(",");
			}
			buf.append(getName(i));
			buf.append("=");
			buf.append(getValue(i));
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Translates a BDLList into an XTProps.
	 * Entries without names are skipped.
	 * @param lst the BDLList to translate
	 * @return an empty XTProps if lst is <code>null</code>, otherwise, the newly translated XTProps 
	 * @see XTProps
	 */
	public static XTProps translateToXTProps(BDLList lst)
	{
		XTProps props = null;
		try
		{
			props = new XTProps();
			if (lst == null)
			{
				return props;
			}

			for (int i = 0, len = lst.getLength(); i < len; ++i)
			{
				String nm = lst.getName(i);
				Object obj = lst.getValue(i);

				if (nm == null || nm.length() == 0)
				{
					continue;
				}

				// Missing values become empty strings so every named entry still creates a
				// property.
				if (obj == null)
				{
					obj = "";
				}

				if (obj instanceof String)
				{
					props.set(nm, (String) obj);
				}
				else
				{
					translateToXTPropsSet(props, new String[]
					{nm, null}, (BDLList) obj);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return props;
	}

	private static void translateToXTPropsSet(XTProps props, String[] path, BDLList lst)
	{
		for (int i = 0, len = lst.getLength(); i < len; ++i)
		{
			String nm = lst.getName(i);
			Object obj = lst.getValue(i);

			if (nm == null || nm.length() == 0)
			{
				continue;
			}

			if (obj == null)
			{
				obj = "";
			}

			// The last path slot is overwritten for each sibling; recursion works on a copy one
			// element longer, so siblings do not leak into each other's paths.
			path[path.length - 1] = nm;

			//found string and subvalues setting
			if (nm.equals(STRING_AND_SUBVALUE_TAG))
			{
				//assume the subvalues setting was first 
				//and a value node path has already been created
				//so the remaining problem to solve is to find 
				//the right place to put the value string
				String[] strAndSubValsPath = new String[path.length - 1];
				for (int j = 0; j < strAndSubValsPath.length; ++j)
				{
					strAndSubValsPath[j] = path[j];
				}

				props.set(strAndSubValsPath, (String)obj);
			}
			else if (obj instanceof String)
			{
				props.set(path, (String) obj);
			}
			else
			{
				String[] newPath = new String[path.length + 1];
				System.arraycopy(path, 0, newPath, 0, path.length);
				translateToXTPropsSet(props, newPath, (BDLList) obj);
			}
		}
	}

	/**
	 * Translates an XTProps into a BDLList.
	 */
	public static BDLList translateFromXTProps(XTProps props)
	{
		return translateFromXTProps(props, new String[]{});
	}

	private static BDLList translateFromXTProps(XTProps props, String[] path)
	{
		if (props == null)
		{
			return new BDLList(0);
		}

		Vector subNames = props.getSubProperties(path);
		BDLList ret = new BDLList(subNames.size());
		// One buffer is reused for all children; only its last slot changes per child.
		String[] newPath = new String[path.length + 1];
		System.arraycopy(path, 0, newPath, 0, path.length);
		for (int i = 0; i < subNames.size(); ++i)
		{
			String subName = (String) subNames.get(i);

			newPath[path.length] = subName;

			String valueString = props.getValue(newPath, null);

			Vector valueLists = props.getSubProperties(newPath);

			Object subVal = "";

			// A node with both children and a non-empty value gets an extra trailing
			// STRING_AND_SUBVALUE_TAG entry holding that value; e.g. two children plus value "x"
			// yield a three-slot list.
			if (valueLists.size() > 0)
			{
				subVal = translateFromXTProps(props, newPath);

				//extra step to add the valueString
				if (valueString != null && valueString.length() > 0)
				{
					BDLList subList = (BDLList)subVal;
					BDLList newList = new BDLList(valueLists.size() + 1);
					for (int j = 0; j < valueLists.size(); ++j)
					{
						newList.set(j, subList.getName(j), subList.getValue(j));
					}
					newList.set(valueLists.size(), STRING_AND_SUBVALUE_TAG, valueString);
					subVal = newList;
				}
			}
			else if (valueString != null)
			{
				subVal = valueString;
			}

			ret.set(i, subName, subVal);
		}

		return ret;
	}

	/**
	 * Translates a XTMetaData into a BDLList.
	 * @param md the metadata to translate
	 * @return the newly translated BDLList, which may be incomplete if an exception
	 * is caught.
	 */
	public static BDLList translateFromXTMetaData(XTMetaData md)
	{

		BDLList lst = new BDLList(0);
		try
		{
			if (md == null)
			{
				md = new XTMetaData();
			}

			int numColumns = md.getNumColumns();

			/***
			 BDLList tree:
			 BDLList[num.columns=String#, num.rows=String#, columns=BDLList[colname=BDLList[type=String, missing=String#, mean=String#, min=String#, max=String#, stdev=String#, max.string.chars=String#, levels=BDLList[levelname=String#, ...]], ...]]
			 */
			lst = new BDLList(3);
			lst.set(0, "num.columns", String.valueOf(numColumns));
			lst.set(1, "num.rows", String.valueOf(md.getNumRows()));

			BDLList columnInfoList = new BDLList(numColumns);
			lst.set(2, "columns", columnInfoList);

			for (int col = 0; col < numColumns; ++col)
			{
				String colName = md.ordinalToName(col);

				BDLList levelList = null;
				if (md.isCategoricalColumn(col))
				{
					Vector levelVec = md.getCategoricalDataFieldLevels(colName);
					int numLevels = levelVec.size();
					levelList = new BDLList(numLevels);

					for (int levelNum = 0; levelNum < numLevels; ++levelNum)
					{
						String levelName = (String) levelVec.get(levelNum);
						String levelCount = String.valueOf(md.getLevelCount(colName, levelName));
						levelList.set(levelNum, levelName, levelCount);
					}

				}

				BDLList colInfo = new BDLList(8);
				colInfo.set(0, "type", md.getColumnType(col));
				colInfo.set(1, "missing", String.valueOf((long) md.getColumnMissingCount(col)));
				colInfo.set(2, "mean", String.valueOf(md.getColumnMean(col)));
				colInfo.set(3, "min", String.valueOf(md.getColumnMin(col)));
				colInfo.set(4, "max", String.valueOf(md.getColumnMax(col)));
				colInfo.set(5, "stdev", String.valueOf(md.getColumnStandardDeviation(col)));
				// Stored one less than the field width, and translateToXTMetaData adds the one
				// back when rebuilding string columns.
				colInfo.set(6, "max.string.chars", String.valueOf(md.getStringDataFieldWidth(col) - 1));

				// Null for non-categorical columns.
				colInfo.set(7, "levels", levelList);

				columnInfoList.set(col, colName, colInfo);

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return lst;
	}

	/**
	 * Translates the return value of translateFromXTMetaData() back to XTMetaData.
	 *
	 * @param md the tree metadata to translate
	 * @return the newly translated XTMetaData, or null if catches an exception
	 */
	public static XTMetaData translateToXTMetaData(BDLList md)
	{
		try
		{
			XTMetaData xtMD = new XTMetaData();
			// Fewer than three slots is treated as no metadata and gives an empty XTMetaData, not
			// null.
			if (md == null || md.getLength() < 3)
			{
				return xtMD;
			}

			int numColumns = md.getValueInt(0, 0);
			long numRows = Long.parseLong(md.getValueString(1));

			BDLList columnInfoList = md.getValueBDLList(2);
			for (int col = 0; col < numColumns; ++col)
			{
				String colName = columnInfoList.getName(col);

				BDLList colInfo = columnInfoList.getValueBDLList(col);
				//Type
				String type = colInfo.getValueString("type");

				long missing = Long.parseLong(colInfo.getValueString("missing"));
				double mean = Double.parseDouble(colInfo.getValueString("mean"));
				double min = Double.parseDouble(colInfo.getValueString("min"));
				double max = Double.parseDouble(colInfo.getValueString("max"));
				double stdev = Double.parseDouble(colInfo.getValueString("stdev"));
				// Falls back to 32 when the entry is missing or not an integer.
				int maxStringChars = colInfo.getValueInt("max.string.chars", 32);

				BDLList levels = colInfo.getValueBDLList("levels");
				if (type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
				{
					xtMD.appendContinousDataField(colName);
				}
				else if (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
				{
					// Level names and counts are read straight from the list arrays, so each level
					// value must be a numeric string.
					xtMD.appendCategoricalDataField(colName, levels.m_names);

					long[] counts = new long[levels.m_values.length];
					for (int i = 0; i < counts.length; ++i)
					{
						counts[i] = Long.parseLong((String) levels.m_values[i]);
					}
					xtMD.appendCountsCategories(colName, levels.m_names, counts);
				}
				else if (type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
				{
					xtMD.appendStringDataField(colName,maxStringChars+1);
				}
				else if (type.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
				{
					xtMD.appendDateTimeDataField(colName);
				}
				else if (type.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG))
				{
					xtMD.appendBlobDataField(colName, "");
				}

				xtMD.appendNumericInfo(colName, mean, min, max, stdev, Double.NaN, Double.NaN);

				xtMD.appendCounts(colName, numRows, missing);
			}

			return xtMD;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

}
