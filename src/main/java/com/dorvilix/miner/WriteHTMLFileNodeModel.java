package com.dorvilix.miner;

/**
 * The model for the WriteHTMLFileNode class.  Contains the model for the
 * extended functionality node that writes a model embedded in an HTML
 * document.
 */
public class WriteHTMLFileNodeModel
          extends WritePMMLFileNodeModel
{
  public void showPropertiesDialog (boolean modality)
  {
    // Reuses the session-wide dialog instance rather than building a new one.
    NodeDialog dlg = WriteHTMLFileDialog.getWriteHTMLFileDialog();
    dlg.setModal(modality);
    dlg.show(this);
  }
}
