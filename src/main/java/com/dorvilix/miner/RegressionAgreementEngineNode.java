/*
 * Computes regression error metrics (mean squared error, mean absolute error and relative squared
 * error) for each input that carries an observed dependent column and a prediction column. The
 * framework must call procSetProperties first, which sizes all the per-input arrays, finds each
 * input's column ordinals and seeds row counts and dependent means from metadata; execute then
 * runs once per data chunk and adds to the shared running sums; procExtractResults finally divides
 * those sums and stores the results under REGRESSION_AGREEMENT_CACHE. An input whose observed or
 * predicted ordinal is -1 is skipped in both later stages.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Vector;

public class RegressionAgreementEngineNode extends EngineNode implements CNKProcJavaTransformExec {
		
	/**
	 * Key under which procExtractResults stores the result properties; the three names that follow
	 * are the property names written for each input.
	 */
	public static String REGRESSION_AGREEMENT_CACHE = "agreement.cache";
	public static String MEAN_SQUARED_ERROR = "meanSquaredError";
	public static String MEAN_ABSOLUTE_ERROR = "meanAbsoluteError";
	public static String RELATIVE_SQUARED_ERROR = "relativeSquaredError";
	/**
	 * Per-input property name whose boolean value says whether the chosen evaluation column holds
	 * fitted values; it is read only when role information is not used.
	 */
	public static String FITTED_ATTRIBUTE_TAG = "fitted";
	
	/**
	 * The number of inputs to this node.
	 */
	private int m_numInputs = 0;
	/**
	 * The number of rows for each input.
	 */
	private long[] m_rowCount = null;
	/**
	 * The mean of the dependent column.
	 */
	private double[] m_meanDepVal = null;
	/**
	 * sum[ (observed - predicted)^2 ]
	 */
	private double[] m_meanSquareTotal = null;
	/**
	 * sum[ abs(observed - predicted) ]
	 */
	private double[] m_meanAbsoluteTotal = null;
	/**
	 * sum[ (observed - mean_observed)^2 ]
	 */
	private double[] m_relativeSquareDenom = null;
	/**
	 * The column number of the dependent column.
	 */
	private int[] m_observedDepColumnNums = null;
	/**
	 * The column number of the column with the predictions.
	 */
	private int[] m_predictedColumnNums = null;
	/**
	 * Whether the prediction column holds residuals rather than fitted values.
	 */
	private boolean[] m_residualsUsed = null;
	
	public boolean hasCNKProc() {
		return true;
	}
	
	public boolean hasDataCacheProc() {
		return false;
	}

	/**
	 * The returned transform is given this object as its exec object, so each chunk it processes
	 * comes back to execute below.
	 */
	public CNKProc procCreate() {
	    CNKProcJavaTransform proc = new CNKProcJavaTransform();
	    proc.setExecObject( this );
	    return proc;
	}
	
	  //----------------------------------------------------------------------
	  /**
	   *  Set the CNKProc properties and perform any preloading of information about the inputs,
	   *  such as variable name, number of columns, etc.
	   *
	   *  @param  proc the current CNKProc
	   *
	   *
	   */

	public void procSetProperties(CNKProc proc) {
		XTProps props;

		try {
			m_numInputs = getNumInputs();
			m_rowCount = new long[m_numInputs];
			m_meanDepVal = new double[m_numInputs];

			m_meanSquareTotal = new double[m_numInputs];
			m_meanAbsoluteTotal = new double[m_numInputs];
			m_relativeSquareDenom = new double[m_numInputs];

			m_observedDepColumnNums = new int[m_numInputs];
			m_predictedColumnNums = new int[m_numInputs];
			m_residualsUsed = new boolean[m_numInputs];

			// Property path reused for every input: slot 1 takes the input's ID and slot 2 the
			// name of the property being read.
			String[] path = new String[] { ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG, "", "" };

			props = getNodeProperties();
			String inputNodeName;
			String inputNodeID;
			boolean useRoles;
			XTMetaData md;
			Vector inputs = props.getSubProperties(ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG);
			// pad the inputs with the default "NoData" id if there is no id specified in the properties.
			for (int i = inputs.size(); i < m_numInputs; i++) {
				inputs.add("NoData");
			}

			for (int inputNum = 0; inputNum < m_numInputs; inputNum++) {
				inputNodeName = getInputNodeName(inputNum);
				inputNodeID = (String) inputs.get(inputNum);

				md = getInputMetaData(inputNum);

				path[1] = inputNodeID;
				path[2] = ClassificationAssessmentEngineNode.USE_ROLE_INFO_ATTRIBUTE_TAG;
				// Role information is used unless the property explicitly turns it off.
				useRoles = props.getBoolean(path, true);
				String depName = "";
				if (useRoles == true) {
					Vector depColumns = md.getDataFieldsWithRole(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
					if (depColumns == null || depColumns.size() == 0) {
						printlnWarning(getNodeName() + ": the dependent column was not found in input from " + inputNodeName + ".");
						// Marking the dependent column as -1 makes execute and procExtractResults
						// skip this input; its predicted ordinal keeps its default.
						m_observedDepColumnNums[inputNum] = -1;
						continue;
					}
					depName = (String) depColumns.get(0);
					m_observedDepColumnNums[inputNum] = md.nameToOrdinal(depName);
					m_predictedColumnNums[inputNum] = md.nameToOrdinal("PREDICT.fit");
					if (m_observedDepColumnNums[inputNum] == -1) {
						printlnWarning(getNodeName() + ": the dependent column was not found in input from " + inputNodeName + ".");
						continue;
					}
					if (m_predictedColumnNums[inputNum] == -1) {
						// Without a PREDICT.fit column, a PREDICT.residuals column is accepted,
						// and execute converts those residuals back to fitted values.
						m_predictedColumnNums[inputNum] = md.nameToOrdinal("PREDICT.residuals");
						m_residualsUsed[inputNum] = true;
						if (m_predictedColumnNums[inputNum] == -1) {
							printlnWarning(getNodeName() + ": no fitted values or residuals found in input from " + inputNodeName + ".");
							continue;
						}
					} else {
						// A PREDICT.fit column holds fitted values, not residuals.
						m_residualsUsed[inputNum] = false;
					}

					// This mean is the centre for the relative squared error denominator that
					// execute accumulates.
					m_meanDepVal[inputNum] = md.getColumnMean(depName);
				} else {
					path[2] = ClassificationAssessmentEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG;
					depName = props.getValue(path);
					m_observedDepColumnNums[inputNum] = md.nameToOrdinal(depName);
					m_meanDepVal[inputNum] = md.getColumnMean(depName);
					if (m_observedDepColumnNums[inputNum] == -1) {
						printlnWarning(getNodeName() + ": the dependent column was not found in input from " + inputNodeName + ".");
						continue;
					}
					// Get the evaluation column
					path[2] = ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG;
					String evalColumn = props.getValue(path);
					m_predictedColumnNums[inputNum] = md.nameToOrdinal(evalColumn);
					if (m_predictedColumnNums[inputNum] == -1) {
						printlnWarning(getNodeName() + ": no fitted values or residuals found in input from " + inputNodeName + ".");
						continue;
					}
					path[2] = FITTED_ATTRIBUTE_TAG;
					// With the flag absent it defaults to false, so the evaluation column is then
					// treated as residuals.
					m_residualsUsed[inputNum] = !props.getBoolean(path, false);
				}

				// Starts as the full row count; execute subtracts one for each row it skips, so
				// the count ends as the number of rows actually used.
				m_rowCount[inputNum] = md.getNumRows();

			} // end loop over inputs

		} catch (Exception ex) {
			// A failure here leaves later inputs with default array values (ordinal 0, not -1), so
			// they are not skipped later.
			ex.printStackTrace();
		}
	}

	public void execute(CNKProcJavaTransform proc) {
		double obs;
		double pred;
		double[] observed;
		double[] predicted;
		int totalRows;
		boolean results = false;

		// Sums carry over between calls, so each chunk adds to the totals already gathered from
		// earlier chunks.
		for (int inputNum = 0; inputNum < m_numInputs; inputNum++) {
			if ((m_predictedColumnNums[inputNum]==-1) || (m_observedDepColumnNums[inputNum]==-1)) {
				continue;
			}
			results = true;
			observed = proc.getChunkInputColumnData(inputNum, m_observedDepColumnNums[inputNum]);
			predicted = proc.getChunkInputColumnData(inputNum, m_predictedColumnNums[inputNum]);
			totalRows = proc.getChunkInputRows(inputNum);

			for (int rowNum = 0; rowNum < totalRows; rowNum++) {
				obs = observed[rowNum];
				pred = predicted[rowNum];
				if (Double.isNaN(obs) || Double.isNaN(pred)) {
					// If either the dep column or the predicted has a NaN, skip this row.
					m_rowCount[inputNum]--;
					continue;
				}
				if (m_residualsUsed[inputNum]) {
					// A residual r gives a fitted value of obs - r; for example obs 10 and
					// residual 2 give pred 8, adding 4 to the squared total and 2 to the absolute
					// total.
					pred = obs - pred;
				}
				
				m_meanSquareTotal[inputNum] += ((pred - obs) * (pred - obs));
				m_meanAbsoluteTotal[inputNum] += Math.abs(pred - obs);
				// The squared deviation of each observed value from the metadata mean is added,
				// whatever the prediction was.
				m_relativeSquareDenom[inputNum] += ((obs - m_meanDepVal[inputNum]) * (obs - m_meanDepVal[inputNum]));
			}
		}
		// The error is raised only on the first chunk, and only when no input had both columns.
		if (proc.getChunkInputPosition(0) == 0 && (results == false)) {
			proc.setError("no regression data was found in input.");
		}
	}

	public void procExtractResults(CNKProc proc) {
		XTProps props;
		double val;
		try {
			props = new XTProps();
			
			for (int inputNum = 0; inputNum < m_numInputs; inputNum++) {
				// Each input is keyed by the shared prefix plus its zero-based index; an input
				// lacking either column gets an empty entry.
				String inputNumStr = ClassificationAssessmentEngineNode.INPUT_PREFIX_TAG + Integer.toString(inputNum);
				if ((m_predictedColumnNums[inputNum]==-1) || (m_observedDepColumnNums[inputNum]==-1)) {
					props.set(inputNumStr, "");
					continue;
				}
				props.set(inputNumStr, ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG, getInputNodeName(inputNum));
				String[] pathArray = new String[2];
				pathArray[0] = inputNumStr; 

				pathArray[1] = MEAN_SQUARED_ERROR;
				// For example, observed 10 and 20 (mean 15) with predictions 12 and 18 give a
				// squared total of 8 over 2 rows, so 4; if every row was skipped, the double
				// division gives NaN or infinity.
				val = m_meanSquareTotal[inputNum]/(double)m_rowCount[inputNum];
				props.set(pathArray, Double.toString(val));
				
				pathArray[1] = MEAN_ABSOLUTE_ERROR;
				val = m_meanAbsoluteTotal[inputNum]/(double)m_rowCount[inputNum];
				props.set(pathArray, Double.toString(val));
				
				pathArray[1] = RELATIVE_SQUARED_ERROR;
				// In the same example the denominator is 25 + 25 = 50, giving 8 / 50 = 0.16.
				val = m_meanSquareTotal[inputNum]/m_relativeSquareDenom[inputNum];
				props.set(pathArray, Double.toString(val));
			}
			// The view code reads these properties back from the node cache under the same key.
			setNodeCache(REGRESSION_AGREEMENT_CACHE, props);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
