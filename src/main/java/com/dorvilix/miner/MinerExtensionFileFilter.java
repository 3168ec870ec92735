package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * This class extends FileFilter and is used by miner for generating the file filters
 * on the FileDialog
 *
 */
public class MinerExtensionFileFilter
extends FileFilter
{
    String[] extList;
    String description;

    /**
     * Constructs the filter object for a single extension with the given description.
     */
    public MinerExtensionFileFilter(String ext, String descr)
    {
	extList = new String[1];
	extList[0] = ext;
	description = descr;
    }

    /**
     * Constructs the filter object for several extensions with the given description.
     */
    public MinerExtensionFileFilter(String[] ext, String descr)
    {
	extList = ext;
	description = descr;
    }

    public boolean accept(File file)
    {
        boolean status = true;

        // Directories always pass. An empty first extension accepts every file.
        status = file.isDirectory() || extList[0].equals("");
        if (!status)
        {
            // The name is lower-cased before matching, so extensions must be given in lower case
            // to match.
            String fileName = file.getName().toLowerCase();

            for (int i = 0; i < extList.length; i++)
            {
                status = (status || fileName.endsWith(extList[i]));
            }
        }

        return status;
    }

    /**
     * Returns a text describing what the accepted files are.
     */
    public String getDescription()
    {
	return description;
    }

    /**
     * This value is static and shared by all dialogs. It holds the result of the most recent
     * chooser action.
     */
    private static int fileChooserReturnValue = JFileChooser.CANCEL_OPTION;

    /**
     * Shows the file chooser in a modal dialog with the given width.
     *
     * @return <code>JFileChooser.APPROVE_OPTION</code>,
     * <code>JFileChooser.CANCEL_OPTION</code> or
     * <code>JFileChooser.ERROR_OPTION</code>.
     */
    public static int showWideFileChooserDialog(final JFileChooser fileChooser, int width) {

        String title = fileChooser.getDialogTitle();
        if ( title == null ) {
            title = "Select File";
        }

        // Default the approve button text to "OK".
        if ( fileChooser.getApproveButtonText() == null ) {
            fileChooser.setApproveButtonText("OK");
        }

        // The dialog is modal, so show() below blocks until the listener hides the dialog.
        final JDialog fileChooserDialog = new JDialog(MinerApp.getMainFrame(), title, true);



        Container contentPane = fileChooserDialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(fileChooser, BorderLayout.CENTER);
        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String commandString = ae.getActionCommand();

                if ( commandString.equals("ApproveSelection")) {
                    fileChooserReturnValue = JFileChooser.APPROVE_OPTION;
                } else if (  commandString.equals("CancelSelection")) {
                    fileChooserReturnValue = JFileChooser.CANCEL_OPTION;
                } else {
                    // Unexpected action command.
                    fileChooserReturnValue = JFileChooser.ERROR_OPTION;
                }

                if ( fileChooserDialog != null ) {
                    fileChooserDialog.setVisible(false);

                }

            }
        });

        // The directory is rescanned so files created since the chooser was last shown appear in
        // the list.
        fileChooser.rescanCurrentDirectory();

        fileChooserDialog.pack();

        // Force the width of the file chooser dialog to the given width
        fileChooserDialog.setSize(new Dimension(width,fileChooserDialog.getSize().height));

        // Center the file chooser dialog relative to the main frame
        fileChooserDialog.setLocationRelativeTo(MinerApp.getMainFrame());
        fileChooserReturnValue = JFileChooser.CANCEL_OPTION;
        fileChooserDialog.show();

        // Closing the dialog without a chooser action returns CANCEL_OPTION.
        return fileChooserReturnValue;

    } // public static int showWideFileChooserDialog

}
