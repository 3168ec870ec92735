package com.dorvilix.miner.tree.model;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.miner.EngineNode;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.NaiveBayesEngineNode;
import com.dorvilix.miner.PredictEngineNode;
import com.dorvilix.miner.XTMetaData;
import com.dorvilix.miner.XTProps;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Applies a naive bayes model to input data to generate predicted dependent
 * values.
 **/

public class NaiveBayesPredictor implements CNKProcJavaTransformExec
{
    private EngineNode m_engineNode = null; // for error reporting
    private XTProps m_model = null;
    private XTMetaData m_metaData = null;
    /** array[levels of dependent][independent columns][independent levels] */ 
    private double[][][] m_probabilities = null; 
    /** levels of dependent variable */
    private double[] m_depProbabilities = null; 
    /** Vector[independent columns][names of levels] */
    private Vector[] m_indepLevels = null; 
    /** name of dependent column in metadata */
    private String m_depColumn;
    /** Vector[names of dep levels] */ 
    private Vector  m_depLevels;
    /** number of indep variables */
    private int m_numIndepColumns;
    /** m_indepColumnNums[icol] = ordinal of column in input data set */
    private int[] m_indepColumnNums = null;
    /** ordinal of dependent column in input data set */
    private int m_depColumnNum; 
    /** refers to column numbers in transform input buffer */
    private Vector m_outputSpecs = null;
    /** what to do on encountering unknown predictive levels */
    private Hashtable m_unknownLevelBehaviors = null;
    /** used to convert column levels from input data set to model level values */
    private CategoricalLevelMapper m_categoricalLevelMapper = null;
    private String m_outputDir = "";                 // non-empty => generate C program 

    //--------------------- constructors --------------------------------------
    
    /**
     * Reads the level counts of the Naive Bayes model and converts them into
     * prior probabilities of the dependent levels and conditional
     * probabilities of each independent level given each dependent level.
     * Every count is incremented by one before it is used.
     * 
     * @throws RuntimeException If an expected input column is missing
     */
    public NaiveBayesPredictor(XTProps model, XTMetaData metaData, EngineNode engineNode)
    {
        m_engineNode = engineNode;
        m_model = model;
        m_metaData = metaData;
        
        // dependent column ordinal
        m_depColumn = m_model.getValue(NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG);
        // May be negative when the dependent column is absent from the input. Later uses check for
        // < 0 instead of failing here.
        m_depColumnNum = metaData.nameToOrdinal(m_depColumn); // OK for skipped/new

        // order doesn't really matter since we're storing by name
        m_depLevels = m_model.getSubProperties
            (NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG);
        // Only real dependent levels stay: the total and the NaN entries are stored beside them
        // under the same tag and would otherwise become extra levels. The index of each remaining
        // level is the index used in m_probabilities and m_depProbabilities.
        m_depLevels.remove(NaiveBayesEngineNode.TOTAL_ATTRIBUTE_TAG);
        m_depLevels.remove(NaiveBayesEngineNode.NAN_STRING);
        
        // independent data columns
        Vector indepColumns 
            = m_model.getSubProperties(NaiveBayesEngineNode.COUNTS_ATTRIBUTE_TAG);
        m_numIndepColumns = indepColumns.size();
        m_indepLevels = new Vector[m_numIndepColumns];
        m_indepColumnNums = new int[m_numIndepColumns];
        // The third dimension depends on each column's level count and is allocated in the loop
        // below.
        m_probabilities = new double[m_depLevels.size()][m_numIndepColumns][];
        
        // convert each count in the model into a probability,
        // assuming each level of independent variables and dependent variable
        // has count C + 1, where C = model level count
        //       P(A | B) = P(A and B) / P(B)
        //       Count(A|B) = Count(A and B) / Count(B)
        m_depProbabilities = new double[m_probabilities.length];
        // Smoothed counts are kept so that the conditional probabilities below can be divided by
        // them.
        long[] depLevelCounts = new long[m_depProbabilities.length];
        String[] depPath = { NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG,
                                 NaiveBayesEngineNode.TOTAL_ATTRIBUTE_TAG };
        // assumed count was one less so start with number of dep levels
        long depTotal = Long.parseLong(model.getValue(depPath, "0"))
                        + m_probabilities.length;
        // Laplace smoothing: each dependent level count gets one added, so the total gets one
        // added per level and the priors still sum to 1. For example, a total of 10 split 3/7 over
        // two levels gives 4/12 and 8/12. This also keeps a level with no rows from having a zero
        // prior.
        for (int i = 0; i < m_depProbabilities.length; ++i)
        {
            depPath[1] = (String)m_depLevels.get(i);
            depLevelCounts[i] = Long.parseLong(model.getValue(depPath, "0")) + 1;
            m_depProbabilities[i] = (double)depLevelCounts[i] / depTotal;
        }
        
        // Count lookup path: counts tag, independent column, independent level, dependent level.
        // Slots 1 to 3 are overwritten in the loops below.
        String[] path = { NaiveBayesEngineNode.COUNTS_ATTRIBUTE_TAG,  "", "", "" };
        String[] levelPath = { NaiveBayesEngineNode.COUNTS_ATTRIBUTE_TAG, "" };
        for (int i = 0; i < m_numIndepColumns; ++i)
        {
            String indepColumn = (String)indepColumns.get(i);
            m_indepColumnNums[i] = metaData.nameToOrdinal(indepColumn);
            // Every independent column of the model must be present in the input, because
            // prediction indexes its data unconditionally.
            if (m_indepColumnNums[i] < 0) {
                throw new RuntimeException("Input missing independent column: " + indepColumn);
            }
            // order doesn't really matter since we're storing by name
            levelPath[1] = indepColumn;
            m_indepLevels[i] = m_model.getSubProperties(levelPath);
            int numIndepLevels = m_indepLevels[i].size();            
            path[1] = indepColumn;
            // for each dependent level, we have this count times dep count
            for (int j = 0; j < m_probabilities.length; ++j)
            {
                m_probabilities[j][i] = new double[numIndepLevels];
                path[3] = (String)m_depLevels.get(j);
                for (int k = 0; k < numIndepLevels; ++k)
                {
                    path[2] = (String)m_indepLevels[i].get(k);
                    // getDouble is used so that non-integer counts are also accepted.
                    double count = m_model.getDouble(path, 0.0) + 1; // floats ok 
                    m_probabilities[j][i][k] = count;  // not quite prob yet;
                                                        // we'll divide by each dep level
                                                        // count afterward to turn into prob
                }
            }
        }
        
            // P(A | B) = Count(A and B) / Count(B)
        for (int icol = 0; icol < m_numIndepColumns; ++icol)
        {
                                        // count probabilities, one per independent
                                        // column level
            int numIndepLevels = m_probabilities[0][icol].length;
            for (int ilev = 0; ilev < numIndepLevels; ++ilev)
            {
                // Only used as the value given to a dependent level whose count is zero. It stays
                // 0.
                double total = 0;
                            
                for (int dlev = 0; dlev < m_probabilities.length; ++dlev)
                {
                    if (depLevelCounts[dlev] != 0)
                    {
                        // Turns the smoothed joint count into P(indep level | dep level) =
                        // (Count(A and B) + 1) / (Count(B) + 1). For example, a joint count of 1
                        // with a dep count of 3 gives 2/4 = 0.5. With non-negative model counts
                        // the divisor is at least 1.
                        m_probabilities[dlev][icol][ilev] /= depLevelCounts[dlev];
                        // we want prob but have count
                    }
                    else
                    {
                                        // dependent level without rows
                        m_probabilities[dlev][icol][ilev] = total; 
                    }
                }
            }
        }
    }
    
    /**
     * Switches execution to generating C code for the model.
     * @param outputDir The directory to receive the generated model code
     */
     
    public void setGenerateCCode(String outputDir)
    {
        m_outputDir = outputDir;
    }
    
    /**
     * Assumes execution within Java.
     * 
     */
    public void resetGenerateCCode ()
    {
    	m_outputDir = "";
    }
    

    
    public void setOutputSpecs(Vector outputSpecs)
    {
        m_outputSpecs = outputSpecs;
    }
    
    
    public void setUnknownLevelBehaviors(Hashtable unknownLevelBehaviors)
    {
        m_unknownLevelBehaviors = unknownLevelBehaviors;
    }
    
    
    
    public void execute(CNKProcJavaTransform proc)
    {
    	// An empty output directory selects in-Java prediction. Any other value generates C code
    	// instead and produces no predictions.
    	if (m_outputDir.length()==0) {
    		predictExecution(proc);
    	} else {
    		generateCExecution(m_outputDir);
    	}
    }
    
    
    private void predictExecution(CNKProcJavaTransform proc) {
    	
        // The mapper is built once, on the first execute, and reused on later calls. The
        // unknown-level behaviors must therefore be set before the first execute.
        if (m_categoricalLevelMapper == null)
        {
            m_categoricalLevelMapper = new CategoricalLevelMapper(proc.getInbuf());
            m_categoricalLevelMapper.setUnknownLevelBehaviors(m_unknownLevelBehaviors);
            m_categoricalLevelMapper.clearUnknownLevelError();
            for (int col = 0; col < m_numIndepColumns; ++col)
            {
                if (m_indepColumnNums[col] >= 0)
                {
                                        // pass a copy of the model levels
                    Vector levelNames = new Vector(m_indepLevels[col]);
                    m_categoricalLevelMapper.setModelLevels
                        (m_indepColumnNums[col], levelNames);
                }
            }    
        }
                                        
                                        // we'll convert our array into input doubles
        double[][] inbuf = new double[m_numIndepColumns][];
        for (int i = 0; i < m_numIndepColumns; ++i)
        {                               // assume only one input chunk
            // Only the first input chunk is read. Rows in other chunks are not predicted.
            inbuf[i] = proc.getChunkInputColumnData(0, m_indepColumnNums[i]);
        }
    
                                        // For a single row, each dependent level
                                        // prior is multiplied by the conditional
                                        // probabilities of the row's independent
                                        // levels.  The output will be an array
                                        // of dependent level probabilities.
        int numDepLevels = m_probabilities.length;
        double[] predictions = new double[numDepLevels];
        int numRows = proc.getChunkInputRows(0); // assumes one chunk
                                        // we'll have prediction for each row of all independent
                                        // columns, so accumulate result
        double[][] outputLevelProbabilities = new double[numDepLevels][];
        for (int i = 0; i < numDepLevels; ++i)
        {
            outputLevelProbabilities[i] = new double[numRows];
                                        // for cur. row
            predictions[i] = m_depProbabilities[i]; // initial level prob.
        }
            
        double total = 0;        // for normalization
                                 
        for (int curRow = 0; curRow < numRows; ++curRow)
        {
                                        // We cut these outer indexes out incrementally
                                        // using the chain rule
            boolean readNA = false;

            for (int i = 0; i < m_numIndepColumns; ++i)
            {
                double indepLevel = inbuf[i][curRow];

                                        // map to model level
                double mappedDatalevel = m_categoricalLevelMapper.mapBufLevelToModelLevel(m_indepColumnNums[i], indepLevel);
                // NA means the value has no model level, or is missing. The mapper may also have
                // raised an unknown-level error, which is checked after the columns.
                if (CNKObj.isDoubleNA(mappedDatalevel))
                {                       // can't update - set to NA
                	readNA = true;
                } else {            
	                // total is recomputed after every non-NA column over the running products, so
	                // after the last one it is the sum of the complete products for this row.
	                total = 0;              // zero it to total conditional probabilities for
	                                        // each of numDepLevels
	                for (int j = 0; j < numDepLevels; ++j)
	                {
	                    // The mapped level is an index into the model levels of column i. It must
	                    // be below m_indepLevels[i].size().
	                    predictions[j] *= m_probabilities[j][i][(int)mappedDatalevel];
	                    total += predictions[j];
	                }
                }
            }
            
                                        // if error flag is set then abort
            if (m_categoricalLevelMapper.hasUnknownLevelError())
            {
                String msg = "Categorical column "
                             + m_categoricalLevelMapper.getUnknownLevelBadColumn()
                             + " contains unknown level: "
                             + m_categoricalLevelMapper.getUnknownLevelBadLevel();
                proc.setError(msg);
                return;
            }
        
            for (int j = 0; j < numDepLevels; ++j)
            {
                // Normalizes the products so the level probabilities of a row sum to 1. For
                // example, priors 0.25/0.75 times conditionals 0.2/0.1 give 0.05/0.075, a total of
                // 0.125, and outputs 0.4/0.6. Any NA input column makes every level NA for the
                // row, whatever total holds.
                if (readNA || total == 0) {  // 0 sums to NA
                	outputLevelProbabilities[j][curRow] = CNKObj.getDoubleNA();
                }
                else {
                	outputLevelProbabilities[j][curRow] = predictions[j] / total;
                }
                // Restores the priors so the next row starts its product afresh. Without this,
                // products would carry over between rows.
                predictions[j] = m_depProbabilities[j]; // initial level prob.
            }
        }
        
                                        // handle output
        if (m_outputSpecs != null)
        {
            for (int i = 0; i < m_outputSpecs.size(); ++i)
            {
                PredictEngineNode.OutputSpec os = (PredictEngineNode.OutputSpec)
                    m_outputSpecs.get(i);
                if (os.m_role.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG))
                {
                    if (os.m_inputColNum >= 0)
                    {
                        // Copies numRows values from input column os.m_inputColNum of chunk 0 to
                        // output column i.
                        proc.copyColumnData(0, i, 0, 0, os.m_inputColNum, 0,  numRows);
                    }                          
                }
                else if (os.m_role.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG))
                {
                    // Skipped when the dependent column is missing from the input, in which case
                    // the output column is left unfilled.
                    if (m_depColumnNum >= 0)
                    {
                        proc.copyColumnData(0, i, 0, 0, m_depColumnNum, 0,  numRows);
                    }                          
                }
                else if (os.m_role.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)
                         && os.m_glmTag.equals("copy"))
                {
                    if (os.m_inputColNum >= 0)
                    {
                        proc.copyColumnData(0, i, 0, 0, os.m_inputColNum, 0,  numRows);
                    }                          
                }
                else if (os.m_role.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)
                         && os.m_glmTag.equals("category"))
                {
                    String[] outputCategories = proc.getChunkOutputColumnStrings(0, i);
                                                // find level with max of each original row
                    for (int j = 0; j < numRows; ++j)
                    {
                        // -1 is a safe start because probabilities are never negative. Because of
                        // the strict >, ties go to the first dependent level.
                        double max = -1;    // no prob can be <0
                        int index = -1;
                        for (int k = 0; k < outputLevelProbabilities.length; ++k)
                        {
                            double levelProb = outputLevelProbabilities[k][j];
                            // One NA level probability makes the whole row NA. In practice all
                            // levels of a row are either NA or not NA together.
                            if (CNKObj.isDoubleNA(levelProb))
                            {           // NA => NA
                                max = -1;
                                index = -1;
                                break;
                            }
                            else if (levelProb > max)
                            {
                                max = levelProb;
                                index = k;
                            }
                        }
                        String rowCat = (index < 0) ? CNKObj.getStringNA()
                            : (String)m_depLevels.get(index);
                        outputCategories[j] = rowCat;
                    }
                    
                }
                else if (os.m_role.equals
                         (XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG)
                         && os.m_glmTag.equals("probability"))
                {
                    // Output probability columns are matched to dependent levels by name. A name
                    // that is not a model level is reported and aborts execution.
                    int index = m_depLevels.indexOf(os.m_varName);
                    if (index < 0)
                    {
                        String err = "Desired level (\""
                                     + os.m_varName
                                     + "\") could not be found in the data.";
                        m_engineNode.printError(err);
                        throw new RuntimeException(err);
                    }
                    double[] outputProbabilities = proc.getChunkOutputColumnDoubles(0, i);
                    System.arraycopy(outputLevelProbabilities[index], 0,
                                         outputProbabilities, 0, numRows);
                }
                else if (os.m_role.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)
                         && os.m_glmTag.equals("agreement"))
                {
                    double[] outputAgreement
                        = proc.getChunkOutputColumnDoubles(0, i);
                    String[] inputDepCategories 
                        = (m_depColumnNum < 0)
                            ? null
                            : proc.getChunkInputColumnStrings(0, m_depColumnNum);

                                                // find level with max of each original row
                    for (int j = 0; j < numRows; ++j)
                    {
                        double max = -1;    // no prob can be <0
                        int index = -1;
                        for (int k = 0; k < outputLevelProbabilities.length; ++k)
                        {
                            double levelProb = outputLevelProbabilities[k][j];
                            if (CNKObj.isDoubleNA(levelProb))
                            {           // NA => NA
                                max = -1;
                                index = -1;
                                break;
                            }
                            else if (levelProb > max)
                            {
                                max = levelProb;
                                index = k;
                            }
                        }
                        String rowCat = (index < 0) ? CNKObj.getStringNA()
                            : (String)m_depLevels.get(index);
                        // Agreement is 1 or 0 only when the dependent column exists and both the
                        // predicted and the actual category are present. Otherwise it is NA.
                        if (inputDepCategories != null
                            && !CNKObj.isStringNA(rowCat)
                            && !CNKObj.isStringNA(inputDepCategories[j]))
                        {
                            if (rowCat.equals(inputDepCategories[j]))
                            {
                                outputAgreement[j] = 1;
                            }
                            else
                            {
                                outputAgreement[j] = 0;
                            }
                        }
                        else
                        {
                            outputAgreement[j] = CNKObj.getDoubleNA();
                        }
                    }
                    
                }
            }
        }
    }
    
    private void generateCExecution(String outputDir) {
    	
    	long nIndepCols = m_indepColumnNums.length;
    	
    	long nDepLevels = m_depLevels.size();
        
    	/* nIndepLevels[nIndepCols] */
    	long[] nIndepLevels = new long[(int)nIndepCols];
    	long maxIndepLevels = 0;
    	// The maximum level count sets the padded width of pMatrix.
    	for (int i=0; i<nIndepLevels.length; ++i) {
    		nIndepLevels[i] = m_indepLevels[i].size();
    		if (i==0) {
    			maxIndepLevels = nIndepLevels[i];
    		}
    		else {
    			if (maxIndepLevels < nIndepLevels[i]) {
    				maxIndepLevels = nIndepLevels[i];
    			}
    		}
    	}
    	
    	/* iProbs[nDepLevels] */
    	double[] iProbs = new double[(int)nDepLevels];
    	for (int i=0; i<nDepLevels; ++i) {
    		iProbs[i] = m_depProbabilities[i];
    	}
    	
    	/* pMatrix[nIndepCols][maxIndepLevels][nDepLevels], zero padded */
    	double[] pMatrix = new double[(int)(nIndepCols*nDepLevels*maxIndepLevels)];
    	int pos = 0;
    	for (int i=0; i<nIndepCols; ++i) {
    		for (int j=0; j<maxIndepLevels; ++j) {
    			for (int k=0; k<nDepLevels; ++k) {
    				if (j < nIndepLevels[i]) {
    					pMatrix[pos++] = m_probabilities[k][i][j];
    				}
    				else {
    					pMatrix[pos++] = 0;
    				}
    			}
    		}
    	}
    	/* dependent levels */
    	String[] depLevels = new String[m_depLevels.size()];
    	for (int i=0; i<depLevels.length; ++i) {
    		depLevels[i] = (String)m_depLevels.get(i);
    	}
    	/* independent columns */
    	// array of m_indepColumnNums: contains numbers of columns
    	int[] colNums = m_indepColumnNums;
    	String[] colNames = new String[colNums.length];
    	long[] numLevels = new long[colNames.length];
    	long maxLevels = 0;
    	long nColumns = colNames.length;
    	
    	for (int i=0; i<colNames.length; ++i) {
    		colNames[i] = m_metaData.ordinalToName(colNums[i]);
    		numLevels[i] = m_metaData.getCategoricalDataFieldLevels(colNames[i]).size();
    		if (i==0) {
    			maxLevels = numLevels[i];
    		}
    		else {
    			if (maxLevels<numLevels[i]) {
    					maxLevels=numLevels[i];
    			}
    		}
    	}
    	// Level names come from the metadata rather than the model, so their count per column can
    	// differ from nIndepLevels. The layout is column * maxLevels + level, and unused slots
    	// hold empty strings.
    	String[] levelNames = new String[(int)(colNames.length*maxLevels)];
    	int ln = 0;
    	for (int i=0; i<colNames.length; ++i) {
    		for (int j=0; j<maxLevels; ++j) {
    			if (j<numLevels[i]) {
    				levelNames[ln] = m_metaData.getCategoricalDataFieldLevel(colNums[i], j);
    			} else {
    				levelNames[ln] = "";
    			}
    			++ln;
    		}
    	}
    	String inputDir = MinerApp.getSprimeHome()+File.separator+"imcsrc";
    	System.out.println("naive bayes predictor input dir: "+inputDir);
    	
        
        	String cnkmisc_file = CNKObj.getLibraryFileName("cnkmisc");
            // The native library must be loaded before output_model is called, or the native call
            // fails to link.
            Runtime.getRuntime().load(cnkmisc_file);
            
        output_model(
    		outputDir,
    		inputDir,
    		nIndepCols,
    		nDepLevels,
    		nIndepLevels,
    		iProbs,
    		pMatrix,
    		depLevels,
    		nColumns,
    		maxLevels,
    		colNames,
    		numLevels,
    		levelNames
    	);
    }

    /**
     * @param outputDir location of model code    
     * @param inputDir directory which contains the source files for the apply dll
     * @param nIndepCols number of independent columns
     * @param nDepLevels number of dependent levels
     * @param nIndepLevels number of model levels of each independent column
     * @param iProbs prior probabilities of the dependent levels
     * @param pMatrix conditional probabilities, zero padded to the maximum level count
     * @param depLevels names of the dependent levels
     * @param nColumns number of independent columns in the metadata
     * @param maxLevels maximum number of metadata levels of a column
     * @param colNames names of the independent columns
     * @param numLevels number of metadata levels of each column
     * @param levelNames level names per column, padded with empty strings
     */
    private static native long output_model(
      String outputDir,
      String inputDir,
      long nIndepCols,
      long nDepLevels,
	  long[] nIndepLevels,
	  double[] iProbs,
      double[] pMatrix,
      String[] depLevels,
      long nColumns,
      long maxLevels,
      String[] colNames,
      long[] numLevels,
      String[] levelNames
     );
}
