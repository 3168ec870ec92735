/*
 * Writes a node's fitted model as a PMML file through the data cache path instead of a CNK
 * procedure. The stored path is resolved and made absolute, missing parent folders are created,
 * and the model is run through the IMML-to-PMML XSL transform into the file.
 */
package com.dorvilix.miner;

import java.io.File;
import java.io.FileOutputStream;

public class WritePMMLFileEngineNode extends EngineNode {
  public WritePMMLFileEngineNode() {
  }

  public boolean hasDataCacheProc() {
    return true;
  }

  public boolean hasCNKProc() {
    return false;
  }

  public boolean executeDataCacheProc() throws Exception {

    XTProps props = getNodeProperties();
    String filename = getNetworkManager().getAbsolutePath(props.getValue(
      "filePath"));

    // Ensure absolute path
    filename = new File(filename).getAbsolutePath();

    XMLTree fittedModel = getModel();
    if (fittedModel != null) {
      File outputFile = new File(filename);
      File parentDir = outputFile.getParentFile();
      if (parentDir != null && !parentDir.exists()) {
        parentDir.mkdirs();
      }
      FileOutputStream os = new FileOutputStream(filename);
      fittedModel.applyXSLTransform(os, XMLTree.IMML_TO_PMML_XSL_FILE);
      os.close();
    } else {
      // A null model is only logged; the method still returns true.
      printlnError("Model is null.  Cannot create PMML.");
    }

    return true;
  }
}
