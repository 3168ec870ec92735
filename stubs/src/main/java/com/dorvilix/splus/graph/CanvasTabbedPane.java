/*
 * Stand-in for the statistics engine client's own canvas pane
 * (com.dorvilix.splus.graph.CanvasTabbedPane; not the program's
 * com.dorvilix.miner.graph.CanvasTabbedPane): a panel showing canvases.
 */
package com.dorvilix.splus.graph;

import java.awt.Component;

import javax.swing.JPanel;

import com.dorvilix.gdevice.SCanvas;

public class CanvasTabbedPane extends JPanel {
    /** The first canvas shown in this pane, or null. */
    public SCanvas getCanvas() {
        Component[] children = getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof SCanvas) return (SCanvas) children[i];
        }
        return null;
    }
}
