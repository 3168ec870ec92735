package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The SetRole node handles all the role assignation nodes
 * (dependent, independent, information, prediction) via a single class.
 */
public class SetRolesEngineNode extends EngineNode {
  
  public boolean hasCNKProc() {
    return false;
  }
  
  public boolean hasDataCacheProc() {
    return true;
  }
  
  public XTMetaData calculateOutputMetaData(int outputNum)  {
    XTMetaData md=(XTMetaData)(getInputMetaData(0).clone());
    XTProps props = getNodeProperties();

    // grab the column role sub-properties
    // assign new roles for each of the variables
    List roleVars = props.getSubProperties("columnRoles");
    // Each child of columnRoles names a column, and its value names the role to give it.
    for (int i = 0; i < roleVars.size(); i++) {
      String roleVar = (String) roleVars.get(i);
      String roleType = props.getValue(new String[] { "columnRoles", roleVar });
      
      // assign the new role
      if (("dependent".equals(roleType)) || ("depedent".equals(roleType))) { // DEP
        md.setDataFieldRoleDependent(roleVar);
      } else if (("independent".equals(roleType)) || ("indepedent".equals(roleType))) { // INDEP
        md.setDataFieldRoleIndependent(roleVar);
      } else if ("information".equals(roleType)) { // INFORMATION
        md.setDataFieldRoleInformation(roleVar);
      } else if ("prediction".equals(roleType)) { // PREDICTION
        // Any other role value leaves the column's role as it came from the input.
        md.setDataFieldRolePrediction(roleVar);
      }
    }
    return md;
  }

  public boolean executeDataCacheProc() throws Exception {
    // A SetRoles node just sets meta-data so to execute it we just copy the data
    String inFile=getInputDataCacheFileName(0);
    String outFile=getOutputDataCacheFileName(0);

    // The data is copied unchanged; only the metadata differs from the input.
    copyFile(inFile,outFile);
    
    // Update the output meta data.
    setOutputMetaData(0,calculateOutputMetaData(0));
    return true;
  }
  
  /**
   * Utility method to copy a file.  
   * @param fromFile File to copy from.
   * @param toFile File to copy to.
   */
  public static void copyFile(String fromFile,String toFile) {
    // Copies in blocks of 4096 bytes until read returns -1.
    byte[] buf = new byte[4096];
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    try {
      bis = new BufferedInputStream(new FileInputStream(fromFile));
      bos = new BufferedOutputStream(new FileOutputStream(toFile));

      int size;
      while ((size = bis.read(buf)) > -1) {
        bos.write(buf, 0, size);
      }   
      bos.flush();
    } catch (Exception ex) {
      // copy errors are passed on to the caller
      throw new RuntimeException(ex);
    } finally {
      try {
        if (bis != null) bis.close();
        // If closing the input throws, the output is not closed.
        if (bos != null) bos.close();
      } catch (Exception ex) {}
    }       
  }  
}
