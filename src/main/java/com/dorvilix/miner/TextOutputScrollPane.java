/*
 * Collects output in a scrolling pane made of two aligned text panes: a marker column on the left
 * and the message text in the centre. Messages arrive through write, which uses the application's
 * current severity, or through append. Each newline appended to the text adds one line to the
 * marker column, which lets trimming remove the oldest lines of both together once the line count
 * passes a cap. The pane can also be cleared, saved through the server file handler, or printed
 * via a cached TextPrinter that clearing or appending discards.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SaveAsable;
import com.dorvilix.splus.SplusOutputHandler;
import com.dorvilix.splus.SplusPrintable;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.TextPrinter;
import com.dorvilix.splus.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Scrolling output pane that shows messages next to a column of severity markers.
 */
public class TextOutputScrollPane extends JScrollPane implements SplusOutputHandler, SplusPrintable, SaveAsable {
    /**
     * Counts append calls; only its starting value of 0 matters, to recognise the first call.
     */
    private int             m_uninitialized = 0;
    /**
     * The row cap for the text, and the extra rows removed beyond the excess, so that trimming
     * runs in batches rather than on every append.
     */
    private int             MAX_TEXT_ROWS = 2048, MAX_TEXT_INC = 200;
    /**
     * Newlines appended since the last clear, minus those trimmed; drives the trim check.
     */
    private int             m_lineCount = 0;
    /**
     * A single static style shared by every instance; its foreground is changed before each
     * insert, so each insert sets the colour it needs.
     */
    private static Style    m_def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE); 
    
    public JTextPane        m_textArea = new JTextPane();
    private JTextPane       m_iconArea = new JTextPane();
    private TextPrinter     m_printer;

    public TextOutputScrollPane() {
        m_textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        m_iconArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        m_textArea.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                m_textArea.getCaret().setVisible(true);
            }
            public void focusLost(FocusEvent e) {
                m_textArea.getCaret().setVisible(false);
            }
        });

        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        Insets insets = getInsets();
        // Vertical scroll step is the font size plus the top and bottom insets.
        getVerticalScrollBar().setUnitIncrement(insets.bottom + insets.top + getFont().getSize());
        getHorizontalScrollBar().setUnitIncrement(10);

        // Add icon area and text area to the same JPanel
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(m_iconArea, BorderLayout.WEST);
        panel.add(m_textArea, BorderLayout.CENTER);
        setViewportView(panel);

        m_textArea.setTransferHandler(new MessagePaneTransferHandler());
    }

    /**
     * Empties both documents together so their lines stay aligned. A removal error is only
     * printed, and the line count and cached printer are reset either way.
     */
    public void clearPane() {
        try {
            Document doc = m_textArea.getDocument();
            Document icon_doc = m_iconArea.getDocument();
            doc.remove(0, doc.getLength());
            icon_doc.remove(0, icon_doc.getLength());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        m_lineCount = 0;
        m_printer = null;
    }

    /**
     * This method takes a String as its argument, along with a constant representing the severity of the message.
     * The message is added to the text area of the pane, along with an icon denoting the message class - blank, ???, or !!!.
     */
    public synchronized void append(String str, int severity) {
        // the first message is skipped when S-PLUS is licensed
        if (m_uninitialized++ == 0)
            if (MinerApp.isSplusLicensed())
                return;

        // Any new text makes the cached printer stale.
        m_printer = null;
        int index = 0, numCR = 0;

        try {
            // Counts newlines in str: for example, "a\nb\n" gives numCR 2. Text without a newline
            // adds no marker line.
            while (index >= 0) {
                index = str.indexOf("\n", index);
                if (index >= 0) {
                    numCR++;
                    index++;
                }
            }
            m_lineCount += numCR;
            Document doc = m_textArea.getDocument();
            Document icon_doc = m_iconArea.getDocument();
            
            if (numCR > 0) {
            // add icon(s) for the lines being added
                StringBuffer iconStringToAppend = new StringBuffer();
                // A warning gives an orange "???", an error a red "!!!", and anything else a blank
                // icon. Only the first new line gets the marker; any further lines get blanks.
                switch (severity) {
                case MinerApp.WARNING_MESSAGE_SEVERITY:
                    // This colour change is made on the shared style, which is set back to black
                    // before the message text is inserted.
                    StyleConstants.setForeground(m_def, Color.orange);
                    iconStringToAppend.append("???\n");
                    break;
                    
                case MinerApp.ERROR_MESSAGE_SEVERITY:
                    StyleConstants.setForeground(m_def, Color.red);
                    iconStringToAppend.append("!!!\n");
                    break;
                    
                default:
                    iconStringToAppend.append("   \n");
                    break;
                }
                for (int i = 1; i < numCR; i++) {   // if numCR > 1, add blank icon
                    iconStringToAppend.append("   \n");
                }
                // Inserted as one string, so the marker document gains exactly numCR lines to
                // match the new line breaks in the text.
                icon_doc.insertString(icon_doc.getLength(), iconStringToAppend.toString(), m_def);
            }

            // add the message text
            StyleConstants.setForeground(m_def, Color.black);
            doc.insertString(doc.getLength(), str, m_def);

            // trim output text if length is exceeded
            int numRowsToDelete = m_lineCount - MAX_TEXT_ROWS;
            // Worked example: with the cap at 2048 and the increment at 200, a count of 2050 is 2
            // rows over, so 202 rows are removed and the count falls to 1848.
            if (numRowsToDelete > 0) {
                numRowsToDelete += MAX_TEXT_INC;
                int endTextRemSel = 0, endIconRemSel = 0, numRowsDeleted = 0;
                String text = doc.getText(0, doc.getLength());
                String icon = icon_doc.getText(0, icon_doc.getLength());
                
                // Walks both documents line by line from the start and stops early if either runs
                // out of newlines. Each end offset lands just past a newline, so only whole lines
                // are removed from each column.
                while (numRowsDeleted < numRowsToDelete) {
                    int newEndTextRemSel = text.indexOf("\n", endTextRemSel);
                    int newEndIconRemSel = icon.indexOf("\n", endIconRemSel);
                    if (newEndTextRemSel == -1 || newEndIconRemSel == -1) break;
                    numRowsDeleted++;
                    endTextRemSel = newEndTextRemSel + 1;
                    endIconRemSel = newEndIconRemSel + 1;
                }
                
                // The offsets come from the document contents, so they are used for removal as they are.
                m_lineCount -= numRowsDeleted;
                doc.remove(0, endTextRemSel);
                icon_doc.remove(0, endIconRemSel);
            }

            // Moving both carets to the end keeps the newest output at the bottom of the view.
            m_textArea.setCaretPosition(doc.getLength());
            m_iconArea.setCaretPosition(icon_doc.getLength());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Receiving output makes the pane visible if it was hidden.
        if (!isVisible())
            setVisible(true);
    }

    public void write(String data, boolean prompted) throws RemoteException {
        // The severity comes from the application at call time, not from the caller.
        append(data, MinerApp.getMessageSeverity());
    }

    /**
     * Editability applies only to the message text; the marker column is unaffected.
     */
    public void setEditable(boolean b) {
        m_textArea.setEditable(b);
    }

    public boolean isEditable() {
        return m_textArea.isEditable();
    }

    /**
     * Same dialog loop as TextFrame.saveAs, but only the message text is written, without the
     * markers, and the server working directory is not changed.
     */
    public File saveAs(Frame fr, File fiCurrentDirectory) {
        WideFileChooser jfc = new WideFileChooser(fiCurrentDirectory, SplusSystem.getServerFileHandler().getServerFileSystemView());
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setDialogTitle("Save As");

        while (jfc.showSaveDialog(fr) == JFileChooser.APPROVE_OPTION) {
            String fileName = jfc.getSelectedFile().getAbsolutePath();
            if ( FileUtilities.confirmSaveAs(fr, fileName) ) {
                try {
                    FileOutputStream fos = SplusSystem.getServerFileHandler().getServerFileOutputStream(fileName);
                    fos.write(m_textArea.getText().getBytes());
                    fos.close();
                }
                catch (Exception e) {
                    AcceleratorOptionPane.showOKDialog(fr, MinerApp.getText("TextOutputScrollPane_msg_problemSavingFile") + "\n" + e.getMessage(),
                        MinerApp.getText("TextOutputScrollPane_msg_fileSaveError"), JOptionPane.WARNING_MESSAGE);
                }
                return jfc.getCurrentDirectory();
            }
        }
        return fiCurrentDirectory;
    }

    public void save() {
    }

    /**
     * The TextPrinter is built lazily over the message text; append and clearPane set it to null,
     * so the next page count or print sees the current content.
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
