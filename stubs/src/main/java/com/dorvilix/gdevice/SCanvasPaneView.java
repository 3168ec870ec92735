/*
 * Stand-in for the statistics engine graphics device's interface
 * com.dorvilix.gdevice.SCanvasPaneView: the view that an SCanvasPaneController draws into
 * (implemented by the program's miner.graph.CanvasTabbedPane). Only what the controller uses.
 */
package com.dorvilix.gdevice;

import java.awt.Adjustable;
import java.awt.Component;

public interface SCanvasPaneView {
    /** The component the current canvas page is painted on. */
    Component getCanvasComponent();

    /** The component the page tabs are painted on. */
    Component getTabComponent();

    Adjustable getScrollAdjustable(int orientation);

    boolean getScrollVisible(int orientation);

    void setScrollVisible(int orientation, boolean visible);

    /** Runs the code of a hit action. */
    void doExec(String code, String language);
}
