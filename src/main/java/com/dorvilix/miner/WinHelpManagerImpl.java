package com.dorvilix.miner;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;

/*
 * This manager will be used to launch if the JVM is windows.
 * <ul>
 * <li>Show viewer
 * <li>Show Topic
 * </ul>
 */
public class WinHelpManagerImpl implements HelpManager {

    private String m_chmFile;
    private int m_hwnd;
    
    /**
     * A topic inside a compiled help file is addressed as file::/topic.
     */
    private static final String TOPIC_SEPARATOR = "::/"; 
    private static final String DEFAULT_TOPIC = "Welcome.htm";
    
    // HTML Help API command codes
    private static final int HH_DISPLAY_TOPIC = 0;
    private static final int HH_DISPLAY_TOC = 1;
    private static final int HH_DISPLAY_INDEX = 2;
    private static final int HH_DISPLAY_SEARCH = 3;
    /**
     * Command codes passed unchanged to the native HTML Help call.
     */
    private static final int HH_CLOSE_ALL = 18;

    /**
     * 
     * Creates a manager that targets a given HTML Help file.
     * 
     */
    public WinHelpManagerImpl(String _chmFile) {
        this(null, _chmFile);
    }
        
    /**
     * 
     * Creates a manager that targets a given HTML Help file and parent frame.
     * 
     */
    public WinHelpManagerImpl(Frame _parentFrame, String _chmFile) {
        if (_chmFile == null) {
            throw new IllegalArgumentException("Compile help file path is null."); 
        }
            
        // Backslashes are used because the path goes to a Windows native call.
        m_chmFile = _chmFile.replace('/', '\\');
            
        if (_parentFrame == null) {
            m_hwnd = 0;                
        }
        else {
            m_hwnd = Win32Tools.getHwnd(_parentFrame);
            // A negative handle is replaced by 0, which the native call receives as no parent
            // window.
            if (m_hwnd < 0) m_hwnd = 0;                
        }
    }    
    
    /**
     * Launches a viewer with a defalt topic
     **/
    public void showViewer() {
        showContents();
    }

    /**
     * Launches help viewer showing table of contents
     **/
    public void showContents() {
        nativeHtmlHelp(m_hwnd, m_chmFile, HH_DISPLAY_TOC, 0);
    }
    
    /**
     * Shows the HTML Help index       
     */
    public void showIndex() {
        nativeHtmlHelp(m_hwnd, m_chmFile, HH_DISPLAY_INDEX, 0);
    }
    
    /**
     *  Shows the HTML Help search
     */
    public void showSearch() {
        nativeHtmlHelp(m_hwnd, m_chmFile, HH_DISPLAY_SEARCH, 0);
    }
    
    /**
     * Launches help viewer from a Compiled HTML 
     * File (chm) shows a topic
     **/
    public void showTopic(String _topic) {
        showHtmlHelpTopic(m_chmFile, _topic);
    }

    public void showHtmlHelpTopic(String _fileName, String _topic) {

        // Spaces and colons become underscores and .htm is added when missing; e.g. "Read Data:
        // Text" becomes "Read_Data__Text.htm".
        _topic = _topic.replace(' ', '_');
        _topic = _topic.replace(':', '_');
                        
        if (_topic.endsWith(".htm") == false){
            _topic += ".htm";
        }
        
        // Topic separator is: ::/ (Double colon and a slash)
        nativeHtmlHelp(m_hwnd, _fileName + TOPIC_SEPARATOR + _topic, HH_DISPLAY_TOPIC, 0);
    }

    /**
     * Launches a PDF viewer
     * @param _filePath Path of a PDF file
     **/
    public void showPDF(String _filePath) {
        
        if (_filePath == null) {
            AcceleratorOptionPane.showOKDialog(
                MinerApp.getMainFrame(), 
                MinerApp.getText("WinHelpManagerImpl_msg_PDFFileNotFound"),
                MinerApp.getText("WinHelpManagerImpl_msg_fileNotFound"),
                JOptionPane.ERROR_MESSAGE
                );
            return;
        }

        File f = new File(_filePath);
        // A missing file gets the same not-found message as a null path before any native call is
        // made.
        if (f.exists() == false) {
            AcceleratorOptionPane.showOKDialog(
                MinerApp.getMainFrame(), 
                MinerApp.getText("WinHelpManagerImpl_msg_PDFFileNotFound"),
                MinerApp.getText("WinHelpManagerImpl_msg_fileNotFound"),
                JOptionPane.ERROR_MESSAGE
                );
            return;
        }

        boolean bSuccess = nativeShowPDF(f.getAbsolutePath());
        if (bSuccess == false) {
            AcceleratorOptionPane.showOKDialog(
                MinerApp.getMainFrame(), 
                MinerApp.getText("WinHelpManagerImpl_msg_cannotLaunchPDFViewer"),
                MinerApp.getText("WinHelpManagerImpl_msg_viewFailed"),
                JOptionPane.ERROR_MESSAGE
                );
        }        
    }

    /**
     * Closes all HTML help windows
     **/
    public void exit() {
        // Closes every HTML Help window opened by this process, not only windows for this file.
        nativeHtmlHelp(m_hwnd, m_chmFile, HH_CLOSE_ALL, 0);
    }

    //////////////////////////////////////////////////
    // Private Helper Methods
    /////////////////////////////////////////////////
    private final static native int nativeHtmlHelp(
        int hwndCaller, 
        String pszFile, 
        int uCommand, 
        int dwData
        );

    private final static native boolean nativeShowPDF(String _filePath);


}
