package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

import java.util.List;

/**
 * Writes the input to a fixed-width ASCII file, with column layout from either a BDL format string
 * or a data dictionary file.
 */
public class WriteFixedFormatFileEngineNode extends ReadFixedFormatFileEngineNode
{
	public CNKProc procCreate() throws Exception
    {
    	CNKProc proc = new CNKProcFile();
    	return proc;
    }
	  
	public void procSetProperties(CNKProc proc) throws Exception
    {
         // perform any necessary property mapping between node model (xml node def file) and proc
    
    	XTProps props = getNodeProperties();
    	XTMetaData inMD = getInputMetaData(0);
    	
    	CNKProcFile fProc = (CNKProcFile)proc;
    
    	// The same file proc class serves reading and writing; this turns it into a writer.
    	fProc.setRead(false);
    	fProc.setFileName(getNetworkManager().getAbsolutePath(props.getValue("filePath", "")));
    	fProc.setFileType("FASCII"); // fixed ascii case always ASCII file
    	fProc.setVnames(0);
    	
    	// common text format and write settings
    	setTextFormats(fProc, props, false);
     	setFileProcWriteCommon(fProc,props);
     	
    	// fixed format stuff
    	// For BDL case, 'format' prop contains format string.
    	// For non-BDL case, columns to write are specified in dictionary
    
    	boolean isBDL = hasBDLProps(props);
    	
    	FixedFormatDictionary ffd = null;
    	int[] selectedInputColumns = null;
    
    	if (isBDL)
    	{
    		String format = props.getValue("format","");
    		if (format.length() < 1)
    			throw new Exception("empty format");
    
    		ffd = FixedFormatDictionary.createFixedFormatDictionaryFromSplusFormatString(format);
    		
    		// In the BDL case each format column maps by position to one selected input column, so
    		// the two counts must match; this is checked after the dictionary is built.
    		selectedInputColumns = getBDLWriteOutputToInputColumnArray(props, inMD);
    		
    	}
    	else
    	{
    		ffd = getDataDictionary(props);	
    	}
    	
    	List colNames = ffd.getOrderedNames();
    	int numColumns = colNames.size();

    	
    	// Old column layout is cleared so that repeated runs on the same proc don't stack up
    	// columns.
    	fProc.clearFixedColumnInfo();

    	// validate again
    	if (isBDL && numColumns != selectedInputColumns.length)
    		throw new Exception("number of selected columns (" + selectedInputColumns.length
        			+ ") doesn't match number of columns in format (" + numColumns + ")");
    	
   	
    	int offset = 0;   // character (0-based) position
    	
    	// Loop through all fields
    	for( int colNum = 0; colNum < numColumns; colNum++)
    	{
    		
    		String name = null;
    		String bdlColumnType = null;
    		if (isBDL)
    		{
        		// In the BDL case the output name and type come from the mapped input column, not
        		// from the format string.
        		name = inMD.ordinalToName(selectedInputColumns[colNum]);
        		bdlColumnType = inMD.getColumnType(selectedInputColumns[colNum]);
    		}
        	else
        	{
        		name = (String)colNames.get(colNum);
        	}
    		
        	// Dictionary starts are 1-based; a start of zero or less means no fixed start, so the
        	// column is placed right after the previous one.
        	int startCol =  ffd.getOrderedStart(colNum) - 1;  // start is 0-based
        	if (startCol < 0)
        	{
        		startCol = offset; // append to previous
        	}
        	int width = ffd.getOrderedWidth(colNum);
        	if (width < 0)
    		{
    			// A missing width is taken as the distance to the next column's start, e.g. start
    			// 10 followed by start 18 gives width 8; the last column, or a next start before
    			// this one, has no width to infer and fails.
    			if (colNum + 1 < numColumns && ffd.getOrderedStart(colNum + 1) - 1 >= startCol)
        			width = ffd.getOrderedStart(colNum + 1) - 1 - startCol;
        		else
        			throw new Exception("can't determine width for column " + name);
   
    		}
        	
        	// the output column must exist in the input
        	int ordinal = inMD.nameToOrdinal(name);
        	// Every written column must exist in the input metadata, looked up by name.
        	if (ordinal < 0)
        	{
        		throw new Exception("output column not found: " + name);
        	}
        	
            // fill in gap as blank
        	if (startCol < offset)
			{
				throw new Exception("start column " + (startCol + 1) + " for column "
						+ name + " is before previous column");
			}

			// A gap between columns is written as an unnamed blank string field, e.g. offset 5 and
			// start 8 give a 3-character filler at position 5.
			if (startCol > offset)
			{
				// insert blank string for spaces
				fProc.addFixedColumnInfo("", "string");
				fProc.setFixedColumnPosition(offset, startCol - offset, 0);
			}
			
			String type = ffd.getOrderedType(colNum);
			
			// for bdl case, there is actually an input column assigned to output column.
			// Use its type instead
    		if (isBDL)
    		{
    			type = bdlColumnType;
    		} 

			// Any type other than string, categorical or date-time is written as double.
			String procType = "double"; // numeric column default
			if (type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
			{
				procType = "string";
			}
			else if (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
			{
				procType = "factor";
			}
			else if (type.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
			{
				procType = "timeDate";
			}
        	
        	int ndec = ffd.getOrderedDecimals(colNum);
        	fProc.addFixedColumnInfo(name, procType);
 
        	fProc.setFixedColumnPosition(startCol, width, ndec);
    
        	// The next column may start no earlier than here, and one with no start is appended at
        	// this position.
        	offset = startCol + width;
        	
    	}
    	

    }
  
	
	public InputRequirements getInputRequirements(int inputNum)
	{
		return InputRequirements.getMinRequirements();
	}
	
}
