package com.dorvilix.miner;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class WritePMMLFileDialog extends ReadPMMLFileDialog {

  public static WritePMMLFileDialog getWritePMMLFileDialog() {
    if (m_WritePMMLFileDialog == null) {
      m_WritePMMLFileDialog = new WritePMMLFileDialog();
    }
    return m_WritePMMLFileDialog;
  }

  /**
   * Same overwrite confirmation as WriteOtherFileDialog. Declining keeps the dialog open.
   */
  public void onOk() {
    // If file has changed, check if it is ok to overwrite
    if (WriteOtherFileDialog.hasFilenameChanged(this.m_fileNameTextField, getNodeModel().getXTProps()) &&
        !ReadOtherFileDialog.checkOverWriteFile(this,
        m_fileNameTextField.getText())) {
      return;
    }
    super.onOk();
  }

  //  RestoreProperties and save properties are inherited

  public JPanel createOptionsPanel() {
    // true selects the write variant of the shared read/write panel.
    return createReadWriteOptionsPanel(true);
  }

  //  Actions are imported from the base class. The only one we need to override
  //  is the browse action which must set things for the write file name
  public void createActions() {
    super.createActions();

    // Replaces the inherited browse action so the chooser works as a save dialog. Passing a null
    // combo box means there is no type selector to keep in sync.
    m_browseAction = new AbstractAction(MinerApp.getText(
        "ReadPMMLFileDialog_browse")) {
      public void actionPerformed(ActionEvent e) {
        ReadOtherFileDialog.browseWriteFileName(m_WritePMMLFileDialog,
                                                m_fileNameTextField,
                                                m_extensionList,
                                                m_typeDescriptionList,
                                                null);
      }
    };

  }

  private static WritePMMLFileDialog m_WritePMMLFileDialog = null;
}
