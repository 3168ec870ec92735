package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

/** This engine node copies the selected input columns to the output,
 * optionally renaming them and changing their role, data type and string width.
 * <pre>
 * for the first chunk
 *	build the output column to input column map from the node properties
 * for all Chunks
 *	get the input row count
 *	loop for each output column
 *		copy the mapped input column into the output chunk  
 * </pre>
 **/

public class ModifyColumnsEngineNode extends EngineNode implements CNKProcJavaTransformExec
{
	private int[] m_outputColumnToInputColumnMap;
	public static final String MODIFIED_COLUMNS_TAG = "columns";
	public static final String IS_SELECTED_TAG = "isSelected";
	public static final String NEW_NAME_TAG = "newName"; 
	public static final String ROLE_TAG = "role"; 
	public static final String DATATYPE_TAG = "datatype"; 
	public static final String STRING_WIDTH_TAG = "stringSize"; 
	public static final String DUMMY_PROP_ATTRIBUTE_TAG = "dummyProp";

	public ModifyColumnsEngineNode()
	{
	}
	public boolean hasCNKProc() { return true; }
	public boolean hasDataCacheProc() { return false; }

	public CNKProc procCreate()
	{
		CNKProcJavaTransform proc = new CNKProcJavaTransform();
		proc.setExecObject(this);
		return proc;
	}

	public void execute(CNKProcJavaTransform proc)
	{
		// The column map is built once, when the first chunk is at input position 0, and reused
		// for every later chunk, so property changes during a run take no effect.
		if (proc.getChunkInputPosition(0) == 0) // Only need to get input meta data for first chunk...
		{
			XTMetaData inputMD = getInputMetaData(0);
			
			XTProps props = getNodeProperties();
			m_outputColumnToInputColumnMap = getOutputColumnToInputColumnArray(props, inputMD);
		}
		int        inputRows = proc.getChunkInputRows(0);
		// Empty chunks copy nothing; the map was still built above if this was the first chunk.
		if (inputRows < 1) { return; }


		for(int outCol = 0; outCol < m_outputColumnToInputColumnMap.length; outCol++){
			int inCol = m_outputColumnToInputColumnMap[outCol];
			// Output column outCol is filled from input column inCol; the map holds one entry per
			// selected input column, in input order.
			proc.copyColumnData(0, outCol, 0, 0, inCol, 0, inputRows);
		}
	}

	public XTMetaData calculateOutputMetaData(int outputNum)
	{
		XTProps props 			 = getNodeProperties();
		XTMetaData inputMD = getInputMetaData(0);
		
		XTMetaData md = calculateOutputMetaData(props, inputMD, getWorksheetPropertiesManager().getDefaultStringSize()); 
		return md;
	}

	public EngineNode.InputRequirements getInputRequirements(int inputNum)
	{
		return EngineNode.InputRequirements.getMinRequirements();
	}

	/** Returns the names of the input columns that are selected in the properties (selected by default). */
	public static Vector getSelectedInputColumnNames(XTProps props, XTMetaData inputMD)
	{
		Vector colNames = inputMD.getColumnNames();
		Vector selectedColumns = new Vector();
		String colName;
		boolean isSelected;
		// path[1] is overwritten with each column name; columns with no stored flag count as
		// selected.
		String[] path = {MODIFIED_COLUMNS_TAG, "colNameDummy", IS_SELECTED_TAG};

		for(int i = 0; i < colNames.size(); i++)
		{
			colName = (String)(colNames.get(i));
			path[1] = colName;
			isSelected = props.getBoolean(path, true);
			if(isSelected)selectedColumns.add(colName);
		}
		return selectedColumns;
	}

	/** Returns, for each output column, the ordinal of its input column. */
	public static int[] getOutputColumnToInputColumnArray(XTProps props, XTMetaData inputMD)
	{
			Vector selectedInputColumns = getSelectedInputColumnNames(props, inputMD);

			return getColumnNamesToOrdinalArray(selectedInputColumns, inputMD);
	}

	/** utility method for getOutputColumnToInputColumnArray. */
	public static int[] getColumnNamesToOrdinalArray(Vector colNames, XTMetaData md)
	{
		int[] val = new int[colNames.size()];
		String colName;

		for(int i = 0; i < val.length; i++)
		{
			colName = (String)(colNames.get(i));
			// A name missing from md yields whatever nameToOrdinal returns for it, stored without
			// checking.
			val[i] = md.nameToOrdinal(colName);
		}
		return val;
	}

	/**
	 * Computes the output meta data from the node properties and the input meta data
	 * without needing a node instance.
	 **/
	public static XTMetaData calculateOutputMetaData(XTProps props, XTMetaData inputMD, int defaultStringSize)
	{
		// Any exception is printed and the meta data built so far is returned, so callers may get
		// a partial column list.
		XTMetaData md = null;
		try {
			// A null input is treated as having no columns, giving empty output meta data.
			if(inputMD == null){inputMD = new XTMetaData();}
			md = new XTMetaData();

			// Columns are looked up by name, so duplicate column names are not distinguished.
			Vector colNames = getSelectedInputColumnNames(props, inputMD);
			String colName, newName, newRole, newDatatype;
			int newStringWidth;
			String[] path = {MODIFIED_COLUMNS_TAG, "colNameDummy", "colPropDummy"};

			for(int i=0; i<colNames.size(); i++)
			{
				colName = (String)(colNames.get(i));
				path[1] = colName;
	
				path[2] = NEW_NAME_TAG;
				newName = props.getValue(path, "");
				// Each empty property falls back first to the input column's own value and then to
				// a fixed default, e.g. an unset role on a column with no role becomes the
				// information role.
				if("".equals(newName))newName = colName;
	
				path[2] = ROLE_TAG;
				newRole = props.getValue(path, "");
				if("".equals(newRole)) newRole = inputMD.getColumnRole(colName);
				if("".equals(newRole)) newRole = XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG;
	
				path[2] = DATATYPE_TAG;
				newDatatype = props.getValue(path, "");
				if("".equals(newDatatype)) newDatatype = inputMD.getColumnType(colName);
				if("".equals(newDatatype)) newDatatype = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;
	
				if( newDatatype.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) )
				{
					// Categorical columns start with no levels.
					md.appendCategoricalDataField(newName, new String[0]);
				}
				else if( newDatatype.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) )
				{
					path[2] = STRING_WIDTH_TAG;
					newStringWidth = props.getInt(path, -1);
					// Width falls back from the stored size to the input width to
					// defaultStringSize; with stored -1 and input width 0 a default of 32 gives
					// width 32.
					if( newStringWidth <= 0) newStringWidth = inputMD.getStringDataFieldWidth(colName);
					if( newStringWidth <= 0) newStringWidth = defaultStringSize;
	
					md.appendStringDataField(newName, newStringWidth );
				}
				else if( newDatatype.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG) )
				{
					md.appendDateTimeDataField(newName);
				}
				else if( newDatatype.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG) )
				{
					// Blob columns keep the input column's class name even when renamed.
					md.appendBlobDataField(newName, inputMD.getBlobDataFieldClassName(colName));
				}
				else // Continuous type...
				{
					md.appendContinousDataField(newName);
				}
				// The role is set by the new name, so two columns renamed to the same name would
				// share it.
				md.setDataFieldRole(newName, newRole);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return md;
	}
} // End -- class ModifyColumnsEngineNode
