/*
 * Dialog for choosing an output location. It reuses the read-file dialog with its own label,
 * hotkey and a browser limited to .txt files.
 */
package com.dorvilix.miner;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class GenerateInputDialog extends ReadPMMLFileDialog {

    /**
     * Lazily creates one shared instance, which the browse action also uses as its parent.
     */
    public static GenerateInputDialog getGenerateInputDialog() {
        if (m_GenerateInputDialog == null) {
            m_GenerateInputDialog = new GenerateInputDialog();
        }
        return m_GenerateInputDialog;
    }

    public GenerateInputDialog() {
        super();
    }

    protected String getFilenameLabelText() {
        return MinerApp.getText("GenerateInputDialog_outputDir");
    }

    protected char getFilenameLabelHotkey() {
        return MinerApp.getText("GenerateInputDialog_outputDirHotkey").charAt(0);
    }

    public void createActions() {
        super.createActions();

        // Built after the inherited actions, so it replaces the superclass browse action.
        m_browseAction = new AbstractAction(MinerApp.getText("ReadPMMLFileDialog_browse")) {
            public void actionPerformed(ActionEvent e) {
                ReadOtherFileDialog.browseReadFileName(m_GenerateInputDialog, m_fileNameTextField,
                        m_extensionList, m_typeDescriptionList, null);
            }
        };
    }


    private static GenerateInputDialog m_GenerateInputDialog = null;
    /**
     * Parallel to m_extensionList: description i belongs to extension row i, so both arrays must
     * keep the same length.
     */
    protected static String[] m_typeDescriptionList =
            {
                "Text files (*.txt)"
            };

    protected static String[][] m_extensionList =
            {
                {".txt"}
            };
}
