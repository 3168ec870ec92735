/*
 * Processor created from "cnkmisc" that reports covariance and correlation entries, each read by a
 * pair of indices. Columns are set with clearCalcColumns followed by the define calls, each of
 * which sends one column number wrapped in a one-element array. getStatus adds the rows processed
 * and the node count to the inherited status.
 */
package com.dorvilix.cnkjava;

public class CNKProcCov extends CNKProc
{
  public void createPeerObject ()
  {
    createCNKObject ("cnkmisc", new String[] {"CNKProcCov", "CNKProc", "CNKObj"});
  }

  public CNKProcCov() {}


  public CNKProcCov(CNKBuf inbuf, int num_rows) {
     this();
     setInbuf(inbuf);
     setNumRows(num_rows);
  }


  public double getCovEntry(int level1, int level2) {
    double value= getDoubleProp("cov.entry",
      new Object[] {new Integer(level1),new Integer(level2)});
    return value;
  }


public double getCorEntry(int level1, int level2) {
    double value= getDoubleProp("cor.entry",
      new Object[] {new Integer(level1),new Integer(level2)});
    return value;
  }


  //@test_start
  public void clearCalcColumns() {
    setProp("clear.calc.columns",null);
  }
  
  public void defineTargetColumn(int colnum) {
    setProp("define.target.column",
      new Object[] {new Integer(colnum)});
  }
  
  public void defineCorrelationColumn(int colnum) {
    setProp("define.correlation.column",
      new Object[] {new Integer(colnum)});
  }

  public long getTotalRowsProcessed() {
     return getLongProp("total.rows.processed",null);
  }

  public int getAllocatedNodes() {
     return getIntProp("allocated.nodes",null);
  }

  //@test_end

  public String getStatus()
  {  String val= super.getStatus();
     // As in the other status methods, the comma is added only after a non-empty parent status.
     if (val.length() > 0)
	val += ",";
     val+= "goodrows=" + getTotalRowsProcessed();
     val+= ",nodes=" + getAllocatedNodes();
     return val;
  }

}
