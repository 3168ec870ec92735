/*
 * Configures a file-based CNK procedure that writes a node's data to a Native Sybase database,
 * handing the property mapping to procSetWriteDBProperties. Table-name lookup is routed through
 * MinerApp.runInMainThread on Solaris in interactive mode; otherwise it goes straight to the
 * inherited lookup.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * Class which implements a Write Native Sybase Database Engine Node
 */
public class WriteNativeSybaseDatabaseEngineNode extends WriteDatabaseEngineNode {
  /** Default constructor */
  public WriteNativeSybaseDatabaseEngineNode() {}

  public CNKProc procCreate() throws Exception {
    CNKProcFile proc = new CNKProcFile();
    return proc;
  }

  public void procSetProperties(CNKProc proc, XTProps props)
      throws Exception {
    procSetWriteDBProperties(proc, props, "NativeSybase", true, true);
  }

  /**
   * Lets the Runnable below reach the inherited getAllTableNames through thisObj. Calling the
   * override there would route back into the Solaris branch.
   */
  public XTProps doSuperGetAllTableNames(XTProps currentProps, int maxTableNames)
  {
    return super.getAllTableNames(currentProps, maxTableNames);
  }

  /**
   * Carries the result out of the Runnable; it is cleared before each call.
   */
  private XTProps m_savedTableNames = null;

  public XTProps getAllTableNames(XTProps currentProps, int maxTableNames) {
    if ( MinerApp.isSolarisOS() && MinerApp.isInteractive() )
    {
      final WriteNativeSybaseDatabaseEngineNode thisObj = this;
      final XTProps thisCurrentProps = currentProps;
      final int thisMaxTableNames = maxTableNames;
      m_savedTableNames = null;
      MinerApp.runInMainThread ( new Runnable ( )
        { public void run()
        {
          m_savedTableNames = thisObj.doSuperGetAllTableNames(thisCurrentProps, thisMaxTableNames);
        }
      }
      );
      // Takes whatever the Runnable stored once runInMainThread returns, then clears the field so
      // the list is not retained between lookups.
      XTProps val = m_savedTableNames;
      m_savedTableNames = null;
      return val;
    }
    else return super.getAllTableNames(currentProps, maxTableNames);
  }


}
