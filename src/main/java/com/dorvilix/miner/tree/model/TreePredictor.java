package com.dorvilix.miner.tree.model;

import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.PredictEngineNode;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

/**
 * Scores rows against a TreeCollection. In normal mode execute() writes averaged per-level
 * probabilities (classification) or a fitted value (regression) into the output columns; when an
 * output directory is set it instead hands the flattened model arrays to native output_model().
 */
public class TreePredictor implements CNKProcJavaTransformExec
{
	// CNKProcJavaTransformExec methods: constructor sets tree model,
	// execute() generates the predictions.
	
	// Native method output_model(): passes arrays of the model's
	//		parameters to C code that writes out the model.
	
	
    // member vars used in apply model
	private TreeCollection treeCollection = null;
    /**
     * Index is the tree's column number, value is the data column index, or -1 when the data lacks
     * that column. Rebuilt by every call to verifyColumnsAgainstTree().
     */
    int[] columnMapping = null;
    private String[] dColumnNames = null;
    
    
    // member vars used during execution
    private Vector m_outputSpecs = null;
    private String[] m_columnNames = null;
    private int m_numRows = 0;
    private int m_numColumns = 0;
    private boolean m_isClassificationTree = true;
    private int m_numOutputs = 0;
    private int m_numTrees = 0;
	private double[][] m_outputValues = null;
	private double[][] m_predictionsAcrossTrees = null;
	private double[] m_singleRowValueSum = null;
	private double[][] m_inputData = null;
	private double[] m_dataRow = null;
	private String[] m_predictorLevels = null;

	private Hashtable m_unknownLevelBehaviors = null;
	private CategoricalLevelMapper m_categoricalLevelMapper = null;
	private String m_outputDir = "";

    public TreePredictor(TreeCollection treecol)
    {
        treeCollection = treecol;
    }

	public void setGenerateCCode(String outputDir)
	{
		m_outputDir = outputDir;
	}

	public void resetGenerateCCode()
	{
		m_outputDir = "";
	}

    /**
	 * Verifies that the columns in the tree (& thus required for prediction) exist in
	 * the data we want to predict on...
	 * Also - populates columnMapping[], which is the map of the cols in the data that
	 * correspond to the index of the tree, which will then be
	 * used later in the predict routines...
     * @return null OR if there IS a column missing, return its name (so i can print it out!)
     */
    private String verifyColumnsAgainstTree(TreeCollection treeCollection, String[] cols)
    {
        // Reallocated on every call, so any previous mapping is discarded.
        columnMapping = new int[treeCollection.getNumberColumns()];		// init with # of columns in tree
        String dataColumnName="", xmlColumnName="";
        String columnNotFound = null;
        boolean found = false;

        for(int i=0; i<treeCollection.getNumberColumns(); i++)
        {
            xmlColumnName = treeCollection.getColumnName(i); 

            for(int j=0; j < cols.length; j++)
            {	
                dataColumnName = cols[j];

                if(xmlColumnName.equals(dataColumnName))
                {	
                   found = true;
                   // Only the first data column with a matching name is used; a later duplicate
                   // name is never mapped.
                   columnMapping[i] = j; // has the matching index of the col in the data to the col in the tree
                   break;
                }
            }

            if(!found)
            {	
               // When several tree columns are missing, only the last one found is reported,
               // although every missing column is marked -1.
               columnNotFound = xmlColumnName;
               columnMapping[i] = -1; // column not present in the data
            }

            // Reset here because found is declared outside the outer loop; without it one match
            // would hide every later missing column.
            found = false;	
        }

        return columnNotFound;
    }
    

    private double[] evaluateNode(ClassificationRegressionTreeNode node, double[] data, int[] columnIndices, CategoricalLevelMapper categoricalLevelMapper)
    {
		// The iterative walk gives the same result as rEvaluateNode() without growing the call
		// stack on deep trees.
		return nrEvaluateNode(node, data, columnIndices, categoricalLevelMapper);
    }

	// recursive method...
    private double[] rEvaluateNode(ClassificationRegressionTreeNode node, double[] data, 
    	                          int[] columnIndices, CategoricalLevelMapper categoricalLevelMapper)
    {
    	// A bare root yields no prediction rather than its own probabilities, so single-node trees
    	// are skipped by the averaging in predictExecution().
    	if (node.isLeaf()) 
    		return null;

    	ClassificationRegressionTreeNode child = node.getChildWinner(data, columnIndices, categoricalLevelMapper);

    	// Well, the data or tree ain't good enough to find a winning branch...
    	if (child== null)
    		return null;
    	
    	if (child.isLeaf()) 
    	{
    		return child.getYvalProb();
    	}
    	else 
    	{
    		// if we reach here we know that there is a winning node and it is NOT a leaf, so call rEvaluateNode on it...
    		return rEvaluateNode(child, data, columnIndices, categoricalLevelMapper);
    	}
    	
    }

	// non-recursive method using while loops...
    private double[] nrEvaluateNode(ClassificationRegressionTreeNode node, double[] data, 
					              	int[] columnIndices, CategoricalLevelMapper categoricalLevelMapper)
    {
		if (node.isLeaf())
			return null;

		ClassificationRegressionTreeNode child;
		child = node.getChildWinner(data, columnIndices, categoricalLevelMapper);

		// Descends until a leaf is reached or no branch wins; a null winner anywhere makes the
		// whole tree give no prediction for the row.
		while (child != null && !child.isLeaf())
		{
			child = child.getChildWinner(data, columnIndices, categoricalLevelMapper);
		}

		if (child == null)
			return null;
		else
			return child.getYvalProb();    	
    }

	// --------------------------------------------------------------------------------
	// CNKProcJavaTransformExec methods
	// --------------------------------------------------------------------------------

	public void setOutputSpecs(Vector outputSpecs)
	{
		m_outputSpecs = outputSpecs;
	}

	/**
	 * Must be called before each run; otherwise a new input layout would reuse the column mapping
	 * and arrays sized for the previous one.
	 */
	public void initExecute()
	{
		// clearing m_columnNames makes predictExecution() re-initialize
		// on the first chunk it processes
		m_columnNames = null;
	}

	public void setUnknownLevelBehaviors(Hashtable unknownLevelBehaviors)
	{
		m_unknownLevelBehaviors = unknownLevelBehaviors;
	}

	public void execute(CNKProcJavaTransform proc)
	{
		// check if we want to generate C code  
		if(m_outputDir.length() == 0)
			predictExecution(proc);
		else
			generateCExecution(m_outputDir);
	}
	
	/*
	 * Initialize this TreePredictor w/ the info from the TreeCollection...
	 */
	private void initializePredictorFromCollection()
	{
		int treeDepVarIndex = treeCollection.getDependentVarIndex();
		m_isClassificationTree = ! treeCollection.isColumnContinuous(treeDepVarIndex);
		// Regression trees produce one output, the fitted value; classification trees produce one
		// probability per dependent level.
		m_numOutputs = m_isClassificationTree ? treeCollection.getNumberLevels(treeDepVarIndex) : 1;
		m_numTrees = treeCollection.getNumberTrees();
		// Sized from m_numRows, which must be set before this call. In export mode it is still 0
		// from construction, so these rows are empty.
		m_outputValues = new double[m_numOutputs][m_numRows];
		m_predictionsAcrossTrees = new double[m_numTrees][];
		m_singleRowValueSum = new double[m_numOutputs];
		m_dataRow = new double[m_numColumns];
		// Indexed by data column, not tree column; only entries reached through columnMapping are
		// ever filled.
		m_inputData = new double[m_numColumns][];

		// For regression trees the single entry stays null, so level lookups by name find no
		// match.
		m_predictorLevels = new String[m_numOutputs];
		if (m_isClassificationTree)
		{
			for (int i = 0; i < m_numOutputs; i++)
			{
				m_predictorLevels[i] = treeCollection.getLevelName(treeDepVarIndex, i);
			}
		}
	}
	
	
	private void predictExecution(CNKProcJavaTransform proc)
	{
		// if we haven't done any processing yet...
		if (m_columnNames == null)
		{
			// get the column names from CNK
			CNKBuf inbuf = proc.getInbuf();
			// Captured only on the first chunk, so output rows are sized from this value and every
			// chunk is assumed to hold no more rows.
			m_numRows = proc.getNumRows();
			m_numColumns = inbuf.getNumColumns();
			m_columnNames = inbuf.getColumnNames();

			// Verify that all of the tree's columns are in the data's columnNames;
			// only a missing dependent variable is tolerated.
			// columnMapping will be populated with the index of the col in the tree to col in
			// the data given as input...
			String missingcol = verifyColumnsAgainstTree(treeCollection, m_columnNames);

			// A missing dependent variable is allowed because scoring does not need it. Only the
			// last missing name is checked, so another missing predictor can be hidden when the
			// dependent variable is reported last.
			if(missingcol != null && !missingcol.equals(treeCollection.getDependentVar()))
			{
				String msg="Error: column " + missingcol + " exists in tree, not in data.";
				proc.setError(msg);
				return;
			}

			m_categoricalLevelMapper = new CategoricalLevelMapper(inbuf);
			m_categoricalLevelMapper.setUnknownLevelBehaviors(m_unknownLevelBehaviors);
			// Clears any error left by an earlier run, so the check after each tree reports only
			// errors from this run.
			m_categoricalLevelMapper.clearUnknownLevelError();

			// Now setup the category level for the categorical predictors...
			int treeNumColumns = treeCollection.getNumberColumns();

			for (int treeCol = 0; treeCol < treeNumColumns; treeCol++)
			{
				// separate treatment if the column is a catCol in the tree 
				if (columnMapping[treeCol] >= 0 && ! treeCollection.isColumnContinuous(treeCol))
				{
					int numLevels = treeCollection.getNumberLevels(treeCol);

					// copy the levels into a vector for easy access
					Vector levelNames = new Vector(numLevels);
					for (int level = 0; level < numLevels; level++)
					{
						levelNames.add(treeCollection.getLevelName(treeCol, level));
					}

					// Keyed by the data column index, which is also how the node walk looks up
					// values.
					m_categoricalLevelMapper.setModelLevels(columnMapping[treeCol], levelNames);
				}
			}

			initializePredictorFromCollection();
		}
		
		// extract data for just the columns used by the tree
		for (int i = 0; i < columnMapping.length; i++)
		{
			int dataColumn = columnMapping[i];
			if (dataColumn == -1)
				continue;
			// Only columns the tree uses are fetched; the rest stay null and are skipped when rows
			// are copied.
			m_inputData[dataColumn] = proc.getChunkInputColumnData(0, dataColumn);
		}
		
		// Becomes false after the first row and is not read elsewhere in this method.
		boolean printTreeErrors = proc.getChunkInputPosition(0) == 0;
		
		// for each row, get the predictions (averages across all trees)...
		int inputRows = proc.getChunkInputRows(0);
		for (int row = 0; row < inputRows; row++)
		{
			// copy the row's values from the extracted columns
			for (int col = 0; col < m_numColumns; col++)
			{
				if (m_inputData[col] == null)
					continue;		
				// Columns without data keep whatever value m_dataRow already held; these are
				// columns the tree does not read.
				m_dataRow[col] = m_inputData[col][row];
			}

			for (int i = 0; i < m_numOutputs; i++)
			{
				m_singleRowValueSum[i] = 0.0;		// clear all levels
			}

			// The average is taken over trees that reached a leaf, not over all trees. For
			// example, with 3 trees where one returns null and the others give 0.2 and 0.6, the
			// result is (0.2+0.6)/2 = 0.4.
			int goodTrees = 0;
			for (int tree = 0; tree < m_numTrees; tree++)
			{
				double[] singleRowPredictions = evaluateNode(treeCollection.getTree(tree).getRootNode(), 
	        												m_dataRow, columnMapping, m_categoricalLevelMapper);

				// The mapper records the error instead of throwing it, so it is checked after
				// every tree. The whole chunk stops with no further output.
				if (m_categoricalLevelMapper.hasUnknownLevelError())
				{
					// signal error on unseen levels for categorical columns as soon as they are encountered
					String msg = "Categorical column " + m_categoricalLevelMapper.getUnknownLevelBadColumn() +
	              		" contains unknown level: " + m_categoricalLevelMapper.getUnknownLevelBadLevel();
	            	proc.setError(msg);
	            	return;
				}

				// consider prediction only if one exists for a tree
				if (singleRowPredictions != null)
				{
					goodTrees++;
					for (int level = 0; level < m_numOutputs; level++)
					{
						m_singleRowValueSum[level] += singleRowPredictions[level];
					}
				}
			}
			
			// now fill in the values for this row of output
			for (int level = 0; level < m_numOutputs; level++)
			{
				// NaN marks rows where no tree produced a prediction; the category and agreement
				// outputs turn it into NA.
				m_outputValues[level][row] = (goodTrees > 0 ? (m_singleRowValueSum[level] / goodTrees) : Double.NaN);
			}
			
			printTreeErrors = false;
		}
		
		// clear references to the input vectors (gives GC some lift!)
		for (int i = 0; i < m_inputData.length; i++)
			m_inputData[i] = null;
		
		// Fill Output Columns
		for (int outputColNum = 0; outputColNum < m_outputSpecs.size(); outputColNum++)
		{
			// Output specs are visited in output-column order, and outputColNum is the position of
			// each result column.
			PredictEngineNode.OutputSpec spec = (PredictEngineNode.OutputSpec) (m_outputSpecs.get(outputColNum));
			String outputType = spec.m_glmTag;
			int inputColNum = spec.m_inputColNum;
			
			// Copies the input column straight through to this output.
			if (outputType.equals("copy"))
			{
				// uses efficient array copy fn
				proc.copyColumnData(0, outputColNum, 0, 0, inputColNum, 0, inputRows);
				continue;
			}
			else if (outputType.equals("category"))
			{
				String[] outFactorStrings = proc.getChunkOutputColumnStrings(0, outputColNum);
				
				for (int i = 0; i < inputRows; i++)
				{
					// get max
					double maxVal = 0.0;
					int maxLevel = 0;
					boolean badProbs = false;                
					
					for (int level = 0; level < m_numOutputs; level++)
					{
						double val = m_outputValues[level][i];
						if (Double.isNaN(val))	// if any entry is NaN
						{
							badProbs = true;
							break;
						}
						// Strictly greater, so on a tie the lowest level index wins.
						if (val > maxVal)
						{
							maxVal = val;
							maxLevel = level;
						}
					}
					
					// Set category in output file to one with highest probability
					if (badProbs || maxLevel < 0 || maxLevel >= m_predictorLevels.length)
					{
						outFactorStrings[i] =  CNKObj.getStringNA();       
					}
					else            
					{
						outFactorStrings[i] = m_predictorLevels[maxLevel];
					}
				}
				continue;
			}
			else
			{
				double[] outData = proc.getChunkOutputColumnData(0, outputColNum);
				
				if (outputType.equals("fitted.value"))
				{
					// Level 0 holds the regression fitted value, or the first level's probability
					// for a classification tree.
					double[] inData = m_outputValues[0];
					System.arraycopy(inData, 0, outData, 0, inputRows);
					continue;
				}
				else if (outputType.equals("probability"))
				{
					// find the index into p-array based on level name...
					String levelName = spec.m_varName;
            
					int probIndex = -1;
					for (int zz = 0; zz < m_predictorLevels.length; zz++)
					{
						if (levelName.equals(m_predictorLevels[zz]))
						{
							probIndex = zz;
							break;
						}
					}

					// An unmatched level name falls back to the first level's probabilities
					// instead of raising an error.
					if (probIndex < 0)  // if var has disappeared from tree
						probIndex = 0;
                
					double[] inData = m_outputValues[probIndex];
					System.arraycopy(inData, 0, outData, 0, inputRows);
					continue;
				}
				else if (outputType.equals("residual"))
				{
					double[] inData = proc.getChunkInputColumnData(0, inputColNum);
					for (int i = 0; i < inputRows; i++)
					{
						// Fitted value minus observed value; for example, a prediction of 5.0 and
						// an observed 3.5 give 1.5.
						outData[i] = m_outputValues[0][i] - inData[i];
					}
					continue;
				}
				else if (outputType.equals("agreement"))
				{
					// First, calculate predicted value
					// Copied code from "category" type
					for (int i = 0; i < inputRows; i++)
					{
						// get max
						double maxVal = 0.0;
						int maxLevel = 0;
						boolean badProbs = false;
						for (int level = 0; level < m_numOutputs; level++)
						{
							double val = m_outputValues[level][i];
							if (Double.isNaN(val))
							{
								badProbs = true;
								break;
							}
							if (val > maxVal)
							{
								maxVal = val;
								maxLevel = level;
							}
						}
						// Holds the winning level index temporarily; the loop below replaces it
						// with 1, 0 or NA.
						if (badProbs)
							outData[i] = Double.NaN;
						else
							outData[i] = maxLevel;
					}

					// Next, check if the predicted value is the same as the given value for the dependent variable
					// If it is, we have agreement
					// If it is not, we have disagreement
					// If the predicted value is NaN or the given value is NA, the result is NA
					double[] inData = proc.getChunkInputColumnData(0, inputColNum);
					String[] inputLevels = proc.getInbuf().getColumnLevelStrings(inputColNum);
					for (int i = 0; i < inputRows; i++)
					{
						// Check if given value is NA
						if (CNKObj.isDoubleNA(inData[i]))
						{
							outData[i] = CNKObj.getDoubleNA();
						}
						else
						{
							// The input column is coded as level indices, and its level labels are
							// matched to the model's level names as strings, so the two level
							// orders may differ.
							String inString = inputLevels[(int) inData[i]];

							// Check if predicted value is NaN
							if (Double.isNaN(outData[i]))
							{
								outData[i] = CNKObj.getDoubleNA();
							}
							else
							{
								String outString = m_predictorLevels[(int) outData[i]];

								// Check if predicted value = given value
								outData[i] = (outString.equals(inString) ? 1.0 : 0.0);
							}
						}
					}
					continue;
				}
			}
		}
	}

	private void generateCExecution(String outputDir)
	{
		// These stay 0 for regression trees, so probs is allocated empty and no probabilities are
		// copied.
		long nLevels=0, maxNodes=0, maxComps=0;
    	int depIdx = -1;

    	// initialize the predictor for c-execute data...
   		initializePredictorFromCollection();

		long nTrees = m_numTrees;
		
		if(m_isClassificationTree)
    	{
    		// Initialize dependent variable (column)...
    		String depVar = treeCollection.getDependentVar();
    		depIdx = treeCollection.getColumnIndex(depVar);
    		nLevels = treeCollection.getNumberLevels(depIdx);
    	}

    	// The native code takes long arguments, while Java array sizes and indices must be int,
    	// hence the casts.
    	long nNodes[] = new long[(int) nTrees];
    	
    	for(int i=0; i<nTrees; i++)
    	{
    		nNodes[i] = treeCollection.getTree(i).getNodeCount();
    		long numComp = -1;

    		Enumeration enumeration = treeCollection.getTree(i).getRootNode().breadthFirstEnumeration();
    		// find the largest number of split values in this tree
    		while(enumeration.hasMoreElements())
    		{
    			ClassificationRegressionTreeNode node = (ClassificationRegressionTreeNode)enumeration.nextElement();
    			
    			double cmps[] = node.getSplitVals();
    			long comp = cmps!=null ? cmps.length : 0;
    			
    			// Starts at -1, so a tree with no split values ends at 0.
    			if(numComp < comp)
    				numComp = comp;
    		}
    		
    		if(i==0)
    		{
    			maxNodes = nNodes[i];
    			maxComps = numComp;
    		}
    		else
    		{
    			if(maxNodes < nNodes[i])
    				maxNodes = nNodes[i];
    		}

    		if(maxComps < numComp)
				maxComps = numComp;
    	}    	
    	
   	    double nums[] = new double[(int)(nTrees * maxNodes)];
   	    double cols[] = new double[(int)(nTrees * maxNodes)];
   	    double ops[] = new double[(int)(nTrees * maxNodes)];
   	    // Each tree has a block of maxNodes slots, and each node has a block of maxComps split
   	    // values. For example, 2 trees, at most 5 nodes and at most 3 split values give 30
   	    // entries.
   	    double vals[] = new double[(int)(nTrees * maxNodes * maxComps)];
   	    double probs[] = new double[(int)(nTrees * maxNodes * nLevels)];
   	    double scores[] = new double[(int)(nTrees * maxNodes)];
   	    
    	for(int i=0; i<nTrees; i++)
	    {	    	
    		ClassificationRegressionTreeNode t = treeCollection.getTree(i).getRootNode();
    		
    		Enumeration enumeration = t.breadthFirstEnumeration();
    		
    		// Nodes are stored breadth-first from the start of their tree's block; slots after the
    		// last node keep their zero default.
    		int pos = (int)(i*maxNodes);
    		while(enumeration.hasMoreElements())
    		{
    			ClassificationRegressionTreeNode node = (ClassificationRegressionTreeNode)enumeration.nextElement();
    			
   	    		nums[pos] = (double)node.getPreOrderPosition();
    	    		
    			// for a leaf node, mean that there are no children, thus no winning attribute index (1-nAttTerms)
    			if(node.getChildCount()==0)
    			{
    				cols[pos] =  -1;
    				ops[pos] =  -1;
    			}
    			else
    			{
    				ClassificationRegressionTreeNode lChild = (ClassificationRegressionTreeNode)node.getChildAt(0);
    				// The split is stored on the first child; the child's 1-based column index
    				// becomes 0-based.
    				cols[pos] =  lChild.getSplitColIndex()-1; // we need to index from 0 in C
    				
    				ops[pos] = lChild.getRelationalOperator();
    				
    				// C uses slightly diff operator codes
    				
    				if (ops[pos]==1)
    					ops[pos] = 0; 	// ==		
    				else if (ops[pos] > 1 && ops[pos] < 7)
    					ops[pos] -=2;

    				// fill in the missing values w/ -1
    				for(int j=0, k=(int)(pos*maxComps); j<maxComps; j++, k++)
    	    			vals[k] = -1.0;
    				
    				double splVals[] = lChild.getSplitVals();
    				for(int j=0, k=(int)(pos*maxComps); splVals!=null && j<splVals.length; j++, k++)
    	    			vals[k] = splVals[j];
    			}
    			
    			// we must fill in the missing nodes' probabilities as well!
				double prOutput[] = node.getYvalProb();
				// Nodes without probabilities leave their slots at 0.
				for(int j=0, k=(int)(pos*nLevels); prOutput!=null && j<nLevels; j++, k++)
	    			probs[k] = prOutput[j];

				// For a regression node prOutput must not be null, because its first entry becomes
				// the score.
				if(!m_isClassificationTree) 
    				scores[pos] = prOutput[0];
    			else
    			{
    				// For a classification node the score is the index of the node's most likely
    				// level.
    				scores[pos] = treeCollection.getLevelIndex(depIdx, node.getYvalProbStr());
    			}
    			
    			pos++;
    		}
	    }

    	// get dependent levels, all assumed categorical cause they have to!
    	int numLevs = treeCollection.getNumberLevels( treeCollection.getDependentVarIndex());
    	
    	String depLevels[] = new String[numLevs];

    	for(int i=0; i<depLevels.length; i++)
    	{
    		depLevels[i] = treeCollection.getLevelName(treeCollection.getDependentVarIndex(), i);
    	}
    	
    	// find out the column names and levels of the independent variables
    	String colNames[] = treeCollection.getIndependentColNames();
    	
    	long numLevels[] = new long[colNames.length];
    	long maxLevels = 0;
    		
    	long nColumns = colNames.length;
    	
    	for(int i=0; i<colNames.length; i++)
    	{
    		// nth column name in the colNames in the data
    		// order is not preserved in the data from the tree...
    		int colIndex = treeCollection.getColumnIndex(colNames[i]);
    		// continuous levels = 0
    		if(treeCollection.isColumnContinuous(colIndex))
    			numLevels[i] = 0;
    		else
    			numLevels[i] = treeCollection.getNumberLevels(colIndex);
    		
    		if(i==0)
    			maxLevels = numLevels[i];
    		else
    			if(maxLevels < numLevels[i])
    				maxLevels = numLevels[i];	
    	}

    	// A rectangular table with maxLevels slots per column; continuous columns and shorter
    	// lists are padded with empty strings.
    	String levelNames[] = new String[(int)(colNames.length * maxLevels)];
    	int ln = 0;
    	
    	for(int i=0; i<colNames.length; i++)
    	{
    		int col = treeCollection.getColumnIndex(colNames[i]);
    		for(int j=0; j<maxLevels; j++)
    		{
    			if(j<numLevels[i])
    				levelNames[ln] = treeCollection.getLevelName(col, j);
    			else
    				levelNames[ln] = "";	    			
    			ln++;
    		}	    		
    	}
     
		String inputDir = MinerApp.getSprimeHome() + File.separator + "imcsrc";
		System.out.println("tree predictor input dir: " + inputDir);
    	
		String cnkmisc_file = CNKObj.getLibraryFileName("cnkmisc");

		// The native library must be loaded before output_model() is called, otherwise the native
		// method cannot be found.
		Runtime.getRuntime().load(cnkmisc_file);
		
    	output_model(outputDir, inputDir, nTrees, nLevels, maxComps, nNodes, nums, cols, ops, vals, probs, 
    			scores, depLevels, nColumns, maxLevels, colNames, numLevels, levelNames);
	}
	
	private static native long output_model(String outputDir, String inputDir, long nTrees, 
			long nLevels, long maxComps, long nNodes[], double nums[], 
			double cols[], double ops[], double vals[],
			double probs[], double scores[], 
			String depLevels[], 
			long nColumns, long maxLevels, String colNames[], long numLevels[], 
			String levelNames[]);	
	
	// some debugging...
	private static String shome = System.getProperty("sprime.home");
    private static String path = shome+"\\examples\\Trees"; 

    /**
     * Interactive test run: the user picks a comma-separated file, its rows are scored, and the
     * averaged predictions are printed.
     */
    public void runPredict() throws Exception
    {
    	double[][] angles = null;
    	String[] colsInData = null;
       	try
    	{
       		angles = readTestData();
       		colsInData = getColumnNames();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}    	
 
    	if(angles==null) return;
    	
    	// The rows are replaced by the arrays that doPredict() returns; only the row count matters
    	// here.
    	double[][] dpreds = new double[angles.length][treeCollection.getNumberLevels( treeCollection.getDependentVarIndex()) ];
    	
    	// verify that the cols in the data, as passed into columnNames have all of the necc indep vars 
    	verifyColumnsAgainstTree(treeCollection, colsInData);

    	verifyLevelsAgainstTree(treeCollection);

    	// m_categoricalLevelMapper is still null unless predictExecution() has already run on this
    	// instance.
    	dpreds = doPredict(angles, dpreds, columnMapping, m_categoricalLevelMapper);

    	// do some printing!
    	printArray(dpreds);
    }


	private void verifyLevelsAgainstTree(TreeCollection treeCollection) throws Exception
	{
	}


	public double [][] doPredict(double[][] angles, double[][] dpreds, int []columnIndices, CategoricalLevelMapper categoricalLevelMapper)
	{
		int numTrees = treeCollection.getNumberTrees();
		int numLevels = treeCollection.getNumberLevels( treeCollection.getDependentVarIndex());
		
    	// The inner arrays are replaced by evaluateNode()'s results; a tree that returns null
    	// makes the averaging below throw.
    	double[][] predictionsAcrossTrees = new double[numTrees][numLevels];
    	double []singleRowPredictions = new double[numLevels];
    	double []singleRowAveragedPredictions = null;
    	
    	// for each row, get the predictions (averages across all trees)...
    	for(int row=0; row<angles.length; row++)
    	{
    		for(int tree=0; tree<numTrees; tree++)
    		{
    			singleRowPredictions = evaluateNode(treeCollection.getTree(tree).getRootNode(), 
					        							angles[row], columnIndices, categoricalLevelMapper);

    			predictionsAcrossTrees[tree] = singleRowPredictions;
    		}
    		printArray(predictionsAcrossTrees);
    		singleRowAveragedPredictions = new double[numLevels];
    		double maxProb=0;
    		// now compute the averages across the trees
    		for(int level=0; level < numLevels; level++)
    		{
    			for(int tree=0; tree<numTrees; tree++)
    			{
    				maxProb += predictionsAcrossTrees[tree][level];
    			}
    			// Unlike predictExecution(), this divides by the total number of trees.
    			singleRowAveragedPredictions[level] = maxProb/numTrees;
    			
    			maxProb=0;
    		}
    		
    		dpreds[row] = singleRowAveragedPredictions;
    	
    	}
    	
    	return dpreds;

	}


	private double[][] readTestData()
	{
		double[][] angles = null;
    	FileReader fr = null;
       	BufferedReader br = null;
    	String line = "";
    	Frame f = new Frame();
    	f.setTitle("Open text file");

    	File file = null;
		JFileChooser fc = new JFileChooser(path);
		int fcresult = fc.showOpenDialog(f);
		f.dispose();
		
        if (fcresult == JFileChooser.CANCEL_OPTION) 
        {
        	System.out.println("file = null");
            return null;  	
        }
        file = fc.getSelectedFile();
        
    	
    	try
    	{
    		fr = new FileReader(file);
    	}
    	catch (FileNotFoundException e)
    	{
    		System.out.println("Can't find file.");
    	}
    	br = new BufferedReader(fr,4096);
    	
    	StringTokenizer st = null;
    	
    	String val="";
    	int rowcount = 0;
    	int datacount = 0;
    	
    	try
    	{
    		while ((line = br.readLine()) != null)
    		{
    			rowcount++;
    		}
    		
    		try
    		{
    			fr = new FileReader(file);
    		}
    		catch (FileNotFoundException e)
    		{
    			System.out.println("Can't find file.");
    		}
    		
    		br = new BufferedReader(fr,4096);
    		
    		// Holds at most 6 header names; a header with more fields overflows the array.
    		dColumnNames = new String[6];

    		// header line holds the quoted column names
    		if ((line = br.readLine()) != null)
    		{
    			st = new StringTokenizer(line, ",");
    			while (st.hasMoreTokens())
    			{
    				String s = st.nextToken();
    				// Strips the first and last character, which are taken to be the quotes around
    				// each name.
    				s = s.substring(1, s.length()-1);
    				dColumnNames[datacount] = s;
    				datacount++;
    			}
    		}

    		// The first pass counted the header as well, so one row is subtracted.
    		angles = new double[rowcount-1][datacount];
    		
    		rowcount = 0;
    		while ((line = br.readLine()) != null)
    		{
    			datacount = 0;
    	    	st = new StringTokenizer(line, ","); 			    			
    			while (st.hasMoreTokens())
    	    	{
    				val = (st.nextToken());
    	    		// Quoted labels from the fifth column are mapped to the level codes listed in
    	    		// getColumnLevelStrings(4); any other token must parse as a number.
    	    		if (val.equals("\"Small\"")) 			 val = "0.0";
    	    		else if (val.equals("\"Sporty\"")) 		val = "1.0";
    	    		else if (val.equals("\"Compact\"")) 		val = "2.0";
    	    		else if (val.equals("\"Medium\"")) 		val = "3.0";
    	    		else if (val.equals("\"Large\"")) 		val = "4.0";
    	    		else if (val.equals("\"Van\"")) 			val = "5.0";
    	    		    	
    	    		angles[rowcount][datacount] = Double.parseDouble(val);
    	    		
    	    		datacount++;
    	    	}
    			
    			rowcount++;
    		}
    	}
    	catch (IOException e)
    	{
    		System.out.println("Error reading file");
    	}
    
    	try
    	{
    		br.close();
    		fr.close();
    	}
    	catch (IOException e)
    	{
    		System.out.println("Error closing buffer");
    	}
    	
    	return angles;
	}

    private void printArray(double[][] angles)
    {                 
    	for (int i=0; i<angles.length; i++)
    	{
    		System.out.print(i+1 + " ");
    		// Assumes a rectangular array and uses the first row's length for every row.
    		for (int j=0; j<angles[0].length; j++)
    		{
    			System.out.print(angles[i][j] + " ");
    		}
    		System.out.println("");
    	}
    		
    }
    
    
     public static void main(String[] args)
     {
 	     MinerApp.init(false);
 	     TreeCollection treeColl = null;          
 	     TreePredictor treepredictor = null;

 	    Frame f = new Frame();
 	    f.setTitle("Open xml tree file");
 	    File file = null;
 	    JFileChooser fc = new JFileChooser(TreePredictor.path);
 	    int fcresult = fc.showOpenDialog(f);
 	    f.dispose();

 	    if (fcresult == JFileChooser.CANCEL_OPTION) 
 	    {
 	    	return;
 	    }
 	    file = fc.getSelectedFile();
 	    
 	    FileInputStream fstream = null;
 	    
 	    try
 	    {
 	    	fstream = new FileInputStream(file);
	    	treeColl = new TreeCollection(fstream);
	    	treepredictor = new TreePredictor(treeColl);
	    }
	    catch (IOException x)
	    {
	    	x.printStackTrace();
	    }
 	    catch (Exception x)
	    {
	    	x.printStackTrace();
	    }
	    finally
	    {
	    	try
	    	{
          		if(fstream != null)
          			fstream.close();
	    	}
	    	catch (Exception x)
	    	{
	    		x.printStackTrace();
	    	}
 	    }
 	    try
		{
	    	// treepredictor is null if loading the tree file failed, which makes this call throw.
	    	treepredictor.runPredict();	    	
		}
		catch(Exception x)
        {
		    x.printStackTrace();
		} 
   	}
     
     
	private String[] getColumnNames()
	{
		return dColumnNames;
	}

	private String[] getColumnLevelStrings(int col)
    {
    	if(col==4)
    	{	String[] array = {"Small", "Sporty", "Compact", "Medium", "Large", "Van"};
    		return array;
    	}
    	else
    		return new String[0];
    }

	public void setColumnNames(String[] val)
	{
		this.dColumnNames = val; 		
	}

}
