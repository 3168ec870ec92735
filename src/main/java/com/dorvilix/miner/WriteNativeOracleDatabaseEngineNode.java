/*
 * Runs a CNKProcFile procedure whose write-database settings come from procSetWriteDBProperties,
 * with the "NativeOracle" type and the flags false and true.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * The engine node for Write Native Oracle Database node
 */
public class WriteNativeOracleDatabaseEngineNode extends WriteDatabaseEngineNode
{
  public CNKProc procCreate ()
  {
    CNKProcFile proc = new CNKProcFile();
    return proc;
  }

  public void procSetProperties (CNKProc proc, XTProps props) throws Exception
  {
    procSetWriteDBProperties(proc, props, "NativeOracle", false, true);
  }
}
