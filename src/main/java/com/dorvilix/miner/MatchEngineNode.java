/*
 * Matches each row of a first input against a second input and records, for every first-input row,
 * the index value of the matching second-input row plus one, or a configurable no-match value.
 * handleIndex copies both inputs into temp files with an appended ".im_index_im." column.
 * handleSort then sorts both indexed files on the equality columns plus that index column, and it
 * needs handleIndex to have run first because it reads the indexed files. manip walks the two
 * sorted streams together as a merge join and writes a two-column output described by
 * getModifiedMD. The second input's metadata and temp files live in the "2" fields, and
 * m_sortInput tells sort() which input it is handling.
 */
package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 *  MatchEngine Implementation
 *
 *  For matching two data cache files.<br>
 */
public class MatchEngineNode extends UniqueEngineNode {

	/**
	 * Values of m_sortInput: TRUE_INT makes sort() work on the first input, FALSE_INT on the
	 * second.
	 */
	public static final int TRUE_INT  = 0 ; 
	public static final int FALSE_INT = 1 ; 
	public static final String MATCH_COL_NAME ="MATCHED" ;
	public static final String NO_MATCH_DEFAULT_VAL   = "NA" ;
	public static final String NO_MATCH_DEFAULT_CLASS_NA   = "NA" ;
	/**
	 * Property keys read in executeDataCacheProc: matchColumn names the output match column and
	 * nomatch gives the number written for rows with no match.
	 */
	public static final String MATCH_ATTRIBUTE_TAG="matchColumn" ;
	public static final String NO_MATCH_ATTRIBUTE_TAG="nomatch" ;
	public static final String NO_MATCH_CLASS_ATTRIBUTE_TAG="nomatchClass" ;
	
	/**
	 * Name of the output column holding the matched second-input index plus one; it is also the
	 * name getModifiedMD gives that column.
	 */
	protected String m_duplicateName = MATCH_COL_NAME ; 
	/**
	 * Written to the match column for unmatched first-input rows; NaN unless the nomatch property
	 * parses as a double.
	 */
	protected double m_noMatchObject = Double.NaN ; 

	/**
	 * indicates the input data frame cache that is being sorted for matching.
	 */
	private int m_sortInput = TRUE_INT ; 

	/**
	 * Second-input counterparts of the parent's indexed and sorted metadata and files; initVars
	 * clears them and executeDataCacheProc deletes the files.
	 */
	protected XTMetaData m_indexedMD2 = null ; 
	protected XTMetaData m_sortedMD2 = null ; 
	protected File m_indexedFile2 = null ; 
	protected File m_sortedFile2 = null ;
	protected File m_indexedBlobFile2 = null ; 
	protected File m_sortedBlobFile2 = null ;
	
	
	/**
	 * Executes the data cache procedure for this given node. Overrides parent
	 * implementation. 
	 * 
	 * @return Boolean indicating if the process was successful
	 */
	  public boolean executeDataCacheProc() throws Exception {

	    XTProps props = getNodeProperties(); 
	    m_duplicateName = props.getValue(MATCH_ATTRIBUTE_TAG,MATCH_COL_NAME); 
	    try {
		    // The default "NA" does not parse as a number, so an absent property ends up as NaN
		    // through the catch below, while "0" would give 0.0.
		    String noMatchVal = props.getValue(NO_MATCH_ATTRIBUTE_TAG, NO_MATCH_DEFAULT_VAL );
		    m_noMatchObject = Double.parseDouble(noMatchVal);
	    } catch (NumberFormatException e) {
	    	m_noMatchObject = Double.NaN ;
	    }
	    
	    boolean ok = super.executeDataCacheProc();

	    // The second input's temp files are deleted after the parent's run returns, whether it
	    // succeeded or not; the null checks cover runs that stopped before creating them.
	    if (m_indexedFile2 != null) m_indexedFile2.delete();
	    if (m_sortedFile2 != null)  m_sortedFile2.delete();
	    if (m_indexedBlobFile2 != null) m_indexedBlobFile2.delete();
	    if (m_sortedBlobFile2 != null)  m_sortedBlobFile2.delete();

	    return ok ;
	  }

	  /**
	   * Clearing the cached metadata makes getIndexedMD2 and getSortedMD2 rebuild it from the
	   * current second input on the next run.
	   */
	  protected void initVars() {
	    super.initVars();
	    m_sortedMD2 = null; 
	    m_indexedMD2 = null;
	    m_sortedFile2 = null; 
	    m_indexedFile2 = null;
	    m_sortedBlobFile2 = null; 
	    m_indexedBlobFile2 = null;
	  }
	  
	  /**
	   * Each input is copied in mode 0 into fresh temp files; if the first copy fails the method
	   * returns false before any second-input file is created, so those fields stay null.
	   */
	  protected boolean handleIndex() throws Exception {
	    // Create index for inputframe1
	    String inputDCF  = getInputDataCacheFileName(0);
	    XTMetaData inputMD = getInputMD();
	    XTMetaData indexedMD = getIndexedMD();
	    // Adding the index column keeps the row count, so the input's count is copied before the
	    // copy runs.
	    indexedMD.setNumRows(inputMD.getNumRows());

	    m_indexedFile     = createWorkspaceTempFile("index", "tmp");
	    m_indexedBlobFile = createWorkspaceTempFile("index", "tmp");
	    	    					
		boolean ok = fileManipulation(new File(inputDCF),
	    								  new File(getNetworkManager().getInputDataBlobFileName(getNodeID(),0)),
	    								  inputMD, 
	    								  m_indexedFile,
	    								  m_indexedBlobFile,
	                                      indexedMD, 
	                                      0);
	    												
	    if (!ok) return false;
	    
	    // Create index for inputframe2
	    String inputDCF2 = getInputDataCacheFileName(1);
	    XTMetaData inputMD2 = getInputMD2();
	    XTMetaData indexedMD2 = getIndexedMD2();
	    indexedMD2.setNumRows(inputMD2.getNumRows());

	    m_indexedFile2 = createWorkspaceTempFile("index", "tmp");
	    m_indexedBlobFile2 = createWorkspaceTempFile("index", "tmp");
	    						  
	    ok = fileManipulation(new File(inputDCF2),
			   				  new File(getNetworkManager().getInputDataBlobFileName(getNodeID(),1)),
			   				  inputMD2,
			   				  m_indexedFile2, 
			   				  m_indexedBlobFile2,
			   				  indexedMD2, 
			                  0);
	    
	    // The count is set again after the call, so indexedMD2 ends with the second input's row
	    // count whatever the call stored there.
	    indexedMD2.setNumRows(inputMD2.getNumRows());
	    
	    return ok;
	  }
	  
	  /**
	   * Handles sorting of each data frame.
	   * 
	   * @return success or failure
	   * @throws Exception
	   */
	  protected boolean handleSort() throws Exception {

	    // Both sorts run in mode 1; m_sortInput is set before each call because sort() picks its
	    // files, metadata and key names from it.
	    m_sortedFile     = createWorkspaceTempFile("sort", "tmp");
	    m_sortedBlobFile = createWorkspaceTempFile("sort", "tmp");
	    
	    // First sort input1, then input2.
	    m_sortInput = TRUE_INT ;
	    boolean ok = fileManipulation(m_indexedFile, 
	                                  m_indexedBlobFile,
	                                  getIndexedMD(), 
									  m_sortedFile, 
									  m_sortedBlobFile,
	                                  getSortedMD(), 
	                                  1);

	    // The second input is sorted only when the first sort succeeded; otherwise the first
	    // result is returned and m_sortedFile2 stays null.
	    if (ok == true) {
	      m_sortedFile2     = createWorkspaceTempFile("sort", "tmp");
	      m_sortedBlobFile2 = createWorkspaceTempFile("sort", "tmp");
	      m_sortInput = FALSE_INT ;
	      return fileManipulation(m_indexedFile2, 
	    		  m_indexedBlobFile2, 
                                      getIndexedMD2(), 
									  m_sortedFile2, 
									  m_sortedBlobFile2,
                                      getSortedMD2(), 
                                      1);
    	}	    
	    	
	    return ok;
	  }
	  
	  /** 
	   * Sorts the data cache file specified by <code>m_sortInput</code>.
	   *  
	   * @return boolean success or failure.
	   */
	  protected boolean sort() throws Exception  {
		  
		// One extra key covers the appended index column, and every key sorts ascending with NA
		// first; with two equality columns this gives three keys.
		boolean []ascend  = new boolean[m_equalityColNames.length + 1] ;
		boolean []naTop   = new boolean[m_equalityColNames.length + 1] ;
		for (int i = 0; i < naTop.length; i++){
		  naTop[i] =  true  ;
		  ascend[i] = true  ;
		}
		
        // Defaults for the first input; the else branch below replaces colNames with the equality
        // names plus the index column.
        File index = m_indexedFile;
        File sorted = m_sortedFile;
        String []colNames = m_equalityColNames ;
        XTMetaData md = m_indexedMD;
        
        // For the second input the key names are taken by position: with two equality columns they
        // are the names at ordinals 0 and 1 of the indexed metadata, then the index column.
        if (m_sortInput == FALSE_INT){

            index = m_indexedFile2;
            sorted = m_sortedFile2;
            md = m_indexedMD2;

            colNames = new String [m_equalityColNames.length + 1];
    		for (int i = 0 ; i < m_equalityColNames.length; i++ )
    			colNames[i] = md.ordinalToName(i) ;

            colNames[m_equalityColNames.length] =  getIndexColNameForAddingIndex()  ;

        } else {
    		colNames = new String [m_equalityColNames.length + 1];
    		for (int i = 0 ; i < m_equalityColNames.length; i++ )
    			colNames[i] = m_equalityColNames[i] ;
    		colNames[m_equalityColNames.length] =getIndexColNameForAddingIndex()  ;
        }  
    	
        return  SortAndShuffle.sort(index, sorted,
		                            md, this, 
		                            getMaxRowsPerBlock(), 
		                            colNames,
		                            ascend, naTop,true,true) ;
	  }
	  
	  /**
	   * 
	   * Compares two cells of the same type 
	   * 
	   * @return  0 if <code>in1</code> == <code>in2</code>, -1 if <code>in1</code> < 
	   * <code>in2</code> and 1 if <code>in1</code> > <code>in2</code>
	   *
	   */
	  protected int compareCell(DataCacheRowBuf preBuf, DataCacheRowBuf preBuf2, 
						        Vector[] levels, Vector[] levels2,
						        int in1, int in2) {

	      // NA sorts below every value: NA against NA gives 0, NA against a value gives -1 and a
	      // value against NA gives 1, which agrees with the NA-first sort.
	      if (preBuf.isNA(in1)) {
	        if (preBuf2.isNA(in2)) return 0;
	        else                   return -1;
	      }

	      if (preBuf2.isNA(in2)) {
	        // preBuf.isNA(in1) handled above.
	        return 1;
	      }

	      // Doubles compare numerically; two NaN values are neither greater nor smaller, so they
	      // count as equal.
	      if (preBuf.isDouble(in1) && preBuf2.isDouble(in2)) {
	        double dVal1 = preBuf.getDouble(in1);
	        double dVal2 = preBuf2.getDouble(in2);
	        if      (dVal1 > dVal2)  return  1;
	        else if (dVal1 < dVal2)  return -1;
	        else                     return  0;
	      }        
	      // Factors and strings compare by their text, and a factor's level number is looked up in
	      // that column's level list; String.compareTo orders by character code, so "B" sorts
	      // before "a".
	      if ((preBuf.isFactor(in1) || preBuf.isString(in1)) && (preBuf2.isFactor(in2) || preBuf2.isString(in2))) {
	        String l1 = null;
	        if ( preBuf.isString(in1))
	         l1 = preBuf.getString(in1);
	        else {
		        int level1 = preBuf.getLevelNum(in1);
				l1 = (String)levels[in1].get(level1); 
	        }
	        String l2 = null;
	        
	        // get the corresponding string from input2, which may be
	        // either a string or a factor
	        if ( preBuf2.isString(in2))
	         l2 = preBuf2.getString(in2);
	        else {
		        int level2 = preBuf2.getLevelNum(in2);
				l2 = (String)levels2[in2].get(level2); 
	        }
	        
	        return l1.compareTo(l2) ;
	      }
	      if (preBuf.isString(in1) && preBuf2.isString(in2)) {
	        //  XXX NEED TO VERIFY LOCALE
	        String str1 = preBuf.getString(in1);
	        String str2 = preBuf2.getString(in2);
	        return str1.compareTo(str2);
	      }        
	      if (preBuf.isTimeDate(in1) && preBuf2.isTimeDate(in2)) {
	        long td1 = preBuf.getTimeDate(in1);
	        long td2 = preBuf2.getTimeDate(in2);
                if      (td1 > td2)  return  1;
                else if (td1 < td2)  return -1;
	        else                 return  0;
	      }        
	      // Blob cells are ordered by their offset and then their length, never by the bytes they
	      // point to.
	      if (preBuf.isBlob(in1) && preBuf2.isBlob(in2)) {
	      		long off1 = preBuf.getBlobOffset(in1);
	      		long off2 = preBuf2.getBlobOffset(in2);
                if(off1 > off2)  return  1;
                else if(off1 < off2)  return -1;
                long len1 = preBuf.getBlobLength(in1);
                long len2 = preBuf2.getBlobLength(in2);
                if(len1 > len2)  return  1;
                else if(len1 < len2)  return -1;
	            else return  0;
	      }        

	      // Cells of differing types that fit none of the cases above compare as less, which manip
	      // treats as no match.
	      return -1;
	  }
	  
	  /**
	   * Walks the second input's columns in order, skips those mapped to -1 (the index column),
	   * and returns the first nonzero cell comparison; both buffers are read at the same ordinal
	   * in2.
	   */
	  protected int compareRow(DataCacheRowBuf preBuf, DataCacheRowBuf preBuf2, 
	                           Vector[] levels, Vector[] levels2,
	                           int[] in2toIn1) {

		  for (int i = 0; i < in2toIn1.length; i++) {
		      int in2 = i;
		      int in1 = in2toIn1[i];
		      if (in1 != -1) {
		          int comp = compareCell(preBuf, preBuf2, levels, levels2, in2, in2);
		          if (comp != 0) return comp;
		    }
	     }
	     return 0;
	  }

	  /**
	   * A match is an exact zero comparison; the row buffer, row number and mapping do not change
	   * the result.
	   */
	  protected boolean isMatch(int comparisonVal, DataCacheRowBuf preBuf, long rowNum2, 
			  					int []in2toIn1) {
		  return comparisonVal == 0 ;
	  }

	  protected boolean isGreaterThan(int comparisonVal) {
		  return comparisonVal > 0; 
	  }
	  
	    protected boolean manip(DataCacheRowBuf preBuf, DataInput preStream,
	    		DataCacheRowBuf newBuf, DataOutput newStream,
	    		XTMetaData preMD, XTMetaData newMD) {

	    	DataInputStream preStream2 = null;
	    	try {
	    		XTMetaData preMD2 = getSortedMD2();
	    		// The sorted second file is opened anew on every call and closed in the finally
	    		// block; its blob file is attached only when the metadata has blob columns.
	    		FileInputStream stream2 = new FileInputStream(m_sortedFile2);
	    		BufferedInputStream buffer2 = new BufferedInputStream(stream2);
	    		preStream2 = new DataInputStream(buffer2);
	    		DataCacheRowBuf preBuf2 = new DataCacheRowBuf(preMD2);
	    		RandomAccessFile blobFile2 = null;
	    		if (preBuf2.containsBlobs()) {
	    			blobFile2 = new RandomAccessFile(m_sortedBlobFile2, "r");
	    			preBuf2.setReadBlobFile(blobFile2);
	    		}

	    		// Level lists are gathered per column ordinal so compareCell can turn factor level
	    		// numbers into text.
	    		Vector[] levels = new Vector[preMD.getNumColumns()];

	    		for (int i = 0; i < levels.length; i++) {
	    			String cname = preMD.ordinalToName(i);
	    			levels[i] = preMD.getCategoricalDataFieldLevels(cname);
	    		}

	    		Vector[] levels2 = new Vector[preMD2.getNumColumns()];

	    		for (int i = 0; i < levels2.length; i++) {
	    			String cname = preMD2.ordinalToName(i);
	    			levels2[i] = preMD2.getCategoricalDataFieldLevels(cname);
	    		}

	    		long numrows1 = preMD.getNumRows();
	    		long numrows2 = preMD2.getNumRows();
	    		long rownum1 = 0;
	    		long rownum2 = 0;
	    		long rowsout = 0;
	    		int numCols1 = preMD.getNumColumns();
	    		int numCols2 = preMD2.getNumColumns();
	    		// Both index columns are found by the name that getIndexedMD2 and the parent's
	    		// indexing append.
	    		int indexCol1 = preMD.nameToOrdinal(".im_index_im.");
	    		int indexCol2 = preMD2.nameToOrdinal(".im_index_im.");
	    		int outMatchCol = newMD.nameToOrdinal(m_duplicateName);			
	    		int outIndexCol = newMD.nameToOrdinal(".im_index_im.");

	    		// sanity check that both inputs have the same number of columns
	    		if ( numCols1 != numCols2 ) {
	    			newMD.setNumRows(0);
	    			return false ;
	    		}

	    		// mapping between column ordinals of input2 and input1.
	    		// -1 indicates that there is no corresponding column in input1.  
	    		int [] in2toIn1 =new int [numCols2];
	    		// Every second-input column maps to the same ordinal, except the index column,
	    		// which maps to -1 so the comparison ignores it.
	    		for (int i = 0; i < numCols2; i++ )
	    			if ( i == indexCol2 )
	    				in2toIn1[i] = -1 ;
	    			else 
	    				in2toIn1[i] = i ;
	    		
	    		// The first row of input 1 is read up front only when input 1 has rows; the first
	    		// row of input 2 is read inside the loop while both counters are still zero.
	    		if ( numrows1 > 0 )
	    			preBuf.readRow(preStream);
	    		for(;;) {

	    			// safeguard for potential corruption.  Needs to be 
	    			// sure that neither of the inputs has exceeded its capacity
	    			if ( rownum1 >= numrows1 || rownum2 >= numrows2)
		    			break ;
	    			
	    			try {
	    				// read the first row of input2
	    				if ( rownum1 == 0 && rownum2 == 0  ) {
			    			preBuf2.readRow(preStream2);
	    				}

	    				int comparision = compareRow(preBuf, preBuf2, levels, levels2,in2toIn1);

	    				// A match writes the second row's index plus one, so an index value of 4
	    				// is written as 5, next to the first row's own index.
	    				if (isMatch(comparision, preBuf, rownum2, in2toIn1)) {
	    					newBuf.setDouble(outMatchCol, preBuf2.getDouble(indexCol2)+1);
	    					newBuf.setDouble(outIndexCol, preBuf.getDouble(indexCol1));
	    					newBuf.writeRow(newStream);

	    					++rowsout;

	    					// Do not advance preBuf2, because it may match more
	    					// rows in buffer1.
	    					preBuf.readRow(preStream);
	    					++rownum1;
	    				} else if (isGreaterThan(comparision)) {
	    					// preStream1's value is greater than preStream2's value 
	    					// Advance preBuf2 until: 
	    					// preBuf1 <= preBuf2 or
	    					// no more preBuf2's
	    					do {
	    						if ( rownum2 >= numrows2 )
	    							break ;
	    						preBuf2.readRow(preStream2);
	    						++rownum2;
	    						comparision = compareRow(preBuf, preBuf2,levels, levels2,in2toIn1);
	    					} 
	    					while (isGreaterThan(comparision));
	    				} else {
	    					// preBuf1's value is less than current preBuf2's row
	    					newBuf.setDouble(outMatchCol, m_noMatchObject);
	    					newBuf.setDouble(outIndexCol, preBuf.getDouble(indexCol1));
	    					newBuf.writeRow(newStream);
	    					++rowsout;

	    					preBuf.readRow(preStream);
	    					++rownum1;
	    				}
	    			} catch (Exception e) {
	    				// Any exception stops the merge; the loop below then writes every
	    				// remaining first-input row as a no-match.
	    				break ;
	    			}
	    		}

	    		// Rows of input 1 left after input 2 runs out get the no-match value, so the
	    		// output holds one row per first-input row read.
	    		while(rownum1 < numrows1){

	    			// there are more rows in input1 then in input2!
	    			newBuf.setDouble(outMatchCol, m_noMatchObject);
	    			newBuf.setDouble(outIndexCol, preBuf.getDouble(indexCol1));
	    			newBuf.writeRow(newStream);

	    			++rowsout;
	    			// note that this read operation assumes 
	    			// the end of input is exactly when this error is thrown
	    			preBuf.readRow(preStream);
	    			++rownum1;
	    		}

	    		// The output row count is exactly the number of rows written.
	    		newMD.setNumRows(rowsout);

	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    		// If the sorted second file cannot be opened, the output is marked empty and
	    		// failure is returned.
	    		newMD.setNumRows(0);
	    		return false;

	    	} 
	    	finally {
	    		if (preStream2 != null) {
	    			try { preStream2.close(); }
	    			catch (Exception e) { }
	    		}
	    	}

	    	return true;
	    }

	  
	  protected XTMetaData getInputMD2() {
	    return getInputMetaData(1);
	  }

	  /**
	   * Built once: a copy of the second input's metadata with the continuous index column
	   * appended, kept until initVars clears it.
	   */
	  protected XTMetaData getIndexedMD2() {
	    if (m_indexedMD2 == null) {
	      m_indexedMD2 =(XTMetaData) getInputMD2().clone();
	      m_indexedMD2.appendContinousDataField(".im_index_im.");
	    }

	    return m_indexedMD2;	    
	  }

	  /**
	   * The sorted layout is a copy of the indexed one, since sorting reorders rows but keeps the
	   * columns.
	   */
	  protected XTMetaData getSortedMD2() {
	    if (m_sortedMD2 == null) {
	      m_sortedMD2 = (XTMetaData)getIndexedMD2().clone();
	    }

	    return m_sortedMD2;	    
	  }
		  
	  /**
	   * Creates meta data object for output modified MD
	   */
	  protected XTMetaData getModifiedMD() {

	    // Built once with the match column name current at the first call; executeDataCacheProc
	    // sets m_duplicateName before the parent's run so that name is used.
	    if (m_modifiedMD == null) {
	      try {
		m_modifiedMD = new XTMetaData();
		m_modifiedMD.appendContinousDataField(m_duplicateName);
		m_modifiedMD.appendContinousDataField(".im_index_im.");

	      } catch (Exception e) {
		e.printStackTrace();
		return null;
	      }
	    }
            return m_modifiedMD;
	  }

}
