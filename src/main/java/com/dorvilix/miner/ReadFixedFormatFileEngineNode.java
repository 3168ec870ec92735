package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

public class ReadFixedFormatFileEngineNode extends ReadTextFileEngineNode
{
  
  public ReadFixedFormatFileEngineNode()
  {
  	super();
  }
 
  /**
   * Passes the file path, file type and column layout to the native reader. Throws when the path
   * is empty, the file is missing, or the column widths cannot be worked out.
   */
  public void procSetProperties(CNKProc proc, XTProps props) throws Exception
  {
    // pass the fixed format string to the C routines
    
	String filename;
	CNKProcFile fProc = (CNKProcFile)proc;
	
	filename = props.getValue("filePath", "");
	String absPath =  getNetworkManager().getAbsolutePath(filename);
    if(absPath == null || absPath.length() == 0)
    {
        throw new Exception("empty filename");
    }
	if (!(new File(absPath).exists()))
	{
	    throw new Exception("file not found");
	}

	fProc.setFileName(absPath);
    
	fProc.setFileType("FASCII");
  
	fProc.setVnames(0);
  
  FixedFormatDictionary ffd = null;
  	// An inline format string in the properties takes precedence over the data dictionary file.
  	if(hasBDLProps(props)) 
	{
    String format = props.getValue("format", "");
    if(format.length() < 1)throw new Exception("empty format");
    ffd = FixedFormatDictionary.createFixedFormatDictionaryFromSplusFormatString(format);
	}
	else
	{
		ffd = getDataDictionary(props);
	}
  
	int maxColumnUsed = storeFixedFormatDict(fProc,ffd);
	// The line width limit is the furthest column end plus 10, but never below 32768; for example,
	// columns ending at 40000 give 40010, and columns ending at 80 still give 32768.
	maxColumnUsed += 10; // leave some slack beyond the last column used
	if(maxColumnUsed < 32768)
		maxColumnUsed = 32768;
	fProc.setTxtMaxLineWidth(maxColumnUsed);
  
	// general properties
	setFileProcColumns(fProc, props);
  
	// row range
	setFileRange(fProc, props);
  
	// text format
	setTextFormats(fProc, props, true); // fixed format
  
    return;
  }
  
  /**
   * Registers every dictionary column with its start, width and decimals, and returns the furthest
   * end offset (start plus width). Dictionary starts are 1-based and are converted to 0-based
   * here.
   */
  protected int storeFixedFormatDict(CNKProcFile fProc, FixedFormatDictionary ffd)  throws Exception
  {
	int maxColumnUsed = 0;
	
	List colNames = ffd.getNames();
	int numColumns = colNames.size();
	
	int startCol;	// 0-based
	int width;
	int decimals;
	String colType;
	int offset = 0; // 0-based
  
	fProc.clearFixedColumnInfo();
  
	for(int colNum = 0; colNum < numColumns; ++colNum)
	{
		// get column name
    	String name = (String)colNames.get(colNum);
		
		// get type
    	String type = ffd.getType(colNum);
    	
    	// A missing or unknown type is read as a string column.
    	if(type != null)
    	{
    		if(type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
    			colType = "double";
    		else if(type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
    			colType = "factor";
    		else if(type.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
    			colType = "timeDate";
    		else
    			colType = "string";
    	}
    	else
    		colType = "string";
    

	    // 0-based start col
		// is it explicitly specified for this column?
		startCol = ffd.getStart(colNum) - 1;
		// When no start is given, the column begins right where the previous one ended.
		if(startCol < 0)
			startCol = offset;

		// set/retrieve column width
		width = ffd.getWidth(colNum);
	    // A missing width is the distance to the next column's start: for example, a start of 10
	    // with the next start at 15 gives width 5. With no
	    // next column, or a next start before this one, the method throws.
	    if(width < 0)
	    {
	    	// we can derive it from the current col and next col
	    	if((colNum + 1) < numColumns)
	    	{
	    		if(ffd.getStart(colNum + 1) < startCol)
	    			throw new Exception("can't determine width for column " + name);
	    	}
		    else
			    throw new Exception("can't determine width for column " + name);
	    	width = (ffd.getStart(colNum + 1) - 1) - startCol;
	    }
		
		fProc.addFixedColumnInfo(name, colType);
		
	    decimals = ffd.getDecimals(colNum);
	    // Decimals are capped at the column width.
	    if(decimals > width)
	    	decimals = width;	// ensure that its less than the width
  	  
	    fProc.setFixedColumnPosition(startCol, width, decimals);
	    
	    // calc offset (0-based) of next column
	    maxColumnUsed = Math.max(maxColumnUsed, startCol + width);
	    offset = startCol + width;
	}
	return maxColumnUsed;
  }

  /**
   * Copies the dictionary roles onto matching columns. Any failure, including a missing
   * dictionary, is swallowed and leaves the metadata as it was.
   */
  protected void modifyMetaData(XTMetaData md, XTProps props)
  {
  	try
  	{
  		Vector columns = md.getColumnNames();
  		
  		FixedFormatDictionary ffd = getDataDictionary(props);

	    for(int i = 0; i < md.getNumColumns(); ++i)
	    {
	      String name = (String)columns.get(i);
		  String role = ffd.getRole(name);
		  if(role != null)
		      md.setDataFieldRole(name, role);
	    }
  	}
  	catch(Exception e){}
    return;
  }
  
  protected FixedFormatDictionary getDataDictionary(XTProps props) throws Exception
  {
  	// An empty property can still resolve to a non-empty absolute path, so the empty check depends
  	// on what getAbsolutePath returns for it.
  	String ddictFile = getNetworkManager().getAbsolutePath(props.getValue("dictionaryFile", ""));
  	if(ddictFile.equals(""))
  		throw new Exception("no data dictionary file specified");
  	File file = new File(ddictFile);
  	
  	if(!file.exists())
  		throw new Exception("data dictionary file not found");
  	FixedFormatDictionary ffd_text = new FixedFormatDictionary(file);
  	return ffd_text;
  }

  public void updateDataSourceInfoWarnings(XTProps currentProps, XTProps info) 
  {
  }
  
  /**
   * Estimates the row count as file size divided by the average width of the first lines sampled;
   * returns -1 when the file is absent or empty, or the estimate cannot be made.
   */
  public long procGetEstimatedNumRows(CNKProc proc)
  {
      long estimatedLines = -1;
      try
      {   
          // look at the properties on the node
          // cheat a little bit, by looking at the contents of the file
          // this makes the assumption the C++ numbers will be close to what it 
          // reads, not exact
          
          // determine how big the file is
          String filename = getNodeProperties().getValue("filePath", "");
          if(filename == null || filename.equals(""))
              return -1;
          
          // map the path and open it
          filename =  getNetworkManager().getAbsolutePath(filename);
          File fl = new File(filename);
          if(!fl.isFile())
              return -1;
          
          // found it, figure out the size
          long totalBytes = fl.length();
          if(totalBytes == 0)
              return -1;
          
          char delimChar = ',';
          boolean isUTF8 = false;
          int maxLineWidth = 32768;
          
          // The sample covers at most 32 lines of 32768 bytes, about 1 MB.
          int lookLines = 32; //32*32768 = 1mb
          long maxBytes = (long)lookLines * maxLineWidth;
          
          // sample the start of the file to estimate the average line width
          InputStream in = new BufferedInputStream(new FileInputStream(filename));
          Scanner scan = new Scanner();
          scan.scanFile(in, lookLines, maxBytes, delimChar, isUTF8, maxLineWidth);
          in.close();
          
          double avgLineWidth = scan.getAvgLineWidth();
          // For example, 1,000,000 bytes with an average line width of 50.0 gives 20000 rows.
          estimatedLines = (avgLineWidth > 0) ? (long)(totalBytes / avgLineWidth) : -1;
          
          printlnDebug(
                  "text file scan of " + filename + ":" + 
                  " read " + scan.m_totalLines + " lines, " +
                  scan.m_totalBytes + " bytes" +
                  ", file len=" + totalBytes +
                  ", avg line width=" + (int)avgLineWidth +
                  ", est rows=" + estimatedLines +
                  ", good:bad utf8 bytes=" + 
                  scan.m_utf8GoodBytes + ":" + scan.m_utf8BadBytes);
      }
      catch(Exception ex)
      {
          ex.printStackTrace();
      }
      
      return estimatedLines;
  }
}
