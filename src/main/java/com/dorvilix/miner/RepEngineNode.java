/*
 * Repeats the values of column 0 of the first input in one of two modes, chosen by the length.out
 * property that procSetProperties reads before any chunk. With a length set, executeLength cycles
 * the input rows until exactly that many output rows exist, restarting at input row 0 whenever the
 * end is reached. With the default -1, executeEach repeats each input row as many times as the
 * count in column 0 of the second input, using either one count per row or one shared count.
 * executeEach keeps a partly emitted row's progress in a field between calls.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

public class RepEngineNode extends EngineNode implements CNKProcJavaTransformExec {

    public RepEngineNode() {
    }

    /** Returns true if this node has a cnkproc function */
    public boolean hasCNKProc() {
        return true;
    }

    /** Returns true if this node has a datacacheproc function */
    public boolean hasDataCacheProc() {
        return false;
    }

    /**
     * The new transform proc is given this node as its exec object.
     */
    public CNKProc procCreate() {
        CNKProcJavaTransform proc = new CNKProcJavaTransform();
        proc.setExecObject(this);
        return proc;
    }

    private XTMetaData m_md = null;
    /**
     * Read from length.out; -1, the default when the property is absent, selects the each mode.
     */
    private long m_lengthOut = -1; // -1 indicates each parameter is given
    private long m_inputRowCount =  -1;
    private long m_outputRowCount = -1;
    /**
     * Row count of the second input. More than one row means one repeat count per input row;
     * otherwise the single count applies to all rows.
     */
    private long m_numEach = 0;
    /**
     * Copies already written for the input row that was cut off when the previous output chunk
     * filled up; 0 means the next row starts fresh.
     */
    private long m_innerChunkPosition = 0;

    public static String LENGTH_OUT_ATTRIBUTE_TAG = "length.out";
    public static String EACH_ATTRIBUTE_TAG = "each";

    /**
     * Which array pair is live depends on the type of input column 0. The arrays are only valid
     * between initIOVectors and clearIOVectors in one call.
     */
    private boolean m_useDoubleVec;
    private boolean m_useDateTimeVec;
    private double[] m_inDoubleVec;
    private double[] m_outDoubleVec;
    private long[] m_inDateTimeVec;
    private long[] m_outDateTimeVec;
    private String[] m_inStringVec;
    private String[] m_outStringVec;

    public void procSetProperties(CNKProc proc) {
        m_md = getInputMetaData(0);
        m_inputRowCount = m_md.getNumRows();
        XTProps props = getNodeProperties();
        m_lengthOut = Long.parseLong(props.getValue(LENGTH_OUT_ATTRIBUTE_TAG, "-1"));
        m_outputRowCount = m_lengthOut;
        // Reset so that a new run does not resume a partial row left from an earlier one.
        m_innerChunkPosition = 0;
        m_numEach = getInputMetaData(1).getNumRows();
    }

    public void execute(CNKProcJavaTransform proc) {


        if (m_lengthOut == -1) {
            executeEach(proc);
        } else {
           executeLength(proc);
        }
    }

    public void executeLength(CNKProcJavaTransform proc) {
                // A length of zero or less finishes at once with no output.
                if (m_outputRowCount <= 0) {
            proc.setChunkDone(true);
            return;
        }

        // Get the necessary position information

        
        int iRowBlock = proc.getChunkInputRows(0);
        int oRowBlock = proc.getChunkOutputRows(0);
        long iPos = proc.getChunkInputPosition(0);
        long oPos = proc.getChunkOutputPosition(0);

        // Rows of this input block to copy per repeat, capped by the output still owed. maxOutput
        // is how many rows this chunk may write.
        int actualRowsToCopy = (int) Math.min(iRowBlock, m_outputRowCount - oPos);
        int maxOutput = (int) Math.min(oRowBlock, m_outputRowCount - oPos);
        // If the input block does not hold all input rows,
        // output at most one input block per chunk.
        if (iRowBlock < m_inputRowCount) {
            maxOutput = Math.min(maxOutput, iRowBlock);
        }
        // For small copies (up to 20% of the output), copy through
        // the column vectors instead of copyData.
        boolean useCopyData = actualRowsToCopy > 0.2 * maxOutput;
        if (!useCopyData) {
            initIOVectors(proc);
        }

        int oChunkPos = 0;


        // Writes the block back to back while a whole copy fits. With all 3 input rows in one
        // block, 10 output rows per chunk and 100 rows owed, copies land at 0, 3 and 6, and 9 rows
        // are released.
        while (oChunkPos + actualRowsToCopy <= maxOutput) {
            if (useCopyData) {
                proc.copyData(0, 0, oChunkPos, 0, 0, 0, actualRowsToCopy, 1);
            } else {
                copyIOVectorData(oChunkPos, 0, actualRowsToCopy);
            }
            oChunkPos += actualRowsToCopy;
            if (oChunkPos + oPos >= m_outputRowCount) {
                break;
            }
        }
        clearIOVectors();

        // Move to the next chunk
        long inPosition = iPos + actualRowsToCopy;
        long outPosition = oPos + oChunkPos;

        if (outPosition == m_outputRowCount)
        {
            proc.setChunkOutputReleaseRows(0,oChunkPos);
            proc.setChunkDone(true);
            return;
        }
        else if (inPosition == m_inputRowCount) {
            proc.setChunkNextInputPosition(0, 0);
        }
        proc.setChunkOutputReleaseRows(0,oChunkPos);
    }

    /**
     * Repeats each input row the number of times given by the second input,
     * either one count per row or a single count for all rows. Progress within
     * a row is kept across calls.
     * @param proc
     */
    public void executeEach(CNKProcJavaTransform proc) {
         // The current chunk variables, rows set by chunk size
        boolean incrementEach = m_numEach > 1;
        int iRowBlock = proc.getChunkInputRows(0);
        int oRowBlock = proc.getChunkOutputRows(0);
        int outputRow = 0;
        int inputRow = 0;
        outputRow = 0;
        inputRow = 0;

        initIOVectors(proc);

        // Repeat counts come from column 0 of the second input and are truncated to whole numbers.
        double[] chunkEachNums = proc.getChunkInputColumnDoubles(1,0);

        for (int row = 0; outputRow < oRowBlock && row < iRowBlock; row++) {
            // Only the first row of a chunk can start above zero, since the counter is reset after
            // every completed row and the loop ends when a row is cut off.
            long each = m_innerChunkPosition;
            long numToOutput = incrementEach ? (long)chunkEachNums[row] : (long)chunkEachNums[0];
            while (outputRow < oRowBlock && each < numToOutput) {
                // Copy contents of chunk's input vector for column 0 to output vector
                copyIOVectorData(outputRow++, row, 1);
                each++;
            }
            // A row counts as consumed only when all its copies are out; a count of zero consumes
            // the row with no output. With counts [2, 3] and 4 output rows per chunk, row 0 gives
            // 2 copies and row 1 gives 2 and stores 2, and the next chunk adds row 1's last copy.
            if (each == numToOutput) {
                m_innerChunkPosition = 0;
                inputRow++;
            } else {
                m_innerChunkPosition = each;
            }
        }
        clearIOVectors();

        // Done test: are we done
        long inputPos = proc.getChunkInputPosition(0);
        // Finished once every input row has been consumed.
        if (inputPos + inputRow == m_inputRowCount)
        {
            proc.setChunkDone(true);
        }
        else
        {
            proc.setChunkInputReleaseRows(0,inputRow);
            // Per-row counts are released in step with the first input so that they stay aligned;
            // a single shared count is read again from position 0 on every chunk.
            if (incrementEach)
                proc.setChunkInputReleaseRows(1, inputRow);
            else
                proc.setChunkNextInputPosition(1,0L);

        }

        // Release the rows written to the output
        proc.setChunkOutputReleaseRows(0,outputRow);

    }



    private void initIOVectors(CNKProcJavaTransform proc) {
        // Continuous columns use doubles, date-time columns use longs, and all others use strings.
        m_useDoubleVec = m_md.isContinuousColumn(0);
        m_useDateTimeVec = m_md.isDateTimeColumn(0);
        if (m_useDoubleVec) {
            m_inDoubleVec = proc.getChunkInputColumnDoubles(0, 0);
            m_outDoubleVec = proc.getChunkOutputColumnDoubles(0, 0);
        } else if (m_useDateTimeVec) {
            m_inDateTimeVec = proc.getChunkInputColumnDateTimes(0, 0);
            m_outDateTimeVec = proc.getChunkOutputColumnDateTimes(0, 0);
        } else {
            m_inStringVec = proc.getChunkInputColumnStrings(0, 0);
            m_outStringVec = proc.getChunkOutputColumnStrings(0, 0);
        }
    }

    private void copyIOVectorData(int outputFirstRow, int inputFirstRow, int numRows) {
        // Fewer than 10 rows are copied element by element, and larger runs with System.arraycopy.
        if (numRows < 10) {
            if (m_useDoubleVec) {
                for(int i = 0; i < numRows; i++) {
                    m_outDoubleVec[outputFirstRow+i] = m_inDoubleVec[inputFirstRow+i];
                }
            } else if (m_useDateTimeVec) {
                for(int i = 0; i < numRows; i++) {
                    m_outDateTimeVec[outputFirstRow+i] = m_inDateTimeVec[inputFirstRow+i];
                }
            } else {
                for(int i = 0; i < numRows; i++) {
                    m_outStringVec[outputFirstRow+i] = m_inStringVec[inputFirstRow+i];
                }
            }
        } else {
            if (m_useDoubleVec) {
                System.arraycopy(m_inDoubleVec, inputFirstRow, m_outDoubleVec, outputFirstRow, numRows);
            } else if (m_useDateTimeVec) {
                System.arraycopy(m_inDateTimeVec, inputFirstRow, m_outDateTimeVec, outputFirstRow, numRows);
            } else {
                System.arraycopy(m_inStringVec, inputFirstRow, m_outStringVec, outputFirstRow, numRows);
            }
        }
    }

    private void clearIOVectors() {
        // References are dropped after each chunk so that no later call reuses arrays taken from
        // an earlier chunk.
        m_inDoubleVec = null;
        m_outDoubleVec = null;
        m_inDateTimeVec = null;
        m_outDateTimeVec = null;
        m_inStringVec = null;
        m_outStringVec = null;
    }
}
