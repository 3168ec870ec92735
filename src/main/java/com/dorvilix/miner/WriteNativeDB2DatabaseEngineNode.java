/*
 * Runs a CNKProcFile procedure whose write-database settings come from procSetWriteDBProperties,
 * with the "NativeDB2" type and the flags true and false.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * The engine node for Write Native DB2 Database
 */
public class WriteNativeDB2DatabaseEngineNode extends WriteDatabaseEngineNode
{
  public CNKProc procCreate () throws Exception
  {
    CNKProcFile proc = new CNKProcFile();
    return proc;
  }

  public void procSetProperties (CNKProc proc, XTProps props) throws Exception
  {
    procSetWriteDBProperties(proc, props, "NativeDB2", true, false);
  }
}
