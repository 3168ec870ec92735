/*
 * Stand-in for the statistics engine client's file utility
 * (com.dorvilix.splus.util.FileUtilities). Plain code, for real.
 */
package com.dorvilix.splus.util;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

public class FileUtilities {
    private FileUtilities() {
    }

    /**
     * Asks before a file is overwritten: true when the file does not exist, otherwise true only
     * when the user answers Yes to the modal "replace it?" question shown over the parent.
     */
    public static boolean confirmSaveAs(Component parent, String fileName) {
        File file = new File(fileName);
        if (!file.exists()) return true;
        int answer = JOptionPane.showConfirmDialog(parent,
            file.getPath() + " already exists.\nDo you want to replace it?",
            "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return answer == JOptionPane.YES_OPTION;
    }
}
