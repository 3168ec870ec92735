/*
 * Computes covariance and correlation matrices between correlation columns and target columns of
 * the first input, through a CNKProcCov run by the network manager. Column choices come from the
 * node's properties, falling back to all continuous columns, and are filtered to names present in
 * the input. Both matrices are stored in the node cache under "data", while one of them, chosen by
 * the correlation flag, is written to the output data cache as one row per correlation column.
 * calculateOutputMetaData builds the matching schema: a name column followed by one continuous
 * column per target.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProcCov;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

public class CorrelationsEngineNode extends EngineNode
{
	/**
	 * Property keys also read and written by the dialog.
	 */
	public static String CORRELATION_COLUMNS_ATTRIBUTE_TAG = "correlationColumns";
	public static String TARGET_COLUMNS_ATTRIBUTE_TAG = "targetColumns";
	public static String CORRELATIONS_ATTRIBUTE_TAG = "correlation";
	public static String COVARIANCE_ATTRIBUTE_TAG = "covariance";

	public boolean hasCNKProc(){ return false; }
	public boolean hasDataCacheProc(){ return true; }

	/**
	 * Returns the stored correlation columns, or every continuous input column when none are
	 * stored, keeping only names still in the input.
	 */
	private List getRegularColumns()
	{
		XTProps props = getNodeProperties();
		Vector v = props.getSubProperties(CORRELATION_COLUMNS_ATTRIBUTE_TAG);
		if (v.size() < 1) {
			// No columns chosen: use all continuous input columns
			XTMetaData md = getInputMetaData(0);
			v = md.getDataFieldsWithType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
		}
		return existingColumns(v);
	}

	/**
	 * Keeps only the names that are present in the input metadata.
	 */
	private List existingColumns(List names)
	{
		// Without metadata nothing can be checked, so the names are returned unfiltered.
		XTMetaData md = getInputMetaData(0);
		if (md == null) return names;
		Vector kept = new Vector();
		for (int i=0; i<names.size(); i++)
		{
			String name = (String)names.get(i);
			// Names with a negative ordinal are dropped; kept names stay in their original order.
			if (md.nameToOrdinal(name) >= 0) kept.add(name);
		}
		return kept;
	}

	/**
	 * Falls back to the correlation columns, which yields a square matrix of those columns against
	 * themselves.
	 */
	private List getTargetColumns()
	{
		XTProps props = getNodeProperties();
		List v = props.getSubProperties(TARGET_COLUMNS_ATTRIBUTE_TAG);
		if (v.size() < 1) {
			// No targets chosen: use the correlation columns
			v = getRegularColumns();
		}
		return existingColumns(v);
	}
  
	public boolean executeDataCacheProc() throws Exception 
	{

		CNKProcCov proc = new CNKProcCov();

		List correlationColumnNames = getRegularColumns();
		List targetColumnNames = getTargetColumns();

		int numCorrelationColumns = correlationColumnNames.size();
		int numTargetColumns = targetColumnNames.size();

		// The ordinals are kept so cells pairing a column with itself can be found later.
		int[] correlationColumnNumbers = new int[numCorrelationColumns];
		int[] targetColumnNumbers = new int[numTargetColumns];
		int colNum;

		XTMetaData inputMD = getInputMetaData(0);
		proc.clearCalcColumns();
		for (int i=0; i<numCorrelationColumns; i++)
		{
			// Names missing from the input are dropped from both lists beforehand, so every name
			// here maps to a valid ordinal and takes a row or column in the loops below.
			colNum = inputMD.nameToOrdinal((String)correlationColumnNames.get(i));
			correlationColumnNumbers[i] = colNum;
			if (colNum >= 0) proc.defineCorrelationColumn(colNum);
		}
		for (int i=0; i<numTargetColumns; i++)
		{
			colNum = inputMD.nameToOrdinal((String)targetColumnNames.get(i));
			targetColumnNumbers[i] = colNum;
			if (colNum >= 0) proc.defineTargetColumn(colNum);
		}
		
		// On failure the proc is released and no output is written.
		boolean ok = getNetworkManager().executeCNKProc(getNodeID(), proc);
		if (!ok) {
			procDelete(proc);
			return false;
		}
		else 
		{
			printlnInformation(getNodeName() 
								   + ": values computed using " 
								   + (proc.getTotalRowsProcessed())
								   + " non-missing rows");
		}

		XTProps data = new XTProps();
		// path[0] selects the matrix, path[1] the target name and path[2] the correlation column
		// name; the array is reused for every cell.
		String[] path = {COVARIANCE_ATTRIBUTE_TAG, "x", "y"};

		// Defaults to true, matching the dialog, which selects correlations when no flag is
		// stored.
		boolean outputCorrelation		= getNodeProperties().getBoolean(CORRELATIONS_ATTRIBUTE_TAG, true);

		XTMetaData outputMD = (XTMetaData)getOutputMetaData(0).copy();
        FileOutputStream outputStream = new FileOutputStream(getOutputDataCacheFileName(0));
        BufferedOutputStream outputBuffer = new BufferedOutputStream(outputStream);	
        DataOutputStream outputOutputStream = new DataOutputStream(outputBuffer);
        DataCacheRowBuf outputRowBuf = new DataCacheRowBuf(outputMD);

		path[0] = COVARIANCE_ATTRIBUTE_TAG;
		// Rows follow the correlation columns and cells the targets, with the target index passed
		// first: columns a and b against target t give rows (a, cov(t,a)) and (b, cov(t,b)).
		for(int y = 0; y < numCorrelationColumns; y++) 
		{
			path[2] = (String)correlationColumnNames.get(y);
			for(int x = 0; x < numTargetColumns; x++) 
			{
				path[1] = (String)targetColumnNames.get(x);
				double d = proc.getCovEntry(x, y);
				if(!outputCorrelation) {
					// Cell 0 holds the row's column name and target x goes to cell x+1; the buffer
					// is reused, each row overwriting every cell.
					if (x==0) outputRowBuf.setString(x, path[2]);
					outputRowBuf.setDouble(x+1, d);
				}
				data.set(path, Double.toString(d));
			}
			if(!outputCorrelation) outputRowBuf.writeRow(outputOutputStream);			
		}

		path[0] = CORRELATIONS_ATTRIBUTE_TAG;
		for(int y = 0; y < numCorrelationColumns; y++) 
		{
			path[2] = (String)correlationColumnNames.get(y);
			for(int x = 0; x < numTargetColumns; x++) 
			{
				path[1] = (String)targetColumnNames.get(x);
				double d = proc.getCorEntry(x, y);
				// A column paired with itself is set to exactly 1.0 unless its value is missing,
				// which is kept as is.
				if(((correlationColumnNumbers[y] == targetColumnNumbers[x]) && (!CNKObj.isDoubleNA(d)))) d = 1.0;
				if(outputCorrelation) 
				{
					if (x==0) outputRowBuf.setString(x, path[2]);
					outputRowBuf.setDouble(x+1, d);
				}
				data.set(path, Double.toString(d));
			}
			if(outputCorrelation) outputRowBuf.writeRow(outputOutputStream);			
		}
		// Both matrices go to the cache, whichever one was written to the file.
		setNodeCache("data", data);

        outputOutputStream.close();
        // One output row was written per correlation column.
        outputMD.setNumRows(numCorrelationColumns);
        setOutputMetaData(0, outputMD);

		procDelete(proc);
		return(true);
	}
	
    public EngineNode.InputRequirements getInputRequirements(int inputNum) 
    {
        // Every input gets the minimum requirements.
        return(EngineNode.InputRequirements.getMinRequirements());
    }

    public XTMetaData calculateOutputMetaData(int outputNum) 
    {
        try 
        {
			List columns = getRegularColumns();
			List targets = getTargetColumns();
			
			int maxString = 0;
			int numRegularColumns = columns.size();
			for (int i=0; i<numRegularColumns; i++)
			{
				String columnName = (String)columns.get(i);
				maxString = Math.max(maxString, (columnName == null) ? 0 : columnName.length());
			}
			// The name column is as wide as the longest correlation column name plus 4: names age
			// and income give 6 + 4 = 10.
			maxString = maxString + 4;

			// The header follows the same flag as executeDataCacheProc, so the schema matches the
			// rows written there.
			boolean outputCorrelation = getNodeProperties().getBoolean(CORRELATIONS_ATTRIBUTE_TAG, true);
			XTMetaData outputMD = new XTMetaData();
			if(outputCorrelation) outputMD.appendStringDataField("Correlations", maxString);
			else outputMD.appendStringDataField("Covariances", maxString);

			for (int i=0; i<targets.size(); i++)
			{
				outputMD.appendContinousDataField((String)targets.get(i));
			}
			return(outputMD);
        } 
        catch(Exception e) 
        {
        	// Any exception yields null metadata after its stack trace is printed.
        	e.printStackTrace();
            return(null);
        }
	}	
}
