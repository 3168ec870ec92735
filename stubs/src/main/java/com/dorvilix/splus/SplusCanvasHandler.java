/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SplusCanvasHandler:
 * where new engine graph canvases are shown (implemented by MinerFrame and
 * SplusScriptEngineNode.LocalCanvasHandler).
 */
package com.dorvilix.splus;

import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.splus.graph.GraphWindow;

public interface SplusCanvasHandler {
    void showNewCanvas(SCanvas canvas);

    SCanvas getActiveCanvas();

    SCanvas getCurrentDeviceCanvas();

    void addGraphWindow(GraphWindow window);
}
