/*
 * Computes calculated columns for a data-mining node by evaluating one user expression per
 * configured column on every input row, either adding the results as new columns or overwriting
 * input columns of the same name. parseExpressions reads the node properties, builds one
 * ExpressionEvaluator per column, maps the type strings to codes 0/1/2, and orders evaluation so
 * that referenced calculated columns are computed first. calculateOutputMetaData uses the same
 * properties to lay out the output. procSetProperties must run before execute: it reparses,
 * records which input columns are copied or skipped, starts each evaluator and resolves output
 * ordinals. execute then processes one chunk at a time and holds back look-ahead rows for the next
 * chunk.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.miner.expression.ExpressionEvaluator;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class CreateColumnsEngineNode extends EngineNode implements CNKProcJavaTransformExec {
    /**
     * Property tags: each calculated column is a subtree under newColumns keyed by its name,
     * holding type, expression and an optional stringSize; stringSize is also read at the node
     * level as a fallback, and copyFirstInputColumns is a node-level boolean.
     */
    public static String NEW_COLUMNS_ATTRIBUTE_TAG = "newColumns";
    public static String NAME_ATTRIBUTE_TAG = "name";
    public static String TYPE_ATTRIBUTE_TAG = "type";
    public static String EXPRESSION_ATTRIBUTE_TAG = "expression";
    public static String STRING_SIZE_ATTRIBUTE_TAG = "stringSize";
    public static String COPY_FIRST_INPUT_COLUMNS_ATTRIBUTE_TAG = "copyFirstInputColumns";

    /**
     * The proc calls back into execute on this node; the column summary is logged once, when the
     * proc is created.
     */
    public CNKProc procCreate() throws Exception {
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        printColumnInfo();
        return proc;
    }

    protected void printColumnInfo() {
        XTProps props = getNodeProperties();
        XTMetaData inputMD = getInputMetaData(0);

        Vector newColumnNames = getCalcColumnNames(props);
        Vector modifiedColumns = getCalcModifiedColumnNames(props, inputMD);
        // Configured names that already exist in the first input count as modifications, so
        // removing them leaves only brand-new names; e.g. configured {a, b} with input {a, x} logs
        // "Creating new columns: b [...]" and "Modifying columns: a [...]".
        newColumnNames.removeAll(modifiedColumns);

        StringBuffer buf = new StringBuffer();

        if ( newColumnNames.size() > 0 ) {
            buf.setLength(0);
            buf.append("Creating new columns: ");
            for ( int i = 0; i < newColumnNames.size(); i++ ) {
                String colName = (String)newColumnNames.get(i);
                if ( i > 0 )
                    buf.append(", ");
                buf.append(colName+" [" + getCalcColumnType(props,colName)+"]");
            }
            printlnInformation(buf.toString());
        }            

        if ( modifiedColumns.size() > 0 ) {
            buf.setLength(0);
            buf.append("Modifying columns: ");
            for ( int i = 0; i < modifiedColumns.size(); i++ ) {
                String colName = (String)modifiedColumns.get(i);
                if ( i > 0 )
                    buf.append(", ");
                buf.append(colName+" [" + getCalcColumnType(props,colName)+"]");
            }
            printlnInformation(buf.toString());
        }            
        
    }

    public void procDelete( CNKProc proc ) {
        // Evaluator resources are released before the base class tears down the proc.
        cleanupEvaluators();
        super.procDelete(proc);
    }

    public void invalidateNodeState() {
        cleanupEvaluators();
    }

    /**
     * Skips null slots, then drops the whole array so no stale evaluator survives into the next
     * parse.
     */
    private void cleanupEvaluators() {
        if ( m_newColumnExpressionEvaluators != null ) {
            for ( int i = 0; i < m_newColumnExpressionEvaluators.length; i++ ) {
                if ( m_newColumnExpressionEvaluators[i] != null )
                    m_newColumnExpressionEvaluators[i].cleanup();
            }
        }
        m_newColumnExpressionEvaluators = null;
    }
                                      
    /**
     * m_parseOK holds the result of the parse in procSetProperties; execute reports an error
     * instead of computing when it is false.
     */
    private boolean m_parseOK = false;
    private int m_numCopyColumns = 0;
    private Random m_random = null;
    private int m_numModifiedColumns = 0;
    /**
     * Indexed by first-input ordinal and allocated only when at least one input column is replaced
     * by a calculated column.
     */
    private boolean[] m_isColumnModified = null;
    private boolean m_copyInput = true;
    
    /**
     * Parsing comes first so the evaluator arrays exist; the copy settings are computed even when
     * parsing fails, and execute then reports the stored parse error.
     */
    public void procSetProperties( CNKProc proc ) {
        XTProps props = getNodeProperties();
        XTMetaData outputMD = getOutputMetaData(0);
        
        m_random = getRandomGenerator();

        m_parseOK = parseExpressions();

        // determine which data columns we need to copy to the output

        m_copyInput = getCopyFirstInputColumns(props);
        if (m_copyInput ) {
            // get the list of modified columns
            XTMetaData inputMD = getInputMetaData(0);        
            m_numCopyColumns = inputMD.getNumColumns();
            Vector modifiedColumns = getCalcModifiedColumnNames(props, inputMD);
            m_numModifiedColumns = modifiedColumns.size();
            if ( m_numModifiedColumns > 0 ) {
                // true marks input columns that a calculated column overwrites; execute skips
                // copying them because the evaluator writes their values.
                m_isColumnModified = new boolean[ m_numCopyColumns ];
                for ( int i = 0; i < m_numCopyColumns; i++ ) {
                    m_isColumnModified[i] = modifiedColumns.contains(inputMD.ordinalToName(i));
                }
            }
        }
        
        if ( !m_parseOK )
            return;

        // m_maxNext becomes the largest look-ahead of all evaluators, e.g. evaluators reporting 0,
        // 2 and 1 give 2; execute holds that many rows back in each chunk.
        m_maxNext = 0;
        for ( int i = 0; i < m_newColumnExpressionEvaluators.length; i++ ) {
            m_newColumnExpressionEvaluators[i].beginEval((CNKProcJavaTransform)proc,m_random);
            m_maxNext = Math.max( m_maxNext, m_newColumnExpressionEvaluators[i].getMaxNext());
        }

        // get the output column numbers for all of the new columns
        m_newColumnOutputColumns = new int[m_newColumnNames.length];
        for ( int i = 0; i < m_newColumnNames.length; i++ ) {
            String colName = m_newColumnNames[i];
            // Output ordinals are looked up by name because a modified column keeps its input
            // position while a new one is appended after the input columns, so the i-th calculated
            // column has no fixed offset.
            int newColumnNum = outputMD.nameToOrdinal(colName);
            m_newColumnOutputColumns[i] = newColumnNum;
        }
    }

    /**
     * An empty chunk only finishes the node when it is the last input chunk; otherwise the call
     * returns and waits for more rows.
     */
    public void execute( CNKProcJavaTransform proc ) {
        int inputRowsAvailable = proc.getChunkInputRows(0);
        if ( inputRowsAvailable < 1 ) {
            if ( proc.getChunkInputLast(0) ) 
                proc.setChunkDone(true);
            return;
        }
        if ( !m_parseOK ) {
            proc.addError( "error parsing expressions\n" + m_parseErrorString);
            return;
        }

        // keep the rows needed for look-ahead until the next chunk
        int inputRows = inputRowsAvailable;
        // When more input will follow, the last m_maxNext rows are neither computed nor released
        // so look-ahead expressions can still read them; e.g. 1000 rows available with m_maxNext 3
        // computes 997 rows and keeps 3. The final chunk computes every row. A look-ahead at least
        // as large as the chunk would leave no row to compute, so it is reported as an error.
        if ( inputRows > 0 && !proc.getChunkInputLast(0) ) {
            if ( m_maxNext >= inputRows ) {
                proc.addError( "can't look ahead " + m_maxNext
                               + " rows with a block size of " + inputRows + " rows");
                return;
            }
            inputRows -= m_maxNext;
        }                
        
        if ( m_copyInput ) {
            if ( m_numModifiedColumns < 1 ) {
                // With nothing overwritten, the first m_numCopyColumns input columns are copied as
                // one block; otherwise each column is copied separately, skipping the overwritten
                // ones.
                proc.copyData( 0, 0, 0, 0, 0, 0, inputRows,m_numCopyColumns);
            } else {
                for ( int colNum = 0; colNum < m_numCopyColumns; colNum++ ) {
                    if ( !m_isColumnModified[colNum] )
                        proc.copyColumnData( 0, colNum, 0, 0, colNum, 0, inputRows );
                }
            }
        }
        int numNewColumns = m_newColumnExpressionEvaluators.length;

        // Absolute position of the chunk's first row, passed to each evaluator with the number of
        // rows to compute.
        long inputPosition = proc.getChunkInputPosition(0);
        int i;

        // column types: 0 = number, 1 = string, 2 = date/time
        for ( i = 0; i < numNewColumns; i++ ) {
            int outputCol = m_newColumnOutputColumns[i];
            switch ( m_newColumnTypes[i] ) {
            case 0:
                // Output arrays are fetched once per chunk by type code: double[] for numbers,
                // String[] for strings and long[] for date/time; the casts in the row loop depend
                // on this mapping.
                m_newColumnOutputVectors[i] = proc.getChunkOutputColumnDoubles(0,outputCol);
                break;
            case 1:
                m_newColumnOutputVectors[i] = proc.getChunkOutputColumnStrings(0,outputCol);
                break;
            case 2:
                m_newColumnOutputVectors[i] = proc.getChunkOutputColumnDateTimes(0,outputCol);
                break;
            default:
                break;
            }
            m_newColumnExpressionEvaluators[i].beginChunk(inputPosition,inputRows);
        }

        // Rows are the outer loop and columns follow m_newColumnExecutionOrder, so within one row
        // a referenced calculated column is written before any expression that reads it. Each
        // evaluator also receives both the computed row count and the available row count.
        for ( int row = 0; row < inputRows; row++ ) {
            for ( i = 0; i < numNewColumns; i++ ) {
                int exprNum = m_newColumnExecutionOrder[i];

                m_newColumnExpressionEvaluators[exprNum].setDataSourceRow(row);
                m_newColumnExpressionEvaluators[exprNum].updatePrevData(row,inputRows,inputRowsAvailable);

                switch ( m_newColumnTypes[exprNum] ) {
                case 0:
                    ((double[])m_newColumnOutputVectors[exprNum])[row]
                        = m_newColumnExpressionEvaluators[exprNum].evalToDouble();
                    break;
                case 1:
                    ((String[])m_newColumnOutputVectors[exprNum])[row]
                        = m_newColumnExpressionEvaluators[exprNum].evalToString();
                    break;
                case 2:
                    ((long[])m_newColumnOutputVectors[exprNum])[row]
                        = m_newColumnExpressionEvaluators[exprNum].evalToDateTime();
                    break;
                default:
                    break;
                }
            }
        }

        // Output array references are dropped after the chunk, and each evaluator's errors are
        // reported prefixed with its column name.
        for ( i = 0; i < numNewColumns; i++ ) {
            m_newColumnOutputVectors[i] = null;
            m_newColumnExpressionEvaluators[i].endChunk();
            if ( m_newColumnExpressionEvaluators[i].hasEvalErrors() ) {
                String colName = m_newColumnNames[i];
                Vector errVec = m_newColumnExpressionEvaluators[i].getEvalErrors();
                for ( int errNum = 0; errNum < errVec.size(); errNum++ ) {
                    String errStr = (String)errVec.get(errNum);
                    proc.addError("computing " + colName + ": " + errStr);
                }
            }
        }

        // Only the computed rows are released on every input buffer and on the output; held-back
        // look-ahead rows stay buffered for the next chunk.
        int numInputs = proc.getNumInbufs();
        for ( i = 0; i < numInputs; i++ )
            proc.setChunkInputReleaseRows(i,inputRows);
        proc.setChunkOutputReleaseRows(0,inputRows);
    }
    
    /**
     * Reparses the current properties first; a failed parse yields false.
     */
    private boolean anyExpressionNeedsDataSummary() {
        boolean parseOK = parseExpressions();
        if ( !parseOK )
            return false;
        
        int numNewColumns = m_newColumnExpressionEvaluators.length;
        for ( int i = 0; i < numNewColumns; i++ ) {
            if ( m_newColumnExpressionEvaluators[i].needsDataSummary() )
                return true;
        }
        return false;
    }

    private int m_maxNext = 0;
    
    //
    // methods and variables for calculating / parsing
    // the output column meta data
    //
    private boolean parseExpressions() {
        XTProps props = getNodeProperties();
        return parseExpressions( props, getAllInputMetaData() );
    }

    /**
     * Returns "" on success, otherwise the accumulated parse messages; an exception is printed and
     * leaves ok false, so the stored error string is returned.
     */
    public String getParseErrors( XTProps props ) {
        boolean ok = false;
        try {
            ok = parseExpressions( props, getAllInputMetaData() );
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
        return ok ? "" : m_parseErrorString;
    }

    protected boolean getCopyFirstInputColumns( XTProps props ) {
        // Copying defaults to true when the property is absent.
        boolean copyColumns = props.getBoolean(COPY_FIRST_INPUT_COLUMNS_ATTRIBUTE_TAG,true);
        return copyColumns;
    }
    
    protected Vector getCalcColumnNames( XTProps props ) {
        Vector newColumnNames = props.getSubProperties(NEW_COLUMNS_ATTRIBUTE_TAG);
        return newColumnNames;
    }

    /**
     * The result follows input column order, not configuration order; e.g. configured {z, a} with
     * input {a, b, z} gives [a, z].
     */
    protected Vector getCalcModifiedColumnNames( XTProps props, XTMetaData inputMD ) {
        // Returns columns names which exist in inputMD and
        // are also being re-calculated or modified as calculated columns
        Vector newColumnNames = getCalcColumnNames(props);
        Vector modifiedColumnNames = new Vector();
        int numOldColumns = inputMD.getNumColumns();
        for ( int colNum = 0; colNum < numOldColumns; colNum++ ) {
            if ( newColumnNames.contains(inputMD.ordinalToName(colNum)))
                modifiedColumnNames.add( inputMD.ordinalToName(colNum) );
        }
        return modifiedColumnNames;
    }
    
    /**
     * Index-aligned with getCalcColumnNames; a missing expression becomes "".
     */
    protected Vector getCalcExpressions( XTProps props ) {
        Vector newColumnNames = getCalcColumnNames(props);
        Vector newExpressions = new Vector();
        for ( int i = 0; i < newColumnNames.size(); i++ ) {
            String colName = (String)newColumnNames.get(i);
            String exprString 
                = props.getValue( new String[]{NEW_COLUMNS_ATTRIBUTE_TAG,
                                               colName, EXPRESSION_ATTRIBUTE_TAG},"");
            newExpressions.add( exprString );
        }
        return newExpressions;
    }

    protected String getCalcColumnType(XTProps props, String colName ) {
        String colType = props.getValue( new String[]{NEW_COLUMNS_ATTRIBUTE_TAG,
                                                    colName,
                                                    TYPE_ATTRIBUTE_TAG},"").trim();
        return colType;
    }

    /**
     * Width precedence: the column's own stringSize, then the node-level stringSize, then the
     * worksheet default widened to the parsed estimate plus one; only positive sizes count. E.g.
     * default 20 and estimate 31 give 32.
     */
    protected int getCalcColumnStringWidth(XTProps props, String colName ) {
        int stringWidth = props.getInt( new String[]{NEW_COLUMNS_ATTRIBUTE_TAG,
                                                    colName,
                                                    STRING_SIZE_ATTRIBUTE_TAG},-1);
        if ( stringWidth > 0 )
            return stringWidth;
        stringWidth = props.getInt( STRING_SIZE_ATTRIBUTE_TAG, -1 );
        if ( stringWidth > 0 )
            return stringWidth;

        // fall back to the default string size, widened to fit the
        // estimated maximum width of the parsed expression

        stringWidth = getWorksheetPropertiesManager().getDefaultStringSize();
        // The estimate is used only when the arrays from the last parse exist and have matching
        // lengths; otherwise the plain default applies.
        if ( m_newColumnNames == null || m_newColumnEstimateMaxStringWidth == null ||
             m_newColumnNames.length != m_newColumnEstimateMaxStringWidth.length )
            return stringWidth;
        
        for ( int i = 0; i < m_newColumnNames.length; i++ ) {
            if ( m_newColumnNames[i] == null || !m_newColumnNames[i].equals(colName))
                continue;
            int newVal = m_newColumnEstimateMaxStringWidth[i]+1;
            stringWidth = Math.max( stringWidth, newVal );
            return stringWidth;
        }
            
        return stringWidth;
    }
        
    
    /**
     * All m_newColumn arrays are indexed by configured column position; the type codes are 0
     * number, 1 string, 2 date/time.
     */
    private String[] m_newColumnNames;
    private int[] m_newColumnOutputColumns;
    private int[] m_newColumnTypes;
    private int[] m_newColumnEstimateMaxStringWidth;
    private Object[] m_newColumnOutputVectors;
    private ExpressionEvaluator[] m_newColumnExpressionEvaluators;
    private String m_parseErrorString;

    /**
     * Configured indices listed in the order the expressions must be evaluated.
     */
    private int[] m_newColumnExecutionOrder;
    
    /**
     * Rebuilds every per-column array on each call. The first pass assigns types and name maps for
     * all columns, so the evaluators built in the second pass can resolve any calculated column,
     * whatever its position.
     */
    private boolean parseExpressions( XTProps props, XTMetaData[] inputMD ) {
        Vector newColumnNames = getCalcColumnNames(props);
        Vector newExpressions = getCalcExpressions(props);

        int numColumns = newColumnNames.size();
        m_newColumnNames = new String[numColumns];
        m_newColumnTypes = new int[numColumns];
        m_newColumnEstimateMaxStringWidth = new int[numColumns];
        m_newColumnOutputVectors = new Object[numColumns];
        m_newColumnExpressionEvaluators = new ExpressionEvaluator[numColumns];

        m_parseErrorString = "";
        StringBuffer parseErrorBuf = new StringBuffer();

        Hashtable calcNameToType = new Hashtable();
        Hashtable calcNameToNum = new Hashtable();
        Hashtable calcNameToExpr = new Hashtable();
        boolean typesOK = true;
                
        for ( int i = 0; i < newColumnNames.size(); i++ ) {
            String colName = (String)newColumnNames.get(i);
            m_newColumnNames[i] = colName;
            String newColumnType = getCalcColumnType(props,colName);
            
            // 0 = number, 1 = string, 2 = date/time
            if ( newColumnType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) ||
                 newColumnType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) ) {
                m_newColumnTypes[i] = 1;
            } else if ( newColumnType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG)  ) {
                m_newColumnTypes[i] = 2;
            } else {
                // An unrecognized type is given the number code, but the error it records makes
                // the whole parse fail.
                m_newColumnTypes[i] = 0;
                if ( !newColumnType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) ) {
                    typesOK = false;
                    if ( parseErrorBuf.length() > 0 )
                        parseErrorBuf.append("\n");
                    parseErrorBuf.append( "column type of '" + newColumnType
                                          + "' not recognized for " + colName );
                }
            }
            calcNameToType.put(colName,new Integer(m_newColumnTypes[i]));
            calcNameToNum.put(colName, new Integer(i));
        }

        boolean allParseOK = typesOK;
        
        for ( int i = 0; i < newColumnNames.size(); i++ ) {
            boolean ok;
            String colName = m_newColumnNames[i];
            String exprString = (String)newExpressions.get(i);

            // Network parameters are substituted into the expression text before it is parsed.
            exprString = getNetworkManager().substituteParaeters(exprString);
                
            ExpressionEvaluator exprEval = new ExpressionEvaluator();
            m_newColumnExpressionEvaluators[i] = exprEval;
            exprEval.setExpressionString(exprString);
            exprEval.setExpressionType(m_newColumnTypes[i]);
            exprEval.setDataSourceMetaData(inputMD);
            // At this point evaluators receive a name-to-type map; once ordering succeeds they are
            // given a name-to-evaluator map instead.
            exprEval.setNewColumnHash(calcNameToType);
            exprEval.setWorksheetPropertiesManager(getNetworkManager().getWorksheetPropertiesManager());
            calcNameToExpr.put(colName,exprEval);
            // The evaluation tree is built only after the parse tree succeeds; either failure
            // appends the evaluator's formatted error under the column name.
            ok  = exprEval.constructParseTree();
            if ( !ok )
                allParseOK = false;
            else {
                ok = exprEval.constructEvalTree();
                if ( !ok )
                    allParseOK = false;
            }
            if ( !ok ) {
                if ( parseErrorBuf.length() > 0 )
                    parseErrorBuf.append("\n");
                parseErrorBuf.append( "error parsing expression to compute "
                                      + colName + "\n   " + exprEval.getFormattedError());
            }
        }

        // figure out the order in which expressions need to be executed
        if ( allParseOK ) {
            Vector orderVec = new Vector();
            Vector processedVector = new Vector();

            // Each column is scheduled depth first so that its references land in orderVec ahead
            // of it; orderVec keeps each index only once, and the first cycle found stops
            // scheduling.
            for ( int i = numColumns-1; i >= 0; i-- ) {
                String err = scheduleOutputColumn(i,orderVec,processedVector,calcNameToNum);
                if ( err != null ) {
                    parseErrorBuf.append(err);
                    allParseOK = false;
                    break;
                }                
            }
            
            if ( allParseOK ) {
                m_newColumnExecutionOrder = new int[numColumns];
                for ( int i = 0; i < numColumns && i < orderVec.size(); i++ ) {
                    int exprNum = ((Integer)orderVec.get(i)).intValue();
                    m_newColumnExecutionOrder[i] = exprNum;
                    m_newColumnExpressionEvaluators[i].setNewColumnHash(calcNameToExpr);
                }
            }
        }

        if ( allParseOK ) {
            for ( int i = 0; i < numColumns; i++ ) {
                int exprNum = m_newColumnExecutionOrder[i];
                // Estimates are stored by configured index, where getCalcColumnStringWidth reads
                // them.
                m_newColumnEstimateMaxStringWidth[exprNum]  =
                    m_newColumnExpressionEvaluators[exprNum].estimateMaxStringWidth();
            }
        }
        
        m_parseErrorString = parseErrorBuf.toString();
        return allParseOK;
    }
    
    /**
     * Depth-first ordering: processedVec holds every index started and orderVec every index
     * finished. An index that is started but not finished means a reference loop, e.g. a reads b
     * and b reads a: visit a, visit b, revisit a, which gives the error naming a. Each referenced
     * name is looked up among the calculated columns.
     */
    private String scheduleOutputColumn( int exprNum, Vector orderVec, Vector processedVec,
                                         Hashtable calcNameToNum ) {
        Integer exprNumKey = new Integer(exprNum);
        if ( orderVec.contains(exprNumKey) )
            return null;
        if ( processedVec.contains(exprNumKey) )
            return "Error: expression to compute " + m_newColumnNames[exprNum]
                + " references its own new value with getNew()";
        
        processedVec.add(exprNumKey);
        ExpressionEvaluator exprEval = m_newColumnExpressionEvaluators[exprNum];
        Vector refNames = exprEval.getReferencedNames();
        for ( int i = 0; i < refNames.size(); i++ ) {
            String refName = (String)refNames.get(i);
            int refNum = ((Integer)calcNameToNum.get(refName)).intValue();
            String err = scheduleOutputColumn(refNum,orderVec,processedVec,calcNameToNum);
            if ( err != null )
                return err;
        }
        orderVec.add(exprNumKey);
        return null;
    }

    
    /**
     * Reparses first so the string-width estimates match the current expressions before the
     * metadata is built.
     */
    public XTMetaData calculateOutputMetaData( int outputNum ) {
        XTProps props = getNodeProperties();
        XTMetaData md = getInputMetaData(0);
        parseExpressions();        
        return calculateOutputMetaData( props,  md );
    }
    
    /**
     * Three layouts: without copying, only the calculated columns in configuration order; when
     * copying with none overwritten, a clone of the input plus the new columns; otherwise the
     * input rebuilt column by column with overwritten columns replaced in place, then the new
     * columns appended. Exceptions are printed and whatever has been built is returned.
     */
    private XTMetaData calculateOutputMetaData( XTProps props, XTMetaData inputMD ) {
        XTMetaData md = null;
        boolean copyInput = getCopyFirstInputColumns(props);
        Vector newColumnNames = getCalcColumnNames(props);
        Vector modifiedColumns = copyInput ? getCalcModifiedColumnNames(props,inputMD) : null;
        
        try {
            if ( !copyInput )
                md = new XTMetaData();
            else if ( modifiedColumns.size() < 1 )
                md = (XTMetaData)inputMD.clone();
            else {
                md = new XTMetaData();
                // we first copy the input columns, replacing the modified ones,
                // then we will append any new columns not in the modifiedColumns list
                int numInputColumns = inputMD.getNumColumns();
                for ( int colNum = 0; colNum < numInputColumns; colNum++ ) {
                    String colName = inputMD.ordinalToName(colNum);
                    if ( modifiedColumns.contains(colName) ) 
                        addNewColumnInfo(md,colName,props);
                    else if ( inputMD.isContinuousColumn(colNum) )
                        md.appendContinousDataField(colName);
                    else if ( inputMD.isCategoricalColumn(colNum) )
                        md.appendCategoricalDataField(colName,new String[0]);
                    else if ( inputMD.isDateTimeColumn(colNum) )
                        md.appendDateTimeDataField(colName);
                    else if ( inputMD.isBlobColumn(colNum) )
                        md.appendBlobDataField(colName,inputMD.getBlobDataFieldClassName(colNum));
                    else if ( inputMD.isStringColumn(colNum) )
                        md.appendStringDataField(colName,inputMD.getStringDataFieldWidth(colNum));
                    // Roles are copied by ordinal, including for replaced columns; this matches
                    // because md is built in input order.
                    md.setDataFieldRole( colNum, inputMD.getColumnRole(colNum));
                }
            }

            for ( int newCol = 0; newCol < newColumnNames.size(); newCol++ ) {
                String newColName = (String)newColumnNames.get(newCol);
                // Names already placed at their input position are not appended again.
                if ( !copyInput || !modifiedColumns.contains(newColName ) )
                    addNewColumnInfo(md,newColName,props);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
            
        return md;
    }
    
    /**
     * An unrecognized type throws, and calculateOutputMetaData catches it.
     */
    private void addNewColumnInfo( XTMetaData md, String colName, XTProps props ) {
        String colType = getCalcColumnType(props,colName);
        if ( XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG.equals(colType) )
            md.appendCategoricalDataField(colName, new String[0]);
        else if ( XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG.equals(colType) )
            md.appendContinousDataField(colName);
        else if ( XTMetaData.STRING_TYPE_ATTRIBUTE_TAG.equals(colType) )
            md.appendStringDataField(colName,this.getCalcColumnStringWidth(props,colName));
        else if ( XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG.equals(colType) )
            md.appendDateTimeDataField(colName);
        else
            throw new RuntimeException ("Column type of '" + colType + "' not recognized.");
    }
    
    public InputRequirements getInputRequirements(int inputNum) {
        // Expressions that need a data summary make the node request different input requirements;
        // otherwise the minimum requirements apply.
        if ( anyExpressionNeedsDataSummary() )
            return new InputRequirements(false, false, false, true, true, false);
        return InputRequirements.getMinRequirements();
    }
}
