package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKProcJavaTransform;

import java.io.DataInputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * This class performs array subscript assignment operations for BigDataLookup DataFrames.
 */
public class BDLIndexAssignmentEngineNode extends BDLIndexRetrievalEngineNode
{
	/** The tag for the attribute held on the InputDataSet port which holds the name of the column to get the corresponding column from  the value dataframe to store in*/
	public static final String COLUMN_NAMES_ATTRIBUTE_TAG ="columnNames";

	protected int []            m_inColNums  ;
	protected int []            m_outColNums ;
				
	public BDLIndexAssignmentEngineNode()
	{
		m_inColNums  = new int[0];
		m_outColNums = new int[0];	
	}

	protected void
	initVars(XTProps props) throws Exception
	{
		super.initVars(props);
		
		Vector cNames       = props.getSubPropertyValues(COLUMN_NAMES_ATTRIBUTE_TAG);
		// With three inputs the value data is input 2; otherwise the values and the index come
		// together in input 1.
		int    inputNum     = getNumInputs() == 3 ? 2 : 1;
		XTMetaData inMD     = getInputMetaData(inputNum);
		XTMetaData vMD      = getInputMetaData(0);		
		int numColumns      = cNames.size();
		
		m_inColNums         = new int[numColumns];
		m_outColNums        = new int[numColumns];

		for(int i=0; i<numColumns; i++)
		{
			String c = (String) cNames.get(i);
			m_inColNums[i]  = inMD.nameToOrdinal(c);
			// Each name is resolved against both the value input and input 0, which is the data
			// assigned into, so the two ordinal arrays stay aligned by position.
			m_outColNums[i] = vMD.nameToOrdinal(c);		
		}		
	}
	/**
	 * Main CNKProc method called by execute() that runs in the remote jserver.	 
	 * Overridden to correctly handle set up the variables before calling indexing().
	 */
	public boolean executeDataCacheProc() throws Exception
	{
		XTProps props = getNodeProperties();

		// initVars must run before copyInputToOutput, because needModifyColumns reads m_outColNums
		// to decide whether columns must be converted to string.
		initVars(props);
		copyInputToOutput();
		
		return indexing();
	}
	
	private boolean
	needModifyColumns(XTProps modifyColProps)
	{
 		XTMetaData inputMD        = getInputMetaData(0);
 		int        inputNum       =  getNumInputs() == 3 ? 2     : 1;	
		XTMetaData valueMD        =  getInputMetaData(inputNum);	
		int        numValueColumns = valueMD.getNumColumns();
		
		// When there are only two inputs, the last column of the value data holds the index, so it
		// is not counted as a value column.
		if( inputNum == 1)
			--numValueColumns;
		boolean modifyColumnsNeeded = false;
		int vCol = 0;
		for(int i=0; i<m_outColNums.length; i++)
		{
			if( inputMD.getColumnType(m_outColNums[i]).equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) &&
			    valueMD.getColumnType(vCol).equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
			{
				modifyColProps.set(new String[] {"columns", inputMD.ordinalToName(m_outColNums[i]), "datatype"}, valueMD.getColumnType(vCol));
				modifyColumnsNeeded = true;
			}
				// Value columns are reused in a cycle when more target columns than value columns
				// are named. For example, with 2 value columns and 5 targets, the value columns
				// used are 0,1,0,1,0. The same cycling is used when values are copied.
				++vCol;
			if( vCol == numValueColumns)
				vCol = 0;
		}
		return modifyColumnsNeeded;
	}
	
	/*
 	 * Copy the input 0 data to the output. If a continuous column of input 0
 	 * receives values from a string column of the value data, the columns are
 	 * converted to string first; otherwise the data is copied unchanged.
 	 */
	protected boolean
	copyInputToOutput() throws Exception
	{
 		XTMetaData inputMD      = getInputMetaData(0);
 		XTProps    props        = getNodeProperties();
 		boolean    modifyColumnsNeeded = needModifyColumns(props);
		boolean    ok           = true;
		if (modifyColumnsNeeded)
		{
			ModifyColumnsEngineNode modifyColsEN = new CoersionEngineNode();
			modifyColsEN.setNodeID(getNodeID());
			modifyColsEN.setNetworkManager(getNetworkManager());
					
			CNKProcJavaTransform proc = new CNKProcJavaTransform();
			proc.setExecObject(modifyColsEN);
			printlnVerbose("converting double columns to string columns."); 
			ok = getNetworkManager().executeCNKProc(getNodeID(), proc);
			procDelete(proc);
			// The "columns" entries were added to the node properties only to drive the
			// conversion, so they are removed after it runs.
			props.removeProperty(new String[] {"columns"});
		}
		else
		{
			// The assignment overwrites rows in place in the output file, so the output must start
			// as a full copy of input 0.
			getNetworkManager().copyFile(getInputDataCacheFileName(0), getOutputDataCacheFileName(0));
			setOutputMetaData(0, inputMD);
		}
		return ok;
	}
	

	/**
	 * The output metadata is the metadata of input 0, with columns converted
	 * to string where string values are assigned into continuous columns.
	 */
	public XTMetaData
	calculateOutputMetaData(int outputNum)
	{
		XTMetaData inputMD      = getInputMetaData(0);
		XTProps    modifyColProps = getNodeProperties();
		
		try
		{
			// If initVars fails, the exception is only printed, and the earlier or empty column
			// arrays are used.
			initVars(modifyColProps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		boolean modifyColumnsNeeded = needModifyColumns(modifyColProps);
		
		XTMetaData outMD = null;
		if( modifyColumnsNeeded)
		{
			outMD = ModifyColumnsEngineNode.calculateOutputMetaData(modifyColProps, inputMD, 32);	
			outMD.setNumRows(inputMD.getNumRows());
		}
		else outMD = inputMD;
		
		return outMD;
	}
	
	protected Vector[][]    getLevelVectors(XTMetaData valueMD, XTMetaData outputMD)
	{
		Vector   ret[][] = new Vector[2][];
		
		ret[0] = new Vector[valueMD.getNumColumns()];
		for(int i=0; i<ret[0].length; i++)
			ret[0][i] = valueMD.getCategoricalDataFieldLevels(valueMD.ordinalToName(i));
		
		ret[1] = new Vector[outputMD.getNumColumns()];
		for(int i=0; i<ret[1].length; i++)	
			ret[1][i] = outputMD.getCategoricalDataFieldLevels(outputMD.ordinalToName(i));
		
		return ret;
	}
	
	protected void
	copyColumn(DataCacheRowBuf val, int nValCol, Vector valLevs, DataCacheRowBuf out, int nOutCol, Vector outLevs)
	{
		double v;
		String lev;
		int    index;
		
		if( out.isFactor(nOutCol) )
		{
			if( ! val.isFactor(nValCol) )
				out.setNA(nOutCol);
			else
			{
				v = val.getDouble(nValCol);
				if( Double.isNaN(v))
					out.setNA(nOutCol);
				else
				{
					// The value's level number indexes its own level list. The level name is then
					// looked up in the output's levels and appended if it is new, so the output
					// level numbers can grow.
					lev   = (String) valLevs.get((int) v);
					index = outLevs.indexOf(lev);
					if (index == -1) 
					{
						index = outLevs.size();
						outLevs.add(lev);
					}
					out.setLevelNum(nOutCol, index);
				}
			}
		}
		else
		if (out.isDouble(nOutCol) && val.isString(nValCol))
		{
			/* string values leave a double output column unchanged */
		}
		else
		if (out.isDouble(nOutCol) && val.isFactor(nValCol))
		{
			// The output gets the level number itself, not the level's text.
			out.setDouble(nOutCol, val.getLevelNum(nValCol));
		}
		else
		if (out.isString(nOutCol) && val.isDouble(nValCol))
		{
			double dVal = val.getDouble(nValCol);
			if( CNKBuf.isDoubleNA(dVal))
				out.setNA(nOutCol);
			else
				out.setString(nOutCol, Double.toString(dVal));
		}
		else
		if (out.isString(nOutCol) && val.isFactor(nValCol))
		{
			int iVal = val.getLevelNum(nValCol);
			if( CNKBuf.isLevelNumNA(iVal))
				out.setNA(nOutCol);
			else
				out.setString(nOutCol, Double.toString(iVal));
		}
		else out.copyColumn(nOutCol, nValCol, val);
	}
		
	protected void
	updateCategories(XTMetaData outputMD, Vector[] levels)
	{
		for(int c=0; c<m_outColNums.length; c++)
			if( levels[m_outColNums[c]].size() != 0 )
			{
				String cName = outputMD.ordinalToName(m_outColNums[c]);
				outputMD.setCategoricalLevels(cName, levels[m_outColNums[c]]);
			}
	}
	
	 /**
		 * Indexing methods
		 * I/O Streams:
		 * 	o.cnk = orig         values
		 *  i0.cnk = index col
		 *  i1.cnk = value col
		 *  
		 * For positive indexing:
		 *    O -- output data (+)
		 *    I0 -- index data (+)
		 *    For r in 1:rows(I0)
		 *      O( floor(I0(r,0)) -1, *) = I1(r,0)
		 */
		protected boolean  
		positiveIndexing( DataCacheRowBuf buf, DataCacheRowBuf indBuf,  DataCacheRowBuf outputBuf, DataInputStream indInputStream, 
							XTMetaData outputMD, long ni, long nr) throws Exception
		{
			// The index file has fixed-size rows, so index row i starts at byte i *
			// indBytesPerRow.
			RandomAccessFile indStream = new RandomAccessFile(getInputDataCacheFileName(1), "rw");
			
			int indBytesPerRow = indBuf.getBytesPerRow();
			byte[] indRowdata = new byte[indBytesPerRow];
			
			int    inputNum        =  getNumInputs() == 3 ? 2     : 1;	
			XTMetaData valueMD        =  getInputMetaData(inputNum);
			int indColumn; 
			if (inputNum == 1)
				indColumn = valueMD.getNumColumns() - 1;
			else
				indColumn = 0;

			/* The value is here*/
			RandomAccessFile valueStream = new RandomAccessFile(getInputDataCacheFileName(inputNum), "rw");
			DataCacheRowBuf  valueBuf = new DataCacheRowBuf(valueMD);

			int valueBytesPerRow = valueBuf.getBytesPerRow();
			byte[] valueData = new byte[valueBytesPerRow];
			
			int    numValueColumns = valueMD.getNumColumns();
			if( inputNum == 1)
				--numValueColumns;
			
			/* read/write stream for output cache data */
			RandomAccessFile outputRWStream = new RandomAccessFile(getOutputDataCacheFileName(0), "rw");
			int outBytesPerRow = outputBuf.getBytesPerRow();
			byte[] outRowData = new byte[outBytesPerRow];
					
			long indSeek = 0;
			long seekTo  = 0;
			long valueSeek = 0;
			
		    Vector[][] levs = getLevelVectors(valueMD, outputMD);
		    Vector[] valLevs = levs[0];
		    Vector[] outLevs = levs[1];

			for(long i=0; i<ni; i++)
			{
				/* read the index/value cols.*/
				indStream.seek(indSeek);  
				indStream.read(indRowdata);
				indBuf.readRow(indRowdata, 0); 
									
				/* zero-based output row to assign into */
				double rowNum = Math.floor(indBuf.getDouble(indColumn)) - 1; 
				
				/* Read the row from the value DTF we're currently supposed assign into. */
				valueStream.seek(valueSeek);   //file pointer to top of next row
				valueStream.read(valueData);   //read that row
				valueBuf.readRow(valueData, 0);
 				
				/* Need to seek from start of file since we're going to be randomly assigning into the file */
				seekTo = (long)(rowNum * outBytesPerRow);
				outputRWStream.seek(seekTo);
				outputRWStream.read(outRowData);
				outputBuf.readRow(outRowData, 0);
				
				/* Copy the column from the value row into the output file/buffer */				
				int defCol = 0;
				for(int c=0; c<m_inColNums.length; c++)
				{
					int inputColNum = defCol++; 
					copyColumn(valueBuf, inputColNum, valLevs[inputColNum], outputBuf, m_outColNums[c], outLevs[m_outColNums[c]]);
				
					if( defCol == numValueColumns)
					   defCol = 0;
				}
				
				/* Write out the new row */
				outputRWStream.seek(seekTo);
				outputRWStream.write(outputBuf.getDataBytes());

				indSeek   += indBytesPerRow;
				valueSeek += valueBytesPerRow;
			}
			indStream.close();
			valueStream.close();
			outputRWStream.close();
			
			// Any levels added while copying are written to the output metadata only after all
			// rows are done.
			updateCategories(outputMD, outLevs);
			
			return true;
		}
		
	  	/*     O -- output data (+)
		 *     I0 -- index data (+)
		 *     Every output row except floor(abs(I0(r,0)))-1 gets the next value row.
		 */
		protected boolean  
		negativeIndexing(DataCacheRowBuf buf, DataCacheRowBuf indBuf, DataCacheRowBuf outputBuf, DataInputStream indInputStream, 
							XTMetaData outputMD, long ni, long nr) throws Exception
		{
			/* The value is here*/	
			XTMetaData valueMD        =  getInputMetaData(2);
			// Values come from input 2, so this method assumes three inputs.
			RandomAccessFile valueStream = new RandomAccessFile(getInputDataFile(), "r");
			DataCacheRowBuf  valueBuf = new DataCacheRowBuf(valueMD);

			int valueBytesPerRow = valueBuf.getBytesPerRow();
			byte[] valueData = new byte[valueBytesPerRow];
				
			long numValueColumns = valueMD.getNumColumns();
			long numValueRows    = valueMD.getNumRows();  
			
			/* read/write stream for output cache data */
			RandomAccessFile outputRWStream = new RandomAccessFile(getOutputDataCacheFileName(0), "rw");
			int bytesPerRow = outputBuf.getBytesPerRow();
			byte[] rowData = new byte[bytesPerRow];
			
		    Vector[][] levs = getLevelVectors(valueMD, outputMD);
		    Vector[] valLevs = levs[0];
		    Vector[] outLevs = levs[1];

			double exclRow = -1;
			long i = 0;
			long v = 0;
			long r   = 0;
			long seekPos = 0;
			long valSeekPos = 0;
			/* Loop through the output rows and copy the value rows into all but the excluded rows, i is zero-based*/
			/* v is the current value row, r is the current output row */
			while( r < nr )
			{
				/* if we've run out of index rows, read a row */
				if( i == 0) 
				{
					indBuf.readRow(indInputStream);
					// The sign of the index is dropped, so -3 excludes zero-based row 2.
					exclRow = Math.floor(Math.abs(indBuf.getDouble(0))) -1;
				}
				
				/* If this isn't the excliuded entry, then copy the vector from the value file*/
				if( i != exclRow)
				{					
					/* if we're run out of values, reset back to the first */
					if( ++v > numValueRows)
					{
	 					valSeekPos = 0;
	 					v = 1;
					}				
					/* Read the value row */
					valueStream.seek(valSeekPos);
					valueStream.read(valueData);
					valueBuf.readRow(valueData, 0);
					
					/* Read the output row */
					outputRWStream.seek(seekPos);
					outputRWStream.read(rowData);
					outputBuf.readRow(rowData, 0);
					
					int defCol = 0;
					for(int c=0; c<m_inColNums.length; c++)
					{
						int inputColNum = defCol++; 
						copyColumn(valueBuf, inputColNum, valLevs[inputColNum], outputBuf, m_outColNums[c], outLevs[m_outColNums[c]]);
					
						if( defCol == numValueColumns)
						   defCol = 0;
					}
									
					/* Write out the new row */
					outputRWStream.seek(seekPos);
					outputRWStream.write(outputBuf.getDataBytes());
					
					valSeekPos += valueBytesPerRow;
				}
				else
				if( --ni > 0)
				{
					indBuf.readRow(indInputStream);
					exclRow = Math.floor(Math.abs(indBuf.getDouble(0))) -1;
				}
				seekPos += bytesPerRow;
				++r;
				++i;				
			}
			valueStream.close();
			outputRWStream.close();
			
			updateCategories(outputMD, outLevs);	
			
			return true;
		}
		
		/**
		 * Logical Indexing
		 * Assign values when true.
		 * Inputs:
		 *   o.cnk - orig data
		 *   i0.cnk - index data
		 *   v.cnk - value data
		*/
		protected boolean  
		logicalIndexing(DataCacheRowBuf unusedInBuf, DataCacheRowBuf indBuf, DataCacheRowBuf outputBuf, DataInputStream indInputStream, 
							XTMetaData outputMD, long ni, long nr) throws Exception
		{
			// Each logical index maps to one output row by position, so the two counts must match.
			if (ni != nr) throw new RuntimeException( "number of logical indices must match number of rows.");

			/* The value is here*/
			XTMetaData valueMD        =  getInputMetaData(2);
			RandomAccessFile valueStream = new RandomAccessFile(getInputDataFile(), "r");
			DataCacheRowBuf  valueBuf = new DataCacheRowBuf(valueMD);

			int valueBytesPerRow = valueBuf.getBytesPerRow();
			byte[] valueData = new byte[valueBytesPerRow];
				
			long numValueColumns = valueMD.getNumColumns();
			long numValueRows    = valueMD.getNumRows();  
			
			/* read/write stream for output cache data */
			RandomAccessFile outputRWStream = new RandomAccessFile(getOutputDataCacheFileName(0), "rw");
			int bytesPerRow = outputBuf.getBytesPerRow();
			byte[] rowData = new byte[bytesPerRow];
			
		    Vector[][] levs = getLevelVectors(valueMD, outputMD);
		    Vector[] valLevs = levs[0];
		    Vector[] outLevs = levs[1];

			boolean changeRow;
			long i = 0;
			long v = 0;
			long seekPos = 0;
			long valSeekPos = 0;
			/* Loop through logicalIndicies and copy the next value row when the index is true, i is zero-based*/
			for( i=0; i<ni; i++)
			{
				indBuf.readRow(indInputStream);
				// Only values whose floor is exactly 1 count as true. A value of 0, 2, -1 or NaN
				// leaves the output row unchanged.
				changeRow = Math.floor(indBuf.getDouble(0)) == 1? true : false;
				
				if( changeRow)
				{					
					/* if we're run out of values, reset back to the first */
					if( ++v > numValueRows)
					{
	 					valSeekPos = 0;
	 					v = 1;
					}				
					/* Read the value row */
					valueStream.seek(valSeekPos);
					valueStream.read(valueData);
					valueBuf.readRow(valueData, 0);
					
					/* Read the output row */
					outputRWStream.seek(seekPos);
					outputRWStream.read(rowData);
					outputBuf.readRow(rowData, 0);
					
					int defCol = 0;
					for(int c=0; c<m_inColNums.length; c++)
					{
						int inputColNum = defCol++; 
						copyColumn(valueBuf, inputColNum, valLevs[inputColNum], outputBuf, m_outColNums[c], outLevs[m_outColNums[c]]);
					
						if( defCol == numValueColumns)
						   defCol = 0;
					}
				
					
					/* Write out the new row */
					outputRWStream.seek(seekPos);
					outputRWStream.write(outputBuf.getDataBytes());
					
					valSeekPos += valueBytesPerRow;
				}
				seekPos += bytesPerRow;						
			}
			valueStream.close();
			outputRWStream.close();
			
			updateCategories(outputMD, outLevs);	
			
			return true;
		}
		
		protected String
		getInputDataFile()
		{
			return this.getInputDataCacheFileName(2);
		}
		
		protected String
		getInputDataBlobFile()
		{
			return getNetworkManager().getInputDataBlobFileName(getNodeID(), 2);
		}
		
		protected String
		getSetDataFile()
		{
			return getInputDataFile() ;
		}
		
		protected String
		getSetDataBlobFile()
		{
		return getInputDataBlobFile();
		}
		
		protected String
		getIndexFile()
		{
		return getInputDataCacheFileName(1);
		}
		
		protected XTMetaData
		getOutputMD() throws Exception
		{
		return getOutputMetaData(0);
		}
		
		/**
		 * Converts the output columns that receive string values to string columns.
		 */
		private class CoersionEngineNode extends ModifyColumnsEngineNode
		{
			public CoersionEngineNode()
			{
			}
		}
}
