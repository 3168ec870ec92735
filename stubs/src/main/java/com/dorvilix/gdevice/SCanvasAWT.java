/*
 * Stand-in for the statistics engine graphics device's serialized canvas
 * (com.dorvilix.gdevice.SCanvasAWT): the content of one canvas as read by XML.
 */
package com.dorvilix.gdevice;

import java.awt.Dimension;

public class SCanvasAWT {
    final String m_title;
    final String m_tag;
    final Dimension m_userSize;
    private final int m_numberCommands;

    SCanvasAWT(String title, String tag, Dimension userSize, int numberCommands) {
        m_title = title;
        m_tag = tag;
        m_userSize = userSize;
        m_numberCommands = numberCommands;
    }

    /** The number of drawing commands in the canvas's display list. */
    public int getNumberCommands() {
        return m_numberCommands;
    }
}
