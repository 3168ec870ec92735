package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.miner.expression.ExpressionEvaluator;

import java.util.Random;
import java.util.Vector;

/**
 * Engine side of filter rows: evaluates the qualifier for each input row and copies the rows that
 * match to the single output, keeping their order.
 */
public class FilterRowsEngineNode extends EngineNode
    implements CNKProcJavaTransformExec
{
    public static final String INCLUDE_ROWS_ATTRIBUTE_TAG = "includeRows";
    public static final String TEST_EXPRESSION_ATTRIBUTE_TAG = "testExpression";
    
    @Override
    public CNKProc procCreate() 
    {
        // Clears the copy buffer so that a new run does not reuse rows left from an earlier one.
        m_copyRows = null;
        
        // JAVA EXECUTION
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        return proc;
    }

    @Override
    public void procDelete(CNKProc proc) 
    {
        m_copyRows = null;
        
        cleanupEvaluator();
        super.procDelete(proc);
    }

    @Override
    public void invalidateNodeState()
    {
        cleanupEvaluator();
    }

    /**
     * Remove references held by the evaluator.
     */
    public void cleanupEvaluator()
    {
        if (m_expressionEvaluator != null) {
            m_expressionEvaluator.cleanup();
        }
        m_expressionEvaluator = null;
    }
    
    
    // JAVA EXECUTION
    @Override
    public void procSetProperties(CNKProc proc) 
    {
        m_random = getRandomGenerator();
        
        // Get the node's properties.
        XTProps props = getNodeProperties();

        // parse the expression to build the evaluator
        m_parseOK = parseExpression();
        // Reset once per run; procExtractResults reports the total over all chunks.
        m_expressionNACount = 0;

        m_includeRows = props.getBoolean(INCLUDE_ROWS_ATTRIBUTE_TAG, true);

        m_maxNext = 0;

        if (m_parseOK) {
            // The evaluator only exists after a successful parse; when parsing fails, execute
            // reports the error on the first chunk that has data.
            m_expressionEvaluator.beginEval((CNKProcJavaTransform)proc, m_random);
            m_maxNext = m_expressionEvaluator.getMaxNext();
        }
    }
    
    @Override
    public void procExtractResults(CNKProc proc)
    {
        // If executed and the expression evaluated to NA we need to report that to the user.
        if (m_expressionNACount > 0) {
            printlnWarning(getNodeName() + ": " + m_expressionNACount + " input rows excluded because qualifier evaluated to NA");
        }
    }

    // JAVA EXECUTION
    public void execute(CNKProcJavaTransform proc) 
    {
        int inputRowsAvailable = proc.getChunkInputRows(0);

        // An empty chunk is allowed; only the last one ends processing, otherwise the transform
        // waits for more input.
        if (inputRowsAvailable < 1) {
            // If there are no rows available, this has to be the last chunk of data
            if (proc.getChunkInputLast(0)) {
                proc.setChunkDone(true);
            }
            return;
        }

        if (!m_parseOK) {
            proc.addError("error parsing expression\n" + m_parseErrorString);
            return;
        }

        int inputRows = inputRowsAvailable;

        // Expressions that look ahead need m_maxNext following rows, so the last m_maxNext rows of
        // a chunk that is not the last are held back for the next chunk. For example, 1000 rows
        // with maxNext 2 evaluate 998 rows. The last chunk has nothing after it, so all its rows
        // are evaluated.
        if (inputRows > 0 && (!proc.getChunkInputLast(0))) {
            if (m_maxNext >= inputRows) {
                proc.addError("can't look ahead " + m_maxNext + " rows with a block size of " + inputRows + " rows");
                return;
            }
            inputRows = inputRows - m_maxNext;
        }

        long inputPosition = proc.getChunkInputPosition(0);
        m_expressionEvaluator.beginChunk(inputPosition, inputRows);
        
        int numColumns = getInputMetaData(0).getNumColumns();
        int firstOutputRow = 0;
        
        boolean newCopy = true;

        // Evaluate the expression for every row of input data,
        // and, for those rows that pass, copy the input row to the next
        // available output row.
        for (int row = 0; row < inputRows; row++) 
        {
            m_expressionEvaluator.setDataSourceRow(row);
            // Gives the evaluator both the evaluated count and the available count so that
            // look-ahead can read the held-back rows.
            m_expressionEvaluator.updatePrevData(row, inputRows, inputRowsAvailable);

            ExpressionEvaluator.LogicalValue exprVal =
                m_expressionEvaluator.evalToLogical();

            // NA rows are dropped whether the node selects or excludes, so excluding is not the
            // complement of selecting.
            if (ExpressionEvaluator.isLogicalNA(exprVal)) {
                // rows where the expression evaluates to NA are always
                // excluded from the results. 
                m_expressionNACount ++;
                continue;
            }
            
            // Select mode keeps rows that are true. Exclude mode keeps rows that are false.
            boolean copyRow = (m_includeRows && ExpressionEvaluator.isLogicalTrue(exprVal)) ||
                              (!m_includeRows && ExpressionEvaluator.isLogicalFalse(exprVal));

            if (copyRow) 
            {
                if (!newCopy) 
                {
                    // If we don't need the delayed copy,
                    // copy rows immediately, one at a time.
                    proc.copyData(
                                  0, // outbuf
                                  0,
                                  firstOutputRow++, 
                                  0, // inbuf
                                  0,
                                  row, 
                                  1, // numRows
                                  numColumns);
                }
                else 
                {
                    // save up rows before copying to allow sequential evaluation.
                    if (m_copyRows == null) {
                        // The first allocation has one slot per evaluated row, which is the most
                        // that can match, so the growth branch only runs if a later chunk is
                        // larger. Then, for example, 1000 grows to 2100.
                        m_copyRows = new int[inputRows];
                    } 
                    else if (m_copyRows.length <= firstOutputRow) {
                        int[] newCopyRows = new int[100 + m_copyRows.length * 2];
                        System.arraycopy(m_copyRows, 0, newCopyRows, 0, m_copyRows.length);
                        m_copyRows = newCopyRows;
                    }
                    m_copyRows[firstOutputRow++] = row;
                }
            }
        }

        // Copy the output rows if necessary.
        if (newCopy && firstOutputRow > 0) 
        {
            // A single indexed copy writes the matching rows to output rows 0 through
            // firstOutputRow-1, in input order.
            proc.copyData(
                          0, // outbuf
                          0,
                          0,
                          0, // inbuf
                          0,
                          m_copyRows, firstOutputRow, numColumns);
        }

        // Set the output release. 
        proc.setChunkOutputReleaseRows(0, firstOutputRow);
        m_expressionEvaluator.endChunk();

        if (m_expressionEvaluator.hasEvalErrors()) 
        {
            Vector errVec = m_expressionEvaluator.getEvalErrors();
            for (int errNum = 0; errNum < errVec.size(); errNum++) {
                String errStr = (String)errVec.get(errNum);
                proc.addError("computing expression: " + errStr);
            }
        }

        // All the input rows have been read, even if the output rows are held.
        int numInputs = proc.getNumInbufs();
        for (int i = 0; i < numInputs; i++) {
            // Only evaluated rows are released, so the held-back look-ahead rows appear again at
            // the start of the next chunk.
            proc.setChunkInputReleaseRows(i, inputRows);
        }
    }

    /**
     * Parses the expression again, which replaces m_expressionEvaluator as a side effect.
     */
    private boolean expressionNeedsDataSummary()
    {
        boolean parseOK = parseExpression();

        if (!parseOK) {
            // if it didn't parse just assume we don't need the summary;
            // the parse error is reported during execution.
            return false;
        }

        // check if we need the summary statistics
        return m_expressionEvaluator.needsDataSummary();
    }

    private boolean parseExpression()
    {
        XTProps props = getNodeProperties();
        return parseExpression(props, getAllInputMetaData());
    }

    private boolean parseExpression(XTProps props, XTMetaData[] inputMD)
    {
        // Get the expression string.
        m_expressionEvaluator = null;
        m_parseErrorString = "";

        String exprString = props.getValue(TEST_EXPRESSION_ATTRIBUTE_TAG, "");
        // Parameters are substituted before parsing, so the parse errors refer to the text after
        // substitution.
        exprString = getNetworkManager().substituteParaeters(exprString);

        ExpressionEvaluator exprEval = new ExpressionEvaluator();
        
        exprEval.setExpressionString(exprString);
        exprEval.setExpressionType(3);
        exprEval.setDataSourceMetaData(inputMD);
        exprEval.setWorksheetPropertiesManager(getNetworkManager().getWorksheetPropertiesManager());

        boolean ok;
        ok = exprEval.constructParseTree();
        if (ok) {
            ok = exprEval.constructEvalTree();
        }

        if (ok) {
            m_parseErrorString = "";
            m_expressionEvaluator = exprEval;
        }
        else {
            m_parseErrorString = exprEval.getFormattedError();
            m_expressionEvaluator = null;
        }
        return ok;
    }


    public String getParseErrors(XTProps props)
    {
        boolean ok = false;

        try {
            ok = parseExpression(props, getAllInputMetaData());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns an empty string on success; an exception gives the message of the last completed
        // parse, which is empty if the parse cleared it before failing.
        return ok ? "" : m_parseErrorString;
    }

    // JAVA EXECUTION
    private ExpressionEvaluator m_expressionEvaluator;
    private String m_parseErrorString;
    private boolean m_parseOK = false;
    private Random m_random = null;
    private long m_expressionNACount;
    private boolean m_includeRows;
    private int[] m_copyRows = null;
    
    private int m_maxNext = 0;

    @Override
    public XTMetaData calculateOutputMetaData(int outputNum)
    {
        // Stays null if the input metadata cannot be read. Output columns copy the input's names,
        // types and roles, because rows pass through unchanged. Categorical levels start empty.
        XTMetaData md = null;

        try {
            // create a new metadata with the input columns' types and roles
            XTMetaData inMD = getInputMetaData(0);
            int numColumns = inMD.getNumColumns();

            md = new XTMetaData();
            for (int i = 0; i < numColumns; i++) 
            {
                String colName = inMD.ordinalToName(i);

                if (inMD.isCategoricalColumn(i)) 
                {
                    md.appendCategoricalDataField(colName, new String[0]);
                } 
                else if (inMD.isStringColumn(i)) 
                {
                    md.appendStringDataField(colName, inMD.getStringDataFieldWidth(i));
                } 
                else if (inMD.isDateTimeColumn(i)) 
                {
                    md.appendDateTimeDataField(colName);
                } 
                else if (inMD.isBlobColumn(i)) 
                {
                    md.appendBlobDataField(colName, inMD.getBlobDataFieldClassName(i));
                }
                else 
                {
                    md.appendContinousDataField(colName);
                }

                md.setDataFieldRole(colName, inMD.getColumnRole(i));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return md;
    }


    /**
     * Need different input requirements depending on whether we 
     * used data summary statistics in the qualifier.
     */
    @Override
    public InputRequirements getInputRequirements(int inputNum)
    {
        // When the qualifier uses data summary statistics, the input must be requested with
        // summaries; otherwise the minimum requirements are enough.
        if (expressionNeedsDataSummary()) {
            return new InputRequirements(false,
                                         false,
                                         false,
                                         true,
                                         true,
                                         false);
        }
        else {
            return InputRequirements.getMinRequirements();
        }
    }
}
