/*
 * Builds, for each input, a table counting how often each observed level of a dependent column
 * meets each predicted level, and stores those tables as properties in the node cache. procCreate
 * wires a Java transform whose exec object is this node. procSetProperties must run first: it
 * sizes the shared per-input arrays, resolves the observed and predicted column ordinals and
 * allocates each count table. execute then adds the rows of the current chunk of every usable
 * input, and procExtractResults writes the finished tables under one cache key. An ordinal of -1
 * in either column array marks an input that all later steps skip.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

public class ClassificationAgreementEngineNode
    extends EngineNode
    implements CNKProcJavaTransformExec {

  /**
   * Key under which procExtractResults stores its property tree with setNodeCache.
   */
  public static String CLASSIFICATION_AGREEMENT_CACHE = "agreement.cache";
  private int m_numInputs;
  private String[] m_observedDepColumnName = null;
  private int[] m_observedDepColumnNums = null;
  private int[] m_predictedColumnNums = null;
  /**
   * Indexed as [input][observed level][predicted level]; each table is square, numLevels by
   * numLevels, and stays null for inputs whose columns were not found.
   */
  private long[][][] m_counts = null;
  private String[] m_positiveLevelName = null;

  @Override
  public boolean hasCNKProc() {
    return true;
  }

  @Override
  public boolean hasDataCacheProc() {
    return false;
  }

  @Override
  public CNKProc procCreate() {
    CNKProcJavaTransform proc = new CNKProcJavaTransform();
    proc.setExecObject(this);
    return proc;
  }

  @Override
  public void procSetProperties(CNKProc proc) {
    try {
      m_numInputs = getNumInputs();
      m_observedDepColumnName = new String[m_numInputs];
      m_positiveLevelName = new String[m_numInputs];
      m_observedDepColumnNums = new int[m_numInputs];
      m_predictedColumnNums = new int[m_numInputs];
      m_counts = new long[m_numInputs][][];

      String[] path = new String[]{
          ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG,
          "", ""};

      XTProps props = getNodeProperties();
      Vector inputs = props.getSubProperties(ClassificationAssessmentEngineNode.
                                             INPUTS_ATTRIBUTE_TAG);
      // pad the input ids so every connected input has an entry
      for (int i = inputs.size(); i < m_numInputs; i++) {
        // The padded id becomes path[1] for that input's property lookups, so inputs.get(inputNum)
        // below cannot run past the end of the vector.
        inputs.add("NoData");
      }

      for (int inputNum = 0; inputNum < m_numInputs; inputNum++) {
        try {
        String inputNodeName = this.getInputNodeName(inputNum);
        String inputNodeID = (String) inputs.get(inputNum);
        XTMetaData md = this.getInputMetaData(inputNum);

        // One path array is reused; path[1] selects the input and path[2] is overwritten for each
        // property read.
        path[1] = inputNodeID;
        path[2] = ClassificationAssessmentEngineNode.USE_ROLE_INFO_ATTRIBUTE_TAG;
        // When the property is absent, roles are used.
        boolean useRoles = props.getBoolean(path, true);
        if (useRoles) {
          Vector depColumns = md.getDataFieldsWithRole(XTMetaData.
              DEPENDENT_ROLE_ATTRIBUTE_TAG);

          if (depColumns == null || depColumns.size() == 0) {
            // the dependent column was therefore not found.
            printlnWarning(getNodeName() +
                           ": the dependent column was not found in input from " +
                           inputNodeName +
                           ".");

            // Leaves m_counts[inputNum] null, and execute and procExtractResults skip this input
            // because of the -1.
            m_observedDepColumnNums[inputNum] = -1;
            continue;
          }
          m_observedDepColumnName[inputNum] = (String) depColumns.get(0);

          // With roles, predictions are read from the fixed column name "PREDICT.class".
          m_predictedColumnNums[inputNum] = md.nameToOrdinal(
              "PREDICT.class");

        }
        else {
          // this means that useRoles is false...
          path[2] = ClassificationAssessmentEngineNode.
              DEPENDENT_COLUMN_ATTRIBUTE_TAG;
          // Without roles, both column names come from the node's own properties.
          m_observedDepColumnName[inputNum] = props.getValue(path);

          path[2] = ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG;
          m_predictedColumnNums[inputNum] = md.nameToOrdinal(props.getValue(
              path));
        }
        // The level count sets the table size, so 3 levels give a 3 by 3 table.
        Vector depLevels = md.getCategoricalDataFieldLevels(
            m_observedDepColumnName[inputNum]);

        m_observedDepColumnNums[inputNum] = md.nameToOrdinal(
            m_observedDepColumnName[inputNum]);

        if (m_observedDepColumnNums[inputNum] == -1) {
          printlnWarning(getNodeName() +
                         ": the dependent column was not found in input from " +
                         inputNodeName +
                         ".");
        }
        else if (m_predictedColumnNums[inputNum] == -1) {
          // the probability could not be found.
          printlnWarning(getNodeName() +
                         ": probability column not found in " +
                         inputNodeName +
                         ".");
        }
        else {
          // the user has specified a column of predictions and a column
          // of observed data for their input.
          // Therefore create the table (m_counts) we will need for this
          // input.
          int numLevels = depLevels.size();
          // Square because observed and predicted values are both used as level indices into this
          // table.
          m_counts[inputNum] = new long[numLevels][numLevels];
          m_positiveLevelName[inputNum] = getPositiveLevelName(
              m_observedDepColumnName[inputNum], md, props, useRoles, inputNodeID);
        }
        }
        catch (Exception ex) {
          ex.printStackTrace();
          // Marking the observed column missing makes the later steps skip this input after any
          // failure.
          m_observedDepColumnNums[inputNum] = -1;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Defaults to the lexically greatest level, so levels "no" and "yes" give "yes"; with no levels
   * it stays null. With roles that default stands if "PREDICT.prob" or "Pr(level)" exists;
   * otherwise the first prediction field starting with "Pr(" supplies the level. Without roles, an
   * evaluation column named "Pr(level)" supplies it.
   */
  private String getPositiveLevelName(String depName, XTMetaData md,
                                      XTProps props, boolean useRoles,
                                      String inputNodeID) {

    Vector depLevels = md.getCategoricalDataFieldLevels(depName);
    String posLevel = null;
    // default to the lexically greatest level
    for (int i = 0; i < depLevels.size(); i++) {
      String level = (String) depLevels.get(i);
      if (i == 0) {
        posLevel = level;
      }
      else {
        if (posLevel.compareTo(level) < 0) {
          posLevel = level;
        }
      }
    }

    if (useRoles) {
      String possibleColName = "Pr(" + posLevel + ")";
      if (md.nameToOrdinal("PREDICT.prob") != -1 ||
          md.nameToOrdinal(possibleColName) != -1) {
        return posLevel;
      }

      Vector predVars = md.getDataFieldsWithRole(XTMetaData.
                                                 PREDICTION_ROLE_ATTRIBUTE_TAG);

      // Try to find a data field that starts with "Pr(" then we will try
      // to get the level from that name.
      for (int i = 0; i < predVars.size(); i++) {
        String predCol = (String) predVars.get(i);
        if (predCol.startsWith("Pr(")) {
          // Strips "Pr(" and the last character, so "Pr(bad)" gives "bad".
          posLevel = predCol.substring(3, predCol.length() - 1);
          break;
        }
      }

      return posLevel;
    }
    else {
      // if the evaluation column is named "Pr(level)", that level is the
      // positive level.
      String[] path = new String[] {
          ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG,
          inputNodeID,
          ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG
      };
      String pred = props.getValue(path);
      // Any other evaluation column name keeps the lexical default.
      if (pred.startsWith("Pr(")) {
        posLevel = pred.substring("Pr(".length(), pred.length() - 1);
      }
    }
    return posLevel;
  }

  /**
   * Adds the rows of the current chunk of every input with both columns resolved into that input's
   * count table.
   */
  public void execute(CNKProcJavaTransform proc) {
    int inputNum;
    int rowNum;
    int totalRows;
    double[] observed;
    double[] predicted;
    double obs;
    double pred;
    boolean results = false;
    for (inputNum = 0; inputNum < m_numInputs; inputNum++) {
      if (m_predictedColumnNums[inputNum] != -1 &&
          m_observedDepColumnNums[inputNum] != -1) {
        results = true;
        observed = proc.getChunkInputColumnData(inputNum,
                                                m_observedDepColumnNums[
                                                inputNum]);
        predicted = proc.getChunkInputColumnData(inputNum,
                                                 m_predictedColumnNums[
                                                 inputNum]);
        totalRows = proc.getChunkInputRows(inputNum);
        for (rowNum = 0; rowNum < totalRows; rowNum++) {
          obs = observed[rowNum];
          pred = predicted[rowNum];
          // Rows with a missing observed or predicted value are not counted.
          if (Double.isNaN(obs) || Double.isNaN(pred)) {
            continue;
          }
          // The double values are cast to int and used directly as level indices, so an observed
          // 1.0 and a predicted 0.0 add one to cell [1][0].
          m_counts[inputNum][(int) obs][(int) pred]++;

        }
      }
    }

    // The error is raised only when the first input is at position 0 and no input had both
    // columns.
    if (proc.getChunkInputPosition(0) == 0 &&
        results == false) {
      proc.setError("no classification data was found in input.");
    }
  }

  @Override
  public void procExtractResults(CNKProc proc) {
    try {
      XTProps props = new XTProps();
      String[] path;
      int[] levelPath;
      int numCounts;
      int inputNum;
      int count;
      for (inputNum = 0; inputNum < m_numInputs; inputNum++) {
        String inputNumStr = ClassificationAssessmentEngineNode.
            INPUT_PREFIX_TAG + Integer.toString(inputNum);
        if (m_predictedColumnNums[inputNum] != -1 &&
            m_observedDepColumnNums[inputNum] != -1) {
          path = new String[4];
          levelPath = new int[2];
          // Number of cells in the square table, for example 4 for 2 levels.
          numCounts = m_counts[inputNum].length * m_counts[inputNum].length;
          path[0] = inputNumStr;
          path[1] = m_observedDepColumnName[inputNum];
          props.set(inputNumStr,
                    ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG,
                    getInputNodeName(inputNum));
          // Stores the positive level under the input key and the observed column name.
          props.set(path[0], path[1], m_positiveLevelName[inputNum]);
          // walk the count table row by row
          for (count = 0; count < numCounts; count++) {
            // levelPath walks the table row by row; with 2 levels the cells run (0,0), (0,1),
            // (1,0), (1,1).
            path[2] = Integer.toString(levelPath[0]);
            path[3] = Integer.toString(levelPath[1]);
            props.set(path, Long.toString(m_counts[inputNum][levelPath[0]][
                levelPath[1]]));
            levelPath[1]++;
            // When the column index reaches the table width it wraps to 0 and the row index moves
            // on.
            if (levelPath[1] % m_counts[inputNum].length == 0) {
              levelPath[1] = 0;
              levelPath[0]++;
            }
          }
        }
        else {
          // A skipped input still gets an entry, with an empty value.
          props.set(inputNumStr, "");
        }
      }
      setNodeCache(CLASSIFICATION_AGREEMENT_CACHE, props);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
