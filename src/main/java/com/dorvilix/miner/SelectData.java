/*
 * Adjusts the inherited select-data step using the first input's metadata: with no columns chosen,
 * every input column is output; with only some chosen, the rest follow, and the read range ends at
 * the last input row.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;

import java.util.Vector;

/**
 * The implementation for the core
 * select data function.
 */
public class SelectData extends BDLManager.SelectData {
  
  /**
   * Create and initialize an instance of this function.
   */
  public SelectData() {
  }

  public void procSetProperties(CNKProc p) throws Exception {
    super.procSetProperties(p);
    // The end row is the last zero-based row index, e.g. 100 input rows gives 99.
    m_toRow = getInputMetaData(0).getNumRows()-1;
  } 
  
  public int[] getSelectedColumnNums() {
    int[] ret = super.getSelectedColumnNums();
    XTMetaData iMD = getInputMetaData(0);
    if (ret.length == 0) {
      ret = new int[iMD.getNumColumns()];
      for (int i=0; i<ret.length; i++) {
        ret[i] = i;
      }
    } else if (ret.length != iMD.getNumColumns()) {
      // Via the override below, the names cover the chosen columns and then the unchosen ones,
      // each mapped back to its input ordinal.
      Vector names = getOutputColumnNames();
      ret = new int[names.size()];
      for (int i=0; i<ret.length; i++) {
        String outputCol = (String)names.get(i);
        int inputCol = iMD.nameToOrdinal(outputCol);
        ret[i] = inputCol;
      }
    }
    return ret;
  }

  public Vector getOutputColumnNames() {
    Vector ret = super.getOutputColumnNames();
    XTMetaData iMD = getInputMetaData(0);
    if (ret.size() == 0) {
      ret = iMD.getColumnNames();  
    } else if (ret.size() != iMD.getNumColumns()) {
      // Unchosen input columns are appended in input order, e.g. choosing [c] from [a, b, c]
      // yields [c, a, b].
      for (int i=0; i<iMD.getNumColumns(); i++) {
        String c = iMD.ordinalToName(i);
        if (!ret.contains(c))
          ret.add(c);
      }
    }
    return ret;
  }
}
