/*
 * Wrapper that extends CNKProcPredict and is created from "cnkmisc". It sets input buffer 0 and
 * the row count in its convenience constructor. setModel writes "model.imml", while getModel reads
 * "fitted.model.pmml"; closeFile sends its property with a null value.
 */
package com.dorvilix.cnkjava;

public class CNKProcAglmFit extends CNKProcPredict
{
  public void createPeerObject ()
  {
    createCNKObject ("cnkmisc", new String[] {"CNKProcAglmFit", "CNKProc", "CNKObj"});
  }

  public CNKProcAglmFit() {}


  public CNKProcAglmFit(CNKBuf inbuf, int num_rows) {
     this();
     setInbuf(inbuf);
     setNumRows(num_rows);
  }

  //@test_start
  public void setModel(String ModelXML) {
    setProp("model.imml",ModelXML);
  }
  public String getModel() {
    String xml= getStringProp("fitted.model.pmml",null);
    return xml;
  }
  public void setFile(String aFile) {
    setProp("XMLFile",aFile);
  }
  public void closeFile(){
    setProp("closeFile",null);
  }
  //@test_end

}
