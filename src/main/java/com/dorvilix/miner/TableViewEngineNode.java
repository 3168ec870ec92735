/*
 * Engine node for table viewing that builds no CNK procedure and reports a data-cache step that
 * succeeds without doing any work.
 */
package com.dorvilix.miner;

public class TableViewEngineNode extends EngineNode
{
	public TableViewEngineNode()
	{
	}

	public boolean hasCNKProc()
	{
		return false;
	}

	public boolean hasDataCacheProc()
	{
		return true;
	}

	public boolean executeDataCacheProc()
		throws java.lang.Exception
	{
		return true;
	}
	
	public InputRequirements getInputRequirements(int inputNum)
	{
		return InputRequirements.getPermanentInputRequirements();
	}
}
