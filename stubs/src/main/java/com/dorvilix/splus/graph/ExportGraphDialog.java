/*
 * Stand-in for the statistics engine client's graph export dialog
 * (com.dorvilix.splus.graph.ExportGraphDialog; extended by the program's
 * com.dorvilix.miner.graph.ExportGraphDialog): a modal file chooser whose filters give the file
 * type. Each filter's description ends with the type in parentheses, e.g. "(PNG)".
 */
package com.dorvilix.splus.graph;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.util.FileUtilities;

public class ExportGraphDialog extends JDialog {
    protected ExportGraphCommand m_cmd;
    protected JFileChooser m_fileChooser;
    /** True when the user chose a file and confirmed it. */
    public boolean m_ok = false;

    public ExportGraphDialog(ExportGraphCommand cmd, Frame owner) {
        super(owner, "Export Graph", true);
        m_cmd = cmd;
        m_fileChooser = new JFileChooser(SplusSystem.getCwd());
        m_fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        m_fileChooser.setAcceptAllFileFilterUsed(false);
        int types = cmd.canEncodeSPJ() ? ExportGraphCommand.SPJ + 1 : ExportGraphCommand.SPJ;
        final FileFilter[] filters = new FileFilter[types];
        for (int i = 0; i < types; i++) {
            String name = ExportGraphCommand.TYPE_NAMES[i];
            filters[i] = new FileNameExtensionFilter(name + " file (" + name + ")", ExportGraphCommand.EXTENSIONS[i]);
            m_fileChooser.addChoosableFileFilter(filters[i]);
        }
        m_fileChooser.setFileFilter(filters[cmd.getImageType() < types ? cmd.getImageType() : 0]);
        m_fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                    if (m_fileChooser.getSelectedFile() == null) return;
                    for (int i = 0; i < filters.length; i++) {
                        if (filters[i] == m_fileChooser.getFileFilter()) m_cmd.setImageType(i);
                    }
                    setImageFilename();
                    if (!FileUtilities.confirmSaveAs(ExportGraphDialog.this, m_cmd.getImageFilename())) return;
                    SplusSystem.setCwd(m_fileChooser.getCurrentDirectory());
                    m_ok = true;
                }
                dispose();
            }
        });
        getContentPane().add(m_fileChooser);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Hands the chosen file to the command. */
    protected void setImageFilename() {
        m_cmd.setImageFilename(m_fileChooser.getSelectedFile().getPath());
    }
}
