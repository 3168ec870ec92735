/*
 * Processor wrapper created from the "cnkmisc" library. The convenience constructor sets input
 * buffer 0 and the row count. Model text is written under "model.imml" but read from
 * "fitted.model.pmml", so getModel does not echo what setModel stored.
 */
package com.dorvilix.cnkjava;

public class CNKProcAglm extends CNKProc
{
  public void createPeerObject ()
  {
    createCNKObject ("cnkmisc", new String[] {"CNKProcAglm", "CNKProc", "CNKObj"});
  }

  public CNKProcAglm() {}


  public CNKProcAglm(CNKBuf inbuf, int num_rows) {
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
    // Sends the property with a null value, as a command with no argument.
    setProp("closeFile",null);
  }
  //@test_end

}
