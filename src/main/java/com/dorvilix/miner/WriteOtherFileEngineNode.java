/*
 * Sets up a file-writing CNK procedure from the node's properties: it resolves filePath to an
 * absolute path, picks the format and fills in the table name. Access codes go through
 * setAccessFileType and take a table name from the file's base name when dbTable is empty. All
 * other codes go to setFileType. Every input accepts the minimum requirements.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

import java.io.File;

public class WriteOtherFileEngineNode extends ReadOtherFileEngineNode {
  public CNKProc procCreate() throws Exception {
    CNKProcFile proc = new CNKProcFile();
    return proc;
  }

  public void procSetProperties(CNKProc proc)
      throws Exception {
    XTProps props = getNodeProperties();

    String fileType = props.getValue("fileType", "");
    String table = props.getValue("dbTable", "");

    String fileName = getNetworkManager().getAbsolutePath(props.getValue(
      "filePath", ""));
    // An empty fileType falls back to the textEncoding property as the format code.
    if (fileType.length() <= 0) {
      fileType = props.getValue("textEncoding", "");
    }
    CNKProcFile fProc = (CNKProcFile) proc;
    fProc.setRead(false);
    fProc.setFileName(fileName);

    // Matches ACCESS2K and any other code starting with ACCESS, plus ACCDB.
    if (fileType.startsWith("ACCESS") || fileType.equals("ACCDB")) {
      setAccessFileType(fProc, fileType);

      if (table.length() == 0) {
        // Get it from the file name
        File f = new File(fileName);
        table = f.getName();
        // Cuts at the last dot, so "sales.q1.mdb" gives "sales.q1"; a name with no dot is used
        // whole.
        int dotIndex = table.lastIndexOf(".");
        if (dotIndex >= 0)
          table = table.substring(0, dotIndex);
      }
    }
    else {
      fProc.setFileType(fileType);
    }


    printlnDebug("writing data to: " + fileName + ", type: " + fileType);


    fProc.setDBTable(table);

    setFileProcWriteCommon(fProc, props);

    // The worksheet name is applied only for EXCEL and EXCELX, and only when it is not empty.
    if ((fileType.equals("EXCEL")) || (fileType.equals("EXCELX"))) {
      String worksheetName = props.getValue("worksheet", "");
      if (worksheetName.length() > 0) {
        fProc.setExcelPageName(worksheetName);
      }
    }

  }

  public EngineNode.InputRequirements getInputRequirements(int inputNum) {
    return EngineNode.InputRequirements.getMinRequirements();
  }


}
