/*
 * Shows a block of text in a monospaced, non-editable, scrolling frame. Its File menu can save the
 * text, print it, open print setup, or close the frame. Saving writes through the server file
 * handler in a loop around a save dialog. Printing uses a TextPrinter that is built from the text
 * and font on first use and then reused.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.PrintCommand;
import com.dorvilix.splus.PrintSetupCommand;
import com.dorvilix.splus.SaveAsable;
import com.dorvilix.splus.SplusPrintable;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.TextPrinter;
import com.dorvilix.splus.util.FileUtilities;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextFrame extends ModifiableViewerFrame implements SplusPrintable, SaveAsable {
    private int         WINDOW_WIDTH  = 600, WINDOW_HEIGHT = 400;

    JTextArea           m_textArea;
    JScrollPane         m_scrollPane;
    TextPrinter         m_printer;

    public TextFrame(String title, String text) {
        super(title);
        setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
        m_textArea = new JTextArea(text);
        // Offset 0 puts the caret at the first line, so the view starts at the top of the text.
        m_textArea.setCaretPosition(0);
        m_textArea.setEditable(false);
        m_textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        m_scrollPane = new JScrollPane(m_textArea);
        getContentPane().add(m_scrollPane);
        setSize(WINDOW_WIDTH, WINDOW_HEIGHT);

        JMenu menu;
        JMenuBar menuBar = new JMenuBar();

        menu = new JMenu("File");
        menu.setMnemonic('F');
        menuBar.add(menu);

        // Save As
        menu.add(newMenuItem("Save As...", 'A', new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog opens in the server's current working directory.
                saveAs(TextFrame.this, SplusSystem.getCwd());
            }
        }));
        // Print
        menu.add(newMenuItem("Print...", 'P', new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // This frame is both the parent window and the SplusPrintable being printed.
                new PrintCommand(TextFrame.this, TextFrame.this).doExecute();
            }
        }));
        // Print Setup...
        menu.add(newMenuItem("Print Setup...", 'U', new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                (new PrintSetupCommand()).doExecute();
            }
        }));

        menu.addSeparator();
        menu.add(newMenuItem("Close", 'C', new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));
        setJMenuBar(menuBar);
        setLocation( MinerApp.getMainFrame().getNextWindowLocation() );
    }

    /**
     * Builds the item through the plain overload, then sets its mnemonic key.
     */
    JMenuItem newMenuItem(String text, char mnemonic, ActionListener actionListener) {
        JMenuItem menuItem = newMenuItem(text, actionListener);
        menuItem.setMnemonic(mnemonic);
        return menuItem;
    }

    JMenuItem newMenuItem(String text, ActionListener actionListener) {
        JMenuItem menuItem = new JMenuItem(text);
        menuItem.addActionListener(actionListener);
        return menuItem;
    }

    /**
     * Reopens the save dialog whenever confirmSaveAs returns false, and returns the starting
     * directory if the dialog is cancelled. Once a name is confirmed, the text is written as bytes
     * in the platform default charset and the chooser's current directory is returned, even if the
     * write failed.
     */
    public File saveAs(Frame fr, File fiCurrentDirectory) {
        WideFileChooser jfc = new WideFileChooser(fiCurrentDirectory, SplusSystem.getServerFileHandler().getServerFileSystemView());
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setDialogTitle("Save As");

        while (jfc.showSaveDialog(fr) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = jfc.getSelectedFile();
            String fileName = selectedFile.getAbsolutePath();

            if (FileUtilities.confirmSaveAs(fr, fileName)) {
                try {
                    FileOutputStream fos = SplusSystem.getServerFileHandler().getServerFileOutputStream(fileName);
                    fos.write(m_textArea.getText().getBytes());
                    fos.close();
                    // The working directory changes only after the bytes are written and the
                    // stream is closed, so a failed write leaves it as it was.
                    SplusSystem.setCwd(selectedFile);
                }
                catch (Exception e) {
                    // A write error shows a warning dialog that includes the exception message
                    // instead of propagating.
                    AcceleratorOptionPane.showOKDialog(fr, MinerApp.getText("TextFrame_msg_problemSavingFile") + "\n" + e.getMessage(),
                        MinerApp.getText("TextFrame_msg_fileSaveError"), JOptionPane.WARNING_MESSAGE);
                }
                return jfc.getCurrentDirectory();
            }
        }
        return fiCurrentDirectory;
    }

    /**
     * Does nothing; only saveAs writes the text.
     */
    public void save() {
    }

    /**
     * The printer is built lazily from the current text and font, then reused by later page counts
     * and print calls.
     */
    public int getNumberOfPages() {
        if (m_printer == null) m_printer = new TextPrinter(m_textArea.getText(), m_textArea.getFont());
        return m_printer.getNumberOfPages();
    }

    public int print(Graphics g, PageFormat pf, int iPage) {
        if (m_printer == null) m_printer = new TextPrinter(m_textArea.getText(), m_textArea.getFont());
        return m_printer.print(g, pf, iPage);
    }
}
