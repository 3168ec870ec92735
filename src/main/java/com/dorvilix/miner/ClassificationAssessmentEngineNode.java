/*
 * Scores classification models on each connected input by binning predicted probabilities and
 * counting, per bin, how many rows carry the chosen positive level, for gain, lift and ROC charts.
 * procSetProperties picks each input's dependent column, probability column and positive level.
 * execute then reads every usable input twice: the first pass feeds probabilities to a quantile
 * accumulator and, at the end of the input, rewinds it and fixes the bin boundaries; the second
 * pass counts rows per bin. procExtractResults writes the counts, sums and boundaries into the
 * node cache that the view reads.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

public class ClassificationAssessmentEngineNode extends EngineNode
	implements CNKProcJavaTransformExec {

  /**
   * Set in procSetProperties; each per-input array below has m_numInputs entries and each per-bin
   * array has m_numBins entries.
   */
  private int m_numInputs = 0;
  private int m_numBins = 0;
  
  // indexed by input
  private int [] m_depColumnNum = null;
  /**
   * Index of the probability column, or -1 when it was not found or is not continuous; execute and
   * procExtractResults skip any input where this or m_depColumnNum is negative.
   */
  private int [] m_predColumnNum = null;
  /**
   * Index of the dependent level counted as positive, compared directly with the dependent
   * column's numeric value in execute.
   */
  private double [] m_predictedLevel = null;
  private double [] m_totalCountSum = null;
  private double [] m_totalPositiveSum = null;
  
  // indexed by input, then by bin
  private double [] [] m_totalCount = null;
  private double [] [] m_positiveCount = null;
  
  /**
   * One quantile accumulator per input, fed every probability during the first pass over that
   * input.
   */
  private ByColumnStatisticAccumulator.ByContinuousColumnStats [] m_decileMaker = null;
  /**
   * Lower bound of each bin per input; entry 0 is never assigned, so it stays 0.0, and entries 1
   * to m_numBins-1 come from the accumulator's quantiles.
   */
  private double [] [] m_decileBounds = null;
  /**
   * True while an input is still in its first, boundary-finding pass.
   */
  private boolean [] m_makeDeciles = null;
  /**
   * Row count from the input metadata, used to detect the chunk that ends the input.
   */
  private long [] m_totalRows = null;

  public static String TOTAL_COUNT_SUM_ATTRIBUTE_TAG = "totalCountSum";
  public static String POSITIVE_COUNT_SUM_ATTRIBUTE_TAG = "positiveCountSum";
  public static String COUNTS_ATTRIBUTE_TAG = "counts";
  public static String BOUNDARIES_ATTRIBUTE_TAG = "boundaries";
  public static String TOTAL_COUNT_ATTRIBUTE_TAG = "totalCount";
  public static String POSITIVE_COUNT_ATTRIBUTE_TAG = "positiveCount";
  public static String NUM_BINS_ATTRIBUTE_TAG = "numBins";
  public static String ASSESSMENT_NODE_CACHE = "assessment.cache";

  public static String USE_ROLE_INFO_ATTRIBUTE_TAG = "useRole"; 
  public static String DEPENDENT_COLUMN_ATTRIBUTE_TAG = "depColumn"; 
  public static String EVAL_COLUMN_ATTRIBUTE_TAG = "evalColumn";
  public static String INPUTS_ATTRIBUTE_TAG = "inputs";

  public static String TITLE_ATTRIBUTE_TAG = "nodeTitle";

  /**
   * Prefix for per-input keys in the cache, so input 2 is stored under #2.
   */
  public static String INPUT_PREFIX_TAG = "#";

  /**
   * @see com.dorvilix.miner.EngineNode#hasCNKProc()
   */
  public boolean hasCNKProc() {
    return true;
  }

  /**
   * @see com.dorvilix.miner.EngineNode#hasDataCacheProc()
   */
  public boolean hasDataCacheProc() {
    return false;
  }

  /**
   * @see com.dorvilix.miner.EngineNode#procCreate()
   */
  public CNKProc procCreate() {
    // The transform calls execute on this object, which reads its input chunk by chunk.
    CNKProcJavaTransform proc = new CNKProcJavaTransform();
    proc.setExecObject(this);
    return proc;
  }

  /**
   * @see com.dorvilix.miner.EngineNode#procSetProperties(com.dorvilix.cnkjava.CNKProc)
   */
  public void procSetProperties(CNKProc proc) {
    try {
      m_numInputs = getNumInputs();


      // This one bin count sizes the count arrays, the boundary arrays and the quantile
      // accumulator.
      m_numBins = 1000;
      m_totalCount  = new double[m_numInputs ][m_numBins];
      m_positiveCount = new double[m_numInputs ][m_numBins];

      m_depColumnNum = new int [ m_numInputs];
      m_predColumnNum = new int [ m_numInputs];
      m_totalCountSum = new double [ m_numInputs];
      m_totalPositiveSum = new double [ m_numInputs];
      m_predictedLevel = new double [ m_numInputs];
      m_decileMaker = new ByColumnStatisticAccumulator.ByContinuousColumnStats [m_numInputs];
      m_decileBounds = new double [m_numInputs][m_numBins];
      m_makeDeciles = new boolean[m_numInputs];
      m_totalRows = new long[m_numInputs];

      // Property path of inputs key, input node id and setting name; slots 1 and 2 are filled per
      // input below.
      String [] path = new String[]
                                  {
          INPUTS_ATTRIBUTE_TAG,
          "",
          ""
                                  };

      XTProps props = getNodeProperties();
      Vector inputs =props.getSubProperties(INPUTS_ATTRIBUTE_TAG);
      // Pads the configured input list so inputs.get(inputNum) below never runs past its end when
      // fewer inputs were configured than are connected.
      for (int i = inputs.size(); i < m_numInputs; i++)
        inputs.add("NoData");


      for (int inputNum = 0; inputNum < m_numInputs; inputNum++) {
        String inputNodeName = getInputNodeName(inputNum);
        String inputNodeID = (String) inputs.get(inputNum);

        XTMetaData md = getInputMetaData(inputNum);
        path[1] = inputNodeID;
        path[2] = USE_ROLE_INFO_ATTRIBUTE_TAG;
        // Role metadata is used unless the input's useRole setting is false.
        boolean useRoles = props.getBoolean(path, true);
        String depName = ""; // create a dep var so that even if missing we can clear the setup
        // determine dependent column
        if (useRoles) {
          // Only the first column with the dependent role is used.
          Vector depVars = md.getDataFieldsWithRole(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
          depName = depVars.size() < 1 ? "" : (String) depVars.get(0);
        } else {
          path[2] = DEPENDENT_COLUMN_ATTRIBUTE_TAG;
          depName = props.getValue(path);
        }
        // A negative ordinal skips the rest of setup for this input, so execute and
        // procExtractResults ignore it.
        m_depColumnNum[inputNum] = md.nameToOrdinal(depName);  
        if (m_depColumnNum[inputNum]  < 0) {
          printlnWarning(getNodeName() + ": the dependent column was not found in input from "+inputNodeName+".");
          continue;
        }

        Vector depLevels = md.getCategoricalDataFieldLevels(depName);
        // Finds the lexicographically greatest level as the default positive level; for levels no,
        // yes it picks yes at index 1, and for yes, no it still picks yes, at index 0.
        int iAlphabeticallyLastLevel = -1;
        String sAlphabeticallyLastLevel = null;
        for (int i = 0; i < depLevels.size(); i++)
        {
          String level = (String) depLevels.get(i);
          if (i==0)
          {
            sAlphabeticallyLastLevel = level;
            iAlphabeticallyLastLevel = 0;
          }
          else if (sAlphabeticallyLastLevel.compareTo(level) < 0)
          {
            sAlphabeticallyLastLevel = level;
            iAlphabeticallyLastLevel = i;
          }
        }

        if (useRoles) {
          // A column named PREDICT.prob takes precedence and is scored against the greatest level.
          m_predColumnNum[inputNum] = md.nameToOrdinal("PREDICT.prob");
          if (m_predColumnNum[inputNum] ==  -1 )
          {
            Vector predVars = md.getDataFieldsWithRole(XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG);
            m_predictedLevel[inputNum] = iAlphabeticallyLastLevel;
            // Otherwise look for Pr(greatest level), then fall back to the first prediction-role
            // column whose name starts with Pr(.
            m_predColumnNum[inputNum] = md.nameToOrdinal("Pr("+sAlphabeticallyLastLevel+")");
            if (m_predColumnNum[inputNum] == -1)
            {
              for (int i = 0; i < predVars.size(); i++)
              {
                String predCol = (String) predVars.get(i);
                if (predCol.startsWith("Pr("))
                {
                  m_predColumnNum[inputNum] = md.nameToOrdinal(predCol);
                  // Strips the Pr( prefix and the closing parenthesis, so Pr(yes) gives yes;
                  // indexOf yields -1 if that level is not among the dependent levels.
                  String desiredLevel = predCol.substring(3, predCol.length()-1);
                  m_predictedLevel[inputNum] = depLevels.indexOf(desiredLevel);
                  break;
                }
              }
            }
          }
          else
            m_predictedLevel[inputNum] = iAlphabeticallyLastLevel;
        }
        else {
          path[2] = EVAL_COLUMN_ATTRIBUTE_TAG;
          String pred = props.getValue(path);
          m_predColumnNum[inputNum] = md.nameToOrdinal(pred);
          // A manually chosen evaluation column names its own positive level when written as
          // Pr(level); any other name is scored against the greatest level.
          if (pred.startsWith("Pr("))
          {
            String desiredLevel = pred.substring(3, pred.length()-1);
            m_predictedLevel[inputNum] = depLevels.indexOf(desiredLevel);
          }
          else
            m_predictedLevel[inputNum] = iAlphabeticallyLastLevel;
        }
        // A probability column that is not continuous is dropped by setting its index to -1, so
        // execute skips the input.
        if (m_predColumnNum[inputNum] < 0) {
          printlnWarning(getNodeName() + ": probability column not found in "+inputNodeName+".");
        }
        else if (!md.getColumnType(m_predColumnNum[inputNum]).equals(
            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
          printlnWarning(getNodeName() + ": probability column is not continuous in input from "+inputNodeName);
          m_predColumnNum[inputNum] = -1;
        }
        double min = md.getColumnMin(m_predColumnNum[inputNum]);
        double max = md.getColumnMax(m_predColumnNum[inputNum]);
        long rowCount = md.getNumRows();
        // The accumulator is sized from the probability column's range and the input's row count,
        // with m_numBins bins.
        m_decileMaker[inputNum] =
          new ByColumnStatisticAccumulator.ByContinuousColumnStats(
              1, min, max, rowCount, m_numBins, 100);
        m_totalRows[inputNum] = md.getNumRows();
        // Every usable input starts in the boundary-finding pass.
        m_makeDeciles[inputNum] = true;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Inputs whose setup did not complete are marked missing so execute() skips them.
      if (m_decileMaker != null)
        for (int i = 0; i < m_numInputs; i++)
          if (m_decileMaker[i] == null)
            m_depColumnNum[i] = -1;
    }

  }

  /* 
   * (non-Javadoc)
   * 
   * @see com.dorvilix.cnkjava.CNKProcJavaTransformExec#execute(com.dorvilix.cnkjava.CNKProcJavaTransform)
   */
  public void execute(CNKProcJavaTransform proc) {
    // Records whether any input had both columns, for the error check at the end.
    boolean results = false;
    for (int inputNum = 0; inputNum < m_numInputs; inputNum++) {
      if (m_depColumnNum[inputNum] < 0 || m_predColumnNum[inputNum] < 0)
        continue;
      results = true;
      double[] depVarData =
        proc.getChunkInputColumnData(inputNum, m_depColumnNum[inputNum]);
      double[] predictVarData =
        proc.getChunkInputColumnData(inputNum, m_predColumnNum[inputNum]);
      int inputRows = proc.getChunkInputRows(inputNum);
      for (int row = 0; row < inputRows; row++) {
        double dep = depVarData[row];
        double pred = predictVarData[row];
        // Counting pass: the row goes to the highest bin whose lower bound is at most the
        // probability; with bound 0.40 at bin 5 and 0.50 at bin 6, a probability of 0.45 fails at
        // 6 and lands in bin 5, and a value below every bound stays in bin 0.
        if (!m_makeDeciles[inputNum]) {
          int binNum = 0;
          for (int decile = m_numBins - 1; decile >=0; decile--) {
            double boundary = m_decileBounds[inputNum][decile];
            if (boundary <= pred) {
              binNum = decile;
              break;
            }
          }
          m_totalCount[inputNum][binNum]++;
          m_totalCountSum[inputNum]++;
          // A row is positive when its dependent value equals the positive level's index.
          if (dep == m_predictedLevel[inputNum]) {
            m_positiveCount[inputNum][binNum]++;
            m_totalPositiveSum[inputNum]++;
          }
        }
        else
          m_decileMaker[inputNum].updateBinAndRowCount(pred);
      }
      // When this chunk reaches the input's last row, the boundary-finding pass is over.
      if (m_makeDeciles[inputNum] &&
          proc.getChunkInputPosition(inputNum) +
          proc.getChunkInputRows(inputNum) == m_totalRows[inputNum]) {
        // Rewinds the input so the counting pass reads every row again.
        proc.setChunkNextInputPosition(inputNum, 0);
        // The bound of bin k is quantile k-1 from the accumulator, so bin 0 keeps its 0.0 bound.
        for (int decileNum = 1; decileNum <  m_numBins; decileNum++)            
          m_decileBounds[inputNum][decileNum] =
            m_decileMaker[inputNum].getQuantileBound(decileNum-1);
        m_makeDeciles[inputNum] = false;
      }
    }
    // Raises an error only at the start of input 0 and only when no input had usable dependent and
    // probability columns.
    if (proc.getChunkInputPosition(0) == 0 && !results)
      proc.setError("no classification data was found in input.");
  }

  /* 
   * (non-Javadoc)
   * 
   * @see com.dorvilix.miner.EngineNode#procExtractResults(com.dorvilix.cnkjava.CNKProc)
   */
  public void procExtractResults(CNKProc proc) {
    try {
      XTProps props = new XTProps();
      // numBins sits at the top level beside the #0, #1 and later input keys; the view removes it
      // before listing inputs.
      props.set(NUM_BINS_ATTRIBUTE_TAG, m_numBins);
      String [] path = new String[3];
      String [] sumPath = new String[2];
      for (int inputNum = 0; inputNum < m_numInputs; inputNum++) {
        // Every input gets a key even when unusable; unusable ones get an empty value, which the
        // view drops.
        path[0] = INPUT_PREFIX_TAG + Integer.toString(inputNum);
        if (m_depColumnNum[inputNum] >= 0
            && m_predColumnNum[inputNum] >= 0) {
          props.set(path[0], TITLE_ATTRIBUTE_TAG, getInputNodeName(inputNum));
          sumPath[0] = path[0];
          sumPath[1]= TOTAL_COUNT_SUM_ATTRIBUTE_TAG;
          props.set(sumPath,Double.toString(m_totalCountSum[inputNum]));
          sumPath[1]= POSITIVE_COUNT_SUM_ATTRIBUTE_TAG;
          props.set(sumPath,Double.toString(m_totalPositiveSum[inputNum]));
          for (int i = 0; i < m_numBins; i++) {
            path[2] = Integer.toString(i);

            path[1] = TOTAL_COUNT_ATTRIBUTE_TAG;
            props.set(path,
                Double.toString(m_totalCount[inputNum][i]));
            
            path[1] = POSITIVE_COUNT_ATTRIBUTE_TAG;
            props.set(path,
                Double.toString(m_positiveCount[inputNum][i]));
            // Boundaries are stored shifted down by one: key i-1 holds the lower bound of bin i,
            // so keys run from 0 to m_numBins-2 and bin 0's bound is not stored.
            if (i != 0) {
              path[2] = Integer.toString(i-1);
              path[1]= BOUNDARIES_ATTRIBUTE_TAG;
              props.set(path, Double.toString(m_decileBounds[inputNum][i]));
            }
          }
        }
        else
          props.set(path[0],"");
        
      }
      // The view fetches this cache by the ASSESSMENT_NODE_CACHE name.
      setNodeCache(ASSESSMENT_NODE_CACHE, props);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
