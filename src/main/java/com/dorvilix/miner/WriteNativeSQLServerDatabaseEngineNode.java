/*
 * Runs a CNKProcFile procedure whose write-database settings come from procSetWriteDBProperties,
 * with the "NativeSQLServer" type and both flags true. Procedure creation is refused on any
 * platform other than Windows.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * The engine node for native SQL Server Write Database node.
 */
public class WriteNativeSQLServerDatabaseEngineNode extends WriteDatabaseEngineNode
{
  public CNKProc procCreate () throws Exception
  {
    // The exception is thrown before any procedure object exists, so procSetProperties is never
    // reached on other platforms.
    if (!MinerApp.isWindowsOS())
        throw new Exception("Cannot execute node on this platform.");
    CNKProcFile proc = new CNKProcFile();
    return proc;
  }

  public void procSetProperties (CNKProc proc, XTProps props) throws Exception
  {
    procSetWriteDBProperties(proc, props, "NativeSQLServer", true, true);
  }
}
