package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Random;

/**
 * Engine Node for splitting data into a training set, a test set, and a validation set.
 */
public class PartitionEngineNode extends EngineNode implements CNKProcJavaTransformExec {

  /**
   * Metadata of the single input, read once when properties are set.
   */
  private XTMetaData m_metaData;

  protected int m_numColumns;

  private long m_numTotal;
  
  // number of rows processed thus far
  private long m_curRowNum;
  
  private Random m_random;
  
  // number of rows to draw for each set
  private long [] m_numToDraw;
  
  // number of rows drawn
  private long [] m_curNumDrawn;
  
  // percent of dataset from 0 to 1 to generate each of the 3 sets
  private double [] m_percentages;
  
  // whether the output has been filled yet
  private boolean [] m_notFilled;
  
  // whether to copy column to the output or not (for text & blobs)
  private boolean [] m_useCopyData;
  
  /**
   * This node runs as a chunked Java transform and has no data-cache processing.
   */
  public boolean hasCNKProc() {
    return true;
  }
  
  public boolean hasDataCacheProc() {
    return false;
  }

  public CNKProc procCreate() {
    CNKProcJavaTransform proc = new CNKProcJavaTransform();
    proc.setExecObject(this);
    return proc;
  }
  
  public static String TRAIN_SIZE_ATTRIBUTE_TAG = "trainSize";
  public static String TEST_SIZE_ATTRIBUTE_TAG = "testSize";
  public static String VALID_SIZE_ATTRIBUTE_TAG = "validSize";  

  public void procSetProperties(CNKProc proc) {
    // assume only one input cache
    XTProps props = getNodeProperties();
    m_metaData = getInputMetaData(0);
    m_numTotal = m_metaData.getNumRows();
    m_numColumns = m_metaData.getNumColumns();
    
    m_useCopyData = new boolean[m_numColumns];
    for (int col = 0; col < m_numColumns; col ++) {
      m_useCopyData[col] = m_metaData.isStringColumn(col) || m_metaData.isBlobColumn(col);
    }
    
    m_curRowNum = 0;
    m_random = getRandomGenerator();
    
    m_percentages = new double[3];
    m_numToDraw = new long[3];
    
    m_percentages[0] = Double.parseDouble(props.getValue(TRAIN_SIZE_ATTRIBUTE_TAG, "0.70"));
    m_percentages[1] = Double.parseDouble(props.getValue(TEST_SIZE_ATTRIBUTE_TAG, "0.20"));
  
    // try to keep final number right
    long train_extra = 0;
    long test_extra = 0;
    double train_dbl = m_percentages[0] * m_numTotal;
    double test_dbl  = m_percentages[1] * m_numTotal;

    // At most one of train or test gets the extra row on an exact half, so that a tie adds only
    // one row overall, not two.
    if ((train_dbl - Math.floor(train_dbl)) == 0.5) {
      train_extra = 1;
    } else if ((test_dbl - Math.floor(test_dbl)) == 0.5) {
      test_extra = 1;
    }
    
    // Rounds to nearest with 0.49 so an exact .5 rounds down, then adds the extra; e.g. 0.70 of 5
    // rows is 3.5, giving 3 + 1 = 4 training rows.
    m_numToDraw[0] = (long) (m_percentages[0] * m_numTotal + 0.49) + train_extra;
    m_numToDraw[1] = (long) (m_percentages[1] * m_numTotal + 0.49) + test_extra;

    // the remainder goes to validation
    m_numToDraw[2] = m_numTotal - (m_numToDraw[0] + m_numToDraw[1]);
    
    m_curNumDrawn = new long[3];
    m_curNumDrawn[0] = 0;
    m_curNumDrawn[1] = 0;
    m_curNumDrawn[2] = 0;
    
    m_notFilled = new boolean[3];
    
  }

  public void execute(CNKProcJavaTransform proc) {
    // assume only one input cache - with no selectivity
    
    int nrowBlock = proc.getChunkInputRows(0); // number of rows in this input block

    // One flag per row and set; a row kept is marked for exactly one set.
    boolean [][] keepRow = new boolean[nrowBlock][3];
  
    int [] numKept = new int[3];
    
    for (int i = 0; i < nrowBlock; i++) {
      // pick a set at random and accept it with probability (rows left for that set / rows left overall)
      double testEval = m_random.nextDouble() * ((double)(m_numTotal - m_curRowNum));
      // Chooses a set uniformly from 0, 1 or 2; the cast truncates, so val never reaches 3.
      int val = (int)(m_random.nextDouble() * 3.0);
      if (testEval < (m_numToDraw[val] - m_curNumDrawn[val])) {
        keepRow[i][val] = true;
        m_curNumDrawn[val] ++;
        numKept[val] ++;
        m_curRowNum ++;
      } else {
        // iterate again
        i--;
      }
    }
    
    // now copy data for the rows kept
    double [] ibuf = null;
    double [] obuf = null;
    
    int [] outIndex = new int[3];
    
    for (int output = 0; output < 3; output ++) {
      for (int i = 0; i < m_numColumns; i ++) {
        // get the input column if we can access it directly
        if (!m_useCopyData[i]) {
          ibuf = proc.getChunkInputColumnData(0, i);
          obuf = proc.getChunkOutputColumnData(output, i);  
        }
        
        // The output row index restarts for each column so that every column writes its kept rows
        // from row 0 on.
        outIndex[output] = 0;
  
        for (int j = 0; j < nrowBlock; j ++) {
          int colNum = i; // shortcut to make code easier to read 
          int inRow = j;
          
          // copy over relevant rows
          if (keepRow[j][output]) {
            
            int outRow = outIndex[output];
            
            // use copy method for text & blob columns
            if (m_useCopyData[i]) {
              proc.copyColumnData(output, colNum, outRow, 0, colNum, inRow, 1);
            } else {
              obuf[outRow] = ibuf[inRow];
            }
            
            outIndex[output] ++;
          }
        }
        
        ibuf = null;
        obuf = null;
      }
    }
      
    keepRow = null;
    
    // try to free up some memory
    System.gc();
    
    // Each output releases only as many rows as were kept for it in this block.
    proc.setChunkOutputReleaseRows(0, numKept[0]);
    proc.setChunkOutputReleaseRows(1, numKept[1]);
    proc.setChunkOutputReleaseRows(2, numKept[2]);
  }
}
