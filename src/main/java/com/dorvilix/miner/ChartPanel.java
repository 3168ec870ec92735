package com.dorvilix.miner;

import javax.swing.JPanel;

/**
 * The panel that holds the charts of the cluster viewer, or a row or column of their labels.
 * showStats tells whether the charts are shown with their statistics panels; the labels and
 * charts lay themselves out the same way either way.
 */
public class ChartPanel extends JPanel {

    /**
     * The panel keeps JPanel's default FlowLayout and double buffering.
     */
    public ChartPanel(boolean showStats) {
        super();
    }
}
