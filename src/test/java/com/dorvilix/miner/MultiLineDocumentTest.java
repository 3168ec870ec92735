package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The wrapping document of the text node's editor: text over the line width wraps, and the wrap
 * goes away again when the text gets shorter.
 */
public class MultiLineDocumentTest {

    @Test
    public void shortenedTextIsJoinedOntoOneLineAgain() throws Exception {
        JTextArea area = new JTextArea();
        MultiLineDocument doc = new MultiLineDocument(area, true);
        area.setDocument(doc);
        area.setText("abcdefghijklmnopqrstu");
        assertEquals("abcdefghijklmnopqrst\nu", area.getText());

        doc.remove(0, 3);
        assertEquals("defghijklmnopqrstu", area.getText());
    }
}
