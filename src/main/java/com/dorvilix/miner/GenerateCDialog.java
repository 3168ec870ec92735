/*
 * Dialog for choosing the output directory of code generation. It reuses the write-file dialog
 * with its own label, hotkey and a directory browser.
 */
package com.dorvilix.miner;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class GenerateCDialog extends WritePMMLFileDialog
{

    /**
     * Lazily creates one shared instance; later calls return the same dialog.
     */
    public static GenerateCDialog getGenerateCDialog()
    {
        if (m_GenerateCDialog == null)
        {
            m_GenerateCDialog = new GenerateCDialog();
        }
        return m_GenerateCDialog;
    }

    /**
     * Returns true when the absolute path does not exist yet or the user answers Yes to the
     * replace prompt; No or Cancel returns false.
     */
    private boolean checkOverwrite(String dirName) {
        String absDirName = MinerApp.getAbsolutePath(dirName);
        if (new File(absDirName).exists()) {
            String msg = MinerApp.getText("ReadOtherFileDialog_msg_fileAlreadyExists")
                    + "\n"+ absDirName + "\n\n"+
                    MinerApp.getText("ReadOtherFileDialog_msg_saveProperties");
            int val = AcceleratorOptionPane.showYesNoCancelDialog(this, msg,
                    MinerApp.getText("ReadOtherFileDialog_msg_replaceFile"),JOptionPane.WARNING_MESSAGE);

            if (val != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        return true;
    }

    public void onOk()
    {
        super.onOk();
    }

    public void createActions()
    {
        // The superclass actions are built first, so the browse action assigned here replaces the
        // inherited one.
        super.createActions();

        m_browseAction = new AbstractAction(MinerApp.getText("ReadPMMLFileDialog_browse"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // Browses with the shared instance as parent and writes the chosen directory into
                // the name field.
                ReadOtherFileDialog.browseWriteDirectory(m_GenerateCDialog, m_fileNameTextField);
            }
        };
    }

    protected String getFilenameLabelText()
    {
        return MinerApp.getText("GenerateCDialog_outputDir");
    }

    protected char getFilenameLabelHotkey()
    {
        return MinerApp.getText("GenerateCDialog_outputDirHotkey").charAt(0);
    }

    private static GenerateCDialog m_GenerateCDialog = null;
}
