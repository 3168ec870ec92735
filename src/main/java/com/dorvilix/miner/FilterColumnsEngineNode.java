package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.Arrays;
import java.util.Vector;

/**
 * Engine node that passes on only the selected columns of its input.
 */
public class FilterColumnsEngineNode
	extends EngineNode
	implements CNKProcJavaTransformExec
{
	
	
	/** Tag in the XTProps used to find the columns to exclude from the list. */
	public static final String		EXCLUDE_COLUMNS_ATTRIBUTE_TAG	= "excludeColumns";
	
	/** Tag in the XTProps used to find the columns to include from the list. */
	public static final String		SQL_INCLUDE_COLUMNS_ATTRIBUTE_TAG	= "sqlIncludeColumns";
	
	
	/**
	 * Empty constructor for the filter columns node.
	 */
	public FilterColumnsEngineNode()
	{
	}

	
	public boolean hasCNKProc()
	{
		return true;
	}
	
	public boolean hasDataCacheProc()
	{
		return false;
	}
	
	public CNKProc procCreate()
	{
		CNKProcJavaTransform	proc = new CNKProcJavaTransform();
		
		proc.setExecObject(this);
		
		return proc;
	}

	/**
	 * Maps the kept column names to input ordinals once, before execute runs on each chunk.
	 */
	public void procSetProperties(
			CNKProc proc)
	{
		Vector			keepNames = getIncludeColumnNames();
		int				n = keepNames.size();

		m_keepInds = new int[n];
		
		XTMetaData metaData = getInputMetaData(0);
		
		for (int i = 0; i < n; i++)
		{
			// a name not found in the input gives -1
			m_keepInds[i] = metaData.nameToOrdinal((String) keepNames.elementAt(i));
		}
		
		// Sort the selection indices so the output columns keep their
		// input order.
		Arrays.sort(m_keepInds);
	}

	public void execute(CNKProcJavaTransform proc)
	{
		int		inputRows	= proc.getChunkInputRows(0);
		
		// Empty chunks produce no output and are skipped.
		if (inputRows < 1)
		{
			return;
		}
		
		int 	numOutputColumns = m_keepInds.length;
		
		for (int outCol = 0; outCol < numOutputColumns; ++outCol)
		{
			int	inCol = m_keepInds[outCol];
			
			// Copies every row of input column inCol into output column outCol, one column at a
			// time.
			proc.copyColumnData(0, outCol,
										0, 0,
										inCol, 0,
										inputRows);
		}
	}

	public XTMetaData calculateOutputMetaData(int outputNum)
	{
		return getInputMetaData(0).selectiveClone(getIncludeColumnNames());
	}
	
	// Input Requirements
	public EngineNode.InputRequirements getInputRequirements(
			int inputNum)
	{
		return EngineNode.InputRequirements.getMinRequirements();
	}

	/**
	 * A non-empty sqlIncludeColumns list wins outright. Otherwise every input column not named in
	 * excludeColumns is kept, in input order. Duplicate exclusions have no extra effect.
	 */
	private Vector getIncludeColumnNames()
	{
		Vector includeColumns = getNodeProperties().getSubProperties(SQL_INCLUDE_COLUMNS_ATTRIBUTE_TAG);
		
		// The exclude list is read only when the include list is empty.
		if (includeColumns.size() > 0)
		{
			return includeColumns;
		}
		
		Vector dropNames = getNodeProperties().getSubProperties(EXCLUDE_COLUMNS_ATTRIBUTE_TAG);
        Vector allNames = getInputMetaData(0).getColumnNames();
        Vector keepNames = new Vector();
        boolean keepFlag = true;
        String curName = "";
        for (int i = 0; i < allNames.size(); i++)
        {
            keepFlag = true;
            curName = (String) allNames.elementAt(i);
            for (int j = 0; j < dropNames.size(); j++)
            {
            	if (curName.equals((String) dropNames.elementAt(j)))
                {
            		keepFlag = false;
                    break;
                }
            }
            if (keepFlag)
            {
            	keepNames.add(curName);
            }
        }

        return keepNames;
	}
	
	
    private int [] m_keepInds;	
}
