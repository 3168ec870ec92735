/*
 * Writes the node's first input into an S-PLUS chapter as a named variable and, for SDD targets,
 * then dumps it to a file. procCreate builds a flexible transform whose function assigns the input
 * under the chosen name. For SDD files the chapter is a temporary directory made by createSDDTemp;
 * otherwise it is the configured path itself. For SDD only, procExtractResults then runs data.dump
 * from that temporary chapter to the target file, reports the file name and row count, and clears
 * the temporary directory, which invalidateNodeState also clears.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.splus.SplusBadDataException;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.util.StringUtilities;

public class WriteSplusFileEngineNode extends ReadSplusFileEngineNode {

  public void invalidateNodeState() {
    clearSDDTemp();
  }
  
  public boolean hasDynamicOutputs() { return false;}

  /**
   * Builds the S function run by the transform: it returns a list holding an error string when
   * sdir is not a directory or not a chapter; otherwise it assigns the input IM$in1 to variable v
   * in sdir and returns NULL. Both names go through escapeSpecialCharacters before being placed
   * inside quotes.
   */
  public String getWriteFnBody(String splusDir, String varName) {
    String fnBody =       
        "function(IM){\n"+
        "v <- \"" + StringUtilities.escapeSpecialCharacters(varName) + "\"\n" +
        "sdir <- \"" + StringUtilities.escapeSpecialCharacters(splusDir) + "\"\n" +
        "if (!is.dir(sdir)) {return(list(error=paste(\"directory\",sdir,\"not found\")))}\n" +
        "if (!isChapter(sdir)) {return(list(error=paste(\"directory\",sdir,\"is not a valid S-PLUS chapter\")))}\n" +
        "assign(v, IM$in1, where=sdir, immediate=T)\n" +
        "NULL}\n";
    return fnBody;
  }

  /** Create the SDD temp directory as an S-PLUS chapter. If it already exists, this
    * directory is first cleared.
    * @return an array of Strings, first element being the directory name, second being an error string(if an errors occurs)
    */
  public String[] createSDDTemp() {
    try {
      clearSDDTemp();
      String sddTempDirName = getSDDTempDirName();
      String [] ret = {sddTempDirName, ""};
      printlnDebug("creating SDD temp directory " + sddTempDirName);
      String createChapterCmd = getCreateChapterCommand(sddTempDirName);
      String splusExpr = "{" + createChapterCmd + "}";
      // A non-null error from the create-chapter command goes into the second slot, and the
      // directory name is still returned in the first.
      String err = splusEvalGetError( splusExpr );
      if( err != null ) {
        ret[1] = err;
        printlnDebug("error creating SDD temp directory: " + ret[1]);
      }
      else {
        printlnDebug("finished creating SDD temp directory");
      }
      return ret;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Any exception yields an empty name with "unknown error", which procCreate turns into a
      // thrown exception.
      return new String[]{"", "unknown error"};
    }
  }

  public CNKProc procCreate() throws Exception {
    XTProps props = getNodeProperties();

    String varName = getVarName(props);
    if (varName.equals("")) {
      throw new Exception("variable name empty");
    }

    String splusDir = null;
    if (isSDDFile(props)) {
      // create temp SDD directory
      String[] vals = createSDDTemp();
      // An SDD target is first written to the temporary chapter, and a non-empty error slot from
      // createSDDTemp stops the node here.
      if (!vals[1].equals("")) {
        throw new Exception(vals[1]);
      }
      splusDir = (vals[0]);
    }
    else {
      splusDir = (getAbsoluteFileName(props));
    }

    String fnBody = getWriteFnBody(splusDir, getVarName(props));

    CNKProcSplusTransform proc = getNetworkManager().createSplusProc();
    proc.setDefaultStringBytes(this.getWorksheetPropertiesManager().getDefaultStringSize());
    proc.setUseFlexibleTransform(true);
    proc.setTransform(fnBody);
    proc.setTransformTempVariable(SplusScriptEngineNode.getTempSplusVar(this));
    proc.setInputNeedsOneBlock(0,true);

    return proc;
  }

  public void procExtractResults(CNKProc proc) throws Exception {
    // for sdd, call data.dump
    if (isSDDFile(getNodeProperties())) {
      XTProps props = getNodeProperties();
      String varName = StringUtilities.escapeSpecialCharacters(getVarName(props));
      String splusDir = StringUtilities.escapeSpecialCharacters(getSDDTempDirName());
      String fileName = StringUtilities.escapeSpecialCharacters(getAbsoluteFileName(props));
      // Dumps the variable from the temporary chapter to the target file; on error the temporary
      // directory is cleared before rethrowing, so it is not left behind.
      String splusExpr = "{data.dump(\"" + varName + "\",file=\""+fileName+"\",where=\""+splusDir+"\");NULL}";
      String err = splusEvalGetError( splusExpr );
      
      if( err != null ) {
        clearSDDTemp();
        throw new Exception(err);
      }
      else {
        this.printlnInformation(MinerApp.getText("WriteSplusFileEngineNode_msg_fileName")+ fileName);
        // The row count is read from the temporary chapter, so this has to run before the
        // clearSDDTemp call below.
        int numberOfRows = getNumberOfRows(varName, splusDir);
        this.printlnInformation(MinerApp.getText("WriteSplusFileEngineNode_msg_numberOfRowsHandled")+ numberOfRows);
      }
      clearSDDTemp();
    }
  }
  
  /**
   * Returns no table names for SDD files; otherwise lists the table names
   * found in the S-PLUS directory.
   */
  public XTProps getAllTableNames(XTProps currentProps, int maxTableNames) {
    XTProps tnprops = null;
    try {
      tnprops = new XTProps();
      // SDD files have no table list, so an empty props object is returned.
      if (isSDDFile(currentProps)) {
        return tnprops;
      }
      String fileName = getAbsoluteFileName(currentProps);
      getTableNamesFromSplusDir(tnprops, fileName, maxTableNames);
    }
    catch (Exception ex) {
      // if any exception is thrown leave tnprops with just error message
      tnprops.set("tableNameErrors", (ex.getMessage() == null) ? "Unknown error" : ex.getMessage());
    }
    return tnprops;
  }
  
  /**
   * Evaluates nrow of the variable in the chapter and returns it as an int; any evaluation or data
   * error is only logged, and the result is then 0.
   */
  private int getNumberOfRows( String sddFile, String splusDir ){
    int numberOfRows = 0;
    String splusCmd = "return (nrow(get('"+sddFile+"', where = '"+ splusDir +"')))";
    SplusDataResult result = MinerApp.eval(splusCmd);
    if( ! result.hasError() ){
      try {
        numberOfRows = (int)result.getLongData()[0];
      } catch (SplusBadDataException e) {
        printlnDebug( e.getMessage() );
      }
    }else{
      printlnDebug( result.getError() );
    }
      
    return numberOfRows;
  }
  
}
