package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.miner.expression.ExpressionEvaluator;

import java.util.Random;
import java.util.Vector;

/**
 * The engine node for the Split node (Split), which splits the input data into
 * two outputs, based on an expression.
 *
 * Attributes:
 * testExpression - String
 *
 */
public class SplitEngineNode extends EngineNode
    implements CNKProcJavaTransformExec {

    /**
     * Key for the split qualifier in the node properties. The dialog and engine share it, and
     * SplitNodeModel uses the literal "testExpression".
     */
    public static String TEST_EXPRESSION_ATTRIBUTE_TAG = "testExpression";

    public CNKProc procCreate() {
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        return proc;
    }

    public void procDelete(CNKProc proc) {
        cleanupEvaluator();
        super.procDelete(proc);
    }

    public void invalidateNodeState() {
        cleanupEvaluator();
    }

    /**
     * Drops the parsed evaluator so that the next procSetProperties builds a fresh one.
     */
    public void cleanupEvaluator() {
        if(m_expressionEvaluator!=null)
            m_expressionEvaluator.cleanup();
        m_expressionEvaluator = null;
}

    /**
     * Parses once per run and resets the NA count. m_maxNext stays 0 when parsing fails, so no
     * look-ahead is reserved.
     */
    public void procSetProperties(CNKProc proc) {
        m_random = getRandomGenerator();
        m_parseOK = parseExpression();
        m_expressionNACount = 0;
        m_maxNext = 0;
        if (m_parseOK) {
            m_expressionEvaluator.beginEval((CNKProcJavaTransform)proc, m_random);
            m_maxNext = m_expressionEvaluator.getMaxNext();
        }
    }

    public void procExtractResults(CNKProc proc) {
        if(m_expressionNACount>0){
            printlnWarning(getNodeName()+": "+m_expressionNACount+" input rows copied to second output because qualifier evaluated to NA");
        }
    }

    public void execute(CNKProcJavaTransform proc) {
        long inputPosition;
        int inputRowsAvailable = proc.getChunkInputRows(0);
        // With no rows waiting, the node finishes only when the input says this is its last chunk.
        // Otherwise it waits for more data.
        if(inputRowsAvailable < 1) {
            if (proc.getChunkInputLast(0)) {
                proc.setChunkDone(true);
            }
            return;
        }

        if(!m_parseOK) {
            proc.addError("error parsing expression\n" + m_parseErrorString);
            return;
        }
        // Determine how many input rows to process.
        // If we are on the last chunk, we do all the available rows;
        // otherwise we use a buffer in case the evaluator wants to
        // consume some of the input data after the chunk of interest.
        int inputRows = inputRowsAvailable;
        if(inputRows > 0){
            if(!proc.getChunkInputLast(0)) {
                // Look-ahead must leave at least one row to process. For example, with 1000 rows
                // available and m_maxNext 3, rows 0..996 are handled and the last 3 stay buffered
                // for the next chunk.
                if(m_maxNext >= inputRows) {
                  proc.addError("can't look ahead " + m_maxNext +
                                " rows with a block size of " + inputRows +
                                " rows");
                  return;
                }
                inputRows = inputRows - m_maxNext;
            }
        }


        inputPosition = proc.getChunkInputPosition(0);
        m_expressionEvaluator.beginChunk(inputPosition, inputRows);
        int numColumns = getInputMetaData(0).getNumColumns();
        int firstOutputRow=0,secondOutputRow=0;
        for (int row=0; row<inputRows; row++) {
            m_expressionEvaluator.setDataSourceRow(row);
            // Gets inputRowsAvailable as well as inputRows so the evaluator can read look-ahead
            // rows beyond the processed range.
            m_expressionEvaluator.updatePrevData(row,inputRows,inputRowsAvailable);
            ExpressionEvaluator.LogicalValue exprVal = m_expressionEvaluator.evalToLogical();
            if (ExpressionEvaluator.isLogicalTrue(exprVal)){
		proc.copyData(0,0,firstOutputRow++,0,0,row,1,numColumns);
	    } else {                        /* false or NA */
                proc.copyData(1,0,secondOutputRow++,0,0,row,1,numColumns);
                if(ExpressionEvaluator.isLogicalNA(exprVal)){
                    m_expressionNACount++;
                }
            }
        }
        proc.setChunkOutputReleaseRows(0,firstOutputRow);
        proc.setChunkOutputReleaseRows(1,secondOutputRow);
        m_expressionEvaluator.endChunk();
        //forward any errors encountered during expression evaluation
        if (m_expressionEvaluator.hasEvalErrors()) {
            Vector errVec = m_expressionEvaluator.getEvalErrors();
            for (int errNum=0; errNum<errVec.size();errNum++) {
                String errStr = (String)errVec.get(errNum);
                proc.addError("computing expression: " + errStr);
            }
        }
        // Release input buffers
        int numInputs = proc.getNumInbufs();
        for(int i=0; i < numInputs; i++) {
            // Releases only the processed rows, so the rows held back for look-ahead arrive again
            // at the start of the next chunk.
            proc.setChunkInputReleaseRows(i, inputRows);
        }

    }

    /** Determine if we need special data transform processing
     * because the expression needs summary data.
     */
    private boolean expressionNeedsDataSummary() {
        // Parses again on each call and replaces m_expressionEvaluator as a side effect.
        boolean parseOK = parseExpression();
        if(!parseOK) {
            return false;
        }
        return m_expressionEvaluator.needsDataSummary();
    }

    /** Parse expression defined in the properties.
     */
    private boolean parseExpression() {
        XTProps props = getNodeProperties();
        return parseExpression(props, getAllInputMetaData());
    }
    /** Parse expression defined in the properties, returning
     * whether it parsed okay; the errors are kept in m_parseErrorString.
     */
    private boolean parseExpression(XTProps props, XTMetaData[] inputMD) {
        // Cleared first, so a parse that throws leaves no evaluator from an earlier expression.
        m_expressionEvaluator = null;
        m_parseErrorString = "";
        
        String exprString = props.getValue(TEST_EXPRESSION_ATTRIBUTE_TAG, "");
        // Parameter references are replaced before parsing, so errors refer to the substituted
        // text.
        exprString = getNetworkManager().substituteParaeters(exprString);
        ExpressionEvaluator exprEval = new ExpressionEvaluator();

        //set known info needed
        exprEval.setExpressionString(exprString);
        exprEval.setExpressionType(3);
        exprEval.setDataSourceMetaData(inputMD);
        exprEval.setWorksheetPropertiesManager(getNetworkManager().getWorksheetPropertiesManager());

        //parse expression into eval tree
        boolean ok = exprEval.constructParseTree();
        if(ok) ok = exprEval.constructEvalTree();

        //all is well
        if(ok){
            m_parseErrorString = "";
            m_expressionEvaluator = exprEval;
        } else {
            m_parseErrorString = exprEval.getFormattedError();
            m_expressionEvaluator = null;
        }
        return ok;
    }

    /** Return error messages from parsing the expression.
     * Will return the empty string if no errors found.
     */
    public String getParseErrors(XTProps props) {
        boolean ok = false;
        try {
            ok = parseExpression(props, getAllInputMetaData());
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Returns empty on success. If parsing throws, ok stays false and the last stored error
        // string is returned, which may be empty.
        return ok ? "" : m_parseErrorString; 
    }

    // instance variables
    private ExpressionEvaluator m_expressionEvaluator;
    private boolean m_parseOK = false;
    private String m_parseErrorString;
    private Random m_random = null;
    private long m_expressionNACount;
    private int m_maxNext = 0;

    /** Calculate meta data for an output.
     * Both outputs have the same columns as the first input.
     * @param outputNum The number (0..num outbufs) of the output.
     * @return MetaData object describing the output.
     */
    public XTMetaData calculateOutputMetaData(int outputNum) {
        XTMetaData md = null;
        try {
            XTMetaData inMD = getInputMetaData(0);
            int numColumns = inMD.getNumColumns();
            md = new XTMetaData();
            for(int i=0; i < numColumns; i++) {
                String colName = inMD.ordinalToName(i);
                if (inMD.isCategoricalColumn(i)) {
                    md.appendCategoricalDataField(colName, new String[] { });
                } else if (inMD.isStringColumn(i)) {
                    md.appendStringDataField(colName, inMD.getStringDataFieldWidth(i));
                } else if (inMD.isDateTimeColumn(i)) {
                    md.appendDateTimeDataField(colName);
                } else if (inMD.isBlobColumn(i)) {
                    md.appendBlobDataField(colName,inMD.getBlobDataFieldClassName(i));
                } else {
                    md.appendContinousDataField(colName);
                }
                md.setDataFieldRole(colName, inMD.getColumnRole(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return md;
    }    
    public InputRequirements getInputRequirements(int inputNum) {
        // Expressions that need summary data ask for different input requirements; all others take
        // the minimum.
        if(expressionNeedsDataSummary()) {
            return new InputRequirements(false, false, false, true, true, false);
        } else {
            return InputRequirements.getMinRequirements();
        }
    }

}
