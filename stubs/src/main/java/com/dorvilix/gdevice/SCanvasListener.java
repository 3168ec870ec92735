/*
 * Stand-in for the statistics engine graphics device's interface
 * com.dorvilix.gdevice.SCanvasListener: canvas change call-backs.
 */
package com.dorvilix.gdevice;

import java.awt.Point;

public interface SCanvasListener {
    void canvasChanged(SCanvas canvas);

    /** @return true when the canvas is kept and cleared in place */
    boolean canvasCleared(SCanvas canvas, boolean newTopLevelExpr);

    Point[] canvasReadPen(SCanvas canvas, int maxPoints);

    void canvasWrap(SCanvas canvas);
}
