package com.dorvilix.miner;

import javax.swing.JPanel;

public class SetRolesDialog extends NodeDialog {
  private SetRolesPanel setRolesPanel;
  
  // restore the panel properties based on the stored model values
  public void restoreProperties() {
    super.restoreProperties();
    setRolesPanel.restoreProperties(getNodeModel());
  }
  
  // save the panel properties into the stored model
  public void saveProperties() throws DialogException {
    super.saveProperties();
    setRolesPanel.saveProperties(getNodeModel());
  }
  
  // return the single shared instance of the dialog
  public static SetRolesDialog getInstance() {
    // Lazily created; there is no synchronisation, so it is expected to be called from one thread.
    if (instance == null) {
      instance = new SetRolesDialog();
    }
    return instance;
  }
  
  // create the dialog
  private SetRolesDialog() {
    setSize(500, 400);
    setResizable(true);
  }
  
  // create the options panel to send to the dialog
  public JPanel createOptionsPanel() {
    // The panel is built with the dialog's ok action.
    setRolesPanel = new SetRolesPanel(okAction);
    return setRolesPanel;
  }
  
  // the single instance of the dialog
  private static SetRolesDialog instance = null;
}
