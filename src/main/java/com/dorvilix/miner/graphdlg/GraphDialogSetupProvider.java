package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.Viewable;

import java.awt.Frame;

/**
This provides a framework that the graph dialog can ask for items
it needs to do its job, and can be inherited by any tree viewer
which needs to display graph dialogs.
*/
public interface GraphDialogSetupProvider {

  /** returns the top level frame of the viewer */
  Frame getParentFrame();

  /** returns the underlying node model */
  Viewable getNodeModel();

  /** specifies the port number connected by the viewer */
  int getPortNumber();

  /**
  specifies whether the input or output port of the node
  is used
  @return true if InputPort, false otherwise
  */
  boolean isInputPort();

}
