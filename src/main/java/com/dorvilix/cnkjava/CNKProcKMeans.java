/*
 * Configures K-means clustering: the caller supplies a model string and a cluster count as
 * properties. The fitted model comes back under a different key.
 */
package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcKMeans</p>
 * <p>Description: This class encapsulates running the K means clustering
 * method.</p>
 */
public class CNKProcKMeans
    extends CNKProc {
  public void createPeerObject() {
    this.createCNKObject("cnkmisc", new String[] {"CNKProcKMeans", "CNKProc", "CNKObj"});
  }

  public CNKProcKMeans() {
  }

  public CNKProcKMeans(CNKBuf inbuf, int numRows) {
    this();
    setInbuf(inbuf);
    setNumRows(numRows);
  }

  public void setModel(String modelXML) {
    setProp("model.imml", modelXML);
  }

  /**
   * The cluster count is boxed as a Long, not an Integer.
   */
  public void setNClusters(long k) {
    setProp("N.clusters", new Long(k));
  }

  /**
   * Reads "fitted.model.pmml", not the "model.imml" key that setModel writes.
   */
  public String getModel() {
    String xml = getStringProp("fitted.model.pmml", null);
    return xml;
  }

}
