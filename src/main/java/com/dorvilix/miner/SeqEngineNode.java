package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

/**
 * Engine node that generates a numeric sequence
 * in a single output column.
 */
public class SeqEngineNode extends EngineNode implements CNKProcJavaTransformExec {
  
  /**
   * Create and initialize an instance of this function.
   */
  public SeqEngineNode() {
  }


  public boolean hasCNKProc() {
    return true;
  }
  
  public boolean hasDataCacheProc() {
    return false;
  }
  
  public CNKProc procCreate() 
  {
    CNKProcJavaTransform proc = new CNKProcJavaTransform();
    proc.setExecObject(this);
    return proc;
  }
  
  /**
   * The starting value of the sequence.
   */
  private double m_startVal=-1;
  
  /**
   * The last value of the sequence.
   */
  private double m_endVal=-1;
  
  /**
   * The increment between values of the sequence.
   */
  private double m_increment=-1;
  
  /**
   * The next value to use.
   */
  private double m_curVal=-1;
  
  /**
   * The total number of rows in this sequence,
   * or NaN if not specified.
   */
  private double m_includeLast=Double.NaN;
  
  /**
   * The attribute tag for the user property that sets the starting
   * value of the generated sequence.
   */ 
  public static String START_ATTRIBUTE_TAG = "start";
  
  /**
   * The attribute tag for the user property that sets the end
   * value of the generated sequence.
   */ 
  public static String END_ATTRIBUTE_TAG = "end";
  
  /**
   * The attribute tag for the user property that sets the
   * increment between the items in the sequence.
   */ 
  public static String INCREMENT_ATTRIBUTE_TAG = "inc";
  
  /**
   * The attribute tag for the user property that specifies the
   * total number of rows in the output after which the sequence
   * stops generating.
   */ 
  public static String INCLUDE_LAST_ATTRIBUTE_TAG = "last";
  
  public void procSetProperties(CNKProc p)  {
    XTProps props=getNodeProperties();
    // Start, end and increment all default to 1, which yields a single row of value 1.
    m_startVal=props.getDouble(START_ATTRIBUTE_TAG,1);
    m_endVal=props.getDouble(END_ATTRIBUTE_TAG,1);
    m_increment=props.getDouble(INCREMENT_ATTRIBUTE_TAG,1);
    // NaN marks an absent row count, so the stop is decided by the end value instead.
    m_includeLast=props.getDouble(INCLUDE_LAST_ATTRIBUTE_TAG,Double.NaN);
    // The sequence restarts from the start value each time properties are applied.
    m_curVal=m_startVal;
  } 
  
  /**
   * Checks if the end of the sequence has been reached.
   * @param val The current item in the sequence.
   * @return True if the end of the sequence has been reached.
   */
  private boolean isDone(double val)
  {
    // Direction comes from comparing start and end, not from the sign of the increment, so an
    // increment of the wrong sign never reaches the end.
    if (m_startVal <= m_endVal) {
      return val > m_endVal;
    } else {
      return val < m_endVal;
    }
  }
  
  /**
   * Return the next value in the sequence.
   * @param val The current value in the sequence.
   * @return The next value in the sequence.
   */
  private double increment(double val)
  {
    return(val+m_increment);
  }
  
  /**
   * Execute this function.
   */
  public void execute(CNKProcJavaTransform proc) {
    // The position of this chunk in the whole output, so row counts carry over between chunks.
    long oPos = proc.getChunkOutputPosition(0);
    int oRowBlock = proc.getChunkOutputRows(0);
    double[] v = proc.getChunkOutputColumnDoubles(0, 0);
    boolean totalSpecified = !Double.isNaN(m_includeLast);
    double totalRows = m_includeLast;
    boolean isDone = false;
    double val = m_curVal;
    int numRows = 0;
    for (numRows = 0; numRows < oRowBlock; numRows++)
    {
      if (totalSpecified)
      {
        // the last row always holds the end value
        if (numRows+oPos == totalRows-1) {
          // The post-increment counts this row before the break, so it is included in the released
          // rows.
          v[numRows++] = m_endVal;
          isDone = true;
          break;
          
        } else if (numRows+oPos > totalRows-1) {
          isDone = true;
          break;
        }
      } else {
        // A step that does not move toward the end value stops the sequence after its first row.
        boolean stalled = (m_startVal <= m_endVal) ? m_increment <= 0 : m_increment >= 0;
        if (isDone(val) || (stalled && numRows+oPos > 0)) {
          isDone = true;
          break;
        }
      }
      
      v[numRows] = val;
      val = increment(val);
    }
    
    // The next value is kept so the following chunk continues the sequence.
    m_curVal = val;
    proc.setChunkOutputReleaseRows(0,numRows);    
    proc.setChunkDone(isDone);
    return;
  }  
  
  public XTMetaData calculateOutputMetaData(int outputNum) {
    
    try {
      XTMetaData md = new XTMetaData();
      // The output always has one continuous column named x.
      md.appendContinousDataField("x");
      return md;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
    
}
