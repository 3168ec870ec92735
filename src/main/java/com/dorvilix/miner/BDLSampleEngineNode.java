/*
 * Draws a weighted sample of the rows in input column 0, chunk by chunk, through a Java transform
 * proc. Each row's probability comes from input column 1, or is equal for all rows when the input
 * has one column. procSetProperties reads the size, the replacement flag and the random start, and
 * resets the running state. Each execute call then continues from the probability and sample
 * counts that the previous chunk left behind. Without replacement it walks the cumulative
 * probability against thresholds spaced 1/size apart; with replacement it draws a native binomial
 * copy count for each row.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

public class BDLSampleEngineNode extends EngineNode implements CNKProcJavaTransformExec {
  public boolean hasCNKProc() {
    return true;
  }
  
  public boolean hasDataCacheProc() {
    return false;
  }

  public CNKProc procCreate() {
    CNKProcJavaTransform proc = new CNKProcJavaTransform();
    proc.setExecObject((CNKProcJavaTransformExec)this);
    return (CNKProc)proc;
  }
  
  
  private XTMetaData m_md = null;
  private boolean m_replacement = false;
  private long m_sampleSize = -1;
  private double m_randomNum = 0.0;
  private long m_randomSeed  = 0;
  private double m_runningSampleCount = 0;
  private double m_runningProbCount = 1.0;
  private long m_leftoverRows = 0;
  private boolean m_onlyOnce = true;

  // Set when there is only one column: every row then gets the same probability
  // and no probability column has to be read.
  private double m_equalProbs = Double.NaN;
  
  public static String REPLACEMENT_ATTRIBUTE_TAG = "repl";
  public static String SIZE_ATTRIBUTE_TAG = "size";
  public static String RANDOM_ATTRIBUTE_TAG = "random";
  
  
  public void procSetProperties(CNKProc proc) {
    XTProps props;
    props = getNodeProperties();
    m_replacement = props.getBoolean(REPLACEMENT_ATTRIBUTE_TAG, false);
    
    m_sampleSize = Long.parseLong(props.getValue(SIZE_ATTRIBUTE_TAG, "-1"));

    if (m_sampleSize == -1)
      m_sampleSize = getInputMetaData(0).getNumRows();
    // The default start is uniform in [0, 1/size). For example, with size 4 it lies in [0, 0.25),
    // and steps of 0.25 then give four thresholds below 1.
    m_randomNum = props.getDouble(RANDOM_ATTRIBUTE_TAG, getRandomGenerator().nextDouble() / m_sampleSize);
    m_randomSeed = getRandomGenerator().nextLong();
    
    m_onlyOnce = true;
    m_runningSampleCount = 0;
    m_runningProbCount = 1.0;
    m_leftoverRows = 0;
    
    XTMetaData md = getInputMetaData(0);
    // For example, 200 rows give each row a probability of 0.005.
    if (md.getNumColumns() == 1) m_equalProbs = 1.0 / md.getNumRows();
  }

  public void execute(CNKProcJavaTransform proc) 
  {
    if (m_replacement) {
      // The native binomial generator lives in the cnkmisc library
      if (m_onlyOnce) {
        String cnkmisc_file = CNKProc.getLibraryFileName("cnkmisc");
        // The native library is loaded once per property setup, because m_onlyOnce is reset in
        // procSetProperties.
        java.lang.Runtime.getRuntime().load(cnkmisc_file);
        m_onlyOnce = false;
      }
    
      executeReplacement(proc);
    } else 
      executeNonReplacement(proc);
  }

  public void executeNonReplacement(CNKProcJavaTransform proc) 
  {
    int outputRows = proc.getChunkOutputRows(0);
    int inputRows = proc.getChunkInputRows(0);
    int j;
    int outIdx = 0;
    
    double p[] = (Double.isNaN(m_equalProbs)) ? proc.getChunkInputColumnDoubles(0, 1): null;
    
    // Remaining prob = 1 - running prob
    // Running prob = 1 - remaining prob
    double remainingProb = 1-m_runningProbCount;
  
    double sampsize = m_sampleSize;
    
    for(j=0; j<inputRows; j++) {
      // remainingProb starts from 1 minus m_runningProbCount, so it holds the cumulative
      // probability of all earlier chunks before this row's share is added.
      remainingProb += (p == null)? m_equalProbs : p[j];

      // Each row is copied at most once per pass, and the threshold then moves on by one step.
      if (remainingProb > m_randomNum) {
        proc.copyColumnData(
            0, 0, outIdx++, 
            0, 0,        // inMat, inCol 
            j, 1);       // inRow, length

        m_randomNum += 1/sampsize;
      }
    }

    // The cumulative total is stored as 1 minus itself, so the next chunk resumes from the same
    // point.
    m_runningProbCount = 1 - remainingProb;
    proc.setChunkOutputReleaseRows(0, outIdx);
  }
  
  public void executeReplacement(CNKProcJavaTransform proc) 
  {
    int maxRows = getMaxRowsPerBlock();
    int outputRows = proc.getChunkOutputRows(0);
    int inputRows = proc.getChunkInputRows(0);
    int j = 0;
    int k = 0;
    
    double p[] = (Double.isNaN(m_equalProbs)) ? proc.getChunkInputColumnDoubles(0, 1): null;
  
    // Leftover copies are of input row 0, the row whose copies were split on the last call,
    // because only the rows before it were released.
    if (m_leftoverRows == 0)
      k = 0;
    else {
      for(j=0; k<outputRows && j<m_leftoverRows; j++) {
        proc.copyColumnData(
            0, 0, k++, 
            0, 0,        // inMat, inCol 
            0, 1);       // inRow, length
      }
      m_leftoverRows -= k;
      m_runningSampleCount += k;  // Hmmmm, maybe this should be j, because if we don't write out everything...
      
      // The output is full again, so no input is released and the split row stays first.
      if (m_leftoverRows > 0) {  
        proc.setChunkOutputReleaseRows(0, k);
        proc.setChunkInputReleaseRows(0, 0);
        return; 
      }
      // Reset j to the next value on a fresh loop.  All leftover rows were processed.
      j = 1;
    }

    for(; k<outputRows && j<inputRows; j++) {
      double prob = (p==null)? m_equalProbs : p[j];
      
      // The count is drawn conditionally, from the remaining sample size and the row's share of
      // the remaining probability mass. For example, size 10 with 3 already drawn, prob 0.2 and
      // remaining mass 0.5 gives Binomial(7, 0.4).
      long currentIncrement  = (long)
      getRBinom((m_sampleSize - m_runningSampleCount), 
                prob/m_runningProbCount,
                m_randomSeed);
      // Split the copies when they don't fit into the output chunk
      if (currentIncrement+k > outputRows) {
        // For example, with 100 output rows, k at 95 and 8 copies, 5 copies are written and 3 are
        // left over.
        m_leftoverRows = currentIncrement+k - outputRows;
        currentIncrement = outputRows-k;
      }
      else
        m_leftoverRows = 0;
        
      for(int mycount=0; mycount<currentIncrement; mycount++) 
        proc.copyColumnData(
            0, 0, k++, 
            0, 0,        // inMat, inCol 
            j, 1);       // inRow, length
      
      m_runningProbCount -= prob;
      m_runningSampleCount += currentIncrement;
      
      // Breaking here keeps j on the split row, so releasing j input rows leaves that row for the
      // next call.
      if (m_leftoverRows != 0) {
        break;
      }
    }

    if (m_leftoverRows != 0) {
      proc.setChunkOutputReleaseRows(0, k);
      proc.setChunkInputReleaseRows(0, j);
    } else {
      proc.setChunkOutputReleaseRows(0, k);
      proc.setChunkInputReleaseRows(0, j);
    }
  }

  
  
  /**
   * Only the first column is output; the probability column is dropped.
   */
  public XTMetaData calculateOutputMetaData(int outputNum) {
    XTMetaData md = getInputMetaData(0);
    
    Vector outputNames = new Vector();
    outputNames.add(md.ordinalToName(0));
    return md.selectiveClone(outputNames);
  }
  
  /**
   * This method lives in cnkmisc, which execute loads before the first call in replacement mode.
   */
  private static native double getRBinom(double size, double prob, long seed);
}
