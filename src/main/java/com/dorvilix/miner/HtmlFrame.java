/*
 * Shows HTML text in the system browser by writing it as UTF-8 to a temporary file in the
 * application temp directory and passing its file URL to BrowserControl. getHtmlHead builds a
 * matching HEAD block with a utf-8 charset, the given title and the XMLTree CSS.
 */
package com.dorvilix.miner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes the given HTML text to a temporary file and shows it in the browser.
 * The file is deleted on exit.
 */
public class HtmlFrame {
    private File m_tempFile;
    
    public HtmlFrame (String text) {
        try {
            m_tempFile = File.createTempFile("htmlframe", ".html", new File(MinerApp.getTempDir()) );
            FileOutputStream fos = new FileOutputStream(m_tempFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(text);
            bw.flush();
            bw.close();
            BrowserControl.displayURL("file:///" + m_tempFile.getAbsolutePath());
            // Deletion is only scheduled for JVM exit, so the file stays readable while the
            // browser loads it.
            m_tempFile.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
        
    public static String getHtmlHead(String title) {
        StringBuffer htmlBuf = new StringBuffer();
        
        htmlBuf.append("<HEAD>\n");
        htmlBuf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></meta>\n");
        htmlBuf.append("<TITLE>"+title+"</TITLE>\n");
        htmlBuf.append("<style type=\"text/css\">");
        htmlBuf.append(XMLTree.getCSSText());
        htmlBuf.append("</style>\n");           
        htmlBuf.append("</HEAD>\n");
        return htmlBuf.toString();
    }
}
