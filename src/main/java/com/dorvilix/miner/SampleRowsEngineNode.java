/*
 * Draws a sample of input rows chunk by chunk, by random selection, every N-th row, the first N
 * rows, or stratified by the levels of a categorical column. procSetProperties runs first and
 * turns the node properties and input metadata into per-level targets and counters. execute is
 * then called once per input chunk and keeps those counters across calls, so the sample size holds
 * over the whole input rather than per chunk. Non-stratified methods mark rows to keep and compact
 * them into the output through outputResults. The stratified path may emit a row several times,
 * and when copies overflow a chunk it holds the input and resumes on the next call.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Random;
import java.util.Vector;

public class SampleRowsEngineNode extends EngineNode implements CNKProcJavaTransformExec
 {
    protected int m_numColumns;
    /**
     * True for string, blob and date-time columns, which are copied cell by cell through the proc
     * instead of through double buffers.
     */
    private boolean[]    m_useCopyData;
    private XTMetaData   m_metaData;
    private String       m_sampleMethod;
    /**
     * Target row count per stratum; non-stratified methods use only index 0.
     */
    private long []      m_numToDraw;
    private long         m_numTotal;
    private long         m_curRowNum;
    /**
     * Rows or copies drawn so far, indexed like m_numToDraw.
     */
    private long []      m_curNumDrawn;
    private Random       m_random;
    /**
     * False while a stratified chunk still has copies left to emit, which makes the next call
     * reuse m_numCopies and resume at m_resumeRow and m_resumeCopy.
     */
    private boolean      m_lastChunkFinished;
    private boolean      m_firstTime;
    private String       m_stratifiedType;
    private int          m_stratifiedColumn;
    /**
     * Copies of each row in the current chunk chosen by the stratified draw; zero means the row is
     * dropped.
     */
    private int []		 m_numCopies;
    /**
     * How many times each level is swept, so a level with fewer rows than its target can fill it
     * by repeating rows.
     */
    private long []		 m_numPasses;
    private long []		 m_totalLevelCount;
    /**
     * Visits made so far to each level, counting every pass, so it runs up to m_totalLevelCount
     * times m_numPasses.
     */
    private long []		 m_curLevelCount;
    /**
     * Offset within each every-N-rows block of the row to keep, fixed once on the first chunk.
     */
    private long         m_curRowSel;
    private long		 m_resumeCopy;
    private long         m_resumeRow;
    private boolean		 m_oversampleWarning;
    
    @Override
    public boolean hasCNKProc()
    {
    	return true;
    }

    @Override
    public boolean hasDataCacheProc()
    {
    	return false;
    }

    @Override
    public CNKProc procCreate()
    {
    	CNKProcJavaTransform proc = new CNKProcJavaTransform();
    	proc.setExecObject(this);
    	return proc;
    }

   public static String SAMPLE_METHOD_ATTRIBUTE_TAG = "samplingMethod";
   public static String SAMPLE_SIZE_ATTRIBUTE_TAG = "sampleSize";
   public static String PERCENTAGE_ATTRIBUTE_TAG = "percentage";
   public static String PERCENTAGE_SAMPLE_SIZE_ATTRIBUTE_TAG = "percentageSampleSize";
   public static String ROWS_SAMPLE_SIZE_ATTRIBUTE_TAG = "numRowsSampleSize";
   public static String STRATIFIED_ATTRIBUTE_TAG = "stratified";
   public static String STRATIFIED_SAMPLE_ATTRIBUTE_TAG = "stratifiedSampling";
   public static String STRATIFIED_COLUMN_ATTRIBUTE_TAG = "stratifiedColumn";
   public static String EQUAL_SIZE_ATTRIBUTE_TAG = "equalSize";
   public static String PROPORTIONAL_ATTRIBUTE_TAG = "proportional";
   public static String NUM_ROWS_ATTRIBUTE_TAG = "numRows";
   public static String SIMPLE_ATTRIBUTE_TAG = "simple";
   public static String EVERY_N_ROWS_ATTRIBUTE_TAG = "everyNRows";
   public static String FIRST_N_ROWS_ATTRIBUTE_TAG = "firstNRows";

   public static int PERCENTAGE_SAMPLE_SIZE_DEFAULT = 10;
   public static String ROWS_SAMPLE_SIZE_DEFAULT = "1000";
   public static String RANDOM_SEED_VALUE_DEFAULT = "5";
  
  
   
   @Override
   public void procSetProperties(CNKProc proc)
    {
        // m_firstTime lets the every-N-rows offset be drawn once for the whole run, not once per
        // chunk.
        m_firstTime = true;
        m_metaData = getInputMetaData(0);
    	m_oversampleWarning = false;
        m_lastChunkFinished = true;

  
        // m_numTotal is the denominator of the selection probabilities and of the every-N-rows
        // block size, so it must match the rows actually delivered.
        m_numTotal = m_metaData.getNumRows();
        m_curRowNum = 0;

        m_numColumns = m_metaData.getNumColumns();
        m_useCopyData = new boolean[m_numColumns];
        for (int col = 0; col < m_numColumns; col++)
            m_useCopyData[col] = m_metaData.isStringColumn(col) || m_metaData.isBlobColumn(col) || m_metaData.isDateTimeColumn(col);

      
        XTProps props = getNodeProperties();

        m_sampleMethod = props.getValue(SAMPLE_METHOD_ATTRIBUTE_TAG,SIMPLE_ATTRIBUTE_TAG);
        

        m_random = getRandomGenerator();
      
        long numToDraw;

        String type = props.getValue(SAMPLE_SIZE_ATTRIBUTE_TAG,PERCENTAGE_ATTRIBUTE_TAG);

        // An empty size type is treated as a percentage. The percentage is rounded up, so 10
        // percent of 95 rows gives ceil(9.5) = 10 rows.
        if (type.equals(PERCENTAGE_ATTRIBUTE_TAG)
                || type.length()==0) {
            String pct = props.getValue(PERCENTAGE_SAMPLE_SIZE_ATTRIBUTE_TAG,
                    "10");
            
            
            numToDraw = (long) Math.ceil(
                    m_numTotal * Double.parseDouble(pct) / 100);
            
        } else {
            numToDraw = Long.parseLong(props.getValue(ROWS_SAMPLE_SIZE_ATTRIBUTE_TAG,
                    "1000"));
           
        }
        // A request above the row count is clamped to it, which makes the simple method keep every
        // row.
        if (numToDraw > m_numTotal)
        {
            printlnWarning("Cannot sample " + numToDraw + 
                         " rows from the " + m_numTotal + 
                         " available rows.  Sampling " + m_numTotal + " rows.");
            numToDraw = m_numTotal;
        }
        // A zero target falls back to simple sampling, which keeps nothing and avoids dividing by
        // m_numToDraw[0] in every-N-rows.
        if (numToDraw == 0) {
        	m_sampleMethod = SIMPLE_ATTRIBUTE_TAG;
        }
         
        /* get boolean + other info for the subsampling method required */

        if (m_sampleMethod.equals(STRATIFIED_ATTRIBUTE_TAG))
        {      	
            m_stratifiedType = props.getValue(STRATIFIED_SAMPLE_ATTRIBUTE_TAG,"");
            String colName = props.getValue(STRATIFIED_COLUMN_ATTRIBUTE_TAG);
            // Later the stratified column's values are cast to int and used as indices into these
            // per-level arrays, so they rely on matching the order of the returned levels.
            m_stratifiedColumn = m_metaData.nameToOrdinal(colName);
           
            Vector levels = m_metaData.getCategoricalDataFieldLevels(colName);
           
            int nlevels = levels.size();
            m_numToDraw = new long[nlevels];
            m_curNumDrawn = new long[nlevels];
            m_totalLevelCount = new long[nlevels];
            m_curLevelCount = new long[nlevels];
            m_numPasses = new long[nlevels];
            
            if (m_stratifiedType.equals(EQUAL_SIZE_ATTRIBUTE_TAG)) {
            	// Each level gets the integer quotient; e.g. 10 rows over 3 levels gives 3 each,
            	// then the remainder of 1 goes to level 0, for 4, 3, 3.
            	long equalCounts = numToDraw/nlevels;
            	for (int i=0; i<nlevels; i++) {
            		m_totalLevelCount[i] = Long.parseLong(m_metaData.getLevelCount(colName,(String)levels.get(i)));
            		m_numToDraw[i] = equalCounts;
            		m_curNumDrawn[i] = 0;
            		m_curLevelCount[i] = 0;
            	}
            	//spread the remainder of the division over the levels, one row each
            	if (equalCounts*nlevels != numToDraw) {
            		int index = 0;
            		int amountToAllocate = (int) (numToDraw - equalCounts*nlevels);
            		for (; amountToAllocate > 0; amountToAllocate--) {
            			m_numToDraw[index] = m_numToDraw[index] + 1;
            			index = (index+1)%nlevels;
            		}
            	}
            	
            	//levels with fewer rows than requested are visited in several passes
            	for (int i=0; i < nlevels; i++) {
            		if (m_totalLevelCount[i] < m_numToDraw[i]) {
            			// Passes are the target divided by the level size, rounded up: a target of
            			// 7 from a level of 3 rows gives 2.33, so 3 passes.
            			double passes = (double) m_numToDraw[i]/m_totalLevelCount[i];
            			if (Math.floor(passes) < passes) {
            				m_numPasses[i] = (int) passes+1; 
            			}
            			else {
            				m_numPasses[i] = (int) passes;
            			}
            		} else {
            			m_numPasses[i] = 1;
            		}

            	}

            	
            }
            else if (m_stratifiedType.equals(PROPORTIONAL_ATTRIBUTE_TAG))
            {
            	double[] percentages = new double[nlevels];
            	int[] percentageRanks = new int[nlevels];
            	
            	
            	// Shares are taken over the column's row count from metadata, and each level's
            	// target is truncated, so the targets can sum to less than numToDraw.
            	double adjustedTotalCount = m_metaData.getColumnRowCount(colName);
            	long proportionalSum = 0;
            	
            	for (int i=0; i < nlevels; i++) {
            		m_totalLevelCount[i] = Long.parseLong(m_metaData.getLevelCount(colName,(String)levels.get(i)));
            		percentages[i] = m_totalLevelCount[i]/adjustedTotalCount;
            		m_numToDraw[i] = (int) (numToDraw*percentages[i]);
            		proportionalSum += m_numToDraw[i];
            		m_curNumDrawn[i] = 0;
            		m_curLevelCount[i] = 0;
            		m_numPasses[i] = 1;
            		// For each earlier level j, the level with the smaller share (j on a tie) has
            		// its rank raised, so rank 0 ends up on the largest share.
            		percentageRanks[i] = 0;
    				for (int j=0; j<i;j++) {
                		if (percentages[j] <= percentages[i]) {
                			percentageRanks[j]++;
                		}
                		else {
                			percentageRanks[i]++;
                		}
                	}
            	
            	}
            	

            	//hand out the rows lost to truncation, level by level in rank order
            	if (proportionalSum != numToDraw) {
            		int rank = 0;
            		int index = 0;
            		// Trace: shares 0.6, 0.3, 0.1 with 5 rows give truncated targets 3, 1, 0,
            		// summing to 4; ranks are 0, 1, 2, so the missing row goes to the 0.6 level
            		// for 4, 1, 0. Cycling rank hands further rows to the next largest shares.
            		while (proportionalSum < numToDraw) {
            			for (index = 0; index<nlevels; index++) {
            				if (percentageRanks[index] == rank) {
            					break;
            				}
            			}
            			m_numToDraw[index]++;
            			proportionalSum++;
            			rank = (rank+1)%nlevels;
            		}
            	}
            	
            }
            else if (m_stratifiedType.equals(NUM_ROWS_ATTRIBUTE_TAG))
            {
            }
        }
        else
        {
        	// Non-stratified methods keep a single target and counter in slot 0.
        	m_numToDraw = new long[1];
            m_numToDraw[0] = numToDraw;
            m_curNumDrawn = new long[1];
            m_curNumDrawn[0] = 0;
            
        }
    }

    
    public void execute(CNKProcJavaTransform proc)
    {
        boolean stratified = m_sampleMethod.equals( STRATIFIED_ATTRIBUTE_TAG);
        // Once the target is met, a non-stratified chunk outputs nothing and releases all its
        // input; isDoneEarly reads only slot 0, which is why the stratified path skips this check.
        if (isDoneEarly() && stratified == false) 
        {
        	proc.setChunkOutputReleaseRows(0,0);
            proc.setChunkInputReleaseAll(0); 
            return;
        }
        if (stratified) {
        	
        	executeStratifiedSample(proc);
        	return;
        }
        // prepare to start the process
        int nrowBlock = proc.getChunkInputRows(0);
        boolean[] keepRow = new boolean[nrowBlock];
        int numKept = 0; 

        
        
        if (m_sampleMethod.equals(SIMPLE_ATTRIBUTE_TAG))
        {                 
            for (int i=0; i < nrowBlock; i++)
            {
                // Selection sampling: a row is kept with probability (rows still needed)/(rows
                // still unseen). With 2 of 4 rows the first row has chance 2/4, the next 1/3 or
                // 2/3 depending on it, so exactly the target is drawn when m_numTotal matches the
                // input.
                if (m_random.nextDouble() * (m_numTotal - m_curRowNum) < m_numToDraw[0] - m_curNumDrawn[0])
                {
                    keepRow[i] = true;
                    numKept++;
                    m_curNumDrawn[0]++;
                }
                m_curRowNum++;
            }
            
        }
        else if (m_sampleMethod.equals(EVERY_N_ROWS_ATTRIBUTE_TAG))
        {
            // Integer division. For example, 1000 of 2500 rows gives blocks of 2, and drawing stops
            // at the 1000th row kept. Any request above half the rows makes the block size 1.
            long blockSize = m_numTotal / m_numToDraw[0];
            // Checked only before anything is drawn, so the error is raised on the first chunk
            // rather than on each one.
            if (blockSize == 1 && m_curNumDrawn[0] == 0) {
            	String msg = "Every N Rows algorithm cannot be used for sampling greater than 50% (sampling " + Long.toString(m_numToDraw[0])+" rows out of " + Long.toString(m_numTotal) + ").";
            	
            	proc.setError(msg);
            }
         
            if (m_firstTime) {
            	
            	double rndmDbl = m_random.nextDouble();
            	/* rndmDbl should never be 1.0 */
          	
                m_curRowSel = (long) ( blockSize * rndmDbl);
     
                m_firstTime = false;
          
                
            }

            
            for (int i = 0; i < nrowBlock; i++)
            {
            	// m_curRowNum counts rows across chunks, so blocks span chunk boundaries.
            	long adjustedRowIndex = m_curRowNum%blockSize;
            	
                if (adjustedRowIndex == m_curRowSel && m_curNumDrawn[0] < m_numToDraw[0])
                {
                    keepRow[i] = true;
                    numKept++;
                    m_curNumDrawn[0]++;
                }
                m_curRowNum++;   
            }

            
        }
        else if (m_sampleMethod.equals(FIRST_N_ROWS_ATTRIBUTE_TAG))
        {
   
            for (int i = 0; i < nrowBlock; i++)
            {
                // Compares the global row index, so rows of later chunks are dropped once the
                // first N have passed.
                if (m_curRowNum < m_numToDraw[0])
                {
                    keepRow[i] = true;
                    numKept++;
                    m_curNumDrawn[0]++;
                }
                m_curRowNum++;
            }
            

        }
       
        outputResults(proc, keepRow);        
        releaseOutputRows(proc,numKept);
    }

    /**
     * Samples each level by the same selection rule as the simple method, repeating rows when a
     * level needs several passes; it can be called repeatedly on the same input chunk until all
     * copies are emitted.
     */
    public void executeStratifiedSample(CNKProcJavaTransform proc) {
    	
        int nrowBlock = proc.getChunkInputRows(0);
        
        int i,j,k;
        // Copies are drawn only for a fresh chunk; a resumed call reuses the stored m_numCopies,
        // since redrawing would change the sample.
        if (m_lastChunkFinished == true) {
        	m_numCopies = new int[nrowBlock];
        	double [] inbuf = proc.getChunkInputColumnData(0, m_stratifiedColumn); 
        
        
            for (i=0; i < nrowBlock; i++)
            {
            	//check for missing
            	if (Double.isNaN(inbuf[i])) {
            		
            	} else {
                    int levelIndex = (int) inbuf[i];
                    
          
                    
                    // Each pass is one visit; e.g. a level of 3 rows with target 7 and 3 passes
                    // gives 9 visits, so each row can be picked up to 3 times.
                    long totalLevelsToBeVisited = m_totalLevelCount[levelIndex]*m_numPasses[levelIndex];
                    for (j=0; j < m_numPasses[levelIndex]; j++) {
                    	double randVal = m_random.nextDouble();
                        if (randVal * (totalLevelsToBeVisited - m_curLevelCount[levelIndex]) <
                        		m_numToDraw[levelIndex] - m_curNumDrawn[levelIndex])
                        	
                        {
                            m_numCopies[i]++;
                            m_curNumDrawn[levelIndex]++;
                        }
                        m_curLevelCount[levelIndex]++;
                    }
                    if (m_oversampleWarning == false && m_numCopies[i] > 1) {
                    	printlnInformation("Sampling with replacement is taking place to get the desired proportions.");
                    	m_oversampleWarning = true;
                    }
                 }   
            }
             
        }

        

       
    
        
        /* Number of copies must be stored between calls */
    
        
        int outIndex = 0;
        int startRow, startCopy;
        
        //resume where the previous call ran out of output rows
        if (m_lastChunkFinished == false) {
        	startRow = (int) m_resumeRow;
        	startCopy = (int) m_resumeCopy;

        	// Reset here; the copy loop sets it back to false if this chunk overflows again.
        	m_lastChunkFinished = true;
        
        } else {
        	startRow = startCopy = 0;
         
        }
        
        // Every column must restart at the same row and copy so that the columns stay aligned.
        int tempStorageForStartCopy = startCopy;

      
        double[] ibuf = null; 
        double[] obuf = null; 
        for (i = 0; i < m_numColumns; i++ ) {
        	outIndex = 0;
        	if (m_useCopyData[i] == false) {
        		ibuf = proc.getChunkInputColumnData(0, i);
        		obuf = proc.getChunkOutputColumnData(0, i);
        	}
        	startCopy = tempStorageForStartCopy;
            for (j=startRow; j < nrowBlock; j++) {
            	for (k=startCopy;k<m_numCopies[j]; k++) {
            		// Output capacity is taken as the input chunk size; the first copy that does
            		// not fit records where to resume, and later columns leave that point
            		// unchanged because the flag is already false.
            		if (outIndex < nrowBlock) {
            			int colNum = i;
            			int inRow = j;
            			int outRow = outIndex;
            			if (m_useCopyData[i] == true) {
            				proc.copyColumnData(0, colNum,
            						outRow, 0, colNum, inRow, 1);
            			} else {
            				obuf[outRow] = ibuf[inRow];
            			}
            			outIndex++;
            		} else if (m_lastChunkFinished == true) {
            			m_resumeRow = j;
            			m_resumeCopy = k;
            			m_lastChunkFinished = false;
            		}
            		
            	}
            	// Only the resumed row starts midway through its copies; later rows start at copy
            	// 0.
            	startCopy = 0;
            	
         
            }

            
        }
        //last column finished
        if (m_lastChunkFinished == false) {
        	// Releasing no input keeps this chunk in place, so the next call sees the same rows
        	// and resumes from the saved point.
        	proc.setChunkInputReleaseRows(0, 0);
        	proc.setChunkOutputReleaseRows(0, outIndex);
        	return;
        } else {
        	m_lastChunkFinished = true;
        	proc.setChunkOutputReleaseRows(0, outIndex);
        	return;
        }
    }
    
    protected boolean isDoneEarly()
    {
        // A zero target never counts as done, so processing continues and the simple method keeps
        // no rows.
        return m_numToDraw[0] != 0 && m_numToDraw[0] == m_curNumDrawn[0];
    }

    protected void releaseOutputRows(CNKProcJavaTransform proc,int numRows)
    {
        proc.setChunkOutputReleaseRows(0,numRows);
    }

    /**
     * Writes kept rows in input order to the top of each output column; outIndex restarts per
     * column so every column lands on the same output rows.
     */
    protected void outputResults(CNKProcJavaTransform proc,boolean[] keepRow)
    {
    	
        int nrowBlock = proc.getChunkInputRows(0);
        double[] ibuf = null;
        double[] obuf = null;
        for(int i=0; i < m_numColumns; i++)
        {
            if (m_useCopyData[i]==false) {
                obuf = proc.getChunkOutputColumnData(0,i);
                ibuf = proc.getChunkInputColumnData(0,i);
            }        	
            int outIndex = 0;
            for(int j=0; j < nrowBlock; j++)
            {
                if(keepRow[j])
                {
                	int colNum = i;
                	int inRow = j;
                	int outRow = outIndex;
                	if (m_useCopyData[i] == true) {
                		proc.copyColumnData(0, colNum,
                				outRow, 0, colNum, inRow, 1);
                        
                	} else {
                    	obuf[outRow] = ibuf[inRow];
                	}

                    outIndex++;
                }
            }
        }
    }
}
