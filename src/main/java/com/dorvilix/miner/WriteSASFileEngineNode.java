/*
 * Before handing properties to the engine, rejects a transport-file write whose first input has
 * more than 9999 columns (10000 columns throws); other file types pass straight to the superclass.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;

public class WriteSASFileEngineNode extends WriteOtherFileEngineNode {

  public void procSetProperties(CNKProc proc) throws Exception {
    XTProps props = getNodeProperties();

    String fileType = props.getValue("fileType", "");
    if (fileType.equals("SAS_TPT")) {
      XTMetaData inputMD = getInputMetaData(0);  // metadata of the first input
      int numInputColumns = inputMD.getNumColumns();
      if (numInputColumns > 9999) {
        throw new Exception("SAS Transport Files cannot contain more than 9999 columns");
      }
    }

    super.procSetProperties(proc);
  }

}
