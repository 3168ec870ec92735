package com.dorvilix.miner.graphdlg.controls;

/**
 * MinerDataColumnListProvider allows controls to interact with list
 * box controls in source data and other data set selectors.
 *
 */
public interface MinerDataColumnListProvider
{
  /**
   * getColumnList() returns an array of Strings, which make up the list
   * of columns in the data set.
   */
  public String[] getColumnList();

  /**
   * registerColumnControl() registers list controls that need to be updated
   * when the list changes.  The controls shall be informed when the source
   * list changes.
   *
   * @param control a list box (or combo box) that needs to be update
   * when the source data set controlled by MinerDataColumnListProvider
   * changes its names.
   */
  public void registerColumnControl(MinerControlMethods control);

}
