package com.dorvilix.cnkjava;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Java transform algorithm.
 * 
 * This is a cnkJava algorithm that lets applications use Java classes
 * to transform or summarize data in a column-wise manner.  It handles
 * the interface to the input and output cnkBuf objects for columns of
 * various data types, and handles any number of input and output buffers.
 * 
 * An application implements the CNKProcJavaTransformExec interface with
 * its custom transform logic and passes that object to an instance of this
 * class.  The exec object is called once for each chunk, and uses the
 * methods of this class to read input data, write output data and control
 * how rows are released.
 */
public class CNKProcJavaTransform extends CNKProc {
	
	///////////////////////////////
	// object creation functions //
	///////////////////////////////
	
	@Override
	public void createPeerObject() {
		createCNKObject("cnkjava", 
				new String[] {"CNKProcJavaTransform", "CNKProc", "CNKObj"});
	}
	
	/**
	 * Creates a new CNKProcJavaTransform object.
	 */
	public CNKProcJavaTransform() {
		super();
		// Every constructor chains to this one, so this property is always set to the object
		// itself.
		setProp("java.transform.object", this);
	}
	
	/**
	 * Creates a new CNKProcJavaTransform object with a given transform
	 * execution object.
	 * 
	 * @param exec transform execution object
	 */
	public CNKProcJavaTransform(CNKProcJavaTransformExec exec) {
		this();
		setExecObject(exec);
	}
	
	/**
	 * Creates a new CNKProcJavaTransform object with a given transform
	 * execution object, and sets its input and output cnkBuf objects.
	 * 
	 * @param inbuf input buffer
	 * @param outbuf output buffer
	 * @param numRows number of rows per chunk for input and output
	 * @param exec transform execution object
	 */
	public CNKProcJavaTransform(CNKBuf inbuf, CNKBuf outbuf, int numRows, 
			CNKProcJavaTransformExec exec) {
		this();
		
		setInbuf(inbuf);
		setOutbuf(outbuf);
		
		setNumRows(numRows);
		// Input and output use the same number of rows per chunk.
		setOutputNumRows(numRows);
		
		setExecObject(exec);
	}
	
	/**
	 * Sets a transform execution object.
	 * 
	 * @param exec transform execution object
	 */
	public void setExecObject(CNKProcJavaTransformExec exec) {
		m_exec = exec;
	}
	
	/**
	 * @return transform execution object
	 */
	public CNKProcJavaTransformExec getExecObject() {
		return m_exec;
	}
	
	/////////////////////////////////////////////
	// input/output access/manipulation method //
	/////////////////////////////////////////////
	
	/**
	 * Returns the number of valid rows in the specified input buffer
	 * for the current chunk (using 0-based inputNum).
	 * 
	 * @param inputNum number of input buffer (0-based)
	 * 
	 * @return number of valid rows in the specified input buffer for
	 * the current chunk
	 */
	public int getChunkInputRows(int inputNum) {
		// The row count is read from the current chunk state and is meaningful only while a chunk
		// is being processed.
		return getIntProp("chunk.input.rows", new Integer(inputNum));
	}
	
	/**
	 * Returns the number of rows in the specified output buffer for
	 * the current chunk (using 0-based outputNum).
	 * 
	 * @param outputNum number of output buffer (0-based)
	 * 
	 * @return number of rows in the specified output buffer
	 */
	public int getChunkOutputRows(int outputNum) {
		return getIntProp("chunk.output.rows", new Integer(outputNum));
	}
	
	/**
	 * Returns the starting position of the specified input buffer
	 * for the current chunk (using 0-based inputNum).
	 * 
	 * @param inputNum number of input buffer (0-based)
	 * 
	 * @return starting position of the specified input buffer for
	 * the current chunk
	 */
	public long getChunkInputPosition(int inputNum) {
		return getLongProp("chunk.input.pos", new Integer(inputNum));
	}
	
	/**
	 * Returns the starting position of the specified output buffer
	 * for the current chunk (using 0-based outputNum).
	 * 
	 * @param outputNum number of output buffer (0-based)
	 * 
	 * @return starting position of the specified output buffer for
	 * the current chunk
	 */
	public long getChunkOutputPosition(int outputNum) {
		return getLongProp("chunk.output.pos", new Integer(outputNum));
	}
	
	/**
	 * Returns the total number of rows in the specified input buffer
	 * (using 0-based inputNum).
	 * 
	 * @param inputNum number of input buffer (0-based)
	 * 
	 * @return total number of rows in the specified input buffer,
	 * or -1 if there is no such input buffer
	 */
	public long getChunkInputTotalRows(int inputNum) {
		CNKBuf buf = getInbuf(inputNum);
		// Returns -1 when there is no input buffer with this number.
		return (buf == null) ? -1 : buf.getTotalNumRows();
	}
	
	/**
	 * Returns whether or not the current chunk is the last chunk in
	 * the specified input buffer (using 0-based inputNum).
	 * 
	 * @param inputNum number of input buffer (0-based)
	 * 
	 * @return whether or not the current chunk is the last chunk in
	 * the specified input buffer
	 */
	public boolean getChunkInputLast(int inputNum) {
		return getBooleanProp("chunk.input.last", new Integer(inputNum));
	}
	
	/**
	 * Returns the data for a column of doubles in the current chunk of
	 * input data; same as getChunkInputColumnDoubles.
	 * 
	 * @param inputNum input number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column in the current chunk of input data,
	 * or null if any of the arguments are invalid
	 */
	public double[] getChunkInputColumnData(int inputNum, int colNum) {
		return getChunkInputColumnDoubles(inputNum, colNum);
	}
	
	/**
	 * Returns the data for a column of doubles in the current chunk of
	 * output data; same as getChunkOutputColumnDoubles.
	 * 
	 * The returned array can be set directly; the data of accessed output
	 * columns is written to the output buffer after the transform has
	 * been executed for the chunk.
	 * 
	 * @param outputNum output number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column in the current chunk of output data,
	 * or null if any of the arguments are invalid
	 */
	public double[] getChunkOutputColumnData(int outputNum, int colNum) {
		return getChunkOutputColumnDoubles(outputNum, colNum);
	}
	
	/**
	 * Returns the data for a column of doubles in the current chunk of 
	 * input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy)
	 * 
	 * @param inputNum input number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of doubles in the current chunk of 
	 * input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy)
	 */
	public double[] getChunkInputColumnDoubles(int inputNum, int colNum) {
		try {
			if (inputNum < 0 || inputNum >= m_numInputs
				|| colNum < 0 || colNum >= m_inputData[inputNum].length)
				return null;
			
			Object data = m_inputData[inputNum][colNum];
			// The cached array is reused only if it has the requested element type and holds at
			// least a chunk of rows. When it is replaced, the accessed flag is cleared so that the
			// new array is filled from the buffer.
			if (data == null || !(data instanceof double[])
				|| ((double[])data).length < m_numInputRows) {
				
				data = new double[m_numInputRows];
				m_inputData[inputNum][colNum] = data;
				m_inputDataAccessed[inputNum][colNum] = false;
				
			}
			
			// Input is read from the buffer at most once per chunk. Later calls in the same chunk
			// return the same array, including any changes the transform made to it.
			if (!m_inputDataAccessed[inputNum][colNum]) {
				readInputDoubles(inputNum, colNum, (double[])data);
				m_inputDataAccessed[inputNum][colNum] = true;
			}
			
			return (double[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating input=" + inputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of doubles in the current chunk of 
	 * output data
	 * 
	 * @param outputNum output number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of doubles in the current chunk of 
	 * output data
	 */
	public double[] getChunkOutputColumnDoubles(int outputNum, int colNum) {
		try {
			if (outputNum < 0 || outputNum >= m_numOutputs
				|| colNum < 0 || colNum >= m_outputData[outputNum].length)
				return null;
			
			Object data = m_outputData[outputNum][colNum];
			// The array is not cleared between chunks, so unless the transform overwrites them,
			// the values left in it are those from the previous chunk.
			if (data == null || !(data instanceof double[])
				|| ((double[])data).length < m_numOutputRows) {
				
				data = new double[m_numOutputRows];
				m_outputData[outputNum][colNum] = data;
				
			}
			
			// Marking the column as accessed is what causes it to be written after the transform.
			// Columns that are never requested keep the NA values written before execute.
			m_outputDataAccessed[outputNum][colNum] = true;
			
			return (double[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating output=" + outputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of Strings in the current chunk of 
	 * input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy)
	 * 
	 * @param inputNum input number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of Strings in the current chunk of 
	 * input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy)
	 */
	public String[] getChunkInputColumnStrings(int inputNum, int colNum) {
		try {
			if (inputNum < 0 || inputNum >= m_numInputs
				|| colNum < 0 || colNum >= m_inputData[inputNum].length)
				return null;
			
			Object data = m_inputData[inputNum][colNum];
			if (data == null || !(data instanceof String[])
				|| ((String[])data).length < m_numInputRows) {
				
				data = new String[m_numInputRows];
				m_inputData[inputNum][colNum] = data;
				m_inputDataAccessed[inputNum][colNum] = false;
				
			}
			
			if (!m_inputDataAccessed[inputNum][colNum]) {
				readInputStrings(inputNum, colNum, (String[])data);
				m_inputDataAccessed[inputNum][colNum] = true;
			}
			
			return (String[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating input=" + inputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of Strings in the current chunk of 
	 * output data
	 * 
	 * @param outputNum output number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of Strings in the current chunk of 
	 * output data
	 */
	public String[] getChunkOutputColumnStrings(int outputNum, int colNum) {
		try {
			if (outputNum < 0 || outputNum >= m_numOutputs
				|| colNum < 0 || colNum >= m_outputData[outputNum].length)
				return null;
			
			Object data = m_outputData[outputNum][colNum];
			if (data == null || !(data instanceof String[])
				|| ((String[])data).length < m_numOutputRows) {
				
				data = new String[m_numOutputRows];
				m_outputData[outputNum][colNum] = data;
				
			}
			
			m_outputDataAccessed[outputNum][colNum] = true;
			
			return (String[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating output=" + outputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of level numbers in the current chunk 
	 * of input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy).
	 * 
	 * @param inputNum input number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of level numbers in the current chunk 
	 * of input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy)
	 */
	public int[] getChunkInputColumnLevelNums(int inputNum, int colNum) {
		try {
			if (inputNum < 0 || inputNum >= m_numInputs
				|| colNum < 0 || colNum >= m_inputData[inputNum].length)
				return null;
			
			Object data = m_inputData[inputNum][colNum];
			if (data == null || !(data instanceof int[])
				|| ((int[])data).length < m_numInputRows) {
				
				data = new int[m_numInputRows];
				m_inputData[inputNum][colNum] = data;
				m_inputDataAccessed[inputNum][colNum] = false;
				
			}
			
			if (!m_inputDataAccessed[inputNum][colNum]) {
				readInputLevelNums(inputNum, colNum, (int[])data);
				m_inputDataAccessed[inputNum][colNum] = true;
			}
			
			return (int[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating input=" + inputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of level numbers in the current chunk 
	 * of output data.
	 * 
	 * @param outputNum output number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of level numbers in the current chunk 
	 * of output data
	 */
	public int[] getChunkOutputColumnLevelNums(int outputNum, int colNum) {
		try {
			if (outputNum < 0 || outputNum >= m_numOutputs
				|| colNum < 0 || colNum >= m_outputData[outputNum].length)
				return null;
			
			Object data = m_outputData[outputNum][colNum];
			if (data == null || !(data instanceof int[])
				|| ((int[])data).length < m_numOutputRows) {
				
				data = new int[m_numOutputRows];
				m_outputData[outputNum][colNum] = data;
				
			}
			
			m_outputDataAccessed[outputNum][colNum] = true;
			
			return (int[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating output=" + outputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of time/date values in the current chunk 
	 * of input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy).
	 * 
	 * @param inputNum input number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of time/date values in the current chunk 
	 * of input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy)
	 */
	public long[] getChunkInputColumnDateTimes(int inputNum, int colNum) {
		try {
			if (inputNum < 0 || inputNum >= m_numInputs
				|| colNum < 0 || colNum >= m_inputData[inputNum].length)
				return null;
			
			Object data = m_inputData[inputNum][colNum];
			if (data == null || !(data instanceof long[])
				|| ((long[])data).length < m_numInputRows) {
				
				data = new long[m_numInputRows];
				m_inputData[inputNum][colNum] = data;
				m_inputDataAccessed[inputNum][colNum] = false;
				
			}
			
			if (!m_inputDataAccessed[inputNum][colNum]) {
				readInputDateTimes(inputNum, colNum, (long[])data);
				m_inputDataAccessed[inputNum][colNum] = true;
			}
			
			return (long[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating input=" + inputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of time/date values in the current chunk 
	 * of output data. 
	 * 
	 * @param outputNum output number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of time/date values in the current chunk 
	 * of output data
	 */
	public long[] getChunkOutputColumnDateTimes(int outputNum, int colNum) {
		try {
			if (outputNum < 0 || outputNum >= m_numOutputs
				|| colNum < 0 || colNum >= m_outputData[outputNum].length)
				return null;
			
			Object data = m_outputData[outputNum][colNum];
			if (data == null || !(data instanceof long[])
				|| ((long[])data).length < m_numOutputRows) {
				
				data = new long[m_numOutputRows];
				m_outputData[outputNum][colNum] = data;
				
			}
			
			m_outputDataAccessed[outputNum][colNum] = true;
			
			return (long[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating output=" + outputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of blob values in the current chunk 
	 * of input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy).
	 * 
	 * On first access, the blob offsets and lengths of the column are read,
	 * and then the blob data is streamed through once in batch read mode,
	 * each blob being turned into an object by the class handler for the
	 * column's blob class.  Rows with a negative blob offset or length
	 * get a null value.
	 * 
	 * @param inputNum input number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of blob values in the current chunk 
	 * of input data (which can be set back, but not in the underlying cnkBuf 
	 * object, since this is a copy)
	 */
	public Object[] getChunkInputColumnBlobs(int inputNum, int colNum) {
		try {
			if (inputNum < 0 || inputNum >= m_numInputs
				|| colNum < 0 || colNum >= m_inputData[inputNum].length)
				return null;
			
			Object data = m_inputData[inputNum][colNum];
			// String[] is excluded explicitly because a String[] is also an instance of Object[],
			// and a string column array must not be reused as a blob array.
			if (data == null || !(data instanceof Object[])
				|| (data instanceof String[])
				|| ((Object[])data).length < m_numInputRows) {
				
				data = new Object[m_numInputRows];
				m_inputData[inputNum][colNum] = data;
				m_inputDataAccessed[inputNum][colNum] = false;
				
			}
			
			if (!m_inputDataAccessed[inputNum][colNum]) {
				readInputBlobs(inputNum, colNum, (Object[])data);
				m_inputDataAccessed[inputNum][colNum] = true;
			}
			
			return (Object[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating input=" + inputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Returns the data for a column of blob values in the current chunk 
	 * of output data. 
	 * 
	 * @param outputNum output number (0-based)
	 * @param colNum column number (0-based)
	 * 
	 * @return the data for a column of blob values in the current chunk 
	 * of output data
	 */
	public Object[] getChunkOutputColumnBlobs(int outputNum, int colNum) {
		try {
			if (outputNum < 0 || outputNum >= m_numOutputs
				|| colNum < 0 || colNum >= m_outputData[outputNum].length)
				return null;
			
			Object data = m_outputData[outputNum][colNum];
			// String[] is excluded for the same reason: without this check, a string array cached
			// for the column would be taken as a blob array.
			if (data == null || !(data instanceof Object[])
				|| (data instanceof String[])
				|| ((Object[])data).length < m_numOutputRows) {
				
				data = new Object[m_numOutputRows];
				m_outputData[outputNum][colNum] = data;
				
			}
			
			m_outputDataAccessed[outputNum][colNum] = true;
			
			return (Object[])data;
			
		} catch (OutOfMemoryError eme) {
			addError("out of memory allocating output=" + outputNum
					+ ", column=" + colNum);
			return null;
		}
	}
	
	/**
	 * Sets the total number of rows done after the current chunk.
	 * 
	 * If this is not set, the number of rows done is the previous
	 * number of rows done plus the total number of input rows released
	 * for the current chunk.
	 * 
	 * @param rowsDone the next number of rows done
	 */
	public void setChunkNextRowsDone(long rowsDone) {
		m_nextRowsDone = rowsDone;
	}
	
	/**
	 * Sets the number of rows to release for an input.  If this
	 * number is not provided, the number of input rows is released for the
	 * current chunk.
	 * 
	 * This value is a minimum of zero.  The maximum is the number of
	 * rows of this input in the current chunk.
	 * 
	 * @param inputNum input number (0-based)
	 * @param releaseRows the number of rows to release
	 */
	public void setChunkInputReleaseRows(int inputNum, int releaseRows) {
		// The release count is clamped to the range 0 to the input rows of this chunk. Example:
		// with 500 rows, 800 becomes 500 and -3 becomes 0. Input numbers out of range are ignored.
		if (inputNum >= 0 && inputNum < m_numInputs)
			m_inputReleaseRows[inputNum] = Math.max(0, Math.min(
					getChunkInputRows(inputNum),
					releaseRows));
	}
	
	/**
	 * Sets that all of the remaining data in this input is to be
	 * released.  This overrides any value set with the
	 * setChunkInputReleaseRows method, and marks this input as done.
	 * 
	 * @param inputNum input number (0-based)
	 */
	public void setChunkInputReleaseAll(int inputNum) {
		// Release-all takes precedence over any release count when processChunk releases the
		// input, and it makes that input count as done.
		if (inputNum >= 0 && inputNum < m_numInputs)
			m_inputReleaseAll[inputNum] = true;
	}
	
	/**
	 * Sets the number of rows to release for an output.  If 
	 * this number is not provided, the number of output rows is released,
	 * limited to the number of rows of the first input in the current chunk
	 * if there are any inputs.
	 * 
	 * This value is a minimum of zero.  The maximum is the number
	 * of output rows per chunk.
	 * 
	 * @param outputNum output number (0-based)
	 * @param releaseRows the number of rows to release
	 */
	public void setChunkOutputReleaseRows(int outputNum, int releaseRows) {
		// The release count is clamped to the range 0 to the output rows per chunk. Output numbers
		// out of range are ignored.
		if (outputNum >= 0 && outputNum < m_numOutputs)
			m_outputReleaseRows[outputNum] = Math.max(0, Math.min(
					m_numOutputRows,
					releaseRows));
	}
	
	/**
	 * Sets the position for the next chunk of the specified input.
	 * Setting this keeps the algorithm from being considered done.
	 * 
	 * @param inputNum input number (0-based)
	 * @param pos next position
	 */
	public void setChunkNextInputPosition(int inputNum, long pos) {
		if (inputNum >= 0 && inputNum < m_numInputs)
			m_nextInputPosition[inputNum] = pos;
	}
	
	/**
	 * Explicitly sets whether the overall algorithm is done (otherwise,
	 * this is determined by all inputs being done).
	 * 
	 * @param val true if done, false if not done
	 */
	public void setChunkDone(boolean val) {
		m_done = val ? 1 : 0;
	}
	
	/**
	 * Copies data for a contiguous number of rows of one column of an
	 * input buffer to a column of an output buffer.
	 *
	 * @param outputNum output number (0-based)
	 * @param outputFirstCol output first column (0-based)
	 * @param outputFirstRow output first row (0-based)
	 * @param inputNum input number (0-based)
	 * @param inputFirstCol input first column (0-based)
	 * @param inputFirstRow input first row (0-based)
	 * @param numRows number of rows to copy
	 */
    public void copyColumnData(int outputNum, int outputFirstCol, int outputFirstRow, 
    		int inputNum, int inputFirstCol, int inputFirstRow, int numRows) {
    	copyData(outputNum, outputFirstCol, outputFirstRow, inputNum, 
    			inputFirstCol, inputFirstRow, numRows, 1);
    }
    
    /**
     * Requests that the dynamic outputs be reset after the transform
     * returns, instead of writing the outputs for this chunk.
     * 
     * This may be done only once, and only before any output rows have
     * been released; otherwise an error is added.
     */
    public void resetDynamicOutputs() {
    	m_resetDynamicOutputs = true;
    }
	
	/**
	 * Copies data for contiguous rows and columns of an input buffer
	 * to an output buffer.
	 * 
	 * @param outputNum output number (0-based)
	 * @param outputFirstCol output first column (0-based)
	 * @param outputFirstRow output first row (0-based)
	 * @param inputNum input number (0-based)
	 * @param inputFirstCol input first column (0-based)
	 * @param inputFirstRow input first row (0-based)
	 * @param numRows number of rows to copy
	 * @param numColumns number of columns to copy
	 */
    public void copyData(int outputNum, int outputFirstCol, int outputFirstRow, 
    		int inputNum, int inputFirstCol, int inputFirstRow, 
    		int numRows, int numColumns) {
    	
    	// The three properties are set in order: input, output, then the copy request. The copy
    	// request carries the row and column counts.
    	setProp("copy.data.input", new Object[] {
    			new Integer(inputNum), 
    			new Integer(inputFirstCol), 
    			new Integer(inputFirstRow) });
    	
    	setProp("copy.data.output", new Object[] {
    			new Integer(outputNum), 
    			new Integer(outputFirstCol), 
    			new Integer(outputFirstRow) });
    	
    	setProp("copy.data", new Object[] {
    			new Integer(numRows),
    			new Integer(numColumns) });
    }
    
	/**
	 * Copies data for the given input rows and contiguous columns of an
	 * input buffer to contiguous rows and columns of an output buffer.
	 * 
	 * @param outputNum output number (0-based)
	 * @param outputFirstCol output first column (0-based)
	 * @param outputFirstRow output first row (0-based)
	 * @param inputNum input number (0-based)
	 * @param inputFirstCol input first column (0-based)
	 * @param inputRowNums input row numbers
	 * @param numRows output number of rows
	 * @param numColumns output number of columns
	 */
    public void copyData(int outputNum, int outputFirstCol, int outputFirstRow, 
    		int inputNum, int inputFirstCol, int[] inputRowNums,
    		int numRows, int numColumns) {
    	
    	// The row-array form passes 0 as the first input row; the rows to copy come from
    	// inputRowNums.
    	setProp("copy.data.input", new Object[] {
    			new Integer(inputNum), 
    			new Integer(inputFirstCol), 
    			new Integer(0) });
    	
    	setProp("copy.data.output", new Object[] {
    			new Integer(outputNum), 
    			new Integer(outputFirstCol), 
    			new Integer(outputFirstRow) });
    	
    	setProp("copy.data.input.row.array", new Object[] {
    			new Integer(numRows),
    			new Integer(numColumns),
    			inputRowNums });
    }
    
    private CNKProcJavaTransformExec m_exec = null;
    
    private int m_numInputs = 0;
    private int m_numOutputs = 0;
    private int m_numInputRows = 0;
    private int m_numOutputRows = 0;
    
    private Object[][] m_inputData = null;
    private Object[][] m_outputData = null;
    
    private boolean[][] m_inputDataAccessed = null;
    private boolean[][] m_outputDataAccessed = null;

    private long m_nextRowsDone = 0;
    private int[] m_inputReleaseRows = null;
    private boolean[] m_inputReleaseAll = null;
    private long[] m_nextInputPosition = null;
    private int[] m_outputReleaseRows = null;
    private int m_done = 0;
    private boolean m_resetDynamicOutputs = false;
    private boolean m_resetDynamicOutputsDone = false;
    private boolean m_anyRowsOutput = false;
    
    /**
     * -999 is the marker for "not set by the transform". A value of -999 passed to
     * setChunkNextRowsDone or setChunkNextInputPosition therefore cannot be told apart from no
     * call at all.
     */
    private final int UNSET_VALUE = -999;
    

    /**
     * This runs once per chunk in a fixed order: size the caches, clear the per-chunk settings,
     * fill the outputs with NA, run the transform, then either reset the dynamic outputs or
     * release the rows and write the outputs.
     */
    private void processChunk() {
    	
    	// if the number of inputs, outputs or rows has changed,
    	// allocate new references for inputs and outputs
    	
    	if (m_inputData == null 
			|| m_numInputs != getNumInbufs()
			|| m_numOutputs != getNumOutbufs()
			|| m_numInputRows != getNumRows()
			|| m_numOutputRows != getOutputNumRows()) {
    		
    		m_numInputs = getNumInbufs();
    		m_numOutputs = getNumOutbufs();
    		m_numInputRows = getNumRows();
    		m_numOutputRows = getOutputNumRows();
    		
    		m_inputData = new Object[m_numInputs][];
    		m_inputDataAccessed = new boolean[m_numInputs][];
    		
    		for (int i=0; i<m_numInputs; i++) {
    			int numColumns = getInbuf(i).getNumColumns();
    			m_inputData[i] = new Object[numColumns];
    			m_inputDataAccessed[i] = new boolean[numColumns];
    		}
    		
    		m_outputData = new Object[m_numOutputs][];
    		m_outputDataAccessed = new boolean[m_numOutputs][];
    		
    		for (int i=0; i<m_numOutputs; i++) {
    			int numColumns = getOutbuf(i).getNumColumns();
    			m_outputData[i] = new Object[numColumns];
    			m_outputDataAccessed[i] = new boolean[numColumns];
    		}
    		
    		m_inputReleaseRows = new int[m_numInputs];
    		m_inputReleaseAll = new boolean[m_numInputs];
    		m_outputReleaseRows = new int[m_numOutputs];
    		m_nextInputPosition = new long[m_numInputs];
    	}
    	
    	// reset the various settings for this chunk
    	
    	for (int i=0; i<m_numInputs; i++) {
    		// All per-chunk settings go back to the unset marker, so values the transform set for
    		// one chunk never leak into the next.
    		m_inputReleaseRows[i] = UNSET_VALUE;
    		m_inputReleaseAll[i] = false;
    		m_nextInputPosition[i] = UNSET_VALUE;
    		
    		int numColumns = getInbuf(i).getNumColumns();
    		for (int colNum=0; colNum<numColumns; colNum++)
    			m_inputDataAccessed[i][colNum] = false;
    	}
    	
    	for (int i=0; i<m_numOutputs; i++) {
    		m_outputReleaseRows[i] = UNSET_VALUE;
    		
    		int numColumns = getOutbuf(i).getNumColumns();
    		for (int colNum=0; colNum<numColumns; colNum++)
    			m_outputDataAccessed[i][colNum] = false;
    	}
    	
    	m_nextRowsDone = UNSET_VALUE;
    	m_done = UNSET_VALUE;
    	
    	m_resetDynamicOutputs = false;
    	
    	// fill the outputs with NA before executing the transform
    	for (int i=0; i<m_numOutputs; i++)
    		writeOutputAllNA(i);

    	// execute the transform which was added to this object
    	
    	if (m_exec != null)
    		m_exec.execute(this);
    	
    	// if resetDynamicOutputs was called, then reset the
    	// outputs instead of releasing rows and writing the outputs
    	
    	if (m_resetDynamicOutputs) {
    		
    		// A dynamic reset is refused a second time or after any rows have been released. The
    		// return skips releasing the rows for this chunk.
    		if (m_resetDynamicOutputsDone) {
    			addError("tried to call resetDynamicOutputs more than once");
    			return;
    		}
    		if (m_anyRowsOutput) {
    			addError("tried to call resetDynamicOutputs after outputting rows");
    			return;
    		}
    		// On reset, the method returns before any input or output rows are released or written
    		// for this chunk.
    		setProp("reset.dynamic.outputs", null);
    		m_resetDynamicOutputsDone = true;
    		
    		// force the arrays to be reallocated on the next chunk
    		m_inputData = null;
    		
    		return;
    	}
    	
    	// for each input, set the value for the number of rows to
    	// release, and then get the total number of rows released and 
    	// see if all the inputs have made it to their last chunks;
    	// also, set the next position for each input
    	
    	long totalInputRelease = 0;
    	boolean allInputsDone = true;
    	
    	for (int i=0; i<m_numInputs; i++) {
    		int inputRelease = m_inputReleaseRows[i];
    		boolean inputReleaseAll = m_inputReleaseAll[i];
    		if (inputRelease == UNSET_VALUE)
    			inputRelease = getChunkInputRows(i);
    		
    		if (inputReleaseAll)
    			setProp("chunk.input.release.all", new Integer(i));
    		else
    			setProp("chunk.input.release", new Object[] {
    					new Integer(i),
    					new Integer(inputRelease) });
    		
    		// A negative release contributes nothing to the total rows done. When release-all is
    		// set, the count added is the release count or the chunk's row count, not the rows
    		// actually remaining.
    		totalInputRelease += (inputRelease < 0) ? 0 : inputRelease;

    		// An input is done if release-all was set, or if this is its last chunk and at least
    		// all of its chunk rows are released.
    		boolean thisInputIsDone = 
    			inputReleaseAll
    			|| (getChunkInputLast(i) && getChunkInputRows(i) <= inputRelease);
    		if (!thisInputIsDone)
    			allInputsDone = false;
    		
    		long inputPos = m_nextInputPosition[i];
    		setProp("chunk.next.input.pos", new Object[] { 
    				new Integer(i), 
    				new Long(inputPos) });
    		// Setting an explicit next position keeps the algorithm running even when every input
    		// has reached its last chunk.
    		if (inputPos != UNSET_VALUE)
    			allInputsDone = false;
    	}
    	
    	// set the total rows done (unless a value for this has
    	// already been set by the transform)
    	
    	if (m_nextRowsDone == UNSET_VALUE)
    		m_nextRowsDone = getRowsDone() + totalInputRelease;
    	setProp("chunk.next.rows.done", new Long(m_nextRowsDone));
    	
    	// check the done setting, and if this hasn't been
    	// set, see if all inputs are done

    	boolean nextDone = (m_done == UNSET_VALUE) ? allInputsDone : m_done > 0;
    	setProp("chunk.next.done", new Boolean(nextDone));
    	
    	// for each output, release the chunk (using the release rows
    	// if provided; otherwise, the output rows limited to the rows
    	// of the first input for this chunk), and write the output data
    	
    	for (int i=0; i<m_numOutputs; i++) {
    		int outputRelease = m_outputReleaseRows[i];
    		// By default an output releases its rows per chunk, limited to the first input's rows
    		// for this chunk. Example: with 1000 output rows and 300 input rows, 300 are released.
    		if (outputRelease == UNSET_VALUE) {
    			outputRelease = m_numOutputRows;
    			if (m_numInputs > 0)
    				outputRelease = Math.min(outputRelease, getChunkInputRows(0));
    		}
    		
    		// This flag stays set for the life of the object, so once any chunk releases rows, a
    		// dynamic reset is no longer allowed.
    		if (outputRelease > 0)
    			m_anyRowsOutput = true;

    		setProp("chunk.output.release", new Object[] {
    				new Integer(i),
    				new Integer(outputRelease) });

    		// then write all accessed output data for the outputNum
    		
    		int numColumns = getOutbuf(i).getNumColumns();
    		for (int colNum=0; colNum<numColumns; colNum++)
    			if (m_outputDataAccessed[i][colNum]) {
    				Object writeObj = m_outputData[i][colNum];
    				if (writeObj != null) {
    					if (writeObj instanceof double[])
    						writeOutputDoubles(i, colNum, (double[])writeObj);
    					else if (writeObj instanceof int[])
    						writeOutputLevelNums(i, colNum, (int[])writeObj);
    					else if (writeObj instanceof long[])
    						writeOutputDateTimes(i, colNum, (long[])writeObj);
    					else if (writeObj instanceof String[])
    						writeOutputStrings(i, colNum, (String[])writeObj);
    					else if (writeObj instanceof Object[])
    						writeOutputBlobs(
    								i, 
    								colNum, 
    								(Object[])writeObj, 
    								outputRelease);
    				}
    			}
    		
    	}
    	
    }
    
    private void readInputDoubles(int inputNum, int colNum, double[] data) {
    	setProp("read.input.doubles", new Object[] {
    			new Integer(inputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void writeOutputDoubles(int outputNum, int colNum, double[] data) {
    	setProp("write.output.doubles", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void readInputLevelNums(int inputNum, int colNum, int[] data) {
    	setProp("read.input.level.nums", new Object[] {
    			new Integer(inputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void writeOutputLevelNums(int outputNum, int colNum, int[] data) {
    	setProp("write.output.level.nums", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void readInputDateTimes(int inputNum, int colNum, long[] data) {
    	setProp("read.input.time.dates", new Object[] {
    			new Integer(inputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void writeOutputDateTimes(int outputNum, int colNum, long[] data) {
    	setProp("write.output.time.dates", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void readInputStrings(int inputNum, int colNum, String[] data) {
    	setProp("read.input.strings", new Object[] {
    			new Integer(inputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void writeOutputStrings(int outputNum, int colNum, String[] data) {
    	setProp("write.output.strings", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum),
    			data });
    }
    
    private boolean openBatchReadBlob(int inputNum, int colNum) {
		boolean ok = getBooleanProp("open.batch.read.blob", new Object[] {
				new Integer(inputNum),
				new Integer(colNum)
		});
		return ok;
    }
    
    private int readBatchBlobData(byte[] bytes, int offset, int len) {
		int val = getIntProp("read.batch.blob.data", new Object[] {
				bytes, 
				new Integer(offset), 
				new Integer(len)
		});
		return val;
    }
    
    private boolean closeBatchReadBlob() {
		boolean val = getBooleanProp("close.batch.read.blob", null);
		return val;
    }
    
    private void readInputBlobOffsets(int inputNum, int colNum, long[] data) {
    	setProp("read.input.blob.offsets", new Object[] {
    			new Integer(inputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void writeOutputBlobOffsets(int outputNum, int colNum, long[] data) {
    	setProp("write.output.blob.offsets", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void readInputBlobLengths(int inputNum, int colNum, long[] data) {
    	setProp("read.input.blob.lengths", new Object[] {
    			new Integer(inputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void writeOutputBlobLengths(int outputNum, int colNum, long[] data) {
    	setProp("write.output.blob.lengths", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum),
    			data });
    }
    
    private void readInputBlobs(int inputNum, int colNum, Object[] data) {
    	try {
    		
    		long[] blobOffsets;
    		long[] blobLengths;
    		
    		int chunkRows = m_numInputRows;
    		blobOffsets = new long[chunkRows];
    		blobLengths = new long[chunkRows];
    		
    		int availableRows = getChunkInputRows(inputNum);
    		
    		// Offsets and lengths are read before the batch stream is opened, because the loop
    		// needs every row's length to split the stream into blobs.
    		readInputBlobOffsets(inputNum, colNum, blobOffsets);
    		readInputBlobLengths(inputNum, colNum, blobLengths);

    		// If the batch read cannot be opened, the method returns before the loop, leaving the
    		// array entries as they were.
    		boolean ok = openBatchReadBlob(inputNum, colNum);
    		if (!ok)
    			return;
    		
    		CNKBuf buf = getInbuf(inputNum);
    		String blobClassName = (buf == null) ? 
    				null : buf.getColumnBlobClassName(colNum);
    		CNKBlobClassHandler classHandler = 
    			CNKBlobClassHandler.getClassHandler(blobClassName);
    		
    		BatchBlobInputStream bbris = new BatchBlobInputStream();
    		// One BufferedInputStream is shared by all rows. Bytes it has read ahead belong to the
    		// following blobs, so it must not be recreated or bypassed partway through the column.
    		BufferedInputStream bis = new BufferedInputStream(bbris, 8192);
    		// The filter sits above the buffer, so the per-blob length limit applies to bytes
    		// already buffered as well as to bytes still unread.
    		BlobFilterInputStream bfis = new BlobFilterInputStream(bis);
    		
    		// Only the valid rows of this chunk are filled. Entries from getChunkInputRows up to
    		// the array length keep whatever they held before.
    		for (int rowNum=0; rowNum<availableRows; rowNum++)
    			if (blobOffsets[rowNum] < 0 || blobLengths[rowNum] < 0)
    				data[rowNum] = null;
    			else {
    				// Each blob is read through the length-limited filter so the class handler can
    				// never read past this row's bytes. finishReadingBlob then skips whatever the
    				// handler left unread, so the shared batch stream is positioned at the next
    				// blob. Rows must therefore be processed in order, one blob after another.
    				bfis.startReadingBlob((int)blobLengths[rowNum]);
    				Object obj = classHandler.readBlobObject(bfis);
    				bfis.finishReadingBlob();
    				data[rowNum] = obj;
    			}

    		closeBatchReadBlob();
    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		addError("error reading blob data for input=" + inputNum
    				+ ", column=" + colNum);
    		
    	}
    }
    
    private void writeOutputBlobs(
    		int outputNum, 
    		int colNum, 
    		Object[] data,
    		int outputRows) {
    	
    	try {

    		long[] blobOffsets;
    		long[] blobLengths;
    		
    		int chunkRows = m_numOutputRows;
    		blobOffsets = new long[chunkRows];
    		blobLengths = new long[chunkRows];
    		
    		// If the batch write cannot be opened, the method returns, and no offsets or lengths
    		// are written for this column.
    		boolean ok = openBatchWriteBlob(outputNum);
    		if (!ok)
    			return;

    		CNKBuf buf = getOutbuf(outputNum);
    		String blobClassName = (buf == null) ? 
    				null : buf.getColumnBlobClassName(colNum);
    		CNKBlobClassHandler classHandler = 
    			CNKBlobClassHandler.getClassHandler(blobClassName);
    		
    		// Blob offsets continue from the current end of the output's blob data, so the offsets
    		// stored in the column are absolute positions in that data rather than positions
    		// within this chunk.
    		long blobFileOffset = getBatchWriteBlobOffset(outputNum);
    		
    		BatchBlobOutputStream bbros = new BatchBlobOutputStream();
    		BufferedOutputStream bos = new BufferedOutputStream(bbros, 8192);
    		BlobFilterOutputStream bfos = new BlobFilterOutputStream(
    				bos, 
    				blobFileOffset);
    		
    		// Only the released rows are written. A null object is stored as offset and length -1,
    		// which is the same negative marker that readInputBlobs turns back into null.
    		for (int rowNum=0; rowNum<outputRows; rowNum++)
    			if (data[rowNum] == null) {
    				blobOffsets[rowNum] = -1;
    				blobLengths[rowNum] = -1;
    			} else {
    				// finishBlobData must follow every object so that the length and trailer are
    				// emitted and the last offset and length are captured for this row.
    				classHandler.writeBlobObject(bfos, data[rowNum]);
    				bfos.finishBlobData();
    				blobOffsets[rowNum] = bfos.getLastBlobOffset();
    				blobLengths[rowNum] = bfos.getLastBlobLength();
    			}
    		
    		// The buffer is flushed before the batch write is closed; otherwise bytes still held
    		// in the BufferedOutputStream would be lost.
    		bos.flush();
    		closeBatchWriteBlob();
    		
    		// Offsets and lengths are written only after all blob bytes have gone out, because
    		// they are known only once each blob has been finished.
    		writeOutputBlobOffsets(outputNum, colNum, blobOffsets);
    		writeOutputBlobLengths(outputNum, colNum, blobLengths);
    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		addError("error writing blob data for output=" + outputNum
    				+ ", column=" + colNum);
    		
    	}
    }
    
    private boolean getBlobNA(int inputNum, int colNum, int rowNum) {
		boolean val = getBooleanProp("blob.na", new Object[] {
				new Integer(inputNum),
				new Integer(colNum),
				new Integer(rowNum)
		});
		return val;
    }
    
    private long getBlobLength(int inputNum, int colNum, int rowNum) {
		long val = getLongProp("blob.length", new Object[] {
				new Integer(inputNum),
				new Integer(colNum),
				new Integer(rowNum)
		});
		return val;
    }
    
    private void setBlobNA(int outputNum, int colNum, int rowNum) {
    	setProp("blob.na", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum),
    			new Integer(rowNum) });
    }
    
    private boolean openReadBlob(int inputNum, int colNum, int rowNum) {
		boolean val = getBooleanProp("open.read.blob", new Object[] {
				new Integer(inputNum),
				new Integer(colNum),
				new Integer(rowNum)
		});
		return val;
    }
    
    private int readBlobData(byte[] bytes, int offset, int len) {
		int val = getIntProp("read.blob.data", new Object[] {
				bytes, 
				new Integer(offset), 
				new Integer(len)
		});
		return val;
    }
    
    private boolean closeReadBlob() {
		boolean val = getBooleanProp("close.read.blob", null);
		return val;
    }
    
    private boolean openWriteBlob(int outputNum, int colNum, int rowNum) {
		boolean val = getBooleanProp("open.write.blob", new Object[] {
				new Integer(outputNum),
				new Integer(colNum),
				new Integer(rowNum)
		});
		return val;
    }
    
    private int writeBlobData(byte[] bytes, int offset, int len) {
		int val = getIntProp("write.blob.data", new Object[] {
				bytes, 
				new Integer(offset), 
				new Integer(len)
		});
		return val;
    }
    
    private boolean closeWriteBlob() {
		boolean val = getBooleanProp("close.write.blob", null);
		return val;
    }
    
    private boolean openBatchWriteBlob(int outputNum) {
		boolean val = getBooleanProp("open.batch.write.blob", new Object[] {
				new Integer(outputNum)
		});
		return val;
    }
    
    private int writeBatchBlobData(byte[] bytes, int offset, int len) {
		int val = getIntProp("write.batch.blob.data", new Object[] {
				bytes, 
				new Integer(offset), 
				new Integer(len)
		});
		return val;
    }
    
    private boolean closeBatchWriteBlob() {
		boolean val = getBooleanProp("close.batch.write.blob", null);
		return val;
    }
    
    private long getBatchWriteBlobOffset(int outputNum) {
		long val = getLongProp("batch.write.blob.offset", new Object[] {
				new Integer(outputNum)
		});
		return val;
    }
    
    private void writeOutputColumnNA(int outputNum, int colNum) {
    	setProp("write.output.column.na", new Object[] {
    			new Integer(outputNum),
    			new Integer(colNum) });
    }
    
    private void writeOutputAllNA(int outputNum) {
    	setProp("write.output.all.na", new Object[] {
    			new Integer(outputNum) });
    }
    
	private class BlobInputStream extends InputStream {

		BlobInputStream() {
		}
		
		@Override
		public int read() throws IOException {
			
			byte[] bytes = new byte[1];
			int val = read(bytes, 0, 1);
			if (val < 1)
				return -1;
			
			int c = bytes[0];
			// The signed byte is mapped to 0..255 as InputStream.read requires. Example: byte -1
			// becomes 255, so it cannot be confused with the -1 that means end of stream.
			if (c < 0)
				c += 256;
			
			return c;
		}
	    
	    /**
	     * @param b the buffer into which the data is read.
	     * @return the total number of bytes read into the buffer, or
	     * <code>-1</code> if there is no more data because the end of the
	     * stream has been reached.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public int read(byte[] b) throws IOException {
			// A null array produces a length of 0, and the three-argument read then throws
			// NullPointerException.
			return read(b, 0, (b == null) ? 0 : b.length);
		}
	    
	    /**
	     * @param      b     the buffer into which the data is read.
	     * @param      off   the start offset of the data.
	     * @param      len   the maximum number of bytes read.
	     * @return     the total number of bytes read into the buffer, or
	     *             <code>-1</code> if there is no more data because the end of
	     *             the stream has been reached.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			
			if (off < 0 || len < 0 || (off + len) > b.length)
				throw new IndexOutOfBoundsException();
			
			if (len == 0)
				return 0;
			
			int val = readBlobData(b, off, len);
			// A result below 1 from the native read, including 0, is reported as end of stream,
			// following the InputStream convention of -1.
			if (val < 1)
				return -1;
			else
				return val;
		}
	}
	
	private class BatchBlobInputStream extends BlobInputStream {

		private BatchBlobInputStream() {
		}
		
	    /**
	     * Reads up to <code>len</code> bytes of blob data in batch read
	     * mode into an array of bytes.
	     *
	     * @param      b     the buffer into which the data is read.
	     * @param      off   the start offset of the data.
	     * @param      len   the maximum number of bytes read.
	     * @return     the total number of bytes read into the buffer, or
	     *             <code>-1</code> if there is no more data because the end of
	     *             the stream has been reached.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			
			if (off < 0 || len < 0 || (off + len) > b.length)
				throw new IndexOutOfBoundsException();
			
			if (len == 0)
				return 0;
			
			int val = readBatchBlobData(b, off, len);
			if (val < 1)
				return -1;
			else
				return val;
		}
	}
	
	/**
	 * Limits the input for a particular blob to a certain length,
	 * and can skip the rest of a blob that was not read.
	 */
	private class BlobFilterInputStream extends BlobInputStream {

		private int m_blobLength = 0;
		private int m_blobBytesRead = 0;
		
		private InputStream m_in = null;
		
		public BlobFilterInputStream(InputStream in) {
			super();
			m_in = in;
		}
		
		public void startReadingBlob(int len) {
			m_blobLength = len;
			m_blobBytesRead = 0;
		}
		
		public void finishReadingBlob() throws IOException {
			if (m_blobBytesRead < m_blobLength) {
				byte[] buf = new byte[1000];
				// The skip loop stops early if the underlying stream ends, so a short batch does
				// not cause an endless loop.
				while (m_blobBytesRead < m_blobLength)
					if (read(buf, 0, 1000) < 1)
						return;
			}
		}
		
	    /**
	     * @param      b     the buffer into which the data is read.
	     * @param      off   the start offset of the data.
	     * @param      len   the maximum number of bytes read.
	     * @return     the total number of bytes read into the buffer, or
	     *             <code>-1</code> if there is no more data because the end of
	     *             the blob has been reached.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			
			if (off < 0 || len < 0 || (off + len) > b.length)
				throw new IndexOutOfBoundsException();
			
			if (len == 0)
				return 0;
			
			// Once this blob's length has been consumed, the filter reports end of stream even
			// though the underlying stream still holds the following blobs.
			if (m_blobBytesRead >= m_blobLength)
				return -1;
			
			// Reads are capped to the bytes remaining in the current blob. Example: with a length
			// of 50 and 40 bytes already read, a 1000-byte request asks for only 10.
			len = Math.min(len, m_blobLength - m_blobBytesRead);
			
			int val = m_in.read(b, off, len);
			if (val < 1)
				return -1;
			else {
				m_blobBytesRead += val;
				return val;
			}
		}
	}
	
	private class BlobOutputStream extends OutputStream {
		
		BlobOutputStream() {
		}
	    
	    /**
	     * @param      b   the <code>byte</code>.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public void write(int b) throws IOException {
			byte[] barray = new byte[1];
			barray[0] = (byte)b;
			write(barray, 0, 1);
		}
	    
	    /**
	     * @param      b   the data.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public void write(byte[] b) throws IOException {
			// A null array produces a length of 0, and the three-argument write then throws
			// NullPointerException.
			write(b, 0, (b == null) ? 0 : b.length);
		}
	    
	    /**
	     * @param      b     the data.
	     * @param      off   the start offset in the data.
	     * @param      len   the number of bytes to write.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			
			if (off < 0 || len < 0 || (off + len) > b.length)
				throw new IndexOutOfBoundsException();
			
			if (len == 0)
				return;
			
			writeBlobData(b, off, len);
		}
	}
	
	private class BatchBlobOutputStream extends BlobOutputStream {

		private BatchBlobOutputStream() {
		}
	    
	    /**
	     * @param      b     the data.
	     * @param      off   the start offset in the data.
	     * @param      len   the number of bytes to write.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			
			if (off < 0 || len < 0 || (off + len) > b.length)
				throw new IndexOutOfBoundsException();
			
			if (len == 0)
				return;
			
			int val = writeBatchBlobData(b, off, len);
			// A short batch write is turned into an IOException. The write loop in
			// writeOutputBlobs then aborts, and the offsets and lengths for that column are not
			// written.
			if (val < len)
				throw new IOException("error writing blob data");
		}
	}
	
	/**
	 * Extends the BlobOutputStream and keeps track of file offsets
	 * and blob lengths; each blob is written with a header and its
	 * offset before the data, and its length and a trailer after it.
	 */
	private class BlobFilterOutputStream extends BlobOutputStream {
		
		private long m_fileOffset = 0;
		private boolean m_writingBlob = false;
		private long m_blobLength = 0;
		private long m_blobOffset = 0;
		private long m_lastBlobLength = 0;
		private long m_lastBlobOffset = 0;
		
		private OutputStream m_out = null;
		
		final byte[] headerString = new byte[] {
			(byte)'B', (byte)'L', (byte)'B', (byte)0 };
		final byte[] trailerString = new byte[] {
			(byte)'E', (byte)'L', (byte)'B', (byte)0 };
		
		public BlobFilterOutputStream(OutputStream out, long currentOffset) {
			super();
			m_out = out;
			m_fileOffset = currentOffset;
		}
		
		private byte[] longBytes = new byte[8];
		
		// big-endian encoding of a long into 8 bytes
		private void setBytesFromLong(byte[] b, long val) {
			// The long is written in big-endian order, most significant byte first. Example: 134
			// becomes seven zero bytes followed by 0x86.
			for (int i=7; i>=0; i--) {
				b[i] = (byte)(val & 0xff);
				val >>= 8;
			}
		}
		
	    /**
	     * @param      b     the data.
	     * @param      off   the start offset in the data.
	     * @param      len   the number of bytes to write.
	     * @exception  IOException  if an I/O error occurs.
	     */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			
			if (off < 0 || len < 0 || (off + len) > b.length)
				throw new IndexOutOfBoundsException();
			
			if (len == 0)
				return;
			
			// A blob's header is written lazily on its first non-empty write. The recorded blob
			// offset is the position of the header, not of the data. Example: starting at offset
			// 100 with a 10-byte object, the header occupies 100-103, the offset 104-111, the data
			// 112-121, the length 122-129 and the trailer 130-133. The next blob then starts at
			// 134, and this row records offset 100 and length 10.
			if (!m_writingBlob) {
				m_blobOffset = m_fileOffset;
				m_blobLength = 0;
				m_out.write(headerString, 0, headerString.length);
				m_fileOffset += headerString.length;
				setBytesFromLong(longBytes, m_blobOffset);
				m_out.write(longBytes, 0, longBytes.length);
				m_fileOffset += longBytes.length;
				m_writingBlob = true;
			}
			
			m_out.write(b, off, len);
			m_fileOffset += len;
			m_blobLength += len;
		}
		
		/**
		 * The length and trailer are written only if a header was written. The last offset and
		 * length are captured here for the caller, and m_writingBlob is cleared so that the next
		 * write starts a new blob.
		 */
		public void finishBlobData() throws IOException {
			if (m_writingBlob) {
				setBytesFromLong(longBytes, m_blobLength);
				m_out.write(longBytes, 0, longBytes.length);
				m_fileOffset += longBytes.length;
				m_out.write(trailerString, 0, trailerString.length);
				m_fileOffset += trailerString.length;
			}
			m_lastBlobLength = m_blobLength;
			m_lastBlobOffset = m_blobOffset;
			m_writingBlob = false;
		}
		
		public long getLastBlobOffset() {
			return m_lastBlobOffset;
		}
		
		public long getLastBlobLength() {
			return m_lastBlobLength;
		}
	}
	
	/**
	 * Opens a stream for reading the raw bytes of a single input blob.
	 * 
	 * @param inputNum input number (0-based)
	 * @param colNum column number (0-based)
	 * @param rowNum row number (0-based)
	 * @return an InputStream that can read the bytes, or null if the
	 * blob could not be opened
	 */
	public InputStream openReadBlobStream(int inputNum, int colNum, int rowNum) {
		boolean ok = openReadBlob(inputNum, colNum, rowNum);
		if (!ok)
			return null;
		
		// The stream reads via the single-blob calls, not the batch ones. The blob is closed with
		// closeReadBlobStream.
		return new BlobInputStream();
	}
	
	public boolean closeReadBlobStream() {
		return closeReadBlob();
	}
	
	/**
	 * Opens a stream for writing the raw bytes of a single output blob.
	 * 
	 * @param outputNum output number (0-based)
	 * @param colNum column number (0-based)
	 * @param rowNum row number (0-based)
	 * @return an OutputStream that can write the bytes, or null if the
	 * blob could not be opened
	 */
	public OutputStream openWriteBlobStream(int outputNum, int colNum, int rowNum) {
		boolean ok = openWriteBlob(outputNum, colNum, rowNum);
		if (!ok)
			return null;
		
		// The stream writes via the single-blob calls and adds no header or trailer. The blob is
		// closed with closeWriteBlobStream.
		return new BlobOutputStream();
	}
	
	public boolean closeWriteBlobStream() {
		return closeWriteBlob();
	}
	
}
