package com.dorvilix.miner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

//----------
// CLASS(ES)
//----------

//-------------------------------------------
// Class PartialMatchEngineNode(engine) partial matchs two sets of features
//-------------------------------------------

public class PartialMatchEngineNode extends MatchEngineNode
{
  /**
   * Results of compareCell and compareRow; only EXACT_MATCH and PARTIAL_MATCH can count as
   * matches.
   */
  static private final int LESS_THAN = -1;
  static private final int EXACT_MATCH = 0;
  static private final int PARTIAL_MATCH = 1;
  static private final int GREATER_THAN = 2;
  //--------------------------------------------
  // This overrides the compareCell( ... ) method
  // in the MatchEngineNode to allow partial
  // matches of string columns.
  // This method returns LESS_THAN/EXACT_MATCH/
  // PARTIAL_MATCH/GREATER_THAN depending upon
  // the results of comparing the two (row, col)
  // values.
  //--------------------------------------------
  protected int compareCell( DataCacheRowBuf preBuf,
                                        DataCacheRowBuf preBuf2,
                                        Vector[] levels,
                                        Vector[] levels2,
                                        int in1,
                                        int in2 )
  {
    // NA sorts below every value, and two NAs are equal.
    if (preBuf.isNA(in1))
    {
      if (preBuf2.isNA(in2))
        return EXACT_MATCH;
      else
        return LESS_THAN;
    }
    if (preBuf2.isNA(in2))
      return GREATER_THAN;
    if (preBuf.isString(in1) && preBuf2.isString(in2))
    {
      String str1 = preBuf.getString(in1);
      String str2 = preBuf2.getString(in2);
      int comp = str1.compareTo(str2);
      if (comp == 0)
        return EXACT_MATCH;
      else if (str2.startsWith(str1))
        return PARTIAL_MATCH;
      else if (comp < 0)
        return LESS_THAN;
      else
        return GREATER_THAN;
    }
    else
    {
      // Any pair that is not two strings compares as in Match, with no partial match.
      int comp = super.compareCell( preBuf, preBuf2, levels, levels2, in1, in2 );
      return (comp < 0) ? LESS_THAN : ((comp > 0) ? GREATER_THAN : EXACT_MATCH);
    }
  }
  //----------------------------------
  // Override compareRow:
  //----------------------------------
  protected int compareRow( DataCacheRowBuf preBuf,
                                        DataCacheRowBuf preBuf2,
                                        Vector[] levels,
                                        Vector[] levels2,
                                        int[] in2toIn1 )
  {
    int ret = EXACT_MATCH;
    for (int i = 0; i < in2toIn1.length; i++)
    {
      int in2 = i;
      int in1 = in2toIn1[i];

      if(in1 != -1) {

        // Both cell indices are in2, so the in2toIn1 mapping only decides which columns take part,
        // not which column of preBuf is read.
        int comp = compareCell( preBuf, preBuf2, levels, levels2, in2, in2 );
        // The first non-matching column decides; a partial column keeps the row partial unless a
        // later column differs.
        if(comp == LESS_THAN || comp == GREATER_THAN) {
          return comp;
        } else {
          if(comp == PARTIAL_MATCH) {
            ret = PARTIAL_MATCH;
          }
        }
      }
    }
    return ret;
  }
  //---------------------------------------
  // The methods getPartialMatchCheck( ... )
  // encapsulate various files and objects
  // for checking partial match results.
  // See isMatch(...).
  //---------------------------------------
  protected RandomAccessFile m_partialMatchCheckFile = null;

  protected RandomAccessFile getPartialMatchCheckFile() {
    // Opened lazily once per run and reused; if the sorted second file is missing this stays null.
    if(m_partialMatchCheckFile == null) {
      try {
        m_partialMatchCheckFile = new RandomAccessFile(m_sortedFile2, "r");
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    return m_partialMatchCheckFile;
  }

  protected DataCacheRowBuf m_partialMatchCheckBuf = null;

  protected DataCacheRowBuf getPartialMatchCheckBuf() {
    if(m_partialMatchCheckBuf == null)
      m_partialMatchCheckBuf = new DataCacheRowBuf(m_sortedMD2);

    return m_partialMatchCheckBuf;
  }

  protected byte[] m_partialMatchCheckData = null;

  protected byte[] getPartialMatchCheckData() {
    if(m_partialMatchCheckData == null) {
      m_partialMatchCheckData =
        new byte[getPartialMatchCheckBuf().getBytesPerRow()];
    }

    return m_partialMatchCheckData;
  }

  protected Vector[][] m_partialMatchCheckLevels = new Vector[2][];

  protected Vector[] getPartialMatchCheckLevels(XTMetaData md, int numCols, int input) {
    // Built once per run, for sorted input1 (0) and sorted input2 (1).
    if(m_partialMatchCheckLevels[input] == null) {
      m_partialMatchCheckLevels[input] = new Vector[numCols];
      for(int i = 0; i < numCols; i++)
        m_partialMatchCheckLevels[input][i] = md.getCategoricalDataFieldLevels(md.ordinalToName(i));
    }

    return m_partialMatchCheckLevels[input];
  }
  //---------------------------------------
  // Override initVars: a new run checks its
  // neighbours in its own sorted input2, so
  // the last run's file, buffers and levels go.
  //---------------------------------------
  protected void initVars() {
    super.initVars();
    if(m_partialMatchCheckFile != null) {
      try {
        m_partialMatchCheckFile.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    m_partialMatchCheckFile = null;
    m_partialMatchCheckBuf = null;
    m_partialMatchCheckData = null;
    m_partialMatchCheckLevels = new Vector[2][];
  }
  //-------------------------------------------------------------
  // Override isMatch(comparisonVal). An EXACT_MATCH is a match.
  // A PARTIAL_MATCH only counts if neither neighbouring row
  // also partially matches.
  //-------------------------------------------------------------
  protected boolean isMatch(int comparisonVal,
                            DataCacheRowBuf preBuf,
                            long rowNum2,
                            int[] in2toIn1) {
    if(comparisonVal == EXACT_MATCH) {
      return true;
    }

    if(comparisonVal == PARTIAL_MATCH) {
      RandomAccessFile raf = getPartialMatchCheckFile();
      DataCacheRowBuf dcrb = getPartialMatchCheckBuf();
      byte[] bytes = getPartialMatchCheckData();
      int numBytes = dcrb.getBytesPerRow();
      // Factor cells compare by their level labels, so the neighbours need the levels as well.
      Vector[] levels = getPartialMatchCheckLevels(getSortedMD(), in2toIn1.length, 0);
      Vector[] levels2 = getPartialMatchCheckLevels(m_sortedMD2, in2toIn1.length, 1);
      //--------------------------------------------
      // partial match: have to examine neighbors
      //--------------------------------------------
      if(rowNum2 != 0) {
        try {
          raf.seek((rowNum2 - 1) * numBytes);
          raf.read(bytes, 0, numBytes);
          dcrb.setData(bytes, 0);

          if(compareRow(preBuf, dcrb, levels, levels2, in2toIn1) ==
             PARTIAL_MATCH) {
            // A neighbour that also partially matches makes the match ambiguous, so it is
            // rejected.
            return false;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // The last row has no following neighbour; read errors on either side fall back to accepting
      // the match.
      if(rowNum2 != m_sortedMD2.getNumRows() - 1) {
        try {
          raf.seek((rowNum2 + 1) * numBytes);
          raf.read(bytes, 0, numBytes);
          dcrb.setData(bytes, 0);

          if(compareRow(preBuf, dcrb, levels, levels2, in2toIn1) ==
             PARTIAL_MATCH) {
            return false;
          }

          return true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      return true;
    }

    return false;
  }
  //-------------
  // Override isGreaterThan:
  //-------------
  protected boolean isGreaterThan(int comparisonVal) {
    return (comparisonVal == GREATER_THAN);
  }

  //----------------+++++++++++++++
  // end class PartialMatchEngineNode
  //----------------+++++++++++++++
}
