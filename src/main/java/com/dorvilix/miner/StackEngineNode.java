/*
 * Turns a wide table into a long one by stacking several input columns of one type into a single
 * value column, copying chosen columns beside each stacked block and optionally adding a group
 * column that names the source column of each row. procSetProperties resolves column ordinals and,
 * for categorical stacks, maps each source column's level codes to codes in one merged level list.
 * calculateOutputMetaData builds the matching output schema using the same first-column type rule
 * and level order. execute then runs chunk by chunk, reading the whole input once per stacked
 * column and rewinding to row 0 after each full pass, with m_currentColumn and m_percent carried
 * between calls.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Arrays;
import java.util.Vector;

public class StackEngineNode extends EngineNode implements CNKProcJavaTransformExec
{   
    public boolean hasCNKProc()
    {
        return true;
    }

    public boolean hasDataCacheProc()
    {
        return false;
    }

    /**
     * Registers this node as the processor's execute target, so each input chunk is handed to
     * execute below.
     */
    public CNKProc procCreate()
    {
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        return proc;
    }

    /**
     * Property keys; stackColumns and replicateColumns are read as lists of input column names,
     * the others as single values.
     */
    public static String STACK_COLUMN_ATTRIBUTE_TAG = "stackColumns";
    public static String REPLICATE_COLUMN_ATTRIBUTE_TAG = "replicateColumns";
    public static String KEEP_GROUP_ATTRIBUTE_TAG = "keepGroup";
    public static String GROUP_COLUMN_ATTRIBUTE_TAG = "groupColumn";
    public static String STACK_COLUMN_NAME_ATTRIBUTE_TAG = "stackColumnName";
    
    private int[] m_columnsToStack;
    private XTMetaData m_metaData;
    /**
     * Merged levels of all stacked categorical columns, in order of first appearance; a level's
     * index here is its code in the output value column.
     */
    private Vector m_valueColumnLevels;
    /**
     * Row i maps level codes of stacked column i to merged codes; for example levels {x,y} and
     * {y,z} merge to {x,y,z}, giving {0,1} and {1,2}.
     */
    private int[][] m_valueMapping;
    private Vector m_stackColumnLevels;
    private int[] m_replicatedColumns;
    /**
     * Output position of the group column, or -1 when no group column is written.
     */
    private int    m_groupColumnNum;
    private long m_totalRows;
    /**
     * Index into m_columnsToStack of the column being copied in the current pass over the input.
     */
    private int m_currentColumn;
    private boolean m_isCategoricalStack;
    private boolean m_isStringStack;
    private double m_percent;

    public void procSetProperties(CNKProc proc)
    {
        XTProps props = getNodeProperties();
        m_metaData = getInputMetaData(0);
        m_stackColumnLevels = props.getSubProperties(STACK_COLUMN_ATTRIBUTE_TAG);
        int numColumnsToStack = m_stackColumnLevels.size();

        m_columnsToStack = new int[numColumnsToStack];
        m_valueMapping = new int[numColumnsToStack][];
        m_valueColumnLevels = new Vector();

        // The first stacked column's type decides categorical or string handling for all of them;
        // later columns are only compared against it.
        String curType = "";
        for(int i = 0; i < numColumnsToStack; i++)
        {
            String stackColumn = (String)m_stackColumnLevels.get(i);
            m_columnsToStack[i] = m_metaData.nameToOrdinal(stackColumn);
            if(i == 0)
            {
                m_isCategoricalStack = m_metaData.isCategoricalColumn(stackColumn);
                m_isStringStack = m_metaData.isStringColumn(stackColumn);
                curType = m_metaData.getColumnType(stackColumn);
            }
            else
            {
                if(!curType.equals(m_metaData.getColumnType(stackColumn))) {
                    printlnError("Stacked columns must be of the same type.");
                }
            }
            // Level mappings are built only for categorical stacks, so for other types the rows of
            // m_valueMapping stay null.
            if(m_isCategoricalStack)
            {
                Vector levels = m_metaData.getCategoricalDataFieldLevels(stackColumn);
                int numLevels = levels.size();
                m_valueMapping[i] = new int[numLevels];
                for(int j = 0; j < numLevels; j++)
                {
                    String level = (String)levels.get(j);
                    // A level shared by several columns gets one merged code, so equal labels in
                    // different columns stack to the same value.
                    int levelIndex = m_valueColumnLevels.indexOf(level);
                    if(levelIndex == -1)
                    {
                        m_valueMapping[i][j] = m_valueColumnLevels.size();
                        m_valueColumnLevels.add(level);
                    }
                    else
                    {
                        m_valueMapping[i][j] = levelIndex;
                    }
                }
            }
        }
        Vector replicateColumns = props.getSubProperties(REPLICATE_COLUMN_ATTRIBUTE_TAG);
        m_replicatedColumns = new int[ replicateColumns.size() ];
        for(int i = 0; i < m_replicatedColumns.length; i++) {
            m_replicatedColumns[i] = m_metaData.nameToOrdinal(
                                 (String)replicateColumns.get(i) );
        }
        // Sorting ordinals makes replicated columns come out in input-table order, since output
        // column repl receives m_replicatedColumns[repl].
        Arrays.sort(m_replicatedColumns);
        // The value column sits at m_replicatedColumns.length, so the group column goes one past
        // it.
        if ( props.getBoolean(KEEP_GROUP_ATTRIBUTE_TAG, false) )
            m_groupColumnNum = m_replicatedColumns.length + 1;
        else
            m_groupColumnNum = -1;
        // The row count serves both to detect the end of a pass in execute and to scale progress.
        m_totalRows = m_metaData.getNumRows();
        m_currentColumn = 0;
        m_percent = 0.0d;
        // Paired with resetUpdateResponsibility, which execute calls after the last pass.
        setUpdateResponsibility(this);

    }
    
    /** 
     * Executes the JavaTransform
     */
    public void  execute(CNKProcJavaTransform proc)
    {
        // An empty chunk returns at once, without releasing rows or advancing the pass.
        int nRowBlock = proc.getChunkInputRows(0);
        if(nRowBlock < 1) {
            return;
        }
        for(int repl = 0; repl < m_replicatedColumns.length; repl++) {
            proc.copyColumnData(0, repl, 
                                0, 0, m_replicatedColumns[repl],
                                 0, nRowBlock);
        }
        double ibuf[] = null;
        double obuf[] = null;
        // Numeric buffers are fetched only for non-string stacks; string values are copied whole
        // by copyColumnData instead.
        if(! m_isStringStack) {
            ibuf = proc.getChunkInputColumnData(0, m_columnsToStack[m_currentColumn]);
            obuf = proc.getChunkOutputColumnData(0, m_replicatedColumns.length);
        }

        if(m_isStringStack)
        {
            proc.copyColumnData(0, m_replicatedColumns.length,
                                0, 0, m_columnsToStack[m_currentColumn],
                                 0, nRowBlock);
        }
        else
        {
            for(int row = 0; row < nRowBlock; row++) {
                if(m_isCategoricalStack) {
                    // NaN marks a missing categorical value and is passed through; other values
                    // are level codes, remapped so that in the example above code 1 (z) of the
                    // second column becomes 2.
                    if(Double.isNaN(ibuf[row])) {
                        obuf[row] = ibuf[row];
                    }
                    else {
                        obuf[row] = m_valueMapping[m_currentColumn][(int)ibuf[row]];
                    }
                }
                else {
                    // Continuous and date values are copied unchanged.
                    obuf[row] = ibuf[row];
                }
            }
        }
        // Every row of this chunk gets the index of the current stacked column, which matches its
        // level code in the group column built from the stack names.
        if ( m_groupColumnNum != -1 )
        {
            obuf = proc.getChunkOutputColumnData(0, m_groupColumnNum);
            for(int row = 0; row < nRowBlock; row++) {
                obuf[row] = m_currentColumn;
            }
        }
        // With 1000 rows, 3 stacked columns and 250-row chunks, each chunk adds 100*250/3000,
        // about 8.33, reaching 100 after 12 chunks.
        m_percent += 100. * nRowBlock / (m_totalRows * m_columnsToStack.length);
        updateProgressIndicator( (int)m_percent );

        // A chunk ending at the last input row finishes a pass: if columns remain, input is
        // rewound to row 0 without release so it is read again; after the last column the rows are
        // released.
        long start = proc.getChunkInputPosition(0);
        long end = start + nRowBlock;
        if(end == m_totalRows) {
            m_currentColumn++;
            if(m_currentColumn < m_columnsToStack.length) {
                proc.setChunkNextInputPosition(0,0L);
            }
            else {
                proc.setChunkInputReleaseRows(0, nRowBlock);
                resetUpdateResponsibility();
            }
        }
        else {
            // Mid-pass, releasing the rows lets the next chunk follow on.
            proc.setChunkInputReleaseRows(0, nRowBlock);
        }
    }
    
    /**
     * The output schema is the replicated columns, then the value column, then the optional group
     * column, matching the positions execute writes to.
     */
    public XTMetaData calculateOutputMetaData( int outputNum ) 
    {
        XTMetaData inputMD = getInputMetaData(0);
        XTProps props = getNodeProperties();

        // The first set of columns, unchanged
        Vector keepColumns = props.getSubProperties(
                REPLICATE_COLUMN_ATTRIBUTE_TAG);
        XTMetaData outputMD = inputMD.selectiveClone( keepColumns );

        // The second column, derived Value
        String valueColumn = props.getValue(STACK_COLUMN_NAME_ATTRIBUTE_TAG, "");
        if ( valueColumn.equals("") )
            valueColumn = props.getValue(STACK_COLUMN_ATTRIBUTE_TAG, "");
        if ( valueColumn.equals("") )
            valueColumn = "Group.Value";
        Vector stackColumnNames = props.getSubProperties(
               STACK_COLUMN_ATTRIBUTE_TAG );
        Vector newValueLevels = new Vector();
        // Type flags come from the first stacked column only; categorical levels are merged in the
        // same first-appearance order as procSetProperties so codes agree, and string width is the
        // largest, e.g. widths 8 and 12 give 12.
        boolean isCategorical=false, isString=false, isDate=false;
        int strWidth=0;
        for ( int i = 0; i < stackColumnNames.size(); i++ ) {
            String colName = (String)stackColumnNames.get(i);
            if ( i==0 ) 
            {
                isCategorical = inputMD.isCategoricalColumn( colName );
                isString = inputMD.isStringColumn( colName );
                isDate = inputMD.isDateTimeColumn( colName );
            }
            if ( isCategorical )
            {
                Vector levels = inputMD.getCategoricalDataFieldLevels(colName);
                for ( int j=0; j<levels.size(); j++ )
                {
                    String level = (String)levels.get(j);
                    if ( newValueLevels.indexOf(level) == -1 )
                        newValueLevels.add(level);
                }
            }
            else if ( isString )
            {
                int colWidth = inputMD.getStringDataFieldWidth( 
                        colName );
                if ( strWidth < colWidth )
                    strWidth = colWidth;
            }
        }
        // Categorical takes precedence over string, then date, with continuous as the default.
        if ( isCategorical )
            outputMD.appendCategoricalDataField(
                    valueColumn, newValueLevels );
        else if ( isString )
            outputMD.appendStringDataField(valueColumn, strWidth);
        else if ( isDate )
            outputMD.appendDateTimeDataField(valueColumn);
        else
            outputMD.appendContinousDataField(valueColumn );

        // The group column's levels are the stacked column names in stack order, so code i names
        // column i.
        if ( props.getBoolean(KEEP_GROUP_ATTRIBUTE_TAG, false) )
        {
            String groupColumn = props.getValue(
                    GROUP_COLUMN_ATTRIBUTE_TAG, 
                    "Group.Column" );
            outputMD.appendCategoricalDataField(
                groupColumn,  stackColumnNames );
        }
        return outputMD;
    }
}
