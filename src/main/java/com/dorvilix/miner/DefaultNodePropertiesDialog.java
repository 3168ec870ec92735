package com.dorvilix.miner;

import java.awt.event.ActionEvent;

import javax.swing.JScrollPane;

/**
 * Dialog for the default properties of a library node: the palette is shown as in the
 * create-node dialog, and OK opens the properties dialog of the chosen node, whose settings
 * become the library entry's defaults (DragAndDropTree.doDefaultProperties).
 */
public class DefaultNodePropertiesDialog extends CreateNodeDialog
{
  public DefaultNodePropertiesDialog(MinerFrame mf)
  {
    super(mf, MinerApp.getText("MinerApp_action_defaultNodeProperties"), false);
  }

  /**
   * OK: opens the properties dialog of the node selected in the current tab.
   */
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // The selected palette tab must be a scroll pane whose viewport holds the node tree as its
      // first component; any other layout throws here, and the exception is only printed.
      DragAndDropTree dndTree =
        (DragAndDropTree)((JScrollPane)m_explorer.getSelectedComponent()).
        getViewport().getComponent(0);
      // This dialog is disposed before the chosen node's properties dialog opens.
      dispose();
      dndTree.doDefaultProperties();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
